/*
 * Stores the user's do-not-sell choice and handles requests to review or delete their data.
 * setOptInPrefs writes three values into the default SharedPreferences and sets Facebook's data
 * processing options. getSettings reads those values back with opted-in defaults, and
 * setDefaultsForAppStart uses them to reapply Facebook's limited data use at launch. A data
 * request first fetches two Firebase identifiers asynchronously, then composes an email. For
 * deletions it also queues a WorkManager job whose CCPADataUploader posts the same identifiers as
 * JSON to a configured URL.
 */
package com.calvabex.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.preference.PreferenceManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.facebook.ads.AdSettings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.mflib_common.R;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for the CCPA privacy settings of the user and for data requests
 */
public class CCPAHelper {
    /**
     * IAB US Privacy strings stored under IABUSPrivacy_String; OPT_IN is also what getSettings
     * returns before any choice has been saved.
     */
    private final static String OPT_IN = "1YNN";
    private final static String OPT_OUT = "1YYN";
    private final static String CCPA_NA = "1---";

    /**
     * Immutable snapshot of the three stored values: rdpValue as 1 or 0, the IAB string, and the
     * opt-out flag stored as the text "true" or "false".
     */
    public static class Settings {
        public final int rdpValue;
        public final String iabValue;
        public final String taboolaCdnsValue;

        public Settings(int rdpValue, String iabValue, String taboolaCdnsValue) {
            this.rdpValue = rdpValue;
            this.iabValue = iabValue;
            this.taboolaCdnsValue = taboolaCdnsValue;
        }
    }

    /**
     * optOut true means the user chose do-not-sell. Each branch logs the choice to both analytics
     * services, writes all three keys, and updates Facebook's options right away; the stored keys
     * are read later through getSettings.
     */
    public static void setOptInPrefs(boolean optOut) {
        Context context = MFApp.getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // Set opt in/out value for Taboola
        editor.putString("cdns", String.valueOf(optOut));


        if (optOut) {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("CCPA")
                    .add(FBAnalytics.Param.CCPA_ITEM, "DNS ON").build());
            WhizGoogleAnalytics.logEvent("CCPA", "Selection", "DNS ON");

            // Set opt out for Google
            editor.putInt("gad_rdp", 1);

            // Set opt in/out for IAB
            editor.putString("IABUSPrivacy_String", OPT_OUT);
            // Turns on limited data use with explicit country and state codes, unlike the 0, 0
            // passed at app start.
            AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 1, 1000);
        } else {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("CCPA")
                    .add(FBAnalytics.Param.CCPA_ITEM, "DNS OFF").build());
            WhizGoogleAnalytics.logEvent("CCPA", "Selection", "DNS OFF");

            // Set opt in for Google
            editor.putInt("gad_rdp", 0);

            // Set opt in/out for IAB
            editor.putString("IABUSPrivacy_String", OPT_IN);
            // An empty options array clears limited data use for a user who opted back in.
            AdSettings.setDataProcessingOptions(new String[]{});
        }

        // commit writes synchronously, so a getSettings call made right afterwards sees the new
        // values.
        editor.commit();

    }

    /**
     * The two identifier lookups run one after the other, and each falls back to "NOT FOUND" on
     * failure, so the email step is always reached.
     */
    public static void sendDataRequestEmail(final Context context, final boolean deleteRequest) {
        // Get FAID and when the value is received, send the email
        FirebaseAnalytics.getInstance(MFApp.getContext())
                .getAppInstanceId()
                .addOnCompleteListener(task -> {
                    String faid;
                    if (task.isSuccessful()) {
                        faid = task.getResult();
                    } else {
                        faid = "NOT FOUND";
                    }

                    // Get FIID at the same time
                    FirebaseInstallations.getInstance().getId().addOnCompleteListener(task1 -> {
                        String fiid;
                        if (task1.isSuccessful()) {
                            fiid = task1.getResult();
                        } else {
                            fiid = "NOT FOUND";
                        }

                        // The email is built before the Firebase installation is deleted, so it
                        // carries the FIID that existed when the request was made.
                        sendDataRequestEmail(faid, fiid, context, deleteRequest);

                        if (deleteRequest) {
                            FirebaseInstallations.getInstance().delete()
                                    .addOnSuccessListener(aVoid -> Log.i("MF", "Firebase data successfully deleted"))
                                    .addOnFailureListener(e -> {
                                        Log.i("MF", "ERROR deleting Firebase data...");
                                        e.printStackTrace();
                                    });
                        }
                    });
                });
    }

    private static void sendDataRequestEmail(String faid, String fiid, Context context, final boolean deleteRequest) {

        //Show app chooser dialog
        String emailAddress = AppConfig.getCcpaEmail();
        // Produces, for example, "Delete My Data: " or "Request My Data: " followed by the app
        // name.
        String subject = String.format("%s: %s", (deleteRequest ? "Delete" : "Request") + " My Data", Utils.getAppName(context));
        String pushToken = UserPrefs.getPushToken();
        // An optional line becomes an empty string when its token is missing, so the email leaves
        // it out instead of printing an empty label.
        String pushTokenFbLine = TextUtils.isEmpty(pushToken) ? "" : "\nTokenFB: " + pushToken;
        String pushTokenUa = UserPrefs.getUAChannelID();
        String pushTokenUaLine = TextUtils.isEmpty(pushTokenUa) ? "" : "\nTokenUA: " + pushTokenUa;
        String ga_id = WhizGoogleAnalytics.getClientId();
        String faidLine = "\n\nFAID: " + faid;
        String fiidLine = "\n\nFIID: " + fiid;
        String ga_id_line = TextUtils.isEmpty(ga_id) ? "" : "\nGAID: " + ga_id;
        // CAU is true when either stored flag, isCCPAAccpeted or isCCPADeviceInCA, is true.
        boolean reachOrAi = UserPrefs.isCCPAAccpeted() || UserPrefs.isCCPADeviceInCA();

        // Only deletion requests send data to the server; review requests go by email alone.
        if (deleteRequest) {
            // Create the JSON data sent to the server (if enabled); the same data is also written to the email
            JSONObject ccpaData = new JSONObject();
            // A JSONException stops the puts partway through, but the partly filled object is
            // still passed to sendDataToWhiz.
            try {
                ccpaData.put("App Name", Utils.getAppName(context));
                ccpaData.put("App Version", context.getString(R.string.appVersionString));
                ccpaData.put("PubID", String.valueOf(Utils.getCurrentPubId()));
                ccpaData.put("TokenFB", pushToken);
                ccpaData.put("TokenUA", pushTokenUa);
                ccpaData.put("GAID", ga_id);
                ccpaData.put("FAID", faid);
                ccpaData.put("FIID", fiid);
                ccpaData.put("CAU", reachOrAi);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Sending the data to Whiz backend, if enabled
            sendDataToWhiz(ccpaData);
        }

        // The block under the DO NOT MODIFY marker repeats the identifiers placed in the JSON,
        // plus the OS and device model.
        String mailMessage = "Hi,\n" +
                "I would like to " + (deleteRequest ? "DELETE" : "REVIEW") + " my data collected by " + Utils.getAppName(context) + ".\n\n" +
                "My zipcode: <enter your zipcode>\n\n" +
                "<--ENTER ANY OTHER FEEDBACK BELOW-->\n\n\n" +
                "<< APP INFORMATION BELOW. DO NOT MODIFY >>\n\n\n" +
                Utils.getAppName(context) + " Android Version: " + context.getString(R.string.appVersionString) + "\n" +
                "System OS Version: " + android.os.Build.VERSION.RELEASE + " (" + android.os.Build.DISPLAY + ")\n" +
                "Device Model: " + android.os.Build.MANUFACTURER + " (" + android.os.Build.MODEL + ")" +
                pushTokenFbLine +
                pushTokenUaLine +
                faidLine +
                fiidLine +
                ga_id_line +
                "\nCAU: " + reachOrAi;

        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("CCPA")
                .add(FBAnalytics.Param.CCPA_ITEM, (deleteRequest ? "Delete" : "Request") + " My Data").build());
        WhizGoogleAnalytics.logEvent("CCPA", "Selection", (deleteRequest ? "Delete" : "Request") + " My Data");

        // The intent from Utils.findEmailIntent is tried first; a null intent or any exception
        // leaves this flag false and falls through to a generic send chooser.
        boolean launchedDefaultAppChooser = false;
        try {
            Intent emailChooserIntent = Utils.findEmailIntent(AppConfig.getCcpaEmail(), subject, mailMessage);
            if (emailChooserIntent != null) {
                context.startActivity(emailChooserIntent);
                launchedDefaultAppChooser = true;
            }
        } catch (ActivityNotFoundException e) {
            //handle graciously
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!launchedDefaultAppChooser) {

            Intent emailIntent = new Intent(Intent.ACTION_SEND);

            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, mailMessage);

            // The message/rfc822 type targets apps that handle email; the chooser title reads
            // "Request My Data" for deletions as well.
            emailIntent.setType("message/rfc822");

            context.startActivity(Intent.createChooser(emailIntent, "Request My Data"));
        }
    }


    private static void sendDataToWhiz(JSONObject ccpaData) {
        // Check if the functionality is enabled
        if (!AppConfig.isCCPAEnabled() || TextUtils.isEmpty(AppConfig.getCcpaDataUrl())) {
            return;
        }

        Data.Builder data = new Data.Builder();
        data.putString("URL", AppConfig.getCcpaDataUrl());
        data.putString("CCPA-DATA", ccpaData.toString());

        // The job waits until a network connection is available, so a request made while offline
        // is uploaded later.
        Constraints myConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest uploadWorkRequest =
                new OneTimeWorkRequest.Builder(CCPADataUploader.class)
                        .setConstraints(myConstraints)
                        .setInputData(data.build())
                        .build();

        WorkManager.getInstance(MFApp.getContext()).enqueue(uploadWorkRequest);
    }

    /**
     * Returns null when CCPA is disabled, so callers must check for it. Missing keys default to
     * the opted-in state: rdp 0, OPT_IN and "false".
     */
    public static Settings getSettings() {
        if (!AppConfig.isCCPAEnabled()) {
            return null;
        }

        String defaultCdns = String.valueOf(false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MFApp.getContext());
        int rdp = prefs.getInt("gad_rdp", 0);
        String usPrivacy = prefs.getString("IABUSPrivacy_String", OPT_IN);
        String cdns = prefs.getString("cdns", defaultCdns);

        return new Settings(rdp, usPrivacy, cdns);
    }

    public static void setDefaultsForAppStart() {
        Settings settings = CCPAHelper.getSettings();

        // Limited data use is applied when CCPA is disabled as well as when the user has opted
        // out.
        if (settings == null || (settings.rdpValue == 1)) {
            // Facebook: enable Limited Data Use ("LDU") so they don't serve personalized ads.
            // Country and state set to 0 let Facebook identify them from the device location.
            AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 0, 0);
        }
    }

    public static class CCPADataUploader extends Worker {
        @SuppressWarnings("WeakerAccess")
        public CCPADataUploader(Context context, WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @Override
        public Worker.Result doWork() {
            String url = getInputData().getString("URL");
            String data = getInputData().getString("CCPA-DATA");
            RequestBody body = RequestBody.create(data.getBytes(StandardCharsets.UTF_8), MediaType.parse("application/json"));

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .header("Content-Type", "application/json")
                    .post(body)
                    .build();

            Response response = null;

            try {
                // execute blocks until the response arrives, which WorkManager allows because
                // doWork runs on a background thread.
                response = client.newCall(request).execute();
                Utils.log("CCPADataUploader::" + response.toString());
                // Closing releases the connection; the status code can still be read afterwards.
                response.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Only status 200 counts as success. Any other code, including other 2xx codes, and
            // any IO error return failure, which WorkManager does not retry.
            if (response != null && response.code() == 200) {
                // Indicate whether the work finished successfully with the Result
                return Worker.Result.success();
            }

            return Worker.Result.failure();
        }
    }
}
