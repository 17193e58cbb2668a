package com.selrodor.live.repository;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.selrodor.live.model.CUEData;

// SKELETON: behaviour to be written (selfie-cam issue)
public class LookupRepository {
    public static final class Request {
        final CUEData data;
        final int marker;

        public Request(CUEData data, int marker) {
            this.data = data;
            this.marker = marker;
        }
    }

    public LookupRepository(Application application) {
    }

    public LiveData<String> lookup(Request request) {
        return new MutableLiveData<>();
    }
}
