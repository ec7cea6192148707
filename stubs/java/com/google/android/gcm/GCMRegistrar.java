package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the GCM client library, which is not served. It keeps the registration id, the
 * senders asked for and the on-server flag in the SharedPreferences named PREFERENCES; the id is
 * what GCM's service would have stored there ("regId").
 */
public final class GCMRegistrar {
    public static final String PREFERENCES = "com.google.android.gcm";
    public static final String KEY_REG_ID = "regId";
    public static final String KEY_SENDERS = "senders";
    public static final String KEY_ON_SERVER = "onServer";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        // Only stores the senders; unlike GCM, no request is sent and no id arrives.
        prefs(context).edit().putString(KEY_SENDERS, String.join(",", senderIds)).commit();
    }

    public static void unregister(Context context) {
        prefs(context).edit().remove(KEY_REG_ID).remove(KEY_ON_SERVER).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(KEY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
    }
}
