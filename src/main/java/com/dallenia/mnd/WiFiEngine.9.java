package com.dallenia.mnd;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;
import com.dallenia.eulastamper.SmartOffloadFeatures;
import com.dallenia.eulastamper.SmartUtils;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler {

    /** Serializes calls into the WifiManager API. */
    private static final Object CONFIG_LOCK = new Object();
    
    private MNDService m_mndService;
    
    /**
     * Returns the live RSSI only when associated (network id not -1) and the value is valid. When
     * associated with an invalid value it returns RSSI_FROM_WIFIINFO. Otherwise it returns
     * NWD_DEFAULT_ERROR_RSSI.
     */
    private int GetRSSIFromConnectionInfo()
    {
        RSSIItem.DEFAULT_ERROR retRSSI = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI;

        WifiManager wifimanager = getWifiManager(m_service);
        if (wifimanager != null) {
            WifiInfo wi = getConnectionInfo(wifimanager);
            if ((wi != null) && (wi.getNetworkId() != -1))
            {
                MNDLog.d("MNDLOG_JAVA_WIFI", "GetRSSIFromConnectionInfo(): wi.getRSSI() = " + wi.getRssi());
                if (RSSIItem.isValidWLANRSSIValue(wi.getRssi())) {
                    return wi.getRssi();
                }
                else {
                    retRSSI = RSSIItem.DEFAULT_ERROR.RSSI_FROM_WIFIINFO;
                }
            }
        }

        MNDLog.d("MNDLOG_JAVA_WIFI", "GetRSSIFromConnectionInfo(): retRSSI = " + retRSSI.name());
        return retRSSI.value();
    }

    /**
     * Returns the RSSI for the given BSSID: from the connection info when connected to it,
     * otherwise from the last scan results.
     */
    private int GetRSSIForBSSID(String bssid)
    {

        int nRSSI;
        WifiManager wifimanager = getWifiManager(m_service);
        if (wifimanager != null) {
            WifiInfo wi = getConnectionInfo(wifimanager);
            if ((wi.getNetworkId() != -1) && (wi.getBSSID().contentEquals(bssid))) {
                MNDLog.d("MNDLOG_JAVA_WIFI", "GetRSSIForBSSID(" + bssid + "): wi.getRSSI() = " + wi.getRssi());
                if (RSSIItem.isValidWLANRSSIValue(wi.getRssi())) {
                    return wi.getRssi();
                }
            }
        }
        
        // Reached when not associated with this BSSID or when the live RSSI was invalid.
        nRSSI = GetLastScanResultRssiValue( bssid );

        MNDLog.d("MNDLOG_JAVA_WIFI", "GetRSSIForBSSID(" + bssid + "): nRSSI(from GetLastScanResultRssiValue) = " + nRSSI);

        if (!RSSIItem.isValidWLANRSSIValue(nRSSI))
        {
            // Only -1 from the scan lookup is remapped, to LOCATION_SERVICES_DISABLED when
            // scanning is disabled and to RSSI_NOT_OTA otherwise. Any other invalid value is
            // returned unchanged.
            if (nRSSI == -1) {
                nRSSI = RSSIItem.DEFAULT_ERROR.RSSI_NOT_OTA.value();
                if(isScanDisabled())
                    nRSSI = RSSIItem.DEFAULT_ERROR.LOCATION_SERVICES_DISABLED.value();
            }

            MNDLog.d("MNDLOG_JAVA_WIFI", "GetRSSIForBSSID(" + bssid + "): nRSSI = " + nRSSI);
        }

        return nRSSI;
    }

    /**
     * A reading is accepted only in the range 0..1000. Anything else becomes -1, for example 1200
     * gives -1.
     */
    private int GetCurrentLinkSpeed()
    {
        int nLinkSpeed = -1;

        WifiManager wifimanager = getWifiManager(m_service);
        if (wifimanager != null) {
            WifiInfo wi = getConnectionInfo(wifimanager);
            if (wi != null) {
                    if (wi.getNetworkId() >= 0)
                    {
                        nLinkSpeed = wi.getLinkSpeed();
                        MNDLog.w("MNDLOG_JAVA_WIFI", "[MNDPM][Track_LinkSpeed][WIFI_LINK_SPEED] wi.getLinkSpeed()=" + nLinkSpeed );
                        if( (nLinkSpeed > 1000) || (nLinkSpeed < 0) )
                        {
                            MNDLog.w("MNDLOG_JAVA_WIFI", "[MNDPM][WIFI_LINK_SPEED] nlinkspeed="+nLinkSpeed + " resetting to -1"); 
                            nLinkSpeed = -1;
                        }
                    }
                    else
                    {
                        MNDLog.w("MNDLOG_JAVA_WIFI", "[MNDPM][WIFI_LINK_SPEED] wi.getNetworkId() <= 0, resetting to -1");
                    }
            }
            else
            {
                MNDLog.w("MNDLOG_JAVA_WIFI", "[MNDPM][WIFI_LINK_SPEED] WifiInfo == null");
            }
        } else {
            MNDLog.w("MNDLOG_JAVA_WIFI", "[MNDPM][WIFI_LINK_SPEED] wifimanager == null");
        }
        // Fall back to the last tracked link speed
        if(nLinkSpeed <= 0)
        {
            if(m_LinkSpeedDataSet.size() > 0)
            {    
                long lLinkSpeed = m_LinkSpeedDataSet.get( m_LinkSpeedDataSet.size()-1 );
                nLinkSpeed = (int)lLinkSpeed;
                MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM][WIFI_LINK_SPEED] m_LinkSpeedDataSet[m_LinkSpeedDataSet.size()-1] = " + nLinkSpeed);
            }
            else
            {
                MNDLog.w("MNDLOG_JAVA_WIFI", "[MNDPM][WIFI_LINK_SPEED] m_LinkSpeedDataSet is empty"); 
            }
        }           
        return nLinkSpeed;
    }

    /**
     * Appends to the caller's builders, so they should be empty on entry. Both get "" when there
     * is no connection info.
     */
    private void getCurrentSsidAndBssid(Context context, StringBuilder ssid, StringBuilder bssid, final String source) {
        String sSSID = "";
        String sBSSID = "";

        WifiManager wifimanager = getWifiManager(context);
        if (wifimanager != null) {
            WifiInfo wi = getConnectionInfo(wifimanager);
            if (wi != null) {
                sSSID = wi.getSSID();
                if (isSSIDInvalid(sSSID))
                    sSSID = "";
                sBSSID = wi.getBSSID();
                if (sBSSID == null)
                    sBSSID = "";
            }
        }
        // Enclosing quotes are removed only after the validity check, so the check sees the raw
        // platform value.
        ssid.append(UtilityFuncs.removeEnclosingQuotes(sSSID));
        bssid.append(UtilityFuncs.removeEnclosingQuotes(sBSSID));
        MNDLog.v("MNDLOG_JAVA_WIFI", "getCurrentSsidAndBssid(" + source + "): BSSID= " + sBSSID + ", SSID= " + sSSID);
    }

    /**
     * The platform reports a quoted SSID for named networks. Null, "<unknown ssid>" and "0x" are
     * compared before unquoting and map to "".
     */
    public static String getCurrentSSID(Context context) {
        WifiManager wifimanager = getWifiManager(context);
        boolean bReturnEmptyString = false;
        String sSSID = "";
        if (wifimanager != null) {
            WifiInfo wi = getConnectionInfo(wifimanager);
            if (wi != null) {
                sSSID = wi.getSSID();
                if((sSSID == null) || (sSSID.compareTo("<unknown ssid>") == 0) ||(sSSID.compareTo("0x") == 0))
                {
                    bReturnEmptyString = true;
                }
            }
        }
        if(bReturnEmptyString == true)
            {
            	sSSID = "";
            }
        String sSSIDNoQuotes = UtilityFuncs.removeEnclosingQuotes(sSSID);
        MNDLog.v("MNDLOG_JAVA_WIFI", "getCurrentSSID(), retValue = " + sSSIDNoQuotes);
        return sSSIDNoQuotes;
    }
    
    /**
     * Returns -1 when no WifiManager or connection info is available. Otherwise it returns the
     * platform value, which is also -1 when not associated.
     */
    public static int getCurrentNetworkID(Context context) {
        int nRet = -1;
        WifiManager wifimanager = getWifiManager(context);
        if (wifimanager != null) {
            WifiInfo wi = getConnectionInfo(wifimanager);
            if (wi != null) {
            	nRet = wi.getNetworkId();
            }
        }
        return nRet;
    }
    
    /**
     * True only when a network id is reported and it is a key in the carrier profile map. A null
     * map counts as not connected.
     */
    private boolean IsCarrierNetworkConnected() {
    	boolean bCarrierNetworkConnected = false;
    	int nNetworkId = WiFiEngine.getCurrentNetworkID(m_service);
    	if (nNetworkId != -1)
    	{
    		Map<Integer, String> mapCarrierProfilesList = GetCarrierProfilesListFromWiFiConfigStore();
    		if ((mapCarrierProfilesList != null) && mapCarrierProfilesList.containsKey(nNetworkId))
    		{
    			bCarrierNetworkConnected = true;
    		}
    		else
    		{
    			bCarrierNetworkConnected = false;
    		}
    	}
    	return bCarrierNetworkConnected;
    }

   
    /**
     * ssid and bssid must be non-null. SSID is compared first, so when both differ the result is
     * SSID_MISMATCH.
     */
    public static QoSItem.CONNECTED_STATE GetNetworkConnectionState(Context context, String ssid,String bssid)
    {
        if(IsConnected(false, context) == 1)
        {
            final String sCurrentSSID = getCurrentSSID(context);
            final String sCurrentBSSID = getCurrentBSSID(context);
            if(ssid.equals(sCurrentSSID) && bssid.equals(sCurrentBSSID))
            {
                return QoSItem.CONNECTED_STATE.NETWORK_CONNECTED;
            }
            if(!ssid.equals(sCurrentSSID)){
                return QoSItem.CONNECTED_STATE.NETWORK_CONNECTED_SSID_MISMATCH;
            }
            if(!bssid.equals(sCurrentBSSID)){
                return QoSItem.CONNECTED_STATE.NETWORK_CONNECTED_BSSID_MISMATCH;
            }
        }
        return QoSItem.CONNECTED_STATE.NETWORK_DISCONNECTED;
    }
    
    /**
     * Configured networks are printed before and after the save inside the lock, so no other
     * WifiManager call under this lock runs between them.
     */
    public boolean saveConfiguration(WifiManager wifimanager) {
        MNDLog.v("MNDLOG_JAVA_WIFI", "[PrintConfiguredNetworks][wifimanager_api] ENTER saveConfiguration API");
        synchronized (CONFIG_LOCK) {
            MNDLog.v("MNDLOG_JAVA_WIFI", "[PrintConfiguredNetworks][wifimanager_api] Executing saveConfiguration API");
            PrintConfiguredNetworks("before saveConfiguration API executed ");
            boolean bRet = wifimanager.saveConfiguration();
            PrintConfiguredNetworks("after saveConfiguration API executed ");
            MNDLog.v("MNDLOG_JAVA_WIFI", "[PrintConfiguredNetworks][wifimanager_api] Executed  saveConfiguration API. bRet="
                             + bRet);

            return bRet;
        }
    }
    
    /**
     * With carrier profile management on and location disabled, removal is skipped and false
     * returned unless bRemoveAlways is set.
     */
    public boolean removeNetwork(WifiManager wifimanager, int nID, boolean bRemoveAlways) {
        boolean bRet = false;
        if(enableCarrierProfileMgmtWhenLocDisabled()){
            if(isLocationServiceDisabled() && (!bRemoveAlways))
            {
                MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-453] [PrintConfiguredNetworks][wifimanager_api] removeNetwork: Don't Remove: Location Service is disabled" );
                return bRet;
            }
        } 
        MNDLog.v("MNDLOG_JAVA_WIFI", "[PrintConfiguredNetworks][wifimanager_api] ENTER removeNetwork API for NetworkID = " + nID);
        synchronized (CONFIG_LOCK) {
            MNDLog.v("MNDLOG_JAVA_WIFI", "[PrintConfiguredNetworks][wifimanager_api] Executing removeNetwork API for NetworkID = " + nID);
            // obtain the network's SSID before removing the network
            String ssid = SmartUtils.getNetworkSSID(nID);
            bRet = wifimanager.removeNetwork(nID);
            MNDLog.v("MNDLOG_JAVA_WIFI", "[PrintConfiguredNetworks][wifimanager_api] Executed removeNetwork API for NetworkID = " + nID + ",bRet=" + bRet);
            // remove the SSID from the managed networks list
            if (bRet) {
                MNDLog.i("MNDLOG_JAVA_WIFI", "[PrintConfiguredNetworks][wifimanager_api] Executing removeNetwork API - removing managed offload network: "
                                         + ssid);
                // The managed-network list changes only when the platform removal succeeded.
                SmartOffloadFeatures.getInstance(m_context).removeManagedNetwork(ssid);
            }
            return bRet;
        }
    }
    
    /**
     * Unlike removeNetwork, there is no override for the location-disabled skip.
     */
    boolean disableNetwork(WifiManager wifimanager, int nID) {
        boolean bRet = false;
        if(enableCarrierProfileMgmtWhenLocDisabled()){
            if(isLocationServiceDisabled())
            {
                MNDLog.d("MNDLOG_JAVA_WIFI", "disableNetwork(), Location Services are disabled!");
                return bRet;
            }
        }
        // The SSID is used only for the log line.
        String ssid = GetSSIDFromNetworkID(nID);
        // disableNetwork
        synchronized (CONFIG_LOCK) {
            bRet = wifimanager.disableNetwork(nID);
            MNDLog.v("MNDLOG_JAVA_WIFI", "disableNetwork(), Status of disabling " + ssid + ": " + bRet);
            m_service.ToastMessage("disableNetwork for nID:" + nID + "", Toast.LENGTH_SHORT, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
        }
        // The profile is recorded as disabled only after a successful disable.
        if (bRet) {
            AddProfileToDisabledProfileList(nID);
        }
        return bRet;
    }
    
    /**
     * The network id from config is used only for logging. The platform result is returned as is,
     * with -1 meaning failure.
     */
    public int updateNetwork(WifiManager wifimanager, WifiConfiguration config  ) {
        int nID = -1;
        if(config != null)
        {
            nID = config.networkId;
        }
        MNDLog.v("MNDLOG_JAVA_WIFI", "[PrintConfiguredNetworks][wifimanager_api] ENTER updateNetwork API for NetworkID = " + nID);
        synchronized (CONFIG_LOCK) {
            MNDLog.v("MNDLOG_JAVA_WIFI", "[PrintConfiguredNetworks][wifimanager_api] Executing updateNetwork API for NetworkID = " + nID);
            int bRet = wifimanager.updateNetwork(config  );
            MNDLog.v("MNDLOG_JAVA_WIFI", "[PrintConfiguredNetworks][wifimanager_api] Executed updateNetwork API for NetworkID = " + nID + ",bRet=" + bRet);
            return bRet;
        }
    }
    /**
     * Returns true while less than DisableNetworkPeriod seconds have passed since the SSID was
     * last disabled. For example, a period of 300 means 300000 ms. A missing key reads as 0, so
     * the elapsed time is huge and the result is false. A stored time later than now gives a
     * negative difference and also returns true.
     */
    private boolean networkRecentlyDisabled(String ssid) {
        boolean ret = false;
        if (m_policySettingsEngine.captivePortalData.m_DisableNetworkOnFailure) {
            SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
            long currentTime = System.currentTimeMillis();
            // The key is per SSID, with non-word characters replaced, so it must be built the same
            // way wherever the time is stored.
            long lLastDisabledTime = prefs.getLong(new StringBuffer().append("disabled_network_time_").append(SmartUtils.SSIDReplaceNonWords(ssid)).toString(), 0L);
            // if we're in the disable period, return true
            if ((currentTime - lLastDisabledTime) < (m_policySettingsEngine.DisableNetworkPeriod * 1000L)) {
                ret = true;
                MNDLog.v("MNDLOG_JAVA_WIFI", "networkRecentlyDisabled returning true");
            }
        } else {
            MNDLog.v("MNDLOG_JAVA_WIFI", "networkRecentlyDisabled returning false as DisableNetworkOnFailure is disabled");
        }
        return ret;
    }

    /**
     * Enable a network
     */
    private boolean enableNetwork(WifiManager wifimanager, int nID, boolean bAttemptToConnect) {
        boolean bRet = false;
        
        // preflight permission check
        final UtilityFuncs util = UtilityFuncs.getInstance(m_context);
        if (!util.isPermissionGranted(Manifest.permission.CHANGE_WIFI_STATE)) {
            MNDLog.v("MNDLOG_JAVA_WIFI", "enableNetwork(), permission CHANGE_WIFI_STATE has NOT been granted.");
        } else {
            synchronized (CONFIG_LOCK) {
            	PrintConfiguredNetworks("before enableNetwork API executed for nID =  " + nID);
                bRet = wifimanager.enableNetwork(nID, bAttemptToConnect);
                m_service.ToastMessage("enableNetwork for nID:" + nID + ",bAttemptToConnect:" + bAttemptToConnect, Toast.LENGTH_SHORT, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
                MNDLog.v("MNDLOG_JAVA_WIFI", "enableNetwork(), enableNetwork(" + nID + "," + bAttemptToConnect + ") returned " + bRet);
            }
        }
        if (bRet) {
        	RemoveProfileFromDisabledProfileList(nID);				
		}

        // This runs outside the lock and even when the permission was missing.
        PrintConfiguredNetworks("after enableNetwork API executed for NetworkID =  " + nID);
        return bRet;
    }   

    /**
     * A return of -1 means failure. The SSID joins the managed-network list only when the add
     * succeeded.
     */
    public int addNetwork(WifiManager wifimanager ,WifiConfiguration config) {
        int nID = -1;
        int bRet = -1;
        if(config != null)
        {
            nID = config.networkId;
        }
        MNDLog.v("MNDLOG_JAVA_WIFI", "[PrintConfiguredNetworks][wifimanager_api] ENTER addNetwork API for NetworkID = " + nID);
        synchronized (CONFIG_LOCK) {
        		MNDLog.v("MNDLOG_JAVA_WIFI", "[PrintConfiguredNetworks][wifimanager_api] Executing addNetwork API for NetworkID = " + nID);
                PrintConfiguredNetworks("before addNetwork API executed for NetworkID =  " + nID);
                bRet = wifimanager.addNetwork(config);
                if(bRet != -1){
                	MNDLog.i("MNDLOG_JAVA_WIFI", "[PrintConfiguredNetworks][wifimanager_api] Executing addNetwork API - adding managed offload network: "
                             + config.SSID);
                	SmartOffloadFeatures.getInstance(m_context).addManagedNetwork(config.SSID);
                }
                PrintConfiguredNetworks("after addNetwork API executed for NetworkID =  " + nID);
		}
        MNDLog.v("MNDLOG_JAVA_WIFI", "[PrintConfiguredNetworks][wifimanager_api] Executed addNetwork API for NetworkID = " + nID + ",bRet=" + bRet);
        return bRet;
    }
    
    /**
     * Returns null when wifimanager is null or when the platform returns null, so callers must
     * handle null.
     */
    public List<WifiConfiguration> getConfiguredNetworks(WifiManager wifimanager) {
    	synchronized (CONFIG_LOCK) {
    		List<WifiConfiguration> res;
    		if (wifimanager == null)
    			res = null;
    		else
    		{
    			res = wifimanager.getConfiguredNetworks();
                if (res == null)
                    MNDLog.e("MNDLOG_JAVA_WIFI", "[MND_7874][getConfiguredNetworks][wifimanager_api] returns => null");
    		}
    		return res;
    	}
    }

    /**
     * Without coarse location permission an empty list is returned, indistinguishable from "no
     * networks seen". The platform call itself may still yield null.
     */
    public List<ScanResult> getScanResults(WifiManager wifimanager) {
        synchronized (CONFIG_LOCK) {
            final List<ScanResult> scanResults;
            if (m_mndService.isCoarseLocationPermissionGranted()) {
                scanResults = wifimanager.getScanResults();
                if (scanResults == null) {
                    MNDLog.e("MNDLOG_JAVA_WIFI", "[MND_7874][getScanResults][wifimanager_api] returns => null");
                }
            } else {
                scanResults = new ArrayList<ScanResult>();
            }
            return scanResults;
        }
    }

    /**
     * wifimanager must be non-null. The result may be null and is only logged here.
     */
    public static WifiInfo getConnectionInfo(WifiManager wifimanager) {
    	synchronized (CONFIG_LOCK) {
            WifiInfo info = wifimanager.getConnectionInfo();
            if (info == null)
                MNDLog.e("MNDLOG_JAVA_WIFI", "[MND_7874][getConnectionInfo][wifimanager_api] returns => null");
            return info;
    	}
    }
    
    public int getWifiState(WifiManager wifimanager) {
        synchronized (CONFIG_LOCK) {
            return wifimanager.getWifiState();
        }
    }
    
    public boolean startScan(WifiManager wifimanager) {
        boolean bVal = false;

        // preflight permission check
        final UtilityFuncs util = UtilityFuncs.getInstance(m_context);
        if (!util.isPermissionGranted(Manifest.permission.CHANGE_WIFI_STATE)) {
            MNDLog.w("MNDLOG_JAVA_WIFI", "startScan(), permission CHANGE_WIFI_STATE has NOT been granted.");
        } else {
            synchronized (CONFIG_LOCK) {
                bVal = wifimanager.startScan();
                if (!bVal) {
                    MNDLog.e("MNDLOG_JAVA_WIFI", "startScan(), 'wifimanager.startScan' returns => false");
                }
            }
        }
        return bVal;
    }

    // //////////////////////////////////////////////////////////////////////
    // Networking
    // //////////////////////////////////////////////////////////////////////

    public static boolean isConnectedOrConnecting(DetailedState ds) {
        return isConnected(ds) || isConnecting(ds);
    }

    /**
     * VERIFYING_POOR_LINK counts as connected only from API 16 and CAPTIVE_PORTAL_CHECK only from
     * API 17. The SDK gates keep older platforms from touching enum constants they lack, which
     * would fail at runtime.
     */
    public static boolean isConnected(DetailedState ds) {
    	boolean z = (ds == DetailedState.CONNECTED);
        final int thisBuild = Build.VERSION.SDK_INT;
    	if (!z && (thisBuild >= Build.VERSION_CODES.JELLY_BEAN))
    	{
    	    z = (ds == DetailedState.VERIFYING_POOR_LINK);
    		if (!z && (thisBuild >= Build.VERSION_CODES.JELLY_BEAN_MR1))
    		{
                z = (ds == DetailedState.CAPTIVE_PORTAL_CHECK);     
    		}
    	}
        return z;
    }

    public static boolean isConnecting(DetailedState ds) {
        return (ds == DetailedState.AUTHENTICATING || ds == DetailedState.CONNECTING || ds == DetailedState.OBTAINING_IPADDR);
    }

    /**
     * DISCONNECTING is deliberately left out of isDisconnected and only counts here.
     */
    public static boolean isDisconnectedOrDisconnecting(DetailedState ds) {
        return isDisconnected(ds) || ds == DetailedState.DISCONNECTING;
    }

    /**
     * SCANNING, IDLE and BLOCKED count as disconnected. A state in none of these sets, such as
     * SUSPENDED, makes every helper here return false.
     */
    public static boolean isDisconnected(DetailedState ds) {
        return (ds == DetailedState.DISCONNECTED || ds == DetailedState.FAILED
                || ds == DetailedState.IDLE || ds == DetailedState.SCANNING || ds == DetailedState.BLOCKED);
    }

    /**
     * Uses the application context. A null context yields null.
     */
    private static WifiManager getWifiManager(Context context) {
        synchronized (CONFIG_LOCK) {
            WifiManager wifimanager = null;
            if (context != null) {
                wifimanager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            }
            return wifimanager;
        }
    }
    
      
    /**
     * Never returns null, since empty or missing becomes "". Quotes are not stripped here.
     */
    public static String getCurrentBSSID(Context context) {
        WifiManager wifimanager = getWifiManager(context);
        String sBSSID = null;
        if (wifimanager != null) {
            WifiInfo wi = getConnectionInfo(wifimanager);
            if (wi != null)
            	sBSSID = wi.getBSSID();
        }
        if (TextUtils.isEmpty(sBSSID))
        	sBSSID = "";
        return sBSSID;
    }

    
    /**
     * Logs only when a BSSID is known.
     */
    private void PrintBSSID_SSID_FOR_Tracking_Mesh_networks(final String Source)
    {
        Context curContext = m_service.getApplicationContext();
        final String sBSSID = getCurrentBSSID(curContext);
        final String sSSID = getCurrentSSID(curContext); 
        if((sBSSID.length() > 0))
            MNDLog.v("MNDLOG_JAVA_WIFI", "[Mesh_Tracking for + " + Source + "]: BSSID = " + sBSSID + " SSID = " + sSSID);
    }
       
    /**
     * Any status outside CURRENT, DISABLED and ENABLED maps to "UNKNOWN".
     */
    String ProfileStatusValueToString(int nstatus)
    {
      String sProfileStatus = "UNKNOWN";
      switch(nstatus)
      {
          case WifiConfiguration.Status.CURRENT:
              sProfileStatus = "CURRENT";
              break;
          case WifiConfiguration.Status.DISABLED:
              sProfileStatus = "DISABLED";
              break;
          case WifiConfiguration.Status.ENABLED:
              sProfileStatus = "ENABLED";
              break;
          default:
              sProfileStatus = "UNKNOWN";  
      }
      return sProfileStatus;              
    }
}
