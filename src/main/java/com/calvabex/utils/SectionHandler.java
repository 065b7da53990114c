package com.calvabex.utils;

import android.content.Context;
import android.text.TextUtils;

import com.calvabex.activity.SplashScreenActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.network.NetworkHelper;
import com.calvabex.stations.StationsModel;
import com.calvabex.timeline.TimeLineHelper;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The runtime section tree: top-level sections with their sub-sections, built from the category
 * rows (SectionTable.Section). It knows the default and the current section and tells the
 * registered listener (the section front) when a section is to be shown.
 */
public class SectionHandler {

    public interface OnSectionChangeListener {
        void onSectionChanged(NewsSection newSection, boolean forceRefresh);
    }

    /**
     * One section as the screens use it. mSectionType decides how it is shown: 2 news list,
     * 3 live audio, 4 saved stories, 5 iSay, 6 web link, 10 Baron weather, 11 timeline,
     * 12 external SDK, 13 weather page, 14 radio stations, 16 video chat, 17 My Home,
     * 18 home-page grid.
     */
    public static class NewsSection implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Section id of the one-story section built for a single-story push.
         */
        public static final int PUSH_STORY_SECTION_ID = -97;

        public int mSectionId;
        public int mSectionType;
        public String mName;
        public String mLabel;
        public String mParentLabel;
        public String mAType;
        public String mUrl;
        public String mIconUrl;
        public String mProductCode;
        public boolean mUseFeatureStory;
        public int mInlineAdFrequency;
        public String mBannerAdJson;
        public String mNativeAdJson;
        public String mInterstitialAdJson;
        public String mDfpBannerAd;
        public String mDfpFullPageAdPortrait;
        public String mDfpFullPageAdLandscape;
        public String mPrerollAdUrl;
        public String mSearchTerm;
        public Weather.WeatherInfo mExtraInfo;
        public ArrayList<NewsSection> mSubSectionList;

        /**
         * Sections are the same when their ids are, so a section found in a rebuilt tree still
         * matches.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof NewsSection && ((NewsSection) o).mSectionId == mSectionId;
        }

        @Override
        public int hashCode() {
            return mSectionId;
        }

        @Override
        public String toString() {
            return mLabel;
        }
    }

    protected static ArrayList<NewsSection> mMainSectionList;
    private static NewsSection mCurrentSection;
    private static OnSectionChangeListener mListener;

    /**
     * Builds the tree from the given rows, or from the stored category rows when sectionList is
     * null. Rows for another device type are left out. Returns false when no section is left.
     */
    public static boolean initSections(Context context, ArrayList<SectionTable.Section> sectionList) {
        if (sectionList == null) {
            sectionList = new SectionTable().getSectionList(SectionTable.ALL_SECTIONS, SectionTable.KEY_ORDER);
        }
        if (sectionList == null) {
            return false;
        }

        boolean isTablet = !MFApp.isPhone();
        ArrayList<NewsSection> mainList = new ArrayList<>();
        ArrayList<SectionTable.Section> subRows = new ArrayList<>();

        for (SectionTable.Section row : sectionList) {
            if (row == null || !row.canInclude(isTablet)) {
                continue;
            }
            if (row.getParentId() == SectionTable.ROOT_SECTIONS) {
                mainList.add(createSection(row, null));
            } else {
                subRows.add(row);
            }
        }

        // Sub-sections go under their parent; one whose parent is missing is dropped.
        for (SectionTable.Section row : subRows) {
            NewsSection parent = findSection(mainList, row.getParentId());
            if (parent != null) {
                if (parent.mSubSectionList == null) {
                    parent.mSubSectionList = new ArrayList<>();
                }
                parent.mSubSectionList.add(createSection(row, parent.mLabel));
            }
        }

        NewsSection timeline = TimeLineHelper.getTimelineSection(context);
        if (timeline != null) {
            mainList.add(0, timeline);
        }

        NewsSection[] sdkSections = MFApp.createSections();
        if (sdkSections != null) {
            for (NewsSection section : sdkSections) {
                mainList.add(section);
            }
        }

        if (mainList.isEmpty()) {
            return false;
        }

        mMainSectionList = mainList;

        // The start (the splash builds the tree) loads the stations feed that station pushes, the
        // LIVE alert and My Stations read, and the car's data from the URL the config names.
        if (context instanceof SplashScreenActivity) {
            if (findSectionByType(14) != null) {
                StationsModel.getInstance().getStationsListAsync();
            }
            Utils.fetchAndroidAutoData(AppConfig.getAndroidAutoUrl());
        }
        return true;
    }

    private static NewsSection createSection(SectionTable.Section row, String parentLabel) {
        NewsSection section = new NewsSection();
        section.mSectionId = row.getSectionId();
        section.mName = row.getSectionName();
        section.mLabel = row.getSectionLabel();
        section.mParentLabel = parentLabel;
        section.mAType = row.getSectionAType();
        section.mSectionType = getSectionType(row.getSectionAType());
        section.mUrl = row.getSourceUri();
        section.mIconUrl = row.getIconUrl();
        section.mProductCode = row.getProductCode();
        section.mUseFeatureStory = row.getUseFeatureStory();
        section.mInlineAdFrequency = row.getInlineAdFrequency();
        section.mBannerAdJson = row.getBannerAds();
        section.mNativeAdJson = row.getNativeAds();
        section.mInterstitialAdJson = row.getInterstitialAds();
        section.mDfpBannerAd = row.getDfpBannerAd();
        section.mDfpFullPageAdPortrait = row.getDfpFullPageAdPortrait();
        section.mDfpFullPageAdLandscape = row.getDfpFullPageAdLandscape();
        section.mPrerollAdUrl = row.getPrerollAdUrl();
        return section;
    }

    /**
     * The category's atype names the kind of section; any other value is a news list.
     */
    private static int getSectionType(String aType) {
        if (aType == null) {
            return 2;
        }
        switch (aType.toLowerCase()) {
            case "live_audio":
                return 3;
            case "saved":
                return 4;
            case "isay":
                return 5;
            case "weblink":
                return 6;
            case "baron_weather":
                return 10;
            case "timeline":
                return 11;
            case "external_sdk":
                return 12;
            case "weather":
                return 13;
            case "stations":
                return 14;
            case "video_chat":
                return 16;
            case "my_home":
                return 17;
            case "home_page":
                return 18;
            default:
                return 2;
        }
    }

    private static NewsSection findSection(ArrayList<NewsSection> list, int sectionId) {
        if (list == null) {
            return null;
        }
        for (NewsSection section : list) {
            if (section.mSectionId == sectionId) {
                return section;
            }
            if (section.mSubSectionList != null) {
                for (NewsSection subSection : section.mSubSectionList) {
                    if (subSection.mSectionId == sectionId) {
                        return subSection;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Top-level sections in order, then the sub-sections of each, as one flat list.
     */
    private static ArrayList<NewsSection> getAllSections() {
        ArrayList<NewsSection> all = new ArrayList<>();
        if (mMainSectionList != null) {
            for (NewsSection section : mMainSectionList) {
                all.add(section);
                if (section.mSubSectionList != null) {
                    all.addAll(section.mSubSectionList);
                }
            }
        }
        return all;
    }

    /**
     * Null until initSections has succeeded.
     */
    public static ArrayList<NewsSection> getSectionList() {
        return mMainSectionList;
    }

    public static NewsSection getSection(int sectionId) {
        return findSection(mMainSectionList, sectionId);
    }

    public static NewsSection getSection(long sectionId) {
        return getSection((int) sectionId);
    }

    /**
     * Looks a section up by its name or, failing that, its label, ignoring case.
     */
    public static NewsSection getSection(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        for (NewsSection section : getAllSections()) {
            if (name.equalsIgnoreCase(section.mName) || name.equalsIgnoreCase(section.mLabel)) {
                return section;
            }
        }
        return null;
    }

    public static NewsSection findSectionByType(int sectionType) {
        for (NewsSection section : getAllSections()) {
            if (section.mSectionType == sectionType) {
                return section;
            }
        }
        return null;
    }

    /**
     * The first news list section, top-level sections before their sub-sections.
     */
    public static NewsSection getFirstListSection() {
        return findSectionByType(2);
    }

    /**
     * The section the app opens with: the first section showing a list, a news list (2) or, when
     * allowTimeline is set, the timeline (11).
     */
    public static NewsSection getDefaultSection(boolean allowTimeline) {
        for (NewsSection section : getAllSections()) {
            if (section.mSectionType == 2 || (allowTimeline && section.mSectionType == 11)) {
                return section;
            }
        }
        return null;
    }

    public static NewsSection getCurrentSection() {
        return mCurrentSection;
    }

    public static void setOnSectionChangeListener(OnSectionChangeListener listener) {
        mListener = listener;
    }

    /**
     * Makes the section current, remembers it as the last open one and tells the listener to
     * show it.
     */
    public static void loadSection(NewsSection section, boolean forceRefresh) {
        if (section == null) {
            return;
        }

        mCurrentSection = section;
        UserPrefs.setLastOpenSectionId(section.mSectionId);

        if (mListener != null) {
            mListener.onSectionChanged(section, forceRefresh);
        }
    }

    public static void loadDefaultSection(boolean forceRefresh) {
        loadSection(getDefaultSection(true), forceRefresh);
    }

    public static void reloadCurrentSection(boolean forceRefresh) {
        if (mCurrentSection != null && mListener != null) {
            mListener.onSectionChanged(mCurrentSection, forceRefresh);
        }
    }

    /**
     * Opens the section with this id, if there is one.
     */
    public static void setCurrentSection(int sectionId) {
        NewsSection section = getSection(sectionId);
        if (section != null) {
            loadSection(section, false);
        }
    }

    public static void setCurrentSection(long sectionId) {
        setCurrentSection((int) sectionId);
    }

    public static boolean hasRadioSection() {
        return findSectionByType(3) != null;
    }

    public static void loadRadioSection() {
        loadSection(findSectionByType(3), false);
    }

    public static boolean canShowHomePage() {
        return findSectionByType(18) != null;
    }

    public static String getHomePageTitle() {
        NewsSection homeSection = findSectionByType(18);
        return homeSection != null ? homeSection.mLabel : "";
    }

    /**
     * URLs of the web link sections, for the custom tabs to load ahead.
     */
    public static ArrayList<String> getAllWebkitUrls() {
        ArrayList<String> urls = new ArrayList<>();
        for (NewsSection section : getAllSections()) {
            if (section.mSectionType == 6 && !TextUtils.isEmpty(section.mUrl)) {
                urls.add(section.mUrl);
            }
        }
        return urls;
    }

    /**
     * Fetches the default section's content during the splash, so the section front can show it
     * at once. The timeline gathers several sections and is left to the section front.
     */
    public static void downloadFirstSectionContentIfNotTimeline(SplashScreenActivity activity) {
        NewsSection section = getDefaultSection(true);
        if (section != null && section.mSectionType != 11) {
            NetworkHelper.getSectionContents(activity, section, false);
        }
    }

    /**
     * With a home-page grid, news sections without an icon get the first image of their content
     * as the icon of their cell.
     */
    public static void initHomePageSections(SplashScreenActivity activity, ArrayList<SectionTable.Section> sectionList) {
        if (!canShowHomePage() || sectionList == null) {
            return;
        }

        for (SectionTable.Section row : sectionList) {
            if (row == null) {
                continue;
            }
            NewsSection section = getSection(row.getSectionId());
            if (section == null || section.mSectionType != 2 || !TextUtils.isEmpty(section.mIconUrl)) {
                continue;
            }

            ArrayList<ContentTable.ContentItem> firstImage = NetworkHelper.getSectionContents(activity, section, true);
            if (firstImage != null && firstImage.size() > 0) {
                section.mIconUrl = firstImage.get(0).getIconPath();
            }
        }
    }
}
