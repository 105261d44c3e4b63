/*
 * Holds one carrier-profile override: a flag, the SSID and BSSID of the chosen carrier network,
 * and those of the connected network. reset, also run by the constructor, sets the flag false and
 * all four strings to empty, so getters return null only if SetPolicyPerformanceProfileOverride
 * was given null.
 */
package com.dallenia.mnd;

public class NWDPolicyPerformanceProfileOverride {
	
	private boolean m_bProfileOverride;
	private String m_ssid;
	private String m_bssid;
	private String m_connectedSSID;
	private String m_connectedBSSID;
	
	public NWDPolicyPerformanceProfileOverride() {
		reset();
	}
	
	public void reset() {
		 m_bProfileOverride = false;
		 m_ssid = "";
		 m_bssid = "";
		 m_connectedSSID = "";
		 m_connectedBSSID = "";
	}
	
	public void SetPolicyPerformanceProfileOverride(boolean profileOverride, String ssid, String bssid, String connectedSSID, String connectedBSSID) {
		m_bProfileOverride = profileOverride;
		m_ssid = ssid;
		m_bssid = bssid;
		m_connectedSSID = connectedSSID;
		m_connectedBSSID = connectedBSSID;
	}
	
	public boolean getProfileOverride() {
		return m_bProfileOverride;
	}
	
	public String getSSID() {
		return m_ssid;
	}

	public String getBSSID() {
		return m_bssid;
	}
	
	public String getConnectedSSID() {
		return m_connectedSSID;
	}
	
	public String getConnectedBSSID() {
		return m_connectedBSSID;
	}
	
}
