package com.dallenia.mnd;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler {

    private SMSIMNDApplication m_appState = null;

    /**
     * Set to true when a connection is judged external and message 134 is not pending.
     */
    private Boolean m_bBandSteeringSuspendedDueToExternalConnection = false;

    private String m_sLastConnectCommandSSID;

    private MNDService m_mndService;

    private boolean
            m_bExternalConnectedOverride,
            m_bExternalConnectedOverrideError73;

    /**
     * Set when the user adds a profile; cleared on the next connected event in
     * UpdateExternallyConnectedStatus.
     */
    private String m_sExternallyAddedCurrentSSID;
    private Boolean m_bUserConfigPriorityChanged;
    private Boolean m_bEnabledUserProfiles;
    private Boolean m_bEnabledUserPrioritizedProfiles;
    private ArrayList<String> m_listCarrierSSIDs;

    private BlacklistEngine m_blacklistEngine;

    private boolean m_bNWDRequstToConnectInProgress;
    private boolean m_bNWDRequstToDisConnectInProgress;

    /**
     * Guards the read-modify-write of the carrier_profiles preference.
     */
    private Object m_carrierProfilesIntentLock;

    private boolean m_bEnforceBSSIDBlacklisting_UseBlackListAPI;



    /**
     * Fills "isexternalconnected" and "qosdisabledbyuser" on the response for a connected state.
     * For any other state only qosdisabledbyuser is set, to false, and isexternalconnected is left
     * unset.
     */
    private void UpdateExternallyConnectedStatus(CSEvent response, boolean disableExternallyConnectedFlag) {

        MNDLog.i("MNDLOG_JAVA_WIFI", ":- "+"[UpdateExternallyConnectedStatus_0][PrintConfiguredNetworks] ENTER");

        final String sCM = "qosdisabledbyuser";

        Boolean bCanSendEvent=false;

        //set qos disabled flag to false to start with.
        response.SetBool(sCM, false);


        if(response.GetString("state").contentEquals("connected")) {

            final PolicyOverrides pO = PolicyOverrides.GetInstance();
            Boolean bCMSuspended = pO.getCMSuspended();
            // Returns early with both flags true, skipping every state change below, including
            // clearing m_sExternallyAddedCurrentSSID and resetting the override flags.
            if(bCMSuspended){
                PrintCarrierProfilesFromSharedPreference("[UpdateExternallyConnectedStatus_CM_SUSPENDED]");
                response.SetBool(sCM,true);
                response.SetBool("isexternalconnected", true);
                MNDLog.i("MNDLOG_JAVA_WIFI",":- "+
                        "[UpdateExternallyConnectedStatus_CM_SUSPENDED][PrintConfiguredNetworks]."+ sCM +" true, isexternalconnected true EXIT");
                return;
            }
            String ssid = getCurrentSSID(m_service.getApplicationContext());

            String ssidtocheck = UtilityFuncs.removeEnclosingQuotes(ssid);
            Boolean bIsCarrier = IsCarrierNetwork(ssidtocheck);
            boolean isexternalconnected = false;


            //check if m_sExternallyAddedCurrentSSID is being set .

            Boolean bExternallyConnectedProfile = false;


            if (!m_sExternallyAddedCurrentSSID.isEmpty()) {
                if (IsCarrierNetwork(UtilityFuncs.removeEnclosingQuotes(m_sExternallyAddedCurrentSSID))) {
                    // The raw SSIDs are compared, quotes included; only the carrier lookup uses
                    // the unquoted form.
                    if (ssid.compareTo(m_sExternallyAddedCurrentSSID) == 0) {
                        bExternallyConnectedProfile = true;
                        MNDLog.i("MNDLO1G_JAVA_" + m_ConnectivityEngineTypeDesc, ":- "+ "[UpdateExternallyConnectedStatus_0][PrintConfiguredNetworks] m_sExternallyAddedCurrentSSID:" + m_sExternallyAddedCurrentSSID + " Is Carrier and Recetly created by User");
                    }
                } else {
                    bExternallyConnectedProfile = true;
                    MNDLog.i("MNDLO1G_JAVA_" + m_ConnectivityEngineTypeDesc, ":- "+ "[UpdateExternallyConnectedStatus_0][PrintConfiguredNetworks] m_sExternallyAddedCurrentSSID:" + m_sExternallyAddedCurrentSSID + " Is User and Recetly created by User");
                }
                MNDLog.i("MNDLO1G_JAVA_" + m_ConnectivityEngineTypeDesc, ":- "+ "[UpdateExternallyConnectedStatus_0][PrintConfiguredNetworks] m_sExternallyAddedCurrentSSID:" + m_sExternallyAddedCurrentSSID + " Reset to empty");
            } else if(!TextUtils.equals(ssid, m_sLastConnectCommandSSID)){
                bExternallyConnectedProfile = true;
                MNDLog.i("MNDLOG_JAVA_WIFI", "UpdateExternallyConnectedStatus(), NWD-4450: detected exernally connected profile " + ssid + ", m_sLastConnectCommandSSID=" + m_sLastConnectCommandSSID);
            }

            // The externally added SSID is consumed once: it is cleared on every connected event,
            // so later events fall back to comparing against m_sLastConnectCommandSSID.
            String sExternallyAddedCurrentSSID = m_sExternallyAddedCurrentSSID ;
            m_sExternallyAddedCurrentSSID = "";
            // isexternalconnected is still false at this point; the later branches also check this
            // flag before setting it true.
            if (disableExternallyConnectedFlag == true){
                isexternalconnected = false;
                MNDLog.i("MNDLOG_JAVA_WIFI", ":- "+ "[UpdateExternallyConnectedStatus_0][NWD_873] Isexternalconnected_Tracking Set isexternalconnected=false; Reason is disableExternallyConnectedFlag is true , but m_bExternalConnectedOverride="+m_bExternalConnectedOverride+" Or m_bExternalConnectedOverrideError73=" +m_bExternalConnectedOverrideError73);
            }

            MNDLog.i("MNDLOG_JAVA_WIFI", ":- "+"[UpdateExternallyConnectedStatus_0][PrintConfiguredNetworks] Isexternalconnected_Tracking getCurrentSSID == " + ssid + " m_sLastConnectCommandSSID == " + m_sLastConnectCommandSSID + " m_bNWDRequstToConnectInProgress = " + m_bNWDRequstToConnectInProgress + ",bIsCarrier = " + bIsCarrier + ",m_bUserConfigPriorityChanged = " + m_bUserConfigPriorityChanged +" m_bExternalConnectedOverride= "+m_bExternalConnectedOverride+ " m_bExternalConnectedOverrideError73= "+m_bExternalConnectedOverrideError73 + " disableExternallyConnectedFlag = "+disableExternallyConnectedFlag + " bExternallyConnectedProfile = "+bExternallyConnectedProfile);

            if ( bExternallyConnectedProfile == true){
                MNDLog.i("MNDLOG_JAVA_WIFI", ":- "+"[UpdateExternallyConnectedStatus_0]bExternallyAdded is true. ExternallyAddedCurrentSSID = "+sExternallyAddedCurrentSSID + " disableExternallyConnectedFlag= "+disableExternallyConnectedFlag);
                if (disableExternallyConnectedFlag == false){
                    isexternalconnected = true;
                    MNDLog.i("MNDLOG_JAVA_WIFI", ":- "+"[UpdateExternallyConnectedStatus_0]bExternallyAdded is true. Settting isexternalconnected = "+isexternalconnected);
                }
            } else if (m_bNWDRequstToConnectInProgress && ssid.compareTo(m_sLastConnectCommandSSID) == 0){
                MNDLog.i("MNDLOG_JAVA_WIFI", ":- "+"[MND_6921][UpdateExternallyConnectedStatus_0] Isexternalconnected_Tracking m_bNWDRequstToConnectInProgress == "+ m_bNWDRequstToConnectInProgress + ",getCurrentSSID == " + ssid + ",bIsCarrier = " + bIsCarrier + ", isexternalconnected is false");
                m_bNWDRequstToConnectInProgress = false;
                m_bNWDRequstToDisConnectInProgress = false;
            } else {
                MNDLog.i("MNDLOG_JAVA_WIFI", "[UpdateExternallyConnectedStatus_0]" + " @mnd7471 IsUserOverrideCarrierProfile is "  + (this.m_policySettingsEngine.IsUserOverrideCarrierProfile?"TRUE":"false"));
                // A carrier network without user override is not marked external by the override
                // flags; the credential and blacklist checks below can still mark it.
                if (bIsCarrier && (!this.m_policySettingsEngine.IsUserOverrideCarrierProfile)) {
                    MNDLog.i("MNDLOG_JAVA_WIFI", ":- "+"[MND_6921][UpdateExternallyConnectedStatus_0] Isexternalconnected_Tracking getCurrentSSID == " + ssid + ",bIsCarrier = " + bIsCarrier + ", isexternalconnected is false");
                } else if ((m_bExternalConnectedOverride == true) || (m_bExternalConnectedOverrideError73 == true)) {
                    if (disableExternallyConnectedFlag == false) {
                        isexternalconnected = true;
                        MNDLog.i("MNDLOG_JAVA_WIFI", ":- " + "[UpdateExternallyConnectedStatus_0][MND_8522] Isexternalconnected_Tracking Set isexternalconnected=true; Reason is m_bExternalConnectedOverride=" + m_bExternalConnectedOverride + " Or m_bExternalConnectedOverrideError73=" + m_bExternalConnectedOverrideError73);
                        String msgExternallyConnected = "WIFI EXTERNALLY CONNECTED" +
                                " (" +
                                m_bExternalConnectedOverride +
                                ", " +
                                m_bExternalConnectedOverrideError73 +
                                ")";
                        m_service.ToastMessage(msgExternallyConnected, 0,
                                MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
                    }else{
                        isexternalconnected = false;
                        MNDLog.i("MNDLOG_JAVA_WIFI", ":- "+"[UpdateExternallyConnectedStatus_0][MND_8522] Isexternalconnected_Tracking Set isexternalconnected=false; Reason is disableExternallyConnectedFlag is true , but m_bExternalConnectedOverride="+m_bExternalConnectedOverride+" Or m_bExternalConnectedOverrideError73=" +m_bExternalConnectedOverrideError73);
                    }
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[PrintConfiguredNetworks][UpdateExternallyConnectedStatus_0] m_bExternalConnectedOverride Reset to false from " + m_bExternalConnectedOverride);
                    // The override flags are one-shot: they are cleared once consumed, even when
                    // disableExternallyConnectedFlag kept the result false.
                    m_bExternalConnectedOverride = false;
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[PrintConfiguredNetworks][UpdateExternallyConnectedStatus_0] m_bExternalConnectedOverrideError73 Reset to false from " + m_bExternalConnectedOverrideError73);
                    m_bExternalConnectedOverrideError73 = false;
                }else {
                    if(disableExternallyConnectedFlag == true)
                    {
                        MNDLog.i("MNDLOG_JAVA_WIFI", ":- "+"[UpdateExternallyConnectedStatus_2][MND_8142] Isexternalconnected_Tracking Set isexternalconnected="+isexternalconnected+"; Reason is disableExternallyConnectedFlag=true");
                    }
                }
            }

            // a carrier network for which credential events are not allowed counts as externally connected
            if(bIsCarrier == true) {
                // Runs regardless of the branch above and can turn the result to true.
                bCanSendEvent = IsSendEventAllowedForSSID(ssidtocheck, NetWiseConstants.CredentialType.CR_POST_WIFI_CREDENTIALS_API, true);
                if (!bCanSendEvent) {
                    MNDLog.i("MNDLOG_JAVA_WIFI", ":- " + "[UpdateExternallyConnectedStatus_2][NWD_1259] Isexternalconnected_Tracking Set isexternalconnected=true; Reason is CR_POST_WIFI_CREDENTIALS_API is false");
                    isexternalconnected = true;
                }
            }

            if(m_bEnforceBSSIDBlacklisting_UseBlackListAPI &&
                    response.GetCommand().contentEquals("connectionnotify") &&
                    m_blacklistEngine.IsAccessPointBlacklisted(response.GetString("ssid"), response.GetString("bssid"))) {

                isexternalconnected = true;
                MNDLog.i("MNDLOG_JAVA_WIFI", "UpdateExternallyConnectedStatus() connected to blacklisted BSSID " + response.GetString("bssid") + " setting isexternalconnected=" + isexternalconnected);
            }

            // This screen-off rule runs after the credential and blacklist rules, so it can
            // override them; order matters.
            if(isexternalconnected) {
                if(m_bEnabledUserPrioritizedProfiles && !IsScreenOn()) {
                    isexternalconnected = false;
                    MNDLog.i("MNDLOG_JAVA_WIFI", ":- "+"[UpdateExternallyConnectedStatus_1][MND_8464] Setting isexternalconnected=false; Reason is Screen is off");
                }
            }
            if (isexternalconnected)
            {
                // a pending message 25 means carrier profile removal was skipped earlier; do it now
                if (bIsCarrier && m_handler != null && m_handler.hasMessages(25)) {
                    m_handler.removeMessages(25);
                    MNDLog.i("MNDLOG_JAVA_WIFI", ":- "+"[UpdateExternallyConnectedStatus_1][MND_8464][NWD_161] isexternalconnected is " + isexternalconnected + " and has NWD_SKIPPING_REMOVE_CARRIER_PROFILES message");
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[UpdateExternallyConnectedStatus_1][NWD_1253] Calling RemoveCarrierProfiles(true)");
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_1275] Executing RemoveCarrierProfiles SourceID 12");
                    RemoveCarrierProfiles(true);
                }
            }


            // a pending message 27 forces the reported flag to false
            if(m_handler.hasMessages(27) ) {
                MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_4261] Forcing isexternalconnected flag to FALSE.  isexternalconnected = " + isexternalconnected);
                response.SetBool("isexternalconnected", false);
            } else {
                response.SetBool("isexternalconnected", isexternalconnected);
            }

            // Uses the local decision, not the reported value, so band steering is still suspended
            // while message 27 forces the reported flag to false.
            if(isexternalconnected) {
                // A pending message 134 leaves the band steering flag as it was; it is never set
                // to false here.
                if(m_handler.hasMessages(134)) {
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[UpdateExternallyConnectedStatus_1][3808] Skipping setting m_bBandSteeringSuspendedDueToExternalConnection to true");
                } else {
                    MNDLog.i("MNDLOG_JAVA_WIFI", "[UpdateExternallyConnectedStatus_1][3808] Setting m_bBandSteeringSuspendedDueToExternalConnection to true");
                    m_bBandSteeringSuspendedDueToExternalConnection = true;
                }
            }

            //set qos enabled/disabled on carrier network with the flag
            if ( isexternalconnected && bIsCarrier
                    && (true == m_policySettingsEngine.IsUserOverrideCarrierProfile && IsScreenOn())
                    || ((enableCarrierProfileMgmtWhenLocDisabled() && isLocationServiceDisabled()))) {
                MNDLog.i("MNDLOG_JAVA_WIFI", ":- "+"[UpdateExternallyConnectedStatus_1][NWD_161] '" + sCM + "' is true for " + ssid + " as isexternalconnected true and IsUserOverrideCarrierProfile is " + this.m_policySettingsEngine.IsUserOverrideCarrierProfile);
                response.SetBool(sCM, true);
            }

            else if (DoesPreferencesContainResidualProfile(ssidtocheck))
            {
                boolean bQoSEnabled = false;
                if(m_bEnabledUserProfiles == true){
                    if(m_bEnabledUserPrioritizedProfiles == true){
                        // Open and secured profiles are told apart only when prioritized profiles
                        // are enabled.
                        if (IsOpenProfile(ssidtocheck)){
                            bQoSEnabled = GetUserProfileQoSEnabledFlag(NetWiseConstants.ProfileType.USER_PROFILE_OPEN.ordinal());
                        }else{
                            bQoSEnabled = GetUserProfileQoSEnabledFlag(NetWiseConstants.ProfileType.USER_PROFILE_SECURED.ordinal());
                        }
                    } else{
                        bQoSEnabled = GetUserProfileQoSEnabledFlag(NetWiseConstants.ProfileType.USER_PROFILE.ordinal());
                    }
                }
                MNDLog.i("MNDLOG_JAVA_WIFI", ":- "+"[UpdateExternallyConnectedStatus_1][NWD-1295] '"+ sCM + "' is: "+(bQoSEnabled?"false":"true")+ " for " + ssid + " as isexternalconnected true and IsUserOverrideCarrierProfile is " + this.m_policySettingsEngine.IsUserOverrideCarrierProfile);
                // bQoSEnabled is "Enabled" -- want the inverse for QoS disabled
                response.SetBool(sCM, !bQoSEnabled);
            }
            MNDLog.i("MNDLOG_JAVA_WIFI", ":- "+"[UpdateExternallyConnectedStatus_3][PrintConfiguredNetworks] Isexternalconnected_Tracking ssid == " + response.GetString("ssid") + " ,m_sLastConnectCommandSSID == " + m_sLastConnectCommandSSID + ",isexternalconnected = " + isexternalconnected + ",m_bNWDRequstToConnectInProgress = " + m_bNWDRequstToConnectInProgress + ",m_bExternalConnectedOverride=" + m_bExternalConnectedOverride+",m_bExternalConnectedOverrideError73=" + m_bExternalConnectedOverrideError73 + " disableExternallyConnectedFlag =" + disableExternallyConnectedFlag);
        }
        MNDLog.i("MNDLOG_JAVA_WIFI", ":- "+"[UpdateExternallyConnectedStatus_3][PrintConfiguredNetworks] EXIT");
    }



    private void PrintCarrierProfilesFromSharedPreference(String source) {

        SharedPreferences prefs =
                m_service.getSharedPreferences
                        ("netwise_preferences",
                                Context.MODE_MULTI_PROCESS);

        // The default "|" is the leading separator that the entries written in
        // UpdateCarrierProfilesSharedPref build on.
        String networks = prefs.getString("carrier_profiles", "|");

        if(networks == null)
        {

            networks = "'empty list from shared preference'";

        }
        MNDLog.v("MNDLOG_JAVA_WIFI", source + "[carrier_profiles_from_shared_pref] are "+ networks );

    }

    /**
     * Adds sSSID to the carrier_profiles preference if it is in the carrier list, or for any SSID
     * in Passive mode. An SSID already present is not added twice.
     */
    private void UpdateCarrierProfilesSharedPref(String sSSID) {

        MNDLog.v("MNDLOG_JAVA_WIFI", "[UpdateCarrierProfilesSharedPref] ENTER ssid is "+ sSSID);

        boolean bExecute = false;
        if(m_listCarrierSSIDs.contains(sSSID)){
            bExecute = true;
        } else {
            // In Passive mode, SSIDs outside m_listCarrierSSIDs are recorded too.
            if(m_OperationMode.compareToIgnoreCase("Passive") == 0){
                bExecute = true;
            }
        }

        if(bExecute) {

            // The read, check and write happen under one lock so two updates cannot both read the
            // old list and drop an entry; commit() writes synchronously before the lock is
            // released.
            synchronized (m_carrierProfilesIntentLock) {
                SharedPreferences prefs = m_service.getSharedPreferences
                        ("netwise_preferences",
                                Context.MODE_MULTI_PROCESS);

                String networks = prefs.getString("carrier_profiles", "|");

                // Each entry carries its own bars and quotes, so contains() matches only a whole
                // SSID. Starting from "|", adding Net gives "||\"Net\"|", and a later "Net" will
                // not match inside "|\"MyNet\"|".
                final String matchtoken = "|\"" + sSSID + "\"|";
                if(!networks.contains(matchtoken)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("carrier_profiles", networks + matchtoken);


                    editor.commit();

                    if(m_OperationMode.compareToIgnoreCase("Passive") == 0){
                        MNDLog.v("MNDLOG_JAVA_WIFI", "[PASSIVE][UpdateCarrierProfilesSharedPref] Updating sharedpreference for carrier_profiles SSID is "+ sSSID);

                    }else {
                        MNDLog.v("MNDLOG_JAVA_WIFI", "[UpdateCarrierProfilesSharedPref] Updating sharedpreference for carrier_profiles SSID is " + sSSID);
                    }
                }

                else {
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[UpdateCarrierProfilesSharedPref] networks-->" + networks + "<-- Does not have  " + sSSID + " , exact string used for matching is  " + matchtoken);
                }
            }
        }

        else{
            MNDLog.v("MNDLOG_JAVA_WIFI", "[UpdateCarrierProfilesSharedPref] EXIT .No Action as  m_OperationMode is "+ m_OperationMode + " OR m_listCarrierSSIDs.contains(sSSID) returns false and m_listCarrierSSIDs.szie is "+ m_listCarrierSSIDs.size());
        }

    }


    private void PromptUserForQoSConfirmation(String ssid , String bssid){


        // The dialog is shown only when a policy engine exists and its popup setting is on.
        if ((m_policySettingsEngine != null) && (m_policySettingsEngine.m_bEnableQoSWhitelistPopup)) {
            Intent intent = new Intent(m_service, BlackListAlertDialog.class);
            String packageName = SMSIMNDApplication.getContext().getPackageName();
            // The component is built from the runtime package name, so it points at the dialog
            // class within this app's own package.
            intent.setComponent(new ComponentName(packageName, "com.dallenia.mnd.BlackListAlertDialog"));
            // Needed to start an activity from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra("ssid", ssid);
            intent.putExtra("bssid", bssid);

            UtilityFuncs.StartActivity(SMSIMNDApplication.getContext(), intent);
        }else{
            MNDLog.w("MNDLOG_JAVA_WIFI", "[NWD-3429]: EnableQoSWhitelistPopup is disabled in the policy. No QoS confirmation dialog generated.");
        }

    }
    private boolean IsPromptForQoSConfirmationFeatureEnabled(){
        // This one package name turns the feature off; every other package has it on.
        if((m_mndService.getPackageName().compareTo("com.dallenia.netwise.director.softbank") == 0)){
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * True only when the policy enables BSSID connectivity and the SSID, with quotes stripped, is
     * a carrier network.
     */
    boolean ShouldUseBSSIDConnectivity(String ssid){
        if(m_policySettingsEngine.m_EnableBssidConnectivity){
            return IsCarrierNetwork(UtilityFuncs.removeEnclosingQuotes(ssid));
        }
        return false;
    }

}
