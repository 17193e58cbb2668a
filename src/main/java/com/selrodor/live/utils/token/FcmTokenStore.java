/*
 * Stores the push token under one key of a private preferences file; apply() writes it to disk
 * asynchronously.
 */
package com.selrodor.live.utils.token;

import android.content.Context;

/**
 * Keeps the push token in the app's preferences.
 */
public final class FcmTokenStore {
    /**
     * CUEActivityTest reads these two names as literals.
     */
    static final String PREFS = "cue_fcm";
    static final String KEY_TOKEN = "fcm_token";

    private FcmTokenStore() {
    }

    public static void saveToken(String token, Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TOKEN, token).apply();
    }
}
