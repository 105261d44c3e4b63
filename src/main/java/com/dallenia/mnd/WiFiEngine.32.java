package com.dallenia.mnd;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import com.dallenia.nwd.common.BlacklistStruct;
import com.dallenia.nwd.common.NWDScanResult;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UserCredentials;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.db.MNDTableBlacklist;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The WiFi implementation of the ConnectivityEngine.
 */

public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler{

    private NetWiseCredentialProvider m_CredentialProvider;

    /*
     * Map of BSSID -> NWDScanResult.
     */
    Map<String, NWDScanResult> m_BSSIDListMap = new HashMap<String, NWDScanResult>();
    /**
     * Keyed by profile name. Carrier profiles are looked up by SSID, and "(User Profiles)" holds
     * the entry used for user networks.
     */
    Map<String, WiFiProfilePolicyData> m_mapNWDProfilesPolicyDataMap;
    private MNDService m_mndService;
    /**
     * If either flag is set, IsNetworkInfoValid drops network notifications.
     */
    private boolean m_bHasActiveData;
    private boolean m_bHasActiveWWANData;

    private BlacklistEngine m_blacklistEngine;

    private Boolean IsCredentialsPopulatedForConnMo(NetWiseConstants.CredentialType in_eAuthType,
                                                    String in_sSSID,
                                                    String in_sVendorId,
                                                    String in_sNapId)
    {
        UserCredentials uc;
        Boolean bRetValue = false;
        
        /* Check the Premium WiFi setting:
         * 1. If INACTIVE - do not populate WISPr.
         * 2. If ACTIVE - proceed.
         */
        SharedPreferences prefs = m_mndService.getSharedPreferences(
                "netwise_preferences", Context.MODE_MULTI_PROCESS);
        // When the preference has never been written, Premium WiFi counts as enabled.
        Boolean bPremiumWifiFlag = prefs.getBoolean("premium_wifi_preference", true);
        MNDLog.i( "MNDLOG_JAVA_WIFI", "bPremiumWifiFlag is: " + bPremiumWifiFlag);
        if(!bPremiumWifiFlag)
        {
            return bRetValue; // false - Premium WiFi is disabled
        }
        
        // For retrieving credentials from ConnMo.
        if (in_eAuthType == NetWiseConstants.CredentialType.CR_NWD_EAP_CONNMO) {
            uc = new UserCredentials();

            // in_sVendorId and in_sNapId must be non-null. The SSID lookup is used only when both
            // are empty. If just one is empty, the pair is still passed through as given.
            if (in_sVendorId.isEmpty() &&
                    in_sNapId.isEmpty()) {
                /* Input VendorID empty, input NapID empty:
                 * use the SSID to find (napID, VendorID) in the profile policy data map.
                 */

                if ((null != m_mapNWDProfilesPolicyDataMap) &&
                        (m_mapNWDProfilesPolicyDataMap.containsKey(in_sSSID))) {

                    WiFiProfilePolicyData sInfo =
                            m_mapNWDProfilesPolicyDataMap.get(in_sSSID);

                    if (null != m_CredentialProvider) {
                        bRetValue = m_CredentialProvider.
                                RetrieveWISPrCredentialFromConnMO(
                                        sInfo.getNapID(), sInfo.getVendorID(), uc);
                    }
                    else {
                        MNDLog.i( "MNDLOG_JAVA_WIFI", "[EAP_ConnMo] m_CredentialProvider is NULL.");
                    }
                }
                else {
                    MNDLog.i( "MNDLOG_JAVA_WIFI",
                            "[EAP_ConnMo] IsCredentialsPopulatedForConnMo: " +
                                    "SSID not found in ProfilesPolicyDataMap: " +
                                    in_sSSID);
                }
            }
            else {
                if (null != m_CredentialProvider) {
                    /* Input VendorID / NapID present: use them directly.
                     */
                    bRetValue = m_CredentialProvider.
                            RetrieveWISPrCredentialFromConnMO(
                                    in_sNapId, in_sVendorId, uc);
                }
                else {
                    MNDLog.i( "MNDLOG_JAVA_WIFI", "m_CredentialProvider is NULL.");
                }
            }

            // Clear local variables.
            uc.clearPassword();
        }

        return bRetValue;
    }
    
   
    public WiFiProfilePolicyData FindByPolicyProfileName(String sProfileName){
    	WiFiProfilePolicyData sReturnedProfilePolicyData= null;
    	// Assumes the map is non-null. Returns null when no profile has this name.
    	if (m_mapNWDProfilesPolicyDataMap.containsKey(sProfileName)) {
    		sReturnedProfilePolicyData = m_mapNWDProfilesPolicyDataMap.get(sProfileName);
    	}
    	return sReturnedProfilePolicyData;
    }
    private WiFiProfilePolicyData GetWiFiProfilePolicyData(String sSSID){
    	MNDLog.v("MNDLOG_JAVA_WIFI","[OnCommand_setcarrierprofiles][GetWiFiProfilePolicyData] sSSID:" + sSSID + "Executing FindByPolicyProfileName" + "\'(" + sSSID + ")\'");
    	return FindByPolicyProfileName(sSSID);
    }
    private int GetProfilePriority(String sSSID){
    	WiFiProfilePolicyData sPD;
    	// -1 means no policy data exists for this SSID.
    	int sOriginalProfilePriority = -1; 
    	sPD = GetWiFiProfilePolicyData(sSSID);
    	if(sPD != null){
    		sOriginalProfilePriority = sPD.getProfilePriority();
    		MNDLog.v("MNDLOG_JAVA_WIFI","[OnCommand_setcarrierprofiles][GetProfilePriority] sSSID:" + sSSID + " Priority is " + sOriginalProfilePriority);
    	}else{
    		 MNDLog.v("MNDLOG_JAVA_WIFI","[OnCommand_setcarrierprofiles][GetProfilePriority] return null data sSSID:" + sSSID + " Priority set to  " + sOriginalProfilePriority);	
    	}
    	return sOriginalProfilePriority;
    }
    private double GetQoSScore(String sSSID, String sBSSID, int sRSSI){
    	double dWeightFactor = 1.0;
    	WiFiProfilePolicyData sPD;
    	boolean bCarrierProfile = IsCarrierNetwork(sSSID);
    	int sOriginalProfilePriority = -1;
    	
    	if(bCarrierProfile){
    		sPD = FindByPolicyProfileName(sSSID);
    		if(sPD != null) {
    	      sOriginalProfilePriority = sPD.getProfilePriority();
    		   }
    	}else{
    		sPD = FindByPolicyProfileName("(User Profiles)");
        	if(sPD != null) {
     	      sOriginalProfilePriority = sPD.getProfilePriority();
     		  }
    	}
    	return dWeightFactor;
    }
    private int GetCountOfBSSIDsBlacklisted(String currSSID, Boolean  bOTA){
    	Boolean bBSSIDBlacklisted = false;
    	int nCount=0;
    	List<BlacklistStruct> myList = new ArrayList<BlacklistStruct>();
    	String sTrainedBSSID="";
    	String sTrainedSSID = "";
    	Boolean bTrass = false;
    	myList = m_blacklistEngine.
                getCurrentBlacklistedList(MNDTableBlacklist.listSearchType.notYetExpired);
    	// Both sides have enclosing quotes removed and are compared ignoring case, so a stored
    	// "\"Cafe\"" matches cafe.
    	currSSID = UtilityFuncs.removeEnclosingQuotes(currSSID); // Just to be sure ...
    	
    	// The result is the number of unexpired blacklist entries whose SSID matches currSSID.
    	for (int r = 0, iSize2 = myList.size(); r < iSize2; r++) {
    		sTrainedBSSID = UtilityFuncs.removeEnclosingQuotes(myList.get(r).bssid);
    		sTrainedSSID = UtilityFuncs.removeEnclosingQuotes(myList.get(r).ssid);
    		bTrass = IsAvailableOTA(sTrainedSSID, sTrainedBSSID);
    		MNDLog.i( "MNDLOG_JAVA_WIFI", "[QoS_Tracking][BSSID_Connectivity][GetCountOfBSSIDsBlacklisted] blacklistedSSID:" + sTrainedSSID+ " blacklistedBSSID:" +  sTrainedBSSID +  ",currSSID:" + currSSID + " bOTA is " + bTrass);
    		if(bOTA){
    			if((currSSID.compareToIgnoreCase(sTrainedSSID) == 0) && bOTA){
                    nCount++;
                }
    		}else{
    			if(currSSID.compareToIgnoreCase(sTrainedSSID) == 0){
                    nCount++;
                }
    		}
		}
    	if(nCount > 0 )
    		MNDLog.i( "MNDLOG_JAVA_WIFI", "[QoS_Tracking][BSSID_Connectivity][GetCountOfBSSIDsBlacklisted] blacklistedSSID:" + currSSID+ ",BlacklistedSSIDCount:" +  nCount);
    		
    	return nCount;
    	}
    private Boolean IsBSSIDModeEnabled(String BSSID, String inBSSID){
    	Boolean bBSSIDModeEnabled = false;
    	Boolean bMeshNetwork = false;

    	Boolean bBSSIDBlacklisted = false;
    	Boolean bTrass = false;
    	Boolean bOverrideViaSetupxml = false; 

    	Boolean bOTA = true;
    	String sToastString = " ";
    
    	if(ShouldUseBSSIDConnectivity(BSSID)){
    		

    		if(BSSID != null && inBSSID != null){
    			sToastString = "Reason's For profile " + BSSID + "::" + inBSSID + " are ";
    			bMeshNetwork = IsMeshNetwork(BSSID);
        		if(SetupConfigurationsHelper.IsAlwaysExecuteBSSIDModeConnectEnabled()){
        			sToastString += "(0)is enabled via setup.xml,";
        			bOverrideViaSetupxml = true;
        		}
        		
    			if( !bMeshNetwork){
    				sToastString += "(1)is Not a Mesh network,";
    			}
    			
    	    	int nCount = 0;
    	    	// The first argument of IsBSSIDModeEnabled is matched here against the SSIDs of
    	    	// blacklist entries that have not yet expired.
    	    	nCount = GetCountOfBSSIDsBlacklisted(BSSID, bOTA );
    	    	if(nCount >  0 ){
    	    		bBSSIDBlacklisted = true;
    	    		sToastString += "(2.0)Blacklisted as GetCountOfBSSIDsBlacklisted for OTA is > 0,";
    	    	}
    	    	// Any unexpired blacklist match for this name turns BSSID mode on.
    	    	if(bBSSIDBlacklisted){
    	    		bBSSIDModeEnabled = true;
    	    		sToastString += "(2.1)is a Mesh network,";
    	    	}else{
    	    		sToastString += "(3)Nothing is Blacklisted,";
    	    	}

    		}else{
    			sToastString += "(5.1)ssid and bssid are null !!!!, ";
    			bBSSIDModeEnabled = false;
    			MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM] [IsBSSIDModeEnabled] ssid or bssid is null");
    		}
    		
    		// The setup.xml override is checked first and wins. The mesh-plus-package override
    		// applies only when setup.xml did not force BSSID mode.
    		if(bOverrideViaSetupxml){
    			sToastString += "Overriding to BSSID mode by Setup.xml  ";
    			bBSSIDModeEnabled = true;
    		} else if(bMeshNetwork && (m_mndService.getPackageName().compareTo("com.dallenia.netwise.director.softbank") == 0)){
    			sToastString += "Overriding to BSSID mode -> 'mesh network' and 'SoftBank' ";
    			bBSSIDModeEnabled = true;
    		}
    	}else{
    		sToastString += "(6)m_policySettingsEngine.m_EnableBssidConnectivity is false, ";
    		bBSSIDModeEnabled = false;
    	}
    	
    	// Check if device is capable of handling BSSID Connect
    	if( GetBSSIDCapability(  m_context ) == false )
    	{
    		sToastString += "(7) [MND_8499] Device is not capable of handling BSSID Connect";
    	}

    	// Check if device is capable of handling BSSID Connect
    	if( bBSSIDModeEnabled &&
    		GetBSSIDCapability(  m_context ) == false )
    	{
    		sToastString += "(8) [MND_8499] Device is not capable of handling BSSID Connect ";
    		bBSSIDModeEnabled = false;
    	}
    	    

    	MNDLog.v("MNDLOG_JAVA_WIFI", "isBSSIDModeEnabled is [" + bBSSIDModeEnabled + "]  " + sToastString);
    	return bBSSIDModeEnabled; 
    }
    private Boolean IsMeshNetwork(String sInputNetworkName){
    	Boolean bMeshNetwork = false;

        String sNetworkName = UtilityFuncs.removeEnclosingQuotes(sInputNetworkName);

        MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM] [isMeshNetwork] 'sNetworkName' is " + sNetworkName);

        String key = "";
        Map<String, ScanResult> SSIDListNetworkInfoMapOrig = new HashMap<String, ScanResult>();
        
        // Collect the scan results whose SSID matches the network name
        Enumeration<String> strEnum3 = Collections.enumeration(m_BSSIDListMap.keySet());
        // This only reads m_BSSIDListMap, and every value is assumed to hold a non-null
        // ScanResult.
        while (strEnum3!=null && strEnum3.hasMoreElements()) {             

            key = strEnum3.nextElement();
            ScanResult sr = m_BSSIDListMap.get(key).ScanResult();

            // compare the SSID 
            if (sNetworkName.compareToIgnoreCase(
                    UtilityFuncs.removeEnclosingQuotes(sr.SSID)) == 0) {
                    SSIDListNetworkInfoMapOrig.put(key, sr);
            }
        }

        if(SSIDListNetworkInfoMapOrig.size()> 1){
        	// Each key of m_BSSIDListMap is a distinct BSSID, so more than one matching entry
        	// means several access points share this SSID, which counts as mesh. For example, two
        	// BSSIDs both advertising "Cafe" give true, and a single BSSID gives false.
        	bMeshNetwork = true;
        	MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM] [isMeshNetwork] [" +  sNetworkName + "] is " + bMeshNetwork);
        }else{
        	bMeshNetwork = false; 
        	MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM] [isMeshNetwork] [" +  sNetworkName + "] is " + bMeshNetwork);
        }
        
    	return bMeshNetwork; 
    }
    /**
     * Resolves the network ID to its configured SSID, then applies the scan-based mesh test.
     * Returns false when no WifiManager is available.
     */
    private Boolean IsMeshNetwork(int nNetworkID){
    	Boolean bMeshNetwork = false;
    	WifiManager wifimanager = null;
    	wifimanager = getWifiManager(m_service);
    	if(wifimanager == null){
    		MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][isMeshNetwork] EXIT. Reason , wifimanager == null ");
    	}else{
    		WifiConfiguration sNetworkConfiguration = FindByNetworkIdFromWifiManager(nNetworkID, wifimanager);
    		// FindByNetworkIdFromWifiManager never returns null, so the mesh check always runs,
    		// with an empty SSID when the ID was not found.
    		if(sNetworkConfiguration != null){
    			String sNetworkName = sNetworkConfiguration.SSID;
    			bMeshNetwork = IsMeshNetwork(sNetworkName);
    		}else{
    			MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM] [isMeshNetwork] FindByNetworkIdFromWifiManager return is null ");
    		}
    	}
    	
    	return bMeshNetwork;
    	
    }
    
    /*
     * Returns true for an empty or all-zero BSSID.
     */
    private boolean isBSSIDInvalid(String currentBSSID) {
    	// Both an empty string and a null BSSID count as invalid.
    	return TextUtils.isEmpty(currentBSSID) || (true == (currentBSSID.contentEquals("00:00:00:00:00:00")));
    }
    private boolean IsNetworkInfoValid(CSEvent networkInfo) {
    	String strNotifyBssid = networkInfo.GetString("bssid");
        int iRssi = networkInfo.GetInt("rssi");
        // isBSSIDInvalid is true for null, so the compareTo on strNotifyBssid is only reached with
        // a non-null string.
        if((isBSSIDInvalid(strNotifyBssid) 
        		|| (strNotifyBssid.compareTo("UNKNOWN")==0)
        		||(RSSIItem.isInvalidWLANRSSIValue(iRssi)))){
        	return false;
        }
        // While data is active on either Wi-Fi or WWAN, a notification is rejected even when its
        // BSSID and RSSI are valid.
        if(m_bHasActiveData || m_bHasActiveWWANData) {
            MNDLog.i("MNDLOG_JAVA_WIFI", "[IsNetworkInfoValid][HasActiveData] Skipping networknotify as active data is still streamig on the connected network");
            return false;
        }

        return true;
    }
    private void CreateAndSendWifiManagerEvent(String strEvent, WifiConfiguration config, WifiManager wifimanager) {
    	MNDLog.i("MNDLOG_JAVA_WIFI", "WIFI_MANAGER:- " + "Handling " +  strEvent + " In CreateAndSendWifiManagerEvent");
    	String strerror = "";
    	int nErrorCode = 0;
    	CSEvent scannotify = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
    	if(strEvent.compareToIgnoreCase("wifimanager_scannotify") == 0){
    		
    		if(wifimanager != null){
    			List<ScanResult> networklist =  getScanResults(wifimanager);
    			int naccesspointfound = networklist.size();
            	scannotify.SetFromJava();
            	scannotify.SetModule("smwifi");
            	scannotify.SetSourcingModule("smwifi");
            	scannotify.SetOriginalModule("smwifi");
            	scannotify.SetCommand("scannotify");
            	// accesspointfound is the full scan count, even when no items are listed because
            	// the configured-network list is null.
            	scannotify.SetInt("accesspointfound", naccesspointfound);  
            	scannotify.SetError(0);
            	scannotify.SetListBegin();
            	List<WifiConfiguration> configurednetworklist =  getConfiguredNetworks(wifimanager);
            	// Scan items are added to the event only when a configured-network list is
            	// available. The items themselves come from the scan results, not from that list.
            	if(configurednetworklist != null){
	            	for(int n=0; n < networklist.size(); n++) {
	            		scannotify.SetString("ssid", networklist.get(n).SSID);
	            		scannotify.SetString("bssid", networklist.get(n).BSSID);
	            		scannotify.SetString("rssi", Integer.toString(networklist.get(n).level));
	            		scannotify.SetString("security", networklist.get(n).capabilities);
	            		scannotify.NextItem();
	            	}
            	}else{
            		MNDLog.i("MNDLOG_JAVA_WIFI", "configurednetworklist == null");
            	}
            	 
                SendEvent(scannotify);
    		}else{
    			nErrorCode = 3203;
    			strerror = "wifimanager is null for wifimanager_scannotify";
    			scannotify.SetError(nErrorCode);
    			scannotify.SetErrorString(strerror);
    		}
    	}else{
    		CSEvent apnotify = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
        	apnotify.SetFromJava();
        	apnotify.SetModule("smwifi");
        	apnotify.SetSourcingModule("smwifi");
        	apnotify.SetOriginalModule("smwifi");
        	apnotify.SetCommand("accesspointnotify");
        	apnotify.SetString("notifytype", strEvent);
        	apnotify.SetError(0);
        	
        	if(config != null){
        		
        		apnotify.SetString("notifytype", strEvent);
        		String ssid =config.SSID;
                        String bssid = config.BSSID;
                        if(ssid != null){
                          String quote = "\"";
                          // Only an SSID ending in a quote is changed, and then every quote in it
                          // is removed. For example, "\"Home\"" becomes Home.
                          if (ssid.endsWith(quote)) {
                            ssid = ssid.replaceAll("\"", "");
                            }
                                MNDLog.i("MNDLOG_JAVA_WIFI", "WIFI_MANAGER_MATCH:- SSID is " + ssid + " After Executing apnotify.SetString('ssid', wifiConfig.SSID)");
                       }else{
                           ssid = "";
                           MNDLog.i("MNDLOG_JAVA_WIFI", "WIFI_MANAGER ERROR - SSID is null");
                           // A null SSID is still sent, as an empty string carrying error 3202.
                           nErrorCode = 3202;
                           strerror = "wifimanager not reporting ssid";
                      }

                      // A null BSSID is sent as an empty string without an error code.
                      if(bssid == null){
                           bssid = "";
                      }
                      apnotify.SetString("ssid", ssid);
                      apnotify.SetString("bssid", bssid);
                      MNDLog.i("MNDLOG_JAVA_WIFI", "WIFI_MANAGER_MATCH:- BSSID is " + bssid + " After Executing apnotify.SetString('bssid', wifiConfig.BSSID)");
        		apnotify.SetString("rssi", "");
        		apnotify.SetString("security", "");
        		apnotify.SetError(nErrorCode);
        		apnotify.SetErrorString(strerror);
        	}else{
        		// A null config still sends an accesspointnotify, with error 1 and every field
        		// empty.
        		nErrorCode = 1;
        		strerror = "wifimanager reported  WifiConfiguration is null";
        		apnotify.SetError(nErrorCode);
        		apnotify.SetErrorString(strerror);
        		apnotify.SetString("ssid", "");
        		apnotify.SetString("bssid", "");
        		apnotify.SetString("rssi", "");
        		apnotify.SetString("security", "");
        	}

            MNDLog.i("MNDLOG_JAVA_WIFI", "WIFI_MANAGER - WIFI_MANAGER_SEND executing send event");
            MNDLog.i("MNDLOG_JAVA_WIFI","[MNDPM][SMEVENT][CreateAndSendWifiManagerEvent] Executing SendEvent for command = " + apnotify.GetCommand());
            SendEvent(apnotify);
            MNDLog.i("MNDLOG_JAVA_WIFI", "WIFI_MANAGER - WIFI_MANAGER_SEND completed");
    	}
    	// Only error paths set a positive code, so this logs just failures.
    	if(  nErrorCode > 0 ){
    		MNDLog.i("MNDLOG_JAVA_WIFI", "WIFI_MANAGER:- Error reported from wifimanager for thirdparty interfacing event ( " +  strEvent +") Error code = " + nErrorCode + " Error String = " + strerror);
    	}
    }
    
    private WifiConfiguration FindByNetworkIdFromWifiManager(int network_id, WifiManager wifimanager){
    	MNDLog.i("MNDLOG_JAVA_WIFI", "WIFI_MANAGER:- " + "Handling Search Request " + "for network_id " +  network_id + " In FindByNetworkIdFromWifiManager");
    	// This method never returns null. When nothing matches, the result has networkId -1 and an
    	// empty SSID and BSSID.
    	WifiConfiguration wifiConfigforrportednetwork = new WifiConfiguration();
    	wifiConfigforrportednetwork.BSSID = "";
    	wifiConfigforrportednetwork.SSID = "";
    	wifiConfigforrportednetwork.networkId = -1;
    	Boolean bfound = false;
    	// A network_id of -1 skips the search entirely.
    	if((network_id != -1) && (wifimanager != null)){
                List<WifiConfiguration> listwificonfiguration = null;
    		listwificonfiguration = getConfiguredNetworks(wifimanager);
                if(listwificonfiguration != null){
        		for(int i1=0;i1 < listwificonfiguration.size();i1++){
                		// The first configured network with this ID is used. Only its BSSID, SSID
                		// and networkId are copied into the result.
                		if( listwificonfiguration.get(i1).networkId ==  network_id) {
                     		wifiConfigforrportednetwork.BSSID = listwificonfiguration.get(i1).BSSID;
                 			wifiConfigforrportednetwork.SSID = listwificonfiguration.get(i1).SSID;
                 			wifiConfigforrportednetwork.networkId = listwificonfiguration.get(i1).networkId;
                 			bfound = true;
                     		MNDLog.i("MNDLOG_JAVA_WIFI","WIFI_MANAGER:- " + "Found the network for ID = " + network_id + " With " + " SSID = " + wifiConfigforrportednetwork.SSID + " And " + "BSSID = " + wifiConfigforrportednetwork.BSSID);
                     		break;
                 		 }
                  	}
                }
    	}
       if(!bfound){
    	   MNDLog.i("MNDLOG_JAVA_WIFI","WIFI_MANAGER:- " + "could not found the network for ID = " + network_id );
       }
    	return wifiConfigforrportednetwork;
    }
    
}// end of class WiFiEngine
