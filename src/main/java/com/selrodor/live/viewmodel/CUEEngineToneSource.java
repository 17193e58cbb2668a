/*
 * Receives triggers from the shared CUEEngine and forwards them as tones. start installs this
 * object as the engine's receiver callback and stop clears it with null. While it is installed,
 * each run call parses the trigger JSON, logs an analytics event, and passes the mode, tone and
 * latency to the callback.
 */
package com.selrodor.live.viewmodel;

import android.content.Context;

import com.selrodor.engine.CUEEngine;
import com.selrodor.engine.CUEReceiverCallbackInterface;
import com.selrodor.engine.CUETrigger;
import com.selrodor.live.analytics.ErrorReporter;
import com.selrodor.live.analytics.event.EventBuilder;

public final class CUEEngineToneSource extends ToneSource implements CUEReceiverCallbackInterface {
    private final Context context;

    public CUEEngineToneSource(final Context context, final CUEToneLiveData.Callback callback) {
        super(callback);
        this.context = context;
    }

    @Override
    public void start() {
        CUEEngine.getInstance().setReceiverCallback(this);
    }

    @Override
    public void stop() {
        CUEEngine.getInstance().setReceiverCallback(null);
    }

    @Override
    public String getSourceName() {
        return "CUEEngineToneSource";
    }

    @Override
    public void run(String symbolsJson) {
        CUETrigger trigger = CUETrigger.parse(symbolsJson);
        int mode = trigger.getMode();
        String tone = trigger.getRawIndices();

        // Mode 2 skips only the analytics event; it still reaches the callback below with its mode
        // and latency.
        if (mode != 2) {  // triggers of mode 2 are not reported
            EventBuilder event = new EventBuilder("event_triggerHeard");
            event.put("timestampTrigger", System.currentTimeMillis() + "-" + tone);
            ErrorReporter.logEvent(context, event.build());
        }

        getCallback().onTone(mode, tone, (long) trigger.getLatency(), this);
    }
}
