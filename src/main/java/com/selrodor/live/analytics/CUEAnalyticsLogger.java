package com.selrodor.live.analytics;

import android.os.Bundle;

/**
 * The app's analytics back end: CUEAnalytics.init registers one, and ErrorReporter hands it the
 * SDK's events and errors.
 */
public abstract class CUEAnalyticsLogger {
    protected abstract void logError(String message, Throwable throwable);

    protected abstract void logEvent(String name, Bundle params);
}
