// Stand-in for Google Mobile Ads SDK (com.google.android.gms.ads.AdView, the banner view), which
// no registry serves here. Only the members the app calls. No ad is loaded: loadAd reports a
// no-fill error through AdListener.onAdFailedToLoad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdListener mAdListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (mAdListener != null) {
            // Reported on the main thread, as the SDK does; code 3 is the SDK's ERROR_CODE_NO_FILL.
            new Handler(Looper.getMainLooper()).post(() -> mAdListener.onAdFailedToLoad(
                    new LoadAdError(3, "No fill.", "com.google.android.gms.ads")));
        }
    }
}
