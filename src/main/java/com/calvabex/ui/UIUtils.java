/*
 * Static helpers that read the publication color from AppConfig.getAppColorScheme each time they
 * run, so a view keeps the color it was painted with until it is painted again. The painting
 * helpers choose what to tint from the view's type or its background's type; the others give text
 * fields a clear button, animate views in and out, show snackbars, set web text zoom, read the
 * screen height and open the section front. They keep no state and touch views, so they belong on
 * the main thread.
 */
package com.calvabex.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.mediarouter.app.MediaRouteButton;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.google.android.material.snackbar.Snackbar;

/**
 * View helpers: painting views in the publication's color (AppConfig.getAppColorScheme), small
 * animations, snackbars, and the start of the section front.
 */
public class UIUtils {

    public static void launchSectionFront(Activity activity) {
        Intent intent = new Intent(activity, SectionFrontActivity.class);
        // With CLEAR_TOP, if the section front is already in the task, the activities above it are
        // closed instead of a second copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Paints the view in the app color: the bar of a progress bar or seek bar, the image of an
     * image view, the text of a text view or button, and the background of any other view.
     */
    public static void setAppColor(View view) {
        if (view == null) {
            return;
        }

        int color = AppConfig.getAppColorScheme();
        // The order of checks matters: a SeekBar is a ProgressBar and is caught here with its
        // thumb tinted too, an ImageButton is an ImageView and gets a color filter, and a Button
        // is a TextView and gets its text colored.
        if (view instanceof ProgressBar) {
            ProgressBar progressBar = (ProgressBar) view;
            ColorStateList tint = ColorStateList.valueOf(color);
            // Both tints are set so spinners and bars that show progress are colored alike.
            progressBar.setIndeterminateTintList(tint);
            progressBar.setProgressTintList(tint);
            if (view instanceof SeekBar) {
                ((SeekBar) view).setThumbTintList(tint);
            }
        } else if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        } else {
            view.setBackgroundColor(color);
        }
    }

    /**
     * Paints the cast button in the app color.
     */
    public static void setAppColor(Activity activity, MediaRouteButton mediaRouteButton, boolean player) {
        // Only cast buttons on a player are painted; with player false the default icon stays.
        if (mediaRouteButton == null || !player) {
            return;
        }

        Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.mr_button_dark);
        if (drawable != null) {
            // mutate keeps the tint from reaching other users of the same drawable resource; wrap
            // lets DrawableCompat tint it.
            drawable = DrawableCompat.wrap(drawable.mutate());
            DrawableCompat.setTint(drawable, AppConfig.getAppColorScheme());
            mediaRouteButton.setRemoteIndicatorDrawable(drawable);
        }
    }

    /**
     * The view gets the app color as background while it is pressed or selected.
     */
    public static void setAppColorStateList(View view) {
        view.setBackground(getSelectorDrawable(view.getContext()));
    }

    public static Drawable getSelectorDrawable(Context context) {
        int color = AppConfig.getAppColorScheme();
        StateListDrawable selector = new StateListDrawable();
        // A StateListDrawable uses the first state set that matches; the empty set matches every
        // state, so it must come last or the background would always be transparent.
        selector.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(color));
        selector.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(color));
        selector.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return selector;
    }

    /**
     * A 2 px outline in the app color around the button.
     */
    public static void setStroke(View button) {
        GradientDrawable outline;
        Drawable background = button.getBackground();
        // The selector is mutated before its constant state is read, so only this view's copy gets
        // the outline; children that are not shapes stay as they were.
        if (background instanceof StateListDrawable) {
            // A selector keeps its states, which callers switch; each of its shapes gets the outline.
            for (Drawable state : ((DrawableContainer.DrawableContainerState) background.mutate().getConstantState()).getChildren()) {
                if (state instanceof GradientDrawable) {
                    ((GradientDrawable) state).setStroke(2, AppConfig.getAppColorScheme());
                }
            }
            return;
        }
        // A shape background keeps its fill and gains the outline; any other background, or none,
        // is replaced by a transparent shape, and the old background is lost.
        if (background instanceof GradientDrawable) {
            outline = (GradientDrawable) background.mutate();
        } else {
            outline = new GradientDrawable();
            outline.setColor(Color.TRANSPARENT);
        }
        // The width 2 is in pixels, so the outline looks thinner on denser screens.
        outline.setStroke(2, AppConfig.getAppColorScheme());
        button.setBackground(outline);
    }

    /**
     * The header behind the banner image takes the app color.
     */
    public static void paintBanner(ImageView bannerImage, View header) {
        int color = AppConfig.getAppColorScheme();
        if (header != null) {
            header.setBackgroundColor(color);
        }
        if (bannerImage != null) {
            bannerImage.setBackgroundColor(color);
        }
    }

    public static boolean isColorDark(int color) {
        // Luminance runs from 0 to 1: pure red gives about 0.21 and counts as dark, white gives 1
        // and counts as light.
        return ColorUtils.calculateLuminance(color) < 0.5;
    }

    /**
     * Text size of the web view in percent, e.g. 120 for 120 %.
     */
    public static void setWebViewTextSize(WebSettings webSettings, int size) {
        // 100 is the normal size.
        webSettings.setTextZoom(size);
    }

    public static int getLogicalScreenHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getMetrics reports the height available to the app in pixels, which can be less than the
        // panel's full height.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * Shows a clear button at the end of the field while it holds text; tapping it empties the
     * field.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void setEditTextClearButtonListener(final EditText editText) {
        // Without the system icon the field gets no clear button at all.
        final Drawable clearIcon = ContextCompat.getDrawable(editText.getContext(), android.R.drawable.ic_menu_close_clear_cancel);
        if (clearIcon == null) {
            return;
        }
        // The icon is sized to the text size in pixels so it matches the font.
        int size = (int) editText.getTextSize();
        clearIcon.setBounds(0, 0, size, size);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setCompoundDrawables uses the bounds set above; the button appears only after
                // the text changes, so a field that already holds text shows none until edited.
                editText.setCompoundDrawables(null, null, s.length() > 0 ? clearIcon : null, null);
            }
        });

        editText.setOnTouchListener((v, event) -> {
            // Index 2 is the end-side drawable. With width 600, right padding 20 and a 40 px icon,
            // a finger lifted at x 540 or more clears the field and consumes the event; other
            // touches return false and editing goes on as usual.
            Drawable end = editText.getCompoundDrawables()[2];
            if (end != null && event.getAction() == MotionEvent.ACTION_UP
                    && event.getX() >= editText.getWidth() - editText.getPaddingRight() - end.getBounds().width()) {
                editText.setText("");
                return true;
            }
            return false;
        });
    }

    public static void hideViewWithScaleDownAnimation(final View view, int duration) {
        // Scale is reset after hiding so a view made visible later is not left at size 0.
        view.animate().scaleX(0f).scaleY(0f).setDuration(duration).withEndAction(() -> {
            view.setVisibility(View.GONE);
            view.setScaleX(1f);
            view.setScaleY(1f);
        }).start();
    }

    public static void showViewWithSlideUpAnimation(View view) {
        view.setVisibility(View.VISIBLE);
        // A view not yet laid out (height 0, for example when it was GONE) slides in from 200 px
        // below instead.
        TranslateAnimation slideUp = new TranslateAnimation(0, 0, view.getHeight() > 0 ? view.getHeight() : 200, 0);
        slideUp.setDuration(300);
        view.startAnimation(slideUp);
    }

    public static void showSnackbarWithAutoDismiss(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Stays until the user dismisses it or the caller does with the returned snackbar.
     */
    public static Snackbar showSnackbarWithDismissAction(View view, String message) {
        // Indefinite, so it stays until the OK action or the caller dismisses the returned
        // snackbar.
        final Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(android.R.string.ok, v -> snackbar.dismiss());
        snackbar.show();
        return snackbar;
    }
}
