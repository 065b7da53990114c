/*
 * Checks the publication choice of a group app. At first start without a paper, the splash screen
 * asks the selector for a result with request code 104 and passes the publication list it fetched.
 * From the section menu, the same request carries no list, and the selector fetches one itself.
 * setUp resets process state and sets GroupId 12 in the remote config, and a test that needs an
 * unknown group overrides it. pick checks the rows the selector shows, clicks one and expects an
 * OK result with the selector finishing; the stored pub id then tells which row was chosen.
 */
package com.calvabex.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.activity.PaperSelectorActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SplashScreenActivity;
import com.calvabex.host.AppSupport;
import com.calvabex.host.ContentServerProcess;
import com.calvabex.mflib_common.R;
import com.calvabex.model.Paper;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** J3: a group app lets the user pick the publication, at the first start and from the menu. */
@RunWith(RobolectricTestRunner.class)
public class PaperChoiceTest {

    /**
     * Started once for the class; every test relies on it being up before the splash screen or the
     * selector fetches anything.
     */
    @BeforeClass
    public static void server() throws Exception {
        ContentServerProcess.ensureStarted();
    }

    @Before
    public void setUp() throws Exception {
        // Each test starts from a reset process, so a pub id or sections stored by an earlier test
        // cannot leak in. GroupId is set after the reset so that the reset does not clear it.
        StartSupport.freshProcess();
        AppSupport.remoteConfig().put("GroupId", "12");
    }

    /** Waits for the selector's list, picks the row, and checks what the selector hands back. */
    private static void pick(PaperSelectorActivity selector, int row, String... names) throws Exception {
        // The list has no adapter until the publications arrive, so the wait polls for one before
        // any row is read.
        ListView list = selector.findViewById(android.R.id.list);
        StartSupport.waitFor("the publications", () -> list.getAdapter() != null);
        assertEquals(names.length, list.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            // Row views are built through the adapter directly, so their texts are checked without
            // laying the list out. Names must match in both count and order.
            TextView text = list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1);
            assertEquals(names[i], text.getText().toString());
        }
        // Only the first row's second line is checked; both callers expect Sample Courier in that
        // row.
        TextView place = list.getAdapter().getView(0, null, list).findViewById(android.R.id.text2);
        assertEquals("Riverside, CA", place.getText().toString());
        // Row is passed as both position and id, which fires the selector's item click listener.
        list.performItemClick(null, row, row);
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        assertTrue(selector.isFinishing());
    }

    @Test
    public void firstStartWithoutPaper_choiceIsStoredAndTheStartGoesOnWithIt() throws Exception {
        // With PubId 0 no paper is chosen yet, and the splash screen is expected to open the
        // selector.
        AppSupport.remoteConfig().put("PubId", "0");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        // The one-element array lets the lambda hand back the request it found, since a lambda can
        // only capture effectively final locals. The wait ends on the first intent started for a
        // result.
        StartSupport.waitFor("the paper selector", () -> (request[0] = shadowOf(splash).getNextStartedActivityForResult()) != null);
        assertEquals(104, request[0].requestCode);
        // Takes the selector start from AppSupport, so that the nextStarted call after the result
        // returns the section front.
        assertEquals(PaperSelectorActivity.class.getName(), AppSupport.nextStarted().getComponent().getClassName());
        ArrayList<Paper> papers = request[0].intent.getParcelableArrayListExtra("publications");
        // the server answers the publist only with the app's Basic auth
        assertEquals(2, papers.size());
        // Row 1 is checked field by field to show that the passed list keeps each publication's
        // name, city, coordinates and splash image.
        assertEquals("Sample Evening Post", papers.get(1).getName());
        assertEquals("Fresno", papers.get(1).getPubCity());
        assertEquals(36.7378, papers.get(1).getLatitude(), 1e-9);
        assertEquals("http://127.0.0.1:8765/media/splash.png", papers.get(1).getSplashScreen());

        // The selector is built from the exact intent the splash requested, so it gets the list
        // the splash already fetched.
        PaperSelectorActivity selector = StartSupport.<PaperSelectorActivity>launch(request[0].intent).get();
        pick(selector, 1, "Sample Courier", "Sample Evening Post");
        // Picking row 1 stores publication id 2.
        assertEquals(2, UserPrefs.getCurrentPubId());

        // Handing the OK result back to the splash lets it go on with the new paper: it shows the
        // name, loads that publication's sections and starts the section front.
        shadowOf(splash).receiveResult(request[0].intent, Activity.RESULT_OK, null);
        assertEquals("Sample Evening Post", ((TextView) splash.findViewById(R.id.tvPaperName)).getText().toString());
        Intent next = AppSupport.nextStarted();
        assertEquals(SectionFrontActivity.class.getName(), next.getComponent().getClassName());
        // sections and config are those of publication 2
        assertEquals("Valley Sports", SectionHandler.getSection(18).mLabel);
        assertTrue(SectionHandler.canShowHomePage());
        // with a home-page grid, a news section without icon shows the first image of its content
        assertEquals("http://127.0.0.1:8765/media/photo1.png", SectionHandler.getSection(2).mIconUrl);
        assertEquals("Sample Evening Post", AppConfig.getPaperName());
    }

    @Test
    public void changePaperFromTheMenu_opensTheSelectorForRequest104() throws Exception {
        // Sections of the default publication are downloaded first, as the splash screen would, so
        // the front has a tree to show.
        NetworkHelper.getSections(RuntimeEnvironment.getApplication(), true);
        SectionFrontActivity front = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        // The test waits for the front to settle on a default section before it clicks the menu.
        StartSupport.waitFor("the default section", () -> SectionHandler.getCurrentSection() != null);
        front.findViewById(R.id.sectionSelector_button).performClick();
        ShadowLooper.idleMainLooper();
        TextView paperName = front.findViewById(R.id.tvPaperName);
        assertEquals("Sample Courier", paperName.getText().toString());

        front.findViewById(R.id.tvChangePaper).performClick();
        ShadowActivity.IntentForResult request = shadowOf(front).getNextStartedActivityForResult();
        assertEquals(104, request.requestCode);
        assertEquals(PaperSelectorActivity.class.getName(), request.intent.getComponent().getClassName());
        // No extras at all, unlike the request from the splash, which carries the list.
        assertEquals(null, request.intent.getExtras());

        // opened without a list, the selector downloads it
        PaperSelectorActivity selector = StartSupport.<PaperSelectorActivity>launch(request.intent).get();
        pick(selector, 0, "Sample Courier", "Sample Evening Post");
        // Row 0 stores publication id 1, and the config then carries that paper's name.
        assertEquals(1, UserPrefs.getCurrentPubId());
        assertEquals("Sample Courier", AppConfig.getPaperName());
    }

    @Test
    public void selectorWithoutPublicationsSaysWhyAndCloses() throws Exception {
        AppSupport.remoteConfig().put("GroupId", "99");       // a group the server does not know
        PaperSelectorActivity selector = Robolectric.buildActivity(PaperSelectorActivity.class).setup().get();
        // The selector closes by itself after the failed fetch, so the wait is on isFinishing. A
        // toast gives the reason, the result is CANCELED and the pub id stays 0.
        StartSupport.waitFor("the selector to close", selector::isFinishing);
        assertEquals("Could not load the list of publications.", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(selector).getResultCode());
        assertEquals(0, UserPrefs.getCurrentPubId());
    }
}
