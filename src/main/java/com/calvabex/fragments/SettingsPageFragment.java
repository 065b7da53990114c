/*
 * Runs a menu page with four tab buttons (sections, saved, search, settings) and swaps the
 * matching child fragment into fragment_container using the host activity's support fragment
 * manager. onCreateView inflates the layout and calls initFragment, which wires the listeners and
 * opens the sections tab, and then the settings tab if the "openSettings" argument is true. Each
 * tab switch recolours every tab through updateSelectedButton, shows or hides the paper-name row,
 * and removes the three settings sub-page fragments before the replace transaction. The host must
 * implement OnSettingsMenuClosedListener, which is told when this fragment detaches.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.PaperSelectorActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.offline.OfflineOptionsActivity;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.RemoteConfig;

public class SettingsPageFragment extends Fragment implements View.OnClickListener{
    /**
     * Every fragment transaction and activity launch here goes through this; getActivity() returns
     * null while the fragment is not attached.
     */
    private androidx.fragment.app.FragmentActivity getLifecycleActivity() {
        return getActivity();
    }


    public static final String ID = "SETTINGS_PAGE_FRAGMENT";

    /**
     * The host implements this and gets the call from onDetach, so it learns when the menu page is
     * gone.
     */
    public interface OnSettingsMenuClosedListener {
        void onSettingsMenuClosed();
    }

    private View mViewParent = null;
    private ImageButton btnSections, btnSaved, btnSearch, btnSettings;
    private TextView selected_option;
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private OnSettingsMenuClosedListener settingsMenuClosedListener = null;

    /**
     * Called before each tab's replace transaction, so the notification, privacy and about
     * sub-pages never stay attached once the container shows another tab.
     */
    public static void removeChildFragments(FragmentManager fm) {
        MFFragmentActivity.removeFragment(fm, "NOTIFICATION_SETTINGS_FRAGMENT");
        MFFragmentActivity.removeFragment(fm, "PRIVACY_SETTINGS_FRAGMENT");
        MFFragmentActivity.removeFragment(fm, "ABOUT_PAGE_FRAGMENT");
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // The view is inflated without being attached to the container; bringToFront then raises
        // it above its siblings in the parent.
        mViewParent = inflater.inflate(R.layout.settings_page_fragment, viewGroup, false);
        mViewParent.bringToFront();

        // The fragment must have an arguments bundle; if the "openSettings" key is missing,
        // getBoolean returns false and the sections tab opens.
        initFragment(getArguments().getBoolean("openSettings"));

        return mViewParent;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the callback fails at attach time rather than later in
        // onDetach.
        if (context instanceof OnSettingsMenuClosedListener) {
            settingsMenuClosedListener = (OnSettingsMenuClosedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSettingsMenuClosedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The host is notified before the reference is dropped.
        settingsMenuClosedListener.onSettingsMenuClosed();
        settingsMenuClosedListener = null;
    }

    protected void initFragment(boolean isOpenSettings) {
        // On phones the empty side area is hidden; elsewhere it stays visible, and a click on it
        // falls into onClick's final branch, which closes the page with a back press.
        if(MFApp.isPhone()) {
            mViewParent.findViewById(android.R.id.empty).setVisibility(View.GONE);
        }

        btnSections = (ImageButton) mViewParent.findViewById(R.id.menu);
        UIUtils.setStroke(btnSections);
        btnSections.setOnClickListener(this);
        btnSaved = (ImageButton) mViewParent.findViewById(R.id.saved);
        btnSaved.setOnClickListener(this);
        UIUtils.setStroke(btnSaved);
        btnSearch = (ImageButton) mViewParent.findViewById(R.id.search);
        // Search is shown and wired only when a search URL is configured; otherwise it keeps its
        // layout visibility and has no listener, but the tab methods still recolour it.
        if(!TextUtils.isEmpty(AppConfig.getSearchUrl())) {
            btnSearch.setVisibility(View.VISIBLE);
            btnSearch.setOnClickListener(this);
            UIUtils.setStroke(btnSearch);
        }
        btnSettings = (ImageButton) mViewParent.findViewById(R.id.setting);
        btnSettings.setOnClickListener(this);
        UIUtils.setStroke(btnSettings);

        selected_option = (TextView) mViewParent.findViewById(R.id.fragmentTitle);

        ImageView btnBack = (ImageView) mViewParent.findViewById(R.id.back);
        btnBack.setOnClickListener(this);
        UIUtils.setAppColor(btnBack);

        ImageButton offline = (ImageButton) mViewParent.findViewById(R.id.offline);
        // The offline button becomes visible only when offline mode is enabled, but it gets its
        // listener and tint in either case.
        if(AppConfig.isOfflineModeEnabled()) {
            offline.setVisibility(View.VISIBLE);
        }
        offline.setOnClickListener(this);
        UIUtils.setAppColor(offline);

        mViewParent.findViewById(android.R.id.empty).setOnClickListener(this);

        // This commits SectionSelectorFragment, unless the sections button is already selected.
        // When openSettings is true, openSettingsFragment then replaces it in the same container.
        setSelectedButton(R.id.menu);
        if(isOpenSettings) {
            showPaperName(false);
            openSettingsFragment();
        }

        // The paper name and change-paper links are filled in and made clickable only when a
        // positive GroupId is configured.
        if(RemoteConfig.getLong("GroupId") > 0) {
            TextView tvPaperName = (TextView) mViewParent.findViewById(R.id.tvPaperName);
            TextView tvChangePaper = (TextView) mViewParent.findViewById(R.id.tvChangePaper);
            tvPaperName.setText(AppConfig.getPaperName());
            tvPaperName.setOnClickListener(this);
            mViewParent.findViewById(R.id.tvChangePaper).setOnClickListener(this);
        }
    }



    /**
     * Marks only settings as selected, clears the settings sub-pages, and replaces the container
     * with a SettingsFragment tagged "SETTINGS_FRAGMENT" using slide animations.
     */
    private void openSettingsFragment() {
        updateSelectedButton(btnSections, false);
        updateSelectedButton(btnSaved, false);
        updateSelectedButton(btnSearch, false);
        updateSelectedButton(btnSettings, true);

        removeChildFragments(getLifecycleActivity().getSupportFragmentManager());
        SettingsFragment fragment = new SettingsFragment();
        getLifecycleActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(
                android.R.anim.slide_in_left,
                android.R.anim.slide_out_right
        ).replace(R.id.fragment_container, fragment, "SETTINGS_FRAGMENT").commit();
    }

    /**
     * setSelected runs first so the StateListDrawable's current drawable is the selected-state
     * GradientDrawable before it is filled with the app colour. The selected icon turns white and
     * its content description becomes the page title. An unselected icon is tinted with the app
     * colour.
     */
    private void updateSelectedButton (ImageButton btn, boolean isSelected) {
        btn.setSelected(isSelected);
        if(isSelected) {
            ((GradientDrawable)((StateListDrawable)btn.getBackground())
                    .getCurrent()).setColor(AppConfig.getAppColorScheme());
            btn.setColorFilter(Color.WHITE);
            selected_option.setText(btn.getContentDescription());
        } else {
            btn.setColorFilter(AppConfig.getAppColorScheme());
        }
        // The title is hidden only while search is selected. Every other tab switch deselects
        // search, which shows the title again.
        if(btn.getId() == btnSearch.getId()) {
            selected_option.setVisibility(isSelected ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * A non-zero resource id saves the current title in the view's tag and shows the new one. Zero
     * restores the saved title and clears the tag. For example, "Settings" with a new id shows the
     * new text, and a later 0 shows "Settings" again. Calling 0 with nothing saved sets a null
     * text.
     */
    public void updateSelectedButton (int titleResId) {
        if(titleResId == 0) {
            String title = (String) selected_option.getTag();
            selected_option.setText(title);
            selected_option.setTag(null);
        } else {
            String title = selected_option.getText().toString();
            selected_option.setTag(title);
            selected_option.setText(titleResId);
        }
    }

    /**
     * Each branch returns early when its button is already selected, so tapping the active tab
     * neither recreates its fragment nor replays the animation.
     */
    private void setSelectedButton (int id) {
        if (id == btnSections.getId()) {
            if(btnSections.isSelected()){
                return;
            }

            updateSelectedButton(btnSections, true);
            updateSelectedButton(btnSaved, false);
            updateSelectedButton(btnSearch, false);
            updateSelectedButton(btnSettings, false);
            // The sections tab is the only one that asks for the paper-name row, and showPaperName
            // still hides the row when GroupId is not positive.
            showPaperName(true);

            removeChildFragments(getLifecycleActivity().getSupportFragmentManager());
            SectionSelectorFragment fragment = new SectionSelectorFragment();
            getLifecycleActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(
                    android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right
            ).replace(R.id.fragment_container, fragment, "SECTION_SELECTOR_FRAGMENT").commit();
        } else if (id == btnSaved.getId()){
            if(btnSaved.isSelected()){
                return;
            }

            updateSelectedButton(btnSections, false);
            updateSelectedButton(btnSaved, true);
            updateSelectedButton(btnSearch, false);
            updateSelectedButton(btnSettings, false);
            showPaperName(false);

            removeChildFragments(getLifecycleActivity().getSupportFragmentManager());
            SavedStoryFragment fragment = new SavedStoryFragment();
            getLifecycleActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(
                    android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right
            ).replace(R.id.fragment_container, fragment, "SAVED_SECTION_FRAGMENT").commit();
        } else if (id == btnSearch.getId()){
            if(btnSearch.isSelected()){
                return;
            }

            showPaperName(false);
            updateSelectedButton(btnSections, false);
            updateSelectedButton(btnSaved, false);
            updateSelectedButton(btnSearch, true);
            updateSelectedButton(btnSettings, false);

            removeChildFragments(getLifecycleActivity().getSupportFragmentManager());
            SearchFragment fragment = new SearchFragment();
            getLifecycleActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(
                    android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right
            ).replace(R.id.fragment_container, fragment, "SEARCH_FRAGMENT").commit();
        } else if (id == btnSettings.getId()){
            if(btnSettings.isSelected()){
                return;
            }

            showPaperName(false);
            openSettingsFragment();
        }
    }

    /**
     * A GroupId of zero or less overrides the argument, so the row can appear only when a paper
     * group is configured.
     */
    private void showPaperName(boolean isVisible) {
        long id = RemoteConfig.getLong("GroupId");
        if(id <= 0){
            isVisible = false;
        }
        mViewParent.findViewById(R.id.paperNameLayout).setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }


    @Override
    public void onClick(View v) {
        // The four tab ids go to setSelectedButton. The offline and paper links open activities.
        // Any other registered view (back or the empty area) hides the keyboard and then triggers
        // the activity's back press.
        if(v.getId() == btnSections.getId() ||
                v.getId() == btnSaved.getId() ||
                v.getId() == btnSearch.getId() ||
                v.getId() == btnSettings.getId()){
            setSelectedButton(v.getId());
        } else if (v.getId() == R.id.offline) {
            startActivity(new Intent(getLifecycleActivity(), OfflineOptionsActivity.class));
        } else if (v.getId() == R.id.tvPaperName || v.getId() == R.id.tvChangePaper) {
            // The paper selector opens only when NetworkHelper reports a connection.
            if(NetworkHelper.isNetworkConnected(getLifecycleActivity(), true)) {
                Intent intent = new Intent(getLifecycleActivity(), PaperSelectorActivity.class);
                // The selector is started from the activity, so result code 104 arrives in the
                // activity's onActivityResult, not in this fragment's.
                getLifecycleActivity().startActivityForResult(intent, 104);
            }
        } else {
            InputMethodManager imm = (InputMethodManager) getLifecycleActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);

            getLifecycleActivity().onBackPressed();
        }
    }

}
