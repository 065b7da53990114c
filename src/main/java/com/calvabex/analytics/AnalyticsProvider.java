/*
 * Subclasses implement every callback. The lifecycle methods take a Context, setSection and
 * setAuthor hold values for later page views, and the log methods report page views, events,
 * shares, media, ad impressions and searches. The three-argument logPageView carries no section or
 * author, so a provider may fill them from the values set earlier.
 */
package com.calvabex.analytics;

import android.content.Context;

/**
 * One analytics service that AnalyticsManager hands every call to. A provider that sets
 * enableArticleResumeTracking gets page views logged again when their activity comes back.
 */
public abstract class AnalyticsProvider {

    /**
     * False by default, so a provider has to opt in by setting it.
     */
    public boolean enableArticleResumeTracking = false;

    public abstract void initAnalytics(Context activityContext);

    public abstract void startTracking(Context activityContext);

    public abstract void pauseTracking(Context activityContext);

    public abstract void stopTracking(Context activityContext);

    public abstract void setUserSubscriberStatus(int subscriberStatus);

    public abstract void setSection(String sectionName);

    public abstract void setAuthor(String authorName);

    public abstract void onUserInteraction();

    public abstract void logPageView(Context activityContext, String pageName, String pageUrl);

    /**
     * Carries section and author with the page view itself instead of relying on earlier
     * setSection or setAuthor calls.
     */
    public abstract void logPageView(Context activityContext, String pageName, String pageUrl, String section, String author);

    public abstract void logEvent(String eventId, String eventData, String eventLabel);

    public abstract void logSocialEvent(String network, String target);

    public abstract void logMediaEvent(String eventId, String sectionName, String url, String title, String mediaType, String eventType);

    public abstract void onAdImpressionEvent(String eventId, String url);

    public abstract void onSearchEvent(String eventId, String url, String searchPhrase);
}
