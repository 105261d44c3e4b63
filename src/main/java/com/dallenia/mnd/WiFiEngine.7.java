package com.dallenia.mnd;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import com.dallenia.nwd.common.NWDScanResult;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler
{
    Map<String, NWDScanResult> m_BSSIDListMap = new HashMap<String, NWDScanResult>();
    /**
     * Each SSID maps to the BSSIDs tracked for it. FilterAllResidualCarrierProfiles removes those
     * BSSIDs from m_BSSIDListMap together with the SSID entry.
     */
    Map<String, Collection<String>> m_SSIDBSSIDMap = new HashMap<>();
    private ArrayList<String> m_policyCarrierSSIDs;
    private List<String> m_ResidualProfilesCache;
    /**
     * A value of true marks an inherited profile. Only false entries go into preferences and
     * m_ResidualProfilesCache.
     */
    private Map<String, Boolean> m_detectedResidualProfileMap;

    private Map<Integer,String> GetCarrierProfilesListFromWiFiConfigStore()
    {
        Map<Integer, String> mapCarrierProfilesListFromWiFiConfigStore = new HashMap<Integer, String>();
        MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_6801][GetCarrierProfilesListFromWiFiConfigStore] ENTER");

        SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
        // The stored list is "|"-delimited. The default "|" holds no entries, hence the length < 2
        // check below.
        String profiles = prefs.getString("carrier_profiles","|");

        // In passive mode nothing is collected and an empty map is returned, unless
        // getCMSuspended() is set.
        if(m_OperationMode.compareToIgnoreCase("Passive") == 0 && !PolicyOverrides.GetInstance().getCMSuspended())
        {
            MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][GetCarrierProfilesListFromWiFiConfigStore] EXIT. Reason , Wi-Fi Connectivity mode is PASSIVE!");
        }
        else if(profiles.length() < 2)
        {
            PrintCarrierProfilesFromSharedPreference("[GetCarrierProfilesListFromWiFiConfigStore]");
            MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][GetCarrierProfilesListFromWiFiConfigStore] EXIT. Reason , profiles.length() < 2 ");
        }
        else
        {
            PrintCarrierProfilesFromSharedPreference("[GetCarrierProfilesListFromWiFiConfigStore]");
            WifiManager wifimanager = getWifiManager(m_service);
            if (wifimanager == null)
            {
                MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][GetCarrierProfilesListFromWiFiConfigStore] EXIT. Reason , wifimanager == null ");
            }
            else
            {
                List<WifiConfiguration> networklist = getConfiguredNetworks(wifimanager);

                if (networklist == null)
                {
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][GetCarrierProfilesListFromWiFiConfigStore] EXIT. Reason , networklist == null ");
                }
                else
                {
                    if(networklist.size() == 0)
                    {
                        MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][GetCarrierProfilesListFromWiFiConfigStore] EXIT. Reason , networklist.size() == 0 ");
                    }
                    else
                    {
                        // getNetworkId() is -1 when no network is connected, so the check below
                        // never marks an entry as connected in that case.
                        int nConnectedNID = getConnectionInfo(wifimanager).getNetworkId();
                        Boolean bIsConnectedToCellularData = false;

                        MNDLog.v ("MNDLOG_JAVA_WIFI", "[MNDPM][GetCarrierProfilesListFromWiFiConfigStore] 'carrier_profiles' value from SharedPreference is " + profiles );

                        MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][GetCarrierProfilesListFromWiFiConfigStore] ConfiguredNetworkList.size() = " + networklist.size() );

                        for (int n = 0; n < networklist.size(); n++)
                        {
                            WifiConfiguration configuration =  networklist.get(n);

                            String sSSID = networklist.get(n).SSID;
                            int nstatus = networklist.get(n).status;
                            int nNetworkID = networklist.get(n).networkId;

                            if (nConnectedNID != -1 && nConnectedNID == nNetworkID)
                            {
                                bIsConnectedToCellularData = true;
                            }
                            else
                            {
                                bIsConnectedToCellularData = false;
                            }


                            MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM] GetCarrierProfilesListFromWiFiConfigStore (Disconnected Only):- profile - SSID  = " + sSSID + " And nID = " + nNetworkID + " And status = " + ProfileStatusValueToString(nstatus));

                            if (nstatus == WifiConfiguration.Status.CURRENT ||  bIsConnectedToCellularData)
                            {
                                if(bIsConnectedToCellularData)
                                {
                                    MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM] GetCarrierProfilesListFromWiFiConfigStore :- profile - SSID  = " + sSSID + " And nID = " + nNetworkID + " And status = " + nstatus + " is the currently connected network");
                                }

                                if(nstatus == WifiConfiguration.Status.CURRENT)
                                {
                                    MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM] GetCarrierProfilesListFromWiFiConfigStore :- profile - SSID  = " + sSSID + " And nID = " + nNetworkID + " And status = " + ProfileStatusValueToString(nstatus) + " is the CURRENT Profile.");
                                }
                            }

                            // The SSID is matched exactly as the config store reports it, quotes
                            // included, between "|" delimiters. An entry therefore matches only as
                            // a whole name, never as part of a longer one.
                            if (profiles.contains("|" + sSSID + "|")) {

                                String profileEntry = sSSID + ",";

                                // Keyed by network ID, so several saved profiles with the same
                                // SSID each keep their own entry.
                                mapCarrierProfilesListFromWiFiConfigStore.put(nNetworkID, sSSID);
                            }
                        }

                        if(mapCarrierProfilesListFromWiFiConfigStore.size()>0)
                        {
                            MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM] GetCarrierProfilesListFromWiFiConfigStore :- mapCarrierProfilesListFromWiFiConfigStore.size() = " + mapCarrierProfilesListFromWiFiConfigStore.size());

                            Boolean bCarrierProfiles = true;
                        }
                    }
                }
            }
        }

        return mapCarrierProfilesListFromWiFiConfigStore;
    }

    /**
     * Broadcasts the stored residual carrier profiles, at most once per
     * m_nResidualNtfIntervalInHrs hours. It sends nothing if the feature is off, Android is older
     * than M, or the never-remind flag is set.
     */
    private void EvaluateResidualCarrierProfiles(String ssid)
    {
        MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1295] EvaluateResidualCarrierProfiles()...");
        if (!m_policySettingsEngine.m_bEnableResidualProfileMgmt) {
            MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1295] Skip Sending Notification, EnableResidualProfileMgmt is false.");
            return;
        }

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1295] Skip Sending Notification, system is older than Android M.");
            return;
        }

        SharedPreferences prefs = m_context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);

        if(prefs.getBoolean("residual_carrierprofile_never_remind", false))
        {
            MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1295] Skip Sending Notification, Never Remind flag is true.");
            return;
        }

        Long residualCarrierProfileNotificationTime =  prefs.getLong("residual_carrierprofile_notification_time",0);

        // A stored time of 0 means no notification has been sent yet. The interval is given in
        // hours: 24 gives 1000*60*60*24 = 86,400,000 ms.
        if(residualCarrierProfileNotificationTime > 0 && (System.currentTimeMillis() - residualCarrierProfileNotificationTime < 1000 * 60 * 60 * m_policySettingsEngine.m_nResidualNtfIntervalInHrs))
        {
            MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1295] Skip Sending Notification, Last notification time is: " + residualCarrierProfileNotificationTime + " And System time is: " + System.currentTimeMillis());
            return;
        }

        Set<String> residualProfiles = new HashSet<String>();
        residualProfiles = prefs.getStringSet("residual_carrierprofiles",residualProfiles);

        if(residualProfiles.size() > 0)
        {
            String[] arraySSIDs = new String[residualProfiles.size()] ;
            int arrayIndex =0;
            boolean bSSIDfound = false;
            // Every stored residual SSID goes into the broadcast, not only the one passed in.
            for (String sSSID : residualProfiles)
            {
                if(ssid != null)
                {
                    if (TextUtils.equals(sSSID, UtilityFuncs.removeEnclosingQuotes(ssid)))
                    {
                        bSSIDfound = true;
                    }
                }

                arraySSIDs[arrayIndex++] = sSSID;

                MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1295] Sending Notification for Residual Carrier Profile = " + sSSID);

            }

            // With a null ssid the notification always goes out. Otherwise it goes out only if
            // that SSID, quotes removed, is among the stored residual profiles.
            if(ssid == null || bSSIDfound)
            {
                int notifNum = prefs.getInt("residual_carrierprofile_notification_num", 0);
                notifNum ++;

                Intent notificationintent = new Intent();
                notificationintent.setAction(m_service.getPackageName() + ".RESIDUAL_CARRIER_NETWORKS_FOUND");
                notificationintent.putExtra("names", arraySSIDs);
                notificationintent.putExtra("number", notifNum);
                UtilityFuncs.SendBroadcast(m_service, notificationintent);

                // Saving the time here is what arms the interval check above for the next call.
                // The counter is persisted with it, so numbers keep increasing across calls.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("residual_carrierprofile_notification_num", notifNum);
                editor.putLong("residual_carrierprofile_notification_time", System.currentTimeMillis());
                editor.commit();

            }
            else
            {
                MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1295] Skip Sending Notification - bSSIDfound = " + bSSIDfound);
            }
        }
        else
        {
            MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1295] Skip Sending Notification - No Residual Carrier Profiles." );
        }
    }
    
    /**
     * All four conditions must hold. The residual profile steps below check this before doing any
     * work.
     */
    private boolean IsResidualProfileMgmtEnabled()
    {
        return m_policySettingsEngine.m_bEnableResidualProfileMgmt 
                    && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                    && !IsPassiveMode()
                    && !PolicyOverrides.GetInstance().getCMSuspended();
    }

    /**
     * Returns false whenever residual profile management is off, without reading preferences. The
     * match is exact and case-sensitive.
     */
    private boolean DoesPreferencesContainResidualProfile(String ssid)
    {
        boolean containsResidualProfile = false;

        if(IsResidualProfileMgmtEnabled()) {
            SharedPreferences prefs = m_context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
            Set<String> residualProfiles = prefs.getStringSet("residual_carrierprofiles", new HashSet<String>());
            containsResidualProfile = residualProfiles.contains(ssid);
        }

        return containsResidualProfile;
    }
    
    /**
     * A matching SSID counts only if updateNetwork accepts the configuration and returns a network
     * ID rather than -1. The first accepted match ends the search. Returns false whenever residual
     * profile management is off.
     */
    private boolean IsProfileUserConfigured(String ssid)
    {
        boolean isUserConfiguredProfile = false;

        if(IsResidualProfileMgmtEnabled()) 
        {
            WifiManager wifimanager = getWifiManager(m_service);

            if (wifimanager == null) {
                MNDLog.e("MNDLOG_JAVA_WIFI", "IsProfileUserConfigured(), wifimanager is null!");
            } else {
                List<WifiConfiguration> configuredNetworks = getConfiguredNetworks(wifimanager);
                if (configuredNetworks == null) {
                    MNDLog.i("MNDLOG_JAVA_WIFI", "IsProfileUserConfigured(), configuredNetworks is null!");
                } else {
                    final Iterator<WifiConfiguration> iterator = configuredNetworks.iterator();
                    while (iterator.hasNext()) {
                        final WifiConfiguration thisWiFiConfiguration = iterator.next();
                        if (thisWiFiConfiguration.SSID == null) 
                            continue;
                            
                        // ssid is compared to the quote-stripped configuration SSID, so it only
                        // matches when given without enclosing quotes.
                        if (TextUtils.equals(ssid, UtilityFuncs.removeEnclosingQuotes(thisWiFiConfiguration.SSID))) 
                        {
                            int result = updateNetwork(wifimanager, thisWiFiConfiguration);
                            if (result != -1) 
                            {
                                isUserConfiguredProfile = true;                           
                                break;
                            }
                        }
                    }
                }
            }
        }

        return isUserConfiguredProfile;
    }

    /**
     * The native side is updated only when the Java cache actually changed.
     */
    private boolean UpdateResidualProfileCacheIfNeeded()
    {
        boolean residualProfileCacheUpdated = false;

        if(FilterAndUpdateResidualProfileCache())
        {
            residualProfileCacheUpdated = true;

            UpdateResidualProfileNativeCache();
        }

        return residualProfileCacheUpdated;
    }

    private void UpdateResidualProfileNativeCache()
    {
        MNDLog.i("MNDLOG_JAVA_WIFI", "UpdateResidualProfileCache(): Clearing all residual profiles");
        CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
        response.SetFromJava();
        response.SetModule("smwifi");
        response.SetSourcingModule("smwifi");
        response.SetOriginalModule("smwifi");
        response.SetCommand("clear_residual_profiles");
        response.SetError(0);
        // The clear goes out before any add, so the native list is rebuilt from scratch to match
        // m_ResidualProfilesCache.
        SendEvent(response);

        if (!m_ResidualProfilesCache.isEmpty()) {
            int profileIndex = m_ResidualProfilesCache.size() - 1;
            for (String residualProfile : m_ResidualProfilesCache) {
                MNDLog.i("MNDLOG_JAVA_WIFI", "UpdateResidualProfileCache():" + residualProfile);
                CSEvent addResponse = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                addResponse.SetFromJava();
                addResponse.SetModule("smwifi");
                addResponse.SetSourcingModule("smwifi");
                addResponse.SetOriginalModule("smwifi");
                addResponse.SetCommand("add_residual_profile");
                addResponse.SetString("residual_profile_ssid", residualProfile);
                addResponse.SetString("security", GetSecurityTypeString(getWifiManager(m_context), residualProfile));
                // Counts down so the receiver can tell which profile is last: with three cached
                // profiles the events carry 2, 1 and 0.
                addResponse.SetInt("residual_profiles_remaining", profileIndex--);
                addResponse.SetError(0);
                SendEvent(addResponse);
            }
        }
        else
        {
            MNDLog.i("MNDLOG_JAVA_WIFI", "UpdateResidualProfileCache(): empty residual list. Propagating to update carrier cache...");
            // An empty cache still sends one add event with an empty SSID and 0 remaining, so the
            // receiver always sees a sequence that ends at 0.
            CSEvent addResponse = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
            addResponse.SetFromJava();
            addResponse.SetModule("smwifi");
            addResponse.SetSourcingModule("smwifi");
            addResponse.SetOriginalModule("smwifi");
            addResponse.SetCommand("add_residual_profile");
            addResponse.SetString("residual_profile_ssid", "");
            addResponse.SetString("security", "");
            addResponse.SetInt("residual_profiles_remaining", 0);
            addResponse.SetError(0);
            SendEvent(addResponse);
        }
    }

    /**
     * Brings m_ResidualProfilesCache in line with the non-inherited keys of
     * m_detectedResidualProfileMap. The first pass drops entries that are gone or now inherited
     * and stops their scan filter. The second pass adds new non-inherited entries, filters them
     * from scans and whitelists them. Returns true if anything changed.
     */
    private boolean FilterAndUpdateResidualProfileCache() {
        boolean residualProfileCacheUpdated = false;

        Iterator<String> cachedProfileItr = m_ResidualProfilesCache.iterator();
        while (cachedProfileItr.hasNext()) {
            String cachedProfile = cachedProfileItr.next();
            Boolean isInherited = m_detectedResidualProfileMap.get(cachedProfile);
            // containsKey is tested first so isInherited is only unboxed when the key exists. For
            // a missing key, get() returns null here.
            if (!m_detectedResidualProfileMap.containsKey(cachedProfile) || isInherited) {
                MNDLog.v("MNDLOG_JAVA_WIFI", "FilterAndUpdateResidualProfileCache(), removing profile " + cachedProfile + " from cache");

                MNDLog.d("MNDLOG_JAVA_WIFI", "[FilterAndUpdateResidualProfileCache] [FILTER_REASON_RESIDUAL_PROFILES] [NWD_3580] Stopping filter on " + cachedProfile + " as it's removed from Cache.");
                stopFilterSSIDForReason(cachedProfile, NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_RESIDUAL_PROFILES, true);
                // Removal goes through the iterator, since removing from the list directly inside
                // this loop would throw ConcurrentModificationException.
                cachedProfileItr.remove();
                residualProfileCacheUpdated = true;
            }
        }

        for (String detectedResidualProfile : m_detectedResidualProfileMap.keySet()) {
            Boolean isInherited = m_detectedResidualProfileMap.get(detectedResidualProfile);
            if (!isInherited && !m_ResidualProfilesCache.contains(detectedResidualProfile)) {
                MNDLog.v("MNDLOG_JAVA_WIFI", "FilterAndUpdateResidualProfileCache(), adding profile " + detectedResidualProfile + " to cache");
                
                FilterAllResidualCarrierProfiles(detectedResidualProfile);
                WhiteListProfile(detectedResidualProfile, "", 0, true);
                
                m_ResidualProfilesCache.add(detectedResidualProfile);
                residualProfileCacheUpdated = true;
            }
        }

        return residualProfileCacheUpdated;
    }

    /**
     * A result of -1 from FilterSSIDFromScan skips the cleanup of tracked BSSIDs. Otherwise
     * tracked BSSIDs for ssid are removed from both maps and each gets NETWORK_REMOVED. Every
     * matching BSSID in the current raw scan then gets NETWORK_REMOVED as well, whether it was
     * tracked or not.
     */
    private void FilterAllResidualCarrierProfiles(String ssid)
    {
        MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1295] Calling FilterSSIDFromScan = " + ssid);
        int nFilterSSIDFromScanResult = FilterSSIDFromScan(ssid, false, NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_RESIDUAL_PROFILES);

        String oldBSSIDList = "";

        if (nFilterSSIDFromScanResult != -1)
        {
            MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1295] Filtering " + ssid);

            Collection<String> bssids = m_SSIDBSSIDMap.get(ssid);

            if (bssids != null)
            {
                for (String bssid : bssids) {

                    MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-1295] Filtering " + ssid + " m_SSIDBSSIDMap still has entries left: " + bssid);

                    oldBSSIDList += bssid + ";";
                    
                    m_BSSIDListMap.remove(bssid);

                    // send NETWORK_REMOVED
                    SendEvent_Network_Removed(ssid, bssid, 15);
                }
                
                // Both maps are cleared for this SSID together, so m_BSSIDListMap keeps no BSSID
                // that m_SSIDBSSIDMap no longer lists.
                m_SSIDBSSIDMap.remove(ssid);

                MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1295] Filtering " + ssid + " m_SSIDBSSIDMap still has entries left . Set bFilterSSIDFromScanResult to true");
            }
        }
        
        String newBSSIDList = "";
        WifiManager wifimanager = getWifiManager(m_context);
        List<ScanResult> rawnetworklist = getScanResults(wifimanager);

        for (Iterator it = rawnetworklist.iterator(); it.hasNext();)
        {
            ScanResult sr = (ScanResult)it.next();

             // The match against the raw scan SSID ignores case.
             if (ssid.compareToIgnoreCase(sr.SSID) == 0)
             {
                 MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1295] Sending NETWORK_REMOVED, ssid=" + sr.SSID + " bssid="+sr.BSSID);
                 newBSSIDList += sr.BSSID + ";";
                 SendEvent_Network_Removed(sr.SSID, sr.BSSID, 16) ;

                 if (!oldBSSIDList.contains(sr.BSSID))
                 {
                     MNDLog.e("MNDLOG_JAVA_WIFI", "[NWD-1295] NOT FOUND IN OLD BSSID LIST: " + ssid + " with BSSID: " + sr.BSSID);
                 }
             }
        }

        // Only diagnostic logging uses the two BSSID strings. Splitting "aa;bb;" gives ["aa","bb"]
        // because trailing empty entries are dropped. An empty old list gives [""], and
        // contains("") is always true, so nothing is logged in that case.
        String[] arrDiff = oldBSSIDList.split(";");
        if (arrDiff.length > 0)
        {
            for(String sBSSID : arrDiff)
            {
                if (!newBSSIDList.contains(sBSSID))
                {
                    MNDLog.e("MNDLOG_JAVA_WIFI", "[NWD-1295] NOT FOUND IN NEW BSSID LIST " + ssid + " with BSSID: " + sBSSID);
                }
            }
        }
    }

    /**
     * Like DetectAndProcessResidualProfiles but without re-detecting: it persists the current
     * non-inherited entries, then syncs the caches. Returns false when management is disabled.
     */
    private boolean UpdateResidualProfilesCacheAndPreferences()
    {
        boolean updated;

        if(!IsResidualProfileMgmtEnabled()) 
        {
            updated = false;        
        }
        else
        {
            Set<String> detectedNotInheritedResidualProfiles = new HashSet<String>();

            for (String ssid : m_detectedResidualProfileMap.keySet())
            {
                Boolean isInherited = m_detectedResidualProfileMap.get(ssid);

                if(!isInherited)
                {
                    detectedNotInheritedResidualProfiles.add(ssid);
                }
            }

            //Update the preferences...
            SharedPreferences prefs = m_context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = prefs.edit();
            // Preferences hold only non-inherited profiles. Inherited ones stay in the map but are
            // never saved or cached.
            editor.putStringSet("residual_carrierprofiles", detectedNotInheritedResidualProfiles);
            editor.commit();

            MNDLog.i("MNDLOG_JAVA_WIFI", "UpdateResidualProfilesCacheAndPreferences(), Residual Profiles: " + prefs.getStringSet("residual_carrierprofiles", new HashSet<String>()).toString());

            updated = UpdateResidualProfileCacheIfNeeded();
        }
        
        return updated;
    }

    /**
     * Order matters here. Non-inherited entries are dropped first, so an SSID that no longer
     * passes IsProfileUserConfigured falls out, while inherited entries are kept. Then the policy
     * SSIDs are checked again. With no policy SSIDs, the map and preferences are left unchanged
     * and false is returned.
     */
    private boolean DetectAndProcessResidualProfiles()
    {
        boolean updated = false;

        if(IsResidualProfileMgmtEnabled()) 
        {
            if(m_policyCarrierSSIDs.isEmpty())
            {
                MNDLog.i("MNDLOG_JAVA_WIFI", "DetectAndProcessResidualProfiles(), no profiles are defined in policy!");
            }
            else
            {
                //Run through the detected residual profile map and remove entries that are not inherited
                Iterator<Map.Entry<String, Boolean>> iter = m_detectedResidualProfileMap.entrySet().iterator();
                while (iter.hasNext())
                {
                    Map.Entry<String, Boolean> entry = iter.next();
                    Boolean isInherited = entry.getValue();
                    if(!isInherited)
                    {
                        iter.remove();
                    }
                }

                //Now detect user configured residual profiles...
                for (String thisSSID : m_policyCarrierSSIDs) {
                    if (IsProfileUserConfigured(thisSSID )) {
                        // The key is stored without enclosing quotes.
                        m_detectedResidualProfileMap.put(UtilityFuncs.removeEnclosingQuotes(thisSSID ), false);
                    }
                }

                //Build the not inherited list from the combined
                Set<String> detectedNotInheritedResidualProfiles = new HashSet<String>();

                for (String ssid : m_detectedResidualProfileMap.keySet())
                {
                    Boolean isInherited = m_detectedResidualProfileMap.get(ssid);

                    if(!isInherited)
                    {
                        detectedNotInheritedResidualProfiles.add(ssid);
                    }
                }

                SharedPreferences prefs = m_context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putStringSet("residual_carrierprofiles", detectedNotInheritedResidualProfiles);
                editor.commit();

                MNDLog.i("MNDLOG_JAVA_WIFI", "DetectAndProcessResidualProfiles(), Residual Profiles: " + prefs.getStringSet("residual_carrierprofiles", new HashSet<String>()).toString());

                updated = UpdateResidualProfileCacheIfNeeded();
            }
        }

        return updated;
    }

    private ArrayList<String> RemoveCarrierProfiles()
    {
        return RemoveCarrierProfiles(false);
    }
}
