/*
 * Holds the URLs, title and keys describing one video, set through the two-argument constructor or
 * one field at a time. Most setters return the object for chaining, but the video URL and title
 * setters return nothing. Only the ad tag setter changes its input, appending a restricted data
 * processing parameter taken from the shared CCPA settings.
 */
package com.calvabex.exoplayer;

import android.text.TextUtils;

import com.calvabex.utils.CCPAHelper;

public class VideoInfo
{
    private String mVideoUrl;
    private String mVideoTitle;
    private String mCaptionsUrl;
    private String mThumbnailUrl;
    private String mAdTagUrl;
    private String mAssetKey;
    private String mApiKey;


    public VideoInfo() {}

    public VideoInfo(String url, String title)
    {
        this.mVideoUrl = url;
        this.mVideoTitle = title;
    }


    public void setVideoUrl(String url) {this.mVideoUrl = url;}
    public void setVideoTitle(String title) {this.mVideoTitle = title;}
    public String getVideoUrl() {return this.mVideoUrl;}
    public String getVideoTitle() {return this.mVideoTitle;}

    public String getCaptionsUrl() {return this.mCaptionsUrl;}
    public VideoInfo setCaptionsUrl(String captionsUrl) {this.mCaptionsUrl = captionsUrl; return this;}

    public String getThumbnailUrl() {return this.mThumbnailUrl;}
    public VideoInfo setThumbnailUrl(String thumbnailUrl) {this.mThumbnailUrl = thumbnailUrl; return this;}

    public String getAdTagUrl() {return this.mAdTagUrl;}
    public VideoInfo setAdTagUrl(String adTagUrl)
    {
        // A null or empty tag is stored as it is and never gets the flag.
        if (!TextUtils.isEmpty(adTagUrl))
        {
            // Append the CCPA restricted data processing flag unless the tag already carries one
            CCPAHelper.Settings settings = CCPAHelper.getSettings();
            // When no settings are available, the tag is stored unchanged.
            if (settings != null && !adTagUrl.contains("&rdp="))
            {
                adTagUrl = adTagUrl + "&rdp=" + settings.rdpValue;
            }
        }

        this.mAdTagUrl = adTagUrl;
        return this;
    }

    /**
     * The asset and API keys, like the captions and thumbnail URLs, are stored exactly as given,
     * without checks.
     */
    public String getAssetKey() {return this.mAssetKey;}
    public VideoInfo setAssetKey(String assetKey) {this.mAssetKey = assetKey; return this;}

    public String getApiKey() {return this.mApiKey;}
    public VideoInfo setApiKey(String apiKey) {this.mApiKey = apiKey; return this;}
}
