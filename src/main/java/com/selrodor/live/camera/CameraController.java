package com.selrodor.live.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;

// SKELETON: behaviour to be written (selfie-cam issue)
public class CameraController {
    public interface PictureCallback {
        void onPictureTaken(byte[] jpeg, int rotation);

        void onShutter();
    }

    public void initialize(Context context, int cameraType, boolean captureEnabled, boolean hasRecorder) {
    }

    public void setPreviewSurface(SurfaceTexture surface, int width, int height, int displayRotation, boolean mirror) {
    }

    public void startPreview() {
    }

    public void takePicture(PictureCallback callback) {
    }

    public void closeCamera() {
    }
}
