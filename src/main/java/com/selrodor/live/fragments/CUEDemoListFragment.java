package com.selrodor.live.fragments;

import androidx.annotation.Keep;

import com.selrodor.live.R;

@Keep
public class CUEDemoListFragment extends BaseFragment {

    @Keep
    public static CUEDemoListFragment newInstance() {
        return new CUEDemoListFragment();
    }

    @Override
    public int getTitle() {
        return R.string.fragment_title_demo;
    }
}
