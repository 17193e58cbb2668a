/*
 * Holds one analytics logger in a static volatile field: init stores it, replacing any earlier
 * one, and the package-only getLogger reads it back.
 */
package com.selrodor.live.analytics;

import android.content.Context;

/**
 * Keeps the app's analytics logger for ErrorReporter.
 */
public final class CUEAnalytics {
    private static volatile CUEAnalyticsLogger sLogger;

    private CUEAnalytics() {
    }

    public static void init(Context context, CUEAnalyticsLogger logger) {
        sLogger = logger;
    }

    static CUEAnalyticsLogger getLogger() {
        return sLogger;
    }
}
