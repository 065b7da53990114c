/*
 * Fills a caller-supplied WeatherInfo from a weather JSON object. parseWeather goes on only when
 * the object contains a "CurrentCondition" object. parseNewWeather then runs one section parser
 * after another: current conditions, station forecast, radar, and the hourly and weekly lists.
 * Each parser writes its own fields of the shared WeatherInfo. Exceptions are printed and
 * swallowed, so the caller keeps whatever fields were filled before a failure.
 */
package com.calvabex.network;

import com.calvabex.utils.Utils;
import com.calvabex.utils.Weather.CurrentWeather;
import com.calvabex.utils.Weather.DayWeather;
import com.calvabex.utils.Weather.HourWeather;
import com.calvabex.utils.Weather.StationForecast;
import com.calvabex.utils.Weather.WeatherInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherJSONParser {
    /**
     * Results land only in weatherInfo; if "CurrentCondition" is absent, weatherInfo is left
     * untouched.
     */
    public static void parseWeather(JSONObject jObj, boolean islargerIconSet, WeatherInfo weatherInfo){
        try {
            if(jObj.optJSONObject("CurrentCondition")!=null) {
                parseNewWeather(jObj,weatherInfo);
            }
        }catch (Exception e){;
            e.printStackTrace();
        }
    }

    private static void parseNewWeather(JSONObject jObj,WeatherInfo weatherInfo){
        try {
            // optString with a "" default yields "" for a missing key, so an absent or empty
            // SchemeUrl keeps whatever details URL weatherInfo already had.
            String schemeUrl=jObj.optString("SchemeUrl","");
            if(schemeUrl!=null && schemeUrl.length()>0){
                weatherInfo.mWeatherDetailsUrl=schemeUrl;
            }
            // The sections are independent, but an exception escaping one of these calls skips
            // every call after it.
            parseCurrentWeather(jObj,weatherInfo);
            parseStationForecast(jObj,weatherInfo);
            parseRadar(jObj,weatherInfo);
            parseHourlyforecast(jObj,weatherInfo);
            parseDailyForecast(jObj,weatherInfo);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private static void parseRadar(JSONObject parentObj,WeatherInfo weatherInfo){
        JSONObject obj = parentObj.optJSONObject("Radar");
        if(obj!=null){
            // When "Radar" is absent, radar keeps its previous value rather than being cleared.
            weatherInfo.radar=Utils.getValidString(obj.optString("link"));
        }
    }

    private static void parseCurrentWeather(JSONObject parentObj,WeatherInfo weatherInfo){
        JSONObject obj = parentObj.optJSONObject("CurrentCondition");
        if(obj != null){
            // A fresh CurrentWeather replaces any earlier one, and the flag records that
            // current-condition data is present. optString without a default returns "" for a
            // missing key and turns numbers into text, so a Temperature of 72 is stored as "72".
            weatherInfo.currentWeatherInfo = new CurrentWeather();
            weatherInfo.hasNativeWeatherInfo = true;
            weatherInfo.currentWeatherInfo.location = Utils.getValidString(obj.optString("City"));
            weatherInfo.currentWeatherInfo.tempF =  Utils.getValidString(obj.optString("Temperature"));
            weatherInfo.currentWeatherInfo.obsTime = Utils.getValidString(obj.optString("observation_time"));
            weatherInfo.currentWeatherInfo.tempC =  Utils.getValidString(obj.optString("temp_C"));
            weatherInfo.currentWeatherInfo.weatherIconUrl =  Utils.getValidString(obj.optString("WeatherIconURL"));
            weatherInfo.currentWeatherInfo.tempLow =  Utils.getValidString(obj.optString("LowTemperature"));
            weatherInfo.currentWeatherInfo.tempHigh =  Utils.getValidString(obj.optString("HighTemperature"));
            weatherInfo.currentWeatherInfo.weatherDesc =  Utils.getValidString(obj.optString("WeatherDescShort"));
            weatherInfo.currentWeatherInfo.windspeedMiles =  Utils.getValidString(
                    obj.optString("WindSpeedMiles", ""));
            weatherInfo.currentWeatherInfo.winddir16Point =  Utils.getValidString(
                    obj.optString("WindDirection", ""));
            weatherInfo.currentWeatherInfo.humidity =  Utils.getValidString(obj.optString("Humidity"));
            weatherInfo.currentWeatherInfo.tempRealFeel =  Utils.getValidString(obj.optString("RealFeelTemperature"));
            weatherInfo.currentWeatherInfo.pressure =  Utils.getValidString(obj.optString("Pressure"));
            weatherInfo.currentWeatherInfo.sunrise =  Utils.getValidString(obj.optString("Sunrise"));
            weatherInfo.currentWeatherInfo.sunset =  Utils.getValidString(obj.optString("Sunset"));
            weatherInfo.currentWeatherInfo.moonrise =  Utils.getValidString(obj.optString("Moonrise"));
            weatherInfo.currentWeatherInfo.moonset =  Utils.getValidString(obj.optString("Moonset"));
            weatherInfo.currentWeatherInfo.moonPhase =  Utils.getValidString(obj.optString("MoonPhase"));
            // titleDescription is a fixed label and is not read from the JSON.
            weatherInfo.currentWeatherInfo.titleDescription = "Current conditions";
            // Copies the headline values into WeatherInfo's top-level summary fields; mTemperature
            // takes the Fahrenheit string, not the Celsius one.
            weatherInfo.mConditionText = weatherInfo.currentWeatherInfo.weatherDesc;
            weatherInfo.mLocation = weatherInfo.currentWeatherInfo.location;
            weatherInfo.mTemperature = weatherInfo.currentWeatherInfo.tempF;
            weatherInfo.mWeatherImage = weatherInfo.currentWeatherInfo.weatherIconUrl;
        }
    }

    private static void parseStationForecast(JSONObject parentObj,WeatherInfo weatherInfo){
        JSONObject obj = parentObj.optJSONObject("StationForecast");
        if(obj!=null) {
            weatherInfo.stationForecast = new StationForecast();
            weatherInfo.stationForecast.lastUpdatedTime = Utils.getValidString(obj.optString("LastUpdatedTime"));
            weatherInfo.stationForecast.forecastDetail = Utils.getValidString(obj.optString("ForecastDetail"));
            weatherInfo.stationForecast.videoForecastUrl=Utils.getValidString(obj.optString("VideoForecastUrl"));
            weatherInfo.stationForecast.videoForecastThumbnailUrl=Utils.getValidString(obj.optString("VideoForecastThumbnailUrl"));
            weatherInfo.stationForecast.anchorPhoto=Utils.getValidString(obj.optString("AnchorPhoto"));
            weatherInfo.stationForecast.anchorName = Utils.getValidString(obj.optString("AnchorName"));
        }else{
            // An empty StationForecast is created even when the section is missing, so
            // stationForecast is not null after this method returns.
            weatherInfo.stationForecast = new StationForecast();
        }
    }

    private static void parseHourlyforecast(JSONObject parentObj,WeatherInfo weatherInfo){
        JSONArray forecastArray = parentObj.optJSONArray("HourlyForecast");
        // The list is replaced before reading, so entries from an earlier parse are dropped and a
        // missing array leaves an empty list rather than null.
        weatherInfo.hourWeathers = new ArrayList<HourWeather>();
        if(forecastArray != null){
            for(int i=0; i<forecastArray.length(); i++){
                // Each element is cast to JSONObject and appended in array order; the try covers a
                // single entry, so a JSONException on one element is logged and the remaining
                // elements are still read.
                try {
                    JSONObject obj = (JSONObject) forecastArray.get(i);
                    HourWeather hourWeather = new HourWeather();
                    hourWeather.time = Utils.getValidString(obj.optString("Time"));
                    // Keys map to fields as given here: "Hour_Display" feeds date, "PrecipChance"
                    // feeds precipMM and "WindSpeed" feeds windspeedMiles.
                    hourWeather.date = Utils.getValidString(obj.optString("Hour_Display"));
                    hourWeather.temp =  Utils.getValidString(obj.optString("Temperature"));
                    hourWeather.weatherIconUrl =  Utils.getValidString(obj.optString("WeatherIconURL"));
                    hourWeather.precipMM =  Utils.getValidString(obj.optString("PrecipChance"));
                    hourWeather.windspeedMiles =  Utils.getValidString(obj.optString("WindSpeed"));
                    hourWeather.winddirection =  Utils.getValidString(obj.optString("WindDirection"));
                    hourWeather.weatherDesc=  Utils.getValidString(obj.optString("WeatherDescShort"));
                    weatherInfo.hourWeathers.add(hourWeather);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void parseDailyForecast(JSONObject parentObj,WeatherInfo weatherInfo){
        JSONArray forecastArray = parentObj.optJSONArray("WeeklyForecast");
        // Uses the same reset as the hourly list: weekly entries are rebuilt from scratch on each
        // parse, and a missing "WeeklyForecast" leaves an empty list.
        weatherInfo.dayWeathers = new ArrayList<DayWeather>();
        if(forecastArray != null){
            for(int i=0; i<forecastArray.length(); i++){
                try {
                    JSONObject obj = (JSONObject) forecastArray.get(i);
                    DayWeather dayWeather = new DayWeather();
                    dayWeather.date = Utils.getValidString(obj.optString("Date"));
                    dayWeather.tempMaxF = Utils.getValidString(obj.optString("TempMaxF"));
                    dayWeather.tempMinF =  Utils.getValidString(obj.optString("TempMinF"));
                    dayWeather.weatherIconUrl =  Utils.getValidString(obj.optString("WeatherIconURL"));
                    // precipMM takes the "PrecipChance" value as a string, as the hourly entries
                    // do.
                    dayWeather.precipMM = Utils.getValidString(obj.optString("PrecipChance"));
                    weatherInfo.dayWeathers.add(dayWeather);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
