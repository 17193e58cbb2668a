/*
 * Runs CUEActivity under Robolectric against a local MockWebServer that serves DATA, a single
 * selfie cam config, and drives the selfie cam screen end to end; it also calls the upload and
 * lookup view models directly. setUp resets the view model factory, starts the server and
 * registers a front camera, and the JpegCamera shadow stands in for Camera so that takePicture
 * hands back a real JPEG at once. The UI tests call showSelfieCam first: it grants permissions,
 * starts the activity, waits for the data, then sends the trigger tone that brings up
 * CUESelfieCamFragment. All waiting is done by polling with waitFor, which also advances the main
 * looper.
 */
package com.selrodor.live.fragments;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.selrodor.live.CUEActivity;
import com.selrodor.live.R;
import com.selrodor.live.broadcast.ToneBroadcastReceiver;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.utils.photo.SelfieCamUtils;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.live.viewmodel.CueLookupViewModel;
import com.selrodor.live.viewmodel.FileUploadViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SelfieCamTest.JpegCamera.class)
public class SelfieCamTest {
    /**
     * Both trigger keys, "T" and "12", lead to the one selfie cam: the UI tests send tone "T" and
     * the lookup test asks for 12. Its delay of 1000 is shorter than the 2-second idle in the
     * first test.
     */
    static final String DATA = "{\"shareToVideoboardText\":\"To the board\",\"services\":{\"selfieCams\":[{"
            + "\"triggers\":{\"T\":500,\"12\":0},\"duration\":3000,\"delay\":1000,\"titleText\":\"Smile\","
            + "\"bottomImageUrl\":\"cue_header\",\"filters\":[{\"name\":\"Filter A\",\"url\":\"cue_header\"},"
            + "{\"name\":\"Filter B\",\"url\":\"cue_menu_live\"}]}]}}";

    /**
     * The device's camera, giving a real JPEG.
     */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Static, so it outlives the test that set it; it holds the shadow of whichever Camera
         * last took a picture, which the retake check reads.
         */
        static JpegCamera lastShot;

        /**
         * Calls back at once on the caller's thread, shutter first and then JPEG; the raw callback
         * is never used.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            lastShot = this;
            shutter.onShutter();
            // Each shot is a fresh 40x50 JPEG, and the Camera argument passed back is null.
            jpeg.onPictureTaken(jpeg(), null);
        }
    }

    Application app;
    final MockWebServer server = new MockWebServer();
    /**
     * Set by showSelfieCam; the two view model tests leave it and activity null.
     */
    ActivityController<CUEActivity> controller;
    CUEActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // AndroidViewModelFactory caches one instance holding the Application it was made with;
        // clearing it lets view models in this test get the fresh Application that Robolectric
        // creates for each test.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only the exact data path with apiKey=key, the key showSelfieCam passes, gets
                // DATA; any other request, such as the "/forward" fetch in uploadsAndFetches, gets
                // the body "page".
                return new MockResponse().setBody("/cue/data?apiKey=key".equals(request.getPath()) ? DATA : "page");
            }
        });
        // A fixed loopback port, so the app's requests reach this server only if their URLs name
        // this address and port 8091.
        server.start(InetAddress.getByName("127.0.0.1"), 8091);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registered as camera 0, facing the front and mounted at 270 degrees.
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * A blank 40x50 bitmap compressed at quality 90; the 4:5 shape is what the image view's height
     * check and the rotated width of 50 in uploadsAndFetches are measured against.
     */
    static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Polls up to 300 times, and each miss idles the main looper by 50 ms of virtual time and
     * sleeps 10 ms so background threads can finish, which comes to about 3 s of real time before
     * the AssertionError. A value counts as done when it is non-null and not Boolean.FALSE, so the
     * same helper can wait for an object or for true.
     */
    static <T> T waitFor(Supplier<T> condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            T value = condition.get();
            // The check comes before any idling, so a condition that already holds returns without
            // running the looper.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /**
     * The screen is nested: the activity's cue_fragment has a child fragment manager whose
     * cue_fragment_container holds the current screen fragment.
     */
    Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.cue_fragment)
                .getChildFragmentManager().findFragmentById(R.id.cue_fragment_container);
    }

    /**
     * Grants exactly the permissions passed and starts CUEActivity with API key "key", so its data
     * request matches the server's DATA path. It waits until CUEDataViewModel holds data before it
     * broadcasts tone "T", a trigger in DATA, and then returns once the shown screen is a
     * CUESelfieCamFragment.
     */
    CUESelfieCamFragment showSelfieCam(String... permissions) throws InterruptedException {
        shadowOf(app).grantPermissions(permissions);
        controller = Robolectric.buildActivity(CUEActivity.class,
                new Intent(app, CUEActivity.class).putExtra(CUEActivity.EXTRA_CUE_API_KEY, "key")).setup();
        activity = controller.get();
        waitFor(() -> new ViewModelProvider(activity).get(CUEDataViewModel.class).getCueData().getValue());
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(ToneBroadcastReceiver.ACTION_TONE).putExtra(ToneBroadcastReceiver.EXTRA_TONE, "T"));
        return (CUESelfieCamFragment) waitFor(() -> content() instanceof CUESelfieCamFragment ? content() : null);
    }

    /**
     * A touch down and up on the view, as the screen delivers a tap.
     */
    static void tap(View view) {
        // Both events share one down time and the point (1, 1) inside the view; the idle
        // afterwards runs the click, which View posts on ACTION_UP instead of performing it
        // directly.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * The Material snackbar's text, or null when no snackbar is showing.
     */
    String snackbar() {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void takesSavesSharesAndRetakes() throws Exception {
        CUESelfieCamFragment fragment = showSelfieCam(RECORD_AUDIO, CAMERA, WRITE_EXTERNAL_STORAGE);
        // Stopped before its delay is up, the countdown doesn't start; started again, the data
        // reload starts the selfie cam over.
        View countDown = fragment.requireView().findViewById(R.id.selfie_cam_count_down_view);
        controller.pause().stop();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, countDown.getVisibility());
        controller.start().resume();
        // The strip may be built after the restart, so it is looked up by polling instead of being
        // taken from the old view.
        RecyclerView strip = waitFor(() -> fragment.requireView().findViewById(R.id.selfie_cam_filters_recycler_view));
        waitFor(() -> strip.getChildCount() > 0);
        // A set, so the order of the entries doesn't matter: the two filters from DATA plus an
        // added "No filter" entry.
        Set<String> names = new HashSet<>();
        for (int i = 0; i < strip.getChildCount(); i++) names.add(((TextView) strip.getChildAt(i)).getText().toString());
        assertEquals(new HashSet<>(Arrays.asList("Filter A", "Filter B", "No filter")), names);
        View image = fragment.requireView().findViewById(R.id.selfie_cam_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The photo view is 4:5, with height = width * 5 / 4, the same shape as the 40x50 test
        // JPEG.
        assertEquals(image.getWidth() * 5 / 4, image.getHeight());

        View save = fragment.requireView().findViewById(R.id.selfie_cam_filters_save_text);
        tap(save);
        // Saving shows a snackbar whose action opens the stored picture, so the started intent's
        // data must be a MediaStore external images URI.
        waitFor(() -> "Picture saved to the gallery".equals(snackbar()));
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Uri gallery = shadowOf(activity).getNextStartedActivity().getData();
        assertTrue(gallery.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));

        tap(fragment.requireView().findViewById(R.id.selfie_cam_filters_share_button));
        // The share options dialog is a DialogFragment under the tag "tag:share_options", and its
        // Dialog is created later, so both are polled.
        DialogFragment options = waitFor(() -> (DialogFragment) fragment.getChildFragmentManager().findFragmentByTag("tag:share_options"));
        ListView list = waitFor(() -> options.getDialog() == null ? null : ((AlertDialog) options.getDialog()).getListView());
        assertEquals(2, list.getCount());
        // Choosing the first of the two options must write an entry keyed by the tone's id into
        // the "cue_photo_store" preferences, which is what the wait checks.
        list.performItemClick(null, 0, 0);
        String id = String.valueOf(fragment.getTone().getId());
        waitFor(() -> app.getSharedPreferences("cue_photo_store", 0).getString(id, null));

        tap(fragment.requireView().findViewById(R.id.selfie_cam_filters_retake_icon));
        // Retaking disables save at once, and the next wait sees it enabled again when the new
        // photo is in.
        assertFalse(save.isEnabled());
        waitFor(save::isEnabled);
        // The camera reopened for the retake is closed once its photo shows.
        waitFor(JpegCamera.lastShot::isReleased);
    }

    @Test
    public void withoutCapturePermissionsNothingStarts() throws Exception {
        // Only RECORD_AUDIO is granted, so the camera permissions are missing.
        CUESelfieCamFragment fragment = showSelfieCam(RECORD_AUDIO);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Even after five idle seconds, the fragment has asked for the full
        // CUECameraFragment.CAPTURE_PERMISSIONS set and has left the title empty instead of
        // showing "Smile" from DATA.
        assertArrayEquals(CUECameraFragment.CAPTURE_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals("", ((TextView) fragment.requireView().findViewById(R.id.selfie_cam_title_view)).getText().toString());
    }

    @Test
    public void uploadsAndFetches() throws Exception {
        // All three LiveData feed one list, and each wait removes the head, so each step checks
        // exactly the next value posted, whatever its type.
        FileUploadViewModel model = new FileUploadViewModel(app);
        List<Object> got = new ArrayList<>();
        model.getUploadStatus().observeForever(got::add);
        model.getUriResult().observeForever(got::add);
        model.getStringResult().observeForever(got::add);

        byte[] bytes = jpeg();
        // Stores the bytes with rotation 90, and the saved image's file must hold them unchanged.
        model.uploadBytes(bytes, 90);
        SelfieCamUtils.SavedImage image = (SelfieCamUtils.SavedImage) waitFor(() -> got.isEmpty() ? null : got.remove(0));
        assertArrayEquals(bytes, Files.readAllBytes(new File(image.getUri().getPath()).toPath()));

        // Composes the saved file with the "cue_header" image under tag "save"; the result arrives
        // as a Pair of that tag and the output file's URI.
        model.uploadUri("save", image.getUri(), "cue_header", image.getRotation());
        androidx.core.util.Pair<?, ?> picture = (androidx.core.util.Pair<?, ?>) waitFor(() -> got.isEmpty() ? null : got.remove(0));
        assertEquals("save", picture.first);
        byte[] file = Files.readAllBytes(new File(((Uri) picture.second).getPath()).toPath());
        Bitmap composed = BitmapFactory.decodeByteArray(file, 0, file.length);
        // The shot was 40 wide and 50 high, so a width of 50 means the 90-degree rotation was
        // applied when composing.
        assertEquals(50, composed.getWidth());
        // A file that doesn't exist still yields a Pair for the tag, but with a null URI.
        model.uploadUri("save", Uri.parse("file:///nothing"), null, 0);
        picture = (androidx.core.util.Pair<?, ?>) waitFor(() -> got.isEmpty() ? null : got.remove(0));
        assertNull(picture.second);

        // The dispatcher answers "/forward" with "page", and the request to port 1 on loopback
        // gives null, so the list ends as "page", null.
        model.requestString(server.url("/forward").toString());
        waitFor(() -> got.size() == 1);
        model.requestString("http://127.0.0.1:1/");
        waitFor(() -> got.size() == 2);
        assertEquals(Arrays.asList("page", null), got);
    }

    @Test
    public void looksUpMarkers() {
        // 12 is a trigger key of the selfie cam in DATA, so its titleText "Smile" comes back; 13
        // matches nothing and gives null. Idling after each request delivers the posted values in
        // order.
        CueLookupViewModel model = new CueLookupViewModel(app);
        List<String> got = new ArrayList<>();
        model.getLookupResult().observeForever(got::add);
        CUEData data = new Gson().fromJson(DATA, CUEData.class);
        model.requestLookup(data, 12);
        ShadowLooper.idleMainLooper();
        model.requestLookup(data, 13);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Smile", null), got);
    }
}
