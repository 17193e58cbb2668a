package com.selrodor.live.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Shared executors: one thread for disk and network I/O, a pool for other background work.
 */
public final class AppExecutors {
    private static final AppExecutors sInstance = new AppExecutors();

    private final Executor diskIO = Executors.newSingleThreadExecutor();
    private final Executor backgroundExecutor = Executors.newCachedThreadPool();

    private AppExecutors() {
    }

    public static AppExecutors getInstance() {
        return sInstance;
    }

    public Executor diskIO() {
        return diskIO;
    }

    public Executor backgroundExecutor() {
        return backgroundExecutor;
    }
}
