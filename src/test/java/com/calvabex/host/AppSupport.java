package com.calvabex.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** What the job tests of several packages ask of the hosted app: Remote Config values, started activities. */
public final class AppSupport {
    private AppSupport() {
    }

    /**
     * The values Remote Config has activated, as if its console had published them (the stand-in
     * fetches nothing). They outlive the test that sets them, as the stand-in lives as long as the JVM.
     */
    public static Map<String, String> remoteConfig() {
        return ReflectionHelpers.getField(FirebaseRemoteConfig.getInstance(), "mActivated");
    }

    /** Waits for the next activity the app starts (worker threads start some). */
    public static Intent nextStarted() throws InterruptedException {
        Intent[] next = new Intent[1];
        AppThreads.waitFor("a started activity", () ->
                (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 20000);
        return next[0];
    }
}
