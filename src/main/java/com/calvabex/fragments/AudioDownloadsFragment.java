/*
 * Shows the finished audio downloads in a full-height bottom sheet, ordered by a sort choice that
 * the user picks from a popup and that is kept in default shared preferences. sortList reads the
 * list from AudioDownloadsModel, drops unfinished items, sorts the rest and may add section labels
 * between them. loadDownloadsList then hands the result to a new AudioDownloadsAdapter or shows
 * the empty view. The adapter calls back here to play or pause, open a section or report a
 * deletion; play and pause first load the shown items into AudioLibrary and the activity's play
 * queue. While started, the fragment observes AudioPlayerViewModel and redraws its rows when the
 * model posts a Boolean.
 */
package com.calvabex.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.adapter.AudioDownloadsAdapter;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.contentcatalogs.AudioLibrary;
import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.database.AudioDownloadsTable;
import com.calvabex.mflib_common.R;
import com.calvabex.popupmenu.PopupMenu;
import com.calvabex.popupmenu.PopupMenuItem;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Observable;
import java.util.Observer;

public class AudioDownloadsFragment extends BottomSheetDialogFragment
        implements View.OnClickListener, AudioDownloadsAdapter.AdapterCallback, Observer {
    /**
     * Wraps getActivity(); gotoSection and sendPlaybackRequest use it to reach the activity's
     * support fragment manager and SectionFrontActivity.
     */
    private androidx.fragment.app.FragmentActivity getLifecycleActivity() {
        return getActivity();
    }


    /**
     * The host context must implement this, since onAttach throws otherwise; onDestroy calls it
     * when the fragment is destroyed.
     */
    public interface DownloadFragmentClosedListener {
        void onDownloadFragmentClosed();
    }

    /**
     * The keys are prefixed with the runtime class name, so a subclass would store its sort choice
     * under its own keys.
     */
    private final String PREF_KEY_SORT_ORDER = this.getClass().getName() + "_SortOrder";
    private final String PREF_KEY_SORT_ASC = this.getClass().getName() + "_SortAscending";
    /**
     * The first four ids double as the sortOrder value saved in preferences; MENU_ID_REVERSE_SORT
     * only flips sortAscending and is never saved as an order.
     */
    private final int MENU_ID_SORT_BY_DOWNLOAD_DATE = 1;
    private final int MENU_ID_SORT_BY_PUBLISHED_DATE = 2;
    private final int MENU_ID_SORT_BY_NAME = 3;
    private final int MENU_ID_SORT_BY_SECTION = 4;
    private final int MENU_ID_REVERSE_SORT = 5;

    private DownloadFragmentClosedListener downloadEventListener = null;

    /**
     * The list given to the adapter holds AudioDownloadItem entries, plus section labels when
     * sorting by section; null means there is nothing to show.
     */
    private ArrayList<Object> downloadItems = null;
    /**
     * By default the newest download comes first; onAttach replaces both values with the saved
     * ones.
     */
    private int sortOrder = MENU_ID_SORT_BY_DOWNLOAD_DATE;
    private boolean sortAscending = false;

    private RecyclerView recyclerView;
    private View rootView;

    @Override
    public void onStart() {
        super.onStart();
        // The observer is registered only between onStart and onStop, so update() redraws rows
        // only while the sheet is visible.
        AudioPlayerViewModel.getInstance().addObserver(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AudioPlayerViewModel.getInstance().deleteObserver(this);
    }

    /**
     * Runs from the dialog's show listener. It sets the sheet height to the window height minus
     * dialogTopMargin, expands it, and gives the peek height the same value so that collapsed and
     * expanded heights match. Example: a 2000 px window with a 100 px margin gives height and peek
     * 1900 px.
     */
    private void setupFullHeight(BottomSheetDialog dialog) {
        FrameLayout bottomSheet = (FrameLayout) dialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

        int windowHeight = getWindowHeight();
        if(layoutParams != null)
            layoutParams.height = windowHeight - getResources().getDimensionPixelSize(R.dimen.dialogTopMargin);

        bottomSheet.setLayoutParams(layoutParams);

        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setFitToContents(true);
        behavior.setPeekHeight(layoutParams.height);
    }

    /**
     * Reads the display height in pixels through the activity's WindowManager, so the context must
     * be an Activity.
     */
    private int getWindowHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Makes the dialog window fill the screen, anchored at the bottom; onResume and
     * onConfigurationChanged call it to reapply this after resume or rotation.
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
        Dialog bottomSheetDialog = super.onCreateDialog(savedInstanceState);
        // Sizing waits for the show listener, when the dialog's design_bottom_sheet container can
        // be looked up.
        bottomSheetDialog.setOnShowListener(dialog -> setupFullHeight((BottomSheetDialog) dialog));

        return bottomSheetDialog;
    }

    /**
     * @param newConfig The new device configuration.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setPageSize();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.audio_downloads_fragment, container, false);

        View closeButton = rootView.findViewById(R.id.close_button);
        closeButton.setOnClickListener(v -> dismiss());

        AppCompatImageView sortButton = rootView.findViewById(R.id.ivSort);
        sortButton.setColorFilter(AppConfig.getAppColorScheme());
        sortButton.setOnClickListener(this);

        recyclerView = rootView.findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));

        // onAttach has already loaded the saved sort choice, so the first list drawn uses it.
        sortList();

        return rootView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // The check runs before super.onAttach, so a host without the listener fails at once with
        // a RuntimeException.
        if (context instanceof DownloadFragmentClosedListener)
            downloadEventListener = (DownloadFragmentClosedListener)context;
        else
            throw new RuntimeException(context.toString() + " must implement DownloadFragmentClosedListener");

        super.onAttach(context);

        // Restores the last sort order and direction; onAttach runs before onCreateView, so
        // sortList sees these values.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        sortOrder = prefs.getInt(PREF_KEY_SORT_ORDER,MENU_ID_SORT_BY_DOWNLOAD_DATE);
        sortAscending = prefs.getBoolean(PREF_KEY_SORT_ASC, false);
    }

    /**
     * Posted to rootView's message queue, so the view changes run on the main thread once the
     * current work is done. The sort icon shows only for two or more entries. Section labels count
     * as entries, so one item in one section gives a size of 2 and shows the icon.
     */
    private void loadDownloadsList() {
        rootView.post(() -> {
            if (downloadItems != null && downloadItems.size() > 0) {
                rootView.findViewById(R.id.ivSort).setVisibility((downloadItems.size() > 1) ? View.VISIBLE : View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.emptyView).setVisibility(View.GONE);

                // Each load builds a new adapter over the current downloadItems list.
                AudioDownloadsAdapter audioDownloadsAdapter = new AudioDownloadsAdapter(AudioDownloadsFragment.this, downloadItems);
                recyclerView.setAdapter(audioDownloadsAdapter);
            } else {
                recyclerView.setVisibility(View.GONE);
                rootView.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Replaces the AudioLibrary contents with the listed downloads in on-screen order, skipping
     * section labels, then asks SectionFrontActivity to add them to its play queue. The audio URL
     * fills two argument positions, the section label comes from SectionHandler, and the remaining
     * arguments are fixed at 0L and false.
     */
    private void updateAudioLibrary() {
        AudioLibrary.getInstance().clear();
        for(Object o: downloadItems) {
            if(!(o instanceof AudioDownloadsTable.AudioDownloadItem))
                continue;

            AudioDownloadsTable.AudioDownloadItem audioDownloadItem = (AudioDownloadsTable.AudioDownloadItem)o;
            SectionHandler.NewsSection newsSection = SectionHandler.getSection(audioDownloadItem.getSectionId());

            AudioLibrary.getInstance().addAudioItem(audioDownloadItem.getAudioUrl(), audioDownloadItem.getSectionId(),
                    audioDownloadItem.getTitle(), audioDownloadItem.getDescription(),
                    newsSection.mLabel, 0L,
                    audioDownloadItem.getAudioUrl(), audioDownloadItem.getThumbnailUrl(),
                    false, false);
        }

        ((SectionFrontActivity)requireActivity()).addAudioLibraryItemsToPlayQueue();
    }

    /**
     * Builds a popup with a header, the four sort orders (the current one marked), a divider and
     * Reverse.
     */
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.ivSort) {
            PopupMenuItem menuItems[] = new PopupMenuItem[] {
                    new PopupMenuItem("Sort By"),
                    new PopupMenuItem(MENU_ID_SORT_BY_DOWNLOAD_DATE, "Download Date", sortOrder == MENU_ID_SORT_BY_DOWNLOAD_DATE),
                    new PopupMenuItem(MENU_ID_SORT_BY_PUBLISHED_DATE, "Published Date", sortOrder == MENU_ID_SORT_BY_PUBLISHED_DATE),
                    new PopupMenuItem(MENU_ID_SORT_BY_NAME, "Name", sortOrder == MENU_ID_SORT_BY_NAME),
                    new PopupMenuItem(MENU_ID_SORT_BY_SECTION, "Section", sortOrder == MENU_ID_SORT_BY_SECTION),
                    new PopupMenuItem(),
                    new PopupMenuItem(MENU_ID_REVERSE_SORT, "Reverse", R.drawable.ic_sort),
            };

            PopupMenu popupMenu = new PopupMenu(view, getResources().getDimensionPixelSize(R.dimen.sortMenuWidth));
            popupMenu.addMenuItems(menuItems);
            popupMenu.setOnItemClickListener((parent, view1, position, id) -> {
                // A click on the header or the divider does nothing and leaves the menu open.
                if ((menuItems[position].isHeader()) || (menuItems[position].isDivider()))
                    return;

                // Picking the order already in use leaves the popup open and changes nothing.
                // Reverse has its own id, distinct from the four orders, so it takes effect on
                // each click.
                if (menuItems[position].getMenuId() != sortOrder) {
                    popupMenu.dismiss();

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());
                    if (menuItems[position].getMenuId() == MENU_ID_REVERSE_SORT) {
                        // Reverse flips the direction of whatever order is current, and the
                        // direction is kept when the order later changes.
                        sortAscending = !sortAscending;
                        prefs.edit().putBoolean(PREF_KEY_SORT_ASC, sortAscending).apply();
                    } else {
                        // The new order comes from the listener's id argument and is saved at
                        // once, so it survives the next onAttach.
                        sortOrder = (int) id;
                        prefs.edit().putInt(PREF_KEY_SORT_ORDER, sortOrder).apply();
                    }

                    sortList();
                }
            });

            popupMenu.show();
        }
    }

    /**
     * Rebuilds downloadItems from the model's current list and redraws it; a null, empty or fully
     * unfinished list ends with the empty view.
     */
    private void sortList() {
        ArrayList<AudioDownloadsTable.AudioDownloadItem> audioDownloadItems = AudioDownloadsModel.getInstance().getDownloadsList();
        if ((audioDownloadItems == null) || (audioDownloadItems.size() == 0)) {
            downloadItems = null;
            loadDownloadsList();
            return;
        }

        // Only items that have finished downloading are listed
        ArrayList<AudioDownloadsTable.AudioDownloadItem> mAudioDownloadItems = new ArrayList<>(audioDownloadItems.size());
        for(AudioDownloadsTable.AudioDownloadItem audioDownloadItem: audioDownloadItems)
        {
            // Items with a download timestamp of zero or less have not finished downloading and
            // are left out.
            if(audioDownloadItem.getDownloadTimestamp() > 0)
                mAudioDownloadItems.add(audioDownloadItem);
        }

        mAudioDownloadItems.trimToSize();
        if(mAudioDownloadItems.size() == 0) {
            downloadItems = null;
            loadDownloadsList();
            return;
        }

        // For descending order each comparator swaps its operands rather than negating the result.
        // A saved sortOrder matching no case leaves the filtered list in model order.
        switch (sortOrder) {
            case MENU_ID_SORT_BY_DOWNLOAD_DATE:
                mAudioDownloadItems.sort((audioDownloadItem1, audioDownloadItem2) ->
                    (sortAscending ? Long.compare(audioDownloadItem1.getDownloadTimestamp(), audioDownloadItem2.getDownloadTimestamp()) :
                            Long.compare(audioDownloadItem2.getDownloadTimestamp(), audioDownloadItem1.getDownloadTimestamp()))
                );
                break;


            case MENU_ID_SORT_BY_PUBLISHED_DATE:
                // Items with a null publish date go last in both directions, because nullsLast
                // wraps the directional comparator.
                mAudioDownloadItems.sort(Comparator.comparing(AudioDownloadsTable.AudioDownloadItem::getPubDate,
                        Comparator.nullsLast(sortAscending ? Comparator.<Timestamp>naturalOrder() : Comparator.<Timestamp>reverseOrder())));
                break;

            case MENU_ID_SORT_BY_NAME:
                // Titles compare ignoring case. "Alpha" and "alpha" therefore tie and keep their
                // model order, since List.sort is stable.
                mAudioDownloadItems.sort((audioDownloadItem1, audioDownloadItem2) ->
                        (sortAscending ? audioDownloadItem1.getTitle().compareToIgnoreCase(audioDownloadItem2.getTitle()) :
                                audioDownloadItem2.getTitle().compareToIgnoreCase(audioDownloadItem1.getTitle()))
                );
                break;

            case MENU_ID_SORT_BY_SECTION:
                // Orders by numeric section id, not by label, so section groups follow id order.
                mAudioDownloadItems.sort((audioDownloadItem1, audioDownloadItem2) ->
                        (sortAscending ? Long.compare(audioDownloadItem1.getSectionId(), audioDownloadItem2.getSectionId()) :
                                Long.compare(audioDownloadItem2.getSectionId(), audioDownloadItem1.getSectionId()))
                );
                break;
        }

        // Only the section order gets headers; the other orders copy the items into an Object list
        // for the adapter.
        if(sortOrder == MENU_ID_SORT_BY_SECTION)
            downloadItems = addSectionHeaders(mAudioDownloadItems);
        else
            downloadItems = new ArrayList<>(mAudioDownloadItems);

        loadDownloadsList();
    }

    /**
     * Inserts the section label before each run of items that share a section.
     */
    private ArrayList<Object> addSectionHeaders(ArrayList<AudioDownloadsTable.AudioDownloadItem> audioDownloadItems) {
        // Starts at 0, so the first item gets a label unless its section id is 0. The input must
        // already be grouped by section; for section ids [3, 3, 7] the output is [label 3, item,
        // item, label 7, item].
        long savedSectionId = 0;
        ArrayList<Object> outputList = new ArrayList<>();

        for (int i = 0; i < audioDownloadItems.size(); i++) {
            if (savedSectionId != audioDownloadItems.get(i).getSectionId()) {
                savedSectionId = audioDownloadItems.get(i).getSectionId();
                SectionHandler.NewsSection section = SectionHandler.getSection(savedSectionId);
                outputList.add(section.mLabel);
            }

            outputList.add(audioDownloadItems.get(i));
        }

        return outputList;
    }

    @Override
    public void onDestroyView() {
        // Dropping the adapter lets it stop following the player.
        recyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.d("MF","AudioDownloadsFragment.onDestroy()");
        // Tells the host that the sheet is gone; the listener is set in onAttach.
        if(downloadEventListener != null)
            downloadEventListener.onDownloadFragmentClosed();

        super.onDestroy();
    }

    @Override
    public void gotoSection(long sectionId) {
        // Sets the current section and closes the sheet, then collapses the mini player if it is
        // expanded.
        SectionHandler.setCurrentSection(sectionId);
        dismiss();

        MiniAudioPlayerFragment miniAudioPlayerFragment = (MiniAudioPlayerFragment)getLifecycleActivity().getSupportFragmentManager()
                .findFragmentById(R.id.common_audio_player_fragment_container);

        if(miniAudioPlayerFragment != null && miniAudioPlayerFragment.isExpanded())
            miniAudioPlayerFragment.collapse();
    }

    /**
     * The adapter uses this to learn whether downloadItems contains section labels.
     */
    @Override
    public boolean isSortBySection() {
        return (sortOrder == MENU_ID_SORT_BY_SECTION);
    }

    /**
     * The adapter reports how many entries remain. The sort icon hides below two, and at zero the
     * empty view replaces the list; above zero the adapter's own list is left as it is.
     */
    @Override
    public void downloadItemDeleted(int downloadListLength) {
        rootView.findViewById(R.id.ivSort).setVisibility((downloadListLength > 1) ? View.VISIBLE : View.GONE);

        if(downloadListLength == 0) {
            downloadItems = null;
            loadDownloadsList();
        }
    }

    @Override
    public void togglePlayPause(AudioDownloadsTable.AudioDownloadItem audioDownloadItem) {
        // The queue is rebuilt before each play or toggle so that it matches the list as currently
        // shown. It comes first, so that a player service connected only now has the delay below
        // to fill the queue before the play request.
        updateAudioLibrary();

        // If createAudioPlayerUI returns true, the request waits 500 ms on rootView's queue;
        // otherwise it is sent at once.
        if(((SectionFrontActivity)getLifecycleActivity()).createAudioPlayerUI())
            rootView.postDelayed(()-> sendPlaybackRequest(audioDownloadItem), 500);
        else
            sendPlaybackRequest(audioDownloadItem);
    }

    /**
     * Compares the chosen URL with the player's now-playing URL. A match toggles play and pause.
     * Otherwise the chosen URL starts playing and an AudioPlayed event is logged with the section
     * label, the title and the DownloadedMedia method. A null now-playing URL counts as a
     * different URL.
     */
    private void sendPlaybackRequest(AudioDownloadsTable.AudioDownloadItem audioDownloadItem) {
        MiniAudioPlayerFragment miniAudioPlayerFragment = (MiniAudioPlayerFragment)getLifecycleActivity().getSupportFragmentManager()
                .findFragmentById(R.id.common_audio_player_fragment_container);

        String currentAudioUrl = AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl();
        String selectedAudioUrl = audioDownloadItem.getAudioUrl();

        if(selectedAudioUrl.equals(currentAudioUrl)) {
            miniAudioPlayerFragment.togglePlayPause();
        } else {
            miniAudioPlayerFragment.playAudio(selectedAudioUrl, false);

            SectionHandler.NewsSection sectionHandler = SectionHandler.getSection(audioDownloadItem.getSectionId());

            FBAnalytics.EventBuilder eventBuilder = new FBAnalytics.EventBuilder();
            eventBuilder.setEventName("AudioPlayed");
            eventBuilder.add(FBAnalytics.Param.CONTENT_URL, selectedAudioUrl).
                    add(FBAnalytics.Param.SECTION_NAME, sectionHandler.mLabel).
                    add(FBAnalytics.Param.VIDEO_TITLE, audioDownloadItem.getTitle()).
                    add("method", "DownloadedMedia");

            FBAnalytics.logEvent(eventBuilder.build());
        }
    }

    /**
     * Only Boolean arguments from AudioPlayerViewModel cause a full redraw. Any exception from the
     * refresh, including one raised when no adapter is set, is printed and swallowed.
     */
    @Override
    public void update(Observable o1, final Object arg) {
        if((o1 instanceof AudioPlayerViewModel) && (arg instanceof Boolean))
        {
            try {
                recyclerView.getAdapter().notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
