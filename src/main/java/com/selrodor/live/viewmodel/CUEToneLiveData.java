package com.selrodor.live.viewmodel;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;

/**
 * The tones heard by the engine, sent as broadcasts or published over MQTT. Its sources run while
 * it has an active observer.
 */
public final class CUEToneLiveData extends MediatorLiveData<CUETone> {

    public interface Callback {
        void onTone(int mode, String tone, long latency, ToneSource source);
    }

    private final ToneSource[] sources;
    private final Callback callback = (mode, tone, latency, source) -> emit(tone, mode, latency, false);

    public CUEToneLiveData(Application application) {
        sources = new ToneSource[]{
                new CUEEngineToneSource(application, callback),
                new CUEBroadcastToneSource(application, callback),
                new CUEMqttToneSource(application, callback)
        };
    }

    /**
     * Hands each data set to every source.
     */
    public void setCueData(LiveData<CUEData> cueData) {
        addSource(cueData, data -> {
            if (data == null) return;
            for (ToneSource source : sources) source.onCueDataChanged(data);
        });
    }

    /**
     * Emits the trigger as if it had been heard now (a demo tone).
     */
    public void processTone(String tone) {
        emit(tone, 0, 0, true);
    }

    /**
     * Emits a demo tone of the given mode with no trigger.
     */
    public void processTone(int mode) {
        emit(null, mode, 0, true);
    }

    private void emit(String tone, int mode, long latency, boolean demo) {
        postValue(new CUETone(tone, mode, latency, System.currentTimeMillis(), demo));
    }

    @Override
    protected void onActive() {
        super.onActive();
        for (ToneSource source : sources) source.start();
    }

    @Override
    protected void onInactive() {
        super.onInactive();
        for (ToneSource source : sources) source.stop();
    }
}
