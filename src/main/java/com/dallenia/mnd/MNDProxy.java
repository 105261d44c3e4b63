package com.dallenia.mnd;

import android.content.Context;
import android.location.Location;
import android.widget.Toast;
import com.dallenia.analytics.ApplicationAnalytics;
import com.dallenia.mobility.MobilityListener;
import com.dallenia.mobility.MobilityManager;
import com.dallenia.nwd.common.NWDFlavors;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.db.MNDDBDataUsage;
import com.dallenia.nwd.db.MNDDBNetworks;
import com.dallenia.nwd.db.MNDDBUpgradeManager;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.ISMEventEngine;
import java.util.regex.Pattern;

public class MNDProxy {

    public final static String LOGTAG = "MNDLOG_JAVA_" + MNDProxy.class.getSimpleName();

    static  Boolean m_bLibsLoadedFromApplicationRoot = false;
    static String sPolicyVersion = "";
    /**
     * Greedy group: it captures from the first opening tag to the last closing tag, and because
     * "." does not match line breaks, both tags must be on one line. For example,
     * "<policyfileversion>1.17.002</policyfileversion>" captures "1.17.002".
     */
    private static Pattern mPattern_policyFileVersion = Pattern.compile("<policyfileversion>(.+)</policyfileversion>");

    static{
        try {
            SMSIMNDApplication app = SMSIMNDApplication.getInstance(); // this is done to make sure application context is set inside SMSIMNDApplication
            SMSIMNDApplication.getContext();

            NWDFlavors flavor = SMSIMNDApplication.getFlavor();

	   // Flavors listed here load only MNDProxy. Any flavor that matches none of the tests falls
	   // through to the final branch, which loads the full set.
	   if( flavor.isFlavorManageMobility() || flavor.isFlavorOfSprintFamily() || flavor.isFlavorGenericOEM() || flavor.isFlavorComcastOEM() || flavor.isFlavorCricket() || flavor.isFlavorSDK() || flavor
                    .isFlavorOfCharterCMPOC() || flavor.isFlavorOfBTPOC()|| flavor.isFlavorOfTelusPOC() || flavor.isFlavorCharterSDK())
	   {
                MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Loading ONLY MNDProxy Library from MNDProxy");
                LoadSystemLibrary("MNDProxy");
	    }
	    else if (flavor.isFlavorGeneric() || flavor.isFlavorOfClaroFamily()) {
                MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Loading authentication Library from MNDProxy");
                LoadSystemLibrary("authentication");
                MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Loading MNDProxy Library from MNDProxy");
                LoadSystemLibrary("MNDProxy");
            }
	   else if(flavor.isFlavorTelevisa()) {
                MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Loading  smnetdcfg lLibrary from MNDProxy");
                LoadSystemLibrary("smnetdcfg");
                MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Loading  authentication lLibrary from MNDProxy");
                LoadSystemLibrary("authentication");
                MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Loading  eapconf_shared  lLibrary from MNDProxy");
                LoadSystemLibrary("eapconf_shared");
                MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Loading  MNDProxy  Library from MNDProxy");
                LoadSystemLibrary("MNDProxy");
                MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Called LoadSystemLibrary(\"MNDProxy\")...");
	   }
	   else
            {
                MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Loading sm_ikev2 lLibrary from MNDProxy");
                LoadSystemLibrary("sm_ikev2");
                MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Loading smmip lLibrary from MNDProxy");
                LoadSystemLibrary("smmip");
                MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Loading smnetdcfg lLibrary from MNDProxy");
                LoadSystemLibrary("smnetdcfg");
                MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Loading authentication lLibrary from MNDProxy");
                LoadSystemLibrary("authentication");
                MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Loading  eapconf_shared  lLibrary from MNDProxy");
                LoadSystemLibrary("eapconf_shared");
                MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Loading  MNDProxy  Library from MNDProxy");
                LoadSystemLibrary("MNDProxy");
                MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Called LoadSystemLibrary(\"MNDProxy\")...");

            }
        }
        catch (Exception e) {
                MNDLog.v("MNDLOG_JAVA_MNDPROXY", "LoadSystemLibrary_Tracking: Error on loadlLibrary(2) of MNDProxy. e:" + e.getMessage());
        }
    }

    private static String AppVersion = "";

    private static final String APP_VERSION = "1.0";
    private static final String POLICY_FILE_VERSION = "1.17.002";
    private static final int SPRINT_MDN = 1;
    private static final int SPRINT_SLOT_1_NAI = 2;


    /**
     * These are message codes for m_handler and must stay distinct from one another.
     */
    public static final int PROMPT_GLS_ALERT = 100;
    public static final int HANDLE_POLICY_UPDATE = 200;
    public static final int MSG_ACTION_USER_PRESENT_DELAYED = 300;
    public static final int ANALYTICS_ONDEMAND_TIMER = 400;
    public static final int ANALYTICS_SEND_DELETED_EVENTS = 401;
    public static final int MSG_SIM_INSERTED = 402;

    public int nPolicyStatus = 0;
    public final String POLICY_DATA_LOCAL_TMP_MND_DIRECTORY = "/data/local/tmp/";

    private long      rcvd_cnt = 0;

    private boolean m_bPolicyApplied = false;
    private int     m_iLastPowerConnectedState = -1;

    private StringBuilder m_result = new StringBuilder();



    private MNDService             m_service=null;
    private Context                m_context = null;

    private BlacklistEngine        m_blacklistEngine = null;
    private TitanEngine            m_titanEngine     = null;

    private MNDDBNetworks          m_DBNetworks = null;
    private MNDDBDataUsage         m_DBDataUsage = null;
    private MNDDBUpgradeManager    m_DBUpgradeManager = null;
    private UIEngine               m_uieng;
    public String                  PackageName = null;

    SMSIMNDDebug                   m_SMSIMNDDebug = null;

    ISMEventEngine                 m_wwaneng = null;
    ISMEventEngine                 m_wifieng = null;

    ISMEventEngine                 m_wimaxeng = null;
    PolicySettingsEngine           m_policysettingseng = null;

    DataRateStateManager             m_DataRateStateManager=null;
    RadioPolicyEngine                 m_radioPolicyEngine=null;
    WiFiPromotionPolicyEngine      m_wifiPromotionPolicyEngine=null;
    DataDownloadPolicyEngine          m_dataDownloadPolicyEngine=null;
    DataUsagePolicyEngine          m_datausagePolicyEngine=null;
    IFRPolicyEngine                m_ifrPolicyEngine=null;

    QoSMetricEngine m_QoSMetricEngine = null;
    PolicyFileObserver     m_policy_file_observer = null;
    PolicyFileObserver      m_policy_file_observer_policy = null;
    PolicyFileObserver      m_policy_file_observer_download = null;
    MNDFileObserver        m_mnd_file_observer_download = null;
    ApplicationMonitor     m_app_mon = null;

    Object                  m_PolicyFileUpdateLock = new Object();

    private Boolean         m_bMobilitySimulationStarted = false;
    int                     m_lastMobilitySimulationMode = -1;

    private Boolean         m_bRoamingSimulationStarted = false;
    int                     m_nRoamingSimulationStateCount = 1;
    int                     m_lastRoamingSimulationMode = -1;

    WiFiProximityManager    m_wifiProximityManager = null;
    private final String    ACTION_MOBILITY_STATE_CHANGED = "com.dallenia.mnd.MOBILITY_STATE_CHANGED";

    private LocationMobilityManager m_locationMobilityManager = null;
    private LocationEventManager m_locationEventManager = null;

    private NetWiseCredentialProvider m_credentialProvider = null;

    private ApplicationAnalytics m_ApplicationAnalytics = null;

    /**
     * While a mobility simulation runs, real location-based changes are not forwarded, so they
     * cannot override the simulated state. Location updates are always forwarded.
     */
    LocationMobilityManager.LocationMobilityListener m_LocationMobilityListener = new
            LocationMobilityManager.LocationMobilityListener(){

        //This is called when the location based mobility state changes.
        @Override
        void MobilityStateChanged(NetWiseConstants.MobilityState mobilityState, Location location) {
            if (m_bMobilitySimulationStarted == false ) {

                if (m_radioPolicyEngine != null )
                {
                    m_radioPolicyEngine.MobilityStateChanged(mobilityState, location);
                }

                if (m_wifiPromotionPolicyEngine != null)
                {
                    m_wifiPromotionPolicyEngine.MobilityStateChanged(mobilityState,location);
                }

                if (m_wifiProximityManager != null) {
		    m_wifiProximityManager.MobilityStateChanged(mobilityState, location);
                }

                // m_wifieng is declared as ISMEventEngine, so this cast throws if it holds any
                // other implementation. A null reference casts without error, which makes the null
                // check below valid.
                WiFiEngine wifiengine = (WiFiEngine)m_wifieng;
                if (wifiengine != null)
                {
                    wifiengine.MobilityStateChanged(mobilityState, location);
                }
            }
        }

        //This is called when the Location Changes.. Note, this is not mobility state changed.
        @Override
        void LocationChanged(Location location){
            if (m_wifiProximityManager != null) {
                m_wifiProximityManager.LocationChanged(location);
            }

        }
    };

    private MobilityManager m_MobilityManager = null;
    MobilityListener m_MobilityListener = new MobilityListener(){
        @Override
        public void MobilityStateChanged(NetWiseConstants.MobilityState mobilityState) {

             // The Titan state and the on-demand timer follow only real mobility. They are left
             // untouched while a simulation runs.
             if (m_bMobilitySimulationStarted == false) {

                if ( m_titanEngine != null ) {
                    m_titanEngine.SetMobilityState(mobilityState);
                }

                //Start the on-demand analytics timer when mobile. Otherwise, remove the timer.
                if (mobilityState == NetWiseConstants.MobilityState.MOBILE) {
                    // Checking for a pending message first keeps more than one timer from being
                    // queued. m_handler must be set before any mobility event arrives.
                    if(!m_handler.hasMessages(ANALYTICS_ONDEMAND_TIMER) && m_policysettingseng!=null){
                        if(m_policysettingseng.m_bEnableRxTxLogTimerWhenMobile) {
                            //use the RxTx poll interval for the on-demand timer
                            int scaninterval = m_policysettingseng.m_iRxTxPollWhenRoamingInterval * 1000;

                            MNDLog.d("MNDLOG_JAVA_MNDPROXY", "[NWD-566] [MOBILE] Posting ANALYTICS_ONDEMAND_TIMER set to " + scaninterval + " milliseconds.");
                            m_handler.sendEmptyMessageDelayed(ANALYTICS_ONDEMAND_TIMER, scaninterval);

                            SendOnDemandAnalyticsTimerNotification("start");
                        }
                        else {
                            MNDLog.d("MNDLOG_JAVA_MNDPROXY", "[NWD-566] [MOBILE] More frequent RxTx logging timer when mobile is DISABLED in policy.");
                        }
                    }
                } else {
                    // "stop" is sent only when a timer was actually pending, so repeated
                    // non-mobile events do not send it again.
                    if(m_handler.hasMessages(ANALYTICS_ONDEMAND_TIMER)){
                        MNDLog.d("MNDLOG_JAVA_MNDPROXY", "[NWD-566] [UNKNOWN/STATIONARY] Removing ANALYTICS_ONDEMAND_TIMER.");
                        m_handler.removeMessages(ANALYTICS_ONDEMAND_TIMER);

                        SendOnDemandAnalyticsTimerNotification("stop");
                    }
                }

            }

            //sending status every time when it changes
            sendMobilityStateBroadcast(mobilityState);

            m_service.ToastMessage("Mobility:"+mobilityState.name(), Toast.LENGTH_SHORT, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);

            // This listener reports motion without a position, so null is passed as the location.
            if (m_bMobilitySimulationStarted == false) {

                if (m_radioPolicyEngine!=null) {
                    m_radioPolicyEngine.MobilityStateChanged(mobilityState, null);
                }

                if (m_wifiPromotionPolicyEngine!=null) {
                    m_wifiPromotionPolicyEngine.MobilityStateChanged(mobilityState,null);
                }

                if (m_wifiProximityManager != null)
                    m_wifiProximityManager.MobilityStateChanged(mobilityState, null);

                WiFiEngine wifiengine = (WiFiEngine)m_wifieng;
                if (wifiengine != null)
                {
                    wifiengine.MobilityStateChanged(mobilityState,null);
                }
            }
        }
    };

    String sCustomerPolicyVersion = "";
    String sCustomerName = "";
    protected MessageHandler m_handler = null;

    private long m_lLastGLSAlertTime = 0;
    private int m_nGLSAlertCount = 0;
    private String m_sICCID = "";
    private String m_sIMSI = "";
    private String m_sUID = "";
    private String m_sCarrierName="";

    private enum GoogleLocationServiceState {
        UNKNOWN,
        ENABLED,
        DISABLED
    }

    GoogleLocationServiceState m_GLSState = GoogleLocationServiceState.UNKNOWN;
    boolean m_bLocationServiceDisabled = false;
    boolean bPolicyPushed = false;

    public enum ToastMessageLevel {
        PRIORITY_CRITICAL(1),
        PRIORITY_DEBUG(2);

        private int level;

        private ToastMessageLevel(int aLevel) {
            level = aLevel;
        }

        public int getLevel() {
            return (level);
        }

    };

    public MNDProxy()
    {
        MNDLog.v("MNDLOG_JAVA_MNDPROXY", "SMSIMNDDebug(ging) is disabled since SMSIMNDDebug.ON == false");
    }


}
