/*
 * Builds the mixed list shown on the my-home screen: alert items, an Integer header marker, each
 * chosen section followed by a trimmed or padded run of its content items, and a trailing
 * "ADD_SECTION" string. A single lazily created instance reads the per-device minimum item count,
 * alert visibility and the section list from the JSON config and user preferences when it is
 * constructed. getContentListAsync either re-notifies observers through a Handler when the last
 * build is under two minutes old, or starts a background thread that runs prepareContentList.
 * recreateContentList runs the same build on the caller's thread from the local database only.
 * Observers are notified after every build attempt, and lastUpdated advances only when the new
 * list differs from the stored one.
 */
package com.calvabex.myhome_section;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;

import com.calvabex.alerttable.AlertTableItem;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.model.AlertTableModel;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;
import com.calvabex.utils.Weather;
import com.calvabex.weather.WeatherModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyHomeSectionModel extends Observable {
	/**
	 * Shared instance; getInstance creates it only once a section of type 17 exists.
	 */
	private static MyHomeSectionModel myHomeSectionHelper;

	private ArrayList<SectionHandler.NewsSection> sectionList;
	private long lastUpdated;
	/**
	 * Holds AlertTableItem, Integer, NewsSection, ContentItem and String entries; isContentChanged
	 * compares per type, so a new element type counts as unchanged unless it is handled there.
	 */
	private ArrayList<Object> myHomeSectionContentList;
	/**
	 * 120000 ms; getContentListAsync rebuilds only when the last successful build is older than
	 * this.
	 */
	private final int UPDATE_INTERVAL = 2 * 60 * 1000; // 2 minute
	/**
	 * Set before a build thread starts and cleared in prepareContentList's finally block, so
	 * overlapping getContentListAsync calls start at most one thread.
	 */
	private boolean isDownloading = false;
	private final boolean showAlerts;
	/**
	 * Stays 0 when the config is empty or fails to parse; getMinItems then works from the column
	 * count alone.
	 */
	private final int minItems;

	private MyHomeSectionModel() {
		boolean alertsEnabled = false;
		int _minItems = 0;

		// init min, max & hide_alerts config.
		String myHomeConfig = AppConfig.getMyHomeConfig();
		// With an empty config, alerts stay off, minItems stays 0 and sectionList stays null, so a
		// build produces only what the alert step adds.
		if (!TextUtils.isEmpty(myHomeConfig)) {
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(myHomeConfig);

				// phone spec
				if (MFApp.isPhone()) {
					// Phone default is 3 when "min_items" is missing or not positive; a
					// non-numeric value throws into the outer catch, which nulls jsonObject so
					// alerts and sections are skipped and minItems stays 0.
					String min = jsonObject.optString("min_items");
					int pMin = 3;
					if (!TextUtils.isEmpty(min) && Integer.parseInt(min) > 0) {
						pMin = Integer.parseInt(min);
					}
					_minItems = pMin;
				} else { // tablet spec
					String min;
					// getString throws when "min_items_tablet" is absent, so tablets fall back to
					// "min_items", then to a default of 6.
					try {
						min = jsonObject.getString("min_items_tablet");
					} catch (Exception e) {
						min = jsonObject.optString("min_items");
					}
					int tMin = 6;
					if (!TextUtils.isEmpty(min) && Integer.parseInt(min) > 0) {
						tMin = Integer.parseInt(min);
					}
					_minItems = tMin;
				}
			} catch (Exception e) {
				e.printStackTrace();
				jsonObject = null;
			}

			// alerts and sections are read only when the item counts were read
			if (jsonObject != null) {
				// Alerts are on once the config parses; only "hide_alerts" equal to 1 turns them
				// off, and a non-numeric value is caught here and leaves them on.
				alertsEnabled = true;
				try {
					// read always
					try {
						String hide = jsonObject.optString("hide_alerts");
						if (!TextUtils.isEmpty(hide) && Integer.parseInt(hide) == 1) {
							alertsEnabled = false;
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}

					// read user saved section list
					String userSectionIds = UserPrefs.getMyHomeUserSectionIds();
					if (!TextUtils.isEmpty(userSectionIds)) {
						JSONArray sectionIdsArr = new JSONArray(userSectionIds);
						if (sectionIdsArr.length() > 0) {
							sectionList = new ArrayList<>();
							for (int k = 0; k < sectionIdsArr.length(); k++) {
								int i = sectionIdsArr.getInt(k);
								SectionHandler.NewsSection userSection = SectionHandler.getSection(i);
								if (userSection != null) {
									sectionList.add(userSection);
								}
							}
						}
					}

					// read default section id list
					if (sectionList == null || sectionList.size() == 0) {
						// read section ids
						JSONArray sectionIdsArr = jsonObject.getJSONArray("section_ids");
						// Config ids are strings; non-positive ids and sections with subsections
						// are left out. A missing "section_ids" array throws into the catch below
						// and leaves sectionList null.
						if (sectionIdsArr.length() > 0) {
							sectionList = new ArrayList<>();
							for (int i = 0; i < sectionIdsArr.length(); i++) {
								String strId = sectionIdsArr.getString(i);
								if (!TextUtils.isEmpty(strId) && Integer.parseInt(strId) > 0) {
									SectionHandler.NewsSection newsSection = SectionHandler.getSection(Integer.parseInt(strId));
									if(newsSection != null && (newsSection.mSubSectionList == null || newsSection.mSubSectionList.size() == 0)) {
										sectionList.add(newsSection);
									}
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// assign to global;
		showAlerts = alertsEnabled;
		minItems = _minItems;
	}

	/**
	 * Returns null when no section of type 17 is configured, so callers must check the result;
	 * sections are initialised first when they have not been loaded.
	 */
	public static MyHomeSectionModel getInstance() {
		if (SectionHandler.getSectionList() == null) {
			SectionHandler.initSections(MFApp.getContext(), null);
		}
		// 17 : my home section type
		SectionHandler.NewsSection newsSection = SectionHandler.findSectionByType(17);
		if (newsSection == null) {
			return null;
		}
		if (myHomeSectionHelper == null) {
			myHomeSectionHelper = new MyHomeSectionModel();
		}
		return myHomeSectionHelper;
	}

	/**
	 * Zeroing lastUpdated makes the next getContentListAsync rebuild; returning this allows
	 * forceRefresh().getContentListAsync(context).
	 */
	public MyHomeSectionModel forceRefresh() {
		// refresh alert table..
		AlertTableModel.getInstance().forceRefresh();

		// reset last update time
		this.lastUpdated = 0;

		// return instance
		return this;
	}

	public ArrayList<SectionHandler.NewsSection> getSectionList() {
		return sectionList;
	}

	/**
	 * Replaces the section list and starts a rebuild before saving the ids as a JSON array such as
	 * [12,40]; each non-null section also logs analytics events, and the labels are joined with
	 * commas for one summary event.
	 */
	public void saveUserHomeSections(Context context, ArrayList<SectionHandler.NewsSection> sectionList) {
		this.sectionList = sectionList;
		this.lastUpdated = 0;

		// recreate content list
		getContentListAsync(context);

		StringBuilder stringBuilder = new StringBuilder();
		JSONArray array = new JSONArray();
		int size = sectionList.size();
		for (int i = 0; i < size; i++) {
			SectionHandler.NewsSection newsSection = sectionList.get(i);
			if (newsSection != null) {
				array.put(newsSection.mSectionId);

				// Analytics
				// FBAnalytics
				FBAnalytics.EventBuilder builder = new FBAnalytics.EventBuilder("MyHomeSectionAdded");
				builder.add(FBAnalytics.Param.SECTION_NAME, newsSection.mLabel);
				builder.add("item_id", String.valueOf(i));
				FBAnalytics.logEvent(builder.build());
				// WhizGoogleAnalytics.
				WhizGoogleAnalytics.logEvent("MyHome", "Section", newsSection.mLabel);
				// combine string builder,
				stringBuilder.append(newsSection.mLabel);
				if (i < size - 1) {
					stringBuilder.append(",");
				}

			}
		}

		// The constructor reads this string back, taking it ahead of the config's default ids.
		UserPrefs.setMyHomeUserSectionIds(array.toString());

		FBAnalytics.EventBuilder builder = new FBAnalytics.EventBuilder("MyHome");
		builder.add("item_name", "Save");
		FBAnalytics.logEvent(builder.build());

		WhizGoogleAnalytics.logEvent("MyHome", "SectionList", stringBuilder.toString());
		WhizGoogleAnalytics.logEvent("MyHome", "Save", null);

	}

	public MyHomeSectionModel getContentListAsync(final Context context) {

		// Example: a build 90 s ago gives a difference of 90000, which is not over 120000, so only
		// observers are notified; a build 3 minutes ago, or none at all, starts a rebuild.
		boolean forceLoad = (this.lastUpdated == 0) || ((new Date().getTime() - this.lastUpdated) > this.UPDATE_INTERVAL);
		if (!forceLoad) {
			// Posting defers the notification until after this call returns; observers get a null
			// argument here, unlike the lastUpdated value passed after a build.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					setChanged();
					notifyObservers();
				}
			});
		} else if (!this.isDownloading) {
			// When a build is already running, the call does nothing more, and that build's
			// finally block notifies observers.
			this.isDownloading = true;
			Thread thread = new Thread(this.getClass().getName()) {
				@Override
				public void run() {
					prepareContentList(context, false);
				}
			};
			thread.start();
		}

		// return self
		return this;
	}

	/**
	 * With forceLacalDb true, content comes only from ContentTable; otherwise getSectionContent
	 * may go to the network, so the false path must run off the UI thread, as getContentListAsync
	 * does.
	 */
	private void prepareContentList(Context context, boolean forceLacalDb) {
		try {
			// refresh section list
			if (SectionHandler.getSectionList() == null) {
				SectionHandler.initSections(context, null);
			}

			// set downloading flag
			isDownloading = true;

			final ArrayList<Object> tempMyHomeSectionList = new ArrayList<Object>();

			// step 1 : add alert table items from helper module
			int breakingNewsIndex = 0;
			// breakingNewsIndex ends up as the number of alerts, which puts the header marker
			// directly after them.
			if (isShowAlerts()) {
				ArrayList<AlertTableItem> alertTableItemArrayList = AlertTableModel.getInstance().getAlerts(forceLacalDb);
				if (alertTableItemArrayList != null) {
					tempMyHomeSectionList.addAll(alertTableItemArrayList);
					// Update Breaking News title index
					breakingNewsIndex = alertTableItemArrayList.size();
				}
			}

			// step 2: fetch the contents from sections
			if (sectionList != null && sectionList.size() > 0) {
				// Sections with subsections add nothing at all, not even their header entry.
				for (SectionHandler.NewsSection newsSection : sectionList) {
					// skip sections having sub sections
					if (newsSection.mSubSectionList != null && newsSection.mSubSectionList.size() > 0) {
						continue;
					}
					// process content sections (type 2)
					if (newsSection.mSectionType == 2) {
						ArrayList<ContentTable.ContentItem> sectionContentList = forceLacalDb ? getLocalContent(newsSection) : getSectionContent(context, newsSection);
						if (sectionContentList != null && sectionContentList.size() > 0) {
							// The first item's type alone decides the layout: featured when the
							// section uses a feature story and that type is 0, non-text when it is
							// 1, 2, 3 or 5.
							int firstType = sectionContentList.get(0).getType();
							boolean hasFeatured = newsSection.mUseFeatureStory && firstType == 0;
							boolean hasNonText = (firstType == 1 || firstType == 2 || firstType == 3 || firstType == 5);
							// add section
							tempMyHomeSectionList.add(newsSection);

							// list items
							boolean isTablet = !MFApp.isPhone();
							boolean isTabletLandscape = isTablet && (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
							int sectionContentListSize = sectionContentList.size();
							int maxItems = getMinItems(hasFeatured, hasNonText, isTablet, isTabletLandscape, sectionContentListSize);
							// Pads with empty ContentItems up to maxItems, then subList cuts to
							// maxItems: 4 items with maxItems 6 gain two blanks, and 10 items keep
							// only the first 6.
							for (int i = sectionContentListSize; i < maxItems; i++) {
								ContentTable.ContentItem nullContent = new ContentTable.ContentItem();
								sectionContentList.add(nullContent);
							}
							tempMyHomeSectionList.addAll(sectionContentList.subList(0, maxItems));
						} else {
							// A section whose content is null or empty still appears as a header
							// with no items.
							tempMyHomeSectionList.add(newsSection);
						}
					} else if (newsSection.mSectionType == 13 || (newsSection.mSectionType == 10 && !TextUtils.isEmpty(newsSection.mUrl) && newsSection.mUrl.equals("forecast"))) {
						// get weather for home sections
						Weather.WeatherInfo weatherInfo = WeatherModel.getInstance().getWeatherImmediate(null);
						if (weatherInfo != null) {
							newsSection.mExtraInfo = weatherInfo;
						}
						tempMyHomeSectionList.add(newsSection);
					} else {
						// else others.
						tempMyHomeSectionList.add(newsSection);
					}
				}
			}

			// step 3 : finalize list
			if (tempMyHomeSectionList.size() > 0) {
				// add header marker right after the alert items
				tempMyHomeSectionList.add(breakingNewsIndex, Integer.valueOf(2));
				// add "Add Section" item at the end
				tempMyHomeSectionList.add(tempMyHomeSectionList.size(), "ADD_SECTION");

				// After the marker insert, 3 alerts give the Integer 2 at index 3. The stored list
				// and timestamp change only on the first build or when content differs; an empty
				// list leaves both untouched.
				boolean notifyUser = isContentChanged(tempMyHomeSectionList);
				if (notifyUser) {
					this.myHomeSectionContentList = tempMyHomeSectionList;
					this.lastUpdated = new Date().getTime();
				}
			}


		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even after an exception, so the flag is always cleared and observers always get
			// a callback, with lastUpdated still 0 if no build has succeeded.
			this.isDownloading = false;
			setChanged();
			notifyObservers(this.lastUpdated);

		}
	}

	/**
	 * Returns true when nothing was built yet or the sizes differ; otherwise compares position by
	 * position and stops at the first difference. Integer markers are compared by reference, which
	 * holds because Integer.valueOf(2) returns a cached object. Sections compare by id only, so
	 * refreshed weather in mExtraInfo does not count as a change. Content items compare by asset
	 * id.
	 */
	private boolean isContentChanged(ArrayList<Object> tempMyHomeSectionList) {
		boolean notifyUser = true;
		if (lastUpdated != 0 && myHomeSectionContentList != null && myHomeSectionContentList.size() == tempMyHomeSectionList.size()) {
			notifyUser = false;
			int size = tempMyHomeSectionList.size();
			for (int i = 0; i < size; i++) {
				Object newObj = tempMyHomeSectionList.get(i);
				Object oldObj = myHomeSectionContentList.get(i);
				if (newObj instanceof Integer) {
					if (!(oldObj instanceof Integer) || newObj != oldObj) {
						notifyUser = true;
						break;
					}
				} else if (newObj instanceof String) {
					if (!(oldObj instanceof String) || !newObj.equals(oldObj)) {
						notifyUser = true;
						break;
					}
				} else if (newObj instanceof AlertTableItem) {
					if (!(oldObj instanceof AlertTableItem) || !newObj.equals(oldObj)) {
						notifyUser = true;
						break;
					}
				} else if (newObj instanceof SectionHandler.NewsSection) {
					if (!(oldObj instanceof SectionHandler.NewsSection) || (((SectionHandler.NewsSection) newObj).mSectionId != ((SectionHandler.NewsSection) oldObj).mSectionId)) {
						notifyUser = true;
						break;
					}
				} else if (newObj instanceof ContentTable.ContentItem) {
					if ((!(oldObj instanceof ContentTable.ContentItem) || !((ContentTable.ContentItem) newObj).getAssetId().equals(((ContentTable.ContentItem) oldObj).getAssetId()))) {
						notifyUser = true;
						break;
					}
				}
			}
		}
		return notifyUser;
	}

	public boolean isShowAlerts() {
		return showAlerts;
	}

	/**
	 * SectionTable's stored timestamp for the section is passed to Utils.isUpdateNeeded to choose
	 * between the network and the local table.
	 */
	private ArrayList<ContentTable.ContentItem> getSectionContent(Context context, SectionHandler.NewsSection newsSection) {
		// check for update table
		SectionTable sectionTableHandler = new SectionTable();
		long lastUpdated = sectionTableHandler.getLastUpdated(newsSection.mSectionId);

		// check is update needed;
		if (Utils.isUpdateNeeded(lastUpdated)) {
			return getRemoteContent(context, newsSection);
		} else {
			return getLocalContent(newsSection);
		}
	}

	/**
	 * A null or empty network result falls back to the local table; an exception returns null,
	 * which prepareContentList shows as a header with no items.
	 */
	private ArrayList<ContentTable.ContentItem> getRemoteContent(Context context, SectionHandler.NewsSection newsSection) {
		ArrayList<ContentTable.ContentItem> contentList = null;
		try {
			contentList = NetworkHelper.getSectionContents(context, newsSection, false);
			if (contentList == null || contentList.size() <= 0) {
				contentList = getLocalContent(newsSection);
			}
		} catch (Exception e) {
			e.printStackTrace();
			contentList = null;
		}
		return contentList;
	}

	private ArrayList<ContentTable.ContentItem> getLocalContent(SectionHandler.NewsSection newsSection) {
		ContentTable contentTable = new ContentTable();
		return contentTable.getAllContentList(newsSection.mSectionId, false);
	}

	/**
	 * Result is the number of content items shown for a section. Phone, minItems 3, non-text, 5
	 * items: two columns, 3 rounds up to 4. Phone, text only, 2 items: one column and fewer than
	 * 3, so 2. Tablet portrait, featured, minItems 6, 4 items: minItems drops to 4, stays even,
	 * and the result is 3. The result can exceed totalItems, and prepareContentList pads the gap.
	 */
	private int getMinItems(boolean hasFeatured, boolean hasNonText, boolean isTablet, boolean isTabletLandscape, int totalItems) {
		// step 1 : initial column count & min items.
		int columnCount = 2;
		int minItems = this.minItems;

		// step 2 : calculate column count
		if (isTablet) {
			if (isTabletLandscape && hasNonText) {
				columnCount = 3;
			}
		} else if (!hasNonText) {
			columnCount = 1;
		}

		// step 3 : assign default min items to available count.
		if (columnCount == 1 && (totalItems < minItems)) {
			return totalItems;
		}

		// step 4 : up scale available items.
		if (totalItems <= columnCount) {
			// With at most one row of items, a full row is returned, padding with blanks; tablet
			// portrait with a featured first item returns 1.
			int inx = columnCount;
			if (isTablet && !isTabletLandscape && hasFeatured) {
				inx = 1;
			}
			return inx;
		} else if (isTablet && totalItems < minItems) {
			minItems = totalItems;
		}

		// step 5 : round up to a full row of columns.
		if (minItems % columnCount != 0) {
			int inx = minItems;
			do {
				inx++;
			} while (inx % columnCount != 0);
			minItems = inx;
		}

		// step 6 : special case, first item having featured story. Tablet & portrait mode only.
		if (isTablet && !isTabletLandscape && hasFeatured) {
			// Tablet portrait with a featured first item shows one item fewer than the rounded
			// count.
			return minItems - 1;
		}

		return minItems;
	}

	/**
	 * Runs on the caller's thread from local data only and notifies observers before returning.
	 */
	public void recreateContentList(Context context) {
		prepareContentList(context, true);
	}

	public boolean isDownloading() {
		return isDownloading;
	}

	public long getLastUpdated() {
		return lastUpdated;
	}

	/**
	 * Returns the stored list itself, which is null until a build succeeds.
	 */
	public ArrayList<Object> getContentList() {
		return myHomeSectionContentList;
	}
}
