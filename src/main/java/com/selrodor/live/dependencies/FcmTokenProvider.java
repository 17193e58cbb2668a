package com.selrodor.live.dependencies;

import androidx.lifecycle.LiveData;

/**
 * The app's source of its push token.
 */
public interface FcmTokenProvider {
    LiveData<String> getFcmToken();
}
