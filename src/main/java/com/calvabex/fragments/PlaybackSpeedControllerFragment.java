package com.calvabex.fragments;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;

import java.math.BigDecimal;

/**
 * Popup of the full-page audio player for choosing the podcast playback speed. The choice is saved
 * (UserPrefs AUDIO_PLAYBACK_SPEED, which the player applies to every new item) and passed to the
 * listener, then the popup closes.
 */
public class PlaybackSpeedControllerFragment extends DialogFragment {

    public interface OnPlaybackSpeedChangeListener {
        void onPlaybackSpeedChanged(float newPlaybackSpeed);
    }

    /**
     * The speeds offered, slowest first.
     */
    static final float[] PLAYBACK_SPEEDS = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};

    private OnPlaybackSpeedChangeListener mPlaybackSpeedChangeListener;

    /**
     * @param top   y position of the popup in the window, in px
     * @param width width of the popup, in px
     */
    public static PlaybackSpeedControllerFragment newInstance(int top, int width) {
        Bundle args = new Bundle();
        args.putInt("top", top);
        args.putInt("width", width);
        PlaybackSpeedControllerFragment fragment = new PlaybackSpeedControllerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setPlaybackSpeedChangeListener(OnPlaybackSpeedChangeListener listener) {
        mPlaybackSpeedChangeListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.playback_speed_controller_fragment, container, false);
        RadioGroup rgPlaybackSpeed = rootView.findViewById(R.id.rgPlaybackSpeed);
        float currentSpeed = UserPrefs.getAudioPlaybackSpeed(1.0f);
        ColorStateList tint = ColorStateList.valueOf(AppConfig.getAppColorScheme());
        for (float speed : PLAYBACK_SPEEDS) {
            RadioButton rbSpeed = new RadioButton(rootView.getContext());
            rbSpeed.setId(View.generateViewId());
            rbSpeed.setTag(speed);
            rbSpeed.setText(getPlaybackSpeedLabel(speed));
            rbSpeed.setButtonTintList(tint);
            rgPlaybackSpeed.addView(rbSpeed);
            if (speed == currentSpeed) {
                rbSpeed.setChecked(true);
            }
        }
        // Set after the current speed is checked, so only a tap by the user reports a change.
        rgPlaybackSpeed.setOnCheckedChangeListener((group, checkedId) -> {
            RadioButton rbSpeed = group.findViewById(checkedId);
            if (rbSpeed != null) {
                onPlaybackSpeedSelected((Float) rbSpeed.getTag());
            }
        });
        return rootView;
    }

    /**
     * Places the popup at the position and width given to newInstance.
     */
    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog() == null ? null : getDialog().getWindow();
        if (window != null && getArguments() != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            params.y = getArguments().getInt("top");
            params.width = getArguments().getInt("width");
            window.setAttributes(params);
        }
    }

    private void onPlaybackSpeedSelected(float speed) {
        UserPrefs.setAudioPlaybackSpeed(speed);
        if (mPlaybackSpeedChangeListener != null) {
            mPlaybackSpeedChangeListener.onPlaybackSpeedChanged(speed);
        }
        dismiss();
    }

    /**
     * 1.0 gives "1x", 0.5 gives "0.5x", 1.25 gives "1.25x".
     */
    static String getPlaybackSpeedLabel(float speed) {
        return new BigDecimal(Float.toString(speed)).stripTrailingZeros().toPlainString() + "x";
    }
}
