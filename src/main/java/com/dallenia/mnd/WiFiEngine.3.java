package com.dallenia.mnd;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import com.dallenia.nwd.common.BlacklistStruct;
import com.dallenia.nwd.common.NWDQoSMetricInfo;
import com.dallenia.nwd.common.NWDScanResult;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.common.WagType;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.ISEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler{

    /**
     * Lowercased once here so the device checks in require_WifiManager_reassociate_method match
     * regardless of case.
     */
    private final String sBrand = Build.BRAND.toLowerCase();
    private final String sModel = Build.MODEL.toLowerCase();

	private Boolean 				m_bWaitingForScan     = false;
	private Boolean 				m_bWaitingForAutoScan = false;

	private Boolean 				m_bAdaptorFSMInitialized     = false;

	// Available networks keyed by BSSID, and the BSSIDs seen for each SSID
	Map<String, NWDScanResult> m_BSSIDListMap = new HashMap<String, NWDScanResult>();
	Map<String, Collection<String>> m_SSIDBSSIDMap = new HashMap<String, Collection<String>> ();

	private Thread 							m_WifiScanRunnableThread;
	private WifiScanRunnable 				m_WifiScanRunnable;
	private Boolean 				m_bDeviceSelected;

	//Manual Connection support data members
	private String m_sLastConnectedSSID;
	private String m_sLastConnectedBSSID;
	private String m_sLastConnectCommandSSID;
	private String m_sLastConnectCommandBSSID;
	private Boolean m_bFirstScanCompleted;
	private Boolean m_bToggleRadioAfterDisconnect;
	private MNDService m_mndService;
	private boolean		m_bExternalConnectedOverride;
	private boolean		m_bExternalConnectedOverrideError73;
	private String		m_sExternallyAddedCurrentSSID;

	Map<String, Boolean> m_ExternallyConnectedProfile_map;

	Map<String, ISEvent> m_SetCarrierProfileMgmtWhenLocDisabled;

	Map<String, Boolean> 			m_wifi_alert_map; /** MAP: of app name and alert state (enabled/disabled)   */
	private int m_nSecondsNeededForCarrierAPAdd;
	private boolean m_bEnforceSecondsNeededForCarrierAPAdd;

	/** Android Key Store support  */
	private boolean                       m_bUseAndroidKeyStoreIfAvailable;

    private WAGSDKWrapper m_wagWrapper;

	private Boolean m_bCheckCaptivePortal;
	private WAGSDKReciever wagReciever;
	private NetWiseConstants.MobilityState m_lastMobilityState;
	Map<String, WiFiProfilePolicyData> m_mapNWDProfilesPolicyDataMap;
	private BlacklistEngine m_blacklistEngine;
	private boolean m_bNWDRequstToConnectInProgress;
	private boolean m_bNWDRequstToDisConnectInProgress;
	Boolean m_bPreConnectCredentialRequested;
	ISEvent m_Connectcommand;
	private boolean m_bHasActiveWWANData;
	private long m_Time_When_CHECK_CONNECTED_STATUS_Posted;
	private BSSItem m_BSSItem;
	private Map<String, TriggeredSSIDData> m_listProximityTriggerSSIDMap;
	private PhoneStateListener mPhoneListener;

	boolean shouldAndroidKeyStoreBeUsed() {
	    return m_bUseAndroidKeyStoreIfAvailable;
	}

	void handleActionRequestPolicySettings()
	{
		Intent intent = new Intent("com.dallenia.netwise.REQUEST_POLICY_SETTINGS_FOR_WIFI");
		// The delay extra is always present and is 0 when enforcement is off.
		if(m_bEnforceSecondsNeededForCarrierAPAdd)
		{
			intent.putExtra("com.dallenia.netwise.extra.DELAY_TO_ADD_POLICY_APs", m_nSecondsNeededForCarrierAPAdd);
		}
		else
		{
			intent.putExtra("com.dallenia.netwise.extra.DELAY_TO_ADD_POLICY_APs", 0);
		}
		intent.putExtra("magicword", "MAGIC_WORD_PLACEHOLDER");

		UtilityFuncs.SendBroadcast(m_service, intent);
	}

	public void MobilityStateChanged(NetWiseConstants.MobilityState mobilityState, Location location)
    {
        MNDLog.i("MNDLOG_JAVA_WIFI", "[filterssid] Rcvd MobilityStateChanged Callback . mobilityState = "+mobilityState.name());

		ArrayList<String> listFilterSSIDs = NWDSSIDScanListFilter.GetSSIDFilterList();

		if( null == listFilterSSIDs)
		{
			MNDLog.e("MNDLOG_JAVA_WIFI","[filterssid] listFilterSSIDs == null");

		}
		else 
		{
			// Only a switch to MOBILE acts. SSIDs blacklisted because the user removed a carrier
			// profile are whitelisted again, and two filter reasons are cleared. Any other state
			// is only logged.
			if (mobilityState == NetWiseConstants.MobilityState.MOBILE) {
				
				for(String ssid : listFilterSSIDs)
				{
					// The reason is matched by enum ordinal, so reordering
					// NWDQoSMetricResponseCode changes which entries match.
					BlacklistStruct blistdata = m_blacklistEngine.GetBlacklistDataMatchingAccessPointAndReason(
							ssid, NWDQoSMetricInfo.NWDQoSMetricResponseCode.RESPONSECODE_USER_REMOVED_CARRIER_PROFILE.ordinal());
					if(null != blistdata)
					{
						MNDLog.i("MNDLOG_JAVA_WIFI","[MND_6801][filterssid] WhiteListing SSID:"+blistdata.ssid);
						WhiteListProfile(blistdata.ssid, blistdata.bssid, blistdata.reason, false);
					}
				}

				MNDLog.i("MNDLOG_JAVA_WIFI","[filterssid] Clearing FILTER_REASON_NONE from all scan list filter entries");
				NWDSSIDScanListFilter.ClearMap(NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NONE);

				MNDLog.i("MNDLOG_JAVA_WIFI","[filterssid] Clearing FILTER_REASON_CONNECT_DISCONNECT_CYCLE from all scan list filter entries");
				NWDSSIDScanListFilter.ClearMap(NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_CONNECT_DISCONNECT_CYCLE);

			} else {

				MNDLog.i("MNDLOG_JAVA_WIFI","[filterssid] No Action as  incoming MobilityState is not MOBILE , but "+mobilityState.name());
			}

		}
        
        // The state is recorded even when the filter list is null or no action was taken.
        m_lastMobilityState = mobilityState;
    }

    public static void SendConnMOErrorResponse(MNDService service, String errorDesc, String errorCode)
    {
        final String TAG = "MNDLOG_JAVA_ConnMo_Tracking";
        MNDLog.i(TAG, "SendConnMOErrorResponse ENTER");
        // With no service, nothing is sent.
        if (service==null)
        {
            MNDLog.e(TAG, "SendConnMOErrorResponse EXIT since service == null");
        }
        else
        {
            if (errorDesc == null)
                errorDesc = "None";
            final String target_package = SMSIMNDApplication.getInstance().getString("dm_package_name");
            // A null or empty DM package name means nothing is sent.
            if(target_package!=null && target_package.length()>0)
            {
                MNDLog.i(TAG, "SendConnMOErrorResponse Posting com.dallenia.DM.intent.action.GENERIC_PLUGIN_ACTION");
                Intent in = new Intent("com.dallenia.DM.intent.action.GENERIC_PLUGIN_ACTION");
                in.putExtra("PluginAction", "WISPR_ERROR_ACTION");
                // An explicit component targets the broadcast at the receiver in the configured DM
                // package only.
                in.setComponent(new ComponentName(target_package,"com.dallenia.DM.Plugin.GenericReceiver"));
                in.putExtra("EXTRA_WISPR_ERROR_CODE", errorCode);
                in.putExtra("EXTRA_WISPR_DETAILED_ERROR", errorDesc);
                in.putExtra("EXTRA_WISPR_NODE_URI",
                        "/Conn/NAP/AutoAuthNAP/BearerParams/WLAN/Ext/DalleNia/claro.com.ar/UserIdentity");
                UtilityFuncs.SendBroadcast(service,in);
                MNDLog.i(TAG, "SendConnMOErrorResponse EXIT.Intent:" + in.toString());
            }
            else
            {
                MNDLog.e(TAG, "SendConnMOErrorResponse EXIT since target_package == null");
            }
        }
    }

    public WAGSDKWrapper GetWagWrapper() {
        return m_wagWrapper;
    }
	
    /**
     * Returns a tri-state value: TRUE for open, FALSE for secured, and null when no scan result
     * matches the SSID/BSSID. Callers must check for null before unboxing.
     */
    private Boolean CheckIfOpenNetworkBySSID( java.lang.String ssid, java.lang.String bssid ) {
      Boolean bRetVal = false;
      ScanResult scanresult = getScanResultObject( ssid, bssid, false );
      if( null!= scanresult ){
        bRetVal = CheckIfOpenNetwork( scanresult );
      } else {
        bRetVal = null;
      }
      return bRetVal;
    }

    /**
     * A network counts as open only if its capabilities contain none of "WEP", "PSK" or "EAP". For
     * example, "[WPA2-PSK-CCMP][ESS]" gives false and "[ESS]" gives true. The scan result and its
     * capabilities must be non-null.
     */
    private boolean CheckIfOpenNetwork(ScanResult scanResult) {
      String cap = scanResult.capabilities;
      String [] securityModes = { "WEP", "PSK", "EAP" };
      for (int i = securityModes.length - 1; i >= 0; i--) {
        if (cap.contains(securityModes[i])) {
          return false;
        }
      }
      return true;
    }

    // =========================================================================
    // StartAction
    // =========================================================================
    /**
     * Start of the wi-fi state model<br>
     * Resets the session state and registers the listeners.
     */
	@Override
	public void StartAction() {
		// StartAction and StopAction reset the same session fields, so a restart never inherits
		// state from the previous session.
		restoreDefaultStateForStatics();
		
        m_BSSItem.Clear();
        m_bRetryForceThroughputCheck = false;
        m_bExternalConnectedOverride = false;
        m_bExternalConnectedOverrideError73 = false;
        m_sExternallyAddedCurrentSSID = "";
        m_Time_When_CHECK_CONNECTED_STATUS_Posted = 0;
		SetHasActiveData(false);
		m_bHasActiveWWANData = false;
        MNDLog.i("MNDLOG_JAVA_WIFI","[PrintConfiguredNetworks][MND_8522] ENTER StartAction. m_bExternalConnectedOverride = " + m_bExternalConnectedOverride);

        // The captive portal flag is reset together with the pending message, so it never claims a
        // check that can no longer run.
        if (m_handler.hasMessages(113)) { // REDIRECT_CHECK_IN_PROGRESS
        	m_handler.removeMessages(113);
            m_bCheckCaptivePortal = false; //reset flag on removal
            MNDLog.i("MNDLOG_JAVA_WIFI","[MND_8326][COMCAST_KPI][CaptivePortal_Tracking]:- StartAction Removed REDIRECT_CHECK_IN_PROGRESS. m_bCheckCaptivePortal set to " + m_bCheckCaptivePortal);
        }

        if (m_handler.hasMessages(114)) // TRACK_PROFILE_ADDED_TO_CONFIG_STORE_EVENT
        {
            MNDLog.i("MNDLOG_JAVA_WIFI", "[StartAction] removing TRACK_PROFILE_ADDED_TO_CONFIG_STORE_EVENT");
        	m_handler.removeMessages(114);
        }
        m_bKPITimetologin_ReportedFortheSession = false;
        MNDLog.i("MNDLOG_JAVA_WIFI", "_USRPROFILESUPPORT:- Executing StartAction m_bAdaptorFSMInitialized = " + m_bAdaptorFSMInitialized);

        // Apps for which the Wi-Fi alert is enabled
        m_wifi_alert_map.put("com.google.android.youtube", true);
        m_wifi_alert_map.put("com.facebook.katana", true);
        m_wifi_alert_map.put("com.android.browser", true);

		m_bStopped = false;
	
			// Cell location updates are registered only when coarse location permission is
			// granted. StopAction unregisters with LISTEN_NONE either way.
			if(m_mndService.isCoarseLocationPermissionGranted())
			{
		UtilityFuncs.TMListen(m_context, mPhoneListener, PhoneStateListener.LISTEN_CELL_LOCATION);
			}

        // Set Wi-Fi Manager with this WiFiEngine instance
        WiFiManager.SetWifiEngine(this);

        wagReciever = new WAGSDKReciever(m_service, m_context, "WAG_SDK", EngineUtils(), this);

        m_listProximityTriggerSSIDMap.clear();

        // Initialize the SSID scan list filters
        NWDSSIDScanListFilter.getInstance();
		NWDSSIDScanListFilter.NWDSSIDScanListFilterTestCode();

	}

    // =========================================================================
    // StopAction
    // =========================================================================
    /**
     * End of the wi-fi state model<br>
     * Resets the session state, stops the scan thread and, in Active mode,
     * re-enables the profiles disabled by NWD.
     */
	@Override
	public void StopAction() {
		restoreDefaultStateForStatics();
		SystemActionListener.getInstance().unregisterHandler(m_handler);

        m_BSSItem.Clear();
        m_bRetryForceThroughputCheck = false;
        MNDLog.i("MNDLOG_JAVA_WIFI", "_USRPROFILESUPPORT:- Executing StopAction m_bAdaptorFSMInitialized = " + m_bAdaptorFSMInitialized);

        // Same pairing as in StartAction: dropping the pending redirect check also clears
        // m_bCheckCaptivePortal.
        if (m_handler.hasMessages(113)) { // REDIRECT_CHECK_IN_PROGRESS
        	m_handler.removeMessages(113);
            m_bCheckCaptivePortal = false; //reset flag on removal
            MNDLog.i("MNDLOG_JAVA_WIFI","[MND_8326][COMCAST_KPI][CaptivePortal_Tracking]:- StopAction Removed REDIRECT_CHECK_IN_PROGRESS. m_bCheckCaptivePortal set to " + m_bCheckCaptivePortal);
        }

        if (m_handler.hasMessages(114)) // TRACK_PROFILE_ADDED_TO_CONFIG_STORE_EVENT
        {
            MNDLog.i("MNDLOG_JAVA_WIFI", "[StopAction] removing TRACK_PROFILE_ADDED_TO_CONFIG_STORE_EVENT");
        	m_handler.removeMessages(114);
        }

		m_bStopped = true;
		m_bDeviceSelected = false;
		m_bFirstScanCompleted = false;
		m_bWaitingForAutoScan = false;
		m_bWaitingForScan = false;
		m_bToggleRadioAfterDisconnect = false;
		m_bNWDRequstToConnectInProgress = false;
		m_bNWDRequstToDisConnectInProgress = false;
		m_bPreConnectCredentialRequested = false;
		m_Connectcommand = null;
        m_bExternalConnectedOverride = false;
        m_bExternalConnectedOverrideError73 = false;
        m_sExternallyAddedCurrentSSID = "";
        m_Time_When_CHECK_CONNECTED_STATUS_Posted = 0;
		SetHasActiveData(false);
		m_bHasActiveWWANData = false;
        MNDLog.i("MNDLOG_JAVA_WIFI","[PrintConfiguredNetworks][MND_8522] ENTER StopAction. m_bExternalConnectedOverride = " + m_bExternalConnectedOverride);

		m_mapNWDProfilesPolicyDataMap.clear();
		m_loginStartTime = -1;
		MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_8326_Timetologin][StopAction] m_loginStartTime is " + m_loginStartTime);
		m_bForceKPIThroughputCheck = false;
		m_bPeriodicActiveThroughPutcheck = false;
		m_bKPITimetologin_ReportedFortheSession = false;

		if (m_SetCarrierProfileMgmtWhenLocDisabled != null)
		{
			m_SetCarrierProfileMgmtWhenLocDisabled.clear();
		}

		UtilityFuncs.TMListen(m_context, mPhoneListener, PhoneStateListener.LISTEN_NONE);

		MNDLog.v("MNDLOG_JAVA_WIFI", "_MND_2543_  StopAction: m_bWaitingForAutoScan set to " + m_bWaitingForAutoScan
				+ " m_bFirstScanCompleted set to " + m_bFirstScanCompleted);

		if (wagReciever != null)
		{
			wagReciever.Stop();
		}
		if (m_LatencyQoSMetricProviderV2 != null)
		{
			m_LatencyQoSMetricProviderV2.Stop(NWDQoSMetricInfo.NWDQoSMetricType.POST_CONNECT_LATENCY_RESPONSE);
		}

		WiFiManager.ClearWifiEngine();
		StopConnectionStatusPolling(true);

		MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM] StopAction: Executing Remove_ACTIVE_ANALYTICS_CHECK();");
		Remove_ACTIVE_ANALYTICS_CHECK();

		// Stop the scan thread: wait up to 30 x 100 ms, then join
		if (m_WifiScanRunnableThread != null)
		{
			if (m_WifiScanRunnableThread.isAlive())
			{
				m_WifiScanRunnable.SetFinished();
				int nRetry = 0;
				// Sleeps at most 30 times 100 ms (about 3 s) while the thread is still alive after
				// SetFinished().
				while (m_WifiScanRunnableThread.isAlive() && ++nRetry <= 30)
				{
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				try {
					// join() has no timeout, so StopAction returns only after the scan thread has
					// actually ended.
					m_WifiScanRunnableThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// The reference is dropped whether or not the thread was still alive.
			m_WifiScanRunnableThread = null;
		}

		m_BSSIDListMap.clear();
		m_SSIDBSSIDMap.clear();
		m_wifi_alert_map.clear();
		m_ExternallyConnectedProfile_map.clear();

		// Pending handler messages are dropped so none of them run after the engine has stopped.
		if (m_handler.hasMessages(7))
		{
			m_handler.removeMessages(7);
		}
		if (m_handler.hasMessages(16))
		{
			m_handler.removeMessages(16);
		}
		if (m_handler.hasMessages(15))
		{
			m_handler.removeMessages(15);
		}

		// Profile cleanup runs only in Active mode. The comparison ignores case, and
		// m_OperationMode must be non-null.
		if (m_OperationMode.compareToIgnoreCase("Active") == 0)
		{
			MNDLog.i("MNDLOG_JAVA_WIFI", "_USRPROFILESUPPORT:- re-enabling all configured networks");
			if (m_service != null)
			{
				WifiManager wifimanager = getWifiManager(m_service);
				if (wifimanager != null)
				{
					MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM]: Executing RemoveCarrierProfiile from StopAction");
					MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_1275] Executing RemoveCarrierProfiles SourceID 10");
					// With carrier profile management enabled and location services off,
					// configured carrier profiles are removed instead of going through
					// RemoveCarrierProfiles().
					if (enableCarrierProfileMgmtWhenLocDisabled() && isLocationServiceDisabled())
					{
						MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-453] NOTIFY_POST_WIFI_CREDENTIALS_REMOVED and LS is disabled. Executing RemoveConfiguredCarrierProfiles");
						RemoveConfiguredCarrierProfiles(false);
					}
					else
					{
						RemoveCarrierProfiles();
					}

					List<WifiConfiguration> networklist = getConfiguredNetworks(wifimanager);
					if (networklist != null)
					{
						for (int n = 0; n < networklist.size(); n++)
						{
							int nNetworkID = networklist.get(n).networkId;
							// Only profiles marked as disabled by NWD are re-enabled. A failure is
							// only logged, and the loop goes on with the next network.
							if (IsProfileDisabledByNWD(nNetworkID) && !enableNetwork(wifimanager, nNetworkID, false))
							{
								MNDLog.i("MNDLOG_JAVA_WIFI", "StopAction(), enablenetwork() failed for  SSID = " + networklist.get(n).SSID);
							}
						}
					}

					// Any result other than 1 triggers a reassociate or reconnect after the
					// profiles are re-enabled.
					if (IsConnected(Boolean.valueOf(true), m_service) != 1)
					{
						// Listed devices get reassociate(); all others get reconnect().
						if (require_WifiManager_reassociate_method())
						{
							MNDLog.v("MNDLOG_JAVA_WIFI", "[MND-8180] Executing reassociate");
							wifimanager.reassociate();
						}
						else
						{
							wifimanager.reconnect();
						}
					}
				}
			}
		}

		// Reset to empty strings, not null, so later comparisons on these fields need no null
		// checks.
		m_sLastConnectedSSID = "";
		m_sLastConnectedBSSID = "";
		m_sLastConnectCommandSSID = "";
		m_sLastConnectCommandBSSID = "";
		MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_2371][NWD_1766][STOP_ACTION] Resetting m_sLastConnectedSSID/m_sLastConnectedBSSID");

		// The Boingo WAG wrapper is shut down last. A failure is only logged and does not abort
		// the stop.
		if (!m_wagWrapper.Shutdown(WagType.WAG_TYPE_BOINGO))
		{
			MNDLog.e("MNDLOG_JAVA_WIFI", "WAG_SDK: Cannot Deinit Boingo WAG wrapper.");
		}
	}

	private boolean require_WifiManager_reassociate_method()
	{
		return require_WifiManager_reassociate_method(sBrand, sModel);
	}

	// Devices that need WifiManager.reassociate() instead of reconnect()
	public static boolean require_WifiManager_reassociate_method(String sBrand, String sModel)
	{
		// Matching uses substrings and is case-sensitive, so callers must pass lowercase brand and
		// model strings. && binds tighter than ||, so each brand is paired only with its own model
		// list. For example, ("samsung", "gt-p5210") gives true and ("google", "pixel 3") gives
		// false.
		return sBrand.contains("zte") && (sModel.contains("n9521") || sModel.contains("z988") || sModel.contains("z832")
				|| sModel.contains("z815") || sModel.contains("z956"))
				|| sBrand.contains("samsung") && sModel.contains("gt-p5210")
				|| sBrand.contains("google") && sModel.contains("nexus 6p")
				|| sBrand.contains("tcl") && (sModel.contains("5054o") || sModel.contains("alcatel_6055u")
				|| sModel.contains("alcate_5098o") || sModel.contains("alcate_4060o"));
	}
}
