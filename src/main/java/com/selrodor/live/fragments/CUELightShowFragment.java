/*
 * The screen CUEFragment shows first; it adds nothing to BaseFragment.
 */
package com.selrodor.live.fragments;

import androidx.annotation.Keep;

@Keep
public class CUELightShowFragment extends BaseFragment {

    @Keep
    public static CUELightShowFragment newInstance() {
        return new CUELightShowFragment();
    }
}
