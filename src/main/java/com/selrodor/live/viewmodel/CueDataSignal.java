/*
 * Announces new cue data by sending a local broadcast with the ACTION_NEW_CUE_DATA action, which
 * only receivers inside this app's process get. The private constructor leaves the static sender
 * as the only Sender instance.
 */
package com.selrodor.live.viewmodel;

import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.LiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class CueDataSignal extends LiveData<Boolean> {
    public static final Sender sender = new Sender();

    public static final class Sender {
        public void sendNewCueData(Context context) {
            LocalBroadcastManager
                    .getInstance(context)
                    .sendBroadcast(new Intent("com.selrodor.live.viewmodel.ACTION_NEW_CUE_DATA"));
        }

        private Sender() {

        }
    }

}
