// Stand-in for the Play Store's billing service, which can't be had here: one in-process store that
// the start example or a test binds as the phone would. It lists only the products added to it,
// answers a buy request unpaid (a refusal) unless setPaid(true) was called, owns only what was
// bought, and signs the purchase data, made from each request, with a key pair of its own.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayStoreBillingService extends IInAppBillingService.Stub {
    static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
            ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    private final Context context;
    private final KeyPair keys;
    private final Map<String, String> products = new LinkedHashMap<>(); // sku -> details JSON
    private final Map<String, String> owned = new LinkedHashMap<>();    // sku -> purchase JSON
    private final Map<String, String> tokens = new HashMap<>();         // purchase token -> sku
    private boolean paid;
    private int orders;

    public PlayStoreBillingService(Context context) throws GeneralSecurityException {
        this.context = context;
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    public void addProduct(String sku, String title, String price) {
        products.put(sku, json("productId", sku, "type", "inapp", "title", title, "price", price));
    }

    /** Only a test's or the example's own call makes the buyer pay. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.containsKey(sku)) details.add(products.get(sku));
        }
        Bundle b = response(OK);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    /**
     * A paid request is bought at once; its buy intent carries the answer that the purchase screen
     * gives back, for whoever plays that screen to return as the activity result.
     */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!products.containsKey(sku)) return response(ITEM_UNAVAILABLE);
        if (owned.containsKey(sku)) return response(ITEM_ALREADY_OWNED);
        // Refused here by getBuyIntent itself, unlike the Play Store, which answers OK with a buy
        // intent and reports a cancel as the purchase screen's result.
        if (!paid) return response(USER_CANCELED);
        String token = UUID.randomUUID().toString();
        String data = json("orderId", "order." + (++orders), "packageName", packageName, "productId", sku,
                "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
                "developerPayload", developerPayload, "purchaseToken", token);
        owned.put(sku, data);
        tokens.put(token, sku);
        Intent answer = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", sign(data));
        Bundle b = response(OK);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orders, answer, PendingIntent.FLAG_UPDATE_CURRENT));
        return b;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>(owned.values());
        ArrayList<String> signatures = new ArrayList<>();
        for (String d : data) signatures.add(sign(d));
        Bundle b = response(OK);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        String sku = tokens.remove(purchaseToken);
        if (sku == null) return ITEM_NOT_OWNED;
        owned.remove(sku);
        return OK;
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    private static String json(Object... namesAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) map.put((String) namesAndValues[i], namesAndValues[i + 1]);
        return new JSONObject(map).toString();
    }

    private String sign(String data) {
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(keys.getPrivate());
            s.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
