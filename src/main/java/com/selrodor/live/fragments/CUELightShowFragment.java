package com.selrodor.live.fragments;

import androidx.annotation.Keep;

import com.selrodor.live.R;

@Keep
public class CUELightShowFragment extends BaseFragment {

    @Keep
    public static CUELightShowFragment newInstance() {
        return new CUELightShowFragment();
    }

    @Override
    public int getTitle() {
        return R.string.fragment_title_live;
    }
}
