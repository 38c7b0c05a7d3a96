/*
 * Stand-in for the Google Cloud Messaging client library (com.google.android.gcm.GCMRegistrar),
 * which no registry serves; the push service itself is a stand-in too. register() has the push
 * service assign this device a registration id and hands it to the app's GCMIntentService, as the
 * service's registration intent would.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** Every device here can receive push messages. */
    public static void checkDevice(Context context) {
    }

    /** Asks the push service for a registration id; it arrives at &lt;package&gt;.GCMIntentService. */
    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, "APA91-" + String.join("-", senderIds) + "-" + UUID.randomUUID());
        context.startService(intent);
    }

    public static String getRegistrationId(Context context) {
        // No app-version check here, while the library returns an empty id after an app update.
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        // No expiry here, while the library reports false once the on-server lifespan has passed.
        return preferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        preferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
