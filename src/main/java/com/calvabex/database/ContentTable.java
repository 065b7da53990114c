/*
 * Keeps article content in SQLite. createContentTable makes both tables from one shared column
 * list, and addContent caches rows handed in as ContentValues. The query helpers turn rows back
 * into ContentItem objects through readItem. Saving a story converts the item with
 * getContentValues and stamps the saved date. Every column that getContentValues writes, readItem
 * reads back. createContentTable and addContent use the database they are given; the other methods
 * reach it through Database.getDB(). ContentItem also parses feed values: the type name or number,
 * and the media JSON that sets the media count and video flag.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

/**
 * The cached section contents ("content") and the stories the user saved ("saved_content"). Both
 * tables have the same columns; a row is keyed by its content id together with its section id, so
 * one story may be cached under several sections. Database failures are printed, never thrown.
 */
public class ContentTable {
    /**
     * Instance constants, so callers need a ContentTable object to reach them. Both tables share
     * every KEY_ column, and only saved_content adds KEY_SAVED_DATE.
     */
    public final String CONTENT_TABLE = "content";
    public final String SAVED_CONTENT_TABLE = "saved_content";

    public final String KEY_ID = "_id";
    public final String KEY_CATEGORY_ID = "category_id";
    public final String KEY_SUB_CATEGORY_ID = "sub_category_id";
    public final String KEY_PAID = "paid";
    public final String KEY_ASSET_ID = "asset_id";
    public final String KEY_PUB_DATE = "pub_date";
    public final String KEY_MODIFIED_DATE = "modified_date";
    public final String KEY_AUTHOR = "author";
    public final String KEY_TYPE = "type";
    public final String KEY_SUBTYPE = "subtype";
    public final String KEY_TITLE = "title";
    public final String KEY_DESCRIPTION = "description";
    public final String KEY_CONTENT = "content";
    public final String KEY_COMMENTS_URL = "comments_url";
    public final String KEY_ICON_URI = "icon_uri";
    public final String KEY_CAPTION = "caption";
    public final String KEY_URI = "uri";
    public final String KEY_DFXP = "dfxp";
    public final String KEY_PARENT_ID = "parent_id";
    public final String KEY_FAVORITE = "favorite";
    public final String KEY_STICKY = "sticky";
    public final String KEY_PRIORITY = "priority";
    public final String KEY_SORT_ORDER = "sort_order";
    public final String KEY_MEDIA = "media";
    public final String KEY_MEDIA_COUNT = "mediaCount";
    public final String KEY_HAS_VIDEO = "hasVideo";
    public final String KEY_SHARE_URL = "share_url";
    public final String KEY_DAI_ASSET_KEY = "dai_asset_key";
    public final String KEY_DAI_API_KEY = "dai_api_key";
    /**
     * Not written by Database.saveContent, so its default applies there: every parsed item asks
     * for the time zone offset.
     */
    public final String KEY_USE_OFFSET = "use_offset";
    /**
     * saved_content only: when the user saved the story, newest first in the saved list.
     */
    public final String KEY_SAVED_DATE = "saved_date";

    public void createContentTable(SQLiteDatabase db) {
        try {
            // IF NOT EXISTS leaves existing tables and their rows untouched, so this can run on
            // every open. A failure in the first statement also skips the second, since both share
            // one try.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + CONTENT_TABLE + " (" + getColumns() + ")");
            // saved_date comes ahead of the shared column list, so the saved table has every
            // content column plus this one.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + SAVED_CONTENT_TABLE + " (" + KEY_SAVED_DATE + " INTEGER, " + getColumns() + ")");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getColumns() {
        // Rows are keyed by (_id, category_id). The flags default to 0 and use_offset to 1, so
        // rows inserted without these values read back as false, and as true for use_offset. Dates
        // are TEXT in the form Timestamp.toString() writes, which toTimestamp parses back.
        return KEY_ID + " INTEGER, " + KEY_CATEGORY_ID + " INTEGER, " + KEY_SUB_CATEGORY_ID + " INTEGER, " + KEY_PAID + " INTEGER, "
                + KEY_ASSET_ID + " TEXT, " + KEY_PUB_DATE + " TEXT, " + KEY_MODIFIED_DATE + " TEXT, " + KEY_AUTHOR + " TEXT, "
                + KEY_TYPE + " INTEGER, " + KEY_SUBTYPE + " TEXT, " + KEY_TITLE + " TEXT, " + KEY_DESCRIPTION + " TEXT, "
                + KEY_CONTENT + " TEXT, " + KEY_COMMENTS_URL + " TEXT, " + KEY_ICON_URI + " TEXT, " + KEY_CAPTION + " TEXT, "
                + KEY_URI + " TEXT, " + KEY_DFXP + " TEXT, " + KEY_PARENT_ID + " INTEGER, " + KEY_FAVORITE + " INTEGER DEFAULT(0), "
                + KEY_STICKY + " INTEGER DEFAULT(0), " + KEY_PRIORITY + " INTEGER, " + KEY_SORT_ORDER + " INTEGER, "
                + KEY_MEDIA + " TEXT, " + KEY_MEDIA_COUNT + " INTEGER DEFAULT(0), " + KEY_HAS_VIDEO + " INTEGER DEFAULT(0), "
                + KEY_SHARE_URL + " TEXT, " + KEY_DAI_ASSET_KEY + " TEXT, " + KEY_DAI_API_KEY + " TEXT, "
                + KEY_USE_OFFSET + " INTEGER DEFAULT(1), PRIMARY KEY (" + KEY_ID + ", " + KEY_CATEGORY_ID + ")";
    }

    /**
     * A row already cached under the same section is replaced. The section's earlier rows are
     * removed by whoever stores a fresh list (NetworkHelper.getSectionContents).
     */
    public void addContent(SQLiteDatabase db, ContentValues values) {
        try {
            // SQLite's REPLACE deletes the conflicting row before inserting. Columns missing from
            // values therefore fall back to their defaults instead of keeping the old row's
            // values.
            db.insertWithOnConflict(CONTENT_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteAllContent() {
        try {
            // A null where clause removes every row of the table.
            Database.getDB().delete(CONTENT_TABLE, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteAllSavedContent() {
        try {
            Database.getDB().delete(SAVED_CONTENT_TABLE, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The section's cached rows in the order the server sent them, or in the order of their
     * sub-section when bySubSection is set. Returns an empty list when nothing is cached and null
     * when the query fails.
     */
    public ArrayList<ContentItem> getAllContentList(long sectionId, boolean bySubSection) {
        // With bySubSection the id is matched against sub_category_id, so rows of that sub-section
        // come back whatever section they were cached under. sort_order is ascending.
        String where = (bySubSection ? KEY_SUB_CATEGORY_ID : KEY_CATEGORY_ID) + "=?";
        return query(CONTENT_TABLE, where, new String[] { String.valueOf(sectionId) }, KEY_SORT_ORDER, null);
    }

    /**
     * The first cached story with this URL, in any section. Null when there is none.
     */
    public ContentItem findStoryContentByUrl(String url) {
        // Ordering by sort_order with limit 1 picks the row with the lowest sort order when the
        // URL is cached in several sections.
        return first(query(CONTENT_TABLE, KEY_URI + "=?", new String[] { url }, KEY_SORT_ORDER, "1"));
    }

    public ContentItem findStoryContentByUrl(String url, long sectionId) {
        return first(query(CONTENT_TABLE, KEY_URI + "=? AND " + KEY_CATEGORY_ID + "=?",
                new String[] { url, String.valueOf(sectionId) }, KEY_SORT_ORDER, "1"));
    }

    /**
     * The story with this asset id (the guid the story pages use) as cached under the section.
     */
    public ContentItem getStoryContent(String guid, int sectionId) {
        // Matched on asset_id, not on the _id key; the limit keeps at most one row.
        return first(query(CONTENT_TABLE, KEY_ASSET_ID + "=? AND " + KEY_CATEGORY_ID + "=?",
                new String[] { guid, String.valueOf(sectionId) }, null, "1"));
    }

    /**
     * Saved stories, most recently saved first.
     */
    public ArrayList<ContentItem> getSavedContentList() {
        // saved_date holds milliseconds from Date.getTime(), so descending order puts the latest
        // save first.
        return query(SAVED_CONTENT_TABLE, null, null, KEY_SAVED_DATE + " DESC", null);
    }

    /**
     * A sectionId of 0 matches the saved story in whatever section it came from.
     */
    public ContentItem getSavedStoryContent(String guid, int sectionId) {
        if (sectionId == 0) {
            return first(query(SAVED_CONTENT_TABLE, KEY_ASSET_ID + "=?", new String[] { guid }, null, "1"));
        }
        return first(query(SAVED_CONTENT_TABLE, KEY_ASSET_ID + "=? AND " + KEY_CATEGORY_ID + "=?",
                new String[] { guid, String.valueOf(sectionId) }, null, "1"));
    }

    public boolean isStorySaved(String guid) {
        // Ignores the section: a story saved from any section counts.
        return getSavedStoryContent(guid, 0) != null;
    }

    /**
     * Copies the story into saved_content, so it stays readable when the section's cache is
     * replaced. Saving it again only refreshes it and its saved date.
     */
    public boolean saveStory(ContentItem item) {
        try {
            ContentValues values = getContentValues(item);
            values.put(KEY_SAVED_DATE, new Date().getTime());
            // The key is (_id, category_id). Saving the same story from another section adds a
            // second row, while saving it again from the same section replaces the row. Insert
            // returns -1 on failure, giving false, as a thrown exception does.
            return Database.getDB().insertWithOnConflict(SAVED_CONTENT_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void deleteSavedStory(String guid) {
        try {
            // Removes the story by asset id from every section it was saved under, unlike
            // getSavedStoryContent with a section id.
            Database.getDB().delete(SAVED_CONTENT_TABLE, KEY_ASSET_ID + "=?", new String[] { guid });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ContentValues getContentValues(ContentItem item) {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, item.mContentId);
        values.put(KEY_CATEGORY_ID, item.mSectionId);
        values.put(KEY_SUB_CATEGORY_ID, item.mSubSectionId);
        // Booleans go in as Boolean values, which SQLite stores as 1 or 0; readItem turns them
        // back with != 0.
        values.put(KEY_PAID, item.mIsPaid);
        values.put(KEY_ASSET_ID, item.mAssetId);
        // A null date is left out, so the column stays NULL on insert and toTimestamp reads it
        // back as null.
        if (item.mPubDate != null) {
            values.put(KEY_PUB_DATE, item.mPubDate.toString());
        }
        if (item.mModifiedPubDate != null) {
            values.put(KEY_MODIFIED_DATE, item.mModifiedPubDate.toString());
        }
        values.put(KEY_AUTHOR, item.mAuthor);
        values.put(KEY_TYPE, item.mType);
        values.put(KEY_SUBTYPE, item.mSubType);
        values.put(KEY_TITLE, item.mTitle);
        values.put(KEY_DESCRIPTION, item.mDescription);
        values.put(KEY_CONTENT, item.mContent);
        values.put(KEY_COMMENTS_URL, item.mCommentsUrl);
        values.put(KEY_ICON_URI, item.mIconPath);
        values.put(KEY_CAPTION, item.mCaption);
        values.put(KEY_URI, item.mUri);
        values.put(KEY_DFXP, item.mDfxpUri);
        values.put(KEY_PARENT_ID, item.mParentId);
        values.put(KEY_FAVORITE, item.mIsFavorite);
        values.put(KEY_STICKY, item.mIsSticky);
        values.put(KEY_PRIORITY, item.mPriority);
        values.put(KEY_SORT_ORDER, item.mSortOrder);
        // The raw media JSON is stored beside its derived count and video flag. readItem reads all
        // three straight from their columns, without going through setMediaList.
        values.put(KEY_MEDIA, item.mMediaList);
        values.put(KEY_MEDIA_COUNT, item.mMediaCount);
        values.put(KEY_HAS_VIDEO, item.mHasVideo);
        values.put(KEY_SHARE_URL, item.mShareUrl);
        values.put(KEY_DAI_ASSET_KEY, item.mDaiAssetKey);
        values.put(KEY_DAI_API_KEY, item.mDaiApiKey);
        values.put(KEY_USE_OFFSET, item.mUseOffset);
        return values;
    }

    private ContentItem first(ArrayList<ContentItem> list) {
        // Null both for a failed query and for no match.
        return (list != null && list.size() > 0) ? list.get(0) : null;
    }

    private ArrayList<ContentItem> query(String table, String where, String[] args, String orderBy, String limit) {
        // Stays null unless the query succeeds; that is how callers tell a failure from an empty
        // result.
        ArrayList<ContentItem> list = null;
        Cursor c = null;
        try {
            // Null columns select every column, which readItem needs because it looks up each
            // column by name.
            c = Database.getDB().query(table, null, where, args, null, null, orderBy, limit);
            // Sized to the row count, so adding the rows never grows the list.
            list = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                list.add(readItem(c));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally, so the cursor is released whether the loop ends or throws.
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return list;
    }

    private ContentItem readItem(Cursor c) {
        ContentItem item = new ContentItem();
        // getColumnIndexOrThrow throws when a column is missing, and query's catch takes it.
        // saved_date is never read, so saved and cached rows give the same kind of ContentItem.
        item.mContentId = c.getInt(c.getColumnIndexOrThrow(KEY_ID));
        item.mSectionId = c.getInt(c.getColumnIndexOrThrow(KEY_CATEGORY_ID));
        item.mSubSectionId = c.getInt(c.getColumnIndexOrThrow(KEY_SUB_CATEGORY_ID));
        item.mIsPaid = c.getInt(c.getColumnIndexOrThrow(KEY_PAID)) != 0;
        item.mAssetId = c.getString(c.getColumnIndexOrThrow(KEY_ASSET_ID));
        item.mPubDate = toTimestamp(c.getString(c.getColumnIndexOrThrow(KEY_PUB_DATE)));
        item.mModifiedPubDate = toTimestamp(c.getString(c.getColumnIndexOrThrow(KEY_MODIFIED_DATE)));
        item.mAuthor = c.getString(c.getColumnIndexOrThrow(KEY_AUTHOR));
        item.mType = c.getInt(c.getColumnIndexOrThrow(KEY_TYPE));
        item.mSubType = c.getString(c.getColumnIndexOrThrow(KEY_SUBTYPE));
        item.mTitle = c.getString(c.getColumnIndexOrThrow(KEY_TITLE));
        item.mDescription = c.getString(c.getColumnIndexOrThrow(KEY_DESCRIPTION));
        item.mContent = c.getString(c.getColumnIndexOrThrow(KEY_CONTENT));
        item.mCommentsUrl = c.getString(c.getColumnIndexOrThrow(KEY_COMMENTS_URL));
        item.mIconPath = c.getString(c.getColumnIndexOrThrow(KEY_ICON_URI));
        item.mCaption = c.getString(c.getColumnIndexOrThrow(KEY_CAPTION));
        item.mUri = c.getString(c.getColumnIndexOrThrow(KEY_URI));
        item.mDfxpUri = c.getString(c.getColumnIndexOrThrow(KEY_DFXP));
        item.mParentId = c.getInt(c.getColumnIndexOrThrow(KEY_PARENT_ID));
        item.mIsFavorite = c.getInt(c.getColumnIndexOrThrow(KEY_FAVORITE)) != 0;
        item.mIsSticky = c.getInt(c.getColumnIndexOrThrow(KEY_STICKY)) != 0;
        item.mPriority = c.getInt(c.getColumnIndexOrThrow(KEY_PRIORITY));
        item.mSortOrder = c.getInt(c.getColumnIndexOrThrow(KEY_SORT_ORDER));
        item.mMediaList = c.getString(c.getColumnIndexOrThrow(KEY_MEDIA));
        item.mMediaCount = c.getInt(c.getColumnIndexOrThrow(KEY_MEDIA_COUNT));
        item.mHasVideo = c.getInt(c.getColumnIndexOrThrow(KEY_HAS_VIDEO)) != 0;
        item.mShareUrl = c.getString(c.getColumnIndexOrThrow(KEY_SHARE_URL));
        item.mDaiAssetKey = c.getString(c.getColumnIndexOrThrow(KEY_DAI_ASSET_KEY));
        item.mDaiApiKey = c.getString(c.getColumnIndexOrThrow(KEY_DAI_API_KEY));
        // Rows inserted without use_offset take its default 1 and read back as true.
        item.mUseOffset = c.getInt(c.getColumnIndexOrThrow(KEY_USE_OFFSET)) != 0;
        return item;
    }

    private static Timestamp toTimestamp(String value) {
        try {
            // Timestamp.valueOf accepts only the yyyy-[m]m-[d]d hh:mm:ss[.f...] form that
            // Timestamp.toString() produces; any other text gives null instead of an exception.
            return value == null ? null : Timestamp.valueOf(value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * One story, photo, gallery, audio or video item of a section. Its type arrives as text from
     * the feed and is kept as the int the screens compare with: 0 story, 1 photo, 2 gallery,
     * 3 audio, 5 video. The natural order is newest first, by the modified date when there is
     * one, else by the publish date; undated items go last.
     */
    public static class ContentItem implements Serializable, Comparable<ContentItem> {
        /**
         * A fixed serialVersionUID keeps serialized items readable after class changes that leave
         * their fields compatible.
         */
        private static final long serialVersionUID = 1L;

        private int mContentId;
        /**
         * -1 marks an empty placeholder item, which the My Home list uses to fill a section.
         */
        private int mSectionId = -1;
        private int mSubSectionId;
        private int mParentId;
        private boolean mIsPaid;
        private String mAssetId;
        private Timestamp mPubDate;
        private Timestamp mModifiedPubDate;
        private String mAuthor;
        /**
         * Holds whatever number setType parsed; codes other than 0, 1, 2, 3 and 5 are kept as
         * given.
         */
        private int mType;
        private String mSubType;
        private String mTitle;
        private String mDescription;
        private String mContent;
        private String mCommentsUrl;
        private String mIconPath;
        private String mCaption;
        private String mUri;
        private String mDfxpUri;
        private boolean mIsFavorite;
        private boolean mIsSticky;
        private int mPriority;
        private int mSortOrder;
        private String mMediaList;
        private int mMediaCount;
        private boolean mHasVideo;
        private String mShareUrl;
        private String mDaiAssetKey;
        private String mDaiApiKey;
        private boolean mUseOffset;

        public int getContentId() {
            return mContentId;
        }

        public void setContentId(int contentId) {
            mContentId = contentId;
        }

        public int getSectionID() {
            return mSectionId;
        }

        public void setSectionId(int sectionId) {
            mSectionId = sectionId;
        }

        public int getSubSectionID() {
            return mSubSectionId;
        }

        public void setSubSectionId(int subSectionId) {
            mSubSectionId = subSectionId;
        }

        public int getParentId() {
            return mParentId;
        }

        public void setParentId(int parentId) {
            mParentId = parentId;
        }

        public boolean isPaid() {
            return mIsPaid;
        }

        public void setIsPaid(boolean isPaid) {
            mIsPaid = isPaid;
        }

        public String getAssetId() {
            return mAssetId;
        }

        public void setAssetId(String assetId) {
            mAssetId = assetId;
        }

        public Timestamp getPubDate() {
            return mPubDate;
        }

        public void setPubDate(Timestamp pubDate) {
            mPubDate = pubDate;
        }

        public Timestamp getModifiedPubDate() {
            return mModifiedPubDate;
        }

        public String getAuthor() {
            return mAuthor;
        }

        public void setAuthor(String author) {
            mAuthor = author;
        }

        public int getType() {
            return mType;
        }

        /**
         * Takes the feed's type, either the number itself or its name ("story", "photo",
         * "gallery", "audio", "video"). Anything else is a story.
         */
        public void setType(String type) {
            try {
                // A numeric string is taken as is, even one outside the listed codes: "12" gives
                // 12.
                mType = Integer.parseInt(type);
                return;
            } catch (NumberFormatException e) {
                // a name, not a number
            }

            // Example: "Video" fails to parse, is lower-cased to "video" and gives 5; "story" and
            // "podcast" both fall to the default 0.
            switch (type.toLowerCase()) {
                case "photo":
                    mType = 1;
                    break;
                case "gallery":
                    mType = 2;
                    break;
                case "audio":
                    mType = 3;
                    break;
                case "video":
                    mType = 5;
                    break;
                default:
                    mType = 0;
                    break;
            }
        }

        public String getSubType() {
            return mSubType;
        }

        public void setSubType(String subType) {
            mSubType = subType;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public String getDescription() {
            return mDescription;
        }

        public void setDescription(String description) {
            mDescription = description;
        }

        public String getContent() {
            return mContent;
        }

        public void setContent(String content) {
            mContent = content;
        }

        public String getCommentsUrl() {
            return mCommentsUrl;
        }

        public void setCommentsUrl(String commentsUrl) {
            mCommentsUrl = commentsUrl;
        }

        public String getIconPath() {
            return mIconPath;
        }

        public void setIconPath(String iconPath) {
            mIconPath = iconPath;
        }

        public String getCaption() {
            return mCaption;
        }

        public void setCaption(String caption) {
            mCaption = caption;
        }

        public String getUri() {
            return mUri;
        }

        public void setUrl(String url) {
            mUri = url;
        }

        public String getDfxpUri() {
            return mDfxpUri;
        }

        public void setDfxpUrl(String dfxpUrl) {
            mDfxpUri = dfxpUrl;
        }

        public boolean isFavorite() {
            return mIsFavorite;
        }

        public boolean isSticky() {
            return mIsSticky;
        }

        public void setIsSticky(boolean isSticky) {
            mIsSticky = isSticky;
        }

        public int getPriority() {
            return mPriority;
        }

        public void setPriority(int priority) {
            mPriority = priority;
        }

        public void setSortOrder(int sortOrder) {
            mSortOrder = sortOrder;
        }

        public String getMediaList() {
            return mMediaList;
        }

        /**
         * The media JSON array as the parser stores it. Its length gives the media count, and a
         * video entry in it marks the item as having video.
         */
        public void setMediaList(String mediaList) {
            mMediaList = mediaList;
            // Reset first, so a new list never keeps the count or flag of an earlier one. Null,
            // empty or unparsable text leaves 0 and false.
            mMediaCount = 0;
            mHasVideo = false;
            if (TextUtils.isEmpty(mediaList)) {
                return;
            }
            try {
                JSONArray array = new JSONArray(mediaList);
                // Every entry is counted, whether or not it is an object. Example:
                // [{"type":"image"},{"type":"VIDEO"},"x"] gives a count of 3 and hasVideo true.
                mMediaCount = array.length();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject media = array.optJSONObject(i);
                    // optString returns "" for a missing type, so equalsIgnoreCase never sees
                    // null.
                    if (media != null && media.optString("type").equalsIgnoreCase("video")) {
                        mHasVideo = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public int getMediaCount() {
            return mMediaCount;
        }

        public boolean hasVideo() {
            return mHasVideo;
        }

        public String getShareUrl() {
            return mShareUrl;
        }

        public void setShareUrl(String shareUrl) {
            mShareUrl = shareUrl;
        }

        public String getDaiAssetKey() {
            return mDaiAssetKey;
        }

        public void setDaiAssetKey(String daiAssetKey) {
            mDaiAssetKey = daiAssetKey;
        }

        public String getDaiApikey() {
            return mDaiApiKey;
        }

        public void setDaiApiKey(String daiApiKey) {
            mDaiApiKey = daiApiKey;
        }

        public boolean getUseOffset() {
            return mUseOffset;
        }

        public void setUseOffset(boolean useOffset) {
            mUseOffset = useOffset;
        }

        private Timestamp getSortDate() {
            // The modified date wins over the publish date when both exist.
            return mModifiedPubDate != null ? mModifiedPubDate : mPubDate;
        }

        @Override
        public int compareTo(ContentItem other) {
            Timestamp date = getSortDate();
            Timestamp otherDate = other.getSortDate();
            // Example: if A's date is later than B's, otherDate.compareTo(date) is negative, so A
            // sorts first. An undated item returns 1 against a dated one and sorts after it. Two
            // undated items compare equal.
            if (date == null) {
                return otherDate == null ? 0 : 1;
            }
            if (otherDate == null) {
                return -1;
            }
            return otherDate.compareTo(date);
        }

        /**
         * The same story cached under two sections is one item, so lists merged from several
         * sections can drop the duplicates.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ContentItem)) {
                return false;
            }
            ContentItem other = (ContentItem) o;
            // Only the content id and URL are compared. hashCode hashes the same two fields, so
            // equal items always have equal hash codes.
            return mContentId == other.mContentId && Objects.equals(mUri, other.mUri);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mContentId, mUri);
        }
    }
}
