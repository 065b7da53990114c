/*
 * Drives the full-page audio player screen: it inflates the player views, connects to AudioService
 * through a MediaBrowserHelper subclass, and sends play, pause, seek, skip and speed commands
 * through that helper's transport controls. MediaBrowserListener receives playback state and
 * metadata and updates the icons, spinner, titles, artwork, duration and which controls are
 * enabled. Network callbacks set isOnline, which decides whether the seek and skip buttons act or
 * show an offline snackbar. A settings observer keeps the volume bar in step with the music stream
 * volume. The helper is created in onCreateView, started in onStart and stopped in onStop, and the
 * observer is registered in onViewCreated and removed in onDestroyView.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.AudioService;
import com.calvabex.audio.MediaBrowserHelper;
import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.database.AudioDownloadsTable;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.MediaSeekBar;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.List;
import java.util.Locale;

/**
 * Listens for network changes and for speed choices from the speed dialog; both arrive through the
 * two implemented interfaces.
 */
public class  FullPageAudioPlayerFragment extends Fragment
        implements  MFApp.NetworkStatusListerner,
                    PlaybackSpeedControllerFragment.OnPlaybackSpeedChangeListener{
    /**
     * Used by the menu and minimize handlers to reach the activity's fragment manager, which holds
     * the mini player fragment.
     */
    private androidx.fragment.app.FragmentActivity getLifecycleActivity() {
        return getActivity();
    }


    private ImageView ivSectionImage;
    private TextView tvPodcastName, tvSectionName, tvEpisodeName, tvElapsedTime, tvDuration, tvPlaybackSpeed, tvLiveLabel;
    private SeekBar volumeLevelBar;
    private ImageSwitcher btnPlayPause;
    private ImageView btnPrevTrack, btnNextTrack, btnRewind10s, btnForward10s, btnMenu;
    private ProgressBar loading;
    private MediaSeekBar progressBar;
    /**
     * Last play state seen in onPlaybackStateChanged. The play/pause click reads it to choose
     * between pause and play, and the icon is swapped only when it flips.
     */
    private boolean mIsPlaying;

    /**
     * Set in onConnected and null until then, so code that reads the queue or the state extras
     * checks it first.
     */
    private MediaControllerCompat mMediaController;
    private MediaBrowserHelper mMediaBrowserHelper;
    private String errMsgDeviceOffline;
    private View rootView;
    private Snackbar snackbar;
    /**
     * Starts true and is changed only by the network callbacks. The seek and skip buttons read it
     * at click time unless the current item can play offline.
     */
    private boolean isOnline = true;
    /**
     * Holds the last argument to enablePlayerControls, so updateUIControls cannot re-enable the
     * seek bar after metadata has turned the controls off.
     */
    private boolean mPlayerControlsEnabled = true;


    public FullPageAudioPlayerFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is not attached here; the fragment manager attaches the returned root.
        rootView = inflater.inflate(R.layout.audio_player_full_page, container, false);
        ivSectionImage = rootView.findViewById(R.id.ivSectionImage);
        tvPodcastName = rootView.findViewById(R.id.tvPodcastName);
        tvEpisodeName = rootView.findViewById(R.id.tvEpisodeName);
        tvSectionName = rootView.findViewById(R.id.tvSectionName);
        tvElapsedTime = rootView.findViewById(R.id.tvElapsedTime);
        tvDuration = rootView.findViewById(R.id.tvDuration);
        tvLiveLabel = rootView.findViewById(R.id.tvLiveLabel);
        loading = rootView.findViewById(R.id.loading);

        tvPlaybackSpeed = rootView.findViewById(R.id.tvPlaybackSpeed);
        tvPlaybackSpeed.setOnClickListener(view -> showPlaybackSpeedControllerDialog());
        // The label starts from the stored speed, or 1.0 when none is stored; a stored 1.5 shows
        // "1.5x".
        float playbackSpeed = UserPrefs.getAudioPlaybackSpeed(1.0f);
        tvPlaybackSpeed.setText(getPlaybackSpeedString(playbackSpeed));

        btnMenu = rootView.findViewById(R.id.ivMenu);
        // The menu is built on every click, so the "Remove Download" entry reflects the download
        // state at that moment.
        btnMenu.setOnClickListener(view -> {
            String audioUrl = AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl();
            boolean isDownloaded = AudioDownloadsModel.getInstance().isDownloaded(audioUrl);

            PopupMenu popup = new PopupMenu(view.getContext(), view);
            // Item id 1 is added only for a downloaded item, and id 2 is always added; the click
            // listener below matches on these two ids.
            if (isDownloaded) {
                popup.getMenu().add(Menu.NONE, 1, Menu.NONE, "Remove Download");
            }
            popup.getMenu().add(Menu.NONE, 2, 1, "Go To Section");

            popup.setOnMenuItemClickListener(menuItem -> {
                if (menuItem.getItemId() == 1) {
                    // The download record is looked up again by the now-playing URL when the item
                    // is clicked, not when the menu opened.
                    AudioDownloadsTable.AudioDownloadItem audioItem =
                            AudioDownloadsModel.getInstance().getDownloadInfo(
                                    AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl());
                    // Log Analytics event
                    {
                        // The analytics event is logged only when a download record exists, while
                        // the delete below runs either way.
                        if (audioItem != null) {
                            final SectionHandler.NewsSection section = SectionHandler.getSection(audioItem.getSectionId());
                            final FBAnalytics.EventBuilder eventBuilder = new FBAnalytics.EventBuilder();
                            eventBuilder.setEventName("AudioAction");
                            eventBuilder.add(FBAnalytics.Param.CONTENT_URL, audioItem.getAudioUrl())
                                    .add(FBAnalytics.Param.SECTION_NAME, section.mLabel)
                                    .add(FBAnalytics.Param.VIDEO_TITLE, audioItem.getTitle())
                                    .add("method", "Delete Download");
                            FBAnalytics.logEvent(eventBuilder.build());
                        }
                    }
                    // Deletion comes after the event is built, so the record's URL, title and
                    // section are read before it is removed.
                    AudioDownloadsModel.getInstance().deleteDownloadItem(
                            AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl());
                } else if (menuItem.getItemId() == 2) {
                    // Navigate audio now playing section
                    final long sectionId = AudioPlayerViewModel.getInstance().getCurrentMediaSectionId();
                    // The section is set to the playing item's section first, then the full-page
                    // player collapses to the mini player in the shared container.
                    SectionHandler.setCurrentSection(sectionId);
                    final MiniAudioPlayerFragment audioPlayerFragment =
                            (MiniAudioPlayerFragment)getLifecycleActivity()
                                    .getSupportFragmentManager()
                                    .findFragmentById(R.id.common_audio_player_fragment_container);

                    audioPlayerFragment.collapse();
                }

                return true;
            });

            popup.show();
        });

        AppCompatImageView ivMinimize = rootView.findViewById(R.id.ivMinimize);
        ivMinimize.setOnClickListener(view -> {
            // Any exception from the lookup, the cast or collapse is caught and printed, and the
            // player stays expanded.
            try {
                final MiniAudioPlayerFragment audioPlayerFragment =
                        (MiniAudioPlayerFragment)getLifecycleActivity()
                                .getSupportFragmentManager()
                                .findFragmentById(R.id.common_audio_player_fragment_container);

                audioPlayerFragment.collapse();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        btnPlayPause = rootView.findViewById(R.id.btnPlayPause);
        btnPlayPause.setOnClickListener(view -> {
            // The command comes from the cached flag. Before the first playback state arrives
            // mIsPlaying is false, so the first tap sends play.
            if (mIsPlaying) {
                mMediaBrowserHelper.getTransportControls().pause();
            } else {
                mMediaBrowserHelper.getTransportControls().play();
            }
        });

        btnRewind10s = rootView.findViewById(R.id.ivRewind10s);
        btnRewind10s.setOnClickListener(view -> {
            // Rewinding goes ahead when the current item can play offline or the device is online;
            // otherwise only the offline snackbar appears. The fast forward and skip buttons below
            // use the same rule.
            if (AudioPlayerViewModel.getInstance().canPlayOffline() || isOnline) {
                mMediaBrowserHelper.getTransportControls().rewind();
            } else {
                // The snackbar is kept in the shared field, so a later showErrSnackBar(null)
                // dismisses it.
                snackbar = UIUtils.showSnackbarWithDismissAction(rootView, getString(R.string.errOffline));
            }
        });

        btnForward10s = rootView.findViewById(R.id.ivForward10s);
        btnForward10s.setOnClickListener(view -> {
            if (AudioPlayerViewModel.getInstance().canPlayOffline() || isOnline) {
                mMediaBrowserHelper.getTransportControls().fastForward();
            } else {
                snackbar = UIUtils.showSnackbarWithDismissAction(rootView, getString(R.string.errOffline));
            }
        });

        btnPrevTrack = rootView.findViewById(R.id.ivPreviousTrack);
        btnPrevTrack.setOnClickListener(view -> {
            if (AudioPlayerViewModel.getInstance().canPlayOffline() || isOnline) {
                mMediaBrowserHelper.getTransportControls().skipToPrevious();
            } else {
                snackbar = UIUtils.showSnackbarWithDismissAction(rootView, getString(R.string.errOffline));
            }
        });

        btnNextTrack = rootView.findViewById(R.id.ivNextTrack);
        btnNextTrack.setOnClickListener(view -> {
            if (AudioPlayerViewModel.getInstance().canPlayOffline() || isOnline) {
                mMediaBrowserHelper.getTransportControls().skipToNext();
            } else {
                snackbar = UIUtils.showSnackbarWithDismissAction(rootView, getString(R.string.errOffline));
            }
        });

        TextView tvManageDownloads = rootView.findViewById(R.id.tvManageDownloads);
        tvManageDownloads.setOnClickListener(view -> {
            try {
                // Shown with the parent fragment manager under the class name as tag; any
                // exception from show is caught and printed.
                DialogFragment dlgAudioDownloads = new AudioDownloadsFragment();
                dlgAudioDownloads.show(getParentFragmentManager(), AudioDownloadsFragment.class.getName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        TextView tvStations = rootView.findViewById(R.id.tvStations);
        tvStations.setOnClickListener(view -> {
            try {
                DialogFragment dlgStations = DiscoverStationsFragment.newInstance(false);
                dlgStations.show(getParentFragmentManager(), DiscoverStationsFragment.class.getName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        volumeLevelBar = rootView.findViewById(R.id.volumeLevelBar);
        // The bar is bound to the music stream. If no AudioManager is returned, the bar keeps its
        // layout defaults and gets no listener.
        AudioManager audioManager = (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // The range is 0 to the stream maximum; for example, a maximum of 15 with a current
            // volume of 7 puts the thumb just under halfway.
            volumeLevelBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeLevelBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            volumeLevelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                    // Flags 0 set the volume without showing the system volume panel. fromUser is
                    // not checked, so progress set by the settings observer also passes through
                    // here and writes the same level back.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i, 0);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        // Must run after the views above are found, because it tints fields assigned here.
        setupUI();

        // The listener is registered as soon as the helper exists, before onStart starts the
        // helper.
        mMediaBrowserHelper = new FullPageAudioPlayerFragment.MediaBrowserConnection(getContext());
        mMediaBrowserHelper.registerCallback(new FullPageAudioPlayerFragment.MediaBrowserListener());
        errMsgDeviceOffline = getString(R.string.errOffline);

        return rootView;
    }

    private void setupUI() {
        // ColorStateList uses the first entry whose states match. The negated entry matches only a
        // disabled view, and every other view falls through to the enabled color.
        int primaryColor = AppConfig.getAppColorScheme();
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_enabled}, // disabled
                new int[] { android.R.attr.state_enabled}, // enabled
        };
        int[] baseColors = new int[] {
                0xFF888888, // disabled
                0xFFEEEEEE, // enabled
        };
        // The seek bar uses fixed grey tones for both states rather than the app color.
        progressBar = rootView.findViewById(R.id.playProgress);
        progressBar.setThumbTintList(new ColorStateList(states, baseColors));
        progressBar.setProgressTintList(new ColorStateList(states, baseColors));
        progressBar.setProgressBackgroundTintList(new ColorStateList(states, baseColors));
        progressBar.setProgress(0);
        // The maximum stays 0 until a PLAYING state supplies a duration in its extras.
        progressBar.setMax(0);

        // Buttons take the app color when enabled and dark grey when disabled, so
        // enablePlayerControls visibly dims them.
        int[] colors1 = new int[] {
                0xFF666666, // disabled
                primaryColor, // enabled
        };
        TextView tvManageDownloads = rootView.findViewById(R.id.tvManageDownloads);
        TextView tvStations = rootView.findViewById(R.id.tvStations);

        // The menu icon gets a plain color filter rather than a state list; it is hidden, not
        // disabled, when controls are off.
        btnMenu.setColorFilter(primaryColor);
        ((ImageView)btnPlayPause.findViewById(R.id.play)).setImageTintList(
                new ColorStateList(states, colors1));
        ((ImageView)btnPlayPause.findViewById(R.id.pause)).setImageTintList(
                new ColorStateList(states, colors1));
        btnRewind10s.setImageTintList(
                new ColorStateList(states, colors1));
        btnForward10s.setImageTintList(
                new ColorStateList(states, colors1));
        btnPrevTrack.setImageTintList(
                new ColorStateList(states, colors1));
        btnNextTrack.setImageTintList(
                new ColorStateList(states, colors1));  
        tvPlaybackSpeed.setTextColor(
                new ColorStateList(states, colors1));
        
        loading.setIndeterminateTintList(ColorStateList.valueOf(primaryColor));
        tvManageDownloads.setTextColor(primaryColor);
        TextViewCompat.setCompoundDrawableTintList(tvManageDownloads,
                ColorStateList.valueOf(primaryColor));
        tvStations.setTextColor(primaryColor);
        TextViewCompat.setCompoundDrawableTintList(tvStations,
                ColorStateList.valueOf(primaryColor));
    }


    private void showPlaybackSpeedControllerDialog() {
        // The popup is the root width minus one header height; with a 1080 px root and a 168 px
        // header it is 912 px wide.
        final int popupWidth = rootView.getWidth() -
                getResources().getDimensionPixelSize(R.dimen.headerHeight);
        final PlaybackSpeedControllerFragment controllerFragment =
                PlaybackSpeedControllerFragment.newInstance(tvPlaybackSpeed.getTop(), popupWidth);
        // The chosen speed comes back through onPlaybackSpeedChanged on this fragment.
        controllerFragment.setPlaybackSpeedChangeListener(this);
        controllerFragment.show(getParentFragmentManager(), PlaybackSpeedControllerFragment.class.getName());
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart registers the network listener and starts the helper, and onStop undoes both in
        // reverse order.
        MFApp.addNetworkStatusListener(this);
        mMediaBrowserHelper.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The seek bar lets go of its controller before the helper stops.
        progressBar.disconnectController();
        mMediaBrowserHelper.onStop();
        MFApp.removeNetworkStatusListener(this);
    }

    @Override
    public void onDestroyView() {
        // Unregistered through the same application context used to register it. Resetting to null
        // lets the next onViewCreated register a fresh observer.
        if (mSettingsContentObserver != null) {
            MFApp.getContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
            mSettingsContentObserver = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // Registered only once per view because of the null check. The observer
            // watches every Settings.System change, descendants included, so volume changes made
            // outside this screen reach the bar.
            if (mSettingsContentObserver == null) {
                // A no-argument Handler uses the current thread's looper. onViewCreated runs on
                // the main thread, so onChange also runs there and can touch the volume bar.
                mSettingsContentObserver = new SettingsContentObserver(new Handler());
                MFApp.getContext().getContentResolver()
                        .registerContentObserver(
                                Settings.System.CONTENT_URI, true, mSettingsContentObserver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted to the root view so it runs on the UI thread. A null message dismisses and clears the
     * stored snackbar. Otherwise it reuses the stored snackbar with new text, or creates an
     * indefinite one with a maroon background and white text.
     */
    private void showErrSnackBar(String errMsg) {
        rootView.post(() -> {
            try {
                if (errMsg == null) {
                    if (snackbar != null) {
                        snackbar.dismiss();
                        snackbar = null;
                    }
                    return;
                }
                // A snackbar stored by UIUtils is reused here too, so only its text changes and
                // its own style stays.
                if (snackbar == null) {
                    snackbar = Snackbar.make(rootView, errMsg, Snackbar.LENGTH_INDEFINITE);
                    snackbar.getView().setBackgroundColor(getResources().getColor(
                            R.color.maroon, rootView.getContext().getTheme()));
                    ((TextView) snackbar.getView().findViewById(R.id.snackbar_text))
                            .setTextColor(getResources().getColor(
                                    android.R.color.white, rootView.getContext().getTheme()));
                } else {
                    snackbar.setText(errMsg);
                }
                snackbar.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Only the seek bar is updated; the seek and skip buttons check isOnline themselves when
     * clicked.
     */
    private void updateUIControls() {
        rootView.post(() -> {
            // The seek bar stays usable while online or when the current item can play offline,
            // unless the player controls are disabled.
            progressBar.setEnabled(mPlayerControlsEnabled
                    && (isOnline || AudioPlayerViewModel.getInstance().canPlayOffline()));
        });
    }

    /**
     * Enabled shows the menu and both time labels and hides the live label; disabled does the
     * reverse. INVISIBLE keeps the time labels' space in the layout, while GONE collapses the
     * menu's space.
     */
    private void enablePlayerControls(boolean enabled) {
        if (enabled) {
            btnMenu.setVisibility(View.VISIBLE);
            tvLiveLabel.setVisibility(View.GONE);
            tvElapsedTime.setVisibility(View.VISIBLE);
            tvDuration.setVisibility(View.VISIBLE);
        } else {
            btnMenu.setVisibility(View.GONE);
            tvLiveLabel.setVisibility(View.VISIBLE);
            tvElapsedTime.setVisibility(View.INVISIBLE);
            tvDuration.setVisibility(View.INVISIBLE);
        }
        // Stored before the views change, so a later updateUIControls sees the current value.
        mPlayerControlsEnabled = enabled;
        tvPlaybackSpeed.setEnabled(enabled);
        btnPrevTrack.setEnabled(enabled);
        btnRewind10s.setEnabled(enabled);
        btnNextTrack.setEnabled(enabled);
        btnForward10s.setEnabled(enabled);
        // This ignores network state; the next updateUIControls narrows it again when offline.
        progressBar.setEnabled(enabled);

        // With controls on and a connected controller, previous and next follow the queue
        // position. In queue [a, b, c], playing a turns previous off and next on, and playing b
        // turns both on. A single item, an empty queue or a null queue turns both off. Exceptions
        // are caught and leave both buttons as set above.
        if (enabled && mMediaController != null) {
            try {
                final String audioUrl = AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl();
                final List<MediaSessionCompat.QueueItem> queueItems = mMediaController.getQueue();
                boolean canPlayPrevious = false, canPlayNext = false;
                if (queueItems != null && queueItems.size() > 0) {
                    canPlayPrevious = !queueItems.get(0).getDescription().getMediaId().equals(audioUrl);
                    canPlayNext = !queueItems.get(queueItems.size() - 1).getDescription().getMediaId().equals(audioUrl);
                }
                btnPrevTrack.setEnabled(canPlayPrevious);
                btnNextTrack.setEnabled(canPlayNext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

//region MFApp.NetworkStatusListerner override methods
    @Override
    public void onNetworkConnected() {
        // Passing null to showErrSnackBar dismisses whatever snackbar is stored, including the
        // offline one shown on disconnect.
        Log.d("MF:AudioPlayerFragment", "onNetworkConnected()");
        isOnline = true;
        updateUIControls();
        showErrSnackBar(null);
    }

    @Override
    public void onNetworkDisconnected() {
        Log.d("MF:AudioPlayerFragment", "onNetworkDisconnected()");
        isOnline = false;
        updateUIControls();
        // Shown directly rather than through showErrSnackBar, but kept in the field so
        // reconnecting dismisses it.
        snackbar = UIUtils.showSnackbarWithDismissAction(rootView, getString(R.string.errOffline));
    }

//endregion MFApp.NetworkStatusListerner override methods

//region Volume control
    private SettingsContentObserver mSettingsContentObserver;

    /**
     * Fires for any change under system settings. Each time it re-reads the music stream volume
     * rather than inspecting which setting changed.
     */
    public class SettingsContentObserver extends ContentObserver {

        SettingsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // The volume bar is null until onCreateView has run.
            if (volumeLevelBar != null) {
                AudioManager audioManager =
                        (AudioManager)volumeLevelBar.getContext().getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    // setProgress also fires the bar's change listener, which writes the same
                    // level back to the stream.
                    volumeLevelBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                }
            }
        }
    }
//endregion Volume control

    private class MediaBrowserListener extends MediaControllerCompat.Callback {

        /**
         * A null state counts as not playing: the play icon appears if it was playing, and the
         * rest of the method is skipped.
         */
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat playbackState) {
            boolean isPlaying = false;
            if (playbackState != null) {
                isPlaying = playbackState.getState() == PlaybackStateCompat.STATE_PLAYING;
            }
            if (isPlaying != mIsPlaying) {
                mIsPlaying = isPlaying;
                btnPlayPause.setImageResource(mIsPlaying ?
                        R.drawable.ic_pause_circle_outline :
                        R.drawable.ic_play_circle_outline);
            }
            if (playbackState != null) {
                View tvErrIndicator = rootView.findViewById(R.id.ivError);
                tvErrIndicator.setVisibility(playbackState.getState() ==
                        7 ? View.VISIBLE : View.GONE);
                // Buffering and connecting swap the play button for the spinner, using INVISIBLE
                // so the button keeps its space. The other handled states show the button and hide
                // the spinner.
                switch (playbackState.getState()) {
                    case PlaybackStateCompat.STATE_NONE:
                    case PlaybackStateCompat.STATE_STOPPED:
                    case PlaybackStateCompat.STATE_PAUSED:
                        btnPlayPause.setVisibility(View.VISIBLE);
                        loading.setVisibility(View.GONE);
                        break;
                    case PlaybackStateCompat.STATE_ERROR:
                        btnPlayPause.setVisibility(View.VISIBLE);
                        loading.setVisibility(View.GONE);
                        // The offline snackbar on error depends on the app-wide MFApp status, not
                        // on this fragment's isOnline field.
                        if (!MFApp.isIsOnline()) {
                            snackbar = UIUtils.showSnackbarWithDismissAction(rootView, getString(R.string.errOffline));
                        }
                        break;
                    case PlaybackStateCompat.STATE_BUFFERING:
                    case PlaybackStateCompat.STATE_CONNECTING:
                        btnPlayPause.setVisibility(View.INVISIBLE);
                        loading.setVisibility(View.VISIBLE);
                        break;
                    case PlaybackStateCompat.STATE_PLAYING:
                        btnPlayPause.setVisibility(View.VISIBLE);
                        loading.setVisibility(View.GONE);

                        // Take the duration from the playback state extras.
                        if (mMediaController != null && progressBar.getVisibility() == View.VISIBLE) {
                            Bundle bundle = mMediaController.getPlaybackState().getExtras();
                            if (bundle != null) {
                                int duration = (int)bundle.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
                                progressBar.setMax(duration);
                                Utils.setTextViewTime(tvDuration, duration);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Null metadata leaves the screen as it was.
            Log.d("TEST", "MediaBrowserListener::onMetadataChanged()");
            if (metadata == null) {
                return;
            }
            Object obj = metadata.getDescription().getTitle();
            // The title is replaced only when non-empty, so the previous title stays. Subtitle and
            // album hide their views when empty.
            if (!TextUtils.isEmpty((CharSequence)obj)) {
                tvPodcastName.setText((CharSequence)obj);
            }
            obj = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
            if (!TextUtils.isEmpty((CharSequence)obj)) {
                tvEpisodeName.setVisibility(View.VISIBLE);
                tvEpisodeName.setText((CharSequence)obj);
            } else {
                tvEpisodeName.setVisibility(View.GONE);
            }
            obj = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
            if (!TextUtils.isEmpty((CharSequence)obj)) {
                tvSectionName.setVisibility(View.VISIBLE);
                tvSectionName.setText((CharSequence)obj);
            } else {
                tvSectionName.setVisibility(View.GONE);
            }

            obj = metadata.getString(MediaMetadataCompat.METADATA_KEY_GENRE);

            // Controls are enabled only when the genre string is non-empty and not "true". "false"
            // turns them on, while "true" or a missing genre turns them off.
            boolean enablePlayerControls = !TextUtils.isEmpty((CharSequence)obj) && !obj.equals("true");
            enablePlayerControls(enablePlayerControls);

            try {
                // The same splash drawable is used while loading and when loading fails, and the
                // art is fitted inside the view.
                String artUri = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
                Context context = ivSectionImage.getContext();
                Drawable drawable = ContextCompat.getDrawable(context, R.drawable.splash_screen_image);
                Glide
                        .with(ivSectionImage)
                        .load(artUri)
                        .error(drawable)
                        .fitCenter()
                        .placeholder(drawable)
                        .into(ivSectionImage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
        }

        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queue) {
            // Queue changes are only passed to the base class; prev and next availability is
            // recomputed on metadata changes, not here.
            super.onQueueChanged(queue);
        }
    }

    /**
     * Connects the helper to AudioService and stores the controller once the connection succeeds.
     */
    private class MediaBrowserConnection extends MediaBrowserHelper {
        private MediaBrowserConnection(Context context) {
            super(context, AudioService.class);
        }

        @Override
        protected void onConnected(@NonNull MediaControllerCompat mediaController) {
            // Storing the controller lets enablePlayerControls read the queue and lets the PLAYING
            // branch read the state extras.
            mMediaController = mediaController;
            // The seek bar is given the controller along with both time labels.
            progressBar.setMediaController(mediaController, tvElapsedTime, tvDuration);
        }

        @Override
        protected void onChildrenLoaded(@NonNull String parentId,
                                        @NonNull List<MediaBrowserCompat.MediaItem> children) {
            super.onChildrenLoaded(parentId, children);

            // If no controller is available, the loaded children are not queued.
            final MediaControllerCompat mediaController = getMediaController();

            // Queue up all media items.
            if (mediaController != null) {
                // Each child is added to the session queue in the order it was received.
                for (final MediaBrowserCompat.MediaItem mediaItem : children) {
                    mediaController.addQueueItem(mediaItem.getDescription());
                }
            }
        }
    }

    // PlaybackSpeedControllerFragment.OnPlaybackSpeedChangeListener

    @Override
    public void onPlaybackSpeedChanged(float newPlaybackSpeed) {
        // The speed goes to the session and the label only when the helper exists; it is not saved
        // to preferences here.
        if (mMediaBrowserHelper != null) {
            mMediaBrowserHelper.getTransportControls().setPlaybackSpeed(newPlaybackSpeed);
            tvPlaybackSpeed.setText(getPlaybackSpeedString(newPlaybackSpeed));
        }
    }

    private String getPlaybackSpeedString(float playbackSpeed) {
        // Whole speeds drop decimals, 0.5 and 1.5 keep one, and the rest keep two: 1.0 gives "1x",
        // 1.5 gives "1.5x" and 1.25 gives "1.25x". The exact comparisons hold because these values
        // are exactly representable as floats.
        if (playbackSpeed == 1.0f || playbackSpeed == 2.0f) {
            return String.format(Locale.US, "%.0fx", playbackSpeed);
        } else if (playbackSpeed == 0.5 || playbackSpeed == 1.5) {
            return String.format(Locale.US, "%.1fx", playbackSpeed);
        }
        return String.format(Locale.US, "%.2fx", playbackSpeed);
    }
}
