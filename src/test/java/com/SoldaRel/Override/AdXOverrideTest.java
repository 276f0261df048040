/*
 * Checks that AdXOverride's messages to the ad-tracking service, read back as log lines under the
 * tag AdXConnect, appear once the main looper runs. init sends a connect message first, so events
 * start at index 1. The second test sends from another thread before the UI thread runs, proving
 * each posted event keeps the values it was sent with.
 */
package com.SoldaRel.Override;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.belmerel.UGC.PluginActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdXOverrideTest {
    @Test
    public void theConnectionAndEachEventReachTheAdTrackingService() {
        AdXOverride adx = new AdXOverride();
        adx.init(Robolectric.setupActivity(PluginActivity.class));
        adx.sendEvent("Purchase", "0.99", "USD");
        // Sending happens on the UI thread, so nothing is logged until its queue is run.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("AdXConnect");
        assertEquals(2, sent.size());
        assertEquals("connect com.belmerel.UGC update=false logLevel=2", sent.get(0).msg);
        assertEquals("event Purchase value=0.99 currency=USD", sent.get(1).msg);
    }

    @Test
    public void twoEventsSentFromTheEngineThreadBeforeTheUiThreadRunsKeepTheirOwnValues() throws Exception {
        AdXOverride adx = new AdXOverride();
        adx.init(Robolectric.setupActivity(PluginActivity.class));
        Thread engine = new Thread(() -> {
            adx.sendEvent("Tutorial", "1", "");
            adx.sendEvent("Purchase", "0.99", "USD");
        });
        engine.start();
        // Joining first makes sure both events are queued before the UI thread runs them.
        engine.join();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("AdXConnect");
        assertEquals("event Tutorial value=1 currency=", sent.get(1).msg);
        assertEquals("event Purchase value=0.99 currency=USD", sent.get(2).msg);
    }
}
