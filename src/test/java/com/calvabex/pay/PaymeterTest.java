/*
 * Opens one paid story six times in a Robolectric run and records three facts after each view: the
 * free-view count, whether the paymeter dialog came up, and whether the paid text is in the page.
 * The three lists are then checked against the run that the served paymeter config calls for. The
 * meter helper finds the dialog and counts one that is being removed as already gone, so the waits
 * in the loop end once the dialog is closed.
 */
package com.calvabex.pay;

import static com.calvabex.pay.PayApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.calvabex.activity.StoryViewActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.fragments.PayMeterDialogFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.UserPrefs;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J23: a paid story is free up to the paymeter's count of the month, then closed behind the paymeter. */
@RunWith(RobolectricTestRunner.class)
public class PaymeterTest {

    @Test
    public void paidStoryClosesBehindThePaymeterAfterTheFreeCount() throws Exception {
        PayApp.start();
        // The same paid story is opened each time. Six views is one more than the five free ones,
        // so only the last page should be closed.
        ContentTable.ContentItem story = PayApp.paidStory();
        // These three lists hold one entry per view, in loop order. They are compared as whole
        // lists after the loop, so a wrong step shows its position.
        List<Integer> counts = new ArrayList<>();
        List<Boolean> meters = new ArrayList<>();
        List<Boolean> readable = new ArrayList<>();
        // Only the last paymeter message and the last page's HTML are kept. For the sixth view
        // these are the message shown at the limit and the closed page.
        String lastMessage = null;
        String html = null;
        for (int view = 0; view < 6; view++) {
            int before = UserPrefs.getFreeStoryViewedCount();
            StoryViewActivity page = PayApp.openStory(story);
            // before is read again for each view. The wait ends either on a count rise or on the
            // dialog, because the sixth view shows the paymeter while the count stays at 5.
            waitFor(() -> UserPrefs.getFreeStoryViewedCount() > before || meter(page) != null, "a counted view or the paymeter");
            PayMeterDialogFragment meter = meter(page);
            meters.add(meter != null);
            if (meter != null) {
                // The first child of the message container is read as the shown text. The dialog
                // is then closed so the page underneath can be checked.
                ViewGroup messages = meter.getView().findViewById(R.id.paymeterMessages);
                lastMessage = ((TextView) messages.getChildAt(0)).getText().toString();
                meter.getView().findViewById(R.id.paymeterClose).performClick();
            }
            // This wait is also satisfied on views with no paymeter, since meter() then returns
            // null at once.
            waitFor(() -> meter(page) == null, "the page after the paymeter");
            counts.add(UserPrefs.getFreeStoryViewedCount());
            html = PayApp.html(page);
            readable.add(html.contains(PayApp.PAID_TEXT));
        }
        // served paymeter_config: counts 3 and 5, so five free views, the paymeter at the 3rd and 5th;
        // the 5th story stays readable, the next shows the description and the login stub
        assertEquals(List.of(1, 2, 3, 4, 5, 5), counts);
        // Worked through: views 3 and 5 reach the config's counts 3 and 5, and view 6 finds the
        // count already at its limit of 5.
        assertEquals(List.of(false, false, true, false, true, true), meters);
        assertEquals(List.of(true, true, true, true, true, false), readable);
        assertEquals("You have read all free stories this month.", lastMessage);
        assertTrue(html.contains(PayApp.PAID_DESCRIPTION) && html.contains("_login_activity_"));
    }

    /**
     * Finds the paymeter by its tag, but returns it only while it is added and not removing. A
     * dialog that is still findable during its removal therefore counts as absent.
     */
    private static PayMeterDialogFragment meter(StoryViewActivity page) {
        PayMeterDialogFragment meter = (PayMeterDialogFragment) page.getSupportFragmentManager()
                .findFragmentByTag(PayMeterDialogFragment.TAG);
        return meter != null && meter.isAdded() && !meter.isRemoving() ? meter : null;
    }
}
