/*
 * Holds state shared by the GCM plugin classes: the log switch, the tag and the receiver name that
 * GCMPlugin.Init sets.
 */
package jp.co.belmerel.gcmplugin;

import android.util.Log;

public final class CommonUtilities {

    static final String TAG = "GCMPlugin";
    /**
     * Off by default, so Log drops every message until EnableLogging(true) is called.
     */
    static boolean enableLogging = false;

    static String strReceiver;

    /**
     * Logことのラップ関数
     * @param Tag 送り主
     * @param Message 内容
     */
    static void Log(String Tag, String Message){
    	if(enableLogging){
	    	Log.d(Tag, Message);
    	}
    }

}
