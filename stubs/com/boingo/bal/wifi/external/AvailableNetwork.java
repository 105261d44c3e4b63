/*
 * Stand-in for the hotspot SDK app layer's available network (com.boingo.bal), which can't be had:
 * a defined network seen in a Wi-Fi scan.
 */
package com.boingo.bal.wifi.external;

public class AvailableNetwork {
    private final String ssid;
    private final String bssid;

    AvailableNetwork(String ssid, String bssid) {
        this.ssid = ssid;
        this.bssid = bssid;
    }

    public String getSSID() {
        return ssid;
    }

    public String getBSSID() {
        return bssid;
    }
}
