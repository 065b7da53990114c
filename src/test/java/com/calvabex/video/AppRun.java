package com.calvabex.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SplashScreenActivity;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.contentcatalogs.AudioLibrary;
import com.calvabex.host.AppSupport;
import com.calvabex.host.ContentServerProcess;
import com.calvabex.mflib_common.R;
import com.calvabex.model.SectionContentModel;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The app as a user starts it: splash on the served data, then the section front, with the
 * privacy sheets already answered and push set up.
 */
final class AppRun {
    static final String BASE = ContentServerProcess.BASE;

    private AppRun() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SectionFrontActivity start() throws Exception {
        return launch().get();
    }

    /** As start(), with the section front's controller; the splash, finished, stops as on a device. */
    static ActivityController<SectionFrontActivity> launch() throws Exception {
        ContentServerProcess.ensureStarted();
        UserPrefs.setIsUserConsentAccepted(true);
        UserPrefs.setIsCCPAAccpeted(true);
        UserPrefs.setWhizPushEnabled(app().getResources().getInteger(R.integer.pushEnabled));
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent next = AppSupport.nextStarted();
        ActivityController<SectionFrontActivity> front = Robolectric.buildActivity(SectionFrontActivity.class, next).setup();
        splash.pause().stop().destroy();
        return front;
    }

    /** Opens a section as the section menu does and waits for its list. */
    static ListView openSection(Activity activity, int sectionId) throws Exception {
        SectionHandler.setCurrentSection(sectionId);
        waitFor(() -> SectionContentModel.getInstance().getSection() != null
                && SectionContentModel.getInstance().getSection().mSectionId == sectionId
                && SectionContentModel.getInstance().getContentList() != null);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        return activity.findViewById(R.id.sfListView);
    }

    /** Changes one key of the served config, as a new config download would. */
    static void config(String key, Object value) throws Exception {
        SharedPreferences prefs = app().getSharedPreferences("WHIZ_APP_PREFS", Context.MODE_PRIVATE);
        JSONObject config = new JSONObject(prefs.getString("CONFIG", "{}"));
        config.put(key, value);
        AppConfig.readFromJson(config);
    }

    /** Closes the screens a test opened, so their players stop. */
    static void close(List<ActivityController<?>> opened) {
        for (ActivityController<?> controller : opened) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /** Drops what a test left in the app's static state, for the tests that follow. */
    static void reset() {
        AppConfig.readFromJson(new JSONObject());
        AudioPlayerViewModel.getInstance().destroy();
        AudioLibrary.getInstance().clear();
        MFApp.setAppStartAdFlag(true);
    }

    /** Lets the main looper and the app's threads run until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
