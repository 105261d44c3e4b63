/*
 * Drives Wi-Fi promotion: when the device is not on Wi-Fi, it requests Wi-Fi scans and, if known
 * promotable networks are nearby, launches an alert asking the user to turn Wi-Fi on. Every event
 * (policy readiness polling, mobility and proximity changes, scan timers and broadcast intents
 * forwarded by SystemActionListener) is posted to one MessageHandler and processed serially in
 * HandleMessage, so the many fields are shared only through that handler's thread plus the public
 * state-update methods. A scan is requested through RadioPolicyEngine and flagged in
 * m_bWaitingForScan; the next SCAN_RESULTS_AVAILABLE intent posts CHECK_POLICY, whose
 * EvaluatePolicy filters results, checks configured, carrier and Boingo networks, and either shows
 * the alert or ends the scan request via ClearRequestForWifiScan. Start must be called before any
 * message has effect, since the engine begins stopped and HandleMessage ignores everything while
 * m_bStopped is true.
 */
package com.dallenia.mnd;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.format.Time;
import android.widget.Toast;

import com.dallenia.mnd.ConnectivityEngine.RADIO_STATE;
import com.dallenia.mnd.WiFiProximityManager.WifiProximityState;
import com.dallenia.nwd.common.NWDScanResult;
import com.dallenia.nwd.common.NetWiseConstants.MobilityState;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.common.WagType;
import com.dallenia.nwd.db.MNDDBNetworks;
import com.dallenia.nwd.log.MNDLog;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public final class WiFiPromotionPolicyEngine
{
	/**
	 * Tag passed to every MNDLog call in this class.
	 */
	private static final String LOG_TAG = "MNDLOG_JAVA_WIFI_PROMOTION_POLICY_ENGINE";

	/**
	 * Owning service; supplies shared preferences, system services, the coarse-location permission
	 * check, toasts and the context for launching the alert activity.
	 */
	private MNDService m_MNDService = null;
	
	/**
	 * Message codes for m_handler. They differ from 0, which HandleMessage treats as an Intent
	 * forwarded by SystemActionListener.
	 */
	public static final int CHECK_POLICY_SETTINGS_READY = 101;
	public static final int CHECK_POLICY = 102;
	public static final int MOBILITY_STATE_CHANGED = 103;
	public static final int STATIONARY_SCAN_INTERVAL = 104;
	public static final int WIFI_PROXIMITY_STATE_CHANGED = 105;
	public static final int WIFI_PROXIMITY_SCAN_INTERVAL = 106;
	
	/**
	 * Created in the constructor with the no-argument Handler constructor, so it runs on the
	 * Looper of the thread that builds this engine.
	 */
	private WiFiPromotionPolicyEngine.MessageHandler m_handler = null;
	
	private PolicySettingsEngine m_policySettingsEngine = null;
	
	/**
	 * Starts true, so nothing is processed until Start clears it; Stop sets it again.
	 */
	private Boolean m_bStopped = true;
	
    /**
     * Tracked from ACTION_SCREEN_ON/OFF and seeded from PowerManager once settings are ready; the
     * alert is only launched while it is true.
     */
    protected Boolean m_bScreenOn = false;
	/**
	 * Set only after this engine's own scan request succeeds, so scan-result broadcasts triggered
	 * by anything else do not run EvaluatePolicy.
	 */
	private Boolean m_bWaitingForScan = false;
    /**
     * How many extra scans EvaluatePolicy may request when the result list is empty; reset to 1 on
     * every successful scan request, giving one retry per request.
     */
    private int m_nScanRetries = 1;
	
	private RADIO_STATE m_wimaxRadioState = RADIO_STATE.UNKNOWN;
	private RADIO_STATE m_wifiRadioState = RADIO_STATE.UNKNOWN;
	/**
	 * Stamped with the current time whenever the matching radio or network state changes.
	 */
	private Time m_wifiRadioStateTime = new Time(); 
	private Time m_wimaxRadioStateTime = new Time(); 
	
	private NetworkInfo.State m_wifiNetworkState = NetworkInfo.State.UNKNOWN;
	private NetworkInfo.State m_wimaxNetworkState = NetworkInfo.State.UNKNOWN;
	private Time m_wifiNetworkStateTime = new Time(); 
	private Time m_wimaxNetworkStateTime = new Time(); 
	
	private com.dallenia.mnd.RadioPolicyEngine m_radioPolicyEngine = null;
	
	/**
	 * m_mobilityState is written by MobilityStateChanged; m_previousMobilityState is advanced only
	 * in the MOBILITY_STATE_CHANGED handler, and their comparison detects real transitions.
	 */
	private MobilityState m_mobilityState = MobilityState.UNKNOWN; 
	private MobilityState m_previousMobilityState = MobilityState.UNKNOWN; 
	
	/**
	 * Same current/previous pairing as mobility, fed by WifiProximityStateChagned and compared in
	 * WIFI_PROXIMITY_STATE_CHANGED.
	 */
	private WifiProximityState m_wifiProximityState = WifiProximityState.UNKNOWN; 
	private WifiProximityState m_previousWifiProximityState = WifiProximityState.UNKNOWN; 

	/**
	 * Placeholder provider; its latitude and longitude are 0.0 until MobilityStateChanged supplies
	 * a non-null location, and they are stamped into each NWDScanResult.
	 */
	private Location m_mobilityLocation = new Location("dummy");
	
	private MNDDBNetworks m_DBNetworks = null;    

	private int m_nLastPromotionCount = 0;
		
	/**
	 * Set when promotable networks were found but the alert could not be shown (screen off or the
	 * ApplicationMonitor check true); the next ACTION_USER_PRESENT then triggers a fresh scan.
	 */
	private Boolean m_bScanOnNextUserPresent = false;
	
	/**
	 * Set when the user picks selection 0 in the alert; on the next screen-off the scan request is
	 * closed according to whether Wi-Fi then connected.
	 */
	private Boolean m_bWiFiSettingsInvokedFromWiFiAlertDialog = false;
	/**
	 * Set when a scan found a configured, carrier or Boingo network; on the next screen-off the
	 * scan request is cleared if Wi-Fi never connected.
	 */
	private Boolean m_bWiFiLeftOnDueToConfiguredNetworkFound = false;
	
	/**
	 * When true, EvaluatePolicy skips counting promotable networks and never shows the alert.
	 */
	private Boolean m_bNeverRemindMeAgain = false;
	
	private String m_sWifiOperationMode = "";
	private Boolean m_bBoingoSupport = true;
	
	/**
	 * Optional; Boingo detection in EvaluatePolicy runs only after SetWagWrapper has supplied a
	 * non-null wrapper.
	 */
	private WAGSDKWrapper m_wagWrapper = null;
	
	/**
	 * Remaining scan budgets: -1 means unlimited, a positive value is the number of timed scans
	 * still allowed, and 0 stops scheduling. They are reloaded from policy settings on readiness,
	 * Wi-Fi connecting or connected, and mobility/proximity transitions.
	 */
	private int m_nStationaryScanMaxIntervals = 0;
	private int m_nWifiProximityScanMaxIntervals = 0;
	
	/**
	 * Stores collaborators and posts a first readiness check one second out; that check is
	 * discarded by HandleMessage unless Start has run by the time it fires, and Start posts its
	 * own.
	 */
	public WiFiPromotionPolicyEngine( MNDDBNetworks dbNetworks, com.dallenia.mnd.PolicySettingsEngine policySettingsEngine,
    RadioPolicyEngine radioPolicyEngine, MNDService service )
	{
		super();
		
		m_MNDService = service;
		m_policySettingsEngine = policySettingsEngine;
		
		m_handler = new MessageHandler();
		int hashcode = m_handler.hashCode();
		MNDLog.i(LOG_TAG, "MND_6178_Tracking:- WiFiPromotionPolicyEngine() hashcode=" + hashcode);
		// Begins the readiness polling loop handled in CHECK_POLICY_SETTINGS_READY.
		m_handler.sendEmptyMessageDelayed(CHECK_POLICY_SETTINGS_READY, 1000);
	
		m_radioPolicyEngine = radioPolicyEngine;

		m_DBNetworks = dbNetworks;
	}
	
	/**
	 * Halts processing: the handler stops receiving forwarded intents and the timed and policy
	 * messages are dropped. Any mobility or proximity message still queued is ignored because
	 * HandleMessage checks m_bStopped first.
	 */
	public void Stop()
	{
		MNDLog.i(LOG_TAG, "Stop" );
		
		SystemActionListener.getInstance().unregisterHandler(m_handler);
		
		// Setting this before removing messages means a message already being dispatched elsewhere
		// in the queue will still be ignored.
		m_bStopped = true;
		m_bWaitingForScan = false;
		
		m_handler.removeMessages(CHECK_POLICY);
		m_handler.removeMessages(CHECK_POLICY_SETTINGS_READY);
		m_handler.removeMessages(STATIONARY_SCAN_INTERVAL);
		m_handler.removeMessages(WIFI_PROXIMITY_SCAN_INTERVAL);
		
        // Clearing the user-present flag prevents a scan on unlock after a restart.
        m_nLastPromotionCount = 0;
        m_bScanOnNextUserPresent = false;
	}
	
	/**
	 * Re-enables processing and restarts the readiness poll; registration with
	 * SystemActionListener happens only when that poll finds settings ready.
	 */
	public void Start()
	{
		MNDLog.i(LOG_TAG, "Start" );
		
		SharedPreferences prefs = m_MNDService.getSharedPreferences("netwise_preferences", android.content.Context.MODE_MULTI_PROCESS);
		Boolean bnevermindmeagain = prefs.getBoolean("NeverRemindMeAgain", false);
		// A stored true sets m_bNeverRemindMeAgain, which suppresses alerts; the engine itself
		// still starts.
		if (bnevermindmeagain)
		{
			MNDLog.i(LOG_TAG, "MNDWiFiAlert.NeverRemindMeAgainKey is set to true in Shared Preference. Not Starting WiFiPromotionEngine");
			m_bNeverRemindMeAgain = true;
		}
		
		m_bStopped = false;
		
		// One-second delay before the first readiness check; it repeats every second until
		// PolicySettingsEngine reports ready.
		m_handler.sendEmptyMessageDelayed(CHECK_POLICY_SETTINGS_READY, 1000);
	}
	
	/**
	 * Records a new mobility state (and location, if given) and posts MOBILITY_STATE_CHANGED so
	 * the decision runs on the handler thread.
	 */
	void MobilityStateChanged( MobilityState mobilityState, Location location )
	{
		MNDLog.i(LOG_TAG, "Rcvd MobilityStateChanged Callback . mobilityState = " + mobilityState.name() );
		
		// A repeated state is dropped here; the handler performs a second comparison against the
		// previously handled state.
		if( m_mobilityState == mobilityState )
		{
			MNDLog.i(LOG_TAG, "Rcvd MobilityStateChanged Callback . Mobility state not changed" );
		}
		else
		{
			m_mobilityState = mobilityState;
			
			if( location != null )
			{
				m_mobilityLocation = location;
			}
			
			// Removing before sending keeps at most one pending message; since the handler reads
			// m_mobilityState when it runs, rapid changes collapse into one evaluation of the
			// latest state.
			m_handler.removeMessages( MOBILITY_STATE_CHANGED );
			m_handler.sendEmptyMessage( MOBILITY_STATE_CHANGED );
		}
	}
	
	/**
	 * Stores the new proximity state without comparing it and posts WIFI_PROXIMITY_STATE_CHANGED,
	 * which decides whether it is a real transition.
	 */
	public void WifiProximityStateChagned( WifiProximityState proximityState )
	{
		MNDLog.i(LOG_TAG, "eCSFB_tracking:- Rcvd WifiProximityStateChanged. proximityState = " + proximityState.name() );
		
		m_wifiProximityState = proximityState;
		
		// As with mobility, at most one pending proximity message exists and it reads the latest
		// state when handled.
		m_handler.removeMessages( WIFI_PROXIMITY_STATE_CHANGED );
		m_handler.sendEmptyMessage( WIFI_PROXIMITY_STATE_CHANGED );
	}
	
	/* CreateNWDScanResultList() creates a list of NWDScanResult objects for each element in List<ScanResult>.

		ScanResults will only be included if they are *above* the minimum dBm RSSI limit.

		ScanResults that don't meet the criteria are not evaluated.

		On entry:

			networklist contains a list of available networks

		On exit:

			returns NWDScanResult array, null if no results found.
	*/

	public NWDScanResult[] CreateNWDScanResultList( List<ScanResult> networklist )
	{
		NWDScanResult[] Scanlist;

		if( networklist == null )
		{
			MNDLog.v( LOG_TAG, "networklist is NULL ");

			Scanlist = null;
		}
		else
		{
    		int minLevel = m_policySettingsEngine.wifiPromotionData.minRSSI;
			
			// How many records will be included?  Determine size of array
			
			int nScanListSize = 0;

			// First pass only counts qualifying results so the array can be sized exactly; the
			// second pass repeats the same test to fill it.
			for( int n = 0; n < networklist.size(); n++ )
			{
				ScanResult sr = networklist.get(n);

				if ( sr != null )
				{
					// Strictly greater than the limit: with minRSSI -85, a result at -85 dBm is
					// dropped and one at -84 dBm is kept. Null entries are skipped in both passes,
					// so counts stay consistent.
					if ( sr.level > minLevel )
					{
						nScanListSize++;
					}
				}
			}
			
			if( nScanListSize > 0 )
			{
    			int nAdded = 0;

    			Scanlist = new NWDScanResult[nScanListSize];
    			
    			for( int n = 0; n < networklist.size(); n++ )
    			{
    				ScanResult sr = networklist.get(n);

    				if ( sr != null )
    				{
    					if ( sr.level > minLevel )
    					{
    					    // Each result is stamped with the current time and the last known
    					    // mobility location.
    					    NWDScanResult nwdScanResult = new NWDScanResult( sr,
    					    	new Date(), m_mobilityLocation.getLatitude(), m_mobilityLocation.getLongitude(), true, null );
    						
    						Scanlist[nAdded] = nwdScanResult;

    						nAdded++;
    					}
    				}
    			}
			}
			else
			{
				Scanlist = null;
			}
		}
		
		return Scanlist;
	}
	/**
	 * Tracks radio state per network type while running. WiMAX changes are only recorded, mobile
	 * is ignored, and Wi-Fi changes may reschedule scans.
	 */
	public void UpdateRadioState( ConnectivityEngine.RADIO_STATE eRadioState, int nType )
	{
		if( false == m_bStopped )
		{
			switch( nType )
			{
				case ConnectivityManager.TYPE_WIMAX:
					if( m_wimaxRadioState != eRadioState )
					{
						MNDLog.i(LOG_TAG, "UpdateRadioState: WIMAX " + eRadioState.toString() );
						m_wimaxRadioState = eRadioState;
						m_wimaxRadioStateTime.setToNow();
					}
					break;

				case ConnectivityManager.TYPE_MOBILE:
					break;

				case ConnectivityManager.TYPE_WIFI:
					if( m_wifiRadioState != eRadioState )
					{
						MNDLog.i(LOG_TAG, "UpdateRadioState: WIFI " + eRadioState.toString() );
						m_wifiRadioState = eRadioState;
						m_wifiRadioStateTime.setToNow();
					
						// Once the radio is going off, any earlier connected state is stale;
						// resetting to UNKNOWN lets the scheduling checks treat Wi-Fi as
						// disconnected.
						if( ( ( m_wifiRadioState == ConnectivityEngine.RADIO_STATE.DISABLING ) ||
							  ( m_wifiRadioState == ConnectivityEngine.RADIO_STATE.DISABLED ) )
						   )
						{
							// Switching Wi-Fi off, reset state
							m_wifiNetworkState = NetworkInfo.State.UNKNOWN;
							m_wifiNetworkStateTime.setToNow();
						}
						
						if( m_wifiRadioState == ConnectivityEngine.RADIO_STATE.DISABLED )
						{
							// Proximity is scheduled first because
							// CheckAndScheduleNextStationaryScan skips itself when a proximity
							// scan message is already pending, so a pending proximity timer wins
							// over the stationary one.
							CheckAndScheduleNextWifiProximityScan();
							CheckAndScheduleNextStationaryScan();
						}
					}
					break;

				default:
					break;
			}
		}
	}
	
	/**
	 * Tracks network state per type while running. For Wi-Fi, connecting or connecting restores
	 * the scan budgets from policy so the next disconnected period starts with a full allowance.
	 */
	public void UpdateNetworkState( NetworkInfo.State eState, int nType )
	{
		if( false == m_bStopped )
		{
			switch( nType )
			{
				case ConnectivityManager.TYPE_WIMAX:
					if( m_wimaxNetworkState != eState )
					{
						MNDLog.i(LOG_TAG, "UpdateNetworkState: WIMAX " + eState.toString() );
						m_wimaxNetworkState = eState;
						m_wimaxNetworkStateTime.setToNow();
					}
					break;

				case ConnectivityManager.TYPE_MOBILE:
					break;

				case ConnectivityManager.TYPE_WIFI:
					if( m_wifiNetworkState != eState )
					{
						MNDLog.i(LOG_TAG, "UpdateNetworkState: WIFI " + eState.toString() );
						m_wifiNetworkState = eState;
						m_wifiNetworkStateTime.setToNow();
						
						// Only refilled once policy settings are ready; before that the budgets
						// keep their current values.
						if( m_wifiNetworkState == NetworkInfo.State.CONNECTED ||
							m_wifiNetworkState == NetworkInfo.State.CONNECTING )
						{
							if( m_policySettingsEngine.ArePolicySettingsReady() )
							{
								m_nStationaryScanMaxIntervals = m_policySettingsEngine.wifiPromotionData.StationaryScanMaxIntervals;
								m_nWifiProximityScanMaxIntervals = m_policySettingsEngine.wifiPromotionData.WifiProximityScanMaxIntervals;
							}
						}
					}
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Central dispatcher run on the handler thread. It ignores every message while stopped, so no
	 * scan, timer or alert can happen before Start or after Stop.
	 */
	public void HandleMessage( Message msg )
	{
		if( false == m_bStopped )
		{
			switch( msg.what )
			{
				case CHECK_POLICY_SETTINGS_READY:
				{
                    MNDLog.i(LOG_TAG, "HandleMessage: CHECK_POLICY_SETTINGS_READY" );
                    

					// Clears any duplicate readiness checks, since the constructor and Start can
					// each post one.
					m_handler.removeMessages(CHECK_POLICY_SETTINGS_READY);
					
					// Not ready: poll again in 1000 ms, with no limit on the number of retries.
					if( m_policySettingsEngine.ArePolicySettingsReady() == false )
					{
						m_handler.sendEmptyMessageDelayed(CHECK_POLICY_SETTINGS_READY, 1000);
					}
					else
					{
						MNDLog.i( LOG_TAG,  "Policy Settings Ready!");
						
						// Unmanaged Wi-Fi or promotion disabled stops the engine, so no listener
						// registration happens and later messages are ignored.
						if( m_policySettingsEngine.IsWifiUnmanaged )
						{
							Stop();
						}
						else if( m_policySettingsEngine.wifiPromotionData.bWifiPromotionEnabled == false )
						{
							Stop();
						}
						else
						{
							m_nStationaryScanMaxIntervals = m_policySettingsEngine.wifiPromotionData.StationaryScanMaxIntervals;
							m_nWifiProximityScanMaxIntervals = m_policySettingsEngine.wifiPromotionData.WifiProximityScanMaxIntervals;

                            // Seeds m_bScreenOn because screen intents only arrive after
                            // registration below.
                            PowerManager pm = (PowerManager) m_MNDService.getSystemService(Context.POWER_SERVICE);
                            if (pm != null )
                            {
                                m_bScreenOn = pm.isScreenOn();
                            }
                            
							
							// Save maximum reminder count to preferences for the ReminderMaxCount
							SharedPreferences prefs = m_MNDService.getSharedPreferences("netwise_preferences", android.content.Context.MODE_MULTI_PROCESS);
							SharedPreferences.Editor editor = prefs.edit();
							MNDLog.i( LOG_TAG, "Setting MNDWiFiAlert.ReminderMaxCountKey in Shared Preference to = " + m_policySettingsEngine.wifiPromotionData.reminderMaxCount );
							// Stores the policy's reminder maximum under "ReminderMaxCount" with a
							// synchronous commit, then registers the handler with
							// SystemActionListener so intents arrive as message 0.
							editor.putInt("ReminderMaxCount", m_policySettingsEngine.wifiPromotionData.reminderMaxCount);
							// Commit the changes
							editor.commit();
							
							// SystemActionListener Registration
							SystemActionListener.getInstance().registerHandler(m_handler, 0);
						}
					}			
					
					break;
				}
				case CHECK_POLICY:
				{
					MNDLog.i(LOG_TAG, "HandleMessage: CHECK_POLICY" );
					
					EvaluatePolicy();
					break;
				}
				case MOBILITY_STATE_CHANGED:
				{
                    MNDLog.i(LOG_TAG, "HandleMessage: MOBILITY_STATE_CHANGED" );
                    
                    MNDLog.i( LOG_TAG, "m_previousMobilityState = " + m_previousMobilityState.toString() );
                    MNDLog.i( LOG_TAG, "m_mobilityState = " + m_mobilityState.toString() );

                    // Needed because several quick changes can leave the state back where it
                    // started; e.g. STATIONARY to MOVING to STATIONARY before this runs shows
                    // previous STATIONARY equal to current STATIONARY and is ignored.
                    if( m_previousMobilityState == m_mobilityState )
                    {
                        // Mobility hasn't actually changed, ignore this message
                        MNDLog.i(LOG_TAG, "Mobility state not changed.  Ignoring MOBILITY_STATE_CHANGED" );
                        break;
                    }

                    // Only the edge into STATIONARY triggers an immediate scan; any other
                    // transition takes the else branch below.
                    if( m_previousMobilityState != MobilityState.STATIONARY &&
                        m_mobilityState == MobilityState.STATIONARY )
                    {
                        // Changed to stationary

                        MNDLog.i( LOG_TAG, "State change to MobilityState.STATIONARY");

                        // If we haven't scanned recently based on proximity, then scan
                        if( !m_handler.hasMessages( WIFI_PROXIMITY_SCAN_INTERVAL ) && 
                        	m_wifiNetworkState != NetworkInfo.State.CONNECTED && 
                    		m_wifiNetworkState != NetworkInfo.State.CONNECTING )
                        {
                            // An immediate scan is skipped if a proximity timer is pending, Wi-Fi
                            // is connecting or connected, or a requested scan has not yet reported
                            // results.
                            if( !m_bWaitingForScan )
                            {
				    		    // With the device's background scan mode on, no scan is requested
				    		    // and no timer is scheduled here.
				    		    if( m_radioPolicyEngine.isBackgroundScanModeEnabledOnDevice() )
					    		{
	                                MNDLog.i( LOG_TAG, "WIFI_PROXIMITY_SCAN_INTERVAL - Skipping scan due to Background Scan Mode enabled!");
					    		}
					    		else
					    		{
		                            // On success, EvaluatePolicy runs when SCAN_RESULTS_AVAILABLE
		                            // arrives; on failure, the stationary timer is armed to retry
		                            // later.
		                            if (m_radioPolicyEngine.RequestWiFiScan())
		                            {
		                                m_nScanRetries = 1;
		                                m_bWaitingForScan = true;
		                                MNDLog.v(LOG_TAG, "m_bWaitingForScan set to TRUE");
		                            }
		                            else
		                            {
		                                MNDLog.v(LOG_TAG, "m_radioPolicyEngine.RequestWiFiScan() returned FALSE");
		                                CheckAndScheduleNextStationaryScan();
		                            }
		                        }
                            }
                        }
                    }
                    else
                    {
                    	// Leaving STATIONARY (or any non-stationary transition) cancels the
                    	// stationary timer and the unlock-triggered scan, refills both budgets,
                    	// and lets proximity scheduling take over.
                    	if( m_policySettingsEngine != null )
                    	{
		                    if (m_policySettingsEngine.ArePolicySettingsReady())
		                    {
		                        m_bScanOnNextUserPresent = false;
		        				m_handler.removeMessages( STATIONARY_SCAN_INTERVAL );
								m_nStationaryScanMaxIntervals = m_policySettingsEngine.wifiPromotionData.StationaryScanMaxIntervals;
								m_nWifiProximityScanMaxIntervals = m_policySettingsEngine.wifiPromotionData.WifiProximityScanMaxIntervals;
		
		                        CheckAndScheduleNextWifiProximityScan();
		                    }
		                }
                    }

                    // Advanced only after handling a real change, so the comparison at the top
                    // always reflects the last handled state.
                    m_previousMobilityState = m_mobilityState;
					
					break;
				}
				case STATIONARY_SCAN_INTERVAL:
				{
                    MNDLog.i(LOG_TAG, "HandleMessage: STATIONARY_SCAN_INTERVAL" );
                    MNDLog.i( LOG_TAG, "m_wifiNetworkState = " + m_wifiNetworkState.toString() );

			    	// Timed stationary scan: runs only while Wi-Fi is neither connected nor
			    	// connecting.
			    	if( m_wifiNetworkState != NetworkInfo.State.CONNECTED && 
                		m_wifiNetworkState != NetworkInfo.State.CONNECTING )
                	{
			    		if( m_radioPolicyEngine.isBackgroundScanModeEnabledOnDevice() )
			    		{
                            MNDLog.i( LOG_TAG, "STATIONARY_SCAN_INTERVAL - Skipping scan due to Background Scan Mode enabled!");
			    		}
			    		else
			    		{
				    		if (m_radioPolicyEngine.RequestWiFiScan())
							{
								m_nScanRetries = 1;
								m_bWaitingForScan = true;
								MNDLog.v(LOG_TAG, "m_bWaitingForScan set to TRUE");
							}
							else
							{
								MNDLog.v(LOG_TAG, "m_radioPolicyEngine.RequestWiFiScan() returned FALSE");
								// A failed request should not use up the budget: the increment is
								// undone by the decrement in CheckAndScheduleNextStationaryScan,
								// e.g. 2 becomes 3 and then 2 again with the timer rearmed. At -1
								// (unlimited) the value is left alone.
								if( m_nStationaryScanMaxIntervals >= 0 )
								{
									m_nStationaryScanMaxIntervals++;
								}
								CheckAndScheduleNextStationaryScan();
							} 
			    		}
					}
					
					break;
				}
				case WIFI_PROXIMITY_STATE_CHANGED:
				{
                    MNDLog.i(LOG_TAG, "HandleMessage: WIFI_PROXIMITY_STATE_CHANGED" );
                    
                    MNDLog.i( LOG_TAG, "m_previousWifiProximityState = " + m_previousWifiProximityState.toString() );
                    MNDLog.i( LOG_TAG, "m_wifiProximityState = " + m_wifiProximityState.toString() );
					
                    // Only the edge into IN_PROXIMITY starts proximity scanning; the stationary
                    // timer is cancelled because proximity scans take priority.
                    if( m_previousWifiProximityState != WifiProximityState.IN_PROXIMITY &&
                        m_wifiProximityState == WifiProximityState.IN_PROXIMITY )
                    {
                        // Changed to in proximity
                        m_handler.removeMessages( STATIONARY_SCAN_INTERVAL );
                        MNDLog.i( LOG_TAG, "State change to WifiProximityState.IN_PROXIMITY");
                        
                        // An immediate scan is requested only when disconnected and no proximity
                        // timer is already pending.
                        if( m_wifiNetworkState != NetworkInfo.State.CONNECTED && 
			                m_wifiNetworkState != NetworkInfo.State.CONNECTING  )
                		{
                    		if( !m_handler.hasMessages(WIFI_PROXIMITY_SCAN_INTERVAL) )
                        	{
			    				if( m_radioPolicyEngine.isBackgroundScanModeEnabledOnDevice() )
				    			{
                                    MNDLog.i( LOG_TAG, "WIFI_PROXIMITY_STATE_CHANGED - Skipping scan due to Background Scan Mode enabled!");
				    			}
				    			else
				    			{
                                	if (m_radioPolicyEngine.RequestWiFiScan())
                                	{
                                	    m_nScanRetries = 1;
                                	    m_bWaitingForScan = true;
                                	    MNDLog.v(LOG_TAG, "m_bWaitingForScan set to TRUE");
                                	}
                                	else
                                	{
	                        		    MNDLog.v(LOG_TAG, "m_radioPolicyEngine.RequestWiFiScan() returned FALSE");
	                        		    // Failed request: fall back to the proximity timer, which
	                        		    // consumes one interval from the budget.
	                        		    CheckAndScheduleNextWifiProximityScan();
                                	}
                                }
                        	}
                    	}
                    }
                    else
                    {
                        // Any other proximity change cancels the unlock-triggered scan and refills
                        // the proximity budget; pending proximity timers stop on their own once
                        // the state is no longer IN_PROXIMITY.
                        m_bScanOnNextUserPresent = false;
						m_nWifiProximityScanMaxIntervals = m_policySettingsEngine.wifiPromotionData.WifiProximityScanMaxIntervals;
                    }

                    // Advanced after each handled message, so a repeated IN_PROXIMITY report does
                    // not trigger a second immediate scan.
                    m_previousWifiProximityState = m_wifiProximityState;
					
					break;
				}
				case WIFI_PROXIMITY_SCAN_INTERVAL:
				{
                    MNDLog.i(LOG_TAG, "HandleMessage: WIFI_PROXIMITY_SCAN_INTERVAL" );
                    MNDLog.i( LOG_TAG, "m_wifiNetworkState = " + m_wifiNetworkState.toString() );

			    	// Timed proximity scan: also requires the device to still be IN_PROXIMITY,
			    	// since the state may have changed after the timer was armed.
			    	if( m_wifiNetworkState != NetworkInfo.State.CONNECTED && 
                		m_wifiNetworkState != NetworkInfo.State.CONNECTING &&
						m_wifiProximityState == WifiProximityState.IN_PROXIMITY )
                	{
			    		if( m_radioPolicyEngine.isBackgroundScanModeEnabledOnDevice() )
			    		{
                            MNDLog.i( LOG_TAG, "WIFI_PROXIMITY_SCAN_INTERVAL - Skipping scan due to Background Scan Mode enabled!");
			    		}
			    		else
			    		{
				    		if (m_radioPolicyEngine.RequestWiFiScan())
							{
								m_nScanRetries = 1;
								m_bWaitingForScan = true;
								MNDLog.v(LOG_TAG, "m_bWaitingForScan set to TRUE");
							}
							else
							{
								MNDLog.v(LOG_TAG, "m_radioPolicyEngine.RequestWiFiScan() returned FALSE");
								// Same budget compensation as the stationary case: the increment
								// offsets the decrement made when rescheduling, so a failed
								// request does not consume an interval.
								if( m_nWifiProximityScanMaxIntervals >= 0 )
								{
									m_nWifiProximityScanMaxIntervals++;
								}
								CheckAndScheduleNextWifiProximityScan();
							} 
			    		}
					}
					
					break;
				}
				// Intents forwarded by SystemActionListener; msg.obj is cast to Intent and the
				// action string selects the branch. Airplane mode, battery, date, time and time
				// zone actions are only logged.
				case 0: // From SystemActionListener
				{
					Intent intent =  (Intent) msg.obj;
					
						if(intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED))
						{
							MNDLog.i(LOG_TAG, "HandleMessage: ACTION_AIRPLANE_MODE_CHANGED" );
						}
						else if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
						{
							MNDLog.i(LOG_TAG, "HandleMessage: ACTION_BATTERY_CHANGED" );
						}
						else if(intent.getAction().equals(Intent.ACTION_DATE_CHANGED))
						{
							MNDLog.i(LOG_TAG, "HandleMessage: ACTION_DATE_CHANGED" );
						}
						else if(intent.getAction().equals(Intent.ACTION_TIME_CHANGED))
						{
							MNDLog.i(LOG_TAG, "HandleMessage: ACTION_TIME_CHANGED" );
						}
						else if(intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED))
						{
							MNDLog.i(LOG_TAG, "HandleMessage: ACTION_TIMEZONE_CHANGED" );
						}
						else if(intent.getAction().equals(Intent.ACTION_USER_PRESENT))
						{
							MNDLog.i(LOG_TAG, "HandleMessage: ACTION_USER_PRESENT" );
							
                    		// Deferred scan from EvaluatePolicy when the alert could not be shown;
                    		// the flag is cleared first so unlocking only triggers it once. A
                    		// failed request is not retried here.
                    		if( m_bStopped == false && m_bScanOnNextUserPresent == true )
                    		{
								m_bScanOnNextUserPresent = false;
                    			
					    		if( m_radioPolicyEngine.isBackgroundScanModeEnabledOnDevice() )
					    		{
	                                MNDLog.i( LOG_TAG, "ACTION_USER_PRESENT - Skipping scan due to Background Scan Mode enabled!");
					    		}
					    		else
					    		{
	                    			if(m_radioPolicyEngine.RequestWiFiScan())
	                    			{
	                                	m_nScanRetries = 1;
	                    				m_bWaitingForScan = true;
	                    			}
					    		}
                    		}
						
						}
						else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON))
						{
							MNDLog.i(LOG_TAG, "HandleMessage: ACTION_SCREEN_ON" );
							
							m_bScreenOn = true;
						}
						else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
						{
							MNDLog.i(LOG_TAG, "HandleMessage: ACTION_SCREEN_OFF" );
							
							// Screen-off is when outcomes of earlier alert or scan decisions are
							// settled, since the user may have acted on Wi-Fi settings while the
							// screen was on.
							m_bScreenOn = false;
														
							// After the user opened Wi-Fi settings from the alert, ending the scan
							// request with true when Wi-Fi is connecting or connected and false
							// otherwise.
							if( m_bWiFiSettingsInvokedFromWiFiAlertDialog )
							{
								m_bWiFiSettingsInvokedFromWiFiAlertDialog = false;
								
								if( m_wifiNetworkState == NetworkInfo.State.CONNECTED || 
									m_wifiNetworkState == NetworkInfo.State.CONNECTING )
								{
									MNDLog.i( LOG_TAG, "[CELL_LOCATION_CHANGED][HandleMessage][ACTION_SCREEN_OFF][EvaluatePolicy]- Executing m_radioPolicyEngine.ClearRequestForWifiScan(true)");
									// Wi-Fi was initiated by user action.  Inform policy engine user
									// has Wi-Fi enabled
									m_radioPolicyEngine.ClearRequestForWifiScan( true );
								}
								else
								{
					    			m_radioPolicyEngine.ClearRequestForWifiScan( false );
								}
							}
							
							// Wi-Fi was kept on because a known network was seen; if it still did
							// not connect, the scan request is cleared with false.
							if( m_bWiFiLeftOnDueToConfiguredNetworkFound )
							{
								m_bWiFiLeftOnDueToConfiguredNetworkFound = false;
								
								if( m_wifiNetworkState != NetworkInfo.State.CONNECTED &&
									m_wifiNetworkState != NetworkInfo.State.CONNECTING )
								{
					    			m_radioPolicyEngine.ClearRequestForWifiScan( false );
								}
							}
							
						}
						else if(intent.getAction().equals("dallenia.mnd.action.WIFIALERT_DISMISSED"))
						{
							// The selection defaults to 1 (later) when the extra is missing.
							int nSelection = intent.getIntExtra("wifi_alert_selection", 1);

							MNDLog.i(LOG_TAG, "WIFIPromotionduringRoaming_tracking:- HandleMessage: WIFIALERT_DISMISSED: " + String.valueOf( nSelection ) +
									" m_policySettingsEngine.wifiPromotionData.reminderDuration = " + m_policySettingsEngine.wifiPromotionData.reminderDuration);
							
							// Selection 0 defers cleanup to the next screen-off; 1 schedules the
							// next reminder in the database; 2 suppresses further alerts for this
							// run of the engine. Every non-zero selection ends the scan request
							// with false.
							if( nSelection == 0 )
							{
								// Set flag allowing us to determine what user has done once
								// screen is turned off.
								m_bWiFiSettingsInvokedFromWiFiAlertDialog = true;
							}
							else
							{
					    		m_radioPolicyEngine.ClearRequestForWifiScan( false );
							
								if( nSelection == 1 )
								{
									// Need to indicate Later was selected
									SetNetworksNextReminder( m_policySettingsEngine.wifiPromotionData.reminderDuration );
								}
								else if( nSelection == 2 )							
								{
									// Only the in-memory flag is set here; Start sets it again
									// only from the stored preference.
									m_bNeverRemindMeAgain = true;
								}
							}
						}
						else if(intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
						{
							MNDLog.i(LOG_TAG, "HandleMessage: SCAN_RESULTS_AVAILABLE_ACTION" );
							
							// Only scans requested by this engine lead to evaluation; the flag is
							// cleared so one scan gives one evaluation.
							if( m_bWaitingForScan )
							{
								m_bWaitingForScan = false;
								
								// Posting rather than calling directly keeps a single pending
								// CHECK_POLICY and runs EvaluatePolicy as its own message.
								m_handler.removeMessages(CHECK_POLICY);
								m_handler.sendEmptyMessage(CHECK_POLICY);        		
							}
							else
							{
					    		MNDLog.v(LOG_TAG, "m_bWaitingForScan is FALSE in HandleMessage: SCAN_RESULTS_AVAILABLE_ACTION");	
							}
						}
						
						break;
				}
			}
		}
	}
	
	/**
	 * Evaluates the latest scan results. Every exit path either calls ClearRequestForWifiScan,
	 * starts a retry scan, or leaves the request open because the alert was shown and its
	 * dismissal will close it.
	 */
	private void EvaluatePolicy()
	{
		MNDLog.i(LOG_TAG, "EvaluatePolicy() ENTER" );

	   	if( m_bStopped == true )
	   	{
	   		MNDLog.i(LOG_TAG, "EvaluatePolicy() EXIT.  Engine Stopped." );
	   	}
	   	else
	   	{
    		Boolean bWifiAlertShown = false;
		   	Boolean bScanContainsConfiguredNetwork = false;
		   	Boolean bScanContainsCarrierNetwork = false;
		   	Boolean bScanContainsBoingoNetwork = false;
		
	    	// Application context is used for the Wi-Fi system service lookup.
	    	WifiManager wifimanager = (WifiManager) m_MNDService.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		    if ( wifimanager == null )
		    {
			    // Can't get wifimanager, return.
			    MNDLog.v(LOG_TAG, "wifimanager is NULL ");
			    
			    m_radioPolicyEngine.ClearRequestForWifiScan(false);
		    }
		    else
		    {
			    List<ScanResult> networklist = null; 

				// Without coarse location permission the list stays null and the request is
				// cleared as if there were no results.
				if( m_MNDService.isCoarseLocationPermissionGranted() )
				{
				    networklist = wifimanager.getScanResults(); 
				}
			    
			    if( networklist == null )
			    {
				    // No scan results to process
				    MNDLog.v(LOG_TAG, "networklist from wifimanager.getScanResults() is NULL ");
				    // Cancel promotion request
				    m_radioPolicyEngine.ClearRequestForWifiScan(false);
			    }
			    else if( networklist.size() == 0 && m_nScanRetries > 0 ) 
			    {
				    // re-try scanning
				    MNDLog.v(LOG_TAG, "networklist from wifimanager.getScanResults() is empty.  Requesting another scan. ");

				    // Empty results with retries left: one more scan is started directly and
				    // m_bWaitingForScan is set so its results come back here. A second empty list
				    // finds m_nScanRetries at 0 and falls through to processing, where
				    // CreateNWDScanResultList returns null and the request is cleared.
				    m_nScanRetries--;

					if(wifimanager.startScan())
					{
					    m_bWaitingForScan = true;  
					}
					else
					{
					    m_radioPolicyEngine.ClearRequestForWifiScan(false);
					}
			    }
			    else
			    {
		            MNDLog.v(LOG_TAG, "Processing scan results" );	
		
				    NWDScanResult[] Scanlist = null;

					MNDLog.v(LOG_TAG, "ScanList size = " + Integer.toString(networklist.size()));
    		
				    // RSSI filtering happens here; the configured, carrier and Boingo checks below
				    // still walk the unfiltered networklist.
				    Scanlist = CreateNWDScanResultList( networklist );
				    
				    if( Scanlist == null )
				    {
						MNDLog.e(LOG_TAG, "CreateNWDScanResultList returned NULL!!" );
						m_radioPolicyEngine.ClearRequestForWifiScan(false);
						// Cancel promotion request
				    }
				    else if( m_DBNetworks == null )
				    {
						MNDLog.e(LOG_TAG, "m_DBNetworks is NULL!!" );
						m_radioPolicyEngine.ClearRequestForWifiScan(false);
						// Cancel promotion request
				    }
				    else
				    {
				    	// Configured (saved) networks; a null list ends the evaluation with the
				    	// request cleared.
				    	List<WifiConfiguration> configurednetworklist = wifimanager.getConfiguredNetworks();
					    
					    if( configurednetworklist == null )
					    {
							MNDLog.e(LOG_TAG, "configurednetworklist is NULL!!" );
							m_radioPolicyEngine.ClearRequestForWifiScan(false);
							// Cancel promotion request
					    }
					    else
					    {
				    		Boolean bPremiumWifiEnabled = false;
				    		
				    		// Registering a null receiver returns the current sticky broadcast for
				    		// that action, if any, so this reads the last premium Wi-Fi state
				    		// without listening for changes.
				    		Intent premiumWifiIntent = m_MNDService.registerReceiver(null, new IntentFilter("dallenia.intent.action.CARRIER_PREMIUM_WIFI_CHANGED"));
                  	 		if (premiumWifiIntent != null)
                  	 		{
                  	 			bPremiumWifiEnabled = premiumWifiIntent.getBooleanExtra("premium_wifi_active", false);
                  	 		}

							// Check to see if we have a configured network.
					    	if( configurednetworklist.size() > 0 )
							{
								for( int n = 0; n < networklist.size(); n++ )
					            {
					            	ScanResult scanResult = networklist.get(n);

									for( int nn = 0; nn < configurednetworklist.size(); nn++ ) 
									{
										WifiConfiguration wfcfg = configurednetworklist.get(nn);
										
										// Saved SSIDs are held in double quotes, so the scan SSID
										// is quoted before comparison. The break leaves only the
										// inner loop; the flag stays true for the rest of the
										// outer loop.
										if( ( wfcfg.SSID.contentEquals( "\"" + scanResult.SSID + "\"" ) ) )
										{
											MNDLog.v(LOG_TAG, "Found matching configuration: " + wfcfg.toString());

											bScanContainsConfiguredNetwork = true;
											break;
										}
									}
					            }
							}
			            	
					    	// Carrier and Boingo detection runs only when the policy's Wi-Fi
					    	// operation mode is "Active", compared case-insensitively.
					    	if(m_policySettingsEngine.m_WifiOperationMode.compareToIgnoreCase("Active") == 0)
							{
								// Cycle through networklist checking for carrier SSIDs
								for( int n = 0; n < networklist.size(); n++ )
					            {
					            	ScanResult scanResult = networklist.get(n);

					            	// The SSID is wrapped in the same marker string on both sides
					            	// before searching the carrier list, so it matches only an
					            	// entry stored in that marker-delimited form.
					            	if( m_policySettingsEngine.m_CarrierSSIDList.contains("mndprofile" + scanResult.SSID + "mndprofile") )
									{
										// Hidden (empty or null) SSIDs are ignored; a premium SSID
										// counts only while the sticky broadcast reports premium
										// Wi-Fi active.
										if( scanResult.SSID == null || scanResult.SSID.length() == 0 )
										{
											MNDLog.v(LOG_TAG, "Ignoring hidden SSID" ); 
										}
										else
										{
											// ignore 'premium Wi-Fi' carrier SSIDs unless premium Wi-Fi is active
											if( m_policySettingsEngine.m_PremiumWifiSSIDList.contains("mndprofile" + scanResult.SSID + "mndprofile") &&
												bPremiumWifiEnabled == false )
											{
												MNDLog.v(LOG_TAG, "Ignoring 'premium Wi-Fi' carrier SSID: " + scanResult.SSID);
											}
											else 
											{
												// Skip SSIDs that are present in the scan list filter
												if( !NWDSSIDScanListFilter.contains(scanResult.SSID) )
												{	
													// The first qualifying carrier SSID not in
													// NWDSSIDScanListFilter ends the search.
													bScanContainsCarrierNetwork = true;
													MNDLog.v(LOG_TAG, "Found carrier SSID: " + scanResult.SSID);
														
													break;
												}
												else
												{
													MNDLog.v(LOG_TAG, "Ignoring carrier SSID: " + scanResult.SSID);
												}
											}
										}
									}
								}
								
								// Boingo detection also requires the feature flag and a wrapper
								// set through SetWagWrapper; the first match ends the loop.
								if( m_policySettingsEngine.IsBoingoFeatureEnabled == true &&
									m_wagWrapper != null )
								{
									// Cycle through networklist checking for Boingo SSIDs
									for( int n = 0; n < networklist.size(); n++ )
									{
										ScanResult scanResult = networklist.get(n);
									
										if( m_wagWrapper.HasAggregratorNetwork( scanResult.SSID, WagType.WAG_TYPE_BOINGO) == true )
										{
											MNDLog.v(LOG_TAG, "Found boingo SSID: " + scanResult.SSID); 
															
											bScanContainsBoingoNetwork = true;
											break;
										}
									}
								}
							}
					    	
					    	// The alert logic runs only when reminders are allowed and the device
					    	// is not IN_PROXIMITY.
					    	if( m_bNeverRemindMeAgain == false )
					    	{
								if( m_wifiProximityState != WifiProximityState.IN_PROXIMITY )
								{
									// Counts scanned networks eligible for promotion, using the
									// policy's minimum data collection days; the count is kept in
									// m_nLastPromotionCount.
									m_nLastPromotionCount = m_DBNetworks.GetCountNetworksForPromotion( Scanlist, m_policySettingsEngine.wifiPromotionData.minDataCollectionDays ); 
									
									MNDLog.v(LOG_TAG, "WIFIPromotionduringRoaming_tracking:- Called m_DBNetworks.GetNetworksForPromotion with ScanList size = " + 
								               Integer.toString(Scanlist.length) + " this.m_policySettingsEngine.wifiPromotionData.minDataCollectionDays = " + m_policySettingsEngine.wifiPromotionData.minDataCollectionDays +
								               " m_nLastPromotionCount = " + m_nLastPromotionCount );	
										    
									m_MNDService.ToastMessage("GetCountNetworksForPromotion returned: " + String.valueOf(m_nLastPromotionCount), Toast.LENGTH_SHORT, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
	
									// The alert needs the screen on and the ApplicationMonitor
									// check to return false; otherwise a positive count arms a
									// scan for the next unlock.
									if( m_bScreenOn && !ApplicationMonitor.isActiveWithCameraOrPhoneCallOrGoogleMap(m_MNDService) )
									{
										if( m_nLastPromotionCount > 0 )
										{
											// Expired records are deleted before the networks are
											// marked as promoted.
											m_DBNetworks.DeleteExpiredRecords( m_policySettingsEngine.wifiPromotionData.recordExpirationDays );	
									
											// The alert is shown only when no configured, carrier
											// or Boingo network was seen.
											if( bScanContainsConfiguredNetwork  == false && 
													bScanContainsCarrierNetwork  == false &&
													bScanContainsBoingoNetwork == false)
											{
												// Networks are marked as promoted before the alert
												// activity is started.
												m_DBNetworks.SetNetworksAsPromoted();
												
												MNDLog.v(LOG_TAG, "Display WiFi Alert to user!");
												
												// Bring up Dialog or activity.
	
												Intent dialogIntent;
												dialogIntent = new Intent(m_MNDService.getBaseContext(), MNDWiFiAlert.class);
												dialogIntent.setComponent(new ComponentName(m_MNDService.getPackageName(), "com.dallenia.mnd.MNDWiFiAlert"));
												// NEW_TASK is required because the activity is
												// started from a service context rather than an
												// activity.
												dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												dialogIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
											       
												UtilityFuncs.StartActivity(m_MNDService.getApplication(), dialogIntent );
												
												bWifiAlertShown = true;
											}
										}
									}
									else
									{
										if( m_nLastPromotionCount > 0 )
										{
											// Deferred: ACTION_USER_PRESENT will request a new
											// scan and evaluation.
											m_bScanOnNextUserPresent = true;
										}
									}
								}
					    	}
							
						    // Any known network found ends the request with true and sets the flag
						    // checked on screen-off.
						    if( bScanContainsConfiguredNetwork  == true || 
			            	    bScanContainsCarrierNetwork  == true ||
			            	    bScanContainsBoingoNetwork == true)
			                {
			                    m_bWiFiLeftOnDueToConfiguredNetworkFound = true;
			                    
			                    MNDLog.i( LOG_TAG, "[CELL_LOCATION_CHANGED][EvaluatePolicy][EvaluatePolicy]- Executing m_radioPolicyEngine.ClearRequestForWifiScan(true) . bScanContainsConfiguredNetwork is " + bScanContainsConfiguredNetwork + ",bScanContainsCarrierNetwork is " + bScanContainsCarrierNetwork + ",bScanContainsBoingoNetwork is " + bScanContainsBoingoNetwork  );
			                    m_radioPolicyEngine.ClearRequestForWifiScan(true);
			                }
			                else if( bWifiAlertShown == false )
			                {
								// No known network and no alert shown: the request ends with
								// false. When the alert was shown, the request stays open until
								// WIFIALERT_DISMISSED or the later screen-off handling clears it.
								m_radioPolicyEngine.ClearRequestForWifiScan( false );
								// Cancel promotion request
			                }
			                
			                MNDLog.i(LOG_TAG, "EvaluatePolicy() EXIT" );
					   }
				    }
			    }
		    }
	   	}
	}
	
	/**
	 * Arms STATIONARY_SCAN_INTERVAL if settings are ready, Wi-Fi is not connecting or connected,
	 * no proximity timer is pending, the device is STATIONARY, and no stationary timer is already
	 * queued. Each blocking condition except unready settings or an already queued timer also
	 * removes any queued stationary timer.
	 */
	private void CheckAndScheduleNextStationaryScan()
	{
		MNDLog.v(LOG_TAG, "CheckAndScheduleNextStationaryScan() ENTER" );

        if( m_policySettingsEngine.ArePolicySettingsReady() )
        {
			// Only schedule while there is no Wi-Fi connection
			if( ( (m_wifiNetworkState != NetworkInfo.State.CONNECTED) && 		
				(m_wifiNetworkState != NetworkInfo.State.CONNECTING) ) )
			{
                if( !m_handler.hasMessages( WIFI_PROXIMITY_SCAN_INTERVAL ) )
				{
					if( m_mobilityState == MobilityState.STATIONARY )
					{
						if( m_handler.hasMessages(STATIONARY_SCAN_INTERVAL) == false )
						{
		                    // -1 reschedules forever without touching the counter; a positive
		                    // budget is decremented first, so a budget of 3 allows three timed
		                    // scans, logging 2, 1, then 0 remaining.
		                    if( m_nStationaryScanMaxIntervals == -1 )
		                    {
		                        // Scheduled indefinitely
		    		            MNDLog.v(LOG_TAG, "CheckAndScheduleNextStationaryScan() Stationary Scan Scheduled (unlimited)" );
		                        // The interval is given in minutes and converted to milliseconds:
		                        // 15 minutes gives 15 * 60 * 1000 = 900000 ms.
		                        m_handler.sendEmptyMessageDelayed( STATIONARY_SCAN_INTERVAL , m_policySettingsEngine.wifiPromotionData.StationaryScanIntervalMinutes * 60 * 1000);
		                    }
		                    else if( m_nStationaryScanMaxIntervals > 0 )
		                    {
		                        m_nStationaryScanMaxIntervals--;
		    		            MNDLog.v(LOG_TAG, "CheckAndScheduleNextStationaryScan() Stationary Scan Scheduled:  " + m_nStationaryScanMaxIntervals + " remaining." );
		                        m_handler.sendEmptyMessageDelayed( STATIONARY_SCAN_INTERVAL, m_policySettingsEngine.wifiPromotionData.StationaryScanIntervalMinutes * 60 * 1000);
		                    }
		                    else
		                    {
			    		        MNDLog.v(LOG_TAG, "CheckAndScheduleNextStationaryScan() No Stationary Scan Scheduled as max stationary scan count exceeded" );
								// Budget at 0: no more timed stationary scans until a transition
								// or Wi-Fi connection refills it.
								m_handler.removeMessages( STATIONARY_SCAN_INTERVAL );
		                    }
						}
						else
						{
							MNDLog.v(LOG_TAG, "CheckAndScheduleNextStationaryScan() No Stationary Scan Scheduled as scan is allready scheduled");
						}
					}
					else
					{
						MNDLog.v(LOG_TAG, "CheckAndScheduleNextStationaryScan() No Stationary Scan Scheduled as device is not stationary");
						m_handler.removeMessages( STATIONARY_SCAN_INTERVAL );
					}
				}
				else
				{
		    		MNDLog.v(LOG_TAG, "CheckAndScheduleNextStationaryScan() No Stationary Scan Scheduled as Proximity Scan is allready scheduled");
					m_handler.removeMessages( STATIONARY_SCAN_INTERVAL );
				}
			}
			else
			{
		    	MNDLog.v(LOG_TAG, "CheckAndScheduleNextStationaryScan() No Stationary Scan Scheduled as Wi-Fi is connected" );
				m_handler.removeMessages( STATIONARY_SCAN_INTERVAL );
			}
        }
        else
        {
		    MNDLog.v(LOG_TAG, "CheckAndScheduleNextStationaryScan() No Stationary Scan Scheduled as Policy Settings are not ready" );
        }

	    MNDLog.v(LOG_TAG, "CheckAndScheduleNextStationaryScan() EXIT" );
	}
	
	/**
	 * Arms WIFI_PROXIMITY_SCAN_INTERVAL if settings are ready, proximity tracking is enabled,
	 * Wi-Fi is not connecting or connected, the state is IN_PROXIMITY, and no proximity timer is
	 * queued.
	 */
	private void CheckAndScheduleNextWifiProximityScan()
	{
		MNDLog.v(LOG_TAG, "CheckAndScheduleNextWifiProximityScan() ENTER" );

        if( m_policySettingsEngine.ArePolicySettingsReady() )
        {
            if( m_policySettingsEngine.wifiPromotionData.WifiProximityTrackingEnabled )
            {

				// Only schedule while there is no Wi-Fi connection
				if( ( (m_wifiNetworkState != NetworkInfo.State.CONNECTED) && 		
					(m_wifiNetworkState != NetworkInfo.State.CONNECTING) ) )
				{
					// Leaving proximity removes any queued proximity timer so the stationary timer
					// can be armed again.
					if( m_wifiProximityState == WifiProximityState.IN_PROXIMITY )
					{
						if( !m_handler.hasMessages( WIFI_PROXIMITY_SCAN_INTERVAL ) )
						{
	                		if( m_nWifiProximityScanMaxIntervals == -1 )
	                		{
	                			// Scheduled indefinitely
	            		        MNDLog.v(LOG_TAG, "CheckAndScheduleNextWifiProximityScan() Proximity Scan Scheduled (unlimited)" );

	                			// The interval is in seconds: 30 seconds gives 30 * 1000 = 30000
	                			// ms.
	                			m_handler.sendEmptyMessageDelayed( WIFI_PROXIMITY_SCAN_INTERVAL, m_policySettingsEngine.wifiPromotionData.WifiProximityScanIntervalSeconds * 1000);
	        	        	}
	        	        	else if( m_nWifiProximityScanMaxIntervals > 0 )
	        	        	{
	                			// Same budget rule as the stationary scan: -1 is unlimited, a
	                			// positive value is decremented before scheduling.
	                			m_nWifiProximityScanMaxIntervals--;
	
	            		        MNDLog.v(LOG_TAG, "CheckAndScheduleNextWifiProximityScan() Proximity Scan Scheduled:  " + m_nWifiProximityScanMaxIntervals + " remaining." );
	                			m_handler.sendEmptyMessageDelayed( WIFI_PROXIMITY_SCAN_INTERVAL, m_policySettingsEngine.wifiPromotionData.WifiProximityScanIntervalSeconds * 1000);
	        	        	}
	        	        	else
	        	        	{
	            		        MNDLog.v(LOG_TAG, "CheckAndScheduleNextWifiProximityScan() No Wifi Proximity Scan Scheduled as max wifi proximity scan count exceeded" );
	        	        		m_handler.removeMessages( WIFI_PROXIMITY_SCAN_INTERVAL );
	        	        		// With the proximity budget spent and its timer removed,
	        	        		// stationary scanning is tried as the fallback.
	        	        		CheckAndScheduleNextStationaryScan();
	        	        	}
						}
						else
						{
							MNDLog.v(LOG_TAG, "CheckAndScheduleNextWifiProximityScan() No Wifi Proximity Scan Scheduled as scan is allready scheduled");
						}
					}
					else
					{
		    			MNDLog.v(LOG_TAG, "CheckAndScheduleNextWifiProximityScan() No Wifi Proximity Scan Scheduled as no AP are in proximity");
						m_handler.removeMessages( WIFI_PROXIMITY_SCAN_INTERVAL );
					}
				}
				else
				{
		    		MNDLog.v(LOG_TAG, "CheckAndScheduleNextWifiProximityScan() No Wifi Proximity Scan Scheduled as Wi-Fi is Connected");
	        	    m_handler.removeMessages( WIFI_PROXIMITY_SCAN_INTERVAL );
				}
            }
            else
            {
		        MNDLog.v(LOG_TAG, "CheckAndScheduleNextWifiProximityScan() No Wifi Proximity Scan Scheduled as Proximity Tracking is disabled" );
            }
        }
        else
        {
		    MNDLog.v(LOG_TAG, "CheckAndScheduleNextWifiProximityScan() No Wifi Proximity Scan Scheduled as Policy Settings are not available" );
        }

	    MNDLog.v(LOG_TAG, "CheckAndScheduleNextWifiProximityScan() EXIT" );
	}

	/**
	 * Forwards the reminder duration from the policy settings to the database for the networks
	 * just offered.
	 */
	public void SetNetworksNextReminder( int reminderduration )
	{
		m_DBNetworks.SetNetworksNextReminder(m_policySettingsEngine.wifiPromotionData.reminderDuration);			
	}
	
	/**
	 * Supplies the wrapper used for Boingo detection; until set, EvaluatePolicy skips that check.
	 */
	public void SetWagWrapper( WAGSDKWrapper wagWrapper )
	{
		MNDLog.i(LOG_TAG, "SetWagWrapper() ENTER" );
		m_wagWrapper = wagWrapper;
	}
	
    // Copies the networks db file to external storage
    public void networksCopyRequest(){
        MNDLog.v(LOG_TAG, "copyNetworksDB");
        
        // Source is the app's private databases folder; destination is an MND folder on external
        // storage. An IOException from the copy is only logged.
        Context sContext = SMSIMNDApplication.getContext();
        String sourceDB = sContext.getApplicationInfo().dataDir+"/databases/networks.db";
        String destDB = Environment.getExternalStorageDirectory().getAbsolutePath()+"/MND/networks.db";
        
        File sourceFile = new File( sourceDB );
        File destFile = new File( destDB );
        
        try {
			m_DBNetworks.copyDatabaseFile( sContext, sourceFile, destFile );
		} catch (IOException e) {
			MNDLog.v(LOG_TAG, "copyNetworksDB exception: "+e.getMessage());
		}
    }
	
	/**
	 * Routes every message to the outer HandleMessage, so all engine state changes happen on this
	 * handler's thread.
	 */
	class MessageHandler extends Handler
	{
		@Override
		public void handleMessage( Message msg )
		{
			HandleMessage( msg );			
		    // Called after the engine's own processing.
		    super.handleMessage(msg);
		}
	}
}
