/*
 * Runs CUEController in a Robolectric activity against a local data server and, in the MQTT tests,
 * an in-memory broker. It checks permission requests, the API key the engine listens with, and the
 * tones that reach CUEToneViewModel. setUp clears the shared engine singleton and collects
 * analytics event names into a list that the MQTT tests wait on. Each test goes through start,
 * which creates the host, attaches the controller, starts the host and waits for data. tearDown
 * closes whatever was opened.
 */
package com.selrodor.engine;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.selrodor.live.CUEController;
import com.selrodor.live.R;
import com.selrodor.live.analytics.CUEAnalytics;
import com.selrodor.live.analytics.CUEAnalyticsLogger;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.repository.RoomRepository;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.live.viewmodel.CUEToneViewModel;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * CUEController in a host activity, with data from the data server, and the tones that come out.
 */
@RunWith(RobolectricTestRunner.class)
public class CUEControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CUEEngine engine = CUEEngine.getInstance();
    private final MockWebServer dataServer = new MockWebServer();
    private final List<String> events = new ArrayList<>();
    /**
     * Body served for every request; null makes the server answer 404.
     */
    private String data = "{\"demoApiKey\":\"data-demo-key\",\"usesMqtt\":true}";
    private Server broker;
    private ActivityController<FragmentActivity> host;
    private CUEController controller;
    /**
     * Permissions the controller asked for, set by the callback given in start.
     */
    private String[] asked;

    @Before
    public void setUp() throws Exception {
        // The singleton engine keeps state between tests, so it is released and its callback
        // cleared first.
        engine.release();
        engine.receiverCallback = null;
        CUEAnalytics.init(app, new CUEAnalyticsLogger() {
            @Override protected void logError(String message, Throwable throwable) {}
            @Override protected void logEvent(String name, Bundle params) { events.add(name); }
        });
        dataServer.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                return data == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(data);
            }
        });
        dataServer.start(InetAddress.getByName("127.0.0.1"), 8091);
    }

    @After
    public void tearDown() throws Exception {
        if (host != null) host.close();
        if (broker != null) broker.stopServer();
        dataServer.shutdown();
    }

    private CUEToneViewModel start() {
        host = Robolectric.buildActivity(FragmentActivity.class).create();
        // The controller is attached between create and start, so host.start() is what starts
        // listening; the lambda captures the requested permissions.
        controller = new CUEController(host.get(), p -> asked = p, app.getString(R.string.cue_client_api_key));
        host.start();
        ViewModelProvider models = new ViewModelProvider(host.get());
        // Without data the server answers 404 and no value would arrive, so the wait is skipped.
        if (data != null) await(() -> models.get(CUEDataViewModel.class).getCueData().getValue() != null);
        return models.get(CUEToneViewModel.class);
    }

    /**
     * Idles the main looper until the condition holds so posted LiveData work runs, and fails
     * after ten seconds of real time.
     */
    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
            Thread.yield();
        }
    }

    @Test
    public void withoutRecordAudioNothingListensAndSetupAsksForCapturePermissions() {
        start();
        // No permission is granted here, so listening is refused and the engine stays off.
        assertFalse(controller.startListening());
        assertFalse(engine.listening);
        controller.setMode(CUEController.MODE_DEMO);
        // Demo mode asks for audio then camera, and no key reaches the engine.
        assertArrayEquals(new String[]{RECORD_AUDIO, CAMERA}, asked);
        assertNull(engine.apiKey);
    }

    @Test
    public void listensWithTheClientKeyWhileStartedAndDemoModeTakesTheDataKey() {
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        start();
        assertEquals(app.getString(R.string.cue_client_api_key), engine.apiKey);
        assertTrue(engine.listening);
        controller.setMode(CUEController.MODE_DEMO);
        // Demo mode swaps in the demoApiKey from the served data.
        assertEquals("data-demo-key", engine.apiKey);
        assertTrue(engine.listening);
        controller.stopListening();
        controller.setMode(CUEController.MODE_DEFAULT);
        // Once stopped, going back to default mode does not restart listening.
        assertFalse(engine.listening);
        host.stop();
        assertFalse(engine.listening);
    }

    @Test
    public void demoModeWithoutDataTakesTheBundledDemoKey() {
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        data = null;
        start();
        controller.setMode(CUEController.MODE_DEMO);
        // With the data missing, the demo key comes from resources.
        assertEquals(app.getString(R.string.cue_demo_api_key), engine.apiKey);
    }

    @Test
    public void triggersHeardByTheEngineComeOutAsTones() {
        CUEToneViewModel tones = start();
        // The engine callback is set even without permission, so a detection result is fed in by
        // hand.
        engine.receiverCallback.run("{\"mode\":1,\"rawIndices\":\"4.2.7\",\"latency\":35.6}");
        shadowOf(getMainLooper()).idle();
        CUETone tone = tones.getTrigger().getValue();
        assertEquals("4.2.7", tone.getTrigger());
        // 35.6 becomes 35: the fraction is dropped, not rounded.
        assertEquals(35, tone.getDetectionLatency());
        assertFalse(tone.isDemo());

        host.stop();
        // Stopping the host detaches the callback from the engine.
        assertNull(engine.receiverCallback);
    }

    private CUEToneViewModel publishThenStart(String payload) throws Exception {
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", "1883");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(config));
        // Published before start; the retained flag keeps it for the app's later subscription.
        publish(payload);
        CUEToneViewModel tones = start();
        // Waits for the source's receive event, not for a tone.
        await(() -> events.contains("event_mqtt_triggerHeard"));
        return tones;
    }

    /**
     * Retained, so the app's client gets it whenever it subscribes.
     */
    private void publish(String payload) throws Exception {
        MqttClient publisher = new MqttClient(app.getString(R.string.cue_mqtt_broker_url), "publisher", new MemoryPersistence());
        publisher.connect();
        // Topic live/ plus the room id, QoS 1, retained.
        publisher.publish("live/" + RoomRepository.Companion.getRoomId(), payload.getBytes(), 1, true);
        publisher.disconnect();
        publisher.close();
    }

    @Test
    public void anMqttTriggerComesOutAtItsTimestampPlusDelay() throws Exception {
        long timestamp = System.currentTimeMillis() + 60_000;
        CUEToneViewModel tones = publishThenStart("{\"trigger\":\"m1\",\"timestamp\":" + timestamp + ",\"delay\":500}");
        // Received but held until due.
        assertNull(tones.getTrigger().getValue());
        // Due at timestamp + 500 ms, 60.5 s ahead; idling 61 s passes that, and the tone posts.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("m1", tones.getTrigger().getValue().getTrigger());

        // Data without MQTT leaves the topic.
        data = "{}";
        CUEDataViewModel model = new ViewModelProvider(host.get()).get(CUEDataViewModel.class);
        model.loadData(true);
        // Reloads with data lacking usesMqtt, until the loaded flag reads false.
        await(() -> !model.getCueData().getValue().getUsesMqtt());
        events.clear();
        publish("{\"trigger\":\"m3\",\"timestamp\":0,\"delay\":0}");
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) shadowOf(getMainLooper()).idle();
        // A retained message given a second of real time brings no receive event, so the client
        // has left the topic.
        assertFalse(events.contains("event_mqtt_triggerHeard"));
    }

    @Test
    public void anMqttTriggerInADryRunIsOnlyLogged() throws Exception {
        data = "{\"usesMqttDryRun\":true}";
        // publishThenStart still waits for the receive event, so the message arrived yet produced
        // no tone.
        CUEToneViewModel tones = publishThenStart("{\"trigger\":\"m2\",\"timestamp\":0,\"delay\":0}");
        shadowOf(getMainLooper()).idle();
        assertNull(tones.getTrigger().getValue());
    }
}
