package com.dallenia.mnd;

import android.content.Context;
import android.net.wifi.WifiConfiguration;

import com.dallenia.nwd.common.NWDScanResult;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * SDK flavor only. While connected to a user open network, looks for a carrier profile in the scan
 * results and records the best one as an override.
 */
public class NWDPolicyPerformanceMonitor {

	private final String TAG = "NWDPolicyPerformanceMonitor"; 
	
	protected MNDService m_service = null;
	protected WiFiEngine m_wifiEngine = null;

	private NWDPolicyPerformanceProfileOverride m_policyPerformanceProfileOverride = null;
	
	/**
	 * NWDPolicyPerformanceMonitor constructor keeps a reference to the MNDService.
	 * 
	 * @param service The service.
	 * @param wifiEngine The wifiEngine.
	 * @param context The context.
	 */
	public NWDPolicyPerformanceMonitor(MNDService service, WiFiEngine wifiEngine, Context context) {
		m_service = service;
		m_wifiEngine = wifiEngine;
		m_policyPerformanceProfileOverride = new NWDPolicyPerformanceProfileOverride();
	}
	
	public NWDPolicyPerformanceProfileOverride getPolicyPerformanceProfileOverride() {
		return m_policyPerformanceProfileOverride;
	}

	/**
	 * Clearing the override lets DoPolicyPerformanceCheck run again, since it skips all work while
	 * an override is set.
	 */
	public void ResetPolicyPerformanceOverrideSetting() {
		m_policyPerformanceProfileOverride.reset();
	}

	/***************** Start of NWD API based Policy Performance Monitor methods *****************/
	
	public void DoPolicyPerformanceCheck() {
		
		// This is used only for NWD API
		if(SMSIMNDApplication.getFlavor().isFlavorSDK() == false) {
			return;
		}

		// Don't do anything if the user has set any profile priority 
		if (m_wifiEngine.getEnabledUserPrioritizedProfiles() == true) {
			return;
		}
		
		// Once an override is stored, no further checks run until it is reset. The check also
		// requires IsConnected to return exactly 1.
		if (m_policyPerformanceProfileOverride.getProfileOverride() == false && m_wifiEngine.IsConnected(m_service) == 1) {
			String sConnectedSSID = WiFiEngine.getCurrentSSID(m_service.getApplicationContext());
			boolean bIsUserOpenNetwork = IsUserOpenNetwork(sConnectedSSID);
			
			// If the SSID corresponds to a user open network, do Carrier Profile check
			if (bIsUserOpenNetwork) {
				String sConnectedBSSID = WiFiEngine.getCurrentBSSID(m_service.getApplicationContext());
				CheckScanListForCarrierProfiles(sConnectedSSID, sConnectedBSSID);
			}
		}
	}
	
	/**
	 * Method to check if the currently connected WiFi SSID has a user Open WiFi profile
	 * 
	 * @param sSSID The SSID of the connected profile
	 * @return <B>true</B> if open network is configured
	 *         <BR> <B>false</B>  If open network is not configured
	 */	
	private boolean IsUserOpenNetwork(String sSSID)
	{
		boolean bReturn = false;

		// Check if SSID belongs to user's network
		if ( m_wifiEngine.IsUserNetwork(sSSID) == true )
		{ 
			List<WifiConfiguration> list = WifiConfigurationManager.getInstance().getConfiguredNetworks(true);
			// Stays SECURITY_UNKNOWN, and so the result is false, when no configured network
			// matches the SSID.
			NetWiseConstants.SecurityType eConnectedSecType = NetWiseConstants.SecurityType.SECURITY_UNKNOWN;
			
			// Get the connected SSID security type
			synchronized(list){
				for (WifiConfiguration config : list) {
					if (config != null)
					{
						// Configured SSIDs may be quoted. The comparison is made unquoted and
						// case-insensitive.
						String sNWDSSID = UtilityFuncs.removeEnclosingQuotes(config.SSID);
						
						// Search the connected network in configured profiles and get the corresponding security type									
						if (sNWDSSID.equalsIgnoreCase(sSSID)) {
							eConnectedSecType = m_wifiEngine.GetSecurityType(config);
						}
					}
				}
			}
			
			// The connected SSID is open only if its security type is none
			if( eConnectedSecType == NetWiseConstants.SecurityType.SECURITY_NONE ) {
				bReturn = true;
			}
		}
		return bReturn;
	}
	
	/**
	 * Method to check if the scan result has any carrier profile and store the best one as the profile override
	 * @param sConnectedSSID The SSID of the connected profile
	 * @param sConnectedBSSID The BSSID of the connected profile
	 * @return <B>true</B> if there is a carrier profile in the scan results
	 *         <BR> <B>false</B> If there is no carrier profile in the scan results
	 */
	private boolean CheckScanListForCarrierProfiles(String sConnectedSSID, String sConnectedBSSID) {
		
		boolean bReturn = false;
		NWDScanResult carrierProfileScanResultToReport = null;
		int nPriority = -1;
		
		// Every carrier SSID is compared with every scan entry. Black-listed entries and carrier
		// SSIDs without policy data are skipped.
		for (int i = 0; i < m_wifiEngine.getCarrierList().size(); i++ ) {
			String sCarrierProfileSSID = m_wifiEngine.getCarrierList().get(i);
			
			Enumeration<String> keys = Collections.enumeration(m_wifiEngine.m_BSSIDListMap.keySet());
			while (keys.hasMoreElements()) {
				String sKey = keys.nextElement();
				NWDScanResult scanListResult = m_wifiEngine.m_BSSIDListMap.get(sKey);
				int result = sCarrierProfileSSID.compareToIgnoreCase(UtilityFuncs.removeEnclosingQuotes(scanListResult.ScanResult().SSID));
				if(result == 0) {
					// Filter out the SSIDs that are black listed.
					if(scanListResult.IsBlackListed() == false) {
						WiFiProfilePolicyData wifiprofiledata = m_wifiEngine.m_mapNWDProfilesPolicyDataMap.get(sCarrierProfileSSID);
						if(wifiprofiledata != null)
						{
							// If no carrier profile is currently selected, then select this carrier profile.
							if (carrierProfileScanResultToReport == null) {
								carrierProfileScanResultToReport = scanListResult;
								nPriority = wifiprofiledata.getProfilePriority();
							}
							// If a carrier profile is currently selected, then only select this carrier profile
							// if it has higher priority
							else {
								// A lower number means higher priority, e.g. priorities 3 then 1
								// select the entry with 1. Ties keep the entry found first.
								if (wifiprofiledata.getProfilePriority() < nPriority) {
									carrierProfileScanResultToReport = scanListResult;
									nPriority = wifiprofiledata.getProfilePriority();
								}
							}
						}
					}
				}
			}
		}
		
		if (carrierProfileScanResultToReport != null) {
			
			// Get BSSID and SSID of the selected CarrierProfile
			String sCarrierProfileSelectedBSSID = UtilityFuncs.removeEnclosingQuotes(carrierProfileScanResultToReport.ScanResult().BSSID);
			String sCarrierProfileSelectedSSID = UtilityFuncs.removeEnclosingQuotes(carrierProfileScanResultToReport.ScanResult().SSID);

			bReturn = true;
			
			// Store the SSID/BSSID of the carrier profile together with the SSID/BSSID of the connected user open profile
			m_policyPerformanceProfileOverride.SetPolicyPerformanceProfileOverride(true, sCarrierProfileSelectedSSID, sCarrierProfileSelectedBSSID, sConnectedSSID, sConnectedBSSID);			
			MNDLog.i(TAG,"[MND_8581] Carrier profile found in scan (" + sCarrierProfileSelectedSSID + "). Updating UserOpenProfileOverride values for DISCONNECTED event");
		}
		return bReturn;
	}
	/***************** End of NWD API based Policy Performance Monitor methods *****************/	
}
