package com.calvabex.content;

import com.calvabex.host.AppThreads;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.database.Database;
import com.calvabex.host.ContentServerProcess;
import com.calvabex.mflib_common.R;
import com.calvabex.model.SectionContentModel;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.UserPrefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared setup of the content tests: the app on the served sections, as the splash leaves it. */
final class ContentApp {
    private ContentApp() {
    }

    /**
     * Downloads config and sections as the splash does (fresh category rows, so no section is
     * updated yet), with the consent sheets already answered and no content stored.
     */
    static Application start() throws Exception {
        ContentServerProcess.ensureStarted();
        Application app = RuntimeEnvironment.getApplication();
        SectionContentModel.getInstance().destroy();
        // Database keeps its handle in a static, so one test's rows would reach the next
        new ContentTable().deleteAllContent();
        new ContentTable().deleteAllSavedContent();
        UserPrefs.setIsUserConsentAccepted(true);
        UserPrefs.setIsCCPAAccpeted(true);
        if (NetworkHelper.getSections(app, true) == null) throw new IllegalStateException("no sections served");
        return app;
    }

    /** The section front as the splash launches it, once its list shows items. */
    static SectionFrontActivity sectionFront() throws InterruptedException {
        SectionFrontActivity activity = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        waitFor(() -> listShown(activity));
        return activity;
    }

    private static boolean listShown(Activity activity) {
        ListView list = activity.findViewById(R.id.sfListView);
        return list != null && list.isShown() && list.getAdapter() != null && list.getAdapter().getCount() > 1;
    }

    /** Lets the main looper and the app's worker threads run until cond holds. */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        AppThreads.waitFor("a condition", cond, 20000);
    }

    /** Clicks the list cell of the item at index, as a tap does, and returns the started intent. */
    static Intent tapItem(Activity activity, int index) {
        View cell = find(activity.getWindow().getDecorView(), index);
        if (cell == null) throw new AssertionError("no cell for item " + index);
        cell.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static View find(View v, Object tag) {
        if (tag.equals(v.getTag()) && v.hasOnClickListeners() && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), tag);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts shown in the section front's list. */
    static List<String> listTexts(Activity activity) {
        View list = activity.findViewById(R.id.sfListView);
        return list == null ? new ArrayList<>() : shownTexts(list);
    }

    /** The texts of the shown TextViews under root. */
    static List<String> shownTexts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** A story as the feed parser makes it. */
    static ContentTable.ContentItem story(int sectionId, int id, String title, String pubDate) {
        ContentTable.ContentItem item = new ContentTable.ContentItem();
        item.setContentId(id);
        item.setSectionId(sectionId);
        item.setAssetId("a" + id);
        item.setUrl("http://127.0.0.1:8765/story/" + id);
        item.setType("0");
        item.setTitle(title);
        item.setContent("<p>" + title + "</p>");
        if (pubDate != null) item.setPubDate(Timestamp.valueOf(pubDate));
        return item;
    }

    static List<String> titles(List<ContentTable.ContentItem> items) {
        List<String> out = new ArrayList<>();
        for (ContentTable.ContentItem item : items) out.add(item.getTitle());
        return out;
    }

    static void store(ContentTable.ContentItem... items) {
        ArrayList<ContentTable.ContentItem> list = new ArrayList<>();
        for (ContentTable.ContentItem item : items) list.add(item);
        if (!Database.saveContent(list)) throw new IllegalStateException("not stored");
    }
}
