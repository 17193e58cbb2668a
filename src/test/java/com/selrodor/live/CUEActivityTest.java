/*
 * Drives CUEActivity under Robolectric against a local data server that returns json only for the
 * path with apiKey k. It answers 404 for anything else or while json is null. Tests cover the
 * drawer's titles, ids, lock mode and header colour, and switching screens from menu items, back
 * and a broadcast tone. They also cover the info screen's texts and intents, and saving the push
 * token. launch builds the activity with key k, then settle lets background loads and main-thread
 * work finish before each assertion.
 */
package com.selrodor.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.selrodor.live.broadcast.ToneBroadcastReceiver;
import com.selrodor.live.fragments.CUEInfoFragment;
import com.selrodor.live.fragments.CUELightShowFragment;
import com.selrodor.live.fragments.CUESelfieCamFragment;
import com.selrodor.live.utils.AppExecutors;
import com.selrodor.live.viewmodel.CUEDataViewModel;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CUEActivityTest {
    /**
     * Live and help titles, an ARGB theme colour, two custom links, and one selfie cam whose only
     * trigger is T at offset 0.
     */
    private static final String MENU_DATA = "{\"menuLiveText\":\"Show\",\"menuHelpText\":\"Support\","
            + "\"themeColor\":\"#FF00AA00\",\"customMenu\":[{\"title\":\"Shop\",\"url\":\"http://127.0.0.1:8091/shop\"},"
            + "{\"title\":\"Tickets\",\"url\":\"http://127.0.0.1:8091/tickets\"}],\"services\":{\"selfieCams\":[{\"triggers\":{\"T\":0}}]}}";
    private final MockWebServer server = new MockWebServer();
    private final Resources res = RuntimeEnvironment.getApplication().getResources();
    /**
     * volatile since the server's dispatcher reads it on its own thread while tests change it.
     */
    private volatile String json;
    private CUEActivity activity;
    private DrawerLayout drawer;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Any other key or path gets 404, so only requests made with key k receive data.
                return json != null && "/cue/data?apiKey=k".equals(request.getPath())
                        ? new MockResponse().setBody(json) : new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 8091);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Lets data loads reach the screen; computeScroll is the frame moving the drawer.
     */
    private void settle() throws InterruptedException {
        // Each round queues a marker on the disk executor and waits up to ten seconds for it,
        // moves the drawer one step, then advances the main looper a second. Three rounds let work
        // posted by one round run in the next.
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            AppExecutors.getInstance().diskIO().execute(done::countDown);
            done.await(10, TimeUnit.SECONDS);
            if (drawer != null) drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private Menu launch(boolean navigation) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CUEActivity.class)
                .putExtra(CUEActivity.EXTRA_CUE_API_KEY, "k")
                .putExtra(CUEActivity.EXTRA_CUE_ENABLE_NAVIGATION_MENU, navigation);
        // setup takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(CUEActivity.class, intent).setup().get();
        drawer = activity.findViewById(R.id.cue_drawer_layout);
        settle();
        // The drawer's menu as built so far, read after loads settle.
        return ((NavigationView) activity.findViewById(R.id.cue_navigation_view)).getMenu();
    }

    private void openDrawer() throws InterruptedException {
        // Selecting the home item is how the drawer opens in these tests.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle();
    }

    /**
     * Screens live as a child fragment of the cue_fragment host, in its container.
     */
    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.cue_fragment)
                .getChildFragmentManager().findFragmentById(R.id.cue_fragment_container);
    }

    /**
     * Switches to the info screen through the host fragment, bypassing the drawer.
     */
    private View showInfo() throws InterruptedException {
        ((CUEFragment) activity.getSupportFragmentManager().findFragmentById(R.id.cue_fragment))
                .switchFragment(CUEInfoFragment.newInstance());
        settle();
        return content().getView();
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    @Test
    public void withoutDataTheDrawerShowsResourceTitlesAndIsLockedUnlessEnabled() throws Exception {
        Menu menu = launch(false);
        // Without data, the titles come from the cue_menu array.
        assertEquals(Arrays.asList(res.getStringArray(R.array.cue_menu)), titles(menu));
        // The demo item's visibility follows a bool resource.
        assertEquals(res.getBoolean(R.bool.cue_show_microphone_screen), menu.findItem(R.id.nav_demo).isVisible());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
        // Relaunching with navigation enabled unlocks the drawer.
        launch(true);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
    }

    @Test
    public void dataRebuildsTheDrawerAndHomeOpensIt() throws Exception {
        // Data is set before launch so the first load returns it.
        json = MENU_DATA;
        Menu menu = launch(true);
        String[] fallback = res.getStringArray(R.array.cue_menu);
        // Data titles replace entries 0 and 2, entries 1 and 3 keep the resource text, and the
        // custom links follow in order.
        assertEquals(Arrays.asList("Show", fallback[1], "Support", fallback[3], "Shop", "Tickets"), titles(menu));
        // Custom items are numbered from 1 in list order, which later lets findItem(2) open
        // Tickets.
        assertEquals(1, menu.getItem(4).getItemId());
        assertEquals(2, menu.getItem(5).getItemId());
        View header = activity.findViewById(R.id.cue_navigation_header);
        // #FF00AA00 is applied as the header's solid colour.
        assertEquals(0xFF00AA00, ((ColorDrawable) header.getBackground()).getColor());
        openDrawer();
        assertTrue(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void drawerSwitchesTheScreenAndBackClosesIt() throws Exception {
        json = MENU_DATA;
        Menu menu = launch(true);
        openDrawer();
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_info));
        settle();
        assertTrue(content() instanceof CUEInfoFragment);
        // A local tone broadcast with T matches the selfie cam trigger.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(ToneBroadcastReceiver.ACTION_TONE).putExtra(ToneBroadcastReceiver.EXTRA_TONE, "T"));
        settle();
        // The matching tone replaces the info screen with the selfie cam screen.
        assertTrue(content() instanceof CUESelfieCamFragment);
        activity.onBackPressed();
        settle();
        // Back returns to the screen shown before the tone.
        assertTrue(content() instanceof CUEInfoFragment);

        openDrawer();
        activity.onNavigationItemSelected(menu.findItem(2));
        settle();
        WebView web = (WebView) content().getView();
        // A custom item opens its URL in a web view.
        assertEquals("http://127.0.0.1:8091/tickets", shadowOf(web).getLastLoadedUrl());

        openDrawer();
        activity.onBackPressed();
        settle();
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // With the drawer open, back only closes it and leaves the same web view shown.
        assertSame(web, content().getView());

        openDrawer();
        activity.onNavigationItemSelected(menu.findItem(R.id.nav_live));
        settle();
        // The live item opens the light show screen.
        assertTrue(content() instanceof CUELightShowFragment);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void infoShowsDataOrDefaultsAndOpensMailAndLink() throws Exception {
        // Only title and email are served, so every other field must show its resource default.
        json = "{\"title\":\"Gala\",\"email\":\"fans@club.test\"}";
        launch(false);
        View view = showInfo();
        assertEquals("Gala", text(view, R.id.cueinfo_titleTV));
        assertEquals("fans@club.test", text(view, R.id.cueinfo_emailButton));
        // Pairs of text view id and the string resource it falls back to.
        int[][] defaults = {{R.id.cueinfo_subtitleTV, R.string.kSUBTITLE_INITIAL_VALUE},
                {R.id.cueinfo_bodyTV, R.string.kBODY_INITIAL_VALUE},
                {R.id.cueinfo_fomoTV, R.string.kFOMO_INITIAL_VALUE},
                {R.id.cueinfo_fomoButton, R.string.kFOMOBUTTON_INITIAL_VALUE},
                {R.id.cueinfo_disclaimerTV, R.string.kDISCLAIMER_INITIAL_VALUE},
                {R.id.cueinfo_footerTitleLeftTV, R.string.kFOOTERTITLELEFT_INITIAL_VALUE},
                {R.id.cueinfo_footerTitleCenterTV, R.string.kFOOTERTITLECENTER_INITIAL_VALUE},
                {R.id.cueinfo_footerTitleRightTV, R.string.kFOOTERTITLERIGHT_INITIAL_VALUE},
                {R.id.cueinfo_footerBodyLeftTV, R.string.kFOOTERBODYLEFT_INITIAL_VALUE},
                {R.id.cueinfo_footerBodyCenterTV, R.string.kFOOTERBODYCENTER_INITIAL_VALUE},
                {R.id.cueinfo_footerBodyRightTV, R.string.kFOOTERBODYRIGHT_INITIAL_VALUE}};
        for (int[] field : defaults) assertEquals(res.getString(field[1]), text(view, field[0]));

        view.findViewById(R.id.cueinfo_emailButton).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The email button starts a SENDTO intent whose mailto data holds the served address,
        // compared decoded.
        assertEquals("mailto:fans@club.test", Uri.decode(mail.getDataString()));
        view.findViewById(R.id.cueinfo_fomoButton).performClick();
        // With no linkUrl, the link button opens the default URL resource.
        assertEquals(res.getString(R.string.kLINKURL_INITIAL_VALUE), shadowOf(activity).getNextStartedActivity().getDataString());

        json = "{\"linkUrl\":\"http://127.0.0.1:8091/more\"}";
        // Reloads with a linkUrl; the info view already shown picks up the new link.
        ViewModelProviders.of(activity).get(CUEDataViewModel.class).loadData(true);
        settle();
        view.findViewById(R.id.cueinfo_fomoButton).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://127.0.0.1:8091/more", link.getDataString());
    }

    @Test
    public void tenQuickTapsOnTheVersionSaveThePushToken() throws Exception {
        launch(false);
        View version = showInfo().findViewById(R.id.cueinfo_version);
        // The same preferences file and key that FcmTokenStore writes.
        SharedPreferences prefs = activity.getSharedPreferences("cue_fcm", 0);
        // Nine taps leave the preferences without a token.
        for (int i = 0; i < 9; i++) version.performClick();
        settle();
        assertFalse(prefs.contains("fcm_token"));
        version.performClick();
        settle();
        // The tenth tap writes the messaging library's current token under FcmTokenStore's file
        // and key.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), prefs.getString("fcm_token", null));
    }
}
