/*
 * Keeps the most recent battery level from system broadcasts in a static field that getBattery
 * returns. init registers BatteryReceiver on the given activity, and until a broadcast arrives
 * getBattery reports 0.
 */
package com.ixnonex.batteryplugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import jp.co.belmerel.inappbillingplugin.IABActivitya;

public class BatteryPlugin {

	private static Activity Inst = null;
	private static int Value = 0;
	
	
	/**
	 * バッテリー残量の取得 0 - 100
	 */
	public int getBattery(){
		return Value;
	}
	
	
	/**
	 * Unity側からの初期化
	 */
	public void init(Activity act){
		Inst = act;
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering normally delivers the
		// current level right away.
		Inst.registerReceiver(BatteryReceiver, intentFilter);
	}
	
	
	public BroadcastReceiver BatteryReceiver = new BroadcastReceiver(){
		static {
			IABActivitya.a();
		}

		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if(action.equals(Intent.ACTION_BATTERY_CHANGED)){
				// Stores the raw "level" extra without dividing by the scale extra; a missing
				// extra gives 0.
				Value = intent.getIntExtra("level", 0);
			}
		}
	};
	
}
