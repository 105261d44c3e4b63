/*
 * Handles each broadcast it is registered for without reading the intent, and passes an explicit
 * intent naming this package's MNDService to MNDService.StartService.
 */
package com.dallenia.mnd;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class MNDPackageListener extends BroadcastReceiver {
    private static final String LOGTAG = MNDPackageListener.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        // start the service now with the intent
        Intent serviceIntent = new Intent();
        // The component name makes the intent explicit.
        serviceIntent.setComponent(new ComponentName(context.getPackageName(),
                "com.dallenia.mnd.MNDService"));
        serviceIntent.setAction("com.dallenia.mnd.MNDService");

        Log.v(LOGTAG, "Executing context.startService(serviceIntent)");

        MNDService.StartService(context, serviceIntent);
    }
}
