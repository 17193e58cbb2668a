package com.selrodor.live.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.viewmodel.CUEDataViewModel;

/**
 * The base of every screen: it hands each data set of the activity's CUEDataViewModel to
 * onCUEDataUpdate while its view exists.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * The screen's title, a string resource id; 0 for none.
     */
    @StringRes
    public int getTitle() {
        return 0;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        new ViewModelProvider(requireActivity()).get(CUEDataViewModel.class).getCueData()
                .observe(getViewLifecycleOwner(), data -> {
                    if (data != null) onCUEDataUpdate(data);
                });
    }

    protected void onCUEDataUpdate(@NonNull CUEData cueData) {
    }

    /**
     * True when the screen has handled Back itself.
     */
    public boolean onBackPressed() {
        return false;
    }
}
