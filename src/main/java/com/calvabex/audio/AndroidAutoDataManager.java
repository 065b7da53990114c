/*
 * Builds, once per process, a browse tree from saved audio data: a LinkedHashMap from browsable
 * folder items to the playable metadata listed inside each folder. The private constructor loads
 * the saved AudioData through AndroidAutoDataLoader and then fills the map. The live-stream folder
 * goes in first, followed by one folder per podcast category, so insertion order sets the folder
 * order. getLiveAudioData returns the map itself. getMediaMetadataCompat and
 * getMediaMetadataCompatForSearchQuery scan every folder's list in that same order to match items
 * by media ID. All state is static and shared by the single instance that getInstance creates on
 * its first call.
 */
package com.calvabex.audio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import com.calvabex.androidautodataloader.businessmodel.AndroidAutoDataLoader;
import com.calvabex.androidautodataloader.networkmodel.AudioData;
import com.calvabex.androidautodataloader.networkmodel.Category;
import com.calvabex.androidautodataloader.networkmodel.Content;
import com.calvabex.androidautodataloader.networkmodel.Livestream;
import com.calvabex.androidautodataloader.networkmodel.MultimediaItem;
import com.calvabex.mflib_common.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class AndroidAutoDataManager {
    /**
     * Static context set by the constructor; preparePodcasts uses it to decode the bundled icon
     * resource.
     */
    private static Context mContext = null;

    /**
     * Declared as HashMap but built as LinkedHashMap, so folders iterate in insertion order. That
     * order decides which entry the lookups below return first when two entries share a media ID.
     */
    private static HashMap<MediaBrowserCompat.MediaItem, ArrayList<MediaMetadataCompat>> mainAudioData = new LinkedHashMap<>();

    /**
     * Saved data read once in the constructor; when it is null, both prepare methods add nothing
     * and the map stays empty.
     */
    private static AudioData audioData;

    private static AndroidAutoDataManager androidAutoDataManager;


    /**
     * Root ID and client package names offered to other code; this class's own methods do not read
     * them.
     */
    public static String ROOT = "auto";
    public static String CLIENT_GEARHEAD = "com.google.android.projection.gearhead";
    public static String CLIENT_GEARHEAD_SIMULATOR = "com.google.android.autosimulator";
    public static String TOP_PARENT = "HOME";


    /**
     * Order matters here: audioData must be assigned before the prepare calls, and
     * prepareLiveAudios runs first so the live folder becomes the map's first entry.
     */
    private AndroidAutoDataManager(Context mContext) {
        this.mContext = mContext;

        AndroidAutoDataLoader androidAutoDataLoader = new AndroidAutoDataLoader(mContext);

        audioData = androidAutoDataLoader.getSavedData();

        prepareLiveAudios();
        preparePodcasts();

    }
    /**
     * Creates the instance lazily; the Context only counts on the first call, so later callers get
     * the tree built from that first context and the data saved at that time.
     */
    public static AndroidAutoDataManager getInstance(Context mContext){
        if(androidAutoDataManager == null){
            androidAutoDataManager = new AndroidAutoDataManager(mContext);
        }
        return androidAutoDataManager;
    }


    /**
     * Adds one browsable folder, named by the livestreams section title, that holds one playable
     * entry per stream.
     */
    private void prepareLiveAudios(){

        if(audioData!=null) {
            // The section title serves as the folder's media ID and title, and is also written
            // into each stream's ALBUM.
            String title = audioData.getLivestreams().getTitle();
            // GENRE holds the string "true" on live folders and streams, while podcast folders and
            // entries carry "false", so the genre key works as a live flag.
            MediaMetadataCompat metadataCompat = new MediaMetadataCompat.Builder()

                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, title)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadataCompat.METADATA_KEY_GENRE, String.valueOf(true))
                    .build();

            MediaBrowserCompat.MediaItem mLiveAudio =
                    new MediaBrowserCompat.MediaItem(metadataCompat.getDescription(),
                            MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);

            List<Livestream> streams = audioData.getLivestreams().getLivestreams();

            ArrayList<MediaMetadataCompat> liveAudioList = new ArrayList<>();
            for(Livestream streamData : streams) {
                // A stream's display name is its media ID, which is what the lookup and search
                // methods match against; two streams with the same display name get the same ID,
                // and lookups return the first.
                MediaMetadataCompat mMetadataCompat = new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, streamData.getDisplayName())
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, streamData.getDisplayName())
                        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, streamData.getDescription())
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, title)
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, streamData.getStreamUrlAndroid())
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, streamData.getIconUrl())
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
                        .putString(MediaMetadataCompat.METADATA_KEY_GENRE, String.valueOf(true))
                        .build();
                liveAudioList.add(mMetadataCompat);
            }
            mainAudioData.put(mLiveAudio, liveAudioList);
        }

    }




    /**
     * Adds one browsable folder per audio category, in data order, each holding one playable entry
     * per content item.
     */
    private void preparePodcasts(){
        // bm is declared outside the loop and decoded again for every category that lacks an icon
        // URI.
        Bitmap bm = null;
        if(audioData!=null) {
            for(Category category : audioData.getAudio().getCategories()) {
                String title  = category.getLabel();
                MediaMetadataCompat.Builder metadataBuilder =
                        new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, title)
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, category.getDescription())
                        .putString(MediaMetadataCompat.METADATA_KEY_GENRE, String.valueOf(false));


                // A category with a null or empty icon URI gets the bundled app icon as a bitmap;
                // otherwise only the URI is stored, for the browser to load.
                if(TextUtils.isEmpty(category.getIconUri())) {
                    bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.app_icon);
                    metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON,
                                bm);
                } else {
                    metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
                            category.getIconUri());
                }
                MediaMetadataCompat metadataCompat = metadataBuilder.build();


                MediaBrowserCompat.MediaItem mPodCasts =
                        new MediaBrowserCompat.MediaItem(metadataCompat.getDescription(),
                                MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);

                List<Content> podcasts = category.getContent();

                ArrayList<MediaMetadataCompat> podcastList = new ArrayList<>();
                for(Content podcasterData : podcasts) {
                    // Media URI and album art come from the first multimedia entry only; the title
                    // doubles as the media ID, and the description fills both subtitle and album.
                    MediaMetadataCompat mMetadataCompat = new MediaMetadataCompat.Builder()
                            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, podcasterData.getTitle())
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, podcasterData.getTitle())
                            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, podcasterData.getDescription())
                            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, ((MultimediaItem) podcasterData.getMultimedia().get(0)).getMedia())
                            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, ((MultimediaItem) podcasterData.getMultimedia().get(0)).getThumbnail())
                            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, podcasterData.getDescription())
                            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
                            .putString(MediaMetadataCompat.METADATA_KEY_GENRE, String.valueOf(false))
                            .build();
                    podcastList.add(mMetadataCompat);
                }
                mainAudioData.put(mPodCasts, podcastList);
            }

        }
    }


    /**
     * Returns the live map itself, not a copy, so changes a caller makes alter what the lookups
     * see; it holds the category folders as well as the live one.
     */
    public HashMap<MediaBrowserCompat.MediaItem, ArrayList<MediaMetadataCompat>> getLiveAudioData(){
        return mainAudioData;
    }


    /**
     * Linear scan over all folders in insertion order that returns the first entry whose media ID
     * equals media_id, or null when none does. Folder items themselves are not searched, so a
     * folder's own ID yields null.
     */
    public MediaMetadataCompat getMediaMetadataCompat(String media_id){

        for (ArrayList<MediaMetadataCompat> list : mainAudioData.values()) {
            for (MediaMetadataCompat metadata : list) {
                if (metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID).equals(media_id)) {
                    return metadata;
                }
            }
        }

        return null;
    }
    /**
     * Case-insensitive substring match on media IDs: for example, "news" becomes "NEWS" and
     * matches the ID "Morning News". Results keep folder-then-entry order, and a null or empty
     * query returns an empty list rather than every item.
     */
    public ArrayList<MediaMetadataCompat> getMediaMetadataCompatForSearchQuery(String searchString){
        ArrayList<MediaMetadataCompat> mediaMetadataCompatSearchList = new ArrayList<>();
        if(TextUtils.isEmpty(searchString)){
            return mediaMetadataCompatSearchList;
        }
        for (ArrayList<MediaMetadataCompat> list : mainAudioData.values()) {
            for (MediaMetadataCompat metadata : list) {
                String mediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID).toUpperCase();
                searchString = searchString.toUpperCase();
                if (mediaId.contains(searchString) ||
                        mediaId.startsWith(searchString) || mediaId.endsWith(searchString)) {
                    mediaMetadataCompatSearchList.add(metadata);
                }
            }
        }

        return mediaMetadataCompatSearchList;
    }

}
