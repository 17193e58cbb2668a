/*
 * Handles each cue data load for CUEDataViewModel, ignoring nulls and starting the demo-track and
 * resource prefetches for real data.
 */
package com.selrodor.live.viewmodel;

import android.util.Log;

import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import com.selrodor.live.model.CUEData;

final class CueDataObserver implements Observer<CUEData> {
    final MediatorLiveData<CUEData> mediator;
    final CUEDataViewModel viewModel;

    CueDataObserver(final MediatorLiveData<CUEData> mediator, final CUEDataViewModel viewModel) {
        this.mediator = mediator;
        this.viewModel = viewModel;
    }

    @Override
    public final void onChanged(CUEData data) {
        if (data != null) {
            if (viewModel.DEBUG) Log.i(viewModel.TAG, "New CUEData read");
            // Publishing first lets observers get the data before prefetch work starts; the
            // setValue calls rely on onChanged running on the main thread.
            mediator.setValue(data);
            viewModel.resourceRequest.setValue(data.getDemoTrackUrl());
            viewModel.resourceRepository.prefetchResources(data);
        }
    }
}
