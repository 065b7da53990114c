package com.calvabex.pushnotification;

import android.text.TextUtils;

import com.calvabex.utils.Utils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reports a push event (received / opened) by requesting the analytics URL the push carried.
 */
public class PushAnalyticsWhiz {

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Requests the URL on a worker thread; nothing happens when the push has no URL.
     */
    public static void logPushAnalytics(final String analyticsUrl) {
        if (TextUtils.isEmpty(analyticsUrl))
            return;

        new Thread("PushAnalyticsWhiz") {
            @Override
            public void run() {
                try (Response response = client.newCall(new Request.Builder().url(analyticsUrl).build()).execute()) {
                    Utils.logPush("PushAnalyticsWhiz.logPushAnalytics() " + response.code() + " " + analyticsUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
