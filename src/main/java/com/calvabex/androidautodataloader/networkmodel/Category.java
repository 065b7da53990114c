package com.calvabex.androidautodataloader.networkmodel;

import java.util.List;

/**
 * A podcast category of the Android Auto feed; its content entries are the episodes.
 */
public class Category {

    private String label;
    private String description;
    private String iconUri;
    private List<Content> content;

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUri() {
        return iconUri;
    }

    public List<Content> getContent() {
        return content;
    }
}
