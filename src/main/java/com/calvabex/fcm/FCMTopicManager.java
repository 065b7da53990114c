package com.calvabex.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;
import com.calvabex.mflib_common.R;
import com.calvabex.pushnotification.PushMessageHandler;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

/**
 * Firebase Cloud Messaging topics and the app's notification channels. Each push tag of the app
 * (res array pushTopicTags) is the topic "pub{pubId}_{tag}"; the topics the user chose are kept in
 * UserPrefs USER_TOPICS (all tags until the user changes them).
 */
public class FCMTopicManager {

    /**
     * The push tags the user can choose from.
     */
    public static List<String> getPushTopicList() {
        return new ArrayList<>(Arrays.asList(MFApp.getContext().getResources().getStringArray(R.array.pushTopicTags)));
    }

    /**
     * Stores the chosen topics and subscribes to each of them.
     */
    public static void initTopics() {
        ArrayList<String> topics = getChosenTopics();
        UserPrefs.setNotificationTopicsUserPrefs(new JSONArray(topics));
        for (String topic : topics) {
            subscribe(topic, true);
        }
    }

    /**
     * Turning push off unsubscribes from the chosen topics but keeps the choice for later.
     */
    public static void enablePush(boolean enable) {
        if (enable) {
            initTopics();
        } else {
            for (String topic : getChosenTopics()) {
                subscribe(topic, false);
            }
        }
    }

    /**
     * Unsubscribes from every stored topic, e.g. before the publication changes.
     */
    public static void unsubscribeAllTopics() {
        JSONArray topics = UserPrefs.getNotificationTopicsUserPrefs();
        if (topics == null)
            return;
        for (int i = 0; i < topics.length(); i++) {
            subscribe(topics.optString(i), false);
        }
    }

    public static boolean isTopicEnabled(String tag) {
        return getChosenTopics().contains(getTopicName(tag));
    }

    /**
     * Adds or removes the tag's topic from the choice; the subscription follows while push is on.
     */
    public static void setTopicEnabled(String tag, boolean enabled) {
        String topic = getTopicName(tag);
        ArrayList<String> topics = getChosenTopics();
        topics.remove(topic);
        if (enabled)
            topics.add(topic);
        UserPrefs.setNotificationTopicsUserPrefs(new JSONArray(topics));

        if (PushMessageHandler.isPushEnabled())
            subscribe(topic, enabled);
    }

    public static String getTopicName(String tag) {
        return "pub" + Utils.getCurrentPubId() + "_" + tag;
    }

    private static ArrayList<String> getChosenTopics() {
        ArrayList<String> topics = new ArrayList<>();
        JSONArray jTopics = UserPrefs.getNotificationTopicsUserPrefs();
        if (jTopics == null) {
            for (String tag : getPushTopicList()) {
                topics.add(getTopicName(tag));
            }
        } else {
            for (int i = 0; i < jTopics.length(); i++) {
                topics.add(jTopics.optString(i));
            }
        }
        return topics;
    }

    private static void subscribe(String topic, boolean subscribe) {
        Utils.logPush("FCMTopicManager." + (subscribe ? "subscribe " : "unsubscribe ") + topic);
        try {
            if (subscribe) {
                FirebaseMessaging.getInstance().subscribeToTopic(topic);
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Channel for pushes with the default sound.
     */
    public static void createDefaultChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        NotificationChannel channel = new NotificationChannel(context.getString(R.string.notificationChannelName),
                context.getString(R.string.notifChannelDefaultTitle), NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(true);
        createChannel(context, channel);
    }

    /**
     * Channel for pushes with the app's own sound, res raw/notification.
     */
    public static void createCustomSoundChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        NotificationChannel channel = new NotificationChannel(context.getString(R.string.notifCustomSoundChannelId),
                context.getString(R.string.notifChannelCustomSoundTitle), NotificationManager.IMPORTANCE_HIGH);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/notification"), audioAttributes);
        channel.enableVibration(true);
        createChannel(context, channel);
    }

    /**
     * Silent channel, for pushes without a sound or when the user turned sound off.
     */
    public static void createDNDChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        NotificationChannel channel = new NotificationChannel(context.getString(R.string.notificationChannelDND),
                context.getString(R.string.notifChannelDNDTitle), NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);
        channel.enableVibration(false);
        createChannel(context, channel);
    }

    private static void createChannel(Context context, NotificationChannel channel) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }
}
