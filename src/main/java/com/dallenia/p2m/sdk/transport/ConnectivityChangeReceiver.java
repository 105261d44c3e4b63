/*
 * Starts the SDK's connectivity-changed task when a connectivity broadcast arrives, but only if
 * the device API level meets the SDK minimum. On older devices it logs an error and ignores the
 * broadcast.
 */
package com.dallenia.p2m.sdk.transport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.dallenia.p2m.sdk.P2MSDK;
import com.dallenia.p2m.sdk.task.tasks.ConnectivityChangedTask;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "P2M_ConnectivityChange";

    @Override
    public void onReceive(Context context, Intent intent) {
        int api = Build.VERSION.SDK_INT;
        if (api < P2MSDK.getMinimumSupportedAndroidApiLevel()) {
            Log.e(LOG_TAG, "Unsupported device API level");
            return;
        }
        ConnectivityChangedTask.startConnectivityChangedTask(context);
    }
}
