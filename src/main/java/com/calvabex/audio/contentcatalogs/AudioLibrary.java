/*
 * Keeps one process-wide catalog of playable audio entries as MediaMetadataCompat records, keyed
 * by media id and kept in insertion order. Entries come from three sources: a live section, live
 * stations, and news content items. A content item whose media list is a JSON array is expanded
 * into one entry per media object. Every entry stores its section id under the disc-number key and
 * a "true"/"false" live flag as the genre string. Station and content entries also store a preroll
 * flag under the year key. Loading a live section or a whole news section clears the catalog
 * first, while single-item adds merge into it. updateDownloadStatus rewrites an existing entry so
 * its URI points at a local file.
 */
package com.calvabex.audio.contentcatalogs;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import com.calvabex.database.ContentTable;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.calvabex.utils.SectionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioLibrary {

    /**
     * Created on the first getInstance call and shared by every later caller.
     */
    private static AudioLibrary audioLibrary = null;

    /**
     * The synchronized wrapper makes each single get, put or clear atomic. LinkedHashMap keeps
     * entries in the order they were first added. Putting an id that already exists replaces its
     * value but keeps its position.
     */
    private final Map<String, MediaMetadataCompat> audioItems = Collections.synchronizedMap(new LinkedHashMap<String, MediaMetadataCompat>());

    private String root = "root";

    private AudioLibrary(){
    }

    public static AudioLibrary getInstance(){
        if (audioLibrary == null){
            audioLibrary = new AudioLibrary();
        }
        return audioLibrary;
    }

    public String getRoot() {
        return root;
    }

    public void setRoot(String root) {
        this.root = root;
    }

    public List<MediaBrowserCompat.MediaItem> getMediaItems() {
        List<MediaBrowserCompat.MediaItem> result = new ArrayList<>();
        // Every entry is flagged playable and none browsable, so callers get a flat list in
        // catalog order.
        for (Map.Entry<String, MediaMetadataCompat> entry : audioItems.entrySet()){
            MediaBrowserCompat.MediaItem item = new MediaBrowserCompat.MediaItem(entry.getValue().getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
            result.add(item);
        }
        return result;
    }

    public MediaMetadataCompat getMetadata(String mediaId){
        return audioItems.get(mediaId);
    }

    // Section local
    public void addLiveAudioSection( SectionHandler.NewsSection section){
        // Replaces the whole catalog with a single entry keyed and played by the section URL.
        audioItems.clear();
        boolean isLiveStream = true;
        // The genre string "true" is what the notification code reads as live audio, so rewind and
        // forward are hidden.
        String category = String.valueOf(isLiveStream);

        // No year key is written here, so getLong on that key returns 0 and preroll counts as not
        // skipped.
        audioItems.put( section.mUrl, new MediaMetadataCompat.Builder()
		        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, section.mUrl)
		        .putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, section.mSectionId)
		        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, section.mLabel)
		        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "")
		        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "")
		        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
		        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, section.mUrl)
		        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, section.mIconUrl)
		        .putString(MediaMetadataCompat.METADATA_KEY_GENRE, category)
		        .build() );
    }

    // Live audio stations
    public void addAudioItem(Station station, boolean noPreroll){
        // The section id comes from the stations model's current section, not from the station.
        // The stream URL serves as both id and URI, and the entry is marked live.
        SectionHandler.NewsSection section = StationsModel.getInstance().getSection();

	    addAudioItem(station.getStreamUrlAndroid(), section.mSectionId,
			    station.getDisplayName(), station.getDescription(),
			    "",0,
			    station.getStreamUrlAndroid(), station.getIconUrl(),noPreroll, true);
    }

	// Section news
	public void addAudioItem(SectionHandler.NewsSection section, ContentTable.ContentItem audio){
		try {
			// With a nonzero media count, the media list must parse as a JSON array of objects.
			// Each element becomes its own entry keyed by its media URL, so a list of three
			// objects yields three entries that share the item's title. Two elements with the same
			// media URL collapse into one entry.
			if (audio.getMediaCount() > 0) {
				JSONArray mediaJSon = new JSONArray(audio.getMediaList());
				for (int i = 0; i < mediaJSon.length(); i++) {
					JSONObject object = mediaJSon.getJSONObject(i);
					if (object != null) {
						String title = audio.getTitle();
						// optString returns "" for a missing key. A missing thumbnail therefore
						// falls back to the section icon, and a missing media URL gives an empty
						// id that the core add drops.
						String thumbnail = object.optString("thumbnail");
						String media = object.optString("media");
						String caption = object.optString("caption");

						if (thumbnail.length() == 0)
							thumbnail = section.mIconUrl;

						addAudioItem(media, section.mSectionId, title, caption, section.mLabel, 0,
								media, thumbnail, false, false);
					}
				}
			}
			else {
				// Without a media list, the item's own URI is the id, and the subtitle is left
				// null.
				String title = audio.getTitle();
				String media = audio.getUri();
				String thumbnail = audio.getIconPath();
				if (thumbnail == null || (thumbnail.length() == 0))
					thumbnail = section.mIconUrl;

				addAudioItem(media, section.mSectionId, title, null, section.mLabel, 0,
						media, thumbnail, false, false);
			}
		}
		catch (JSONException e) {
			// Elements added before a parse error stay in the catalog; the rest of this item's
			// list is skipped.
			e.printStackTrace();
		}
	}

    public void addAudioItem( MediaMetadataCompat audio){
        audioItems.put(audio.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), audio);
    }

    /**
     * Core builder used by every other adder. An empty or null id is ignored. noPreroll is stored
     * under the year key as 1 or 0, and isLiveStream as the genre "true" or "false". An existing
     * id is overwritten.
     */
    public void addAudioItem( String id, long sectionId, String title, String subTitle, String Album, long duration, String uri, String albumArtUri, boolean noPreroll, boolean isLiveStream)
    {
	    if (TextUtils.isEmpty(id)) {
		    return;
	    }
        String category = String.valueOf(isLiveStream);

        audioItems.put( id, new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id)
                .putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, sectionId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, Album)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, uri)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, albumArtUri)
                .putLong(MediaMetadataCompat.METADATA_KEY_YEAR, noPreroll ? 1 : 0)
	            .putString(MediaMetadataCompat.METADATA_KEY_GENRE, category)
                .build() );
    }

	// News section stories
	public void addSectionAudioItems(SectionHandler.NewsSection section, ArrayList<ContentTable.ContentItem> contentList){
		// The catalog ends up holding only this section's stories. Each item has its own try, so a
		// malformed media list skips only that item and the loop moves on.
		clear();
		for (ContentTable.ContentItem content : contentList){
			try {
				if (content.getMediaCount() > 0) {
					JSONArray mediaJSon = new JSONArray(content.getMediaList());
					for (int i=0; i<mediaJSon.length(); i++) {
						JSONObject object = mediaJSon.getJSONObject(i);
						if (object != null) {
							String title = content.getTitle();
							String thumbnail = object.optString("thumbnail");
							String media = object.optString("media");
							String caption = object.optString("caption");

							if (thumbnail.length() == 0)
								thumbnail = section.mIconUrl;

							addAudioItem(media, section.mSectionId, title, caption, section.mLabel, 0,
									media, thumbnail, false, false);
						}
					}
				}
				else {
					String title = content.getTitle();
					String media = content.getUri();
					String thumbnail = content.getIconPath();
					if (thumbnail == null || (thumbnail.length() == 0))
						thumbnail = section.mIconUrl;

					addAudioItem(media, section.mSectionId, title, null, section.mLabel, 0,
							media, thumbnail, false, false);
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

    public void updateDownloadStatus(String mediaId, String localPath){
        MediaMetadataCompat mediaMetadata = audioItems.get(mediaId);
        if (mediaMetadata == null) {
            return;
        }

        // If no local path is given, the URI reverts to the media id, which every adder in this
        // class also uses as the URI. For example, "/x/a.mp3" gives that URI with
        // STATUS_DOWNLOADED, while null or "" gives the id with STATUS_NOT_DOWNLOADED.
        String mediaPath = mediaId;
        long status = MediaDescriptionCompat.STATUS_NOT_DOWNLOADED;
        if ((localPath != null) && (localPath.length() != 0)) {
            mediaPath = localPath;
            status = MediaDescriptionCompat.STATUS_DOWNLOADED;
        }

        // MediaMetadataCompat is immutable, so the entry is rebuilt from the listed keys and
        // stored under the same id, keeping its position in the catalog.
        audioItems.put(mediaId, new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                .putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER))
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE))
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, mediaPath)
                .putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS, status)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI))
                .putString(MediaMetadataCompat.METADATA_KEY_GENRE, String.valueOf(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_GENRE)))
                .build() );
    }

    public void clear(){
        audioItems.clear();
    }
}
