/*
 * Keeps the app's single SQLite connection in a static field and builds the feed tables when the
 * database is first created. initDatabase must run first. It records the directory that getDB uses
 * and constructs the helper, whose constructor opens the writable database and so triggers
 * onCreate or onUpgrade. getDB then serves that connection to this class and to the table classes,
 * reopening it when it is closed or read-only. saveSections and saveContent each write a whole
 * list inside one transaction and store each item's list position as its order.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.UserPrefs;

import java.util.ArrayList;

public class Database extends SQLiteOpenHelper {
    /**
     * Callback run at the end of onUpgrade, after the dropped tables have been rebuilt empty.
     */
    public interface DatabaseChangeListener {
        void onDatabaseChanged();
    }

    /**
     * Shared by every static method. initDB sets it, and getDB replaces it whenever it is null,
     * closed or read-only.
     */
    private static SQLiteDatabase mDatabase;
    /**
     * Directory with a trailing slash, set in initDatabase; getDB appends DB_NAME to it.
     */
    private static String DB_PATH;
    private static final String DB_NAME = "FeedDatabase.db";
    private static DatabaseChangeListener mDatabaseChangeListener;

    /**
     * Only initDatabase builds the helper, and it keeps no reference to it; what persists is the
     * handle stored in mDatabase.
     */
    private Database(Context context, int dbVersion) {
        super(context, DB_NAME, null, dbVersion);
        initDB();
    }

    @Override
    public void onCreate(SQLiteDatabase db) throws SQLException {
        // Creates only the content, section and products tables. The audio downloads table is
        // created separately, by AudioDownloadsTable on its first use.
        new ContentTable().createContentTable(db);
        new SectionTable().createSectionTable(db);
        new ProductsTable().createProductsTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == newVersion) {
            return;
        }

        // Drops the four named tables, losing their rows, before onCreate rebuilds the tables.
        // Other tables, such as audio_downloads, keep their rows.
        db.execSQL("DROP TABLE IF EXISTS content");
        db.execSQL("DROP TABLE IF EXISTS saved_content");
        db.execSQL("DROP TABLE IF EXISTS category");
        db.execSQL("DROP TABLE IF EXISTS productCodes");
        onCreate(db);

        // The listener is called without a null check, so one must be registered through
        // setDatabaseChangeListener before initDatabase can trigger an upgrade.
        mDatabaseChangeListener.onDatabaseChanged();
    }

    public static void initDatabase(Context context) {
        // Does nothing once a connection exists.
        if (mDatabase == null) {
            DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";

            // The version comes from a resource, so raising that integer is what makes
            // SQLiteOpenHelper call onUpgrade on the next open.
            int dbVersion = context.getResources().getInteger(R.integer.dbVersion);
            new Database(context, dbVersion);
        }
    }

    private void initDB() {
        try {
            // getWritableDatabase runs onCreate or onUpgrade as needed before it returns.
            mDatabase = getWritableDatabase();
            if (mDatabase == null) {
                mDatabase = getDB();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A second attempt outside the try. If it throws, the exception reaches the constructor
        // and initDatabase.
        if (mDatabase == null) {
            mDatabase = getWritableDatabase();
        }
    }

    public static SQLiteDatabase getDB() {
        try {
            // A read-only handle is replaced as well. openDatabase with only
            // NO_LOCALIZED_COLLATORS opens read-write, because the read-write flag is 0. Failures
            // are printed, and the previous handle, which may be null, is returned.
            if (mDatabase == null || !mDatabase.isOpen() || mDatabase.isReadOnly()) {
                mDatabase = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mDatabase;
    }

    /**
     * Returns the same list at once while the write runs on a new thread, so the sections may not
     * be in the database yet when the caller continues.
     */
    public static ArrayList<SectionTable.Section> saveSectionsAsync(final ArrayList<SectionTable.Section> sectionList) {
        new Thread("SaveSections()") {
            @Override
            public void run() {
                saveSections(sectionList);
            }
        }.start();

        return sectionList;
    }

    public static void saveSections(ArrayList<SectionTable.Section> sectionList) {
        try {
            SectionTable table = new SectionTable();
            // Existing sections are deleted before the transaction starts, so that deletion stands
            // even if the inserts below fail and roll back. The cache flag is cleared at this
            // point.
            table.deleteAllSections();
            UserPrefs.setCacheAvilable(false);
            mDatabase.beginTransaction();

            int count = sectionList.size();
            int i = 0;
            for (; i < count; i++) {
                ContentValues initialValues = new ContentValues();
                initialValues.put("_id", sectionList.get(i).getSectionId());
                initialValues.put("parent_id", sectionList.get(i).getParentId());
                initialValues.put("name", sectionList.get(i).getSectionName());
                initialValues.put("atype", sectionList.get(i).getSectionAType());
                initialValues.put("label", sectionList.get(i).getSectionLabel());
                initialValues.put("source_uri", sectionList.get(i).getSourceUri());
                // Quoted because ORDER is an SQL keyword. The list index becomes both the order
                // and the initial favorite order; for example, the third section gets 2 for both.
                initialValues.put("\"order\"", i);
                initialValues.put("favorite", sectionList.get(i).isFavorite());
                initialValues.put("favorite_order", i);
                initialValues.put("product_code", sectionList.get(i).getProductCode());
                initialValues.put("device", sectionList.get(i).getDevice());
                initialValues.put("use_feature_story", sectionList.get(i).getUseFeatureStory());
                initialValues.put("inline_ad_frequency", sectionList.get(i).getInlineAdFrequency());
                initialValues.put("parser_type", sectionList.get(i).getParserType());
                initialValues.put("dfp_banner_ad", sectionList.get(i).getDfpBannerAd());
                initialValues.put("dfp_banner_ad_json", sectionList.get(i).getBannerAds());
                initialValues.put("native_ads", sectionList.get(i).getNativeAds());
                initialValues.put("dfp_interstitial_ad_json", sectionList.get(i).getInterstitialAds());
                initialValues.put("dfp_fullpage_ad_portrait", sectionList.get(i).getDfpFullPageAdPortrait());
                initialValues.put("dfp_fullpage_ad_landscape", sectionList.get(i).getDfpFullPageAdLandscape());
                initialValues.put("dfp_article_ad_landscape", sectionList.get(i).getDfpArticleAdLandscape());
                initialValues.put("dfp_article_ad_portrait", sectionList.get(i).getDfpArticleAdPortrait());
                initialValues.put("preroll_url_phone", sectionList.get(i).getPrerollAdUrl());
                initialValues.put("icon_url", sectionList.get(i).getIconUrl());
                initialValues.put("video_chat_info", sectionList.get(i).getVideoChatInfo());
                initialValues.put("extra_info", sectionList.get(i).getExtraInfo());

                table.addSection(mDatabase, initialValues);
            }

            mDatabase.setTransactionSuccessful();

            // True only when the list was non-empty and the loop finished. An empty list, or an
            // exception before this point, leaves the cache flagged unavailable.
            if (count > 0 && i > 0) {
                UserPrefs.setCacheAvilable(true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // endTransaction commits if setTransactionSuccessful ran and rolls back otherwise.
                if (mDatabase.inTransaction()) {
                    mDatabase.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            System.gc();
        }
    }

    /**
     * Unlike saveSections, this deletes nothing first; each row is handed to
     * ContentTable.addContent inside one transaction. Returns false when anything throws, and the
     * finally block then rolls the whole batch back. An empty list commits nothing and returns
     * true.
     */
    public static boolean saveContent(ArrayList<ContentTable.ContentItem> contentList) {
        try {
            mDatabase.beginTransaction();

            ContentTable table = new ContentTable();

            int count = contentList.size();
            for (int i = 0; i < count; ++i) {
                ContentTable.ContentItem item = contentList.get(i);

                ContentValues values = new ContentValues();
                values.put("_id", item.getContentId());
                values.put("category_id", item.getSectionID());
                values.put("sub_category_id", item.getSubSectionID());
                values.put("paid", item.isPaid());
                values.put("asset_id", item.getAssetId());

                if (item.getPubDate() != null) {
                    values.put("pub_date", item.getPubDate().toString());
                }

                if (item.getModifiedPubDate() != null) {
                    values.put("modified_date", item.getModifiedPubDate().toString());
                }

                values.put("author", item.getAuthor());
                values.put("type", item.getType());
                values.put("subtype", item.getSubType());
                values.put("title", item.getTitle());
                values.put("description", item.getDescription());
                values.put("content", item.getContent());
                values.put("comments_url", item.getCommentsUrl());
                values.put("icon_uri", item.getIconPath());
                values.put("caption", item.getCaption());
                values.put("uri", item.getUri());
                values.put("dfxp", item.getDfxpUri());
                values.put("parent_id", item.getParentId());
                values.put("favorite", item.isFavorite());
                values.put("sticky", item.isSticky());
                values.put("priority", item.getPriority());
                // Records the list position, so the first item gets 0 and the fifth gets 4.
                values.put("sort_order", i);
                values.put("media", item.getMediaList());
                values.put("mediaCount", item.getMediaCount());
                values.put("hasVideo", item.hasVideo());
                values.put("share_url", item.getShareUrl());
                values.put("dai_asset_key", item.getDaiAssetKey());
                values.put("dai_api_key", item.getDaiApikey());

                table.addContent(getDB(), values);
            }

            mDatabase.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (mDatabase.inTransaction()) {
                    mDatabase.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Keeps a single listener; each call replaces the previous one.
     */
    public static void setDatabaseChangeListener(DatabaseChangeListener listener) {
        mDatabaseChangeListener = listener;
    }
}
