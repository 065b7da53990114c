/*
 * Plays an audio or video ad ahead of the item the user picked, then hands that item back once the
 * ad is over. playFromMedia creates an AudioAdsPlayerManager with this object as its listener and
 * asks it for an ad; the manager then calls playAudioAd or playVideoAd. Audio ads play in a
 * MediaPlayer owned here and report PlaybackStateCompat states to the PlaybackInfoListener. Video
 * ads open VideoAdPlayer and wait for its broadcast. The completion listener, onError, onAdError
 * and the video broadcast all reset adType to "none" and pass the manager's metadata to
 * onAdPlaybackCompleted.
 */
package com.calvabex.audio.players;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.calvabex.activity.VideoAdPlayer;
import com.calvabex.audio.AudioAdsPlayerManager;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.PlaybackInfoListener;
import com.calvabex.audio.PlayerAdapter;
import com.calvabex.presenter.ImaAdListener;
import com.calvabex.utils.MFApp;

public final class AdsPlayerAdapter extends PlayerAdapter implements MediaPlayer.OnErrorListener, ImaAdListener {
    /**
     * Base action set that getAvailableActions always starts from before it adds the actions for
     * the current state.
     */
    private static final long PLAYBACK_ACTIONS = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
    private final Context mContext;
    private MediaMetadataCompat mCurrentMedia;
    /**
     * Holds "none", "audio" or "video" and is compared with equals() to decide whether a new ad
     * call plays, resumes or is ignored.
     */
    private String adType = "none";
    private String mAudioUrl;
    private int mState;
    /**
     * A value of zero or more replaces the player position in setNewState and is reset to -1 once
     * the state becomes PLAYING; -1 means no pending position.
     */
    private int mSeekWhileNotPlaying = -1;
    private MediaPlayer mMediaPlayer;

    private final PlaybackInfoListener mPlaybackInfoListener;

    /**
     * Created fresh for each request in playFromMedia; the end-of-ad paths read its metadata to
     * get the user's item back.
     */
    private AudioAdsPlayerManager audioAdsPlayerManager;
    /**
     * Holds the result of requestAd and is cleared when a new player is built, when onPlay starts
     * playback and when the ad completes.
     */
    private boolean isAdRequested = false;
    private boolean isAdPaused = false;

    /**
     * Registered in playVideoAd and unregistered by itself when the first broadcast arrives.
     */
    private final VideoAdCallbackReceiver receiveVideoAdCallbacks;

    public AdsPlayerAdapter(Context context, PlaybackInfoListener listener) {
        super(context);

        // Since this is the application context and not an Activity, playVideoAd takes the branch
        // that adds the new-task flags.
        mContext = context.getApplicationContext();
        mPlaybackInfoListener = listener;
        mState = PlaybackStateCompat.STATE_NONE;
        receiveVideoAdCallbacks = new VideoAdCallbackReceiver();
    }

    /**
     * Builds a player only when none exists, so repeated calls keep the current one; the flags are
     * reset only together with a new player.
     */
    private void initializeMediaPlayer() {

        if (mMediaPlayer == null) {
            isAdRequested = false;
            isAdPaused = false;
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnCompletionListener(mp -> {
                isAdRequested = false;
                // Read before the manager is nulled below; after that the next playFromMedia has
                // to create a new manager.
                mCurrentMedia = audioAdsPlayerManager.getMediaMetadataCompat();
                mPlaybackInfoListener.onAdPlaybackCompleted(mCurrentMedia, true);
                audioAdsPlayerManager = null;
                adType = "none";
            });
        }
    }

    /**
     * Toggles the running audio ad when the same item comes in again: a playing ad is paused and a
     * paused one is resumed. Any other case requests a new ad.
     */
    @Override
    public void playFromMedia(MediaMetadataCompat metadata) {
        if (adType.equals("audio") && !isAudioChanged(metadata)) {
            Log.d("TEST", "AdsPlayerAdapter.playFromMedia: ad is already playing");
            if (mMediaPlayer.isPlaying()) {
                Log.d("TEST", "AdsPlayerAdapter.onPlayFromMediaId() - calling onPause()");
                onPause();
            } else {
                Log.d("TEST", "AdsPlayerAdapter.onPlayFromMediaId() - calling onPlay()");
                onPlay();
            }
            return;
        }
        Log.d("TEST", "AdsPlayerAdapter.onPlayFromMediaId() - requesting ad...");
        // Cleared so that the guards in playAudioAd and playVideoAd let the next ad through.
        adType = "none";

        audioAdsPlayerManager = new AudioAdsPlayerManager(mContext, this);
        isAdRequested = audioAdsPlayerManager.requestAd(metadata);
    }

    @Override
    public MediaMetadataCompat getCurrentMedia() {
        return mCurrentMedia;
    }

    /**
     * When the URL matches the loaded one, the ad only resumes if needed. Otherwise the old player
     * is released, a new one is built and loaded, and playback starts from the prepared callback.
     */
    private void playAudio(String audioUrl) {
        if (audioUrl.equals(mAudioUrl)) {
            if (!isPlaying()) {
                play();
            }
            return;
        }

        release();

        initializeMediaPlayer();

        try {
            // Offline, STATE_ERROR is reported and mAudioUrl is not set to this URL, so a later call
            // with the same URL loads it again.
            if (!MFApp.isIsOnline()) {
                setNewState(PlaybackStateCompat.STATE_ERROR, false);
                return;
            }

            // setDataSource errors are rethrown as RuntimeException, so callers get an unchecked
            // exception and no STATE_ERROR.
            mMediaPlayer.setDataSource(mContext, Uri.parse(audioUrl));
        } catch (Exception e) {
            throw new RuntimeException("Failed to play media ad: " + audioUrl, e);
        }

        try {
            mMediaPlayer.setOnPreparedListener(mp -> {
                play();
                setNewState(PlaybackStateCompat.STATE_PLAYING, true);
                AudioPlayerViewModel.getInstance().setPlaying(true);
            });
            mMediaPlayer.prepareAsync();
            // Reported right after prepareAsync returns; the prepared callback later reports
            // PLAYING.
            setNewState(PlaybackStateCompat.STATE_CONNECTING, true);
        } catch (Exception e) {
            throw new RuntimeException("Failed to play audio: " + audioUrl, e);
        }
        // Set only once preparation has started, so a URL whose load failed is not treated as
        // already loaded.
        mAudioUrl = audioUrl;
    }

    @Override
    public void onStop() {
        // The state is reported before release because setNewState reads the position from the
        // player while it still exists.
        setNewState(PlaybackStateCompat.STATE_STOPPED, false);
        release();
    }

    private void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // Clearing the URL makes the next playAudio with the same URL load it again rather than
        // just resume.
        mAudioUrl = null;
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    @Override
    public long getProgress() {
        // Returns 0 when there is no player, when the state is ERROR, or when getCurrentPosition
        // throws.
        if (mMediaPlayer != null && mState != PlaybackStateCompat.STATE_ERROR) {
            try {
                return mMediaPlayer.getCurrentPosition();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Override
    protected void onPlay() {
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            isAdPaused = false;
            AudioPlayerViewModel.getInstance().setPlaying(true);
            setNewState(PlaybackStateCompat.STATE_PLAYING, false);
            isAdRequested = false;
        }
    }

    @Override
    protected void onPause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            // Only an audio ad can be paused here; calls made during a video ad or with no ad
            // running change nothing.
            if (adType.equals("audio")) {
                try {
                    mMediaPlayer.pause();
                    isAdPaused = true;
                    setNewState(PlaybackStateCompat.STATE_PAUSED, false);
                    AudioPlayerViewModel.getInstance().setPlaying(false);
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void seekTo(long position) {
    }

    @Override
    public void setPlaybackSpeed(float playbackSpeed) {
    }

    /**
     * Example: with mSeekWhileNotPlaying at 5000 and newPlayerState PAUSED, position 5000 is
     * reported and kept; a later PLAYING also reports 5000 and then resets it to -1. With no
     * pending value, the player position is used, or 0 when there is no player.
     */
    private void setNewState(int newPlayerState, boolean isDataSourceChanged) {
        mState = newPlayerState;

        long reportPosition;
        if (mSeekWhileNotPlaying >= 0) {
            reportPosition = mSeekWhileNotPlaying;

            if (mState == PlaybackStateCompat.STATE_PLAYING) {
                mSeekWhileNotPlaying = -1;
            }
        } else {
            if (mMediaPlayer == null) {
                reportPosition = 0;
            } else {
                reportPosition = mMediaPlayer.getCurrentPosition();
            }
        }
        final PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        stateBuilder.setActions(getAvailableActions());
        stateBuilder.setState(mState,
                reportPosition,
                SystemClock.elapsedRealtime());
        mPlaybackInfoListener.onPlaybackStateChange(stateBuilder.build());
    }

    /**
     * Example: in STATE_PAUSED the result is PLAY_FROM_MEDIA_ID, PLAY and STOP. NONE, CONNECTING,
     * ERROR and other states fall to the default and allow every action.
     */
    private long getAvailableActions() {
        long actions = PLAYBACK_ACTIONS;
        switch (mState) {
            case PlaybackStateCompat.STATE_STOPPED:
                actions |= PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PAUSE;
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                actions |= PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_PAUSE;
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                actions |= PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_STOP;
                break;
            default:
                actions |= PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_STOP;
        }
        return actions;
    }

    @Override
    public void setVolume(float volume) {
        if (mMediaPlayer != null)
            mMediaPlayer.setVolume(volume, volume);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        adType = "none";

        onStop();

        mCurrentMedia = audioAdsPlayerManager.getMediaMetadataCompat();
        mPlaybackInfoListener.onAdPlaybackCompleted(mCurrentMedia, true);
        return true;
    }

    @Override
    public void playAudioAd(AdMediaInfo adMediaInfo) {

        if (adType.equals("audio")) {
            if (!isPlaying())
                play();
            return;
        }

        if (adType.equals("video"))
            return;

        MediaMetadataCompat user = audioAdsPlayerManager.getMediaMetadataCompat();

        MediaMetadataCompat adsMediaItem = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, adMediaInfo.getUrl())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Advertisement")
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, adMediaInfo.getUrl())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, user.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI))
                .putString(MediaMetadataCompat.METADATA_KEY_GENRE, String.valueOf(true))
                .putLong(MediaMetadataCompat.METADATA_KEY_ADVERTISEMENT, 1L)
                .build();


        AudioPlayerViewModel.getInstance().setAdMediaMetadata(adsMediaItem);

        mPlaybackInfoListener.onAdPlaybackStarted(adsMediaItem);

        playAudio(adMediaInfo.getUrl());

        // Set after playAudio, so the guard above only blocks calls that come once this ad has
        // started loading.
        adType = "audio";
    }

    @Override
    public void playVideoAd(AdMediaInfo adMediaInfo, String clickThroughUrl) {

        if (adType.equals("video"))
            return;

        if (adType.equals("audio")) {
            if (!isPlaying())
                play();
            return;
        }

        Log.d("test", "Ad URL: " + adMediaInfo.getUrl());
        Intent intent = new Intent(mContext, VideoAdPlayer.class);
        intent.putExtra("url", adMediaInfo.getUrl());
        intent.putExtra("clickThroughUrl", clickThroughUrl);

        if (!(mContext instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The activity gets the ad URL and click-through URL as extras, and the receiver is
        // registered afterwards to catch its result.
        mContext.startActivity(intent);

        adType = "video";

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(VideoAdPlayer.INTENT_ACTION_VIDEO_AD);
        mContext.registerReceiver(receiveVideoAdCallbacks, intentFilter);
    }

    @Override
    public void stopAd() {

    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        adType = "none";
        mCurrentMedia = audioAdsPlayerManager.getMediaMetadataCompat();

        mCurrentMedia = audioAdsPlayerManager.getMediaMetadataCompat();
        mPlaybackInfoListener.onAdPlaybackCompleted(mCurrentMedia, true);
    }

    private class VideoAdCallbackReceiver extends BroadcastReceiver {
        VideoAdCallbackReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering first means that each registration handles exactly one broadcast.
            context.unregisterReceiver(receiveVideoAdCallbacks);
            // A broadcast without the extra counts as not finished.
            boolean isAdFinished = intent.getBooleanExtra("is_ad_finished", false);

            onVideoAdCompleted(isAdFinished);
        }
    }

    /**
     * Unlike the other end-of-ad paths, this one passes on the activity's finished flag and does
     * not always report true.
     */
    private void onVideoAdCompleted(boolean isAdFinished) {
        adType = "none";
        mCurrentMedia = audioAdsPlayerManager.getMediaMetadataCompat();
        mPlaybackInfoListener.onAdPlaybackCompleted(mCurrentMedia, isAdFinished);
    }

    public boolean isAdRequested() {
        return isAdRequested;
    }
    public boolean isAdPaused() {
        return isAdPaused;
    }
    /**
     * Lets callers clear or set the request flag from outside the adapter.
     */
    public void setAdRequested(boolean isAdRequested) {
        this.isAdRequested = isAdRequested;
    }

    /**
     * A null current item counts as changed; otherwise the two titles are compared with equals().
     */
    private boolean isAudioChanged(MediaMetadataCompat metadata) {
        if (mCurrentMedia == null) {
            return true;
        }
        return !mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_TITLE).equals(
                metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    }
}
