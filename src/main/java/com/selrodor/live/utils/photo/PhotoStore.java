package com.selrodor.live.utils.photo;

import android.content.Context;
import android.net.Uri;

/**
 * Keeps the pictures sent to the video board, each under its tone's id.
 */
public final class PhotoStore {
    private static final String PREFS = "cue_photo_store";

    private PhotoStore() {
    }

    public static void save(Context context, int id, Uri uri) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(String.valueOf(id), uri.toString()).apply();
    }
}
