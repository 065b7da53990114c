// Stand-in for Firebase Remote Config (firebase-config,
// com.google.firebase.remoteconfig.FirebaseRemoteConfig), which no registry serves here. Only the
// members the app calls. There is no Remote Config backend to fetch from, so fetchAndActivate
// activates nothing: only the tests set activated values (mActivated). The getters answer from the
// activated values, else from the defaults given to setDefaultsAsync, else the SDK's static
// defaults ("", 0, false), as the real one does.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {

    private static final Pattern TRUE_REGEX = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE_REGEX = Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseRemoteConfig sInstance;

    private final FirebaseApp mApp;
    private final Map<String, String> mActivated = new HashMap<>();
    private final Map<String, String> mDefaults = new HashMap<>();

    private FirebaseRemoteConfig(FirebaseApp app) {
        mApp = app;
    }

    /** Like the real one, needs the default FirebaseApp (started by FirebaseInitProvider). */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig(FirebaseApp.getInstance());
        }
        return sInstance;
    }

    /** Nothing is fetched here, so the fetch interval has no effect. */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /**
     * Reads a defaults XML resource: {@code <defaultsMap><entry><key>k</key><value>v</value></entry>
     * ...</defaultsMap>}, replacing any earlier defaults.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> defaults = new HashMap<>();
        try (XmlResourceParser xml = mApp.getApplicationContext().getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            String value = null;
            int event = xml.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = xml.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(xml.getName())) {
                        if (key != null && value != null) {
                            defaults.put(key, value);
                        }
                        key = null;
                        value = null;
                    }
                    tag = null;
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = xml.getText();
                    } else if ("value".equals(tag)) {
                        value = xml.getText();
                    }
                }
                event = xml.next();
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        synchronized (this) {
            mDefaults.clear();
            mDefaults.putAll(defaults);
        }
        return Tasks.forResult(null);
    }

    /** Nothing can be fetched here, so no new values are activated: the task completes with false. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    public synchronized String getString(String key) {
        String value = mActivated.get(key);
        if (value != null) {
            return value;
        }
        value = mDefaults.get(key);
        return value != null ? value : "";
    }

    public synchronized long getLong(String key) {
        Long value = asLong(mActivated.get(key));
        if (value == null) {
            value = asLong(mDefaults.get(key));
        }
        return value != null ? value : 0L;
    }

    public synchronized boolean getBoolean(String key) {
        Boolean value = asBoolean(mActivated.get(key));
        if (value == null) {
            value = asBoolean(mDefaults.get(key));
        }
        return value != null && value;
    }

    private static Long asLong(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Boolean asBoolean(String value) {
        if (value == null) {
            return null;
        }
        if (TRUE_REGEX.matcher(value).matches()) {
            return true;
        }
        if (FALSE_REGEX.matcher(value).matches()) {
            return false;
        }
        return null;
    }
}
