package com.calvabex.audio;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;

import com.calvabex.mflib_common.R;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.calvabex.utils.UserPrefs;

import java.util.ArrayList;

/**
 * Decides what live radio starts by itself when the app opens: the user's first station in My
 * Stations, when the app offers the setting and the user turned it on.
 */
public class AudioAutoStartHelper {

    /**
     * The app must offer the setting (bool enableAutoPlayRadioOnAppStart) and the user must have
     * switched it on.
     */
    public static boolean isAutoPlayEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.enableAutoPlayRadioOnAppStart)
                && UserPrefs.isLiveAudioAutoPlayEnabled();
    }

    /**
     * Metadata of the station to start, in the form AudioLibrary gives stations (media id and URI =
     * stream URL, disc number = stations section id, genre "true" = live). Null when autoplay is
     * off, the app has no stations section or My Stations is empty. May download the stations
     * feed, so it must not run on the UI thread.
     */
    public static MediaMetadataCompat getAudioMetaData(Context context) {
        if (!isAutoPlayEnabled(context)) {
            return null;
        }
        StationsModel stationsModel = StationsModel.getInstance();
        if (stationsModel == null) {
            return null;
        }
        ArrayList<Station> favorites = stationsModel.getStationsListImmediate().getFavoriteStationsList();
        if (favorites == null || favorites.isEmpty()) {
            return null;
        }
        Station station = favorites.get(0);
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, station.getStreamUrlAndroid())
                .putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, stationsModel.getSection().mSectionId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, station.getDisplayName())
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, station.getDescription())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "")
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, station.getStreamUrlAndroid())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, station.getIconUrl())
                .putLong(MediaMetadataCompat.METADATA_KEY_YEAR, 0)
                .putString(MediaMetadataCompat.METADATA_KEY_GENRE, String.valueOf(true))
                .build();
    }
}
