package com.dallenia.mnd;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.text.format.Time;
import com.dallenia.eulastamper.SmartOffloadFeatures;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Wi-Fi connectivity engine built on ConnectivityEngine. It also receives HttpRedirectChecker
 * results. The constructor wires in the policy engines and reads one-shot startup flags.
 */
public class WiFiEngine extends ConnectivityEngine implements
		HttpRedirectChecker.ResultHandler {
	private SMSIMNDApplication m_appState = null;

	private OffloadTriggers m_OffloadTriggers = null;

	private final int MAX_SCAN_ITERATION_COUNT = 8;

	private final int MAX_LINKSPEED = 1000;
	private int m_nLastKnownLinkSpeed = 0;

	private int m_WagScanIterationCount = 0;
	private Thread m_WifiScanRunnableThread = null;
	private WifiScanRunnable m_WifiScanRunnable = null;

	private Boolean m_bDeviceSelected = false;
	private Boolean m_bDeviceEnabled = false;
	Object m_ConnectLock = new Object();
	Object m_DisconnectLock = new Object();
	Object m_WagOperationLock = new Object();
	Object m_ScanOperationLock = new Object();

	private String m_sLastConnectedSSID = "";
	private String m_sLastConnectedBSSID = "";
	public String m_sLastWAGConnectedSSID = "";
	public String m_sLastWAGConnectedBSSID = "";
	private String m_sLastConnectCommandSSID = "";
	private String m_sLastConnectCommandBSSID = "";
	/**
	 * -1 marks no connect command yet. Android also uses -1 as an invalid network id.
	 */
	private int m_nLastConnectCommandNetworkID = -1;
	private Boolean m_bFirstScanCompleted = false;

	private int m_nRetryCountConnectionStatus = 3;

	private RadioPolicyEngine m_radioPolicyEngine = null;
	private DataDownloadPolicyEngine m_dataDownloadPolicyEngine = null;
	private WiFiPromotionPolicyEngine m_wifiPromotionPolicyEngine = null;
	private WiFiProximityManager m_wifiProximityManager = null;
	private QoSMetricEngine m_qosMetricEngine = null;

	private Boolean m_bToggleRadioAfterDisconnect = false;

	private BatteryStatus m_BatteryStatus = null;

	private MNDService m_mndService = null;

	private NetWiseCredentialProvider m_CredentialProvider = null;

	private boolean m_bExternalConnectedOverride = false;
	private boolean m_bExternalConnectedOverrideError73 = false;
	private String m_sExternallyAddedCurrentSSID = "";
	Map<String, Boolean> m_ExternallyConnectedProfile_map = new HashMap<String, Boolean>();

	private int m_nConfiguredNetworkChangeReasonCode = -1;
	protected int m_nCellID = -1;

	private long m_nScanIterationCount = 0;
	private long m_nScanResultCount = 0;
	private long m_nExternalScanIterationCount = 0;

	private Boolean m_bTempDisableProfilesOnConnectivityAction = true;

	private Boolean m_bUserConfigPriorityChanged = false;
	Map<String, Integer> m_UserConfigsPriorityMap = new HashMap<String, Integer>();
	Map<String, ISEvent> m_SetProfileCommandMap = new HashMap<String, ISEvent>();
	Map<String, ISEvent> m_SetCarrierProfileMgmtWhenLocDisabled = new HashMap<String, ISEvent>();

	// Variables relating to wifi alert check for presence of SSID's
	Map<String, Boolean> m_wifi_alert_map = new HashMap<String, Boolean>();

	private ActivityManager m_ActivityManager = null;

	private WifiManager m_WifiManager = null;

	private Boolean m_bWaitingForWifiAlertScan = false;

	private Boolean m_bEnabledUserProfiles = false;
	private Boolean m_bEnabledUserPrioritizedProfiles = false;
	/**
	 * Starts equal to m_nWiFiScanDelaySecondsDefault (150 s), so the current delay can be put back
	 * to the default after a change.
	 */
	private int m_nWiFiScanDelaySeconds = 150;
	private int m_nWiFiScanDelaySecondsDefault = 150;
	private int m_nWiFiCarrierScanDelaySeconds = 60;
	private int m_nSecondsNeededForCarrierAPAdd = 30;
	private boolean m_bEnforceSecondsNeededForCarrierAPAdd = true;

	private boolean m_bCarrierProfilesSet = false;
	private int m_nScansNeededForAPAdd = 1;
	private int m_nScansNeededForAPRemove = 1;
	private boolean m_bUseAndroidKeyStoreIfAvailable = false;

	private Boolean m_bCarrierProfileAdded = false;
	private Boolean m_bWAGauthenticated = false;
	private Boolean m_bCarrierPremiumWifiEnabled = false;

	private boolean m_AreRSSIThresholdsEnabledForUserProfiles = false;

	Map<Integer, WifiConfiguration> m_listsavedwificonfiguration = new HashMap<Integer, WifiConfiguration>();

	private WAGSDKWrapper m_wagWrapper = null;

	private Boolean m_bCheckCaptivePortal = false;

	/**
	 * True until the first captive portal checker result has been handled.
	 */
	private boolean m_bFirstReturnFromCaptivePortalChecker = true;

	public final String POSTFIX_CONF = ".conf";
	public final String POSTFIX_USER = ".user";

	private BSSItem.BSSType m_ExpectedBSSType = BSSItem.BSSType.BSSSTART;

	private CSEvent csSavedConnectionNotifyEventForBSS = null;

	private final int SMWIFI_ENGINE_STATUS_DEVICE_DISABLED = 3200;
	private final int SMWIFI_ENGINE_STATUS_DEVICE_CONNECTING = 3201;

	private final int SMWIFI_ENGINE_ERROR_WIFIMANAGER_NOT_REPORTING_SSID = 3202;
	private final int SMWIFI_ENGINE_ERROR_WIFIMANAGER_SCANNOTIFY_IS_NULL = 3203;
	private final int SMWIFI_ENGINE_ERROR_WIFIMANAGER_GETPROFILES_IS_NULL = 3204;
	private final int SMWIFI_ENGINE_ERROR_INCOMMING_NETWORKID_IS_INVALID = 3205;
	private final int SMWIFI_ENGINE_ERROR_SSID_NOT_IN_PROFILE_STORE = 3206;
	private final int SMWIFI_ENGINE_ERROR_ENABLENETWORK_FAILED = 3207;
	private final int SMWIFI_ENGINE_PRE_CONNECT_THROUGHPUT_CHECK_FAILED = 3212;

	/**
	 * Constructor for WiFi engine
	 */
	public WiFiEngine(DataUsagePolicyEngine datausagePolicyEngine,
			BlacklistEngine blacklistEngine,
			PolicySettingsEngine policysettingseng,
			RadioPolicyEngine radioPolicyEngine,
			DataDownloadPolicyEngine dataDownloadPolicyEngine,
			WiFiPromotionPolicyEngine wifiPromotionPolicyEngine,
			WiFiProximityManager wifiProximityManager, MNDService service,
			Context context, DataRateStateManager dataRateStateManager,
			QoSMetricEngine qosMetricEngine) {

		// Must stay the first statement. The engine registers with the base class as type 1 under
		// the name "WIFI".
		super(service, context, 1, "WIFI", dataRateStateManager);

		// These codes are reported outward by value, so renumbering one changes what receivers
		// see.
		SMWIFI_ENGINE_PRE_CONNECT_CREDENTIAL_PROMPT_DISMISSED = 3208;
		SMWIFI_ENGINE_PRE_CONNECT_LAST_CREDENTIAL_PROMPT_ACTIVE = 3209;
		SMWIFI_ENGINE_PRE_CONNECT_CREDENTIAL_RETRIEVAL_IN_PROGRESS = 3210;
		SMWIFI_ENGINE_PRE_CONNECT_CONNMO_CRED_NOT_AVAILABLE = 3211;
		SMWIFI_ENGINE_ERROR_CONNECTION_ASSOCIATION_NO_RESPONSE = 3213;
		SMWIFI_ENGINE_ERROR_MESH_NETWORK_SWITCH = 3214;
		SMWIFI_ENGINE_ERROR_ASSOCIATION_FAILED = 3127;
		SMWIFI_ENGINE_ERROR_LOST_ASSOCIATION = 3128;
		SMWIFI_ENGINE_ERROR_CONNECT_DISCONNECT_CYCLE = 3129;
		SMWIFI_ENGINE_ERROR_ADDNETWORK_ANDROID_API_FAILED = 3230;
		SMWIFI_ENGINE_ERROR_DHCP_FAILED = 3231;
		SMWIFI_ENGINE_ERROR_CONNECTION_FAILED_EMPTY_CREDENTIAL = 3232;
		MND_ERROR_TYPE_CONNECTION_STATE_AUTH_ERROR = 44;
		SMWIFI_ENGINE_ERROR_ANDROID_KEY_STORE_LOCKED = 3233;
		SMWIFI_ENGINE_ERROR_CONNECT_COMMAND_BSSID_NOT_OTA = 3234;
		STOP_FILTER_RESIDUAL_SSIDS = 0x80;
		BOINGO_DB_UPDATE_STARTED = 0;
		BOINGO_DB_UPDATE_SUCCESS = 1;
		BOINGO_DB_NO_UPDATE_AVAILABLE = 2;
		BOINGO_DB_UPDATE_FAILED = 3;
		// 60 * 1000 = 60000 ms, one minute.
		BOINGO_SESSION_IN_PROGRESS_DURATION = 60 * 1000;
		BOINGO_INIT_SESSION = 4;
		BOINGO_SHUTDOWN_SESSION = 5;
		// 0 : WiFi Priority
		ATTRIBUTE_WIFI_PRIORITY = 0;
		SECURITY_TYPE_UNKNOWN = 0;
		SECURITY_TYPE_OPEN = 1;
		SECURITY_TYPE_WEP = 2;
		SECURITY_TYPE_PSK = 3;
		SECURITY_TYPE_EAP = 4;
		LOGIN_TIME_START_ASSOCIATING = "SupplicantState.ASSOCIATING";
		LOGIN_TIME_START_ASSOCIATED = "SupplicantState.ASSOCIATED";
		LOGIN_TIME_START_COMPLETED = "SupplicantState.COMPLETED";
		LOGIN_TIME_START_CONNECTED = "NetworkInfo.DetailedState.CONNECTED";
		ERROR_SUCCESS = 0;
		m_nProfilesCreatedAndSaved = 0;
		wagReciever = null;
		PSK = "PSK";
		WEP = "WEP";
		EAP = "EAP";
		m_lastMobilityState = NetWiseConstants.MobilityState.UNKNOWN;
		m_bIsInternalDisconnect = false;
		m_ConnectionAnalytics = null;
		m_BssAnalytics = null;
		m_listCarrierSSIDs = new ArrayList<>();
		m_listCarrierWisprSSIDs = new ArrayList<>();
		m_listSprintmschapv2SSIDs = new ArrayList<>();
		m_listSprinteapakaSSIDs = new ArrayList<>();
		m_listEAPConnMoSSIDs = new ArrayList<>();
		m_listPOST_WIFI_CREDENTIALS_SSIDs = new ArrayList<>();
		m_listCACerts = null;
		m_mapNWDProfilesPolicyDataMap = new HashMap<>();
		// Residual profiles enforcement
		m_policyCarrierSSIDs = new ArrayList<>();
		m_ResidualProfilesCache = new ArrayList<>();
		m_detectedResidualProfileMap = new HashMap<>();
		m_blacklistEngine = null;
		m_bNWDRequstToConnectInProgress = false;
		m_bNWDRequstToDisConnectInProgress = false;
		m_bCredentialRetrievalInProgress = false;
		m_bPreConnectCredentialRequested = false;
		m_Connectcommand = null;
		m_redirectChecker = null;
		m_checkRedirectURLs = null;
		m_eulaStamperInstance = null;
		// A no-argument Handler binds to the Looper of the calling thread. The constructor must
		// therefore run on a Looper thread such as the main thread, or this line throws.
		m_mainThreadHandler = new Handler();
		// captive portal stuff
		CAPTIVE_PORTAL_DEFAULT = 0;
		CAPTIVE_PORTAL_BSSID_SWITCH = 1;
		BSSEND_LOGIN_TIME = 2;
		CAPTIVE_PORTAL_API = 3;
		PERIODIC_CAPTIVE_PORTAL_CHECK = 4;
		m_bBoingoBssidSwitchMode = false;
		m_failureDialogIntent = null;
		m_failureDialogIntentLock = new Object();
		m_carrierProfilesIntentLock = new Object();
		m_blacklistUpdateIntentLock = new Object();
		m_WAGssidLookUpLock = new Object();
		m_lastScanResultsReceivedTime = new Time();
		m_ExternallyConnectedTime = 0L;
		m_BssConnectedStartTime = -1L;
		m_bDisConnected = false;
		m_nRssiPerformanceStart = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI
				.value();
		m_nLinkSpeedPerformance = -1;
		m_bUserLoggedIn = false;
		m_nHighestPriority = 0;
		m_nPrevHighestPriority = 0;
		m_lastConnectedBSSIDScanResult = null;
		m_internalHander = null;
		m_PrevConnectionNotifyEvent = null;
		m_ConnectionNotifyEventWhenLocationDisabled = null;
		m_PrevConnectionNotifyEvent_ms = 0L;
		m_lastAssociatedSSID = "";
		m_lastAssociatedBSSID = "";
		m_bDetectedKeyGuardLocked = false;
		m_sBSSIDSelectedForTrackingBSSIDConnectivity = "";
		m_bEnforceBSSIDBlacklisting_UseBlackListAPI = true;
		m_policyPerformanceMonitor = null;
		m_bHasActiveData = false;
		m_bHasActiveWWANData = false;
		m_Time_When_CHECK_CONNECTED_STATUS_Posted = 0L;
		m_BSSItem = new BSSItem();
		m_lastWifiRadioState = WIFI_RADIO_STATE.UNKNOWN;
		m_AccumulatedBSSRxBytes = 0L;
		m_AccumulatedBSSTxBytes = 0L;
		m_PreviousBSSRxBytes = 0L;
		m_PreviousBSSTxBytes = 0L;
		m_bBSSIDModeOTA = false;
		m_nFailCountAddToBlacklistAPI = 0;
		m_wifiProfileDataPolicySettingsEngine = null;
		m_bDidWeGotOutOfCaptivePortal = false;
		m_bDeferredRemoveCarrierProfilesOnInit = false;
		m_listProximityTriggerSSIDMap = new HashMap<>();

		// Compare the priority of the two WiFi profiles.
		prioritycomparator = new Comparator<WiFiProfilePolicyData>() {

			@Override
			public int compare(WiFiProfilePolicyData lhs, WiFiProfilePolicyData rhs) {
				// Sorts in descending order, so the highest priority comes first. Priorities 5 and
				// 2 put 5 ahead of 2, and equal priorities keep their relative order in a stable
				// sort.
				return lhs.getProfilePriority() > rhs.getProfilePriority() ? -1
						: (lhs.getProfilePriority() == rhs.getProfilePriority()) ? 0
								: 1;
			}

		};

		// Compare the priority of the two WiFi profiles. (In ascending order)
		prioritycomparatorAsc = new Comparator<WiFiProfilePolicyData>() {

			@Override
			public int compare(WiFiProfilePolicyData lhs, WiFiProfilePolicyData rhs) {
				// The mirror of prioritycomparator. Priorities 5 and 2 put 2 first.
				return lhs.getProfilePriority() < rhs.getProfilePriority() ? -1
						: (lhs.getProfilePriority() == rhs.getProfilePriority()) ? 0
								: 1;
			}

		};

		// Compare the RSSI level of two WiFi APs.
		rssicomparator = new Comparator<ScanResult>() {

			@Override
			public int compare(ScanResult lhs, ScanResult rhs) {
				// ScanResult.level is in dBm, so the stronger signal sorts first. For example, -40
				// comes before -70.
				return lhs.level > rhs.level ? -1 : (lhs.level == rhs.level) ? 0
						: 1;
			}

		};

		// Listen for cellular tower change
		mPhoneListener = new PhoneStateListener() {
			// This override only logs a null location. Any other cell change is ignored here.
			@Override
			public void onCellLocationChanged(CellLocation location) {
				if (location == null) {
					MNDLog.e("MNDLOG_JAVA_WIFI",
							"HandleCallback PhoneStateListener::onCellLocationChanged(). Skipping as location ==null");
				}
			}
		};

		MNDLog.i("MNDLOG_JAVA_WIFI",
				"WiFiEngine*** context " + (context != null ? "!=" : "==")
						+ " null");
		MNDLog.i("MNDLOG_JAVA_WIFI",
				"WiFiEngine*** service " + (service != null ? "!=" : "==")
						+ " null");

		// Resets the BSS tracking item before any connection data is recorded into it.
		m_BSSItem.Clear();
		m_appState = SMSIMNDApplication.getInstance();

		/* Init policy engine handlers. */
		m_radioPolicyEngine = radioPolicyEngine;
		m_dataDownloadPolicyEngine = dataDownloadPolicyEngine;
		m_wifiPromotionPolicyEngine = wifiPromotionPolicyEngine;
		m_policySettingsEngine = policysettingseng;
		m_blacklistEngine = blacklistEngine;
		m_wifiProximityManager = wifiProximityManager;
		m_datausagePolicyEngine = datausagePolicyEngine;

		m_qosMetricEngine = qosMetricEngine;

		// Dereferences service, so this constructor requires a non-null service.
		m_wagWrapper = new WAGSDKWrapper(
				service.getApplicationContext(), false);

		m_ConnectionAnalytics = new ConnectionAnalytics();
		SmartOffloadFeatures sof = SmartOffloadFeatures.getInstance(context);
		sof.updateOffloadedStates(true);
		m_ConnectionAnalytics.setOffloaded(sof.getOffloaded());
		m_BssAnalytics = new ConnectionAnalytics();
		m_BatteryStatus = new BatteryStatus();

		m_mndService = service;
		// Set after super() so this engine's own data usage type applies from here on.
		m_EngineTypeForDataUsage = 2;
		m_ExpectedBSSType = BSSItem.BSSType.BSSSTART;

		if (null != m_mndService) {
			// MODE_MULTI_PROCESS makes the platform reread the file. A flag written by another
			// process is then seen here rather than a cached copy.
			SharedPreferences sp = m_mndService.getSharedPreferences(
					"netwise_preferences",
					Context.MODE_MULTI_PROCESS);
			boolean clearData = sp.getBoolean("clearCredentials", false);
			// One-shot request. The database is cleared first and the key removed afterwards. If
			// clearing throws, the key stays and the clear is retried on the next construction.
			if (clearData) {
				ClearHotspotDatabase();
				SharedPreferences.Editor editor = sp.edit();
				editor.remove("clearCredentials");

				// Apply the changes
				editor.commit();
			}

			// Starts connect-event tracking with the configured maximum count and threshold.
			WiFiEventTracker.getInstance().initialize(
					SetupConfigurationsHelper.GetMaxConnectDisconnectCount(),
					SetupConfigurationsHelper.GetConnectDisconnectThreshold(),
					WiFiEventTracker.EVENT_TYPE.CONNECTED);

			m_CredentialProvider = service.getCredentialProvider();
		}

		WifiManager wifiManager = getWifiManager(this.m_service);

		// Save the old value before recomputing, so the previous and current highest priority can
		// be compared later.
		this.m_nPrevHighestPriority = this.m_nHighestPriority;
		this.m_nHighestPriority = GetHighestPriority(wifiManager);
		// Refreshes the configured network list once the highest priority has been read.
		WifiConfigurationManager.getInstance().updateConfiguredNetworks();
		this.m_bUserLoggedIn = false;

		this.m_bCarrierProfilesSet = false;

		// If the screen is already on at startup, the user is treated as logged in. Otherwise the
		// flag stays false until set elsewhere.
		if (this.IsScreenOn()) {
			this.m_bUserLoggedIn = true;
		}

		m_OffloadTriggers = new OffloadTriggers(context, m_radioPolicyEngine,
				m_policySettingsEngine);

		m_policyPerformanceMonitor = new NWDPolicyPerformanceMonitor(
				this.m_service, this, context);

	}

	/**
	 * Registers a one-time receiver that marks the user as logged in once the
	 * device is unlocked.
	 */
	private void IsUserPresent() {
		// ACTION_USER_PRESENT is broadcast after the keyguard is dismissed, not when the screen
		// merely turns on.
		IntentFilter userpresent = new IntentFilter(Intent.ACTION_USER_PRESENT);
		MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_6801][IsUserPresent]  ENTER."
				+ "m_bUserLoggedIn is " + this.m_bUserLoggedIn);

		// Each call registers a new receiver. Calling this twice before an unlock leaves two
		// receivers, and each one sets the flag and removes itself.
		BroadcastReceiver receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				m_bUserLoggedIn = true;
				MNDLog.i("MNDLOG_JAVA_WIFI", "[MND_6801][IsUserPresent] Intent is  "
						+ intent.getAction() + "," + "m_bUserLoggedIn is "
						+ m_bUserLoggedIn);
				// the user is assumed to log in just one time
				context.unregisterReceiver(this);
			}

		};
		// Requires m_mndService to be non-null. The receiver stays registered until the first
		// user-present broadcast arrives.
		this.m_mndService.registerReceiver(receiver, userpresent);

	}

}
