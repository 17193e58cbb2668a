/*
 * Runs a timed front-camera selfie screen that starts when a detected tone matches a selfie-cam
 * configuration, then lets the user pick an overlay filter and save, share or retake the photo.
 * When new data arrives, the first matching configuration fixes a countdown end time, and a
 * main-thread handler later starts a CountDownTimer whose finish takes the picture on a background
 * executor. Captured bytes and later save or share requests go through a FileUploadViewModel,
 * whose three LiveData results come back through observers that show the mirrored photo, switch to
 * edit mode, write to the gallery or offer share options. Shared fields (current photo, selected
 * filter source, forwarding flags) link these steps, and forwarding to a configured URL happens on
 * the first resume after the fragment was stopped following a share.
 */
package com.selrodor.live.fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Animatable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.selrodor.live.R;
import com.selrodor.live.SelfieCamListener;
import com.selrodor.live.analytics.ErrorReporter;
import com.selrodor.live.analytics.event.EventBuilder;
import com.selrodor.live.camera.CameraController;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.selfiecam.Filter;
import com.selrodor.live.model.selfiecam.SelfieCam;
import com.selrodor.live.utils.AppExecutors;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.utils.photo.ResourceUtils;
import com.selrodor.live.utils.photo.SelfieCamTimings;
import com.selrodor.live.utils.photo.SelfieCamUtils;
import com.selrodor.live.view.AutoFitTextureView;
import com.selrodor.live.viewmodel.FileUploadViewModel;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

@Keep
public final class CUESelfieCamFragment extends CUECameraFragment
        implements CameraController.PictureCallback, ShareOptionsDialogFragment.OnShareOptionSelectedListener {
    private static final String TAG = "CUESelfieCamFragment";
    private static final boolean DEBUG = false;

    /**
     * Single holder for the factory and the count-down formatter; newInstance delegates to it.
     */
    public static final Companion Companion = new Companion();

    /**
     * Checked only when saving, and requested directly from this fragment rather than through the
     * permission controller.
     */
    private static final String[] SAVE_PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static final String SHARE_OPTION_DIALOG_TAG = "tag:share_options";

    private static final long TRANSITION_DURATION = 300;
    /**
     * Milliseconds for the white flash overlay to fade from opaque to transparent in onShutter.
     */
    private static final int SHUTTER_ANIMATION_DURATION = 1000;

    /**
     * Tick period of the count-down timer in milliseconds, so the one-decimal label is refreshed
     * about 40 times a second.
     */
    private static final int COUNT_DOWN_INTERVAL = 25;
    /**
     * Width and height of the 4:5 ratio applied to the camera preview texture view in
     * onCreateView.
     */
    private static final int CAMERA_ASPECT_RATIO_WIDTH = 4;
    private static final int CAMERA_ASPECT_RATIO_HEIGHT = 5;

    /**
     * Request code used only when permissions are requested directly (the save path).
     */
    private static final int REQUEST_PERMISSIONS = 4;
    private static final int REQUEST_SHARE = 5;

    private FileUploadViewModel mSelfieCamViewModel;

    private SelfieCamListener mListener;

    private SimpleDraweeView mBottomImageView;
    private SimpleDraweeView filterImage;
    private SimpleDraweeView selfieImage;
    private RecyclerView filtersList;
    /**
     * Collects the save, retake and share controls once the filter layout is inflated, so they can
     * be disabled during a retake and enabled again when a photo is shown.
     */
    private final List<View> filterLayoutControls = new ArrayList<>(5);
    private AutoFitTextureView cameraView;
    private View shutterView;

    private TextView mTitleView;
    private TextView mCountDownView;
    private View mRootContainer;
    private View mFiltersLayout;
    private View mCameraLayout;
    private ViewStub mFiltersStub;

    /**
     * Configuration picked in onCUEDataUpdate; share text and forwarding URL, title and body are
     * read from it, and null checks guard every use.
     */
    private SelfieCam mSelfieCam;
    private String mShareText;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private CountDownTimer mCountDownTimer;
    private FiltersAdapter filtersAdapter;

    private SnapHelper filtersSnapHelper;

    /**
     * Url of the filter currently shown over the photo; passed with save and share uploads and
     * used to skip reloading the same overlay on every scroll event.
     */
    private String mLastUsedSource;

    /**
     * Non-null from the moment a captured photo is ready until a retake; takePicture, savePicture
     * and sharePicture all depend on it.
     */
    private SelfieCamUtils.SavedImage selfiePhoto;

    /**
     * Latest gallery or share Uri produced from the photo.
     */
    private Uri mResult;

    /**
     * Set when the share-text request returns; forwardTo clears it so forwarding runs at most once
     * per share.
     */
    private boolean mForwardingEnabled;
    /**
     * Set in onStop and cleared in onResume, so forwarding only happens when the fragment comes
     * back after being stopped, such as after the user left for a share target.
     */
    private boolean mLeftToShare;

    private static final String PICTURE_TYPE_SAVE = "save";
    private static final String PICTURE_TYPE_SHARE = "share";

    /**
     * Milliseconds of countdown given to the user before a retaken picture is shot.
     */
    private static final int RETAKE_PREPARE_DURATION = 5000;

    @Keep
    @NonNull
    public static CUESelfieCamFragment newInstance(@NonNull CUETone tone) {
        return Companion.newInstance(tone);
    }

    @Override
    protected boolean isToneRequired() {
        return true;
    }

    @Override
    protected boolean isCaptureEnabled() {
        return true;
    }

    @Override
    protected boolean hasAutoFocus() {
        return true;
    }

    @Override
    protected int getCameraType() {
        return Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * Always reports not running, whatever the camera or countdown state.
     */
    @Override
    public boolean isRunning() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.cue_fragment_selfie_cam, container, false);

        mRootContainer = view;

        mCameraLayout = view.findViewById(R.id.selfie_cam_camera_layout);

        mTitleView = view.findViewById(R.id.selfie_cam_title_view);

        cameraView = view.findViewById(R.id.cue_texture_view);
        mCountDownView = view.findViewById(R.id.selfie_cam_count_down_view);
        mBottomImageView = view.findViewById(R.id.selfie_cam_bottom_image_view);
        mFiltersStub = view.findViewById(R.id.selfie_cam_filters_stub);
        filterImage = view.findViewById(R.id.selfie_cam_filters_image);
        selfieImage = view.findViewById(R.id.selfie_cam_image);
        shutterView = view.findViewById(R.id.selfie_cam_shutter_view);

        final GenericDraweeHierarchy hierarchy = mBottomImageView.getHierarchy();
        hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);

        // Makes the texture view measure itself at 4:5 so the preview and the later photo share
        // the same frame.
        cameraView.setAspectRatio(CAMERA_ASPECT_RATIO_WIDTH, CAMERA_ASPECT_RATIO_HEIGHT);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view model is scoped to this fragment; re-observing keeps one observer per LiveData
        // when the activity is recreated.
        mSelfieCamViewModel = new ViewModelProvider(this).get(FileUploadViewModel.class);
        LiveDataUtils.reObserve(mSelfieCamViewModel.getUploadStatus(), this, mPhotoObserver);
        LiveDataUtils.reObserve(mSelfieCamViewModel.getUriResult(), this, mPictureObserver);
        LiveDataUtils.reObserve(mSelfieCamViewModel.getStringResult(), this, mShareObserver);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The listener is optional; every call on it is null-checked because a host that does not
        // implement SelfieCamListener leaves it null.
        if (context instanceof SelfieCamListener) {
            mListener = (SelfieCamListener) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks for capture permissions through the controller on every resume; the result is
        // ignored here because onCUEDataUpdate checks again before starting.
        checkShouldShowPermissionsFragment(CAPTURE_PERMISSIONS, false);
        // Forwarding needs all three: the fragment was stopped, the share-text request came back,
        // and a configuration is loaded.
        if (mLeftToShare && mForwardingEnabled && mSelfieCam != null) {
            forwardTo();
        }
        mLeftToShare = false;
    }

    @Override
    public void onStop() {
        // Cancels a running or pending countdown so no picture is taken while the fragment is not
        // visible.
        resetCountDown();

        mLeftToShare = true;

        super.onStop();
    }

    @Override
    public void onDetach() {
        mListener = null;

        super.onDetach();
    }

    @Override
    public boolean onBackPressed() {
        goBack();
        return true;
    }

    @Override
    protected void onCUEDataUpdate(@NonNull CUEData cueData) {
        super.onCUEDataUpdate(cueData);

        // Nothing starts when the data has no services, no selfie-cam list, or capture permissions
        // are still missing.
        final CUEServices services = cueData.getServices();
        if (services == null) return;

        final List<SelfieCam> selfieCams = services.getSelfieCams();
        if (selfieCams == null) return;

        if (!checkShouldShowPermissionsFragment(CAPTURE_PERMISSIONS, false)) return;

        mShareText = cueData.getShareToVideoboardText();

        final CUETone tone = getTone();
        final String trigger = tone.getTrigger();

        // Only the first configuration that matches the tone is started; later matches are ignored
        // because of the break.
        for (SelfieCam selfieCam : selfieCams) {
            if (SelfieCamTimings.Companion.matches(selfieCam, tone)) {
                final long delay = SelfieCamTimings.getTriggerOffset(selfieCam, trigger, tone.getDetectionLatency());
                // End time is the tone timestamp shifted back by the trigger offset plus the
                // configured duration, e.g. timestamp 10000, offset 2000, duration 8000 gives
                // 16000; startSelfieCam measures it against System.currentTimeMillis.
                final long endTime = tone.getTimestamp() - delay + selfieCam.getDuration();

                startSelfieCam(selfieCam, endTime);

                break;
            }
        }
    }

    @Override
    public void onPictureTaken(@NonNull byte[] bytes, int rotation) {
        if (DEBUG) Log.i(TAG, "onPictureTaken: rotation=" + rotation);

        // Raw JPEG bytes and their rotation go to the view model; the result returns later through
        // mPhotoObserver.
        mSelfieCamViewModel.uploadBytes(bytes, rotation);
    }

    /**
     * Returns true when all given permissions are granted, otherwise requests them
     * (directly or through the permission controller) and returns false.
     */
    private boolean checkShouldShowPermissionsFragment(String[] permissions, boolean requestDirectly) {
        // Throws instead of returning false, so callers must only run while attached.
        final Activity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("Not attached to activity");
        }

        boolean granted = true;
        // Once one permission is missing, granted stays false for the rest of the loop.
        for (String permission : permissions) {
            granted = granted && activity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }

        if (!granted) {
            if (requestDirectly) {
                requestPermissions(permissions, REQUEST_PERMISSIONS);
            } else {
                getPermissionController().requestPermissions(permissions);
            }
            return false;
        }
        return true;
    }

    /**
     * Builds the filter carousel once from its view stub; it needs filtersAdapter, which
     * startSelfieCam creates before any photo exists.
     */
    private void inflateFiltersLayout() {
        if (!isAdded()) return;
        // A ViewStub can only be inflated once, so a second call returns here.
        if (mFiltersLayout != null) return;

        final Context context = requireContext();
        final View layout = mFiltersLayout = mFiltersStub.inflate();
        // Starts invisible; transitToEditMode fades it in.
        layout.setAlpha(0f);

        filtersList = layout.findViewById(R.id.selfie_cam_filters_recycler_view);

        final View.OnClickListener saveClickListener = v -> savePicture();

        final View saveIcon = layout.findViewById(R.id.selfie_cam_filters_save_icon);
        saveIcon.setOnClickListener(saveClickListener);

        final View saveText = layout.findViewById(R.id.selfie_cam_filters_save_text);
        saveText.setOnClickListener(saveClickListener);

        final View.OnClickListener retakeClickListener = v -> retakePhoto();

        final View retakeIcon = layout.findViewById(R.id.selfie_cam_filters_retake_icon);
        retakeIcon.setOnClickListener(retakeClickListener);

        final View retakeText = layout.findViewById(R.id.selfie_cam_filters_retake_text);
        retakeText.setOnClickListener(retakeClickListener);

        final View shareButton = layout.findViewById(R.id.selfie_cam_filters_share_button);
        shareButton.setOnClickListener(v -> sharePicture());

        // Filled only on first inflation, so during the first onPhotoReady the list is still empty
        // and only later retakes toggle these controls.
        filterLayoutControls.add(saveIcon);
        filterLayoutControls.add(saveText);
        
        filterLayoutControls.add(retakeIcon);
        filterLayoutControls.add(retakeText);

        filterLayoutControls.add(shareButton);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        filtersList.setLayoutManager(layoutManager);

        filtersSnapHelper = new LinearSnapHelper();
        filtersSnapHelper.attachToRecyclerView(filtersList);
        // Snap helper and horizontal layout make the centered item the selected filter.
        filtersList.setAdapter(filtersAdapter);

        // The adapter reports a huge item count, so starting near its middle lets the user scroll
        // either way from the no-filter entry.
        final int centerPosition = filtersAdapter.getInitialPosition();
        filtersList.scrollToPosition(centerPosition);

        final ViewTreeObserver observer = filtersList.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // scrollToPosition only brings the item on screen; after layout the snap distance
                // is applied instantly to center it, and the listener stays until that view
                // exists.
                View centerView = layoutManager.findViewByPosition(centerPosition);
                if (centerView == null) return;

                scrollToFilterPosition(centerView, false);

                observer.removeOnGlobalLayoutListener(this);
            }
        });

        filtersList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Each scroll step reads the view the snap helper would center and selects its
                // filter; onFilterSelected drops repeats of the same non-null source.
                View centerView = filtersSnapHelper.findSnapView(layoutManager);
                if (centerView == null) return;

                final int position = filtersList.getChildLayoutPosition(centerView);

                onFilterSelected(position);
            }
        });
    }

    /**
     * Shows or hides the overlay image for the filter at an adapter position; positions wrap
     * around the filter list.
     */
    private void onFilterSelected(int position) {
        final Filter filter = filtersAdapter.getFilter(position);
        final String source = filter.getUrl();

        if (mLastUsedSource != null && mLastUsedSource.equals(source)) return;

        SimpleDraweeView view = this.filterImage;
        // The no-filter entry has a null url, so it clears and hides the overlay.
        if (TextUtils.isEmpty(source)) {
            view.setActualImageResource(0);
            view.setVisibility(View.GONE);
        } else {
            final Context context = requireContext();
            // A positive id means the source names a bundled drawable; otherwise the string is
            // loaded as an image URI.
            int resId = ResourceUtils.getResourceId(context, source);
            if (resId > 0) {
                view.setActualImageResource(resId);
            } else {
                view.setImageURI(source);
            }
            view.setVisibility(View.VISIBLE);
        }

        mLastUsedSource = source;
    }

    /**
     * Entry point once an uploaded capture is stored; loads it into the preview image and moves on
     * to edit mode only after Fresco has set the final image.
     */
    private void onPhotoReady(@NonNull SelfieCamUtils.SavedImage photo) {
        if (getActivity() == null) return;

        if (DEBUG) Log.w(TAG, "onPhotoReady " + photo);

        selfiePhoto = photo;

        // the front camera picture is rotated back and mirrored for display
        final ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(photo.getUri());
        // forceRotation undoes the capture rotation, e.g. rotation 270 is shown with a forced
        // rotation of 90.
        builder.setRotationOptions(RotationOptions.forceRotation(360 - photo.getRotation()));
        final ImageRequest request = builder.build();

        final PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
        controllerBuilder.setImageRequest(request);
        // Edit mode waits for the decoded image so the camera view is never hidden before the
        // photo can replace it.
        controllerBuilder.setControllerListener(new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                transitToEditMode();
            }
        });
        final DraweeController controller = controllerBuilder.build();

        selfieImage.setVisibility(View.VISIBLE);
        selfieImage.setController(controller);
        // Negative horizontal scale mirrors the photo to match the front-camera preview.
        selfieImage.setScaleX(-1f);

        for (View control : filterLayoutControls) {
            control.setEnabled(true);
        }
    }

    /**
     * Returns to a live preview and shoots again after RETAKE_PREPARE_DURATION; the camera was
     * closed when edit mode started, so it has to be initialized again.
     */
    private void retakePhoto() {
        for (View control : filterLayoutControls) {
            control.setEnabled(false);
        }
        // Clearing the photo lets takePicture fire again and blocks save and share until the new
        // photo arrives.
        selfiePhoto = null;

        CameraController controller = getCameraController();

        selfieImage.setVisibility(View.GONE);
        cameraView.setVisibility(View.VISIBLE);

        controller.initialize(requireContext(), getCameraType(), isCaptureEnabled(), hasRecorder());

        final Activity activity = requireActivity();

        final WindowManager manager = activity.getWindowManager();
        final Display display = manager.getDefaultDisplay();
        final int rotation = display.getRotation();

        final SurfaceTexture surface = cameraView.getSurfaceTexture();

        // Preview is attached to the existing texture surface with the view's current size and the
        // display rotation.
        controller.setPreviewSurface(
                surface,
                cameraView.getWidth(),
                cameraView.getHeight(),
                rotation,
                true
        );

        controller.startPreview();

        startCountDown(RETAKE_PREPARE_DURATION);
    }

    private void savePicture() {
        // Direct permission request; the user has to tap save again after granting.
        if (!checkShouldShowPermissionsFragment(SAVE_PERMISSIONS, true)) return;

        final SelfieCamUtils.SavedImage selfiePhoto = this.selfiePhoto;
        if (selfiePhoto == null) {
            if (DEBUG) Log.w(TAG, "Photo is not ready");
            return;
        }

        // Upload returns through mPictureObserver tagged as a save, together with the chosen
        // filter url and the photo rotation.
        mSelfieCamViewModel.uploadUri(PICTURE_TYPE_SAVE, selfiePhoto.getUri(), mLastUsedSource, selfiePhoto.getRotation());
    }

    /**
     * Needs no storage permission; the result comes back tagged as a share.
     */
    private void sharePicture() {
        if (selfiePhoto != null) {
            mSelfieCamViewModel.uploadUri(PICTURE_TYPE_SHARE, selfiePhoto.getUri(), mLastUsedSource, selfiePhoto.getRotation());
        } else if (DEBUG) {
            Log.w(TAG, "Photo is not ready");
        }
    }

    /**
     * Opens the share chooser; a null Uri from the helper means nothing was shared and no further
     * steps run.
     */
    private void shareVia(@NonNull Uri picture) {
        final Uri uri = SelfieCamUtils.instance.sharePicture(this, picture, "", mSelfieCam != null ? mSelfieCam.getShareText() : null, REQUEST_SHARE);
        if (uri == null) return;

        // Requests the forwarding string; its arrival in mShareObserver enables forwarding for the
        // next resume.
        mSelfieCamViewModel.requestString(mSelfieCam != null ? mSelfieCam.getForwardingURL() : null);
        mResult = uri;
        if (mListener != null) mListener.onSelfieCamResult(uri);
    }

    /**
     * Opens the forwarding URL either directly or after a confirmation dialog, depending on
     * whether a title or body is configured.
     */
    private void forwardTo() {
        final SelfieCam selfieCam = mSelfieCam;
        if (selfieCam == null) return;

        // Cleared before the URL check, so even without a URL forwarding is not retried.
        mForwardingEnabled = false;

        final String sourceUrl = selfieCam.getForwardingURL();
        if (TextUtils.isEmpty(sourceUrl)) return;

        final String title = selfieCam.getForwardingTitle();
        final String body = selfieCam.getForwardingBody();

        // With neither title nor body the URL opens at once; otherwise the dialog's positive
        // button opens it.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(body)) {
            SelfieCamUtils.instance.openUrl(requireContext(), sourceUrl);
        } else {
            final AlertDialog.Builder dialog = new AlertDialog.Builder(requireContext());
            dialog.setTitle(title);
            dialog.setMessage(body);
            dialog.setPositiveButton(R.string.selfie_cam_forwarding_dialog_open, (d, which) -> SelfieCamUtils.instance.openUrl(requireContext(), sourceUrl));
            dialog.show();
        }
    }

    /**
     * Pops the parent back stack down to and including its first entry, which expects at least one
     * entry; executePendingTransactions makes the pop finish before returning.
     */
    private void goBack() {
        final FragmentManager fragmentManager = getParentFragmentManager();

        final FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(0);
        fragmentManager.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

        fragmentManager.executePendingTransactions();
    }

    /**
     * Camera callback at the moment of capture; shows a full white overlay that fades out as a
     * flash.
     */
    @Override
    public void onShutter() {
        if (DEBUG) Log.i(TAG, "onShutter");

        final View shutterView = this.shutterView;
        shutterView.setVisibility(View.VISIBLE);
        shutterView.setAlpha(1f);

        shutterView.animate()
                .alpha(0f)
                .withLayer()
                .setDuration(SHUTTER_ANIMATION_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        shutterView.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Stores the configuration, logs an analytics event, fills the title and bottom image, starts
     * the preview and schedules the countdown that ends at endTime.
     */
    private void startSelfieCam(@NonNull SelfieCam selfieCam, final long endTime) {
        mSelfieCam = selfieCam;

        final Context context = requireContext();
        final CUETone tone = getTone();
        // Demo tones are logged under a separate event name.
        final String eventName = tone.isDemo() ? "selfie_cam_demo" : "selfie_cam";

        final EventBuilder event = new EventBuilder(eventName);
        event.put("trigger", tone.getTrigger());
        ErrorReporter.logEvent(context, event.build());

        if (mListener != null) mListener.onSelfieCamStarted(tone);

        // Drops any countdown left over from an earlier start.
        resetCountDown();

        if (DEBUG) Log.i(TAG, "Start SelfieCam: " + selfieCam.getService().getId());

        mTitleView.setText(selfieCam.getTitleText());

        String source = selfieCam.getBottomImageUrl();
        if (TextUtils.isEmpty(source)) {
            mBottomImageView.setActualImageResource(0);
        } else {
            int resId = ResourceUtils.getResourceId(context, source);
            if (resId > 0) {
                mBottomImageView.setActualImageResource(resId);
            } else {
                mBottomImageView.setImageURI(source);
            }
        }

        getCameraController().startPreview();

        // Clicking a filter item smoothly scrolls it to the center; the scroll listener then
        // selects it.
        filtersAdapter = new FiltersAdapter(context, selfieCam, v -> {
            final int position = filtersList.getChildAdapterPosition(v);

            if (DEBUG) {
                Log.d(TAG, "position=" + position);
                Log.d(TAG, "title=" + filtersAdapter.getFilterName(position));
            }

            scrollToFilterPosition(v, true);
        });

        // Remaining time is shown immediately, e.g. 4875 ms left reads "4.9", while the timer
        // itself only starts after the configured delay.
        final long duration = endTime - System.currentTimeMillis();

        mCountDownView.setText(Companion.formatCountDown(duration));
        mCountDownView.setVisibility(View.VISIBLE);

        // Recomputes the remaining time when the delay ends, so the delay is taken out of the
        // countdown, not added to it.
        mMainHandler.postDelayed(() -> startCountDown(endTime - System.currentTimeMillis()), selfieCam.getDelay());
    }

    /**
     * Shows a countdown for the given milliseconds and takes a picture when it ends; any earlier
     * timer or pending start is cancelled first.
     */
    private void startCountDown(long duration) {
        resetCountDown();

        mCountDownView.setVisibility(View.VISIBLE);
        mCountDownTimer = new CountDownTimer(duration, COUNT_DOWN_INTERVAL) {
            @Override
            public void onFinish() {
                mCountDownView.setVisibility(View.GONE);

                // The capture request runs on a background executor instead of the timer's main
                // thread.
                AppExecutors.getInstance().backgroundExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        takePicture();
                    }
                });
            }

            @Override
            public void onTick(long millisUntilFinished) {
                mCountDownView.setText(Companion.formatCountDown(millisUntilFinished));
            }
        }.start();
    }

    /**
     * Leaves the fragment with no running timer, no scheduled start and a hidden countdown label.
     */
    private void resetCountDown() {
        if (mCountDownTimer != null) mCountDownTimer.cancel();
        mCountDownTimer = null;
        // A countdown start still waiting for its delay is dropped too.
        mMainHandler.removeCallbacksAndMessages(null);
        mCountDownView.setVisibility(View.GONE);
    }

    /**
     * Skips the capture while a photo is already shown, so a stray timer finish cannot replace it.
     */
    private void takePicture() {
        if (selfiePhoto == null) getCameraController().takePicture(this);
    }

    private void transitToEditMode() {
        if (DEBUG) Log.w(TAG, "transitToEditMode");

        cameraView.setVisibility(View.GONE);

        // The camera view is hidden on every photo. The slide and the filter inflation happen only
        // the first time, so later retakes just swap the image in and close the reopened camera.
        if (mFiltersLayout != null) {
            getCameraController().closeCamera();
            return;
        }

        // The camera layout slides up by the title height, making room once the title is hidden.
        final int height = mTitleView.getHeight();

        mCameraLayout.animate()
                .translationY(-height)
                .setDuration(TRANSITION_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Animations can finish after the fragment is removed; touching views or
                        // inflating then is skipped.
                        if (!isAdded()) return;

                        mBottomImageView.setVisibility(View.GONE);
                        mTitleView.setVisibility(View.GONE);
                        mCameraLayout.setTranslationY(0f);

                        inflateFiltersLayout();

                        final View layout = mFiltersLayout;

                        // Camera is closed only when the filters finish fading in, so the preview
                        // frame stays behind the photo until the edit UI is visible.
                        if (layout != null) {
                            layout.animate()
                                    .alpha(1f)
                                    .setDuration(TRANSITION_DURATION)
                                    .setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            getCameraController().closeCamera();
                                        }
                                    })
                                    .start();
                        }
                    }
                })
                .start();

        // Bottom image fades out while the camera layout slides, then is set to GONE when the
        // slide ends.
        mBottomImageView.animate()
                .alpha(0f)
                .setDuration(TRANSITION_DURATION)
                .start();
    }

    /**
     * Moves the list by the snap helper's distance to center the given item; it does nothing
     * without a layout manager or a distance.
     */
    private void scrollToFilterPosition(@NonNull View view, boolean smooth) {
        final RecyclerView.LayoutManager manager = filtersList.getLayoutManager();
        if (manager == null) return;

        final int[] offsets = filtersSnapHelper.calculateDistanceToFinalSnap(manager, view);
        if (offsets == null) return;

        if (smooth) {
            filtersList.smoothScrollBy(offsets[0], offsets[1]);
        } else {
            filtersList.scrollBy(offsets[0], offsets[1]);
        }
    }

    /**
     * A null Uri means the gallery insert failed and shows the generic error; otherwise a long
     * snackbar offers to open the saved picture.
     */
    private void displayPictureSavedMessage(Uri uri) {
        if (uri == null) {
            Snackbar.make(mRootContainer, getString(R.string.cue_generic_error_message), Snackbar.LENGTH_SHORT).show();
        } else {
            Snackbar.make(mRootContainer, getString(R.string.selfie_cam_open_saved_message), Snackbar.LENGTH_LONG)
                    .setAction(R.string.selfie_cam_open_saved_picture, v -> SelfieCamUtils.instance.viewPicture(mRootContainer.getContext(), uri))
                    .show();
        }
    }

    private void displayPictureSentToVideoBoardMessage() {
        Snackbar.make(mRootContainer, getString(R.string.selfie_cam_share_to_video_board_message), Snackbar.LENGTH_LONG).show();
    }

    /**
     * Fires with the stored capture after onPictureTaken's upload; null values are ignored.
     */
    private final Observer<SelfieCamUtils.SavedImage> mPhotoObserver = value -> {
        if (value != null) onPhotoReady(value);
    };

    /**
     * Only records that the forwarding text arrived; the forwarding itself waits for onResume.
     */
    private final Observer<String> mShareObserver = value -> {
        if (value == null) return;

        if (getActivity() != null) {
            mForwardingEnabled = true;
        }
    };

    /**
     * Handles save and share results: the pair holds the request type and the produced picture
     * Uri.
     */
    private final Observer<Pair<String, Uri>> mPictureObserver = value -> {
        if (value == null) return;

        final Activity activity = getActivity();
        if (activity == null) return;

        final String type = value.first;
        // A missing type or Uri is reported as an error and nothing is shown to the user.
        if (type != null) {
            final Uri uri = value.second;
            if (uri == null) {
                ErrorReporter.reportError(requireContext(), "Selfiecam: No picture created");
                return;
            }

            switch (type) {
                case PICTURE_TYPE_SAVE:
                    // The gallery Uri is kept in mResult and drives the success or error snackbar.
                    mResult = SelfieCamUtils.insertImageToGallery(
                            activity,
                            uri,
                            "",
                            mSelfieCam != null ? mSelfieCam.getShareText() : null
                    );

                    displayPictureSavedMessage(mResult);
                    break;
                case PICTURE_TYPE_SHARE: {
                    final CUETone tone = getTone();
                    // Demo tones go straight to the system share; other tones first get the
                    // share-options dialog, whose choice arrives in onShareOptionSelected.
                    if (tone.isDemo()) {
                        shareVia(uri);
                    } else {
                        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                        transaction.add(ShareOptionsDialogFragment.Companion.newInstance(uri, mShareText), SHARE_OPTION_DIALOG_TAG);
                        transaction.commit();
                    }
                    break;
                }
            }
        } else {
            ErrorReporter.reportError(requireContext(), "Selfiecam: No type is defined");
        }
    };

    @Override
    public void onShareOptionSelected(int which, @NonNull Uri uri) {
        // Option 0 stores the picture for the tone's video board and confirms with a snackbar;
        // option 1 opens the normal share; other values do nothing.
        switch (which) {
            case 0:
                final CUETone tone = getTone();

                mSelfieCamViewModel.persistUri(tone.getId(), uri);

                displayPictureSentToVideoBoardMessage();
                break;
            case 1:
                shareVia(uri);
                break;
        }
    }

    /**
     * Endless carousel of filter names: positions run up to Integer.MAX_VALUE and map back into
     * the list by modulo.
     */
    private static final class FiltersAdapter extends RecyclerView.Adapter<FiltersAdapter.FilterViewHolder> {
        @NonNull
        private final LayoutInflater inflater;
        @NonNull
        private final List<Filter> filters;
        /**
         * Always true, so a no-filter entry is appended at the end of the list.
         */
        private final boolean hasNoFilter;
        private final View.OnClickListener clickListener;

        /**
         * Each item view is itself the TextView holding the filter name.
         */
        public static final class FilterViewHolder extends RecyclerView.ViewHolder {
            private final TextView textView;

            public FilterViewHolder(@NonNull View itemView) {
                super(itemView);

                textView = (TextView) itemView;
            }

            public TextView getTextView() {
                return textView;
            }
        }

        /**
         * Copies the configured filters, so adding the no-filter entry leaves the configuration's
         * own list untouched.
         */
        public FiltersAdapter(@NonNull Context context, @NonNull SelfieCam selfieCam, @NonNull View.OnClickListener listener) {
            clickListener = listener;

            inflater = LayoutInflater.from(context);

            hasNoFilter = true;

            final List<Filter> list = selfieCam.getFilters();
            if (list != null) {
                filters = new ArrayList<>(list);
            } else {
                filters = new ArrayList<>();
            }

            if (hasNoFilter) {
                filters.add(new Filter(context.getString(R.string.selfie_cam_no_filter), null));
            }
        }

        // middle of the endless list, aligned so that the "no filter" item is centered
        public int getInitialPosition() {
            // With 3 entries, center is 1073741823, a multiple of 3, so the result is 1073741822,
            // which maps to index 2, the appended no-filter entry; subtracting one from a multiple
            // always lands on the last index.
            final int center = getItemCount() / 2;
            return center - (center % filters.size()) - (hasNoFilter ? 1 : 0);
        }

        public Filter getFilter(int position) {
            final List<Filter> list = filters;
            // Position wraps by modulo, e.g. 7 with 3 filters returns index 1; the list always
            // holds the no-filter entry, so the size is never zero.
            return list.get(position % list.size());
        }

        @NonNull
        public String getFilterName(int position) {
            final Filter item = getFilter(position);
            return item.getName();
        }

        @Override
        public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
            holder.getTextView().setText(getFilterName(position));
        }

        @NonNull
        @Override
        public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View view = inflater.inflate(R.layout.cue_li_selfie_cam_filter_text, parent, false);
            // One shared click listener is attached per created view; the fragment reads the
            // clicked position from the RecyclerView.
            view.setOnClickListener(clickListener);
            return new FilterViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // Effectively endless so the carousel can be scrolled in both directions from its
            // middle start.
            return Integer.MAX_VALUE;
        }
    }

    public static final class Companion {
        private Companion() {}

        @Keep
        @NonNull
        public final CUESelfieCamFragment newInstance(@NonNull CUETone tone) {
            final CUESelfieCamFragment fragment = new CUESelfieCamFragment();

            // Stores the tone under the "cue:tone" argument key of a one-entry bundle.
            final Bundle arguments = new Bundle(1);
            arguments.putParcelable("cue:tone", tone);

            fragment.setArguments(arguments);
            return fragment;
        }

        @SuppressLint("DefaultLocale")
        @NonNull
        private String formatCountDown(long millis) {
            // Seconds with one decimal, e.g. 2500 ms gives "2.5"; the default locale decides the
            // decimal separator.
            return String.format("%.1f", (float) millis / 1000);
        }
    }
}
