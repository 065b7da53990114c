/*
 * Checks that Database.saveSections stores downloaded sections and that SectionTable reads them
 * back with every field, in the saved list's order, by parent and as default favourites. It also
 * checks that each later save replaces the earlier rows and their last-updated times, and that an
 * empty save clears the cache flag. Rows come from the section helper, and each test begins with
 * StartSupport.freshProcess().
 */
package com.calvabex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvabex.start.StartSupport;
import com.calvabex.utils.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/** Issue 2: the category table keeps the downloaded sections and gives them back. */
@RunWith(RobolectricTestRunner.class)
public class SectionTableTest {

    @Before
    public void setUp() throws Exception {
        // Called before each test. Both tests begin by saving their own list, and the second test
        // shows that a save replaces whatever rows came before.
        StartSupport.freshProcess();
    }

    /**
     * Derives the name by lowercasing the label and the source URI from the id, so section(9, 0,
     * "Top News", true) yields name "top news" and a URI ending in content/9, which the first test
     * checks. Type is always "news" and device "both".
     */
    private static SectionTable.Section section(int id, int parentId, String label, boolean favorite) {
        SectionTable.Section s = new SectionTable.Section();
        s.setSectionId(id);
        s.setParentId(parentId);
        s.setSectionName(label.toLowerCase());
        s.setSectionLabel(label);
        s.setSectionAType("news");
        s.setSourceUri("http://127.0.0.1:8765/content/" + id);
        s.setFavorite(favorite);
        s.setDevice("both");
        return s;
    }

    @Test
    public void savedSectionsComeBackInTheirOrderWithTheirFields() {
        // Parent 0 marks a top-level section. Local (id 3) gets parent 9, which makes it the only
        // child of Top News.
        SectionTable.Section top = section(9, 0, "Top News", true);
        top.setProductCode("NEWS_PLUS");
        top.setUseFeatureStory(true);
        top.setInlineAdFrequency(3);
        top.setParserType("json");
        top.setDfpBannerAd("/banner");
        top.setBannerAds("{\"section_inline_freq\":\"5\"}");
        top.setNativeAds("{\"fb_show_ads\":\"0\"}");
        top.setInterstitialAds("{\"app_foreground_freq\":\"30\"}");
        top.setPrerollAdUrl("{\"google_code\":\"\"}");
        top.setIconUrl("http://127.0.0.1:8765/media/logo.png");
        top.setVideoChatInfo("{\"room\":\"news\"}");
        top.setExtraInfo("extra");
        // Saved as 9, 3, 5, so reading by KEY_ORDER must follow this list position rather than the
        // ids.
        Database.saveSections(new ArrayList<>(Arrays.asList(top, section(3, 9, "Local", false), section(5, 0, "Photos", true))));

        // A non-empty save sets the cache-available flag.
        assertTrue(UserPrefs.isCacheAvilable());
        SectionTable table = new SectionTable();
        ArrayList<SectionTable.Section> rows = table.getSectionList(SectionTable.ALL_SECTIONS, SectionTable.KEY_ORDER);
        assertEquals(3, rows.size());
        assertEquals("Top News", rows.get(0).getSectionLabel());   // list order, not id order
        assertEquals("Local", rows.get(1).getSectionLabel());
        // Photos, third in the saved list, gets order 2, so order is the zero-based list position.
        assertEquals(2, rows.get(2).getOrder());

        SectionTable.Section back = rows.get(0);
        assertEquals(9, back.getSectionId());
        assertEquals(0, back.getParentId());
        assertEquals("top news", back.getSectionName());
        assertEquals("news", back.getSectionAType());
        assertEquals("http://127.0.0.1:8765/content/9", back.getSourceUri());
        assertTrue(back.isFavorite());
        assertEquals("NEWS_PLUS", back.getProductCode());
        assertEquals("both", back.getDevice());
        assertTrue(back.getUseFeatureStory());
        assertEquals(3, back.getInlineAdFrequency());
        assertEquals("json", back.getParserType());
        assertEquals("/banner", back.getDfpBannerAd());
        assertEquals("{\"section_inline_freq\":\"5\"}", back.getBannerAds());
        assertEquals("{\"fb_show_ads\":\"0\"}", back.getNativeAds());
        assertEquals("{\"app_foreground_freq\":\"30\"}", back.getInterstitialAds());
        assertEquals("{\"google_code\":\"\"}", back.getPrerollAdUrl());
        assertEquals("http://127.0.0.1:8765/media/logo.png", back.getIconUrl());
        // Video chat and extra info are read by section id through the table, not from the
        // returned row.
        assertEquals("{\"room\":\"news\"}", table.getVideoChatInfo(9));
        assertEquals("extra", table.getExtraInfo(9));
        assertFalse(rows.get(1).isFavorite());

        // by parent, favourites
        ArrayList<SectionTable.Section> under = table.getSectionList(9, SectionTable.KEY_ORDER);
        // Asking for parent 9 returns only its child Local, not Top News itself.
        assertEquals(1, under.size());
        assertEquals(3, under.get(0).getSectionId());
        // Top News and Photos were saved as favourites; comparing sets ignores the order of the
        // returned ids.
        assertEquals(new HashSet<>(Arrays.asList(9, 5)), new HashSet<>(table.getDefaultFavoriteSectionIds()));
        // A parent with no children gives null rather than an empty list, here with a null order
        // key.
        assertNull(table.getSectionList(42, null));
    }

    @Test
    public void aNewListReplacesTheOldAndAnEmptyOneLeavesNoCache() {
        SectionTable table = new SectionTable();
        Database.saveSections(new ArrayList<>(Arrays.asList(section(1, 0, "Old", false), section(2, 0, "Older", false))));
        table.setLastUpdated(1, 1234567890123L);
        assertEquals(1234567890123L, table.getLastUpdated(1));
        // An id with no stored time gives -1.
        assertEquals(-1, table.getLastUpdated(42));

        Database.saveSections(new ArrayList<>(Arrays.asList(section(7, 0, "New", false))));
        ArrayList<SectionTable.Section> rows = table.getSectionList(SectionTable.ALL_SECTIONS, SectionTable.KEY_ORDER);
        assertEquals(1, rows.size());
        assertEquals("New", rows.get(0).getSectionLabel());
        // The replacing save also dropped section 1's last-updated time.
        assertEquals(-1, table.getLastUpdated(1));

        Database.saveSections(new ArrayList<>());
        // An empty list clears the cache flag, and reading all sections then gives null.
        assertFalse(UserPrefs.isCacheAvilable());
        assertNull(table.getSectionList(SectionTable.ALL_SECTIONS, SectionTable.KEY_ORDER));
    }
}
