/*
 * Runs the offline download against the served content and counts, per section id, the items it
 * leaves in the content table. One test goes through the options screen and a background job. The
 * other calls OfflineManager directly, with one section marked as recently refreshed. Both tests
 * read completion from the text of notification id 1.
 */
package com.calvabex.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.CheckBox;

import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.offline.OfflineManager;
import com.calvabex.offline.OfflineOptionsActivity;
import com.calvabex.utils.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;

/**
 * J29: the offline download stores the items of every section that carries content.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    /**
     * Returns the number of stored items for a section. A null list from the table becomes 0, so a
     * section that was never fetched compares as empty.
     */
    static int stored(int sectionId) {
        ArrayList<ContentTable.ContentItem> items = new ContentTable().getAllContentList(sectionId, false);
        return items == null ? 0 : items.size();
    }

    /**
     * Gives the text of notification id 1, or null if there is no such notification. A
     * notification without text gives the string "null", because of String.valueOf.
     */
    static String lastNotificationText() {
        NotificationManager nm = (NotificationManager) ServedApp.context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void downloadStoresEverySectionsItems() throws Exception {
        ServedApp.load(true);
        OfflineOptionsActivity options = Robolectric.buildActivity(OfflineOptionsActivity.class).setup().get();
        ((CheckBox) options.findViewById(R.id.chkMainArticleImg)).setChecked(true);
        ((CheckBox) options.findViewById(R.id.chkFullGalleries)).setChecked(true);
        // The download tap closes the options screen at once and announces the job in a toast. The
        // download itself goes on afterwards, which is why the next step waits for the
        // notification.
        options.findViewById(R.id.btnDownload).performClick();
        assertTrue(options.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("download all the news sections"));

        // Waits up to 30 seconds for notification 1 to read "Download complete".
        assertTrue(ServedApp.waitFor(() -> "Download complete".equals(lastNotificationText()), 30000));
        assertTrue(UserPrefs.isOffline());
        // Local, Sports (under Top News), Photos, Podcasts, Videos, Premium: as many as served
        int[][] expected = {{3, 1}, {4, 1}, {5, 2}, {6, 3}, {7, 1}, {8, 2}};
        for (int[] e : expected) assertEquals("section " + e[0], e[1], stored(e[0]));
    }

    @Test
    public void whatIsDueForDownload() throws Exception {
        ServedApp.load(true);
        // Podcasts was refreshed a minute ago: not due, so not fetched again
        new SectionTable().setLastUpdated(6, new Date().getTime() - 60000);
        // This is a direct call with no options screen. The next line checks the notification
        // without waiting, so the call has finished by the time it returns.
        OfflineManager.downloadAllSections(ServedApp.context(), false, false);

        assertEquals("Download complete", lastNotificationText());
        // Section 6 stays empty because it was fresh. Section 5 was fetched and holds its two
        // items.
        assertEquals(0, stored(6));
        assertEquals(2, stored(5));
        // a section with sub-sections is downloaded through them only
        assertEquals(1, stored(3));
        assertEquals(0, stored(2));
    }
}
