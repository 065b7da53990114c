package com.calvabex.pay;

import static com.calvabex.pay.PayApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.fragments.PayMeterDialogFragment;
import com.calvabex.loginmanager.SubscriptionManager;
import com.calvabex.mflib_common.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J23: a paid story is free up to the paymeter's count of the month, then closed behind the paymeter. */
@RunWith(RobolectricTestRunner.class)
public class PaymeterTest {

    @Test
    public void paidStoryClosesBehindThePaymeterAfterTheFreeCount() throws Exception {
        PayApp.start();
        ContentTable.ContentItem story = PayApp.paidStory();
        assertTrue(PayApp.html(PayApp.openStory(story)).contains(PayApp.PAID_TEXT));

        SectionFrontActivity front = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        List<Boolean> answers = new ArrayList<>();
        List<Boolean> meters = new ArrayList<>();
        String lastMessage = null;
        for (int view = 0; view < 7; view++) {
            AtomicReference<Boolean> access = new AtomicReference<>();
            // registered before the check starts, so a quick answer from its thread is not missed
            SubscriptionManager.getInstance().addObserver((o, arg) -> access.set((Boolean) arg));
            SubscriptionManager.getInstance().validateSubscription(front, story);
            waitFor(() -> access.get() != null || meter(front) != null, "access or paymeter");
            PayMeterDialogFragment meter = meter(front);
            meters.add(meter != null);
            if (meter != null) {
                ViewGroup messages = meter.getView().findViewById(R.id.paymeterMessages);
                lastMessage = ((TextView) messages.getChildAt(0)).getText().toString();
                meter.getView().findViewById(R.id.paymeterClose).performClick();
                waitFor(() -> access.get() != null, "answer after closing the paymeter");
            }
            answers.add(access.get());
        }
        // served paymeter_config: counts 3 and 5, so five free views, the paymeter at the 3rd and 5th
        assertEquals(List.of(true, true, true, true, true, false, false), answers);
        assertEquals(List.of(false, false, true, false, true, true, true), meters);
        assertEquals("You have read all free stories this month.", lastMessage);

        String page = PayApp.html(PayApp.openStory(story));
        assertFalse(page.contains(PayApp.PAID_TEXT));
        assertTrue(page.contains(PayApp.PAID_DESCRIPTION) && page.contains("_login_activity_"));
    }

    private static PayMeterDialogFragment meter(SectionFrontActivity front) {
        PayMeterDialogFragment meter = (PayMeterDialogFragment) front.getSupportFragmentManager()
                .findFragmentByTag(PayMeterDialogFragment.TAG);
        return meter != null && meter.isAdded() && !meter.isRemoving() ? meter : null;
    }
}
