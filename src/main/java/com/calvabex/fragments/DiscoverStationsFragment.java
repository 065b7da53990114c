/*
 * A bottom sheet dialog that fills the window height and shows either the favorite stations view
 * or the more stations view in one child container, swapping between them on request. The starting
 * view comes from a boolean argument stored by newInstance and read back in onCreate. Each child
 * gets this sheet as its DiscoverStationsFragmentCallback and calls switchView to flip to the
 * other view. Window sizing is reapplied on every resume and configuration change. The sheet's own
 * height is set once the dialog shows.
 */
package com.calvabex.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.presenter.DiscoverStationsFragmentCallback;

public class DiscoverStationsFragment extends BottomSheetDialogFragment implements DiscoverStationsFragmentCallback {
    /**
     * Child views are created lazily, and each one is kept for reuse by later switches.
     */
    private DiscoverMoreStationsFragment moreStationsFragment = null;
    private DiscoverMyStationsFragment myStationsFragment = null;
    private boolean showMoreStationsFragmentByDefault = false;

    /**
     * The flag is stored in the arguments bundle rather than a field, so it is still there when
     * the system recreates the fragment.
     */
    public static DiscoverStationsFragment newInstance(boolean showMoreStationsFragmentByDefault) {
        Bundle args = new Bundle();
        args.putBoolean("showMoreStationsFragmentByDefault", showMoreStationsFragmentByDefault);
        DiscoverStationsFragment discoverStationsFragment = new DiscoverStationsFragment();
        discoverStationsFragment.setArguments(args);
        return discoverStationsFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            showMoreStationsFragmentByDefault = getArguments().getBoolean("showMoreStationsFragmentByDefault");

    }

    /**
     * Sizes the sheet to the window height minus the dialogTopMargin dimension. For example, a
     * 2000 px window with a 100 px margin gives a 1900 px sheet. The sheet is then expanded, and
     * its peek height is set to that same height.
     */
    private void setupFullHeight(BottomSheetDialog bottomSheetDialog) {
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
        int windowHeight = getWindowHeight();
        if (layoutParams != null) {
            layoutParams.height = windowHeight - getResources().getDimensionPixelSize(R.dimen.dialogTopMargin);
        }
        bottomSheet.setLayoutParams(layoutParams);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setFitToContents(true);
        behavior.setPeekHeight(layoutParams.height);
    }

    /**
     * Requires the fragment's context to be an Activity, because of the cast. Returns the display
     * height in pixels.
     */
    private int getWindowHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Stretches the dialog window to the full screen and anchors it to the bottom. Requires the
     * dialog to exist, which holds in onResume and onConfigurationChanged.
     */
    private void setPageSize() {
        Window window = getDialog().getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.BOTTOM);
    }

    @Override
    public void onResume() {
        super.onResume();
        setPageSize();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to be called before the dialog's content is set, which is why it is
        // done here.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Sizing waits until the dialog is shown, when the design_bottom_sheet view can be found
        // in it.
        dialog.setOnShowListener(dialogInterface -> setupFullHeight((BottomSheetDialog) dialogInterface));
        return dialog;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setPageSize();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.discover_stations_main_fragment, container, false);
        rootView.findViewById(R.id.close_button).setOnClickListener(v -> dismiss());
        // Only the chosen child is created now; the other is created on the first switchView.
        if (showMoreStationsFragmentByDefault) {
            moreStationsFragment = DiscoverMoreStationsFragment.newInstance(this);
            loadFragment(moreStationsFragment);
        } else {
            myStationsFragment = DiscoverMyStationsFragment.newInstance(this);
            loadFragment(myStationsFragment);
        }
        return rootView;
    }

    /**
     * Replaces the container's content with the given fragment, animated and tagged with its class
     * name. Does nothing if that fragment is already visible.
     */
    private void loadFragment(Fragment fragment) {
        if (!fragment.isVisible()) {
            getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.fragment_enter_animation, R.anim.fragment_exit_animation).replace(R.id.disoverFragmentContainer, fragment, fragment.getClass().getName()).commit();
        }
    }

    /**
     * The caller's type decides the target. A call from the favorites view loads the more stations
     * view, and a call from any other fragment loads the favorites view.
     */
    @Override
    public void switchView(Fragment fragment) {
        if (fragment instanceof DiscoverMyStationsFragment) {
            if (moreStationsFragment == null) {
                moreStationsFragment = DiscoverMoreStationsFragment.newInstance(this);
            }
            if (!moreStationsFragment.isVisible()) {
                loadFragment(moreStationsFragment);
            }
        } else {
            if (myStationsFragment == null) {
                myStationsFragment = DiscoverMyStationsFragment.newInstance(this);
            }
            if (!myStationsFragment.isVisible()) {
                loadFragment(myStationsFragment);
            }
        }
    }
}
