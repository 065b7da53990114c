package com.calvabex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Wraps the Play in-app update flow. It limits checks to one per configured number of days, picks
 * an immediate or flexible update, and offers installation once a flexible download has finished.
 */
public class AppUpdateHelper {

    private final int RETRY_ON_FAILURE = 3;
    private final int APP_UPDATE_CHECK_INTERVAL = 1; //Every 1 day
    private int updateRequestNumber;

    public static final String ACTION_APP_UPDATE_DOWNLOADED = "ACTION_APP_UPDATE_DOWNLOADED";

    private AppUpdateManager appUpdateManager;

    public AppUpdateHelper() {
        updateRequestNumber = 0;
        appUpdateManager = null;
    }

    /**
     * We specify the number of days since last update check. This method checks if an update shall be done.
     *
     * @param context Context
     * @return updated status
     */
    private boolean shallCheckAppUpdate(Context context) {
        // The interval is counted in whole days. The stored date is only written after an update
        // flow has been started.
        long updateCheckedDate = UserPrefs.getAppUpdateCheckedDate();

        long interval = RemoteConfig.getLong("AppUpdateCheckInterval");
        // A remote value of 0 falls back to the one-day default. Any other value, including a
        // negative one, is used as it is.
        if (interval == 0) {
            interval = APP_UPDATE_CHECK_INTERVAL;
        }

        Date date = new Date();
        long diff = date.getTime() - updateCheckedDate; //result in millis
        // The conversion truncates. For example, 47 hours gives 1 day and 23 hours gives 0, so
        // with the default interval a check runs only after a full 24 hours. A clock set backwards
        // gives a negative count and no check.
        long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

        if (days >= interval) {
            return true;
        }

        return false;
    }

    /**
     * Check if Google Play App Update is Available (check only on certain conditions defined by developer)
     *
     * @param context Context. Must be an instance of Activity
     */
    public void checkForUpdate(Context context) {
        //Only perform app update check if activity is SectionFrontActivity
        if (!(context instanceof SectionFrontActivity)) {
            // Beyond limiting where checks happen, this guarantees that the casts to
            // InstallStateUpdatedListener and Activity below are applied only to a
            // SectionFrontActivity.
            return;
        }

        if (!shallCheckAppUpdate(context)) {
            return;
        }

        // Creates instance of the manager once, so later checks register the same listener on it
        // and not another copy on a new manager.
        if (appUpdateManager == null) {
            appUpdateManager = AppUpdateManagerFactory.create(context);
        }
        // Registers the listener; unregisterListener lets it go when the activity is destroyed.
        appUpdateManager.registerListener((InstallStateUpdatedListener) context);

        // Checks whether the platform allows the specified type of update,
        // and current version staleness.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            // startUpdateFlowForResult throws the checked SendIntentException. Nothing else is
            // caught here.
            try {
                //Check if update is available
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    Utils.log("Update is available");

                    // The update is "Immediate" when the available version code is at or below the
                    // configured blocking version code and that update type is allowed
                    int updateType = (isBlockingUpdate(appUpdateInfo)) ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE;

                    // Request the update.
                    if (appUpdateInfo.isUpdateTypeAllowed(updateType)) {
                        // Request codes 105 (flexible) and 106 (immediate) are what the activity's
                        // result handler receives. Code 106 is also reused when resuming an
                        // immediate update in checkIfAppUpdateIsPending.
                        Utils.log("Downloading update");

                        // Configure requestCode to listen for the activity result
                        int requestCode = (updateType == AppUpdateType.FLEXIBLE) ? 105 : 106;

                        // Fire upgrade process
                        appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                updateType,
                                (Activity) context,
                                requestCode);

                        // The date is stored only when a flow was actually started. If no allowed
                        // update exists, the next call checks again rather than waiting a full
                        // interval.
                        UserPrefs.setAppUpdateCheckedDate(new Date().getTime());
                    }
                }
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        });

    }

    public void unregisterListener(InstallStateUpdatedListener listener) {
        if (appUpdateManager != null) {
            appUpdateManager.unregisterListener(listener);
        }
    }

    /**
     * Determines if an update should be a blocking update or not
     * @param appUpdateInfo info of the available update
     * @return boolean
     */
    private boolean isBlockingUpdate(AppUpdateInfo appUpdateInfo) {
        int availableVersion = appUpdateInfo.availableVersionCode();

        String codeToEnableBlockUpdate = RemoteConfig.getString("AndroidBlockingUpdateVersionCode");
        // An empty or unparsable remote value leaves 0. Play version codes are positive, so no
        // update then counts as blocking.
        int updateAllowBefore = 0;
        if (!TextUtils.isEmpty(codeToEnableBlockUpdate)) {
            try {
                updateAllowBefore = Integer.parseInt(codeToEnableBlockUpdate);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // Example: with a remote value of "250", available version 248 is immediate (if allowed)
        // and 251 is flexible.
        return (availableVersion <= updateAllowBefore && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE));
    }

    /**
     * Resumes an immediate update that was left in progress, or shows the install prompt again
     * once a flexible download has completed.
     */
    public void checkIfAppUpdateIsPending(Context context, View rootView) {
        // The manager is created lazily because checkForUpdate may have returned early and never
        // created it.
        if (appUpdateManager == null) {
            appUpdateManager = AppUpdateManagerFactory.create(context);
        }

        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            try {
                if (isBlockingUpdate(appUpdateInfo)) {
                    // This state means an immediate flow was started earlier and left unfinished.
                    // Restarting it keeps the blocking update screen in place.
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                        appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.IMMEDIATE,
                                (Activity) context,
                                106);
                    }
                } else {
                    if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                        popupSnackbarForCompleteUpdate(context, rootView);
                    }
                }
            } catch (Exception e) {
                // Any failure here, including a context that is not an Activity, is only logged.
                e.printStackTrace();
            }
        });
    }

    /**
     * LENGTH_INDEFINITE keeps the prompt visible until the user acts. completeUpdate installs the
     * downloaded flexible update and restarts the app.
     */
    public void popupSnackbarForCompleteUpdate(Context context, View rootView) {
        if (appUpdateManager == null) {
            appUpdateManager = AppUpdateManagerFactory.create(context);
        }

        // Posting runs the snackbar code on the view's UI thread message queue, whatever thread
        // called this method.
        rootView.post(
                () -> {
                    String message = context.getString(R.string.install_update_message);

                    Snackbar.make(
                            rootView,
                            message,
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction(
                                    "INSTALL",
                                    view -> {
                                        // Triggers the completion of the update of the app for the
                                        // flexible flow.
                                        appUpdateManager.completeUpdate();
                                    })
                            .setActionTextColor(
                                    Color.WHITE)
                            .setBackgroundTint(Color.argb(238, 52, 120, 23))
                            .show();
                }
        );
    }
}
