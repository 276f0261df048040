/*
 * Handles the GCM client library's service callbacks for this app. Sender IDs and the class name
 * of the activity to open are read from a private preferences file that GCMPlugin.Register writes,
 * so Register must have run before messages can be turned into notifications. Each received
 * message's "text" extra becomes a status-bar notification that opens the saved activity, while
 * the other callbacks only log through CommonUtilities.Log.
 */
package jp.co.belmerel.gcmplugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import jp.co.belmerel.inappbillingplugin.IABActivitya;

public class GCMIntentService extends GCMBaseIntentService {
    private static final String TAG = "GCMIntentService";

    static {
        IABActivitya.a();
    }
    
    @Override
    protected String[] getSenderIds(Context context){
        SharedPreferences sp = getSharedPreferences("013835573394", Context.MODE_PRIVATE);
        // Returns a one-element array; it holds an empty string if Register has not yet stored a
        // sender ID.
        return new String[] { sp.getString("537458326", "") };
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        CommonUtilities.Log(TAG, "Device registered: regId = " + regId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        CommonUtilities.Log(TAG, "Device unregistered");
        // When the server-side flag is set, this branch does nothing; otherwise the callback is
        // only logged.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
        } else {
            CommonUtilities.Log(TAG, "Ignoring unregister callback");
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        CommonUtilities.Log(TAG, "Received message");
        // A message without a "text" extra passes null on as the notification text.
        String message = intent.getStringExtra("text");
        generateNotification(context, message);
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        CommonUtilities.Log(TAG, "Received deleted messages notification");
    }

    @Override
    public void onError(Context context, String errorId) {
        CommonUtilities.Log(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        CommonUtilities.Log(TAG, "Received recoverable error: " + errorId);
        // The base class's answer decides whether the library retries.
        return super.onRecoverableError(context, errorId);
    }


    /**
     * プッシュ通知をJavaから送る
     * @param context GCM 実行クラス
     * @param strMessage 送る文字列
     */
	private static void generateNotification(Context context, String strMessage) {

	    try {
		    // 保存済みの設定から起動するActivityのclass名を取得
	    	 SharedPreferences sp = context.getSharedPreferences("013835573394", Context.MODE_PRIVATE);
	    	 // Class name of the activity that called GCMPlugin.Register; if none was saved,
	    	 // Class.forName fails and the catch below skips the notification.
	    	 String strPackageName = sp.getString("9473955", "" );
	    	 
	    	 Class<?> classObject = Class.forName( strPackageName );
	    	 
			Resources res = context.getResources();
			
		    // getIdentifier returns 0 when no drawable named "app_icon" exists.
		    int iconId = res.getIdentifier("app_icon", "drawable", context.getPackageName());
		    
		    long when = System.currentTimeMillis();
			String title = res.getString(res.getIdentifier("app_name", "string", context.getPackageName()));
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			// Intentの準備
			Intent intent = new Intent(context, classObject);
			// CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity to the front
			// instead of stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			// Notificationの準備
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
			
			// 既存のNotification表示を消したい場合は、ここをtrueに
			boolean isRemove = false;
			// Notification生成
			Notification notification = new Notification(iconId, strMessage, when);
			notification.setLatestEventInfo(context, title, strMessage, contentIntent);
			// With isRemove false, XOR with 0 leaves the flags unchanged; true would toggle
			// FLAG_AUTO_CANCEL. The fixed ID 0 passed to notify makes each new message replace the
			// previous notification.
			notification.flags = isRemove ? (notification.flags ^ Notification.FLAG_AUTO_CANCEL) : (notification.flags ^ 0);
			// Notification表示
			nm.notify(0, notification);
			
		} catch (ClassNotFoundException e) {
			// Only a missing activity class is caught here; the notification is then not shown.
			e.printStackTrace();
		}
	}

}
