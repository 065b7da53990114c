package com.calvabex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-wide settings of the current publication. They arrive as the "config" object of the sections
 * download (JsonParser.parseSections -> readFromJson) and are kept in the WHIZ_APP_PREFS preference
 * file, so init() restores the last ones at the next start, also when the device is offline.
 * Each getter reads the snake_case key of its name, e.g. getAlertTableUrl() reads "alert_table_url".
 * Missing keys give "", 0 or false. Values that are JSON objects are returned as their JSON text.
 */
public class AppConfig {

    private static final String PREF_ID = "WHIZ_APP_PREFS";
    private static final String PREF_CONFIG = "CONFIG";
    private static final String PREF_PAPER_NAME = "PAPER_NAME";

    private static final int DEFAULT_APP_COLOR = 0xFF1F4E8C;

    private static volatile JSONObject mConfig = new JSONObject();

    private AppConfig() {
    }

    private static SharedPreferences getPrefs() {
        return MFApp.getContext().getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
    }

    /**
     * Restores the config stored by the last readFromJson. Without one, every getter gives its
     * empty value.
     */
    public static void init() {
        String json = getPrefs().getString(PREF_CONFIG, null);
        JSONObject config = new JSONObject();
        if (!TextUtils.isEmpty(json)) {
            try {
                config = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mConfig = config;
    }

    /**
     * Takes the config object of the sections response as the current config and stores it. A
     * non-empty "paper_name" also becomes the paper name.
     */
    public static void readFromJson(JSONObject config) {
        if (config == null) {
            return;
        }

        mConfig = config;
        getPrefs().edit().putString(PREF_CONFIG, config.toString()).commit();

        String paperName = config.optString("paper_name");
        if (!TextUtils.isEmpty(paperName)) {
            setPaperName(paperName);
        }
    }

    private static String getString(String key) {
        Object value = mConfig.opt(key);
        if (value == null || value == JSONObject.NULL) {
            return "";
        }
        // JSON objects and arrays are handed out as their text; callers parse them.
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return value.toString();
        }
        return String.valueOf(value);
    }

    public static String getPaperName() {
        return getPrefs().getString(PREF_PAPER_NAME, "");
    }

    public static void setPaperName(String paperName) {
        getPrefs().edit().putString(PREF_PAPER_NAME, paperName).commit();
    }

    /**
     * "app_color_scheme" holds "#RRGGBB" (or "#AARRGGBB"). A missing or unreadable value gives the
     * default color.
     */
    public static int getAppColorScheme() {
        String color = getString("app_color_scheme");
        if (!TextUtils.isEmpty(color)) {
            try {
                return Color.parseColor(color);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return DEFAULT_APP_COLOR;
    }

    /**
     * Minutes between two app-start ads.
     */
    public static int getForegroundTimeLimit() {
        return mConfig.optInt("foreground_time_limit", 0);
    }

    public static boolean isCCPAEnabled() {
        return mConfig.optBoolean("ccpa_enabled", false);
    }

    public static boolean isOfflineModeEnabled() {
        return mConfig.optBoolean("offline_mode_enabled", false);
    }

    public static boolean useDfpAds() {
        return mConfig.optBoolean("dfp_ads", false);
    }

    public static String getAboutText() {
        return getString("about_text");
    }

    public static String getAlertTableUrl() {
        return getString("alert_table_url");
    }

    public static String getAndroidAutoUrl() {
        return getString("android_auto_url");
    }

    public static String getAuthenticationUrl() {
        return getString("authentication_url");
    }

    public static String getAuthorizationUrl() {
        return getString("authorization_url");
    }

    public static String getBannerAds() {
        return getString("banner_ads");
    }

    public static String getCcpaDataUrl() {
        return getString("ccpa_data_url");
    }

    public static String getCcpaDetectorUrl() {
        return getString("ccpa_detector_url");
    }

    public static String getCcpaEmail() {
        return getString("ccpa_email");
    }

    public static String getDfpBannerAd() {
        return getString("dfp_banner_ad");
    }

    public static String getDfpFullPageAdLandscape() {
        return getString("dfp_full_page_ad_landscape");
    }

    public static String getDfpFullPagePortraitAd() {
        return getString("dfp_full_page_portrait_ad");
    }

    public static String getFaqUrl() {
        return getString("faq_url");
    }

    public static String getFeedbackEmail() {
        return getString("feedback_email");
    }

    public static String getForgotPasswordUrl() {
        return getString("forgot_password_url");
    }

    public static String getIAPconfig() {
        return getString("iap_config");
    }

    public static String getInterstitialAds() {
        return getString("interstitial_ads");
    }

    public static String getLoginHelpUrl() {
        return getString("login_help_url");
    }

    public static String getLoginType() {
        return getString("login_type");
    }

    public static String getLoginUrl() {
        return getString("login_url");
    }

    public static String getMyHomeConfig() {
        return getString("my_home_config");
    }

    public static String getNativeAds() {
        return getString("native_ads");
    }

    public static String getPaymeterConfig() {
        return getString("paymeter_config");
    }

    public static String getPrivacyPolicyUrl() {
        return getString("privacy_policy_url");
    }

    public static String getPubWsmName() {
        return getString("pub_wsm_name");
    }

    public static String getPublisherWebsite() {
        return getString("publisher_website");
    }

    public static String getSearchUrl() {
        return getString("search_url");
    }

    public static String getTermsConditionsUrl() {
        return getString("terms_conditions_url");
    }

    public static String getTimeZone() {
        return getString("time_zone");
    }

    public static String getTimeline() {
        return getString("timeline");
    }

    public static String getUserConsentScreen() {
        return getString("user_consent_screen");
    }

    public static String getVideoAdUrl() {
        return getString("video_ad_url");
    }

    /**
     * Weather feed that NetworkHelper.getWeather asks for the weather of a location.
     */
    public static String getWeatherUrl() {
        return getString("weather_url");
    }
}
