/*
 * Stand-in for the hotspot SDK app layer's connect result (com.boingo.bal), which can't be had.
 */
package com.boingo.bal.wifi.external;

public class ConnectInfo {
    public final String ssid;
    public final String bssid;

    ConnectInfo(String ssid, String bssid) {
        this.ssid = ssid;
        this.bssid = bssid;
    }
}
