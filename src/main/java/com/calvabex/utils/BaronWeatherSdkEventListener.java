/*
 * Callbacks through which the app passes startup, permission results and the opening of the
 * weather forecast, alerts and map screens to the Baron weather SDK; the forecast and map launches
 * also take an ad unit id.
 */
package com.calvabex.utils;

import android.content.Context;

import com.calvabex.activity.MFFragmentActivity;

/**
 * Hook for the Baron weather SDK, set through MFApp.setBaronWeatherSdkEventListener.
 */
public interface BaronWeatherSdkEventListener {
    boolean onInitialize();

    void onBeginStartup(MFFragmentActivity activity);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onLaunchForecastActivity(Context context, String adUnitIdForecastPage);

    void onLaunchAlertsActivity(Context context);

    void onLaunchMapActivity(Context context, String adUnitIdRadarPage);
}
