package com.dallenia.mnd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import com.dallenia.nwd.common.NWDQoSMetricInfo;
import com.dallenia.nwd.common.NWDScanResult;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Wi-Fi connectivity engine: resolves scan results, channel width and frequency for a network,
 * handles QoS results and publishes managed profiles.
 */
public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler{
	/**
	 * Scan results keyed by BSSID, used as a fallback when the live scan list has no match.
	 */
	Map<String, NWDScanResult> m_BSSIDListMap = new HashMap<String, NWDScanResult>();
	Map<Integer, WifiConfiguration> m_listsavedwificonfiguration;
	Map<String, WiFiProfilePolicyData> m_mapNWDProfilesPolicyDataMap;
	private BlacklistEngine m_blacklistEngine;
	private boolean m_bNWDRequstToConnectInProgress;
	/**
	 * Set to 0 when a profile is disabled after a pre-connect DHCP result.
	 */
	long m_PrevConnectionNotifyEvent_ms;
	private int m_nFailCountAddToBlacklistAPI;

	/**
	 * Get the ScanResult object matching the SSID/BSSID pair. If BSSID is null, the first
	 * scan result matching the SSID is returned.
	 * @param ssid
	 * @param bssid
	 * @param bCheckWithNWDCache also look up the BSSID in the NWD scan result cache
	 * @return matching ScanResult or null
	 */
	private ScanResult getScanResultObject(String ssid, String bssid, boolean bCheckWithNWDCache) {
		WifiManager wifimanager = getWifiManager(m_context);
		if (wifimanager == null || ssid == null) {
			return null;
		}

		List<ScanResult> apList = getScanResults(wifimanager);
		if (apList != null) {
			Iterator<ScanResult> iterator = apList.iterator();
			while (iterator.hasNext()) {
				ScanResult apResult = iterator.next();
				if (apResult == null) {
					continue;
				}
				// With a null BSSID, the first SSID match in scan order wins, even when several
				// access points share the SSID.
				if (bssid == null) {
					MNDLog.v("MNDLOG_JAVA_WIFI", "[getScanResultObject] requesting with bssid set to null !!!. returning the first found result for input ssid");
					if (apResult.SSID.equals(String.valueOf(ssid))) {
						return apResult;
					}
				} else if (apResult.SSID.equals(String.valueOf(ssid)) && apResult.BSSID.equals(String.valueOf(bssid))) {
					return apResult;
				}
			}
		}

		// The cache is keyed by BSSID only and its entry is returned without comparing SSID. It is
		// consulted only when a BSSID was given and the live scan list had no match.
		if (bCheckWithNWDCache && bssid != null && m_BSSIDListMap != null && m_BSSIDListMap.containsKey(bssid)) {
			ScanResult cachedResult = m_BSSIDListMap.get(bssid).ScanResult();
			if (cachedResult != null) {
				MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_2483][getScanResultObject] requesting with bssid loo up from nwd cache too. returning the first found result for input ssid");
				return cachedResult;
			}
		}
		return null;
	}
	
	/**
	 * Get the ScanResult object for the currently connected BSSID
	 * @return matching ScanResult or null
	 */
	private ScanResult getConnectedScanResult() {
		ScanResult connectedscanresult = null;
		StringBuilder ssidBuilder =  new StringBuilder();
		StringBuilder bssidBuilder =  new StringBuilder();
		getCurrentSsidAndBssid(m_context, ssidBuilder, bssidBuilder, "getConnectedScanResult");
		String ssid = ssidBuilder.toString();
		String bssid = bssidBuilder.toString();
		
		MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_1947] getConnectedScanResult() -  SSID: "+ssid + " BSSID: "+bssid);
		WifiManager wifimanager = getWifiManager(m_context);
		if(wifimanager == null){
			MNDLog.d("MNDLOG_JAVA_WIFI", "getConnectedScanResult(), wifimanager is null!");
		} else {
		
			// get the current list of scan results
			List<ScanResult> apList = getScanResults(wifimanager);
			if(apList == null) {
				MNDLog.d("MNDLOG_JAVA_WIFI", "getConnectedScanResult(), apList is null!");
			} else {
				MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_1947] getConnectedScanResult() -  Scan Result apList.size = " + apList.size());
				for (ScanResult apResult : apList){
					MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_1947] getConnectedScanResult() -  Scan Result apList ... SSID:" + apResult.SSID + " BSSID: "+apResult.BSSID);
					// Both SSID and BSSID must match exactly, so a BSSID missing from the current
					// scan list yields null.
					if (apResult.SSID.equals(String.valueOf(ssid)) && apResult.BSSID.equals(String.valueOf(bssid))) {
						connectedscanresult = apResult;
						break;
					}
				}
				if(null == connectedscanresult) {
					MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_1947] getConnectedScanResult() - connectedScanResult is null.  Returning null value");
				} else {
					MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_1947] getConnectedScanResult() - Found a matching SSID/BSSID.");
				}
			}
		}
		return connectedscanresult;
	}
	
	@SuppressLint("NewApi")
	private int getChannelWidth(String ssid, String bssid) {
		MNDLog.d("MNDLOG_JAVA_WIFI", "NWD_1766 getConnectedChannelWidth() Start");
		int retWidth = -1;
		
		ScanResult scanresult = getScanResultObject(ssid, bssid, true);
		
		// channelWidth exists only from API 23. The result is -1 when the API is older or no scan
		// result is found, so callers cannot tell the two apart.
		if (null != scanresult && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				MNDLog.d("MNDLOG_JAVA_WIFI", "NWD_1766 scanresult(): " + scanresult.channelWidth);
			} catch (Exception ex) {
				MNDLog.e("MNDLOG_JAVA_WIFI", "NWD_1766 scanresult(): Exception ex" +ex.getMessage());
				MNDLog.e("MNDLOG_JAVA_WIFI", "NWD_1766 scanresult(): Exception calling channelWidth");
			}
			retWidth = scanresult.channelWidth;
			
			// Map the ScanResult channel width constants to MHz
			if (0 == retWidth) {
				retWidth = 20;
			} else if (1 == retWidth) {
				retWidth = 40;
			} else if (2 == retWidth) {
				retWidth = 80;
			} else if (3 == retWidth) {
				retWidth = 160;
			} else if (4 == retWidth) {
				retWidth = 160;
			}

			MNDLog.d("MNDLOG_JAVA_WIFI", "NWD_1766 scanresult() End");
			
		}
		MNDLog.d("MNDLOG_JAVA_WIFI", "NWD_1766 scanresult() == " + retWidth);
		
		return retWidth;
	}
	@SuppressLint("NewApi")
	private int getConnectedChannelWidth() {
		MNDLog.d("MNDLOG_JAVA_WIFI", "NWD_557 getConnectedChannelWidth() Start");
		int retWidth;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			
			ScanResult connectedscanresult = getConnectedScanResult();	
			
			if (null != connectedscanresult) {
				try {
					MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557][NWD_1947] - connectedscanresult BSSID = " + connectedscanresult.BSSID + " getConnectedChannelWidth(): " + connectedscanresult.channelWidth);
				} catch (Exception ex) {
					MNDLog.e("MNDLOG_JAVA_WIFI", "NWD_557 getConnectedChannelWidth(): Exception ex" +ex.getMessage());
					MNDLog.e("MNDLOG_JAVA_WIFI", "NWD_557 getConnectedChannelWidth(): Exception calling channelWidth");
				}
				retWidth = connectedscanresult.channelWidth;
				
				// Map the ScanResult channel width constants to MHz
				if (0 == retWidth) {
					retWidth = 20;
				} else if (1 == retWidth) {
					retWidth = 40;
				} else if (2 == retWidth) {
					retWidth = 80;
				} else if (3 == retWidth) {
					retWidth = 160;
				} else if (4 == retWidth) {
					retWidth = 160;
				}

				MNDLog.d("MNDLOG_JAVA_WIFI", "NWD_557 getConnectedChannelWidth() End");
				
			} else {
				// -2 means no scan result matched the connection, and -3 (below) means the API is
				// older than 23. These differ from the single -1 used by getChannelWidth.
				retWidth = -2;
				MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557][NWD_1947] connnectedscanresult is null.  Unable to determine Channel Width.");
			}
		} else {
			retWidth = -3;
			MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557][NWD_1947] Device is NOT Android M or higher - API for Channel Width is not available.");
		}
		
		MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557][NWD_1947] getConnectedChannelWidth() == " + retWidth);
		return retWidth;
	}
	
	/**
	 * Get the channel frequency of a profile matching the SSID/BSSID pair.  If BSSID is null, 
	 * get the channel frequency of the first profile matching the SSID.
	 * @param ssid
	 * @param bssid bssid, or null if not set.
	 * @return integer frequency
	 */
	private int getChannelFrequency(String ssid, String bssid) {
		
		// ScanResult.SSID carries no quotes while WifiConfiguration SSIDs do, so quotes are
		// stripped before matching.
		ssid = UtilityFuncs.removeEnclosingQuotes(ssid);
		bssid = UtilityFuncs.removeEnclosingQuotes(bssid);
		
		int retFrequency = -1;
		ScanResult scanresult = getScanResultObject(ssid, bssid, true);
		
		if (null != scanresult) {
			retFrequency = scanresult.frequency;
		}
		MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_1766] getChannelFrequency() for profile " + ssid + "::" + bssid +  " is " + retFrequency);
		
		return retFrequency;
		
	}
	
	private int getConnectedChannelFrequency() {
		int retFrequency = -1;
		
		// These placeholders only feed the log line below and are replaced when a scan result is
		// found.
		String confssid = "scanresult is null";
		String confbssid = "scanresult is null";
		ScanResult connectedscanresult = getConnectedScanResult();	
		
		if (null != connectedscanresult) {
			retFrequency = connectedscanresult.frequency;		
			confssid = connectedscanresult.SSID;
			confbssid = connectedscanresult.BSSID;			
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && 1 == IsConnected(true, m_context)) {
			// no scan result for the connection, fall back to the connection info
			MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD-2175] No scan result, using WifiInfo API");
			
			WifiManager wifiManager = getWifiManager(m_context);
			if(null != wifiManager) {
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				retFrequency = wifiInfo.getFrequency();
			}
			
		} else {
			retFrequency = -2;
			MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_1947] connnectedscanresult is null.  Unable to determine Channel Frequency.");
		}
		
		MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_557] getConnectedChannelFrequency() for profile " + confssid + "::" + confbssid +  " is " + retFrequency);		
		MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_1947] getConnectedChannelFrequency = " + retFrequency);
		return retFrequency;
		
	}

	/**
	 * Description : Generate event burst for testing.
	 * @param ndelay
	 */
	private void EventBurst(int ndelay) {
		// Sends a DISCONNECTED then CONNECTED notification half the delay apart, then reposts
		// itself. The sleep blocks the calling thread.
		SendNetworkStateNotification(NetworkInfo.DetailedState.DISCONNECTED, 101);
		try {
			Thread.sleep(ndelay/2);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		SendNetworkStateNotification(NetworkInfo.DetailedState.CONNECTED, 102);
		StartEventBurst(60*1000); //every one min
		
	}
	
	/**
	 * Description : Schedules the next mock event burst
	 * @param delayMillis
	 */
	private void StartEventBurst(int delayMillis) {
		// If there is no handler, nothing is scheduled and the burst stops.
		if (m_handler != null)
			m_handler.sendEmptyMessageDelayed(999, delayMillis);
	}
		
	public	void PolicyEngineSettingsReady() {
		// Resets the blacklist API failure count whenever policy settings are (re)loaded.
		m_nFailCountAddToBlacklistAPI = 0;
	
		SystemActionListener.getInstance().registerHandler(m_handler, 0);
		// Connection polling and the delayed message 123 start only when already connected at this
		// point.
		int nConnected = IsConnected(false, m_service.getApplicationContext()); 
		if(1 == nConnected){
			MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_858] Execute StartConnectionStatusPolling");
			StartConnectionStatusPolling();
			MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_1001] Posting TRACK_INHERITED_CONNECTION with 60s delay");
			m_handler.sendEmptyMessageDelayed(123, 60*1000L);
		}
	}
	
	/**
	 * The following code is used to parse mac address and get the last byte value , which will be used for COMCAST_KPI  
	 */
	@Override
	protected int ParseMacAddressAndGetByteVal()
	{
		int nbyteval;
		String macAddress = getMacAddress();
		
        // A missing or empty MAC address gives the fixed value 45.
        if (macAddress == null || macAddress.isEmpty()) {
            macAddress = "NA";
            //Skip PArsing At Least For now...
            nbyteval = 45;
            MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_8326][COMCAST_KPI]  Skipping Parsing mac address " + macAddress);
            
        }
        else
        {
            MNDLog.v("MNDLOG_JAVA_WIFI", "[COMCAST_KPI]  Parsing mac address " + macAddress);
            
            byte [] array = parseMacAddress(macAddress);
        	
            // Indexes 0 to 5 are read here and below, so parseMacAddress must return at least six
            // bytes or this throws.
            MNDLog.v("MNDLOG_JAVA_WIFI", "[COMCAST_KPI] byte  array.length() is " + array.length +
    		" values are " + 
    		array[0] + ":"+ (int) array[0]+ "," +      		
    		array[1] + ":"+ (int) array[1]+ "," +
    		array[2] + ":"+ (int) array[2]+ "," +
    		array[3] + ":"+ (int) array[3]+ "," +
    		array[4] + ":"+ (int) array[4]+ "," +
    		array[5] + ":"+ (int) array[5]+ "," );
            
            // Bytes are signed, so octets 0x80 to 0xFF arrive as -128 to -1. Worked numbers: 0
            // becomes 30; -100 becomes 100, then 40; 61 stays 61; 127 becomes 67. The result is
            // not capped at 60.
            nbyteval = array[5];
            //for negative values of byteval make it +ve
            if(nbyteval <= 0 || (nbyteval > 60))
            {
                if(nbyteval == 0 ){
                	nbyteval = 30;
                }
                if(nbyteval<0){
                    nbyteval *= -1;
                }
                if(nbyteval > 61) {
                	nbyteval -= 60;
                }
                
                MNDLog.v("MNDLOG_JAVA_WIFI", "[COMCAST_KPI] byte value is " + nbyteval);
            }
        }
        
     
        // Besides returning the byte value, this arms a forced KPI throughput check when connected
        // and turns off the retry and periodic checks.
        int nConnected = IsConnected(m_service);
        if(nConnected == 1){
            m_bRetryForceThroughputCheck = false;
        	m_bForceKPIThroughputCheck = true;
        	m_bPeriodicActiveThroughPutcheck = false;
        	
        }
		return nbyteval;
	}
	
	
	@Override
	protected QoSItem SetQosItem(Bundle bundle, QoSItem qositem)
	{	
		// The SSID and BSSID come from the result bundle, not the live connection. The overload
		// below uses the current connection instead.
		String ssid = bundle.getString("com.dallenia.netwise.extra.SSID");
		String bssid = bundle.getString("com.dallenia.netwise.extra.BSSID");		
		qositem.setBSSID(bssid);
		qositem.setSSID(ssid);
		MNDLog.v("MNDLOG_JAVA_WIFI", "[COMCAST_KPI][QoS_Tracking]: Setting QosItem, SSID is "+ ssid +" BSSID is "+bssid);
		return qositem;
	}
	
	@Override
	protected QoSItem SetQosItem(QoSItem qositem)
	{	
		String ssid = getCurrentSSID(m_service);
		String bssid = getCurrentBSSID(m_service);		
		qositem.setBSSID(bssid);
		qositem.setSSID(ssid);
		MNDLog.v("MNDLOG_JAVA_WIFI", "[COMCAST_KPI][QoS_Tracking]: SetQosItem, SSID is "+ ssid +" BSSID is "+bssid);
		return qositem;
	}
		
	@Override
	protected void ProcessPreConnectDHCPResponse()
	{
		// The result is ignored unless Wi-Fi is connected or connecting or an NWD connect request
		// is pending.
		if(1 != IsConnectedOrConnecting(m_service) && !m_bNWDRequstToConnectInProgress)
		{
			 MNDLog.v("MNDLOG_JAVA_WIFI", "[COMCAST_KPI][QoS_Tracking]:Handling ACTION_QOS_TEST_RESULT in " +
					 						"WIFIENGINE:- Skipping Executing DisableAllNWDBlacklistedProfiles(true) " +
					 						"as 'if(IsConnectedOrConnecting()== 1 || m_bNWDRequstToConnectInProgress)' " +
					 						"== 0");
			 return;
		}

		//disable the user profile of the current SSID
		String curSSID = getCurrentSSID(m_service.getApplicationContext());
		
		 MNDLog.v("MNDLOG_JAVA_WIFI", "[COMCAST_KPI][QoS_Tracking]:Handling ACTION_QOS_TEST_RESULT in " +
				 						"WIFIENGINE:- Executing DisableUserProfile(,) for CUrrent SSID " + curSSID); 
		

		
		// Gives exactly one pair of quotes whether or not curSSID arrived quoted, e.g. Home and
		// "Home" both become "Home", the form used to look up profiles.
		String ssidtofind = "\""+UtilityFuncs.removeEnclosingQuotes(curSSID)+"\"";
		
		if(!IsProfileDisabledByNWD(ssidtofind))   //Dont do anything if profile is already in disabled state.
    	{
			// The timestamp reset and the 5 s message 124 happen even in analytics-only mode,
			// where the profile is not disabled.
			m_PrevConnectionNotifyEvent_ms = 0;
	
			m_handler.sendEmptyMessageDelayed(124, 5000L);
			
			// Analytics-only mode records the result but leaves the user profile enabled.
			if(m_policySettingsEngine !=null && m_policySettingsEngine.m_bEnableQoSCreateAnalyticsOnly) {
				MNDLog.v("MNDLOG_JAVA_WIFI", "[COMCAST_KPI][QoS_Tracking]:Handling ACTION_QOS_TEST_RESULT in " +
						"WIFIENGINE:- Skipping disabling of profile because m_policySettingsEngine.m_bEnableQoSCreateAnalyticsOnly: "+m_policySettingsEngine.m_bEnableQoSCreateAnalyticsOnly);
			}
				else {
					MNDLog.v("MNDLOG_JAVA_WIFI", "[COMCAST_KPI][QoS_Tracking]:Handling ACTION_QOS_TEST_RESULT in " +
							"WIFIENGINE:- Disabling of User profile ");
					
					DisableUserProfile(ssidtofind, "[COMCAST_KPI][QoS_Tracking]: Handling ACTION_QOS_TEST_RESULT in WIFIENGINE:- Blacklisted for  PRE_CONNECT_DHCP_RESPONSE (0) from DHCP QoS Test" );
				}
    			
    	}
		else {	
			MNDLog.v("MNDLOG_JAVA_WIFI", "[COMCAST_KPI][QoS_Tracking]:Handling ACTION_QOS_TEST_RESULT in " +
	 				"WIFIENGINE:- CUrrent SSID " + curSSID + " Already Disabled !!!"); 
		}
	}

	@Override
	protected void ProcessPostConnectDNSResponse(QoSItem qosItem, int result)
	{
		qosItem.setMeasuredType(NWDQoSMetricInfo.NWDQoSMetricType.POST_CONNECT_DNS_RESPONSE);
		// Only a result of exactly 1 scores 1; every other value scores 0.
		qosItem.setScore(result != 1 ? 0 : 1);
		qosItem.setUnit(NWDQoSMetricInfo.NWDQoSMetricUnit.UNKNOWN);	
	}
	

	/**
	 * To set the BSSID_CAPABILITY value in shared preferences
	 * @param bVal
	 */
	private void SetBSSIDCapability(Boolean bVal){
		
		String sKey = "bssid_capability";
		MNDLog.d("MNDLOG_JAVA_WIFI", "[MND_8499] ENTER SetBSSIDCapability. Key:" + sKey + ",Val:"+bVal);
		SharedPreferences prefs = m_context.getSharedPreferences(
		"netwise_preferences", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = prefs.edit();
		// The key is removed and committed before the new value is written, giving two synchronous
		// writes. MODE_MULTI_PROCESS makes other processes reload the file on their next read.
		editor.remove(sKey); 
		editor.commit(); 	//remove any stuck key
		
		//finally put requested value
		editor.putBoolean(sKey, bVal); 
		editor.commit(); 
		
		//when BSSIDCapability set to false,then clean Blacklist table
		if(!bVal && m_blacklistEngine != null) {
			MNDLog.d("MNDLOG_JAVA_WIFI", "[MND_8499] Executing m_blacklistEngine.PurgeBlacklistTable()");
			m_blacklistEngine.PurgeBlacklistTable();
		}

	}

	private boolean m_bHasActiveData = false;

	/**
	 * To set the active data state
	 * @param bHasActiveData
	 */
	public void SetHasActiveData(boolean bHasActiveData){
		m_bHasActiveData = bHasActiveData;
		// The flag is stored even when no PolicyOverrides instance exists. In that case only the
		// local copy changes.
		PolicyOverrides po = PolicyOverrides.GetInstance();
		if(po != null){
			MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_246] Executing po.setHIGHDATARate. m_bHasActiveData is " +m_bHasActiveData );
			po.setHIGHDATARate(bHasActiveData);
		}
	}

	/**
	 * To read the active data state
	 * @return
	 */
	public boolean GetHasActiveData(){
		return m_bHasActiveData;
	}
	
	/**
	 * To read BSSID_CAPABILITY param from shared preference
	 * @return
	 */
	public static Boolean GetBSSIDCapability(Context ctx){
		
		String sKey = "bssid_capability";
		Boolean defaultBoolVal =  false;
		SharedPreferences prefs = ctx.getSharedPreferences(
				"netwise_preferences", Context.MODE_MULTI_PROCESS);
		boolean bIsKeyFound = prefs.contains(sKey);
		if(!bIsKeyFound){
			MNDLog.d("MNDLOG_JAVA_WIFI", "[MND_8499] ENTER GetBSSIDCapability. Key:" + sKey + ",Val: Not Yet Calculated and updated shared prference. Will return default value true");
		}
		// A key that was never written reads as true, so a missing key means the capability is on.
		Boolean bVal = prefs.getBoolean(sKey, true);
		MNDLog.d("MNDLOG_JAVA_WIFI", "[MND_8499] ENTER GetBSSIDCapability. Key:" + sKey + ",Val:"+bVal);
		return bVal;
	}
	
	private void BroadcastManagedNWDScanResultList(){
		
		// With no policy data, nothing is broadcast at all, not even an empty list.
		if((m_mapNWDProfilesPolicyDataMap == null) || m_mapNWDProfilesPolicyDataMap.size() == 0){
			MNDLog.d("MNDLOG_JAVA_WIFI", "BroadcastManagedNWDScanResultList(), m_mapNWDProfilesPolicyDataMap is invalid");
			return;
		}
		
		ArrayList<NWDScanResult> mManagedNWDScanResults = new ArrayList<NWDScanResult>();
		
		for(String policySSID : m_mapNWDProfilesPolicyDataMap.keySet()) {
			WiFiProfilePolicyData thisProfileData = m_mapNWDProfilesPolicyDataMap.get(policySSID);
			if(thisProfileData == null){
				continue;
			}
			// getProfileType is used as an ordinal of ProfileType, so a value outside the enum
			// range throws here.
			NetWiseConstants.ProfileType thisProfileType = NetWiseConstants.ProfileType.values()[thisProfileData.getProfileType()];
			if(thisProfileType == NetWiseConstants.ProfileType.CARRIER_PROFILE) {
				PopulateManagedScanResultList(policySSID, thisProfileData, thisProfileType, mManagedNWDScanResults);
			}
			else if (	(thisProfileType == NetWiseConstants.ProfileType.USER_PROFILE)		||
					(thisProfileType == NetWiseConstants.ProfileType.USER_PROFILE_OPEN) ||
					(thisProfileType == NetWiseConstants.ProfileType.P2M_USER_PROFILE)  ||
					(thisProfileType == NetWiseConstants.ProfileType.USER_PROFILE_SECURED)) {
				
				// The saved-configuration map is also the lock. Any other code that changes it
				// must hold the same monitor.
				synchronized(m_listsavedwificonfiguration) {
					for(WifiConfiguration thisWifiConfiguration : m_listsavedwificonfiguration.values()){
						if(thisWifiConfiguration != null) {
							// For user profile types the policy SSID is not used. Every saved
							// configuration of the same type is added, except SSIDs that are
							// carrier networks.
							if(thisProfileType.ordinal() == GetUserProfileType(thisWifiConfiguration)) {
								String userprofileSSID = UtilityFuncs.removeEnclosingQuotes(thisWifiConfiguration.SSID);
								if(!IsCarrierNetwork(userprofileSSID)) {
									PopulateManagedScanResultList(userprofileSSID, thisProfileData, thisProfileType, mManagedNWDScanResults);
								}
							}
						}
					}
				}
			}
		}

		
		Intent intent = new Intent();
		intent.setAction("com.dallenia.netwise.MANAGED_WIFI_PROFILES");
		intent.putParcelableArrayListExtra("com.dallenia.netwise.extra.MANAGED_WIFI_PROFILES", mManagedNWDScanResults);
		intent.putExtra("magicword", "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");
		UtilityFuncs.SendBroadcast(m_service, intent);
	}
}
