/*
 * Wraps GCMRegistrar for calls from Unity, and each method uses UnityPlayer.currentActivity as its
 * context. Register checks the device and manifest, saves the sender ID and the calling activity's
 * class name to the preferences file that GCMIntentService reads, and asks for registration only
 * when no registration ID is stored yet. The other methods read or set registration state, store
 * the receiver name, switch logging, or cancel mRegisterTask and release the registrar on Destroy.
 */
package jp.co.belmerel.gcmplugin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

public class GCMPlugin
{
    
    AsyncTask<Void, Void, Void> mRegisterTask;
        
    
	/**
	 * 初期化処理
	 * @param strReceiver 呼び出し先関数
	 */
	public void Init( String strReceiver )
	{
		CommonUtilities.strReceiver = strReceiver;
	}
	
	/**
	 * 終了処理
	 */
	public void Destroy()
	{
        if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
            mRegisterTask = null;
        }
        GCMRegistrar.onDestroy( UnityPlayer.currentActivity );
	}
	
    /**
     * デバイスをgcm登録
     * @param Sender プロジェクトを作成した際に取得したIDの文字列
     */
    public void Register( String Sender ){
		Activity context = UnityPlayer.currentActivity;
        // These checks run before anything is written, so a failing check leaves the saved
        // preferences unchanged.
        GCMRegistrar.checkDevice(context);
        GCMRegistrar.checkManifest(context);
        SharedPreferences sp = context.getSharedPreferences("013835573394", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = sp.edit();
        e.putString("9473955", context.getClass().getName());
        e.putString("537458326", Sender);
        // commit writes synchronously, so the sender ID and class name are saved before
        // registration can trigger GCMIntentService callbacks.
        e.commit();
        
        String currentDeviceRegistrationId = GCMRegistrar.getRegistrationId( context );
        // An empty ID means no registration is stored; an existing ID is kept and no new request
        // is sent.
        if (currentDeviceRegistrationId.equals("")) {
            GCMRegistrar.register(context, Sender);
        }
    }
    
    
    /**
     * 登録IDの取得
     * @return 文字列
     */
    public String GetRegistrationId(){
    	Activity context = UnityPlayer.currentActivity;
    	return GCMRegistrar.getRegistrationId( context );
    }
    
    /**
     * サーバー内で端末が登録済みなのかの確認
     * @return bool値
     */
    public boolean IsRegisteredOnServer(){
    	Activity context = UnityPlayer.currentActivity;
    	return GCMRegistrar.isRegisteredOnServer( context );
    }
    
    /**
     * サーバー内での登録状態を設定
     * @param Registered サーバー内での登録
     */
    public void SetRegisteredOnServer(boolean Registered){
    	Activity context = UnityPlayer.currentActivity;
    	// Sets only the locally stored flag, which GCMIntentService.onUnregistered checks.
    	GCMRegistrar.setRegisteredOnServer(context, Registered);
    }
    
    /**
     * ログ出力のON・OFF
     * @param enable Trueでログを出力します
     */
    public void EnableLogging(boolean enable){
    	CommonUtilities.enableLogging = enable;
    }
    
}
