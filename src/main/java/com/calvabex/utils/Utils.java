/*
 * Static helpers used across the app: they format durations as clock strings, clean HTML out of
 * text, build dialogs and email or launch intents, read and write small files, hash strings and
 * open links. The class holds no state. Values such as the publication id, update interval, app
 * name and colour are read on each call from UserPrefs, RemoteConfig, AppConfig and resources.
 * Most methods catch their own exceptions, print the stack trace and return null, zero, false or
 * an empty string, so callers must check for those results. launchUrl is the main way to open a
 * link: it tries a hosting activity, then a custom tab, then the in-app WebKit screen, in that
 * order.
 */
package com.calvabex.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.WebkitActivity;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.androidautodataloader.businessmodel.AndroidAutoDataLoader;
import com.calvabex.iap.IABConfig;
import com.calvabex.iap.IabHelper;
import com.calvabex.mflib_common.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static methods and no fields, so each call depends only on its arguments and the
 * preferences, remote config and resources it reads.
 */
public class Utils {

    /**
     * Takes a length in whole seconds and splits it into hours, minutes and seconds. For example,
     * 3725 gives 1, 2 and 5, which formats as "01:02:05", while 125 formats as "00:02:05" and is
     * shortened to "02:05".
     */
    public static String getDuration(int podcastDuration) {
        try {
            int hours = podcastDuration / 3600;
            int minutes = (podcastDuration % 3600) / 60;
            int seconds = podcastDuration % 60;
            String duration = String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds);
            // The length check means only a two-digit zero hour field is dropped. With 100 hours
            // or more the string is longer than 8 characters and is left whole.
            if (duration.length() == 8 && duration.startsWith("00:")) {
                duration = duration.substring(3);
            }
            return duration;
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Works in milliseconds, and the hour field is written only when it is non-zero. So 3,725,000
     * ms shows "01:02:05" and 125,000 ms shows "02:05".
     */
    public static void setTextViewTime(TextView textView, int durationInMillis) {
        try {
            long hours = TimeUnit.MILLISECONDS.toHours(durationInMillis);
            // Minutes and seconds are found by taking away the whole larger units already counted.
            // For 3,725,000 ms that is 62 total minutes minus 60, which gives 2, and 3725 seconds
            // minus 62*60, which gives 5.
            long minutes = TimeUnit.MILLISECONDS.toMinutes(durationInMillis) - TimeUnit.HOURS.toMinutes(hours);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(durationInMillis) - TimeUnit.MINUTES.toSeconds(minutes + (hours*60));

            // The Formatter writes into its own buffer, and toString below returns the formatted
            // text.
            Formatter formatter = new Formatter();
            if (hours > 0) {
                formatter.format("%02d:%02d:%02d", hours, minutes, seconds);
            } else {
                formatter.format("%02d:%02d", minutes, seconds);
            }
            String duration = formatter.toString();
            if (duration.length() == 8 && duration.startsWith("00:")) {
                duration = duration.substring(3);
            }
            final String durationToSet = duration;
            // Posting to the view's queue runs setText on the UI thread, so callers on background
            // threads can use this method. The lambda needs an effectively final copy of the
            // string.
            textView.post(() -> textView.setText(durationToSet));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Goes to the Crashlytics breadcrumb log, not logcat, with a prefix that makes entries read
     * like a debug-level line with tag MF.
     */
    public static void log(final String str) {
        FirebaseCrashlytics.getInstance().log("D/MF: " + str);
    }

    public static void log(final String tag, final String str) {
        FirebaseCrashlytics.getInstance().log("D/" + tag + ": " + str);
    }

    /**
     * Unlike log, this writes to logcat at debug level under a fixed tag and never reaches
     * Crashlytics.
     */
    public static void logPush(final String str) {
        Log.d("FCM-PUSH", str);
    }

    /**
     * The action is the package name plus a fixed suffix, so it is unique to this app. The same
     * suffix string is used as the extra's key, carrying the new on or off value.
     */
    public static void sendPushEnabledBroadcast(boolean enabled) {
        Intent intent = new Intent(MFApp.getContext().getPackageName() + ".WHIZ_PUSH_SETTING_UPDATED");
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(MFApp.getContext().getPackageName());
        intent.putExtra("WHIZ_PUSH_SETTING_UPDATED", enabled);
        MFApp.getContext().sendBroadcast(intent);
    }

    /**
     * Returns null for null or empty input. On an exception it returns the text as far as it was
     * transformed. For example, "&lt;p&gt;A\n\tB&lt;/p&gt;" becomes "<p>A\n\tB</p>", then
     * "A\n\tB", then "A  B", and finally "A B".
     */
    public static String stripHTMLTags(String xmlString) {
        if (TextUtils.isEmpty(xmlString)) return null;
        try {
            // Escaped angle brackets are decoded first so that escaped markup is also removed by
            // the tag pattern below.
            xmlString = xmlString.replaceAll("\\&lt;", "<");
            xmlString = xmlString.replaceAll("\\&gt;", ">");
            // The non-greedy pattern removes each tag on its own, so text between two tags on one
            // line is kept.
            xmlString = xmlString.replaceAll("\\<.*?\\>", "");
            xmlString = xmlString.replaceAll("<br/>", "");
            xmlString = xmlString.replaceAll("\\r", " ");
            xmlString = xmlString.replaceAll("\\n", " ");
            xmlString = xmlString.replaceAll("\\t", " ");
            xmlString = xmlString.replaceAll(" +", " ");
            xmlString = xmlString.trim();
            xmlString = xmlString.replaceAll("&apos;", "'");
            // Other HTML4 entities are decoded only after tags are stripped, so a decoded "&lt;"
            // in the text is not treated as markup.
            xmlString = StringEscapeUtils.unescapeHtml4(xmlString);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return xmlString;
    }

    /**
     * @param dip
     *            This method converts dp unit to equivalent pixels, depending on
     *            device density.
     */

    public static int scalePixels(final Context c, final float dip) {
        // Density is the number of pixels per dp, for example 1.5 on a medium-high density screen.
        float scale = c.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive values. For
        // example, 3dp at density 1.5 is 4.5 + 0.5, which gives 5.
        int pixels = (int) (dip * scale + 0.5f);
        return pixels;
    }

    /**
     * A resource id of zero or less means "no text", so passing 0 for btn2TextId leaves the
     * negative button text null. The strings are then handed to the String overload.
     */
    public static void showDialog(final Activity context, final int tId,
                                  final int mId, final int btn1TextId, final int btn2TextId, final Runnable btn1action,
                                  final Runnable btn2action) {
        final String title = tId > 0 ? context.getString(tId) : null;
        final String msg = mId > 0 ? context.getString(mId) : null;
        final String btn1Text = btn1TextId > 0 ? context.getString(btn1TextId) : null;
        final String btn2Text = btn2TextId > 0 ? context.getString(btn2TextId) : null;
        showDialog(context, title, msg, btn1Text, btn2Text, btn1action, btn2action);
    }

    /**
     * Shows a non-cancelable alert, so back presses and outside touches do not close it and the
     * user must press a button. Both buttons close the dialog, and a null action means the button
     * only closes it.
     */
    public static void showDialog(final Activity context, final String tId,
                                  final String mId, final String btn1Text, final String btn2Text, final Runnable btn1action,
                                  final Runnable btn2action) {
        // A listener is created only for a non-null action, so a missing Runnable is never run.
        DialogInterface.OnClickListener listener1 = null;
        if (btn1action != null)
            listener1 = (dialog, which) -> btn1action.run();
        DialogInterface.OnClickListener listener2 = null;
        if (btn2action != null)
            listener2 = (dialog, which) -> btn2action.run();
        try {
            AlertDialog.Builder adBuilder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
            // The message is trimmed to drop stray leading and trailing whitespace. If show fails,
            // for example on a finishing activity, the exception is caught and printed instead of
            // crashing.
            adBuilder.setTitle(tId).setMessage(mId != null ? mId.trim() : null)
                    .setPositiveButton(btn1Text, listener1)
                    .setNegativeButton(btn2Text, listener2)
                    .setCancelable(false).create().show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds an explicit ACTION_SEND intent aimed at the first app that handles ACTION_SENDTO for
     * the mailto address. Returns null when no app matches or when something fails.
     */
    public static Intent findEmailIntent(final String emailId, String subject, String emailBody) {
        Intent emailIntent = null;
        try {
            String mEmailData;
            // A null or empty address falls back to a fixed default mailto address.
            if (emailId == null || emailId.length() == 0) {
                mEmailData = "mailto:dev@mail.example";
            } else {
                // The prefix check ignores case, so "MAILTO:x" is kept as it is and "x" becomes
                // "mailto:x".
                if (!emailId.toLowerCase().startsWith("mailto:"))
                    mEmailData = "mailto:" + emailId;
                else
                    mEmailData = emailId;
            }
            Intent tmpEmailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(mEmailData));
            PackageManager pm = MFApp.getContext().getPackageManager();
            // MATCH_DEFAULT_ONLY keeps only activities that can handle the implicit intent as the
            // default choice.
            List<ResolveInfo> activityList = pm.queryIntentActivities(tmpEmailIntent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (activityList.size() > 0) {
                // Only index 0 is read, so the first app in the resolver's order is chosen.
                for (int i = 0; i < 1; i++) {
                    ResolveInfo app = activityList.get(i);
                    // Setting both the component and the package sends the intent straight to that
                    // app, with no chooser.
                    emailIntent = new Intent(Intent.ACTION_SEND, Uri.parse(mEmailData));
                    emailIntent.setComponent(new ComponentName(
                            app.activityInfo.packageName, app.activityInfo.name));
                    emailIntent.setPackage(app.activityInfo.packageName);

                    String uriText = mEmailData +
                            "?subject=" + (TextUtils.isEmpty(subject) ? "" : Uri.encode(subject)) +
                            "&body=" + (TextUtils.isEmpty(emailBody) ? "" : Uri.encode(emailBody));

                    Uri uri = Uri.parse(uriText);
                    emailIntent.setData(uri);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return emailIntent;
    }

    /**
     * Produces an ACTION_SEND intent whose data is the parsed raw URL, with no type or extras. If
     * parsing fails, the intent is still returned without data.
     */
    public static Intent createEmailIntent(String rawurl) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        Uri mEmailData;
        try {
            mEmailData = Uri.parse(rawurl);
            shareIntent.setData(mEmailData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shareIntent;
    }

    /**
     * Writes the text to a file in the app's private files directory and returns its absolute
     * path. It returns null on any failure, including a null content argument.
     */
    public static String createFile(Context context, String fileName, String content) {
        try {
            File file = new File(context.getFilesDir(), fileName);
            try (FileWriter writer = new FileWriter(file)) {
                // FileWriter replaces any existing file with the same name. The try-with-resources
                // block closes the writer even when the write fails.
                writer.write(content, 0, content.length());
                writer.flush();
            }
            // The path is returned only after the writer has been closed.
            return file.getAbsolutePath();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the whole file as text with the platform's default charset.
     */
    public static String getFileContentAsText(File file) throws Exception {
        try {
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    // readLine drops line endings and none are added back, so "a\nb" comes back as
                    // "ab".
                    sb.append(line);
                }
                return sb.toString();
            }
        } catch (Exception r) {
            r.printStackTrace();
            // Unlike most helpers here, failures are printed and then rethrown to the caller.
            throw r;
        }
    }

    /**
     * Returns null when the configured key is null or empty, or when building the config throws,
     * so callers must null-check the helper.
     */
    public static IabHelper getIabHelper(Context c) {
        IabHelper helper = null;
        try {
            IABConfig config = new IABConfig(c);
            String base64GoogleLicenseKey = config.getGoogleLicenseKey();
            log("Creating IAB helper.");
            // An empty key is treated the same as a missing one.
            if (base64GoogleLicenseKey != null && base64GoogleLicenseKey.length() != 0) {
                helper = new IabHelper(c, base64GoogleLicenseKey);
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
        return helper;
    }

    /**
     * Returns the device's address as text only while the active network is connected. It returns
     * null otherwise or on failure.
     */
    public static String getDeviceIpAddress(Context context) {
        try {
            ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conman.getActiveNetworkInfo();
            // With no active network, or one that is not connected, the method falls through to
            // return null.
            if (netInfo != null && netInfo.isConnected()) {
                if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    // The address is stored with the first octet in the lowest byte
                    int ip = wifiInfo.getIpAddress();
                    // Each byte is shifted down and masked to get one octet. For example,
                    // 0x0100A8C0 gives C0, A8, 00 and 01, which reads as 192.168.0.1.
                    return (ip & 0xff) + "."
                            + (ip >> 8 & 0xff) + "."
                            + (ip >> 16 & 0xff) + "."
                            + (ip >> 24 & 0xff);
                } else {
                    // On non-Wi-Fi networks the first non-loopback address found across all
                    // interfaces is returned, in enumeration order. It can be an IPv4 or IPv6
                    // address.
                    for (Enumeration<NetworkInterface> en = NetworkInterface
                            .getNetworkInterfaces(); en.hasMoreElements(); ) {
                        NetworkInterface intf = en.nextElement();
                        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            // Loopback addresses are skipped because they only reach the device
                            // itself.
                            if (!inetAddress.isLoopbackAddress()) {
                                return inetAddress.getHostAddress();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Expands a bit.ly link through the expand endpoint and token stored in resources. It returns
     * the long URL, or null when the link is not a bit.ly link, the token is empty, the reply is
     * not 200, or any step fails.
     */
    public static String getExpandedBitlyURL(Context context, String shortURL) {
        // shortURL must not be null, because contains is called before any exception handling.
        if (shortURL.contains("bit.ly") == false)
            return null;
        HttpsURLConnection conn = null;
        try {
            // An empty token resource turns expansion off entirely.
            String accessToken = context.getResources().getString(R.string.bitlyAccessToken);
            if (accessToken == null || accessToken.length() == 0)
                return null;
            String expandURL = context.getResources().getString(R.string.bitlyExpandUrl);
            // The request body is form-style text with the token and the short URL as two
            // parameters.
            String parameters = "access_token=" + accessToken + "&shortUrl=" + shortURL;
            URL url = new URL(expandURL);
            conn = (HttpsURLConnection) url.openConnection();
            // Connecting is limited to 8 seconds.
            conn.setConnectTimeout(8000);
            conn.setRequestMethod("POST");
            OutputStream o = conn.getOutputStream();
            o.write(parameters.getBytes());
            o.flush();
            o.close();
            InputStream inputStream = conn.getInputStream();
            int responseCode = conn.getResponseCode();
            // Only an HTTP 200 reply is parsed; any other code falls through to return null.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                BufferedReader rd = new BufferedReader(new InputStreamReader(
                        inputStream, StandardCharsets.UTF_8));
                // Only the first line of the reply is read, so the JSON is expected to arrive on a
                // single line.
                String source = rd.readLine();
                try {
                    JSONObject jsonResponse = new JSONObject(source);
                    JSONObject data = jsonResponse.getJSONObject("data");
                    JSONArray array = data.getJSONArray("expand");
                    // The first entry of data.expand holds the result. optString returns an empty
                    // string, not null, when long_url is missing.
                    return array.getJSONObject(0).optString("long_url");
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (inputStream != null)
                        inputStream.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The connection is always disconnected, whatever the outcome.
            if (conn != null)
                conn.disconnect();
        }
        return null;
    }

    /**
     * Returns the name of the first account of type "com.google", or null when there are none or
     * when the lookup throws.
     */
    public static String getPrimaryGoogleAccount(Activity context) {
        try {
            AccountManager manager = AccountManager.get(context);
            Account[] accounts = manager.getAccountsByType("com.google"); //$NON-NLS-1$ //$NON-NLS-2$
            int size = accounts.length;
            if (size == 0) {
                return null;
            }
            // "Primary" here just means the first entry in the array the account manager returns.
            return accounts[0].name;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the integer versionCode of this app's own package, and returns 0 only if the package
     * cannot be found.
     */
    public static int getAppVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Decides whether more than the configured interval, in minutes, has passed since
     * lastUpdateTimeInMillis. For example, with 30 minutes the limit is 1800 seconds, so 1801
     * seconds elapsed gives true and exactly 1800 gives false.
     */
    public static boolean isUpdateNeeded(long lastUpdateTimeInMillis) {
        long currTime = new Date().getTime();
        int interval = UserPrefs.getUpdateInterval();
        // A stored interval of zero or less is replaced by the resource default. The default is
        // saved back so later calls use the stored value.
        if (interval <= 0) {
            interval = MFApp.getContext().getResources().getInteger(R.integer.updateInterval);
            UserPrefs.setUpdateInterval(interval);
        }
        interval = 60 * interval;    //Minutes to seconds
        // Integer division drops partial seconds. A last-update time in the future gives a
        // negative count, so the result is false.
        long seconds = (currTime - lastUpdateTimeInMillis) / 1000;
        return (seconds > interval);
    }

    /**
     * Opens the system settings page for this app's notification channel. Failures to start, such
     * as no matching settings screen, are printed and not thrown.
     */
    public static void openSystemNotificationSettings(Context context) {
        try {
            String notifChanneId;
            // The channel is chosen by the custom-sound flag: one resource string or the other is
            // used as the channel id.
            boolean useCustomSound = context.getResources().getBoolean(R.bool.customNotificationSound);
            if (useCustomSound) {
                notifChanneId = context.getString(R.string.notifCustomSoundChannelId);
            } else {
                notifChanneId = context.getString(R.string.notificationChannelName);
            }
            // This action shows one channel's settings, so the id must match a channel the app has
            // created.
            Intent settingsIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            settingsIntent.putExtra(Settings.EXTRA_CHANNEL_ID, notifChanneId);
            context.startActivity(settingsIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the WebView's public onPause through reflection. Any failure, including a null
     * webView, is ignored without logging.
     */
    public static void pauseWebviewMediaPlayback(WebView webView) {
        try {
            Class x = Class.forName("android.webkit.WebView");
            Method WebView_onPause = x.getMethod("onPause", (Class[]) null);
            WebView_onPause.invoke(webView, (Object[]) null);
        } catch (Exception ex) {
        }
    }

    /**
     * Counterpart of pauseWebviewMediaPlayback that calls onResume the same way and also ignores
     * every failure.
     */
    public static void resumeWebviewMediaPlayback(WebView webView) {
        try {
            Class x = Class.forName("android.webkit.WebView");
            Method WebView_onResume = x.getMethod("onResume", (Class[]) null);
            WebView_onResume.invoke(webView, (Object[]) null);
        } catch (Exception ex) {
        }
    }

    /**
     * Turns blank or placeholder text into null. For example, null, "  " and "NULL" all give null,
     * while " x " is returned untrimmed.
     */
    public static String getValidString(String str) {
        if (str == null || TextUtils.isEmpty(str.trim()) || str.equalsIgnoreCase("null")) {
            return null;
        }
        return str;
    }

    /**
     * True when the configured about text is neither null nor empty; the context argument is not
     * read.
     */
    public static boolean isAboutTextAvailable(Context context) {
        return !TextUtils.isEmpty(AppConfig.getAboutText());
    }

    /**
     * A non-zero PubId from remote config wins; zero falls back to the id saved in user
     * preferences.
     */
    public static int getCurrentPubId() {
        int pid = (int) RemoteConfig.getLong("PubId");
        if (pid == 0) {
            pid = UserPrefs.getCurrentPubId();
        }
        return pid;
    }

    /**
     * Starts this app's launcher activity again with CLEAR_TOP, so an existing copy in the task is
     * brought forward with the activities above it removed. It does nothing when the package has
     * no launch intent.
     */
    public static void restartApp(Context context) {
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * When remote config has a positive GroupId, the paper name is wrapped with the app name, as
     * in "AppName (Paper)". Otherwise the paper name is returned as is.
     */
    public static String getAppName(final Context context) {
        String paperName = AppConfig.getPaperName();
        long gid = RemoteConfig.getLong("GroupId");
        if (gid > 0) {
            paperName = context.getString(R.string.appName) + " (" + paperName + ")";
        }
        return paperName;
    }

    /**
     * Opens the URL in a custom tab themed with the app colour and returns true. It returns false
     * on any exception so that launchUrl can fall back to the WebKit screen.
     */
    private static boolean openInChromeCustomTab(final Context context, final String url) {
        try {
            Uri uri = Uri.parse(url);
            int tbColor = AppConfig.getAppColorScheme();
            // A colour of 0 would be fully transparent, so opaque black is used instead.
            if (tbColor == 0) {
                tbColor = 0xFF000000;
            }
            // The toolbar colour is used for both the dark and light schemes, while the default
            // scheme sets only the navigation bar colour.
            CustomTabColorSchemeParams colorScheme = new CustomTabColorSchemeParams.Builder().setToolbarColor(tbColor)
                    .build();
            CustomTabColorSchemeParams navbarScheme = new CustomTabColorSchemeParams.Builder().setNavigationBarColor(tbColor)
                    .build();
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            CustomTabsIntent customTabsIntent = builder.setStartAnimations(context, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                    .setExitAnimations(context, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                    .setUrlBarHidingEnabled(true)
                    .setCloseButtonIcon(BitmapFactory.decodeResource(
                            context.getResources(), R.drawable.baseline_arrow_back_white_24dp))
                    .setColorScheme(CustomTabsIntent.COLOR_SCHEME_SYSTEM)
                    .setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_DARK, colorScheme)
                    .setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_LIGHT, colorScheme)
                    .setDefaultColorSchemeParams(navbarScheme)
                    .setShowTitle(true)
                    .build();
            // Starting an activity from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            customTabsIntent.launchUrl(context, uri);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * The url argument is used as a package name and opened as a store details link.
     */
    private static void navigateToPlayStore(Context context, final String url) {
        try {
            final String appPackageName = url;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + appPackageName));
            context.startActivity(intent);
        } catch (Exception ex) {
            // When no app handles the market scheme, starting the activity throws and a short
            // toast is shown instead.
            Toast.makeText(context, "No App can perform this action", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * getPackageInfo throws when the package is not found, which this method reports as false.
     */
    private static boolean isAppInstalled(Context context, String uri) {
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Treats url as a package name: it starts that app if it is installed, and otherwise opens its
     * store page. It returns early for null or empty input.
     */
    public static void launchApp(Context context, String url) {
        if (TextUtils.isEmpty(url))
            return;
        // An installed app with no launcher activity gives a null intent, and then nothing
        // happens.
        if (isAppInstalled(context, url) == true) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(url);
            if (intent != null) {
                context.startActivity(intent);
            }
        } else {
            navigateToPlayStore(context, url);
        }
    }

    /**
     * Same as the five-argument version with fromDeepLink set to false.
     */
    public static void launchUrlInWebkit(final Context context, final String url, String title, String section) {
        launchUrlInWebkit(context, url, title, section, false);
    }

    /**
     * Opens the URL in WebkitActivity, passing the URL, title, section and deep-link flag as
     * extras.
     */
    public static void launchUrlInWebkit(final Context context, final String url, String title, String section, boolean deeplink) {
        // The page view is logged before the activity starts, so it is counted even if the start
        // fails.
        AnalyticsManager.logPageView(context, title, url, section, "");
        Intent intent = new Intent(context, WebkitActivity.class);
        intent.putExtra("WebKitUrl", url);
        intent.putExtra("Title", title);
        intent.putExtra("Section", section);
        intent.putExtra("fromDeepLink", deeplink);
        // CLEAR_TOP is always set, and NEW_TASK is added only when the context is not an Activity.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        context.startActivity(intent);
    }

    /**
     * Picks how to open a link. A link on the publisher's own host skips both browser routes and
     * goes straight to WebkitActivity. Otherwise it tries the hosting activity's launchWebContent,
     * then a custom tab if the UseCustomTabs remote flag is on, then WebkitActivity. Each route
     * logs one page view.
     */
    public static void launchUrl(final Context context, final String url, final String title, final String section) {
        String publisherUrl = AppConfig.getPublisherWebsite();
        boolean deepLinkEnabled = context.getResources().getBoolean(R.bool.enableAppDeepLinks);
        boolean autoOpenEnabled = false;
        // Host matching is tried only when deep links are turned on and a publisher website is
        // set; a parse failure leaves matching off.
        if (deepLinkEnabled && publisherUrl != null && publisherUrl.length() > 0) {
            try {
                Uri uri = Uri.parse(publisherUrl);
                String publisherHost = uri.getHost();
                if (!TextUtils.isEmpty(publisherHost)) {
                    uri = Uri.parse(url);
                    String host = uri.getHost();
                    // The hosts match when they are equal or when either contains the other. For
                    // example, publisher host "news.example" matches link host "m.news.example".
                    if (!TextUtils.isEmpty(host) &&
                            (publisherHost.equals(host) ||
                                    publisherHost.contains(host) ||
                                    host.contains(publisherHost))) {
                        autoOpenEnabled = true;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        boolean success = false;
        // A publisher-host link bypasses both browser routes and falls through to WebkitActivity
        // below.
        if (autoOpenEnabled == false) {
            // On success the page view is logged here and the method returns at once, so it is not
            // logged twice.
            if (context instanceof MFFragmentActivity) {
                success = ((MFFragmentActivity) context).launchWebContent(url, title, section);
                if (success) {
                    AnalyticsManager.logPageView(context, title, url, section, "");
                    Log.d("Utils.launchUrl()", "Opened in chrome custom tabs with prior warmup");
                    return;
                }
            }
            if (!success) {
                // Custom tabs are used only when remote config turns them on.
                boolean enabled = RemoteConfig.getBoolean("UseCustomTabs");
                if (enabled) {
                    Log.d("Utils.launchUrl()", "Fallback to direct intent without warmup");
                    success = openInChromeCustomTab(context, url);
                }
            }
        }
        // Reached when neither route succeeded or when the host matched. WebkitActivity then logs
        // the page view itself, while the custom-tab success is logged in the else branch.
        if (success == false) {
            Log.d("Utils.launchUrl()", "Fallback to in-app webkit");
            launchUrlInWebkit(context, url, title, section);
        } else {
            AnalyticsManager.logPageView(context, title, url, section, "");
        }
    }

    /**
     * Returns true only when the GPS provider is on. Otherwise it returns false and shows a dialog
     * on the UI thread whose OK button opens the location settings. The context must be an
     * Activity, or the cast throws and false is returned.
     */
    public static boolean isLocationAvailable(final Context context) {
        try {
            final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Only the GPS provider is checked; network-based location is not considered.
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return true;
            } else {
                // The settings screen opens only if the user presses OK; Cancel has a null action.
                Runnable sttingsAction = () -> context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                ((Activity) context).runOnUiThread(() -> showDialog((Activity) context,
                        R.string.enableLocationPromptTitle, R.string.enableLocationPrompt,
                        android.R.string.ok, android.R.string.cancel, sttingsAction, null));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the SHA-1 of the UTF-8 bytes as 40 lowercase hex characters. A null input throws.
     */
    public static String getSHA1Hash(String toHash)
            throws NoSuchAlgorithmException {
        String hash = null;
        byte[] bytesOfMessage = toHash.getBytes(StandardCharsets.UTF_8);
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] theDigest = md.digest(bytesOfMessage);
        StringBuilder sb = new StringBuilder();
        for (byte c : theDigest) {
            // Adding 0x100 forces three hex digits, and substring(1) keeps the last two with a
            // leading zero. For example, byte 0x0A gives 266, written "10a", which becomes "0a".
            sb.append(Integer.toString((c & 0xff) + 0x100, 16).substring(1));
        }
        hash = sb.toString();
        return hash;
    }

    /**
     * Returns the MD5 of the input's bytes in the platform default charset as 32 lowercase hex
     * characters. It returns an empty string if MD5 is unavailable.
     */
    public static String getMD5Hash(String inputString) {
        byte[] hash = null;
        try {
            hash = MessageDigest.getInstance("MD5").digest(inputString.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Values below 0x10 would give one hex digit, so a zero is added first. For example,
            // byte 0x05 becomes "05".
            if ((b & 0xFF) < 0x10) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Free space on the data partition, in whole MiB. The raw byte count is written to the
     * Crashlytics log first.
     */
    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        long availableSize = availableBlocks * blockSize;
        Utils.log("Available Memory=" + availableSize);
        // Integer division rounds down. For example, 5,000,000 bytes gives 4.
        return availableSize / (1024 * 1024);
    }

    /**
     * Parses text such as "2000-01-02 03:04:05" into a Timestamp. It returns null for null input
     * or any text that does not match the yyyy-mm-dd hh:mm:ss[.fffffffff] pattern.
     */
    public static Timestamp stringToTimestamp(String source) {
        Timestamp result = null;
        if (source != null) {
            try {
                // valueOf throws IllegalArgumentException on a bad format, which is caught here.
                result = Timestamp.valueOf(source);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Adds the user's authorisation state as an auth=1 or auth=0 query parameter and hands the URL
     * to a new AndroidAutoDataLoader. Null or empty URLs are ignored.
     */
    public static void fetchAndroidAutoData(String url) {
        if (!TextUtils.isEmpty(url)) {
            try {
                Uri uri = Uri.parse(url);
                Set<String> keys = uri.getQueryParameterNames();
                String suffix = "?";
                if (keys != null && keys.size() != 0) {
                    suffix = "&";
                }
                suffix += "auth=" + (UserPrefs.getAuthorisation() ? "1" : "0");
                AndroidAutoDataLoader dataLoader = new AndroidAutoDataLoader(MFApp.getContext());
                // The loader is built with the application context, so it does not hold on to any
                // activity.
                dataLoader.getDataFromServer(url + suffix, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
