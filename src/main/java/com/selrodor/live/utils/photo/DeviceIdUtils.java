/*
 * Gives the install a random UUID string, stored in private preferences on the first call and read
 * back afterwards.
 */
package com.selrodor.live.utils.photo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class DeviceIdUtils {
    private static final String PREFS = "cue_device";
    private static final String KEY_DEVICE_ID = "device_id";

    private DeviceIdUtils() {
    }

    /**
     * An id made once per install and kept in the app's preferences.
     */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE_ID, null);
        // The method is synchronized, so two threads asking at once on a first run don't each make
        // and store a different id.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }
}
