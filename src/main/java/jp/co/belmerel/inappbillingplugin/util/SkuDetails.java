/*
 * Reads only productId, the key Inventory files it under; the rest stays in the raw string for the
 * caller, and malformed JSON throws JSONException.
 */
package jp.co.belmerel.inappbillingplugin.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's listing as the billing service reports it, kept as its original JSON.
 */
public class SkuDetails {
    String mSku;
    String mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        mSku = new JSONObject(mJson).optString("productId");
    }

    public String getSku() { return mSku; }
    public String getOriginalJson() { return mJson; }
}
