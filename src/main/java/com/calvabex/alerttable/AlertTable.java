/*
 * Runs a process-wide alert strip. A single shared instance is created only when an alert-table
 * feed URL is configured. It polls that feed on a timer, fills a ListView with the returned items
 * and sends taps on them to app screens. The timer runs a stored task at once and then every two
 * minutes; each run fetches the feed on a worker thread and then, on the UI thread, either shows
 * the list or reports it as gone. The static entry points update, updateUI, pause and
 * closeAlertTable act on the shared instance. A tapped item carries an action URI whose authority
 * picks the about, settings, web, notification-settings, audio, content, section or video target.
 */
package com.calvabex.alerttable;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentTransaction;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.fragments.NotificationSettingsFragment;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class AlertTable {
    /**
     * The one shared instance that every static method acts on; getInstance sets it and destroy
     * clears it.
     */
    private static AlertTable alertTable;
    /**
     * Latest feed result. The update worker thread replaces it, and updateUI reads it on the UI
     * thread.
     */
    static ArrayList<AlertTableItem> alertTableList = new ArrayList<>();
    private static int ALERT_TABLE_MAX_ITEMS = 4;
    /**
     * 120000 ms. It is both the timer period and the minimum gap between fetches in
     * updateAlertTable.
     */
    protected static final int UPDATE_INTERVAL = 2 * 60000; //2 minutes
    protected final Activity parent;
    protected final int alertTableResId;
    protected OnVisibilityChangedListener onVisibilityChangedListener;
    protected boolean isVisible = false;
    /**
     * Set by hide. While true, update and updateUI do nothing and updateAlertTable skips its
     * recent-update check.
     */
    protected boolean isClosedByUser = false;
    private boolean isStopped = true;
    /**
     * Time of the last fetch that returned items. A value of 0 means none yet, which turns off the
     * recent-update check.
     */
    protected long lastUpdatedTimestamp = 0;
    /**
     * Stops fetches from overlapping. It is set inside the worker thread and cleared in its
     * finally block.
     */
    protected boolean isUpdating = false;
    private TimerTask updaterTask = null;
    private Timer updateTimer = null;

    public AlertTable(final Activity parent, final int alertBarResId) {
        this.parent = parent;
        this.alertTableResId = alertBarResId;
    }

    public static void update() {
        // A table closed by the user stays closed; only pause and hide still act on it.
        if (alertTable != null && !alertTable.isClosedByUser)
            alertTable.startAlertBar();
    }

    public static void updateUI() {
        if (alertTable != null && !alertTable.isClosedByUser)
            alertTable.show(alertTableList);
    }

    public static void pause() {
        if (alertTable != null)
            alertTable.stopAlertTable();
    }

    public static AlertTable getAlertTable() {
        return alertTable;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public static void closeAlertTable() {
        if (alertTable != null)
            alertTable.hide(true, false);
    }

    public Activity getParent() {
        return parent;
    }

    /**
     * Polling stops before the views are hidden, so no timer run can show the table again. Passing
     * true for isClosedByUserVal keeps later update and updateUI calls from reviving it.
     */
    public void hide(final boolean isClosedByUserVal, final boolean hideParent) {
        stopAlertTable();
        View alertTableRoot = parent.findViewById(alertTableResId);
        alertTableRoot.setVisibility(View.GONE);
        parent.findViewById(R.id.abDivider1).setVisibility(View.GONE);
        isVisible = false;
        this.isClosedByUser = isClosedByUserVal;
    }


    public void show(final ArrayList<AlertTableItem> alertTableList) {
        // A null or empty list only tells the listener the table is gone; views already shown are
        // not hidden here.
        if (alertTableList == null || alertTableList.size() == 0) {
            if (onVisibilityChangedListener != null)
                onVisibilityChangedListener.onVisibilityChanged(alertTable, View.GONE);
            return;
        }
        final Activity parent = this.parent;
        final View alertTableRoot = parent.findViewById(alertTableResId);
        alertTableRoot.setVisibility(View.VISIBLE);
        ((ViewGroup) alertTableRoot.getParent()).setVisibility(View.VISIBLE);
        ((ViewGroup) alertTableRoot.getParent()).bringToFront();
        isVisible = true;
        final ListView alertTableListView = (ListView) parent.findViewById(R.id.alert_table_list);
        final AlertTableAdapter alertTableAdapter = new AlertTableAdapter(parent, 0, alertTableList);
        // The list height is capped before the adapter is attached. The root's parent ViewGroup is
        // passed in because it holds the more indicator.
        limitHeightOfListView(alertTableAdapter, alertTableListView, (ViewGroup) alertTableRoot.getParent(), parent);
        alertTableListView.setAdapter(alertTableAdapter);
        // The click handler keeps the list passed in here, so a tap resolves against the rows on
        // screen even after alertTableList is replaced.
        alertTableListView.setOnItemClickListener((parent1, view, position, id) -> getSchemeDetails(parent, alertTableList.get(position)));
    }

    /**
     * Wraps a bare action string in an item with no title, description or video data, so gaTitle
     * ends up null.
     */
    public static void getSchemeDetails(final Activity parent, final String scheme) {
        AlertTableItem tableItem = new AlertTableItem();
        tableItem.setAction(scheme);
        getSchemeDetails(parent, tableItem);
    }

    public static void getSchemeDetails(final Activity parent, final AlertTableItem tableItem) {
        final String scheme = tableItem.getAction();
        // The description names the tap for the opened page; the title is used when the
        // description is empty.
        String gaTitle = tableItem.getAlertDescriptionText();
        if (TextUtils.isEmpty(gaTitle))
            gaTitle = tableItem.getAlertTitle();

        // The tap is logged before the action is checked, so an item with an empty action or no
        // authority is still counted.
        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AlertBarItemTapped")
                .add(FBAnalytics.Param.CONTENT_URL, scheme)
                .build());

        if (TextUtils.isEmpty(scheme)) return;
        final Uri actionUri = Uri.parse(scheme);
        final String authority = actionUri.getAuthority();
        if (TextUtils.isEmpty(authority)) return;
        if (authority.equalsIgnoreCase("about")) {
            SectionFrontActivity activity = (SectionFrontActivity) parent;
            activity.showAboutFragment();
        } else if (authority.equalsIgnoreCase("settings")) {
            ((SectionFrontActivity) parent).showSettingsFragment(true);
        } else if (authority.equalsIgnoreCase("webkit")) {
            final String url = actionUri.getQueryParameter("url");
            Utils.launchUrl(parent, url, gaTitle, "Alert Table");
        } else if(authority.equalsIgnoreCase("managenotifications")) {
            showManageNotifications(parent);
        } else if (authority.equalsIgnoreCase("audio")) {
            final String stationId = actionUri.getQueryParameter("stationId");
            if (stationId != null) {
                final Station station = (StationsModel.getInstance()).getStation(stationId);
                final String nopreroll = actionUri.getQueryParameter("nopreroll");
                // Only the exact value "1" turns preroll off; any other value, or none, keeps it.
                final boolean playWithNoPreroll = nopreroll != null && nopreroll.equals("1");
                final SectionFrontActivity activity = (SectionFrontActivity) parent;
                activity.sendPlaybackRequest(station, playWithNoPreroll);
            }
        } else {
            // The type codes follow handleListClick: 2 is a story, 4 a section and 7 a video. Any
            // other authority leaves type 0, for which handleListClick does nothing.
            int type = 0;
            String sourceUrl = actionUri.getQueryParameter("url");
            String storySectionId = null;
            // -1 means no section was resolved. It is used only when no explicit section id was
            // given.
            int storyId = -1;
            if (authority.equalsIgnoreCase("content")) {
                type = 2;
                storySectionId = actionUri.getQueryParameter("sectionId");
                // Without a sectionId, the section is looked up by name and its id is kept in
                // storyId.
                if (storySectionId == null) {
                    final String sectionName = actionUri.getQueryParameter("sectionName");
                    final SectionHandler.NewsSection section = SectionHandler.getSection(sectionName);
                    if (section != null) {
                        storyId = section.mSectionId;
                    }
                }
            } else if (authority.equalsIgnoreCase("section")) {
                type = 4;
                storySectionId = actionUri.getQueryParameter("id");
                if (storySectionId == null) {
                    final String name = actionUri.getQueryParameter("name");
                    final SectionHandler.NewsSection section = SectionHandler.getSection(name);
                    if (section != null) {
                        storyId = section.mSectionId;
                    }
                }
            } else if (authority.equalsIgnoreCase("video")) {
                type = 7;
                final String nopreroll = actionUri.getQueryParameter("nopreroll");
                if (nopreroll != null && nopreroll.equals("1")) {
                    final Set<String> queries = sourceUrl != null ? Uri.parse(sourceUrl).getQueryParameterNames() : null;
                    if (queries != null && queries.size() != 0)
                        sourceUrl += "&nopreroll=1";
                    else
                        sourceUrl += "?nopreroll=1";
                } else {
                    final String videoVastUrl = tableItem.getVideoVastUrl();
                    if (!TextUtils.isEmpty(videoVastUrl)) {
                        try {
                            // The VAST URL is percent-encoded so that its own ? and & stay inside
                            // one parameter value. It is always added with ?.
                            sourceUrl += "?videoVastUrl=" + URLEncoder.encode(videoVastUrl, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // An explicit section id wins over the looked-up one. It is parsed here on the calling
            // thread, so a non-numeric value throws before the worker thread starts.
            handleListClick(parent, type, !TextUtils.isEmpty(storySectionId) ? Integer.parseInt(storySectionId) : storyId, sourceUrl, gaTitle);
        }
    }

    public static void showManageNotifications(Activity parent) {
        // From API 26 on, the system notification settings always open. Below that, the in-app
        // settings fragment replaces the section list container and goes on the back stack.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Utils.openSystemNotificationSettings(parent);
        } else {
            boolean showOurNotificationSettings = true;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                List pushTopics = FCMTopicManager.getPushTopicList();
                if(pushTopics == null || pushTopics.size() == 0)
                    showOurNotificationSettings = false;
            }
            if(!showOurNotificationSettings)
                Utils.openSystemNotificationSettings(parent);
            else {
                SectionFrontActivity activity = (SectionFrontActivity) parent;
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                ft.addToBackStack("NOTIFICATION_SETTINGS_FRAGMENT");
                ft.replace(R.id.sfListFragmentContainer, new NotificationSettingsFragment(), "NOTIFICATION_SETTINGS_FRAGMENT");
                ft.commit();
            }
        }
    }

    /**
     * Type is 4 for a section, 2 for a story or 7 for a video.
     * If type is section, pass sectionId in storyId.
     */
    private static void handleListClick(final Context context, final int type, final int storyId, final String url, final String gaTitle) {
        (new Thread(()-> {
            // Set when the tap reaches a video, a story or an audio item. If it is still false on
            // the story path, the story's URL is opened with Utils.launchUrl instead.
            boolean gotoStory = false;
            // All work runs on a new thread, so URL expansion, database reads and network fetches
            // stay off the UI thread. View changes are posted back with runOnUiThread, which needs
            // context to be an Activity.
            try {
                String storyUri = url;
                if (type == 4) {
                    // For a section, the storyId argument carries the section id.
                    SectionSelectorFragment.loadSection(SectionHandler.getSection(storyId),context);
                } else {
                    if (type == 7) {
                        gotoStory = true;
                        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("VideoPlayed")
                                .add(FBAnalytics.Param.CONTENT_URL, storyUri)
                                .add(FBAnalytics.Param.VIDEO_TITLE, gaTitle)
                                .add(FBAnalytics.Param.SECTION_NAME, "Alert Table")
                                .add(FBAnalytics.Param.SOURCE_ARTICLE_URL, "Alert Table")
                                .add("method", "Alert")
                                .build());
                        VideoPlayerActivity.startActivity(context, 1, gaTitle, storyUri, null);
                    } else if (type == 2) {
                        ((Activity) context).runOnUiThread(() -> {
                            // The progress bar is shown before the slow lookup. It is hidden again
                            // both after the lookup and in the catch block.
                            UIUtils.setAppColor(((Activity) context).findViewById(R.id.progressBar));
                            ((Activity) context).findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                        });
                        // A shortened link is replaced by its expanded form when expansion returns
                        // text, so that it can match stored content URIs.
                        final String longUri = Utils.getExpandedBitlyURL(context, storyUri);
                        if (!TextUtils.isEmpty(longUri))
                            storyUri = longUri;
                        SectionHandler.NewsSection section;
                        if(!TextUtils.isEmpty(storyUri)) {
                            SectionHandler.initSections(MFApp.getContext(), null);
                            // A storyId above zero picks that section; -1 or 0 falls back to the
                            // first list section.
                            if(storyId > 0)//If section is available use it.
                                section = SectionHandler.getSection(storyId);
                            else
                                section = null;
                            if (section == null) //If can't find the specific section, use the first list section.
                                section = SectionHandler.getFirstListSection();
                            ContentTable contentTable = new ContentTable();
                            // Stored content of the chosen section is searched first. The network
                            // fetch happens only when this returns null; a stored list that lacks
                            // the story goes straight to launching the URL.
                            ArrayList<ContentTable.ContentItem> allContents = contentTable.getAllContentList(section.mSectionId, false);
                            if (allContents != null) {
                                for (int i = 0; i < allContents.size(); i++) {
                                    ContentTable.ContentItem item = allContents.get(i);
                                    // Items match by exact equality with the possibly expanded
                                    // URI; the first match wins.
                                    if (item.getUri().equals(storyUri)) {
                                        // Items of type 3 go to playback instead of the story
                                        // viewer. Other items open at index i within the whole
                                        // section list.
                                        if (item.getType() == 3) {
                                            (((SectionFrontActivity) context)).sendPlaybackRequest(item, false);
                                        } else {
                                            StoryViewActivity.launchActivity(context, section, allContents, i);
                                        }
                                        gotoStory = true;
                                        break;
                                    }
                                }
                            } else { //Content not available in db
                                allContents = NetworkHelper.getSectionContents(MFApp.getContext(), section, false);
                                if (allContents != null) {
                                    for (int i = 0; i < allContents.size(); i++) {
                                        ContentTable.ContentItem item = allContents.get(i);
                                        if (item.getUri().equals(storyUri)) {
                                            if (item.getType() == 3) {
                                                (((SectionFrontActivity) context)).sendPlaybackRequest(item, false);
                                            } else {
                                                StoryViewActivity.launchActivity(context, section, allContents, i);
                                            }
                                            gotoStory = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            ((Activity) context).runOnUiThread(() -> ((Activity) context).findViewById(R.id.progressBar).setVisibility(View.GONE));
                            if (!gotoStory) {
                                //Story not found in the section contents, open its URL instead
                                Utils.launchUrl(context, storyUri, gaTitle, "Alert Table");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Every failure here, including a null section, is logged and the progress bar is
                // hidden.
                e.printStackTrace();
                // Only the story path showed the progress bar, so only it needs hiding here.
                if (type == 2)
                    ((Activity) context).runOnUiThread(() -> ((Activity) context).findViewById(R.id.progressBar).setVisibility(View.GONE));
            }
        })).start();
    }

    private void limitHeightOfListView(final AlertTableAdapter alertTableAdapter, final ListView alertTableListView, final View alertTableRoot, Context context) {
        final int maxItems = context.getResources().getInteger(R.integer.alert_table_max_items);
        // For example, with a maximum of 4 and a first row measuring 48 px, five items give a 192
        // px list and show the more indicator. Three items keep the list's own height and hide the
        // indicator.
        if (alertTableAdapter.getCount() >= maxItems) {
            // Only the first row is measured, so the cap treats all rows as that row's height.
            final View childView = alertTableAdapter.getView(0, null, alertTableListView);
            childView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, maxItems * childView.getMeasuredHeight());
            // A rule subject of 0 clears ALIGN_PARENT_END. CENTER_VERTICAL is a yes/no rule, so
            // the non-zero id passed just turns it on.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, R.id.moreVertical);
            alertTableListView.setLayoutParams(layoutParams);
            alertTableRoot.findViewById(R.id.moreVertical).setVisibility(View.VISIBLE);
        } else {
            alertTableRoot.findViewById(R.id.moreVertical).setVisibility(View.GONE);
        }
    }

    public static AlertTable getInstance(final Activity parent, final int alertBarResId) {
        try {
            if (alertTable == null) {
                // With no feed URL configured, no instance is made and null is returned, so
                // callers must check. Later calls try again until a URL exists.
                if (TextUtils.isEmpty(AppConfig.getAlertTableUrl()))
                    return null;
                alertTable = new AlertTable(parent, alertBarResId);
                // The task reads the static field instead of holding the instance, so after
                // destroy it does nothing.
                TimerTask updaterTask = new TimerTask() {
                    public void run() {
                        if (alertTable != null)
                            alertTable.updateAlertTable();
                    }
                };
                // The task must be set before startAlertBar; otherwise scheduleAutoUpdate throws
                // and startAlertBar only logs it.
                alertTable.setUpdaterTask(updaterTask);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return alertTable;
    }

    private void updateAlertTable() {
        // While a fetch is in progress, this run does nothing.
        if (isUpdating)
            return;
        final long currentTimestamp = (new Date()).getTime();
        // For example, a last update at 1,000,000 ms and now at 1,100,000 ms gives 1,120,000 >
        // 1,100,000, so this run is skipped. The check is bypassed before the first fetch that
        // returns items and while the table is closed by the user.
        if (lastUpdatedTimestamp > 0 && !isClosedByUser) { //Update again only if time has passed
            if (lastUpdatedTimestamp + UPDATE_INTERVAL > currentTimestamp) { //Updated recently return
                return;
            }
        }
        Log.d("", "Checking alert table...");

        (new Thread() {
            public void run() {
                isUpdating = true;
                try {
                    final Activity activity = getParent();
                    // The feed is fetched off the UI thread, and the shared list is replaced
                    // before the posted UI work reads it.
                    alertTableList = NetworkHelper.getAlertsTableFeed(activity);
                    activity.runOnUiThread(() -> {
                        if (alertTableList != null && alertTableList.size() != 0) {
                            show(alertTableList);
                            // A timer is scheduled only when none is running, so a fetch that
                            // finishes after pause restarts polling.
                            startAlertBar();
                            // Only a non-empty result counts as an update. An empty one leaves the
                            // timestamp unchanged, so the next tick fetches again.
                            lastUpdatedTimestamp = currentTimestamp;
                        } else {
                            // An empty or null feed hides the divider and reports GONE, without
                            // hiding the list itself.
                            activity.findViewById(R.id.abDivider1).setVisibility(View.GONE);
                            if (onVisibilityChangedListener != null)
                                onVisibilityChangedListener.onVisibilityChanged(alertTable, View.GONE);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    isUpdating = false;
                }
            }
        }).start();
    }

    public void bringToFront() {
        final View alertTableRoot = parent.findViewById(alertTableResId);
        alertTableRoot.bringToFront();
    }

    public void startAlertBar() {
        isStopped = false;
        try {
            scheduleAutoUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopAlertTable() {
        disableAutoUpdate();
        isStopped = true;
    }

    public static void destroy() {
        alertTable = null;
    }

    public boolean isStopped() {
        return isStopped;
    }

    public void setUpdaterTask(TimerTask updaterTask) {
        this.updaterTask = updaterTask;
    }

    private void scheduleAutoUpdate() throws Exception {
        if (updateTimer == null) {
            // Precondition: getInstance sets the task when it creates the instance.
            if (updaterTask == null) throw new Exception("Updater task not initialized. setUpdaterTask() must be called before scheduleAutoUpdate().");
            this.updateTimer = new Timer();
            final TimerTask task = updaterTask;
            // The stored task is wrapped in a fresh TimerTask each time because a TimerTask can be
            // scheduled only once; this lets polling restart after a cancel. A delay of 0 runs the
            // first check at once.
            this.updateTimer.schedule(new TimerTask() {
                public void run() {
                    task.run();
                }
            }, 0, UPDATE_INTERVAL);
        }
    }

    private void disableAutoUpdate() {
        try {
            // Cancelling the stored task does not stop later wrappers, which call its run method
            // directly. Any exception, such as a null timer when polling never started, is
            // ignored, so stopping twice does no harm.
            updaterTask.cancel();
            updateTimer.cancel();
            updateTimer = null;
        } catch (Exception e) {
        }
    }

    /**
     * Receives the instance and a View visibility constant; the shown code reports only View.GONE.
     */
    public interface OnVisibilityChangedListener {
        void onVisibilityChanged(final AlertTable alertTable, final int visibility);
    }
}
