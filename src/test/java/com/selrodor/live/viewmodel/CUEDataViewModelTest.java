/*
 * Checks CUEDataViewModel and CUEController against a MockWebServer on port 8091. A request
 * carrying an apiKey gets JSON with that key written into its logo URL, any other request gets the
 * body "track", and every request gets HTTP 500 while fail is set. The cache is emptied before
 * each test, so loads start with no stored data. The tests cover a first load that fills the
 * derived LiveData and prefetches the demo track, later loads that keep the earlier data when the
 * server fails or is gone, the theme fetch, and the new-data broadcast.
 */
package com.selrodor.live.viewmodel;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selrodor.live.CUEConfig;
import com.selrodor.live.CUEController;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.repository.ResourceRepository;
import com.selrodor.live.repository.source.CacheDataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CUEDataViewModelTest {
    static final String JSON = "{'clientImageUrl':'http://127.0.0.1:8091/logo/KEY','demoTrackUrl':'http://127.0.0.1:8091/track',"
            + "'lightShows':[{'trigger':'L1'}],'triviaGames':[{'trigger':'T1'}]}";
    final Application app = RuntimeEnvironment.getApplication();
    final MockWebServer server = new MockWebServer();
    /**
     * Volatile because the server thread reads it while the test thread sets it.
     */
    volatile boolean fail;

    @Before
    public void setUp() throws Exception {
        new CacheDataSource(app).setData(null);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                if (fail) return new MockResponse().setResponseCode(500);
                String key = r.getRequestUrl().queryParameter("apiKey");
                return new MockResponse().setBody(key != null ? JSON.replace("KEY", key) : "track");
            }
        });
        server.start(8091);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Up to 1000 rounds of a 10 ms sleep plus 10 ms of main-looper time, about 10 s in all, then
     * asserts the condition, so a timeout fails the test with no other message.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * A fresh view model on each call; the empty observers keep its LiveData active while loadData
     * runs.
     */
    CUEData load(boolean refresh) throws InterruptedException {
        CUEDataViewModel vm = new CUEDataViewModel(app);
        LiveData<CUEData> data = vm.getCueData();
        data.observeForever(d -> { });
        vm.getPrefetchResource().observeForever(r -> { });
        vm.loadData(refresh);
        await(() -> data.getValue() != null);
        return data.getValue();
    }

    @Test
    public void loadsFromServerThenKeptData() throws Exception {
        CUEConfig.setApiKey(app, "k");
        CUEDataViewModel vm = new CUEDataViewModel(app);
        vm.getCueData().observeForever(d -> { });
        vm.getLightShows().observeForever(d -> { });
        vm.getTriviaGames().observeForever(d -> { });
        LiveData<ResourceRepository.Result> track = vm.getPrefetchResource();
        track.observeForever(r -> { });
        vm.loadData(true);
        // Waits for the prefetched track, the last thing checked, instead of waiting for the data.
        await(() -> track.getValue() != null);

        // The first recorded request is the data request, and it must carry the key "k".
        assertEquals("k", server.takeRequest().getRequestUrl().queryParameter("apiKey"));
        assertEquals("http://127.0.0.1:8091/logo/k", vm.getCueData().getValue().getClientImageUrl());
        assertTrue(vm.getLightShows().getValue().containsKey("L1"));
        assertTrue(vm.getTriviaGames().getValue().containsKey("T1"));
        File file = track.getValue().getFile();
        assertEquals("track", new String(Files.readAllBytes(file.toPath())));

        // From here on every request fails with 500, so a refreshing load must still give data
        // equal to what the first load got.
        fail = true;
        assertEquals(vm.getCueData().getValue(), load(true));
        // With the server gone and the cache emptied, a load without refresh must still return
        // equal data.
        server.shutdown();
        new CacheDataSource(app).setData(null);
        assertEquals(vm.getCueData().getValue(), load(false));
    }

    @Test
    public void fetchCueThemeCallsBackAndPrefetchesClientImage() throws Exception {
        String[] got = new String[1];
        // The fetch must hand the key to the callback and also ask for the client image, whose URL
        // has "theme" in place of KEY. The loop reads requests, waiting up to 10 s for each one,
        // until "/logo/theme" shows up or no request arrives.
        CUEController.fetchCueTheme(app, "theme", key -> got[0] = key);
        await(() -> got[0] != null);
        assertEquals("theme", got[0]);
        RecordedRequest r;
        do {
            r = server.takeRequest(10, TimeUnit.SECONDS);
        } while (r != null && !r.getPath().equals("/logo/theme"));
        assertNotNull(r);
    }

    @Test
    public void sendNewCueDataBroadcasts() {
        Intent[] got = new Intent[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got[0] = intent;
            }
        }, new IntentFilter("com.selrodor.live.viewmodel.ACTION_NEW_CUE_DATA"));
        CueDataSignal.sender.sendNewCueData(app);
        // LocalBroadcastManager delivers through a main-thread handler, so the receiver runs only
        // once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(got[0]);
    }
}
