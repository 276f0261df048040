/*
 * One scripted run that prints a transcript rather than asserting: steps share the activity and
 * the log cursor, and later steps depend on earlier ones. idle drains every looper and prints
 * messages logged since the last call; awaitMessage repeats it for work done on the billing
 * helper's threads. The orientation sensor is added before the activity is created so the activity
 * can register on it, billing must finish setup before purchases start, and the consume in step 13
 * relies on the paid purchase from step 10.
 */
package com.belmerel.UGC;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;

import com.SoldaRel.Override.AdXOverride;
import com.android.vending.billing.PlayStoreBillingService;
import com.ixnonex.batteryplugin.BatteryPlugin;

import java.util.Arrays;
import java.util.List;

import jp.co.belmerel.WebViewBtn.WebViewBtn;
import jp.co.belmerel.gcmplugin.GCMIntentService;
import jp.co.belmerel.gcmplugin.GCMPlugin;
import jp.co.belmerel.inappbillingplugin.IABActivity;
import jp.co.belmerel.inappbillingplugin.InAppBillingPlugin;
import jp.co.belmerel.localnotificationplugin.LocalNotificationPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

/**
 * The start: does Unity's part. It launches the game's activity, then calls each plug-in as the
 * game's scripts would, while it plays the phone and the outside services. It prints what each
 * plug-in returns and each message sent to Unity or to the ad-tracking service.
 * Run: mvn -q -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StartExample {
    /**
     * Only messages under these tags are printed; others still advance the cursor.
     */
    private static final List<String> SHOWN_TAGS = Arrays.asList("Unity", "AdXConnect", "GCMIntentService");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * How many ShadowLog entries have been looked at; entries before it are never printed again.
     */
    private int logged;

    private static void print(String line) {
        System.out.println(line);
    }

    /** Runs what was posted to the UI thread and other loopers, then prints the new messages. */
    private int idle() {
        // Every looper, not only the main one, so work posted to any of them runs before the log
        // is read.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        int before = logged;
        for (; logged < logs.size(); logged++) {
            ShadowLog.LogItem item = logs.get(logged);
            if (SHOWN_TAGS.contains(item.tag)) print("    [" + item.tag + "] " + item.msg);
        }
        // Counts all new log entries, printed or not; awaitMessage treats zero as nothing having
        // happened yet.
        return logged - before;
    }

    /** Waits for the billing helper's background work. */
    private void awaitMessage() throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, stopping at the first pass that
        // finds any new log entry; after the limit it returns without failing.
        for (int wait = 0; wait < 500 && idle() == 0; wait++) Thread.sleep(10);
    }

    private void printNotification(int id) {
        // Prints the ticker, title, text and the short class name of the component its content
        // intent opens.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        print("  notification " + id + ": ticker=" + n.tickerText + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                + " opens=" + shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName());
    }

    @Test
    public void run() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        // Added before the activity is built so the activity finds it when it registers its sensor
        // listener.
        shadowOf(sensors).addSensor(orientation);

        print("1 game activity");
        // Creates, starts and resumes the game activity.
        PluginActivity activity = Robolectric.setupActivity(PluginActivity.class);
        idle();
        print("  content: " + ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getClass().getName());

        print("2 network state");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setRssi(-60);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.UpdateNetworkState();
        // Hex keeps the packed fields readable: connection type in the top byte, level in the
        // next.
        print("  wifi at -60 dBm: 0x" + Integer.toHexString(activity.GetConnectoinState()));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // The first mobile update starts the signal listener; the strength set next reaches it,
        // and the second update packs the level.
        activity.UpdateNetworkState();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Arrays.asList(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-85).build())).build());
        activity.UpdateNetworkState();
        print("  mobile at -85 dBm RSRP: 0x" + Integer.toHexString(activity.GetConnectoinState()));

        print("3 device roll angle");
        // Sent to the activity's listener; the roll is the third value, -12.5.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] { 90f, 0f, -12.5f }).build());
        print("  orientationRotGet=" + PluginActivity.orientationRotGet + " orientationRot=" + PluginActivity.orientationRot);

        print("4 battery level");
        BatteryPlugin battery = new BatteryPlugin();
        battery.init(activity);
        // A sticky broadcast with level 64; idle delivers it before getBattery is read.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 64));
        idle();
        print("  getBattery: " + battery.getBattery());

        print("5 close button overlay");
        WebViewBtn closeButton = new WebViewBtn();
        closeButton.Init(activity);
        idle();
        // The last two arguments match the screen set by @Config; at mdpi a dp is one pixel, so
        // 1280 by 720 is the full screen.
        closeButton.SetArea(1180, 20, 80, 80, 1280, 720);
        // The overlay Init added is expected as the content view's second child, after the player.
        ViewGroup overlay = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
        Button button = (Button) overlay.getChildAt(0);
        print("  placed at " + button.getLayoutParams().width + "x" + button.getLayoutParams().height);
        // Size is printed between press and release to show any change the press makes; the
        // release comes 50 ms after the press.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        print("  pressed: " + button.getLayoutParams().width + "x" + button.getLayoutParams().height);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        // Reports whether the tap was seen and how many buttons remain in the overlay.
        print("  IsClick: " + closeButton.IsClick() + ", buttons left: " + overlay.getChildCount());

        print("6 local notifications");
        LocalNotificationPlugin notifications = new LocalNotificationPlugin();
        // Trigger time in seconds since the epoch, an hour ahead; the alarm itself is printed in
        // milliseconds.
        long inAnHour = System.currentTimeMillis() / 1000 + 3600;
        notifications.ScheduleNotification(1, "Stamina full", "UGC", "Your stamina is full.", inAnHour);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        print("  alarm at " + alarms.peekNextScheduledAlarm().triggerAtTime + " ms");
        // Fires the alarm at once instead of waiting the hour; idle then lets the notification be
        // posted.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        printNotification(1);
        // A second notification is scheduled so the counts printed after CancelNotification show
        // what it removed.
        notifications.ScheduleNotification(2, "Event", "UGC", "The event starts.", inAnHour);
        notifications.CancelNotification();
        print("  after CancelNotification: alarms=" + alarms.getScheduledAlarms().size() + " shown="
                + shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        print("7 push registration");
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        shadowOf(app.getPackageManager()).installPackage(gsf);
        GCMPlugin gcm = new GCMPlugin();
        gcm.Init("GCMReceiver");
        gcm.EnableLogging(true);
        gcm.Register("613284712");
        // Register is expected to start a service; the run reads back the intent it sent.
        Intent request = shadowOf(app).getNextStartedService();
        print("  request to " + request.getPackage() + ": " + request.getAction() + " sender=" + request.getStringExtra("sender"));
        // Plays the push service's answer: a REGISTRATION intent delivered straight to
        // GCMIntentService, its id built from the request's hash code, with start id 1.
        Robolectric.buildService(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", "APA91b-" + Long.toHexString(request.hashCode()))).create().startCommand(0, 1);
        idle();
        print("  GetRegistrationId: " + gcm.GetRegistrationId());
        // Marks the id as registered on the game's server and reads the flag back.
        gcm.SetRegisteredOnServer(true);
        print("  IsRegisteredOnServer: " + gcm.IsRegisteredOnServer());

        print("8 push message");
        // A pushed message carrying a text extra; its notification is posted with id 0, printed
        // below.
        Robolectric.buildService(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("text", "A new stage is open!")).create().startCommand(0, 2);
        idle();
        printNotification(0);
        gcm.Destroy();

        print("9 billing setup");
        // The store holds two products; gem_999, asked for in step 12, is not among them.
        PlayStoreBillingService store = new PlayStoreBillingService(app);
        store.addProduct("gem_100", "100 gems", "$0.99");
        store.addProduct("gem_500", "500 gems", "$3.99");
        // Bound for exactly the action and package that IabHelper's startSetup uses, so its
        // bindService reaches this store.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), store);
        InAppBillingPlugin billing = InAppBillingPlugin.getInstance();
        InAppBillingPlugin.setReceiver("IABReceiver");
        billing.enableLogging(false);
        // Setup completes asynchronously; awaitMessage waits for its message before any purchase
        // starts.
        billing.init();
        awaitMessage();

        print("10 purchase (unpaid, then paid)");
        // The same purchase twice: first with the store set to unpaid, then paid.
        for (boolean paid : new boolean[] { false, true }) {
            store.setPaid(paid);
            billing.purchaseProduct("gem_100", "player-42");
            // purchaseProduct starts IABActivity; the run builds that activity from the intent it
            // started.
            IABActivity purchase = Robolectric.buildActivity(IABActivity.class, shadowOf(app).getNextStartedActivity()).create().get();
            Intent answer = shadowOf(app).getNextStartedActivity();
            // The next started intent, if any, is fed back as the result data under request code
            // 10001, the purchase request code IABActivitya.x holds.
            if (answer != null) shadowOf(purchase).callOnActivityResult(10001, Activity.RESULT_OK, answer);
            idle();
        }

        print("11 owned items");
        // Asks for owned items and details of both products; the query runs on a helper thread, so
        // awaitMessage waits.
        billing.queryInventory(new String[] { "gem_100", "gem_500" });
        awaitMessage();

        print("12 product details");
        // Includes gem_999, which the store does not list, to show how a missing product is
        // reported.
        billing.querySkuDetails(new String[] { "gem_100", "gem_500", "gem_999" });
        awaitMessage();

        print("13 consume");
        // Consumes the gem_100 bought in step 10.
        billing.consumeProduct("gem_100");
        awaitMessage();
        // Unbound only after the consume's message has arrived, since the consume uses the bound
        // service.
        billing.unbindService();

        print("14 ad-tracking events");
        AdXOverride adx = new AdXOverride();
        adx.init(activity);
        adx.sendEvent("Purchase", "0.99", "USD");
        // Drains the UI thread so the connect and event messages are printed.
        idle();
    }
}
