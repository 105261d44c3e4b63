/*
 * Stand-in for the hotspot SDK app layer's Wi-Fi event handler (com.boingo.bal), which can't be
 * had: the callbacks the app overrides, doing nothing by default.
 */
package com.boingo.bal.wifi.external;

import com.boingo.bal.base.external.Credentials;

public class DefaultWiFiEventHandler {

    /** Asked for the account when a connect needs one. */
    public Credentials onGetCredentials() {
        return null;
    }

    /** errorCode 0 is success, negative values are the SDK's error codes (-24 refused, -26 not found). */
    public void onConnectComplete(int errorCode, ConnectInfo connectInfo) {
    }

    /** A defined network showed up in a Wi-Fi scan. */
    public void onNetworkAvailable(int networkQuality, String networkSSID) {
    }
}
