/*
 * Checks where the section list adapter puts banner and native ad slots, in two ways. One way runs
 * a real section front in which no ad fills. The other builds SectionFrontBaseAdapter directly
 * over made-up stories and reads each rendered row. App-wide ad settings go in through
 * AppRun.config, and tearDown resets them after every test. Section-level JSON is written onto a
 * fresh NewsSection before the adapter is built over it. Banner placement is judged by the
 * visibility of the banner view's parent, and native placement by the adapter's own
 * shouldPlaceNativeAdAtIndex.
 */
package com.calvabex.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.adapter.SectionFrontBaseAdapter;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.model.SectionContentModel;
import com.calvabex.utils.SectionHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * J31: banners and native ads in the section lists. The ad SDK stand-ins never fill.
 */
@RunWith(RobolectricTestRunner.class)
public class SectionAdsTest {

    /**
     * App-level native ad config used only by the first test: it switches on each native ad source
     * it lists and asks for native slots at rows 1 and 2.
     */
    private static final String NATIVE_ADS_ON = "{\"section_content_indexes\":[1,2],"
            + "\"dfp_section_content_code\":\"/1234/native\",\"fb_show_ads\":\"1\","
            + "\"fb_android_section_content_pid\":\"123_456\",\"nativo_show_ads\":\"1\","
            + "\"nativo_section_url\":\"sponsored.example/news\"}";

    /**
     * Every test here changes the app config through AppRun.config, so AppRun.reset runs after
     * each one.
     */
    @After
    public void tearDown() {
        AppRun.reset();
    }

    @Test
    public void listLaysOutItsItemsWhenNoAdFills() throws Exception {
        SectionFrontActivity front = AppRun.start();
        AppRun.config("dfp_ads", true);
        AppRun.config("dfp_banner_ad", "/1234/banner");
        // A banner slot on every row and native ads on the first two.
        AppRun.config("banner_ads", new JSONObject().put("section_inline_start_row", "1").put("section_inline_freq", "1"));
        AppRun.config("native_ads", new JSONObject(NATIVE_ADS_ON));

        // Config is set after the front starts and before the section is opened; idling the main
        // looper then runs the posted work before the rows are counted.
        ListView list = AppRun.openSection(front, 8);
        ShadowLooper.idleMainLooper();
        List<ContentTable.ContentItem> items = SectionContentModel.getInstance().getContentList();
        List<View> rows = new ArrayList<>();
        // Only children tagged with the adapter's ViewHolder count as story rows; any other list
        // child is skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getTag() instanceof SectionFrontBaseAdapter.ViewHolder) rows.add(list.getChildAt(i));
        }
        // The served section holds two stories, so the counts of stories and rows must both be 2.
        assertEquals(2, items.size());
        assertEquals(items.size(), rows.size());
        for (int i = 0; i < rows.size(); i++) {
            // The title comes through visibleTitle because a row can hold several views with the
            // id title and only one of them is visible.
            assertEquals(items.get(i).getTitle(), visibleTitle(rows.get(i)).toString().trim());
            ViewGroup banner = rows.get(i).findViewById(R.id.dfp_banner_ad);
            // With no fill, the banner and native containers stay empty and the native container
            // is GONE, so story layout is unaffected.
            assertEquals(0, banner.getChildCount());
            ViewGroup nativeAd = rows.get(i).findViewById(R.id.native_ad_container);
            assertEquals(0, nativeAd.getChildCount());
            assertEquals(View.GONE, nativeAd.getVisibility());
        }
    }

    @Test
    public void bannerRowsFollowTheStartRowAndFrequency() throws Exception {
        // A bare Robolectric activity is enough as the adapter's context; no section front is
        // needed here.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The app's setting, then the section's over it key by key, then the app's defaults (3, 5).
        AppRun.config("banner_ads", new JSONObject().put("section_inline_start_row", "3").put("section_inline_freq", "5"));
        // App start row 3 and frequency 5 over 13 rows give rows 3, 8 and 13; over 7 rows only 3
        // fits, because 8 exceeds 7.
        assertArrayEquals(new int[]{3, 8, 13}, bannerRows(activity, null, 13));
        assertArrayEquals(new int[]{2, 6, 10},
                bannerRows(activity, "{\"section_inline_start_row\":\"2\",\"section_inline_freq\":\"4\"}", 11));
        // The section sets only the start row (1), so the app's frequency 5 still applies: 1, 6,
        // 11.
        assertArrayEquals(new int[]{1, 6, 11}, bannerRows(activity, "{\"section_inline_start_row\":\"1\"}", 12));
        assertArrayEquals(new int[]{3}, bannerRows(activity, null, 7));
        // No banner rows for a frequency of 0.
        assertArrayEquals(new int[]{}, bannerRows(activity, "{\"section_inline_freq\":\"0\"}", 10));
        // An empty app setting falls back to the defaults start 3 and frequency 5, which gives 3
        // and 8 in 10 rows.
        AppRun.config("banner_ads", "");
        assertArrayEquals(new int[]{3, 8}, bannerRows(activity, null, 10));
        // Unreadable numbers give the defaults.
        AppRun.config("banner_ads", new JSONObject().put("section_inline_start_row", "first"));
        // The start row "first" can't be read as a number, so it becomes 3; the frequency was
        // never set and stays at 5.
        assertArrayEquals(new int[]{3, 8}, bannerRows(activity, null, 10));
    }

    @Test
    public void nativeAdRowsComeFromTheSectionOverTheApp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The app lists native positions [2,5]; nativeRows reports them 1-based, so adapter
        // indexes 1 and 4 answer true.
        AppRun.config("native_ads", new JSONObject().put("section_content_indexes", new JSONArray("[2,5]")));
        // Positions are 1-based: the second and fifth rows.
        assertArrayEquals(new int[]{2, 5}, nativeRows(activity, null, 8));
        // A section's own section_content_indexes replaces the app's list entirely, leaving only
        // row 4.
        assertArrayEquals(new int[]{4}, nativeRows(activity, "{\"section_content_indexes\":[4]}", 8));
        // A section without its own positions keeps the app's.
        assertArrayEquals(new int[]{2, 5}, nativeRows(activity, "{\"dfp_code\":\"/1234/section\"}", 8));
        AppRun.config("native_ads", "");
        // An empty app setting with no section JSON gives no native rows at all.
        assertArrayEquals(new int[]{}, nativeRows(activity, null, 8));
    }

    /** The 1-based rows whose banner area shows. */
    private static int[] bannerRows(Activity activity, String sectionBannerAds, int rows) {
        // Renders every row with no recycled view and no parent, and collects the 1-based position
        // of each row whose banner container parent is VISIBLE.
        SectionHandler.NewsSection section = section();
        section.mBannerAdJson = sectionBannerAds;
        SectionFrontBaseAdapter adapter = new SectionFrontBaseAdapter(activity, section, items(rows),
                new ListView(activity), R.layout.section_front_row, -1);
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, null);
            // The parent of dfp_banner_ad is the view that is shown or hidden, not the banner view
            // itself.
            if (((View) row.findViewById(R.id.dfp_banner_ad).getParent()).getVisibility() == View.VISIBLE) {
                shown.add(i + 1);
            }
        }
        return shown.stream().mapToInt(Integer::intValue).toArray();
    }

    /** The 1-based rows that take a native ad. */
    private static int[] nativeRows(Activity activity, String sectionNativeAds, int rows) {
        // Same fresh section as for banners, with the native JSON set instead; each 0-based index
        // the adapter accepts is reported plus one.
        SectionHandler.NewsSection section = section();
        section.mNativeAdJson = sectionNativeAds;
        NativeRows adapter = new NativeRows(activity, section, items(rows));
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.takesNativeAd(i)) {
                shown.add(i + 1);
            }
        }
        return shown.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Asks the list adapter which rows it keeps for a native ad (no native ad ever fills here). */
    private static class NativeRows extends SectionFrontBaseAdapter {
        /**
         * Built with the same layout and trailing -1 as the banner helper, so both helpers look at
         * one adapter setup.
         */
        NativeRows(Activity activity, SectionHandler.NewsSection section, ArrayList<ContentTable.ContentItem> items) {
            super(activity, section, items, new ListView(activity), R.layout.section_front_row, -1);
        }

        boolean takesNativeAd(int position) {
            // Exposes the adapter's shouldPlaceNativeAdAtIndex to this test class through the
            // subclass.
            return shouldPlaceNativeAdAtIndex(position);
        }
    }

    /**
     * Gives a section id 2 and a label; its ad JSON fields stay unset unless a helper writes them.
     */
    private static SectionHandler.NewsSection section() {
        SectionHandler.NewsSection section = new SectionHandler.NewsSection();
        section.mSectionId = 2;
        section.mLabel = "Top News";
        return section;
    }

    /**
     * Makes count stories titled "Story 0", "Story 1" and so on, with nothing set but the title.
     */
    private static ArrayList<ContentTable.ContentItem> items(int count) {
        ArrayList<ContentTable.ContentItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ContentTable.ContentItem item = new ContentTable.ContentItem();
            item.setTitle("Story " + i);
            items.add(item);
        }
        return items;
    }

    /**
     * Gathers every view with the id title in depth-first order and returns the text of the first
     * whose whole chain up to the row is VISIBLE; returns "" if none is.
     */
    private static CharSequence visibleTitle(View row) {
        List<View> titles = new ArrayList<>();
        collect(row, titles);
        for (View title : titles) {
            if (isVisibleUpTo(title, row)) {
                return ((TextView) title).getText();
            }
        }
        return "";
    }

    private static void collect(View view, List<View> out) {
        if (view.getId() == R.id.title) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static boolean isVisibleUpTo(View view, View root) {
        // Walks up the parents from the view; the walk stops on any ancestor that is not VISIBLE,
        // or when it leaves the view tree without reaching root.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) return false;
            if (v == root) return true;
        }
        return false;
    }
}
