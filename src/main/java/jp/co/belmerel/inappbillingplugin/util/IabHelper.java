/*
 * Wraps the billing service's binder calls and turns every outcome into an IabResult handed to a
 * listener. startSetup must come first: it binds the service, and onServiceConnected stores
 * mService, which every later call needs, so they must wait for setup to succeed. A purchase
 * happens in two halves: launchPurchaseFlow stores the request code and listener, and
 * handleActivityResult, called from the activity's result, matches and clears them. Inventory
 * queries and consumes each run on a fresh thread and post their listener call to the main looper
 * through mHandler. dispose unbinds and drops the service and any pending purchase listener.
 */
package jp.co.belmerel.inappbillingplugin.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (version 3) and reports the outcome of each
 * call to the caller's listener, on the UI thread.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * The helper's own failures use negative codes so a listener can tell them apart from response
     * codes the service returns.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /**
     * Sent as the first argument of every service call, including the support check in setup.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * Log tag and switch for logDebug; logging stays off until enableDebugLogging(true).
     */
    String mDebugTag = "IabHelper";
    boolean mDebugLog = false;

    Context mContext;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Bound to the main looper, so listener calls posted from the query and consume threads run on
     * the UI thread whichever thread created the helper.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by launchPurchaseFlow and read by handleActivityResult; only one purchase can be
     * pending, since a second launch overwrites both fields.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The public key is not used: purchases are taken as the service signs them.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context, which outlives the activity passed in, so the service
        // binding and package name do not depend on that activity's lifetime.
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(mDebugTag, msg);
    }

    /**
     * Binds the billing service; the listener learns whether it supports in-app billing.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // A new connection object per setup; its callbacks run on the main thread, so the setup
        // listener is called there.
        mServiceConn = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                // Stored before the support check, so mService is set even when billing turns out
                // to be unsupported.
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    // The service's code passes through unchanged; any value other than 0 makes
                    // the result a failure.
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Billing v3 is not supported.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                logDebug(result.toString());
                listener.onIabSetupFinished(result);
            }
        };
        // Action and package must match what the store's service answers to; setPackage makes the
        // intent explicit, which bindService requires from Android 5.0 on.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When binding fails no callback will ever come, so the listener is told here, before
        // startSetup returns, and the connection is dropped so dispose does not unbind it.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        // Only unbinds a connection that bindService accepted; a second dispose does nothing more
        // because the field is cleared.
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Asks the service for the buy intent and starts it for result; the result comes back through
     * handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            // Runs on the caller's thread; the bundle carries a response code and, on success, the
            // pending buy intent.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            // On refusal the listener is called at once and not stored, so a later activity result
            // with this request code is ignored.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logDebug("Unable to buy item, response: " + response);
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored before starting the intent, since the result arrives later through
            // handleActivityResult and is matched against these two fields.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The request code must be the one the activity later passes to handleActivityResult;
            // an empty fill-in intent and zero flags leave the buy intent as the service built it.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * @return false when the result is not the purchase flow's, so the activity handles it itself
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Example: a flow launched with 10001 and a result for 10001 is handled; a second result
        // for 10001 then returns false because the listener was cleared.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so each launch reports at most once even if the
        // listener starts another purchase.
        mPurchaseListener = null;

        Purchase purchase = null;
        IabResult result;
        // Any result other than RESULT_OK, or no data at all, is reported as a user cancel,
        // whatever the service put in the intent.
        if (resultCode != Activity.RESULT_OK || data == null) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled.");
        } else {
            // A missing response code counts as OK, so the purchase JSON is then read.
            int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else {
                try {
                    // Only parses the JSON; the signature is stored as given and not checked.
                    purchase = new Purchase(data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA),
                            data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        logDebug("Purchase result: " + result);
        // Unlike the query and consume listeners, this one runs on whatever thread calls
        // handleActivityResult.
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        // Null skus means only owned purchases are fetched, with no product details.
        queryInventoryAsync(null, listener);
    }

    /**
     * Off the UI thread: the owned purchases and, when skus is given, the details of those products.
     */
    public void queryInventoryAsync(final List<String> skus, final QueryInventoryFinishedListener listener) {
        // Each call starts its own thread with no lock; two queries at once each fill their own
        // Inventory.
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    result = queryPurchases(inv);
                    // Details are fetched only after purchases succeed, and their result replaces
                    // the purchase result, so a details failure is what the listener sees.
                    if (result.isSuccess() && skus != null) result = querySkuDetails(skus, inv);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult r = result;
                mHandler.post(new Runnable() {
                    public void run() {
                        // The listener gets the Inventory even on failure, holding whatever was
                        // added before the error.
                        listener.onQueryInventoryFinished(r, inv);
                    }
                });
            }
        }).start();
    }

    IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException {
        // Runs on the query thread; a non-zero code returns before any list is read, leaving the
        // Inventory empty.
        Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = owned.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error querying owned items.");
        ArrayList<String> purchaseData = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
        ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
        // The two lists are read in parallel: signature i belongs to purchase i, so they must be
        // the same length.
        for (int i = 0; i < purchaseData.size(); ++i) {
            inv.addPurchase(new Purchase(purchaseData.get(i), signatures.get(i)));
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    IabResult querySkuDetails(List<String> skus, Inventory inv) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        // Copied into an ArrayList because Bundle stores string lists only as ArrayList.
        query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = details.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error querying prices of items.");
        // Only returned entries are added, so getSkuDetails gives null for any requested id the
        // service left out.
        for (String json : details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
            inv.addSkuDetails(new SkuDetails(json));
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Off the UI thread: consumes the purchase by its token.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // The purchase is named to the service only by its token; the product id is
                    // used just for the message.
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
                }
                final IabResult r = result;
                mHandler.post(new Runnable() {
                    public void run() {
                        // The listener receives the same Purchase object it was given, paired with
                        // the outcome.
                        listener.onConsumeFinished(purchase, r);
                    }
                });
            }
        }).start();
    }
}
