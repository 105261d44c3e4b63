package com.dallenia.mnd;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import com.dallenia.crypt.NWDKeyStore;
import com.dallenia.nwd.common.NWDScanResult;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler
{
    /**
     * Keyed by BSSID. m_SSIDBSSIDMap lists the BSSIDs held here for each SSID, and filtering
     * removes from both together.
     */
    Map<String, NWDScanResult> m_BSSIDListMap = new HashMap<String, NWDScanResult>();
    Map<String, Collection<String>> m_SSIDBSSIDMap = new HashMap<String, Collection<String>>();

    private int m_nWiFiScanDelaySeconds;
    private int m_nWiFiScanDelaySecondsDefault;
    private int m_nWiFiCarrierScanDelaySeconds;

    private int m_nScansNeededForAPAdd; // Number of scans needed before we can tell the UI about scan results.
    private int m_nScansNeededForAPRemove; // Number of scans needed before an AP that we know about doesn't show up in a scan that we remove it from UI.

    private Boolean m_bCarrierPremiumWifiEnabled;
    private ArrayList<String> m_listCarrierSSIDs;
    private ArrayList<String> m_listPOST_WIFI_CREDENTIALS_SSIDs;

    Map<String, WiFiProfilePolicyData> m_mapNWDProfilesPolicyDataMap;

    private ScanResult m_lastConnectedBSSIDScanResult = null;

    private String m_lastAssociatedSSID;
    private String m_lastAssociatedBSSID;

    /**
     * Set once POST_WIFI credential SSIDs were filtered for a locked credential store. It is
     * cleared when the keyguard is found secure.
     */
    private boolean m_bDetectedKeyGuardLocked = false;

    private boolean m_bHasActiveData = false;


    /**
     * Builds the list handed on from a raw scan. Premium SSIDs are dropped unless carrier premium
     * Wi-Fi is enabled, and SSIDs on the filter list are dropped. Carrier SSIDs the device is not
     * connected to must pass the RSSI threshold. Null entries are skipped, and an empty input
     * gives an empty array.
     */
    private NWDScanResult[] PrepareNWDScanResultListAfterFiltering_PremiumAP_And_UserFilteredAP(List<ScanResult> rawnetworklist, int nTop)
    {
        WifiManager wifimanager = getWifiManager(m_service);
        WifiInfo wi = getConnectionInfo(wifimanager);
        int nID = -1;
        List<ScanResult> filtered_networklist = new ArrayList<ScanResult>();
        ScanResult sr = null;

        // Stays empty when not connected; every comparison against it first checks isEmpty.
        String sSSIDConnected = "";
        boolean bScanFrequencyUpdated = false;

        if (IsConnected(m_service) == 1)
        {
            sSSIDConnected = getCurrentSSID(m_service.getApplicationContext());
        }

        // The credential-store filter follows the keyguard. While the keyguard is not secure, EAP
        // profiles with a CA certificate are filtered, and the flag records this. Once the
        // keyguard is secure again, the flag is cleared. Both filter map calls happen only up to
        // SDK 23.
        if (IsCredentialsPopulated(NetWiseConstants.CredentialType.CR_POST_WIFI_CREDENTIALS_API)) {
            Boolean bKeyGuardSecured = NWDKeyStore.isKeyguardSecure(m_context);
            if (bKeyGuardSecured && m_bDetectedKeyGuardLocked) {
                m_bDetectedKeyGuardLocked = false;
                if (Build.VERSION.SDK_INT <= 23)
                    NWDSSIDScanListFilter.ClearMap(NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_CRDENTIAL_STORE_LOCKED);
            } else if (!bKeyGuardSecured && Build.VERSION.SDK_INT <= 23 && NWDSSIDScanListFilter.containsFilterReason(NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_CRDENTIAL_STORE_LOCKED) == false) {
                // Only profiles with both a security type and an EAP type set, and with a CA
                // certificate file, are filtered here.
                for (String ssid : m_listPOST_WIFI_CREDENTIALS_SSIDs) {
                    WiFiProfilePolicyData pPolicyData = GetWiFiProfilePolicyData(ssid);
                    if (pPolicyData != null && pPolicyData.getSecurityType() != 0 && pPolicyData.getEAPType() != 0 &&
                            hasCACertFile(ssid)) {
                        m_bDetectedKeyGuardLocked = true;
                        MNDLog.i("MNDLOG_JAVA_WIFI", "Filtering Wifi AP:" + ssid + " for reason FILTER_REASON_CRDENTIAL_STORE_LOCKED");
                        FilterSSIDFromScan(ssid, false, NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_CRDENTIAL_STORE_LOCKED);
                    }
                }
            }
        }

        for (int n = 0; n < rawnetworklist.size(); n++)
        {
            sr = rawnetworklist.get(n);

            if (sr == null)
                continue;

            // The premium list is queried with the SSID wrapped in "mndprofile" on both sides, so
            // its entries only match in that form.
            if (m_bCarrierPremiumWifiEnabled || !m_policySettingsEngine.m_PremiumWifiSSIDList.contains("mndprofile" + sr.SSID + "mndprofile"))
            {
                ArrayList<String> listFilterSSIDs = NWDSSIDScanListFilter.GetSSIDFilterList();

                boolean bFilterNetworkFromScanList = false;

                // Only the first matching filter entry is handled; every path out of the match
                // breaks. The comparison is exact and case-sensitive.
                for (String s : listFilterSSIDs)
                {
                    if (s.compareTo(sr.SSID) == 0)
                    {
                        bFilterNetworkFromScanList = true;
                        EnumSet<NWDSSIDScanListFilter.FILTER_SSID_Reason> reason = NWDSSIDScanListFilter.GetSSIDFilterReasonList(s);

                        MNDLog.v("MNDLOG_JAVA_WIFI", " [filterssid] Filtering AP:" + sr.SSID + " from scan results for reasons: " + reason.toString());

                        Collection<String> bssids = m_SSIDBSSIDMap.get(sr.SSID);

                        // A residual profile kept in preferences keeps its cached BSSIDs.
                        if (reason.contains(NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_RESIDUAL_PROFILES))
                        {
                            MNDLog.v("MNDLOG_JAVA_WIFI", " [NWD-1295] Filtering AP:" + sr.SSID + " from scan results for reasons: " + reason.toString());
                        }
                        else
                        {
                            if (DoesPreferencesContainResidualProfile(s)) {
                                MNDLog.v("MNDLOG_JAVA_WIFI", " [NWD-1295] NOT FILTERING AP AS IT IS RESIDUAL PROFILE: " + sr.SSID);
                                break;
                            }
                        }

                        // Report that credentials for this network are missing
                        if (reason.contains(NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NO_API_CREDENTIALS))
                            SendLoginFailedIntent("SCAN_RESULTS_PROCESSING", true, NetWiseConstants.LoginFailedErorCode.LOGIN_FAILED_REASON_CREDS_EMPTY);

                        // Evicts every cached BSSID of the filtered SSID and then the SSID entry
                        // itself, keeping the two maps consistent with each other.
                        if (bssids != null)
                        {
                            for (String bssid : bssids)
                            {
                                m_BSSIDListMap.remove(bssid);
                            }

                            m_SSIDBSSIDMap.remove(sr.SSID);
                        }

                        break;
                    }
                }

                // Empty SSIDs never take the carrier path, and an empty carrier list skips it
                // entirely.
                if (!bFilterNetworkFromScanList && m_listCarrierSSIDs.size() > 0 && !sr.SSID.isEmpty())
                {
                    if (m_listCarrierSSIDs.contains(sr.SSID))
                    {
                        boolean bConnectedToCarrierNetwork = false;
                        // The network the device is on is exempt from the RSSI test. If it has not
                        // yet reached the scan count needed for adding, its index is forced to
                        // nTop and an "added" notify goes out at once.
                        if (IsConnected(m_service) == 1 && !sSSIDConnected.isEmpty() && sSSIDConnected.equals(sr.SSID))
                        {
                            bConnectedToCarrierNetwork = true;
                            NWDScanResult thisNWDScanResult = m_BSSIDListMap.get(sr.BSSID);
                            if (thisNWDScanResult != null)
                            {
                                if (thisNWDScanResult.ScanIndex() < m_nScansNeededForAPAdd)
                                {
                                    MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_8404] Force the connected network scan count to " + nTop);

                                    ScanResult thisScanResult = thisNWDScanResult.ScanResult();
                                    thisNWDScanResult.setScanIndex(nTop);

                                    CSEvent apnotify = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                                    apnotify.SetFromJava();
                                    apnotify.SetModule("smwifi");
                                    apnotify.SetSourcingModule("smwifi");
                                    apnotify.SetOriginalModule("smwifi");
                                    apnotify.SetCommand("accesspointnotify");
                                    apnotify.SetString("notifytype", "added");
                                    apnotify.SetString("ssid", thisScanResult.SSID);
                                    apnotify.SetInt("wagaggregatortype", thisNWDScanResult.getWagType().ordinal());
                                    apnotify.SetBool("blacklisted", thisNWDScanResult.IsBlackListed());
                                    apnotify.SetString("bssid", thisScanResult.BSSID);
                                    apnotify.SetString("rssi", Integer.toString(thisScanResult.level));
                                    apnotify.SetString("security", thisScanResult.capabilities);
                                    apnotify.SetError(0);

                                    MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_8404][accesspointnotify:added" +
                                            "] Executing SendEvent for command = " + apnotify.GetCommand() + " ," +
                                            "notifytype = added ," +
                                            "SSID = " + thisScanResult.SSID + "," +
                                            "BSSID = " + thisScanResult.BSSID + "," +
                                            "blacklisted = " + apnotify.GetBool("blacklisted"));

                                    SendEvent(apnotify);

                                    Raise_NOTIFY_MANGED_NETWORK_RSSI_UPDATED_intent("added", thisNWDScanResult);
                                }
                            }
                        }

                        // The carrier scan delay is applied once per pass, at the first carrier
                        // SSID seen while not connected to it. The delay is restored to the
                        // default after the loop when none is seen.
                        if (!bConnectedToCarrierNetwork)
                        {
                            if (!bScanFrequencyUpdated)
                            {
                                MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[MND-8346] Setting m_nWiFiScanDelaySeconds to " + m_nWiFiCarrierScanDelaySeconds + " seconds.");
                                m_nWiFiScanDelaySeconds = m_nWiFiCarrierScanDelaySeconds;
                                bScanFrequencyUpdated = true;
                            }

                            WiFiProfilePolicyData profilepolicydata;
                            int nRssi = sr.level;

                            profilepolicydata = m_mapNWDProfilesPolicyDataMap.get(sr.SSID);
                            // With no policy data for the SSID there is no threshold to test, and
                            // the AP is kept.
                            if (profilepolicydata != null)
                            {
                                int nRssiConnectThreshold = profilepolicydata.getRssiToConnect();
                                // This filter entry is keyed by BSSID, while the filter list
                                // checked above is compared against SSIDs. One weak node therefore
                                // hides only itself, not the whole carrier SSID.
                                EnumSet<NWDSSIDScanListFilter.FILTER_SSID_Reason> set = NWDSSIDScanListFilter.GetSSIDFilterReasonList(sr.BSSID);

                                // At or below the threshold fails, so the test is inclusive. With
                                // a threshold of -75, a level of -80 or -75 is filtered and -74 is
                                // kept.
                                if (nRssi <= nRssiConnectThreshold)
                                {
                                    int nCount = -1;
                                    // The reason is added at most once per BSSID. Only a BSSID
                                    // with no entry at all gets a count and an analytics event. If
                                    // the reason is already present, nothing is added, and nCount
                                    // stays -1 outside the first branch.
                                    if (set == null)
                                    {
                                        nCount = NWDSSIDScanListFilter.AddToMap(sr.BSSID, NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_RSSI_THRESHOLD_NOT_MATCHING);
                                        if (SetupConfigurationsHelper.IsDebugAnalyticsEnabled()) {
                                            m_service.ToastMessage("Failed threshold test! Count:" + nCount, 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
                                        }
                                        if (SetupConfigurationsHelper.IsDebugAnalyticsEnabled())
                                            MNDLog.i("MNDLOG_JAVA_WIFI", "Failed threshold test!:- Executing SendAnalyticsDebugEvent for reason code " + NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_RSSI_THRESHOLD_NOT_MATCHING.ordinal());
                                        SendAnalyticsDebugEvent("filterssid", sr.SSID, sr.BSSID, NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_RSSI_THRESHOLD_NOT_MATCHING.name(), NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_RSSI_THRESHOLD_NOT_MATCHING.ordinal());
                                    }
                                    else if (set != null && !set.contains(NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_RSSI_THRESHOLD_NOT_MATCHING))
                                    {
                                        NWDSSIDScanListFilter.AddToMap(sr.BSSID, NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_RSSI_THRESHOLD_NOT_MATCHING);
                                    }
                                    if (SetupConfigurationsHelper.IsDebugAnalyticsEnabled()) {
                                        MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[MND-8345][MND_8404][debuganalytics_Tracking][count:" + nCount +"] Failed threshold test! Filtering AP: " + sr.SSID + ":" + sr.BSSID + " from scan list.  RSSI=" + nRssi + ", RSSIConnectThreshold=" + nRssiConnectThreshold);
                                    } else {
                                        MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[MND-8345][MND_8404] Failed threshold test! Filtering AP: " + sr.SSID + ":" + sr.BSSID + " from scan list.  RSSI=" + nRssi + ", RSSIConnectThreshold=" + nRssiConnectThreshold);
                                    }
                                    // Below the threshold: leave this AP out of the list
                                    bFilterNetworkFromScanList = true;
                                }
                                else
                                {
                                    int nCount = -1;
                                    // Leaving the filter is reported only for a BSSID that
                                    // actually carried the threshold reason, so each add and
                                    // remove is reported once.
                                    if (set != null && set.contains(NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_RSSI_THRESHOLD_NOT_MATCHING)) {
                                        // Something has changed that causes us pass the threshold test, but we're already filtered. Remove the entry
                                        nCount = NWDSSIDScanListFilter.RemoveFromMap(sr.BSSID, NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_RSSI_THRESHOLD_NOT_MATCHING);
                                        if (SetupConfigurationsHelper.IsDebugAnalyticsEnabled()) {
                                            MNDLog.i("MNDLOG_JAVA_WIFI", "Matching threshold test!:- Executing SendAnalyticsDebugEvent for reason code 99");
                                        }
                                        if (SetupConfigurationsHelper.IsDebugAnalyticsEnabled()) {
                                            m_service.ToastMessage("Matching threshold test! Count:" + nCount, 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
                                        }
                                        SendAnalyticsDebugEvent("filterssid", sr.SSID, sr.BSSID, "FILTER_REASON_END", 99);
                                    }

                                    if (SetupConfigurationsHelper.IsDebugAnalyticsEnabled()) {
                                        MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[MND-8345][MND_8404][debuganalytics_Tracking][count:" + nCount +"]Matching threshold test! Stop Filtering AP: " + sr.SSID + ":" + sr.BSSID + " from scan list.  RSSI=" + nRssi + ", RSSIConnectThreshold=" + nRssiConnectThreshold);
                                    } else {
                                        MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[MND-8345][MND_8404] Matching threshold test! Stop Filtering AP: " + sr.SSID + ":" + sr.BSSID + " from scan list.  RSSI=" + nRssi + ", RSSIConnectThreshold=" + nRssiConnectThreshold);
                                    }
                                }
                            }
                        }
                    }
                }

                if (!bFilterNetworkFromScanList) {
                    filtered_networklist.add(sr);
                }

            }
            else
            {
                MNDLog.v("MNDLOG_JAVA_WIFI", "Filtering Premium Wifi AP:" + sr.SSID + " from scan results");
                if (wi != null && wi.getSSID() != null && wi.getSSID().compareTo(sr.SSID) == 0)
                {
                    nID = wi.getNetworkId();
                    NWDScanResult thisNWDScanResult = m_BSSIDListMap.get(sr.BSSID);
                    if (thisNWDScanResult != null)
                    {
                        Integer val = thisNWDScanResult.ScanIndex();
                        // Clamps the connected premium AP's scan index to at most nTop -
                        // m_nScansNeededForAPRemove + 1. With nTop 10 and 3 scans needed, an index
                        // of 9 becomes 8, and 8 or less is left as it is.
                        if (val > (nTop - m_nScansNeededForAPRemove))
                        {
                            thisNWDScanResult.setScanIndex(nTop - m_nScansNeededForAPRemove + 1);
                        }
                    }
                }
            }
        }

        if (!bScanFrequencyUpdated)
        {
            m_nWiFiScanDelaySeconds = m_nWiFiScanDelaySecondsDefault;
        }

        // Removal and disconnect run once, after the loop, for the last matching network id. This
        // keeps the loop over scan results free of connection changes.
        if (nID != -1)
        {
            MNDLog.v("MNDLOG_JAVA_WIFI", "Disconnecting Premium Wifi Network");
            removeNetwork(wifimanager, nID, false);
            MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][PrepareNWDScanResultListAfterFiltering_PremiumAP_And_UserFilteredAP] Executing removeNetwork for nNetworkID = " + nID);
            wifimanager.disconnect();
        }

        // Each kept result is wrapped in a new NWDScanResult. Only entries whose SSID equals the
        // connected SSID take the active-data flag.
        NWDScanResult[] networklist = new NWDScanResult[filtered_networklist.size()];
        for (int n = 0; n < filtered_networklist.size(); n++)
        {
            networklist[n] = new NWDScanResult(filtered_networklist.get(n));

            if (!sSSIDConnected.isEmpty() && sSSIDConnected.equals(networklist[n].ScanResult().SSID))
            {
                networklist[n].markActiveData(m_bHasActiveData);
            }

            ScanResult thisScanResult = networklist[n].ScanResult();

            if (networklist[n].HasActiveData()) {
                MNDLog.i("MNDLOG_JAVA_WIFI", "[SCAN_RESULT_MND_5285_BOINGO][HasActiveData]" +
                        " SSID = " + thisScanResult.SSID + "," +
                        "BSSID = " + thisScanResult.BSSID + "," +
                        "HasActiveData = " + networklist[n].HasActiveData());
            } else {
                MNDLog.i("MNDLOG_JAVA_WIFI", "[SCAN_RESULT_MND_5285_BOINGO]" +
                        " SSID = " + thisScanResult.SSID + "," +
                        "BSSID = " + thisScanResult.BSSID);
            }
        }

        return networklist;
    }


    /**
     * A null or empty SSID and an invalid BSSID are ignored and the previous value is kept. The
     * two are updated independently, so they can come from different calls.
     */
    private void UpdateLastAssociatedValues(String sValssid, String sValbssid)
    {
        if (!TextUtils.isEmpty(sValssid))
            m_lastAssociatedSSID = sValssid;

        if (!isBSSIDInvalid(sValbssid)) {
            m_lastAssociatedBSSID = sValbssid;
        }
    }


    /**
     * Records the scan result of the network just connected to. It looks first in the BSSID cache
     * by SSID, then falls back to a lookup by SSID. If both miss, the previous value is left
     * unchanged.
     */
    private void UpdateLastConnectedScanResult(String sSSID, String sBSSID)
    {
        String extractedSSID;
        String extractedBSSID;
        Boolean bFoundScanResult = false;
        ScanResult sr;
        NWDScanResult nwdscanresult;
        ScanResult sr3;

        // HashMap key order is unspecified, so when several BSSIDs share the SSID, whichever is
        // enumerated first is taken.
        Enumeration< String > strEnum3 = Collections.enumeration( m_BSSIDListMap.keySet());
        while (strEnum3.hasMoreElements())
        {
            String sKey = strEnum3.nextElement();
            // Assumes no null values are stored in m_BSSIDListMap.
            sr = m_BSSIDListMap.get(sKey).ScanResult();
            // Hidden networks with an empty SSID never match here.
            if (sr != null && !sr.SSID.isEmpty() && sr.SSID.equals(sSSID)) {
                extractedSSID = sr.SSID;
                extractedBSSID = sr.BSSID;
                MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_2524][NOTIFY__MESH_NETWORK_NODE_SWITCH][UpdateLastConnectedScanResult_0] Updating last connected scan result, extractedSSID:" + extractedSSID+",extractedBSSID: "+extractedBSSID+" with input BSSID:"+sBSSID);
                m_lastConnectedBSSIDScanResult = sr;
                // The match was made by SSID only, so the BSSID is overwritten with the one
                // actually connected, such as another node of a mesh.
                m_lastConnectedBSSIDScanResult.BSSID = sBSSID;

                // This check against the cache only logs; it does not change the recorded result.
                if(extractedBSSID!=null && !extractedBSSID.isEmpty()) {
                    nwdscanresult = m_BSSIDListMap.get(extractedBSSID);
                    if(nwdscanresult!=null) {
                        sr3 = nwdscanresult.ScanResult();
                        if (sr3!= null) {
                            MNDLog.w("MNDLOG_JAVA_WIFI", "[NWD_2524][NOTIFY__MESH_NETWORK_NODE_SWITCH][UpdateLastConnectedScanResult_v0]sr3.SSID:" + sr3.SSID + ",sr3.BSSID:" + sr3.BSSID);
                            if (extractedBSSID.compareToIgnoreCase(sr3.BSSID) != 0) {
                                MNDLog.w("MNDLOG_JAVA_WIFI", "[NWD_2524][NOTIFY__MESH_NETWORK_NODE_SWITCH][UpdateLastConnectedScanResult_v1] Verification Fails For extractedBSSID:" + extractedBSSID + ", extracted BSSID from scan result is  " + sr3.BSSID + " and they are no longer matching");
                            } else {
                                MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_2524][NOTIFY__MESH_NETWORK_NODE_SWITCH][UpdateLastConnectedScanResult_v2] Verification Pass For extractedBSSID:" + extractedBSSID + ", extracted BSSID from scan result is  " + sr3.BSSID + " and they are matching");

                            }
                        }
                        else
                        {
                            MNDLog.w("MNDLOG_JAVA_WIFI", "[NWD_2524][NOTIFY__MESH_NETWORK_NODE_SWITCH][UpdateLastConnectedScanResult_v3] Verification Fail For extractedBSSID:" + extractedBSSID + ", return null for scanresult");
                        }
                    }
                    else
                    {
                        MNDLog.w("MNDLOG_JAVA_WIFI", "[NWD_2524][NOTIFY__MESH_NETWORK_NODE_SWITCH][UpdateLastConnectedScanResult_v4] Verification Fail For extractedBSSID:"+extractedBSSID+", referenced is no longer in m_BSSIDListMap cache");
                    }
                }
                bFoundScanResult = true;
                MNDLog.v("MNDLOG_JAVA_WIFI", "[NOTIFY__MESH_NETWORK_NODE_SWITCH][UpdateLastConnectedScanResult_1] Updating last connected scan result .Connected BSSID is "+m_lastConnectedBSSIDScanResult.BSSID);
                break;
            }
        }

        if (bFoundScanResult == false)
        {
            // Not in the BSSID cache: fall back to a scan result looked up by SSID
            sr = getScanResultObject(sSSID, null, false);
            if (sr != null)
            {
                MNDLog.v("MNDLOG_JAVA_WIFI", "[NOTIFY__MESH_NETWORK_NODE_SWITCH][UpdateLastConnectedScanResult_2] Updating last connected scan result ");
                m_lastConnectedBSSIDScanResult = sr;
                m_lastConnectedBSSIDScanResult.BSSID = sBSSID;
                MNDLog.v("MNDLOG_JAVA_WIFI", "[NOTIFY__MESH_NETWORK_NODE_SWITCH][UpdateLastConnectedScanResult_3] Updating last connected scan result .Connected BSSID is "+m_lastConnectedBSSIDScanResult.BSSID);

            }
        }
    }

}
