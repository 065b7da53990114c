/*
 * Forwards only startTracking, passing the application context to WhizGoogleAnalytics. Every other
 * method takes its arguments and does nothing with them.
 */
package com.calvabex.analytics;

import android.content.Context;

public class Analytics {

    public static void startTracking(Context activityContext) {
        // Passes the application context, not the caller's activity context.
        WhizGoogleAnalytics.startTracking(activityContext.getApplicationContext());
    }

    public static void stopTracking(Context activityContext) {
    }

    public static void logPageView(String pageName) {
    }

    public static void logEvent(String eventId, String eventData, String eventLabel) {
    }

    public static void logSocialEvent(String network, String target) {
    }

    public static void logMediaEvent(String eventId, String sectionName, String url, String title, String mediaType, String eventType) {
    }

    public static void onAdImpressionEvent(String eventId, String url) {
    }

    public static void onSearchEvent(String eventId, String url, String searchPhrase) {
    }
}
