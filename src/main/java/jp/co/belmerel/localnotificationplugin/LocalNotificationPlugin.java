/*
 * Schedules local notifications from the current Unity activity by setting a wake-up alarm whose
 * broadcast reaches LocalNotificationReceiver, carrying the texts, the icon id and the activity
 * class name as extras. Each scheduled id is remembered in notifications so that ClearNotification
 * can rebuild matching PendingIntents and cancel those alarms. CancelNotification does that and
 * then removes the notifications already shown.
 */
package jp.co.belmerel.localnotificationplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class LocalNotificationPlugin  {

	private boolean bStartService = false;
		
	// ローカルノーティフィケーションID管理用
	private ArrayList<Integer> notifications = new ArrayList<Integer>();

	public void Init()
	{
		
	}
	
	//////////////////////////////////////////////////////////////////////////
	// ローカルノーティフィケーション関連
	public void ScheduleNotification(int notifyId, String tickerText, String contentTitle, String contentText, long time) {
		Activity activity = UnityPlayer.currentActivity;
		
	    Intent intent = new Intent(activity, LocalNotificationReceiver.class);
	    
	    intent.putExtra("notifyId", notifyId);
	    // Resolves the drawable named app_icon in the app's own package; getIdentifier yields 0
	    // when no such resource exists, and the receiver uses that id as it is.
	    intent.putExtra("icon", activity.getResources().getIdentifier("app_icon", "drawable", activity.getPackageName()));
	    intent.putExtra("tickerText", tickerText);
	    intent.putExtra("contentTitle", contentTitle);
	    intent.putExtra("contentText", contentText);
	    // The receiver loads this class by name to build the intent that reopens this activity
	    // when the notification is tapped.
	    intent.putExtra("activity", activity.getClass().getName());
	    
	    // The request code is notifyId, so scheduling again with the same id replaces the earlier
	    // alarm, and FLAG_UPDATE_CURRENT swaps in the new extras.
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
	    // time is in seconds since the epoch; multiplying by 1000 gives the millisecond wall-clock
	    // time that RTC_WAKEUP expects, e.g. 60 becomes 60000.
	    am.set(AlarmManager.RTC_WAKEUP, time * 1000l, pendingIntent);
	    
	    notifications.add(notifyId);
	}

	public void ClearNotification() {
		Activity activity = UnityPlayer.currentActivity;
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		
		for (Integer notifyId : notifications) {
			// Extras are left out because PendingIntent matching ignores them; the same component
			// and request code find the alarm set by ScheduleNotification.
			Intent intent = new Intent(activity, LocalNotificationReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			am.cancel(pendingIntent);
		}
	}

	public void CancelNotification() {
		// Alarms are cancelled first so that nothing scheduled fires after the shown notifications
		// are cleared.
		this.ClearNotification();
		
	    Activity activity = UnityPlayer.currentActivity;
	    NotificationManager nMgr = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
	    // cancelAll removes every notification this app has posted, not only those posted through
	    // this class.
	    nMgr.cancelAll();
	}
	
	//////////////////////////////////////////////////////////////////////////
}
