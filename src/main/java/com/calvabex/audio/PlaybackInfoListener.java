/*
 * Defines the callbacks the player uses to report to its owner. Only state changes must be
 * handled; completion, preparation and ad start and end default to doing nothing.
 */
package com.calvabex.audio;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

public abstract class PlaybackInfoListener {

    public abstract void onPlaybackStateChange(PlaybackStateCompat state);

    public void onPlayerPrepared() {
    }

    public void onPlaybackCompleted() {
    }

    public void onAdPlaybackStarted(final MediaMetadataCompat adMedia) {
    }

    public void onAdPlaybackCompleted(final MediaMetadataCompat mediaMetadata,
                                      final boolean isAdFinished) {
    }
}
