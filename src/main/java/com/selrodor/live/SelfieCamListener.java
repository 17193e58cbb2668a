package com.selrodor.live;

import android.net.Uri;

import com.selrodor.live.model.CUETone;

/**
 * Told about the selfie cam by the screen hosting it, when the host implements it.
 */
public interface SelfieCamListener {
    void onSelfieCamStarted(CUETone tone);

    void onSelfieCamResult(Uri uri);
}
