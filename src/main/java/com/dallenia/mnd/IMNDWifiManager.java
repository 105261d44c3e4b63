package com.dallenia.mnd;

import android.net.wifi.ScanResult;

import java.util.List;

/*
 * This interface defines the method for receiving completed scan results.
 */
public interface IMNDWifiManager {
    /**
     * Implementations return the platform's ScanResult objects from a completed scan.
     */
    abstract public List<ScanResult> getScanResults();
}
