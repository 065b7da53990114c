/*
 * Feeds a RecyclerView with audio content rows mixed with banner ad rows, and turns taps on a
 * row's audio segments into play, download, remove or cancel requests sent through
 * AdapterCallback. The constructor copies the current section's content list and inserts Integer
 * ad markers into that same list. It then requests banner ads and registers with
 * AudioPlayerViewModel, so each player notification rebinds every row. Row type is decided by
 * element class: ContentItem rows bind a title, a date and one control row per media segment, and
 * every other element binds a banner. Ad views arrive asynchronously through onAdContainerReady
 * into a fixed-size array, and banner holders draw from it in rotation using the shared
 * nextAdIndex cursor.
 */
package com.calvabex.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.facebook.ads.AdView;
import com.calvabex.ads.AdUtils;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.database.AudioDownloadsTable;
import com.calvabex.database.ContentTable;
import com.calvabex.database.MediaItem;
import com.calvabex.mflib_common.R;
import com.calvabex.model.AdProperties;
import com.calvabex.model.SectionContentModel;
import com.calvabex.presenter.onAdContainerReadyListener;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioSectionAdapter extends RecyclerView.Adapter implements onAdContainerReadyListener, Observer {

    /**
     * Implemented by the host. This adapter calls the first four methods from segment taps and
     * popup menu choices, passing the segment index read from the tapped view's tag.
     */
    public interface AdapterCallback{
        void playAudio(ContentTable.ContentItem contentItem, int audioIndex);
        void downloadAudio(ContentTable.ContentItem contentItem, int mediaIndex);
        void deleteDownloadedAudio(String audioUrl);
        void cancelAudioDownload(String audioUrl);
        RecyclerView getRecyclerView();
    }

    /**
     * getItemViewType only produces AUDIO_ITEM and AD_CELL, and returns UNKNOWN for positions
     * outside the list. The switch statements below match on the literal values 2 and 3, so these
     * constants must keep those values.
     */
    @IntDef({RowType.UNKNOWN, RowType.AUDIO_ITEM,RowType.AD_CELL, RowType.NATIVE_AD_CELL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface RowType {
        int UNKNOWN = 0;
        int AUDIO_ITEM=2;
        int AD_CELL = 3;
        int NATIVE_AD_CELL = 4;
    }

    private final Context mContext;
    private final AdapterCallback adapterCallback;

    /**
     * Holds ContentTable.ContentItem elements for audio rows and Integer RowType.AD_CELL markers
     * inserted by setupBannerAds; an index into this list is an adapter position.
     */
    private final ArrayList<Object> audioItems;
    private final boolean mUseBGimage;
    private final boolean bgIsDark;
    /**
     * One slot per requested banner, filled in arrival order by onAdContainerReady; null when no
     * ads were requested.
     */
    private View[] arrBannerAdViews;
    /**
     * Rotating cursor into arrBannerAdViews shared by every banner holder, so which ad a row shows
     * depends on bind order, not on its position.
     */
    private int nextAdIndex=0;

    public AudioSectionAdapter(Context context, AdapterCallback adapterCallbackListener){
        this.mContext = context;
        this.adapterCallback = adapterCallbackListener;
        this.audioItems = new ArrayList<>();
        this.audioItems.addAll(SectionContentModel.getInstance().getContentList());
        this.mUseBGimage = context.getResources().getBoolean(R.bool.use_section_front_background_image);
        this.bgIsDark = context.getResources().getBoolean(R.bool.section_front_background_image_is_dark);

        // Must run after audioItems is filled, because ad placement is bounded by the list length
        // and the markers go into this list.
        setupBannerAds();

        // From here on, update() rebinds all rows whenever the player view model notifies.
        AudioPlayerViewModel.getInstance().addObserver(this);
    }


    /**
     * Inserts ad markers into audioItems and requests at most five banners. The section's own ad
     * JSON settings win over the app-wide config, and resource defaults apply when both are empty.
     * A non-numeric frequency or start row throws inside the try and is only logged, and the array
     * is then sized by whatever adsCount had reached.
     */
    private void setupBannerAds() {
        SectionHandler.NewsSection section = SectionContentModel.getInstance().getSection();
        int adsCount = 0;
        try {
            //Now check the ad frequency and start row number to add ads at the specified locations
            //Ad frequency is important parameter. If its value is less then or equal to 0 then don't add ads
            AdProperties sectionAdProperties;
            if (section != null && !TextUtils.isEmpty(section.mBannerAdJson)) {
                sectionAdProperties = new AdProperties(section.mBannerAdJson);
            } else {
                sectionAdProperties = new AdProperties("");
            }

            AdProperties configAdProperties;
            String adInfo;
            if (TextUtils.isEmpty(AppConfig.getBannerAds())) {
                adInfo = "";
                configAdProperties = new AdProperties(adInfo);
            } else {
                configAdProperties = new AdProperties(AppConfig.getBannerAds());
            }

            String adFrequency;
            if (!TextUtils.isEmpty(sectionAdProperties.getSectionInlineFreq())) {
                adFrequency = sectionAdProperties.getSectionInlineFreq();
            } else {
                adFrequency = configAdProperties.getSectionInlineFreq();
            }

            //Ad frequency should be greater than zero, so that we can add ads
            int adFreq;
            // adFreq is a spacing in list positions that counts the ad row itself; zero or a
            // negative value disables ads.
            if (!TextUtils.isEmpty(adFrequency)) {
                adFreq = Integer.parseInt(adFrequency);
            } else {
                adFreq = mContext.getResources().getInteger(R.integer.adFrequency);
            }

            //If ad freq is greater than zero then insert ad rows into the audio item list
            if (adFreq > 0) {
                String startRow;
                if (TextUtils.isEmpty(sectionAdProperties.getSectionInlineStartRow())) {
                    startRow = configAdProperties.getSectionInlineStartRow();
                } else {
                    startRow = sectionAdProperties.getSectionInlineStartRow();
                }
                int nextAdLocation = (TextUtils.isEmpty(startRow)) ? mContext.getResources().getInteger(R.integer.firstAdRowNumber) : Integer.parseInt(startRow);
                // A start row of zero or less, or one at or past the end, skips this first marker,
                // but the loop below still steps forward from it. For example, start row 0 with
                // frequency 4 puts the first ad at 4.
                if (nextAdLocation > 0 && nextAdLocation < audioItems.size()) {
                    audioItems.add(nextAdLocation, RowType.AD_CELL); //put an ad cell marker at the position where Ad has to be inserted
                    adsCount++;
                }
                // Markers go into the growing list, so each step already counts earlier ad rows.
                // Example: 10 items, start row 3, frequency 4 gives a marker at 3 (size 11), then
                // at 7 (size 12), then at 11 (size 13). The next value, 15, is not below 13, so
                // the loop stops with three content rows between ads.
                while ((nextAdLocation += adFreq) < audioItems.size()) {
                    audioItems.add(nextAdLocation, RowType.AD_CELL); //put an ad cell marker at the position where Ad has to be inserted
                    adsCount++;
                }

                //Ad locations are set Now initiate banner ads request loading
                adsCount = Math.min(adsCount, 5); //show max 5 ads in section.
                for (int i = 0; i < adsCount; i++) {
                    // Each request is given this adapter as its onAdContainerReadyListener.
                    AdUtils.initBannerAdWaterFall(mContext, section, this, false);
                }
            }

        }catch (Exception ex){ ex.printStackTrace(); }

        arrBannerAdViews = (adsCount > 0)? new View[adsCount] : null;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only viewType 2 (AUDIO_ITEM) gets the audio layout. AD_CELL, and also UNKNOWN, get the
        // banner layout.
        switch (viewType){

            case 2:
                return new AudioItemViewHolder(
                        LayoutInflater.from(parent.getContext()).
                                inflate(R.layout.sf_audio_item, parent, false)
                );
            default:
                return new BannerAdViewHolder(LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.sf_banner_ad_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(position >= 0) {
            // Rows of any other type are left unbound.
            switch (getItemViewType(position)) {
                case 2:
                    AudioItemViewHolder audioItemViewHolder = (AudioItemViewHolder) holder;
                    audioItemViewHolder.bindViewHolder(position);
                    break;
                case 3:
                    Log.d("MF", "Trying to load banner ad: "+nextAdIndex+ " at position: "+position);
                    BannerAdViewHolder bannerAdViewHolder = (BannerAdViewHolder) holder;
                    bannerAdViewHolder.bindViewHolder();
                    break;

            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = RowType.UNKNOWN;
        // Any element that is not a ContentItem, such as the Integer markers from setupBannerAds,
        // maps to AD_CELL.
        if(audioItems != null && position >= 0 && position < audioItems.size()) {
            if(audioItems.get(position) instanceof ContentTable.ContentItem) {
                viewType = RowType.AUDIO_ITEM;
            }else
                viewType = RowType.AD_CELL;
        }
        return viewType;
    }

    @Override
    public int getItemCount() {
        return audioItems.size();
    }

    /**
     * Stores each arriving ad view in the first empty slot and rebinds the whole list so empty
     * banner rows can pick it up. Once every slot is filled, further views are not stored.
     */
    @Override
    public void onAdContainerReady(View adView) {
        //Add the ready ad to the first empty slot. Call notifyDataSetChanged if the ad is added else return.
        for(int i=0; i< arrBannerAdViews.length; i++){
            if(arrBannerAdViews[i] == null){
                arrBannerAdViews[i] = adView;
                notifyDataSetChanged();
                return;
            }
        }

    }

    /**
     * Binds one content item: thumbnail, title, publish date and a control row per media segment.
     * It is also the click listener for every segment row and download icon it binds.
     */
    public class AudioItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private AppCompatImageView ivThumbnail;
        private AppCompatTextView tvTitle, tvPubDate;
        private LinearLayoutCompat segmentsLayout;

        public AudioItemViewHolder(@NonNull View itemView) {
            super(itemView);
            ivThumbnail = itemView.findViewById(R.id.ivThumbnail);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvPubDate = itemView.findViewById(R.id.tvPubDate);
            segmentsLayout = itemView.findViewById(R.id.segmentsLayout);
        }

        public void bindViewHolder(int position){
            // Reached only for AUDIO_ITEM positions, so the element at this position is a
            // ContentItem.
            ContentTable.ContentItem item =  (ContentTable.ContentItem) audioItems.get(position);

            String thumbnailPath = item.getIconPath();
            // A missing path or the literal text "null" first clears any pending Glide load on the
            // recycled view, so an image from an earlier item cannot arrive after the app icon is
            // set.
            if(TextUtils.isEmpty(thumbnailPath) || thumbnailPath.equalsIgnoreCase("null")) {
                Glide.with(ivThumbnail).clear(ivThumbnail);
                ivThumbnail.setImageResource(R.drawable.app_icon);
            } else
                Glide.with(ivThumbnail).load(thumbnailPath).into(ivThumbnail);

            String title = Utils.stripHTMLTags(item.getTitle());
            tvTitle.setText(title);


            // The modified pub date is preferred. A plain pub date is converted to local time
            // only when a time zone is configured and the section has no mUrl.
            Timestamp pubDate = item.getModifiedPubDate();
            if (pubDate == null){
                pubDate = item.getPubDate();
                if (pubDate != null) {
                    String timeZone = AppConfig.getTimeZone();
                    SectionHandler.NewsSection section = SectionHandler.getSection( item.getSectionID());
                    if (!TextUtils.isEmpty(timeZone) && section != null &&
                            section.mUrl == null) {
                        pubDate = ArticleTimeStamp.convertToLocalTime(pubDate, timeZone);
                    }

                }
            }
            // Rows with neither date show an empty date field.
            tvPubDate.setText(pubDate != null ? ArticleTimeStamp.getTimeStamp(mContext, pubDate, false) : "");

            // Items with several media take their segment rows from the JSON media list. Other
            // items show a single row labelled with the title and pointing at the item URI.
            if (item.getMediaCount() > 1){
                // A recycled holder may carry more segment views than this item needs. Children
                // from index mediaCount - 1 onward are removed; for example, 5 children and 3
                // media remove indexes 2 to 4. addSegment then re-creates any missing child at
                // index 1 or above.
                if (segmentsLayout.getChildCount() > item.getMediaCount()) {
                    int first = item.getMediaCount()-1;
                    //Also remove extras views from segment layout
                    segmentsLayout.removeViews(first, segmentsLayout.getChildCount()- first);
                    Log.d(getClass().getName(), "bindViewHolder: removed views- "+(segmentsLayout.getChildCount()- first));
                }
                try {
                    JSONArray mediaList = new JSONArray(item.getMediaList());
                    // An empty array, or a JSON null as the first entry, adds no segments.
                    // optString yields an empty string for a missing "caption" or "media" key, and
                    // a parse failure is only logged.
                    if (mediaList.length() > 0 && !mediaList.isNull(0)) {
                        for (int i = 0; i < mediaList.length(); i++) {
                            JSONObject segment = mediaList.getJSONObject(i);
                            addSegment(i, segment.optString("caption"), segment.optString("media"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else {
                // Keeps only child 0, which belongs to the leading segment row.
                if (segmentsLayout.getChildCount() > 1)
                    segmentsLayout.removeViews(1, segmentsLayout.getChildCount() - 1);
                addSegment(0, title, item.getUri());
            }
        }

        /**
         * Binds the controls for one segment. For segment 0 the lookups run on segmentsLayout
         * itself and find the first matching views in its tree. Higher positions reuse or inflate
         * the child at that index. Both the row and its download icon carry the segment index as a
         * tag, which onClick reads back as the media index.
         */
        private void addSegment(int position, String segmentName, String mediaUrl){

            ViewGroup segmentView;
            if (position > 0) {
                segmentView = (ViewGroup) segmentsLayout.getChildAt(position);
                // New views are appended, so the index matches position only when segments are
                // bound in increasing order, as bindViewHolder does.
                if (segmentView == null) {
                    Log.d(getClass().getName(), "addSegment() creating segment view");
                    //Create a new view and add it to the parent layout
                    segmentView = (ViewGroup) LayoutInflater.from(itemView.getContext()).inflate(R.layout.sf_audio_segment_item, segmentsLayout, false);
                    //Add this view to the parent layout
                    segmentsLayout.addView(segmentView);
                }else
                    Log.d(getClass().getName(), "addSegment() reusing segment view");
            } else segmentView = segmentsLayout;

            AppCompatImageView ivPlayIcon = segmentView.findViewById(R.id.ivPlayIcon);
            AppCompatTextView tvSegmentName = segmentView.findViewById(R.id.tvSegmentName);
            AppCompatImageView ivDownload = segmentView.findViewById(R.id.ivDownload);

            tvSegmentName.setText(Utils.stripHTMLTags(segmentName));

            UIUtils.setAppColor(ivPlayIcon);
            UIUtils.setAppColor(ivDownload);

            segmentView.setTag(position);
            segmentView.setOnClickListener(this);

            ivDownload.setTag(position);
            ivDownload.setOnClickListener(this);

            AudioDownloadsTable.AudioDownloadItem downloadedItem = AudioDownloadsModel.getInstance().getDownloadInfo(mediaUrl);
            // Three states: no download record shows the download icon, a positive timestamp means
            // finished, and a record with a timestamp of zero or less counts as in progress and
            // shows the cancel icon.
            ivDownload.setImageResource(downloadedItem == null ? R.drawable.ic_download :
                    (downloadedItem.getDownloadTimestamp() > 0? R.drawable.ic_download_done : R.drawable.ic_action_cancel_download));

            updatePlayButton(ivPlayIcon, mediaUrl);
        }

        @Override
        public void onClick(View v) {
            // A negative binding position means the holder no longer represents a row, so the tap
            // is ignored.
            if (adapterCallback == null || getBindingAdapterPosition() < 0)
                return;
            Object object = audioItems.get(getBindingAdapterPosition());
            if(object instanceof ContentTable.ContentItem){
                ContentTable.ContentItem contentItem = (ContentTable.ContentItem) object;
                if (v.getTag() != null) {
                    int mediaIndex = (int) v.getTag();
                    //Get item info
                    MediaItem mediaItem = MediaItem.fromJsonArray(contentItem.getMediaList(), mediaIndex);

                    //Check which view is clicked and take appropriate action
                    if (v.getId() == R.id.ivDownload && mediaItem != null) {
                        // The popup offers the single action that matches the same three download
                        // states used for the icon in addSegment.
                        AudioDownloadsTable.AudioDownloadItem downloadedItem = AudioDownloadsModel.getInstance().getDownloadInfo(mediaItem.getMediaUrl());
                        //Show popup menu with default option for this download
                        PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
                        if (downloadedItem == null) {
                            popupMenu.getMenu().add("Download");
                            popupMenu.setOnMenuItemClickListener(item -> {
                                adapterCallback.downloadAudio(contentItem, mediaIndex);
                                return true;
                            });
                            popupMenu.show();

                        } else if (downloadedItem.getDownloadTimestamp() > 0) {
                            popupMenu.getMenu().add("Remove Download");
                            popupMenu.setOnMenuItemClickListener(item -> {
                                adapterCallback.deleteDownloadedAudio(mediaItem.getMediaUrl());
                                return true;
                            });
                            popupMenu.show();
                        } else {
                            popupMenu.getMenu().add("Cancel Download");
                            popupMenu.setOnMenuItemClickListener(item -> {
                                adapterCallback.cancelAudioDownload(mediaItem.getMediaUrl());
                                return true;
                            });
                            popupMenu.show();
                        }
                    }else{
                        //Play the audio only if its media url is valid
                        String mediaUrl = null;
                        if (contentItem.getMediaCount() > 0) {
                            try {
                                JSONArray mediaList = new JSONArray(contentItem.getMediaList());
                                if (mediaList.length() > mediaIndex && !mediaList.isNull(mediaIndex)) {
                                    JSONObject segment = mediaList.getJSONObject(mediaIndex);
                                    mediaUrl = segment.optString("media");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else
                            mediaUrl = contentItem.getUri();

                        if(TextUtils.isEmpty(mediaUrl)){
                            Toast.makeText(v.getContext(), "Unexpected error occurred!", Toast.LENGTH_LONG).show();
                        }else
                            adapterCallback.playAudio(contentItem, mediaIndex);
                    }
                }
            }
        }
    }

    /**
     * Shows one banner from arrBannerAdViews inside its FrameLayout container.
     */
    public class BannerAdViewHolder extends RecyclerView.ViewHolder {

        private FrameLayout adContainer;

        public BannerAdViewHolder(@NonNull View itemView) {
            super(itemView);
            adContainer = itemView.findViewById(R.id.adContainer);
        }

        public void bindViewHolder(){
            // A container that already holds an ad keeps it on rebind, so only empty containers
            // advance the cursor.
            if (arrBannerAdViews != null && adContainer.getChildCount() == 0) {

                View adView = arrBannerAdViews[nextAdIndex];

                // When the cursor lands on a slot that is still empty, it restarts from slot 0. If
                // that slot is empty too, the row stays blank until onAdContainerReady triggers
                // another rebind.
                if(adView == null && nextAdIndex > 0){
                    nextAdIndex = 0; //reinitialize
                    adView = arrBannerAdViews[nextAdIndex];
                }

                if(adView != null){

                    int adWidth = -1, adHeight = -1;
                    if(adView instanceof  AdView) { //Facebook adView type
                        Log.d("MF", "Load facebook banner ad");
                        // Facebook banners get a fixed 320 by 50 dp size converted to pixels.
                        // Other ad views use -1, the MATCH_PARENT value, for both sides.
                        adWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, mContext.getResources().getDisplayMetrics());
                        adHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mContext.getResources().getDisplayMetrics());

                    }else { //Else DFP type

                        Log.d("MF", "Load dfp banner ad");
                        adWidth = -1;
                        adHeight = -1;
                    }
                    try {
                        // A view can have only one parent, so an ad already shown in another row's
                        // container is detached first. With more markers than slots, the same ad
                        // moves between rows as they bind.
                        if (adView.getParent() != null)
                            ((ViewGroup) adView.getParent()).removeView(adView);
                        adContainer.addView(adView);
                        // Sizes are set after addView, so they update the layout params the
                        // container now holds.
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) adView.getLayoutParams();
                        params.height = adHeight;
                        params.width = adWidth;
                        adView.setLayoutParams(params);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Advances and wraps the shared cursor; with 3 slots it goes 0, 1, 2, 0.
                    nextAdIndex++;
                    if(nextAdIndex == arrBannerAdViews.length)
                        nextAdIndex = 0;
                }
            }
        }
    }

    /**
     * Shows an animated equalizer when mediaUrl equals the media ID of the player's current
     * metadata, and the plain play icon otherwise.
     */
    private void updatePlayButton(AppCompatImageView ivPlayIcon, String mediaUrl){
        //If this media url is currently active audio i.e. queued or playing then show equalizer
        boolean isCurrentItem = false;
        MediaMetadataCompat mediaMetadataCompat = AudioPlayerViewModel.getInstance().getCurrentMediaMetadata();
        if (mediaMetadataCompat != null && mediaUrl.equals(mediaMetadataCompat.getDescription().getMediaId())) {
            isCurrentItem = true;
            // mutate() gives this drawable its own state, so starting or stopping it does not
            // affect other rows using the same resource. The casts below rely on this resource
            // being an AnimationDrawable.
            Drawable drawable = ResourcesCompat.getDrawable(ivPlayIcon.getResources(),R.drawable.audio_equalizer_animation_drawable, ivPlayIcon.getContext().getTheme()).mutate();
            ivPlayIcon.setImageDrawable(drawable);

            //Run the equalizer animation only while the player is playing
            if (AudioPlayerViewModel.getInstance().isPlaying()) {
                ((AnimationDrawable) drawable).start();
            } else {
                ((AnimationDrawable) drawable).stop();
            }
        }
        if(!isCurrentItem)
            ivPlayIcon.setImageResource(R.drawable.ic_play_circle_outline_24);
    }

    /**
     * Any notification from AudioPlayerViewModel rebinds every row. This refreshes the play icons
     * and also lets empty banner holders look for a slot again.
     */
    @Override
    public void update(Observable o, Object arg) {
        if(o instanceof  AudioPlayerViewModel){
            notifyDataSetChanged();
        }
    }
}
