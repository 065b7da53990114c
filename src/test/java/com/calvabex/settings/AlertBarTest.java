package com.calvabex.settings;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.alerttable.AlertTableItem;
import com.calvabex.alerttable.JsonParserAlertTable;
import com.calvabex.database.ContentTable;
import com.calvabex.host.AppSupport;
import com.calvabex.host.ContentServerProcess;
import com.calvabex.mflib_common.R;
import com.calvabex.model.AlertTableModel;
import com.calvabex.utils.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * J21: the alert bar above the section front shows the breaking-news alert the alert table serves
 * and opens what it names.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertBarTest {

    static String title(View bar) {
        return ((TextView) bar.findViewById(R.id.alertBarTitle)).getText().toString();
    }

    @Test
    public void alertInForceShowsItsBarAndOpensItsStory() throws Exception {
        ServedApp.load(true);
        SectionFrontActivity activity = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        View news = activity.findViewById(R.id.breakingNewsLayout);
        assertTrue(ServedApp.waitFor(() -> news.getVisibility() == View.VISIBLE, 15000));
        // the first alert that is not a video; no video alert is served, so no TV bar
        assertEquals("BREAKING", title(news));
        assertEquals("Council approves new river park", ((TextView) news.findViewById(R.id.alertBarText)).getText().toString());
        assertEquals(Color.parseColor("#C62828"), ((ColorDrawable) news.getBackground()).getColor());
        assertEquals(View.GONE, activity.findViewById(R.id.liveTVLayout).getVisibility());

        // the user taps it once the section front shows its stories
        assertTrue(ServedApp.waitFor(() -> new ContentTable().getAllContentList(2, false).size() > 0, 15000));
        news.performClick();
        Intent story = AppSupport.nextStarted();
        assertNotNull("the alert opened nothing", story);
        assertEquals(StoryViewActivity.class.getName(), story.getComponent().getClassName());
        ArrayList<ContentTable.ContentItem> items = new ContentTable().getAllContentList(2, false);
        assertEquals(ContentServerProcess.BASE + "article/101", items.get(story.getIntExtra("StoryIndex", -1)).getUri());
    }

    @Test
    public void alertTableRules() throws Exception {
        ServedApp.load(true);
        // a null entry ends the table; an empty table is no table
        ArrayList<AlertTableItem> items = JsonParserAlertTable.parseAlertTableData(
                "[{\"alertTitle\":\"A\",\"text\":\"a\",\"alertBgColor\":\"nocolor\"},null,{\"alertTitle\":\"B\",\"text\":\"b\"}]");
        assertEquals(1, items.size());
        assertEquals("#960000", items.get(0).getAlertBgColor());   // a bad colour keeps the default
        assertNull(JsonParserAlertTable.parseAlertTableData("[]"));

        // the table in memory is used until it expires; then a feed that no longer serves any
        // alert (here: the config's alert URL answering 404) leaves no alert to show
        AlertTableModel model = AlertTableModel.getInstance().forceRefresh();
        assertEquals("BREAKING", model.getAlerts(false).get(0).getAlertTitle());
        AppConfig.readFromJson(ServedApp.config().put("alert_table_url", ContentServerProcess.BASE + "noalerts"));
        assertEquals("BREAKING", model.getAlerts(false).get(0).getAlertTitle());
        assertNull(model.forceRefresh().getAlerts(false));

        SectionFrontActivity activity = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        ServedApp.waitFor(() -> false, 1500);
        assertEquals(View.GONE, activity.findViewById(R.id.breakingNewsLayout).getVisibility());
        model.forceRefresh();
    }
}
