package com.dallenia.mnd;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.widget.Toast;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wi-Fi connectivity engine. It also receives results from HttpRedirectChecker through its
 * ResultHandler interface.
 */
public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler {

    private int m_nPrevHighestPriority = 0;
    private int m_nHighestPriority = 0;
    private Object m_carrierProfilesIntentLock;

    /**
     * Removes the carrier profiles recorded in the Wi-Fi config store, keeping the OOBE network.
     * When leaveIfConnected is true, the connected profile is also kept. Returns the SSIDs that
     * were listed for removal; the list is empty if nothing was queued or if an early exit was
     * taken.
     */
    private ArrayList<String> RemoveCarrierProfiles(boolean leaveIfConnected){
        PrintConfiguredNetworks("RemoveCarrierProfiles_ENTER");
        // All three removal methods hold m_carrierProfilesIntentLock. This keeps their scans and
        // removeNetwork calls from interleaving.
        synchronized (m_carrierProfilesIntentLock) {
            PrintCarrierProfilesFromSharedPreference("[RemoveCarrierProfiles]");
            ArrayList<String> removedProfilesList = new ArrayList<String>();
            // With location services disabled and this option on, nothing is removed and the
            // stored carrier list is left untouched.
            if (enableCarrierProfileMgmtWhenLocDisabled() && isLocationServiceDisabled()) {
                MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-453] [MNDPM] RemoveCarrierProfiles: Don't Remove: Location Service is disabled");
                return removedProfilesList;
            }
            // Get the WifiManager object
            WifiManager wifimanager = getWifiManager(m_service);
            if (wifimanager == null)
                return removedProfilesList;

            Boolean bSave = false;
            ArrayList<Integer> removeArr = new ArrayList<Integer>();
            Map<Integer, String> carrierProfilesListFromConfigStore = new HashMap<Integer, String>();

            carrierProfilesListFromConfigStore = GetCarrierProfilesListFromWiFiConfigStore();
            // MODE_MULTI_PROCESS is used so that values written by other processes of the app are
            // reread here.
            SharedPreferences prefs = m_context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
            String sOOBENetwork = "";
            if (prefs != null) {
                boolean bOOBECreated = (false || prefs.getBoolean("OOBEOpenProfileCreated", false));
                if (bOOBECreated) {
                    sOOBENetwork = SetupConfigurationsHelper.GetOOBEOpenNetwork();
                    MNDLog.d("MNDLOG_JAVA_WIFI", "[MNDPM] RemoveCarrierProfiles : Detected OOBE profile" + sOOBENetwork);
                }
            }

            Enumeration<Integer> enumKey =  Collections.enumeration(carrierProfilesListFromConfigStore.keySet());
            while (enumKey.hasMoreElements()) {
                Integer nNetworkID = enumKey.nextElement();
                String sSSIDwithEnclosingQuotes = carrierProfilesListFromConfigStore.get(nNetworkID);
                String sSSID_no_quotes = UtilityFuncs.removeEnclosingQuotes(sSSIDwithEnclosingQuotes);
                MNDLog.d("MNDLOG_JAVA_WIFI", "[MNDPM] RemoveCarrierProfiles : sSSID_no_quotes = " + sSSID_no_quotes);
                // The OOBE open network is never queued for removal. sOOBENetwork is only filled
                // when the OOBEOpenProfileCreated preference is true.
                if ((sSSID_no_quotes != null) && (TextUtils.equals(sSSID_no_quotes, sOOBENetwork))) {
                    MNDLog.d("MNDLOG_JAVA_WIFI", "[MNDPM] RemoveCarrierProfiles : Not adding OOBE SSID to remove array");
                    continue;
                }
                removeArr.add(nNetworkID);
            }

            String sSSIDList = "";
            if (removeArr.size() > 0) {
                // The returned list and the toast text are filled only when at least one network
                // ID was queued. Otherwise the caller gets an empty list.
                removedProfilesList.addAll(carrierProfilesListFromConfigStore.values());
                sSSIDList = removedProfilesList.toString();
                MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM] RemoveCarrierProfiles :- removeArr.size() = " + removeArr.size());
                // bSave is set before the connected-profile check. saveConfiguration still runs if
                // that check empties removeArr.
                bSave = true;
            }
            ArrayList<WifiConfiguration> disabledprofilesArray = new ArrayList<WifiConfiguration>();
            List<WifiConfiguration> configuredNetworkList = getConfiguredNetworks(wifimanager);
            int nConnectedNID = getConnectionInfo(wifimanager).getNetworkId();
            if (configuredNetworkList != null) {
                for (int m = 0; m < configuredNetworkList.size(); m++) {
                    WifiConfiguration conf = configuredNetworkList.get(m);
                    Integer nNetworkID = configuredNetworkList.get(m).networkId;
                    boolean bConnectedToCarrierProfile = false;
                    // getNetworkId() returns -1 when no network is associated. The -1 check keeps
                    // a -1 ID from counting as a match.
                    if ((nConnectedNID != -1) && (nConnectedNID == nNetworkID)) {
                        bConnectedToCarrierProfile = true;
                    }
                    if (removeArr.contains(nNetworkID)) {
                        MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_161][MNDPM] RemoveCarrierProfiles :- removeArr contains nID:" + nNetworkID);
                        // The connected profile is never added to disabledprofilesArray. It is
                        // still removed unless leaveIfConnected is set.
                        if (bConnectedToCarrierProfile) {
                            if (leaveIfConnected) {
                                // nNetworkID is an Integer, so this calls remove(Object) and drops
                                // that network ID by value. It is not removed by index. Without
                                // it, the connected carrier profile would stay queued and be
                                // removed below.
                                removeArr.remove(nNetworkID);
                            }
                            MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_161][MNDPM] Skipping RemoveCarrierProfiles for  nID:" + nNetworkID + ",bConnectedToCarrierProfile:" + bConnectedToCarrierProfile);
                        } else {
                            if (IsProfileDisabledByNWD(nNetworkID.intValue())) {
                                disabledprofilesArray.add(conf);
                            }
                        }
                    }
                }
            }

            while (removeArr.size() > 0) {
                int nNetworkID = removeArr.get(0);
                MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][RemoveCarrierProfiles] Executing removeNetwork for nNetworkID = " + nNetworkID);

                boolean bSuccess = removeNetwork(wifimanager, nNetworkID, false);
                // The int literal 0 selects remove(int), which pops the head of the queue. An ID
                // is dequeued whether or not removeNetwork succeeded, so failures are not retried
                // and the loop always ends.
                removeArr.remove(0);
                if (bSuccess == false) {
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM_Android_API_Failed] :- Failed to removeNetwork for nNetworkID = " + nNetworkID);
                } else {
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][RemoveCarrierProfiles] Executed removeNetwork for nNetworkID = " + nNetworkID);
                }
                /* Clear the Priorities */
                m_nPrevHighestPriority = 0;
                m_nHighestPriority = 0;
                MNDLog.i("MNDLOG_JAVA_WIFI", "CachedProfileList_Tracking:- [MND_6801][MNDPM][RemoveCarrierProfiles][profileremoved][2]- m_nPrevHighestPriority: " + m_nPrevHighestPriority + ",m_nHighestPriority:" + m_nHighestPriority);
            }

            if (bSave) {
                MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][RemoveCarrierProfiles] Executed Removed NWD Carrier Profiles for SSID's = " + sSSIDList);
                m_service.ToastMessage("Removed NWD Carrier Profiles :" + sSSIDList, Toast.LENGTH_SHORT, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
                MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][RemoveCarrierProfiles] Executing saveConfiguration() ");
                boolean bSaveConfigStatus = saveConfiguration(wifimanager);
                if (!bSaveConfigStatus) {
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM_Android_API_Failed] :- Failed to Execute saveConfiguration");
                } else {
                    PrintConfiguredNetworks("RemoveCarrierProfiles() executed");
                }
                // The pending message 24 is replaced only when at least one removed profile had
                // been disabled by NWD. It is replaced by DisableAndEnableAllUserProfiles with a
                // 10000 ms (10 s) timer.
                if (m_handler.hasMessages(24) && (disabledprofilesArray.size() > 0)) {
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][RemoveCarrierProfiles][MND_8464] Removing ENABLE_ALL_DISABLED_USER_PROFILES from message queue");
                    m_handler.removeMessages(24);
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][RemoveCarrierProfiles][MND_8464] Executing DisableAndEnableAllUserProfiles with 10s Timer Value ");
                    DisableAndEnableAllUserProfiles(10000);
                }
            }
            //Reset the stored carrier profiles list
            SharedPreferences.Editor editor = prefs.edit();
            // This resets the stored list to the bare delimiter that RemoveConfiguredProfiles
            // treats as empty. The early returns above skip this reset, so the stored list
            // survives them.
            editor.putString("carrier_profiles", "|");
            editor.commit();
            MNDLog.v("MNDLOG_JAVA_WIFI", " EXIT . [MNDPM][RemoveCarrierProfiles]");
            MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_6801] bRemoved Carrier Profiles is " + bSave + "...");
            PrintConfiguredNetworks("RemoveCarrierProfiles_EXIT");
            return removedProfilesList;
        }
    }

    /**
     * Removes every configured profile whose unquoted SSID IsCarrierNetwork accepts. When
     * leaveIfConnected is true, the connected profile is skipped.
     */
    private void RemoveConfiguredCarrierProfiles(boolean leaveIfConnected) {
        synchronized (m_carrierProfilesIntentLock) {
            // Get the WifiManager Object
            List<WifiConfiguration> ConfiguredNetworkList = null;
            WifiManager wifimanager = getWifiManager(m_service);
            if(wifimanager != null) {
                ConfiguredNetworkList = getConfiguredNetworks(wifimanager);
            }

            // This also covers a null WifiManager, because the list stays null in that case.
            if( (ConfiguredNetworkList == null) || (ConfiguredNetworkList.size() == 0)) {
                MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-453][RemoveConfiguredCarrierProfiles] EXIT. Reason , networklist == null or list size is zero");
                return;
            }
            //Get the connected network ID to identify the connected profile
            int nConnectedNID = getConnectionInfo(wifimanager).getNetworkId();

            Boolean bSave = false;
            int nNetworkID;
            String SSID = "";
            ArrayList<Integer> removeArr = new ArrayList<Integer>();

            MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-453][RemoveConfiguredCarrierProfiles] ConfiguredNetworkList.size() = " + ConfiguredNetworkList.size());
            for (int m=0; m<ConfiguredNetworkList.size(); m++)
            {
                SSID = ConfiguredNetworkList.get(m).SSID;
                nNetworkID = ConfiguredNetworkList.get(m).networkId;

                boolean bConnectedToCarrierProfile = false;
                if((nConnectedNID != -1) && (nConnectedNID == nNetworkID) )
                {
                    bConnectedToCarrierProfile = true;
                }
                MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-453] [RemoveConfiguredCarrierProfiles] profile - SSID  = " + SSID + " And nID = " + nNetworkID);
                // If leaveIfConnected is false, the connected profile falls through and is removed
                // like any other carrier profile.
                if( leaveIfConnected && bConnectedToCarrierProfile ) {
                    MNDLog.v("MNDLOG_JAVA_WIFI", "RemoveConfiguredCarrierProfiles(), will not remove profile " +
                            SSID + " as it is the currently connected profile");
                    continue;
                }
                String sSSIDwithOutEnclosingQuotes = UtilityFuncs.removeEnclosingQuotes(SSID);
                Boolean bCarrierProfile = IsCarrierNetwork(sSSIDwithOutEnclosingQuotes);
                if(bCarrierProfile) {
                    removeArr.add(nNetworkID);
                }
            }

            if(removeArr.size() > 0)
            {
                MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-453][RemoveConfiguredCarrierProfiles] removeArr.size() = " + removeArr.size());
                bSave = true;
            }

            // The queue is drained from the head, as in RemoveCarrierProfiles.
            while(removeArr.size() > 0)
            {
                nNetworkID = removeArr.get(0);
                MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-453][RemoveConfiguredCarrierProfiles] Executing removeNetwork for nNetworkID = " + nNetworkID);

                boolean bSuccess = removeNetwork(wifimanager, nNetworkID, true);
                removeArr.remove(0);

                if(bSuccess == false)
                {
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-453][RemoveConfiguredCarrierProfiles] - Failed to removeNetwork for nNetworkID = " + nNetworkID);
                }
                else
                {
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-453][RemoveConfiguredCarrierProfiles] - Executed removeNetwork for nNetworkID = " + nNetworkID);
                }

                /* Clear the Priorities */
                m_nPrevHighestPriority = 0;
                m_nHighestPriority = 0;
            }

            String sSSIDList = "";
            if(bSave)
            {
                MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-453][RemoveConfiguredCarrierProfiles] - Executed Removed NWD Carrier Profiles for SSID's = "+ sSSIDList);
                m_service.ToastMessage("Removed NWD Carrier Profiles :" + sSSIDList, Toast.LENGTH_SHORT, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
                MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][RemoveConfiguredProfiles] Executing saveConfiguration() ");
                boolean bSaveConfigStatus = saveConfiguration(wifimanager);
                if(bSaveConfigStatus == false)
                {
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-453][RemoveConfiguredCarrierProfiles] - Failed to Execute saveConfiguration");
                }
                else
                {
                    PrintConfiguredNetworks("[NWD-453][RemoveConfiguredCarrierProfiles] executed");
                }
            }
        }
        return ;
    }

    /**
     * Removes configured profiles whose SSID appears in the '|' delimited profiles string. The
     * current and the connected profiles are always kept.
     */
    private void RemoveConfiguredProfiles(String profiles) {
        synchronized (m_carrierProfilesIntentLock) {

            // Nothing is removed while connection management is suspended or the mode is Passive.
            if (PolicyOverrides.GetInstance().getCMSuspended()) {
                MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][RemoveConfiguredProfiles] EXIT. Reason , CM Suspended ");
                return;
            }
            // The mode name is compared ignoring case, so "passive" also exits.
            if (m_OperationMode.compareToIgnoreCase("Passive") == 0) {
                MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][RemoveConfiguredProfiles] EXIT. Reason , Wi-Fi Connectivity mode is PASSIVE!");
                return;
            }

            // The list is '|' delimited. The reset value "|" has length 1 and exits here, so an
            // emptied stored list never removes anything.
            if ((profiles == null) || (profiles.length() < 2)) {
                MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][RemoveConfiguredProfiles] EXIT. Reason , profiles.length() < 2 ");
                return;
            }

            // Get the WifiManager Object
            WifiManager wifimanager = getWifiManager(m_service);
            if (wifimanager == null) {
                MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][RemoveConfiguredProfiles] EXIT. Reason , wifimanager == null ");
                return;
            }
            List<WifiConfiguration> ConfiguredNetworkList = getConfiguredNetworks(wifimanager);
            if (ConfiguredNetworkList == null) {
                MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][RemoveConfiguredProfiles] EXIT. Reason , networklist == null ");
                return;
            } else if (ConfiguredNetworkList.size() == 0) {
                MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][RemoveConfiguredProfiles] EXIT. Reason , networklist.size() == 0 ");
                return;
            }

            //Get the connected network ID to identify the connected profile
            int nConnectedNID = getConnectionInfo(wifimanager).getNetworkId();

            Boolean bSave = false;
            int nNetworkID;
            int nstatus;
            String SSID = "";
            String sSSIDList = "";
            ArrayList<Integer> removeArr = new ArrayList<Integer>();

            MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][RemoveConfiguredProfiles] ConfiguredNetworkList.size() = " + ConfiguredNetworkList.size());

            for (int m = 0; m < ConfiguredNetworkList.size(); m++) {
                SSID = ConfiguredNetworkList.get(m).SSID;
                nstatus = ConfiguredNetworkList.get(m).status;
                nNetworkID = ConfiguredNetworkList.get(m).networkId;
                boolean bConnectedToCarrierProfile = false;

                if ((nConnectedNID != -1) && (nConnectedNID == nNetworkID)) {
                    bConnectedToCarrierProfile = true;
                }

                MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM] RemoveConfiguredProfiles (Disconnected Only):- profile - SSID  = " + SSID +
                        " And nID = " + nNetworkID + " And status = " + ProfileStatusValueToString(nstatus));
                // Status 0 is WifiConfiguration.Status.CURRENT. Only profiles that are neither
                // current nor the connected network are candidates for removal.
                if ((nstatus != 0) && (!bConnectedToCarrierProfile)) {
                    // Matching needs a '|' on both sides of the unquoted SSID. For example, with
                    // profiles "|Alpha|Beta|", a configured SSID "\"Beta\"" matches but "\"Bet\""
                    // does not.
                    if (profiles.contains("|" + UtilityFuncs.removeEnclosingQuotes(SSID) + "|")) {
                        removeArr.add(nNetworkID);
                    }
                } else {
                    // The current or the connected profile is kept
                    if (bConnectedToCarrierProfile)
                        MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM] RemoveConfiguredProfiles :- profile - SSID  = " + SSID +
                                " And nID = " + nNetworkID + " And status = " + nstatus +
                                " is the currently connected network");

                    if (nstatus == 0)
                        MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM] RemoveConfiguredProfiles :- profile - SSID  = " + SSID + " And nID = " + nNetworkID + " And status = " + ProfileStatusValueToString(nstatus) + " is the CURRENT Profile." );
                }
            }

            if (removeArr.size() > 0) {
                MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM] RemoveConfiguredProfiles :- removeArr.size() = " + removeArr.size());
                bSave = true;
            }

            // Each ID is dequeued after its attempt, so a failed removal is neither retried nor
            // repeated.
            while (removeArr.size() > 0) {
                nNetworkID = removeArr.get(0);
                MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][RemoveConfiguredProfiles] Executing removeNetwork for nNetworkID = " + nNetworkID);
                boolean bSuccess = removeNetwork(wifimanager, nNetworkID, false);
                removeArr.remove(0);
                if (!bSuccess) {
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM_Android_API_Failed] :- Failed to removeNetwork for nNetworkID = " + nNetworkID);
                } else {
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][RemoveConfiguredProfiles] Executed removeNetwork for nNetworkID = " + nNetworkID);
                }

                /* Clear the Priorities */
                m_nPrevHighestPriority = 0;
                m_nHighestPriority = 0;
                MNDLog.i("MNDLOG_JAVA_WIFI", "CachedProfileList_Tracking:- [MND_6801][MNDPM][RemoveConfiguredProfiles][profileremoved][2]- m_nPrevHighestPriority: " + m_nPrevHighestPriority + ",m_nHighestPriority:" + m_nHighestPriority);
            }
            // saveConfiguration runs only if at least one profile was queued.
            if (bSave) {
                MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][RemoveConfiguredProfiles] Executed Removed NWD Carrier Profiles for SSID's = " + sSSIDList);
                m_service.ToastMessage("Removed NWD Carrier Profiles :" + sSSIDList, Toast.LENGTH_SHORT, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
                MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][RemoveConfiguredProfiles] Executing saveConfiguration() ");

                boolean bSaveConfigStatus = saveConfiguration(wifimanager);
                if (!bSaveConfigStatus) {
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM_Android_API_Failed] :- Failed to Execute saveConfiguration");
                } else {
                    PrintConfiguredNetworks("RemoveConfiguredProfiles() executed");
                }
            }

            MNDLog.v("MNDLOG_JAVA_WIFI", " EXIT . [MNDPM][RemoveConfiguredProfiles]");
            return;
        }
    }

    /**
     * Returns -1 when no WifiManager is available, -2 when Wi-Fi is off, and 1 when Wi-Fi is on.
     * Callers test for a value below 0.
     */
    private int IsWiFiEnabled() {
        WifiManager wifimanager = getWifiManager(m_service);
        if( wifimanager == null) {
            MNDLog.e("MNDLOG_JAVA_WIFI", "[MNDPM] _USRPROFILESUPPORT:- IsWiFiEnabled() wifimanager == null");
            return -1;
        }
        if (wifimanager.isWifiEnabled() == false) {
            MNDLog.e("MNDLOG_JAVA_WIFI", "[MNDPM] _USRPROFILESUPPORT:- IsWiFiEnabled() WiFi is not enabled");
            return -2;
        }
        return 1;
    }

    /**
     * Maps the current supplicant state to a NetworkInfo.DetailedState. Returns null when Wi-Fi is
     * unavailable or off, or when the connection info or supplicant state is null.
     */
    private NetworkInfo.DetailedState GetDetailedStateFromSuppState() {
        NetworkInfo.DetailedState detailedState = null;
        WifiManager wifiManager = getWifiManager(m_service);
        int wifiEnabled = IsWiFiEnabled();

        if (wifiEnabled < 0)
            return detailedState;

        WifiInfo wifiInfo = getConnectionInfo(wifiManager);
        if (wifiInfo == null) {
            MNDLog.e("MNDLOG_JAVA_WIFI", "[MNDPM] _USRPROFILESUPPORT:- GetDetailedStateFromSuppState() WifiInfo == null");
            return detailedState;
        }

        SupplicantState supplicantState = wifiInfo.getSupplicantState();
        if (supplicantState == null)
            return detailedState;

        detailedState = WifiInfo.getDetailedStateOf(supplicantState);
        if (detailedState == null) {
            MNDLog.e("MNDLOG_JAVA_WIFI", "[MNDPM] GetDetailedStateFromSuppState: Current detailedstate = null");
            return detailedState;
        }

        // bCurrentNetowrk is only logged and does not change the returned value.
        boolean bCurrentNetowrk = !isDisconnected(detailedState);
        MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM] GetDetailedStateFromSuppState: Current detailedstate = " + detailedState.toString() + " bCurrentNetowrk = " + bCurrentNetowrk);

        return detailedState;
    }
}
