/*
 * Sets up the SDK when the process starts: analytics logging, the FCM token dependency and startup
 * initialization run first, then periodic data updates begin.
 */
package com.selrodor.lightshow;

import androidx.multidex.MultiDexApplication;

import com.selrodor.live.analytics.CUEAnalytics;
import com.selrodor.live.dependencies.CUEDependencies;
import com.selrodor.live.repository.CUEDataUpdateService;
import com.selrodor.live.startup.StartupInitializer;
import com.selrodor.realityofwrestling.R;

public class CUELiveApp extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        CUEAnalytics.init(this, new AnalyticsLogger(this));
        CUEDependencies.INSTANCE.setFcmTokenSourceDependency(new FcmTokenSource());
        StartupInitializer.init(this);

        // The automatic updates take the client API key plus a start time and an end time, all
        // read from string resources.
        CUEDataUpdateService.Companion.startAutoUpdate(this, getString(R.string.cue_client_api_key), getString(R.string.cue_auto_update_start_time),
                getString(R.string.cue_auto_update_end_time));
    }
}
