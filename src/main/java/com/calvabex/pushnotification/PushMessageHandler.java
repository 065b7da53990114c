/*
 * Turns an incoming Firebase data message into a system notification. sendNotification starts a
 * worker thread that runs readPushData, which fills a PushData from the message's data map, logs
 * receive analytics and prefetches story content through prepareContent. Only when the parsed
 * message text is non-empty does downloadStoryImage run. It optionally loads a picture with Glide
 * and then always hands off to showNotificationV24Native, which picks a channel, builds the
 * notification and attaches a tap PendingIntent. That PendingIntent either opens a radio station
 * in SectionFrontActivity directly or broadcasts the push fields to WhizNotificationReceiver.
 */
package com.calvabex.pushnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.messaging.RemoteMessage;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.io.Serializable;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * All members are static; the class holds no per-instance state that the push flow uses.
 */
public class PushMessageHandler {

    private final String LOG_TAG = getClass().getSimpleName();

    /**
     * Carries one parsed push from readPushData to the notification code. pushType stays SIMPLE
     * unless a story URL or a recognised deep-link authority changes it.
     */
    public static class PushData implements Serializable {
        boolean mutable;
        @PushType int pushType = PushType.SIMPLE;
        /**
         * Sent time in milliseconds from RemoteMessage.getSentTime; a value of 0 or less makes the
         * notification use the current time instead.
         */
        long timestamp;

        String storyUrl;
        /**
         * 0 means no section; for deep-link pushes readPushData replaces 0 with the first list
         * section's id when one exists.
         */
        int sectionId;

        String title, message;

        String msgId;
        String analyticsUrl_Received;
        String analyticsUrl_Opened;
        /**
         * Used as the notification picture only together with whizMediaUrl, and then it marks the
         * push as video.
         */
        String thumbnailUrl;
        String whizMediaUrl;
        String category;
        String sound;

        /**
         * Filled only for single-article pushes with content fetched ahead of time, and sent to
         * the receiver as the StoryFromPush extra.
         */
        ContentTable.ContentItem pushStory;
        String stationId;
        boolean noPreroll;
    }

    /**
     * True only when the stored preference equals the integer resource pushEnabled, so the
     * resource value defines what "enabled" means for the build.
     */
    public static boolean isPushEnabled() {
        int whizPushEnabled = UserPrefs.getWhizPushEnabled();
        return (MFApp.getContext().getResources().getInteger(R.integer.pushEnabled) == whizPushEnabled);
    }

    /**
     * Runs on the worker thread started by sendNotification, because it may fetch content and
     * refresh sections before returning.
     */
    private static PushData readPushData(final Context context, final RemoteMessage remoteMessage) {

        Utils.logPush("PushMessageHandler.readPushData()");

        //google analytics event, event when the push has been received
        Analytics.logEvent("Notification", "Received",remoteMessage.getMessageId());
        // Both analytics back ends log the receive event keyed by the message id, before any field
        // is parsed.
        WhizGoogleAnalytics.logEvent("Notification", "Received",remoteMessage.getMessageId());

        PushData pushData = new PushData();

        // Any integer above 0 sets mutable, e.g. "1" gives true and "0" gives false; a non-numeric
        // value throws NumberFormatException, which this method does not catch.
        String strMutable = remoteMessage.getData().get("mutable-content");
        if (!TextUtils.isEmpty(strMutable))
            pushData.mutable = Integer.parseInt(strMutable) > 0;

        pushData.whizMediaUrl = remoteMessage.getData().get("whizMedia");

        // Without a whizMedia key, the image URL is taken from the big_picture entry of the JSON
        // in the style key. A parse error or a missing entry is caught and leaves whizMediaUrl
        // null.
        if (pushData.whizMediaUrl == null) {
            String styleStr = remoteMessage.getData().get("com.urbanairship.style");
            if (styleStr != null && styleStr.length() > 0) {
                try {
                    JSONObject styleJSON = new JSONObject(styleStr);
                    pushData.whizMediaUrl = styleJSON.getString("big_picture");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // A whizAppDeepLink key takes precedence. Without it, whizStoryXmlUrl is tried first and
        // then whizurl, and the chosen URL is copied into deepLink for the analytics event below.
        String deepLink = remoteMessage.getData().get("whizAppDeepLink");

        if (TextUtils.isEmpty(deepLink)) {
            pushData.storyUrl = remoteMessage.getData().get("whizStoryXmlUrl");

            if (!TextUtils.isEmpty(pushData.storyUrl)) {
                deepLink = pushData.storyUrl;
                pushData.pushType = PushType.SINGLE_ARTICLE_PUSH;
                // A single-story push builds its own section for the URL and fetches the content
                // now, so the tap can show the story without finding it in a normal section.
                SectionHandler.NewsSection pushSection = StoryViewActivity.createSingleStoryPushSection(context, pushData.storyUrl);
                pushData.pushStory = NetworkHelper.getSingleStoryPushContent(context, pushSection);
            } else {
                pushData.storyUrl = remoteMessage.getData().get("whizurl");

                if (!TextUtils.isEmpty(pushData.storyUrl)) {
                    deepLink = pushData.storyUrl;
                    pushData.pushType = PushType.ARTICLE;
                }
            }

            // Pushes without a deep link never carry a section, so prepareContent falls back to
            // the first list section.
            pushData.sectionId = 0;
        } else {
            // For deep links the url query parameter is the story URL, and the authority (content,
            // section, audio or video) selects the push type.
            Uri uri = Uri.parse(deepLink);

            try {
                pushData.storyUrl = uri.getQueryParameter("url");
            } catch (Exception e) {
                e.printStackTrace();
            }

            String levelValue = null;
            String authority = uri.getAuthority();
            if (authority != null) {
                // A content link becomes ARTICLE with its sectionId parameter. A stationId
                // parameter turns it into RADIO_STATION and replaces storyUrl with the whole deep
                // link, so getAudioPushOnClickPendingIntent can read stationId and nopreroll from
                // it later.
                if (authority.equalsIgnoreCase("content")) {
                    pushData.pushType = PushType.ARTICLE;
                    levelValue = uri.getQueryParameter("sectionId");
                    String stationId = uri.getQueryParameter("stationId");
                    if (!TextUtils.isEmpty(stationId)) {
                        pushData.pushType = PushType.RADIO_STATION;
                        pushData.storyUrl = uri.toString();
                    }
                } else if (authority.equalsIgnoreCase("section")) {
                    pushData.pushType = PushType.SECTION;
                    levelValue = uri.getQueryParameter("id");
                } else if (authority.equalsIgnoreCase("audio")) {
                    String stationId = uri.getQueryParameter("stationId");
                    if (stationId != null) {
                        pushData.pushType = PushType.RADIO_STATION;
                        pushData.storyUrl = uri.toString();
                    }
                } else if (authority.equalsIgnoreCase("video")) {
                    // With nopreroll=1 the flag is added to the story URL: a URL that already has
                    // a query such as ?id=5 gets &nopreroll=1, and one without a query gets
                    // ?nopreroll=1.
                    String noPreroll = uri.getQueryParameter("nopreroll");
                    if (noPreroll != null && noPreroll.equals("1") && !TextUtils.isEmpty(pushData.storyUrl)) {
                        Set<String> paramNames = Uri.parse(pushData.storyUrl).getQueryParameterNames();
                        if (paramNames != null && paramNames.size() != 0) {
                            pushData.storyUrl += "&nopreroll=1";
                        } else {
                            pushData.storyUrl += "?nopreroll=1";
                        }
                    }
                    pushData.pushType = PushType.VIDEO;
                }
            }

            // A non-numeric id is printed and ignored, leaving sectionId at 0 so the fallback
            // below applies.
            if (!TextUtils.isEmpty(levelValue)) {
                try {
                    pushData.sectionId = Integer.parseInt(levelValue);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            // When no usable section id came with the link, the first list section is used; if
            // there is none, sectionId stays 0.
            if (pushData.sectionId == 0) {
                SectionHandler.NewsSection section = SectionHandler.getFirstListSection();
                if (section != null)
                    pushData.sectionId = section.mSectionId;
            }
        }

        //standard data
        pushData.msgId = remoteMessage.getMessageId();
        pushData.sound = remoteMessage.getData().get("sound");
        pushData.title = remoteMessage.getData().get("title");
        // The key holding the body text comes from the pushMessageTagName string resource rather
        // than a fixed name.
        pushData.message = remoteMessage.getData().get(MFApp.getContext().getResources().getString(R.string.pushMessageTagName));
        pushData.analyticsUrl_Received = remoteMessage.getData().get("receivedUrl");
        pushData.analyticsUrl_Opened = remoteMessage.getData().get("openedUrl");
        pushData.category = remoteMessage.getData().get("category");
        pushData.timestamp =  remoteMessage.getSentTime();

        logPushData(pushData);

        // log android deep link integration event
        if (TextUtils.isEmpty(deepLink)) {
            FBAnalytics.logEvent("NotificationReceived");
        } else {
            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("NotificationReceived")
                    .add(FBAnalytics.Param.CONTENT_URL, deepLink)
                    .build());
        }

        // Reports the receipt to the receivedUrl given in the message, which may be absent.
        PushAnalyticsWhiz.logPushAnalytics(pushData.analyticsUrl_Received);

        // Prefetching here, still on the worker thread, means the story is usually cached locally
        // by the time the user taps.
        prepareContent(context, pushData);

        return pushData;
    }

    /**
     * Any exception while building the log lines is printed and swallowed, so logging cannot stop
     * push handling.
     */
    private static void logPushData(final PushData pushData) {
        try {
            Utils.logPush("PushMessageHandler.logPushData - mutable = " + pushData.mutable);
            Utils.logPush("PushMessageHandler.logPushData - timestamp = " + pushData.timestamp);
            Utils.logPush("PushMessageHandler.logPushData - whizMediaUrl = " + pushData.whizMediaUrl);
            Utils.logPush("PushMessageHandler.logPushData - thumbnailUrl = " + pushData.thumbnailUrl);
            Utils.logPush("PushMessageHandler.logPushData - storyUrl = " + pushData.storyUrl);
            Utils.logPush("PushMessageHandler.logPushData - sectionId = " + pushData.sectionId);
            Utils.logPush("PushMessageHandler.logPushData - category = " + pushData.category);
            Utils.logPush("PushMessageHandler.logPushData - sound = " + pushData.sound);
            Utils.logPush("PushMessageHandler.logPushData - msgId = " + pushData.msgId);
            Utils.logPush("PushMessageHandler.logPushData - message = " + pushData.message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the picture: with both whizMediaUrl and thumbnailUrl the thumbnail is used and the
     * push counts as video. With only whizMediaUrl that URL is used and it is not video. Without
     * whizMediaUrl no picture is loaded.
     */
    private static void downloadStoryImage(final Context context, final PushData data) {

        String urlForImage = null;
        final boolean finalIsVideo;

        // prefer the video thumbnail when one is present
        if (!TextUtils.isEmpty(data.whizMediaUrl)) {
            if (!TextUtils.isEmpty(data.thumbnailUrl)) {
                finalIsVideo = true;
                urlForImage = data.thumbnailUrl;
            } else {
                finalIsVideo = false;
                urlForImage = data.whizMediaUrl;
            }
        } else {
            finalIsVideo = false;
        }

        if (urlForImage != null && urlForImage.length() > 0) {
            // The notification is posted from Glide's callback, not from this worker thread, once
            // the bitmap arrives or fails.
            Glide.with(context).asBitmap()
                    .load(urlForImage)
                    .into(new CustomTarget<Bitmap>() {

                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            showNotificationV24Native(context, data, resource, finalIsVideo);
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            // A failed load still posts the notification, without a picture but
                            // keeping the video flag, so the Play Video action remains.
                            showNotificationV24Native(context, data, null, finalIsVideo);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });
            // Returning here stops the no-picture path below from posting a second notification
            // for the same push.
            return;
        }

        showNotificationV24Native(context, data, null, false);
    }

    /**
     * Builds and posts one notification. Both tap and action button share the same PendingIntent,
     * whose request code is derived from the timestamp.
     */
    static private void showNotificationV24Native(final Context context, final PushData data, Bitmap imgBitmap, boolean videoAvailable) {
        Utils.logPush("PushMessageHandler.showNotificationV24Native()");
        long whenValue = data.timestamp > 0 ? data.timestamp : System.currentTimeMillis();
        String groupKey = context.getPackageName();

        // Channel rules: sound disabled in settings, or no sound key, gives the DND channel. Sound
        // "default" with customNotificationSound off gives the normal channel. Anything else, e.g.
        // "default" with customNotificationSound on, gives the custom-sound channel.
        String channelId;
        if (WhizFCMInterface.isSoundEnabled(context)) {
            if (TextUtils.isEmpty(data.sound)) {
                channelId = context.getString(R.string.notificationChannelDND);
            } else {
                if (!context.getResources().getBoolean(R.bool.customNotificationSound) && data.sound.equalsIgnoreCase("default")) {
                    channelId = context.getString(R.string.notificationChannelName);
                } else {
                    channelId = context.getString(R.string.notifCustomSoundChannelId);
                }
            }
        } else {
            channelId = context.getString(R.string.notificationChannelDND);
        }

        // Using the package name as group key lets the system bundle all of the app's pushes
        // together.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setContentText(data.message)
                .setGroup(groupKey)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setShowWhen(true)
                .setWhen(whenValue);

        if (!TextUtils.isEmpty(data.title))
            notificationBuilder.setContentTitle(data.title);

        boolean customSoundEnabled = false;
        // Before Android O sound is not taken from channels, so the custom raw/notification sound
        // is set on each notification under the same conditions that select the custom-sound
        // channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (!TextUtils.isEmpty(data.sound) && WhizFCMInterface.isSoundEnabled(context) && context.getResources().getBoolean(R.bool.customNotificationSound) && !data.sound.equalsIgnoreCase("default")) {
                notificationBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification"));
                customSoundEnabled = true;
            }
        }

        // Without a bitmap the full message is shown as expandable text. With one, the picture
        // fills the expanded view and bigLargeIcon(null) hides the large icon there so the image
        // is not shown twice.
        if (imgBitmap == null) {
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(data.message));
        } else {
            notificationBuilder.setLargeIcon(imgBitmap);
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(imgBitmap).bigLargeIcon((Bitmap) null));
        }

        // notification id derived from the timestamp
        int notificationId = (int)(whenValue);

        // random tag so every push gets its own notification
        String tag = UUID.randomUUID().toString();

        Utils.log("showNotification(" + notificationId + ", " + tag + ") ");

        // The extras and action below are what the receiver gets when the user taps; the action is
        // the package name plus .WHIZ_PUSH_OPENED.
        Intent openRequest = new Intent(context, WhizNotificationReceiver.class);      // careful. it must be a broadcast receiver!
        openRequest.putExtra("WhizStoryUrl", data.storyUrl);
        openRequest.putExtra("SectionId", data.sectionId);
        openRequest.putExtra("PushType", data.pushType);
        openRequest.putExtra("message", data.message);
        openRequest.putExtra("title", data.title);
        openRequest.putExtra("messageId", data.msgId);
        openRequest.putExtra("StoryFromPush", data.pushStory);
        openRequest.putExtra("analyticsUrl", data.analyticsUrl_Opened);
        openRequest.setAction(context.getPackageName() + ".WHIZ_PUSH_OPENED");

        // notificationId is the timestamp cast to int, i.e. its low 32 bits, and may be negative.
        // The random tag makes each (tag, id) pair unique, so two pushes sent in the same
        // millisecond still show as separate notifications.
        openRequest.putExtra("NotificationId", notificationId);
        openRequest.putExtra("NotificationTag", tag);

        PendingIntent pendingIntent = null;

        //Handling radio push separately
        if (data.pushType == PushType.RADIO_STATION) {
            // Radio pushes open SectionFrontActivity directly. When the station cannot be resolved
            // this returns null and the normal broadcast intent is used instead.
            pendingIntent = getAudioPushOnClickPendingIntent(context, data, notificationId, tag);
        }

        // The request code is notificationId, and FLAG_UPDATE_CURRENT replaces the extras of any
        // pending intent that matches it.
        if (pendingIntent == null)
            pendingIntent = PendingIntent.getBroadcast(context, notificationId,
                    openRequest, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(pendingIntent);
        // Video takes precedence: a video push gets a Play Video button, otherwise radio and
        // podcast pushes get a Play Audio button, and all other types get none.
        if (videoAvailable) {
            NotificationCompat.Action actionVideo = new NotificationCompat.Action(R.drawable.ic_play_circle_outline_24, "PLAY VIDEO", pendingIntent);
            notificationBuilder.addAction(actionVideo);
        } else if (data.pushType == PushType.RADIO_STATION || data.pushType == PushType.PODCAST){
            NotificationCompat.Action actionVideo = new NotificationCompat.Action(R.drawable.ic_play_circle_outline_24, "PLAY AUDIO", pendingIntent);
            notificationBuilder.addAction(actionVideo);
        }

        Notification notification = notificationBuilder.build();

        // Before Android O the notification itself carries sound, vibration and lights. Sound is
        // cleared when disabled or when the message has no sound key, and left alone when the
        // custom sound was already set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (!customSoundEnabled) {
                if (WhizFCMInterface.isSoundEnabled(context)) {
                    if (data.sound == null) {
                        notification.sound = null;
                    } else {
                        notification.defaults |= Notification.DEFAULT_SOUND;
                    }
                } else {
                    notification.sound = null;
                }
            }
            if (WhizFCMInterface.isVibrationEnabled(context))
                notification.defaults |= Notification.DEFAULT_VIBRATE;

            notification.defaults |= Notification.DEFAULT_LIGHTS;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with the tag and id pair keeps earlier notifications instead of replacing them.
        notificationManager.notify(tag, notificationId, notification);
    }

    /**
     * Parsing may fetch content, so all the work runs on a new thread and the caller returns at
     * once.
     */
    public static void sendNotification(final Context context, final RemoteMessage remoteMessage) {
        new Thread() {
            @Override
            public void run() {
                PushData pushData = readPushData(context, remoteMessage);
                // A push without message text still logs analytics and prefetches content, but
                // shows no notification.
                if (!TextUtils.isEmpty(pushData.message)) {
                    downloadStoryImage(context, pushData);
                }
            }
        }.start();
    }

    /**
     * Makes sure the pushed story exists in the local ContentTable. The URL is expanded through
     * getExpandedBitlyURL, falling back to the raw URL when that returns empty, and the section
     * content is downloaded when the story is not found.
     */
    private static void prepareContent(Context context, PushData pushData) {

        String storyUrl = TextUtils.isEmpty(pushData.storyUrl) ? null : Utils.getExpandedBitlyURL(context, pushData.storyUrl);
        if (TextUtils.isEmpty(storyUrl))
            storyUrl = pushData.storyUrl;

        if (!TextUtils.isEmpty(storyUrl)) {

            // Sections must be initialised before getSection and getFirstListSection can resolve
            // anything.
            SectionHandler.initSections(MFApp.getContext(), null);

            SectionHandler.NewsSection section = null;
            // An id of 0 or less, or an unknown id, falls back to the first list section.
            if (pushData.sectionId > 0)
                section = SectionHandler.getSection(pushData.sectionId);
            if (section == null)
                section = SectionHandler.getFirstListSection();

            ContentTable table = new ContentTable();
            ContentTable.ContentItem item = table.findStoryContentByUrl(storyUrl, pushData.sectionId);
            if (item == null) {
                //download or refresh
                NetworkHelper.getSectionContents(MFApp.getContext(), section, false);
            }
        }
    }

    /**
     * Relies on storyUrl holding the whole deep link, as readPushData sets it for radio pushes.
     * Returns null when StationsModel has no instance, the link has no stationId, or the station
     * is unknown.
     */
    private static PendingIntent getAudioPushOnClickPendingIntent(Context context, PushData data, int notificationId, String tag) {
        PendingIntent pendingIntent;
        Uri uri = Uri.parse(data.storyUrl);
        String stationId = uri.getQueryParameter("stationId");
        if (StationsModel.getInstance() != null && stationId != null && StationsModel.getInstance().getStation(stationId) != null) {

            Station station = StationsModel.getInstance().getStation(stationId);
            String noPrerollStr = uri.getQueryParameter("nopreroll");
            // Only the exact value "1" disables the preroll.
            boolean noPreroll = (noPrerollStr != null && noPrerollStr.equals("1"));

            Intent intent = new Intent(context.getApplicationContext(), SectionFrontActivity.class);
            intent.putExtra("PushType", PushType.RADIO_STATION);
            intent.putExtra("AudioUrl", station.getStreamUrlAndroid());
            intent.putExtra("StationId", stationId);
            intent.putExtra("NoPreroll", noPreroll);
            // The target section is the stations model's own section, not the one parsed from the
            // push.
            intent.putExtra("SectionId",StationsModel.getInstance().getSection().mSectionId);
            intent.putExtra("PushNotification", true);
            // NEW_TASK is needed to start an activity from the application context. CLEAR_TOP
            // brings an existing SectionFrontActivity to the front, closing the activities above
            // it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("NotificationId", notificationId);
            intent.putExtra("NotificationTag", tag);

            pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            return pendingIntent;
        }
        return null;
    }
}
