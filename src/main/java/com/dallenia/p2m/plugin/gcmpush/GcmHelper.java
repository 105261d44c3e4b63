/*
 * Checks Play services availability and starts the asynchronous token fetch. registerWithGcm uses
 * the sign of checkPlayServices's result to choose between the GCM_NOT_READY and GCM_NOT_AVAILABLE
 * retry schedules.
 */
package com.dallenia.p2m.plugin.gcmpush;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GcmHelper {

    /** Returns 0 if available, a negated error code if user-resolvable, else the error code. */
    static int checkPlayServices(Context context) {
        int result = 0;

        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int avail = api.isGooglePlayServicesAvailable(context);

        if (avail != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(avail)) {
                // Resolvable errors also show the user a notification and are negated, so callers
                // can tell them apart from positive, non-resolvable codes.
                api.showErrorNotification(context, avail);
                result = -avail;
            } else {
                result = avail;
            }
        }

        return result;
    }

    static void requestToken(Context context, GcmPushPlugin plugin, String senderID) {
        new FcmRegisterTask(context, plugin).execute(senderID);
    }

}
