package com.selrodor.live.fragments;

import androidx.annotation.Keep;

import com.selrodor.live.R;

@Keep
public class CUEHelpFragment extends BaseFragment {

    @Keep
    public static CUEHelpFragment newInstance() {
        return new CUEHelpFragment();
    }

    @Override
    public int getTitle() {
        return R.string.fragment_title_help;
    }
}
