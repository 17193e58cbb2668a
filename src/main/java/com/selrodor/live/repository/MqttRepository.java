package com.selrodor.live.repository;

import android.content.Context;

// SKELETON: behaviour to be written (engine issue)
public class MqttRepository {
    public interface MessageListener {
        void onMessage(String topic, String data);
    }

    public MqttRepository(Context context) {
    }

    public void subscribe(String topic, MessageListener listener) {
    }

    public void unsubscribe(String topic, MessageListener listener) {
    }
}
