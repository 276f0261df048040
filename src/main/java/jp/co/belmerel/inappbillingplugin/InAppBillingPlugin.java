/*
 * Connects Unity scripts to the in-app billing helper and reports every outcome to a receiver
 * object, named through setReceiver, by UnitySendMessage. The helper, the purchase cache, the
 * logging flag and the receiver name are static, so IABActivity reads the same state as the
 * singleton returned by getInstance. Call setReceiver first, then init, whose asynchronous setup
 * reports billingSupported. Purchase, query and consume calls made while the helper is null,
 * including after unbindService, report failure with an empty message. A purchase can be consumed
 * only once it has entered the cache through a purchase or an inventory query.
 */
package jp.co.belmerel.inappbillingplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import jp.co.belmerel.inappbillingplugin.util.IabHelper;
import jp.co.belmerel.inappbillingplugin.util.IabResult;
import jp.co.belmerel.inappbillingplugin.util.Inventory;
import jp.co.belmerel.inappbillingplugin.util.Purchase;
import jp.co.belmerel.inappbillingplugin.util.SkuDetails;

public class InAppBillingPlugin 
{
	// IabHelper class
    private static IabHelper helper;
	
	/**
	 * These hold the requested SKU lists between a query call and its asynchronous listener. A
	 * second query made before the first one finishes replaces the list that the first listener
	 * reads.
	 */
	private String[] strCheckInventorys;
	private String[] strSkuDetails;
	
	// purchases cache
    private static List<Purchase> cachedPurchases = new ArrayList<Purchase>();
    
	// instance of this class
    private static InAppBillingPlugin _instance;
    
    // debugging
    static private boolean bLogging;
    String mDebugTag = "InAppBillingPlugin";
    
    /**
     * constructor
     */
	public InAppBillingPlugin()
	{
		// This runs once per instance and resets the shared static helper and logging flag;
		// getInstance creates only one instance.
		helper = null;
		bLogging = false;
	}
	
	/**
	 * get instance (singleton)
	 */
	static public synchronized InAppBillingPlugin getInstance()
	{
		if(_instance==null)
		{
			_instance = new InAppBillingPlugin();
		}
		return _instance;
	}
	
	/**
	 * get IabHelper instance
	 */
	static public IabHelper getHelper()
	{
		return helper;
	}
	
	/**
	 * add purchase cache
	 */
	public static synchronized void addPurchaseCache(Purchase purchase)
	{
	    cachedPurchases.add(purchase);
	}
	
	/**
	 * remove purchase cache
	 */
	public static synchronized void removePurchaseCache(Purchase purchase)
	{
	    int removeIndex = -1;
	    // Matches by toString rather than by reference, so a freshly queried Purchase that prints
	    // the same replaces the cached one. Null entries are skipped, and only the first match is
	    // removed.
	    for(int i=0; i!=cachedPurchases.size(); i++)
	    {
	        Purchase _tmpPurchase = cachedPurchases.get(i);
	        if(_tmpPurchase==null)
	            continue;
	        
	        if(!_tmpPurchase.toString().equals(purchase.toString()))
	            continue;
	        
    	    removeIndex = i;
    	    break;
	    }

	    if(removeIndex >= 0)
	        cachedPurchases.remove(removeIndex);
	}
    
	/**
	 * set receiver name
	 */
	static private String strReceiver = "";
	public static  void setReceiver(String _strReceiver)
	{
		strReceiver = _strReceiver;
	}
	
	/**
	 * get receiver name
	 */
	public static  String getReceiver()
	{
		return strReceiver;
	}
	
	/**
	 * enable debug logging
	 */
	public void enableLogging(boolean _bLogging)
	{
		bLogging = _bLogging;
		// Only a helper that already exists is updated; a helper created later by init does not
		// receive this setting.
		if(helper!=null)
			helper.enableDebugLogging(bLogging);
	}
	
	/**
	 * get debug logging enabled
	 */
	static public boolean getEnableLogging()
	{
		return bLogging;
	}
	
	/**
	 * log output
	 */
	public void logDebug(String msg)
    {
    	if(bLogging)
    		Log.d(mDebugTag, msg);
    }
    
	/**
	 * init
	 */
	public void init()
    {
	    // create list
	    cachedPurchases = new ArrayList<Purchase>();
	    
        if(helper == null)
        {
            // init helper
            helper = new IabHelper(UnityPlayer.currentActivity, "");
            
            // start setup. result can be get on receiver
            helper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
            {
                public void onIabSetupFinished(IabResult result) 
                {
                    logDebug("Setup finished.");
                    logDebug("call " + strReceiver + ".billingSupported(" + (result.isSuccess()?"true":"false") + ")");
                    UnityPlayer.UnitySendMessage(strReceiver, "billingSupported", result.isSuccess()?"true":"false");
                }
            });
        }
    }
    
	/**
	 * unbind service
	 */
    public void unbindService()
    {
        // if helper exists, dispose helper
    	if(helper!=null)
    	    helper.dispose();
        // Setting the helper to null makes later purchase, query and consume calls report failure,
        // and lets init build a new helper.
        helper = null;
    }
	
    /**
     * call Google Play store and request product purchase
     */
    public void purchaseProduct(String sku, String payload)
    {
    	// billing helper not available
        if(helper==null)
        {
        	logDebug("call " + strReceiver + ".purchaseFailed()");
            UnityPlayer.UnitySendMessage(strReceiver, "purchaseFailed", "");
        }
        else
        {
            Activity act = UnityPlayer.currentActivity;
            // The purchase runs inside IABActivity so that it can receive onActivityResult; the
            // SKU and payload travel as Intent extras.
            Intent _intent = new Intent(act, IABActivity.class);
            _intent.putExtra("sku", sku);
            _intent.putExtra("developerPayload", payload);
            act.startActivity(_intent);
        }
    }
    
    /**
     * get consume result
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
    {
        public void onConsumeFinished(Purchase purchase, IabResult result) 
        {
            logDebug("Consumption finished. Purchase: " + purchase + ", result: " + result);
        	// On success the purchase leaves the cache before Unity is told, so a repeated
        	// consumeProduct for that SKU fails unless another cached purchase has the same SKU.
        	if(result.isSuccess())
        	{
                removePurchaseCache(purchase);
        		
	            String strPurchase = "{" +
	            		"\"purchaseData\":\"" + purchase.getOriginalJson().replaceAll("\\\"", "\\\\\"") + "\"," +
	            		"\"signature\":\"" + purchase.getSignature() +  "\"" +
	            		"}";
        		logDebug("call " + strReceiver + ".consumePurchaseSucceeded(" + strPurchase + ")");
        		UnityPlayer.UnitySendMessage(strReceiver, "consumePurchaseSucceeded", strPurchase);

        	}
        	else
        	{
            	String strMessage = "{" +
                		"\"response\":" + result.getResponse() + "," +
                		"\"message\":\"" + result.getMessage() + "\"" +
                		"}";
        		logDebug("call " + strReceiver + ".consumePurchaseFailed(" + strMessage + ")");
        		UnityPlayer.UnitySendMessage(strReceiver, "consumePurchaseFailed", strMessage);
        	}
        }
    };
    
    /**
     * get query result
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
        {
        	String strInventories = "[";
        	logDebug("Query inventory finished.");
        	// execute success
        	if(!result.isFailure())
        	{
	        	logDebug("Query inventory was successful.");
	        	logDebug("strCheckInventorys.Length: " + strCheckInventorys.length);
	        	
	        	int nRegistered = 0;
	        	// Only the requested SKUs are checked; owned items that are not in
	        	// strCheckInventorys are neither cached nor reported.
	        	for(int i=0; i<strCheckInventorys.length; ++i)
	        	{
	        		Purchase appPurchase = inventory.getPurchase(strCheckInventorys[i]);
	        		if (appPurchase == null)
		        	{
		        		logDebug("inventory.getPurchase("+strCheckInventorys[i] + ") is null");
		        	}
	        		
		        	else
		        	{
			        	// Removing and then adding replaces a stale cached copy. Holding the class
			        	// lock, which the static synchronized methods also use, keeps
			        	// consumeProduct from searching between the two steps.
			        	synchronized(InAppBillingPlugin.class)
			        	{
				        	removePurchaseCache(appPurchase);
				        	addPurchaseCache(appPurchase);
			        	}
	        			
		        		// nRegistered counts the entries already written, so a comma comes before
		        		// every entry except the first. With requests A and B where only B is
		        		// owned, the result is [{...B...}]; with nothing owned it is [].
		        		if(nRegistered > 0)
		        			strInventories += ",";
		        		
			            strInventories += "{" +
			            		"\"purchaseData\":\"" + appPurchase.getOriginalJson().replaceAll("\\\"", "\\\\\"") + "\"," +
			            		"\"signature\":\"" + appPurchase.getSignature() +  "\"" +
			            		"}";
		
		        		nRegistered++;
		        	}
	        	}
        	}
        	// execute fail
        	else
        	{
        		// On failure the array is discarded, and a single object with the response and
        		// message is sent instead.
        		strInventories = "{" +
                		"\"response\":" + result.getResponse() + "," +
                		"\"message\":\"" + result.getMessage() + "\"" +
                		"}";
        		logDebug("call " + strReceiver + ".queryInventoryFailed(" + strInventories + ")");
        		UnityPlayer.UnitySendMessage(strReceiver, "queryInventoryFailed", strInventories);
        		return;
        	}        	
        	strInventories += "]";
        	logDebug("call " + strReceiver + ".queryInventorySucceeded(" + strInventories + ")");
        	UnityPlayer.UnitySendMessage(strReceiver, "queryInventorySucceeded", strInventories);
        }
    };
    
    /**
     * query inventory
     */
    public void queryInventory(String strList[])
    {
    	// billing helper not available
        if(helper==null)
        {
        	logDebug("call " + strReceiver + ".queryInventoryFailed()");
            UnityPlayer.UnitySendMessage(strReceiver, "queryInventoryFailed", "");
            return;
        }
        strCheckInventorys = strList;

        for(int i=0; i<strCheckInventorys.length; ++i)
        	logDebug("strCheckInventorys["+ i + "]: " + strCheckInventorys[i]);
        
        // The helper query is started on the UI thread; its listener later reads
        // strCheckInventorys, which is set just above.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
        {
            public void run() 
            {
            	helper.queryInventoryAsync(mGotInventoryListener);
            }            
        });   
    }

    /**
     * get query sku detail result
     */
    IabHelper.QueryInventoryFinishedListener mGotSkuDetailsListener = new IabHelper.QueryInventoryFinishedListener() 
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
        {
            logDebug("Query SkuDetails finished.");

            // execute fail
            if (result.isFailure()) 
            {
                String strInventories = "{" +
                        "\"response\":" + result.getResponse() + "," +
                        "\"message\":\"" + result.getMessage() + "\"" +
                        "}";
                logDebug("call " + strReceiver + ".queryInventoryFailed(" + strInventories + ")");
                UnityPlayer.UnitySendMessage(strReceiver, "querySkuDetailsFailed", strInventories);
                return;
            }
            
            // execute success
            logDebug("querySkuDetails was successful.");

            logDebug("strCheckInventorys.Length: " + strSkuDetails.length);
            
            // process sku details
            String strInventories = "[";
            int nRegistered = 0;
            for(int i=0; i!=strSkuDetails.length; ++i)
            {
                // SKUs with no returned details are skipped. Each detail that is found is sent as
                // its escaped JSON wrapped in {"skuDetail":"..."}.
                SkuDetails skuDetail = inventory.getSkuDetails(strSkuDetails[i]);
                if (skuDetail != null)
                {
                    if(nRegistered > 0)
                        strInventories += ",";
                    
                    strInventories += "{" +
                            "\"skuDetail\":\"" + skuDetail.getOriginalJson().replaceAll("\\\"", "\\\\\"") + "\"" +
                            "}";

                    nRegistered++;
                }
            }
            strInventories += "]";

            // notify receiver
            logDebug("call " + strReceiver + ".querySkuDetailsSucceeded(" + strInventories + ")");
            UnityPlayer.UnitySendMessage(strReceiver, "querySkuDetailsSucceeded", strInventories);
        }
    };
    
    /**
     * query sku details
     */
    public void querySkuDetails(String strList[])
    {
        if(helper==null)
        {
            logDebug("call " + strReceiver + ".querySkuDetailsFailed()");
            UnityPlayer.UnitySendMessage(strReceiver, "querySkuDetailsFailed", "");
            return;
        }
        strSkuDetails = strList;

        // The Runnable captures this copy, while strSkuDetails stays in place for the listener to
        // iterate.
        List<String> skuList = new ArrayList<String>();
        for(int i=0; i!=strSkuDetails.length; ++i)
            skuList.add(strList[i]);
        
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                helper.queryInventoryAsync(skuList, mGotSkuDetailsListener);
            }            
        });   
    }
    
    /**
     * consume
     */                        
    public void consumeProduct(String str)
    {
    	if(helper==null)
    	{
    		logDebug("call " + strReceiver + ".consumePurchaseFailed()");
    		UnityPlayer.UnitySendMessage(strReceiver, "consumePurchaseFailed", "");        
    	}
    	else
    	{
        	// find purchase from cache
        	Purchase tmpPurchase = null;
        	// Finds the first cached purchase whose SKU equals str, under the same lock as the
        	// cache methods.
        	synchronized(InAppBillingPlugin.class)
        	{
	        	for(int i=0; i<cachedPurchases.size(); ++i)
	        	{
	        		Purchase _cachedPurchase = cachedPurchases.get(i);
	        		if(_cachedPurchase==null)
	        			continue;

	        		if(!_cachedPurchase.getSku().equals(str))
	        			continue;

	        		tmpPurchase = _cachedPurchase;
	        		break;
	        	}
        	}
        	
        	// purchase not found
        	if(tmpPurchase==null)
        	{
        		logDebug("call " + strReceiver + ".consumePurchaseFailed()");
        		// When no cached purchase has this SKU, failure is reported at once with an empty
        		// message and nothing is sent to the store.
        		UnityPlayer.UnitySendMessage(strReceiver, "consumePurchaseFailed", "");
        	}
        	else
        	{
        		// Copied into a final local so the anonymous Runnable can capture it; the result
        		// arrives in mConsumeFinishedListener.
        		final Purchase purchase = tmpPurchase;
	        	UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
	            {
	                public void run() 
	                {
	                    helper.consumeAsync(purchase, mConsumeFinishedListener);
	                }
	            });
        	}
    	}
    }
}
