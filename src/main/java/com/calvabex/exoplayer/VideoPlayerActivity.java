package com.calvabex.exoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.ads.PrerollAdProperties;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.castutils.ChromeCastUtils;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Full-screen video player (WhizVideoPlayer on ExoPlayer) for video and podcast items, video
 * pushes and video links. The IMA preroll comes from the section's preroll settings (else the
 * app's), or from a "videoVastUrl" parameter of the link; a "nopreroll=1" parameter plays without
 * one. An item with a DAI asset key plays its ad-stitched stream through VideoAdsWrapper instead.
 */
public class VideoPlayerActivity extends MFFragmentActivity implements WhizVideoPlayer.VideoPlayerStateListener {

    /**
     * notificationFlag of a player opened from a push: leaving it shows the section front when the
     * app has nothing else open.
     */
    public static final int FROM_PUSH = 3;

    private static final String EXTRA_NOTIFICATION_FLAG = "NotificationFlag";
    private static final String EXTRA_VIDEO_URL = "VideoUrl";
    private static final String EXTRA_VIDEO_TITLE = "VideoTitle";
    private static final String EXTRA_CAPTIONS_URL = "CaptionsUrl";
    private static final String EXTRA_THUMBNAIL_URL = "ThumbnailUrl";
    private static final String EXTRA_AD_TAG_URL = "AdTagUrl";
    private static final String EXTRA_DAI_ASSET_KEY = "DaiAssetKey";
    private static final String EXTRA_DAI_API_KEY = "DaiApiKey";

    private static final String NO_PREROLL = "nopreroll=1";
    private static final String VAST_URL = "videoVastUrl=";

    private WhizVideoPlayer mVideoPlayer;
    private VideoAdsWrapper mAdsWrapper;
    private int mNotificationFlag;
    private boolean mStopped;

    /**
     * Plays a content item of the given section; the section's preroll settings give the ad.
     */
    public static void startActivity(Context context, int notificationFlag, ContentTable.ContentItem item,
                                     SectionHandler.NewsSection section) {
        String sectionName = section != null ? section.mLabel : "";
        FBAnalytics.logEvent(new FBAnalytics.EventBuilder(FBAnalytics.Event.VIDEO_PLAYED)
                .add(FBAnalytics.Param.CONTENT_URL, item.getUri())
                .add(FBAnalytics.Param.VIDEO_TITLE, item.getTitle())
                .add(FBAnalytics.Param.SECTION_NAME, sectionName)
                .add("method", notificationFlag == FROM_PUSH ? "Push" : "SectionFront")
                .build());
        AnalyticsManager.logPageView(context, item.getTitle(), item.getUri(), sectionName, "");

        PrerollAdProperties preroll = PrerollAdProperties.forSection(section != null ? section.mPrerollAdUrl : null);
        Intent intent = new Intent(context, VideoPlayerActivity.class)
                .putExtra(EXTRA_NOTIFICATION_FLAG, notificationFlag)
                .putExtra(EXTRA_VIDEO_URL, item.getUri())
                .putExtra(EXTRA_VIDEO_TITLE, item.getTitle())
                .putExtra(EXTRA_CAPTIONS_URL, item.getDfxpUri())
                .putExtra(EXTRA_THUMBNAIL_URL, item.getIconPath())
                .putExtra(EXTRA_AD_TAG_URL, preroll != null ? preroll.getVideoAdCode() : null)
                .putExtra(EXTRA_DAI_ASSET_KEY, item.getDaiAssetKey())
                .putExtra(EXTRA_DAI_API_KEY, item.getDaiApikey());
        start(context, intent);
    }

    /**
     * Plays a video link (push, alert, deep link). The link may carry "nopreroll=1" or an
     * URL-encoded "videoVastUrl=" ad tag as its last parameter; otherwise the app's preroll
     * settings give the ad.
     */
    public static void startActivity(Context context, int notificationFlag, String title, String url,
                                     String captionsUrl) {
        String adTagUrl = null;
        int noPreroll = url.indexOf(NO_PREROLL);
        int vastUrl = url.indexOf(VAST_URL);
        if (noPreroll > 0) {
            url = url.substring(0, noPreroll - 1);
        } else if (vastUrl > 0) {
            try {
                adTagUrl = URLDecoder.decode(url.substring(vastUrl + VAST_URL.length()), "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }
            url = url.substring(0, vastUrl - 1);
        } else {
            PrerollAdProperties preroll = PrerollAdProperties.getDefaultProperties();
            adTagUrl = preroll != null ? preroll.getVideoAdCode() : null;
        }

        Intent intent = new Intent(context, VideoPlayerActivity.class)
                .putExtra(EXTRA_NOTIFICATION_FLAG, notificationFlag)
                .putExtra(EXTRA_VIDEO_URL, url)
                .putExtra(EXTRA_VIDEO_TITLE, title)
                .putExtra(EXTRA_CAPTIONS_URL, captionsUrl)
                .putExtra(EXTRA_AD_TAG_URL, adTagUrl);
        start(context, intent);
    }

    private static void start(Context context, Intent intent) {
        // A push receiver or the application starts it outside any activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        Intent intent = getIntent();
        mNotificationFlag = intent.getIntExtra(EXTRA_NOTIFICATION_FLAG, 0);
        String assetKey = intent.getStringExtra(EXTRA_DAI_ASSET_KEY);
        VideoInfo videoInfo = new VideoInfo(intent.getStringExtra(EXTRA_VIDEO_URL), intent.getStringExtra(EXTRA_VIDEO_TITLE))
                .setCaptionsUrl(intent.getStringExtra(EXTRA_CAPTIONS_URL))
                .setThumbnailUrl(intent.getStringExtra(EXTRA_THUMBNAIL_URL))
                .setAssetKey(assetKey)
                .setApiKey(intent.getStringExtra(EXTRA_DAI_API_KEY));
        // A DAI stream brings its own ads.
        if (TextUtils.isEmpty(assetKey)) {
            videoInfo.setAdTagUrl(intent.getStringExtra(EXTRA_AD_TAG_URL));
        }

        ((TextView) findViewById(R.id.videoTitle)).setText(videoInfo.getVideoTitle());
        findViewById(R.id.videoClose).setOnClickListener(v -> finish());
        if (ChromeCastUtils.isChromeCastConfigured(this)) {
            ChromeCastUtils.setUpChromecastButton(this, true);
        } else {
            findViewById(R.id.media_route_button).setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(videoInfo.getVideoUrl())) {
            showToast(getString(R.string.video_not_available));
            finish();
            return;
        }

        PlayerView playerView = findViewById(R.id.videoPlayerView);
        mVideoPlayer = new WhizVideoPlayer(this, false);
        mVideoPlayer.setPlayerView(playerView);
        mVideoPlayer.setHeaderLayout(findViewById(R.id.videoHeader));
        mVideoPlayer.setProgressBar(findViewById(R.id.videoProgress));
        mVideoPlayer.setCCbutton(playerView.findViewById(R.id.captions));
        mVideoPlayer.setPlayerStateListener(this);
        mVideoPlayer.setVideoInfo(videoInfo);

        if (TextUtils.isEmpty(assetKey)) {
            mVideoPlayer.play();
        } else {
            mAdsWrapper = new VideoAdsWrapper(this, mVideoPlayer, playerView.getOverlayFrameLayout());
            mAdsWrapper.setFallbackUrl(videoInfo.getVideoUrl());
            mAdsWrapper.setLogger(Utils::log);
            mAdsWrapper.requestAndPlayAds(assetKey, videoInfo.getApiKey(), 0);
        }
    }

    /**
     * The player is released while the activity is hidden and rebuilt at the same position when
     * it comes back, unless the video is playing on a cast device.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (mStopped && mVideoPlayer != null) {
            mStopped = false;
            if (!isCasting()) {
                mVideoPlayer.play();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mVideoPlayer != null) {
            mVideoPlayer.onStop();
            mStopped = true;
        }
    }

    @Override
    protected void onDestroy() {
        if (mAdsWrapper != null) {
            mAdsWrapper.release();
            mAdsWrapper = null;
        }
        if (mVideoPlayer != null) {
            mVideoPlayer.release();
            mVideoPlayer.destroy();
            mVideoPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Result of the cast controls opened when casting started: "seekbar_progress" is the cast
     * position in ms when the session ended, or 100 when the video played to its end there.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != WhizVideoPlayer.CHROME_CAST || resultCode != RESULT_OK || data == null) {
            return;
        }
        int progress = data.getIntExtra("seekbar_progress", 0);
        if (progress == 100) {
            finish();
        } else if (progress > 0 && mVideoPlayer != null && mVideoPlayer.isStreamRequested()) {
            mVideoPlayer.seekTo(progress);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return (mVideoPlayer != null && mVideoPlayer.dispatchKeyEvent(event)) || super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {
        // Opened from a push with the app closed: show the app rather than leave it.
        if (mNotificationFlag == FROM_PUSH && isTaskRoot()) {
            UIUtils.launchSectionFront(this);
        }
        super.finish();
    }

    @Override
    public void onPlaybackComplete() {
        finish();
    }

    @Override
    public void onPlaybackError(String errorMsg) {
        showToast(errorMsg != null ? errorMsg : getString(R.string.video_playback_error));
    }

    private boolean isCasting() {
        if (!ChromeCastUtils.isChromeCastConfigured(this)) {
            return false;
        }
        try {
            CastSession castSession = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
            return castSession != null && castSession.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
