/*
 * Requests pre-roll ads through the IMA SDK for a given media item and hands the resulting ad
 * media to an ImaAdListener for playback. requestAd picks ad tags from the media's section. The
 * SDK then calls onAdsManagerLoaded or onAdError; the manager is started on LOADED and destroyed
 * on ALL_ADS_COMPLETED. The SDK plays ads through the inner ImaVideoAdPlayer, whose playAd routes
 * each ad by MIME type to the listener's video or audio path. A video request that carries an
 * audio tag gets one retry with that audio tag when an ad error occurs, instead of reporting
 * failure.
 */
package com.calvabex.audio;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.calvabex.ads.PrerollAdProperties;
import com.calvabex.presenter.ImaAdListener;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.nativo.sdk.ntvutils.ReflectionUtil;

public class AudioAdsPlayerManager implements AdsLoader.AdsLoadedListener, AdErrorEvent.AdErrorListener
{
    private static final String LOG_TAG = "TEST";

    /**
     * Media item of the last requestAd call, returned by getMediaMetadataCompat.
     */
    private MediaMetadataCompat mediaMetadataCompat;
    private final AdsLoader adsLoader;
    /**
     * Last request sent; onAdError reads its audioAdCode extra to decide on the fallback, and it
     * is set to null once an error is reported.
     */
    private AdsRequest adsRequest = null;
    /**
     * Current manager; a newly loaded one replaces it after the old one is destroyed, and it is
     * null again after all ads complete.
     */
    private AdsManager adsManager;

    /**
     * Empty until an ad event carrying an ad arrives, so a video ad played before that receives an
     * empty URL.
     */
    private String clickThroughUrl = "";
    /**
     * Reported in progress updates and cleared when all ads complete.
     */
    private AdMediaInfo currentAd;

    /**
     * Callbacks the SDK registers through ImaVideoAdPlayer; pauseAd and sendProgressUpdate notify
     * each one of them.
     */
    private final List<VideoAdPlayer.VideoAdPlayerCallback> callbacks = new ArrayList<>();
    private final ImaAdListener onAudioAdReadyListener;
    private final ImaSdkFactory imaSdkFactory;


    /**
     * One AdsLoader is created per instance and reused for every request; its display container
     * wraps an AdView, while the actual playback is handed to the listener from playAd.
     */
    public AudioAdsPlayerManager(Context context, ImaAdListener listener) {

        onAudioAdReadyListener = listener;

        // Create an AdsLoader.
        ImaVideoAdPlayer videoAdPlayer = new ImaVideoAdPlayer();
        imaSdkFactory = ImaSdkFactory.getInstance();
        ImaSdkSettings adLoaderSdkSettings = ImaSdkFactory.getInstance().createImaSdkSettings();
        adsLoader = imaSdkFactory.createAdsLoader(
                context,
                adLoaderSdkSettings,
                ImaSdkFactory.createAdDisplayContainer(new AdView(context),
                        videoAdPlayer));
        // Add listeners for when ads are loaded and for errors.
        adsLoader.addAdsLoadedListener(this);
        adsLoader.addAdErrorListener(this);
    }
    /**
     * Returns true only when a request was sent. It returns false when the section yields no ad
     * properties or both tags are empty. The section comes from the DISC_NUMBER key, and an
     * unknown section falls back to the default properties.
     */
    public boolean requestAd(MediaMetadataCompat mediaMetadataCompat) {
        this.mediaMetadataCompat = mediaMetadataCompat;
        Log.d(LOG_TAG, "AudioAdsPlayerManager.requestAd()");
        long sectionId = mediaMetadataCompat.getLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER);
        SectionHandler.NewsSection section = SectionHandler.getSection(sectionId);
        String videoAdTag = null;
        String audioAdTag = null;
        boolean adIsVideo = false;

        PrerollAdProperties adProperties;
        if (section == null) {
            adProperties = PrerollAdProperties.getDefaultProperties();
        } else {
            adProperties = PrerollAdProperties.forSection(section.mPrerollAdUrl);
        }
        if (adProperties == null) {
            return false;
        }
        //first check for video ad tag
        adIsVideo = adProperties.isGoogleAdIsAudioVideo();
        videoAdTag = adProperties.getVideoAdCode();
        //now check for audio ad tag
        audioAdTag = adProperties.getAudioAdCode();
        // The video tag takes priority: when it is present, it is the ad tag URL. If the
        // properties say the ad is not audio/video and an audio tag exists, that audio tag goes
        // along as the audioAdCode extra for the fallback. For example, with video tag V, audio
        // tag A and flag false, V is requested with A attached; with flag true, V is requested
        // alone.
        if (!TextUtils.isEmpty(videoAdTag) )
        {
            adsRequest = imaSdkFactory.createAdsRequest();
            Log.d(LOG_TAG, "AudioAdsPlayerManager.requestAd()... requesting now...");
            if(!adIsVideo
                    && !TextUtils.isEmpty(audioAdTag)) {
                adsRequest.setExtraParameter("audioAdCode", audioAdTag);
            }
            adsRequest.setAdTagUrl(videoAdTag);
            adsLoader.requestAds(adsRequest);
            return true;
        } else if (!TextUtils.isEmpty(audioAdTag)) {
            Log.d(LOG_TAG, "AudioAdsPlayerManager.requestAd()... requesting now...");
            adsRequest = imaSdkFactory.createAdsRequest();
            adsRequest.setAdTagUrl(audioAdTag);
            adsLoader.requestAds(adsRequest);
            return true;
        }
        return false;
    }
    /**
     * Replaces adsRequest with a request that has no audioAdCode extra, so if the fallback fails
     * too, the error reaches the listener instead of triggering another retry.
     */
    private void requestFallbackAudioAd(String audioAdTag) {
        adsRequest = imaSdkFactory.createAdsRequest();
        adsRequest.setAdTagUrl(audioAdTag);
        adsLoader.requestAds(adsRequest);
    }


    public MediaMetadataCompat getMediaMetadataCompat(){
        return mediaMetadataCompat;
    }

    // AdsLoadedListener implementation.
    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        Log.d(LOG_TAG, "AudioAdsPlayerManager::onAdsManagerLoaded()");
            // Ads were successfully loaded, so get the AdsManager instance. AdsManager has
            // events for ad playback and errors.
            if (adsManager != null) {
                // The previous manager is destroyed before the reference is replaced, so it is not
                // left running alongside the new one.
                adsManager.destroy();
            }
            adsManager = adsManagerLoadedEvent.getAdsManager();

            // Attach event and error event listeners.
            adsManager.addAdEventListener(event -> {
                Log.d(LOG_TAG, "AudioAdsPlayerManager::onAdsManagerLoaded()" + "onAdEvent" + event.getType());
                // Refreshed on every ad event that carries an ad, so playAd passes the
                // click-through URL of the most recent ad.
                if (event.getAd() != null) {
                    clickThroughUrl = getClickThroughUrl(event.getAd());
                }
                switch (event.getType()) {
                    case LOADED:
                        // AdEventType.LOADED will be fired when ads are ready to be played.
                        // AdsManager.start() begins ad playback. This method is ignored for VMAP or
                        // ad rules playlists, as the SDK will automatically start executing the
                        // playlist.
                        adsManager.start();
                        break;
                    // Clearing the manager and current ad leaves nothing for the next
                    // onAdsManagerLoaded to destroy.
                    case ALL_ADS_COMPLETED:
                        if (adsManager != null) {
                            adsManager.destroy();
                            adsManager = null;
                            currentAd = null;
                        }
                        break;
                    default:
                        break;
                }
            });
            // The event listener is attached before init, so the LOADED event reaches it and start
            // is called.
            adsManager.init();
    }
    /**
     * Empty container given to the ad display container; onLayout does nothing, so any children
     * are never positioned.
     */
    private class AdView extends ViewGroup {

        public AdView(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            //Ignore
        }
    }

    // AdErrorListener implementation.
    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        Log.d(LOG_TAG, "AudioAdsPlayerManager::onAdError()");
            // Something went wrong loading or playing the ad. Fall back to the audio ad
            // if one was queued, otherwise report the error.
            boolean handled = false;
            // The extra is only present on requests that requestAd built with both tags, so at
            // most one fallback is tried per original request.
            if (adsRequest != null) {
                String audioAdTag = adsRequest.getExtraParameter("audioAdCode");
                if (!TextUtils.isEmpty(audioAdTag)) {
                    //load audio ad instead
                    handled = true;
                    requestFallbackAudioAd(audioAdTag);
                }
            }
            // A reported error clears adsRequest; until the next requestAd call, any further error
            // is also reported, with no fallback.
            if(!handled) {
                 onAudioAdReadyListener.onAdError(adErrorEvent);
                adsRequest = null;
            }
    }
    /**
     * Derives the MIME type from the URL's file extension: a URL ending in .mp4 gives video/mp4,
     * while a missing or unknown extension gives null.
     */
    private String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }
    /**
     * Reads the click-through URL by reflection through ReflectionUtil; on IllegalAccessException
     * it prints the trace and returns the empty string.
     */
    private String getClickThroughUrl(Ad ad) {
        String clickThroughUrl = "";
        try {
            // read the SDK's private click-through field by reflection
            Field field = ReflectionUtil.getFieldByName("clickThroughUrl", ad);
            field.setAccessible(true);
            clickThroughUrl = (String) field.get(ad);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return clickThroughUrl;
    }
    /**
     * VideoAdPlayer driven by the SDK; it plays no media itself but forwards playAd to the
     * listener, while loadAd, stopAd and release only log.
     */
    class ImaVideoAdPlayer implements VideoAdPlayer {
        @Override
        public void loadAd(AdMediaInfo adMediaInfo, AdPodInfo adPodInfo)
        {
            Log.d(LOG_TAG, "ImaVideoAdPlayer::loadAd()");

        }

        @Override
        public void playAd(AdMediaInfo adMediaInfo) {
            Log.d(LOG_TAG, "ImaVideoAdPlayer::playAd()" + adMediaInfo.getUrl());
            // A null MIME type, or one that is neither video nor audio, is reported as an error
            // with a null event. Video goes to the listener with the current clickThroughUrl, but
            // in the background it is dropped without any call. Audio goes straight to the
            // listener.
            String mimeType = getMimeType(adMediaInfo.getUrl());
            if(mimeType==null)
            {
                onAudioAdReadyListener.onAdError(null);
            } else if (mimeType.startsWith("video")) {
                if (onAudioAdReadyListener != null) {
                    //we should only present ads if app is in foreground
                    if(MFApp.isAppForegrounded()) {
                        onAudioAdReadyListener.playVideoAd(adMediaInfo, clickThroughUrl);
                    }
                }
            } else if(mimeType.startsWith("audio")) {
                if (onAudioAdReadyListener != null) {
                    onAudioAdReadyListener.playAudioAd(adMediaInfo);
                }
            } else {
                onAudioAdReadyListener.onAdError(null);
            }
        }

        @Override
        public void pauseAd(AdMediaInfo adMediaInfo) {
            Log.d(LOG_TAG, "ImaVideoAdPlayer::pauseAd()");
            // This method is called if there are multiple
            // ads, for example, an ad pod, and the second ad is paused.
            for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                callback.onPause(adMediaInfo);
            }
        }

        @Override
        public void stopAd(AdMediaInfo adMediaInfo) {
            Log.d(LOG_TAG, "ImaVideoAdPlayer::stopAd()");

        }

        @Override
        public void release() {
            Log.d(LOG_TAG, "ImaVideoAdPlayer::release()");
        }

        @Override
        public void addCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback)
        {
            Log.d(LOG_TAG, "ImaVideoAdPlayer::addCallback()");
            callbacks.add(videoAdPlayerCallback);

        }

        @Override
        public void removeCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback)
        {
            Log.d(LOG_TAG, "ImaVideoAdPlayer::removeCallback()");
            callbacks.remove(videoAdPlayerCallback);
        }

        /**
         * Always returns null, so sendProgressUpdate passes each callback a null progress.
         */
        @Override
        public VideoProgressUpdate getAdProgress() {
            Log.d(LOG_TAG, "ImaVideoAdPlayer::getAdProgress()");

            return (null );
        }

        /**
         * Pushes progress for currentAd to every registered callback.
         */
        void sendProgressUpdate() {
            for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                callback.onAdProgress(currentAd, getAdProgress());
            }
        }

        @Override
        public int getVolume() {
            Log.d(LOG_TAG, "ImaVideoAdPlayer::getVolume()");
            // A fixed -1 is reported as the volume.
            return -1;

        }
    }
}
