/*
 * Ties a CameraController to the fragment lifecycle along two paths to the preview. Either
 * onResume opens the camera and finds the TextureView's surface already available, or the surface
 * arrives later and the listener attaches it. Subclasses pick the facing, capture, auto focus and
 * recorder hint through the abstract methods.
 */
package com.selrodor.live.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrodor.live.CUEPermissionController;
import com.selrodor.live.R;
import com.selrodor.live.camera.CameraController;
import com.selrodor.live.model.CUETone;

/**
 * A screen that uses the camera: once the capture permissions are granted it opens the camera when
 * it resumes, with the preview on its cue_texture_view as soon as that surface is there, and
 * closes the camera when it pauses.
 */
public abstract class CUECameraFragment extends BaseFragment {
    /**
     * onResume opens the camera only when both of these are granted; this class never asks for a
     * missing one.
     */
    protected static final String[] CAPTURE_PERMISSIONS = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };

    private final CameraController mCameraController = new CameraController();

    private TextureView mTextureView;

    /**
     * Covers a surface that appears after onResume. If the camera isn't open yet,
     * CameraController.setPreviewSurface returns without doing anything.
     */
    private final TextureView.SurfaceTextureListener mSurfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
            setPreviewSurface(surface, width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
        }
    };

    protected abstract boolean isToneRequired();

    protected abstract boolean isCaptureEnabled();

    protected abstract boolean hasAutoFocus();

    /**
     * The way the camera faces, a Camera.CameraInfo.CAMERA_FACING_* value.
     */
    protected abstract int getCameraType();

    public abstract boolean isRunning();

    protected boolean hasRecorder() {
        return false;
    }

    /**
     * Null when the arguments hold no tone under "cue:tone". requireArguments throws when the
     * fragment has no arguments at all.
     */
    protected CUETone getTone() {
        return requireArguments().getParcelable("cue:tone");
    }

    protected CameraController getCameraController() {
        return mCameraController;
    }

    /**
     * With no parent fragment this returns null. A parent that doesn't implement
     * CUEPermissionController makes the cast throw.
     */
    protected CUEPermissionController getPermissionController() {
        return (CUEPermissionController) getParentFragment();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTextureView = view.findViewById(R.id.cue_texture_view);
        mTextureView.setSurfaceTextureListener(mSurfaceListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without the tone it needs, the camera stays closed until the next resume.
        if (isToneRequired() && getTone() == null) return;
        for (String permission : CAPTURE_PERMISSIONS) {
            // Any capture permission not granted ends this resume with the camera closed.
            if (requireContext().checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return;
        }
        // initialize first releases any camera left open, then opens the one facing getCameraType.
        mCameraController.initialize(requireContext(), getCameraType(), isCaptureEnabled(), hasRecorder());
        // An existing surface has already had its available callback, so the preview must be
        // attached here.
        if (mTextureView.isAvailable()) {
            setPreviewSurface(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
        }
    }

    @Override
    public void onPause() {
        // closeCamera also drops the pending preview request, so each resume opens the camera
        // afresh.
        mCameraController.closeCamera();
        super.onPause();
    }

    private void setPreviewSurface(SurfaceTexture surface, int width, int height) {
        // The current Surface.ROTATION_* value lets the controller turn the preview and pictures
        // to match the display.
        final int rotation = requireActivity().getWindowManager().getDefaultDisplay().getRotation();
        mCameraController.setPreviewSurface(surface, width, height, rotation, hasAutoFocus());
    }
}
