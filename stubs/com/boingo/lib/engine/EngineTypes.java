/*
 * Stand-in for the hotspot SDK's engine types (com.boingo.lib.engine), which can't be had: only the
 * init data that BoingoSDKWrapper builds.
 */
package com.boingo.lib.engine;

import android.content.Context;

public class EngineTypes {

    /** Where the engine keeps its files (dataDir holds def.xml) and the context it runs in. */
    public static class InitData {
        final String dataDir;
        final String logDir;
        final Context context;

        public InitData(String dataDir, String logDir, String version, String appName, boolean logging,
                String language, Context context) {
            this.dataDir = dataDir;
            this.logDir = logDir;
            this.context = context;
        }
    }
}
