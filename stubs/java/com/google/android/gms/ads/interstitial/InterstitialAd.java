// Stand-in for Google Mobile Ads SDK (com.google.android.gms.ads.interstitial.InterstitialAd),
// which no registry serves here. Only the members the app calls. No ad is loaded: load reports a
// no-fill error through InterstitialAdLoadCallback.onAdFailedToLoad.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            InterstitialAdLoadCallback loadCallback) {
        // Reported on the main thread, as the SDK does; code 3 is the SDK's ERROR_CODE_NO_FILL.
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdFailedToLoad(
                new LoadAdError(3, "No fill.", "com.google.android.gms.ads")));
    }

    public abstract void show(Activity activity);
}
