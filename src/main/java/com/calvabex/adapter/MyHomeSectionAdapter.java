/*
 * Feeds the home screen's RecyclerView from one mixed list of sections, alerts, content items, an
 * "ADD_SECTION" string and boxed Integer row types, and maps each entry to a row type, a holder
 * and a bound view. setData copies the model's list, inserts AD_CELL markers by a start row and a
 * section frequency, and requests up to five banner ads. onAdContainerReady drops each returned
 * view into the first empty slot of arrBannerAdViews and refreshes the list, and
 * BannerAdViewHolder hands those slots out in turn through the shared nextAdIndex. getItemViewType
 * reads the list live, so it also steers ad placement while setData is still editing the list.
 * Holders look their entry up again by position on click and report to OnAdapterCallbackListener,
 * while the live audio and stations holders observe app-wide models from binding until
 * onViewRecycled removes them.
 */
package com.calvabex.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.media.MediaMetadataCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.facebook.ads.AdView;
import com.calvabex.ads.AdUtils;
import com.calvabex.alerttable.AlertTableItem;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.model.AdProperties;
import com.calvabex.myhome_section.MyHomeSectionModel;
import com.calvabex.presenter.onAdContainerReadyListener;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.DrawableUtils;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Weather;
import com.calvabex.weather.HourlyForecastViewAdapter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * Besides adapting the list, the adapter receives the banner views requested in setData.
 */
public class MyHomeSectionAdapter extends RecyclerView.Adapter implements onAdContainerReadyListener {
    /**
     * Used for resources, the ad requests and the time stamp text, and held for the adapter's
     * whole life.
     */
    private final Context mContext;
    private final OnAdapterCallbackListener adapterCallbackListener;
    /**
     * Every row in display order: entries from MyHomeSectionModel plus the boxed RowType.AD_CELL
     * markers that setData adds. getItemViewType picks each row's type from the entry's class and
     * fields.
     */
    private final ArrayList<Object> myHomeSectionContentList;
    /**
     * One slot per requested banner ad, filled in arrival order by onAdContainerReady. It is null
     * when setData requested no ads, and then ad cells stay empty.
     */
    private View[] arrBannerAdViews;
    /**
     * Slot that the next ad cell to bind takes. It is shared by every BannerAdViewHolder, advanced
     * and wrapped by them, and reset to 0 by setData.
     */
    private int nextAdIndex = 0;

    public MyHomeSectionAdapter(Context context, OnAdapterCallbackListener listener) {
        mContext = context;
        adapterCallbackListener = listener;
        myHomeSectionContentList = new ArrayList<>();
        // The rows are built and the ad requests sent as soon as the adapter is constructed.
        setData();
    }

    /**
     * Rebuilds the rows from the model and places ads, without notifying the RecyclerView itself.
     * Frequency and start row are each taken from the banner JSON of the section of type 17, else
     * from AppConfig.getBannerAds(), else from an integer resource.
     */
    public void setData() {
        myHomeSectionContentList.clear();
        myHomeSectionContentList.addAll(MyHomeSectionModel.getInstance().getContentList());

        int nrOfAds = 0;
        // May be null. Then only the global settings and the resources apply, and the null section
        // is still passed on to each ad request.
        SectionHandler.NewsSection adsSection = SectionHandler.findSectionByType(17);
        try {
            AdProperties sectionAdProperties;
            if (adsSection != null && !TextUtils.isEmpty(adsSection.mBannerAdJson)) {
                sectionAdProperties = new AdProperties(adsSection.mBannerAdJson);
            } else {
                sectionAdProperties = new AdProperties("");
            }
            AdProperties globalAdProperties;
            if (TextUtils.isEmpty(AppConfig.getBannerAds())) {
                globalAdProperties = new AdProperties("");
            } else {
                globalAdProperties = new AdProperties(AppConfig.getBannerAds());
            }

            final String inlineFreqStr;
            if (!TextUtils.isEmpty(sectionAdProperties.getSectionInlineFreq())) {
                inlineFreqStr = sectionAdProperties.getSectionInlineFreq();
            } else {
                inlineFreqStr = globalAdProperties.getSectionInlineFreq();
            }
            // A value that does not parse as an int throws here. The catch at the end swallows it,
            // so no ads are placed or requested.
            final int inlineFreq = !TextUtils.isEmpty(inlineFreqStr) ? Integer.parseInt(inlineFreqStr) : mContext.getResources().getInteger(R.integer.adFrequency);

            // A frequency of zero or below turns inline ads off entirely, including the first one.
            if (inlineFreq > 0) {
                final String startRowStr = TextUtils.isEmpty(sectionAdProperties.getSectionInlineStartRow()) ? globalAdProperties.getSectionInlineStartRow() : sectionAdProperties.getSectionInlineStartRow();
                // A start row of zero or below skips the counting walk below, so the first ad goes
                // straight after any leading alerts.
                final int firstAdRowNumber = TextUtils.isEmpty(startRowStr) ? mContext.getResources().getInteger(R.integer.firstAdRowNumber) : Integer.parseInt(startRowStr);
                final int contentListSize = myHomeSectionContentList.size();
                int lastContentItemPosition = 0;
                int rowCount = 0;
                // Leading alerts are stepped over, so they never count as rows and the first ad
                // lands below them.
                if (getItemViewType(0) == RowType.ALERT_ITEM) {
                    //skip alerts
                    while (lastContentItemPosition < contentListSize) {
                        if (getItemViewType(lastContentItemPosition) == RowType.ALERT_ITEM) {
                            lastContentItemPosition++;
                        } else {
                            break;
                        }
                    }
                }
                // Starting two rows further on skips the first entry and the one after it. The
                // walk then counts section-like rows (headers, weather, stations, live audio,
                // other) and stops on the one that brings the count to the start row. Example:
                // with [header, story, story, header, story, header] and start row 2, the walk
                // begins at 2, counts at 3 and 5, and stops at 5.
                if (firstAdRowNumber > 0) {
                    lastContentItemPosition += 2;
                    while (lastContentItemPosition < contentListSize) {
                        switch (getItemViewType(lastContentItemPosition)) {
                            case RowType.SECTION_HEADER:
                            case RowType.WEATHER:
                            case RowType.STATIONS_SECTION:
                            case RowType.LIVE_AUDIO_SECTION:
                            case RowType.OTHER_SECTION:
                                rowCount++;
                                break;
                        }

                        if (rowCount == firstAdRowNumber) {
                            break;
                        }
                        lastContentItemPosition++;
                    }
                }
                int insertedAds = 0;
                // The first ad goes in only when the start row number is not above the index the
                // walk reached. It goes before the row where the walk stopped, which is index 5 in
                // the example, ahead of the third header. If the walk ran off the end, Math.min
                // puts it ahead of the last row instead.
                if (firstAdRowNumber <= lastContentItemPosition) {
                    myHomeSectionContentList.add(Math.min(lastContentItemPosition, myHomeSectionContentList.size() - 1), RowType.AD_CELL);
                    insertedAds++;
                }
                // After the first ad, sections are counted, and an ad goes in front of the section
                // that follows every inlineFreq of them. Example with frequency 2: ad, S1, S2, ad,
                // S3, S4, ad, S5.
                int sectionCount = 0;
                while (lastContentItemPosition < myHomeSectionContentList.size()) {
                    // Inserting at a section's index leaves this index on the new ad. The next
                    // search therefore finds that same section first and counts it toward the next
                    // group.
                    lastContentItemPosition = getNextSectionIndex(lastContentItemPosition);
                    if (lastContentItemPosition >= myHomeSectionContentList.size()) {
                        break;
                    }
                    if (sectionCount == inlineFreq) {
                        // insert the ad before this section, which then starts the next group of sections
                        if (lastContentItemPosition >= myHomeSectionContentList.size() - 1) {
                            myHomeSectionContentList.add(lastContentItemPosition - 1, RowType.AD_CELL);
                        } else {
                            myHomeSectionContentList.add(lastContentItemPosition, RowType.AD_CELL);
                        }
                        insertedAds++;
                        sectionCount = 0;
                    } else {
                        sectionCount++;
                    }
                }
                // At most five ads are requested, however many cells were inserted. Extra cells
                // reuse the same views in turn, and each request reports back through
                // onAdContainerReady.
                nrOfAds = Math.min(insertedAds, 5);
                for(int i = 0; i < nrOfAds; i++) {
                    AdUtils.initBannerAdWaterFall(mContext, adsSection, this, false);
                }
            } else {
                nrOfAds = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The slots match the number of requests. If an exception struck before nrOfAds was set,
        // it is still 0 and every ad cell stays empty.
        arrBannerAdViews = nrOfAds > 0 ? new View[nrOfAds] : null;
        // Restarts the rotation so the first ad cell bound after a rebuild takes slot 0.
        nextAdIndex = 0;
    }

    /**
     * Returns the index of the next section-like row after the given one, or the list size when
     * none is left. The parameter shadows the field of the same name, and only this local copy
     * moves.
     */
    private int getNextSectionIndex(int nextAdIndex) {
        do {
            nextAdIndex++;
            if (nextAdIndex < myHomeSectionContentList.size()) {
                switch (getItemViewType(nextAdIndex)) {
                    case RowType.SECTION_HEADER:
                    case RowType.WEATHER:
                    case RowType.STATIONS_SECTION:
                    case RowType.LIVE_AUDIO_SECTION:
                    case RowType.OTHER_SECTION:
                        return nextAdIndex;
                }
            } else {
                return myHomeSectionContentList.size();
            }
        } while (true);
    }

    @androidx.annotation.NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@androidx.annotation.NonNull ViewGroup parent, int viewType) {
        // Any type without its own case, such as LIST_HEADER, EMPTY_CELL, NATIVE_AD_CELL or
        // UNKNOWN, gets the edit-home header row.
        switch (viewType) {
            case RowType.SECTION_HEADER:
                return new SectionHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.myhome_section_header_item, parent, false));

            case RowType.ALERT_ITEM:
                return new AlertViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.myhome_alert_item, parent, false));

            case RowType.AD_CELL:
                return new BannerAdViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.myhome_banner_ad_item, parent, false));

            case RowType.FEATURE_STORY:
                return new FeatureStoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.myhome_feature_story_item, parent, false));

            case RowType.SMALL_STORY:
                return new SmallStoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.myhome_small_story_item, parent, false));

            case RowType.MEDIA_ITEM:
                return new MediaItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.myhome_media_item, parent, false));

            case RowType.WEATHER:
                return new WeatherViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.myhome_weather_item, parent, false));

            case RowType.OTHER_SECTION:
                return new OtherSectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.myhome_other_section_item, parent, false));

            case RowType.ADD_SECTIONS:
                return new AddSectionsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.myhome_add_section_item, parent, false));

            case RowType.LIVE_AUDIO_SECTION:
                return new LiveAudioSectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.myhome_live_audio_section_item, parent, false));

            case RowType.STATIONS_SECTION:
                return new StationsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.myhome_stations_section_item, parent, false));

            default:
                return new ListHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.myhome_list_header_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@androidx.annotation.NonNull RecyclerView.ViewHolder holder, int position) {
        // The list header and add-sections rows have no case here because their constructors set
        // them up fully. Section-like rows are bound only when the entry really is a NewsSection,
        // since a boxed Integer entry can carry a section row type too.
        if (position >= 0) {
            int itemViewType = getItemViewType(position);
            switch (itemViewType) {
                case RowType.AD_CELL:
                    // The logged nextAdIndex is the slot this cell is about to take.
                    Log.d("MF", "Trying to load banner ad: " + nextAdIndex + " at position: " + position);
                    BannerAdViewHolder vh = (BannerAdViewHolder) holder;
                    vh.bindViewHolder();
                    break;
                case RowType.SECTION_HEADER:
                    if (myHomeSectionContentList.get(position) instanceof SectionHandler.NewsSection) {
                        SectionHeaderViewHolder sectionHeaderViewHolder = (SectionHeaderViewHolder) holder;
                        sectionHeaderViewHolder.bindViewHolder((SectionHandler.NewsSection) myHomeSectionContentList.get(position));
                    }
                    break;
                case RowType.OTHER_SECTION:
                    if (myHomeSectionContentList.get(position) instanceof SectionHandler.NewsSection) {
                        OtherSectionViewHolder otherSectionViewHolder = (OtherSectionViewHolder) holder;
                        otherSectionViewHolder.bindViewHolder((SectionHandler.NewsSection) myHomeSectionContentList.get(position));
                    }
                    break;
                case RowType.ALERT_ITEM:
                    if (myHomeSectionContentList.get(position) instanceof AlertTableItem){
                        AlertViewHolder alertViewHolder = (AlertViewHolder) holder;
                        alertViewHolder.bindViewHolder((AlertTableItem) myHomeSectionContentList.get(position));
                    }
                    break;
                case RowType.FEATURE_STORY:
                    ((FeatureStoryViewHolder) holder).bindViewHolder(position);
                    break;
                case RowType.SMALL_STORY:
                    ((SmallStoryViewHolder) holder).bindViewHolder(position);
                    break;
                case RowType.MEDIA_ITEM:
                    ((MediaItemViewHolder) holder).bindViewHolder(position);
                    break;
                case RowType.WEATHER:
                    ((WeatherViewHolder) holder).bindViewHolder(position);
                    break;
                case RowType.LIVE_AUDIO_SECTION:
                    if (myHomeSectionContentList.get(position) instanceof SectionHandler.NewsSection) {
                        ((LiveAudioSectionViewHolder) holder).bindViewHolder((SectionHandler.NewsSection) myHomeSectionContentList.get(position));
                    }
                    break;
                case RowType.STATIONS_SECTION:
                    if (myHomeSectionContentList.get(position) instanceof SectionHandler.NewsSection) {
                        ((StationsViewHolder) holder).bindViewHolder((SectionHandler.NewsSection) myHomeSectionContentList.get(position));
                    }
                    break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Out-of-range positions give UNKNOWN. An example is setData's check of row 0 on an empty
        // list.
        if (myHomeSectionContentList == null || position < 0 || position >= myHomeSectionContentList.size()) {
            return RowType.UNKNOWN;
        }

        final Object item = myHomeSectionContentList.get(position);

        // A boxed Integer is taken as the row type itself, so such entries must hold RowType
        // values. setData inserts AD_CELL this way.
        if (item instanceof Integer) {
            //AD Type
            return (int) item;
        } else if (item instanceof AlertTableItem) {
            return RowType.ALERT_ITEM;
        } else if (item instanceof SectionHandler.NewsSection) {
            final SectionHandler.NewsSection section = (SectionHandler.NewsSection) item;
            // Section types are checked in this order: 2 gives a header, 3 live audio, 14
            // stations, and 13 or 10 with WeatherInfo attached gives weather. A 13 or 10 without
            // WeatherInfo falls to OTHER_SECTION along with every other type.
            if (section.mSectionType == 2) {
                return RowType.SECTION_HEADER;
            } else if (section.mSectionType == 3) {
                return RowType.LIVE_AUDIO_SECTION;
            } else if (section.mSectionType == 14) {
                return RowType.STATIONS_SECTION;
            } else if (section.mExtraInfo instanceof Weather.WeatherInfo &&
                    (section.mSectionType == 13 || section.mSectionType == 10)) {
                return RowType.WEATHER;
            } else {
                return RowType.OTHER_SECTION;
            }
        } else if (item instanceof ContentTable.ContentItem) {
            final ContentTable.ContentItem contentItem = (ContentTable.ContentItem) item;

            if (contentItem.getSectionID() == -1) {
                // a placeholder item takes the row type of the closest preceding real content item
                final Object prevRow = myHomeSectionContentList.get(position - 1);
                // Example: with [story, placeholder, placeholder], both placeholders get the first
                // story's type, computed at the story's own position. A placeholder with no real
                // item one or two rows back is typed from its own fields.
                if (prevRow instanceof ContentTable.ContentItem) {
                    if (((ContentTable.ContentItem) prevRow).getSectionID() != -1) {
                        return getContentItemType((ContentTable.ContentItem) prevRow, position - 1);
                    }
                    final Object prevPrevRow = myHomeSectionContentList.get(position - 2);
                    if (prevPrevRow instanceof ContentTable.ContentItem && ((ContentTable.ContentItem) prevPrevRow).getSectionID() != -1) {
                        return getContentItemType((ContentTable.ContentItem) prevPrevRow, position - 2);
                    }
                }
            }


            return getContentItemType(contentItem, position);
        } else if (item instanceof String && item.equals("ADD_SECTION")) {
            return RowType.ADD_SECTIONS;
        } else {
            return RowType.AD_CELL;
        }
    }

    /**
     * Picks the layout for a content item from its type, its section's feature setting, the row
     * before it, the device and the orientation. Types 1, 2, 3 and 5 are media, 0 is a story, and
     * any other type becomes an ad cell.
     */
    private int getContentItemType(@NonNull ContentTable.ContentItem item, int position) {
        final int type = item.getType();

        final SectionHandler.NewsSection section = SectionHandler.getSection(item.getSectionID());

        final Object prevRow = myHomeSectionContentList.get(position - 1);
        final boolean hasSectionHeader = prevRow instanceof SectionHandler.NewsSection;
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 5:
                return RowType.MEDIA_ITEM;
            case 0:
                // On a phone, only the first story after a non-content row (a header, ad marker or
                // alert) is a feature, and only when its section asks for features.
                if (MFApp.isPhone()) {
                    return !(prevRow instanceof ContentTable.ContentItem) && section != null && section.mUseFeatureStory ? RowType.FEATURE_STORY : RowType.SMALL_STORY;
                } else {
                    // On a tablet, a story straight under a section entry is a feature, and in
                    // landscape the story after it is one too, so two features share the top.
                    // Example: with a header at 4 and stories at 5 and 6, landscape makes 5 and 6
                    // features, while portrait makes only 5 a feature.
                    if (section != null && section.mUseFeatureStory) {
                        if (hasSectionHeader) {
                            return RowType.FEATURE_STORY;
                        } else {
                            final boolean showLandscape = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                            if (showLandscape) {
                                if (myHomeSectionContentList.get(position - 2) instanceof SectionHandler.NewsSection) {
                                    return RowType.FEATURE_STORY;
                                }
                            }
                            return RowType.SMALL_STORY;
                        }
                    } else {
                        return RowType.SMALL_STORY;
                    }
                }
            default:
                return RowType.AD_CELL;
        }
    }

    @Override
    public int getItemCount() {
        return myHomeSectionContentList == null ? 0 : myHomeSectionContentList.size();
    }

    @Nullable
    public Object getItem(int position) {
        // Only indexes below size minus one return an entry. The last row and anything beyond it
        // give null.
        if (position < myHomeSectionContentList.size() - 1) {
            return myHomeSectionContentList.get(position);
        } else {
            return null;
        }
    }

    @Override
    public void onAdContainerReady(View adView) {
        for (int i = 0; arrBannerAdViews != null && i < arrBannerAdViews.length; i++) {
            if (arrBannerAdViews[i] == null) {
                arrBannerAdViews[i] = adView;
                notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * A recycled holder, and each one when the list lets this adapter go, stops following the
     * player and the stations model.
     */
    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof LiveAudioSectionViewHolder) {
            AudioPlayerViewModel.getInstance().deleteObserver((LiveAudioSectionViewHolder) holder);
        } else if (holder instanceof StationsViewHolder) {
            StationsModel.getInstance().deleteObserver(((StationsViewHolder) holder).myStationsObserver);
            AudioPlayerViewModel.getInstance().deleteObserver(((StationsViewHolder) holder).myStationsAdapter);
        }
    }

    /**
     * Holders call these after looking their entry up again by position, so a callback receives
     * what is in the list at click time.
     */
    public interface OnAdapterCallbackListener {
        void onSectionClicked(SectionHandler.NewsSection section);

        void onWeatherSectionClicked(SectionHandler.NewsSection section);

        void onStoryClicked(int sectionId, int position);

        void onAudioItemClicked(ContentTable.ContentItem item);

        void onMediaItemClicked(ContentTable.ContentItem item);

        void onEditHomeClicked();

        void onOtherSectionClicked(SectionHandler.NewsSection section);

        void onAlertItemClicked(AlertTableItem alertTableItem);

        void onStationsSectionClicked();
        void onStationItemClicked(Station station);
        void onAddStationButtonClicked();
    }

    /**
     * The values serve both as RecyclerView view types and as the boxed Integer markers kept in
     * the row list, so each must stay distinct.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({RowType.UNKNOWN, RowType.ALERT_ITEM, RowType.LIST_HEADER, RowType.SECTION_HEADER,
            RowType.FEATURE_STORY, RowType.SMALL_STORY, RowType.WEATHER, RowType.MEDIA_ITEM,
            RowType.EMPTY_CELL, RowType.AD_CELL, RowType.NATIVE_AD_CELL, RowType.OTHER_SECTION,
            RowType.ADD_SECTIONS, RowType.LIVE_AUDIO_SECTION, RowType.STATIONS_SECTION
    })
    public @interface RowType {
        int UNKNOWN = 0;

        int ALERT_ITEM = 1;
        int LIST_HEADER = 2;
        int SECTION_HEADER = 3;
        int FEATURE_STORY = 4;
        int SMALL_STORY = 5;
        int WEATHER = 6;
        int MEDIA_ITEM = 7;
        int EMPTY_CELL = 13;
        int AD_CELL = 9;
        int NATIVE_AD_CELL = 10;
        int OTHER_SECTION = 11;
        int ADD_SECTIONS = 12;
        int LIVE_AUDIO_SECTION = 14;
        int STATIONS_SECTION = 15;
    }

    /**
     * Edit-home row. Everything is set in the constructor, and a tap anywhere on the row asks to
     * edit the home screen.
     */
    public class ListHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ListHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            AppCompatImageView ivEdit = itemView.findViewById(R.id.ivEdit);
            ivEdit.setColorFilter(AppConfig.getAppColorScheme());
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (adapterCallbackListener != null) {
                adapterCallbackListener.onEditHomeClicked();
            }
        }
    }

    public class AddSectionsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public AddSectionsViewHolder(@NonNull View itemView) {
            super(itemView);
            AppCompatTextView tvTitle = itemView.findViewById(R.id.tvTitle);
            // Tints the title's compound drawables with the app color. The whole row opens
            // editing, like the header row does.
            TextViewCompat.setCompoundDrawableTintList(tvTitle, ColorStateList.valueOf(AppConfig.getAppColorScheme()));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (adapterCallbackListener != null) {
                adapterCallbackListener.onEditHomeClicked();
            }
        }
    }

    /**
     * Shows one alert as a single spanned text framed by two colored side strips.
     */
    public class AlertViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final AppCompatTextView tvAlertText;
        private final View vLeftView;
        private final View vRightView;

        public AlertViewHolder(@NonNull View itemView) {
            super(itemView);
            tvAlertText = itemView.findViewById(R.id.tvAlertText);
            vLeftView = itemView.findViewById(R.id.leftView);
            vRightView = itemView.findViewById(R.id.rightView);
        }

        public void bindViewHolder(AlertTableItem item) {
            // All four colors come from the item as strings, and Color.parseColor throws
            // IllegalArgumentException on any it cannot read.
            final int bgColor = Color.parseColor(item.getAlertBgColor());
            final int titleColor = Color.parseColor(item.getAlertTitleColor());
            final int textColor = Color.parseColor(item.getTextColor());
            final int cellBgColor = Color.parseColor(item.getAlertTableBgColor());

            String lightText = item.getAlertTitle();
            String description = item.getAlertDescriptionText();
            String boldText;

            // Without a title, the description is shown as the bold part instead, and is then
            // left out of the light part so it is not repeated. The item itself keeps it.
            if (TextUtils.isEmpty(lightText)) {
                lightText = item.getAlertDescriptionText();
                boldText = "";
                description = boldText;
            }

            // The bold part is the title, or the description when there is no title, and the light
            // part follows it. If both are empty, the text and the cell background keep what a
            // previous bind set.
            if (!TextUtils.isEmpty(boldText = lightText)) {
                lightText = description;

                // The styled range covers the two leading spaces, the bold text and two of the
                // four gap spaces. Example: "Storm" gives a length of 9, so indices 0 to 8 ("
                // Storm  ") are bold, 4 px larger, and drawn in the title color on the alert
                // background.
                final int boldTextLen = boldText.length() + 4;
                SpannableString spanString = new SpannableString("  " + boldText + "    " + lightText);
                spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, boldTextLen, 0); //make text bold
                spanString.setSpan(new AbsoluteSizeSpan((int) tvAlertText.getTextSize() + 4, false), 0, boldTextLen, 0); //set size
                spanString.setSpan(new BackgroundColorSpan(bgColor), 0, boldTextLen, 0);//set background color
                spanString.setSpan(new ForegroundColorSpan(titleColor), 0, boldTextLen, 0);
                spanString.setSpan(null, boldTextLen, spanString.length(), 0);
                // The text color starts one character past the styled range, leaving one gap space
                // plain, and runs to the end.
                spanString.setSpan(new ForegroundColorSpan(textColor), boldTextLen + 1, spanString.length(), 0);
                tvAlertText.setText(spanString);
                tvAlertText.setBackgroundColor(cellBgColor);
            }

            // Both strips are rounded by the side padding size, with mirrored corner arguments.
            // The left strip uses the alert color and the right strip the cell color.
            final int cornerRadius = vLeftView.getContext().getResources().getDimensionPixelSize(R.dimen.sidePadding);
            vLeftView.setBackground(new DrawableUtils.RectDrawable(bgColor).setCorners(cornerRadius, 0, 0, cornerRadius));
            vRightView.setBackground(new DrawableUtils.RectDrawable(cellBgColor).setCorners(0, cornerRadius, cornerRadius, 0));

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A negative position means the row is gone or not laid out yet, so such clicks are
            // ignored.
            if (getBindingAdapterPosition() >= 0) {
                Object obj = myHomeSectionContentList.get(getBindingAdapterPosition());
                if (obj instanceof AlertTableItem && adapterCallbackListener != null) {
                    adapterCallbackListener.onAlertItemClicked((AlertTableItem) obj);
                }
            }
        }
    }

    /**
     * Shared binding for feature, small, media and audio story rows. Subclasses differ only in the
     * layout inflated for them, and views a layout lacks are null and skipped.
     */
    public abstract class StoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView ivThumbnail;
        protected TextView tvTitle;
        protected TextView tvPhotoCount;
        private final TextView tvPubDate;

        /**
         * Not final: a type 3 media item switches this field to the audio icon view, and the
         * holder keeps using that view on every later bind and in hideAllViews.
         */
        protected ImageView ivPlayIcon;
        private final ImageView ivVideoIcon;
        private final ImageView ivGalleryIcon;

        public StoryViewHolder(@NonNull View itemView) {
            super(itemView);

            ivThumbnail = itemView.findViewById(R.id.ivThumbnail);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvPhotoCount = itemView.findViewById(R.id.tvPhotoCount);
            tvPubDate = itemView.findViewById(R.id.tvPubDate);
            ivPlayIcon = itemView.findViewById(R.id.ivPlayIcon);
            ivVideoIcon = itemView.findViewById(R.id.ivVideoIcon);
            ivGalleryIcon = itemView.findViewById(R.id.ivGalleryIcon);

            itemView.setOnClickListener(this);
        }

        /**
         * Sets text, date, counts, thumbnail and icons from the content item at the given
         * position. It is called from onBindViewHolder for feature, small and media rows.
         */
        public void bindViewHolder(int realPosition) {
            ContentTable.ContentItem contentItem = (ContentTable.ContentItem) myHomeSectionContentList.get(realPosition);

            // Placeholders (section id -1) keep their space but show nothing. Real items first
            // reset every view to visible, since this holder may have shown a placeholder before.
            if (contentItem.getSectionID() == -1) {
                hideAllViews(View.INVISIBLE);
                return;
            } else {
                hideAllViews(View.VISIBLE);
            }

            if (ivThumbnail != null) {
                final String iconURL = contentItem.getIconPath();
                // The literal string "null" counts as no image. Without an image a recycled row's
                // picture is cleared, and the non-media branch below hides the thumbnail.
                if (!TextUtils.isEmpty(iconURL) && !iconURL.equalsIgnoreCase("null")) {
                    ivThumbnail.setVisibility(View.VISIBLE);
                    Glide.with(ivThumbnail).load(iconURL).into(ivThumbnail);
                } else {
                    Glide.with(ivThumbnail).clear(ivThumbnail);
                }
            }

            tvTitle.setText(contentItem.getTitle());

            // The modified date wins over the publication date. With neither, the date text keeps
            // its previous value.
            Timestamp pubDate = contentItem.getModifiedPubDate();
            if (pubDate == null) {
                pubDate = contentItem.getPubDate();
            }

            if (pubDate != null) {
                final String siteTimeZone = AppConfig.getTimeZone();
                SectionHandler.NewsSection section = SectionHandler.getSection(contentItem.getSectionID());
                // The date is converted to the site time zone only when one is configured and the
                // item's section exists with no mUrl.
                if (!TextUtils.isEmpty(siteTimeZone) && section != null && section.mUrl == null) {
                    pubDate = ArticleTimeStamp.convertToLocalTime(pubDate, siteTimeZone);
                }
                String pubDateStr = ArticleTimeStamp.getTimeStamp(mContext, pubDate, false);
                tvPubDate.setText(pubDateStr);
            }

            if (tvPhotoCount != null) {
                final int nImage = contentItem.getMediaCount();
                if (nImage > 0) {
                    tvPhotoCount.setVisibility(View.VISIBLE);
                    tvPhotoCount.setText(String.valueOf(nImage));
                } else {
                    tvPhotoCount.setVisibility(View.GONE);
                }
            }

            int itemType = contentItem.getType();
            // Media rows pick their icon by type. Type 2 shows photos with a white tint and the
            // gallery icon, type 5 shows the play arrow, and type 3 shows a headset in the
            // separate audio icon view with the gallery icon and count hidden. Type 1 sets no icon
            // here, so it shows whatever the layout or an earlier bind left.
            if (this instanceof MediaItemViewHolder) {
                // Show the icon matching the media type
                if (itemType == 2) {
                    ivPlayIcon.setImageResource(R.drawable.photos);
                    ivPlayIcon.setColorFilter(Color.WHITE);
                    ivGalleryIcon.setVisibility(View.VISIBLE);
                } else if (itemType == 5) {
                    ivPlayIcon.setImageResource(R.drawable.ic_play_arrow);
                } else if (itemType == 3) {
                    ivPlayIcon.setVisibility(View.GONE);
                    ivPlayIcon = itemView.findViewById(R.id.ivAudioIcon);
                    ivPlayIcon.setVisibility(View.VISIBLE);
                    ivPlayIcon.setImageResource(R.drawable.ic_round_headset_24);
                    ivGalleryIcon.setVisibility(View.GONE);
                    tvPhotoCount.setVisibility(View.GONE);
                }
            } else {
                // Other rows show the thumbnail only with a usable image URL, and the play and
                // video icons only for items with video. The gallery icon appears only for more
                // than one media item, and the audio subclass leaves its play icon visible.
                if (ivThumbnail != null) {
                    final String iconURL = contentItem.getIconPath();
                    ivThumbnail.setVisibility(TextUtils.isEmpty(iconURL) || iconURL.equalsIgnoreCase("null") ? View.GONE : View.VISIBLE);
                }
                if (ivPlayIcon != null && !(this instanceof AudioItemViewHolder)) {
                    ivPlayIcon.setVisibility(contentItem.hasVideo() ? View.VISIBLE : View.GONE);
                }

                if (ivVideoIcon != null) {
                    ivVideoIcon.setVisibility(contentItem.hasVideo() ? View.VISIBLE : View.GONE);
                }
                if (ivGalleryIcon != null) {
                    ivGalleryIcon.setVisibility(contentItem.getMediaCount() > 1 ? View.VISIBLE : View.GONE);
                }
            }
        }

        /**
         * Applies one visibility to every view the holder found, despite the name. It is also
         * called with VISIBLE to undo a placeholder.
         */
        private void hideAllViews(int visibility) {
            if (ivPlayIcon != null) {
                ivPlayIcon.setVisibility(visibility);
            }
            if (tvPhotoCount != null) {
                tvPhotoCount.setVisibility(visibility);
            }
            if (tvTitle != null) {
                tvTitle.setVisibility(visibility);
            }
            if (ivThumbnail != null) {
                ivThumbnail.setVisibility(visibility);
            }
            if (ivVideoIcon != null) {
                ivVideoIcon.setVisibility(visibility);
            }
            if (ivGalleryIcon != null) {
                ivGalleryIcon.setVisibility(visibility);
            }
            if (tvPubDate != null) {
                tvPubDate.setVisibility(visibility);
            }
        }

        @Override
        public void onClick(View v) {
            if (adapterCallbackListener != null && getBindingAdapterPosition() >= 0) {
                Object object = myHomeSectionContentList.get(getBindingAdapterPosition());

                if (object instanceof ContentTable.ContentItem) {
                    ContentTable.ContentItem story = (ContentTable.ContentItem) object;
                    if (story.getSectionID() == -1) {
                        return;
                    }

                    // positionInSection counts the content items directly above this one, stopping
                    // at any other entry and never examining row 0. Placeholders count, because
                    // they are content items too. Example: with a header at 3 and stories at 4, 5
                    // and 6, clicking 6 counts 5 and 4 and reports 2.
                    int positionInSection = 0;

                    for (int i = getBindingAdapterPosition() - 1; i > 0 && myHomeSectionContentList.get(i) instanceof ContentTable.ContentItem; i--) {
                        positionInSection++;
                    }
                    // Media rows report the item itself. Stories report the section id, narrowed
                    // to int, together with the index within the section.
                    if (getItemViewType() == RowType.MEDIA_ITEM) {
                        adapterCallbackListener.onMediaItemClicked(story);
                    } else {
                        adapterCallbackListener.onStoryClicked((int) story.getSectionID(), positionInSection);
                    }
                }
            }
        }
    }

    /**
     * Section title row. Only the "more" text and arrow respond to clicks, reporting the section
     * through onSectionClicked.
     */
    public class SectionHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final AppCompatTextView tvSectionTitle;
        private final AppCompatTextView tvParentSectionTitle;
        private final AppCompatTextView tvMore;
        private final AppCompatImageView ivMore;

        public SectionHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            tvSectionTitle = itemView.findViewById(R.id.tvSectionName);
            tvParentSectionTitle = itemView.findViewById(R.id.tvParentSectionName);
            tvMore = itemView.findViewById(R.id.tvMore);
            ivMore = itemView.findViewById(R.id.ivMore);
            UIUtils.setAppColor(ivMore);
        }

        public void bindViewHolder(SectionHandler.NewsSection section) {
            tvSectionTitle.setText(section.mLabel);
            final String mParentLabel = section.mParentLabel;
            // Without a parent label, the title is centered vertically on its own. With one, the
            // title moves to the top and the parent label is shown.
            if (TextUtils.isEmpty(mParentLabel)) {
                tvSectionTitle.setGravity(Gravity.CENTER_VERTICAL);
                tvParentSectionTitle.setVisibility(View.GONE);
            } else {
                tvSectionTitle.setGravity(Gravity.TOP);
                tvParentSectionTitle.setVisibility(View.VISIBLE);
                tvParentSectionTitle.setText(mParentLabel);
            }
            tvMore.setOnClickListener(this);
            ivMore.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Clicks are ignored at row 0 as well as when the holder has no position.
            if (adapterCallbackListener != null && getBindingAdapterPosition() > 0) {
                Object obj = myHomeSectionContentList.get(getBindingAdapterPosition());
                if (obj instanceof SectionHandler.NewsSection) {
                    adapterCallbackListener.onSectionClicked((SectionHandler.NewsSection) obj);
                }
            }
        }
    }

    /**
     * Section row with a preview image, where the whole row is clickable.
     */
    public class OtherSectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final AppCompatTextView tvSectionTitle;
        private final AppCompatTextView tvParentSectionTitle;
        private final AppCompatImageView ivPreviewImage;

        public OtherSectionViewHolder(@NonNull View itemView) {
            super(itemView);
            ivPreviewImage = itemView.findViewById(R.id.ivPreviewImage);
            tvSectionTitle = itemView.findViewById(R.id.tvSectionName);
            tvParentSectionTitle = itemView.findViewById(R.id.tvParentSectionName);
            AppCompatImageView ivMore = itemView.findViewById(R.id.ivMore);
            UIUtils.setAppColor(ivMore);
        }

        public void bindViewHolder(SectionHandler.NewsSection section) {
            // Without an icon URL the app icon is shown, which also replaces a recycled row's
            // previous image.
            if (!TextUtils.isEmpty(section.mIconUrl)) {
                Glide.with(ivPreviewImage).load(section.mIconUrl).into(ivPreviewImage);
            } else {
                ivPreviewImage.setImageResource(R.drawable.app_icon);
            }
            tvSectionTitle.setText(section.mLabel);
            final String mParentLabel = section.mParentLabel;
            if (TextUtils.isEmpty(mParentLabel)) {
                tvSectionTitle.setGravity(Gravity.CENTER_VERTICAL);
                tvParentSectionTitle.setVisibility(View.GONE);
            } else {
                tvSectionTitle.setGravity(Gravity.TOP);
                tvParentSectionTitle.setVisibility(View.VISIBLE);
                tvParentSectionTitle.setText(mParentLabel);
            }
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (adapterCallbackListener != null && getBindingAdapterPosition() > 0) {
                Object obj = myHomeSectionContentList.get(getBindingAdapterPosition());
                if (obj instanceof SectionHandler.NewsSection) {
                    adapterCallbackListener.onOtherSectionClicked((SectionHandler.NewsSection) obj);
                }
            }
        }
    }

    /**
     * Section row for a live stream whose button follows the player. It observes
     * AudioPlayerViewModel, so the button updates while the row is shown.
     */
    public class LiveAudioSectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, Observer {
        private final AppCompatTextView tvSectionTitle;
        private final AppCompatTextView tvParentSectionTitle;
        private final AppCompatImageView ivPreviewImage;
        private final AppCompatImageView ivPlayPause;

        public LiveAudioSectionViewHolder(@NonNull View itemView) {
            super(itemView);
            ivPreviewImage = itemView.findViewById(R.id.ivPreviewImage);
            tvSectionTitle = itemView.findViewById(R.id.tvSectionName);
            tvParentSectionTitle = itemView.findViewById(R.id.tvParentSectionName);
            ivPlayPause = itemView.findViewById(R.id.ivPlayPause);
            UIUtils.setAppColor(ivPlayPause);
        }

        public void bindViewHolder(SectionHandler.NewsSection section) {
            // The holder follows the player while it shows a row; onViewRecycled lets it go.
            AudioPlayerViewModel.getInstance().addObserver(this);
            if (!TextUtils.isEmpty(section.mIconUrl)) {
                Glide.with(ivPreviewImage).load(section.mIconUrl).into(ivPreviewImage);
            } else {
                ivPreviewImage.setImageResource(R.drawable.app_icon);
            }
            tvSectionTitle.setText(section.mLabel);
            final String mParentLabel = section.mParentLabel;
            if (TextUtils.isEmpty(mParentLabel)) {
                tvSectionTitle.setGravity(Gravity.CENTER_VERTICAL);
                tvParentSectionTitle.setVisibility(View.GONE);
            } else {
                tvSectionTitle.setGravity(Gravity.TOP);
                tvParentSectionTitle.setVisibility(View.VISIBLE);
                tvParentSectionTitle.setText(mParentLabel);
            }
            itemView.setOnClickListener(this);
            // The button shows the equalizer when the player's current item id matches this
            // section's URL.
            updatePlayButton(ivPlayPause, section.mUrl);
        }

        @Override
        public void onClick(View v) {
            // Live audio sections report through the same callback as other sections.
            if (adapterCallbackListener != null && getBindingAdapterPosition() > 0) {
                Object obj = myHomeSectionContentList.get(getBindingAdapterPosition());
                if (obj instanceof SectionHandler.NewsSection) {
                    adapterCallbackListener.onOtherSectionClicked((SectionHandler.NewsSection) obj);
                }
            }
        }

        @Override
        public void update(Observable o, Object arg) {
            // Re-reads the section at the current position rather than keeping the bound one, so a
            // moved row reflects its new entry.
            if (o instanceof AudioPlayerViewModel) {
                int pos = getBindingAdapterPosition();
                // a holder whose row was just removed has no position
                if (pos < 0 || pos >= myHomeSectionContentList.size()) {
                    return;
                }
                Object obj = myHomeSectionContentList.get(pos);
                if (obj instanceof SectionHandler.NewsSection) {
                    SectionHandler.NewsSection section = (SectionHandler.NewsSection) obj;
                    updatePlayButton(ivPlayPause, section.mUrl);
                }
            }
        }
    }

    /**
     * Ad cell whose root view is the FrameLayout that the banner goes into. The cast in the
     * constructor fails for any other root.
     */
    public class BannerAdViewHolder extends RecyclerView.ViewHolder {
        private final FrameLayout adContainer;

        public BannerAdViewHolder(@NonNull View itemView) {
            super(itemView);
            adContainer = (FrameLayout) itemView;
        }

        public void bindViewHolder() {
            // ad views are filled in by onAdContainerReady, which then refreshes the adapter
            if (arrBannerAdViews != null && adContainer.findViewWithTag("AD") == null) {
                // A cell that already holds a tagged ad keeps it. Otherwise it takes slot
                // nextAdIndex, or slot 0 if that slot is still empty. With both empty, the cell
                // stays blank until a later rebind.
                View view = arrBannerAdViews[nextAdIndex];
                if (view == null && nextAdIndex > 0) {
                    nextAdIndex = 0;
                    view = arrBannerAdViews[nextAdIndex];
                }

                if (view != null) {
                    // Anything that is not a Facebook AdView is treated as the other kind and
                    // fills the cell. A Facebook banner gets a fixed 320 by 50 dp, which is 640 by
                    // 100 px at density 2.0.
                    final boolean isDfpAd = !(view instanceof AdView);

                    int width = isDfpAd ? ViewGroup.LayoutParams.MATCH_PARENT : (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, mContext.getResources().getDisplayMetrics());
                    int height = isDfpAd ? ViewGroup.LayoutParams.MATCH_PARENT : (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mContext.getResources().getDisplayMetrics());
                    Log.d("MF", "Load " + (isDfpAd ? "dfp" : "facebook") + " banner ad");

                    // The tag lets a later bind of this cell see that it already holds an ad.
                    view.setTag("AD");
                    if (adContainer.getChildCount() > 0) {
                        adContainer.removeAllViews();
                    }
                    // A view has only one parent at a time. If this view still sits in another
                    // cell, addView throws, the catch logs it, and this cell stays empty.
                    try {
                        adContainer.addView(view);

                        // The size is written into whichever of the two parameter types the view
                        // carries after being added.
                        if (view.getLayoutParams() instanceof GridLayoutManager.LayoutParams) {
                            GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
                            params.height = height;
                            params.width = width;
                            view.setLayoutParams(params);
                        } else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                            params.height = height;
                            params.width = width;
                            view.setLayoutParams(params);
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Slots are handed out in bind order and wrap around. With three slots,
                    // successive cells take slots 0, 1, 2, then 0 again.
                    nextAdIndex++;
                    if (nextAdIndex == arrBannerAdViews.length) {
                        nextAdIndex = 0;
                    }
                }
            }
        }
    }

    public class MediaItemViewHolder extends StoryViewHolder {

        public MediaItemViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public class FeatureStoryViewHolder extends StoryViewHolder {

        public FeatureStoryViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public class SmallStoryViewHolder extends StoryViewHolder {

        public SmallStoryViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * No row type in onCreateViewHolder creates this holder. StoryViewHolder leaves its play icon
     * out of the video rule.
     */
    public class AudioItemViewHolder extends StoryViewHolder {

        public AudioItemViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Current conditions plus a horizontal hourly forecast that scrolls back to its first hour
     * when bound.
     */
    public class WeatherViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final AppCompatImageView ivWeatherThumbnail;
        private final AppCompatTextView tvLocation;
        private final AppCompatTextView tvConditionText;
        private final AppCompatTextView tvTemperature;
        private final AppCompatTextView tvMinMaxTemp;
        private final RecyclerView rvHourlyForecast;
        private long lastAutoScrollTimestamp = 0;

        public WeatherViewHolder(@NonNull View itemView) {
            super(itemView);

            ivWeatherThumbnail = itemView.findViewById(R.id.ivWeatherThumbnail);
            tvLocation = itemView.findViewById(R.id.tvLocation);
            tvConditionText = itemView.findViewById(R.id.tvConditionText);
            tvTemperature = itemView.findViewById(R.id.tvTemperature);
            tvMinMaxTemp = itemView.findViewById(R.id.tvMinMaxTemp);
            rvHourlyForecast = itemView.findViewById(R.id.rvHourlyForecast);
            rvHourlyForecast.setHasFixedSize(true);
            // The forecast lays out from its end, so the scroll to position 0 travels across the
            // hours.
            SmoothScrollLinearLayoutManager layoutManager = new SmoothScrollLinearLayoutManager(rvHourlyForecast.getContext());
            layoutManager.setStackFromEnd(true);
            rvHourlyForecast.setLayoutManager(layoutManager);
            itemView.setOnClickListener(this);
            rvHourlyForecast.setClickable(true);
            // Taps on the forecast strip open the weather section, like the rest of the row.
            rvHourlyForecast.setOnClickListener(this);
        }

        public void bindViewHolder(int pos) {
            Object object = myHomeSectionContentList.get(pos);
            if (object instanceof SectionHandler.NewsSection) {
                SectionHandler.NewsSection section = (SectionHandler.NewsSection) object;
                final Object extraInfo = section.mExtraInfo;
                if (extraInfo instanceof Weather.WeatherInfo) {
                    final Weather.WeatherInfo weatherInfo = (Weather.WeatherInfo) extraInfo;

                    Glide.with(ivWeatherThumbnail).load(weatherInfo.currentWeatherInfo.weatherIconUrl).into(ivWeatherThumbnail);

                    tvTemperature.setText(String.format("%s°", weatherInfo.currentWeatherInfo.tempF));
                    tvConditionText.setText(weatherInfo.currentWeatherInfo.weatherDesc);
                    tvLocation.setText(weatherInfo.currentWeatherInfo.location);
                    // The low and high temperatures are shown as "low° / high°", each value as
                    // given.
                    tvMinMaxTemp.setText(String.format("%s° / %s°", weatherInfo.currentWeatherInfo.tempLow, weatherInfo.currentWeatherInfo.tempHigh));

                    // A new forecast adapter is made on every bind, with this holder passed in.
                    HourlyForecastViewAdapter hourlyForecastViewAdapter = new HourlyForecastViewAdapter(weatherInfo.hourWeathers, WeatherViewHolder.this);
                    rvHourlyForecast.setAdapter(hourlyForecastViewAdapter);
                    // The animation runs at most once per two minutes per holder. A bind within
                    // two minutes of the last animated scroll jumps straight to the start;
                    // otherwise a smooth scroll starts 100 ms later and records its time. Example:
                    // rebound 90 seconds after an animation, it jumps; rebound three minutes
                    // after, it animates again.
                    if (lastAutoScrollTimestamp != 0 && new Date().getTime() - lastAutoScrollTimestamp <= DateUtils.MINUTE_IN_MILLIS * 2) {
                        rvHourlyForecast.scrollToPosition(0);
                    } else {
                            rvHourlyForecast.postDelayed(() -> {
                                rvHourlyForecast.smoothScrollToPosition(0);
                                lastAutoScrollTimestamp = new Date().getTime();
                            }, 100);
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Casts the entry straight to NewsSection, and ignores row 0 and a missing position.
            if (adapterCallbackListener != null && getBindingAdapterPosition() > 0) {
                Object object = myHomeSectionContentList.get(getBindingAdapterPosition());
                adapterCallbackListener.onWeatherSectionClicked((SectionHandler.NewsSection) object);
            }
        }

        /**
         * Horizontal, not reversed, with a slower smooth scroll.
         */
        public class SmoothScrollLinearLayoutManager extends LinearLayoutManager {

            public SmoothScrollLinearLayoutManager(Context context) {
                super(context, HORIZONTAL, false);
            }

            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        return super.computeScrollVectorForPosition(targetPosition);
                    }

                    // time in milliseconds to scroll one pixel
                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // 150 ms per inch of travel. At 320 dpi that is about 0.47 ms per pixel,
                        // so 1000 px take about 470 ms, slower than LinearSmoothScroller's
                        // default.
                        return 150f / displayMetrics.densityDpi;
                    }
                };

                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }
        }
    }

    /**
     * Favorite stations strip. Its adapter and observer are made once per holder and reused across
     * binds.
     */
    public class StationsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, MyStationsAdapter.MyStationsAdapterCallback{
        private final AppCompatTextView tvSectionTitle;
        private final RecyclerView rvMyStations;
        private final MyStationsAdapter myStationsAdapter;
        private final Observer myStationsObserver;

        public StationsViewHolder(@NonNull View itemView) {
            super(itemView);

            tvSectionTitle = itemView.findViewById(R.id.tvSectionName);
            AppCompatTextView tvMore = itemView.findViewById(R.id.tvMore);
            AppCompatImageView ivMore = itemView.findViewById(R.id.ivMore);
            UIUtils.setAppColor(ivMore);
            tvMore.setOnClickListener(this);
            ivMore.setOnClickListener(this);

            rvMyStations = itemView.findViewById(R.id.rvMyStations);
            rvMyStations.setHasFixedSize(true);

            myStationsAdapter = new MyStationsAdapter(this);
            myStationsAdapter.setLayoutResId(R.layout.my_home_station_item);

            // Rebuilds the list only for the "MyStations" notification and ignores every other
            // argument.
            myStationsObserver = (observable, o) -> {
                if(o instanceof String && o.equals("MyStations")){
                    setMyStationsList();
                    myStationsAdapter.notifyDataSetChanged();
                }
            };
        }

        /**
         * Each bind refreshes the title and the list, and reattaches the same adapter.
         */
        public void bindViewHolder(SectionHandler.NewsSection section){
            tvSectionTitle.setText(section.mLabel);
            setMyStationsList();

            rvMyStations.setAdapter(myStationsAdapter);

            // Added once however often the row is bound; onViewRecycled lets them go.
            StationsModel.getInstance().addObserver(myStationsObserver);
            AudioPlayerViewModel.getInstance().addObserver(myStationsAdapter);
        }

        /**
         * Favorites plus one trailing Station with whiz id -1, so the strip always ends with that
         * extra entry, even with no favorites.
         */
        private void setMyStationsList(){
            final ArrayList<Station> myHomeStationsList = StationsModel.getInstance().getFavoriteStationsList();
            Station emptyStation = new Station();
            emptyStation.setWhizId(-1);
            myHomeStationsList.add(emptyStation);
            myStationsAdapter.setData(myHomeStationsList);
        }

        /**
         * Both the "more" text and the arrow lead to the stations screen; the row itself has no
         * listener.
         */
        @Override
        public void onClick(View v) {
            if(adapterCallbackListener != null){
                adapterCallbackListener.onStationsSectionClicked();
            }
        }

        /**
         * Forwarded unchanged from MyStationsAdapter, as is the add-station tap below.
         */
        @Override
        public void onStartStation(Station station) {
            adapterCallbackListener.onStationItemClicked(station);
        }

        @Override
        public void onAddStationButtonClicked() {
            adapterCallbackListener.onAddStationButtonClicked();
        }
    }

    /**
     * Shows the equalizer animation when the player's current media id equals this row's URL,
     * running while playing and stopped while paused. Any other case shows the plain play icon.
     * mutate() gives each row its own animation state, so starting one row's animation does not
     * drive another row's drawable.
     */
    private void updatePlayButton(AppCompatImageView ivPlayPause, String audioUrl) {
        boolean isPlayingStream = false;
        MediaMetadataCompat mediaMetadataCompat = AudioPlayerViewModel.getInstance().getCurrentMediaMetadata();
        if (mediaMetadataCompat != null && audioUrl.equals(mediaMetadataCompat.getDescription().getMediaId())) {
            isPlayingStream = true;
            AnimationDrawable animation = (AnimationDrawable)
                    ResourcesCompat.getDrawable(ivPlayPause.getResources(),
                            R.drawable.audio_equalizer_animation_drawable,
                            ivPlayPause.getContext().getTheme()).mutate();
            ivPlayPause.setImageDrawable(animation);
            if (AudioPlayerViewModel.getInstance().isPlaying()) {
                animation.start();
            } else {
                animation.stop();
            }
        }
        if (!isPlayingStream) {
            ivPlayPause.setImageResource(R.drawable.ic_play_circle_outline_24);
        }
    }
}
