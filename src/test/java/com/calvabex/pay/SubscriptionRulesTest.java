package com.calvabex.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calvabex.database.ContentTable;
import com.calvabex.database.ProductsTable;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.model.PaymeterModel;
import com.calvabex.utils.UserPrefs;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J23's rules: Subscription.getStatus's order of decisions, product expiry against now, the monthly free count. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionRulesTest {
    private final Context ctx = PayApp.ctx();
    private ContentTable.ContentItem paid;

    @Before
    public void setUp() throws Exception {
        PayApp.start();
        PayApp.trustServer();
        paid = PayApp.paidStory();
    }

    @After
    public void tearDown() {
        PayApp.restoreTrust();
    }

    @Test
    public void getStatusDecidesInItsOrder() throws Exception {
        // not signed in: the paid story is closed, a free one of the same section and a code-less product open
        assertEquals(0, Subscription.getStatus(ctx, paid));
        assertEquals(2, Subscription.getStatus(ctx, PayApp.premiumItem("asset-112")));
        assertEquals(2, Subscription.getStatus(ctx, "null"));
        // the Play flag decides first, but only where the publication sells through Play
        UserPrefs.setSubscribedToFreeContent(true);
        assertEquals(0, Subscription.getStatus(ctx, paid));
        UserPrefs.setSubscribedToFreeContent(false);
        // without a login URL the publication is free; a browser-login publication's identity page is one
        PayApp.config("login_url", "");
        assertEquals(2, Subscription.getStatus(ctx, paid));
        PayApp.config("login_url", "", "login_type", "piano");
        assertEquals(0, Subscription.getStatus(ctx, paid));
        PayApp.config();
        // signed in: the section's product (NEWS_PLUS) decides, else limited
        signIn("basic", "basic-pass");
        assertEquals(1, Subscription.getStatus(ctx, paid));
        signIn("reader", "reader-pass");
        assertEquals(2, Subscription.getStatus(ctx, paid));
    }

    @Test
    public void productCountsOnlyUntilItsExpiry() throws Exception {
        signIn("lapsed", "lapsed-pass");      // NEWS_PLUS expired ten days ago
        assertEquals(1, Subscription.getStatus(ctx, paid));
        // a reply whose NEWS_PLUS runs out in two seconds: open now, closed once that time has passed
        long expiry = System.currentTimeMillis() / 1000 + 2;
        assertTrue(new ProductsTable().addProducts(new JSONArray().put(new JSONObject()
                .put("id", "1").put("subs_user_id", "u-1002").put("product_code", "NEWS_PLUS").put("expire_date", expiry))));
        assertEquals(2, Subscription.getStatus(ctx, paid));
        Thread.sleep(Math.max(0, expiry * 1000 - System.currentTimeMillis()) + 200);
        assertEquals(1, Subscription.getStatus(ctx, paid));
    }

    @Test
    public void freeCountIsPerMonth() {
        PaymeterModel meter = PaymeterModel.getInstance();
        assertTrue(meter.canUsePaymeter());
        assertEquals(5, meter.getTotalFreeCount());     // the last entry's count
        PayApp.useUpFreeViews();
        assertEquals(5, UserPrefs.getFreeStoryViewedCount());
        assertFalse(meter.canUseFreeContent());
        // views counted in another month: this month starts again from none
        int month = Calendar.getInstance().get(Calendar.MONTH);
        UserPrefs.setLastFreeStoryViewedInMonth((month + 11) % 12);
        assertTrue(meter.canUseFreeContent());
        assertEquals(0, UserPrefs.getFreeStoryViewedCount());
        assertEquals(month, UserPrefs.getLastFreeStoryViewedInMonth());
    }

    /** Sign-in as LoginDialogFragment does it: the login call, then LOGGED_IN on success. */
    private void signIn(String name, String password) {
        assertTrue(LoginManager.login(ctx, name, password, null));
        UserPrefs.setLoggedIn(true);
    }
}
