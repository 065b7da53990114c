package com.calvabex.ads.nativo;

import android.content.Context;

import com.calvabex.ads.NativeAdProperties;

import net.nativo.sdk.NativoSDK;

/**
 * Starts the Nativo SDK with the app's sponsored-content templates (NtvNativeAd for list rows,
 * NativeLandingPage for the sponsored article) when the native ad settings turn Nativo on.
 */
public class NativoAdManager {

    private static boolean sInitialized;

    public static void init(Context context) {
        if (sInitialized || !NativeAdProperties.getInstance().canShowNativoAds()) {
            return;
        }
        NativoSDK.init(context.getApplicationContext());
        NativoSDK.registerNativeAd(new NtvNativeAd());
        NativoSDK.registerLandingPage(new NativeLandingPage());
        sInitialized = true;
    }
}
