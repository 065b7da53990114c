/*
 * A small dialog, anchored to the top end of the screen, with a seek bar that sets the article
 * font size. Each size the user picks is saved in UserPrefs and reported to the host activity. The
 * host must implement OnFontSizeChangedListener: onAttach enforces this and onDetach drops the
 * reference. Seek bar progress p maps to font size p * 20 + 80, and the inverse mapping sets the
 * bar when the dialog opens.
 */
package com.calvabex.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.calvabex.analytics.FBAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.UserPrefs;

public class FontSettingsFragment extends DialogFragment {
    public static final String TAG = "FONT_SETTINGS_DIALOG_FRAGMENT";
    private OnFontSizeChangedListener mListener;
    private View rootView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails at once with a
        // RuntimeException.
        if (context instanceof OnFontSizeChangedListener) {
            mListener = (OnFontSizeChangedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFontSizeChangedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return d;
    }

    @Override
    public void onResume() {
        setupDialogWindow();
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        setupDialogWindow();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Applies a fixed size from dimension resources. WindowManager margins are fractions of the
     * screen, so 0.1f places the dialog 10% of the screen height from the top and 0.01f places it
     * 1% of the width from the end. A missing dimension throws before any change, so the window
     * keeps its earlier layout.
     */
    private void setupDialogWindow() {
        try {
            Window window = getDialog().getWindow();
            int width = getResources().getDimensionPixelSize(R.dimen.fontSettingsDialogWidth);
            int height = getResources().getDimensionPixelSize(R.dimen.fontSettingsDialogHeight);

            window.setLayout(width, height);
            window.setGravity(Gravity.TOP | Gravity.END);

            WindowManager.LayoutParams params = window.getAttributes();
            params.verticalMargin = 0.1f;
            params.horizontalMargin = 0.01f;
            window.setAttributes(params);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.font_settings_fragment, container, false);
        SeekBar seekBar = rootView.findViewById(R.id.seekBar);
        UIUtils.setAppColor(seekBar);
        UIUtils.setAppColor(rootView.findViewById(R.id.tvTextSize));
        UIUtils.setAppColor(rootView.findViewById(R.id.tvSmallA));
        UIUtils.setAppColor(rootView.findViewById(R.id.tvBigA));

        int fontSize = UserPrefs.getFontSize();
        // A stored size of zero or less counts as unset. It is replaced with the defaultFont
        // integer, which is saved as well.
        if (fontSize <= 0) {
            fontSize = getResources().getInteger(R.integer.defaultFont);
            UserPrefs.setFontSize(fontSize);
        }
        // Inverse of the mapping in onProgressChanged. For example, 120 becomes 40 and then
        // progress 2. Sizes that are not 80 plus a multiple of 20 round down, so 110 shows as
        // progress 1, which is 100.
        fontSize = fontSize - 80;
        seekBar.setProgress(fontSize / 20);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags count, so setting the progress in code neither writes
                // preferences nor logs an event.
                if (seekBar != null && fromUser) {
                    // For example, progress 3 gives 3 * 20 + 80 = 140.
                    int fontSize = seekBar.getProgress() * 20 + 80;
                    UserPrefs.setFontSize(fontSize);
                    if (mListener != null) {
                        mListener.onFontSizeChanged(fontSize);
                    }
                    // Logged on every step change during a drag, not once per drag.
                    FBAnalytics.logEvent("ArticleFontSizeChanged");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so seek bar events after detaching do not reach the former host. The null check
        // in onProgressChanged relies on this.
        mListener = null;
    }

    /**
     * Implemented by the host activity. It receives the new font size each time the user moves the
     * seek bar.
     */
    public interface OnFontSizeChangedListener {
        void onFontSizeChanged(int fontSize);
    }
}
