package com.selrodor.live.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/**
 * Runs one camera of the device over android.hardware.Camera: the camera facing the given way, its
 * preview on a SurfaceTexture, and JPEG pictures. The picture callbacks come on the main thread.
 */
@SuppressWarnings("deprecation")
public class CameraController {
    private static final String TAG = "CameraController";

    public interface PictureCallback {
        void onPictureTaken(byte[] jpeg, int rotation);

        void onShutter();
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private Camera mCamera;
    private final Camera.CameraInfo mInfo = new Camera.CameraInfo();
    private boolean mCaptureEnabled;
    private boolean mHasSurface;
    private boolean mPreviewRequested;
    private int mPictureRotation;

    /**
     * Opens the first camera facing cameraType (a Camera.CameraInfo.CAMERA_FACING_* value), closing
     * the one open before. Pictures are taken only when captureEnabled.
     */
    public synchronized void initialize(Context context, int cameraType, boolean captureEnabled, boolean hasRecorder) {
        release();
        mCaptureEnabled = captureEnabled;
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, mInfo);
            if (mInfo.facing != cameraType) continue;
            try {
                mCamera = Camera.open(id);
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setRecordingHint(hasRecorder);
                mCamera.setParameters(parameters);
                setDisplayRotation(((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation());
            } catch (RuntimeException e) {
                Log.e(TAG, "Cannot open camera " + id, e);
                release();
            }
            return;
        }
        Log.e(TAG, "No camera facing " + cameraType);
    }

    /**
     * Shows the preview on the surface, turned for the display's rotation (a Surface.ROTATION_*
     * value), with the preview size closest to width x height; autoFocus focuses continuously where
     * the camera can.
     */
    public synchronized void setPreviewSurface(SurfaceTexture surface, int width, int height, int displayRotation, boolean autoFocus) {
        if (mCamera == null || surface == null) return;

        setDisplayRotation(displayRotation);
        // the front camera's preview is mirrored
        final boolean front = mInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        mCamera.setDisplayOrientation(front ? (360 - mPictureRotation) % 360 : mPictureRotation);

        try {
            final Camera.Parameters parameters = mCamera.getParameters();
            final Camera.Size size = closestSize(parameters.getSupportedPreviewSizes(), width, height);
            if (size != null) parameters.setPreviewSize(size.width, size.height);
            final List<String> focusModes = parameters.getSupportedFocusModes();
            if (autoFocus && focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            mCamera.setParameters(parameters);
            mCamera.setPreviewTexture(surface);
            mHasSurface = true;
            if (mPreviewRequested) mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot show the preview", e);
        }
    }

    /**
     * Starts the preview, at once when the camera is open on a surface, otherwise as soon as it is.
     */
    public synchronized void startPreview() {
        mPreviewRequested = true;
        if (mCamera != null && mHasSurface) mCamera.startPreview();
    }

    /**
     * Takes a JPEG picture; the callback gets it with the turn that makes it upright.
     */
    public synchronized void takePicture(final PictureCallback callback) {
        if (mCamera == null || !mCaptureEnabled) return;
        final int rotation = mPictureRotation;
        try {
            mCamera.takePicture(
                    () -> mMainHandler.post(callback::onShutter),
                    null,
                    (data, camera) -> mMainHandler.post(() -> callback.onPictureTaken(data, rotation)));
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot take a picture", e);
        }
    }

    /**
     * Closes the camera; a preview asked for before it opens again is forgotten.
     */
    public synchronized void closeCamera() {
        mPreviewRequested = false;
        release();
    }

    private void release() {
        mHasSurface = false;
        if (mCamera == null) return;
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    /**
     * Keeps the clockwise turn that makes a picture upright (as Camera.Parameters.setRotation
     * counts it) while the display has that rotation (a Surface.ROTATION_* value).
     */
    private void setDisplayRotation(int displayRotation) {
        final int degrees = displayRotation * 90;
        mPictureRotation = mInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (mInfo.orientation + degrees) % 360 : (mInfo.orientation - degrees + 360) % 360;
    }

    private static Camera.Size closestSize(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null) return null;
        final long area = (long) width * height;
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            if (best == null || Math.abs((long) size.width * size.height - area) < Math.abs((long) best.width * best.height - area)) {
                best = size;
            }
        }
        return best;
    }
}
