package com.selrodor.live.repository.config;

/**
 * Holds the client API key set through CUEConfig.
 */
public final class ApiKeyProvider {
    private static volatile String sApiKey;

    private ApiKeyProvider() {
    }

    public static void setApiKey(String apiKey) {
        sApiKey = apiKey;
    }

    public static String getApiKey() {
        return sApiKey;
    }
}
