package com.calvabex.fragments;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.adapter.MoreStationsAdapter;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.presenter.DiscoverStationsFragmentCallback;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.calvabex.utils.AppConfig;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Lists the stations that are not in My Stations, filtered by genre and location. It loads the
 * stations feed through StationsModel (from the database while it is fresh) and follows the
 * model's changes. A row plays the station; its add button puts it into My Stations.
 */
public class DiscoverMoreStationsFragment extends Fragment implements MoreStationsAdapter.MoreStationsAdapterCallback, Observer {

    private DiscoverStationsFragmentCallback discoverStationsFragmentCallback;
    private RecyclerView recyclerView;
    private Spinner spGenres, spLocations;
    private ArrayAdapter<String> genresAdapter, locationsAdapter;
    /**
     * The adapter's own list; refreshed in place so the adapter can keep removing added rows.
     */
    private final ArrayList<Station> stations = new ArrayList<>();
    private MoreStationsAdapter moreStationsAdapter;

    /**
     * As with DiscoverMyStationsFragment, the callback lives only in this field.
     */
    public static DiscoverMoreStationsFragment newInstance(DiscoverStationsFragmentCallback discoverStationsFragmentCallback) {
        DiscoverMoreStationsFragment discoverMoreStationsFragment = new DiscoverMoreStationsFragment();
        discoverMoreStationsFragment.discoverStationsFragmentCallback = discoverStationsFragmentCallback;
        return discoverMoreStationsFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.discover_more_stations_fragment, container, false);
        AppCompatButton btnMyStations = rootView.findViewById(R.id.btnMyStations);
        btnMyStations.setBackgroundTintList(ColorStateList.valueOf(AppConfig.getAppColorScheme()));
        btnMyStations.setOnClickListener(view -> discoverStationsFragmentCallback.switchView(this));

        genresAdapter = new ArrayAdapter<>(rootView.getContext(), android.R.layout.simple_spinner_dropdown_item);
        genresAdapter.add(getString(R.string.more_stations_all_genres));
        locationsAdapter = new ArrayAdapter<>(rootView.getContext(), android.R.layout.simple_spinner_dropdown_item);
        locationsAdapter.add(getString(R.string.more_stations_all_locations));
        spGenres = rootView.findViewById(R.id.spGenres);
        spGenres.setAdapter(genresAdapter);
        spLocations = rootView.findViewById(R.id.spLocations);
        spLocations.setAdapter(locationsAdapter);
        AdapterView.OnItemSelectedListener filterListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showStations();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        spGenres.setOnItemSelectedListener(filterListener);
        spLocations.setOnItemSelectedListener(filterListener);

        recyclerView = rootView.findViewById(R.id.rvMoreStations);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        moreStationsAdapter = new MoreStationsAdapter(stations, this);
        recyclerView.setAdapter(moreStationsAdapter);
        return rootView;
    }

    /**
     * With fresh or no network data the model answers at once; otherwise update() comes from its
     * download thread.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        StationsModel stationsModel = StationsModel.getInstance();
        if (stationsModel != null) {
            stationsModel.addObserver(this);
            stationsModel.getStationsListAsync();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (StationsModel.getInstance() != null) {
            StationsModel.getInstance().deleteObserver(this);
        }
        recyclerView = null;
    }

    /**
     * StationsModel notifies after a load (possibly on a worker thread) and with "MyStations"
     * after a favourite change; the list is rebuilt on the UI thread.
     */
    @Override
    public void update(Observable observable, Object arg) {
        if (recyclerView != null) {
            recyclerView.post(this::showStations);
        }
    }

    private void showStations() {
        StationsModel stationsModel = StationsModel.getInstance();
        if (recyclerView == null || stationsModel == null) {
            return;
        }
        ArrayList<Station> list = stationsModel.getStationsList(getSelectedFilter(spLocations), getSelectedFilter(spGenres));
        // The filter choices are filled once, from the first load that has stations.
        if (list != null && genresAdapter.getCount() == 1 && locationsAdapter.getCount() == 1) {
            genresAdapter.addAll(stationsModel.getGenresList());
            locationsAdapter.addAll(stationsModel.getLocationsList());
        }
        stations.clear();
        if (list != null) {
            stations.addAll(list);
        }
        moreStationsAdapter.notifyDataSetChanged();
    }

    /**
     * Null for the first ("all") entry.
     */
    private static String getSelectedFilter(Spinner spinner) {
        int position = spinner.getSelectedItemPosition();
        return position > 0 ? (String) spinner.getItemAtPosition(position) : null;
    }

    /**
     * Plays through the activity, which checks the subscription of the stations section first.
     */
    @Override
    public void onStartStation(Station station) {
        ((SectionFrontActivity) requireActivity()).sendPlaybackRequest(station, false);
    }

    /**
     * The adapter drops the row itself; the model stamps the station as a favourite.
     */
    @Override
    public void onFavoriteAdded(Station station) {
        StationsModel.getInstance()
                     .updateUserFavorite(station, true);
        FBAnalytics.EventBuilder builder = new FBAnalytics.EventBuilder();
        builder.setEventName("StationAction");
        builder.add(FBAnalytics.Param.CONTENT_URL, station.getStreamUrlAndroid())
               .add(FBAnalytics.Param.SECTION_NAME, station.getHandleId())
               .add(FBAnalytics.Param.VIDEO_TITLE, station.getDisplayName())
               .add("method", "Select");
        FBAnalytics.logEvent(builder.build());
    }
}
