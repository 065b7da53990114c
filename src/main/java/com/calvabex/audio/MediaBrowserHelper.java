package com.calvabex.audio;

import android.content.ComponentName;
import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Client side of a MediaBrowserServiceCompat (AudioService). onStart() connects, makes a
 * MediaControllerCompat for the service's session and subscribes to the browser root; onStop()
 * disconnects. Subclasses hear about the connection in onConnected() and about the root's children
 * in onChildrenLoaded(). Callbacks given to registerCallback() stay registered across reconnects
 * and get the session's metadata and playback state.
 */
public class MediaBrowserHelper {

    private static final String TAG = "MediaBrowserHelper";

    private final Context mContext;
    private final Class<? extends MediaBrowserServiceCompat> mMediaBrowserServiceClass;

    private final List<MediaControllerCompat.Callback> mCallbackList = new ArrayList<>();

    private final MediaBrowserConnectionCallback mMediaBrowserConnectionCallback = new MediaBrowserConnectionCallback();
    private final MediaControllerCallback mMediaControllerCallback = new MediaControllerCallback();
    private final MediaBrowserSubscriptionCallback mMediaBrowserSubscriptionCallback = new MediaBrowserSubscriptionCallback();

    private MediaBrowserCompat mMediaBrowser;
    private MediaControllerCompat mMediaController;

    public MediaBrowserHelper(Context context, Class<? extends MediaBrowserServiceCompat> serviceClass) {
        mContext = context;
        mMediaBrowserServiceClass = serviceClass;
    }

    /**
     * Connects unless a connection is already made or under way.
     */
    public void onStart() {
        if (mMediaBrowser == null) {
            mMediaBrowser = new MediaBrowserCompat(mContext,
                    new ComponentName(mContext, mMediaBrowserServiceClass),
                    mMediaBrowserConnectionCallback,
                    null);
            mMediaBrowser.connect();
            Log.d(TAG, "onStart: connecting to " + mMediaBrowserServiceClass.getSimpleName());
        }
    }

    public void onStop() {
        if (mMediaController != null) {
            mMediaController.unregisterCallback(mMediaControllerCallback);
            mMediaController = null;
        }
        if (mMediaBrowser != null) {
            mMediaBrowser.disconnect();
            mMediaBrowser = null;
        }
        Log.d(TAG, "onStop: disconnected");
    }

    /**
     * Called once the controller for the service's session exists.
     */
    protected void onConnected(@NonNull MediaControllerCompat mediaController) {
    }

    /**
     * Called with the children of the browser root after each connection.
     */
    protected void onChildrenLoaded(@NonNull String parentId,
                                    @NonNull List<MediaBrowserCompat.MediaItem> children) {
    }

    /**
     * Null while not connected.
     */
    protected MediaControllerCompat getMediaController() {
        return mMediaController;
    }

    /**
     * Throws IllegalStateException while not connected.
     */
    public MediaControllerCompat.TransportControls getTransportControls() {
        if (mMediaController == null) {
            throw new IllegalStateException("MediaController is null: not connected to the service");
        }
        return mMediaController.getTransportControls();
    }

    /**
     * When already connected, the callback gets the current metadata and playback state at once.
     */
    public void registerCallback(MediaControllerCompat.Callback callback) {
        if (callback == null) {
            return;
        }
        mCallbackList.add(callback);
        if (mMediaController != null) {
            MediaMetadataCompat metadata = mMediaController.getMetadata();
            if (metadata != null) {
                callback.onMetadataChanged(metadata);
            }
            PlaybackStateCompat playbackState = mMediaController.getPlaybackState();
            if (playbackState != null) {
                callback.onPlaybackStateChanged(playbackState);
            }
        }
    }

    private class MediaBrowserConnectionCallback extends MediaBrowserCompat.ConnectionCallback {
        @Override
        public void onConnected() {
            mMediaController = new MediaControllerCompat(mContext, mMediaBrowser.getSessionToken());
            mMediaController.registerCallback(mMediaControllerCallback);

            // Brings the registered callbacks up to the session's current state.
            mMediaControllerCallback.onMetadataChanged(mMediaController.getMetadata());
            mMediaControllerCallback.onPlaybackStateChanged(mMediaController.getPlaybackState());

            MediaBrowserHelper.this.onConnected(mMediaController);

            mMediaBrowser.subscribe(mMediaBrowser.getRoot(), mMediaBrowserSubscriptionCallback);
        }

        /**
         * The service died: everything is dropped so that the next onStart() connects again.
         */
        @Override
        public void onConnectionSuspended() {
            MediaBrowserHelper.this.onStop();
        }

        @Override
        public void onConnectionFailed() {
            Log.e(TAG, "onConnectionFailed: " + mMediaBrowserServiceClass.getSimpleName());
            // Lets a later onStart() try again.
            mMediaBrowser = null;
        }
    }

    private class MediaBrowserSubscriptionCallback extends MediaBrowserCompat.SubscriptionCallback {
        @Override
        public void onChildrenLoaded(@NonNull String parentId,
                                     @NonNull List<MediaBrowserCompat.MediaItem> children) {
            MediaBrowserHelper.this.onChildrenLoaded(parentId, children);
        }
    }

    /**
     * Forwards the session's changes to every registered callback.
     */
    private class MediaControllerCallback extends MediaControllerCompat.Callback {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            for (MediaControllerCompat.Callback callback : new ArrayList<>(mCallbackList)) {
                callback.onMetadataChanged(metadata);
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            for (MediaControllerCompat.Callback callback : new ArrayList<>(mCallbackList)) {
                callback.onPlaybackStateChanged(state);
            }
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            for (MediaControllerCompat.Callback callback : new ArrayList<>(mCallbackList)) {
                callback.onQueueChanged(queue);
            }
        }

        /**
         * The session was released: the callbacks see no playback state.
         */
        @Override
        public void onSessionDestroyed() {
            for (MediaControllerCompat.Callback callback : new ArrayList<>(mCallbackList)) {
                callback.onPlaybackStateChanged(null);
                callback.onSessionDestroyed();
            }
        }
    }
}
