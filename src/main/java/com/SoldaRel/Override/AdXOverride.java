package com.SoldaRel.Override;

import android.app.Activity;

import com.SoldaRel.tag.AdXConnect;

public class AdXOverride {
	
	private static Activity Inst = null;
	private String _event = "";
	private String _value = "";
	private String _currency = "";
	
	/**
	 * AdX接続を開始する
	 */
	public void init(Activity act){
		Inst = act;
		// Inst is static, so every instance uses the activity from the latest init; sendEvent must
		// not run before init.
		Inst.runOnUiThread(new Runnable(){
			public void run(){
				AdXConnect.getAdXConnectInstance(Inst.getApplicationContext(), false, 2);
			}
		});
	}
	/**
	 * AdXに対し、Eventの送信をする。
	 * @param event AdXイベント名
	 * @param value AdXイベント付与情報1
	 * @param currency AdXイベント付与情報2
	 */
	public void sendEvent(final String event, final String value, final String currency){
		_event = event;
		_value = value;
		_currency = currency;
		// The runnable reads the arguments, so each event keeps its own values until the UI thread runs it.
		Inst.runOnUiThread(new Runnable(){
			public void run(){
				AdXConnect.getAdXConnectEventInstance(Inst.getApplicationContext(), event, value, currency);
			}
		});
	}

}
