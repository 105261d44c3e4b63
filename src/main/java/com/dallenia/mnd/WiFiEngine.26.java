package com.dallenia.mnd;
import android.content.ComponentName;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.text.TextUtils;
import com.dallenia.analytics.Data.RSSIHistogram;
import com.dallenia.eulastamper.SmartOffloadFeatures;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WiFiEngine extends ConnectivityEngine implements
		HttpRedirectChecker.ResultHandler {
	
    /**
     * Kept in step with m_lastAssociatedSSID and m_lastAssociatedBSSID; power status sets all four
     * together.
     */
    private String m_sLastConnectedSSID;
    private String m_sLastConnectedBSSID;

	public void OnCommand_getpowerstatus(ISEvent command, ISEvent response) {

		// Defaults reported unless WiFi is enabled.
		response.SetInt("powerstate", 0);
		response.SetInt("radiostate", 0);
		response.SetBool("isconnected", false);
		// Prefers the service context and falls back to m_context when the service is null.
		WifiManager wifimanager;

		// wifimanager instance
		if (m_service != null)
			wifimanager = getWifiManager(m_service);
		else
			wifimanager = getWifiManager(m_context);

		// check wifi status
		int wifistatus = getWifiState(wifimanager);

		//print all configured networks
		PrintConfiguredNetworks("OnCommand_getpowerstatus");

		// DISABLED, DISABLING and ENABLING all mark the device not enabled and end the inherited
		// session. Only ENABLED changes the response defaults.
		switch (wifistatus) {
		case WifiManager.WIFI_STATE_DISABLED:
			m_bDeviceEnabled = false;
			m_radioPolicyEngine.UpdateRadioState(RADIO_STATE.DISABLED, 1);
			m_dataDownloadPolicyEngine.UpdateRadioState(RADIO_STATE.DISABLED,
					1);
			m_wifiPromotionPolicyEngine.UpdateRadioState(RADIO_STATE.DISABLED,
					1);
			m_wifiProximityManager.UpdateRadioState(RADIO_STATE.DISABLED, 1);

			// if wifi state is 'disabled', currently inherited session should end
			removePersistedConnectionSession();
			MNDLog.v("MNDLOG_JAVA_WIFI","TRACKRADIO: OnCommand_getpowerstatus, WIFI_STATE_DISABLED");
			break;

		case WifiManager.WIFI_STATE_DISABLING:
			m_bDeviceEnabled = false;
			m_radioPolicyEngine.UpdateRadioState(RADIO_STATE.DISABLING, 1);
			m_dataDownloadPolicyEngine.UpdateRadioState(RADIO_STATE.DISABLING,
					1);
			m_wifiPromotionPolicyEngine
					.UpdateRadioState(RADIO_STATE.DISABLING, 1);
			m_wifiProximityManager.UpdateRadioState(RADIO_STATE.DISABLING, 1);

			// if wifi state is 'disabling', currently inherited session should end
			removePersistedConnectionSession();
			MNDLog.v("MNDLOG_JAVA_WIFI","TRACKRADIO: OnCommand_getpowerstatus, WIFI_STATE_DISABLING");
			break;

		case WifiManager.WIFI_STATE_ENABLING:
			m_bDeviceEnabled = false;
			m_radioPolicyEngine.UpdateRadioState(RADIO_STATE.ENABLING, 1);
			m_dataDownloadPolicyEngine.UpdateRadioState(RADIO_STATE.ENABLING, 1);
			m_wifiPromotionPolicyEngine.UpdateRadioState(
					RADIO_STATE.ENABLING, 1);
			m_wifiProximityManager.UpdateRadioState(RADIO_STATE.ENABLING, 1);
			
			// if wifi state is 'enabling',  currently inherited session should end
			removePersistedConnectionSession();
			MNDLog.v("MNDLOG_JAVA_WIFI","TRACKRADIO: OnCommand_getpowerstatus, WIFI_STATE_ENABLING");
			break;

		case WifiManager.WIFI_STATE_ENABLED:
			response.SetInt("powerstate", 1);
			response.SetInt("radiostate", 1);

			// Check if wifi is associated to wireless network
			WifiInfo wi = getConnectionInfo(wifimanager);
			// Associated means a real network id (not -1) and a COMPLETED supplicant handshake.
			// Any other enabled state drops the persisted inherited session.
			if(wi != null && (wi.getNetworkId() != -1) && wi.getSupplicantState() == SupplicantState.COMPLETED){
			
			// Is connected.
			if (0 >= m_ExternallyConnectedTime) {
				// Set only while zero or negative, so repeated polls keep the first time the
				// connection was seen.
				m_ExternallyConnectedTime = System.currentTimeMillis();
				MNDLog.i(
						"MNDLOG_JAVA_WIFI",
						"[MNDPM][MND_8142][OnCommand_getpowerstatus::WIFI_STATE_ENABLED]"
								+ " m_ExternallyConnectedTime = " + m_ExternallyConnectedTime);
			}

				// Filled only once, because the static field is shared across instances and kept
				// until reset elsewhere.
				if (m_lastReportedNetworkInfo == null) {

					m_lastReportedNetworkInfo = UtilityFuncs.GetActiveNetworkInfo(m_context);
					MNDLog.v("MNDLOG_JAVA_WIFI", "OnCommand_getpowerstatus(): " + m_lastReportedNetworkInfo);					

				}

				// Add channel frequency to getpowerstate reply
				response.SetBool("isconnected", true);
				response.SetInt("channelFrequency", getConnectedChannelFrequency());
				response.SetString("localIPaddress", getLocalIpAddress());
				response.SetBool("isWWANConnected", WWANEngine.IsNetworkConnected(m_context));
				
				//On receipt of getpowerstatus, corresponding isconnected response
				//will have an additional field indicating the smartoffload status.
				int prevOffload = SmartOffloadFeatures.getInstance(m_context).getOffloaded();
				response.SetInt("offloaded",prevOffload);
												
				//Update state of corresponding WiFi configuration
				WifiConfiguration currentWifiConfiguration = GetCurrentWifiConfiguration();
				
				// Without a matching configuration, the credential is looked up by SSID instead. A
				// negative id means no instance was found.
				if(currentWifiConfiguration != null) {
					
					{
						P2MSDK_wrapper.getInstance().updateCredentialStatus(currentWifiConfiguration, P2MSDK_wrapper.CREDENTIAL_STATUS.PASSED);
						
						// Add profiletype to getpowerstatus reply
						int nProfileType = GetUserProfileType(currentWifiConfiguration);
						MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1073][OnCommand_getpowerstatus::WIFI_STATE_ENABLED] Setting profile type: " + nProfileType);
						response.SetInt("profiletype", nProfileType);	
					}
				}
				
				else{
					
					MNDLog.w("MNDLOG_JAVA_WIFI", "[HandlePostSendEvent] GetCurrentWifiConfiguration() returned null");
					
					int nID = P2MSDK_wrapper.getInstance().SSIDToInstanceID(wi.getSSID());
					
					if(nID >= 0)
					{
						P2MSDK_wrapper.getInstance().updateCredentialStatus(nID, P2MSDK_wrapper.CREDENTIAL_STATUS.PASSED);
					}
					
					else{
						MNDLog.w("MNDLOG_JAVA_WIFI", "[OnCommand_getpowerstatus] SSIDToInstanceID Failed.  nID = " + nID);
					}
				}
				
				m_radioPolicyEngine.UpdateNetworkState(NetworkInfo.State.CONNECTED, 1);
				m_dataDownloadPolicyEngine.UpdateNetworkState(NetworkInfo.State.CONNECTED, 1);
				m_wifiPromotionPolicyEngine.UpdateNetworkState(NetworkInfo.State.CONNECTED, 1);
				m_wifiProximityManager.UpdateNetworkState(NetworkInfo.State.CONNECTED, 1);

				m_qosMetricEngine.UpdateNetworkState(NetworkInfo.State.CONNECTED, 1);
				
				m_DataRateStateManager.UpdateNetworkState(NetworkInfo.State.CONNECTED, 1);
				
				String csSSID = getCurrentSSID(m_service.getApplicationContext());
				String csBSSID = wi.getBSSID();
				
				// An empty SSID is reported as "Unknown".
				if (csSSID.length() > 0)
					response.SetString("ssid", csSSID);
				else
					response.SetString("ssid", "Unknown");
				if (csBSSID != null)
					response.SetString("bssid", csBSSID);
				else {
					// A null BSSID is stored as "" in the last-connected fields but reported as
					// "Unknown" in the response.
					csBSSID = "";
					response.SetString("bssid", "Unknown");
				}
				m_sLastConnectedSSID = csSSID;
				m_lastAssociatedSSID = csSSID;
				m_sLastConnectedBSSID = csBSSID;
				m_lastAssociatedBSSID = csBSSID;
				
				MNDLog.w("MNDLOG_JAVA_WIFI", "[NWD_2371][NWD_1826][NWD_1766][OnCommand_getpowerstatus] Setting last connected/associated SSID/BSSID values"
						+ ", m_sLastConnectedSSID/m_lastAssociatedSSID: " + csSSID
						+", m_sLastConnectedBSSID/m_lastAssociatedBSSID: " + csBSSID);
				
				// The response must be a CSEvent, or this cast throws ClassCastException.
				addSecurityAttributesToEvent((CSEvent) response, csSSID);		
				MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_3111] after addSecurityAttributesToEvent()");

				// Determine the profiletype (carrier/user)
				int nProfiletype = NetWiseConstants.ProfileType.UNKNOWN_PROFILE_TYPE.ordinal();
		
				// Precedence is carrier list, then carrier shared preferences, then user profiles.
				// When none match, UNKNOWN_PROFILE_TYPE is reported.
				if(IsCarrierNetwork(csSSID))
				{
					MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_2137] isCarrierNetwork(" + csSSID + "): " + "true");
					nProfiletype = NetWiseConstants.ProfileType.CARRIER_PROFILE.ordinal();
	
				}
				else if(IsCarrierNetworkSharedPreferences(csSSID))
				{
					MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_2137] isCarrierNetworkSharedPreference(" + csSSID + "): " + "true");
					nProfiletype = NetWiseConstants.ProfileType.CARRIER_PROFILE.ordinal();
				}
				else if(IsUserProfileModeEnabled() == true)
				{
					// User profiles are looked up by the quoted SSID
					String ssidtofind = "\"" + csSSID + "\"";
					if(IsUserProfile(ssidtofind)) {
						
						NetWiseConstants.ProfileType.USER_PROFILE.ordinal();
						
						WifiConfiguration user_Profile = FindBySSIDFromUserProfileMap(ssidtofind, WifiConfigurationManager.getInstance().getConfiguredNetworks(true));
						nProfiletype = GetUserProfileType(user_Profile);
					}
				}
				
				MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_2137] profileType(" + csSSID + ") = " + nProfiletype);
			// This sets profiletype a second time for the connected case, after the value taken
			// from the current configuration.
			response.SetInt("profiletype", nProfiletype);
					
			// add rssi end of getpowerstate event
			List<ScanResult> networklist = getScanResults(wifimanager);
			if(networklist!=null) {
				// If we are connected to SSID then add security/encryption info here.
				ScanResult scanResult;
				
				int nRSSI = 0;
				// Both SSID and BSSID must match. The first match wins, and if nothing matches, no
				// rssi or security field is added.
				for (int i = 0; i < networklist.size(); i++) {
					if (csSSID.length() > 0
							&& networklist.get(i).SSID.equals(csSSID)) {						
						// Match the BSSID too, since the SSID may not be unique
						if (networklist.get(i).BSSID.equals(wi.getBSSID())) {

							//add security protocol/encryption to getpowerstatus event
							response.SetString("security", networklist.get(i).capabilities);
							scanResult = networklist.get(i);
							// RSSI comes from GetRSSIForBSSID rather than the scan entry's level.
							// Every reported value is also added to the histogram.
							nRSSI = GetRSSIForBSSID(scanResult.BSSID);
							// Add RSSI to getpowerstatus event
							response.SetString("rssi", Integer.toString(nRSSI));
							m_RssiHistogram.AddRssi(nRSSI);
							MNDLog.d("MNDLOG_JAVA_WIFI", "[Inherited_Connection][NWD_2164][NWD_2166]"
									+ " BSSID = " + networklist.get(i).BSSID + " ... RSSI = " + nRSSI);
							break;
						}
					}
				}
			}
			// Populate BSS information and send it, unless already queued
			if(!m_handler.hasMessages(120))
			{
				MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_7507][NWD_557] connectionnotify Executing PopulateBSSAndSendEvent for powerstatus");
				Message msg = Message.obtain();
				msg.what = 120;
				msg.arg1 = 1;
				m_handler.sendMessageDelayed(msg, 5L);
			}
			
			} else {
				
				//remove db entry of inherited connection
				removePersistedConnectionSession();
			}
			
			// Radio ENABLED is reported whether or not the device is associated.
			m_bDeviceEnabled = true;
			m_radioPolicyEngine.UpdateRadioState(RADIO_STATE.ENABLED, 1);
			m_dataDownloadPolicyEngine.UpdateRadioState(RADIO_STATE.ENABLED, 1);
			m_wifiPromotionPolicyEngine.UpdateRadioState(RADIO_STATE.ENABLED,
					1);
			m_wifiProximityManager.UpdateRadioState(RADIO_STATE.ENABLED, 1);
			// 30 seconds is passed as 30000 ms.
			if (ShouldUserProfilesBePermanentlyDisabled())
			{
				DisableAndEnableAllUserProfiles((int) (TimeUnit.SECONDS.toMillis(30)));
			}
			MNDLog.v("MNDLOG_JAVA_WIFI","TRACKRADIO: OnCommand_getpowerstatus, WIFI_STATE_ENABLED");
			break;

		// Any other state, such as unknown, leaves the response defaults, m_bDeviceEnabled and the
		// engines untouched.
		default:
			break;
		}
	}


	public void OnCommand_filterssid(ISEvent command, ISEvent response)
	{
		Boolean bGenerateNEtworkRemovedEvent = false;
		
		// Requests from MNDUIMonitor also generate a network-removed event
		MNDLog.i("MNDLOG_JAVA_WIFI", "[filterssid] WISPR_Credential_tracking:[MNDPM][OnCommand_filter_ssid]");
		String csFilterSSID = command.GetString("ssid");
		// The source module match is case-insensitive.
		if (command.GetSourcingModule().compareToIgnoreCase("MNDUIMonitor") == 0)
			bGenerateNEtworkRemovedEvent = true;
		
		FilterSSIDFromScan(csFilterSSID,
				bGenerateNEtworkRemovedEvent,
				NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NONE);
	}
	public void OnCommand_checkcaptiveportal(ISEvent command, ISEvent response)
	{
		PrintConfiguredNetworks("OnCommand_checkcaptiveportal");
		String ssid = command.GetString("ssid");
		String bssid = command.GetString("bssid");
		MNDLog.i("MNDLOG_JAVA_WIFI","[MND_8326][CARRIER_KPI]CaptivePortal_Tracking:- [OnCommand_checkcaptiveportal] ENTER:-  SSID: "+ssid
				+", BSSID: "+bssid);
		
		WifiManager wifimanager;
		// Unlike power status, this uses only the service context.
		wifimanager = getWifiManager(m_service);
		if(wifimanager == null)
		{
			MNDLog.w("MNDLOG_JAVA_WIFI","[MND_8326][CARRIER_KPI]CaptivePortal_Tracking:- [OnCommand_checkcaptiveportal] WifiManager == null");
			return;
		}		
		
		WifiInfo wi = getConnectionInfo(wifimanager);
		if(wi == null){
			MNDLog.w("MNDLOG_JAVA_WIFI","[MND_8326][CARRIER_KPI]CaptivePortal_Tracking:- [OnCommand_checkcaptiveportal] WifiInfo == null");
			return;
		}
		
		String csSSID = getCurrentSSID(m_service.getApplicationContext());
		String csBSSID = wi.getBSSID();
		
		if(csBSSID == null) 
			csBSSID = "";

		MNDLog.i("MNDLOG_JAVA_WIFI","[MND_8326][CARRIER_KPI]CaptivePortal_Tracking:- [OnCommand_checkcaptiveportal] Connection info:- SSID: "+((csSSID == null) ? "null" : csSSID )
				+", BSSID: "+((csBSSID == null) ? "null" : csBSSID));
		
		// Both values are required, and an SSID mismatch below also aborts without requesting a
		// check.
		if(TextUtils.isEmpty(ssid) || TextUtils.isEmpty(bssid) ){
			MNDLog.e("MNDLOG_JAVA_WIFI", "OnCommand_checkcaptiveportal(), SSID or BSSID is empty. Aborting");
			return;
		}
		
		if(!TextUtils.equals(ssid, csSSID))
		{
			MNDLog.e("MNDLOG_JAVA_WIFI", "OnCommand_checkcaptiveportal(), SSID does not match. (ssid="+ssid+", cSsid="+csSSID+") Aborting");
			return;
		}
		
		// A BSSID mismatch only warns, so the check still runs when the device is on another
		// access point of the same SSID.
		if(!TextUtils.equals(bssid, csBSSID))
		{
			MNDLog.w("MNDLOG_JAVA_WIFI", "OnCommand_checkcaptiveportal(), BSSID does not match. Continuing");
		}
		
		//Request a captive portal check
		m_bCheckCaptivePortal = true;
		MNDLog.i("MNDLOG_JAVA_WIFI","[MND_8326][CARRIER_KPI]CaptivePortal_Tracking:- [OnCommand_checkcaptiveportal] m_bCheckCaptivePortal set to "+m_bCheckCaptivePortal);
		// Source id 0 with a 100 ms delay.
		SendRedirectPortalMessage(0, 100);
	}
	private void SendRedirectPortalMessage(int nSourceID, int nDelayMillis){
		MNDLog.i("MNDLOG_JAVA_WIFI","CaptivePortal_Tracking:- [OnCommand_checkcaptiveportal]  Posting CHECK_REDIRECT_PORTAL");
		m_bCheckCaptivePortal = true;
		MNDLog.i("MNDLOG_JAVA_WIFI","[MND_8326] CaptivePortal_Tracking:- [OnCommand_checkcaptiveportal]  Posting CHECK_REDIRECT_PORTAL.m_bCheckCaptivePortal set to "+m_bCheckCaptivePortal);
		// If a message already in the queue. remove it and add the currently posted message.
		m_handler.removeMessages(101);
		Message msg= Message.obtain();
		msg.what=101;
		msg.arg1= nSourceID;
		m_handler.sendMessageDelayed(msg, nDelayMillis);
	}
	
	public void OnCommand_wififailurealert(ISEvent command, ISEvent response) {
		String ssid = command.GetString("ssid");
		String bssid = command.GetString("bssid");
		String message = command.GetString("messageText");
		String dismiss = command.GetString("dismissText");

		// Only ssid and bssid are required. The message and dismiss texts are passed through even
		// when null.
		if (ssid != null && bssid != null) {
			MNDLog.v("MNDLOG_JAVA_WIFI", "[OnCommand_wififailurealert] ssid: " + ssid + ", bssid: " + bssid +
					", message: " + message + ", dismissText: " + dismiss);

			Intent failureDialogIntent = new Intent(m_service, WiFiFailureAlert.class);
			failureDialogIntent.setComponent(new ComponentName(m_service.getPackageName(),
					"com.dallenia.mnd.WiFiFailureAlert"));
			failureDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			failureDialogIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			failureDialogIntent.putExtra("ssid", ssid);
			failureDialogIntent.putExtra("bssid", bssid);
			failureDialogIntent.putExtra("messageText", message);
			failureDialogIntent.putExtra("dismissText", dismiss);

			// The dialog is shown only with the screen on and no camera, call or map app active.
			// Otherwise the intent is held, and a later alert replaces an earlier held one.
			if (IsScreenOn() &&
				!ApplicationMonitor.isActiveWithCameraOrPhoneCallOrGoogleMap(m_context)) {
				MNDLog.d("MNDLOG_JAVA_WIFI", "[OnCommand_wififailurealert] Starting dialog activity");
				synchronized (m_failureDialogIntentLock) {
					// Clears any held intent so an older pending dialog is not shown after this
					// one.
					m_failureDialogIntent = null;
				}
				// Start the dialog activity
				UtilityFuncs.StartActivity(m_service, failureDialogIntent);
			}
			else {
				MNDLog.d("MNDLOG_JAVA_WIFI", "[OnCommand_wififailurealert] Screen is OFF or media recording device is busy, dialog is on hold");
				// Hold the dialog intent until it can be shown
				synchronized (m_failureDialogIntentLock) {
					m_failureDialogIntent = failureDialogIntent;
				}
			}
			
		} else {
			MNDLog.v("MNDLOG_JAVA_WIFI", "[OnCommand_wififailurealert] ssid: " +
					(ssid != null ? ssid : "null") + ", bssid: " +
					(bssid != null ? bssid : "null"));
		}
	}	
	/**
	 * Exact, case-sensitive match against the POST-credential SSID list. Returns false when the
	 * list is empty, and network must not be null.
	 */
	private Boolean NetworkUsesAPIProvidedCredentials(String network)
	{
		Boolean bRet = false;
		for	(String ssid: m_listPOST_WIFI_CREDENTIALS_SSIDs)
		{
			if (network.contentEquals(ssid) )
			{
				bRet = true;
				break;
			}
		}
		return bRet;
	}	
	

	public void OnCommand_StartWISPRTimer(ISEvent command, ISEvent response) {

		if (m_handler != null) {

			// Converted to milliseconds below in int arithmetic, for example 30 seconds gives a
			// 30000 ms delay.
			int nDurationInSeconds = command.GetInt("DELAY_IN_SEC");
			MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-444] [OnCommand_StartWISPRTimer] duration in sec: " + nDurationInSeconds);

			// Replace any pending WISPR timer message
			if (m_handler.hasMessages(119)) {
				m_handler.removeMessages(119);
			}
			// The SSID and BSSID travel with the message, so the handler knows which network the
			// timer was started for.
			QoSItem qosItem = new QoSItem();
			qosItem.setSSID(command.GetString("ssid"));
			qosItem.setBSSID(command.GetString("bssid"));
			
			Message msg = Message.obtain();
			msg.what = 119;
			msg.obj = qosItem;
			m_handler.sendMessageDelayed(msg, nDurationInSeconds * 1000);
			MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_1102] [OnCommand_StartWISPRTimer] ssid=" + qosItem.getSSID() + ", bssid=" + qosItem.getBSSID());
		}
	}	
	
	/**
	 * Does nothing when no timer is pending or the handler is null.
	 */
	public void OnCommand_CancelWISPRTimer(ISEvent command, ISEvent response) {

		if (m_handler != null) {
			MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-444] [OnCommand_CancelWISPRTimer]");
			if (m_handler.hasMessages(119)) {
				m_handler.removeMessages(119);
			}
		}
	}	
	
	/**
	 * Static, so the cached network info outlives and is shared by every engine instance.
	 */
	private static NetworkInfo m_lastReportedNetworkInfo = null;	
	
	private Boolean m_bDeviceEnabled;
	
	// Controls for RadioUtilization Engine
	private RadioPolicyEngine m_radioPolicyEngine;
	private DataDownloadPolicyEngine m_dataDownloadPolicyEngine;
	private WiFiPromotionPolicyEngine m_wifiPromotionPolicyEngine;
	private WiFiProximityManager m_wifiProximityManager;
	
	// QoS
	private QoSMetricEngine m_qosMetricEngine;

	// Captive portal check requested
	private Boolean m_bCheckCaptivePortal;

	/**
	 * SSIDs supporting POST WIFI Credentials
	 */
	private  ArrayList<String> m_listPOST_WIFI_CREDENTIALS_SSIDs;	
		
	/**
	 * Guards m_failureDialogIntent, which is both set and cleared from alert handling.
	 */
	private Object m_failureDialogIntentLock;
	private Intent m_failureDialogIntent;
	

	private RSSIHistogram m_RssiHistogram = new RSSIHistogram();

	/**
	 * Wall-clock time at which an existing WiFi connection was first seen.
	 * Not the time since boot.
	 */
	private long m_ExternallyConnectedTime;
	
	private String m_lastAssociatedSSID;
	private String m_lastAssociatedBSSID;
}
