package com.calvabex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.host.AppSupport;
import com.calvabex.mflib_common.R;
import com.calvabex.settings.SettingsTest;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;
import com.dorvanix.browserloginlib.LoginSupportActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * J31: the full-page ad at app start (the ad stand-in never fills; the decision is what is tested:
 * a shown ad stores its time and is not shown again in this run of the app).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartAdTest {

    private static final long MINUTE = 60 * 1000L;

    @After
    public void tearDown() {
        AppRun.reset();
    }

    @Before
    public void setUp() {
        // A new run of the app.
        MFApp.setAppStartAdFlag(true);
    }

    @Test
    public void appStartShowsTheAdOnceInARun() throws Exception {
        long before = System.currentTimeMillis();
        SectionFrontActivity front = AppRun.start();
        ShadowLooper.idleMainLooper();
        long shownAt = UserPrefs.getAppStartAdTime();
        assertTrue(shownAt >= before);
        assertFalse(MFApp.getAppStartAdFlag());

        // Back to the section front later in the same run: no second ad.
        UserPrefs.setAppStartAdTime(shownAt - 60 * MINUTE);
        Robolectric.buildActivity(SectionFrontActivity.class, front.getIntent()).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(shownAt - 60 * MINUTE, (long) UserPrefs.getAppStartAdTime());
    }

    @Test
    public void appStartAdWaitsForTheConfiguredInterval() throws Exception {
        SectionFrontActivity front = AppRun.start();
        // Served: "app_foreground_freq" 30 minutes.
        assertFalse(shows(front, 10));
        assertTrue(shows(front, 31));
        // Without a usable frequency, the foreground time limit (5 minutes here) applies.
        AppRun.config("foreground_time_limit", 5);
        AppRun.config("interstitial_ads", new JSONObject());
        assertTrue(shows(front, 6));
        AppRun.config("interstitial_ads", new JSONObject().put("app_foreground_freq", "half an hour"));
        assertFalse(shows(front, 4));
        assertTrue(shows(front, 6));
        // Never before while push is still to be set up (its dialog comes first).
        UserPrefs.setWhizPushEnabled(front.getResources().getInteger(R.integer.pushNotConfigured));
        MFApp.setAppStartAdFlag(true);
        UserPrefs.setAppStartAdTime(0L);
        front.showAppStartAd();
        ShadowLooper.idleMainLooper();
        assertEquals(0L, (long) UserPrefs.getAppStartAdTime());
        assertTrue(MFApp.getAppStartAdFlag());
    }

    @Test
    public void returnFromTheBackgroundAfterTheIntervalAsksForTheAd() throws Exception {
        ActivityController<SectionFrontActivity> front = AppRun.launch();
        assertTrue(returnAsksForTheAd(front));
    }

    @Test
    public void returnFromTheAppsOwnBrowserDoesNotAskForTheAd() throws Exception {
        ActivityController<SectionFrontActivity> front = AppRun.launch();
        // Sign-in from the settings page, in the browser.
        AppRun.config("login_type", "piano");
        SettingsTest.openSettings(front.get()).requireView().findViewById(R.id.login).performClick();
        assertEquals(LoginSupportActivity.class.getName(), AppSupport.nextStarted().getComponent().getClassName());
        assertFalse(returnAsksForTheAd(front));
    }

    /** Whether coming back to the section front, 31 minutes after the last ad, asks for the ad. */
    private static boolean returnAsksForTheAd(ActivityController<SectionFrontActivity> front) {
        ShadowLooper.idleMainLooper();
        long last = System.currentTimeMillis() - 31 * MINUTE;
        UserPrefs.setAppStartAdTime(last);
        front.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
        return UserPrefs.getAppStartAdTime() != last;
    }

    /** Whether the app-start ad comes up when the last one was shown minutesAgo. */
    private static boolean shows(SectionFrontActivity front, int minutesAgo) {
        MFApp.setAppStartAdFlag(true);
        long last = System.currentTimeMillis() - minutesAgo * MINUTE;
        UserPrefs.setAppStartAdTime(last);
        front.showAppStartAd();
        ShadowLooper.idleMainLooper();
        boolean shown = UserPrefs.getAppStartAdTime() != last;
        assertEquals(shown, !MFApp.getAppStartAdFlag());
        return shown;
    }
}
