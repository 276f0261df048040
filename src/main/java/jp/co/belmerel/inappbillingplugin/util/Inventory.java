/*
 * Filled on IabHelper's query thread before being posted to the listener. Both maps are keyed by
 * product id, so a second entry for the same id replaces the first, and unknown ids return null.
 */
package jp.co.belmerel.inappbillingplugin.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What a query found: the owned purchases and the product details, each by product id.
 */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

    void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }
    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
