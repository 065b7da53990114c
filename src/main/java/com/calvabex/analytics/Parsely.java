/*
 * Wraps ParselyTracker, and every call is gated on the parselyApiKey string resource being
 * non-empty. startTracking creates the shared tracker from that key and the context. stopTracking
 * and trackPageView use the no-argument shared instance, so startTracking must run first.
 */
package com.calvabex.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.parsely.parselyandroid.ParselyTracker;
import com.calvabex.mflib_common.R;

public class Parsely {
    public static void startTracking(Context context) {

        if (isParselyConfigured(context))
            ParselyTracker.sharedInstance(context.getString(R.string.parselyApiKey), context);
    }

    public static void stopTracking(Context context) {

        if (isParselyConfigured(context))
            ParselyTracker.sharedInstance().flushEventQueue();
    }

    public static void trackPageView(Context context, String url) {

        // Only the URL is sent; the other three pageview arguments are passed as null.
        if (isParselyConfigured(context))
            ParselyTracker.sharedInstance().trackPageview(url, null, null, null);
    }

    public static boolean isParselyConfigured(Context context) {
        return ! TextUtils.isEmpty(context.getString(R.string.parselyApiKey));
    }
}
