/*
 * Runs as a WorkManager background job that downloads the alert table feed as a string from the
 * configured URL. It hands the raw text back as output data under the key "ALERT-TABLE-DATA". Any
 * exception from the download or from building that data makes the job report failure with no
 * output.
 */
package com.calvabex.alerttable;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;

public class AlertTableWorker extends Worker {

    public AlertTableWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            // This is a blocking call, which is acceptable because Worker.doWork runs off the main
            // thread.
            String result = NetworkHelper.getDataAsString(AppConfig.getAlertTableUrl());
            Data outputData = new Data.Builder()
                    .putString("ALERT-TABLE-DATA", result)
                    .build();
            return Result.success(outputData);
        } catch (Exception e) {
            e.printStackTrace();
            // Returns failure rather than retry, so WorkManager does not reschedule this run.
            return Result.failure();
        }
    }
}
