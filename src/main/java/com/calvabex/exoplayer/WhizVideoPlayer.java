/*
 * Wraps one ExoPlayer instance for an activity: it plays a single video from VideoInfo, with
 * optional IMA ads, caption track selection, mute control, and handover to a Cast receiver when a
 * Cast session is connected. Callers first hand over the PlayerView and the optional header,
 * footer, progress and inline views, set the VideoInfo, and then call play(), which builds the
 * player through initPlayer. Each release records the play/pause state, the track selector
 * parameters and the resume window and position, so the next initPlayer restores them. A nested
 * Player.Listener drives the progress bar, the caption button, end-of-playback handling and error
 * recovery. A SessionManagerListener moves playback to the Cast receiver at the local position
 * when a session starts or resumes.
 */
package com.calvabex.exoplayer;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.google.android.material.snackbar.Snackbar;
import com.calvabex.activity.ExpandedControlsActivity;
import com.calvabex.castutils.ChromeCastUtils;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.MFApp;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles clicks for the caption and mute buttons, and follows the player controller's visibility
 * so the header and footer views show and hide together with the controls.
 */
public class WhizVideoPlayer implements View.OnClickListener, PlayerControlView.VisibilityListener {

    /**
     * Chooses what loadRemoteMedia does after casting starts: true keeps the user in this screen
     * with a casting status, false opens the expanded controls activity.
     */
    private final boolean mIsInlinePlayer;
    private boolean mIsLiveVideo = false;
    /**
     * Becomes the playWhenReady value of each new player; releasePlayer overwrites it with the old
     * player's state, so a rebuilt player keeps the paused or playing state it had.
     */
    private boolean mShouldAutoPlay = true;
    /**
     * Request code used with startActivityForResult when the expanded Cast controls activity is
     * opened.
     */
    static final int CHROME_CAST = 4;

    private final DataSource.Factory mMediaDataSourceFactory;
    private ExoPlayer mPlayer;
    /**
     * True once play() has built the player; releasePlayer clears it, so the next play() builds a
     * new player instead of just resuming.
     */
    private boolean mIsStreamRequested;
    /**
     * Stops a second track selection dialog from opening while one is showing; the dialog's
     * dismiss listener clears it.
     */
    private boolean mIsShowingTrackSelectionDialog;
    private View mPlayButton;
    /**
     * Set by enableControls and setCanSeek, and read through getCanSeek.
     */
    private boolean mCanSeek;
    private TextView mCastingStatusTextView;
    private PlayerView mPlayerView;
    private View mHeaderLayout;
    private View mFooterLayout;
    private View mProgressBar;

    private SessionManagerListener<CastSession> mSessionManagerListener;
    private CastSession mCastSession;
    private SessionManager mSessionManager;
    private DefaultTrackSelector mTrackSelector;
    /**
     * Saved from the track selector before each release, so caption and audio choices made in the
     * dialog carry over to the next player instance.
     */
    private DefaultTrackSelector.Parameters mTrackSelectorParameters;
    /**
     * Last track group array that was checked for unsupported audio or video, so each array
     * triggers the warning at most once.
     */
    private TrackGroupArray mLastSeenTrackGroupArray;
    private View mCCbutton;
    private ImageButton mMuteButton;
    /**
     * Mute state applied at the end of each initPlayer; changing it affects only the next player
     * build.
     */
    private boolean mAutoPlayMute = false;
    /**
     * Reusable Period filled by getCurrentPositionPeriod so no new object is allocated on every
     * call.
     */
    private final Timeline.Period mPeriod = new Timeline.Period();

    /**
     * Set by onPlayerError and cleared at the end of a successful initPlayer; while set, seeks
     * update the resume position.
     */
    private boolean mInErrorState;
    /**
     * Window index to resume in, or C.INDEX_UNSET when playback should start from the media item's
     * default position.
     */
    private int mResumeWindow;
    private long mResumePosition;
    private VideoPlayerStateListener mPlayerStateListener;
    private final FragmentActivity mParentActivity;
    private FrameworkMediaDrm mMediaDrm;
    private AdsLoader mAdsLoader;

    private VideoInfo mVideoInfo;
    private WhizVideoPlayerCallback mPlayerCallback;


    /**
     * Takes effect the next time initPlayer runs, where muteAudio(mAutoPlayMute) is applied after
     * prepare.
     */
    public void setAutoPlayMute(boolean autoPlayMute) {
        this.mAutoPlayMute = autoPlayMute;
    }

    /**
     * Receives end-of-playback and non-recoverable error events; when no listener is set, the end
     * of playback rebuilds the player at the start instead.
     */
    public interface VideoPlayerStateListener {
        void onPlaybackComplete();

        void onPlaybackError(String errorMsg);
    }

    /**
     * Builds only the shared state; no ExoPlayer exists until play() or updatePlayPauseButton
     * calls initPlayer.
     */
    public WhizVideoPlayer(FragmentActivity callingActivity, boolean shouldShowInlineControls) {

        mIsInlinePlayer = shouldShowInlineControls;
        mParentActivity = callingActivity;
        mCanSeek = true;
        // Leaves the resume window unset, so the first build starts from the default position.
        clearResumePosition();


        // Shared by the media source factory in initPlayer and by buildMediaSource, so every
        // source type reads through the same data source.
        mMediaDataSourceFactory = ExoPlayerUtils.getDataSourceFactory(callingActivity);


        // Installs the class's single CookieManager as the process-wide default only if a
        // different handler is installed, so building several players does not replace it again.
        CookieHandler currentHandler = CookieHandler.getDefault();
        if (currentHandler != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }

        // Without a Cast configuration, mSessionManager stays null here and is created later by
        // resumeVideo.
        if (ChromeCastUtils.isChromeCastConfigured(callingActivity)) {
            setupCastListener();
            try {
                mCastSession = mSessionManager.getCurrentCastSession();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must be called before play(), because initPlayer, the snackbar and the ads overlay all use
     * mPlayerView; the mute button is looked up inside this view and is optional.
     */
    public void setPlayerView(PlayerView playerView) {
        mPlayerView = playerView;
        mMuteButton = mPlayerView.findViewById(R.id.btnMute);
        if (mMuteButton != null) {
            mMuteButton.setOnClickListener(this);
        }
    }

    public PlayerView getPlayerView() {
        return mPlayerView;
    }

    /**
     * Only inline players use these views; showCastingStatus switches between the status text and
     * the play button.
     */
    public void setInlinePlayerViews(TextView castingStatusTextView, View playButton) {
        mCastingStatusTextView = castingStatusTextView;
        mPlayButton = playButton;
    }

    public void setHeaderLayout(View headerLayout) {
        mHeaderLayout = headerLayout;
    }

    public void setFooterLayout(View footerLayout) {
        mFooterLayout = footerLayout;
    }

    public void setProgressBar(View progressBar) {
        mProgressBar = progressBar;
    }

    public void setPlayerStateListener(VideoPlayerStateListener playerStateListener) {
        mPlayerStateListener = playerStateListener;
    }

    /**
     * Registers this class as the click listener; the button becomes visible only when
     * updateCCButton finds a text track.
     */
    public void setCCbutton(View ccButton) {
        mCCbutton = ccButton;
        ccButton.setOnClickListener(this);
    }

    public void setVideoInfo(VideoInfo videoInfo) {
        mVideoInfo = videoInfo;
    }

    /**
     * Writes into the current VideoInfo, so setVideoInfo has to come first.
     */
    public void setStreamUrl(String streamUrl) {
        mVideoInfo.setVideoUrl(streamUrl);
    }


    /**
     * Only affects the next built player, and releasePlayer replaces it with the released player's
     * playWhenReady.
     */
    public void setShouldAutoPlay(boolean shouldAutoPlay) {
        mShouldAutoPlay = shouldAutoPlay;
    }


    /**
     * Always tears down any existing player first, then builds a new one with the saved track
     * parameters, autoplay state, resume point and mute state. Any exception is printed and the
     * build stops at that step.
     */
    private void initPlayer() {

        // Releasing first saves the old player's play state, track parameters and position into
        // the fields that the rest of this method reads.
        release();

        try {
            DefaultTrackSelector.ParametersBuilder builder;
            mTrackSelector = new DefaultTrackSelector(mParentActivity);
            RenderersFactory renderersFactory = new DefaultRenderersFactory(mParentActivity.getApplicationContext())
                    .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);

            PlayerEventListener playerEventsListener = new PlayerEventListener();
            DefaultMediaSourceFactory mediaSourceFactory =
                    new DefaultMediaSourceFactory(mMediaDataSourceFactory)
                            .setAdsLoaderProvider(WhizVideoPlayer.this::getAdsLoader)
                            .setAdViewProvider(mPlayerView);

            mPlayer = new ExoPlayer.Builder(mParentActivity, renderersFactory)
                    .setMediaSourceFactory(mediaSourceFactory)
                    .setTrackSelector(mTrackSelector)
                    .build();

            // On the first build there is nothing saved yet, so default parameters for this
            // context are created and kept for later rebuilds.
            if (mTrackSelectorParameters == null) {
                builder = new DefaultTrackSelector.ParametersBuilder(mParentActivity);
                mTrackSelectorParameters = builder.build();
            }
            mTrackSelector.setParameters(mTrackSelectorParameters);
            // The same parameters go to both the selector and the player, so both start from the
            // same saved or default selection.
            mPlayer.setTrackSelectionParameters(mTrackSelectorParameters);
            mPlayer.addListener(playerEventsListener);
            mPlayer.addAnalyticsListener(new EventLogger(mTrackSelector));
            mPlayer.setAudioAttributes(AudioAttributes.DEFAULT, /* handleAudioFocus= */ true);
            // Uses the state saved by the last release (or the caller's setting), so a player
            // rebuilt after stop resumes only if it was playing.
            mPlayer.setPlayWhenReady(mShouldAutoPlay);
            mPlayerView.setPlayer(mPlayer);

            // Lets onVisibilityChange show or hide the header and footer together with the
            // controller.
            mPlayerView.setControllerVisibilityListener(this);
            mPlayerView.requestFocus();
            mPlayerView.setPlayer(mPlayer);

            // The seek runs before the media item is set; setMediaItem then receives resetPosition
            // false, which keeps the requested window and position instead of jumping to the
            // default.
            boolean haveResumePosition = mResumeWindow != C.INDEX_UNSET;
            if (haveResumePosition) {
                mPlayer.seekTo(mResumeWindow, mResumePosition);
            }


            // Fixed width with crop scaling fills the view's width and lets the height follow the
            // video's aspect ratio.
            mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
            mPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);

            MediaItem mediaItem = createMediaItem();

            // When createMediaItem refuses the item, the player is still prepared, but with no
            // media item.
            if (mediaItem != null) {
                mPlayer.setMediaItem(mediaItem, /* resetPosition= */ !haveResumePosition);
            }

            // prepare starts loading; playback begins only if playWhenReady is true.
            mPlayer.prepare();

            // Applied after prepare because muteAudio changes the volume of the current mPlayer.
            muteAudio(mAutoPlayMute);

            // Only reached when every step above succeeded, so a failed rebuild leaves the error
            // state set.
            mInErrorState = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Nullable
    private MediaItem createMediaItem() {
        // Builds the item from VideoInfo, adds an IMA ads configuration when an ad tag URL exists,
        // and returns null for any item the player must not load.
        MediaItem.Builder builder =
                new MediaItem.Builder()
                        .setUri(mVideoInfo.getVideoUrl())
                        .setMediaMetadata(new MediaMetadata.Builder().setTitle(mVideoInfo.getVideoTitle()).build());


        // An empty or null ad tag URL leaves the item without ads, so DefaultMediaSourceFactory
        // never asks getAdsLoader for a loader.
        if (!TextUtils.isEmpty(mVideoInfo.getAdTagUrl())) {
            builder.setAdsConfiguration(new MediaItem.AdsConfiguration.Builder(Uri.parse(mVideoInfo.getAdTagUrl())).build());

        }

        MediaItem mediaItem = builder.build();
        // Cleartext HTTP that the app's network security policy forbids is refused here, before
        // the player tries it.
        if (!Util.checkCleartextTrafficPermitted(mediaItem)) {
            return null;
        }
        // If a read-storage permission request was started for a local file, this build plays
        // nothing; the activity must rebuild the player after the user answers.
        if (Util.maybeRequestReadExternalStoragePermission(mParentActivity, mediaItem)) {
            // The player will be reinitialized if the permission is granted.
            return null;
        }
        // localConfiguration is never null here because the builder was given a URI.
        MediaItem.DrmConfiguration drmConfiguration = Assertions.checkNotNull(mediaItem.localConfiguration).drmConfiguration;
        // A DRM scheme the device cannot handle makes the item unplayable, so nothing is loaded.
        if (drmConfiguration != null && !FrameworkMediaDrm.isCryptoSchemeSupported(drmConfiguration.scheme)) {
            return null;
        }


        // A loader kept from an earlier item with ads is released, which also clears its overlay
        // views.
        if (mediaItem.localConfiguration.adsConfiguration == null) {
            // The media item has changed from an ads media item to a non-ads media item.
            releaseAdsLoader();
        }


        return mediaItem;
    }

    /**
     * Called by DefaultMediaSourceFactory for items with an ads configuration; creates the IMA
     * loader once and reuses it across player rebuilds, binding it to the current player each
     * time.
     */
    private AdsLoader getAdsLoader(MediaItem.AdsConfiguration adsConfiguration) {
        if (mAdsLoader == null) {
            mAdsLoader = new ImaAdsLoader.Builder(mParentActivity).build();
        }
        mAdsLoader.setPlayer(mPlayer);
        return mAdsLoader;
    }

    /**
     * Gets a session manager on first use, then resumes local playback only when no Cast session
     * exists, so the phone does not play alongside the receiver.
     */
    public void resumeVideo() {
        if (mParentActivity != null) {

            if (mSessionManager == null) {
                CastContext mCastContext = CastContext.getSharedInstance(mParentActivity);
                mSessionManager = mCastContext.getSessionManager();
            }

            if (mCastSession == null) {
                mCastSession = mSessionManager.getCurrentCastSession();
            }

            if (mCastSession == null) {
                if (mPlayer != null) {
                    mPlayer.setPlayWhenReady(true);
                }
            }
        }
    }

    /**
     * The first call, or the first call after a release, builds the player and, if a Cast session
     * is connected, sends the video to the receiver from position 0. Later calls only set
     * playWhenReady on the existing player.
     */
    public void play() {
        if (mIsStreamRequested) {
            mPlayer.setPlayWhenReady(true);
        } else {
            initPlayer();
            if (mCastSession != null && mCastSession.isConnected()) {
                loadRemoteMedia(0, true);

            }
            // Set after the cast load too, so a second play() does not rebuild the player or load
            // the remote media again.
            mIsStreamRequested = true;

        }
    }

    /**
     * Does nothing before a player exists, so the mute state of a new player comes from
     * initPlayer's call with mAutoPlayMute.
     */
    void muteAudio(boolean muteAudio) {
        if (mPlayer == null) return;

        if (mMuteButton != null) {
            // Shows the unmute icon while muted and the mute icon while sound is on, so the icon
            // shows the action the next tap will take.
            mMuteButton.setImageResource((muteAudio) ? R.drawable.video_unmute_button : R.drawable.video_mute_button);
        }

        if (muteAudio) {
            mPlayer.setVolume(0);
        } else {
            try {
                // The unmuted volume comes from the current music stream volume of the device; any
                // failure is printed and the volume stays as it was.
                AudioManager audioManager = (AudioManager) MFApp.getContext().getSystemService(Context.AUDIO_SERVICE);
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                mPlayer.setVolume(currentVolume);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Leaves the player as it is when it is already paused or missing.
     */
    public void pause() {
        if (mPlayer != null && mPlayer.getPlayWhenReady()) {
            mPlayer.setPlayWhenReady(false);
        }
    }

    /**
     * Seeks within the current window; requires a built player.
     */
    public void seekTo(long milliSeconds) {
        mPlayer.seekTo(milliSeconds);
    }

    public void seekTo(int windowIndex, long positionMs) {
        mPlayer.seekTo(windowIndex, positionMs);
    }

    /**
     * Releases only the player and detaches the ads loader; the loader itself and the Cast
     * listener stay until destroy().
     */
    public void release() {
        releasePlayer();

    }

    /**
     * Also sets mCanSeek to the same value, so hiding the controller reports that seeking is off.
     */
    public void enableControls(boolean enable) {
        if (enable) {
            mPlayerView.showController();
        } else {
            mPlayerView.hideController();
        }
        mCanSeek = enable;
    }

    public boolean getCanSeek() {
        return mCanSeek;
    }

    public void setCanSeek(boolean canSeek) {
        mCanSeek = canSeek;
    }

    /**
     * Reports the requested play state, so it is also true while buffering or while the player
     * waits for media.
     */
    public boolean isPlaying() {
        return mPlayer != null && mPlayer.getPlayWhenReady();
    }

    public boolean isStreamRequested() {
        return mIsStreamRequested;
    }

    public void setWhizVideoPlayerCallback(WhizVideoPlayerCallback callback) {
        mPlayerCallback = callback;
    }

    /**
     * Converts the window position into a position within the current period by subtracting where
     * that period starts in the window; for example 12000 ms into a window whose period starts at
     * 5000 ms gives 7000 ms. With an empty timeline the window position is returned unchanged.
     */
    public long getCurrentPositionPeriod() {
        long mediaTime = mPlayer.getCurrentPosition();
        Timeline timeline = mPlayer.getCurrentTimeline();
        if (!timeline.isEmpty()) {
            int periodIndex = mPlayer.getCurrentPeriodIndex();
            timeline.getPeriod(periodIndex, mPeriod);
            mediaTime -= mPeriod.getPositionInWindowMs();
        }
        return mediaTime;
    }

    /**
     * Returns C.TIME_UNSET while the duration is not known yet.
     */
    public long getDuration() {
        return mPlayer.getDuration();
    }

    /**
     * Builds the player on demand, makes its view visible, and then either pauses while recording
     * the resume position, or, if the player is buffering but not playing, sets playWhenReady to
     * true. It is also used by both Cast connect and disconnect.
     */
    public void updatePlayPauseButton() {
        try {
            if (mPlayer == null) {
                initPlayer();
            }
            mPlayerView.setVisibility(View.VISIBLE);
            if (mPlayer.isPlaying()) {
                mPlayer.setPlayWhenReady(false);
                updateResumePosition();
            } else {
                int playerState = mPlayer.getPlaybackState();
                // In READY, IDLE or ENDED state without playback, nothing changes here.
                if (playerState == Player.STATE_BUFFERING) {
                    mPlayer.setPlayWhenReady(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the ads loader and Cast listener, so play() after onStop rebuilds the player at the
     * saved position.
     */
    public void onStop() {
        releasePlayer();
    }

    /**
     * Final cleanup: unregisters from the Cast session manager and frees the IMA loader; the
     * player itself is released by release or onStop.
     */
    public void destroy() {
        removeCastListener();
        releaseAdsLoader();

    }

    /**
     * Without the inline status view this does nothing; a null device name means casting ended and
     * brings back the play button, otherwise the device name replaces it.
     */
    private void showCastingStatus(String deviceName) {
        try {
            if (mCastingStatusTextView != null) {
                if (deviceName == null) {
                    mCastingStatusTextView.setVisibility(View.GONE);
                    mPlayButton.setVisibility(View.VISIBLE);
                } else {
                    mCastingStatusTextView.setVisibility(View.VISIBLE);
                    mCastingStatusTextView.setText(mParentActivity.getString(R.string.casting_to_device, deviceName));
                    mPlayButton.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    @Override
    public void onClick(View view) {
        // Buttons are matched by view id, so the caption and mute buttons must have different ids.
        if (mCCbutton != null && view.getId() == mCCbutton.getId()) {
            // The dialog opens only if the selector has tracks worth showing and no dialog is
            // already open.
            if (!mIsShowingTrackSelectionDialog
                    && TrackSelectionDialog.willHaveContent(mTrackSelector)) {
                mIsShowingTrackSelectionDialog = true;
                TrackSelectionDialog trackSelectionDialog =
                        TrackSelectionDialog.createForTrackSelector(
                                mTrackSelector, /* onDismissListener= */ dismissedDialog -> mIsShowingTrackSelectionDialog = false);
                trackSelectionDialog.show(mParentActivity.getSupportFragmentManager(), /* tag= */ null);
            }
        } else if (mMuteButton != null && view.getId() == mMuteButton.getId()) {
            if (mPlayer != null) {

                // Toggles from the current volume: any volume above 0 means the tap mutes, and 0
                // means it unmutes.
                boolean shouldMuteAudio = mPlayer.getVolume() > 0;
                muteAudio(shouldMuteAudio);
            }
        }
    }

    /**
     * Mirrors the controller's visibility onto the optional header and footer, so they show and
     * hide together with the playback controls.
     */
    @Override
    public void onVisibilityChange(int visibility) {

        if (mHeaderLayout != null) {
            mHeaderLayout.setVisibility(visibility);
        }

        if (mFooterLayout != null) {
            mFooterLayout.setVisibility(visibility);
        }
    }

    /**
     * Listens to the current player; initPlayer registers a new instance on each player it builds.
     */
    private class PlayerEventListener implements Player.Listener {

        @Override
        public void onPlaybackStateChanged(@Player.State int playbackState) {
            try {
                // The progress bar is raised above sibling views so the video surface does not
                // cover it.
                if (playbackState == Player.STATE_BUFFERING) {
                    mProgressBar.bringToFront();
                    mProgressBar.setVisibility(View.VISIBLE);

                } else if (playbackState == Player.STATE_ENDED) {
                    // With a listener, the caller decides what happens next; the resume position
                    // is cleared so a rebuild starts from the start, and the method returns before
                    // updateCCButton.
                    if (mPlayerStateListener != null) {
                        mPlayerStateListener.onPlaybackComplete();

                        clearResumePosition();
                        return;
                    } else {
                        //Prepare to start from beginning
                        updateTrackSelectorParameters();
                        // The player is released and nulled by hand, so the release inside
                        // initPlayer skips its body and mShouldAutoPlay and mIsStreamRequested
                        // keep their current values.
                        mPlayer.release();
                        mPlayer = null;
                        clearResumePosition();
                        initPlayer();
                        // The rebuilt player sits at the start, paused, regardless of the autoplay
                        // setting initPlayer applied.
                        mPlayer.setPlayWhenReady(false);
                    }

                } else {
                    // READY and IDLE both hide the progress bar.
                    mProgressBar.setVisibility(View.GONE);
                }

                // Runs after each state change except the ended-with-listener case, so the caption
                // button appears once a text track is mapped.
                updateCCButton();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            if (mInErrorState) {
                // This will only occur if the user has performed a seek whilst in the error state. Update the
                // resume position so that if the user then retries, playback resumes from the position to which
                // they seeked.
                updateResumePosition();
            }
        }

        /**
         * Builds a user-facing message only for decoder initialization failures; other errors pass
         * a null message to the listener. Errors that fell behind a live window rebuild the player
         * at the live edge, and all others save the position for a retry.
         */
        @Override
        public void onPlayerError(PlaybackException e) {
            String errorString = null;
            Throwable cause = e.getCause();
            if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                // Special case for decoder initialization failures.
                MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                        (MediaCodecRenderer.DecoderInitializationException) cause;
                // A null codecInfo means no decoder was picked: either the decoder query failed, a
                // secure decoder was needed, or no decoder exists for the MIME type.
                if (decoderInitializationException.codecInfo == null) {
                    if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                        errorString = mParentActivity.getString(R.string.error_querying_decoders);
                    } else if (decoderInitializationException.secureDecoderRequired) {
                        errorString =
                                mParentActivity.getString(
                                        R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
                    } else {
                        errorString =
                                mParentActivity.getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
                    }
                } else {
                    // A decoder was found but could not be created; the message names that
                    // decoder.
                    errorString =
                            mParentActivity.getString(
                                    R.string.error_instantiating_decoder, decoderInitializationException.codecInfo.name);
                }
            }
            if (errorString != null) {
                showSnackbarMessage(errorString);
            }
            mInErrorState = true;

            // If mPlayer is null, the else branch runs as well, rebuilding the player from the
            // default position.
            if (mPlayer != null && !isBehindLiveWindow(mPlayer.getPlayerError())) {
                updateResumePosition();
                if (mPlayerStateListener != null) {
                    mPlayerStateListener.onPlaybackError(errorString);
                }
            } else {
                // Playback fell behind the live window (or the player is gone): restart from the default position.
                release();
                clearResumePosition();
                initPlayer();
            }
        }

        /**
         * Warns once per new track group array when the video or audio tracks exist but no
         * renderer can play them.
         */
        @Override
        public void onTracksChanged(Tracks tracks) {
            TrackGroupArray trackGroups = mPlayer.getCurrentTrackGroups();
            // Compares by reference, so only a new array object from the player triggers the check
            // again.
            if (trackGroups != mLastSeenTrackGroupArray && mTrackSelector != null) {

                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = mTrackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                            == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        showSnackbarMessage(mParentActivity.getString(R.string.error_unsupported_video));
                    }
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO)
                            == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        showSnackbarMessage(mParentActivity.getString(R.string.error_unsupported_audio));
                    }
                }
                mLastSeenTrackGroupArray = trackGroups;
            }

        }
    }

    /**
     * Picks a media source factory from the URI's inferred content type, all sharing the same data
     * source factory.
     */
    private MediaSource buildMediaSource(Uri mediaUri) {
        // The type is inferred from the URI alone, because no override extension is passed.
        @C.ContentType int type = Util.inferContentType(mediaUri, null);

        switch (type) {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(mMediaDataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(mediaUri));

            case C.TYPE_SS:
                return new SsMediaSource.Factory(mMediaDataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(mediaUri));

            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(mMediaDataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(mediaUri));

            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(mMediaDataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(mediaUri));
            // Any other inferred type throws, so the caller gets no source for it.
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    /**
     * True only for a source error whose cause chain contains a BehindLiveWindowException, which
     * means playback fell too far behind a live stream.
     */
    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        if (e == null) {
            return false;
        }

        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = e.getSourceException();
        // Walks every nested cause, because the live-window exception can be wrapped by other
        // source errors.
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Releases the DRM session object if one is held and clears the reference so a second call
     * does nothing.
     */
    private void releaseMediaDrm() {
        if (mMediaDrm != null) {
            mMediaDrm.release();
            mMediaDrm = null;
        }
    }

    /**
     * Saves everything a rebuild needs (play state, track parameters, window and position) before
     * releasing, so the order of these calls matters; the player must still exist while they run.
     */
    private void releasePlayer() {
        if (mPlayer != null) {
            mShouldAutoPlay = mPlayer.getPlayWhenReady();
            updateTrackSelectorParameters();
            updateResumePosition();
            mPlayer.release();
            mPlayer = null;
            mTrackSelector = null;
            // Clearing this makes the next play() call initPlayer again.
            mIsStreamRequested = false;

        }
        // The loader is only detached, not freed, so the next player can reuse it through
        // getAdsLoader.
        if (mAdsLoader != null) {
            mAdsLoader.setPlayer(null);
        }
    }

    /**
     * Only sets the position; initPlayer uses it only while a resume window is also recorded.
     */
    public void setResumePosition(int position) {
        mResumePosition = position;
    }

    private void updateResumePosition() {
        mResumeWindow = mPlayer.getCurrentWindowIndex();
        // Content position excludes ads, and negative values are clamped to 0, so resuming never
        // seeks before the start.
        mResumePosition = Math.max(0, mPlayer.getContentPosition());
    }

    /**
     * The unset window makes initPlayer skip the seek and reset the position when it sets the
     * media item.
     */
    public void clearResumePosition() {
        mResumeWindow = C.INDEX_UNSET;
        mResumePosition = C.TIME_UNSET;
    }


    /**
     * Frees the IMA loader and removes the ad views it left in the player view's overlay; a later
     * ads item creates a new loader.
     */
    public void releaseAdsLoader() {
        if (mAdsLoader != null) {
            mAdsLoader.release();
            mAdsLoader = null;
            mPlayerView.getOverlayFrameLayout().removeAllViews();
        }
    }


    /**
     * Anchored to the player view, so the message appears over the video.
     */
    private void showSnackbarMessage(String message) {
        Snackbar.make(mPlayerView, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Shows the caption button if any renderer that has tracks is a text renderer; this method
     * never hides the button.
     */
    private void updateCCButton() {

        if (mCCbutton == null) {
            return;
        }

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = mTrackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return;
        }

        // The renderer index maps directly to the player's renderer type, because the selector and
        // player share one renderer list.
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
            if (trackGroups.length != 0) {
                int trackType = mPlayer.getRendererType(i);
                if (trackType == C.TRACK_TYPE_TEXT) {
                    mCCbutton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Keeps the last known parameters when no selector exists, for example after a release.
     */
    private void updateTrackSelectorParameters() {
        if (mTrackSelector != null) {
            mTrackSelectorParameters = mTrackSelector.getParameters();
        }
    }

    /**
     * Forwards key presses, so remote and keyboard controls reach the player view's controller.
     */
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        return mPlayerView.dispatchKeyEvent(keyEvent);
    }

    /**
     * Creates one listener object, stored in mSessionManagerListener, that maps each session event
     * to a connect or disconnect handler, then registers it.
     */
    private void setupCastListener() {

        CastContext mCastContext = CastContext.getSharedInstance(mParentActivity);

        mSessionManager = mCastContext.getSessionManager();
        mSessionManagerListener = new SessionManagerListener<CastSession>() {

            // An ended, failed or suspended session is treated as a disconnect.
            public void onSessionEnded(CastSession session, int error) {
                onApplicationDisconnected();
            }

            // The transitional starting, ending and resuming events need no action; only the final
            // outcome matters.
            @Override
            public void onSessionEnding(CastSession session) {

            }

            public void onSessionResumed(CastSession session, boolean wasSuspended) {
                onApplicationConnected(session);
            }

            public void onSessionResumeFailed(CastSession session, int error) {
                onApplicationDisconnected();
            }

            public void onSessionStarted(CastSession session, String sessionId) {
                onApplicationConnected(session);
            }

            @Override
            public void onSessionStarting(CastSession session) {

            }

            public void onSessionStartFailed(CastSession session, int error) {
                onApplicationDisconnected();
            }

            public void onSessionSuspended(CastSession session, int reason) {
                onApplicationDisconnected();
            }

            // Moves playback to the receiver: it makes sure a local player exists and is paused,
            // then loads the remote media at the local position, or at 0 if playback has not moved
            // yet.
            private void onApplicationConnected(CastSession castSession) {
                try {
                    mCastSession = castSession;
                    // Without a video URL there is nothing to send, so the session is stored and
                    // nothing else happens.
                    if (mVideoInfo.getVideoUrl() != null) {
                        updatePlayPauseButton();
                        long position = 0;
                        if (mPlayer.getCurrentPosition() > 0) {
                            position = mPlayer.getCurrentPosition();
                        }
                        loadRemoteMedia(position, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Restores the play button in place of the casting status and lets
            // updatePlayPauseButton bring back the local player view.
            private void onApplicationDisconnected() {
                showCastingStatus(null);
                updatePlayPauseButton();
            }

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {

            }
        };

        // Registration happens here, so the listener receives events from the moment the player is
        // constructed.
        prepareCastListener();
    }


    /**
     * Registers the listener and refreshes the current session; it can be called again, for
     * example when the screen returns, after removeCastListener.
     */
    public void prepareCastListener() {
        try {
            if (ChromeCastUtils.isChromeCastConfigured(mParentActivity)) {
                mCastSession = mSessionManager.getCurrentCastSession();
                mSessionManager.addSessionManagerListener(
                        mSessionManagerListener, CastSession.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also clears the stored session, so play() no longer sends media to the receiver until a
     * session is found again.
     */
    public void removeCastListener() {
        try {
            if (ChromeCastUtils.isChromeCastConfigured(mParentActivity)) {
                mSessionManager.removeSessionManagerListener(
                        mSessionManagerListener, CastSession.class);
                mCastSession = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Quietly does nothing without a session or remote client. Otherwise it loads the video on the
     * receiver at the given position and then either shows the inline casting status or opens the
     * expanded controls screen.
     */
    private void loadRemoteMedia(long position, boolean autoPlay) {
        if (mCastSession == null) {
            return;
        }
        RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return;
        }
        // The receiver starts playing as soon as it loads, at the given position in milliseconds.
        MediaLoadOptions mediaLoadOptions = new MediaLoadOptions.Builder().setAutoplay(true).setPlayPosition(position).build();
        remoteMediaClient.load(buildMediaInfo(), mediaLoadOptions);

        // Inline players hide and pause the local video so only the receiver plays, and show the
        // receiver's name.
        if (mIsInlinePlayer) {
            mPlayerView.setVisibility(View.GONE);
            pause();
            showCastingStatus(mCastSession.getCastDevice().getFriendlyName());
            mProgressBar.setVisibility(View.GONE);
        } else {
            // The result arrives in the activity's onActivityResult with request code CHROME_CAST.
            Intent intent = new Intent(mParentActivity, ExpandedControlsActivity.class);
            mParentActivity.startActivityForResult(intent, CHROME_CAST);
        }
    }

    /**
     * Describes the video for the receiver: live videos are sent as HLS live streams with TV show
     * metadata, others as buffered MP4 movies with an optional caption track. Any exception gives
     * null.
     */
    private MediaInfo buildMediaInfo() {

        try {
            MediaInfo.Builder builder = new MediaInfo.Builder(mVideoInfo.getVideoUrl());

            com.google.android.gms.cast.MediaMetadata movieMetadata;

            // Live streams get no caption track; only buffered videos attach the captions URL.
            if (mIsLiveVideo) {
                movieMetadata = new com.google.android.gms.cast.MediaMetadata(
                        com.google.android.gms.cast.MediaMetadata.MEDIA_TYPE_TV_SHOW);
                builder.setStreamType(MediaInfo.STREAM_TYPE_LIVE).setContentType("application/x-mpegURL");
            } else {
                movieMetadata = new com.google.android.gms.cast.MediaMetadata(
                        com.google.android.gms.cast.MediaMetadata.MEDIA_TYPE_MOVIE);
                builder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setContentType("video/mp4");
                if (!TextUtils.isEmpty(mVideoInfo.getCaptionsUrl())) {
                    List<MediaTrack> mediaTracks = new ArrayList<>();
                    // Track id 1 is the only media track sent, so it only has to be unique within
                    // this list.
                    mediaTracks.add(new MediaTrack.Builder(1, MediaTrack.TYPE_TEXT)
                            .setSubtype(MediaTrack.SUBTYPE_CAPTIONS)
                            .setContentId(mVideoInfo.getCaptionsUrl()).build());
                    builder.setMediaTracks(mediaTracks);
                }
            }
            // The thumbnail becomes the receiver's artwork only when a URL exists.
            if (!TextUtils.isEmpty(mVideoInfo.getThumbnailUrl())) {
                movieMetadata.addImage(new WebImage(Uri.parse(mVideoInfo.getThumbnailUrl())));
            }

            String videoTitle = mVideoInfo.getVideoTitle();
            if (!TextUtils.isEmpty(videoTitle)) {
                // Long titles are cut to 39 characters plus an ellipsis; a 50-character title
                // becomes 42 characters, while a title of exactly 40 characters is sent unchanged.
                if (videoTitle.length() > 40) {
                    videoTitle = videoTitle.substring(0, 39) + "...";
                }
                movieMetadata.putString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE, videoTitle);
            }
            return builder.setMetadata(movieMetadata).build();
        } catch (Exception e) {
            // Returns null so load gets no media info instead of the failure passing to the
            // caller.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Callback contract for seek and user text events, registered through
     * setWhizVideoPlayerCallback.
     */
    public interface WhizVideoPlayerCallback {

        void onSeek(int windowIndex, long currentPosition);

        void onUserTextReceived(String userText);
    }

    /**
     * Created once for the whole process and installed as the default cookie handler by the
     * constructor, so HTTP requests share one cookie store.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER;

    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        // Cookies are accepted only from the server that sent them, not from third-party hosts.
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }
}
