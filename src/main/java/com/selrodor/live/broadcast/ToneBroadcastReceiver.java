/*
 * Base receiver for tones sent through the process-wide LocalBroadcastManager. register listens
 * for ACTION_TONE, onReceive hands each EXTRA_TONE string to the subclass's onTone, and unregister
 * removes the receiver from that same manager.
 */
package com.selrodor.live.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Receives tones sent as broadcasts: action ACTION_TONE with the tone in EXTRA_TONE.
 */
public abstract class ToneBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_TONE = "com.selrodor.live.broadcast.ACTION_TONE";
    public static final String EXTRA_TONE = "com.selrodor.live.broadcast.EXTRA_TONE";

    protected abstract void onTone(String tone);

    @Override
    public void onReceive(Context context, Intent intent) {
        String tone = intent.getStringExtra(EXTRA_TONE);
        // An intent without the tone extra is dropped, and onTone is not called.
        if (tone != null) onTone(tone);
    }

    public void register(Context context) {
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(ACTION_TONE));
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }
}
