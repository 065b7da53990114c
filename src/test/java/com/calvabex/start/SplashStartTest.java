/*
 * Robolectric tests of the app start through SplashScreenActivity: an online start, the article
 * deep link, falling back to stored sections, and offline without a cache. Before each test, setUp
 * resets the app's statics with StartSupport.freshProcess, and the content server is started once
 * for the class. setOnline swaps the shadow ConnectivityManager's active network, so the app sees
 * either connected Wi-Fi or no network. AppSupport.nextStarted gives the intent the splash
 * started, and StartSupport.launch builds the activity that intent names, standing in for the
 * system.
 */
package com.calvabex.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SplashScreenActivity;
import com.calvabex.database.SectionTable;
import com.calvabex.host.AppSupport;
import com.calvabex.host.ContentServerProcess;
import com.calvabex.host.FreshProcess;
import com.calvabex.mflib_common.R;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SplashStartTest {

    @BeforeClass
    public static void server() throws Exception {
        ContentServerProcess.ensureStarted();
    }

    @Before
    public void setUp() throws Exception {
        StartSupport.freshProcess();
    }

    /** J2: the launcher downloads config and sections and opens the section front on Top News. */
    @Test
    public void startOnline_opensSectionFrontOnServedDefaultSection() throws Exception {
        // The assertions right after setup() expect the splash, by the time it returns, to have
        // started the section front and to be finishing.
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();

        Intent next = AppSupport.nextStarted();
        assertEquals(SectionFrontActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        // config and category rows were stored
        assertEquals(0xFF1565C0, AppConfig.getAppColorScheme());
        assertEquals("Sample Courier", AppConfig.getPaperName());
        // The rows are read back from the database ordered by KEY_ORDER, so the first one is the
        // first served category.
        ArrayList<SectionTable.Section> rows = new SectionTable().getSectionList(SectionTable.ALL_SECTIONS, SectionTable.KEY_ORDER);
        assertEquals("Top News", rows.get(0).getSectionLabel());

        // The splash only starts an intent, so the section front is built here from that intent.
        ActivityController<SectionFrontActivity> front = StartSupport.launch(next);
        StartSupport.waitFor("the default section", () -> SectionHandler.getCurrentSection() != null);
        // The served default section is Top News, with id 2.
        assertEquals(2, SectionHandler.getCurrentSection().mSectionId);
        assertEquals("Top News", ((TextView) front.get().findViewById(R.id.sectionName)).getText().toString());
        // Cast is on; without Play services the front hides the cast button
        assertTrue(front.get().getResources().getBoolean(R.bool.useChromeCast));
        assertEquals(View.GONE, front.get().findViewById(R.id.media_route_button).getVisibility());
    }

    /** An article link from outside the app opens the splash, which reads it as the story to open. */
    @Test
    public void articleUrl_resolvesToSplash() {
        // An ACTION_VIEW intent with the BROWSABLE category is what a browser sends for the link,
        // built on the content server's base URL.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(ContentServerProcess.BASE + "article/101"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // MATCH_DEFAULT_ONLY only matches intent filters that also declare the DEFAULT category,
        // so this checks the splash's manifest filter as the system would resolve the link.
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(SplashScreenActivity.class.getName(), found.activityInfo.name);
    }

    /**
     * Sections stored by an earlier start carry the start when there is no network (the app says so)
     * and when the server does not answer.
     */
    @Test
    public void startWithCachedSections_continuesWithThemWhenTheDownloadFails() throws Exception {
        // This download runs while the network is still up, and it stores the 16 section rows that
        // the offline start below falls back on.
        assertEquals(16, NetworkHelper.getSections(RuntimeEnvironment.getApplication(), true).size());
        // setOnline(false) leaves no active network at all, which is the no-network case the toast
        // reports.
        setOnline(false);

        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent next = AppSupport.nextStarted();
        assertEquals("Error fetching data from server. Loading app with cached data...", ShadowToast.getTextOfLatestToast());
        assertEquals(SectionFrontActivity.class.getName(), next.getComponent().getClassName());
        // The default section and its sub-sections are rebuilt from the stored rows, not from a
        // download.
        assertEquals("Top News", SectionHandler.getDefaultSection(true).mLabel);
        assertEquals(2, SectionHandler.getSection(2).mSubSectionList.size());

        // online, but the server knows no such publication (404)
        setOnline(true);
        // The second start begins again with no section tree in memory, so only the stored rows
        // can carry it.
        FreshProcess.reset();
        StartSupport.freshProcess();
        // freshProcess has just cleared the remote config, so this key has to be put after it.
        AppSupport.remoteConfig().put("PubId", "99");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        ActivityController<SectionFrontActivity> front = StartSupport.launch(AppSupport.nextStarted());
        StartSupport.waitFor("the default section", () -> SectionHandler.getCurrentSection() != null);
        assertEquals("Top News", ((TextView) front.get().findViewById(R.id.sectionName)).getText().toString());
        assertEquals(0xFF1565C0, AppConfig.getAppColorScheme());    // the stored config stays
    }

    /** Offline without any stored sections: Retry / Cancel; Retry goes on once the network is back. */
    @Test
    public void startOffline_withoutCache_offersRetryAndCancel() throws Exception {
        // Nothing has been downloaded in this test, so the splash has no stored sections to fall
        // back on.
        setOnline(false);
        SplashScreenActivity cancelled = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The error layout is shown from background work, so the test waits for it rather than
        // asserting right after setup.
        StartSupport.waitFor("the retry option", () -> cancelled.findViewById(R.id.errMsgLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, cancelled.findViewById(android.R.id.progress).getVisibility());
        // Cancel finishes the splash without starting any screen.
        cancelled.findViewById(R.id.cancel).performClick();
        assertTrue(cancelled.isFinishing());

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        View error = splash.findViewById(R.id.errMsgLayout);
        StartSupport.waitFor("the retry option", () -> error.getVisibility() == View.VISIBLE);
        splash.findViewById(R.id.retry).performClick();         // still offline: asked again
        StartSupport.waitFor("the retry option again", () -> error.getVisibility() == View.VISIBLE);
        // This checks the shadow application directly to confirm that no activity was started
        // while the network was down.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        setOnline(true);
        // With the network back, the retry hides the error layout at once and the download goes on
        // to start the section front and mark the cache as available.
        splash.findViewById(R.id.retry).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(SectionFrontActivity.class.getName(), AppSupport.nextStarted().getComponent().getClassName());
        assertTrue(UserPrefs.isCacheAvilable());
    }

    /**
     * When online, the active network is a connected and available Wi-Fi NetworkInfo. When
     * offline, it is null, as Android reports when there is no default network.
     */
    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }
}
