// Stand-in for Facebook Audience Network (com.facebook.ads.MediaView), which can't be had
// here: Maven Central serves only 5.8.0, which lacks the data-processing options the app sets.
// A plain view, inflated from the app's native ad layouts.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
