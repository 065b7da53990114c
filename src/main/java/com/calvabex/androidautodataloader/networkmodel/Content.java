package com.calvabex.androidautodataloader.networkmodel;

import java.util.List;

/**
 * One episode of a category. Its first multimedia entry gives the audio and the artwork.
 */
public class Content {

    private String title;
    private String description;
    private List<MultimediaItem> multimedia;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public List<MultimediaItem> getMultimedia() {
        return multimedia;
    }
}
