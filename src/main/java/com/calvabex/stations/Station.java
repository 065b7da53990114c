/*
 * Holds one streaming station parsed from a JSON feed object, keeping the genre list and the
 * triton object as raw JSON text that is parsed again on demand. fromJson is the only factory
 * here. It fills every string field through optString, falls back from the Android stream URL to
 * the plain one, and rejects records that have nothing to play. Equality and hashing rest on
 * handleId and streamUrlAndroid, which fromJson always sets to non-null values, so stations built
 * another way need both set before they are compared or hashed.
 */
package com.calvabex.stations;

import com.calvabex.utils.JsonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Station {

    /**
     * Numeric id read from the feed's whizId text, or 0 when that text is missing or not a number.
     * StationsModel compares it with the current publication id.
     */
    private int whizId;
    private String handleId;
    private String stationName;
    private String displayName;
    private String description;
    private String phone;
    /**
     * JSON object text that Station.Triton can parse, or the empty string when the feed had no
     * triton object.
     */
    private String triton;
    private String iconUrl;
    /**
     * JSON array text of genre names, or the empty string when the feed had no genres array.
     */
    private String genresList;
    private String location;
    private String streamUrl;
    private String streamUrlAndroid;
    /**
     * Sort key for the user's favorites. StationsModel treats 0 as not a favorite, and otherwise
     * uses either a small counter or a millisecond timestamp.
     */
    private long favoriteOrder;


    /**
     @param jObj must contain handleId and a non-empty stream url;<br/>
             Others will set to "" empty string if missing
     @return may return null if handleId is missing or both stream urls are empty.
     */
    public static Station fromJson(JSONObject jObj)
    {
        try {
            Station station = new Station();

            // getString throws JSONException when handleId is missing, and the outer catch turns
            // that into a null result.
            station.setHandleId(jObj.getString("handleId"));
            // optString yields the empty string for a missing key, so parseInt throws and the id
            // becomes 0. For example, "42" gives 42, while "abc" or a missing key give 0.
            String str = jObj.optString("whizId");
            try{
                station.setWhizId(Integer.parseInt(str));
            } catch (NumberFormatException e){
                station.setWhizId(0);
                e.printStackTrace();
            }
            str = jObj.optString("stationName");
            station.setStationName(str);
            str = jObj.optString("displayName");
            station.setDisplayName(str);
            str = jObj.optString("description");
            station.setDescription(str);

            str = jObj.optString("phone");
            station.setPhone(str);
            str = jObj.optString("iconUrl");
            station.setIconUrl(str);

            str = jObj.optString("location");
            station.setLocation(str);

            str = jObj.optString("streamUrl");
            station.setStreamUrl(str);

            str = jObj.optString("streamUrlAndroid");
            station.setStreamUrlAndroid(str);

            // Playback uses streamUrlAndroid, so an empty one is replaced by streamUrl. For
            // example, a record with only streamUrl u ends with both fields equal to u, and a
            // record with neither is dropped by returning null.
            if(station.getStreamUrlAndroid().equals("")){
                if(station.getStreamUrl().equals(""))
                    return null;
                station.setStreamUrlAndroid(station.getStreamUrl());
            }

            // Genres and triton are kept as their JSON text rather than as parsed objects, and
            // getGenresArrayList and Triton parse them again when asked.
            JSONArray jsArray = jObj.optJSONArray("genres");
            str = jsArray != null ? jsArray.toString() : "";
            station.setGenresList(str);

            JSONObject jsTriton = jObj.optJSONObject("triton");
            str = jsTriton != null ? jsTriton.toString() : "";
            station.setTriton(str);
            return station;
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getHandleId() {
        return handleId;
    }
    public void setHandleId(String handleId) {
        this.handleId = handleId;
    }

    public int getWhizId() {
        return whizId;
    }
    public void setWhizId(int whizId) {
        this.whizId = whizId;
    }

    public String getStationName() {
        return stationName;
    }
    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    public String getDisplayName() {
        return displayName;
    }
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }

    public String getPhone() {
        return phone;
    }
    public void setPhone(String phone) {
        this.phone = phone;
    }
    /**
     * Returns the same stored text as getTriton.
     */
    public String getTritonAsString() {
        return triton;
    }
    public String getTriton() {
        return triton;
    }
    public void setTriton(String strTriton) {
        this.triton = strTriton;
    }

    public String getIconUrl() {
        return iconUrl;
    }
    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * Parses the stored genre text on every call. Null, or text that is not a JSON array (such as
     * the empty string fromJson stores when genres is absent), gives a new empty list.
     */
    public ArrayList<String> getGenresArrayList(){
        if(genresList != null)
            try {
                return JsonUtils.readFromJsonArray(new JSONArray(genresList));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return new ArrayList<>(0);
    }
    /**
     *
     * @return the genres as a JSON array string
     */
    public String getGenresListAsString() {
        return genresList;
    }
    public void setGenresList(String genresList) {
        this.genresList = genresList;
    }

    public String  getLocation() {
        return location;
    }
    public void setLocation(String location)
    {
        this.location = location;
    }

    public String getStreamUrl() {
        return this.streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public String getStreamUrlAndroid() {
        return this.streamUrlAndroid;
    }
    public void setStreamUrlAndroid(String streamUrlAndroid) {
        this.streamUrlAndroid = streamUrlAndroid;
    }

    public long getFavoriteOrder() {
        return favoriteOrder;
    }
    public void setFavoriteOrder(long favoriteOrder) {
        this.favoriteOrder = favoriteOrder;
    }

    /**
     * Compares whizId as well as the two fields hashCode uses, so equal stations always hash
     * alike. It throws NullPointerException if handleId or streamUrlAndroid is null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Station station = (Station) o;
        if (!handleId.equals(station.handleId)) return false;
        if (whizId != station.whizId)
            return false;
        return streamUrlAndroid.equals(station.streamUrlAndroid);
    }

    @Override
    public int hashCode() {
        int result = handleId.hashCode();
        result = 22 * result + streamUrlAndroid.hashCode();
        return result;
    }

    /**
     * Typed view of the triton JSON text. The constructor reads three optional keys, each missing
     * one becoming the empty string, and toJsonString writes them back under the same keys.
     */
    public static class Triton{
        public String tapId;
        public String stream;
        public String callLetter;

        public Triton(String strTritonJson)
        {
            try {
                JSONObject jsTriton = new JSONObject(strTritonJson);
                tapId = jsTriton.optString("tapId");
                stream = jsTriton.optString("stream");
                callLetter = jsTriton.optString("callLetter");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        public String toJsonString()
        {
            JSONObject jsTriton = new JSONObject();
            try {
                jsTriton.put("tapId", tapId);
                jsTriton.put("stream", stream);
                jsTriton.put("callLetter", callLetter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsTriton.toString();
        }
    }

}
