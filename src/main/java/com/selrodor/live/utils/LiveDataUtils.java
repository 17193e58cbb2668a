package com.selrodor.live.utils;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

public final class LiveDataUtils {
    private LiveDataUtils() {
    }

    /**
     * Observes the LiveData with the observer, dropping an earlier registration of it first.
     */
    public static <T> void reObserve(LiveData<T> liveData, LifecycleOwner owner, Observer<T> observer) {
        liveData.removeObserver(observer);
        liveData.observe(owner, observer);
    }

    /**
     * An observer that does nothing: it only keeps a LiveData active.
     */
    public static <T> Observer<T> createDumbObserver() {
        return value -> {
        };
    }
}
