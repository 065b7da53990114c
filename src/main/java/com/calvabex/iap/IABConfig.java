package com.calvabex.iap;

import android.content.Context;
import android.text.TextUtils;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;

import org.json.JSONObject;

/**
 * Play subscription settings. Whether the publication sells through Play and its product ids come
 * from the config's "iap_config" object ("use_iap", "product_id_1m", "product_id_1y"); the app's
 * Play licence key (base64 RSA public key) is the string resource googleLicenseKey. Without a key
 * Utils.getIabHelper gives null and no store billing runs.
 */
public class IABConfig {
    private final String mGoogleLicenseKey;
    private final String mProductId1M;
    private final String mProductId1Y;

    public IABConfig(Context context) {
        mGoogleLicenseKey = context.getString(R.string.googleLicenseKey);
        JSONObject iapConfig = readIapConfig();
        mProductId1M = iapConfig.optString("product_id_1m");
        mProductId1Y = iapConfig.optString("product_id_1y");
    }

    public static boolean useIAP(Context context) {
        return readIapConfig().optBoolean("use_iap", false);
    }

    public String getGoogleLicenseKey() {
        return mGoogleLicenseKey;
    }

    public String getProductId1M() {
        return mProductId1M;
    }

    public String getProductId1Y() {
        return mProductId1Y;
    }

    private static JSONObject readIapConfig() {
        String iapConfig = AppConfig.getIAPconfig();
        if (!TextUtils.isEmpty(iapConfig)) {
            try {
                return new JSONObject(iapConfig);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new JSONObject();
    }
}
