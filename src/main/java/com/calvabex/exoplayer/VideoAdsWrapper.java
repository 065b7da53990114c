package com.calvabex.exoplayer;

import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.StreamDisplayContainer;
import com.google.ads.interactivemedia.v3.api.StreamManager;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Plays a video with IMA Dynamic Ad Insertion: IMA is asked for a live stream with the ads
 * stitched in (DAI asset key + API key), and the stream URL it returns is played in the
 * WhizVideoPlayer. Without an asset key, or when the stream request fails, the fallback URL plays
 * without ads.
 */
public class VideoAdsWrapper implements AdsLoader.AdsLoadedListener, AdErrorEvent.AdErrorListener,
        AdEvent.AdEventListener {

    /**
     * Receives the wrapper's log lines.
     */
    public interface Logger {
        void log(String logMessage);
    }

    private final FragmentActivity mContext;
    private final WhizVideoPlayer mVideoPlayer;
    private final ViewGroup mAdUiContainer;
    private final List<VideoStreamPlayer.VideoStreamPlayerCallback> mPlayerCallbacks = new ArrayList<>();

    private AdsLoader mAdsLoader;
    private StreamManager mStreamManager;
    private String mFallbackUrl;
    private Logger mLogger;
    private double mBookmarkTime;

    public VideoAdsWrapper(FragmentActivity context, WhizVideoPlayer videoPlayer, ViewGroup adUiContainer) {
        mContext = context;
        mVideoPlayer = videoPlayer;
        mAdUiContainer = adUiContainer;
    }

    public void setFallbackUrl(String fallbackUrl) {
        mFallbackUrl = fallbackUrl;
    }

    public void setLogger(Logger logger) {
        mLogger = logger;
    }

    /**
     * bookmarkTime is the content time in seconds to start from; 0 starts at the beginning.
     */
    public void requestAndPlayAds(String assetKey, String apiKey, double bookmarkTime) {
        mBookmarkTime = bookmarkTime;
        if (TextUtils.isEmpty(assetKey)) {
            log("No DAI asset key, playing the fallback stream without ads");
            playFallbackStream();
            return;
        }
        ImaSdkFactory sdkFactory = ImaSdkFactory.getInstance();
        StreamDisplayContainer displayContainer =
                ImaSdkFactory.createStreamDisplayContainer(mAdUiContainer, createVideoStreamPlayer());
        mAdsLoader = sdkFactory.createAdsLoader(mContext, sdkFactory.createImaSdkSettings(), displayContainer);
        mAdsLoader.addAdErrorListener(this);
        mAdsLoader.addAdsLoadedListener(this);
        log("Requesting DAI stream for asset " + assetKey);
        mAdsLoader.requestStream(sdkFactory.createLiveStreamRequest(assetKey, apiKey));
    }

    public void release() {
        if (mStreamManager != null) {
            mStreamManager.destroy();
            mStreamManager = null;
        }
        if (mAdsLoader != null) {
            mAdsLoader.release();
            mAdsLoader = null;
        }
        mPlayerCallbacks.clear();
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent event) {
        mStreamManager = event.getStreamManager();
        mStreamManager.addAdErrorListener(this);
        mStreamManager.addAdEventListener(this);
        mStreamManager.init();
    }

    /**
     * A failed stream request, or an error while the stream plays, falls back to the content
     * without ads.
     */
    @Override
    public void onAdError(AdErrorEvent event) {
        log("DAI error: " + event.getError().getMessage());
        playFallbackStream();
    }

    @Override
    public void onAdEvent(AdEvent event) {
        log("DAI event: " + event.getType());
    }

    private void playFallbackStream() {
        if (TextUtils.isEmpty(mFallbackUrl)) {
            log("No fallback URL to play");
            return;
        }
        playStream(mFallbackUrl);
    }

    /**
     * Any stream the player already had is dropped, so the new URL starts from its beginning.
     */
    private void playStream(String url) {
        mVideoPlayer.release();
        mVideoPlayer.clearResumePosition();
        mVideoPlayer.setStreamUrl(url);
        mVideoPlayer.play();
    }

    private void log(String message) {
        if (mLogger != null) {
            mLogger.log("VideoAdsWrapper: " + message);
        }
    }

    /**
     * Lets IMA drive the WhizVideoPlayer: it loads the stitched stream, pauses and resumes it,
     * reads its progress and locks seeking during ad breaks.
     */
    private VideoStreamPlayer createVideoStreamPlayer() {
        return new VideoStreamPlayer() {
            @Override
            public void loadUrl(String url, List<HashMap<String, String>> subtitles) {
                log("Playing DAI stream " + url);
                playStream(url);
                if (mBookmarkTime > 0 && mStreamManager != null) {
                    double streamTime = mStreamManager.getStreamTimeForContentTime(mBookmarkTime);
                    mVideoPlayer.seekTo((long) (streamTime * 1000));
                }
            }

            @Override
            public void pause() {
                mVideoPlayer.pause();
            }

            @Override
            public void resume() {
                mVideoPlayer.play();
            }

            @Override
            public void addCallback(VideoStreamPlayerCallback callback) {
                mPlayerCallbacks.add(callback);
            }

            @Override
            public void removeCallback(VideoStreamPlayerCallback callback) {
                mPlayerCallbacks.remove(callback);
            }

            @Override
            public void onAdBreakStarted() {
                // No seeking past an ad.
                mVideoPlayer.enableControls(false);
            }

            @Override
            public void onAdBreakEnded() {
                mVideoPlayer.enableControls(true);
            }

            @Override
            public void onAdPeriodStarted() {
            }

            @Override
            public void onAdPeriodEnded() {
            }

            @Override
            public void seek(long timeMs) {
                mVideoPlayer.seekTo(timeMs);
            }

            @Override
            public VideoProgressUpdate getContentProgress() {
                if (!mVideoPlayer.isStreamRequested()) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
                return new VideoProgressUpdate(mVideoPlayer.getCurrentPositionPeriod(), mVideoPlayer.getDuration());
            }

            @Override
            public int getVolume() {
                // IMA reads a percentage; the player's volume runs from 0 (muted) to 1.
                return Math.round(mVideoPlayer.getPlayerView().getPlayer().getVolume() * 100);
            }
        };
    }
}
