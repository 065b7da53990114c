/*
 * Holds parsed weather in serializable data classes and shows it in two places that share the
 * WeatherModel singleton. setWeather keeps one static observer that redraws a header widget
 * through weak references. It draws the cached info at once and then asks the model for a fresh
 * fetch. onWeatherClicked picks the weather page by section type, and showWeatherDetailPage opens
 * a full-screen dialog whose own observer redraws it until dismissal. In both paths the observer
 * is added before getWeatherAsync is called, so a result that arrives quickly still causes a
 * redraw.
 */
package com.calvabex.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.calvabex.mflib_common.R;
import com.calvabex.weather.HourlyForecastViewAdapter;
import com.calvabex.weather.WeatherModel;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Weather data filled by WeatherJSONParser, the header widget of the section front, the native
 * forecast page (section type 13) and the Baron SDK screens (section type 10).
 */
public class Weather {

    /**
     * The header widget's observer on WeatherModel; replaced on every setWeather() call.
     */
    private static Observer headerObserver = null;

    /**
     * Serializable because NewsSection, which is serializable, holds one in mExtraInfo; the nested
     * classes it refers to implement Serializable for the same reason. The header reads only
     * mTemperature and mWeatherImage, while the detail page needs currentWeatherInfo.
     */
    public static class WeatherInfo implements Serializable {
        public boolean hasNativeWeatherInfo = false;
        public String mWeatherDetailsUrl;
        public String mConditionText;
        public String mLocation;
        public String mTemperature;
        public String mWeatherImage;
        public String radar;
        public CurrentWeather currentWeatherInfo;
        public StationForecast stationForecast;
        /**
         * Both lists start empty, so the detail page can loop over them and hand them to the
         * adapter without a null check.
         */
        public ArrayList<HourWeather> hourWeathers = new ArrayList<>();
        public ArrayList<DayWeather> dayWeathers = new ArrayList<>();
    }

    /**
     * The detail page shows tempF as the main temperature and lists the other values through
     * appendDetail, leaving a line out when its first value is empty.
     */
    public static class CurrentWeather implements Serializable {
        public String titleDescription;
        public String location;
        public String obsTime;
        public String tempF;
        public String tempC;
        public String tempLow;
        public String tempHigh;
        public String tempRealFeel;
        public String weatherDesc;
        public String weatherIconUrl;
        public String windspeedMiles;
        public String winddir16Point;
        public String humidity;
        public String pressure;
        public String sunrise;
        public String sunset;
        public String moonrise;
        public String moonset;
        public String moonPhase;
    }

    /**
     * Each entry is one cell of the horizontal hourly list drawn by HourlyForecastViewAdapter.
     */
    public static class HourWeather implements Serializable {
        public String time;
        /**
         * The hour as displayed ("Hour_Display").
         */
        public String date;
        public String temp;
        public String weatherIconUrl;
        /**
         * Chance of precipitation in percent.
         */
        public String precipMM;
        public String windspeedMiles;
        public String winddirection;
        public String weatherDesc;
    }

    /**
     * Each entry becomes one weather_day_item row; temperatures show max then min, e.g. "72° /
     * 55°", and a precipMM of "40" shows as "40 %".
     */
    public static class DayWeather implements Serializable {
        public String date;
        public String tempMaxF;
        public String tempMinF;
        public String weatherIconUrl;
        /**
         * Chance of precipitation in percent.
         */
        public String precipMM;
    }

    /**
     * Shown on the detail page only when forecastDetail is non-empty, preceded by anchorName and
     * lastUpdatedTime lines when those are set.
     */
    public static class StationForecast implements Serializable {
        public String lastUpdatedTime;
        public String forecastDetail;
        public String videoForecastUrl;
        public String videoForecastThumbnailUrl;
        public String anchorPhoto;
        public String anchorName;
    }

    /**
     * Shows the current temperature and icon in the header view layoutResId and keeps it updated
     * from WeatherModel. The view is hidden while there is no weather.
     */
    public static void setWeather(final Activity activity, final int layoutResId, boolean forceRefresh) {
        // A missing header view ends the call before the old observer is touched, so the previous
        // widget keeps updating.
        final View layout = activity.findViewById(layoutResId);
        if (layout == null)
            return;

        final WeatherModel model = WeatherModel.getInstance();
        // Only one header observer exists at a time; removing the previous one stops an earlier
        // screen's widget from being redrawn and keeps observers from piling up on the model.
        if (headerObserver != null)
            model.deleteObserver(headerObserver);
        // The model singleton holds the observer, so weak references keep it from holding the
        // activity and its view alive.
        final WeakReference<Activity> activityRef = new WeakReference<>(activity);
        final WeakReference<View> layoutRef = new WeakReference<>(layout);
        headerObserver = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                final Activity a = activityRef.get();
                final View v = layoutRef.get();
                // Once the activity is gone or destroyed, the observer unregisters itself; the
                // static field is cleared only if it still points here, so a newer observer from a
                // later setWeather stays.
                if (a == null || v == null || a.isDestroyed()) {
                    model.deleteObserver(this);
                    if (headerObserver == this)
                        headerObserver = null;
                    return;
                }
                // java.util.Observable calls update on the notifying thread, so the redraw is
                // moved to the UI thread.
                a.runOnUiThread(() -> showHeaderWeather(v, model.getWeatherInfo()));
            }
        };
        model.addObserver(headerObserver);

        // Cached info is drawn at once; the fetch started next reports through the observer added
        // above.
        showHeaderWeather(layout, model.getWeatherInfo());
        model.getWeatherAsync(null);
    }

    private static void showHeaderWeather(View layout, WeatherInfo weatherInfo) {
        try {
            // A layout that is not a ViewGroup cannot take the inflated header, so it is hidden
            // just like one with no temperature.
            if (weatherInfo == null || TextUtils.isEmpty(weatherInfo.mTemperature) || !(layout instanceof ViewGroup)) {
                layout.setVisibility(View.GONE);
                return;
            }

            // The header layout is inflated into the view on the first draw only; later draws find
            // the temperature view and reuse it. A temperature of "72" shows as "72°".
            if (layout.findViewById(R.id.weatherHeaderTemperature) == null) {
                LayoutInflater.from(layout.getContext()).inflate(R.layout.weather_header, (ViewGroup) layout, true);
            }

            ((TextView) layout.findViewById(R.id.weatherHeaderTemperature)).setText(String.format("%s°", weatherInfo.mTemperature));
            ImageView icon = layout.findViewById(R.id.weatherHeaderIcon);
            Glide.with(icon).load(weatherInfo.mWeatherImage).into(icon);
            layout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The weather page of the app: the section of type 13 if there is one, else the Baron SDK
     * section of type 10, else the forecast page of the header's weather.
     */
    public static void onWeatherClicked(Context context) {
        SectionHandler.NewsSection section = SectionHandler.findSectionByType(13);
        if (section != null) {
            showWeatherDetailPage(context, section.mUrl);
            return;
        }

        section = SectionHandler.findSectionByType(10);
        if (section != null) {
            openBaronWeather(context, section);
            return;
        }

        showWeatherDetailPage(context, null);
    }

    /**
     * Opens the Baron SDK screen the section's url names: "alerts", "radar" (map) or, by default,
     * the forecast. The section's DFP banner is the ad unit of the page.
     */
    public static void openBaronWeather(Context context, SectionHandler.NewsSection section) {
        // The application context is cast to MFApp to reach its Baron launch methods.
        MFApp app = (MFApp) MFApp.getContext();
        String page = section.mUrl;
        // equalsIgnoreCase is false for a null url, so a missing or unknown value opens the
        // forecast; the alerts screen takes no ad unit.
        if ("alerts".equalsIgnoreCase(page)) {
            app.baronSdkLaunchAlertsActivity(context);
        } else if ("radar".equalsIgnoreCase(page)) {
            app.baronSdkLaunchMapActivity(context, section.mDfpBannerAd);
        } else {
            app.baronSdkLaunchForecastActivity(context, section.mDfpBannerAd);
        }
    }

    /**
     * Full-screen forecast page: current conditions, the station's forecast, hourly and daily
     * forecasts and the radar link, from the weather feed at url (null: the default feed).
     */
    public static void showWeatherDetailPage(final Context context, String url) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Material_Light_NoActionBar);
        dialog.setContentView(R.layout.weather_detail_page);
        dialog.findViewById(R.id.weatherDetailClose).setOnClickListener(v -> dialog.dismiss());

        final WeatherModel model = WeatherModel.getInstance();
        final Handler handler = new Handler(Looper.getMainLooper());
        // Updates may come from any thread, so each is posted to the main looper and redraws the
        // whole dialog from the model's current info.
        final Observer observer = (o, arg) -> handler.post(() -> showWeatherDetails(context, dialog, model.getWeatherInfo()));
        model.addObserver(observer);
        // Dismissing removes the observer, so the singleton stops referring to the dialog and its
        // context.
        dialog.setOnDismissListener(d -> model.deleteObserver(observer));

        // The dialog first shows whatever the model holds, then the fetch for url runs; a header
        // observer added by setWeather also receives its notification and redraws from the same
        // model.
        showWeatherDetails(context, dialog, model.getWeatherInfo());
        dialog.show();
        model.getWeatherAsync(url);
    }

    private static void showWeatherDetails(final Context context, Dialog dialog, final WeatherInfo weatherInfo) {
        try {
            // Without current conditions only the empty view shows and the rest of the page is
            // left unfilled.
            boolean hasWeather = weatherInfo != null && weatherInfo.currentWeatherInfo != null;
            dialog.findViewById(R.id.weatherDetailEmpty).setVisibility(hasWeather ? View.GONE : View.VISIBLE);
            dialog.findViewById(R.id.weatherDetailContent).setVisibility(hasWeather ? View.VISIBLE : View.GONE);
            if (!hasWeather)
                return;

            CurrentWeather current = weatherInfo.currentWeatherInfo;
            ((TextView) dialog.findViewById(R.id.weatherDetailLocation)).setText(current.location);
            ((TextView) dialog.findViewById(R.id.weatherDetailTemperature)).setText(String.format("%s°", current.tempF));
            ((TextView) dialog.findViewById(R.id.weatherDetailCondition)).setText(current.weatherDesc);
            ImageView icon = dialog.findViewById(R.id.weatherDetailIcon);
            Glide.with(icon).load(current.weatherIconUrl).into(icon);

            // Each appendDetail call adds one line, a missing value drops its line, and the trim
            // below removes the last newline.
            StringBuilder details = new StringBuilder();
            appendDetail(details, "High / Low", current.tempHigh, current.tempLow, "%s° / %s°");
            appendDetail(details, "Feels like", current.tempRealFeel, null, "%s°");
            appendDetail(details, "Humidity", current.humidity, null, "%s%%");
            // With winddir16Point null the second %s becomes "", so a speed of "12" gives "Wind:
            // 12 mph" after the trim.
            appendDetail(details, "Wind", current.windspeedMiles, current.winddir16Point, "%s mph %s");
            appendDetail(details, "Pressure", current.pressure, null, "%s");
            appendDetail(details, "Sunrise / Sunset", current.sunrise, current.sunset, "%s / %s");
            appendDetail(details, "Moon", current.moonPhase, null, "%s");
            appendDetail(details, "Observed", current.obsTime, null, "%s");
            ((TextView) dialog.findViewById(R.id.weatherDetailConditions)).setText(details.toString().trim());

            StationForecast forecast = weatherInfo.stationForecast;
            TextView tvForecast = dialog.findViewById(R.id.weatherDetailStationForecast);
            if (forecast != null && !TextUtils.isEmpty(forecast.forecastDetail)) {
                StringBuilder text = new StringBuilder();
                if (!TextUtils.isEmpty(forecast.anchorName))
                    text.append(forecast.anchorName).append("\n");
                if (!TextUtils.isEmpty(forecast.lastUpdatedTime))
                    text.append(forecast.lastUpdatedTime).append("\n");
                text.append(forecast.forecastDetail);
                tvForecast.setText(text.toString());
                tvForecast.setVisibility(View.VISIBLE);
            } else {
                tvForecast.setVisibility(View.GONE);
            }

            // A new adapter is set on every redraw, replacing the previous hourly list.
            RecyclerView hourly = dialog.findViewById(R.id.weatherDetailHourly);
            hourly.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            hourly.setAdapter(new HourlyForecastViewAdapter(weatherInfo.hourWeathers, null));

            LinearLayout daily = dialog.findViewById(R.id.weatherDetailDaily);
            // Clearing first keeps repeated redraws from stacking duplicate day rows.
            daily.removeAllViews();
            for (DayWeather day : weatherInfo.dayWeathers) {
                View row = LayoutInflater.from(context).inflate(R.layout.weather_day_item, daily, false);
                ((TextView) row.findViewById(R.id.weatherDayDate)).setText(day.date);
                ((TextView) row.findViewById(R.id.weatherDayTemperature)).setText(String.format("%s° / %s°", day.tempMaxF, day.tempMinF));
                ((TextView) row.findViewById(R.id.weatherDayPrecipChance)).setText(
                        TextUtils.isEmpty(day.precipMM) ? "" : String.format("%s %%", day.precipMM));
                ImageView dayIcon = row.findViewById(R.id.weatherDayIcon);
                Glide.with(dayIcon).load(day.weatherIconUrl).into(dayIcon);
                daily.addView(row);
            }

            View radar = dialog.findViewById(R.id.weatherDetailRadar);
            // The radar button shows only when there is a radar link; its click opens the link of
            // this draw.
            radar.setVisibility(TextUtils.isEmpty(weatherInfo.radar) ? View.GONE : View.VISIBLE);
            radar.setOnClickListener(v -> Utils.launchUrl(context, weatherInfo.radar, "Radar", "Weather"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds "label: value" on its own line; nothing when the first value is empty.
     */
    private static void appendDetail(StringBuilder details, String label, String value, String value2, String format) {
        // Only the first value decides; a null second value is passed as "", and a format with one
        // %s ignores the extra argument, e.g. "Feels like" with "75" gives "Feels like: 75°".
        if (TextUtils.isEmpty(value))
            return;
        details.append(label).append(": ")
                .append(String.format(format, value, value2 == null ? "" : value2).trim())
                .append("\n");
    }
}
