package com.selrodor.live.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selrodor.live.fragments.BaseFragment;

public final class SupportFragmentUtils {
    private SupportFragmentUtils() {
    }

    /**
     * Offers Back to the shown screens, each one's children before itself. True when one took it.
     */
    public static boolean handleBackPress(FragmentManager fragmentManager) {
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (!fragment.isVisible()) continue;
            if (handleBackPress(fragment.getChildFragmentManager())) return true;
            if (fragment instanceof BaseFragment && ((BaseFragment) fragment).onBackPressed()) return true;
        }
        return false;
    }
}
