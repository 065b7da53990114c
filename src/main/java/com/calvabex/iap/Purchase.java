package com.calvabex.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it (its JSON, whose signature IabHelper checked):
 * purchase state 0 = purchased, 1 = canceled, 2 = refunded.
 */
public class Purchase {
    private final String mItemType;
    private final String mSku;
    private final int mPurchaseState;
    private final String mOriginalJson;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.getString("productId");
        mPurchaseState = o.getInt("purchaseState");
    }

    public String getSku() {
        return mSku;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
