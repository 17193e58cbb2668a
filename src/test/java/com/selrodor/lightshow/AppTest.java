/*
 * Checks app-wide wiring under Robolectric: events and errors reach the analytics and crash logs,
 * Fresco is set up, scheduled auto-update fetches data, and the splash hands off to CUEActivity
 * with the client key. A local server on the data port answers the fetches.
 */
package com.selrodor.lightshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.selrodor.live.CUEActivity;
import com.selrodor.live.analytics.ErrorReporter;
import com.selrodor.live.analytics.event.EventBuilder;
import com.selrodor.live.repository.CUEDataUpdateService;
import com.selrodor.realityofwrestling.R;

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
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final MockWebServer server = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 8091);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private RecordedRequest requestAfterInterval() throws InterruptedException {
        // Two 404s are queued so that a second fetch would also be answered and caught by the null
        // check below.
        for (int i = 0; i < 2; i++) server.enqueue(new MockResponse().setResponseCode(404));
        // Advancing the looper one update interval lets the scheduled fetch fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CUEDataUpdateService.UPDATE_INTERVAL_MS));
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    @Test
    public void appStartRegistersLoggerImagesAndAutoUpdateInsideItsWindow() throws Exception {
        ShadowLog.clear();
        ErrorReporter.logEvent(app, new EventBuilder("show_joined").put("seat", "A1").build());
        ErrorReporter.reportError(app, "no data");
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("show_joined"));
        // reportError logs exactly one line under the crash tag, holding its message alone.
        assertEquals("[no data]", ShadowLog.getLogsForTag("FirebaseCrashlytics").stream().map(l -> l.msg).toList().toString());

        assertTrue(Fresco.hasBeenInitialized());
        Calendar now = Calendar.getInstance();
        // A window that opens two hours from now and closes three hours from now, given as
        // hour:minute strings.
        CUEDataUpdateService.Companion.startAutoUpdate(app, "out", time(now, 120), time(now, 180));
        // One fetch follows one interval, and its path carries the client key.
        assertEquals("/cue/data?apiKey=" + app.getString(R.string.cue_client_api_key),
                requestAfterInterval().getPath());
        // No second request comes within a further second.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }

    @Test
    public void splashOpensMainScreenWithClientKeyAndFinishes() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // setup runs the splash up to resume, by which point it has started CUEActivity.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(CUEActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(app.getString(R.string.cue_client_api_key), next.getStringExtra(CUEActivity.EXTRA_CUE_API_KEY));
        assertTrue(splash.isFinishing());
    }

    /**
     * Formats now plus the given minutes as HH:mm and wraps past midnight without a date, so 23:30
     * plus 120 gives 01:30.
     */
    private static String time(Calendar now, int minutes) {
        Calendar at = (Calendar) now.clone();
        at.add(Calendar.MINUTE, minutes);
        return String.format(Locale.US, "%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
    }
}
