/*
 * Parses a JSON string of native ad settings into ad slot positions, ad unit codes, and two on/off
 * switches with their targets. A shared instance is built lazily from the app-wide AppConfig JSON.
 * sectionOverride builds a fresh object that starts from those same app-wide values and then
 * layers a section's JSON on top. Callers ask canInsertAtIndex, canShowNativoAds and canShowFbAds
 * before using the matching codes or URLs.
 */
package com.calvabex.ads;

import android.text.TextUtils;

import com.calvabex.utils.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeAdProperties {

    private int[] sectionContentIndexes;
    private int[] sectionContentIndxesLandscape;
    private String dfpCode;
    private String dfpCodeSold;
    private String dfpSectionContentCode;

    private boolean nativoShowAds;
    private String nativoSectionUrl;

    private boolean fbShowAds;
    private String fbSectionContentPid;

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static NativeAdProperties nativeAdProperties;

    private NativeAdProperties() {
        readProperties(AppConfig.getNativeAds());
    }

    /**
     * A field changes only for a non-empty string or the value "1", so a missing or empty key
     * keeps whatever an earlier call set. The flags can be turned on here but never back off. Any
     * exception, such as malformed JSON, is printed and stops parsing, and fields already set in
     * this call keep their values.
     */
    private void readProperties(String jsonString) {
        try {
            if (!TextUtils.isEmpty(jsonString)) {
                JSONObject jsonObject = new JSONObject(jsonString);
                JSONArray jsonArray = jsonObject.optJSONArray("section_content_indexes");
                if (jsonArray != null && jsonArray.length() > 0) {
                    sectionContentIndexes = new int[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // The cast requires each entry to be a JSON integer; a value such as 2.5
                        // or "3" throws and ends parsing here.
                        sectionContentIndexes[i] = (int) jsonArray.get(i);
                    }
                }

                String code = jsonObject.optString("dfp_code");
                if (code.length() > 0) {
                    dfpCode = code;
                }

                String codeSold = jsonObject.optString("dfp_code_sold");
                if (codeSold.length() > 0) {
                    dfpCodeSold = codeSold;
                }

                String codeSectionContent = jsonObject.optString("dfp_section_content_code");
                if (codeSectionContent.length() > 0) {
                    dfpSectionContentCode = codeSectionContent;
                }

                // Nativo Ads
                String nativoShow = jsonObject.optString("nativo_show_ads");
                if (nativoShow.equals("1")) {
                    nativoShowAds = true;
                }

                String nativoUrl = jsonObject.optString("nativo_section_url");
                if (nativoUrl.length() > 0) {
                    nativoSectionUrl = nativoUrl;
                }

                String fbShow = jsonObject.optString("fb_show_ads");
                if (fbShow.equals("1")) {
                    fbShowAds = true;
                }

                String fbPid = jsonObject.optString("fb_android_section_content_pid");
                if (fbPid.length() > 0) {
                    fbSectionContentPid = fbPid;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static NativeAdProperties getInstance() {
        if (nativeAdProperties == null) {
            nativeAdProperties = new NativeAdProperties();
        }
        return nativeAdProperties;
    }

    /**
     * The new object's constructor first loads the app-wide JSON, then the section JSON overrides
     * it. For example, app-wide dfp_code "A" with section dfp_code "B" gives "B", while a section
     * without dfp_code keeps "A". Nothing on this instance is read or changed.
     */
    public NativeAdProperties sectionOverride(String json) {
        NativeAdProperties p = new NativeAdProperties();
        p.readProperties(json);
        return p;
    }

    public String getDfpCode() {
        return dfpCode;
    }

    public String getDfpCodeSold() {
        return dfpCodeSold;
    }

    public String getDfpSectionContentCode() {
        return dfpSectionContentCode;
    }

    public boolean canShowFbAds() {
        // True only when fb_show_ads was "1" and a non-empty placement id was read.
        return fbShowAds && fbSectionContentPid != null && fbSectionContentPid.length() > 0;
    }

    public String getFbSectionContentPid() {
        return fbSectionContentPid;
    }

    public boolean canShowNativoAds() {
        return nativoShowAds && nativoSectionUrl != null && nativoSectionUrl.length() > 0;
    }

    public String getNativoSectionUrl() {
        return nativoSectionUrl;
    }

    public int[] getSectionContentIndexes() {
        return sectionContentIndexes;
    }

    public int[] getSectionContentIndxesLandscape() {
        return sectionContentIndxesLandscape;
    }

    /**
     * Linear scan: with indexes [3, 8], index 8 gives true and 4 gives false. With no parsed
     * indexes it is always false.
     */
    public boolean canInsertAtIndex(int index) {
        if (sectionContentIndexes != null) {
            for (int i : sectionContentIndexes) {
                if (i == index) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean canInsertAds() {
        return sectionContentIndexes != null && sectionContentIndexes.length > 0;
    }
}
