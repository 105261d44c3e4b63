/*
 * Enforces a mobile-data usage policy on a single Handler thread. It totals usage from
 * MNDDBDataUsage, compares it with limits from PolicySettingsEngine, switches mobile data off or
 * on through a MNDRadioManagementHelper, and broadcasts status and usage reports to subscriber
 * intents. Start arms a one-second CHECK_POLICY_SETTINGS_READY poll; once settings are ready,
 * persisted state is loaded and EvaluatePolicy runs, and it runs again on the report, midnight and
 * suspend timers and on system intents delivered as message code 0. UpdateMobileDataState and
 * UpdateNetworkState feed observed data changes into HandleNetworkState, which decides whether a
 * change came from this engine or from the user. A user change starts a suspension window, stored
 * as an absolute end time in m_lWWANDataPolicy_SuspendUntil and persisted, during which the engine
 * leaves the data interface alone.
 */
package com.dallenia.mnd;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.ServiceState;
import android.text.format.Time;

import com.dallenia.mnd.DataUsagePolicyEngine.ResultHandler.DataUsagePolicyEvent;
import com.dallenia.mnd.DataUsagePolicyEngine.ResultHandler.DataUsageSuspendedState;
import com.dallenia.mnd.WWANEngine.MobileDataState;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.db.MNDDBDataUsage;
import com.dallenia.nwd.db.MNDDBDataUsage.ReportGenerationMode;
import com.dallenia.nwd.log.MNDLog;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Only the data-interface flag and the suspended state are guarded by locks; the other fields,
 * such as m_lWWANDataPolicy_SuspendUntil and m_AnchorDateReference, are read and written without
 * synchronization by the handler callbacks and the public methods.
 */
public class DataUsagePolicyEngine {
	
	/**
	 * Guards m_bDataInterfaceEnabledStatus; GetWLANDataInterfaceEnabledStatus also holds it while
	 * it reads the wifi radio state.
	 */
	Object m_WWANDataIntefaceLock = new Object();
	/**
	 * Guards m_eDataUsageSuspendedState and is held across its persistence, so within this class
	 * the stored value and the in-memory value are changed together.
	 */
	Object m_WWANDataSuspendedLock = new Object();
	

	/**
	 * Message codes for m_handler. Code 0 is left free because Start registers the handler with
	 * SystemActionListener under 0, and HandleMessage reads messages with that code as carrying an
	 * Intent.
	 */
	public static final int CHECK_POLICY_SETTINGS_READY = 101;
	public static final int REPORT_DATAUSAGE_FOR_EMCS = 102;
	public static final int DATA_USAGE_WWAN_INTERFACE_SUSPENDED_TIMER_ELAPSED = 103;
	public static final int BILLING_CYCLE_STARTED = 104;
	public static final int MIDNIGHT_TIMER = 105;
	public static final int CHECK_FOR_WIFI_STATE_CHANGED_ACTION = 106;
	
	private MNDService m_MNDService = null;
	private MessageHandler m_handler = null;
	private PolicySettingsEngine m_policySettingsEngine = null;
	/**
	 * True from construction until Start and again after Stop; HandleMessage, the report paths,
	 * RemoveOlderRecords and several public entry points return early while it is set.
	 */
	private Boolean  m_bStopped = true;
	private MNDDBDataUsage  m_DBDataUsage = null;

	/**
	 * Last known on/off state of mobile data. HandleNetworkState compares it with the live radio
	 * state to detect a change, so it has to be updated after each change is handled, or every
	 * later call would see the same change again.
	 */
	private Boolean m_bDataInterfaceEnabledStatus = true;
	/**
	 * None means no suspension is recorded; BY_NWD marks that the next data change was caused by
	 * this engine; BY_USER marks a user change, during which the enable and disable paths skip.
	 */
	private DataUsageSuspendedState   m_eDataUsageSuspendedState = DataUsageSuspendedState.None;
	/**
	 * Current ERATE decision, restored from persistence in the constructor;
	 * OnDataUsageNotification only treats an IN or OUT event as new when it differs from this
	 * value.
	 */
	private DataUsagePolicyEvent m_eRatePolicyState = DataUsagePolicyEvent.None;
	/**
	 * Absolute end time of a user-override window in epoch milliseconds; 0 or any time not after
	 * now means no suspension.
	 */
	private long m_lWWANDataPolicy_SuspendUntil = 0;
	/**
	 * Value read from the WifiSuspendDuration preference; a positive value means the wifi radio
	 * policy counts as suspended.
	 */
	private long m_lWifiRadioPolicy_SuspendUntil = 0;
	
	private  ResultHandler m_resultHandler = null;
	
	/**
	 * Date last seen by the engine; a current date before it means the clock moved back, which
	 * ends any user-override window.
	 */
	private Date m_AnchorDateReference = null;
	
	private MNDRadioManagementHelper m_wifiRadioManager = null;
	private ServiceState m_serviceState = null;
	private MNDRadioManagementHelper m_WWANDataManager = null;
			
	/**
	 * Callback for other components; it receives every event that gets past the feature check in
	 * OnDataUsageNotification.
	 */
	public interface ResultHandler {
		enum DataUsageSuspendedState {
			DATA_USAGE_WWAN_INTERFACE_SUSPENDED_BY_NWD,
			DATA_USAGE_WWAN_INTERFACE_SUSPENDED_BY_USER,
			None, 
			;
			/**
			 * Cached values() array so fromOrdinal does not allocate on each call; ordinals follow
			 * declaration order, so fromOrdinal(2) returns None, and an index outside 0..2 throws
			 * ArrayIndexOutOfBoundsException.
			 */
			private static DataUsageSuspendedState[] allValues = values();
		 	public static DataUsageSuspendedState fromOrdinal(int n) {return allValues[n];}
		}
	    enum DataUsagePolicyEvent {
	    	BILLING_CYCLE_STARTED,
	    	IN_POLICY_FOR_ERATE,
	    	OUT_POLICY_FOR_ERATE,
	    	WWAN_DATA_ENABLED,
	    	WWAN_DATA_DISABLED,
	    	None, 
	    	;	
			/**
			 * Same lookup as above; ordinals run 0..5 in declaration order, so fromOrdinal(5)
			 * returns None.
			 */
			private static DataUsagePolicyEvent[] allValues = values();
		 	public static DataUsagePolicyEvent fromOrdinal(int n) {return allValues[n];}
	    }
	    /**
	     * Every call made from this class passes -1 for nReserved.
	     */
	    public void OnDataUsageNotification(DataUsagePolicyEvent event, DataUsageSuspendedState state,int nReserved );
	    
		 
	 }     
	
	
	 /**
	  * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
	  * that builds the engine; that thread must have a Looper, and all engine timers and system
	  * intents are handled on it.
	  */
	 class MessageHandler extends Handler {
		 
		 MessageHandler() {
         }
	        @Override
	        public void handleMessage(Message msg) {        	
	        	// Every message code is dispatched to the outer engine, which drops all of them
	        	// while stopped.
	        	DataUsagePolicyEngine.this.HandleMessage(msg);
	            super.handleMessage(msg);
	        }
	    } 
	    
	    
		/**
		 * Builds the engine in the stopped state, so nothing is scheduled until Start. It restores
		 * the ERATE decision, sets up the wifi and mobile radio helpers, reads the wifi suspend
		 * preference, reconciles the stored anchor date and caches the current mobile data state.
		 */
		public DataUsagePolicyEngine(PolicySettingsEngine policySettingsEngine,MNDService service, MNDDBDataUsage DBDataUsage){		
			m_DBDataUsage = DBDataUsage;
			m_MNDService = service;
			m_policySettingsEngine = policySettingsEngine;
			m_handler = new MessageHandler();
			m_bStopped = true;
			m_eRatePolicyState = DataUsageForEMCS.GetDataUsagePolicyEvent(m_MNDService);
			MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE",  "Datausage_Tracking:HandleMessage:CTR-  m_eRatePolicyState = " + m_eRatePolicyState.name());
			
			  
			m_wifiRadioManager =  new MNDRadioManagementHelper();
			m_wifiRadioManager.Initialize(m_MNDService, "WIFI");
			
			m_WWANDataManager =  new MNDRadioManagementHelper();
			m_WWANDataManager.Initialize(m_MNDService, "WWAN");
			
			
			MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE",  "Datausage_Tracking:HandleMessage:CTR-  Executing IsWLANDataPolicySuspended()");
			
			// Called only for its side effect of loading m_lWifiRadioPolicy_SuspendUntil; the
			// returned value is not used here.
			IsWLANDataPolicySuspended();
				
			// No stored anchor means there is nothing to compare against, so the else branch
			// simply stores the current date.
			m_AnchorDateReference =  DataUsageForEMCS.GetAnchorDateFromSharedPreference(m_MNDService);
			Date currDate = null;
			if(m_AnchorDateReference != null) {
				currDate = DataUsageForEMCS.GetCurrentDate();
				 // The clock moved back since the stored anchor: the suspension end time is reset
				 // to 0 and persisted, which ends any user-override window, and the anchor becomes
				 // the current date.
				 if(currDate.before(m_AnchorDateReference)) {
					MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:HandleMessage:CTR-  User GoingBackIn Time . m_AnchorDateReference Updated from " 
							+ m_AnchorDateReference.toString() 
							+ " to " + currDate.toString());
					m_lWWANDataPolicy_SuspendUntil = 0;
					m_AnchorDateReference = currDate;
					DataUsageForEMCS.PersistSuspendedDuration(m_MNDService, m_lWWANDataPolicy_SuspendUntil);
					DataUsageForEMCS.PersistAnchorDateReference(m_MNDService, m_AnchorDateReference.toString());			 
				 }
			} else {
				m_AnchorDateReference =   DataUsageForEMCS.GetCurrentDate();
				MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:HandleMessage:CTR-   m_AnchorDateReference Updated  to "
						+ m_AnchorDateReference.toString());
				DataUsageForEMCS.PersistAnchorDateReference(m_MNDService, m_AnchorDateReference.toString());
			}
			
			// Seeds the cached flag from the live radio, so the first HandleNetworkState call sees
			// a change only if data really switched after this point.
			SetDataInterfaceEnabledStatus(GetMobileDataStatus(m_MNDService));
			MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:CTR: m_bDataInterfaceEnabledStatus = " + GetWWANDataInterfaceEnabledStatus());
		
		}
		
		private void SetDataInterfaceEnabledStatus(Boolean bDataInterfaceEnabledStatus) {
			  synchronized(m_WWANDataIntefaceLock) {
				  m_bDataInterfaceEnabledStatus = bDataInterfaceEnabledStatus;
				  MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:SetDataInterfaceEnabledStatus Set to "
						  + m_bDataInterfaceEnabledStatus);
						 
			  }
			   
		}
		
		/**
		 * True only when the wifi radio reports WIFI_STATE_ENABLED; ENABLING, DISABLING and the -1
		 * returned when no helper exists all give false.
		 */
		private Boolean GetWLANDataInterfaceEnabledStatus() {
			  synchronized(m_WWANDataIntefaceLock) {
				  int nval = GetWIFIState();
				  if(nval == WifiManager.WIFI_STATE_ENABLED)
					  return true;
			  }
				  
			  return false;
		}
		private Boolean GetWWANDataInterfaceEnabledStatus() {
			  synchronized(m_WWANDataIntefaceLock) {
				  return m_bDataInterfaceEnabledStatus ;
			  }
				  
		}

		/**
		 * Persists on every assignment, including when the same value is set again, while still
		 * holding the lock.
		 */
		private void SetDataUsageSuspendedState(DataUsageSuspendedState eState) {
			  synchronized(m_WWANDataSuspendedLock) {
				  m_eDataUsageSuspendedState = eState;
				  DataUsageForEMCS.PersistWWANDataUsageSuspendedState(m_MNDService, m_eDataUsageSuspendedState);
				  MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:SetDataUsageSuspendedState Set to "
						  + m_eDataUsageSuspendedState.name());
						 
			  }
			   
		}
		
		private DataUsageSuspendedState GetDataUsageSuspendedState() {
			  synchronized(m_WWANDataSuspendedLock) {
				  return m_eDataUsageSuspendedState ;
			  }
				  
		}
	    /**
	     * Returns -1 when no wifi helper exists; otherwise it returns the helper's exact state,
	     * which callers compare against the WifiManager.WIFI_STATE_ constants.
	     */
	    private   int GetWIFIState() {
			
			int nRetVal = -1;
			if(m_wifiRadioManager != null) {
				nRetVal = m_wifiRadioManager.GetExactRadioState();
			}
	          
		     	return nRetVal;
		}
	    
		/**
		 * Builds a log label for a wifi state; values outside the four WifiManager states handled
		 * by the switch yield WIFI_STATE_UNKNOWN.
		 */
		private String GetWIFIStateDescription(int nWiFiState) {
			int WIFI_STATE_INVALID = 1;
			String sWIFIState = "WIFI_STATE_UNKNOWN";
			
			int nCurrWIFIState = nWiFiState;
			if(m_wifiRadioManager != null) {
			  nCurrWIFIState = m_wifiRadioManager.GetExactRadioState();
			}
			switch(nCurrWIFIState) {
			
				case WifiManager.WIFI_STATE_DISABLING: {
					sWIFIState = "WIFI_STATE_DISABLING";
					break;
				}
				case WifiManager.WIFI_STATE_DISABLED: {
					sWIFIState = "WIFI_STATE_DISABLED";
					break;
				}
				case WifiManager.WIFI_STATE_ENABLING: {
					sWIFIState = "WIFI_STATE_ENABLING";
					break;
				}
				case WifiManager.WIFI_STATE_ENABLED: {
					sWIFIState = "WIFI_STATE_ENABLED";
					break;
				}
				default: {
					if(nCurrWIFIState == WIFI_STATE_INVALID)
						sWIFIState = "WIFI_STATE_INVALID";
				}
				break;
			}
			return sWIFIState;
		}
		/**
		 * This getter and the ones after it forward to the policy settings and return a neutral
		 * value (0, null, false or -1) when the settings or their data-usage section are absent,
		 * so callers have to read those values as no policy rather than as real limits.
		 */
		private int GetMaximumAllowedDaystohitMinimumRequiredDataUsageLimit() {
			int nVal = 0;
			if((m_policySettingsEngine != null) && (m_policySettingsEngine.datausageforemcs != null)) {
				nVal =  m_policySettingsEngine.datausageforemcs.GetMaximumAllowedDaystohitMinimumRequiredDataUsageLimit();
			}
			return nVal;
		}
		private double GetMinimumRequiredDataUsageLimit() {
			double dVal = 0;
			if((m_policySettingsEngine != null) && (m_policySettingsEngine.datausageforemcs != null)) {
				dVal =  m_policySettingsEngine.datausageforemcs.GetMinimumRequiredDataUsageLimit();
			}
			return dVal;
		}
		private double GetMaximumAllowedDataUsageLimit() {
			if((m_policySettingsEngine != null) && (m_policySettingsEngine.datausageforemcs != null)) {
				return m_policySettingsEngine.datausageforemcs.GetMaximumAllowedDataUsageLimit();
			}
			return 0;
		}
		
		private Date GetStartBillingDate() {
			Date startBillingDate = null;
			if(m_policySettingsEngine != null) {
				startBillingDate =  m_policySettingsEngine.datausageforemcs.GetStartBillingDate();
			}
			return startBillingDate;
		}
		
		private Map<String, Intent> GetSubscriberMap() {
			if((m_policySettingsEngine != null) && (m_policySettingsEngine.datausageforemcs != null)) {
				return m_policySettingsEngine.datausageforemcs.GetSubscriberMap();
			}
			return null;
		}
		

		/**
		 * Returns the user-override duration in seconds, or -1 without settings; callers arm the
		 * suspend timer only when this is above 0.
		 */
		private int GetSuspendTimerDelayInSeconds() {
			if((m_policySettingsEngine != null) && (m_policySettingsEngine.datausageforemcs != null)) {
				return m_policySettingsEngine.datausageforemcs.GetUserOverrideDurationInSeconds();
			}
			return -1;
		}
		
		private int GetNumberOfDaysElapsedInBillingCycle() {
			int nVal = 0;
			if((m_policySettingsEngine != null) && (m_policySettingsEngine.datausageforemcs != null)) {
				nVal = m_policySettingsEngine.datausageforemcs.NumberOfDaysElapsedInBillingCycle();
			}
			return nVal;
		}
		
		/**
		 * Returns true when there are no settings to populate from, so a missing settings object
		 * is not reported as a failure.
		 */
		private boolean PopulateSubscriber() {
			boolean bVal  = true;
			if((m_policySettingsEngine != null) && (m_policySettingsEngine.datausageforemcs != null)) {
				bVal =  m_policySettingsEngine.datausageforemcs.PopulateSubscriber("subscriber_emcs", m_MNDService);
			}
			return bVal;
		}
		
		/**
		 * Rereads the wifi suspend value on every call; MODE_MULTI_PROCESS makes the preferences
		 * reload, so a value written by another process is seen. The field stays 0 when the key is
		 * absent.
		 */
		private Boolean IsWLANDataPolicySuspended() {
			m_lWifiRadioPolicy_SuspendUntil  = 0;
			SharedPreferences settings = m_MNDService.getSharedPreferences(
					"netwise_preferences", android.content.Context.MODE_MULTI_PROCESS);
			m_lWifiRadioPolicy_SuspendUntil = settings.getLong("WifiSuspendDuration" , 0);
			if(m_lWifiRadioPolicy_SuspendUntil > 0) {
				MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:IsWLANDataPolicySuspended . Evaluated to TRUE . m_lWifiRadioPolicy_SuspendUntil = " + 
						m_lWifiRadioPolicy_SuspendUntil + "ms");
				return true;
			}
			return false;
		}
		
		/**
		 * Has side effects beyond the test. It always cancels the pending suspend-timer message,
		 * and while the window is still running it persists the end time and posts the timer again
		 * for the remaining time. A call after the end time therefore only cancels the timer and
		 * returns false.
		 */
		private Boolean IsWWANDataPolicySuspended() {

			m_handler.removeMessages(DATA_USAGE_WWAN_INTERFACE_SUSPENDED_TIMER_ELAPSED);
			Time now = new Time();
			now.setToNow();
			
			// An end time of 0, or any time not after now, means there is no suspension to honour.
			if(m_lWWANDataPolicy_SuspendUntil <= now.toMillis(true)) {
				return false;
			}
			
			// Example: if the suspension ends at now + 90,000 ms, the timer is posted for 90,000
			// ms. The absolute end time is persisted, as HandleNetworkState does.
			long delay = m_lWWANDataPolicy_SuspendUntil - now.toMillis(true);
			// Both reads use the same Time snapshot, so delay is always positive at this point,
			// because the end time was already found to be later than now.
			if(delay > 0) {
				MNDLog.d("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:IsWWANDataPolicySuspended- Persisting m_lWWANDataPolicy_SuspendUntil = " + 
						m_lWWANDataPolicy_SuspendUntil + " to shared preference");
				DataUsageForEMCS.PersistSuspendedDuration(m_MNDService,m_lWWANDataPolicy_SuspendUntil);
				MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:IsWWANDataPolicySuspended . " + "Evaluated to TRUE. Posting DATA_USAGE_WWAN_INTERFACE_SUSPENDED_TIMER_ELAPSED" +
					" with delay ="	+ delay	+ "ms");
				
				m_handler.sendEmptyMessageDelayed(DATA_USAGE_WWAN_INTERFACE_SUSPENDED_TIMER_ELAPSED, m_lWWANDataPolicy_SuspendUntil - now.toMillis(true));
			}
			
			return true;
		}
		

		private boolean IsNextBillingCycleStarted() {
			if((m_policySettingsEngine != null) && (m_policySettingsEngine.datausageforemcs != null)) {
				return m_policySettingsEngine.datausageforemcs.IsNextBillingCycleStarted(m_MNDService);
			}
			return false;
		}
		private boolean IsWWANShutdownEnabled() {
			if((m_policySettingsEngine != null) && (m_policySettingsEngine.datausageforemcs != null)) {
				return m_policySettingsEngine.datausageforemcs.IsWWANShutdownEnabled();
			}
			return false;
		}
		private boolean IsWLANShutdownEnabled() {
			if((m_policySettingsEngine != null) && (m_policySettingsEngine.datausageforemcs != null)) {
				return m_policySettingsEngine.datausageforemcs.IsWLANShutdownEnabled();
			}
			return false;
		}
		/**
		 * Registration is judged by the same CanSendNotificationToEMCS query that
		 * CanSendNotificationToEMCS below also uses.
		 */
		private boolean IsEMCSRegistered() {
			if((m_policySettingsEngine != null) && (m_policySettingsEngine.datausageforemcs != null)) {
				return m_policySettingsEngine.datausageforemcs.CanSendNotificationToEMCS();
			}
			return false;
		}
		/**
		 * False without a settings engine; the CHECK_POLICY_SETTINGS_READY case keeps polling
		 * until this turns true.
		 */
		private boolean IsPolicySettingsReady() {
			
				if(m_policySettingsEngine != null) {
				return m_policySettingsEngine.ArePolicySettingsReady();
			}
			return false;
		}
		
		private boolean IsDatausageFeatureEnabled() {
			
			if((m_policySettingsEngine != null) && (m_policySettingsEngine.datausageforemcs != null)) {
				return m_policySettingsEngine.datausageforemcs.IsDataUsageFeatureEnabled();
			}
			return false;
		}

		private boolean CanSendNotificationToEMCS() {			
			if((m_policySettingsEngine != null) && (m_policySettingsEngine.datausageforemcs != null)) {
				return m_policySettingsEngine.datausageforemcs.CanSendNotificationToEMCS();
			}
			return false;			
		}
		
		private boolean HasValidEMCSProvidedData() {			
			if((m_policySettingsEngine != null) && (m_policySettingsEngine.datausageforemcs != null)) {
				return m_policySettingsEngine.datausageforemcs.HasValidEMCSProvidedData();
			}
			return false;			
		}
		
		/**
		 * Mobile data counts as available only with a known service state that is not out of
		 * service and with the data radio reported on.
		 */
		private boolean IsWWANAvailable() {
			if (IsWWANServiceAvailable())
				return GetMobileDataStatus(m_MNDService);
			else
				return false;
		}
		
		/**
		 * A null state, which holds before any UpdateServiceState call, counts as no service;
		 * every state other than STATE_OUT_OF_SERVICE, including emergency-only and power-off,
		 * counts as service.
		 */
		private boolean IsWWANServiceAvailable() {
			
			if(m_serviceState!=null && m_serviceState.getState()!=ServiceState.STATE_OUT_OF_SERVICE)
				return true;
			
			return false;
		}

		
		/**
		 * Sends a fixed registration request to this package's ServiceManager as a broadcast, with
		 * a reply_to intent naming a receiver in another package, so the registration path can run
		 * without a real subscriber. The two limits, billing day 15 and 10 days are literal test
		 * values.
		 */
		private void StartEMCSSimulation() {
			// Let's Kick Start EMCS in Simulation Mode !!!! 
			MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:StartEMCSSimulation Set EMCS to Simulation Mode ");
		    Intent incallback = new Intent("com.dallenia.DM.intent.action.GENERIC_PLUGIN_ACTION");
		    incallback.putExtra("PluginAction", "monthly_data_usage");
		    incallback.setComponent(new ComponentName("com.dallenia.DM.global", "com.dallenia.DM.Plugin.GenericReceiver"));

			Intent in = new Intent(); // This is the registration request intent
			in.setAction("REGISTER_FOR_DATA_USAGE_NOTIFICATIONS");
			ComponentName component = new ComponentName("com.dallenia.mnd","com.dallenia.mnd.ServiceManager");
			in.setComponent(component);
			long lMAXIMUM_ALLOWED_3GDATA_USAGE = 2500;
			long lMINIMUM_REQUIRED_3GDATA_USAGE = 1250;
			int nSTART_BILLING_DATE = 15;
			int nDAYS_TO_MEET_MINIMUM_3GDATA_USAGE = 10;
			in.putExtra("maximum_data_usage_allowed_monthly", lMAXIMUM_ALLOWED_3GDATA_USAGE); 
			in.putExtra("minimum_data_usage_required_monthly", lMINIMUM_REQUIRED_3GDATA_USAGE); 
			in.putExtra("start_day_of_billing", nSTART_BILLING_DATE ); 
			in.putExtra("minimum_days_required_monthly " , nDAYS_TO_MEET_MINIMUM_3GDATA_USAGE); 

			in.putExtra("reply_to", incallback);
			in.putExtra("subscriber_id", "subscriber_emcs");
			
			
			MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking: Sending REGISTER_FOR_DATA_USAGE_NOTIFICATIONS intent in  Simulation Mode ");
			UtilityFuncs.SendBroadcast(m_MNDService, in);
				
		}


		/**
		 * Labels used only in logs; any type other than mobile, wifi or WiMAX prints None.
		 */
		private String TechTypeToString(int nType) {
			String sType = "None";
			switch(nType) {
			case ConnectivityManager.TYPE_MOBILE:
				sType = "TYPE_MOBILE";
				break;
			case ConnectivityManager.TYPE_WIFI:
				sType = "TYPE_WIFI";
				break;
			case ConnectivityManager.TYPE_WIMAX:
				sType = "TYPE_WIMAX";
				break;
			}
			return sType;
		}

		 /**
		  * Central decision step, run again by every timer and system intent. It needs the feature
		  * flag and valid subscriber-provided data. It then disables mobile data when usage is
		  * over the maximum, or re-enables it when a billing cycle has begun or no user window is
		  * running. Last, it runs the ERATE check when WLAN shutdown is allowed and mobile data is
		  * available.
		  */
		 private void EvaluatePolicy() {
	    	boolean bDataUsageOverLimit = false;
	    	
	    	if(!IsDatausageFeatureEnabled()) {
	    		MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:EvaluatePolicy- Skipping as IsDatausageFeatureEnabled false"); 
	    		return;
	    	}
	    	if(!HasValidEMCSProvidedData()) {
	    		MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:EvaluatePolicy- Skipping as HasValidEMCSProvidedData false"); 
	    		return;
	    	}
	    	
	    	
	    	// Computed once and passed to CheckERATEPolicy, so both decisions in this pass use the
	    	// same total.
	    	double AccumulatedDataKB = GetAccumulatedDataInKB();
	    	
	    	Boolean bBillingCycleStarted =  false;
	    	// Queried once and reused for the enable branch, the BILLING_CYCLE_STARTED post and
	    	// CheckERATEPolicy.
	    	if(IsNextBillingCycleStarted()) {
	    		bBillingCycleStarted =  true;
	    	}
	    	
	    	double dlimit = GetMaximumAllowedDataUsageLimit();
	    	MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:EvaluatePolicy- Enter AccumulatedData in KB =  "
	    				+ AccumulatedDataKB + " Limit in KB = " + dlimit + " bBillingCycleStarted = " + bBillingCycleStarted );
	    	// Check if AccumulatedData has crossed the limit
	    	if(AccumulatedDataKB > dlimit) {
	    		// The comparison is strict: usage exactly equal to the limit is not over it.
	    		// Example: 2,500.0 KB against a limit of 2,500 stays within policy, while 2,500.4
	    		// KB is over.
	    		bDataUsageOverLimit = true;
	    		MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:EvaluatePolicy- bDataUsageOverLimit is true , GetWWANDataInterfaceEnabledStatus() is " +
	    				GetWWANDataInterfaceEnabledStatus() + " IsWWANShutdownEnabled() is " + IsWWANShutdownEnabled()); 
	    		// Disabling is attempted only when data is recorded as on and the policy allows
	    		// turning it off; CheckAndDisableWWANDataInterface still skips while a user window
	    		// is running.
	    		if(GetWWANDataInterfaceEnabledStatus() && IsWWANShutdownEnabled()) { 
	    			CheckAndDisableWWANDataInterface();
	    		} else {
	    			MNDLog.e("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:SetMobileDataStatus- " +
	    					"Why is 3G interface still down ????. DataUsageSuspendedState = " + GetDataUsageSuspendedState().name());
	    					
	    		}
	    	} else if(bBillingCycleStarted || !IsWWANDataPolicySuspended()) {
	    		
	    		// sCause only feeds the log. Each IsWWANDataPolicySuspended call here cancels the
	    		// suspend timer and, while the window runs, posts it again, so these extra calls
	    		// still leave at most one pending timer.
	    		String sCause;
	    		if(!IsWWANDataPolicySuspended()) {
	    			sCause = "IsWWANDataPolicySuspended is False";
	    		} else {
	    			sCause = "IsWWANDataPolicySuspended is True";
	    		}
	    		if(bBillingCycleStarted && !IsWWANDataPolicySuspended()) {
	    			sCause = "BILLING_CYCLE_STARTED And IsWWANDataPolicySuspended is False";
	    		}
	    		MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:EvaluatePolicy- Executing CheckAndEnableWWANDataInterface  For Reason  =  " + sCause);
	    		// When this branch is entered only because a billing cycle started, a running user
	    		// window still makes CheckAndEnableWWANDataInterface skip the switch.
	    		CheckAndEnableWWANDataInterface();
	    		
	    		if(bBillingCycleStarted) {			 
	    			MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:EvaluatePolicy- Posting  BILLING_CYCLE_STARTED" ); 
	    			// Replaces any pending BILLING_CYCLE_STARTED, so repeated evaluations produce
	    			// a single usage report, sent 3,000 ms later.
	    			m_handler.removeMessages(BILLING_CYCLE_STARTED);
	    			m_handler.sendEmptyMessageDelayed(BILLING_CYCLE_STARTED, 3 * 1000);
	    			// BILLING_CYCLE_STARTED reaches the result handler only;
	    			// OnDataUsageNotification sends nothing to subscribers for this event.
	    			OnDataUsageNotification(DataUsagePolicyEvent.BILLING_CYCLE_STARTED, DataUsageSuspendedState.None , -1);
	    		}
	    	} 
	    	
	    	if(IsWLANShutdownEnabled() && IsWWANAvailable()) {
	    		MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:EvaluatePolicy- Executing CheckERATEPolicy. IsWIFIConnected = " + IsWIFIConnected()); 
		    	// Inside CheckERATEPolicy, bDataUsageOverLimit and bBillingCycleStarted each force
		    	// OUT_POLICY_FOR_ERATE.
		    	CheckERATEPolicy(bBillingCycleStarted,bDataUsageOverLimit,AccumulatedDataKB);
	    	} else {
	    		MNDLog.w("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:EvaluatePolicy- Skipping CheckERATEPolicy as Turn-off WiFi... option is disabled in policy && IsWWANAvailable() == "+IsWWANAvailable()); 
	    	}
	    		    	
	    	MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:EvaluatePolicy- Exit"); 
	    	 
	    }
		 
		    /**
		     * Only logs the action and value of an intent restored from preferences; an intent
		     * whose PluginAction matches none of the three names produces no value log.
		     */
		    private void LogBroadCastIntent(String UriString) {
		    	String sPLUGIN_ACTION = "";
		    	Intent in = DataUsageForEMCS.GetIntentFromSharedPreference(UriString, m_MNDService);
   		    	if(in != null) {
   	    	    	
	    	    	if(in.hasExtra("PluginAction")) {
	    	    		sPLUGIN_ACTION =  in.getStringExtra("PluginAction");
						if(sPLUGIN_ACTION != null) {
							String sValue;
							Boolean bVal;
		    	    		if(sPLUGIN_ACTION.compareToIgnoreCase("wlan_data_status_notification") == 0) {
		    	    			bVal = in.getBooleanExtra("wlan_data_status_notification", true);
		    	    			sValue = bVal.toString(); 	    				
		    	    			MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:NWDBroadcast has PLUGIN_ACTION = " + sPLUGIN_ACTION 
		    	    					+ " with Value Set to "	+ sValue); 
		    	    		}  if(sPLUGIN_ACTION.compareToIgnoreCase("wwan_data_status_notification") == 0) {
		    	    			bVal = in.getBooleanExtra("wwan_data_status_notification", true);
		    	    			sValue = bVal.toString(); 	    				
		    	    			MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:NWDBroadcast has PLUGIN_ACTION = " + sPLUGIN_ACTION 
		    	    					+ " with Value Set to "	+ sValue);
							  	    		} else if((sPLUGIN_ACTION.compareToIgnoreCase("monthly_data_usage") == 0)) {
		    	    			long lVal =  in.getLongExtra("data_usage", -1);
		    	    			sValue = String.valueOf(lVal); 	    				
		    	    			MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:NWDBroadcast has PLUGIN_ACTION = " + sPLUGIN_ACTION 
		    	    					+ " with Value Set to "	+ sValue);
								}
						}
	    	    		else {
	    					MNDLog.e("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:NWDBroadcast has PLUGIN_ACTION = " + " null"); 
    	    				
	    				}
	    			}
	    	    		
	    	    }

		    
		    }
		    

		/**
		 * Sends each subscriber a copy of its stored intent, made with the Intent copy
		 * constructor, so the added extras do not change the stored entry. The copy carries the
		 * wlan action, the live wifi enabled flag and the rounded KB total.
		 */
		private void Send_WLAN_DATA_STATUS_NOTIFICATION(){
			Boolean bVal;
			String sVal;
			Boolean bCanSend = false;	    	
	    	
	    	Map<String, Intent> listSubscribers =   GetSubscriberMap(); 
	    	 if(listSubscribers != null) {
				listSubscribers.size();
				Collection<Intent> lisintents = listSubscribers.values(); 
				if(lisintents != null) {
					lisintents.iterator();   
					Iterator<Intent> it = lisintents.iterator();
					Intent instored = null;
		    		Intent in = null;
					while (it.hasNext()){	    			
		    			instored = it.next();		    	    	
		    			in = new Intent(instored);	
		    			if(in != null) { 
		    				bCanSend = false;
		    				bVal = GetWLANDataInterfaceEnabledStatus();
		    				in = in.putExtra("PluginAction", "wlan_data_status_notification");
		    				in = in.putExtra("interface_status", bVal);
		    				// PluginAction was just put on the copy, so this check always passes
		    				// and bCanSend becomes true.
		    				if(in.hasExtra("PluginAction")) {
								sVal = in.getStringExtra("PluginAction");
								if(sVal == null)
									sVal = "null";
								else
									bCanSend = true;
								MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:Send_WLAN_DATA_STATUS_NOTIFICATION. NWDBroadcast has "+sVal+
									" "+"action before sending"); 
									
							}
		    				
			    			if(bCanSend) {
			    				double AccumulatedDataKB = GetAccumulatedDataInKB();
			    				// Rounded to whole KB for the long extra; for example 1,536.6 KB
			    				// is sent as 1,537.
			    				long lVal = Math.round(AccumulatedDataKB);
			    				in = in.putExtra("data_usage", lVal);		    				
			    				UtilityFuncs.SendBroadcast(m_MNDService, in); 
			    				in.toUri(Intent.URI_INTENT_SCHEME);
			    				MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
			    						"Datausage_Tracking:Send_WLAN_DATA_STATUS_NOTIFICATION Reporting WLAN Status operated by NWD to Subscribers. DATA_INTERFACE_AVAILABLE == " + bVal); 		 
			    			} else {
			    				MNDLog.d("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
			    						"Datausage_Tracking:Send_WLAN_DATA_STATUS_NOTIFICATION Skipping Sending as bCanSend = " + bCanSend); 
			    				
			    			}
		    			}   	
		    		}
				} else {
					MNDLog.w("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
							"Datausage_Tracking:Send_WLAN_DATA_STATUS_NOTIFICATION Skipping  operation  as lisintents == null"); 
						
				}
			}
	    }
	    /**
	     * Same flow as the WLAN sender, but the status comes from the cached mobile data flag in
	     * GetWWANDataInterfaceEnabledStatus rather than from a live radio query.
	     */
	    private void Send_WWAN_DATA_STATUS_NOTIFICATION(){
	    	Boolean bVal;
			String sVal;
			Boolean bCanSend = false;	    	
	    	
	    	Map<String, Intent> listSubscribers =   GetSubscriberMap(); 
	    	 if(listSubscribers != null) {
				listSubscribers.size();
				Collection<Intent> lisintents = listSubscribers.values(); 
				if(lisintents != null) {
					lisintents.iterator();   
					Iterator<Intent> it = lisintents.iterator();
					Intent instored = null;
		    		Intent in = null;
					while (it.hasNext()){	    			
		    			instored = it.next();		    	    	
		    			in = new Intent(instored);	
		    			if(in != null) { 
		    				bCanSend = false;
		    				bVal = GetWWANDataInterfaceEnabledStatus();
		    				in = in.putExtra("PluginAction", "wwan_data_status_notification");
		    				in = in.putExtra("interface_status", bVal);
		    				if(in.hasExtra("PluginAction")) {
								sVal = in.getStringExtra("PluginAction");
								if(sVal == null)
									sVal = "null";
								else
									bCanSend = true;
								MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:Send_WWAN_DATA_STATUS_NOTIFICATION. NWDBroadcast has "+sVal+
									" "+"action before sending"); 
									
							}
		    				
			    			if(bCanSend) {
			    				double AccumulatedDataKB = GetAccumulatedDataInKB();
			    				long lVal = Math.round(AccumulatedDataKB);
			    				in = in.putExtra("data_usage", lVal);		    				
			    				UtilityFuncs.SendBroadcast(m_MNDService, in); 
			    				in.toUri(Intent.URI_INTENT_SCHEME);
			    				MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
			    						"Datausage_Tracking:Send_WWAN_DATA_STATUS_NOTIFICATION Reporting WWAN Status operated by NWD to Subscribers. DATA_INTERFACE_AVAILABLE == " + bVal); 		 
			    			} else {
			    				MNDLog.d("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
			    						"Datausage_Tracking:Send_WWAN_DATA_STATUS_NOTIFICATION  Skipping sending as bCanSend = " + bCanSend); 
			    				
			    			}
		    			}   	
		    		}
				} else {
					MNDLog.w("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
							"Datausage_Tracking:Send_WWAN_DATA_STATUS_NOTIFICATION Skipping  operation  as lisintents == null"); 
						
				}
			}
			
	    }
	    
	    /**
	     * Single fan-out point for policy events. An ERATE event that differs from the current
	     * decision is stored and persisted first, even when the feature is off. The result handler
	     * then gets every event, while subscribers hear only about data changes caused by this
	     * engine and about changed ERATE decisions.
	     */
	    private void OnDataUsageNotification(DataUsagePolicyEvent event, DataUsageSuspendedState state, int nReserved ) 
	    {
	    	Boolean bSendERATENotificationToSubscriber = false;
	    	// Only IN and OUT events are compared with m_eRatePolicyState; a repeated identical
	    	// decision changes nothing and triggers no WLAN check.
	    	if(((event == DataUsagePolicyEvent.IN_POLICY_FOR_ERATE) || (event == DataUsagePolicyEvent.OUT_POLICY_FOR_ERATE)) && (event !=  m_eRatePolicyState)) {
	    		MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
	    				"Datausage_Tracking: OnDataUsageNotification- Changing m_eRatePolicyState from "
	    				+ m_eRatePolicyState.name() + " to " + event.name() + " Enabling CHECK_FOR_WIFI_STATE_CHANGED_ACTION notification");
	    		m_eRatePolicyState = event;
	    		DataUsageForEMCS.PersistDataUsagePolicyEvent(m_MNDService, m_eRatePolicyState);
	    		bSendERATENotificationToSubscriber = true;
	    	}
	    	
	    	if(!IsDatausageFeatureEnabled()) {
	    		MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:OnDataUsageNotification  Skipping as IsDatausageFeatureEnabled() is false");
	    		return;
	    	}
	    	
	    	if(m_resultHandler != null) { 
	    		m_resultHandler.OnDataUsageNotification(event,state,-1);
	    	}
	    	
	    	if(CanSendNotificationToEMCS()) {
	    		
	    		if((event == DataUsagePolicyEvent.WWAN_DATA_DISABLED) || (event == DataUsagePolicyEvent.WWAN_DATA_ENABLED)) {
		    		// A data change recorded as BY_USER is not forwarded to subscribers; only
		    		// changes passed with BY_NWD are.
		    		if(state == DataUsageSuspendedState.DATA_USAGE_WWAN_INTERFACE_SUSPENDED_BY_NWD) {
		    			Send_WWAN_DATA_STATUS_NOTIFICATION();		    			
		    		}
			    } else if((event == DataUsagePolicyEvent.IN_POLICY_FOR_ERATE) || (event == DataUsagePolicyEvent.OUT_POLICY_FOR_ERATE)) {
	    			if(bSendERATENotificationToSubscriber) {
		    			MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:OnDataUsageNotification: Posting  CHECK_FOR_WIFI_STATE_CHANGED_ACTION as m_eRatePolicyState = " + m_eRatePolicyState.name());
	    				// The WLAN check runs 10,000 ms after the decision changes; another change
	    				// within that time replaces the pending check.
	    				m_handler.removeMessages(CHECK_FOR_WIFI_STATE_CHANGED_ACTION);
		    			m_handler.sendEmptyMessageDelayed(CHECK_FOR_WIFI_STATE_CHANGED_ACTION, 10 * 1000);
	    			}
			    } else {
			    	MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:OnDataUsageNotification Skipping Operation  as event = " + event.name());
			    }
	    	}
	    }
	    
	    /**
	     * Derives IN or OUT of policy from usage and elapsed days. The result is IN only when
	     * usage is not over the maximum, is at or under the minimum, and at least the allowed
	     * number of days have passed. Every other case, and any newly started billing cycle, gives
	     * OUT. Example with minimum 1,250, maximum 2,500 and 10 allowed days: 800 KB on day 12
	     * gives IN, 800 KB on day 5 gives OUT, and 1,300 KB gives OUT.
	     */
	    private void CheckERATEPolicy(boolean bBillingCycleStarted, boolean bDataUsageOverMaxLimit, double AccumulatedDataKB ) {
	    	 DataUsagePolicyEvent nextState = null;
	    	 int nNumberOfDaysElapsedInBillingCycle = GetNumberOfDaysElapsedInBillingCycle();
	    	 int nAllowedDaysinBilling =  GetMaximumAllowedDaystohitMinimumRequiredDataUsageLimit();
	    	 MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:CheckERATEPolicy- Enter . nNumberOfDaysElapsedInBillingCycle = " +						
						nNumberOfDaysElapsedInBillingCycle + " nAllowedDaysinBilling = " + nAllowedDaysinBilling + " AccumulatedData in KB = " + AccumulatedDataKB); 
	    	 // A maximum not above the minimum, including both being 0 when settings are missing,
	    	 // returns without any notification, so the previous decision stays in place.
	    	 if(GetMaximumAllowedDataUsageLimit() <=  GetMinimumRequiredDataUsageLimit()) {
					MNDLog.e("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
						"Datausage_Tracking:CheckERATEPolicy. Invalid Data Usage Limits"); 
					return;
				}
	    	 // Every branch below assigns nextState, so this initial value is never the one sent.
	    	 nextState = m_eRatePolicyState ;
				if(!bDataUsageOverMaxLimit) {			
					if(AccumulatedDataKB <=  GetMinimumRequiredDataUsageLimit()) {
						if(nNumberOfDaysElapsedInBillingCycle >=  nAllowedDaysinBilling) {
							nextState = DataUsagePolicyEvent.IN_POLICY_FOR_ERATE;
		    			} else {
		    				nextState = DataUsagePolicyEvent.OUT_POLICY_FOR_ERATE;
		    			}	
		    		} else {
		    			nextState = DataUsagePolicyEvent.OUT_POLICY_FOR_ERATE;
	    			}
		    	} else {
		    		MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
							"Datausage_Tracking:CheckERATEPolicy- bDataUsageOverMaxLimit true"); 
	    			nextState = DataUsagePolicyEvent.OUT_POLICY_FOR_ERATE;
				}
				// A newly started billing cycle always moves out of policy
				if(bBillingCycleStarted) {
					MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
					"Datausage_Tracking:CheckERATEPolicy- bBillingCycleStarted true"); 
	    			nextState = DataUsagePolicyEvent.OUT_POLICY_FOR_ERATE;
				}
				// Called on every evaluation; apart from the result-handler call,
				// OnDataUsageNotification acts on it only when the decision changed.
				OnDataUsageNotification(nextState, DataUsageSuspendedState.None,-1);
				MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
						"Datausage_Tracking:CheckERATEPolicy- Exit"); 
	    }

	    /**
	     * Turns mobile data off only when no user window is running, no suspended state is
	     * recorded and data is recorded as on. After a successful switch the state becomes BY_NWD,
	     * so the data change HandleNetworkState sees next is treated as this engine's own rather
	     * than as a user override.
	     */
	    private void CheckAndDisableWWANDataInterface() {

	    	MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
					"Datausage_Tracking:CheckAndDisableWWANDataInterface ENTER"); 	
	    	if(IsWWANDataPolicySuspended()) {
	    		MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
						"Datausage_Tracking:CheckAndDisableWWANDataInterface Skipping as IsWWANDataPolicySuspended is TRUE"); 
		 
	    	} else if(GetDataUsageSuspendedState() ==  DataUsageSuspendedState.None) {
	    		 
	    		if(GetWWANDataInterfaceEnabledStatus()) {

						// On failure the state stays None, so the next evaluation tries the switch
						// again.
						if(SetMobileDataStatus(false, m_MNDService)) {
							MNDLog.d("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
				  					"Datausage_Tracking:CheckAndDisableWWANDataInterface " +
				  					" Changing SuspendState from " + GetDataUsageSuspendedState().name() + 
				  					" to " +  " DATA_USAGE_WWAN_INTERFACE_SUSPENDED_BY_NWD");		
				  			SetDataUsageSuspendedState(DataUsageSuspendedState.DATA_USAGE_WWAN_INTERFACE_SUSPENDED_BY_NWD);				
						}	
						else {
							MNDLog.e("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
									"Datausage_Tracking:CheckAndDisableWWANDataInterface- SetMobileDataStatus Call Failed"); 
						}
					
	    		} else {
	    			MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
							"Datausage_Tracking:CheckAndDisableWWANDataInterface GetWWANDataInterfaceEnabledStatus is "
							+ GetWWANDataInterfaceEnabledStatus()); 		   			
	    		}
	    	} else {
	    		MNDLog.w("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
						"Datausage_Tracking:CheckAndDisableWWANDataInterface Skipping as GetDataUsageSuspendedState() is "
						+ GetDataUsageSuspendedState().name()); 
		 
	    	}
	    	MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
					"Datausage_Tracking:CheckAndDisableWWANDataInterface EXIT.  GetDataUsageSuspendedState() is "
					+ GetDataUsageSuspendedState().name()); 	
	    }
	    /**
	     * Mirror of the disable path: it switches data on and also records BY_NWD, which tells
	     * HandleNetworkState that the coming change belongs to this engine, so it resets the state
	     * to None and announces WWAN_DATA_ENABLED.
	     */
	    private void CheckAndEnableWWANDataInterface() {

	    	MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
					"Datausage_Tracking:CheckAndEnableWWANDataInterface ENTER"); 	
	    	if(IsWWANDataPolicySuspended()) {
	    		MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
					"Datausage_Tracking:CheckAndEnableWWANDataInterface Skipping as IsWWANDataPolicySuspended is TRUE"); 
		 
	    	} else if(GetDataUsageSuspendedState() ==  DataUsageSuspendedState.None) {
	    		// Skips when data is already recorded as on, so repeated evaluations under the
	    		// limit do nothing.
	    		if(!GetWWANDataInterfaceEnabledStatus()) {
	    			 
					if(SetMobileDataStatus(true, m_MNDService)) {
						MNDLog.d("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
			  					"Datausage_Tracking:CheckAndEnableWWANDataInterface " +
			  					" Changing SuspendState from " + GetDataUsageSuspendedState().name() + " to " +  
			  									" DATA_USAGE_WWAN_INTERFACE_SUSPENDED_BY_NWD");		
			  			SetDataUsageSuspendedState(DataUsageSuspendedState.DATA_USAGE_WWAN_INTERFACE_SUSPENDED_BY_NWD);					
					} else {
						MNDLog.e("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
								"Datausage_Tracking:CheckAndEnableWWANDataInterface- SetMobileDataStatus Call Failed"); 
					}
				
	    		} else {
	    			MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
							"Datausage_Tracking:CheckAndEnableWWANDataInterface Skipping as GetWWANDataInterfaceEnabledStatus is " 
							+ GetWWANDataInterfaceEnabledStatus()); 	   			
	    		}
	    	} else {
	    			MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
						"Datausage_Tracking:CheckAndEnableWWANDataInterface Skipping as GetDataUsageSuspendedState is "
						+ GetDataUsageSuspendedState().name()); 	   	 
		 
	    	}
	    	MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
					"Datausage_Tracking:CheckAndEnableWWANDataInterface EXIT. GetDataUsageSuspendedState() is "
					+ GetDataUsageSuspendedState().name()); 	
	    }

		/**
		 * Broadcasts the current rounded KB total to every subscriber intent that already has a
		 * non-null PluginAction. Unlike the status senders, it writes data_usage onto the intent
		 * object taken from the map rather than onto a copy.
		 */
		private void ReportDataUsageForEMCS() {
			String sVal;
			Boolean bCanSend = false;	    	
			if(m_bStopped)
		    		return;
			
	    	if(CanSendNotificationToEMCS()) {
	    		Map<String, Intent> listSubscribers =   GetSubscriberMap();
	    		if(listSubscribers != null) {
					int nSize = listSubscribers.size();
					MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE",
							"Datausage_Tracking:ReportDataUsageForEMCS "
							+ " listSubscribers Count = " + nSize); 
					
					Collection<Intent> lisintents = listSubscribers.values(); 
					if(lisintents != null) {
						lisintents.iterator();						
						Iterator<Intent> it = lisintents.iterator();						
						Intent in = null;
						while (it.hasNext()){
							
			    			in = it.next();
			    	    	if(in != null) {					    		
		    	    			bCanSend = false;
		    	    			// Stored intents with no PluginAction extra, or with a null one,
		    	    			// are skipped.
		    	    			if(in.hasExtra("PluginAction")) {
									sVal = in.getStringExtra("PluginAction");
									if(sVal == null)
										sVal = "null";
									else
										bCanSend = true;
									MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:ReportDataUsageForEMCS. NWDBroadcast has "+sVal+
										" "+"action before sending"); 
								}
		    	    			if(bCanSend) {
		    	    				double AccumulatedDataKB = GetAccumulatedDataInKB();
		    	    				long lVal = Math.round(AccumulatedDataKB);
		    	    				in = in.putExtra("data_usage", lVal);
		    	    				UtilityFuncs.SendBroadcast(m_MNDService, in); 
		    	    				in.toUri(Intent.URI_INTENT_SCHEME);
		    	    																			
		    	    				MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:ReportDataUsageForEMCS"+ 
		    										" Executing ReportDataUsageForEMCS. AccumulatedData = "
		    											+ AccumulatedDataKB + " KB ,Rounded to " +  lVal +		
		    										" KB"); 		 
		    	    			} else {
		    	    				MNDLog.d("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
		    	    						"Datausage_Tracking:ReportDataUsageForEMCS Skipping sending as bCanSend = " + bCanSend);
		    	    			}
			    	    	}		
						}
					} else {
						MNDLog.w("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
								"Datausage_Tracking:ReportDataUsageForEMCS Skipping  operation  as lisintents == null"); 	 				 
					}
					
				}
	    	} else {
	    		MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
						"Datausage_Tracking:ReportDataUsageForEMCS Skipping Operation  as CanSendNotificationToEMCS() = " +
						m_policySettingsEngine.datausageforemcs.CanSendNotificationToEMCS()); 	 				
	    	}
	    }
		
		/**
		 * Does nothing while stopped or without valid subscriber-provided data; otherwise exactly
		 * one REPORT_DATAUSAGE_FOR_EMCS is pending afterwards, due after the given delay in
		 * milliseconds.
		 */
		private void StartDataUSageReportingTimer(long AnalyticsReportingTimer) {
			 
			if(m_bStopped)
					return;
			
			 
			if(HasValidEMCSProvidedData()) {		
				// A pending report is replaced by one after the given delay. The
				// REPORT_DATAUSAGE_FOR_EMCS case calls this after its own message has been
				// delivered, which keeps the report periodic.
				if(m_handler.hasMessages(REPORT_DATAUSAGE_FOR_EMCS)) {					
					MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
							"Datausage_Tracking:StartDataUSageReportingTimer Removing: REPORT_DATAUSAGE_FOR_EMCS"); 
					m_handler.removeMessages(REPORT_DATAUSAGE_FOR_EMCS); 
				}
				MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
						"Datausage_Tracking:StartDataUSageReportingTimer Posting : REPORT_DATAUSAGE_FOR_EMCS with delay"+ 
							AnalyticsReportingTimer + "ms");
				m_handler.sendEmptyMessageDelayed(REPORT_DATAUSAGE_FOR_EMCS, 
							AnalyticsReportingTimer);	
			} else {
				MNDLog.w("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
						"Datausage_Tracking:StartDataUSageReportingTimer Skipping  operation as EMCS Not Registered"); 
				
			}
		} 
		
		/**
		 * Returns an absolute end time, not a duration: now plus the override seconds times 1000.
		 * Example: 3,600 seconds gives now + 3,600,000 ms. Without settings the -1 seconds gives
		 * now - 1,000, which IsWWANDataPolicySuspended treats as already over.
		 */
		private long CalculateWWANDataPolicyuspendedDurationInMs() {
			Time now = new Time();
			now.setToNow();
			long SuspendUntil = 0;
			SuspendUntil = now.toMillis(true);
			
				SuspendUntil +=	GetSuspendTimerDelayInSeconds() * 1000;
			
			return SuspendUntil;
		}
		/**
		 * Restores the suspended state, persisting it again through SetDataUsageSuspendedState,
		 * and the window end time, then reloads subscribers; the subscriber result is what is
		 * returned.
		 */
		private boolean ReadPersistedSettingsFromSharedPreference() {
			DataUsageSuspendedState estate = DataUsageForEMCS.GetWWANDataUsageSuspendedStateFromSharedPreference(m_MNDService);
			SetDataUsageSuspendedState(estate);
			m_lWWANDataPolicy_SuspendUntil	= DataUsageForEMCS.GetSuspendedDurationFromSharedPreference(m_MNDService);
			return PopulateSubscriber();
		}  
		
		/**
		 * Decides who changed mobile data. The passed network state is only checked against the
		 * live radio for mismatch logging; the decision itself compares the live radio state with
		 * the cached flag. A difference while BY_NWD is recorded is this engine's own switch and
		 * clears the state; any other difference is a user override that starts a suspension
		 * window.
		 */
		private void HandleNetworkState(NetworkInfo.State eState) {
			if(m_bStopped)
				return;
			
			Boolean bDataStatus = false;
			if(!IsPolicySettingsReady()) {		    			
				return;
			}
			
			bDataStatus = GetMobileDataStatus(m_MNDService);
			MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
					"Datausage_Tracking:HandleNetworkState- GetMobileDataStatus == " + 
					bDataStatus); 
			if(eState == NetworkInfo.State.CONNECTED || eState == NetworkInfo.State.CONNECTING) {
				if(bDataStatus != true) {			 
					MNDLog.w("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
					"Datausage_Tracking:HandleNetworkState- Mismatch between Connectivity Change " +
					"State and Data Interface enabled  Status  " +
					""); 
				}
			} 
			if(eState == NetworkInfo.State.DISCONNECTED || eState == NetworkInfo.State.DISCONNECTING) {
				if(bDataStatus != false) {		
					MNDLog.w("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
					"Datausage_Tracking:HandleNetworkState- Mismatch between Connectivity Change " +
					"State and Data Interface disabled  Status  " +
					""); 
				}
			} 
			// compareTo on the two Booleans returns 0 only when they are equal, so this branch
			// runs exactly when the live state differs from the cached one.
			if(bDataStatus.compareTo(GetWWANDataInterfaceEnabledStatus()) != 0) {
				MNDLog.d("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
						"Datausage_Tracking:HandleNetworkState- Detected Change in Mobile Data Status . " +
						"bDataStatus = " + bDataStatus + "  and m_bDataInterfaceEnabledStatus = "+m_bDataInterfaceEnabledStatus);  
				if( GetDataUsageSuspendedState() == DataUsageSuspendedState.DATA_USAGE_WWAN_INTERFACE_SUSPENDED_BY_NWD){
					DataUsagePolicyEvent event = DataUsagePolicyEvent.None;
					if(bDataStatus) { 
		    			event = DataUsagePolicyEvent.WWAN_DATA_ENABLED;
		    		}
		    		else
		    			event = DataUsagePolicyEvent.WWAN_DATA_DISABLED;
			  		// Clearing the state before caching the flag and notifying means the next
			  		// difference, if any, is again treated as a user action.
			  		SetDataUsageSuspendedState(DataUsageSuspendedState.None);
			  		MNDLog.d("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
		  					"Datausage_Tracking:HandleNetworkState-" +
		  					" Changing from " + GetDataUsageSuspendedState().name() + " to None");
				  		 SetDataInterfaceEnabledStatus(bDataStatus);
			    		OnDataUsageNotification(event,DataUsageSuspendedState.DATA_USAGE_WWAN_INTERFACE_SUSPENDED_BY_NWD,-1);
				} else { // User override here
					DataUsagePolicyEvent event = DataUsagePolicyEvent.None;
					if(bDataStatus) {
		    			event = DataUsagePolicyEvent.WWAN_DATA_ENABLED;
		    		}
		    		else
		    			event = DataUsagePolicyEvent.WWAN_DATA_DISABLED;		
			  	
					MNDLog.d("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:HandleNetworkState- Changing SuspendState from " +
							GetDataUsageSuspendedState().name() + " to " +  " DATA_USAGE_WWAN_INTERFACE_SUSPENDED_BY_USER");
			  	
					// Recorded even when the previous state was None; from here
					// CheckAndEnableWWANDataInterface and CheckAndDisableWWANDataInterface skip
					// until the state returns to None.
					SetDataUsageSuspendedState(DataUsageSuspendedState.DATA_USAGE_WWAN_INTERFACE_SUSPENDED_BY_USER);
	    			//  Since a Manual Override has taken place, discard any already posted
	    			//		DATA_USAGE_WWAN_INTERFACE_SUSPENDED_TIMER_ELAPSED messages
	    			m_handler.removeMessages(DATA_USAGE_WWAN_INTERFACE_SUSPENDED_TIMER_ELAPSED); 
					// A new window always starts from now and replaces any earlier end time.
					m_lWWANDataPolicy_SuspendUntil = CalculateWWANDataPolicyuspendedDurationInMs();
					MNDLog.d("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
							"Datausage_Tracking:HandleNetworkState- Persisting m_lWWANDataPolicy_SuspendUntil = " + 
							m_lWWANDataPolicy_SuspendUntil + " to shared preference");
					DataUsageForEMCS.PersistSuspendedDuration(m_MNDService,m_lWWANDataPolicy_SuspendUntil);
					MNDLog.d("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:HandleNetworkState- CalculateWWANDataPolicyuspendedDurationInMs() = "+
							m_lWWANDataPolicy_SuspendUntil);
					// With a zero or negative override duration no timer is armed here, and the
					// computed end time is not after now.
					if(GetSuspendTimerDelayInSeconds() > 0) {
						m_handler.removeMessages(DATA_USAGE_WWAN_INTERFACE_SUSPENDED_TIMER_ELAPSED);
						MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
								"Datausage_Tracking:HandleNetworkState- Posting DATA_USAGE_WWAN_INTERFACE_SUSPENDED_TIMER_ELAPSED with delay of " +
								(GetSuspendTimerDelayInSeconds() * 1000) + "ms");
						m_handler.sendEmptyMessageDelayed(DATA_USAGE_WWAN_INTERFACE_SUSPENDED_TIMER_ELAPSED, GetSuspendTimerDelayInSeconds() * 1000);
					}
					// Caching the new state last keeps the next call from reporting the same
					// change again.
					SetDataInterfaceEnabledStatus(bDataStatus);
    		    	OnDataUsageNotification(event, DataUsageSuspendedState.DATA_USAGE_WWAN_INTERFACE_SUSPENDED_BY_USER,-1);
				}
				
			} 
			else {
					MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
					"Datausage_Tracking:HandleNetworkState- Skipping DataUsageSuspendedState handling as no change in Data interface detected " +
					""); 
			}
				
		}
		
		/**
		 * Keeps exactly one MIDNIGHT_TIMER pending. format3339(true) gives a date-only string, and
		 * parsing it back yields a day start; adding 86,400,000 ms and subtracting now gives the
		 * delay. Example: a day start 6 hours before now gives 86,400,000 − 21,600,000 =
		 * 64,800,000 ms.
		 */
		private void SetMidnightTimer() {
			m_handler.removeMessages(MIDNIGHT_TIMER);
			Time now = new Time();
			Time midnight = new Time();
			now.setToNow();
			midnight.parse3339(now.format3339(true));
			long midnight_delay = midnight.toMillis(false) + 86400000 - now.toMillis(false);
			m_handler.sendEmptyMessageDelayed(MIDNIGHT_TIMER,midnight_delay);
			return;
		}

		/**
		 * Divides the raw total by 1024 and clamps zero and negative results, including the -1.0
		 * failure value, to 0. Example: 2,097,152 gives 2,048 KB.
		 */
		private double GetAccumulatedDataInKB( ) {
			double AccumulatedData = GetAccumulatedData();
			double AccumulatedDataKB = 0;
			if(AccumulatedData > 0)
    		{
    			AccumulatedDataKB = AccumulatedData/1024;
    		}
			if(AccumulatedDataKB <= 0 ) {
				AccumulatedDataKB = 0;
			}
			return AccumulatedDataKB;
		}
		
	    /**
	     * Runs on the handler's Looper thread, so the timer cases here never overlap one another.
	     * Every message is dropped while stopped, including ones queued before Stop.
	     */
	    private void HandleMessage(Message msg) {
	    	if(m_bStopped)
	    		return;
			
	    	
	    	Boolean bWIFIEnabled = true;
	    	Boolean bWIFISuspended = false;
	    	long lDelay = 0;
	    	switch(msg.what) {
		    	case(CHECK_POLICY_SETTINGS_READY) : {
		    		MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
							"Datausage_Tracking:HandleMessage:CHECK_POLICY_SETTINGS_READY"); 
		    		
		    		// Removing first keeps a single pending poll even if this case is entered more
		    		// than once.
		    		m_handler.removeMessages(CHECK_POLICY_SETTINGS_READY);
		    		if(!IsPolicySettingsReady()) {
		    			MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
		    					"Datausage_Tracking:HandleMessage:CHECK_POLICY_SETTINGS_READY-" + 
		    					" " + " Posting  with delay 1000"); 
		    			// Polls once per second until the settings engine is ready; nothing else
		    			// is scheduled before then.
		    			m_handler.sendEmptyMessageDelayed(CHECK_POLICY_SETTINGS_READY, 1000);
		    			break;
		    			
		    		} 
		    		
		    		if(IsDatausageFeatureEnabled()) {
		    			// Persisted state has to be loaded before EvaluatePolicy, which reads the
		    			// suspended state and the window end time.
		    			ReadPersistedSettingsFromSharedPreference();		    			
		    			MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
		    					"Datausage_Tracking:HandleMessage:CHECK_POLICY_SETTINGS_READY-" + 
		    	  						" " + " Executing EvaluatePolicy"); 
		    			EvaluatePolicy();
		    			
		    			
		    			if(m_handler.hasMessages(BILLING_CYCLE_STARTED)) { // NWD killed while BILLING_CYCLE_STARTED in play
		    				MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
		    						"Datausage_Tracking:CHECK_POLICY_SETTINGS_READY-" + 
		    						" NWD Service Stopped or Crashed . Later " + 
		    						" Restarting in to Next Billing Cycle"); 
			    			 
			    	    }
		    			
		    			
		    		// NWD starting up with 3G data disabled and no suspend state recorded
		    		// is treated as a user override and respected
	    	    	if(  
	    	    			(m_lWWANDataPolicy_SuspendUntil == 0) && 
	    	    			(!GetWWANDataInterfaceEnabledStatus()) &&
	    	    			(GetDataUsageSuspendedState() == DataUsageSuspendedState.None)
	    	    			) {	    	    		
	    					 MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
	    	    				"Datausage_Tracking:HandleMessage:CHECK_POLICY_SETTINGS_READY- " +
	    	    			 "NWD starting up with 3G Data disabled" +
	    	    			 " . " + 
	    	    			 "Consider this equivalent to User Override and respect it"); 
	    					  
	    					 MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
			    					"Datausage_Tracking:HandleMessage:CHECK_POLICY_SETTINGS_READY-" + 
			    					    " Changing SuspendState from " +
			    	    	  	  GetDataUsageSuspendedState().name() + " to " +  
			    					" DATA_USAGE_WWAN_INTERFACE_SUSPENDED_BY_USER");		
					  			// These steps match the user-override branch of
					  			// HandleNetworkState, except that no notification is sent.
					  			SetDataUsageSuspendedState(DataUsageSuspendedState.DATA_USAGE_WWAN_INTERFACE_SUSPENDED_BY_USER);
			    			
		    					m_handler.removeMessages(DATA_USAGE_WWAN_INTERFACE_SUSPENDED_TIMER_ELAPSED); 
						    	m_lWWANDataPolicy_SuspendUntil = CalculateWWANDataPolicyuspendedDurationInMs();		    	
								
								MNDLog.d("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
								"Datausage_Tracking:HandleMessage:CHECK_POLICY_SETTINGS_READY-" + 
								" Persisting m_lWWANDataPolicy_SuspendUntil = " + 
										  m_lWWANDataPolicy_SuspendUntil + " to shared preference");					  
								DataUsageForEMCS.PersistSuspendedDuration(m_MNDService,m_lWWANDataPolicy_SuspendUntil);
						  
								MNDLog.d("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
							    "Datausage_Tracking:HandleMessage:CHECK_POLICY_SETTINGS_READY-" + 
								" CalculateWWANDataPolicyuspendedDurationInMs() =  "+
													  m_lWWANDataPolicy_SuspendUntil);
								if(GetSuspendTimerDelayInSeconds() > 0) {
									m_handler.removeMessages(DATA_USAGE_WWAN_INTERFACE_SUSPENDED_TIMER_ELAPSED);
									MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
											"Datausage_Tracking:HandleMessage:CHECK_POLICY_SETTINGS_READY- " +
											"Posting DATA_USAGE_WWAN_INTERFACE_SUSPENDED_TIMER_ELAPSED with delay of " +
											(GetSuspendTimerDelayInSeconds() * 1000) + "ms");
									m_handler.sendEmptyMessageDelayed(DATA_USAGE_WWAN_INTERFACE_SUSPENDED_TIMER_ELAPSED, GetSuspendTimerDelayInSeconds() * 1000);
								}													 
	    	    	}	
	    	    	
		    			
		    			MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
								"Datausage_Tracking:HandleMessage:CHECK_POLICY_SETTINGS_READY- " +
								"Posting (0) : REPORT_DATAUSAGE_FOR_EMCS with delay"+ 
									m_policySettingsEngine.AnalyticsRxTxUpdatingTimerInms + "ms m_bDataInterfaceEnabledStatus = " + GetWWANDataInterfaceEnabledStatus());
		    			// Starts the periodic report loop: each REPORT_DATAUSAGE_FOR_EMCS tick
		    			// reports, reschedules itself with this same interval and evaluates again.
		    			StartDataUSageReportingTimer((long)(m_policySettingsEngine.AnalyticsRxTxUpdatingTimerInms));
		    			
		    			
		    			// Arms the first daily re-evaluation; the MIDNIGHT_TIMER case arms the
		    			// next one itself.
		    			SetMidnightTimer();
		    			
		    		} else {
		    			MNDLog.d("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
		    	  						"Datausage_Tracking:HandleMessage:CHECK_POLICY_SETTINGS_READY- " +
		    	  						"Skipping StartDataUSageReportingTimer as IsDatausageFeatureEnabled is false");
		    			
		    		}
		    		
		    		break;
		    	}	    		
		    	case(REPORT_DATAUSAGE_FOR_EMCS) : {
		    		
		    		MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
		    				"Datausage_Tracking: HandleMessage:REPORT_DATAUSAGE_FOR_EMCS"); 
		    		
		    		if(IsDatausageFeatureEnabled()) {
		    		  
		    			// Rescheduling happens on every tick while the feature is on; with the
		    			// feature off no new report is posted, and the loop stays stopped until
		    			// CHECK_POLICY_SETTINGS_READY or a registration starts it again.
		    			ReportDataUsageForEMCS();		    		
		    	    	StartDataUSageReportingTimer((long)(m_policySettingsEngine.AnalyticsRxTxUpdatingTimerInms));
			    	   	MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
									"Datausage_Tracking:HandleMessage:REPORT_DATAUSAGE_FOR_EMCS- " +
		    				" Executing EvaluatePolicy");
		    			EvaluatePolicy();
		    		} else {
			    		MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
								"Datausage_Tracking:HandleMessage:REPORT_DATAUSAGE_FOR_EMCS- " +
			    				" Skipping as IsDatausageFeatureEnabled() = " + IsDatausageFeatureEnabled());
		    			
		    		}
		    		break;
		    	}	
		    	case(DATA_USAGE_WWAN_INTERFACE_SUSPENDED_TIMER_ELAPSED) : {
		    		MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
							"Datausage_Tracking:HandleMessage:DATA_USAGE_WWAN_INTERFACE_SUSPENDED_TIMER_ELAPSED"); 
		    		
		    			if(IsDatausageFeatureEnabled()) {
			    			MNDLog.d("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
				    				"Datausage_Tracking:HandleMessage:DATA_USAGE_WWAN_INTERFACE_SUSPENDED_TIMER_ELAPSED-" +
				    				" Changing SuspendState from "  	
						  					+ GetDataUsageSuspendedState().name() + " to " + " None");		
					  			// The window is over, so clearing the state lets EvaluatePolicy
					  			// switch data again.
					  			SetDataUsageSuspendedState(DataUsageSuspendedState.None);
					  			 		  		 	
			    	    		MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
			    	    				"Datausage_Tracking:HandleMessage:DATA_USAGE_WWAN_INTERFACE_SUSPENDED_TIMER_ELAPSED-" +
			    	    				"  Executing EvaluatePolicy");
						    	EvaluatePolicy();
					  		} else {
					  			MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
										"Datausage_Tracking:HandleMessage:DATA_USAGE_WWAN_INTERFACE_SUSPENDED_TIMER_ELAPSED-" +
						    			" Skipping as IsDatausageFeatureEnabled() = " + IsDatausageFeatureEnabled());    			
						    		   			
					  		}
		    		break;
		    	}	
		    	case(BILLING_CYCLE_STARTED) : {
		    		MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
							"Datausage_Tracking:HandleMessage:BILLING_CYCLE_STARTED- " +
							"Executing ReportDataUsageForEMCS"); 
		    		 	
		    		if(IsDatausageFeatureEnabled()) {
		    			// One delayed report after a new billing cycle; unlike
		    			// REPORT_DATAUSAGE_FOR_EMCS it does not reschedule.
		    			ReportDataUsageForEMCS();
		    		}else {
		    			MNDLog.d("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
								"Datausage_Tracking:HandleMessage:BILLING_CYCLE_STARTED- " +
					    		" Skipping ReportDataUsageForEMCS Operation as IsDatausageFeatureEnabled is false");
				    		
				    	}
		    		break;
		    	}
		    	case(MIDNIGHT_TIMER) : {
		    		
		    		// Advancing the anchor each day keeps the clock-moved-back test in the
		    		// time-change case working against a recent date.
		    		m_AnchorDateReference =  DataUsageForEMCS.GetCurrentDate();
		    		DataUsageForEMCS.PersistAnchorDateReference(m_MNDService, m_AnchorDateReference.toString());
					SetMidnightTimer();
					MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE",
							"Datausage_Tracking:HandleMessage:MIDNIGHT_TIMER- " + 
							" Executing EvaluatePolicy . m_AnchorDateReference Updated to "+
							m_AnchorDateReference.toString()); 
							
					EvaluatePolicy();
					break;
		    	}
		    	case(0) : {
		    		
		    		// Intents arrive in msg.obj from SystemActionListener; action stays empty for
		    		// a null intent and is only used in log text.
		    		String action = "";
		    		Intent intent = (Intent) msg.obj;
		    		if(intent != null)
		    			action = intent.getAction();
				   
				   if(IsDatausageFeatureEnabled()) {
			    		// A wifi state change is only logged here; the WLAN decision is made in
			    		// the CHECK_FOR_WIFI_STATE_CHANGED_ACTION case.
			    		if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {   		
			    			int wifiState = GetWIFIState();
			    			MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
									"Datausage_Tracking:HandleMessage:WIFI_STATE_CHANGED_ACTION)- " + 		
			    					"Executing  GetWIFIState = " + GetWIFIStateDescription(wifiState)); 					
	
			    		} 
			    		// Any date, time or time-zone change reconciles the anchor date, rechecks
			    		// the window, prunes old records, re-arms the midnight timer and
			    		// evaluates.
			    		if (intent.getAction().equals(Intent.ACTION_DATE_CHANGED) ||
			    				intent.getAction().equals(Intent.ACTION_TIME_CHANGED) ||
			    				intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {						    	
							
							Date currDate =  DataUsageForEMCS.GetCurrentDate();
							 // Example: an anchor on the 20th with the clock set back to the 18th
							 // ends the user-override window by zeroing and persisting its end
							 // time.
							 if(currDate.before(m_AnchorDateReference)) {
								MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:HandleMessage:ACTION_TIME_CHANGED-  User GoingBackIn Time . m_AnchorDateReference Updated from " 
										+ m_AnchorDateReference.toString() 
										+ " to " + currDate.toString());
								m_lWWANDataPolicy_SuspendUntil	= 0;
								DataUsageForEMCS.PersistSuspendedDuration(m_MNDService,m_lWWANDataPolicy_SuspendUntil);
								m_AnchorDateReference = currDate;
								
							 } else {
								 m_AnchorDateReference = currDate;							 
								MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:HandleMessage:ACTION_TIME_CHANGED-   m_AnchorDateReference Updated  to "
										+ m_AnchorDateReference.toString());
							}
							DataUsageForEMCS.PersistAnchorDateReference(m_MNDService, m_AnchorDateReference.toString());
							// Also posts the suspend timer again for the remaining time after a
							// forward change, or cancels it when the window has passed.
							if(!IsWWANDataPolicySuspended()) {  
					  				MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:HandleMessage:" + action + "-" +
					  						" Update DataUsageSuspendedState from " + GetDataUsageSuspendedState().name() + 
					  						" to None as ACTION_DATE_CHANGED intent gone past the useroverride duration set");
											// Once the window has ended, any recorded state is
											// cleared; while it is still running the state is left
											// as it is.
											SetDataUsageSuspendedState(DataUsageSuspendedState.None);
				    	    	}  else {
					  				MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:HandleMessage:" + action + 
											"- Update DataUsageSuspendedState from " + GetDataUsageSuspendedState().name() + 
					  						" to None as ACTION_DATE_CHANGED intent gone past the useroverride duration set");
				    	    	}		
					    		MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
					    				"Datausage_Tracking:HandleMessage:" + action + 
										"- Executing RemoveOlderRecords And EvaluatePolicy for "+ 
			    	  						action + " intent"); 
					    		// Record pruning is tied to date and time changes and runs before
					    		// the new evaluation.
					    		RemoveOlderRecords();
					    		SetMidnightTimer();
		    	    			MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:HandleMessage:" + action + "-" +
					  						 "  Executing EvaluatePolicy"); 
						    	EvaluatePolicy();
						  		    		
			    		}
			    		// Unlocking the device re-arms the midnight timer from the current time
			    		// and evaluates again.
			    		if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
							SetMidnightTimer();
		    	    		
									MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:HandleMessage:" + action + "-" +
											"  Executing EvaluatePolicy"); 
									EvaluatePolicy();
						}					
			  		} else {
			  			MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:HandleMessage:"+ action + "-"  +
								" Skipping as IsDatausageFeatureEnabled() = " + IsDatausageFeatureEnabled()); 
					   	    			
			    	}
		    		break;
		    	}
		    	case(CHECK_FOR_WIFI_STATE_CHANGED_ACTION): {
						 // Acts on the current ERATE decision. Under IN_POLICY the notification
						 // goes out when wifi is not enabled, under OUT_POLICY when it is enabled,
						 // and in both cases only when the wifi policy is not suspended; a
						 // suspended policy retries later instead.
						 bWIFIEnabled = GetWLANDataInterfaceEnabledStatus();
                        bWIFISuspended = IsWLANDataPolicySuspended();
                        // lDelay is the stored wifi suspend value plus 3,000 ms, used directly as
                        // a message delay; for example, a stored 60,000 gives a retry in 63,000
                        // ms. When not suspended it is 0 and no retry is posted.
                        if (bWIFISuspended == true)
                             lDelay = m_lWifiRadioPolicy_SuspendUntil + 3000;
                        else
                             lDelay = 0;
                       
                        MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE",
                                    "Datausage_Tracking:HandleMessage: Handling CHECK_FOR_WIFI_STATE_CHANGED_ACTION . "
                                    + "m_eRatePolicyState = " + m_eRatePolicyState.name() + " bWIFIEnabled = "+ bWIFIEnabled 
                                    + " bWIFISuspended = "+ bWIFISuspended + " lDelay = "+ lDelay); 
                       
                        // With any other decision, such as None, nothing is sent and no retry is
                        // posted.
                        if(m_eRatePolicyState == DataUsagePolicyEvent.IN_POLICY_FOR_ERATE) {
                            if((bWIFIEnabled == false) && (bWIFISuspended == false)) {
                                 MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE",
                                                   "Datausage_Tracking:HandleMessage:CHECK_FOR_WIFI_STATE_CHANGED_ACTION-" +
                                                   " Executing Send_WLAN_DATA_STATUS_NOTIFICATION"); 
                                 Send_WLAN_DATA_STATUS_NOTIFICATION();
                            } else if(lDelay > 0) {
                                 MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE",
                                                      "Datausage_Tracking:HandleMessage: Posting  CHECK_FOR_WIFI_STATE_CHANGED_ACTION "
                                                   + "as WLAN Radio operation is Suspended for " + lDelay + "ms. "
                                                   + "m_eRatePolicyState = " + m_eRatePolicyState.name()); 
                                 m_handler.removeMessages(CHECK_FOR_WIFI_STATE_CHANGED_ACTION);
                                 m_handler.sendEmptyMessageDelayed(CHECK_FOR_WIFI_STATE_CHANGED_ACTION, lDelay);
                            }
                       } else if(m_eRatePolicyState == DataUsagePolicyEvent.OUT_POLICY_FOR_ERATE) {
                            if((bWIFIEnabled == true) && (bWIFISuspended == false)) {
                                 MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE",
                                                   "Datausage_Tracking:HandleMessage:CHECK_FOR_WIFI_STATE_CHANGED_ACTION-" +
                                                   " Executing Send_WLAN_DATA_STATUS_NOTIFICATION"); 
                                 Send_WLAN_DATA_STATUS_NOTIFICATION();
                            } else if(lDelay > 0) {
                                  MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE",
                                                      "Datausage_Tracking:HandleMessage: Posting  CHECK_FOR_WIFI_STATE_CHANGED_ACTION "
                                                   + "as WLAN Radio operation is Suspended for " + lDelay + "ms. "
                                                   + "m_eRatePolicyState = " + m_eRatePolicyState.name()); 
                                 m_handler.removeMessages(CHECK_FOR_WIFI_STATE_CHANGED_ACTION);
                                 m_handler.sendEmptyMessageDelayed(CHECK_FOR_WIFI_STATE_CHANGED_ACTION, lDelay);
                            }
                       }
		    			break;
		    	}
	    	} // switch
	    }
	    
	    /**
	     * Drops records older than the configured lifespan; does nothing while stopped or without
	     * a database.
	     */
	    public void RemoveOlderRecords() {
	    	if(m_bStopped)
	    		return;			
	    	if(m_DBDataUsage != null) {
	    		m_DBDataUsage.RemoveRecordsOlderThan(m_policySettingsEngine.datausageforemcs.
	    				GetDataUsageRecordsLifeSpan());
	    	}
	    		
	    }
	    
	    /**
	     * Raw total used by the policy. With ready settings and valid subscriber data it sums the
	     * current billing cycle from its start date; otherwise it falls back to a weekly total
	     * from today. Returns -1.0 when there is no database, which GetAccumulatedDataInKB turns
	     * into 0.
	     */
	    public double GetAccumulatedData() 
	    {
	    	double AccumulatedData = 0;
	    	if(IsPolicySettingsReady() && HasValidEMCSProvidedData()) {
				
		    	if(m_DBDataUsage != null) {
		    		
		    		MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
							"Datausage_Tracking:GetAccumulatedData Executing(0) m_DBDataUsage.GetAccumulatedData"); 
		    		Date startBillingdate = GetStartBillingDate();
		    		AccumulatedData = m_DBDataUsage.GetAccumulatedData(ReportGenerationMode.BY_BILLING_CYCLE, startBillingdate);
		    	}	else
		    		AccumulatedData = -1.0;	
		    	
	    	} else if(m_DBDataUsage != null) {
	    		MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
						"Datausage_Tracking:GetAccumulatedData Executing(1) m_DBDataUsage.GetAccumulatedData"); 
	    		Date currentdate = DataUsageForEMCS.GetCurrentDate();
	    		AccumulatedData = m_DBDataUsage.GetAccumulatedData(ReportGenerationMode.WEEKLY, currentdate);
	    	} else
		    		AccumulatedData = -1.0;			    	
	    	return AccumulatedData;
	    }
	    
	    /**
	     * Monthly total for one network type, counted from the billing start date. Returns 0 when
	     * settings are not ready, and -1.0 when they are ready but no database exists.
	     */
	    public double GetAccumulatedData(int techtype) 
	    {
	    	double AccumulatedData = 0;
	    	if(IsPolicySettingsReady()) {
				
		    	if(m_DBDataUsage != null) {
		    		
		    		MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
							"Datausage_Tracking:GetAccumulatedData Executing(0) m_DBDataUsage.GetAccumulatedData"); 
		    		Date startBillingdate = GetStartBillingDate();
		    		AccumulatedData = m_DBDataUsage.GetAccumulatedData(ReportGenerationMode.MONTHLY, startBillingdate, techtype);
		    	}	else
		    		AccumulatedData = -1.0;	
		    	
	    	}
	    	else {
	    		MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
						"Datausage_Tracking:GetAccumulatedData Skipping Executing(0) m_DBDataUsage.GetAccumulatedData"
						+ " as policysettings are not ready"); 
	    	}      	
	    	return AccumulatedData;
	    }
	    
	    /**
	     * Starts at -1.0, which is returned unchanged when settings are not ready or no database
	     * exists.
	     */
	    public double GetAccumulatedData(ReportGenerationMode mode, Date startdate, int techtype) 
	    {
	    	double AccumulatedData = -1.0;
	    	if(IsPolicySettingsReady()) {
	    		
		    	if(m_DBDataUsage != null) {
		    		
		    		MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
							"Datausage_Tracking:GetAccumulatedData(...) Executing m_DBDataUsage.GetAccumulatedData"); 
		    		
		    		AccumulatedData = m_DBDataUsage.GetAccumulatedData(mode, startdate, techtype);
		    	}	
		    	
	    	} else {
	    		MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
						"Datausage_Tracking:GetAccumulatedData(...) Skipping Executing m_DBDataUsage.GetAccumulatedData "
						+ "as policysettings are not ready"); 
	    	}      	
	    	return AccumulatedData;
	    }
	    
	    /**
	     * Records traffic even while stopped or before settings are ready; only a missing database
	     * skips it.
	     */
	    public void AccumulateData(double bytesin, double bytesout, int techtype)
	    {
	    	if(m_DBDataUsage != null) {
	    		
	    		MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
						"Datausage_Tracking:AccumulateData Executing m_DBDataUsage.AccumulateData with " +
						"bytesin = " + bytesin + " bytesout = " + bytesout + " " +
						 "techtype = " + TechTypeToString(techtype)); 
	    		m_DBDataUsage.AccumulateData(bytesin, bytesout, techtype);
	    		
	    	}
	    }

	    

	    /**
	     * Setting m_bStopped first makes HandleMessage drop anything still queued, including
	     * MIDNIGHT_TIMER and CHECK_FOR_WIFI_STATE_CHANGED_ACTION, which are not removed here. The
	     * live data state is cached and the suspended state persisted once more before stopping.
	     */
	    public void Stop() {
	    	MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Stop");
	    	m_bStopped = true;
	    	SystemActionListener.getInstance().unregisterHandler(m_handler);
	    	m_handler.removeMessages(BILLING_CYCLE_STARTED);
	    	m_handler.removeMessages(CHECK_POLICY_SETTINGS_READY);
	    	m_handler.removeMessages(REPORT_DATAUSAGE_FOR_EMCS);
	    	m_handler.removeMessages(DATA_USAGE_WWAN_INTERFACE_SUSPENDED_TIMER_ELAPSED);
    	 
	    	
	    	SetDataInterfaceEnabledStatus(GetMobileDataStatus(m_MNDService));
	  	  MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
			    	"Datausage_Tracking:Stop: m_bDataInterfaceEnabledStatus = " + GetWWANDataInterfaceEnabledStatus());
		  	    	
	    	DataUsageForEMCS.PersistWWANDataUsageSuspendedState(m_MNDService, GetDataUsageSuspendedState());

	    }

	    /**
	     * Keeps only the first non-null handler; later calls, even with a different handler, are
	     * ignored.
	     */
	    public void SubscribToDataUsageEvents(ResultHandler resulthandler ) {
	    	
	    	if((m_resultHandler == null) && (resulthandler != null))
	    		m_resultHandler = resulthandler;
	    	
	    }
	    /**
	     * Clears m_bStopped before any message can be handled, then re-arms or cancels the suspend
	     * timer from the current end time, schedules the settings poll one second out and starts
	     * receiving system intents as message code 0.
	     */
	    public void Start() {
	    	MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Start");
	    	m_bStopped = false; 
	    	IsWWANDataPolicySuspended();
	    	
	    	m_handler.removeMessages(CHECK_POLICY_SETTINGS_READY);
	    	m_handler.sendEmptyMessageDelayed(CHECK_POLICY_SETTINGS_READY, 
					1 * 1000);
	    	SystemActionListener.getInstance().registerHandler(m_handler, 0);
			
	    }
	 
	    
	    /**
	     * Null updates are ignored, so the last known service state is kept.
	     */
	    public void UpdateServiceState(ServiceState serviceState) {
			
	    	if(serviceState!=null) {
	    		MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
							"Datausage_Tracking:UpdateServiceState Enter. ServiceState = " + serviceState.toString());
	    		m_serviceState = serviceState;
	    	}
		}  
	    public void UpdateRoamingState(int roaming) {
	    			
	    	MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:UpdateRoamingState Enter");
	    	
	    	if(m_bStopped)
	    		return;			
	    	if(!IsPolicySettingsReady() || !IsDatausageFeatureEnabled())
	    		return;		
	  		
	  	  		 	    		
	    }
	    
	    /**
	     * Only mobile-network events reach HandleNetworkState; wifi and other types are logged and
	     * then dropped.
	     */
	    public void UpdateNetworkState(NetworkInfo.State eState, int nType) {
	    	
	    	if(m_bStopped)
	    		return;			
	    	if(!IsPolicySettingsReady() || !IsDatausageFeatureEnabled())
	    		return;		
	    	
	    	MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:UpdateNetworkState " +
	    			" Handling eState = " + eState.name() + " nType = " + (TechTypeToString(nType)));
	    			
	    	switch(nType) {
	    		case ConnectivityManager.TYPE_MOBILE:{
	    			HandleNetworkState(eState);
	    			break;
	    		}
	    	}
					
	    }
	   			
	    /**
	     * Unregistration is forwarded only when settings are ready, the feature is on and
	     * notifications are currently allowed.
	     */
	    public void UpdatePolicyServerSettingsForUnRegistration( Boolean bClearData, Context context, String sSubscriberId) {
	    	if(IsPolicySettingsReady() && IsDatausageFeatureEnabled() && IsEMCSRegistered()) {
		    	MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
						"Datausage_Tracking:UpdatePolicyServerSettingsForUnRegistration "
						+ "Executing DataUsageForEMCS::UpdatePolicyServerSettingsForUnRegistration");
	    		  		
	    		m_policySettingsEngine.datausageforemcs.UpdatePolicyServerSettingsForUnRegistration( bClearData, m_MNDService,sSubscriberId);
	    	}
	    }
	    
	    /**
	     * Stores subscriber limits and the billing day. With settings ready and the feature on,
	     * they go straight to the settings object, and on success a report follows 5,000 ms later;
	     * otherwise they are persisted for later, together with derived billing dates. Afterwards,
	     * when usage is already over the maximum and data is recorded as off, subscribers are told
	     * that data was disabled by this engine.
	     */
	    public void UpdatePolicyServerSettingsForRegistration( double MaximumAllowedDataUsageLimit, double MinimumRequiredDataUsageLimit, 
				int nMaximumAllowedDays,
				int nStartBillingDateOftheMonth, final Context context,final Intent replyTo, final String sSubscriberId) {
	    	MNDLog.v("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:UpdatePolicyServerSettingsForRegistration (DMClientAPI) Enter.");
	    	boolean bUpdateSettings = false;
	    	if(IsPolicySettingsReady() && IsDatausageFeatureEnabled()) {
		    	 
	    		MNDLog.v("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
						"Datausage_Tracking:UpdatePolicyServerSettingsForRegistration "
						+ "Executing(DMClientAPI)  DataUsageForEMCS::UpdatePolicyServerSettingsForRegistration");
	    		
	    		bUpdateSettings = m_policySettingsEngine.datausageforemcs.UpdatePolicyServerSettingsForRegistration( MaximumAllowedDataUsageLimit, MinimumRequiredDataUsageLimit, 
						nMaximumAllowedDays, nStartBillingDateOftheMonth, m_MNDService,replyTo,sSubscriberId);	    	
	    		if(IsDatausageFeatureEnabled() && bUpdateSettings) {
					MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking: UpdatePolicyServerSettingsForRegistration (DMClientAPI), Posting (1) : REPORT_DATAUSAGE_FOR_EMCS with delay 5000 ms");
					
					StartDataUSageReportingTimer((long)5000);
	    		}
	    	 
	    		
	    	} else {
    			MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
    					"Datausage_Tracking: UpdatePolicyServerSettingsForRegistration. Client not ready, persist policy server settings!");
    			DataUsageForEMCS.PersistPolicyServerSettingsForRegistration(MaximumAllowedDataUsageLimit, MinimumRequiredDataUsageLimit, 
						nMaximumAllowedDays, nStartBillingDateOftheMonth, context,replyTo,sSubscriberId);
    			
    			// Both billing dates are derived from the day of month and stored in their
    			// toString form.
    			Date StartBillingDate = DataUsageForEMCS.GetStartBillingDateForCurrentMonth(nStartBillingDateOftheMonth);
    			Date NextBillingDate = DataUsageForEMCS.GetNextBillingDateFromCurrentMonth(nStartBillingDateOftheMonth);
    			MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
    					"Datausage_Tracking: UpdatePolicyServerSettingsForRegistration. Client not ready,  PersistBillingDatesToSharedPreference " + 
    					StartBillingDate.toString() + "And" +NextBillingDate.toString());
    			DataUsageForEMCS.PersistBillingDatesToSharedPreference(context,StartBillingDate.toString(),NextBillingDate.toString());
    		}
	    	if(IsPolicySettingsReady() && IsDatausageFeatureEnabled() && IsEMCSRegistered()) {
		    	
		    	double AccumulatedDataKB = GetAccumulatedDataInKB();
		    	double dlimit = GetMaximumAllowedDataUsageLimit();
		    	// Check if AccumulatedData has crossed the limit
		    	if(AccumulatedDataKB > dlimit) {
		    		
		    		MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:UpdatePolicyServerSettingsForRegistration (DMClientAPI)" +
		    				" .AccumulatedData in KB =  "
		    				+ AccumulatedDataKB + " Limit in KB = " + dlimit ); 
		    		// Checked against the cached flag, so a newly registered subscriber also
		    		// learns of a cut-off made before it registered.
		    		if(!GetWWANDataInterfaceEnabledStatus()) { 
		    			OnDataUsageNotification(DataUsagePolicyEvent.WWAN_DATA_DISABLED,DataUsageSuspendedState.DATA_USAGE_WWAN_INTERFACE_SUSPENDED_BY_NWD,-1); // notify EMCS
		    		}
		    	}
	    	}
	    	MNDLog.v("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:UpdatePolicyServerSettingsForRegistration (DMClientAPI) Exit");
	 			
	 		 	    		
	    }
	    
	  
		
		/**
		 * Returns false when no mobile helper exists; the callers treat that as a failed switch
		 * and leave the suspended state unchanged.
		 */
		private Boolean SetMobileDataStatus(boolean toBeEnabled, Context context) {
			Boolean bRetVal = false;
			if(m_WWANDataManager != null) {
				bRetVal = m_WWANDataManager.SetRadioState(toBeEnabled);
			}
			return bRetVal;
		}
		/**
		 * The context argument is not used; the helper's radio state is returned, or false when no
		 * helper exists.
		 */
		public Boolean GetMobileDataStatus(Context context) {
			
			Boolean bRetVal = false;
			if(m_WWANDataManager != null) {
				bRetVal = m_WWANDataManager.GetRadioState();
			}
			return bRetVal;
			
		}
		
		/**
		 * Returns 1 when wifi is connected, 0 when it is not connected or the service is missing,
		 * and -1 when no wifi NetworkInfo is available.
		 */
		public int IsWIFIConnected() {
			int nConnectedOrConnecting = 0;
			Boolean bwifi = false;
			if(m_MNDService != null) {
				
				NetworkInfo ni = UtilityFuncs.GetNetworkInfo(m_MNDService, ConnectivityManager.TYPE_WIFI );
				if(ni != null) {
					bwifi = ni.isConnected();
					if(bwifi) {
						nConnectedOrConnecting = 1;
					} else {
						nConnectedOrConnecting = 0;
					}
				} else {
					nConnectedOrConnecting = -1;
					MNDLog.d("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
							"Datausage_Tracking:IsConnected "+
	                		" Networkinfo is null '. " +
	                		"nConnectedOrConnecting = " + nConnectedOrConnecting);
				}
			}
			return nConnectedOrConnecting;
		}
		
	    /**
	     * Translates a mobile data state into a network state for HandleNetworkState. DISABLED,
	     * DISABLING and ENABLING count as disconnected; ENABLED counts as connected only without a
	     * wifi connection and with service. Because HandleNetworkState decides from the live radio
	     * state, this mapping only affects its mismatch logging.
	     */
	    public void UpdateMobileDataState(MobileDataState dataState) {
	    	
	    	MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", 
					"UpdateMobileDataState "
					+ " Handling dataState = " + dataState );
			 
	    	  	if((dataState == MobileDataState.DISABLED) ||
	    				(dataState == MobileDataState.DISABLING) ||
	    				(dataState == MobileDataState.ENABLING)) {
	    		HandleNetworkState(NetworkInfo.State.DISCONNECTED);	    			    		
	    		}
		    	if(dataState == MobileDataState.ENABLED) {
		    		// A -1 from IsWIFIConnected is not above 0, so an unknown wifi state falls
		    		// through to the service check.
		    		if(IsWIFIConnected() > 0) {
		    			HandleNetworkState(NetworkInfo.State.DISCONNECTED);
		    		} else if(IsWWANAvailable()) {
		    			HandleNetworkState(NetworkInfo.State.CONNECTED);
		    		} else {
		    			HandleNetworkState(NetworkInfo.State.DISCONNECTED);
		    		}
		    	}
				
		}
	    
}
