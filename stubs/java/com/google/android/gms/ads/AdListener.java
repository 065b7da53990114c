// Stand-in for Google Mobile Ads SDK (com.google.android.gms.ads.AdListener), which no registry
// serves here. Only the members the app calls.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdOpened() {
    }
}
