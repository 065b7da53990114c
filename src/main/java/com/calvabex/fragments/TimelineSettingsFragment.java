/*
 * Shows a dialog where the user picks which sections feed the timeline. It flattens the
 * SectionHandler tree into the type-2 sections, preselects those whose ids TimeLineHelper returns,
 * and shows them in a grid where each tap toggles membership in userSectionList. On destroy, if
 * the selection differs from the snapshot taken when the view was built, it stores the chosen ids
 * in UserPrefs, resets the timeline's last-updated value to 0, and tells the host with refreshData
 * true. The window is sized and placed from the width, height and top values in the arguments each
 * time the fragment resumes and on configuration changes.
 */
package com.calvabex.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.calvabex.mflib_common.R;
import com.calvabex.timeline.TimeLineHelper;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.UserPrefs;

import java.util.ArrayList;
import java.util.List;

public class TimelineSettingsFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    private androidx.fragment.app.FragmentActivity getLifecycleActivity() {
        return getActivity();
    }


    /**
     * The host must implement this; in the code shown it is invoked only from onDestroy, always
     * with true.
     */
    public interface OnTimelineSettingsChangedListener {
        public void onTimelineSettingsChanged(boolean refreshData);
    }

    private View rootView;
    private SectionAdapter sectionAdapter;
    private List<NewsSection> sectionList;
    /**
     * These come from the arguments in onCreate and stay 0 when there are no arguments.
     */
    int dialogTopPosition, width, height;

    /**
     * Holds the live selection that taps edit; originalUserSectionList keeps the starting
     * selection so isChanged can compare the two.
     */
    private final List<NewsSection> userSectionList = new ArrayList<>();
    private final List<NewsSection> originalUserSectionList = new ArrayList<>();
    private TextView tvSelectedSectionsCount = null;
    private OnTimelineSettingsChangedListener timelineSettingsChangedListener;

    /**
     * The dimensions go into the arguments bundle, which the fragment framework restores when it
     * recreates the dialog.
     */
    public static TimelineSettingsFragment newInstance(int height, int width, int dialogTopPosition) {
        TimelineSettingsFragment frag = new TimelineSettingsFragment();
        Bundle args = new Bundle();
        args.putInt("HEIGHT", height);
        args.putInt("WIDTH", width);
        args.putInt("TOP", dialogTopPosition);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            height = getArguments().getInt("HEIGHT", 0);
            width = getArguments().getInt("WIDTH", 0);
            dialogTopPosition = getArguments().getInt("TOP", 0);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnTimelineSettingsChangedListener) {
            timelineSettingsChangedListener = (OnTimelineSettingsChangedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnTimelineSettingsChangedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature is requested on the freshly created dialog before DialogFragment sets
        // its content view. The transparent background lets the layout's own shape show.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onResume() {
        // The layout is applied again on every resume, so the size and position hold after the
        // dialog is re-shown.
        setupDialogWindow();
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        setupDialogWindow();
        super.onConfigurationChanged(newConfig);
    }

    private void setupDialogWindow() {
        try {
            // For example, width 1000, height 1600 and a bottom-margin dimension of 100 give an
            // 800 by 1500 window. It is pinned to the top-end corner, 10 px in from the end edge,
            // with its top at dialogTopPosition.
            int dialogWidth = (int) (width * 0.8F);
            int dialogHeight = height - getResources().getDimensionPixelOffset(R.dimen.section_filter_bottom_margin);

            Window window = getDialog().getWindow();
            window.setLayout(dialogWidth, dialogHeight);
            window.setGravity(Gravity.END | Gravity.TOP);
            WindowManager.LayoutParams params = window.getAttributes();
            params.x = 10;
            params.y = dialogTopPosition;
            window.setAttributes(params);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.section_filter, container, false);
        rootView.setOnClickListener(v -> {
            getParentFragmentManager().popBackStackImmediate();
        });

        tvSelectedSectionsCount = rootView.findViewById(R.id.label2);

        // The order matters because createTimelineSectionList scans sectionList, which must
        // already exist.
        createSectionList();
        createTimelineSectionList();

        sectionAdapter = new SectionAdapter(getLifecycleActivity());

        GridView gridView = (GridView) rootView.findViewById(R.id.sectionList);
        gridView.setAdapter(sectionAdapter);
        gridView.setOnItemClickListener(this);

        updateSelectedCount();

        return rootView;
    }

    /**
     * A group with no subsections is added itself only if its type is 2. A group with subsections
     * contributes only its type-2 subsections and never itself. For example, a group of type 2
     * whose subsections are of types 1 and 2 adds just the type-2 subsection.
     */
    private void createSectionList() {
        sectionList = new ArrayList<>();
        List<NewsSection> groupList = SectionHandler.getSectionList();

        for (int i = 0; i < groupList.size(); i++) {
            NewsSection mainSec = (NewsSection) groupList.get(i);
            List<NewsSection> secList = mainSec.mSubSectionList;
            if (secList == null || secList.size() == 0) {
                if (mainSec.mSectionType == 2) {
                    sectionList.add(mainSec);
                }
                continue;
            }

            for (int j = 0; j < secList.size(); j++) {
                NewsSection sec = (NewsSection) secList.get(j);
                if (sec.mSectionType != 2) {
                    continue;
                }
                sectionList.add(sec);
            }
        }
    }

    private void createTimelineSectionList() {
        List<Integer> tempList = TimeLineHelper.getUserSectionList(getLifecycleActivity());
        // With no stored ids nothing is preselected, so both selection lists stay empty and count
        // as unchanged.
        if (tempList == null) {
            return;
        }

        int size = sectionList.size();
        for (int i = 0; i < size; i++) {
            NewsSection sec = sectionList.get(i);
            if (tempList.contains(sec.mSectionId)) {
                // The same section objects go into both lists, so isChanged compares the objects
                // that were built here.
                userSectionList.add(sec);
                originalUserSectionList.add(sec);
            }
        }
    }

    /**
     * The count text is pluralised: 0 gives "0 sections selected", 1 gives "1 section selected"
     * and 3 gives "3 sections selected".
     */
    private void updateSelectedCount() {
        if(userSectionList.size() == 0) {
            tvSelectedSectionsCount.setText("0 sections selected");
        } else if (userSectionList.size() == 1) {
            tvSelectedSectionsCount.setText((userSectionList.size()) + " section selected");
        } else {
            tvSelectedSectionsCount.setText((userSectionList.size()) + " sections selected");
        }
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Saving happens in onDestroy, which runs before onDetach clears the listener, so the host
        // is still reachable here.
        if(isChanged()) {
            saveSelection();
            timelineSettingsChangedListener.onTimelineSettingsChanged(true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        timelineSettingsChangedListener = null;
    }

    /**
     * The comparison ignores order. Different sizes mean a change; otherwise every current item
     * must be in the snapshot. For example, A,B against B,A counts as unchanged.
     */
    private boolean isChanged() {
        try {
            if (userSectionList.size() != originalUserSectionList.size()) {
                return true;
            }

            int size = userSectionList.size();
            for (int i = 0; i < size; i++) {
                NewsSection sec = (NewsSection) userSectionList.get(i);
                if (! originalUserSectionList.contains(sec)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any failure during the comparison counts as a change, so the selection is then
            // saved.
            return true;
        }

        return false;
    }

    /**
     * Each id is followed by a space, so ids 12 and 34 are stored as "12 34 ". The timeline's
     * last-updated value is then set to 0.
     */
    private void saveSelection() {
        String ids = "";
        int size = userSectionList.size();
        for (int i = 0; i < size; i++) {
            NewsSection sec = (NewsSection) userSectionList.get(i);
            ids += sec.mSectionId + " ";
        }

        UserPrefs.setUserSections(ids);
        UserPrefs.setTimelineLastUpdated(0l);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes sectionList directly, which matches the adapter, since getCount and
        // getView read the same list.
        NewsSection sec = sectionList.get(position);

        if(userSectionList.contains(sec)) {
            userSectionList.remove(sec);
        } else {
            userSectionList.add(sec);
        }

        updateSelectedCount();
        sectionAdapter.notifyDataSetChanged();
    }


    /**
     * The adapter holds no items of its own: getCount and getView read the outer sectionList and
     * userSectionList, so notifyDataSetChanged redraws from the current selection. The -1 resource
     * is never inflated because getView is overridden.
     */
    private class SectionAdapter extends ArrayAdapter<NewsSection> {

        public SectionAdapter(Context mContext) {
            super(mContext, -1);
            this.mContext = mContext;
        }

        @Override
        public int getCount() {
            return sectionList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {

                ViewHolder holder = null;

                // A recycled view without a ViewHolder tag is discarded and a new one is inflated.
                if(convertView != null) {
                    holder = ((ViewHolder) convertView.getTag());
                    if(holder == null) {
                        convertView = null;
                    }
                }

                NewsSection sec = (NewsSection) sectionList.get(position);

                // Inflate a new item view when there is none to reuse
                if (convertView == null) {
                    convertView = View.inflate(mContext, R.layout.section_filter_item, null);
                    // Holder that keeps the subviews of the layout
                    holder = new ViewHolder();

                    convertView.setTag(holder);

                    // The layout identifies the section name as text1 and the parent name as text2
                    holder.parentName = convertView.findViewById(android.R.id.text2);
                    holder.sectionName = convertView.findViewById(android.R.id.text1);
                    holder.defaultGravity = holder.sectionName.getGravity();
                }

                holder.sectionName.setText(sec.mLabel);
                // A section without a parent label hides the parent text and centres the name.
                // Otherwise the gravity captured at inflation is restored, because a recycled view
                // may still be centred.
                if(TextUtils.isEmpty(sec.mParentLabel)) {
                    holder.parentName.setVisibility(View.GONE);
                    holder.sectionName.setGravity(Gravity.CENTER);
                } else {
                    holder.parentName.setVisibility(View.VISIBLE);
                    holder.parentName.setText(sec.mParentLabel);
                    holder.sectionName.setGravity(holder.defaultGravity);
                }

                // mutate() gives this item its own drawable state, so recolouring it does not
                // change other items that share the background. A selected item is filled with the
                // app colour and an unselected one with white, both with a 2 px app-colour stroke.
                GradientDrawable drawable = (GradientDrawable) convertView.getBackground().mutate();
                drawable.setStroke(2, AppConfig.getAppColorScheme());

                if(userSectionList.contains(sec)) {
                    drawable.setColor(AppConfig.getAppColorScheme());
                } else {
                    drawable.setColor(Color.WHITE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;

        }

        private final Context mContext;

        private class ViewHolder {
            public int position = -1;
            public TextView parentName;
            public TextView sectionName;
            public int defaultGravity;
        }
    }
}
