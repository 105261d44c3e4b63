/*
 * Fetches an FCM token for one sender ID on a background thread and applies the result to the
 * plugin on the main thread. execute must be given the sender ID as its first parameter.
 * fetchToken keeps that ID in senderID so that handleToken can later delete a token that arrives
 * after the plugin was disabled. handleToken locks on the plugin, the same monitor unregister
 * holds, so a result is either applied before unregistering finishes or afterwards finds the
 * plugin disabled.
 */
package com.dallenia.p2m.plugin.gcmpush;

import android.content.Context;
import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;
import com.dallenia.p2m.util.Logger;

import java.io.IOException;

class FcmRegisterTask extends AsyncTask<String, Void, String> {

    private static final String TAG = "P2M_FcmRegisterTask";

    private final Context appContext;
    private final GcmPushPlugin plugin;
    private String senderID;

    FcmRegisterTask(Context context, GcmPushPlugin plugin) {
        this.appContext = context.getApplicationContext();
        this.plugin = plugin;
    }

    @Override
    protected String doInBackground(String... params) {
        return fetchToken(params);
    }

    @Override
    protected void onPostExecute(String result) {
        handleToken(result);
    }

    /**
     * Returns null when getToken throws IOException; params must hold at least one element.
     */
    protected String fetchToken(String... params) {
        Logger.d(TAG, "Getting FCM Token");

        String token = null;
        senderID = params[0];
        try {
            FirebaseInstanceId firebaseId = FirebaseInstanceId.getInstance();
            token = firebaseId.getToken(params[0], "FCM");
        } catch (IOException e) {
            Logger.e(TAG, "Getting token failed: ", e);
        }
        return token;
    }

    protected void handleToken(String token) {
        synchronized (plugin) {
            boolean enabled = plugin.isEnabled();
            // A null token and an empty token both count as failure.
            boolean success = token != null && token.length() > 0;

            if (enabled) {
                if (success) {
                    Logger.d(TAG, "FCM Register successful");
                    plugin.setStatus(GcmPushPlugin.Status.REGISTERED_SUCCESSFULLY);
                    plugin.setToken(token);
                } else {
                    Logger.w(TAG, "FCM Register failed");
                    plugin.setStatus(GcmPushPlugin.Status.REGISTER_FAILED);
                    // The alarm this schedules fires GcmAlarmReceiver, which calls registerWithGcm
                    // again.
                    plugin.scheduleRetry(GcmPushPlugin.Status.REGISTER_FAILED);
                }
            } else if (success) {
                // A token fetched after unregister disabled the plugin is deleted rather than
                // stored; a failed fetch while disabled does nothing.
                Logger.d(TAG, "FCM Register was completed after SDK unbootstrap, " +
                        "unregistering");
                GcmPushPlugin.deleteToken(senderID);
            }
        }
    }

}
