/*
 * Covers the news section front. A first launch downloads and stores the default section, and a
 * section marked as just updated shows its stored rows until a pull. Without a network, the stored
 * rows stay on screen. Each test runs start() first; tests that preset the tables build
 * SectionFrontActivity themselves, so the preset rows and update time exist before the activity
 * reads them. The photo test also follows the tapped item's intent into PhotoViewerActivity and
 * pages through it.
 */
package com.calvabex.content;

import static com.calvabex.content.ContentApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.calvabex.activity.PhotoViewerActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** J4: the news section front lists the served items, stores them, refreshes and reads them offline. */
@RunWith(RobolectricTestRunner.class)
public class SectionFrontTest {
    /**
     * The titles served for Top News, section 2, in the order they are stored.
     */
    private static final List<String> TOP_NEWS = Arrays.asList("Council approves new river park",
            "Library extends weekend hours", "New bakery opens downtown", "Tigers win the regional final");

    @Before
    public void setUp() throws Exception {
        start();
    }

    @Test
    public void defaultSectionListsServedItemsAndStoresThem() throws Exception {
        // Taken before launch so the stored update time can be shown to come from this launch.
        long before = System.currentTimeMillis();
        SectionFrontActivity activity = sectionFront();

        List<String> shown = listTexts(activity);
        // Only the first two titles are checked on screen, while the stored list is checked for
        // all four.
        assertTrue(shown.containsAll(TOP_NEWS.subList(0, 2)));
        assertEquals("Top News", ((TextView) activity.findViewById(R.id.sectionName)).getText().toString());
        assertEquals(TOP_NEWS, titles(new ContentTable().getAllContentList(2, false)));
        assertTrue(new SectionTable().getLastUpdated(2) >= before);
    }

    @Test
    public void storedItemsShowUntilDueAndPullReplacesThem() throws Exception {
        // Three rows are preset, one in section 2, one in section 3 and one saved story, to show
        // which of them a refresh replaces.
        store(story(2, 901, "Cached council story", "2026-01-02 10:00:00"));
        store(story(3, 902, "Cached local story", "2026-01-02 09:00:00"));
        new ContentTable().saveStory(story(2, 903, "Saved old story", "2026-01-01 09:00:00"));
        // Marking section 2 as updated now makes it not due, so the launch shows the stored row.
        new SectionTable().setLastUpdated(2, System.currentTimeMillis());

        // not due: the stored rows are shown, nothing is downloaded
        SectionFrontActivity activity = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        waitFor(() -> listTexts(activity).contains("Cached council story"));
        assertFalse(listTexts(activity).contains(TOP_NEWS.get(0)));

        // pull to refresh: the served items replace the section's rows, other rows stay
        activity.onRefresh();
        waitFor(() -> listTexts(activity).contains(TOP_NEWS.get(0)));
        assertFalse(listTexts(activity).contains("Cached council story"));
        assertEquals(TOP_NEWS, titles(new ContentTable().getAllContentList(2, false)));
        // Section 3's row and the saved story stay, because only section 2 was downloaded.
        assertEquals(Arrays.asList("Cached local story"), titles(new ContentTable().getAllContentList(3, false)));
        assertEquals(Arrays.asList("Saved old story"), titles(new ContentTable().getSavedContentList()));
    }

    @Test
    public void offlineShowsStoredItemsOfDueSection() throws Exception {
        store(story(2, 901, "Stored before going offline", "2026-01-02 10:00:00"));
        // An update time of 1 ms is far older than any interval, so section 2 is due.
        new SectionTable().setLastUpdated(2, 1L);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        SectionFrontActivity activity = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        waitFor(() -> listTexts(activity).contains("Stored before going offline"));

        activity.onRefresh();
        SwipeRefreshLayout pull = activity.findViewById(R.id.swipeRefreshLayout);
        // Waiting for the spinner to stop shows the refresh has ended. The update time stays at 1,
        // so no update was recorded.
        waitFor(() -> !pull.isRefreshing());
        assertTrue(listTexts(activity).contains("Stored before going offline"));
        assertEquals(1L, new SectionTable().getLastUpdated(2));
    }

    @Test
    public void galleryOfPhotosSectionOpensPhotoViewer() throws Exception {
        SectionFrontActivity activity = sectionFront();
        // Section 5 is the photos section, and its first item is a gallery.
        SectionSelectorFragment.loadSection(SectionHandler.getSection(5), activity);
        waitFor(() -> listTexts(activity).contains("Spring festival in pictures"));

        // The tapped gallery's intent is built into a real viewer, which opens on photo 1 of 4.
        Intent intent = tapItem(activity, 0);
        assertEquals(PhotoViewerActivity.class.getName(), intent.getComponent().getClassName());
        PhotoViewerActivity viewer = Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup().get();
        assertEquals("1 of 4", ((TextView) viewer.findViewById(R.id.photoCount)).getText().toString());
        assertEquals("Opening parade", ((TextView) viewer.findViewById(R.id.caption)).getText().toString());

        ((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(3);
        // Moving to page index 3, the last of four, shows that photo's count and caption.
        assertEquals("4 of 4", ((TextView) viewer.findViewById(R.id.photoCount)).getText().toString());
        assertEquals("Fireworks", ((TextView) viewer.findViewById(R.id.caption)).getText().toString());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.caption).getVisibility());
    }
}
