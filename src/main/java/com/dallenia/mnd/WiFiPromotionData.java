/*
 * Holds the Wi-Fi promotion settings in public fields: reminders, record expiry, location
 * thresholds and polling, stationary scans and proximity tracking. It also links four nested
 * settings objects for roaming, fast tracking, cell-ID mobility detection and activity
 * recognition. The single package-private constructor assigns every field, so the initializer
 * defaults, such as 30 purge days and promotion enabled, never survive construction.
 */
package com.dallenia.mnd;

public class WiFiPromotionData {

	public int reminderDuration = 0 ;
	public int reminderMaxCount = 0 ;
	public int recordExpirationDays = 0;
	public int minDataCollectionDays = 0;
	public int locationDistanceThreshold = 0 ;
	public int minRSSI = 0 ;
	public int locationSensitivity = 0 ;
	public int locationUpdateInterval = 0 ;
	public int locationScanPrecision = 0;
	public int locationPollingInterval = 0;
	public int consecutiveStationaryStateCount = 0;
	public int consecutiveLocationChangeCount = 0;
	public Boolean bWifiPromotionEnabled = true;
	public int StationaryScanIntervalMinutes = 0;
	public int StationaryScanMaxIntervals = 0;
	public Boolean	WifiProximityTrackingEnabled = false;
	public int WifiProximityScanIntervalSeconds = 0;
	public int WifiProximityScanMaxIntervals  = 0;
	/**
	 * Replaced in the constructor; the value 30 applies only if the field is later reset by hand.
	 */
	public int WifiProximityPurgeDays = 30;
	/**
	 * Nested settings objects are stored exactly as passed, so any of them may be null and readers
	 * must check for that.
	 */
	public WIFIPromotionRoamingData m_WIFIPromotionRoamingData = null;
	public WiFiPromotionFastTrackingData  m_WIFIPromotionFastTrackingData = null;
    public WiFiPromotionCellIDBasedMobilityDetectionAlgoData m_cellIDBasedAlgoData = null;
    public GoogleActivityRecognitionData m_googleActivityRecognitionData = null;
	
	/**
	 * The proximity arguments come as tracking flag, scan interval in seconds, max intervals, then
	 * purge days. Callers must keep this positional order, since neighbouring ints are easy to
	 * swap without a compile error.
	 */
	WiFiPromotionData(int rDuration, int rMaxCount, int nRecordExpirationDays, int mDataCollectionDays,
	                  int locDistanceThreshold, int mRSSI, int locSenstvty, int locUpdIntrvl,
					  int locScanPrecision, int locPollingItrvl, int cstvStationryCount, int cstvLocaChgCount,
	                  Boolean wifiPromotionEnabled, int scanIntervalMinutes, int scanMaxIntervals,
					  Boolean wifiProximityTrackingEnabled, int wifiProximityScanInterval,
					  int wifiProximityScanMaxIntervals, int wifiProximityPurgeDays,
	                  WIFIPromotionRoamingData RoamingData,
	        WiFiPromotionFastTrackingData FastTrackingData,
	        WiFiPromotionCellIDBasedMobilityDetectionAlgoData cellIdBasedDetectionAlgoData,
	        GoogleActivityRecognitionData googleActivityRecognitionData) {
		this.reminderDuration   = rDuration ;
		this.reminderMaxCount   = rMaxCount ;
		this.recordExpirationDays = nRecordExpirationDays;
		this.minDataCollectionDays = mDataCollectionDays;
		this.locationDistanceThreshold = locDistanceThreshold;
		this.minRSSI = mRSSI;
	    this.locationSensitivity = locSenstvty;
	    this.locationUpdateInterval = locUpdIntrvl;
	    this.locationScanPrecision = locScanPrecision;
	    this.locationPollingInterval = locPollingItrvl;
		this.consecutiveStationaryStateCount = cstvStationryCount;
		this.consecutiveLocationChangeCount = cstvLocaChgCount;
		this.bWifiPromotionEnabled = wifiPromotionEnabled;
		this.StationaryScanIntervalMinutes = scanIntervalMinutes;
		this.StationaryScanMaxIntervals = scanMaxIntervals;
		this.WifiProximityScanIntervalSeconds = wifiProximityScanInterval;
		this.WifiProximityScanMaxIntervals = wifiProximityScanMaxIntervals;
		this.WifiProximityTrackingEnabled = wifiProximityTrackingEnabled;
		this.WifiProximityPurgeDays = wifiProximityPurgeDays;
		this.m_WIFIPromotionRoamingData = RoamingData;
		this.m_cellIDBasedAlgoData = cellIdBasedDetectionAlgoData;
		this.m_WIFIPromotionFastTrackingData = FastTrackingData;
		this.m_googleActivityRecognitionData = googleActivityRecognitionData;
	}
}
