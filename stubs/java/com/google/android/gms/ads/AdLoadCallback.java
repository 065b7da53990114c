// Stand-in for Google Mobile Ads SDK (com.google.android.gms.ads.AdLoadCallback), which no
// registry serves here. Only the members the app calls.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {

    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
