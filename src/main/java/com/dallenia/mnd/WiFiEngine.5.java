package com.dallenia.mnd;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import com.dallenia.eulastamper.SmartUtils;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler {
  private WifiManager m_WifiManager;
  
  private int m_nProfilesCreatedAndSaved;
  
  Map<Integer, WifiConfiguration> m_listsavedwificonfiguration;
  
  private boolean m_bExternalConnectedOverride;
  
  private String m_sExternallyAddedCurrentSSID;
  
  private boolean m_bExternalConnectedOverrideError73;
  
  private Boolean m_bEnabledUserPrioritizedProfiles;

  private void RemoveProfileFromDisabledProfileList(int networkID) {
    MNDLog.e("MNDLOG_JAVA_WIFI", "[NWD_3173][MND_8536] RemoveDisabledProfileFromSharedPrefs ENTER");
    String ssid = GetSSIDFromNetworkID(networkID);
    // The disabled list is keyed by WifiConfiguration.SSID as the platform gives it, quotes
    // included. An unknown network id gives an empty SSID, and then nothing is changed.
    if (!ssid.isEmpty()) {
      // Mode 4 is Context.MODE_MULTI_PROCESS, so the preferences are reloaded from disk rather
      // than taken only from this process's copy.
      SharedPreferences prefs = this.m_context.getSharedPreferences("netwise_preferences", 4);
      Set<String> setDisabledProfilesList = new HashSet<String>();
      setDisabledProfilesList = prefs.getStringSet("disabled_profiles", setDisabledProfilesList);
      if (setDisabledProfilesList.size() > 0 && setDisabledProfilesList.contains(ssid)) {
        MNDLog.e("MNDLOG_JAVA_WIFI", "[MND_8536] Removing ssid=" + ssid + " from the DisabledProfilesList!");
        setDisabledProfilesList.remove(ssid);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("disabled_profiles", setDisabledProfilesList);
        // The timestamp key is built from SSIDReplaceNonWords(ssid). Adding and removing must use
        // the same transform, or the timestamp is left behind.
        editor.remove("disabled_network_time_" + SmartUtils.SSIDReplaceNonWords(ssid));
        editor.commit();
      } 
    } 
    MNDLog.e("MNDLOG_JAVA_WIFI", "[NWD_3173][MND_8536] RemoveDisabledProfileFromSharedPrefs EXIT");
  }
  
  private void AddProfileToDisabledProfileList(int networkID) {
    MNDLog.e("MNDLOG_JAVA_WIFI", "[NWD_3173][MND_8536] AddDisabledProfileToSharedPrefs ENTER");
    String ssid = GetSSIDFromNetworkID(networkID);
    boolean bAddSsidToList = true;
    if (!ssid.isEmpty()) {
      SharedPreferences prefs = this.m_context.getSharedPreferences("netwise_preferences", 4);
      Set<String> setDisabledProfilesList = new HashSet<String>();
      setDisabledProfilesList = prefs.getStringSet("disabled_profiles", setDisabledProfilesList);
      // An SSID already in the list is not written again, but the list is still logged.
      if (setDisabledProfilesList.size() > 0 && setDisabledProfilesList.contains(ssid)) {
        MNDLog.e("MNDLOG_JAVA_WIFI", "[NWD_3173][MND_8536] ssid=" + ssid + " is already in the DisabledProfilesList!");
        bAddSsidToList = false;
      } 
      if (bAddSsidToList) {
        SharedPreferences.Editor editor = prefs.edit();
        setDisabledProfilesList.add(ssid);
        MNDLog.e("MNDLOG_JAVA_WIFI", "[NWD_3173][MND_8536] Adding ssid=" + ssid + " to the DisabledProfilesList");
        editor.putStringSet("disabled_profiles", setDisabledProfilesList);
        // The disable time is written only when the SSID is newly added. An SSID already in the
        // list keeps its first timestamp.
        editor.putLong("disabled_network_time_" + SmartUtils.SSIDReplaceNonWords(ssid), System.currentTimeMillis());
        editor.commit();
      } 
      String ssidList = "";
      for (String s : setDisabledProfilesList)
        ssidList = ssidList + s + ";"; 
      MNDLog.e("MNDLOG_JAVA_WIFI", "[NWD_3173][MND_8536] ssidList=" + ssidList);
    } 
    MNDLog.e("MNDLOG_JAVA_WIFI", "[NWD_3173][MND_8536] AddDisabledProfileToSharedPrefs EXIT");
  }
  
  /**
   * Returns an empty string when no WifiManager is available or no configured network has this id.
   * Callers use the empty string to mean that no SSID was found.
   */
  private String GetSSIDFromNetworkID(int networkID) {
    String ssid = "";
    if (this.m_WifiManager == null)
      this.m_WifiManager = getWifiManager(this.m_service); 
    if (this.m_WifiManager != null) {
      List<WifiConfiguration> networklist = getConfiguredNetworks(this.m_WifiManager);
      if (networklist != null)
        for (int i = 0; i < networklist.size(); i++) {
          if (networkID == ((WifiConfiguration)networklist.get(i)).networkId) {
            ssid = ((WifiConfiguration)networklist.get(i)).SSID;
            break;
          } 
        }  
    } 
    if (ssid.isEmpty()) {
      MNDLog.e("MNDLOG_JAVA_WIFI", "[MND_8536] GetSSIDFromNetworkID: There was no matching ssid found that corresponds to the networkID=" + networkID);
    } else {
      MNDLog.e("MNDLOG_JAVA_WIFI", "[MND_8536] GetSSIDFromNetworkID: ssid=" + ssid + " matches the corresponding networkID=" + networkID);
    } 
    return ssid;
  }
  
  private Boolean DisableAllEnabledUserProfiles() {
    Boolean bDisabled = Boolean.valueOf(false);
    if (this.m_service == null) {
      MNDLog.e("MNDLOG_JAVA_WIFI", "[MNDPM] _USRPROFILESUPPORT:- DisableAllEnabledUserProfiles() m_service == null");
    } else {
      WifiManager wifimanager = getWifiManager(this.m_service);
      if (wifimanager == null) {
        MNDLog.e("MNDLOG_JAVA_WIFI", "[MNDPM] _USRPROFILESUPPORT:- DisableAllEnabledUserProfiles() wifimanager == null");
      } else if (this.m_bExternalConnectedOverride) {
        MNDLog.e("MNDLOG_JAVA_WIFI", "[MNDPM] _USRPROFILESUPPORT:- [PrintConfiguredNetworks] DisableAllEnabledUserProfiles() m_bExternalConnectedOverride == true");
      } else if (this.m_bExternalConnectedOverrideError73) {
        MNDLog.e("MNDLOG_JAVA_WIFI", "[MNDPM] _USRPROFILESUPPORT:- [PrintConfiguredNetworks] DisableAllEnabledUserProfiles() m_bExternalConnectedOverrideError73 == true");
      } else {
        // -1 and "NULL" remain when there is no connection info. Their only use after this is
        // logging and the current-network match below.
        int nCurrentNID = -1;
        String sCurrentSSID = "NULL";
        String sCurrentBSSID = "NULL";
        WifiInfo wi = getConnectionInfo(wifimanager);
        if (wi != null) {
          nCurrentNID = getConnectionInfo(wifimanager).getNetworkId();
          Context curContext = this.m_service.getApplicationContext();
          sCurrentSSID = getCurrentSSID(curContext);
          sCurrentBSSID = getCurrentBSSID(curContext);
          // An empty BSSID is logged as "NULL", the same as having no connection info.
          if (sCurrentBSSID.length() == 0)
            sCurrentBSSID = "NULL"; 
        } 
        boolean bCurrentNetowrk = false;
        SupplicantState supplstate = null;
        if (wi != null)
          supplstate = wi.getSupplicantState(); 
        // A missing supplicant state leaves bCurrentNetowrk false.
        if (supplstate != null) {
          NetworkInfo.DetailedState detailedstate = WifiInfo.getDetailedStateOf(supplstate);
          if (!isDisconnected(detailedstate)) {
            bCurrentNetowrk = true;
            MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM] _USRPROFILESUPPORT: Current detailedstate = " + detailedstate.toString() + " bCurrentNetowrk = true");
          } else {
            bCurrentNetowrk = false;
          } 
        } 
        MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM] _USRPROFILESUPPORT: CurrentNID = " + nCurrentNID + ", CurrentSSID = " + sCurrentSSID + ", CurrentBSSID = " + sCurrentBSSID + ", bCurrentNetowrk = " + bCurrentNetowrk);
        List<WifiConfiguration> networklist = getConfiguredNetworks(wifimanager);
        if (networklist != null)
          for (int n = 0; n < networklist.size(); n++) {
            int nNetworkID = ((WifiConfiguration)networklist.get(n)).networkId;
            String currSSID = ((WifiConfiguration)networklist.get(n)).SSID;
            int nstatus = ((WifiConfiguration)networklist.get(n)).status;
            boolean bDisable = true;
            // The current network is never disabled. A match needs connection info that gave a
            // network id, or a supplicant state that is not disconnected.
            if ((nCurrentNID != -1 || bCurrentNetowrk) && nCurrentNID == nNetworkID)
              bDisable = false; 
            // While message 114 is pending, a profile whose unquoted SSID matches
            // m_sExternallyAddedCurrentSSID (ignoring case) stays enabled, even if it is not the
            // current network.
            if (this.m_handler.hasMessages(114) && this.m_sExternallyAddedCurrentSSID.compareToIgnoreCase(UtilityFuncs.removeEnclosingQuotes(currSSID)) == 0) {
              bDisable = false;
              MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_8570][NWD_888] Warning!!!!!!! [PrintConfiguredNetworks] Attempt to Disabling Current SSID m_sExternallyAddedCurrentSSID:" + this.m_sExternallyAddedCurrentSSID + " bDisable Set to " + bDisable);
            } 
            MNDLog.v("MNDLOG_JAVA_" + this.m_ConnectivityEngineTypeDesc, "[MNDPM] _USRPROFILESUPPORT:- Stored WifiConfiguration details .SSID  = " + currSSID + " And NetworkID = " + nNetworkID + " Status  is = " + ProfileStatusValueToString(nstatus));
            if (bDisable)
              bDisabled = Boolean.valueOf(disableNetwork(wifimanager, nNetworkID)); 
          }  
      } 
    } 
    return bDisabled;
  }
  
  private void HandleAndroidEnablingProfiles() {
    MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM] HandleAndroidEnablingProfiles:- enter");
    // The blacklisted profiles are disabled again only in active mode.
    if (IsActiveModeEnabled().booleanValue()) {
      MNDLog.i("MNDLOG_JAVA_WIFI", "[QoS_Tracking][HandleAndroidEnablingProfiles] Executing DisableAllNWDBlacklistedProfiles");
      DisableAllNWDBlacklistedProfiles(Boolean.valueOf(false));
    } 
    MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM] HandleAndroidEnablingProfiles:- exit");
  }
  
  private boolean IsProfileDisabledByNWD(int networkID) {
    String ssid = GetSSIDFromNetworkID(networkID);
    boolean bDisabledByNWD = false;
    if (!ssid.isEmpty()) {
      SharedPreferences prefs = this.m_context.getSharedPreferences("netwise_preferences", 4);
      Set<String> setDisabledProfilesList = prefs.getStringSet("disabled_profiles", new HashSet<String>());
      bDisabledByNWD = setDisabledProfilesList.contains(ssid);
    } 
    MNDLog.v("MNDLOG_JAVA_WIFI", "IsProfileDisabledByNWD(), SSID: " + ssid + ", nID: " + networkID + ", bDisabledByNWD:" + bDisabledByNWD);
    return bDisabledByNWD;
  }
  
  private boolean IsProfileDisabledByNWD(String ssid) {
    boolean z;
    WifiConfiguration profileremovedOTA = FindBySSIDFromUserProfileMap(ssid, WifiConfigurationManager.getInstance().getConfiguredNetworks(true));
    // A networkId of -1 means no profile with this SSID was found, so it is reported as not
    // disabled by NWD.
    if (profileremovedOTA.networkId == -1) {
      MNDLog.d("MNDLOG_JAVA_WIFI", "IsProfileDisabled(), invalid networkId for " + ssid);
      z = false;
    } else {
      z = IsProfileDisabledByNWD(profileremovedOTA.networkId);
    } 
    return z;
  }
  
  private Boolean DisableUserProfile(String sKey, String Reason) {
    WifiManager wifimanager;
    Boolean bDisabled = Boolean.valueOf(false);
    if (this.m_service != null) {
      wifimanager = getWifiManager(this.m_service);
    } else {
      wifimanager = getWifiManager(this.m_context);
    } 
    WifiConfiguration profileremovedOTA = FindBySSIDFromUserProfileMap(sKey, WifiConfigurationManager.getInstance().getConfiguredNetworks(true));
    // When no profile matches, nothing is disabled and false is returned.
    if (profileremovedOTA.networkId != -1) {
      String message = "[DisableUserProfile()] Disabled " + profileremovedOTA.SSID + " for " + Reason + ", NetworkID = " + profileremovedOTA.networkId;
      bDisabled = Boolean.valueOf(disableNetwork(wifimanager, profileremovedOTA.networkId));
      if (bDisabled.booleanValue()) {
        PrintConfiguredNetworks(message);
        MNDLog.v("MNDLOG_JAVA_" + this.m_ConnectivityEngineTypeDesc, "[QoS_Tracking][MNDPM] _USRPROFILESUPPORT:- " + message);
        this.m_service.ToastMessage("Disabled" + profileremovedOTA.SSID + Reason, 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
      } else {
        this.m_service.ToastMessage("Disable Failed For " + profileremovedOTA.SSID, 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
        MNDLog.v("MNDLOG_JAVA_" + this.m_ConnectivityEngineTypeDesc, "[MNDPM_Android_API_Failed] _USRPROFILESUPPORT:- DisableUserProfile:-  Failed to Disable " + profileremovedOTA.SSID + " NetworkID = " + profileremovedOTA.networkId);
      } 
    } else {
      MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM] _USRPROFILESUPPORT:-DisableUserProfile:- Skipping Disabling of SSID = " + sKey + " as the  profileremovedOTA.networkId == " + profileremovedOTA.networkId);
    } 
    return bDisabled;
  }
  
  /**
   * Returns the first configuration whose status is 0 (CURRENT). With none, it returns a
   * placeholder with networkId -1 and empty SSID and BSSID. A null list is logged and the
   * NullPointerException is rethrown.
   */
  private WifiConfiguration FindByConnectedSSIDFromUserProfileMap(List<WifiConfiguration> listgivenwificonfiguration) {
    Boolean bfound = Boolean.valueOf(false);
    WifiConfiguration wifiConfigforconnectednetwork = new WifiConfiguration();
    wifiConfigforconnectednetwork.BSSID = "";
    wifiConfigforconnectednetwork.SSID = "";
    wifiConfigforconnectednetwork.networkId = -1;
    try {
      listgivenwificonfiguration.iterator();
      for (WifiConfiguration wifiConfig : listgivenwificonfiguration) {
        if (wifiConfig.status == 0) {
          bfound = Boolean.valueOf(true);
          wifiConfigforconnectednetwork = wifiConfig;
          break;
        } 
      } 
    } catch (NullPointerException e) {
      MNDLog.i("MNDLOG_JAVA_WIFI", "FindBySSIDFromUserProfileMap:- Exception from  FindByConnectedSSIDFromUserProfileMap:- " + MNDLog.GetExceptionMessage(e));
      throw e;
    } 
    if (!bfound.booleanValue())
      MNDLog.i("MNDLOG_JAVA_WIFI", "FindByConnectedSSIDFromUserProfileMap:- There is no connected SSID"); 
    return wifiConfigforconnectednetwork;
  }
  
  private int GetUserProfileType(WifiConfiguration configuration) {
    boolean bResidualProfile = false;
    // A residual profile is never classified as a P2M user profile.
    if (configuration != null) {
      String ssid = configuration.SSID;
      if (ssid != null) {
        bResidualProfile = DoesPreferencesContainResidualProfile(UtilityFuncs.removeEnclosingQuotes(ssid));
        if (bResidualProfile)
          MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2065][NWD-1073] profile " + ssid + " is a Residual Profile!!");
      } 
    } 
    if (!bResidualProfile && P2MSDK_wrapper.getInstance().IsConfigurationOfP2MUserProfile(configuration))
      return NetWiseConstants.ProfileType.P2M_USER_PROFILE.ordinal(); 
    // When no P2M profile matches, prioritized mode splits user profiles into open and secured by
    // their key management. Otherwise all of them are plain USER_PROFILE.
    if (this.m_bEnabledUserPrioritizedProfiles.booleanValue()) {
      if (GetSecurityType(configuration) == NetWiseConstants.SecurityType.SECURITY_NONE)
        return NetWiseConstants.ProfileType.USER_PROFILE_OPEN.ordinal(); 
      return NetWiseConstants.ProfileType.USER_PROFILE_SECURED.ordinal();
    } 
    return NetWiseConstants.ProfileType.USER_PROFILE.ordinal();
  }
  
  public NetWiseConstants.SecurityType GetSecurityType(WifiConfiguration config) {
    // allowedKeyManagement bits: 0 is NONE, 1 is WPA_PSK, 2 is WPA_EAP and 3 is IEEE8021X. PSK is
    // checked before EAP. If no bit matches, the result is SECURITY_UNKNOWN.
    if (!config.allowedKeyManagement.get(0))
      return config.allowedKeyManagement.get(1) ? NetWiseConstants.SecurityType.SECURITY_PSK : ((!config.allowedKeyManagement.get(2) && !config.allowedKeyManagement.get(3)) ? NetWiseConstants.SecurityType.SECURITY_UNKNOWN : NetWiseConstants.SecurityType.SECURITY_EAP); 
    // With the NONE bit set, a first WEP key marks the profile as WEP; otherwise it is open.
    return (config.wepKeys[0] != null) ? NetWiseConstants.SecurityType.SECURITY_WEP : NetWiseConstants.SecurityType.SECURITY_NONE;
  }
  
  /**
   * The checks run in order, so EAP wins over PSK and PSK wins over WEP. Example:
   * "[WPA2-PSK-CCMP][ESS]" gives "PSK", and "[ESS]" gives "OPEN".
   */
  public static String GetSecurityTypeString(String capabilities) {
    String security = "OPEN";
    if (capabilities.contains("EAP")) {
      security = "EAP";
    } else if (capabilities.contains("PSK")) {
      security = "PSK";
    } else if (capabilities.contains("WEP")) {
      security = "WEP";
    } 
    return security;
  }
  
  /**
   * The first configured network whose unquoted SSID matches, ignoring case, decides the result.
   * With no match or no list the result is "UNKNOWN".
   */
  public String GetSecurityTypeString(WifiManager wifiManager, String ssid) {
    String security = "UNKNOWN";
    List<WifiConfiguration> configList = getConfiguredNetworks(wifiManager);
    if (configList != null) {
      for (WifiConfiguration config : configList) {
        if (UtilityFuncs.removeEnclosingQuotes(config.SSID).equalsIgnoreCase(ssid)) {
          NetWiseConstants.SecurityType nwdSecurity = GetSecurityType(config);
          switch (nwdSecurity) {
            case SECURITY_UNKNOWN:
              security = "UNKNOWN";
              break;
            case SECURITY_NONE:
              security = "OPEN";
              break;
            case SECURITY_WEP:
              security = "WEP";
              break;
            case SECURITY_PSK:
              security = "PSK";
              break;
            case SECURITY_EAP:
              security = "EAP";
              break;
          } 
          break;
        } 
      } 
    } else {
      MNDLog.w("MNDLOG_JAVA_WIFI", "GetSecurityTypeString(), [getConfiguredNetworks(wifiManager)] returned NULL");
    } 
    return security;
  }
  
  /**
   * The count is recorded before copying. The returned list is copied under its own lock, so the
   * map can be rebuilt without holding it. Entries that share a networkId overwrite each other,
   * and the last one wins.
   */
  private void RepopulateUserProfilesCache() {
    List<WifiConfiguration> currentWifiConfigurations = WifiConfigurationManager.getInstance().getConfiguredNetworks(true);
    SetNumberProfilesCreatedAndSaved(currentWifiConfigurations.size());
    List<WifiConfiguration> tempWifiConfigList = new ArrayList<WifiConfiguration>();
    synchronized (currentWifiConfigurations) {
      tempWifiConfigList.addAll(currentWifiConfigurations);
    } 
    synchronized (this.m_listsavedwificonfiguration) {
      this.m_listsavedwificonfiguration.clear();
      for (WifiConfiguration wifiConfig : tempWifiConfigList)
        this.m_listsavedwificonfiguration.put(Integer.valueOf(wifiConfig.networkId), wifiConfig); 
    } 
  }
  
  private int GetNumberProfilesCreatedAndSaved() {
    return this.m_nProfilesCreatedAndSaved;
  }
  
  private void SetNumberProfilesCreatedAndSaved(int nCount) {
    // Negative or unchanged counts are ignored and leave the stored value as it is.
    if (nCount < 0 || nCount == this.m_nProfilesCreatedAndSaved) {
      MNDLog.i("MNDLOG_JAVA_WIFI", "[EAP_ConnMO] [PrintConfiguredNetworks]:- SetNumberProfilesCreatedAndSaved nCount: = 0");
      return;
    } 
    this.m_nProfilesCreatedAndSaved = nCount;
    MNDLog.i("MNDLOG_JAVA_WIFI", "[EAP_ConnMO] [PrintConfiguredNetworks]:- SetNumberProfilesCreatedAndSaved m_nProfilesCreatedAndSaved: = " + this.m_nProfilesCreatedAndSaved);
  }
  
  /**
   * The flag is cleared first and then set only if some cached profile's priority has gone up. The
   * comparison uses m_listsavedwificonfiguration, so it sees only changes since the cache was last
   * rebuilt.
   */
  private void SetExternalConnectedOverrideFlag(List<WifiConfiguration> currentWifiConfigList) {
    this.m_bExternalConnectedOverride = false;
    MNDLog.i("MNDLOG_JAVA_WIFI", "[PrintConfiguredNetworks][MND_8522] ENTER SetExternalConnectedOverrideFlag. m_bExternalConnectedOverride Reset to " + this.m_bExternalConnectedOverride);
    List<WifiConfiguration> list = GetProfilesBasedOnProfileAttributeChanges(currentWifiConfigList, 0);
    if (list != null && list.size() > 0) {
      this.m_bExternalConnectedOverride = true;
      MNDLog.i("MNDLOG_JAVA_WIFI", "[PrintConfiguredNetworks][MND_8522] Set m_bExternalConnectedOverride=true");
    } else {
      MNDLog.i("MNDLOG_JAVA_WIFI", "[PrintConfiguredNetworks][MND_8522] EXIT SetExternalConnectedOverrideFlag. Set m_bExternalConnectedOverride=false");
    } 
  }
  
  /**
   * attributeType 0 is the only type handled; any other value returns an empty list. Example: a
   * cached priority of 3 and a current priority of 5 adds the current entry, while 5 going to 3
   * adds nothing.
   */
  private List<WifiConfiguration> GetProfilesBasedOnProfileAttributeChanges(List<WifiConfiguration> currentWifiConfigList, int attributeType) {
    List<WifiConfiguration> list = new ArrayList<WifiConfiguration>();
    if (this.m_listsavedwificonfiguration == null || currentWifiConfigList == null) {
      MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_8522] GetProfilesBasedOnProfileAttributeChanges: m_listsavedwificonfiguration and/or currentWifiConfigList is null");
    } else {
      synchronized (this.m_listsavedwificonfiguration) {
        for (WifiConfiguration wifiConfig : this.m_listsavedwificonfiguration.values()) {
          if (wifiConfig != null) {
            for (int i = 0; i < currentWifiConfigList.size(); i++) {
              WifiConfiguration wifiConfigNew = currentWifiConfigList.get(i);
              // SSIDs are compared exactly, quotes and case included. Only the first current entry
              // with the same SSID is checked for each cached entry.
              if (wifiConfigNew != null && wifiConfig.SSID.equals(wifiConfigNew.SSID)) {
                if (attributeType == 0 && wifiConfigNew.priority > wifiConfig.priority) {
                  MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_8522] GetProfilesBasedOnProfileAttributeChanges: The priority has been changed for ssid=" + wifiConfigNew.SSID + ", oldPriority=" + wifiConfig.priority + ", newPriority=" + wifiConfigNew.priority);
                  list.add(wifiConfigNew);
                } 
                break;
              } 
            } 
          } 
        } 
      } 
    } 
    return list;
  }
}
