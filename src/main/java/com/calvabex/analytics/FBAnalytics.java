/*
 * Static helpers that write to Firebase Analytics: user properties, screen views and custom
 * events. Most calls use the context from MFApp.getContext(). logScreenView uses the activity it
 * is given. Custom events are put together with EventBuilder, using Param constants whose keys are
 * Firebase's standard parameter names. String values are dropped when empty and cut to the last
 * 100 characters when longer. logEvent(Event) then sends the built name and Bundle.
 */
package com.calvabex.analytics;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.calvabex.utils.MFApp;

public class FBAnalytics {

    public static void setUserProperty(@NonNull String propertyName, @NonNull String propertyValue) {
        FirebaseAnalytics.getInstance(MFApp.getContext()).setUserProperty(propertyName, propertyValue);
    }

    public static void setPushEnabledProperty(boolean isPushEnabled) {
        // Booleans are stored as "Y" or "N" rather than true or false.
        FirebaseAnalytics.getInstance(MFApp.getContext()).setUserProperty("PushEnabled", isPushEnabled ? "Y" : "N");
    }

    public static void setLoggedInProperty(boolean isLoggedIn) {
        FirebaseAnalytics.getInstance(MFApp.getContext()).setUserProperty("LoggedIn", isLoggedIn ? "Y" : "N");
    }

    public static void setSubscriberStatusProperty(int status) {
        // The int is stored as its decimal string, so a status of 2 becomes "2".
        FirebaseAnalytics.getInstance(MFApp.getContext()).setUserProperty("SubscriberStatus", String.valueOf(status));
    }

    public static void setVideoAutoPlayProperty(String status) {
        FirebaseAnalytics.getInstance(MFApp.getContext()).setUserProperty("VideoAutoPlayEnabled", status);
    }

    public static void logScreenView(Activity activity, String screenName) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        // getLocalClassName gives the activity's class name relative to the app package.
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, activity.getLocalClassName());
        FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    public static void logEvent(String eventName) {
        // Passing null params logs the event with no parameters.
        FirebaseAnalytics.getInstance(MFApp.getContext()).logEvent(eventName, null);
    }

    public static void logEvent(Event event) {
        // An empty name is only logged as an error. The event is still passed to Firebase.
        if (TextUtils.isEmpty(event.eventName))
            Log.e("FBAnalytics", "ERR: Empty event name in logEvent()");
        FirebaseAnalytics.getInstance(MFApp.getContext()).logEvent(event.eventName, event.params);
    }

    /**
     * Extends FirebaseAnalytics.Param, so Firebase's own parameter constants can also be reached
     * through this class. Several constants share one key: ARTICLE_TITLE, SETTINGS_ITEM and
     * AD_TYPE all use "item_name". Adding two of them to one builder keeps only the value added
     * last, because Bundle.putString replaces existing keys.
     */
    public static class Param extends FirebaseAnalytics.Param {

        private String paramName;

        public static final Param CONTENT_URL = new Param("item_id");
        public static final Param SOURCE_ARTICLE_URL = new Param("source");
        public static final Param ARTICLE_COMMENTS_URL = new Param("source");
        public static final Param ARTICLE_NAV_URL = new Param("source");
        public static final Param SECTION_NAME = new Param("item_category");
        public static final Param ARTICLE_TITLE = new Param("item_name");
        public static final Param PHOTO_GALLERY_TITLE = new Param("item_name");
        public static final Param SETTINGS_ITEM = new Param("item_name");
        public static final Param OFFLINE_DOWNLOAD_OPTION = new Param("item_name");
        public static final Param AD_TYPE = new Param("item_name");
        public static final Param AD_PROVIDER = new Param("source");
        public static final Param IAP_PRODUCT_CODE = new Param("item_id");
        public static final Param PUSH_TOPIC_NAME = new Param("item_name");
        public static final Param RESULT = new Param("success");
        public static final Param CHOICE = new Param("item_name");
        public static final Param VIDEO_TITLE = new Param("item_name");
        public static final Param VIDEO_COMPLETION = new Param("level");
        public static final Param CCPA_ITEM = new Param("item_name");

        /**
         * The private constructor limits parameters to the constants declared here.
         */
        private Param(String paramName) {
            this.paramName = paramName;
        }
    }

    /**
     * The string constants are event names for EventBuilder. Event objects themselves can only be
     * created inside FBAnalytics, and logEvent reads their name and params.
     */
    public static class Event {

        public static final String MY_HOME = "MyHome";
        public static final String MY_HOME_SECTION_ADDED = "MyHomeSectionAdded";
        public static final String OFFLINE_DOWNLOAD = "OfflineDownload";
        public static final String SETTINGS = "Settings";
        public static final String AD_TAPPED = "AdTapped";
        public static final String IAP_BUY = "IAP_Buy";
        public static final String IAP_PURCHASE = "IAP_Purchase";
        public static final String IAP_RESTORE = "IAP_Restore";
        public static final String IAP_SUBSCRIBE = "IAP_Subscribe";
        public static final String APP_LAUNCH_PUSH = "AppLaunchPush";

        public static final String ARTICLE_VIEWED = "ArticleViewed";
        public static final String ARTICLE_COMMENTS_VIEWED = "ArticleCommentsViewed";

        public static final String APP_LAUNCH_USER = "AppLaunchUser";
        public static final String APP_LAUNCH_DEEP_LINK = "AppLaunchDeepLink";

        public static final String PHOTO_MEDIA_VIEWED = "PhotoMediaViewed";

        public static final String SECTION_VIEWED = "SectionViewed";
        public static final String ARTICLE_LINK_TAPPED = "ArticleLinkTapped";

        public static final String ARTICLE_SAVED = "ArticleSaved";
        public static final String ARTICLE_UNSAVED = "ArticleUnsaved";

        public static final String CONTENT_SHARED = "ContentShared";

        public static final String ARTICLE_FONT_SIZE_CHANGED = "ArticleFontSizeChanged";
        public static final String ARTICLE_LOGIN_BUTTON_CLICKED = "ArticleLoginButtonClicked";
        public static final String SEARCH_CONTENT = "SearchContent";

        public static final String AUTO_PLAY_OPT_IN = "AutoPlayOptIn";

        public static final String AUDIO_PLAYED = "AudioPlayed";
        public static final String AUDIO_ACTION = "AudioAction";
        public static final String VIDEO_PLAYED = "VideoPlayed";

        public static final String WEATHER_WIDGET_TAPPED = "WeatherWidgetTapped";

        public static final String ALERT_BAR_ITEM_TAPPED = "AlertBarItemTapped";

        public static final String NOTIFICATION_TOPIC_OPT_IN = "NotificationTopicOptIn";
        public static final String NOTIFICATION_TOPIC_OPT_OUT = "NotificationTopicOptOut";
        public static final String ARTICLE_LIST_TAPPED = "ArticleListTapped";

        public static final String NOTIFICATION_RECEIVED = "NotificationReceived";

        public static final String LAUNCHER_WEATHER_WIDGET = "AndroidLauncherWeatherWidget";

        public static final String CHROMECAST = "Chromecast";

        public static final String CCPA = "CCPA";

        private String eventName;
        private Bundle params;

        /**
         * Leaves params null, which Firebase treats as an event without parameters.
         */
        private Event(String eventName) {
            this.eventName = eventName;
        }

        private Event(String eventName, Bundle params) {
            this.eventName = eventName;
            this.params = params;
        }
    }

    public static class EventBuilder {

        /**
         * Maximum length, in characters, of any string parameter value.
         */
        private static final int MAX_STRLEN = 100;

        private String eventName;
        private Bundle params;

        public EventBuilder() {
            // An event built with this constructor has a null name unless setEventName is called,
            // and logEvent then reports it as empty.
            params = new Bundle();
        }

        public EventBuilder(String eventName) {
            this.eventName = eventName;
            params = new Bundle();
        }

        public EventBuilder setEventName(String eventName) {
            this.eventName = eventName;
            return this;
        }

        // Values longer than MAX_STRLEN keep only their last MAX_STRLEN characters
        public EventBuilder add(Param param, String paramValue) {
            // Null or empty values are skipped entirely, so no key is written. A 130-character
            // value becomes substring(30), which keeps characters 30 to 129.
            if (!TextUtils.isEmpty(paramValue)) {
                String value = (paramValue.length() > MAX_STRLEN) ?
                        paramValue.substring(paramValue.length() - MAX_STRLEN) : paramValue;
                params.putString(param.paramName, value);
            }
            return this;
        }

        public EventBuilder add(String paramKey, String paramValue) {
            // Same skipping and truncation as add(Param, String), but with a raw key string
            // instead of a Param.
            if (!TextUtils.isEmpty(paramValue)) {
                String value = (paramValue.length() > MAX_STRLEN) ?
                        paramValue.substring(paramValue.length() - MAX_STRLEN) : paramValue;
                params.putString(paramKey, value);
            }
            return this;
        }

        public EventBuilder add(Param param, long paramValue) {
            // Numbers are stored with putLong and are not truncated.
            params.putLong(param.paramName, paramValue);
            return this;
        }

        public Event build() {
            // The Event receives this builder's Bundle itself, so add calls made after build also
            // change the built event's params.
            return new Event(this.eventName, this.params);
        }
    }

}
