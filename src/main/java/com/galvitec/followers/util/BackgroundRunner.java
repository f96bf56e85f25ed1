package com.galvitec.followers.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs work on a background thread after a delay.
 */
public class BackgroundRunner {

    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public static void runInBackground(Runnable runnable, long delayMs) {
        scheduler.schedule(runnable, delayMs, TimeUnit.MILLISECONDS);
    }
}
