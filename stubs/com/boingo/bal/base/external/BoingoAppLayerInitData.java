/*
 * Stand-in for the hotspot SDK app layer's init data (com.boingo.bal), which can't be had.
 */
package com.boingo.bal.base.external;

import android.content.Context;

import com.boingo.bal.wifi.external.DefaultWiFiEventHandler;

public class BoingoAppLayerInitData {
    public final String dataDir;
    public final Context context;
    public final DefaultWiFiEventHandler wifiEventHandler;

    public BoingoAppLayerInitData(String dataDir, String logDir, String appName, String appVersion, String language,
            BALFeatures features, String options, Context context, DefaultWiFiEventHandler baseEventHandler,
            DefaultWiFiEventHandler wifiEventHandler) {
        this.dataDir = dataDir;
        this.context = context;
        this.wifiEventHandler = wifiEventHandler;
    }
}
