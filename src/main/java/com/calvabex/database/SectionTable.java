/*
 * Stores and reads "section" rows in one SQLite table, mapping each row onto the nested Section
 * value object. createSectionTable fixes the column order, and getSectionList relies on that order
 * because it reads columns by index from an unprojected query. createSectionTable and addSection
 * work on a database handle passed in by the caller, while the other methods fetch one from
 * Database.getDB(). Every method catches exceptions, prints the stack trace and returns a default
 * (null, -1 or nothing) instead of throwing, so callers must treat those defaults as "not found or
 * failed".
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Instances hold no mutable state, so any instance can be used; most column-name constants are
 * instance fields, but KEY_FAVORITE_ORDER and KEY_ORDER are static and can be used without an
 * instance.
 */
public class SectionTable {
	public final String SECTION_TABLE = "category";

	public final String KEY_ID = "_id";
	public final String KEY_NAME = "name";
	public final String KEY_ATYPE = "atype";
	public final String KEY_LABEL = "label";
	public final String KEY_SOURCE_URI = "source_uri";
	public final String KEY_AD_INVOCATION_CODE = "ad_invocation_code";
	public final String KEY_AD_HEIGHT = "ad_height";
	public final String KEY_AD_WIDTH = "ad_width";

	public final String KEY_PARENT_ID = "parent_id";
	public final String KEY_FAVORITE = "favorite";
	public static final String KEY_FAVORITE_ORDER = "favorite_order";
	public final String KEY_PRODUCT_CODE = "product_code";
	public final String KEY_DEVICE = "device";
	public final String KEY_USE_FEATURE_STORY = "use_feature_story";
	public final String KEY_INLINE_AD_FREQUENCY = "inline_ad_frequency";
	public final String KEY_PARSER_TYPE = "parser_type";
	public final String KEY_LAST_UPDATED = "last_updated";
	public final String KEY_DFP_BANNER_AD = "dfp_banner_ad";

	public final String KEY_DFP_BANNER_AD_JSON = "dfp_banner_ad_json";
	public final String KEY_NATIVE_AD_JSON = "native_ads";
	public final String KEY_DFP_INTERSTITIAL_AD_JSON = "dfp_interstitial_ad_json";

	public final String KEY_DFP_FULLPAGE_AD_PORTRAIT = "dfp_fullpage_ad_portrait";
	public final String KEY_DFP_FULLPAGE_AD_LANDSCAPE = "dfp_fullpage_ad_landscape";

	public final String KEY_DFP_ARTICLE_AD_PORTRAIT = "dfp_article_ad_portrait";
	public final String KEY_DFP_ARTICLE_AD_LANDSCAPE = "dfp_article_ad_landscape";

	public final String KEY_PREROLL_AD_URL = "preroll_url_phone";
	public final String KEY_ICON_URL = "icon_url";
	public final String KEY_VIDEO_CHAT_INFO = "video_chat_info";
	public final String KEY_EXTRA_INFO = "extra_info";

	/**
	 * The embedded double quotes are needed because ORDER is an SQL keyword; without them the
	 * CREATE TABLE and any query naming this column would fail to parse.
	 */
	public static final String KEY_ORDER = "\"order\"";

	/**
	 * IF NOT EXISTS leaves an existing table untouched, so adding or reordering columns here does
	 * not change an installed database. The column order defines the indexes getSectionList reads:
	 * _id is 0, parent_id 1, "order" 9, favorite 10, and extra_info is 29. Note that article
	 * landscape (24) comes before article portrait (25).
	 */
	public void createSectionTable(SQLiteDatabase db) {
		try {
			// _id is INTEGER PRIMARY KEY, so it aliases the SQLite rowid and is assigned
			// automatically when an insert omits it. Defaults of -1 for parent_id, "order" and
			// favorite_order, and 0 for favorite, apply to rows inserted without those keys.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + SECTION_TABLE + " (" + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_PARENT_ID + " INTEGER DEFAULT(-1), " + KEY_NAME
					+ " TEXT NOT NULL, " + KEY_ATYPE + " TEXT NOT NULL, " + KEY_LABEL + " TEXT NOT NULL, " + KEY_SOURCE_URI + " TEXT, " + KEY_AD_INVOCATION_CODE + " TEXT, "
					+ KEY_AD_HEIGHT + " INTEGER DEFAULT(0), " + KEY_AD_WIDTH + " INTEGER DEFAULT(0), " + KEY_ORDER + " INTEGER DEFAULT(-1), " + KEY_FAVORITE + " INTEGER DEFAULT(0), "
					+ KEY_FAVORITE_ORDER + " INTEGER DEFAULT(-1), " + KEY_PRODUCT_CODE + " TEXT, " + KEY_DEVICE + " TEXT, " + KEY_USE_FEATURE_STORY + " INTEGER, "
					+ KEY_INLINE_AD_FREQUENCY + " INTEGER, " + KEY_PARSER_TYPE + " TEXT, " + KEY_LAST_UPDATED + " DATE, " + KEY_DFP_BANNER_AD + " TEXT, "
					+ KEY_DFP_BANNER_AD_JSON + " TEXT, " + KEY_NATIVE_AD_JSON + " TEXT, " + KEY_DFP_INTERSTITIAL_AD_JSON + " TEXT, "
					+ KEY_DFP_FULLPAGE_AD_PORTRAIT + " TEXT, " + KEY_DFP_FULLPAGE_AD_LANDSCAPE + " TEXT, " + KEY_DFP_ARTICLE_AD_LANDSCAPE + " TEXT, "
					+ KEY_DFP_ARTICLE_AD_PORTRAIT + " TEXT, " + KEY_PREROLL_AD_URL + " TEXT, " + KEY_ICON_URL + " TEXT, " + KEY_VIDEO_CHAT_INFO + " TEXT, "
					+ KEY_EXTRA_INFO + " TEXT)");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the new row id from SQLiteDatabase.insert. That call itself returns -1 on failure,
	 * for example when name, atype or label is missing and a NOT NULL constraint fails, so -1
	 * means failure whether or not an exception was caught.
	 */
	public long addSection(SQLiteDatabase db, ContentValues value) {
		try {
			long nsid = db.insert(SECTION_TABLE, null, value);
			return nsid;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * The id is an int concatenated into the WHERE clause, so no quoting is needed. A missing id
	 * updates zero rows silently. The column is declared DATE, which gives it NUMERIC affinity in
	 * SQLite, so the long is stored as an integer.
	 */
	public void setLastUpdated(int arid, long lastUpdated) {
		SQLiteDatabase db = Database.getDB();
		String where = KEY_ID + "=" + arid;
		ContentValues value = new ContentValues(1);
		value.put(KEY_LAST_UPDATED, lastUpdated);
		try {
			db.update(SECTION_TABLE, value, where, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns -1 when no row has this id or the query throws. Otherwise it returns the stored
	 * value read with getLong.
	 */
	public long getLastUpdated(int arid) {
		SQLiteDatabase db = Database.getDB();
		String where = KEY_ID + "=" + arid;
		Cursor c = null;
		long lastUpdated = -1;
		try {
			c = db.query(SECTION_TABLE, new String[] { KEY_LAST_UPDATED }, where, null, null, null, null);
			if (c != null && c.moveToFirst()) {
				lastUpdated = c.getLong(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return lastUpdated;
	}

	/**
	 * When pid equals ALL_SECTIONS (-1), the WHERE clause is null and every row is returned. Any
	 * other value filters on parent_id; for example, pid 0 becomes "parent_id=0". The order string
	 * is passed as the ORDER BY clause unchanged, and null leaves the order to SQLite. Returns
	 * null, not an empty list, when nothing matches or an error occurs.
	 */
	public ArrayList<Section> getSectionList(final int pid, String order) {
		ArrayList<Section> array = null;
		Cursor c = null;
		try {
			SQLiteDatabase db = Database.getDB();
			String where = pid == ALL_SECTIONS ? null : KEY_PARENT_ID + "=" + pid;

			// A null projection returns every column in table order, which is what makes the fixed
			// indexes below line up with createSectionTable.
			c = db.query(SECTION_TABLE, null, where, null, null, null, order);
			if (c != null && c.moveToFirst()) {
				if (c.getCount() > 0) {
					array = new ArrayList<Section>(c.getCount());
					do {
						Section ar = new Section();

						// The indexes must match the CREATE TABLE column order. Inserting or
						// moving a column there shifts every index after it. Columns 6, 7, 8 and
						// 17 are not read here.
						ar.setSectionId(c.getInt(0));
						ar.setParentId(c.getInt(1));
						ar.setSectionName(c.getString(2));
						ar.setSectionAType(c.getString(3));
						ar.setSectionLabel(c.getString(4));
						ar.setSourceUri(c.getString(5));
						ar.setOrder(c.getInt(9));
						// Any nonzero stored value counts as true, matching the "> 0" test in
						// getDefaultFavoriteSectionIds only for non-negative values.
						ar.setFavorite(c.getInt(10) == 0 ? false : true);
						ar.setFavoriteOrder(c.getInt(11));
						ar.setProductCode(c.getString(12));
						ar.setDevice(c.getString(13));
						ar.setUseFeatureStory(c.getInt(14) == 0 ? false : true);
						ar.setInlineAdFrequency(c.getInt(15));
						ar.setParserType(c.getString(16));
						ar.setDfpBannerAd(c.getString(18));

						ar.setBannerAds(c.getString(19));
						ar.setNativeAds(c.getString(20));
						ar.setInterstitialAds(c.getString(21));

						ar.setDfpFullPageAdPortrait(c.getString(22));
						ar.setDfpFullPageAdLandscape(c.getString(23));

						ar.setDfpArticleAdLandscape(c.getString(24));
						ar.setDfpArticleAdPortrait(c.getString(25));

						ar.setPrerollAdUrl(c.getString(26));

						ar.setIconUrl(c.getString(27));
						ar.setVideoChatInfo(c.getString(28));
						ar.setExtraInfo(c.getString(29));

						array.add(ar);
					} while (c.moveToNext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
			// The finally block closes the cursor before forcing a garbage collection request on
			// every call, whether the query succeeded or failed.
			System.gc();
		}

		return array;
	}

	/**
	 * Chooses the landscape or portrait article ad column from the flag, so only one column is
	 * fetched. Returns null when the row is missing, the stored value is NULL, or the query fails.
	 */
	public String getArticleBannerAd(int arid, boolean isLandscape) {
		SQLiteDatabase db = Database.getDB();
		String where = KEY_ID + "=" + arid;
		Cursor c = null;
		String bannerAd = null;
		try {
			c = db.query(SECTION_TABLE, new String[] { isLandscape ? KEY_DFP_ARTICLE_AD_LANDSCAPE : KEY_DFP_ARTICLE_AD_PORTRAIT }, where, null, null, null, null);
			if (c != null && c.moveToFirst()) {
				bannerAd = c.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return bannerAd;
	}

	/**
	 * Collects ids of rows whose favorite column is greater than zero, in whatever order SQLite
	 * returns them. Returns null rather than an empty list when none match or on error.
	 */
	public ArrayList<Integer> getDefaultFavoriteSectionIds() {
		Cursor c = null;
		try {
			SQLiteDatabase db = Database.getDB();
			String where = KEY_FAVORITE + " > 0";

			c = db.query(SECTION_TABLE, new String[] { KEY_ID }, where, null, null, null, null);
			if (c != null && c.moveToFirst()) {
				if (c.getCount() > 0) {
					ArrayList<Integer> array = new ArrayList<Integer>();
					do {
						array.add(c.getInt(0));
					} while (c.moveToNext());

					return array;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return null;
	}

	/**
	 * Single-column lookup by id. Returns null for a missing row, a NULL value or a failure.
	 */
	public String getVideoChatInfo(int arid) {
		SQLiteDatabase db = Database.getDB();
		String where = KEY_ID + "=" + arid;
		Cursor c = null;
		String data = null;
		try {
			c = db.query(SECTION_TABLE, new String[] { KEY_VIDEO_CHAT_INFO }, where, null, null, null, null);
			if (c != null && c.moveToFirst()) {
				data = c.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return data;
	}

	/**
	 * Same lookup pattern as getVideoChatInfo, reading the extra_info column instead.
	 */
	public String getExtraInfo(int arid) {
		SQLiteDatabase db = Database.getDB();
		String where = KEY_ID + "=" + arid;
		Cursor c = null;
		String data = null;
		try {
			c = db.query(SECTION_TABLE, new String[] { KEY_EXTRA_INFO }, where, null, null, null, null);
			if (c != null && c.moveToFirst()) {
				data = c.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return data;
	}

	/**
	 * A null WHERE clause deletes every row but keeps the table and its schema.
	 */
	public void deleteAllSections() {
		try {
			SQLiteDatabase db = Database.getDB();
			db.delete(SECTION_TABLE, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only ALL_SECTIONS is special-cased in getSectionList. Passing ROOT_SECTIONS or
	 * FAVORITE_SECTIONS there filters on parent_id equal to 0 or 1.
	 */
	public static final int ROOT_SECTIONS = 0;
	public static final int FAVORITE_SECTIONS = 1;
	public static final int ALL_SECTIONS = -1;

	/**
	 * A plain holder filled by getSectionList. It is Serializable so it can be passed whole, and
	 * it sorts by favorite order through compareTo.
	 */
	public static class Section implements Comparable<Section>, Serializable {
		private static final long serialVersionUID = 1L;

		private int mSectionId;
		private int mParentId;
		private String mLabel;
		private String mAType;
		private String mName;
		/**
		 * mAdCode, mAdHeight, mAdWidth and mLastUpdated are set only through their setters;
		 * getSectionList does not fill them.
		 */
		private String mAdCode;
		private String mSourceUri;
		private int mAdHeight;
		private int mAdWidth;
		private int mOrder;
		private boolean mFavorite;
		private int mFavoriteOrder;
		private String mProductCode;
		private String mDevice;
		private boolean mUseFeatureStory;
		private int mInlineAdFrequency;
		private String mParserType;
		private long mLastUpdated;
		private String mDfpBannerAd;
		private String mBannerAds;
		private String mNativeAds;

		private String mInterstitialAds;

		private String mDfpFullPageAdPortraitAd;
		private String mDfpFullPageAdLandscapeAd;

		private String mDfpArticleAdPortrait;
		private String mDfpArticleAdLandscape;

		private String mPrerollAdUrl;
		private String mIconUrl;
		private String mVideoChatInfo;
		private String mExtraInfo;

		public String getIconUrl() {
			return mIconUrl;
		}

		public void setIconUrl(String iconUrl) {
			mIconUrl = iconUrl;
		}

		public String getPrerollAdUrl() {
			return mPrerollAdUrl;
		}

		public void setPrerollAdUrl(String adUrl) {
			mPrerollAdUrl = adUrl;
		}

		public String getDfpBannerAd() {
			return mDfpBannerAd;
		}

		public void setDfpBannerAd(String dfpBannerAd) {
			mDfpBannerAd = dfpBannerAd;
		}

		public String getDfpFullPageAdPortrait() {
			return mDfpFullPageAdPortraitAd;
		}

		public void setDfpFullPageAdPortrait(String dfpFullPageAd) {
			mDfpFullPageAdPortraitAd = dfpFullPageAd;
		}

		public String getDfpFullPageAdLandscape() {
			return mDfpFullPageAdLandscapeAd;
		}

		public void setDfpFullPageAdLandscape(String dfpFullPageAd) {
			mDfpFullPageAdLandscapeAd = dfpFullPageAd;
		}

		public String getDfpArticleAdPortrait() {
			return mDfpArticleAdPortrait;
		}

		public void setDfpArticleAdPortrait(String mDfpArticleAdPortrait) {
			this.mDfpArticleAdPortrait = mDfpArticleAdPortrait;
		}

		public String getDfpArticleAdLandscape() {
			return mDfpArticleAdLandscape;
		}

		public void setDfpArticleAdLandscape(String mDfpArticleAdLandscape) {
			this.mDfpArticleAdLandscape = mDfpArticleAdLandscape;
		}

		public int getSectionId() {
			return mSectionId;
		}

		public void setSectionId(int mSectionId) {
			this.mSectionId = mSectionId;
		}

		public int getParentId() {
			return mParentId;
		}

		public void setParentId(int mParentId) {
			this.mParentId = mParentId;
		}

		public String getSectionLabel() {
			return mLabel;
		}

		public void setSectionLabel(String mSectionLabel) {
			this.mLabel = mSectionLabel;
		}

		public String getSectionAType() {
			return mAType;
		}

		public void setSectionAType(String mSectionAType) {
			this.mAType = mSectionAType;
		}

		public String getSectionName() {
			return mName;
		}

		public void setSectionName(String mSectionName) {
			this.mName = mSectionName;
		}

		public String getAdCode() {
			return mAdCode;
		}

		public void setAdCode(String adCode) {
			this.mAdCode = adCode;
		}

		public String getSourceUri() {
			return mSourceUri;
		}

		public void setSourceUri(String mSourceUri) {
			this.mSourceUri = mSourceUri;
		}

		public int getAdHeight() {
			return mAdHeight;
		}

		public void setAdHeight(int mAdHeight) {
			this.mAdHeight = mAdHeight;
		}

		public int getAdWidth() {
			return mAdWidth;
		}

		public void setAdWidth(int mAdWidth) {
			this.mAdWidth = mAdWidth;
		}

		public int getOrder() {
			return mOrder;
		}

		public void setOrder(int mOrder) {
			this.mOrder = mOrder;
		}

		public void setFavorite(boolean favorite) {
			mFavorite = favorite;
		}

		public boolean isFavorite() {
			return mFavorite;
		}

		public void setFavoriteOrder(int order) {
			mFavoriteOrder = order;
		}

		public int getFavoriteOrder() {
			return mFavoriteOrder;
		}

		public void setProductCode(String productCode) {
			mProductCode = productCode;
		}

		public String getProductCode() {
			return mProductCode;
		}

		public void setDevice(String device) {
			mDevice = device;
		}

		public String getDevice() {
			return mDevice;
		}

		public void setUseFeatureStory(boolean use) {
			mUseFeatureStory = use;
		}

		public boolean getUseFeatureStory() {
			return mUseFeatureStory;
		}

		public void setInlineAdFrequency(int frequency) {
			mInlineAdFrequency = frequency;
		}

		public int getInlineAdFrequency() {
			return mInlineAdFrequency;
		}

		public void setParserType(String parserType) {
			mParserType = parserType;
		}

		public String getParserType() {
			return mParserType;
		}

		public void setLastUpdated(long lastUpdated) {
			mLastUpdated = lastUpdated;
		}

		public long getLastUpdated() {
			return mLastUpdated;
		}

		/**
		 * Decides visibility by form factor from mDevice, compared without regard to case. An
		 * empty or null value, or "both", always passes. Otherwise the value must match the
		 * caller's form factor. For example, "Phone" gives true when isTablet is false and false
		 * when it is true. Any other value, such as "tv", gives false for both.
		 */
		public boolean canInclude(boolean isTablet) {
			if (TextUtils.isEmpty(mDevice)) {
				return true;
			}

			if (mDevice.equalsIgnoreCase("both")) {
				return true;
			}

			if (isTablet) {
				return mDevice.equalsIgnoreCase("tablet");
			}

			return mDevice.equalsIgnoreCase("phone");
		}

		public void setBannerAds(String bannerAds) {
			mBannerAds = bannerAds;
		}

		public void setInterstitialAds(String interstitialAdJson) {
			mInterstitialAds = interstitialAdJson;
		}

		public String getBannerAds() {
			return mBannerAds;
		}

		public String getNativeAds() {
			return mNativeAds;
		}

		public void setNativeAds(String nativeAds) {
			mNativeAds = nativeAds;
		}

		public String getInterstitialAds() {
			return mInterstitialAds;
		}

		public void setVideoChatInfo(String videoChatInfo) {
			mVideoChatInfo = videoChatInfo;
		}

		public String getVideoChatInfo() {
			return mVideoChatInfo;
		}

		public void setExtraInfo(String extraInfo) {
			mExtraInfo = extraInfo;
		}

		public String getExtraInfo() {
			return mExtraInfo;
		}

		/**
		 * Returns the label, which may be null for an object whose label was never set.
		 */
		@Override
		public String toString() {
			return mLabel;
		}

		/**
		 * Orders ascending by favorite order using comparisons rather than subtraction, so extreme
		 * values cannot overflow. For example, -1 against 3 gives -1, so sections with the default
		 * -1 sort ahead of positive orders. Equal favorite orders compare as 0 even when other
		 * fields differ.
		 */
		@Override
		public int compareTo(Section section2) {
			return mFavoriteOrder < section2.mFavoriteOrder ? -1 : (mFavoriteOrder == section2.mFavoriteOrder ? 0 : 1);
		}
	}
}
