/*
 * Stores per-user settings and session values in one private platform preferences file named by
 * PREF_ID, through static accessors that each pair a fixed key string with a generic typed read or
 * write helper. Most writers commit synchronously and return whether the write succeeded, while
 * deletions are applied in the background. Readers check whether the key exists and fall back to
 * 0, false, null or a caller default, and the int, float and boolean readers also accept values
 * stored as strings. resetPubPrefs clears the publication-specific subset of keys, unsubscribes
 * push topics and wipes a second preferences file while keeping the paper name. Every call reaches
 * storage through MFApp.getContext(), so that context must already be available.
 */
package com.calvabex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.calvabex.fcm.FCMTopicManager;

import java.util.Set;

import org.json.JSONArray;

public class UserPrefs {

    /**
     * Name of the preferences file used by every helper here; clearAllPrefs is the only method
     * that takes a file name from its caller, and resetPubPrefs passes it a different literal
     * name.
     */
    private static final String PREF_ID = "WHIZ_USER_PREFS";

    /**
     * Only static members exist, so the private constructor keeps the class from being
     * instantiated.
     */
    private UserPrefs() {
    }

    /**
     * Removes every key in the named file, whatever its type; commit writes synchronously and
     * returns false if the disk write fails, though resetPubPrefs ignores the result.
     */
    public static boolean clearAllPrefs(String prefId) {
        SharedPreferences pref = MFApp.getContext().getSharedPreferences(prefId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        return editor.commit();
    }

    /*
        Reset user prefrences only for Pub
     */
    public static void resetPubPrefs() {
        // Zero and false values are written rather than removed, so isSaved still reports these
        // keys after a reset even though the getters return the same 0 or false as for a missing
        // key.
        setLastModified(0);
        setCacheAvilable(false);
        setLastOpenSectionId(0);
        setTimelineLastUpdated(0);
        // A null section list reaches setString(key, null), which deletes MY_HOME_USER_SECTION_IDS
        // instead of storing a value.
        setMyHomeUserSectionIds(null);
        clearUserSections();
        // Keys not named in this method, such as login details, tokens and font size, stay in
        // PREF_ID; only the second file below is wiped completely.
        setOffline(false);
        // An empty string is stored, so getLastSearchedDate returns "" rather than null after a
        // reset.
        setLastSearchedDate("");
        setWhizPushEnabledFirstTime(0);
        // Topics are unsubscribed before the stored topic list is emptied on the next line.
        FCMTopicManager.unsubscribeAllTopics();
        // A null list is stored as "", which getNotificationTopicsUserPrefs reads back as null.
        setNotificationTopicsUserPrefs(null);
        
        // Backup paperName
        String pName = AppConfig.getPaperName();
        // Clear All prefrences from APP_PREFS as well
        clearAllPrefs("WHIZ_APP_PREFS");
        // Set paper name back.
        AppConfig.setPaperName(pName);
    }

    //region Global Framework methods
    public static void deletePref(String key) {
        // Skips opening an editor when the key is absent; apply updates the in-memory values at
        // once and writes to disk later, so no success flag is returned. setString routes null
        // values here.
        SharedPreferences pref =  MFApp.getContext().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
        if(pref.contains(key)) {
            SharedPreferences.Editor editor = pref.edit();
            editor.remove(key);
            editor.apply();
        }
    }

    /**
     * A null ctx falls back to MFApp.getContext(); only setOneSignalPushUserId passes its own
     * context. Unlike the public overload, a null val goes straight to putString, which the
     * platform treats as removing the key.
     */
    private static boolean setString(Context ctx, String key, String val) {
        if (ctx == null)
            ctx =  MFApp.getContext();
        SharedPreferences pref = ctx.getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, val);
        return editor.commit();
    }

    /**
     * A null value deletes the key and reports true without waiting for the disk write; for
     * example setUserName(null) removes USER_NAME so getUserName then returns null.
     */
    public static boolean setString(String key, String val) {
        if (val == null) {
            deletePref(key);
            return  true;
        }
        return setString(null, key, val);
    }

    /**
     * Returns null both when the key is absent and when it was never written as a string value by
     * these helpers.
     */
    protected static String getString(String key) {
        SharedPreferences pref =  MFApp.getContext().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
        if(pref.contains(key))
            return pref.getString(key, null);
        return null;
    }

    /**
     * Writes exactly as setArray does; a null set is treated by the platform as removing the key.
     */
    public static boolean setStringSet(String key, Set<String> val) {
        SharedPreferences pref = MFApp.getContext().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putStringSet(key, val);
        return editor.commit();
    }

    protected static Set<String> getStringSet(String key) {
        SharedPreferences pref = MFApp.getContext().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
        if (pref.contains(key))
            return pref.getStringSet(key, null);
        return null;
    }

    protected static boolean setBoolean(String key, boolean val) {
        SharedPreferences pref = MFApp.getContext().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, val);
        return editor.commit();
    }

    /**
     * Reads a real boolean when one is stored; if the key holds another type the
     * ClassCastException branch reads it as a string, where only "1" means true, so "1" gives true
     * while "true" or "0" give false. A missing key gives false.
     */
    protected static boolean getBoolean(String key) {
        SharedPreferences pref = MFApp.getContext().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
        boolean val = false;
        if (pref.contains(key)) {
            try {
                val = pref.getBoolean(key, false);
            } catch (ClassCastException e) {
                String str = getString(key);
                if (str != null && str.equals("1"))
                    val = true;
            }
        }
        return val;
    }

    public static boolean setInt(String key, int val) {
        SharedPreferences pref = MFApp.getContext().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, val);
        return editor.commit();
    }

    /**
     * Returns 0 for a missing key; a value stored as a string is parsed, so "42" gives 42, while
     * "abc" prints a stack trace and leaves 0.
     */
    protected static int getInt(String key) {
        SharedPreferences pref = MFApp.getContext().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
        int val = 0;
        if (pref.contains(key)) {
            try {
                val = pref.getInt(key, 0);
            } catch (ClassCastException e) {
                String str = getString(key);
                try {
                    val = Integer.parseInt(str);
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return val;
    }

    public static boolean setFloat(String key, float val) {
        SharedPreferences pref = MFApp.getContext().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat(key, val);
        return editor.commit();
    }

    /**
     * The caller's default is returned for a missing key; a value stored as a string is parsed, so
     * "1.5" gives 1.5f, and an unparseable string prints a stack trace and keeps the default.
     */
    protected static float getFloat(String key, final float defaultValue) {
        SharedPreferences pref = MFApp.getContext().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
        float val = defaultValue;
        if (pref.contains(key)) {
            try {
                val = pref.getFloat(key, val);
            } catch (ClassCastException e) {
                String str = getString(key);
                try {
                    val = Float.parseFloat(str);
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return val;
    }

    protected static boolean setLong(String key, long val) {
        SharedPreferences pref = MFApp.getContext().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, val);
        return editor.commit();
    }

    /**
     * Unlike the int, float and boolean readers this has no string fallback; a missing key gives
     * 0, which the timestamp getters below therefore return for a value never saved.
     */
    protected static long getLong(String key) {
        SharedPreferences pref = MFApp.getContext().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
        if (pref.contains(key))
            return pref.getLong(key, 0);
        return 0;
    }

    /**
     * Lets callers tell a stored 0 or false apart from a missing key, which the typed getters
     * cannot.
     */
    protected static boolean isSaved(String key) {
        SharedPreferences pref =  MFApp.getContext().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
        return pref.contains(key);
    }

    public static boolean setArray(String key, Set<String> val) {
        SharedPreferences pref =  MFApp.getContext().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putStringSet(key, val);
        return editor.commit();
    }

    /**
     * Same read as getStringSet: null when the key has never been saved.
     */
    protected static Set<String> getArray(String key) {
            SharedPreferences pref =  MFApp.getContext().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
        if (pref.contains(key))
            return pref.getStringSet(key, null);
        return null;
    }

    //endregion

    /**
     * @return Returns all subscribed topics id json array.
     */
    public static JSONArray getNotificationTopicsUserPrefs() {
        // A stored "[3,7]" yields a two-element array; a missing or empty value returns null, and
        // malformed text prints a stack trace and also returns null.
        String topics = getString("USER_TOPICS");
        try {
            if (TextUtils.isEmpty(topics))
                return null;
            return new JSONArray(topics);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sets all subscribed topics id  json array.
     */
    public static void setNotificationTopicsUserPrefs(JSONArray jTopics) {
        // Null is stored as an empty string rather than deleted, and reading it back gives null
        // either way.
        if (jTopics == null)
            setString("USER_TOPICS", "");
        else
            setString("USER_TOPICS", jTopics.toString());
    }

    /**
     * @return Returns last saved config file download date time.
     */
    public static long getConfigLastUpdated() {
        // 0 when no download time has ever been saved.
        return getLong("CONFIG_LAST_UPDATED");
    }

    /**
     * Sets last saved config file download date time.
     */
    public static boolean setConfigLastUpdated(long lastUpdated) {
        return setLong("CONFIG_LAST_UPDATED", lastUpdated);
    }

    /**
     * Returns the last updated api datetime
     */
    public static long getLastModified() {
        return getLong("LAST_MODIFIED");
    }

    /**
     * Sets the last updated api datetime.
     */
    public static boolean setLastModified(long lastModified) {
        // resetPubPrefs writes 0 here, so after a reset getLastModified returns 0 just as on first
        // install.
        return setLong("LAST_MODIFIED", lastModified);
    }

    /**
     * Returns the last updated api version code
     */
    public static int getLastModifiedVersion() {
        return getInt("LAST_MODIFIED_VERSION");
    }

    /**
     * Sets the last updated api version code
     */
    public static boolean setLastModifiedVersion(int versionCode) {
        return setInt("LAST_MODIFIED_VERSION", versionCode);
    }

    /**
     * Returns true if api cache is available.
     */
    public static boolean isCacheAvilable() {
        // False until setCacheAvilable(true) is called; resetPubPrefs sets it back to false.
        return getBoolean("IS_CACHE_AVAILABLE");
    }

    /**
     * Sets if api cache is available.
     */
    public static void setCacheAvilable(boolean isCacheAvilable) {
        setBoolean("IS_CACHE_AVAILABLE", isCacheAvilable);
    }

    // region User Name
    // User Name
    public static String getUserName() {
        return getString("USER_NAME");
    }

    public static void setUserName(String userName) {
        setString("USER_NAME", userName);
    }
    //endregion

    // region User Phone
    // User Phone
    public static String getUserPhone() {
        return getString("USER_PHONE");
    }

    public static void setUserPhone(String userPhone) {
        setString("USER_PHONE", userPhone);
    }
    //endregion

    // region User Email
    public static String getUserEmail() {
        return getString("USER_EMAIL");
    }

    public static void setUserEmail(String userEmail) {
        setString("USER_EMAIL", userEmail);
    }
    // endregion

    public static int getStoryViewCount() {
        return getInt("STORY_VIEW_COUNT");
    }

    public static void setStoryViewCount(int storyViewCount) {
        setInt("STORY_VIEW_COUNT", storyViewCount);
    }

    public static int getVideoViewCount() {
        return getInt("VIDEO_PLAY_COUNT");
    }

    public static void setVideoViewCount(int videoViewCount) {
        setInt("VIDEO_PLAY_COUNT", videoViewCount);
    }

    /**
     * The count and the month in the next pair are stored under separate keys; nothing in this
     * class resets the count when the month changes, so callers must keep the two in step.
     */
    public static int getFreeStoryViewedCount() {
        return getInt("FREE_STORY_VIEW_COUNT");
    }

    public static void setFreeStoryViewedCount(int storyViewCount) {
        setInt("FREE_STORY_VIEW_COUNT", storyViewCount);
    }
    /**
     * Returns 0 when no month has been saved.
     */
    public static int getLastFreeStoryViewedInMonth() {
        return getInt("LAST_FREE_STORY_VIEWED_IN_MONTH");
    }

    public static void setLastFreeStoryViewedInMonth(int month) {
        setInt("LAST_FREE_STORY_VIEWED_IN_MONTH", month);
    }

    public static boolean isLoggedIn() {
        // False when never set, because getBoolean defaults a missing key to false.
        return getBoolean("LOGGED_IN");
    }

    public static void setLoggedIn(boolean isLoggedIn) {
        setBoolean("LOGGED_IN", isLoggedIn);
    }

    // region restore subscription
    public static boolean isRestoreSubscription() {
        return getBoolean("RESTORE_SUB");
    }

    public static void setRestoreSubscription(boolean isRestoreSub) {
        setBoolean("RESTORE_SUB", isRestoreSub);
    }
    // endregion

    // region Subscribe to free content
    public static boolean isSubscribedToFreeContent() {
        return getBoolean("SUBSCRIBED_TO_FREE_CONTENT");
    }

    public static void setSubscribedToFreeContent(boolean isSubscribedToFreeContent) {
        setBoolean("SUBSCRIBED_TO_FREE_CONTENT", isSubscribedToFreeContent);
    }
    // endregion

    /**
     * Gets google account linked to login.
     */
    public static String getLinkedGoogleAccount() {
        return getString("LINKED_GOOGLE_ACCOUNT");
    }

    /**
     * Sets google account linked to login.
     */
    public static void setLinkedGoogleAccount(String linkedGoogleAccount) {
        setString("LINKED_GOOGLE_ACCOUNT", linkedGoogleAccount);
    }

    // region Login
    public static String getLoginName() {
        return getString("LOGIN_NAME");
    }

    public static void setLoginName(String loginName) {
        setString("LOGIN_NAME", loginName);
    }

    public static String getPassword() {
        return getString("PASSWORD");
    }

    public static void setPassword(String password) {
        setString("PASSWORD", password);
    }

    /**
     * This class has no setter for GIGYA_ACCOUNT_INFO, so the value is null unless that key is
     * written through the public setString.
     */
    public static String getGigyaAccountInfoJson() {
        return getString("GIGYA_ACCOUNT_INFO");
    }
    // endregion

    //region font
    // font
    public static int getFontSize() {
        return getInt("FONT_SIZE");
    }

    public static void setFontSize(int fontSize) {
        setInt("FONT_SIZE", fontSize);
    }
    //endregion

    public static float getAudioPlaybackSpeed(float defaultValue) {
        // The caller supplies the fallback, for example getAudioPlaybackSpeed(1.0f) returns 1.0f
        // until a speed has been saved.
        return getFloat("AUDIO_PLAYBACK_SPEED", defaultValue);
    }

    public static void setAudioPlaybackSpeed(float playbackSpeed) {
        setFloat("AUDIO_PLAYBACK_SPEED", playbackSpeed);
    }

    //region Last Search
    // Last search text
    public static String getLastSearchText() {
        return getString("SEARCHTEXT");
    }

    public static void setLastSearchText(String searchText) {
        setString("SEARCHTEXT", searchText);
    }
    // endregion

    /**
     * Gets last open section id
     */
    public static int getLastOpenSectionId() {
        // The stored key is LAST_OPEN_CATEGORY_ID, not a section-named key; renaming the string
        // would leave saved values unreadable. resetPubPrefs stores 0 here.
        return getInt("LAST_OPEN_CATEGORY_ID");
    }

    /**
     * Sets last open section id
     */
    public static void setLastOpenSectionId(int sectionId) {
        setInt("LAST_OPEN_CATEGORY_ID", sectionId);
    }

    // region User prefrences for push notifications
    // User prefrences for push notifications
    public static int getUserPrefsForPushNotifications() {
        return getInt("PUSH_PREFS_VALUE");
    }

    public static void setUserPrefsForPushNotifications(int pushPrefsValue) {
        setInt("PUSH_PREFS_VALUE", pushPrefsValue);
    }
    // endregion

    public static int getWhizPushEnabled() {
        // Stored as an int flag rather than a boolean, so callers compare against numbers and a
        // missing key reads as 0.
        return getInt("WHIZ_PUSH_ENABLED");
    }

    public static void setWhizPushEnabled(int enabled) {
        setInt("WHIZ_PUSH_ENABLED", enabled);
    }

    public static int getWhizPushEnabledFirstTime() {
        // resetPubPrefs writes 0 here, making it read the same as a fresh install.
        return getInt("WHIZ_PUSH_ENABLED_FIRST");
    }

    public static void setWhizPushEnabledFirstTime(int enabled) {
        setInt("WHIZ_PUSH_ENABLED_FIRST", enabled);
    }

    public static boolean isLocationPermissionDialogShown() {
        // Only setLocationPermissionDialogShown writes this key and it only ever writes true, so
        // once set it stays true unless the key is deleted.
        return getBoolean("LOCATION_PERMISSION_DIALOG_SHOWN");
    }

    public static boolean isCCPADeviceInCA() {
        return getBoolean("DeviceInCA");
    }

    public static void setIsCCPADeviceInCA(boolean isDeviceInCA) {
        setBoolean("DeviceInCA", isDeviceInCA);
    }
    public static boolean isCCPAAccpeted() {
        return getBoolean("CCPA_ACCEPTED");
    }
    public static void setIsCCPAAccpeted(boolean isCCPAAccpeted) {
        setBoolean("CCPA_ACCEPTED", isCCPAAccpeted);
    }
    public static void setLocationPermissionDialogShown() {
        setBoolean("LOCATION_PERMISSION_DIALOG_SHOWN", true);
    }

    // region Push notifications.
    // Whiz push id
    public static int getWhizPushId() {
        return getInt("WHIZ_PUSH_ID");
    }

    public static void setWhizPushId(int id) {
        setInt("WHIZ_PUSH_ID", id);
    }

    public static int getWhizPushSoundEnabled() {
        return getInt("WHIZ_PUSH_SOUND_ENABLED");
    }

    public static void setWhizPushSoundEnabled(int enabled) {
        setInt("WHIZ_PUSH_SOUND_ENABLED", enabled);
    }

    // Vibration
    public static int getWhizPushVibrationEnabled() {
        return getInt("WHIZ_PUSH_VIBRATION_ENABLED");
    }

    public static void setWhizPushVibrationEnabled(int enabled) {
        setInt("WHIZ_PUSH_VIBRATION_ENABLED", enabled);
    }
    // endregion

    // region push token
    // push token
    public static String getPushToken() {
        return getString("PUSH_TOKEN");
    }

    public static void setPushToken(String pushToken) {
        setString("PUSH_TOKEN", pushToken);
    }
    // endregion

    // region Urban Airship notifications.
    // Whiz UAChannel id
    public static String getUAChannelID() {
        return getString("UA_CHANNEL_ID");
    }

    public static void setUAChannelID(String pushToken) {
        setString("UA_CHANNEL_ID", pushToken);
    }
    // endregion

    //region One signal push token
    public static String getOneSignalPushUserId() {
        return getString("ONESIGNAL_USER_ID");
    }

    public static void setOneSignalPushUserId(Context context, String pushUserId) {
        // Uses the private overload so the caller's context can be used; a null id is passed to
        // putString, which removes the key.
        setString(context, "ONESIGNAL_USER_ID", pushUserId);
    }
    //endregion

    //region One signal notification tags
    public static String getEnabledNotificationTags() {
        return getString("ENABLED_NOTIFICATION_TAGS");
    }

    public static void setEnabledNotificationTags(String tags) {
        setString("ENABLED_NOTIFICATION_TAGS", tags);
    }
    //endregion

    public static boolean isFirstLaunch() {
        // Defaults to false when never saved, so a true value must be written explicitly before
        // this reports a first launch.
        return getBoolean("FIRST_LAUNCH");
    }

    public static void setIsFirstLaunch(boolean isFirstLaunch) {
        setBoolean("FIRST_LAUNCH", isFirstLaunch);
    }

    /**
     * Gets if application is in offline mode.
     */
    public static boolean isOffline() {
        return getBoolean("OFFLINE");
    }

    /**
     * Sets if application is in offline mode.
     */
    public static void setOffline(boolean isOffline) {
        setBoolean("OFFLINE", isOffline);
    }

    /**
     * Gets user saved section ids.
     */
    public static String getUserSections() {
        return getString("USER_SECTIONS");
    }

    /**
     * Sets user saved sections ids and marks the selection as updated.
     */
    public static void setUserSections(String selection) {
        // Storing a selection also raises TIMELINE_SECTION_SELECTION_UPDATED, so
        // hasTimelineSectionSelectionUpdated returns true afterwards.
        setString("USER_SECTIONS", selection);
        setBoolean("TIMELINE_SECTION_SELECTION_UPDATED", true);
    }

    /**
     * To clear all user saved sections.
     */
    public static void clearUserSections() {
        // Removing the flag together with the selection makes hasTimelineSectionSelectionUpdated
        // return false after a clear.
        deletePref("USER_SECTIONS");
        deletePref("TIMELINE_SECTION_SELECTION_UPDATED");
    }

    /**
     * Checks user sections selection has been updated or not.
     */
    public static boolean hasTimelineSectionSelectionUpdated() {
        // True from the last setUserSections until clearUserSections; no other method in this
        // class sets it to false.
        return getBoolean("TIMELINE_SECTION_SELECTION_UPDATED");
    }

    /**
     * Gets last timeline downloaded date time.
     */
    public static long getTimelineLastUpdated() {
        return getLong("TIMELINE_LAST_UPDATED");
    }

    /**
     * Sets last timeline downloaded date time
     */
    public static void setTimelineLastUpdated(long lastUpdated) {
        setLong("TIMELINE_LAST_UPDATED", lastUpdated);
    }

    public static void setMyHomeUserSectionIds(String userSections) {
        // A null argument deletes the key through setString rather than storing a value.
        setString("MY_HOME_USER_SECTION_IDS", userSections);
    }

    public static String getMyHomeUserSectionIds() {
        return getString("MY_HOME_USER_SECTION_IDS");
    }

    // region User config update interval
    public static int getUpdateInterval() {
        return getInt("UPDATE_INTERVAL");
    }

    public static void setUpdateInterval(int update_interval) {
        setInt("UPDATE_INTERVAL", update_interval);
    }
    // endregion

    // region Login App
    public static String getAccessToken() {
        // Returns "" when no token is saved, so callers need no null check; for example, before
        // login getAccessToken() returns "".
        final String s = getString("ACCESS_TOKEN");
        return s == null ? "" : s;
    }

    public static void setAccessToken(String access_token) {
        setString("ACCESS_TOKEN", access_token);
    }

    public static void setAccessTokenExpiry(String access_token_expiry) {
        setString("ACCESS_TOKEN_EXPIRY", access_token_expiry);
    }

    public static String getAccessTokenExpiry() {
        // Unlike getAccessToken, a missing expiry returns null.
        return getString("ACCESS_TOKEN_EXPIRY");
    }

    public static String getRefreshToken() {
        return getString("REFRESH_TOKEN");
    }

    public static void setRefreshToken(String refresh_token) {
        setString("REFRESH_TOKEN", refresh_token);
    }

    public static String getUser() {
        return getString("USER");
    }

    public static void setUser(String user) {
        setString("USER", user);
    }

    public static void setPianoUid(String pianoUid) {
        setString("PIANO_UID", pianoUid);
    }

    public static String getPianoUid() {
        return getString("PIANO_UID");
    }

    public static boolean getAuthorisation() {
        return getBoolean("AUTHORISATION");
    }

    public static void setAuthorisation(boolean authorisation) {
        setBoolean("AUTHORISATION", authorisation);
    }

    public static String getExpiryDate() {
        return getString("EXPIRYDATE");
    }

    public static void setExpiryDate(String date) {
        setString("EXPIRYDATE", date);
    }

    public static String getProductCode() {
        return getString("PRODUCTCODE");
    }

    public static void setProductCode(String product_code) {
        setString("PRODUCTCODE", product_code);
    }
    // endregion

    //region Auth0
    public static void setAuth0UserID(String userID) {
        setString("AUTH0USERID", userID);
    }

    public static String getAuth0UserID() {
        return getString("AUTH0USERID");
    }

    public static void setAuth0UserEmailID(String userEmailID) {
        setString("AUTH0USEREMAILID", userEmailID);
    }

    public static String getAuth0UserEmailID() {
        return getString("AUTH0USEREMAILID");
    }

    public static void setAuth0UserName(String userName) {
        setString("AUTH0USERNAME", userName);
    }

    public static String getAuth0UserName() {
        return getString("AUTH0USERNAME");
    }

    public static void setAuth0AccessToken(String accessToken) {
        setString("AUTH0ACCESSTOKEN", accessToken);
    }

    public static String getAuthAccessToken() {
        return getString("AUTH0ACCESSTOKEN");
    }

    public static void setAuth0LoggedInStatus(Boolean logged_in) {
        // The Boolean argument is unboxed into the primitive setBoolean parameter.
        setBoolean("AUTH0LOGGED", logged_in);
    }

    public static boolean isAuth0LoggedIn() {
        return getBoolean("AUTH0LOGGED");
    }
    //endregion

    //region LAST SEARCH
    public static String getLastSearchedDate() {
        return getString("LAST_SEARCHED");
    }

    public static void setLastSearchedDate(String date) {
        setString("LAST_SEARCHED", date);
    }
    //endregion

    //region Video auto play
    public static boolean isAutoPlayEnabled() {
        return getBoolean("VDO_AUTO_PLAY");
    }

    public static void setAutoPlayEnabled(boolean enable) {
        setBoolean("VDO_AUTO_PLAY", enable);
    }
    //endregion

    //region Live Audio auto play
    public static boolean isLiveAudioAutoPlayEnabled() {
        return getBoolean("ADO_AUTO_PLAY");
    }

    public static void setLiveAudioAutoPlayEnabled(boolean enable) {
        setBoolean("ADO_AUTO_PLAY", enable);
    }

    public static boolean isLiveAudioAutoPlayDailogShown() {
        return getBoolean("ADO_AUTO_PLAY_DIALOG_SHOWN");
    }

    public static void setLiveAudioAutoPlayDailogShown(boolean enable) {
        setBoolean("ADO_AUTO_PLAY_DIALOG_SHOWN", enable);
    }
    //endregion

    //region clear radio auto play
    public static void clearRadioAutoPlayValues(){
        // One editor serves both removals, and each apply queues the current pending changes for
        // writing.
        SharedPreferences.Editor editor = MFApp.getContext().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE).edit();
        editor.remove("ADO_AUTO_PLAY").apply();
        editor.remove("ADO_AUTO_PLAY_DIALOG_SHOWN").apply();
    }
    //endregion

    /**
     * Checks whether video autoplay hint has been shown or not.
     */
    public static boolean isAutoPlayHintShown() {
        return getBoolean("VDO_AUTO_PLAY_HINT");
    }

    /**
     * Sets whether video autoplay hint has been shown.
     */
    public static void setAutoPlayHintShown(boolean shown) {
        setBoolean("VDO_AUTO_PLAY_HINT", shown);
    }

    /**
     * Checks whether video autoplay sound should be muted or not.
     */
    public static int isAutoPlayMute() {
        // Despite the "is" name this returns the stored int, 0 when never set, so callers compare
        // it with numbers.
        return getInt("VDO_AUTO_PLAY_MUTE");
    }

    /**
     * Sets whether video autoplay sound should be muted.
     */
    public static void setAutoPlayMute(int enable) {
        setInt("VDO_AUTO_PLAY_MUTE", enable);
    }

    public static void setDownloadList(Set<String> categories) {
        // Stored as an unordered string set, so the order of download entries is not kept.
        setArray("ACTIVE_DOWNLOADS", categories);
    }

    public static Set<String> getDownloadList() {
        // Null when no download set has been saved.
        return getArray("ACTIVE_DOWNLOADS");
    }

    public static int getCurrentPubId() {
        // 0 when no publication id has been saved.
        return getInt("PUBLICATION_ID");
    }

    public static void setCurrentPubId(int id) {
        setInt("PUBLICATION_ID", id);
    }

    public static void setChatUserName(String chatUserName) {
        setString("CHAT_USER_NAME", chatUserName);
    }

    public static String getChatUserName() {
        return getString("CHAT_USER_NAME");
    }

    public static void setIsUserConsentAccepted(boolean isAccepted) {
        setBoolean("USER_CONSENT_ACCEPTED", isAccepted);
    }

    public static Boolean isUserConsentAccepted() {
        // Boxed from getBoolean's primitive result, so it is never null; a missing key gives
        // false.
        return getBoolean("USER_CONSENT_ACCEPTED");
    }
    //region App Upate notification
    public static void setAppUpdateCheckedDate(long date) {
        setLong("APP_UPDATE_NOTICE_DATE", date);
    }
    public static long getAppUpdateCheckedDate() {
        return getLong("APP_UPDATE_NOTICE_DATE");
    }
    //endregion

    //region App Start Ad Time
    public static Long getAppStartAdTime() {
        // Boxed from getLong, so a missing key gives 0L rather than null.
        return getLong("app_start_ad_time");
    }

    public static void setAppStartAdTime(Long time) {
        // The Long argument is unboxed into setLong's primitive parameter.
        setLong("app_start_ad_time", time);
    }
    //endregion

    public static Long getBgFgAdTime() {
        return getLong("bgfg_ad_time");
    }

    public static void setBgFgAdTime(Long time) {
        setLong("bgfg_ad_time", time);
    }
    //region Ads
    public static int getAppStartCount(){
        // 0 until a count has been stored.
        return getInt("APP_START_COUNT");
    }

    public static void setAppStartCount(int count){
         setInt("APP_START_COUNT", count);
    }

    public static long getDaysTimeStamp(){
        // Read from the APP_START_DURATION key; 0 when no timestamp has been stored.
        return getLong("APP_START_DURATION");
    }

    public static void setDaysTimeStamp(long time_stamp){
        setLong("APP_START_DURATION", time_stamp);
    }
    //endregion
}
