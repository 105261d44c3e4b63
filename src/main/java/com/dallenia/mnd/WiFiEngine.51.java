package com.dallenia.mnd;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import com.dallenia.analytics.AnalyticsReportingData;
import com.dallenia.eulastamper.SmartAutomaticApLogin;
import com.dallenia.nwd.common.NWDScanResult;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.ISEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler {

    private Boolean m_bPrioritizeWiFiFrequencyForUserProfile = false;
    /**
     * Keyed by BSSID; entries are dropped per SSID through m_SSIDBSSIDMap when NETWORK_REMOVED is
     * sent.
     */
    Map<String, NWDScanResult> m_BSSIDListMap = new HashMap<>();
    //Maps each SSID to the BSSIDs seen for it.
    Map<String, Collection<String>> m_SSIDBSSIDMap = new HashMap<>();
    private Boolean m_bEnabledUserPrioritizedProfiles;
    private BlacklistEngine m_blacklistEngine;
    private ArrayList<String> m_listPOST_WIFI_CREDENTIALS_SSIDs;
    //Policy data of the configured profiles, keyed by SSID or by a user profile group name.
    Map<String, WiFiProfilePolicyData> m_mapNWDProfilesPolicyDataMap;
    private WiFiProfilePolicyData m_wifiProfileDataPolicySettingsEngine;
    //Per SSID, a flag telling whether the profile is treated as externally connected.
    Map<String, Boolean> m_ExternallyConnectedProfile_map;
    //SSIDs of profiles detected as residual.
    private Map<String, Boolean> m_detectedResidualProfileMap;
    private WifiManager m_WifiManager;

    /* Function to filter out notification of a profile when:
     * 1. Credentials are required and but not populated
     * 2. SSID is added to filter list */
    private Boolean IsSendEventAllowedForSSID(String ssid, NetWiseConstants.CredentialType credtype, Boolean bIncludeAllReasons) {
        // A notification is allowed unless a reason below blocks it. Quotes are stripped first so
        // both lookups see the bare SSID. The credential check always runs, but the scan filter
        // list is only consulted when bIncludeAllReasons is true.
        Boolean bSendNotification = true;
        ssid = UtilityFuncs.removeEnclosingQuotes(ssid);
        if (NetworkUsesAPIProvidedCredentials(ssid)) {
            if (IsCredentialsPopulated(credtype) == false) {
                bSendNotification = false;
                MNDLog.i("MNDLOG_JAVA_WIFI", "[PrintConfiguredNetworks][NWD_1259]" + "IsSendEventAllowedForSSID()- Not sending  notification as credentials " +
                        "are empty and credtype is " + credtype.name() + " ,bIncludeAllReasons is " + bIncludeAllReasons);
            }
        }
        if (bSendNotification && bIncludeAllReasons) {
            if (NWDSSIDScanListFilter.contains(ssid)) {
                MNDLog.i("MNDLOG_JAVA_WIFI", "[PrintConfiguredNetworks][NWD_1259]" + "IsSendEventAllowedForSSID()- Not sending notification " +
                        "as profile " + ssid + " Is in NWDSSIDScanListFilter list ,bIncludeAllReasons is " + bIncludeAllReasons);
                bSendNotification = false;
            }
        }
        return bSendNotification;
    }

    /*
         Filters Profiles who uses API provided credentials: sends NETWORK_REMOVED for each of them found in the
         scan results, optionally starts a new scan and adds their SSIDs to the scan filter.
     */
    private void FilterAllCarrierProfilesUsingAPICredentials(Boolean bExecuteScan, String Source, NWDSSIDScanListFilter.FILTER_SSID_Reason reason) {
        final WifiManager wifimanager = getWifiManager(m_service);
        if (wifimanager != null) {
            final List<ScanResult> rawnetworklist = getScanResults(wifimanager);
            if (rawnetworklist != null) {
                for (ScanResult sr : rawnetworklist) {
                    // One NETWORK_REMOVED is sent per matching scan result, so an SSID seen on
                    // several BSSIDs gets one event per BSSID. Only the first of these still finds
                    // BSSIDs to flush.
                    if (NetworkUsesAPIProvidedCredentials(sr.SSID)) {
                        MNDLog.i("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS]Handling " + Source + " Sending NETWORK_REMOVED, ssid=" + sr.SSID + " bssid=" + sr.BSSID
                                + " for reason " + reason.name());
                        SendEvent_Network_Removed(sr.SSID, sr.BSSID, 13);
                    }
                }
                // A new scan is only requested when scan results could be read.
                if (bExecuteScan) {
                    if (startScan(wifimanager) == false) {
                        MNDLog.w("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS] Handling " + "NOTIFY_POST_WIFI_CREDENTIALS_REMOVED Intent: WifiManager.startscan failed");
                    }
                }
            }
        } else {
            MNDLog.w("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS]Handling " + Source + " WifiManager is null");
        }
        // The SSID filter is applied to every POST_WIFI_CREDENTIALS SSID even when WifiManager or
        // the scan results were null. Filtering therefore does not depend on the removal events
        // having been sent.
        for (String ssid : m_listPOST_WIFI_CREDENTIALS_SSIDs) {
            FilterSSIDFromScan(ssid, false, reason);
        }
    }

    private void StopFilterAllCarrierProfilesUsingAPICredentials(String source, NWDSSIDScanListFilter.FILTER_SSID_Reason reason) {
        for (String ssid : m_listPOST_WIFI_CREDENTIALS_SSIDs) {
            StopFilterSSIDFromScan(ssid, source, false);
        }
    }

    /*
     * Sends a NETWORK_REMOVED access point notification for the given ssid/bssid
     * */
    private void SendEvent_Network_Removed(String ssid, String bssid, int iSourceID) {
        MNDLog.i("MNDLOG_JAVA_WIFI", "[SendEvent_Network_Removed] ssid:" + ssid + ",bssid:" + bssid + ", Source is " + iSourceID);
        com.dallenia.smevent.CSEvent apnotify = new com.dallenia.smevent.CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
        apnotify.SetFromJava();
        apnotify.SetModule("smwifi");
        apnotify.SetSourcingModule("smwifi");
        apnotify.SetOriginalModule("smwifi");
        apnotify.SetCommand("accesspointnotify");
        apnotify.SetString("notifytype", "removed");
        apnotify.SetString("ssid", ssid);
        apnotify.SetString("bssid", bssid);
        apnotify.SetError(0);
        SendEvent(apnotify);

        //After sending NETWORK_REMOVED flush all the corresponding BSSIDs from m_BSSIDListMap.
        //get all the bssids for the ssid.
        final String ssidToRemove = ssid;
        // Each NETWORK_REMOVED also drops every BSSID recorded for this ssid from m_BSSIDListMap
        // and then the ssid itself, so the two maps stay in step. Later calls for the same ssid
        // find no entry and remove nothing. The lookup uses the ssid exactly as passed, so a
        // quoted and an unquoted form are different keys.
        Collection<String> bssids = m_SSIDBSSIDMap.get(ssidToRemove);
        if (bssids != null) {
            //remove every BSSID for the ssid from m_BSSIDListMap.
            for (String sbssid : bssids) {
                //remove bssid from map
                m_BSSIDListMap.remove(sbssid);
                MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_1453]" + "[SendEvent_Network_Removed] Removing bssid=" + sbssid + " from m_BSSIDListMap");
            }
            //remove the ssid from m_SSIDBSSIDMap as we have removed every bssid for the ssid
            m_SSIDBSSIDMap.remove(ssidToRemove);
            MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_1453]" + "[SendEvent_Network_Removed] Removing ssid=" + ssidToRemove + " from m_SSIDBSSIDMap");
        }
    }

    /*
     * Sends an API credentials operation notification carrying the given operation code
     * */
    private void SendEvent_op_Notification(AnalyticsReportingData.APICredentialsOperationCode eCode) {
        com.dallenia.smevent.CSEvent op_notification = new com.dallenia.smevent.CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
        op_notification.SetFromJava();
        op_notification.SetModule("smwifi");
        op_notification.SetSourcingModule("smwifi");
        op_notification.SetOriginalModule("smwifi");
        op_notification.SetCommand("apicredentialsoperationnotification");
        // The error field carries the ordinal of the code, so reordering the enum constants
        // changes the value receivers see.
        op_notification.SetError(eCode.ordinal());
        op_notification.SetErrorString(AnalyticsReportingData.APICredentialsOperationCodeDesc(eCode));
        SendEvent(op_notification);
    }

    //Given a profile's SSID determine if it can be considered a candidate for QoS rating.
    boolean IsProfileAQoSCandidate(String ssid, String bssid) {
        if (TextUtils.isEmpty(ssid)) {
            MNDLog.e("MNDLOG_JAVA_WIFI", "IsProfileAQoSCandidate(), ssid is null or empty");
            return false;
        }

        // Carrier networks pass a longer chain of checks: not externally connected, a non-empty
        // bssid, not blacklisted when BSSID connectivity applies, location allowed, not residual
        // and not user configured. Every failing branch falls through to return false.
        if (IsCarrierNetwork(ssid)) {
            if (IsExternallyConnected()) {
                MNDLog.i("MNDLOG_JAVA_WIFI", "IsProfileAQoSCandidate(), will not execute QoS "
                        + "for " + ssid + " as it is an externally connected carrier profile.");
            } else {
                if (TextUtils.isEmpty(bssid)) {
                    MNDLog.e("MNDLOG_JAVA_WIFI", "IsProfileAQoSCandidate(), bssid is null or empty for " + ssid);
                    //Without a bssid no QoS is done.
                } else {
                    // The blacklist only excludes the access point when ShouldUseBSSIDConnectivity
                    // holds for the SSID.
                    if (ShouldUseBSSIDConnectivity(ssid) && m_blacklistEngine.IsAccessPointBlacklisted(ssid, bssid)) {
                        MNDLog.i("MNDLOG_JAVA_WIFI", "IsProfileAQoSCandidate(), will not execute QoS "
                                + "for " + ssid + ", " + bssid + " as it is an externally connected blacklisted carrier profile.");
                    } else {
                        if (enableCarrierProfileMgmtWhenLocDisabled() && isLocationServiceDisabled()) {
                            MNDLog.v("MNDLOG_JAVA_WIFI", "IsProfileAQoSCandidate(), will not execute QoS "
                                    + "for " + ssid + " as location services are disabled");
                        } else if (m_detectedResidualProfileMap.containsKey(ssid)) {
                            MNDLog.v("MNDLOG_JAVA_WIFI", "IsProfileAQoSCandidate(), will not execute QoS "
                                    + "for " + ssid + " as it is a residual profile.");
                        } else {
                            //A carrier profile configured by the user is treated as residual even
                            //before it is added to m_detectedResidualProfileMap.
                            if (IsProfileUserConfigured(ssid)) {
                                MNDLog.v("MNDLOG_JAVA_WIFI", "IsProfileAQoSCandidate(), will not execute QoS "
                                        + "for " + ssid + " as it is a residual profile."
                                        + "Note: m_detectedResidualProfileMap does not contain " + ssid + " yet.");
                            } else {
                                MNDLog.i("MNDLOG_JAVA_WIFI", "IsProfileAQoSCandidate(), will execute QoS for " + ssid);
                                return true;
                            }
                        }
                    }
                }
            }
        } else { //User configured
            // User networks are only excluded by disabled location services or a residual entry.
            if (enableCarrierProfileMgmtWhenLocDisabled() && isLocationServiceDisabled()) {
                MNDLog.v("MNDLOG_JAVA_WIFI", "IsProfileAQoSCandidate(), will not execute QoS "
                        + "for " + ssid + " as location services are disabled");
            } else {
                if (m_detectedResidualProfileMap.containsKey(ssid)) {
                    MNDLog.v("MNDLOG_JAVA_WIFI", "IsProfileAQoSCandidate(), will not execute QoS "
                            + "for " + ssid + " as it is a residual profile.");
                } else {
                    MNDLog.i("MNDLOG_JAVA_WIFI", "IsProfileAQoSCandidate(), will execute QoS for " + ssid);
                    return true;
                }
            }
        }
        return false;
    }

    //Returns the policy data for the ssid, looking up user profiles under their group name.
    WiFiProfilePolicyData GetProfilePolicyData(String ssid) {

        WiFiProfilePolicyData profileData = null;
        if (TextUtils.isEmpty(ssid)) {
            MNDLog.e("MNDLOG_JAVA_WIFI", "GetProfilePolicyData(), ssid is null or empty");
            return profileData;
        }
        String lookupSSID = ssid;
        boolean bHasProfileAddedToConfigStoreEvent = false;
        // containsKey is checked first because get() returns null for a missing SSID, and unboxing
        // that null into the boolean would throw.
        if (m_ExternallyConnectedProfile_map.containsKey(ssid)) {
            bHasProfileAddedToConfigStoreEvent = m_ExternallyConnectedProfile_map.get(ssid);
            MNDLog.i("MNDLOG_JAVA_WIFI", "GetProfilePolicyData() Map returned value for ssid: " + ssid  +  " is bHasProfileAddedToConfigStoreEvent: " + bHasProfileAddedToConfigStoreEvent);
        }

        //The configuration is only fetched from the WCM for user profiles.
        if (bHasProfileAddedToConfigStoreEvent || IsUserProfile("\"" + lookupSSID + "\"")) {
            WifiConfiguration wifiConfig = WifiConfigurationManager.getInstance().getConfigurationForNetwork(lookupSSID);
            if (wifiConfig != null) {
                MNDLog.i("MNDLOG_JAVA_WIFI", "GetProfilePolicyData() m_bEnabledUserPrioritizedProfiles: " + m_bEnabledUserPrioritizedProfiles);
                int nProfileType = GetUserProfileType(wifiConfig);
                NetWiseConstants.SecurityType securityType = GetSecurityType(wifiConfig);
                if (m_bEnabledUserPrioritizedProfiles) {
                    // Profile types are compared by ordinal, so the int from GetUserProfileType
                    // must follow the declaration order of NetWiseConstants.ProfileType.
                    if (nProfileType == NetWiseConstants.ProfileType.USER_PROFILE_OPEN.ordinal()) {
                        if (securityType == NetWiseConstants.SecurityType.SECURITY_NONE) {
                            // The policy is then looked up under the group name instead of the
                            // SSID. When type and security disagree, for example an open profile
                            // type with WPA security, lookupSSID stays the plain SSID.
                            lookupSSID = "(User Open Profiles)";
                        }
                    } else if (nProfileType == NetWiseConstants.ProfileType.USER_PROFILE_SECURED.ordinal()) {
                        if (securityType != NetWiseConstants.SecurityType.SECURITY_NONE && securityType != NetWiseConstants.SecurityType.SECURITY_UNKNOWN) {
                            lookupSSID = "(User Secured Profiles)";
                        }
                    }
                } else if (nProfileType == NetWiseConstants.ProfileType.USER_PROFILE.ordinal()) {
                    lookupSSID = "(User Profiles)";
                }
                MNDLog.i("MNDLOG_JAVA_WIFI", "GetProfilePolicyData() ssid=" + ssid + ", lookupSSID=" + lookupSSID + ", nProfileType=" + nProfileType + ", securityType=" + securityType);
            } else {
                MNDLog.i("MNDLOG_JAVA_WIFI", "GetProfilePolicyData() wifiConfig is null");
            }
        } else {
            MNDLog.i("MNDLOG_JAVA_WIFI", "GetProfilePolicyData() " + lookupSSID + " is not a user profile and bHasProfileAddedToConfigStoreEvent: " + bHasProfileAddedToConfigStoreEvent);
        }
        // Returns null when the settings engine is not set or has no entry for lookupSSID.
        if (m_wifiProfileDataPolicySettingsEngine != null) {
            profileData = m_wifiProfileDataPolicySettingsEngine.FindByProfileName(lookupSSID);
        }
        return profileData;
    }

    private void deleteOldLoginInfo() {
        MNDLog.i("MNDLOG_JAVA_WIFI", "deleteOldLoginInfo...");
        // Any exception while clearing stored logins is logged and swallowed, so callers are never
        // interrupted by it.
        try {
            SmartAutomaticApLogin smartAutomaticApLogin = SmartAutomaticApLogin.getNewInstance(m_context);
            if (smartAutomaticApLogin != null) {
                smartAutomaticApLogin.clearAllLogins();
                smartAutomaticApLogin.clearEmail();
            }
        } catch (Exception ex) {
            MNDLog.i("MNDLOG_JAVA_WIFI", "deleteOldLoginInfo exception: " + ex.getMessage());
        }
    }

    /* Determines whether the given ssid is the currently connected network
     * and is flagged as externally connected.
     */
    public boolean IsSsidExternallyConnected(Context context, String ssid) {
        boolean isexternallyconnected = false;
        //we check if we are connected before proceeding
        if (IsConnected(false, context) == 1) {
            String sCurrentSSID = getCurrentSSID(context);
            // The ssid must equal the current SSID exactly, with no quote stripping. A missing map
            // entry leaves the result false.
            if (ssid.equals(sCurrentSSID) && m_ExternallyConnectedProfile_map.containsKey(ssid)) {
                isexternallyconnected = m_ExternallyConnectedProfile_map.get(ssid);
                MNDLog.i("MNDLOG_JAVA_WIFI", "IsExternallyConnected Map returned value for ssid: " + ssid + " is isexternallyconnected: " + isexternallyconnected);
            } else {
                MNDLog.i("MNDLOG_JAVA_WIFI", "IsExternallyConnected Either passed in ssid: " + ssid + " do not matches currently connected sCurrentSSID: " + sCurrentSSID + " or map does not contain passed in ssid");
            }
        } else {
            MNDLog.i("MNDLOG_JAVA_WIFI", "IsExternallyConnected IsConnected return false");
        }
        MNDLog.i("MNDLOG_JAVA_WIFI", "IsExternallyConnected returning isexternallyconnected : " + isexternallyconnected);
        return isexternallyconnected;
    }

    //Returns the '|' separated BSSIDs of the scanned APs of ssid, leaving out bssid.
    private String getNeighboringBSSIDs(String ssid, String bssid) {
        // BSSIDs are joined with '|'. For example, APs A, B and C of the ssid with bssid B give
        // "A|C". A null bssid keeps all three: "A|B|C".
        String neighboringBSSIDs = "";
        // The WifiManager is fetched once and kept in m_WifiManager for later calls.
        if (null == m_WifiManager) {
            m_WifiManager = getWifiManager(m_service);
        }
        List<ScanResult> apList = getScanResults(m_WifiManager);
        if (ssid != "" && !ssid.isEmpty() && apList != null) {
            for (ScanResult thisAP : apList) {
                // Scan SSIDs are compared exactly, so a quoted ssid will not match the unquoted
                // scan value.
                if (thisAP != null && thisAP.SSID.equals(String.valueOf(ssid))) {
                    if (bssid == null) {
                        if (neighboringBSSIDs != "")
                            neighboringBSSIDs = neighboringBSSIDs.concat("|");
                        neighboringBSSIDs = neighboringBSSIDs.concat(thisAP.BSSID);
                    } else { // not the bssid that we are currently connected to
                        if (!(bssid.equals(thisAP.BSSID))) {
                            if (neighboringBSSIDs != "")
                                neighboringBSSIDs = neighboringBSSIDs.concat("|");
                            neighboringBSSIDs = neighboringBSSIDs.concat(thisAP.BSSID);
                        }
                    }
                }
            }
        }
        MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_2351] " + "Searching for SSID = \"" + ssid + "\" and filtering out BSSID \"" + bssid + "\"");
        MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_2351] " + "Neighboring BSSIDS = " + neighboringBSSIDs);
        return neighboringBSSIDs;
    }

    @Override
    public boolean CanStartRxTxPolling() {
        // Polling is blocked only while WWAN is connected. The Wi-Fi state is logged but never
        // changes the result.
        boolean bToBeBlocked = false;
        boolean bWWANEngineConnected = WWANEngine.IsNetworkConnected(m_context);
        if (bWWANEngineConnected) {
            bToBeBlocked = true;
        } else {
            //Get the WIFIEngine status that reflects what WIFI connectivity thinks is the state
            int bWIFIEngineConnectedOrConnecting = IsConnected(true, m_context);
            if (bWIFIEngineConnectedOrConnecting > 0) {
                MNDLog.v("MNDLOG_JAVA_WIFI", "MND_ANALYTICS, PollRxTxBytes(), bWIFIEngineConnectedOrConnecting:" + bWIFIEngineConnectedOrConnecting);
            }
        }
        return !bToBeBlocked;
    }

    private boolean isPrefer5gEnabledForSSID(String ssid) {
        // Carrier SSIDs use their own prefer5G policy and give false when no policy exists. User
        // SSIDs and an empty ssid fall back to the global user-profile flag.
        boolean ret = false;
        if (!TextUtils.isEmpty(ssid)) {
            ssid = UtilityFuncs.removeEnclosingQuotes(ssid);
            if (IsCarrierNetwork(ssid)) {
                WiFiProfilePolicyData data = m_mapNWDProfilesPolicyDataMap.get(ssid);
                if (data != null && data.getPrefer5G()) {
                    ret = true;
                }
            } else {
                ret = m_bPrioritizeWiFiFrequencyForUserProfile;
            }
        } else {
            ret = m_bPrioritizeWiFiFrequencyForUserProfile;
        }
        return ret;
    }

    private boolean suitable5gApAvailable(String ssid, StringBuilder targetSSID) {
        boolean ret = false;
        // An empty ssid means any configured network may match.
        boolean matchAny = TextUtils.isEmpty(ssid);
        ArrayList<String> configuredSSIDs = new ArrayList<String>();
        if (matchAny) {
            List<WifiConfiguration> configuredNetworks = WifiConfigurationManager.getInstance().getConfiguredNetworks();
            // The configured SSIDs are copied while holding that list's lock, so the later scan
            // loop works on a snapshot without the lock.
            synchronized (configuredNetworks) {
                for (WifiConfiguration wifiConfig : configuredNetworks) {
                    configuredSSIDs.add(UtilityFuncs.removeEnclosingQuotes(wifiConfig.SSID));
                }
            }
            MNDLog.d("MNDLOG_JAVA_WIFI", "[3808]suitable5gApAvailable: configuredSSIDs = " + configuredSSIDs.toString());
        }

        ssid = UtilityFuncs.removeEnclosingQuotes(ssid);
        MNDLog.d("MNDLOG_JAVA_WIFI", "[3808]suitable5gApAvailable: ssidNoQuotes = " + ssid);
        MNDLog.d("MNDLOG_JAVA_WIFI", "suitable5gApAvailable: m_mapNWDProfilesPolicyDataMap.size = " + m_mapNWDProfilesPolicyDataMap.size());
        WifiManager wifimanager = getWifiManager(m_service);
        if (wifimanager != null) {
            List<ScanResult> rawnetworklist = getScanResults(wifimanager);
            for (ScanResult sr : rawnetworklist) {
                if (TextUtils.isEmpty(sr.SSID)) {
                    MNDLog.d("MNDLOG_JAVA_WIFI", "[3808]suitable5gApAvailable: ScanResult has null SSID");
                    continue;
                }

                if (matchAny) {
                    // With matchAny, ssid is replaced by each scanned SSID, so getMinConnectRssi
                    // is looked up for that network rather than the empty argument.
                    ssid = UtilityFuncs.removeEnclosingQuotes(sr.SSID);
                    if (configuredSSIDs.contains(ssid)) {
                        MNDLog.d("MNDLOG_JAVA_WIFI", "[3808]suitable5gApAvailable: matched configured network: " + sr.SSID);
                    } else {
                        continue;
                    }
                } else {
                    if (0 == UtilityFuncs.removeEnclosingQuotes(sr.SSID).compareTo(ssid)) {
                        MNDLog.d("MNDLOG_JAVA_WIFI", "[3808]suitable5gApAvailable: matched sr.SSID: " + sr.SSID);
                    } else {
                        continue;
                    }
                }

                int minConnectRssi = getMinConnectRssi(ssid);
                MNDLog.d("MNDLOG_JAVA_WIFI", "[3808]suitable5gApAvailable: minConnectRssi for " + ssid + " = " + minConnectRssi);
                // Frequencies are in MHz, and anything below 5000 counts as not 5 GHz.
                if (sr.frequency < 5000) {
                    MNDLog.d("MNDLOG_JAVA_WIFI", "[3808]suitable5gApAvailable: Not 5G");
                } else if (minConnectRssi != 0 && sr.level < minConnectRssi) {
                    MNDLog.d("MNDLOG_JAVA_WIFI", "[3808]suitable5gApAvailable: level to low");
                } else if (m_blacklistEngine.IsAccessPointBlacklisted(sr.SSID, sr.BSSID)) {
                    MNDLog.d("MNDLOG_JAVA_WIFI", "[3808]suitable5gApAvailable: blacklisted");
                } else {
                    // The first suitable AP wins and its SSID is appended as the scan reported it,
                    // possibly still quoted. targetSSID is untouched when none qualifies.
                    targetSSID.append(sr.SSID);
                    ret = true;
                    break;
                }
            }
        } else {
            MNDLog.e("MNDLOG_JAVA_WIFI", "[3808]suitable5gApAvailable: wifimanager is null.");
        }

        return ret;
    }

    private int getMinConnectRssi(String ssid) {
        // Returns 0, meaning no limit, when no policy entry is found.
        int minConnectRssi = 0;
        WiFiProfilePolicyData profilePolicyData;
        if (IsCarrierNetwork(ssid)) {
            profilePolicyData = m_mapNWDProfilesPolicyDataMap.get(ssid);
        } else {
            // For non-carrier SSIDs the shared "(User Profiles)" policy takes precedence. The open
            // or secured group is used only when that entry is absent.
            profilePolicyData = m_mapNWDProfilesPolicyDataMap.get("(User Profiles)");
            if (profilePolicyData == null) {
                if (IsOpenProfile(ssid)) {
                    MNDLog.d("MNDLOG_JAVA_WIFI", "[3808]getMinConnectRssi: " + ssid + " is OPEN profile");
                    profilePolicyData = m_mapNWDProfilesPolicyDataMap.get("(User Open Profiles)");
                } else {
                    profilePolicyData = m_mapNWDProfilesPolicyDataMap.get("(User Secured Profiles)");
                }
            }
        }

        if (profilePolicyData != null) {
            minConnectRssi = profilePolicyData.getRssiToConnect();
        }
        return minConnectRssi;
    }
}
