/*
 * Gives every player the same audio focus and headphone handling. The final play(), pause() and
 * stop() request or give up focus and register or unregister the becoming-noisy receiver, then
 * hand over to the subclass hooks. Focus changes arrive in one listener that ducks, pauses or
 * resumes through these same methods. The mPlayOnAudioFocus flag links a transient loss to the
 * later regain. Subclasses supply the media itself: what plays, its position, volume, speed,
 * seeking and ads.
 */
package com.calvabex.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v4.media.MediaMetadataCompat;

import androidx.annotation.NonNull;
import androidx.media.AudioAttributesCompat;
import androidx.media.AudioFocusRequestCompat;
import androidx.media.AudioManagerCompat;

/**
 * Base of the players AudioService drives. play(), pause() and stop() take care of audio focus and
 * of the "becoming noisy" broadcast (headphones unplugged), then call the player's onPlay(),
 * onPause() and onStop().
 */
public abstract class PlayerAdapter {

    /**
     * Full volume is restored on focus gain; ducking drops to a fifth of it while another app
     * briefly holds focus.
     */
    private static final float MEDIA_VOLUME_DEFAULT = 1.0f;
    private static final float MEDIA_VOLUME_DUCK = 0.2f;

    private static final IntentFilter AUDIO_NOISY_INTENT_FILTER =
            new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    private final Context mApplicationContext;
    private final AudioManager mAudioManager;
    private final AudioFocusRequestCompat mAudioFocusRequest;

    private boolean mAudioNoisyReceiverRegistered = false;
    /**
     * Set when a transient focus loss paused playback, so playback resumes when focus comes back.
     */
    private boolean mPlayOnAudioFocus = false;

    private final BroadcastReceiver mAudioNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unplugging while paused changes nothing; while playing, pause() also unregisters
            // this receiver.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && isPlaying()) {
                pause();
            }
        }
    };

    private final AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = focusChange -> {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Resumes only what a transient loss paused; otherwise, if still playing, it
                // undoes any ducking.
                if (mPlayOnAudioFocus && !isPlaying()) {
                    play();
                } else if (isPlaying()) {
                    setVolume(MEDIA_VOLUME_DEFAULT);
                }
                // Cleared on every gain, so an old transient loss cannot restart playback later.
                mPlayOnAudioFocus = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                setVolume(MEDIA_VOLUME_DUCK);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (isPlaying()) {
                    // Set before pause(), so pause() keeps focus and the next gain resumes
                    // playback.
                    mPlayOnAudioFocus = true;
                    pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Cleared first so that pause() abandons focus; after a permanent loss playback
                // never resumes by itself.
                mPlayOnAudioFocus = false;
                pause();
                break;
        }
    };

    public PlayerAdapter(@NonNull Context context) {
        // The application context is held, so the receiver registration does not depend on the
        // lifetime of the Context passed in.
        mApplicationContext = context.getApplicationContext();
        mAudioManager = (AudioManager) mApplicationContext.getSystemService(Context.AUDIO_SERVICE);
        // One request object is built once and passed to both requestAudioFocus and
        // abandonAudioFocusRequest.
        mAudioFocusRequest = new AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributesCompat.Builder()
                        .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                        .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
                        .build())
                .setOnAudioFocusChangeListener(mOnAudioFocusChangeListener)
                .build();
    }

    public abstract void playFromMedia(MediaMetadataCompat metadata);

    public abstract MediaMetadataCompat getCurrentMedia();

    public abstract boolean isPlaying();

    /**
     * Current position in milliseconds.
     */
    public abstract long getProgress();

    /**
     * Plays only when audio focus is granted.
     */
    public final void play() {
        // When focus is denied, nothing starts and no receiver is registered.
        if (AudioManagerCompat.requestAudioFocus(mAudioManager, mAudioFocusRequest)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            registerAudioNoisyReceiver();
            onPlay();
        }
    }

    protected abstract void onPlay();

    /**
     * Focus is kept when the pause came from a transient focus loss, so playback can resume.
     */
    public final void pause() {
        if (!mPlayOnAudioFocus) {
            abandonAudioFocus();
        }
        // Unregistered even when focus is kept, so unplugging during a transient pause does
        // nothing.
        unregisterAudioNoisyReceiver();
        onPause();
    }

    protected abstract void onPause();

    public final void stop() {
        // The flag is cleared before focus is abandoned, so a later gain cannot restart a stopped
        // player.
        mPlayOnAudioFocus = false;
        abandonAudioFocus();
        unregisterAudioNoisyReceiver();
        onStop();
    }

    public abstract void onStop();

    /**
     * Ends a running preroll ad and goes back to the content item.
     */
    public abstract void stopAd();

    public abstract void seekTo(long position);

    public abstract void setVolume(float volume);

    public abstract void setPlaybackSpeed(float playbackSpeed);

    private void abandonAudioFocus() {
        AudioManagerCompat.abandonAudioFocusRequest(mAudioManager, mAudioFocusRequest);
    }

    private void registerAudioNoisyReceiver() {
        // The flag keeps registration single and lets unregisterAudioNoisyReceiver skip the call
        // when nothing is registered, since unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        if (!mAudioNoisyReceiverRegistered) {
            mApplicationContext.registerReceiver(mAudioNoisyReceiver, AUDIO_NOISY_INTENT_FILTER);
            mAudioNoisyReceiverRegistered = true;
        }
    }

    private void unregisterAudioNoisyReceiver() {
        if (mAudioNoisyReceiverRegistered) {
            mApplicationContext.unregisterReceiver(mAudioNoisyReceiver);
            mAudioNoisyReceiverRegistered = false;
        }
    }
}
