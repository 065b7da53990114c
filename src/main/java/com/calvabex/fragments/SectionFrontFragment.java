/*
 * Shows the content of the section currently held by SectionContentModel in a list inside a
 * pull-to-refresh layout, with an empty-state message, a refresh button and a timeline section
 * button as the other states. onCreateView must run first, because it binds every view field and
 * wires the hosting activity in as the scroll and refresh listener. updateSection reads the shared
 * model and decides among those states: the no-timeline view, the empty view, a TimelineAdapter or
 * a SectionFrontAdapter. setLoading drives the spinner from any thread. refreshAdapters
 * re-notifies whichever adapter the list currently shows.
 */
package com.calvabex.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvabex.adapter.SectionFrontAdapter;
import com.calvabex.adapter.TimelineAdapter;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.model.SectionContentModel;
import com.calvabex.timeline.TimeLineHelper;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.ArrayList;

public class SectionFrontFragment extends Fragment {
    /**
     * Returns getActivity(), which is null while the fragment is not attached to an activity.
     */
    private androidx.fragment.app.FragmentActivity getLifecycleActivity() {
        return getActivity();
    }


    private View rootView;
    private ListView mListView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View refreshButton;
    private TextView tvEmptyMsg;
    private ImageView btnSelectTimelineSections;

    /**
     * Holds the adapter for type 11 sections and also for gallery content of type 2 or 5, so
     * refreshAdapters can notify either one through this field.
     */
    private TimelineAdapter timelineAdapter = null;
    private SectionFrontAdapter sectionFrontAdapter = null;

    public SectionFrontFragment() {

    }

    /**
     * A null layout means onCreateView has not run yet, so the call is ignored. Turning loading
     * off changes only the spinner, because updateSection sets the visibility of the other views.
     */
    public void setLoading(final boolean isLoading) {
        if (swipeRefreshLayout != null) {

            // Re-post to the main thread when called from another thread
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // Posting to the layout's queue makes the recursive call run on the main thread,
                // where it passes this check and applies the state.
                swipeRefreshLayout.post(() -> setLoading(isLoading));
                return;
            }

            swipeRefreshLayout.setRefreshing(isLoading);
            // While refreshing, the empty message and both buttons are hidden so they do not show
            // under the spinner.
            if (isLoading) {
                tvEmptyMsg.setVisibility(View.GONE);
                refreshButton.setVisibility(View.GONE);
                btnSelectTimelineSections.setVisibility(View.GONE);
            }
        }
    }

    public boolean isLoading() {
        return(swipeRefreshLayout != null) && swipeRefreshLayout.isRefreshing();
    }

    public void scrollToTop() {
        ArrayList< ContentTable.ContentItem > list = SectionContentModel.getInstance().getContentList();
        if (list != null && list.size() > 0 && mListView != null) {
            // Position 0 is the header spacer added in onCreateView, so this scrolls to the very
            // top of the list, including the offset.
            mListView.smoothScrollToPositionFromTop(0, 0);
        }
    }

    /**
     * Needs onCreateView to have run, because mListView and the other views are used here without
     * null checks. Every path except the gallery one ends by calling setLoading(false). The
     * gallery path does the same inside loadGalleryContent.
     */
    public void updateSection() {

        Log.d("MF", "SectionFrontFragment.updateSection()");

        SectionHandler.NewsSection section = SectionContentModel.getInstance().getSection();
        ArrayList<ContentTable.ContentItem> contentList = SectionContentModel.getInstance().getContentList();

        if (contentList == null || contentList.size() == 0) {
            // An empty type 11 section gets its own view only when TimeLineHelper reports that no
            // timeline can be loaded. Otherwise it falls back to the generic empty view with the
            // refresh button.
            if (section.mSectionType == 11 && !TimeLineHelper.canLoadTimeline(getLifecycleActivity())) {
                setNoTimelineSectionsView();
            } else {
                setEmptyListView(true);
            }
            setLoading(false);
            return;
        }

        setEmptyListView(false);

        try {
            if (section.mSectionType == 11) {
                timelineAdapter = new TimelineAdapter(getLifecycleActivity(), section, contentList, mListView);
                mListView.setAdapter(timelineAdapter);
                setLoading(false);

            } else {
                // Only the first item's type chooses the adapter. For example, a list whose first
                // item has type 5 goes to the gallery path with isVideo true, whatever the later
                // items are.
                int contentType = contentList.get(0).getType();
                if (contentType == 2 || contentType == 5) {
                    loadGalleryContent(section, contentList, contentType == 5);

                } else {
                    sectionFrontAdapter = new SectionFrontAdapter(getLifecycleActivity(), section, contentList, mListView);
                    mListView.setAdapter(sectionFrontAdapter);
                    setLoading(false);
                }
            }
        } catch (Exception ex) {
            // A failure while building the adapter is only printed. The spinner is still stopped,
            // so the screen is not left refreshing.
            ex.printStackTrace();
            setLoading(false);
        }
    }

    private void setNoTimelineSectionsView() {
        Log.d("MF", "SectionFrontFragment.setNoTimelineSectionsView()");

        mListView.setVisibility(View.GONE);
        tvEmptyMsg.setText(R.string.noTimelineSections);
        tvEmptyMsg.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.GONE);
        btnSelectTimelineSections.setVisibility(View.VISIBLE);
    }

    private void setEmptyListView(final boolean isEmpty) {
        Log.d("MF", "SectionFrontFragment.setEmptyListView(" + isEmpty+")");

        if (isEmpty) {
            mListView.setVisibility(View.GONE);
            tvEmptyMsg.setVisibility(View.VISIBLE);
            tvEmptyMsg.setText(R.string.noContent);
            refreshButton.setVisibility(View.VISIBLE);

        } else {
            mListView.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.GONE);
            tvEmptyMsg.setVisibility(View.GONE);
        }

        // Both states hide the timeline section button, which only setNoTimelineSectionsView
        // shows.
        btnSelectTimelineSections.setVisibility(View.GONE);
    }

    private void loadGalleryContent(SectionHandler.NewsSection section, ArrayList < ContentTable.ContentItem > contentList, boolean isVideo) {
        final String title = Utils.stripHTMLTags(section.mLabel);

        // The screen view is logged for both photo and video galleries, but the photo interaction
        // events are logged only when isVideo is false.
        WhizGoogleAnalytics.logScreenView(title, title, null, null);
        if(!isVideo) {
            Analytics.logEvent("Photo Interactions", "Selection", title);
            WhizGoogleAnalytics.logEvent("Photo Interactions", "Gallery Opened",
                    title, title, null, null);
        }

        timelineAdapter = new TimelineAdapter(getLifecycleActivity(), section, contentList, mListView);
        mListView.setAdapter(timelineAdapter);
        setLoading(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.section_front_fragment, container, false);
        mListView = (ListView) rootView.findViewById(R.id.sfListView);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        refreshButton = rootView.findViewById(R.id.refresh);
        btnSelectTimelineSections = (ImageView) rootView.findViewById(R.id.selectTimelineSections);
        tvEmptyMsg = (TextView) rootView.findViewById(R.id.emptyMsg);

        mListView.setOnItemClickListener(null);
        // The hosting activity must implement AbsListView.OnScrollListener and
        // SwipeRefreshLayout.OnRefreshListener, or these casts throw ClassCastException.
        mListView.setOnScrollListener((AbsListView.OnScrollListener) getLifecycleActivity());
        swipeRefreshLayout.setOnRefreshListener((SwipeRefreshLayout.OnRefreshListener) getLifecycleActivity());

        refreshButton.setOnClickListener(view -> {
            // Skipped while a refresh is already running, so a tap cannot start a second onRefresh
            // on top of a pull-to-refresh.
            if (!swipeRefreshLayout.isRefreshing()) {
                ((SwipeRefreshLayout.OnRefreshListener) getLifecycleActivity()).onRefresh();
            }
        });

        // The same flag is read again below: without the background image the list gets a white
        // background, and with it the refresh layout gets the drawable.
        boolean useBackgroundImage = getResources().getBoolean(R.bool.use_section_front_background_image);
        if(!useBackgroundImage) {
            mListView.setBackgroundColor(Color.WHITE);
        }

        // Add a header spacer to offset the list below the header
        if (mListView.getHeaderViewsCount() == 0) {
            Space space = new Space(getContext());
            // Header views of a ListView need AbsListView.LayoutParams. The height comes from the
            // headerOffset dimension, which pushes the first row below the overlaid header.
            space.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    (int) getResources().getDimension(R.dimen.headerOffset)));
            mListView.addHeaderView(space);
        }

        UIUtils.setAppColor(refreshButton);
        UIUtils.setAppColor(btnSelectTimelineSections);

        /*
         * Setup SwipeRefreshLayout;
         * The progress indicator should start at the same height as the title bar.
         */
        int headerHeight = getResources().getDimensionPixelOffset(R.dimen.headerHeight);
        // The spinner starts at the header height and travels to twice that height. For example,
        // with a 56 px header it moves from 56 to 112 px.
        swipeRefreshLayout.setProgressViewOffset(true, headerHeight, headerHeight * 2);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.white,
                android.R.color.holo_blue_bright,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(AppConfig.getAppColorScheme());

        if(useBackgroundImage) {
            swipeRefreshLayout.setBackgroundResource(R.drawable.section_front_background);
        }


        return rootView;
    }

    @Override
    public void onDestroy() {
        // Only the list reference is dropped here. The other view fields and the adapters stay
        // set.
        mListView = null;
        super.onDestroy();
    }

    public void refreshAdapters() {
        if(isVisible()) {
            // addHeaderView makes the ListView wrap its adapter in a HeaderViewListAdapter, so it
            // is unwrapped before the instanceof checks. Otherwise neither check would match.
            ListAdapter adapter = mListView.getAdapter();
            if (adapter instanceof HeaderViewListAdapter) {
                adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            }
            if(adapter instanceof TimelineAdapter) {
                timelineAdapter.notifyDataSetChanged();
            }
            else if(adapter instanceof SectionFrontAdapter) {
                sectionFrontAdapter.notifyDataSetChanged();
            }
        }
    }
}
