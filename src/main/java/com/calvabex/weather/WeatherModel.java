/*
 * Keeps one shared copy of the latest weather info, which callers can fetch on their own thread or
 * in the background, with results announced through java.util.Observable. A result is reused while
 * it is no older than UPDATE_INTERVAL. Within that window getWeatherAsync just notifies observers
 * after a short delay; otherwise it calls startDownloadAsync, unless a download is already
 * running. startDownloadAsync moves off the main thread and calls getWeatherImmediate, which asks
 * NetworkHelper and stamps lastUpdated. It then clears isDownloading and notifies observers
 * whether or not the fetch worked.
 */
package com.calvabex.weather;

import android.os.Handler;
import android.os.Looper;

import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Weather;

import java.util.Date;
import java.util.Observable;

public class WeatherModel extends Observable {


    private static WeatherModel weatherModel = null;
    private WeatherModel() { isDownloading = false;}
    private final int UPDATE_INTERVAL = 180000; //3m
    private Weather.WeatherInfo weatherInfo = null;
    /**
     * 0 means no successful fetch yet, which both freshness checks treat as stale.
     */
    private long lastUpdated = 0;
    /**
     * volatile because it is set on the main thread and cleared on the worker thread.
     */
    private volatile boolean isDownloading = false;

    public static WeatherModel getInstance() {
        if (weatherModel == null) {
            weatherModel = new WeatherModel();
        }
        return weatherModel;
    }

    public Weather.WeatherInfo getWeatherInfo() {
        return weatherInfo;
    }

    public WeatherModel getWeatherAsync(String weatherUrl) {

        // Fresh case: with lastUpdated 100000 and now 250000, the age is 150000 ≤ 180000, so
        // cached data is reused without a network call.
        if (lastUpdated != 0 && new Date().getTime() - lastUpdated <= UPDATE_INTERVAL) {
            // notifying observers after 200 ms
            new Handler().postDelayed(() ->
                    {
                        // new Handler() binds to the calling thread's Looper, so the caller needs
                        // one. setChanged must come before notifyObservers, or Observable sends
                        // nothing.
                        setChanged();
                        notifyObservers();
                    },
                    200);

        } else {
            // A caller arriving during a download starts no second one; registered observers still
            // hear when the running download ends.
            if (!isDownloading)
                startDownloadAsync(weatherUrl);
        }

        return this;
    }

    public Weather.WeatherInfo getWeatherImmediate(String weatherUrl) {

        Weather.WeatherInfo weather;

        if (lastUpdated != 0 && new Date().getTime() - lastUpdated <= UPDATE_INTERVAL) {
            weather = weatherInfo;
        } else {
            try {
                // The result is stored even when null, but only a non-null result refreshes
                // lastUpdated, so the next call retries.
                weather = NetworkHelper.getWeather(MFApp.getContext(), true, weatherUrl);
                weatherInfo = weather;
                if (weather != null) {
                    lastUpdated = new Date().getTime();
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw(e);
            }
        }

        return weather;
    }

    private void startDownloadAsync(final String weatherUrl) {

        // On the main thread the flag is raised at once, so repeat calls see it, and this method
        // re-enters on a new thread, which takes the else branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // UI Thread
            isDownloading = true;
            new Thread(this.getClass().getName()) {

                @Override
                public void run() {
                    startDownloadAsync(weatherUrl);
                }
            }.start();
        } else {
            isDownloading = true;
            try {
                weatherInfo = getWeatherImmediate(weatherUrl);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                // finally clears the flag and notifies even after a failure, so observers then
                // read the previous weatherInfo; they are called on this worker thread.
                isDownloading = false;

                setChanged();
                notifyObservers();
            }
        }
    }
}
