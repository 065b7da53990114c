package com.calvabex.ads;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.calvabex.presenter.onAdContainerReadyListener;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Banner ads of the section lists (Google Ad Manager) and the ad rows they go in.
 */
public class AdUtils {

    /**
     * Google reads the CCPA "restricted data processing" choice itself from the gad_rdp preference
     * that CCPAHelper keeps, so the request needs nothing more.
     */
    public static AdRequest createDFPAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * The 1-based list rows that get a banner: firstAdPosition, then every adFrequency rows, up to
     * rowCount. Example: (3, 5, 20) gives 3, 8, 13, 18. A frequency below 1 gives the first
     * position only.
     */
    public static Stack<Integer> getAdPositions(int firstAdPosition, int adFrequency, int rowCount) {
        Stack<Integer> positions = new Stack<>();
        for (int position = firstAdPosition; position <= rowCount; position += adFrequency) {
            positions.push(position);
            if (adFrequency < 1) {
                break;
            }
        }
        return positions;
    }

    /**
     * Loads one banner for the section and hands it to the listener once it has an ad. The
     * section's own ad unit is tried first, then the app's; when neither fills, the listener hears
     * nothing and the list keeps its ad rows empty. Nothing is requested while DFP ads are off.
     * leaderboard asks for a 728x90 tablet banner instead of the 320x50 phone banner.
     */
    public static void initBannerAdWaterFall(Context context, SectionHandler.NewsSection section,
                                             onAdContainerReadyListener listener, boolean leaderboard) {
        if (!AppConfig.useDfpAds()) {
            return;
        }
        List<String> adUnitIds = new ArrayList<>();
        if (section != null && !TextUtils.isEmpty(section.mDfpBannerAd)) {
            adUnitIds.add(section.mDfpBannerAd);
        }
        String appAdUnitId = AppConfig.getDfpBannerAd();
        if (!TextUtils.isEmpty(appAdUnitId) && !adUnitIds.contains(appAdUnitId)) {
            adUnitIds.add(appAdUnitId);
        }
        loadBanner(context, adUnitIds, 0, listener, leaderboard ? AdSize.LEADERBOARD : AdSize.BANNER);
    }

    private static void loadBanner(Context context, List<String> adUnitIds, int index,
                                   onAdContainerReadyListener listener, AdSize adSize) {
        if (index >= adUnitIds.size()) {
            return;
        }
        AdView adView = new AdView(context);
        adView.setAdSize(adSize);
        adView.setAdUnitId(adUnitIds.get(index));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                listener.onAdContainerReady(adView);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Utils.log("Banner " + adUnitIds.get(index) + " not filled: " + loadAdError.getMessage());
                loadBanner(context, adUnitIds, index + 1, listener, adSize);
            }
        });
        adView.loadAd(createDFPAdRequest());
    }
}
