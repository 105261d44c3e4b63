package com.dallenia.mnd;

// Holds the RSSI thresholds at which to disconnect, one for the user profile
// and one for the Boingo profile.
public class WifiRSSIQoSData 
{
	/**
	 * Package-private, so classes in com.dallenia.mnd read these directly.
	 */
	int m_nQoSRssiToDisconnectForUserProfile;
	int m_nQoSRssiToDisconnectForBoingoProfile;
	
	/**
	 * Both thresholds are stored as passed, with no range check.
	 */
	public WifiRSSIQoSData(int nRssiThresholdUserProfile, int nRssiThresholdBoingoProfile)
	{
		m_nQoSRssiToDisconnectForUserProfile = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value(); 
		m_nQoSRssiToDisconnectForBoingoProfile = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value();
		m_nQoSRssiToDisconnectForUserProfile = nRssiThresholdUserProfile;
		m_nQoSRssiToDisconnectForBoingoProfile = nRssiThresholdBoingoProfile;
	}
}
