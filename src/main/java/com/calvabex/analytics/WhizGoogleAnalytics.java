/*
 * Sends the app's analytics to Firebase Analytics through static helpers whose only stored state
 * is one client id in SharedPreferences. Screen views are built into a Bundle here and logged
 * directly. Category/action/label events and shares go through FBAnalytics.EventBuilder, with the
 * category turned into a valid event name by toEventName. startTracking switches collection on,
 * and initCustomDimensions tags the user with the current publication id.
 */
package com.calvabex.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;

import java.util.UUID;

/**
 * Screen views, category/action/label events and shares, sent as Google Analytics events through
 * Firebase Analytics.
 */
public class WhizGoogleAnalytics {

    /**
     * Private preferences file and key under which getClientId stores the generated id.
     */
    private static final String PREF_ID = "WHIZ_ANALYTICS_PREFS";
    private static final String PREF_CLIENT_ID = "CLIENT_ID";

    /**
     * Sets the app-wide custom dimensions (the publication) once at start.
     */
    public static void initCustomDimensions(MFApp app) {
        // The publication id is sent as a decimal string, because setUserProperty takes a String.
        FirebaseAnalytics.getInstance(app).setUserProperty("PubId", String.valueOf(Utils.getCurrentPubId()));
    }

    public static void startTracking(Context context) {
        // Collection is switched on for the whole Firebase instance; nothing here switches it off
        // again.
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(true);
    }

    /**
     * The id this installation reports under; made once and kept.
     */
    public static String getClientId() {
        SharedPreferences prefs = MFApp.getContext().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
        // A null default marks the first call, when no id has been stored yet.
        String clientId = prefs.getString(PREF_CLIENT_ID, null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
            // apply() writes in the background, but the in-memory preferences hold the value at
            // once, so the next call returns the same id.
            prefs.edit().putString(PREF_CLIENT_ID, clientId).apply();
        }
        return clientId;
    }

    public static void logScreenView(String screenName, String title, String section, String author) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        // The title is put even when null, while section and author are left out of the event when
        // null.
        params.putString("title", title);
        if (section != null) {
            params.putString("section", section);
        }
        if (author != null) {
            params.putString("author", author);
        }
        FirebaseAnalytics.getInstance(MFApp.getContext()).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    public static void logEvent(String category, String action, String label) {
        // The same event with no section, URL or search term.
        logEvent(category, action, label, null, null, null);
    }

    public static void logEvent(String category, String action, String label, String section, String url, String searchTerm) {
        // The category becomes the event name: "Video Play" is sent as event "Video_Play", with
        // action and label as parameters.
        FBAnalytics.logEvent(new FBAnalytics.EventBuilder(toEventName(category))
                .add("action", action)
                .add("label", label)
                .add(FBAnalytics.Param.SECTION_NAME, section)
                .add(FBAnalytics.Param.CONTENT_URL, url)
                .add("search_term", searchTerm)
                .build());
    }

    public static void logSocialEvent(String network, String url, String section, String searchTerm) {
        FBAnalytics.logEvent(new FBAnalytics.EventBuilder(FirebaseAnalytics.Event.SHARE)
                .add("method", network)
                .add(FBAnalytics.Param.CONTENT_URL, url)
                .add(FBAnalytics.Param.SECTION_NAME, section)
                .add("search_term", searchTerm)
                .build());
    }

    /**
     * Firebase event names hold letters, digits and "_", start with a letter and have at most 40
     * characters: "Application Launch" becomes "Application_Launch".
     */
    static String toEventName(String name) {
        // Example: null becomes "" and then "E"; "3D Tour!" becomes "3D_Tour_" and, because it
        // starts with a digit, "E3D_Tour_".
        String eventName = (name == null ? "" : name).replaceAll("[^A-Za-z0-9_]", "_");
        if (eventName.isEmpty() || !Character.isLetter(eventName.charAt(0))) {
            eventName = "E" + eventName;
        }
        // The cut comes after the prefix is added, so a 40-character name that starts with a digit
        // keeps only its first 39 characters after the "E".
        return eventName.length() > 40 ? eventName.substring(0, 40) : eventName;
    }
}
