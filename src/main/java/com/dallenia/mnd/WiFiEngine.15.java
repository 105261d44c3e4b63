package com.dallenia.mnd;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import com.dallenia.crypt.NWDKeyStore;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UserCredentials;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.ISEvent;
import java.util.List;

public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler {
    private NetWiseCredentialProvider m_CredentialProvider;
    private Boolean m_bCarrierProfileAdded;

    /**
     * Builds a WifiConfiguration from the command and updates a matching configured network or
     * adds a new one. Returns true once the update or add succeeds, even if enabling then fails.
     * Returns false when the network is skipped or the platform call fails. Credential fields in
     * the command may be rewritten along the way.
     */
    private boolean CreateCarrierProfile(ISEvent command) {
        MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-453] CreateCarrierProfile ENTER. IsKeyGuardSecure: "
                + NWDKeyStore.isKeyguardSecure(m_context));

        if (command == null) {
            MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-453] CreateCarrierProfile command is null");
            return false;
        }

        String sSSID = command.GetString("ssid");

        if (sSSID.isEmpty()) {
            return false;
        }

        /*
         * A residual profile stored in the preferences for this SSID takes
         * precedence
         */
        if (DoesPreferencesContainResidualProfile(UtilityFuncs.removeEnclosingQuotes(sSSID)))
        {
            MNDLog.i("MNDLOG_JAVA_WIFI",
                        "[NWD-453] CreateCarrierProfile exiting as there is RESIDUAL profile: " + sSSID);
            return false;
        }

        String sConnectedSSID = "";
        WifiManager wifimanager = getWifiManager(m_service);

        if (wifimanager != null) {
            WifiInfo wi = WiFiEngine.getConnectionInfo(wifimanager);
            // A network ID of -1 means the device is not on a configured network, so the connected
            // SSID stays empty.
            if ((wi != null) && (wi.getNetworkId() != -1)) {
                sConnectedSSID = WiFiEngine.getCurrentSSID(m_service.getApplicationContext());
            }
        }

        // The current SSID is compared with the command SSID after its quotes are stripped. If
        // nothing is connected the SSID is empty and never matches.
        if (!sConnectedSSID.isEmpty() && (0 == sConnectedSSID.compareTo(UtilityFuncs.
                                            removeEnclosingQuotes(sSSID)))) {
            MNDLog.i("MNDLOG_JAVA_WIFI",
                        "[NWD-453] CreateCarrierProfile exiting as it is CONNECTED profile: "
                        + sSSID);
             /* Already connected to this SSID */
            return false;
        }

        String sBSSID = command.GetString("bssid");

        if (sBSSID == null) {
            sBSSID = "";
        }

        // BSSID mode is looked up with the command SSID as given, without removing quotes.
        Boolean bBSSIDMode = IsBSSIDModeEnabled(sSSID, sBSSID);

        WifiConfiguration wifiConfig = null;
        String name = command.GetString("ssid");

        // Configured SSIDs are stored in quotes, so a bare name is quoted before matching and
        // adding: MyNet becomes "MyNet". A name that already contains any quote character is left
        // unchanged.
        if (!name.contains("\"")) {
            name = "\"" + name + "\"";
        }

        String sSecurity = command.GetString("security");
        String sPSK = command.GetString("s.psk");
        String sWEPkey = command.GetString("s.wepkey");
        String sEAP = command.GetString("eaptype");
        String sPhase2authenticationtype = command.GetString("phase2authenticationtype");
        String sIdentity = command.GetString("identity");
        String sPhase2username = command.GetString("phase2username");
        Boolean bHasPhase2username = false;
        Boolean bPhase2password = false;
        Boolean bEAP = false;
        Boolean bPhase2authentication = false;
        String sPhase2authmode = command.GetString("innercredentialmode");
        String sWISPRCredentialMode = command.GetString("wisprcredentialmode");
        Boolean bPreConnectCredentialRequested = false;

        if (!TextUtils.isEmpty(sPhase2username))
            bHasPhase2username = true;
        if (!TextUtils.isEmpty(command.GetString("s.phase2password")))
            bPhase2password = true;
        if (!TextUtils.isEmpty(sEAP)) {
            bEAP = true;
            MNDLog.v("MNDLOG_JAVA_WIFI", "CreateCarrierProfile sEAP:" + sEAP);
        }
        if (!TextUtils.isEmpty(sPhase2authenticationtype)) {
            bPhase2authentication = true;
            MNDLog.v("MNDLOG_JAVA_WIFI",
                        "CreateCarrierProfile Phase2authenticationtype:" + sPhase2authenticationtype);
        }

        if (!TextUtils.isEmpty(sIdentity)) {
            MNDLog.v("MNDLOG_JAVA_WIFI", "CreateCarrierProfile Identity is popoulated");
        }

        if (command.GetBool("bUseHttpProxyServer") == true) {
            String sProxyHostName = command.GetString("sProxyHostName");
            int nProxyPort = command.GetInt("nProxyPort");
            wifiConfig = new WifiConfiguration();

            WiFiProxyConfig.setWiFiProxySettings(
                            wifiConfig, sProxyHostName, nProxyPort);

        } else {
            wifiConfig = new WifiConfiguration();
        }

        /*
         * Bind the profile to the BSSID only when BSSID connectivity is
         * enabled by policy and BSSID mode is on for this network
         */
        if (!TextUtils.isEmpty(sBSSID)
                    && m_policySettingsEngine.m_EnableBssidConnectivity && bBSSIDMode) {
            wifiConfig.BSSID = sBSSID;
            MNDLog.v("MNDLOG_JAVA_WIFI",
                        "[NWD-453] CreateCarrierProfile wifiConfig.BSSID = " + wifiConfig.BSSID);
        }
        else {
            // Clearing the BSSID leaves the profile bound to the SSID alone.
            wifiConfig.BSSID = null;
            MNDLog.i("MNDLOG_JAVA_WIFI",
                        "CreateCarrierProfile BSSIDMODE is " + bBSSIDMode);
        }

        if (!TextUtils.isEmpty(sPSK)) {
            // The passphrase is always quoted, which the platform reads as an ASCII passphrase.
            sPSK = "\"" + sPSK + "\"";
            wifiConfig.preSharedKey = sPSK;
            MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-453] CreateCarrierProfile PSK has length");
        }

        if (!TextUtils.isEmpty(sWEPkey)) {
            // ASCII WEP keys must be wrapped in double quotes, while a key of any other length is
            // passed through bare and read as hex digits. For example, a 13-character key becomes
            // "\"abcdefghijklm\"", but a 26-character key is stored unquoted.
            if (sWEPkey.length() == 5 || sWEPkey.length() == 13 || sWEPkey.length() == 16
                        || sWEPkey.length() == 29) {
                sWEPkey = "\"" + sWEPkey + "\"";
            }
            wifiConfig.wepKeys[0] = sWEPkey;
            wifiConfig.wepTxKeyIndex = 0;

            MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-453] CreateCarrierProfile sWEPKEY has length");
        }

        /*
         * In case of Inner credential mode 3 (CONNMO) retrieve the phase 2
         * credentials from CONNMO.
         */
        if (bEAP && bPhase2authentication) {
            if (sPhase2authmode.equalsIgnoreCase("3")) {
                String sConnMoNapId = command.GetString("connmonapid");
                String sConnMoVendorId = command.GetString("connmovendorid");

                UserCredentials uc = new UserCredentials();
                boolean bVal = false;

                if (m_CredentialProvider != null) {
                    bVal = m_CredentialProvider.RetrieveWISPrCredentialFromConnMO(sConnMoNapId,
                                sConnMoVendorId, uc);
                }

                // A missing credential provider counts as a failed read and aborts the profile. An
                // empty but successfully read credential still continues.
                if (bVal == false) {
                    MNDLog.v("MNDLOG_JAVA_WIFI",
                                "[NWD-453] CreateCarrierProfile exiting [PEAP-MSCHAPV2] Fail to get credential from ConnMO");
                    return false;
                }

                if (!uc.isCredentialEmpty()) {
                    // These credentials are written back into the command before it is handed to
                    // CreateEAPProfile at the security step. The local password copy is cleared
                    // only after the write.
                    command.SetString("phase2username", uc.getUserID());
                    command.SetString("s.phase2password", uc.getPassword());
                }
                 /* [PEAP-MSCHAPV2] Get invalid credential from ConnMO */
                else {
                    MNDLog.v("MNDLOG_JAVA_WIFI",
                                "[NWD-453] CreateCarrierProfile [PEAP-MSCHAPV2] Get invalid credential from ConnMO");
                }

                uc.clearPassword();
            }
            /* Non-Sprint flavor with missing phase 2 credentials in mode 1: pre-connect credentials requested */
            else if ((!bHasPhase2username || !bPhase2password)
                        && sPhase2authmode.equalsIgnoreCase("1")
                        && !SMSIMNDApplication.getFlavor().isFlavorOfSprintFamily()) {
                bPreConnectCredentialRequested = true;
            }
        }

        /*
         * Sprint PEAP-MSCHAPV2 networks use the stored Sprint user
         * credentials
         */
        Boolean bSprintmscahpv2SSID = IsSprintMSCHAPV2Network(command.GetString("ssid"));

        if (bPreConnectCredentialRequested || bSprintmscahpv2SSID) {
            /* Pre-connect credentials are not handled for non-Sprint flavors */
            if (!SMSIMNDApplication.getFlavor().isFlavorOfSprintFamily()
                        && bPreConnectCredentialRequested) {
                MNDLog.v("MNDLOG_JAVA_WIFI",
                            "[NWD-453] CreateCarrierProfile exiting bPreConnectCredentialRequested requested for non-sprint");
                return false;
            }

            NetWiseConstants.CredentialType eType =
                        NetWiseConstants.CredentialType.CR_SPRINT_PEAP_MSCHAPV2;

            Boolean bHasmschapv2Credentials = IsCredentialsPopulated(eType);

            MNDLog.i("MNDLOG_JAVA_WIFI",
                        "CreateCarrierProfile Sprintmscahpv2SSID:" + bSprintmscahpv2SSID
                        + ",Hasmschapv2Credentials:" + bHasmschapv2Credentials);

            // Pre-connect credentials requested by that flavor still exit here unless the SSID
            // itself is a PEAP-MSCHAPV2 network with stored credentials.
            if (!bSprintmscahpv2SSID || !bHasmschapv2Credentials) {
                MNDLog.i(
                            "MNDLOG_JAVA_WIFI",
                            "[NWD-453] CreateCarrierProfile exiting SSID: " + sSSID + " as the credentials are empty");
                return false;
            }

            UserCredentials uc = null;
            if (m_CredentialProvider != null){
                uc = m_CredentialProvider.retrieveUserCredentials(eType);        
            }
            
            // A null provider leaves identity and password blank in the command rather than
            // aborting.
            command.SetString("identity", uc == null ? "" : uc.getUserID());
            command.SetString("s.password", uc == null ? "" : uc.getPassword());

            if (uc!=null)
                uc.clearPassword();
        }

        // POST_WIFI_CREDENTIALS mode
        if (sPhase2authmode.equalsIgnoreCase("4") || sWISPRCredentialMode.equalsIgnoreCase("4")) {

            // Get the credentials from the API
            UserCredentials uc = null;
            if (m_CredentialProvider != null){
                uc = m_CredentialProvider.retrieveUserCredentials(NetWiseConstants.CredentialType.CR_POST_WIFI_CREDENTIALS_API);
            }
            String thisUID = uc == null ? null : uc.getUserID();
            String thisPID = uc == null ? null : uc.getPassword();

            if (uc!=null)
                uc.clearPassword();

            // Could we get the credentials?
            if (TextUtils.isEmpty(thisPID) || TextUtils.isEmpty(thisUID)) {
                /*
                 * Without API credentials the profile is still added for an open
                 * network while setup is running and operator credentials were
                 * received; otherwise it is skipped.
                 */
                if (!ApplicationMonitor.isSetupProcessRunning(m_context) ||
                        P2MSDK_wrapper.getInstance().OperatorCredentialsReceived() == false || (sSecurity == null ||
                        !sSecurity.contentEquals("nosecurity"))) {
                    MNDLog.i(
                            "MNDLOG_JAVA_WIFI",
                            "[[NWD-453]] CreateCarrierProfile exiting [POST_WIFI_CREDENTIALS] for SSID: "
                                    + sSSID + " as the credentials are empty");
                    // On this exit the API credentials are blanked in the command, and the
                    // first-time flag is cleared. MODE_MULTI_PROCESS lets other processes see the
                    // flag, and commit writes it synchronously before returning.
                    command.SetString("s.password", "");
                    command.SetString("identity", "");
                    SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("ApiProvidedCredentials_FirstTime", false);
                    editor.commit();
                    return false;
                }
                else {
                    MNDLog.d("MNDLOG_JAVA_WIFI",
                            "[[NWD-453]] CreateCarrierProfile continuing for open network SSID: " + sSSID + " as OperatorCredentialsReceived() is true");
                }
            }
        }

        if (sSecurity != null && sSecurity.length() > 0) {
            MNDLog.v("MNDLOG_JAVA_WIFI",
                        "OnCommand_connect - [CDMA_Auth]security: " + sSecurity);
            if (sSecurity.contentEquals("wpa2aespsk") || sSecurity.contentEquals("wpatkippsk")
                        || sSecurity.contentEquals("wpaaespsk")
                        || sSecurity.contentEquals("wpa2tkippsk")) {
                // WPA/WPA2 personal: open auth (0), WPA_PSK key management (1), CCMP (2) and TKIP
                // (1) pairwise ciphers, and both RSN (1) and WPA (0) protocols. One profile
                // therefore covers all four security strings.
                wifiConfig.allowedAuthAlgorithms.set(0);
                wifiConfig.allowedGroupCiphers.set(3); // WifiConfiguration.GroupCipher.CCMP
                wifiConfig.allowedGroupCiphers.set(2); // WifiConfiguration.GroupCipher.TKIP
                wifiConfig.allowedKeyManagement.set(1);
                wifiConfig.allowedPairwiseCiphers.set(2);
                wifiConfig.allowedPairwiseCiphers.set(1);
                wifiConfig.allowedProtocols.set(1);
                wifiConfig.allowedProtocols.set(0);
            } else if (sSecurity.contentEquals("wepopen")) {
                // No key management (0), open (0) and shared (1) auth algorithms, and WEP40 (0)
                // and WEP104 (1) group ciphers.
                wifiConfig.allowedKeyManagement.set(0);
                wifiConfig.allowedAuthAlgorithms.set(0);
                wifiConfig.allowedAuthAlgorithms.set(1);
                wifiConfig.allowedGroupCiphers.set(1);
                wifiConfig.allowedGroupCiphers.set(0);
            } else if (sSecurity.contentEquals("wepshared")) {
                wifiConfig.allowedKeyManagement.set(0);
                wifiConfig.allowedAuthAlgorithms.set(0);
                wifiConfig.allowedAuthAlgorithms.set(1);
                wifiConfig.allowedGroupCiphers.set(1);
                wifiConfig.allowedGroupCiphers.set(0);
            } else if (sSecurity.contentEquals("nosecurity")) {
                // An open network gets key management NONE and the open auth algorithm only.
                wifiConfig.allowedKeyManagement.set(0);
                wifiConfig.allowedAuthAlgorithms.set(0);
            }
            /*
             * Any other security type is set up as an EAP profile.
             */
            else {
                MNDLog.v("MNDLOG_JAVA_WIFI",
                            "OnCommand_connect:- Executing CreateEAPProfile for Generic");
                CreateEAPProfile(sSecurity, command, wifiConfig);
            }
        }

        Boolean bFoundConfiguredNetwork = false;
        MNDLog.v("MNDLOG_JAVA_WIFI", "CreateCarrierProfile Profile created for Connect");
        String sFoundSSID = "";

        if (wifimanager != null) {
            final List<WifiConfiguration> networklist = getConfiguredNetworks(wifimanager);
            if (networklist != null) {
                // first check to see if the configured networks contain the SSID
                for (int n = 0; n < networklist.size(); n++) {
                    // A configured network is reused only if its SSID matches and its
                    // key-management and auth-algorithm bits overlap the new profile. A same-named
                    // network with different security does not match, so a second profile is
                    // added. The first match wins.
                    if (name.contentEquals(networklist.get(n).SSID) &&
                            (wifiConfig.allowedKeyManagement.intersects(networklist.get(n).allowedKeyManagement)) &&
                            (wifiConfig.allowedAuthAlgorithms.intersects(networklist.get(n).allowedAuthAlgorithms))) {

                        int nNetworkID = networklist.get(n).networkId;
                        sFoundSSID = networklist.get(n).SSID;

                        // A blank configured SSID is replaced with "EMPTY" so the log lines below
                        // still show something.
                        if (sFoundSSID != null && 0 == sFoundSSID.length()) {
                            sFoundSSID = "EMPTY";
                        }

                        bFoundConfiguredNetwork = true;
                        wifiConfig.networkId = nNetworkID;
                        MNDLog.v("MNDLOG_JAVA_WIFI", "Found matching configuration:\n" +
                                    networklist.get(n).toString());
                        break;
                    }
                }
            } else {
                MNDLog.v("MNDLOG_JAVA_WIFI", "networklist == null");
            }

            if (bFoundConfiguredNetwork) {
                Integer newNetworkID = 0;
                wifiConfig.priority = CalculateProfilePriority(name);
                MNDLog.i("MNDLOG_JAVA_WIFI", "[[NWD-453]] CreateCarrierProfile ssid: " + name + " priority: " + wifiConfig.priority);
                newNetworkID = updateNetwork(wifimanager, wifiConfig);
                if (newNetworkID == -1) {
                    MNDLog.i(
                                "MNDLOG_JAVA_WIFI",
                                "[[NWD-453]] CreateCarrierProfile exiting wifimanager.updateNetwork(wifiConfig) - FAILED! for SSID = " + sFoundSSID);
                    return false;
                }
                MNDLog.v("MNDLOG_JAVA_WIFI",
                            "CreateCarrierProfile wifimanager.updateNetwork(wifiConfig) - SUCCESS!");
                Boolean bRet = false;
                // An updated profile is enabled without disabling the others, so an existing
                // association is not disturbed.
                bRet = enableNetwork(wifimanager, newNetworkID, false);
                if (bRet) {
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[[NWD-453]] CreateCarrierProfile wifimanager.enableNetwork(newNetworkID) - SUCCESS! for SSID = " + sFoundSSID);
                } else {
                    MNDLog.i("MNDLOG_JAVA_WIFI",
                                "[[NWD-453]] CreateCarrierProfile wifimanager.enableNetwork(newNetworkID) - FAILED! for SSID = " + sFoundSSID);
                }
            } else {
                Integer newNetworkID = 0;
                wifiConfig.SSID = name;
                // The new profile is added disabled. Enabling is left to enableNetwork below.
                wifiConfig.status = WifiConfiguration.Status.DISABLED;
                wifiConfig.priority = CalculateProfilePriority(name);

                MNDLog.i("MNDLOG_JAVA_WIFI", "[[NWD-453]] CreateCarrierProfile ssid: " + name + " priority: " + wifiConfig.priority);

                wifiConfig.hiddenSSID = false;
                newNetworkID = addNetwork(wifimanager, wifiConfig);
                if (newNetworkID == -1) {
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[[NWD-453]] CreateCarrierProfile exiting wifimanager.addNetwork(wifiConfig) - FAILED!");
                    return false;
                }

                // A new profile starts a connection attempt only when IsConnected does not report
                // 1. An existing connection is left alone.
                boolean bAttemptToConnect = !(IsConnected(m_context) == 1);
                Boolean bRet = false;

                bRet = enableNetwork(wifimanager, newNetworkID, bAttemptToConnect);
                if (bRet) {
                    // This flag is set only when a newly added profile is enabled. An updated
                    // profile never sets it.
                    m_bCarrierProfileAdded = true;
                    MNDLog.v(
                                "MNDLOG_JAVA_WIFI",
                                "[NWD-453]CreateCarrierProfile(), m_bCarrierProfileAdded = "
                                + m_bCarrierProfileAdded);
                } else {
                    MNDLog.i("MNDLOG_JAVA_WIFI",
                                "[[NWD-453]] CreateCarrierProfile wifimanager.enableNetwork(newNetworkID) - FAILED! for SSID = " + name);
                }
            }
        } else {
            MNDLog.v("MNDLOG_JAVA_WIFI",
                        "[NWD-453] CreateCarrierProfile exiting wifimanager == null");
            return false;
        }

        return true;
    }

    /**
     * Returns the first configured network whose SSID equals the quoted ssid. Returns null when
     * none matches or the WifiManager is unavailable.
     */
    private WifiConfiguration getConfiguredWiFiConfiguration(String ssid, Integer outNetworkID) {
        MNDLog.v("MNDLOG_JAVA_WIFI", "getConfiguredWiFiConfiguration : " + ssid);
        WifiConfiguration configuration = null;
        WifiManager wifimanager = getWifiManager(m_service);

        if (wifimanager != null) {
            String ssidtocompare = "\"" + ssid + "\"";

            final List<WifiConfiguration> networklist = getConfiguredNetworks(wifimanager);
            if (networklist != null) {
                // first check to see if the configured networks contain the SSID
                for (int n = 0; n < networklist.size(); n++) {
                    String s = networklist.get(n).SSID;

                    if (ssidtocompare.contentEquals(networklist.get(n).SSID)) {
                        int nNetworkID = networklist.get(n).networkId;
                        outNetworkID = nNetworkID;
                        configuration = networklist.get(n);

                        MNDLog.v(
                                    "MNDLOG_JAVA_{EAP_ConnMo]",
                                    "getWiFiConfiguration Found matching configuration:\n"
                                    + configuration.toString());

                        break;
                    }
                }
            } else {
                MNDLog.v("MNDLOG_JAVA_WIFI", "networklist == null");
            }
        } else {
            MNDLog.v("MNDLOG_JAVA_WIFI", "wifimanager == null");
        }

        return configuration;
    }

    /**
     * Only entries filtered for the data-rate reason are removed. The source is used only for
     * logging.
     */
    private void ClearCarrierSsidsForActiveDataFromScanFilterList(final String source) {

        MNDLog.v("MNDLOG_JAVA_WIFI", "[ClearCarrierSsidsForActiveDataFromScanFilterList] Called for reason :" + source);
        NWDSSIDScanListFilter.ClearMap(NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_DATA_RATE);

    }
}
