package com.calvabex.androidautodataloader.networkmodel;

/**
 * A media file of an episode with its thumbnail.
 */
public class MultimediaItem {

    private String media;
    private String thumbnail;

    public String getMedia() {
        return media;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
