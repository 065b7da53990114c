/*
 * Builds SectionTable rows by hand, feeds them to SectionHandler.initSections, and checks the tree
 * and look-ups it produces. The checks cover the section type chosen from atype, nesting under
 * parents, filtering by device, the default section, and the current-section listener. Each test
 * begins from StartSupport.freshProcess, so no tree, config or stored section from another test is
 * in memory. A successful init replaces the whole tree, so a test that calls init twice sees only
 * the second set, while an init that fails keeps the previous tree.
 */
package com.calvabex.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calvabex.database.SectionTable;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.UserPrefs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules of the runtime section tree that the start and the section menu rest on. */
@RunWith(RobolectricTestRunner.class)
public class SectionHandlerTest {

    @Before
    public void setUp() throws Exception {
        StartSupport.freshProcess();
    }

    /**
     * The name is the lowercased label, so look-ups by name and by label differ only in case.
     */
    private static SectionTable.Section row(int id, int parentId, String label, String atype, String device) {
        SectionTable.Section s = new SectionTable.Section();
        s.setSectionId(id);
        s.setParentId(parentId);
        s.setSectionName(label.toLowerCase());
        s.setSectionLabel(label);
        s.setSectionAType(atype);
        s.setDevice(device);
        s.setSourceUri("http://127.0.0.1:8765/content/" + id);
        return s;
    }

    /**
     * Wraps the rows in a mutable ArrayList for initSections and returns its result, which is
     * false when no row survives the filters.
     */
    private static boolean init(SectionTable.Section... rows) {
        return SectionHandler.initSections(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(rows)));
    }

    @Test
    public void atypeDecidesTheSectionType() {
        // Paired arrays: atypes[i] is expected to give types[i]. LIVE_AUDIO gives 3 like
        // live_audio, so matching ignores case, and an unknown atype falls back to 2, the type
        // news gives.
        String[] atypes = {"news", "live_audio", "isay", "weblink", "baron_weather", "timeline", "external_sdk",
                "weather", "stations", "video_chat", "my_home", "home_page", "LIVE_AUDIO", "whatever"};
        int[] types = {2, 3, 5, 6, 10, 11, 12, 13, 14, 16, 17, 18, 3, 2};
        SectionTable.Section[] rows = new SectionTable.Section[atypes.length];
        // Ids start at 1, so the weblink row (i=3) gets source /content/4, the only webkit URL
        // expected below. Labels run S0 to S13, so the home_page row at index 11 is S11.
        for (int i = 0; i < atypes.length; i++) rows[i] = row(i + 1, 0, "S" + i, atypes[i], "both");
        assertTrue(init(rows));

        List<NewsSection> list = SectionHandler.getSectionList();
        assertEquals(atypes.length, list.size());
        for (int i = 0; i < atypes.length; i++) assertEquals(atypes[i], types[i], list.get(i).mSectionType);
        // The live_audio row makes hasRadioSection true, and the home_page row makes
        // canShowHomePage true and gives the home page title.
        assertTrue(SectionHandler.hasRadioSection());
        assertTrue(SectionHandler.canShowHomePage());
        assertEquals("S11", SectionHandler.getHomePageTitle());
        assertEquals(Arrays.asList("http://127.0.0.1:8765/content/4"), SectionHandler.getAllWebkitUrls());
    }

    @Test
    public void subSectionsHangUnderTheirParentAndRowsForTheOtherDeviceAreLeftOut() {
        // Row 5 names a parent 99 that does not exist, and row 3 is for tablets, so both vanish.
        // An empty device and BOTH in capitals are kept like both.
        assertTrue(init(
                row(1, 0, "Top News", "news", "both"),
                row(2, 1, "Local", "news", ""),
                row(3, 1, "Tablet Only", "news", "tablet"),
                row(4, 0, "Phone Only", "news", "phone"),
                row(5, 99, "Orphan", "news", "both"),
                row(6, 1, "Sports", "news", "BOTH")));

        List<NewsSection> list = SectionHandler.getSectionList();
        // Only top-level sections are listed. Sub-sections sit in their parent's mSubSectionList
        // in row order, so the list holds Top News and Phone Only.
        assertEquals(2, list.size());
        assertEquals("Phone Only", list.get(1).mLabel);
        NewsSection top = list.get(0);
        assertEquals(2, top.mSubSectionList.size());
        assertEquals("Local", top.mSubSectionList.get(0).mLabel);
        assertEquals("Sports", top.mSubSectionList.get(1).mLabel);
        assertEquals("Top News", top.mSubSectionList.get(0).mParentLabel);

        // look-ups reach sub-sections, by id, name or label; the orphan and the tablet row are gone
        assertEquals("Sports", SectionHandler.getSection(6).mLabel);
        assertEquals(2, SectionHandler.getSection("LOCAL").mSectionId);
        // Rows that were left out are absent from every look-up, which returns null for them.
        assertNull(SectionHandler.getSection(5));
        assertNull(SectionHandler.getSection(3));
    }

    /**
     * The sw600dp qualifier makes Robolectric run with a tablet-sized configuration, which flips
     * the device filter.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletTheTabletRowsAreKeptAndThePhoneRowsLeftOut() {
        assertTrue(init(row(1, 0, "Phone Only", "news", "phone"), row(2, 0, "Tablet Only", "news", "tablet")));
        assertEquals(1, SectionHandler.getSectionList().size());
        assertEquals("Tablet Only", SectionHandler.getSectionList().get(0).mLabel);
    }

    @Test
    public void noSectionLeftGivesFalseAndKeepsTheTree() {
        assertTrue(init(row(1, 0, "Top News", "news", "both")));
        // A set in which no row passes the phone filter returns false and leaves the previous tree
        // in place.
        assertFalse(init(row(2, 0, "Tablet Only", "news", "tablet")));
        new SectionTable().deleteAllSections();
        // A null list makes initSections use the stored rows. After deleteAllSections there are
        // none, so it also returns false, and the tree from the first init still stands.
        assertFalse(SectionHandler.initSections(RuntimeEnvironment.getApplication(), null)); // no stored rows
        assertEquals("Top News", SectionHandler.getSectionList().get(0).mLabel);
    }

    @Test
    public void defaultSectionIsTheFirstListSectionOrTheTimeline() throws Exception {
        assertTrue(init(
                row(1, 0, "Home", "home_page", "both"),
                row(2, 0, "Listen Live", "live_audio", "both"),
                row(3, 0, "Podcasts", "news", "both"),
                row(4, 3, "Local", "news", "both")));
        // Home and Listen Live are not list sections, so Podcasts (3) is the first list section
        // and the default here.
        assertEquals(3, SectionHandler.getDefaultSection(true).mSectionId);
        assertEquals(3, SectionHandler.getFirstListSection().mSectionId);

        // a parent that is no list: its first list sub-section is the default
        assertTrue(init(row(1, 0, "Listen Live", "live_audio", "both"), row(5, 1, "Shows", "news", "both")));
        // Listen Live heads the list but is not a list section, so the default is its first list
        // sub-section, Shows (5).
        assertEquals(5, SectionHandler.getDefaultSection(false).mSectionId);

        // the config's timeline comes first, and is the default only where a timeline is allowed
        JSONObject timeline = new JSONObject("{\"id\":17,\"orderflag\":0,\"parent_id\":\"0\",\"my_mf\":\"0\","
                + "\"use_feature_story\":\"0\",\"prod_code\":\"\",\"name\":\"timeline\",\"label\":\"Timeline\","
                + "\"ipad_label\":\"\",\"banner_ad_code\":\"\",\"banner_ad_width\":\"\",\"banner_ad_height\":\"\","
                + "\"atype\":\"timeline\",\"parser_type\":\"json\",\"uri\":\"\",\"device\":\"both\",\"ipad_catorder\":0,"
                + "\"ipadtemplate\":\"\",\"inline_ad_frequency\":\"3\",\"icon_uri\":\"\"}");
        // The timeline comes from the config rather than from the rows, and it is placed ahead of
        // them in the list.
        AppConfig.readFromJson(new JSONObject().put("timeline", timeline));
        assertTrue(init(row(3, 0, "Podcasts", "news", "both")));
        assertEquals(17, SectionHandler.getSectionList().get(0).mSectionId);
        // With true the default is the timeline (type 11); with false the timeline is passed over
        // for Podcasts.
        assertEquals(11, SectionHandler.getDefaultSection(true).mSectionType);
        assertEquals(3, SectionHandler.getDefaultSection(false).mSectionId);
    }

    @Test
    public void loadingASectionMakesItCurrentAndTellsTheListener() {
        assertTrue(init(row(1, 0, "Top News", "news", "both"), row(2, 1, "Local", "news", "both")));
        List<Object[]> calls = new ArrayList<>();
        // The listener records each call's section and force flag, so the test can check their
        // order and values.
        SectionHandler.setOnSectionChangeListener((section, force) -> calls.add(new Object[]{section, force}));

        // Setting the current section also stores it as the last opened id and notifies the
        // listener with force false.
        SectionHandler.setCurrentSection(2);
        assertEquals(2, SectionHandler.getCurrentSection().mSectionId);
        assertEquals(2, UserPrefs.getLastOpenSectionId());
        assertEquals(2, ((NewsSection) calls.get(0)[0]).mSectionId);
        assertEquals(false, calls.get(0)[1]);

        // Reloading notifies with the same section object and passes on the force flag given here.
        SectionHandler.reloadCurrentSection(true);
        assertSame(calls.get(0)[0], calls.get(1)[0]);
        assertEquals(true, calls.get(1)[1]);

        // An unknown id neither notifies nor changes anything. loadDefaultSection then makes the
        // third call: it selects Top News (1) and stores that id.
        SectionHandler.setCurrentSection(42);          // no such section: nothing changes
        SectionHandler.loadDefaultSection(false);
        assertEquals(3, calls.size());
        assertEquals(1, SectionHandler.getCurrentSection().mSectionId);
        assertEquals(1, UserPrefs.getLastOpenSectionId());
    }
}
