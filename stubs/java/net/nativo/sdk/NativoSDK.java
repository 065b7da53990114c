// Stand-in for the Nativo SDK (net.nativo.sdk.NativoSDK), which no registry serves here. Only the
// members the app calls. No Nativo ad is served: placeAdInView places nothing and tells the
// adapter through onFail, and a landing page has no ad to show.
package net.nativo.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import net.nativo.sdk.ntvadtype.landing.NtvLandingPageInterface;
import net.nativo.sdk.ntvadtype.nativead.NtvNativeAdInterface;
import net.nativo.sdk.ntvcore.NtvSectionAdapter;

import java.util.Map;

public class NativoSDK {

    private NativoSDK() {
    }

    public static void init(Context context) {
    }

    /** No ad is ever drawn with the template here. */
    public static void registerNativeAd(NtvNativeAdInterface nativeAdTemplate) {
    }

    /** No landing page is ever drawn with the template here. */
    public static void registerLandingPage(NtvLandingPageInterface landingPageTemplate) {
    }

    /** Returns false: there is no ad for this index. The adapter hears it on the main thread. */
    public static boolean placeAdInView(View view, ViewGroup container, String sectionUrl, int index,
                                        NtvSectionAdapter adapter, Map<String, String> options) {
        if (adapter != null) {
            new Handler(Looper.getMainLooper()).post(() -> adapter.onFail(sectionUrl, index));
        }
        return false;
    }

    /** Nothing to fill: no ad was received for this campaign. */
    public static void initLandingPage(View view, String sectionUrl, int containerHash, int adId,
                                       Class<?> landingPageClass) {
    }
}
