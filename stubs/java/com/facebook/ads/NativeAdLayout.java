// Stand-in for Facebook Audience Network (com.facebook.ads.NativeAdLayout), which can't be had
// here: Maven Central serves only 5.8.0, which lacks the data-processing options the app sets.
// Only named as AdOptionsView's constructor parameter; a plain view.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeAdLayout extends FrameLayout {

    public NativeAdLayout(Context context) {
        super(context);
    }
}
