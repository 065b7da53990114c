/*
 * Feeds data messages into the app's Firebase messaging service and checks four things: the
 * notification each one raises, the intent that notification carries, what opening it starts, and
 * which topics are joined or left. Topic calls are rebuilt from FCM-PUSH log lines. deliverFrom
 * builds the RemoteMessage, waitForNotification polls the shadow NotificationManager, openIntent
 * reads a notification's saved intent, and topicCalls turns the log into a +/- list. setUp loads
 * the served app before every test and fills ctx and nm, which the tests share.
 */
package com.calvabex.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.fragments.PushNotificationConsentDialogFragment;
import com.calvabex.host.AppSupport;
import com.calvabex.host.ContentServerProcess;
import com.calvabex.mflib_common.R;
import com.calvabex.pushnotification.PushMessageHandler;
import com.calvabex.pushnotification.PushType;
import com.calvabex.pushnotification.WhizFCMInterface;
import com.calvabex.utils.UserPrefs;
import com.dorvanix.whizfcmlib.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * J10/J11: a push message delivered as Firebase Messaging delivers it becomes the notification of
 * its type, and opening the notification opens what it names.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The served content's base URL. Story, video and media URLs in messages and assertions are
     * built from it.
     */
    private static final String BASE = ContentServerProcess.BASE;
    private Context ctx;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        // Each test starts from the served app state loaded here, so notifications and topics from
        // one test are not counted in the next.
        ServedApp.load(true);
        ctx = ServedApp.context();
        nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Delivers a data message to the app's messaging service, as Firebase Messaging does. */
    static void deliverFrom(String from, String... keyValues) {
        // Each delivery gets a new google.message_id from nanoTime, so no two messages share an
        // id.
        Bundle extras = new Bundle();
        extras.putString("from", from);
        extras.putString("google.message_id", "m" + System.nanoTime());
        extras.putLong("google.sent_time", System.currentTimeMillis());
        // The varargs are read two at a time, as key then value. An odd count makes keyValues[i +
        // 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) extras.putString(keyValues[i], keyValues[i + 1]);
        // A new service instance is created for every delivery, and the message is handed to
        // onMessageReceived directly.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(extras));
    }

    static void deliver(String... keyValues) {
        // The ordinary sender. Topic messages go through deliverFrom with a /topics/ sender
        // instead.
        deliverFrom("1234@fcm.googleapis.com", keyValues);
    }

    /** Waits for a notification whose text is message. */
    Notification waitForNotification(String message) throws Exception {
        // A one-element array lets the lambda pass the match out. Each poll rescans every posted
        // notification and keeps the last one whose text equals message.
        Notification[] found = new Notification[1];
        ServedApp.waitFor(() -> {
            for (Notification n : shadowOf(nm).getAllNotifications())
                if (message.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) found[0] = n;
            return found[0] != null;
        }, 15000);
        // The wait's result is not used. The null check here is what fails the test after the 15
        // seconds.
        assertNotNull("no notification \"" + message + "\"", found[0]);
        return found[0];
    }

    static Intent openIntent(Notification n) {
        // Reads the intent that the PendingIntent was built with through its Robolectric shadow,
        // without sending it.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void articlePushShowsNotificationAndOpeningItShowsTheStory() throws Exception {
        String storyUrl = BASE + "article/101";
        // The deep link names both the story URL and section 2. The story is later looked up by
        // index in section 2's stored list.
        deliver("whizAppDeepLink", "app://content?url=" + storyUrl + "&sectionId=2",
                "title", "Breaking news", "message", "Council approves new river park", "sound", "default");

        Notification n = waitForNotification("Council approves new river park");
        assertEquals("Breaking news", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent open = openIntent(n);
        // The action is the package name plus .WHIZ_PUSH_OPENED, and the push type and story URL
        // travel as extras.
        assertEquals(ctx.getPackageName() + ".WHIZ_PUSH_OPENED", open.getAction());
        assertEquals(PushType.ARTICLE, open.getIntExtra("PushType", 0));
        assertEquals(storyUrl, open.getStringExtra("WhizStoryUrl"));

        // the user taps it: the broadcast goes to WhizNotificationReceiver
        n.contentIntent.send();
        Intent started = AppSupport.nextStarted();
        assertEquals(StoryViewActivity.class.getName(), started.getComponent().getClassName());
        ArrayList<ContentTable.ContentItem> list = new ContentTable().getAllContentList(2, false);
        // StoryIndex is a position in section 2's stored list, and the item at that position must
        // have the pushed URL.
        assertEquals(storyUrl, list.get(started.getIntExtra("StoryIndex", -1)).getUri());
        // After opening there is no notification left, so the opened one was removed.
        assertTrue("the notification stays after opening", shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void eachPushTypeGetsItsNotification() throws Exception {
        // a message of the config update topic only reloads the config
        deliverFrom("/topics/UPDATE_CONFIG", "message", "config changed");
        // single-story push: the story is fetched from its feed and travels with the notification
        deliver("whizStoryXmlUrl", BASE + "story/102", "title", "Library", "message", "Library extends weekend hours");
        Intent story = openIntent(waitForNotification("Library extends weekend hours"));
        assertEquals(PushType.SINGLE_ARTICLE_PUSH, story.getIntExtra("PushType", 0));
        // The story fetched from story/102 comes back as a serializable ContentItem under
        // StoryFromPush.
        ContentTable.ContentItem item = (ContentTable.ContentItem) story.getSerializableExtra("StoryFromPush");
        assertNotNull("single-story push without its story", item);
        assertEquals("Library extends weekend hours", item.getTitle());

        // section push
        deliver("whizAppDeepLink", "app://section?id=3", "message", "Local news updated");
        Intent section = openIntent(waitForNotification("Local news updated"));
        assertEquals(PushType.SECTION, section.getIntExtra("PushType", 0));
        assertEquals(3, section.getIntExtra("SectionId", 0));

        // video push without preroll
        deliver("whizAppDeepLink", "app://video?url=" + BASE + "media/clip1.mp4&nopreroll=1", "message", "Watch the flood video");
        Intent video = openIntent(waitForNotification("Watch the flood video"));
        assertEquals(PushType.VIDEO, video.getIntExtra("PushType", 0));
        // Worked example: the deep link's url=…clip1.mp4&nopreroll=1 comes out as WhizStoryUrl
        // …clip1.mp4?nopreroll=1.
        assertEquals(BASE + "media/clip1.mp4?nopreroll=1", video.getStringExtra("WhizStoryUrl"));

        // radio push: a play action
        deliver("whizAppDeepLink", "app://audio?stationId=KSMP-FM", "message", "Sample 101.5 is live");
        Notification radio = waitForNotification("Sample 101.5 is live");
        // The radio notification carries an action whose first title is PLAY AUDIO.
        assertEquals("PLAY AUDIO", radio.actions[0].title.toString());
        assertEquals(4, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void pushAndSoundTurnedOffStayOffOnTheNextLaunch() throws Exception {
        SectionFrontActivity activity = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        ServedApp.waitFor(() -> false, 1500);   // the startup chain runs 1s after onCreate
        // Opens the notification settings page from the settings screen. The idle commits it so it
        // can be found by tag.
        SettingsTest.openSettings(activity).requireView().findViewById(R.id.pushNotification).performClick();
        ShadowLooper.idleMainLooper();
        View notif = activity.getSupportFragmentManager().findFragmentByTag("NOTIFICATION_SETTINGS_FRAGMENT").requireView();
        ((CompoundButton) notif.findViewById(R.id.notifSettingsSound)).setChecked(false);
        ((CompoundButton) notif.findViewById(R.id.notifSettingsPush)).setChecked(false);
        // the section front is launched again
        Robolectric.buildActivity(SectionFrontActivity.class).setup();
        ServedApp.waitFor(() -> false, 1500);
        assertFalse("push turned on again at launch", WhizFCMInterface.isPushEnabled(ctx));
        assertFalse("sound turned on again at launch", WhizFCMInterface.isSoundEnabled(ctx));
    }

    /** Topics the app asked Firebase Messaging to subscribe to (+) or leave (-), in order. */
    static List<String> topicCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FCM-PUSH")) {
            // "FCMTopicManager.subscribe " is 26 characters and "FCMTopicManager.unsubscribe " is
            // 28, so each substring leaves just the topic name.
            if (item.msg.startsWith("FCMTopicManager.subscribe ")) calls.add("+" + item.msg.substring(26));
            if (item.msg.startsWith("FCMTopicManager.unsubscribe ")) calls.add("-" + item.msg.substring(28));
        }
        // The log is cleared on every read. Each call therefore returns only the topic calls made
        // since the previous one.
        ShadowLog.clear();
        return calls;
    }

    @Test
    public void optInAtFirstStartSubscribesTheChosenTopics() throws Exception {
        UserPrefs.setWhizPushEnabled(0);    // not asked yet (res integer/pushNotConfigured)
        SectionFrontActivity activity = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        ServedApp.waitFor(() -> activity.getSupportFragmentManager()
                .findFragmentByTag(PushNotificationConsentDialogFragment.class.getName()) != null, 3000);
        // The log is cleared once the dialog is up, so only the topic calls caused by the accept
        // are counted.
        ShadowLog.clear();
        activity.getSupportFragmentManager().findFragmentByTag(PushNotificationConsentDialogFragment.class.getName())
                .requireView().findViewById(R.id.btnAccept).performClick();
        assertTrue(PushMessageHandler.isPushEnabled());
        // The accept joins all four default topics, in this order.
        assertEquals(List.of("+pub1_breaking_news", "+pub1_local_news", "+pub1_weather", "+pub1_sports"), topicCalls());
    }

    @Test
    public void topicsFollowTheChosenTags() throws Exception {
        // The topic lines logged by initTopics are read and discarded, so the steps below start
        // from an empty log.
        FCMTopicManager.initTopics();
        topicCalls();
        // a tag dropped while push is on is left at once, and the choice is kept
        FCMTopicManager.setTopicEnabled("sports", false);
        assertEquals(List.of("-pub1_sports"), topicCalls());
        // push off leaves every chosen topic; on again joins the chosen ones only
        FCMTopicManager.enablePush(false);
        assertEquals(List.of("-pub1_breaking_news", "-pub1_local_news", "-pub1_weather"), topicCalls());
        // Push is also stored as off in WhizFCMInterface, so the next setTopicEnabled only records
        // the choice.
        WhizFCMInterface.setPushEnabled(ctx, false);
        // a choice made while push is off is only stored
        FCMTopicManager.setTopicEnabled("sports", true);
        assertEquals(List.of(), topicCalls());
        assertTrue(FCMTopicManager.isTopicEnabled("sports"));
        // Push on joins every chosen topic, with sports last, now that it is chosen again.
        FCMTopicManager.enablePush(true);
        assertEquals(List.of("+pub1_breaking_news", "+pub1_local_news", "+pub1_weather", "+pub1_sports"), topicCalls());
        // changing the publication leaves all stored topics
        UserPrefs.resetPubPrefs();
        assertEquals(List.of("-pub1_breaking_news", "-pub1_local_news", "-pub1_weather", "-pub1_sports"), topicCalls());
    }
}
