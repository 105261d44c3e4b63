package com.dallenia.mnd;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import com.dallenia.nwd.common.BlacklistStruct;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.db.MNDTableBlacklist;
import com.dallenia.nwd.log.MNDLog;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

// Wi-Fi Engine for MND
public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler
{
    /**
     * Static and shared by every instance. IsConnected reads it only when the supplicant is
     * COMPLETED without a network id.
     */
    private static NetworkInfo m_lastReportedNetworkInfo = null;

    private MNDService m_mndService;
    Map<String, WiFiProfilePolicyData> m_mapNWDProfilesPolicyDataMap;
    private BlacklistEngine m_blacklistEngine;

    private Boolean m_bDeviceEnabled;

    //userprofiles update
    private Boolean m_bEnabledUserProfiles;
    private Boolean m_bEnabledUserPrioritizedProfiles;

    Comparator<WiFiProfilePolicyData> prioritycomparatorAsc;

    //-------------- attributes and methods concerned with carriers --------------------

    private int CalculateProfilePriority(String ssid) {
        WifiManager wifimanager = getWifiManager(m_service);
        List<WifiConfiguration> configurationList = getConfiguredNetworks(wifimanager);
        if(configurationList == null) {
            MNDLog.w("MNDLOG_JAVA_WIFI", "[CalculateProfilePriority] GetConfiguredNetworks(wifimanager) is null" +
                    ". SSID: " +ssid);
            // -1 is returned when the configured network list cannot be read, and nothing is
            // computed in that case.
            return -1;
        }
        List<WiFiProfilePolicyData> myList = new ArrayList<WiFiProfilePolicyData>();

        for (WiFiProfilePolicyData policyData : m_mapNWDProfilesPolicyDataMap.values()) {
            myList.add(policyData);
        }

        // Sorting a copy leaves the map itself unchanged. Entries with equal keys keep the map's
        // iteration order.
        Collections.sort(myList, prioritycomparatorAsc);

        int nHighestPriority = CalculateHighestPriority(wifimanager);
        MNDLog.i("MNDLOG_JAVA_WIFI", "[CalculateProfilePriority] nHighestPriority(1): " + nHighestPriority);
        //if device already has profiles in its database with priorities assigned to it, we can't use a highest
        //priority number for our carrier. We will assign one higher than that.
        if ( configurationList.size() > nHighestPriority )
        {
            nHighestPriority = configurationList.size();
            MNDLog.i("MNDLOG_JAVA_WIFI", "[CalculateProfilePriority] nHighestPriority(2): " + nHighestPriority);
        }
        // The connected SSID is only logged here and never changes the result.
        String sConnectedSSID = getCurrentSSID(m_service.getApplicationContext());
        if ( sConnectedSSID.isEmpty() == false){
            if(IsCarrierNetwork(sConnectedSSID) == false && DoesPreferencesContainResidualProfile(sConnectedSSID) == false)   {
                MNDLog.i("MNDLOG_JAVA_WIFI", "[CalculateProfilePriority] Current Connected USER Profile: " + sConnectedSSID + " nHighestPriority: " + nHighestPriority );
            }
            else{
                MNDLog.i("MNDLOG_JAVA_WIFI", "[CalculateProfilePriority] Current Connected CARRIER Profile: " + sConnectedSSID + " nHighestPriority: " + nHighestPriority );
            }
            if(sConnectedSSID.equals(UtilityFuncs.removeEnclosingQuotes(ssid))){
                MNDLog.i("MNDLOG_JAVA_WIFI", "[CalculateProfilePriority] Current Connected Profile is SAME SSID: " + sConnectedSSID  );
            }
        }

        int nBAdjust = 0;
        if(m_bEnabledUserProfiles)
            nBAdjust = 1;

        // When both flags are set, the prioritized setting wins and the adjustment is 2, not 3.
        if(m_bEnabledUserPrioritizedProfiles)
            nBAdjust = 2;

        // The start value is at least the policy count minus the adjustment. For example, 6
        // policies with prioritized user profiles on start at no less than 4.
        if ( (myList.size() - nBAdjust) > nHighestPriority ) {
            nHighestPriority = myList.size() - nBAdjust;
            MNDLog.i("MNDLOG_JAVA_WIFI", "[CalculateProfilePriority] nHighestPriority(3): " + nHighestPriority);
        }


        // Walks the policies in comparator order, counting the priority down. Each CARRIER_PROFILE
        // entry uses one slot, and the entry whose name equals the unquoted ssid returns the
        // current value. Every other type uses one slot per configured network it matches, and
        // networks that IsCarrierNetwork accepts are never counted. Example: start at 5 with
        // carrier entries A then B; ssid B returns 4.
        for(int i = 0; i < myList.size(); i++)
        {
            WiFiProfilePolicyData policyData = myList.get(i);
            int nProfileType = policyData.getProfileType();

            if(nProfileType == NetWiseConstants.ProfileType.CARRIER_PROFILE.ordinal()) {
                if(policyData.getProfileName().equals(UtilityFuncs.removeEnclosingQuotes(ssid))) {
                    MNDLog.d("MNDLOG_JAVA_WIFI", "[[CalculateProfilePriority]] Policy Profile: " + ssid + ", priority=" + nHighestPriority);
                    return nHighestPriority;
                }
                nHighestPriority--;
                continue;
            }

            for(int j = 0; j < configurationList.size(); j++){
                WifiConfiguration config = configurationList.get(j);

                if( (IsCarrierNetwork(UtilityFuncs.removeEnclosingQuotes(config.SSID)) ) )
                    continue;

                if(nProfileType == NetWiseConstants.ProfileType.BOINGO_PROFILE.ordinal()) {
                    if(IsBoingoNetwork(UtilityFuncs.removeEnclosingQuotes(config.SSID))) {
                        MNDLog.v("MNDLOG_JAVA_WIFI", "[CalculateProfilePriority] ProfileType.IsBoingoNetwork.ordinal()" + config.SSID );
                        nHighestPriority--;
                    }
                }
                else if(nProfileType == NetWiseConstants.ProfileType.P2M_USER_PROFILE.ordinal() ) {
                    if( P2MSDK_wrapper.getInstance().WifiConfigToInstanceID(config) >= 0) {
                                MNDLog.v("MNDLOG_JAVA_WIFI", "[CalculateProfilePriority] ProfileType.P2M_USER_PROFILE.ordinal()" + config.SSID );
                                nHighestPriority--;
                    }
                }
                 else if(nProfileType == NetWiseConstants.ProfileType.USER_PROFILE_OPEN.ordinal() ) {
                     if( GetSecurityType(config) == NetWiseConstants.SecurityType.SECURITY_NONE ) {
                                MNDLog.v("MNDLOG_JAVA_WIFI", "[CalculateProfilePriority] ProfileType.USER_PROFILE_OPEN.ordinal()" + config.SSID );
                                nHighestPriority--;
                     }
                 }
                else if(nProfileType == NetWiseConstants.ProfileType.USER_PROFILE_SECURED.ordinal() ) {
                    NetWiseConstants.SecurityType securityType = GetSecurityType(config);
                    if( securityType!= NetWiseConstants.SecurityType.SECURITY_NONE && securityType != NetWiseConstants.SecurityType.SECURITY_UNKNOWN  ) {
                                MNDLog.v("MNDLOG_JAVA_WIFI", "[CalculateProfilePriority] ProfileType.USER_PROFILE_SECURED.ordinal()" + config.SSID );
                                nHighestPriority--;
                    }
                }
                  else if(nProfileType == NetWiseConstants.ProfileType.USER_PROFILE.ordinal() ) {
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[CalculateProfilePriority] ProfileType.USER_PROFILE.ordinal()" + config.SSID );
                    nHighestPriority--;
                }

            }
        }
        MNDLog.d("MNDLOG_JAVA_WIFI", "[[CalculateProfilePriority]] Profile: " + ssid + ", priority=" + nHighestPriority);
        // Reached only when no carrier entry matches ssid. The value is whatever is left after
        // every decrement and can fall to zero or below.
        return nHighestPriority;
    }


    /**
     *
     * @param context
     * @return  1 if connected (or connecting when bOrConnecting is set), 0 if not, < 0 on error
     *
     *          Only CONNECTED will be reported as connected, so for example connected TO EAP will be CONNECTING.
     */
    public static int IsConnected(Boolean bOrConnecting, Context context){

        // Negative codes: -1 no detailed state, -2 no supplicant state, -3 no connection info, -4
        // no WifiManager, -5 Wi-Fi not enabled.
        int nResult;
        WifiManager wm = getWifiManager(context);

        if(wm != null){
            int wifiState = wm.getWifiState();
            if (wifiState != WifiManager.WIFI_STATE_ENABLED) {
                nResult = -5;
                MNDLog.w("MNDLOG_JAVA_WIFI", "[MNDPM][IsConnected] ' Wifi is not enabled. nResult = " + nResult);
            } else {
                WifiInfo wi = wm.getConnectionInfo();
                if (wi != null) {
                    SupplicantState ss = wi.getSupplicantState();
                    if(ss != null){
                        MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][IsConnected] ' WifiInfo.getSupplicantState() returned " + ss.name());
                        NetworkInfo.DetailedState ds = WifiInfo.getDetailedStateOf(ss);
                        if(ds != null)
                        {
                            MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][IsConnected] ' WifiInfo.getDetailedStateOf(" + ss.name() + ") returned " + ds.name());

                            // Reporting the status as DetailedState.CONNECTED if the SupplicantState is COMPLETED
                            //  and a network id is assigned
                            if (ss == SupplicantState.COMPLETED) {
                                if(wi != null && wi.getNetworkId() != -1) {
                                    ds = NetworkInfo.DetailedState.CONNECTED;
                                    MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][IsConnected] Using wi.getNetworkId() == " + wi.getNetworkId() + " to detect connectivity ." +
                                        "Setting DetailedState to CONNECTED as ss == COMPLETED, and getNetworkId() != -1" );

                                }
                                else if (m_lastReportedNetworkInfo != null) {
                                    // fall back to the state in the last reported NetworkInfo
                                    NetworkInfo.DetailedState dsFromLastReportedNetworkInfo = m_lastReportedNetworkInfo.getDetailedState();
                                    if(dsFromLastReportedNetworkInfo != null){
                                        ds = dsFromLastReportedNetworkInfo;
                                        MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][IsConnected] Using DetailedState from last reported NetworkInfo.  state = " + ds.name());
                                    }
                                }

                                // check for change from result we got from WifiInfo.  For informational/debugging logging only.
                                NetworkInfo ni = UtilityFuncs.GetNetworkInfo(context, ConnectivityManager.TYPE_WIFI);
                                if (ni != null) {
                                    NetworkInfo.DetailedState ds_from_cm = ni.getDetailedState();
                                    if (ds != ds_from_cm) {
                                        MNDLog.d("MNDLOG_JAVA_WIFI", "[MNDPM][IsConnected] Connectivity Manager reports Wifi DetailedState: " + ds_from_cm.name());
                                    }
                                }
                            }

                            if(bOrConnecting) {
                                nResult = isConnectedOrConnecting(ds) ? 1 : 0;
                                MNDLog.d("MNDLOG_JAVA_WIFI", "[MNDPM][IsConnected]  Executed 'nResult = WiFiEngine." + "isConnectedOrConnecting(ds) ? 1 : 0' And nResult == " + nResult);
                            }
                            else {
                                nResult = isConnected(ds) ? 1 : 0;
                                MNDLog.d("MNDLOG_JAVA_WIFI", "[MNDPM][IsConnected]  Executed 'nResult = WiFiEngine." + "isConnected(ds) ? 1 : 0' And nResult == " + nResult);
                            }
                        }
                        else {
                            nResult = -1;
                            MNDLog.e("MNDLOG_JAVA_WIFI", "[MNDPM][IsConnected][e,-1] ' WifiInfo.getDetailedStateOf() returned null. nResult = " + nResult);
                        }
                    }
                    else {
                        nResult = -2;
                        MNDLog.e("MNDLOG_JAVA_WIFI", "[MNDPM][IsConnected][e,-2] ' WifiInfo.getSupplicantState() returned null. nResult = " + nResult);
                    }
                }
                else{
                    nResult = -3;
                    MNDLog.e("MNDLOG_JAVA_WIFI", "[MNDPM][IsConnected][e,-3] ' WifiManager.getConnectionInfo() returned null. nResult = " + nResult);
                }
            }
        }
        else{
            nResult = -4;
            MNDLog.w("MNDLOG_JAVA_WIFI", "[MNDPM][IsConnected][e,-4] ' WifiManager is null. nResult = " + nResult);
        }
        return nResult;

    }

    public static void updateWiFiCarrierProfilesPriority()
    {
        // With no engine instance this only logs.
        if(WiFiManager.GetWifiEngine() != null) {
            WiFiManager.GetWifiEngine().updateCarrierProfilesPriorityForPassiveMode();
        }
        else{
            MNDLog.i("MNDLOG_JAVA_WIFI", "[EAP_ConnMo] GetWifiEngine is null");
        }

    }

    //Goal of this method is to promote carrier profile to highest priority if not carrier
    //profile already. Only acts in passive mode.
    public void updateCarrierProfilesPriorityForPassiveMode() {
        // Outside passive mode this does nothing.
        if (this.IsPassiveMode()) {
            String sProfileName = GetHighestPriorityProfileName(getWifiManager(m_service));
            // An empty highest profile name is treated as not a carrier, so the promotion is
            // tried. It runs only for flavors the flavor check accepts, and it passes false so
            // user profiles keep their priorities.
            if (!sProfileName.isEmpty() && IsCarrierNetwork(sProfileName)) {
                MNDLog.i("MNDLOG_JAVA_WIFI", "[EAP_ConnMo] updateCarrierProfilesForPassiveMode. Already Highest profile is carrier profile: " + sProfileName);
            } else if (SMSIMNDApplication.getFlavor().isFlavorOfClaroFamily()) {
                MNDLog.i("MNDLOG_JAVA_WIFI", "[EAP_ConnMo] updateCarrierProfilesForPassiveMode: UPDATING PRIORITY FOR CARRIER PROFILES");
                UpdateCarrierProfilePriority(false);
            }
        }
    }

    //-------------------------------------------------------------------------------------------------------------------------

    private void UpdateCarrierProfilePriority(boolean bUpdateUserProfiles)
    {
        WifiManager wifimanager = getWifiManager(m_service);
        List<WifiConfiguration> configurationList = getConfiguredNetworks(wifimanager);

        if(configurationList == null) {
            MNDLog.w("MNDLOG_JAVA_WIFI", "[UpdateCarrierProfilePriority] CgetConfiguredNetworks(wifimanager) is null");
            return;
        }

       List<WiFiProfilePolicyData> myList = new ArrayList<WiFiProfilePolicyData>();
       for (WiFiProfilePolicyData policyData : m_mapNWDProfilesPolicyDataMap.values()) {
                    myList.add(policyData);
       }
       Collections.sort(myList, prioritycomparatorAsc);


        int nHighestPriority = CalculateHighestPriority(wifimanager);

        //if device already has profiles in its database with priorities assigned to it, we can't use a highest
        //priority number for our carrier. We will assign one higher than that.
        if ( configurationList.size() > nHighestPriority )
        {
        	nHighestPriority = configurationList.size();
        }

      int nPriority = nHighestPriority;

      //Boolean to control process to to set Connected network (if any)to Highest priority
      boolean bConnectedProfileSet = false;

      String  sConnectedSSID = getCurrentSSID(m_service.getApplicationContext());
      // When a network is connected, the top value is kept for it and every other profile starts
      // one lower. The stored flag is set to true before anything is written.
      if ( sConnectedSSID.isEmpty() == false){
                MNDLog.v("MNDLOG_JAVA_WIFI", "[UpdateCarrierProfilePriority] Current Connected Profile: " + sConnectedSSID );
                SetUpdateProfilePriorityFlag(true);
                nPriority--;
      }
      // A config matched by several policy entries is written once per match, each time with a
      // lower value, so the last write stands. Example: highest stored 2 with 4 configured
      // networks and one connected gives the connected network 4, the first carrier 3 and the next
      // carrier 2.
      for(int i = 0; i < myList.size(); i++) {
            WiFiProfilePolicyData policyData = myList.get(i);
            int nProfileType = policyData.getProfileType();
            for(int j = 0; j < configurationList.size(); j++) {
                WifiConfiguration  config =  configurationList.get(j);
                String unquotedSSID = UtilityFuncs.removeEnclosingQuotes(config.SSID);
                // The connected SSID is tested before any type check, so the connected network
                // gets nHighestPriority even when it is a carrier network. Only its first matching
                // config is written. Later configs with that SSID match this branch and are left
                // alone, so no other policy can rewrite them.
                if(sConnectedSSID.equals(unquotedSSID))    {
                  if(bConnectedProfileSet == false) {
                      MNDLog.v("MNDLOG_JAVA_WIFI", "[UpdateCarrierProfilePriority] Currently Connected Profile=" + sConnectedSSID + ", priority=" + nHighestPriority);
                      UpdateProfilePriority(wifimanager,config,nHighestPriority);
                      bConnectedProfileSet = true;
                   }
                }
               else if(nProfileType == NetWiseConstants.ProfileType.CARRIER_PROFILE.ordinal()) {
                   if(policyData.getProfileName().equals(unquotedSSID)) {
                            MNDLog.v("MNDLOG_JAVA_WIFI", "[UpdateCarrierProfilePriority] Carrier Profile=" + policyData.getProfileName() + ", priority=" + nPriority);
                            UpdateProfilePriority(wifimanager, config, nPriority--);
                            // Each carrier policy writes at most one configured network, the first
                            // whose SSID equals its name.
                            break;
                   }
                }
                else if(bUpdateUserProfiles){
                     if(nProfileType == NetWiseConstants.ProfileType.BOINGO_PROFILE.ordinal() ) {
                         if (IsBoingoNetwork(unquotedSSID)) {
                             MNDLog.v("MNDLOG_JAVA_WIFI", "[UpdateCarrierProfilePriority] Boingo Profile=" + config.SSID + ", priority=" + nPriority);
                             UpdateProfilePriority(wifimanager, config, nPriority--);
                         }
                     }
                 //Skip below profile types if already boingo or carrier profile
                    else  if(IsCarrierNetwork(unquotedSSID) || IsBoingoNetwork(unquotedSSID) ) {
                         continue;
                        }
                     else if(nProfileType == NetWiseConstants.ProfileType.P2M_USER_PROFILE.ordinal() ) {
                         if( P2MSDK_wrapper.getInstance().WifiConfigToInstanceID(config) >= 0) {
                                MNDLog.v("MNDLOG_JAVA_WIFI", "[UpdateCarrierProfilePriority] User P2M Profile=" + config.SSID + ", priority=" + nPriority);
                                UpdateProfilePriority(wifimanager, config, nPriority--);
                         }
                     }
                     else if(nProfileType == NetWiseConstants.ProfileType.USER_PROFILE_OPEN.ordinal() ) {
                         if( GetSecurityType(config) == NetWiseConstants.SecurityType.SECURITY_NONE ) {
                             MNDLog.v("MNDLOG_JAVA_WIFI", "[UpdateCarrierProfilePriority] User Open Profile=" + config.SSID + ", priority=" + nPriority);
                             UpdateProfilePriority(wifimanager, config, nPriority--);
                         }
                     }
                     else if(nProfileType == NetWiseConstants.ProfileType.USER_PROFILE_SECURED.ordinal() ) {
                         NetWiseConstants.SecurityType securityType = GetSecurityType(config);
                         if( securityType == NetWiseConstants.SecurityType.SECURITY_NONE || securityType == NetWiseConstants.SecurityType.SECURITY_UNKNOWN ) {
                             continue;
                         }
                         MNDLog.v("MNDLOG_JAVA_WIFI", "[UpdateCarrierProfilePriority] User Secured Profile=" + config.SSID + ", priority=" + nPriority);
                         UpdateProfilePriority(wifimanager, config, nPriority--);
                     }
                    else if(nProfileType == NetWiseConstants.ProfileType.USER_PROFILE.ordinal() ) {
                         MNDLog.v("MNDLOG_JAVA_WIFI", "[UpdateCarrierProfilePriority] User Profile=" + config.SSID + ", priority=" + nPriority);
                         UpdateProfilePriority(wifimanager, config, nPriority--);
                     }
                }//end of else if
          }
      }
 }


    private boolean GetUpdateProfilePriorityFlag() {
        // MODE_MULTI_PROCESS makes the file be checked again when it is opened, so a value written
        // by another process is picked up. The flag reads false when it was never set.
        final int mode =  Context.MODE_MULTI_PROCESS;
        SharedPreferences  prefs = m_mndService.getSharedPreferences(
            "netwise_preferences", mode);
        return prefs.getBoolean("update_profile_priority", false);
    }

    private void SetUpdateProfilePriorityFlag(boolean flag) {
        final int mode =  Context.MODE_MULTI_PROCESS;
        SharedPreferences  prefs = m_mndService.getSharedPreferences(
                "netwise_preferences", mode);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("update_profile_priority", flag);
        // commit writes synchronously, so the flag is stored before the priority loop starts
        // writing configs.
        editor.commit();
    }

    private void UpdateProfilePriority ( WifiManager wifiManager, WifiConfiguration config, int priority)   {
        // The caller's WifiConfiguration is changed in place before updateNetwork pushes it, so
        // the caller's list holds the new priority too.
        config.priority = priority;
        updateNetwork(wifiManager, config);
    }

    // Screen on check
    private boolean IsScreenOn() {
        PowerManager pm = (PowerManager)m_service.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    public Boolean IsDeviceEnabled() {
        return m_bDeviceEnabled;
    }

    @Override
    public int IsConnected(Context context){
        // Only a CONNECTED state counts here. Connecting states return 0.
        return IsConnected(false, context);
    }

    // same as IsConnected, but also counts a connection in progress
    public int IsConnectedOrConnecting(Context context){
        return IsConnected(true, context);
    }

    // Check if we're connected to a blacklisted network
    public int IsConnectedOrConnectingToBlacklistedBSSID(Context context){
        int retVal = 0;
        ArrayList<BlacklistStruct> myList = new ArrayList<BlacklistStruct>();
        myList = m_blacklistEngine.getCurrentBlacklistedList(MNDTableBlacklist.listSearchType.notYetExpired);
        // Builds a string like "_A_B_" from the unexpired blacklist entries, so one contains call
        // checks the connected BSSID against all of them. An empty blacklist leaves "_", which
        // matches no BSSID.
        String bl_list ="_";
        for (BlacklistStruct bl : myList) {
            bl_list += (bl.bssid + "_");
        }
        WifiInfo wi = getConnectionInfo(getWifiManager(context));
        final String connectedBSSID = wi.getBSSID();

        final SupplicantState ss = wi.getSupplicantState();
        // The detailed state comes from the supplicant state alone. The network id and the last
        // reported NetworkInfo are not consulted here, unlike IsConnected.
        final NetworkInfo.DetailedState ds = WifiInfo.getDetailedStateOf(ss);

        MNDLog.d("MNDLOG_JAVA_WIFI", "[MND_7990]IsConnectedOrConnectingToBlacklistedBSSID: connectedBSSID = " + connectedBSSID);
        MNDLog.d("MNDLOG_JAVA_WIFI", "[MND_7990]IsConnectedOrConnectingToBlacklistedBSSID: bl_list = " + bl_list);
        MNDLog.d("MNDLOG_JAVA_WIFI", "[MND_7990]IsConnectedOrConnectingToBlacklistedBSSID: supplicant state = " + wi.getSupplicantState() );

        // Returns 1 only when the link is connected or connecting, the BSSID is non-empty and it
        // appears in the list. Every other case returns 0.
        if ((isConnectedOrConnecting(ds) && connectedBSSID != null && connectedBSSID.length()>0)) {
            if (bl_list.contains(connectedBSSID)) {
                MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_7990]IsConnectedOrConnectingToBlacklistedBSSID: Warning, connected to blacklisted network " + connectedBSSID);
                retVal = 1;
            }
        }
        return retVal;
    }
}
