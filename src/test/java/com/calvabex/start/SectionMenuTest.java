/*
 * Robolectric tests drive the section front's section selector as a user would and check what each
 * kind of entry loads. Before each test, setUp resets the app's static state and downloads the
 * sections from the local content server. It then builds SectionFrontActivity and waits until a
 * current section exists. openMenu and tap click through the selector fragment, and header reads
 * the shown section name. Each test asserts SectionHandler's current section and the header after
 * tapping a plain section, a parent and then one of its children, or a web link.
 */
package com.calvabex.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.WebkitActivity;
import com.calvabex.host.AppSupport;
import com.calvabex.host.ContentServerProcess;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.SectionHandler;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** J5: the section menu of the section front loads the section the user taps, by its type. */
@RunWith(RobolectricTestRunner.class)
public class SectionMenuTest {
    /**
     * A new activity is built for each test in setUp, so no test sees another's menu state.
     */
    private SectionFrontActivity front;

    @BeforeClass
    public static void server() throws Exception {
        // Every test relies on the served publication, so the server is started once for the
        // class, before any setUp.
        ContentServerProcess.ensureStarted();
    }

    @Before
    public void setUp() throws Exception {
        // This has to come first: it reopens the database that the download writes to and clears
        // the current section that the wait below checks for.
        StartSupport.freshProcess();
        // what the splash leaves behind: config and category rows of the served publication
        NetworkHelper.getSections(RuntimeEnvironment.getApplication(), true);
        // setup() takes the activity through create, start and resume, but the default section is
        // loaded by background work, so the wait that follows is needed.
        front = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        StartSupport.waitFor("the default section", () -> SectionHandler.getCurrentSection() != null);
    }

    /**
     * The button click only commits the selector fragment once the main looper runs, which is why
     * the idle comes before the lookup. If the fragment is not there, selector is null and the
     * next line throws.
     */
    private ListView openMenu(int listId) {
        front.findViewById(R.id.sectionSelector_button).performClick();
        ShadowLooper.idleMainLooper();
        Fragment selector = front.getSupportFragmentManager().findFragmentByTag("SECTION_SELECTOR_FRAGMENT");
        return selector.getView().findViewById(listId);
    }

    /**
     * Items are matched by their toString, and the first match wins. A label that is not found
     * fails with an AssertionError naming it, not with a later null.
     */
    private static void tap(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i).toString())) {
                // The row view is null, and the position is also passed as the id, so the menu's
                // handler has to go by position.
                list.performItemClick(null, i, i);
                // Idling runs the work the click posted, so the assertions see the loaded section.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(label + " not in the menu");
    }

    private String header() {
        return ((TextView) front.findViewById(R.id.sectionName)).getText().toString();
    }

    @Test
    public void tappingASectionLoadsIt() throws Exception {
        tap(openMenu(android.R.id.list), "Photos");

        assertEquals(5, SectionHandler.getCurrentSection().mSectionId);
        assertEquals("Photos", header());
        assertNull(front.getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT"));
        assertEquals(View.VISIBLE, front.findViewById(R.id.headerLayout).getVisibility());
    }

    @Test
    public void aParentOpensItsSubSectionsAndASubSectionLoads() throws Exception {
        ListView parents = openMenu(android.R.id.list);
        tap(parents, "Top News");
        // After the parent tap, the same selector fragment stays open and fills its child list,
        // which Top News gives two rows.
        ListView children = front.getSupportFragmentManager().findFragmentByTag("SECTION_SELECTOR_FRAGMENT").getView().findViewById(R.id.childList);
        assertEquals(2, children.getAdapter().getCount());
        tap(children, "Sports");

        assertEquals(4, SectionHandler.getCurrentSection().mSectionId);
        assertEquals("Sports", header());
    }

    @Test
    public void aWebLinkOpensItsPageAndKeepsTheSection() throws Exception {
        tap(openMenu(android.R.id.list), "Our Website");

        // The web entry starts a WebkitActivity with the page URL in the WebKitUrl extra. The
        // header and current section stay on the default, Top News with id 2.
        Intent web = AppSupport.nextStarted();
        assertEquals(WebkitActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8765/page/about", web.getStringExtra("WebKitUrl"));
        assertEquals("Top News", header());
        assertEquals(2, SectionHandler.getCurrentSection().mSectionId);
    }
}
