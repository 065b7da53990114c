package com.calvabex.settings;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.calvabex.alertbar.AlertBar;
import com.calvabex.database.Database;
import com.calvabex.database.SectionTable;
import com.calvabex.host.ContentServerProcess;
import com.calvabex.model.SectionContentModel;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Shared setup of the settings and weather tests: the app state the splash screen leaves behind
 * (config and sections downloaded from the content stand-in server), and waiting for the app's
 * worker threads.
 */
public final class ServedApp {
    private ServedApp() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Downloads config + sections as SplashScreenActivity does. The startup dialogs (consent,
     * push opt-in, CCPA overlay) are answered already, unless a test is about them.
     */
    public static ArrayList<SectionTable.Section> load(boolean answerStartupDialogs) throws Exception {
        ContentServerProcess.ensureStarted();
        // the app keeps its database and models for the whole JVM: start each test as a fresh
        // process would, without stored items, current section or alert bars
        Database.getDB().delete("content", null, null);
        SectionContentModel.getInstance().destroy();
        AlertBar.destroy();
        if (answerStartupDialogs) {
            UserPrefs.setIsUserConsentAccepted(true);
            UserPrefs.setIsCCPAAccpeted(true);
            UserPrefs.setWhizPushEnabled(context().getResources().getInteger(com.calvabex.mflib_common.R.integer.pushEnabled));
        }
        ArrayList<SectionTable.Section> sections = NetworkHelper.getSections(context(), true);
        if (sections == null || !SectionHandler.initSections(context(), sections))
            throw new IllegalStateException("no sections from the content server");
        return sections;
    }

    /** The config object the server serves, for a test to change one setting of it. */
    public static JSONObject config() throws Exception {
        return new JSONObject(NetworkHelper.getDataAsString(ContentServerProcess.BASE + "sections/1"))
                .getJSONObject("response").getJSONObject("config");
    }

    /** Lets the main looper and worker threads run until the condition holds (or the timeout). */
    public static boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (Boolean.TRUE.equals(condition.call())) return true;
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return Boolean.TRUE.equals(condition.call());
    }
}
