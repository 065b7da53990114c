/*
 * Handles the broadcast fired when a push notification is acted on. For an opened push it logs
 * analytics and routes to a screen chosen by the PushType extra. It then cancels the notification
 * by tag and id and closes the notification shade. Station audio pushes (6) go straight to the
 * section front. When the visibility count is zero, other non-URL pushes start at the splash
 * screen. Otherwise the work moves to a background thread, which opens a section, a video or a
 * single story. For URL pushes (2), that thread first searches the matching section's stories and
 * falls back to opening the link.
 */
package com.calvabex.pushnotification;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SplashScreenActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.model.SectionContentModel;
import com.calvabex.network.NetworkHelper;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.ArrayList;

public class WhizNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            // The -1 default and the tag are passed unchanged to NotificationManager.cancel at the
            // end, whatever branch ran.
            int notificationId = intent.getIntExtra("NotificationId", -1);
            final String notificationTag = intent.getStringExtra("NotificationTag");
            final String whizStoryUrl = intent.getStringExtra("WhizStoryUrl");
            ContentTable.ContentItem storyFromPush = (ContentTable.ContentItem) intent.getSerializableExtra("StoryFromPush");
            // A missing SectionId reads as 0, which the URL-push lookup treats as no section and
            // replaces with the first list section.
            final int sectionId = intent.getIntExtra("SectionId", 0);
            final int pushType = intent.getIntExtra("PushType", 0);
            String title = intent.getStringExtra("title");
            final String pushTitle;
            // The title extra wins when it is non-empty; otherwise the message extra becomes the
            // title shown and logged for the push.
            if(!TextUtils.isEmpty(title)) {
                pushTitle = title;
            } else {
                pushTitle = intent.getStringExtra("message");
            }

            Utils.log("WhizNotificationReceiver" + "(" + notificationId + ", " + notificationTag + ")");


            // Only an action ending in the package name plus ".WHIZ_PUSH_OPENED" is routed; any
            // other action just reaches the cancellation below. A null action throws here, so the
            // outer catch is reached and the cancellation is skipped.
            if (intent.getAction().endsWith(context.getPackageName() + ".WHIZ_PUSH_OPENED")) {

                PushAnalyticsWhiz.logPushAnalytics(intent.getStringExtra("analyticsUrl"));
                String messageId = intent.getStringExtra("messageId");
                Analytics.logEvent("Notification", "Opened", messageId);
                WhizGoogleAnalytics.logEvent("Notification", "Opened", messageId);
                if(pushType == 6) {

                    // The station id comes from the push URL's query; for example, a URL ending in
                    // "?stationId=abc" gives "abc". A URL without that parameter gives null, and
                    // the branch then starts nothing.
                    Uri uri = Uri.parse(whizStoryUrl);
                    String stationId = uri.getQueryParameter("stationId");

                    if(StationsModel.getInstance() != null && stationId != null) {

                        Station s = StationsModel.getInstance().getStation(stationId);

                        FBAnalytics.EventBuilder builder = new FBAnalytics.EventBuilder("AudioPlayed")
                                .add(FBAnalytics.Param.CONTENT_URL, s.getStreamUrlAndroid())
                                .add(FBAnalytics.Param.VIDEO_TITLE, pushTitle)
                                .add(FBAnalytics.Param.SECTION_NAME, StationsModel.getInstance().getSection().mLabel)
                                .add("method", "Push");
                        FBAnalytics.logEvent(builder.build());

                        // The shared section content model is emptied before SectionFrontActivity
                        // is brought up. The same order is used for pushType 4 and in
                        // handleAudioPushNotification.
                        SectionContentModel.getInstance().destroy();
                        Intent i = new Intent(context, SectionFrontActivity.class);
                        i.putExtra("PushType", pushType);
                        i.putExtra("AudioUrl", s.getStreamUrlAndroid());
                        i.putExtra("StationId", stationId);
                        i.putExtra("SectionId", StationsModel.getInstance().getSection().mSectionId);
                        i.putExtra("PushNotification", true);
                        // NEW_TASK is needed because a receiver's context is not an Activity.
                        // CLEAR_TOP reuses an existing section front and drops the screens above
                        // it.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    }
                } else if(pushType != 2 && MFFragmentActivity.getVisibilityCount() == 0) { //if its whiz push then dont open the splash
                    if(pushType == 3) {
                        //Create intent
                        try {
                            // Type 3 passes its URL under "whizStoryXmlUrl" together with the
                            // serialized story. Other types use "WhizStoryUrl" and also pass the
                            // title, section and notification details.
                            Intent splashIntent = new Intent(Intent.ACTION_MAIN);
                            splashIntent.setClass(context, SplashScreenActivity.class);
                            splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            splashIntent.putExtra("whizStoryXmlUrl", whizStoryUrl);
                            splashIntent.putExtra("StoryFromPush", storyFromPush);

                            splashIntent.putExtra("PushNotification", true);

                            context.startActivity(splashIntent);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        Intent splashIntent = new Intent(context, SplashScreenActivity.class);
                        splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        splashIntent.putExtra("PushNotification", true);
                        splashIntent.putExtra("PushType", pushType);
                        splashIntent.putExtra("WhizStoryUrl", whizStoryUrl);
                        splashIntent.putExtra("PushTitle", pushTitle);
                        splashIntent.putExtra("SectionId", sectionId);
                        splashIntent.putExtra("NotificationId", notificationId);
                        splashIntent.putExtra("NotificationTag", notificationTag);
                        context.startActivity(splashIntent);
                    }
                } else {
                    // This branch runs for URL pushes in any app state, and for other types once
                    // an activity is visible. A type with no case inside the thread, such as 5,
                    // starts nothing.
                    Log.d("PUSH", "App is already Running! " + whizStoryUrl);
                    // The work runs on a new thread because the bitly expansion and section fetch
                    // below can block, while onReceive runs on the main thread. Exceptions thrown
                    // here never reach the outer catch, hence the thread's own try.
                    new Thread(() -> {
                            try {
                                // Only URL pushes replace this with an expanded form; every other
                                // type uses the raw push URL.
                                String expandedUrl = whizStoryUrl;
                                if (pushType == 4) {
                                    SectionContentModel.getInstance().destroy();
                                    Intent i = new Intent(context, SectionFrontActivity.class);
                                    i.putExtra("SectionId", sectionId);
                                    i.putExtra("PushNotification", true);
                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(i);
                                } else if (pushType == 7) {
                                    handleVideoPushNotification(context, pushTitle, expandedUrl);
                                } else if(pushType == 2) {
                                    // URL Push
                                    Log.d("PUSH", "Starting on a new thread");
                                    // An empty expansion result keeps the original URL, and the
                                    // lookup below is skipped only if both are empty.
                                    String outboundUrl = Utils.getExpandedBitlyURL(context, expandedUrl);
                                    if (!TextUtils.isEmpty(outboundUrl)) {
                                        expandedUrl = outboundUrl;
                                    }
                                    if (!TextUtils.isEmpty(expandedUrl)) {


                                        // check if this url is in any of the existing section and show the story view
                                        SectionHandler.NewsSection section = null;
                                        // Sections are initialised first so the id lookup and the
                                        // first-list-section fallback have data to read.
                                        SectionHandler.initSections(MFApp.getContext(), null);
                                        // For example, sectionId 0 or an unknown id leaves section
                                        // null, and the first list section is used instead.
                                        if (sectionId > 0) {
                                            section = SectionHandler.getSection(sectionId);
                                        }

                                        if (section == null) {
                                            section = SectionHandler.getFirstListSection();
                                        }

                                        boolean isHandled = false;
                                        ContentTable storyDatabase = new ContentTable();
                                        // The stored contents of the chosen section are searched
                                        // first; the list and index are later handed to the story
                                        // view for paging.
                                        ArrayList<ContentTable.ContentItem> contentList = storyDatabase.getAllContentList(section.mSectionId, false);
                                        // The network is queried only when no stored list exists.
                                        // A stored list without a match goes straight to the URL
                                        // fallback.
                                        if (contentList != null) {
                                            for (int i = 0; i < contentList.size(); i++) {
                                                ContentTable.ContentItem story = contentList.get(i);
                                                // Matching is an exact string comparison between the
                                                // item URI and the expanded URL; the first match
                                                // wins and ends the loop.
                                                if (story.getUri().equals(expandedUrl)) {
                                                    // Item type 3 goes to the audio handler and type 5
                                                    // to the video player. Any other type opens the
                                                    // story view at index i of the same list.
                                                    if (story.getType() == 3) {
                                                        handleAudioPushNotification(context, pushTitle, expandedUrl, section);
                                                    } else if (story.getType() == 5) {
                                                        handleVideoPushNotification(context, pushTitle, expandedUrl);

                                                    } else {
                                                        StoryViewActivity.launchActivityForPushNotification(context, section, contentList, i);
                                                    }
                                                    isHandled = true;
                                                    break;
                                                }
                                            }
                                        } else {
                                            // fetch the section contents from the network
                                            ArrayList<ContentTable.ContentItem> storyList = NetworkHelper.getSectionContents(MFApp.getContext(), section, false);
                                            // The freshly fetched list is searched with the same
                                            // rules as the stored list above.
                                            if (storyList != null) {
                                                for (int i = 0; i < storyList.size(); i++) {
                                                    ContentTable.ContentItem story = storyList.get(i);
                                                    if (story.getUri().equals(expandedUrl)) {
                                                        if (story.getType() == 3) {
                                                            handleAudioPushNotification(context, pushTitle, expandedUrl, section);
                                                        } else if (story.getType() == 5) {
                                                            handleVideoPushNotification(context, pushTitle, expandedUrl);

                                                        } else {
                                                            StoryViewActivity.launchActivityForPushNotification(context, section, storyList, i);
                                                        }
                                                        isHandled = true;
                                                        break;
                                                    }
                                                }
                                            }

                                        }
                                        // When no item matched, the link itself is launched,
                                        // labelled with the chosen section.
                                        if (!isHandled) {
                                            // not found in the section, open the URL directly
                                            Utils.launchUrl(context, expandedUrl, pushTitle, section.mLabel);
                                        }
                                    }
                                } else if (pushType == 3) {
                                    try {

                                        // A section holding just this story is built and passed as
                                        // SECTION, so the story view can open without an existing
                                        // section list.
                                        SectionHandler.NewsSection section = StoryViewActivity.createSingleStoryPushSection(context, expandedUrl);
                                        //Create intent
                                        Intent stryIntent = new Intent(context, StoryViewActivity.class);
                                        stryIntent.putExtra("SECTION", section);
                                        stryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        stryIntent.putExtra("whizStoryXmlUrl", expandedUrl);
                                        stryIntent.putExtra("StoryFromPush", storyFromPush);
                                        stryIntent.putExtra("PushNotification", true);
                                        context.startActivity(stryIntent);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                    }).start();
                }
            }

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // This runs right after routing starts, so the background thread may still be working
            // when the notification disappears.
            mNotificationManager.cancel(notificationTag, notificationId);

            //Close the notification dashboard
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } catch (Exception e) {
            // Any exception before this point skips the remaining steps, including cancelling the
            // notification.
            e.printStackTrace();
        }
    }

    /**
     * Method to handle the audio push notifications.
     */
    private void handleAudioPushNotification(Context context, String title, String expandedUrl, SectionHandler.NewsSection section) {
        // The event records the story URL, push title and section label, with the method fixed to
        // "Push".
        FBAnalytics.EventBuilder builder = new FBAnalytics.EventBuilder("AudioPlayed")
                .add(FBAnalytics.Param.CONTENT_URL, expandedUrl)
                .add(FBAnalytics.Param.VIDEO_TITLE, title)
                .add(FBAnalytics.Param.SECTION_NAME, section.mLabel)
                .add("method", "Push");
        FBAnalytics.logEvent(builder.build());

        SectionContentModel.getInstance().destroy();
        Intent i = new Intent(context, SectionFrontActivity.class);
        // The PushType is fixed at 5 and the story URL is passed as AudioUrl. Unlike the station
        // branch in onReceive, no StationId is sent.
        i.putExtra("PushType", 5);
        i.putExtra("AudioUrl", expandedUrl);
        i.putExtra("SectionId", section.mSectionId);
        i.putExtra("PushNotification", true);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Method to handle the video push notifications.
     */
    private void handleVideoPushNotification(Context context, String title, String expandedUrl) {
        // Section and source article are fixed to "Push Notification" because a video push has no
        // originating section or article.
        FBAnalytics.EventBuilder builder = new FBAnalytics.EventBuilder("VideoPlayed")
                .add(FBAnalytics.Param.CONTENT_URL, expandedUrl)
                .add(FBAnalytics.Param.VIDEO_TITLE, title)
                .add(FBAnalytics.Param.SECTION_NAME, "Push Notification")
                .add(FBAnalytics.Param.SOURCE_ARTICLE_URL, "Push Notification")
                .add("method", "Push");
        FBAnalytics.logEvent(builder.build());
        AnalyticsManager.logPageView(context, title, expandedUrl, "Push Notification", "");
        // This is called from the worker thread in onReceive, so the player is started from that
        // thread.
        VideoPlayerActivity.startActivity(context, 3, title, expandedUrl, "");

    }
}
