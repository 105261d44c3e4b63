package com.dallenia.mnd;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import com.dallenia.analytics.Data.RSSIHistogram;
import com.dallenia.nwd.common.NWDScanResult;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Turns platform Wi-Fi state changes into smwifi events and keeps the last connect and association
 * details they report.
 */
public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler {
    /**
     * While true, networknotify is withheld on connect.
     */
    private Boolean m_bWaitingForScan = false;
    private RSSIHistogram m_RssiHistogram = new RSSIHistogram();
    /**
     * Cached scan results keyed by BSSID. The connect path refreshes an entry's RSSI.
     */
    Map<String, NWDScanResult> m_BSSIDListMap = new HashMap<>();
    /**
     * The connect path sets this to 3 on success and counts it down while the SSID cannot be read.
     */
    private int m_nRetryCountConnectionStatus;
    private String m_sLastConnectCommandBSSID;
    private String m_sLastConnectCommandSSID;
    private String m_sLastConnectedBSSID;
    private String m_sLastConnectedSSID;
    private QoSMetricEngine m_qosMetricEngine;
    private Boolean m_bToggleRadioAfterDisconnect;
    private boolean m_bExternalConnectedOverride;
    private boolean m_bExternalConnectedOverrideError73;
    private Boolean m_bTempDisableProfilesOnConnectivityAction;
    private Boolean m_bCheckCaptivePortal;
    private boolean m_bIsInternalDisconnect;
    private ConnectionAnalytics m_ConnectionAnalytics;
    private Map<String, Boolean> m_detectedResidualProfileMap;
    private long m_ExternallyConnectedTime;
    private String m_lastAssociatedSSID;
    private String m_lastAssociatedBSSID;
    private String m_sBSSIDSelectedForTrackingBSSIDConnectivity;
    private NWDPolicyPerformanceMonitor m_policyPerformanceMonitor;
    private long m_PreviousBSSRxBytes;
    private long m_PreviousBSSTxBytes;

    /*
     * Translates a Wi-Fi DetailedState change into a "connectionnotify" event,
     * updating the cached connection data on the way.
     */
    public synchronized void SendNetworkStateNotification(NetworkInfo.DetailedState state, int nSourceID) {
        // Only one event is sent per call, at the end, and only when the response state is not
        // "unknown". These paths return or fall through without sending: a repeated connected
        // state, a connected state with no SSID yet, SCANNING while message 9 is pending, and the
        // all-empty identity case. Any state this method does not set also ends with nothing sent.
        long fnentertime = System.currentTimeMillis();
        MNDLog.v("MNDLOG_JAVA_WIFI", "[6801][MNDPM][SendNetworkStateNotification] ENTER. SourceID is " + nSourceID + ", fnentertime is " + fnentertime);
        CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
        response.SetFromJava();
        response.SetModule("smwifi");
        response.SetSourcingModule("smwifi");
        response.SetOriginalModule("smwifi");
        response.SetCommand("connectionnotify");
        response.SetString("state", "unknown");
        response.SetError(0);
        boolean bDisableExternallyConnectedFlag = false;
        if (state == NetworkInfo.DetailedState.AUTHENTICATING) {
            response.SetString("state", "authenticating");
            MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM] TRACKRADIO: authenticating");
            PrintConfiguredNetworks("state == NetworkInfo.DetailedState.AUTHENTICATING");
        } else if (isConnected(state)) {
            String sMessage = "MND_8464_priority_tracking_" + state.name();
            PrintConfiguredNetworks(sMessage);
            MNDLog.e("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState." + state.name() + "]: ENTER");
            // Once m_bConnectionStatsStarted is true, further connected states return here. No
            // connectionnotify is sent and no cached data is touched.
            if (m_bConnectionStatsStarted) {
                MNDLog.d("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState." + state.name() + "]: IGNORING redundant connected event as m_bConnectionStatsStarted == true");
                return;
            }
            EvaluateIfConnectionIsExternal(state);
            // Only the first connected-family state after the timestamp consumes it. If that state
            // comes within the limit, isexternallyconnected is forced false through
            // bDisableExternallyConnectedFlag at the update call below. For example, a limit of 10
            // gives 10000 ms, so a CONNECTED arriving 4000 ms later sets the flag. Other connected
            // states leave the timestamp in place.
            if (m_ExternallyConnectedTime > 0) {
                long elapsedTime = System.currentTimeMillis() - m_ExternallyConnectedTime;
                MNDLog.e("MNDLOG_JAVA_WIFI", "[MNDPM][MND_8142][NetworkInfo.DetailedState." + state.name() + "]: elapsedTime=" + elapsedTime);
                if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.VERIFYING_POOR_LINK || state == NetworkInfo.DetailedState.CAPTIVE_PORTAL_CHECK) {
                    if (elapsedTime <= SetupConfigurationsHelper.GetExternallyConnectedTime() * 1000) {
                        bDisableExternallyConnectedFlag = true;
                        MNDLog.e("MNDLOG_JAVA_WIFI", "[MND-8464][MNDPM][MND_8142][NetworkInfo.DetailedState." + state.name() + "]: elapsedTime is less than the externally connected limit " + SetupConfigurationsHelper.GetExternallyConnectedTime() * 1000 + " ms. Force isexternallyconnected=false.");
                    }
                    // The reset happens whether or not the limit was met, so a later CONNECTED
                    // cannot reuse an old timestamp.
                    m_ExternallyConnectedTime = 0;
                    MNDLog.e("MNDLOG_JAVA_WIFI", "[MNDPM][MND_8142][NetworkInfo.DetailedState." + state.name() + "]: Reset m_ExternallyConnectedTime = 0");
                }
            }
            PrintBSSID_SSID_FOR_Tracking_Mesh_networks("NetworkInfo.DetailedState." + state.name());
            WifiInfo wifiinfo = null;
            WifiManager wifimanager = getWifiManager(this.m_service);
            if (wifimanager != null) {
                wifiinfo = getConnectionInfo(wifimanager);
            }
            this.m_service.hideApAlertNotification();
            MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState." + state.name() + "] _USRPROFILESUPPORT: TRACKRADIO: connected");
            if (IsUserProfileModeEnabled()) {
                PrintConfiguredNetworks("state == " + state.name());
                MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState." + state.name() + "] CachedProfileList_Tracking: _USRPROFILESUPPORT :Refreshing  Cached User profiles");
                UpdateUserProfilesCache();
            }
            // A connected state makes any pending connect check obsolete.
            if (m_handler.hasMessages(9)) {
                MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState." + state.name() + "] Removing CHECK_CONNECTED_STATUS");
                remove_CHECK_CONNECTED_STATUS();
            }
            // With no WifiManager, no WifiInfo or an empty SSID, nothing is sent for this event.
            // While retries remain, a connect check is posted after 3000 ms and the counter drops
            // by one. At zero, the method just returns and no new check is posted.
            if (wifimanager == null || wifiinfo == null || getCurrentSSID(this.m_service.getApplicationContext()).length() == 0) {
                MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState." + state.name() + "] TRACKRADIO: Error:- Connected SSID is NULL! Retrying Connection Status");
                if (m_nRetryCountConnectionStatus != 0) {
                    if (!m_handler.hasMessages(9)) {
                        MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState." + state.name() + "] Posting CHECK_CONNECTED_STATUS (3000) as m_nRetryCountConnectionStatus != 0");
                        send_CHECK_CONNECTED_STATUS(3000);
                    }
                    m_nRetryCountConnectionStatus--;
                    MNDLog.e("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState." + state.name() + "]: Connected SSID is NULL! All Retries finished " + "m_nRetryCountConnectionStatus: " + m_nRetryCountConnectionStatus + " EXIT.");
                    return;
                }
                MNDLog.e("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState." + state.name() + "]: Connected SSID is NULL! Retrying Connection Status. EXIT.");
                return;
            }
            // A successful read restores the retry budget to 3 for the next connection.
            m_nRetryCountConnectionStatus = 3;
            CSEvent apnotify = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
            apnotify.SetFromJava();
            apnotify.SetModule("smwifi");
            apnotify.SetSourcingModule("smwifi");
            apnotify.SetOriginalModule("smwifi");
            // The SSID is read again here and may have become empty since the check above, so
            // "UNKNOWN" stands in rather than an empty value.
            String sSSID = getCurrentSSID(this.m_service.getApplicationContext());
            if (sSSID.length() == 0) {
                MNDLog.e("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState." + state.name() + "] [" + "2_SendNetworkStateNotification::NetworkInfo.DetailedState." + state.name() + "] " + "Failed to retrieve SSID!");
                sSSID = "UNKNOWN";
            }
            String sBSSID = wifiinfo.getBSSID();
            if (sBSSID == null || sBSSID.length() == 0) {
                MNDLog.e("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState." + state.name() + "] [" + "3_SendNetworkStateNotification::NetworkInfo.DetailedState." + state.name() + "] " + "Failed to retrieve BSSID!");
                sBSSID = "UNKNOWN";
            }
            // Passive mode reports an access point with an empty security string. Other modes
            // choose between networknotify and networknotify_unknown, depending on whether events
            // are allowed for this SSID.
            if (m_OperationMode.compareToIgnoreCase("Passive") == 0) {
                apnotify.SetCommand("accesspointnotify");
                apnotify.SetString("notifytype", "added");
                apnotify.SetString("bssid", sBSSID);
                apnotify.SetString("security", "");
            } else {
                // The forced throughput check is marked for retry when the latency provider is
                // missing or policy settings are not ready yet.
                if (m_LatencyQoSMetricProviderV2 == null || (this.m_policySettingsEngine != null && !this.m_policySettingsEngine.ArePolicySettingsReady())) {
                    this.m_bRetryForceThroughputCheck = true;
                    MNDLog.e("MNDLOG_JAVA_WIFI", "[MND_8326][MNDPM][NetworkInfo.DetailedState." + state.name() + "] [" + "3.1_SendNetworkStateNotification::NetworkInfo.DetailedState." + state.name() + "] " + "m_bRetryForceThroughputCheck set to " + this.m_bRetryForceThroughputCheck);
                }
                if (IsSendEventAllowedForSSID(sSSID, NetWiseConstants.CredentialType.CR_POST_WIFI_CREDENTIALS_API, true)) {
                    apnotify.SetCommand("networknotify");
                } else {
                    apnotify.SetCommand("networknotify_unknown");
                }
            }
            // Configured SSIDs are stored in quotes, so the lookup wraps the plain SSID the same
            // way.
            String ssidtofind = "\"" + sSSID + "\"";
            // Being on a non-carrier user profile triggers cleanup of leftover carrier profiles.
            // That cleanup is skipped when location is off and carrier profile management is
            // enabled for that case.
            if (IsUserProfile(ssidtofind)) {
                if (!IsCarrierNetwork(sSSID)) {
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_1275] Executing RemoveCarrierProfiles SourceID 6");
                    if (enableCarrierProfileMgmtWhenLocDisabled() && isLocationServiceDisabled()) {
                        MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-453] Don't execute RemoveCarrierProfiles as Location Service is disabled.");
                    } else {
                        MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_6801][MNDPM][NetworkInfo.DetailedState." + state.name() + "] [" + "4_SendNetworkStateNotification::NetworkInfo.DetailedState." + state.name() + "] " + "Executing RemoveCarrierProfiles to Check for left over Carrier Profiles");
                        RemoveConfiguredCarrierProfiles(false);
                    }
                }
            } else {
                MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_6801][MNDPM][NetworkInfo.DetailedState." + state.name() + "] " + "Connected to Carrier Profile");
            }
            int nRSSI = GetRSSIForBSSID(sBSSID);
            apnotify.SetString("rssi", Integer.toString(nRSSI));
            apnotify.SetString("ssid", sSSID);
            apnotify.SetString("bssid", sBSSID);
            MNDLog.d("MNDLOG_JAVA_WIFI", "[Connected_1][NWD_2164] BSSID = " + sBSSID + " ... RSSI = " + nRSSI);
            apnotify.SetError(0);
            MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][SMEVENT][SendNetworkStateNotification(NetworkInfo.DetailedState." + state.name() + ")] Executing SendEvent for command = " + apnotify.GetCommand() + ", SSID = " + sSSID + ", BSSID = " + sBSSID + ", RSSI = " + nRSSI);
            NWDScanResult thisNWDScanResult = m_BSSIDListMap.get(sBSSID);
            ScanResult thisscanresult = null;
            if (thisNWDScanResult != null) {
                thisscanresult = thisNWDScanResult.ScanResult();
                if (thisscanresult != null) {
                    // The cached scan entry for this BSSID gets the current RSSI before the update
                    // intent is raised. Without a cached entry, no intent is raised.
                    thisscanresult.level = GetRSSIForBSSID(sBSSID);
                    thisNWDScanResult.updateScanResult(thisscanresult);
                    Raise_NOTIFY_MANGED_NETWORK_RSSI_UPDATED_intent("networknotify", thisNWDScanResult);
                }
            }
            if (thisscanresult == null) {
                MNDLog.e("MNDLOG_JAVA_WIFI", "ProcessMNDScanResults.Skipping [1] Raising intent [event_type:networknotify]" + "com.dallenia.netwise.NOTIFY_MANGED_NETWORK_RSSI_UPDATED" + " for profile " + apnotify.GetString("ssid") + "::" + apnotify.GetString("bssid") + "@ rssi level " + apnotify.GetString("rssi"));
            }
            boolean bCanSendnetworknotifyevent = true;
            boolean belapsedTimeLessthanLimit = false;
            // When m_ExternallyConnectedTime is 0 this difference is the whole current time, so it
            // never falls within the limit. Either way, waiting for a scan alone already blocks
            // the notify.
            long elapsedTime = System.currentTimeMillis() - m_ExternallyConnectedTime;
            if (m_bWaitingForScan) {
                bCanSendnetworknotifyevent = false;
                if (elapsedTime <= SetupConfigurationsHelper.GetExternallyConnectedTime() * 1000) {
                    belapsedTimeLessthanLimit = true;
                    bCanSendnetworknotifyevent = false;
                    MNDLog.e("MNDLOG_JAVA_WIFI", "[MNDPM][SMEVENT][SendNetworkStateNotification] elapsedTime is less than the externally connected limit");
                }
            }
            // The network-added event also needs scanning to be enabled. The notify itself needs
            // only a valid apnotify and no pending scan wait.
            if (IsNetworkInfoValid(apnotify)) {
                if (bCanSendnetworknotifyevent) {
                    if (!isScanDisabled()) {
                        if (SendEvent_Network_Added(apnotify.GetString("ssid"), apnotify.GetString("bssid"), "SendNetworkStateNotification(NetworkInfo.DetailedState." + state.name() + ")")) {
                            MNDLog.e("MNDLOG_JAVA_WIFI", "[Translating RSSI_INFO_RECVD to NETWORK_ADDED][SendNetworkStateNotification(NetworkInfo.DetailedState." + state.name() + ")] Executed " + "SendNetworkAdded" + " for ssid:" + apnotify.GetString("ssid") + ",bssid:" + apnotify.GetString("bssid"));
                        }
                    }
                    SendNetworkNotify(apnotify, null, null, -200);
                } else {
                    MNDLog.e("MNDLOG_JAVA_WIFI", "[MNDPM][SMEVENT][SendNetworkStateNotification] skipping networknotify as m_bWaitingForScan is " + " " + m_bWaitingForScan + " or belapsedTimeLessthanLimit is " + belapsedTimeLessthanLimit);
                }
            } else {
                MNDLog.e("MNDLOG_JAVA_WIFI", "ProcessMNDScanResults.Skipping SendEvent() - IsNetworkInfoValid() returns false.");
            }
            // The connected response is filled even when apnotify was not sent above.
            response.SetString("state", "connected");
            response.SetInt("offloaded", m_ConnectionAnalytics.getOffloaded());
            this.m_sLastConnectedSSID = sSSID;
            MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_5285_BOINGO][SendNetworkStateNotification] wifimanager.getConnectionInfo().getSSID() == " + sSSID);
            response.SetString("ssid", this.m_sLastConnectedSSID);
            this.m_sLastConnectedBSSID = sBSSID;
            MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_5285_BOINGO][SendNetworkStateNotification] wifimanager.getConnectionInfo().getSBSID() == " + sBSSID);
            response.SetString("bssid", this.m_sLastConnectedBSSID);
            MNDLog.w("MNDLOG_JAVA_WIFI", "[NWD_1766][SendNetworkStateNotification][CONNECTED] m_sLastConnectedSSID=" + this.m_sLastConnectedSSID + ", m_sLastConnectedBSSID=" + this.m_sLastConnectedBSSID);
            response.SetInt("linkspeed", GetCurrentLinkSpeed());
            // RSSI is read again for the response and the histogram, so it can differ from the
            // value put in apnotify.
            nRSSI = GetRSSIForBSSID(sBSSID);
            MNDLog.d("MNDLOG_JAVA_WIFI", "[Connected_2][NWD_2164][NWD_2166] BSSID = " + sBSSID + " ... RSSI = " + nRSSI);
            response.SetString("rssi", Integer.toString(nRSSI));
            m_RssiHistogram.AddRssi(nRSSI);
            if (this.m_policySettingsEngine.m_bEnablePolicyPerformanceMonitor) {
                this.m_policyPerformanceMonitor.DoPolicyPerformanceCheck();
            }
            response.SetString("security", GetSecurityTypeString(wifimanager, sSSID));
            MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD-859] GetSecurityTypeString(wifimanager, sSSID) = " + GetSecurityTypeString(wifimanager, sSSID) + "... sSSID = " + sSSID);
            if (IsActiveModeEnabled()) {
                HandleAndroidEnablingProfiles();
            }
            CreateTrustedCaCertificate();
            DoBoingoSdkSprintUpdateCheck();
            if (SMSIMNDApplication.getFlavor().isFlavorOfSprintFamily() && IsSprintMSCHAPV2Network(sSSID)) {
                BroadcastAuthenticationAttempt(false, false, sSSID, sBSSID);
            }
            // The per-BSS byte counters restart at zero for the new connection.
            m_PreviousBSSRxBytes = 0;
            m_PreviousBSSTxBytes = 0;
            response.SetInt("channelFrequency", getConnectedChannelFrequency());
            response.SetBool("isWWANConnected", WWANEngine.IsNetworkConnected(this.m_context));
            addSecurityAttributesToEvent(response, sSSID);
            String sIpAddr = getLocalIpAddress();
            // Any zone suffix is dropped from the address. For example, "fe80::1%wlan0" becomes
            // "fe80::1".
            int nPercent = sIpAddr.indexOf("%");
            if (nPercent >= 0) {
                sIpAddr = sIpAddr.substring(0, nPercent);
            }
            MNDLog.w("MNDLOG_JAVA_WIFI", "@mnd7362 SendNetworkStateNotification sIpAddr=" + sIpAddr);
            response.SetString("localIPaddress", sIpAddr);
            TitanEngine titanEngine = this.m_service.mnd_proxy.getTitanEngine();
            if (titanEngine != null) {
                MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-2475] WiFi CONNECT: Attempt to upload analytics");
                titanEngine.UploadDataToServer();
            }
            // A carrier WISPr network does nothing here. Without captive portal alert settings, or
            // with the alert off, the external IP is fetched. With the alert on, nothing is
            // fetched here.
            if (IsCarrierWisprNetwork(sSSID)) {
                MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-487] WISPr");
            } else if (this.m_policySettingsEngine == null || this.m_policySettingsEngine.captivePortalData == null || !this.m_policySettingsEngine.captivePortalData.m_EnableCaptivePortalAlert) {
                MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-487] Simple");
                fetchExternalIpAddr();
            } else {
                MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-487] Captive");
            }
            // A non-empty tracked BSSID that differs from the one the device joined
            // (case-insensitive) triggers a BSSID-mode retry.
            if (this.m_sBSSIDSelectedForTrackingBSSIDConnectivity.length() > 0) {
                if (this.m_sBSSIDSelectedForTrackingBSSIDConnectivity.compareToIgnoreCase(response.GetString("bssid")) != 0) {
                    MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_8499] NWD Selected BSSID is " + this.m_sBSSIDSelectedForTrackingBSSIDConnectivity + " And Device Selected BSSID " + response.GetString("bssid") + " Are Not Matching");
                    RetryBSSIDModeConnectivity(response.GetString("bssid"), response.GetString("state"));
                } else {
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_8499] NWD Selected BSSID is " + this.m_sBSSIDSelectedForTrackingBSSIDConnectivity + " And Device Selected BSSID " + response.GetString("bssid") + " Are Matching");
                }
            }
            MNDLog.e("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState." + state.name() + "]: EXIT");
        } else if (state == NetworkInfo.DetailedState.CONNECTING) {
            response.SetString("state", "connecting");
            MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.CONNECTING] _USRPROFILESUPPORT: TRACKRADIO: connecting");
            if (!m_handler.hasMessages(9)) {
                MNDLog.v("MNDLOG_JAVA_WIFI", "Posting CHECK_CONNECTED_STATUS(30000) for CONNECTING state");
                // CONNECTING posts a 30000 ms connect check unless one is already pending.
                send_CHECK_CONNECTED_STATUS(30000);
            }
        } else if (state == NetworkInfo.DetailedState.DISCONNECTED) {
            // Disconnect drops the pending redirect check (113), the forced throughput check (107)
            // and the disconnect check (10). It also marks any performance test as finished.
            this.m_bCheckCaptivePortal = false;
            this.m_bRetryForceThroughputCheck = false;
            MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.DISCONNECTED]: ENTER . m_bCheckCaptivePortal set to =" + this.m_bCheckCaptivePortal);
            if (this.m_handler.hasMessages(113)) {
                this.m_handler.removeMessages(113);
                this.m_bCheckCaptivePortal = false;
                MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_8326][COMCAST_KPI][NetworkInfo.DetailedState.DISCONNECTED] Removed REDIRECT_CHECK_IN_PROGRESS. m_bCheckCaptivePortal set to " + this.m_bCheckCaptivePortal);
            }
            if (m_handler.hasMessages(107)) {
                MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.DISCONNECTED] Removing  FORCE_THROUGHPUT_CHECK as state == NetworkInfo.DetailedState.DISCONNECTED");
                m_handler.removeMessages(107);
            }
            this.m_PerformanceItem.setPerformanceTestInProgress(false);
            if (m_handler.hasMessages(10)) {
                MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.DISCONNECTED] Removing  CHECK_DISCONNECTED_STATUS as state == NetworkInfo.DetailedState.DISCONNECTED");
                m_handler.removeMessages(10);
            }
            MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.DISCONNECTED] _USRPROFILESUPPORT: TRACKRADIO: disconnected");
            WifiManager wifimanager = getWifiManager(this.m_service);
            if (IsUserProfileModeEnabled()) {
                PrintConfiguredNetworks("state == NetworkInfo.DetailedState.DISCONNECTED");
                MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.DISCONNECTED] CachedProfileList_Tracking: _USRPROFILESUPPORT :Refreshing  Cached User profiles  from  NetworkInfo.DetailedState.DISCONNECTED handler");
                // Override flags are recomputed from configured networks only while the screen is
                // on.
                if (IsScreenOn()) {
                    SetExternalConnectedOverrideFlag(wifimanager.getConfiguredNetworks());
                } else {
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_8522] Screen is off, skipping SetExternalConnectedOverrideFlag() function call");
                }
                UpdateUserProfilesCache();
            }
            MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2371][NetworkInfo.DetailedState.DISCONNECTED] , state set to disconnected , ssid set to<m_sLastConnectedSSID> " + this.m_sLastConnectedSSID + ", bssid set to<m_sLastConnectedBSSID> " + this.m_sLastConnectedBSSID);
            response.SetString("state", "disconnected");
            response.SetInt("offloaded", m_ConnectionAnalytics.getOffloaded());
            // When no associated SSID was recorded, the last connect command fills it in. With no
            // command either, the SSID stays empty and the BSSID gets a non-empty placeholder.
            if (this.m_lastAssociatedSSID.isEmpty()) {
                if (!this.m_sLastConnectCommandSSID.isEmpty()) {
                    MNDLog.d("MNDLOG_JAVA_WIFI", "SendNetworkStateNotification(),[DISCONNECTED] For carrier/User profiles m_lastAssociatedSSID from supplicant is empty. Updating m_lastAssociatedSSID to m_sLastConnectCommandSSID. m_sLastConnectCommandSSID is " + this.m_sLastConnectCommandSSID);
                    this.m_lastAssociatedSSID = this.m_sLastConnectCommandSSID;
                    MNDLog.d("MNDLOG_JAVA_WIFI", "SendNetworkStateNotification(),[DISCONNECTED] Forcarrier/User profiles m_lastAssociatedSSID from supplicant is empty. Updating m_lastAssociatedBSSID to m_sLastConnectCommandBSSID. m_sLastConnectCommandBSSID is " + this.m_sLastConnectCommandBSSID);
                    this.m_lastAssociatedBSSID = this.m_sLastConnectCommandBSSID;
                } else {
                    this.m_lastAssociatedBSSID = "00:00:00:00:00:00";
                    this.m_lastAssociatedSSID = "";
                    MNDLog.d("MNDLOG_JAVA_WIFI", "SendNetworkStateNotification(),[DISCONNECTED] Foruser/carrier profiles m_lastAssociatedSSID from supplicant is empty. Leaving m_lastAssociatedSSID as empty as m_sLastConnectCommandSSID is empty");
                    MNDLog.d("MNDLOG_JAVA_WIFI", "SendNetworkStateNotification(),[DISCONNECTED] For user/carrier profiles m_lastAssociatedBSSID from supplicant is empty. Leaving m_lastAssociatedBSSID as empty as m_sLastConnectCommandBSSID is empty");
                }
            } else {
                String strProfile = "user";
                if (IsCarrierNetwork(this.m_lastAssociatedSSID)) {
                    strProfile = "carrier";
                }
                // An invalid BSSID takes the command BSSID when the SSIDs match, ignoring case.
                // Otherwise, with location off and carrier management enabled, the current BSSID
                // is read, and "BSSID_UNAVAILABLE_FROM_API" is used if that is also invalid.
                if (isBSSIDInvalid(this.m_lastAssociatedBSSID)) {
                    MNDLog.d("MNDLOG_JAVA_WIFI", "SendNetworkStateNotification(),[DISCONNECTED] " + strProfile + "  profiles m_lastAssociatedBSSID from  supplicant is empty");
                    if (this.m_lastAssociatedSSID.compareToIgnoreCase(this.m_sLastConnectCommandSSID) == 0) {
                        this.m_lastAssociatedBSSID = this.m_sLastConnectCommandBSSID;
                        MNDLog.d("MNDLOG_JAVA_WIFI", "SendNetworkStateNotification(),[DISCONNECTED]  " + strProfile + " profiles m_lastAssociatedSSID && m_sLastConnectCommandSSID are matching. Updating m_lastAssociatedBSSID to m_sLastConnectCommandBSSID.m_sLastConnectCommandBSSID is " + this.m_sLastConnectCommandBSSID);
                    } else {
                        if (isLocationServiceDisabled() && enableCarrierProfileMgmtWhenLocDisabled()) {
                            this.m_lastAssociatedBSSID = getCurrentBSSID(this.m_context);
                            if (isBSSIDInvalid(this.m_lastAssociatedBSSID)) {
                                this.m_lastAssociatedBSSID = "BSSID_UNAVAILABLE_FROM_API";
                            }
                        }
                        MNDLog.v("MNDLOG_JAVA_WIFI", "SendNetworkStateNotification(), [DISCONNECTED] " + strProfile + "  profiles last associated ssid from supplicant are not matching with last requested ssid by NWD. ==> m_lastAssociatedSSID: " + this.m_lastAssociatedSSID + ", m_lastAssociatedBSSID:" + this.m_lastAssociatedBSSID);
                        if (this.m_lastAssociatedBSSID.isEmpty()) {
                            this.m_lastAssociatedBSSID = "00:00:00:00:00:00";
                        }
                    }
                }
            }
            // A disconnect reports the last connected SSID and BSSID, not whatever the radio
            // reports now.
            response.SetString("ssid", this.m_sLastConnectedSSID);
            response.SetString("bssid", this.m_sLastConnectedBSSID);
            if (m_handler.hasMessages(9)) {
                MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.DISCONNECTED] Removing  CHECK_CONNECTED_STATUS as state == NetworkInfo.DetailedState.DISCONNECTED and hasMessages(ConnectivityEngine.CHECK_CONNECTED_STATUS) is  true");
                remove_CHECK_CONNECTED_STATUS();
                Boolean bconfiguredssid = false;
                wifimanager = getWifiManager(this.m_service);
                if (wifimanager != null) {
                    List<WifiConfiguration> configurednetworklist = getConfiguredNetworks(wifimanager);
                    if (configurednetworklist != null) {
                        for (int n = 0; n < configurednetworklist.size(); n++) {
                            String sSSIDinConfiguredList = configurednetworklist.get(n).SSID;
                            if (sSSIDinConfiguredList != null && sSSIDinConfiguredList.contentEquals("\"" + this.m_sLastConnectedSSID + "\"")) {
                                bconfiguredssid = true;
                                break;
                            }
                        }
                    } else {
                        MNDLog.e("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.DISCONNECTED] configurednetworklist == null");
                    }
                } else {
                    MNDLog.e("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.DISCONNECTED] WIfiManager == null");
                }
                // Quotes are removed and added back, so the lookup works whether or not the stored
                // SSID already has them.
                String ssidtofind = "\"" + UtilityFuncs.removeEnclosingQuotes(this.m_sLastConnectedSSID) + "\"";
                String connectingSSID = getCurrentSSID(this.m_service.getApplicationContext());
                // This runs only when a connect check (message 9) was pending. The first matching
                // rule picks the error. A user profile that is no longer configured gives 0.
                // Source 13 or a copied authentication error gives 44. Any recorded associated or
                // handshake time gives 3128. Source 9 on a non-802.1X SSID gives 3213. Anything
                // else gives 3127.
                if (IsUserProfile(ssidtofind) && !bconfiguredssid) {
                    response.SetError(0);
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.DISCONNECTED] Error code set to ERROR_SUCCESS");
                } else if (nSourceID == 13 || this.m_ConnectionAnalytics.isAuthenticationErrorCopy) {
                    response.SetError(44);
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.DISCONNECTED] Error code set to MND_ERROR_TYPE_CONNECTION_STATE_AUTH_ERROR");
                } else if (m_ConnectionAnalytics.getTimeCopyForState(ConnectionAnalytics.STATE.ASSOCIATED) > 0 || m_ConnectionAnalytics.getTimeCopyForState(ConnectionAnalytics.STATE.FOUR_WAY_HANDSHAKE) > 0 || m_ConnectionAnalytics.getTimeCopyForState(ConnectionAnalytics.STATE.GROUP_HANDSHAKE) > 0) {
                    response.SetError(3128);
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.DISCONNECTED] Error code set to SMWIFI_ENGINE_ERROR_LOST_ASSOCIATION");
                } else if (nSourceID == 9 && !IsIEEE8021Xprofile(connectingSSID)) {
                    response.SetError(3213);
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.DISCONNECTED] Error code set to SMWIFI_ENGINE_ERROR_CONNECTION_ASSOCIATION_NO_RESPONSE");
                } else {
                    response.SetError(3127);
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.DISCONNECTED] Error code set to SMWIFI_ENGINE_ERROR_ASSOCIATION_FAILED");
                }
                // The copied analytics times and error are cleared so the next disconnect does not
                // reuse them for its error code.
                m_ConnectionAnalytics.ResetTimeCopyAndError();
            } else if (!IsDeviceEnabled()) {
                response.SetError(3200);
                MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.DISCONNECTED] Error code set to SMWIFI_ENGINE_STATUS_DEVICE_DISABLED");
            }
            String foregroundClassName = getForegroundActivityClassName();
            // The setting is a comma-separated list of activity class names. A match on any of
            // them marks Wi-Fi settings as active.
            String[] WiFiSettingActivityNames = SetupConfigurationsHelper.GetWiFiSettingsActivityNames().split(",");
            int length = WiFiSettingActivityNames.length;
            for (int i2 = 0; i2 < length; i2++) {
                if (TextUtils.equals(foregroundClassName, WiFiSettingActivityNames[i2])) {
                    response.SetBool("iswifisettingsactive", true);
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.DISCONNECTED] Wifi settings activity is in foreground.");
                }
            }
            // This can replace the error chosen above with 3128. It applies when the last connect
            // command targeted a different SSID than the last connected one and message 10 is
            // still pending.
            if (!this.m_sLastConnectCommandSSID.contentEquals(this.m_sLastConnectedSSID) && m_handler.hasMessages(10)) {
                response.SetError(3128);
            }
            if (wifimanager == null) {
                wifimanager = getWifiManager(this.m_service);
            }
            if (wifimanager != null) {
                int wifiState = getWifiState(wifimanager);
                // These are WifiManager's disabling (0), disabled (1) and enabling (2) states.
                // Turning the state to "unknown" here suppresses the whole disconnect event below.
                if (wifiState == 1 || wifiState == 0 || wifiState == 2) {
                    response.SetString("state", "unknown");
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2371][NetworkInfo.DetailedState.DISCONNECTED] , state set to unknown , ssid set to<m_sLastConnectedSSID> " + this.m_sLastConnectedSSID + ", bssid set to<m_sLastConnectedBSSID> " + this.m_sLastConnectedBSSID);
                }
            }
            // The reason is only logged. Messages 117 and 122 are removed whichever reason is
            // chosen.
            String reason = "No need to evaluate coneect-disconnect cycle";
            if (!this.m_bIsInternalDisconnect && response.GetError() == 0) {
                reason = "back to back disconected with error code 0";
            } else if (m_handler.hasMessages(117)) {
                reason = "_0_back to back disconected when addToBlacklist API failis";
                m_handler.removeMessages(117);
            }
            if (m_handler.hasMessages(122)) {
                reason = "_1_back to back disconected when addToBlacklist API failis";
                m_handler.removeMessages(122);
            }
            MNDLog.i("MNDLOG_JAVA_WIFI", "[MND-7528] reason is " + reason + ",m_bIsInternalDisconnect is " + this.m_bIsInternalDisconnect);
            // Carrier profile priorities are reassigned once per flag. The flag is cleared before
            // the update runs.
            if (m_OperationMode.compareToIgnoreCase("Passive") == 0 && (SMSIMNDApplication.getFlavor().isFlavorSDK() || SMSIMNDApplication.getFlavor().isFlavorOfClaroFamily())) {
                if (GetUpdateProfilePriorityFlag()) {
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[UpdateCarrierProfilePriority] Re-assign profile priorities after disconnect");
                    SetUpdateProfilePriorityFlag(false);
                    UpdateCarrierProfilePriority(true);
                }
            }
            MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.DISCONNECTED]: EXIT");
        } else if (state == NetworkInfo.DetailedState.SCANNING) {
            MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.SCANNING] TRACKRADIO: scanning");
            PrintConfiguredNetworks("state == NetworkInfo.DetailedState.SCANNING");
            // With only message 10 pending, SCANNING is reported as a disconnect after that
            // message is removed. With message 9 pending, the method returns and sends nothing.
            if (m_handler.hasMessages(10) || m_handler.hasMessages(9)) {
                if (m_handler.hasMessages(10)) {
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.SCANNING] Removing  CHECK_DISCONNECTED_STATUS as state == NetworkInfo.DetailedState.SCANNING and hasMessages(ConnectivityEngine.CHECK_DISCONNECTED_STATUS) is true");
                    m_handler.removeMessages(10);
                }
                MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.SCANNING] TRACKRADIO: scanning (possible connection failure)");
                response.SetString("state", "disconnected");
                response.SetInt("offloaded", m_ConnectionAnalytics.getOffloaded());
                response.SetString("ssid", this.m_sLastConnectedSSID);
                response.SetString("bssid", this.m_sLastConnectedBSSID);
                if (m_handler.hasMessages(9)) {
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.SCANNING] Ignoring SCANNING state, as connection attempt is detected, and SCANNING can be treated as connecting state");
                    return;
                }
            } else if (this.m_bConnectionStatsStarted) {
                // After connection stats have started, SCANNING while not connected or connecting
                // (any value other than 1) is reported as a disconnect.
                int nconnectedOrConnecting = IsConnectedOrConnecting(this.m_service);
                if (nconnectedOrConnecting != 1) {
                    response.SetString("state", "disconnected");
                    response.SetInt("offloaded", m_ConnectionAnalytics.getOffloaded());
                    response.SetString("ssid", this.m_sLastConnectedSSID);
                    response.SetString("bssid", this.m_sLastConnectedBSSID);
                }
            } else {
                MNDLog.e("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.SCANNING] No Action Taken");
            }
        } else if (state == NetworkInfo.DetailedState.DISCONNECTING) {
            if (m_handler.hasMessages(107)) {
                MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.DISCONNECTED] Removing  FORCE_THROUGHPUT_CHECK as state == NetworkInfo.DetailedState.DISCONNECTED");
                m_handler.removeMessages(107);
            }
            this.m_PerformanceItem.setPerformanceTestInProgress(false);
            response.SetString("state", "disconnecting");
            MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.DISCONNECTING] TRACKRADIO: disconnecting");
        } else if (state == NetworkInfo.DetailedState.FAILED || state == NetworkInfo.DetailedState.BLOCKED) {
            MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState." + state.name() + "] TRACKRADIO: failed");
            // FAILED and BLOCKED are reported only when not connected or connecting. A pending
            // connect check turns the report into error 3127.
            if (IsConnectedOrConnecting(this.m_service) != 1) {
                if (m_handler.hasMessages(10)) {
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState." + state.name() + "] Removing  CHECK_DISCONNECTED_STATUS as state == NetworkInfo.DetailedState.FAILED && ni.getState() == NetworkInfo.State.DISCONNECTED");
                    m_handler.removeMessages(10);
                }
                response.SetString("state", "disconnected");
                response.SetInt("offloaded", m_ConnectionAnalytics.getOffloaded());
                response.SetString("ssid", this.m_sLastConnectedSSID);
                response.SetString("bssid", this.m_sLastConnectedBSSID);
                MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2371][NetworkInfo.DetailedState.FAILED|BLOCKED] , state set to disconnected , ssid set to<m_sLastConnectedSSID> " + this.m_sLastConnectedSSID + ", bssid set to<m_sLastConnectedBSSID> " + this.m_sLastConnectedBSSID);
                if (m_handler.hasMessages(9)) {
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState." + state.name() + "] Removing  CHECK_CONNECTED_STATUS as ni.getState() == NetworkInfo.State.DISCONNECTED and hasMessages(ConnectivityEngine.CHECK_CONNECTED_STATUS) is true");
                    remove_CHECK_CONNECTED_STATUS();
                    response.SetError(3127);
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState." + state.name() + "] Error code set to SMWIFI_ENGINE_ERROR_ASSOCIATION_FAILED");
                    Boolean bconfiguredssid = false;
                    WifiManager wifimanager = getWifiManager(this.m_service);
                    if (wifimanager != null) {
                        List<WifiConfiguration> configurednetworklist = getConfiguredNetworks(wifimanager);
                        if (configurednetworklist != null) {
                            for (int n = 0; n < configurednetworklist.size(); n++) {
                                String sSSIDinConfiguredList = configurednetworklist.get(n).SSID;
                                int networkId = configurednetworklist.get(n).networkId;
                                if (sSSIDinConfiguredList != null && sSSIDinConfiguredList.contentEquals("\"" + this.m_sLastConnectedSSID + "\"")) {
                                    bconfiguredssid = true;
                                    break;
                                }
                            }
                        } else {
                            MNDLog.e("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState." + state.name() + "] configurednetworklist == null");
                        }
                    } else {
                        MNDLog.e("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState." + state.name() + "] wifimanager == null");
                    }
                }
            }
        } else if (state == NetworkInfo.DetailedState.IDLE) {
            MNDLog.i("MNDLOG_JAVA_WIFI", "NetworkInfo.DetailedState.IDLE");
            MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.IDLE] TRACKRADIO: idle.");
            // IDLE becomes a disconnect only on API 15 and up, on the three listed models, in
            // Active mode, and when the NetworkInfo returned has state UNKNOWN.
            if (Build.VERSION.SDK_INT > 14) {
                if (Build.MODEL.toLowerCase().equals("gt-i9300") || Build.MODEL.toLowerCase().equals("sch-r530u") || Build.MODEL.toLowerCase().equals("gt-i9100")) {
                    if (m_OperationMode.compareToIgnoreCase("Active") == 0) {
                        NetworkInfo ni = UtilityFuncs.GetNetworkInfo(this.m_service, 1);
                        if (ni != null && ni.getState() == NetworkInfo.State.UNKNOWN) {
                            MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.IDLE] TRACKRADIO: idle---->disconnected");
                            if (m_handler.hasMessages(9)) {
                                MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.IDLE] Removing  CHECK_CONNECTED_STATUS;");
                                remove_CHECK_CONNECTED_STATUS();
                            }
                            MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2371][NetworkInfo.DetailedState.IDLE] , state set to disconnected , ssid set to<m_sLastConnectedSSID> " + this.m_sLastConnectedSSID + ", bssid set to<m_sLastConnectedBSSID> " + this.m_sLastConnectedBSSID);
                            response.SetString("state", "disconnected");
                            response.SetInt("offloaded", m_ConnectionAnalytics.getOffloaded());
                            response.SetString("ssid", this.m_sLastConnectedSSID);
                            response.SetString("bssid", this.m_sLastConnectedBSSID);
                            MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.IDLE]  Error code set to SMWIFI_ENGINE_ERROR_ASSOCIATION_FAILED");
                            response.SetError(3127);
                        } else {
                            MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.IDLE] Skipping sending DISCONNECTED event as ni.getState() == " + (ni != null ? ni.getState().toString() : "null"));
                        }
                    } else {
                        MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.IDLE] Not active mode");
                    }
                } else {
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.IDLE] Model Mismatch");
                }
            }
        } else if (state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
            // Obtaining an IP address is reported to listeners as "connecting".
            response.SetString("state", "connecting");
            MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.OBTAINING_IPADDR] TRACKRADIO: connecting, OBTAINING_IPADDR");
        }
        // isautoconnected is always "false" on every event this method sends.
        response.SetString("isautoconnected", "false");
        // The whole send block is skipped while the state is still "unknown". That covers
        // DISCONNECTED while Wi-Fi is disabling, disabled or enabling, and FAILED or BLOCKED while
        // still connected or connecting. It also covers IDLE outside the listed models and any
        // state not handled above. In those cases polling is neither started nor stopped.
        if (!response.GetString("state").contains("unknown")) {
            if (response.GetString("state").contains("disconnected")) {
                int nConnectedOrConnecting = IsConnected(Boolean.valueOf(false), this.m_service);
                // Any result other than 1 clears both external-connect override flags.
                if (nConnectedOrConnecting != 1 && (this.m_bExternalConnectedOverride || this.m_bExternalConnectedOverrideError73)) {
                    this.m_bExternalConnectedOverride = false;
                    this.m_bExternalConnectedOverrideError73 = false;
                }
                // Only a result of 0 removes the network and carrier profiles. Source 5 removes
                // carrier profiles without blacklisting.
                if (nConnectedOrConnecting == 0) {
                    String s_SSID = response.GetString("ssid");
                    String sBSSID = response.GetString("bssid");
                    SendEvent_Network_Removed(s_SSID, sBSSID, state.name());
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][MND_6801] 'DisableUserProfile' Executing RemoveCarrierProfilesAndBlacklist() on SendNetworkStateNotification for evaluated 'disconnected' State. nConnectedOrConnecting = " + nConnectedOrConnecting);
                    if (nSourceID == 9) {
                        MNDLog.w("MNDLOG_JAVA_WIFI", "[NWD_438] Sending  Disconnected as stuck in connecting for more tahn 180 seconds ");
                    }
                    if (nSourceID == 5) {
                        MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_1275] Executing RemoveCarrierProfiles SourceID 7");
                        RemoveCarrierProfiles();
                    } else {
                        RemoveCarrierProfilesAndBlacklist(s_SSID, sBSSID);
                    }
                } else {
                    // Otherwise, if carrier profiles remain in the config store, message 25 is
                    // posted after 30000 ms. The hasMessages check keeps at most one posted.
                    Map<Integer, String> mapCarrierProfiles = new HashMap<>();
                    mapCarrierProfiles = GetCarrierProfilesListFromWiFiConfigStore();
                    if (mapCarrierProfiles.size() > 0) {
                        Collection<String> listprofiles = mapCarrierProfiles.values();
                        if (listprofiles != null) {
                            String strcurrentssid = UtilityFuncs.removeEnclosingQuotes(getCurrentSSID(this.m_service));
                            if (listprofiles.size() > 0) {
                                String sPendingCarrierProfilesInConfigStore = listprofiles.toString();
                                if (!(m_handler == null || m_handler.hasMessages(25))) {
                                    m_handler.sendEmptyMessageDelayed(25, 30000);
                                    MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_161] Posting NWD_SKIPPING_REMOVE_CARRIER_PROFILES with 5 Seconds Delay");
                                }
                                MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_161] 'DisableUserProfile' Skipping  RemoveCarrierProfiles() as nConnectedOrConnecting = " + nConnectedOrConnecting + ",sPendingCarrierProfilesInConfigStore is = " + sPendingCarrierProfilesInConfigStore + ",strcurrentssid = " + strcurrentssid);
                            }
                        }
                    }
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM] 'DisableUserProfile' Skipping  RemoveCarrierProfiles() as nConnectedOrConnecting = " + nConnectedOrConnecting);
                }
            }
            // Every sent non-connected state stops polling and the analytics check. If the toggle
            // flag is set, the radio is also switched off.
            if (!isConnected(state)) {
                if (m_handler.hasMessages(107)) {
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.DISCONNECTED] Removing  FORCE_THROUGHPUT_CHECK as state == NetworkInfo.DetailedState.DISCONNECTED");
                    m_handler.removeMessages(107);
                }
                this.m_PerformanceItem.setPerformanceTestInProgress(false);
                MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM] Executing StopConnectionStatusPolling(); as state = " + state.toString());
                StopConnectionStatusPolling(true);
                MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM] Executing Remove_ACTIVE_ANALYTICS_CHECK(). m_bConnectionStatsStarted = " + this.m_bConnectionStatsStarted);
                Remove_ACTIVE_ANALYTICS_CHECK();
                if (this.m_bToggleRadioAfterDisconnect) {
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM] TRACKRADIO: Executing wifimanager.setWifiEnabled(false) as m_bToggleRadioAfterDisconnect is " + this.m_bToggleRadioAfterDisconnect);
                    getWifiManager(this.m_service).setWifiEnabled(false);
                }
            } else {
                // A connected state starts polling and lifts the scan filter on the SSID, unless
                // the filter is there for residual profiles.
                MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM] Executing StartConnectionStatusPolling();");
                StartConnectionStatusPolling();
                if (!IsProfileFilteredForReason(this.m_sLastConnectedSSID, NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_RESIDUAL_PROFILES)) {
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1295] StopFilterSSIDFromScan() m_sLastConnectedSSID: " + this.m_sLastConnectedSSID);
                    StopFilterSSIDFromScan(this.m_sLastConnectedSSID, "[SendNetworkStateNotification][CONNECTED] m_sLastConnectedSSID = " + this.m_sLastConnectedSSID, false);
                }
            }
            // With every remembered SSID and BSSID empty, the disconnect is reported against the
            // last connect command instead. With no command SSID either, the method returns and
            // sends nothing. The placeholder BSSID set in the DISCONNECTED branch keeps
            // m_lastAssociatedBSSID non-empty, so that path never reaches this return.
            if (this.m_sLastConnectedSSID.isEmpty() && this.m_sLastConnectedBSSID.isEmpty() && this.m_lastAssociatedSSID.isEmpty() && this.m_lastAssociatedBSSID.isEmpty()) {
                if (this.m_sLastConnectCommandSSID.length() <= 0) {
                    MNDLog.e("MNDLOG_JAVA_WIFI", "[NWD_2371][NWD_1070][NWD_3112] The SSID/BSSID are both empty, so do not send the disconnect event!");
                    return;
                }
                MNDLog.e("MNDLOG_JAVA_WIFI", "[NWD_2371][NWD_1070][NWD_3112] The SSID/BSSID are both empty. using m_sLastConnectCommandSSID:" + this.m_sLastConnectCommandSSID + ",m_sLastConnectCommandBSSID:" + this.m_sLastConnectCommandBSSID);
                response.SetString("state", "disconnected");
                response.SetString("ssid", this.m_sLastConnectCommandSSID);
                response.SetString("bssid", this.m_sLastConnectCommandBSSID);
            }
            if (response.GetString("state") != null && response.GetString("state").length() > 0) {
                MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][SMEVENT][SendNetworkStateNotification] Executing SendEvent for state = " + response.GetString("state") + " response.GetError() = " + response.GetError());
                // For connected events, disabled user profiles are re-enabled unless they must
                // stay disabled. The external-connect status, residual-profile flag and QoS flag
                // are then added before sending.
                if (response.GetString("state").contentEquals("connected")) {
                    if (this.m_bTempDisableProfilesOnConnectivityAction) {
                        if (ShouldUserProfilesBePermanentlyDisabled()) {
                            MNDLog.v("MNDLOG_JAVA_WIFI", "[SendNetworkStateNotification] User profiles are permanently disabled.");
                        } else {
                            EnableAllDisabledUserProfiles(false, false);
                        }
                    }
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[SendNetworkStateNotification] Isexternalconnected_Tracking:-  Executing UpdateExternallyConnectedStatus");
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_6801][UpdateUserConfigsPriorityChanged] Executing..");
                    UpdateExternallyConnectedStatus(response, bDisableExternallyConnectedFlag);
                    response.SetBool("isresidualprofile", this.m_detectedResidualProfileMap.containsKey(response.GetString("ssid")));
                    boolean bCanExecuteQoS = this.m_qosMetricEngine.ShouldQoSRunOnProfile(response.GetString("ssid"), response.GetString("bssid"), GetProfilePolicyData(response.GetString("ssid")));
                    response.SetBool("canexecuteqos", bCanExecuteQoS);
                    if (m_OperationMode.compareToIgnoreCase("Active") == 0) {
                        UpdateCarrierProfilesSharedPref(response.GetString("ssid"));
                    }
                } else if (response.GetString("state").contentEquals("disconnected")) {
                    if (ShouldUserProfilesBePermanentlyDisabled()) {
                        // 30 seconds is passed as 30000 ms.
                        DisableAndEnableAllUserProfiles((int) TimeUnit.SECONDS.toMillis(30));
                    }
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2371][SendNetworkStateNotification][LastCall], <response.GetString(ssid)> ," + response.GetString("ssid") + ", <response.GetString(bssid)> ," + response.GetString("bssid"));
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2371][SendNetworkStateNotification][LastCall], state set to disconnected , <m_sLastConnectedSSID> " + this.m_sLastConnectedSSID + ", <m_sLastConnectedBSSID> " + this.m_sLastConnectedBSSID);
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2371][SendNetworkStateNotification][LastCall], state set to disconnected , <m_lastAssociatedSSID> " + this.m_lastAssociatedSSID + ", <m_lastAssociatedBSSID> " + this.m_lastAssociatedBSSID);
                    // An empty or null connected BSSID falls back to the last associated one, for
                    // both the field and the event.
                    if ((this.m_sLastConnectedBSSID == null || this.m_sLastConnectedBSSID.isEmpty()) && this.m_lastAssociatedBSSID != null) {
                        this.m_sLastConnectedBSSID = this.m_lastAssociatedBSSID;
                        MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2371][FIX][SendNetworkStateNotification][LastCall][Use m_lastAssociatedBSSID if m_sLastConnectedBSSID is empty or null], state set to disconnected , <m_sLastConnectedSSID> " + this.m_sLastConnectedSSID + ", <m_sLastConnectedBSSID> " + this.m_sLastConnectedBSSID);
                        response.SetString("bssid", this.m_sLastConnectedBSSID);
                        MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2371][FIX][SendNetworkStateNotification][LastCall][Use m_lastAssociatedBSSID if m_sLastConnectedBSSID is empty or null], state set to disconnected , <response.GetString(ssid)> ," + response.GetString("ssid") + ", <response.GetString(bssid)> ," + response.GetString("bssid"));
                    }
                }
            }
            // Durations over 5000 ms are logged before and after SendEvent to show where the time
            // was spent.
            long fndifftime = System.currentTimeMillis() - fnentertime;
            if (fndifftime > 5000) {
                MNDLog.v("MNDLOG_JAVA_WIFI", "Message_Queue_Blocker_1:- SendNetworkStateNotification blocking. fndifftime is " + fndifftime);
            }
            SendEvent(response);
            long fnexitfinaltime = System.currentTimeMillis();
            fndifftime = fnexitfinaltime - fnentertime;
            if (fndifftime > 5000) {
                MNDLog.v("MNDLOG_JAVA_WIFI", "Message_Queue_Blocker_2:- SendNetworkStateNotification blocking. fndifftime is " + fndifftime);
            }
            MNDLog.v("MNDLOG_JAVA_WIFI", "[6801][MNDPM][SendNetworkStateNotification] EXIT. SourceID is " + nSourceID + " ,fnexitfinaltime is " + fnexitfinaltime + " fndifftime is " + fndifftime);
        }
    }
}
