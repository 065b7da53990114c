/*
 * Keeps one shared, observable copy of the stations section: the genre and location names, every
 * station, and the user's favorites in display order. Callers ask for data through
 * getStationsListAsync or getStationsListImmediate. These choose between local data
 * (SharedPreferences for the name lists, StationsTable for the stations) and a fresh download from
 * the section URL, based on connectivity and the section's last update time. A download that
 * returns stations replaces the stored names and table rows, carries old favorites forward and
 * stamps the update time. Observers are notified after background downloads, after asynchronous
 * local loads, and with the argument MyStations after a favorite changes.
 */
package com.calvabex.stations;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.calvabex.database.SectionTable;
import com.calvabex.database.StationsTable;
import com.calvabex.utils.JsonUtils;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationsModel extends Observable {

    private static StationsModel ourInstance = null;

    private ArrayList<String> genresList;
    private ArrayList<String> locationsList;
    /**
     * Favorites in display order. After a download, stations of the current publication lead;
     * after a local load, they are sorted by ascending favoriteOrder.
     */
    private ArrayList<Station> favoriteStationsList;
    private ArrayList<Station> allStationsList;

    private final int UPDATE_INTERVAL = 10 * 60 * 1000;    // 10 mins
    private SectionHandler.NewsSection stationsSection = null;
    /**
     * Set on the caller's thread before the download thread starts and cleared by that thread.
     * While it is true, getStationsListAsync serves local data instead of starting a second
     * download.
     */
    private volatile boolean isDownloading = false;

    /**
     * Loads the section list first if needed. Returns null while no section of the stations type
     * exists, and repeats the lookup on each call until one is found.
     */
    public static StationsModel getInstance() {
        if (SectionHandler.getSectionList() == null) {
            SectionHandler.initSections(MFApp.getContext(), null);
        }
        if(null == ourInstance) {
            // 14 is the stations section type
            SectionHandler.NewsSection section = SectionHandler.findSectionByType(14);
            if (section != null) {
                ourInstance = new StationsModel(section);
            }
        }
        return ourInstance;
    }
    private StationsModel(SectionHandler.NewsSection s){
        this.stationsSection = s;
    }

    public SectionHandler.NewsSection getSection(){
        return this.stationsSection;
    }

    /**
     * Returns at once. Offline or mid-download, it loads local data only when nothing is in memory
     * yet. Online, it uses local data while the section is fresh, and otherwise downloads on a
     * background thread that notifies when done.
     */
    public StationsModel getStationsListAsync()
    {
        boolean bNotify = false;
        if(this.isDownloading || ! MFApp.isIsOnline()){
            if(allStationsList == null || allStationsList.size() == 0) {
                getLocalContent();
                bNotify = true;
            }
        }
        else {
            SectionTable sTable = new SectionTable();
            long lastUpdated = sTable.getLastUpdated(stationsSection.mSectionId);
            if(! Utils.isUpdateNeeded(lastUpdated)) {
                getLocalContent();
                bNotify = true;
            }
            else
                getRemoteContent();
        }
        // Only local loads notify here. A download notifies from its own thread, and a call that
        // found data already in memory sends nothing.
        if (bNotify) {
            setChanged();
            notifyObservers();
        }
        return this;
    }

    /**
     * Makes the same choice as getStationsListAsync, but the download runs on the calling thread
     * and no observer is notified. Offline, it keeps data already in memory.
     */
    public StationsModel getStationsListImmediate()
    {
        if(MFApp.isIsOnline()){
            SectionTable sTable = new SectionTable();
            long lastUpdated = sTable.getLastUpdated(stationsSection.mSectionId);
            if(! Utils.isUpdateNeeded(lastUpdated)) {
                getLocalContent();
                return this;
            }
            else {
                getFromServer();
            }
        }
        else {
            if (allStationsList == null || allStationsList.size() == 0) {
                getLocalContent();
            }
        }
        return this;
    }

    private void getLocalContent()
    {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(MFApp.getContext());
        String strJson = sPref.getString("stations_genres", null);
        // A stored name list that fails to parse leaves the previous in-memory list as it was,
        // while a missing key gives an empty list.
        if(strJson != null)
            try {
                genresList = JsonUtils.readFromJsonArray(new JSONArray(strJson));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        else
            genresList = new ArrayList<>(0);

        strJson = sPref.getString("stations_locations", null);
        if(strJson != null)
            try {
                locationsList = JsonUtils.readFromJsonArray(new JSONArray(strJson));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        else
            locationsList = new ArrayList<>(0);
        allStationsList = StationsTable.getInstance().getAll();
        // Hand-set favorites carry millisecond timestamps while current-publication stations carry
        // counters from 1, so ascending order puts the counter-numbered ones first.
        favoriteStationsList = StationsTable.getInstance().getAllUserFavorites();
        //sort
        favoriteStationsList.sort((o1, o2) -> Long.compare(o1.getFavoriteOrder(), o2.getFavoriteOrder()));
    }

    private void getRemoteContent()
    {Log.d(getClass().getName(), "getRemoteContent()");
        // Raised before start so that a second getStationsListAsync call, made before the thread
        // runs, cannot start another download.
        isDownloading = true;
        new Thread()
        {
            @Override
            public void run()
            {
                getFromServer();
                isDownloading = false;
                // Notifies whether or not the download succeeded, and observers are called on this
                // background thread.
                setChanged();
                notifyObservers();
            }
        }.start();
    }

    /**
     * Fetches the section URL synchronously. Any exception during the call leaves response null,
     * and only a 200 reply is parsed.
     */
    private void getFromServer()
    {
        final OkHttpClient httpClient = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(this.stationsSection.mUrl)
                .header("Content-Type", "application/json")
                .build();
        Response response = null;
        try {
            response = httpClient.newCall(request).execute();
            Log.d(this.getClass().getName(), "initialize:" + response.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(response == null)
            Log.e(this.getClass().getName(), "initialize(): response is null");
        else if(response.code() == 200) {
            Log.d(this.getClass().getName(), "initialize(): " + response);
            if (response.isSuccessful()) {
                try {
                    if (response.body() != null) {
                        String body = response.body().string();
                        JSONObject jsObject = new JSONObject(body);
                        // The update time is stamped only when the feed had at least one
                        // livestream. An empty or missing list leaves the section stale, so the
                        // next request downloads again.
                        if (parseStationsList(jsObject)) {
                            //already imported to DB
                            Date date = new Date();
                            long lastUpdated = date.getTime();
                            new SectionTable().setLastUpdated(stationsSection.mSectionId, lastUpdated);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else { // 304, ...
            // Other codes, such as 304, are only logged before the response is closed.
            Log.e(this.getClass().getName(), "initialize(): " + response.message());
            response.close();
        }
    }
    /**
     * Returns true only when livestreams holds at least one entry. A missing array empties both
     * station lists and an empty one leaves them untouched, while genres and locations are
     * replaced in every case.
     */
    private boolean parseStationsList(JSONObject rootNode)
    {
        int cnt = 0;
        JSONArray jsGenres = rootNode.optJSONArray("genres");
        this.genresList = JsonUtils.readFromJsonArray(jsGenres);

        JSONArray jsArray = rootNode.optJSONArray("locations");
        this.locationsList = JsonUtils.readFromJsonArray(jsArray);

        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(MFApp.getContext());
        // Putting a null value removes the stored key, so a later getLocalContent finds nothing
        // and builds an empty list.
        String strJson = jsGenres == null ? null : jsGenres.toString();
        sPref.edit().putString("stations_genres", strJson).apply();
        strJson = jsArray == null ? null : jsArray.toString();
        sPref.edit().putString("stations_locations", strJson).apply();

        jsArray = rootNode.optJSONArray("livestreams");
        if(jsArray == null) {
            this.allStationsList = new ArrayList<>(0);
            this.favoriteStationsList = new ArrayList<>(0);
        }
        else if((cnt = jsArray.length()) > 0){
            int whizId = Utils.getCurrentPubId();
            JSONObject object;
            ArrayList<Station> sortedFavList;
            StationsTable table = StationsTable.getInstance();
            // Favorites are read from the table before deleteAll wipes it, so their favoriteOrder
            // values can be carried over to the freshly parsed stations.
            ArrayList<Station> existFavoritesList = this.favoriteStationsList = table.getAllUserFavorites();
            Station station, sTmp;
            table.deleteAll();
            this.allStationsList = new ArrayList<>(cnt);
            int cnterFav = 0;
            sortedFavList = new ArrayList<>(existFavoritesList.size());
            for (int ix = 0; ix < cnt; ix++) {
                object = jsArray.optJSONObject(ix);
                // fromJson returns null for records without a handleId or any stream URL. Those
                // records are skipped and never written to the table.
                station = Station.fromJson(object);
                //merge User favorite
                if(station != null){
                    // Example: a feed A, B, C where A and C belong to the current publication and
                    // B is an old favorite with order 5000. A gets order 1 at index 0, B is
                    // appended at index 1, then C gets order 2 and is inserted at index 1, so the
                    // list ends A, C, B.
                    if(station.getWhizId() == whizId) {
                        // stations of the current publication come first, in feed order
                        station.setFavoriteOrder(++cnterFav);
                        sortedFavList.add(cnterFav - 1, station);
                    }
                    else {
                        // Other stations become favorites again only if an old favorite has the
                        // same handleId. Unmatched ones keep the favoriteOrder of 0 they got from
                        // fromJson.
                        sTmp = null;
                        for (Station xStation : existFavoritesList) {
                            if (xStation.getHandleId().equals(station.getHandleId())){
                                sTmp = xStation;
                                break;
                            }
                        }
                        if(sTmp != null) {
                            station.setFavoriteOrder(sTmp.getFavoriteOrder());
                            sortedFavList.add(station);
                        }
                    }
                    allStationsList.add(station);
                    table.add(station);
                }
            }
            this.favoriteStationsList = sortedFavList;
            return true;
        }
        return false;
    }

    /**
     * Returns a copy, so changes made by callers do not reach the model.
     */
    public ArrayList<String> getGenresList() {
        return new ArrayList<>(this.genresList);
    }

    public ArrayList<String> getLocationsList() {
        return new ArrayList<>(this.locationsList);
    }

    /**
     * Loads local data first when no favorites have been loaded yet, then returns a copy.
     */
    public ArrayList<Station> getFavoriteStationsList() {
        if(favoriteStationsList == null)
            getLocalContent();
        return new ArrayList<>(this.favoriteStationsList);
    }
    /**
     * Returns only stations with favoriteOrder 0, so a station shown among favorites is left out
     * here. A null location or genre means no filter on it, and location must match exactly.
     * Returns null when no stations are loaded.
     */
    public ArrayList<Station> getStationsList(String location, String genre){
        if (allStationsList == null || allStationsList.size() <= 0) return null;

        if((location == null && genre == null))
            return (ArrayList<Station>) (this.allStationsList.stream().filter(
                    station -> station.getFavoriteOrder() == 0).collect(Collectors.toList()));
        if((location == null))
            return (ArrayList<Station>) (this.allStationsList.stream().filter(sta -> {
                // Each station's genre text is parsed again on every call.
                ArrayList<String> list = sta.getGenresArrayList();
                return list.contains(genre) && sta.getFavoriteOrder() == 0;}).collect(Collectors.toList()));
        if(genre == null)
            return (ArrayList<Station>) (this.allStationsList.stream().filter(
                    sta -> sta.getLocation().equals(location) && sta.getFavoriteOrder() == 0).collect(Collectors.toList()));

        return (ArrayList<Station>) (this.allStationsList.stream().filter(sta -> {
            ArrayList<String> list = sta.getGenresArrayList();
            return sta.getLocation().equals(location) && list.contains(genre) && sta.getFavoriteOrder() == 0;
        }).collect(Collectors.toList()));
    }

    public void updateUserFavorite(Station station, boolean bFavored)
    {
        // The current time in milliseconds makes a newly favored station sort after earlier ones
        // on the next local load, and 0 clears the favorite. Only the first in-memory station with
        // the same handleId changes, and that in-memory instance, not the argument, goes into the
        // favorites list. The table row is updated even when no station matched.
        long favoriteOrder = bFavored ? (new Date()).getTime() : 0L;
        for(Station existingStation : this.allStationsList){
            if(station.getHandleId().equals(existingStation.getHandleId())){
                existingStation.setFavoriteOrder(favoriteOrder);
                if(! bFavored){
                    int iRemove = -1;
                    for (int ix = 0; ix < this.favoriteStationsList.size(); ix++){
                        if(this.favoriteStationsList.get(ix).getHandleId().equals(station.getHandleId())){
                            iRemove = ix;
                            break;
                        }
                    }
                    if(iRemove >= 0)
                        this.favoriteStationsList.remove(iRemove);
                }
                else
                    this.favoriteStationsList.add(existingStation);
                break;
            }
        }
        StationsTable.getInstance().updateUserFavorite(station.getHandleId(), favoriteOrder);
        setChanged();
        // The MyStations argument lets observers tell this change apart from a list reload.
        notifyObservers("MyStations");
    }

    /**
     * Returns the first match. Several stations can share a whizId, since every station of the
     * current publication carries the same one.
     */
    public Station getStation(int whizId) {
        if (allStationsList == null || allStationsList.size() <= 0) return null;
        for(Station station: allStationsList){
            if(station.getWhizId() == whizId){
                return station;
            }
        }
        return null;
    }

    public Station getStation(String handleId) {
        if (allStationsList == null || allStationsList.size() <= 0) return null;
        for(Station station: allStationsList){
            // This match ignores case, unlike the exact location match in getStationsList.
            if(station.getHandleId().equalsIgnoreCase(handleId)){
                return station;
            }
        }
        return null;
    }
}
