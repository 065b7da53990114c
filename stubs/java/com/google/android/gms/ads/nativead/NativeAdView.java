// Stand-in for Google Mobile Ads SDK (com.google.android.gms.ads.nativead.NativeAdView), which no
// registry serves here. Only the members the app calls.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) {
    }

    public void setImageView(View view) {
    }

    public void setNativeAd(NativeAd nativeAd) {
    }
}
