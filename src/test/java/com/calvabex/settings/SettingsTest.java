/*
 * Drives the settings screens of a SectionFrontActivity the way a user would, then checks that
 * each change lands in UserPrefs and is honoured where the app reads it. Each test first calls
 * ServedApp.load(true), so the database, models and startup dialogs begin from the state a splash
 * screen leaves. openSettings clicks through the menu and the settings page, idling the main
 * looper after each click so the fragment is there before it is looked up by tag. The story
 * helpers launch a StoryViewActivity from the intent AppSupport records, then poll until a
 * StoryDetailFragment of it has a view.
 */
package com.calvabex.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.host.AppSupport;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.pager.StoryDetailFragment;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * J28/J9: settings changed on the settings screens are stored in UserPrefs and honoured where the
 * app reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Menu button -> settings tab of the settings page, as the user gets there. */
    public static Fragment openSettings(SectionFrontActivity activity) {
        // The settings page fragment is added on this click; idling the looper lets the
        // transaction commit, so findFragmentByTag below can find it.
        activity.findViewById(R.id.sectionSelector_button).performClick();
        ShadowLooper.idleMainLooper();
        // requireView throws if the page fragment has no view yet, so a failure shows up here at
        // the menu step rather than as a later null.
        activity.getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT").requireView()
                .findViewById(R.id.setting).performClick();
        ShadowLooper.idleMainLooper();
        // Callers call requireView on this result, so a settings tab that did not open fails at
        // once.
        return activity.getSupportFragmentManager().findFragmentByTag("SETTINGS_FRAGMENT");
    }

    /** A drag of the seek bar to step, as the system reports it. */
    static void drag(SeekBar seekBar, int step) {
        // The first call moves the bar. Calling the registered listener again with fromUser set to
        // true reports the change as a user drag, so code that only reacts to user drags also
        // runs.
        seekBar.setProgress(step);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, step, true);
    }

    /** The web view of the story page shown (a story with content shows it in R.id.webView). */
    static WebView storyWebView(FragmentActivity activity) {
        // Every attached fragment is scanned, since several may be present; the first
        // StoryDetailFragment that has a view wins. Null means none is laid out yet, and callers
        // poll on that.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof StoryDetailFragment && f.getView() != null)
                return f.getView().findViewById(R.id.webView);
        return null;
    }

    /**
     * Opens the first item of section 2 as the user would from its list. The items are fetched for
     * that section, launchActivity records the intent, and AppSupport.nextStarted hands that
     * intent to Robolectric to build the activity. The helper then waits up to 10 s for the story
     * web view.
     */
    static StoryViewActivity openFirstStory(Context ctx) throws Exception {
        SectionHandler.NewsSection top = SectionHandler.getSection(2);
        ArrayList<ContentTable.ContentItem> items = NetworkHelper.getSectionContents(ctx, top, false);
        StoryViewActivity.launchActivity(ctx, top, items, 0);
        StoryViewActivity story = Robolectric.buildActivity(StoryViewActivity.class, AppSupport.nextStarted()).setup().get();
        assertTrue(ServedApp.waitFor(() -> storyWebView(story) != null, 10000));
        return story;
    }

    @Test
    public void fontSizeAndRefreshIntervalAreStoredAndHonoured() throws Exception {
        ServedApp.load(true);
        SectionFrontActivity activity = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        View settings = openSettings(activity).requireView();

        // Step 3 of the font bar is expected to store a font size of 140. The refresh field is
        // read as minutes, so the text 30 stores an interval of 30.
        drag(settings.findViewById(R.id.seekBar), 3);
        ((EditText) settings.findViewById(R.id.refrershCnt)).setText("30");
        assertEquals(140, UserPrefs.getFontSize());
        assertEquals(30, UserPrefs.getUpdateInterval());

        // content 20 minutes old is not due for a refresh any more (it was with the default 15)
        assertFalse(Utils.isUpdateNeeded(new Date().getTime() - 20 * 60000));
        // 31 minutes ago is past the 30-minute interval, so a refresh is due, while 20 minutes
        // stays under it.
        assertTrue(Utils.isUpdateNeeded(new Date().getTime() - 31 * 60000));
        // stories open at the chosen size
        StoryViewActivity story = openFirstStory(activity);
        // The zoom may not be set when the activity is first set up, so this polls for up to 5 s
        // instead of reading it once.
        assertTrue(ServedApp.waitFor(() -> storyWebView(story).getSettings().getTextZoom() == 140, 5000));
    }

    @Test
    public void notificationSettingsAreHonouredByTheNextPush() throws Exception {
        ServedApp.load(true);
        Context ctx = ServedApp.context();
        SectionFrontActivity activity = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        // The push notification entry of the settings tab opens a fragment tagged
        // NOTIFICATION_SETTINGS_FRAGMENT; idling the looper commits it before the lookup.
        openSettings(activity).requireView().findViewById(R.id.pushNotification).performClick();
        ShadowLooper.idleMainLooper();
        View notif = activity.getSupportFragmentManager().findFragmentByTag("NOTIFICATION_SETTINGS_FRAGMENT").requireView();

        // topics: the user drops weather alerts
        ViewGroup topics = notif.findViewById(R.id.notifSettingsTopics);
        // Four topic checkboxes are expected, and the weather one is reached by its tag.
        assertEquals(4, topics.getChildCount());
        ((CheckBox) topics.findViewWithTag("weather")).setChecked(false);
        // Unchecking takes effect at once: the topic manager and the stored list both drop
        // weather, and the other three topics stay in this order.
        assertFalse(FCMTopicManager.isTopicEnabled("weather"));
        JSONArray chosen = UserPrefs.getNotificationTopicsUserPrefs();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < chosen.length(); i++) names.add(chosen.getString(i));
        assertEquals(List.of("pub1_breaking_news", "pub1_local_news", "pub1_sports"), names);

        // sound off: the next push comes on the silent channel
        ((CompoundButton) notif.findViewById(R.id.notifSettingsSound)).setChecked(false);
        // PushTest.deliver is given key/value pairs. The payload asks for the default sound, yet
        // the notification must use the channel named by notificationChannelDND because the user
        // turned sound off.
        PushTest.deliver("whizAppDeepLink", "app://section?id=4", "message", "Sports scores are in", "sound", "default");
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Delivery does not finish within the call, so this polls for up to 15 s until exactly one
        // notification exists.
        assertTrue(ServedApp.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1, 15000));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(ctx.getString(R.string.notificationChannelDND), n.getChannelId());

        // push off: nothing more is shown, and sound/vibration/topics are greyed out
        ((CompoundButton) notif.findViewById(R.id.notifSettingsPush)).setChecked(false);
        // Turning push off must disable the dependent controls at once; the vibration switch and
        // the first topic row are checked as samples.
        assertFalse(notif.findViewById(R.id.notifSettingsVibration).isEnabled());
        assertFalse(topics.getChildAt(0).isEnabled());
        PushTest.deliver("whizAppDeepLink", "app://section?id=3", "message", "Local news updated");
        // A condition that never holds makes waitFor run the looper and the workers for the full
        // 1.5 s. This gives a wrongly shown notification time to appear before the count is
        // checked.
        ServedApp.waitFor(() -> false, 1500);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }
}
