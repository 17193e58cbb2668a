/*
 * Shares one Paho connection among listeners grouped by topic. subscribe records the listener and
 * then either starts the connection or, when already connected, subscribes a new topic;
 * onConnected later subscribes every topic recorded in the meantime. The client field is the
 * shared state: each Paho callback compares its own client against it, so a connection that was
 * dropped or replaced changes nothing. Payloads are decoded as UTF-8 and delivered on the main
 * thread.
 */
package com.selrodor.live.repository;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selrodor.live.R;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An MQTT client to the broker of the `cue_mqtt_broker_url` setting. It connects on the first
 * subscription, off the main thread, and disconnects when the last one is dropped; messages reach
 * the listeners on the main thread. Failures are logged; a later subscription connects again.
 */
public class MqttRepository {
    private static final String TAG = "MqttRepository";

    public interface MessageListener {
        void onMessage(String topic, String data);
    }

    private final String brokerUrl;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps each topic to its listeners in insertion order. A topic stays only while it has a
     * listener, because unsubscribe removes emptied sets, so the key set is exactly the topics to
     * subscribe.
     */
    private final Map<String, Set<MessageListener>> listeners = new HashMap<>();
    /**
     * Connecting or connected; null otherwise.
     */
    private MqttAsyncClient client;

    public MqttRepository(Context context) {
        brokerUrl = context.getString(R.string.cue_mqtt_broker_url);
    }

    public synchronized void subscribe(String topic, MessageListener listener) {
        Set<MessageListener> topicListeners = listeners.get(topic);
        // Only a topic's first listener needs a broker subscription. While still connecting
        // nothing is sent here, because onConnected subscribes all recorded topics.
        final boolean newTopic = topicListeners == null;
        if (newTopic) {
            topicListeners = new LinkedHashSet<>();
            listeners.put(topic, topicListeners);
        }
        topicListeners.add(listener);

        if (client == null) {
            connect();
        } else if (newTopic && client.isConnected()) {
            subscribeTopic(client, topic);
        }
    }

    public synchronized void unsubscribe(String topic, MessageListener listener) {
        Set<MessageListener> topicListeners = listeners.get(topic);
        // Returns when the topic or listener is unknown, or when other listeners still want the
        // topic.
        if (topicListeners == null || !topicListeners.remove(listener) || !topicListeners.isEmpty()) {
            return;
        }
        listeners.remove(topic);
        // While connecting, onConnected subscribes only the topics still listened to.
        if (client == null || !client.isConnected()) {
            // Clearing the field while connecting makes the pending connection stale, so
            // onConnected sees a different client and disconnects it.
            if (listeners.isEmpty()) client = null;
        } else if (listeners.isEmpty()) {
            disconnect(client);
            client = null;
        } else {
            try {
                client.unsubscribe(topic);
            } catch (MqttException e) {
                Log.w(TAG, "Failed to unsubscribe from " + topic, e);
            }
        }
    }

    private void connect() {
        try {
            // Each connection gets a newly generated client id and keeps its in-flight state in
            // memory only.
            final MqttAsyncClient c = new MqttAsyncClient(brokerUrl, MqttAsyncClient.generateClientId(),
                    new MemoryPersistence());
            c.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    Log.w(TAG, "Connection to " + brokerUrl + " lost", cause);
                    // dropClient clears the field only if it still holds this client, so a loss on
                    // an old connection cannot clear a newer one; the next subscribe then connects
                    // again.
                    dropClient(c);
                }

                @Override
                public void messageArrived(final String topic, MqttMessage message) {
                    final String data = new String(message.getPayload(), StandardCharsets.UTF_8);
                    // Paho calls this on its own thread; posting moves the listener calls to the
                    // main thread.
                    mainHandler.post(() -> deliver(topic, data));
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            // Set before connect, so a subscribe during the handshake sees a client and does not
            // start a second connection.
            client = c;
            c.connect(null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    onConnected(c);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    Log.w(TAG, "Failed to connect to " + brokerUrl, e);
                    dropClient(c);
                }
            });
        } catch (MqttException | IllegalArgumentException e) {
            Log.w(TAG, "Failed to connect to " + brokerUrl, e);
            client = null;
        }
    }

    private synchronized void onConnected(final MqttAsyncClient c) {
        if (client != c) {
            // Every subscription was dropped while connecting; Paho refuses a disconnect from
            // its own callback thread.
            mainHandler.post(() -> disconnect(c));
            return;
        }
        for (String topic : listeners.keySet()) subscribeTopic(c, topic);
    }

    private void disconnect(MqttAsyncClient c) {
        try {
            c.disconnect();
        } catch (MqttException e) {
            Log.w(TAG, "Failed to disconnect from " + brokerUrl, e);
        }
    }

    private synchronized void dropClient(MqttAsyncClient c) {
        if (client == c) client = null;
    }

    private void subscribeTopic(MqttAsyncClient c, String topic) {
        try {
            // QoS 0: each message arrives at most once, with no acknowledgement.
            c.subscribe(topic, 0);
        } catch (MqttException e) {
            Log.w(TAG, "Failed to subscribe to " + topic, e);
        }
    }

    private void deliver(String topic, String data) {
        List<MessageListener> targets;
        synchronized (this) {
            Set<MessageListener> topicListeners = listeners.get(topic);
            if (topicListeners == null) return;
            // The listeners are copied under the lock and called outside it, so a listener may
            // unsubscribe from its callback without changing the set being iterated.
            targets = new ArrayList<>(topicListeners);
        }
        for (MessageListener listener : targets) listener.onMessage(topic, data);
    }
}
