/*
 * Checks the weather display in two ways. The first test loads the served app, waits for the
 * section front's header widget to show a temperature, and taps it to open a Dialog with the
 * forecast page; it then checks the page's fields, its 12 hourly and 7 daily entries, and the
 * radar link. The second test feeds JSON straight to WeatherJSONParser.parseWeather and binds
 * HourlyForecastViewAdapter rows from the result. Served data arrives asynchronously, so views are
 * read only after ServedApp.waitFor returns true within 15 s.
 */
package com.calvabex.weather;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.WebkitActivity;
import com.calvabex.host.AppSupport;
import com.calvabex.host.ContentServerProcess;
import com.calvabex.mflib_common.R;
import com.calvabex.network.WeatherJSONParser;
import com.calvabex.settings.ServedApp;
import com.calvabex.utils.Weather;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * J20: the header widget and the forecast page show the conditions the weather feed serves for
 * the place asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    /**
     * Throws if the id is missing under root or is not a TextView, which fails the test at once.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetAndForecastPageShowTheServedConditions() throws Exception {
        ServedApp.load(true);
        SectionFrontActivity activity = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        View widget = activity.findViewById(R.id.weatherLayout);
        // waitFor returns false on timeout, and assertTrue turns that into a plain failure instead
        // of a later null view.
        assertTrue(ServedApp.waitFor(() -> widget.findViewById(R.id.weatherHeaderTemperature) != null, 15000));
        assertEquals("78°", text(widget, R.id.weatherHeaderTemperature));
        assertEquals(View.VISIBLE, widget.getVisibility());

        // a tap opens the forecast page of the weather section (type 13, location 92501)
        widget.performClick();
        // The page opens as a dialog, so the newest dialog Robolectric saw is the one the click
        // made.
        Dialog page = ShadowDialog.getLatestDialog();
        View content = page.findViewById(R.id.weatherDetailContent);
        assertTrue(ServedApp.waitFor(() -> content.getVisibility() == View.VISIBLE, 15000));
        assertEquals("Riverside, CA", text(content, R.id.weatherDetailLocation));
        assertEquals("78°", text(content, R.id.weatherDetailTemperature));
        assertEquals("Sunny", text(content, R.id.weatherDetailCondition));
        String conditions = text(content, R.id.weatherDetailConditions);
        // Passing conditions as the message shows the whole text if either part is missing.
        assertTrue(conditions, conditions.contains("High / Low: 84° / 61°") && conditions.contains("Wind: 6 mph WSW"));
        assertTrue(text(content, R.id.weatherDetailStationForecast).contains("Clear skies through the weekend"));
        assertEquals(12, ((RecyclerView) content.findViewById(R.id.weatherDetailHourly)).getAdapter().getItemCount());
        ViewGroup days = content.findViewById(R.id.weatherDetailDaily);
        assertEquals(7, days.getChildCount());
        assertEquals("84° / 61°", text(days.getChildAt(0), R.id.weatherDayTemperature));

        // the radar link opens in the in-app browser
        content.findViewById(R.id.weatherDetailRadar).performClick();
        Intent radar = AppSupport.nextStarted();
        assertEquals(WebkitActivity.class.getName(), radar.getComponent().getClassName());
        assertEquals(ContentServerProcess.BASE + "page/radar", radar.getStringExtra("WebKitUrl"));
    }

    @Test
    public void parsingAndUnits() throws Exception {
        ServedApp.load(true);
        Weather.WeatherInfo info = new Weather.WeatherInfo();
        // Parses into info in place; the second hour has an empty PrecipChance and the feed has no
        // daily list, so dayWeathers stays empty.
        WeatherJSONParser.parseWeather(new JSONObject("{\"CurrentCondition\":{\"City\":\"Fresno, CA\",\"Temperature\":\"85\","
                + "\"temp_C\":\"29\",\"Humidity\":\"22\",\"WeatherDescShort\":\"Hot\"},"
                + "\"HourlyForecast\":[{\"Hour_Display\":\"3 PM\",\"Temperature\":\"88\",\"PrecipChance\":\"40\"},"
                + "{\"Hour_Display\":\"4 PM\",\"Temperature\":\"87\",\"PrecipChance\":\"\"}]}"), true, info);
        // the header shows Fahrenheit, not the Celsius value
        assertEquals("85", info.mTemperature);
        assertEquals("29", info.currentWeatherInfo.tempC);
        assertEquals("Fresno, CA", info.mLocation);
        assertNotNull("station forecast missing from the feed", info.stationForecast);
        assertEquals(2, info.hourWeathers.size());
        assertTrue(info.dayWeathers.isEmpty());

        // an hour shows degrees and the chance of rain in percent; none shown when not given
        RecyclerView list = new RecyclerView(ServedApp.context());
        list.setLayoutManager(new LinearLayoutManager(ServedApp.context()));
        HourlyForecastViewAdapter adapter = new HourlyForecastViewAdapter(info.hourWeathers, null);
        HourlyForecastViewAdapter.ViewHolder hour = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(hour, 0);
        assertEquals("3 PM", text(hour.itemView, R.id.tvHour));
        assertEquals("88°", text(hour.itemView, R.id.tvTemperature));
        assertEquals("40 %", text(hour.itemView, R.id.tvPrecipChance));
        // Rebinding the same holder to the second hour hides the precipitation view, since its
        // chance is empty.
        adapter.bindViewHolder(hour, 1);
        assertEquals(View.GONE, hour.itemView.findViewById(R.id.tvPrecipChance).getVisibility());
    }
}
