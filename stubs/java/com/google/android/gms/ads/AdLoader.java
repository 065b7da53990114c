// Stand-in for Google Mobile Ads SDK (com.google.android.gms.ads.AdLoader), which no registry
// serves here. Only the members the app calls. No ad is loaded: loadAd reports a no-fill error
// through AdListener.onAdFailedToLoad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {

    private final AdListener mAdListener;

    private AdLoader(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (mAdListener != null) {
            // Reported on the main thread, as the SDK does; code 3 is the SDK's ERROR_CODE_NO_FILL.
            new Handler(Looper.getMainLooper()).post(() -> mAdListener.onAdFailedToLoad(
                    new LoadAdError(3, "No fill.", "com.google.android.gms.ads")));
        }
    }

    public static class Builder {
        private AdListener mAdListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            mAdListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(mAdListener);
        }
    }
}
