package com.calvabex.pay;

import static com.calvabex.pay.PayApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsService;

import com.calvabex.activity.StoryViewActivity;
import com.calvabex.bmg.RefreshTokenUpdaterService;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;
import com.dorvanix.browserloginlib.LoginSupportActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J26: browser sign-in from a paid story's login link. The identity page's redirect reaches
 * LoginSupportActivity, the app authorizes the refresh token at the stand-in's authorization URL, opens
 * the story and keeps refreshing the token with a scheduled job.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserLoginTest {
    private final Context ctx = PayApp.ctx();
    private StoryViewActivity page;

    @Before
    public void setUp() throws Exception {
        PayApp.start();
        PayApp.config("login_url", "", "login_type", "piano");
        // no browser with custom tabs here: the identity page itself is not shown
        shadowOf(PayApp.ctx()).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        PayApp.useUpFreeViews();
        page = PayApp.openStory(PayApp.paidStory());
    }

    @Test
    public void callbackAuthorizesAndSchedulesTheTokenRefresh() {
        assertFalse(PayApp.html(page).contains(PayApp.PAID_TEXT));
        callback("rt-reader-1", "reader");
        waitFor(() -> PayApp.html(page).contains(PayApp.PAID_TEXT), "the story reloaded in full");

        assertTrue(UserPrefs.getAuthorisation());
        assertEquals("reader", UserPrefs.getUser());
        JobInfo refresh = scheduler().getPendingJob(700);
        assertEquals(RefreshTokenUpdaterService.class.getName(), refresh.getService().getClassName());
        assertEquals(3600000 - 600000, refresh.getMinLatencyMillis());   // served expiry less ten minutes

        // the job's run trades the refresh token for a new access token
        String accessToken = UserPrefs.getAccessToken();
        Robolectric.buildService(RefreshTokenUpdaterService.class).create().get().onStartJob(null);
        waitFor(() -> !accessToken.equals(UserPrefs.getAccessToken()), "refreshed access token");
    }

    @Test
    public void unknownRefreshTokenIsRefusedAndRetriedLater() {
        callback("rt-nobody-1", "nobody");
        waitFor(() -> scheduler().getPendingJob(700) != null, "the retry");

        assertEquals(600000, scheduler().getPendingJob(700).getMinLatencyMillis());
        assertFalse(UserPrefs.getAuthorisation());
        assertEquals(0, Subscription.getStatus(ctx, PayApp.paidStory()));
    }

    @Test
    public void withoutTheBrowserTheLoginScreenClosesAtOnce() {
        PayApp.tapLink(page, "_login_activity_");
        LoginSupportActivity login = Robolectric.buildActivity(LoginSupportActivity.class,
                shadowOf(PayApp.ctx()).getNextStartedActivity()).setup().get();
        assertTrue(login.isFinishing());
    }

    /** Taps the story's login link and hands the identity page's redirect back to the app. */
    private void callback(String refreshToken, String user) {
        PayApp.tapLink(page, "_login_activity_");
        Intent started = shadowOf(PayApp.ctx()).getNextStartedActivity();
        assertEquals(AppConfig.getAuthenticationUrl(), started.getStringExtra("url"));
        Uri redirect = Uri.parse(ctx.getString(R.string.scheme) + "://" + ctx.getString(R.string.host)
                + "?access_token=at-page&refresh_token=" + refreshToken + "&user=" + user);
        Robolectric.buildActivity(LoginSupportActivity.class, started).setup()
                .newIntent(new Intent(Intent.ACTION_VIEW, redirect));
    }

    private JobScheduler scheduler() {
        return (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }
}
