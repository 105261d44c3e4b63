/*
 * Stand-in for the hotspot SDK's Wi-Fi engine (com.boingo.lib.engine), which can't be had: the
 * engine that the app layer (com.boingo.bal) creates, with the probe by SSID and BSSID.
 */
package com.boingo.lib.engine;

import android.content.Context;

public class BWWiFiEngineFactory extends BWEngineFactory {
    private static BWWiFiEngineFactory sWiFiInstance;

    private BWWiFiEngineFactory(String dataDir, Context context)
            throws EngineExceptions.DefaultXmlNotFoundException, EngineExceptions.InvalidConfigurationException {
        super(dataDir, context);
    }

    /** Called by the app layer when it starts. */
    public static BWWiFiEngineFactory create(String dataDir, Context context)
            throws EngineExceptions.DefaultXmlNotFoundException, EngineExceptions.InvalidConfigurationException {
        sWiFiInstance = new BWWiFiEngineFactory(dataDir, context);
        return sWiFiInstance;
    }

    public static BWWiFiEngineFactory getInstance() {
        if (sWiFiInstance == null) {
            throw new IllegalStateException("app layer not started");
        }
        return sWiFiInstance;
    }

    public boolean probe(String ssid, String bssid)
            throws EngineExceptions.NetworkNotFoundException, EngineExceptions.ProbeInconclusiveException {
        return probeNetwork(ssid, bssid);
    }
}
