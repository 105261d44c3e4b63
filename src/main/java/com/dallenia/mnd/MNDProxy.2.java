package com.dallenia.mnd;
import android.content.Context;
import android.location.Location;
import android.os.Environment;
import android.os.FileObserver;
import android.widget.Toast;
import com.dallenia.analytics.ApplicationAnalytics;
import com.dallenia.mobility.MobilityListener;
import com.dallenia.mobility.MobilityManager;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.db.MNDDBDataUsage;
import com.dallenia.nwd.db.MNDDBNetworks;
import com.dallenia.nwd.db.MNDDBUpgradeManager;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.ISMEventEngine;
import java.io.File;

public class MNDProxy 
{
	static Boolean m_bLibsLoadedFromApplicationRoot = false;
	
	final public String POLICY_DATA_LOCAL_TMP_MND_DIRECTORY = "/data/local/tmp/";
	
	private long rcvd_cnt = 0; 
	private boolean m_bPolicyApplied = false;
	private int m_iLastPowerConnectedState = -1;
	
    private StringBuilder m_result = new StringBuilder();
	private MNDService m_service = null;
	private Context m_context = null;
	private BlacklistEngine m_blacklistEngine = null;
	private TitanEngine  m_titanEngine = null;
	
	private MNDDBNetworks m_DBNetworks = null;
	private MNDDBDataUsage m_DBDataUsage = null;
	private MNDDBUpgradeManager m_DBUpgradeManager = null;
	
	public String PackageName = null;
	SMSIMNDDebug m_SMSIMNDDebug = null;

	ISMEventEngine m_wwaneng = null;
	ISMEventEngine m_wifieng = null;
	ISMEventEngine m_wimaxeng = null;
	PolicySettingsEngine m_policysettingseng = null;
	DataRateStateManager m_DataRateStateManager = null;
	RadioPolicyEngine m_radioPolicyEngine = null;
	WiFiPromotionPolicyEngine m_wifiPromotionPolicyEngine = null;
	DataDownloadPolicyEngine m_dataDownloadPolicyEngine = null;
	DataUsagePolicyEngine m_datausagePolicyEngine = null;
	IFRPolicyEngine m_ifrPolicyEngine = null;
	QoSMetricEngine m_QoSMetricEngine = null;
	PolicyFileObserver m_policy_file_observer = null;
	PolicyFileObserver m_policy_file_observer_policy = null;
	PolicyFileObserver m_policy_file_observer_download = null;
	MNDFileObserver m_mnd_file_observer_download = null;
	ApplicationMonitor m_app_mon = null;
	Object  m_PolicyFileUpdateLock = new Object();
	private Boolean m_bMobilitySimulationStarted = false;
	int m_lastMobilitySimulationMode = -1;
	private Boolean m_bRoamingSimulationStarted = false;
	int m_nRoamingSimulationStateCount = 1;
	int m_lastRoamingSimulationMode = -1;
	WiFiProximityManager m_wifiProximityManager = null;
	private final String ACTION_MOBILITY_STATE_CHANGED = "com.dallenia.mnd.MOBILITY_STATE_CHANGED";
	
	//Location
	private LocationMobilityManager m_locationMobilityManager = null;
	private LocationEventManager m_locationEventManager = null;

	//Provisioning credentials
	private NetWiseCredentialProvider m_credentialProvider = null;
	
	//Application Analytics
    private ApplicationAnalytics m_ApplicationAnalytics = null;

	LocationMobilityManager.LocationMobilityListener m_LocationMobilityListener = new LocationMobilityManager.LocationMobilityListener()
	{
		@Override
		void MobilityStateChanged(NetWiseConstants.MobilityState mobilityState,Location loc)
		{
			//activate mobility mode. if there is simulation going on, mobility change will be ignored.
			if(m_bMobilitySimulationStarted == false)
			{
				if(m_radioPolicyEngine != null)
					m_radioPolicyEngine.MobilityStateChanged(mobilityState,loc);
				if(m_wifiPromotionPolicyEngine != null)
					m_wifiPromotionPolicyEngine.MobilityStateChanged(mobilityState,loc);
				if(m_wifiProximityManager != null)
					m_wifiProximityManager.MobilityStateChanged(mobilityState, loc);
				WiFiEngine wifiengine = (WiFiEngine) m_wifieng;
				if (wifiengine != null)
				{
					wifiengine.MobilityStateChanged(mobilityState, loc);
				}
			}
		}
		@Override
		void LocationChanged (Location loc)
		{
			if(m_wifiProximityManager != null)
				m_wifiProximityManager.LocationChanged(loc);
		}
	};
	
	private MobilityManager m_MobilityManager = null;
	
	MobilityListener m_MobilityListener = new MobilityListener(){
		
		@Override
		public void MobilityStateChanged(NetWiseConstants.MobilityState mobilityState) {
			// Pass to titan engine
			
			if(m_bMobilitySimulationStarted == false)
            {
	
				if(m_titanEngine != null)
					m_titanEngine.SetMobilityState(mobilityState);
				
				// 400: on-demand analytics timer message
				if (mobilityState == NetWiseConstants.MobilityState.MOBILE) {
					if (!m_handler.hasMessages (400)) {
						if (m_policysettingseng != null) {
							if (m_policysettingseng.m_bEnableRxTxLogTimerWhenMobile) {
								int log_interval = m_policysettingseng.m_iRxTxPollWhenRoamingInterval * 1000;
								MNDLog.d ("MNDLOG_JAVA_MNDPROXY", "[NWD-566] [MOBILE] Posting ANALYTICS_ONDEMAND_TIMER set to " +
										log_interval +
										" milliseconds.");
								m_handler.sendEmptyMessageDelayed (400, log_interval);
								SendOnDemandAnalyticsTimerNotification ("start");
							} else {
								MNDLog.d ("MNDLOG_JAVA_MNDPROXY", "[NWD-566] [MOBILE] More frequent RxTx logging timer when mobile is DISABLED in policy.");
							}
						}
					}				
				} else {
					if (m_handler.hasMessages (400)) {
						MNDLog.d ("MNDLOG_JAVA_MNDPROXY", "[NWD-566] [UNKNOWN/STATIONARY] Removing ANALYTICS_ONDEMAND_TIMER.");
						m_handler.removeMessages (400);
						SendOnDemandAnalyticsTimerNotification ("stop");
					}				
				}
            }

			sendMobilityStateBroadcast(mobilityState);
			
			// Toast Message for debugging
			m_service.ToastMessage (("Mobility:" + mobilityState.name()), Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
			
			//activate mobility mode. if there is simulation going on, mobility change will be ignored.
			if(m_bMobilitySimulationStarted == false)
            {
				if(m_radioPolicyEngine != null)
					m_radioPolicyEngine.MobilityStateChanged(mobilityState, null);
				if(m_wifiPromotionPolicyEngine != null)
					m_wifiPromotionPolicyEngine.MobilityStateChanged(mobilityState, null);
				if(m_wifiProximityManager != null)
					m_wifiProximityManager.MobilityStateChanged(mobilityState, null);
				WiFiEngine wifiengine = (WiFiEngine) m_wifieng;
				if (wifiengine != null)
				{
					wifiengine.MobilityStateChanged(mobilityState, null);
				}
            }
		}
	};

	String sCustomerPolicyVersion = "";
	String sCustomerName = "";
	//receive messages from libs
	protected MessageHandler m_handler = null;

	// Google location service alert tracking
	private long m_lLastGLSAlertTime = 0;
	private int m_nGLSAlertCount = 0;
	private String m_sICCID = "";
	private String m_sIMSI = "";
	private String m_sUID = "";
	private String m_sCarrierName = "";
	GoogleLocationServiceState m_GLSState = GoogleLocationServiceState.UNKNOWN;
	boolean m_bLocationServiceDisabled = false;
	boolean bPolicyPushed = false;

	public MNDProxy(MNDService service, Context context)
	{
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing MNDProxy CTR");
		m_service = service;
		PackageName = m_service.getPackageName();
		
		m_context = SMSIMNDApplication.getContext();
		
		if (m_context == null)
			MNDLog.e("MNDLOG_JAVA_MNDPROXY", "Executing MNDProxy CTR. m_context==null. ??????");
				
		m_handler = new MessageHandler();
		
		m_credentialProvider = new NetWiseCredentialProvider(m_service, service.m_UncaughtExceptionHandler);

		// start listening to file events.
		File files_dir = m_service.getFilesDir();

		MNDLog.v ("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking:MNDProxy:CTR Creating PolicyFileObserver for Directory " + 
				files_dir.toString());
		m_policy_file_observer = new PolicyFileObserver (files_dir.toString(), FileObserver.ALL_EVENTS, this, service, false);

		String policy_drop_dir = POLICY_DATA_LOCAL_TMP_MND_DIRECTORY + m_service.getPackageName();
		MNDLog.v ("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking:MNDProxy:CTR Creating PolicyFileObserver for Directory " + 
				policy_drop_dir);
		m_policy_file_observer_policy = new PolicyFileObserver (policy_drop_dir, FileObserver.ALL_EVENTS, this, service, false);

		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

		MNDLog.v ("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking:MNDProxy:CTR  Creating PolicyFileObserver for download Directory "+ downloads.toString());
		m_policy_file_observer_download = new PolicyFileObserver (downloads.toString(), FileObserver.ALL_EVENTS, this, service, true);
		m_mnd_file_observer_download = new MNDFileObserver("Setup.xml", downloads.toString(), FileObserver.ALL_EVENTS, this, service);

		SystemActionListener.getInstance().registerHandler(m_handler, 0);
	}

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
				String dropfile = SMSIMNDApplication.getContext().getApplicationInfo().dataDir;
        		dropfile = dropfile+"/lib"+file+".so";
	    		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "LoadSystemLibrary_Tracking: Application loading(1) "+dropfile);
	    		System.load(dropfile);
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
	
	public boolean IsPolicyApplied(){
		return m_bPolicyApplied;
	}
	public enum ToastMessageLevel
	{
		PRIORITY_CRITICAL(1), PRIORITY_DEBUG(2);

		private int level;
		ToastMessageLevel(int priority)
		{
			level = priority;
		}
		public int getLevel(){
			return level;
		}
	};

	private enum GoogleLocationServiceState
	{
		UNKNOWN,
		ENABLED,
		DISABLED
	}
}
