package com.dallenia.mnd;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import com.dallenia.analytics.AnalyticsReportingData;
import com.dallenia.analytics.Data.RSSIHistogram;
import com.dallenia.eulastamper.EulaStamper;
import com.dallenia.eulastamper.SmartOffloadFeatures;
import com.dallenia.nwd.common.BlacklistStruct;
import com.dallenia.nwd.common.NWDQoSMetricInfo;
import com.dallenia.nwd.common.NWDScanResult;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UserCredentials;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.common.WagType;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * WiFi connectivity engine. It turns WiFi broadcasts and its own delayed messages into state
 * tracking, carrier profile handling and smwifi events, and it receives HTTP redirect check
 * results.
 */
public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler {
	
	// ----------------------------------------------------------------------
    // Constants 
	// ----------------------------------------------------------------------
	
	public static final String EXTRA_WIFI_CONFIGURATION = "wifiConfiguration";
	/**
	 * The last WiFi NetworkInfo that passed the rogue-disconnect check.
	 */
	private static NetworkInfo m_lastReportedNetworkInfo = null;
	
	/**
	 * Radio state last reported as a user action event. It stays UNKNOWN until the first report.
	 */
	private enum WIFI_RADIO_STATE {
		UNKNOWN,
		ON,
		OFF
	}

	// ----------------------------------------------------------------------
	// Members 
	// ----------------------------------------------------------------------
	//
	
	protected SupplicantState m_SupplicantState;

	// member variables
    // ----------------------------------------------------------------------
	private Boolean m_bWaitingForScan = false;					// Set to TRUE when a scan is in progress
	/**
	 * Cleared together with m_bWaitingForScan when the radio goes off.
	 */
	private Boolean m_bWaitingForAutoScan = false;
	private Boolean m_bAdaptorFSMInitialized = false;
	
	/**
	 * Band-steering flags. Both are reset when the radio is enabled.
	 */
	private Boolean m_bPendingDisconnectDueToBandChange = false;
	private Boolean m_bBandSteeringSuspendedDueToExternalConnection = false;
	
	private RSSIHistogram m_RssiHistogram = new RSSIHistogram();
	
	/**
	 * Latest scan entry per BSSID. It is cleared when the radio goes off, and RSSI updates change
	 * its entries in place.
	 */
	Map<String, NWDScanResult>      m_BSSIDListMap		= new HashMap<String, NWDScanResult>();
	
	
	/**
	 * Maps an SSID to the BSSIDs seen for it. Used to report every AP of a removed profile.
	 */
	Map<String, Collection<String> >m_SSIDBSSIDMap		= new HashMap<String, Collection<String> >();

	/**
	 * Configuration captured while the supplicant associates. Credential status is reported
	 * against it.
	 */
	private WifiConfiguration m_lastSupplicantAssociatedWifiConfiguration = null;
	private OffloadTriggers	m_OffloadTriggers			= null;
	private Boolean m_bDeviceSelected;
	private Boolean m_bDeviceEnabled;
	Object	m_ConnectLock;
	Object	m_DisconnectLock;
	Object	m_ScanOperationLock;
	private String m_sLastConnectedSSID;
	private String m_sLastConnectedBSSID;
	
	public String m_sLastWAGConnectedSSID;
	public String m_sLastWAGConnectedBSSID;
	private int m_nLastConnectCommandNetworkID;
	
	private RadioPolicyEngine m_radioPolicyEngine;
	private DataDownloadPolicyEngine m_dataDownloadPolicyEngine;
	private WiFiPromotionPolicyEngine m_wifiPromotionPolicyEngine;
    private WiFiProximityManager m_wifiProximityManager;
    
	/**
	 * Set during a radio off/on toggle. The state handlers skip policy updates until ENABLED
	 * clears it.
	 */
	private Boolean m_bToggleRadioAfterDisconnect;
	private BatteryStatus m_BatteryStatus;
	private NetWiseCredentialProvider m_CredentialProvider;
	
	private String m_sExternallyAddedCurrentSSID;
	
	/**
	 * Per-SSID flag. Removed profiles stay in the map with false.
	 */
	Map<String, Boolean>     m_ExternallyConnectedProfile_map;
	
	
	private int m_nConfiguredNetworkChangeReasonCode;
	
	

	/**
	 * setprofiles commands held until the radio is enabled, then replayed and cleared.
	 */
	Map<String, ISEvent>     m_SetProfileCommandMap;
	
	/**
	 * AP alert flags per key. All are set to true on unlock.
	 */
	Map<String, Boolean>     m_wifi_alert_map;
	
	private ActivityManager m_ActivityManager;
	
	private boolean m_bEnforceSecondsNeededForCarrierAPAdd;
	private boolean m_bCarrierProfilesSet;
	/**
	 * Makes the next NETWORK_IDS_CHANGED event be skipped once.
	 */
	private Boolean m_bCarrierProfileAdded;
	

	private Boolean m_bWAGauthenticated;
	private WAGSDKWrapper m_wagWrapper;
	private Boolean m_bCheckCaptivePortal;
	private NetWiseConstants.MobilityState m_lastMobilityState;
	private ConnectionAnalytics m_ConnectionAnalytics;
	
	private ArrayList<String> m_listCarrierSSIDs;				//add carrier SSIDs to this list
	private ArrayList<String> m_listCarrierWisprSSIDs;			//add carrier Wispr SSIDs to this list
	private ArrayList<String> m_listSprintmschapv2SSIDs;			//add sprint-mschapv2 SSIDs to this list
	private ArrayList<String> m_listSprinteapakaSSIDs;			//add sprint-eap-aka SSIDs to this list
	private ArrayList<String> m_listEAPConnMoSSIDs;				//add EAPConnMo SSIDs to this list
	private ArrayList<String> m_listPOST_WIFI_CREDENTIALS_SSIDs;	//add wispr kind of credential required SSIDs to this list
	Map<String, WiFiProfilePolicyData> m_mapNWDProfilesPolicyDataMap;
	
	private ArrayList<String> m_policyCarrierSSIDs;
	private Map<String, Boolean>m_detectedResidualProfileMap;

	private BlacklistEngine m_blacklistEngine;
	
	private boolean m_bNWDRequstToConnectInProgress;
	private boolean m_bCredentialRetrievalInProgress;
	private HttpRedirectChecker m_redirectChecker;
	private String[] m_checkRedirectURLs;
	private EulaStamper m_eulaStamperInstance;
	private Intent m_failureDialogIntent;
	private Object m_failureDialogIntentLock;
	private long m_ExternallyConnectedTime;
	/**
	 * Gates the DISCONNECTED notification so it goes out once per connection attempt.
	 */
	Boolean m_bDisConnected;

	private int m_nLinkSpeedPerformance;
	
	private boolean m_bUserLoggedIn;
	long  m_PrevConnectionNotifyEvent_ms;
	private String m_lastAssociatedSSID;
	private boolean m_bHasActiveData;
	private boolean m_bHasActiveWWANData;	
	/**
	 * Start of the connecting timeout, in wall-clock ms. It is 0 after the radio turns off.
	 */
	private long m_Time_When_CHECK_CONNECTED_STATUS_Posted;
	private WIFI_RADIO_STATE m_lastWifiRadioState;
	/**
	 * Order used to sort scan results before processing.
	 */
	Comparator<ScanResult> rssicomparator;
	
    /**
     * Dispatches by msg.what. 0 carries a forwarded broadcast Intent, and other codes are delayed
     * engine messages. The base class handles the message first. A break anywhere ends handling of
     * that message.
     */
    @Override
    public void HandleMessage(Message msg)
    {
    	super.HandleMessage(msg);
    	
    	switch(msg.what)
    	{
    		// intent forwarded from the broadcast receiver
    		case 0:
    		{
    			Intent msgIntent = (Intent) msg.obj;
    			if (msgIntent != null)
    			{
    				String intentAction = msgIntent.getAction();
    				MNDLog.v("MNDLOG_JAVA_WIFI", "WiFiEngine.HandleMessage(), action: " + intentAction);
    				
    				// Runs for every STATE_CHANGE before the chain below handles the same intent.
    				if (intentAction.equals("android.net.wifi.STATE_CHANGE"))
    				{
    					CheckEnforceBSSIDWifiConfig("android.net.wifi.STATE_CHANGE");
    				}
    				
    				// The action is scoped by package name, so only this app's data-rate
    				// broadcasts match.
    				if (intentAction.equals(m_service.getPackageName() + ".ACTION_DATA_RATE_STATE_CHANGED"))
    				{
    					int nHasActiveData = msgIntent.getIntExtra("state", 0);
    					// state must be a valid DataRateState ordinal. 0 is used when the extra is
    					// missing.
    					DataRateStateManager.DataRateState eHasActiveData = DataRateStateManager.DataRateState.values()[nHasActiveData];
    					String type = "UNKNOWN";
    					int nType = msgIntent.getIntExtra("tech_type", -1);
    					MNDLog.v("MNDLOG_JAVA_WIFI", ".ACTION_DATA_RATE_STATE_CHANGED: [HasActiveData][0] type = " + type + ",m_bHasActiveData = " + m_bHasActiveData + ",m_bHasActiveWWANData = " + m_bHasActiveWWANData + ",State = " + DataRateStateManager.DataRateState.values()[msgIntent.getIntExtra("state", 0)]);
    					
    					boolean bConnectedToCarrier = false;
    					String sSSIDConnected = "";
    					String sBSSIDConnected = "";
    					// Carrier status is checked only while connected. When not connected, WiFi
    					// HIGH data leaves the active-data flag unchanged.
    					if (IsConnected(m_service) == 1)
    					{
    						sSSIDConnected = UtilityFuncs.removeEnclosingQuotes(getCurrentSSID(m_service.getApplicationContext()));
    						sBSSIDConnected = UtilityFuncs.removeEnclosingQuotes(getCurrentBSSID(m_service.getApplicationContext()));
    						MNDLog.v("MNDLOG_JAVA_WIFI", ".ACTION_DATA_RATE_STATE_CHANGED:[NWD_3500] ssid is " + sSSIDConnected + " bssid is " + sBSSIDConnected);
    						if (IsCarrierNetwork(sSSIDConnected))
    						{
    							bConnectedToCarrier = true;
    						}
    					}
    					
    					// tech_type 1 is WiFi and 0 is WWAN. Any other value, including the -1
    					// default, changes nothing.
    					if (nType == 1)
    					{
    						type = "WIFI";
    						if (eHasActiveData == DataRateStateManager.DataRateState.HIGH)
    						{
    							if (bConnectedToCarrier)
    							{
    								SetHasActiveData(true);
    								MNDLog.v("MNDLOG_JAVA_WIFI", ".ACTION_DATA_RATE_STATE_CHANGED: [HasActiveData][HIGH][NWD_3500] ssid is " + sSSIDConnected + " bssid is " + sBSSIDConnected);
    								MNDLog.v("MNDLOG_JAVA_WIFI", ".ACTION_DATA_RATE_STATE_CHANGED: [HasActiveData][HIGH] Executing FilterOutCarrierProfiles(false)");
    								FilterCarrierSsidsForActiveDataFromScanFilterList(false);
    							}
    						}
    						else
    						{
    							// Leaving HIGH on a carrier network re-announces the connected
    							// network that the HIGH state had filtered.
    							if (GetHasActiveData() && bConnectedToCarrier)
    							{
    								MNDLog.v("MNDLOG_JAVA_WIFI", ".ACTION_DATA_RATE_STATE_CHANGED: [HasActiveData][LOW][NWD_3500] ssid is " + sSSIDConnected + " bssid is " + sBSSIDConnected);
    								SendEvent_Network_Added(sSSIDConnected, sBSSIDConnected, "DATARATE_FOR_CONNECTED_NETWORK");
    							}
    							SetHasActiveData(false);
    							// The carrier filter is cleared only when neither WiFi nor WWAN
    							// has active data. Either one alone keeps it in place.
    							if (!m_bHasActiveWWANData)
    							{
    								ClearCarrierSsidsForActiveDataFromScanFilterList("ACTION_DATA_RATE_STATE_CHANGED");
    							}
    						}
    					}
    					
    					if (nType == 0)
    					{
    						type = "WWAN";
    						if (eHasActiveData == DataRateStateManager.DataRateState.HIGH)
    						{
    							m_bHasActiveWWANData = true;
    							MNDLog.v("MNDLOG_JAVA_WIFI", ".ACTION_DATA_RATE_STATE_CHANGED: [HasActiveData][MOBILE][HIGH] Executing FilterOutCarrierProfiles(false)");
    							// WWAN HIGH filters carrier SSIDs whatever the WiFi connection is.
    							FilterCarrierSsidsForActiveDataFromScanFilterList(false);
    						}
    						else
    						{
    							m_bHasActiveWWANData = false;
    							if (!m_bHasActiveData)
    							{
    								ClearCarrierSsidsForActiveDataFromScanFilterList("ACTION_DATA_RATE_STATE_CHANGED");
    							}
    						}
    					}
    					
    					MNDLog.v("MNDLOG_JAVA_WIFI", ".ACTION_DATA_RATE_STATE_CHANGED: [HasActiveData][1] type = " + type + ",m_bHasActiveData = " + m_bHasActiveData + ",m_bHasActiveWWANData = " + m_bHasActiveWWANData + ",State = " + DataRateStateManager.DataRateState.values()[msgIntent.getIntExtra("state", 0)]);
    				}
    				
    				if (intentAction.equals("com.dallenia.netwise.IN_SPRINT_PREFERRED_HOTSPOT_PROXIMITY"))
    				{
    					WAGSDKWrapper.WAG_ERROR error = ExecuteWAGSDKOperation("waginit", 0);
    					MNDLog.v("MNDLOG_JAVA_WIFI", "[Boingo_JIT_Tracking]Executed ExecuteWAGSDKOperation (waginit,0) errr code ==" + error.name());
    				}
    				
    				if (intentAction.equals("com.dallenia.netwise.OUT_SPRINT_PREFERRED_HOTSPOT_PROXIMITY"))
    				{
    					// Without this removal, a pending delayed initialization would start the
    					// WAG SDK again after the shutdown below.
    					if (m_handler.hasMessages(111))
    					{
    						MNDLog.v("MNDLOG_JAVA_WIFI", "[Boingo_JIT_Tracking]Removing DELAY_WAG_SDK_INITIALIZATION message");
    						m_handler.removeMessages(111);
    					}
    					WAGSDKWrapper.WAG_ERROR error = ExecuteWAGSDKOperation("wagshutdown", 0);
    					MNDLog.v("MNDLOG_JAVA_WIFI", "[Boingo_JIT_Tracking]Executed ExecuteWAGSDKOperation (wagshutdown,0) errr code ==" + error.name());
    				}
    				
    				if (intentAction.equals("RESIDUAL_CARRIER_NETWORKS_RECEIVED_BY_HOST_APP"))
    				{
    					MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-1295] Receiving intentAction RESIDUAL_CARRIER_NETWORKS_RECEIVED");
    					SendEvent_op_Notification(AnalyticsReportingData.APICredentialsOperationCode.API_CRED_OP_RESIDUAL_CARRIER_NETWORKS_RECEIVED);
    				}
    				
    				if (intentAction.equals("RESIDUAL_CARRIER_NETWORKS_VIEWED_BY_USER"))
    				{
    					MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-1295] Receiving intentAction RESIDUAL_CARRIER_NETWORKS_VIEWED");
    					SendUserActionEvent(AnalyticsReportingData.UserActionEventReason.E_USERACTIONREASON_APP_RESIDUAL_NETWORKS_VIEWED);
    				}
    				
    				if (intentAction.equals("RESIDUAL_CARRIER_NETWORKS_NEVER_REMIND"))
    				{
    					MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-1295] Receiving intentAction RESIDUAL_CARRIER_NETWORKS_STOP");
    					// Mode 4 is MODE_MULTI_PROCESS, so other processes read the preference
    					// file again and see this change.
    					SharedPreferences prefs = m_context.getSharedPreferences("netwise_preferences", 4);
    					SharedPreferences.Editor editor = prefs.edit();
    					editor.putBoolean("residual_carrierprofile_never_remind", true);
    					editor.commit();
    				}
    				
    				// A separate else-if chain starts here. The checks above it are matched on
    				// their own, and STATE_CHANGE is seen both above and below.
    				if (intentAction.equals("com.dallenia.mnd.action.QR_DATA"))
    				{
    					QoSItem qositem = (QoSItem) msgIntent.getParcelableExtra("com.dallenia.mnd.qrdata");
    					if (qositem != null)
    					{
    						MNDLog.v("MNDLOG_JAVA_WIFI", "[COMCAST_KPI] Rcvd QoS Metric  " + qositem.getMeasuredType() + " Measured Value is " + qositem.getMeasuredValue());
    					}
    				}
    				else if ("android.net.wifi.CONFIGURED_NETWORKS_CHANGE".equals(intentAction))
    				{
    					WifiConfigurationManager.getInstance().updateConfiguredNetworks();
    					// 99 is used when the reason extra is missing, and it matches none of the
    					// branches below.
    					int reason = msgIntent.getIntExtra("changeReason", 99);
    					MNDLog.i("MNDLOG_JAVA_WIFI", "[PrintConfiguredNetworks][CONFIGURED_NETWORKS_CHANGED_ACTION] reason is " + reason);
    					m_nConfiguredNetworkChangeReasonCode = reason;
    					
    					// network added
    					if (reason == 0)
    					{
    						String sAddedSSID = "";
    						WifiConfiguration config = (WifiConfiguration) msgIntent.getParcelableExtra(EXTRA_WIFI_CONFIGURATION);
    						if (config != null)
    						{
    							sAddedSSID = UtilityFuncs.removeEnclosingQuotes(config.SSID);
    							// Skipped while NWD_ADDED_PROFILE_TO_CONFIG_STORE_FOR_LS_DISABLED
    							// or NWD_ADDED_PROFILE_TO_CONFIG_STORE is pending, so profiles
    							// added by this engine are not examined as residual ones.
    							if (!m_handler.hasMessages(130) && !m_handler.hasMessages(116))
    							{
    								DetectAndProcessResidualProfiles();
    								EvaluateResidualCarrierProfiles(sAddedSSID);
    							}
    							UpdateUserProfilesCache();
    						}
    						PrintConfiguredNetworks("CONFIGURED_NETWORKS_CHANGED_ACTION_ADDED_" + sAddedSSID);
    					}
    					
    					// network removed
    					if (reason == 1)
    					{
    						String sRemovedSSID = "";
    						WifiConfiguration config = (WifiConfiguration) msgIntent.getParcelableExtra(EXTRA_WIFI_CONFIGURATION);
    						if (config != null)
    						{
    							sRemovedSSID = UtilityFuncs.removeEnclosingQuotes(config.SSID);
    							// The removed SSID is kept unquoted in the maps and passed quoted
    							// to EvaluateResidualCarrierProfiles.
    							String ssidtofind = "\"" + sRemovedSSID + "\"";
    							// A removed profile is recorded as not externally connected. The
    							// map keeps the key with false rather than dropping it.
    							if (m_ExternallyConnectedProfile_map.containsKey(sRemovedSSID))
    							{
    								m_ExternallyConnectedProfile_map.put(sRemovedSSID, false);
    								MNDLog.i("MNDLOG_JAVA_WIFI", "[PrintConfiguredNetworks][CONFIGURED_NETWORKS_CHANGED_ACTION_REMOVED]- Setting Existing sRemovedSSID: " + sRemovedSSID + " to false");
    							}
    							else
    							{
    								m_ExternallyConnectedProfile_map.put(new String(sRemovedSSID), false);
    								MNDLog.i("MNDLOG_JAVA_WIFI", "[PrintConfiguredNetworks][CONFIGURED_NETWORKS_CHANGED_ACTION_REMOVED]- Setting New sRemovedSSID: " + sRemovedSSID + " to false");
    							}
    							
    							if (DoesPreferencesContainResidualProfile(sRemovedSSID))
    							{
    								MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1295] [CONFIGURED_NETWORKS_CHANGED_ACTION_REMOVED] Sending residual SSID removed to analytics. SSID: " + sRemovedSSID);
    								SendUserActionEvent(AnalyticsReportingData.UserActionEventReason.E_USERACTIONREASON_APP_RESIDUAL_NETWORKS_REMOVED);
    								DetectAndProcessResidualProfiles();
    								EvaluateResidualCarrierProfiles(ssidtofind);
    								// A policy carrier SSID that had been dropped from the carrier
    								// list is put back and saved, so it can be managed again.
    								if (m_policyCarrierSSIDs.contains(sRemovedSSID) && !m_listCarrierSSIDs.contains(sRemovedSSID))
    								{
    									MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-3611] [CONFIGURED_NETWORKS_CHANGED_ACTION_REMOVED] Adding SSID: " + sRemovedSSID + " back to m_listCarrierSSIDs");
    									m_listCarrierSSIDs.add(sRemovedSSID);
    									UpdateCarrierProfilesSharedPref(sRemovedSSID);
    								}
    								// The SSID-to-BSSID map is read under the same lock that scan
    								// result processing holds.
    								synchronized (m_ScanOperationLock)
    								{
    									Collection<String> bssids = m_SSIDBSSIDMap.get(sRemovedSSID);
    									MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-3611] [CONFIGURED_NETWORKS_CHANGED_ACTION_REMOVED] removing " + bssids + " from m_BSSIDListMap");
    									if (bssids != null)
    									{
    										for (String bssid : bssids)
    										{
    											SendEvent_Network_Removed(sRemovedSSID, bssid, 20);
    										}
    									}
    								}
    							}
    							else if (m_detectedResidualProfileMap.containsKey(sRemovedSSID) && m_detectedResidualProfileMap.get(sRemovedSSID))
    							{
    								UpdateResidualProfileNativeCache();
    								Collection<String> bssids = m_SSIDBSSIDMap.get(sRemovedSSID);
    								MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-3813] [CONFIGURED_NETWORKS_CHANGED_ACTION_REMOVED] removing " + bssids + " from m_BSSIDListMap");
    								if (bssids != null)
    								{
    									for (String bssid : bssids)
    									{
    										SendEvent_Network_Removed(sRemovedSSID, bssid, 17);
    									}
    								}
    							}
    							else if (!sRemovedSSID.isEmpty())
    							{
    								// Any other removal ends residual-profile filtering for that
    								// SSID. An empty SSID, meaning no configuration arrived with
    								// the intent, is skipped.
    								MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-2796] [CONFIGURED_NETWORKS_CHANGED_ACTION_REMOVED] Stop Filtering Residual Profiles. SSID: " + sRemovedSSID);
    								stopFilterSSIDForReason(sRemovedSSID, NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_RESIDUAL_PROFILES, true);
    								UpdateUserProfilesCache();
    							}
    						}
    						
    						if (sRemovedSSID.compareTo(m_sExternallyAddedCurrentSSID) == 0)
    						{
    							m_sExternallyAddedCurrentSSID = "";
    							MNDLog.i("MNDLO1G_JAVA_" + m_ConnectivityEngineTypeDesc, ":- [UpdateExternallyConnectedStatus][CONFIGURED_NETWORKS_CHANGED_ACTION_REMOVED] m_sExternallyAddedCurrentSSID:" + m_sExternallyAddedCurrentSSID + " Reset to empty");
    						}
    						PrintConfiguredNetworks("CONFIGURED_NETWORKS_CHANGED_ACTION_REMOVED_" + sRemovedSSID);
    						P2MSDK_wrapper.getInstance().checkConfigRemoved();
    					}
    					
    					// network configuration changed
    					if (reason == 2)
    					{
    						String sConfigChangedSSID = "";
    						WifiConfiguration config = (WifiConfiguration) msgIntent.getParcelableExtra(EXTRA_WIFI_CONFIGURATION);
    						if (config != null)
    						{
    							sConfigChangedSSID = UtilityFuncs.removeEnclosingQuotes(config.SSID);
    							String ssidtofind = "\"" + sConfigChangedSSID + "\"";
    							if (IsUserProfile(ssidtofind))
    							{
    								MNDLog.i("MNDLOG_JAVA_WIFI", "[PrintConfiguredNetworks][CONFIGURED_NETWORKS_CHANGED_ACTION_CONFIG_CHANGED]-" + sConfigChangedSSID + " is an user profile ");
    							}
    						}
    						PrintConfiguredNetworks("CONFIGURED_NETWORKS_CHANGED_ACTION_CONFIG_CHANGED_" + sConfigChangedSSID);
    						EvaluateSmartNetworkSwitch(msgIntent);
    					}
    					
    					// Proxy enforcement needs API 12 or later, managed WiFi and the HTTP proxy
    					// policy. Otherwise this break ends handling of the intent.
    					if (Build.VERSION.SDK_INT < 12 || m_policySettingsEngine.IsWifiUnmanaged || !m_policySettingsEngine.m_UseHttpProxyServer)
    					{
    						break;
    					}
    					enforceProxySettings(msgIntent);
    				}
    				else if (intentAction.equals("com.dallenia.netwise.NOTIFY_PROFILE_WHITELISTED"))
    				{
    					EvaluateSmartNetworkSwitch(msgIntent);
    				}
    				else if (intentAction.equals("dallenia.mnd.action.PEAP_CREDENTIAL_PROMPT_DISMISSED"))
    				{
    					Process_PEAP_CREDENTIAL_PROMPT_DISMISSED_Event(msgIntent);
    				}
    				else if (intentAction.equals("android.intent.action.SCREEN_ON"))
    				{
    					PrintConfiguredNetworks("Intent.ACTION_SCREEN_ON, before calling HandleAndroidEnablingProfiles()");
    					HandleAndroidEnablingProfiles();
    					PrintConfiguredNetworks("Intent.ACTION_SCREEN_ON, after calling HandleAndroidEnablingProfiles()");
    					WifiConfigurationManager.getInstance().updateConfiguredNetworks();
    					if (m_eulaStamperInstance != null)
    					{
    						m_eulaStamperInstance.screenStatusChange(true);
    					}
    				}
    				else if (intentAction.equals("android.intent.action.SCREEN_OFF"))
    				{
    					// Screen off counts as logged out. USER_PRESENT sets the flag again.
    					m_bUserLoggedIn = false;
    					MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_6801][MNDPM]: ACTION_SCREEN_OFF. m_bUserLoggedIn:" + m_bUserLoggedIn);
    				}
    				else if (intentAction.equals("android.net.wifi.supplicant.STATE_CHANGE"))
    				{
    					SupplicantState supplicantState = (SupplicantState) msgIntent.getParcelableExtra("newState");
    					// Only association and handshake states update the captured configuration.
    					// Other states leave it as it is.
    					if (supplicantState != null && (supplicantState == SupplicantState.ASSOCIATING
    							|| supplicantState == SupplicantState.ASSOCIATED
    							|| supplicantState == SupplicantState.AUTHENTICATING
    							|| supplicantState == SupplicantState.FOUR_WAY_HANDSHAKE
    							|| supplicantState == SupplicantState.GROUP_HANDSHAKE
    							|| supplicantState == SupplicantState.COMPLETED))
    					{
    						// A new association attempt drops the configuration captured for the
    						// previous attempt. Later handshake states keep the first
    						// configuration captured, so credential status is reported against the
    						// network that was being joined.
    						if (supplicantState == SupplicantState.ASSOCIATING)
    						{
    							m_lastSupplicantAssociatedWifiConfiguration = null;
    						}
    						if (m_lastSupplicantAssociatedWifiConfiguration == null)
    						{
    							m_lastSupplicantAssociatedWifiConfiguration = GetCurrentWifiConfiguration();
    							MNDLog.v("MNDLOG_JAVA_WIFI", "HandleMessage(SUPPLICANT_STATE_CHANGED_ACTION), " + supplicantState.name() + ", m_lastSupplicantAssociatedWifiConfiguration = " + m_lastSupplicantAssociatedWifiConfiguration);
    						}
    					}
    					
    					// The value is -1 when there is no error extra. 1 is ERROR_AUTHENTICATING.
    					int supplicant_error = msgIntent.getIntExtra("supplicantError", -1);
    					boolean bAllow_ERROR_AUTHENTICATING = true;
    					// The previous state is read before handleSupplicantState runs at the end
    					// of this branch.
    					SupplicantState lastsuplicantstate = m_SupplicantState;
    					String sReason_ERROR_AUTHENTICATING;
    					if (lastsuplicantstate != null && supplicantState != null)
    					{
    						sReason_ERROR_AUTHENTICATING = "Current- SupplicantState." + supplicantState.name() + ",Previous- SupplicantState." + lastsuplicantstate.name() + ",supplicant_error- " + supplicant_error;
    						// A disconnect straight from ASSOCIATING is not treated as a
    						// credential failure for the ConnMO refresh below. The general
    						// authentication-error handling further down does not check this flag.
    						if (lastsuplicantstate == SupplicantState.ASSOCIATING && supplicantState == SupplicantState.DISCONNECTED)
    						{
    							sReason_ERROR_AUTHENTICATING = sReason_ERROR_AUTHENTICATING + "NWD_1297_RootCause_3" + sReason_ERROR_AUTHENTICATING;
    							bAllow_ERROR_AUTHENTICATING = false;
    						}
    						if (lastsuplicantstate == SupplicantState.COMPLETED)
    						{
    							sReason_ERROR_AUTHENTICATING = sReason_ERROR_AUTHENTICATING + "NWD_1297_RootCause_2" + sReason_ERROR_AUTHENTICATING;
    						}
    					}
    					else
    					{
    						sReason_ERROR_AUTHENTICATING = "lastsuplicantstate == null and suplicantstate == null. No Op";
    					}
    					MNDLog.i("MNDLOG_JAVA_WIFI", "[HandleMessage][SupplicantState_tracking]" + sReason_ERROR_AUTHENTICATING);
    					
    					if (supplicantState != null)
    					{
    						// supplicant_error 1 == ERROR_AUTHENTICATING
    						if (bAllow_ERROR_AUTHENTICATING && supplicantState == SupplicantState.DISCONNECTED && supplicant_error == 1
    								&& m_SupplicantState != SupplicantState.COMPLETED && SMSIMNDApplication.getFlavor().isFlavorOfClaroFamily())
    						{
    							// Reached only for Claro flavors, on an authentication error where
    							// the previous state was not COMPLETED, meaning the link never
    							// came up.
    							String curSSID = getCurrentSSID(m_service.getApplicationContext());
    							if (curSSID == null || curSSID.length() == 0)
    							{
    								MNDLog.w("MNDLOG_JAVA_WIFI", "[SUPPLICANT_STATE_CHANGED_ACTION] Disconnected getCurrentSSID() returned null or empty");
    								// The SSID is often gone once the supplicant has disconnected,
    								// so the last associated SSID is used instead.
    								curSSID = m_lastAssociatedSSID;
    							}
    							if (IsEAPConnMoNetwork(curSSID))
    							{
    								UserCredentials uc = new UserCredentials();
    								if (m_mapNWDProfilesPolicyDataMap != null)
    								{
    									WiFiProfilePolicyData data = m_mapNWDProfilesPolicyDataMap.get(curSSID);
    									if (m_CredentialProvider != null && data != null)
    									{
    										if (m_CredentialProvider.RetrieveWISPrCredentialFromConnMO(data.getNapID(), data.getVendorID(), uc)
    												&& !uc.getUserID().isEmpty() && !uc.getPassword().isEmpty())
    										{
    											int iNetworkID = -1;
    											// iNetworkID is passed as -1. The returned
    											// configuration must carry a real network ID before
    											// the profile is rewritten.
    											WifiConfiguration wifiConfig = getConfiguredWiFiConfiguration(curSSID, iNetworkID);
    											if (wifiConfig != null && wifiConfig.networkId != -1)
    											{
    												MNDLog.i("MNDLOG_JAVA_WIFI", "[SUPPLICANT_STATE_CHANGED_ACTION] [EAP_ConnMo] DISCONNECTED: m_CredentialProvider is retreived. User Id: " + uc.getUserID());
    												WiFiProfilePolicyData.EAPProfileData eapData = WiFiProfilePolicyData.getEAPData(curSSID);
    												eapData.m_sIdentity = uc.getUserID();
    												eapData.m_sPassword = uc.getPassword();
    												getWifiManager(m_service);
    												UpdateEAPProfile(curSSID, eapData, data.getNapID(), data.getVendorID(), wifiConfig);
    											}
    											else
    											{
    												MNDLog.i("MNDLOG_JAVA_WIFI", "[SUPPLICANT_STATE_CHANGED_ACTION] [EAP_ConnMo] DISCONNECTED: wifiConfig is NULL");
    											}
    										}
    										else
    										{
    											MNDLog.e("MNDLOG_JAVA_WIFI", "[SUPPLICANT_STATE_CHANGED_ACTION] [EAP_ConnMo] DISCONNECTED: Credentials not populated");
    										}
    									}
    									else
    									{
    										MNDLog.e("MNDLOG_JAVA_WIFI", "[SUPPLICANT_STATE_CHANGED_ACTION] [EAP_ConnMo] DISCONNECTED: m_CredentialProvider is NULL");
    									}
    								}
    								else
    								{
    									MNDLog.e("MNDLOG_JAVA_WIFI", "[SUPPLICANT_STATE_CHANGED_ACTION] [EAP_ConnMo] DISCONNECTED: m_mapNWDProfilesPolicyDataMap is NULL");
    								}
    							}
    						}
    						
    						// Counts as an authentication failure only if the link had not reached
    						// COMPLETED before this disconnect. A drop after a working connection
    						// is left to the ordinary disconnect path.
    						if (supplicantState == SupplicantState.DISCONNECTED && supplicant_error == 1 && m_SupplicantState != SupplicantState.COMPLETED)
    						{
    							Boolean bSendDisconectedEvent = false;
    							Boolean bSendLoginFailedIntent = true;
    							// This flag is later read when the disconnect error code is
    							// chosen.
    							m_ConnectionAnalytics.isAuthenticationError = true;
    							MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1320][POST_WIFI_CREDENTIALS] Handling  SUPPLICANT_STATE_CHANGED_ACTION for state = " + supplicantState + "  supplicant error = ERROR_AUTHENTICATING");
    							MNDLog.i("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS] m_ConnectionAnalytics.isAuthenticationError = " + m_ConnectionAnalytics.isAuthenticationError);
    							String curSSID = getCurrentSSID(m_service.getApplicationContext());
    							if (TextUtils.isEmpty(curSSID))
    							{
    								MNDLog.w("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS] getCurrentSSID() returned null or empty");
    								curSSID = m_lastAssociatedSSID;
    							}
    							
    							if (IsCarrierNetwork(curSSID))
    							{
    								if (IsIEEE8021Xprofile(curSSID))
    								{
    									// For 802.1X carrier networks the OS may join another
    									// saved profile without sending DISCONNECTED, so a
    									// DISCONNECTED notification is sent from here instead.
    									bSendDisconectedEvent = true;
    								}
    								else
    								{
    									MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1320] : " + curSSID + " is not a IEEE8021X network.");
    								}
    								if (IsOpenProfile(curSSID))
    								{
    									sReason_ERROR_AUTHENTICATING = "NWD_1297_RootCause_1 Ignoring as" + curSSID + " is Open network";
    									MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1320][NWD_1297] : " + curSSID + " is Open network . SendLoginFailedIntent set to " + bSendLoginFailedIntent);
    									// Open networks have no credentials to blame, so the
    									// login-failed intent and credential clearing are
    									// suppressed for them.
    									bSendLoginFailedIntent = false;
    									MNDLog.i("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS][HandleMessage][SupplicantState_tracking]" + sReason_ERROR_AUTHENTICATING);
    								}
    								else
    								{
    									MNDLog.i("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS][HandleMessage][SupplicantState_tracking]" + sReason_ERROR_AUTHENTICATING);
    								}
    							}
    							else
    							{
    								MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1320] : " + curSSID + " is not a carrier network.");
    							}
    							
    							if (!TextUtils.isEmpty(curSSID))
    							{
    								// Credential status for non-carrier networks goes to the P2M
    								// SDK. It uses the captured configuration if there is one, and
    								// otherwise the instance ID looked up by SSID. A negative ID
    								// means no match, and nothing is reported.
    								if (!IsCarrierNetwork(curSSID))
    								{
    									if (m_lastSupplicantAssociatedWifiConfiguration != null)
    									{
    										P2MSDK_wrapper.getInstance().updateCredentialStatus(m_lastSupplicantAssociatedWifiConfiguration, P2MSDK_wrapper.CREDENTIAL_STATUS.FAILED);
    									}
    									else
    									{
    										MNDLog.w("MNDLOG_JAVA_WIFI", "[SupplicantState.DISCONNECTED] m_lastSupplicantAssociatedWifiConfiguration is null");
    										int nID = P2MSDK_wrapper.getInstance().SSIDToInstanceID(curSSID);
    										if (nID >= 0)
    										{
    											P2MSDK_wrapper.getInstance().updateCredentialStatus(nID, P2MSDK_wrapper.CREDENTIAL_STATUS.FAILED);
    										}
    										else
    										{
    											MNDLog.w("MNDLOG_JAVA_WIFI", "[SupplicantState.DISCONNECTED] SSIDToInstanceID Failed.  nID = " + nID);
    										}
    									}
    								}
    								
    								// only handled once, for the first API-provided-credential SSID matching the current one
    								for (String wcSsid : m_listPOST_WIFI_CREDENTIALS_SSIDs)
    								{
    									if (!curSSID.contentEquals(wcSsid))
    									{
    										continue;
    									}
    									
    									SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", 4);
    									// The failure count is kept in shared preferences, so it
    									// survives restarts. Each authentication error adds one.
    									// With a limit of 3, stored values 0, 1 and 2 become 1, 2
    									// and 3, and the third error clears the credentials and
    									// stores 0 again. A limit of 0 or less turns clearing off,
    									// and the count just keeps rising.
    									int nFailedCount = prefs.getInt("ApiProvidedCredentialFailures", 0) + 1;
    									MNDLog.i("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS] ApiProvidedCredentialFailures pref = " + nFailedCount);
    									if (bSendLoginFailedIntent
    											&& m_policySettingsEngine.SdkApi_NumberOfAllowedApiProvidedCredentialFailures > 0
    											&& nFailedCount >= m_policySettingsEngine.SdkApi_NumberOfAllowedApiProvidedCredentialFailures)
    									{
    										FilterAllCarrierProfilesUsingAPICredentials(false, "ERROR_AUTHENTICATING,nFailedCount:" + nFailedCount + "> Limit:" + m_policySettingsEngine.SdkApi_NumberOfAllowedApiProvidedCredentialFailures);
    										if (m_lastSupplicantAssociatedWifiConfiguration != null)
    										{
    											P2MSDK_wrapper.getInstance().updateCredentialStatus(m_lastSupplicantAssociatedWifiConfiguration, P2MSDK_wrapper.CREDENTIAL_STATUS.CLEARED);
    										}
    										else
    										{
    											MNDLog.w("MNDLOG_JAVA_WIFI", "[SupplicantState.DISCONNECTED] m_lastSupplicantAssociatedWifiConfiguration is null");
    											int nID = P2MSDK_wrapper.getInstance().SSIDToInstanceID(curSSID);
    											if (nID >= 0)
    											{
    												P2MSDK_wrapper.getInstance().updateCredentialStatus(nID, P2MSDK_wrapper.CREDENTIAL_STATUS.CLEARED);
    											}
    											else
    											{
    												MNDLog.w("MNDLOG_JAVA_WIFI", "[SupplicantState.DISCONNECTED] SSIDToIntanceID Failed.  nID = " + nID);
    											}
    										}
    										MNDLog.i("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS] Clearing credentials");
    										if (m_CredentialProvider != null)
    										{
    											m_CredentialProvider.RemoveUserCredential(NetWiseConstants.CredentialType.CR_POST_WIFI_CREDENTIALS_API, null);
    										}
    										else
    										{
    											MNDLog.w("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS] m_CredentialProvider is null!");
    										}
    										SendLoginFailedIntent("ERROR_AUTHENTICATING", false, NetWiseConstants.LoginFailedErorCode.LOGIN_FAILED_REASON_CREDS_INVALID);
    										SendEvent_op_Notification(AnalyticsReportingData.APICredentialsOperationCode.API_CRED_OP_CREDENTIALS_CLEARED_DUE_TO_SUPPLICANT_AUTH_ERROR);
    										// With location services off and carrier profile
    										// management enabled for that case, only the
    										// configured carrier profiles are removed. Otherwise
    										// the full carrier profile removal runs.
    										if (isLocationServiceDisabled() && enableCarrierProfileMgmtWhenLocDisabled())
    										{
    											MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-3879] Location service disabled, removing configured networks for auth failure");
    											RemoveConfiguredCarrierProfiles(true);
    										}
    										else
    										{
    											MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_1275] Executing RemoveCarrierProfiles SourceID 1");
    											RemoveCarrierProfiles();
    										}
    										nFailedCount = 0;
    									}
    									else
    									{
    										MNDLog.v("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS] Not sending LOGIN_FAILED intent as count <= " + m_policySettingsEngine.SdkApi_NumberOfAllowedApiProvidedCredentialFailures + " And bSendLoginFailedIntent is " + bSendLoginFailedIntent);
    									}
    									SharedPreferences.Editor editor = prefs.edit();
    									editor.putInt("ApiProvidedCredentialFailures", nFailedCount);
    									editor.commit();
    									
    									if (SetupConfigurationsHelper.IsDebugAnalyticsEnabled())
    									{
    										MNDLog.i("MNDLOG_JAVA_WIFI", "auth error:- Executing SendAnalyticsDebugEvent for reason code 107");
    									}
    									SendAnalyticsDebugEvent("connectivity", "", "", "authenticationerror", 107);
    									
    									// authenticationerror is reported only for SSIDs in the
    									// API-credential list. Other authentication errors send no
    									// connectionnotify from here.
    									CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
    									response.SetModule("smwifi");
    									response.SetSourcingModule("smwifi");
    									response.SetOriginalModule("smwifi");
    									response.SetCommand("connectionnotify");
    									response.SetString("state", "authenticationerror");
    									response.SetString("ssid", curSSID);
    									response.SetString("bssid", getCurrentBSSID(m_service.getApplicationContext()));
    									response.SetInt("channelFrequency", getConnectedChannelFrequency());
    									MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-441][SMEVENT] Executing SendEvent for state = " + response.GetString("state") + " ,curSSID = " + curSSID + " ,BSSID = " + getCurrentBSSID(m_service.getApplicationContext()));
    									SendEvent(response);
    									// Only the first matching SSID is handled, so one
    									// authentication error raises the count at most once.
    									break;
    								}
    							}
    							else
    							{
    								MNDLog.w("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS] Skipping ERROR_AUTHENTICATING.  Failed to detect disconnected SSID");
    							}
    							
    							if (bSendDisconectedEvent)
    							{
    								MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1320] : Android OS may reconnect to another saved user profile, and NWD will not receive DISCONNECTED..so sending DISCONNECTED event, here.");
    								SendNetworkStateNotification(NetworkInfo.DetailedState.DISCONNECTED, 13);
    								m_PrevConnectionNotifyEvent_ms = 0L;
    							}
    						}
    						else if (supplicant_error == 1)
    						{
    							if (!bAllow_ERROR_AUTHENTICATING)
    							{
    								MNDLog.i("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS]Reason-" + sReason_ERROR_AUTHENTICATING + ",bAllow_ERROR_AUTHENTICATING-" + bAllow_ERROR_AUTHENTICATING);
    							}
    							MNDLog.i("MNDLOG_JAVA_WIFI", "[EAP_ConnMo] Skipping ERROR_AUTHENTICATING.  Supplicant state = " + supplicantState + " m_bNWDRequstToConnectInProgress = " + m_bNWDRequstToConnectInProgress + "m_SupplicantState = " + m_SupplicantState);
    						}
    						
    						if (supplicantState == SupplicantState.COMPLETED)
    						{
    							String curSSID = getCurrentSSID(m_service.getApplicationContext());
    							if (TextUtils.isEmpty(curSSID))
    							{
    								MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_8330][POST_WIFI_CREDENTIALS][SupplicantState.COMPLETED] getCurrentSSID() returned null or empty");
    								curSSID = m_lastAssociatedSSID;
    							}
    							if (!TextUtils.isEmpty(curSSID))
    							{
    								for (String ssid : m_listPOST_WIFI_CREDENTIALS_SSIDs)
    								{
    									if (!curSSID.contentEquals(ssid))
    									{
    										continue;
    									}
    									
    									// Reaching COMPLETED resets the API-credential failure
    									// count and marks the credentials PASSED, except on
    									// carrier WISPr networks, which are skipped.
    									if (!IsCarrierWisprNetwork(ssid))
    									{
    										SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", 4);
    										if (prefs.getInt("ApiProvidedCredentialFailures", -1) != -1)
    										{
    											MNDLog.i("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS][SupplicantState.COMPLETED] ApiProvidedCredentialFailures cleared");
    											SharedPreferences.Editor editor = prefs.edit();
    											editor.remove("ApiProvidedCredentialFailures");
    											editor.commit();
    										}
    										if (m_lastSupplicantAssociatedWifiConfiguration != null)
    										{
    											P2MSDK_wrapper.getInstance().updateCredentialStatus(m_lastSupplicantAssociatedWifiConfiguration, P2MSDK_wrapper.CREDENTIAL_STATUS.PASSED);
    										}
    										else
    										{
    											MNDLog.w("MNDLOG_JAVA_WIFI", "[SupplicantState.COMPLETED] m_lastSupplicantAssociatedWifiConfiguration is null");
    											int nID = P2MSDK_wrapper.getInstance().SSIDToInstanceID(curSSID);
    											if (nID >= 0)
    											{
    												P2MSDK_wrapper.getInstance().updateCredentialStatus(nID, P2MSDK_wrapper.CREDENTIAL_STATUS.PASSED);
    											}
    											else
    											{
    												MNDLog.w("MNDLOG_JAVA_WIFI", "[SupplicantState.COMPLETED] SSIDToInstanceID Failed.  nID = " + nID);
    											}
    										}
    									}
    									else
    									{
    										MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_8330][POST_WIFI_CREDENTIALS][SupplicantState.COMPLETED] Skipping 'ApiProvidedCredentialFailures cleared' operation as current network is a Wispr network");
    									}
    									break;
    								}
    							}
    							else
    							{
    								MNDLog.w("MNDLOG_JAVA_WIFI", "[MND_8330][POST_WIFI_CREDENTIALS][SupplicantState.COMPLETED] Skipping 'ApiProvidedCredentialFailures cleared' operation, failed to detect current connected SSID");
    							}
    						}
    						
    						MNDLog.i("MNDLOG_JAVA_WIFI", "HandleMessage(SUPPLICANT_STATE_CHANGED_ACTION) for state= " + supplicantState + " supplicant error = " + supplicant_error);
    						// Runs for every non-null state, after the credential bookkeeping
    						// above.
    						handleSupplicantState(supplicantState);
    					}
    				}
    				else if (intentAction.equals("android.net.wifi.NETWORK_IDS_CHANGED"))
    				{
    					PrintConfiguredNetworks("NETWORK_IDS_CHANGED_ACTION");
    					UpdateDisabledProfileList();
    					// p2m_profile_failure marks a profile the P2M SDK failed to remove.
    					// Carrier profiles and the SSID are filtered from scans, each visible
    					// BSSID is reported removed, and the link is dropped. Filtering is lifted
    					// 30 s later by TRACK_FILTERSSID_REQUEST_FOR_REMOVE_NETWORK_API_FAILURE.
    					if (msgIntent.getBooleanExtra("p2m_profile_failure", false))
    					{
    						String ssid = msgIntent.getStringExtra("ssid");
    						MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_1535] NETWORK_IDS_CHANGED_ACTION: P2MSDK Failed to Remove " + ssid + " profile ");
    						MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_1535] NETWORK_IDS_CHANGED_ACTION: Executing FilterSSIDFromScan for " + ssid);
    						FilterAllCarrierProfilesUsingAPICredentials(false, "NETWORK_IDS_CHANGED_ACTION", NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NONE);
    						FilterSSIDFromScan(ssid, false, NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NONE);
    						WifiManager wifimanager = getWifiManager(m_service);
    						if (wifimanager != null)
    						{
    							for (ScanResult sr : getScanResults(wifimanager))
    							{
    								// The SSID match here ignores case.
    								if (ssid.compareToIgnoreCase(sr.SSID) == 0)
    								{
    									MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_1535]NETWORK_IDS_CHANGED_ACTION - s_SSID = " + ssid + " sr.SSID = " + sr.SSID + " sr.BSSID = " + sr.BSSID);
    									SendEvent_Network_Removed(ssid, sr.BSSID, 14);
    								}
    							}
    						}
    						if (wifimanager.disconnect())
    						{
    							MNDLog.e("MNDLOG_JAVA_WIFI", "[NWD_1535] WifiManager.removeNetwork Failed for " + ssid + " Excuted Disconnect command");
    						}
    						MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_1535] NETWORK_IDS_CHANGED_ACTION: posting TRACK_FILTERSSID_REQUEST_FOR_REMOVE_NETWORK_API_FAILURE with 30s delay for  " + ssid);
    						Message msgp2msdkfailedtoremoveprofile = new Message();
    						msgp2msdkfailedtoremoveprofile.what = 129;
    						msgp2msdkfailedtoremoveprofile.arg1 = 1;
    						msgp2msdkfailedtoremoveprofile.obj = ssid;
    						// arg1 of 1 and the SSID travel with the message to case 129.
    						m_handler.sendMessageDelayed(msgp2msdkfailedtoremoveprofile, 30000L);
    					}
    					
    					// A P2M-originated change always gets full handling, even if a carrier
    					// profile was just added.
    					if (msgIntent.getBooleanExtra("p2m", false))
    					{
    						m_bCarrierProfileAdded = false;
    					}
    					
    					// m_bCarrierProfileAdded swallows exactly one NETWORK_IDS_CHANGED event
    					// and is then cleared.
    					if (m_bCarrierProfileAdded)
    					{
    						MNDLog.i("MNDLOG_JAVA_WIFI", "CachedProfileList_Tracking : Skipping Handling of NETWORK_IDS_CHANGED_ACTION as m_bCarrierProfileAdded == true");
    						m_bCarrierProfileAdded = false;
    					}
    					else
    					{
    						MNDLog.i("MNDLOG_JAVA_WIFI", "CachedProfileList_Tracking : Handling  NETWORK_IDS_CHANGED_ACTION;");
    						if (IsUserProfileModeEnabled())
    						{
    							PrintConfiguredNetworks("WifiManager.NETWORK_IDS_CHANGED_ACTION");
    							MNDLog.i("MNDLOG_JAVA_WIFI", "CachedProfileList_Tracking: _USRPROFILESUPPORT :Executing UpdateUserProfilesCache() for Refreshing  Cached User profiles  from  WifiManager.NETWORK_IDS_CHANGED_ACTION Event handler.");
    							UpdateUserProfilesCache();
    						}
    						else
    						{
    							MNDLog.i("MNDLOG_JAVA_WIFI", "CachedProfileList_Tracking : Skipping Handling  of NETWORK_IDS_CHANGED_ACTION as Mixedmode is not enabled");
    						}
    						HandleAndroidEnablingProfiles();
    					}
    				}
    				else if (intentAction.equals("android.intent.action.BATTERY_CHANGED"))
    				{
    					m_BatteryStatus.UpdateBatteryStatus(m_service.getApplicationContext(), msgIntent);
    					// The level is a fraction, so 0.876 becomes 88. A negative level gives -1,
    					// which the range check below logs.
    					int batteryLevel = (int) (m_BatteryStatus.GetBatteryLevel() >= 0.0 ? Math.round(m_BatteryStatus.GetBatteryLevel() * 100.0) : -1L);
    					if (batteryLevel < 0 || batteryLevel > 100)
    					{
    						MNDLog.e("MNDLOG_JAVA_WIFI", "Invalid calculated battery level.");
    					}
    				}
    				else if (intentAction.equals("android.net.wifi.STATE_CHANGE"))
    				{
    					NetworkInfo networkInfo = (NetworkInfo) msgIntent.getParcelableExtra("networkInfo");
    					// type 1 == TYPE_WIFI
    					if (networkInfo != null && networkInfo.getType() == 1)
    					{
    						NetworkInfo.DetailedState detailedState = networkInfo.getDetailedState();
    						NetworkInfo.State coarseState = networkInfo.getState();
    						MNDLog.v("MNDLOG_JAVA_WIFI", "Handling NETWORK_STATE_CHANGED_ACTION for state= " + coarseState.name() + ", detailedState= " + detailedState.name());
    						
    						// A rogue DISCONNECTED is dropped. If CHECK_CONNECTED_STATUS is
    						// pending, it is pushed back to fire 30 s from now.
    						if (isDisconnectedIntentFromOSRogue(networkInfo))
    						{
    							MNDLog.v("MNDLOG_JAVA_WIFI", "HandleMessage(NETWORK_STATE_CHANGED_ACTION): Rogue DISCONNECTED notification is ignored.");
    							if (m_handler != null && m_handler.hasMessages(9))
    							{
    								remove_CHECK_CONNECTED_STATUS();
    								send_CHECK_CONNECTED_STATUS((int) TimeUnit.SECONDS.toMillis(30L));
    							}
    							break;
    						}
    						
    						// Smart network switch sees every non-rogue WiFi state change before
    						// the state is recorded.
    						EvaluateSmartNetworkSwitch(msgIntent);
    						// Static, so the last reported state is shared by all engine
    						// instances.
    						m_lastReportedNetworkInfo = networkInfo;
    						PrintBSSID_SSID_FOR_Tracking_Mesh_networks("WifiManager.NETWORK_STATE_CHANGED_ACTION");
    						
    						if (coarseState == NetworkInfo.State.DISCONNECTED)
    						{
    							stopEulaStamper("[MND-7996] [HandleMessage()] WifiManager.NETWORK_STATE_CHANGED_ACTION -> DISCONNECTED");
    						}
    						
    						if (detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR)
    						{
    							// Times are kept only for an attempt that recorded ASSOCIATING,
    							// and only the first occurrence of each state is kept. Repeats are
    							// logged and ignored.
    							if (m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.ASSOCIATING) > 0L
    									&& m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.OBTAINING_IP_ADDRESS) == 0L)
    							{
    								m_ConnectionAnalytics.setLastConnectionState("OBTAINING_IP_ADDRESS");
    								m_ConnectionAnalytics.setTimeForState(ConnectionAnalytics.STATE.OBTAINING_IP_ADDRESS, SystemClock.uptimeMillis());
    								MNDLog.v("MNDLOG_JAVA_WIFI", "\n[MND-7618] [HandleMessage][KPITIME] Recorded time at OBTAINING_IP_ADDRESS detailed state: " + m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.OBTAINING_IP_ADDRESS));
    							}
    							else
    							{
    								MNDLog.w("LOGTAG", "\n[MND-7618] [HandleMessage] Skipping Set Record Time for " + detailedState.name() + " detailed state as it's already set");
    							}
    							// m_NetworkInfo is filled here only when empty. CONNECTED and
    							// DISCONNECTED replace it whenever the detailed state changes.
    							if (m_NetworkInfo == null)
    							{
    								m_NetworkInfo = networkInfo;
    							}
    							// Clearing m_bDisConnected re-arms the single DISCONNECTED
    							// notification in the disconnected branch.
    							m_bDisConnected = false;
    							MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_6801][NETWORK_STATE_CHANGED_ACTION][DetailedState.OBTAINING_IPADDR] m_bDisConnected to false");
    						}
    						else if (isConnecting(detailedState))
    						{
    							CheckEnforceBSSIDWifiConfig("Connecting");
    						}
    						else if (isConnected(detailedState))
    						{
    							long timestamp = SystemClock.uptimeMillis();
    							if (m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.ASSOCIATING) > 0L
    									&& m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.CONNECTED) == 0L)
    							{
    								m_ConnectionAnalytics.setLastConnectionState("CONNECTED");
    								m_ConnectionAnalytics.setTimeForState(ConnectionAnalytics.STATE.CONNECTED, timestamp);
    								// Connect time is measured here only when captive portal
    								// alerts are off.
    								if (m_policySettingsEngine != null && !m_policySettingsEngine.captivePortalData.m_EnableCaptivePortalAlert)
    								{
    									m_ConnectionAnalytics.measureNetworkConnectTime();
    								}
    								MNDLog.v("MNDLOG_JAVA_WIFI", "[MND-7618] [HandleMessage][KPITIME] Recorded Time at CONNECTED detailed state: " + m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.CONNECTED));
    							}
    							else
    							{
    								MNDLog.w("MNDLOG_JAVA_WIFI", "[MND-7618] [HandleMessage] Skipping Recorded Time for CONNECTED detailed state, Last Set Time is :" + m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.CONNECTED));
    							}
    							if (m_NetworkInfo == null || m_NetworkInfo.getDetailedState() != detailedState)
    							{
    								m_NetworkInfo = networkInfo;
    							}
    							SendNetworkStateNotification(detailedState, 1);
    						}
    						else if (isDisconnected(detailedState))
    						{
    							if (m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.ASSOCIATING) > 0L
    									&& m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.DETAILED_DISCONNECTED) == 0L)
    							{
    								m_ConnectionAnalytics.setTimeForState(ConnectionAnalytics.STATE.DETAILED_DISCONNECTED, SystemClock.uptimeMillis());
    								MNDLog.v("MNDLOG_JAVA_WIFI", "[MND-7618] [HandleMessage] Recorded Time at DISCONNECTED detailed state: " + m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.DETAILED_DISCONNECTED));
    								SendConnectionAnalyticsEvents(false);
    							}
    							else
    							{
    								MNDLog.w("MNDLOG_JAVA_WIFI", "[MND-7618] [HandleMessage] Skipping Recorded Time for  DISCONNECTED detailed state: Last Set Time is :" + m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.DETAILED_DISCONNECTED));
    							}
    							if (m_NetworkInfo == null || m_NetworkInfo.getDetailedState() != detailedState)
    							{
    								m_NetworkInfo = networkInfo;
    							}
    							if (m_redirectChecker != null)
    							{
    								MNDLog.v("MNDLOG_JAVA_WIFI", "HandleMessage(): Disconnect - Canceling redirect checker.");
    								// A pending redirect check belongs to the lost connection and
    								// is cancelled.
    								m_redirectChecker.Cancel();
    								m_redirectChecker = null;
    							}
    							// Only the first DISCONNECTED per attempt is forwarded.
    							// m_bDisConnected is cleared again on OBTAINING_IPADDR.
    							if (!m_bDisConnected)
    							{
    								m_bDisConnected = true;
    								MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_6801][NETWORK_STATE_CHANGED_ACTION][DetailedState.DISCONNECTED] m_bDisConnected to true");
    								SendNetworkStateNotification(detailedState, 1);
    							}
    							else
    							{
    								MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_6801][NETWORK_STATE_CHANGED_ACTION][DetailedState.DISCONNECTED] Skipping Repeated  DetailedState.DISCONNECTED event ");
    							}
    						}
    					}
    				}
    				else if (intentAction.equals("android.net.wifi.WIFI_STATE_CHANGED"))
    				{
    					// Radio state changes are ignored until the adaptor state machine is
    					// initialized.
    					if (!m_bAdaptorFSMInitialized)
    					{
    						MNDLog.v("MNDLOG_JAVA_WIFI", "Ignoring WIFI_STATE_CHANGED_ACTION due to m_bAdaptorFSMInitialized == false");
    						break;
    					}
    					int wifi_state_from_intent = msgIntent.getIntExtra("wifi_state", WifiManager.WIFI_STATE_UNKNOWN);
    					MNDLog.d("MNDLOG_JAVA_WIFI", "TRACKRADIO: wifi_state_from_intent = " + wifi_state_from_intent);
    					WifiManager wifimanager;
    					if (m_service != null)
    					{
    						wifimanager = getWifiManager(m_service);
    					}
    					else
    					{
    						wifimanager = getWifiManager(m_context);
    					}
    					int wifi_state_from_wifimanager = getWifiState(wifimanager);
    					// The intent's state drives the switch. A mismatch with WifiManager is
    					// only logged.
    					if (wifi_state_from_intent != wifi_state_from_wifimanager)
    					{
    						MNDLog.w("MNDLOG_JAVA_WIFI", "TRACKRADIO: wifi_state_from_intent = " + wifi_state_from_intent + " , wifi_state_from_wifimanager = " + wifi_state_from_wifimanager);
    					}
    					
    					switch (wifi_state_from_intent)
    					{
    						case WifiManager.WIFI_STATE_DISABLING:
    						{
    							SmartOffloadFeatures.getInstance(m_context).updateOffloadedStates(false);
    							if (m_handler.hasMessages(114))
    							{
    								m_handler.removeMessages(114);
    							}
    							// Reset to 0 whenever the value is not negative.
    							if (m_Time_When_CHECK_CONNECTED_STATUS_Posted >= 0L)
    							{
    								m_Time_When_CHECK_CONNECTED_STATUS_Posted = 0L;
    								MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_438][WIFI_STATE_DISABLING]  m_Time_When_CHECK_CONNECTED_STATUS_Posted is set to " + m_Time_When_CHECK_CONNECTED_STATUS_Posted + "ms");
    							}
    							MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_6801][WIFI_STATE_DISABLING]...");
    							MNDLog.v("MNDLOG_JAVA_WIFI", "TRACKRADIO: HandleMessage:, WIFI_STATE_DISABLING");
    							m_ExternallyConnectedTime = 0L;
    							MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][MND_8142][WIFI_STATE_DISABLING] Reset m_ExternallyConnectedTime = 0");
    							m_loginStartTime = -1L;
    							MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_8556][WIFI_STATE_DISABLING] Reset m_loginStartTime = -1");
    							m_bCarrierProfilesSet = false;
    							MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1055][WIFI_STATE_DISABLING] Reset m_bCarrierProfilesSet = false");
    							// While a radio toggle is in progress, the policy engines are not
    							// told about the DISABLING that the toggle caused.
    							if (m_bToggleRadioAfterDisconnect)
    							{
    								MNDLog.i("MNDLOG_JAVA_WIFI", "TRACKRADIO: Skipping WifiManager.WIFI_STATE_DISABLING handling as m_bToggleRadioAfterDisconnect is  " + m_bToggleRadioAfterDisconnect);
    								break;
    							}
    							m_radioPolicyEngine.UpdateRadioState(ConnectivityEngine.RADIO_STATE.DISABLING, 1);
    							m_dataDownloadPolicyEngine.UpdateRadioState(ConnectivityEngine.RADIO_STATE.DISABLING, 1);
    							m_wifiPromotionPolicyEngine.UpdateRadioState(ConnectivityEngine.RADIO_STATE.DISABLING, 1);
    							m_wifiProximityManager.UpdateRadioState(ConnectivityEngine.RADIO_STATE.DISABLING, 1);
    							// A disconnect event goes out only if the device is selected and
    							// connection stats were running. A missing SSID or BSSID is sent
    							// as UNKNOWN.
    							if (m_bDeviceSelected && m_bConnectionStatsStarted)
    							{
    								StopConnectionStatusPolling(false);
    								MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][WIFI_STATE_DISABLING] Executing Remove_ACTIVE_ANALYTICS_CHECK();");
    								Remove_ACTIVE_ANALYTICS_CHECK();
    								if (m_handler.hasMessages(10))
    								{
    									MNDLog.i("MNDLOG_JAVA_WIFI", "Removing  CHECK_DISCONNECTED_STATUS as WifiManager.WIFI_STATE_DISABLING is true");
    									m_handler.removeMessages(10);
    								}
    								MNDLog.i("MNDLOG_JAVA_WIFI", "Sending Disconnect due to radio off");
    								CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
    								response.SetModule("smwifi");
    								response.SetSourcingModule("smwifi");
    								response.SetOriginalModule("smwifi");
    								response.SetCommand("connectionnotify");
    								response.SetString("state", "disconnected");
    								response.SetInt("offloaded", m_ConnectionAnalytics.getOffloaded());
    								response.SetError(3200);
    								String s_SSID = m_sLastConnectedSSID;
    								if (s_SSID == null || s_SSID.length() == 0)
    								{
    									s_SSID = "UNKNOWN";
    								}
    								String sBSSID = m_sLastConnectedBSSID;
    								if (sBSSID == null || sBSSID.length() == 0)
    								{
    									sBSSID = "UNKNOWN";
    								}
    								response.SetString("ssid", s_SSID);
    								response.SetString("bssid", sBSSID);
    								int scanResult = GetRSSIForBSSID(sBSSID);
    								response.SetString("rssi", Integer.toString(scanResult));
    								MNDLog.d("MNDLOG_JAVA_WIFI", "[Disconnect][Disabling_WiFi][NWD_2164] BSSID = " + sBSSID + " ... RSSI = " + scanResult);
    								MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][SMEVENT][case WifiManager.WIFI_STATE_DISABLING] Executing SendEvent for state = " + response.GetString("state") + " ,SSID = " + s_SSID + " ,BSSID = " + sBSSID);
    								SendEvent(response);
    							}
    							break;
    						}
    						
    						case WifiManager.WIFI_STATE_DISABLED:
    						{
    							PrintConfiguredNetworks("WIFI_STATE_DISABLED");
    							SmartOffloadFeatures.getInstance(m_context).updateOffloadedStates(false);
    							PrintCarrierProfilesFromSharedPreference("[WIFI_STATE_DISABLED]");
    							if (m_handler.hasMessages(114))
    							{
    								m_handler.removeMessages(114);
    							}
    							if (m_Time_When_CHECK_CONNECTED_STATUS_Posted >= 0L)
    							{
    								m_Time_When_CHECK_CONNECTED_STATUS_Posted = 0L;
    								MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_438][WIFI_STATE_DISABLING]  m_Time_When_CHECK_CONNECTED_STATUS_Posted is set to " + m_Time_When_CHECK_CONNECTED_STATUS_Posted + "ms");
    							}
    							SetHasActiveData(false);
    							if (!m_bHasActiveWWANData)
    							{
    								ClearCarrierSsidsForActiveDataFromScanFilterList("WIFI_STATE_DISABLED");
    							}
    							SetBSSIDCapability(true);
    							MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_6801][WIFI_STATE_DISABLED]...");
    							m_ExternallyConnectedTime = 0L;
    							MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][MND_8142][WIFI_STATE_DISABLED][HasActiveData] Reset m_ExternallyConnectedTime = 0, m_bHasActiveData = " + m_bHasActiveData + ", m_bHasActiveWWANData = " + m_bHasActiveWWANData);
    							m_loginStartTime = -1L;
    							MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_8556][WIFI_STATE_DISABLED] Reset m_loginStartTime = -1");
    							m_bCarrierProfilesSet = false;
    							MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1055][WIFI_STATE_DISABLED] Reset m_bCarrierProfilesSet = false");
    							stopEulaStamper("[WiFiEngine.HandleMessage()] WifiManager.WIFI_STATE_DISABLED");
    							cancelExternalIpAddrTask();
    							// This is the second half of a radio toggle. WiFi is switched back
    							// on and m_bDeviceEnabled is cleared so the ENABLED handler
    							// finishes the toggle. The rest of the disabled handling is
    							// skipped.
    							if (m_bToggleRadioAfterDisconnect)
    							{
    								m_bDeviceEnabled = false;
    								MNDLog.i("MNDLOG_JAVA_WIFI", "TRACKRADIO: Executing wifimanager.setWifiEnabled(true) as m_bToggleRadioAfterDisconnect is  " + m_bToggleRadioAfterDisconnect);
    								wifimanager.setWifiEnabled(true);
    								break;
    							}
    							if (m_bNWDRequstToConnectInProgress)
    							{
    								m_bNWDRequstToConnectInProgress = false;
    								MNDLog.i("MNDLOG_JAVA_WIFI", "TRACKRADIO: HandleMessage:WIFI_STATE_DISABLED  Set m_bNWDRequstToConnectInProgress to false");
    							}
    							// Radio-off cleanup runs once per enabled period. A repeated
    							// DISABLED finds m_bDeviceEnabled false and skips it.
    							if (m_bDeviceEnabled)
    							{
    								m_radioPolicyEngine.UpdateRadioState(ConnectivityEngine.RADIO_STATE.DISABLED, 1);
    								m_dataDownloadPolicyEngine.UpdateRadioState(ConnectivityEngine.RADIO_STATE.DISABLED, 1);
    								m_wifiPromotionPolicyEngine.UpdateRadioState(ConnectivityEngine.RADIO_STATE.DISABLED, 1);
    								m_wifiProximityManager.UpdateRadioState(ConnectivityEngine.RADIO_STATE.DISABLED, 1);
    								MNDLog.v("MNDLOG_JAVA_WIFI", "TRACKRADIO: HandleMessage:WIFI_STATE_DISABLED, m_bDeviceEnabled=true");
    								m_bDeviceEnabled = false;
    								m_bWaitingForAutoScan = false;
    								m_bWaitingForScan = false;
    								m_BSSIDListMap.clear();
    								m_SSIDBSSIDMap.clear();
    								// The carrier SSID list survives radio off while
    								// m_bEnforceSecondsNeededForCarrierAPAdd is set.
    								if (!m_bEnforceSecondsNeededForCarrierAPAdd)
    								{
    									m_listCarrierSSIDs.clear();
    								}
    								m_listCarrierWisprSSIDs.clear();
    								m_listSprintmschapv2SSIDs.clear();
    								m_listSprinteapakaSSIDs.clear();
    								m_listEAPConnMoSSIDs.clear();
    								MNDLog.v("MNDLOG_JAVA_WIFI", "TRACKRADIO: _MND_2543_  HandleMessage:WIFI_STATE_DISABLED, m_bDeviceEnabled=true  m_bWaitingForAutoScan set to " + m_bWaitingForAutoScan);
    								if (m_bDeviceSelected)
    								{
    									if (m_bConnectionStatsStarted)
    									{
    										StopConnectionStatusPolling(false);
    										MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][WIFI_STATE_DISABLED] Executing Remove_ACTIVE_ANALYTICS_CHECK();");
    										Remove_ACTIVE_ANALYTICS_CHECK();
    										if (m_handler.hasMessages(10))
    										{
    											MNDLog.i("MNDLOG_JAVA_WIFI", "Removing  CHECK_DISCONNECTED_STATUS as WifiManager.WIFI_STATE_DISABLED is true");
    											m_handler.removeMessages(10);
    										}
    										MNDLog.i("MNDLOG_JAVA_WIFI", "Sending Disconnect due to radio off");
    										CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
    										response.SetModule("smwifi");
    										response.SetSourcingModule("smwifi");
    										response.SetOriginalModule("smwifi");
    										response.SetCommand("connectionnotify");
    										response.SetString("state", "disconnected");
    										response.SetInt("offloaded", m_ConnectionAnalytics.getOffloaded());
    										response.SetError(3200);
    										String s_SSID = m_sLastConnectedSSID;
    										if (s_SSID == null || s_SSID.length() == 0)
    										{
    											s_SSID = "UNKNOWN";
    										}
    										String sBSSID = m_sLastConnectedBSSID;
    										if (sBSSID == null || sBSSID.length() == 0)
    										{
    											sBSSID = "UNKNOWN";
    										}
    										int scanResult = GetRSSIForBSSID(m_sLastConnectedBSSID);
    										response.SetString("rssi", Integer.toString(scanResult));
    										MNDLog.d("MNDLOG_JAVA_WIFI", "[Disconnect][Wi-Fi Off][NWD_2164] BSSID = " + m_sLastConnectedBSSID + " ... RSSI = " + scanResult);
    										response.SetString("ssid", s_SSID);
    										response.SetString("bssid", sBSSID);
    										MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][SMEVENT][case WifiManager.WIFI_STATE_DISABLED] Executing SendEvent for state = " + response.GetString("state") + " ,SSID = " + s_SSID + " ,BSSID = " + sBSSID);
    										SendEvent(response);
    									}
    									CSEvent powernotify = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
    									powernotify.SetFromJava();
    									powernotify.SetModule("smwifi");
    									powernotify.SetSourcingModule("smwifi");
    									powernotify.SetOriginalModule("smwifi");
    									powernotify.SetCommand("powernotify");
    									powernotify.SetBool("poweron", true);
    									powernotify.SetBool("powerquerysuccess", true);
    									powernotify.SetBool("radioon", false);
    									powernotify.SetBool("radiostateknown", true);
    									powernotify.SetError(0);
    									MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][SMEVENT][case WifiManager.WIFI_STATE_DISABLED] Executing SendEvent for command = " + powernotify.GetCommand() + " ,radioon = false");
    									SendEvent(powernotify);
    								}
    								else
    								{
    									MNDLog.v("MNDLOG_JAVA_WIFI", "TRACKRADIO: Error:- Skipping last Radio disabled  event for adaptor.");
    								}
    							}
    							else
    							{
    								MNDLog.v("MNDLOG_JAVA_WIFI", "TRACKRADIO: HandleMessage:WIFI_STATE_DISABLED (2), m_bDeviceEnabled=false");
    							}
    							// The event fires only on a real change. Because the state starts
    							// as UNKNOWN, the first OFF or ON is always reported. The same
    							// event name is used both ways, with false meaning off.
    							if (m_lastWifiRadioState != WIFI_RADIO_STATE.OFF)
    							{
    								m_lastWifiRadioState = WIFI_RADIO_STATE.OFF;
    								SendUserActionEvent("wifiradioturnedon", false);
    							}
    							break;
    						}
    						
    						case WifiManager.WIFI_STATE_ENABLING:
    						{
    							MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_6801][WIFI_STATE_ENABLING]...");
    							MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM]TRACKRADIO: HandleMessage, WIFI_STATE_ENABLING");
    							if (m_bToggleRadioAfterDisconnect)
    							{
    								MNDLog.i("MNDLOG_JAVA_WIFI", "TRACKRADIO: Skipping WifiManager.WIFI_STATE_ENABLING handling as m_bToggleRadioAfterDisconnect is  " + m_bToggleRadioAfterDisconnect);
    								break;
    							}
    							m_radioPolicyEngine.UpdateRadioState(ConnectivityEngine.RADIO_STATE.ENABLING, 1);
    							m_dataDownloadPolicyEngine.UpdateRadioState(ConnectivityEngine.RADIO_STATE.ENABLING, 1);
    							m_wifiPromotionPolicyEngine.UpdateRadioState(ConnectivityEngine.RADIO_STATE.ENABLING, 1);
    							m_wifiProximityManager.UpdateRadioState(ConnectivityEngine.RADIO_STATE.ENABLING, 1);
    							break;
    						}
    						
    						case WifiManager.WIFI_STATE_ENABLED:
    						{
    							MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-1619][MND_6801][WIFI_STATE_ENABLED]...");
    							MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM]TRACKRADIO: HandleMessage, WIFI_STATE_ENABLED");
    							if (PolicyOverrides.GetInstance().getCMSuspended())
    							{
    								PrintCarrierProfilesFromSharedPreference("[WIFI_STATE_ENABLED_CM_SUSPENDED]");
    								RemoveConfiguredCarrierProfiles(false);
    							}
    							else
    							{
    								PrintCarrierProfilesFromSharedPreference("[WIFI_STATE_ENABLED]");
    							}
    							// Acts only when WifiManager also reports ENABLED, so an ENABLED
    							// intent that no longer matches the radio is ignored.
    							if (wifi_state_from_wifimanager == WifiManager.WIFI_STATE_ENABLED)
    							{
    								// A scan is expected after enabling, unless scanning is
    								// disabled.
    								if (!isScanDisabled())
    								{
    									m_bWaitingForScan = true;
    								}
    								m_bCarrierProfilesSet = false;
    								MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1055][WIFI_STATE_ENABLED] Reset m_bCarrierProfilesSet = false");
    								if (m_handler.hasMessages(114))
    								{
    									MNDLog.i("MNDLOG_JAVA_WIFI", "[WIFI_STATE_ENABLED] removing TRACK_PROFILE_ADDED_TO_CONFIG_STORE_EVENT");
    									m_handler.removeMessages(114);
    								}
    								// m_ExternallyConnectedTime becomes non-zero on the first
    								// ENABLED and is reset on DISABLING and DISABLED, so the rest
    								// of this block runs once per enable.
    								if (m_ExternallyConnectedTime > 0L)
    								{
    									MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][MND_8142][WIFI_STATE_ENABLED] Skipping WIFI_STATE_ENABLED handling because we received back to back WIFI_STATE_ENABLED events");
    									break;
    								}
    								m_ExternallyConnectedTime = System.currentTimeMillis();
    								MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][MND_8142][WIFI_STATE_ENABLED] m_ExternallyConnectedTime = " + m_ExternallyConnectedTime);
    								if (m_InterfaceName.length() == 0)
    								{
    									ConnectivityEngine.ErrorResult errResult = GetInterfaceName(1);
    									if (errResult != ConnectivityEngine.ErrorResult.NONE)
    									{
    										MNDLog.e("MNDLOG_JAVA_WIFI", "GetInterfaceName() returned = " + errResult.name());
    									}
    								}
    								// This is the end of a radio toggle. The flag is cleared and
    								// the device is marked enabled without notifying the policy
    								// engines, which were not told the radio went off.
    								if (m_bToggleRadioAfterDisconnect)
    								{
    									MNDLog.i("MNDLOG_JAVA_WIFI", "TRACKRADIO: Skipping WifiManager.WIFI_STATE_ENABLED handling as m_bToggleRadioAfterDisconnect is  " + m_bToggleRadioAfterDisconnect);
    									m_bToggleRadioAfterDisconnect = false;
    									MNDLog.i("MNDLOG_JAVA_WIFI", "TRACKRADIO: m_bToggleRadioAfterDisconnect set to " + m_bToggleRadioAfterDisconnect);
    									m_bDeviceEnabled = true;
    									break;
    								}
    								WifiConfigurationManager.getInstance().updateConfiguredNetworks();
    								PrintConfiguredNetworks("WIFI_STATE_ENABLED");
    								// Full enable handling runs only on a transition from
    								// disabled.
    								if (!m_bDeviceEnabled)
    								{
    									m_radioPolicyEngine.UpdateRadioState(ConnectivityEngine.RADIO_STATE.ENABLED, 1);
    									m_dataDownloadPolicyEngine.UpdateRadioState(ConnectivityEngine.RADIO_STATE.ENABLED, 1);
    									m_wifiPromotionPolicyEngine.UpdateRadioState(ConnectivityEngine.RADIO_STATE.ENABLED, 1);
    									m_wifiProximityManager.UpdateRadioState(ConnectivityEngine.RADIO_STATE.ENABLED, 1);
    									P2MSDK_wrapper.getInstance().processPendingOperations();
    									if (!IsUserProfileModeEnabled() && IsActiveModeEnabled()) {}
    									MNDLog.i("MNDLOG_JAVA_WIFI", "[3808][HandleMessage:WIFI_STATE_ENABLED] Reset band-steering variables");
    									m_bBandSteeringSuspendedDueToExternalConnection = false;
    									m_bPendingDisconnectDueToBandChange = false;
    									// Pending band-steering messages are dropped along with
    									// the reset flags.
    									m_handler.removeMessages(133);
    									MNDLog.i("MNDLOG_JAVA_WIFI", "[QoS_Tracking][HandleMessage:WIFI_STATE_ENABLED] Executing DisableAllNWDBlacklistedProfiles");
    									DisableAllNWDBlacklistedProfiles(false);
    									m_bDeviceEnabled = true;
    									CSEvent powernotify = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
    									powernotify.SetFromJava();
    									powernotify.SetModule("smwifi");
    									powernotify.SetSourcingModule("smwifi");
    									powernotify.SetOriginalModule("smwifi");
    									powernotify.SetCommand("powernotify");
    									powernotify.SetBool("poweron", true);
    									powernotify.SetBool("powerquerysuccess", true);
    									powernotify.SetBool("radioon", true);
    									powernotify.SetBool("radiostateknown", true);
    									powernotify.SetError(0);
    									MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][SMEVENT][case WifiManager.WIFI_STATE_ENABLED] Executing SendEvent for command = " + powernotify.GetCommand() + " ,radioon = true");
    									SendEvent(powernotify);
    									// setprofiles commands received while the radio was off
    									// are replayed now with a dummy response, then discarded.
    									if (m_SetProfileCommandMap.size() > 0)
    									{
    										Enumeration<String> strEnum = Collections.enumeration(m_SetProfileCommandMap.keySet());
    										while (strEnum.hasMoreElements())
    										{
    											MNDLog.v("MNDLOG_JAVA_WIFI", "_USRPROFILESUPPORT:- case WifiManager.WIFI_STATE_ENABLED :- Executing OnCommand_setprofiles");
    											String sKey = strEnum.nextElement();
    											ISEvent command = m_SetProfileCommandMap.get(sKey);
    											CSEvent dummy = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
    											OnCommand_setprofiles(command, dummy);
    										}
    										m_SetProfileCommandMap.clear();
    									}
    									MNDLog.v("MNDLOG_JAVA_WIFI", "[MNDPM]: Executing RemoveCarrierProfiles() on WifiManager.WIFI_STATE_ENABLED");
    									MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_1275] Executing RemoveCarrierProfiles SourceID 2");
    									RemoveCarrierProfiles();
    									// On Android O and later, Android connectivity is
    									// suppressed for 30 s after enabling.
    									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    									{
    										MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_4261] WiFi Enabled: Executing SuppressAndroidConnectivity");
    										SuppressAndroidConnectivity(30000L);
    									}
    								}
    								else
    								{
    									MNDLog.v("MNDLOG_JAVA_WIFI", "TRACKRADIO: HandleMessage:WIFI_STATE_ENABLED, m_bDeviceEnabled=true");
    								}
    								if (m_lastWifiRadioState != WIFI_RADIO_STATE.ON)
    								{
    									m_lastWifiRadioState = WIFI_RADIO_STATE.ON;
    									SendUserActionEvent("wifiradioturnedon", true);
    								}
    							}
    							break;
    						}
    						
    						default:
    							break;
    					}
    				}
    				else if (intentAction.equals("android.net.wifi.SCAN_RESULTS"))
    				{
    					SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", 4);
    					// When NWD band steering is on and no steering message is pending, band 1
    					// means the 5 GHz mode may need undoing. Any other band means the stored
    					// flag is out of step, so it is cleared.
    					if (prefs.getBoolean("NWDBandSteeringEnabled", false))
    					{
    						MNDLog.d("MNDLOG_JAVA_WIFI", "[SCAN_RESULTS_AVAILABLE_ACTION][3808][3809] NWD band steering in effect");
    						if (!m_handler.hasMessages(133) && getWifiManager(m_service) != null)
    						{
    							if (getFrequencyBand() == 1)
    							{
    								MNDLog.d("MNDLOG_JAVA_WIFI", "[SCAN_RESULTS_AVAILABLE_ACTION][3808][3809] Catch all to resotre auto mode, in case 5g connection fails");
    								CheckDeactivate5gMode("SCAN_RESULTS_AVAILABLE_ACTION");
    							}
    							else
    							{
    								MNDLog.d("MNDLOG_JAVA_WIFI", "[SCAN_RESULTS_AVAILABLE_ACTION][3808][3809] Catch all to reset NWDBandSteeringEnabled if out of synd with current radio mode");
    								SharedPreferences.Editor ed = prefs.edit();
    								ed.putBoolean("NWDBandSteeringEnabled", false);
    								ed.commit();
    							}
    						}
    					}
    					else
    					{
    						CheckActivate5gMode("", "SCAN_RESULTS_AVAILABLE_ACTION");
    					}
    					
    					// Everything from here runs under the scan lock. Each break inside it ends
    					// handling of this intent.
    					synchronized (m_ScanOperationLock)
    					{
    						if (m_policySettingsEngine.IsBackgroundScanModeEnabled)
    						{
    							// Background scan triggers run before the enabled and setup
    							// checks, so they see every scan result broadcast.
    							m_OffloadTriggers.handleBackgroundScanTrigger(m_policySettingsEngine.m_CarrierSSIDList, false);
    						}
    						if (!m_bDeviceEnabled)
    						{
    							MNDLog.v("MNDLOG_JAVA_WIFI", " [ _MND_2543_SAL ] [SCAN_RESULTS_AVAILABLE_ACTION_Tracking] Skipping  WifiManager.SCAN_RESULTS_AVAILABLE_ACTION intent handling as m_bDeviceEnabled is " + m_bDeviceEnabled);
    							break;
    						}
    						if (ApplicationMonitor.isSetupProcessRunning(m_service))
    						{
    							MNDLog.v("MNDLOG_JAVA_WIFI", " [SCAN_RESULTS_AVAILABLE_ACTION_Tracking] Skipping  WifiManager.SCAN_RESULTS_AVAILABLE_ACTION intent handling as OOBE is running");
    							break;
    						}
    						WifiManager wifimanager = getWifiManager(m_service);
    						if (wifimanager == null)
    						{
    							MNDLog.v("MNDLOG_JAVA_WIFI", " [ _MND_2543_SAL ] [SCAN_RESULTS_AVAILABLE_ACTION_Tracking] Skipping  WifiManager.SCAN_RESULTS_AVAILABLE_ACTION intent handling as WifiManager is null");
    							break;
    						}
    						// Scan results are not processed until the carrier profiles are set.
    						if (!m_bCarrierProfilesSet)
    						{
    							MNDLog.i("MNDLOG_JAVA_WIFI", "_MND_2543_SAL Handling ScanResult Notification - Skip scan result processing until we have set the carrier profiles [MND-7612]");
    							break;
    						}
    						WifiConfigurationManager.getInstance().updateConfiguredNetworks();
    						List<ScanResult> rawnetworklistOrg = getScanResults(wifimanager);
    						if (rawnetworklistOrg == null || rawnetworklistOrg.isEmpty())
    						{
    							MNDLog.v("MNDLOG_JAVA_WIFI", "networklist from wifimanager.getScanResults() is NULL or empty");
    							break;
    						}
    						ArrayList<ScanResult> rawnetworklist = filterInvalidApFromScanResult(rawnetworklistOrg);
    						
    						if (IsScreenOn())
    						{
    							Intent fIntent = null;
    							// The pending failure dialog is taken and cleared under its lock,
    							// so it is shown at most once.
    							synchronized (m_failureDialogIntentLock)
    							{
    								if (m_failureDialogIntent != null)
    								{
    									fIntent = m_failureDialogIntent;
    									m_failureDialogIntent = null;
    								}
    							}
    							if (fIntent != null)
    							{
    								Bundle extras = fIntent.getExtras();
    								if (extras != null)
    								{
    									MNDLog.v("MNDLOG_JAVA_WIFI", "Scan finished, screen is ON and there were command to show failure dialog. Check if network still available...");
    									String ssid = extras.getString("ssid");
    									String bssid = extras.getString("bssid");
    									boolean available = false;
    									int size = rawnetworklist.size();
    									for (int i = 0; i < size; i++)
    									{
    										ScanResult sres = rawnetworklist.get(i);
    										// The SSID must match exactly and the BSSID ignoring
    										// case. If the network is gone, the dialog is dropped.
    										if (sres != null && sres.SSID != null && sres.BSSID != null && ssid != null && bssid != null
    												&& ssid.equals(sres.SSID) && bssid.equalsIgnoreCase(sres.BSSID))
    										{
    											available = true;
    											break;
    										}
    									}
    									if (available)
    									{
    										MNDLog.v("MNDLOG_JAVA_WIFI", "Network (" + ssid + ", " + bssid + ") still available, showing failure dialog.");
    										UtilityFuncs.StartActivity(m_service, fIntent);
    									}
    									else
    									{
    										MNDLog.v("MNDLOG_JAVA_WIFI", "Network (" + ssid + ", " + bssid + ") is not available anymore.");
    									}
    								}
    							}
    						}
    						
    						try
    						{
    							MNDLog.i("MNDLOG_JAVA_WIFI", "_MND_2543_SAL [RSSI_SORT] Executing Sort by RSSI Before ProcessScanResultNotification . rawnetworklist size is " + rawnetworklist.size());
    							// Sort failures are caught, so the list is still processed, just
    							// unsorted.
    							Collections.sort(rawnetworklist, rssicomparator);
    							for (ScanResult sr : rawnetworklist)
    							{
    								if (!isBSSIDInvalid(sr.BSSID))
    								{
    									MNDLog.i("MNDLOG_JAVA_WIFI", "_MND_2543_SAL [RSSI_SORT] SSID:" + sr.SSID + ",BSSID:" + sr.BSSID + ", RSSI:" + sr.level + ", FREQUENCY:" + sr.frequency);
    								}
    							}
    						}
    						catch (Exception e)
    						{
    							MNDLog.e("MNDLOG_JAVA_WIFI", "_MND_2543_SAL [RSSI_SORT] Exception when Executing Sorty by RSSI Before ProcessScanResultNotification");
    						}
    						MNDLog.i("MNDLOG_JAVA_WIFI", "_MND_2543_SAL [RSSI_SORT] Executed Sort by RSSI Before ProcessScanResultNotification . rawnetworklist size is " + rawnetworklist.size());
    						MNDLog.i("MNDLOG_JAVA_WIFI", "_MND_2543_SAL Executing ProcessScanResultNotification");
    						ProcessScanResultNotification(rawnetworklist);
    						MNDLog.i("MNDLOG_JAVA_WIFI", "[MND-6968] Handling ScanResult Notification Executing ProcessScanResultAndSendOperatorAPToPolicyServerMgr()");
    						ProcessScanResultAndSendOperatorAPToPolicyServerMgr(rawnetworklist);
    					}
    				}
    				else if (intentAction.equals("android.net.wifi.RSSI_CHANGED") && !m_bWaitingForScan)
    				{
    					// RSSI changes are handled only when no scan is pending.
    					CheckEnforceBSSIDWifiConfig("RSSI_CHANGED_ACTION");
    					MNDLog.v("MNDLOG_JAVA_WIFI", "Processing RSSI_CHANGED_ACTION intent. m_bWaitingForScan is false");
    					if (IsConnected(m_service) == 1)
    					{
    						StringBuilder sbSSID = new StringBuilder();
    						StringBuilder sbBSSID = new StringBuilder();
    						getCurrentSsidAndBssid(m_service, sbSSID, sbBSSID, "WifiManager.RSSI_CHANGED_ACTION");
    						MNDLog.v("MNDLOG_JAVA_WIFI", "Processing RSSI_CHANGED_ACTION intent. getCurrentSsidAndBssid() returned: " + sbSSID + " - " + sbBSSID);
    						// The last connected SSID and BSSID are filled from the current link
    						// only when no SSID is stored yet.
    						if (m_sLastConnectedSSID != null && m_sLastConnectedSSID.length() != 0)
    						{
    							MNDLog.v("MNDLOG_JAVA_WIFI", "Processing RSSI_CHANGED_ACTION intent. m_sLastConnectedSSID: " + m_sLastConnectedSSID + " m_sLastConnectedBSSID: " + m_sLastConnectedBSSID);
    						}
    						else
    						{
    							MNDLog.v("MNDLOG_JAVA_WIFI", "Processing RSSI_CHANGED_ACTION intent. Resetting m_sLastConnectedSSID/BSSID as m_sLastConnectedSSID is null or empty");
    							m_sLastConnectedSSID = sbSSID.toString();
    							m_sLastConnectedBSSID = sbBSSID.toString();
    							MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_1766][HandleMessage][WifiManager.RSSI_CHANGED_ACTION] Setting m_sLastConnectedSSID=" + m_sLastConnectedSSID + ", m_sLastConnectedBSSID=" + m_sLastConnectedBSSID);
    						}
    						
    						// SSIDs that may not be reported get the networknotify_unknown command
    						// instead.
    						Boolean bCanSendEvent = IsSendEventAllowedForSSID(sbSSID.toString(), NetWiseConstants.CredentialType.CR_POST_WIFI_CREDENTIALS_API, true);
    						CSEvent rssinotify = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
    						rssinotify.SetFromJava();
    						rssinotify.SetModule("smwifi");
    						if (bCanSendEvent)
    						{
    							rssinotify.SetCommand("networknotify");
    						}
    						else
    						{
    							rssinotify.SetCommand("networknotify_unknown");
    						}
    						rssinotify.SetInt("rssi", msgIntent.getIntExtra("newRssi", -1));
    						rssinotify.SetString("ssid", sbSSID.toString());
    						rssinotify.SetString("bssid", sbBSSID.toString());
    						
    						Boolean bBlacklisted = false;
    						// Blacklist lookup is per BSSID for BSSID-mode SSIDs and per SSID
    						// otherwise. The SSID is passed quoted.
    						if (ShouldUseBSSIDConnectivity(sbSSID.toString()))
    						{
    							bBlacklisted = m_blacklistEngine.IsAccessPointBlacklisted("\"" + sbSSID.toString() + "\"", sbBSSID.toString());
    						}
    						else
    						{
    							bBlacklisted = m_blacklistEngine.IsAccessPointBlacklisted("\"" + sbSSID.toString() + "\"");
    						}
    						rssinotify.SetBool("blacklisted", bBlacklisted);
    						
    						NWDScanResult thisNWDScanResult = null;
    						if (m_BSSIDListMap.containsKey(sbBSSID.toString()))
    						{
    							thisNWDScanResult = m_BSSIDListMap.get(sbBSSID.toString());
    							if (thisNWDScanResult != null)
    							{
    								// The cached scan entry takes the new RSSI and blacklist state
    								// before the update intent is raised.
    								thisNWDScanResult.markBlackListed(bBlacklisted);
    								ScanResult osScanresult = thisNWDScanResult.ScanResult();
    								osScanresult.level = rssinotify.GetInt("rssi");
    								thisNWDScanResult.updateScanResult(osScanresult);
    								Raise_NOTIFY_MANGED_NETWORK_RSSI_UPDATED_intent("networknotify", thisNWDScanResult);
    							}
    						}
    						rssinotify.SetInt("wagaggregatortype", thisNWDScanResult != null ? thisNWDScanResult.getWagType().ordinal() : WagType.WAG_TYPE_NONE.ordinal());
    						// This overwrites the flag set above. With no cached entry, the event
    						// reports not blacklisted.
    						rssinotify.SetBool("blacklisted", thisNWDScanResult != null ? thisNWDScanResult.IsBlackListed() : false);
    						rssinotify.SetError(0);
    						if (thisNWDScanResult == null)
    						{
    							MNDLog.e("MNDLOG_JAVA_WIFI", "ProcessMNDScanResults.Skipping [0] Raising intent [event_type:networknotify]com.dallenia.netwise.NOTIFY_MANGED_NETWORK_RSSI_UPDATED for profile " + rssinotify.GetString("ssid") + "::" + rssinotify.GetString("bssid") + "@ rssi level " + rssinotify.GetInt("rssi"));
    						}
    						
    						if (IsNetworkInfoValid(rssinotify))
    						{
    							// Only valid readings enter the RSSI histogram.
    							m_RssiHistogram.AddRssi(msgIntent.getIntExtra("newRssi", -1));
    							MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_6801][HandleMessage::RSSI_CHANGED_ACTION][RSSI_Profile_tracking] Sending networknotify for SSID = " + sbSSID.toString() + " BSSID = " + sbBSSID.toString());
    							if (!isScanDisabled())
    							{
    								String source = "HandleMessage::RSSI_CHANGED_ACTION";
    								if (SendEvent_Network_Added(rssinotify.GetString("ssid"), rssinotify.GetString("bssid"), source))
    								{
    									MNDLog.e("MNDLOG_JAVA_WIFI", "[Translating RSSI_INFO_RECVD to NETWORK_ADDED][HandleMessage::RSSI_CHANGED_ACTION] Executed SendNetworkAdded for ssid:" + rssinotify.GetString("ssid") + ",bssid:" + rssinotify.GetString("bssid"));
    								}
    							}
    							SendNetworkNotify(rssinotify, null, null, -200);
    						}
    						else
    						{
    							MNDLog.e("MNDLOG_JAVA_WIFI", "[MND_6801][HandleMessage::RSSI_CHANGED_ACTION] Skipping SendEvent() - IsNetworkInfoValid() returns false.");
    						}
    					}
    					else
    					{
    						MNDLog.v("MNDLOG_JAVA_WIFI", "[4_HandleMessage::RSSI_CHANGED_ACTION] Ignoring RSSI_CAHNGED_ACTION - Not Connected");
    					}
    				}
    				else if (intentAction.equals("android.intent.action.DATE_CHANGED"))
    				{
    					// Date, time and timezone changes all reset the Boingo SDK update flag.
    					ResetBoingoSdkSprintUpdateFlag();
    				}
    				else if (intentAction.equals("android.intent.action.TIME_SET"))
    				{
    					ResetBoingoSdkSprintUpdateFlag();
    				}
    				else if (intentAction.equals("android.intent.action.TIMEZONE_CHANGED"))
    				{
    					ResetBoingoSdkSprintUpdateFlag();
    				}
    				else if (intentAction.equals("android.intent.action.QUICKBOOT_POWEROFF"))
    				{
    					// Quick-boot power off stops the service.
    					m_service.stopSelf();
    				}
    				else if (intentAction.equals("com.htc.intent.action.QUICKBOOT_POWEROFF"))
    				{
    					m_service.stopSelf();
    				}
    				else if (intentAction.equals("android.intent.action.USER_PRESENT"))
    				{
    					m_bUserLoggedIn = true;
    					MNDLog.v("MNDLOG_JAVA_WIFI", "[MND_6801][MNDPM]: ACTION_USER_PRESENT. m_bUserLoggedIn:" + m_bUserLoggedIn);
    					if (IsConnected(m_service) == 1)
    					{
    						SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", 4);
    						String prefSSID = prefs.getString("qos_ssid_to_blacklist", "");
    						String prefBSSID = prefs.getString("qos_bssid_to_blacklist", "");
    						String curSSID = getCurrentSSID(m_service.getApplicationContext());
    						String curBSSID = getCurrentBSSID(m_service.getApplicationContext());
    						// A QoS blacklist prompt saved earlier is shown once the user unlocks,
    						// and only if the device is still on the same SSID and BSSID. The
    						// saved entries are removed first, so the prompt appears once.
    						if (prefSSID.compareTo(curSSID) == 0 && prefBSSID.compareTo(curBSSID) == 0)
    						{
    							SharedPreferences.Editor editor = prefs.edit();
    							editor.remove("qos_ssid_to_blacklist");
    							editor.remove("qos_bssid_to_blacklist");
    							editor.commit();
    							PromptUserForQoSConfirmation(curSSID, curBSSID);
    						}
    					}
    					// Every AP alert is re-armed when the user unlocks.
    					Enumeration<String> strEnum = Collections.enumeration(m_wifi_alert_map.keySet());
    					while (strEnum.hasMoreElements())
    					{
    						String sKey = strEnum.nextElement();
    						m_wifi_alert_map.put(sKey, true);
    					}
    					// With the radio off, any AP alert notification is hidden.
    					if (!m_bDeviceEnabled)
    					{
    						m_service.hideApAlertNotification();
    						break;
    					}
    				}
    				else if (intentAction.equals("com.dallenia.netwise.REQUEST_ONDEMAND_UPDATE_ANALYTICS_USAGE_DATA"))
    				{
    					if (msgIntent.getBooleanExtra("com.dallenia.netwise.extra.WIFI_DATA_USAGE_REQUESTED", false))
    					{
    						CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
    						response.SetFromJava();
    						response.SetModule("smwifi");
    						response.SetSourcingModule("smwifi");
    						response.SetOriginalModule("smwifi");
    						response.SetCommand("requestondemandupdateanalyticsusagedata");
    						response.SetError(0);
    						MNDLog.i("MNDLOG_JAVA_WIFI", "[SMEVENT] Executing SendEvent for command = " + response.GetCommand());
    						SendEvent(response);
    					}
    				}
    				else if (intentAction.equals("com.dallenia.netwise.NOTIFY_WISPR_CREDENTIALS_POPULATED_IN_UI"))
    				{
    					String ssid;
    					if (msgIntent.hasExtra("com.dallenia.netwise.extra.SSID"))
    					{
    						ssid = msgIntent.getStringExtra("com.dallenia.netwise.extra.SSID");
    					}
    					else
    					{
    						ssid = "";
    					}
    					StopFilterSSIDFromScan(ssid, "[NOTIFY_WISPR_CREDENTIALS_POPULATED_IN_UI]", false);
    				}
    				else if (intentAction.equals("com.dallenia.netwise.NOTIFY_BOINGO_WAG_LOGIN_ATTEMPT"))
    				{
    					int errorCode = msgIntent.getIntExtra("errorcode", 0);
    					if (errorCode == 0)
    					{
    						StartBoingoConnectionTimer(0L);
    					}
    					boolean authFailed = true;
    					// 0 and 10007 both count as a successful login. Only 0 starts the
    					// connection timer.
    					if (errorCode == 0 || errorCode == 10007)
    					{
    						authFailed = false;
    						m_bWAGauthenticated = true;
    					}
    					BroadcastAuthenticationAttempt(true, authFailed, getCurrentSSID(m_service), getCurrentBSSID(m_service));
    					// When the SDK reports no signals tried, the last WAG network is
    					// blacklisted.
    					if (errorCode == WAGSDKWrapper.WAG_ERROR.WAG_ERROR_BOINGO_NO_SIGNALS_TRIED.getNumericType())
    					{
    						BlackListProfile(m_sLastWAGConnectedSSID, m_sLastWAGConnectedBSSID, NWDQoSMetricInfo.NWDQoSMetricResponseCode.RESPONSECODE_BOINGO_STOP_CONNECTION_RETRIES.ordinal());
    					}
    				}
    				else if (intentAction.equals("com.dallenia.netwise.NOTIFY_BOINGO_WAG_DB_UPDATE_ATTEMPT"))
    				{
    					int errorCode = msgIntent.getIntExtra("errorcode", 0);
    					BroadcastBoingoDBUpdateForQEAutomation(false, errorCode);
    				}
    				else if (intentAction.equals("com.dallenia.netwise.NOTIFY_CREDENTIAL_RETRIEVAL_IN_PROGRESS"))
    				{
    					m_bCredentialRetrievalInProgress = msgIntent.getBooleanExtra("credentialretrievalinprogress", false);
    				}
    				else if (intentAction.equals("com.dallenia.mnd.NWD_SERVICE_READY"))
    				{
    					if(SMSIMNDApplication.getFlavor().isFlavorOfSprintFamily() && IsConnected(m_service) == 1)
    	    			{
    	    				MNDLog.v("MNDLOG_JAVA_WIFI", "[CDMA_Auth] Processing NWD_SERVICE_READY intent.");

    	    				if(m_policySettingsEngine.cdmaPartnerAuthenticationData.m_bEnableCDMAPartnerWIFIAuthentication)
    	                	{
    	    					SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", 4);
    	    					long boingoStartConnectionTime = prefs.getLong("boingoStartConnectionTime", 0);
    	    					String boingoHotpotSSID = prefs.getString("boingoHotpotSSID", "");
    	    					String connectedSSID = getCurrentSSID(m_service.getApplicationContext());
    	    					MNDLog.v("MNDLOG_JAVA_WIFI", "[CDMA_Auth] boingoStartConnectionTime="+boingoStartConnectionTime+", boingoHotspotSSID="+boingoHotpotSSID);
    	    					// The Boingo timer resumes only while on the hotspot it was
    	    					// started for. A stored start time of 0 starts it fresh.
    	    					if (boingoHotpotSSID.equals(connectedSSID))
    	    					{
    	    						if (0 == boingoStartConnectionTime)
    	    						{
    	    							StartBoingoConnectionTimer(0);
    	    						}
    	    						else
    	    						{
    	    							// Elapsed time since the stored start, clamped to 0 if the
    	    							// clock went backwards. A start of 1,000,000 and a now of
    	    							// 1,030,000 give 30,000 ms.
    	    							long elapsedTime =  System.currentTimeMillis() - boingoStartConnectionTime;
    	    							if (elapsedTime < 0)
    	    							{
    	    								elapsedTime = 0;
    	    							}
    	    							StartBoingoConnectionTimer(elapsedTime);
    	    						}
    	    					} 
    	    					else 
    	    					{
    	    						MNDLog.v("MNDLOG_JAVA_WIFI", "[CDMA_Auth] The connected SSID does not match the last connected Boingo SSID");
    	    					}
    	                	}
    	    				else
    	    				{
    	    					// With CDMA partner authentication disabled, the timer is stopped.
    	    					StopBoingoConnectionTimer();
    	    				}
    	    			}
    	    			
    	    			MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_659] m_policySettingsEngine.m_nRssiHistogramBucketSize:"+m_policySettingsEngine.m_nRssiHistogramBucketSize);
    	    			// The histogram is re-initialized with the policy bucket size every time
    	    			// the service reports ready.
    	    			m_RssiHistogram.Initialize(m_policySettingsEngine.m_nRssiHistogramBucketSize);
    				}
    				else if (intentAction.equals("com.dallenia.mnd.action.SHUTDOWN_CM"))
    				{
    					MNDLog.v("MNDLOG_JAVA_WIFI", "ACTION_SHUTDOWN_CM");
    					PrintCarrierProfilesFromSharedPreference("[ACTION_SHUTDOWN_CM]");
    					RemoveConfiguredCarrierProfiles(false);
    				}
    				else if (intentAction.equals("com.dallenia.netwise.NOTIFY_POST_WIFI_CREDENTIALS_UPDATED"))
    				{
    					MNDLog.i("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS] Handling NOTIFY_POST_WIFI_CREDENTIALS_UPDATED:  Clearing API-provided-credential SSID from scan filter list");
    					// New credentials lift the scan filter and clear the failure count and the
    					// last empty-credential prompt time.
    					NWDSSIDScanListFilter.ClearMap(NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NO_API_CREDENTIALS);
    					SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", 4);
    					if (prefs.getInt("ApiProvidedCredentialFailures", -1) != -1)
    					{
    						MNDLog.i("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS] ApiProvidedCredentialFailures cleared");
    						SharedPreferences.Editor editor = prefs.edit();
    						editor.remove("ApiProvidedCredentialFailures");
    						editor.commit();
    					}
    					if (prefs.getLong("lastEmptyCredentialsLoginFailedPromptTime", 0L) != 0L)
    					{
    						MNDLog.i("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS] lastEmptyCredentialsLoginFailedPromptTime cleared");
    						SharedPreferences.Editor editor = prefs.edit();
    						editor.putLong("lastEmptyCredentialsLoginFailedPromptTime", 0L);
    						editor.commit();
    					}
    					Boolean bFirstTime = false;
    					// The first credential update is flagged. The default of true makes a
    					// missing key count as the first.
    					if (prefs.getBoolean("ApiProvidedCredentials_FirstTime", true))
    					{
    						MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-453] [POST_WIFI_CREDENTIALS] Handling NOTIFY_POST_WIFI_CREDENTIALS_UPDATED Intent: First Time");
    						SharedPreferences.Editor editor = prefs.edit();
    						editor.putBoolean("ApiProvidedCredentials_FirstTime", false);
    						editor.commit();
    						bFirstTime = true;
    					}
    					WifiManager wifimanager = getWifiManager(m_service);
    					if (wifimanager != null)
    					{
    						if (m_OperationMode.compareToIgnoreCase("Active") == 0)
    						{
    							String cSsid = getCurrentSSID(m_service.getApplicationContext());
    							// With location services off, carrier profiles are rebuilt from
    							// the new credentials, except on the first update.
    							if (enableCarrierProfileMgmtWhenLocDisabled() && isLocationServiceDisabled())
    							{
    								if (!bFirstTime)
    								{
    									RemoveConfiguredCarrierProfiles(false);
    									ConfigureAndSaveCarrierProfiles();
    								}
    							}
    							else if (cSsid != null && cSsid.length() > 0 && IsCarrierNetwork(cSsid))
    							{
    								// While connected to a carrier network, carrier profiles are
    								// filtered and removed, and then the filter is lifted.
    								MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-453] [POST_WIFI_CREDENTIALS] Handling NOTIFY_POST_WIFI_CREDENTIALS_UPDATED Intent: Disconnecting Carrier Network: " + cSsid);
    								FilterAllCarrierProfilesUsingAPICredentials(false, "com.dallenia.netwise.NOTIFY_POST_WIFI_CREDENTIALS_UPDATED");
    								MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_1275] Executing RemoveCarrierProfiles SourceID 3");
    								RemoveCarrierProfiles();
    								StopFilterAllCarrierProfilesUsingAPICredentials("com.dallenia.netwise.NOTIFY_POST_WIFI_CREDENTIALS_UPDATED", NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NO_API_CREDENTIALS);
    							}
    						}
    						// A scan is requested in every operation mode.
    						if (!startScan(wifimanager))
    						{
    							MNDLog.w("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS] Handling NOTIFY_POST_WIFI_CREDENTIALS_UPDATED Intent: WifiManager.startscan failed");
    						}
    					}
    					else
    					{
    						MNDLog.w("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS] Handling NOTIFY_POST_WIFI_CREDENTIALS_UPDATED Intent: WifiManager is null");
    					}
    				}
    				else if (intentAction.equals("com.dallenia.netwise.NOTIFY_POST_WIFI_CREDENTIALS_REMOVED"))
    				{
    					if (m_OperationMode.compareToIgnoreCase("Active") == 0)
    					{
    						// TRACK_REMOVE_PROFILE_FOR_EMPTY_CREDENTIAL is only a marker, and its
    						// handler just logs.
    						m_handler.sendEmptyMessageDelayed(126, 5000L);
    						MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_1275] Executing RemoveCarrierProfiles SourceID 4");
    						if (enableCarrierProfileMgmtWhenLocDisabled() && isLocationServiceDisabled())
    						{
    							MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-453] NOTIFY_POST_WIFI_CREDENTIALS_REMOVED and LS is disabled. Executing RemoveConfiguredCarrierProfiles");
    							RemoveConfiguredCarrierProfiles(false);
    						}
    						else
    						{
    							RemoveCarrierProfiles();
    						}
    					}
    					// Filtering runs in every mode. Profile removal runs only in Active mode.
    					FilterAllCarrierProfilesUsingAPICredentials(true, "NOTIFY_POST_WIFI_CREDENTIALS_REMOVED intent ");
    					SharedPreferences.Editor editor = m_service.getSharedPreferences("netwise_preferences", 4).edit();
    					editor.putLong("lastEmptyCredentialsLoginFailedPromptTime", 0L);
    					editor.commit();
    				}
    				else if (intentAction.equals("com.dallenia.netwise.NOTIFY_CDMA_SPRINT_WIFI_CREDENTIALS_UPDATED"))
    				{
    					String sErrordec = "";
    					String sTechType = "";
    					int nErrorCode = 0;
    					if (msgIntent.hasExtra("errorcode"))
    					{
    						nErrorCode = msgIntent.getIntExtra("errorcode", 99);
    					}
    					if (msgIntent.hasExtra("errorstring"))
    					{
    						sErrordec = msgIntent.getStringExtra("errorstring");
    					}
    					if (msgIntent.hasExtra("connectedtechnology"))
    					{
    						sTechType = msgIntent.getStringExtra("connectedtechnology");
    					}
    					MNDLog.v("MNDLOG_JAVA_WIFI", "[CDMA_Auth] Handling NOTIFY_CDMA_SPRINT_WIFI_CREDENTIALS_UPDATED Intent ErrorCode:" + nErrorCode + ",Errordec:" + sErrordec + ",TechType:" + sTechType);
    					// On success, every Sprint MSCHAPv2 SSID is released from the scan filter.
    					if (nErrorCode == 0)
    					{
    						int nCount = m_listSprintmschapv2SSIDs.size();
    						for (int i = 0; i < nCount; i++)
    						{
    							String sprintSSID = m_listSprintmschapv2SSIDs.get(i);
    							StopFilterSSIDFromScan(sprintSSID, "[CDMA_Auth][NOTIFY_CDMA_SPRINT_WIFI_CREDENTIALS_UPDATED]", false);
    						}
    					}
    					CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
    					// Only WiFi results are reported here. Other technologies are reported on
    					// the WWAN side.
    					if (sTechType.compareToIgnoreCase("WIFI") == 0)
    					{
    						response.SetFromJava();
    						response.SetModule("smwifi");
    						response.SetSourcingModule("smwifi");
    						response.SetOriginalModule("smwifi");
    						response.SetCommand("cdmawifiprovisioningoperationnotify");
    						response.SetString("connectedtechnology", sTechType);
    						response.SetError(nErrorCode);
    						response.SetErrorString(sErrordec);
    						MNDLog.i("MNDLOG_JAVA_WIFI", "[CDMA_Auth] [SMEVENT] Executing SendEvent for command = " + response.GetCommand());
    						SendEvent(response);
    					}
    					else
    					{
    						MNDLog.i("MNDLOG_JAVA_WIFI", "[CDMA_Auth] [SMEVENT] Skipping  SendEvent for command = " + response.GetCommand() + " Will be Send via WWAN");
    					}
    				}
    				
    				if (intentAction.equals("com.dallenia.netwise.NOTIFY_LIST_OF_BLACKLISTED_PROFILES"))
    				{
    					MNDLog.v("MNDLOG_JAVA_WIFI" + NWDQoSMetricInfo.QOS_TAG, "[MND_6801][QoS_Tracking][NOTIFY_LIST_OF_BLACKLISTED_PROFILES]:- Handling");
    					int operationtype = -1;
    					if (msgIntent.hasExtra("operationtype"))
    					{
    						operationtype = msgIntent.getIntExtra("operationtype", -1);
    					}
    					MNDLog.v("MNDLOG_JAVA_WIFI" + NWDQoSMetricInfo.QOS_TAG, "[MND_6801][QoS_Tracking][NOTIFY_LIST_OF_BLACKLISTED_PROFILES]:- Handling for operationtype " + operationtype);
    					if (m_bHasActiveData || m_bHasActiveWWANData)
    					{
    						MNDLog.v("MNDLOG_JAVA_WIFI" + NWDQoSMetricInfo.QOS_TAG, "[MND_6801][QoS_Tracking][NOTIFY_LIST_OF_BLACKLISTED_PROFILES]:- m_bHasActiveData is " + m_bHasActiveData + ",m_bHasActiveWWANData is " + m_bHasActiveWWANData);
    					}
    					// Without the array extra, handling ends here. The list itself is only
    					// logged.
    					if (!msgIntent.hasExtra("com.dallenia.netwise.extra.BLACKLISTSTRUCT_ARRAY"))
    					{
    						break;
    					}
    					List<BlacklistStruct> blacklistedAPs = msgIntent.getParcelableArrayListExtra("com.dallenia.netwise.extra.BLACKLISTSTRUCT_ARRAY");
    					MNDLog.v("MNDLOG_JAVA_WIFI" + NWDQoSMetricInfo.QOS_TAG, "[MND_6801][QoS_Tracking][NOTIFY_LIST_OF_BLACKLISTED_PROFILES]:- count of prfiles disabled is " + blacklistedAPs.size());
    					for (BlacklistStruct thisBlacklistedAP : blacklistedAPs)
    					{
    						MNDLog.v("MNDLOG_JAVA_WIFI" + NWDQoSMetricInfo.QOS_TAG, "[MND_6801][QoS_Tracking][NOTIFY_LIST_OF_BLACKLISTED_PROFILES]:- ssid: " + thisBlacklistedAP.ssid + ", bssid: " + thisBlacklistedAP.bssid);
    					}
    				}
    				
    				if (intentAction.equals("com.dallenia.netwise.BLACKLIST_DIALOG_RESPONSE"))
    				{
    					Bundle results = msgIntent.getExtras();
    					boolean bKeepitconnected = results.getBoolean("result");
    					String sSSID = results.getString("ssid");
    					String sBSSID = results.getString("bssid");
    					MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_6801][QoS_Tracking][NOTIFY_BLACKLIST_DIALOG_RESPONSE]: results from user prompt: " + bKeepitconnected);
    					// Declining blacklists the AP again. Accepting exempts it permanently and
    					// whitelists it if it is still in the profile store.
    					if (!bKeepitconnected)
    					{
    						MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_6801][NOTIFY_BLACKLIST_DIALOG_RESPONSE][BlackListProfiles....Threshold][connected][6] Executing Blacklisting for SSID:" + sSSID + ",BSSID:" + sBSSID);
    						BlackListProfile(sSSID, sBSSID, NWDQoSMetricInfo.NWDQoSMetricResponseCode.RESPONSECODE_PROFILE_RE_BLACKLISTED.ordinal());
    					}
    					else
    					{
    						MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_6801][NOTIFY_BLACKLIST_DIALOG_RESPONSE][BlackListProfiles....Threshold][connected][6] Executing AddToPermanentExclusionList for SSID:" + sSSID + ",BSSID:" + sBSSID);
    						m_blacklistEngine.AddToPermanentExclusionList(sSSID, sBSSID);
    						if (EnableBlackListedProfile(sSSID, sBSSID))
    						{
    							WhiteListProfile(sSSID, sBSSID, NWDQoSMetricInfo.NWDQoSMetricResponseCode.RESPONSECODE_USER_DISABLED_QOS_FOR_CURRENT_PROFILE.ordinal(), false);
    						}
    						else
    						{
    							MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_6801][NOTIFY_BLACKLIST_DIALOG_RESPONSE][BlackListProfiles....Threshold][connected][7] Skipping  whitelisting as the profiile   SSID:" + sSSID + ",BSSID:" + sBSSID + " is not in profile store");
    						}
    					}
    				}
    				
    				if (intentAction.equals("com.dallenia.mnd.action.DISCONNECT_FROM_PREMIUM_WIFI"))
    				{
    					String SSID = getCurrentSSID(m_context);
    					// Only Sprint flavors on a preferred WAG network disconnect. Handling ends
    					// either way.
    					if (SMSIMNDApplication.getFlavor().isFlavorOfSprintFamily() && IsSprintPreferedWAGType(SSID))
    					{
    						getWifiManager(m_service).disconnect();
    					}
    					break;
    				}
    				
    				if (intentAction.equals("com.dallenia.netwise.QOS_TEST_RESULT"))
    				{
    					MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_665] Received INTENT.ACTION.QOS_TEST_RESULT");
    					Bundle bundle = msgIntent.getExtras();
    					if (bundle != null)
    					{
    						int nTechType = bundle.getInt("com.dallenia.netwise.extra.TEST_SOURCE_TECH_TYPE", -1);
    						if (nTechType == 1)
    						{
    							QoSItem qositem = new QoSItem();
    							SetQosItem(bundle, qositem);
    							int testType = bundle.getInt("com.dallenia.netwise.extra.TEST_TYPE", 0);
    							if (testType == NWDQoSMetricInfo.NWDQoSMetricType.POST_CONNECT_LATENCY_RESPONSE.ordinal())
    							{
    								// A post-connect latency result counts only while
    								// BSS_CACHE_LATENCY is pending, and it cancels that message.
    								if (m_handler.hasMessages(121))
    								{
    									m_handler.removeMessages(121);
    								}
    								else
    								{
    									MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_665] Ignore test result since the BSS_CACHE_LATENCY message is NOT in the message queue");
    								}
    							}
    						}
    					}
    				}
    				
    				if (intentAction.equals("LAUNCH_CAPTIVE_PORTAL_BROWSER"))
    				{
    					MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_1182] Received LAUNCH_CAPTIVE_PORTAL_BROWSER");
    					OnHttpRedirectedCheckerFinished(true, null, null, 3);
    				}
    				
    				if (intentAction.equals("com.dallenia.netwise.CURRENT_LOCATION_ON_OFF_STATE"))
    				{
    					MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-453] Handling Location Mode Changed");
    					if (msgIntent.hasExtra("location_mode_state"))
    					{
    						boolean bLocationOnOffState = msgIntent.getBooleanExtra("location_mode_state", true);
    						UpdateCarrierNetworksForLocationServiceMode(bLocationOnOffState);
    					}
    				}
    				
    				if (intentAction.equals("com.dallenia.netwise.START_PERFORMANCE_TEST"))
    				{
    					MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2176] Received Intent: ACTION_START_PERFORMANCE_TEST");
    					// If another test or a related message is pending, the same intent is
    					// posted back as message 0 after 10 s. It then re-enters this handler
    					// until nothing blocks it.
    					if (m_PerformanceItem.isPerformanceTestInProgress() || m_handler.hasMessages(108) || m_handler.hasMessages(107) || m_handler.hasMessages(101))
    					{
    						MNDLog.w("MNDLOG_JAVA_WIFI", "Handling ACTION_START_PERFORMANCE_TEST: Rebroadcasting intent with delay as another test is in progress.");
    						Message rebroadcastStartPerformanceTestMsg = m_handler.obtainMessage();
    						rebroadcastStartPerformanceTestMsg.what = 0;
    						rebroadcastStartPerformanceTestMsg.obj = msgIntent;
    						m_handler.sendMessageDelayed(rebroadcastStartPerformanceTestMsg, TimeUnit.SECONDS.toMillis(10L));
    						break;
    					}
    					boolean bIsConnectionEvent = msgIntent.getBooleanExtra("bIsConnectionEvent", false);
    					String ssid = msgIntent.getStringExtra("com.dallenia.netwise.extra.SSID");
    					String bssid = msgIntent.getStringExtra("com.dallenia.netwise.extra.BSSID");
    					int sessionId = msgIntent.getIntExtra("sessionid", -1);
    					int locationSessionId = msgIntent.getIntExtra("locationsessionid", -1);
    					MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2176] SSID=" + ssid + ", BSSID=" + bssid + ", sessionId=" + sessionId + ", locationSessionId=" + locationSessionId);
    					// An empty SSID or BSSID is replaced by the current link's value.
    					if (ssid.isEmpty())
    					{
    						ssid = getCurrentSSID(m_context);
    						MNDLog.e("MNDLOG_JAVA_WIFI", "[NWD_2176] SSID is empty, setting it to the current connected SSID: " + ssid);
    					}
    					if (bssid.isEmpty())
    					{
    						bssid = getCurrentBSSID(m_context);
    						MNDLog.e("MNDLOG_JAVA_WIFI", "[NWD_2176] BSSID is empty, setting it to the current connected BSSID: " + bssid);
    					}
    					m_PerformanceItem.Clear();
    					m_PerformanceItem.setSessionId(sessionId);
    					m_PerformanceItem.setLocationSessionId(locationSessionId);
    					m_PerformanceItem.setLinkSpeed(GetCurrentLinkSpeed());
    					m_PerformanceItem.setSSID(ssid);
    					m_PerformanceItem.setBSSID(bssid);
    					m_PerformanceItem.setRssiStart(GetRSSIForBSSID(bssid));
    					m_PerformanceItem.setMobilityState(m_lastMobilityState.ordinal());
    					if (m_service.isAppInForeground())
    					{
    						m_PerformanceItem.setForegroundState(1);
    					}
    					else
    					{
    						m_PerformanceItem.setForegroundState(0);
    					}
    					boolean isCharging;
    					// Battery states 2 and 5 count as charging.
    					if (m_BatteryStatus.GetBatteryState() != 2 && m_BatteryStatus.GetBatteryState() != 5)
    					{
    						isCharging = false;
    					}
    					else
    					{
    						isCharging = true;
    					}
    					m_PerformanceItem.setBatteryCharging(isCharging);
    					m_PerformanceItem.setBatteryState(m_BatteryStatus.GetBatteryState());
    					m_PerformanceItem.setBatteryLevel((int) (m_BatteryStatus.GetBatteryLevel() >= 0.0 ? Math.round(m_BatteryStatus.GetBatteryLevel() * 100.0) : -1L));
    					QoSItem item = new QoSItem();
    					item.setSSID(ssid);
    					item.setBSSID(bssid);
    					if (bIsConnectionEvent)
    					{
    						MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2176][ACTION_START_PERFORMANCE_TEST] [ACTIVE_ANALYTICS_CHECK_" + m_nActiveThroughputCheckCount + "] Executing Remove_ACTIVE_ANALYTICS_CHECK");
    						Remove_ACTIVE_ANALYTICS_CHECK();
    						int nConnected = IsConnected(m_service);
    						if (nConnected == 1)
    						{
    							// The returned value is used as seconds, so 7 posts
    							// FORCE_THROUGHPUT_CHECK after 7,000 ms.
    							int nDelaySeconds = ParseMacAddressAndGetByteVal();
    							MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2176][ACTION_START_PERFORMANCE_TEST][ACTIVE_ANALYTICS_CHECK_" + m_nActiveThroughputCheckCount + "] ParseMacAddressAndGetByteVal = " + nDelaySeconds);
    							Message msgthroughputcheck = new Message();
    							msgthroughputcheck.what = 107;
    							msgthroughputcheck.arg1 = 0;
    							msgthroughputcheck.obj = item;
    							MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_2176][ACTION_START_PERFORMANCE_TEST][ACTIVE_ANALYTICS_CHECK_" + m_nActiveThroughputCheckCount + "]Posting FORCE_THROUGHPUT_CHECK with Delay of  " + nDelaySeconds + ",m_bForceKPIThroughputCheck is " + m_bForceKPIThroughputCheck + ",m_bRetryForceThroughputCheck is set to " + m_bRetryForceThroughputCheck);
    							m_handler.sendMessageDelayed(msgthroughputcheck, nDelaySeconds * 1000);
    						}
    						else
    						{
    							MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2176][ACTION_START_PERFORMANCE_TEST][ACTIVE_ANALYTICS_CHECK_" + m_nActiveThroughputCheckCount + "] Skipping  Throughput check as internet is not avilable.. or m_bConnectionStatsStarted is " + m_bConnectionStatsStarted + "nConnected  is " + nConnected);
    						}
    					}
    					else
    					{
    						MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2176][ACTION_START_PERFORMANCE_TEST] [ACTIVE_ANALYTICS_CHECK_" + m_nActiveThroughputCheckCount + "]. Executing Post_ACTIVE_ANALYTICS_CHECK() ,m_nActiveThroughputCheckCount is " + m_nActiveThroughputCheckCount);
    						Post_ACTIVE_ANALYTICS_CHECK();
    					}
    				}
    				
    				if (intentAction.equals("com.dallenia.netwise.START_PERFORMANCE_TEST_RESULT"))
    				{
    					MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2176][ACTION_PERFORMANCE_TEST_RESULT] Received Intent: ACTION_PERFORMANCE_TEST_RESULT");
    					// Results are accepted only while a test is marked in progress. The flag
    					// is cleared first, so a duplicate result is ignored.
    					if (m_PerformanceItem.isPerformanceTestInProgress())
    					{
    						m_PerformanceItem.setPerformanceTestInProgress(false);
    						MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2176][ACTION_PERFORMANCE_TEST_RESULT] setPerformanceTestInProgress flag = false");
    						String timestampStart = msgIntent.getStringExtra("timestampstart");
    						String timestampEnd = msgIntent.getStringExtra("timestampend");
    						int nErrorCode = msgIntent.getIntExtra("errorcode", 0);
    						if (timestampStart != null && !timestampStart.isEmpty())
    						{
    							m_PerformanceItem.setTimeStampStart(timestampStart);
    						}
    						if (timestampEnd != null && !timestampEnd.isEmpty())
    						{
    							m_PerformanceItem.setTimeStampEnd(msgIntent.getStringExtra("timestampend"));
    						}
    						m_PerformanceItem.setLatency(msgIntent.getIntExtra("latency", -1));
    						m_PerformanceItem.setThroughput(msgIntent.getIntExtra("throughput", -1));
    						QoSItem.CONNECTED_STATE state = GetNetworkConnectionState(m_service, m_PerformanceItem.getSSID(), m_PerformanceItem.getBSSID());
    						MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_2176][ACTION_PERFORMANCE_TEST_RESULT] CONNECTED_STATE = " + state.ordinal());
    						MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_2176][ACTION_PERFORMANCE_TEST_RESULT] nErrorCode = " + nErrorCode);
    						// The end RSSI is read only on success while still on the tested
    						// network. Otherwise a fixed -205 is reported.
    						if (nErrorCode == 0 && state == QoSItem.CONNECTED_STATE.NETWORK_CONNECTED)
    						{
    							m_PerformanceItem.setRssiEnd(GetRSSIForBSSID(m_PerformanceItem.getBSSID()));
    						}
    						else
    						{
    							m_PerformanceItem.setRssiEnd(-205);
    						}
    						if (m_PerformanceItem.getLatency() >= 0)
    						{
    							MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_665][NWD_2176][ACTION_PERFORMANCE_TEST_RESULT] m_BSSCachedLatency: " + m_PerformanceItem.getLatency());
    						}
    						CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
    						response.SetFromJava();
    						response.SetModule("smwifi");
    						response.SetSourcingModule("smwifi");
    						response.SetOriginalModule("smwifi");
    						response.SetCommand("performancenotify");
    						response.SetString("bssid", m_PerformanceItem.getBSSID());
    						response.SetInt("linkspeed", m_PerformanceItem.getLinkSpeed());
    						response.SetInt("throughput", m_PerformanceItem.getThroughput());
    						response.SetInt("latency", m_PerformanceItem.getLatency());
    						response.SetString("timestampperformancestart", m_PerformanceItem.getTimeStampStart());
    						response.SetString("timestampperformanceend", m_PerformanceItem.getTimeStampEnd());
    						response.SetInt("rssiperformancestart", m_PerformanceItem.getRssiStart());
    						response.SetInt("rssiperformanceend", m_PerformanceItem.getRssiEnd());
    						response.SetInt("foregroundstate", m_PerformanceItem.getForegroundState());
    						response.SetInt("sessionid", m_PerformanceItem.getSessionId());
    						response.SetInt("locationsessionid", m_PerformanceItem.getLocationSessionId());
    						response.SetInt("BatteryLevel", m_PerformanceItem.getBatteryLevel());
    						response.SetInt("BatteryState", m_PerformanceItem.getBatteryState());
    						MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_2176][NWD_4345][ACTION_PERFORMANCE_TEST_RESULT] Executing SendEvent for command=performancenotify: bssid="
    								+ m_PerformanceItem.getBSSID() + ", latency=" + m_PerformanceItem.getLatency()
    								+ ", throughput=" + m_PerformanceItem.getThroughput() + ", linkspeed="
    								+ m_nLinkSpeedPerformance + ", rssiperformancestart="
    								+ m_PerformanceItem.getRssiStart() + ", rssiperformanceend="
    								+ m_PerformanceItem.getRssiEnd() + ", timestampstart="
    								+ m_PerformanceItem.getTimeStampStart() + ", timestampend="
    								+ m_PerformanceItem.getTimeStampEnd() + ", foregroundState="
    								+ m_PerformanceItem.getForegroundState() + ", sessionId="
    								+ m_PerformanceItem.getSessionId() + ", locationSessionId="
    								+ m_PerformanceItem.getLocationSessionId() + ", batteryLevel="
    								+ m_PerformanceItem.getBatteryLevel() + ", batteryIsCharging="
    								+ m_PerformanceItem.getBatteryCharging() + ", MobilityState="
    								+ m_PerformanceItem.getMobilityState());
    						SendEvent(response);
    					}
    					else
    					{
    						MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2176][ACTION_SEND_PERFORMANCE_TEST_RESULT] 'm_bPerformanceTestInProgress' is false, skip sending [Performance] event");
    					}
    				}
    				
    				if (intentAction.equals("SMART_WEBVIEW_ACTIVITY_FINISHED"))
    				{
    					MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-2012][NWD-3426] Received Intent: SMART_WEBVIEW_ACTIVITY_FINISHED");
    					SmartOffloadFeatures offloadFeatures = SmartOffloadFeatures.getInstance(m_context);
    					offloadFeatures.updateOffloadedStates(true);
    					m_ConnectionAnalytics.setOffloaded(offloadFeatures.getOffloaded());
    				}
    			}
    			break;
    		}
    		
    		// USER_ADDED_PROFILE_OTA
    		case 22:
    		{
    			
    			MNDLog.i("MNDLOG_JAVA_WIFI", "Handling  USER_ADDED_PROFILE_OTA;");
    			
    			
    			break;
    		}
    		
    		// CHECK_DISCONNECTED_STATUS
    		case 10:
    		{
    			MNDLog.i("MNDLOG_JAVA_WIFI", "Handling  CHECK_DISCONNECTED_STATUS;");
    			NetworkInfo.DetailedState detailedstate;
    			
    			synchronized(m_DisconnectLock)
    			{
    				detailedstate = GetDetailedStateFromSuppState();
    				
    				// A null state means it could not be read, so the check is retried in 3 s.
    				if (null == detailedstate)
    				{
    					MNDLog.i("MNDLOG_JAVA_WIFI", "Posting  CHECK_DISCONNECTED_STATUS(3000) as failed to get detailed state");
    					m_handler.sendEmptyMessageDelayed(10, 3000);
    				}
    				else
    				{
    					// 3230 == SMWIFI_ENGINE_ERROR_ADDNETWORK_ANDROID_API_FAILED
    					if (msg.arg1 == 3230)
    					{
    						MNDLog.i("MNDLOG_JAVA_WIFI", "Handling  CHECK_DISCONNECTED_STATUS with Argument SMWIFI_ENGINE_ERROR_ADDNETWORK_ANDROID_API_FAILED;");
    	    				
    						// After an addNetwork failure, only a non-connected state is reported,
    						// and always as DISCONNECTED.
    						if (!isConnected(detailedstate)) {
    	    					MNDLog.i("MNDLOG_JAVA_WIFI", "Handling  CHECK_DISCONNECTED_STATUS with Argument SMWIFI_ENGINE_ERROR_ADDNETWORK_ANDROID_API_FAILED and detailed state == " + detailedstate.name());
    							
    							SendNetworkStateNotification(NetworkInfo.DetailedState.DISCONNECTED, 5);
    						}
    					}else if (isDisconnected(detailedstate))
    					{
    						PrintConfiguredNetworks(detailedstate.name());
    						
    						// arg1 of 73 forces DISCONNECTED, and so does IDLE. Other disconnected
    						// states are passed through.
    						if(msg.arg1 == 73) {
    		    				//for sending Disconnect as there is no change in state.
    		    				m_service.ToastMessage("Error Code 73(1) ", 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
    		    				MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_3112] Handling  CHECK_DISCONNECTED_STATUS:  Calling SendNetworkStateNotification(NetworkInfo.DetailedState.DISCONNECTED) for state == " +  detailedstate.name());
    		    				
    		    				SendNetworkStateNotification(NetworkInfo.DetailedState.DISCONNECTED, 10);
    		    			}
    						else if(detailedstate == NetworkInfo.DetailedState.IDLE) 
    						{
    		    				//for sending Disconnect as there is no change in state.
    	    					MNDLog.i("MNDLOG_JAVA_WIFI", "Handling  CHECK_DISCONNECTED_STATUS:  Calling SendNetworkStateNotification(NetworkInfo.DetailedState.DISCONNECTED) for state == " +  detailedstate.name());
    		    				
    		    				SendNetworkStateNotification(NetworkInfo.DetailedState.DISCONNECTED, 5);
    		    			}
    		    			else
    		    			{
    	    					SendNetworkStateNotification(detailedstate, 5);
    	    				}
    					}
    					else if (detailedstate == NetworkInfo.DetailedState.DISCONNECTING)
    					{
        					// Still disconnecting, so the check runs again in 3 s.
        					MNDLog.i("MNDLOG_JAVA_WIFI", "Posting  CHECK_DISCONNECTED_STATUS(3000) as (ni.getState() == NetworkInfo.State.DISCONNECTING)");
        					m_handler.sendEmptyMessageDelayed(10, 3000);
    					}
    					else
    					{
    						// Any other state is resolved by asking for connectivity directly.
    						int nConnected = IsConnected(false, m_context);
    				        
    				        if(nConnected == 1)
    				        {
    	    					MNDLog.i("MNDLOG_JAVA_WIFI", "CHECK_DISCONNECTED_STATUS is connected is true");
    	    					PrintConfiguredNetworks(detailedstate.name());
    	    					
    	    					SendNetworkStateNotification(NetworkInfo.DetailedState.CONNECTED, 6);
    				        }
    				        else
    				        {
    	    					MNDLog.i("MNDLOG_JAVA_WIFI", "CHECK_DISCONNECTED_STATUS is connected is false");
    	    					SendNetworkStateNotification(detailedstate, 7);
    				        }
    					}
    				}
    			}
    		break;
    		}
    		
    		// CHECK_CONNECTED_STATUS
    		case 9:
    		{
    			MNDLog.i("MNDLOG_JAVA_WIFI", "Handling  CHECK_CONNECTED_STATUS;");
    			
    			NetworkInfo.DetailedState detailedstate;
    			
    			synchronized(m_ConnectLock)
    			{
    				detailedstate = GetDetailedStateFromSuppState();
    				
    				if (null == detailedstate)
    				{
    					
    					WifiManager wm = getWifiManager(m_service);
    					
    					// With WiFi off, polling stops and the posted time is reset instead of
    					// retrying.
    					if (wm != null && ! wm.isWifiEnabled()) {
    						if(m_Time_When_CHECK_CONNECTED_STATUS_Posted >= 0)
    	    				{
    	    					m_Time_When_CHECK_CONNECTED_STATUS_Posted = 0;
    	    					MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_438][WIFI_STATE_DISABLED]  m_Time_When_CHECK_CONNECTED_STATUS_Posted is set to "+m_Time_When_CHECK_CONNECTED_STATUS_Posted+"ms");
    	    				}
    						MNDLog.i("MNDLOG_JAVA_WIFI", "Skipping  CHECK_CONNECTED_STATUS as WiFi is disabled");
    						break;
    					}
    					
    					MNDLog.i("MNDLOG_JAVA_WIFI", "Posting  CHECK_CONNECTED_STATUS (3000) as failed to get detailedstate");
    					// Retries in 3 s. The checks below all need a non-null state, so only the
    					// final else runs.
    					send_CHECK_CONNECTED_STATUS(3000);	
    				}
    				
    				if (null != detailedstate && isConnected(detailedstate))
    				{
    					// A connected state cancels the pending BSSID-mode reassociate tracking.
    					if(m_handler.hasMessages(117))
    					{
    						MNDLog.d("MNDLOG_JAVA_WIFI", "[MND_8499][MND_7990][NetworkInfo.DetailedState.Connected]: Removing TRACK_PROFILE_BSSIDMODE_REASSOCIATE_REQUEST from CHECK_CONNECTED_STATUS");
    						m_handler.removeMessages(117);
    					}
    					
    					MNDLog.i("MNDLOG_JAVA_WIFI", "Calling SendNetworkStateNotification for detailedstate == " +  detailedstate.name());
    					
    					
    					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    					{
    						WifiManager wm = getWifiManager(m_service);
    						if (wm != null)
    						{
    		    				WifiInfo wi = wm.getConnectionInfo();
    		    				// On Android O and later the OS may join a different saved
    		    				// network. In that case the target network is enabled again, the
    		    				// check repeats in 8 s, and the connected notification is held
    		    				// back.
    		    				if (wi.getNetworkId() != m_nLastConnectCommandNetworkID) {
    		    					MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_4261] Connected network ID: " + wi.getNetworkId()
    		    							+ " does not match targetted network ID: " + m_nLastConnectCommandNetworkID);
    		    					// Enable the network again.
    		    					wm.enableNetwork(m_nLastConnectCommandNetworkID, true);
    		    					send_CHECK_CONNECTED_STATUS(8000);
    		    					break;
    		    		        }
    						}
    					}
    	    			
    	    			SendNetworkStateNotification(detailedstate, 3);
    				}
    				else if (null != detailedstate && isConnecting(detailedstate))
    				{
    					long timenow = System.currentTimeMillis();
    					long timedurationinconnecting = (timenow-m_Time_When_CHECK_CONNECTED_STATUS_Posted);
    					long timedurationinconnectinginseconds = timedurationinconnecting/1000;
    					int nConnected = IsConnected(false, m_context);
    					// Connecting time is measured from when CHECK_CONNECTED_STATUS was posted.
    					// Posted at 100,000 ms and now 195,000 ms gives 95 s, which is past the 90
    					// s limit. The timeout path runs only if connectivity is not confirmed.
    					if(timedurationinconnecting >0 && timedurationinconnectinginseconds>90 && nConnected != 1)
    					{
    						String connectingSSID = getCurrentSSID(m_context);
    						
    						MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_438] [case ConnectivityEngine.CHECK_CONNECTED_STATUS:-] stuck in connecting for "+timedurationinconnectinginseconds + " seconds and connectingSSID is "+connectingSSID );
    						
    						
    						// An 802.1X network stuck connecting is reported as
    						// authenticationtimedout. Scan details are added when the AP is in the
    						// scan list, and fixed fallback values otherwise.
    						if(IsIEEE8021Xprofile(connectingSSID))
    	    				{
    							CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
    		    			
    							response.SetModule("smwifi");
    							response.SetSourcingModule("smwifi");
    							response.SetOriginalModule("smwifi");

    							response.SetCommand("connectionnotify");
    							
    							response.SetString("state", "authenticationtimedout");
    							response.SetString("ssid",connectingSSID);
    							response.SetString("bssid", getCurrentBSSID(m_service.getApplicationContext()));
    				
    							ScanResult scanResult = getScanResultObject(response.GetString("ssid"), 
    									   response.GetString("bssid"), true);
    							
    							
    							if (null != scanResult) 
    							{
    								String sOutPut ="rssi:"+ scanResult.level + ",channelFrequency:" + scanResult.frequency+",security:"+scanResult.capabilities;
    								MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2371][authenticationtimedout][LastCall] getScanResultObject return instance  for <currSSID> ," + response.GetString("ssid") + ", <currBSSID> ," + response.GetString("bssid"));
    								MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2371][authenticationtimedout][LastCall] getScanResultObject output:" +sOutPut);
    		
    		    					response.SetInt("channelFrequency", scanResult.frequency);
    							
    		    					// An out-of-range RSSI is replaced by the scan-result error
    		    					// value.
    		    					if(RSSIItem.isInvalidWLANRSSIValue(scanResult.level))
    		    					{
    		    						response.SetString("rssi", Integer.toString(RSSIItem.DEFAULT_ERROR.RSSI_FROM_SCANRESULT.value()));
    		    					}
    		    					else
    		    					{
    		    						response.SetString("rssi", Integer.toString(scanResult.level));
    		    					}
    		    					response.SetString("security", GetSecurityTypeString(scanResult.capabilities));
    							} 
    							else 
    							{
    								//Set as default value when get ScanResult fail
    								MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_2371][authenticationtimedout][LastCall] getScanResultObject return null for <currSSID> ," + response.GetString("ssid") + ", <currBSSID> ," + response.GetString("bssid"));
    								response.SetInt("channelFrequency", -1);
    								response.SetString("rssi", Integer.toString(RSSIItem.DEFAULT_ERROR.RSSI_NOT_OTA.value()));
    								response.SetString("security", "UNKNOWN");
    							}
    							
    	    			    MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-441][SMEVENT] Executing SendEvent for state = " + response.GetString("state") + " ,curSSID = "+connectingSSID+ " ,BSSID = "+getCurrentBSSID(m_service.getApplicationContext())); 			
    						
    		    				SendEvent(response);
    	    				}
    						
    						// Only open carrier profiles are considered.
    						Boolean bIncludeOnlyOpenProfiels = true;
    						
    						ArrayList<WifiConfiguration> carrierprofileOTAList = null;
    						carrierprofileOTAList = IsCarrierProfilesAvailableOTA(bIncludeOnlyOpenProfiels);	
    						
    						int nCount = carrierprofileOTAList.size();
    						
    						MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_438] [case ConnectivityEngine.CHECK_CONNECTED_STATUS:-] IsCarrierProfilesAvailableOTA returns "+nCount+" profiles" );
    						
    	    				if(nCount >0)
    	    				{
    							for(int i=0; i< nCount; i++)
    							{
    								WifiConfiguration configobject = carrierprofileOTAList.get(i);
    								if(configobject!=null)
    								{
    									
    									String currSSID = configobject.SSID;
    									String sSSID = UtilityFuncs.removeEnclosingQuotes(currSSID);
    									
    									SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", 4);
    									
    									String sCarrierProfilesFromSharedpref = prefs.getString("carrier_profiles", "|");
    									// The default "|" and an empty value are both shorter than
    									// 2, meaning no carrier profile is stored yet. In that
    									// case each open carrier profile is saved.
    									if(sCarrierProfilesFromSharedpref != null && (sCarrierProfilesFromSharedpref.length() <2))
    									{
    										MNDLog.w("MNDLOG_JAVA_WIFI", "[NWD_438] [case ConnectivityEngine.CHECK_CONNECTED_STATUS:-] EXecuting UpdateCarrierProfilesSharedPref for profile "+sSSID);
    										UpdateCarrierProfilesSharedPref(sSSID);
    									}
    								}
    							}
    	    				}
    	    				MNDLog.w("MNDLOG_JAVA_WIFI", "[NWD_438] [case ConnectivityEngine.CHECK_CONNECTED_STATUS:-] Posting TRACK_PROFILE_STUCK_IN_CONNECTING with 60 Seconds delay");
    						// TRACK_PROFILE_STUCK_IN_CONNECTING is only a marker, and its handler
    						// takes no action.
    						m_handler.sendEmptyMessageDelayed(118, 1*60*1000);
    						
    						MNDLog.w("MNDLOG_JAVA_WIFI", "[NWD_438] [case ConnectivityEngine.CHECK_CONNECTED_STATUS:-] EXecuting SendNetworkStateNotification(NetworkInfo.DetailedState.DISCONNECTED,9)");
    						SendNetworkStateNotification(NetworkInfo.DetailedState.DISCONNECTED, 9);
    						
    						MNDLog.i("MNDLOG_JAVA_WIFI", "[case ConnectivityEngine.CHECK_CONNECTED_STATUS] waiting too long (time-out) -> Disconnect -> remove_CHECK_CONNECTED_STATUS()");
    						remove_CHECK_CONNECTED_STATUS();		// connect was too long -> force detection on disconnect
    					}
    					else
    					{
    						if(nConnected == 1)
    						{
    	    					MNDLog.w("MNDLOG_JAVA_WIFI", "Warning !!!! Posting  CHECK_CONNECTED_STATUS (3000) as detailedstate == " +  detailedstate.name() +" , And nConnected is "+nConnected);
    						}
    						else
    						{
    	    					MNDLog.i("MNDLOG_JAVA_WIFI", "Posting  CHECK_CONNECTED_STATUS (3000) as detailedstate == " +  detailedstate.name() + " , And nConnected is "+nConnected);
    						}
    						send_CHECK_CONNECTED_STATUS(3000);
    					}
    				}
    				else if (null != detailedstate && isDisconnected(detailedstate))
    				{
    					MNDLog.i("MNDLOG_JAVA_WIFI", "[case ConnectivityEngine.CHECK_CONNECTED_STATUS] isDisconnected() == true -> Removing CHECK_CONNECTED_STATUS");

    					remove_CHECK_CONNECTED_STATUS();
    					
    					PrintConfiguredNetworks(detailedstate.name());
    					
    					// A missing SSID or BSSID is reported as UNKNOWN.
    					Boolean bSendEventToSmevent = true;
    					String s_SSID = m_sLastConnectedSSID;
						String sBSSID = m_sLastConnectedBSSID;
						
						if(null == s_SSID || 0 == s_SSID.length())
						{
							MNDLog.e("MNDLOG_JAVA_WIFI", "[case ConnectivityEngine.CHECK_CONNECTED_STATUS:-] Failed to retrieve SSID for disconnected notification!");
							s_SSID = "UNKNOWN";
							bSendEventToSmevent = false;
						}
						
						if(null == sBSSID || 0 == sBSSID.length())
						{
							MNDLog.e("MNDLOG_JAVA_WIFI", "[case ConnectivityEngine.CHECK_CONNECTED_STATUS:-] Failed to retrieve BSSID!");
							sBSSID = "UNKNOWN";
							bSendEventToSmevent = false;
						}
						
						if(IsUserProfileModeEnabled())
						{
							PrintConfiguredNetworks("case ConnectivityEngine.CHECK_CONNECTED_STATUS:");
							
							MNDLog.i("MNDLOG_JAVA_WIFI", "CachedProfileList_Tracking: _USRPROFILESUPPORT :Executing UpdateUserProfilesCache() for Refreshing  Cached User profiles  from  CHECK_CONNECTED_STATUS case handler.");
							UpdateUserProfilesCache();
						}
						
						if(SMSIMNDApplication.getFlavor().isFlavorOfSprintFamily() && IsSprintMSCHAPV2Network(s_SSID))
	    				{
	    					BroadcastAuthenticationAttempt(false, true, s_SSID, sBSSID);
	    				}
						
						StopConnectionStatusPolling(true);
						
                        // With location services off and carrier management enabled for that case,
                        // carrier profiles are kept across the disconnect.
                        if(enableCarrierProfileMgmtWhenLocDisabled() && isLocationServiceDisabled())
                        {
                            MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-453] !!!! Do not RemoveCarrierProfilesAndBlacklist on disconnect as location service is disabled. !!!!" );
                        }
                        else
                        {
                            RemoveCarrierProfilesAndBlacklist(s_SSID, sBSSID);
                        }
						
						
						CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
					
						response.SetFromJava();
						response.SetModule("smwifi");
						response.SetSourcingModule("smwifi");
						response.SetOriginalModule("smwifi");

						response.SetCommand("connectionnotify");
			
						response.SetString("state", "disconnected");
						
						response.SetInt("offloaded", m_ConnectionAnalytics.getOffloaded());
						
						response.SetString("ssid", s_SSID);
						response.SetString("bssid", sBSSID);
               	
						// Error codes are chosen in order. Authentication error comes first (44).
						// Then 3127, association failed, applies if no association or handshake
						// time was recorded. Otherwise 3128, lost association, is used. The copies
						// are reset right after.
						if(m_ConnectionAnalytics.isAuthenticationErrorCopy)
						{
							response.SetError(44);
							MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.CHECK_CONNECTED_STATUS] Error code set to MND_ERROR_TYPE_CONNECTION_STATE_AUTH_ERROR");
						}
						else if((m_ConnectionAnalytics.getTimeCopyForState(ConnectionAnalytics.STATE.ASSOCIATED) <= 0) &&
						   (m_ConnectionAnalytics.getTimeCopyForState(ConnectionAnalytics.STATE.FOUR_WAY_HANDSHAKE) <=0) && 
						   (m_ConnectionAnalytics.getTimeCopyForState(ConnectionAnalytics.STATE.GROUP_HANDSHAKE) <= 0)) {
							response.SetError(3127);
							MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.CHECK_CONNECTED_STATUS] Error code set to SMWIFI_ENGINE_ERROR_ASSOCIATION_FAILED");
						} else {
							response.SetError(3128);
							MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.DetailedState.CHECK_CONNECTED_STATUS] Error code set to SMWIFI_ENGINE_ERROR_LOST_ASSOCIATION");
						}
						m_ConnectionAnalytics.ResetTimeCopyAndError();
						
						m_service.ToastMessage("CHECK_CTD_STATUS:Error code 3127", 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
						
						MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][SMEVENT]Executing SendEvent for state = " + response.GetString("state")  + " ,SSID = "+s_SSID+ " ,BSSID = "+sBSSID  +" response.GetError() = " + response.GetError());
						
						// The event notes whether one of the WiFi settings activities, given as a
						// comma-separated list, is in the foreground.
						String foregroundClassName = getForegroundActivityClassName();
						for (String className : SetupConfigurationsHelper.GetWiFiSettingsActivityNames().split(",")) {
                            if(TextUtils.equals(foregroundClassName, className)){
                                response.SetBool("iswifisettingsactive", true);
                                MNDLog.i("MNDLOG_JAVA_WIFI", "[MNDPM][NetworkInfo.State.DISCONNECTED] Wifi settings activity is in foreground.");
                                break;
                            }
                        }
                        
						SendEvent(response);
						
						Boolean bLastConnectedProfileConfigured = false;
						WifiManager wifimanager = getWifiManager(m_service);
						if (wifimanager != null)
						{
							List<WifiConfiguration> configurednetworklist = getConfiguredNetworks(wifimanager);
							if (configurednetworklist != null)
							{
								for (int n = 0; n < configurednetworklist.size(); n++)
								{
									String sSSID = configurednetworklist.get(n).SSID;
									int networkId = configurednetworklist.get(n).networkId;
									if (sSSID != null && sSSID.contentEquals("\"" + m_sLastConnectedSSID + "\""))
									{
										bLastConnectedProfileConfigured = true;
										break;
									}
								}
							}
							else
							{
								MNDLog.e("MNDLOG_JAVA_WIFI", "[MNDPM]: configurednetworklist == null");
							}
						}
						else
						{
							MNDLog.e("MNDLOG_JAVA_WIFI", "[MNDPM]: WIfiManager == null");
						}
                    }
    				else if (null != detailedstate)
    				{
    					MNDLog.i("MNDLOG_JAVA_WIFI", "Skipping   CHECK_CONNECTED_STATUS (3000) as detailedstate == " + detailedstate.toString());
    					// Any other state is passed through, and the check is not reposted.
    					SendNetworkStateNotification(detailedstate, 4);
    				}
    				else
    				{
    					MNDLog.i("MNDLOG_JAVA_WIFI", "CHECK_CONNECTED_STATUS - detailedstate == null!");
    				}
    			}
    		break;	
    		}
    		
    		// closes the settings' redirect dialog through the platform proxy
    		case 18:
    		{
    			// Polls every second. After asking the platform proxy to close the redirect
    			// dialog, it waits 5 s.
    			int nMSDelay = 1000;
    			if (m_ActivityManager == null)
    			{
    				m_ActivityManager = (ActivityManager) m_service.getSystemService("activity");
    			}
    			Iterator<ActivityManager.RunningTaskInfo> itasks = m_ActivityManager.getRunningTasks(100).iterator();
    			while (itasks.hasNext())
    			{
    				ActivityManager.RunningTaskInfo task_info = itasks.next();
    				// Only the first task with a running activity is examined. Tasks with none are
    				// skipped.
    				if (task_info.numRunning <= 0)
    				{
    					continue;
    				}
    				if (task_info.topActivity.getClassName().equalsIgnoreCase("com.android.settings.wifi.RedirectDialog"))
    				{
    					MNDLog.i("MNDLOG_JAVA_WIFI", "RedirectDialog Detected");
    					ComponentName platform_proxy_component = new ComponentName("com.dallenia.platformproxy", "com.dallenia.platformproxy.PlatformProxyAPI");
    					Intent platform_proxy_api_intent = new Intent();
    					platform_proxy_api_intent.setAction("com.dallenia.platformproxy.action.close_top_activity");
    					platform_proxy_api_intent.setComponent(platform_proxy_component);
    					platform_proxy_api_intent.putExtra("activity", "com.android.settings.wifi.RedirectDialog");
    					UtilityFuncs.SendBroadcast(m_service, platform_proxy_api_intent);
    					nMSDelay = 5000;
    				}
    				break;
    			}
    			m_handler.sendEmptyMessageDelayed(18, nMSDelay);
    			break;
    		}

    	
       		// CHECK_REDIRECT_PORTAL
       		case 101:                                
       		{
       			MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_8326][COMCAST_KPI][CaptivePortal_Tracking][QOS_Tracking] ENTER HandleMessage:CHECK_REDIRECT_PORTAL:- msg.arg1 is "+msg.arg1+",ArePolicySettingsReady() is "+m_policySettingsEngine.ArePolicySettingsReady()+",doRedirectCheck is "+m_policySettingsEngine.captivePortalData.m_EnableCaptivePortalAlert+",m_bCheckCaptivePortal="+m_bCheckCaptivePortal);
                                
                                
       			// Until policy settings are ready, the check is re-posted in 1 s with the same
       			// arg1.
       			if (!m_policySettingsEngine.ArePolicySettingsReady())
       			{
       				SendRedirectPortalMessage(msg.arg1, 1*1000); // delay
       			}
       			else
       			{
					 Boolean bCMSuspended = PolicyOverrides.GetInstance().getCMSuspended();
					 
					 MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_8326][0] msg.arg1=" + msg.arg1 +",m_OperationMode="+m_OperationMode+",bCMSuspended="+bCMSuspended+",m_bCheckCaptivePortal="+m_bCheckCaptivePortal);
						 
					 
					 // A check runs only when armed. The flag is cleared after starting or on
					 // exception, so each arming gives one check.
					 if (m_bCheckCaptivePortal)
       				{
						// Only one redirect checker exists at a time, so the old one is cancelled.
						if (null != m_redirectChecker)
						{
				 			MNDLog.d("MNDLOG_JAVA_WIFI", "HandleMessage(): CHECK_REDIRECT_PORTAL - Canceling existing redirect checker");
				 			m_redirectChecker.Cancel();
				 			m_redirectChecker = null;
       					} 
						
	    				MNDLog.i("MNDLOG_JAVA_WIFI", "[COMCAST_KPI] HandleMessage:CHECK_REDIRECT_PORTAL:CaptivePortal_Tracking:-QOS_Tracking- Starting new redirect check process.");
	    				// URLs are taken from policy once and then reused.
	    				if (null == m_checkRedirectURLs)
		    			{
		    				m_checkRedirectURLs = m_policySettingsEngine.captivePortalData.m_URLs;
		    			}
		    			
						m_redirectChecker = new HttpRedirectChecker(this, msg.arg1);
						
						try {
							
							if(m_handler.hasMessages(113))
							{
								m_handler.removeMessages(113);
							}
								
							MNDLog.i("MNDLOG_JAVA_WIFI", "HandleMessage(): CHECK_REDIRECT_PORTAL: Posting REDIRECT_CHECK_IN_PROGRESS");
							// REDIRECT_CHECK_IN_PROGRESS fires after 65 s, and its handler only
							// logs.
							m_handler.sendEmptyMessageDelayed(113, TimeUnit.SECONDS.toMillis(65));
											
							m_redirectChecker.CheckRedirect(m_checkRedirectURLs, m_policySettingsEngine.captivePortalData.m_sRedirectURL, m_policySettingsEngine.m_bCheckInternetIncludingCaptivePortal);
        					m_bCheckCaptivePortal = false;
        				} 
        				catch (Exception e)
        				{
        					m_bCheckCaptivePortal = false;
        					MNDLog.i("MNDLOG_JAVA_WIFI", "HandleMessage(): CHECK_REDIRECT_PORTAL: CheckRedirect exception: "+ e.getMessage());
        				}
       				}
       				else
       				{
       						MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_8326][COMCAST_KPI] HandleMessage:CHECK_REDIRECT_PORTAL, CaptivePortal_Tracking:-QOS_Tracking- Skipping RedirectCheck as  m_bCheckCaptivePortal"+m_bCheckCaptivePortal);
       				}
        			
       			}
       			
       			MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_8326][COMCAST_KPI][CaptivePortal_Tracking][QOS_Tracking] HandleMessage:CHECK_REDIRECT_PORTAL- EXIT");
       			break;
     		}
       		
            // CLEAN_HOTSPOT_DATABASE
            case 102:
            {
            	MNDLog.i("MNDLOG_JAVA_WIFI", "HandleMessage: CLEAN_HOTSPOT_DATABASE");

						
				if (!m_policySettingsEngine.ArePolicySettingsReady())
       			{
       				// Removing before re-posting keeps a single pending copy while policy settings
       				// are not ready. Cases 103 to 106 do the same.
       				m_handler.removeMessages(102);
       				m_handler.sendEmptyMessageDelayed(102, 1000);
       			}
       			else 
       			{
       				MNDLog.i("MNDLOG_JAVA_WIFI", "Cleaning all HotspotDB");

       				deleteOldLoginInfo();
       			}
				break;
            }
          
            // CLEAN_OLD_ENTRIES_FROM_HOTSPOT_DATABASE
            case 103:
            	
            {
            	MNDLog.i("MNDLOG_JAVA_WIFI", "HandleMessage: CLEAN_OLD_ENTRIES_FROM_HOTSPOT_DATABASE");

            	if (!m_policySettingsEngine.ArePolicySettingsReady())
       			{
       				m_handler.removeMessages(103);
       				m_handler.sendEmptyMessageDelayed(103, 1000);
       			}
       			else 
       			{
       				// With captive-portal bypass on, old entries are deleted only if scheduled
       				// clearing is enabled. Otherwise they are always deleted.
       				if( m_policySettingsEngine.captivePortalData.m_EnableCaptivePortalAlert && m_policySettingsEngine.captivePortalData.m_EnableCaptivePortalBypass )
   					{
   						if( m_policySettingsEngine.captivePortalData.m_ClearLoginInfoFollowScheduleEnabled)
   						{
   							deleteOldLoginInfo();	
   						}
   						else
   						{
   							MNDLog.i("MNDLOG_JAVA_WIFI", "Periodic cleaning of HotspotDB is not enabled");
   						}
   					}
   					else
           			{
           				deleteOldLoginInfo();
           			}
       			}
            	
            	
                break;
            }

            // ENFORCE_PROXY_SETTINGS_ON_START
            case 104:
            {
            	MNDLog.v("MNDLOG_JAVA_WIFI", "HandleMessage: ENFORCE_PROXY_SETTINGS_ON_START");

            	if (!m_policySettingsEngine.ArePolicySettingsReady())
       			{
       				m_handler.removeMessages(104);
       				m_handler.sendEmptyMessageDelayed(104, 1000);
       			}
       			else 
       			{
       				setProxyToExistingUserConnection();
       			}
                break;
            }
            
            // BOINGO_SESSION_MAXED_OUT
            case 105:
            {
            	MNDLog.v("MNDLOG_JAVA_WIFI", "HandleMessage: BOINGO_SESSION_MAXED_OUT");
            	
            	if (!m_policySettingsEngine.ArePolicySettingsReady())
       			{
       				m_handler.removeMessages(105);
       				m_handler.sendEmptyMessageDelayed(105, 1000);
       			}
       			else 
       			{
       				Process_BOINGO_SESSION_MAXED_OUT_Event();
       			}
                break;
            }
            
            // CLEAR_AND_RETRIEVE_CREDENTIALS
            case 106:
            {
            	MNDLog.v("MNDLOG_JAVA_WIFI", "HandleMessage: CLEAR_AND_RETRIEVE_CREDENTIALS");
            	
            	if (!m_policySettingsEngine.ArePolicySettingsReady())
       			{
       				m_handler.removeMessages(106);
       				m_handler.sendEmptyMessageDelayed(106, 1000);
       			}
       			else 
       			{
       				Intent intent = new Intent();
            		intent.setAction("com.dallenia.netwise.NOTIFY_BOINGO_SESSION_MAXED_OUT");
            		intent.putExtra("com.dallenia.netwise.extra.SSID", getCurrentSSID(m_service));
            		intent.putExtra("com.dallenia.netwise.extra.BSSID",getCurrentBSSID(m_service));
            		UtilityFuncs.SendBroadcast(m_service, intent);
       			}
                break;
            }
            
            // BOINGO_SESSION_IN_PROGRESS
            case 109:
            {
            	
            	Boolean bProximity = m_wifiProximityManager.IsInHotspotProximity();
            	boolean bBoingoInitialized = m_wagWrapper.BoingoInitialised();
            	MNDLog.v("MNDLOG_JAVA_WIFI", "[Boingo_JIT_Tracking] [Handling BOINGO_SESSION_IN_PROGRESS] :bProximity is "+bProximity+" bBoingoInitialized is "+bBoingoInitialized);
            	// Brings the WAG SDK in line with proximity: it is initialized if in range and not
            	// running, and shut down if out of range and running.
            	if(bProximity)
            	{
            		if(!bBoingoInitialized)
            		{
            			MNDLog.v("MNDLOG_JAVA_WIFI", "[Boingo_JIT_Tracking] [Handling BOINGO_SESSION_IN_PROGRESS] : Have to initialize SDK again as Flip Flops settles to [IN] now . Executing ExecuteWAGSDKOperation(waginit, 0)");
                		ExecuteWAGSDKOperation("waginit",0);		// WAG SDK: initialize
            		}
            	}
            	else
            	{
            		if(bBoingoInitialized)
            		{
            			MNDLog.v("MNDLOG_JAVA_WIFI", "[Boingo_JIT_Tracking] [Handling BOINGO_SESSION_IN_PROGRESS] : Have to un-initialize SDK again as Flip Flops settles to [OUT] now . Executing ExecuteWAGSDKOperation(wagshutdown, 0)");
            			ExecuteWAGSDKOperation("wagshutdown",0);		// WAG SDK: shutdown
            		}
            	}
            	MNDLog.v("MNDLOG_JAVA_WIFI", "[Boingo_JIT_Tracking][Handling BOINGO_SESSION_IN_PROGRESS]  BOINGO_SESSION_IN_PROGRESS Timer completed. m_wagWrapper.BoingoInitialised() is "+m_wagWrapper.BoingoInitialised());
        		break;
            }
            
            
            // CHECK_FOREXPIRED_BLACKLIST_ENTRIES
            case 110:
            {
            	MNDLog.v("MNDLOG_JAVA_WIFI", "HandleMessage: CHECK_FOREXPIRED_BLACKLIST_ENTRIES");

            	MNDLog.i("MNDLOG_JAVA_WIFI", "[MND-7898] HandlePostSendEvent() - command 'scannotify' Executing m_blacklistEngine.checkForExpiredEntries()");
            	m_blacklistEngine.checkForExpiredEntries();
                break;
            }
            
            // DELAY_WAG_SDK_INITIALIZATION
            case 111:
            {
            	boolean bInProximity = false;
            	// With no proximity manager, proximity counts as false and the SDK is not
            	// initialized.
            	if (m_wifiProximityManager != null && m_wifiProximityManager.IsInHotspotProximity())
            	{
            		bInProximity = true;
            	}
            	else if (m_wifiProximityManager == null)
            	{
            		MNDLog.v("MNDLOG_JAVA_WIFI", "[Boingo_JIT_Tracking][Handling DELAY_WAG_SDK_INITIALIZATION] Removing DELAY_WAG_SDK_INITIALIZATION message. m_wifiProximityManager ==null so bInProximity == ????");
            	}
            	MNDLog.v("MNDLOG_JAVA_WIFI", "[Boingo_JIT_Tracking][Handling DELAY_WAG_SDK_INITIALIZATION] Removing DELAY_WAG_SDK_INITIALIZATION message. bInProximity == " + bInProximity);
            	if (bInProximity)
            	{
            		MNDLog.v("MNDLOG_JAVA_WIFI", "[Boingo_JIT_Tracking][Handling DELAY_WAG_SDK_INITIALIZATION] Executing   ExecuteWAGSDKOperation");
            		WAGSDKWrapper.WAG_ERROR error = ExecuteWAGSDKOperation("waginit", 0);
            		MNDLog.v("MNDLOG_JAVA_WIFI", "[Boingo_JIT_Tracking][Handling DELAY_WAG_SDK_INITIALIZATION]  Executed   ExecuteWAGSDKOperation (waginit,0) errr code ==" + error.name());
            	}
            	else
            	{
            		MNDLog.v("MNDLOG_JAVA_WIFI", "[Boingo_JIT_Tracking][Handling DELAY_WAG_SDK_INITIALIZATION] Removing DELAY_WAG_SDK_INITIALIZATION message. No More RePosting");
            	}
            	break;
            }
             
            // REDIRECT_CHECK_IN_PROGRESS
            case 113:
            {
            	MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_8326][COMCAST_KPI][CaptivePortal_Tracking] "+ "HandleMessage:REDIRECT_CHECK_IN_PROGRESS. !!! Warning Investigate ..this message should have been removed by this time");
            	
            	break;
            }
          
            // TRACK_PROFILE_ADDED_TO_CONFIG_STORE_EVENT
            case 114:
            {
            	MNDLog.i("MNDLOG_JAVA_WIFI", "[PrintConfiguredNetworks] Handling TRACK_PROFILE_ADDED_TO_CONFIG_STORE_EVENT");
            	break;
            }
            
            // report the connected Wi-Fi network as bad to the OS
            case 115:
            {
            	// Reports the first connected or connecting WiFi network as bad. This needs
            	// Lollipop for the Network API.
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            	{
            		for (Network network : UtilityFuncs.GetAllNetworks(m_service))
            		{
            			NetworkInfo networkInfo = UtilityFuncs.GetNetworkInfo(m_service, network);
            			if (networkInfo != null && networkInfo.getType() == 1 && networkInfo.isConnectedOrConnecting())
            			{
            				MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_40][CaptivePortal_Tracking] Calling cm.reportBadNetwork()");
            				UtilityFuncs.ReportBadNetwork(m_service, network);
            				break;
            			}
            		}
            	}
            	else
            	{
            		MNDLog.e("MNDLOG_JAVA_WIFI", "[NWD_40][CaptivePortal_Tracking] skipping  cm.reportBadNetwork() as cm is null !!!");
            	}
            	break;
            }
            
            // TRACK_PROFILE_BSSIDMODE_REASSOCIATE_REQUEST
            case 117:
            {
            	MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_8499][PrintConfiguredNetworks] Handling TRACK_PROFILE_BSSIDMODE_REASSOCIATE_REQUEST");
            	
            	break;
            }
            
            // TRACK_PROFILE_BSSIDMODE_ENABLE_CONNECT_DISCONNECT_CYCLING
            case 122:
            {
            	MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_8499][MND-7528][PrintConfiguredNetworks] Handling TRACK_PROFILE_BSSIDMODE_ENABLE_CONNECT_DISCONNECT_CYCLING");
            	
            	break;
            }
            
            // RESEND_POSSIBLE_LOST_NOTIFICATIONS
            case 127:
            {
            	MNDLog.i("MNDLOG_JAVA_WIFI", "RESEND_POSSIBLE_LOST_NOTIFICATIONS" );
            	ResendPossibleLostNotifications();
            	break;
            }
            
            // TRACK_INHERITED_CONNECTION
            case 123:
            {
            	MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_1001] Handling TRACK_INHERITED_CONNECTION" );
            	
            	
            	break;
            }
            
            // TEST_EVENT_BURST
            case 999:
            {
            	MNDLog.v("MNDLOG_JAVA_WIFI", "Handling TEST_EVENT_BURST");

                EventBurst(50);
                break;
            }
            
            // TRACK_DISABLE_REQUEST_FOR_DHCP_FAILURE
            case 124:
            {
            	MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_1042] Handling TRACK_DISABLE_REQUEST_FOR_DHCP_FAILURE" );
            	
            	
            	break;
            }
            
            // NWD_ADDED_PROFILE_TO_CONFIG_STORE
            case 116:
            {
            	MNDLog.i("MNDLOG_JAVA_WIFI", "[PrintConfiguredNetworks] Handling NWD_ADDED_PROFILE_TO_CONFIG_STORE" );

            	break;
            }
            
            // ENABLE_ALL_DISABLED_USER_PROFILES
            case 24:
            {
            	PrintConfiguredNetworks("ENABLE_ALL_DISABLED_USER_PROFILES_ENTER");
            	
            	
            	int nConnecting = -1;
            	int nConnected = IsConnected(m_service);
            	
            	int nNWDChecConnectedMessagePending = -1; 
            	// Connecting state and a pending CHECK_CONNECTED_STATUS are checked only when not
            	// connected.
            	if(nConnected != 1)
                {
            		nConnecting = IsConnectedOrConnecting(m_service);
            		
            		if(m_handler.hasMessages(9))
            		{
            			nNWDChecConnectedMessagePending = 1;
            		}
                }
            	
            	MNDLog.i("MNDLOG_JAVA_WIFI", "Handling  [MND_7843][MND_8464] ENABLE_ALL_DISABLED_USER_PROFILES; nConnecting is "+nConnecting+" and nNWDChecConnectedMessagePending is "+nNWDChecConnectedMessagePending);
            	
            	// Disabled user profiles are re-enabled only when no connection attempt is in
            	// progress, and only if they need not stay disabled.
            	if((nConnecting !=1) && (nNWDChecConnectedMessagePending != 1))
            	{
            		Boolean userProfilesPermanentlyDisabled = ShouldUserProfilesBePermanentlyDisabled();
            		if (userProfilesPermanentlyDisabled) {
            			MNDLog.i("MNDLOG_JAVA_WIFI", "Handling ENABLE_ALL_DISABLED_USER_PROFILES; User profiles are permanently disabled. Will not execute EnableAllDisabledUserProfiles.");
            		} else {
            			m_service.ToastMessage("ENABLE_ALL_DISABLED_USER_PROFILES Executed", 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
            			MNDLog.i("MNDLOG_JAVA_WIFI", "Handling ENABLE_ALL_DISABLED_USER_PROFILES; Executing EnableAllDisabledUserProfiles.");
            			EnableAllDisabledUserProfiles(false, false);
            		}
            	}
            	else
            	{
            		// Otherwise it retries in 10 s, unless a retry is already queued.
            		if(!(m_handler.hasMessages(24)))
            		{
                		m_service.ToastMessage("ENABLE_ALL_DISABLED_USER_PROFILES Reposting with 10s delay", 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
                		MNDLog.i("MNDLOG_JAVA_WIFI", "Handling  [MND_7843][MND_8464] ENABLE_ALL_DISABLED_USER_PROFILES; Re-Posting  ENABLE_ALL_DISABLED_USER_PROFILES(10000) as device is in connecting");
                		m_handler.sendEmptyMessageDelayed(24, 10*1000);
            		}
            	}
            	
            	PrintConfiguredNetworks("ENABLE_ALL_DISABLED_USER_PROFILES_EXIT");
    
            	break;
            }
            
            // NWD_SKIPPING_REMOVE_CARRIER_PROFILES
            case 25:
            {
            	MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_161] Handling NWD_SKIPPING_REMOVE_CARRIER_PROFILES" );
            	MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD_1275] Executing RemoveCarrierProfiles SourceID 13" );
            	RemoveCarrierProfiles(true);
            	break;
            }
            
            // NWD_ADDED_PROFILE_TO_CONFIG_STORE_FOR_LS_DISABLED
            case 130:
            {
            	MNDLog.i("MNDLOG_JAVA_WIFI", "[PrintConfiguredNetworks] Handling NWD_ADDED_PROFILE_TO_CONFIG_STORE_FOR_LS_DISABLED" );
            	break;
            }
            
            // TRACK_SCAN_REQUEST_ON_STARTUP
            case 125:
            {
            	MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1283] Handling TRACK_SCAN_REQUEST_ON_STARTUP" );
            	
				// The startup scan waits until carrier profiles are set. It retries every 3 s,
				// also when WifiManager is missing or startScan is refused.
				if(m_bCarrierProfilesSet)
				{
					WifiManager wifimanager = getWifiManager(m_service);
        	
					if(wifimanager != null)
					{
						
						MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1283] calling startScan()..." );
						
						  if(startScan(wifimanager) == false)
						  {
	        				MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1283] , startScan() returns false... re-post TRACK_SCAN_REQUEST_ON_STARTUP!" );
	        				m_handler.sendEmptyMessageDelayed(125, 3*1000);
						  }
					}
					else
					{
    					MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1283] , wifimanager is null... re-post TRACK_SCAN_REQUEST_ON_STARTUP!" );
    					m_handler.sendEmptyMessageDelayed(125, 3*1000);
					}	
                }
                else
				{
					MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1283] m_bCarrierProfilesSet is still false, re-post TRACK_SCAN_REQUEST_ON_STARTUP!" );
        			
        			m_handler.sendEmptyMessageDelayed(125, 3*1000);
                }
				
            	break;
            }
            
            // TRACK_REMOVE_PROFILE_FOR_EMPTY_CREDENTIAL
            case 126:
            {
            	MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_1262] Handling TRACK_REMOVE_PROFILE_FOR_EMPTY_CREDENTIAL");
            	
            	break;
            }
            
            // TRACK_PROFILE_STUCK_IN_CONNECTING
            case 118:
            {
            	MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_438][PrintConfiguredNetworks] Handling TRACK_PROFILE_STUCK_IN_CONNECTING. No Action Taken on this");
            	
            	break;
            }
            
            // WISPR_TIMER
            case 119:
            {
            	MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-444] HandleMessage:WISPR_TIMER...Timer is now FINISHED!");
            	CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
            	response.SetModule("smwifi");
            	response.SetSourcingModule("smwifi");
            	response.SetOriginalModule("smwifi");
            	response.SetCommand("wisprtimernotify");
            	if (msg != null)
            	{
            		// msg.obj must be a QoSItem.
            		QoSItem item = (QoSItem) msg.obj;
            		response.SetString("ssid", item.getSSID());
            		response.SetString("bssid", item.getBSSID());
            		MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_1102] HandleMessage:WISPR_TIMER ssid=" + item.getSSID() + ", bssid=" + item.getBSSID());
            	}
            	MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-444] Executing SendEvent for command = " + response.GetCommand());
            	SendEvent(response);
            	break;
            }
            
            
            // STOP_FILTER_RESIDUAL_SSIDS
            case 128:
            {
            	MNDLog.v("MNDLOG_JAVA_WIFI", "Handling STOP_FILTER_RESIDUAL_SSIDS");

                stopFilterResidualSSIDs();
                
                break;
            }
            
            // TRACK_FILTERSSID_REQUEST_FOR_REMOVE_NETWORK_API_FAILURE
            case 129:
            {
            	int arg1 = msg.arg1;
            	String ssid = (String) msg.obj;
            	// A missing SSID gets a placeholder string for the filter calls below.
            	if (ssid == null)
            	{
            		ssid = "Not Avilable from delayed message";
            	}
            	MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_1535] Handling TRACK_FILTERSSID_REQUEST_FOR_REMOVE_NETWORK_API_FAILURE for profile " + ssid);
            	MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_1535] Handling TRACK_FILTERSSID_REQUEST_FOR_REMOVE_NETWORK_API_FAILURE Executing StopFilterSSIDFromScan for profile " + ssid);
            	// Lifts the SSID filter that the NETWORK_IDS_CHANGED handler set 30 s earlier for
            	// a failed profile removal.
            	StopFilterSSIDFromScan(ssid, "TRACK_FILTERSSID_REQUEST_FOR_REMOVE_NETWORK_API_FAILURE", false);
            	MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD_1535] Handling TRACK_FILTERSSID_REQUEST_FOR_REMOVE_NETWORK_API_FAILURE Executing StopFilterAllCarrierProfilesUsingAPICredentials");
            	StopFilterAllCarrierProfilesUsingAPICredentials("TRACK_FILTERSSID_REQUEST_FOR_REMOVE_NETWORK_API_FAILURE", NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_NONE);
            }
            // no break: continues into case 120
    		
        	// SEND_BSSDATA
        	case 120:
            {
            	// Reached for SEND_BSSDATA and also by fall-through from
            	// TRACK_FILTERSSID_REQUEST_FOR_REMOVE_NETWORK_API_FAILURE. In that second case
            	// Handle_SEND_BSS_Message gets a message whose arg1 is 1 and whose obj is an SSID
            	// string.
            	Handle_SEND_BSS_Message(msg);
                break;
            }
        	
        	// END_SUPPRESS_ANDROID_CONNECTIVITY
        	case 27:
    		{
    			EndSuppressAndroidConnectivity("ConnectivityEngine.END_SUPPRESS_ANDROID_CONNECTIVITY");
    			
    			break;
    		}
    		
            default:
            {
            	break;
            }
    	}
    	
    }
    
}
