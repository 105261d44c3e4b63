/*
 * Process-wide access point to the app's database objects. GetInstance stores the Context it is
 * given in a static field. Each getter passes that stored Context to the matching class's
 * GetInstance, so GetInstance must run before any getter.
 */
package com.dallenia.nwd.db;

import android.content.Context;

public class MNDDBAccessManager {

    private static final MNDDBAccessManager instanceMNDDBAccessManager = new MNDDBAccessManager();

    final private String APP_VERSION = "1.0";
    public static Context sContext = null;

    private MNDDBAccessManager() {
    }

    public static MNDDBAccessManager GetInstance(Context ctx) {
        // Overwritten on every call, so the getters use whichever Context was supplied most
        // recently.
        sContext = ctx;
        return instanceMNDDBAccessManager;
    }

    public MNDDBNetworks GetNetworksDatabase() {
        return MNDDBNetworks.GetInstance(sContext);
    }

    public MNDDBRadioPolicy GetRadioPolicyDatabase() {
        return MNDDBRadioPolicy.GetInstance(sContext);
    }

    public MNDDBUpgradeManager GetDBUpgradeManager() { return MNDDBUpgradeManager.GetInstance(sContext) ;}

    public int GetLastError() {
        int lastError = 0;

        return lastError;        
    }
}
