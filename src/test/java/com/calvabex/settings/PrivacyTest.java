/*
 * Walks through the privacy screens. The first-start consent sheet either goes on to the push
 * opt-in when accepted or finishes the section front when declined. A device placed in California
 * gets the CCPA overlay and the do-not-sell switch, while the overlay stays away when CCPA was
 * already accepted, when the device is not in CA, or when CCPA is disabled. A delete request sends
 * a mail chooser and enqueues an upload. startSectionFront, waitForFragment and consentSheet are
 * the shared steps, and SettingsTest.openSettings opens the settings page.
 */
package com.calvabex.settings;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.startup.AppInitializer;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkManagerInitializer;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SplashScreenActivity;
import com.calvabex.fragments.PushNotificationConsentDialogFragment;
import com.calvabex.fragments.UserConsentBottomSheetDialogFragment;
import com.calvabex.host.AppSupport;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.CCPAHelper;
import com.calvabex.utils.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * J8: the consent sheet at first start, the CCPA overlay and the "do not sell" screen, the data
 * requests.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {

    /**
     * Builds the section front through Robolectric's full create, start and resume setup and
     * returns the live instance.
     */
    static SectionFrontActivity startSectionFront() {
        return Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
    }

    /** The fragment with tag, once the app's delayed startup dialogs have come up. */
    static Fragment waitForFragment(SectionFrontActivity activity, String tag) throws Exception {
        // Waits up to 3 seconds and then looks the fragment up once more. The result is null if it
        // never appeared, and callers assert on that.
        ServedApp.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null, 3000);
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static Fragment consentSheet(SectionFrontActivity activity) throws Exception {
        // The sheet's tag is its class's simple name. Its text is checked as well, so a different
        // fragment under that tag fails here and not later.
        Fragment sheet = waitForFragment(activity, UserConsentBottomSheetDialogFragment.class.getSimpleName());
        assertNotNull("no consent sheet at first start", sheet);
        assertTrue(((TextView) sheet.requireView().findViewById(R.id.userConsentText)).getText().toString()
                .contains("cookies and device identifiers"));
        return sheet;
    }

    @Test
    public void consentGivenGoesOnWithTheStartup() throws Exception {
        ServedApp.load(false);
        // CCPA is marked accepted so the CCPA overlay stays out of this run, as ccpaDecisions
        // shows.
        UserPrefs.setIsCCPAAccpeted(true);
        SectionFrontActivity activity = startSectionFront();
        consentSheet(activity).requireView().findViewById(R.id.userConsentAccept).performClick();
        // Idling lets the dismissal and the next startup step run before the checks below.
        ShadowLooper.idleMainLooper();

        assertTrue(UserPrefs.isUserConsentAccepted());
        assertFalse(activity.isFinishing());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(UserConsentBottomSheetDialogFragment.class.getSimpleName()));
        // next in the startup chain: the push opt-in
        assertNotNull(waitForFragment(activity, PushNotificationConsentDialogFragment.class.getName()));
    }

    @Test
    public void consentRefusedClosesTheApp() throws Exception {
        ServedApp.load(false);
        SectionFrontActivity activity = startSectionFront();
        consentSheet(activity).requireView().findViewById(R.id.userConsentDecline).performClick();
        ShadowLooper.idleMainLooper();

        // Declining finishes the section front and leaves the consent flag false.
        assertTrue(activity.isFinishing());
        assertFalse(UserPrefs.isUserConsentAccepted());
    }

    @Test
    public void californiaDeviceGetsTheOverlayAndCanOptOut() throws Exception {
        ServedApp.load(true);
        // Not yet accepted, so the overlay can appear once the device is placed in CA.
        UserPrefs.setIsCCPAAccpeted(false);
        // the splash asks the CCPA detector (the server places 127.0.0.1 in CA)
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // The splash's next intent is kept and passed to the section front below, so that activity
        // starts with whatever extras the splash gave it.
        Intent next = AppSupport.nextStarted();
        assertEquals(SectionFrontActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(UserPrefs.isCCPADeviceInCA());

        SectionFrontActivity activity = Robolectric.buildActivity(SectionFrontActivity.class, next).setup().get();
        ServedApp.waitFor(() -> activity.findViewById(R.id.ccpaMessage) != null, 3000);
        TextView message = activity.findViewById(R.id.ccpaMessage);
        assertNotNull("no CCPA overlay", message);
        // "click here" opens the do-not-sell screen
        ((Spanned) message.getText()).getSpans(0, message.getText().length(), ClickableSpan.class)[0].onClick(message);
        ShadowLooper.idleMainLooper();
        assertTrue(UserPrefs.isCCPAAccpeted());
        Fragment dns = activity.getSupportFragmentManager().findFragmentByTag("PRIVACY_SETTINGS_FRAGMENT");
        assertEquals(View.GONE, activity.findViewById(R.id.headerLayout).getVisibility());

        ((CompoundButton) dns.requireView().findViewById(R.id.privacyDoNotSell)).setChecked(true);
        // Checking the switch writes three keys into the default shared preferences. Unchecking it
        // rewrites the privacy string and sets gad_rdp from 1 back to 0.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(1, prefs.getInt("gad_rdp", -1));
        assertEquals("1YYN", prefs.getString("IABUSPrivacy_String", null));
        assertEquals("true", prefs.getString("cdns", null));
        ((CompoundButton) dns.requireView().findViewById(R.id.privacyDoNotSell)).setChecked(false);
        assertEquals("1YNN", prefs.getString("IABUSPrivacy_String", null));
        assertEquals(0, prefs.getInt("gad_rdp", -1));

        // Back closes the do-not-sell screen, brings the header back and removes the overlay.
        dns.requireView().findViewById(R.id.privacyBack).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.headerLayout).getVisibility());
        assertNull(activity.findViewById(R.id.ccpaMessage));
    }

    @Test
    public void ccpaDecisions() throws Exception {
        ServedApp.load(true);
        // accepted earlier, or not in CA: no overlay
        UserPrefs.setIsCCPADeviceInCA(true);
        // The device is in CA, but the accepted flag is not reset. This is the case of a reader
        // who accepted earlier.
        SectionFrontActivity accepted = startSectionFront();
        // The condition is never true, so this only lets 1.5 seconds pass. Delayed startup views
        // get their chance to appear before the null check.
        ServedApp.waitFor(() -> false, 1500);
        assertNull(accepted.findViewById(R.id.ccpaMessage));
        UserPrefs.setIsCCPAAccpeted(false);
        UserPrefs.setIsCCPADeviceInCA(false);
        SectionFrontActivity notInCa = startSectionFront();
        ServedApp.waitFor(() -> false, 1500);
        assertNull(notInCa.findViewById(R.id.ccpaMessage));

        // CCPA switched off in the config: no settings, no "do not sell" entry
        AppConfig.readFromJson(ServedApp.config().put("ccpa_enabled", false));
        assertNull(CCPAHelper.getSettings());
        View settingsPage = SettingsTest.openSettings(startSectionFront()).requireView();
        assertEquals(View.GONE, settingsPage.findViewById(R.id.dontSellMyInfo).getVisibility());
    }

    @Test
    public void deleteRequestFromSettingsMailsTheIdsAndQueuesTheUpload() throws Exception {
        ServedApp.load(true);
        // on a device the manifest's androidx.startup provider does this before the app runs
        AppInitializer.getInstance(ServedApp.context()).initializeComponent(WorkManagerInitializer.class);
        UserPrefs.setIsCCPADeviceInCA(true);
        SectionFrontActivity activity = startSectionFront();
        // Opens the do-not-sell screen from settings. The idle commits it so it can be found by
        // tag.
        SettingsTest.openSettings(activity).requireView().findViewById(R.id.dontSellMyInfo).performClick();
        ShadowLooper.idleMainLooper();
        activity.getSupportFragmentManager().findFragmentByTag("PRIVACY_SETTINGS_FRAGMENT").requireView()
                .findViewById(R.id.privacyDeleteData).performClick();

        // The delete request starts a chooser, and the mail intent itself sits in the chooser's
        // EXTRA_INTENT.
        Intent chooser = AppSupport.nextStarted();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"privacy@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body is passed as the assertion message, so a failing run prints what was actually
        // sent.
        assertTrue(body, body.contains("DELETE my data") && body.contains("FIID: ") && body.contains("CAU: true"));

        // the same ids are handed to WorkManager for the CCPA data endpoint, sent once online
        List<WorkInfo> upload = WorkManager.getInstance(activity).getWorkInfosByTag(CCPAHelper.CCPADataUploader.class.getName()).get();
        // There must be exactly one upload work item, tagged with the uploader's class name, and
        // it is still ENQUEUED rather than run.
        assertEquals(1, upload.size());
        assertEquals(WorkInfo.State.ENQUEUED, upload.get(0).getState());
    }
}
