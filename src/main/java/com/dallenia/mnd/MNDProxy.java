/*
 * Bridges an Android service to a native network-management engine. A static initializer loads the
 * native libraries chosen by build flavor. go() builds the Java policy and connectivity engines,
 * registers them with the JNI event manager, restores and decrypts the policy file and starts the
 * native side; stop() tears this down in a fixed order. Once policy settings are ready,
 * PolicyEngineSettingsReady() wires analytics, location and mobility tracking, shows consent and
 * location prompts and broadcasts the applied policy. A Handler subclass handles forwarded system
 * intents and delayed self-messages on one thread, while restart paths record a reason in the
 * netwise_preferences file, flag a pending restart and stop the service.
 */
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
import android.os.Environment;
import android.os.FileObserver;
import java.io.File;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import com.dallenia.eulastamper.SmartOffloadFeatures;
import com.dallenia.mobility.MobilityAlgorithm;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.db.MNDDBAnalyticsEvents;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import android.os.RemoteException;
import android.text.TextUtils;
import com.dallenia.analytics.AnalyticsReportingData;
import com.dallenia.nwd.common.NetWiseConstants.MobilityState;
import com.dallenia.nwd.common.UserCredentials;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import com.dallenia.smevent.ISEvent.SMEvtMessageType;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import com.dallenia.smevent.SMEventJNIManager;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import android.telephony.TelephonyManager;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.dallenia.nwd.common.AESEncryptDecrypt;
import com.dallenia.nwd.db.MNDDBAccessManager;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import android.Manifest;
import android.app.ActivityManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.Time;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import android.os.Bundle;
import android.os.Handler;

///
/// Proxy used by the MNDService to drive the network engines and policy handling.
///
public class MNDProxy {

    /**
     * Log tag built from the simple class name, so it reads MNDLOG_JAVA_MNDProxy. Many calls below
     * pass their own literal tags instead, so filtering logs by this tag alone will not show
     * everything this class writes.
     */
    public final static String LOGTAG = "MNDLOG_JAVA_" + MNDProxy.class.getSimpleName();

	/**
	 * Set true by LoadSystemLibrary when any library had to be loaded from the app data directory
	 * instead of the normal library path. go() reads it to open the JNI manager with the full
	 * libMNDProxy.so path rather than the plain library name. It is static because it is written
	 * during class initialization, before any instance exists, and nothing here ever sets it back
	 * to false.
	 */
	static Boolean m_bLibsLoadedFromApplicationRoot = false;
    //static fields
    static String sPolicyVersion = "";
	/** The pattern used to extract the policy file's version. */
    private static Pattern mPattern_policyFileVersion = Pattern.compile("<policyfileversion>(.+)</policyfileversion>");

    static{
        // Picks the set of native libraries by build flavor and loads them in a fixed order, with
        // MNDProxy loaded last in every branch. The catch takes only Exception, so a
        // SecurityException rethrown by LoadSystemLibrary is caught and logged here, while an
        // UnsatisfiedLinkError, being an Error, propagates out of class initialization.
        try {
            SMSIMNDApplication app = SMSIMNDApplication.getInstance(); // this is done to make sure application context is set inside SMSIMNDApplication
            SMSIMNDApplication.getContext();

            NWDFlavors flavor = SMSIMNDApplication.getFlavor();

	   // The first branch loads only the MNDProxy library. The second adds authentication before
	   // it, and the third adds smnetdcfg, authentication and eapconf_shared. The final else is
	   // taken by any flavor none of these tests names and loads the full set of six libraries,
	   // ending with MNDProxy.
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

    /**
     * Version name passed into go(). It is static, so the value from the most recent go() call on
     * any instance is what StartMND receives and what the startup logs print.
     */
    private static String AppVersion = "";

    private static final String APP_VERSION = "1.0";
    private static final String POLICY_FILE_VERSION = "1.17.002";
    private static final int SPRINT_MDN = 1;
    private static final int SPRINT_SLOT_1_NAI = 2;


    /**
     * Message codes understood by MessageHandler. They must stay distinct from each other and from
     * 0, because the handler treats code 0 as a forwarded broadcast Intent carried in msg.obj and
     * casts it without checking.
     */
    public static final int PROMPT_GLS_ALERT = 100;
    public static final int HANDLE_POLICY_UPDATE = 200;
    public static final int MSG_ACTION_USER_PRESENT_DELAYED = 300;
    public static final int ANALYTICS_ONDEMAND_TIMER = 400;
    public static final int ANALYTICS_SEND_DELETED_EVENTS = 401;
    public static final int MSG_SIM_INSERTED = 402;

	/** Code for the policy status. */
	public int nPolicyStatus = 0;
    /**
     * Base directory for the policy drop location watched from the constructor; the package name
     * is appended, so for package com.example.app the watched directory is
     * /data/local/tmp/com.example.app.
     */
    public final String POLICY_DATA_LOCAL_TMP_MND_DIRECTORY = "/data/local/tmp/";

    private long      rcvd_cnt = 0;

    /**
     * Set true only at the end of the normal branch of PolicyEngineSettingsReady and cleared first
     * thing in stop(). IsPolicyApplied() reports it, so it stays false when
     * PolicyEngineSettingsReady took the pending-shutdown branch.
     */
    private boolean m_bPolicyApplied = false;
    /**
     * Last reported power state: -1 means none seen yet, 1 connected and 0 not connected.
     * setPowerConnected() updates it and forwards only changes; PolicyEngineSettingsReady replays
     * a known value into the radio policy engine, which covers a report that arrived before that
     * engine was ready.
     */
    private int     m_iLastPowerConnectedState = -1;

    private StringBuilder m_result = new StringBuilder();



    private MNDService             m_service=null;                   //Reference to the Service layer coming from Android
    private Context                m_context = null;                      //Class variable for application context

    private BlacklistEngine        m_blacklistEngine = null;
    private TitanEngine            m_titanEngine     = null;              //Handles analytics uploads to the server

    private MNDDBNetworks          m_DBNetworks = null;
    private MNDDBDataUsage         m_DBDataUsage = null;           //Handle all database interactions pertaining to data usage
    private MNDDBUpgradeManager    m_DBUpgradeManager = null;
    private UIEngine m_uieng;                       //Handles all communication with UI engine
    public String                  PackageName = null;

    SMSIMNDDebug                   m_SMSIMNDDebug = null;

    ISMEventEngine                 m_wwaneng = null;                       //Handles all communication with WWAN engine
    ISMEventEngine                 m_wifieng = null;                       //Handles all communication with WiFi engine

    ISMEventEngine                 m_wimaxeng = null;
    PolicySettingsEngine           m_policysettingseng = null;

    DataRateStateManager             m_DataRateStateManager=null;
    RadioPolicyEngine                 m_radioPolicyEngine=null;
    WiFiPromotionPolicyEngine      m_wifiPromotionPolicyEngine=null;
    DataDownloadPolicyEngine          m_dataDownloadPolicyEngine=null;
    DataUsagePolicyEngine          m_datausagePolicyEngine=null;
    IFRPolicyEngine                m_ifrPolicyEngine=null;

    QoSMetricEngine m_QoSMetricEngine = null;
    /**
     * Three policy observers cover the app files directory, the per-package drop directory under
     * /data/local/tmp and the public Downloads directory; only the Downloads one is built with its
     * last flag true. A separate MNDFileObserver watches Downloads for a file named Setup.xml.
     */
    PolicyFileObserver     m_policy_file_observer = null;
    PolicyFileObserver      m_policy_file_observer_policy = null;
    PolicyFileObserver      m_policy_file_observer_download = null;
    MNDFileObserver        m_mnd_file_observer_download = null;
    /**
     * Created and started in go() only after StartMND has run; stopApplicationMonitor() stops it
     * when present. A second successful go() replaces the reference with a new monitor.
     */
    ApplicationMonitor     m_app_mon = null;

    /**
     * Guards SetupXMLFileUpdated and PolicyFileUpdated so a setup change and a policy change
     * cannot be processed at the same time, whichever thread or observer reports them.
     */
    Object                  m_PolicyFileUpdateLock = new Object();

    /**
     * While true, real mobility updates from both listeners are not forwarded to the policy
     * engines or the WiFi engine, so states set by SimulatedMobility stay in force.
     * m_lastMobilitySimulationMode holds the last simulated mode, -1 when none.
     */
    private Boolean         m_bMobilitySimulationStarted = false;
    int                     m_lastMobilitySimulationMode = -1;

    /**
     * Roaming simulation state: a started flag, a count of consecutive requests for the same mode
     * that resets to 1 when the mode changes or simulation stops, and the last mode, -1 when none.
     */
    private Boolean         m_bRoamingSimulationStarted = false;
    int                     m_nRoamingSimulationStateCount = 1;
    int                     m_lastRoamingSimulationMode = -1;

    WiFiProximityManager    m_wifiProximityManager = null;
    /**
     * Holds the same action string that sendMobilityStateBroadcast builds inline for its Intent.
     */
    private final String    ACTION_MOBILITY_STATE_CHANGED = "com.dallenia.mnd.MOBILITY_STATE_CHANGED";

	//Location
	private LocationMobilityManager m_locationMobilityManager = null;
    private LocationEventManager m_locationEventManager = null;

	//Provisioning credentials
	private NetWiseCredentialProvider m_credentialProvider = null;

	//Application Analytics
    private ApplicationAnalytics m_ApplicationAnalytics = null; // Handle all Application Analytics

    /**
     * Listener handed to LocationMobilityManager in PolicyEngineSettingsReady. A mobility state
     * change fans out, with its location, to the radio policy engine, WiFi promotion engine,
     * proximity manager and WiFi engine, each only if present. A plain location update goes only
     * to the proximity manager and is not gated by simulation.
     */
    LocationMobilityManager.LocationMobilityListener m_LocationMobilityListener = new
            LocationMobilityManager.LocationMobilityListener(){

        //This is called when the location based mobility state changes.
        @Override
        void MobilityStateChanged(NetWiseConstants.MobilityState mobilityState, Location location) {
            // Skipped during mobility simulation so a real location-based state cannot overwrite
            // the simulated one that SimulatedMobility pushed to the same engines.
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

                // Casting a null field yields null rather than throwing, so the null check after
                // the cast still guards the call.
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

    /**
     * Created only when cell-ID based mobility detection is enabled in policy. getMobilityState()
     * returns UNKNOWN while it is null, and stop() stops it only when present.
     */
    private MobilityManager m_MobilityManager = null;
    /**
     * Listener for the cell-ID based MobilityManager. Unlike the location listener it also drives
     * the on-demand analytics timer, the mobility broadcast and a debug toast. The broadcast and
     * toast happen even during simulation, while timer and engine updates are skipped then.
     */
    MobilityListener m_MobilityListener = new MobilityListener(){
        @Override
        public void MobilityStateChanged(NetWiseConstants.MobilityState mobilityState) {

             // Under simulation the analytics engine's mobility state and the timer are left as
             // SimulatedMobility set them.
             if (m_bMobilitySimulationStarted == false) {

                if ( m_titanEngine != null ) {
                    m_titanEngine.SetMobilityState(mobilityState);
                }

                //Start the on-demand analytics timer when mobile. Otherwise, remove the timer.
                if (mobilityState == NetWiseConstants.MobilityState.MOBILE) {
                    // hasMessages keeps a second timer chain from starting when MOBILE is reported
                    // again while a tick is already queued. The interval is the policy value in
                    // seconds times 1000, e.g. 60 gives 60000 ms; the handler re-posts it on every
                    // expiry.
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
                    // Any state other than MOBILE cancels the queued tick. That also ends the
                    // chain, because only an expiry re-posts the message.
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

            // This listener has no location, so null is passed where the location listener passes
            // one; the same four targets are notified.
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

    /**
     * Filled from the StartMND response in go() and sent in the POLICY_APPLIED broadcasts and the
     * applied-policy toast. Each keeps its previous value when the response lacks the matching
     * part.
     */
    String sCustomerPolicyVersion = "";
    String sCustomerName = "";
	//receive messages from libs
	protected MessageHandler m_handler = null;		// incoming message handler for MNDProxy

	// Google location service alert tracking
	private long m_lLastGLSAlertTime = 0;
    /**
     * Alert timing state: m_lLastGLSAlertTime is the wall-clock time in ms of the last alert
     * dismissal and m_nGLSAlertCount the reminder count. Both are loaded from preferences in go(),
     * reset to 0 when location becomes enabled, and compared against policy limits in
     * CheckAndScheduleGLSAlert.
     */
    private int m_nGLSAlertCount = 0;
    /**
     * Device identifiers filled by fetchDeviceAttributes() in go() and passed to StartMND. Each
     * becomes UNKNOWN when the phone-state permission is missing or its read returns null or an
     * empty string.
     */
    private String m_sICCID = "";
    private String m_sIMSI = "";
    private String m_sUID = "";
    private String m_sCarrierName="";

	/** Codes indicating the status of the location service. */
    private enum GoogleLocationServiceState {
        /**
         * Starting value. CheckLocationProvidersChanged() replaces it with ENABLED or DISABLED
         * once it obtains a LocationManager, so the first such check always counts as a state
         * change.
         */
        UNKNOWN,
        ENABLED,
        DISABLED
    }

	/* The GoogleLocationService current state */
    GoogleLocationServiceState m_GLSState = GoogleLocationServiceState.UNKNOWN;
    /**
     * True when location is off. It is set together with m_GLSState and passed to StartMND as its
     * own flag, next to the separate ENABLED test on m_GLSState.
     */
    boolean m_bLocationServiceDisabled = false;
    /**
     * Marks that the service is restarting because of a policy push. HandlePolicyFileUpdated sets
     * it and the PolicyPushed preference; go() reloads it from that preference, hands it to
     * StartMND, and then clears both the field and the preference.
     */
    boolean bPolicyPushed = false;

    /**
     * Levels passed with toast requests to the service; getLevel() exposes the number, 1 for
     * critical and 2 for debug.
     */
    public enum ToastMessageLevel {
    	PRIORITY_CRITICAL (1) ,//only appears when needed
        PRIORITY_DEBUG (2);//debug messages

        private int level;

        private ToastMessageLevel(int aLevel) {
            level = aLevel;
        }

        public int getLevel() {
            return this.level;
        }

    };

    /**
     * Builds an instance with no service, context, handler or observers. Most methods below
     * dereference m_service or m_handler, so only the two-argument constructor yields a usable
     * proxy.
     */
    public MNDProxy()
    {
        MNDLog.v("MNDLOG_JAVA_MNDPROXY", "SMSIMNDDebug(ging) is disabled since SMSIMNDDebug.ON == false");
    }



	/**
	 * Captures the service and its package name, takes the application context, creates the
	 * message handler and credential provider, starts the file observers and registers the handler
	 * with SystemActionListener. The context argument itself is not stored.
	 */
	public MNDProxy(MNDService service, Context context)
	{
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing MNDProxy CTR");
		m_service = service;
		PackageName = m_service.getPackageName();
		
		m_context = SMSIMNDApplication.getContext();
		
		// A null context is only logged; construction continues, and later calls that use
		// m_context would fail.
		if (m_context == null)
			MNDLog.e("MNDLOG_JAVA_MNDPROXY", "Executing MNDProxy CTR. m_context==null. ??????");
				
		m_handler = new MessageHandler();
		
		// The credential provider gets the service's uncaught exception handler; its networks
		// database is attached later in go(), once that database is open.
		m_credentialProvider = new NetWiseCredentialProvider(m_service, service.m_UncaughtExceptionHandler);

		// start listening to file events.
		File files_dir = m_service.getFilesDir();

		MNDLog.v ("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking:MNDProxy:CTR Creating PolicyFileObserver for Directory " + 
				files_dir.toString());
		// Watches the app's own files directory for all file events and passes this proxy so the
		// observer can report changes back; the final false differs from the Downloads observer
		// below.
		m_policy_file_observer = new PolicyFileObserver (files_dir.toString(), FileObserver.ALL_EVENTS, this, service, false);

		String policy_drop_dir = POLICY_DATA_LOCAL_TMP_MND_DIRECTORY + m_service.getPackageName();
		MNDLog.v ("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking:MNDProxy:CTR Creating PolicyFileObserver for Directory " + 
				policy_drop_dir);
		m_policy_file_observer_policy = new PolicyFileObserver (policy_drop_dir, FileObserver.ALL_EVENTS, this, service, false);

		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

		MNDLog.v ("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking:MNDProxy:CTR  Creating PolicyFileObserver for download Directory "+ downloads.toString());
		m_policy_file_observer_download = new PolicyFileObserver (downloads.toString(), FileObserver.ALL_EVENTS, this, service, true);
		// Watches the Downloads directory for the file named Setup.xml, next to the policy
		// observer on the same directory.
		m_mnd_file_observer_download = new MNDFileObserver("Setup.xml", downloads.toString(), FileObserver.ALL_EVENTS, this, service);

		// The second argument 0 pairs with case 0 in MessageHandler, which expects a forwarded
		// Intent in msg.obj. stop() unregisters the same handler.
		SystemActionListener.getInstance().registerHandler(m_handler, 0);
	}

	/**
	 * Loads a native library by short name through the normal library path and falls back to the
	 * file <dataDir>/lib<name>.so, e.g. MNDProxy becomes <dataDir>/libMNDProxy.so. A
	 * SecurityException is logged and rethrown. A successful fallback sets
	 * m_bLibsLoadedFromApplicationRoot, which go() reads; if the fallback throws an Exception the
	 * original link error is rethrown. Whenever it returns normally it returns true.
	 */
	private static boolean LoadSystemLibrary(String file)
	{
		boolean retVal = true;
		try
		{
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "LoadSystemLibrary_Tracking: ENTER Application loading(0) "+file);
			System.loadLibrary(file);
			
		}
		catch(SecurityException se)
		{
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "LoadSystemLibrary_Tracking: Application doesnt have permission to access "+ file+se.getMessage());
			throw(se);
		}
		catch(UnsatisfiedLinkError le)
		{
    		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "LoadSystemLibrary_Tracking: "+ file +" :No such File"+le.getMessage() );
			Boolean bReThrow=true;
			try
			{
				// Needs the application context, which the static initializer makes sure is set
				// before calling this method.
				String dropfile = SMSIMNDApplication.getContext().getApplicationInfo().dataDir;
        		dropfile = dropfile+"/lib"+file+".so";
	    		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "LoadSystemLibrary_Tracking: Application loading(1) "+dropfile);
	    		System.load(dropfile);
	    		// Once set it is never cleared, so a single fallback load switches go() to the
	    		// full-path JNI manager even when the other libraries loaded normally.
	    		m_bLibsLoadedFromApplicationRoot = true;
	    		bReThrow = false;
			}
			catch(Exception e)
			{
				MNDLog.e("MNDLOG_JAVA_MNDPROXY", "LoadSystemLibrary_Tracking: Exception during  Application loading(1) .m_bLibsLoadedFromApplicationRoot:"+m_bLibsLoadedFromApplicationRoot+",bReThrow:"+bReThrow+ "e:"+e.getMessage());
			}
			if(bReThrow)
			{
				throw(le);
			}
		}

		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "LoadSystemLibrary_Tracking: EXIT. retVal:"+retVal);
		return retVal;	
	}
	
	/**
	 * Reports only whether PolicyEngineSettingsReady completed its normal branch since the last
	 * stop().
	 */
	public boolean IsPolicyApplied(){
		return m_bPolicyApplied;
	}

	/**
	 * Runs once the policy settings engine has its settings. A pending SHUTDOWN_CM stored in
	 * preferences takes the first branch: the flag is removed, the WiFi engine is told an API
	 * operation is in progress, the override is set and ApplyAPIChanges restarts the service,
	 * skipping all setup below. Otherwise it prepares the analytics event store, notifies the
	 * engines, builds analytics, location and mobility managers, handles consent and location
	 * prompts, sends POLICY_APPLIED broadcasts and marks the policy applied.
	 */
	public void PolicyEngineSettingsReady()
	{
		// Policy settings are ready: apply them and send state info to MND clients.
		Log.d("MNDLOG_JAVA_PROXY", "[MNDProxy::PolicyEngineSettingsReady][ENTER]");
		
		// Opened with MODE_MULTI_PROCESS, as everywhere in this class, so values written by
		// another process of the app are seen when read here.
		SharedPreferences settings = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
		boolean bShutdownCM = settings.getBoolean("PENDING_SHUTDOWN_CM", false);
		
		// The flag is removed and committed before the restart is triggered, so the restarted
		// service does not apply it a second time.
		if(bShutdownCM)	
		{
			SharedPreferences.Editor editor = settings.edit();
			editor.remove("PENDING_SHUTDOWN_CM");
			editor.commit(); 
			Log.v("MNDLOG_JAVA_MNDPROXY","Applying PENDIND_SHUTDOWN_CM operation");
	        Log.v("MNDLOG_JAVA_MNDPROXY", "[shutdownCM] Executing WiFiEngine.SetNWDAPIOperationInProgress(true)");
	        WiFiEngine.SetNWDAPIOperationInProgress(m_service,true);
	        // Update Policychanges (m_bCMSuspended=true) to PolicyOverrides
	        PolicyOverrides.GetInstance().setCMSuspended(true);
			// The restart replaces all setup below; the restarted service goes through go() and
			// this method again, now without the flag.
			ApplyAPIChanges("com.dallenia.mnd.action.SHUTDOWN_CM");
		}
		else
		{
            MNDLog.d("MNDLOG_JAVA_PROXY", "[MNDProxy::PolicyEngineSettingsReady][[NWD_2594_FileSize_Tracking] m_bEnableFileSizeReduction is " 
                + m_policysettingseng.m_FileSizeReductionData.m_bEnableFileSizeReduction);

            // With file size reduction enabled, the analytics event database is opened and left
            // open, and its row count is seeded from the stored deleted events, e.g. 12 stored
            // events give a count of 12. With it disabled, any stored deleted events are removed
            // and the database is closed again. Both branches act only when the database is not
            // already open.
            if(m_policysettingseng.m_FileSizeReductionData.m_bEnableFileSizeReduction == true) {
                MNDDBAnalyticsEvents m_MNDDBAnalyticsEvents = MNDDBAnalyticsEvents.GetInstance(m_context);
                if( m_MNDDBAnalyticsEvents.isDBopen() == false )
                {
                    m_MNDDBAnalyticsEvents.open();
                    ArrayList<MNDDBAnalyticsEvents.DeletedEvent> alleventlst =  m_MNDDBAnalyticsEvents.getAllDeletedEvents();

                    // Initializing Current Row count from the database.
                    int nCurrentRowCount = alleventlst.size();
                    m_MNDDBAnalyticsEvents.setCurrentRowCount(nCurrentRowCount);
                }
                }
            else{
                MNDDBAnalyticsEvents m_MNDDBAnalyticsEvents = MNDDBAnalyticsEvents.GetInstance(m_context);
                if(m_MNDDBAnalyticsEvents.isDBopen() == false )
                {
                    m_MNDDBAnalyticsEvents.open();
                    int nCurrentRowCount = m_MNDDBAnalyticsEvents.getAllDeletedEvents().size();
                    if(nCurrentRowCount > 0)
                    {
                        m_MNDDBAnalyticsEvents.removeAll();
                    }
                    m_MNDDBAnalyticsEvents.close();
                }
            }
			if(	m_wifieng != null)
			{
                MNDLog.d("MNDLOG_JAVA_WIFI", "[MND_8326][MNDProxy::PolicyEngineSettingsReady] Executing PolicyEngineSettingsReady");
                ((WiFiEngine) m_wifieng).PolicyEngineSettingsReady();
			}
			if(	m_wimaxeng != null)
			{
				   MNDLog.d("MNDLOG_JAVA_PROXY", "[MNDProxy::PolicyEngineSettingsReady] Executing WiMaxEngine::PolicyEngineSettingsReady");
					((WiMaxEngine) m_wimaxeng).PolicyEngineSettingsReady();
			}
			if (m_titanEngine != null) 
			{
				MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_426][MNDProxy::PolicyEngineSettingsReady] Executing PolicyEngineSettingsReady for TitanEngine");
	            m_titanEngine.PolicyEngineSettingsReady();
			}
						
			//Initialize Analytics.
			m_ApplicationAnalytics = new ApplicationAnalytics();
			// Reads the WiFi engine's utilities without a null check, so m_wifieng must exist
			// here; go() creates it before the native side starts.
			m_ApplicationAnalytics.Initialize(m_wifieng.EngineUtils(), m_service, m_policysettingseng);
            m_ApplicationAnalytics.Start();
        
            // Update Event engine Wrapper object
            SmartOffloadFeatures.getInstance(m_context).setEventEngineWrapper(m_wifieng.EngineUtils());
            
            // The analytics engine is given the same analytics instance, so uploads and analytics
            // share one object.
            if (m_titanEngine != null)
            {
                m_titanEngine.SetAppAnalytics(m_ApplicationAnalytics);  
            }
                        
            // Create a broadcast to push the current NetworkType to Analytics
            if(	m_wwaneng != null)
            {
                WWANEngine wwanEngine = (WWANEngine) m_wwaneng;
                if(wwanEngine != null)
                {
                        Intent intentservicechange = new Intent();

                        intentservicechange.setAction("com.dallenia.netwise.SERVICE_STATE_CHANGED");
                        intentservicechange.putExtra("com.dallenia.netwise.extra.NETWORK_TYPE", wwanEngine.Get_Current_hlpr_NetworkType());
                        intentservicechange.putExtra("com.dallenia.netwise.extra.PREV_NETWORK_TYPE", -1);

                        intentservicechange.putExtra("com.dallenia.netwise.extra.NETWORK_TYPE_FAMILY", wwanEngine.Get_Current_hlpr_NetworkTypeFamily());
                        intentservicechange.putExtra("com.dallenia.netwise.extra.PREV_NETWORK_TYPE_FAMILY", -1);

                        intentservicechange.putExtra("com.dallenia.netwise.extra.IS_WWAN_ROAMING", wwanEngine.IsRoaming() ? 1 : 0);
                        Intent intentForanalytics = new Intent(intentservicechange);
                        Message msgforanalytics = Message.obtain(null, ApplicationAnalytics.SAL_DATA_EVENT);
                        // A clone is queued so analytics holds its own Intent object.
                        msgforanalytics.obj = intentservicechange.clone();
                        msgforanalytics.arg1 = ApplicationAnalytics.SAL_EVENT_WWAN_SERVICE_STATE_CHANGE_NOTIFY;
                        m_ApplicationAnalytics.UpdateSALEvents(msgforanalytics);
                        ((WWANEngine) m_wwaneng).PolicyEngineSettingsReady();
                
                }
            }

        	// When the partner authentication feature is off in policy, its stored preferences are
        	// removed first; the authentication data is handed to the provider in either case.
        	CDMAPartnerWIFIAuthenticationData authData = m_policysettingseng.cdmaPartnerAuthenticationData;
        	if (null != authData && m_credentialProvider != null)
        	{
            	if(!authData.m_bEnableCDMAPartnerWIFIAuthentication)
            	{
            		m_credentialProvider.RemoveCDMAAuthSharedPreferences();
            	}
        		m_credentialProvider.setAuthenticationData(authData);
        	}
			
			//Initialize Location/Mobility Manager
			int nLocationSensitivityInMeters = m_policysettingseng.wifiPromotionData.locationSensitivity;
			int nLocationUpdateIntervalInMs = m_policysettingseng.wifiPromotionData.locationUpdateInterval;
			int nLocationPollingInterval = m_policysettingseng.wifiPromotionData.locationPollingInterval;
			
			MNDLog.d("MNDLOG_JAVA_MNDPROXY", "[MNDLOG_JAVA_LOCATION_MOBILITY]- m_policysettingseng.wifiPromotionData.locationPollingInterval:-" + nLocationPollingInterval);
			
			int nConsecutiveStationaryStateCount = m_policysettingseng.wifiPromotionData.consecutiveStationaryStateCount;
			int nLocationPollingIntervalFastTrackingInSec = m_policysettingseng.wifiPromotionData.m_WIFIPromotionFastTrackingData.m_nCheckLocationPollingIntervalFastTrackingInSec;

            MNDLog.d("MNDLOG_JAVA_MNDPROXY", "[MNDLOG_JAVA_LOCATION_MOBILITY]- m_policysettingseng.wifiPromotionData.m_WIFIPromotionFastTrackingData.m_nCheckLocationPollingIntervalFastTrackingInSec:-" + nLocationPollingIntervalFastTrackingInSec);

			// The manager reports to m_LocationMobilityListener; stop() ends its location
			// listening and stops it.
			m_locationMobilityManager = new LocationMobilityManager(nLocationSensitivityInMeters,
						nLocationUpdateIntervalInMs, (int)TimeUnit.SECONDS.toMillis(nLocationPollingIntervalFastTrackingInSec),
							nConsecutiveStationaryStateCount,
                            m_policysettingseng.wifiPromotionData.m_cellIDBasedAlgoData.m_bEnableCellIDBasedMobilityDetection,
							m_LocationMobilityListener,
							m_service);
			
			// Built with the same engine utilities, service and policy engine as analytics;
			// getLocationEventManager() returns it.
			m_locationEventManager = new LocationEventManager(m_wifieng.EngineUtils(),m_service,m_policysettingseng);
			
			// Status listener with no action on state changes.
			MobilityAlgorithm.LocationMobilityAlgoStatusListener algoStatusListener = new MobilityAlgorithm.LocationMobilityAlgoStatusListener()
            {

                @Override
                public void MobilityAlgoStateChangedEx(
                        MobilityAlgorithm.MobilityAlgoExecutionStatus mobilityAlgoExecutionStatus,
                        ArrayList<String> cellIDs) 
                {
				}
            };

			// Cell-ID based mobility is optional. When it is off, m_MobilityManager stays null and
			// m_MobilityListener never fires, so the analytics timer is never started by real
			// mobility.
			if(m_policysettingseng.wifiPromotionData.m_cellIDBasedAlgoData.m_bEnableCellIDBasedMobilityDetection)
			{
                MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2", "ALGO_EvaluateMobility - MNDProxy Creating MobilityManager");
                m_MobilityManager = new MobilityManager(
                        m_policysettingseng.wifiPromotionData.m_cellIDBasedAlgoData.m_nAllowedDataSetBuckets,
                        m_policysettingseng.wifiPromotionData.m_cellIDBasedAlgoData.m_nDataCollectionDurationInSec,
                        m_MobilityListener,
                        null,                           //No log interface.
                        m_service);
                
                if(	m_wwaneng != null)
                {
                    WWANEngine wwanEngine = (WWANEngine) m_wwaneng;
                    if(wwanEngine != null)
                    {
                        // Seeds the new manager with the last changed cell tower ID from the WWAN
                        // engine, converted to a decimal string, e.g. 4321 becomes "4321", so
                        // evaluation starts with one sample.
                        int nCellIDInt = WWANEngine.GetLastChangedCellTowerID();
                        MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2", "ALGO_EvaluateMobility - MNDProxy Executing GetLastChangedCellTowerID:" + nCellIDInt);
                    
                        if(m_MobilityManager != null)
                        {
                            String cellID = Integer.toString(nCellIDInt);
                            MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2","ALGO_EvaluateMobility - MNDProxy Executing  AccumulateCellIDs For the First Recvd " + cellID + " after Startup");
                            m_MobilityManager.AccumulateCellIDs(cellID);
                        }
                    }
                }
				
			}
			else
			{
                MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2", "ALGO_EvaluateMobility - MNDProxy Skipping Creating MobilityManager as the feature is disabled in Policy"); 
			}
			
			
		    // Show Eula Screen if needed.
			if (UserAcceptance.getEulaSet()) {
				// If eulaSet is already set, then this must be a settings change,
				// so no need to display eula again.
				SharedPreferences.Editor editor = settings.edit();
				editor
						.putString("ShownEulaVersion",
								settings.getString(
										"eulaVersion", ""));
				editor.putBoolean("SettingsDisplayed", true);
				editor.commit();
				UserAcceptance.EulaReset();
			}
			else
			{
				String sEulaVersion = settings.getString(
						"eulaVersion", "");
				String sShownEulaVersion = settings.getString(
						"ShownEulaVersion", "");
				boolean bIsEulaAccepted = settings.getBoolean(
						"EULA_Accepted", false);

				// Show eula if EnableEULAOption is true in policy and
				// there is no user populated version already or eula
				// version changed and is not accepted already.
				if ((m_policysettingseng.IsEULAEnabled)
						&& (sShownEulaVersion.compareTo("") == 0 || sEulaVersion
								.compareTo(sShownEulaVersion) != 0 || bIsEulaAccepted != true)) {
					MNDLog
							.d("MNDLOG_JAVA_EULA",
									"MNDProxy::PolicyEngineSettingsReady :- Sending com.dallenia.mnd.UserAcceptance intent");
					// Explicit component inside this package. FLAG_ACTIVITY_NEW_TASK is needed
					// because the activity is started from a service context rather than an
					// activity, and the screen is kept out of recents.
					Intent activityIntent = new Intent(
							"com.dallenia.mnd.UserAcceptance");
					activityIntent.setComponent(new ComponentName(m_service
							.getPackageName(),
							"com.dallenia.mnd.UserAcceptance"));
					activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activityIntent
							.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					//Add check to prevent EULA alerts when videos/games are played or when there is a phone call.
					boolean bspecialusecase = ApplicationMonitor.isActiveWithCameraOrPhoneCallOrGoogleMap(m_context);
					if (bspecialusecase){
						MNDLog.v("MNDLOG_JAVA_EULA", "phone or media recording devices are busy, abort EULA");
					}
					else{
						UtilityFuncs.StartActivity(m_service,activityIntent);
					}
				}
			}  
				
			// Runs after the consent decision; CheckAndScheduleGLSAlert holds the location alert
			// back while a consent version is pending.
			CheckAndScheduleGLSAlert();
			
			// nPolicyStatus is 1 only when go() replaced the extracted policy with the bundled
			// asset because its version did not match or was missing.
			if(nPolicyStatus == 1){
				m_service.ToastMessage("Incompatible policy file detected!\n\nRestored default policy file.", ToastMessageLevel.PRIORITY_DEBUG);
				MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking: Incompatible policy file detected! Restored default policy file." +
						" sCustomerPolicyVersion extracted from indexOf('[restored_from_asset]':" + sCustomerPolicyVersion);
			}else{
				MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking: Policy Applied\n\nCustomer Policy Version: " + sCustomerPolicyVersion);
				m_service.ToastMessage("Policy Applied\n\nCustomer Policy Version: " + sCustomerPolicyVersion, 
						ToastMessageLevel.PRIORITY_DEBUG);
			}
			
			// Create the service start alarm, if enabled by policy.
			SMSIMNDApplication appState = SMSIMNDApplication.getInstance();
			// The start alarm is set only when policy enables it, with the policy minutes; only a
			// successful set is logged.
			if (m_policysettingseng.m_bEnableServiceStartAlarm) {
				if (NwdAppUtility.setServiceStartAlarm(SMSIMNDApplication
						.getContext(),
						m_policysettingseng.m_nServiceStartAlarmMinutes)) {
					MNDLog
							.v(
									"MNDLOG_JAVA_MNDPROXY",
									"NwdAppUtility.setServiceStartAlarm() serviceStartAlarmMinutes = "
											+ m_policysettingseng.m_nServiceStartAlarmMinutes);
				}
			}
			
			
			// Send Broadcast for MNDDM
			Intent mndClientIntent = new Intent();
			// POLICY_APPLIED goes to four fixed receiver components, each with the same extras:
			// status, customer policy version, customer name and a fixed token string. The four
			// blocks below differ only in the target component.
			mndClientIntent.setAction("POLICY_APPLIED");
			mndClientIntent.setComponent(new ComponentName(
					"com.dallenia.mnddmclientapitest",
					"com.dallenia.mnddmclientapitest.MNDReceiver"));
			mndClientIntent.putExtra("policy_status",
					nPolicyStatus);
			mndClientIntent.putExtra(
					"customer_policy_version",
					sCustomerPolicyVersion);
			mndClientIntent.putExtra("customer_name",
					sCustomerName);
			mndClientIntent.putExtra("magicword",
					"{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");

			UtilityFuncs.SendBroadcast(m_service, mndClientIntent);
			
			// Send Broadcast for the MND automation receiver.
			Intent automationIntent = new Intent();
			automationIntent.setAction("POLICY_APPLIED");
			automationIntent.setComponent(new ComponentName(
					"com.dallenia.mnd.Automation",
					"com.dallenia.mnd.Automation.BroadcastHandler"));
			automationIntent.putExtra("policy_status",
					nPolicyStatus);
			automationIntent.putExtra(
					"customer_policy_version",
					sCustomerPolicyVersion);
			automationIntent.putExtra("customer_name",
					sCustomerName);
			automationIntent.putExtra("magicword",
					"{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");

			UtilityFuncs.SendBroadcast(m_service, automationIntent);
			
			// Send Broadcast for the MNDSimulator.
			Intent simulatorIntent = new Intent();
			simulatorIntent.setAction("POLICY_APPLIED");
			simulatorIntent.setComponent(new ComponentName(
					"com.dallenia.mnd.simulator",
					"com.dallenia.mnd.simulator.MNDPolicyReceiver"));
			simulatorIntent.putExtra("policy_status",
					nPolicyStatus);
			simulatorIntent.putExtra(
					"customer_policy_version",
					sCustomerPolicyVersion);
			simulatorIntent.putExtra("customer_name",
					sCustomerName);
			simulatorIntent.putExtra("magicword",
					"{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");

			UtilityFuncs.SendBroadcast(m_service, simulatorIntent);

            // Send Broadcast for the MNDDiagnostics.
            Intent diagnosticsIntent = new Intent();
            diagnosticsIntent.setAction("POLICY_APPLIED");
            diagnosticsIntent.setComponent(new ComponentName("com.dallenia.mnd.nwddiagnostics", 
                    "com.dallenia.mnd.nwddiagnostics.MNDPolicyReceiver"));
            diagnosticsIntent.putExtra("policy_status", nPolicyStatus);
            diagnosticsIntent.putExtra("customer_policy_version", sCustomerPolicyVersion);
            diagnosticsIntent.putExtra("customer_name", sCustomerName);
            diagnosticsIntent.putExtra("magicword", "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");
            UtilityFuncs.SendBroadcast(m_service, diagnosticsIntent);
            
			// Send Broadcast for NWDSDK host
			Intent SDKServiceReadyBroadcast = new Intent();
			// NWD_SERVICE_READY targets a component named nwdSDKHostReceiver inside this app's own
			// package and carries no extras.
			SDKServiceReadyBroadcast.setAction("NWD_SERVICE_READY");
			
			SDKServiceReadyBroadcast.setComponent(new ComponentName(
					m_service.getPackageName(), "nwdSDKHostReceiver"));
			
			UtilityFuncs.SendBroadcast(m_service, SDKServiceReadyBroadcast);
	
			// Start NTP when analytics is enabled
			if (m_policysettingseng != null && m_policysettingseng.IsAnalyticsEnabled)
				StartNTP();
			
			// set active customer policy version
			P2MSDK_wrapper.getInstance().updatePolicyVersion(
					sCustomerPolicyVersion);

			// Set only after the broadcasts and the policy version update, so a caller that sees
			// true knows those have been sent.
			m_bPolicyApplied = true;
			
			SharedPreferences.Editor editor = settings.edit();
			// Clears policypushflag, which HandlePolicyFileUpdated set true before the restart,
			// once the restarted service has applied the pushed policy.
			editor.putBoolean("policypushflag", false);
			editor.commit(); 
			
			// Don't process pending operations when launching setup screen
			if (!ApplicationMonitor.isSetupProcessRunning(m_context)) 
			{
				// Pending operations are not processed while the device setup process is running.
				P2MSDK_wrapper.getInstance().processPendingOperations();
			}

            // state 1 : enable
            P2MSDK_wrapper.getInstance().updateEnabledState(1);
        	// With a real wrapper, a zero or missing timestamp preference turns downloads off; the
        	// stub wrapper skips this check entirely.
        	if (!P2MSDK_wrapper.isStub())
    		{
	            if(settings.getLong("timestamp",0)==0)
	            {
	                P2MSDK_wrapper.getInstance().updateDownloadAllowed(false);
	            }
	             
    		}
	            // ServiceStartTime in elapsed-realtime ms is what getLastServiceUptime() later
	            // subtracts from ServiceStopTime or HeartbeatTime on the next start.
	            editor = settings.edit();
	            long elapsedRealtimeMillis = SystemClock.elapsedRealtime();
	            editor.putLong("ServiceStartTime", elapsedRealtimeMillis);
	            editor.commit(); 		
	            
	            // Replays a power state reported before policy settings were ready; -1 means none
	            // has been reported yet, so nothing is sent.
	            if (m_iLastPowerConnectedState != -1)
	            {
	            	m_radioPolicyEngine.setPowerConnnected(m_iLastPowerConnectedState == 1 ? true : false);
	            }
	            appState.setServiceState(NetWiseConstants.ServiceState.STARTED);
						
				//Check if shutdownCM had received before policy settings - if yes execute shutdown now
				bShutdownCM = settings.getBoolean("PENDING_SHUTDOWN_CM", false);
				
				// A PENDING_SHUTDOWN_CM stored after the first check is handled here by forwarding
				// the intent to SystemActionListener instead of calling ApplyAPIChanges directly.
				if(bShutdownCM)	
				{
					// Reuses the editor from the ServiceStartTime write; removing the key before
					// forwarding keeps it from being applied twice.
					editor.remove("PENDING_SHUTDOWN_CM");
					editor.commit();
					MNDLog.v("MNDLOG_JAVA_MNDPROXY","Applying PENDIND_SHUTDOWN_CM operation");
			        Log.v("MNDLOG_JAVA_MNDPROXY", "[shutdownCM] Executing WiFiEngine.SetNWDAPIOperationInProgress(true)");
			        WiFiEngine.SetNWDAPIOperationInProgress(m_service,true);
		        	Log.w("MNDLOG_JAVA_MNDPROXY", "[shutdownCM] forwarding to SystemActionListner");
		        	Intent intent = new Intent();
		        	intent.setAction("com.dallenia.mnd.action.SHUTDOWN_CM");
		        	SystemActionListener.getInstance().ForwardIntent(intent, false);
				}
		}
	}
	
	NetWiseCredentialProvider getCredentialProvider() {
		return m_credentialProvider;
	}

    /**
     * Delegates to the WiFi engine and returns false while that engine does not exist yet, which
     * is the case before go().
     */
    boolean shouldAndroidKeyStoreBeUsed()
    {
        if (null == m_wifieng)
        {
            MNDLog.e("MNDLOG_JAVA_MNDPROXY", "shouldAndroidKeyStoreBeUsed(), m_wifieng is null!");
            return false;
        }   
        WiFiEngine wifieng = (WiFiEngine) m_wifieng;
        return wifieng.shouldAndroidKeyStoreBeUsed();
    }
	
	void handleActionRequestPolicySettingsForWiFi()
    {
        if (null == m_wifieng)
        {
            MNDLog.e("MNDLOG_JAVA_MNDPROXY", "handleActionRequestWiFiSettingsFromPolicy(), m_wifieng is null!");
        }
        else
        {
            ((WiFiEngine) m_wifieng).handleActionRequestPolicySettings();
        }
    }

	/**
	 * The broadcast carries the state name, e.g. MOBILE, plus the same fixed token string used in
	 * the POLICY_APPLIED broadcasts.
	 */
	private void sendMobilityStateBroadcast(NetWiseConstants.MobilityState mobilityState) {
		MNDLog.i("MNDLOG_JAVA_MNDPROXY", "sendMobilityStateBroadcast: mobilityState: " + mobilityState.toString());
		Intent intent = new Intent();
		intent.setAction("com.dallenia.mnd.MOBILITY_STATE_CHANGED");
		intent.putExtra("mobility_state", mobilityState.toString());
		intent.putExtra("magicword",
				"{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");
		UtilityFuncs.SendBroadcast(m_service, intent);
	}

	/**
	 * Simulation entry that overrides real mobility. -1 stops simulation, clears the last mode,
	 * sets the analytics engine to UNKNOWN and cancels the analytics timer; 1 simulates MOBILE and
	 * any other value STATIONARY. The broadcast, analytics state and timer change only when the
	 * mode differs from the last one, while the four engines get the simulated state on every
	 * call.
	 */
	public void SimulatedMobility(int intMode) {
		// 0: Stationary, 1: Mobile

		if (intMode == -1) {
			m_service.ToastMessage("Mobility Simulation Stopped", 0, ToastMessageLevel.PRIORITY_DEBUG);
			MNDLog.d("MNDLOG_JAVA_WIFI_PROMOTION_POLICY_ENGINE", "Mobility Simulation Stopped");
			// Stopping does not reset the engines; they keep the last simulated state until the
			// next real mobility event reaches them.
			m_bMobilitySimulationStarted = false;
			m_lastMobilitySimulationMode = -1;

			if (m_titanEngine != null)
				m_titanEngine.SetMobilityState(MobilityState.UNKNOWN);

			// 400: on-demand analytics timer message
			if (m_handler.hasMessages(ANALYTICS_ONDEMAND_TIMER)) {
				MNDLog.d("MNDLOG_JAVA_MNDPROXY",
						"[NWD-566] [Simulation Stopped] Removing ANALYTICS_ONDEMAND_TIMER.");
				m_handler.removeMessages(ANALYTICS_ONDEMAND_TIMER);
				SendOnDemandAnalyticsTimerNotification("stop");
			}
		} else {
			if (!m_bMobilitySimulationStarted) {
				m_service.ToastMessage("Mobility Simulation Started", 0, ToastMessageLevel.PRIORITY_DEBUG);
				MNDLog.d("MNDLOG_JAVA_WIFI_PROMOTION_POLICY_ENGINE", "Mobiility Simulation Started");
				m_bMobilitySimulationStarted = true;
			}
			// Repeating a mode, e.g. 1 then 1, skips the toast, broadcast and timer logic but
			// still reaches the engine updates further down.
			if (m_lastMobilitySimulationMode != intMode) {
				m_service.ToastMessage("Mobility State set to: " + ((intMode == 1) ? "Mobile" : "Stationary"), 0, ToastMessageLevel.PRIORITY_DEBUG);

				m_lastMobilitySimulationMode = intMode;

				MobilityState mobilityState = MobilityState.STATIONARY;
				if (intMode == 1) {
					mobilityState = MobilityState.MOBILE;
				}

				sendMobilityStateBroadcast(mobilityState);

				if (m_titanEngine != null)
					m_titanEngine.SetMobilityState(mobilityState);

				if (mobilityState == MobilityState.MOBILE) {
					if (!m_handler.hasMessages(ANALYTICS_ONDEMAND_TIMER) && m_policysettingseng != null) {
						if (m_policysettingseng.m_bEnableRxTxLogTimerWhenMobile) {
							// Policy gives the interval in seconds, e.g. 45 becomes 45000 ms, the
							// same rule the mobility listener uses.
							int timerInMillis = m_policysettingseng.m_iRxTxPollWhenRoamingInterval * 1000;
							MNDLog.d("MNDLOG_JAVA_MNDPROXY",
									"[NWD-566] [Simulation - MOBILE] Posting ANALYTICS_ONDEMAND_TIMER set to "
											+ timerInMillis + " milliseconds.");
							m_handler.sendEmptyMessageDelayed(ANALYTICS_ONDEMAND_TIMER, timerInMillis);
							SendOnDemandAnalyticsTimerNotification("start");
						} else {
							MNDLog.d("MNDLOG_JAVA_MNDPROXY",
									"[NWD-566] [Simulation - MOBILE] More frequent RxTx logging timer when mobile is DISABLED in policy.");
						}
					}
				} else {
					if (m_handler.hasMessages(ANALYTICS_ONDEMAND_TIMER)) {
						// mobilityState == UNKNOWN || STATIONARY
						MNDLog.d("MNDLOG_JAVA_MNDPROXY",
								"[NWD-566] [Simulation - UNKNOWN/STATIONARY] Removing ANALYTICS_ONDEMAND_TIMER.");
						m_handler.removeMessages(ANALYTICS_ONDEMAND_TIMER);
						SendOnDemandAnalyticsTimerNotification("stop");
					}
				}
			}

			if (m_radioPolicyEngine != null) {
				m_radioPolicyEngine.MobilityStateChanged(intMode == 1 ? MobilityState.MOBILE : MobilityState.STATIONARY, null);
			}

			if (m_wifiPromotionPolicyEngine != null) {
				m_wifiPromotionPolicyEngine.MobilityStateChanged(intMode == 1 ? MobilityState.MOBILE : MobilityState.STATIONARY, null);
			}

			if (m_wifiProximityManager != null) {
				m_wifiProximityManager.MobilityStateChanged(intMode == 1 ? MobilityState.MOBILE : MobilityState.STATIONARY, null);
			}

			if (m_wifieng != null) {
				((WiFiEngine) m_wifieng).MobilityStateChanged(intMode == 1 ? MobilityState.MOBILE : MobilityState.STATIONARY, null);
			}
		}
	}

	/**
	 * Simulation entry for roaming: 0 simulates home and 1 roaming. Each call sends a
	 * roaming_simulation command with the mode to the WWAN engine and passes the mode to the radio
	 * and data download policy engines. -1 stops simulation only if it was started and sends -1
	 * down the same paths.
	 */
	public void SimulatedRoaming(int intMode) {
		// 0: Home, 1: Roam

		if (intMode == -1) {
			if (m_bRoamingSimulationStarted) {
				m_service.ToastMessage("Roaming/Home Service State Simulation Stopped", 0, ToastMessageLevel.PRIORITY_DEBUG);
				MNDLog.d("MNDLOG_JAVA_WIFI_PROMOTION_POLICY_ENGINE", "Roaming/Home Simulation Stopped");
				m_bRoamingSimulationStarted = false;
				m_nRoamingSimulationStateCount = 1;
				m_lastRoamingSimulationMode = -1;

				CSEvent cevt = new CSEvent(SMEvtMessageType.COMMAND_MSG);
				CSEvent cresp = new CSEvent(SMEvtMessageType.RESPONSE_MSG);
				cevt.SetFromJava();
				cevt.SetModule("smwwan");
				cevt.SetCommand("roaming_simulation");
				cevt.SetInt("mode", intMode);
				m_wwaneng.ProcessCommand(cevt, cresp);

				if (m_radioPolicyEngine != null)
					m_radioPolicyEngine.RoamingSimulation(intMode);

				if (m_dataDownloadPolicyEngine != null)
					m_dataDownloadPolicyEngine.RoamingSimulation(intMode);
			}
		} else {
			if (!m_bRoamingSimulationStarted) {
				m_service.ToastMessage("Roaming/Home Service State Simulation Started", 0, ToastMessageLevel.PRIORITY_DEBUG);
				MNDLog.d("MNDLOG_JAVA_WIFI_PROMOTION_POLICY_ENGINE", "Roaming/Home Simulation Started");
				m_bRoamingSimulationStarted = true;
			}

			// m_nRoamingSimulationStateCount counts consecutive calls with the same mode: 1, 1, 1
			// gives 1, 2, 3, and switching to 0 resets it to 1.
			if (m_lastRoamingSimulationMode != intMode) {
				m_service.ToastMessage("Service State set to: " + ((intMode == 1) ? "Roaming" : "Home"), 0, ToastMessageLevel.PRIORITY_DEBUG);
				m_lastRoamingSimulationMode = intMode;
				m_nRoamingSimulationStateCount = 1;
			} else {
				m_nRoamingSimulationStateCount++;
			}

			// The command is sent on every non-stop call, not only when the mode changes; cresp
			// receives any reply and is not read afterwards.
			CSEvent cevt = new CSEvent(SMEvtMessageType.COMMAND_MSG);
			CSEvent cresp = new CSEvent(SMEvtMessageType.RESPONSE_MSG);
			cevt.SetFromJava();
			cevt.SetModule("smwwan");
			cevt.SetCommand("roaming_simulation");
			cevt.SetInt("mode", intMode);
			m_wwaneng.ProcessCommand(cevt, cresp);

			if (m_radioPolicyEngine != null)
				m_radioPolicyEngine.RoamingSimulation(intMode);

			if (m_dataDownloadPolicyEngine != null)
				m_dataDownloadPolicyEngine.RoamingSimulation(intMode);
		}
	}

	/**
	 * Re-applies setup settings under the policy file lock: notifies the setup configuration,
	 * turns logging on or off in the wrapper (unless it is a stub) and in the service to match
	 * MNDService.DoLogging(), then refreshes the toast level, the statistics base path and the
	 * portal SSID.
	 */
	public void SetupXMLFileUpdated() {
		synchronized(m_PolicyFileUpdateLock)
		{
			SetupConfigurations.NotifySetupXMLUpdate();

			if (MNDService.DoLogging())
			{
				if (P2MSDK_wrapper.isStub() == false){
					P2MSDK_wrapper.getInstance().configureLog(true);
				}

				m_service.StartLoggingService();
			}
			else
			{
				if (P2MSDK_wrapper.isStub() == false){
					P2MSDK_wrapper.getInstance().configureLog(false);
				}

				m_service.StopLoggingService();
			}

			m_service.UpdateToastLevel();
			m_service.UpdateNetworkStatisticsDataSourceBasePath();
			m_service.setWisprSSID();
		}
	}
	public  boolean isPolicyPushed()
	{
		return bPolicyPushed;
	}
	public void setPolicyPushed(boolean isPushed )
	{
		bPolicyPushed = isPushed;
	}

	/**
	 * Debounces policy file changes. Any earlier pending HANDLE_POLICY_UPDATE is dropped; while
	 * the app's UI is visible the update is retried every 5 s through the handler, which calls
	 * this method again. Once the UI is not visible, HandlePolicyFileUpdated runs, still inside
	 * the lock.
	 */
	public void PolicyFileUpdated() {
		synchronized(m_PolicyFileUpdateLock)
		{
			// 200: deferred policy file update message
			m_handler.removeMessages(HANDLE_POLICY_UPDATE);
			if (isAppUiVisible()) {
				// Defer the update while the app UI is visible
				m_handler.sendEmptyMessageDelayed(HANDLE_POLICY_UPDATE, 5000);
			} else {
				HandlePolicyFileUpdated();
			}
		}
	}

	/**
	 * Turns a new policy file into a service restart: tells the service messenger, marks the push,
	 * resets suspend, roaming, carrier and data usage preferences, records the restart source and
	 * reason, clears collected BSS data, flags a pending restart and stops the service. The next
	 * go() reads PolicyPushed back and reports it to the native side.
	 */
	public void HandlePolicyFileUpdated() {
		MNDLog.v("MNDLOG_JAVA_POLICYCHANGE_OP", "Policypush_Tracking: ENTER MNDProxy.PolicyFileUpdated()."
				+ "Executing m_PolicyFileUpdateLock For Sync Acces");
		Message msg = Message.obtain(null, MNDService.MSG_MND_RESTARTED, 0, 0);
		try {
			// A failed send is only printed; the restart continues regardless.
			m_service.mMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if(bPolicyPushed) {
			Log.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking: PolicyPushed UPDATED1 TRUE");
		}
		else
		{
			Log.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking: PolicyPushed UPDATED1 FALSE");
		}
		// The log lines around this assignment record the value before and after; from here on the
		// flag is always true.
		bPolicyPushed = true;

		if(bPolicyPushed) {
			Log.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking: PolicyPushed UPDATED2 TRUE");
		}
		else
		{
			Log.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking: PolicyPushed UPDATED2 FALSE");
		}
		SharedPreferences mPrefs = m_service.getSharedPreferences("netwise_preferences",
				Context.MODE_MULTI_PROCESS);

		SharedPreferences.Editor editor = mPrefs.edit();
		// Suspend durations, enforced roaming, carrier MCC and MNC and the next data usage report
		// time are reset to zero or empty before the restart.
		editor.putLong("WifiSuspendDuration",    0);
		editor.putLong("WimaxSuspendDuration",   0);
		editor.putLong("EnforceRoamingUntil",    0);
		editor.putString("carrierMCC",    "");
		editor.putString("carrierMNC",    "");
		editor.putBoolean("PolicyPushed",true);

		// The uncaught-exception restart count is set to -1. policypushflag set true here is
		// cleared again in PolicyEngineSettingsReady once the restarted service has applied the
		// policy.
		editor.putInt("CurrentUncaughtExceptionRestartCount", -1);
		editor.putBoolean("policypushflag",true);

		editor.putLong("datausage_nextreportingtimeinmillis", 0);

		// Two commits are made on the same editor; the restart source and reason follow the first
		// one.
		editor.commit();

		String strRestartReason = "Policy Push";
		editor.putString("AppLastRestartSource", PackageName);
		editor.putString("AppLastRestartReason", strRestartReason);
		editor.commit();

		// Clear collected BSS data when a new policy is pushed
		SendBSSClear();
		// Called before stopService, the same order used by ApplyAPIChanges and
		// restartForSimInterted.
		m_service.SetPendingServiceRestart();
		Intent serviceIntent = new Intent();
		// Explicit component and action so the stop is addressed to this app's own MNDService.
		serviceIntent.setComponent(new ComponentName(m_service.getPackageName(), "com.dallenia.mnd.MNDService"));
		serviceIntent.setAction("com.dallenia.mnd.MNDService");
		MNDLog.v("MNDLOG_JAVA_POLICYCHANGE_OP", "Policypush_Tracking: Executing context.stopService(serviceIntent)");
		m_service.stopService(serviceIntent);
		MNDLog.v("MNDLOG_JAVA_POLICYCHANGE_OP", "Policypush_Tracking: EXIT MNDProxy.PolicyFileUpdated()."
				+ "Executed m_PolicyFileUpdateLock For Sync Acces");
	}

	/**
	 * Sends a bssclear response event through the WiFi engine viewed as a ConnectivityEngine, with
	 * smwifi as module, sourcing and original module. m_wifieng is dereferenced without a check,
	 * so this needs go() to have created it.
	 */
	private void SendBSSClear()
	{
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "[NWD-858]:- Policypush_Tracking: Clear collected BSS data");
		CSEvent cresp = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
		cresp.SetFromJava();
		cresp.SetModule("smwifi");
		cresp.SetSourcingModule("smwifi");
		cresp.SetOriginalModule("smwifi");
		cresp.SetCommand("bssclear");
		((ConnectivityEngine)m_wifieng).SendEvent(cresp);
	}

	/**
	 * Restart path for API overrides: the same messenger notice, restart source and reason (the
	 * given string, e.g. the RESUME_RM action) and stopService as a policy push, but without
	 * resetting other preferences or clearing BSS data. Overrides set in PolicyOverrides before
	 * the call are what the restarted service passes to StartMND.
	 */
	protected void ApplyAPIChanges(String strreason) {
		MNDLog.v("MNDLOG_JAVA_RESTART_OP", "[MNDLOG_JAVA_SDKAPI] ApplyAPIChanges("+strreason+") Enter");
		Message msg = Message.obtain(null, MNDService.MSG_MND_RESTARTED, 0, 0);
		try {
			m_service.mMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		SharedPreferences mPrefs = m_service.getSharedPreferences("netwise_preferences",
				Context.MODE_MULTI_PROCESS);

		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString("AppLastRestartSource", PackageName);
		editor.putString("AppLastRestartReason", strreason);
		editor.commit();

		m_service.SetPendingServiceRestart();
		Intent serviceIntent = new Intent();
		serviceIntent.setComponent(new ComponentName(m_service.getPackageName(), "com.dallenia.mnd.MNDService"));
		serviceIntent.setAction("com.dallenia.mnd.MNDService");
		m_service.stopService(serviceIntent);
	}

	/**
	 * Returns true only when the service, credential provider and UI engine all exist. Persistence
	 * then runs asynchronously, so true means the request was handed off, not that credentials
	 * were stored; too-long input also returns true.
	 */
	boolean StoreOperatorCredentials(final String userName, final String userPass)
	{
		boolean bStored = false;
		if (m_service != null && m_credentialProvider != null && m_uieng != null)
		{
			HandleActionPostWiFiCredentials(userName, userPass, null, null);
			bStored = true;
		}

		return bStored;
	}

	/**
	 * Validates and stores operator Wi-Fi credentials. An empty user name or password removes
	 * stored API credentials and notifies the UI engine and a broadcast. A name or password over
	 * 200 characters sends a TOO_LONG broadcast and stores nothing. Otherwise a UserCredentials
	 * object is built and persisted on a new thread, which clears its password afterwards.
	 */
	void HandleActionPostWiFiCredentials(String userName, String userPass, String base64UserPFX, String base64UserPFXPid)
	{
		MNDLog.v(LOGTAG, "HandleActionPostWiFiCredentials() ENTER");

		// Check if the configuration is created for the first time
		if (m_service != null)
		{
			m_service.CheckCreateOOBEOpenConfig();
		}

		// Input validation
		if (TextUtils.isEmpty(userName)||TextUtils.isEmpty(userPass))
		{
			// An empty username or password means: remove the existing WIFI credentials stored
			if (m_credentialProvider != null)
			{
				// Only the credential type posted through this API is removed. m_uieng is
				// dereferenced here without a check, so this path needs go() to have run.
				m_credentialProvider.RemoveUserCredential(NetWiseConstants.CredentialType.CR_POST_WIFI_CREDENTIALS_API,
						null);

				// Notify the UI of the removal of the POST WIFI CREDENTIALS
				CSEvent cresp = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
				cresp.SetFromJava();
				cresp.SetModule("smwifi");
				cresp.SetSourcingModule("smwifi");
				cresp.SetOriginalModule("smwifi");
				cresp.SetCommand("apicredentialsoperationnotification");
				cresp.SetError(AnalyticsReportingData.APICredentialsOperationCode.API_CRED_OP_CREDENTIALS_CLEARED_BY_HOST.ordinal());
				cresp.SetErrorString(AnalyticsReportingData.APICredentialsOperationCodeDesc(AnalyticsReportingData.APICredentialsOperationCode.API_CRED_OP_CREDENTIALS_CLEARED_BY_HOST));

				// The event's error code and text both come from the credentials-cleared-by-host
				// entry.
				m_uieng.SendAMessage(cresp);

				Intent removeCredentialBroadcastIntent = new Intent("com.dallenia.netwise.NOTIFY_POST_WIFI_CREDENTIALS_REMOVED");
				MNDLog.v(LOGTAG, "[POST_WIFI_CREDENTIALS] NOTIFY_POST_WIFI_CREDENTIALS_REMOVED intent");
				UtilityFuncs.SendBroadcast(m_service, removeCredentialBroadcastIntent);
			}
			return;
		}

		// Input validation
		if (userName.length() > 200) {
			// The limit is on String length in chars: 200 passes and 201 is rejected.
			Intent removeCredentialBroadcastIntent = new Intent("com.dallenia.netwise.NOTIFY_POST_WIFI_CREDENTIALS_TOO_LONG");
			MNDLog.v(LOGTAG, "HandleActionPostWiFiCredentials(), Sending NOTIFY_POST_WIFI_CREDENTIALS_TOO_LONG intent");
			UtilityFuncs.SendBroadcast(m_service, removeCredentialBroadcastIntent);

			return;
		}
		if (userPass.length() > 200) {
			Intent removeCredentialBroadcastIntent = new Intent("com.dallenia.netwise.NOTIFY_POST_WIFI_CREDENTIALS_TOO_LONG");
			MNDLog.v(LOGTAG, "HandleActionPostWiFiCredentials(), Sending NOTIFY_POST_WIFI_CREDENTIALS_TOO_LONG intent");
			UtilityFuncs.SendBroadcast(m_service, removeCredentialBroadcastIntent);

			return;
		}

		MNDLog.v(LOGTAG, "HandleActionPostWiFiCredentials(), base64UserPFX = " + (TextUtils.isEmpty(base64UserPFX) ? "<empty>" : "<present>"));

		// When both PFX data and base64UserPFXPid are present, the latter replaces userPass as the
		// secret stored with the PFX.
		if(TextUtils.isEmpty(base64UserPFX) == false && TextUtils.isEmpty(base64UserPFXPid) == false) {
			MNDLog.v(LOGTAG, "HandleActionPostWiFiCredentials(), [NWD_3946] Replacing pid with base64UserPFXPid");
			userPass = base64UserPFXPid;
		}

		// The password is stored as bytes from UtilityFuncs.getBytes; the worker thread clears
		// them after persisting.
		final UserCredentials thisCredentials = new UserCredentials(userName, UtilityFuncs.getBytes(userPass),
				base64UserPFX, NetWiseConstants.CredentialType.CR_POST_WIFI_CREDENTIALS_API);

		if (m_credentialProvider != null)
		{
			// Persistence runs on a new thread, so the caller, including the handler's
			// POST_WIFI_CREDENTIALS case, returns before storage completes.
			Thread t = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// Persist the POST WIFI CREDENTIALS
					m_credentialProvider.persistUserCredentials(thisCredentials);
					thisCredentials.clearPassword();
				}
			});
			t.start();
		}
	}
	public void stopApplicationMonitor()
	{
		if (m_app_mon != null)
			m_app_mon.stop();

	}

    /**
     * stop() -- stops the local MND instance (JNI wrapper) and its engines
     */
    public Boolean stop()
    {
        // Cleared first so IsPolicyApplied() reports false while teardown runs.
        m_bPolicyApplied = false;

        // execute a simple check, basic assertion
        MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing JNI mngr.GetLinkedOK() from stop()");
        SMEventJNIManager mngr = SMEventJNIManager.getInstance("MNDProxy");
        // assert is evaluated only when assertions are enabled; otherwise the link check does not
        // run.
        assert(mngr.GetLinkedOK());

        // Stop the ApplicationAnalytics
        if (m_ApplicationAnalytics != null)
        {
            // Consumers are stopped first: analytics, then location tracking and its listening,
            // then cell-ID mobility.
            m_ApplicationAnalytics.Stop();
        }

        // Stop listening for Location Change events, and Stop the LocationMobilityManager
        if (m_locationMobilityManager != null)
        {
            m_locationMobilityManager.StopListeningForLocationChange();
            m_locationMobilityManager.Stop();
        }

        // Stop the MobilityManager
        if (m_MobilityManager != null)
        {
            m_MobilityManager.Stop();
        }

        // Unregistered before the native side and engines stop, so forwarded intents no longer
        // reach this handler during teardown.
        if(m_handler != null && SystemActionListener.getInstance() != null)
            SystemActionListener.getInstance().unregisterHandler(m_handler);
        else
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "[NWD-1038] handling as m_handler is null... ");

        MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing StopMND() from stop()");

        // The native side is stopped before the Java engines are removed from the JNI manager.
        StopMND(); // stopping MND jni

        if (mngr != null)
        {
            // Engines are removed by the same names AddEngine used in go(). The policy settings
            // engine is removed last, after the Java policy engines stop, and only then is the
            // manager itself stopped.
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing mngr.StopEngine(MNDUIMonitor) from stop()");
            mngr.StopEngine("MNDUIMonitor");
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing mngr.StopEngine(smwimax) from stop()");
            mngr.StopEngine("smwimax");
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing mngr.StopEngine(smwifi) from stop()");
            mngr.StopEngine("smwifi");
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing mngr.StopEngine(smwwan) from stop()");
            mngr.StopEngine("smwwan");
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing mngr.StopEngine(blacklistengine) from stop()");
            mngr.StopEngine("blacklistengine");
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing mngr.StopEngine(smqosmetric) from stop()");
            mngr.StopEngine("smqosmetric");
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing mngr.StopEngine(titanengine) from stop()");
            mngr.StopEngine("titanengine");
        }
        else
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "[NWD-1038] handling as mngr is null...");

        MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing RadioPolicyEngine Stop()");
        if(m_radioPolicyEngine !=null)
        {
            m_radioPolicyEngine.Stop();
        }
        else
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "[NWD-1038] handling as m_radioPolicyEngine is null...");

        MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing WiFiPromotionPolicyEngine Stop()");
        if(m_wifiPromotionPolicyEngine !=null)
        {
            m_wifiPromotionPolicyEngine.Stop();
        }
        else
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "[NWD-1038] handling as m_wifiPromotionPolicyEngine is null...");

        MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing DataDownloadPolicyEngine Stop()");
        if(m_dataDownloadPolicyEngine !=null)
        {
            m_dataDownloadPolicyEngine.Stop();
        }
        else
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "[NWD-1038] handling as m_dataDownloadPolicyEngine is null...");

        MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing DataUsagePolicyEngine Stop()");
        if(m_datausagePolicyEngine !=null)
        {
            m_datausagePolicyEngine.Stop();
        }
        else
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "[NWD-1038] handling as m_datausagePolicyEngine is null...");

        MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing WiFiProximityManager Stop()");
        if(m_wifiProximityManager !=null)
        {
            m_wifiProximityManager.Stop();
        }
        else
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "[NWD-1038] handling as m_wifiProximityManager is null...");

        MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing IFRPolicyEngine Stop()");
        if(m_ifrPolicyEngine !=null)
        {
            m_ifrPolicyEngine.Stop();
        }
        else
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "[NWD-1038] handling as m_ifrPolicyEngine is null...");

        if (mngr != null)
        {
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing mngr.StopEngine(smpolicysettingseng) from stop()");
            mngr.StopEngine("smpolicysettingseng");

            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing JNI mngr.stopManager() from stop()");
            mngr.stopManager();

            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "JNI mngr Stopped");
        }
        else
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "[NWD-1038] handling as mngr is null...");

        // The networks database is closed and, in the same block, the data usage wrapper's
        // instance is reset, since go() built that wrapper on this database.
        if(m_DBNetworks != null){
            m_DBNetworks.closeDatabase();
            m_DBDataUsage.ResetDBInstance();
        }
        if(isSMSIDebugCapabilityEnabled())
        {
            m_SMSIMNDDebug.PollMemoryUsage();
            m_SMSIMNDDebug.StopPeriodicMemoryUsagePolling();
        }


        return true;
    }

    public Boolean isSMSIDebugCapabilityEnabled(){
        return false;
    }

    public Boolean isDebugBuild(){
        return false;
    }

    /**
     * True when Build.TAGS contains test-keys; null tags give false.
     */
    private boolean containsRootBuildTags()
    {
        String cBuildTags = Build.TAGS;
        boolean retsel = (cBuildTags != null && cBuildTags.contains("test-keys"));
        MNDLog.d(LOGTAG, "containsRootBuildTags(): contains 'test-keys' = " + retsel);
        return retsel;
    }

    /**
     *       containsRootPackages()
     *
     *       Description:
     *          looks for (known) packages signifying the device is rooted
     *
     *       Parameters:
     *          void
     *
     *       Return Values:
     *          boolean - boolean flag indicating if it found any known root packages
     **/
    private boolean containsRootPackages()
    {
        boolean retval = false;

        // List of known package names
        List<String> knownRootAppsPackages = new ArrayList<String>(
                Arrays.asList(
                        "com.noshufou.android.su",
                        "com.noshufou.android.su.elite",
                        "eu.chainfire.supersu",
                        "com.koushikdutta.superuser",
                        "com.thirdparty.superuser",
                        "com.yellowes.su",
                        "com.koushikdutta.rommanager",
                        "com.koushikdutta.rommanager.license",
                        "com.dimonvideo.luckypatcher",
                        "com.chelpus.lackypatch",
                        "com.ramdroid.appquarantine",
                        "com.ramdroid.appquarantinepro"
                ));

        // Scans every installed package and stops at the first name found in the list of twelve
        // known packages.
        PackageManager pm = m_context.getPackageManager();
        List<PackageInfo> packageInfoList = pm.getInstalledPackages(0);

        // Looping through already installed packages looking for known package names
        for (PackageInfo pi : packageInfoList) {
            if (knownRootAppsPackages.contains(pi.packageName)) {
                retval = true;
                MNDLog.d(LOGTAG, "containsRootPackages(): Found " + pi.packageName + " root package");
                break;
            }
        }
        MNDLog.d(LOGTAG, "containsRootPackages(): Found root package = " + retval);
        return retval;
    }

    /**
     * Reads ro.debuggable and ro.secure through reflection on android.os.SystemProperties.get. The
     * tests are substring checks, so ro.debuggable 1 or ro.secure 0 flags the device, and so would
     * any value containing those digits, e.g. 10. Any reflection failure is logged and leaves the
     * result false.
     */
    private boolean containsDangerousProperty()
    {
        boolean retval = false;
        try {
            // 'ro.debuggable' containing 1 or 'ro.secure' containing 0 marks the device as dangerous
            Class<?> classSystemProperties = Class.forName("android.os.SystemProperties");
            Method methodGet = classSystemProperties.getMethod("get", new Class[] { String.class });
            // The class object is passed as receiver; invoke ignores the receiver for a static
            // method.
            String property = (String) methodGet.invoke(classSystemProperties, new Object[] { "ro.debuggable" });
            if(property.contains("1"))
            {
                MNDLog.d(LOGTAG, "containsDangerousProperty(): Found ro.debuggable = " + property );
                retval = true;
            }
            property = (String)methodGet.invoke(classSystemProperties, new Object[]{ "ro.secure" });
            if(property.contains("0"))
            {
                MNDLog.d(LOGTAG, "containsDangerousProperty(): Found ro.secure = " + property );
                retval = true;
            }

        } catch (Exception e) {
            MNDLog.e(LOGTAG, "containsDangerousProperty(): Exception calling SystemProperties: " + e.getMessage() );
        }

        MNDLog.d(LOGTAG, "containsDangerousProperty(): Found dangerous property = " + retval );
        return retval;
    }

    /**
     * Determine if the device is rooted or not via its Java layer properties
     *
     * @return true if this device is likely rooted; otherwise returns false
     */
    private boolean isRootedJava()
    {
        // Short-circuits in order: build tags, then installed packages, then properties, so a
        // test-keys build skips the package scan. go() passes the result to StartMND.
        return (containsRootBuildTags() || containsRootPackages() || containsDangerousProperty());
    }

	/** Total and available RAM memory */
	private static class MemorySize {
		/** Total RAM Memory */
		public long totalMemory = 0;
		/** Available RAM Memory */
		public long availableMemory = 0;

        /**
         * Fields are in the units getMemorySize leaves them in, KB after its division by 1024.
         */
        public MemorySize()
        {
            totalMemory = 0;
            availableMemory = 0;
        }
	}

	/**
	 * Starts everything in order: the JNI manager (deleting stale extracted libraries first), the
	 * databases, the policy and connectivity engines (each created only if null, so a second call
	 * reuses them), engine registration, device and system facts, policy restore and decryption,
	 * and finally the native StartMND. It returns true only when the policy decoded and StartMND
	 * ran; extraction, decoding or write failures return false before StartMND.
	 */
	public Boolean go(String VersionName, String HostAppVersionName) {
		Boolean bGoResult = false;
		// Stored in the static field that StartMND later receives.
		AppVersion = VersionName;

		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking:MNDProxy:go Application version is " + AppVersion);
		MNDLog.v("MNDLOG_JAVA_MNDPROXY",
				"Policypush_Tracking:MNDProxy:go Executing JNI mngr.GetLinkedOK() from go(). m_bLibsLoadedFromApplicationRoot:"
						+ m_bLibsLoadedFromApplicationRoot);

		SMEventJNIManager mngr = null;

		// Use the libMNDProxy.so from the application root when the libraries were loaded from there
		if (m_bLibsLoadedFromApplicationRoot == true) {
			// The full-path form is used when LoadSystemLibrary fell back to the data directory,
			// matching where libMNDProxy.so was loaded from.
			mngr = SMEventJNIManager.getInstance(
					SMSIMNDApplication.getContext().getApplicationInfo().dataDir + "/libMNDProxy.so", true);
		} else {
			// Otherwise extracted libraries listed under ZippedLibs1, ZippedLibs2 and so on are
			// deleted from the data directory and their keys removed, stopping at the first
			// missing or empty key; e.g. ZippedLibs1 liba.so and ZippedLibs2 libb.so deletes both,
			// then reads ZippedLibs3 as empty and stops.
			SharedPreferences oSharedPreferences = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor oEditor = oSharedPreferences.edit();

			// delete all  loaded libraries!
			int index = 1;
			int index1 = index;
			index += 1;
			String sLibName = oSharedPreferences.getString("ZippedLibs" + index1, "");
			while (sLibName.length() > 0) {

				File fileLibName = new File(SMSIMNDApplication.getContext().getApplicationInfo().dataDir + "/" + sLibName);

				if (fileLibName.exists() == true) {
					fileLibName.delete();
				}
				// index - 1 equals index1 here, so the key removed is the one just read.
				oEditor.remove("ZippedLibs" + (index - 1));
				index1 = index;
				index += 1;
				sLibName = oSharedPreferences.getString("ZippedLibs" + index1, "");
			}
			oEditor.commit();

			mngr = SMEventJNIManager.getInstance("MNDProxy");
		}

		assert (mngr.GetLinkedOK());

		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing JNI mngr.startManager() from go()");
		// The manager is started before any engine is added to it below.
		mngr.startManager();	// start the SSMEventMngr

		{
			// Both database objects come from the access manager; if it returns null they stay
			// null and the steps below skip them.
			MNDDBAccessManager dbAccessManager = MNDDBAccessManager.GetInstance(m_context);
			if (dbAccessManager != null) {
				m_DBUpgradeManager = dbAccessManager.GetDBUpgradeManager();
				m_DBNetworks = dbAccessManager.GetNetworksDatabase();
			}
		}



		if (m_DBUpgradeManager != null) {
			// Upgrades are checked before the networks database is opened.
			m_DBUpgradeManager.checkForDBUpgrades();
		}

		if (m_DBNetworks != null) {
			m_DBNetworks.openDatabase();
			if (m_credentialProvider != null) {
				m_credentialProvider.setDBNetworks(m_DBNetworks);
			}
			// The data usage wrapper shares the networks database object and exists only when it
			// does; otherwise m_DBDataUsage stays null and the data usage engines receive null.
			m_DBDataUsage = new MNDDBDataUsage(m_DBNetworks);
		}

		// Creation follows dependencies: the settings engine first, then the rate manager and
		// radio engine that take it, then engines that take the radio or promotion engine, and the
		// connectivity engines last.
		if (null == m_policysettingseng) {
			m_policysettingseng = new PolicySettingsEngine(this, m_service);
		} else {
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "m_policysettingseng != null");
		}

		if (m_DataRateStateManager == null) {
			m_DataRateStateManager = new DataRateStateManager(m_policysettingseng);
		}

		if (null == m_radioPolicyEngine) {
			m_radioPolicyEngine = new RadioPolicyEngine(m_policysettingseng,
					m_service);
		} else {
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "m_radioPolicyEngine != null");
		}

		if (null == m_wifiPromotionPolicyEngine) {
			m_wifiPromotionPolicyEngine = new WiFiPromotionPolicyEngine(m_DBNetworks,
					m_policysettingseng, m_radioPolicyEngine, m_service);
		} else {
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "m_wifiPromotionPolicyEngine != null");
		}

		if (null == m_wifiProximityManager) {
			m_wifiProximityManager = new WiFiProximityManager(m_policysettingseng,
					m_wifiPromotionPolicyEngine, m_service, m_DBNetworks);
		} else {
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "m_wifiProximityManager != null");
		}

		if (null == m_ifrPolicyEngine) {
			m_ifrPolicyEngine = new IFRPolicyEngine(m_policysettingseng, m_service);
		} else {
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "m_ifrPolicyEngine != null");
		}

		if (m_dataDownloadPolicyEngine == null) {
			m_dataDownloadPolicyEngine = new DataDownloadPolicyEngine(
					m_policysettingseng, m_service);
		} else {
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "m_dataDownloadPolicyEngine != null");
		}

		if (m_datausagePolicyEngine == null) {
			m_datausagePolicyEngine = new DataUsagePolicyEngine(
					m_policysettingseng, m_service, m_DBDataUsage);
		} else {
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "m_datausagePolicyEngine != null");
		}

		if (m_QoSMetricEngine == null) {
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "QoS_Tracking:- Creating  QoSMetricEngine");
			m_QoSMetricEngine = new QoSMetricEngine(m_service, m_context, m_policysettingseng);
		} else {
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "QoS_Tracking:- m_QoSMetricEngine != null");
		}



		if (m_wwaneng == null) {

			m_wwaneng = new WWANEngine(m_policysettingseng, m_radioPolicyEngine,
					m_dataDownloadPolicyEngine, m_wifiPromotionPolicyEngine,
					m_service, m_context, m_DBDataUsage,
					m_datausagePolicyEngine, m_ifrPolicyEngine, m_DataRateStateManager);
		} else {
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "m_wwaneng != null");
		}

		if (m_blacklistEngine == null) {
			m_blacklistEngine = new BlacklistEngine(m_service);
		} else {
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "m_blacklogEngine != null");
		}

		if (m_titanEngine == null) {
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "@trc MNDProxy..go new TitanEngine");
			m_titanEngine = new TitanEngine(m_service, m_policysettingseng);
		} else {
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "m_titanEngine != null");
		}



		// The WiFi engine is built after the QoS engine it receives, and the QoS engine is then
		// given the WiFi engine back, so each holds the other.
		if (m_wifieng == null) {
			m_wifieng = new WiFiEngine(m_datausagePolicyEngine, m_blacklistEngine,
					m_policysettingseng, m_radioPolicyEngine,
					m_dataDownloadPolicyEngine, m_wifiPromotionPolicyEngine,
					m_wifiProximityManager, m_service, m_context, m_DataRateStateManager, m_QoSMetricEngine);
			m_QoSMetricEngine.UpdateWiFiEngineInstance((WiFiEngine) m_wifieng);
		} else {
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "m_wifieng != null");
		}

		if (m_wimaxeng == null) {
			m_wimaxeng = new WiMaxEngine(m_radioPolicyEngine,
					m_wifiPromotionPolicyEngine, m_dataDownloadPolicyEngine,
					m_service);
		} else {
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "m_wimaxeng != null");
		}





		if (m_uieng == null) {
			m_uieng = new UIEngine (m_service, m_policysettingseng);
		} else {
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "m_uieng != null");
		}

		// Policy engines are started before registration with the JNI manager and before StartMND.
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing RadioPolicyEngine Start()");
		m_radioPolicyEngine.Start();

		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing WiFiPromotionPolicyEngine Start()");
		m_wifiPromotionPolicyEngine.Start();

		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing WiFiProximityManager Start()");
		m_wifiProximityManager.Start();

		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing DataDownloadPolicyEngine Start()");
		m_dataDownloadPolicyEngine.Start();

		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing DataUsagePolicyEngine Start()");
		m_datausagePolicyEngine.Start();

		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing IFRPolicyEngine Start()");
		m_ifrPolicyEngine.Start();

		SharedPreferences oSharedPreferences = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);

		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing JNI AddEngine() for smwwan smwifi smwimax  from go()");
		// These names are the keys stop() uses with StopEngine; the two lists must stay in step.
		mngr.AddEngine("smwwan", m_wwaneng);
		mngr.AddEngine("smwifi", m_wifieng);
		mngr.AddEngine("smwimax", m_wimaxeng);
		mngr.AddEngine("smpolicysettingseng", m_policysettingseng);
		mngr.AddEngine("MNDUIMonitor", m_uieng);
		mngr.AddEngine("blacklistengine", m_blacklistEngine);
		mngr.AddEngine("titanengine", m_titanEngine);
		mngr.AddEngine("smqosmetric", m_QoSMetricEngine);



		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing StartMND() from go()");

		// Fills m_sCarrierName, m_sICCID, m_sIMSI and m_sUID before they are logged and passed to
		// StartMND.
		fetchDeviceAttributes();
		// From API Level 26 the serial number is read with Build.getSerial().
		String serialNum = "";
		// On API 26 and above Build.getSerial() throws SecurityException without phone state
		// permission; the serial is then treated as empty.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				serialNum = Build.getSerial();
			} catch (SecurityException e) {
				serialNum = "";
			}
		} else {
			serialNum = Build.SERIAL;
		}
		// Both a null and an empty serial are sent as UNKNOWN.
		if (null == serialNum || serialNum.length() == 0) {
			serialNum = "UNKNOWN";
		}
		String uid = m_sUID;
		MNDLog.d("MNDLOG_JAVA_MNDPROXY", "go(): retrieving values for JNIenv - uid := Telephony Manager.getDeviceId() returned \""
				+ uid + "\" and the value of serialNum is: " + serialNum);

		String osVersion = "";
		String simOperator = "";
		String simOperatorName = "";

		// SIM operator code and name are read only when the SIM state is READY; otherwise both
		// stay empty strings.
		int simState = UtilityFuncs.GetPhoneState(m_context, "getSimState");
		if (simState == TelephonyManager.SIM_STATE_READY) {
			// added defensive checks & will return empty string instead of failing
			String sSimOperator = UtilityFuncs.ReadPhoneState(m_context, "getSimOperator");
			if (sSimOperator != null) {
				simOperator = sSimOperator;
			} else {
				simOperator = "";
				MNDLog.w("MNDLOG_JAVA_MNDPROXY", "Telephony Manager.getSimOperator() API Failed");
			}
			// added defensive checks & will return empty string instead of failing
			String sSimOperatorName = UtilityFuncs.ReadPhoneState(m_context, "getSimOperatorName");
			if (sSimOperatorName != null) {
				simOperatorName = sSimOperatorName;
			} else {
				simOperatorName = "";
				MNDLog.w("MNDLOG_JAVA_MNDPROXY", "Telephony Manager.getSimOperatorName() API Failed");
			}
		}

		// added defensive checks & will return unknown string instead of failing
		String sVersionRelease = android.os.Build.VERSION.RELEASE;
		// Null and empty release strings both map to UNKNOWN; the same rule is applied below to
		// the incremental build, security patch, manufacturer and model.
		if (sVersionRelease != null) {
			if (sVersionRelease.length() == 0) {
				sVersionRelease = "UNKNOWN";
			}
		} else {
			Log.v("MNDLOG_JAVA_MNDPROXY", "android.os.Build.VERSION.RELEASE Failed");
			sVersionRelease = "UNKNOWN";
		}
		osVersion = sVersionRelease;
		MNDLog.d("MNDLOG_JAVA_MNDPROXY", "go(): retrieving values for JNIenv - osVersion := android.os.Build.VERSION.RELEASE returned \"" + osVersion + "\"");

		String sIncremental = Build.VERSION.INCREMENTAL;
		if (sIncremental != null) {
			if (sIncremental.length() == 0) {
				sIncremental = "UNKNOWN";
			}
		} else {
			MNDLog.v(LOGTAG, "android.os.Build.VERSION.INCREMENTAL Failed");
			sIncremental = "UNKNOWN";
		}
		MNDLog.d(LOGTAG, "[CHAR-222] sIncremental = '" + sIncremental + "'");

		// Get the security patch date and log it.
		String sSecurityPatch = "UNKNOWN";
		final int versionNumCheck = android.os.Build.VERSION_CODES.M; // API Level 23
		if (android.os.Build.VERSION.SDK_INT >= (versionNumCheck)) {
			// android.os.Build.VERSION.SECURITY_PATCH is only available from API Level 23.
			sSecurityPatch = android.os.Build.VERSION.SECURITY_PATCH;
			if (sSecurityPatch != null) {
				if (sSecurityPatch.length() == 0) {
					sSecurityPatch = "UNKNOWN";
				}
			} else {
				MNDLog.v(LOGTAG, "android.os.Build.VERSION.SECURITY_PATCH Failed");
				sSecurityPatch = "UNKNOWN";
			}
			MNDLog.d(LOGTAG, "[CHAR-222] sSecurityPatch = '" + sSecurityPatch + "'");
		} else {
			MNDLog.d(LOGTAG, "[CHAR-222][NWD_3960] " + "sSecurityPatch = UNKNOWN due to API Level < 23 [Build.VERSION_CODES.M]");
		}

		// added defensive checks & will return unknown string instead of failing
		String sManufacturer = android.os.Build.MANUFACTURER;
		if (sManufacturer != null) {
			if (sManufacturer.length() == 0) {
				sManufacturer = "UNKNOWN";
			}
		} else {
			Log.v("MNDLOG_JAVA_MNDPROXY", "android.os.Build.MANUFACTURER Failed");
			sManufacturer = "UNKNOWN";
		}
		String manufctr = sManufacturer;
		MNDLog.d("MNDLOG_JAVA_MNDPROXY", "go(): retrieving values for JNIenv - manufctr := android.os.Build.MANUFACTURER returned \"" + manufctr + "\"");

		// added defensive checks & will return unknown string instead of failing
		String sModel = android.os.Build.MODEL;
		if (sModel != null) {
			if (sModel.length() == 0) {
				sModel = "UNKNOWN";
			}
		} else {
			Log.v("MNDLOG_JAVA_MNDPROXY", "android.os.Build.MODEL Failed");
			sModel = "UNKNOWN";
		}
		String model = sModel;
		MNDLog.d("MNDLOG_JAVA_MNDPROXY", "go(): retrieving values for JNIenv - model := android.os.Build.MODEL returned \"" + model + "\"");

		// Passed to StartMND with a trailing slash and also used below as the extraction directory
		// for the policy.
		String dataDirectory = SMSIMNDApplication.getContext().getApplicationInfo().dataDir + "/";

		// Refreshes m_GLSState and m_bLocationServiceDisabled, both passed to StartMND.
		CheckLocationProvidersChanged();

		// A changed phone number clears the whole hotspot database; otherwise only old entries are
		// removed. CheckMDNNAIChanged also returns false in airplane mode and on its first run.
		if (CheckMDNNAIChanged() == true)
		{
			Log.v("MNDLOG_JAVA_MNDPROXY", "CheckMDNNAIChanged returned TRUE");
			((WiFiEngine) m_wifieng).ClearHotspotDatabase();
		}
		else
		{
			Log.v("MNDLOG_JAVA_MNDPROXY", "CheckMDNNAIChanged returned FALSE");
			((WiFiEngine) m_wifieng).ClearOldEntriesFromHotspotDatabase();

		}

		// The restart source and reason are read and then cleared, so they describe only the
		// restart that led to this start; ApplyAPIChanges, HandlePolicyFileUpdated and
		// restartForSimInterted write them.
		String strAppLastRestartSource = oSharedPreferences.getString("AppLastRestartSource", "");
		String strAppLastRestartReason = oSharedPreferences.getString("AppLastRestartReason", "");

		MNDLog.v("MNDLOG_JAVA_NWDEXCEPTION_HANDLER", ":- strAppLastRestartSource read as: " + strAppLastRestartSource);
		MNDLog.v("MNDLOG_JAVA_NWDEXCEPTION_HANDLER", ":- strAppLastRestartReason read as: " + strAppLastRestartReason);


		SharedPreferences.Editor oEditor = oSharedPreferences.edit();
		oEditor.putString("AppLastRestartSource", "");
		oEditor.putString("AppLastRestartReason", "");
		oEditor.commit();

		// Read after CheckLocationProvidersChanged; if that call saw location become enabled it
		// already wrote 0 to both preferences, so these reads also give 0.
		m_lLastGLSAlertTime = oSharedPreferences.getLong("LastGLSAlertTime", 0);
		m_nGLSAlertCount = oSharedPreferences.getInt("GLSReminderCount", 0);
		bPolicyPushed =  oSharedPreferences.getBoolean("PolicyPushed", false) ;

		if (bPolicyPushed == true)
		{
			Log.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking:MNDProxy:go prefs.getBoolean('PolicyPushed', false) is  TRUE");
		}
		else
		{
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking:MNDProxy:go prefs.getBoolean('PolicyPushed', false) is  FALSE" );
		}

		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking:MNDProxy:go Executing StartMND");

		// -1 when no NTP time has been saved; passed to StartMND as a decimal string, e.g. "-1".
		long ms = -1;
		SharedPreferences preferences = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
		if (preferences != null) {
			ms = preferences.getLong("smsi_ntptime", -1);
		}

		// Get  Network Operator
		String currentOperatorName = UtilityFuncs.ReadPhoneState(m_context, "getNetworkOperatorName");

		// Retrieve the analytics details
		int nAppUpTime = getLastServiceUptime();
		// CPU sampling blocks this thread for about one second inside getCpuUsageInPercentage.
		double dCpuUsagePercentage = getCpuUsageInPercentage();
		long lTotalMemory = 0;
		long lAvailableMemory = 0;

		// Memory values are in KB as returned by getMemorySize.
		MemorySize memorySize = getMemorySize();
		lTotalMemory = memorySize.totalMemory;
		lAvailableMemory = memorySize.availableMemory;

		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "JNICALL: uid: " + m_sUID);
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "JNICALL: iccid: " + m_sICCID);
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "JNICALL: imsi: " + m_sIMSI);
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "JNICALL: osVersion: " + osVersion);
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "JNICALL: manufctr: " + manufctr);
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "JNICALL: model: " + model);
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "JNICALL: carrierName: " + m_sCarrierName);
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "JNICALL: AppVersion: " + AppVersion);
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "JNICALL: bPolicyPushed: " + bPolicyPushed);
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "JNICALL: m_GLSState: " + (m_GLSState == GoogleLocationServiceState.ENABLED));
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "JNICALL: dataDirectory: " + dataDirectory);
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "JNICALL: strAppLastRestartSource: " + strAppLastRestartSource);
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "JNICALL: strAppLastRestartReason: " + strAppLastRestartReason);
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "JNICALL: simOperator: " + simOperator);
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "JNICALL: simOperatorName: " + simOperatorName);
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "JNICALL: simState: " + simState);
		MNDLog.v("MNDLog_JAVA_MNDPROXY", "JNICALL: ntpTime: " + ms);
		MNDLog.v("MNDLog_JAVA_MNDPROXY", "JNICALL: HostAppVersionName: " + HostAppVersionName);
		MNDLog.v("MNDLog_JAVA_MNDPROXY", "JNICALL: currentOperatorName: " + currentOperatorName);


		// MAC address passed to StartMND
		String sMacId = ((WiFiEngine)m_wifieng).getMacAddress ();
		// Prepares the WiFi engine before StartMND.
		if(m_wifieng != null) {
			((WiFiEngine)m_wifieng).PrepareForNWDServiceStart();
		}
		else {
			MNDLog.v("MNDLOG_JAVA_SERVICE", "Unable to call PrepareForNWDServiceStart() since m_wifieng are null");
		}


		boolean bIsRooted = isRootedJava();
		Log.d("MNDLOG_JAVA_MNDPROXY", "[NWD-4389] bIsRooted = " + bIsRooted);

		MNDLog.v(LOGTAG, "PolicyPush_Tracking:MNDProxy:go -> dataDirectory = " + dataDirectory);


		// Restore the bundled policy when the extracted policy's version is not the supported one.

		File policyMnd = new File("policy.mnd");
		// filesDir here is the data directory path built above, not the directory from
		// getFilesDir().
		File filesDir = new File(dataDirectory);

		// policy.mnd is tried first and policy.mnd.asset second; if neither extracts, go() returns
		// false before StartMND.
		Boolean bExtractResult = UtilityFuncs.extractPolicy(policyMnd, filesDir);

		if (bExtractResult == false) {
			Log.d(LOGTAG, "PolicyPush_Tracking:MNDProxy:go -> Attempting to unzip policy.mnd.asset");
			bExtractResult = UtilityFuncs.extractPolicy(new File("policy.mnd.asset"), filesDir);
			if (!bExtractResult) {
				Log.d(LOGTAG, "PolicyPush_Tracking:MNDProxy:go -> FAILURE: policy.mnd was unable to be unzipped");
				return false;
			}

		}

		{
			// policy.mndx is expected in the data directory after extraction; if it is missing,
			// only a log line is written and go() returns false at the end.
			File file_rename = new File(filesDir, "policy.mndx");

			if (!file_rename.exists()) {
				Log.e(LOGTAG, "FAILURE: Policy.mndx does not exist in " + file_rename.getAbsolutePath());
			} else {
				// The file content is Base64-decoded and then decrypted to text; a null decode
				// leaves bGoResult false.
				byte decoded[] = AESEncryptDecrypt.decodeFileWithBase64(file_rename);
				if (decoded != null) {
					String sPolicy = new String(AESEncryptDecrypt.decryptPolicy(decoded), StandardCharsets.UTF_8).trim();
					final Matcher matcher_policyVersion = mPattern_policyFileVersion.matcher(sPolicy);
					// Example: a decrypted policy containing
					// <policyfileversion>1.17.002</policyfileversion> matches and is used as is;
					// any other version, or no tag at all, restores the bundled asset and sets
					// nPolicyStatus to 1.
					if (matcher_policyVersion.find()) {
						if (!TextUtils.equals("1.17.002", matcher_policyVersion.group(1))) {
							Log.d(LOGTAG, "PolicyPush_Tracking:MNDProxy:go -> policy versions do not match");
							Log.d(LOGTAG, "Restoring asset...");

							nPolicyStatus = 1;
							// The asset is copied over policy.mnd, then extracted, and policy.mndx
							// is decoded again from the new content.
							UtilityFuncs.copyFile(new File(filesDir, "policy.mnd.asset"), new File(filesDir, "policy.mnd"));
							bExtractResult = UtilityFuncs.extractPolicy(new File("policy.mnd.asset"), filesDir);

							if (!bExtractResult) {
								Log.d(LOGTAG, "PolicyPush_Tracking:MNDProxy:go -> FAILURE: policy.mnd was unable to be unzipped");
								return false;
							}

							decoded = AESEncryptDecrypt.decodeFileWithBase64(file_rename);
							if (decoded != null) {
								sPolicy = new String(AESEncryptDecrypt.decryptPolicy(decoded), StandardCharsets.UTF_8).trim();
							} else {
								Log.d(LOGTAG, "PolicyPush_Tracking:MNDProxy:go -> FAILURE: AESEncryptDecrypt#decodeFileWithBase64() returned null");
								return false;
							}

						} else {
							Log.d(LOGTAG, "NWD-4617: Policy versions match!");
						}
					} else {
						Log.d(LOGTAG, "PolicyPush_Tracking:MNDProxy:go -> FAILURE: <policyfileversion> was not found");
						Log.d(LOGTAG, "Restoring asset...");
						// The missing-tag branch restores the asset exactly as the
						// version-mismatch branch does.
						nPolicyStatus = 1;
						UtilityFuncs.copyFile(new File(filesDir, "policy.mnd.asset"), new File(filesDir, "policy.mnd"));
						bExtractResult = UtilityFuncs.extractPolicy(new File("policy.mnd.asset"), filesDir);
						if (!bExtractResult) {
							Log.d(LOGTAG, "PolicyPush_Tracking:MNDProxy:go -> FAILURE: policy.mnd was unable to be unzipped");
							return false;
						}

						decoded = AESEncryptDecrypt.decodeFileWithBase64(file_rename);
						if (decoded != null) {
							sPolicy = new String(AESEncryptDecrypt.decryptPolicy(decoded), StandardCharsets.UTF_8).trim();
						} else {
							Log.d(LOGTAG, "PolicyPush_Tracking:MNDProxy:go -> FAILURE: AESEncryptDecrypt#decodeFileWithBase64() returned null");
							return false;
						}
					}

					// Write the decrypted policy back to policy.mndx
					OutputStream stream = null;
					// The decrypted text is written back over policy.mndx; a write or close
					// failure returns false before StartMND.
					try {
						stream = new FileOutputStream(file_rename);
						stream.write(sPolicy.getBytes());
						stream.flush();

					} catch (IOException e) {
						Log.e(LOGTAG, "FAILURE: Unable to decrypt policy.mndx");
						return false;
					} finally {
						if (stream != null) {
							try {
								stream.close();
							} catch (IOException e) {
								Log.e(LOGTAG, "FAILURE: Unable to close OutputStream");
								return false;
							}
						}
					}

					Log.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking:MNDProxy:go ExecutingStartMND");
					// Blocking native call that receives every value gathered above; its return
					// string carries the customer policy version and name.
					String temp = StartMND(m_sUID, m_sICCID, m_sIMSI, osVersion, manufctr, model, m_sCarrierName,
							AppVersion, bPolicyPushed, m_bLocationServiceDisabled,
							m_GLSState == GoogleLocationServiceState.ENABLED, dataDirectory,
							strAppLastRestartSource, strAppLastRestartReason, PolicyOverrides.GetInstance(), sMacId,
							simOperator, simOperatorName, simState, serialNum, Long.toString(ms),
							nAppUpTime, dCpuUsagePercentage, lTotalMemory, lAvailableMemory,
							m_service.isLocationPermissionGranted(), bIsRooted, HostAppVersionName,
							currentOperatorName);
					MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking:MNDProxy:go Executed StartMND. Return String Value:" + temp);

					MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking:MNDProxy:go reset sharedpreference 'PolicyPushed' to false");
					// PolicyPushed is cleared only after StartMND has received it, so a failure
					// before this point leaves the flag for the next start.
					oEditor.putBoolean("PolicyPushed", false);
					oEditor.commit();
					bPolicyPushed = false;

					// The response holds the policy version and the customer name, separated by a new line
					int nSplitPos = temp.indexOf("\n");
					MNDLog.v("MNDLOG_JAVA_MNDPROXY",
							"Policypush_Tracking: Extracting sCustomerName,sCustomerPolicyVersion from StartMND Response. nSplitPos:"
									+ nSplitPos);
					if (nSplitPos != -1) {
						if (nSplitPos == 0) {
							sCustomerName = temp.substring(1);
							MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking: Extracted(0) sCustomerName:" + sCustomerName
									+ " from nSplitPos:" + nSplitPos);
						} else if (nSplitPos == temp.length() - 1) {
							sCustomerPolicyVersion = temp.substring(0, nSplitPos);
							MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking: Extracted(1) sCustomerPolicyVersion:"
									+ sCustomerPolicyVersion + " from nSplitPos:" + (temp.length() - 1));
						} else {
							sCustomerName = temp.substring(nSplitPos + 1);
							MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking: Extracted(2) sCustomerName:" + sCustomerName
									+ " from nSplitPos:" + (nSplitPos + 1));
							sCustomerPolicyVersion = temp.substring(0, nSplitPos);
							MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking: Extracted(3) sCustomerPolicyVersion:"
									+ sCustomerPolicyVersion + " from nSplitPos:" + nSplitPos);
						}
					} else {
						sCustomerPolicyVersion = temp;
						MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking: Extracted(4) sCustomerPolicyVersion:" + sCustomerPolicyVersion);
					}

					// Stored in the static sPolicyVersion that getPolicyVersion() returns.
					setPolicyVersion(sCustomerPolicyVersion);

					// Created fresh on each successful start, with 1000 as its second argument.
					m_app_mon = new ApplicationMonitor(m_service, 1000);
					m_app_mon.start();

					// Crash report keys are set only outside the SDK flavor; any exception from
					// the reporting library is caught, so it cannot fail the start.
					try {
						if (!SMSIMNDApplication.getFlavor().isFlavorSDK()) {
							Crashlytics.setString("incremental", sIncremental);
							Crashlytics.setString("security_patch", sSecurityPatch);
							Crashlytics.setString("policy_name", sCustomerPolicyVersion);
							Crashlytics.setString("imei", m_sUID);
						}
					} catch (Exception e) {
						e.printStackTrace();
						MNDLog.d(LOGTAG, "[Crashlytics] failed to set strings in go()");
					}

					try {
						if (!SMSIMNDApplication.getFlavor().isFlavorSDK()) {
							if (preferences != null) {
								// nwd_firstrun defaults to true, so the event is sent on the first
								// successful start and the flag is then stored as false.
								if (preferences.getBoolean("nwd_firstrun", true)) {
									MNDLog.d(LOGTAG, "[NWD_3692][Answers][FirstRun] nwd_firstrun is true.  Generating event.");
									Answers.getInstance().logCustom(new CustomEvent("FirstRun")
											.putCustomAttribute("imei", m_sUID)
											.putCustomAttribute("incremental", sIncremental)
											.putCustomAttribute("policy_name", sCustomerPolicyVersion));
									MNDLog.d(LOGTAG, "[NWD_3692][Answers][FirstRun] Event generated.  Setting nwd_firstrun to false.");
									oEditor = preferences.edit();
									oEditor.putBoolean("nwd_firstrun", false);
									oEditor.commit();
								} else {
									MNDLog.d(LOGTAG, "[NWD_3692][Answers][FirstRun] nwd_firstrun is false.  Skipping event.");
								}
							} else {
								MNDLog.d(LOGTAG, "[NWD_3692][Answers][FirstRun] preferences are null.  Skipping event.");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						MNDLog.d(LOGTAG, "[NWD_3692][Answers][FirstRun] Exception thrown and caught.");
					}

					// Reached only after StartMND returned and its response was parsed.
					bGoResult = true;
				} else {
					Log.d(LOGTAG, "PolicyPush_Tracking:MNDProxy:go -> FAILURE: AESEncryptDecrypt#decodeFileWithBase64() returned null");
				}
			}
		}

		return bGoResult;
	}

	public void ReceiveUICommand(Message msg)
	{

	}


    /**
     * Reports the analytics timer action (start, stop or report_analytics) as an
     * analyticsondemandtimer event sent through the UI engine, addressed to smwifi when the active
     * network is connected Wi-Fi and to smwwan when it is connected mobile. With no active
     * network, or a disconnected one, nothing is sent.
     */
    private void SendOnDemandAnalyticsTimerNotification(String action){

        NetworkInfo ni = UtilityFuncs.GetActiveNetworkInfo(m_service);
        if(ni != null) {
            if ((ni.isConnected()) && (ni.getType() == ConnectivityManager.TYPE_WIFI)){
                MNDLog.v("MNDLOG_JAVA_MNDPROXY", "[NWD-566] wifi connected - sending 'analyticsondemandtimer' status=" + action);
                CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                response.SetString("action", action);
                response.SetFromJava();
                response.SetModule("smwifi");
                response.SetSourcingModule("smwifi");
                response.SetOriginalModule("smwifi");
                response.SetCommand("analyticsondemandtimer");
                m_uieng.SendAMessage(response);
            } else if ((ni.isConnected()) && (ni.getType() == ConnectivityManager.TYPE_MOBILE)) {
                MNDLog.v("MNDLOG_JAVA_MNDPROXY", "[NWD-566] wwan connected - sending 'analyticsondemandtimer' status=" + action);
                CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                response.SetString("action", action);
                response.SetFromJava();
                response.SetModule("smwwan");
                response.SetSourcingModule("smwwan");
                response.SetOriginalModule("smwwan");
                response.SetCommand("analyticsondemandtimer");
                m_uieng.SendAMessage(response);
            } else {
                MNDLog.v("MNDLOG_JAVA_MNDPROXY", "[NWD-566] wifi and wwan NOT connected - skipping 'analyticsondemandtimer' status=" + action);
            }
        }
    }


	/**
	 * Returns the stored string for the key, or an empty string when it is absent.
	 */
	private String getStringFromSharedPrefs(String key)
	{
        SharedPreferences prefs = m_context.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        return prefs.getString(key, "");
    }   
    
    
    /**
     * Passes a captive portal result to analytics and then to the WiFi engine; any exception from
     * either is logged and swallowed, so the caller never sees a failure.
     */
    void reportCaptivePortalAnalytics(Intent goodIntent) {
		try
    	{
			if(null != m_ApplicationAnalytics) {
		        m_ApplicationAnalytics.reportCaptivePortalAnalytics(goodIntent);
			}
		    WiFiEngine wifiengine = (WiFiEngine) m_wifieng;
		    if(null != wifiengine) {
		        wifiengine.onEulaStamperFinished(goodIntent);
		    }
    	}
    	catch(Exception ex)
    	{
            MNDLog.d(LOGTAG, "reportCaptivePortalAnalytics exception: " + ex.getMessage());
    	}
		
	}
    
    //function to copy networks database
    public void sendNetworksCopyRequest()
    {
    	MNDLog.v("MNDLOG_JAVA_MNDPROXY", "copyNetworksDB");
    	if(null != m_wifiPromotionPolicyEngine) {
    	    m_wifiPromotionPolicyEngine.networksCopyRequest();
    	}
    }

    //function to copy boingoDB
    public void sendBoingoDBCopyRequest() {
    	MNDLog.v("MNDLOG_JAVA_MNDPROXY", "copyBoingoDB");
    	WiFiEngine wifiengine = (WiFiEngine) m_wifieng;
    	if(null != wifiengine) {
    	    wifiengine.boingoDBCopyRequest();
    	}
    }
    //function to decrypt logs
    public void sendDecryptRequest()
    {
    	MNDLog.v("MNDLOG_JAVA_MNDPROXY", "decryptFile ");

		CSEvent     evt;
		evt = new CSEvent( ISEvent.SMEvtMessageType.RESPONSE_MSG );
		evt.SetModule("MNDUIMonitor");
		evt.SetCommand("decrypteventslog");
		evt.SetSourcingModule("MNDUIMonitor");
		evt.SetOriginalModule("MNDUIMonitor");

		// Source is the app data directory and destination an MND folder on external storage; both
		// end in a slash and travel as event strings through the UI engine.
		final String sourcePath = SMSIMNDApplication.getContext().getApplicationInfo().dataDir + "/";
		final String destPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MND/";
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "setting paths... sourcePath: " + sourcePath + ", destPath: " + destPath);
		evt.SetString("sourcePath", sourcePath);
		evt.SetString("destPath", destPath);
		m_uieng.SendAMessage(evt);
    }
    
    /**
     * Method to allow the MND UI to inform MND when it has started on the application.
     * The engines are notified with a "uistarted" event.
     */
    public void UIStarted() {


    	m_service.ToastMessage("MND UI Start Detected", ToastMessageLevel.PRIORITY_DEBUG);
    	MNDLog.v("MNDLOG_JAVA_MNDPROXY", "MND UI Start Detected");
    	
		CSEvent     evt;
		evt = new CSEvent( ISEvent.SMEvtMessageType.RESPONSE_MSG );
		evt.SetModule("MNDUIMonitor");
		evt.SetCommand("uistarted");
		evt.SetSourcingModule("MNDUIMonitor");
		evt.SetOriginalModule("MNDUIMonitor");
		m_uieng.SendAMessage(evt);
    	MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Send UI started event to other engines");
    }
    
    /**
     * Method to allow the MND UI to inform MND when it has stopped on the application.
     */
    public void UIStopped() {
        
        m_service.ToastMessage("MND UI Stop Detected", ToastMessageLevel.PRIORITY_DEBUG);
        MNDLog.v("MNDLOG_JAVA_MNDPROXY", "MND UI Stop Detected");

    }


    /**
     * Detects a change of the line number since the stored value. In airplane mode it returns
     * false without touching preferences. On the first call (either key absent) it stores the
     * current values and returns false; later calls store and return true only when a value
     * differs. currentNAI stays empty here, so only the line number can produce a change.
     */
    private boolean CheckMDNNAIChanged() {
        boolean changed = false;

        //Before doing anything else, make sure to check to see whether we are in airplane mode.
        //If we are, there is no point in processing this...
        int airplane_mode_enabled = UtilityFuncs.getInstance(m_context).getSystemSettingValue(Settings.Global.AIRPLANE_MODE_ON, -1);
        if(airplane_mode_enabled == 1) {
            //We are in airplane mode, print message about this and do nothing...
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "CheckMDNNAIChanged(): Airplane mode enabled");
        } else {
            //We are not in airplane mode, so do the standard checking / processing here...
            SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

            String prevMDN = prefs.getString("MDN", null);
            String prevNAI = prefs.getString("NAI", null);

            String currentMDN = "";
            String currentNAI = "";

            // Without the phone-state permission currentMDN stays empty, so a stored number
            // compared against it counts as a change; a null read instead takes the no-compare
            // branch.
            if(UtilityFuncs.getInstance(m_context).isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
                currentMDN = UtilityFuncs.ReadPhoneState(m_service, "getLine1Number");
            }

            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "CheckMDNNAIChanged(): tm.getLine1Number: " + currentMDN);


            //cannot compare nulls to each other (NAI)
            if(prevNAI == null || prevMDN == null) {
                MNDLog.v("MNDLOG_JAVA_MNDPROXY", "CheckMDNNAIChanged(): prevNAI or prevMDN == null");
                SharedPreferences.Editor editor = prefs.edit();
    
                editor.putString("MDN", currentMDN);
                editor.putString("NAI", currentNAI);
                    
                editor.commit();
            }
            //if we were actually able to detect the current MDN and/or NAI, do a comparison
            else if(currentNAI == null || currentMDN == null) {
                MNDLog.v("MNDLOG_JAVA_PROXY", "Unable to detect current MDN and/or NAI");
            }
            //comparison of string is necessary because cannot compare objects
            else if (!prevNAI.equals(currentNAI) || !prevMDN.equals(currentMDN)) {
                MNDLog.v("MNDLOG_JAVA_PROXY", "Change to MDN and/or NAI detected!");
                SharedPreferences.Editor editor = prefs.edit();
    
                editor.putString("MDN", currentMDN);
                editor.putString("NAI", currentNAI);
                    
                editor.commit();
                changed = true;
            }
        }
        return changed;
    }


    /**
     * Recomputes location on or off from MNDService.isLocationEnabled, but only when a
     * LocationManager is available. On a transition into ENABLED, the alert time and reminder
     * count are reset to 0 in both fields and preferences, so reminders start over the next time
     * location is turned off.
     */
    public void CheckLocationProvidersChanged() {

        GoogleLocationServiceState GLSState = GoogleLocationServiceState.UNKNOWN;
        LocationManager locationManager =
                    (LocationManager) m_service.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if(locationManager == null) {
            // Without a LocationManager the state and flags are left unchanged.
            MNDLog.i("MNDLOG_JAVA_MNDPROXY", "getApplicationContext().getSystemService(Context.LOCATION_SERVICE) returned NULL!");
        }
        else {
            MNDLog.i("MNDLOG_JAVA_MNDPROXY", "LocationManager successfully created");
			m_bLocationServiceDisabled = !MNDService.isLocationEnabled(m_context);
            if(m_bLocationServiceDisabled) {
                GLSState = GoogleLocationServiceState.DISABLED;
            } else {
                GLSState = GoogleLocationServiceState.ENABLED;
            }


            // The first successful check always counts as a change because m_GLSState starts as
            // UNKNOWN.
            if(m_GLSState != GLSState) {
                m_GLSState = GLSState;
                MNDLog.i("MNDLOG_JAVA_MNDPROXY", "GLS State Changed");

                if(m_GLSState == GoogleLocationServiceState.ENABLED){
                    //Reset GLS Alert values
                    m_lLastGLSAlertTime = 0;
                    m_nGLSAlertCount = 0;

                    SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("LastGLSAlertTime", 0);
                    editor.putInt("GLSReminderCount", 0);
                    editor.commit();
                }
            }
        }

    }
	
	/**
	 * Builds an NTP client from the policy server, timeout and enable flag, requests the time and
	 * saves the result, which go() reads as smsi_ntptime on the next start.
	 */
	public void StartNTP() {
		SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		MNDLog.d("MNDLOG_SNTPTime",	"StartNTP(): m_policysettingseng.m_bNTPEnabled = " + m_policysettingseng.m_bNTPEnabled);
		MNDLog.d("MNDLOG_SNTPTime",	"StartNTP(): m_policysettingseng.m_sNTPServerURL = " + m_policysettingseng.m_sNTPServerURL);
		MNDLog.d("MNDLOG_SNTPTime",	"StartNTP(): m_policysettingseng.m_iNTPTimeoutInMS = " + m_policysettingseng.m_iNTPTimeoutInMS);
		
		// This method does not check m_bNTPEnabled itself; the flag is handed to the client.
		final sntpTime client = new sntpTime(m_service,
				m_policysettingseng.m_sNTPServerURL, m_policysettingseng.m_iNTPTimeoutInMS, m_policysettingseng.EngineUtils(),m_policysettingseng.m_bNTPEnabled);
		MNDLog.d("MNDLOG_SNTPTime", "Let's see whats in the shared preferences");
		if (prefs!=null)
			MNDLog.d("MNDLOG_SNTPTime", "NPTTime from Shared Preferences: "+ prefs.getLong("smsi_ntptime",-1));
		// Both steps run on the calling thread, the save directly after the request.
		client.requestNTPTime(); 
		client.saveResultsToSharedPreferences();
		MNDLog.d("MNDLOG_SNTP", "NPTTime from Shared Preferences: "+ prefs.getLong("smsi_ntptime",-1));

	}

	/**
	 * Decides whether to show the location-off alert now, schedule it or skip it. It needs ready
	 * policy settings, no camera, call or map in use, radio management or Wi-Fi promotion enabled,
	 * the alert feature on, fewer reminders than the policy limit and no pending consent. The next
	 * alert time is then the last dismissal plus the policy reminder days; a future time posts
	 * PROMPT_GLS_ALERT for the remaining delay, a past one shows the alert if location is
	 * disabled.
	 */
	public void CheckAndScheduleGLSAlert() {
        if(m_policysettingseng != null && m_policysettingseng.ArePolicySettingsReady()) {
            if(ApplicationMonitor.isActiveWithCameraOrPhoneCallOrGoogleMap(m_context)) {
                MNDLog.v("MNDLOG_JAVA_MNDPROXY_GLS", "GLS Alert not shown due to busy state of Phone or media recording devices");
            }
            //If wifi promotion and radio management are both disabled, treat this like we don't have GLS alert enabled...
            else if(m_policysettingseng.IsRadioManagementEnabled == false &&
                    m_policysettingseng.wifiPromotionData.bWifiPromotionEnabled == false) {
                MNDLog.v("MNDLOG_JAVA_MNDPROXY_GLS", "GLS Alert not scheduled or shown due to both wifi promotion and radio management being disabled");
            }
            else if(m_policysettingseng.glsAlertData.alertEnabled) {

                // Example: with alertRemainderTries 3, counts 0, 1 and 2 proceed and 3 stops
                // further alerts until location is enabled and the count resets.
                if(m_nGLSAlertCount < m_policysettingseng.glsAlertData.alertRemainderTries) {
                    SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

                    String eulaVersion = prefs.getString("eulaVersion", "");
                    String eulaVersionShown = prefs.getString("ShownEulaVersion", "");


                    Boolean bPendingEULA = false;

                    // Pending consent means policy enables it and either no version was shown or
                    // the stored version differs; unlike PolicyEngineSettingsReady, EULA_Accepted
                    // is not checked here.
                    if (((eulaVersionShown.compareTo("") == 0) || (eulaVersion.compareTo(eulaVersionShown) != 0)) && m_policysettingseng.IsEULAEnabled) {
                        bPendingEULA = true;
                    }

                    if (!bPendingEULA) {
                        Time now = new Time();
                        now.setToNow();
                        long lNow = now.toMillis(true);

                        // Example: reminder days 3 give 3*24*60*60*1000 = 259,200,000 ms; with the
                        // last dismissal 100,000,000 ms before now, the alert is posted
                        // 159,200,000 ms later. 24L keeps the product in long arithmetic, and a
                        // last time of 0 puts the next time in the past.
                        long lNextAlert = m_lLastGLSAlertTime + m_policysettingseng.glsAlertData.alertRemainderDays*24L*60*60*1000;

                        if(lNextAlert > lNow) {
                            // Removing any queued alert first keeps a single pending
                            // PROMPT_GLS_ALERT, since this method is triggered from many places.
                            m_handler.removeMessages(PROMPT_GLS_ALERT);

                            m_handler.sendEmptyMessageDelayed(PROMPT_GLS_ALERT, lNextAlert - lNow);
                            MNDLog.v("MNDLOG_JAVA_MNDPROXY_GLS", "GLS Alert message is scheduled: "+ (lNextAlert-lNow) +" milliseconds");
                        } else {
                            // When the time has passed but location is enabled, nothing is shown
                            // or rescheduled; the next trigger re-evaluates.
                            if(m_GLSState == GoogleLocationServiceState.DISABLED) {
                                Intent dialogIntent = new Intent(m_service.getBaseContext(), MNDGLSAlert.class);
                                dialogIntent.setComponent(new ComponentName(m_service.getPackageName(), "com.dallenia.mnd.MNDGLSAlert"));
                                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                UtilityFuncs.StartActivity(m_service.getApplication(), dialogIntent);
                            }
                        }
                    } else {
                        MNDLog.v("MNDLOG_JAVA_MNDPROXY_GLS", "GLS Alert not scheduled or shown due to pending EULA check");
                    }
                } else {
                    MNDLog.v("MNDLOG_JAVA_MNDPROXY_GLS", "GLS Alert not scheduled or shown due to max retry count exceeded");
                }
            }
            else {
                MNDLog.v("MNDLOG_JAVA_MNDPROXY_GLS", "GLS Alert not scheduled or shown due to GLS Alert feature disabled");
            }
        }
        else {
            MNDLog.v("MNDLOG_JAVA_MNDPROXY_GLS", "GLS Alert not scheduled or shown due to policy settings not ready");
        }
	}


    /**
     * True only when the screen is on, the build is not the SDK flavor, and the top activity of
     * the first running task belongs to this package. Any exception from the task query, such as
     * an empty list, leaves the result false.
     */
    private boolean isAppUiVisible() {
        boolean bAppVisible = false;
        PowerManager pm = (PowerManager) m_context.getSystemService(Context.POWER_SERVICE);

        if (pm.isScreenOn() && !SMSIMNDApplication.getFlavor().isFlavorSDK()) {
            //The app's visibility only matters when the screen is on.

            Boolean isActivityFound = false;
            ActivityManager activityManager = (ActivityManager) m_context.getSystemService( Context.ACTIVITY_SERVICE );

            List< ActivityManager.RunningTaskInfo > services;
            try{
                services = activityManager.getRunningTasks(1);
                isActivityFound = services.get( 0 ).topActivity.getPackageName().contentEquals(PackageName);
            }
            catch(Exception e){
                e.printStackTrace();
            }

            if(isActivityFound){
                return true;
            }
        }
        return bAppVisible;
    }

    /**
     * Evaluates mobility on demand from the cell-ID manager; UNKNOWN when that feature is off in
     * policy or before PolicyEngineSettingsReady has run.
     */
    public NetWiseConstants.MobilityState getMobilityState() {
        if(null != m_MobilityManager) {
            return m_MobilityManager.EvaluateMobility();
        }
        return NetWiseConstants.MobilityState.UNKNOWN;
    }

    public void purgeBlacklistDB() {
        MNDLog.v("MNDLOG_JAVA_MNDPROXY", "MNDProxy.purgeBlacklistDB...");
        m_blacklistEngine.PurgeBlacklistTable();
    }

    /**
     * Raises the intents for the blacklisted and the QoS excluded AP profile lists.
     */
    public void SendBlacklistAPListIntent() {
        MNDLog.v("MNDLOG_JAVA_MNDPROXY", "MNDProxy.SendBlacklistAPListIntent...");
        m_blacklistEngine.Raise_BlacklistedProfilesListIntent(0);
        m_blacklistEngine.Raise_QoSExcludedProfileListIntent();
    }

    /**
     * Appends a Luhn check digit to a 14-digit IMEI. Example: 12345678901234 doubles odd-index
     * digits 2,4,6,8,0,2,4 to 4,8,12,16,0,4,8, reduced to 4,8,3,7,0,4,8 summing 34; even-index
     * digits sum 29; total 63, so the check digit is (10-3)%10 = 7, giving 123456789012347. A
     * 15-digit value is returned unchanged; other lengths are logged and returned unchanged.
     */
    private static String getIMEIwithLuhnChecksum(String imei) {
        // A 15-digit IMEI is returned as is; a 14-digit one gets the Luhn check digit appended.
        if (imei.length()==15) {
            // already has the check digit
        }
        else if (imei.length()==14) {
            //compute Luhn Checksum
            int sum = 0;
            for (int i=0; i<imei.length(); i++) 
            {
                int ch = imei.charAt(i) - '0';
                if ( (i % 2) != 0 ) //is i odd?
                    ch = ch*2;
                // ch % 10 + 1 equals the digit sum of a doubled digit, e.g. 16 gives 7, which
                // holds because a doubled digit is at most 18.
                if ( ch >= 10 )
                    ch = (ch % 10) +1;
                sum = sum+ch;
            }
            // The outer % 10 maps a sum already divisible by 10 to check digit 0 instead of 10.
            int checksum = (10 - (sum % 10)) % 10;
            imei = imei+Integer.toString(checksum); //append the checksum
        }
        else {
            MNDLog.e("MNDLOG_JAVA_MNDPROXY", "getIMEIwithLuhnChecksum: unexpected length "+imei.length()+" for imei '"+imei+"'");
        }
        return imei;
    }

    /**
     * Fills the carrier name and, with phone-state permission, ICCID, IMSI and device ID. Every
     * missing or empty value becomes UNKNOWN, and an UNKNOWN device ID falls back to the build
     * serial. Without the permission all three identifiers are UNKNOWN and no serial fallback
     * runs.
     */
    private void fetchDeviceAttributes() {
        m_sCarrierName = UtilityFuncs.ReadPhoneState(m_service, "getNetworkOperatorName");
        // The carrier name is trimmed, so a name of only spaces also becomes UNKNOWN.
        if (null != m_sCarrierName) {
            m_sCarrierName = m_sCarrierName.trim();
            if( 0 == m_sCarrierName.length() ) {
                m_sCarrierName = "UNKNOWN";
            }
        }
        else {
            Log.v("MNDLOG_JAVA_MNDPROXY", "Telephony Manager.getNetworkOperatorName() Failed");
            m_sCarrierName = "UNKNOWN";
        }

        MNDLog.d("MNDLOG_JAVA_MNDPROXY", "go(): retrieving values for JNIenv - m_sCarrierName := Telephony Manager.getNetworkOperatorName() returned \"" + m_sCarrierName + "\"");

        if(UtilityFuncs.getInstance(m_service.getApplicationContext()).isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
            m_sICCID = UtilityFuncs.ReadPhoneState(m_context, "getSimSerialNumber");
            m_sIMSI = UtilityFuncs.ReadPhoneState(m_context, "getSubscriberId");
            m_sUID = UtilityFuncs.ReadPhoneState(m_context, "getDeviceId");

            //On Fi try to get the 15-digit version of the IMEI via getImei()
            if(m_sCarrierName.equalsIgnoreCase("Fi Network") &&
                    UtilityFuncs.GetPhoneState(m_service, "getPhoneType") != TelephonyManager.PHONE_TYPE_GSM) {

                    // For one specific carrier name on a non-GSM phone type, the device ID is
                    // replaced by the getImei() value; if that read throws, the device ID with a
                    // computed check digit is used instead.
                    try {
                        m_sUID = UtilityFuncs.ReadPhoneState(m_context, "getImei");
                    } catch(Exception e) {
                        // if getImei() fails, compute the Luhn Checksum on the IMEI returned by getDeviceId()
                        m_sUID = getIMEIwithLuhnChecksum(UtilityFuncs.ReadPhoneState(m_context, "getDeviceId"));
                    }
            }

            if(null == m_sICCID) {
                MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Telephony Manager.getSimSerialNumber() API Failed");
                m_sICCID = "UNKNOWN";
            } else if(0 == m_sICCID.length()) {
                m_sICCID = "UNKNOWN";
            }

            if(null == m_sIMSI) {
                MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Telephony Manager.getSubscriberId() API Failed");
                m_sIMSI = "UNKNOWN";
            } else if(0 == m_sIMSI.length()) {
                m_sIMSI = "UNKNOWN";
            }

            if(null == m_sUID) {
                MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Telephony Manager.getDeviceId() API Failed");
                m_sUID = "UNKNOWN";
            } else if(0 == m_sUID.length()) {
                m_sUID = "UNKNOWN";
            }


            // Serial fallback: Build.getSerial() on API 26 and above, otherwise Build.SERIAL; a
            // null or empty result again becomes UNKNOWN.
            if(m_sUID.equalsIgnoreCase("UNKNOWN")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //Android O
                    m_sUID = Build.getSerial();
                } else {
                    m_sUID = android.os.Build.SERIAL;
                }

                if (null == m_sUID) {
                    m_sUID = "UNKNOWN";
                } else if (0 == m_sUID.length()) {
                    m_sUID = "UNKNOWN";
                }
            }
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "fetchDeviceAttributes(): UID = \'" + m_sUID +
                                    "\', ICCID = \'" + m_sICCID +
                                    "\', IMSI = \'" + m_sIMSI + "\'");

        } else {
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "fetchDeviceAttributes(): missing READ_PHONE_STATE permission");
            m_sICCID = "UNKNOWN";
            m_sIMSI = "UNKNOWN";
            m_sUID = "UNKNOWN";
        }
    }

    /**
     * Static form of the device ID logic in fetchDeviceAttributes for callers without a proxy,
     * returning only the device ID. Without phone-state permission it goes straight to the serial
     * fallback, and a SecurityException from getSerial() yields UNKNOWN. Its carrier name is not
     * trimmed before comparison.
     */
    public static String GetDeviceUID(Context service) {
        String uid = null;

        if(UtilityFuncs.getInstance(service.getApplicationContext()).isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
            String carrierName = UtilityFuncs.ReadPhoneState(service, "getNetworkOperatorName");
            if (carrierName != null) {
                if( 0 == carrierName.length() ) {
                    carrierName = "UNKNOWN";
                }
            } else {
                Log.v("MNDLOG_JAVA_MNDPROXY", "Telephony Manager.getNetworkOperatorName() Failed");
                carrierName = "UNKNOWN";
            }

            uid = UtilityFuncs.ReadPhoneState(service, "getDeviceId");

            //On Fi try to get the 15-digit version of the IMEI via getImei()
            if(carrierName.equalsIgnoreCase("Fi Network") && UtilityFuncs.GetPhoneState(service, "getPhoneType") != TelephonyManager.PHONE_TYPE_GSM) {
                try {
                    uid = UtilityFuncs.ReadPhoneState(service, "getImei");
                } catch(Exception e) {
                    // if getImei() fails, compute the Luhn Checksum on the IMEI returned by getDeviceId()
                    uid = getIMEIwithLuhnChecksum(UtilityFuncs.ReadPhoneState(service, "getDeviceId"));
                }
            }
        }

        if(null == uid) {
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Telephony Manager.getDeviceId() API Failed");
            uid = "UNKNOWN";
        } else if(0 == uid.length()) {
            uid = "UNKNOWN";
        }

        if(uid.equalsIgnoreCase("UNKNOWN")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //Android O
                try {
                    uid = Build.getSerial();
                } catch (SecurityException e) {
                    uid = null;
                }
            } else {
                uid = android.os.Build.SERIAL;
            }

            if (null == uid) {
                uid = "UNKNOWN";
            } else if (0 == uid.length()) {
                uid = "UNKNOWN";
            }
        }

        return uid;
    }

    public LocationMobilityManager getLocationMobilityMgr()
    {
        return this.m_locationMobilityManager;
    }

    public LocationEventManager getLocationEventManager()
    {
        return this.m_locationEventManager;
    }

    /**
     * Native entry receiving every device, policy and restart fact gathered in go();
     * PolicyOverrides is passed as an object. The parameter order must match the native
     * implementation's signature.
     */
    native private String StartMND(final String uid,
                                   final String iccid,
                                   final String imsi,
                                   final String osVersion,
                                   final String manufacturer,
                                   final String model,
                                   final String carrierName,
                                   final String appVersion,
                                   final boolean policyPushed,
                                   final boolean locationServiceDisabled,
                                   final boolean googleLocationServiceEnabled,
                                   final String dataDirectory,
                                   final String appLastRestartSource,
                                   final String appLastRestartReason,
                                   final PolicyOverrides policyOverrides,
                                   final String macId,
                                   final String simOperator,
                                   final String simOperatorName,
                                   final int simState,
                                   final String serialNum,
                                   final String ntpTimeMs,
                                   final int appUpTime,
                                   final double cpuUsagePercentage,
                                   final long totalMemory,
                                   final long availableMemory,
                                   final boolean locationPermissionGranted,
                                   final boolean rooted,
                                   final String hostAppVersionName,
                                   final String currentOperatorName);

    /**
     * Stops the native engine; stop() calls it before removing engines from the JNI manager.
     */
    native private void StopMND();

    /**
     * Returns the radio management session ID from a file in the data directory: techtype 1 reads
     * wlanRadioMgtSessionID.mnd and 3 reads wimaxRadioMgtSessionID.mnd. The first line containing
     * radiomgtsessionid= gives the result with that text removed, e.g. radiomgtsessionid=ab12
     * gives ab12. A missing file, no such line or any exception gives an empty string; another
     * techtype leaves the name empty, so the path is the directory itself and opening it fails
     * into that empty result.
     */
    public static String GetRadioMgtSessionID(int techtype)
    {
        String fileName = "";
        switch (techtype)
        {
            case 1:
                fileName = "wlanRadioMgtSessionID.mnd";
                break;
            case 3:
                fileName = "wimaxRadioMgtSessionID.mnd";
                break;
        }

        MNDLog.d("MNDLOG_JAVA_MNDPROXY_GetRadioMgtSessionID", "fileName = " + fileName);

        // File.separator joins the data directory and the file name.
        String fileFullPath = SMSIMNDApplication.getContext().getApplicationInfo().dataDir + File.separator + fileName;
        String isrc = "";
        try {
            MNDLog.d("MNDLOG_JAVA_MNDPROXY_GetRadioMgtSessionID", "fileFullPath = " + fileFullPath);
            File fl = new File(fileFullPath);
            if(fl.exists()) {
                FileInputStream fin = new FileInputStream(fl);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
                boolean bFound = false;
                String line = reader.readLine();
                while (line != null) {
                    Log.d(LOGTAG, fileFullPath + ": " + line);
                    if(line.contains("radiomgtsessionid=")) {
                       // replace removes every occurrence of the key in the line, not just a
                       // leading one.
                       line = line.replace("radiomgtsessionid=","");
                       bFound = true;
                       break;
                    }
                    line = reader.readLine();
                }
                reader.close();
                fin.close();
                if(!bFound)
                {
                    Log.d(LOGTAG, "Did not find sessionID in file. Setting to empty string");
                    line = "";
                }
                MNDLog.d("MNDLOG_JAVA_MNDPROXY_GetRadioMgtSessionID", fileFullPath + ": File 1st line content = "+ line);
                isrc = line;
            } else{
                MNDLog.d("MNDLOG_JAVA_MNDPROXY_GetRadioMgtSessionID", fileFullPath + ":  does not exist, returning empty string");
                isrc = "";
            }
        }catch (Exception ex) {
            MNDLog.d("MNDLOG_JAVA_MNDPROXY_GetRadioMgtSessionID", "Exception thrown");
            MNDLog.d("MNDLOG_JAVA_MNDPROXY_GetRadioMgtSessionID", ex.getMessage());
            isrc = "";
        }
        MNDLog.d("MNDLOG_JAVA_MNDPROXY_GetRadioMgtSessionID", fileFullPath + ": File content = "+ isrc);
        return isrc;
    }

    /**
     * Computes the previous run's uptime in seconds from preferences: stop minus start when the
     * stop is later, else heartbeat minus start when that is later, else -1. Example: start 60000
     * and stop 180000 give 120000 ms, returned as 120; a stop older than the start uses the
     * heartbeat. It also turns the service heartbeat on as a side effect.
     */
    private int getLastServiceUptime()
    {
        long nLastUptime = -1;
        SharedPreferences sp = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
        if (sp != null) {
            long nStart = sp.getLong("ServiceStartTime", 0);
            long nStopped = sp.getLong("ServiceStopTime", 0);
            long nHeartBeatTime = sp.getLong("HeartbeatTime", 0);

            //this test is a special condition check in case the service has crashed
            //and the stop time is older than the start (invalid) and use the heartbeat time
            Log.v("MNDLOG_JAVA_MNDPROXY", "[NWD-1639] Policypush_Tracking:MNDProxy:getLastServiceUptime calculated" +
                    " serviceStopTime: " + nStopped +
                    " serviceStartTime: " + nStart +
                    " heartbeatTime: " + nHeartBeatTime);
            if (nStopped > nStart && nStopped != 0 && nStart != 0) {
                nLastUptime = nStopped - nStart;
            } else if (nHeartBeatTime > nStart && nHeartBeatTime != 0 && nStart != 0) {
                nLastUptime = nHeartBeatTime - nStart;
            }
        }

        //Convert millisecond to second
        if( nLastUptime > -1 )
        {
            // Integer division truncates, e.g. 1999 ms becomes 1 s; -1 stays -1 because it skips
            // this step.
            nLastUptime /= 1000;
        }

        Log.v("MNDLOG_JAVA_MNDPROXY", "[NWD-1639] Policypush_Tracking:MNDProxy:getLastServiceUptime calculated lastServiceUptime: " + nLastUptime + " seconds");
        m_service.setHeartbeatTicking(true);
        return (int)nLastUptime;
    }

    /**
     * Samples the aggregate cpu line of /proc/stat twice, one second apart, and returns busy over
     * total time as a percentage. Busy is fields 1 to 3; total adds fields 4 to 8. Example: busy
     * 1500 of 9600, then 1550 of 9800, gives 100*50/200 = 25.0. An unreadable file returns -2.0; a
     * non-positive total delta or a missing cpu line returns 0.0.
     */
    private double getCpuUsageInPercentage()
    {
        MNDLog.d(LOGTAG, "[NWD-1760] getCpuUsageInPercentage() ENTER");
        double CpuUsageInPercentage = 0.0;
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            String load = reader.readLine();
            MNDLog.d(LOGTAG, "[NWD-1760] First aggregate /proc/stat measurement: '" + load + "'");
            if (load.contains("cpu")) {
                // Splitting on runs of whitespace collapses the spaces after cpu, so toks[0] is
                // the word cpu and the counters start at index 1.
                String[] toks = load.split("\\s+");
                long cpu1 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]);
                long total1 = Long.parseLong(toks[4]) + cpu1
                        + Long.parseLong(toks[5]) + Long.parseLong(toks[6]) + Long.parseLong(toks[7])
                        + Long.parseLong(toks[8]);

                // The per-core lines are only logged; seek(0) then lets the second sample reread
                // the file from its start.
                while ((load = reader.readLine()) != null)
                {
                    if (load.contains("cpu")) {
                        MNDLog.d(LOGTAG, "[NWD-1760] " + load);
                    }
                }

                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.getMessage();
                }
                reader.seek(0);
                load = reader.readLine();
                MNDLog.d(LOGTAG, "[NWD-1760] Second aggregate /proc/stat measurement: '" + load + "'");
                if (load.contains("cpu")) {
                    String[] toks2 = load.split("\\s+");
                    long cpu2 = Long.parseLong(toks2[1]) + Long.parseLong(toks2[2]) + Long.parseLong(toks2[3]);
                    long total2 = Long.parseLong(toks2[4]) + cpu2
                            + Long.parseLong(toks2[5]) + Long.parseLong(toks2[6]) + Long.parseLong(toks2[7])
                            + Long.parseLong(toks2[8]);

                    while ((load = reader.readLine()) != null)
                    {
                        if (load.contains("cpu"))
                        {
                            MNDLog.d(LOGTAG, "[NWD-1760] " + load);
                        }
                    }

                    if ((total2 - total1) <= 0)
                    {
                        MNDLog.e(LOGTAG, "[NWD-1760] Negative value computed: return 0");
                    }
                    else
                    {
                        CpuUsageInPercentage = 100.0 * (cpu2 - cpu1) / (total2 - total1);
                    }
                } else {
                    MNDLog.e(LOGTAG, "[NWD-1760] Could not find second aggregate CPU measurement");
                }
                reader.close();
            }
            else
            {
                MNDLog.e(LOGTAG, "[NWD-1760] Could not find first aggregate CPU measurement");
                reader.close();
            }
        }
        catch (IOException ex)
        {
            MNDLog.e(LOGTAG, "[NWD-3971] Android O: Could not access /proc/stat file: " + ex.getMessage());
            CpuUsageInPercentage = -2.0; //[NWD-3971] Android O: a value < 0 marks that /proc/stat could not be read
        }

        // Truncate to two decimal places
        if (CpuUsageInPercentage >= 1.0){
            // Truncation, not rounding, to two decimals: 33.3333 becomes 33.33; values under 1.0,
            // including -2.0 and 0.0, are left as they are.
            CpuUsageInPercentage = (int)(100*CpuUsageInPercentage)/100.0;
        }

        MNDLog.v(LOGTAG, "getCpuUsageInPercentage, returning CpuUsageInPercentage: " + CpuUsageInPercentage);
        return CpuUsageInPercentage;
    }


    /**
     * On API 16 and above both sizes come from ActivityManager.MemoryInfo in bytes and are divided
     * by 1024 to KB, e.g. 2,147,483,648 becomes 2,097,152. Below that, total memory is the number
     * on the first /proc/meminfo line, e.g. MemTotal: 2048000 kB split on spaces and colons gives
     * 2048000, and available memory still comes from MemoryInfo. A read failure leaves the fields
     * at 0.
     */
    private MemorySize getMemorySize()
    {
        MemorySize memSize = new MemorySize();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Get memory info from Android API, default to org techniques if not available
            ActivityManager actManager = (ActivityManager)m_context.getSystemService(Context.ACTIVITY_SERVICE);

            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);

            memSize.totalMemory = memInfo.totalMem;
            memSize.availableMemory = memInfo.availMem;

            memSize.availableMemory /= 1024;
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "getMemorySize Android API, availableMemory: " + memInfo.availMem);
            memSize.totalMemory /= 1024;
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "getMemorySize Android API, totalMemory: " + memInfo.totalMem);
        }
        else {
            try {
                RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
                // Get the Number value from the first line
                memSize.totalMemory = Long.parseLong(reader.readLine().split("[ :]+")[1]);
                MNDLog.v("MNDLOG_JAVA_MNDPROXY", "getMemorySize, totalMemory: " + memSize.totalMemory);

                // Get available memory too
                {
                    ActivityManager actManager = (ActivityManager) m_context.getSystemService(Context.ACTIVITY_SERVICE);

                    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                    actManager.getMemoryInfo(memInfo);

                    memSize.availableMemory = memInfo.availMem;

                    memSize.availableMemory /= 1024;
                    MNDLog.v("MNDLOG_JAVA_MNDPROXY", "getMemorySize Android API, availableMemory: " + memInfo.availMem);
                }

                reader.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return memSize;
    }


    /**
     * Maps connected to 1 and not connected to 0 and forwards only changes; the first report
     * always passes because the stored state starts at -1. The state is saved even when the radio
     * policy engine does not exist yet, so PolicyEngineSettingsReady can replay it.
     */
    public void setPowerConnected(boolean isConnected)
    {
        int iFilter = (isConnected) ? 1:0;
        // ignore update if status is same as last saved status
        if (iFilter != m_iLastPowerConnectedState)
        {
            m_iLastPowerConnectedState = iFilter;     // save new status
            if (null != m_radioPolicyEngine)
            {
                m_radioPolicyEngine.setPowerConnnected(isConnected);
            }
        }
    }

    /**
     * Dereferences m_ApplicationAnalytics without a check, so it needs PolicyEngineSettingsReady
     * to have run.
     */
    public String getForegroundApp()
    {
        return m_ApplicationAnalytics.GetForegroundApp();
    }

    public TitanEngine getTitanEngine(){ return this.m_titanEngine;}

    /**
     * Static, so code without a proxy can read the version set by the last successful go(); empty
     * until then.
     */
    public static String getPolicyVersion()
    {
        return sPolicyVersion;
    }

    public static void setPolicyVersion(String policyID)
    {
        sPolicyVersion = policyID;
    }

    /**
     * Restart path taken ten seconds after a SIM reports LOADED: notifies the service messenger,
     * records this package and SIM_INSERTED as restart source and reason, flags a pending restart
     * and stops the service, the same sequence as ApplyAPIChanges.
     */
    private void restartForSimInterted()
    {
        Message msg = Message.obtain(null, MNDService.MSG_MND_RESTARTED, 0, 0);
        try {
            m_service.mMessenger.send(msg);
        } catch (RemoteException e) {
            MNDLog.v("MNDLOG_JAVA_MNDPROXY", "restartForSimInterted: Exception caught executing m_service.mMessenger.send()");
        }

        SharedPreferences prefsPriv = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefsPriv.edit();
        editor.putString("AppLastRestartSource", this.PackageName);
        editor.putString("AppLastRestartReason", "SIM_INSERTED");
        editor.commit();

        m_service.SetPendingServiceRestart();

        Intent serviceStopIntent = new Intent();
        serviceStopIntent.setComponent(new ComponentName(m_service.getPackageName(), "com.dallenia.mnd.MNDService"));
        serviceStopIntent.setAction("com.dallenia.mnd.MNDService");
        m_service.stopService(serviceStopIntent);
    }

    void PollDataUsageForApps()
    {
        if (m_ApplicationAnalytics == null)
            MNDLog.e(LOGTAG, "PollDataUsageForApps(), m_ApplicationAnalytics is null");
        else
            m_ApplicationAnalytics.PollAppInfoData();
    }

    void CacheDataUsageForApps()
    {
        if (m_ApplicationAnalytics == null)
            MNDLog.e(LOGTAG, "CacheDataUsageForApps(), m_ApplicationAnalytics is null");
        else
            m_ApplicationAnalytics.CacheAppInfoData();
    }

    /**
     * Created in the constructor, so it runs on the looper of the thread that built the proxy. It
     * dispatches delayed self-messages by code and, for code 0, an Intent in msg.obj by its
     * action.
     */
    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Re-enters PolicyFileUpdated, which either posts this message again in 5 s or
                // performs the restart.
                case HANDLE_POLICY_UPDATE: // policy file location updated
                    PolicyFileUpdated();
                    break;
                case MSG_SIM_INSERTED: // second stage of SIM inserted
                    restartForSimInterted();
                    break;
                case PROMPT_GLS_ALERT: // check and schedule GLS alert
                    CheckAndScheduleGLSAlert();
                    break;
                // removeMessages drops other queued user-present messages, so several unlocks
                // within the one-second delay lead to a single alert check.
                case MSG_ACTION_USER_PRESENT_DELAYED: // user present
                {
                    removeMessages(MSG_ACTION_USER_PRESENT_DELAYED);
                    MNDLog.i("MNDLOG_JAVA_MNDPROXY", "HandleMessage: ACTION_USER_PRESENT");
                    CheckAndScheduleGLSAlert();
                    break;
                }
                //****************************************************************************//
                case ANALYTICS_ONDEMAND_TIMER: // delayed analytics timer expiry
                    // Each expiry notifies and re-posts, so the timer repeats until removeMessages
                    // cancels it in the mobility listener or SimulatedMobility; the interval is
                    // reread from policy each time.
                    SendOnDemandAnalyticsTimerNotification("report_analytics");
                    int nPollIntervalMSecs = (m_policysettingseng.m_iRxTxPollWhenRoamingInterval * 1000);
                    MNDLog.d("MNDLOG_JAVA_MNDPROXY", "[NWD-566] Re-Posting ANALYTICS_ONDEMAND_TIMER set to " + nPollIntervalMSecs + " milliseconds.");
                    m_handler.sendEmptyMessageDelayed(ANALYTICS_ONDEMAND_TIMER, nPollIntervalMSecs);
                    break;
                //****************************************************************************//

                //****************************************************************************//
                //A broadcast intent forwarded to the handler
                case 0:
                    // Code 0 is a forwarded broadcast Intent; after the analytics check below, at
                    // most one action branch applies.
                    Intent intent = (Intent) msg.obj;
                    String intentAction = intent.getAction();
                    String strPackageName = (m_service != null) ? m_service.getPackageName() : "";

                    //Any Network Layer 2  or 3 events should result in generating analytics event.
                    if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")
                            || intentAction.equals("android.net.wifi.STATE_CHANGE")
                            || intentAction.equals("android.net.wifi.WIFI_STATE_CHANGED")
                            || intentAction.equals("android.net.wifi.supplicant.STATE_CHANGE")) {
                        if (m_ApplicationAnalytics != null)           //Ensure it is instantiated first.
                        {
                            Message msgforanalytics = Message.obtain(null, ApplicationAnalytics.SAL_DATA_EVENT);
                            msgforanalytics.obj = intent.clone();
                            msgforanalytics.arg1 = ApplicationAnalytics.SAL_EVENT_CONNECTIVITY_CHANGE_NOTIFY;
                            m_ApplicationAnalytics.UpdateSALEvents(msgforanalytics);
                        }
                    }

                    // SIM LOADED starts, or restarts, a ten-second timer, so several LOADED events
                    // in a row lead to one restart. Missing extras end handling, and during device
                    // setup the event is ignored.
                    if (intent.getAction().equals("android.intent.action.SIM_STATE_CHANGED")) {
                        MNDLog.v("MNDLOG_JAVA_PROXY", "SIM_STATE_CHANGED");
                        Bundle bundle = intent.getExtras();
                        if (bundle == null) {
                            break;
                        }

                        String ss = bundle.getString("ss");
                        MNDLog.v("MNDLOG_JAVA_PROXY", "[NWD_1186][NWD_2439][NWD_3570] SIM STATE IS: " + ss);
                        if (ss.equals("LOADED")) //When SIM is loaded, start a delayed timer
                        {
                            //Do not process the notification if we have detected OOBE. 
                            if (ApplicationMonitor.isSetupProcessRunning(m_context) == false) {
                                if (this.hasMessages(MSG_SIM_INSERTED) == true) {
                                    //Another sim inserted before the timer expired. Resetting timer.
                                    MNDLog.v("MNDLOG_JAVA_PROXY", "[NWD_1186][NWD_2439][NWD_3570] removed existing MSG_SIM_INSERTED message");
                                    this.removeMessages(MSG_SIM_INSERTED);
                                }

                                MNDLog.v("MNDLOG_JAVA_PROXY", "[NWD_1186][NWD_2439][NWD_3570] sending MSG_SIM_INSERTED with 10 second delay");
                                sendEmptyMessageDelayed(MSG_SIM_INSERTED, 10000);
                            } else {
                                MNDLog.v("MNDLOG_JAVA_PROXY", "[NWD_1186][NWD_2439][NWD_3570] Ignored SIM state due to OOBE detected");
                            }
                        }
                    } else if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                        // Provider changes refresh the location state, which can reset the alert
                        // counters.
                        CheckLocationProvidersChanged();
                    } else if (intent.getAction().equals("dallenia.mnd.action.EULA_DISMISSED")) {
                        MNDLog.v(LOGTAG, "[NWD-4614] dallenia.mnd.action.EULA_DISMISSED received: intent = " + intent.getExtras());
                        int selection = intent.getIntExtra("eula_selection", -1);
                        if (selection == 1) // ACTION_EULA_ACCEPT
                        {
                            CheckAndScheduleGLSAlert();
                        }
                    } else if (intent.getAction().equals("dallenia.mnd.action.GLSALERT_DISMISSED")) {
                        // On alert dismissal the reminder count is reloaded, the dismissal time is
                        // stored as now, the choice is mapped for the UI (none -1 to 3, 0 to 1, 1
                        // to 2, 2 to 4), and the alert is re-evaluated, scheduling the next
                        // reminder from the new time.
                        SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
                        m_nGLSAlertCount = prefs.getInt("GLSReminderCount", 0);
                        SharedPreferences.Editor editor = prefs.edit();

                        // Wall-clock ms from Time, the same call CheckAndScheduleGLSAlert uses for
                        // now, so its delay arithmetic compares like values.
                        Time now = new Time();
                        now.setToNow();
                        long lNow = now.toMillis(true);
                        m_lLastGLSAlertTime = lNow;
                        editor.putLong("LastGLSAlertTime", lNow);
                        editor.commit();

                        int selection = intent.getIntExtra("gls_alert_selection", -1);
                        //Fill the processing data in the response
                        CSEvent AUKEvent = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);	//Create a Response Message from the MNDUIMonitor module
                        AUKEvent.SetFromJava();
                        AUKEvent.SetModule("MNDUIMonitor");
                        AUKEvent.SetCommand("GLSAlert");
                        AUKEvent.SetSourcingModule("MNDUIMonitor");
                        AUKEvent.SetOriginalModule("MNDUIMonitor");

                        if (selection == -1) {
                            MNDLog.i("MNDLOG_JAVA_MNDPROXY", "GLSALERT_PROMPT_DISMISSED");
                            AUKEvent.SetInt("ButtonSelected", 3);
                        } else if (selection == 0) {
                            MNDLog.i("MNDLOG_JAVA_MNDPROXY", "GLSALERT_PROMPT_SETTINGS");
                            AUKEvent.SetInt("ButtonSelected", 1);
                        } else if (selection == 1) {
                            MNDLog.i("MNDLOG_JAVA_MNDPROXY", "GLSALERT_PROMPT_DELAYED");
                            AUKEvent.SetInt("ButtonSelected", 2);
                        } else if (selection == 2) {
                            MNDLog.i("MNDLOG_JAVA_MNDPROXY", "GLSALERT_PROMPT_NEVER");
                            AUKEvent.SetInt("ButtonSelected", 4);
                        }

                        // Send Message to UI
                        m_uieng.SendAMessage(AUKEvent);

                        CheckAndScheduleGLSAlert();
                    } else if (intent.getAction().equals(Intent.ACTION_DATE_CHANGED)) {
                        MNDLog.i("MNDLOG_JAVA_MNDPROXY", "HandleMessage: ACTION_DATE_CHANGED");
                        CheckAndScheduleGLSAlert();
                    } else if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
                        MNDLog.i("MNDLOG_JAVA_MNDPROXY", "HandleMessage: ACTION_TIME_CHANGED");
                        CheckAndScheduleGLSAlert();
                    } else if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                        MNDLog.i("MNDLOG_JAVA_MNDPROXY", "HandleMessage: ACTION_TIMEZONE_CHANGED");
                        CheckAndScheduleGLSAlert();
                    } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                        // Unlock triggers an immediate analytics upload attempt and defers the
                        // alert check by one second.
                        if (m_titanEngine != null) {
                            MNDLog.i(LOGTAG, "[NWD-2475] USER_PRESENT: Attempt to upload analytics");
                            m_titanEngine.UploadDataToServer();
                        } else {
                            MNDLog.i(LOGTAG, "[NWD_426] m_titanEngine is null");
                        }
                        //Process the user present message after a short delay
                        sendEmptyMessageDelayed(MSG_ACTION_USER_PRESENT_DELAYED, 1000);
                    } else if (intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
                        MNDLog.i("MNDLOG_JAVA_MNDPROXY", "HandleMessage: ACTION_AIRPLANE_MODE_CHANGED");
                        Boolean bAirplaneMode = intent.getBooleanExtra("state", false);
                        MNDLog.i("MNDLOG_JAVA_MNDPROXY", "bAirplaneMode = " + bAirplaneMode);
                        // Leaving airplane mode re-runs the phone number check and clears the
                        // hotspot database when it changed; entering airplane mode does nothing
                        // here.
                        if (!bAirplaneMode)
                        {
                            if (CheckMDNNAIChanged())
                            {
                                ((WiFiEngine)m_wifieng).ClearHotspotDatabase();
                            }
                        }
                    } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                        MNDLog.i("MNDLOG_JAVA_MNDPROXY", "HandleMessage: ACTION_SCREEN_ON");
                    }
                    else if (intent.getAction().equals("com.dallenia.netwise.REQUEST_QUERY_ANALYTICS_USAGE_DATA")) {
                        MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:HandleMessage: com.dallenia.netwise.REQUEST_QUERY_ANALYTICS_USAGE_DATA");
                        Boolean bwifiUsage = intent.getBooleanExtra("com.dallenia.netwise.extra.WIFI_DATA_USAGE_REQUESTED", false);
                        Boolean bwwanUsage = intent.getBooleanExtra("com.dallenia.netwise.extra.WWAN_DATA_USAGE_REQUESTED", false);

                        // The Wi-Fi total is queried with argument 2 and the WWAN total with 3,
                        // over all records, narrowed to long; nothing is broadcast when neither
                        // was requested or the usage database is absent.
                        if (m_DBDataUsage != null) {
                            Intent Intent_AcknowlegeQueryDataUsageRequest = new Intent();
                            Intent_AcknowlegeQueryDataUsageRequest.setAction("com.dallenia.netwise.ACKNOWLEDGE_QUERY_ANALYTICS_USAGE_DATA");
                            if (bwifiUsage)
                                Intent_AcknowlegeQueryDataUsageRequest.putExtra("com.dallenia.netwise.extra.WIFI_DATA_USAGE", (long) m_DBDataUsage.GetAccumulatedData(MNDDBDataUsage.ReportGenerationMode.ALL_RECORDS, null, 2));
                            if (bwwanUsage)
                                Intent_AcknowlegeQueryDataUsageRequest.putExtra("com.dallenia.netwise.extra.WWAN_DATA_USAGE", (long) m_DBDataUsage.GetAccumulatedData(MNDDBDataUsage.ReportGenerationMode.ALL_RECORDS, null, 3));
                            if (bwifiUsage || bwwanUsage)
                                UtilityFuncs.SendBroadcast(m_service, Intent_AcknowlegeQueryDataUsageRequest);
                        }
                    } else if (intent.getAction().equals("com.dallenia.netwise.REQUEST_DELETE_ANALYTICS_USAGE_DATA")) {
                        MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:HandleMessage: com.dallenia.netwise.REQUEST_DELETE_ANALYTICS_USAGE_DATA");
                        if (m_DBDataUsage != null) {
                            Intent Intent_AcknowlegeDeleteDataUsageRequest = new Intent();
                            Intent_AcknowlegeDeleteDataUsageRequest.setAction("com.dallenia.netwise.ACKNOWLEDGE_DELETE_ANALYTICS_USAGE_DATA");
                            m_DBDataUsage.RemoveAllRecords();
                            UtilityFuncs.SendBroadcast(m_service, Intent_AcknowlegeDeleteDataUsageRequest);
                        }
                    } else if (intent.getAction().equals("com.dallenia.mnd.action.STOP_ANALYTICS")) {
                        // Analytics and QoS start and stop send a command event through the UI
                        // engine and then store the choice in PolicyOverrides, which StartMND
                        // receives on the next start.
                        CSEvent AUKEvent = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                        AUKEvent.SetFromJava();
                        AUKEvent.SetModule("MNDUIMonitor");
                        AUKEvent.SetCommand("StopAnalytics");
                        AUKEvent.SetSourcingModule("MNDUIMonitor");
                        AUKEvent.SetOriginalModule("MNDUIMonitor");

                        // Send Message to UI
                        m_uieng.SendAMessage(AUKEvent);
                        PolicyOverrides.GetInstance().setAnalytics(false);
                    } else if (intent.getAction().equals("com.dallenia.mnd.action.START_ANALYTICS")) {
                        CSEvent AUKEvent = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                        AUKEvent.SetFromJava();
                        AUKEvent.SetModule("MNDUIMonitor");
                        AUKEvent.SetCommand("StartAnalytics");
                        AUKEvent.SetSourcingModule("MNDUIMonitor");
                        AUKEvent.SetOriginalModule("MNDUIMonitor");

                        // Send Message to UI
                        m_uieng.SendAMessage(AUKEvent);
                        PolicyOverrides.GetInstance().setAnalytics(true);
                    } else if (intent.getAction().equals("com.dallenia.mnd.action.STOP_QOS")) {
                        CSEvent QoSEvent = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                        QoSEvent.SetFromJava();
                        QoSEvent.SetModule("smwifi");
                        QoSEvent.SetCommand("StopQoS");
                        QoSEvent.SetSourcingModule("smwifi");
                        QoSEvent.SetOriginalModule("smwifi");

                        // Send Message to UI
                        m_uieng.SendAMessage(QoSEvent);
                        PolicyOverrides.GetInstance().setQoS(false);
                    } else if (intent.getAction().equals("com.dallenia.mnd.action.START_QOS")) {
                        CSEvent QoSEvent = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                        QoSEvent.SetFromJava();
                        QoSEvent.SetModule("smwifi");
                        QoSEvent.SetCommand("StartQoS");
                        QoSEvent.SetSourcingModule("smwifi");
                        QoSEvent.SetOriginalModule("smwifi");

                        // Send Message to UI
                        m_uieng.SendAMessage(QoSEvent);
                        PolicyOverrides.GetInstance().setQoS(true);
                    } else if (intent.getAction().equals("com.dallenia.mnd.action.SHUTDOWN_CM")) {
                        // Suspend and resume actions store the override at once; unless
                        // set_pending is true the service restarts through ApplyAPIChanges,
                        // otherwise the override waits for APPLY_PENDING_CHANGES or another
                        // restart.
                        PolicyOverrides.GetInstance().setCMSuspended(true);

                        if (!intent.getBooleanExtra("set_pending", false)) {
                            ApplyAPIChanges("com.dallenia.mnd.action.SHUTDOWN_CM");
                        }
                    } else if (intent.getAction().equals("com.dallenia.mnd.action.RESUME_CM")) {
                        PolicyOverrides.GetInstance().setCMSuspended(false);

                        if (!intent.getBooleanExtra("set_pending", false)) {
                            ApplyAPIChanges("com.dallenia.mnd.action.RESUME_CM");
                        }
                    } else if (intent.getAction().equals("com.dallenia.mnd.action.SHUTDOWN_RM")) {
                        PolicyOverrides.GetInstance().setRMSuspended(true);

                        if (!intent.getBooleanExtra("set_pending", false)) {
                            ApplyAPIChanges("com.dallenia.mnd.action.SHUTDOWN_RM");
                        }
                    } else if (intent.getAction().equals("com.dallenia.mnd.action.RESUME_RM")) {
                        PolicyOverrides.GetInstance().setRMSuspended(false);

                        if (!intent.getBooleanExtra("set_pending", false)) {
                            ApplyAPIChanges("com.dallenia.mnd.action.RESUME_RM");
                        }
                    } else if (intent.getAction().equals("com.dallenia.mnd.action.APPLY_PENDING_CHANGES")) {
                        ApplyAPIChanges("com.dallenia.mnd.action.APPLY_PENDING_CHANGES");
                    } else if (intent.getAction().equals("com.dallenia.mnd.action.POST_WIFI_CREDENTIALS")) {
                        if(SMSIMNDApplication.getFlavor().isFlavorComcastOEM()) {
                            MNDLog.w("MNDLOG_JAVA_MNDPROXY", "HandleMessage: com.dallenia.mnd.action.POST_WIFI_CREDENTIALS");
                            MNDLog.w("MNDLOG_JAVA_MNDPROXY", "For COMCAST_OEM (Modesto), Wi-Fi Credentials should only be provisioned via P2M WiFiConfiguration plugin");
                        }
                        else {
                            HandleActionPostWiFiCredentials(intent.getStringExtra("uid"),
                                intent.getStringExtra("pid"),
                                intent.getStringExtra("base64_user_pfx"),
                                intent.getStringExtra("base64_user_pfx_pid"));
                        }
                        Context context = SMSIMNDApplication.getContext();
                        String sCustomer = context.getString(ResourceMap.GetID("R.string.smsi_mnd_customer"));
                        if (sCustomer.contentEquals("COMCAST_OEM")) {
                            MNDLog.w("MNDLOG_JAVA_MNDPROXY", "HandleMessage: com.dallenia.mnd.action.POST_WIFI_CREDENTIALS");
                            MNDLog.w("MNDLOG_JAVA_MNDPROXY", "For COMCAST_OEM (Modesto), Wi-Fi Credentials should only be provisioned via P2M WiFiConfiguration plugin");
                        } else {
                            MNDLog.i("MNDLOG_JAVA_MNDPROXY", "[NWD_3614] HandleMessage: Allowing POST_WIFI_CREDENTIALS");
                            HandleActionPostWiFiCredentials(intent.getStringExtra("uid"),
                                    intent.getStringExtra("pid"),
                                    intent.getStringExtra("base64_user_pfx"),
                                    intent.getStringExtra("base64_user_pfx_pid"));
                        }
                    } else if (intent.getAction().equals("dallenia.mnd.action.FOREGROUND_STATE_CHANGED")) {
                        String sPackageName = intent.getStringExtra("com.dallenia.mnd.PACKAGE_NAME");
                        MNDLog.i("MNDLOG_JAVA_MNDPROXY", "[ApplicationAnalytics]HandleMessage: ACTION_FOREGROUND_STATE_CHANGED . sPackageName is " + sPackageName);
                        if (m_ApplicationAnalytics != null)
                            m_ApplicationAnalytics.UpdateForegroundApp(sPackageName);
                    } else if (intent.getAction().equals("com.dallenia.netwise.SERVICE_STATE_CHANGED")) {
                        MNDLog.i("MNDLOG_JAVA_MNDPROXY", "[NWD_655] HandleMessage: com.dallenia.netwise.SERVICE_STATE_CHANGED");
                        {
                            if (m_ApplicationAnalytics != null) {
                                // -999 marks an absent extra, distinct from the 99 default used
                                // when reading a present one; the event is queued only when the
                                // WWAN engine exists.
                                int nNetworkTypeFamily = -999;
                                if (intent.hasExtra("com.dallenia.netwise.extra.NETWORK_TYPE_FAMILY"))
                                    nNetworkTypeFamily = intent.getIntExtra("com.dallenia.netwise.extra.NETWORK_TYPE_FAMILY", 99);
                                int nLastNetworkTypeFamily = -999;
                                if (intent.hasExtra("com.dallenia.netwise.extra.PREV_NETWORK_TYPE_FAMILY"))
                                    nLastNetworkTypeFamily = intent.getIntExtra("com.dallenia.netwise.extra.PREV_NETWORK_TYPE_FAMILY", 99);

                                {
                                    MNDLog.i("MNDLOG_JAVA_MNDPROXY", "[NWD_655] HandleMessage: com.dallenia.netwise.SERVICE_STATE_CHANGED. Service Type Changing from <LastNetworkTypeFamily>:" + nLastNetworkTypeFamily + ", to <NetworkTypeFamily>:" + nNetworkTypeFamily);
                                    if (m_wwaneng != null)
                                    {
                                        Message msgforanalytics = Message.obtain(null, ApplicationAnalytics.SAL_DATA_EVENT);
                                        msgforanalytics.obj = intent.clone();
                                        msgforanalytics.arg1 = ApplicationAnalytics.SAL_EVENT_WWAN_SERVICE_STATE_CHANGE_NOTIFY;
                                        m_ApplicationAnalytics.UpdateSALEvents(msgforanalytics);
                                    }
                                }
                            } else
                                MNDLog.i("MNDLOG_JAVA_MNDPROXY", "[NWD_655] HandleMessage: Skipping com.dallenia.netwise.SERVICE_STATE_CHANGED as m_ApplicationAnalytics is null");
                        }
                    }
                    //A log trace level change re-reads the setup XML
                    else if (intent.getAction().equals("com.dallenia.mnd.action.OVERRIDE_LOG_TRACE_LEVEL")) {
                        // A log trace level override re-reads setup under the same lock and starts
                        // or stops logging to match.
                        SetupXMLFileUpdated();    //Determine if its necessary to restart the log utility.
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
