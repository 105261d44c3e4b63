/*
 * Holds the readings of one performance test as a mutable record: network identifiers, start and
 * end timestamps and signal strengths, link speed, latency, throughput, and device context such as
 * foreground, battery and mobility state. Callers fill it through the setters and read it back
 * through the getters. Clear puts every field back to its not-yet-measured value, so one instance
 * can be reused between tests. No setter validates or converts its argument.
 */
package com.dallenia.mnd;

public class PerformanceItem {
    private boolean m_bPerformanceTestInProgress = false;
    private String m_SSID = "";
    private String m_BSSID = "";
    private String m_TimeStampStart = "";
    private String m_TimeStampEnd = "";
    /**
     * Most numeric fields use -1 to mean not yet recorded, but the RSSI fields use -205 and the
     * foreground state starts at 0, so a check for an unset value has to match the sentinel of
     * each field.
     */
    private int m_nSessionId = -1;
    private int m_nLocationSessionId = -1;
    private int m_nRssiTestStart = -205; // initialize to less than worst case
    private int m_nRssiTestEnd = -205; // initialize to less than worst case
    private int m_nLinkSpeed = -1;
    private int m_nLatency = -1;
    private int m_nThroughput = -1;
    private int m_nForegroundState = 0;
    private int m_nBatteryLevel = -1;
    private int m_nBatteryState = -1;
    private boolean m_bBatteryCharging = false;
    private int m_nMobilityState = -1;

    /**
     * Routes through Clear so a new item and a cleared one start from identical values.
     */
    public PerformanceItem() {
        Clear();
    }

    /**
     * Resets every field, including the in-progress flag, to the same sentinels as the field
     * initializers. Any field added to the class needs a matching reset here, or its value will
     * carry over from the previous test.
     */
    public void Clear() {
        m_SSID = "";
        m_BSSID = "";
        m_TimeStampStart = "";
        m_TimeStampEnd = "";
        m_nSessionId = -1;
        m_nLocationSessionId = -1;
        m_nRssiTestStart = -205;    // initialize to less than worst case
        m_nRssiTestEnd = -205;      // initialize to less than worst case
        m_nLinkSpeed = -1;
        m_nLatency = -1;
        m_nThroughput = -1;
        m_nForegroundState = 0;
        m_bPerformanceTestInProgress = false;
        m_nBatteryLevel = -1;
        m_nBatteryState = -1;
        m_bBatteryCharging = false;
        m_nMobilityState = -1;
    }

    //-- get routines --
    public String getSSID() {
        return m_SSID;
    }

    public String getBSSID() {
        return m_BSSID;
    }

    public String getTimeStampStart() {
        return m_TimeStampStart;
    }

    public String getTimeStampEnd() {
        return m_TimeStampEnd;
    }

    public int getSessionId() {
        return m_nSessionId;
    }

    public int getLocationSessionId() {
        return m_nLocationSessionId;
    }

    public int getRssiStart() {
        return m_nRssiTestStart;
    }

    public int getRssiEnd() {
        return m_nRssiTestEnd;
    }

    public int getLinkSpeed() {
        return m_nLinkSpeed;
    }

    public int getLatency() {
        return m_nLatency;
    }

    public int getThroughput() {
        return m_nThroughput;
    }

    public int getForegroundState() {
        return m_nForegroundState;
    }

    public int getBatteryLevel() {
        return m_nBatteryLevel;
    }

    /**
     * Reports only the flag set through setPerformanceTestInProgress; within this class, only
     * Clear changes it otherwise, turning it off.
     */
    public boolean isPerformanceTestInProgress() {
        return m_bPerformanceTestInProgress;
    }

    public boolean getBatteryCharging() {
        return m_bBatteryCharging;
    }

    public int getMobilityState() {
        return m_nMobilityState;
    }

    public int getBatteryState() {
        return m_nBatteryState;
    }
    //-- set routines --

    public void setSSID(String value) {
        m_SSID = value;
    }

    public void setBSSID(String value) {
        m_BSSID = value;
    }

    public void setTimeStampStart(String value) {
        m_TimeStampStart = value;
    }

    public void setTimeStampEnd(String value) {
        m_TimeStampEnd = value;
    }

    public void setSessionId(int value) {
        m_nSessionId = value;
    }

    public void setLocationSessionId(int value) {
        m_nLocationSessionId = value;
    }

    /**
     * Stored unchecked; until this is called, getRssiStart returns the -205 placeholder.
     */
    public void setRssiStart(int value) {
        m_nRssiTestStart = value;
    }

    public void setRssiEnd(int value) {
        m_nRssiTestEnd = value;
    }

    public void setLinkSpeed(int value) {
        m_nLinkSpeed = value;
    }

    public void setLatency(int value) {
        m_nLatency = value;
    }

    public void setThroughput(int value) {
        m_nThroughput = value;
    }

    public void setForegroundState(int value) {
        m_nForegroundState = value;
    }

    public void setBatteryLevel(int value) {
        m_nBatteryLevel = value;
    }

    public void setPerformanceTestInProgress(boolean value) {
        m_bPerformanceTestInProgress = value;
    }

    public void setBatteryCharging(boolean value) {
        m_bBatteryCharging = value;
    }

    public void setMobilityState(int value) {
        m_nMobilityState = value;
    }

    public void setBatteryState(int value) {
        m_nBatteryState = value;
    }

} // end of class PerformanceItem
