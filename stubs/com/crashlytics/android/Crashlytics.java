// Stand-in for Crashlytics (the Fabric/Crashlytics SDK can't be had in this build). The custom
// keys that crash reports would carry are kept here and logged; no report leaves the device.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

import java.util.LinkedHashMap;
import java.util.Map;

public class Crashlytics extends Kit {
    private static final Map<String, String> keys = new LinkedHashMap<>();

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
        Log.d("Crashlytics", "key " + key + " = " + value);
    }
}
