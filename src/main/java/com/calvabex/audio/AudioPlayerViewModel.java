/*
 * Holds the single app-wide playback state and broadcasts changes through java.util.Observable.
 * That state is the current media, a queued media item that an ad has displaced, and the playing
 * and subscription flags. setMediaMetadata notifies observers with the new metadata only when the
 * media ID changes. setPlaying notifies with a Boolean only when the flag flips, so observers tell
 * the two notifications apart by argument type. When an ad (ADVERTISEMENT equal to 1) becomes
 * current, the media it replaced is kept as queued.
 */
package com.calvabex.audio;

import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import com.calvabex.audiodownloads.AudioDownloadsModel;

import java.util.Observable;

public class AudioPlayerViewModel extends Observable {

    /**
     * queuedMediaMetadata holds the media displaced by an ad; non-ad media set through
     * setMediaMetadata clears it.
     */
    private MediaMetadataCompat mediaMetadata = null,queuedMediaMetadata = null;
    private boolean isPlaying = false;
    private boolean isSubscriptionValidated = false;

    private static AudioPlayerViewModel audioPlayerViewModel;

    private AudioPlayerViewModel(){

    }
    /**
     * Lazy singleton; after destroy, the next call builds a new model with every field reset.
     */
    public static AudioPlayerViewModel getInstance(){
        if(audioPlayerViewModel==null){
            audioPlayerViewModel = new AudioPlayerViewModel();
        }
        return audioPlayerViewModel;
    }
    public MediaMetadataCompat getCurrentMediaMetadata() {
        return mediaMetadata;
    }
    private boolean isAdvt(MediaMetadataCompat metadata) {
        return (metadata != null &&
                metadata.getLong(MediaMetadataCompat.METADATA_KEY_ADVERTISEMENT) == 1L);
    }
    public boolean isCurrentMediaAdvt() {
        return isAdvt(mediaMetadata);
    }
    /**
     * Section ID is read from DISC_NUMBER; it is 0 when no media is current or the key is absent.
     */
    public long getCurrentMediaSectionId() {
        long sectionId = 0;
        if (mediaMetadata != null) {
            sectionId = mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER);
        }
        return sectionId;
    }
    /**
     * The media ID is what this model returns as the audio URL; it returns the empty string, not
     * null, when there is none.
     */
    public String getNowPlayingAudioUrl() {
        String url = "";
        if (mediaMetadata != null) {
            String id = mediaMetadata.getDescription().getMediaId();
            if (id != null) {
                url = id;
            }
        }
        return url;
    }
    public String getQueuedMediaAudioUrl() {
        String url = "";
        if (queuedMediaMetadata != null) {
            String id = queuedMediaMetadata.getDescription().getMediaId();
            if (id != null) {
                url = id;
            }
        }
        return url;
    }
    public boolean canPlayOffline() {
        boolean canPlay = false;
        if (mediaMetadata != null) {
            String id = mediaMetadata.getDescription().getMediaId();
            // Offline playability is looked up by media ID in the downloads model; false when no
            // media is current.
            canPlay = AudioDownloadsModel.getInstance().isDownloaded(id);
        }
        return canPlay;
    }
    /**
     * Unlike setMediaMetadata, this swaps media without comparing IDs, without checking the ad
     * flag and without notifying observers.
     */
    public void setAdMediaMetadata(MediaMetadataCompat metadata) {
        queuedMediaMetadata = mediaMetadata;
        mediaMetadata = metadata;
    }
    public MediaMetadataCompat getQueuedMediaMetadata() {
        return queuedMediaMetadata;
    }
    public void setMediaMetadata(MediaMetadataCompat metadata) {

        if(metadata==null) {
            return;
        }
        // The same media ID counts as the same media: nothing changes and no notification goes
        // out, so setting an updated copy of the current item keeps the old object.
        if (mediaMetadata == null || (!TextUtils.equals(mediaMetadata.getDescription().getMediaId(),
                metadata.getDescription().getMediaId()))) {
            isPlaying = false;
            // An ad keeps the previous media as queued; any other media clears the queue.
            if(isAdvt(metadata)) {
                queuedMediaMetadata = mediaMetadata;
            } else {
                queuedMediaMetadata = null;
            }
            mediaMetadata = metadata;
            // Every media change marks the subscription as validated; setSubscriptionValidated can
            // clear it afterwards.
            isSubscriptionValidated = true;
            setChanged();
            notifyObservers(mediaMetadata);
        }
    }
    public boolean isSubscriptionValidated() {
        return isSubscriptionValidated;
    }
    public void setSubscriptionValidated(boolean validated) {
        isSubscriptionValidated = validated;
    }
    public boolean isPlaying() {
        return isPlaying;
    }
    public void setPlaying(boolean playing) {
        if(isPlaying != playing) {
            isPlaying = playing;
            setChanged();
            notifyObservers(isPlaying);
        }
    }
    public void destroy(){
        // Drops only the static reference; any holder of this object keeps its old state and
        // observers.
        audioPlayerViewModel = null;
    }
}
