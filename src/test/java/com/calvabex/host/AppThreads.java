package com.calvabex.host;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Waiting for the app's background threads (raw threads, AsyncTask, OkHttp) under a paused main looper. */
public final class AppThreads {
    private AppThreads() {
    }

    /**
     * Runs the main looper with the clock, so that delayed messages come due as time passes, while
     * background threads work, until cond holds; fails after timeoutMs.
     */
    public static void waitFor(String what, BooleanSupplier cond, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }
}
