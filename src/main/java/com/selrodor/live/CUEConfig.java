package com.selrodor.live;

import android.content.Context;

import com.selrodor.live.repository.config.ApiKeyProvider;

public final class CUEConfig {
    private CUEConfig() {
    }

    /**
     * The client API key that data loading and listening use from now on.
     */
    public static void setApiKey(Context context, String apiKey) {
        ApiKeyProvider.setApiKey(apiKey);
    }
}
