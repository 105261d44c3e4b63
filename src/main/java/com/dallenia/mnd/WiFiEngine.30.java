package com.dallenia.mnd;

import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import com.dallenia.nwd.common.NWDScanResult;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.common.WagType;
import com.dallenia.nwd.log.MNDLog;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler {
	Map<String, NWDScanResult> m_BSSIDListMap = new HashMap<String, NWDScanResult>();
	private int m_nScansNeededForAPAdd;
	private int m_nScansNeededForAPRemove;
	private WAGSDKWrapper m_wagWrapper;
	private Boolean m_bEnabledUserProfiles;
	private ArrayList<String> m_listCarrierSSIDs;
	private ArrayList<String> m_listCarrierWisprSSIDs;

	Map<String, WiFiProfilePolicyData> m_mapNWDProfilesPolicyDataMap;
	private Map<String, TriggeredSSIDData> m_listProximityTriggerSSIDMap;

	public static Object getField(Object obj, String name)
			throws SecurityException, NoSuchFieldException,
			IllegalArgumentException, IllegalAccessException {
		// Class.getField finds only public fields, inherited ones included. Any other field throws
		// NoSuchFieldException.
		Field f = obj.getClass().getField(name);
		f.setAccessible(true);
		Object out = f.get(obj);
		return out;
	}

	public static void setBooleanField(Object obj, String name, Boolean inValue)
			throws SecurityException, NoSuchFieldException,
			IllegalArgumentException, IllegalAccessException {
		Field f = obj.getClass().getField(name);
		f.setAccessible(true);
		f.get(obj);
		// For a primitive boolean field the value is unboxed, so a null inValue throws
		// IllegalArgumentException.
		f.set(obj, inValue);
	}

	private Boolean IsActiveModeEnabled() {
		Boolean bUserProfileEnabled = false;
		// The comparison ignores case, and m_OperationMode must be non-null.
		if (m_OperationMode.compareToIgnoreCase("Active") == 0)
			bUserProfileEnabled = true;
		return bUserProfileEnabled;
	}

	private Boolean IsUserProfileModeEnabled() {
		Boolean bUserProfileEnabled = false;
		// Short-circuit evaluation means m_bEnabledUserProfiles is only unboxed when the mode is
		// Active, and it must be non-null then.
		if (m_OperationMode.compareToIgnoreCase("Active") == 0
				&& m_bEnabledUserProfiles == true)
			bUserProfileEnabled = true;
		return bUserProfileEnabled;
	}

	private Boolean IsUserProfile(String sKey) {
		Boolean b = false;

		if (TextUtils.isEmpty(sKey) == true) {
			MNDLog.d("MNDLOG_JAVA_WIFI",
					"[NWD_3111] IsUserProfile() :: sKey = null or is empty");
		} else {
			WifiConfiguration profile = FindBySSIDFromUserProfileMap(sKey,
					WifiConfigurationManager.getInstance()
							.getConfiguredNetworks());

			// True only when a configured profile was found, shown by networkId not being -1, and
			// the quote-stripped SSID is not a carrier network.
			if (profile.networkId != -1 && (sKey.isEmpty() == false)
					&& (IsCarrierNetwork(UtilityFuncs
							.removeEnclosingQuotes(sKey)) == false)) {
				b = true;
			}
		}
		return b;

	}

	/**
	 * Returns false when m_BSSIDListMap is empty. The map's iteration order is unspecified, but
	 * the loop only looks for any matching entry, so order does not change the result. Every value
	 * in the map must be non-null.
	 */
	Boolean IsAvailableOTA(String ssid, String bssid) {
		Boolean bAvailableOTA = false;
		// The match window is twice the larger of the two scan thresholds, plus one. For example,
		// add=3 and remove=2 give nTop=7. Only entries whose ScanIndex equals exactly nTop match;
		// any other index, lower or higher, counts as not available.
		int nTop = (m_nScansNeededForAPAdd > m_nScansNeededForAPRemove ? m_nScansNeededForAPAdd
				: m_nScansNeededForAPRemove) * 2 + 1;
		Enumeration<String> strEnum3 = Collections.enumeration(m_BSSIDListMap
				.keySet());
		while (strEnum3.hasMoreElements()) {
			String sKey = strEnum3.nextElement();
			NWDScanResult NWDSr = m_BSSIDListMap.get(sKey);
			ScanResult sr = NWDSr.ScanResult();
			// Matching by BSSID needs both ShouldUseBSSIDConnectivity(ssid) and a non-empty bssid.
			// Callers that pass "" always fall through to SSID-only matching.
			if (ShouldUseBSSIDConnectivity(ssid) == true
					&& TextUtils.isEmpty(bssid) == false) {
				if (NWDSr.ScanIndex() == nTop) {
					// SSID and BSSID comparisons here are case-sensitive, unlike the carrier list
					// lookups, which ignore case.
					if (ssid.compareTo(sr.SSID) == 0
							&& bssid.compareTo(sr.BSSID) == 0) {
						bAvailableOTA = true;
						break;
					}
				}
			} else {
				if (ssid.compareTo(sr.SSID) == 0 && NWDSr.ScanIndex() == nTop) {
					bAvailableOTA = true;
					break;
				}
			}
		}
		return bAvailableOTA;
	}

	/**
	 * The ssid must be non-null. An empty carrier list makes every SSID a user network. This does
	 * not skip empty entries or run the aggregator check, so it is not always the opposite of
	 * IsCarrierNetwork.
	 */
	public Boolean IsUserNetwork(String ssid) {
		int nCount = m_listCarrierSSIDs.size();
		for (int i = 0; i < nCount; i++) {
			String tempSSID = (String) m_listCarrierSSIDs.get(i);
			if (ssid.compareToIgnoreCase(tempSSID) == 0)
				return false;
		}
		return true;
	}

	/**
	 * Only the first configured profile whose quote-stripped SSID equals ssid exactly is examined.
	 * A null or missing configured list leaves the decision to the scan check alone.
	 */
	private synchronized Boolean IsOpenProfile(String ssid) {
		Boolean bRetFromProfileStore = false;
		Boolean bRet2FromScanResult = false;
		List<WifiConfiguration> configurednetworklist = getConfiguredNetworks(getWifiManager(m_service));
		MNDLog.i("MNDLOG_JAVA_WIFI",
				"[NWD_1297] IsOpenProfile() - ssid = " + ssid);
		if (configurednetworklist != null) {
			for (WifiConfiguration wc : configurednetworklist) {
				if (wc != null
						&& ssid.compareTo(UtilityFuncs
								.removeEnclosingQuotes(wc.SSID)) == 0) {
					// Found the profile
					MNDLog.i("MNDLOG_JAVA_WIFI",
							"[NWD_1297] IsOpenProfile() - Found the profile!");
					if ((wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) == true) {
						bRetFromProfileStore = true;
						MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_1297] IsOpenProfile() - " + ssid
								+ " Is an Open network!. bRetFromProfileStore is " + bRetFromProfileStore);
					}
					break;
				}
			}
		}
		// A null result from the scan check is treated as inconclusive and resolved from the
		// profile store below.
		bRet2FromScanResult = CheckIfOpenNetworkBySSID(ssid, null);

		if (bRet2FromScanResult == null) {
			MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_1297] IsOpenProfile() -" + ssid
					+ " returns inconclusive result. bRet2FromScanResult is null");
			if (bRetFromProfileStore == true) {
				MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_1297] IsOpenProfile() -" + ssid
						+ " returns inconclusive result. using result from profile store");
				bRet2FromScanResult = true;
			} else {
				bRet2FromScanResult = false;
			}
		} else if (bRet2FromScanResult == true) {
			MNDLog.i("MNDLOG_JAVA_WIFI",
					"[NWD_1297] IsOpenProfile() -" + ssid + " Is an Open network!. bRet2FromScanResult is "
							+ bRet2FromScanResult + ",bRetFromProfileStore is " + bRetFromProfileStore);
		}

		// The net result is true when either the stored profile has KeyMgmt.NONE or the scan check
		// reports the network as open.
		if ((bRet2FromScanResult == false) && (bRetFromProfileStore == false)) {
			MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_1297] IsOpenProfile() -" + ssid
					+ " Is Not an Open network!. bRet2FromScanResult is " + bRet2FromScanResult
					+ ",bRetFromProfileStore is " + bRetFromProfileStore);
			return false;
		}
		return true;
	}

	/**
	 * True when the first matching profile allows IEEE8021X or WPA_EAP. It is false when no
	 * profile matches or the configured list is null.
	 */
	private synchronized boolean IsIEEE8021Xprofile(String ssid) {
		boolean bRet = false;
		List<WifiConfiguration> configurednetworklist = getConfiguredNetworks(getWifiManager(m_service));
		MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-441] IsIEEE8021Xprofile() - ssid = " + ssid);
		if (configurednetworklist != null) {
			for (WifiConfiguration wc : configurednetworklist) {
				if (wc != null
						&& ssid.compareTo(UtilityFuncs
								.removeEnclosingQuotes(wc.SSID)) == 0) {
					// Found the profile
					MNDLog.i("MNDLOG_JAVA_WIFI",
							"[NWD-441] IsIEEE8021Xprofile() - Found the profile!");
					if ((wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) == true) {
						bRet = true;
						MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-441] Profile has KeyMgmt.IEEE8021X!");
					}
					if ((wc.allowedKeyManagement
							.get(WifiConfiguration.KeyMgmt.WPA_EAP)) == true) {
						bRet = true;
						MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-441] Profile has KeyMgmt.WPA_EAP!");
					}
					break;
				}
			}
		}
		return bRet;
	}

	/**
	 * Returns a new list of in-range carrier profiles. It is empty when the configured list is
	 * null. Passing "" to IsAvailableOTA forces SSID-only matching.
	 */
	private synchronized ArrayList<WifiConfiguration> IsCarrierProfilesAvailableOTA(Boolean bIncludeOnlyOpenUserProfiels) {
		ArrayList<WifiConfiguration> CarrierProfilesAvailableOTAArrayList = new ArrayList<WifiConfiguration>();
		WifiConfiguration userconfig = null;
		WifiManager wifimanager = getWifiManager(m_service);
		List<WifiConfiguration> configurednetworklist = getConfiguredNetworks(wifimanager);

		if (configurednetworklist != null) {
			for (int i = 0; i < configurednetworklist.size(); i++) {
				userconfig = configurednetworklist.get(i);
				String sSSID = UtilityFuncs
						.removeEnclosingQuotes(userconfig.SSID);
				if (IsAvailableOTA(sSSID, "") == true && userconfig != null) {
					Boolean bCarrier = IsCarrierNetwork(sSSID);
					MNDLog.v("MNDLOG_JAVA_WIFI",
							"[MNDPM][NWD_438] Executed IsCarrierNetwork for "
									+ sSSID + " bCarrier is " + bCarrier);
					// The default of true lets every key management type through when only-open
					// filtering is off.
					Boolean bConsiderKeyMgmntFlag = true;
					if (bIncludeOnlyOpenUserProfiels == true) {
						bConsiderKeyMgmntFlag = userconfig.allowedKeyManagement
								.get(WifiConfiguration.KeyMgmt.NONE);
					}

					if (bCarrier == true && bConsiderKeyMgmntFlag == true) {
						CarrierProfilesAvailableOTAArrayList.add(userconfig);
						MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][NWD_438][IsCarrierProfilesAvailableOTA][OTA ITEM] userconfig.SSID:"
								+ userconfig.SSID
										+ "List Size is "
										+ CarrierProfilesAvailableOTAArrayList
												.size() + " Type :"
										+ userconfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
					} else
						MNDLog.v("MNDLOG_JAVA_WIFI",
								"[MNDPM][NWD_438][IsCarrierProfilesAvailableOTA][OTA ITEM] userconfig.SSID:"
										+ userconfig.SSID
										+ " is carrier ..considering as  a user profile  Type :"
										+ userconfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
				} else if (userconfig != null) {
					MNDLog.v("MNDLOG_JAVA_WIFI",
							"[MNDPM][NWD_438][IsCarrierProfilesAvailableOTA][NOT AN OTA ITEM] userconfig.SSID::"
									+ userconfig.SSID);
				} else {
					MNDLog.v("MNDLOG_JAVA_WIFI",
							"[MNDPM][NWD_438][IsCarrierProfilesAvailableOTA][NOT AN OTA ITEM] userconfig is null");
				}
			}// End for
		}
		return CarrierProfilesAvailableOTAArrayList;
	}

	/**
	 * 
	 * @return a list of non-carrier configured access points that are in range,
	 *         only open ones when bIncludeOnlyOpenUserProfiels is true
	 */
	private synchronized ArrayList<WifiConfiguration> IsUserProfilesAvailableOTA(
			Boolean bIncludeOnlyOpenUserProfiels) {
		ArrayList<WifiConfiguration> UserProfilesAvailableOTAArrayList = new ArrayList<WifiConfiguration>();
		WifiConfiguration userconfig = null;
		WifiManager wifimanager = getWifiManager(m_service);
		List<WifiConfiguration> configurednetworklist = getConfiguredNetworks(wifimanager);

		if (configurednetworklist != null) {
			for (int i = 0; i < configurednetworklist.size(); i++) {
				userconfig = configurednetworklist.get(i);
				String sSSID = UtilityFuncs
						.removeEnclosingQuotes(userconfig.SSID);
				if (IsAvailableOTA(sSSID, "") == true && userconfig != null) {
					Boolean bCarrier = IsCarrierNetwork(sSSID);
					MNDLog.v("MNDLOG_JAVA_WIFI",
							"[MNDPM][MND_7843] Executed IsCarrierNetwork for "
									+ sSSID + " bCarrier is " + bCarrier);
					Boolean bConsiderKeyMgmntFlag = true;
					if (bIncludeOnlyOpenUserProfiels == true) {
						bConsiderKeyMgmntFlag = userconfig.allowedKeyManagement
								.get(WifiConfiguration.KeyMgmt.NONE);
					}

					// This mirrors IsCarrierProfilesAvailableOTA with the carrier test inverted.
					// Called with the same flag, the two lists never share a profile.
					if (bCarrier == false && bConsiderKeyMgmntFlag == true) {
						UserProfilesAvailableOTAArrayList.add(userconfig);
						MNDLog.v("MNDLOG_JAVA_WIFI",
								"[MNDPM][MND_7843][IsUserProfilesAvailableOTA][OTA ITEM] userconfig.SSID:"
										+ userconfig.SSID
										+ "List Size is "
										+ UserProfilesAvailableOTAArrayList
												.size() + " Type :"
										+ userconfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
					} else
						MNDLog.v("MNDLOG_JAVA_WIFI",
								"[MNDPM][MND_7843][IsUserProfilesAvailableOTA][OTA ITEM] userconfig.SSID:"
										+ userconfig.SSID
										+ " is carrier ..considering as  a user profile  Type :"
										+ userconfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
				} else if (userconfig != null) {
					MNDLog.v("MNDLOG_JAVA_WIFI",
							"[MNDPM][MND_7843][IsUserProfilesAvailableOTA][NOT AN OTA ITEM] userconfig.SSID::"
									+ userconfig.SSID);
				} else {
					MNDLog.v("MNDLOG_JAVA_WIFI",
							"[MNDPM][MND_7843][IsUserProfilesAvailableOTA][NOT AN OTA ITEM] userconfig is null");
				}
			}// End for
		}
		return UserProfilesAvailableOTAArrayList;
	}

	private Boolean IsCarrierWisprNetwork(String ssid) {
		int nCount = m_listCarrierWisprSSIDs.size();
		for (int i = 0; i < nCount; i++) {
			String wisprSSID = (String) m_listCarrierWisprSSIDs.get(i);
			MNDLog.v("MNDLOG_JAVA_WIFI",
					"[MND_8330][MNDPM][IsCarrierWisprNetwork] m_listCarrierWisprSSIDs.get(i) "
							+ wisprSSID + " input is  " + ssid);
			if (wisprSSID.compareToIgnoreCase(ssid) == 0)
				return true;
		}
		if (nCount == 0)
			MNDLog.v("MNDLOG_JAVA_WIFI",
					"[MND_8330][MNDPM][IsCarrierWisprNetwork] m_listCarrierWisprSSIDs size is 0");
		return false;
	}
	
	// returns 1 for an open carrier network, 0 for a secured one, -1 if unknown
	private int IsCarrierOpenNetwork(String ssid) {

        WiFiProfilePolicyData policyData = null;
        int nResult = -1;
        policyData = m_mapNWDProfilesPolicyDataMap.get(ssid);
        if (policyData != null) {
            // A security type of 0 means open; any other value means secured. The lookup needs the
            // exact map key.
            if (policyData.getSecurityType() == 0) {
                nResult = 1;
            } else {
                nResult = 0;
            }
        }
        MNDLog.v("MNDLOG_JAVA_WIFI",
                        "[MND_8534][MNDPM][IsCarrierOpenNetwork] returning: "
                                        + nResult);
        return nResult;
	}
	
	private TriggeredSSIDData GetSSIDTriggeredNetwork(String ssid) {
		return m_listProximityTriggerSSIDMap.get(ssid);
	}
	
	/**
	 * Entries are kept and only their found flag is reset. Null values are skipped.
	 */
	private void ClearAllFoundSSIDTriggers() {
		Enumeration<String> strEnum = Collections
				.enumeration(m_listProximityTriggerSSIDMap.keySet());
		while (strEnum.hasMoreElements()) {
			String sKey = strEnum.nextElement();
			TriggeredSSIDData triggeredData = m_listProximityTriggerSSIDMap
					.get(sKey);
			if (triggeredData != null)
				triggeredData.bTriggerSSIDFoundInScan = false;
		}
		
	}

	private Boolean IsCarrierNetworkSharedPreferences(String ssid) {
        if (TextUtils.isEmpty(ssid) == true) {
                MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_3111] isCarrierNetworkSharedPreferences() :: ssid = null or is empty");
                return false;
        }

        MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_2137] IsCarrierNetworkSharedPreferences( " + ssid + "):  start");

        // MODE_MULTI_PROCESS makes the platform reload the file if another process has changed it,
        // so carrier profiles written elsewhere are seen.
        SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", android.content.Context.MODE_PRIVATE | android.content.Context.MODE_MULTI_PROCESS);

        if (prefs != null) {
                MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_2137] IsCarrierNetworkSharedPreferences - prefs are not empty");
                // A missing set means not carrier. Set.contains is exact and case-sensitive,
                // unlike the case-insensitive list check in IsCarrierNetwork.
                Set<String> network_list = prefs.getStringSet("current_carrier_profiles", null);

                if(network_list != null) {
                        MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_2137] IsCarrierNetworkSharedPreferences( " + ssid + "):  Found SSID");
                        return network_list.contains(ssid);
                }
        }

        return false;
	}
	
	/**
	 * Null or empty ssid returns false. List entries match ignoring case, and empty entries are
	 * skipped. If none match, the aggregator check below decides.
	 */
	private Boolean IsCarrierNetwork(String ssid) {
        if (TextUtils.isEmpty(ssid) == true) {
                MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_3111] isCarrierNetwork() :: ssid = null or is empty");
                return false;
        }

		int nCount = m_listCarrierSSIDs.size();
		for (int i = 0; i < nCount; i++) {
			String sprintSSID = (String) m_listCarrierSSIDs.get(i);
            if (TextUtils.isEmpty(sprintSSID) == true) {
                    MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_3111] isCarrierNetwork() :: sprintSSID = null or is empty... continue");
                    continue;
            }
             if (sprintSSID.compareToIgnoreCase(ssid) == 0) {
                    return true;
            }

		}
		if (nCount == 0)
			MNDLog.v("MNDLOG_JAVA_WIFI",
					"[MNDPM][IsCarrierNetwork] m_listCarrierSSIDs size is 0");
		// This runs even when m_listCarrierSSIDs is empty, so an SSID can count as carrier with no
		// list entry at all.
		if (true == IsSprintBoingoNetwork(ssid)) {
			return true;
		}
		MNDLog.v("MNDLOG_JAVA_WIFI",
				"[CDMA_Auth][MND_6810][IsCarrierNetwork][" + ssid
						+ "] return false");
		return false;
	}

	@Override
	protected Boolean IsBoingoNetwork(String ssid) {
		boolean binitialized = m_wagWrapper.BoingoInitialised();
		if (binitialized == true && IsBoingoSessionInProgress() == true) {

		}

		if (SMSIMNDApplication.getFlavor().isFlavorOfSprintFamily()
				&& IsSprintBoingoNetwork(ssid) == true) {
			return true;
		}
		return m_wagWrapper.HasAggregratorNetwork(ssid,
				WagType.WAG_TYPE_BOINGO) ? true : false;
	}
	
	private Boolean IsSprintBoingoNetwork(String ssid) {
		return ((m_wagWrapper.HasAggregratorNetwork(ssid,
				WagType.WAG_TYPE_BOINGO)) && IsSprintPreferedWAGType(ssid)) ? true
				: false;
	}
	
	
	
	
	/**
	 * This is a non-static inner class, so each instance needs an enclosing WiFiEngine. SSID and
	 * security never change. The found flag is mutable and reset by ClearAllFoundSSIDTriggers.
	 */
	public class TriggeredSSIDData
	{
		public final String m_SSID;
		public final int m_Security;
		
		public TriggeredSSIDData(String ssid, int security)
		{
			m_SSID = ssid;
			m_Security = security;
		}
		
		boolean bTriggerSSIDFoundInScan = false;
	}
	
	
}
