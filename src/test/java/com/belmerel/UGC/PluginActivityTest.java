/*
 * Robolectric tests for PluginActivity: lifecycle and input forwarding to the player, the packed
 * network state, the roll angle from the orientation sensor, and the battery level. The player's
 * calls are observed as log messages under the tag Unity, gathered in order by unityLog. Static
 * fields on PluginActivity survive between activities, so the roll test resets orientationRotGet
 * before each build.
 */
package com.belmerel.UGC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.ixnonex.batteryplugin.BatteryPlugin;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

@RunWith(RobolectricTestRunner.class)
public class PluginActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Keeps only messages under the tag Unity, in the order they were logged.
     */
    private static List<String> unityLog() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) calls.add(item.msg);
        return calls;
    }

    @Test
    public void launchShowsThePlayerFullScreenAndHandsItTheActivityEvents() {
        // setup runs create, start and resume and makes the activity visible, which is why init
        // and resume come first in the log.
        ActivityController<PluginActivity> controller = Robolectric.buildActivity(PluginActivity.class).setup();
        PluginActivity activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertSame(activity, UnityPlayer.currentActivity);
        // The activity publishes itself both to the player's static field and to its own m_Inst.
        assertSame(activity, PluginActivity.m_Inst);
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        controller.windowFocusChanged(true);
        Configuration portrait = new Configuration(activity.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        activity.onConfigurationChanged(portrait);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        controller.pause().stop().destroy();
        // Expected order: init at create, then each forwarded event; configurationChanged 1 is
        // ORIENTATION_PORTRAIT and key code 4 is KEYCODE_BACK; stop logs nothing and destroy logs
        // quit.
        assertEquals(Arrays.asList("init gles_mode=1", "resume", "windowFocusChanged true",
                "configurationChanged 1", "onKeyDown 4", "onKeyUp 4", "pause", "quit"), unityLog());
    }

    @Test
    public void networkStateGivesTheConnectionTypeAndLevel() {
        PluginActivity activity = Robolectric.setupActivity(PluginActivity.class);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // Wi-Fi at -50 dBm is expected to give level 4.
        shadowOf(wifi).setRssi(-50);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.UpdateNetworkState();
        // Packed with the shifts from IABActivitya: type from bit 24, level from bit 16; Wi-Fi
        // type 1 and level 4 give 0x01040000.
        assertEquals(1 << 24 | 4 << 16, activity.GetConnectoinState());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        activity.UpdateNetworkState();
        // A mobile connection makes the activity listen for signal strength changes.
        assertEquals(PhoneStateListener.LISTEN_SIGNAL_STRENGTHS, shadowOf(tm).getEventFlags());
        SignalStrength signal = SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Arrays.asList(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-100).build())).build();
        shadowOf(tm).setSignalStrength(signal);
        // Updated again after the signal is set, so the packed value reflects it.
        activity.UpdateNetworkState();
        // Confirms the level the platform derives from that RSRP, so the packed level below is the
        // signal's own.
        assertEquals(2, signal.getLevel());
        // Mobile is type 2: 2<<24 | 2<<16 gives 0x02020000.
        assertEquals(2 << 24 | 2 << 16, activity.GetConnectoinState());

        shadowOf(cm).setActiveNetworkInfo(null);
        activity.UpdateNetworkState();
        // No active network packs to 0, and the signal listener is removed.
        assertEquals(0, activity.GetConnectoinState());
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(tm).getEventFlags());
    }

    @Test
    public void rollAngleIsTheFirstReadingUnlessAutoRotationIsOff() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sm).addSensor(orientation);
        float[] expected = { 20f, 10f };
        for (int rotation = 0; rotation <= 1; rotation++) {
            Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, rotation);
            // orientationRotGet is static, so it is reset before each activity is built.
            PluginActivity.orientationRotGet = false;
            ActivityController<PluginActivity> controller = Robolectric.buildActivity(PluginActivity.class).setup();
            // The activity registers on the orientation sensor when it starts.
            assertTrue(shadowOf(sm).hasListener(controller.get(), orientation));
            for (float roll : new float[] { 10f, 20f }) {
                // The roll is values[2] of the orientation event.
                shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] { 0f, 0f, roll }).build());
            }
            assertEquals(expected[rotation], PluginActivity.orientationRot, 0f);
            controller.pause();
            // Pausing unregisters the activity from every sensor.
            assertFalse(shadowOf(sm).hasListener(controller.get()));
        }
    }

    @Test
    public void batteryLevelComesFromTheBatteryBroadcast() {
        PluginActivity activity = Robolectric.setupActivity(PluginActivity.class);
        BatteryPlugin battery = new BatteryPlugin();
        battery.init(activity);
        // The level extra is 37; idling the main looper delivers the broadcast before getBattery
        // is read.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 37));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(37, battery.getBattery());
    }
}
