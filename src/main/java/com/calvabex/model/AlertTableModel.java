/*
 * Keeps one process-wide list of alert table items, downloaded from the configured URL and parsed.
 * getAlerts either returns the list held in memory or, when it was never loaded or is older than
 * two minutes, downloads it on the calling thread. A flag guarded by the instance lock lets one
 * caller download at a time, while the others return the current list at once. forceRefresh zeroes
 * the timestamp, so the next call that does not prefer memory downloads.
 */
package com.calvabex.model;

import android.text.TextUtils;

import com.calvabex.alerttable.AlertTableItem;
import com.calvabex.alerttable.JsonParserAlertTable;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;

import java.util.ArrayList;
import java.util.Date;

public class AlertTableModel {
    private static final int UPDATE_INTERVAL = 2 * 60 * 1000; // 2 mins
    private static AlertTableModel alertTableHelper;

    /**
     * The alert table json.
     */
    private ArrayList<AlertTableItem> alertTableList;
    private long lastUpdated;
    private boolean isDownloading = false;

    private AlertTableModel() {
    }

    public static AlertTableModel getInstance() {
        if (alertTableHelper == null) {
            alertTableHelper = new AlertTableModel();
        }
        return alertTableHelper;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    /**
     * If true, returns value from memory if available. If false, checks for update, downloads it and returns fresh value.
     */
    public ArrayList<AlertTableItem> getAlerts(boolean preferInMemory) {
        if (preferInMemory) {
            return alertTableList;
        }

        // Example: a list loaded at t and requested at t+150000 ms needs an update, because 150000
        // > 120000.
        boolean isUpdateNeeded = lastUpdated == 0 || (new Date().getTime() - lastUpdated > UPDATE_INTERVAL);
        boolean shouldDownload;
        synchronized (this) {
            shouldDownload = isUpdateNeeded && !isDownloading;
            if (shouldDownload) {
                isDownloading = true;
            }
        }
        if (shouldDownload) {
            try {
                //Blocking call
                downloadAlertTable();
            } finally {
                // The flag is cleared in finally, so a failure that escapes the download cannot
                // leave it set and stop every later download.
                synchronized (this) {
                    isDownloading = false;
                }
            }
        }
        return alertTableList;
    }

    /**
     * We don't need to notify anyone here.
     */
    private boolean downloadAlertTable() {
        try {
            String downloaded = NetworkHelper.getDataAsString(AppConfig.getAlertTableUrl());
            if (!TextUtils.isEmpty(downloaded)) {  // Downloading successful
                alertTableList = JsonParserAlertTable.parseAlertTableData(downloaded);
                if (alertTableList != null && alertTableList.size() > 0) {
                    lastUpdated = new Date().getTime();
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        // Reached after an exception, an empty response or an empty parsed list. Callers then get
        // null rather than the earlier alerts, and lastUpdated keeps its previous value.
        alertTableList = null;
        return false;
    }

    public AlertTableModel forceRefresh() {
        lastUpdated = 0L;
        return this;
    }
}
