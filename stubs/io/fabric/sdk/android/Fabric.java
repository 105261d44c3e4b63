// Stand-in for Fabric (the Fabric/Crashlytics SDK can't be had in this build). with() starts it
// once with the kits given; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static Fabric instance;

    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric(kits);
            Log.i("Fabric", "started with " + kits.length + " kit(s) for " + context.getPackageName());
        }
        return instance;
    }
}
