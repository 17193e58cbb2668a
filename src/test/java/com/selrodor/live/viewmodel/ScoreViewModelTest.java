/*
 * Exercises ScoreViewModel against a MockWebServer on port 8092. Score submits and the contact
 * form get submitCode as their status; leaderboard queries get a dropped connection first, then
 * 404 until ranksAfter calls have been made, then rank 2 of 10. Tests change these fields to reach
 * a rank, a timeout, a failed submit or an unreachable server, and they read what getScoreResult
 * and getFormSubmitted post; every score result lands in results through the observer added in
 * setUp. tearDown cancels the queries before it stops the server, so no polling outlives a test.
 */
package com.selrodor.live.viewmodel;

import static com.selrodor.live.viewmodel.CUEDataViewModelTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.Gson;
import com.selrodor.live.analytics.CUEAnalytics;
import com.selrodor.live.analytics.CUEAnalyticsLogger;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEService;
import com.selrodor.live.repository.ScoreRepository;
import com.selrodor.live.utils.photo.DeviceIdUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScoreViewModelTest {
    final Application app = RuntimeEnvironment.getApplication();
    final MockWebServer server = new MockWebServer();
    final ScoreViewModel vm = new ScoreViewModel(app);
    /**
     * Service id 7 is what every request body must carry.
     */
    final CUEService game = new CUEService(7, 99L);
    final List<ScoreRepository.ScoreResult> results = new ArrayList<>();
    /**
     * The volatile fields are read by the server thread on each request and changed by tests
     * between submits.
     */
    volatile int submitCode = 200;
    volatile int ranksAfter = 1;
    volatile int leaderboardCalls;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // Any path not ending in "leaderboard", the submit included, gets only the status
                // code.
                if (!r.getPath().endsWith("leaderboard")) return new MockResponse().setResponseCode(submitCode);
                // The first check meets a dropped connection.
                if (leaderboardCalls++ == 0) return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                // The counter has already been bumped, so with ranksAfter 1 the second query finds
                // 2 > 1 and gets the rank; with ranksAfter at Integer.MAX_VALUE every query after
                // the first is a 404.
                return leaderboardCalls <= ranksAfter ? new MockResponse().setResponseCode(404)
                        : new MockResponse().setBody("{\"rank\":2,\"of\":10}");
            }
        });
        server.start(8092);
        vm.getScoreResult().observeForever(results::add);
    }

    @After
    public void tearDown() throws Exception {
        vm.cancelQueries();
        server.shutdown();
    }

    /**
     * Gson accepts the single-quoted JSON because fromJson parses leniently; only the ranker
     * timeout changes between tests.
     */
    void submitTrivia(long timeout) throws InterruptedException {
        vm.submitTriviaScore(new Gson().fromJson("{'rankQueryDelayTime':10,'rankQueryRetryInterval':30,"
                + "'rankerQueryTimeout':" + timeout + "}", CUEData.class), game, false, 42, 2);
    }

    @Test
    public void triviaRankAfterOneMiss() throws Exception {
        submitTrivia(5000);
        await(() -> !results.isEmpty());
        assertEquals(2, results.get(0).getRank().getRank());
        assertTrue(results.get(0).isWinner());
        String id = DeviceIdUtils.getDeviceId(app);
        // Three requests: the submit, the dropped query and the query that got the rank; each body
        // must name service 7 and this device's id.
        for (int i = 0; i < 3; i++) {
            String body = server.takeRequest().getBody().readUtf8();
            assertTrue(body, body.contains("\"serviceId\":7") && body.contains("\"deviceId\":\"" + id + "\""));
        }
    }

    @Test
    public void timeoutResults() throws Exception {
        List<String> events = new ArrayList<>();
        CUEAnalytics.init(app, new CUEAnalyticsLogger() {
            @Override
            protected void logError(String message, Throwable throwable) {
            }

            @Override
            protected void logEvent(String name, Bundle params) {
                events.add(name);
            }
        });
        // The expected value for every timeout case below, compared through ScoreResult's
        // equality; its rank number is Integer.MIN_VALUE.
        ScoreRepository.ScoreResult timeout = new ScoreRepository.ScoreResult(ScoreRepository.Rank.Companion.timeout(), false);
        // A submit answered with 417 must also end in the timeout result.
        submitCode = 417;
        submitTrivia(5000);
        await(() -> !results.isEmpty());
        assertEquals(Integer.MIN_VALUE, results.get(0).getRank().getRank());
        assertEquals(timeout, results.get(0));
        submitCode = 200;
        // The submit succeeds, but every query after the dropped one is a 404, so the 200 timeout
        // runs out and logs "trivia_timeout".
        ranksAfter = Integer.MAX_VALUE;
        submitTrivia(200);
        await(() -> results.size() == 2);
        assertEquals(timeout, results.get(1));
        assertTrue(events.contains("trivia_timeout"));
        assertTrue(leaderboardCalls > 0);
        // The first two recorded requests are both submits, so the rejected submit made no
        // leaderboard query.
        assertEquals("/score/submit", server.takeRequest().getPath());
        assertEquals("/score/submit", server.takeRequest().getPath());
        server.shutdown();
        // With no server at all, the posted result is null instead of the timeout result.
        submitTrivia(200);
        await(() -> results.size() == 3);
        assertNull(results.get(2));
    }

    @Test
    public void contactForm() throws Exception {
        List<Boolean> sent = new ArrayList<>();
        vm.getFormSubmitted().observeForever(sent::add);
        // The form result must be true for 200, false for 400 and null once the server is down.
        vm.submitForm(game, "n", "e", "p");
        await(() -> sent.size() == 1);
        submitCode = 400;
        vm.submitForm(game, "n", "e", "p");
        await(() -> sent.size() == 2);
        server.shutdown();
        vm.submitForm(game, "n", "e", "p");
        await(() -> sent.size() == 3);
        assertArrayEquals(new Boolean[]{true, false, null}, sent.toArray());
    }

    @Test
    public void cancelStopsPolling() throws Exception {
        ranksAfter = Integer.MAX_VALUE;
        // No query ever gets a rank and the 10 s timeout is far off, so only cancelQueries can
        // stop the polling.
        submitTrivia(10_000);
        await(() -> leaderboardCalls > 0);
        vm.cancelQueries();
        int calls = leaderboardCalls;
        // About 300 ms of real and looper time, enough for several 30 ms retries, during which the
        // count must not move.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertEquals(calls, leaderboardCalls);
    }
}
