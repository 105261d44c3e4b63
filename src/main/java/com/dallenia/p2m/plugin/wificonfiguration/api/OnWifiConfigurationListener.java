/*
 * Callback contract for changes to a Wi-Fi configuration instance, carrying the operation, the
 * instance index and the new and old data; Null is a do-nothing listener that reports itself
 * through isNull.
 */
package com.dallenia.p2m.plugin.wificonfiguration.api;

public interface OnWifiConfigurationListener
{
    void onWifiConfiguration(WifiConfigurationPluginAPI.OPERATION operation,
            long instanceIndex,
            WifiConfigurationData pNewData,
            WifiConfigurationData pOldData);

    /**
     * Lets holders tell the Null listener apart from a real one without an instanceof check.
     */
    boolean isNull();

    class Null implements OnWifiConfigurationListener
    {
        @Override
        public void onWifiConfiguration(WifiConfigurationPluginAPI.OPERATION operation,
                                        long instanceIndex,
                                        WifiConfigurationData pNewData,
                                        WifiConfigurationData pOldData)
        {
        }

        @Override
        public boolean isNull()
        {
            return true;
        }
    }
}
