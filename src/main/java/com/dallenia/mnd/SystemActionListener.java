/*
 * A single process-wide instance registers one broadcast receiver for a long list of platform and
 * app-defined actions, and passes each accepted broadcast on to every subscribed Handler as a
 * Message holding its own clone of the intent, tagged with that handler's chosen what code. The
 * expected order is getInstance(service) once, then startListening(context), with registerHandler
 * and unregisterHandler called at any time. Before forwarding, onReceive runs a few side effects
 * on the service and drops some actions entirely. A battery simulation mode replaces real battery
 * broadcasts with a cached simulated intent, which both forwarding and getBatteryStatus use. One
 * lock guards the handler map and a second guards the simulation state.
 */
package com.dallenia.mnd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.dallenia.nwd.log.MNDLog;

import java.util.HashMap;
import java.util.Iterator;

/**
 * SystemActionListener
 * 
 * Brief: This class listens to various actions and forwards them to the registered handlers.
 */
public class SystemActionListener {
    /**
     * Shared by android.util.Log, used for singleton lifecycle messages, and by MNDLog, used for
     * everything else.
     */
    private static final String TAG = "MNDLOG_JAVA_"
        + SystemActionListener.class.getSimpleName();

    /**
     * An action string with no SDK constant, kept here so the filter and the allowlist in
     * onReceive use the same value.
     */
    private static final String ACTION_WIMAX_CHANGED = "com.htc.net.wimax.WIMAX_ENABLED_CHANGED";

    /**
     * Action names with no public SDK constants. They are public so other classes can compare a
     * forwarded intent's action against the same strings.
     */
    public static final String CONFIGURED_NETWORKS_CHANGED_ACTION = "android.net.wifi.CONFIGURED_NETWORKS_CHANGE";
    public static final String LINK_CONFIGURATION_CHANGED_ACTION = "android.net.wifi.LINK_CONFIGURATION_CHANGED";
    public static final String WIFI_CREDENTIAL_CHANGED_ACTION = "android.net.wifi.WIFI_CREDENTIAL_CHANGED";
    public static final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";

    public enum State {
        UNKNOWN, CONNECTED, NOT_CONNECTED
    }

    /**
     * The context the receiver was registered on. stopListening must unregister through this same
     * context, and it is null whenever the listener is stopped.
     */
    private Context mContext;
    /**
     * True only between startListening and stopListening. It prevents a second registration of
     * mReceiver, and onReceive checks it so that broadcasts still arriving after a stop are not
     * forwarded.
     */
    private boolean mListening;
    /**
     * Maps each subscribed handler to the Message.what value it receives. Because a handler is a
     * map key, registering it twice keeps only the latest code, and it still gets one message per
     * broadcast. Always accessed under m_HandlersMapLock.
     */
    private HashMap<Handler, Integer> mHandlers = new HashMap<Handler, Integer>();

    /**
     * Created only by getInstance when it is given a non-null service, and set back to null by
     * releaseInstance.
     */
    private static SystemActionListener m_instance = null;

    // Battery status simulation support
    private boolean m_bBatterySimulationStarted = false;
    /**
     * A clone of the last simulated battery intent, with its action forced to
     * ACTION_BATTERY_CHANGED. getBatteryStatus reads it only while m_bBatterySimulationStarted is
     * true.
     */
    private Intent m_LastSimulatedBatteryStatusIntent = null;
    /**
     * The owning service. It is used for power-off and SIM bookkeeping, for toasts, and for
     * reading the sticky battery intent.
     */
    private MNDService m_MNDService = null;

    /**
     * Guards m_bBatterySimulationStarted and m_LastSimulatedBatteryStatusIntent so they change and
     * are read together.
     */
    private Object m_AccessLock = new Object();
    /**
     * Held for the whole of each pass over mHandlers, so a register or unregister from another
     * thread cannot change the map during iteration.
     */
    private Object m_HandlersMapLock = new Object();
    
    /**
     * A default that startListening replaces with the context's package name. Package-scoped
     * actions are built from it in both the filter and onReceive, so the two must see the same
     * value.
     */
    private String m_PackageName = "com.dallenia.mnd";

	/**
	 * One receiver object for the listener's whole life, because unregisterReceiver must be given
	 * the same instance that was registered.
	 */
	private ActionBroadcastReceiver mReceiver = new ActionBroadcastReceiver();

    /**
     * Private so that only getInstance can create the instance and bind it to a service.
     */
    private SystemActionListener(MNDService _service) {
    	m_MNDService = _service;
    }

    /**
     * An accessor for callers running after creation. If nothing has been created yet, it logs an
     * error and returns null, because a null service never creates the instance.
     */
    public static SystemActionListener getInstance() 
    {
    	return SystemActionListener.getInstance(null);
    }
    
    /**
     * Lazy singleton. Only the first call that passes a non-null service creates the instance, and
     * later arguments are ignored. Example: getInstance(null) first returns null and logs an
     * error; getInstance(svcA) then creates the instance; getInstance(svcB) afterwards still
     * returns the instance bound to svcA.
     */
    public static SystemActionListener getInstance(MNDService _service)
    {
    	if (m_instance == null) 
    	{
    		if (_service != null)
    		{
    			m_instance = new SystemActionListener(_service);
    			Log.d(TAG, "Instance created");
    		}
    		else
    		{
    			Log.e(TAG, "Error:  Fist call to get Instance needs MNDService ");
    		}
    	}
    	return m_instance;
    }

    /**
     * Registers mReceiver only once. Calls made while already listening do nothing, so the first
     * context is kept.
     */
    public void startListening(Context context) 
    {
    	if (!mListening) 
    	{
	        mContext = context;
	        // Must run before the filter is built, because the package-scoped actions near the end
	        // of the filter are formed from this name.
	        m_PackageName = mContext.getPackageName();

	        IntentFilter mIntentFilter;
	        mIntentFilter = new IntentFilter();

            mIntentFilter.addAction(CONFIGURED_NETWORKS_CHANGED_ACTION);
            mIntentFilter.addAction(WIFI_CREDENTIAL_CHANGED_ACTION);
            mIntentFilter.addAction(WIFI_AP_STATE_CHANGED_ACTION);
            mIntentFilter.addAction(LINK_CONFIGURATION_CHANGED_ACTION);
            mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            mIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            mIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            mIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            mIntentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);

            // Added as a raw string because no SDK constant is referenced for it.
            mIntentFilter.addAction("android.net.conn.BACKGROUND_DATA_SETTING_CHANGED");

            mIntentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);

            mIntentFilter.addAction(Intent.ACTION_DATE_CHANGED);
            mIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
            mIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            mIntentFilter.addAction(Intent.ACTION_USER_PRESENT); // unlock
            mIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
            mIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);

            mIntentFilter.addAction(Intent.ACTION_SHUTDOWN);

            mIntentFilter.addAction("android.intent.action.SIM_STATE_CHANGED");

            // Two power-off action strings are registered. In onReceive, only the first one
            // triggers the service's stop-time and restart-count bookkeeping, while the second is
            // simply forwarded.
            mIntentFilter.addAction("android.intent.action.QUICKBOOT_POWEROFF");
            mIntentFilter.addAction("com.htc.intent.action.QUICKBOOT_POWEROFF");

            // Internal 'dummy' Action for WiFi Scan if requested by NWD
            mIntentFilter.addAction("dallenia.mnd.action.NWD_REQUESTED_WIFI_SCAN");
            // Internal Action to signify that the "WiFi technology alert is
            // dismissed"
            mIntentFilter.addAction("dallenia.mnd.action.WIFIALERT_DISMISSED");
            // Internal Action to signify that the "GLS usage alert is dismissed"
            mIntentFilter.addAction("dallenia.mnd.action.GLSALERT_DISMISSED");
            // Internal Action to signify that the "GLS EULA is dismissed"
            mIntentFilter.addAction("dallenia.mnd.action.EULA_DISMISSED");
            // Internal Actions to signify that a credential prompt dialog is dismissed
            mIntentFilter.addAction("dallenia.mnd.action.CREDENTIAL_PROMPT_DISMISSED");
            mIntentFilter.addAction("dallenia.mnd.action.PEAP_CREDENTIAL_PROMPT_DISMISSED");
            // Internal Action to signify that foreground state on device has
            // changed
            mIntentFilter.addAction("dallenia.mnd.action.FOREGROUND_STATE_CHANGED");
            mIntentFilter.addAction("dallenia.mnd.action.IFR_STATE_CHANGED");

            mIntentFilter.addAction(ACTION_WIMAX_CHANGED);

            // Every action in this filter is forwarded only if onReceive also lists it in its
            // allowlist.
            mIntentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

            mIntentFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
            mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            mIntentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

            // WAG
            mIntentFilter.addAction("com.dallenia.wagsdk.ACTION_INIT");
            mIntentFilter.addAction("com.dallenia.wagsdk.ACTION_LOGIN");
            mIntentFilter.addAction("com.dallenia.wagsdk.ACTION_LOGOUT");
            mIntentFilter.addAction("com.dallenia.wagsdk.ACTION_PROBE");
            mIntentFilter.addAction("com.dallenia.wagsdk.ACTION_HAS_NETWORK");
            mIntentFilter.addAction("com.dallenia.wagsdk.ACTION_UPDATE_CONFIG");
            mIntentFilter.addAction("com.dallenia.wagsdk.ACTION_SHUTDOWN");

            mIntentFilter.addAction("com.dallenia.netwise.NOTIFY_NWD_MANAGED_PROFILE_RSSI_CHANGED");
            // to request MND to blacklist a given profile
            mIntentFilter.addAction("com.dallenia.netwise.REQUEST_NWD_BLACKLIST");
            // to request MND to whitelist a given profile
            mIntentFilter.addAction("com.dallenia.netwise.REQUEST_NWD_WHITELIST");
            // to notify clients when Profile has been whitelisted
            mIntentFilter.addAction("com.dallenia.netwise.NOTIFY_PROFILE_WHITELISTED");
            mIntentFilter.addAction("com.dallenia.netwise.NOTIFY_LIST_OF_QOS_DISABLED_PROFILES");
            mIntentFilter.addAction("com.dallenia.netwise.NOTIFY_LIST_OF_BLACKLISTED_PROFILES");

            mIntentFilter.addAction("com.dallenia.netwise.SERVICE_STATE_CHANGED");
            mIntentFilter.addAction("com.dallenia.netwise.LTE_CELL_LOC_CHANGED");
            mIntentFilter.addAction("com.dallenia.netwise.CDMA_CELL_LOC_CHANGED");
            mIntentFilter.addAction("com.dallenia.netwise.WWAN_SERVICE_READY");
            mIntentFilter.addAction("com.dallenia.netwise.WWAN_NO_SERVICE");

            mIntentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            mIntentFilter.addAction("android.location.MODE_CHANGED");

	        mIntentFilter.addAction("com.dallenia.netwise.REQUEST_NWD_SERVICE_STOP");
	        mIntentFilter.addAction("com.dallenia.netwise.DELETE_ALL_DATA_USAGE");
	        mIntentFilter.addAction("com.dallenia.netwise.OUT_HOTSPOT_PROXIMITY");
	        mIntentFilter.addAction("com.dallenia.netwise.IN_HOTSPOT_PROXIMITY");
	        mIntentFilter.addAction("com.dallenia.netwise.IN_SPRINT_PREFERRED_HOTSPOT_PROXIMITY");
	        mIntentFilter.addAction("com.dallenia.netwise.OUT_SPRINT_PREFERRED_HOTSPOT_PROXIMITY");
	        // Handle Analytics and Usage Monitor Intents
	        mIntentFilter.addAction("com.dallenia.netwise.REQUEST_QUERY_ANALYTICS_USAGE_DATA");
	        mIntentFilter.addAction("com.dallenia.netwise.REQUEST_ONDEMAND_UPDATE_ANALYTICS_USAGE_DATA");
	        mIntentFilter.addAction("com.dallenia.netwise.REQUEST_DELETE_ANALYTICS_USAGE_DATA");
	        mIntentFilter.addAction("com.dallenia.netwise.REQUEST_START_REALTIME_RXTX_UPDATES");
	        mIntentFilter.addAction("com.dallenia.netwise.REQUEST_STOP_REALTIME_RXTX_UPDATES");
	        
	        mIntentFilter.addAction("com.dallenia.mnd.action.POST_WIFI_CREDENTIALS");
	        mIntentFilter.addAction("com.dallenia.netwise.NOTIFY_ACTIVE_VIEW");
	        mIntentFilter.addAction("com.dallenia.netwise.NOTIFY_WISPR_CREDENTIALS_POPULATED_IN_UI");
            mIntentFilter.addAction("com.dallenia.netwise.NOTIFY_WISPR_CREDENTIALS_UPDATED");

	        mIntentFilter.addAction("com.dallenia.netwise.NOTIFY_CDMA_SPRINT_WIFI_CREDENTIALS_UPDATED");
	        mIntentFilter.addAction("com.dallenia.netwise.NOTIFY_POST_WIFI_CREDENTIALS_UPDATED");
	        mIntentFilter.addAction("com.dallenia.netwise.NOTIFY_POST_WIFI_CREDENTIALS_REMOVED");

	        mIntentFilter.addAction("com.dallenia.netwise.NOTIFY_BOINGO_SESSION_MAXED_OUT");
            mIntentFilter.addAction("com.dallenia.netwise.NOTIFY_AUTHENTICATION_ATTEMPT_RESULT");
            mIntentFilter.addAction("com.dallenia.netwise.NOTIFY_CREDENTIAL_RETRIEVAL_IN_PROGRESS");
            mIntentFilter.addAction("com.dallenia.netwise.NOTIFY_BOINGO_WAG_LOGIN_ATTEMPT");            
            mIntentFilter.addAction("com.dallenia.netwise.NOTIFY_BOINGO_WAG_LOGOUT_ATTEMPT");
            mIntentFilter.addAction("com.dallenia.netwise.NOTIFY_BOINGO_WAG_DB_UPDATE_ATTEMPT"); 
            mIntentFilter.addAction("com.dallenia.netwise.BLACKLIST_DIALOG_RESPONSE");
            mIntentFilter.addAction("com.dallenia.mnd.action.DISCONNECT_FROM_PREMIUM_WIFI");

	        mIntentFilter.addAction("com.dallenia.mnd.NWD_SERVICE_READY");
	        mIntentFilter.addAction("com.dallenia.netwise.NOTIFY_MESH_NETWORK_NODE_SWITCH");
	        
	        mIntentFilter.addAction("com.dallenia.netwise.CURRENT_LOCATION");
	        mIntentFilter.addAction("com.dallenia.netwise.CURRENT_LOCATION_ON_OFF_STATE");

	        // Requests for the stored location and for location from the
	        // location provider
	        mIntentFilter.addAction("com.dallenia.netwise.REQUEST_CURRENT_LOCATION");
	        mIntentFilter.addAction("com.dallenia.netwise.SEND_LAST_KNOWN_LOCATION");
	        mIntentFilter.addAction("com.dallenia.netwise.REQUEST_LOCATION_FROM_PROVIDER");
	        mIntentFilter.addAction("com.dallenia.netwise.START_PERFORMANCE_TEST");
	        mIntentFilter.addAction("com.dallenia.netwise.START_PERFORMANCE_TEST_RESULT");
	        mIntentFilter.addAction("com.dallenia.netwise.QOS_TEST_RESULT");
	        
	        // Package-scoped actions
	        mIntentFilter.addAction(m_PackageName + ".ACTION_DATA_RATE_STATE_CHANGED");
	        mIntentFilter.addAction(m_PackageName + ".NOTIFY_NWD_PERMISSION_ACTIVITY_DISMISSED");
	        mIntentFilter.addAction(m_PackageName + ".RXTX_POLLING");
	        mIntentFilter.addAction(m_PackageName + ".NOTIFY_RXTX_ACCUMULATED");

	        // Change the log trace level
	        mIntentFilter.addAction("com.dallenia.mnd.action.OVERRIDE_LOG_TRACE_LEVEL");

	        // The receiver is registered without a permission or scheduler handler, so onReceive
	        // runs on the main thread of the process. The context is kept in mContext because
	        // unregistering must go through the same one.
	        context.registerReceiver(mReceiver, mIntentFilter);
	        // After Intent Filter setup complete, set mListening=true
	        mListening = true;
    	}
    }

    /**
     * Unregisters the receiver and drops the context. It does nothing if the listener is not
     * running. Registered handlers are kept, so a later startListening resumes forwarding to them.
     */
    public void stopListening() 
    {
    	if (mListening) 
    	{
	        // unregister Intent Filter
	        mContext.unregisterReceiver(mReceiver);

	        // Reset handles
	        mContext = null;
	        // From this point, any broadcast already on its way is ignored by the mListening check
	        // in onReceive.
	        mListening = false;
    	}
    }

    /**
     * Adds the handler, or replaces its what code if it is already registered. A null handler is
     * only logged. The change applies from the next forwarded broadcast onward, since forwarding
     * holds the same lock.
     */
    public void registerHandler(Handler _handler, int _msgWhat) 
    {
    	MNDLog.v(TAG, "registerHandler:ENTER");
    	if (_handler == null) 
    	{
    		MNDLog.w(TAG, "registerHandler called with null target");
    	} 
    	else 
    	{
    		int handlerHashcode = 0;
    		synchronized (m_HandlersMapLock) 
    		{
    			MNDLog.v(TAG, "registerHandler:HANDLERS_LOCK_AQUIRED");
    			mHandlers.put(_handler, _msgWhat);
    			// The hash code is only used in the log line below.
    			handlerHashcode = _handler.hashCode();
    			MNDLog.i(TAG, "MND_6178_Tracking:- registerHandler() hashcode="
    					+ handlerHashcode);
    		}
    	}
    }

    /**
     * Removes the handler. Removing one that was never registered has no effect. Messages already
     * sent to it stay in its queue, but no new ones are queued after this returns.
     */
    public void unregisterHandler(Handler _handler) 
    {
    	MNDLog.v(TAG, "unregisterHandler:ENTER");
    	if (_handler == null) 
    	{
    		MNDLog.w(TAG, "unregisterHandler called with null target");
    	} 
    	else 
    	{
    		synchronized (m_HandlersMapLock) 
    		{
    			MNDLog.v(TAG, "unregisterHandler:HANDLERS_LOCK_AQUIRED");
    			mHandlers.remove(_handler);
    		}
    	}
    }

    /**
     * Filters, runs side effects, then forwards each broadcast to all handlers under the handler
     * lock.
     */
    private class ActionBroadcastReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            
            // Set only for scan results, so that an empty handler map can log that those results
            // were dropped.
            boolean is_SCAN_RESULTS_AVAILABLE_ACTION = false;
            // An action is forwarded only if it appears in this allowlist and the listener is
            // still running. An action registered in the filter but missing here is received and
            // silently dropped, so a new action must be added both here and in startListening.
            if ((action.equals(CONFIGURED_NETWORKS_CHANGED_ACTION)
                    || action.equals(WIFI_CREDENTIAL_CHANGED_ACTION)
                    || action.equals(WIFI_AP_STATE_CHANGED_ACTION)
                    || action.equals(LINK_CONFIGURATION_CHANGED_ACTION)
                    || action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
                    || action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    || action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                    || action.equals(WifiManager.RSSI_CHANGED_ACTION)
                    || action
                            .equals("android.net.conn.BACKGROUND_DATA_SETTING_CHANGED")
                    || action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)
                    || action.equals(Intent.ACTION_DATE_CHANGED)
                    || action.equals(Intent.ACTION_TIME_CHANGED)
                    || action.equals(Intent.ACTION_TIMEZONE_CHANGED)
                    || action.equals(Intent.ACTION_USER_PRESENT) // unlock
                    || action.equals(Intent.ACTION_SCREEN_ON)
                    || action.equals(Intent.ACTION_SCREEN_OFF)
                    || action.equals(Intent.ACTION_SHUTDOWN)
                    || action
                            .equals("android.intent.action.SIM_STATE_CHANGED")
                    || action
                            .equals("android.intent.action.QUICKBOOT_POWEROFF")
                    || action
                            .equals("com.htc.intent.action.QUICKBOOT_POWEROFF")
                    || action.equals(ACTION_WIMAX_CHANGED)
                    || action.equals("dallenia.mnd.action.WIFIALERT_DISMISSED")
                    || action.equals("dallenia.mnd.action.GLSALERT_DISMISSED")
                    || action.equals("dallenia.mnd.action.EULA_DISMISSED")
                    || action.equals("dallenia.mnd.action.NWD_REQUESTED_WIFI_SCAN")
                    || action
                            .equals("dallenia.mnd.action.CREDENTIAL_PROMPT_DISMISSED")
                    || action
                            .equals("dallenia.mnd.action.PEAP_CREDENTIAL_PROMPT_DISMISSED")
                    || action.equals("dallenia.mnd.action.FOREGROUND_STATE_CHANGED")
                    || action.equals("dallenia.mnd.action.IFR_STATE_CHANGED")
                    || action.equals(WifiManager.NETWORK_IDS_CHANGED_ACTION)
                    || action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                    || action
                            .equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION) 
                    || action
                            .equals(Intent.ACTION_BATTERY_CHANGED) 
                    // WAG
                    || action.equals("com.dallenia.wagsdk.ACTION_INIT") 
                    || action.equals("com.dallenia.wagsdk.ACTION_LOGIN") 
                    || action.equals("com.dallenia.wagsdk.ACTION_LOGOUT") 
                    || action.equals("com.dallenia.wagsdk.ACTION_PROBE") 
                    || action.equals("com.dallenia.wagsdk.ACTION_HAS_NETWORK") 
                    || action.equals("com.dallenia.wagsdk.ACTION_UPDATE_CONFIG") 
                    || action.equals("com.dallenia.wagsdk.ACTION_SHUTDOWN") 
                    // Geo Alerts
                    || action.equals("com.dallenia.netwise.IN_HOTSPOT_PROXIMITY")
                    || action.equals("com.dallenia.netwise.OUT_HOTSPOT_PROXIMITY")
                    || action.equals("com.dallenia.netwise.IN_SPRINT_PREFERRED_HOTSPOT_PROXIMITY")
                    || action.equals("com.dallenia.netwise.OUT_SPRINT_PREFERRED_HOTSPOT_PROXIMITY")
                    || action.equals("com.dallenia.netwise.REQUEST_QUERY_ANALYTICS_USAGE_DATA")
                    || action.equals("com.dallenia.netwise.REQUEST_DELETE_ANALYTICS_USAGE_DATA")
                    || action.equals("com.dallenia.netwise.REQUEST_ONDEMAND_UPDATE_ANALYTICS_USAGE_DATA")
                    || action.equals("com.dallenia.netwise.REQUEST_START_REALTIME_RXTX_UPDATES")
                    || action.equals("com.dallenia.netwise.REQUEST_STOP_REALTIME_RXTX_UPDATES")
                    || action.equals("com.dallenia.netwise.REQUEST_NWD_SERVICE_STOP")
                    || action.equals("com.dallenia.netwise.DELETE_ALL_DATA_USAGE")
                    || action.equals("com.dallenia.mnd.action.POST_WIFI_CREDENTIALS")
                    || action.equals("com.dallenia.netwise.NOTIFY_ACTIVE_VIEW")
                    || action.equals("com.dallenia.netwise.NOTIFY_WISPR_CREDENTIALS_POPULATED_IN_UI")
                    || action.equals("com.dallenia.netwise.NOTIFY_CDMA_SPRINT_WIFI_CREDENTIALS_UPDATED")
                    || action.equals("com.dallenia.netwise.NOTIFY_POST_WIFI_CREDENTIALS_UPDATED")
                    || action.equals("com.dallenia.netwise.NOTIFY_POST_WIFI_CREDENTIALS_REMOVED")
                    // to handle boingo maxedout session notifications
                    || action.equals("com.dallenia.netwise.NOTIFY_BOINGO_SESSION_MAXED_OUT")
                    || action.equals("com.dallenia.netwise.NOTIFY_AUTHENTICATION_ATTEMPT_RESULT")
                    || action.equals("com.dallenia.netwise.NOTIFY_CREDENTIAL_RETRIEVAL_IN_PROGRESS")
                    || action.equals("com.dallenia.netwise.NOTIFY_BOINGO_WAG_LOGIN_ATTEMPT")
                    || action.equals("com.dallenia.netwise.NOTIFY_BOINGO_WAG_LOGOUT_ATTEMPT")
                    || action.equals("com.dallenia.netwise.NOTIFY_BOINGO_WAG_DB_UPDATE_ATTEMPT")
                    || action.equals("com.dallenia.netwise.NOTIFY_WISPR_CREDENTIALS_UPDATED")
                    || action.equals("com.dallenia.netwise.NOTIFY_NWD_MANAGED_PROFILE_RSSI_CHANGED")
                    || action.equals("com.dallenia.netwise.BLACKLIST_DIALOG_RESPONSE")
                    // Disconnect from 3GPP Premium Wifi
                    || action.equals("com.dallenia.mnd.action.DISCONNECT_FROM_PREMIUM_WIFI")
                    // Handle Blacklist and WhiteList
                    || action.equals("com.dallenia.netwise.REQUEST_NWD_BLACKLIST")
                    || action.equals("com.dallenia.netwise.REQUEST_NWD_WHITELIST")
                    || action.equals("com.dallenia.netwise.NOTIFY_PROFILE_WHITELISTED")
                    || action.equals("com.dallenia.netwise.NOTIFY_MESH_NETWORK_NODE_SWITCH")
                    || action.equals("com.dallenia.netwise.NOTIFY_LIST_OF_QOS_DISABLED_PROFILES")
                    || action.equals("com.dallenia.netwise.NOTIFY_LIST_OF_BLACKLISTED_PROFILES")
                    || action.equals("com.dallenia.netwise.SERVICE_STATE_CHANGED")
                    || action.equals("com.dallenia.netwise.LTE_CELL_LOC_CHANGED")
                    || action.equals("com.dallenia.netwise.CDMA_CELL_LOC_CHANGED")
                    || action.equals("com.dallenia.netwise.WWAN_SERVICE_READY")
                    || action.equals("com.dallenia.netwise.WWAN_NO_SERVICE")
                    // Handle Service State Change notification
                    || action.equals("com.dallenia.mnd.NWD_SERVICE_READY")
                    // Handle current location information
                    || action.equals("com.dallenia.netwise.CURRENT_LOCATION")
                    || action.equals("com.dallenia.netwise.CURRENT_LOCATION_ON_OFF_STATE")
                    || action.equals("com.dallenia.netwise.QOS_TEST_RESULT")

                    // Requests to get the stored location
                    || action.equals("com.dallenia.netwise.REQUEST_CURRENT_LOCATION")
                    || action.equals("com.dallenia.netwise.SEND_LAST_KNOWN_LOCATION")
                    // Request location information from the location provider
                    || action.equals("com.dallenia.netwise.REQUEST_LOCATION_FROM_PROVIDER")
                    || action.equals("com.dallenia.netwise.START_PERFORMANCE_TEST")
                    || action.equals("com.dallenia.netwise.START_PERFORMANCE_TEST_RESULT")
                    || action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)
                    || action.equals("android.location.MODE_CHANGED")
                    || action.equals(m_PackageName + ".ACTION_DATA_RATE_STATE_CHANGED")
                    || action.equals(m_PackageName + ".RXTX_POLLING")
                    || action.equals(m_PackageName + ".NOTIFY_RXTX_ACCUMULATED")
                    || action.equals(m_PackageName + ".NOTIFY_NWD_PERMISSION_ACTIVITY_DISMISSED")
                    // Change dynamic log trace level
                    || action.equals("com.dallenia.mnd.action.OVERRIDE_LOG_TRACE_LEVEL")) && mListening) 
            {
	            // At most one branch of this chain runs. Most branches only log and then fall
	            // through to forwarding. The NWD-requested scan branch returns early, and so does
	            // the battery branch while a simulation is running.
	            if (action.equals("android.intent.action.QUICKBOOT_POWEROFF")) 
	            {
	            	MNDLog.v(TAG," _MND_2543_SAL  Rcvd android.intent.action.QUICKBOOT_POWEROFF intent at com.dallenia.mnd.SystemActionListener ");
	            	// The stop time is recorded before the allowed restart count is reset, and the
	            	// intent is still forwarded to the handlers afterwards.
	            	m_MNDService.RecordServiceStopTime("QUICKBOOT_POWEROFF");
	            	m_MNDService.ResetAllowedRestartCount();
                }
	            else if (action.equals(Intent.ACTION_SHUTDOWN)) 
	            {
	            	m_MNDService.RecordServiceStopTime("ACTION_SHUTDOWN");
	            } 
	            else if (action.equals("android.intent.action.SIM_STATE_CHANGED")) 
	            {
	            	MNDLog.v(TAG, "[NWD-1995] Rcvd android.intent.action.SIM_STATE_CHANGED");
	            	// The result of DetectCarrierSIM is only logged. The SIM change intent is
	            	// forwarded regardless of the result.
	            	boolean retVal = m_MNDService.DetectCarrierSIM();
	            	MNDLog.v(TAG, "[NWD-1995] m_MNDService.DetectCarrierSIM() returned "
	            					+ retVal);
	            } 
	            else if (action.equals("dallenia.mnd.action.NWD_REQUESTED_WIFI_SCAN")) 
	            {
	            	MNDLog.v(TAG," _MND_2543_SAL  Rcvd dallenia.mnd.action.NWD_REQUESTED_WIFI_SCAN intent at com.dallenia.mnd.SystemActionListener ");
	            	// Explicit WiFi scan request is not forwarded to the handlers
	            	return;
	            } 
	            else if (intent.getAction().equals(
                            WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) 
                { 
                	// Scan results are forwarded like any other action. This flag only affects the
                	// log line when there are no handlers.
                	is_SCAN_RESULTS_AVAILABLE_ACTION = true;
                	MNDLog.v(TAG," _MND_2543_SAL  Rcvd WifiManager.SCAN_RESULTS_AVAILABLE_ACTION intent at com.dallenia.mnd.SystemActionListener ");
                }                
	            else if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) 
                {
                    // While a simulation is running, real battery broadcasts are discarded, so
                    // handlers see only the values pushed by SimulatedBatteryStatus.
                    if (m_bBatterySimulationStarted) {
                        MNDLog.v(TAG,
                                "Ignoring ACTION_BATTERY_CHANGED intent, as battery simulation is started");
                        return;
                    }
                }
                else if (intent.getAction().equals("dallenia.mnd.action.FOREGROUND_STATE_CHANGED")) 
                {
                    MNDLog.i(TAG, "HandleMessage: FOREGROUND_STATE_CHANGED");
                    
                    // These extras are read only for the log line. A missing boolean extra reads
                    // as false, and a missing package name prints as "null".
                    String sPackageName = intent.getStringExtra("com.dallenia.mnd.PACKAGE_NAME");
                    
                    Boolean hasInternetPerms = intent.getBooleanExtra("com.dallenia.mnd.PACKAGE_HAS_INTERNET_PERMISSIONS", false);
                    Boolean isLauncher = intent.getBooleanExtra("com.dallenia.mnd.IS_LAUNCHER", false);
                    
                    MNDLog.i(TAG, "IFR_Tracking: " + sPackageName + " is in foreground and " +
                    		(hasInternetPerms ? "requires" : "does not require") + 
                    		" INTERNET permission and is " +
                    		(isLauncher ? "" : "not ") + "home launcher.");
                    
                } 
                else if (intent.getAction().equals("dallenia.mnd.action.IFR_STATE_CHANGED")) 
                {
                    MNDLog.i(TAG, "HandleMessage: IFR_STATE_CHANGED");

                    // The state extra is only logged here. Handlers receive the full intent and
                    // can read it themselves.
                    String sState = intent.getStringExtra("state");
                    MNDLog.i(TAG, "IFR_Tracking: IFR State Changed to: " + sState);
                }
                else if (intent.getAction().equals("com.dallenia.netwise.REQUEST_QUERY_ANALYTICS_USAGE_DATA")) 
                {
                    MNDLog.i(TAG, "HandleMessage: "
                            + "com.dallenia.netwise.REQUEST_QUERY_ANALYTICS_USAGE_DATA");
                } 
                else if (intent.getAction().equals("com.dallenia.netwise.REQUEST_DELETE_ANALYTICS_USAGE_DATA")) {
                    MNDLog.i(TAG, "HandleMessage: "
                            + "com.dallenia.netwise.REQUEST_DELETE_ANALYTICS_USAGE_DATA");
                } else if (action.equals("com.dallenia.netwise.REQUEST_ONDEMAND_UPDATE_ANALYTICS_USAGE_DATA")) {
                    MNDLog.i(TAG, "HandleMessage: "
                            + "com.dallenia.netwise.REQUEST_ONDEMAND_UPDATE_ANALYTICS_USAGE_DATA");
                } 
                else if (intent.getAction().equals("com.dallenia.netwise.IN_HOTSPOT_PROXIMITY")) 
                {
                	MNDLog.i(TAG, "MND_5602_Tracking:- HandleMessage: IN_HOTSPOT_PROXIMITY");
                } 
                else if (intent.getAction().equals("com.dallenia.netwise.OUT_HOTSPOT_PROXIMITY")) 
                {
                	MNDLog.i(TAG, "MND_5602_Tracking:- HandleMessage: OUT_HOTSPOT_PROXIMITY");
                } 
                else if (intent.getAction().equals(WIFI_CREDENTIAL_CHANGED_ACTION)) 
                {
                	MNDLog.i(TAG, "NWD_3182_Tracking:- HandleMessage: WIFI_CREDENTIAL_CHANGED_ACTION");
                } 
                else if (intent.getAction().equals(WIFI_AP_STATE_CHANGED_ACTION)) 
                {
                	MNDLog.i(TAG, "NWD_3182_Tracking:- HandleMessage: WIFI_AP_STATE_CHANGED_ACTION");
                } 
                else if (intent.getAction().equals(LINK_CONFIGURATION_CHANGED_ACTION)) 
                {
                	MNDLog.i(TAG, "NWD_3182_Tracking:- HandleMessage: LINK_CONFIGURATION_CHANGED_ACTION");

                }
                
        		// This is the same value as action. It is used only in the log lines below.
        		String sAction = intent.getAction();

                // Forward a copy of the intent to every registered handler
                synchronized(m_HandlersMapLock)
                {                	
                	MNDLog.v(TAG,"onReceive:HANDLERS_LOCK_AQUIRED. sAction is " + sAction);
                    // With no handlers, nothing is forwarded, and only scan results leave a trace
                    // in the log.
                    if (!mHandlers.isEmpty())
                    {
                    	Handler h;
                    	Message m;
                    	 
                        for (Iterator<Handler> it = mHandlers.keySet().iterator();
                        		                it.hasNext();)
                        {
                        	h = it.next();
                    		                    		
                            // Each message targets its own handler with that handler's what code.
                            // Cloning gives every handler a separate Intent, so one handler
                            // changing extras cannot affect what another sees.
                            m = Message.obtain(h, mHandlers.get(h).intValue());
                            m.obj = ((Intent)intent).clone();
                    		// sendMessage only queues the message on the handler's looper, so
                    		// onReceive returns without waiting for any handler to run.
                    		h.sendMessage(m);                                                                                        
                        }    
                    }
                    else if (is_SCAN_RESULTS_AVAILABLE_ACTION)
                    {
                    	MNDLog.v(TAG,"_MND_2543_SAL onReceive:Skipping SCAN_RESULTS_AVAILABLE_ACTION as mHandlers.isEmpty() == true, sAction is " + sAction);
                    }
                }
            }
        }
    }
    
    // Fills the given status from the simulated battery intent, or from the
    // system's sticky battery intent when no simulation is running
    public void getBatteryStatus(BatteryStatus _batteryStatus) {
        // Holding m_AccessLock means the simulation flag and cached intent are read as a pair,
        // never halfway through a SimulatedBatteryStatus update.
        synchronized (m_AccessLock) {
            if (m_bBatterySimulationStarted) {
                // Use cached Battery status simulation intent
                _batteryStatus.UpdateBatteryStatus(m_LastSimulatedBatteryStatusIntent);
            } else {
                // Get the real battery status from the system
                Intent intent = m_MNDService.registerReceiver(null, new IntentFilter(
                        Intent.ACTION_BATTERY_CHANGED));
                // Passing a null receiver to registerReceiver returns the current sticky battery
                // intent without registering anything. That intent goes to the overload that also
                // takes a context, while the simulated path above uses the single-argument
                // overload.
                _batteryStatus.UpdateBatteryStatus(m_MNDService.getApplicationContext(), intent);
            }
        }
    }
    
    // This is for battery status simulator
    public void SimulatedBatteryStatus(Intent _i) {
    	// Decides between start/update and stop from the level extra alone. A level of -1 stops
    	// the simulation. Any other level, including a missing extra read as 0, starts the
    	// simulation or updates it. Example: level 50 on the first call shows the start toast,
    	// caches the intent and forwards it; level 40 next only caches and forwards; level -1 then
    	// forwards the real battery intent instead.
    	Intent intent; // Temporary Intent object
        Message m; // Temporary Message object
        Boolean bSimulationStarted;

        // Locks are taken in the order handler map first, then access. The other methods here each
        // take only one of them, so no opposite order exists in this class.
        synchronized (m_HandlersMapLock) {
        synchronized (m_AccessLock) {
            // A level of -1 signals that the battery simulation was stopped
    		bSimulationStarted = (_i.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) == -1)?false:true;
    	
    		// On stop, the handlers are told the real battery status right away, so they do not
    		// keep acting on the last simulated value.
    		if ( bSimulationStarted == false )
    		{
    	    	// Display a toast notification
    	        m_MNDService.ToastMessage("Battery Status Simulation Stopped", Toast.LENGTH_SHORT, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
    	        MNDLog.d(TAG, "Battery Simulation Stopped");
            	
            	// The cached simulated intent stays in memory but is no longer read, because
            	// getBatteryStatus checks this flag first.
            	m_bBatterySimulationStarted = false;
            	
            	// This is the same sticky-intent lookup that getBatteryStatus uses for the real
            	// status.
            	intent = m_MNDService.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            	
    	        // Notify handlers with the real battery status
        	    for (Iterator<Handler> it = mHandlers.keySet().iterator();
                                            it.hasNext();)
    	        {
    	        	Handler h = it.next();
    	        	
    	            m = Message.obtain(h, mHandlers.get(h).intValue());
    	            // Each handler gets its own copy of the real battery intent.
    	            m.obj = intent.clone();
    				h.sendMessage(m);                        
    	        }    
    		}
    		else
    		{
    	    	// Display a toast notification
    			if (m_bBatterySimulationStarted == false) {
    				// The toast and the flag change happen only on the switch from off to on.
    				// Later simulated updates skip this block and just cache and forward.
    				m_MNDService.ToastMessage("Battery Status Simulation Started", Toast.LENGTH_SHORT, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
    	            MNDLog.d(TAG, "Battery Simulation Started");
            	
    				m_bBatterySimulationStarted = true;
    			}
        	
                // Save a clone of the simulated battery status Intent for future use
    			_i.setAction(Intent.ACTION_BATTERY_CHANGED);
    			// The action is set on the caller's own intent before cloning, so the caller's
    			// object is changed too. Cloning means later changes the caller makes to _i do not
    			// reach the cache.
    			m_LastSimulatedBatteryStatusIntent = (Intent)_i.clone();
    			
            	for (Iterator<Handler> it = mHandlers.keySet().iterator();
                        it.hasNext();)
            	{
            		Handler h = it.next();
            		
            		m = Message.obtain(h, mHandlers.get(h).intValue());
            		// This clone is separate from the cached one, so handlers cannot change what
            		// getBatteryStatus reads.
            		m.obj = _i.clone();
                	h.sendMessage(m);
            	}    	    		
    		}	    	
    	 }// synchronized
        }
    }

    /**
     * Lets other code push an intent to every handler without going through the receiver. This
     * skips the allowlist, the mListening check and the battery-simulation filter. When
     * _bSynchronous is true, each handler's handleMessage runs directly on the caller's thread
     * while the handler lock is held, so a register or unregister call from another thread waits
     * until every handler has returned.
     */
    public void ForwardIntent(Intent _intent, boolean _bSynchronous)
    {
    	Handler h;
    	Message m;

        synchronized(m_HandlersMapLock)
        {
		    for (Iterator<Handler> it = mHandlers.keySet().iterator();
	                                 it.hasNext();)
		    {
		        h = it.next();
		        
		        m = Message.obtain(h, mHandlers.get(h).intValue());
		        m.obj = _intent.clone();
		
		        if (_bSynchronous)
		        {
		        	// A direct call runs the handler's code immediately on the current thread,
		        	// whatever looper the handler belongs to, and the message is never queued.
		        	h.handleMessage(m);		        	
		        }
		        else
		        {
		        	// Queued delivery: the call returns as soon as the message is placed on the
		        	// handler's looper.
		        	h.sendMessage(m);		        	
		        }
		    }            	        	
        }
    }
    
	/**
	 * Clears every subscription under the handler lock and then drops the singleton. The next
	 * getInstance call must pass a service to create a new instance.
	 */
	public static void releaseInstance()
	{
		Log.d(TAG, "releaseInstance(): ENTER");
		if (m_instance != null)
		{
	        synchronized(m_instance.m_HandlersMapLock)
	        {
	    		Log.d(TAG, "releaseInstance(): calling mHandlers.Clear()");
		        m_instance.mHandlers.clear();
	        }
        	m_instance = null;
		}
		else
		{
			// Calling this when no instance exists only logs an error.
			Log.e(TAG, "releaseInstance(): Instance is null!");
		}
	}
}
