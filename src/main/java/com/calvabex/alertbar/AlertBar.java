/*
 * Static fields hold the activity, the two layout ids, the current alerts and the alerts the user
 * closed, and every method shares them. createAlerBars must run first to set parent. update then
 * starts a timer that reads the alerts off the UI thread, keeps the first video alert and the
 * first other alert, and posts showBars back to the UI thread. pause stops the timer, and destroy
 * also clears all state, so update does nothing until createAlerBars runs again. Closing a bar
 * records its current item, and showBar hides the bar while its item equals that record.
 */
package com.calvabex.alertbar;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.alerttable.AlertTable;
import com.calvabex.alerttable.AlertTableItem;
import com.calvabex.mflib_common.R;
import com.calvabex.model.AlertTableModel;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The two alert bars above the section front, filled from the alert table feed: the live TV bar
 * shows the first alert that opens a video, the breaking news bar the first other alert. A tap
 * opens what the alert names; a bar closed by the user stays closed until its alert changes.
 */
public class AlertBar {
    /**
     * 2 minutes, as the alert table.
     */
    private static final int UPDATE_INTERVAL = 2 * 60000;

    /**
     * Null before createAlerBars and after destroy; update and showBars do nothing while it is
     * null.
     */
    private static Activity parent = null;
    private static int newsLayoutResId;
    private static int tvLayoutResId;
    private static AlertTableItem newsItem = null;
    private static AlertTableItem tvItem = null;
    /**
     * Compared with equals in showBar, so a different alert item shows the bar again.
     */
    private static AlertTableItem closedNewsItem = null;
    private static AlertTableItem closedTvItem = null;
    /**
     * Non-null while fetching is scheduled; pause clears it so the next update can start a new
     * timer.
     */
    private static Timer updateTimer = null;

    public static void createAlerBars(SectionFrontActivity activity, int newsLayoutId, int tvLayoutId) {
        parent = activity;
        newsLayoutResId = newsLayoutId;
        tvLayoutResId = tvLayoutId;

        // The close buttons may be missing from the layout, so each is null-checked before the
        // activity becomes its click listener.
        View closeNews = activity.findViewById(R.id.closeNewsAlertBar);
        if (closeNews != null)
            closeNews.setOnClickListener(activity);
        View closeTV = activity.findViewById(R.id.closeTVAlertBar);
        if (closeTV != null)
            closeTV.setOnClickListener(activity);

        // Draws whatever items are held: on the first run both are null and the bars are hidden,
        // while after pause the last fetched alerts reappear before the timer's first run.
        showBars();
    }

    /**
     * Starts fetching the alerts now and every UPDATE_INTERVAL; repeated calls keep one timer.
     */
    public static void update() {
        if (parent == null || updateTimer != null)
            return;
        updateTimer = new Timer("AlertBar");
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's own thread, not the UI thread.
                ArrayList<AlertTableItem> alerts = AlertTableModel.getInstance().getAlerts(false);
                AlertTableItem news = null;
                AlertTableItem tv = null;
                if (alerts != null) {
                    // Example: alerts [news A, video V, news B] give news A and tv V; B is never
                    // shown.
                    for (AlertTableItem item : alerts) {
                        if (isVideoAlert(item)) {
                            if (tv == null)
                                tv = item;
                        } else if (news == null) {
                            news = item;
                        }
                    }
                }
                // Assigned even when null, so an alert that has left the feed hides its bar.
                newsItem = news;
                tvItem = tv;

                // A local copy, because destroy can null parent on the UI thread while this runs.
                Activity activity = parent;
                if (activity != null)
                    activity.runOnUiThread(AlertBar::showBars);
            }
        }, 0, UPDATE_INTERVAL);
    }

    public static void pause() {
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    public static void destroy() {
        pause();
        parent = null;
        newsItem = null;
        tvItem = null;
        closedNewsItem = null;
        closedTvItem = null;
    }

    /**
     * Records the alert shown now; if no alert has arrived yet, null is stored and a later alert
     * still shows.
     */
    public static void closeNewsAlertBar() {
        closedNewsItem = newsItem;
        showBars();
    }

    public static void closeTVAlertBar() {
        closedTvItem = tvItem;
        showBars();
    }

    private static boolean isVideoAlert(AlertTableItem item) {
        String action = item.getAction();
        // Example: an action whose URI authority is "Video" or "video" goes to the TV bar; a null
        // action or any other authority goes to the news bar.
        return action != null && "video".equalsIgnoreCase(Uri.parse(action).getAuthority());
    }

    private static void showBars() {
        if (parent == null)
            return;
        showBar(newsLayoutResId, newsItem, closedNewsItem);
        showBar(tvLayoutResId, tvItem, closedTvItem);
    }

    private static void showBar(int layoutResId, final AlertTableItem item, AlertTableItem closedItem) {
        final Activity activity = parent;
        View bar = activity.findViewById(layoutResId);
        if (bar == null)
            return;
        // No alert, or the one the user closed, hides the bar.
        if (item == null || item.equals(closedItem)) {
            bar.setVisibility(View.GONE);
            return;
        }

        try {
            // Inflates alert_bar into the bar once, at index 0, and only when the bar is a
            // ViewGroup without a title view; later refreshes reuse it.
            if (bar instanceof ViewGroup && bar.findViewById(R.id.alertBarTitle) == null) {
                ((ViewGroup) bar).addView(LayoutInflater.from(activity).inflate(R.layout.alert_bar, (ViewGroup) bar, false), 0);
            }
            // parseColor throws on a colour string it cannot read; the catch below then skips the
            // remaining texts for this pass, while the click listener and visibility are still
            // set.
            bar.setBackgroundColor(Color.parseColor(item.getAlertBgColor()));
            TextView title = bar.findViewById(R.id.alertBarTitle);
            if (title != null) {
                title.setText(item.getAlertTitle());
                title.setTextColor(Color.parseColor(item.getAlertTitleColor()));
            }
            TextView text = bar.findViewById(R.id.alertBarText);
            if (text != null) {
                text.setText(item.getAlertDescriptionText());
                text.setTextColor(Color.parseColor(item.getTextColor()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Replaced on every refresh, so a tap opens the item shown now.
        bar.setOnClickListener(v -> AlertTable.getSchemeDetails(activity, item));
        bar.setVisibility(View.VISIBLE);
    }
}
