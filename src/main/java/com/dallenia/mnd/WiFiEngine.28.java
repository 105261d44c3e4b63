package com.dallenia.mnd;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import com.dallenia.crypt.NWDKeyStore;
import com.dallenia.nwd.common.NWDQoSMetricInfo;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UserCredentials;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.ISEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Connectivity engine for WiFi. It keeps the carrier, policy, trigger and per-SSID policy data
 * lists that OnCommand_setcarrierprofiles rebuilds from each carrier profile command.
 */
public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler {

    /**
     * SSIDs of carrier profiles that passed every skip check in OnCommand_setcarrierprofiles.
     * These are the ones written to "current_carrier_profiles".
     */
    private ArrayList<String> m_listCarrierSSIDs;
    private ArrayList<String> m_listCarrierWisprSSIDs;
    // Reference to the QoS metric engine used by this WiFi engine
    private QoSMetricEngine m_qosMetricEngine;
    private NetWiseCredentialProvider m_CredentialProvider;

    /**
     * Only ever set to true in OnCommand_setcarrierprofiles; it is not reset there.
     */
    private boolean m_bDetectedKeyGuardLocked;

    private boolean m_bCarrierProfilesSet;
    /**
     * Every non-empty carrier SSID from the command, including residual, user-configured and
     * CM-suspended ones. These are written to "policy_carrier_profiles".
     */
    private ArrayList<String> m_policyCarrierSSIDs;

    /**
     * Shared by all user profile kinds; the last command item with any non-empty user SSID sets
     * it.
     */
    private Boolean m_bPrioritizeWiFiFrequencyForUserProfile = false;

    private ArrayList<String> m_listEAPConnMoSSIDs;
    private ArrayList<String> m_listSprintmschapv2SSIDs;
    private ArrayList<String> m_listSprinteapakaSSIDs;
    private ArrayList<String> m_listPOST_WIFI_CREDENTIALS_SSIDs;
    /**
     * Keyed by SSID; a later item with the same SSID, of any profile kind, overwrites the earlier
     * entry.
     */
    Map<String, WiFiProfilePolicyData> m_mapNWDProfilesPolicyDataMap;
    // [NWD-1295] Detup Residual EAP profiles
	// <SSID, isInherited>
	private Map<String, Boolean> m_detectedResidualProfileMap;

	// Keeps track whether data is streaming
	private boolean m_bHasActiveData;
	private boolean m_bHasActiveWWANData;

	private WiFiProfilePolicyData m_wifiProfileDataPolicySettingsEngine;

    /*
    *   Maps a proximity trigger SSID to the profile it triggers
    */
    private Map<String, TriggeredSSIDData> m_listProximityTriggerSSIDMap;

    /**
     * Profile that a proximity trigger SSID creates, with the security type copied from the
     * carrier item.
     */
    public class TriggeredSSIDData {
        public final String m_SSID;
        public final int m_Security;
        boolean bTriggerSSIDFoundInScan = false;

        public TriggeredSSIDData(String ssid, int security) {
            m_SSID = ssid;
            m_Security = security;
        }
    }

    /**
     * Rebuilds the carrier, user and partner profile lists from a list-style command and saves the
     * carrier lists to shared preferences. Each of the carrier_profile_count items is read through
     * the command cursor. The cursor must be advanced exactly once per item, whichever branch
     * handles it.
     */
    public void OnCommand_setcarrierprofiles(ISEvent command, ISEvent response) {

        String sSSID;
        String sboingoSSID;
        String suserSSID;
        String suserOpenSSID;
        String suserSecuredSSID;
        boolean bQoSVal;
        boolean bWISPrProfile;
        boolean bHasSSIDProximityTrigger;
        String sSSIDProximityTrigger;
        boolean bPrioritizeWiFiFrequency;
        int nPhase2AuthenticationType;
        int nSecurityType;
        int nEAPType;
        int nAdvancedCredMode;
        int nWISPRCredMode;
        String sVendorID = "";
        String sNapID = "";
        int nProfilePriorityNumber;
        int nRSSIToConnect;
        int nRSSIToDisconnect;
        int nRSSIOffset;
        boolean bEnforceQoS;
        boolean overrideGlobalQoSSettings;

        // [NWD-1372][POST_WIFI_CREDENTIALS]
        Boolean bFoundAPICredentials = false;
        String thisUID = null;
        String thisPID = null;
        UserCredentials uc = null;

        int nCount = command.GetInt("carrier_profile_count");
        MNDLog.v("MNDLOG_JAVA_WIFI", "[OnCommand_setcarrierprofiles] ENTER carrier_profile_count is " + nCount);

        // These are cleared even when the count is zero, so an empty command leaves no carrier
        // SSIDs. m_policyCarrierSSIDs and the residual map are cleared only when items exist.
        m_listCarrierSSIDs.clear();
        m_listCarrierWisprSSIDs.clear();
        m_listProximityTriggerSSIDMap.clear();
        m_mapNWDProfilesPolicyDataMap.clear();

        if (m_CredentialProvider != null) {
            MNDLog.v("MNDLOG_JAVA_WIFI", "[OnCommand_setcarrierprofiles] Executing retrieveUserCredentials");
            uc = m_CredentialProvider.retrieveUserCredentials(NetWiseConstants.CredentialType.CR_POST_WIFI_CREDENTIALS_API);
            MNDLog.v("MNDLOG_JAVA_WIFI", "[OnCommand_setcarrierprofiles] Executed  retrieveUserCredentials");
        }

        if (uc == null) {
            thisUID = null;
        } else {
            thisUID = uc.getUserID();
        }

        if (uc == null) {
            thisPID = null;
        } else {
            thisPID = uc.getPassword();
        }

        // The user ID and password are copied out first. From here on, uc is consulted only for
        // its PFX.
        if (uc != null) {
            uc.clearPassword();
        }
        // API credentials count as present only when both the user ID and the password are
        // non-empty.
        if (TextUtils.isEmpty(thisPID) || TextUtils.isEmpty(thisUID)) {
            bFoundAPICredentials = false;
        } else {
            bFoundAPICredentials = true;
        }

        if (nCount > 0) {
            // Update 2 lists
            command.SetListBegin();

            m_policyCarrierSSIDs.clear();
            m_detectedResidualProfileMap.clear();

            for (int i = 0; i < nCount; i++) {
                sSSID = command.GetString("carrier_profile");
                sboingoSSID = command.GetString("boingo_profiles");
                suserSSID = command.GetString("user_profiles");
                suserOpenSSID = command.GetString("user_open_profiles");
                suserSecuredSSID = command.GetString("user_secured_profiles");

                bQoSVal = command.GetBool("IncludeInPeriodicQoSChecks");
                bWISPrProfile = command.GetBool("bWISPrProfile");
                bHasSSIDProximityTrigger = command.GetBool("bUseSSIDProximityTrigger");
                sSSIDProximityTrigger    = command.GetString("sSSIDProximityTrigger");
				
				// The vendor and NAP IDs are set only for ConnMo mschapv2 profiles. Resetting them
				// on every item stops one item's values from leaking into the next item's policy
				// data.
				sVendorID = "";
                sNapID = "";
                
                // Retrieve the prioritize5GHzOver2GHz value and print it in debug logs
                bPrioritizeWiFiFrequency = command.GetBool("prioritize5GHzOver2GHz");
                MNDLog.v("MNDLOG_JAVA_WIFI", "[prioritize5GHzOver2GHz] JAVA value: " + bPrioritizeWiFiFrequency);

         		// Retrieve profile properties
                nProfilePriorityNumber = command.GetInt("profilepriority");
                nRSSIToConnect = command.GetInt("minrssitoconnect");                // min RSSI needed to connect to this profile
                nRSSIToDisconnect = command.GetInt("minrssitodisconnect");          // min RSSI needed to not disconnect from this profile
                nRSSIOffset = command.GetInt("rssioffsetforroaming");				// RSSI offset for roaming
                bEnforceQoS = command.GetBool("enforceqos");						// Enforce QoS checks

                // Override Global QoS Settings
                overrideGlobalQoSSettings = command.GetBool("overrideGlobalQoSSettings");

                // Parse the metric info list
                List<NWDQoSMetricInfo> qoSMetricInfoList = m_qosMetricEngine.createMetricInfoListFromCommand(command, NWDQoSMetricInfo.NWDQoSMetricType.PRE_CONNECT_DHCP_RESPONSE);

                // An empty carrier field means this item carries only boingo or user entries. All
                // five SSID fields share the item's RSSI, priority and QoS values.
                if (sSSID.length() > 0) {
                    m_policyCarrierSSIDs.add(sSSID); // Add to policy carrier network list

                    // While CM is suspended the SSID still reaches the policy list but not the
                    // carrier list. The profiles are removed after the loop.
                    if (PolicyOverrides.GetInstance().getCMSuspended()) {
                        MNDLog.v("MNDLOG_JAVA_WIFI", "[OnCommand_setcarrierprofiles][MND_8424] Do not add carrier profiles if CM is disabled. Ignoring " + sSSID);
                    } else {
                        if (this.DoesPreferencesContainResidualProfile(sSSID)) {
                            // [NWD-1295] A residual EAP profile exists on the device: skip further processing
                            this.m_detectedResidualProfileMap.put(UtilityFuncs.removeEnclosingQuotes(sSSID), false);
                            // The cursor normally advances at the bottom of the loop. Skipping
                            // with continue must advance it here, or the next pass would read this
                            // same item again.
                            command.NextItem();
                            continue;
                        }
                        else if (this.IsProfileUserConfigured(sSSID)) {
                            // Skipping carrier profile, which has been saved by the user
                            MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_setcarrierprofiles() Found carrier profile that was created by the user: " + sSSID);
                            // Value true marks a profile the user saved; false marks a residual
                            // EAP profile found in preferences.
                            this.m_detectedResidualProfileMap.put(UtilityFuncs.removeEnclosingQuotes(sSSID), true);
                            // Same cursor rule as the residual case above.
                            command.NextItem();
                            continue;
                        }

                        nPhase2AuthenticationType = command.GetInt("wifiphase2authenticationtype");
                        nSecurityType = command.GetInt("wifisecuritytype");
                        nEAPType = command.GetInt("wifieaptype");
                        nAdvancedCredMode = command.GetInt("wifieapadvancedcredmode");
                        nWISPRCredMode = command.GetInt("WISPrCredentialsInPolicyRetrievalMode"); // - [POST_WIFI_CREDENTIALS]

                        // Sprint profiles are sorted only by the phase 2 and EAP type pair. They
                        // never set the vendor or NAP ID, so those stay empty in their policy
                        // data.
                        if (SMSIMNDApplication.getFlavor().isFlavorOfSprintFamily()) {
                            // CDMA_Auth: sort Sprint profiles into the mschapv2 and eap-aka lists
                            if ((nPhase2AuthenticationType == 7) && (nEAPType == 25)) {
                                // These Sprint lists and m_listEAPConnMoSSIDs are not cleared at
                                // the top of this method.
                                m_listSprintmschapv2SSIDs.add(sSSID);
                                MNDLog.v("MNDLOG_JAVA_WIFI", "[CDMA_Auth][OnCommand_setcarrierprofiles] carrierProfile #" + i + " = " + sSSID + ",wifiphase2authenticationtype:" + nPhase2AuthenticationType + ",wifieaptype:" + nEAPType + ",wifisecuritytype:" + nSecurityType);
                            } else if ((nPhase2AuthenticationType == 0) && (nEAPType == 23)) {
                                m_listSprinteapakaSSIDs.add(sSSID);
                                MNDLog.v("MNDLOG_JAVA_WIFI", "[CDMA_Auth][OnCommand_setcarrierprofiles] carrierProfile #" + i + " = " + sSSID + ",wifiphase2authenticationtype:" + nPhase2AuthenticationType + ",wifieaptype:" + nEAPType + ",wifisecuritytype:" + nSecurityType);
                            }
                        }
                        else {
                            // Checks for mschapv2 profile handled through ConnMo
                            if ((nPhase2AuthenticationType == 7) && (nEAPType == 25) && (nAdvancedCredMode == 3)) {
                                sVendorID = command.GetString("wifieapadvancedvendorid");
                                sNapID = command.GetString("wifieapadvancednapid");

                                m_listEAPConnMoSSIDs.add(sSSID);
                            }
                        }
                        
                        // Build the policy data for the carrier profile
                        WiFiProfilePolicyData profilepolicydata = new WiFiProfilePolicyData(	sSSID,nRSSIToConnect, nRSSIToDisconnect,
                        																		nRSSIOffset, NetWiseConstants.ProfileType.CARRIER_PROFILE.ordinal(),
                        																		nProfilePriorityNumber, bQoSVal, false, 
                        																		sVendorID, sNapID, nSecurityType, nEAPType, bEnforceQoS,
                        																		bPrioritizeWiFiFrequency, overrideGlobalQoSSettings,
                        																		qoSMetricInfoList);

                        m_mapNWDProfilesPolicyDataMap.put(sSSID, profilepolicydata);
                        
                        MNDLog.v("MNDLOG_JAVA_WIFI", "[CDMA_Auth][OnCommand_setcarrierprofiles][carrier_profile] SSID:" + sSSID + ",minrssitoconnect:" + nRSSIToConnect + ",minrssitodisconnect:" + nRSSIToDisconnect + ",rssioffsetforroaming:" + nRSSIOffset +
                            ",IncludeInPeriodicQoSChecks:" + bQoSVal + ",bEnforceQoS:" + bEnforceQoS);

                        MNDLog.v("MNDLOG_JAVA_WIFI", "[OnCommand_setcarrierprofiles] carrierProfile #" + i + " = " + sSSID + ",wifiphase2authenticationtype:" + nPhase2AuthenticationType + ",wifieaptype:" + nEAPType + ",wifisecuritytype:" + nSecurityType + ",nAdvancedCredMode:" + nAdvancedCredMode + ",nWISPRCredMode:" + nWISPRCredMode);
                        MNDLog.v("MNDLOG_JAVA_WIFI", "[OnCommand_setcarrierprofiles]  nProfilePriorityNumber is " + nProfilePriorityNumber + " for " + sSSID);

                        // Added only after the residual, user-configured and CM checks have
                        // passed.
                        m_listCarrierSSIDs.add(sSSID);
                        
                        if(bWISPrProfile) {
                            m_listCarrierWisprSSIDs.add(sSSID);
                        }
                        
                        // MND-8391: Extract the trigger SSID and add this extracted value to the Trigger Map
                        if(bHasSSIDProximityTrigger) {
                            MNDLog.v("MNDLOG_JAVA_WIFI", "[OnCommand_setcarrierprofiles] [MND-8391] Create profile for " + sSSID + " triggered by: " + sSSIDProximityTrigger);
                            // Keyed by the trigger SSID, so two profiles that share one trigger
                            // keep only the later one.
                            m_listProximityTriggerSSIDMap.put(sSSIDProximityTrigger, new TriggeredSSIDData(sSSID, nSecurityType));
                        }
                        
                        // [POST_WIFI_CREDENTIALS] Credential mode 4: credentials are provided through the API
                        if ((nAdvancedCredMode == 4) || (nWISPRCredMode == 4)) {
                            // This list is not cleared per command, so duplicates are checked
                            // explicitly.
                            if(!m_listPOST_WIFI_CREDENTIALS_SSIDs.contains(sSSID)){
                                m_listPOST_WIFI_CREDENTIALS_SSIDs.add(sSSID);
                            }

                            // Check to see if user PFX matches the EAP type, delete the current set otherwise
                            if(nEAPType == 13){
                                // uc is not refreshed after a removal, so later items test the
                                // same object again.
                                if ((uc != null) && ((uc.getBase64UserPFX() == null) || (uc.getBase64UserPFX().length() == 0))) {
                                    MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_setcarrierprofiles - [NWD-3600] Clearing credentials due to suspected mismatch with EAP-TLS");
                                    m_CredentialProvider.RemoveUserCredential(NetWiseConstants.CredentialType.CR_POST_WIFI_CREDENTIALS_API, null);
                                    bFoundAPICredentials = false;
                                }
                            }else if(nEAPType == 21){
                                if ((uc != null) && (uc.getBase64UserPFX() != null) && (uc.getBase64UserPFX().length() > 0)) {
                                    MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_setcarrierprofiles - [NWD-3600] Clearing credentials due to suspected mismatch with EAP-TTLS");
                                    m_CredentialProvider.RemoveUserCredential(NetWiseConstants.CredentialType.CR_POST_WIFI_CREDENTIALS_API, null);
                                    bFoundAPICredentials = false;
                                }
                            }

                            // The SSID is filtered, not dropped. It stays in the carrier list and
                            // policy map.
                            if (!bFoundAPICredentials) {
                                MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_setcarrierprofiles -[NWD_1372][POST_WIFI_CREDENTIALS] Filtering " + sSSID + " , as the credentials are empty");
                                FilterSSIDFromScan(sSSID, false, NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NO_API_CREDENTIALS);
                            }

                            // [NWD_1372][POST_WIFI_CREDENTIALS] If the keyguard is not secure, mark the keystore as locked
                            if ((nEAPType == 21 || nEAPType == 13) && (!NWDKeyStore.isKeyguardSecure(this.m_context))) {
                                this.m_bDetectedKeyGuardLocked = true;
                                MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_setcarrierprofiles - [NWD_1372][POST_WIFI_CREDENTIALS] (keystore is locked). m_bDetectedKeyGuardLocked is true");

                                // The SSID is filtered only up to API level 23. On later levels
                                // only the flag is set.
                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                                    MNDLog.i("MNDLOG_JAVA_WIFI","OnCommand_setcarrierprofiles - [NWD_1372][POST_WIFI_CREDENTIALS] Filtering " + sSSID + " as (keystore is locked). m_bDetectedKeyGuardLocked is true");
                                    FilterCarrierProfileUsingAPICredentialsForReason(sSSID, false,
                                            NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_CRDENTIAL_STORE_LOCKED, "[NWD_1372][filterssid], keystore is locked");
                                }
                            }
                        }

                        // Carrier Profile : to check Data Streaming conditions, if data stream is on, then
                        // do not allow connections to the profiles.
                        if (m_bHasActiveData || m_bHasActiveWWANData) {
                            MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_setcarrierprofiles - [HasActiveData] Filtering " + sSSID + " for Actively Streaming Data, m_bHasActiveData & m_bHasActiveWWANData = " + m_bHasActiveData + " " + m_bHasActiveWWANData);
                            FilterSSIDFromScan(sSSID, false, NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_DATA_RATE);
                        }
                    }
                }

                if (sboingoSSID.length() > 0) {
					
                    WiFiProfilePolicyData profilepolicydata = new WiFiProfilePolicyData(	sboingoSSID, nRSSIToConnect, nRSSIToDisconnect,
                    																		nRSSIOffset, NetWiseConstants.ProfileType.BOINGO_PROFILE.ordinal(),
                    																		nProfilePriorityNumber, bQoSVal, true, 
                    																		"", "", 0, 0, bEnforceQoS,
                    																		bPrioritizeWiFiFrequency, overrideGlobalQoSSettings,
                    																		qoSMetricInfoList);

                    m_mapNWDProfilesPolicyDataMap.put(sboingoSSID, profilepolicydata);
                    
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[CDMA_Auth][OnCommand_setcarrierprofiles][boingo_profiles] SSID:" + sboingoSSID + ",minrssitoconnect:" + nRSSIToConnect + ",minrssitodisconnect:" + nRSSIToDisconnect + ",rssioffsetforroaming:" + nRSSIOffset +
                            ",IncludeInPeriodicQoSChecks:" + bQoSVal + ",WISPrProfile:" + bWISPrProfile + ",ProfilePriorityNumber:" + nProfilePriorityNumber + ",bEnforceQoS:" + bEnforceQoS);
                }

                if (suserSSID.length() > 0) {
                    // Save the prioritize5GHzOver2GHz value for user profiles
                    m_bPrioritizeWiFiFrequencyForUserProfile = bPrioritizeWiFiFrequency;

                    WiFiProfilePolicyData profilepolicydata = new WiFiProfilePolicyData(	suserSSID, nRSSIToConnect, nRSSIToDisconnect,
                    																		nRSSIOffset, NetWiseConstants.ProfileType.USER_PROFILE.ordinal(),
                    																		nProfilePriorityNumber, bQoSVal, false, 
                    																		"", "", 0, 0, bEnforceQoS,
                    																		bPrioritizeWiFiFrequency, overrideGlobalQoSSettings,
                    																		qoSMetricInfoList);

                    m_mapNWDProfilesPolicyDataMap.put(suserSSID, profilepolicydata);
                    
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[CDMA_Auth][OnCommand_setcarrierprofiles][user_profiles] SSID:" + suserSSID + ",minrssitoconnect:" + nRSSIToConnect + ",minrssitodisconnect:" + nRSSIToDisconnect + ",rssioffsetforroaming:" + nRSSIOffset +
                            ",IncludeInPeriodicQoSChecks:" + bQoSVal + ",WISPrProfile:" + bWISPrProfile + ",ProfilePriorityNumber:" + nProfilePriorityNumber + ",bEnforceQoS:" + bEnforceQoS);

                }

                if (suserOpenSSID.length() > 0) {
                    // Save the prioritize5GHzOver2GHz value for user profiles
                    m_bPrioritizeWiFiFrequencyForUserProfile = bPrioritizeWiFiFrequency;

                    WiFiProfilePolicyData profilepolicydata = new WiFiProfilePolicyData(	suserOpenSSID, nRSSIToConnect, nRSSIToDisconnect,
                    																		nRSSIOffset, NetWiseConstants.ProfileType.USER_PROFILE_OPEN.ordinal(),
                    																		nProfilePriorityNumber, bQoSVal, false, 
                    																		"", "", 0, 0, bEnforceQoS,
                    																		bPrioritizeWiFiFrequency, overrideGlobalQoSSettings,
                    																		qoSMetricInfoList);

                    m_mapNWDProfilesPolicyDataMap.put(suserOpenSSID, profilepolicydata);
                    
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[CDMA_Auth][OnCommand_setcarrierprofiles][user_profiles_open] SSID:" + suserOpenSSID + ",minrssitoconnect:" + nRSSIToConnect + ",minrssitodisconnect:" + nRSSIToDisconnect + ",rssioffsetforroaming:" + nRSSIOffset +
                            ",IncludeInPeriodicQoSChecks:" + bQoSVal + ",WISPrProfile:" + bWISPrProfile + ",ProfilePriorityNumber:" + nProfilePriorityNumber + ",bEnforceQoS:" + bEnforceQoS);
                }

                if (suserSecuredSSID.length() > 0) {
                    // Save the prioritize5GHzOver2GHz value for user profiles
                    m_bPrioritizeWiFiFrequencyForUserProfile = bPrioritizeWiFiFrequency;

                    WiFiProfilePolicyData profilepolicydata = new WiFiProfilePolicyData(	suserSecuredSSID, nRSSIToConnect, nRSSIToDisconnect,
                    																		nRSSIOffset, NetWiseConstants.ProfileType.USER_PROFILE_SECURED.ordinal(),
                    																		nProfilePriorityNumber, bQoSVal, false, 
                    																		"", "", 0, 0, bEnforceQoS,
                    																		bPrioritizeWiFiFrequency, overrideGlobalQoSSettings,
                    																		qoSMetricInfoList);

                    m_mapNWDProfilesPolicyDataMap.put(suserSecuredSSID, profilepolicydata);
                    
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[CDMA_Auth][OnCommand_setcarrierprofiles][user_profiles_secured] SSID:" + suserSecuredSSID + ",minrssitoconnect:" + nRSSIToConnect + ",minrssitodisconnect:" + nRSSIToDisconnect + ",rssioffsetforroaming:" + nRSSIOffset +
                            ",IncludeInPeriodicQoSChecks:" + bQoSVal + ",WISPrProfile:" + bWISPrProfile + ",ProfilePriorityNumber:" + nProfilePriorityNumber + ",bEnforceQoS:" + bEnforceQoS);

                }

                // This is the single per-item cursor advance for items that are not skipped above.
                command.NextItem();
            }

            PolicyOverrides po = PolicyOverrides.GetInstance();
            Boolean bCMSuspended = po.getCMSuspended();

            // Profiles were kept out of the carrier list during the loop. Ones already configured
            // are removed here.
            if (bCMSuspended) {
                PrintCarrierProfilesFromSharedPreference("[OnCommand_setcarrierprofiles_CM_SUSPENDED]");
                RemoveConfiguredCarrierProfiles(false); // [MND-8424] Ensure that carrier profiles are removed if CM is disabled
            } else {
                PrintCarrierProfilesFromSharedPreference("[OnCommand_setcarrierprofiles]");
            }

            // [NWD-1295] Detup Residual EAP profiles
            Set<String> detectedNotInheritedResidualProfiles = new HashSet<>();
			// The value is never null, because both put calls store a literal boolean.
			for (String ssid : m_detectedResidualProfileMap.keySet()) {
				Boolean isInherited = m_detectedResidualProfileMap.get(ssid);
				if(!isInherited){
					detectedNotInheritedResidualProfiles.add(ssid);
				}
			}
            // Only residual preference hits trigger this, not user-configured ones. An early
            // return skips every step below, including the preference save and setting
            // m_bCarrierProfilesSet.
            if (!detectedNotInheritedResidualProfiles.isEmpty()) {
                boolean bResidualProfileFound = UpdateResidualProfilesCacheAndPreferences();
                if (bResidualProfileFound) {
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-1295] [OnCommand_setcarrierprofiles] Residual profiles Found. Update carrier lists..");
                    return;
                }
            }
			EvaluateResidualCarrierProfiles(null);

            // Update carrier networks when location is disabled or setup is running
            if(m_listCarrierSSIDs.size() > 0) {
                if (isLocationServiceDisabled()) {
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-453] [OnCommand_setcarrierprofiles] Location is disabled.");
                    UpdateCarrierNetworksForLocationServiceMode(false);
                } else if (ApplicationMonitor.isSetupProcessRunning(m_service)) {
                    // [NWD-453][NDMODESTOC-201] Only update carrier networks if no network configuration is found
                    MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-453][NDMODESTOC-201] [OnCommand_setcarrierprofiles] OOBE is running.");
                    // During setup, carrier networks are added only to a device that has no
                    // configured networks yet, so existing ones are left alone.
                    List<WifiConfiguration> networklist = WifiConfigurationManager.getInstance().getConfiguredNetworks(true);
                    if (networklist != null && (!networklist.isEmpty())) {
                        MNDLog.w("MNDLOG_JAVA_WIFI", "[NWD-453][NDMODESTOC-201] [OnCommand_setcarrierprofiles] Network configurations found!");
                    } else {
                        MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-453][NDMODESTOC-201] [OnCommand_setcarrierprofiles] Calling UpdateCarrierNetworksForLocationServiceMode()");
                        UpdateCarrierNetworksForLocationServiceMode(false);
                    }
                }
            }

            // In Passive mode on the generic, Comcast and Claro flavors, update the carrier profile priority
            if( (m_OperationMode.compareToIgnoreCase("Passive") == 0) && (SMSIMNDApplication.getFlavor().isFlavorGenericSDK() || SMSIMNDApplication.getFlavor().isFlavorComcastSDK() || SMSIMNDApplication.getFlavor().isFlavorOfClaroFamily())) {
                SetUpdateProfilePriorityFlag(false);
                UpdateCarrierProfilePriority(true);
            }
            
            // The policy settings engine gets the new profile snapshot only once its settings are
            // ready. Otherwise it keeps the previous one.
            if (m_policySettingsEngine != null && m_policySettingsEngine.ArePolicySettingsReady()) {
                MNDLog.v("MNDLOG_JAVA_WIFI", "[CDMA_Auth][OnCommand_setcarrierprofiles] updating for policysettings engine.");              
                final WiFiProfilePolicyData dataforpolicysettingsengine = new WiFiProfilePolicyData(m_mapNWDProfilesPolicyDataMap);
				dataforpolicysettingsengine.SetSprintmschapv2SSIDs(m_listSprintmschapv2SSIDs);
                dataforpolicysettingsengine.SetSprinteapakaSSIDs(m_listSprinteapakaSSIDs);
                                
                dataforpolicysettingsengine.SetEAPConnMoSSIDs(m_listEAPConnMoSSIDs);
                m_policySettingsEngine.m_ProfileListFromPolicy = dataforpolicysettingsengine;
                m_wifiProfileDataPolicySettingsEngine = dataforpolicysettingsengine;
            } else {
                MNDLog.e("MNDLOG_JAVA_WIFI", "[OnCommand_setcarrierprofiles] Skipping update for policysettings engine.");
            }
        } else {
            MNDLog.v("MNDLOG_JAVA_WIFI", "[OnCommand_setcarrierprofiles] NO carrier profiles.");
        }


        // Save the carrier profile lists to shared preferences
        SharedPreferences.Editor editor = m_service.getSharedPreferences("netwise_preferences",
                                                Context.MODE_MULTI_PROCESS).edit();
        editor.remove("current_carrier_profiles");
        editor.remove("policy_carrier_profiles");
        // New sets are built each time rather than editing a set returned by the preferences.
        Set<String> network_list = new HashSet<String>();
        Set<String> policy_network_list = new HashSet<String>();

        m_bCarrierProfilesSet = true;
        for (String profile : m_listCarrierSSIDs) {
            // The priority is only logged here.
            int pn = GetProfilePriority(profile);

            MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_SORT_PRIORITY_RSSI][OnCommand_setcarrierprofiles]  GetProfilePriority is " + pn + " for " + profile);

            network_list.add(profile);
            MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_2137] network_list.add(" + profile+ ")");
        }

        editor.putStringSet("current_carrier_profiles", network_list);
        for (String profile : m_policyCarrierSSIDs) {
            policy_network_list.add(profile);
            MNDLog.d("MNDLOG_JAVA_WIFI", "policy_network_list.add(" + profile + ")");
        }
        editor.putStringSet("policy_carrier_profiles", policy_network_list);
        // commit writes synchronously, so the sets are stored before the configured-network pass
        // below.
        editor.commit();

        WifiManager wifimanager = getWifiManager(m_context);
        if (wifimanager != null) {
            List<WifiConfiguration> networklist = getConfiguredNetworks(wifimanager);
            if (networklist != null) {
                // Configured networks report SSIDs in quotes. Quotes are stripped before the
                // carrier check and the preference update.
                for (int n = 0; n < networklist.size(); ++n) {
                    // get SSID of configured and saved network
                    String userssid = networklist.get(n).SSID;

                    // Update the shared preferences for already saved carrier profiles
                    if (IsCarrierNetwork(UtilityFuncs.removeEnclosingQuotes(userssid))) {
                        UpdateCarrierProfilesSharedPref (UtilityFuncs.removeEnclosingQuotes(userssid));
                    }
                    else {
                        int pn = GetProfilePriority(userssid);
                        MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_SORT_PRIORITY_RSSI][OnCommand_setcarrierprofiles]  GetProfilePriority is " + pn + " for " + userssid);
                    }
                }
            }
        }
        MNDLog.v("MNDLOG_JAVA_WIFI", "[CDMA_Auth][OnCommand_setcarrierprofiles] Count :" + m_mapNWDProfilesPolicyDataMap.size()); 
        PrintConfiguredNetworks("OnCommand_setcarrierprofiles");
    }

}
