/*
 * Runs the app's audio playback as a media browser service that serves the in-app catalog and an
 * Android Auto tree, and drives one media session and its queue. Browse and search requests come
 * through onGetRoot, onLoadChildren and onSearch, while transport commands land in
 * MediaSessionCallback, which holds the queue, the queue index and the prepared metadata and
 * passes play requests to the player adapter. The player reports back through MediaPlayerListener,
 * which publishes playback state, swaps ad entries in and out of the callback's queue, and moves
 * the service into and out of the foreground with a notification.
 */
package com.calvabex.audio;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.audio.contentcatalogs.AudioLibrary;
import com.calvabex.audio.notifications.MediaNotificationManager;
import com.calvabex.audio.players.MediaPlayerAdapter;
import com.calvabex.mflib_common.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A media browser service whose session is created in onCreate and whose callback and listener
 * share the session, the player adapter and the started-state flag.
 */
public class AudioService extends MediaBrowserServiceCompat {

    private static final String TAG = "AudioService";

    private MediaSessionCompat mSession;
    private MediaNotificationManager mMediaNotificationManager;
    private PlayerAdapter mPlayback;
    /**
     * Set once startForegroundService has been issued so that it is issued only once per started
     * period, and cleared when playback stops.
     */
    private boolean mServiceInStartedState;
    /**
     * Created lazily the first time the Auto top level is browsed, so the service can hold a
     * controller on its own session.
     */
    private MediaBrowserHelper mMediaBrowserHelper = null;
    /**
     * Stays null until the helper connects, and queue additions from browsing are skipped while it
     * is null.
     */
    private MediaControllerCompat mMediaController = null;
    /**
     * Live radio entries found while expanding the Auto top level, which are queued ahead of any
     * category's items.
     */
    private Set<MediaBrowserCompat.MediaItem> liveRadio = new HashSet<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // The callback must exist before the session token is published, because clients may send
        // commands as soon as they connect.
        mSession = new MediaSessionCompat(this, "AudioService");
        mCallback = new MediaSessionCallback();
        mSession.setCallback(mCallback);
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        setSessionToken(mSession.getSessionToken());
        mMediaNotificationManager = new MediaNotificationManager(this);
        mPlayback = new MediaPlayerAdapter(this, new MediaPlayerListener());
        Log.d(TAG, "onCreate: AudioService creating MediaSession, and MediaNotificationManager");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only in car mode does removing the app's task pause playback and stop the service;
        // elsewhere playback continues.
        super.onTaskRemoved(rootIntent);
        if (mPlayback != null) {
            if (isCarUiMode()) {
                mPlayback.pause();
                stopSelf();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Tears down in order: the notification first, then the player, then the session, then the
        // shared view model.
        super.onDestroy();
        mMediaNotificationManager.onDestroy();
        mPlayback.stop();
        mSession.release();
        AudioPlayerViewModel.getInstance().destroy();
        Log.d(TAG, "onDestroy: MediaPlayerAdapter stopped, and MediaSession released");
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid,
                                 Bundle rootHints) {
        // The app itself gets the catalog root. Android Auto and its simulator get the Auto root
        // with search and content-style hints. Any other package gets null, which refuses the
        // connection.
        if (clientPackageName.equals(getPackageName())) {
            return new BrowserRoot(AudioLibrary.getInstance().getRoot(), null);
        } else if (clientPackageName.equals(AndroidAutoDataManager.CLIENT_GEARHEAD) ||
                clientPackageName.equals(AndroidAutoDataManager.CLIENT_GEARHEAD_SIMULATOR)) {
            Bundle extras = new Bundle();
            extras.putBoolean("android.media.browse.SEARCH_SUPPORTED", true);
            extras.putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true);
            extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1);
            extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1);
            return new BrowserRoot(AndroidAutoDataManager.ROOT, extras);
        }
        return null;
    }

    @Override
    public void onLoadChildren(@NonNull final String parentMediaId, @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Chooses the children by parent id: the catalog root, the Auto root, the Auto top level,
        // and otherwise a category title.
        if (parentMediaId.equals(AudioLibrary.getInstance().getRoot())) {
            result.sendResult(AudioLibrary.getInstance().getMediaItems());
        } else if (parentMediaId.equals(AndroidAutoDataManager.ROOT)) {
            List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
            HashMap<MediaBrowserCompat.MediaItem, ArrayList<MediaMetadataCompat>> audioData =
                    AndroidAutoDataManager.getInstance(AudioService.this).getLiveAudioData();

            // With no live data, a single browsable message asks the user to open the app on the
            // phone, in place of the app's top-level entry.
            if (audioData == null || audioData.isEmpty()) {
                MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "message")
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Start the app on phone and re-connect to Android Auto.")
                        .build();
                MediaDescriptionCompat desc = metadata.getDescription();
                mediaItems.add(new MediaBrowserCompat.MediaItem(desc, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            } else {
                MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, AndroidAutoDataManager.TOP_PARENT)
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, getString(R.string.launcher_app_label))
                        .build();
                MediaDescriptionCompat desc = metadata.getDescription();
                mediaItems.add(new MediaBrowserCompat.MediaItem(desc, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            }
            result.sendResult(mediaItems);
        } else if (parentMediaId.equals(AndroidAutoDataManager.TOP_PARENT)) {
            List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
            HashMap<MediaBrowserCompat.MediaItem, ArrayList<MediaMetadataCompat>> audioData =
                    AndroidAutoDataManager.getInstance(AudioService.this).getLiveAudioData();

            // Each category whose first entry has a genre that parses as "true" is flattened into
            // playable items and remembered in liveRadio. Every other category is listed as a
            // browsable item. Categories with an empty list are dropped.
            if (audioData != null && !audioData.isEmpty()) {
                for (MediaBrowserCompat.MediaItem mediaItem : audioData.keySet()) {
                    ArrayList<MediaMetadataCompat> list = audioData.get(mediaItem);
                    if (list != null && list.size() > 0) {
                        // The genre field flags live radio entries, which are listed one by one.
                        if (Boolean.parseBoolean(list.get(0).getString(MediaMetadataCompat.METADATA_KEY_GENRE))) {
                            for (MediaMetadataCompat metadata : list) {
                                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(
                                        metadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                                liveRadio.add(item);
                                mediaItems.add(item);
                            }

                            continue;
                        }

                        mediaItems.add(mediaItem);
                    }
                }
            }
            // The result is sent before the helper is set up, so the listing does not wait for the
            // session connection.
            result.sendResult(mediaItems);

            if (mMediaBrowserHelper == null) {
                // Connects back to this same service to obtain a controller. Once children arrive,
                // it adds each live radio item to the queue through that controller.
                mMediaBrowserHelper = new MediaBrowserHelper(this, AudioService.class) {
                    @Override
                    protected void onConnected(@NonNull MediaControllerCompat mediaController) {
                        mMediaController = mediaController;
                    }

                    @Override
                    protected void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat.MediaItem> children) {
                        super.onChildrenLoaded(parentId, children);

                        if (mMediaController != null) {
                            for (MediaBrowserCompat.MediaItem item : liveRadio) {
                                mMediaController.addQueueItem(item.getDescription());
                            }
                        }
                    }
                };
                mMediaBrowserHelper.onStart();
            }
        } else {
            // Any other parent id is treated as a category title and is looked up by comparing it
            // with each key's title. If several keys match, the last one wins, and if none match
            // the list stays empty.
            List<MediaMetadataCompat> list = new ArrayList<>();

            HashMap<MediaBrowserCompat.MediaItem, ArrayList<MediaMetadataCompat>> audioData =
                    AndroidAutoDataManager.getInstance(AudioService.this).getLiveAudioData();

            for (MediaBrowserCompat.MediaItem item : audioData.keySet()) {
                if (item.getDescription().getTitle().equals(parentMediaId)) {
                    list = audioData.get(item);
                }
            }

            List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
            for (MediaMetadataCompat metadata : list) {
                MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(
                        metadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                mediaItems.add(item);
            }

            // Live radio is queued before the category items. Entries already in the queue are
            // skipped by onAddQueueItem because it dedupes by media id.
            if (mMediaController != null) {
                for (MediaBrowserCompat.MediaItem item : liveRadio) {
                    mMediaController.addQueueItem(item.getDescription());
                }

                for (MediaBrowserCompat.MediaItem item : mediaItems) {
                    mMediaController.addQueueItem(item.getDescription());
                }

            }
            result.sendResult(mediaItems);
        }
    }

    @Override
    public void onSearch(@NonNull String query, Bundle extras, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Search results come from the Auto data manager and are all returned as playable items,
        // with no browsable ones.
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        List<MediaMetadataCompat> mediaMetadataCompatList =
                AndroidAutoDataManager.getInstance(AudioService.this).getMediaMetadataCompatForSearchQuery(query);
        for (MediaMetadataCompat metaData : mediaMetadataCompatList) {
            MediaBrowserCompat.MediaItem mediaSource =
                    new MediaBrowserCompat.MediaItem(metaData.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
            mediaItems.add(mediaSource);
        }
        result.sendResult(mediaItems);
    }

    private MediaSessionCallback mCallback;

    /**
     * Reports whether the device is currently in car UI mode, which several callbacks use to
     * decide between the Auto path and the in-app path.
     */
    public boolean isCarUiMode() {
        UiModeManager uiModeManager =
                (UiModeManager)getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    public class MediaSessionCallback extends MediaSessionCompat.Callback {

        /**
         * The session queue. Queue ids are the descriptions' hash codes, and a media id appears at
         * most once because onAddQueueItem dedupes by it.
         */
        private final List<MediaSessionCompat.QueueItem> mPlaylist = new ArrayList<>();
        /**
         * -1 means nothing has been queued; the first add sets it to 0.
         */
        private int mQueueIndex = -1;
        /**
         * Metadata of the item to play. A null value makes onPlay call onPrepare, which rebuilds
         * it from the current queue entry.
         */
        private MediaMetadataCompat mPreparedMedia;

        /**
         * Rebuilds the prepared metadata with the given duration and a local file URI for the
         * artwork. Glide's future get blocks, so this is started on a worker thread. The snapshot
         * in source lets the later identity check drop the result if another item was prepared
         * meanwhile.
         */
        public void updateMetadataDuration(long duration) {
            final MediaMetadataCompat source = mPreparedMedia;
            if (source == null)
                return;

            MediaMetadataCompat.Builder metaDataBuilder = new MediaMetadataCompat.Builder();
            String[] mPreparedMediaKeys = {
                    MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                    MediaMetadataCompat.METADATA_KEY_ALBUM,
                    MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
                    MediaMetadataCompat.METADATA_KEY_GENRE,
                    MediaMetadataCompat.METADATA_KEY_TITLE,
                    MediaMetadataCompat.METADATA_KEY_MEDIA_URI,
                    MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI
            };
            // Copies these seven string keys as they are, and absent keys are copied as null.
            for (String key : mPreparedMediaKeys) {
                metaDataBuilder.putString(key, source.getString(key));
            }
            String artUri = source.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
            Uri imageUri = artUri != null ? Uri.parse(artUri) : null;
            if (imageUri != null) {
                try {
                    FutureTarget<File> futureTarget = Glide.with(getApplicationContext())
                            .asFile()
                            .load(imageUri)
                            .submit();

                    // Points the art and icon URIs at Glide's cached file. If the download fails,
                    // the original remote URI is kept.
                    File cachedFile = futureTarget.get();
                    imageUri = Uri.fromFile(cachedFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, imageUri.toString());
                metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, imageUri.toString());
            }
            metaDataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER,
                    source.getLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER));
            metaDataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
            MediaMetadataCompat updated = metaDataBuilder.build();
            // Another item was prepared while the artwork loaded, so this stale rebuild is
            // discarded.
            if (mPreparedMedia != source)
                return;
            mPreparedMedia = updated;
            // Live entries, whose genre parses as "true", are not republished to the session; only
            // the stored metadata gains the duration.
            if (!Boolean.parseBoolean(mPreparedMedia.getString(MediaMetadataCompat.METADATA_KEY_GENRE))) {
                mSession.setMetadata(mPreparedMedia);
            }
        }

        @Override
        public void onAddQueueItem(MediaDescriptionCompat description) {
            final String mediaId = description.getMediaId();
            for (MediaSessionCompat.QueueItem queueItem : mPlaylist) {
                // Duplicate media ids are ignored, so repeated browsing does not grow the queue.
                if (queueItem.getDescription().getMediaId().equals(mediaId))
                    return;
            }

            mPlaylist.add(new MediaSessionCompat.QueueItem(description, description.hashCode()));
            mQueueIndex = (mQueueIndex == -1) ? 0 : mQueueIndex;
            mSession.setQueue(mPlaylist);
        }

        @Override
        public void onRemoveQueueItem(MediaDescriptionCompat description) {
            // Clears the whole queue whatever description is given, and resets the index to the
            // empty state.
            mPlaylist.clear();
            mQueueIndex = -1;
            mSession.setQueue(mPlaylist);
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            List<MediaMetadataCompat> mediaMetadataCompatList = AndroidAutoDataManager.getInstance(AudioService.this).
                    getMediaMetadataCompatForSearchQuery(query);

            // Plays the first search hit. An empty or null result leaves playback unchanged.
            if (mediaMetadataCompatList != null && mediaMetadataCompatList.size() > 0) {
                mPreparedMedia = mediaMetadataCompatList.get(0);
                mSession.setMetadata(mPreparedMedia);
                if (!mSession.isActive()) {
                    mSession.setActive(true);
                }
                updatePendingIntent();
                onPlay();
            }
        }

        @Override
        public void onPrepare() {
            // Returns early only when the index is unset and the queue is empty together.
            if (mQueueIndex < 0 && mPlaylist.isEmpty()) {
                return;
            }

            final String mediaId = mPlaylist.get(mQueueIndex).getDescription().getMediaId();
            // Looks the media id up in the in-app catalog first, then falls back to the Auto data.
            mPreparedMedia = AudioLibrary.getInstance().getMetadata(mediaId);
            if (mPreparedMedia == null) {
                mPreparedMedia = AndroidAutoDataManager.getInstance(AudioService.this).getMediaMetadataCompat(mediaId);
            }
            mSession.setMetadata(mPreparedMedia);

            if (!mSession.isActive()) {
                mSession.setActive(true);
            }
            updatePendingIntent();
        }

        private void updatePendingIntent() {
            if (mPreparedMedia != null) {
                // The disc number holds the section id that the session activity opens. A fixed
                // request code with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes
                // its extras.
                long chapterId = mPreparedMedia.getLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER);
                Intent intent = new Intent(getApplicationContext(), SectionFrontActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("SectionId", chapterId);
                intent.putExtra("AudioPlayer", true);

                int requestID = 99;
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                        requestID,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                mSession.setSessionActivity(pendingIntent);
            }
        }

        @Override
        public void onRewind() {
            long progress = mPlayback.getProgress();
            try {
                // Steps back by 10000, which the custom action labels call 10 seconds. For
                // example, progress 25000 seeks to 15000.
                mPlayback.seekTo(progress - 10000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFastForward() {
            long progress = mPlayback.getProgress();
            try {
                mPlayback.seekTo(progress + 10000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPlay() {
            Log.d("TEST", "onPlay() - " + mQueueIndex);
            // An empty queue blocks playback, even when search or a car-mode media id has already
            // prepared metadata.
            if (!isReadyToPlay()) {
                return;
            }
            if (mPreparedMedia == null) {
                onPrepare();
            }
            mPlayback.playFromMedia(mPreparedMedia);
            Log.d(TAG, "onPlayFromMediaId: MediaSession active");
        }

        @Override
        public void onSkipToQueueItem(long id) {
            if (mPlaylist != null && mPlaylist.size() > 0) {
                for (MediaSessionCompat.QueueItem item : mPlaylist) {
                    // Queue ids are description hash codes, and each match replays through
                    // onPlayFromMediaId.
                    if (item.getQueueId() == id) {
                        onPlayFromMediaId(item.getDescription().getMediaId(), null);
                    }
                }
            }
        }

        @Override
        public void onPause() {
            mPlayback.pause();
        }

        @Override
        public void onStop() {
            mPlayback.stop();
            mSession.setActive(false);
        }

        public boolean canSkipToNext() {
            // True while a later entry exists. For example, with size 3, index 1 gives 3 > 2,
            // which is true, and index 2 gives 3 > 3, which is false. Auto-advance therefore stops
            // at the last item.
            return mPlaylist.size() > mQueueIndex + 1;
        }

        @Override
        public void onSkipToNext() {
            if (mPlaylist.isEmpty()) {
                return;
            }
            // Wraps to the start. For example, with size 3 and index 2, the index becomes 3 % 3 =
            // 0. Clearing the prepared media makes onPlay prepare the new entry.
            mQueueIndex = (++mQueueIndex % mPlaylist.size());
            mPreparedMedia = null;
            onPlay();
        }

        public boolean canSkipToPrevious() {
            return mPlaylist.size() > 0 && mQueueIndex > 0;
        }

        @Override
        public void onSetPlaybackSpeed(float speed) {
            mPlayback.setPlaybackSpeed(speed);
        }

        @Override
        public void onSkipToPrevious() {
            // Wraps to the end. For example, with size 3, index 0 becomes 2.
            mQueueIndex = mQueueIndex > 0 ? mQueueIndex - 1 : mPlaylist.size() - 1;
            mPreparedMedia = null;
            onPlay();
        }

        @Override
        public void onSeekTo(long pos) {
            mPlayback.seekTo(pos);
        }

        private boolean isReadyToPlay() {
            return !mPlaylist.isEmpty();
        }

        @Override
        public void onCustomAction(@NonNull String action, Bundle extras) {
            // "close-ad" stops the ad and clears the prepared media so the next play prepares
            // again. The other two actions map to the 10-second seek handlers.
            if (!TextUtils.isEmpty(action) && action.equals("close-ad")) {
                mPlayback.stopAd();
                mPreparedMedia = null;
            } else if (!TextUtils.isEmpty(action) && action.equals("Go back 10 seconds")) {
                onRewind();
            } else if (!TextUtils.isEmpty(action) && action.equals("Skip ahead 10 seconds")) {
                onFastForward();
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.d("TEST", "onPlayFromMediaId() - " + mQueueIndex);
            boolean exists = false;
            // Moves the queue index to the first entry with this media id.
            for (int index = 0; index < mPlaylist.size(); index++) {
                if (mPlaylist.get(index).getDescription().getMediaId().equals(mediaId)) {
                    mQueueIndex = index;
                    exists = true;
                    break;
                }
            }

            // Outside car mode, the id must be in the queue and the entry is prepared from the
            // queue. In car mode, the metadata is loaded from the Auto data directly, whether or
            // not the id is queued.
            if (exists || isCarUiMode()){
                if (isCarUiMode()) {
                    mPreparedMedia = AndroidAutoDataManager.getInstance(AudioService.this).getMediaMetadataCompat(mediaId);
                    mSession.setMetadata(mPreparedMedia);
                    if (!mSession.isActive()) {
                        mSession.setActive(true);
                    }
                    updatePendingIntent();
                } else
                    mPreparedMedia = null;
                onPlay();
            }
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            super.onCommand(command, extras, cb);
            if (cb != null) {
                // Answers any command by returning the current progress, cast to int, as the
                // result code.
                cb.send((int) mPlayback.getProgress(), null);
            }
        }

        @Override
        public void onSetRating(RatingCompat rating) {
            if (mSession != null) {
                // Sets the rating type to none, so the session advertises no rating support.
                mSession.setRatingType(RatingCompat.RATING_NONE);
            }
            super.onSetRating(rating);
        }

        @Override
        public void onSetCaptioningEnabled(boolean enabled) {
            if (mSession != null) {
                mSession.setCaptioningEnabled(enabled);
            }
            super.onSetCaptioningEnabled(enabled);
        }
    }

    /**
     * Receives player events and reaches into the session callback's private queue, index and
     * prepared media to splice ad entries in and out.
     */
    public class MediaPlayerListener extends PlaybackInfoListener {
        private final ServiceManager mServiceManager = new ServiceManager();
        /**
         * The callback's queue index saved while an ad plays, or -1 when nothing is saved.
         */
        private int mQueueIndex = -1;

        MediaPlayerListener() {
        }

        @Override
        public void onAdPlaybackStarted(final MediaMetadataCompat mediaMetadata) {
            Log.d("TEST", "AdsPlayerListener::onAdPlaybackStarted()");
            // Saves the current index and puts the ad at queue position 0 so that it is the
            // current item. The real content is shifted back by one.
            mQueueIndex = mCallback.mQueueIndex;

            mCallback.mQueueIndex = 0;
            mCallback.mPlaylist.add(0, new MediaSessionCompat.QueueItem(mediaMetadata.getDescription(), mediaMetadata.getDescription().hashCode()));
            mCallback.mPreparedMedia = mediaMetadata;

            mSession.setMetadata(mediaMetadata);
            if (!mSession.isActive()) {
                mSession.setActive(true);
            }
            mCallback.updatePendingIntent();
        }

        @Override
        public void onAdPlaybackCompleted(final MediaMetadataCompat mediaMetadata,
                                          final boolean isAdFinished) {
            Log.d("TEST", "AdsPlayerListener::onPlaybackCompleted()");
            // The ad entry is removed and the saved index restored only when an index was saved at
            // ad start. If none was saved, the ad entry stays at position 0.
            if (mQueueIndex >= 0) {
                mCallback.mPlaylist.remove(0);
            }

            if (mQueueIndex >= 0) {
                mCallback.mQueueIndex = mQueueIndex;
                mQueueIndex = -1;
            }

            // When the ad has finished, the returned metadata becomes the prepared media.
            // Otherwise the prepared media is cleared so the next play prepares again.
            mCallback.mPreparedMedia = (isAdFinished) ? mediaMetadata : null;
            mSession.setMetadata(mediaMetadata);
            if (!mSession.isActive()) {
                mSession.setActive(true);
            }
        }

        @Override
        public void onPlaybackCompleted() {
            super.onPlaybackCompleted();
            // Advances only when a later queue entry exists, so the queue does not wrap back to
            // the first item.
            if (mCallback.canSkipToNext())
                mCallback.onSkipToNext();
        }

        @Override
        public void onPlaybackStateChange(PlaybackStateCompat state) {
            // Error states are not published to the session, so clients keep the last good state.
            if (state.getState() != PlaybackStateCompat.STATE_ERROR) {
                mSession.setPlaybackState(state);
            }

            switch (state.getState()) {
                case PlaybackStateCompat.STATE_PLAYING:
                {
                    Log.d("TEST", "MediaPlayerListener::onPlaybackStateChange(STATE_PLAYING)");
                    // Foreground promotion and notification building run on a separate thread.
                    new Thread() {
                        @Override
                        public void run() {
                            mServiceManager.moveServiceToStartedState(state);
                        }
                    }.start();

                    Bundle bundle = state.getExtras();
                    if (bundle != null) {
                        // A duration in the extras triggers the metadata rebuild on its own
                        // thread, because the artwork fetch blocks.
                        long duration = bundle.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
                        new Thread() {
                            @Override
                            public void run() {
                                mCallback.updateMetadataDuration(duration);
                            }
                        }.start();
                    }
                    return;
                }
                case PlaybackStateCompat.STATE_PAUSED:
                {
                    Log.d("TEST", "MediaPlayerListener::onPlaybackStateChange(STATE_PAUSED)");
                    new Thread() {
                        @Override
                        public void run() {
                            mServiceManager.updateNotificationForPause(state);
                        }
                    }.start();
                    return;
                }
                case PlaybackStateCompat.STATE_STOPPED:
                {
                    Log.d("TEST", "MediaPlayerListener::onPlaybackStateChange(STATE_STOPPED)");
                    // Stopping runs synchronously and ends the foreground state and the service.
                    mServiceManager.moveServiceOutOfStartedState(state);
                    return;
                }
                // An error is shown in the notification the same way as a pause.
                case PlaybackStateCompat.STATE_ERROR:
                {
                    Log.d("TEST", "MediaPlayerListener::onPlaybackStateChange(STATE_ERROR)");
                    Log.d("TEST", "MediaPlayerListener::onPlaybackStateChange(STATE_PAUSED)");
                    new Thread() {
                        @Override
                        public void run() {
                            mServiceManager.updateNotificationForPause(state);
                        }
                    }.start();
                }
            }
        }

        /**
         * Keeps the foreground state and the notification in step with playback. The same
         * notification id, 412, is used throughout so each post replaces the last.
         */
        class ServiceManager {

            private void moveServiceToStartedState(PlaybackStateCompat state) {
                Notification notification =
                        mMediaNotificationManager.getNotification(
                                mPlayback.getCurrentMedia(), state, getSessionToken());

                // The service is started as a foreground service once per playing period, and
                // startForeground is then refreshed with each new state.
                if (!mServiceInStartedState) {
                    ContextCompat.startForegroundService(
                            AudioService.this,
                            new Intent(AudioService.this, AudioService.class));
                    mServiceInStartedState = true;
                }

                startForeground(412, notification);
            }

            private void updateNotificationForPause(PlaybackStateCompat state) {
                // Leaves the foreground state but keeps the notification, then reposts it with the
                // paused state.
                stopForeground(false);
                Notification notification =
                        mMediaNotificationManager.getNotification(
                                mPlayback.getCurrentMedia(), state, getSessionToken());
                mMediaNotificationManager.getNotificationManager()
                        .notify(412, notification);
            }

            private void moveServiceOutOfStartedState(PlaybackStateCompat state) {
                // Removes the notification and stops the service. The flag is reset so the next
                // play starts it again.
                stopForeground(true);
                stopSelf();
                mServiceInStartedState = false;
            }
        }
    }
}
