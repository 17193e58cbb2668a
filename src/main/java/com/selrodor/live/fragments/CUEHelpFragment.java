/*
 * A screen that adds nothing to BaseFragment; newInstance gives it no arguments.
 */
package com.selrodor.live.fragments;

import androidx.annotation.Keep;

@Keep
public class CUEHelpFragment extends BaseFragment {

    @Keep
    public static CUEHelpFragment newInstance() {
        return new CUEHelpFragment();
    }
}
