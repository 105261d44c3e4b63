/*
 * Stand-in for the hotspot SDK app layer's factory (com.boingo.bal), which can't be had.
 */
package com.boingo.bal.wifi.external;

import com.boingo.bal.base.external.BoingoAppLayerExceptions;
import com.boingo.bal.base.external.BoingoAppLayerInitData;
import com.boingo.lib.engine.EngineExceptions;

public class BoingoAppLayerFactory {
    private static BoingoAppLayer sInstance;

    public static synchronized BoingoAppLayer instance(BoingoAppLayerInitData initData)
            throws EngineExceptions.DefaultXmlNotFoundException, EngineExceptions.InvalidConfigurationException {
        if (sInstance == null) {
            sInstance = new BoingoAppLayer(initData);
        }
        return sInstance;
    }

    public static synchronized void instanceDestroy()
            throws BoingoAppLayerExceptions.EngineShutdownFailedException, InterruptedException {
        if (sInstance == null) {
            throw new IllegalStateException("app layer not started");
        }
        sInstance.shutdown();
        sInstance = null;
    }
}
