package com.garnelio.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * App-wide background executors.
 */
public class ThreadManager {

    private static final int POOL_SIZE = 4;

    /** Shared pool; tasks wait in its queue when every thread is busy. */
    private static final ExecutorService mPool = Executors.newFixedThreadPool(POOL_SIZE);

    /** Grows on demand, so a task given to it starts at once. */
    private static final ExecutorService mImmediatePool = Executors.newCachedThreadPool();

    /** One worker, so tasks run one after another in submission order. */
    private static final ExecutorService mSingleThread = Executors.newSingleThreadExecutor();

    private static final ScheduledExecutorService mScheduler = Executors
            .newSingleThreadScheduledExecutor();

    public static void execute(Runnable runnable) {
        mPool.execute(runnable);
    }

    /**
     * With immediately true the task never waits behind others: callers may block on its result.
     */
    public static void execute(Runnable runnable, boolean immediately) {
        if (immediately) {
            mImmediatePool.execute(runnable);
        } else {
            mPool.execute(runnable);
        }
    }

    public static void executeSingleThread(Runnable runnable) {
        mSingleThread.execute(runnable);
    }

    public static ScheduledFuture<?> schedule(Runnable runnable, long delayMs) {
        return mScheduler.schedule(runnable, delayMs, TimeUnit.MILLISECONDS);
    }
}
