/*
 * Robolectric tests of podcast playback. setUp builds fresh process state, a bindable
 * AudioService, the section front and one controller on the service's session for every test;
 * playFirstEpisode opens the podcast section and taps its first episode, returning once the
 * session reports playing. The speed test walks the full player's popup and reads the speed back
 * from the session's state; the polling test counts commands the SessionLink controller shadow
 * forwards to the session.
 */
package com.calvabex.audio;

import static com.calvabex.audio.AudioSupport.BASE;
import static com.calvabex.audio.AudioSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.fragments.PlaybackSpeedControllerFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** J13: an episode of the podcast section plays; the playback speed choice. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionLink.Session.class, SessionLink.Controller.class, SessionLink.Controls.class})
public class PodcastTest {
    private SectionFrontActivity front;
    private MediaControllerCompat session;

    @Before
    public void setUp() throws Exception {
        AudioSupport.freshProcess();
        AudioService service = AudioSupport.bindableService();
        front = AudioSupport.startFront();
        session = new MediaControllerCompat(front, service.getSessionToken());
    }

    private void playFirstEpisode() throws Exception {
        // openPodcasts returns once three rows show; the tap goes to the row's segmentsLayout
        // child.
        AudioSupport.openPodcasts(front).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.segmentsLayout).performClick();
        AudioSupport.waitForState(session, PlaybackStateCompat.STATE_PLAYING);
    }

    /** Tapping the first episode of the podcast section plays its audio, named in the mini player. */
    @Test
    public void episodeTapped_plays() throws Exception {
        playFirstEpisode();
        assertEquals(BASE + "media/podcast1.mp3", AudioSupport.playedUri());
        assertEquals("Morning Briefing: Tuesday", AudioSupport.miniTitle(front));
    }

    /**
     * The full player's speed popup offers 0.5x to 2x with the saved speed checked; a choice is
     * saved, shown and applied to the podcast (live audio keeps 1x: LiveRadioTest).
     */
    @Test
    public void playbackSpeed_choiceIsSavedAndApplied() throws Exception {
        playFirstEpisode();
        // The mini player's fragment; the full player is its child fragment with id audioPlayer.
        Fragment mini = front.getSupportFragmentManager().findFragmentById(R.id.common_audio_player_fragment_container);
        TextView speed = mini.getChildFragmentManager().findFragmentById(R.id.audioPlayer).getView().findViewById(R.id.tvPlaybackSpeed);
        assertEquals("1x", speed.getText().toString());

        speed.performClick();
        waitFor("the speed popup", () -> popup(mini) != null);
        RadioGroup choices = popup(mini).getView().findViewById(R.id.rgPlaybackSpeed);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < choices.getChildCount(); i++) {
            RadioButton choice = (RadioButton) choices.getChildAt(i);
            // A "*" marks the checked button, so the expected list shows both labels and the saved
            // speed.
            labels.add(choice.getText() + (choice.isChecked() ? "*" : ""));
        }
        assertEquals(List.of("0.5x", "0.75x", "1x*", "1.25x", "1.5x", "2x"), labels);

        // Child 4 is "1.5x" per the labels just checked.
        choices.getChildAt(4).performClick();
        waitFor("the popup to close", () -> popup(mini) == null);
        assertEquals(1.5f, UserPrefs.getAudioPlaybackSpeed(1.0f), 0f);
        assertEquals("1.5x", speed.getText().toString());
        // Pausing makes the session report a new state, whose speed is then read.
        front.findViewById(R.id.miniAudioPlayerLayout).findViewById(R.id.btnPlayPause).performClick();
        AudioSupport.waitForState(session, PlaybackStateCompat.STATE_PAUSED);
        assertEquals(1.5f, session.getPlaybackState().getPlaybackSpeed(), 0f);
    }

    /** However often the session reports playing, the full player asks for the position once a second. */
    @Test
    public void fullPlayer_pollsThePositionOncePerSecond() throws Exception {
        playFirstEpisode();
        for (int i = 1; i <= 3; i++) {
            // each seek reports the playing state again
            session.getTransportControls().seekTo(1000L * i);
            // Delivers the state changes the seek posted to the main looper before the next seek.
            ShadowLooper.idleMainLooper();
        }
        // Zeroed after the seeks so only polls made in the window below are counted.
        SessionLink.Controller.COMMANDS.set(0);
        long end = System.currentTimeMillis() + 3000;
        // Three seconds of wall time, idling the main looper every 50 ms so posted polls run.
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        int polls = SessionLink.Controller.COMMANDS.get();
        // 1 to 4 leaves slack for timing; a poller started once per playing report would give
        // about 3 per second, far above 4.
        assertTrue("polls in 3 s: " + polls, polls >= 1 && polls <= 4);
    }

    // Null until the popup's view exists, and again once it is removed.
    private static Fragment popup(Fragment mini) {
        Fragment popup = mini.getChildFragmentManager().findFragmentByTag(PlaybackSpeedControllerFragment.class.getName());
        return popup != null && popup.getView() != null ? popup : null;
    }
}
