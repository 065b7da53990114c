/*
 * Signs in with name and password from a paid story's login link. Setup brings the app up on the
 * content server and trusts its https certificate. Each test exhausts the free views so the story
 * opens closed, then fills and submits the LoginDialogFragment and checks the login state, the
 * productCodes table and the story's HTML. tearDown puts the JVM-wide HTTPS defaults back.
 */
package com.calvabex.pay;

import static com.calvabex.pay.PayApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.EditText;

import com.calvabex.activity.StoryViewActivity;
import com.calvabex.database.Database;
import com.calvabex.fragments.LoginDialogFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.UserPrefs;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J25: name and password sign-in from a paid story's login link, against the stand-in's https login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        PayApp.start();
        PayApp.trustServer();
    }

    @After
    public void tearDown() {
        // Without this, later tests would keep the socket factory and host check that trustServer
        // installed.
        PayApp.restoreTrust();
    }

    @Test
    public void signInStoresTheServedProductsAndOpensThePaidStory() {
        PayApp.useUpFreeViews();
        StoryViewActivity page = PayApp.openStory(PayApp.paidStory());
        LoginDialogFragment login = signIn(page, "reader", "reader-pass");
        // Waits until the user is logged in and the dialog is no longer added.
        waitFor(() -> UserPrefs.isLoggedIn() && !login.isAdded(), "sign-in");

        assertEquals("reader", UserPrefs.getLoginName());
        // start() emptied the products table, so only the codes stored by this sign-in appear, in
        // row order.
        assertEquals(List.of("NEWS_PLUS", "AUDIO_PLUS"), storedProducts());
        assertTrue(PayApp.html(PayApp.openStory(PayApp.paidStory())).contains(PayApp.PAID_TEXT));
    }

    @Test
    public void failedSignInKeepsThePaidStoryClosed() {
        PayApp.useUpFreeViews();
        StoryViewActivity page = PayApp.openStory(PayApp.paidStory());
        LoginDialogFragment login = signIn(page, "reader", "wrong-pass");
        // The refusal is detected by the text of the latest toast.
        waitFor(() -> "Incorrect username/password. Please try again.".equals(ShadowToast.getTextOfLatestToast()), "refusal");

        // The dialog is still added after the refusal.
        assertTrue(login.isAdded());
        assertFalse(UserPrefs.isLoggedIn());
        assertEquals(List.of(), storedProducts());
        String html = PayApp.html(PayApp.openStory(PayApp.paidStory()));
        assertFalse(html.contains(PayApp.PAID_TEXT));
        // The closed story still shows its description in place of the paid text.
        assertTrue(html.contains(PayApp.PAID_DESCRIPTION));
    }

    /** Taps the story's login link and signs in through the dialog it opens. */
    private static LoginDialogFragment signIn(StoryViewActivity page, String name, String password) {
        assertFalse(PayApp.html(page).contains(PayApp.PAID_TEXT));
        // Requires both that the page holds the login link and that the web view client takes the
        // tap.
        assertTrue(PayApp.html(page).contains("_login_activity_") && PayApp.tapLink(page, "_login_activity_"));
        // The dialog is added after the tap, so this waits until the fragment manager holds it by
        // TAG.
        waitFor(() -> page.getSupportFragmentManager().findFragmentByTag(LoginDialogFragment.TAG) != null, "login dialog");
        LoginDialogFragment login = (LoginDialogFragment) page.getSupportFragmentManager().findFragmentByTag(LoginDialogFragment.TAG);
        ((EditText) login.getView().findViewById(R.id.userName)).setText(name);
        ((EditText) login.getView().findViewById(R.id.password)).setText(password);
        login.getView().findViewById(R.id.login).performClick();
        return login;
    }

    private static List<String> storedProducts() {
        List<String> codes = new ArrayList<>();
        // Reads the codes straight from the productCodes table; try-with-resources closes the
        // cursor even if a read fails.
        try (Cursor c = Database.getDB().rawQuery("SELECT prodCode FROM productCodes", null)) {
            while (c.moveToNext()) codes.add(c.getString(0));
        }
        return codes;
    }
}
