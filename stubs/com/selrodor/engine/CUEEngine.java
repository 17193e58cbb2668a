/*
 * Stand-in for the tone engine, a native library listening to the microphone (a device) for
 * triggers. It keeps the engine's state (the key it is set up with, whether it listens, the
 * receiver callback); nothing is heard here: a trigger JSON (see CUETrigger) reaches the app only
 * when handed to the receiver callback.
 */
package com.selrodor.engine;

import android.content.Context;
import android.text.TextUtils;

public final class CUEEngine {
    private static final CUEEngine sInstance = new CUEEngine();

    String apiKey;
    boolean listening;
    CUEReceiverCallbackInterface receiverCallback;

    private CUEEngine() {
    }

    public static CUEEngine getInstance() {
        return sInstance;
    }

    public synchronized void setupWithAPIKey(Context context, String apiKey) {
        this.apiKey = TextUtils.isEmpty(apiKey) ? null : apiKey;
    }

    public synchronized boolean isReady() {
        return apiKey != null;
    }

    public synchronized void startListening() {
        if (isReady()) listening = true;
    }

    public synchronized void stopListening() {
        listening = false;
    }

    public synchronized void release() {
        listening = false;
        apiKey = null;
    }

    public synchronized void setReceiverCallback(CUEReceiverCallbackInterface callback) {
        receiverCallback = callback;
    }
}
