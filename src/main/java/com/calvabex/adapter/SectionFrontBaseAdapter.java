/*
 * Binds a section's content items to list rows and places three kinds of ads among them: up to
 * five pooled banner views, one prefetched DFP or Facebook native ad, and Nativo placements. The
 * count it reports is in rows, not items. The constructor works out the row count, reads the
 * banner start row and frequency, starts five banner waterfalls and prefetches a native ad. Banner
 * waterfalls report back through onAdContainerReady and Nativo through the NtvSectionAdapter
 * callbacks; both paths call notifyDataSetChanged so visible rows rebind. getView passes each row
 * to insertAdIfRequired, which picks a feature or standard layout, puts a banner on configured
 * 1-based rows and otherwise tries a native ad in the order DFP, Nativo, Facebook. The same ad
 * views are shared across rows, so each insert first detaches them from their previous parent.
 */
package com.calvabex.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AdView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.calvabex.ads.AdUtils;
import com.calvabex.ads.NativeAdProperties;
import com.calvabex.ads.nativo.NativeLandingPageActivity;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.model.AdProperties;
import com.calvabex.presenter.onAdContainerReadyListener;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.SectionHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.nativo.sdk.NativoSDK;
import net.nativo.sdk.ntvadtype.NtvBaseInterface;
import net.nativo.sdk.ntvcore.NtvAdData;
import net.nativo.sdk.ntvcore.NtvSectionAdapter;

/**
 * getCount returns the number of rows rather than the number of items when sf_columns is above
 * one, so each position passed to getView is a row index.
 */
public class SectionFrontBaseAdapter extends ArrayAdapter<ContentTable.ContentItem> implements
        NtvSectionAdapter,
        onAdContainerReadyListener {

    /**
     * Cached per inflated row via setTag, so a recycled row can be checked for layout type before
     * reuse.
     */
    public static class ViewHolder {
        /**
         * 0 marks a row inflated from the feature layout and 1 one inflated from the standard
         * layout; insertAdIfRequired rejects a recycled view whose type does not match the
         * position.
         */
        private int rowType;
        public TextView desc;
        public TextView title;
        public TextView segmentTitle;
        public ImageView contentType;
        public ImageView downloadIcon;
        public ImageView defaultThumbnail;
        public ImageView playSegmentIcon;
        public TextView photoCount;
        public ImageView photosIcon;
        public ImageView videoIcon;
        public ImageView icon;
        public ImageView shareButton;
        public TextView pubDate;
        /**
         * adLayout, native_ad and adSeperator are the holder fields assigned in this adapter;
         * adLayout's parent is cast to LinearLayout when the banner block is shown or hidden.
         */
        public FrameLayout adLayout;
        public FrameLayout native_ad;
        public View adSeperator;
        public LinearLayout linearLayout;
        public View view;
    }

    /**
     * Pool of banner views filled front to back by onAdContainerReady, one slot per waterfall
     * started in the constructor. Filled slots are never cleared, so the filled slots always form
     * a prefix of the array.
     */
    final private View[] arrBannerAdViews = new View[5];
    /**
     * 1-based row numbers returned by AdUtils.getAdPositions; a standard row at position p gets a
     * banner when p + 1 is in this stack.
     */
    final private Stack<Integer> bannerAdIndices;
    /**
     * Only the value 1 lets the feature row at position 0 show banner slot 0.
     */
    final private int firstBannerAdRowIndex;
    /**
     * A value of zero or below turns banners off on standard rows and hides their banner
     * container.
     */
    final private int bannerAdFrequency;
    /**
     * dfpNativeAd and dfpNativeAdView are set together by populateDfpAdView, and insertDfpNativeAd
     * uses them only when both are non-null.
     */
    private com.google.android.gms.ads.nativead.NativeAd dfpNativeAd;
    private NativeAdView dfpNativeAdView;
    /**
     * Built once per load by populateFacebookNativeAdView and moved between rows; it stays null if
     * the Facebook load fails.
     */
    private View facebookAdView;
    private com.facebook.ads.NativeAd facebookNativeAd;
    private NativeAdProperties nativeAdProperties;

    /**
     * Rotating cursor into arrBannerAdViews, advanced by findNextBannerAdIndex each time a
     * standard row takes a banner.
     */
    private int currentBannerAdIndexInArrAdViews = 0;
    private final ListView mListView;
    private final int listColumnCount;
    /**
     * Computed once in the constructor; later changes to mContentList or useFeatureRow do not
     * change getCount.
     */
    private final int listRowCount;
    private int layoutResId;
    private boolean useFeatureRow;
    private int featureLayoutResId;
    private boolean useCardStyleCells = false;
    private boolean showLockIcon;
    private final String timeZone;
    protected final SectionHandler.NewsSection newsSection;
    protected ArrayList<ContentTable.ContentItem> mContentList;

    public SectionFrontBaseAdapter(Context context,
                                   SectionHandler.NewsSection section,
                                   ArrayList<ContentTable.ContentItem> contentList,
                                   ListView listView,
                                   int layoutResId,
                                   int featureLayoutResId) {

        // Resource id -1 because this adapter never uses ArrayAdapter's own inflation: getView and
        // getCount are both overridden.
        super(context, -1);

        Stack<Integer> adPositions = null;
        int firstAdPosition = -1, adFrequency = -1;

        this.newsSection = section;
        mContentList = contentList;
        mListView = listView;
        listColumnCount = context.getResources().getInteger(R.integer.sf_columns);
        int rowCount = 0;
        this.layoutResId = layoutResId;
        this.featureLayoutResId = featureLayoutResId;
        // A feature row is used only when a feature layout is given and the first item has an icon
        // path, so that the first row has an image to feature.
        if (featureLayoutResId > 0 && mContentList != null && !mContentList.isEmpty()
                && !TextUtils.isEmpty(mContentList.get(0).getIconPath())) {
            useFeatureRow = true;
        } else {
            useFeatureRow = false;
        }

        if (mContentList != null) {
            rowCount = mContentList.size();
            // With one column each item is one row. With more, items are padded up to a multiple
            // of the column count and divided: for example, 7 items in 3 columns pad to 9, which
            // gives 3 rows.
            if (listColumnCount > 1) {
                if (useFeatureRow) {
                    // With two columns and a feature row, one extra cell is counted before
                    // rounding: 5 items become 6, which gives 3 rows; without a feature row, 4
                    // items give 2 rows.
                    if (listColumnCount == 2) { // need to add one null cell.
                        ++rowCount;
                    }
                    while (rowCount % listColumnCount > 0) {
                        ++rowCount;
                    }
                    rowCount /= listColumnCount;
                } else { // increment rowCount so we have full number of rows
                    while (rowCount % listColumnCount > 0) {
                        ++rowCount;
                    }
                    rowCount /= listColumnCount;
                }

            }
        }
        listRowCount = rowCount;


        // canShowLockIcon reads the showLockIcon field, so the remote flag has to be stored first;
        // the second line then narrows it by the section's product code and the login URL.
        showLockIcon = RemoteConfig.getBoolean("ShowLockIcon");
        showLockIcon = showLockIcon && canShowLockIcon(newsSection);

        timeZone = AppConfig.getTimeZone();

        try {
            // Starts five waterfalls, one for each slot in arrBannerAdViews; each finished
            // container comes back through onAdContainerReady on this adapter.
            for (int i = 0; i < 5; i++) {
                AdUtils.initBannerAdWaterFall(getContext(), newsSection, this, false);
            }

            try {
                // For each key, the section's banner JSON wins and the app-wide banner JSON is the
                // fallback; when neither gives a value, the integer resource is used.
                final AdProperties secJson = (newsSection != null && !TextUtils.isEmpty(newsSection.mBannerAdJson)) ?
                        new AdProperties(newsSection.mBannerAdJson) : new AdProperties("");
                final AdProperties appJson = (TextUtils.isEmpty(AppConfig.getBannerAds())) ?
                        new AdProperties("") : new AdProperties(AppConfig.getBannerAds());

                String temp = TextUtils.isEmpty(secJson.getSectionInlineStartRow()) ?
                        appJson.getSectionInlineStartRow() : secJson.getSectionInlineStartRow();

                // Integer.parseInt throws on non-numeric config, which lands in the catch below
                // and resets both values to the resource defaults.
                firstAdPosition = TextUtils.isEmpty(temp) ?
                        context.getResources().getInteger(R.integer.firstAdRowNumber) : Integer.parseInt(temp);

                temp = (TextUtils.isEmpty(secJson.getSectionInlineFreq())) ?
                        appJson.getSectionInlineFreq() : secJson.getSectionInlineFreq();

                adFrequency = !TextUtils.isEmpty(temp) ? Integer.parseInt(temp)
                        : context.getResources().getInteger(R.integer.adFrequency);

            } catch (Exception e) {
                e.printStackTrace();
                // The fallback always uses the resource values for both start row and frequency,
                // even if only one of them failed to parse.
                firstAdPosition = context.getResources().getInteger(R.integer.firstAdRowNumber);
                adFrequency = -1;
                adFrequency = context.getResources().getInteger(R.integer.adFrequency);
            }
            // Positions are computed against the row count, not the item count, so they line up
            // with getView positions.
            adPositions = AdUtils.getAdPositions(firstAdPosition, adFrequency, rowCount);
            nativeAdProperties = NativeAdProperties.getInstance();
            if (newsSection != null) {
                // Section native-ad JSON overrides the shared NativeAdProperties instance; the
                // result decides whether and where native ads go.
                nativeAdProperties = nativeAdProperties.sectionOverride(newsSection.mNativeAdJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        firstBannerAdRowIndex = firstAdPosition;
        bannerAdFrequency = adFrequency;
        bannerAdIndices = adPositions;
        // Must run after nativeAdProperties is assigned, because prefetchDfpNativeAd reads it.
        prefetchDfpNativeAd();
    }

    protected View getParentView() {
        return mListView;
    }

    protected int getListColumnCount() {
        return listColumnCount;
    }

    protected void setUseCardStyleCells(boolean useCardStyle) {
        useCardStyleCells = useCardStyle;
    }

    protected void setRowLayoutResource(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    protected void setFeatureRowLayoutResource(int layoutResId) {
        featureLayoutResId = layoutResId;
        // Unlike the constructor, this also requires the section's mUseFeatureStory flag;
        // listRowCount keeps the value computed from the constructor's decision.
        if (layoutResId > 0 && newsSection.mUseFeatureStory
                && mContentList != null && !mContentList.isEmpty()) {
            useFeatureRow = !TextUtils.isEmpty(mContentList.get(0).getIconPath());
        } else {
            useFeatureRow = false;
        }
    }

    protected boolean shallUseFeatureRow() {
        return useFeatureRow;
    }

    protected String getTimeZone() {
        return timeZone;
    }

    /**
     * Returns true only when the remote flag is on, the section has a product code other than the
     * literal "null", and some login endpoint is configured.
     */
    protected boolean canShowLockIcon(SectionHandler.NewsSection newsSection) {
        boolean show = showLockIcon;
        if (show
                && newsSection != null
                && !TextUtils.isEmpty(newsSection.mProductCode)
                && !newsSection.mProductCode.equalsIgnoreCase("null")) {
            String authUrl = AppConfig.getLoginUrl();
            // When no login URL is set, the endpoint is taken by login type: "piano" uses the
            // authentication URL and "auth0" uses the authorization URL.
            if (TextUtils.isEmpty(authUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
                authUrl = AppConfig.getAuthenticationUrl();
            } else if (TextUtils.isEmpty(authUrl) && !TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
                authUrl = AppConfig.getAuthorizationUrl();
            }
            // A URL equal to the literal text "null" is treated the same as an empty one.
            show = (!TextUtils.isEmpty(authUrl) && !authUrl.equalsIgnoreCase("null"));
        } else {
            show = false;
        }
        return show;
    }

    /**
     * Builds the single DFP native ad view that insertDfpNativeAd later moves into whichever row
     * needs it; the layout follows the card-style setting as it stands at load time.
     */
    private void populateDfpAdView(com.google.android.gms.ads.nativead.NativeAd nativeAd) {
        if (nativeAd == null)
            return;
        try {
            int layoutId = useCardStyleCells ?
                    R.layout.native_ad_timeline
                    : R.layout.native_ad_non_timeline;

            dfpNativeAd = nativeAd;
            dfpNativeAdView = (NativeAdView) View.inflate(getContext(), layoutId, null);

            TextView pubDate = dfpNativeAdView.findViewById(R.id.pubDate);
            // The date slot of the layout is reused to show the sponsored label.
            pubDate.setText("SPONSORED");

            TextView tvHeadline = dfpNativeAdView.findViewById(R.id.title);
            dfpNativeAdView.setHeadlineView(tvHeadline);
            tvHeadline.setText(dfpNativeAd.getHeadline());

            ImageView ivImage = dfpNativeAdView.findViewById(R.id.thumbnail);
            ivImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            dfpNativeAdView.setImageView(ivImage);
            List<NativeAd.Image> images = dfpNativeAd.getImages();
            // Only the first image is shown; an ad with no images keeps the layout's default
            // thumbnail.
            if (images.size() > 0) {
                ivImage.setImageDrawable(images.get(0).getDrawable());
            }
            // setNativeAd goes last so that the headline and image views registered above are
            // bound to the ad.
            dfpNativeAdView.setNativeAd(dfpNativeAd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefetches on phones only, and only when no DFP ad is held yet, so repeated calls do not
     * start a second request.
     */
    private void prefetchDfpNativeAd() {
        if (!MFApp.isPhone()) return;

        if (nativeAdProperties.canInsertAds() && dfpNativeAdView == null && dfpNativeAd == null) {
            final String contentCode = nativeAdProperties.getDfpSectionContentCode();
            if (TextUtils.isEmpty(contentCode)) {
                // With no DFP content code configured, the Facebook native ad is requested
                // directly instead.
                prefetchFacebookNativeAd();
            } else {
                // init and then make request
                AdLoader dfpLoader = new AdLoader.Builder(getContext(), contentCode)
                        .forNativeAd(ad -> {
                            Log.d("DFP Ad:", "DFP native ad loaded");
                            if (ad != null) {
                                // getContext() is cast to Activity here, so the adapter must be
                                // constructed with an Activity context; an ad that arrives after
                                // the activity is destroyed is destroyed rather than shown.
                                Activity activity = (Activity) getContext();
                                if (activity.isDestroyed()) {
                                    ad.destroy();
                                } else {
                                    populateDfpAdView(ad);
                                }
                            }
                        })
                        .withAdListener(new AdListener() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                Log.w("DFP Ad:", "DFP native ad failed to load: " + loadAdError.getCode());
                                // A DFP failure falls through to Facebook, which is the only route
                                // by which a Facebook ad is loaded after a DFP request.
                                prefetchFacebookNativeAd();
                            }

                            @Override
                            public void onAdOpened() {
                                Analytics.logEvent("Advertisement Tapped", "Selection", "Native Ad");
                                FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AdTapped")
                                        .add(FBAnalytics.Param.AD_TYPE, "Native")
                                        .add(FBAnalytics.Param.AD_PROVIDER, "DFP")
                                        .build());
                                Log.d("DFP Ad:", "DFP Native ad opened");
                                super.onAdOpened();
                            }
                        })
                        .build(); // make request
                dfpLoader.loadAd(AdUtils.createDFPAdRequest());
            }
        }
    }

    /**
     * Runs on the load callback and rebuilds facebookAdView. It unregisters the ad from any
     * earlier view first, so one ad is never registered with two views.
     */
    private void populateFacebookNativeAdView() {
        facebookNativeAd.unregisterView();

        int layoutId = useCardStyleCells ?
                R.layout.native_ad_facebook_timeline
                : R.layout.native_ad_facebook_non_timeline;

        facebookAdView = View.inflate(getContext(), layoutId, null);

        TextView tvHeadline = facebookAdView.findViewById(R.id.native_ad_title);
        tvHeadline.setText(facebookNativeAd.getAdvertiserName());
        Button callToActionButton = (Button) facebookAdView.findViewById(R.id.native_ad_call_to_action);
        callToActionButton.setVisibility(
                facebookNativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        callToActionButton.setText(facebookNativeAd.getAdCallToAction());
        ((TextView) facebookAdView.findViewById(R.id.txt_sponsor)).setText(facebookNativeAd.getSponsoredTranslation());
        LinearLayout adChoicesContainer = facebookAdView.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(getContext(), facebookNativeAd, null);
        // The container is cleared before the options view is added, so rebuilding the ad view
        // never stacks two options views.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        // Only the call-to-action button is registered as clickable; the media view is passed to
        // the SDK as a separate argument.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(callToActionButton);

        MediaView nativeAdMedia = facebookAdView.findViewById(R.id.native_ad_media);

        facebookNativeAd.registerViewForInteraction(facebookAdView, nativeAdMedia, clickableViews);
    }

    /**
     * Replaces facebookNativeAd with a new request; the onAdLoaded identity check then drops
     * callbacks from any earlier request.
     */
    private void prefetchFacebookNativeAd() {
        if (!MFApp.isPhone()
                || !nativeAdProperties.canShowFbAds()) return;

        // Instantiate a NativeAd object.
        facebookNativeAd = new com.facebook.ads.NativeAd(getContext(),
                nativeAdProperties.getFbSectionContentPid());
        // MediaCacheFlag.ALL asks the SDK to cache the ad's media before onAdLoaded, so the view
        // can be filled when it is built.
        facebookNativeAd.loadAd(facebookNativeAd.buildLoadAdConfig()
                .withMediaCacheFlag(NativeAdBase.MediaCacheFlag.ALL)
                .withAdListener(new NativeAdListener() {
                    @Override
                    public void onError(Ad ad, com.facebook.ads.AdError adError) {
                        // Only logs; facebookAdView stays null, so insertFacebookNativeAd declines
                        // and rows fall back to hiding the native slot.
                        Log.w("Facebook Native Ad", "onError: "
                                + adError.getErrorMessage()
                                + " Error Code: " + adError.getErrorCode());
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        Log.d("Facebook Native Ad", "Ad Loaded");
                        try {
                            // ignore callbacks for an ad that is no longer the current one
                            if (facebookNativeAd == null
                                    || facebookNativeAd != ad) return;

                            // Exceptions from building the view are caught so that a bad ad does
                            // not break the load callback.
                            populateFacebookNativeAdView();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        Analytics.logEvent("Advertisement Tapped", "Selection", "Native Ad");
                        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AdTapped")
                                .add(FBAnalytics.Param.AD_TYPE, "Native")
                                .add(FBAnalytics.Param.AD_PROVIDER, "Facebook")
                                .build());
                        Log.d("Facebook Native Ad", "FB Native ad clicked");
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        Log.d("Facebook Native Ad", "onLoggingImpression");
                    }

                    @Override
                    public void onMediaDownloaded(Ad ad) {
                    }
                })
                .build());
    }

    /**
     * Returns the cursor and then advances it, wrapping to 0 once it passes the first empty slot
     * or reaches 5. With two filled slots it returns 0, 1, 2, 0, 1, 2, and slot 2 is empty, so
     * that row gets no banner view. With none filled it always returns 0. With all five filled it
     * cycles 0 to 4.
     */
    private int findNextBannerAdIndex() {
        int firstEmpty = 0;
        while (firstEmpty < 5 && arrBannerAdViews[firstEmpty] != null) {
            ++firstEmpty;
        }

        if (currentBannerAdIndexInArrAdViews > firstEmpty) {
            currentBannerAdIndexInArrAdViews = 0;
        } else if (currentBannerAdIndexInArrAdViews >= 5) {
            currentBannerAdIndexInArrAdViews = 0;
        }
        return currentBannerAdIndexInArrAdViews++;
    }

    /**
     * Removes every pooled banner view from the layout and then anything else left in it. A null
     * layout is ignored, which lets callers pass a detached view's null parent.
     */
    protected void removeAllBannerAds(ViewGroup layout) {
        if (layout == null)
            return;
        for (View view : arrBannerAdViews) {
            try {
                // Each removal is wrapped on its own so that a failure on one pooled entry, such
                // as an empty slot, does not stop the rest.
                layout.removeView(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            layout.removeAllViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a finished banner container in the first empty slot. When all five are filled the
     * view is not stored. The redraw lets rows that already reserved banner space pick it up.
     */
    @Override
    public void onAdContainerReady(View adView) {
        for (int i = 0; i < 5; i++) {
            if (arrBannerAdViews[i] == null) {
                arrBannerAdViews[i] = adView;
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The position passed in is 1-based: the standard-row path passes position + 1.
     */
    protected boolean shouldPlaceBannerAdAtIndex(int position) {
        return bannerAdIndices.contains(position);
    }

    protected boolean shouldPlaceNativeAdAtIndex(int index) {
        // Native slots are phones only; the adapter's 0-based position is converted to the 1-based
        // index that canInsertAtIndex uses.
        return MFApp.isPhone() && nativeAdProperties.canInsertAtIndex(index + 1);
    }

    /**
     * Moves the one shared DFP ad view into this row's native container and returns true, or hides
     * the separator and returns false when no DFP ad is ready.
     */
    private boolean insertDfpNativeAd(ViewHolder viewHolder) {
        if (dfpNativeAd != null && dfpNativeAdView != null) {
            try {
                viewHolder.native_ad.removeAllViews();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A view can have only one parent, so the shared ad view is detached from whatever row
            // last showed it; a null parent throws here and is caught.
            try {
                ((ViewGroup) dfpNativeAdView.getParent()).removeAllViews();
            } catch (Exception e) {
                e.printStackTrace();
            }
            viewHolder.native_ad.addView(dfpNativeAdView);
            viewHolder.native_ad.setVisibility(View.VISIBLE);

            if(viewHolder.adSeperator!=null){
                viewHolder.adSeperator.setVisibility(View.VISIBLE);
            }
            return true;
        }else{
            if(viewHolder.adSeperator!=null){
                viewHolder.adSeperator.setVisibility(View.GONE);
            }
            return false;
        }
    }

    /**
     * Inflates a new Nativo cell on every call and asks the SDK to fill it for this row. It shows
     * the cell only when the SDK placed an ad and the index is a Nativo slot, and otherwise hides
     * the container and returns false.
     */
    private boolean insertNativoAd(ViewHolder viewHolder, int position) {
        if (!nativeAdProperties.canShowNativoAds()) return false;
        String nativoSectionUrl = nativeAdProperties.getNativoSectionUrl();

        try {
            int layoutId = useCardStyleCells ?
                    R.layout.nativo_native_ad_timeline
                    : R.layout.nativo_native_ad_non_timeline;

            View view = View.inflate(getContext(), layoutId, null);

            // This adapter is passed as the NtvSectionAdapter, so the SDK reports back through
            // onReceiveAd, onFail and the display callbacks below.
            boolean adPlaced = NativoSDK.placeAdInView(view, mListView, nativoSectionUrl, position, this, null);
            Log.d("MF", "placeAdInView(" + nativoSectionUrl + ") returned: " + adPlaced);

            if (shouldPlaceAdAtIndex(nativoSectionUrl, position)) {
                try {
                    viewHolder.native_ad.removeAllViews();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(adPlaced) {
                    viewHolder.native_ad.addView(view);
                    viewHolder.native_ad.setVisibility(View.VISIBLE);
                    if (viewHolder.adSeperator != null) {
                        viewHolder.adSeperator.setVisibility(View.VISIBLE);
                    }
                    return true;
                }else{
                    viewHolder.native_ad.setVisibility(View.GONE);
                }
            } else {
                viewHolder.native_ad.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Declines when the Facebook view is not built or when any DFP ad is held, so a held DFP ad
     * blocks Facebook even if its view was never built.
     */
    private boolean insertFacebookNativeAd(ViewHolder viewHolder) {
        if(facebookNativeAd==null || facebookAdView==null || dfpNativeAd!=null){
            return false;
        }
        try {
            viewHolder.native_ad.removeAllViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
        viewHolder.native_ad.addView(facebookAdView);
        viewHolder.native_ad.setVisibility(View.VISIBLE);

        if (viewHolder.adSeperator != null) {
            viewHolder.adSeperator.setVisibility(View.VISIBLE);
        }
        return true;
    }

    /**
     * Reports rows, not items; see the row-count calculation in the constructor.
     */
    @Override
    public int getCount() {
        return listRowCount;
    }

    /**
     * insertNativoAd calls this after placeAdInView to decide whether the row shows the Nativo
     * cell at all.
     */
    public boolean shouldPlaceAdAtIndex(String url, int nativoIndex) {
        // canInsertAtIndex expects a 1 based index
        return MFApp.isPhone()
                && nativeAdProperties.canShowNativoAds()
                && nativeAdProperties.canInsertAtIndex(nativoIndex + 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view = insertAdIfRequired(convertView, position);
        return view;
    }

    /**
     * Picks a reusable or new row view, then fills its banner and native-ad containers. Position 0
     * with a feature row has its own branch; every other position, including position 0 without a
     * feature row, takes the standard-row branch.
     */
    private View insertAdIfRequired(View convertView, int position) {
        ViewHolder viewHolder = null;
        boolean requiresNewHolder = false;
        boolean includeAdSpace = false;

        // A recycled view is reused only when its holder's rowType matches what this position
        // needs; otherwise it is dropped and a fresh one is inflated.
        if (convertView != null) {
            viewHolder = (ViewHolder) convertView.getTag();
            if (viewHolder == null) {
                convertView = null;
                requiresNewHolder = true;
            } else {
                if (position == 0) {
                    // Position 0 with no feature row always inflates afresh, even when the
                    // recycled view is a standard row.
                    if (!useFeatureRow || viewHolder.rowType != 0) {
                        requiresNewHolder = true;
                    }
                } else {
                    if (viewHolder.rowType != 1) {
                        requiresNewHolder = true;
                    }
                }

                if (requiresNewHolder) {
                    convertView = null;
                }
            }
        }

        if (convertView == null) {
            viewHolder = new ViewHolder();
            if (position == 0 && useFeatureRow) {
                convertView = View.inflate(getContext(), featureLayoutResId, null);
                viewHolder.rowType = 0; // feature row.
            } else {
                convertView = View.inflate(getContext(), layoutResId, null);
                viewHolder.rowType = 1;
            }

            // The ad containers are looked up from the inflated layout; both layouts are expected
            // to contain these ids.
            viewHolder.adLayout = (FrameLayout) convertView.findViewById(R.id.dfp_banner_ad);
            viewHolder.native_ad = (FrameLayout) convertView.findViewById(R.id.native_ad_container);
            viewHolder.adSeperator = convertView.findViewById(R.id.ad_divider);
            convertView.setTag(viewHolder);
        }

        // Feature row: shows only banner slot 0, and only when the start row is 1 and that slot
        // has filled. It does not move the rotation cursor.
        if ((position == 0) && useFeatureRow) {

            if (!(firstBannerAdRowIndex == 1)
                    || (arrBannerAdViews[0] == null)) {
                removeAllBannerAds(viewHolder.adLayout);
                try {
                    LinearLayout linearLayout = ((LinearLayout) viewHolder.adLayout.getParent());
                    linearLayout.setVisibility(View.GONE);
                    convertView.findViewById(R.id.ad_divider).setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Pulls slot 0 out of whatever row last held it before adding it here; adding a
                // view that still has a parent throws.
                removeAllBannerAds((FrameLayout) arrBannerAdViews[0].getParent());
                removeAllBannerAds(viewHolder.adLayout);
                if (arrBannerAdViews[0] instanceof AdView) {
                    // Facebook AdView banners get a fixed 320x50 dp size converted to pixels, for
                    // example 640x100 at density 2.0. Other banner views fill the width and wrap
                    // their height.
                    float smartBannerWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320,
                            getContext().getResources().getDisplayMetrics());
                    float smartBannerHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                            getContext().getResources().getDisplayMetrics());
                    arrBannerAdViews[0].setLayoutParams(new ViewGroup.LayoutParams((int) smartBannerWidth,
                            (int) smartBannerHeight));
                } else {
                    arrBannerAdViews[0].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                viewHolder.adLayout.addView(arrBannerAdViews[0]);
                LinearLayout linearLayout = ((LinearLayout) viewHolder.adLayout.getParent());
                linearLayout.setVisibility(View.VISIBLE);
                try {
                    convertView.findViewById(R.id.ad_divider).setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The feature row can show both a banner and a native ad. Sources are tried in order
            // DFP, Nativo, Facebook, and the container is emptied and hidden if none fills it.
            if (shouldPlaceNativeAdAtIndex(position)) {
                boolean native_ad_shown = insertDfpNativeAd(viewHolder);
                if (!native_ad_shown) {
                    native_ad_shown = insertNativoAd(viewHolder, position);
                    if (!native_ad_shown) {
                        native_ad_shown = insertFacebookNativeAd(viewHolder);
                    }
                }
                if (!native_ad_shown) {
                    try {
                        viewHolder.native_ad.removeAllViews();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    viewHolder.native_ad.setVisibility(View.GONE);
                }
            }
        } else {
            LinearLayout linearLayout;
            if (bannerAdFrequency > 0) {
                // Banner rows are 1-based, so position 0 matches row 1 in bannerAdIndices.
                if (shouldPlaceBannerAdAtIndex(position + 1)) {
                    includeAdSpace = true;
                    // Takes the next slot from the rotation; the slot may be empty, in which case
                    // the banner block is still shown but holds no view.
                    int nextIndex = findNextBannerAdIndex();
                    Log.d("MF", "Ad " + nextIndex + " Loaded at position: "  + position);
                    try {
                        // if there is already a banner ad attached to this view, remove it
                        // before adding the new one. If you try to add the same view twice,
                        // the layout system will throw an exception.
                        removeAllBannerAds(viewHolder.adLayout);
                        // The chosen pooled view may still sit in another row's container, so that
                        // container is emptied first.
                        if (arrBannerAdViews[nextIndex] != null) {
                            FrameLayout temp = (FrameLayout) arrBannerAdViews[nextIndex].getParent();
                            if (temp != null) {
                                removeAllBannerAds(temp);
                            }
                        }

                        if (arrBannerAdViews[nextIndex] != null) {
                            if (arrBannerAdViews[nextIndex] instanceof AdView) {
                                float smartBannerWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320,
                                        getContext().getResources().getDisplayMetrics());
                                float smartBannerHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                                        getContext().getResources().getDisplayMetrics());
                                arrBannerAdViews[nextIndex].setLayoutParams(new ViewGroup.LayoutParams((int) smartBannerWidth,
                                        (int) smartBannerHeight));
                            } else {
                                arrBannerAdViews[nextIndex].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT));
                            }
                            viewHolder.adLayout.addView(arrBannerAdViews[nextIndex]);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The banner block and separator are made visible whether or not a view was
                    // added above.
                    linearLayout = ((LinearLayout) viewHolder.adLayout.getParent());
                    linearLayout.setVisibility(View.VISIBLE);
                    if (viewHolder.adSeperator != null) {
                        viewHolder.adSeperator.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Non-banner row: any banner left from a recycled view is removed and the
                    // block hidden, while the separator stays visible.
                    removeAllBannerAds(viewHolder.adLayout);
                    linearLayout = ((LinearLayout) viewHolder.adLayout.getParent());
                    linearLayout.setVisibility(View.GONE);
                    if (viewHolder.adSeperator != null) {
                        viewHolder.adSeperator.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Banners are turned off, so the banner block is simply hidden.
                linearLayout = ((LinearLayout) viewHolder.adLayout.getParent());
                linearLayout.setVisibility(View.GONE);
            }

            // A standard row that took a banner never also gets a native ad.
            if(!includeAdSpace) {
                try {
                    // try DFP first, then Nativo, then Facebook
                    if (shouldPlaceNativeAdAtIndex(position)) {
                        boolean native_ad_shown = insertDfpNativeAd(viewHolder);
                        if (!native_ad_shown) {
                            native_ad_shown = insertNativoAd(viewHolder, position);
                            if (!native_ad_shown)  {
                                native_ad_shown = insertFacebookNativeAd(viewHolder);
                            }
                        }
                        if (!native_ad_shown) {
                            try {
                                viewHolder.native_ad.removeAllViews();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            viewHolder.native_ad.setVisibility(View.GONE);
                        }
                    } else { // get rid of a previous native ad
                        try {
                            viewHolder.native_ad.removeAllViews();
                            viewHolder.native_ad.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (viewHolder.adSeperator != null) {
                            viewHolder.adSeperator.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (convertView == null) {
            Log.d("getView()", "cell is null. this should never happen");
        }

        return convertView;
    }

    /**
     * Nativo callback for a tapped ad that opens in-app. It requires a non-null newsSection, and
     * passes the list view's hash so that the same container passed to placeAdInView can be
     * identified.
     */
    @Override
    public void needsDisplayLandingPage(String sectionUrl, int id) {
        Intent intent = new Intent(getContext(), NativeLandingPageActivity.class)
                .putExtra("MF_SECTION_LABEL", newsSection.mLabel)
                .putExtra("SECTION_URL", sectionUrl)
                .putExtra("CAMPAIGN_ID", id)
                .putExtra("CONTAINER_HASH", mListView.hashCode());
        getContext().startActivity(intent);
    }

    /**
     * Nativo callback for a click-out ad; the URL opens in whatever app handles ACTION_VIEW.
     */
    @Override
    public void needsDisplayClickOutURL(String nativoSectionUrl, String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        getContext().startActivity(browserIntent);
    }

    /**
     * A newly received Nativo ad triggers a rebind, so insertNativoAd runs again for visible rows
     * and can now place it.
     */
    @Override
    public void onReceiveAd(String nativoSectionUrl, NtvAdData ntvAdData, Integer nativoIndex) {
        Log.d(getClass().getName(), "Nativo::onReceiveAd(" + nativoIndex + ")");
        notifyDataSetChanged();
    }

    /**
     * Only logged; on the next bind placeAdInView reports no ad, so the row falls through to
     * Facebook or hides the slot.
     */
    @Override
    public void onFail(String nativoSectionUrl, Integer nativoIndex) {
        Log.d(getClass().getName(), "Nativo::onFail(" + nativoIndex + ")");
    }

    @Override
    public void hasbuiltView(View view, NtvBaseInterface ntvBaseInterface, NtvAdData ntvAdData) {
    }

    @Override
    public Class<?> registerLayoutClassForIndex(int i, NtvAdData.NtvAdTemplateType ntvAdTemplateType) {
        return null;
    }
}
