// Stand-in for Facebook Audience Network (com.facebook.ads.NativeAdBase), which can't be had
// here: Maven Central serves only 5.8.0, which lacks the data-processing options the app sets.
// Only the members the app calls. No ad is loaded: loadAd reports a no-fill error through
// NativeAdListener.onError, so the ad's getters are never reached with an ad.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class NativeAdBase implements Ad {

    public enum MediaCacheFlag {
        ALL
    }

    public NativeAdBase(Context context, String placementId) {
    }

    public NativeAdLoadConfigBuilder buildLoadAdConfig() {
        return new NativeAdLoadConfigBuilder();
    }

    public void loadAd(NativeLoadAdConfig config) {
        final NativeAdListener listener = config.mAdListener;
        if (listener != null) {
            // Reported on the main thread, as the SDK does.
            new Handler(Looper.getMainLooper()).post(() -> listener.onError(this, AdError.NO_FILL));
        }
    }

    public void unregisterView() {
    }

    public String getAdvertiserName() {
        return null;
    }

    public boolean hasCallToAction() {
        return false;
    }

    public String getAdCallToAction() {
        return null;
    }

    public String getSponsoredTranslation() {
        return null;
    }

    public static class NativeAdLoadConfigBuilder {
        private NativeAdListener mAdListener;

        public NativeAdLoadConfigBuilder withMediaCacheFlag(MediaCacheFlag mediaCacheFlag) {
            return this;
        }

        public NativeAdLoadConfigBuilder withAdListener(NativeAdListener adListener) {
            mAdListener = adListener;
            return this;
        }

        public NativeLoadAdConfig build() {
            return new NativeLoadAdConfig(mAdListener);
        }
    }

    public static class NativeLoadAdConfig {
        private final NativeAdListener mAdListener;

        private NativeLoadAdConfig(NativeAdListener adListener) {
            mAdListener = adListener;
        }
    }
}
