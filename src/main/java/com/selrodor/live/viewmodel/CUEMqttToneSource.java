/*
 * Delivers tones published on the room's MQTT topic, timed against a synced clock. Cue data
 * decides whether the source is enabled and whether it is a dry run, and onCueDataChanged
 * subscribes or unsubscribes to match; start does nothing until data has enabled it. Each message
 * is logged. Unless the source is in dry run, the trigger then fires at the payload timestamp plus
 * its delay, either later on the handler or at once with a lateness figure.
 */
package com.selrodor.live.viewmodel;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.selrodor.live.analytics.ErrorReporter;
import com.selrodor.live.analytics.event.EventBuilder;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CueMqttPayload;
import com.selrodor.live.repository.MqttRepository;
import com.selrodor.live.repository.RoomRepository;
import com.selrodor.live.utils.TrueTimeClock;
import com.google.gson.Gson;

public final class CUEMqttToneSource extends ToneSource implements MqttRepository.MessageListener {
    private static final String TAG = "CUEMqttToneSource";
    private static final boolean DEBUG = false;

    private final String topic;
    private final Gson gson;
    private final MqttRepository mqttClient;
    private final Handler handler;
    private final Context appContext;

    private boolean subscribed, dryRun, mqttEnabled;

    public CUEMqttToneSource(final Context context, final CUEToneLiveData.Callback callback) {
        super(callback);

        appContext = context.getApplicationContext();
        // The room id is read once here, so the topic stays fixed for this object's lifetime.
        topic = "live/" + RoomRepository.Companion.getRoomId();

        gson = new Gson();
        mqttClient = new MqttRepository(context);
        // The no-argument Handler binds to the constructing thread's Looper, so construction must
        // happen on a Looper thread, and delayed triggers run on that thread.
        handler = new Handler();
    }

    @Override
    public void onMessage(String topic, String data) {
        if (DEBUG) Log.d(TAG, "payload topic=" + topic + " data=" + data);

        // Empty or null payloads are ignored before any parsing or logging.
        if (TextUtils.isEmpty(data)) return;

        final CueMqttPayload mqttPayload = gson.fromJson(data, CueMqttPayload.class);
        EventBuilder event = new EventBuilder("event_mqtt_triggerHeard");
        event.put("timestampTrigger", System.currentTimeMillis() + "-" + mqttPayload.getTrigger());
        ErrorReporter.logEvent(appContext, event.build());

        if (DEBUG) Log.i(TAG, "isDryRun=" + dryRun);

        // A dry run still logs the event above but never fires a tone.
        if (!dryRun) {
            final long trueTime = TrueTimeClock.INSTANCE.now();
            final long systemTime = System.currentTimeMillis();
            // nowBias is used only in the debug log; the scheduling below relies on true time
            // alone.
            final long nowBias = systemTime - trueTime;
            if (DEBUG) Log.d(TAG, "now system=" + systemTime + " truetime=" + trueTime + " diff=" + nowBias);

            if (DEBUG) Log.d(TAG, "timestamp=" + mqttPayload.getTimestamp() + " delay=" + mqttPayload.getDelay());
            if (DEBUG) Log.d(TAG, "timestamp - now = " + (mqttPayload.getTimestamp() - trueTime));

            // Example: timestamp 10000, true time 9700 and delay 500 give 800, so the tone fires
            // in 800 ms with latency 0. Timestamp 10000, true time 10300 and delay 100 give -200,
            // so it fires now with latency 200.
            final long timeout = mqttPayload.getTimestamp() - trueTime + mqttPayload.getDelay();
            if (DEBUG) Log.d(TAG, "trigger timeout=" + timeout);

            if (timeout > 0L) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        getCallback().onTone(0, mqttPayload.getTrigger(), 0L, CUEMqttToneSource.this);
                    }
                }, timeout);
            } else {
                getCallback().onTone(0, mqttPayload.getTrigger(), -timeout, this);
            }
        }
    }

    @Override
    public void onCueDataChanged(CUEData data) {
        super.onCueDataChanged(data);
        // MQTT got enabled in the data.
        mqttEnabled = data.getUsesMqtt() || data.getUsesMqttDryRun();
        dryRun = data.getUsesMqttDryRun();

        if (DEBUG) Log.i(TAG, "MQTT is enabled=" + mqttEnabled + " isStarted=" + subscribed);

        // If we are already active, don't bother activating again. Disabled, the topic is left.
        if (mqttEnabled && !subscribed) start();
        else if (!mqttEnabled && subscribed) stop();
    }

    @Override
    public void start() {
        // If we are disabled, don't bother doing anything.
        if (!mqttEnabled) return;
        // Let others know we are active, even if just virtually.
        subscribed = true;
        // Subscribe to the mqtt topic.
        mqttClient.subscribe(topic, this);
    }

    @Override
    public void stop() {
        // Un-subscribe from the room topic.
        mqttClient.unsubscribe(topic, this);
        // Cleared so that a later enable in onCueDataChanged subscribes again.
        subscribed = false;
    }

    @Override
    public String getSourceName() {
        return "CUEMqttToneSource";
    }
}
