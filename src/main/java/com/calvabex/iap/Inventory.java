package com.calvabex.iap;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the store reports as owned, by product id.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    /** Returns the owned purchase of the product, or null. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
