/*
 * Drives the reader's message form opened from the section front. An empty message is refused,
 * then a filled form is sent, and the test checks the thank-you toast and the stored sender name.
 * A reopened form must show the sender's email again but start with an empty message. openISay
 * opens the form and returns its fragment, and type fills one field of it by id.
 */
package com.calvabex.settings;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * J33 iSay (section type 5): the reader's message form, posted to the section's URL on the
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class ISayTest {

    static Fragment openISay(SectionFrontActivity activity) {
        // The floating button is tapped, then the main looper is idled so the fragment transaction
        // commits. androidx commits asynchronously, so without the idle the lookup by tag could
        // still find nothing.
        activity.findViewById(R.id.btnSubmit).performClick();   // the floating "Share Your News" button
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentByTag("ISAY_DIALOG_FRAGMENT");
    }

    /**
     * Sets a field's text directly, without key events; form must be the dialog's root view.
     */
    static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    @Test
    public void submissionIsSentAndTheSenderRemembered() throws Exception {
        ServedApp.load(true);
        SectionFrontActivity activity = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        Fragment isay = openISay(activity);
        View form = isay.requireView();
        assertEquals(View.GONE, form.findViewById(R.id.isayWebView).getVisibility());

        // without a message nothing is sent
        form.findViewById(R.id.isaySubmit).performClick();
        // An empty message puts an error on the message field. The button stays enabled, which
        // shows that no send has started.
        assertNotNull(((EditText) form.findViewById(R.id.isayMessage)).getError());
        assertTrue(form.findViewById(R.id.isaySubmit).isEnabled());

        type(form, R.id.isayName, "Pat Reader");
        type(form, R.id.isayEmail, "pat@mail.example");
        type(form, R.id.isayPhone, "555-0199");
        type(form, R.id.isayMessage, "A tree fell on Main Street.");
        form.findViewById(R.id.isaySubmit).performClick();
        // The button is disabled right after the tap, while the post is still waiting for the
        // server.
        assertFalse(form.findViewById(R.id.isaySubmit).isEnabled());

        // The dialog removes itself once the post has gone through. The test allows up to 15
        // seconds for this.
        assertTrue(ServedApp.waitFor(() -> !isay.isAdded(), 15000));
        assertEquals("Thank you, your message was sent.", ShadowToast.getTextOfLatestToast());
        assertEquals("Pat Reader", UserPrefs.getUserName());

        // the next message starts with the sender's details
        View again = openISay(activity).requireView();
        // The email comes back from the stored sender details, while the message field starts
        // empty.
        assertEquals("pat@mail.example", ((EditText) again.findViewById(R.id.isayEmail)).getText().toString());
        assertEquals("", ((EditText) again.findViewById(R.id.isayMessage)).getText().toString());
    }
}
