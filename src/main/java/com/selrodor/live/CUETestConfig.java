package com.selrodor.live;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Switches for tests run against the SDK.
 */
public final class CUETestConfig {
    /**
     * When set before CUEActivity is created, it tracks data loading with an idling resource.
     */
    public static final AtomicBoolean idlingResourceEnabled = new AtomicBoolean(false);

    private CUETestConfig() {
    }
}
