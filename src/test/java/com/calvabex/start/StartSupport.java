package com.calvabex.start;

import com.calvabex.host.AppSupport;
import com.calvabex.host.AppThreads;
import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.calvabex.database.Database;
import com.calvabex.database.StationsTable;
import com.calvabex.model.SectionContentModel;
import com.calvabex.stations.StationsModel;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Shared setup of the start tests: a fresh process as the device would have it, and waiting. */
public final class StartSupport {
    private StartSupport() {
    }

    /**
     * The test JVM keeps the app's statics between tests, a device process does not: forget the
     * section tree, the shown section, the stations and the previous test's database handle. The
     * consent sheet and CCPA overlay are answered, as they are not what these tests are about.
     */
    public static void freshProcess() throws Exception {
        Field db = Database.class.getDeclaredField("mDatabase");
        db.setAccessible(true);
        if (db.get(null) != null) ((SQLiteDatabase) db.get(null)).close();
        db.set(null, null);
        Database.initDatabase(RuntimeEnvironment.getApplication());
        SectionContentModel.getInstance().destroy();
        SectionHandler.setOnSectionChangeListener(null);
        setStatic(SectionHandler.class, "mMainSectionList", null);
        setStatic(SectionHandler.class, "mCurrentSection", null);
        setStatic(StationsModel.class, "ourInstance", null);
        setStatic(StationsTable.class, "singleTonStationsTable", null);
        AppSupport.remoteConfig().clear();
        UserPrefs.setIsUserConsentAccepted(true);
        UserPrefs.setIsCCPAAccpeted(true);
    }

    static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper with the clock while background threads work, until cond holds. */
    static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        AppThreads.waitFor(what, cond, 20000);
    }

    /** Does the system's part for an intent the app started: creates and shows its activity. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> launch(Intent intent) throws Exception {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }
}
