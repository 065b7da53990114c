/*
 * Builds one media page from the values packed by newInstance, shows its picture and caption, and
 * either opens the full media viewer or runs an InlineVideoPlayer in place of the picture. The
 * host pages through the strip and calls onFragmentVisible and onFragmentHidden, which resume,
 * auto-start or pause the player. mInlinePlayer is created lazily by play and released by
 * showImage when playback ends or fails, and by onDestroyView. onPause only pauses, so a later
 * onFragmentVisible resumes the same player.
 */
package com.calvabex.pager;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.calvabex.activity.MediaViewerActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.exoplayer.InlineVideoPlayer;
import com.calvabex.exoplayer.VideoInfo;
import com.calvabex.exoplayer.WhizVideoPlayer;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;
import com.google.android.exoplayer2.ui.PlayerView;

/**
 * One entry of a story's media strip. A photo opens the story's media in MediaViewerActivity. A
 * video or audio entry plays inline for subscribers: when its page becomes visible, if the video
 * auto-play setting is on (muted as that setting says), or when its play button is tapped. Others
 * get the login page from the play button.
 */
public class StoryMediaFragment extends Fragment {
    /**
     * Keys into the arguments bundle, which the fragment manager restores when it recreates the
     * fragment, so every value this page needs travels through it rather than through fields.
     */
    private static final String ARG_STORY_INDEX = "storyIndex";
    private static final String ARG_STORY_TITLE = "storyTitle";
    private static final String ARG_CAPTION = "caption";
    private static final String ARG_MEDIA_INDEX = "mediaIndex";
    private static final String ARG_IMAGE_URL = "imageUrl";
    private static final String ARG_IS_PLAYABLE = "isPlayable";
    private static final String ARG_MEDIA_URL = "mediaUrl";
    private static final String ARG_SECTION_LABEL = "sectionLabel";
    private static final String ARG_STORY_URL = "storyUrl";
    private static final String ARG_IS_SUBSCRIBED = "isSubscribed";

    /**
     * Set in onCreateView; mPlayerView is nulled in onDestroyView and doubles as the check that
     * the view still exists.
     */
    private View mImageLayout;
    private PlayerView mPlayerView;
    private View mLoadingView;
    /**
     * Null until the first play, and again after playback ends, fails or the view is destroyed, so
     * the next play builds a fresh player.
     */
    private InlineVideoPlayer mInlinePlayer;

    /**
     * isSubscribed is fixed here and read by the play button, while onFragmentVisible is given the
     * current value by its caller.
     */
    public static Fragment newInstance(int storyIndex, String storyTitle, String caption, int mediaIndex, String imageUrl,
                                       boolean isPlayable, String mediaUrl, String sectionLabel, String storyUrl, boolean isSubscribed) {
        StoryMediaFragment f = new StoryMediaFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_STORY_INDEX, storyIndex);
        args.putString(ARG_STORY_TITLE, storyTitle);
        args.putString(ARG_CAPTION, caption);
        args.putInt(ARG_MEDIA_INDEX, mediaIndex);
        args.putString(ARG_IMAGE_URL, imageUrl);
        args.putBoolean(ARG_IS_PLAYABLE, isPlayable);
        args.putString(ARG_MEDIA_URL, mediaUrl);
        args.putString(ARG_SECTION_LABEL, sectionLabel);
        args.putString(ARG_STORY_URL, storyUrl);
        args.putBoolean(ARG_IS_SUBSCRIBED, isSubscribed);
        f.setArguments(args);

        return f;
    }

    /**
     * Position of this entry in the story's media list, handed to MediaViewerActivity as the item
     * to open on; requireArguments throws if the fragment was not made through newInstance.
     */
    public int getMediaIndex() {
        return requireArguments().getInt(ARG_MEDIA_INDEX);
    }

    private boolean isPlayable() {
        return requireArguments().getBoolean(ARG_IS_PLAYABLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_story_media, container, false);
        Bundle args = requireArguments();

        mImageLayout = rootView.findViewById(R.id.imageLayout);
        mPlayerView = rootView.findViewById(R.id.playerView);
        mLoadingView = rootView.findViewById(R.id.progress);

        ImageView image = rootView.findViewById(R.id.image);
        // Glide.with(image) ties the load to the view, so it is dropped when the view goes away.
        Glide.with(image).load(args.getString(ARG_IMAGE_URL)).into(image);

        TextView caption = rootView.findViewById(R.id.caption);
        // The caption is shown as plain text; if nothing is left after stripping tags, the caption
        // view is hidden instead of taking space empty.
        String captionText = Utils.stripHTMLTags(args.getString(ARG_CAPTION));
        if (TextUtils.isEmpty(captionText)) {
            caption.setVisibility(View.GONE);
        } else {
            caption.setText(captionText);
        }

        View playButton = rootView.findViewById(R.id.playButton);
        // Playable entries get the play button and no tap action on the picture; only other
        // entries open the media viewer.
        if (isPlayable()) {
            playButton.setVisibility(View.VISIBLE);
            playButton.setOnClickListener(v -> {
                if (args.getBoolean(ARG_IS_SUBSCRIBED)) {
                    // A tap always plays unmuted and is logged with method "StoryMedia"; the login
                    // branch requires the host to be StoryViewActivity or the cast throws.
                    play(false);
                } else {
                    ((StoryViewActivity) requireActivity()).showLoginPage(false);
                }
            });
        } else {
            image.setOnClickListener(v -> showMediaViewer());
        }

        return rootView;
    }

    /**
     * The story's whole media list comes from the story page holding this strip.
     */
    private void showMediaViewer() {
        // The tap does nothing unless the parent is a StoryDetailFragment whose htmlBuilder
        // already holds the media list.
        if (getParentFragment() instanceof StoryDetailFragment) {
            StoryDetailFragment storyFragment = (StoryDetailFragment) getParentFragment();
            if (storyFragment.htmlBuilder != null && storyFragment.htmlBuilder.mediaList != null) {
                MediaViewerActivity.launchActivity(requireActivity(), storyFragment.htmlBuilder.mediaList,
                        getMediaIndex(), requireArguments().getString(ARG_STORY_TITLE));
            }
        }
    }

    /**
     * Called when this entry becomes the one shown of the current story.
     */
    public void onFragmentVisible(boolean isSubscribed) {
        // Skips entries that are not playable, users without a subscription, and calls made after
        // the view was destroyed.
        if (!isPlayable() || !isSubscribed || mPlayerView == null) {
            return;
        }

        // An existing player is resumed where it was paused; auto-play only ever starts a new one.
        if (mInlinePlayer != null) {
            mInlinePlayer.resumeVideo();
        } else if (isAutoPlayEnabled()) {
            play(isAutoPlayMuted());
        }
    }

    /**
     * Only pauses, keeping the player and its position for the next onFragmentVisible.
     */
    public void onFragmentHidden(boolean isSubscribed) {
        if (mInlinePlayer != null) {
            mInlinePlayer.pauseVideo();
        }
    }

    /**
     * The same rule the settings page shows: on when the user turned it on, or by default before
     * the user has seen the setting.
     */
    private boolean isAutoPlayEnabled() {
        // The videoAutoPlay resource switches the feature off for the whole build. Otherwise, with
        // videoAutoPlayDefaultON true and the hint not yet shown, auto-play is on even if the
        // stored preference is false; once the hint was shown only the preference counts.
        if (!getResources().getBoolean(R.bool.videoAutoPlay)) {
            return false;
        }
        return (!UserPrefs.isAutoPlayHintShown() && getResources().getBoolean(R.bool.videoAutoPlayDefaultON))
                || UserPrefs.isAutoPlayEnabled();
    }

    private boolean isAutoPlayMuted() {
        // The stored value is compared with the unset and enabled resource integers: unset falls
        // back to videoAutoPlayDefaultMute, enabled means muted, and any other value means sound
        // on.
        int mute = UserPrefs.isAutoPlayMute();
        if (mute == getResources().getInteger(R.integer.unset)) {
            return getResources().getBoolean(R.bool.videoAutoPlayDefaultMute);
        }
        return mute == getResources().getInteger(R.integer.enabled);
    }

    private void play(boolean muted) {
        Bundle args = requireArguments();
        // The player and its listener are built once; later calls reuse it and only reapply muting
        // and visibility.
        if (mInlinePlayer == null) {
            mInlinePlayer = new InlineVideoPlayer();
            VideoInfo videoInfo = new VideoInfo(args.getString(ARG_MEDIA_URL), args.getString(ARG_STORY_TITLE))
                    .setThumbnailUrl(args.getString(ARG_IMAGE_URL));
            mInlinePlayer.create(requireActivity(), mPlayerView, mLoadingView, videoInfo);
            mInlinePlayer.setPlayerStateListener(new WhizVideoPlayer.VideoPlayerStateListener() {
                @Override
                public void onPlaybackComplete() {
                    showImage();
                }

                @Override
                public void onPlaybackError(String errorMsg) {
                    showImage();
                }
            });
        }

        // Muting is set on every call because a reused player may have last played with a
        // different setting.
        mInlinePlayer.setAutoPlayMute(muted);
        // The picture layout is hidden and the player view shown before playback starts.
        mImageLayout.setVisibility(View.GONE);
        mPlayerView.setVisibility(View.VISIBLE);
        mInlinePlayer.play();

        // Logged on every play call, replays included. An auto-play with sound on passes muted
        // false, so it is logged as "StoryMedia", the same as a tap.
        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("VideoPlayed")
                .add(FBAnalytics.Param.CONTENT_URL, args.getString(ARG_MEDIA_URL))
                .add(FBAnalytics.Param.VIDEO_TITLE, args.getString(ARG_STORY_TITLE))
                .add(FBAnalytics.Param.SECTION_NAME, args.getString(ARG_SECTION_LABEL))
                .add(FBAnalytics.Param.SOURCE_ARTICLE_URL, args.getString(ARG_STORY_URL))
                .add("method", muted ? "AutoPlayMuted" : "StoryMedia")
                .build());
    }

    /**
     * After playback the entry shows its picture and play button again; the next play starts a
     * fresh player. The player is released after its own callback has returned.
     */
    private void showImage() {
        // A null view means onDestroyView has already released the player.
        if (mPlayerView == null) {
            return;
        }
        // Checked again inside the posted runnable because the view may be destroyed before it
        // runs.
        mPlayerView.post(() -> {
            if (mInlinePlayer != null) {
                mInlinePlayer.onDestroy();
                mInlinePlayer = null;
            }
            if (mPlayerView != null) {
                mPlayerView.setVisibility(View.GONE);
                mImageLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onPause() {
        // Paused, not released, so leaving and returning to the screen continues playback from the
        // same point.
        if (mInlinePlayer != null) {
            mInlinePlayer.pauseVideo();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Released before the view goes; nulling mPlayerView makes later onFragmentVisible and
        // showImage calls do nothing.
        if (mInlinePlayer != null) {
            mInlinePlayer.onDestroy();
            mInlinePlayer = null;
        }
        mPlayerView = null;
        super.onDestroyView();
    }
}
