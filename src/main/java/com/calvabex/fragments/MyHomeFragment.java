/*
 * Shows a grid-based home feed inside a pull-to-refresh layout and routes taps on its items to the
 * right screen, player or paywall. onCreateView registers this fragment as an observer of the
 * MyHomeSectionModel singleton and requests content. The model calls update(), which records the
 * load timestamp, tells the host activity and rebuilds the list through updateList.
 * Pull-to-refresh and a resume after the content has expired both force the model to reload, and
 * the result comes back through the same update() path. The host activity must implement
 * View.OnScrollChangeListener and OnContentDisplayedListener, and it is cast to
 * SectionFrontActivity for player, queue and timestamp calls.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.PhotoViewerActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.activity.SubscriptionActivity;
import com.calvabex.adapter.MyHomeSectionAdapter;
import com.calvabex.alerttable.AlertTable;
import com.calvabex.alerttable.AlertTableItem;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.contentcatalogs.AudioLibrary;
import com.calvabex.database.ContentTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.iap.IABConfig;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.loginmanager.SubscriptionManager;
import com.calvabex.mflib_common.R;
import com.calvabex.model.PaymeterModel;
import com.calvabex.myhome_section.MyHomeContentItemDecoration;
import com.calvabex.myhome_section.MyHomeContentItemDecorationTablet;
import com.calvabex.myhome_section.MyHomeGridSpanSizeLookup;
import com.calvabex.myhome_section.MyHomeSectionModel;
import com.calvabex.network.NetworkHelper;
import com.calvabex.presenter.DefaultAuth0LoginListener;
import com.calvabex.presenter.DefaultBrowserLoginListener;
import com.calvabex.presenter.OnContentDisplayedListener;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;
import com.calvabex.utils.Weather;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * One object plays four roles: observer of the content model, swipe-refresh listener, the
 * adapter's click callback, and the per-position item type source that MyHomeGridSpanSizeLookup
 * asks when it sizes spans.
 */
public class MyHomeFragment extends Fragment implements
        Observer, SwipeRefreshLayout.OnRefreshListener, MyHomeSectionAdapter.OnAdapterCallbackListener, MyHomeGridSpanSizeLookup.ItemTypeListener {
    /**
     * Returns null while the fragment is not attached, so the casts to SectionFrontActivity and
     * the calls made on the result assume the fragment is attached.
     */
    private androidx.fragment.app.FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    private View rootView;
    private final int UPDATE_INTERVAL = 2 * 60 * 1000; // 2 minutes
    private RecyclerView recyclerView;
    private MyHomeSectionAdapter recycleViewAdapter;
    private MyHomeContentItemDecoration phoneDecor;
    private MyHomeContentItemDecorationTablet tabletDecor;
    /**
     * Holds the positive Long timestamp from the model's most recent notification, 0 until the
     * first load; onResume passes it to Utils.isUpdateNeeded to decide whether to reload.
     */
    private long lastUpdated;
    private View emptyView;
    private SwipeRefreshLayout swipeRefreshLayout;

    public MyHomeFragment() {
        recyclerView = null;
        phoneDecor = null;
        tabletDecor = null;
        lastUpdated = 0;
    }

    public void scrollToTop() {
        // Does nothing before the view exists, before the first adapter is set, or when the list
        // has no rows.
        if (recyclerView != null && recycleViewAdapter != null && recycleViewAdapter.getItemCount() > 0) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    public void onAttach(Context context) {
        // Checks both interfaces at attach time, because onCreateView casts the activity to
        // View.OnScrollChangeListener; a wrong host therefore fails here with a clear message
        // instead of with a ClassCastException later.
        super.onAttach(context);
        if (!(context instanceof View.OnScrollChangeListener)) {
            throw new RuntimeException(context.toString() + " must implement View.OnScrollChangeListener");
        }

        if (!(context instanceof OnContentDisplayedListener)) {
            throw new RuntimeException(context.toString() + " must implement OnContentDisplayedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.myhome_fragment, container, false);
        // the layout root is the refresh layout itself
        swipeRefreshLayout = (SwipeRefreshLayout) rootView;
        swipeRefreshLayout.setOnRefreshListener(this);
        // Offsets the refresh spinner by the header height so it appears below the header; it
        // starts at one header height and travels to twice that.
        int viewOffset = getResources().getDimensionPixelOffset(R.dimen.headerHeight);
        swipeRefreshLayout.setProgressViewOffset(true, viewOffset, viewOffset * 2);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.white,
                android.R.color.holo_blue_bright,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(AppConfig.getAppColorScheme());
        if (getResources().getBoolean(R.bool.use_section_front_background_image)) {
            swipeRefreshLayout.setBackgroundResource(R.drawable.section_front_background);
        }
        // The spinner stays visible from creation until updateList runs after the model's first
        // notification.
        swipeRefreshLayout.setRefreshing(true);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setBackgroundColor(Color.TRANSPARENT);
        // Only tablets get side padding; on phones the item decoration supplies the side margin.
        if (!MFApp.isPhone()) {
            int padding = getResources().getDimensionPixelSize
                    (R.dimen.sideMargin);
            recyclerView.setPadding(padding, 0, padding, 0);
        }

        recyclerView.setOnScrollChangeListener((View.OnScrollChangeListener) getLifecycleActivity());
        setupRecyclerView();

        emptyView = rootView.findViewById(R.id.emptyMsg);
        emptyView.setVisibility(View.GONE);
        // Tapping the empty message opens the same edit page as the adapter's edit callback.
        emptyView.setOnClickListener(v -> onEditHomeClicked());
        // After this registration, update() is called when the content arrives; onDetach removes
        // this fragment from the model instance again.
        MyHomeSectionModel.getInstance().getContentListAsync(getContext()).addObserver(this);
        return rootView;
    }

    @Override
    public void onResume() {
        // Reloads only when Utils.isUpdateNeeded reports the last timestamp as stale; the observer
        // registered in onCreateView receives the result, and updateList then clears the spinner.
        super.onResume();
        // check if is expired...
        if (Utils.isUpdateNeeded(lastUpdated)) {
            swipeRefreshLayout.setRefreshing(true);
            // force refresh of content...
            MyHomeSectionModel.getInstance().forceRefresh().getContentListAsync(getContext());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // need to re-setup the recyclerView when orientation has changed
        try {
            recyclerView.removeItemDecoration(tabletDecor);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            recyclerView.removeItemDecoration(phoneDecor);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // On tablets the span count switches between 4 in portrait and 6 in landscape, so a new
        // layout manager and span lookup are needed; the model then rebuilds its content list for
        // the new layout.
        setupRecyclerView();
        MyHomeSectionModel.getInstance().recreateContentList(getContext());
    }

    @Override
    public void onDetach() {
        // Detaching the adapter from the list and dropping the reference means a later
        // onCreateView and updateList build a fresh adapter instead of reusing the old one.
        super.onDetach();
        // need to cleanup to avoid any memory leaks
        MyHomeSectionModel.getInstance().deleteObserver(this);
        // The list recycles its rows, so the adapter's holders stop following the player and the
        // stations model.
        if (recycleViewAdapter != null) {
            recyclerView.setAdapter(null);
        }
        recycleViewAdapter = null;
    }

    /**
     * Chooses the span count as 2 on a phone, 6 on a landscape tablet and 4 on a portrait tablet,
     * for example 4 for a tablet held upright. The lookup receives this fragment so it can call
     * getItemType for each position.
     */
    private void setupRecyclerView() {
        int orientation = getResources().getConfiguration().orientation;
        boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        int spanCount = MFApp.isPhone() ? 2: (isLandscape ? 6 : 4);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), spanCount);
        MyHomeGridSpanSizeLookup lookup =
                new MyHomeGridSpanSizeLookup(this, MFApp.isPhone(), isLandscape, spanCount);
        layoutManager.setSpanSizeLookup(lookup);
        recyclerView.setLayoutManager(layoutManager);

        // Each decoration is built once and then reused, so the instance removed in
        // onConfigurationChanged is the same one added here.
        if (MFApp.isPhone()) {
            if (phoneDecor == null) {
                Drawable divider = ResourcesCompat.getDrawable(getResources(),
                        R.drawable.list_separator, getLifecycleActivity().getTheme());
                phoneDecor = new MyHomeContentItemDecoration(recyclerView.getContext()
                        .getResources().getDimensionPixelSize(R.dimen.sideMargin), divider);
            }
            recyclerView.addItemDecoration(phoneDecor);
        }
        else {
            // tablet
            if (tabletDecor == null) {
                Drawable divider = ResourcesCompat.getDrawable(getResources(),
                        R.drawable.list_separator, getLifecycleActivity().getTheme());
                tabletDecor = new MyHomeContentItemDecorationTablet(recyclerView.getContext()
                        .getResources().getDimensionPixelSize(R.dimen.sideMargin), divider);
            }
            recyclerView.addItemDecoration(tabletDecor);
        }
    }

    @Override
    public void onRefresh() {
        // force refresh of content...
        MyHomeSectionModel.getInstance().forceRefresh().getContentListAsync(getContext());
    }

    /**
     * Model notifications may arrive off the UI thread, so the method re-posts itself to the main
     * looper before it touches any views.
     */
    private void updateList() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            recyclerView.post(this::updateList);
            return;
        }
        // While the model is still downloading, the list is left as it is but the spinner is still
        // cleared at the end.
        if (!MyHomeSectionModel.getInstance().isDownloading()) {
            Log.d("updateList", "updateList() called...");
            ArrayList<Object> recycleViewList = MyHomeSectionModel.getInstance().getContentList();
            if (recycleViewList != null && recycleViewList.size() != 0) {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);

                // The adapter constructor takes only the context and this listener, so the adapter
                // reads the model data itself; later updates call setData and then
                // notifyDataSetChanged to redraw every row.
                if (recycleViewAdapter == null) {
                    recycleViewAdapter = new MyHomeSectionAdapter(getContext(), this);
                    recyclerView.setAdapter(recycleViewAdapter);
                }
                else {
                    recycleViewAdapter.setData();
                    recycleViewAdapter.notifyDataSetChanged();
                }
            }
            else {
                // A null or empty list hides the grid and shows the tappable empty message.
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        }
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * MyHomeSectionAdapter.OnAdapterCallbackListener Interface implementation
     */

    @Override
    public void onAlertItemClicked(AlertTableItem alertItem) {
        AlertTable.getSchemeDetails(getLifecycleActivity(), alertItem);
    }

    @Override
    public void onEditHomeClicked() {
        MyHomeEditPageFragment pageFragment = new MyHomeEditPageFragment();
        pageFragment.setOnSectionChangedListener(showUpdateAnim -> {
            if (showUpdateAnim) {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
        pageFragment.show(getChildFragmentManager(), MyHomeEditPageFragment.class.getName());
    }

    @Override
    public void onSectionClicked(SectionHandler.NewsSection section) {
        // The false argument is passed through unchanged to SectionHandler.loadSection.
        SectionHandler.loadSection(section, false);
    }

    @Override
    public void onStoryClicked(int sectionId, int storyIndex) {
        SectionHandler.NewsSection section = SectionHandler.getSection(sectionId);
        StoryViewActivity.launchActivityForResult(getLifecycleActivity(), section,
                storyIndex, 102);
    }

    @Override
    public void onMediaItemClicked(ContentTable.ContentItem mediaItem) {
        handleItemClick(mediaItem);
    }

    @Override
    public void onAudioItemClicked(ContentTable.ContentItem mediaItem) {
        if (!TextUtils.isEmpty(mediaItem.getUri())) {
            updateAudioLibrary(mediaItem);
            boolean createdPlayer = ((SectionFrontActivity) getLifecycleActivity()).createAudioPlayerUI();
            if (createdPlayer) {
                rootView.postDelayed(() ->
                        sendPlaybackRequest(mediaItem.getUri(), false), 500);
            }
            else {
                sendPlaybackRequest(mediaItem.getUri(), false);
            }
            // The section is looked up again only so its label can go into the analytics event.
            SectionHandler.NewsSection section = SectionHandler.getSection(mediaItem.getSectionID());

            FBAnalytics.EventBuilder eventBuilder = new FBAnalytics.EventBuilder();
            eventBuilder.setEventName("AudioPlayed");
            eventBuilder.add(FBAnalytics.Param.CONTENT_URL, mediaItem.getUri())
                    .add(FBAnalytics.Param.SECTION_NAME, section.mLabel)
                    .add(FBAnalytics.Param.VIDEO_TITLE, mediaItem.getTitle())
                    .add("method", "SectionFront");
            FBAnalytics.logEvent(eventBuilder.build());
        }
        else {
            rootView.post(() -> Toast.makeText(rootView.getContext(), "Unexpected error occurred!", Toast.LENGTH_LONG).show());
        }
    }

    @Override
    public void onStationItemClicked(Station station) {
        // Validation is asynchronous: the observer receives a Boolean, and when it is false
        // nothing is played or logged. The station is played as a live stream.
        SubscriptionManager.getInstance().validateSubscription(getLifecycleActivity(), StationsModel.getInstance().getSection())
            .addObserver((observable, arg) -> {
                Boolean isValid = (Boolean) arg;
                if (isValid) {
                    updateAudioLibrary(station);
                    boolean createdPlayer = ((SectionFrontActivity) getLifecycleActivity()).createAudioPlayerUI();
                    if (createdPlayer) {
                        rootView.postDelayed(() ->
                                sendPlaybackRequest(station.getStreamUrlAndroid(), true), 500);
                    } else {
                        sendPlaybackRequest(station.getStreamUrlAndroid(), true);
                    }
                    FBAnalytics.EventBuilder eventBuilder = new FBAnalytics.EventBuilder();
                    eventBuilder.setEventName("AudioPlayed");
                    eventBuilder.add(FBAnalytics.Param.CONTENT_URL, station.getStreamUrlAndroid())
                        .add(FBAnalytics.Param.SECTION_NAME, station.getHandleId())
                        .add(FBAnalytics.Param.VIDEO_TITLE, station.getDisplayName())
                        .add("method", "SectionFront");
                    FBAnalytics.logEvent(eventBuilder.build());
                }
            });
    }

    private void sendPlaybackRequest(String uri, boolean isLiveStream) {
        // Requires the mini player fragment to be in its container. A tap on the URI that is
        // already playing toggles play and pause instead of restarting the stream.
        MiniAudioPlayerFragment audioPlayer = (MiniAudioPlayerFragment) getLifecycleActivity().getSupportFragmentManager()
                .findFragmentById(R.id.common_audio_player_fragment_container);
        if (uri.equals(AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl())){
            audioPlayer.togglePlayPause();
        }
        else {
            audioPlayer.playAudio(uri, isLiveStream);
        }

    }

    private void updateAudioLibrary(ContentTable.ContentItem mediaItem) {
        // Loads every content item of the clicked item's section and adds them to the audio
        // library, which the activity then pushes to the play queue. Unlike the station version,
        // the library is not cleared first.
        SectionHandler.NewsSection section = SectionHandler.getSection(mediaItem.getSectionID());
        ArrayList<ContentTable.ContentItem> audioItems = new ContentTable()
                .getAllContentList(section.mSectionId, false);
        AudioLibrary.getInstance().addSectionAudioItems(section, audioItems);
        ((SectionFrontActivity) requireActivity()).addAudioLibraryItemsToPlayQueue();
    }

    private void updateAudioLibrary(Station station) {
        // replace the library content with this station only
        AudioLibrary.getInstance().clear();
        SectionHandler.NewsSection section = StationsModel.getInstance().getSection();
        // The station's stream URL is passed both as the item key and as the stream address.
        AudioLibrary.getInstance().addAudioItem(station.getStreamUrlAndroid(),
                section.mSectionId,
                station.getDisplayName(), station.getDescription(), "", 0,
                station.getStreamUrlAndroid(), station.getIconUrl(), false, true);
        // A failure while pushing to the queue is only printed; the library still holds the
        // station.
        try {
            ((SectionFrontActivity) requireActivity()).addAudioLibraryItemsToPlayQueue();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWeatherSectionClicked(SectionHandler.NewsSection section) {
        // Sections whose mSectionType equals 10 open through Weather.openBaronWeather; every other
        // type goes to Weather.onWeatherClicked.
        if (section.mSectionType == 10) {
            Weather.openBaronWeather(getContext(), section);
        }
        else {
            Weather.onWeatherClicked(getContext());
        }
    }

    @Override
    public void onOtherSectionClicked(SectionHandler.NewsSection section) {
        SectionSelectorFragment.loadSection(section, getContext());
    }

    @Override
    public void onStationsSectionClicked() {
        // Opens the same station browser dialog as onAddStationButtonClicked.
        DiscoverStationsFragment f = DiscoverStationsFragment.newInstance(false);
        f.show(getLifecycleActivity().getSupportFragmentManager(), DiscoverStationsFragment.class.getName());
    }

    @Override
    public void onAddStationButtonClicked() {
        DiscoverStationsFragment f = DiscoverStationsFragment.newInstance(false);
        f.show(getLifecycleActivity().getSupportFragmentManager(), DiscoverStationsFragment.class.getName());
    }

    private void launchContent(ContentTable.ContentItem mediaItem) {
        // Audio items go through onAudioItemClicked, so gated audio reaches the same player path.
        // Any type other than 3, 5 or 2 is ignored.
        SectionHandler.NewsSection section = SectionHandler.getSection(mediaItem.getSectionID());
        switch (mediaItem.getType()) {
            case 3: // audio
                onAudioItemClicked(mediaItem);
                break;

            case 5: // video
                VideoPlayerActivity.startActivity(getLifecycleActivity(),
                        0, mediaItem, section);
                break;

            case 2: // photo gallery
                PhotoViewerActivity.openPhotoGallery(getContext(), section.mSectionId,
                        mediaItem);
                break;
        }
    }

    private void handleItemClick(final ContentTable.ContentItem contentItem) {
        // Decides whether a gated item opens. Status 2 opens it at once. Otherwise, if the meter
        // can't be used, the login page is shown. With free views left, the item opens and is
        // counted when no meter dialog is due, or the dialog is shown and dismissing it opens the
        // item. With no free views left, the dialog appears only if shallShowPaymeter is true, and
        // dismissing it opens nothing. Example: status 1, meter usable, no free views,
        // shallShowPaymeter false: the tap has no visible effect.
        final int status = Subscription.getStatus(getContext(), contentItem);

        if (status == 2) {
            launchContent(contentItem);
            return;
        }

        boolean canUseMeter = PaymeterModel.getInstance().canUsePaymeter();
        if (canUseMeter) {
            boolean freeUseLeft = PaymeterModel.getInstance().canUseFreeContent();
            if (freeUseLeft) {
                boolean showPayMeter = PaymeterModel.getInstance().shallShowPaymeter();
                if (!showPayMeter) {
                    // A free view without the meter dialog is counted here.
                    PaymeterModel.getInstance().incrementFreeContentUsedCount();
                    launchContent(contentItem);
                }
                else {
                    PayMeterDialogFragment dialogFragment = new PayMeterDialogFragment();
                    dialogFragment.setEventListener(new PayMeterDialogFragment.OnPaymeterDialogEventListener() {
                        @Override
                        public void onLoginButtonClicked() {
                            showLoginPage(false);
                        }

                        @Override
                        public void onPaymeterDismissed() {
                            // Dismissing the meter still opens the content while free views
                            // remain; the dialog counts that view.
                            launchContent(contentItem);
                        }
                    });
                    // showNow commits the dialog transaction at once rather than scheduling it.
                    dialogFragment.showNow(getLifecycleActivity().
                            getSupportFragmentManager(), PayMeterDialogFragment.TAG);
                }
            }
            else {
                boolean showPayMeter = PaymeterModel.getInstance().shallShowPaymeter();
                if (showPayMeter) {
                    PayMeterDialogFragment dialogFragment = new PayMeterDialogFragment();
                    dialogFragment.setEventListener(new PayMeterDialogFragment.OnPaymeterDialogEventListener() {
                        @Override
                        public void onLoginButtonClicked() {
                            showLoginPage(false);
                        }

                        @Override
                        public void onPaymeterDismissed() {
                        }
                    });
                    dialogFragment.showNow(getLifecycleActivity().
                            getSupportFragmentManager(), PayMeterDialogFragment.TAG);
                }
            }
        }
        else {
            showLoginPage(false);
        }
    }

    public boolean showLoginPage(boolean forceOldLogin) {
        // Picks one login route in priority order. IAP comes first unless forceOldLogin is set.
        // Then the login type is compared without regard to case: "piano" starts browser login and
        // "auth0" starts Auth0 login. Any other value shows the login dialog. Every branch returns
        // true, including the offline Auth0 case that starts nothing.
        FragmentActivity activity = getLifecycleActivity();
        boolean isConfiguredForIAP = IABConfig.useIAP(activity);
        if (!forceOldLogin && isConfiguredForIAP) {
            Intent intent = new Intent(activity, SubscriptionActivity.class);
            // The extra carries the caller's Class object, which is Serializable, so
            // SubscriptionActivity can read which activity opened it.
            intent.putExtra("CallerActivity", SectionFrontActivity.class);
            startActivity(intent);
        } else if (!TextUtils.isEmpty(AppConfig.getLoginType())
                && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
            // Sets the shared leaveCalled flag on MFFragmentActivity before handing over to the
            // external login flow, as the Auth0 branch also does.
            MFFragmentActivity.leaveCalled = true;
            ((MFApp) activity.getApplication()).doBrowserLogin(activity,
                    new DefaultBrowserLoginListener());
        }
        else if (!TextUtils.isEmpty(AppConfig.getLoginType())
                && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
            if (!NetworkHelper.isNetworkConnected(activity, true)) {
                return true;
            }
            MFFragmentActivity.leaveCalled = true;
            ((MFApp) activity.getApplication()).doAuth0Login(activity,
                    new DefaultAuth0LoginListener(), UserPrefs.isAuth0LoggedIn());
        }
        else {
            LoginDialogFragment loginDialogFragment = new LoginDialogFragment();
            loginDialogFragment.show(activity.getSupportFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
        }
        return true;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only a Long greater than zero counts as a new load timestamp; it is stored and reported
        // to the host. Any other argument, such as null, 0 or a non-Long value, skips that step
        // but still refreshes the list.
        if (o instanceof MyHomeSectionModel) {
            Log.d(getTag(), "MyHomeSectionModel.getContentList() returned");
            if (arg instanceof Long) {
                Long val = (Long) arg;
                if (val > 0) {
                    lastUpdated = val;
                    // notify the hosting activity...
                    SectionFrontActivity activity = (SectionFrontActivity) getLifecycleActivity();
                    // The activity is null when the notification arrives while the fragment is not
                    // attached, so the host calls are skipped in that case.
                    if (activity != null) {
                        activity.onSectionContentDisplayed(false);
                        activity.updateSectionTimestamp(this, lastUpdated);
                    }
                }
            }
            updateList();
        }
    }

    @Override
    public int getItemType(int position) {
        // check if the recycler adapter is ready
        if (recycleViewAdapter != null && recycleViewAdapter.getItemCount() > position) {
            final int type = recycleViewAdapter.getItemViewType(position);
            return type;
        }
        else {
            return 0;
        }
    }
}
