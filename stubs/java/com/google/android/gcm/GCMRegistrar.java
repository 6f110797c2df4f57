// Stand-in for the legacy GCM client library (com.google.android.gcm.GCMRegistrar, gcm.jar), which no registry
// serves: the calls the app makes. There is no GCM service here, so a registration request is sent to nobody and
// the registration id stays empty; the id and the "registered on server" flag live in the library's own
// preferences file, as in the library.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public final class GCMRegistrar {
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** The device has no GCM service to check for: nothing to do. */
    public static void checkDevice(Context context) {
    }

    /** The manifest is not checked here. */
    public static void checkManifest(Context context) {
    }

    /** Asks GCM for a registration id; no GCM service answers, so none arrives. */
    public static void register(Context context, String... senderIds) {
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).apply();
    }

    public static void onDestroy(Context context) {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
