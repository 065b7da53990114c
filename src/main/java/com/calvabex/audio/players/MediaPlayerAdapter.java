/*
 * Drives one Android MediaPlayer for content audio and can place an IMA audio or video ad before
 * an audiobook. playFromMedia either toggles the item already loaded, asks AudioAdsPlayerManager
 * for an ad, or calls playAudio. playAudio picks a downloaded file or the network URL and prepares
 * it asynchronously, so playback starts in the prepared callback. The ad callbacks swap
 * mCurrentMedia to ad metadata, then back to the content metadata held by the ad manager, and
 * resume the content. mState is only written in setNewState, which builds a PlaybackStateCompat
 * for the PlaybackInfoListener; the AudioPlayerViewModel singleton is kept in step with the
 * playing flag and the metadata.
 */
package com.calvabex.audio.players;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.calvabex.activity.VideoAdPlayer;
import com.calvabex.audio.AudioAdsPlayerManager;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.PlaybackInfoListener;
import com.calvabex.audio.PlayerAdapter;
import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.database.AudioDownloadsTable;
import com.calvabex.mflib_common.R;
import com.calvabex.presenter.ImaAdListener;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;

import java.io.File;

/**
 * Exposes the functionality of the {@link MediaPlayer} and implements the {@link PlayerAdapter}.
 */
public final class MediaPlayerAdapter extends PlayerAdapter implements
        MediaPlayer.OnErrorListener,
        ImaAdListener {

  /**
   * Application context, so the instanceof Activity check in playVideoAd is false and the launch
   * intent always gets FLAG_ACTIVITY_NEW_TASK.
   */
  private final Context mContext;
  /**
   * Null after release() until initializeMediaPlayer() runs again, which is why nearly every
   * method checks it first.
   */
  private MediaPlayer mMediaPlayer;
  private PlaybackInfoListener mPlaybackInfoListener;
  /**
   * Set true when the state becomes STOPPED; it forces playAudio to rebuild the player even when
   * the URL is the same.
   */
  private boolean mCurrentMediaPlayedToCompletion;
  /**
   * URL of the last source handed to playAudio; an equal URL means resume instead of reload.
   */
  private String mAudioUrl;

  private MediaMetadataCompat mCurrentMedia;
  /**
   * mState may hold a temporary state (BUFFERING is the only one set here); mPrevState only takes
   * states set with useTemporary false.
   */
  private int mState = PlaybackStateCompat.STATE_NONE;
  private int mPrevState = PlaybackStateCompat.STATE_NONE;
  // Position sought while not playing; reported until playback starts.
  private int mSeekWhileNotPlaying = -1;
  /**
   * Non-null while an ad flow for the current audiobook is running; its getMediaMetadataCompat()
   * supplies the content metadata to restore afterwards.
   */
  private AudioAdsPlayerManager audioAdsPlayerManager;
  /**
   * One of "none", "audio" or "video"; anything but "none" makes playFromMedia treat an ad as
   * already requested.
   */
  private String adType = "none";
  /**
   * A single instance, so onReceive can unregister the same object that playVideoAd registered.
   */
  private final VideoAdCallbackReceiver receiveVideoAdCallbacks;

  /**
   * No MediaPlayer is created here; the first playAudio call builds it.
   */
  public MediaPlayerAdapter(Context context, PlaybackInfoListener listener) {
    super(context);
    mContext = context.getApplicationContext();
    mPlaybackInfoListener = listener;
    receiveVideoAdCallbacks = new VideoAdCallbackReceiver();
  }

  /**
   * Creates a player only when none exists, so calling this twice keeps the first one.
   */
  private void initializeMediaPlayer() {
    Log.d("TEST", "MediaPlayerAdapter.initializeMediaPlayer() START");
    if (mMediaPlayer == null) {
      mMediaPlayer = new MediaPlayer();
      mMediaPlayer.setOnErrorListener(this);
      // On completion with no ad flow, the content has ended and is paused. Otherwise the ad audio
      // has ended: stopAd restores the content metadata and the content URI is played.
      mMediaPlayer.setOnCompletionListener(mp -> {
        if (audioAdsPlayerManager == null) {
          mPlaybackInfoListener.onPlaybackCompleted();
          onPause();
        } else {
          stopAd();
          playAudio(mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
          audioAdsPlayerManager = null;
        }
      });
      // Every new player starts with no ad type.
      adType = "none";
    }
  }

  /**
   * Car UI mode turns off ad requests in playFromMedia.
   */
  public boolean isCarUiMode() {
    UiModeManager manager = (UiModeManager) mContext.getSystemService(Context.UI_MODE_SERVICE);
    return manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
  }

  @Override
  public void playFromMedia(MediaMetadataCompat metadata) {
    if (metadata == null) {
      Log.e("MediaPlayerAdapter", "playFromMedia() called with NULL metadata");
      return;
    }

    // Items are matched by title only, so two items with the same title count as the same audio.
    boolean isDifferentAudio =
        mCurrentMedia == null ||
            !mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
                .equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));

    if (isDifferentAudio) {
      release();
      adType = "none";
    } else {
      // Same item with a live player just toggles pause and play and republishes the current
      // metadata.
      if (mMediaPlayer != null) {
        if (mMediaPlayer.isPlaying()) {
          onPause();
        } else {
          onPlay();
        }
        AudioPlayerViewModel.getInstance().setMediaMetadata(mCurrentMedia);
        return;
      }
      // No player but an ad manager exists: don't request the ad again.
      else if (audioAdsPlayerManager != null) return;
    }

    mCurrentMedia = metadata;

    // A positive METADATA_KEY_YEAR marks the item as an advertisement here.
    boolean isAudioAdvertisement =
        mCurrentMedia.getLong(MediaMetadataCompat.METADATA_KEY_YEAR) > 0;

    // Counts as an audiobook only when the genre string is exactly "true" and the device is not in
    // car mode.
    boolean isAudioBook =
        !isCarUiMode() &&
        !TextUtils.isEmpty(mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_GENRE)) &&
        mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_GENRE).equals("true");

    // Audio ads are only requested for audiobooks outside Car UI mode,
    // and never for an advertisement itself.
    if (isAudioAdvertisement) isAudioBook = false;

    boolean needToRequestAd = false;
    if (isAudioBook) {
      audioAdsPlayerManager = new AudioAdsPlayerManager(mContext, this);
      // Example: adType "audio" left from an earlier ad gives true without calling requestAd; with
      // "none" the result of requestAd decides, and false drops the manager.
      needToRequestAd = !adType.equals("none") || audioAdsPlayerManager.requestAd(mCurrentMedia);
      if (!needToRequestAd) audioAdsPlayerManager = null;
    }

    if (needToRequestAd) {
      // A temporary BUFFERING state while the ad callbacks are awaited; the content metadata is
      // not published yet.
      setNewState(PlaybackStateCompat.STATE_BUFFERING, true);
    } else {
      AudioPlayerViewModel.getInstance().setMediaMetadata(mCurrentMedia);
      playAudio(mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
    }
  }

  @Override
  public MediaMetadataCompat getCurrentMedia() {
    return mCurrentMedia;
  }

  /**
   * Example: the same URL, not stopped, only resumes if paused; a new URL, or one after STOPPED,
   * releases the player, builds a new one and sets its source.
   */
  private void playAudio(String audioUrl) {
    Log.d("TEST", "MediaPlayerAdapter.playAudio: START");
    if (
        (mAudioUrl == null || !audioUrl.equals(mAudioUrl)) ||
        (mCurrentMediaPlayedToCompletion)) {
      // A new source or finished media needs a fresh player.
      mCurrentMediaPlayedToCompletion = false;
      release();
      initializeMediaPlayer();
    } else {
      Log.d("TEST", "MediaPlayerAdapter.playAudio: resume()");
      if (!isPlaying()) play();
      return;
    }

      try {

        AudioDownloadsTable.AudioDownloadItem audioItem = AudioDownloadsModel.getInstance().getDownloadInfo(audioUrl);
        // Plays offline only when a download record exists with a positive timestamp; its path is
        // relative to the app's files directory.
        boolean shouldPlayOffline = audioItem != null && audioItem.getDownloadTimestamp() > 0;

        if (shouldPlayOffline) {
          Log.d("TEST", "MediaPlayerAdapter.playAudio: playing offline media");

          File localFile = new File(mContext.getFilesDir(), audioItem.getLocalFilePath());
          String filePath = localFile.getPath();
          mMediaPlayer.setDataSource(mContext, Uri.parse(filePath));

        } else if (MFApp.isIsOnline()) {

          Log.d("TEST", "MediaPlayerAdapter.playAudio: playing online media");
          mMediaPlayer.setDataSource(mContext, Uri.parse(audioUrl));

        } else {
          Log.d("TEST", "MediaPlayerAdapter.playAudio: playbackerror");
          // Offline and not downloaded: the state becomes ERROR and the new player is left without
          // a source.
          setNewState(PlaybackStateCompat.STATE_ERROR, false);
          return;
        }

      } catch (Exception e) {
        Log.d("TEST", "MediaPlayerAdapter.playAudio: playbackerror");
        e.printStackTrace();
        // Passing what 0 is not MEDIA_ERROR_SERVER_DIED, so onError only reports the error state.
        onError(mMediaPlayer, 0, 0);
        return;
      }

      try {

        // The saved speed is applied only when canUseCustomSpeed allows it; otherwise the player
        // keeps its default speed.
        if (canUseCustomSpeed()) {
          float playbackSpeed = UserPrefs.getAudioPlaybackSpeed(1.0f);
          mMediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(playbackSpeed));
        }

        // prepareAsync returns at once, and play() runs from the prepared callback once the source
        // is ready.
        mMediaPlayer.setOnPreparedListener(mp -> play());
        mMediaPlayer.prepareAsync();
        setNewState(PlaybackStateCompat.STATE_BUFFERING, true);

      } catch (Exception e) {
        e.printStackTrace();
        onError(mMediaPlayer, 0, 0);
      }

      // Recorded even when preparation threw, so a later call with the same URL resumes instead of
      // reloading.
      mAudioUrl = audioUrl;
  }

  /**
   * Example: a genre of null or "false" gives true, while "true" or any METADATA_KEY_ADVERTISEMENT
   * item gives false.
   */
  private boolean canUseCustomSpeed() {
    if (mCurrentMedia == null) return false;
    else if (mCurrentMedia.getLong(MediaMetadataCompat.METADATA_KEY_ADVERTISEMENT) > 0) return false;
    String genre = mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_GENRE);
    // Custom speed is allowed unless the genre flag is set to anything but "false".
    if (TextUtils.isEmpty(genre)) return true;
    return genre.equals("false");
  }

  @Override
  public void onStop() {
    // STOPPED is published before release so position comes from the live player; it also marks
    // the media as completed, forcing a reload on the next play.
    setNewState(PlaybackStateCompat.STATE_STOPPED, false);
    release();
  }

  @Override
  public void stopAd() {
    // Only acts during an ad flow. It pauses and frees the ad player, restores the content
    // metadata, reports the ad as not finished and clears the manager.
    if (audioAdsPlayerManager != null) {
      adType = "none";
      setNewState(PlaybackStateCompat.STATE_PAUSED, false);
      AudioPlayerViewModel.getInstance().setPlaying(false);
      onPause();
      release();
      mCurrentMedia = audioAdsPlayerManager.getMediaMetadataCompat();
      AudioPlayerViewModel.getInstance().setMediaMetadata(mCurrentMedia);
      mPlaybackInfoListener.onAdPlaybackCompleted(mCurrentMedia, false);
      audioAdsPlayerManager = null;
    }
  }

  /**
   * After this, isPlaying() returns false and getProgress() returns 0 until a new player is built.
   */
  private void release() {
    if (mMediaPlayer != null) {
      mMediaPlayer.release();
      mMediaPlayer = null;
      AudioPlayerViewModel.getInstance().setPlaying(false);
    }
  }

  @Override
  public boolean isPlaying() {
    return mMediaPlayer != null && mMediaPlayer.isPlaying();
  }

  @Override
  public long getProgress() {
    // In ERROR state the player is not queried, and 0 is returned.
    if (mMediaPlayer == null || mState == PlaybackStateCompat.STATE_ERROR) return 0;
    try {
      return mMediaPlayer.getCurrentPosition();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return 0;
  }

  @Override
  protected void onPlay() {
    // Also skipped when the view model already reports playing, so a second start is not issued.
    if (mMediaPlayer != null && !mMediaPlayer.isPlaying()
        && !AudioPlayerViewModel.getInstance().isPlaying()) {
      mMediaPlayer.start();
      setNewState(PlaybackStateCompat.STATE_PLAYING, false);
      AudioPlayerViewModel.getInstance().setPlaying(true);
      super.play();
    }
  }

  @Override
  protected void onPause() {
    if (mMediaPlayer != null) {
      try {
        // pause() can throw IllegalStateException in some player states; the state still becomes
        // PAUSED.
        mMediaPlayer.pause();
      } catch (IllegalStateException e) {
        e.printStackTrace();
      }
      setNewState(PlaybackStateCompat.STATE_PAUSED, false);
      AudioPlayerViewModel.getInstance().setPlaying(false);
    }
  }

  /**
   * Updates the {@link PlaybackStateCompat} with the parameter `newPlayerState`.
   * <p>
   * A temporary state does not replace the previous state.
   * </p>
   *
   * @param newPlayerState {@link PlaybackStateCompat} state
   * @param useTemporary   Is the PlaybackStateCompat going to be temporary?
   */
  private void setNewState(@PlaybackStateCompat.State int newPlayerState, boolean useTemporary) {
    // A temporary state replaces mState but leaves mPrevState as it was.
    mState = newPlayerState;
    if (!useTemporary) mPrevState = newPlayerState;

    // A stopped player has to reload its source on the next play.
    if (newPlayerState == PlaybackStateCompat.STATE_STOPPED) mCurrentMediaPlayedToCompletion = true;

    Bundle extras = null;
    if (newPlayerState == PlaybackStateCompat.STATE_PLAYING
        || newPlayerState == PlaybackStateCompat.STATE_PAUSED
        || newPlayerState == PlaybackStateCompat.STATE_STOPPED) {
      // Duration is reported only while the player is actually playing; for example, a PAUSED
      // update carries 0.
      final int duration = (mMediaPlayer != null && mMediaPlayer.isPlaying())
          ? mMediaPlayer.getDuration() : 0;
      extras = new Bundle(1);
      extras.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
    }

    // Work around for MediaPlayer.getCurrentPosition() when it changes while not playing.
    final long reportPosition;
    // Example: a seek to 30000 while paused reports 30000 until a PLAYING state is published, then
    // resets to -1 so later updates read the player.
    if (mSeekWhileNotPlaying >= 0) {
      reportPosition = mSeekWhileNotPlaying;
      if (mState == PlaybackStateCompat.STATE_PLAYING) mSeekWhileNotPlaying = -1;
    } else {
      reportPosition = mMediaPlayer == null ? 0 : mMediaPlayer.getCurrentPosition();
    }

    PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
    stateBuilder.setActions(getAvailableActions());
    if (extras != null) stateBuilder.setExtras(extras);
    // The reported speed follows the same rule as playAudio, so ads and audiobooks report 1.
    final float playbackSpeed = canUseCustomSpeed() ? UserPrefs.getAudioPlaybackSpeed(1.0f) : 1;
    stateBuilder.setState(mState, reportPosition, playbackSpeed);

    if (mCurrentMedia != null) {
      // parseBoolean of a null genre is false, so items without the flag get the two 10-second
      // custom actions; each action's id equals its displayed name.
      if (!Boolean.parseBoolean(mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_GENRE))) {
        stateBuilder.addCustomAction(
                new PlaybackStateCompat.CustomAction.Builder(
                        "Go back 10 seconds",
                        "Go back 10 seconds",
                        R.drawable.ic_action_rewind).build());
        stateBuilder.addCustomAction(
                new PlaybackStateCompat.CustomAction.Builder(
                        "Skip ahead 10 seconds",
                        "Skip ahead 10 seconds",
                        R.drawable.ic_action_forward).build());
      }
    }

    mPlaybackInfoListener.onPlaybackStateChange(stateBuilder.build());
  }

  /**
   * Builds the action mask from the basic actions, skip previous and next (dropped when the genre
   * parses as true), and actions for the current state.
   */
  private long getAvailableActions() {
    long actions = 0L;

    boolean shouldEnableMediaNotificationForwardBackwardButtons = true;
    if (mCurrentMedia != null) {
      String genreExists = mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_GENRE);
      shouldEnableMediaNotificationForwardBackwardButtons = !Boolean.parseBoolean(genreExists);
    }
    actions |= (shouldEnableMediaNotificationForwardBackwardButtons)
        ? (getBasicActions() | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT) :
          getBasicActions();

    // Example: an audiobook in PLAYING gets the basic actions plus STOP, PAUSE and SEEK_TO, with
    // no skip actions.
    switch (mState) {
      case PlaybackStateCompat.STATE_STOPPED:
        actions |= PlaybackStateCompat.ACTION_PLAY
              | PlaybackStateCompat.ACTION_PAUSE;
        break;
      case PlaybackStateCompat.STATE_PLAYING:
        actions |= PlaybackStateCompat.ACTION_STOP
              | PlaybackStateCompat.ACTION_PAUSE
              | PlaybackStateCompat.ACTION_SEEK_TO;
        break;
      case PlaybackStateCompat.STATE_PAUSED:
        actions |= PlaybackStateCompat.ACTION_PLAY
              | PlaybackStateCompat.ACTION_STOP;
        break;
      // Covers NONE, BUFFERING, ERROR and other states.
      default:
        actions |= PlaybackStateCompat.ACTION_PLAY
              | PlaybackStateCompat.ACTION_PLAY_PAUSE
              | PlaybackStateCompat.ACTION_STOP
              | PlaybackStateCompat.ACTION_PAUSE;
    }
    return actions;
  }

  @Override
  public void seekTo(long position) {
    if (mMediaPlayer != null) {
      if (!mMediaPlayer.isPlaying()) {
        // Kept only when not playing; setNewState reports it in place of getCurrentPosition().
        mSeekWhileNotPlaying = (int) position;
      }
      mMediaPlayer.seekTo((int) position);

      // Set the state (to the current state) because the position changed and
      // should be reported to clients.
      setNewState(mState, false);
    }
  }

  @Override
  public void setVolume(float volume) {
    if (mMediaPlayer != null) {
      mMediaPlayer.setVolume(volume, volume);
    }
  }

  @Override
  public void setPlaybackSpeed(float playbackSpeed) {
    if (mMediaPlayer != null) {
      // Speed changes are ignored in NONE or STOPPED. They are not saved here; playAudio reads the
      // speed from UserPrefs.
      if (mState == PlaybackStateCompat.STATE_NONE ||
          mState == PlaybackStateCompat.STATE_STOPPED
      ) return;
      mMediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(playbackSpeed));
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    // A dead media server leaves a new player with no source; any other code only reports the
    // error.
    if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
      release();
      initializeMediaPlayer();
    }
    // In either case, notify the listener that we're in the "error state".
    // though we recovered from error we still need to notify player is in error
    setNewState(PlaybackStateCompat.STATE_ERROR, false);
    AudioPlayerViewModel.getInstance().setPlaying(false);
    // Returning true marks the error as handled, so MediaPlayer does not call the completion
    // listener for it.
    return true;
  }

  /* ========== Interface methods of {@link ImaAdListener} ========== */

  @Override
  public void playAudioAd(AdMediaInfo adMediaInfo) {
    // Builds ad metadata that keeps the content's album art. The new URL makes playAudio build a
    // fresh player for the ad.
    MediaMetadataCompat oldMedia = audioAdsPlayerManager.getMediaMetadataCompat();
    // Metadata for the ad itself; the genre flag keeps the seek actions off.
    MediaMetadataCompat newMedia = new MediaMetadataCompat.Builder()
          .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, adMediaInfo.getUrl())
          .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Advertisement")
          .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, adMediaInfo.getUrl())
          .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
              oldMedia.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI))
          .putString(MediaMetadataCompat.METADATA_KEY_GENRE, String.valueOf(true))
          .putLong(MediaMetadataCompat.METADATA_KEY_ADVERTISEMENT, 1)
          .build();
    AudioPlayerViewModel.getInstance().setMediaMetadata(newMedia);

    mCurrentMedia = newMedia;

    mPlaybackInfoListener.onAdPlaybackStarted(mCurrentMedia);
    playAudio(adMediaInfo.getUrl());

    adType = "audio";
  }

  @Override
  public void playVideoAd(AdMediaInfo adMediaInfo, String clickThroughUrl) {
    // Launches VideoAdPlayer with the ad and click-through URLs and waits for its result
    // broadcast; the audio player is not touched.
    Log.d("test", "Ad URL: " + adMediaInfo.getUrl());

    Intent intent = new Intent(mContext, VideoAdPlayer.class);
    intent.putExtra("url", adMediaInfo.getUrl());
    intent.putExtra("clickThroughUrl", clickThroughUrl);
    if (!(mContext instanceof Activity)) {
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
    mContext.startActivity(intent);

    adType = "video";

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(VideoAdPlayer.INTENT_ACTION_VIDEO_AD);
    // Registered on each video ad; onReceive unregisters it after the first broadcast.
    mContext.registerReceiver(
        receiveVideoAdCallbacks, intentFilter
    );
  }

  @Override
  public void onAdError(AdErrorEvent adErrorEvent) {
    // Restores the content metadata and reports the ad as failed. stopAd then frees the player and
    // clears the manager before the content URI is played.
    mCurrentMedia = audioAdsPlayerManager.getMediaMetadataCompat();
    AudioPlayerViewModel.getInstance().setMediaMetadata(mCurrentMedia);
    mPlaybackInfoListener.onAdPlaybackCompleted(mCurrentMedia, true);
    stopAd();
    // Fall back to the content audio.
    playAudio(mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
    audioAdsPlayerManager = null;
  }

  private class VideoAdCallbackReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Unregistering first means each registration handles exactly one result.
      context.unregisterReceiver(receiveVideoAdCallbacks);
      onVideoAdCompleted(intent.getBooleanExtra("is_ad_finished", false));
    }
  }

  /**
   * A finished ad starts the content; an unfinished one goes through stopAd, leaving the content
   * paused. The listener is then told which case it was.
   */
  public void onVideoAdCompleted(boolean isAdFinished) {
    adType = "none";
    mCurrentMedia = audioAdsPlayerManager.getMediaMetadataCompat();
    AudioPlayerViewModel.getInstance().setMediaMetadata(mCurrentMedia);
    if (isAdFinished) {
      playAudio(mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
    } else {
      stopAd();
    }
    mPlaybackInfoListener.onAdPlaybackCompleted(mCurrentMedia, isAdFinished);
    audioAdsPlayerManager = null;
  }

  /**
   * Base actions offered in every state, added to by getAvailableActions.
   */
  private long getBasicActions() {
    return PlaybackStateCompat.ACTION_PAUSE
        | PlaybackStateCompat.ACTION_PLAY
        | PlaybackStateCompat.ACTION_REWIND
        | PlaybackStateCompat.ACTION_FAST_FORWARD
        | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
        | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;
  }
}
