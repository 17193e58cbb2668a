/*
 * Sends the SDK's analytics hooks to Firebase. Error messages go to the Crashlytics log, and named
 * events with their parameter bundle go to a Firebase Analytics instance that is fetched once when
 * the logger is built.
 */
package com.selrodor.lightshow;

import android.content.Context;
import android.os.Bundle;

import com.selrodor.live.analytics.CUEAnalyticsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class AnalyticsLogger extends CUEAnalyticsLogger {
    private final FirebaseAnalytics firebaseAnalytics;

    AnalyticsLogger(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
    }

    @Override
    protected void logError(String errorMessage, Throwable throwable) {
        FirebaseCrashlytics.getInstance().log(errorMessage);
        // A null throwable still leaves the message in the Crashlytics log; only a non-null one is
        // also recorded as an exception.
        if (throwable != null) {
            FirebaseCrashlytics.getInstance().recordException(throwable);
        }
    }

    @Override
    protected void logEvent(String name, Bundle params) {
        firebaseAnalytics.logEvent(name, params);
    }
}
