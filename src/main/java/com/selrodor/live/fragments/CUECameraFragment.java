package com.selrodor.live.fragments;

import android.Manifest;

import com.selrodor.live.CUEPermissionController;
import com.selrodor.live.camera.CameraController;
import com.selrodor.live.model.CUETone;

// SKELETON: behaviour to be written (selfie-cam issue)
public abstract class CUECameraFragment extends BaseFragment {
    protected static final String[] CAPTURE_PERMISSIONS = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };

    private final CameraController mCameraController = new CameraController();

    protected abstract boolean isToneRequired();

    protected abstract boolean isCaptureEnabled();

    protected abstract boolean hasAutoFocus();

    protected abstract int getCameraType();

    public abstract boolean isRunning();

    protected boolean hasRecorder() {
        return false;
    }

    protected CUETone getTone() {
        return requireArguments().getParcelable("cue:tone");
    }

    protected CameraController getCameraController() {
        return mCameraController;
    }

    protected CUEPermissionController getPermissionController() {
        return (CUEPermissionController) getParentFragment();
    }
}
