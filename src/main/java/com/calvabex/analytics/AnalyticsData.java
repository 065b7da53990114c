package com.calvabex.analytics;

/**
 * The user's subscriber status as analytics reports it (a Subscription.Status value).
 */
public class AnalyticsData {

    private static int mSubscriberStatus = -1;

    /**
     * Hands a changed status on to the analytics providers.
     */
    public static void setSubscriberStatus(int subscriberStatus) {
        if (mSubscriberStatus != subscriberStatus) {
            mSubscriberStatus = subscriberStatus;
            AnalyticsManager.setUserSubscriberStatus(subscriberStatus);
        }
    }
}
