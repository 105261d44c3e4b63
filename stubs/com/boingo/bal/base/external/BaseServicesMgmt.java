/*
 * Stand-in for the hotspot SDK app layer's base services (com.boingo.bal), which can't be had. This
 * stand-in has no credential generation: the app gives the account itself.
 */
package com.boingo.bal.base.external;

import com.boingo.lib.engine.BWWiFiEngineFactory;

public class BaseServicesMgmt {

    public static class SDKSupportInfo {
        /** The version of the loaded network definitions (def.xml). */
        public String getConfigServerVersion() {
            return BWWiFiEngineFactory.getInstance().getConfigVersion();
        }
    }

    public SDKSupportInfo getSDKSupportInfo() {
        return new SDKSupportInfo();
    }

    public boolean credentialsGenerationSupported() {
        return false;
    }

    public Credentials generateCredentials() {
        throw new UnsupportedOperationException("credential generation not supported");
    }
}
