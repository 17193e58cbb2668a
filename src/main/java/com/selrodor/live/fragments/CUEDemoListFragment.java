/*
 * A screen that adds nothing to BaseFragment; newInstance gives it no arguments.
 */
package com.selrodor.live.fragments;

import androidx.annotation.Keep;

@Keep
public class CUEDemoListFragment extends BaseFragment {

    @Keep
    public static CUEDemoListFragment newInstance() {
        return new CUEDemoListFragment();
    }
}
