/*
 * Turns each AnalyticsProvider call into a Firebase event built with FBAnalytics.EventBuilder and
 * sent through FBAnalytics.logEvent. The section and author set earlier are stored and used by the
 * three-argument page view. Generic, media and ad events take their name from
 * WhizGoogleAnalytics.toEventName(eventId); page views, shares and searches use fixed names.
 */
package com.calvabex.analytics;

import android.content.Context;

/**
 * The analytics provider the app registers at start (MFApp): passes page views, events and the
 * subscriber status on to Firebase Analytics through FBAnalytics. Firebase tracks sessions by
 * itself, so the tracking calls have nothing to do.
 */
public class FBAnalyticsProvider extends AnalyticsProvider {

    /**
     * The last values given; null until setSection or setAuthor is called, and passed on as they
     * are.
     */
    private String mSection;
    private String mAuthor;

    @Override
    public void initAnalytics(Context activityContext) {
    }

    @Override
    public void startTracking(Context activityContext) {
    }

    @Override
    public void pauseTracking(Context activityContext) {
    }

    @Override
    public void stopTracking(Context activityContext) {
    }

    @Override
    public void onUserInteraction() {
    }

    @Override
    public void setUserSubscriberStatus(int subscriberStatus) {
        // Sent as a Firebase user property through FBAnalytics rather than as an event.
        FBAnalytics.setSubscriberStatusProperty(subscriberStatus);
    }

    /**
     * Kept for the page views that come without a section.
     */
    @Override
    public void setSection(String sectionName) {
        mSection = sectionName;
    }

    @Override
    public void setAuthor(String authorName) {
        // Used like mSection by the three-argument page view.
        mAuthor = authorName;
    }

    @Override
    public void logPageView(Context activityContext, String pageName, String pageUrl) {
        // Example: after setSection("Sports"), logPageView(ctx, "Title", url) logs a PageView
        // event whose section is "Sports".
        logPageView(activityContext, pageName, pageUrl, mSection, mAuthor);
    }

    @Override
    public void logPageView(Context activityContext, String pageName, String pageUrl, String section, String author) {
        // The event name is fixed as "PageView"; the author goes under the literal key "author".
        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("PageView")
                .add(FBAnalytics.Param.ARTICLE_TITLE, pageName)
                .add(FBAnalytics.Param.CONTENT_URL, pageUrl)
                .add(FBAnalytics.Param.SECTION_NAME, section)
                .add("author", author)
                .build());
    }

    @Override
    public void logEvent(String eventId, String eventData, String eventLabel) {
        // eventData goes under "action" and eventLabel under "label".
        FBAnalytics.logEvent(new FBAnalytics.EventBuilder(WhizGoogleAnalytics.toEventName(eventId))
                .add("action", eventData)
                .add("label", eventLabel)
                .build());
    }

    @Override
    public void logSocialEvent(String network, String target) {
        // The network name goes under the "method" key.
        FBAnalytics.logEvent(new FBAnalytics.EventBuilder(FBAnalytics.Event.CONTENT_SHARED)
                .add("method", network)
                .add(FBAnalytics.Param.CONTENT_URL, target)
                .build());
    }

    @Override
    public void logMediaEvent(String eventId, String sectionName, String url, String title, String mediaType, String eventType) {
        // eventType uses the "action" key, the same key that logEvent uses for eventData.
        FBAnalytics.logEvent(new FBAnalytics.EventBuilder(WhizGoogleAnalytics.toEventName(eventId))
                .add(FBAnalytics.Param.SECTION_NAME, sectionName)
                .add(FBAnalytics.Param.CONTENT_URL, url)
                .add(FBAnalytics.Param.ARTICLE_TITLE, title)
                .add("media_type", mediaType)
                .add("action", eventType)
                .build());
    }

    @Override
    public void onAdImpressionEvent(String eventId, String url) {
        // Only the URL is attached to the ad impression.
        FBAnalytics.logEvent(new FBAnalytics.EventBuilder(WhizGoogleAnalytics.toEventName(eventId))
                .add(FBAnalytics.Param.CONTENT_URL, url)
                .build());
    }

    @Override
    public void onSearchEvent(String eventId, String url, String searchPhrase) {
        // The event name is fixed here, so eventId does not change it.
        FBAnalytics.logEvent(new FBAnalytics.EventBuilder(FBAnalytics.Event.SEARCH_CONTENT)
                .add(FBAnalytics.Param.CONTENT_URL, url)
                .add("search_term", searchPhrase)
                .build());
    }
}
