package com.calvabex.network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.calvabex.activity.SplashScreenActivity;
import com.calvabex.alerttable.AlertTableItem;
import com.calvabex.alerttable.JsonParserAlertTable;
import com.calvabex.database.ContentTable;
import com.calvabex.database.Database;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;
import com.calvabex.utils.Weather;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The app's downloads from the content server: config and sections, section contents, single
 * stories, weather, alerts and the CCPA location check. All methods block, so they run off the
 * main thread, and give null when the download fails.
 */
public class NetworkHelper {

    private static OkHttpClient mClient;

    private static synchronized OkHttpClient getClient() {
        if (mClient == null) {
            mClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return mClient;
    }

    /**
     * Returns the body of a successful GET, or null on any error or HTTP error code.
     */
    private static byte[] download(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", System.getProperty("http.agent", "") + MFApp.USER_AGENT_SUFFIX)
                .build();

        try (Response response = getClient().newCall(request).execute()) {
            Utils.log("NetworkHelper", url + " -> " + response.code());
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            return response.body().bytes();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True when the device has a connected network. Without one, and with showToast set, the user
     * is told so.
     */
    public static boolean isNetworkConnected(final Context context, boolean showToast) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean connected = networkInfo != null && networkInfo.isConnected();

        if (!connected && showToast) {
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(context, context.getString(R.string.err_no_connection), Toast.LENGTH_LONG).show());
        }
        return connected;
    }

    /**
     * Downloads config and sections of the current publication from BaseUrl + "sections/" + pub id,
     * applies the config (JsonParser -> AppConfig) and stores the sections. Unless forceUpdate is
     * set, nothing is downloaded while the stored sections are younger than the update interval.
     */
    public static ArrayList<SectionTable.Section> getSections(Context context, boolean forceUpdate) {
        if (!isNetworkConnected(context, false)) {
            return null;
        }
        if (!forceUpdate && !Utils.isUpdateNeeded(UserPrefs.getConfigLastUpdated())) {
            return null;
        }

        byte[] data = download(RemoteConfig.getBaseUrl() + "sections/" + Utils.getCurrentPubId());
        if (data == null) {
            return null;
        }

        ArrayList<SectionTable.Section> sectionList = new JsonParser().parseSections(new ByteArrayInputStream(data));
        if (sectionList == null) {
            return null;
        }

        // A malformed category is null in the parsed list.
        ArrayList<SectionTable.Section> sections = new ArrayList<>(sectionList.size());
        for (SectionTable.Section section : sectionList) {
            if (section != null) {
                sections.add(section);
            }
        }

        if (sections.size() > 0) {
            Database.saveSections(sections);
            UserPrefs.setConfigLastUpdated(new Date().getTime());
        }
        return sections;
    }

    /**
     * Downloads the content of the section from its URL. The items replace the section's stored
     * content and the section's last-updated time is set. With parseFirstImage only the first item
     * that has an image is read, and nothing is stored.
     */
    public static ArrayList<ContentTable.ContentItem> getSectionContents(Context context, SectionHandler.NewsSection section, boolean parseFirstImage) {
        if (section == null) {
            return null;
        }

        byte[] data = download(section.mUrl);
        if (data == null) {
            return null;
        }

        ArrayList<ContentTable.ContentItem> contentList = new JsonParser().parseContent(new ByteArrayInputStream(data), false, parseFirstImage);

        if (!parseFirstImage && contentList != null && contentList.size() > 0) {
            try {
                Database.getDB().delete("content", "category_id=?", new String[]{String.valueOf(section.mSectionId)});
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (Database.saveContent(contentList)) {
                new SectionTable().setLastUpdated(section.mSectionId, new Date().getTime());
            }
        }
        return contentList;
    }

    /**
     * Downloads the one story that the push section's URL points to.
     */
    public static ContentTable.ContentItem getSingleStoryPushContent(Context context, SectionHandler.NewsSection section) {
        if (section == null) {
            return null;
        }

        byte[] data = download(section.mUrl);
        if (data == null) {
            return null;
        }

        ArrayList<ContentTable.ContentItem> contentList = new JsonParser().parseContent(new ByteArrayInputStream(data), false, false);
        if (contentList == null || contentList.size() == 0) {
            return null;
        }
        return contentList.get(0);
    }

    /**
     * Weather for a location from the config's weather_url (weather_url + "?location=" + location).
     * A full URL is asked for as it is.
     */
    public static Weather.WeatherInfo getWeather(Context context, boolean isLargerIconSet, String location) {
        String url;
        try {
            if (!TextUtils.isEmpty(location) && location.startsWith("http")) {
                url = location;
            } else if (!TextUtils.isEmpty(location)) {
                url = AppConfig.getWeatherUrl() + "?location=" + URLEncoder.encode(location, "UTF-8");
            } else {
                url = AppConfig.getWeatherUrl();
            }

            String data = getDataAsString(url);
            if (data == null) {
                return null;
            }

            Weather.WeatherInfo weatherInfo = new Weather.WeatherInfo();
            WeatherJSONParser.parseWeather(new JSONObject(data), isLargerIconSet, weatherInfo);
            return weatherInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static ArrayList<AlertTableItem> getAlertsTableFeed(Activity activity) {
        String data = getDataAsString(AppConfig.getAlertTableUrl());
        if (data == null) {
            return null;
        }
        return JsonParserAlertTable.parseAlertTableData(data);
    }

    public static String getDataAsString(CharSequence url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        byte[] data = download(url.toString());
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Asks the config's ccpa_detector_url whether the device is in California; the answer is
     * {"in_ca": true|false}. A failed check leaves the stored flag as it was.
     */
    public static void detectCcpaDeviceLocation(SplashScreenActivity activity) {
        String data = getDataAsString(AppConfig.getCcpaDetectorUrl());
        if (data == null) {
            return;
        }
        try {
            UserPrefs.setIsCCPADeviceInCA(new JSONObject(data).optBoolean("in_ca", false));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A client that sends HTTP basic authentication with every request.
     */
    public static OkHttpClient createAuthenticatedClient(String userName, String password) {
        final String credentials = Credentials.basic(userName, password);
        return getClient().newBuilder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("Authorization", credentials)
                        .build()))
                .build();
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it. A maxLength above 0 cuts the text to that
     * many characters.
     */
    public static String readInputStream(InputStream inputStream, int maxLength) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            inputStream.close();
        }

        String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
        return (maxLength > 0 && text.length() > maxLength) ? text.substring(0, maxLength) : text;
    }
}
