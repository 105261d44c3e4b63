/*
 * Decides whether the device is near a Wi-Fi access point it has connected to before, using the
 * serving cell identity, and reports each change to the promotion policy engine. Cell data comes
 * from a phone-state listener or from SimulatedBSID. It is packed into a Bundle and posted as
 * CELL_LOCATION_CHANGED to one Handler, and mobility and Wi-Fi network changes are posted the same
 * way. The handler cases update the shared cell, mobility and network fields, record the connected
 * AP against the cell when the device is stationary and connected, then queue CHECK_STATE, whose
 * EvaluateState looks the cell up in the networks database and merges in the hotspot proximity
 * state. Start must run first to begin polling for policy settings; once they are ready the
 * handler registers for system intents, and Stop undoes both.
 */
package com.dallenia.mnd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.format.Time;

import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.db.MNDDBNetworks;
import com.dallenia.nwd.log.MNDLog;

import java.util.List;

public final class WiFiProximityManager {

	/**
	 * Used as the Context for system services, telephony listening, broadcasts and debug toasts.
	 */
	private MNDService m_MNDService;
	/**
	 * Chosen by API level in the constructor; the policy-ready case also calls it directly to post
	 * the current cell without waiting for a telephony callback.
	 */
	private PhoneStateListener mPhoneListener = null;
	private PolicySettingsEngine m_policySettingsEngine;
	/**
	 * Set by Stop and cleared by Start; the update methods and HandleMessage return at once while
	 * it is true, so messages still queued after Stop do nothing.
	 */
	private Boolean m_bStopped = false;
	private MessageHandler m_handler;
	private MNDDBNetworks m_DBNetworks = null;
 	
	private NetWiseConstants.MobilityState m_mobilityState = NetWiseConstants.MobilityState.UNKNOWN;
	/**
	 * Written only on the handler thread, so MOBILITY_STATE_CHANGED acts once per real change even
	 * when several posts were collapsed into one.
	 */
	private NetWiseConstants.MobilityState m_previousMobilityState = NetWiseConstants.MobilityState.UNKNOWN;
	/**
	 * Reset to UNKNOWN when the Wi-Fi radio is disabled, so a later CONNECTED report counts as a
	 * change and is posted again.
	 */
	private NetworkInfo.State m_wifiNetworkState = NetworkInfo.State.UNKNOWN;
	private NetworkInfo.State m_previousWifiNetworkState = NetworkInfo.State.UNKNOWN;
	
	/**
	 * Stays UNKNOWN until the first TYPE_WIFI radio update; until then CHECK_STATE re-posts itself
	 * every 5 seconds instead of evaluating.
	 */
	private ConnectivityEngine.RADIO_STATE m_wifiRadioState = ConnectivityEngine.RADIO_STATE.UNKNOWN;
	private Time m_wifiRadioStateTime = new Time();
	
	private Time m_wifiNetworkStateTime = new Time();
	/**
	 * Serving cell from the last CELL_LOCATION_CHANGED; -1 means unknown, and any -1 among these
	 * three blocks the AP table write and sets proximity to UNKNOWN.
	 */
	private int m_nCellID = -1;
	private int m_nSID = -1;
	private int m_nNID=-1;
	/**
	 * LTE ids are kept apart so onCellInfoChanged can compare each report with the previous LTE
	 * one; they are reset to -1 in the constructor, Start and Stop so the first report after a
	 * restart is posted.
	 */
	int m_nNIDLTE = -1;
	int m_nCellIDLTE = -1;
	int m_nSIDLTE = -1;
	/**
	 * Cell type tag from the last cell message ("CDMA", "GSM", "LTE" or "UNKNOWN"); it is stored
	 * with AP rows and passed to the cell lookup.
	 */
	private String m_baseType = "";
	/**
	 * Boxed and null until the policy-ready case or a screen intent sets it.
	 */
	private Boolean m_bScreenOn;
	/**
	 * True while SimulatedBSID supplies cell ids; real listener reports are dropped meanwhile so
	 * they cannot overwrite the simulated cell.
	 */
	private Boolean m_bBSIDSimulationStarted = false;
	
	/**
	 * Forwards every message to HandleMessage, so all switch cases and the fields they change run
	 * on the thread whose looper this handler uses.
	 */
	class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			HandleMessage(msg);
			super.handleMessage(msg);
		}
	}
	
	private WiFiPromotionPolicyEngine m_wifiPromotionPolicyEngine;
	/**
	 * Last state sent to the promotion engine; EvaluateState notifies only when the newly computed
	 * value differs.
	 */
	private WifiProximityState m_proximityState = WifiProximityState.UNKNOWN;
	/**
	 * Set by hotspot intents and by LocationChanged; IN_PROXIMITY forces the Wi-Fi proximity to
	 * IN_PROXIMITY in EvaluateState.
	 */
	private HotSpotProximityState m_hotspotproximityState = HotSpotProximityState.UNKNOWN;

	/**
	 * Handler message codes; code 0 is used for system intents, since the handler is registered
	 * with SystemActionListener under 0 and case 0 reads msg.obj as an Intent.
	 */
	public static final int CHECK_POLICY_SETTINGS_READY = 101;
	public static final int MOBILITY_STATE_CHANGED  = 102;
	public static final int WIFI_NETWORK_STATE_CHANGED  = 103;
	public static final int CELL_LOCATION_CHANGED  = 104;
	public static final int CHECK_STATE  = 105;
	    
	public WiFiProximityManager(
		PolicySettingsEngine _policySettingsEngine, 
		WiFiPromotionPolicyEngine _wifiPromotionPolicyEngine,
		MNDService mndService, 
		MNDDBNetworks dbNetworks) {

		m_MNDService = mndService;
		
		m_policySettingsEngine = _policySettingsEngine;
		
		m_handler = new MessageHandler();
		
		// Logged only to identify which handler instance is in use.
		int hashcode = m_handler.hashCode();
    	MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER", "MND_6178_Tracking:- WiFiProximityManager() hashcode="+hashcode);

		m_wifiPromotionPolicyEngine = _wifiPromotionPolicyEngine;
		m_DBNetworks = dbNetworks;
		
		// Clearing the LTE ids makes the first LTE cell info report differ from the stored values,
		// so it is posted.
		m_nNIDLTE=-1;
		m_nCellIDLTE = -1;
		m_nSIDLTE = -1;
		// Below API 17 the listener handles only CellLocation; from API 17 the subclass also
		// handles CellInfo lists, which carry the LTE identity.
		if(android.os.Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1){
			mPhoneListener = new PhoneStateListenerWithoutLTE();
		}else{
			mPhoneListener = new PhoneStateListenerWithLTE();
		}
	}
	
	/**
	 * Unregisters the handler from system intents and stops phone listening; a queued CHECK_STATE
	 * is not removed here, but HandleMessage drops it because m_bStopped is set.
	 */
	public void Stop(){
		MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","Stop");
		SystemActionListener.getInstance().unregisterHandler(m_handler);
		m_bStopped = true;
		// Clearing the flag lets real cell reports through again after a restart.
		m_bBSIDSimulationStarted = false;
		//Remove pending messages from the message queue.
		m_handler.removeMessages(CHECK_POLICY_SETTINGS_READY);
		m_handler.removeMessages(CELL_LOCATION_CHANGED);
		m_handler.removeMessages(MOBILITY_STATE_CHANGED);
		m_handler.removeMessages(WIFI_NETWORK_STATE_CHANGED);

		//Remove the PhoneListener registration.
		UtilityFuncs.TMListen(m_MNDService, mPhoneListener, PhoneStateListener.LISTEN_NONE);
		// Cleared so the first LTE report after the next Start is seen as a change.
		m_nNIDLTE=-1;
		m_nCellIDLTE = -1;
		m_nSIDLTE = -1;
	}
	
	/**
	 * This is a stopping state manager that can be reactivated.
	 * When it is reactivated, it needs to register to the intents.
	 */
	public void Start(){
		MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","Start");
		 
		// Restarts the policy-ready polling; the radio and network state fields keep their values
		// from before Stop.
		m_bStopped = false;
        
		m_nNIDLTE=-1;
		m_nCellIDLTE = -1;
		m_nSIDLTE = -1;
		// Without coarse location permission no phone listener is registered, so the cell ids stay
		// -1 unless SimulatedBSID supplies them.
		if (m_MNDService.isCoarseLocationPermissionGranted()) {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
				UtilityFuncs.TMListen(m_MNDService, mPhoneListener, PhoneStateListener.LISTEN_CELL_LOCATION);
			}else{
				UtilityFuncs.TMListen(m_MNDService, mPhoneListener, PhoneStateListener.LISTEN_CELL_LOCATION|PhoneStateListener.LISTEN_CELL_INFO);
			}
		}
		
		//Start a repeating timer to check if policy settings are ready.
		m_handler.sendEmptyMessageDelayed(CHECK_POLICY_SETTINGS_READY, 1000);
	}
	
	/**
	 * Posts one MOBILITY_STATE_CHANGED per change; removing a pending copy first means a burst of
	 * changes produces one handler pass that reads the latest state.
	 */
	void MobilityStateChanged(NetWiseConstants.MobilityState _mobilityState, Location _location){
		MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","Rcvd MobilityStateChanged Callback . mobilityState = " + _mobilityState.name());

		if(m_mobilityState == _mobilityState) {
			MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","Rcvd MobilityStateChanged Callback . Mobility state not changed");		
		} else {
			m_mobilityState = _mobilityState;
			m_handler.removeMessages(MOBILITY_STATE_CHANGED);
			m_handler.sendEmptyMessage(MOBILITY_STATE_CHANGED);
		}
	}
	
	/**
	 * Only TYPE_WIFI is tracked; the new radio state posts no message and is read by the next
	 * CHECK_STATE.
	 */
	public void UpdateRadioState(ConnectivityEngine.RADIO_STATE eRadioState, int nType){
		if(m_bStopped) return;
        switch(nType){
        case ConnectivityManager.TYPE_WIFI:
        	if(m_wifiRadioState != eRadioState){
        		MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","UpdateRadioState: WIFI " + eRadioState.toString());
        		m_wifiRadioState = eRadioState;
        		m_wifiRadioStateTime.setToNow();
        		
        		// Clearing the network state with the radio off makes the next CONNECTED report a
        		// change, so UpdateNetworkState posts it.
        		if (m_wifiRadioState == ConnectivityEngine.RADIO_STATE.DISABLED){
        			m_wifiNetworkState = NetworkInfo.State.UNKNOWN;
        		}
        	}
        	break;
        	default:
        	break;
        }
	}
	
	/**
	 * Posts WIFI_NETWORK_STATE_CHANGED only when the Wi-Fi network state differs from the stored
	 * one; a pending copy is removed first so only one is queued.
	 */
	public void UpdateNetworkState(NetworkInfo.State eState, int nType){
		if(m_bStopped) return;
        switch(nType){
        case ConnectivityManager.TYPE_WIFI:
        	if(m_wifiNetworkState != eState){
        		MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","UpdateNetworkState: WIFI " + eState.toString());
        		m_wifiNetworkState = eState;
        		m_wifiNetworkStateTime.setToNow();
        		
        		m_handler.removeMessages(WIFI_NETWORK_STATE_CHANGED);
        		m_handler.sendEmptyMessage(WIFI_NETWORK_STATE_CHANGED);
        	}
        	break;
        	default:
        	break;
        }
	}
       
	public void HandleMessage(Message msg) {
		if (m_bStopped) return;
		switch (msg.what) {
		// Intents from SystemActionListener: screen on and off update m_bScreenOn, the two hotspot
		// proximity actions set the hotspot state and queue CHECK_STATE, and the rest are only
		// logged.
		case 0:
			Intent intent = (Intent) msg.obj;
			if(intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
				MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","HandleMessage: ACTION_AIRPLANE_MODE_CHANGED");
			} 
			else if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","HandleMessage: ACTION_BATTERY_CHANGED");
			} 
			else if(intent.getAction().equals(Intent.ACTION_DATE_CHANGED)) {
				MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","HandleMessage: ACTION_DATE_CHANGED");
			} 
			else if(intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
				MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","HandleMessage: ACTION_TIME_CHANGED");
			} 
			else if(intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
				MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","HandleMessage: ACTION_TIMEZONE_CHANGED");
			} 
			else if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
				MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","HandleMessage: ACTION_USER_PRESENT");
			} 
			else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","HandleMessage: ACTION_SCREEN_ON");
				m_bScreenOn = true;
			} 
			else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","HandleMessage: ACTION_SCREEN_OFF");
				m_bScreenOn = false;
			}
			else if(intent.getAction().equals("com.dallenia.netwise.IN_HOTSPOT_PROXIMITY")) {
				MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","MND_5602_Tracking:- HandleMessage: IN_HOTSPOT_PROXIMITY. Sending CHECK_STATE Event");
				m_hotspotproximityState = HotSpotProximityState.IN_PROXIMITY;
				m_handler.sendEmptyMessage(CHECK_STATE);
			}
			else if(intent.getAction().equals("com.dallenia.netwise.OUT_HOTSPOT_PROXIMITY")) {
				m_hotspotproximityState = HotSpotProximityState.OUT_OF_PROXIMITY;
				MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","MND_5602_Tracking:- HandleMessage: OUT_HOTSPOT_PROXIMITY. Sending CHECK_STATE Event");
				m_handler.sendEmptyMessage(CHECK_STATE);
			}
			break;

		// Polls once a second until policy settings are ready, then stops the manager if Wi-Fi is
		// unmanaged, promotion is off or proximity tracking is off; otherwise it sets up tracking.
		case CHECK_POLICY_SETTINGS_READY:
			MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","eCSFB_tracking:HandleMessage: CHECK_POLICY_SETTINGS_READY");
			// Removing any other pending poll keeps at most one timer running.
			m_handler.removeMessages(CHECK_POLICY_SETTINGS_READY);
			
			if(!m_policySettingsEngine.ArePolicySettingsReady()){
				m_handler.sendEmptyMessageDelayed(CHECK_POLICY_SETTINGS_READY, 1000);
				break;
			}
			
			MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","eCSFB_tracking:Policy Settings Ready!");
			
			if(m_policySettingsEngine.IsWifiUnmanaged)
			{
				Stop();
				break;
			}

			if(!m_policySettingsEngine.wifiPromotionData.bWifiPromotionEnabled){
				Stop();
				break;
			}

			if(!m_policySettingsEngine.wifiPromotionData.WifiProximityTrackingEnabled){
				Stop();
				break;
			}

			//Check if Screen is currently ON or OFF.
			PowerManager powermanager = (PowerManager)m_MNDService.getSystemService(Context.POWER_SERVICE);
			if (powermanager != null) {
				m_bScreenOn = powermanager.isScreenOn();
			}

			// Purges connected-AP rows older than the configured number of purge days before
			// tracking begins.
			m_DBNetworks.openDatabase();
			if(m_DBNetworks != null)
			{
				m_DBNetworks.clearExpiredConnectedAPData(m_policySettingsEngine.wifiPromotionData.WifiProximityPurgeDays);	
			}

			//Read the current cell location 
			final boolean bAirplane_Mode_Enabled = (UtilityFuncs.getInstance(m_MNDService.getApplicationContext()).getSystemSettingValue(Settings.Global.AIRPLANE_MODE_ON, -1) == 1);
			
			if(!bAirplane_Mode_Enabled){
				//Constructor has already initialized mPhoneListener.
				if (UtilityFuncs.getInstance(m_MNDService.getApplicationContext()).isPermissionGranted("android.permission.ACCESS_COARSE_LOCATION")) {
					// Calling the listener directly posts the current CDMA or GSM cell and then,
					// on API 17 and later, the LTE cell; both are handled in order, so a changed
					// LTE identity is the one stored last.
					CellLocation cellLocation = UtilityFuncs.GetCellLocation(m_MNDService);					
					
					if(mPhoneListener != null){
						mPhoneListener.onCellLocationChanged(cellLocation);
						
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
							MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","eCSFB_tracking:HandleMessage: Executing onCellInfoChanged");
							mPhoneListener.onCellInfoChanged(UtilityFuncs.GetAllCellInfo(m_MNDService));
						}						
					}else{
						MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","HandleMessage: CHECK_POLICY_SETTINGS_READY- Start Handling "+"(3) : Error In CHECK_POLICY_SETTINGS_READY Message. mPhoneListener==null");
					}
				}	
			}else{
				MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","HandleMessage: CHECK_POLICY_SETTINGS_READY- Start Handling "+"(3) : Skipping Telephony Manager creation  In CHECK_POLICY_SETTINGS_READY Message. AIRPLANEMODE ON");
			}
			
			// Registration comes last, so system intents are received only once tracking is fully
			// set up; the code 0 here matches case 0.
			SystemActionListener.getInstance().registerHandler(m_handler,0);
			break;

		case MOBILITY_STATE_CHANGED:
			MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","HandleMessage: MOBILITY_STATE_CHANGED");
			
			MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","m_previousMobilityState = " + m_previousMobilityState.toString());
			MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","m_mobilityState = " + m_mobilityState.toString());

			// Comparing with the state recorded on the handler thread skips stale messages whose
			// change was already handled.
			if(m_previousMobilityState == m_mobilityState) {
				MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","Mobility state not changed.  Ignoring MOBILITY_STATE_CHANGED");
			} else {
				m_previousMobilityState = m_mobilityState;
				
				CheckAndUpdateConnectedAPTable();
	       		m_handler.sendEmptyMessage(CHECK_STATE);
			}
		    break;
		    
		// No equality check here because UpdateNetworkState posts only on change; the previous
		// state is recorded for logging.
		case WIFI_NETWORK_STATE_CHANGED:
			MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","HandleMessage: WIFI_NETWORK_STATE_CHANGED");

			MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","m_previousWifiNetworkState = " + m_previousWifiNetworkState.toString());
			MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","m_wifiNetworkState = " + m_wifiNetworkState.toString());
			
			m_previousWifiNetworkState = m_wifiNetworkState;

			CheckAndUpdateConnectedAPTable();
			m_handler.sendEmptyMessage(CHECK_STATE);
		    break;
		    
		// Dropped until policy settings are ready; otherwise it stores the new cell, updates the
		// AP table if the ids changed, and queues CHECK_STATE in both cases.
		case CELL_LOCATION_CHANGED:
			MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","HandleMessage:eCSFB_tracking: CELL_LOCATION_CHANGED");
			
			if(!m_policySettingsEngine.ArePolicySettingsReady()){
				MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","HandleMessage:eCSFB_tracking: CELL_LOCATION_CHANGED- Ignoring CELL_LOCATION_CHANGED, RadioListManager is not ready.");
				break;
			}
			
			Bundle bundle = msg.getData();
			
			int lastCellID = m_nCellID;
			int lastSID = m_nSID;
			int lastNID = m_nNID;
			// This local copy shadows the field; the writes below use this. to reach the field.
			String m_baseType = this.m_baseType;
			
			// Missing keys become -1, so a bundle without ids marks the cell unknown.
			m_nCellID  = bundle.getInt("CellId", -1);
			m_nSID = bundle.getInt("SID", -1);
			m_nNID = bundle.getInt("NID", -1);
			this.m_baseType = bundle.getString("baseCellType");
			// Simulated messages carry no "baseCellType", so they are recorded as "UNKNOWN".
			if(this.m_baseType==null)
				this.m_baseType = "UNKNOWN";
			bundle.getString("sourceclass");
			
			//If Cell location has changed
			if(lastCellID != m_nCellID || lastSID != m_nSID || lastNID != m_nNID  ) {
	
				String sLogOutput = 
						" m_nSID = " + String.valueOf(m_nSID) + 
						"\n\tm_nNID = " + String.valueOf(m_nNID) + 
						"\n\tm_nCellID = " + String.valueOf(m_nCellID) +
						"\n\tm_baseType = " + this.m_baseType +
						"\n\tproximity = " + m_proximityState.name() +
						"\n\tmobility = " + m_mobilityState.name();
				
				m_MNDService.ToastMessage(this.m_baseType + " Cell Location Changed\n\n" + sLogOutput, 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);

				MNDLog.d("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","HandleMessage:eCSFB_tracking: CELL_LOCATION_CHANGED-" + sLogOutput);
				
				CheckAndUpdateConnectedAPTable();
				MNDLog.d("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","HandleMessage:eCSFB_tracking: Executed CheckAndUpdateConnectedAPTable");
			}
			
			m_handler.sendEmptyMessage(CHECK_STATE);
		    break;
		    
		// Collapses queued checks into one, and retries every 5 seconds until the Wi-Fi radio
		// state is known and policy settings are ready.
		case CHECK_STATE:
			m_handler.removeMessages(CHECK_STATE);
			if (m_wifiRadioState == ConnectivityEngine.RADIO_STATE.UNKNOWN || m_policySettingsEngine.ArePolicySettingsReady() == false) {
				//Wait for a while
				m_handler.sendEmptyMessageDelayed(CHECK_STATE, 5000);
				break;
			}
			
			EvaluateState();			
			break;
		
		}

	}
	/**
	 * Writes the current SSID and BSSID with the serving cell ids and type to the networks
	 * database, but only when stationary, connected to Wi-Fi, with all three cell ids set and both
	 * SSID and BSSID non-empty.
	 */
	private void CheckAndUpdateConnectedAPTable(){
		
		if((m_mobilityState == NetWiseConstants.MobilityState.STATIONARY) && (m_wifiNetworkState == NetworkInfo.State.CONNECTED)) {
			if(m_nNID == -1 || m_nCellID == -1 || m_nSID==-1){
				MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","Not updating Connected-AP table due to invalid location data: " + m_nCellID + ", " + m_nSID + ", " + m_nNID);
				return;
			}

			WifiManager wifimanager = (WifiManager) m_MNDService.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if(wifimanager != null) {
	        	WifiInfo wi = wifimanager.getConnectionInfo();
	            
	            if(wi != null) {
	       			Context context = m_MNDService.getApplicationContext();
					String sSSID = WiFiEngine.getCurrentSSID(context);
					String sBSSID = WiFiEngine.getCurrentBSSID(context);

					if(sSSID.length()>0 && sBSSID.length()>0){
						// LTE rows only get a different log tag; the database write is the same
						// for every cell type.
						if(m_baseType.compareToIgnoreCase("LTE") == 0){
							MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","eCSFB_tracking:Updating Connected-AP table: " + sSSID + ", " + sBSSID + ", " + m_nCellID + ", " + m_nSID + ", " + m_nNID);
						}
						else{
							MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","Updating Connected-AP table: " + sSSID + ", " + sBSSID + ", " + m_nCellID + ", " + m_nSID + ", " + m_nNID);
						}
						
		       			m_DBNetworks.updateConnectedAPData(sSSID, sBSSID,  m_nCellID, m_nSID, m_nNID,m_baseType);
		       		}
	            }			
			}
		}
	}
	
	/**
	 * Any -1 argument ends simulation and requests a location update so real listener reports
	 * resume; otherwise it posts the given ids as a CELL_LOCATION_CHANGED, which the handler still
	 * ignores until policy settings are ready.
	 */
	public void SimulatedBSID(int _BSID, int _SID, int _NID){
		if((_BSID == -1) || (_SID == -1) || (_NID == -1)){
			MNDLog.d("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","Cell Location Simulation Stopped");
			m_bBSIDSimulationStarted = false;
			//Start listening to Cell location changes if it has stopped.
			CellLocation.requestLocationUpdate();
		} else {
			if(!m_bBSIDSimulationStarted){
				MNDLog.d("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","Cell Location Simulation Started");
				m_bBSIDSimulationStarted = true;
			}
			
			Message msg = Message.obtain();
			msg.what = CELL_LOCATION_CHANGED;
			Bundle bundle = new Bundle();
			
			bundle.putInt("CellId", _BSID);
			bundle.putInt("SID", _SID);
			bundle.putInt("NID", _NID);
			
			msg.setData(bundle);
			m_handler.sendMessage(msg);
		}
	}
	
	/**
	 * Sets proximity from the cell lookup, then lets hotspot IN_PROXIMITY override it, and
	 * notifies the promotion engine only when the result differs from the previous one.
	 */
	private void EvaluateState() {
		
		WifiProximityState currentProximityState = m_proximityState;
		// Any unknown id gives UNKNOWN without querying the database.
		if ((m_nSID != -1) && (m_nNID != -1) && (m_nCellID != -1)) {
			try {
				m_DBNetworks.openDatabase();
				if (m_DBNetworks.isCellLinkedToOffloadAP(m_nSID, m_nNID, m_nCellID,m_baseType)) {
					m_proximityState = WifiProximityState.IN_PROXIMITY;
					MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER",
							"eCSFB_tracking: isCellLinkedToOffloadAP true .currentProximityState:"+currentProximityState.name()+
							"m_proximityState:WifiProximityState.IN_PROXIMITY  for  "
							+ "CellID:" + m_nCellID + ",SID:" + m_nSID + ",NID:"
									+ m_nNID+",m_baseType:"+m_baseType);

				} else {
					//The current cell is not linked to an offload AP.
					m_proximityState = WifiProximityState.OUT_OF_PROXIMITY;
				}
			} catch (Exception e) {
				// On a database exception the proximity keeps its previous value, so no
				// notification follows from this pass unless the hotspot override changes it.
				MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER",
						"eCSFB_tracking: EvaluateState exception: " + e.getMessage());
			}
		} else {
			m_proximityState = WifiProximityState.UNKNOWN;
		}
		
		// For example, a cell not linked to any AP gives OUT_OF_PROXIMITY, but hotspot
		// IN_PROXIMITY turns the result into IN_PROXIMITY; hotspot OUT_OF_PROXIMITY leaves the
		// cell result as it is.
		if (m_hotspotproximityState == HotSpotProximityState.IN_PROXIMITY){
			m_proximityState = WifiProximityState.IN_PROXIMITY;
			MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","MND_5602_Tracking:- EvaluateState(2): WIFI State = " + m_proximityState.name() + " and  HotSpot State = " + m_hotspotproximityState.name());
		}
		else if (m_hotspotproximityState == HotSpotProximityState.OUT_OF_PROXIMITY){
			// Hot Spot out of proximity does not affect AP in proximity.
			MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","MND_5602_Tracking:- EvaluateState(2): WIFI State = " + m_proximityState.name() + " and  HotSpot State = " + m_hotspotproximityState.name());

		}
		
		if(currentProximityState != m_proximityState){
			m_wifiPromotionPolicyEngine.WifiProximityStateChagned(m_proximityState);	
			MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","MND_5602_Tracking:- EvaluateState(3): WIFI State = " + m_proximityState.name() + " and  HotSpot State = " + m_hotspotproximityState.name());

		}
		else{
			MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","eCSFB_tracking:- m_proximityState repeating ..skipping notification for wifiPromotionPolicyEngine");

		}
	}	
	
	/**
	 * The broadcast is raised before the hotspot field is updated because
	 * Raise_SprintHotSpotProximityIntent compares against the old value; in reverse order no
	 * broadcast would ever be sent.
	 */
	public void LocationChanged(Location _location) {
		RadioPolicyListManager radioPolicyListManager = RadioPolicyListManager.GetInstance();
		if(radioPolicyListManager.IsNearHotSpot(_location))
		{
		 MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","LocationChanged: IN_HOTSPOT_PROXIMITY. Sending CHECK_STATE Event");

		 Raise_SprintHotSpotProximityIntent(HotSpotProximityState.IN_PROXIMITY);
		 m_hotspotproximityState = HotSpotProximityState.IN_PROXIMITY;
		 m_handler.sendEmptyMessage(CHECK_STATE);
		}
		else
		{
		//handle out of Hot spot proximity state
		MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","LocationChanged: OUT_OF_HOTSPOT_PROXIMITY. Sending CHECK_STATE Event");

		 Raise_SprintHotSpotProximityIntent(HotSpotProximityState.OUT_OF_PROXIMITY);	
		 m_hotspotproximityState = HotSpotProximityState.OUT_OF_PROXIMITY;
		 m_handler.sendEmptyMessage(CHECK_STATE);
		}
	}
	
	/*
	 * Broadcasts the Sprint hotspot proximity intent when the proximity state changes.
	 */
	public void Raise_SprintHotSpotProximityIntent(HotSpotProximityState proximitystate)
	{
		// Broadcasts the IN or OUT action only on a transition from the stored hotspot state; a
		// repeat of the same state is logged and skipped.
		Intent hotspotProximityintent = new Intent();

		if(m_hotspotproximityState != proximitystate)
		{
			MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","[Boingo_JIT_Tracking] LocationChanged:  Sending "+ proximitystate.name() +" intent");
			if(proximitystate == HotSpotProximityState.IN_PROXIMITY)
			hotspotProximityintent.setAction("com.dallenia.netwise.IN_SPRINT_PREFERRED_HOTSPOT_PROXIMITY");
			else
			hotspotProximityintent.setAction("com.dallenia.netwise.OUT_SPRINT_PREFERRED_HOTSPOT_PROXIMITY");	
			
			UtilityFuncs.SendBroadcast(m_MNDService,hotspotProximityintent);
			
		}
		else
		{
			MNDLog.i("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","[Boingo_JIT_Tracking] LocationChanged:  Skipping Sending as no change in proximity "+ m_hotspotproximityState.name()+ " intent");

		}
	}
	
	/**
	 * True only when the application flavor check passes and the hotspot state is IN_PROXIMITY.
	 */
	public boolean IsInHotspotProximity(){
		
		if(SMSIMNDApplication.getFlavor().isFlavorOfSprintFamily() && m_hotspotproximityState == HotSpotProximityState.IN_PROXIMITY)
			return true;
		else
			return false;
	}	
	
	/**
	 * Proximity reported to the promotion engine; UNKNOWN when the cell ids are incomplete and no
	 * hotspot is in proximity.
	 */
	enum WifiProximityState { 
		UNKNOWN,
		IN_PROXIMITY, 
		OUT_OF_PROXIMITY, 
		 
    }
	enum HotSpotProximityState {
		UNKNOWN,
		IN_PROXIMITY,
		OUT_OF_PROXIMITY,
	}
	
	/**
	 * Converts a CellLocation into a CELL_LOCATION_CHANGED bundle: CDMA gives base station, system
	 * and network ids, GSM takes the catch path below, and any other type gets -1 ids tagged
	 * "CDMA".
	 */
	private class PhoneStateListenerWithoutLTE extends PhoneStateListener {
		@Override
		public void onCellLocationChanged(CellLocation location) {
			// A null location posts nothing, so the stored cell stays as it was.
			if(location == null){
				MNDLog.e("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","HandleCallback PhoneStateListener::onCellLocationChanged(). Skipping as location ==null");
				return;
			}
			
			MNDLog.d("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","HandleCallback PhoneStateListener::onCellLocationChanged()");
			
			Message msg = Message.obtain();
			msg.what = CELL_LOCATION_CHANGED;
			Bundle bundle = new Bundle();
			bundle.putString("sourceclass", "WiFiProximityManager");

			/*
			 * If the CDMA cell data cannot be read, fall back to the GSM cell data
			 * and the network operator as NID.
			 */
			try{
				if (location instanceof CdmaCellLocation) {

					CdmaCellLocation cdmacl = (CdmaCellLocation) location;
					bundle.putInt("CellId", cdmacl.getBaseStationId());
					bundle.putInt("SID", cdmacl.getSystemId());
					bundle.putInt("NID", cdmacl.getNetworkId());

				} else if (location instanceof GsmCellLocation) {
					// GSM cell data is read by the fallback below.
					throw new IllegalStateException("GSM cell location");
				} else {
					MNDLog.e("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","HandleCallback PhoneStateListener::onCellLocationChanged(). Setting (-1) to CellId, SID, NID as location is unknown class-type!");
					bundle.putInt("CellId", -1);
					bundle.putInt("SID", -1);
					bundle.putInt("NID", -1);
				}
				
				bundle.putString("baseCellType", "CDMA");
				msg.setData(bundle);
			}
			catch(Exception cex)
			{
				// Reached for GSM and for any exception from the CDMA getters; the GSM cell id
				// becomes CellId and the location area code becomes SID.
				if (location instanceof GsmCellLocation) {

					GsmCellLocation gsmcl = (GsmCellLocation) location;
					bundle.putInt("CellId", gsmcl.getCid());
					bundle.putInt("SID", gsmcl.getLac());
				} else {
					bundle.putInt("CellId", -1);
					bundle.putInt("SID", -1);
				}

				bundle.putString("baseCellType", "GSM");

				// NID comes from parsing the network operator string as an int; for example,
				// "00101" gives 101, and an empty, null or unparsable string leaves -1.
				int nNIDVal = -1;
				try {

					String strNID = UtilityFuncs.ReadPhoneState(m_MNDService, "getNetworkOperator");
					MNDLog.d("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","HandleCallback PhoneStateListener::onCellLocationChanged() -strNID == "
							+ strNID);

					if (strNID != null && strNID.length() > 0) {
						nNIDVal = Integer.parseInt(strNID);
					}
				} catch (RuntimeException re) {
					MNDLog.d("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","HandleCallback PhoneStateListener::onCellLocationChanged() - Exception from Parsing the NID");
				}
				bundle.putInt("NID", nNIDVal);
				msg.setData(bundle);
			}

			//Allow the message to be posted.
			if(!m_bBSIDSimulationStarted){
				m_handler.sendMessage(msg);
			} else {
				MNDLog.d("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","HandleCallback PhoneStateListener::onCellLocationChanged() - Ignored due to location simulation started");						
			}			
		}
	}
	
	/*
	 * Adds handling of LTE cell info changes (API 17 and later).
	 */
	@SuppressLint("NewApi")
	private class PhoneStateListenerWithLTE extends PhoneStateListenerWithoutLTE {

		/**
		 * Posts the registered LTE cell as a CELL_LOCATION_CHANGED only when its ids differ from
		 * the last LTE report and no simulation is active; null lists and reports before policy
		 * readiness are skipped.
		 */
		@Override
		public void onCellInfoChanged(List<CellInfo> cellInfo) {

			if(cellInfo  == null){
				MNDLog.e("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","HandleCallback PhoneStateListener::onCellInfoChanged(). Skipping as cellinfo==null");
				return;
			}else if(m_policySettingsEngine!=null && !m_policySettingsEngine.ArePolicySettingsReady()){
				MNDLog.d("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","eCSFB_tracking:HandleCallback PhoneStateListener::onCellInfoChanged() Skipping as ArePolicySettingsReady is false");
				return;
			}

			Message msg = Message.obtain();
			msg.what = CELL_LOCATION_CHANGED;
			Bundle bundle = new Bundle();
			bundle.putString("sourceclass", "WiFiProximityManager");

			CellInfoLte linfo = null;

			int nLastNIDLTE = m_nNIDLTE;
			int nLastCellIDLTE=m_nCellIDLTE;
			int nLastSIDLTE=m_nSIDLTE;

			// When several LTE cells are registered the last one wins; when none is, the LTE ids
			// keep their previous values, so nothing is posted.
			for (CellInfo info : cellInfo) {
				if (info instanceof CellInfoLte) {
					if(info.isRegistered())
					{
						linfo = (CellInfoLte) info;
						CellIdentityLte LteCI = ((CellInfoLte) info).getCellIdentity();
						// CellIdentityLte uses Integer.MAX_VALUE for unavailable values; they are
						// mapped to -1 so they fail the validity checks in the handler.
						m_nCellIDLTE = (LteCI.getCi()==Integer.MAX_VALUE?-1:LteCI.getCi());
						m_nSIDLTE = (LteCI.getTac()==Integer.MAX_VALUE?-1:LteCI.getTac());

						// NID is MCC × 1000 + MNC when all parts are known; for example, MCC 310
						// and MNC 26 give 310026, while any missing part gives -1.
						if(LteCI.getMcc() == Integer.MAX_VALUE || LteCI.getMnc() == Integer.MAX_VALUE 
								|| (m_nCellIDLTE == -1) || (m_nSIDLTE == -1)){
							m_nNIDLTE = -1;	
						}else{
							m_nNIDLTE = (LteCI.getMcc() * 1000) + LteCI.getMnc();
						}					
					}
				}
			}
			bundle.putInt("CellId", m_nCellIDLTE);
			bundle.putInt("SID", m_nSIDLTE);
			bundle.putInt("NID", m_nNIDLTE);
			bundle.putString("baseCellType", "LTE");

			/*
			 * Raise CELL_LOCATION_CHANGED only when the LTE cell identity has changed.
			 */

			boolean bRaiseEvent = false;
			// The stored LTE ids are updated even while simulation is active, so once simulation
			// ends a report for the same cell is not posted again.
			if(((m_nCellIDLTE != nLastCellIDLTE) || (m_nSIDLTE != nLastSIDLTE) || (m_nNIDLTE != nLastNIDLTE))) {
				bRaiseEvent = true;
			}

			if(!m_bBSIDSimulationStarted && (bRaiseEvent)){
				if(linfo!=null)
					MNDLog.d("MNDLOG_JAVA_WIFI_PROXIMITY_MANAGER","eCSFB_tracking:HandleCallback PhoneStateListener::onCellInfoChanged() New CellLocation Rcvd..."+"bRaiseEvent: "+bRaiseEvent+", Info:"+linfo); 
				msg.setData(bundle);
				m_handler.sendMessage(msg);
			}								

		}
	}
}
