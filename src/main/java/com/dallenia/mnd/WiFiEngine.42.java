package com.dallenia.mnd;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import com.dallenia.nwd.common.NWDScanResult;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.common.WagType;
import com.dallenia.nwd.log.MNDLog;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler
{

	private NWDPolicyPerformanceMonitor m_policyPerformanceMonitor;
	
	private long m_nExternalScanIterationCount = 0;
	private boolean m_bCarrierProfilesSet = false;
	private int m_nScansNeededForAPAdd;
	private int m_nScansNeededForAPRemove; 
	
	public class TriggeredSSIDData
	{
		public final String m_SSID;
		public final int m_Security;
		boolean bTriggerSSIDFoundInScan = false;
		public TriggeredSSIDData(String ssid, int security)
		{
			m_SSID = ssid;
			m_Security = security;
		}
	}
	
	private Map<String, TriggeredSSIDData> m_listProximityTriggerSSIDMap;  // list of proximity hidden ssids
	
	private synchronized void ProcessScanResultNotification(List<ScanResult> rawnetworklist)
	{
 		// Scan window derived from the larger of the add and remove thresholds, doubled plus one;
 		// e.g. add 3 and remove 5 give 5 * 2 + 1 = 11.
 		int nTop = ((m_nScansNeededForAPAdd > m_nScansNeededForAPRemove) ? m_nScansNeededForAPAdd : m_nScansNeededForAPRemove) * 2 + 1;
		// Counted for every notification, including ones dropped below for a null list or unset
		// carrier profiles.
		m_nExternalScanIterationCount++;

		
        // These 2 ops combined produce a NWDScanResult list
	    List<ScanResult> raw_networklist_with_APs_matching_user_config_but_not_matching_security_removed = PrepareScanResultListAfterFiltering_APsMatchingUserConfigButNotMatchingSecuritySettings(rawnetworklist);
	    if(raw_networklist_with_APs_matching_user_config_but_not_matching_security_removed == null)
	    {
    		MNDLog.i("MNDLOG_JAVA_WIFI", "_MND_2543_PrepareScanResultListAfterFiltering_APsMatchingUserConfigButNotMatchingSecuritySettings() returned null");
	    }
	    else if(!m_bCarrierProfilesSet)
	    {
	    	// Until carrier profiles are set, the scan is dropped and message 125 is posted after
	    	// 3000 ms; the branch below cancels any pending one once profiles are set.
	    	if (m_handler != null)
	    		m_handler.sendEmptyMessageDelayed(125, 3000);
			MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1283] m_bCarrierProfilesSet is false -- skipping this scan result, return!");
		}
	    else
	    {
			if (m_handler != null)
				m_handler.removeMessages(125);
	        MNDLog.i("MNDLOG_JAVA_WIFI", "_MND_2543_SAL Handling ScanResult Notification Step_1 Executing PrepareNWDScanResultListAfterFiltering_PremiumAP_And_UserFilteredAP. rawnetworklist.Size():"+rawnetworklist.size());
	    	NWDScanResult[] networklist_preboingofilter = PrepareNWDScanResultListAfterFiltering_PremiumAP_And_UserFilteredAP(raw_networklist_with_APs_matching_user_config_but_not_matching_security_removed, nTop);
	    	// Must run before the next filter, which reads getWagType() on each entry.
	    	UpdateScanResultsForWAGType(networklist_preboingofilter);
	    	
	    	NWDScanResult[] networklist_preTriggerSSIDFilter = PrepareNWDScanResultListAfterFilteringNonSprintBoingo(networklist_preboingofilter);
	
	    	// Flags are reset first, so after this loop they show only SSIDs seen in this scan.
	    	ClearAllFoundSSIDTriggers();
	    	for (NWDScanResult thisNWDScanResult : networklist_preTriggerSSIDFilter)
			{
				ScanResult thisScanResult = thisNWDScanResult.ScanResult();
				if(thisScanResult != null)
				{
					String srSSID = thisScanResult.SSID;
					if (null != srSSID && srSSID.length() > 0) 
					{
						TriggeredSSIDData triggeredSSID = GetSSIDTriggeredNetwork(srSSID);
						if(triggeredSSID != null)
						{
							triggeredSSID.bTriggerSSIDFoundInScan = true;
						}
					}
				}
			}
	
	    	// need to check trigger SSID being found.  if it is not found then remove the hidden profile
	    	String profilesToRemove = "|";
	    	// Each configured SSID is wrapped in underscores, with its enclosing quotes removed.
	    	String configuredSSIDs = "_";
	    	String triggers_used = "|";
			
			final WifiManager wifimanager = getWifiManager(m_service);
			List<WifiConfiguration> configurednetworklist = getConfiguredNetworks(wifimanager);
            if (configurednetworklist != null)
            {
            	for (WifiConfiguration wc : configurednetworklist)
                {
                	String wcSSID = UtilityFuncs.removeEnclosingQuotes(wc.SSID);
                	configuredSSIDs += "_" + wcSSID + "_";
                }
            }
	    	// Iterates a live view of the key set, so the map must not change during this loop.
	    	Enumeration<String> strEnum = Collections.enumeration(m_listProximityTriggerSSIDMap.keySet());
	        while(strEnum.hasMoreElements())
	        {
	        	String sKey = strEnum.nextElement();
	        	TriggeredSSIDData triggeredData = m_listProximityTriggerSSIDMap.get(sKey);
	        	if(triggeredData != null)
	        	{
	        		if(triggeredData.bTriggerSSIDFoundInScan)
	        		{
						/** compare against existing saved network lists. if it exists, then do not add triggerSSID */
						if (configuredSSIDs.contains(triggeredData.m_SSID) == false)
						{
							// Adds the trigger as a hidden, disabled profile; only when addNetwork
							// succeeds is it enabled and its key recorded in triggers_used.
							WifiConfiguration wifiConfig = new WifiConfiguration();
							wifiConfig.BSSID = null;
							wifiConfig.SSID = "\"" + triggeredData.m_SSID + "\"";
							wifiConfig.wepKeys[0] = "\"22222\"";
							wifiConfig.wepTxKeyIndex = 0;
							wifiConfig.allowedKeyManagement.set(0);		// None
							wifiConfig.allowedAuthAlgorithms.set(0);
							wifiConfig.allowedAuthAlgorithms.set(1);
							wifiConfig.allowedGroupCiphers.set(1);
							wifiConfig.allowedGroupCiphers.set(0);

							wifiConfig.status = WifiConfiguration.Status.DISABLED;
							// A hidden SSID is not broadcast in beacons, so the profile must be
							// marked for probing.
							wifiConfig.hiddenSSID = true;

							int nID = addNetwork(wifimanager, wifiConfig);
							if(nID != -1)
							{
								// The key, not m_SSID, is recorded; the later filter matches it
								// against scan SSIDs, so keys must equal the SSID text.
								triggers_used += sKey + "|";
								// false keeps the other configured networks enabled.
								wifimanager.enableNetwork(nID, false);
								saveConfiguration(wifimanager);
							}
						}
					} 
					else
					{
						// A trigger not seen in this scan has its profile removed.
						profilesToRemove = profilesToRemove + triggeredData.m_SSID + '|';
					}
				}
	        }
	
	        if(profilesToRemove.length() > 1)
	        {
	        	RemoveConfiguredProfiles(profilesToRemove);
	        }
	
			// Runs after trigger handling, so SSIDs whose hidden profile was just added are
			// dropped from this round's list.
			NWDScanResult[] networklist = PrepareNWDScanResultListAfterFilteringTriggerSSIDsUsed(networklist_preTriggerSSIDFilter, triggers_used);
			
			
			MNDLog.i("MNDLOG_JAVA_WIFI", "_MND_2543_SAL Handling ScanResult Notification Step_2 Executing ProcessNWDScanResultListAndMarkDownBlacklistedAPs. networklist.Size():"+networklist.length);
	        boolean bVal = ProcessNWDScanResultListAndMarkDownBlacklistedAPs(networklist,nTop);
	        if(bVal)
	        	MNDLog.i("MNDLOG_JAVA_WIFI", "_MND_2543_SAL Handling ScanResult Notification Step_2 FAILED");
	
	        
			// Filter out APs matching carrier profile SSID but not security type of profile
	        networklist = FilterAPsNotMatchingCarrierSecurityType(networklist);
	        
	        MNDLog.i("MNDLOG_JAVA_WIFI", "_MND_2543_SAL Handling ScanResult Notification Step_3 Executing ProcessNWDScanResultListAndShowApAlertNotification. networklist.Size():"+networklist.length);
	        if(!ProcessNWDScanResultListAndShowApAlertNotification(networklist) )
	        	MNDLog.i("MNDLOG_JAVA_WIFI", "_MND_2543_SAL Handling ScanResult Notification Step_3 FAILED");
				
				MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_SORT_PRIORITY_RSSI] Array to ArrayList Conversion");
				MNDLog.i("MNDLOG_JAVA_WIFI", "_MND_2543_SAL Handling ScanResult Notification Step_4 Executing ProcessNWDScanResultList. networklist.Size():"+networklist.length);
	        
	        ProcessNWDScanResultListAndCreateNetworkEvents(networklist,nTop);
	        
	        BroadcastManagedNWDScanResultList();
	        
	        if(m_policySettingsEngine.m_bEnablePolicyPerformanceMonitor == true)
	        {
	        	m_policyPerformanceMonitor.DoPolicyPerformanceCheck();
	        }
	    }
	}

	// Check if the scanresult security type (WPA, EAP etc.) is compatible with given profile security type
	private static boolean isAPCompatibleWithProfileSecurityType(ScanResult scanResult,
			NetWiseConstants.WiFiSecurityType wifiSecurityType) {
		// Checked in order WEP, PSK, EAP; capabilities listing both PSK and EAP are treated as
		// PSK, and any without these tokens count as open.
		if (scanResult.capabilities.contains("WEP")) {
			if (NetWiseConstants.WEP_SECURITY_TYPES.contains(wifiSecurityType)) {
				return true;
			}
		}
		else if (scanResult.capabilities.contains("PSK")) {
			if (NetWiseConstants.PSK_SECURITY_TYPES.contains(wifiSecurityType)) {
				return true;
			}
		}
		else if (scanResult.capabilities.contains("EAP")) {
			if (NetWiseConstants.EAP_SECURITY_TYPES.contains(wifiSecurityType)) {
				return true;
			}
		}
		else { // Open
			if (wifiSecurityType == NetWiseConstants.WiFiSecurityType.NONE) {
				return true;
			}
		}
		return false;
	}



	// Filter out APs matching carrier profile SSID but not security type of profile
	private NWDScanResult[] FilterAPsNotMatchingCarrierSecurityType(NWDScanResult[] networklist_in) {
		// Keeps the input order; entries whose ScanResult() is null are dropped.
		List<Integer> filtered_indexes = new ArrayList<Integer>(networklist_in.length);

		for (int i = 0; i < networklist_in.length; i++) {
			ScanResult scanResult = networklist_in[i].ScanResult();
			if (scanResult != null) {
				boolean isValidResult = true;
				// Non-carrier SSIDs, and carrier SSIDs with no policy data, are kept without a
				// security check.
				if (IsCarrierNetwork(scanResult.SSID)) {
					WiFiProfilePolicyData policydata = GetWiFiProfilePolicyData(scanResult.SSID);
					if (policydata != null) {
						NetWiseConstants.WiFiSecurityType wifiSecurityType = NetWiseConstants.WiFiSecurityType.Type(policydata.getSecurityType());
						isValidResult = isAPCompatibleWithProfileSecurityType(scanResult, wifiSecurityType);
						if (isValidResult == false) {
							MNDLog.e("MNDLOG_JAVA_WIFI", "[NWD-3380] FilterAPsNotMatchingCarrierSecurityType found carrier network with incorrect security type:"
									+ " ssid=" + scanResult.SSID
									+ ", bssid=" + scanResult.BSSID
									+ ", capabilities=" + scanResult.capabilities
									+ ", expected security type in profile=" + wifiSecurityType.name());
						}
					}
				}

				if (isValidResult == true) {
					filtered_indexes.add(i); //take the good ones
				}
			}
		}

		NWDScanResult[] networklist = new NWDScanResult[filtered_indexes.size()];
		for (int i = 0; i < networklist.length; i++) {
			networklist[i] = networklist_in[filtered_indexes.get(i)];

		}

		return (networklist);
	}

	// Filter out networks that are not usable for the current flavor or whose credentials are not available
	private NWDScanResult[] PrepareNWDScanResultListAfterFilteringNonSprintBoingo(NWDScanResult[] networklist_in)
	{
		// Both branches keep input order and drop entries whose ScanResult() is null.
		List<Integer> filtered_indexes = new ArrayList<Integer>();

		// Outside the flavor family, only zero-QoS-score BSSIDs and EAP ConnMo SSIDs without
		// credentials are dropped.
		if(!SMSIMNDApplication.getFlavor().isFlavorOfSprintFamily())
		{
			for ( int n = 0; n < networklist_in.length ; n++ )
			{
				ScanResult thisScanResult  = networklist_in[n].ScanResult();
				if (thisScanResult != null)
				{
					String srBSSID = thisScanResult.BSSID;
					String srSSID  = thisScanResult.SSID ;
					if (IsNetworkQoSScoreZero(srBSSID) == true) // ignore bss with a zero qos score
					{
						MNDLog.i("MNDLOG_JAVA_WIFI", "[filterbssid] "+srSSID+"::"+srBSSID+" has 0 QoS Score");
					}
					else if(IsEAPConnMoNetwork(srSSID))
					{
						if(IsCredentialsPopulatedForConnMo(NetWiseConstants.CredentialType.CR_NWD_EAP_CONNMO, srSSID, "", ""))
						{
							MNDLog.v("MNDLOG_JAVA_WIFI", "[EAP_ConnMo] Adding  preferred EAP ConnMo network: "+srSSID);
							filtered_indexes.add(n);
						}
						else
						{
							MNDLog.v("MNDLOG_JAVA_WIFI", "[EAP_ConnMo] Filtering preferred EAP ConnMo network: "+srSSID+" as credentials are not retrieved");
						}
					}
					else
					{
						filtered_indexes.add(n);
					}
				}
			}
		}
		else
		{
			for ( int n = 0; n < networklist_in.length ; n++ )
			{
				ScanResult thisScanResult  = networklist_in[n].ScanResult();
				if (thisScanResult != null)
				{
					String srSSID  = thisScanResult.SSID ;
					WagType thisWagType = networklist_in[n].getWagType();
					// WAG_TYPE_BOINGO entries are always dropped in this branch;
					// WAG_TYPE_BOINGO_SPRINT entries are kept only when their partner credentials
					// are populated.
					if(thisWagType != WagType.WAG_TYPE_BOINGO)
					{
	                    if(thisWagType == WagType.WAG_TYPE_BOINGO_SPRINT)
	                    {
	                    	if(IsCredentialsPopulated(NetWiseConstants.CredentialType.CR_SPRINT_PARTNER_BOINGO))
	                        {
		                        filtered_indexes.add(n);
		                        MNDLog.v("MNDLOG_JAVA_WIFI", "[CDMA_Auth] Adding  preferred Sprint Boingo network: "+srSSID);
	                        }
	                        else
	                        {
		            			MNDLog.v("MNDLOG_JAVA_WIFI", "[CDMA_Auth] Filtering preferred Boingo network: "+srSSID+" as credentials are empty");
	                        }
	                    }
	                    else
	                    {
	                    	// Other entries need credentials only when they are MSCHAPV2 or EAP
	                    	// ConnMo networks; the MSCHAPV2 check wins when both match.
	                    	if(IsSprintMSCHAPV2Network(srSSID))
	                    	{
	                    		if(IsCredentialsPopulated(NetWiseConstants.CredentialType.CR_SPRINT_PEAP_MSCHAPV2))
	                    		{
		    	               		MNDLog.v("MNDLOG_JAVA_WIFI", "[CDMA_Auth] Adding  preferred Sprint MSCHAPV2 network: "+srSSID);
		    	               		filtered_indexes.add(n);
	                    		}
	                    		else
	                    		{
	                    			MNDLog.v("MNDLOG_JAVA_WIFI", "[CDMA_Auth] Filtering preferred Sprint MSCHAPV2 network: "+srSSID+" as credentials are empty");
	                    		}
	                    	}
	                    	else if(IsEAPConnMoNetwork(srSSID))
	                    	{
	                    		if(IsCredentialsPopulatedForConnMo(NetWiseConstants.CredentialType.CR_NWD_EAP_CONNMO, srSSID, "", ""))
	                    		{
	    			               	MNDLog.v("MNDLOG_JAVA_WIFI", "[EAP_ConnMo] Adding  preferred EAP ConnMo network: "+srSSID);
			               			filtered_indexes.add(n);
	                    		}
	    						else
	    						{
			        	            MNDLog.v("MNDLOG_JAVA_WIFI", "[EAP_ConnMo] Filtering preferred EAP ConnMo network: "+srSSID+" as credentials are not retrieved");
	    						}
	                    		
	                    	}
	                    	else
	                    	{
		                        filtered_indexes.add(n);
	                    	}
	                    }
					}
					else
					{
						MNDLog.v("MNDLOG_JAVA_WIFI", "Filtering non-preferred Boingo network: "+srSSID);
					}
				}
			}
			
		}

		NWDScanResult[] networklist = new NWDScanResult[filtered_indexes.size()];
		for (int n = 0; n < filtered_indexes.size(); n++)
		{
			networklist[n] = networklist_in[filtered_indexes.get(n)];

		}

		return(networklist);

	}

	private NWDScanResult[] PrepareNWDScanResultListAfterFilteringTriggerSSIDsUsed(NWDScanResult[] networklist_in, String filter_ssids)
	{
		List<Integer> filtered_indexes = new ArrayList<Integer>();

		for ( int n = 0; n < networklist_in.length ; n++ )
		{
			ScanResult thisScanResult  = networklist_in[n].ScanResult();
			if (thisScanResult != null)
			{
				String srSSID  = thisScanResult.SSID ;

				// filter_ssids must start and end with '|' for this match; null or empty SSIDs are
				// never filtered.
				if (null != srSSID && srSSID.length() > 0 && filter_ssids.contains("|"+srSSID+"|"))
				{
					MNDLog.v("MNDLOG_JAVA_WIFI", "[MND-8391] Filtering: "+srSSID);
				}
				else
				{
					filtered_indexes.add(n);
				}
			}
		}

		NWDScanResult[] networklist = new NWDScanResult[filtered_indexes.size()];
		for (int n = 0; n < filtered_indexes.size(); n++)
		{
			networklist[n] = networklist_in[filtered_indexes.get(n)];

		}

		return(networklist);

	}

	private synchronized void CheckScanResultsAndBlacklistLowerThroughput(NWDScanResult[] networklist, int nsource)
	{
	}
}
