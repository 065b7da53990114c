package com.calvabex.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.Utils;

/**
 * The full-page (interstitial) ad shown when the app comes to the foreground. The caller decides
 * when one is due; this loads the app's full-page ad unit for the current orientation and shows
 * it over the activity if it fills.
 */
public class ForegroundAd {

    private static ForegroundAd sInstance;

    private final Context mContext;
    private boolean mLoading;

    private ForegroundAd(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized ForegroundAd getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ForegroundAd(context);
        }
        return sInstance;
    }

    /**
     * Nothing is requested while DFP ads are off, without a full-page ad unit, or while an earlier
     * request is still loading. appStart tells the log whether this is the app-start ad.
     */
    public void showForegroundAd(Activity activity, boolean appStart) {
        boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        String adUnitId = landscape ? AppConfig.getDfpFullPageAdLandscape() : AppConfig.getDfpFullPagePortraitAd();
        if (!AppConfig.useDfpAds() || TextUtils.isEmpty(adUnitId) || mLoading) {
            return;
        }
        final String adName = appStart ? "App start ad" : "Foreground ad";
        mLoading = true;
        InterstitialAd.load(mContext, adUnitId, AdUtils.createDFPAdRequest(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                mLoading = false;
                // The user may have left the screen while the ad loaded.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    interstitialAd.show(activity);
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                mLoading = false;
                Utils.log(adName + " not filled: " + loadAdError.getMessage());
            }
        });
    }
}
