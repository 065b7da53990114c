/*
 * Shows the user's favorite stations as a list inside the stations sheet and turns taps in that
 * list into playback or favorite changes. onCreateView inflates the layout, and onViewCreated then
 * reads the favorites from StationsModel and fills the RecyclerView on a later UI pass. Tapping a
 * station first asks SubscriptionManager to validate the subscription. Only on a valid answer is
 * the audio library rebuilt around that one station and the request handed to the mini player
 * fragment in the host activity. The discover button hands control back to the parent callback,
 * which swaps in the other view.
 */
package com.calvabex.fragments;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.adapter.MyStationsAdapter;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.contentcatalogs.AudioLibrary;
import com.calvabex.loginmanager.SubscriptionManager;
import com.calvabex.mflib_common.R;
import com.calvabex.presenter.DiscoverStationsFragmentCallback;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;

import java.util.ArrayList;

/**
 * Receives the row actions of MyStationsAdapter through MyStationsAdapterCallback: starting a
 * station and removing a favorite.
 */
public class DiscoverMyStationsFragment extends Fragment implements MyStationsAdapter.MyStationsAdapterCallback {
    /**
     * Returns the host activity, which is null while the fragment is not attached.
     */
    private androidx.fragment.app.FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    /**
     * Set only in newInstance and not kept in the arguments bundle, so only instances made through
     * that factory have it.
     */
    private DiscoverStationsFragmentCallback discoverStationsFragmentCallback;
    private RecyclerView recyclerView;
    private MyStationsAdapter myStationsAdapter;
    private View rootView;

    /**
     * The callback passed here receives switchView requests from the discover button.
     */
    public static DiscoverMyStationsFragment newInstance(DiscoverStationsFragmentCallback discoverStationsFragmentCallback) {
        DiscoverMyStationsFragment discoverMyStationsFragment = new DiscoverMyStationsFragment();
        discoverMyStationsFragment.discoverStationsFragmentCallback = discoverStationsFragmentCallback;
        return discoverMyStationsFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.discover_my_stations_fragment, container, false);
        recyclerView = rootView.findViewById(R.id.rvMyStations);
        AppCompatButton btnDiscoverStations = rootView.findViewById(R.id.btnDiscoverStations);
        btnDiscoverStations.setBackgroundTintList(ColorStateList.valueOf(AppConfig.getAppColorScheme()));
        // Passes this fragment so the parent can tell which view asked to switch.
        btnDiscoverStations.setOnClickListener(view -> discoverStationsFragmentCallback.switchView(this));
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the adapter from the view model's observers before the references are dropped,
        // so the destroyed fragment's adapter is not notified.
        AudioPlayerViewModel.getInstance().deleteObserver(myStationsAdapter);
        myStationsAdapter = null;
        recyclerView = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ArrayList<Station> stations = StationsModel.getInstance().getFavoriteStationsList();
        // With a null or empty favorites list, no adapter is attached and the list stays empty.
        if (stations != null && stations.size() > 0) {
            // Runs after the current UI pass. An existing adapter gets the new list and a full
            // refresh; otherwise a new adapter is created and attached.
            recyclerView.post(() -> {
                if (myStationsAdapter == null) {
                    myStationsAdapter = new MyStationsAdapter(stations, this);
                    recyclerView.setAdapter(myStationsAdapter);
                } else {
                    myStationsAdapter.setData(stations);
                    myStationsAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onStartStation(Station station) {
        // The validation result is delivered to the observer, and the second argument carries the
        // answer as a Boolean.
        SubscriptionManager.getInstance()
                           .validateSubscription(getLifecycleActivity(),
                                                 StationsModel.getInstance().getSection())
                           .addObserver((o, isValid) -> {
                               // A sheet closed before the answer came has no activity to play in.
                               if ((Boolean) isValid && isAdded()) {
                                   // The play queue must hold this station before playback is
                                   // requested.
                                   updateAudioLibrary(station);
                                   // When this returns true, the playback request is posted 500 ms
                                   // later instead of sent at once. isAdded is checked again
                                   // because the fragment may be removed during the wait.
                                   if (((SectionFrontActivity) getLifecycleActivity()).createAudioPlayerUI()) {
                                       rootView.postDelayed(() -> {
                                           if (isAdded()) {
                                               sendPlaybackRequest(station);
                                           }
                                       }, 500);
                                   } else {
                                       sendPlaybackRequest(station);
                                   }
                               }
                           });
    }

    /**
     * Finds the mini player by its container id. If the station's stream URL equals the
     * now-playing URL, play and pause are toggled. Any other URL starts playback of the new stream
     * and logs an AudioPlayed event.
     */
    private void sendPlaybackRequest(Station station) {
        MiniAudioPlayerFragment audioPlayerFragment =
                (MiniAudioPlayerFragment) getLifecycleActivity().getSupportFragmentManager().findFragmentById(R.id.common_audio_player_fragment_container);
        String streamUrlAndroid = AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl();
        String audioUrlAndroid = station.getStreamUrlAndroid();
        if (audioUrlAndroid.equals(streamUrlAndroid)) {
            audioPlayerFragment.togglePlayPause();
        } else {
            audioPlayerFragment.playAudio(audioUrlAndroid, true);
            FBAnalytics.EventBuilder builder = new FBAnalytics.EventBuilder();
            builder.setEventName("AudioPlayed");
            // The handle id is logged under SECTION_NAME and the display name under VIDEO_TITLE,
            // with the method set to SectionFront.
            builder.add(FBAnalytics.Param.CONTENT_URL, audioUrlAndroid)
                    .add(FBAnalytics.Param.SECTION_NAME, station.getHandleId())
                    .add(FBAnalytics.Param.VIDEO_TITLE, station.getDisplayName())
                    .add("method", "SectionFront");
            FBAnalytics.logEvent(builder.build());
        }
    }

    /**
     * Clears the shared AudioLibrary so it holds only this station. The station's stream URL is
     * passed both as the first argument and as the stream argument, together with the current
     * section's id, name, description and icon.
     */
    private void updateAudioLibrary(Station station) {
        AudioLibrary.getInstance()
                    .clear();
        SectionHandler.NewsSection newsSection = StationsModel.getInstance().getSection();
        AudioLibrary.getInstance()
                    .addAudioItem(station.getStreamUrlAndroid(),
                                  newsSection.mSectionId, station.getDisplayName(),
                                  station.getDescription(), "", 0L,
                                  station.getStreamUrlAndroid(), station.getIconUrl(),
                                  false, true);
        // requireActivity throws when the fragment is detached, and the cast fails for any other
        // activity type. Both failures are printed and swallowed, so playback handling continues.
        try {
            ((SectionFrontActivity) requireActivity()).addAudioLibraryItemsToPlayQueue();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the station as no longer a favorite in StationsModel and logs a StationAction event
     * with method Unselect. The adapter is not touched here.
     */
    @Override
    public void onFavoriteRemoved(Station station) {
        StationsModel.getInstance()
                     .updateUserFavorite(station, false);
        FBAnalytics.EventBuilder builder = new FBAnalytics.EventBuilder();
        builder.setEventName("StationAction");
        builder.add(FBAnalytics.Param.CONTENT_URL, station.getStreamUrlAndroid())
               .add(FBAnalytics.Param.SECTION_NAME, station.getHandleId())
               .add(FBAnalytics.Param.VIDEO_TITLE, station.getDisplayName())
               .add("method", "Unselect");
        FBAnalytics.logEvent(builder.build());
    }
}
