package com.dallenia.mnd;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import com.dallenia.eulastamper.EulaStamper;
import com.dallenia.eulastamper.SmartOffloadFeatures;
import com.dallenia.nwd.common.BlacklistStruct;
import com.dallenia.nwd.common.NWDQoSMetricInfo;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.db.MNDTableBlacklist;
import com.dallenia.nwd.log.MNDLog;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Wi-Fi connectivity engine that tracks user profile priorities, re-enables profiles it disabled,
 * runs the session timer on messages 105 and 106, and reports connection timing KPIs.
 */
public class WiFiEngine extends ConnectivityEngine
	implements HttpRedirectChecker.ResultHandler
{
	/**
	 * All five start at -1. CalculateHighestPriority widens them and never resets them between
	 * calls, so they hold the extremes seen across every call so far.
	 */
	int m_nLowestPriority = -1;
	int m_nHighestSecureProfilePriority = -1;		
	int m_nHighestOpenProfilePriority = -1;
	int m_nLowestSecureProfilePriority = -1;	
	int m_nLowestOpenProfilePriority = -1;

	private String m_sLastConnectedSSID;
	private String m_sLastConnectedBSSID;
	private MNDService m_mndService;	
	private Boolean m_bUserConfigPriorityChanged;
	Map<String, Integer> m_UserConfigsPriorityMap;
	private ConnectionAnalytics m_ConnectionAnalytics = null;
	private ArrayList<String> m_listCarrierSSIDs;
	private BlacklistEngine m_blacklistEngine;
	private EulaStamper m_eulaStamperInstance;
	private Handler m_mainThreadHandler;
	
	private String m_sBSSIDSelectedForTrackingBSSIDConnectivity;
	
	
	/**
	 * The first call, when the map is empty, only fills it with non-carrier profiles and leaves
	 * m_bUserConfigPriorityChanged as it was. Later calls set the flag to true when a non-carrier
	 * profile changed priority or is new. Profiles deleted from the system stay in the map. On a
	 * null list the map and the flag are both left untouched.
	 */
	private void UpdateUserConfigsPriorityChanged()
	{
		WifiManager wifimanager = getWifiManager(m_service);
		List<WifiConfiguration> existingConfigs = getConfiguredNetworks(wifimanager);
		if (existingConfigs == null) {
			MNDLog.e("MNDLOG_JAVA_WIFI", "[MND_6801][UpdateUserConfigsPriorityChanged]-wifimanager.getConfiguredNetworks return null ");
		}else if (m_UserConfigsPriorityMap.isEmpty()) {
        	MNDLog.d("MNDLOG_JAVA_WIFI", "[UpdateUserConfigsPriorityChanged]- m_listCarrierSSIDs: " + m_listCarrierSSIDs.toString());
   			// add only non-carrier profiles to user configs priority map
            for (WifiConfiguration existingConfig : existingConfigs)
            {
        		// Map keys keep the quoted SSID as WifiManager stores it, but the carrier check
        		// uses the unquoted form.
        		if (!m_listCarrierSSIDs.contains(UtilityFuncs.removeEnclosingQuotes(existingConfig.SSID)))
        		{
        			MNDLog.d("MNDLOG_JAVA_WIFI", "[UpdateUserConfigsPriorityChanged]- Adding to m_UserConfigsPriorityMap: " + existingConfig.SSID);
        			m_UserConfigsPriorityMap.put(existingConfig.SSID, existingConfig.priority);
                }
        		else
        		{
        			MNDLog.d("MNDLOG_JAVA_WIFI", "[UpdateUserConfigsPriorityChanged]- Not adding carrier profile to m_UserConfigsPriorityMap: " + existingConfig.SSID);
        		}
            }
   		}
		else
		{
			// Check and compare individual profiles.
			m_bUserConfigPriorityChanged = false;
			for (WifiConfiguration existingConfig : existingConfigs)
			{
				// don't check for carrier profiles
	    		if (!m_listCarrierSSIDs.contains(UtilityFuncs.removeEnclosingQuotes(existingConfig.SSID)))
	    		{
	    			// find out user profiles with priority changed or if new profile added
		    		if(m_UserConfigsPriorityMap.containsKey(existingConfig.SSID))
					{
		    			// The Integer from the map is unboxed against the int priority, so values
		    			// are compared, not references.
		    			if (m_UserConfigsPriorityMap.get(existingConfig.SSID) != existingConfig.priority)
		    			{
		    				MNDLog.d("MNDLOG_JAVA_WIFI", "[UpdateUserConfigsPriorityChanged]- Updating m_UserConfigsPriorityMap: " + existingConfig.SSID);
		    				m_UserConfigsPriorityMap.put(existingConfig.SSID, existingConfig.priority);
		    				m_bUserConfigPriorityChanged = true;
		    			}
					}
		    		else
		    		{
		    			MNDLog.d("MNDLOG_JAVA_WIFI", "[UpdateUserConfigsPriorityChanged]- Adding to m_UserConfigsPriorityMap: " + existingConfig.SSID);
						m_UserConfigsPriorityMap.put(existingConfig.SSID, existingConfig.priority);
						m_bUserConfigPriorityChanged = true;
		    		}
	    		}
			}
		}
	}

	// get the profile with the highest priority
	private String GetHighestPriorityProfileName(WifiManager wifimanager)
	{		
		// Starting at 0 means no profile with priority 0 or below can win, and ties go to the
		// first one listed. If the list is null or no priority is above 0, this returns "".
		String sHighestPriorityProfile ="";
		int nHighestPriority = 0;
		
		List<WifiConfiguration> existingConfigs = getConfiguredNetworks(wifimanager);
		if (existingConfigs == null)
		{
			MNDLog.e("MNDLOG_JAVA_WIFI", "[MND_6801][GetHighestPriorityProfileName]- wifimanager.getConfiguredNetworks return null ");
		}
		else
		{
			for (WifiConfiguration existingConfig : existingConfigs)
			{
				if (existingConfig.priority > nHighestPriority)
				{
					nHighestPriority = existingConfig.priority;
					sHighestPriorityProfile = existingConfig.SSID;
				}    			
			}
			sHighestPriorityProfile = UtilityFuncs.removeEnclosingQuotes(sHighestPriorityProfile);
		}

		
		return sHighestPriorityProfile;
	}
	
	private int GetHighestPriority(WifiManager wifimanager)
	{		
		// Same 0 floor as GetHighestPriorityProfileName, so a null list and all non-positive
		// priorities both return 0.
		int nHighestPriority = 0;
		
		List<WifiConfiguration> existingConfigs = getConfiguredNetworks(wifimanager);
		if (existingConfigs == null)
		{
			MNDLog.e("MNDLOG_JAVA_WIFI", "[MND_6801][GetHighestPriority]- wifimanager.getConfiguredNetworks return null ");
		}        
		else
		{
			for (WifiConfiguration existingConfig : existingConfigs)
			{
				if (existingConfig.priority > nHighestPriority)
				{
					nHighestPriority = existingConfig.priority;
				}    			
			}
		}
		
		return nHighestPriority;
	}
	
	/**
	 * Iterates through the list of configured networks and calculates the highest priority
	 * and the lowest/highest priorities of secure and open profiles.
	 * 
	 * Also will reset the priorities of all configured networks to 0, if the highest priority
	 * reaches 100000.
	 * 
	 * @param wifimanager
	 * @return The highest priority plus one
	 */
	private int CalculateHighestPriority(WifiManager wifimanager)
	{		
		// Example: priorities 3, 7 and 5 return 8. If the highest is 100000 or more, every
		// configured network is rewritten with priority 0 and the method returns 1. A null list
		// returns 0, so callers can tell it apart from a normal result, which is always at least
		// 1.
		int nHighestPriority = 0;
		
		List<WifiConfiguration> existingConfigs = getConfiguredNetworks(wifimanager);
		if (existingConfigs == null)
		{
			MNDLog.e("MNDLOG_JAVA_WIFI", "[MND_6801][CalculateHighestPriority]-wifimanager.getConfiguredNetworks return null ");
		}
		else
		{        
			for (WifiConfiguration existingConfig : existingConfigs)
			{
				if (existingConfig.priority > nHighestPriority)
				{
					nHighestPriority = existingConfig.priority;
				}
				
				if (existingConfig.priority < m_nLowestPriority)
				{
					m_nLowestPriority = existingConfig.priority;
				}    			
	
				NetWiseConstants.SecurityType securityType = GetSecurityType(existingConfig);
	
				if ((securityType != NetWiseConstants.SecurityType.SECURITY_NONE) && (securityType != NetWiseConstants.SecurityType.SECURITY_UNKNOWN))
				{
					if (existingConfig.priority > m_nHighestSecureProfilePriority)
					{
						m_nHighestSecureProfilePriority = existingConfig.priority;
					}
					else if (existingConfig.priority < m_nLowestSecureProfilePriority)
					{
						m_nLowestSecureProfilePriority = existingConfig.priority;
					}
				}
				else if (securityType == NetWiseConstants.SecurityType.SECURITY_NONE)
				{
					if (existingConfig.priority > m_nHighestOpenProfilePriority)
					{
						m_nHighestOpenProfilePriority = existingConfig.priority;
					}
					else if (existingConfig.priority < m_nLowestOpenProfilePriority)
					{
						m_nLowestOpenProfilePriority = existingConfig.priority;
					}    		
				}    		
			}	    
	
			// This logs the ranges before any reset, and the m_n fields keep their pre-reset
			// values afterwards.
			MNDLog.i("MNDLOG_JAVA_WIFI", "[CalculateProfilePriority] HighestPriority:" + nHighestPriority + " LowestPriority:" + m_nLowestPriority +
					" HighestSecureProfilePriority:" + m_nHighestSecureProfilePriority + " LowestSecureProfilePriority:" + m_nLowestSecureProfilePriority +
					" HighestOpenProfilePriority:" + m_nHighestOpenProfilePriority + " LowestOpenProfilePriority:" + m_nLowestOpenProfilePriority);
	    
			// reset priority to 0 if it has grown too big
			if (nHighestPriority >= 100000)
			{
				for (WifiConfiguration existingConfig : existingConfigs)
				{
					// A fresh WifiConfiguration carries only networkId and priority into
					// updateNetwork.
					WifiConfiguration config = new WifiConfiguration();
					config.networkId = existingConfig.networkId;
					config.priority = 0;
					updateNetwork(wifimanager, config);
				}
				nHighestPriority = 0;
			}
			nHighestPriority++;
		}
		
		return nHighestPriority;
	}

	/**
	 * Returns true if the first case-insensitive SSID match was enabled, or was not disabled by
	 * NWD to begin with. Returns false if the service, the manager or the list is null, or if
	 * there is no match. enableNetwork is passed false, so no connection is attempted. bssid is
	 * only logged.
	 */
	private Boolean EnableBlackListedProfile(String ssid, String bssid) 
	{
	    MNDLog.e("MNDLOG_JAVA_WIFI", "[MND_6801]:- EnableBlackListedProfile() ssid=" + ssid + ", bssid=" + bssid);
	    
	    Boolean bEnabled = false;
	    
		if (m_service == null)
		{
			MNDLog.e("MNDLOG_JAVA_WIFI", "[MND_6801]:- EnableBlackListedProfile() m_service == null");
			return bEnabled;   
		}
		
		WifiManager wifimanager = getWifiManager(m_service);
		if (wifimanager == null)
		{
			MNDLog.e("MNDLOG_JAVA_WIFI", "[MND_6801]:- EnableBlackListedProfile() wifimanager == null");
			return bEnabled;    
		}

		List<WifiConfiguration> networklist = getConfiguredNetworks(wifimanager);
		if (networklist != null)
		{
			int nNetworkID;
			Boolean bNetworkFound = false;
			
		    for (int i = 0 ; i < networklist.size() ; i++)
		    {
		        nNetworkID = networklist.get(i).networkId;
		        
		        // Configured SSIDs are stored quoted. For example, MyNet is compared as "MyNet"
		        // with the quote marks included.
		        String ssidtocmopare = "\"" + ssid + "\"";
		        if (networklist.get(i).SSID.compareToIgnoreCase(ssidtocmopare) == 0)
		        {
		        	// check if it is in our disabled list
		        	if (IsProfileDisabledByNWD(nNetworkID))				
				        // enable the network		        
		        		bEnabled = enableNetwork(wifimanager, nNetworkID, false);
		        	else
		        		bEnabled = true;
		        	
		        	bNetworkFound = true;
		        	break;
		        }		        
		    }
		    
		    if (bNetworkFound == false)
		    {   
		    	MNDLog.e("MNDLOG_JAVA_WIFI", "[MND_6801]:- EnableBlackListedProfile() - network not found in configured networks list!");
		    }
		}
		else
		{
			MNDLog.e("MNDLOG_JAVA_WIFI", "[MND_6801]:- EnableBlackListedProfile() - networklist is empty");
		}
		
	    return bEnabled;		 	
	}
	
	/**
	 * Only profiles disabled by NWD and not carrier networks are touched. Unexpired blacklisted
	 * ones are skipped unless bEnableBlacklisted is set. One failed enable clears the result but
	 * does not stop the loop. Returns false only when the service or the manager is null.
	 */
	boolean EnableAllDisabledUserProfiles(boolean bAttemptToConnect, boolean bEnableBlacklisted )
	{	
		if (m_service == null)
		{
			MNDLog.e("MNDLOG_JAVA_WIFI", "EnableAllDisabledUserProfiles(), m_service = null");
		} 
		else
		{
			WifiManager wifimanager = getWifiManager(m_service);
			if (wifimanager == null)
			{
				MNDLog.e("MNDLOG_JAVA_WIFI", "EnableAllDisabledUserProfiles(), wifimanager = null");
			} 
			else
			{
				List<WifiConfiguration> configuredNetworks = getConfiguredNetworks(wifimanager);
				if (configuredNetworks == null)
				{
					MNDLog.v("MNDLOG_JAVA_WIFI", "EnableAllDisabledUserProfiles(), no configured networks!");
					// Technically we haven't failed to do our job, so return true
					return true;
				}
				else
				{
					// The blacklist is read once. SSIDs are matched exactly and case-sensitively
					// against the unquoted form, and a null list means nothing is blacklisted.
					ArrayList<BlacklistStruct> blacklistedProfiles = m_blacklistEngine.getCurrentBlacklistedList(MNDTableBlacklist.listSearchType.notYetExpired);
					boolean isUserProfileBlacklisted = false;
					boolean allEnabled = true;
					for (WifiConfiguration thisConfiguration : configuredNetworks )
					{
						if(IsProfileDisabledByNWD(thisConfiguration.networkId))
						{
							String SSIDwoQuotes = UtilityFuncs.removeEnclosingQuotes(thisConfiguration.SSID);
							if(!IsCarrierNetwork(SSIDwoQuotes))
							{
								isUserProfileBlacklisted = false; // Reset flag for each SSID
								if(blacklistedProfiles != null)
								{
									for (BlacklistStruct thisBlacklistedProfile : blacklistedProfiles)
									{
										if(thisBlacklistedProfile.ssid.contentEquals(SSIDwoQuotes))
										{
											// The current SSID marked as blacklisted
											isUserProfileBlacklisted = true;
											break;
										}
									}
								}
								if( isUserProfileBlacklisted && bEnableBlacklisted == false)
								{
									// Do not enable BlackListed User Profile on this case
								}
								else
								{
									// Enable User Profile
									if(!enableNetwork(wifimanager, thisConfiguration.networkId, bAttemptToConnect))
									{
										allEnabled = false;
										MNDLog.d("MNDLOG_JAVA_WIFI", "EnableAllDisabledUserProfiles(), enableNetwork(" + thisConfiguration.networkId + ", " + bAttemptToConnect + ") failed!");
									}
								}
							}
						}
					}
					return allEnabled;
				}
			}
		}
		return false;
	}

	/**
	 * Example: a 30 minute policy gives 1,800,000 ms. An offset of 600,000 leaves 1,200,000. An
	 * offset larger than the policy falls back to the full 1,800,000 rather than 0. The stored
	 * start time is always now, not now minus the offset.
	 */
	private void StartBoingoConnectionTimer(long offset)
	{
		
		MNDLog.i("MNDLOG_JAVA_WIFI", "[CDMA_Auth] StartBoingoConnectionTimer - offset="+offset);
		// MODE_MULTI_PROCESS lets other processes see these keys. commit writes them before the
		// timer is posted.
		SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);

		long boingoSessionMaxTimerPolicy; 
		long boingoSessionTimer;
				
		boingoSessionMaxTimerPolicy = 
			m_policySettingsEngine.cdmaPartnerAuthenticationData.m_nBoingoCredentialRecycleIntervalInMinutes
			* 60 * 1000;
		
		MNDLog.i("MNDLOG_JAVA_WIFI", "[CDMA_Auth] boingoSessionMaxTimerPolicy="+boingoSessionMaxTimerPolicy);

		// A negative offset passes this check and lengthens the timer beyond the policy.
		if((boingoSessionMaxTimerPolicy - offset) >= 0)
			boingoSessionTimer = boingoSessionMaxTimerPolicy - offset;
		else
			boingoSessionTimer = boingoSessionMaxTimerPolicy;
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("boingoStartConnectionTime", System.currentTimeMillis());
		editor.putString("boingoHotpotSSID",getCurrentSSID(m_service.getApplicationContext()));
		editor.commit();

		// Clear the Boingo Session Timer if it is currently running
		if (m_handler.hasMessages(105)) {
			m_handler.removeMessages(105);
		}
		
		MNDLog.i("MNDLOG_JAVA_WIFI", "[CDMA_Auth] Timer started: boingoSessionMaxTimeInMs="+boingoSessionTimer);
		m_handler.sendEmptyMessageDelayed(105, boingoSessionTimer);
	}


	/**
	 * Acts only when the flavor check below is true; otherwise neither the message nor the stored
	 * keys are cleared.
	 */
	private void StopBoingoConnectionTimer()
	{
		MNDLog.i("MNDLOG_JAVA_WIFI", "[CDMA_Auth] StopBoingoConnectionTimer");

		if(SMSIMNDApplication.getFlavor().isFlavorOfSprintFamily())
		{
		
			if (m_handler.hasMessages(105)) {
				m_handler.removeMessages(105);
			}
			
			SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("boingoStartConnectionTime");
			editor.remove("boingoHotpotSSID");
			editor.commit();
		}

	}
	

	/**
	 * Stops the timer first so that no 105 stays queued and the stored start keys are cleared. It
	 * then blacklists the current SSID/BSSID with the maxed-out response code and posts 106 after
	 * 30,000 ms.
	 */
	private void Process_BOINGO_SESSION_MAXED_OUT_Event()
	{

		MNDLog.i("MNDLOG_JAVA_WIFI", "[CDMA_Auth] Process_BOINGO_SESSION_MAXED_OUT_Event - The current Boingo session has reached the max session time limit.");
		
		StopBoingoConnectionTimer();

		String ssid = null;
		String bssid = null;
				
		ssid = getCurrentSSID(m_service
				.getApplicationContext());
		bssid = getCurrentBSSID(m_service
				.getApplicationContext());

		MNDLog.i("MNDLOG_JAVA_WIFI",
			"[CDMA_Auth] Temporary Blacklist AP for 60 seconds (ssid=" + ssid + ", bssid=" + bssid);

		BlackListProfile(
			ssid,
			bssid,
			NWDQoSMetricInfo.NWDQoSMetricResponseCode.RESPONSECODE_BOINGO_SESSION_MAXED_OUT.ordinal());

		m_handler.sendEmptyMessageDelayed(106, 30 * 1000);
				
	}


	private boolean m_bBoingoBssidSwitchMode = false;
	
	public boolean IsBoingoBssidSwitchMode(){
		return m_bBoingoBssidSwitchMode;
	}
	
	public void ResetBoingoBssidSwitchMode(){
		m_bBoingoBssidSwitchMode = false;
	}

	/**
	 * Test code: launches the user acceptance activity from the service.
	 */
	private void testNwdEula()
	{
		Intent i = new Intent("com.dallenia.mnd.UserAcceptance");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		// needed to launch from service
		i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		UtilityFuncs.StartActivity(m_service, i);
	}
	
	/**
	 * Test method: cancels any running EulaStamper, waits for its thread to
	 * terminate and starts a new one.
	 */
	private void testEulaStamper() {
		if (m_eulaStamperInstance != null) {
			while (!m_eulaStamperInstance.cancel()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			while (m_eulaStamperInstance.getRunnerThreadState() != Thread.State.TERMINATED) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			m_eulaStamperInstance = null;
		}

		m_eulaStamperInstance = new EulaStamper();
		m_eulaStamperInstance.start(m_service, m_policySettingsEngine, m_mainThreadHandler, "http://www.amazon.com/",
				"http://www.apple.com/", m_sLastConnectedSSID, m_sLastConnectedBSSID);
	}
	
	
	
	/**
	 * run testEulaStamper in a new thread
	 */
	private void testEulaStamperExecute() {
		// testEulaStamper can block indefinitely while waiting, so it runs on its own thread.
		Thread testEulaStamperThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				testEulaStamper();
			}
		});
		testEulaStamperThread.setName("TestEulaStamperThread");
		testEulaStamperThread.start();
	}
	
	private Location getCurrentLocation() {
		Location location = null;
		if (m_mndService != null) {
			LocationMobilityManager locationMgr = m_mndService.getLocationMobilityMgr();
			if (locationMgr != null) {
				location = locationMgr.getCurrentLocation();
			}
		}
		return location;
	}
	
	private boolean isLocationServiceDisabled() {
		// With no m_mndService this returns false, so location is treated as enabled.
		return m_mndService != null && !MNDService.isLocationEnabled(m_mndService);
	}
	
	private boolean enableCarrierProfileMgmtWhenLocDisabled() {
		// Every condition must hold: policy flag, API 23 or higher, not passive mode, and
		// connection management not suspended.
		return m_policySettingsEngine.m_bEnableCarrierProfileMgmtWhenLocDisabled &&
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				!IsPassiveMode() &&
				PolicyOverrides.GetInstance().getCMSuspended() == false;
	}
	
	/**
	 * Below API 23 this is always false. On API 23 or higher, m_mndService must be non-null when
	 * location reports enabled, because the permission check dereferences it.
	 */
	private boolean isScanDisabled() {
		boolean isScanDisabled = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (isLocationServiceDisabled() || !m_mndService.isCoarseLocationPermissionGranted()) {
				// On Android M and above, scanning is disabled when the location service is off
				// or the coarse location permission is not granted
				isScanDisabled = true;
				MNDLog.i("MNDLOG_JAVA_WIFI", "Scan is disabled since LS and/or LP is/are disabled on Android M");
			}
		}
		
		return isScanDisabled;
	}
	
	/**
	 * Sends the KPI events for the connection times measured up to the last connection state.
	 * @param isDisconnectFromSupplicant
	 */
	public void SendConnectionAnalyticsEvents(boolean isDisconnectFromSupplicant) {
		

		// measureConnectionTimes must run before the getters below. valueOf throws
		// IllegalArgumentException if the stored state name is not a STATE constant.
		m_ConnectionAnalytics.measureConnectionTimes();	
		ConnectionAnalytics.STATE state = ConnectionAnalytics.STATE.valueOf(m_ConnectionAnalytics.getLastConnectionState());
		
		// Each later state reports every earlier phase time as well. States not listed here send
		// nothing. COMPLETED and CONNECTED also refresh the platform offload state.
		switch (state) {
		case ASSOCIATED:
		case GROUP_HANDSHAKE:
		case FOUR_WAY_HANDSHAKE:
		case SUPPLICANT_AUTHENTICATING:
			SendKPIEvent(
				 		 "ASSOCIATIONTIME", 
				 		 m_ConnectionAnalytics.getAssociationTime()
				 		 );										
			MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_8499] Current BSSID is " + getCurrentBSSID(m_context) + " And m_sBSSIDSelectedForTrackingBSSIDConnectivity is " + m_sBSSIDSelectedForTrackingBSSIDConnectivity);
			break;
			
			
		case COMPLETED:
			{
				SendKPIEvent(
						 		 "ASSOCIATIONTIME", 
						 		 m_ConnectionAnalytics.getAssociationTime()
						 		 );
				SendKPIEvent(
				 		 		"AUTHENTICATIONTIME", 
				 		 		m_ConnectionAnalytics.getAuthenticationTime()
				 		 		);
				// Update the offloaded states from platform
				SmartOffloadFeatures offloadFeatures = SmartOffloadFeatures
						.getInstance(m_context);
				offloadFeatures.updateOffloadedStates(true);

				m_ConnectionAnalytics.setOffloaded(offloadFeatures.getOffloaded());
				break;
			}	
		case OBTAINING_IP_ADDRESS:
				SendKPIEvent(
						 		 "ASSOCIATIONTIME", 
						 		 m_ConnectionAnalytics.getAssociationTime()
						 		 );
				SendKPIEvent(
				 		 "AUTHENTICATIONTIME", 
				 		 m_ConnectionAnalytics.getAuthenticationTime()
				 		 );										
			
			break;
		case CONNECTED:
		{
				SendKPIEvent(
					 		 "ASSOCIATIONTIME", 
					 		 m_ConnectionAnalytics.getAssociationTime()
					 		 );
				SendKPIEvent(
				 		 		"AUTHENTICATIONTIME", 
				 		 		m_ConnectionAnalytics.getAuthenticationTime()
				 		 		);	
				SendKPIEvent(
				 		 		"OBTAININGIPADDRESS", 
				 		 		m_ConnectionAnalytics.getObtainingIpAddressTime()
				 		 		);	
				SendKPIEvent(
	 		 					"NETWORKCONNECTTIME", 
	 		 					m_ConnectionAnalytics.getNetworkConnectTime()
	 		 					);
			// Update the offloaded states from platform
			SmartOffloadFeatures offloadFeatures = SmartOffloadFeatures
					.getInstance(m_context);

			offloadFeatures.updateOffloadedStates(true);

			m_ConnectionAnalytics.setOffloaded(offloadFeatures.getOffloaded());
			

			break;
		}
		case NWD_CAPTIVE_PORTAL_RESULT:
			SendKPIEvent(
				 		 "ASSOCIATIONTIME", 
				 		 m_ConnectionAnalytics.getAssociationTime()
				 		 );
			SendKPIEvent(
			 		 		"AUTHENTICATIONTIME", 
			 		 		m_ConnectionAnalytics.getAuthenticationTime()
			 		 		);	
			SendKPIEvent(
			 		 		"OBTAININGIPADDRESS", 
			 		 		m_ConnectionAnalytics.getObtainingIpAddressTime()
			 		 		);	
			SendKPIEvent(
 		 					"NETWORKCONNECTTIME", 
 		 					m_ConnectionAnalytics.getNetworkConnectTime()
 		 					);
			break;
		case LOGIN_COMPLETE:
			SendKPIEvent(
				 		 "ASSOCIATIONTIME", 
				 		 m_ConnectionAnalytics.getAssociationTime()
				 		 );
			SendKPIEvent(
			 		 		"AUTHENTICATIONTIME", 
			 		 		m_ConnectionAnalytics.getAuthenticationTime()
			 		 		);	
			SendKPIEvent(
			 		 		"OBTAININGIPADDRESS", 
			 		 		m_ConnectionAnalytics.getObtainingIpAddressTime()
			 		 		);	
			SendKPIEvent(
						"NETWORKCONNECTTIME", 
						m_ConnectionAnalytics.getNetworkConnectTime()
						);
			SendKPIEvent(
					"INTERNETDETECTIONTIME", 
					m_ConnectionAnalytics.getInternetDetectionTime()
					);
			SendKPIEvent(
					"CAPTIVEPORTALDURATIONTIME", 
					m_ConnectionAnalytics.getCaptivePortalDurationTime()
					);
			SendKPIEvent(
					"WISPRAUTHENTICATIONTIME", 
					m_ConnectionAnalytics.getWisprAuthenticationTime()
					);
			
		default:
			break;			
		}
			
		// on disconnect, keep the measured data and the offloaded state
		if (isDisconnectFromSupplicant)
		{
			m_ConnectionAnalytics.CopyTimeAndErrorData();
			// Update the offloaded states from platform
			SmartOffloadFeatures offloadFeatures = SmartOffloadFeatures
					.getInstance(m_context);
			
			m_ConnectionAnalytics.setOffloaded(offloadFeatures.getOffloaded());

		}
	}
}
