package com.calvabex.utils;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.mflib_common.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds to Chrome's Custom Tabs service when the "UseCustomTabs" remote flag is on. It configures
 * the tab once connected and prefetches likely URLs.
 */
public class ChromeCustomTabsHelper {
    private static final String CUSTOM_TAB_PACKAGE_NAME = "com.android.chrome";
    private CustomTabsServiceConnection serviceConnection = null;
    private CustomTabsSession session;
    private CustomTabsIntent.Builder builder;
    private List<Bundle> futureUriBundles;

    /**
     * A true value only means the bind call was accepted. builder stays null until the connection
     * callback runs, so every public method checks both.
     */
    private boolean isBindingSuccesssful = false;

    public ChromeCustomTabsHelper(Context context) {
        session = null;
        builder = null;

        // With the flag off, nothing is bound and launchUrl always returns false, leaving callers
        // to open the URL another way.
        if (!RemoteConfig.getBoolean("UseCustomTabs")) {
            return;
        }

        serviceConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
                // Initialize a session for speculative loads.
                customTabsClient.warmup(0);
                session = customTabsClient.newSession(null);

                // A configured color of 0 is treated as unset and replaced by black.
                int defaultLightColor = AppConfig.getAppColorScheme() == 0 ? Color.BLACK : AppConfig.getAppColorScheme();
                CustomTabColorSchemeParams lParams = new CustomTabColorSchemeParams.Builder().setToolbarColor(defaultLightColor).build();
                CustomTabColorSchemeParams lParamsBottomBar = new CustomTabColorSchemeParams.Builder().setNavigationBarColor(defaultLightColor).build();

                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder()
                        // Set custom animation if needed
                        .setStartAnimations(context, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                        .setExitAnimations(context, android.R.anim.slide_in_left, android.R.anim.slide_out_right)

                        // Set whether URL bar hiding is enabled in the menu of the custom Tab
                        .setUrlBarHidingEnabled(true)

                        // Set the custom buttons icon
                        .setCloseButtonIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.baseline_arrow_back_white_24dp))

                        // Set toolbar color (and bottom bar for android pie+).
                        .setColorScheme(CustomTabsIntent.COLOR_SCHEME_SYSTEM)
                        .setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_LIGHT, lParams)
                        .setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_DARK, lParams)
                        .setDefaultColorSchemeParams(lParamsBottomBar)

                        // Set whether the title should be show in the Custom Tabs
                        .setShowTitle(true);

                // Assigning builder comes after the session is created. Once it is non-null, the
                // other methods start acting, and they may then use session.
                ChromeCustomTabsHelper.this.builder = builder;

                // Pre-cache a page
                addFutureUrl("https://www.news-app.example");
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Once cleared, disconnect() no longer unbinds. builder and session are kept.
                serviceConnection = null;
            }
        };

        isBindingSuccesssful = CustomTabsClient.bindCustomTabsService(context, CUSTOM_TAB_PACKAGE_NAME, serviceConnection);
    }

    public boolean launchUrl(final Context context, String url, String title, String sectionName) {
        if (isBindingSuccesssful && builder != null) {
            try {
                CustomTabsIntent intent = builder.build();

                AnalyticsManager.logPageView(context, title, url, sectionName, "");
                intent.launchUrl(context, Uri.parse(url));

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void commit() {
        if (futureUriBundles == null) {
            return;
        }

        if (isBindingSuccesssful && builder != null) {
            // The list's order is its priority order, which is why repeated URLs are moved to the
            // front.
            session.mayLaunchUrl(null, null, futureUriBundles);
        }
    }

    public void addFutureUrls(List<String> urlList) {
        if (!isBindingSuccesssful || builder == null) {
            return;
        }

        for (String url : urlList) {
            addFutureUrl(url);
        }

        commit();
    }

    /**
     * Queued URLs accumulate and the list is never cleared, so each commit sends every URL queued
     * so far.
     */
    public void addFutureUrl(String url) {
        if (!isBindingSuccesssful || builder == null) {
            return;
        }

        boolean shallAdd = true;
        if (futureUriBundles == null) {
            futureUriBundles = new ArrayList<>();
        } else {
            // If already in the list, move it to the first position, otherwise add it to the last position
            shallAdd = !isDuplicateUrl(url);
        }

        if (shallAdd) {
            Bundle uriBundle = new Bundle(1);
            uriBundle.putParcelable(CustomTabsService.KEY_URL, Uri.parse(url));
            futureUriBundles.add(uriBundle);
        }
    }

    /**
     * Check if the url already exists in future url list. If it already exists, we bring the url to first position
     *
     * @param newUri new url to add
     * @return true if already exists the url in the same format
     */
    private boolean isDuplicateUrl(String newUri) {
        for (Bundle bundle : futureUriBundles) {
            if (newUri.equals(((Uri) bundle.getParcelable(CustomTabsService.KEY_URL)).toString())) {
                //Bring the duplicate (prev) url to first
                futureUriBundles.remove(bundle);
                futureUriBundles.add(0, bundle);
                return true;
            }
        }
        return false;
    }

    public void disconnect(Context context) {
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
    }
}
