/*
 * Holds the fast-tracking settings for Wi-Fi promotion: a location polling interval in seconds, a
 * velocity threshold in metres per second, and a hotspot proximity distance in metres. An enable
 * flag completes the set. The constructor sets all four, but the fields are public and mutable.
 * The flag is a Boolean that may be null.
 */
package com.dallenia.mnd;

public class WiFiPromotionFastTrackingData {
	public int m_nCheckLocationPollingIntervalFastTrackingInSec;
	public int m_nVelocityThresholdInMetersPerSecond;
	public int m_nHotspotProximityDistanceThresholdInMeters;
	public Boolean m_bEnableWifiPromotionFastTracking;

	public WiFiPromotionFastTrackingData(int nCheckLocationPollingIntervalFastTrackingInSec, int nVelocityThresholdInMetersPerSecond,
			int nHotspotProximityDistanceThresholdInMeters, Boolean bEnableWifiPromotionFastTracking)  {
		this.m_nCheckLocationPollingIntervalFastTrackingInSec = nCheckLocationPollingIntervalFastTrackingInSec;
		this.m_nVelocityThresholdInMetersPerSecond = nVelocityThresholdInMetersPerSecond;
		this.m_nHotspotProximityDistanceThresholdInMeters = nHotspotProximityDistanceThresholdInMeters;
		this.m_bEnableWifiPromotionFastTracking = bEnableWifiPromotionFastTracking;
	}
}
