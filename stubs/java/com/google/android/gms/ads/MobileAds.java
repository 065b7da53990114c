// Stand-in for Google Mobile Ads SDK (com.google.android.gms.ads.MobileAds), which no registry
// serves here. Only the members the app calls.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    /** Nothing to set up: this stand-in serves no ads. */
    public static void initialize(Context context) {
    }
}
