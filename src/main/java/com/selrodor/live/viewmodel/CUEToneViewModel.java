/*
 * Exposes a CUEToneLiveData as the trigger stream and forwards cue data and manual tones to it.
 * The constructor and setCueData are package-private, so only code in this package can create this
 * view model or feed it cue data.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;

import androidx.annotation.Keep;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;

public class CUEToneViewModel extends AndroidViewModel {
    private final CUEToneLiveData toneSource;

    CUEToneViewModel(Application application) {
        super(application);
        toneSource = new CUEToneLiveData(application);
    }

    void setCueData(LiveData<CUEData> cueData) {
        toneSource.setCueData(cueData);
    }

    @Keep
    public LiveData<CUETone> getTrigger() {
        return toneSource;
    }

    @Keep
    public void processTone(int mode) {
        toneSource.processTone(mode);
    }

    @Keep
    public void processTone(String tone) {
        toneSource.processTone(tone);
    }
}
