// Stand-in for the ad-tracking service's SDK (com.SoldaRel.tag.AdXConnect), which can't be had here.
// It sends nothing: it logs the connection and each event under the tag "AdXConnect".
package com.SoldaRel.tag;

import android.content.Context;
import android.util.Log;

public class AdXConnect {
    private static final String TAG = "AdXConnect";

    public static void getAdXConnectInstance(Context context, boolean update, int logLevel) {
        Log.i(TAG, "connect " + context.getPackageName() + " update=" + update + " logLevel=" + logLevel);
    }

    public static void getAdXConnectEventInstance(Context context, String event, String value, String currency) {
        Log.i(TAG, "event " + event + " value=" + value + " currency=" + currency);
    }
}
