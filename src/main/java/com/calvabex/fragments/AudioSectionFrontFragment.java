/*
 * Shows the current section's audio items in a swipe-to-refresh list and handles the adapter's
 * play, download, delete and cancel callbacks using the shared audio player, the downloads model
 * and the system DownloadManager. The section and its content come from the SectionContentModel
 * singleton. The host activity drives loading through setLoading and loadSectionContent, must
 * implement SwipeRefreshLayout.OnRefreshListener, and must be a SectionFrontActivity for playback.
 * To play, the fragment first adds the section's items to the AudioLibrary, then either toggles
 * the current track or validates the subscription and hands the URL to the mini player. Between
 * onStart and onStop it observes AudioPlayerViewModel and redraws the list on Boolean state
 * changes.
 */
package com.calvabex.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.adapter.AudioSectionAdapter;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.contentcatalogs.AudioLibrary;
import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.database.AudioDownloadsTable;
import com.calvabex.database.ContentTable;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.loginmanager.SubscriptionManager;
import com.calvabex.mflib_common.R;
import com.calvabex.model.SectionContentModel;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the adapter's callback target and as an Observer of the player view model; the
 * download, delete and cancel callbacks, and a sent playback request, all end by notifying the
 * current adapter so rows are redrawn.
 */
public class AudioSectionFrontFragment extends Fragment
        implements AudioSectionAdapter.AdapterCallback, Observer {
    /**
     * Returns the host activity, or null when detached; the casts to OnRefreshListener and
     * SectionFrontActivity elsewhere depend on the host type that onAttach checks.
     */
    private androidx.fragment.app.FragmentActivity getLifecycleActivity() {
        return getActivity();
    }


    /**
     * Root of the inflated layout; also the target for posted tasks and snackbars, so those paths
     * need onCreateView to have run first.
     */
    private View rootView = null;
    private RecyclerView recyclerView = null;
    /**
     * The one adapter this fragment has installed; it is removed from the player view model's
     * observers before being replaced in loadSectionContent or dropped in onDetach.
     */
    private AudioSectionAdapter audioSectionAdapter = null;
    private SwipeRefreshLayout swipeRefreshLayout = null;
    private TextView tvEmptyMsg = null;
    private View refreshButton = null;

    @Override
    public void onResume() {
        super.onResume();

        //Force refresh download items sync with mobile media store
        AudioDownloadsModel.getInstance().getDownloadsList();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so player changes that arrive while the fragment is
        // stopped do not redraw the list; onStop removes the registration.
        AudioPlayerViewModel.getInstance().addObserver(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AudioPlayerViewModel.getInstance().deleteObserver(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (audioSectionAdapter != null) {
            // Unregisters the adapter so the player singleton stops holding a reference to it once
            // the fragment leaves its activity.
            AudioPlayerViewModel.getInstance().deleteObserver(audioSectionAdapter);
            audioSectionAdapter = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.audio_section_front_fragment, container, false);
        recyclerView = rootView.findViewById(R.id.sfListView);
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        refreshButton = rootView.findViewById(R.id.refresh);
        tvEmptyMsg = rootView.findViewById(R.id.emptyMsg);

        AppCompatTextView tvManageDownloads = rootView.findViewById(R.id.tvManageDownloads);
        // Opens the downloads dialog; any exception from showing it is only printed, and the tap
        // then does nothing.
        tvManageDownloads.setOnClickListener(v -> {
            try {
                AudioDownloadsFragment audioDownloadsFragment = new AudioDownloadsFragment();
                audioDownloadsFragment.show(getParentFragmentManager(), AudioDownloadsFragment.class.getName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // The section is read without a null check, so the model must already hold one when the
        // view is created.
        SectionHandler.NewsSection section = SectionContentModel.getInstance().getSection();

        AppCompatImageView imageView = rootView.findViewById(R.id.ivPreviewImage);
        // A null or empty icon URL falls back to the bundled app icon; otherwise Glide loads the
        // URL into the view.
        if (section.mIconUrl == null || section.mIconUrl.length() == 0) {
            imageView.setImageResource(R.drawable.app_icon);
        } else {
            Glide.with(imageView).load(section.mIconUrl).into(imageView);
        }

        //Setup swipe to force refresh
        swipeRefreshLayout.setOnRefreshListener((SwipeRefreshLayout.OnRefreshListener) getLifecycleActivity());
        // Calls the same activity callback as a pull gesture, but does nothing while the spinner
        // is already showing, so a second tap does not call onRefresh again.
        refreshButton.setOnClickListener(v -> {
            if (!swipeRefreshLayout.isRefreshing()) {
                ((SwipeRefreshLayout.OnRefreshListener) getLifecycleActivity()).onRefresh();
            }
        });
        tvManageDownloads.setTextColor(AppConfig.getAppColorScheme());
        TextViewCompat.setCompoundDrawableTintList(tvManageDownloads, ColorStateList.valueOf(AppConfig.getAppColorScheme()));

        AppCompatTextView tvPlayLatest = rootView.findViewById(R.id.tvPlayLatest);
        // Plays the first content item, segment 0; a null or empty list makes the tap do nothing.
        tvPlayLatest.setOnClickListener(v -> {
            ArrayList<ContentTable.ContentItem> contentList = SectionContentModel.getInstance().getContentList();
            if (contentList == null || contentList.isEmpty()) {
                return;
            }
            playAudio(contentList.get(0), 0);
        });
        tvPlayLatest.setTextColor(AppConfig.getAppColorScheme());
        TextViewCompat.setCompoundDrawableTintList(tvPlayLatest, ColorStateList.valueOf(AppConfig.getAppColorScheme()));

        // The resource flag chooses between a plain white list background and the section-front
        // drawable that is set on the swipe layout further down.
        boolean useBackgroundImage = getResources().getBoolean(R.bool.use_section_front_background_image);
        if (!useBackgroundImage) {
            recyclerView.setBackgroundColor(Color.WHITE);
        }

        UIUtils.setAppColor(refreshButton);

        //Setup the progress viewing color and offset.
        final int refreshTriggerDistance = getResources().getDimensionPixelOffset(R.dimen.headerOffset);
        // The spinner starts at the top edge and is pulled down to the headerOffset dimension,
        // converted to pixels.
        swipeRefreshLayout.setProgressViewOffset(true, 0, refreshTriggerDistance);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.white,
                android.R.color.holo_blue_bright,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(AppConfig.getAppColorScheme());
        if (useBackgroundImage) {
            swipeRefreshLayout.setBackgroundResource(R.drawable.section_front_background);
        }

        setupRecyclerView();

        return rootView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Fails at attach time if the host cannot receive refresh callbacks, because onCreateView
        // casts the activity to that interface.
        if (!(context instanceof SwipeRefreshLayout.OnRefreshListener)) {
            throw new RuntimeException(context.toString() + " must implement SwipeRefreshLayout.OnRefreshListener");
        }
    }

    private void setupRecyclerView() {
        // A vertical linear list; the adapter is only attached later, in loadSectionContent.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(rootView.getContext());
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Shows or hides the refresh spinner and may be called from any thread. Off the main looper it
     * reposts itself on the swipe layout and returns. Starting a load hides the empty message and
     * the refresh button; stopping leaves their visibility to setEmptyListView. It returns
     * silently before the view exists.
     */
    public void setLoading(final boolean loading) {
        if (swipeRefreshLayout == null) {
            return;
        }

        if (Looper.myLooper() != Looper.getMainLooper()) {
            swipeRefreshLayout.post(() -> setLoading(loading));
            return;
        }

        swipeRefreshLayout.setRefreshing(loading);
        if (loading) {
            tvEmptyMsg.setVisibility(View.GONE);
            refreshButton.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the list from the model's current content. A null or empty list shows the empty
     * state and keeps any old adapter. Otherwise a new adapter replaces the previous one. It
     * always ends by clearing the spinner, and it uses the view fields directly, so the view must
     * already be created.
     */
    public void loadSectionContent() {
        ArrayList<ContentTable.ContentItem> contentList = SectionContentModel.getInstance().getContentList();
        if (contentList == null || contentList.size() == 0) {
            setEmptyListView(true);
        } else {
            setEmptyListView(false);

            if (audioSectionAdapter != null) {
                AudioPlayerViewModel.getInstance().deleteObserver(audioSectionAdapter);
                audioSectionAdapter = null;
            }
            // No list is passed in; the adapter gets only the context and this fragment as its
            // callback.
            audioSectionAdapter = new AudioSectionAdapter(getContext(), this);
            recyclerView.setAdapter(audioSectionAdapter);
        }

        setLoading(false);
    }

    /*
        Adds the audio items to the audiolibrary instance.
        Feeds the library with the audio items included in the section front screen..
     */
    private void addAudioItemsToAudioLibrary() {
        ArrayList<ContentTable.ContentItem> contentList = SectionContentModel.getInstance().getContentList();
        SectionHandler.NewsSection section = SectionContentModel.getInstance().getSection();
        // The library is filled first, then the activity copies its items into the play queue; the
        // cast requires the host to be a SectionFrontActivity.
        AudioLibrary.getInstance().addSectionAudioItems(section, contentList);
        ((SectionFrontActivity)requireActivity()).addAudioLibraryItemsToPlayQueue();
    }

    /*
        Scrolls the list to its first item.
     */
    public void scrollToTop() {
        ArrayList<ContentTable.ContentItem> contentList = SectionContentModel.getInstance().getContentList();
        // The scroll is skipped when there is no content or the view has not been created.
        if (contentList != null && contentList.size() > 0) {
            if (recyclerView != null) {
                recyclerView.smoothScrollToPosition(0);
            }
        }
    }

    /*
        Set up the empty list for when no items are present to show
     */
    private void setEmptyListView(final boolean emptyListState) {
        Log.d("MF", "SectionFrontFragment.setEmptyListView("+emptyListState+")");
        // The refresh button is shown only alongside the empty message; a non-empty list hides
        // both.
        if (emptyListState) {
            recyclerView.setVisibility(View.GONE);
            tvEmptyMsg.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.GONE);
            tvEmptyMsg.setVisibility(View.GONE);
        }
    }

    /**
     * Stream URLs are blocked only when the device is offline and the URL is not downloaded, in
     * which case a snackbar is the only result. Otherwise the mini player is looked up in the
     * activity's container. Any exception there, such as the fragment being absent, is printed and
     * skips the playback event. Even then the page view is still logged and the list is redrawn.
     */
    private void sendPlaybackRequest(final ContentTable.ContentItem audioContentItem, String playbackUrl, String playbackTitle) {
        Log.d(getClass().getName(), "sendPlaybackRequestToPlayer()");

        // A downloaded file plays even while offline; the online check matters only for URLs that
        // have not been downloaded.
        if (!AudioDownloadsModel.getInstance().isDownloaded(playbackUrl)
                && !MFApp.isIsOnline()) {
            //Show offline message
            UIUtils.showSnackbarWithDismissAction(rootView, "Device offline!");
        }
        else {
            //Start playback in the mini audio player
            try {
                MiniAudioPlayerFragment audioPlayerUI = (MiniAudioPlayerFragment)getLifecycleActivity().getSupportFragmentManager().findFragmentById(R.id.common_audio_player_fragment_container);
                audioPlayerUI.playAudio(playbackUrl, false);

                // The event uses the section looked up by the item's own section ID, while the
                // page view below uses the label of the model's current section.
                SectionHandler.NewsSection section = SectionHandler.getSection(audioContentItem.getSectionID());
                FBAnalytics.EventBuilder event = new FBAnalytics.EventBuilder();
                event.setEventName("AudioPlayed");
                event.add(FBAnalytics.Param.CONTENT_URL, playbackUrl)
                        .add(FBAnalytics.Param.SECTION_NAME, section.mLabel)
                        .add(FBAnalytics.Param.VIDEO_TITLE, audioContentItem.getTitle())
                        .add("method", "SectionFront");
                FBAnalytics.logEvent(event.build());
            } catch (Exception e) {
                e.printStackTrace();
            }

            //Log ga instrumentation
            AnalyticsManager.setUserSubscriberStatus(Subscription.getStatusForAnalytics(audioContentItem));
            AnalyticsManager.logPageView(getContext(),
                    playbackTitle,
                    playbackUrl,
                    SectionContentModel.getInstance().getSection().mLabel,
                    audioContentItem.getAuthor());

            refreshRecyclerView();
        }
    }

    /**
     * Re-reads the adapter inside the posted task because loadSectionContent may have replaced it
     * before the task runs. Off the main thread, for example from the download thread, the notify
     * is posted to the root view's queue. With no adapter set, this does nothing.
     */
    private void refreshRecyclerView() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            rootView.post(() -> {
                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            });
        }
        else if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Without write permission, it only requests both storage permissions with request code 110
     * and queues nothing. The item is not kept, so nothing in this method resumes the download
     * after the permission is granted.
     */
    private void requestAudioDownload(final AudioDownloadsTable.AudioDownloadItem audioDownloadItem) {
        boolean hasStorageWritePermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasStorageWritePermission) {
            //Request for write external storage permission
            ActivityCompat.requestPermissions((SectionFrontActivity)getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 110);
        }
        else {
            // A download is queued only when getAvailableInternalMemorySize exceeds 200; otherwise
            // the low-memory dialog is shown instead.
            if (Utils.getAvailableInternalMemorySize() > 200) {
                // The enqueue runs on a background thread. The "Starting download..." snackbar
                // below appears immediately, before the outcome is known. A later exception,
                // including getContext returning null after a detach, posts "Download failed"
                // instead.
                new Thread("requestAudioDownload()") {
                    @Override
                    public void run() {
                        try {
                            String url = audioDownloadItem.getAudioUrl();
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                            request.setDescription(getContext().getString(R.string.launcher_app_label));
                            request.setTitle(audioDownloadItem.getTitle() + " - " + audioDownloadItem.getDescription());

                            // A random UUID is used as the file name and stored on the item before
                            // enqueueing, so the model entry matches the file written to the app's
                            // external Downloads directory and two downloads cannot share a name.
                            String randomFilename = String.valueOf(UUID.randomUUID());
                            audioDownloadItem.setLocalFilePath(randomFilename);
                            request.setDestinationInExternalFilesDir(getContext(), Environment.DIRECTORY_DOWNLOADS, randomFilename);
                            request.setVisibleInDownloadsUi(true);
                            DownloadManager downloadManager = (DownloadManager) MFApp.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                            long downloadId = downloadManager.enqueue(request);

                            // The id is saved so cancelAudioDownload can remove the system
                            // request; the item reaches the downloads model only after enqueue has
                            // succeeded.
                            audioDownloadItem.setDownloadId(downloadId);
                            AudioDownloadsModel.getInstance().addDownload(audioDownloadItem);
                            refreshRecyclerView();
                        } catch (Exception e) {
                            e.printStackTrace();
                            rootView.post(() -> UIUtils.showSnackbarWithAutoDismiss(rootView, "Download failed"));
                        }
                    }
                }.start();

                UIUtils.showSnackbarWithAutoDismiss(rootView, "Starting download...");
            }
            else {
                Utils.showDialog((Activity)getContext(),
                        getContext().getString(R.string.low_memory_title),
                        getContext().getString(R.string.low_memory_text),
                        null,
                        getContext().getString(android.R.string.ok),
                        null,
                        null);
            }
        }
    }

    /**
     * Gives the adapter access to the list; returns null before onCreateView.
     */
    @Override
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    //Interface methods for audio section adapter
    @Override
    public void playAudio(ContentTable.ContentItem audioContentItem, int segmentIndex) {
        //Add the audio items to the audio library and then start the session.
        addAudioItemsToAudioLibrary();

        // For an item with media entries, the segment at segmentIndex supplies the URL and title
        // from its "media" and "caption" fields; for example, with three entries and index 1, the
        // second object is used. With no media entries, the item's URI and title are used and the
        // index is ignored. An out-of-range index, a null entry or bad JSON leaves both values
        // null, and then the null URL goes on to subscription validation.
        String audioUrl = null;
        String audioTitle = null;

        int mediaGroupCount = audioContentItem.getMediaCount();
        if (mediaGroupCount > 0) {
            try {
                JSONArray segmentArray = new JSONArray(audioContentItem.getMediaList());
                if (segmentArray.length() > segmentIndex && (!segmentArray.isNull(segmentIndex))) {
                    JSONObject segmentObject = segmentArray.getJSONObject(segmentIndex);
                    audioUrl = segmentObject.optString("media");
                    audioTitle = segmentObject.optString("caption");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            audioUrl = audioContentItem.getUri();
            audioTitle = audioContentItem.getTitle();
        }

        String nowPlayingUrl = AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl();
        // If the URL is already the one playing, the request becomes a play/pause toggle rather
        // than a restart.
        if (audioUrl != null && audioUrl.equals(nowPlayingUrl)) {
            //The url is same as what's playing. Switching to play-pause on the now-playing section
            MiniAudioPlayerFragment audioPlayerUI = (MiniAudioPlayerFragment)getLifecycleActivity().getSupportFragmentManager().findFragmentById(R.id.common_audio_player_fragment_container);
            audioPlayerUI.togglePlayPause();
        } else {
            //Validate subscription
            final String playbackUrl = audioUrl;
            final String playbackTitle = audioTitle;

            // Playback continues only when the validation observable notifies with true; a false
            // notification leaves nothing further happening.
            SubscriptionManager.getInstance().validateSubscription(getLifecycleActivity(), audioContentItem)
                    .addObserver((o, arg) -> {
                if ((boolean)arg) {
                    boolean isAudioPlayerInitialized = ((SectionFrontActivity)getLifecycleActivity()).createAudioPlayerUI();
                    if (isAudioPlayerInitialized) {
                        //Send playback request after a small delay so that the newly created player is ready
                        rootView.postDelayed(() -> sendPlaybackRequest(audioContentItem, playbackUrl, playbackTitle), 500);
                    }
                    else {
                        // A false result from createAudioPlayerUI means no newly created player
                        // had to be waited for, so the request is sent immediately.
                        sendPlaybackRequest(audioContentItem, playbackUrl, playbackTitle);
                    }
                }
            });
        }
    }

    @Override
    public void downloadAudio(ContentTable.ContentItem audioContentItem, int segmentIndex) {
        if (MFApp.isIsOnline()) {
            //Check subscription status
            int subsStatus = Subscription.getStatus(getContext(), audioContentItem);
            if (subsStatus == 2) {
                String audioUrl = "";
                String audioBody = "";
                String thumbnailUrl = "";
                if (segmentIndex != -1) {
                    try {
                        JSONArray segmentArray = new JSONArray(audioContentItem.getMediaList());
                        if (segmentArray.length() > segmentIndex && (!segmentArray.isNull(segmentIndex))) {
                            JSONObject segmentObject = segmentArray.getJSONObject(segmentIndex);
                            audioUrl = segmentObject.optString("media");
                            audioBody = segmentObject.optString("caption");
                            thumbnailUrl = segmentObject.optString("thumbnail");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    audioUrl = audioContentItem.getUri();
                    audioBody = audioContentItem.getTitle();
                    thumbnailUrl = audioContentItem.getIconPath();
                }

                if (!TextUtils.isEmpty(audioUrl)) {
                    AudioDownloadsTable.AudioDownloadItem audioDownloadItem = new AudioDownloadsTable.AudioDownloadItem();
                    // The section ID comes from the model's current section, not from the content
                    // item.
                    audioDownloadItem.setSectionId(SectionContentModel.getInstance().getSection().mSectionId);
                    audioDownloadItem.setTitle(audioContentItem.getTitle());
                    audioDownloadItem.setAudioUrl(audioUrl);
                    audioDownloadItem.setDescription(audioBody);
                    audioDownloadItem.setAssetId(audioContentItem.getAssetId());
                    audioDownloadItem.setAuthor(audioContentItem.getAuthor());
                    audioDownloadItem.setPubDate(audioContentItem.getPubDate());
                    audioDownloadItem.setModifiedDate(audioContentItem.getModifiedPubDate());
                    audioDownloadItem.setThumbnailUrl(thumbnailUrl);
                    audioDownloadItem.setUseDateOffset(audioContentItem.getUseOffset());
                    requestAudioDownload(audioDownloadItem);

                    //Log ga event on download
                    SectionHandler.NewsSection section = SectionContentModel.getInstance().getSection();
                    FBAnalytics.EventBuilder event = new FBAnalytics.EventBuilder();
                    event.setEventName("AudioAction");
                    event.add(FBAnalytics.Param.CONTENT_URL, audioUrl)
                            .add(FBAnalytics.Param.SECTION_NAME, section.mLabel)
                            .add(FBAnalytics.Param.VIDEO_TITLE, audioContentItem.getTitle())
                            .add("method", "Download");
                    FBAnalytics.logEvent(event.build());
                }
                else {
                    Toast.makeText(getContext(), R.string.invalid_file_format, Toast.LENGTH_SHORT).show();
                }
            } else {
                //Take user to login/subscribe page
                LoginManager.showLoginPage(getContext(), false);
            }
        }
        else {
            UIUtils.showSnackbarWithDismissAction(rootView, "Device offline!");
        }

        refreshRecyclerView();
    }

    @Override
    public void deleteDownloadedAudio(String downloadedUrl) {
        //Delete the downloaded item
        AudioDownloadsTable.AudioDownloadItem audioDownloadItem = AudioDownloadsModel.getInstance().getDownloadInfo(downloadedUrl);
        if (audioDownloadItem != null) {
            //Log ga event on delete download
            SectionHandler.NewsSection section = SectionHandler.getSection(audioDownloadItem.getSectionId());
            FBAnalytics.EventBuilder event = new FBAnalytics.EventBuilder();
            event.setEventName("AudioAction");
            event.add(FBAnalytics.Param.CONTENT_URL, audioDownloadItem.getAudioUrl())
                    .add(FBAnalytics.Param.SECTION_NAME, section.mLabel)
                    .add(FBAnalytics.Param.VIDEO_TITLE, audioDownloadItem.getTitle())
                    .add("method", "Delete Download");
            FBAnalytics.logEvent(event.build());

            AudioDownloadsModel.getInstance().deleteDownloadItem(downloadedUrl);
            UIUtils.showSnackbarWithAutoDismiss(rootView, "Download deleted");
        }

        refreshRecyclerView();
    }

    @Override
    public void cancelAudioDownload(String downloadUrl) {
        AudioDownloadsTable.AudioDownloadItem audioDownloadItem = AudioDownloadsModel.getInstance().getDownloadInfo(downloadUrl);
        if (audioDownloadItem != null) {
            AudioDownloadsModel.getInstance().deleteDownloadItem(downloadUrl);
            DownloadManager downloadManager = (DownloadManager) MFApp.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.remove(audioDownloadItem.getDownloadId());
            UIUtils.showSnackbarWithAutoDismiss(rootView, "Download cancelled");
        }

        refreshRecyclerView();
    }

    //Audio player state changed [eg. Play -> Pause]
    @Override
    public void update(Observable o, Object arg) {
        if (o instanceof AudioPlayerViewModel && arg instanceof Boolean) {
            refreshRecyclerView();
        }
    }
}
