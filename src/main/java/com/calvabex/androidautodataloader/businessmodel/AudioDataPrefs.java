/*
 * Stores, reads back and removes one AudioData object as a Gson JSON string under a single key of
 * a private preferences file. A saved feed therefore survives restarts, and each save overwrites
 * the previous one.
 */
package com.calvabex.androidautodataloader.businessmodel;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvabex.androidautodataloader.networkmodel.AudioData;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Keeps the last downloaded Android Auto feed in SharedPreferences as JSON.
 */
public class AudioDataPrefs {

    private static final String PREFS_NAME = "AndroidAutoAudioData";
    private static final String KEY_AUDIO_DATA = "audio_data";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void saveAudioData(Context context, AudioData audioData) {
        // apply() writes in the background, so this returns before the file is written.
        getPrefs(context).edit().putString(KEY_AUDIO_DATA, new Gson().toJson(audioData)).apply();
    }

    /**
     * Null when nothing is saved or the saved text no longer parses.
     */
    public static AudioData getSavedAudioData(Context context) {
        String json = getPrefs(context).getString(KEY_AUDIO_DATA, null);
        if (json == null) {
            return null;
        }
        try {
            return new Gson().fromJson(json, AudioData.class);
        } catch (JsonParseException e) {
            // Only parse errors are caught; the unreadable text stays stored until the next save
            // or delete.
            e.printStackTrace();
            return null;
        }
    }

    public static void deleteSavedAudioData(Context context) {
        getPrefs(context).edit().remove(KEY_AUDIO_DATA).apply();
    }
}
