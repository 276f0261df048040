// Replacement for the GCM client library's registrar, which no registry serves: the calls the
// plug-ins make. It asks Google's services app (package com.google.android.gsf) for a registration
// and keeps the registration id and the registered-on-server flag in the app's preferences.
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.text.TextUtils;

public final class GCMRegistrar {
    static final String GSF_PACKAGE = "com.google.android.gsf";
    static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** Throws on a phone without Google's services app. */
    public static void checkDevice(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
        }
    }

    /** Throws when the app's manifest declares no service for GCM's intents. */
    public static void checkManifest(Context context) {
        for (String action : new String[] { ACTION_REGISTRATION, ACTION_MESSAGE }) {
            Intent intent = new Intent(action).setPackage(context.getPackageName());
            // Looks for services, unlike the GCM library, which checks the manifest's broadcast
            // receivers and permissions.
            if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
                throw new IllegalStateException("No service in the manifest handles " + action);
            }
        }
    }

    /** Sends the registration request; the answer comes to GCMBaseIntentService. */
    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(ACTION_REGISTER).setPackage(GSF_PACKAGE);
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra("sender", TextUtils.join(",", senderIds));
        context.startService(intent);
    }

    /** This replacement keeps no receiver or other resource between calls, so nothing is released. */
    public static void onDestroy(Context context) {
    }

    /** @return the stored registration id, "" when none */
    public static String getRegistrationId(Context context) {
        // Returns the stored id whatever the app version, unlike the GCM library, which gives ""
        // after an app update.
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        preferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        // The flag never lapses here, unlike the GCM library, where it expires after the
        // registered-on-server lifespan.
        return preferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        preferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
