/*
 * Stores downloaded audio items in one SQLite table, using the shared connection from
 * Database.getDB(). AudioDownloadItem holds one row. add writes it, getAll and the private get
 * lookups rebuild items column by column, update stamps a download time by download id, and delete
 * removes rows by URL. The table is created when getInstance first builds the singleton, so every
 * other method relies on getInstance having run. Rows are keyed by section plus audio URL, while
 * item equality uses the URL alone. Database errors are printed and swallowed, so a failure shows
 * up only as no effect, false or null.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.calvabex.utils.Utils;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AudioDownloadsTable {
    /**
     * One table row. compareTo orders items by their modified date, or by their publication date
     * when no modified date is set.
     */
    public static class AudioDownloadItem implements Serializable, Comparable<AudioDownloadItem> {
        private static final long serialVersionUID = 1L;

        /**
         * Both ids default to 0. A section id of 0 or below is what getAll, get and delete treat
         * as matching every section.
         */
        private long downloadId = 0,
                sectionId = 0;
        private String assetId = null;
        /**
         * Either date may be null. add then leaves that column NULL, and compareTo prefers
         * modifiedDate over pubDate.
         */
        private Timestamp pubDate = null,
                modifiedDate = null;
        /**
         * Stored unchanged in the INTEGER download_date column, and overwritten later by update
         * for rows with a matching download id.
         */
        private long downloadTimestamp = 0;
        /**
         * Written as 1 or 0, and read back with any nonzero value meaning true.
         */
        private boolean useDateOffset = false;
        private String author = null,
                title = null,
                description = null,
                thumbnailUrl = null,
                audioUrl = null,
                localFilePath = null;

        public long getDownloadId() {
            return downloadId;
        }

        public void setDownloadId(long downloadId) {
            this.downloadId = downloadId;
        }

        public long getSectionId() {
            return sectionId;
        }

        public void setSectionId(long sectionId) {
            this.sectionId = sectionId;
        }

        public String getAssetId() {
            return assetId;
        }

        public void setAssetId(String assetId) {
            this.assetId = assetId;
        }

        public Timestamp getPubDate() {
            return pubDate;
        }

        public void setPubDate(Timestamp pubDate) {
            this.pubDate = pubDate;
        }

        public Timestamp getModifiedDate() {
            return modifiedDate;
        }

        public void setModifiedDate(Timestamp modifiedDate) {
            this.modifiedDate = modifiedDate;
        }

        public long getDownloadTimestamp() {
            return downloadTimestamp;
        }

        public void setDownloadTimestamp(long downloadTimestamp) {
            this.downloadTimestamp = downloadTimestamp;
        }

        public boolean isUseDateOffset() {
            return useDateOffset;
        }

        public void setUseDateOffset(boolean useDateOffset) {
            this.useDateOffset = useDateOffset;
        }

        public String getAuthor() {
            return author;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }

        public void setThumbnailUrl(String thumbnailUrl) {
            this.thumbnailUrl = thumbnailUrl;
        }

        public String getAudioUrl() {
            return audioUrl;
        }

        public void setAudioUrl(String audioUrl) {
            this.audioUrl = audioUrl;
        }

        public String getLocalFilePath() {
            return localFilePath;
        }

        public void setLocalFilePath(String localFilePath) {
            this.localFilePath = localFilePath;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality ignores the section and every other field. Two items with the same audio
            // URL in different sections are therefore equal, although the table stores them as
            // separate rows.
            return obj instanceof AudioDownloadItem && audioUrl.equals(((AudioDownloadItem) obj).audioUrl);
        }

        @Override
        public int hashCode() {
            // Hashes only audioUrl, which keeps it consistent with equals. HashCodeBuilder needs
            // both seeds to be odd, and 29 and 5 are.
            return new HashCodeBuilder(29, 5)
                    .append(audioUrl)
                    .toHashCode();
        }

        // Newer items come first; items without any date go last.
        @Override
        public int compareTo(AudioDownloadItem item) {
            // The effective date is modifiedDate when set, otherwise pubDate. The other item gets
            // the same rule below, so an item that has only a pubDate is compared on that date.
            Timestamp myDate = modifiedDate != null ? modifiedDate : pubDate;

            if (myDate == null) {
                // Two items without dates compare equal, and an item without a date sorts after
                // any item that has one.
                return (item.modifiedDate != null || item.pubDate != null) ? 1 : 0;
            }

            Timestamp itemDate = item.modifiedDate != null ? item.modifiedDate : item.pubDate;

            if (itemDate == null) {
                return -1;
            }

            try {
                // Example: effective dates of 5000 ms and 3000 ms give -1 for the first item, so
                // it sorts ahead. Identical instants, nanoseconds included, give 0.
                return myDate.after(itemDate)
                        ? -1
                        : myDate.equals(itemDate)
                        ? 0
                        : 1;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached only when the comparison above throws; that pair is then reported as this
            // item sorting after the other.
            return 1;
        }
    }

    /**
     * Column names shared by the CREATE statement, the writers and the readers. A rename changes
     * the schema only for newly created tables, because createTable uses IF NOT EXISTS.
     */
    private final String AUDIO_DOWNLOADS_TABLE = "audio_downloads",
            KEY_DOWNLOAD_ID = "download_id",
            KEY_SECTION_ID = "section_id",
            KEY_ASSET_ID = "asset_id",
            KEY_PUBDATE = "pub_date",
            KEY_MODIFIED_DATE = "modified_date",
            KEY_DOWNLOAD_DATE = "download_date",
            KEY_USE_DATE_OFFSET = "use_date_offset",
            KEY_AUTHOR = "author",
            KEY_TITLE = "title",
            KEY_DESCRIPTION = "description",
            KEY_THUMBNAIL_URL = "thumbnail_url",
            KEY_AUDIO_URL = "audio_url",
            KEY_LOCAL_FILEPATH = "local_filepath";
    private static AudioDownloadsTable singleTonAudioDownloadsTable;

    /**
     * The first call constructs the instance and so runs createTable. Later calls return that same
     * object.
     */
    public static AudioDownloadsTable getInstance() {
        if (singleTonAudioDownloadsTable == null) {
            singleTonAudioDownloadsTable = new AudioDownloadsTable();
        }

        return singleTonAudioDownloadsTable;
    }

    private AudioDownloadsTable() {
        createTable();
    }

    /**
     * IF NOT EXISTS makes this a no-op when the table already exists, so column changes here do
     * not reach an existing database. The composite primary key lets an audio URL appear once per
     * section, and audio_url must not be NULL.
     */
    private void createTable() {
        try {
            Database.getDB().execSQL("CREATE TABLE IF NOT EXISTS " + AUDIO_DOWNLOADS_TABLE
                    + " (" + KEY_DOWNLOAD_ID + " INTEGER, " +
                    KEY_SECTION_ID + " INTEGER DEFAULT 0, " +
                    KEY_ASSET_ID + " TEXT, " +
                    KEY_PUBDATE + " DATE, " +
                    KEY_MODIFIED_DATE + " DATE, " +
                    KEY_DOWNLOAD_DATE + " INTEGER, " +
                    KEY_USE_DATE_OFFSET + " INTEGER, " +
                    KEY_AUTHOR + " TEXT, " +
                    KEY_TITLE + " TEXT, " +
                    KEY_DESCRIPTION + " TEXT, " +
                    KEY_THUMBNAIL_URL + " TEXT, " +
                    KEY_AUDIO_URL + " TEXT NOT NULL, " +
                    KEY_LOCAL_FILEPATH + " TEXT, " +
                    "PRIMARY KEY (" + KEY_SECTION_ID + ", " + KEY_AUDIO_URL + ")" +
                    ") ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets download_date on every row whose download_id matches; download_id is not unique, so
     * that may be several rows across sections. Rows added without an id all share id 0. No other
     * column changes.
     */
    public void update(long downloadId, long downloadTimestamp) {
        ContentValues values = new ContentValues(1);
        values.put(KEY_DOWNLOAD_DATE, downloadTimestamp);

        String whereClause = KEY_DOWNLOAD_ID + "=" + downloadId;

        try {
            Database.getDB().update(AUDIO_DOWNLOADS_TABLE, values, whereClause, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every field into a new row. SQLiteDatabase.insert reports a constraint conflict by
     * returning -1 rather than throwing. Adding a section and URL pair that already exists
     * therefore leaves the stored row unchanged, and a null audioUrl is rejected by the NOT NULL
     * column.
     */
    public void add(AudioDownloadItem item) {
        ContentValues values = new ContentValues();
        values.put(KEY_DOWNLOAD_ID, item.downloadId);
        values.put(KEY_SECTION_ID, item.sectionId);
        values.put(KEY_ASSET_ID, item.assetId);

        // Dates are written as Timestamp.toString() text, and only when non-null, so a missing
        // date stays NULL. Readers turn the text back through Utils.stringToTimestamp.
        if (item.pubDate != null) {
            values.put(KEY_PUBDATE, item.pubDate.toString());
        }

        if (item.modifiedDate != null) {
            values.put(KEY_MODIFIED_DATE, item.modifiedDate.toString());
        }

        values.put(KEY_DOWNLOAD_DATE, item.downloadTimestamp);
        values.put(KEY_USE_DATE_OFFSET, item.useDateOffset ? 1 : 0);
        values.put(KEY_AUTHOR, item.author);
        values.put(KEY_TITLE, item.title);
        values.put(KEY_DESCRIPTION, item.description);
        values.put(KEY_THUMBNAIL_URL, item.thumbnailUrl);
        values.put(KEY_AUDIO_URL, item.audioUrl);
        values.put(KEY_LOCAL_FILEPATH, item.localFilePath);

        try {
            Database.getDB().insert(AUDIO_DOWNLOADS_TABLE, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends to the given list rather than replacing its contents, so a caller that wants only
     * fresh rows must clear it first. A sectionId above 0 limits the result to that section; 0 or
     * below returns every row. Returns true only when at least one row was read. An empty result
     * or any exception gives false, and after an exception any items already read stay in the
     * list.
     */
    public boolean getAll(int sectionId, ArrayList<AudioDownloadItem> downloads) {
        Cursor cursor = null;

        try {
            String selection = (sectionId > 0) ? KEY_SECTION_ID + "=" + sectionId : null;
            // Selects all columns with no ORDER BY, so rows come back in SQLite's own order;
            // sorting the list uses compareTo.
            cursor = Database.getDB().query(AUDIO_DOWNLOADS_TABLE, null, selection, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    AudioDownloadItem item = new AudioDownloadItem();
                    item.downloadId = cursor.getInt(cursor.getColumnIndex(KEY_DOWNLOAD_ID));
                    item.sectionId = cursor.getInt(cursor.getColumnIndex(KEY_SECTION_ID));
                    item.assetId = cursor.getString(cursor.getColumnIndex(KEY_ASSET_ID));
                    item.pubDate = Utils.stringToTimestamp(cursor.getString(cursor.getColumnIndex(KEY_PUBDATE)));
                    item.modifiedDate = Utils.stringToTimestamp(cursor.getString(cursor.getColumnIndex(KEY_MODIFIED_DATE)));
                    item.downloadTimestamp = cursor.getLong(cursor.getColumnIndex(KEY_DOWNLOAD_DATE));
                    item.useDateOffset = cursor.getInt(cursor.getColumnIndex(KEY_USE_DATE_OFFSET)) != 0;
                    item.author = cursor.getString(cursor.getColumnIndex(KEY_AUTHOR));
                    item.title = cursor.getString(cursor.getColumnIndex(KEY_TITLE));
                    item.description = cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION));
                    item.thumbnailUrl = cursor.getString(cursor.getColumnIndex(KEY_THUMBNAIL_URL));
                    item.audioUrl = cursor.getString(cursor.getColumnIndex(KEY_AUDIO_URL));
                    item.localFilePath = cursor.getString(cursor.getColumnIndex(KEY_LOCAL_FILEPATH));

                    downloads.add(item);
                } while (cursor.moveToNext());

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including the early return of true.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Section 0 drops the section filter, so this returns whichever matching row the query yields
     * first.
     */
    private AudioDownloadItem get(String audioUrl) {
        return get(audioUrl, 0);
    }

    /**
     * The URL is bound as a query argument while the numeric section id is concatenated into the
     * clause. Only the first matching row becomes an item, and null means there was no match or an
     * error occurred.
     */
    private AudioDownloadItem get(String audioUrl, int sectionId) {
        Cursor cursor = null;

        try {
            String selection = KEY_AUDIO_URL + "=?";
            if (sectionId > 0) {
                selection += " AND " + KEY_SECTION_ID + "=" + sectionId;
            }

            cursor = Database.getDB().query(AUDIO_DOWNLOADS_TABLE, null, selection,
                    new String[]{String.valueOf(audioUrl)}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                AudioDownloadItem item = new AudioDownloadItem();
                item.downloadId = cursor.getInt(cursor.getColumnIndex(KEY_DOWNLOAD_ID));
                item.sectionId = cursor.getInt(cursor.getColumnIndex(KEY_SECTION_ID));
                item.assetId = cursor.getString(cursor.getColumnIndex(KEY_ASSET_ID));
                item.pubDate = Utils.stringToTimestamp(cursor.getString(cursor.getColumnIndex(KEY_PUBDATE)));
                item.modifiedDate = Utils.stringToTimestamp(cursor.getString(cursor.getColumnIndex(KEY_MODIFIED_DATE)));
                item.downloadTimestamp = cursor.getLong(cursor.getColumnIndex(KEY_DOWNLOAD_DATE));
                item.useDateOffset = cursor.getInt(cursor.getColumnIndex(KEY_USE_DATE_OFFSET)) != 0;
                item.author = cursor.getString(cursor.getColumnIndex(KEY_AUTHOR));
                item.title = cursor.getString(cursor.getColumnIndex(KEY_TITLE));
                item.description = cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION));
                item.thumbnailUrl = cursor.getString(cursor.getColumnIndex(KEY_THUMBNAIL_URL));
                item.audioUrl = cursor.getString(cursor.getColumnIndex(KEY_AUDIO_URL));
                item.localFilePath = cursor.getString(cursor.getColumnIndex(KEY_LOCAL_FILEPATH));

                return item;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Removes the rows for one audio URL. Failures are printed and otherwise ignored.
     */
    public void delete(String audioUrl, long sectionId) {
        try {
            String whereClause = KEY_AUDIO_URL + "=?";
            // With a sectionId of 0 or below, the clause tests only the URL, so that URL is
            // removed from every section.
            if (sectionId > 0) {
                whereClause += " AND " + KEY_SECTION_ID + "=" + sectionId;
            }
            Database.getDB().delete(AUDIO_DOWNLOADS_TABLE, whereClause, new String[]{String.valueOf(audioUrl)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
