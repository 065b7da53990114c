// Stand-in for Facebook Audience Network (com.facebook.ads.AudienceNetworkAds), which can't be had
// here: Maven Central serves only 5.8.0, which lacks the data-processing options the app sets.
// Only the members the app calls.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    private AudienceNetworkAds() {
    }

    /** Nothing to set up: this stand-in serves no ads. */
    public static void initialize(Context context) {
    }
}
