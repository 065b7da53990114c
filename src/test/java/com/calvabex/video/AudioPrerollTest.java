/*
 * Tests MediaPlayerAdapter's live-audio path, where the IMA preroll is asked for before the
 * station plays. setUp installs a ShadowMediaPlayer provider that records every data source handed
 * to a player, writes a config key, and builds an adapter whose listener records the playback
 * state and the ad results. playLive registers a live section and plays it, and imaFails reports a
 * VAST load timeout through the adapter's private ad manager. Each test sets the video_ad_url
 * tags, then checks whether the station ends playing (livePlays) or stays paused. tearDown closes
 * the opened ad screens, stops the adapter and resets the app's statics.
 */
package com.calvabex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.calvabex.activity.VideoAdPlayer;
import com.calvabex.audio.PlaybackInfoListener;
import com.calvabex.audio.contentcatalogs.AudioLibrary;
import com.calvabex.audio.players.MediaPlayerAdapter;
import com.calvabex.host.AppSupport;
import com.calvabex.host.ContentServerProcess;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * J14: live audio asks IMA for a preroll first; when the preroll cannot be had, the station plays.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPrerollTest {

    /**
     * LIVE is the station's stream, and the two VAST tag URLs are served by the content server.
     */
    private static final String LIVE = AppRun.BASE + "media/live1.mp3";
    private static final String VIDEO_AD = AppRun.BASE + "vast/video?sz=640x480";
    private static final String AUDIO_AD = AppRun.BASE + "vast/audio?sz=1x1";

    /**
     * Every data source given to a shadow player is added here in order, so an empty list means
     * nothing has been prepared yet.
     */
    private final List<DataSource> played = new ArrayList<>();
    /**
     * Each isAdFinished flag passed to onAdPlaybackCompleted is added here, so both the ad-failure
     * and ad-close outcomes can be checked.
     */
    private final List<Boolean> adResults = new ArrayList<>();
    /**
     * This holds the last reported PlaybackStateCompat state, and stays 0 (STATE_NONE) until the
     * adapter reports one.
     */
    private int state;
    private MediaPlayerAdapter adapter;

    @Before
    public void setUp() throws Exception {
        ContentServerProcess.ensureStarted();
        // Every source is answered as 60000 ms of media with no preparation delay, so players
        // prepare right away.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        // AppRun.config merges the key into the stored CONFIG JSON and re-reads AppConfig from it.
        AppRun.config("ccpa_enabled", true);
        adapter = new MediaPlayerAdapter(AppRun.app(), new PlaybackInfoListener() {
            @Override
            public void onPlaybackStateChange(PlaybackStateCompat playbackState) {
                state = playbackState.getState();
            }

            @Override
            public void onAdPlaybackCompleted(MediaMetadataCompat mediaMetadata, boolean isAdFinished) {
                adResults.add(isAdFinished);
            }
        });
    }

    /**
     * The controllers built by open are kept here so that tearDown can close them and stop their
     * players.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    private VideoAdPlayer open(Intent intent) {
        ActivityController<VideoAdPlayer> controller = Robolectric.buildActivity(VideoAdPlayer.class, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    @After
    public void tearDown() {
        // The screens are closed and the adapter stopped before reset clears the AudioLibrary and
        // the config, which the next test would otherwise inherit.
        AppRun.close(opened);
        adapter.onStop();
        AppRun.reset();
    }

    /** The user starts the Listen Live section. */
    private void playLive() {
        // The section has to be in AudioLibrary, because getMetadata(LIVE) looks it up by URL.
        SectionHandler.NewsSection section = new SectionHandler.NewsSection();
        section.mSectionId = 9;
        section.mLabel = "Listen Live";
        section.mUrl = LIVE;
        AudioLibrary.getInstance().addLiveAudioSection(section);
        adapter.playFromMedia(AudioLibrary.getInstance().getMetadata(LIVE));
    }

    /** IMA reports that the requested ad could not be loaded. */
    private void imaFails() throws Exception {
        // The field is private, and the cast requires its value to be an AdErrorListener. If the
        // field is renamed, the test fails with NoSuchFieldException.
        Field field = MediaPlayerAdapter.class.getDeclaredField("audioAdsPlayerManager");
        field.setAccessible(true);
        ((AdErrorEvent.AdErrorListener) field.get(adapter)).onAdError(new AdErrorEvent() {
            public AdError getError() {
                return new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.VAST_LOAD_TIMEOUT, "no ad");
            }

            public Object getUserRequestContext() {
                return null;
            }
        });
    }

    /**
     * The check needs both the reported PLAYING state and the station URL recorded by the shadow
     * player. toDataSource builds a DataSource equal to the recorded one, so contains can match
     * it.
     */
    private boolean livePlays() {
        return state == PlaybackStateCompat.STATE_PLAYING
                && played.contains(DataSource.toDataSource(AppRun.app(), Uri.parse(LIVE)));
    }

    @Test
    public void liveAudioPlaysWhenItsPrerollFailsToLoad() throws Exception {
        AppRun.config("video_ad_url", new JSONObject().put("google_audio_code", AUDIO_AD));
        playLive();
        // Waiting for the ad: the station is not started yet.
        assertEquals(PlaybackStateCompat.STATE_BUFFERING, state);
        assertTrue(played.isEmpty());

        imaFails();
        AppRun.waitFor(this::livePlays);
        // Only the station was prepared, since the failed audio ad never reached a player.
        assertEquals(1, played.size());
        assertTrue(adResults.contains(true));
    }

    @Test
    public void failedVideoPrerollIsRetriedWithTheAudioPreroll() throws Exception {
        AppRun.config("video_ad_url", new JSONObject().put("google_code", VIDEO_AD).put("google_audio_code", AUDIO_AD));
        playLive();
        imaFails();
        // The audio tag is asked for next; the station still waits.
        ShadowLooper.idleMainLooper();
        assertEquals(PlaybackStateCompat.STATE_BUFFERING, state);
        assertTrue(played.isEmpty());
        // The second failure, this time of the audio tag, is what lets the station start.
        imaFails();
        AppRun.waitFor(this::livePlays);
    }

    @Test
    public void audioVideoPrerollIsNotRetriedWithTheAudioTag() throws Exception {
        // With the video tag flagged as audio-video, a single failure skips the audio tag and goes
        // straight to the station.
        AppRun.config("video_ad_url", new JSONObject().put("google_code", VIDEO_AD).put("google_audio_code", AUDIO_AD)
                .put("google_code_is_audio_video", 1));
        playLive();
        imaFails();
        AppRun.waitFor(this::livePlays);
    }

    @Test
    public void videoPrerollThatCannotPlayLetsTheStationPlay() throws Exception {
        AppRun.config("video_ad_url", new JSONObject().put("google_code", VIDEO_AD));
        playLive();
        // IMA hands over a video ad: it is shown full screen.
        adapter.playVideoAd(new AdMediaInfo(AppRun.BASE + "media/no-such-ad.mp4"), "");
        // The adapter starts a full-screen VideoAdPlayer, and open builds it from that intent the
        // way the system would.
        Intent intent = AppSupport.nextStarted();
        assertEquals(VideoAdPlayer.class.getName(), intent.getComponent().getClassName());
        VideoAdPlayer adPlayer = open(intent);

        // After the ad cannot play, the station starts, the ad screen finishes itself and the ad
        // is reported as finished.
        AppRun.waitFor(this::livePlays);
        assertTrue(adPlayer.isFinishing());
        assertTrue(adResults.contains(true));
    }

    @Test
    public void closingTheVideoPrerollLeavesTheStationPaused() throws Exception {
        AppRun.config("video_ad_url", new JSONObject().put("google_code", VIDEO_AD));
        playLive();
        adapter.playVideoAd(new AdMediaInfo(AppRun.BASE + "media/clip1.mp4"), AppRun.BASE + "page/about");
        VideoAdPlayer adPlayer = open(AppSupport.nextStarted());
        // The user closes the ad before it ends.
        adPlayer.findViewById(R.id.videoAdClose).performClick();

        // Closing reports the ad as not finished, and the station is left paused without ever
        // being given to a player.
        AppRun.waitFor(() -> adResults.contains(false));
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state);
        assertFalse(played.contains(DataSource.toDataSource(AppRun.app(), Uri.parse(LIVE))));
    }
}
