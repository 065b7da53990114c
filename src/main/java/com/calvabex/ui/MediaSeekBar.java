/*
 * Binds a seek bar to a media session controller: dragging the thumb seeks in the session, and
 * during playback the bar and an optional elapsed-time label follow the position.
 * setMediaController registers a callback whose playback-state changes start or stop a background
 * poll, and it sets the bar's maximum from the duration in the state's extras. The poll sends the
 * session a custom "progress" command and applies the position that comes back as the result code.
 * disconnectController stops the poll and drops the callback and the controller.
 */
package com.calvabex.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.utils.Utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MediaSeekBar extends AppCompatSeekBar {

    private MediaControllerCompat mMediaController;
    private ControllerCallback mControllerCallback;

    /**
     * Non-null exactly while polling runs; the start and stop methods check it so that at most one
     * executor exists.
     */
    private ScheduledExecutorService playbackProgressWatcher = null;
    private TextView tvElapsedTime = null;
    private TextView tvDuration = null;

    /**
     * This is the bar's only listener: the public setter throws, so each constructor installs it
     * through super.
     */
    private OnSeekBarChangeListener mOnSeekBarChangeListener = new OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            try {
                // seekTo takes milliseconds, so progress and max are kept in milliseconds as well.
                // When no controller is set the call throws, and the exception is only logged.
                mMediaController.getTransportControls().seekTo(getProgress());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public MediaSeekBar(Context context) {
        super(context);
        super.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
    }

    public MediaSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
    }

    public MediaSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
    }

    @Override
    public final void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        throw new UnsupportedOperationException("Cannot add listeners to a MediaSeekBar");
    }

    /**
     * Either label may be null. Passing a null controller unregisters the current controller's
     * callback and clears the controller.
     */
    public void setMediaController(final MediaControllerCompat mediaController, TextView elapsedTime, TextView durationTime) {

        tvElapsedTime = elapsedTime;
        tvDuration = durationTime;

        if (mediaController != null) {
            mControllerCallback = new ControllerCallback();
            mediaController.registerCallback(mControllerCallback);

            if (playbackProgressWatcher == null) {

                PlaybackStateCompat state = mediaController.getPlaybackState();

                if (state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING) {

                    // Set here, before the assignment at the end of the method, because the poll
                    // reads this field and does nothing while it is null.
                    mMediaController = mediaController;

                    Bundle extrasBundle = state.getExtras();
                    if (extrasBundle != null) {
                        // The duration is read as a long and narrowed to an int for setMax; a
                        // missing key reads as 0.
                        int duration = (int) extrasBundle.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
                        setMax(duration);
                        if (durationTime != null) {
                            Utils.setTextViewTime(durationTime, duration);
                        }
                    }

                    startWatchingPlaybackProgress();
                }
            }
        } else if (mMediaController != null) {
            mMediaController.unregisterCallback(mControllerCallback);
            mControllerCallback = null;
        }

        mMediaController = mediaController;
    }

    public void disconnectController() {

        stopWatchingProgress();

        if (mMediaController != null) {
            mMediaController.unregisterCallback(mControllerCallback);
            mControllerCallback = null;
            mMediaController = null;
        }
    }

    /**
     * Asks the media session once per second for the current playback
     * position and updates the seek bar's progress and elapsed time.
     */
    private void startWatchingPlaybackProgress() {

        // A session reports playing more than once; polling that already runs is kept as it is.
        if (playbackProgressWatcher != null) {
            return;
        }
        playbackProgressWatcher = Executors.newSingleThreadScheduledExecutor();

        playbackProgressWatcher.scheduleAtFixedRate(() -> {

            if (mMediaController != null) {

                // When the view is attached, getHandler() delivers the result on the UI thread, so
                // the progress and the label are not changed from the executor thread.
                ResultReceiver receiver = new ResultReceiver(getHandler()) {

                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {

                        // The session replies to the command with the current position in the
                        // result code, and that value becomes the progress.
                        setProgress(resultCode);

                        if (tvElapsedTime != null) {
                            Utils.setTextViewTime(tvElapsedTime, getProgress());
                        }
                    }
                };

                mMediaController.sendCommand("progress", null, receiver);
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    private void stopWatchingProgress() {

        if (playbackProgressWatcher != null) {
            // shutdownNow cancels the repeating task; an executor that has been shut down cannot
            // be reused, so a later start creates a new one.
            playbackProgressWatcher.shutdownNow();
            playbackProgressWatcher = null;
        }
    }

    private class ControllerCallback extends MediaControllerCompat.Callback {

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            // Polling also stops while the current item is an advertisement, so the bar does not
            // follow ad playback.
            if (state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING
                    && !AudioPlayerViewModel.getInstance().isCurrentMediaAdvt()) {
                startWatchingPlaybackProgress();
            } else {
                stopWatchingProgress();
            }
        }
    }
}
