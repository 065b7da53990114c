/*
 * Checks the storage rules behind the section front by driving ContentTable, SectionTable,
 * NetworkHelper, TimeLineHelper and Utils in a Robolectric run. Before each test, start() supplies
 * the Application the helpers take, and SectionHandler.initSections then sets up the sections that
 * getSection and the downloads use. Tests fill the tables either by downloading a section through
 * NetworkHelper.getSectionContents or by storing built stories directly. They then read the rows
 * back through the same table methods the screens call, and compare titles, section ids and update
 * times.
 */
package com.calvabex.content;

import static com.calvabex.content.ContentApp.*;
import static org.junit.Assert.*;

import android.app.Application;

import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.network.NetworkHelper;
import com.calvabex.timeline.TimeLineHelper;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The rules the section front rests on: storing, ordering and pruning of ContentTable, and when an update is due. */
@RunWith(RobolectricTestRunner.class)
public class ContentRulesTest {
    private Application app;
    /**
     * One ContentTable handle is used both to save stories and to read back what the downloads
     * stored.
     */
    private final ContentTable table = new ContentTable();

    @Before
    public void setUp() throws Exception {
        app = start();
        SectionHandler.initSections(app, null);
    }

    @Test
    public void downloadedItemsAreStoredPerSectionInServedOrder() {
        // Only section 2's served list is kept for comparison; sections 3 and 7 are downloaded so
        // that their rows exist for the asserts below.
        List<ContentTable.ContentItem> served = NetworkHelper.getSectionContents(app, SectionHandler.getSection(2), false);
        NetworkHelper.getSectionContents(app, SectionHandler.getSection(3), false);
        NetworkHelper.getSectionContents(app, SectionHandler.getSection(7), false);

        List<ContentTable.ContentItem> stored = table.getAllContentList(2, false);
        assertEquals(titles(served), titles(stored));
        // the bakery story is kept under both sections it was served in
        assertEquals(Arrays.asList("New bakery opens downtown"), titles(table.getAllContentList(3, false)));
        // Each copy of the shared story keeps the section it was stored under, and the copy in
        // section 3 still carries its two media items.
        assertEquals(2, table.getStoryContent("asset-103", 2).getSectionID());
        assertEquals(3, table.getStoryContent("asset-103", 3).getSectionID());
        assertEquals(2, table.getStoryContent("asset-103", 3).getMediaCount());
        // the feed's text type and media come back as the screens read them
        ContentTable.ContentItem video = table.findStoryContentByUrl("http://127.0.0.1:8765/media/clip1.mp4", 7);
        assertEquals(5, video.getType());
        assertTrue(video.hasVideo());
        // The publication date read back from storage equals the one on the downloaded item.
        assertEquals(served.get(0).getPubDate(), stored.get(0).getPubDate());

        // stored again: replaced, not doubled
        NetworkHelper.getSectionContents(app, SectionHandler.getSection(2), false);
        // The list still matches the served list item for item, so the second download replaced
        // section 2's rows rather than appending to them.
        assertEquals(titles(served), titles(table.getAllContentList(2, false)));
    }

    @Test
    public void savedStoriesAreKeptOnceNewestSavedFirst() throws Exception {
        table.saveStory(story(2, 1, "First saved", null));
        // Pausing between saves makes each save happen at a later clock reading than the one
        // before, so the newest-saved-first order is settled.
        Thread.sleep(5);
        table.saveStory(story(3, 2, "Second saved", null));
        assertEquals(Arrays.asList("Second saved", "First saved"), titles(table.getSavedContentList()));

        Thread.sleep(5);
        // Saving the first story again moves it to the front and leaves two rows, not three.
        table.saveStory(story(2, 1, "First saved", null));
        assertEquals(Arrays.asList("First saved", "Second saved"), titles(table.getSavedContentList()));
        assertTrue(table.isStorySaved("a2"));

        // The asserts show that "a2" is the id of the story saved as "Second saved"; deleting it
        // leaves only the first one.
        table.deleteSavedStory("a2");
        assertFalse(table.isStorySaved("a2"));
        assertEquals(Arrays.asList("First saved"), titles(table.getSavedContentList()));
    }

    @Test
    public void timelineMergesStoredSectionsNewestFirstOnceEach() {
        // The timeline draws from user sections 3 and 4, and story 13 is stored in both of them.
        UserPrefs.setUserSections("3 4");
        store(story(3, 11, "Monday local", "2026-03-02 08:00:00"), story(3, 12, "Undated local", null),
                story(3, 13, "Wednesday shared", "2026-03-04 08:00:00"));
        store(story(4, 13, "Wednesday shared", "2026-03-04 08:00:00"), story(4, 14, "Tuesday sports", "2026-03-03 08:00:00"));

        // Merged newest first by publication date, the shared story appears once, and the story
        // with no date comes last.
        assertEquals(Arrays.asList("Wednesday shared", "Tuesday sports", "Monday local", "Undated local"),
                titles(TimeLineHelper.getTimelineContentFromCache(app)));
    }

    @Test
    public void onlyASuccessfulDownloadReplacesASectionsRows() {
        SectionHandler.NewsSection local = SectionHandler.getSection(3);
        // Section 4 holds a row too, so the test can show that a later section 3 download leaves
        // other sections alone.
        store(story(3, 21, "Stored local", "2026-03-02 08:00:00"), story(4, 22, "Stored sports", "2026-03-02 08:00:00"));

        // the home grid's icon look-up reads the first image only and stores nothing
        assertEquals(1, NetworkHelper.getSectionContents(app, local, true).size());
        assertEquals(Arrays.asList("Stored local"), titles(table.getAllContentList(3, false)));

        // a failed download keeps the rows and the update time
        local.mUrl = "http://127.0.0.1:8765/content/99";
        assertNull(NetworkHelper.getSectionContents(app, local, false));
        assertEquals(Arrays.asList("Stored local"), titles(table.getAllContentList(3, false)));
        // A last-updated value of zero or less means the failed attempt recorded no update time.
        assertTrue(new SectionTable().getLastUpdated(3) <= 0);

        // Restoring the section's own URL lets the next download succeed and replace section 3's
        // stored row with the served one.
        local.mUrl = "http://127.0.0.1:8765/content/3";
        NetworkHelper.getSectionContents(app, local, false);
        assertEquals(Arrays.asList("New bakery opens downtown"), titles(table.getAllContentList(3, false)));
        assertEquals(Arrays.asList("Stored sports"), titles(table.getAllContentList(4, false)));
    }

    @Test
    public void updateIsDueOnlyAfterTheInterval() {
        // never updated: due; the unset interval becomes the default of 15 minutes
        assertTrue(Utils.isUpdateNeeded(new SectionTable().getLastUpdated(2)));
        assertEquals(15, UserPrefs.getUpdateInterval());

        // A successful download stamps section 2's update time, so the section is no longer due.
        NetworkHelper.getSectionContents(app, SectionHandler.getSection(2), false);
        assertFalse(Utils.isUpdateNeeded(new SectionTable().getLastUpdated(2)));

        // With the default of 15 minutes (900,000 ms), a check 899,000 ms ago is not due and one
        // 901,000 ms ago is. After setting 60 minutes (3,600,000 ms), 901,000 ms ago is not due
        // and 3,601,000 ms ago is.
        long now = System.currentTimeMillis();
        assertFalse(Utils.isUpdateNeeded(now - 899_000));
        assertTrue(Utils.isUpdateNeeded(now - 901_000));
        UserPrefs.setUpdateInterval(60);
        assertFalse(Utils.isUpdateNeeded(now - 901_000));
        assertTrue(Utils.isUpdateNeeded(now - 3601_000));
    }
}
