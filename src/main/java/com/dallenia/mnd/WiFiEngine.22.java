package com.dallenia.mnd;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import java.util.List;
import java.util.Map;

/**
 * Handles the WiFi scan and profile commands, relaying results and radio state as events.
 */
public class WiFiEngine extends ConnectivityEngine
		implements HttpRedirectChecker.ResultHandler {
	/**
	 * Last network reported as connected, kept apart from the last network a connect command
	 * targeted.
	 */
	private String m_sLastConnectedSSID;
	private String m_sLastConnectedBSSID;

	private String m_sLastConnectCommandSSID;
	private String m_sLastConnectCommandBSSID;
	private int m_nLastConnectCommandNetworkID;

	/**
	 * Active mode ignores set-profile commands while this is false.
	 */
	private Boolean m_bDeviceSelected;
	/**
	 * Set-profile commands held while WiFi is off, one per SSID.
	 */
	Map<String, ISEvent> m_SetProfileCommandMap;
	/**
	 * Carrier profile commands recorded in active mode, one per SSID.
	 */
	Map<String, ISEvent>m_SetCarrierProfileMgmtWhenLocDisabled;
	private ConnectionAnalytics m_ConnectionAnalytics;

	/**
	 * With the radio off no scan runs; instead a powernotify reporting power on and radio off is
	 * sent so the requester learns the radio state.
	 */
	@Override
	public void OnCommand_scan(ISEvent command, ISEvent response) {
		WifiManager wifimanager = getWifiManager(m_service);
		if (wifimanager.isWifiEnabled()) {
			OnCommand_scan_helper();
		} else {
			MNDLog.v("MNDLOG_JAVA_WIFI",
					"_MND_2543_  Skipping Executing wifimanager.startScan() from OnCommand_scan_helper as wifimanager.isWifiEnabled() returns false");
			CSEvent powernotify = new CSEvent(
					ISEvent.SMEvtMessageType.RESPONSE_MSG);
			powernotify.SetFromJava();
			powernotify.SetModule("smwifi");
			powernotify.SetSourcingModule("smwifi");
			powernotify.SetOriginalModule("smwifi");
			powernotify.SetCommand("powernotify");
			powernotify.SetBool("poweron", true);
			powernotify.SetBool("powerquerysuccess",
					true);
			powernotify.SetBool("radioon", false);
			powernotify.SetBool("radiostateknown",
					true);
			powernotify.SetError(0);
			MNDLog.i("MNDLOG_JAVA_WIFI",
					"[MNDPM][SMEVENT][case WifiManager.WIFI_STATE_DISABLED] Executing SendEvent for command = "
							+ powernotify.GetCommand()
							+ " ,radioon = false");
			SendEvent(powernotify);
		}
	} // end function

	public void OnCommand_setprofiles(ISEvent command, ISEvent response) {
		if (m_service == null) {
			MNDLog.e("MNDLOG_JAVA_WIFI",
					"_USRPROFILESUPPORT:- OnCommand_setprofiles() m_service == null");
		} else {
			PrintConfiguredNetworks("OnCommand_setprofiles");
			String strOpmode;
			int nProfiletype = NetWiseConstants.ProfileType.UNKNOWN_PROFILE_TYPE
					.ordinal();
			MNDLog.v("MNDLOG_JAVA_WIFI", "_USRPROFILESUPPORT:- entered setprofiles");
			if (m_OperationMode.compareToIgnoreCase("Passive") == 0) {

				strOpmode = "Passive";
				{
					// Passive mode stamps profiletype 1 on the command itself before it reaches
					// OnCommand_connect.
					nProfiletype = 1;

					WifiManager wifimanager = getWifiManager(m_service);
					if (wifimanager != null) {
						// Passive mode stores profiles only for these flavors; every other flavor
						// just logs and skips.
						if(SMSIMNDApplication.getFlavor().isFlavorOfSprintFamily()
								|| SMSIMNDApplication.getFlavor().isFlavorSDK()
								|| SMSIMNDApplication.getFlavor().isFlavorOfClaroFamily()) {
							// With CM suspended the profile is dropped outright, not queued for
							// later.
							if (PolicyOverrides.GetInstance().getCMSuspended()) {
								MNDLog.v("MNDLOG_JAVA_WIFI", "[OnCommand_setprofiles][MND_8424] Do not add carrier profiles if CM is disabled. Ignoring "
										+ command.GetString("ssid") );
							}
							else{
		                        // While WiFi is off, a copy of the command is held keyed by SSID,
		                        // so a later command for the same SSID replaces the earlier one.
		                        if (wifimanager.isWifiEnabled() == false) {
		                        	// keep the command until WiFi is enabled
		                        	CSEvent setprofilecommand = new CSEvent(
		                        			ISEvent.SMEvtMessageType.COMMAND_MSG);
		                        	setprofilecommand.Copy((CSEvent) command, true);
		                        	m_SetProfileCommandMap
		                        	.put(command
		                        			.GetString("ssid"),
		                        			setprofilecommand);
		                        } else {
		                        	command.SetInt(
		                        			"profiletype",
		                        			(int) nProfiletype);
		                        	MNDLog.v("MND_JAVA_WIFI", "WiFi Passive Mode:"
		                        			+ '\n'
		                        			+ "Adding MND profile: "
		                        			+ command.GetString("ssid"));
		                        	OnCommand_connect(command, response);
		                        	MNDLog.v("MNDLOG_JAVA_WIFI",
		                        			"OnCommand_setprofiles:- Executing saveConfiguration() ");
		                        	// The configuration is saved after the connect so the added
		                        	// profile persists.
		                        	saveConfiguration(wifimanager);
		                        }
								// This runs whether the profile was applied or only queued; SSIDs
								// that are empty or contain parentheses are left out of the shared
								// preference.
								String sSSID= command.GetString("ssid");
								if(!sSSID.isEmpty() && !sSSID.contains("(") && !sSSID.contains(")") ){
									MNDLog.v("MNDLOG_JAVA_WIFI","[MND_8326][PASSIVE][ApplyAPIChanges][UpdateCarrierProfilesSharedPref] Executing UpdateCarrierProfilesSharedPref for "+ sSSID);
									UpdateCarrierProfilesSharedPref(sSSID);
								}
							}
						}
						else{
							MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_setprofiles:-[SBM] Skipping saving of profile ");
						}
					} else {
						MNDLog.e("MNDLOG_JAVA_WIFI",
								"_USRPROFILESUPPORT:- getSystemService(Context.WIFI_SERVICE) returned null");
					}

				}

			} // passive mode
			else { // active mode
				strOpmode = "Active";


				// Carrier profile commands are recorded here before the device-selected check
				// below, so they are kept even when the rest of the command is ignored.
				if (enableCarrierProfileMgmtWhenLocDisabled()) {
					String sProfiletype = command
							.GetString("profiletype");
					String sSSID= command.GetString("ssid");
					// Integer.parseInt throws NumberFormatException for null as well as for bad
					// text, so a missing profiletype leaves the UNKNOWN ordinal in place and the
					// command is not treated as a carrier profile.
					try {
						nProfiletype = Integer.parseInt(sProfiletype);
					} catch (NumberFormatException nfe) {
						MNDLog.e("MND_JAVA_WIFI",
								"NumberFormatException occurred trying to convert the profile type value to an Integer.");
					}
			
					if (nProfiletype == NetWiseConstants.ProfileType.CARRIER_PROFILE
							.ordinal()) {
						CSEvent carrierprofilecommand = new CSEvent(
								ISEvent.SMEvtMessageType.COMMAND_MSG);
						carrierprofilecommand.Copy((CSEvent) command, true);
						m_SetCarrierProfileMgmtWhenLocDisabled
						.put(command
								.GetString("ssid"),
								carrierprofilecommand);
						MNDLog.i("MNDLOG_JAVA_WIFI","[NWD-453] CarrierProfileMgmtWhenLocDisabled"
								+ " Setting Carrier Profile with ssid: " + sSSID);
					}
					else{
						MNDLog.i("MNDLOG_JAVA_WIFI","[NWD-453] CarrierProfileMgmtWhenLocDisabled"
								+ " NOT CARRIER PROFILE ssid: " + sSSID);
					}
					
				}
				// Returning here skips the exit log below.
				if (!m_bDeviceSelected) {
					MNDLog.v("MND_JAVA_WIFI",
							"Ignoring 'SetProfiles' for mixed mode, as device is not selected.  SSID = "
									+ command
											.GetString("ssid"));
					
					// ignore connect command
					return;
				} else if (IsUserProfileModeEnabled()) {
					boolean bFoundConfiguredNewtork = false;
					// check profile type

					String sProfiletype = command
							.GetString("profiletype");
					try {
						nProfiletype = Integer.parseInt(sProfiletype);
					} catch (NumberFormatException nfe) {
						MNDLog.e("MND_JAVA_WIFI",
								"NumberFormatException occurred trying to convert the profile type value to an Integer.");
					}

					int nErrorCode = 0;
					String strerror;


					// Any type other than the four user profile types, including an unparsable or
					// missing one, is skipped, yet the response still carries error code 0 with
					// only the error string explaining why.
					if (nProfiletype != NetWiseConstants.ProfileType.USER_PROFILE
							.ordinal()
							&& nProfiletype != NetWiseConstants.ProfileType.USER_PROFILE_OPEN
									.ordinal()
							&& nProfiletype != NetWiseConstants.ProfileType.USER_PROFILE_SECURED
									.ordinal()
							&& nProfiletype != NetWiseConstants.ProfileType.P2M_USER_PROFILE
									.ordinal()) {
						strerror = "Skipping this operation as profile type is policy";
						response.SetError(nErrorCode);
						response.SetErrorString(strerror);
						MNDLog.i("MNDLOG_JAVA_WIFI",
								"_USRPROFILESUPPORT:- Connect operation for user profile status,  ErrorCode :- "
										+ nErrorCode + ", ErrorString "
										+ strerror);
					} else {
						// connect event

						String ssid = command
								.GetString("ssid");
						String ssidtocmopare = '"' + ssid + '"'; // for example
																	// "mytest" with
																	// double quotes

						String bssid = command
								.GetString("bssid");
						// A null BSSID becomes an empty string so the BSSID checks, the connect
						// command and the log lines never see null.
						if (bssid == null) {
							bssid = "";
						}

						// The last connect command is recorded before the lookup, so its network
						// ID stays -1 even when a configured network is found.
						int nNetworkID = -1;
						m_nLastConnectCommandNetworkID = nNetworkID;
						m_sLastConnectCommandSSID = ssid;
						m_sLastConnectCommandBSSID = bssid;

						List<WifiConfiguration> networklist = null;
						WifiManager wifimanager = getWifiManager(m_service);
						if (wifimanager != null) {
							// Make sure we have profile in our configured list
							// before attempting connection.
							networklist = getConfiguredNetworks(wifimanager);
							if (networklist != null) {
								MNDLog.i("MNDLOG_JAVA_WIFI",
										"_USRPROFILESUPPORT:- networklist.size() = "
												+ networklist.size());
								// The first configured network whose quoted SSID matches wins;
								// later duplicates are ignored.
								for (int n = 0; n < networklist.size(); n++) {

									if (ssidtocmopare
											.contentEquals(networklist.get(n).SSID)) {
										nNetworkID = networklist.get(n).networkId;
										bFoundConfiguredNewtork = true;
										break;
									}
								}
							} else {
								MNDLog.e("MNDLOG_JAVA_WIFI",
										"_USRPROFILESUPPORT:- getConfiguredNetworks() returned null");
							}
						} else {
							MNDLog.e("MNDLOG_JAVA_WIFI",
									"_USRPROFILESUPPORT:- getSystemService(Context.WIFI_SERVICE) returned null");
						}

						if (bFoundConfiguredNewtork) {
							// A fresh connect command is built with the found network ID, and the
							// response's error code and string are then taken from whatever
							// OnCommand_connect set.
							CSEvent connectcommand = new CSEvent(
									ISEvent.SMEvtMessageType.COMMAND_MSG);
							connectcommand
									.SetCommand("connect");
							connectcommand
									.SetInt("profiletype",
											nProfiletype);
							connectcommand.SetInt(
									"networkid", nNetworkID);
							connectcommand
									.SetString(
											"ssid",
											ssid);
							connectcommand
									.SetString(
											"bssid",
											bssid);

							// A missing or UNKNOWN BSSID is only logged; the connect still goes
							// ahead.
							if (isBSSIDInvalid(bssid) || bssid.compareTo("UNKNOWN")==0) {
							    MNDLog.e("MNDLOG_JAVA_WIFI", "[NWD_2483] _USRPROFILESUPPORT:-setprofiles Executing OnCommand_connect with incorrect bssid, ssid:" + ssid + ",bssid:" + bssid);
							}
							MNDLog.i("MNDLOG_JAVA_WIFI",
									"_USRPROFILESUPPORT:-setprofiles Executing OnCommand_connect with ssid:"+ ssid+",bssid:"+bssid);
							OnCommand_connect(connectcommand, response);
							strerror = response.GetErrorString();
							nErrorCode = response.GetError();
						} else {
							// When the SSID is not configured it is still recorded as last
							// connected, error 3206 is returned, and the cache is refreshed before
							// the status check is scheduled.
							m_sLastConnectedSSID = ssid;
							m_sLastConnectedBSSID = bssid;
							nErrorCode = 3206;
							strerror = "Profile with ssid = "
									+ ssid
									+ " not avilable in the current user prfoile store . bFoundConfiguredNewtork = "
									+ bFoundConfiguredNewtork;
							response.SetError(nErrorCode);
							response.SetErrorString(strerror);

							UpdateUserProfilesCache();

							// schedule a connection status check unless one
							// is already pending
							boolean bQueryBusy = m_handler
									.hasMessages(9);
							if (!bQueryBusy) {
								MNDLog.e("MNDLOG_JAVA_WIFI",
										"_USRPROFILESUPPORT:- OnCommand_setprofiles:- Posting  CHECK_CONNECTED_STATUS(10000) for Error Code:SMWIFI_ENGINE_ERROR_SSID_NOT_IN_PROFILE_STORE");
								send_CHECK_CONNECTED_STATUS(10000);
							}
						}

						MNDLog.i("MNDLOG_JAVA_WIFI",
								"_USRPROFILESUPPORT:- Connect operation for user profile status,  ErrorCode :- "
										+ nErrorCode + ", ErrorString "
										+ strerror);
					}
				}

			} // active mode
			MNDLog.v("MNDLOG_JAVA_WIFI", "_USRPROFILESUPPORT:- exiting setprofiles strOpmode = " + strOpmode);
		}
	} // end function

	/**
	 * Nothing is filled in unless user profile mode is enabled, but the cached list is still
	 * printed either way.
	 */
	public void OnCommand_getuserprofiles(ISEvent command,
			ISEvent getprofilesresponse) {
		MNDLog.v("MNDLOG_JAVA_WIFI","[OnCommand_getuserprofiles] _USRPROFILESUPPORT:- entered getprofiles");
		PrintConfiguredNetworks("OnCommand_getuserprofiles");
		if (IsUserProfileModeEnabled()) {
			Boolean bFoundConfiguredNewtork = false;
			String strconnectedssid = "";
			String strconnectedbssid = "";
			// RSSI and the connected SSID and BSSID stay at 0 and empty unless the device reports
			// a connection and connection info is available.
			int nRSSIforConnectednetwork = 0;
			WifiInfo connectionInfo = null;
			List<WifiConfiguration> networklist = null;
			WifiManager wifimanager = getWifiManager(m_service);

			// External connectivity tracking check
			if (IsConnected(m_service) == 1) {
				strconnectedssid = "";
				strconnectedbssid = "";
				if (wifimanager != null) {

					connectionInfo = getConnectionInfo(wifimanager);
					if (connectionInfo != null) {
						strconnectedssid = getCurrentSSID(m_service);
						strconnectedbssid = getCurrentBSSID(m_service);
						MNDLog.v("MNDLOG_JAVA_WIFI",
							"[OnCommand_getuserprofiles] CONNECTED strconnectedssid:" + strconnectedssid
								+ ",strconnectedbssid:" + strconnectedbssid);
					}
				} // if(wifimanager != null){

				if (strconnectedbssid != "") {
					// RSSI is looked up by BSSID when one is known, otherwise it is read from the
					// connection info.
					nRSSIforConnectednetwork = GetRSSIForBSSID(strconnectedbssid);
				} else {
					nRSSIforConnectednetwork = GetRSSIFromConnectionInfo();
				}
			} // if(IsConnected(m_service) == 1){
			// The profile cache is refreshed on every call whenever a WifiManager is available.
			if (wifimanager != null) {
				networklist = getConfiguredNetworks(wifimanager);
				MNDLog.i("MNDLOG_JAVA_WIFI",
						"[OnCommand_getuserprofiles] CachedProfileList_Tracking: _USRPROFILESUPPORT :Executing UpdateUserProfilesCache() for Refreshing  Cached User profiles  from  OnCommand_getuserprofiles  Command handler.");
				UpdateUserProfilesCache();
			}
			// A null WifiManager and a null configured list both end in error 3204.
			if (networklist != null) {
				int nprofilesfound = networklist.size();
				getprofilesresponse.SetInt(
						"profilesfound", nprofilesfound);
				getprofilesresponse.SetListBegin();
				MNDLog.v("MNDLOG_JAVA_WIFI",
						"[OnCommand_getuserprofiles] _USRPROFILESUPPORT:- nprofilesfound = "
								+ Integer.toString(nprofilesfound));

				// Each configured network becomes one list item, closed by NextItem, and every
				// item carries the same set of keys.
				for (int n = 0; n < nprofilesfound; n++) {

					getprofilesresponse.SetInt("networkid",
							networklist.get(n).networkId);
					getprofilesresponse.SetInt("priority",
							networklist.get(n).priority);
					String ssid = "";
					if (networklist.get(n).SSID != null) {
						ssid = networklist.get(n).SSID;
						ssid=UtilityFuncs.removeEnclosingQuotes(ssid);
					}
					getprofilesresponse.SetString("ssid",
							ssid);
					String bssid = "";
					if (networklist.get(n).BSSID != null)
						bssid = networklist.get(n).BSSID;
					getprofilesresponse.SetString("bssid",
							bssid);
					getprofilesresponse.SetInt(
							"profilestatus",
							networklist.get(n).status);
					getprofilesresponse.SetInt(
							"profiletype",
							GetUserProfileType(networklist.get(n)));

					boolean isWpa = networklist.get(n).allowedKeyManagement
							.get(WifiConfiguration.KeyMgmt.WPA_PSK);
					boolean isEap = networklist.get(n).allowedKeyManagement
							.get(WifiConfiguration.KeyMgmt.WPA_EAP);
					boolean is8021x = networklist.get(n).allowedKeyManagement
							.get(WifiConfiguration.KeyMgmt.IEEE8021X);
					boolean isNone = networklist.get(n).allowedKeyManagement
							.get(WifiConfiguration.KeyMgmt.NONE);
					getprofilesresponse
							.SetBool("isWpa", isWpa);
					getprofilesresponse
							.SetBool("isEap", isEap);
					getprofilesresponse.SetBool("is8021x",
							is8021x);
					getprofilesresponse.SetBool("isNone",
							isNone);

					boolean isAlgoLEAP = networklist.get(n).allowedAuthAlgorithms
							.get(WifiConfiguration.AuthAlgorithm.LEAP);
					boolean isAlgoSHARED = networklist.get(n).allowedAuthAlgorithms
							.get(WifiConfiguration.AuthAlgorithm.SHARED);
					boolean isAlgoOPEN = networklist.get(n).allowedAuthAlgorithms
							.get(WifiConfiguration.AuthAlgorithm.OPEN);

					getprofilesresponse.SetBool(
							"isAlgoLEAP", isAlgoLEAP);
					getprofilesresponse.SetBool(
							"isAlgoSHARED",
							isAlgoSHARED);
					getprofilesresponse.SetBool(
							"isAlgoOPEN", isAlgoOPEN);
					// Along with profile details we will provide the analytics data only for the active connected profile
					if (strconnectedssid.contentEquals(networklist.get(n).SSID)
							&& strconnectedbssid.contentEquals(bssid)) {
						// Set connection state to connected
						getprofilesresponse.SetString("state",
								"connected");
						getprofilesresponse.SetInt(
								"offloaded", m_ConnectionAnalytics.getOffloaded());
						// Set RSSI level for connected network
						getprofilesresponse.SetInt(
								"rssiforconnectednetwork",
								nRSSIforConnectednetwork);
						// check if connected user profile is externally
						// connected
						MNDLog.v("MNDLOG_JAVA_WIFI",
								"Isexternalconnected_Tracking:-  [OnCommand_getuserprofile] Executing UpdateExternallyConnectedStatus");
						UpdateExternallyConnectedStatus((CSEvent)getprofilesresponse, false);
						MNDLog.v("MNDLOG_JAVA_WIFI","[OnCommand_getuserprofile]:-  connection state = "
								+ "connected"
								+ " , rssiforconnectednetwork = "
								+ nRSSIforConnectednetwork);
					} else {
						// Set connection state to disconnected
						getprofilesresponse.SetString("state",
								"disconnected");
						// Set RSSI level for disconnected network
						getprofilesresponse.SetInt(
								"rssiforconnectednetwork", 0);
						MNDLog.v("MNDLOG_JAVA_WIFI","[OnCommand_getuserprofile]:-  connection state = "
								+ "disconnected"
								+ " , rssiforconnectednetwork = "
								+ nRSSIforConnectednetwork);
					}

					getprofilesresponse.NextItem();
				}
			} else {
				int nErrorCode = 3204; // operation failed.
				String strerror = "wifimanager is null for wifimanager getprofiles";
				getprofilesresponse.SetError(nErrorCode);
				getprofilesresponse.SetErrorString(strerror);
				MNDLog.v("MNDLOG_JAVA_WIFI",
						"[OnCommand_getuserprofile] _USRPROFILESUPPORT:- wifimanager is null for wifimanager geprofiles");
			}
		}

		PrintCurrentCachedList();

		MNDLog.v("MNDLOG_JAVA_WIFI",
				"[OnCommand_getuserprofile] _USRPROFILESUPPORT:- Exiting getprofiles");
	}

	public void OnCommand_clearprofiles(ISEvent command, ISEvent response) {
		MNDLog.v("MNDLOG_JAVA_WIFI","[OnCommand_clearprofiles]");
	}

}
