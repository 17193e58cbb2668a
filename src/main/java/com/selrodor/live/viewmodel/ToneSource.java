package com.selrodor.live.viewmodel;

import com.selrodor.live.model.CUEData;

/**
 * A source of heard tones, started and stopped by CUEToneLiveData, which it calls back.
 */
public abstract class ToneSource {
    private final CUEToneLiveData.Callback callback;

    protected ToneSource(CUEToneLiveData.Callback callback) {
        this.callback = callback;
    }

    public CUEToneLiveData.Callback getCallback() {
        return callback;
    }

    public abstract void start();

    public abstract void stop();

    public abstract String getSourceName();

    /**
     * Called with each new data set; a source that depends on the data overrides it.
     */
    public void onCueDataChanged(CUEData data) {
    }
}
