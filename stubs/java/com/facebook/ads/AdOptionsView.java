// Stand-in for Facebook Audience Network (com.facebook.ads.AdOptionsView, the AdChoices icon),
// which can't be had here: Maven Central serves only 5.8.0, which lacks the data-processing
// options the app sets.
// A plain, empty view.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdOptionsView extends LinearLayout {

    public AdOptionsView(Context context, NativeAdBase nativeAd, NativeAdLayout nativeAdLayout) {
        super(context);
    }
}
