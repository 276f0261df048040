/*
 * Turns the alarm broadcast set by LocalNotificationPlugin into a status-bar notification. It
 * reads the extras, loads the named activity class and posts a notification under notifyId whose
 * tap opens that activity. If the class cannot be loaded, the stack trace is printed and nothing
 * is posted.
 */
package jp.co.belmerel.localnotificationplugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.belmerel.inappbillingplugin.IABActivitya;

public class LocalNotificationReceiver extends BroadcastReceiver {
	static {
		IABActivitya.a();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// 通知を受信
		int notifyId = intent.getIntExtra("notifyId", 0);
		// Missing extras fall back to 0 for the ints and to null for the strings.
		int icon = intent.getIntExtra("icon", 0);
		String tickerText = intent.getStringExtra("tickerText");
		String contentText = intent.getStringExtra("contentText");
		String contentTitle = intent.getStringExtra("contentTitle");
		String activityName = intent.getStringExtra("activity");
		
		try {
			Class<?> activity = Class.forName(activityName);
			Notification notification = new Notification();
			
			notification.icon = icon;
			notification.tickerText = tickerText;
			// when records the delivery time, not the time that was scheduled.
			notification.when = System.currentTimeMillis();
			
			Intent _intent = new Intent(context, activity);
			// Request code 0 with no flags lets every notification for the same activity share one
			// PendingIntent, which works because this intent carries no extras.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, _intent, 0);
			notification.setLatestEventInfo(context, contentTitle, contentText, pendingIntent);
			
			NotificationManager nMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Posting with an id that is already shown replaces that notification.
			nMgr.notify(notifyId, notification);
			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	
}
