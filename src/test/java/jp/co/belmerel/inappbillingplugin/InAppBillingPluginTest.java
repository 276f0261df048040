/*
 * Tests InAppBillingPlugin against PlayStoreBillingService, which Robolectric hands back for the
 * Play Store's billing BIND intent, so bindService reaches the in-process store. The plug-in
 * reports to Unity through log lines under the "Unity" tag that start with the receiver name, and
 * nextMessage reads them one by one in order. Purchases go through IABActivity: the test builds it
 * from the intent the plug-in started and returns the store's answer intent as its activity
 * result. Only after init reports billingSupported(true) do calls reach the store; before that
 * each one reports its failure.
 */
package jp.co.belmerel.inappbillingplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;
import com.belmerel.UGC.PluginActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final InAppBillingPlugin plugin = InAppBillingPlugin.getInstance();
    private PlayStoreBillingService store;
    /**
     * How many "IABReceiver." messages this test has already read; each test instance starts at 0.
     */
    private int seen;

    @Before
    public void bindTheStoreAsThePhoneWould() throws Exception {
        Robolectric.setupActivity(PluginActivity.class);
        store = new PlayStoreBillingService(app);
        store.addProduct("gem_100", "100 gems", "$0.99");
        store.addProduct("gem_500", "500 gems", "$3.99");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), store);
        // The receiver name becomes the "IABReceiver." prefix of every message the tests read.
        InAppBillingPlugin.setReceiver("IABReceiver");
    }

    @After
    public void unbind() {
        plugin.unbindService();
    }

    /** The next message the plug-in sends to Unity, once the UI thread has run what was posted to it. */
    private String nextMessage() throws InterruptedException {
        // Polls up to 500 rounds 10 ms apart, about five seconds, since answers arrive after other
        // threads post to the UI thread; each round reruns the main looper and rescans the whole
        // log, so seen indexes that full list.
        for (int wait = 0; wait < 500; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> sent = new ArrayList<>();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
                if (item.msg.startsWith("IABReceiver.")) sent.add(item.msg);
            }
            if (sent.size() > seen) return sent.get(seen++);
            Thread.sleep(10);
        }
        throw new AssertionError("no message to Unity");
    }

    private void init() throws InterruptedException {
        plugin.init();
        assertEquals("IABReceiver.billingSupported(true)", nextMessage());
    }

    private IABActivity startPurchase(String sku) {
        plugin.purchaseProduct(sku, "payload-" + sku);
        // Creating IABActivity from the intent the plug-in started is enough for it to request the
        // buy intent; an unpaid request finishes it at once.
        return Robolectric.buildActivity(IABActivity.class, shadowOf(app).getNextStartedActivity()).create().get();
    }

    /** Plays the store's purchase screen: it gives back the answer its buy intent carries. */
    private String buy(String sku) throws InterruptedException {
        store.setPaid(true);
        IABActivity purchase = startPurchase(sku);
        // The next started activity is the answer intent IABActivity launched from the store's buy
        // PendingIntent; it goes back as the result data under request code IABActivitya.x.
        shadowOf(purchase).callOnActivityResult(IABActivitya.x, Activity.RESULT_OK, shadowOf(app).getNextStartedActivity());
        assertTrue(purchase.isFinishing());
        return nextMessage();
    }

    @Test
    public void withoutInitEachCallSendsItsFailedMessage() throws Exception {
        plugin.purchaseProduct("gem_100", "");
        plugin.queryInventory(new String[] { "gem_100" });
        plugin.querySkuDetails(new String[] { "gem_100" });
        plugin.consumeProduct("gem_100");
        assertEquals("IABReceiver.purchaseFailed()", nextMessage());
        assertEquals("IABReceiver.queryInventoryFailed()", nextMessage());
        assertEquals("IABReceiver.querySkuDetailsFailed()", nextMessage());
        assertEquals("IABReceiver.consumePurchaseFailed()", nextMessage());
    }

    @Test
    public void purchaseFailsWhileUnpaidAndSucceedsWithTheSignedPurchaseWhenPaid() throws Exception {
        init();
        assertTrue(startPurchase("gem_100").isFinishing());
        // Unpaid, the store answers response code 1, USER_CANCELED, and the failure message
        // carries that code.
        assertEquals("IABReceiver.purchaseFailed({\"response\":1,\"message\":\"Unable to buy item\"})", nextMessage());

        String succeeded = buy("gem_100");
        // The purchase data is a JSON string nested inside the message, so its quotes appear as
        // backslash-quote; it must hold the sku and the payload built by startPurchase, and the
        // signature at least 100 Base64 characters.
        assertTrue(succeeded, succeeded.matches("IABReceiver\\.purchaseSucceeded\\(\\{\"purchaseData\":\"\\{.*"
                + "\\\\\"productId\\\\\":\\\\\"gem_100\\\\\".*\\\\\"developerPayload\\\\\":\\\\\"payload-gem_100\\\\\".*"
                + "\",\"signature\":\"[A-Za-z0-9+/=]{100,}\"\\}\\)"));
    }

    @Test
    public void queryInventoryListsExactlyTheOwnedItems() throws Exception {
        init();
        plugin.queryInventory(new String[] { "gem_100", "gem_500" });
        assertEquals("IABReceiver.queryInventorySucceeded([])", nextMessage());
        buy("gem_500");
        plugin.queryInventory(new String[] { "gem_100", "gem_500" });
        String owned = nextMessage();
        // The [^\]] parts keep the match inside one list, so it holds exactly one purchase,
        // gem_500.
        assertTrue(owned, owned.matches("IABReceiver\\.queryInventorySucceeded\\(\\[\\{\"purchaseData\":[^\\]]*gem_500[^\\]]*\\}\\]\\)"));
    }

    @Test
    public void querySkuDetailsListsTheListedProductsAndSkipsUnknownOnes() throws Exception {
        init();
        plugin.querySkuDetails(new String[] { "gem_500", "unknown", "gem_100" });
        String details = nextMessage();
        // The unknown sku is dropped, and the two known ones come back in the order asked.
        assertTrue(details, details.matches("IABReceiver\\.querySkuDetailsSucceeded\\(\\[\\{\"skuDetail\":\"[^}]*gem_500[^}]*\\}\"\\},"
                + "\\{\"skuDetail\":\"[^}]*gem_100[^}]*\\}\"\\}\\]\\)"));
    }

    @Test
    public void consumeUsesUpAnOwnedItemAndFailsForOneNotOwned() throws Exception {
        init();
        plugin.consumeProduct("gem_100");
        assertEquals("IABReceiver.consumePurchaseFailed()", nextMessage());

        buy("gem_100");
        // The inventory query finds the purchase that is already cached.
        plugin.queryInventory(new String[] { "gem_100" });
        nextMessage();
        plugin.consumeProduct("gem_100");
        assertTrue(nextMessage().startsWith("IABReceiver.consumePurchaseSucceeded({\"purchaseData\":\"{"));
        plugin.consumeProduct("gem_100");
        assertEquals("IABReceiver.consumePurchaseFailed()", nextMessage());
        // Buying gem_100 again works because the consume removed it from the store's owned items;
        // this consume then follows the buy with no inventory query in between.
        buy("gem_100");
        plugin.consumeProduct("gem_100");
        assertTrue(nextMessage().startsWith("IABReceiver.consumePurchaseSucceeded({\"purchaseData\":\"{"));
        plugin.queryInventory(new String[] { "gem_100" });
        // After the consume the store owns nothing, so the inventory is empty.
        assertEquals("IABReceiver.queryInventorySucceeded([])", nextMessage());
    }
}
