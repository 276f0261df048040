/*
 * Tests GCMPlugin on a Robolectric phone, where Google's services app exists only if a test
 * installs its package. Register must send exactly one REGISTER service intent to that app, and
 * deliver plays the app's answers by handing REGISTRATION or RECEIVE intents to GCMIntentService.
 * The registration id those answers store decides what later calls do: a second Register sends
 * nothing once an id is kept, and an unregistered answer clears it. Each test starts
 * PluginActivity and calls Init first.
 */
package jp.co.belmerel.gcmplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.belmerel.UGC.PluginActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GCMPluginTest {
    private static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";
    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private final Application app = RuntimeEnvironment.getApplication();
    private final GCMPlugin gcm = new GCMPlugin();

    @Before
    public void launch() {
        Robolectric.setupActivity(PluginActivity.class);
        gcm.Init("GCMReceiver");
    }

    /**
     * Registers the com.google.android.gsf package with the shadow package manager; without it
     * Register throws UnsupportedOperationException, as the second test checks.
     */
    private void installGoogleServices() {
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        shadowOf(app.getPackageManager()).installPackage(gsf);
    }

    /** Delivers an intent of Google's services app to GCMIntentService, as the phone would. */
    private void deliver(Intent intent) {
        // startCommand hands the intent to the IntentService's worker looper; idling every looper
        // runs onHandleIntent there and then anything it posted to the main thread.
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    }

    private String nextRequestedSender() {
        // Started services are taken in order, and this gives null when none is left, so a second
        // call returning null proves only one request was sent.
        Intent request = shadowOf(app).getNextStartedService();
        if (request == null) return null;
        assertEquals(REGISTER, request.getAction());
        assertEquals("com.google.android.gsf", request.getPackage());
        return request.getStringExtra("sender");
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void registerSendsOneRequestAndKeepsTheIdThatGcmAnswered() {
        installGoogleServices();
        gcm.Register("613284");
        assertEquals("613284", nextRequestedSender());
        assertNull(nextRequestedSender());

        deliver(new Intent(REGISTRATION).putExtra("registration_id", "APA91-id-1"));
        assertEquals("APA91-id-1", gcm.GetRegistrationId());
        gcm.Register("613284");
        // The id stored by the delivered answer makes Register skip the request.
        assertNull(nextRequestedSender());

        gcm.SetRegisteredOnServer(true);
        assertTrue(gcm.IsRegisteredOnServer());
        gcm.SetRegisteredOnServer(false);
        assertFalse(gcm.IsRegisteredOnServer());

        deliver(new Intent(REGISTRATION).putExtra("unregistered", "com.belmerel.UGC"));
        // An unregistered answer stores "" as the id, and GetRegistrationId returns it as it is.
        assertEquals("", gcm.GetRegistrationId());
        gcm.Destroy();
    }

    @Test
    public void registerThrowsWithoutGoogleServicesAndStoresNothing() {
        try {
            gcm.Register("613284");
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        // The named preferences file stays empty, so the failed Register stored nothing.
        assertTrue(app.getSharedPreferences("013835573394", Context.MODE_PRIVATE).getAll().isEmpty());
        assertNull(nextRequestedSender());
    }

    @Test
    public void enableLoggingSwitchesThePluginLog() {
        gcm.EnableLogging(true);
        deliver(new Intent(REGISTRATION).putExtra("registration_id", "APA91-id-2"));
        gcm.EnableLogging(false);
        deliver(new Intent(REGISTRATION).putExtra("registration_id", "APA91-id-3"));
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("GCMIntentService");
        // Only the answer delivered while logging was on shows under the GCMIntentService tag.
        assertEquals(1, logged.size());
        assertEquals("Device registered: regId = APA91-id-2", logged.get(0).msg);
    }

    @Test
    public void aMessageBecomesANotificationThatOpensTheRegisteredActivity() {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("text", "New stage!");
        deliver(message);
        // A message before Register posts no notification; the same one after Register posts one,
        // titled "UGC", carrying the message's text extra and opening PluginActivity.
        assertTrue(notifications().isEmpty());

        installGoogleServices();
        gcm.Register("613284");
        deliver(message);
        assertEquals(1, notifications().size());
        Notification shown = notifications().get(0);
        assertEquals("UGC", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New stage!", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(PluginActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
