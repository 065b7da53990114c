// Stand-in for Facebook Audience Network (com.facebook.ads.AdView, the banner view),
// which can't be had here: Maven Central serves only 5.8.0, which lacks the data-processing
// options the app sets.
// The app only tests views against this type, it never creates one here.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }
}
