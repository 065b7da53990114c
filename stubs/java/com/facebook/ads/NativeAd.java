// Stand-in for Facebook Audience Network (com.facebook.ads.NativeAd), which can't be had
// here: Maven Central serves only 5.8.0, which lacks the data-processing options the app sets.
// Only the members the app calls; loading is in NativeAdBase.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.List;

public class NativeAd extends NativeAdBase {

    public NativeAd(Context context, String placementId) {
        super(context, placementId);
    }

    public void registerViewForInteraction(View view, MediaView mediaView,
            List<View> clickableViews) {
    }
}
