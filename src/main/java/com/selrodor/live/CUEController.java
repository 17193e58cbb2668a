package com.selrodor.live;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.selrodor.engine.CUEEngine;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.repository.config.ApiKeyProvider;
import com.selrodor.live.repository.source.CUEDataRepository;
import com.selrodor.live.repository.source.CacheDataSource;
import com.selrodor.live.repository.source.LocalDataSource;
import com.selrodor.live.repository.source.RemoteDataSource;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.utils.photo.ResourceUtils;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.live.viewmodel.CUEToneViewModel;
import com.selrodor.live.viewmodel.CUEViewModelFactory;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Class to conveniently control CUE engine
 */
@Keep
public class CUEController implements LifecycleObserver {
    /**
     * The overloads pass null for the missing API key and callback.
     */
    public static void fetchCueTheme(Context context) {
        fetchCueTheme(context, null);
    }

    private static final String TAG = "CUEController";
    private static final boolean DEBUG = false;

    private final Context mContext;
    private final LifecycleOwner mLifecycleOwner;
    private final ViewModelStoreOwner mViewModelStoreOwner;
    private final CUEPermissionController mPermissionController;

    private CUEDataViewModel mViewModel;

    private boolean isListeningRequested = false;
    private boolean isListeningStarted = false;

    private final Observer<CUEData> mCueDataObserver = data -> {
        onCueDataChanged(data);
    };

    // Keeps the trigger LiveData observed
    private final Observer<CUETone> mTriggerObserver = LiveDataUtils.createDumbObserver();

    /**
     * Listening uses the client API key.
     */
    @Keep
    public static final int MODE_DEFAULT = 0;

    /**
     * Listening uses the demo API key.
     */
    @Keep
    public static final int MODE_DEMO = 1;

    /**
     * Types for mode of controlling listening
     */
    @Retention(RetentionPolicy.SOURCE)
    @Keep
    public @interface Mode {
    }

    private int mMode = MODE_DEFAULT;

    /**
     * Initialize CUEController bound to the lifecycle of the given activity
     */
    @Keep
    public CUEController(FragmentActivity fragmentActivity, CUEPermissionController permissionController) {
        this(fragmentActivity, permissionController, null);
    }

    /**
     * Initialize CUEController bound to the lifecycle of the given activity, using the given apiKey
     */
    @Keep
    public CUEController(FragmentActivity fragmentActivity, CUEPermissionController permissionController, String apiKey) {
        // Uses the activity as view-model store and lifecycle owner, but keeps only the
        // application context.
        this(fragmentActivity.getApplicationContext(), fragmentActivity, fragmentActivity, permissionController, apiKey);
    }

    @Keep
    public CUEController(Context context, ViewModelStoreOwner viewModelStoreOwner, LifecycleOwner lifecycleOwner,
                         CUEPermissionController permissionController, String apiKey) {
        // The key is stored in CUEConfig before anything else. The shorter constructor passes null
        // here unchanged.
        CUEConfig.setApiKey(context, apiKey);
        mContext = context.getApplicationContext();
        mViewModelStoreOwner = viewModelStoreOwner;
        mLifecycleOwner = lifecycleOwner;
        mPermissionController = permissionController;

        mLifecycleOwner.getLifecycle().addObserver(this);
    }

    private static final String[] CAPTURE_PERMISSIONS = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };

    /**
     * Only RECORD_AUDIO gates listening. CAMERA is requested alongside it but never checked.
     */
    private boolean checkPermissions() {
        int result = mContext.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Static, so shared by all controllers in the process. Only the first data change forces a
     * reload, and fetchCueTheme sets this flag to skip that reload.
     */
    private static boolean isCueDataRefreshed = false;

    private void onCueDataChanged(CUEData data) {
        if (!isCueDataRefreshed) {
            isCueDataRefreshed = true;
            // reload cue data
            mViewModel.loadData(true);
        }

        // Calls startListening again on each data change while listening is requested or running.
        if (isListening()) {
            startListening();
        }
    }

    /**
     * Demo mode prefers the demo key from loaded data. It falls back to the bundled resource when
     * there is no data or the key is empty.
     */
    private String getApiKey(Context context) {
        if (mMode == MODE_DEFAULT) {
            return ApiKeyProvider.getApiKey();
        } else {
            CUEData data = mViewModel.getCueData().getValue();
            return data != null && !TextUtils.isEmpty(data.getDemoApiKey()) ?
                    data.getDemoApiKey() : mContext.getString(R.string.cue_demo_api_key);
        }
    }

    /**
     * Without the microphone permission, setup fails, and a permission request is made only when
     * the microphone screen is enabled. The engine is stopped before being set up with the current
     * mode's key.
     */
    private synchronized boolean setupEngine(Context context) {
        if (!checkPermissions()) {
            Log.e(TAG, "CUE Engine Setup Failure: RECORD_AUDIO Permission Not Granted");

            if (mContext.getResources().getBoolean(R.bool.cue_show_microphone_screen)) {
                mPermissionController.requestPermissions(CAPTURE_PERMISSIONS);
            }
            return false;
        }

        CUEEngine engine = CUEEngine.getInstance();
        engine.stopListening();
        engine.setupWithAPIKey(context, getApiKey(context));

        if (!engine.isReady()) {
            Log.e(TAG, "CUE Engine Setup Failure");
            return false;
        }

        return true;
    }

    /**
     * Returns true if listening is required, means invoked {@link #startListening()}, or
     * the listening state is really started.
     */
    public boolean isListening() {
        return isListeningRequested || isListeningStarted;
    }

    /**
     * Lifecycle callback
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreated() {
        // This is where mViewModel is first set. ON_START and data callbacks depend on it.
        mViewModel = new ViewModelProvider(mViewModelStoreOwner).get(CUEDataViewModel.class);
        // Observe CUE configuration
        LiveDataUtils.reObserve(mViewModel.getCueData(), mLifecycleOwner, mCueDataObserver);
        LiveDataUtils.reObserve(
                new ViewModelProvider(mViewModelStoreOwner, new CUEViewModelFactory(mViewModel)).get(CUEToneViewModel.class).getTrigger(),
                mLifecycleOwner, mTriggerObserver);
        // Initial data load
        mViewModel.loadData(false);
    }

    /**
     * Lifecycle callback
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        // The engine is a process-wide singleton, so this releases it for every user.
        CUEEngine.getInstance().release();

        mLifecycleOwner.getLifecycle().removeObserver(this);
    }

    /**
     * Lifecycle callback
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // The result is ignored. Without permission this returns false, and data is reloaded
        // regardless.
        startListening();

        mViewModel.loadData(true);
    }

    /**
     * Lifecycle callback
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        stopListening();
    }

    /**
     * Set the mode of listening, see more at {@link #MODE_DEFAULT} and {@link #MODE_DEMO}
     */
    public void setMode(@CUEController.Mode final int mode) {
        // The same mode is a no-op, so the engine is not rebuilt.
        if (mMode == mode) {
            return;
        }

        mMode = mode;

        // Captured before stopListening so the earlier state decides whether to resume.
        boolean isListening = isListening();

        stopListening();

        // Setup CUE engine with the API key of the new mode
        setupEngine(mContext);

        // Resume listening if it was active before
        if (isListening) {
            startListening();
        }
    }

    /**
     * Starts listening, setting up the engine first if it is not ready
     *
     * @return true if listening is started {@link CUEEngine#startListening()}.
     */
    @Keep
    public synchronized boolean startListening() {
        if (!checkPermissions()) {
            return false;
        }

        // Set even if setup then fails, so a later data change retries through onCueDataChanged.
        isListeningRequested = true;

        final CUEEngine engine = CUEEngine.getInstance();
        if (!engine.isReady()) {
            if (setupEngine(mContext)) {
                engine.startListening();
                isListeningStarted = true;
            } else {
                return false;
            }
        } else {
            engine.startListening();
            isListeningStarted = true;
        }

        return true;
    }

    /**
     * Stops the recording if the one is on
     */
    @Keep
    public synchronized void stopListening() {
        // Clears the request, so data and mode changes don't start listening again. Calls the
        // engine only if listening actually started.
        isListeningRequested = false;
        if (!isListeningStarted) {
            return;
        }

        CUEEngine.getInstance().stopListening();
        isListeningStarted = false;
    }


    /**
     * A callback to listen to CUE Theme fetching
     */
    public interface CueThemeCallback {

        /**
         * Callback to listen to CUE Theme fetching
         */
        void onThemeFetched(String apiKey);
    }

    public static void fetchCueTheme(Context context, String apiKey) {
        fetchCueTheme(context, apiKey, null);
    }

    /**
     * Loads the CUE data associated with an apiKey and prefetches the client image
     */
    public static void fetchCueTheme(Context context, String apiKey,
                                     CueThemeCallback callback) {
        // Also sets the static refresh flag, so a controller skips its forced reload on its first
        // data change.
        CUEConfig.setApiKey(context, apiKey);
        LiveData<CUEData> live = new CUEDataRepository(context, new RemoteDataSource(context),
                new LocalDataSource(context), new CacheDataSource(context)).fetchCueData(apiKey);
        isCueDataRefreshed = true;
        live.observeForever(new Observer<CUEData>() {
            @Override
            public void onChanged(CUEData cueData) {
                // Null emissions are skipped and the observer stays attached until non-null data
                // arrives.
                if (cueData == null) return;

                // Stop observe
                live.removeObserver(this);

                String clientLogoUrl = cueData.getClientImageUrl();
                if (!TextUtils.isEmpty(clientLogoUrl)) {
                    ResourceUtils.prefetchImage(context, clientLogoUrl);
                }

                // The callback is optional and receives the same key passed in, which may be null.
                if (callback != null) {
                    callback.onThemeFetched(apiKey);
                }
            }
        });
    }
}
