/*
 * A short-lived activity that carries out one purchase for Unity. onCreate reads the sku and
 * developerPayload extras set by InAppBillingPlugin.purchaseProduct and starts the purchase flow
 * on the shared helper, with this activity as host. The store's reply arrives in onActivityResult,
 * which passes it to the same helper; the helper then calls mPurchaseFinishedListener. On success
 * that listener caches the purchase in InAppBillingPlugin for a later consume. In both outcomes it
 * sends a JSON result to the Unity receiver object and finishes the activity.
 */
package jp.co.belmerel.inappbillingplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.co.belmerel.inappbillingplugin.util.IabHelper;
import jp.co.belmerel.inappbillingplugin.util.IabResult;
import jp.co.belmerel.inappbillingplugin.util.Purchase;

public class IABActivity extends Activity
{
    String mDebugTag = "IABActivity";

    String sku;
    String developerPayload;
        	
    static final int RC_REQUEST = 10001;

    static
    {
        IABActivitya.a();
    }
        
    void logDebug(String msg)
    {
    	if(InAppBillingPlugin.getEnableLogging())
    		Log.d(mDebugTag, msg);
    }
        
    // Listener that's called when a purchase flow finishes
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
            logDebug("Purchase finished: " + result + ", purchase: " + purchase);

            // On failure, a JSON object with the numeric response code and the message goes to
            // purchaseFailed, and finish() closes this activity so Unity's activity returns to the
            // front.
            if (result.isFailure()) 
            {
            	String strMessage = "{" +
                		"\"response\":" + result.getResponse() + "," +
                		"\"message\":\"" + result.getMessage() + "\"" +
                		"}";
        		logDebug("call IABReceiver.purchaseFailed(" + strMessage + ")");
        		UnityPlayer.UnitySendMessage(InAppBillingPlugin.getReceiver(), "purchaseFailed", strMessage);
                finish();
                return;
            }

            logDebug("Purchase successful.");
            
            // The purchase is cached before Unity is told, because consumeProduct can only find
            // purchases that are already in this cache.
            InAppBillingPlugin.addPurchaseCache(purchase);

            String strPurchase = "{" +
            		"\"purchaseData\":\"" + purchase.getOriginalJson().replaceAll("\\\"", "\\\\\"") + "\"," +
            		"\"signature\":\"" + purchase.getSignature() +  "\"" +
            		"}";
    		logDebug("call IABReceiver.purchaseSucceeded(" + strPurchase + ")");
            UnityPlayer.UnitySendMessage(InAppBillingPlugin.getReceiver(), "purchaseSucceeded", strPurchase);
            finish();
        }
    };
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        logDebug("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // When the helper reports it did not handle this result, the default Activity handling
        // runs instead.
        if (!InAppBillingPlugin.getHelper().handleActivityResult(requestCode, resultCode, data)) 
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else 
        {
            logDebug("onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // get data from the Intent
        Intent i = getIntent();
        sku = i.getStringExtra("sku");
        developerPayload = i.getStringExtra("developerPayload");

        InAppBillingPlugin.getHelper().launchPurchaseFlow(this, sku, IABActivitya.x,
                mPurchaseFinishedListener, developerPayload);
    }    
}
