/*
 * Keeps one shared in-memory list of audio download records that mirrors AudioDownloadsTable.
 * Lookups by URL or download id read only this list, while each change writes to the table first
 * and then patches the list. The list is filled by getDownloadsList, which reloads it from the
 * table, and grows through addDownload, so lookups find nothing until one of those has run.
 */
package com.calvabex.audiodownloads;

import com.calvabex.database.AudioDownloadsTable;
import com.calvabex.database.AudioDownloadsTable.AudioDownloadItem;
import com.calvabex.utils.MFApp;

import java.io.File;
import java.util.ArrayList;

/**
 * This class provides a model and interface to the downloaded items.
 */
public class AudioDownloadsModel {

    private static AudioDownloadsModel audioDownloadsModel;
    /**
     * The same list object is returned by every getDownloadsList call, so later adds and deletes
     * show up in the list a caller already holds.
     */
    private final ArrayList<AudioDownloadItem> downloadItems = new ArrayList<>(1);

    public static AudioDownloadsModel getInstance() {
        if (audioDownloadsModel == null) {
            audioDownloadsModel = new AudioDownloadsModel();
        }

        return audioDownloadsModel;
    }

    private AudioDownloadsModel() {
    }

    public ArrayList<AudioDownloadItem> getDownloadsList() {
        // Clearing first means the list holds only what the table returns now, with no leftovers
        // from an earlier load.
        downloadItems.clear();
        AudioDownloadsTable.getInstance().getAll(0, downloadItems);
        return downloadItems;
    }

    // Check the loaded downloads for a completed download of this URL
    public boolean isDownloaded(String audioUrl) {
        for (AudioDownloadItem item : downloadItems) {
            if (item.getAudioUrl() != null && item.getAudioUrl().equals(audioUrl)) {
                // Only the first record with this URL is checked, and a timestamp of zero or less
                // counts as not yet downloaded.
                return (item.getDownloadTimestamp() > 0);
            }
        }
        return false;
    }

    // Check the loaded downloads for a record of this URL
    public AudioDownloadItem getDownloadInfo(String audioUrl) {
        for (AudioDownloadItem item : downloadItems) {
            if (item.getAudioUrl() != null && item.getAudioUrl().equals(audioUrl)) {
                return item;
            }
        }
        return null;
    }

    // Add an audio item to the downloads
    public void addDownload(AudioDownloadItem downloadItem) {
        AudioDownloadsTable.getInstance().add(downloadItem);
        downloadItems.add(downloadItem);
    }


    // Update the audio item status in the downloads
    public void updateDownloadInfo(AudioDownloadItem downloadInfo) {
        // The table row is matched by download id but the cached copy by URL, and only the first
        // matching list entry gets the new timestamp.
        AudioDownloadsTable.getInstance().update(downloadInfo.getDownloadId(), downloadInfo.getDownloadTimestamp());
        {
            for (AudioDownloadItem item : downloadItems) {
                if (item.getAudioUrl().equals(downloadInfo.getAudioUrl())) {
                    item.setDownloadTimestamp(downloadInfo.getDownloadTimestamp());
                    break;
                }
            }
        }
    }

    public void deleteDownloadItem(String audioUrl) {
        AudioDownloadsTable.getInstance().delete(audioUrl, 0);
        {
            for (AudioDownloadItem item : downloadItems) {
                if (item.getAudioUrl().equals(audioUrl)) {
                    final String filePath = item.getLocalFilePath();
                    if (filePath != null) {
                        // The stored path is resolved against the app's private files directory,
                        // and the result of delete is not checked.
                        File file = new File(MFApp.getContext().getFilesDir(), filePath);
                        if (file.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            file.delete();
                        }
                    }
                    // The break right after the remove ends the for-each before its iterator can
                    // throw ConcurrentModificationException.
                    downloadItems.remove(item);
                    break;
                }
            }
        }
    }

    /**
     * Returns null when no loaded record has this id.
     */
    public AudioDownloadItem getDownloadInfo(long currentDownloadId) {
        for (AudioDownloadItem item : downloadItems) {
            if (item.getDownloadId() == currentDownloadId) {
                return item;
            }
        }
        return null;
    }
}
