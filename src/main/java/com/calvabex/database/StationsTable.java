/*
 * Stores radio station records in a SQLite table and reads them back as Station objects. A lazily
 * created shared instance creates the table when it is constructed. add inserts one row per
 * station, keyed by handle id, and updateUserFavorite rewrites only the favorite column. getAll
 * and getAllUserFavorites share one private query that maps each cursor row back through the
 * Station setters. Each database call catches and prints its own exceptions, so callers see a
 * failure only as false, an empty list, or nothing at all.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.calvabex.stations.Station;

import java.util.ArrayList;

public class StationsTable {

    /**
     * Shared instance, created on the first getInstance call and returned on every later one.
     */
    private static StationsTable singleTonStationsTable;

    private final String STATIONS_TABLE      = "radio_stations";
    private final String KEY_HANDLE_ID       = "handle_id";
    private final String KEY_PUB_ID          = "pub_id";
    private final String KEY_STATION_NAME    = "station_name";
    private final String KEY_DISPLAY_NAME    = "display_name";
    private final String KEY_DESCRIPTION     = "description";
    private final String KEY_PHONE           = "phone";
    private final String KEY_TRITON          = "triton";
    private final String KEY_ICON_URL        = "icon_url";
    private final String KEY_GENRES_LIST     = "genres_list";
    private final String KEY_LOCATION        = "location";
    private final String KEY_STREAM_URL      = "stream_url";
    private final String KEY_STREAM_URL_ANDROID   = "stream_url_android";
    private final String KEY_USER_FAVORITE   = "user_favorite";


    /**
     * Private, so instances come only from getInstance; running createTable here means the table
     * exists before any other method of the instance uses it.
     */
    private StationsTable ()
    {
        createTable();
    }


    public static StationsTable getInstance()
    {

        if (singleTonStationsTable == null)
            singleTonStationsTable = new StationsTable ();

        return singleTonStationsTable;
    }


    /**
     * IF NOT EXISTS makes repeated creation harmless, and handle_id is the primary key, so two
     * rows can never share a handle id.
     */
    private void createTable()
    {	
        try {
            Database.getDB().execSQL("CREATE TABLE IF NOT EXISTS "+ STATIONS_TABLE +
                    " (" + KEY_HANDLE_ID + " TEXT, " +
                    KEY_PUB_ID + " INTEGER, " +
                    KEY_STATION_NAME + " TEXT, " +
                    KEY_DISPLAY_NAME + " TEXT, " +
                    KEY_DESCRIPTION + " TEXT, " +
                    KEY_PHONE + " TEXT, " +
                    KEY_TRITON + " TEXT, " +
                    KEY_ICON_URL + " TEXT, " +
                    KEY_GENRES_LIST + " TEXT, " +
                    KEY_LOCATION + " TEXT, " +
                    KEY_STREAM_URL + " TEXT, " +
                    KEY_STREAM_URL_ANDROID + " TEXT, " +
                    KEY_USER_FAVORITE + " INTEGER, PRIMARY KEY ("+KEY_HANDLE_ID+")) " );

        } catch (Exception e) {
            // Errors are only printed; the constructor still completes even if the table could not
            // be created.
            e.printStackTrace();
        }

    }


    /**
     * Writes favTimestamp into the favorite column of the row whose handle id matches. It returns
     * false when the update touches no rows, for example for an unknown handle id, or when it
     * throws.
     */
    public boolean updateUserFavorite(String handleId, long favTimestamp)
    {
        boolean result = true;

        ContentValues values = new ContentValues( 1 );
        values.put(KEY_USER_FAVORITE, favTimestamp);

        try {

            if ( Database.getDB().update( STATIONS_TABLE, values , KEY_HANDLE_ID+"=?", new String[] { handleId } ) <= 0 )
                result = false;

        } catch (Exception e){
            result = false;
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Maps each Station getter to its column; triton and genres are stored as strings and rebuilt
     * by setTriton and setGenresList when read. SQLiteDatabase.insert reports a conflict by
     * returning -1 rather than throwing, so adding a duplicate handle id leaves the existing row
     * in place, and the result is not checked.
     */
    public void add(Station stationItem)
    {
        ContentValues cv = new ContentValues();
        cv.put(KEY_HANDLE_ID, stationItem.getHandleId());
        cv.put(KEY_PUB_ID, stationItem.getWhizId());
        cv.put(KEY_STATION_NAME, stationItem.getStationName());
        cv.put(KEY_DISPLAY_NAME, stationItem.getDisplayName());
        cv.put(KEY_DESCRIPTION, stationItem.getDescription());
        cv.put(KEY_PHONE, stationItem.getPhone());
        cv.put(KEY_TRITON, stationItem.getTritonAsString());
        cv.put(KEY_ICON_URL, stationItem.getIconUrl());
        cv.put(KEY_GENRES_LIST, stationItem.getGenresListAsString());
        cv.put(KEY_LOCATION, stationItem.getLocation());
        cv.put(KEY_STREAM_URL, stationItem.getStreamUrl());
        cv.put(KEY_STREAM_URL_ANDROID, stationItem.getStreamUrlAndroid());
        cv.put(KEY_USER_FAVORITE, stationItem.getFavoriteOrder());

        try {
            Database.getDB().insert( STATIONS_TABLE, null, cv );
        } catch (Exception e){
            e.printStackTrace();
        }

    }


    /**
     * A favorite is any row whose favorite value is at least 1, so a stored 0 is excluded and a
     * stored 5 is included.
     */
    public ArrayList <Station> getAllUserFavorites()
    {
        return getAll(KEY_USER_FAVORITE+">=1");
    }


    /**
     * A null selection matches every row.
     */
    public ArrayList <Station> getAll()
    {
        return getAll(null);
    }


    /**
     * Query with no ordering, so rows come back in whatever order SQLite yields. Any exception
     * discards the partly built list, the cursor is closed in finally, and the method never
     * returns null.
     */
    private ArrayList <Station> getAll(String where)
    {

        ArrayList <Station> stations = null;
        Cursor tables = null;

        try{

            tables = Database.getDB().query(STATIONS_TABLE, null, where, null, null, null, null);

            if (tables != null && tables.moveToFirst())
            {
                stations = new ArrayList<Station>( tables.getCount() );

                do{

                    Station stationItem = new Station();
                    stationItem.setHandleId( tables.getString( tables.getColumnIndex( KEY_HANDLE_ID ) ) );
                    stationItem.setWhizId( tables.getInt( tables.getColumnIndex( KEY_PUB_ID ) ) );
                    stationItem.setStationName( tables.getString( tables.getColumnIndex( KEY_STATION_NAME ) ) );
                    stationItem.setDisplayName( tables.getString( tables.getColumnIndex( KEY_DISPLAY_NAME ) ) );
                    stationItem.setDescription( tables.getString( tables.getColumnIndex( KEY_DESCRIPTION ) ) );
                    stationItem.setPhone( tables.getString( tables.getColumnIndex( KEY_PHONE ) ) );
                    stationItem.setTriton( tables.getString( tables.getColumnIndex( KEY_TRITON ) ) );
                    stationItem.setIconUrl( tables.getString( tables.getColumnIndex( KEY_ICON_URL ) ) );
                    stationItem.setGenresList( tables.getString( tables.getColumnIndex( KEY_GENRES_LIST ) ) );
                    stationItem.setLocation( tables.getString( tables.getColumnIndex( KEY_LOCATION ) ) );
                    stationItem.setStreamUrl( tables.getString( tables.getColumnIndex( KEY_STREAM_URL ) ) );
                    stationItem.setStreamUrlAndroid( tables.getString( tables.getColumnIndex( KEY_STREAM_URL_ANDROID ) ) );
                    // Read as a long so the timestamp written by updateUserFavorite survives the
                    // round trip.
                    stationItem.setFavoriteOrder( tables.getLong(tables.getColumnIndex( KEY_USER_FAVORITE )) );

                    stations.add(stationItem);

                } while( tables.moveToNext() );
            }

        } catch ( Exception e ) {
            stations = null;
            e.printStackTrace();
        } finally {

            if (tables!= null && !tables.isClosed())
                tables.close();

        }

        // An empty table and a failed query both produce an empty list.
        if (stations == null)
            stations = new ArrayList<Station>(0);

        return stations;

    }


    /**
     * Removes every row but keeps the table itself.
     */
    public void deleteAll()
    {
        try {
            Database.getDB().delete( STATIONS_TABLE, null, null );
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
