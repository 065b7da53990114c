/*
 * Plays one video inline in a supplied PlayerView by pairing a WhizVideoPlayer with a
 * VideoAdsWrapper. create must run first: it stores the activity and VideoInfo, creates the player
 * and ad container only once, and binds the views to them. Each play call builds a new ads
 * wrapper, using the video URL as a fallback. onDestroy releases the player and the wrapper and
 * clears both, so a later create starts over.
 */
package com.calvabex.exoplayer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.ui.PlayerView;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.Utils;

public class InlineVideoPlayer {

    private FragmentActivity parentActivity;
    private WhizVideoPlayer mVideoPlayer;
    private ViewGroup mAdUiContainer;
    private VideoAdsWrapper mAdsWrapper;
    private VideoInfo mVideoInfo;

    /**
     * The player and ad container are reused if they already exist, so a repeated create only
     * rebinds views and video info. The captions button is looked up inside playerfrom by
     * R.id.captions.
     */
    public void create(FragmentActivity activity, PlayerView playerfrom, final View loadingView, VideoInfo videoInfo)
    {
        parentActivity = activity;

        mVideoInfo = videoInfo;

        if(mVideoPlayer == null) {
            mVideoPlayer = new WhizVideoPlayer(parentActivity, true);
        }
        if(mAdUiContainer == null) {
            mAdUiContainer = new FrameLayout(parentActivity);
        }

        mVideoPlayer.setPlayerView(playerfrom);
        mVideoPlayer.setHeaderLayout(null);
        mVideoPlayer.setProgressBar(loadingView);
        mVideoPlayer.setCCbutton(playerfrom.findViewById(R.id.captions));
        mVideoPlayer.setVideoInfo(videoInfo);
    }

    public void setPlayerUIViews(TextView castingText, View castingImage) throws Exception {

        if(mVideoPlayer == null) {
            throw new Exception("create() method not called before calling setPlayerViews()");
        }
        mVideoPlayer.setInlinePlayerViews(castingText, castingImage);
    }

    /**
     * Relies on create having run, since the player is used without a null check.
     */
    public void setPlayerStateListener(WhizVideoPlayer.VideoPlayerStateListener playerStateListener)
        {
        mVideoPlayer.setPlayerStateListener(playerStateListener);
    }

    /**
     * onPause and onResume do nothing; pausing and resuming go through pauseVideo and resumeVideo.
     */
    public void onPause() {

    }

    public void onResume() {

    }

    public void pauseVideo() {
        if(mVideoPlayer != null) mVideoPlayer.pause();
    }

    public void resumeVideo() {
        if(mVideoPlayer != null) mVideoPlayer.resumeVideo();
    }

    /**
     * Releases any earlier wrapper before replacing it, so only one is active at a time. It needs
     * create to have run, because mVideoInfo supplies the fallback URL.
     */
    public void play() {
        if(mAdsWrapper != null) mAdsWrapper.release();
        mAdsWrapper = new VideoAdsWrapper(parentActivity, mVideoPlayer, mAdUiContainer);
        mAdsWrapper.setFallbackUrl(mVideoInfo.getVideoUrl());
        mAdsWrapper.setLogger(Utils::log);
        mAdsWrapper.requestAndPlayAds(null, null, 0.0);
    }

    public void setAutoPlayMute(boolean isMuted) {
        if(mVideoPlayer != null) mVideoPlayer.setAutoPlayMute(isMuted);
    }

    /**
     * Clearing the fields makes later pause, resume and mute calls no-ops. The ad container is
     * kept and reused by the next create.
     */
    public void onDestroy() {
        if(mVideoPlayer != null) {
            mVideoPlayer.release();
            mVideoPlayer.destroy();
            mVideoPlayer = null;
        }

        if(mAdsWrapper != null) {
            mAdsWrapper.release();
            mAdsWrapper = null;
        }
    }
}
