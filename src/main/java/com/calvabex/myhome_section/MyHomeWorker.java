/*
 * A background Worker fetches the alert table from the configured URL as a string and returns it
 * in its output Data under "ALERT-TABLE-DATA"; any exception yields failure with no output.
 */
package com.calvabex.myhome_section;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;

public class MyHomeWorker extends Worker {
    public MyHomeWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        try {
            String result = NetworkHelper.getDataAsString(AppConfig.getAlertTableUrl());
            Data data = new Data.Builder().putString("ALERT-TABLE-DATA", result).build();
            return ListenableWorker.Result.success(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ListenableWorker.Result.failure();
    }
}
