package com.calvabex.androidautodataloader.networkmodel;

import java.util.List;

/**
 * Android Auto feed as Retrofit/Gson reads it: a live streams block and an audio block of podcast
 * categories. Field names are the JSON names.
 */
public class AudioData {

    private Livestreams livestreams;
    private Audio audio;

    public Livestreams getLivestreams() {
        return livestreams;
    }

    public Audio getAudio() {
        return audio;
    }

    /**
     * The live folder: its title and its streams.
     */
    public static class Livestreams {
        private String title;
        private List<Livestream> livestreams;

        public String getTitle() {
            return title;
        }

        public List<Livestream> getLivestreams() {
            return livestreams;
        }
    }

    /**
     * The podcast part: one folder per category.
     */
    public static class Audio {
        private List<Category> categories;

        public List<Category> getCategories() {
            return categories;
        }
    }
}
