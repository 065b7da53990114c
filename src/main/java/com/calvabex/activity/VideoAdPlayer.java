package com.calvabex.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.ui.PlayerView;
import com.calvabex.exoplayer.ExoPlayerUtils;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.Utils;

/**
 * Plays a video preroll ad found for live or podcast audio (intent extras "url" and
 * "clickThroughUrl"). When it ends, the audio player hears it through the INTENT_ACTION_VIDEO_AD
 * broadcast: "is_ad_finished" true when the ad played out (or could not play), so the content
 * starts, false when the user closed it.
 */
public class VideoAdPlayer extends MFFragmentActivity implements View.OnClickListener {

    public static final String INTENT_ACTION_VIDEO_AD = "com.calvabex.activity.VideoAdPlayer.VIDEO_AD";

    private ExoPlayer mPlayer;
    private String mClickThroughUrl;
    private boolean mResultSent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_ad_player);

        String adUrl = getIntent().getStringExtra("url");
        mClickThroughUrl = getIntent().getStringExtra("clickThroughUrl");

        findViewById(R.id.videoAdClose).setOnClickListener(this);
        View learnMore = findViewById(R.id.videoAdLearnMore);
        learnMore.setOnClickListener(this);
        learnMore.setVisibility(TextUtils.isEmpty(mClickThroughUrl) ? View.GONE : View.VISIBLE);

        if (TextUtils.isEmpty(adUrl)) {
            // Nothing to show: the content must not wait for it.
            sendResult(true);
            return;
        }

        mPlayer = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(ExoPlayerUtils.getDataSourceFactory(this)))
                .build();
        PlayerView playerView = findViewById(R.id.videoAdPlayerView);
        playerView.setPlayer(mPlayer);
        mPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_ENDED) {
                    sendResult(true);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // An ad that cannot play does not hold back the content.
                Utils.log("VideoAdPlayer: ad failed to play: " + error.getMessage());
                sendResult(true);
            }
        });
        mPlayer.setMediaItem(MediaItem.fromUri(adUrl));
        mPlayer.setPlayWhenReady(true);
        mPlayer.prepare();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPlayer != null) {
            mPlayer.play();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    @Override
    public void onBackPressed() {
        sendResult(false);
    }

    @Override
    protected void onDestroy() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        // Closed by the system: the audio player must not wait for this ad.
        broadcastResult(false);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.videoAdClose) {
            sendResult(false);
        } else if (view.getId() == R.id.videoAdLearnMore) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mClickThroughUrl)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendResult(boolean adFinished) {
        broadcastResult(adFinished);
        finish();
    }

    /**
     * Only the first result counts; the listener unregisters itself when it arrives.
     */
    private void broadcastResult(boolean adFinished) {
        if (mResultSent) {
            return;
        }
        mResultSent = true;
        Intent intent = new Intent(INTENT_ACTION_VIDEO_AD);
        intent.setPackage(getPackageName());
        intent.putExtra("is_ad_finished", adFinished);
        sendBroadcast(intent);
    }
}
