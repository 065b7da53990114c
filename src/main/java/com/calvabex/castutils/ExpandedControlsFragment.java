/*
 * Shows full-screen controls for media being cast, and ends its host activity with a result once
 * casting stops, carrying either a resume flag or the last seek position. onCreateView builds a
 * UIMediaController that binds the background image, loading spinner, position and duration texts,
 * seek bar, caption button and play/pause button to the remote player, and registers a session
 * listener. A Timer copies the seek bar's progress into seekbar_progress every two seconds so the
 * value can be sent back when the session ends. onDestroy cancels the timer, unregisters the
 * listener and disposes the controller, undoing what onCreateView set up.
 */
package com.calvabex.castutils;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.uicontroller.UIMediaController;
import com.calvabex.mflib_common.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Expanded controls shown while media is being cast.
 */
public class ExpandedControlsFragment extends Fragment {
    /**
     * All activity access goes through this helper, so every setResult and finish call targets the
     * fragment's host activity.
     */
    private androidx.fragment.app.FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    private static final String TAG = "ExpandedControlsFrgmnt";

    /**
     * Installed as the controller's post listener, so this fragment reacts after UIMediaController
     * has already applied each remote status change to its bound views.
     */
    private final RemoteMediaClient.Listener mPostRemoteMediaClientListener =
            new RemoteMediaClientListener();

    private UIMediaController mUIMediaController;
    private TextView mSubtitleTextView;
    private final SessionManagerListener mSessionManagerListener =
            new SessionManagerListenerImpl();
    private SeekBar mSeekBar;
    /**
     * A cancelled Timer accepts no new tasks, so each fragment instance supports only one round of
     * setUpSeekbarControls.
     */
    Timer timer = new Timer();
    /**
     * Holds the last nonzero seek bar position read by the timer task, in the seek bar's own
     * units; it stays 0 if the task never read a nonzero value.
     */
    int seekbar_progress = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no current cast session there is nothing to control, so the host finishes with
        // RESULT_CANCELED and resume_video set to true.
        if (CastContext.getSharedInstance(getContext()).
                getSessionManager().getCurrentCastSession()==null){
            getLifecycleActivity().setResult(Activity.RESULT_CANCELED, new Intent().putExtra("resume_video", true));
            getLifecycleActivity().finish();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The controller must exist before loadAndSetupViews runs, because every setup step binds
        // views to it.
        mUIMediaController = new UIMediaController(getLifecycleActivity());
        mUIMediaController.setPostRemoteMediaClientListener(mPostRemoteMediaClientListener);
        CastContext.getSharedInstance(getLifecycleActivity()).getSessionManager()
                .addSessionManagerListener(mSessionManagerListener);

        View view = inflater.inflate(R.layout.cast_expanded_controls_fragment, container, false);
        loadAndSetupViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so mSubtitleTextView is already set; the toolbar title appears
        // only when a connected session has media with metadata.
        updateSubtitle();
        updateToolbarTitle();
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer first stops the task from posting work to an activity that is going
        // away.
        if(timer != null)
            timer.cancel();
        CastContext.getSharedInstance(getLifecycleActivity()).getSessionManager()
                .removeSessionManagerListener(mSessionManagerListener);
        if (mUIMediaController != null) {
            // The post listener is cleared before dispose, so no status callback reaches this
            // fragment after teardown.
            mUIMediaController.setPostRemoteMediaClientListener(null);
            mUIMediaController.dispose();
        }
        super.onDestroy();
    }

    public int getSeekbarProgress() {
        return seekbar_progress;
    }

    private class SessionManagerListenerImpl implements SessionManagerListener {

        @Override
        public void onSessionEnded(Session session, int i) {
            if(timer != null)
                timer.cancel();
            // The last recorded progress is returned with RESULT_OK under seekbar_progress; for
            // example, 42 is returned if the timer last read 42.
            getLifecycleActivity().setResult(Activity.RESULT_OK, new Intent().
                    putExtra("seekbar_progress", getSeekbarProgress()));
            getLifecycleActivity().finish();
        }

        @Override
        public void onSessionResumed(Session session, boolean b) {
        }

        @Override
        public void onSessionResumeFailed(Session session, int i) {
        }

        @Override
        public void onSessionStarted(Session session, String s) {
        }

        @Override
        public void onSessionStartFailed(Session session, int i) {
        }

        @Override
        public void onSessionStarting(Session session) {
        }

        @Override
        public void onSessionEnding(Session session) {
        }

        @Override
        public void onSessionResuming(Session session, String s) {
        }

        @Override
        public void onSessionSuspended(Session session, int i) {
        }

    }

    private void loadAndSetupViews(View rootView) {
        setUpBackgroundImage(rootView);
        setUpSeekbarControls(rootView);
        setUpTransportControls(rootView);
    }

    private void setUpBackgroundImage(View rootView) {
        final ImageView bgImageView = rootView.findViewById(R.id.background_imageview);
        final ProgressBar loadingIndicator = rootView.findViewById(R.id.loading_indicator);
        mSubtitleTextView = rootView.findViewById(R.id.subtitle_textview);
        mUIMediaController.bindImageViewToImageOfCurrentItem(bgImageView, -1,
                R.drawable.ab_transparent_democast);
        mUIMediaController.bindViewToLoadingIndicator(loadingIndicator);
    }

    private void setUpSeekbarControls(View rootView) {
        final TextView startText = rootView.findViewById(R.id.start_text);
        final TextView endText = rootView.findViewById(R.id.end_text);
        mSeekBar = rootView.findViewById(R.id.seekbar);

        mUIMediaController.bindTextViewToStreamPosition(startText, true);
        mUIMediaController.bindTextViewToStreamDuration(endText);
        mUIMediaController.bindSeekBar(mSeekBar);
        // Periodically record the seekbar progress so it can be returned when casting ends
        TimerTask hourlyTask = new TimerTask () {
            @Override
            public void run () {
                // The task runs on the Timer's background thread, so it moves to the UI thread to
                // read the SeekBar. A reading of 0 is skipped, so the stored value keeps the last
                // nonzero position.
                getLifecycleActivity().runOnUiThread(() -> {
                    if (mSeekBar != null && mSeekBar.getProgress() != 0){
                        seekbar_progress = mSeekBar.getProgress();
                    }
                });
            }
        };

        // The first run comes after 1000 ms, then the task repeats every 2000 ms until the timer
        // is cancelled.
        timer.schedule (hourlyTask, 1000L, 2000L);
    }

    private void setUpTransportControls(View rootView) {
        // The left slot holds the caption control and the middle slot holds the large play/pause
        // toggle.
        final ImageButton button1 = rootView.findViewById(R.id.button_image_view_1);
        setUpClosedCaptionButton(button1, false, mUIMediaController);

        final ImageButton middleButton = rootView.findViewById(R.id.button_image_view_3);
        setUpPlayPauseToggleButton(middleButton, true, mUIMediaController);

        final View button5 = rootView.findViewById(R.id.button_image_view_5);
        // INVISIBLE rather than GONE keeps the slot's space, so the other buttons stay where the
        // layout places them.
        button5.setVisibility(View.INVISIBLE);
    }

    private void setUpPlayPauseToggleButton(ImageButton button, boolean large,
                                            UIMediaController uiMediaController) {
        setButtonBackgroundResource(button);
        Drawable pause, play;
        // Both branches load the same 80dp icons, so the large flag does not change the images.
        if (large) {
            pause = ContextCompat.getDrawable(button.getContext(), R.drawable.ic_pause_circle_white_80dp);
            play = ContextCompat.getDrawable(button.getContext(), R.drawable.ic_play_circle_white_80dp);

        } else {
            pause = ContextCompat.getDrawable(button.getContext(), R.drawable.ic_pause_circle_white_80dp);
            play = ContextCompat.getDrawable(button.getContext(), R.drawable.ic_play_circle_white_80dp);
        }
        // The play icon shows until the controller reports the remote player state. The nulls and
        // false passed next give no stop drawable or loading indicator and keep the button visible
        // while loading.
        button.setImageDrawable(play);
        uiMediaController.bindImageViewToPlayPauseToggle(button, play, pause, null, null, false);
    }

    private void setButtonBackgroundResource(ImageButton button) {
        // Resolves the theme's borderless ripple attribute to a drawable resource id, falling back
        // to 0 when the theme does not define it. The TypedArray is recycled right after the read,
        // as the platform requires.
        final int[] attrs = new int[] { R.attr.selectableItemBackgroundBorderless };
        final TypedArray typedArray = getLifecycleActivity().getTheme().obtainStyledAttributes(attrs);
        final int backgroundResId = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        button.setBackgroundResource(backgroundResId);
    }

    private void setUpClosedCaptionButton(ImageButton button, boolean disableIfNoTracks,
                                          UIMediaController uiMediaController) {
        setButtonBackgroundResource(button);
        Drawable captions = ContextCompat.getDrawable(button.getContext(), R.drawable.cc);
        button.setImageDrawable(captions);

        uiMediaController.bindViewToClosedCaption(button);
    }

    private void updateToolbarTitle() {
        RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        // Each missing piece (no connected session, no media session, no media info or no
        // metadata) leaves the current title unchanged.
        if (remoteMediaClient == null || !remoteMediaClient.hasMediaSession()) {
            return;
        }
        MediaInfo mediaInfo = remoteMediaClient.getMediaInfo();
        if (mediaInfo == null) {
            return;
        }
        MediaMetadata metadata = mediaInfo.getMetadata();
        if (metadata == null) {
            return;
        }
        ((AppCompatActivity) getLifecycleActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity)getLifecycleActivity()).getSupportActionBar().setTitle(
                metadata.getString(MediaMetadata.KEY_TITLE));
    }

    private RemoteMediaClient getRemoteMediaClient() {
        SessionManager sessionManager = CastContext.getSharedInstance(getContext())
                .getSessionManager();
        CastSession session = sessionManager.getCurrentCastSession();
        // A session that exists but is not connected is treated the same as no session, so callers
        // get null in both cases.
        if (session == null || !session.isConnected()) {
            return null;
        }
        return session.getRemoteMediaClient();
    }

    private void updateSubtitle() {
        SessionManager sessionManager = CastContext.getSharedInstance(getContext())
                .getSessionManager();
        CastSession castSession = sessionManager.getCurrentCastSession();
        // The subtitle is blanked rather than left stale when there is no session, device or
        // device name; otherwise it shows the cast_casting_to_device string filled with the
        // device's friendly name.
        if (castSession == null) {
            mSubtitleTextView.setText("");
            return;
        }
        CastDevice castDevice = castSession.getCastDevice();
        if (castDevice == null) {
            mSubtitleTextView.setText("");
            return;
        }
        String deviceName = castDevice.getFriendlyName();
        if (TextUtils.isEmpty(deviceName)) {
            mSubtitleTextView.setText("");
        } else {
            mSubtitleTextView.setText(getResources().getString(
                    R.string.cast_casting_to_device, deviceName));
        }
    }

    private class RemoteMediaClientListener implements RemoteMediaClient.Listener {
        @Override
        public void onStatusUpdated() {
            try{
                RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
                if (remoteMediaClient == null) {
                    // Losing the connected session finishes the host with RESULT_CANCELED and no
                    // extras, unlike the session-end path, which returns a position.
                    getLifecycleActivity().setResult(Activity.RESULT_CANCELED);
                    getLifecycleActivity().finish();
                    if(timer != null)
                        timer.cancel();
                }
                updateSubtitle();
                // When the player is idle because the media finished, a fixed progress of 100 is
                // returned in place of the timer's last reading.
                if (remoteMediaClient != null && remoteMediaClient.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_IDLE && remoteMediaClient.getMediaStatus().getIdleReason() == MediaStatus.IDLE_REASON_FINISHED){
                    if(timer != null)
                        timer.cancel();
                    getLifecycleActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("seekbar_progress", 100));
                    getLifecycleActivity().finish();
                }
            }catch (Exception e){
                // Any exception during a status update, such as a null media status, is printed
                // and ignored, so the listener keeps receiving updates.
                e.printStackTrace();
            }
        }

        @Override
        public void onMetadataUpdated() {
            // Metadata changes refresh the toolbar title through the same null checks used at
            // start-up.
            updateToolbarTitle();
        }

        @Override
        public void onQueueStatusUpdated() {
        }

        @Override
        public void onPreloadStatusUpdated() {
        }

        @Override
        public void onSendingRemoteMediaRequest() {
            // Shows the loading string while a request to the receiver is in flight; the next
            // status update replaces it through updateSubtitle.
            mSubtitleTextView.setText(getResources().getString(R.string.loading));
        }

        @Override
        public void onAdBreakStatusUpdated() {
        }
    }
}
