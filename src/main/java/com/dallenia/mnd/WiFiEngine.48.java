package com.dallenia.mnd;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import com.dallenia.nwd.common.BlacklistStruct;
import com.dallenia.nwd.common.NWDScanResult;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.common.WiFiProfileInfo;
import com.dallenia.nwd.db.MNDTableBlacklist;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class manages WiFi on the Android phone
 * 
 */

public class WiFiEngine extends ConnectivityEngine implements
		HttpRedirectChecker.ResultHandler {

	/**
	 * Keyed by BSSID. Only entries whose key equals the stored scan result's BSSID are used when
	 * building managed lists.
	 */
	Map<String, NWDScanResult> m_BSSIDListMap = new HashMap<String, NWDScanResult>();

	private Boolean m_bEnabledUserProfiles;

	private Boolean m_bEnabledUserPrioritizedProfiles;

	private ArrayList<String> m_listCarrierSSIDs;

	private BlacklistEngine m_blacklistEngine;

	private boolean m_bEnforceBSSIDBlacklisting_UseBlackListAPI;

	/**
	 * Adds one entry per matching BSSID in m_BSSIDListMap, each mapped to the same profile built
	 * from pPolicyData. If none match, it adds a single entry without a scan result.
	 */
	private void PopulateManagedScanResultList(String pSSID,
			WiFiProfilePolicyData pPolicyData,
			NetWiseConstants.ProfileType pProfileType,
			List<NWDScanResult> pManagedNWDScanResultList) {

		boolean _bAdded = false;
		// This one profile object is passed to every entry added for this SSID.
		WiFiProfileInfo newProfileInfo = new WiFiProfileInfo(pSSID,
				pProfileType, pPolicyData.getProfilePriority(),
				pPolicyData.getRssiToConnect(),
				pPolicyData.getRssiToDisconnect(),
				pPolicyData.getSecurityType());

		for (Map.Entry<String, NWDScanResult> _thisEntry : m_BSSIDListMap
				.entrySet()) {
			String _BSSID = _thisEntry.getKey();
			NWDScanResult _nwdscanresult = _thisEntry.getValue();
			if (_BSSID != null && _nwdscanresult != null) {
				ScanResult _result = _nwdscanresult.ScanResult();
				if (_result != null) {
					if (_result.SSID.contentEquals(pSSID)) {
						// A map entry whose key differs from its scan result's BSSID is only
						// logged, never added.
						if (_result.BSSID.contentEquals(_BSSID) == true) {
							NWDScanResult _toaddResult = new NWDScanResult(
									_nwdscanresult);
							_toaddResult.mapToWiFiProfile(newProfileInfo);
							pManagedNWDScanResultList.add(_toaddResult);
							_bAdded = true;
						} else {
							MNDLog.d("MNDLOG_JAVA_WIFI",
							"PopulateManagedScanResultList(), SSID: " + pSSID + ", BSSID(Map): " + _BSSID + ", BSSID(ScanResult): " + _result.BSSID);
						}
					}
				}
			}
		}
		if (_bAdded == false) {
			// No scan result for this SSID: add the profile without one
			NWDScanResult _toaddResult = new NWDScanResult(null, newProfileInfo);
			pManagedNWDScanResultList.add(_toaddResult);
		}
	}

	/*
	 * Resets the API operation flag in shared preferences
	 */
	public void PrepareForNWDServiceStart() {

		MNDLog.d("MNDLOG_JAVA_WIFI",
				"[MNDLOG_JAVA_SDKAPI] PrepareForNWDServiceStart(), Reset Shared Preference Variable");

		// Without a context the flag is not reset and carrier profiles are not printed. Configured
		// networks are still printed.
		if (m_context != null) {
			MNDLog.d("MNDLOG_JAVA_WIFI",
					"[MNDLOG_JAVA_SDKAPI] PrepareForNWDServiceStart(), Executing SetNWDAPIOperationInProgress(false)");
			SetNWDAPIOperationInProgress(m_context, false);
			PrintCarrierProfilesFromSharedPreference("[PrepareForNWDServiceStart]");
		}
		
		// Print list of Configured Networks at disconnecting and starting
		PrintConfiguredNetworks("PrepareForNWDServiceStart");
	}

	/**
	 * Order matters here. The connected carrier SSID and every configured carrier SSID are
	 * recorded in "carrier_profiles" first. Then carrier profiles are removed, and only after that
	 * is the key deleted.
	 */
	public void PrepareForNWDServiceStopByAPI() {

		// Uses the same file name and mode (4) as the other readers and writers of
		// "netwise_preferences".
		SharedPreferences _prefs = m_service.getSharedPreferences(
				"netwise_preferences", 4);
		{
			String _espressoSSID = getCurrentSSID(m_context);
			String _sSSID = UtilityFuncs.removeEnclosingQuotes(_espressoSSID);
			if (IsCarrierNetwork(_sSSID) == true) {
				String _sStatus = _prefs.getString("carrier_profiles", "|");
				// Empty list
				if (_sStatus.length() < 2) {
					MNDLog.w(
							"MNDLOG_JAVA_WIFI",
							"[MNDLOG_JAVA_SDKAPI] PrepareForNWDServiceStopByAPI(), Carrier is connected , but shared preference is not updated. Executing UpdateCarrierProfilesSharedPref for SSID "
									+ _sSSID);
					UpdateCarrierProfilesSharedPref(_sSSID);
				}
			}
		}

		// Update shared preference with the configured carrier profiles
		PrintCarrierProfilesFromSharedPreference("[PrepareForNWDServiceStopByAPI][0]");
		WifiManager wifimanager = getWifiManager(m_service);
		List<WifiConfiguration> ConfiguredNetworks = getConfiguredNetworks(wifimanager);
		// With no configured network list, no profiles are removed and "carrier_profiles" is kept.
		if (ConfiguredNetworks == null) {
			MNDLog.e("MNDLOG_JAVA_WIFI", "[MNDLOG_JAVA_SDKAPI] "
					+ "PrepareForNWDServiceStopByAPI()- "
					+ "wifimanager.getConfiguredNetworks return null ");
		} else {
			MNDLog.d("MNDLOG_JAVA_WIFI", "[MNDLOG_JAVA_SDKAPI] "
					+ "PrepareForNWDServiceStopByAPI()- "
					+ "m_listCarrierSSIDs: " + m_listCarrierSSIDs.toString());
			for (WifiConfiguration existingConfig : ConfiguredNetworks) {
				String unquoted_ssid = UtilityFuncs
						.removeEnclosingQuotes(existingConfig.SSID);
				// The SSID is unquoted before it is matched against the carrier list. Non-carrier
				// (user) profiles are never recorded.
				if (m_listCarrierSSIDs.contains(unquoted_ssid)) {
					MNDLog.w(
							"MNDLOG_JAVA_WIFI",
							"[MNDLOG_JAVA_SDKAPI] PrepareForNWDServiceStopByAPI(), Carrier is connected , but shared preference is not updated. Executing UpdateCarrierProfilesSharedPref for SSID "
									+ unquoted_ssid);
					UpdateCarrierProfilesSharedPref(unquoted_ssid);
				} else {
					MNDLog.d("MNDLOG_JAVA_WIFI",
							"[MNDLOG_JAVA_SDKAPI] PrepareForNWDServiceStopByAPI()- Not adding user profile to shared preference: "
									+ unquoted_ssid);
				}
			}
			PrintCarrierProfilesFromSharedPreference("[PrepareForNWDServiceStopByAPI][1]");
			MNDLog.d("MNDLOG_JAVA_WIFI",
					"[MNDLOG_JAVA_SDKAPI] PrepareForNWDServiceStopByAPI(), Executing RemoveCarrierProfiles()");
			MNDLog.v("MNDLOG_JAVA_WIFI",
					"[NWD_1275] Executing RemoveCarrierProfiles SourceID 9");
			
			// With Location Service disabled only the configured carrier profiles are removed
			if(enableCarrierProfileMgmtWhenLocDisabled() && isLocationServiceDisabled() )
			{
				MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-453] NOTIFY_POST_WIFI_CREDENTIALS_REMOVED and LS is disabled. Executing RemoveConfiguredCarrierProfiles");
				RemoveConfiguredCarrierProfiles(false);
			} else {
				RemoveCarrierProfiles();
			}

			// kill existing key "carrier_profiles"
			{
				SharedPreferences.Editor editor = _prefs.edit();
				editor.remove("carrier_profiles");
				editor.commit();
				MNDLog.w(
						"MNDLOG_JAVA_WIFI",
						"[MNDLOG_JAVA_SDKAPI] Removed Key 'carrier_profiles' from shared preference");
			}

			PrintCarrierProfilesFromSharedPreference("[PrepareForNWDServiceStopByAPI][2]");
			
			// Print list of Configured Networks at disconnecting and starting
			PrintConfiguredNetworks("PrepareForNWDServiceStopByAPI");
		}
	}

	public static void SetNWDAPIOperationInProgress(Context context,
			Boolean bVal) {
		final String sKey = "nwd_api_operation_inprogress";
		SharedPreferences _prefs = context.getSharedPreferences(
				"netwise_preferences", 4);
		SharedPreferences.Editor editor = _prefs.edit();

		// Update Shared Preference from NULL to true or false
		editor.remove(sKey);
		editor.commit();

		// Now Just Commit
		editor.putBoolean(sKey, bVal);
		// The value is written by a second commit. Between the two commits the key is absent, and
		// IsNWDAPIOperationInProgress reads an absent key as false unless PENDING_SHUTDOWN_CM is
		// set.
		editor.commit();
	}

	/*
	 * Returns the stored API operation flag, or true while a
	 * PENDING_SHUTDOWN_CM is set
	 */
	public static Boolean IsNWDAPIOperationInProgress(Context context) {
		final String sKey = "nwd_api_operation_inprogress";
		Boolean _bVal = false;
		SharedPreferences _prefs = context.getSharedPreferences(
				"netwise_preferences", 4);
		if (_prefs.contains(sKey) == false) {
			MNDLog.d(
					"MNDLOG_JAVA_WIFI",
					"[MNDLOG_JAVA_SDKAPI] ENTER IsNWDAPIOperationInProgress. Key:"
							+ sKey
							+ ",Val: "
							+ "Not Yet Calculated and updated shared prference. Will return default value false");
		} else {
			_bVal = _prefs.getBoolean(sKey, false);
			MNDLog.d("MNDLOG_JAVA_WIFI", "[MNDLOG_JAVA_SDKAPI] ENTER IsNWDAPIOperationInProgress. Key:"
					+ sKey + ",Val:" + _bVal);
		}

		// PENDING_SHUTDOWN_CM can only turn a false result into true. A stored true is returned as
		// is.
		if (_bVal == false) {
			if (_prefs.getBoolean("PENDING_SHUTDOWN_CM", false)) {
				MNDLog.d(
						"MNDLOG_JAVA_WIFI",
						"[MNDLOG_JAVA_SDKAPI] IsNWDAPIOperationInProgress. Setting true for PENDING_SHUTDOWN_CM");
				_bVal = true;
			}
		}

		return _bVal;
	}

	/**
	 * The field is unboxed, so it must be set before this is called, or a NullPointerException is
	 * thrown.
	 */
	public boolean getEnabledUserPrioritizedProfiles() {
		return m_bEnabledUserPrioritizedProfiles;
	}

	/**
	 * The field itself is returned, so changes made by a caller affect carrier matching here.
	 */
	public ArrayList<String> getCarrierList() {
		return m_listCarrierSSIDs;
	}

	/**
	 * Return codes: 1 means reassociate succeeded, -2 means reassociate failed, -3 means no
	 * WifiManager, and -4 means BSSID capability is off. 0 means the connected BSSID is not
	 * blacklisted, or API blacklisting is off and BSSID capability has just been disabled.
	 */
	private int RetryBSSIDModeConnectivity(String bssid,
			String state) {

		MNDLog.w("MNDLOG_JAVA_WIFI",
				"[MND_8499][MND_7990][MND-7528] RetryBSSIDModeConnectivity ENTER");
		int nReturn = 0;
		if (GetBSSIDCapability(m_context)) {
			WifiManager wifimanager = getWifiManager(m_service);

			if (m_bEnforceBSSIDBlacklisting_UseBlackListAPI) {
				List<String> _blacklistBSSIDs = new ArrayList<String>();
				ArrayList<BlacklistStruct> myList = m_blacklistEngine
						.getCurrentBlacklistedList(MNDTableBlacklist.listSearchType.notYetExpired);
				// The blacklisted BSSIDs are joined with '_', so for two entries the string looks
				// like "_bssid1_bssid2_". The connected BSSID is then matched against it with
				// contains().
				String bl_list = "_";
				for (BlacklistStruct bl : myList) {
					// Every blacklisted BSSID that has not yet expired is pushed to the supplicant
					// blacklist, not only the connected one.
					addToSupplicantBlacklist(bl.bssid);
					bl_list += bl.bssid + "_";
				}

				// Device connected to blacklisted BSSID
				if (bl_list.contains(bssid) && wifimanager != null) {
					MNDLog.d(
							"MNDLOG_JAVA_WIFI",
							"[MND_8499][MND_7990][NetworkInfo.DetailedState."
									+ state
									+ "]: Calling disconnect() and reassociate()");
					m_service.ToastMessage("[NetworkInfo.DetailedState."
							+ state
							+ "]: Calling disconnect() and reassociate()", 0,
							MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
					boolean bOpStatus = wifimanager.disconnect();
					if (bOpStatus == false) {
						MNDLog.w("MNDLOG_JAVA_WIFI",
								"[MND_8499][MND_7990][MND-7528][NetworkInfo.DetailedState."
										+ state + "]: disconnect failed!");
					} else {
						// 117 = TRACK_PROFILE_BSSIDMODE_REASSOCIATE_REQUEST
						if (m_handler != null) {
							// At most one reassociate request (117) is queued at a time. It fires
							// 3000 ms after a successful disconnect.
							if (!m_handler.hasMessages(117)) {
								MNDLog.d(
										"MNDLOG_JAVA_WIFI",
										"[MND_8499][MND_7990][MND-7528][NetworkInfo.DetailedState."
												+ state
												+ "]: Posting TRACK_PROFILE_BSSIDMODE_REASSOCIATE_REQUEST with 3000ms delay");
								m_handler.sendEmptyMessageDelayed(117, 3000L);
							}
						}
					}

					// Reassociate is attempted even when disconnect failed. If it fails, the
					// queued reassociate request is dropped so it does not fire later.
					if (!wifimanager.reassociate()) {
						nReturn = -2;
						if (m_handler.hasMessages(117)) {
							MNDLog.d(
									"MNDLOG_JAVA_WIFI",
									"[MND_8499][MND_7990][MND-7528][NetworkInfo.DetailedState."
											+ state
											+ "]: Removing TRACK_PROFILE_BSSIDMODE_REASSOCIATE_REQUEST as wifimanager.reassociate() == false");
							m_handler.removeMessages(117);
						}
						MNDLog.w("MNDLOG_JAVA_WIFI",
								"[MND_8499][MND_7990][NetworkInfo.DetailedState."
										+ state + "]: reassociate failed!");
					} else {
						nReturn = 1;
						// 9 = ConnectivityEngine.CHECK_CONNECTED_STATUS
						if (!m_handler.hasMessages(9)) {
							MNDLog.d(
									"MNDLOG_JAVA_WIFI",
									"[MND_8499][MND_7990][NetworkInfo.DetailedState."
											+ state
											+ "]: Posting ConnectivityEngine.CHECK_CONNECTED_STATUS with 15000ms delay");
							send_CHECK_CONNECTED_STATUS(15000);
						}
					}
				} else {
					if (wifimanager == null) {
						nReturn = -3;
						MNDLog.w("MNDLOG_JAVA_WIFI",
								"[MND_8499] HandlePostSendEvent() Skipping as wifimanager ==null");
					}
				}
			} else {
				// Don't retry
				SetBSSIDCapability(false);
				m_service
						.ToastMessage(
								"Disabling BSSID Connectivity as Device is "
										+ state + " to Different BSSID", 0,
								MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
			}
		} else {
			nReturn = -4;
			MNDLog.w("MNDLOG_JAVA_WIFI",
					"[MND_8499] HandlePostSendEvent() Skipping as GetBSSIDCapability is false");
		}
		MNDLog.w("MNDLOG_JAVA_WIFI",
				"[MND_8499][MND_7990][MND-7528] RetryBSSIDModeConnectivity EXIT nReturn is "
						+ nReturn);
		return nReturn;
	}

	/*
	 * Sorts network events by ascending priority, then by descending RSSI.
	 * A missing or zero RSSI counts as the default error RSSI.
	 */
	private static void ordernetworkeventsbypriorityandrssi(
			List<CSEvent> scanresults) {
		MNDLog.i("MNDLOG_JAVA_WIFI",
				"[NWD_SORT_PRIORITY_RSSI] ordernetworkeventsbypriorityandrssi ENTER input size is "
						+ scanresults.size());
		
		Collections.sort(scanresults, new Comparator() {
 @Override
 public int compare(Object o1, Object o2) {

			Integer x1 = ((CSEvent) o1).GetInt("priority");
			Integer x2 = ((CSEvent) o2).GetInt("priority");

			int sComp = x1.compareTo(x2);
			if (sComp != 0) {
				return sComp;
			} else {
				x1 = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value();
				x2 = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value();
				Integer x3;
				Integer x4;

				// If either event is a "networknotify", both RSSIs are read as ints. Otherwise
				// both are read as strings, and an empty string counts as the default error RSSI.
				if (((CSEvent) o1).GetCommand().contentEquals("networknotify")
						|| ((CSEvent) o2).GetCommand().contentEquals(
								"networknotify")) {

					x3 = ((CSEvent) o1).GetInt("rssi");
					if (x3 == 0) {
						x3 = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI
								.value();
					}
					x4 = ((CSEvent) o2).GetInt("rssi");
					if (x4 == 0) {
						x4 = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI
								.value();
					}
				} else {
					String sRssi =((CSEvent) o1)
							.GetString("rssi");
					if (sRssi.length() > 0) {
						x3 = Integer.parseInt(sRssi);
						if (x3 == 0) {
							x3 = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI
									.value();
						}
					} else {
						x3 = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI
								.value();
					}

					sRssi = ((CSEvent) o2).GetString("rssi");
					if (sRssi.length() > 0) {
						x4 = Integer.parseInt(sRssi);
						if (x4 == 0) {
							x4 = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI
									.value();
						}
					} else {
						x4 = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI
								.value();
					}
				}
				

				sComp = x4.compareTo(x3); // descending RSSI
				return sComp;
			}
		}
	});
	
	MNDLog.i("MNDLOG_JAVA_WIFI",
			"[NWD_SORT_PRIORITY_RSSI] ordernetworkeventsbypriorityandrssi EXIT input size is "
					+ scanresults.size());
	}

	private static void ordernwdscanresultsbypriorityandrssi(
			List<NWDScanResult> results) {
		MNDLog.i("MNDLOG_JAVA_WIFI",
				"[NWD_SORT_PRIORITY_RSSI] orderbypriorityandrssi ENTER input size is "
						+ results.size());
		// Ascending priority, then descending signal level
		Collections.sort(results, new Comparator() {
			
			@Override
			public int compare(Object o1, Object o2) {

				// Every element needs a mapped profile. When two priorities are equal, the
				// elements also need a scan result to compare levels.
				Integer x1 = ((NWDScanResult)o1).MappedWiFiProfileInfo().Priority();
				Integer x2 = ((NWDScanResult)o2).MappedWiFiProfileInfo().Priority();

				int sComp = x1.compareTo(x2);
				if (sComp == 0) {
					Integer x3 = ((NWDScanResult)o1).ScanResult().level;
					Integer x4 = ((NWDScanResult)o2).ScanResult().level;
					sComp = x4.compareTo(x3); // descending level
				}
				return sComp;
			}
		});

		MNDLog.i("MNDLOG_JAVA_WIFI",
				"[NWD_SORT_PRIORITY_RSSI] orderbypriorityandrssi EXIT input size is "
						+ results.size());
	}

	
	
	/**
	 * Returns a new NWDScanResult built from network, not network itself. It is mapped to a
	 * profile only when policy data is found for its lookup value.
	 */
	private NWDScanResult UpdateScanListWithProfilePriorityandType(
			NWDScanResult network) {

		NWDScanResult thisNWDScanResult = null;
		thisNWDScanResult = new NWDScanResult(network);
		thisNWDScanResult.updateNWDScanResult(network);
		ScanResult thisScanResult = thisNWDScanResult.ScanResult();
		String ssid = thisScanResult.SSID;
		String bssid = thisScanResult.BSSID;
		Boolean bP2MOpenUserProfile = false;

		if (thisNWDScanResult != null) {
			NetWiseConstants.SecurityType type = NetWiseConstants.SecurityType.SECURITY_UNKNOWN;
			NetWiseConstants.ProfileType pType = NetWiseConstants.ProfileType.UNKNOWN_PROFILE_TYPE;
			boolean bOpen = CheckIfOpenNetwork(thisScanResult);

			boolean bCarrierProfile = IsCarrierNetwork(ssid);
			boolean bBoingo = IsBoingoNetwork(ssid);

			String sPolicyProfileLookupValue = "";
			// Boingo is checked before carrier, so an SSID that matches both is treated as Boingo.
			if (bBoingo) {
				sPolicyProfileLookupValue = "(Boingo Hotspots)";
				pType = NetWiseConstants.ProfileType.BOINGO_PROFILE;

			} else if (bCarrierProfile) {
				sPolicyProfileLookupValue = ssid;
				pType = NetWiseConstants.ProfileType.CARRIER_PROFILE;

			} else {
				// When user profiles are disabled and the SSID is neither Boingo nor carrier, the
				// type stays UNKNOWN and the lookup value stays empty.
				if (m_bEnabledUserProfiles == true) {
					if (m_bEnabledUserPrioritizedProfiles == true) {
						// A scan result known to P2MSDK_wrapper (instance id >= 0) is a P2M user
						// profile whether it is open or secured.
						if (P2MSDK_wrapper.getInstance().ScanResultToInstanceID(thisScanResult) >= 0) {
							pType = NetWiseConstants.ProfileType.P2M_USER_PROFILE;
							sPolicyProfileLookupValue = "(User Secured Profiles)";
							if (bOpen) {
								pType = NetWiseConstants.ProfileType.P2M_USER_PROFILE;
								bP2MOpenUserProfile = true;
							}
						} else if (bOpen) {
							type = NetWiseConstants.SecurityType.SECURITY_NONE;
							sPolicyProfileLookupValue = "(User Open Profiles)";
							pType = NetWiseConstants.ProfileType.USER_PROFILE_OPEN;
						} else {
							sPolicyProfileLookupValue = "(User Secured Profiles)";
							pType = NetWiseConstants.ProfileType.USER_PROFILE_SECURED;
						}

					} else {
						// Without prioritized profiles, all user networks share the "(User
						// Profiles)" policy.
						sPolicyProfileLookupValue = "(User Profiles)";
						if (P2MSDK_wrapper.getInstance().ScanResultToInstanceID(thisScanResult) >= 0) {
							pType = NetWiseConstants.ProfileType.P2M_USER_PROFILE;
							if (bOpen) {
								bP2MOpenUserProfile = true;
							}
						} else {
							pType = NetWiseConstants.ProfileType.USER_PROFILE;
						}
					}
				}
			}

			MNDLog.i(
					"MNDLOG_JAVA_WIFI",
					"[NWD_SORT_PRIORITY_RSSI][UpdateMapToWiFiProfile] "
							+ "Executing GetWiFiProfilePolicyData for SSID:"
							+ ssid
							+ " using lookup value "
							+ sPolicyProfileLookupValue);
			WiFiProfilePolicyData pPolicyData = GetWiFiProfilePolicyData(sPolicyProfileLookupValue);
			// With no policy data, the copy is returned without a new profile mapping.
			if (pPolicyData == null) {
				MNDLog.e(
						"MNDLOG_JAVA_WIFI",
						"[NWD_SORT_PRIORITY_RSSI][UpdateMapToWiFiProfile] "
								+ "returns null policy data for Profile:" + ssid);
			} else {
				int priority = pPolicyData.getProfilePriority();
				if (bP2MOpenUserProfile == true) {
					MNDLog.i(
							"MNDLOG_JAVA_WIFI",
							"[NWD_SORT_PRIORITY_RSSI][UpdateMapToWiFiProfile][NWD_1535_scanresult]"
									+ "Changing priority from " + priority
									+ " to 1");
				}

				WiFiProfileInfo newProfileInfo = new WiFiProfileInfo(ssid,
						pType, pPolicyData.getProfilePriority(),
						pPolicyData.getRssiToConnect(),
						pPolicyData.getRssiToDisconnect(),
						pPolicyData.getSecurityType());
				if (newProfileInfo != null) {
					String sprofiletype = null;
					sprofiletype = NetWiseConstants.ProfileType
							.GetDescription(pType);
					thisNWDScanResult.mapToWiFiProfile(newProfileInfo);

					String sProfileDetails = thisNWDScanResult.ScanResult().SSID
							+ "::"
							+ thisNWDScanResult.ScanResult().BSSID
							+ "::priority:"
							+ thisNWDScanResult.MappedWiFiProfileInfo()
									.Priority()
							+ "::level:"
							+ thisNWDScanResult.ScanResult().level
							+ "<"
							+ thisNWDScanResult.MappedWiFiProfileInfo()
									.RSSIThresholdToConnect()
							+ ","
							+ thisNWDScanResult.MappedWiFiProfileInfo()
									.RSSIThresholdToDisconnect()
							+ ">::blacklisted:"
							+ thisNWDScanResult.IsBlackListed()
							+ "::active:"
							+ thisNWDScanResult.HasActiveData()
							+ "::type:" + sprofiletype;

					MNDLog.i("MNDLOG_JAVA_WIFI",
							"[NWD_SORT_PRIORITY_RSSI][UpdateMapToWiFiProfile][ProfileDetails]:- "
									+ "m_BSSIDListMap.get(" + bssid
									+ ")===>[" + sProfileDetails + "]");
				}
			}
		}
		return thisNWDScanResult;
	}
}
