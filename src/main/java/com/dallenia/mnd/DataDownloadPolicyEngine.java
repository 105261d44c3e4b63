/*
 * Decides whether a download client may fetch data right now and pushes that yes/no answer to
 * P2MSDK_wrapper.updateDownloadAllowed, skipping repeats of the same answer. Callers feed it
 * Wi-Fi, WiMAX and mobile network and radio states, the telephony service state and roaming
 * simulation values; these calls mostly queue a CHECK_POLICY message on the engine's own Handler,
 * so each evaluation runs from the message loop. Start polls every second until the proxy reports
 * the policy applied, then makes a check-only registration and subscribes to forwarded system
 * intents. Registration stores a timestamp in the "netwise_preferences" SharedPreferences.
 * Evaluation is skipped while no timestamp is stored, and the per-network delay is counted from
 * it, with delayed timer messages posted for when each delay ends.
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

import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;

import java.util.concurrent.TimeUnit;

/*
 * Determines whether the data-download policy conditions have been met and reports
 * to the download client whether data download is currently allowed.
 */
public final class DataDownloadPolicyEngine {
	
	public static final String TAG = "MNDLOG_JAVA_DATA_DOWNLOAD_POLICY_ENGINE";
	/**
	 * Action of the broadcast sent only in simulation mode to a receiver in SIMULATION_PACKAGE;
	 * EXTRA_STATE carries the evaluated boolean.
	 */
	private static final String ACTION_READY_FOR_DATA = 
		"READY_FOR_DATA_DOWNLOAD";	
	private static final String EXTRA_STATE = "state";	
	public static final String SIMULATION_PACKAGE = "com.dallenia.mnddmclientapitest"; 
	
	
    /**
     * Message codes handled by HandleMessage; they must differ from 0, the code
     * SystemActionListener is registered with for forwarded system intents. WIMAX_DELAYED_TIME_UP
     * is only ever removed here, never posted or handled.
     */
    public static final int CHECK_POLICY_SETTINGS_READY = 101;
    public static final int CHECK_POLICY = 102;
    public static final int MOBILITY_STATE_CHANGED = 103;
    public static final int WIFI_DELAYED_TIME_UP = 104;
    public static final int WWAN_DELAYED_TIME_UP = 105;
    public static final int WIMAX_DELAYED_TIME_UP = 106;
    public static final int ROAMING_SIMULATION_STARTED = 107;
    
    //Network types
    public static final String NETWORK_TYPE_WIFI="WIFI";
    /**
     * Keys accepted by GetDelayTimeRemaining; only WIFI and WWAN have a delay, and any other
     * string yields -1.
     */
    public static final String NETWORK_TYPE_WWAN="WWAN";
    public static final String NETWORK_TYPE_WIMAX="WIMAX";
        
	/**
	 * Service used for shared preferences, policy state and broadcasts.
	 */
	private MNDService m_MNDService = null;
	
	private MessageHandler m_handler = null;

	private PolicySettingsEngine m_policySettingsEngine = null;
	
	/**
	 * Tri-state values used for roaming and for the last reported answer; TRUE and FALSE match the
	 * 1 and 0 passed to SendReadyForDataIntent.
	 */
	public final static int UNKNOWN = -1;
	public final static int FALSE = 0;
    public final static int TRUE = 1;	
	/**
	 * SharedPreferences key holding the registration timestamp; a stored 0 or a missing entry
	 * means not registered.
	 */
	public final static String EXTRA_TIMESTAMP = "timestamp";
    
	/**
	 * Starts true, and HandleMessage drops every message while it is true, so nothing is evaluated
	 * until Start has run.
	 */
	private Boolean m_bStopped = true;
	private NetworkInfo.State m_wifiNetworkState = NetworkInfo.State.UNKNOWN;
	private NetworkInfo.State m_wimaxNetworkState = NetworkInfo.State.UNKNOWN;
	private NetworkInfo.State m_wwanNetworkState = NetworkInfo.State.UNKNOWN;
	/**
	 * Wi-Fi counts as usable only when its network state is CONNECTED and this radio state is
	 * ENABLED.
	 */
	private ConnectivityEngine.RADIO_STATE m_wifiRadioState = ConnectivityEngine.RADIO_STATE.UNKNOWN;
	private ConnectivityEngine.RADIO_STATE m_wimaxRadioState = ConnectivityEngine.RADIO_STATE.UNKNOWN;
	/**
	 * When set, EvaluatePolicy also broadcasts its result to the simulation package; Start and
	 * Stop clear it.
	 */
	private boolean m_nDataDownloadSimulationMode = false;
	private ServiceState m_ServiceState = null;
	/**
	 * -1 means no simulation, so the real ServiceState roaming flag is used; any other value
	 * overrides it, and only TRUE means roaming.
	 */
	private int m_nRoamingSimulationMode = -1; /* value of the simulate roaming dm node */
	private int m_nRoaming = -1;  // -1 - not set, 0 - false, 1 - true
	/**
	 * Last answer handed to updateDownloadAllowed; -1 forces the next answer to be sent even if it
	 * matches.
	 */
	private int m_nLastReadyForDataValue = -1;	
		
	public DataDownloadPolicyEngine(PolicySettingsEngine policySettingsEngine, MNDService service) {
		
		m_MNDService = service;
		m_policySettingsEngine = policySettingsEngine;
		// Built with no Looper argument, so it binds to the constructing thread's Looper, and
		// every message, hence every evaluation, runs on that thread.
		m_handler = new MessageHandler();
		m_bStopped = true;
		m_wifiNetworkState = NetworkInfo.State.UNKNOWN;
		m_wimaxNetworkState = NetworkInfo.State.UNKNOWN;
		m_wwanNetworkState = NetworkInfo.State.UNKNOWN;
		m_wifiRadioState = ConnectivityEngine.RADIO_STATE.UNKNOWN;
		m_wimaxRadioState = ConnectivityEngine.RADIO_STATE.UNKNOWN;
		m_nDataDownloadSimulationMode = false;
		m_ServiceState = null;
		m_nRoamingSimulationMode = -1; /* value of the simulate roaming dm node */
		m_nRoaming = -1;  // -1 - not set, 0 - false, 1 - true
		m_nLastReadyForDataValue = -1;		

		// The engine is still stopped here, so HandleMessage drops this poll unless Start runs
		// before it is delivered; Start posts its own.
		m_handler.sendEmptyMessageDelayed(CHECK_POLICY_SETTINGS_READY, 1000);
		
	}
			
	public void Stop() {
		MNDLog.i(TAG, "Stop");
		m_bStopped = true;
		// Ends forwarded system intents. The cached network, radio and roaming states are then
		// wiped, so after a restart both connectivity checks fail until fresh UpdateNetworkState
		// and UpdateRadioState calls arrive.
		SystemActionListener.getInstance().unregisterHandler(m_handler);
		m_wifiNetworkState = NetworkInfo.State.UNKNOWN;
		m_wimaxNetworkState = NetworkInfo.State.UNKNOWN;
		m_wwanNetworkState = NetworkInfo.State.UNKNOWN;
		m_wifiRadioState = ConnectivityEngine.RADIO_STATE.UNKNOWN;
		m_wimaxRadioState = ConnectivityEngine.RADIO_STATE.UNKNOWN;
		m_nDataDownloadSimulationMode = false;
		m_ServiceState = null;
		m_nRoamingSimulationMode = -1; /* value of the simulate roaming dm node */
		m_nRoaming = -1;  // -1 - not set, 0 - false, 1 - true
		m_nLastReadyForDataValue = -1;		
		//Remove all scheduled data-download policy evaluation checks if any.
		MNDLog.i(TAG, "Stop: Removing CHECK_POLICY,WIFI_DELAYED_TIME_UP,WWAN_DELAYED_TIME_UP,WIMAX_DELAYED_TIME_UP messages");
		
		// Pending evaluations, readiness polls and delay timers are cancelled, so no queued
		// message runs against the wiped state.
		m_handler.removeMessages(CHECK_POLICY);
		m_handler.removeMessages(CHECK_POLICY_SETTINGS_READY);
		m_handler.removeMessages(WIFI_DELAYED_TIME_UP);
		m_handler.removeMessages(WWAN_DELAYED_TIME_UP);
		m_handler.removeMessages(WIMAX_DELAYED_TIME_UP);
	}
	
	public void Start() {
		MNDLog.i(TAG, "Start");
		m_bStopped = false;
		m_nDataDownloadSimulationMode = false;
		// Begins the one-second readiness poll handled under CHECK_POLICY_SETTINGS_READY; messages
		// are processed from here on because m_bStopped is now false.
		m_handler.sendEmptyMessageDelayed(CHECK_POLICY_SETTINGS_READY, 1000);
	}

	private void SendReadyForDataIntent(int ReadyForData) {		
		Boolean bReadyForData=false;
		// Any value other than 1 is reported as not allowed.
		if(ReadyForData == 1) bReadyForData = true;
		
		SMSIMNDApplication.getInstance();
		
		// Repeated answers are suppressed: evaluations yielding 0, 0, 1 reach the wrapper twice,
		// once with false and once with true. The UNKNOWN check lets the first answer after a
		// reset always pass.
		if(ReadyForData == m_nLastReadyForDataValue && UNKNOWN != m_nLastReadyForDataValue )
		{
			MNDLog.i(TAG,"SendReadyForDataIntent():" + "  Not sending 'Ready For Data' intent to EMCS since its value has not been changed.");
		}
		else
		{
			if ( 1 == ReadyForData)
			{
				MNDLog.i(TAG,"SendReadyForDataIntent():" + "  Informing EMCS that data download is allowed now.");
			}
			else
			{
				MNDLog.i(TAG,"SendReadyForDataIntent():" + "  Informing EMCS that data download is NOT allowed now.");				
			}
			
			m_nLastReadyForDataValue = ReadyForData;
  			P2MSDK_wrapper.getInstance().updateDownloadAllowed(bReadyForData);
			
		}
			
	}
	
	public void UpdateServiceState(ServiceState serviceState) {
		
		MNDLog.i(TAG, "UpdateServiceState ..." );
		
		// The state is cached even while roaming is simulated or settings are not ready;
		// CHECK_POLICY_SETTINGS_READY or ROAMING_SIMULATION_STARTED applies it later.
		if(m_bStopped == false && serviceState != null) {

			m_ServiceState = serviceState;
			
			if(m_policySettingsEngine.ArePolicySettingsReady() && m_nRoamingSimulationMode == -1) {
				UpdateRoamingState(m_ServiceState.getRoaming() == true ? TRUE : FALSE);
			}
		}
	
		
	}
	private void UpdateRoamingState(int nRoaming) {
		
		// Only a change is acted on, so repeated identical roaming flags cause no re-evaluation.
		if((m_nRoaming != nRoaming) || (UNKNOWN == m_nRoaming) ){	
				
			MNDLog.i(TAG, "UpdateRoamingState(" + (nRoaming == TRUE ? "true" : "false") + ")" );
			
			m_nRoaming = nRoaming;
			
			if(m_policySettingsEngine.ArePolicySettingsReady() ) {	
			 
			 // Roaming only matters in the WWAN branch of the evaluation, and only under this
			 // flag, so with it off no re-check is queued.
			 if (m_policySettingsEngine.downloadPolicyData.m_WiFiOnlyIfRoaming) {	
			
				m_handler.removeMessages(CHECK_POLICY);
				m_handler.sendEmptyMessage(CHECK_POLICY);
			 	}
			}
		}
	}

	public void RoamingSimulation(int nSimulationMode) {
		
		// The value is applied on the handler thread through ROAMING_SIMULATION_STARTED; passing
		// -1 returns to the real service state.
		m_nRoamingSimulationMode = nSimulationMode;
		m_handler.removeMessages(ROAMING_SIMULATION_STARTED);		
		m_handler.sendEmptyMessage(ROAMING_SIMULATION_STARTED);		

	}
	
	public void SetSimulationMode(boolean bSimulationMode) {
		// Read only by EvaluatePolicy, to decide whether to send the simulation broadcast.
		m_nDataDownloadSimulationMode = bSimulationMode;
	}

	public void UpdateRadioState(ConnectivityEngine.RADIO_STATE eRadioState, int type) {

		
		if(!m_bStopped) {			

			// Only TYPE_WIFI and TYPE_WIMAX radio states are stored; other types are ignored but
			// can still trigger an evaluation below.
			switch(type) {
				case ConnectivityManager.TYPE_WIFI:
					if(m_wifiRadioState != eRadioState) {
						MNDLog.i(TAG, "UpdateRadioState: WIFI " + eRadioState.toString());  
						m_wifiRadioState = eRadioState;
					}
					break;
					
				case ConnectivityManager.TYPE_WIMAX:
					if(m_wimaxRadioState != eRadioState) {
						MNDLog.i(TAG, "UpdateRadioState: WIMAX " + eRadioState.toString());   
						m_wimaxRadioState = eRadioState;
					}
					break;					
					
				default:
					break;
			}

			// Only settled states re-evaluate, even when the stored state did not change; removing
			// first keeps at most one CHECK_POLICY queued.
			if(eRadioState == ConnectivityEngine.RADIO_STATE.ENABLED || eRadioState == ConnectivityEngine.RADIO_STATE.DISABLED)
			{
				m_handler.removeMessages(CHECK_POLICY);
				m_handler.sendEmptyMessage(CHECK_POLICY);
			}
		}		
	}
	
	public void UpdateNetworkState(NetworkInfo.State eState, int type) {

		
		if(!m_bStopped) {			
			
			switch(type) {
				// TYPE_MOBILE feeds the WWAN state used by isWWANConnected and by the evaluation.
				case ConnectivityManager.TYPE_MOBILE:
					if(m_wwanNetworkState != eState) {
						MNDLog.i(TAG, "UpdateNetworkState: WWAN " + eState.toString());   						
						m_wwanNetworkState = eState;
					}
					break;
					
				case ConnectivityManager.TYPE_WIFI:
					if(m_wifiNetworkState != eState) {
						MNDLog.i(TAG, "UpdateNetworkState: WIFI " + eState.toString());   
						m_wifiNetworkState = eState;
					}
					break;
					
				case ConnectivityManager.TYPE_WIMAX:
					if(m_wimaxNetworkState != eState) {
						MNDLog.i(TAG, "UpdateNetworkState: WIMAX " + eState.toString());   
						m_wimaxNetworkState = eState;
					}
					break;					
					
				default:
					break;
			}
			
			// Transitional states such as CONNECTING only update the cache; CONNECTED or
			// DISCONNECTED queue a single fresh evaluation.
			if(eState == NetworkInfo.State.CONNECTED || eState == NetworkInfo.State.DISCONNECTED)
			{
				m_handler.removeMessages(CHECK_POLICY);
				m_handler.sendEmptyMessage(CHECK_POLICY);
			}
		}		
	}

	/**
	 * Splits a duration into whole days, hours, minutes and seconds for logging and drops leftover
	 * milliseconds. Each modulo strips the unit just counted: 90061000 ms gives 1 day, and
	 * 90061000 % 86400000 leaves 3661000, which gives 1 hour, then 1 minute and 1 second.
	 */
	private String FormatTime(long timeinmilliseconds) {

		long days = TimeUnit.MILLISECONDS.toDays(timeinmilliseconds);
		if(days > 0)
			timeinmilliseconds = timeinmilliseconds % (24*60*60*1000*days);
		
		long hours = TimeUnit.MILLISECONDS.toHours(timeinmilliseconds);
		if(hours > 0)
			timeinmilliseconds = timeinmilliseconds % (60*60*1000*hours);
		
		long minutes = TimeUnit.MILLISECONDS.toMinutes(timeinmilliseconds);
		if(minutes > 0)
			timeinmilliseconds = timeinmilliseconds % (60*1000*minutes);

		long seconds = TimeUnit.MILLISECONDS.toSeconds(timeinmilliseconds);
		
		return String.format("%d days, %d hours, %d min, %d sec", 
			    days,hours,minutes,seconds);
	}
	
	/*
	 * Returns the time in milliseconds left until data download is allowed on the given
	 * network type, measured from the registration timestamp stored in SharedPreferences.
	 * Returns  0 if the policy is not ready, the delay is disabled or the delay is set to 0.
	 *         -1 if EMCS is not registered (no saved timestamp) or the type is unknown.
	 *         Otherwise the remaining time; a negative value means the delay is overdue.
	 */	
	private long GetDelayTimeRemaining(String type, Context context) {

		final String sEXTRA_TIMESTAMP = EXTRA_TIMESTAMP;
		final String sExtraTimeStampTracking = "EXTRA_TIMESTAMP_Tracking-";
		
		if(null == m_policySettingsEngine || null == m_policySettingsEngine.downloadPolicyData )
		{
			MNDLog.e(TAG, "Policy engine not ready - returning 0");
			return 0;
		}
		
		long timeRemaining = -1;
		
		if(m_policySettingsEngine.downloadPolicyData.m_DelayDownloadEnabled == false )
		{
			MNDLog.i(TAG, "Policy download delay disabled");
			return 0;
		}
		
		// Policy delays are in seconds, hence the multiplication by 1000 below.
		long DelayTimeVar = 0;
		
		if (type.equals(NETWORK_TYPE_WIFI))
			DelayTimeVar = m_policySettingsEngine.downloadPolicyData.m_DelayOnWifi;
		else if (type.equals(NETWORK_TYPE_WWAN))
			DelayTimeVar = m_policySettingsEngine.downloadPolicyData.m_DelayOnWWWAN;
		else 
			return	timeRemaining;
		
		// 0 means that set delay time is 0. So EMCS be notified immediately
		if(DelayTimeVar == 0 )
		{
			MNDLog.i(TAG, sExtraTimeStampTracking + " GetDelayTimeRemaining: Returning 0 since delay time for " + type + " is set to 0");
			return 0;
		}
		
		final Time currentTime = new Time();
		currentTime.setToNow();		
		long currentTimeInMilliSec = currentTime.toMillis(false);
		
		// The timestamp is read fresh on every call; MODE_MULTI_PROCESS asks Android to reload
		// values written by other processes.
		SharedPreferences preferences = context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
		long savedTimestamp =  preferences.getLong(sEXTRA_TIMESTAMP, 0);
		
    	// check if EMCS is already registered for ready-for-download event
		if( 0 < savedTimestamp)
		{
			
			  // Calculate the time difference from the saved time		
				long savedTimestampDiff = currentTimeInMilliSec - savedTimestamp;
				
			// check if date on the device has been moved backward since the last 
			// registration for 'Ready For Data' intent
				Time savedTimestapTime = new Time();
				savedTimestapTime.set(savedTimestamp);
				
				MNDLog.i(TAG, sExtraTimeStampTracking
						+ " Saved timestamp is "
						+ savedTimestapTime.format("%Y:%m:%d %H:%M:%S")
						);
				
				if(savedTimestampDiff < 0 )
				{
					MNDLog.i(TAG, sExtraTimeStampTracking + " GetDelayTimeRemaining: WARNING: "
									  + "Date on the device has been moved backward since the last "
									  + "registration for 'Ready For Data' intent."
									);
				}
			
				// Remaining time is the delay minus the time elapsed since registration: a 3600 s
				// delay with registration 1000000 ms ago leaves 3600000 - 1000000 = 2600000 ms. If
				// the clock moved back 5000 ms, the elapsed time is -5000 and 3605000 remains.
				timeRemaining = DelayTimeVar * 1000 - savedTimestampDiff;
				
				if(timeRemaining > 0)
				{
					MNDLog.i(TAG, sExtraTimeStampTracking + " Remaining time " + FormatTime(timeRemaining) );	
				} 
				else 
				{
					MNDLog.i(TAG, sExtraTimeStampTracking + " Overdue time " + FormatTime(-timeRemaining) );	
				}
				
		} 
		
		// Still -1 when no timestamp is saved, and callers treat that like an expired delay.
		return timeRemaining;
	}
	
	/**
	 * Re-arms the Wi-Fi and WWAN expiry timers from the current remaining delays, so an evaluation
	 * runs when each delay ends even if nothing else changes. Each timer is removed first, so a
	 * remaining time of 0 or less leaves no timer pending for that network.
	 */
	private void CalculateAndPostTechnologyDelayUpTimeEvent(Context context){
		
		if(m_policySettingsEngine.ArePolicySettingsReady() ) {	
		
			long timeRemaining;
				
			if(m_policySettingsEngine.downloadPolicyData.m_DelayDownloadEnabled ) {	
						
					m_handler.removeMessages(WIFI_DELAYED_TIME_UP);
					timeRemaining = GetDelayTimeRemaining(NETWORK_TYPE_WIFI, context);
					
					if(timeRemaining > 0) {

						//Add a small offset so that the check runs after the delay has expired.
						timeRemaining += 10000;

						MNDLog.i(TAG, "ProcessRegisterIntent: Posting <after removeMessages> WIFI_DELAYED_TIME_UP with delay:" + timeRemaining);
						
		  				m_handler.sendEmptyMessageDelayed(WIFI_DELAYED_TIME_UP,timeRemaining);
					}
					
					m_handler.removeMessages(WWAN_DELAYED_TIME_UP);
					timeRemaining = GetDelayTimeRemaining(NETWORK_TYPE_WWAN, context);

					if(timeRemaining > 0)					
					{
						timeRemaining += 10000;
						MNDLog.i(TAG, "ProcessRegisterIntent: Posting <after removeMessages> WWAN_DELAYED_TIME_UP with delay:" + timeRemaining);
						m_handler.sendEmptyMessageDelayed(WWAN_DELAYED_TIME_UP,timeRemaining);
					}					
			}
		}
	}

	/**
	 * A registration with a non-zero ClientId stores it as the timestamp only if none is stored
	 * yet, so the first registration fixes where the delay starts. Both register cases then arm
	 * the delay timers and queue an evaluation. Unregistering deletes the timestamp, which makes
	 * every later EvaluatePolicy exit early; it sends no "not allowed" answer itself.
	 */
	public void ProcessRegisterIntent(Boolean bRegister, Long ClientId, Context context) {

		MNDLog.i(TAG, "ProcessRegisterIntent: ENTER: register = " + bRegister);
            					   
		if(bRegister) {			
			
			// Forgetting the last answer makes the next evaluation report to the wrapper even if
			// the answer is unchanged.
			m_nLastReadyForDataValue = -1;
			
			// Short-circuiting keeps downloadPolicyData from being read before settings are ready.
			// A ready policy with the feature disabled skips straight to reporting
			// "allowed".
			if(    !m_policySettingsEngine.ArePolicySettingsReady()
				|| 
				   ( 	m_policySettingsEngine.downloadPolicyData.m_DownloadPolicyFeatureEnabled
				   )
			 ) 
			{
					// When stopped, a registration does nothing beyond the reset above, and no
					// timestamp is saved.
					if(m_bStopped == false) {
						MNDLog.i(TAG, "ProcessRegisterIntent (register)..." );   		        		
																							
						final String sEXTRA_TIMESTAMP = EXTRA_TIMESTAMP;
						final String sExtraTimeStampTracking = "EXTRA_TIMESTAMP_Tracking-";
								
						SharedPreferences preferences = context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
						Long savedTimestamp =  preferences.getLong(sEXTRA_TIMESTAMP, 0);
						if(0 == ClientId)
						{
					    	// a zero timestamp only checks for an existing registration
							MNDLog.i(TAG, "ProcessRegisterIntent: Check if EMCS has been already registered for receiving 'Ready For Data' event");
							
							if( 0 == savedTimestamp )
							{
								MNDLog.i(TAG, "ProcessRegisterIntent: EMCS has NOT been already registered for receiving 'Ready For Data' event");
								
								return;
							}
							MNDLog.i(TAG, "ProcessRegisterIntent: EMCS has been already registered for receiving 'Ready For Data' event");
						}
						else
						{
					    	// a non-zero timestamp registers EMCS unless it is already registered
							if(0 == savedTimestamp )
							{
								MNDLog.i(TAG, "ProcessRegisterIntent: [NWD_656] Registering the EMCS for receiving 'Ready For Data' event");
								
								 SharedPreferences.Editor editor = preferences.edit();
				                 editor.putLong(sEXTRA_TIMESTAMP, ClientId);
				                 // commit writes before returning, so the GetDelayTimeRemaining
				                 // calls made just after see the new timestamp.
				                 editor.commit();
					        	 MNDLog.i(TAG, sExtraTimeStampTracking + " ProcessRegisterIntent: " + "Timestamp: " + ClientId + " has been saved.");
							}
							else
							{
								MNDLog.i(TAG, sExtraTimeStampTracking + " ProcessRegisterIntent: " + "EMCS has been already registered for receiving 'Ready For Data' event. savedTimestamp:" + savedTimestamp);	
							}
								
						}
					 		  	
						// Timers are armed before the evaluation is queued; both depend on the
						// timestamp settled above.
						CalculateAndPostTechnologyDelayUpTimeEvent(context);

						m_handler.removeMessages(CHECK_POLICY);
						m_handler.sendEmptyMessage(CHECK_POLICY);
    		        }
			}
			else
			{
				MNDLog.i(TAG, "ProcessRegisterIntent: Download Policy Feature has been disabled, so post 'Ready For Data' intent immediately");
				
				// The last value was just reset, so "allowed" always reaches the wrapper here.
				SendReadyForDataIntent(1);	
			}
		}
		else {

			MNDLog.i(TAG, "ProcessRegisterIntent: ProcessRegisterIntent (unregister)..." );   		        		
			m_nLastReadyForDataValue = -1;
			SharedPreferences preferences = context.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
        	final String sEXTRA_TIMESTAMP = EXTRA_TIMESTAMP;
       	
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(sEXTRA_TIMESTAMP);
            // With the timestamp gone, EvaluatePolicy and GetDelayTimeRemaining treat the client
            // as unregistered.
            editor.commit();
        		
			//Remove the delay-based periodic checks from the queue.
			MNDLog.i(TAG, "ProcessRegisterIntent: Removing CHECK_POLICY,WIFI_DELAYED_TIME_UP,WWAN_DELAYED_TIME_UP,WIMAX_DELAYED_TIME_UP messages");
			
			m_handler.removeMessages(CHECK_POLICY);
			m_handler.removeMessages(WIFI_DELAYED_TIME_UP);
			m_handler.removeMessages(WWAN_DELAYED_TIME_UP);
			m_handler.removeMessages(WIMAX_DELAYED_TIME_UP);
		}		
	}
	
    // Handle Message
	public void HandleMessage(Message msg)   {

	// Every message, including forwarded intents and delay timers, is dropped while stopped.
	if(m_bStopped == false) {			
			switch (msg.what) {			
			
			// system intent forwarded by SystemActionListener
			case 0:					 		
				
				// Code 0 carries the Intent forwarded by SystemActionListener.
				Intent intent = (Intent)msg.obj; 									
				
				// Only date, time, time zone and user-present actions re-evaluate; clock changes
				// alter the elapsed delay measured from the stored timestamp. The other actions
				// are only logged.
				if (intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED))
				{
					MNDLog.i(TAG,"HandleMessage: ACTION_AIRPLANE_MODE_CHANGED");
				}
				else if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
				{
					MNDLog.i(TAG,"HandleMessage: ACTION_BATTERY_CHANGED");
				}
				else if(intent.getAction().equals(Intent.ACTION_DATE_CHANGED))		
				{
					MNDLog.i(TAG,"HandleMessage: ACTION_DATE_CHANGED");
					m_handler.removeMessages(CHECK_POLICY);
					m_handler.sendEmptyMessage(CHECK_POLICY);
				}
                else if(intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) 		
                {
					MNDLog.i(TAG,"EXTRA_TIMESTAMP_Tracking- HandleMessage: ACTION_TIME_CHANGED");
					m_handler.removeMessages(CHECK_POLICY);
					m_handler.sendEmptyMessage(CHECK_POLICY);
                }
				
                else if(intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) 		
                {
					
					MNDLog.i(TAG,"EXTRA_TIMESTAMP_Tracking- HandleMessage: ACTION_TIMEZONE_CHANGED");
					m_handler.removeMessages(CHECK_POLICY);
					m_handler.sendEmptyMessage(CHECK_POLICY);
                }
				else if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)) 		
				{
					MNDLog.i(TAG,"HandleMessage: ACTION_USER_PRESENT");
					m_handler.removeMessages(CHECK_POLICY);
					m_handler.sendEmptyMessage(CHECK_POLICY);
				}
				else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) 		
				{
					MNDLog.i(TAG,"HandleMessage: ACTION_SCREEN_ON");
				}
				else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) 		
				{
					MNDLog.i(TAG,"HandleMessage: ACTION_SCREEN_OFF");
				}
				else if(intent.getAction().equals("dallenia.mnd.action.WIFIALERT_DISMISSED")) 		
				{
					MNDLog.i(TAG,"HandleMessage: WIFIALERT_DISMISSED: ");
				}
				else if(intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
				{
					MNDLog.i(TAG,"HandleMessage: SCAN_RESULTS_AVAILABLE_ACTION");
				}
			 
			 	break;
			 
			case CHECK_POLICY_SETTINGS_READY:
				MNDLog.i(TAG, "HandleMessage: CHECK_POLICY_SETTINGS_READY");			
				
				// Polls every 1000 ms until the proxy reports the policy applied; removing first
				// keeps a single poll pending.
				if(!m_MNDService.mnd_proxy.IsPolicyApplied())
				{
					m_handler.removeMessages(CHECK_POLICY_SETTINGS_READY);

					m_handler.sendEmptyMessageDelayed(CHECK_POLICY_SETTINGS_READY, 1000);
					
					break;	
				}
				else
				{
					MNDLog.i(TAG, "[NWD_656] Policy Settings Ready!");
				}			
				
				// Applies a service state cached before settings were ready, unless a roaming
				// simulation is active.
				if(m_nRoamingSimulationMode == -1 && m_ServiceState != null) {
					
					UpdateRoamingState(m_ServiceState.getRoaming() == true ? TRUE : FALSE);
				}
				
				// Check-only registration with ClientId 0: it resumes timers and evaluation if a
				// timestamp survives in preferences, and otherwise waits for a real registration.
				ProcessRegisterIntent(true, 0L, m_MNDService);
				
				// With the feature off the engine stops and never subscribes to system intents; if
				// ArePolicySettingsReady is also true, the call above has already reported
				// "allowed".
				if(!m_policySettingsEngine.downloadPolicyData.m_DownloadPolicyFeatureEnabled)
				{
			         Stop();
			         break;
				}
				
				SystemActionListener.getInstance().registerHandler(m_handler, 0);		
				break;

			case ROAMING_SIMULATION_STARTED:
				
				// Any simulation value other than TRUE, such as 0 or 2, is applied as not roaming.
				if(m_nRoamingSimulationMode != -1) {
					UpdateRoamingState(m_nRoamingSimulationMode == TRUE ? TRUE : FALSE);
			
				}
				else if(m_ServiceState != null) {
					
					UpdateRoamingState(m_ServiceState.getRoaming() == true ? TRUE : FALSE);
				}
				
				break;
				
			case CHECK_POLICY:
				MNDLog.i(TAG, "HandleMessage: CHECK_POLICY");			
				
				EvaluatePolicy();
				
				break;
            // When a delay timer expires, it runs the same full evaluation as CHECK_POLICY.
            case WIFI_DELAYED_TIME_UP:
				
				MNDLog.i(TAG, "HandleMessage: WIFI_DELAYED_TIME_UP");			
				EvaluatePolicy();
				
				break;
            case WWAN_DELAYED_TIME_UP:
				
				MNDLog.i(TAG, "HandleMessage: WWAN_DELAYED_TIME_UP");			
				EvaluatePolicy();
				
				break;				
			}
		}
			
	}	

	/**
	 * Message Handler for Policy Engine. 
	 */
	class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) { 
        	// Delegates to the outer HandleMessage; the base Handler.handleMessage does nothing by
        	// default.
        	HandleMessage(msg);
        	super.handleMessage(msg);
        }
    }	
	
	public boolean isWifiConnected()
	{
		// Same Wi-Fi condition as the evaluation: network CONNECTED and radio ENABLED.
		return (m_wifiNetworkState == NetworkInfo.State.CONNECTED && m_wifiRadioState == ConnectivityEngine.RADIO_STATE.ENABLED);
	}
	
	public boolean isWWANConnected()
	{
		return (m_wwanNetworkState == NetworkInfo.State.CONNECTED);
	}
	
	public boolean isWWANRoaming()
	{
		// False both when not roaming and while roaming is still unknown (-1).
		return (m_nRoaming == TRUE);
	}
	
	// IsReadyForDataDownload
	private boolean EvaluvateAndPostReadyForDataIntent() {
	
		boolean bReadyForData = false;
		
		final String sExtraTimeStampTracking = "EXTRA_TIMESTAMP_Tracking-";
		final String sPolicy = "EvaluatePolicy";
		
	    // Wi-Fi takes precedence: when Wi-Fi is usable but still delayed, the answer is "not
	    // ready" even if WWAN is connected and its delay has passed.
	    if( m_wifiNetworkState == NetworkInfo.State.CONNECTED && m_wifiRadioState == ConnectivityEngine.RADIO_STATE.ENABLED)
		{	
			long timeRemaining = GetDelayTimeRemaining(NETWORK_TYPE_WIFI,m_MNDService);
			
			// A remaining time of -1 (no timestamp) or a negative overdue value counts as expired.
			if (timeRemaining <= 0 )
			{
				MNDLog.i(TAG, sExtraTimeStampTracking + sPolicy + " EXIT.  Ready for data download on WiFi");
				
				bReadyForData = true;
			}
			else
				MNDLog.i(TAG, sExtraTimeStampTracking + sPolicy + " EXIT.  Data download is delayed on WiFi");				
	    }
		else if(m_wwanNetworkState == NetworkInfo.State.CONNECTED)
		{			
			 
			// With WiFiOnlyIfRoaming set, a roaming WWAN connection is refused whatever the delay;
			// unknown roaming (-1) is not treated as roaming.
			if (m_policySettingsEngine.downloadPolicyData.m_WiFiOnlyIfRoaming && ( 1 == m_nRoaming) )	
			{
				MNDLog.i(TAG,  sPolicy + " EXIT.  Data download on WWAN in roaming is not allowed");
			}
			else
			{
				long timeRemaining = GetDelayTimeRemaining(NETWORK_TYPE_WWAN, m_MNDService);
				if (timeRemaining <= 0)
				{
					MNDLog.i(TAG, sExtraTimeStampTracking + " EvaluatePolicy() EXIT.  Ready for data download on WWAN");

					bReadyForData = true;
				}
				else
					MNDLog.i(TAG, sExtraTimeStampTracking + " EvaluatePolicy() EXIT.  Data download is delayed on WWAN");
			}
		}
		else
		{
		    // Only Wi-Fi and mobile states are consulted, so a WiMAX connection alone ends here as
		    // not ready.
		    MNDLog.i(TAG, sPolicy + " EXIT.  Data download is not possible without connection.");
		}
		
		// An answer is reported on every branch, including no connection, subject to the repeat
		// check in SendReadyForDataIntent.
		SendReadyForDataIntent(bReadyForData ? 1 : 0);
		
		return bReadyForData;
	}
		
	// Evaluate Policy.
	private void EvaluatePolicy() {
		// Exits without reporting when stopped, unregistered, with the policy not applied or with
		// the feature disabled; only past all four checks does the wrapper get an answer.
		MNDLog.i(TAG, "EvaluatePolicy() ENTER");
					
		if(m_bStopped)
		{
			MNDLog.i(TAG, "EvaluatePolicy() EXIT.  Engine Stopped.");
			return;
		}
		
		final String sEXTRA_TIMESTAMP = EXTRA_TIMESTAMP;
		final String sExtraTimeStampTracking = "EXTRA_TIMESTAMP_Tracking-";
		
		
		// Retrieve the shared preferences
		SharedPreferences preferences = m_MNDService.getSharedPreferences(
						"netwise_preferences", Context.MODE_MULTI_PROCESS);
		
		Long savedTimestamp =  preferences.getLong(sEXTRA_TIMESTAMP, 0);
		
		// Unregistered clients get no answer at all, not a "not allowed" answer.
		if( 0 == savedTimestamp )
		{
			MNDLog.i(TAG,sExtraTimeStampTracking + " EvaluatePolicy() EXIT.  EMCS is not registered for 'Ready For Data' Intent.");	
			
			return;				
		}
		
		// Checked again because network and radio callbacks can queue evaluations before the
		// readiness poll has seen the policy applied.
		if(!m_MNDService.mnd_proxy.IsPolicyApplied())
		{
			MNDLog.i(TAG,"EvaluatePolicy() EXIT.  Policy has not been applied yet.");	
			
			return;				
		}
		
		if(!m_policySettingsEngine.downloadPolicyData.m_DownloadPolicyFeatureEnabled)
		{
			MNDLog.i(TAG,"EvaluatePolicy() EXIT.  Data download functionality has been disabled.");	
			
			return;				
		}		
		
		boolean bReadyForData = EvaluvateAndPostReadyForDataIntent();
		
		if(m_nDataDownloadSimulationMode)
		{
			// Simulation only: the same answer is also broadcast to the MNDReceiver component of
			// SIMULATION_PACKAGE, after the wrapper has been updated.
			Intent intent = new Intent();
			intent.setAction(ACTION_READY_FOR_DATA);
			intent.setComponent(new ComponentName(SIMULATION_PACKAGE,SIMULATION_PACKAGE + ".MNDReceiver"));
			intent.putExtra(EXTRA_STATE, bReadyForData);
			intent.putExtra("magicword", "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");
			UtilityFuncs.SendBroadcast(m_MNDService, intent);
		}
		
	    MNDLog.i(TAG, "EvaluatePolicy() EXIT");
	}	
	
}
