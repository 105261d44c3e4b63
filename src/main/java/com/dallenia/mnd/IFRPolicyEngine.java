/*
 * Decides whether mobile data should be switched off or back on while the device is roaming. It
 * classifies the current network as HOME or ROAMING and tracks screen state, the foreground app's
 * internet permission and a rolling mobile throughput rate. System intents, telephony callbacks
 * and byte-count polls update shared fields, and most of them then post CHECK_POLICY to m_handler,
 * whose EvaluatePolicy turns that state into an ENABLE or DISABLE action. Start must come first:
 * it schedules CHECK_POLICY_SETTINGS_READY, which polls until policy settings load, seeds the
 * state and registers for system broadcasts. The flags recording that the engine itself changed
 * mobile data are kept in shared preferences, so they survive restarts.
 */
package com.dallenia.mnd;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.ServiceState;
import android.text.format.Time;
import android.widget.Toast;

import com.dallenia.analytics.AnalyticsStatesTranslator;
import com.dallenia.analytics.WWANAnalytics;
import com.dallenia.mnd.IFRPolicySettings.HomeNetworkTuple;
import com.dallenia.mnd.MNDProxy.ToastMessageLevel;
import com.dallenia.mnd.WWANEngine.MobileDataState;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Public entry points mostly record state and post messages rather than act directly, so IFR state
 * updates and policy evaluation largely run from HandleMessage on m_handler's thread.
 */
public final class IFRPolicyEngine
{
	/*
	 * Message Handler Type Definitions
	 */
	public static final int CELL_LOCATION_CHANGED = 100;
	/**
	 * Message codes for m_handler; none of them is 0, because what 0 carries a broadcast Intent in
	 * msg.obj and is handled separately in HandleMessage.
	 */
	public static final int CHECK_POLICY_SETTINGS_READY = 101;
	public static final int CHECK_POLICY = 102;
	public static final int IFR_POLICY_SUSPENTION_END = 103;
	public static final int SCREEN_OFF_LOCATION_CHECK = 104;
	public static final int CHECK_MOBILE_DATA_DISABLE_DELAY = 105;
	public static final int IFR_STATE_CHANGED = 106;
	public static final int SERVICE_STATE_CHANGED = 107;

	/**
	 * Background poller that periodically asks for a cell location refresh while the screen is
	 * off; Start creates its thread and Stop only flags it to finish.
	 */
	private PolicyEngineStatusRunnable m_engineStatusRunnable = null;
	private Thread m_engineStatusRunnableThread = null;
	
	private MNDService m_MNDService = null;
	private MessageHandler m_handler = null;
	private PolicySettingsEngine m_policySettingsEngine = null;
	/**
	 * Gate checked by HandleMessage, UpdateNetworkState, UpdateIFRState and the other entry
	 * points; it starts true, so everything is ignored until Start, and
	 * CHECK_POLICY_SETTINGS_READY sets it back to true when there is no policy to run.
	 */
	private Boolean m_bStopped = true;
	
	/**
	 * Only the TYPE_MOBILE state is tracked; a change away from CONNECTED discards the throughput
	 * samples, so rates never span a disconnect.
	 */
	private State m_mobileNetworkState = State.UNKNOWN;
	private Time m_mobileNetworkStateTime = new Time();
	private Boolean m_bAirplane_Mode_Enabled = false;	
	
	// IFR Policy
	private IFRPolicyAction m_eLastIFRPolicyAction = IFRPolicyAction.NONE;
	/**
	 * Wall-clock time of the last recorded policy action, stamped by SetLastIFRPolicyAction.
	 */
	private Time m_lastIFRPolicyActionTime = new Time();
	/**
	 * Absolute time in milliseconds until which the policy counts as suspended; 0 means not
	 * suspended, and both Start and Stop reset it to 0.
	 */
	private long m_lIFRPolicy_SuspendUntil = 0;
	private Boolean m_bScreenOn = false;
	/**
	 * Mirrors the "MobileDataDisabledForIFR" preference; EvaluatePolicy only re-enables data the
	 * engine itself turned off, so this must stay in step with the stored value.
	 */
	private Boolean m_bNWDDisabledMobileData = false;
	/**
	 * Mirrors the "MobileDataEnabledForIFR" preference; Start uses it to restore
	 * m_eLastIFRPolicyAction after a restart.
	 */
	private Boolean m_bNWDEnabledMobileData = false;
	private IFRState m_IFRState = IFRState.UNKNOWN;
	/**
	 * Updated only when a complete throughput window is available; UNKNOWN blocks any DISABLE
	 * decision in EvaluatePolicy.
	 */
	private DataRateState m_eDataRateState = DataRateState.UNKNOWN;
	/**
	 * Cumulative byte counters keyed by sample time in milliseconds; two polls in the same
	 * millisecond overwrite each other.
	 */
	private Map<Long, Long> m_RxRecords = new HashMap<Long, Long>();
	private Map<Long, Long> m_TxRecords = new HashMap<Long, Long>();
	private long m_nLastRxRate = 0;
	private long m_nLastTxRate = 0;
	/**
	 * Both throughput values are replaced from the policy list when settings become ready; the
	 * duration is also the delay window length used by IsDisableMobileDataDelayed.
	 */
	private int m_nDataRateThreshold = 100;		// Default is 100kbps
	private int m_nDataRateThresholdDuration = 30;	// Default is 30 seconds
	/**
	 * When true, a DISABLE decision is held back for m_nDataRateThresholdDuration seconds; the
	 * deadline below is null while no delay window is open.
	 */
	private Boolean m_bDelayMobieDataDisablement = false;
	private Time m_DelayedDisableMobileDataTime = null;
	
	/**
	 * Home networks packed as "_" + mcc + mnc + "_" per entry, so a single contains() test matches
	 * a whole code; for example mcc "310" and mnc "260" give "_310260_".
	 */
	private String m_sIFRHomeNetworks = "";
	/**
	 * "NA" stands for the launcher or an app without internet permission; the permission flag
	 * below drives both ENABLE and DISABLE choices.
	 */
	private String m_sForegroundAppPackageName = "";
	private Boolean m_bForegroundAppHasInternetPermission = false;
	
	// Mobile Data State monitoring
	private MNDRadioManagementHelper m_WWANDataManager = null;

	// Special Broadcast Intents
	private final Intent IFRStateIntent = new Intent("dallenia.mnd.action.IFR_STATE_CHANGED");
	
	// Phone State Management
	private ServiceState m_serviceState = null;
	/**
	 * m_serviceState is the last ServiceState pushed in by UpdateServiceState and is the only
	 * source IsRoaming reads when roaming simulation is off.
	 */
	private BatteryStatus m_BatteryStatus;
	/**
	 * m_sCurrentNetworkMCCMNC is refreshed on each UpdateIFRState and compared with its previous
	 * value to decide whether analytics and a debug toast are told about a change.
	 */
	private String m_sCurrentNetworkMCCMNC = "";
	private String m_sSimulationNetworkMCCMNC = "";	
	/**
	 * While simulation mode is on, UpdateIFRState uses m_sSimulationNetworkMCCMNC instead of
	 * asking the telephony layer.
	 */
	private Boolean m_bSimulationMode = false;
    /**
     * Changed only by UpdateMobileDataState, and only while IFR is enabled in policy settings.
     */
    private MobileDataState m_MobileDataState = MobileDataState.UNKNOWN;

	private static List<String> homePackageNamesCache =  null;
	
	private WWANAnalytics m_Analytics = null;

	private int m_nRoamingSimulationMode = -1;		// -1 = Disabled, 1 = Roaming, any other value = Home

	/**
	 * NONE means no engine-made change is waiting; UpdateMobileDataState uses this to tell
	 * engine-caused data changes from user-caused ones, and the ordinal is reported to analytics.
	 */
	enum IFRPolicyAction 
	{
	    NONE,
	    ENABLE_MOBILE_DATA,
		DISABLE_MOBILE_DATA,
	}
	
	/**
	 * Internal enum for storing IFR state.
	 */
	public static enum IFRState {
		/**
		 * The ordinal is sent to analytics in UpdateIFRState, so reordering these values changes
		 * what is reported.
		 */
		UNKNOWN,
		HOME,
		ROAMING
	}
	
	/**
	 * Only the ordinal is reported, together with the IFR state in UpdateIFRState, so entries must
	 * not be reordered.
	 */
	public static enum IFRReason {
		UNKNOWN,
		NETWORK_ROAMING,
		MCCMNCChange,
	    	INVALID_MCCMNCChange_1_1,
		INVALID_MCCMNCChange_0_0,
		EMPTY_MCCMNCChange,
	    API_getNetworkOperatorAPI_FAILED
	}
	
	/**
	 * Its ordinal is passed to analytics in WWANRxTxBytesPolled.
	 */
	enum DataRateState{
		UNKNOWN,
		BELOW_THRESHOLD,
		ABOVE_THRESHOLD
	}
	
	/**
	 * Each pass through the loop either waits 10 seconds for policy settings or sleeps
	 * m_nSleepDurationSeconds and then checks whether the next update deadline has passed.
	 */
	public class PolicyEngineStatusRunnable implements Runnable
	{
		/**
		 * volatile so that SetFinished called on another thread is seen by the running loop.
		 */
		private volatile boolean m_finished = false;
		private IFRPolicyEngine m_engine = null;
		private Time m_timeNextCellLocationUpdate = new Time();
		private Time m_now = new Time();
		/**
		 * Defaults of a 10 second sleep and a 60 second update interval, so the screen-off
		 * location check fires about once every minute to 70 seconds.
		 */
		private int m_nSleepDurationSeconds = 10;
		private int m_nUpdateDurationSeconds = 60;
		
		public PolicyEngineStatusRunnable(IFRPolicyEngine engine) 
		{
			m_engine = engine;
		}
		
		public void SetFinished()
		{
			m_finished = true;
		}
		
		public void ClearFinished()
		{
			m_finished = false;
		}
		
		/**
		 * Both values are in seconds; they take effect at the loop's next sleep or deadline
		 * computation.
		 */
		public void SetParameters(int nSleepDelay, int nCheckDelay)
		{
			m_nSleepDurationSeconds = nSleepDelay;
			m_nUpdateDurationSeconds = nCheckDelay;
		}
		
		@Override
	    public void run()
		{
			Thread.currentThread().setName("IFR Policy Status Thread");
			MNDLog.v("MNDLOG_JAVA_IFR_POLICY_ENGINE_STATUS_THREAD", "THREAD ENTER");
			
			// The first location check is pushed one full update interval into the future rather
			// than fired at thread start.
			m_timeNextCellLocationUpdate.setToNow();
			long lNowMS = m_timeNextCellLocationUpdate.toMillis(false);
			lNowMS += (m_nUpdateDurationSeconds * 1000);
			m_timeNextCellLocationUpdate.set(lNowMS);
			
			while (m_finished == false) 
			{
				try 
				{					
					// Reads the outer engine's settings directly; until they are ready the loop
					// only idles.
					if (IFRPolicyEngine.this.m_policySettingsEngine.ArePolicySettingsReady() == true) 
					{
						Thread.sleep(m_nSleepDurationSeconds * 1000);
						
						// Request a cell location update periodically while the screen is off
						m_now.setToNow();
						
						// The deadline is moved forward from the current time, not from the old
						// deadline, so a late wakeup does not cause a burst of catch-up checks.
						if (m_now.after(m_timeNextCellLocationUpdate) == true)
						{
							m_timeNextCellLocationUpdate.setToNow();
							lNowMS = m_timeNextCellLocationUpdate.toMillis(false);
							lNowMS += (m_nUpdateDurationSeconds * 1000);
							m_timeNextCellLocationUpdate.set(lNowMS);
							
							// The request is handed to m_handler, so
							// CellLocation.requestLocationUpdate runs on the handler's thread;
							// removing pending copies first keeps at most one queued.
							if (m_engine.m_bScreenOn == false) 
							{
								m_engine.m_handler.removeMessages(SCREEN_OFF_LOCATION_CHECK);
								m_engine.m_handler.sendEmptyMessage(SCREEN_OFF_LOCATION_CHECK);
							}
						}
					}
					else 
					{
						// Fixed 10 second wait while settings are not ready, independent of
						// SetParameters.
						Thread.sleep(10 * 1000);	// 10 seconds
					}
				}
				catch (InterruptedException e) 
				{
					// An interrupt only ends the current sleep; the loop keeps running until
					// m_finished is set.
					e.printStackTrace();
				}
			}

			MNDLog.v("MNDLOG_JAVA_IFR_POLICY_ENGINE_STATUS_THREAD", "THREAD EXIT");
	    }
	}
	
	/**
	 * Builds the handler, battery tracker, status runnable and mobile-data helper, but starts
	 * nothing; Start does that.
	 */
	public IFRPolicyEngine(PolicySettingsEngine policySettingsEngine, MNDService service) 
	{
	      m_Analytics = WWANAnalytics.getInstance();
		  m_MNDService = service;	      
		  m_policySettingsEngine = policySettingsEngine;		  

	      // A Handler built with no arguments binds to the Looper of the constructing thread, so
	      // the engine must be created on a thread that has one.
	      m_handler = new MessageHandler();
	      m_BatteryStatus = new BatteryStatus();
	      
	      m_engineStatusRunnable = new PolicyEngineStatusRunnable(this);
	      
	      m_WWANDataManager = new MNDRadioManagementHelper();
	      // The helper reports and switches mobile data for IsMobileDataDisabled, EnableMobileData
	      // and DisableMobileData.
	      m_WWANDataManager.Initialize(m_MNDService, "WWAN");	      
	}

	/**
	 * Pending timed messages are dropped, so no delayed check fires after stopping;
	 * SERVICE_STATE_CHANGED is left queued but HandleMessage ignores it once m_bStopped is true.
	 */
	public void Stop() 
	{
		MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "Stop");
		
		SystemActionListener listener = SystemActionListener.getInstance();
		listener.unregisterHandler(m_handler);
		m_bStopped = true;
		// The status thread ends only after its current sleep returns, up to one sleep interval
		// later.
		m_engineStatusRunnable.SetFinished();

		m_handler.removeMessages(CELL_LOCATION_CHANGED);
		m_handler.removeMessages(CHECK_POLICY);
		m_handler.removeMessages(CHECK_POLICY_SETTINGS_READY);
		m_handler.removeMessages(CHECK_MOBILE_DATA_DISABLE_DELAY);
		m_handler.removeMessages(IFR_POLICY_SUSPENTION_END);
		m_handler.removeMessages(SCREEN_OFF_LOCATION_CHECK);
		m_handler.removeMessages(IFR_STATE_CHANGED);

		// Clears any suspension so a later Start begins without one.
		m_lIFRPolicy_SuspendUntil = 0L;
		m_mobileNetworkState = State.UNKNOWN;
	}
	
	/**
	 * Restores the persisted flags, schedules the settings-ready poll one second out and makes
	 * sure the status thread runs; the full setup happens later in CHECK_POLICY_SETTINGS_READY.
	 */
	public void Start() 
	{
		MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "Start");
		
		m_bStopped = false;
		
		// The same preferences file and keys are written by EvaluatePolicy and
		// UpdateMobileDataState.
		SharedPreferences prefs = m_MNDService.getSharedPreferences("netwise_preferences", MNDService.MODE_MULTI_PROCESS);
		
		m_lIFRPolicy_SuspendUntil = 0L;
		m_bNWDDisabledMobileData = prefs.getBoolean("MobileDataDisabledForIFR", false);
		m_bNWDEnabledMobileData = prefs.getBoolean("MobileDataEnabledForIFR", false);
		
		//Start in 1 second
		m_handler.sendEmptyMessageDelayed(CHECK_POLICY_SETTINGS_READY, 1 * 1000);

		// Cleared before the liveness test, so a thread that is still sleeping after an earlier
		// Stop carries on looping instead of exiting, and no second thread is started.
		m_engineStatusRunnable.ClearFinished();
		if ((m_engineStatusRunnableThread == null) || (m_engineStatusRunnableThread.isAlive() == false))
		{
			m_engineStatusRunnableThread = new Thread(m_engineStatusRunnable);
			m_engineStatusRunnableThread.start();
		}

		// Rebuilds the last action only when the current radio state still matches what the engine
		// last did; otherwise it stays as it was, NONE on a fresh engine.
		Boolean bDataDisabled = IsMobileDataDisabled();
		
		if ((bDataDisabled == false) && (m_bNWDEnabledMobileData == true))
		{
			// Mobile data was previously enabled by the IFR policy
			m_eLastIFRPolicyAction = IFRPolicyAction.ENABLE_MOBILE_DATA;						
		}
		else if ((bDataDisabled == true) && (m_bNWDDisabledMobileData == true))
		{
			// Mobile data was previously disabled by the IFR policy
			m_eLastIFRPolicyAction = IFRPolicyAction.DISABLE_MOBILE_DATA;
		}		
	}
	
	/**
	 * Every message is dropped while stopped, including CHECK_POLICY_SETTINGS_READY, so Start must
	 * clear m_bStopped before that message is processed.
	 */
	public void HandleMessage(Message msg) 
	{
		if (m_bStopped == false) 
		{
			switch (msg.what) 
			{
			// Broadcast intents arrive here in msg.obj, and most of them schedule CHECK_POLICY;
			// removing any pending copy first keeps only one evaluation queued.
			case 0: 
			{
				Intent intent = (Intent)msg.obj;
				
				if (intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED))
				{
					MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "HandleMessage: ACTION_AIRPLANE_MODE_CHANGED");

					// The setting is read back instead of trusting the intent, with -1 as the
					// fallback, so only a stored value of 1 counts as enabled.
					m_bAirplane_Mode_Enabled = (UtilityFuncs.getInstance(m_MNDService.getApplicationContext()).getSystemSettingValue(Settings.System.AIRPLANE_MODE_ON, -1) == 1);

					if(m_bAirplane_Mode_Enabled == false)
					{
						// Turning airplane mode off waits 15 seconds before evaluating, which
						// gives the radio time to reconnect; turning it on triggers no evaluation.
						MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "Posting  CHECK_POLICY (15000 ms) Airplane mode diabled");
						m_handler.removeMessages(CHECK_POLICY);
						m_handler.sendEmptyMessageDelayed(CHECK_POLICY, 15000L);
					}
				}
				else if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) 
				{
					MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "HandleMessage: ACTION_BATTERY_CHANGED");

					// A check is scheduled 5 seconds out only once the battery status is valid.
					m_BatteryStatus.UpdateBatteryStatus(intent);

					MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "plugged = " + m_BatteryStatus.IsCharging());
					
					if (m_BatteryStatus.HasValidStatus())
					{
						m_handler.removeMessages(CHECK_POLICY);
						m_handler.sendEmptyMessageDelayed(CHECK_POLICY, 5000);
					}
				}
				else if (intent.getAction().equals(Intent.ACTION_DATE_CHANGED) == true) 
				{
					MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "HandleMessage: ACTION_DATE_CHANGED");
					
					// Date, time and time-zone changes each trigger an immediate evaluation,
					// because the suspension and delay logic compares absolute times.
					m_handler.removeMessages(CHECK_POLICY);
					m_handler.sendEmptyMessage(CHECK_POLICY);			
				}
				else if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED) == true) 
				{
					MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "HandleMessage: ACTION_TIME_CHANGED");
					
					m_handler.removeMessages(CHECK_POLICY);
					m_handler.sendEmptyMessage(CHECK_POLICY);			
				}
				else if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED) == true) 
				{
					MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "HandleMessage: ACTION_TIMEZONE_CHANGED");
					
					m_handler.removeMessages(CHECK_POLICY);
					m_handler.sendEmptyMessage(CHECK_POLICY);			
				}		
				else if (intent.getAction().equals(android.content.Intent.ACTION_USER_PRESENT) == true) 
				{
					MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "HandleMessage: ACTION_USER_PRESENT");
					
					m_handler.removeMessages(CHECK_POLICY);
					m_handler.sendEmptyMessage(CHECK_POLICY);
				}
				else if (intent.getAction().equals(android.content.Intent.ACTION_SCREEN_ON) == true) 
				{
					MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "HandleMessage: ACTION_SCREEN_ON");

					// Screen on only updates the flag; the evaluation follows from
					// ACTION_USER_PRESENT or a later trigger.
					m_bScreenOn = true;

				}
				else if (intent.getAction().equals(android.content.Intent.ACTION_SCREEN_OFF) == true) 
				{
					MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "HandleMessage: ACTION_SCREEN_OFF");
					
					// Screen off always triggers an immediate evaluation, whatever the rate,
					// roaming and data states are; the branch below only logs when all three favor
					// disabling.
					m_bScreenOn = false;
			        if ((m_eDataRateState == DataRateState.BELOW_THRESHOLD) && 
			        		(m_IFRState ==  IFRState.ROAMING) &&
			        		(m_MobileDataState == MobileDataState.ENABLED))
			        {
			        	MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "HandleMessage: ACTION_SCREEN_OFF. MND-5678 , Posting CHECK_POLICY as BELOW_THRESHOLD ,ROAMING,ENABLED  are true");
			        }
					m_handler.removeMessages(CHECK_POLICY);
					m_handler.sendEmptyMessage(CHECK_POLICY);			
				}	
				else if (intent.getAction().equals(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) == true) 
				{
					// Scan results do not trigger a policy check
				}	
				else if (intent.getAction().equals("dallenia.mnd.action.FOREGROUND_STATE_CHANGED") == true) 
				{
					// A null package name is treated as empty, so equalsIgnoreCase below never
					// sees null.
					String sPackageName = intent.getStringExtra("com.dallenia.mnd.PACKAGE_NAME");
					Boolean isLauncher = intent.getBooleanExtra("com.dallenia.mnd.IS_LAUNCHER", false);
					
					if (sPackageName == null)
					{
						sPackageName = "";
					}
																
					MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "HandleMessage: FOREGROUND_APP_CHANGED . sPackageName = " + sPackageName + " m_sForegroundAppPackageName = " + m_sForegroundAppPackageName +" isLauncher = " + isLauncher);
					// Only a change of package (ignoring case) updates state and triggers an
					// evaluation; repeats of the same app are ignored.
					if(!(m_sForegroundAppPackageName.equalsIgnoreCase(sPackageName)) )
					{
						if(isLauncher)
						{
							// The launcher counts as having no internet app in front, which lets
							// EvaluatePolicy consider disabling data.
							m_sForegroundAppPackageName ="NA";
							m_bForegroundAppHasInternetPermission = false;
						}
						else
						{
							m_sForegroundAppPackageName = sPackageName;
							m_bForegroundAppHasInternetPermission = intent.getBooleanExtra("com.dallenia.mnd.PACKAGE_HAS_INTERNET_PERMISSIONS", false);
						}
						
						// Analytics receives the package name only for apps with internet
						// permission, and "NA" otherwise.
						if (m_Analytics != null)
						{
						    MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking:HandleMessage: FOREGROUND_APP_CHANGED. Executing m_Analytics.UpdateForegroundApp");
						    if(m_bForegroundAppHasInternetPermission)
							{
								m_Analytics.UpdateForegroundApp(m_sForegroundAppPackageName);
							}
							else
							{
								m_Analytics.UpdateForegroundApp("NA");					
							}
						}
						
						
						m_handler.removeMessages(CHECK_POLICY);
						m_handler.sendEmptyMessage(CHECK_POLICY);
					}
									
				}

				break;
			}
			// Posted from outside this engine; it simply forces an immediate evaluation.
			case IFR_STATE_CHANGED:
			{
				MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "HandleMessage: IFR_STATE_CHANGED");
				
				m_handler.removeMessages(CHECK_POLICY);
				m_handler.sendEmptyMessage(CHECK_POLICY);
				
				break;
			}
			case SERVICE_STATE_CHANGED:
			{
				MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "HandleMessage: SERVICE_STATE_CHANGED");

				// State updates before settings are ready are dropped, not queued; the initial
				// state is computed later by the onCellLocationChanged call in
				// CHECK_POLICY_SETTINGS_READY.
				if (m_policySettingsEngine.ArePolicySettingsReady() == false) 
				{
					MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "Ignoring SERVICE_STATE_CHANGED, RadioListManager is not ready.");
					break;
				}
						
				UpdateIFRState();
				
				break;
			}
			case CELL_LOCATION_CHANGED:
			{	
				MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "HandleMessage:CELL_LOCATION_CHANGED");
				
				if (m_policySettingsEngine.ArePolicySettingsReady() == false) 
				{
					MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "Ignoring CELL_LOCATION_CHANGED, RadioListManager is not ready.");
					break;
				}
						
				// Recomputes the HOME or ROAMING state; that method posts CHECK_POLICY itself when
				// the state changes.
				UpdateIFRState();

				if(m_Analytics != null)
				{
				    // The engine running state reaches analytics only when an MCCMNC was read, the
				    // WWAN engine is not yet initialized and mobile data is currently off.
				    if(m_sCurrentNetworkMCCMNC.length() > 0)
				    { 
				        if ((m_Analytics.IsWWANEngineInitialized() == false) && (m_MobileDataState == MobileDataState.DISABLED))
				        {
				        	MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking:HandleMessage:CELL_LOCATION_CHANGED. Executing m_Analytics.UpdateEngineRunningState ");
				        	m_Analytics.UpdateEngineRunningState(AnalyticsStatesTranslator.EngineState.CELLLOCATIONRCVD.ordinal());
				        }
				        else
				        {
				        	MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking:HandleMessage:CELL_LOCATION_CHANGED. Skipping m_Analytics.UpdateEngineRunningState ");
				        	
				        }
				    }
				}
					
				if(m_sCurrentNetworkMCCMNC.length() == 0)
				{ 
				    MNDLog.e("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking:HandleMessage:CELL_LOCATION_CHANGED. No MCCMNC from  CELL_LOCATION_CHANGED event");
				}

				break;
			}
			case CHECK_POLICY_SETTINGS_READY:
			{
				MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "HandleMessage: CHECK_POLICY_SETTINGS_READY");
				
				// Clears duplicates, so that only one settings poll is ever outstanding.
				m_handler.removeMessages(CHECK_POLICY_SETTINGS_READY);
				
				// Keeps polling every second until the settings load; nothing else in the engine
				// acts before then.
				if (m_policySettingsEngine.ArePolicySettingsReady() == false) 
				{
					// Check again in 1 second
					m_handler.sendEmptyMessageDelayed(CHECK_POLICY_SETTINGS_READY, 1*1000);		
				}
				else 
				{
					// The IFR enabled flag goes to analytics even when the engine then stops
					// itself below.
					Boolean bVal = m_policySettingsEngine.ifrpolicylistmanager.m_bEnableIFR;
					 
					// Publish IFR Settings for Analytics
					assert(m_Analytics != null);
					if(m_Analytics != null)
					{
						m_Analytics.SetIFREnabledStatus(bVal);
					}
								
					// Rebuilt from scratch on each run, so a second CHECK_POLICY_SETTINGS_READY
					// does not append duplicate entries.
					m_sIFRHomeNetworks = "";
					
					for (HomeNetworkTuple homeNetwork : m_policySettingsEngine.ifrpolicylistmanager.m_lHomeNetworkList) 
					{
						m_sIFRHomeNetworks += "_" + homeNetwork.mcc + homeNetwork.mnc + "_";
					}
					
					// Each stop branch sets m_bStopped without unregistering, so later messages
					// are ignored until Start is called again.
					if (m_sIFRHomeNetworks.length() == 0) 
					{
						// There is no data in the policy - just stop
						MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "Stopped, no policy data");
						m_bStopped = true;
						
					}
					else 
					{
						// Data is available for evaluation - check if IFR Policy is disabled
						if (m_policySettingsEngine.ifrpolicylistmanager.m_bEnableIFR == false) 
						{
							// IFR disabled in policy stops the engine.
							MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "IFR Policy Disabled");
							m_bStopped = true;					
						}
						else if (m_policySettingsEngine.IsWWANUnmanaged == true) 
						{
							// If WWAN is unmanaged, the engine stops too.
							MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "IFR Policy Disabled due to WWAN unmanaged");
							m_bStopped = true;					
						}
						else 
						{
							// Airplane mode, battery and screen state are seeded here because the
							// broadcast intents only report later changes.
							m_bAirplane_Mode_Enabled = 
									(UtilityFuncs.getInstance(m_MNDService.getApplicationContext()).getSystemSettingValue(Settings.System.AIRPLANE_MODE_ON, -1) == 1); 						
							SystemActionListener.getInstance().getBatteryStatus(m_BatteryStatus);

							// If the PowerManager is unavailable, m_bScreenOn keeps its previous
							// value, false after construction.
							PowerManager pm = (PowerManager)m_MNDService.getSystemService(MNDService.POWER_SERVICE);
							if(pm != null)
							{
								m_bScreenOn = pm.isScreenOn();
							}
							
							if(m_bAirplane_Mode_Enabled == false)
							{
							    // The first IFR state evaluation needs coarse location permission
							    // and airplane mode off; otherwise the state stays UNKNOWN until a
							    // telephony callback arrives.
							    if(UtilityFuncs.getInstance(m_MNDService.getApplicationContext()).isPermissionGranted(android.Manifest.permission.ACCESS_COARSE_LOCATION ))							
							    {	
								onCellLocationChanged(UtilityFuncs.GetCellLocation(m_MNDService));
							    }
							}
							else
							{
								MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "Start Handling (3) : Skipping Telephony Manager creation  In CHECK_POLICY_SETTINGS_READY Message. AIRPLANEMODE ON");								
							}
							
							// Determine the current foreground application
							m_sForegroundAppPackageName = ApplicationMonitor.getCurrentForegroundTaskPackageNameWithINTERNETPermission(m_MNDService);
							// The foreground app counts as internet-using only if it is reported
							// with a real package name (not null or "NA") and the home screen is
							// not running.
							Boolean isHomeActivityRunning = ApplicationMonitor.isHomeRunning(m_MNDService);
							m_bForegroundAppHasInternetPermission = false;

							if(m_sForegroundAppPackageName != null)
							{
								if( (m_sForegroundAppPackageName.equalsIgnoreCase("NA") == false) && (isHomeActivityRunning == false))
								{
									m_bForegroundAppHasInternetPermission  = true;
								}
							}
							
							// Setup throughput monitoring parameters
							m_nDataRateThreshold = m_policySettingsEngine.ifrpolicylistmanager.m_nThroughputThreshold;							
							// Duration is in seconds and threshold in kbps, matching the units in
							// WWANRxTxBytesPolled.
							m_nDataRateThresholdDuration = m_policySettingsEngine.ifrpolicylistmanager.m_nThresholdDuration;
							m_bDelayMobieDataDisablement = m_policySettingsEngine.ifrpolicylistmanager.m_bEnableOperationDelay;
						
							// Registration comes last, once all state has its first values; Stop
							// removes it.
							SystemActionListener listener = SystemActionListener.getInstance();
							listener.registerHandler(m_handler, 0);		
						}
					}
				}
				
				break;
			}
			case CHECK_POLICY:
			{
				MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "HandleMessage: CHECK_POLICY");
				EvaluatePolicy();
				break;
			}
			case IFR_POLICY_SUSPENTION_END:
			{
				// Suspension end schedules a re-evaluation 5 seconds later.
				MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "HandleMessage: ROAMING_POLICY_SUSPENTION_END");
				
				m_handler.removeMessages(CHECK_POLICY);
				m_handler.sendEmptyMessageDelayed(CHECK_POLICY, 5*1000);		
				
				break;
			}
			case SCREEN_OFF_LOCATION_CHECK:
			{
				// The status thread may queue this just before the screen turns on, so the flag is
				// checked again here.
				if (m_bScreenOn == false) 
				{
					MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "Detected screen off, requesting cell location update");
					CellLocation.requestLocationUpdate();
				}
				
				break;
			}
			// Fired when the disable delay window expires, so EvaluatePolicy can re-check the
			// conditions and act.
			case CHECK_MOBILE_DATA_DISABLE_DELAY:
			{
				MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "HandleMessage: CHECK_MOBILE_DATA_DISABLE_DELAY");
				m_handler.removeMessages(CHECK_POLICY);
				m_handler.sendEmptyMessage(CHECK_POLICY);
				break;
			}
			}
		}
	}
	
	/**
	 * nType is a ConnectivityManager network type; only TYPE_MOBILE changes stored state, but a
	 * CONNECTED or DISCONNECTED event of any type schedules an evaluation.
	 */
	public void UpdateNetworkState(State eState, int nType) 
	{
		if (m_bStopped == false) 
		{
			MNDLog.d("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking:onUpdateNetworkState");
			switch (nType) 
			{
        	case ConnectivityManager.TYPE_MOBILE:
    		{
 				// Repeated reports of the same state keep the timestamp and the samples.
 				if (m_mobileNetworkState != eState)	
				{
					MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking:onUpdateNetworkState Executing UpdateNetworkState: MOBILE "+ eState.toString());
					m_mobileNetworkState = eState;
					m_mobileNetworkStateTime.setToNow();
					
					// Dropping the samples resets the rate to UNKNOWN until a full window of new
					// polls has been collected.
					if (m_mobileNetworkState != State.CONNECTED) 
					{
						m_eDataRateState = DataRateState.UNKNOWN;
						m_RxRecords.clear();
						m_TxRecords.clear();
					}
				}
 				
 				// Stop delaying mobile data disablement while mobile data is enabled
				if(IsMobileDataDisabled()==false)
				{
					// While data is on, any open disable-delay window is discarded, so the next
					// DISABLE decision starts a fresh full delay.
					m_DelayedDisableMobileDataTime=null;
				}

				break;
    		}
            default:
            {
            	break;
            }
			}
			
			// The 5 second delay lets several quick connectivity changes fold into one evaluation.
			if ((eState == State.CONNECTED) || (eState == State.DISCONNECTED))
			{
				m_handler.removeMessages(CHECK_POLICY);
				m_handler.sendEmptyMessageDelayed(CHECK_POLICY, 5*1000);
			}
		}
	}

	/**
	 * The location argument is ignored; the event only posts CELL_LOCATION_CHANGED, and the MCCMNC
	 * is re-read from the phone state when that message is handled.
	 */
	public void onCellLocationChanged(CellLocation location)
	{
		MNDLog.d("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking:onCellLocationChanged()");
		
		Message msg = Message.obtain();
		msg.what = CELL_LOCATION_CHANGED;
		m_handler.sendMessage(msg);
		
	}

	/**
	 * Treated the same as a cell location change; the CellInfo is not inspected.
	 */
	public void onCellInfoChanged(CellInfo info)
	{
		MNDLog.d("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking:onCellInfoChanged()");

		Message msg = Message.obtain();
		msg.what = CELL_LOCATION_CHANGED;
		m_handler.sendMessage(msg);
		
	}

	
	/**
	 * A value containing "-1-1" ends simulation mode; any other value becomes the simulated MCCMNC
	 * and is re-evaluated at once, even if simulation was already running.
	 */
	public void SimulatedMCCMNC(String sMCCMNC)
    {
            if(sMCCMNC.contains("-1-1"))
            {
                    if (m_bSimulationMode == true)
                    {
                            m_bSimulationMode = false;

                            // Re-evaluate IFR
                            UpdateIFRState();

                            m_MNDService.ToastMessage("MCCMNC Simulation Stopped", Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
                    }
            }
            else
            {
                    m_sSimulationNetworkMCCMNC = sMCCMNC;
                    if (m_bSimulationMode == false)
                    {
                            m_bSimulationMode = true;

                            m_MNDService.ToastMessage("MCCMNC Simulation Started", Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
                    }
                    UpdateIFRState();
            }

    }

	
	/**
	 * Runs on each cell or service change: it picks a HOME or ROAMING state from the MCCMNC and
	 * the roaming flag, reports it to analytics, and broadcasts and re-evaluates only when the
	 * state changes.
	 */
	private void UpdateIFRState() 
	{
	    MNDLog.d("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking:onUpdateIFRState()");
	    
		if (m_bStopped == false) 
		{
			if (m_policySettingsEngine.ArePolicySettingsReady() == true) 
			{
			  // The field is cleared before the read, so a failed read leaves it empty rather than
			  // stale; the saved copy is used for change detection further down.
			  String last_sCurrentNetworkMCCMNC = m_sCurrentNetworkMCCMNC;
			  m_sCurrentNetworkMCCMNC ="";
			  IFRState ifrState = IFRState.UNKNOWN;
			  IFRReason eReason =  IFRReason.UNKNOWN;
			  Boolean bEmptyMCCMNCFromgetNetworkOperatorAPI	= false;
			  Boolean bSkippedIFRCalculationWithMCCMNC	= false;
			  // In simulation mode the telephony read is skipped, so a null value there does not
			  // count as an API failure.
			  if(m_bSimulationMode)
			  {
			    m_sCurrentNetworkMCCMNC = m_sSimulationNetworkMCCMNC;
			  }
			  else
			  {
				m_sCurrentNetworkMCCMNC = UtilityFuncs.ReadPhoneState(m_MNDService, "getNetworkOperator");
			  }
			  
			  
			  // A null home list is replaced with a non-empty sentinel so the length test below
			  // passes and every real MCCMNC is classified as roaming.
			  if(m_sIFRHomeNetworks == null)
			  {
			    MNDLog.e("MNDLOG_JAVA_IFR_POLICY_ENGINE", "IFR_MCCMNC_Tracking:WWANAnalytics_Tracking:onUpdateIFRState(): m_sIFRHomeNetworks is null. Setting m_sIFRHomeNetworks to empty string.");
			    m_sIFRHomeNetworks = "EMPTY";
			  }

			  // A null from getNetworkOperator is remembered for the reason code, and the field
			  // becomes empty.
			  if(m_sCurrentNetworkMCCMNC == null)
			  {
			    if (!m_bSimulationMode)
			      bEmptyMCCMNCFromgetNetworkOperatorAPI = true;
			    
			    MNDLog.e("MNDLOG_JAVA_IFR_POLICY_ENGINE", "IFR_MCCMNC_Tracking:WWANAnalytics_Tracking:onUpdateIFRState(): tm.getNetworkOperator() return null. Setting m_sCurrentNetworkMCCMNC to empty string.");
			    m_sCurrentNetworkMCCMNC = "";
			  }
			  
			  // If either value is empty, the MCCMNC check is skipped and the state stays UNKNOWN
			  // unless IsRoaming reports roaming.
			  if((m_sCurrentNetworkMCCMNC.length() > 0) && (m_sIFRHomeNetworks.length() > 0))
			  {
			  
			    // The underscores prevent a partial match; "_310260_" does not contain "_10260_"
			    // even though "310260" contains "10260".
			    if (m_sIFRHomeNetworks.contains("_" + m_sCurrentNetworkMCCMNC + "_")) 
			    {
			      ifrState = IFRState.HOME; 
			      eReason = IFRReason.MCCMNCChange;
			    }
			    else
			    {          
			        	ifrState = IFRState.ROAMING; 

			        	// The first three characters are taken as the MCC and the rest as the MNC;
			        	// for "310260" that gives "310" and "260", with reason MCCMNCChange. Codes
			        	// of three characters or fewer leave the reason UNKNOWN.
			        	if( (m_sCurrentNetworkMCCMNC != null) && (m_sCurrentNetworkMCCMNC.length() > 3) )
			        	{
			        		String mcc = m_sCurrentNetworkMCCMNC.substring(0, 3);
			        		String mnc = m_sCurrentNetworkMCCMNC.substring(3);
			        		
			        		MNDLog.d("MNDLOG_JAVA_IFR_POLICY_ENGINE", "IFR_MCCMNC_Tracking:WWANAnalytics_Tracking:onUpdateIFRState():mcc == " +mcc+ ", mnc == " +mnc );        		

			        		if( (mcc.compareToIgnoreCase("-1") == 0) || (mnc.compareToIgnoreCase("-1")  == 0))
			        			eReason = IFRReason.INVALID_MCCMNCChange_1_1;
			        		else if( (mcc.compareToIgnoreCase("0") == 0) || (mnc.compareToIgnoreCase("0")  == 0))
			        			eReason = IFRReason.INVALID_MCCMNCChange_0_0;
			        		else if( (mcc.length() == 0) || (mnc.length() == 0) )
			        			eReason = IFRReason.EMPTY_MCCMNCChange;
			        		else
			        			eReason = IFRReason.MCCMNCChange;
			        	}

			    	}
			  }
			  else
			  {
			    // Only logged here; IsRoaming below can still set the state to ROAMING.
			    bSkippedIFRCalculationWithMCCMNC = true;
			    MNDLog.e("MNDLOG_JAVA_IFR_POLICY_ENGINE", "IFR_MCCMNC_Tracking:WWANAnalytics_Tracking:onUpdateIFRState(): IFR Evaluation for mcc and mnc is skipped.");
			  }
			    
				
			  
			  // The roaming flag overrides a HOME result from the MCCMNC match; an explicit MCCMNC
			  // reason is kept, and any other reason becomes NETWORK_ROAMING unless the operator
			  // read failed.
			  int nIsRoaming = 0; // Home decision
                  if (IsRoaming()) 
				{
                      nIsRoaming = 1;
                      ifrState = IFRState.ROAMING; 
        			  if(bEmptyMCCMNCFromgetNetworkOperatorAPI)
        			  {
        				  // getNetworkOperator returned no MCCMNC while roaming
        				  eReason = IFRReason.API_getNetworkOperatorAPI_FAILED;
        			  }
        			  else if(	(eReason != IFRReason.MCCMNCChange) && (eReason != IFRReason.INVALID_MCCMNCChange_1_1) && 
        					  		(eReason != IFRReason.EMPTY_MCCMNCChange) && (eReason != IFRReason.INVALID_MCCMNCChange_0_0) )					  
        			  {
        				  eReason = IFRReason.NETWORK_ROAMING;
        			  }

        			  if(last_sCurrentNetworkMCCMNC.equalsIgnoreCase(m_sCurrentNetworkMCCMNC))        			  
        			  {
        			  	  MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking:onUpdateIFRState().  Device Roaming , But no change in MCCMNC. ifrState == " +IFRState.ROAMING.name());
        			  }        			  
        			      			  
        			  if(m_sCurrentNetworkMCCMNC.length() == 0)
        				{ 
        			  	  MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking:onUpdateIFRState().  Device Roaming , But failed to retrive MCCMNC. ifrState == " +IFRState.ROAMING.name());        				
        				}
				}
                  else if ( bSkippedIFRCalculationWithMCCMNC )
                  {
                      MNDLog.e("MNDLOG_JAVA_IFR_POLICY_ENGINE", "IFR_MCCMNC_Tracking:WWANAnalytics_Tracking:onUpdateIFRState(): IFR Evaluation for roaming is also skipped.");                    
                  }


                  // Analytics and the debug toast are told about the MCCMNC only when it differs,
                  // ignoring case, from the previous read.
                  if (last_sCurrentNetworkMCCMNC.equalsIgnoreCase(m_sCurrentNetworkMCCMNC) == false)
                  {
                      // Log Current MCCMNC information in Analytics
                      MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking:onUpdateIFRState(). m_sIFRHomeNetworks = " +m_sIFRHomeNetworks+" And Current MCCMNC = " +m_sCurrentNetworkMCCMNC+" And ifrState = " +ifrState.name());

                      m_MNDService.ToastMessage("Current Network MCCMNC: " + m_sCurrentNetworkMCCMNC, Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);

                      if(m_Analytics != null)
                      {
                          MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking:onUpdateIFRState(). Executing m_Analytics.UpdateNetworkMCCMNC");
                          m_Analytics.UpdateNetworkMCCMNC(m_sCurrentNetworkMCCMNC);
                      }
                      else
                      {
                          MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking:onUpdateIFRState(): Skipping m_Analytics.UpdateNetworkMCCMNC as m_Analytics is null");    
                      }
                      
                  }
                  else
                  {
                      MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking:onUpdateIFRState(). Skipping m_Analytics.UpdateNetworkMCCMNC as current mcc mnc are same .m_sIFRHomeNetworks = " +m_sIFRHomeNetworks+" And Current MCCMNC = " +m_sCurrentNetworkMCCMNC+" And ifrState = " +ifrState.name());
                  }


                  // The roaming flag goes to analytics on every call, not just on change.
                  if(m_Analytics != null)
                  {
                      MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking:onUpdateIFRState(). Executing m_Analytics.UpdateRoamingState");
                      m_Analytics.UpdateRoamingState(nIsRoaming);
                  }
                  else
                  {
                      MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking:onUpdateIFRState(): Skipping m_Analytics.UpdateRoamingState as m_Analytics is null");    
                  }

                  // Only a real state transition broadcasts the intent and re-evaluates the
                  // policy.
                  if (m_IFRState != ifrState) 
                  {
                	  m_IFRState = ifrState;

                	  if(m_Analytics != null)
                      {
                          MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking:onUpdateIFRState(). Executing m_Analytics.UpdateIFRState m_IFRState = "+m_IFRState.name());
                          m_Analytics.UpdateIFRState(m_IFRState.ordinal(), eReason.ordinal());
                      }
                      else
                      {
                          MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking:onUpdateIFRState(): Skipping m_Analytics.UpdateIFRState as m_Analytics is null");    
                      }


                	  // The same Intent object is reused for each broadcast, and the "ifr_state"
                	  // extra is overwritten each time.
                	  IFRStateIntent.putExtra("ifr_state", m_IFRState.toString());
                	  UtilityFuncs.SendBroadcast(m_MNDService, IFRStateIntent);

                	  m_handler.removeMessages(CHECK_POLICY);
                	  m_handler.sendEmptyMessage(CHECK_POLICY);			
                  }                 
      }			
		}
	}
	
	
	/**
	 * Records the action and its time; passing NONE clears a pending action without a toast, as
	 * UpdateMobileDataState does after the resulting data state change arrives.
	 */
	private void SetLastIFRPolicyAction(IFRPolicyAction eAction) 
	{
		MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking:SetLastIFRPolicyAction: " + eAction.toString());

		if (eAction != IFRPolicyAction.NONE) 
		{
			m_MNDService.ToastMessage("IFR Policy Action: " + eAction.toString(), Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
		}

		m_eLastIFRPolicyAction = eAction;
		m_lastIFRPolicyActionTime.setToNow();
	}

	
	/**
	 * Returns false when no Wi-Fi NetworkInfo is available.
	 */
	public Boolean IsWifiConnected()
	{
		Boolean bRet = false;

		NetworkInfo mWifi = UtilityFuncs.GetNetworkInfo(m_MNDService, ConnectivityManager.TYPE_WIFI);
		if (mWifi != null) 
		{
			if (mWifi.isConnected() == true) 
			{
				bRet = true;
			}
	    }
	
		return bRet;
	}

	
	/**
	 * Only the WWAN-unmanaged flag counts here; the IFR enable flag is not consulted.
	 */
	public Boolean IsIFRPolicyDisabled() 
	{
		Boolean b = false;

		// Is Mobile Data management disabled?
		if (m_policySettingsEngine.IsWWANUnmanaged == true) 
		{
			MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking:IFR Management Disabled!");
			m_MNDService.ToastMessage("IFR Management Disabled!", Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
			b = true;			
		}
		
		return b;
	}

	/**
	 * Any pending IFR_POLICY_SUSPENTION_END is dropped first and, while still suspended, a new one
	 * is scheduled for the remaining time, so exactly one wakeup matches the current deadline.
	 */
	private Boolean IsIFRPolicySuspended() 
	{
		m_handler.removeMessages(IFR_POLICY_SUSPENTION_END);
		
		Time now = new Time();
		now.setToNow();
		
		Boolean b = false;			
		// toMillis(true) ignores daylight-saving state, the same convention used to compare the
		// stored deadline.
		if (m_lIFRPolicy_SuspendUntil > now.toMillis(true)) 
		{
			long lRemainingSeconds = (m_lIFRPolicy_SuspendUntil - now.toMillis(true)) / 1000L;
			m_MNDService.ToastMessage("No Action\n\nIFR Policy Suspended for " + lRemainingSeconds + " seconds", Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
			MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "IsIFRPolicySuspended() = TRUE");
			b =  true;
			
			// For example, a deadline 90000 ms ahead schedules the wakeup 90000 ms out and shows
			// 90 seconds in the toast.
			m_handler.sendEmptyMessageDelayed(IFR_POLICY_SUSPENTION_END, (m_lIFRPolicy_SuspendUntil - now.toMillis(true)));	// Delay in milliseconds
		}
		else 
		{
			MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "IsRoamingPolicySuspended() = FALSE");
		}
		
		return b;
	}
	
	/**
	 * Returns true while a DISABLE must still wait. The first call opens a window of
	 * m_nDataRateThresholdDuration seconds; calls inside it return true and re-post the expiry
	 * check; the first call after it closes the window and returns false.
	 */
	private Boolean IsDisableMobileDataDelayed()
	{
		m_handler.removeMessages(CHECK_MOBILE_DATA_DISABLE_DELAY);
		
		Boolean bRet = false;
		
		if(m_bDelayMobieDataDisablement)
		{
			if(m_DelayedDisableMobileDataTime == null)
			{
				// Start delay window - do not disable mobile data until the end of the delay window
				m_DelayedDisableMobileDataTime = new Time();
				// With the default 30 second duration, a first call at time T sets the deadline to
				// T + 30 s and schedules CHECK_MOBILE_DATA_DISABLE_DELAY 30000 ms out.
				m_DelayedDisableMobileDataTime.setToNow();
				long lNowMS = m_DelayedDisableMobileDataTime.toMillis(false);
				lNowMS += (m_nDataRateThresholdDuration * 1000);
				m_DelayedDisableMobileDataTime.set(lNowMS);
					
				m_handler.removeMessages(CHECK_MOBILE_DATA_DISABLE_DELAY);
				m_handler.sendEmptyMessageDelayed(CHECK_MOBILE_DATA_DISABLE_DELAY, m_nDataRateThresholdDuration * 1000);		
				
				bRet = true;
			}
			else 
			{			
				Time now = new Time();
				now.setToNow();
			
				// Re-posting the remaining time is needed because the pending check was removed at
				// the top of this method.
				if(now.before(m_DelayedDisableMobileDataTime)) 
				{
					// Before time - continue to wait for delay to expire
					bRet = true;
				
					long ldelay = m_DelayedDisableMobileDataTime.toMillis(false) - now.toMillis(false);
												
					m_handler.sendEmptyMessageDelayed(CHECK_MOBILE_DATA_DISABLE_DELAY, ldelay);		
				}
				else 
				{
					// Closing the window here means a later DISABLE that gets delayed starts a new
					// full window.
					m_DelayedDisableMobileDataTime = null;
				}
			}			
			
			MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "IsDisableMobileDataDelayed() = " + ((bRet == true) ? "TRUE" : "FALSE"));
		}
		
		return bRet;
	}

	
	/**
	 * Inverts the helper's radio state: true means data is currently off.
	 */
	private Boolean IsMobileDataDisabled()
	{
		return !m_WWANDataManager.GetRadioState();
	}

	/**
	 * The action is recorded only when the radio call succeeds, so a failed call leaves
	 * m_eLastIFRPolicyAction unchanged for UpdateMobileDataState.
	 */
	private void DisableMobileData()
	{
		m_MNDService.ToastMessage("DisableMobileData", Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
		
		MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking: Evaluate IFR Policy: Disabling Mobile Data");

		if (m_WWANDataManager.SetRadioState(false))
		{
			SetLastIFRPolicyAction(IFRPolicyAction.DISABLE_MOBILE_DATA);			
		}
		else
		{
			m_MNDService.ToastMessage("Call to disable mobile data failed", Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
		}
	}	
	
	/**
	 * Mirror of DisableMobileData: success records ENABLE_MOBILE_DATA, failure only shows a debug
	 * toast.
	 */
	private void EnableMobileData() 
	{
		m_MNDService.ToastMessage("EnableMobileData", Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
		
		MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking: Evaluate IFR Policy: Enabling Mobile Data");

		if (m_WWANDataManager.SetRadioState(true))
		{
			SetLastIFRPolicyAction(IFRPolicyAction.ENABLE_MOBILE_DATA);		
		}
		else
		{
			m_MNDService.ToastMessage("Call to enable mobile data failed", Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
		}
	}	
	
    /**
     * Chooses ENABLE, DISABLE or NONE from the IFR state, radio state, screen, foreground app and
     * data rate, then acts and persists the ownership flags. synchronized keeps overlapping calls
     * from interleaving their decisions.
     */
    private synchronized void EvaluatePolicy() 
    {       
            MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "EvaluatePolicy() ENTER");

            if (m_bStopped == true)
            {
                    MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "EvaluatePolicy() EXIT.  Engine Stopped.");
            }
            else
            {
                    if (m_policySettingsEngine.ArePolicySettingsReady() == true) 
                    {
                            SharedPreferences prefs = m_MNDService.getSharedPreferences("netwise_preferences", MNDService.MODE_MULTI_PROCESS);
                            String sAction = "NONE";
                            // Only ROAMING can lead to DISABLE; HOME and UNKNOWN both go to the
                            // re-enable branch.
                            if(m_IFRState == IFRState.ROAMING)
                            {
                                    if(IsMobileDataDisabled() == true)
                                    {
                                            // While roaming, data is switched back on only if the
                                            // engine turned it off, the screen is on and an
                                            // internet-capable app is in front.
                                            if (m_bNWDDisabledMobileData && m_bScreenOn &&
                                               m_bForegroundAppHasInternetPermission == true)
                                            {
                                                    sAction = "ENABLE";
                                            }
                                    }
                                    else
                                    {
                                            // With the screen on, disabling needs an app without
                                            // internet permission in front, a rate below the
                                            // threshold, a policy that allows disabling and an
                                            // expired delay window.
                                            if( (m_bScreenOn == true) )
                                            {
                                                    if ( (m_bForegroundAppHasInternetPermission == false ) )
                                                    {
                                                            if (m_eDataRateState == DataRateState.BELOW_THRESHOLD)
                                                            {
                                                                    // Short-circuit order matters: the delay window is
                                                                    // only opened or checked when the policy allows
                                                                    // disabling.
                                                                    if (m_policySettingsEngine.ifrpolicylistmanager.m_bDisableMobileData && !IsDisableMobileDataDelayed()) 
                                                                    {
                                                                            sAction = "DISABLE";
                                                                    }
                                                                    else
                                                                    {
                                                                            if(m_policySettingsEngine.ifrpolicylistmanager.m_bDisableMobileData)
                                                                            {
                                                                                    m_MNDService.ToastMessage("No Action\n\nDisable Mobile Data Delayed", Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
                                                                            }
                                                                            else
                                                                            {
                                                                                    m_MNDService.ToastMessage("Not disabling mobile data due to policy setting", Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
                                                                            }
                                                                    }
                                                            }
                                                            else if (m_eDataRateState == DataRateState.ABOVE_THRESHOLD)
                                                            {
                                                                    m_MNDService.ToastMessage("Not disabling mobile data due to data rate > threshold", Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
                                                                    // A rate above the threshold closes any open delay
                                                                    // window, so disabling later needs another full
                                                                    // quiet period.
                                                                    m_DelayedDisableMobileDataTime = null;
                                                            }
                                                            else
                                                            {			
                                                                    m_MNDService.ToastMessage("Not disabling mobile data due to undetermined data rate", Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
                                                                    m_DelayedDisableMobileDataTime = null;
                                                            }
                                                    }
                                                    else
                                                    {
                                                            m_MNDService.ToastMessage("Not disabling mobile data due to internet application runnning", Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
                                                            m_DelayedDisableMobileDataTime = null;
                                                    }
                                            }
                                            else if( m_eDataRateState == DataRateState.BELOW_THRESHOLD)
                                            {
                                                    // With the screen off, a below-threshold rate alone
                                                    // is enough, subject to the same policy flag and
                                                    // delay window; an UNKNOWN or high rate keeps data
                                                    // on without touching the window.
                                                    if (m_policySettingsEngine.ifrpolicylistmanager.m_bDisableMobileData && !IsDisableMobileDataDelayed()) 
                                                    {
                                                            sAction = "DISABLE";
                                                    }
                                                    else
                                                    {
                                                            if(m_policySettingsEngine.ifrpolicylistmanager.m_bDisableMobileData)
                                                            {
                                                                    // Disablement is delayed
                                                            }
                                                            else
                                                            {
                                                                    MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "Not disabling mobile data due to policy setting");
                                                            }
                                                    }
                                            }
                                    }
                            }
                            else
                            {
                                    // Outside roaming any delay window is discarded, and data is
                                    // restored only if this engine turned it off.
                                    m_DelayedDisableMobileDataTime = null;
                                    if (IsMobileDataDisabled() == true)
                                    {
                                            if (m_bNWDDisabledMobileData )
                                            {
                                                sAction = "ENABLE";
                                            } 
                                    }
                            }

                            // The in-memory flag is updated before the radio call, and the
                            // preferences are written even if the call fails.
                            if( sAction.equalsIgnoreCase("ENABLE") )
                            {
                                    m_bNWDDisabledMobileData = false;
                                    EnableMobileData();

                                    // Writing the enabled flag lets Start recognize after a
                                    // restart that the engine turned data back on.
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("MobileDataDisabledForIFR", false);
                                    editor.putBoolean("MobileDataEnabledForIFR", true);
                                    editor.commit();
                            } 

                            // The disable path likewise sets the flag and preferences whether or
                            // not SetRadioState succeeds.
                            if( sAction.equalsIgnoreCase("DISABLE") )
                            {
                                    m_bNWDDisabledMobileData =  true;        
                                    DisableMobileData();

                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("MobileDataDisabledForIFR", true);
                                    editor.putBoolean("MobileDataEnabledForIFR", false);
                                    editor.commit();                                
                            }
                    }
                    else 
                    {
                            MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "EvaluatePolicy().  Policy settings not ready.  m_bAirplane_Mode_Enabled = " + m_bAirplane_Mode_Enabled);
                    }

                    MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "EvaluatePolicy() EXIT");
            }
    }
    
    /**
     * Takes cumulative mobile byte counters, keeps a sliding window of samples, and once the
     * window spans a full threshold duration turns the growth since its oldest kept sample into a
     * kbps rate and a DataRateState.
     */
    public void WWANRxTxBytesPolled(long  TxBytes, long RxBytes)
    {
	if (m_bStopped == false) 
	{
		MNDLog.v("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANRxTxBytesPolled");

		if (m_policySettingsEngine.ArePolicySettingsReady() == true)
		{
			Time now = new Time();
			now.setToNow();
			// Sample keys use toMillis(true), the same time base as nowMS in the age checks below.
			long nowMS = now.toMillis(true);

			m_RxRecords.put(nowMS, RxBytes);
			m_TxRecords.put(nowMS, TxBytes);
			
			long RxKeyStart = Long.MAX_VALUE;
			long TxKeyStart = Long.MAX_VALUE;
			Boolean bRxSampleComplete = false;
			Boolean bTxSampleComplete = false;
			DataRateState state = DataRateState.UNKNOWN;
			

			// Keys are gathered for removal and removed after the loop, because removing from the
			// map while enumerating its key set would fail with a concurrent modification error.
			Enumeration<Long> lRxEnum = Collections.enumeration(m_RxRecords.keySet());
			Enumeration<Long> lTxEnum = Collections.enumeration(m_TxRecords.keySet());			    
		    
			// One list is shared by both passes; the Rx drain loop leaves it empty before the Tx
			// pass reuses it.
			ArrayList<Long> removeArr = new ArrayList<Long>();
			Long lKey;
		    
			// Find the earliest throughput sample
			while(lRxEnum.hasMoreElements())
			{
				lKey = lRxEnum.nextElement();
			    	
			    	// The sample just added is age 0, so for a positive duration it always stays
			    	// and RxKeyStart is always set.
			    	if( (nowMS - lKey) < m_nDataRateThresholdDuration * 1000 )
					{
			    		if( lKey < RxKeyStart )
			    		{
			    			RxKeyStart = lKey;
			    		}
					}
					else
					{
					    bRxSampleComplete = true;	// Found a sample that is more than the Throughput Threshold Duration old
					    removeArr.add(lKey);
					}
			}

	        // Remove Obsolete records
			while (removeArr.size() > 0)
			{
				// Removes each obsolete Rx sample gathered in the loop above.
				m_RxRecords.remove(removeArr.get(0));
				removeArr.remove(0);        
			}
		    
			// Find the earliest throughput sample
			while(lTxEnum.hasMoreElements())
			{
				lKey = lTxEnum.nextElement();
			    	
			    	if( (nowMS - lKey) < m_nDataRateThresholdDuration * 1000 )
					{
			    		if( lKey < TxKeyStart )
			    		{
			    			TxKeyStart = lKey;
			    		}
					}
					else
					{
						bTxSampleComplete = true;	// Found a sample that is more than the Throughput Threshold Duration old
					    removeArr.add(lKey);
					}
			}

	        // Remove Obsolete records
			while (removeArr.size() > 0)
			{
				// Removes each obsolete Tx sample gathered in the loop above.
				m_TxRecords.remove(removeArr.get(0));
				removeArr.remove(0);        
			}	
			
			// A rate is computed only after both series have dropped a sample older than the
			// window, so the first window after startup or a reset yields no state change.
			if ( (m_RxRecords.size() != 0) && (m_TxRecords.size() != 0) && bRxSampleComplete == true && bTxSampleComplete == true)
			{  
				// The oldest sample still inside the window is the baseline; because the removal
				// cut-off is the full duration, the span to now is slightly shorter than the
				// divisor used below.
				long lInitialRx = m_RxRecords.get(RxKeyStart);
				long lInitialTx = m_TxRecords.get(TxKeyStart);
				
				// Counter may have reset
				if (RxBytes < lInitialRx) 
				{
					// A counter below its baseline is treated as reset, and the rate is measured
					// from zero.
					lInitialRx = 0;
				}
				if (TxBytes < lInitialTx) 
				{
					lInitialTx = 0;
				}
				
				// Convert bytes to kbps
				long RxRate = (((RxBytes - lInitialRx) * 8) / 1000) / m_nDataRateThresholdDuration;
				// The Rx and Tx formulas are identical; with a 30 second window, 375000 new bytes
				// give (375000 * 8 / 1000) / 30 = 100 kbps. Integer division truncates at each
				// step.
				long TxRate = (((TxBytes - lInitialTx) * 8) / 1000) / m_nDataRateThresholdDuration;
		    
                // Rates are logged only when they change from the previous poll.
                if ((m_nLastRxRate != RxRate) || (m_nLastTxRate != TxRate))
                {
					MNDLog.v("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANRxTxBytesPolled - Rx Data Rate = " + String.valueOf(RxRate));
					MNDLog.v("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANRxTxBytesPolled - Tx Data Rate = " + String.valueOf(TxRate));
		    	}
		    
				m_nLastRxRate  = RxRate;
				m_nLastTxRate  = TxRate;

				DataRateState eDataRateState;
				// Zero traffic is below the threshold whatever the threshold is; otherwise one
				// direction strictly above it is enough, so exactly 100 kbps against a 100 kbps
				// threshold stays BELOW_THRESHOLD.
				if ( (m_nLastRxRate + m_nLastTxRate) == 0)
				{
					eDataRateState = DataRateState.BELOW_THRESHOLD;
				}
				else if ( (m_nLastRxRate > m_nDataRateThreshold) || (m_nLastTxRate > m_nDataRateThreshold))
				{
					eDataRateState = DataRateState.ABOVE_THRESHOLD;
				}
				else
				{
					eDataRateState = DataRateState.BELOW_THRESHOLD;
				}
		    	
		    
				// Only a transition triggers an evaluation; analytics below still gets the state
				// on every complete window.
				if (m_eDataRateState != eDataRateState)
				{
					m_MNDService.ToastMessage("WWAN Data Rate State: " + eDataRateState.toString(), Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);			
					MNDLog.v("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWAN Data Rate State: " + eDataRateState.toString());
					m_handler.removeMessages(CHECK_POLICY);
					m_handler.sendEmptyMessage(CHECK_POLICY);			
				}
				m_eDataRateState = eDataRateState;
						
				//Publish the event to analytics
				if(m_Analytics != null)
			      	{
					MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking:WWANRxTxBytesPolled. Executing m_Analytics.UpdateThroughputState");
					m_Analytics.UpdateThroughputState(m_eDataRateState.ordinal());						
			    	}
			    	else
			    	{
			    		MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking:WWANRxTxBytesPolled: Skipping m_Analytics.UpdateThroughputState on WWANRxTxBytesPolled as m_Analytics is null");
			    	}
		    	
				MNDLog.v("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANRxTxBytesPolled - Complete");
			}
		}
	}
}
    /**
     * Forwards a roaming value straight to analytics; it neither changes the IFR state nor affects
     * IsRoaming.
     */
    public void UpdateRoamingState(int RoamingState)
    {
    	    MNDLog.d("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking:onRoamingStateChanged()");
    	    
	    if(m_Analytics != null)
	    {
                MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking:onRoamingStateChanged(). Executing m_Analytics.UpdateRoamingState");
	        	m_Analytics.UpdateRoamingState(RoamingState);
	    }
	    else
	    {
	    	MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking:onRoamingStateChanged(): Skipping m_Analytics.UpdateRoamingState on UpdateRoamingState as m_Analytics is null");
	    }    
    }

    /**
     * Accepts null; the stored value is what IsRoaming reads, and the posted SERVICE_STATE_CHANGED
     * then recomputes the IFR state on m_handler's thread.
     */
    public void UpdateServiceState(ServiceState serviceState)
    {
            MNDLog.d("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking:onServiceStateChanged()");

            if (serviceState != null) 
            {
                String operator = serviceState.getOperatorNumeric();
                if (operator != null) 
                {
                    MNDLog.d("MNDLOG_JAVA_IFR_POLICY_ENGINE", "IFR_MCCMNC_Tracking:UpdateServiceState:- getOperatorNumeric() (MCCMNC) == " + operator +
                                                                                                "serviceState == " + serviceState.toString());
                } 
                else 
                {
                    MNDLog.d("MNDLOG_JAVA_IFR_POLICY_ENGINE", "IFR_MCCMNC_Tracking:UpdateServiceState:- getOperatorNumeric() == null");
                }
            } 
            else
            {
                MNDLog.e("MNDLOG_JAVA_IFR_POLICY_ENGINE", "IFR_MCCMNC_Tracking:UpdateServiceState:- serviceState == null");
            }

            // Stored and sent to analytics even while the engine is stopped, so IsRoaming has
            // current data after Start.
            m_serviceState = serviceState;

            if(m_Analytics != null)
            {
                MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking:onServiceStateChanged. Executing m_Analytics.UpdateServiceState");
                m_Analytics.UpdateServiceState(m_serviceState);
            }
            else
            {
                MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking:onServiceStateChanged: Skipping m_Analytics.UpdateServiceState as m_Analytics is null");    
            }

            Message msg = Message.obtain();
            msg.what = SERVICE_STATE_CHANGED;
            m_handler.sendMessage(msg);

    }
    
    /**
     * Tracks radio data state changes while IFR is enabled. A change with no pending engine action
     * is treated as external and clears the persisted ownership flags; otherwise it consumes the
     * engine's pending action.
     */
    public void UpdateMobileDataState(MobileDataState dataState)
    {
		if (m_bStopped == false) 
		{
			if (m_policySettingsEngine.ArePolicySettingsReady() == true) 
			{
				if(m_policySettingsEngine.ifrpolicylistmanager.m_bEnableIFR)
				{
	    			MNDLog.d("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking:onMobileDataStateChanged()");
	    			
	    			// A repeated report of the same state does nothing, so a pending engine action
	    			// is consumed only by an actual change.
	    			if (m_MobileDataState != dataState)
	    			{
	    	        	m_MobileDataState = dataState;
	    				
	    				if(m_Analytics != null)
	    				{
	    					MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking:onMobileDataStateChanged. Executing m_Analytics.UpdateInterfaceState");
	    					m_Analytics.UpdateInterfaceState(m_MobileDataState.ordinal(),m_eLastIFRPolicyAction.ordinal());
	    				}
	    				else
	    				{
	    					MNDLog.i("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking:onMobileDataStateChanged: Skipping m_Analytics.UpdateInterfaceState as m_Analytics is null");	
	    				}
	    				if(m_eLastIFRPolicyAction == IFRPolicyAction.NONE) //Data changed outside MND
	    				{
	    					SharedPreferences prefs = m_MNDService.getSharedPreferences("netwise_preferences", MNDService.MODE_MULTI_PROCESS);
	    					SharedPreferences.Editor editor = prefs.edit();
	    					editor.putBoolean("MobileDataDisabledForIFR", false);
	    					editor.putBoolean("MobileDataEnabledForIFR", false);
	    					editor.commit();
	    					m_bNWDDisabledMobileData = false;
	    					m_bNWDEnabledMobileData = false;
	    				}
	    				else
	    				{
	    					// Consuming the action means the next unexplained change counts as
	    					// external.
	    					SetLastIFRPolicyAction(IFRPolicyAction.NONE);
	    				}
	    			}
				}
	    			
			}
		}  	
    }
    
    /**
     * Simulation mode -1 defers to the stored ServiceState, and a null ServiceState counts as not
     * roaming.
     */
    private boolean IsRoaming()
    {
        boolean bRoaming = true;
        
        // In simulation mode, any value other than 1 forces home.
        if( m_nRoamingSimulationMode != -1)
        {
        	if(m_nRoamingSimulationMode != 1)
        		bRoaming = false;
        }
        else
        {
        	bRoaming = false;
        	
			if (m_serviceState != null)
			{
				bRoaming = m_serviceState.getRoaming();
			}
        }
        
        return bRoaming;
    }
	
	/**
	 * Stores the mode read by IsRoaming but does not re-run the IFR evaluation; it takes effect on
	 * the next UpdateIFRState.
	 */
	public void RoamingSimulation(int intMode)
	{
         MNDLog.d("MNDLOG_JAVA_IFR_POLICY_ENGINE", "WWANAnalytics_Tracking:OnRoamingSimulation("+intMode+")");
	    m_nRoamingSimulationMode = intMode;

	    if(m_Analytics != null)
		m_Analytics.RoamingSimulation(intMode);
	}
	
	/**
	 * Routes every message to the engine's HandleMessage on the Looper of the thread that created
	 * the engine.
	 */
	class MessageHandler extends Handler 
	{
	    @Override
	    public void handleMessage(Message msg) {
	    	IFRPolicyEngine.this.HandleMessage(msg);
	        // The base Handler method is still called after dispatch.
	        super.handleMessage(msg);
	    }
	}
}
