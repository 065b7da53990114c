/*
 * Drives the home-page grid and My Home through a SectionFrontActivity under Robolectric. Each
 * test seeds remote config or the saved My Home ids before start(), builds the activity and finds
 * the fragment in the list container. It then reads the RecyclerView's children, idling the main
 * looper or polling with waitFor until the screen has settled. The drag helper feeds raw touch
 * events to the edit page's list, so reordering runs through the same touch path a finger would.
 * The last test compares observer counts on the audio player and stations singletons across two
 * visits.
 */
package com.calvabex.content;

import static com.calvabex.content.ContentApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.adapter.MyHomeSectionAdapter;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.fragments.HomePageFragment;
import com.calvabex.fragments.MyHomeEditPageFragment;
import com.calvabex.fragments.MyHomeFragment;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.host.AppSupport;
import com.calvabex.mflib_common.R;
import com.calvabex.stations.StationsModel;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** J22: the home-page grid of publication 2 and My Home with the user's sections in the user's order. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class HomeTest {

    @After
    public void tearDown() throws Exception {
        // PubId is removed after each test so that a value put by one test does not carry into the
        // next test's start().
        AppSupport.remoteConfig().remove("PubId");
    }

    @Test
    public void homeGridShowsSectionsAndOpensOne() throws Exception {
        // The publication id is put into remote config before start(), so the app starts as
        // publication 2.
        AppSupport.remoteConfig().put("PubId", "2");
        start();
        SectionFrontActivity activity = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.sfListFragmentContainer);
        assertTrue(home instanceof HomePageFragment);
        RecyclerView grid = home.getView().findViewById(R.id.recyclerView);
        // Idling the main looper lets the grid bind its items before their labels are read.
        shadowOf(Looper.getMainLooper()).idle();

        // sub-sections stand in for their parent; the grid itself and tablet sections are left out
        List<String> labels = new ArrayList<>();
        // The loop reads only laid-out children. The tall screen qualifier on the class lets all
        // sixteen items be laid out at once, so the child count covers the whole list.
        for (int i = 0; i < grid.getChildCount(); i++) {
            labels.add(((TextView) grid.getChildAt(i).findViewById(R.id.sectionLabel)).getText().toString());
        }
        assertEquals(List.of("Timeline", "Local", "Sports", "Photos", "Podcasts", "Videos", "Premium", "Listen Live",
                "Radio Stations", "Weather", "Radar", "Weather Alerts", "Share Your News", "Our Website", "My Home",
                "Valley Sports"), labels);
        // Child 1 is Local, and its parent label shows Top News.
        assertEquals("Top News", ((TextView) grid.getChildAt(1).findViewById(R.id.parentSection)).getText().toString());

        // The click index comes from the label list, so it still points at Valley Sports if items
        // above it move.
        grid.getChildAt(labels.indexOf("Valley Sports")).performClick();
        waitFor(() -> listTexts(activity).contains("Valley league opens its season"));
    }

    @Test
    public void myHomeShowsChosenSectionsInChosenOrderAndReorderByDrag() throws Exception {
        // 99: a saved section the publisher has since removed, left out of My Home and of the saved ids
        UserPrefs.setMyHomeUserSectionIds("[5,99,3]");
        start();

        SectionFrontActivity activity = sectionFront();
        // Section type 17 loads My Home, as the cast on the next line expects.
        SectionSelectorFragment.loadSection(SectionHandler.findSectionByType(17), activity);
        MyHomeFragment myHome = (MyHomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.sfListFragmentContainer);
        RecyclerView list = myHome.getView().findViewById(R.id.recyclerView);
        // Waiting for a Local story shows that section 3's rows have arrived. Photos (id 5) comes
        // before Local (id 3) because that is the saved order.
        waitFor(() -> shownTexts(list).contains("New bakery opens downtown"));
        List<String> shown = shownTexts(list);
        assertTrue(shown.contains("Spring festival in pictures"));
        assertTrue(shown.indexOf("Photos") < shown.indexOf("Local"));

        // edit page: drag Photos below Local by its handle, then save
        for (int i = 0; i < list.getChildCount(); i++) {
            // Clicking the list's header row opens the edit page as a child fragment tagged with
            // its class name.
            if (list.getChildViewHolder(list.getChildAt(i)) instanceof MyHomeSectionAdapter.ListHeaderViewHolder) {
                list.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        MyHomeEditPageFragment edit = (MyHomeEditPageFragment) myHome.getChildFragmentManager()
                .findFragmentByTag(MyHomeEditPageFragment.class.getName());
        RecyclerView rows = edit.getView().findViewById(R.id.recyclerView);
        // Dragging the row at adapter position 1 past the row at position 2 swaps the two
        // sections, and submit saves the new order.
        drag(rows, rows.findViewHolderForAdapterPosition(1).itemView, rows.findViewHolderForAdapterPosition(2).itemView);
        edit.getView().findViewById(R.id.btnSubmit).performClick();

        // The saved ids become 3 then 5, and 99 is dropped because it no longer names a section.
        assertEquals("[3,5]", UserPrefs.getMyHomeUserSectionIds());
        // My Home's list redraws in the new order without being reopened, so the same RecyclerView
        // is polled.
        waitFor(() -> {
            List<String> now = shownTexts(list);
            return now.contains("Local") && now.contains("Photos") && now.indexOf("Local") < now.indexOf("Photos");
        });
    }

    @Test
    public void myHomeShownAgainKeepsAnUntitledAlertAndLetsGoOfThePlayerAndStations() throws Exception {
        // 9: Listen Live, 10: Radio Stations
        UserPrefs.setMyHomeUserSectionIds("[9,10]");
        start();
        SectionFrontActivity activity = sectionFront();
        // Slots 0 and 1 hold the player and station observer counts after the first visit, and
        // slots 2 and 3 hold them after the second.
        int[] observers = new int[4];
        for (int visit = 0; visit < 2; visit++) {
            // Each pass opens My Home, waits for its rows, then leaves for section 3 and counts
            // observers once the fragment has been replaced.
            SectionSelectorFragment.loadSection(SectionHandler.findSectionByType(17), activity);
            MyHomeFragment myHome = (MyHomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.sfListFragmentContainer);
            RecyclerView list = myHome.getView().findViewById(R.id.recyclerView);
            // the alert without a title shows its text as the bold part, on each visit
            waitFor(() -> shownTexts(list).contains("Radio Stations")
                    && shownTexts(list).stream().anyMatch(t -> t.contains("Road closed on Main Street")));

            SectionSelectorFragment.loadSection(SectionHandler.getSection(3), activity);
            waitFor(() -> !(activity.getSupportFragmentManager().findFragmentById(R.id.sfListFragmentContainer) instanceof MyHomeFragment));
            // Idling after the replacement lets the removal of My Home finish before the observers
            // are counted.
            shadowOf(Looper.getMainLooper()).idle();
            observers[2 * visit] = AudioPlayerViewModel.getInstance().countObservers();
            observers[2 * visit + 1] = StationsModel.getInstance().countObservers();
        }
        // rows of a My Home that is gone no longer follow the player or the stations
        assertEquals(observers[0], observers[2]);
        assertEquals(observers[1], observers[3]);
    }

    /** Presses the row's drag handle and moves it down past the target row, as a finger does. */
    private static void drag(RecyclerView rv, View row, View target) {
        View handle = row.findViewById(R.id.ivDragHandle);
        // x is the handle's centre in the list's coordinates, found by adding the handle's offset
        // within the row to the row's left edge; y is the middle of the row.
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The drop point sits 90% of the way down the target row, well past its top.
        float to = target.getTop() + target.getHeight() * 0.9f;
        // Moves go in 10-pixel steps, each stamped dy ms after the press, and the looper is idled
        // after each one so the list reacts step by step.
        for (float dy = 10; y + dy <= to; dy += 10) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + (long) dy, MotionEvent.ACTION_MOVE, x, y + dy, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The release comes at the drop point, 1000 ms after the press.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, to, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
