/*
 * Hosts a Unity player as the activity's full-screen content and forwards lifecycle,
 * configuration, focus and key events to it, while also exposing network state and device roll to
 * other code. onCreate builds the player, stores this activity in the static m_Inst and creates
 * the NetworkChecker that GetConnectoinState and UpdateNetworkState use. Each onResume re-reads
 * the auto-rotate system setting and registers for orientation sensor events, and onPause
 * unregisters them before pausing the player. onSensorChanged writes the roll reading into the
 * static orientationRot, which later readings only update when auto-rotate reads as off.
 */
package com.belmerel.UGC;

import android.app.Activity;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import jp.co.belmerel.inappbillingplugin.IABActivitya;

import plugin.network.connection.NetworkChecker;

public class PluginActivity extends Activity implements SensorEventListener {
	static {
		// Runs once when the class is loaded, before any activity instance is created.
		IABActivitya.a();
	}

    private UnityPlayer mUnityPlayer;
	private NetworkChecker m_NetworkChecker; 

	public static Activity m_Inst = null;
	
	/**
	 * Stays false until the first orientation event arrives; onSensorChanged uses it to always
	 * take that first reading.
	 */
	public static Boolean orientationRotGet = false;
	public static float orientationRot = 0f;
	/**
	 * Holds the ACCELEROMETER_ROTATION system setting as text: "-1" until onResume reads it or
	 * when the setting is absent, and "0" when auto-rotate is off.
	 */
	private static String AccelerometerRotation = "-1";
	
	/**
	 * Needs onCreate to have run first, because m_NetworkChecker is only created there.
	 */
	public int GetConnectoinState() {
		return m_NetworkChecker.GetState();
	}
	public void UpdateNetworkState() {
		m_NetworkChecker.Update();
	}
	
	
	// Setup activity layout
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mUnityPlayer = new UnityPlayer(this);
        // When the player settings lack the key, the default of true makes the window fullscreen.
        if (mUnityPlayer.getSettings ().getBoolean ("hide_status_bar", true))
            getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                   WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	// Falls back to mode 1 when the setting is missing.
    	int glesMode = mUnityPlayer.getSettings().getInt("gles_mode",1);
    	mUnityPlayer.init(glesMode,false);
    	View playerView = mUnityPlayer.getView();
        setContentView(playerView);
        playerView.requestFocus();
        
        // Static handle to this activity for other code; it stays null until onCreate reaches this
        // point.
        m_Inst = this;

		m_NetworkChecker = new NetworkChecker();
		m_NetworkChecker.Init( getApplicationContext() );
    }
    
    @Override protected void onDestroy ()
    {
        // The player is shut down before the base class tears down the activity.
        mUnityPlayer.quit();
        super.onDestroy();
    }

    // Pause Unity
    @Override protected void onPause()
    {
        super.onPause();
        ((SensorManager)getSystemService(SENSOR_SERVICE)).unregisterListener(this);
        mUnityPlayer.pause();
    }

    // Resume Unity
    @Override protected void onResume()
    {
        super.onResume();
        // Re-read on every resume, so a change the user makes while away from the app is seen.
        AccelerometerRotation = String.valueOf(Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -1));
        SensorManager sm = (SensorManager)getSystemService(SENSOR_SERVICE);
        sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
        mUnityPlayer.resume();
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    /**
     * The player's return value tells Android whether it consumed the key.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
		return mUnityPlayer.onKeyUp(keyCode, event);
	}
    
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		  return mUnityPlayer.onKeyDown(keyCode, event);
	}
    
    @Override public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return mUnityPlayer.onKeyMultiple(keyCode, repeatCount, event);
	}
    
    
	public void onSensorChanged(SensorEvent event) {

    	// Only orientation events are handled, because onResume registers just that sensor.
    	switch (event.sensor.getType()) {
    		case Sensor.TYPE_ORIENTATION:
    			//画面の向き判定、回転判定を取得する
    			if(orientationRotGet) {
    				//端末設定が縦固定だった場合は0度地点を決定する
    				if(AccelerometerRotation.equals("0"))
    					orientationRot= event.values[2];
    			}
    			else {
    				//一回だけtrueを返すようにする
    				orientationRotGet=true;
    				orientationRot= event.values[2];
    			}
    			break;
    		default:
    			break;
    	}
	}
	
	/**
	 * Empty because accuracy changes are not used, but SensorEventListener requires the method.
	 */
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
	
	
 }
