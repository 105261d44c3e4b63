/*
 * Interface of the Wi-Fi configuration plugin: list the current configurations, update one
 * instance's credential status by index, and register or unregister change listeners.
 */
package com.dallenia.p2m.plugin.wificonfiguration.api;

import java.util.List;

public interface WifiConfigurationPluginAPI
{
    public enum OPERATION { ADDED, REMOVED, UPDATED, UNKNOWN }

    List<WifiConfigurationData> getWifiConfigurationList();
    boolean updateCredentialStatus(long instanceIndex,
            WifiConfigurationData.CREDENTIAL_STATUS credentialStatus);
    void registerWifiConfigurationListener(OnWifiConfigurationListener listener);
    void unregisterWifiConfigurationListener(OnWifiConfigurationListener listener);
}
