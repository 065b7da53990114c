/*
 * Runs a bottom-sheet audio player with a collapsed mini bar and an expanded full player, and
 * drives playback through a media browser connection to AudioService. User taps reach the
 * transport controls through togglePlayPause or playAudio. UI updates arrive two ways:
 * MediaControllerCompat callbacks from the connection, and Observer notifications from the
 * AudioPlayerViewModel and SubscriptionManager singletons. When resuming content needs a
 * subscription check, the fragment starts it and resumes playback in update() once the manager
 * reports true. The bottomSheetState field keeps the last settled sheet state and decides which
 * view animates when the sheet next settles.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.AudioService;
import com.calvabex.audio.MediaBrowserHelper;
import com.calvabex.database.ContentTable;
import com.calvabex.loginmanager.SubscriptionManager;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MiniAudioPlayerFragment extends Fragment implements Observer {
    /**
     * The sheet callbacks cast this result to SectionFrontActivity, so hosting the fragment in any
     * other activity makes them throw ClassCastException.
     */
    private androidx.fragment.app.FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    private View rootView, fullAudioPlayerView, miniAudioPlayerView;
    private AppCompatTextView tvPodcastName, tvSegmentName, tvSectionName, tvAdLabel;
    private AppCompatImageView btnCloseAd, ivSectionIcon;
    private ProgressBar loading;
    private ImageSwitcher btnPlayPause;
    /**
     * Last playing flag seen by onPlaybackStateChanged; it starts false, so the icon is redrawn
     * only when the state actually flips.
     */
    private boolean mIsPlaying;
    private MediaBrowserHelper mMediaBrowserHelper;
    private BottomSheetBehavior<ConstraintLayout> miniAudioPlayerSheetBehavior;
    /**
     * Only ever set to STATE_EXPANDED or STATE_COLLAPSED, never to an intermediate state, which
     * lets onStateChanged tell from a SETTLING event which way the sheet is moving.
     */
    private int bottomSheetState = BottomSheetBehavior.STATE_COLLAPSED;

    /**
     * Reads the recorded settled state rather than the behavior's live state, so while the sheet
     * is settling it still reports the previous position.
     */
    public boolean isExpanded() {
        if(bottomSheetState == BottomSheetBehavior.STATE_EXPANDED)
            return true;
        return false;
    }

    /**
     * The mini bar is hidden here; the full player is shown by the sheet callback when the state
     * change settles from collapsed.
     */
    public void expand() {
        if (miniAudioPlayerSheetBehavior != null) {
            miniAudioPlayerSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            UIUtils.hideViewWithScaleDownAnimation(miniAudioPlayerView, 400);
        }
    }

    /**
     * Only the sheet state changes here; the mini bar is brought back by the sheet callback, not
     * by this method.
     */
    public void collapse() {
        if (miniAudioPlayerSheetBehavior != null) {
            miniAudioPlayerSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    /**
     * Does nothing but log while no connection exists, for example between onStop and the next
     * onStart. Extras stay null unless noPreroll is set, in which case a one-entry bundle carries
     * "NoPreroll" true. Any exception from the transport controls is printed instead of
     * propagated.
     */
    public void playAudio(String mediaId, boolean noPreroll) {
        if(mMediaBrowserHelper != null) {
            Bundle extras = null;
            if(noPreroll) {
                extras = new Bundle(1);
                extras.putBoolean("NoPreroll", true);
            }
            try {
                mMediaBrowserHelper.getTransportControls().playFromMediaId(mediaId,extras);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Log.d("TEST", "MiniAudioPlayerFragment::playAudio()-mMediaBrowserHelper is NULL");
        }
    }

    /**
     * Ads play and pause freely, and content can always be paused, but resuming content needs a
     * validated subscription. Without one, validation is started and the method returns without
     * playing.
     */
    public void togglePlayPause() {
        if(mMediaBrowserHelper != null) {
            boolean isAdvt = AudioPlayerViewModel.getInstance().isCurrentMediaAdvt();
            if(isAdvt) {
                if(AudioPlayerViewModel.getInstance().isPlaying())
                    mMediaBrowserHelper.getTransportControls().pause();
                else
                    mMediaBrowserHelper.getTransportControls().play();
            }
            else {
                if(AudioPlayerViewModel.getInstance().isPlaying()) {
                    mMediaBrowserHelper.getTransportControls().pause();
                } else {
                    if(AudioPlayerViewModel.getInstance().isSubscriptionValidated()) {
                        mMediaBrowserHelper.getTransportControls().play();
                        return;
                    }

                    // Playback resumes from update() once the subscription check succeeds
                    String currentMediaId = AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl();
                    long sectionId = AudioPlayerViewModel.getInstance().getCurrentMediaSectionId();
                    SectionHandler.NewsSection section = SectionHandler.getSection(sectionId);

                    // Removing before adding leaves the fragment registered exactly once, whatever
                    // its earlier registration state.
                    SubscriptionManager.getInstance().deleteObserver(this);
                    SubscriptionManager.getInstance().addObserver(this);

                    // Section type 14 is validated against the section itself; any other media is
                    // looked up as story content by its URL and section id.
                    if(section != null && section.mSectionType == 14) {
                        SubscriptionManager.getInstance().validateSubscription(getContext(), section);
                    } else {
                        ContentTable.ContentItem contentItem = new ContentTable().findStoryContentByUrl(currentMediaId, sectionId);
                        SubscriptionManager.getInstance().validateSubscription(getContext(), contentItem);
                    }
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.mini_audio_player_fragment, container, false);
        fullAudioPlayerView = rootView.findViewById(R.id.audioPlayer);
        miniAudioPlayerView = rootView.findViewById(R.id.miniAudioPlayerLayout);
        ConstraintLayout commonAudioPlayerLayout = rootView.findViewById(R.id.commonAudioPlayerLayout);
        // The sheet starts collapsed and non-draggable, so it can only be opened by tapping the
        // mini bar or calling expand(); SAVE_ALL keeps its state across recreation.
        miniAudioPlayerSheetBehavior = BottomSheetBehavior.from(commonAudioPlayerLayout);
        miniAudioPlayerSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        miniAudioPlayerSheetBehavior.setDraggable(false);
        miniAudioPlayerSheetBehavior.setSaveFlags(BottomSheetBehavior.SAVE_ALL);

        miniAudioPlayerView.setOnClickListener(view -> {
            boolean isAdvt = AudioPlayerViewModel.getInstance().isCurrentMediaAdvt();
            // Expansion is refused for ads and for content whose subscription is not yet
            // validated.
            if(!isAdvt && AudioPlayerViewModel.getInstance().isSubscriptionValidated()) {
                miniAudioPlayerSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                UIUtils.hideViewWithScaleDownAnimation(miniAudioPlayerView, 400);
            }
        });

        miniAudioPlayerSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            // Set by onSlide when the sheet is within the bottom tenth of its travel; it lets a
            // settling from expanded swap back to the mini bar.
            boolean canMinimize = false;
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // SETTLING from COLLAPSED means opening, so dragging is enabled and the full
                // player slides in. From EXPANDED, the views are swapped back only if the sheet is
                // near the bottom and the mini bar is still hidden.
                if(newState == BottomSheetBehavior.STATE_SETTLING) {
                    if(bottomSheetState == BottomSheetBehavior.STATE_COLLAPSED) {
                        miniAudioPlayerSheetBehavior.setDraggable(true);
                        UIUtils.showViewWithSlideUpAnimation(fullAudioPlayerView);
                    } else if(bottomSheetState == BottomSheetBehavior.STATE_EXPANDED) {
                        if(canMinimize && miniAudioPlayerView.getVisibility() != View.VISIBLE) {
                            miniAudioPlayerSheetBehavior.setDraggable(false);
                            UIUtils.hideViewWithScaleDownAnimation(fullAudioPlayerView, 400);
                            UIUtils.showViewWithSlideUpAnimation(miniAudioPlayerView);
                        }
                    }
                }

                // Only settled states are recorded, which keeps bottomSheetState within its two
                // values.
                if(newState == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetState = newState;
                    miniAudioPlayerView.setVisibility(View.GONE);
                } else if(newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheetState = newState;
                    SectionFrontActivity activity = (SectionFrontActivity)getLifecycleActivity();
                    activity.showHeader(false);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // Between collapsed and expanded, slideOffset runs from 0 to 1. At 0.5 the header
                // is hidden; at 0.05 canMinimize becomes true, so the mini bar reappears, dragging
                // is turned off and the sheet is collapsed.
                if(slideOffset < 0.9) {
                    SectionFrontActivity activity = (SectionFrontActivity)getLifecycleActivity();
                    activity.showHeader(false);
                }
                canMinimize = slideOffset < 0.1;
                if(canMinimize && miniAudioPlayerView.getVisibility() != View.VISIBLE) {
                    miniAudioPlayerSheetBehavior.setDraggable(false);
                    miniAudioPlayerView.setVisibility(View.VISIBLE);
                    collapse();
                }
            }
        });

        tvAdLabel = rootView.findViewById(R.id.tvAdLabel);
        btnCloseAd = rootView.findViewById(R.id.ivCloseAd);
        btnCloseAd.setOnClickListener(view -> {
            // Playback is stopped before the "close-ad" custom action is sent, so the service gets
            // both in that order.
            mMediaBrowserHelper.getTransportControls().stop();
            mMediaBrowserHelper.getTransportControls().sendCustomAction("close-ad", null);
        });

        ivSectionIcon = rootView.findViewById(R.id.ivSectionIcon);
        btnPlayPause = rootView.findViewById(R.id.btnPlayPause);
        btnPlayPause.setOnClickListener((view)->{
            togglePlayPause();
        });
        tvPodcastName = rootView.findViewById(R.id.tvPodcastName);
        tvSegmentName = rootView.findViewById(R.id.tvSegmentName);
        // Selecting the text views is what lets marquee scrolling run when the layout sets a
        // marquee ellipsize.
        tvPodcastName.setSelected(true);
        tvSegmentName.setSelected(true);
        tvSectionName = rootView.findViewById(R.id.tvSectionName);
        loading = rootView.findViewById(R.id.progress);

        ImageView ivError = rootView.findViewById(R.id.ivError);
        // The error icon, both play/pause images and the spinner share the app color from
        // AppConfig.
        ivError.setColorFilter(AppConfig.getAppColorScheme());
        ImageView play = btnPlayPause.findViewById(R.id.play);
        play.setColorFilter(AppConfig.getAppColorScheme());
        ImageView pause = btnPlayPause.findViewById(R.id.pause);
        pause.setColorFilter(AppConfig.getAppColorScheme());
        loading.setIndeterminateTintList(ColorStateList.valueOf(AppConfig.getAppColorScheme()));

        tvSectionName.setTextColor(getResources().getColor(R.color.miniAudioPlayerSectionNameColor, getContext().getTheme()));

        // Both registrations last until onDestroy rather than onDestroyView, so updates may arrive
        // while no view is shown.
        AudioPlayerViewModel.getInstance().addObserver(this);
        SubscriptionManager.getInstance().addObserver(this);

        return rootView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The connection may be created here or in onStart. The null check keeps onAttach followed
        // by the first onStart from opening two connections.
        if(mMediaBrowserHelper == null) {
            mMediaBrowserHelper = new MediaBrowserConnection(getContext());
            mMediaBrowserHelper.onStart();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if(mMediaBrowserHelper == null) {
            mMediaBrowserHelper = new MediaBrowserConnection(getContext());
            mMediaBrowserHelper.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(mMediaBrowserHelper != null) {
            mMediaBrowserHelper.onStop();
            // Clearing the field turns playAudio into a logged no-op and togglePlayPause into a
            // no-op until onStart reconnects.
            mMediaBrowserHelper = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AudioPlayerViewModel.getInstance().deleteObserver(this);
        SubscriptionManager.getInstance().deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object o) {
        if(observable instanceof SubscriptionManager) {
            // The subscription payload is unboxed as a boolean. True resumes playback and marks
            // the subscription validated, so later toggles play directly; false is ignored.
            if((boolean)o) {
                try {
                    mMediaBrowserHelper.getTransportControls().play();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AudioPlayerViewModel.getInstance().setSubscriptionValidated(true);
            }
        } else if(observable instanceof AudioPlayerViewModel) {
            // Any model payload that is not metadata is treated as a playing-state change, and the
            // current metadata is read again from the model.
            if(o instanceof MediaMetadataCompat) {
                Log.d("TEST", "MiniAudioPlayerFragment::update() metadata changed");
                MediaMetadataCompat metadata = (MediaMetadataCompat)o;
                updatePlayerUI(metadata);
            } else {
                Log.d("TEST", "MiniAudioPlayerFragment::update() playing state changed");
                MediaMetadataCompat metadata = AudioPlayerViewModel.getInstance().getCurrentMediaMetadata();
                updatePlayerUI(metadata);
            }
        }
    }

    private void updatePlayerUI(MediaMetadataCompat metadata) {
        // Null metadata leaves the views as they are.
        if(metadata == null) {
            return;
        }

        // Only an advertisement value of exactly 1 marks an ad; any other value, including the 0
        // returned for a missing key, counts as content.
        boolean isAdvt = metadata.getLong(MediaMetadataCompat.METADATA_KEY_ADVERTISEMENT) == 1;
        if(isAdvt) {
            btnCloseAd.setVisibility(View.VISIBLE);
            tvAdLabel.setVisibility(View.VISIBLE);
            tvPodcastName.setVisibility(View.GONE);
            tvSegmentName.setVisibility(View.GONE);
        } else {
            btnCloseAd.setVisibility(View.GONE);
            tvAdLabel.setVisibility(View.GONE);
            tvPodcastName.setVisibility(View.VISIBLE);
            CharSequence title = metadata.getDescription().getTitle();
            // An empty title keeps whatever text the view already shows.
            if(!TextUtils.isEmpty(title))
                tvPodcastName.setText(title);
            String displaySubtitle = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
            if(!TextUtils.isEmpty(displaySubtitle)) {
                tvSegmentName.setVisibility(View.VISIBLE);
                tvSegmentName.setText(displaySubtitle);
            } else {
                tvSegmentName.setVisibility(View.GONE);
            }
        }

        String sectionIconUrl = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
        // The app icon serves as both placeholder and error image, so a missing or failing artwork
        // URL still shows the icon.
        Drawable defaultArtwork = ContextCompat.getDrawable(getContext(), R.drawable.app_icon);
        Glide.with(ivSectionIcon)
                .load(sectionIconUrl)
                .error(defaultArtwork)
                .centerInside()
                .placeholder(defaultArtwork)
                .into(ivSectionIcon);
    }

    private class MediaBrowserListener extends MediaControllerCompat.Callback {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat playbackState) {
            Log.d("TEST","MiniAudioPlayerFragment::onPlaybackStateChanged()");
            // A null state counts as not playing.
            boolean isPlaying = playbackState != null &&
                    playbackState.getState() == PlaybackStateCompat.STATE_PLAYING;
            if (isPlaying != mIsPlaying) {
                mIsPlaying = isPlaying;
                btnPlayPause.setImageResource(mIsPlaying? R.drawable.ic_pause_white_24dp:R.drawable.ic_play_arrow);
                boolean isAdvt = AudioPlayerViewModel.getInstance().isCurrentMediaAdvt();
                // The icon color follows the model's ad flag at the moment playback flips: app
                // color for content, white for ads.
                if(!isAdvt) {
                    ImageView play = btnPlayPause.findViewById(R.id.play);
                    play.setColorFilter(AppConfig.getAppColorScheme());
                    ImageView pause = btnPlayPause.findViewById(R.id.pause);
                    pause.setColorFilter(AppConfig.getAppColorScheme());
                } else {
                    ImageView play = btnPlayPause.findViewById(R.id.play);
                    play.setColorFilter(Color.WHITE);
                    ImageView pause = btnPlayPause.findViewById(R.id.pause);
                    pause.setColorFilter(Color.WHITE);
                }
            }

            // The error icon is visible only in STATE_ERROR. Buffering and connecting swap the
            // button for the spinner; states not listed, such as skipping, leave both views
            // unchanged.
            if (playbackState != null) {
                View audiPlayerLayout = rootView.findViewById(R.id.miniAudioPlayerLayout);
                ImageView ivError = audiPlayerLayout.findViewById(R.id.ivError);
                ivError.setVisibility(playbackState.getState() == PlaybackStateCompat.STATE_ERROR ? View.VISIBLE:View.GONE);
                switch (playbackState.getState()) {
                    case PlaybackStateCompat.STATE_NONE:
                    case PlaybackStateCompat.STATE_STOPPED:
                    case PlaybackStateCompat.STATE_PAUSED:
                    case PlaybackStateCompat.STATE_PLAYING:
                    case PlaybackStateCompat.STATE_ERROR:
                        btnPlayPause.setVisibility(View.VISIBLE);
                        loading.setVisibility(View.GONE);
                        break;
                    case PlaybackStateCompat.STATE_BUFFERING:
                    case PlaybackStateCompat.STATE_CONNECTING:
                        btnPlayPause.setVisibility(View.GONE);
                        loading.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            Log.d("TEST", "MiniAudioPlayerFragment::MediaBrowserListener::onMetadataChanged()");
            updatePlayerUI(metadata);
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            super.onQueueChanged(queue);
        }
    }

    private class MediaBrowserConnection extends MediaBrowserHelper {
        private MediaBrowserConnection(Context context) {
            super(context, AudioService.class);
        }

        @Override
        protected void onConnected(@NonNull MediaControllerCompat mediaController) {
            // The listener is registered through the fragment's current field, so nothing is
            // registered if the fragment has already been stopped.
            if(mMediaBrowserHelper != null) {
                mMediaBrowserHelper.registerCallback(new MediaBrowserListener());
            }
        }

        @Override
        protected void onChildrenLoaded(@NonNull String parentId,
                                        @NonNull List<MediaBrowserCompat.MediaItem> children) {
            // Each loaded child is appended to the controller's queue in list order; with no
            // controller, nothing is queued.
            super.onChildrenLoaded(parentId, children);
            final MediaControllerCompat mediaController = getMediaController();
            if (mediaController != null) {
                for (MediaBrowserCompat.MediaItem mediaItem : children) {
                    mediaController.addQueueItem(mediaItem.getDescription());
                }
            }
        }
    }
}
