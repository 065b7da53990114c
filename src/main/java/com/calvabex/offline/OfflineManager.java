/*
 * Downloads the content of every news section for offline reading, warms Glide's cache with story
 * thumbnails and gallery photos, and reports progress in one notification. downloadAllSections
 * walks the main section list, sending each section's subsections (or the section itself if it has
 * none) to downloadSection. downloadSection refreshes or loads the section's items and picks the
 * story or gallery routine from the first item's type. The static notification builder and manager
 * are set at the start of downloadAllSections and reused by notifyProgress, so progress calls only
 * work after that point. On a run that ends without an exception, the offline preference is set.
 */
package com.calvabex.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineManager extends SectionHandler {
    /**
     * The same id is passed to every notify call, so each update replaces the previous
     * notification instead of adding a new one.
     */
    private static int NOTIFICATION_ID = 1;
    private static NotificationCompat.Builder mBuilder;
    private static NotificationManager mNotifyManager;
    /**
     * Raised at the start of downloadAllSections and lowered in its finally block, so it also
     * drops when an exception ends the run.
     */
    private static boolean isDownloading = false;

    /**
     * Needed only on API 26 and later, where the download notification must post to a registered
     * channel; on older versions the method does nothing.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String method = "OfflineManager.createNotificationChannel()";
            Utils.logPush(method);

            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String NOTIFICATION_CHANNEL_ID = context.getString(R.string.notificationChannelOffline);
            // The id read from resources doubles as the channel's visible name.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);

            String description = "Channel: " + NOTIFICATION_CHANNEL_ID;
            notificationChannel.setDescription(description);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null, null);
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_LOW); // to avoid sound
            mNotifyMgr.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Runs synchronously for the whole download, which is why the options screen calls it on its
     * own thread. The flags only decide which images are cached; stale section content is
     * refreshed either way.
     */
    public static void downloadAllSections(Context context, boolean downloadStoryImage, boolean downloadGalleries) {
        try {
            isDownloading = true;
            mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Kept in static fields so notifyProgress, called from the nested helpers, keeps
            // updating this one notification.
            mBuilder = new NotificationCompat.Builder(context, context.getString(R.string.notificationChannelOffline));
            mBuilder.setContentTitle("Offline Data Download- " + AppConfig.getPaperName())
                    .setContentText("Download in progress")
                    .setSmallIcon(R.drawable.ic_stat_name)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon));

            // Section-level progress uses the main section index, so all subsections of one parent
            // report the same value: with 4 main sections, every subsection of the parent at index
            // 2 reports 50%.
            int count1 = mMainSectionList.size();
            for (int i1 = 0; i1 < count1; i1++) {
                NewsSection nsection = mMainSectionList.get(i1);

                // A parent that has subsections is not downloaded itself; only its children are.
                if (nsection.mSubSectionList != null && nsection.mSubSectionList.size() > 0) {
                    int count2 = nsection.mSubSectionList.size();
                    for (int i2 = 0; i2 < count2; i2++) {
                        NewsSection xsection = nsection.mSubSectionList.get(i2);
                        downloadSection(context, xsection, downloadStoryImage, downloadGalleries, count1, i1);
                    }
                }
                // for others
                else {
                    downloadSection(context, nsection, downloadStoryImage, downloadGalleries, count1, i1);
                }
            }//for

            // setProgress(0, 0, false) removes the bar, and the sound and vibration defaults are
            // added only to this final update.
            mBuilder.setContentText("Download complete")
                    .setProgress(0, 0, false)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

            mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());

            // If phone is not in normal ringer mode, vibrate as well
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(500);
            }

            // remember that offline data is present- no need to download next time
            UserPrefs.setOffline(true);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on failure alike.
            isDownloading = false;
        }
    }//downloadAllSections

    /**
     * The count and index passed in drive the section-level percentage shown before this section's
     * own item-level progress takes over.
     */
    private static void downloadSection(
            Context context,
            NewsSection section,
            boolean downloadStoryImage,
            boolean downloadGalleries,
            int count1,
            int currIdx1)
    {
        try {
            // if this section does not carry any content
            if (section.mSectionType == 4 || section.mSectionType == 5 ||
                    section.mSectionType == 7 || section.mSectionType == 6 ||
                    section.mSectionType == 10 || section.mSectionType == 13 ||
                    section.mSectionType == 12)
            {
                // Sections of any of these types are skipped before any progress update or fetch.
                return;
            }//if

            // notify user on progress
            notifyProgress(section.mLabel, count1, currIdx1);

            // get the content of this section
            ArrayList<ContentItem> contentList = null;

            long sectionID = section.mSectionId;
            SectionTable sectionTable = new SectionTable();
            long timestamp = sectionTable.getLastUpdated((int) sectionID);
            // Stale content is fetched from the network; current content is read from the database
            // only when some images are wanted, since otherwise there is nothing left to do for
            // the section.
            if (Utils.isUpdateNeeded(timestamp)) {
                // download section data from server
                contentList = NetworkHelper.getSectionContents(context, section, false);
            }
            // old data already exist
            else if (downloadStoryImage || downloadGalleries) {
                ContentTable contentTable = new ContentTable();
                contentList = contentTable.getAllContentList(sectionID, false);
            } else {
                return;
            }

            // A missing or empty list leaves nothing to cache.
            if (contentList == null || contentList.size() == 0) {
                return;
            }

            // download thumbnails
            int type = contentList.get(0).getType();
            // The whole list is judged by its first item: type 2 takes the gallery path, types 3
            // and 5 cache no images, and any other type takes the story path.
            if (type == 2) {
                if (downloadGalleries) {
                    downloadGallerySection(context, section, contentList);
                }
            } else if (type != 5 && type != 3) {
                if (downloadStoryImage) {
                    downloadStorySection(context, section, contentList);
                }
            }
        } catch (Exception e) {
            // A failure in one section is logged and swallowed so the outer loop goes on with the
            // next section.
            e.printStackTrace();
        }
    }//downloadSection

    /**
     * Progress here is per item: with 10 items the bar shows 0%, 10% … 90%, replacing the
     * section-level value.
     */
    private static void downloadStorySection(Context context, NewsSection section, ArrayList<ContentItem> contentList) {
        String sectionLabel = section.mLabel;
        int contentListLength = contentList.size();
        for (int i = 0; i < contentListLength; i++) {
            ContentItem item = contentList.get(i);

            // notify user on progress
            notifyProgress(sectionLabel, contentListLength, i);

            // download thumbnail image
            downloadThumbnail(context, item, true);
        }
    }

    /**
     * Each item gets its thumbnail and then all its photos, so the bar restarts for every
     * gallery's photo list.
     */
    private static void downloadGallerySection(Context context, NewsSection section, ArrayList<ContentItem> contentList) {
        String sectionLabel = section.mLabel;
        int contentListLength = contentList.size();
        for (int i = 0; i < contentListLength; i++) {
            ContentItem item = contentList.get(i);

            // notify user on progress
            notifyProgress(sectionLabel, contentListLength, i);

            // download thumbnail image
            downloadThumbnail(context, item, false);

            // download gallery pictures
            downloadGalleryPhotos(context, section, item);
        }
    }

    /**
     * Each non-null media entry causes two cache requests, one for its thumbnail and one for its
     * full media URL; optString yields an empty string when a key is absent.
     */
    private static void downloadGalleryPhotos(Context context, NewsSection section, ContentItem item) {
        try {
            int photoCount = 0;
            JSONArray jsonArray = null;

            // Now download all images
            String mediaList = item.getMediaList();
            if (mediaList != null && mediaList.length() > 0) {
                jsonArray = new JSONArray(mediaList);
                photoCount = jsonArray.length();
            }

            if (photoCount > 0) {
                String sectionLabel = section.mLabel;
                for (int i = 0; i < photoCount; i++) {
                    // Null entries are skipped without a progress update.
                    if (jsonArray.isNull(i)) {
                        continue;
                    }

                    // notify user on progress
                    notifyProgress(sectionLabel, photoCount, i);

                    JSONObject curObj = jsonArray.getJSONObject(i);

                    // request for thumbnail- Glide will fetch it and it will get cached
                    String iconURL = curObj.optString("thumbnail");
                    // submit() returns at once and its future is not waited on, so downloads run
                    // in the background and can continue after the completion text is shown.
                    Glide.with(MFApp.getContext()).download(iconURL).submit();

                    // request for full image- Glide will fetch it and it will get cached
                    iconURL = curObj.optString("media");
                    Glide.with(MFApp.getContext()).download(iconURL).submit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void downloadThumbnail(Context context, ContentItem item, boolean fullImage) {
        try {
            // Get Story Icon
            String iconURL = item.getIconPath();
            // The literal text "null" is treated like a missing icon path, falling back to the
            // first media entry: its thumbnail for video or audio, otherwise its media URL.
            if (iconURL == null || iconURL.length() == 0 || iconURL.equalsIgnoreCase("null")) {
                String mediaList = item.getMediaList();
                if (mediaList != null) {
                    // A media list that fails to parse is logged here and the request below still
                    // goes out with the original icon value.
                    try {
                        JSONArray array = new JSONArray(mediaList);
                        if (array != null && array.length() > 0 && !array.isNull(0)) {
                            JSONObject curObj = array.getJSONObject(0);
                            String mediaType = curObj.optString("type");
                            if (mediaType.equalsIgnoreCase("video") || mediaType.equalsIgnoreCase("audio")) {
                                iconURL = curObj.optString("thumbnail");
                            } else {
                                iconURL = curObj.optString("media");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }//icon
            }//

            // request for thumbnail- Glide will fetch it and it will get cached
            Glide.with(MFApp.getContext()).download(iconURL).submit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void notifyProgress(String sectionLabel, int countLength, int currentIndex) {
        try {
            // The index is reported before the item is handled, so the bar never reaches 100: with
            // 4 items it shows 0, 25, 50 and 75.
            int progress = (int) Math.round(currentIndex / (double) countLength * 100.0f);
            mBuilder.setContentText("Downloading: " + sectionLabel);
            mBuilder.setProgress(100, progress, false);
            mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
        } catch (Exception e)  {e.printStackTrace();}
    }
}
