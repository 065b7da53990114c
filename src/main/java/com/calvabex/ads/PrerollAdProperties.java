/*
 * Builds preroll ad settings (a video ad code, an audio ad code and an audio/video flag) from
 * JSON. fromJson parses one JSON string, and getDefaultProperties applies it to the app-wide value
 * from AppConfig. forSection starts from those defaults and overrides them with a section's JSON.
 * Whenever CCPAHelper returns settings, each non-empty code gets the rdp parameter appended once.
 */
package com.calvabex.ads;

import android.text.TextUtils;

import com.calvabex.utils.AppConfig;
import com.calvabex.utils.CCPAHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video and audio preroll ad codes. When CCPA settings exist, each non-empty code gets an "&rdp="
 * parameter added.
 */
public class PrerollAdProperties {

    private String googleCode;
    private String googleAudioCode;
    private boolean googleAdIsAudioVideo;
    private boolean flagExists; //if google_code_is_audio_video field exists in json

    public boolean isGoogleAdIsAudioVideo() {
        return googleAdIsAudioVideo;
    }

    private PrerollAdProperties() { }

    public static PrerollAdProperties getDefaultProperties() {
        return fromJson(AppConfig.getVideoAdUrl());
    }

    /**
     * Returns null for empty input, malformed JSON, or JSON with neither google_code nor
     * google_audio_code. A key that is present yields a code even when its value is an empty
     * string. The flag is true only when google_code_is_audio_video equals 1 and is false when the
     * key is absent.
     */
    public static PrerollAdProperties fromJson(String jsonString) {
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                String code = jsonObject.has("google_code") ? jsonObject.optString("google_code") : null;
                String codeAudio = jsonObject.has("google_audio_code") ? jsonObject.optString("google_audio_code") : null;
                boolean audioVideo;
                boolean flagExists = jsonObject.has("google_code_is_audio_video");
                if (flagExists) {
                    audioVideo = jsonObject.optInt("google_code_is_audio_video") == 1;
                } else {
                    audioVideo = false;
                }
                if (code != null || codeAudio != null) {
                    PrerollAdProperties p = new PrerollAdProperties();
                    p.googleCode = code;
                    p.googleAdIsAudioVideo = audioVideo;
                    p.flagExists = flagExists;
                    p.googleAudioCode = codeAudio;
                    CCPAHelper.Settings settings = CCPAHelper.getSettings();
                    if (settings != null) {
                        // The contains check stops the parameter being appended twice. For
                        // example, "abc" becomes "abc&rdp=" followed by settings.rdpValue, while a
                        // code that already holds "&rdp=" is left alone.
                        if (!TextUtils.isEmpty(p.googleCode) && !p.googleCode.contains("&rdp=")) {
                            p.googleCode += "&rdp=" + settings.rdpValue;
                        }
                        if (!TextUtils.isEmpty(p.googleAudioCode) && !p.googleAudioCode.contains("&rdp=")) {
                            p.googleAudioCode += "&rdp=" + settings.rdpValue;
                        }
                    }
                    return p;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getVideoAdCode() {
        return googleCode;
    }

    public String getAudioAdCode() {
        return googleAudioCode;
    }

    /**
     * Returns null only when the default JSON yields nothing and the section JSON is empty or also
     * yields nothing.
     */
    public static PrerollAdProperties forSection(String sectionAdProperties) {
        PrerollAdProperties defaultProperties = getDefaultProperties();
        if (!TextUtils.isEmpty(sectionAdProperties)) {
            PrerollAdProperties sectionProperties = fromJson(sectionAdProperties);
            if (sectionProperties != null) {
                if (defaultProperties == null) {
                    defaultProperties = new PrerollAdProperties();
                }
                // A section code replaces the default only when it is non-empty, so an empty
                // section code keeps the default one.
                if (!TextUtils.isEmpty(sectionProperties.googleCode)) {
                    defaultProperties.googleCode = sectionProperties.googleCode;
                }
                if (!TextUtils.isEmpty(sectionProperties.googleAudioCode)) {
                    defaultProperties.googleAudioCode = sectionProperties.googleAudioCode;
                }
                // The flag is copied only if the section JSON contained the key, so a section
                // without it keeps the default's value.
                if (sectionProperties.flagExists) {
                    defaultProperties.googleAdIsAudioVideo = sectionProperties.googleAdIsAudioVideo;
                }
                // Repeats the rdp step on the merged codes; the contains check leaves codes that
                // fromJson already tagged unchanged.
                CCPAHelper.Settings settings = CCPAHelper.getSettings();
                if (settings != null) {
                    if (!TextUtils.isEmpty(defaultProperties.googleCode) && !defaultProperties.googleCode.contains("&rdp=")) {
                        defaultProperties.googleCode += "&rdp=" + settings.rdpValue;
                    }
                    if (!TextUtils.isEmpty(defaultProperties.googleAudioCode) && !defaultProperties.googleAudioCode.contains("&rdp=")) {
                        defaultProperties.googleAudioCode += "&rdp=" + settings.rdpValue;
                    }
                }
            }
        }
        return defaultProperties;
    }
}
