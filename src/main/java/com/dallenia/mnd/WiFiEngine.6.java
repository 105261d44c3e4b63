package com.dallenia.mnd;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import com.dallenia.nwd.common.NWDQoSMetricInfo;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.common.WiFiProfileInfo;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps the supplicant-keyed cache of saved networks in step with the system's configured
 * networks, and broadcasts profile additions and removals.
 */
public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler {

	private WiFiProximityManager m_wifiProximityManager;
	
	// list for all configured network with supplicant id
	Map<Integer, WifiConfiguration> m_listsavedwificonfiguration;
	 
	private boolean m_bNWDRequstToDisConnectInProgress;
	private Object m_carrierProfilesIntentLock;
	Map<String, WiFiProfilePolicyData> m_mapNWDProfilesPolicyDataMap;//Holds policy data of NWD profiles
	private int m_nHighestPriority;//Caches the value of the highest priority on the system
	private int m_nPrevHighestPriority;//holds the previous Highest Priority. Would be used to  evaluate if priority has changed or no.
	
	private BlacklistEngine m_blacklistEngine;
	
	private void UpdateUserProfilesCache(){
		
		if(m_listsavedwificonfiguration == null){
			MNDLog.w("MNDLOG_JAVA_WIFI", "UpdateUserProfilesCache(): m_listsavedwificonfiguration is null!");
			return;
		}
		
		List<WifiConfiguration> listwificonfiguration = WifiConfigurationManager.getInstance().getConfiguredNetworks(true);
		
		// SSIDs present in exactly one of the current list and the cache. For example, current
		// {A,B} and cached {B,C} leave {A,C}.
		Collection<String> uniqueSSIDs = new HashSet<String>();
		// Iterate through list of "current" configurations. And build
		// a collection of SSIDs in those current configurations.
		synchronized(listwificonfiguration){	
			for (WifiConfiguration currentWifiConfig : listwificonfiguration) {		
				uniqueSSIDs.add(currentWifiConfig.SSID);
			}
		}
		
		// Iterate through the list of cached configurations. If an SSID
		// from this cached list appears in the collection of 
		// SSIDs *from* the current configurations, remove it. If not,
		// add it.
		synchronized(m_listsavedwificonfiguration){
			for (WifiConfiguration cachedWifiConfig : m_listsavedwificonfiguration.values()) {
				
				if (uniqueSSIDs.contains(cachedWifiConfig.SSID) == true) {
					uniqueSSIDs.remove(cachedWifiConfig.SSID);
				} else {
					uniqueSSIDs.add(cachedWifiConfig.SSID);
				}
			}
		}
		
		MNDLog.v("MNDLOG_JAVA_WIFI", "UpdateUserProfilesCache(): uniqueSSIDs = " + uniqueSSIDs.toString());
		
		//Print current SSID list from profiles and current NWD cache.
		PrintCurrentListFromProfile(listwificonfiguration);
		PrintCurrentCachedList();
		
		// Go through the collection of SSIDs and decide what to do for each one.
		for (String uniqueSSID : uniqueSSIDs) {
			MNDLog.v("MNDLOG_JAVA_WIFI", "UpdateUserProfilesCache(): uniqueSSID: " + uniqueSSID);
			
			// networkId -1 means the SSID is not in the current configurations
			WifiConfiguration currentWiFiConfiguration = FindBySSIDFromUserProfileMap(uniqueSSID,listwificonfiguration);
			
			// An SSID is handled if it is missing from the current list, or if user profile mode
			// is on and it is a user profile that is not of type P2M_USER_PROFILE.
			if(currentWiFiConfiguration.networkId == -1 ||
						(IsUserProfileModeEnabled() == true
							&& IsUserProfile(uniqueSSID) == true
							&& GetUserProfileType(currentWiFiConfiguration) != NetWiseConstants.ProfileType.P2M_USER_PROFILE.ordinal())){
				
				// Passing null instead of the current list gives the cached entry, which also has
				// networkId -1 when absent.
				WifiConfiguration cachedWiFiConfiguration = FindBySSIDFromUserProfileMap(uniqueSSID,null);
				
				boolean bProfileAdded = false;
				if(currentWiFiConfiguration.networkId == -1){
					if(cachedWiFiConfiguration.networkId != -1){
						
						MNDLog.i("MNDLOG_JAVA_WIFI", "UpdateUserProfilesCache(): Removing SSID " + uniqueSSID + " from NWD cache");
						synchronized(m_listsavedwificonfiguration){
							// The cache is keyed by networkId, so removal uses the cached entry's
							// id rather than the SSID.
							m_listsavedwificonfiguration.remove(cachedWiFiConfiguration.networkId);
							
							bProfileAdded = false;							
						}
					} else {
						MNDLog.v("MNDLOG_JAVA_WIFI", "UpdateUserProfilesCache(): " + uniqueSSID + " does not exist in the current configurations as well the cache.");
						continue;
					}
				} else {
					if(cachedWiFiConfiguration.networkId == -1){
					
						MNDLog.i("MNDLOG_JAVA_WIFI", "UpdateUserProfilesCache(), Adding " + uniqueSSID + " to NWD cache.");
						synchronized(m_listsavedwificonfiguration){
							m_listsavedwificonfiguration.put(currentWiFiConfiguration.networkId, currentWiFiConfiguration);
							
							bProfileAdded = true;
						}
						
						// Message 22 is posted after 3 s on every addition, even when one is
						// already pending.
						m_handler.sendEmptyMessageDelayed(22,3000);
					} else {
						MNDLog.v("MNDLOG_JAVA_WIFI", "UpdateUserProfilesCache(): " + uniqueSSID + " is already cached.");
						continue;
					}
				}
				
				//send nwd event as needed
				String sModifiedSSID = UtilityFuncs.removeEnclosingQuotes((bProfileAdded) ? currentWiFiConfiguration.SSID : cachedWiFiConfiguration.SSID);
				
				String sSSID = "\"" + sModifiedSSID + "\"";
				
				if(IsSendEventAllowedForSSID(sModifiedSSID, NetWiseConstants.CredentialType.CR_POST_WIFI_CREDENTIALS_API, true) == true){
					
					CSEvent nwdEvent = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
					nwdEvent.SetFromJava();
					nwdEvent.SetModule("smwifi");
					nwdEvent.SetSourcingModule("smwifi");
					nwdEvent.SetOriginalModule("smwifi");
					
					if(IsActiveModeEnabled() == false){
						nwdEvent.SetCommand("unknown");
					} else {
						nwdEvent.SetCommand((bProfileAdded) ? "profileadded" : "profileremoved");
						
					}
					nwdEvent.SetString("ssid", sModifiedSSID);
					nwdEvent.SetInt("networkid", (bProfileAdded) ? currentWiFiConfiguration.networkId : cachedWiFiConfiguration.networkId);
					nwdEvent.SetInt("profiletype", (bProfileAdded) ? GetUserProfileType(currentWiFiConfiguration) : GetUserProfileType(cachedWiFiConfiguration));
					nwdEvent.SetInt("profilestatus", (bProfileAdded) ? currentWiFiConfiguration.status : cachedWiFiConfiguration.status);
					if(bProfileAdded == true){
						nwdEvent.SetBool("enableforcedpassivemode", IsAvailableOTA(sModifiedSSID,""));
						nwdEvent.SetBool("blacklisted", m_blacklistEngine.IsAccessPointBlacklisted(sModifiedSSID));
					}
					nwdEvent.SetError(0);
					SendEvent(nwdEvent);
				}
					
				// Collapses several additions in one pass into a single pending message 114, sent
				// 2 s after the first.
				if(!m_handler.hasMessages(114) &&	bProfileAdded){ //Posting TRACK_PROFILE_ADDED_TO_CONFIG_STORE_EVENT only if not already pending
					MNDLog.v("MNDLOG_JAVA_WIFI", "UpdateUserProfilesCache(): Posting TRACK_PROFILE_ADDED_TO_CONFIG_STORE_EVENT with 2s delay");
					m_handler.sendEmptyMessageDelayed(114, 2000L);
				}
				
				MNDLog.v("MNDLOG_JAVA_WIFI","UpdateUserProfilesCache(): [0]m_nPrevHighestPriority: "+m_nPrevHighestPriority+", m_nHighestPriority: "+ m_nHighestPriority);
				// The old value must be saved before the highest priority is recomputed, so a
				// later comparison can tell whether it changed.
				m_nPrevHighestPriority = m_nHighestPriority;
				m_nHighestPriority = GetHighestPriority(getWifiManager(m_service));
				MNDLog.v("MNDLOG_JAVA_WIFI","UpdateUserProfilesCache(): [1]m_nPrevHighestPriority: "+m_nPrevHighestPriority+", m_nHighestPriority: "+ m_nHighestPriority);
				
				// Without a service, no toast or broadcast is sent, but the cache change and the
				// priority update above still apply.
				if(m_service!=null){
					String message = "Removing user profile "+sModifiedSSID+" from NWD Cache";
					if(bProfileAdded){
						message = "Adding user profile "+sModifiedSSID+" to NWD Cache";
					}
					m_service.ToastMessage(message, 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
					
					//Send whatever profile data we can gather about this profile
					WiFiProfileInfo thisProfileInfo=new WiFiProfileInfo(sModifiedSSID);
					// A removal broadcasts only the SSID. An addition takes its details from the
					// first policy entry whose type matches this config's profile type.
					if(bProfileAdded){
						Iterator<WiFiProfilePolicyData> iterPolicyProfile=m_mapNWDProfilesPolicyDataMap.values().iterator();
						while(iterPolicyProfile.hasNext()){//iterate the whole map of policy profiles
							WiFiProfilePolicyData thisProfileData=iterPolicyProfile.next();
							// getProfileType() must be a valid ProfileType ordinal, otherwise
							// values()[...] throws ArrayIndexOutOfBoundsException.
							NetWiseConstants.ProfileType thisProfileType=NetWiseConstants.ProfileType.values()[thisProfileData.getProfileType()];
							if(thisProfileType.ordinal()==GetUserProfileType(currentWiFiConfiguration)){
								//If profile type is available, we are assured of obtaining this fresh profile's details
								thisProfileInfo=new WiFiProfileInfo(sModifiedSSID, thisProfileType, thisProfileData.getProfilePriority(), thisProfileData.getRssiToConnect(), thisProfileData.getRssiToDisconnect(), thisProfileData.getSecurityType());
								//Only the first matching profile is used
								break;
							}
						}
					}
					Intent intent = new Intent();
					intent.setAction("com.dallenia.netwise.USERPROFILE_CACHE_MODIFIED");
					intent.putExtra("com.dallenia.netwise.extra.USERPROFILE_ADDED_TO_CACHE", bProfileAdded);
					intent.putExtra("com.dallenia.netwise.extra.USERPROFILE", thisProfileInfo);//Update intent with any profile info
					intent.putExtra("magicword", "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");
					UtilityFuncs.SendBroadcast(m_service, intent);
				}
			}
		}
		
		// Repopulate the user profiles cache
		RepopulateUserProfilesCache();
		
		PrintCurrentListFromProfile(listwificonfiguration);
		PrintCurrentCachedList();
	}
	
	/**
	 * True while the session-in-progress timer (message 109) is still pending.
	 */
	private Boolean IsBoingoSessionInProgress()	{
		// 109: BOINGO_SESSION_IN_PROGRESS timer message
		return (m_handler.hasMessages(109)) ? true : false;
	}
	
	//Boingo SDK Initialize/Shutdown Status Callback
	public void UpdateBoingSDKStatusCallBack(Intent intent) {
		// getAction() must not be null here, or equals() throws.
		if (intent.getAction().equals("com.dallenia.wagsdk.ACTION_INIT")) {
			MNDLog.i("MNDLOG_JAVA_WIFI", "[Boingo_JIT_Tracking] Handling WAGConstants.WAGActions.ACTION_INIT intent");
			// After init, the timer is cleared only if the device is still in hotspot proximity.
			// If proximity was lost meanwhile, the timer is left to expire.
			if (IsBoingoSessionInProgress()) {
				if (m_wifiProximityManager.IsInHotspotProximity() == false) {
					MNDLog.i("MNDLOG_JAVA_WIFI", "[Boingo_JIT_Tracking] Proximity State Flipping [Out] by the time initialization is complete. Allowing BOINGO_SESSION_IN_PROGRESS  Timer to continue");
				} else {
					MNDLog.i("MNDLOG_JAVA_WIFI", "[Boingo_JIT_Tracking] Removing BOINGO_SESSION_IN_PROGRESS as WAGConstants.WAGActions.ACTION_INIT completed");
					m_handler.removeMessages(109);
				}
			}
		}
		if (intent.getAction().equals("com.dallenia.wagsdk.ACTION_SHUTDOWN")) {
			MNDLog.i("MNDLOG_JAVA_WIFI", "[Boingo_JIT_Tracking] Handling WAGConstants.WAGActions.ACTION_SHUTDOWN intent");
			// After shutdown, the timer is cleared only if the device is out of proximity. If
			// proximity returned meanwhile, it keeps running.
			if (IsBoingoSessionInProgress()) {
				if (m_wifiProximityManager.IsInHotspotProximity() == true) {
					MNDLog.i("MNDLOG_JAVA_WIFI", "[Boingo_JIT_Tracking] Proximity State Flipping [IN] by the time shutdown is complete");
				} else {
					MNDLog.i("MNDLOG_JAVA_WIFI", "[Boingo_JIT_Tracking] Removing BOINGO_SESSION_IN_PROGRESS as WAGConstants.WAGActions.ACTION_SHUTDOWN completed");
					m_handler.removeMessages(109);	
				}
			}
		}
		
	}
	
	private void PrintCurrentListFromProfile(List<WifiConfiguration> listwificonfiguration) {
		 // Null and empty lists both log a single line and print nothing.
		 if(listwificonfiguration == null || listwificonfiguration.isEmpty()){
			 MNDLog.i("MNDLOG_JAVA_WIFI", "PrintCurrentListFromProfile(), listwificonfiguration is either null or empty");
			 return;
		 }else {
			 String ssidlist = "";
			 synchronized(listwificonfiguration){
				 for (WifiConfiguration thisWiFiConfiguration : listwificonfiguration){
					 
					 
					 // Null entries are skipped so one bad entry does not end the listing.
					 if(thisWiFiConfiguration == null){
						  continue;
					 }
					 ssidlist  = ssidlist + thisWiFiConfiguration.SSID + " ";
					 
					 	
				 }
			 }
			 MNDLog.i("MNDLOG_JAVA_WIFI", "_USRPROFILESUPPORT:- Printing current SSID's = "+ssidlist);
		 }
		 
	}
	
	private void PrintCurrentCachedList() {
		 // Reads the field directly, so a null cache is logged rather than thrown.
		 if(m_listsavedwificonfiguration == null || m_listsavedwificonfiguration.isEmpty()){
			 MNDLog.i("MNDLOG_JAVA_WIFI", "PrintCurrentCachedList(), m_listsavedwificonfiguration is either null or empty");
			 return;
		 } else {
			 String ssidlist = "";
			 synchronized(m_listsavedwificonfiguration){
				 for (WifiConfiguration thisWiFiConfiguration : m_listsavedwificonfiguration.values()){
					 
					 
					 if(thisWiFiConfiguration == null){
						  continue;
					 }
					 ssidlist  = ssidlist + thisWiFiConfiguration.SSID + " ";
					 
					 
				 }
			 }
			 
			 MNDLog.i("MNDLOG_JAVA_WIFI", "_USRPROFILESUPPORT:- Printing cached SSID's = "+ssidlist);
		 }
	}
	
	/**
	 * Broadcasts the whitelist request under the same lock as blacklist requests, so the two
	 * requests are never built at the same time. Always returns false.
	 */
	private Boolean WhiteListProfile(String ssid,String bssid,int nReason, boolean bRemoveAllSameSSIDRecords){
		Boolean bRetVal=false;
		synchronized(m_carrierProfilesIntentLock){
			Intent whitelistintent = new Intent();
			whitelistintent.setAction("com.dallenia.netwise.REQUEST_NWD_WHITELIST");
			whitelistintent.putExtra("ssid", ssid);
			whitelistintent.putExtra("bssid", bssid);
			whitelistintent.putExtra("reason", nReason);
			whitelistintent.putExtra("removeAllSameSSIDRecords", bRemoveAllSameSSIDRecords);
			UtilityFuncs.SendBroadcast(m_service,whitelistintent);
			MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_6801][BlackListProfiles....Threshold] Sending  REQUEST_NWD_WHITELIST intent");
		}
		
		return bRetVal;
	}
	/**
	 * Sends a blacklist request unless the user excluded this SSID/BSSID from QoS. Always returns
	 * false, whether or not a request was sent.
	 */
	private Boolean BlackListProfile(String ssid,String bssid,int reason){
		Boolean bRetVal=false;
		Boolean  bIsExcludedFromQoSByUser=false;
		synchronized(m_carrierProfilesIntentLock){
		// The user may override the blacklisting decision
		if(m_blacklistEngine.IsExcludedFromQoSByUser(ssid,bssid) != true){
			NWDQoSMetricInfo.NWDQoSMetricType MetricType=NWDQoSMetricInfo.NWDQoSMetricType.UNKNOWN;
			Intent blacklistintent = new Intent();
			blacklistintent.setAction("com.dallenia.netwise.REQUEST_NWD_BLACKLIST");
			blacklistintent.putExtra("ssid", ssid);
			blacklistintent.putExtra("bssid", bssid);
			blacklistintent.putExtra("reason", reason);
			
			// Reason codes not listed below are sent with metric type UNKNOWN.
			if(reason== NWDQoSMetricInfo.NWDQoSMetricResponseCode.RESPONSECODE_RSSI_BELOW_DISCONNECT_THRESHOLD.ordinal()){
				MetricType= NWDQoSMetricInfo.NWDQoSMetricType.NWDQoSMetricType_RSSI_BELOW_DISCONNECT_THRESHOLD;
			}
			else if(reason== NWDQoSMetricInfo.NWDQoSMetricResponseCode.RESPONSECODE_PROFILE_RE_BLACKLISTED.ordinal()){
				MetricType= NWDQoSMetricInfo.NWDQoSMetricType.NWDQoSMetricType_PROFILE_RE_BLACKLISTED;
			}
			else if(reason==NWDQoSMetricInfo.NWDQoSMetricResponseCode.RESPONSECODE_USER_REMOVED_CARRIER_PROFILE.ordinal()){
				MetricType= NWDQoSMetricInfo.NWDQoSMetricType.NWDQoSMetricType_USER_REMOVED_CARRIER_PROFILE;
			}
			else if(reason==NWDQoSMetricInfo.NWDQoSMetricResponseCode.RESPONSECODE_BOINGO_SESSION_MAXED_OUT.ordinal()){
				MetricType= NWDQoSMetricInfo.NWDQoSMetricType.NWDQoSMetricType_BOINGO_SESSION_MAXED_OUT;
			}
			else if(reason==NWDQoSMetricInfo.NWDQoSMetricResponseCode.RESPONSECODE_BOINGO_STOP_CONNECTION_RETRIES.ordinal()){
				MetricType= NWDQoSMetricInfo.NWDQoSMetricType.NWDQoSMetricType_BOINGO_STOP_CONNECTION_RETRIES;
			}
			else if(reason==NWDQoSMetricInfo.NWDQoSMetricResponseCode.RESPONSECODE_SMART_NETWORK_SWITCH.ordinal()){
				MetricType= NWDQoSMetricInfo.NWDQoSMetricType.NWDQoSMetricType_SMART_NETWORK_SWITCH;
			}
		
			// The metric type travels as an ordinal, so the receiver must use the same enum order.
			blacklistintent.putExtra("metrictype",MetricType.ordinal());
			UtilityFuncs.SendBroadcast(m_service,blacklistintent);
			MNDLog.w("MNDLOG_JAVA_WIFI","[MND_6801][BlackListProfiles....Threshold] SSID:"+ssid+" is blacklisted for for reasoncode:"+reason+",metrictype:"+MetricType.name()+" .Sending  REQUEST_NWD_BLACKLIST intent to QoSEngine");
		} else{
			MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_6801][BlackListProfiles....Threshold] SSID:"+ssid+" is excused from blacklisting by user");
		}
		
		}
		
		
		return bRetVal;
		
	}
	
	private ArrayList<String> RemoveCarrierProfilesAndBlacklist(String ssid,String bssid){
		
		MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_1275] Executing RemoveCarrierProfiles SourceID 11");
		MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_6810] ENTER  RemoveCarrierProfilesAndBlacklist for "+ssid+" And "+bssid);
		Boolean bExecuteProfileBlacklisting=false;
		// Carrier profiles are removed before any check, so they are removed even when the
		// disconnect was requested by NWD.
		ArrayList<String> removedProfilesList = RemoveCarrierProfiles();
		
		Boolean bNWDRequestedOperation = false;

		String s_SSID=ssid;
		String sBSSID=bssid;
		// The NWD disconnect flag is consumed here. Only the first call after a requested
		// disconnect sees it.
		if(m_bNWDRequstToDisConnectInProgress){
			bNWDRequestedOperation= m_bNWDRequstToDisConnectInProgress;
			m_bNWDRequstToDisConnectInProgress=false;
			MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_6801]  RemoveCarrierProfilesAndBlacklist , Reset m_bNWDRequstToDisConnectInProgress to false ");
		}else if(IsCarrierNetwork(s_SSID)){
			
			// A null or empty SSID never marks blacklisting on this path.
			if(s_SSID!=null && s_SSID.length() > 0){
				bExecuteProfileBlacklisting=true;
			}
			// A carrier SSID that is already blacklisted is not processed further.
			if(m_blacklistEngine.IsAccessPointBlacklisted(s_SSID)){
				bExecuteProfileBlacklisting=false;
				MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_6801][RemoveCarrierProfilesAndBlacklist] "+s_SSID+" Is  a carrier Profile , Already Blacklisted");
				
			}else {
				// This applies only when the network relies on API credentials and none are
				// populated. The SSID is then filtered from scans and each visible BSSID of it is
				// reported removed with code 14.
				if( NetworkUsesAPIProvidedCredentials(s_SSID) && IsCredentialsPopulated(NetWiseConstants.CredentialType.CR_POST_WIFI_CREDENTIALS_API) != true){
					MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_6801][RemoveCarrierProfilesAndBlacklist] SendEvent_Network_Removed !!!!");
					FilterSSIDFromScan(s_SSID,false,NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NO_API_CREDENTIALS);
					
					//Send Network Removed only for the SSID, the BSSIDs which belong to that SSID
					WifiManager wifimanager=getWifiManager(m_service);
					if (wifimanager != null) {
						List<ScanResult> rawnetworklist=getScanResults(wifimanager);
						for(ScanResult sr : rawnetworklist) {
							// SSIDs are compared ignoring case.
							if(s_SSID.compareToIgnoreCase(sr.SSID)==0)
							{
								MNDLog.v("MNDLOG_JAVA_WIFI","[NWD-1325][RemoveCarrierProfilesAndBlacklist] - s_SSID = "+s_SSID+" sr.SSID = "+sr.SSID +" sr.BSSID = "+sr.BSSID);
								SendEvent_Network_Removed(s_SSID, sr.BSSID , 14);
							}
						}
					}
				}
				// Null or empty means RemoveCarrierProfiles found no carrier profile in the store.
				if(removedProfilesList == null  || removedProfilesList.size() <= 0 ){//check if we really have removed a carrier here
					bExecuteProfileBlacklisting=true;
					MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_6801][RemoveCarrierProfilesAndBlacklist] "+s_SSID+" Is  a carrier Profile , But no actual profile found in Android Profile Store !!!!");
				} else {
					bExecuteProfileBlacklisting=false;
					MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_6801][RemoveCarrierProfilesAndBlacklist] "+s_SSID+" Is  a carrier Profile and NWD Removed the Profiles ....");
				}
			}
		} else{
			
			if(bNWDRequestedOperation){
				// Do NOT blacklist for this disconnect request
				bExecuteProfileBlacklisting=false;
				MNDLog.v("MNDLOG_JAVA_WIFI","[MND_6801][HandleMessage:DISCONNECTED] "+s_SSID+" Blacklisting Not required for NWD requested Disconnect Operation " );
			}
			else{
				bExecuteProfileBlacklisting =false;
				MNDLog.v("MNDLOG_JAVA_WIFI","[MND_6801][HandleMessage:DISCONNECTED] "+s_SSID+" Not a carrier Profile");
			}
		}
		
		// Profile blacklisting is not executed from here
		bExecuteProfileBlacklisting=false;
		if(bExecuteProfileBlacklisting){
			MNDLog.v("MNDLOG_JAVA_WIFI","[MND_6801][HandleMessage:DISCONNECTED] Executing 'BlackListProfile' for " +s_SSID+ " profile");
			BlackListProfile(s_SSID, sBSSID, NWDQoSMetricInfo.NWDQoSMetricResponseCode.RESPONSECODE_USER_REMOVED_CARRIER_PROFILE.ordinal());
		}
		
		MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_6801] EXIT  RemoveCarrierProfilesAndBlacklist. ExecuteProfileBlacklisting:"+bExecuteProfileBlacklisting); 
		// May be null or empty when no carrier profile was removed.
		return removedProfilesList;
	}
	
}
