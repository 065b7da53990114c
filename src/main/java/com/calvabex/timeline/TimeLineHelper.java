/*
 * Decides whether a news timeline can be shown and builds it from the sections the user picked,
 * falling back to the default favorite sections until the user has once edited that selection.
 * getUserSectionList supplies the section IDs for both content paths. The cache path merges stored
 * items for every section, while the refresh path fetches only the sections whose data is stale.
 * Both paths drop duplicate items and sort the rest by the items' own ordering. A timeline section
 * descriptor is parsed from app configuration on first use and reused on later calls.
 */
package com.calvabex.timeline;

import android.content.Context;
import android.text.TextUtils;

import com.calvabex.ads.PrerollAdProperties;
import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.network.JsonParser;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONObject;

public class TimeLineHelper {

	/**
	 * Built once by getTimelineSection and returned on every later call; it stays null when the
	 * configuration is empty or parsing fails, so later calls try again.
	 */
	private static SectionHandler.NewsSection timelineNewsSection = null;

	/**
	 * Follows the same fallback rules as getUserSectionList: true when the user has saved
	 * sections, or when no edit is recorded and the default favorites query returns a list, even
	 * an empty one. The do-while(false) only lets each check exit early with break.
	 */
	public static boolean canLoadTimeline(Context context) {

		boolean isTimelineReady = false;

		do {
			if (!TextUtils.isEmpty(UserPrefs.getUserSections())) {
				isTimelineReady = true;
				break;
			}

			// Once the user has changed the section selection, don't fall back to default sections
			if (UserPrefs.hasTimelineSectionSelectionUpdated()){
				break;
			}

			// When no selection available by user, load with default sections
			List<Integer> sectionList = new SectionTable().getDefaultFavoriteSectionIds();
			if (sectionList == null) {
				break;
			}

			isTimelineReady = true;

		} while (false);

		return isTimelineReady;
	}

	public static SectionHandler.NewsSection getTimelineSection(Context context) {

		if (timelineNewsSection != null) {
			return timelineNewsSection;
		}

		String jsonString = AppConfig.getTimeline();
		if (TextUtils.isEmpty(jsonString)) {
			return null;
		}

		try {
			JSONObject jsonObj = new JSONObject(jsonString);

			SectionTable.Section sectionInfo = JsonParser.readSectionJson(jsonObj);

			boolean useDfpAd = AppConfig.useDfpAds();
			String bannerAdJson = AppConfig.getBannerAds();
			String interstitialAdJson = AppConfig.getInterstitialAds();

			String dfpBannerId = AppConfig.getDfpBannerAd();
			String dfpPortraitAdId = AppConfig.getDfpFullPagePortraitAd();
			String dfpLandscapeAdId = AppConfig.getDfpFullPageAdLandscape();

			// The field is assigned before it is filled in, so the catch block must reset it to
			// null or a half-built section would be cached.
			timelineNewsSection = new SectionHandler.NewsSection();
			timelineNewsSection.mSectionId = sectionInfo.getSectionId();
			timelineNewsSection.mLabel = sectionInfo.getSectionLabel();
			timelineNewsSection.mParentLabel = null;
			timelineNewsSection.mAType = sectionInfo.getSectionAType();
			// timeline section type
			timelineNewsSection.mSectionType = 11;
			timelineNewsSection.mUrl = null;
			timelineNewsSection.mProductCode = sectionInfo.getProductCode();
			timelineNewsSection.mUseFeatureStory = false;
			timelineNewsSection.mInlineAdFrequency = sectionInfo.getInlineAdFrequency();

			// Each ad field takes the section's own value and falls back to the app-wide value
			// when that is null or empty; without DFP ads all of them stay unset.
			if (useDfpAd) {

				timelineNewsSection.mBannerAdJson = sectionInfo.getBannerAds();
				if (TextUtils.isEmpty(timelineNewsSection.mBannerAdJson)) {
					timelineNewsSection.mBannerAdJson = bannerAdJson;
				}

				timelineNewsSection.mInterstitialAdJson = sectionInfo.getInterstitialAds();
				if (TextUtils.isEmpty(timelineNewsSection.mInterstitialAdJson)) {
					timelineNewsSection.mInterstitialAdJson = interstitialAdJson;
				}

				timelineNewsSection.mDfpBannerAd = sectionInfo.getDfpBannerAd();
				if (timelineNewsSection.mDfpBannerAd == null || timelineNewsSection.mDfpBannerAd.length() == 0) {
					timelineNewsSection.mDfpBannerAd = dfpBannerId;
				}

				timelineNewsSection.mDfpFullPageAdPortrait = sectionInfo.getDfpFullPageAdPortrait();
				if (TextUtils.isEmpty(timelineNewsSection.mDfpFullPageAdPortrait)) {
					timelineNewsSection.mDfpFullPageAdPortrait = dfpPortraitAdId;
				}

				timelineNewsSection.mDfpFullPageAdLandscape = sectionInfo.getDfpFullPageAdLandscape();
				if (TextUtils.isEmpty(timelineNewsSection.mDfpFullPageAdLandscape)) {
					timelineNewsSection.mDfpFullPageAdLandscape = dfpLandscapeAdId;
				}
			}

			PrerollAdProperties prerollAd = PrerollAdProperties.forSection(sectionInfo.getPrerollAdUrl());
			if (prerollAd != null) {
				timelineNewsSection.mPrerollAdUrl = prerollAd.getVideoAdCode();
			}
		} catch (Exception e) {
			e.printStackTrace();
			timelineNewsSection = null;
			return null;
		}

		return timelineNewsSection;
	}

	/**
	 * Saved selections are one string of IDs separated by single spaces, so "3 7 12" gives [3, 7,
	 * 12], and every token must parse as an integer. Returns null when the user has edited the
	 * selection down to nothing; otherwise it returns the default favorite IDs, which may also be
	 * null.
	 */
	public static List<Integer> getUserSectionList(Context context) {

		String sectionIds = UserPrefs.getUserSections();
		List<Integer> sectionList = null;

		if (!TextUtils.isEmpty(sectionIds)) {

			String[] idArray = sectionIds.split(" ");
			if (idArray == null || idArray.length <= 0) {
				return null;
			}

			sectionList = new ArrayList<>();

			for (String ids : idArray) {
				sectionList.add(Integer.parseInt(ids));
			}

			return sectionList;
		}

		// Once the user has changed the section selection, don't fall back to default sections
		if (UserPrefs.hasTimelineSectionSelectionUpdated()){
			return sectionList;
		}

		// When no selection available by user, load with default sections
		sectionList = new SectionTable().getDefaultFavoriteSectionIds();

		return sectionList;
	}

	/**
	 * Reads only the local store and makes no network call; returns null when there are no section
	 * IDs.
	 */
	public static ArrayList<ContentTable.ContentItem> getTimelineContentFromCache(Context context) {

		ArrayList<ContentTable.ContentItem> contentList = new ArrayList<>();

		// Get User selected sections
		List<Integer> sectionList = getUserSectionList(context);
		if (sectionList == null) {
			return null;
		}

		// Get Content from DB cache
		ContentTable contentTable = new ContentTable();
		ArrayList<ContentTable.ContentItem> tempCache = null;
		int count = sectionList.size();

		for (int i = 0; i < count; i++) {
			// Items are appended in section order, and the LinkedHashSet below keeps the first
			// copy of items that are equal, so the earliest section's copy wins.
			tempCache = contentTable.getAllContentList(sectionList.get(i), false);
			if (tempCache != null && tempCache.size() > 0) {
				contentList.addAll(tempCache);
			}
		}

		// remove duplicate content
		ArrayList<ContentTable.ContentItem> uniqueContentList = new ArrayList<>(new LinkedHashSet<>(contentList));

		// If the sort throws, the exception is logged and the deduplicated list is still returned.
		try {
			Collections.sort(uniqueContentList);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return uniqueContentList;
	}

	/**
	 * Unlike the cache path, the result holds only the items fetched in this call, and a section
	 * judged fresh adds nothing. With forceRefresh, or when the timeline has never been stamped,
	 * every section is fetched; otherwise each section is checked against its own last-update
	 * time.
	 */
	public static ArrayList<ContentTable.ContentItem> getTimelineContent(Context context, boolean forceRefresh) {

		ArrayList<ContentTable.ContentItem> contentList = new ArrayList<>();

		// Get User selected sections
		List<Integer> sectionList = getUserSectionList(context);
		if (sectionList == null) {
			return null;
		}

		boolean updateNeeded = false;
		ArrayList<ContentTable.ContentItem> tempCache = null;
		long lastUpdataed = UserPrefs.getTimelineLastUpdated();
		int count = sectionList.size();

		// Fetch content of each section whose data needs an update
		for (int i = 0; i < count; i++) {

			int sectionId = sectionList.get(i);
			// Reset on each pass so that a skipped section cannot add the previous section's items
			// again.
			tempCache = null;

			// Check data expiration for refresh
			if (forceRefresh || lastUpdataed <= 0) {
				updateNeeded = true;
			} else {
				long sectionLastUpdated = new SectionTable().getLastUpdated(sectionId);
				updateNeeded = sectionLastUpdated <= 0 || Utils.isUpdateNeeded(sectionLastUpdated);
			}

			if (updateNeeded) {
				SectionHandler.NewsSection newsSection = SectionHandler.getSection(sectionId);
				// skip favorites sections
				if (newsSection != null && newsSection.mSectionType != 6) {
					tempCache = NetworkHelper.getSectionContents(MFApp.getContext(), newsSection, false);
				}
				if (tempCache != null && tempCache.size() <= 0) {
					tempCache = null;
				}
			}

			if (tempCache != null && tempCache.size() > 0) {
				contentList.addAll(tempCache);
			}
		}

		// The stamp moves only when at least one item arrived, so while nothing has ever arrived
		// every call still fetches all sections.
		if (contentList.size() > 0) {
			UserPrefs.setTimelineLastUpdated(new Date().getTime());
		}

		// remove duplicate content
		ArrayList<ContentTable.ContentItem> uniqueContentList = new ArrayList<>(new LinkedHashSet<>(contentList));

		try {
			Collections.sort(uniqueContentList);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return uniqueContentList;
	}
}
