/*
 * Turns tones arriving by broadcast into tone callbacks. The constructor builds a receiver whose
 * onTone logs an analytics event and then hands the tone to the callback with mode 0 and latency
 * 0. start and stop register and unregister that receiver, so tones flow only between those two
 * calls.
 */
package com.selrodor.live.viewmodel;

import android.content.Context;

import com.selrodor.live.analytics.ErrorReporter;
import com.selrodor.live.analytics.event.EventBuilder;
import com.selrodor.live.broadcast.ToneBroadcastReceiver;

public final class CUEBroadcastToneSource extends ToneSource {
    private final Context appContext;
    private final ToneBroadcastReceiver broadcastReceiver;

    public CUEBroadcastToneSource(final Context context, final CUEToneLiveData.Callback callback) {
        super(callback);
        // Register and unregister both use this application context, so the pair matches whichever
        // context the caller passed in.
        appContext = context.getApplicationContext();
        broadcastReceiver = new ToneBroadcastReceiver() {
            @Override
            protected void onTone(String tone) {
                EventBuilder event = new EventBuilder("event_bleTrigger");
                event.put("timestampTrigger", System.currentTimeMillis() + "-" + tone);
                ErrorReporter.logEvent(context, event.build());
                callback.onTone(0, tone, 0, CUEBroadcastToneSource.this);
            }
        };
    }

    @Override
    public void start() {
        broadcastReceiver.register(appContext);
    }

    @Override
    public void stop() {
        broadcastReceiver.unregister(appContext);
    }

    @Override
    public String getSourceName() {
        return "CUEBroadcastToneSource";
    }
}
