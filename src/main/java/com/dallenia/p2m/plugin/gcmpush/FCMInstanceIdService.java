package com.dallenia.p2m.plugin.gcmpush;

import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.dallenia.p2m.util.Logger;

public class FCMInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = "P2M_FCMInstanceIdService";

    /**
     * Called when the InstanceID token is updated; restarts the plugin's register operation,
     * or marks a pending token reset if the plugin isn't instantiated yet.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // A null instance means the plugin has not been initialized yet or was unregistered;
        // unregister clears it.
        GcmPushPlugin plugin = GcmPushPlugin.getInstance();

        Logger.d(TAG, "Refreshed token: " + refreshedToken);

        if (plugin != null) {
            // The refreshed token is not stored here; registerWithGcm requests a new one for the
            // stored sender ID.
            plugin.registerWithGcm(getApplicationContext());
        } else {
            Logger.e(TAG, "GcmPushPlugin not instantiated, this should not happen");
            // onInitFinished reads this flag on the next start, re-registers, then clears it.
            SharedPreferences prefs = getSharedPreferences(GcmPushPlugin.PREFS_NAME, MODE_PRIVATE);
            prefs.edit().putBoolean(GcmPushPlugin.PREF_TOKEN_RESET, true).apply();
        }
    }
}
