/*
 * Stand-in for the GCM client library's GCMBaseIntentService (the library is not served).
 * Hands the REGISTRATION and RECEIVE intents that GCMBroadcastReceiver passes on to the app's
 * callbacks, as the library does.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onMessage(Context context, Intent intent);

    @Override
    public void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMRegistrar.INTENT_REGISTRATION.equals(action)) {
            String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
            String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
            if (registrationId != null) {
                GCMRegistrar.setRegistrationId(context, registrationId);
                onRegistered(context, registrationId);
            } else if (unregistered != null) {
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, unregistered);
            } else {
                // The library retries SERVICE_NOT_AVAILABLE with backoff; here every error goes
                // straight to onError.
                onError(context, error);
            }
        } else if (GCMRegistrar.INTENT_RECEIVE.equals(action)) {
            // The library sends deleted_messages notices to onDeletedMessages; here all reach
            // onMessage.
            onMessage(context, intent);
        }
    }
}
