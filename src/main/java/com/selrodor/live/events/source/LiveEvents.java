package com.selrodor.live.events.source;

import androidx.lifecycle.LiveData;

import com.selrodor.live.dependencies.CUEDependencies;
import com.selrodor.live.dependencies.FcmTokenProvider;
import com.selrodor.live.viewmodel.livedata.AbsentLiveData;

public final class LiveEvents {
    private LiveEvents() {
    }

    /**
     * The push token of the registered token source; a LiveData that never emits when none is
     * registered.
     */
    public static LiveData<String> observeEvent() {
        FcmTokenProvider provider = CUEDependencies.INSTANCE.getFcmTokenSourceDependency();
        return provider != null ? provider.getFcmToken() : new AbsentLiveData<>();
    }
}
