/*
 * Parses the JSON once in the constructor, taking the product id that keys Inventory and the token
 * that consumeAsync sends; malformed JSON throws, while optString gives a default when a field is
 * missing.
 */
package jp.co.belmerel.inappbillingplugin.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the billing service reports it: its JSON, kept as is, and its signature.
 */
public class Purchase {
    String mSku;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        // The signature is kept as given; nothing here checks it.
        mSignature = signature;
    }

    public String getSku() { return mSku; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }

    @Override
    public String toString() { return "PurchaseInfo:" + mOriginalJson; }
}
