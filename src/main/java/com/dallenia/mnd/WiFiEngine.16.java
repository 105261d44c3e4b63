package com.dallenia.mnd;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import com.dallenia.eulastamper.EulaStamper;
import com.dallenia.nwd.common.NWDScanResult;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.common.WagType;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;


public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler {

  // WIFI members
  //
  private WAGSDKWrapper                           m_wagWrapper;
  /**
   * Kept in step with m_SSIDBSSIDMap; filtering an SSID removes its BSSIDs from both maps.
   */
  Map<String, NWDScanResult>                      m_BSSIDListMap = new HashMap<String, NWDScanResult>();			// Used to link the BSSID to its NWDScanResult
  Map<String, Collection<String>>                 m_SSIDBSSIDMap = new HashMap<String, Collection<String>>();		// Maps the SSID to the BSSID List
  Map<String, WagType>                            m_WAGssidLookUp = new HashMap<String, WagType>();				// Maps SSID to its WAG type
  /**
   * Guards m_WAGssidLookUp and m_WagScanIterationCount.
   */
  private Object                                  m_WAGssidLookUpLock;
  private int                                     m_WagScanIterationCount;
  private ArrayList<String>                       m_listCarrierSSIDs;																				// SSIDs that are Carrier Profiles
  private String                                  m_sLastConnectCommandSSID;
  private int                                     m_nLastConnectCommandNetworkID;
  private EulaStamper                             m_eulaStamperInstance = null;
  /**
   * Set during init and consumed by the first network state notification.
   */
  private boolean								                  m_bDeferredRemoveCarrierProfilesOnInit; 
  private Boolean                                 m_bCheckCaptivePortal;  
  Map<String,WiFiProfilePolicyData> m_mapNWDProfilesPolicyDataMap;   // map of NWD profile settings - all User Profiles are here ( OPen and security Profiles) 

  /**
   * The ssid argument is only logged. The result depends on profileType matching one of the three
   * group keys, not on any per-SSID entry.
   */
  private int GetUserProfilePriority(String ssid, int profileType)
	{
	   //	Iterate Map. If the profile key of the current element matches the passed profile type,
		//return this element's nwd profile priority.  
		int profilePriority;
		MNDLog.i("MNDLOG_JAVA_WIFI","[NWD_1124] GetUserProfilePriority ssid="+ssid+", profileType="+profileType);

		for(Iterator<Map.Entry<String, WiFiProfilePolicyData>> iter = m_mapNWDProfilesPolicyDataMap.entrySet().iterator(); iter.hasNext(); ) 
		{
			Map.Entry<String, WiFiProfilePolicyData> pair= iter.next();
			String ssidProfile = pair.getKey();
			WiFiProfilePolicyData data = pair.getValue();

			profilePriority = data.getProfilePriority();

			if(ssidProfile.equals("(User Secured Profiles)"))
			{
				if(profileType==NetWiseConstants.ProfileType.USER_PROFILE_SECURED.ordinal())
				{
					MNDLog.i("MNDLOG_JAVA_WIFI","[NWD_1124] GetUserProfilePriority returns profilePriority="+ profilePriority+" for ssid="+ssid);
					return profilePriority;
				}
			}
			else if(ssidProfile.equals("(User Open Profiles)"))
			{
				if(profileType==NetWiseConstants.ProfileType.USER_PROFILE_OPEN.ordinal())
				{
					MNDLog.i("MNDLOG_JAVA_WIFI","[NWD_1124] GetUserProfilePriority returns profilePriority="+ profilePriority+" for ssid="+ssid);
					return profilePriority;
				}
			}
			else if(ssidProfile.equals("(User Profiles)"))

			{
				if(profileType==NetWiseConstants.ProfileType.USER_PROFILE.ordinal())
				{
					MNDLog.i("MNDLOG_JAVA_WIFI","[NWD_1124] GetUserProfilePriority returns profilePriority="+ profilePriority+" for ssid="+ssid);
					return profilePriority;
				}
			}
		}
		// With no matching group key, the ordinal of UNKNOWN_PROFILE_TYPE is returned as the
		// priority.
		profilePriority = NetWiseConstants.ProfileType.UNKNOWN_PROFILE_TYPE.ordinal();
		MNDLog.i("MNDLOG_JAVA_WIFI","[NWD_1124] GetUserProfilePriority returns profilePriority="+ profilePriority+" for ssid="+ssid);
		return profilePriority;
	}

 	//Returns if QoS functionality is enabled for profileType. 
	// profileType is the ordinal of a NetWiseConstants.ProfileType enum value
	private boolean GetUserProfileQoSEnabledFlag(int profileType)
	{
		// Uses the same group-key lookup as GetUserProfilePriority and returns false when no key
		// matches.
		boolean bQoSEnforced;
		
		//	Iterate Map. If the profile key of the current element matches the passed profile type,
		//return this element's QoS flag.
		MNDLog.i("MNDLOG_JAVA_WIFI","GetUserProfileQoSEnabledFlag profileType="+profileType);

		for(Iterator<Map.Entry<String, WiFiProfilePolicyData>> iter = m_mapNWDProfilesPolicyDataMap.entrySet().iterator(); iter.hasNext(); ) {
		    Map.Entry<String, WiFiProfilePolicyData> pair = iter.next();
		    String ssidProfile = pair.getKey();
		    WiFiProfilePolicyData data = pair.getValue();    
			bQoSEnforced=data.getEnforceQoSValue();	
			MNDLog.i("MNDLOG_JAVA_WIFI","GetUserProfileQoSEnabledFlag ssidProfile="+ssidProfile);
			if(ssidProfile.equals("(User Secured Profiles)"))
			{
				if(profileType == NetWiseConstants.ProfileType.USER_PROFILE_SECURED.ordinal())
				{
					MNDLog.i("MNDLOG_JAVA_WIFI","GetUserProfileQoSEnabledFlag returns bQoSEnforced=" + bQoSEnforced);
					return bQoSEnforced;
				}
			}
			else if(ssidProfile.equals("(User Open Profiles)"))
			{
				if(profileType == NetWiseConstants.ProfileType.USER_PROFILE_OPEN.ordinal())
				{
					MNDLog.i("MNDLOG_JAVA_WIFI","GetUserProfileQoSEnabledFlag returns bQoSEnforced=" + bQoSEnforced);
					return bQoSEnforced;
				}
			}
			else if(ssidProfile.equals("(User Profiles)"))
			{
				if(profileType==NetWiseConstants.ProfileType.USER_PROFILE.ordinal())
				{
					MNDLog.i("MNDLOG_JAVA_WIFI","GetUserProfileQoSEnabledFlag returns bQoSEnforced=" + bQoSEnforced);
					return bQoSEnforced;
				}
			}
		}
		bQoSEnforced=false;
		return bQoSEnforced;
	}
 
	private boolean IsLowerPriorityNetworkAvailableOTA()
	{
		String sCurrentSSID = UtilityFuncs.removeEnclosingQuotes(getCurrentSSID(m_context));
		int connectedProfilePriority = GetProfilePriority(sCurrentSSID);
		ArrayList<WifiConfiguration> UserProfileListOTA = IsUserProfilesAvailableOTA(false);
		if (UserProfileListOTA.size() > 0)
		{
			for (int  i = 0; i < UserProfileListOTA.size(); i++)
			{
				  String userProfileSSID = UtilityFuncs.removeEnclosingQuotes(UserProfileListOTA.get(i).SSID); 
				  int profileType = GetUserProfileType(UserProfileListOTA.get(i));
				  int userProfilePriority = GetUserProfilePriority(userProfileSSID, profileType);
				  // A larger priority value counts as lower priority. The first user profile over
				  // the air whose value is greater than the connected one's returns true.
				  if(connectedProfilePriority<userProfilePriority)
				 {
					 MNDLog.i("MNDLOG_JAVA_WIFI","[NWD_1124] IsLowerPriorityNetworkAvailableOTA: There is a lower priority user profile available OTA");
					  return true;
				} 
			}				
		}
		MNDLog.i("MNDLOG_JAVA_WIFI","[NWD_1124] IsLowerPriorityNetworkAvailableOTA: There are no lower priority user profiles available");
		return false;
	}
		  
	private void FilterCarrierSsidsForActiveDataFromScanFilterList(Boolean bIncludeConnectedProfile)
	{
		int nSize = m_listCarrierSSIDs.size();
		String ssid = "";
		WifiManager wifimanager = getWifiManager(m_context);	
		Boolean bFilterSSIDFromScanResult = false;
		int nFilterSSIDFromScanResult = -1;
		String sCurrentSSID = UtilityFuncs.removeEnclosingQuotes(getCurrentSSID(m_context));

		for(int i=0;i<nSize;i++)
		{
			ssid = m_listCarrierSSIDs.get(i);
			Boolean bCurrentProfile = false;
			if (bIncludeConnectedProfile)
			{
				// When the caller includes the connected profile, the current SSID is spared and
				// every other carrier SSID is filtered. Matching ignores case.
				bCurrentProfile = (ssid.compareToIgnoreCase(sCurrentSSID) == 0);
			} 
			else if (SMSIMNDApplication.getFlavor().isFlavorSDK() == false)
			{
				// Outside the SDK flavor every carrier SSID is filtered, the current one included.
				bCurrentProfile = false;
			} 
			else 
			{
				// In the SDK flavor the current SSID is spared only while a lower priority user
				// profile is over the air.
				if ((ssid.compareToIgnoreCase(sCurrentSSID) == 0)&& ( IsLowerPriorityNetworkAvailableOTA()))
				{
					bCurrentProfile = true;
					// This is our current network - do not filter it
					MNDLog.i("MNDLOG_JAVA_WIFI", "[HasActiveData][FilterCarrierSsidsForActiveDataFromScanFilterList][NWD_1124] Do not filter ssid=" + ssid + " from the scan list since it is the current active profile and a lower priority user network exists OTA");
				}				
			}
			if (!bCurrentProfile)
			{
				if (ssid.length() > 0)
				{
					{
						MNDLog.i("MNDLOG_JAVA_WIFI", "[HasActiveData][FilterCarrierSsidsForActiveDataFromScanFilterList] - Filtering " + ssid  + " as " + sCurrentSSID + " Is Actively Streaming Data");
					}
					nFilterSSIDFromScanResult = FilterSSIDFromScan(ssid,false,NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_DATA_RATE);
					// On a -1 result the SSID's BSSIDs stay in both maps.
					if (nFilterSSIDFromScanResult != -1)
					{
						MNDLog.w("MNDLOG_JAVA_WIFI", "[HasActiveData][FilterCarrierSsidsForActiveDataFromScanFilterList] - Filtering " + ssid);
						Collection<String> bssids = m_SSIDBSSIDMap.get(ssid);
						// remove all the BSSIDs from the m_BSSIDListMap
						if (bssids != null)
						{
							Iterator<String> iterator = bssids.iterator();
							while(iterator.hasNext())
							{
								String bssid = iterator.next();
								m_BSSIDListMap.remove(bssid);
							}

							// Each BSSID is dropped from m_BSSIDListMap before the SSID entry
							// goes, so no BSSID is left pointing at a removed SSID.
							m_SSIDBSSIDMap.remove(ssid);
							{
								MNDLog.i("MNDLOG_JAVA_WIFI", "[HasActiveData][FilterCarrierSsidsForActiveDataFromScanFilterList] - Filtering " + ssid + " m_SSIDBSSIDMap still has entries left . Set bFilterSSIDFromScanResult to true");
							}
							bFilterSSIDFromScanResult = true;
						} // if (bssids != null)
					}
					// The flag is set outside this loop and is not cleared per SSID.
					if (bFilterSSIDFromScanResult)
					{
						List<ScanResult> rawnetworklist = getScanResults(wifimanager);
						for( ScanResult  sr:rawnetworklist)
						{
							if (ssid.compareToIgnoreCase(sr.SSID) == 0)
							{
								MNDLog.i("MNDLOG_JAVA_WIFI", "[HasActiveData][FilterCarrierSsidsForActiveDataFromScanFilterList] Sending NETWORK_REMOVED, ssid=" + sr.SSID  + " bssid=" + sr.BSSID);
								int filter_reason;
								filter_reason = 8;
								SendEvent_Network_Removed(sr.SSID,sr.BSSID,filter_reason);
								
							}
						} //  for( ScanResult  sr:rawnetworklist)
					} // if (bFilterSSIDFromScanResult)
				} //  if (ssid.length() > 0)
			} // if bCurrentProfile
		} // for i
	}

	private void stopEulaStamper(final String message) {
		if (m_eulaStamperInstance != null) {
			// The field is cleared before cancel() runs, so a repeated call finds null and cancels
			// nothing a second time.
			final EulaStamper safeEulaStamper = m_eulaStamperInstance;
			m_eulaStamperInstance = null;
			final boolean cancelResult = safeEulaStamper.cancel();
			MNDLog.v("MNDLOG_JAVA_WIFI", message + ", call stopEulaStamper() result = " + cancelResult);
		}
	}

	private void removeProfileOnSbmWISPrTimeout(final String ssid) {

		// Remove SSID's config from User Profile
		final String ssidToFind = '"' + ssid + '"';

		// WifiConfiguration stores plain SSIDs inside double quotes, so the name is quoted before
		// the lookup.
		final WifiConfiguration profileToRemoveDueToWISPrTimeout = FindBySSIDFromUserProfileMap(
				ssidToFind, WifiConfigurationManager.getInstance().getConfiguredNetworks(true));

		if (profileToRemoveDueToWISPrTimeout == null) {
			MNDLog.w("MNDLOG_JAVA_WIFI", "SBM_WISPr_Adapter [removeProfileOnSbmWISPrTimeout]: (SBM WISPr) Failed to find user profile, SSID = " + ssidToFind);
		} else {
			final WifiManager wifimanager = getWifiManager(m_service);
			if (wifimanager == null) {
				MNDLog.w("MNDLOG_JAVA_WIFI", "SBM_WISPr_Adapter [removeProfileOnSbmWISPrTimeout]: (SBM WISPr) wifimanager is null");
			} else if (profileToRemoveDueToWISPrTimeout.networkId < 0) {
				// A negative network id means the profile is not a saved network, so nothing is
				// removed.
				MNDLog.w("MNDLOG_JAVA_WIFI", "SBM_WISPr_Adapter [removeProfileOnSbmWISPrTimeout]: (SBM WISPr) networkId < 0");
			} else {
				MNDLog.v("MNDLOG_JAVA_WIFI", "SBM_WISPr_Adapter [removeProfileOnSbmWISPrTimeout]: (SBM WISPr) BSSID = " + profileToRemoveDueToWISPrTimeout.BSSID + " m_sLastConnectCommandSSID = " + m_sLastConnectCommandSSID + " And nID = " + profileToRemoveDueToWISPrTimeout.networkId + " m_nLastConnectCommandNetworkID = " + m_nLastConnectCommandNetworkID);
				final Boolean bNetworkDisabledOrRemoved = removeNetwork(wifimanager, profileToRemoveDueToWISPrTimeout.networkId, false);

				if (!bNetworkDisabledOrRemoved) {
					MNDLog.v("MNDLOG_JAVA_WIFI", "SBM_WISPr_Adapter [removeProfileOnSbmWISPrTimeout]: (SBM WISPr) Failed to remove BSSID = " + profileToRemoveDueToWISPrTimeout.BSSID + " SSID = " + m_sLastConnectCommandSSID + " NetworkID = " + profileToRemoveDueToWISPrTimeout.networkId);
				} else {
					MNDLog.v("MNDLOG_JAVA_WIFI", "SBM_WISPr_Adapter [removeProfileOnSbmWISPrTimeout]: (SBM WISPr) Executing saveConfiguration()");
					boolean bSuccessInRemoving0001softbankProfile = saveConfiguration(wifimanager);

					MNDLog.i("MNDLOG_JAVA_WIFI","SBM_WISPr_Adapter [removeProfileOnSbmWISPrTimeout]: (SBM WISPr): _USRPROFILESUPPORT :Executing UpdateUserProfilesCache() for Refreshing  Cached User profiles  from  SBM_WISPR_SESSION_STOPPED_ACTION Event handler.");
					// The cached user profiles are refreshed after a successful remove even if
					// saveConfiguration() fails.
					UpdateUserProfilesCache();

					if (!bSuccessInRemoving0001softbankProfile) {
						MNDLog.v("MNDLOG_JAVA_WIFI", "SBM_WISPr_Adapter [removeProfileOnSbmWISPrTimeout]: (SBM WISPr) Failed to saveConfiguration");
					}
				} // if (!bNetworkDisabledOrRemoved)
			} // if (wifimanager == null)
		} // if (profileToRemoveDueToWISPrTimeout == null)
	}


	/**
	 * Filter invalid AP's i.e AP's with invalid BSSID
	 *
	 * @param inList  input raw scan results
	 * @return ArrayList which contains list of valid ScanResult's only
	 *              i.e does not contain wireless routers with invalid BSSIDs
	 */
	private ArrayList<ScanResult> filterInvalidApFromScanResult(List<ScanResult> inList) {
		// Builds a new list in scan order and leaves the input unchanged; capacity is sized for
		// the case where nothing is dropped.
		ArrayList<ScanResult> outList = new ArrayList<ScanResult>(inList.size());

		for( ScanResult  sr:inList)
		{
			if (!isBSSIDInvalid(sr.BSSID)) {
	   			outList.add(sr);
	     	}
	    }
	   return outList;
	}
	/**
	 * Query the HashMap for all SSIDS's which are identified as Boingo 
	 */	
	private Map<String, WagType> GetBoingoSSIDList()
	{
		// Copies under the lock so callers can iterate the result without holding
		// m_WAGssidLookUpLock. Both Boingo types are included.
		Map<String, WagType> boingoSSIDList = new HashMap<String, WagType>();

		synchronized (m_WAGssidLookUpLock) {
			
			for (Map.Entry<String, WagType> entry : m_WAGssidLookUp.entrySet())
			{
				WagType value = entry.getValue();
				if (value == WagType.WAG_TYPE_BOINGO ||  value == WagType.WAG_TYPE_BOINGO_SPRINT)
				{
					boingoSSIDList.put(entry.getKey(), value);
				}
			}
		} 

		return boingoSSIDList;
	}	

	/**
	 * Walks through the Scan Results and interogate to determine if a network supports a Wireless Aggregation Gateway
	 *
	 * @param networklist List of NWDScanResults returned by the WiFi module
	 */
	private void UpdateScanResultsForWAGType(NWDScanResult networklist[])
	{
		// With the post-increment, counts 0 through 8 pass and the call that sees 9 clears the
		// cache and resets to 0. That is one clear per 10 calls.
		synchronized (m_WAGssidLookUpLock) {

			// Clear the cached WAG list on every 10th scan iteration.
			if(m_WagScanIterationCount++ > 8){
				MNDLog.v("MNDLOG_JAVA_WAG_SDK", "Reseting m_WagScanIterationCount and clearing m_WAGssidLookUp");
				m_WAGssidLookUp.clear();
				m_WagScanIterationCount = 0;
			}

			// Secured networks are skipped and never cached. Open SSIDs the SDK rejects are cached
			// as WAG_TYPE_NONE only once Boingo is initialised; before that they are asked about
			// again on every scan.
			for(int n=0; n<networklist.length; n++)
			{
				ScanResult thisScanResult = networklist[n].ScanResult(); 
				String ssidBoingo = thisScanResult.SSID;

				if (!CheckIfOpenNetwork(thisScanResult))
				{
					MNDLog.i("MNDLOG_JAVA_WIFI","WAG_SDK Found SSID:" + ssidBoingo + " with Security Type" + thisScanResult.capabilities);
					continue;
				}

				// Check to see if this ssid is in our Local Cached list
				if (m_WAGssidLookUp.containsKey(ssidBoingo))
				{
					WagType thisWagType = m_WAGssidLookUp.get(ssidBoingo);
					MNDLog.i("MNDLOG_JAVA_WAG_SDK", "WAG_SDK Found SSID:" + ssidBoingo + " in Local Cached list : WAG_TYPE:" + thisWagType);
					// A cached Boingo SSID has its Sprint preference re-evaluated on each scan, so
					// its cached type can switch between BOINGO and BOINGO_SPRINT. A cached NONE
					// leaves the scan result's type untouched.
					if (WagType.WAG_TYPE_NONE != thisWagType)
					{
						if (IsSprintPreferedWAGType(ssidBoingo))
						{
							m_WAGssidLookUp.put(ssidBoingo, WagType.WAG_TYPE_BOINGO_SPRINT);
							networklist[n].setWagType(WagType.WAG_TYPE_BOINGO_SPRINT);
						} 
						else 
						{
							m_WAGssidLookUp.put(ssidBoingo, WagType.WAG_TYPE_BOINGO);
							networklist[n].setWagType(WagType.WAG_TYPE_BOINGO);
						}
					}
					continue;
				}

				// Ask the WAG SDK whether this SSID is a Boingo aggregator network
				if (m_wagWrapper.HasAggregratorNetwork(ssidBoingo, WagType.WAG_TYPE_BOINGO))
				{
					// found a Network from Scan list
					if (IsSprintPreferedWAGType(ssidBoingo))
					{
						m_WAGssidLookUp.put(ssidBoingo, WagType.WAG_TYPE_BOINGO_SPRINT);
						networklist[n].setWagType(WagType.WAG_TYPE_BOINGO_SPRINT);
					} 
					else 
					{
						m_WAGssidLookUp.put(ssidBoingo, WagType.WAG_TYPE_BOINGO);
						networklist[n].setWagType(WagType.WAG_TYPE_BOINGO);
					}
				}
				else if(m_wagWrapper.BoingoInitialised())
				{
					// Cache as non-WAG so the SDK is not asked again until the list is reset
					m_WAGssidLookUp.put(ssidBoingo, WagType.WAG_TYPE_NONE);
				}
			}
		} 
	}

	/**
	 * Only acts on the deferred init flag; other network state changes are ignored here.
	 */
	@Override
	public void SendNetworkStateNotification(NetworkInfo networkInfo) {

		// Deferred from init: call RemoveCarrierProfiles once WiFi reaches CONNECTED state
		if (m_bDeferredRemoveCarrierProfilesOnInit)
		{
			// The flag is cleared on the first notification whatever its state. If that first
			// state is not CONNECTED, RemoveCarrierProfiles is not run from here at all.
			m_bDeferredRemoveCarrierProfilesOnInit = false;
			if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED)
			{
				MNDLog.v("MNDLOG_JAVA_WIFI","[SendNetworkStateNotification][NWD-5253] Executing RemoveCarrierProfiles()");
				RemoveCarrierProfiles();
			}

		}

	}
	/**
	 * Returns a tracking code along with the logged reason: 0 when the check ran or was not
	 * needed, 1 policy settings not ready, 2 analytics disabled, 3 no policy engine, 4 message 107
	 * already queued, 5 operation mode is neither Passive nor Active, 6 Active mode but not
	 * externally connected.
	 */
	private int ExecuteCaptivePortalForPassiveModeAndExternallyConnected(String sSSID,String sBSSID,boolean  bExternallyConnected)
	{
		// Reason and error code for tracking purpose
		int nErrorCode = 0;
		String sReason = "_";
		MNDLog.i("MNDLOG_JAVA_WIFI","[MND_8326] CaptivePortal_Tracking:-ExecuteCaptivePortalForPassiveModeAndExternallyConnected ENTER");
		if(m_policySettingsEngine!=null && m_policySettingsEngine.ArePolicySettingsReady())
		{
			nErrorCode = 0;
			sReason = sReason + "m_policySettingsEngine.ArePolicySettingsReady is true_"; 
		}
		// Readiness is tested before analytics, and the null case comes after both, so a missing
		// engine only reaches code 3 because every earlier test needs a non-null engine.
		if(m_policySettingsEngine!=null && !m_policySettingsEngine.ArePolicySettingsReady())
		{
			nErrorCode = 1;
			sReason = sReason + "m_policySettingsEngine.ArePolicySettingsReady is false_"; 
		}
		else if(m_policySettingsEngine!=null && m_policySettingsEngine.IsAnalyticsEnabled == false)
		{
			nErrorCode = 2;
			sReason = sReason + "m_policySettingsEngine.IsAnalyticsEnabled is false_"; 
		}
		else if (m_policySettingsEngine == null)
		{
			nErrorCode = 3;
			sReason = sReason + "m_policySettingsEngine is null_"; 
		}
		// 107: FORCE_THROUGHPUT_CHECK message
		else if (m_policySettingsEngine!=null && m_handler.hasMessages(107) == false)
		{			
			// Passive mode with analytics keeps the 0 set above. Active mode overrides the 5 from
			// this first test below, so any mode other than these two always ends with 5 and no
			// check.
			boolean bExecuteCaptivePortalCheck = false;			

			// Execute Captive Portal check in Passive mode, or in Active mode when externally connected.
			if(!bExecuteCaptivePortalCheck && m_policySettingsEngine!= null && m_OperationMode.compareToIgnoreCase("Passive") == 0 && m_policySettingsEngine.IsAnalyticsEnabled == true)
			{
				bExecuteCaptivePortalCheck = true;
			}
			else
			{
				nErrorCode = 5;
				sReason = sReason + "m_OperationMode is " + m_OperationMode + "_"; 
				bExecuteCaptivePortalCheck = false;
			}
			// Here the reason text is reset, so earlier reason text is dropped in Active mode.
			if(m_policySettingsEngine!= null && m_OperationMode.compareToIgnoreCase("Active") == 0 && m_policySettingsEngine.IsAnalyticsEnabled == true)
			{
				nErrorCode = 0;
				sReason = "";
				if(bExternallyConnected == false)
				{
					bExecuteCaptivePortalCheck = false;
					nErrorCode = 6;
					sReason = sReason + "Active mode but not externally connected_"; 
				}
				else
				{
					bExecuteCaptivePortalCheck = true;
					sReason = sReason + "Active mode and externally connected_"; 

				}
			}		

			PolicyOverrides po = PolicyOverrides.GetInstance();
			Boolean bCMSuspended = po.getCMSuspended();
			if (bExecuteCaptivePortalCheck)
			{
				
				CSEvent csEvent = new CSEvent(ISEvent.SMEvtMessageType.COMMAND_MSG);
				CSEvent dummy = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
				csEvent.SetCommand("checkcaptiveportal");
				csEvent.SetString("ssid",sSSID);
				csEvent.SetString("bssid",sBSSID);
				csEvent.SetString("source","passivemode");
				MNDLog.i("MNDLOG_JAVA_WIFI","[MND_8326][CaptivePortal_Tracking]:- Executing OnCommand_checkcaptiveportal for Passive mode. bCMSuspended is "+bCMSuspended +", and m_bCheckCaptivePortal is set to "+m_bCheckCaptivePortal );
				// The login start time is recorded only while CM is suspended, and before the
				// check is issued.
				if (bCMSuspended)
					SetLoginStartTime("NetworkInfo.DetailedState.CONNECTED");
				OnCommand_checkcaptiveportal(csEvent,dummy);				
				
				sReason ="Executed OnCommand_checkcaptiveportal for OperationMode("+m_OperationMode+") and bCMSuspended("+bCMSuspended+")";
			}
		}
		else{
			// Only reached with a non-null, ready engine that has analytics on, so here the queued
			// message 107 is the only remaining cause.
			if(m_policySettingsEngine != null && m_handler.hasMessages(107))
			{
				nErrorCode = 4;
				sReason = sReason + "FORCE_THROUGHPUT_CHECK is already  posted and waiting in message queue_"; 
			}

		}
		MNDLog.i("MNDLOG_JAVA_WIFI","[MND_8326][CaptivePortal_Tracking]:-ExecuteCaptivePortalForPassiveModeAndExternallyConnected EXIT ."+"Reason:"+sReason+" nErrorCode is "+nErrorCode);
		return nErrorCode;
	}
}
