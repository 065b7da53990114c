package com.calvabex.audio;

import com.calvabex.host.AppSupport;
import com.calvabex.host.AppThreads;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.database.AudioDownloadsTable;
import com.calvabex.database.Database;
import com.calvabex.database.StationsTable;
import com.calvabex.fragments.AudioSectionFrontFragment;
import com.calvabex.host.ContentServerProcess;
import com.calvabex.loginmanager.SubscriptionManager;
import com.calvabex.mflib_common.R;
import com.calvabex.model.SectionContentModel;
import com.calvabex.network.NetworkHelper;
import com.calvabex.stations.StationsModel;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared setup of the audio tests: a fresh process, the bound AudioService, the section front, waiting. */
final class AudioSupport {
    static final String BASE = ContentServerProcess.BASE;
    /** Media players the app created, newest last. */
    static final List<ShadowMediaPlayer> PLAYERS = new ArrayList<>();

    private AudioSupport() {
    }

    /**
     * The test JVM keeps the app's statics between tests, a device process does not: drop the
     * singletons and the previous test's database; the audio served is 10 minutes long. The
     * consent sheet and CCPA overlay are answered, as they are not what these tests are about.
     */
    static Application freshProcess() throws Exception {
        ContentServerProcess.ensureStarted();
        Application app = RuntimeEnvironment.getApplication();
        SessionLink.reset();
        SectionContentModel.getInstance().destroy();
        SectionHandler.setOnSectionChangeListener(null);
        for (Object[] f : new Object[][]{{SectionHandler.class, "mMainSectionList"}, {SectionHandler.class, "mCurrentSection"},
                {StationsModel.class, "ourInstance"}, {StationsTable.class, "singleTonStationsTable"},
                {AudioDownloadsTable.class, "singleTonAudioDownloadsTable"}, {AudioDownloadsModel.class, "audioDownloadsModel"},
                {SubscriptionManager.class, "subscriptionManager"}, {Database.class, "mDatabase"}}) {
            ReflectionHelpers.setStaticField((Class<?>) f[0], (String) f[1], null);
        }
        Database.initDatabase(app);
        AppSupport.remoteConfig().remove("PubId");
        UserPrefs.setIsUserConsentAccepted(true);
        UserPrefs.setIsCCPAAccpeted(true);
        PLAYERS.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> PLAYERS.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        return app;
    }

    /** The app as built for another publication of the group (Remote Config "PubId"). */
    static void publication(int pubId) {
        AppSupport.remoteConfig().put("PubId", String.valueOf(pubId));
    }

    /** Config and sections as the splash screen stores them. */
    static void loadSections() {
        Application app = RuntimeEnvironment.getApplication();
        SectionHandler.initSections(app, NetworkHelper.getSections(app, true));
    }

    /** Creates AudioService as the system does for the first bind, and lets binds reach it. */
    static AudioService bindableService() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent("android.media.browse.MediaBrowserService")));
        return service;
    }

    /** The section front, opened on its default section with the sections the splash loaded. */
    static SectionFrontActivity startFront() throws InterruptedException {
        loadSections();
        SectionFrontActivity front = Robolectric.buildActivity(SectionFrontActivity.class).setup().get();
        waitFor("the default section", () -> SectionHandler.getCurrentSection() != null);
        return front;
    }

    /** Runs the main looper with the clock while background threads work, until cond holds. */
    static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        AppThreads.waitFor(what, cond, 20000);
    }

    static void waitForState(MediaControllerCompat session, int state) throws InterruptedException {
        waitFor("playback state " + state, () -> session.getPlaybackState() != null && session.getPlaybackState().getState() == state);
    }

    /** Opens the podcast section as the menu does; its episode list once shown. */
    static RecyclerView openPodcasts(SectionFrontActivity front) throws InterruptedException {
        SectionHandler.setCurrentSection(6);
        waitFor("the podcast list", () -> episodes(front) != null && episodes(front).getChildCount() == 3);
        return episodes(front);
    }

    private static RecyclerView episodes(SectionFrontActivity front) {
        Fragment list = front.getSupportFragmentManager().findFragmentById(R.id.sfListFragmentContainer);
        return list instanceof AudioSectionFrontFragment && list.getView() != null ? list.getView().findViewById(R.id.sfListView) : null;
    }

    /** The title the mini player shows, or null while it has none. */
    static String miniTitle(Activity activity) {
        View mini = activity.findViewById(R.id.miniAudioPlayerLayout);
        TextView title = mini == null ? null : mini.findViewById(R.id.tvPodcastName);
        return title == null ? null : title.getText().toString();
    }

    /** The source of the last media player the app created. */
    static String playedUri() {
        return PLAYERS.isEmpty() ? null : String.valueOf(PLAYERS.get(PLAYERS.size() - 1).getSourceUri());
    }
}
