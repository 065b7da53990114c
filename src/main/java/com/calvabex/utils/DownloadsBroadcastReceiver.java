/*
 * Handles the system's download-complete broadcast for podcast audio that AudioDownloadsModel
 * tracks. onReceive looks up the record for the finished download and asks DownloadManager for its
 * status. On success, exportFile copies the bytes into the app's internal files directory, and
 * DownloadManager's copy is then deleted. A successful copy stamps and saves the record, shows a
 * toast and sends a DOWNLOAD_COMPLETE intent; every other outcome deletes the record and shows a
 * cancellation toast.
 */
package com.calvabex.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.database.AudioDownloadsTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class DownloadsBroadcastReceiver extends BroadcastReceiver {
    /**
     * Only ACTION_DOWNLOAD_COMPLETE is handled; any other action is logged and ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // if we are receiving from downloads
        String action = intent.getAction();
        Log.d("MF", "DownloadsBroadcastReceiver() - " + action);

        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            Log.d("MF", "DownloadsBroadcastReceiver(ACTION_DOWNLOAD_COMPLETE)");
            // Defaults to 0 when the intent carries no download id.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            DownloadManager.Query query = new DownloadManager.Query();
            boolean status = false;

            // Check if this is for a podcast episode audio download
            final AudioDownloadsTable.AudioDownloadItem downloadInfo = AudioDownloadsModel.getInstance().getDownloadInfo(downloadId);
            // Downloads the model has no record for are left alone: no toast, no database change,
            // and the DownloadManager file is not touched.
            if (downloadInfo == null) {
                Log.e("MF", "DownloadsBroadcastReceiver::onReceive() - downloadInfo is null.");
                return;
            }

            query.setFilterById(downloadId);
            DownloadManager downloadManager = (DownloadManager)MFApp.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor cursor = downloadManager.query(query);
            // An empty cursor leaves status false, so the record is removed below as a cancelled
            // download.
            if (cursor.moveToFirst()) {
                // download was successful, move the file to the app's private internal storage
                ParcelFileDescriptor fileDescriptor = null;
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int downLoadStatus = cursor.getInt(columnIndex);
                // Any status other than successful also leaves status false and falls through to
                // the removal branch.
                if (DownloadManager.STATUS_SUCCESSFUL == downLoadStatus) {
                    try {
                        // open the file using file descriptor
                        fileDescriptor = downloadManager.openDownloadedFile(downloadId);
                    } catch (FileNotFoundException e) {
                        // On failure fileDescriptor stays null; exportFile then catches the
                        // resulting exception and returns false, so the record is removed below.
                        e.printStackTrace();
                    }

                    // Export it to private folder
                    status = exportFile(MFApp.getContext(), fileDescriptor, downloadInfo.getLocalFilePath());
                    if (status) {
                        String filename = downloadInfo.getTitle();
                        String description = downloadInfo.getDescription();
                        // With description "Part 2" and title "Show" the text is "Download
                        // Complete - Part 2 from Show"; a null or empty description gives
                        // "Download Complete - Show".
                        String downloadedTitle = "Download Complete - " + ((description != null && description.length() > 0)
                                ? (description + " from " + filename) : filename);
                        Toast.makeText(context, downloadedTitle, Toast.LENGTH_LONG).show();

                        // set the download time stamp and update in database table for the item
                        downloadInfo.setDownloadTimestamp(System.currentTimeMillis());
                        AudioDownloadsModel.getInstance().updateDownloadInfo(downloadInfo);

                        // notify listeners that the download completed
                        Intent downloadCompleteIntent = new Intent("DOWNLOAD_COMPLETE");
                        downloadCompleteIntent.putExtra("toastMsg", downloadedTitle);
                        MFApp.getContext().sendBroadcast(downloadCompleteIntent);
                    }

                    // delete the file left by the download manager
                    String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    File fileToDelete = new File(Uri.parse(localUri).getPath());
                    fileToDelete.delete();

                    // download complete so update the status
                    SectionFrontActivity.refreshAudioDownloadStatus = true;
                }
            }
            cursor.close();

            // if was not successful remove it from the database table also
            if (!status) {
                // download Not successful so delete db entry
                AudioDownloadsModel.getInstance().deleteDownloadItem(downloadInfo.getAudioUrl());
                Toast.makeText(context, AppConfig.getPaperName() + ": Download Cancelled!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Copies everything behind pfd into getFilesDir()/localFilePath and returns true only when
     * transferTo finishes without throwing. The finally block closes both channels and pfd, even
     * after the true return.
     */
    private boolean exportFile(Context context, ParcelFileDescriptor pfd, String localFilePath) {
        Log.d("MF", "DownloadsBroadcastReceiver() trying to move downloaded file to app's private folder");
        File destFile = new File(context.getFilesDir(), localFilePath);
        FileChannel src = null;
        FileChannel dst = null;
        try {
            // A null pfd throws here and is caught, leaving src null so the else branch below
            // handles it.
            src = new FileInputStream(pfd.getFileDescriptor()).getChannel();
            dst = new FileOutputStream(destFile).getChannel();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (src != null) {
            try {
                src.transferTo(0, src.size(), dst);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                try {
                    if (src != null) src.close();
                    if (dst != null) dst.close();
                    pfd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                if (src != null) src.close();
                if (dst != null) dst.close();
                if (pfd != null) pfd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }
}
