package com.selrodor.live.analytics;

import android.content.Context;
import android.util.Log;

import com.selrodor.live.analytics.event.EventBuilder;

/**
 * Hands the SDK's events and errors to the logger registered with CUEAnalytics; with none
 * registered they only reach the Android log.
 */
public final class ErrorReporter {
    private static final String TAG = "CUEErrorReporter";

    private ErrorReporter() {
    }

    public static void logEvent(Context context, EventBuilder.Event event) {
        Log.i(TAG, "event " + event.getName() + " " + event.getParams());
        CUEAnalyticsLogger logger = CUEAnalytics.getLogger();
        if (logger != null) {
            logger.logEvent(event.getName(), event.getParams());
        }
    }

    public static void reportError(Context context, String message) {
        Log.e(TAG, message);
        CUEAnalyticsLogger logger = CUEAnalytics.getLogger();
        if (logger != null) {
            logger.logError(message, null);
        }
    }
}
