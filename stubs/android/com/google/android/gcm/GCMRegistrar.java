/*
 * Stand-in for the GCM client library's GCMRegistrar (the library and the push service are not
 * served). register() makes a new registration id and hands it to the app through the same
 * REGISTRATION broadcast that the push service sends; the id and the on-server flag are kept in
 * the app's preferences.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {
    public static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
    }

    /**
     * Throws when the manifest lacks the receiver that takes the REGISTRATION broadcast.
     */
    public static void checkManifest(Context context) {
        Intent intent = new Intent(INTENT_REGISTRATION).setPackage(context.getPackageName());
        PackageManager pm = context.getPackageManager();
        if (pm.queryBroadcastReceivers(intent, 0).isEmpty()) {
            throw new IllegalStateException("No receiver for " + INTENT_REGISTRATION);
        }
    }

    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(INTENT_REGISTRATION).setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, "APA91" + UUID.randomUUID().toString().replace("-", ""));
        context.sendBroadcast(intent);
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
