/*
 * Starts busy and turns idle for good at the first onDataLoaded, waking Espresso through the
 * callback it registered.
 */
package com.selrodor.live.idling;

import androidx.test.espresso.IdlingResource;

import com.selrodor.live.model.CUEData;

/**
 * Idle once data has been loaded.
 */
public final class CUEDataIdlingResource implements IdlingResource {
    private volatile boolean mIdle;
    private volatile ResourceCallback mCallback;

    public void onDataLoaded(CUEData data) {
        mIdle = true;
        // A call made before Espresso registers its callback only sets the flag, which isIdleNow
        // then reports.
        if (mCallback != null) mCallback.onTransitionToIdle();
    }

    @Override
    public String getName() {
        return CUEDataIdlingResource.class.getName();
    }

    @Override
    public boolean isIdleNow() {
        return mIdle;
    }

    @Override
    public void registerIdleTransitionCallback(ResourceCallback callback) {
        mCallback = callback;
    }
}
