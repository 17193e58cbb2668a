/*
 * Answers a marker lookup at once, with no background work: the marker is matched against each
 * selfie cam's trigger keys in list order. Missing data, services or a missing cam list give a
 * LiveData holding null instead of an error.
 */
package com.selrodor.live.repository;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.selfiecam.SelfieCam;

import java.util.List;

/**
 * Looks a marker up in the data: the title of the first selfie cam that has the marker among its
 * triggers; null when none has.
 */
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
        final CUEServices services = request.data != null ? request.data.getServices() : null;
        final List<SelfieCam> selfieCams = services != null ? services.getSelfieCams() : null;
        // Triggers are looked up by a String key, so the marker is matched as its decimal text:
        // marker 7 looks for the key "7".
        final String trigger = String.valueOf(request.marker);
        String result = null;
        if (selfieCams != null) {
            for (SelfieCam selfieCam : selfieCams) {
                if (selfieCam.getTriggers() != null && selfieCam.getTriggers().containsKey(trigger)) {
                    result = selfieCam.getTitleText();
                    break;
                }
            }
        }
        return new MutableLiveData<>(result);
    }
}
