/*
 * Builds media descriptions from JSON. fromJsonArray parses a JSON array string and passes the
 * object at one index to fromJson. fromJson maps the type text to a MediaType constant and copies
 * the thumbnail, media and caption strings. Callers read the result only through the getters.
 */
package com.calvabex.database;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaItem {
    /**
     * Retention is SOURCE, so this annotation only marks ints for tooling; at runtime type is a
     * plain int holding one of these constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MediaType {
        int PHOTO = 2;
        int VIDEO = 3;
        int AUDIO = 4;
    }

    String caption;
    @MediaType int type;
    String mediaUrl;
    String thumbnailUrl;

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getCaption() {
        return caption;
    }

    public int getType() {
        return type;
    }

    // gets a MediaItem from single json array-value string
    public static MediaItem fromJsonArray(String strMediaArray, int index) {
        MediaItem mItem = null;
        try {
            JSONArray media = new JSONArray(strMediaArray);
            int len = media.length();
            // An index outside 0..len-1 leaves mItem null, as does any parse failure caught below,
            // so callers must check for null.
            if(index >=0 && index < len) {
                JSONObject jsonMediaItem = media.getJSONObject(index);
                mItem = fromJson(jsonMediaItem);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return mItem;
    }

    public static MediaItem fromJson(JSONObject jMedia) {
        MediaItem mItem = new MediaItem();
        String jType;
        jType = jMedia.optString("type");
        switch (jType) {
            case "photo":
                mItem.type = MediaType.PHOTO;
                break;
            case "video":
                mItem.type = MediaType.VIDEO;
                break;
            case "audio":
                mItem.type = MediaType.AUDIO;
                break;
            // A missing or unrecognised type text falls back to PHOTO instead of failing.
            default:
                mItem.type = MediaType.PHOTO;
                break;
        }
        mItem.thumbnailUrl = jMedia.optString("thumbnail");
        mItem.mediaUrl = jMedia.optString("media");
        mItem.caption = jMedia.optString("caption");
        return mItem;
    }
}
