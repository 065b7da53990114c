package com.calvabex.androidautodataloader.networkmodel;

/**
 * One live stream of the Android Auto feed (same field names as the stations feed).
 */
public class Livestream {

    private String displayName;
    private String description;
    private String streamUrlAndroid;
    private String iconUrl;

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public String getStreamUrlAndroid() {
        return streamUrlAndroid;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
