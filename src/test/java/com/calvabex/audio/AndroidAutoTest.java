/*
 * Robolectric tests that connect to AudioService as the car's projection client and check the
 * browse tree, the search and the playback it serves from the saved car feed. setUp starts a fresh
 * process with sections loaded and a bindable service. It also builds a context wrapper reporting
 * the car's package name and registers that name for this process's uid. fetchCarData saves a
 * feed, connect binds a MediaBrowserCompat, and children and search wait on their asynchronous
 * callbacks. Each returns the first result list, and ids reduces those items to media ids for
 * comparison.
 */
package com.calvabex.audio;

import static com.calvabex.audio.AudioSupport.BASE;
import static com.calvabex.audio.AudioSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Process;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;

import com.calvabex.activity.SplashScreenActivity;
import com.calvabex.androidautodataloader.businessmodel.AudioDataPrefs;
import com.calvabex.host.FreshProcess;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** J17: Android Auto browses, searches and plays the feed the app fetched from the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionLink.Session.class, SessionLink.Controller.class, SessionLink.Controls.class})
public class AndroidAutoTest {
    private Application app;
    // Client context for every browser and controller here, so calls reach the service under the
    // car's package name.
    private Context car;

    @Before
    public void setUp() throws Exception {
        app = AudioSupport.freshProcess();
        AudioSupport.loadSections();
        AudioSupport.bindableService();
        // the car's projection app, running under its own package name
        car = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return AndroidAutoDataManager.CLIENT_GEARHEAD;
            }
        };
        // Without this, the package name the car context reports would belong to no uid, and it
        // would not match the uid the binder calls come from.
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName(), AndroidAutoDataManager.CLIENT_GEARHEAD);
    }

    /**
     * After the app fetched the car feed (as sign-in and sign-out do), the car sees the app's folder,
     * in it the publication's live streams and the podcast category, whose free episodes it lists;
     * search finds by name.
     */
    @Test
    public void browseAndSearch_showServedStreamsAndEpisodes() throws Exception {
        // Signed-out feed; feedDecidesWhatTheCarLists shows the signed-in one adds a subscriber
        // episode.
        fetchCarData(false);
        MediaBrowserCompat browser = connect();
        assertEquals(AndroidAutoDataManager.ROOT, browser.getRoot());
        // Standard root-extras key telling the car that the browser accepts search queries.
        assertTrue(browser.getExtras().getBoolean("android.media.browse.SEARCH_SUPPORTED"));

        List<MediaBrowserCompat.MediaItem> top = children(browser, AndroidAutoDataManager.ROOT);
        // The root holds exactly one folder, HOME.
        assertEquals(List.of("HOME"), ids(top));
        assertTrue(top.get(0).isBrowsable());

        List<MediaBrowserCompat.MediaItem> home = children(browser, "HOME");
        assertEquals(List.of("Sample 101.5", "Sample Sports 1340", "Podcasts"), ids(home));
        // Stations are playable leaves, while Podcasts is a folder to open.
        assertTrue(home.get(0).isPlayable() && home.get(2).isBrowsable());

        // Only the two free episodes appear here; the subscriber episode is absent from the
        // signed-out feed.
        assertEquals(List.of("Morning Briefing: Tuesday", "Morning Briefing: Monday"), ids(children(browser, "Podcasts")));
        assertEquals(List.of("Morning Briefing: Tuesday", "Morning Briefing: Monday"), ids(search(browser, "briefing")));
        // The upper-case query still matches "Sample Sports 1340", and "briefing" above matched
        // both episodes, so the match ignores case.
        assertEquals(List.of("Sample Sports 1340"), ids(search(browser, "SPORTS")));
    }

    /** A plain start, without sign-in, fetches the car feed: the car lists the served stations. */
    @Test
    public void plainStart_givesTheCarTheServedStations() throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // The splash screen's start alone must produce the saved feed; the test polls until it is
        // non-null.
        waitFor("the car feed", () -> AudioDataPrefs.getSavedAudioData(app) != null);
        assertEquals(List.of("Sample 101.5", "Sample Sports 1340", "Podcasts"), ids(children(connect(), "HOME")));
    }

    /** In car mode an episode picked in the car plays straight from the feed, without a preroll. */
    @Test
    public void carPlaysEpisodeFromTheFeed() throws Exception {
        fetchCarData(false);
        // Car mode is the condition under which the episode is expected to play without a preroll.
        app.getSystemService(UiModeManager.class).enableCarMode(0);
        MediaBrowserCompat browser = connect();
        // Walks ROOT, HOME and Podcasts as a car would before it asks for an episode by its media
        // id.
        children(browser, AndroidAutoDataManager.ROOT);
        children(browser, "HOME");
        children(browser, "Podcasts");

        // Built on the car context, so the transport commands come from the car's package.
        MediaControllerCompat controls = new MediaControllerCompat(car, browser.getSessionToken());
        controls.getTransportControls().playFromMediaId("Morning Briefing: Monday", null);
        AudioSupport.waitForState(controls, PlaybackStateCompat.STATE_PLAYING);
        // The played uri is the episode's own media url from the feed.
        assertEquals(BASE + "media/podcast2.mp3", AudioSupport.playedUri());
        assertEquals("Morning Briefing: Monday", controls.getMetadata().getDescription().getTitle().toString());
    }

    /** Skip-to-next from the car with nothing queued is ignored: the service keeps running and answers. */
    @Test
    public void carSkipToNextWithEmptyQueue_isIgnored() throws Exception {
        // No feed is fetched, so the session has nothing queued when skipToNext arrives.
        MediaBrowserCompat browser = connect();
        MediaControllerCompat controls = new MediaControllerCompat(car, browser.getSessionToken());
        controls.getTransportControls().skipToNext();
        // A one-element array lets the anonymous receiver set a flag that the wait lambda reads.
        boolean[] answered = {false};
        // A custom command used as a liveness probe: any answer proves the session still handles
        // commands after the ignored skip.
        controls.sendCommand("position", null, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                answered[0] = true;
            }
        });
        waitFor("the session's answer", () -> answered[0]);
    }

    /**
     * With no feed saved the car gets one message item; a signed-in reader's feed (auth=1) also
     * lists the subscriber episode.
     */
    @Test
    public void feedDecidesWhatTheCarLists() throws Exception {
        MediaBrowserCompat browser = connect();
        List<MediaBrowserCompat.MediaItem> top = children(browser, AndroidAutoDataManager.ROOT);
        // With no saved feed, the first root item is the message telling the user to start the app
        // on the phone.
        assertEquals("Start the app on phone and re-connect to Android Auto.", top.get(0).getDescription().getTitle().toString());
        // Disconnects before the process is reset, so the next connect binds to the new process's
        // service.
        browser.disconnect();

        // a new process, after the signed-in reader's feed was fetched
        FreshProcess.reset();
        AudioSupport.freshProcess();
        AudioSupport.loadSections();
        AudioSupport.bindableService();
        fetchCarData(true);
        // The third episode appears only in the authorised feed.
        assertEquals(List.of("Morning Briefing: Tuesday", "Morning Briefing: Monday", "Insider Interview: The Mayor"),
                ids(children(connect(), "Podcasts")));
    }

    // Sets the authorisation flag before the fetch, since it decides which feed comes back; then
    // waits until a feed is saved.
    private void fetchCarData(boolean authorised) throws Exception {
        UserPrefs.setAuthorisation(authorised);
        Utils.fetchAndroidAutoData(AppConfig.getAndroidAutoUrl());
        waitFor("the car feed", () -> AudioDataPrefs.getSavedAudioData(app) != null);
    }

    private MediaBrowserCompat connect() throws Exception {
        boolean[] connected = {false};
        // Binds to this app's AudioService with the car context as client and no root hints.
        MediaBrowserCompat browser = new MediaBrowserCompat(car, new ComponentName(app, AudioService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        connected[0] = true;
                    }
                }, null);
        browser.connect();
        waitFor("the car's connection", () -> connected[0]);
        return browser;
    }

    // Subscribes to parent and returns the first batch of children; any later batch is appended to
    // loaded but ignored.
    private static List<MediaBrowserCompat.MediaItem> children(MediaBrowserCompat browser, String parent) throws Exception {
        List<List<MediaBrowserCompat.MediaItem>> loaded = new ArrayList<>();
        browser.subscribe(parent, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat.MediaItem> children) {
                loaded.add(children);
            }
        });
        waitFor("the children of " + parent, () -> !loaded.isEmpty());
        return loaded.get(0);
    }

    // Same pattern as children: the first result list for the query is returned.
    private static List<MediaBrowserCompat.MediaItem> search(MediaBrowserCompat browser, String query) throws Exception {
        List<List<MediaBrowserCompat.MediaItem>> found = new ArrayList<>();
        browser.search(query, null, new MediaBrowserCompat.SearchCallback() {
            @Override
            public void onSearchResult(@NonNull String q, Bundle extras, @NonNull List<MediaBrowserCompat.MediaItem> items) {
                found.add(items);
            }
        });
        waitFor("search results for " + query, () -> !found.isEmpty());
        return found.get(0);
    }

    // Keeps item order, so assertions on the list also check the order the service served.
    private static List<String> ids(List<MediaBrowserCompat.MediaItem> items) {
        List<String> ids = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : items) ids.add(item.getMediaId());
        return ids;
    }
}
