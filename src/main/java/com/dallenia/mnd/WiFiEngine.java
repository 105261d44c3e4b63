package com.dallenia.mnd;

import android.app.ActivityManager;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.text.format.Time;
import com.dallenia.analytics.Data.RSSIHistogram;
import com.dallenia.eulastamper.EulaStamper;
import com.dallenia.nwd.common.NWDScanResult;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.WagType;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wi-Fi connectivity engine; as an HttpRedirectChecker.ResultHandler it also receives the results
 * of redirect checks.
 */
public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler {

    /**
     * Inner (non-static) class, so each instance keeps a reference to the owning engine. SSID and
     * security type are fixed at construction; only the scan flag changes, and it starts false.
     */
    public class TriggeredSSIDData
    {
        public TriggeredSSIDData(String strSSID, int nSecurity) {m_SSID = strSSID; m_Security = nSecurity;}

        public final String m_SSID;
        public final int m_Security;
        boolean bTriggerSSIDFoundInScan = false;
    }
    
    /**
     * Declared without an initializer, so it is null until assigned and must be checked or set
     * before use.
     */
    private Map<String, TriggeredSSIDData> m_listProximityTriggerSSIDMap;

    /**
     * Non-static inner handler, so it can reach engine state and methods; messages run on the
     * thread of the looper it is bound to.
     */
    public class InternalHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg) 
        {
            super.handleMessage(msg);
            
            switch(msg.what)
            {
                case 5000:
                {
                    // Message code 5000 must carry a QoSExclusionStruct in obj. Any other type
                    // throws ClassCastException, and a null obj throws NullPointerException at the
                    // ssid read.
                    QoSExclusionStruct qosExStruct = (QoSExclusionStruct) msg.obj;
                    // Drops every other pending 5000 message, so only this struct survives and a
                    // burst of requests yields at most one prompt. Earlier queued structs, even
                    // for other SSIDs, are lost.
                    removeMessages( 5000 );
                    
                    // Postpone the prompt while the camera, a phone call or maps is in use
                    if( ApplicationMonitor.isActiveWithCameraOrPhoneCallOrGoogleMap(m_context) )
                    {
                        // Re-posts the same struct every 5 s with no retry limit, for as long as
                        // the check stays true.
                        sendMessageDelayed( obtainMessage(5000, qosExStruct), 5000L );
                    }
                    else
                    {
                        PromptUserForQoSConfirmation(qosExStruct.ssid, qosExStruct.bssid);
                    }
                }
                break;

                // Every other message code is ignored here.
                default:{}break;
            }
        }
    }
    
    private enum WIFI_RADIO_STATE { UNKNOWN, ON, OFF};
    
    // Misc
    private static final String LOGTAG = "MNDLOG_JAVA_WIFI";
    private static final String ENGINE_TYPE = "WIFI";
    private static final String ZERO_BSSID = "00:00:00:00:00:00";
    private static final String BSSID_UNAVAILABLE_FROM_API = "BSSID_UNAVAILABLE_FROM_API";
    private static final String PERMISSION_CHANGE_WIFI_STATE = "android.permission.CHANGE_WIFI_STATE";
    /**
     * Static, so the value is shared by all engine instances and outlives any one of them within
     * the process.
     */
    private static NetworkInfo m_lastReportedNetworkInfo = null;
    /**
     * Static lock object, so every instance synchronizes on the same monitor.
     */
    private static final Object CONFIG_LOCK = new Object();
    
    /**
     * If two of these codes share a value, whatever switches on them cannot tell them apart. The
     * QoS prompt in InternalHandler uses 5000, which must not collide with them either.
     */
    public static final int TEST_EVENT_BURST                    = 999;
    public static final int CHECK_REDIRECT_PORTAL               = 101;
    public static final int CLEAN_HOTSPOT_DATABASE              = 102;
    public static final int CLEAN_OLD_ENTRIES_FROM_HOTSPOT_DATABASE = 103;
    public static final int ENFORCE_PROXY_SETTINGS_ON_START     = 104;
    public static final int BOINGO_SESSION_MAXED_OUT            = 105;
    public static final int CLEAR_AND_RETRIEVE_CREDENTIALS      = 106;
    public static final int BOINGO_SESSION_IN_PROGRESS          = 109;
    public static final int CHECK_FOREXPIRED_BLACKLIST_ENTRIES  = 110;
    public static final int DELAY_WAG_SDK_INITIALIZATION        = 111;
    public static final int REDIRECT_CHECK_IN_PROGRESS          = 113;
    protected static final int TRACK_PROFILE_ADDED_TO_CONFIG_STORE_EVENT = 114;
    public static final int FORCE_ANDROID_EVALUATE_NETWORK      = 115;
    protected static final int NWD_ADDED_PROFILE_TO_CONFIG_STORE       = 116;
    protected static final int NWD_ADDED_PROFILE_TO_CONFIG_STORE_FOR_LS_DISABLED       = 130;
    protected static final int TRACK_PROFILE_BSSIDMODE_REASSOCIATE_REQUEST = 117;
    protected static final int TRACK_PROFILE_STUCK_IN_CONNECTING           = 118;
    protected static final int WISPR_TIMER                                 = 119;
    protected static final int SEND_BSS_EVENT                   = 120;
    protected static final int BSS_CACHE_LATENCY                = 121;
    protected static final int TRACK_PROFILE_BSSIDMODE_ENABLE_CONNECT_DISCONNECT_CYCLING = 122;
    protected static final int TRACK_INHERITED_CONNECTION                  = 123;
    protected static final int TRACK_DISABLE_REQUEST_FOR_DHCP_FAILURE      = 124;
    protected static final int TRACK_SCAN_REQUEST_ON_STARTUP               = 125;
    protected static final int TRACK_REMOVE_PROFILE_FOR_EMPTY_CREDENTIAL   = 126;
    protected static final int RESEND_POSSIBLE_LOST_NOTIFICATIONS          = 127;
    protected static final int TRACK_FILTERSSID_REQUEST_FOR_REMOVE_NETWORK_API_FAILURE = 129;
    protected static final int POST_ANALYTICS_DELAYED                      = 132;
    protected static final int DELAY_5G_PRIORITIZATION                     = 133;
    protected static final int DO_NOT_SUSPEND_BAND_STEERING_DUE_TO_EXTERNAL_CONNECTION_DETECTED = 134;

    /**
     * 5000 ms, i.e. 5 s.
     */
    private static final int WAIT_TIME_M_SEC = 5000;
    /**
     * These match the platform's configured-networks-changed broadcast. The action and extra names
     * are compared as text and must match exactly, and reason codes 0, 1 and 2 mirror its added,
     * removed and config-change codes.
     */
    public static final String CONFIGURED_NETWORKS_CHANGED_ACTION = "android.net.wifi.CONFIGURED_NETWORKS_CHANGE";
    public static final String CONNMO_PLUGIN_ERROR_ACTION = "dallenia.mnd.action.CONNMO_PLUGIN_ERROR_ACTION";
    public static final int CHANGE_REASON_ADDED = 0;
    public static final int CHANGE_REASON_REMOVED = 1;
    public static final int CHANGE_REASON_CONFIG_CHANGE = 2;
    public static final String EXTRA_WIFI_CONFIGURATION = "wifiConfiguration";
    public static final String EXTRA_CHANGE_REASON      = "changeReason";
    public static final String EXTRA_MULTIPLE_NETWORKS_CHANGED = "multipleChanges";
    public static final String EXTRA_CLEAR_CAPTIVE_PORTAL_CREDENTIALS = "clearCredentials";

    private static final String ROOT_CA_CERTS_DIR = "/system/etc/security/cacerts";
    /**
     * Evaluated during class initialization, so the application context must already exist when
     * this class first loads. Otherwise the static initializer fails and the class cannot be used.
     */
    private static final String LOCAL_ROOT_CA_CERTS = SMSIMNDApplication.getContext().getApplicationInfo().dataDir + "/cacerts.pem";

    protected SupplicantState m_SupplicantState;    
    /**
     * Lowercased once per instance, so comparisons against these must use lowercase literals.
     */
    private final String sBrand = Build.BRAND.toLowerCase();
    private final String sModel = Build.MODEL.toLowerCase();
    private SMSIMNDApplication m_appState = null;
    
    private Boolean m_bWaitingForScan = false;
    private Boolean m_bWaitingForAutoScan = false;
    
    private Boolean m_bAdaptorFSMInitialized = false;
    /**
     * Boxed Boolean: null is a separate state from false, and unboxing it while null throws
     * NullPointerException.
     */
    private Boolean m_dualBandSupported = null; // null means to delay this initialization
    private Boolean m_bPendingDisconnectDueToBandChange = false;
    private Boolean m_bBandSteeringSuspendedDueToExternalConnection = false;

    /*
     * Pre-Marshmallow, an external override settings. For Marshmallow+, indicate if we are disconnected from a 2.4GHz but have similar 5 GHz network
     */
    private Boolean m_bPrioritizeWiFiFrequencyForUserProfile = false;
    /**
     * Tri-state like the field above: null, true or false. Test for null before unboxing.
     */
    private Boolean m_bSetFreequencyMethodVerified = null;

    
    /**
     * A new histogram is created for each engine instance.
     */
    private RSSIHistogram m_RssiHistogram = new RSSIHistogram();
    /*
     * List of BSSIDs found in scan results for the currently
     * connected or connecting SSID.
     */
    Map<String, NWDScanResult>  m_BSSIDListMap = new HashMap<String, NWDScanResult>();
    /**
     * Maps an SSID to the collection of BSSIDs seen for it.
     */
    Map<String, Collection<String>>  m_SSIDBSSIDMap = new HashMap<String, Collection<String>>();
    
    // Map of WAG SSIDs that we have seen in:
    // 1. Android Scan Results
    // 2. Saved WAG profiles found in Current saved Profile list.
    Map<String, WagType>  m_WAGssidLookUp = new HashMap<String, WagType>();
    
    Map<String, String>  m_OpenssidList = new HashMap<String, String>();
    
    private WifiConfiguration m_lastSupplicantAssociatedWifiConfiguration = null;
   
    private OffloadTriggers m_OffloadTriggers = null;
    
    // HighestPriority and LowestPriority are intended for policy.
    // If first or last in Android list have usable profile
    // added, then those might be valid priorities
    int m_nLowestPriority = -1;
    
    // Highest Priority in Android Profile List for Secure SSIDs. Note there could be 2 of them if WAG.
    int  m_nHighestSecureProfilePriority = -1;
    
    // Highest Priority in Android Profile List for Open SSIDs.
    int  m_nHighestOpenProfilePriority = -1;
    
    // Lowest Priority in Android Profile List for Secure SSIDs. Note there could be 2 of them if WAG.
    int  m_nLowestSecureProfilePriority =  -1;

    // Lowest Priority in Android Profile List for Open SSIDs.
    int  m_nLowestOpenProfilePriority =  -1;

    /**
     * Blank finals: every constructor must assign each of them exactly once, or the class does not
     * compile.
     */
    private final int MAX_SCAN_ITERATION_COUNT;
    private final int MAX_LINKSPEED;
    private int m_nLastKnownLinkSpeed; 

    private int m_WagScanIterationCount;
    // Runnable, used for WAG OFFLOAD Scanning
    private Thread m_WifiScanRunnableThread;
    private WifiScanRunnable m_WifiScanRunnable;

    private Boolean m_bDeviceSelected; 
    private Boolean m_bDeviceEnabled; 
    /**
     * These lock fields are not final. Synchronizing on one that is still null throws
     * NullPointerException, and reassigning one while it is held lets two threads each hold a
     * different monitor.
     */
    Object m_ConnectLock;
    Object m_DisconnectLock;
    Object m_WagOperationLock;
    Object m_ScanOperationLock;
    private String m_sLastConnectedSSID;
    private String m_sLastConnectedBSSID;
    public String m_sLastWAGConnectedSSID;
    public String m_sLastWAGConnectedBSSID;
    private String m_sLastConnectCommandSSID;
    private String m_sLastConnectCommandBSSID;
    private int m_nLastConnectCommandNetworkID;
    private Boolean m_bFirstScanCompleted;
    private int m_nRetryCountConnectionStatus;
    private RadioPolicyEngine m_radioPolicyEngine;
    private DataDownloadPolicyEngine m_dataDownloadPolicyEngine;
    private WiFiPromotionPolicyEngine m_wifiPromotionPolicyEngine;
    private WiFiProximityManager m_wifiProximityManager;
    private QoSMetricEngine m_qosMetricEngine;
    private Boolean m_bToggleRadioAfterDisconnect;
    private BatteryStatus m_BatteryStatus;
    private MNDService m_mndService;
    private NetWiseCredentialProvider m_CredentialProvider;
    private boolean m_bExternalConnectedOverride;
    private boolean m_bExternalConnectedOverrideError73;
    private String m_sExternallyAddedCurrentSSID;
    Map<String, Boolean> m_ExternallyConnectedProfile_map;
    private int m_nConfiguredNetworkChangeReasonCode;
    protected int m_nCellID;
    private long m_nScanIterationCount;
    private long m_nScanResultCount;
    private long m_nExternalScanIterationCount;
    private Boolean m_bTempDisableProfilesOnConnectivityAction;
    private Boolean m_bUserConfigPriorityChanged;
    Map<String, Integer> m_UserConfigsPriorityMap;
    Map<String, ISEvent> m_SetProfileCommandMap;
    Map<String, ISEvent> m_SetCarrierProfileMgmtWhenLocDisabled;
    Map<String, Boolean> m_wifi_alert_map;
    private ActivityManager m_ActivityManager;
    private WifiManager m_WifiManager;
    private Boolean m_bWaitingForWifiAlertScan;
    private Boolean m_bEnabledUserProfiles;
    private Boolean m_bEnabledUserPrioritizedProfiles;
    private int m_nWiFiScanDelaySeconds;
    private int m_nWiFiScanDelaySecondsDefault;
    private int m_nWiFiCarrierScanDelaySeconds;
    private int m_nSecondsNeededForCarrierAPAdd;
    private boolean m_bEnforceSecondsNeededForCarrierAPAdd;
    private boolean m_bCarrierProfilesSet;
    private int m_nScansNeededForAPAdd;
    private int m_nScansNeededForAPRemove;
    private boolean m_bUseAndroidKeyStoreIfAvailable;
    private Boolean m_bCarrierProfileAdded;
    private Boolean m_bWAGauthenticated;
    private Boolean m_bCarrierPremiumWifiEnabled;
    private boolean m_AreRSSIThresholdsEnabledForUserProfiles;
    Map<Integer, WifiConfiguration> m_listsavedwificonfiguration;
    private WAGSDKWrapper m_wagWrapper;
    private Boolean m_bCheckCaptivePortal;
    private boolean m_bFirstReturnFromCaptivePortalChecker;
    /**
     * Blank finals like those above; every constructor must assign all of them.
     */
    public final String POSTFIX_CONF;
    public final String POSTFIX_USER;
    private BSSItem.BSSType m_ExpectedBSSType;
    private CSEvent csSavedConnectionNotifyEventForBSS;
    private final int SMWIFI_ENGINE_STATUS_DEVICE_DISABLED;
    private final int SMWIFI_ENGINE_STATUS_DEVICE_CONNECTING;
    private final int SMWIFI_ENGINE_ERROR_WIFIMANAGER_NOT_REPORTING_SSID;
    private final int SMWIFI_ENGINE_ERROR_WIFIMANAGER_SCANNOTIFY_IS_NULL;
    private final int SMWIFI_ENGINE_ERROR_WIFIMANAGER_GETPROFILES_IS_NULL;
    private final int SMWIFI_ENGINE_ERROR_INCOMMING_NETWORKID_IS_INVALID;
    private final int SMWIFI_ENGINE_ERROR_SSID_NOT_IN_PROFILE_STORE;
    private final int SMWIFI_ENGINE_ERROR_ENABLENETWORK_FAILED;
    private final int SMWIFI_ENGINE_PRE_CONNECT_CREDENTIAL_PROMPT_DISMISSED;
    private final int SMWIFI_ENGINE_PRE_CONNECT_LAST_CREDENTIAL_PROMPT_ACTIVE;
    private final int SMWIFI_ENGINE_PRE_CONNECT_CREDENTIAL_RETRIEVAL_IN_PROGRESS;
    private final int SMWIFI_ENGINE_PRE_CONNECT_CONNMO_CRED_NOT_AVAILABLE;
    private final int SMWIFI_ENGINE_PRE_CONNECT_THROUGHPUT_CHECK_FAILED;
    private final int SMWIFI_ENGINE_ERROR_CONNECTION_ASSOCIATION_NO_RESPONSE;
    private final int SMWIFI_ENGINE_ERROR_MESH_NETWORK_SWITCH;
    private final int SMWIFI_ENGINE_ERROR_ASSOCIATION_FAILED;
    private final int SMWIFI_ENGINE_ERROR_LOST_ASSOCIATION;
    private final int SMWIFI_ENGINE_ERROR_CONNECT_DISCONNECT_CYCLE;
    private final int SMWIFI_ENGINE_ERROR_ADDNETWORK_ANDROID_API_FAILED;
    private final int SMWIFI_ENGINE_ERROR_DHCP_FAILED;
    private final int SMWIFI_ENGINE_ERROR_CONNECTION_FAILED_EMPTY_CREDENTIAL;
    private final int MND_ERROR_TYPE_CONNECTION_STATE_AUTH_ERROR;
    private final int SMWIFI_ENGINE_ERROR_ANDROID_KEY_STORE_LOCKED;
    private final int SMWIFI_ENGINE_ERROR_CONNECT_COMMAND_BSSID_NOT_OTA;
    private final int STOP_FILTER_RESIDUAL_SSIDS;
    private final int BOINGO_DB_UPDATE_STARTED;
    private final int BOINGO_DB_UPDATE_SUCCESS;
    private final int BOINGO_DB_NO_UPDATE_AVAILABLE;
    private final int BOINGO_DB_UPDATE_FAILED;
    private final int BOINGO_SESSION_IN_PROGRESS_DURATION;
    private final int BOINGO_INIT_SESSION;
    private final int BOINGO_SHUTDOWN_SESSION;
    private final int ATTRIBUTE_WIFI_PRIORITY;
    private final int SECURITY_TYPE_UNKNOWN;
    private final int SECURITY_TYPE_OPEN;
    private final int SECURITY_TYPE_WEP;
    private final int SECURITY_TYPE_PSK;
    private final int SECURITY_TYPE_EAP;
    private final String LOGIN_TIME_START_ASSOCIATING;
    private final String LOGIN_TIME_START_ASSOCIATED;
    private final String LOGIN_TIME_START_COMPLETED;
    private final String LOGIN_TIME_START_CONNECTED;
    private final int ERROR_SUCCESS;
    private int m_nProfilesCreatedAndSaved;
    private WAGSDKReciever wagReciever;
    public final String PSK;
    public final String WEP;
    public final String EAP;
    private NetWiseConstants.MobilityState m_lastMobilityState;
    private boolean m_bIsInternalDisconnect;
    private ConnectionAnalytics m_ConnectionAnalytics;
    private ConnectionAnalytics m_BssAnalytics;
    private ArrayList<String> m_listCarrierSSIDs;
    private ArrayList<String> m_listCarrierWisprSSIDs;
    private ArrayList<String> m_listSprintmschapv2SSIDs;
    private ArrayList<String> m_listSprinteapakaSSIDs;
    private ArrayList<String> m_listEAPConnMoSSIDs;
    private ArrayList<String> m_listPOST_WIFI_CREDENTIALS_SSIDs;
    private ArrayList<String> m_listCACerts;
    Map<String, WiFiProfilePolicyData> m_mapNWDProfilesPolicyDataMap;
    private ArrayList<String> m_policyCarrierSSIDs;
    private List<String> m_ResidualProfilesCache;
    private Map<String, Boolean> m_detectedResidualProfileMap;
    private BlacklistEngine m_blacklistEngine;
    private boolean m_bNWDRequstToConnectInProgress;
    private boolean m_bNWDRequstToDisConnectInProgress;
    private boolean m_bCredentialRetrievalInProgress;
    Boolean m_bPreConnectCredentialRequested;
    ISEvent m_Connectcommand;
    private HttpRedirectChecker m_redirectChecker;
    private String[] m_checkRedirectURLs;
    private EulaStamper m_eulaStamperInstance;
    private Handler m_mainThreadHandler;
    private final int CAPTIVE_PORTAL_DEFAULT;
    private final int CAPTIVE_PORTAL_BSSID_SWITCH;
    private final int BSSEND_LOGIN_TIME;
    private final int CAPTIVE_PORTAL_API;
    private final int PERIODIC_CAPTIVE_PORTAL_CHECK;
    private boolean m_bBoingoBssidSwitchMode;
    private Intent m_failureDialogIntent;
    private Object m_failureDialogIntentLock;
    private Object m_carrierProfilesIntentLock;
    private Object m_blacklistUpdateIntentLock;
    private Object m_WAGssidLookUpLock;
    private Time m_lastScanResultsReceivedTime;
    private long m_ExternallyConnectedTime;
    private long m_BssConnectedStartTime;
    Boolean m_bDisConnected;
    private int m_nRssiPerformanceStart;
    private int m_nLinkSpeedPerformance;
    private boolean m_bUserLoggedIn;
    private int m_nHighestPriority;
    private int m_nPrevHighestPriority;
    private ScanResult m_lastConnectedBSSIDScanResult;
    private InternalHandler m_internalHander;
    private CSEvent m_PrevConnectionNotifyEvent;
    private CSEvent m_ConnectionNotifyEventWhenLocationDisabled;
    /**
     * Time of the previous connection notify event, in milliseconds.
     */
    long m_PrevConnectionNotifyEvent_ms;
    private String m_lastAssociatedSSID;
    private String m_lastAssociatedBSSID;
    private boolean m_bDetectedKeyGuardLocked;
    private String m_sBSSIDSelectedForTrackingBSSIDConnectivity;
    private boolean m_bEnforceBSSIDBlacklisting_UseBlackListAPI;
    private NWDPolicyPerformanceMonitor m_policyPerformanceMonitor;
    private boolean m_bHasActiveData;
    private boolean m_bHasActiveWWANData;
    private long m_Time_When_CHECK_CONNECTED_STATUS_Posted;
    private BSSItem m_BSSItem;
    private WIFI_RADIO_STATE m_lastWifiRadioState;
    private long m_AccumulatedBSSRxBytes;
    private long m_AccumulatedBSSTxBytes;
    private long m_PreviousBSSRxBytes;
    private long m_PreviousBSSTxBytes;
    private boolean m_bBSSIDModeOTA;
    private int m_nFailCountAddToBlacklistAPI;
    private WiFiProfilePolicyData m_wifiProfileDataPolicySettingsEngine;
    private boolean m_bDidWeGotOutOfCaptivePortal;
    private boolean m_bDeferredRemoveCarrierProfilesOnInit;
    /**
     * Two priority comparators are kept; by their names, one orders the same data ascending.
     */
    Comparator<WiFiProfilePolicyData> prioritycomparator;
    Comparator<WiFiProfilePolicyData> prioritycomparatorAsc;
    Comparator<ScanResult> rssicomparator;
    private PhoneStateListener mPhoneListener;

}
