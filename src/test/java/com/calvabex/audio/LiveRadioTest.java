/*
 * Robolectric tests of live radio on the section front. Each test starts from fresh process state,
 * an AudioService the system can bind, and the front opened on its default section. Playback is
 * checked through a MediaControllerCompat on the service's session token, whose commands and state
 * travel through the SessionLink shadows, and through the source of the newest media player.
 * Private helpers find the stations sheet's child pages by class-name tag, read row titles from
 * laid-out view holders, and list station handles.
 */
package com.calvabex.audio;

import static com.calvabex.audio.AudioSupport.BASE;
import static com.calvabex.audio.AudioSupport.miniTitle;
import static com.calvabex.audio.AudioSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SplashScreenActivity;
import com.calvabex.database.SectionTable;
import com.calvabex.database.StationsTable;
import com.calvabex.fragments.DiscoverMoreStationsFragment;
import com.calvabex.fragments.DiscoverMyStationsFragment;
import com.calvabex.fragments.DiscoverStationsFragment;
import com.calvabex.loginmanager.SubscriptionManager;
import com.calvabex.mflib_common.R;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.calvabex.utils.UserPrefs;
import com.dorvanix.whizfcmlib.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** J12: live radio from the header's listen-live button and from the stations pages; My Stations. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionLink.Session.class, SessionLink.Controller.class, SessionLink.Controls.class})
public class LiveRadioTest {
    // Built in setUp; every controller in these tests attaches to its session token, so one
    // session carries all playback.
    private AudioService service;
    private SectionFrontActivity front;

    @Before
    public void setUp() throws Exception {
        // Order matters: freshProcess clears the SessionLink lists and the statics before the
        // service registers its session, and the service is made bindable before the front starts,
        // so binds the front makes reach it.
        AudioSupport.freshProcess();
        service = AudioSupport.bindableService();
        front = AudioSupport.startFront();
    }

    /**
     * The listen-live button loads the live-audio section into the mini player; play starts its
     * stream at 1x whatever speed was chosen for podcasts; the button then pauses it.
     */
    @Test
    public void listenLive_showsSectionAndPlaysItsStream() throws Exception {
        // A podcast speed is saved first so the 1x check below shows live audio ignores it.
        UserPrefs.setAudioPlaybackSpeed(1.5f);
        front.findViewById(R.id.radioSection).performClick();
        // The title is set asynchronously; waitFor keeps the looper and clock running until it
        // reads "Listen Live".
        waitFor("the section in the mini player", () -> "Listen Live".equals(miniTitle(front)));

        // The same button starts playback here and pauses it further down.
        front.findViewById(R.id.btnPlayPause).performClick();
        // Made after the click; the shadowed constructor copies the session's current metadata and
        // state, so it sees updates sent before it existed.
        MediaControllerCompat session = new MediaControllerCompat(front, service.getSessionToken());
        AudioSupport.waitForState(session, PlaybackStateCompat.STATE_PLAYING);
        assertEquals(BASE + "media/live1.mp3", AudioSupport.playedUri());
        assertEquals("Listen Live", session.getMetadata().getDescription().getTitle().toString());
        // Delta 0 demands exactly 1.0 despite the saved 1.5.
        assertEquals(1.0f, session.getPlaybackState().getPlaybackSpeed(), 0f);

        front.findViewById(R.id.btnPlayPause).performClick();
        AudioSupport.waitForState(session, PlaybackStateCompat.STATE_PAUSED);
    }

    /** A station tapped on the discover page plays, with its name in the mini player. */
    @Test
    public void stationFromDiscoverPage_plays() throws Exception {
        // Returns only once the discover page shows at least one row.
        Fragment more = openMoreStations();
        RecyclerView list = more.getView().findViewById(R.id.rvMoreStations);
        assertEquals(List.of("Valley 98.1", "Harbor 94.3"), titles(list));

        // Position 1 is "Harbor 94.3" per the titles just checked; row() throws if that holder is
        // not laid out.
        row(list, 1).performClick();
        MediaControllerCompat session = new MediaControllerCompat(front, service.getSessionToken());
        AudioSupport.waitForState(session, PlaybackStateCompat.STATE_PLAYING);
        waitFor("the station in the mini player", () -> "Harbor 94.3".equals(miniTitle(front)));
        assertEquals(BASE + "media/live1.mp3", AudioSupport.playedUri());

        // stopped, as from the notification, the same station plays again when tapped
        session.getTransportControls().stop();
        // The test waits for STOPPED first so the next tap acts on a stopped session, not one
        // still stopping.
        AudioSupport.waitForState(session, PlaybackStateCompat.STATE_STOPPED);
        row(list, 1).performClick();
        AudioSupport.waitForState(session, PlaybackStateCompat.STATE_PLAYING);
    }

    /**
     * A station added on the discover page joins My Stations at the end, is kept when the feed is
     * imported again, and can be removed; the publication's own stations cannot be removed.
     */
    @Test
    public void myStations_addKeepRemove() throws Exception {
        Fragment more = openMoreStations();
        RecyclerView moreList = more.getView().findViewById(R.id.rvMoreStations);
        // each button is tapped twice quickly: the second tap lands before the list is laid out again
        View add = row(moreList, 0).findViewById(R.id.ivAddFavoriteButton);
        add.performClick();
        add.performClick();
        // Polls until only "Harbor 94.3" remains, which also waits out the double tap.
        waitFor("the added station to leave the list", () -> titles(moreList).equals(List.of("Harbor 94.3")));
        // Sorted, since the table's order is not what is checked; KVEP-FM is the added station,
        // whose title "Valley 98.1" shows up in My Stations below.
        assertEquals(List.of("KSMP-FM", "KSMR-AM", "KVEP-FM"), handles(StationsTable.getInstance().getAllUserFavorites(), true));

        // the feed is imported again once it is stale: the table is rebuilt, the choice stays
        new SectionTable().setLastUpdated(StationsModel.getInstance().getSection().mSectionId, 0);
        // With last-updated set to 0 the section counts as stale, so this call imports the feed
        // again before returning.
        StationsModel.getInstance().getStationsListImmediate();
        // Unsorted: the model's order must keep the added station last.
        assertEquals(List.of("KSMP-FM", "KSMR-AM", "KVEP-FM"), handles(StationsModel.getInstance().getFavoriteStationsList(), false));

        more.getView().findViewById(R.id.btnMyStations).performClick();
        waitFor("My Stations", () -> child(DiscoverMyStationsFragment.class) != null);
        RecyclerView myList = child(DiscoverMyStationsFragment.class).getView().findViewById(R.id.rvMyStations);
        // Rows appear only after layout, so the wait is on the title count, not the adapter.
        waitFor("My Stations' rows", () -> titles(myList).size() == 3);
        assertEquals(List.of("Sample 101.5", "Sample Sports 1340", "Valley 98.1"), titles(myList));
        // Row 0 is one of the publication's own stations, so its remove button is hidden; row 2 is
        // the added station.
        assertEquals(View.INVISIBLE, row(myList, 0).findViewById(R.id.btnRemoveStation).getVisibility());
        assertEquals(View.VISIBLE, row(myList, 2).findViewById(R.id.btnRemoveStation).getVisibility());

        View remove = row(myList, 2).findViewById(R.id.btnRemoveStation);
        remove.performClick();
        // Same double tap as for adding; the second click must not remove a second station.
        remove.performClick();
        // From 3 rows to 2.
        waitFor("the removed station to leave My Stations", () -> titles(myList).size() == 2);
        assertEquals(List.of("KSMP-FM", "KSMR-AM"), handles(StationsTable.getInstance().getAllUserFavorites(), true));
        // The removed station is still among all stations: only its favorite mark was dropped.
        assertTrue(StationsModel.getInstance().getStationsList(null, null).stream()
                .anyMatch(s -> s.getHandleId().equals("KVEP-FM")));
    }

    /** A station tapped in My Stations, with the sheet closed before the subscription answer comes, doesn't crash. */
    @Test
    public void myStationTappedThenSheetClosed_doesNotCrash() throws Exception {
        openMoreStations().getView().findViewById(R.id.btnMyStations).performClick();
        // Kept before the removal so it can be removed by reference.
        Fragment sheet = front.getSupportFragmentManager().findFragmentByTag(DiscoverStationsFragment.class.getName());
        waitFor("My Stations' rows", () -> child(DiscoverMyStationsFragment.class) != null
                && titles(child(DiscoverMyStationsFragment.class).getView().findViewById(R.id.rvMyStations)).size() > 0);
        // Thread-safe list, as uncaught exceptions may be reported from background threads while
        // the test reads it.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Swapped so exceptions on app threads are recorded instead of ending the run; restored in
        // the finally block so later tests get the usual handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            AtomicBoolean answered = new AtomicBoolean();
            row(child(DiscoverMyStationsFragment.class).getView().findViewById(R.id.rvMyStations), 0).performClick();
            // Registered after the tap; answered flips on the first notification
            // SubscriptionManager sends its observers.
            SubscriptionManager.getInstance().addObserver((o, valid) -> answered.set(true));
            // commitNow removes the sheet synchronously, before the subscription answer arrives,
            // which is the case under test.
            front.getSupportFragmentManager().beginTransaction().remove(sheet).commitNow();
            waitFor("the subscription answer", answered::get);
            // Joins each thread named with the validateSubscription prefix, up to 5 s each, so
            // work it does after notifying finishes while the recording handler is still
            // installed.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().startsWith("validateSubscription")) t.join(5000);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // An empty list means no thread threw an uncaught exception.
        assertEquals(List.of(), crashes);
    }

    /** After a fresh start, a station push tapped plays that station. */
    @Test
    public void stationPushAfterStart_playsThatStation() throws Exception {
        // Runs the splash as a fresh start would, which imports the stations feed the push refers
        // to.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        waitFor("the stations feed", () -> StationsModel.getInstance().getStation("KSMR-AM") != null);

        // Enables pushes with the value the app's resources declare, so the messaging service
        // posts a notification.
        UserPrefs.setWhizPushEnabled(front.getResources().getInteger(R.integer.pushEnabled));
        Bundle push = new Bundle();
        push.putString("whizAppDeepLink", "app://audio?stationId=KSMR-AM");
        push.putString("message", "Game day on Sample Sports");
        // Delivers the message straight to the service's callback, as an incoming push would.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
        NotificationManager nm = front.getSystemService(NotificationManager.class);
        waitFor("the notification", () -> shadowOf(nm).getAllNotifications().size() == 1);

        // the tap: the system starts what the notification names
        Intent tapped = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        SectionFrontActivity pushed = Robolectric.buildActivity(SectionFrontActivity.class, tapped).setup().get();
        // A controller bound to the new activity; the session is the same service's.
        AudioSupport.waitForState(new MediaControllerCompat(pushed, service.getSessionToken()), PlaybackStateCompat.STATE_PLAYING);
        // KSMR-AM plays live2.mp3, unlike the live1.mp3 of the other tests, proving the pushed
        // station was chosen.
        assertEquals(BASE + "media/live2.mp3", AudioSupport.playedUri());
        waitFor("the station in the mini player", () -> "Sample Sports 1340".equals(miniTitle(pushed)));
    }

    /** Opens the stations sheet as the menu does, then its discover page. */
    private Fragment openMoreStations() throws Exception {
        // Tagged with the class name because child() looks the sheet up by that tag.
        DiscoverStationsFragment.newInstance(false).show(front.getSupportFragmentManager(), DiscoverStationsFragment.class.getName());
        waitFor("My Stations", () -> child(DiscoverMyStationsFragment.class) != null);
        child(DiscoverMyStationsFragment.class).getView().findViewById(R.id.btnDiscoverStations).performClick();
        waitFor("the discover page", () -> child(DiscoverMoreStationsFragment.class) != null
                && titles(child(DiscoverMoreStationsFragment.class).getView().findViewById(R.id.rvMoreStations)).size() > 0);
        return child(DiscoverMoreStationsFragment.class);
    }

    // Returns a child page only once its view exists, so callers may call getView() without a null
    // check.
    private Fragment child(Class<? extends Fragment> cls) {
        Fragment sheet = front.getSupportFragmentManager().findFragmentByTag(DiscoverStationsFragment.class.getName());
        Fragment f = sheet == null ? null : sheet.getChildFragmentManager().findFragmentByTag(cls.getName());
        return f != null && f.getView() != null ? f : null;
    }

    // findViewHolderForAdapterPosition returns null for a row not laid out, and this then throws;
    // callers wait for the rows first.
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Holders missing for rows not yet laid out are skipped, so the list can be shorter than
        // the adapter; the waits above compare its size until layout catches up.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null) titles.add(((TextView) holder.itemView.findViewById(R.id.tvTitle)).getText().toString());
        }
        return titles;
    }

    // sort makes the comparison order-free; without it the stations' own order is checked.
    private static List<String> handles(List<Station> stations, boolean sort) {
        Stream<String> handles = stations.stream().map(Station::getHandleId);
        return (sort ? handles.sorted() : handles).collect(Collectors.toList());
    }
}
