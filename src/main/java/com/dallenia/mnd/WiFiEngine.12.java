package com.dallenia.mnd;
import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Toast;
import com.dallenia.analytics.Events;
import com.dallenia.nwd.common.BlacklistStruct;
import com.dallenia.nwd.db.MNDTableBlacklist;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler {
    protected SupplicantState m_SupplicantState;
    private BlacklistEngine m_blacklistEngine;
    private String m_lastAssociatedSSID;
    private String m_lastAssociatedBSSID;
    private BSSItem m_BSSItem;
    private String m_sBSSIDSelectedForTrackingBSSIDConnectivity;
    private String m_sLastConnectCommandSSID;
    private boolean m_bEnforceBSSIDBlacklisting_UseBlackListAPI;
    private ConnectionAnalytics m_BssAnalytics;
    private ConnectionAnalytics m_ConnectionAnalytics;

    /**
     * Handles both handshake supplicant states. The per-connection KPI time is written only once
     * per attempt, but the per-BSS record is overwritten on every call, so it always holds the
     * latest handshake time.
     */
    private void handleHandshakeState(SupplicantState state, String ssid, String bssid) {
        ConnectionAnalytics.STATE wifiState;
        MNDLog.d("MNDLOG_JAVA_WIFI", "handleHandshakeState" + "(" + state.name() + ")");

        // Only FOUR_WAY_HANDSHAKE maps to its own KPI state. Any other state passed in is recorded
        // as GROUP_HANDSHAKE.
        if(state == SupplicantState.FOUR_WAY_HANDSHAKE)
            wifiState = ConnectionAnalytics.STATE.FOUR_WAY_HANDSHAKE;
        else
            wifiState = ConnectionAnalytics.STATE.GROUP_HANDSHAKE;

        // Uses uptime, which does not advance during deep sleep, so KPI intervals exclude time the
        // device was asleep. A stored time of 0 means the state has not been recorded yet.
        long recordTime = SystemClock.uptimeMillis();

        // Record the handshake time only once, after ASSOCIATING and before ASSOCIATED
        if (m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.ASSOCIATING) > 0 && m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.ASSOCIATED) == 0
            && m_ConnectionAnalytics.getTimeForState(wifiState) == 0)
        {
            m_ConnectionAnalytics.setLastConnectionState(wifiState.name());
            m_ConnectionAnalytics.setTimeForState(wifiState, recordTime);
            MNDLog.v("MNDLOG_JAVA_WIFI", "handleHandshakeState" + "(): [KPITIME] Recorded Time at "+ wifiState.name() + " supplicant state: " + recordTime);
        }
        else
        {
            MNDLog.w("MNDLOG_JAVA_WIFI", "handleHandshakeState" + "(): Skipping Set Record Time for " + state.name() + "supplicant state as it's already set");
        }
        // The BSS analytics are updated even when the connection record was skipped, so they
        // follow every handshake, including repeats after roaming.
        m_BssAnalytics.setBssLastConnectionState(wifiState.name());
        m_BssAnalytics.setTimeForState(wifiState, recordTime);

        UpdateLastAssociatedValues(ssid, bssid);

        MNDLog.v("MNDLOG_JAVA_WIFI", "handleHandshakeState" + "(): m_lastAssociatedSSID=" + m_lastAssociatedSSID + ", m_lastAssociatedBSSID=" + m_lastAssociatedBSSID);
    }

    /**
     * Same pattern as the handshake handler: the connection KPI is set once after ASSOCIATING, and
     * the BSS KPI is refreshed on every call.
     */
    private void handleAuthenticatingState(SupplicantState state, String ssid, String bssid) {
        MNDLog.d("MNDLOG_JAVA_WIFI", "handleAuthenticatingState" + "(" + state.name() + ")");
        long recordTime = SystemClock.uptimeMillis();
        // Record the authenticating time only once, after ASSOCIATING
        if (m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.ASSOCIATING) > 0 && m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.SUPPLICANT_AUTHENTICATING) == 0) {
            m_ConnectionAnalytics.setLastConnectionState(ConnectionAnalytics.STATE.SUPPLICANT_AUTHENTICATING.name());
            m_ConnectionAnalytics.setTimeForState(ConnectionAnalytics.STATE.SUPPLICANT_AUTHENTICATING, recordTime);
            MNDLog.v("MNDLOG_JAVA_WIFI", "handleAuthenticatingState" + "(): Recorded Time at "+ ConnectionAnalytics.STATE.SUPPLICANT_AUTHENTICATING.name() + " supplicant state: " + recordTime);
        } else {
            MNDLog.w("MNDLOG_JAVA_WIFI", "handleAuthenticatingState" + "(): Skipping Set Record Time for " + state.name() + " supplicant state as it's already set");
        }
        m_BssAnalytics.setBssLastConnectionState(ConnectionAnalytics.STATE.SUPPLICANT_AUTHENTICATING.name());
        m_BssAnalytics.setTimeForState(ConnectionAnalytics.STATE.SUPPLICANT_AUTHENTICATING, recordTime);
        UpdateLastAssociatedValues(ssid, bssid);

        MNDLog.v("MNDLOG_JAVA_WIFI", "handleAuthenticatingState" + "(): m_lastAssociatedSSID=" + m_lastAssociatedSSID + ", m_lastAssociatedBSSID=" + m_lastAssociatedBSSID);
    }

    //Supplicant state management
    private void handleSupplicantState(SupplicantState state) {
        MNDLog.d("MNDLOG_JAVA_WIFI", "handleSupplicantState" + "(" + state.name() + ")");
        // Stored before the SSID lookup so the reason string and any later reader see the new
        // state.
        m_SupplicantState = state;
        String sReason = "SupplicantState." + m_SupplicantState.name();
        StringBuilder sbSSID = new StringBuilder();
        StringBuilder sbBSSID = new StringBuilder();
        // The builders act as out parameters and are filled in place with the current SSID and
        // BSSID.
        getCurrentSsidAndBssid(m_context, sbSSID, sbBSSID, sReason);
        MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_2164][Supplicant][" + state +"] SSID = " + sbSSID.toString() + " ... BSSID = " +  sbBSSID.toString() + " ... GetRSSIForBSSID (wifiinfo.getRSSI) " + GetRSSIFromConnectionInfo() + " ... GetRSSIForBSSID(BSSID) = " +  GetRSSIForBSSID(sbBSSID.toString()));

        switch(state) {
            case FOUR_WAY_HANDSHAKE:
            case GROUP_HANDSHAKE:
                handleHandshakeState(state, sbSSID.toString(), sbBSSID.toString());
                break;

            case AUTHENTICATING:
                handleAuthenticatingState(state, sbSSID.toString(), sbBSSID.toString());
                break;

            case ASSOCIATING:
                handleAssociatingState(state, sbSSID.toString(), sbBSSID.toString());
                break;

            case ASSOCIATED:
                handleAssociatedState(state, sbSSID.toString(), sbBSSID.toString());
                break;

            case COMPLETED:
                handleCompletedState(state, sbSSID.toString(), sbBSSID.toString());
                break;

            case DISCONNECTED:
                handleDisconnectedState(state, sbSSID.toString(), sbBSSID.toString());
                break;

            case DORMANT:
                MNDLog.v("MNDLOG_JAVA_WIFI", "handleSupplicantState" + "(): DORMANT");
                break;

            case SCANNING:
                // SCANNING is not a KPI step. It is the point where the blacklist is checked
                // before the next association.
                handleBlacklistCheckState(state);
                break;

            case INTERFACE_DISABLED:

            case INVALID:

            case UNINITIALIZED:

            case INACTIVE:

            default:
                // States not of interest for KPI time calculation
                MNDLog.e("MNDLOG_JAVA_WIFI", "handleSupplicantState" + "(): Skipping state " + state.name());
                break;
        }
    }

    /**
     * Converts a colon-separated hex MAC into bytes, one byte per part, so the result length
     * equals the part count rather than always being six. The split runs before the try, so only
     * per-part parsing failures are caught and logged.
     */
    public static byte[] parseMacAddress(String macAddress) {
        // Extract each byte of the MAC address.
        String[] macBytes = macAddress.split(":");
        byte[] macAddressBytes = new byte[macBytes.length];
        try {
            for (int i=0; i<macBytes.length; i++) {
                BigInteger temp = new BigInteger(macBytes[i], 16);
                // BigInteger adds a leading sign byte for values of 0x80 and above. For example,
                // "ff" gives {0x00, 0xFF}, so only the last byte is kept.
                byte[] raw = temp.toByteArray();
                macAddressBytes[i] = raw[raw.length - 1];
            }
        }
        catch (NullPointerException e) {
            MNDLog.e("MNDLOG_JAVA_WIFI", "parseMacAddress: [NullPointerException Message = " + e.getMessage());
            e.printStackTrace();
        }
        catch (NumberFormatException e) {
            MNDLog.e("MNDLOG_JAVA_WIFI", "parseMacAddress: [NumberFormatException Message = " + e.getMessage());
            e.printStackTrace();
        }
        return macAddressBytes;
    }

    /**
     * Returns true only when the hidden API was found, invoked and reported success. A missing
     * WifiManager, a missing method or any invocation error all return false.
     */
    public boolean addToSupplicantBlacklist (String bssid) {
        boolean bRetval = false;
        WifiManager wifimanager = (WifiManager)m_service.getSystemService(Context.WIFI_SERVICE);
        Method addToBlacklistMethod;
        if (wifimanager == null) {
            MNDLog.e("MNDLOG_JAVA_WIFI", "addToSupplicantBlacklist: failed due to null valued 'WifiManager'");
        }
        else {
            // addToBlacklist is a hidden WifiManager API, reached through reflection
            Class<WifiManager> WifiManagerClass = WifiManager.class;
            try {
                @SuppressWarnings("rawtypes")
                Class[] params = {String.class};
                // getDeclaredMethod finds only methods declared on WifiManager itself, not
                // inherited ones.
                addToBlacklistMethod = WifiManagerClass.getDeclaredMethod("addToBlacklist", params);
                addToBlacklistMethod.setAccessible(true);
            }
            catch (SecurityException e) {
                MNDLog.e("MNDLOG_JAVA_WIFI", "addToSupplicantBlacklist: [Security EXCEPTION Message = " + e.getMessage());
                e.printStackTrace();
                return bRetval;
            }
            catch (NoSuchMethodException e) {
                MNDLog.e("MNDLOG_JAVA_WIFI", "addToSupplicantBlacklist: [NoSuchMethodException EXCEPTION Message = " + e.getMessage());
                e.printStackTrace();
                return bRetval;
            }
            try {
                bRetval = (boolean)addToBlacklistMethod.invoke (wifimanager, bssid);
                if (bRetval) {
                    MNDLog.d("MNDLOG_JAVA_WIFI", "addToSupplicantBlacklist: succeeded in blacklisting BSSID: " + bssid);
                }
                else {
                    //Implies 'false' returned from API
                    MNDLog.e("MNDLOG_JAVA_WIFI", "addToSupplicantBlacklist: failed in blacklisting BSSID: " + bssid + "'false' returned");
                }

            }
            catch (IllegalArgumentException e) {
                MNDLog.e("MNDLOG_JAVA_WIFI", "addToSupplicantBlacklist: [IllegalArgumentException EXCEPTION Message = " + e.getMessage());
                e.printStackTrace();
            }
            catch (IllegalAccessException e) {
                MNDLog.e("MNDLOG_JAVA_WIFI", "addToSupplicantBlacklist: [IllegalAccessException EXCEPTION Message = " + e.getMessage());
                e.printStackTrace();
            }
            catch (InvocationTargetException e) {
                MNDLog.e("MNDLOG_JAVA_WIFI", "addToSupplicantBlacklist: [InvocationTargetException EXCEPTION Message = " + e.getMessage());
                e.printStackTrace();
            }
        }
        return bRetval;
    }

    /**
     * Synchronized so two callers cannot interleave config updates and disconnect/reassociate
     * cycles. Does nothing unless BSSID connectivity is enabled by policy and a tracked BSSID has
     * been selected.
     */
    public synchronized void CheckEnforceBSSIDWifiConfig(String source) {
        if (source != null)
            MNDLog.d("MNDLOG_JAVA_WIFI", "[MND_7990]EnforceBSSIDinWifiConfig: source = " + source);
        if (!this.m_policySettingsEngine.m_EnableBssidConnectivity) {
            MNDLog.d("MNDLOG_JAVA_WIFI", "[MND_7990]EnforceBSSIDinWifiConfig: !m_policySettingsEngine.m_EnableBssidConnectivity");
            return;
        }
        if (m_sBSSIDSelectedForTrackingBSSIDConnectivity == null || m_sBSSIDSelectedForTrackingBSSIDConnectivity.length() == 0) {
            MNDLog.d("MNDLOG_JAVA_WIFI", "[MND_7990]EnforceBSSIDinWifiConfig: !m_sBSSIDSelectedForTrackingBSSIDConnectivity");
            return;
        }

        WifiManager wifimanager = (WifiManager)this.m_service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wifimanager == null) {
            MNDLog.d("MNDLOG_JAVA_WIFI", "[MND_7990]EnforceBSSIDinWifiConfig: Failed to get WifiManager intance");
            return;
        }

        // If Blacklisting is being enforced here, then process accordingly
        if (m_bEnforceBSSIDBlacklisting_UseBlackListAPI) {
            // Enumerate the existing blacklisted entries
            List<BlacklistStruct> myList = new ArrayList<>();
            // Only entries that have not yet expired are pushed to the supplicant. Entries are
            // filtered by SSID, so BSSIDs of other networks are left alone.
            myList = m_blacklistEngine.getCurrentBlacklistedList(MNDTableBlacklist.listSearchType.notYetExpired);
            // Starts with "_" and appends each BSSID followed by "_". For example, two entries A
            // and B give "_A_B_". This string is used for logging and for the connected-BSSID
            // check.
            String bl_list = "_";
            for (BlacklistStruct bl : myList) {
                if (ShouldUseBSSIDConnectivity(bl.ssid)) {
                    addToSupplicantBlacklist(bl.bssid);
                    bl_list = bl_list + bl.bssid + "_";
                }
            }

            WifiInfo wi = getConnectionInfo(wifimanager);
            String cbssid = wi.getBSSID();
            SupplicantState ss = wi.getSupplicantState();
            NetworkInfo.DetailedState ds = WifiInfo.getDetailedStateOf(ss);

            MNDLog.d("MNDLOG_JAVA_WIFI", "[MND_7990]EnforceBSSIDinWifiConfig: connectedBSSID = " + cbssid);
            MNDLog.d("MNDLOG_JAVA_WIFI", "[MND_7990]EnforceBSSIDinWifiConfig: bl_list = " + bl_list);
            MNDLog.d("MNDLOG_JAVA_WIFI", "[MND_7990]EnforceBSSIDinWifiConfig: supplicant state = " + wi.getSupplicantState());
            // This branch only logs the warning. It does not disconnect from the blacklisted
            // BSSID.
            if (isConnectedOrConnecting(ds) && cbssid != null && cbssid.length() > 0 && bl_list.contains(cbssid)) {
                MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_7990]EnforceBSSIDinWifiConfig: Warning, connected to blacklisted network");
            }
        }
        // Otherwise, restore the tracked BSSID in the Wi-Fi configuration
        else {
            // A null list and an empty list both end the call without touching the connection.
            List<WifiConfiguration> wifiConfigs = wifimanager.getConfiguredNetworks();
            if( wifiConfigs == null ) {
                MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_7990]EnforceBSSIDinWifiConfig: getConfiguredNetworks() => null");
                return;
            }
            if( wifiConfigs.size() == 0 ) {
                MNDLog.d("MNDLOG_JAVA_WIFI", "[MND_7990]EnforceBSSIDinWifiConfig: configs.size() == 0");
                return;
            }
            else {
                if (GetBSSIDCapability(this.m_service)) {
                    // Find the network ID for SSID = m_sLastConnectCommandSSID
                    int nUpdateID = -1;
                    for (WifiConfiguration wifiConfig : wifiConfigs) {
                        // WifiConfiguration stores SSIDs in double quotes, so the last connect
                        // SSID is quoted before comparing. Only the first match is used.
                        if (wifiConfig.SSID.contentEquals("\"" + m_sLastConnectCommandSSID + "\"")) {
                            MNDLog.d("MNDLOG_JAVA_WIFI", "[MND_7990]EnforceBSSIDinWifiConfig: wifiConfig.BSSID = " + wifiConfig.BSSID);
                            nUpdateID = wifiConfig.networkId;
                            String sExistingBSSID;
                            if (wifiConfig.BSSID == null) {
                                sExistingBSSID = "null";
                            } else {
                                sExistingBSSID = wifiConfig.BSSID;
                            }
                            MNDLog.d("MNDLOG_JAVA_WIFI", "[MND_7990]EnforceBSSIDinWifiConfig: Re-setting BSSID\n[MND_7990]From: " + sExistingBSSID + "\n[MND_7990]To: " + m_sBSSIDSelectedForTrackingBSSIDConnectivity);
                            m_service.ToastMessage("EnforceBSSIDinWifiConfig: Re-setting BSSID\nFrom: " + sExistingBSSID + "\nTo: " + m_sBSSIDSelectedForTrackingBSSIDConnectivity, Toast.LENGTH_SHORT, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
                            break;
                        }
                    }
                    if (nUpdateID != -1) {
                        // A new configuration with only networkId and BSSID set, so updateNetwork
                        // changes the BSSID of the existing network and leaves its other settings
                        // as they are.
                        WifiConfiguration wc = new WifiConfiguration();
                        wc.networkId = nUpdateID;
                        wc.BSSID = m_sBSSIDSelectedForTrackingBSSIDConnectivity;

                        int nRet = wifimanager.updateNetwork(wc);
                        if (nRet == -1) {
                            MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_7990]EnforceBSSIDinWifiConfig: updateNetwork failed!");
                        }
                        // The configuration is saved even when updateNetwork returned -1. Both
                        // failures are only logged.
                        boolean bRet = wifimanager.saveConfiguration();
                        if (!bRet) {
                            MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_7990]EnforceBSSIDinWifiConfig: saveConfiguration failed!");
                        }
                    }
                    WifiInfo wi = wifimanager.getConnectionInfo();
                    String cbssid = wi.getBSSID();
                    SupplicantState ss = wi.getSupplicantState();
                    // Connected to a different BSSID than the tracked one: force a reassociation
                    if ((ss == SupplicantState.COMPLETED && cbssid != null && !cbssid.contentEquals(m_sBSSIDSelectedForTrackingBSSIDConnectivity))) {
                        // No saved config matched the last connect SSID, so the pin is written to
                        // the network currently in use instead.
                        if (nUpdateID == -1) {
                            MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_7990]EnforceBSSIDinWifiConfig: Forcing config update");
                            WifiConfiguration wc = new WifiConfiguration();
                            wc.networkId = wi.getNetworkId();
                            wc.BSSID = m_sBSSIDSelectedForTrackingBSSIDConnectivity;
                            wifimanager.updateNetwork(wc);
                            wifimanager.saveConfiguration();
                        }

                        MNDLog.d("MNDLOG_JAVA_WIFI", "[MND_7990]EnforceBSSIDinWifiConfig: Calling disconnect() and reassociate()");
                        m_service.ToastMessage("EnforceBSSIDinWifiConfig: Calling disconnect() and Calling reassociate()", Toast.LENGTH_SHORT, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
                        // disconnect is followed by reassociate so the supplicant reconnects using
                        // the pinned BSSID. A failure of either call is logged and the next step
                        // still runs.
                        if (!wifimanager.disconnect()) {
                            MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_7990]EnforceBSSIDinWifiConfig: disconnect failed!");
                        }
                        if (!wifimanager.reassociate()) {
                            MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_7990]EnforceBSSIDinWifiConfig: reassociate failed!");
                        }
                    }
                } else {
                    MNDLog.d("MNDLOG_JAVA_WIFI", "[MND_7990]EnforceBSSIDinWifiConfig: GetBSSIDCapability() returned false");
                }
            }
        }
    }

    /**
     * A true argument reports the BSSID before the roam ("from"), and false reports the one after
     * it ("to").
     */
    private void sendThroughputSamplesEvent(boolean useBssidFrom) {
        MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-1133] sendThroughputSamplesEvent: useBssidFrom=" + useBssidFrom);

        CSEvent csThroughput = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
        csThroughput.SetCommand("throughputsamples");
        csThroughput.SetModule("smwifi");
        csThroughput.SetSourcingModule("smwifi");
        csThroughput.SetOriginalModule("smwifi");

        csThroughput.SetString("ssid", m_BSSItem.GetConnectedwifissid());
        if(useBssidFrom)
            csThroughput.SetString("bssid", m_BSSItem.GetConnectedwifibssidFrom());
        else
            csThroughput.SetString("bssid", m_BSSItem.GetConnectedwifibssidTo());
        csThroughput.SetInt("txcount", m_nTxThroughputSampleCount);
        csThroughput.SetInt("rxcount", m_nRxThroughputSampleCount);
        SendEvent(csThroughput);
        // now reset the counts
        m_nTxThroughputSampleCount = 0;
        m_nRxThroughputSampleCount = 0;
    }

    @Override
    protected void checkForThroughputSamplesEvent() {

        if(Events.ThroughputSamples.IsEnabledForWIFI()) {
            MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-1133] checkForThroughputSamplesEvent");
            int sampleSize = this.m_policySettingsEngine.m_iThroughputSampleMaximumSize;
            // Fires when either the TX or RX counter reaches the policy maximum, not only when
            // both do.
            if (m_nTxThroughputSampleCount >= sampleSize || m_nRxThroughputSampleCount >= sampleSize) {
                MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-1133] " + sampleSize + " samples found.  Generating ThroughputSamples event");
                // The connection status notification goes out before the samples event.
                _SendConnectionStatusNotification();

                sendThroughputSamplesEvent(false);
                MNDLog.v("MNDLOG_JAVA_WIFI", "Collected max (" + sampleSize + ") samples of throughput data.  Sending ThroughputSamples event");
            }
        }
    }

    /**
     * If arg1 is 1, a synthetic "connected" event is built from the live connection. Any other
     * value expects msg.obj to already hold a CSEvent, and a null obj is skipped.
     */
    private void Handle_SEND_BSS_Message(Message msg) {

        int nArg = msg.arg1;
        MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_7507][NWD_557] Handling SEND_BSS_EVENT . nArg is "+nArg);

        if(nArg == 1) {//DUMMY response
            CSEvent dummyconnection = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
            dummyconnection.SetFromJava();
            dummyconnection.SetModule("smwifi");
            dummyconnection.SetCommand("connectionnotify");
            String connectedwifibssid = getCurrentBSSID(m_service.getApplicationContext());
            String connectedwifissid = getCurrentSSID(m_service.getApplicationContext());

            dummyconnection.SetString("state", "connected");
            dummyconnection.SetInt("offloaded", m_ConnectionAnalytics.getOffloaded());
            dummyconnection.SetString("ssid", connectedwifissid);
            dummyconnection.SetString("bssid", connectedwifibssid);
            // bssid_from equals bssid because the synthetic event describes the current link, not
            // a roam.
            dummyconnection.SetString("bssid_from", connectedwifibssid);
            dummyconnection.SetString("security", GetSecurityTypeString(getWifiManager(m_service), connectedwifissid));
            dummyconnection.SetBool("isDummy", true);
            // Error code 0 is reported as success.
            dummyconnection.SetError(0);//Set this to 0 to report back "Success"
            PopulateBSSAndSendEvent(dummyconnection);

        }
        else {
            CSEvent response = (CSEvent) msg.obj;
            if (response != null)
            {
                PopulateBSSAndSendEvent(response);

            }
            else {
                MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_7507][NWD_557] Skipping Handling SEND_BSS_EVENT as response is null !!");
            }
        }
        return;
    }
}
