/*
 * Gathers the fixed strings and numbers that the service's components share: action names, extra
 * and bundle keys, message and phase codes, notification names and ids, plus small enums for
 * profile, security, credential and error codes. A sender and a receiver agree only when both use
 * the same constant, because every match is exact string or int equality with no prefix handling
 * here. The enums with static GetEnumType methods turn a wire integer into a constant and fall
 * back to an unknown constant for unmapped input. GetDescription then turns a constant back into
 * display text. No instance is ever created, so all access is static.
 */
package com.dallenia.nwd.common;

import java.util.EnumSet;

public final class NetWiseConstants 
{
	
	/**
	 * Action values use either the "com.dallenia.netwise" or the "com.dallenia.mnd" prefix.
	 * The prefix is part of the matched string, so a constant cannot move between the two groups
	 * without changing its action.
	 */
	public static final String ACTION_PERFORMANCE_TEST_RESULT = "com.dallenia.netwise.START_PERFORMANCE_TEST_RESULT";
	/**
	 * Each action is a whole, case-sensitive string, so a receiver filtering on it matches only
	 * this exact text.
	 */
	public static final String ACTION_START_PERFORMANCE_TEST = "com.dallenia.netwise.START_PERFORMANCE_TEST";
	/**
	 * The WWAN, WiFi and WiMAX state actions differ only in their technology word; a filter built
	 * for one never receives the others.
	 */
	public static final String ACTION_WWAN_STATE_CHANGED = "com.dallenia.netwise.WWAN_STATE_CHANGED";
	public static final String ACTION_WIFI_STATE_CHANGED = "com.dallenia.netwise.WIFI_STATE_CHANGED";
	public static final String ACTION_WIMAX_STATE_CHANGED = "com.dallenia.netwise.WIMAX_STATE_CHANGED";	
	public static final String ACTION_CURRENT_LOCATION = "com.dallenia.netwise.CURRENT_LOCATION";
	/**
	 * The value ends in CURRENT_LOCATION_ON_OFF_STATE, not LOCATION_MODE_CHANGED, so code must use
	 * the constant rather than rebuild the string from its name.
	 */
	public static final String ACTION_LOCATION_MODE_CHANGED = "com.dallenia.netwise.CURRENT_LOCATION_ON_OFF_STATE";
	public static final String ACTION_QOS_TEST_RESULT = "com.dallenia.netwise.QOS_TEST_RESULT";
	public static final String ACTION_SEND_LAST_KNOWN_LOCATION = "com.dallenia.netwise.SEND_LAST_KNOWN_LOCATION";
	public static final String ACTION_MANAGED_WIFI_PROFILES = "com.dallenia.netwise.MANAGED_WIFI_PROFILES";
	/**
	 * The value starts with a dot and has neither of the two prefixes described above, so it
	 * matches only a string built the same way on both sides.
	 */
	public static final String ACTION_DATA_RATE_STATE_CHANGED = ".ACTION_DATA_RATE_STATE_CHANGED";

	/**
	 * Four EXEC actions that share the ACTION_EXEC_ stem; the part after it tells them apart, so a
	 * filter must list each one it handles.
	 */
	public static final String ACTION_EXEC_KPI_UPLOAD 	  = "com.dallenia.netwise.ACTION_EXEC_KPI_UPLOAD";
	public static final String ACTION_EXEC_TR_DOWNLOAD 	  = "com.dallenia.netwise.ACTION_EXEC_TR_DOWNLOAD";
	public static final String ACTION_EXEC_LTR_DOWNLOAD   = "com.dallenia.netwise.ACTION_EXEC_LTR_DOWNLOAD";
	public static final String ACTION_EXEC_QR_UPLOAD 	  = "com.dallenia.netwise.ACTION_EXEC_QR_UPLOAD";

	/**
	 * The KPI action names keep the ACTION_ word inside the value itself, unlike the state-change
	 * actions above, so the two families cannot be matched by one shared pattern.
	 */
	public static final String ACTION_KPI_BASE_POLICY_APPLIED = "com.dallenia.netwise.ACTION_KPI_BASE_POLICY_APPLIED";
	/**
	 * TR and QR request-byte actions are separate strings; a receiver interested in both must
	 * register for both.
	 */
	public static final String ACTION_KPI_TR_RX_TX_REQUEST_BYTES = "com.dallenia.netwise.ACTION_KPI_TR_RX_TX_REQUEST_BYTES";
	public static final String ACTION_KPI_QR_RX_TX_REQUEST_BYTES = "com.dallenia.netwise.ACTION_KPI_QR_RX_TX_REQUEST_BYTES";
	public static final String ACTION_KPI_BASE_POLICY_RX_TX_BYTES = "com.dallenia.netwise.ACTION_KPI_BASE_POLICY_RX_TX_BYTES";
	public static final String ACTION_KPI_WIFI_OFFLOAD_RX_TX_BYTES = "com.dallenia.netwise.ACTION_KPI_WIFI_OFFLOAD_RX_TX_BYTES";
	public static final String ACTION_KPI_QOS_OVERHEAD_BYTES = "com.dallenia.netwise.ACTION_KPI_QOS_OVERHEAD_BYTES";
	
	public static final String ACTION_KPI_CAPTIVE_PORTAL_ANALYTICS = "com.dallenia.netwise.ACTION_KPI_CAPTIVE_PORTAL_ANALYTICS";
	public static final String ACTION_KPI_RX_TX_BYTES = "com.dallenia.netwise.ACTION_KPI_RX_TX_BYTES";
	public static final String ACTION_REQUEST_POLICY_SETTINGS_FOR_WIFI = "com.dallenia.netwise.REQUEST_POLICY_SETTINGS_FOR_WIFI";
    /**
     * Unlike most constants here, the value is aligned with spaces, which has no effect on the
     * string itself.
     */
    public static final String ACTION_REPORT_KPI_ANAYTICS                 = "com.dallenia.netwise.ACTION_REPORT_KPI_ANAYTICS";
    /**
     * The value drops the ACTION_ word that the constant name carries, so only the constant
     * reproduces it correctly.
     */
    public static final String ACTION_USERPROFILE_CACHE_MODIFIED = "com.dallenia.netwise.USERPROFILE_CACHE_MODIFIED";
    /**
     * IN and OUT proximity actions come as a pair; a receiver tracking proximity state needs both
     * to see it enter and leave.
     */
    public final static String IN_HOTSPOT_PROXIMITY = "com.dallenia.netwise.IN_HOTSPOT_PROXIMITY";
    public final static String OUT_HOTSPOT_PROXIMITY = "com.dallenia.netwise.OUT_HOTSPOT_PROXIMITY";

    /**
     * A second IN and OUT pair, separate from the general proximity pair above; the two pairs
     * never match each other.
     */
    public final static String IN_SPRINT_PREFERRED_HOTSPOT_PROXIMITY = "com.dallenia.netwise.IN_SPRINT_PREFERRED_HOTSPOT_PROXIMITY";
    public final static String OUT_SPRINT_PREFERRED_HOTSPOT_PROXIMITY = "com.dallenia.netwise.OUT_SPRINT_PREFERRED_HOTSPOT_PROXIMITY";
	
    /**
     * For these two the value drops the NOTIFY_ word that the constant name carries, while most
     * later NOTIFY_ values keep it.
     */
    public final static String NOTIFY_CDMA_CELL_LOC_CHANGED = "com.dallenia.netwise.CDMA_CELL_LOC_CHANGED";
    public final static String NOTIFY_LTE_CELL_LOC_CHANGED = "com.dallenia.netwise.LTE_CELL_LOC_CHANGED";
    public final static String NOTIFY_OPERATOR_AP_AVAILABLE = "com.dallenia.netwise.NOTIFY_OPERATOR_AP_AVAILABLE";
    public final static String NOTIFY_PROFILE_WHITELISTED = "com.dallenia.netwise.NOTIFY_PROFILE_WHITELISTED";
	/**
	 * The two credential-update notifications differ in their middle words; each is a separate
	 * action.
	 */
	public final static String NOTIFY_WISPR_CREDENTIALS_UPDATED = "com.dallenia.netwise.NOTIFY_WISPR_CREDENTIALS_UPDATED";
	public final static String NOTIFY_CDMA_SPRINT_WIFI_CREDENTIALS_UPDATED = "com.dallenia.netwise.NOTIFY_CDMA_SPRINT_WIFI_CREDENTIALS_UPDATED";
	/**
	 * The blacklist and QoS-disabled list notifications are separate actions even though both
	 * announce a list of profiles.
	 */
	public static final String NOTIFY_LIST_OF_BLACKLISTED_PROFILES = "com.dallenia.netwise.NOTIFY_LIST_OF_BLACKLISTED_PROFILES";
    public static final String NOTIFY_LIST_OF_QOS_DISABLED_PROFILES = "com.dallenia.netwise.NOTIFY_LIST_OF_QOS_DISABLED_PROFILES";
    /**
     * The value ends in BLACKLIST_DIALOG_RESPONSE without the NOTIFY_ word the constant name has.
     */
    public static final String NOTIFY_BLACKLIST_DIALOG_RESPONSE = "com.dallenia.netwise.BLACKLIST_DIALOG_RESPONSE";

	/**
	 * Updated, too-long and removed are three distinct outcomes for posted WiFi credentials, each
	 * with its own action string.
	 */
	public final static String NOTIFY_POST_WIFI_CREDENTIALS_UPDATED = "com.dallenia.netwise.NOTIFY_POST_WIFI_CREDENTIALS_UPDATED";
	public final static String NOTIFY_POST_WIFI_CREDENTIALS_TOO_LONG = "com.dallenia.netwise.NOTIFY_POST_WIFI_CREDENTIALS_TOO_LONG";
	public final static String NOTIFY_POST_WIFI_CREDENTIALS_REMOVED = "com.dallenia.netwise.NOTIFY_POST_WIFI_CREDENTIALS_REMOVED";
	public static final String NOTIFY_WISPR_CREDENTIALS_POPULATED_IN_UI = "com.dallenia.netwise.NOTIFY_WISPR_CREDENTIALS_POPULATED_IN_UI";

    /**
     * Login, logout and database-update attempts each get their own action; a listener that wants
     * all three registers each one.
     */
    public static final String NOTIFY_BOINGO_WAG_LOGIN_ATTEMPT = "com.dallenia.netwise.NOTIFY_BOINGO_WAG_LOGIN_ATTEMPT";
    public static final String NOTIFY_BOINGO_WAG_LOGOUT_ATTEMPT = "com.dallenia.netwise.NOTIFY_BOINGO_WAG_LOGOUT_ATTEMPT";
    public static final String NOTIFY_BOINGO_WAG_DB_UPDATE_ATTEMPT = "com.dallenia.netwise.NOTIFY_BOINGO_WAG_DB_UPDATE_ATTEMPT";
    public static final String NOTIFY_BOINGO_SESSION_MAXED_OUT = "com.dallenia.netwise.NOTIFY_BOINGO_SESSION_MAXED_OUT";
    
    /**
     * The value keeps the same spelling as the constant name, so a value rebuilt from a
     * differently spelled name would not match.
     */
    public static final String NOTIFY_MANGED_NETWORK_RSSI_UPDATED = "com.dallenia.netwise.NOTIFY_MANGED_NETWORK_RSSI_UPDATED";

    /**
     * Dropped and received QoS score notifications are separate actions, so a drop does not arrive
     * as a received score.
     */
    public static final String NOTIFY_NETWORK_QOSSCORE_DROPPED = "com.dallenia.netwise.NOTIFY_NETWORK_QOSSCORE_DROPPED";
    public static final String NOTIFY_MANGED_NETWORK_ACTION = "com.dallenia.netwise.NOTIFY_MANGED_NETWORK_ACTION";
    public static final String NOTIFY_NETWORK_QOSSCORE_RCVD = "com.dallenia.netwise.NOTIFY_NETWORK_QOSSCORE_RCVD";
    public static final String NOTIFY_MESH_NETWORK_NODE_SWITCH = "com.dallenia.netwise.NOTIFY_MESH_NETWORK_NODE_SWITCH";

    /**
     * Both RX/TX values start with a dot and carry no prefix, like ACTION_DATA_RATE_STATE_CHANGED;
     * sender and receiver must build the final string identically.
     */
    public static final String NOTIFY_RXTX_ACCUMULATED = ".NOTIFY_RXTX_ACCUMULATED";
    public static final String NOTIFY_RXTX_POLLING = ".RXTX_POLLING";

    /**
     * The matching boolean extra for this notification is KEY_IN_PROGRESS, by the shared
     * credential-retrieval wording of the two strings.
     */
    public static final String NOTIFY_CREDENTIAL_RETRIEVAL_IN_PROGRESS = "com.dallenia.netwise.NOTIFY_CREDENTIAL_RETRIEVAL_IN_PROGRESS";
	public final static String NOTIFY_AUTHENTICATION_ATTEMPT_RESULT = "com.dallenia.netwise.NOTIFY_AUTHENTICATION_ATTEMPT_RESULT";
	public final static String NOTIFY_NWD_MANAGED_PROFILE_RSSI_CHANGED = "com.dallenia.netwise.NOTIFY_NWD_MANAGED_PROFILE_RSSI_CHANGED";
	/**
	 * This value also starts with a dot instead of the full netwise prefix used by its neighbours.
	 */
	public static final String NOTIFY_NWD_PERMISSION_ACTIVITY_DISMISSED = ".NOTIFY_NWD_PERMISSION_ACTIVITY_DISMISSED";
	public static final String NOTIFY_LOCATION_SETTINGS_CHANGED = "com.dallenia.netwise.NOTIFY_LOCATION_SETTINGS_CHANGED";
	public static final String NOTIFY_ACTIVE_VIEW = "com.dallenia.netwise.NOTIFY_ACTIVE_VIEW";
	/**
	 * The service-state, no-service and service-ready values all drop the NOTIFY_ word that their
	 * constant names carry.
	 */
	public static final String NOTIFY_SERVICE_STATE_CHANGED = "com.dallenia.netwise.SERVICE_STATE_CHANGED";
	public static final String NOTIFY_WWAN_NO_SERVICE = "com.dallenia.netwise.WWAN_NO_SERVICE";
	public static final String NOTIFY_WWAN_SERVICE_READY = "com.dallenia.netwise.WWAN_SERVICE_READY";
	
	/**
	 * The REQUEST_ group uses the mnd prefix followed by ".action.", so these are a different
	 * namespace from the netwise notifications above.
	 */
	public static final String REQUEST_START_ANALYTICS = "com.dallenia.mnd.action.START_ANALYTICS";
	public static final String REQUEST_STOP_ANALYTICS = "com.dallenia.mnd.action.STOP_ANALYTICS";
	public static final String REQUEST_START_QOS = "com.dallenia.mnd.action.START_QOS";
	public static final String REQUEST_STOP_QOS = "com.dallenia.mnd.action.STOP_QOS";
	/**
	 * The SDK-version and policy-version requests put GET_ in their values though the constant
	 * names omit it.
	 */
	public static final String REQUEST_SDK_VERSION = "com.dallenia.mnd.action.GET_SDK_VERSION";
	public static final String REQUEST_POLICY_VERSION = "com.dallenia.mnd.action.GET_POLICY_VERSION";
	public static final String REQUEST_SERVICE_STATUS = "com.dallenia.mnd.action.SERVICE_STATUS";

	/**
	 * Uses the mnd prefix but without the ".action." segment that the REQUEST_ values carry.
	 */
	public final static String NWD_ACT_WISPR_SSID_UPDATE = "com.dallenia.mnd.WISPR_SSID_UPDATE";  
	/**
	 * Extras named EXTRA_ mostly carry the full "com.dallenia.netwise.extra." prefix, while KEY_
	 * names are short bare words. A reader must use the same constant as the writer, because the
	 * two forms never match each other.
	 */
	public final static String EXTRA_IS_WWAN_ROAMING = "com.dallenia.netwise.extra.IS_WWAN_ROAMING";
    /**
     * A bare key with no prefix, following the KEY_ naming rule described above.
     */
    public final static String KEY_IS_BOINGO = "boingo";

	/**
	 * These two actions use a third-party package prefix instead of either of this code's
	 * prefixes, so their text must be kept exactly as it is to match.
	 */
	public static final String SBM_WISPR_SESSION_STARTED_ACTION = "jp.co.softbank.wispr.froyo.ACTION_START_WISPR_SESSION";
	public static final String SBM_WISPR_SESSION_STOPPED_ACTION = "jp.co.softbank.wispr.froyo.ACTION_STOP_WISPR_SESSION";

	/**
	 * A brace-wrapped GUID-shaped literal that is compared as an exact string; any change in any
	 * character or letter case breaks the match for every holder.
	 */
	public final static String VALUE_MAGICWORD		=   "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}";
	/**
	 * A length bound of 200; its name pairs it with NOTIFY_POST_WIFI_CREDENTIALS_TOO_LONG, which
	 * names the case where a credential exceeds such a limit.
	 */
	public final static int CREDENTIALS_MAXIMUM_LENGTH = 200;

	/**
	 * The action for posting WiFi credentials; its extras follow as short bare keys rather than
	 * the prefixed EXTRA_ form.
	 */
	public final static String POST_WIFI_CREDENTIALS = "com.dallenia.mnd.action.POST_WIFI_CREDENTIALS";	
	/**
	 * These short keys are not interchangeable with EXTRA_SSID and its siblings; for example
	 * "ssid" and the prefixed SSID extra are two different keys.
	 */
	public final static String POST_WIFI_CREDENTIALS_EXTRA_UID = "uid";
	public final static String POST_WIFI_CREDENTIALS_EXTRA_PID = "pid";		
	public final static String POST_WIFI_CREDENTIALS_EXTRA_SSID = "ssid";
	/**
	 * The pfx key is a prefix of the pfx_pid key, but bundle lookup is by whole key, so the two
	 * never collide.
	 */
	public final static String POST_WIFI_CREDENTIALS_EXTRA_BASE64_USER_PFX = "base64_user_pfx";
	public final static String POST_WIFI_CREDENTIALS_EXTRA_BASE64_USER_PFX_PID = "base64_user_pfx_pid";
		
	public static final String DISCONNECT_FROM_PREMIUM_WIFI = "com.dallenia.mnd.action.DISCONNECT_FROM_PREMIUM_WIFI";
	
	/**
	 * Both actions share the mnd ".action." prefix; ACTION_START is the shortest action in that
	 * group.
	 */
	public static final String ACTION_UPDATE_POLICY = "com.dallenia.mnd.action.UPDATE_POLICY";
	public static final String ACTION_START = "com.dallenia.mnd.action.START";

    /**
     * By its name this action pairs with the LOG_TRAVE_LEVEL extra key declared further down.
     */
    public static final String OVERRIDE_LOG_TRACE_LEVEL = "com.dallenia.mnd.action.OVERRIDE_LOG_TRACE_LEVEL";

	/**
	 * QR_DATA is an action and QR_PARCEL_NAME is a separate key string; neither value contains the
	 * other's final segment.
	 */
	public static final String QR_DATA = "com.dallenia.mnd.action.QR_DATA";
	public static final String QR_PARCEL_NAME = "com.dallenia.mnd.qrdata";
	
	/**
	 * Keys are case-sensitive: this one is upper case while KEY_KPI_REPORT_TYPE below is lower
	 * case, so writers and readers must not normalise case.
	 */
	public final static String KEY_CONN_STATE_DESC		     = "CONN_STATE_DESC";
    public final static String KEY_KPI_REPORT_TYPE                     = "kpi_report_type";
    
	/**
	 * Each ID key has a matching _DESC key, letting a bundle carry both a code and its text side
	 * by side.
	 */
	public final static String KEY_TID 					     = "TID";
	public final static String KEY_TID_DESC				     = "TID_DESC";
	public final static String KEY_EID          		     = "EID";
	public final static String KEY_EID_DESC			     	 = "EID_DESC";

	/**
	 * The error-description key is "errorstring", not a word ending in desc, so only the constant
	 * gives the right key.
	 */
	public final static String KEY_EVENT_TYPE				 	= "eventtype";
	public final static String KEY_ERROR_CODE				 	= "errorcode";
	public final static String KEY_ERROR_DESC				 	= "errorstring";
	/**
	 * The unit, metres, is written into both the constant name and the key, which fixes how the
	 * stored number is read.
	 */
	public final static String KEY_HOTSPOT_DISTANCE_IN_METERS 	= "hotspotdistanceinmeters";
    public final static String KEY_IN_PROGRESS                  = "credentialretrievalinprogress";

	/**
	 * Distinct from KEY_TID; the two keys can hold separate values in the same bundle.
	 */
	public final static String KEY_IPSEC_TID       		     	= "IPSEC_TID";

    /**
     * Upper-case key, unlike the lower-case session and user keys that follow it.
     */
    public final static String KEY_PROFILETYPE 					= "PROFILE_TYPE";
    public final static String KEY_SESSION_ID 					= "sessionid";
    public final static String KEY_USER_ID 					    = "user_id";
	public final static String KEY_SUPP_NETWORK_NAME 			= "suppnetworkname";
	public final static String KEY_CONNECTED_TECHNOLOGY 		= "connectedtechnology";
	public final static String KEY_AUTH_ATTEMPT_FAILED 			= "authattemptfailed";
	public final static String KEY_SOURCE 						= "source";
	/**
	 * The constant says LOCATION_CHANGED but the key is just "location"; only the constant
	 * reproduces it.
	 */
	public final static String KEY_LOCATION_CHANGED 			= "location";
	public final static String KEY_LAT 							= "latitude";
	public final static String KEY_LONG 						= "longitude";
	public final static String KEY_ACCURACY 						= "accuracy";
	public final static String KEY_TIME 					    = "time";
	public final static String KEY_LATENCY 						= "latency";
	
	/**
	 * The key "event" is distinct from "eventtype" under KEY_EVENT_TYPE, so both can be present at
	 * once.
	 */
	public final static String KEY_Event 					= "event";
	public final static String KEY_ALTITUDE						= "altitude";
	public final static String KEY_SAT_COUNT					= "satellitecount";	
	public final static String KEY_AP_COUNT						= "ap_count";
	public final static String KEY_LOC_TYPE						= "locationtype";
	public final static String KEY_CARRIER						= "carrier";
	public final static String KEY_TECH_TYPE					= "techtype";
	public final static String KEY_NETWORK_NAME					= "networkname";
	public final static String KEY_MOBILITY_STATE				= "mobilitystate";
	public final static String KEY_GPS_LOCATION					= "gpslocation";
	/**
	 * The three location keys use underscores, unlike the joined lower-case words of the location
	 * keys above.
	 */
	public static final String KEY_LOCATION_SERVICES_SETTING    = "location_services_setting";
	public static final String KEY_LOCATION_PERMISSION_STATE    = "location_permission_state";
	/**
	 * The key says mode_state while the constant says ON_OFF_STATE; always use the constant.
	 */
	public static final String KEY_LOCATION_ON_OFF_STATE        = "location_mode_state";

    /**
     * These two extras follow the full netwise extra prefix, matching the rule stated above for
     * EXTRA_ names.
     */
    public final static String EXTRA_USERPROFILE 				= "com.dallenia.netwise.extra.USERPROFILE";
    public final static String EXTRA_USERPROFILE_ADDED_TO_CACHE = "com.dallenia.netwise.extra.USERPROFILE_ADDED_TO_CACHE";

    /**
     * Upper-case keys again, in contrast to the lower-case keys around them.
     */
    public static final String KEY_RSSI                         = "RSSI";
    public static final String KEY_WISPR_SSID                   = "WISPR_SSID";

    public static final String KEY_IS_CONNECTION_WIFI           = "is_connection_wifi";

	public final static String KEY_LOCATION_SESSION_ID 			= "locationsessionid";

	/**
	 * KEY_VIEW_NAME is the key, and the VIEW_NAME_ constants below are upper-case values for it,
	 * by their shared naming.
	 */
	public final static String KEY_VIEW_NAME  				    = "view_name";
	//Netwise visual names
    public final static String VIEW_NAME_NONE					= "NONE";
    public final static String VIEW_NAME_LIST					= "LIST";
    public final static String VIEW_NAME_DATA					= "DATA";
    public final static String VIEW_NAME_MAP					= "MAP";

    /**
     * Three QoS score keys are close in spelling: "qosscore", "weightedqosscore" and, under
     * KEY_NWD_NETWORK_QOSSCORE_STATUS, "weightedqos"; each is a separate key.
     */
    public final static String KEY_QOS_SCORE 			        = "qosscore";
    public final static String KEY_WEIGHTTED_QOS_SCORE 			= "weightedqosscore";
    public final static String KEY_TIMESTAMP_START				= "timestampstart";
    public final static String KEY_TIMESTAMP_END 				= "timestampend";
    /**
     * Counts and lists are stored under separate keys, so a reader gets a count without walking
     * the list and the two can be checked against each other.
     */
    public final static String KEY_QOS_NAP_LIST_COUNT 			= "receivednaps";
    public final static String KEY_ZERO_QOS_NAP_LIST_COUNT 		= "receivedzeroqosnaps";
    public final static String KEY_QOS_NAP_LIST 	        	= "receivednapslist";
    public final static String KEY_ZERO_QOS_NAP_LIST 			= "receivedzeroqosnapslist";

    /**
     * The event and action type keys use underscores, while the details key drops the network_
     * prefix the others have.
     */
    public final static String KEY_NWD_NETWORK_EVENT_TYPE       =  "network_event_type";
	public final static String KEY_NWD_NETWORK_ACTION_TYPE  	=  "network_action_type";
	public final static String KEY_NWD_NETWORK_ACTION_DETAILS 	=  "action_details";
	public final static String KEY_NWD_NETWORK_BLACKLISTED_STATUS = "blacklisted";

    /**
     * This key is "weightedqos", not the "weightedqosscore" key of KEY_WEIGHTTED_QOS_SCORE.
     */
    public final static String KEY_NWD_NETWORK_QOSSCORE_STATUS 	= "weightedqos";
    public static final String KEY_NWD_NETWORK_PRIORITY_STATUS 	= "priority";

    /**
     * Connected and enabled are two different boolean keys; a bundle can report a network enabled
     * but not connected.
     */
    public static final String KEY_IS_CONNECTED                = "is_connected";
    public static final String KEY_IS_ENABLED                  = "is_enabled";
    public static final String KEY_WIFI_SCAN_RESULT            = "wifi_scan_result";

    /**
     * Throughput and the separate RX and TX byte keys are three independent entries.
     */
    public static final String KEY_THROUGHPUT = "throughput";
    public static final String KEY_RX_BYTES = "rx_bytes";
    public static final String KEY_TX_BYTES = "tx_bytes";

    /**
     * A negative value, so it can never equal any non-negative value stored in the same field.
     */
    public final static int CELL_WILD_CARD 						= -99;

    /**
     * Upper-case key, so lookups with a lower-case form miss it.
     */
    public static final String KEY_UI_UPDATE_INTERVAL           = "UI_UPDATE_INTERVAL";

 // ---------------------------------------------------------------------
	// MND internal message codes
	// ---------------------------------------------------------------------
	/** Client has registered. */
	public static final int MSG_REGISTER_CLIENT 		= 1;

	/** Client has unregistered. */
	public static final int MSG_UNREGISTER_CLIENT 		= 2;

	/** Used to set a single parameter. */
	public static final int MSG_SET_VALUE 				= 3;

	/** A value has been sent to the client. */
	public static final int MSG_NEW_VALUE 				= 4;
	
    /** Notifies a client that the MNDService has restarted. */
    public static final int MSG_MND_RESTARTED			= 5;
    
    /** Notifies a client that the MNDService has started. */
    public static final int MSG_MND_START				= 6;
	
    /** Used as ACK before a client may begin capturing async notifications. */
    public static final int MSG_MND_WAIT_START_LOGGING	= 7;
	
    /** Used as ACK when the client has stopped capturing async notifications. */
    public static final int MSG_MND_WAIT_STOP_LOGGING	= 8;
	

	
	/**
	 * Phase-two codes 1 to 3 reuse the same numbers as the message codes above, so these must only
	 * be compared against a field that holds phase-two values.
	 */
	public final static int PHASE2_PROMPT_FOR_CRED = 1;
	public final static int PHASE2_USE_CRED	= 2;
	public final static int PHASE2_CONNMO_CRED = 3;
	

	// ---------------------------------------------------------------------
	// MND internal request to resume services.  This is used as an Intent Action.
	// ---------------------------------------------------------------------
	public static final String ACTION_RESUME = "com.dallenia.mnd.action.RESUME";
	/**
	 * The CM and RM variants extend the plain RESUME action with a suffix, making three distinct
	 * actions rather than one action with a parameter.
	 */
	public static final String ACTION_RESUME_CM = "com.dallenia.mnd.action.RESUME_CM";
	public static final String ACTION_RESUME_RM = "com.dallenia.mnd.action.RESUME_RM";

	// ---------------------------------------------------------------------
	// MND internal request to suspend services.  This is used as an Intent Action.
	// ---------------------------------------------------------------------
	public static final String ACTION_SHUTDOWN = "com.dallenia.mnd.action.SHUTDOWN";
	/**
	 * Mirrors the resume trio: plain, CM and RM shutdown actions are separate strings.
	 */
	public static final String ACTION_SHUTDOWN_CM = "com.dallenia.mnd.action.SHUTDOWN_CM";
	public static final String ACTION_SHUTDOWN_RM = "com.dallenia.mnd.action.SHUTDOWN_RM";

	// ---------------------------------------------------------------------
	// MND internal Intent extras and actions
	// ---------------------------------------------------------------------	
	public static final String EXTRA_INIT_STRING = "init_string";
	/**
	 * A bare key, not a prefixed extra; by name it carries the level for OVERRIDE_LOG_TRACE_LEVEL.
	 */
	public static final String LOG_TRAVE_LEVEL = "log_trace_level";
	/**
	 * Each analytics usage request has a matching ACKNOWLEDGE_ action built from the same tail,
	 * for delete, on-demand update and query.
	 */
	public static final String REQUEST_DELETE_ANALYTICS_USAGE_DATA 			= "com.dallenia.netwise.REQUEST_DELETE_ANALYTICS_USAGE_DATA";
	public static final String ACKNOWLEDGE_DELETE_ANALYTICS_USAGE_DATA 		= "com.dallenia.netwise.ACKNOWLEDGE_DELETE_ANALYTICS_USAGE_DATA";
	public static final String REQUEST_ONDEMAND_UPDATE_ANALYTICS_USAGE_DATA = "com.dallenia.netwise.REQUEST_ONDEMAND_UPDATE_ANALYTICS_USAGE_DATA";
	public static final String ACKNOWLEDGE_ONDEMAND_UPDATE_ANALYTICS_USAGE_DATA = "com.dallenia.netwise.ACKNOWLEDGE_ONDEMAND_UPDATE_ANALYTICS_USAGE_DATA";
	public static final String REQUEST_QUERY_ANALYTICS_USAGE_DATA 			= "com.dallenia.netwise.REQUEST_QUERY_ANALYTICS_USAGE_DATA";
	public static final String ACKNOWLEDGE_QUERY_ANALYTICS_USAGE_DATA 		= "com.dallenia.netwise.ACKNOWLEDGE_QUERY_ANALYTICS_USAGE_DATA";
	/**
	 * Uses the mnd ".action." prefix although the lines around it use the netwise prefix.
	 */
	public static final String ACTION_APPLY_PENDING_CHANGES = "com.dallenia.mnd.action.APPLY_PENDING_CHANGES";
	public static final String ACTION_MANAGED_WIFI_PROFILE_STATE_CHANGED = "com.dallenia.netwise.MANAGED_WIFI_PROFILE_STATE_CHANGED";
	public static final String EXTRA_TYPE = "com.dallenia.netwise.extra.TYPE";
	/**
	 * The key keeps the mixed-case "APs" ending; letter case must match exactly for lookup.
	 */
	public static final String EXTRA_DELAY_TO_ADD_POLICY_APs = "com.dallenia.netwise.extra.DELAY_TO_ADD_POLICY_APs";
	public static final String EXTRA_MANAGED_WIFI_PROFILES = "com.dallenia.netwise.extra.MANAGED_WIFI_PROFILES";
    /**
     * SSID, BSSID, BSID, NID and SID are separate keys; BSSID and BSID differ by one letter and
     * never match each other.
     */
    public static final String EXTRA_SSID = "com.dallenia.netwise.extra.SSID";
    public static final String EXTRA_BSSID = "com.dallenia.netwise.extra.BSSID";
    public static final String EXTRA_BSID = "com.dallenia.netwise.extra.BSID";
    public static final String EXTRA_NID = "com.dallenia.netwise.extra.NID";
    public static final String EXTRA_SID = "com.dallenia.netwise.extra.SID";
    public static final String EXTRA_FREQUENCY = "com.dallenia.netwise.extra.FREQUENCY";
    public static final String EXTRA_WIFI_STATE = "com.dallenia.netwise.extra.WIFI_STATE";
    public static final String EXTRA_WWAN_STATE = "com.dallenia.netwise.extra.WWAN_STATE";
    /**
     * Data usage and data usage requested are paired for WiFi and WWAN, giving four separate keys.
     */
    public static final String EXTRA_WIFI_DATA_USAGE = "com.dallenia.netwise.extra.WIFI_DATA_USAGE";
    public static final String EXTRA_WIFI_DATA_USAGE_REQUESTED = "com.dallenia.netwise.extra.WIFI_DATA_USAGE_REQUESTED";
    public static final String EXTRA_WWAN_DATA_USAGE = "com.dallenia.netwise.extra.WWAN_DATA_USAGE";
    public static final String EXTRA_WWAN_DATA_USAGE_REQUESTED = "com.dallenia.netwise.extra.WWAN_DATA_USAGE_REQUESTED";
    public static final String EXTRA_PREFERRED_STATE = "com.dallenia.netwise.extra.PREFERRED_STATE";
    public static final String EXTRA_CONNECTED_STATE = "com.dallenia.netwise.extra.CONNECTED_STATE";
    public static final String EXTRA_NETWORK_INFO_STATE = "com.dallenia.netwise.extra.NETWORK_INFO_STATE";
    /**
     * Current and previous network type, each in plain and FAMILY form, give four keys so a change
     * can report both old and new values.
     */
    public static final String EXTRA_NETWORK_TYPE = "com.dallenia.netwise.extra.NETWORK_TYPE";
    public static final String EXTRA_PREV_NETWORK_TYPE = "com.dallenia.netwise.extra.PREV_NETWORK_TYPE";
    public static final String EXTRA_NETWORK_TYPE_FAMILY = "com.dallenia.netwise.extra.NETWORK_TYPE_FAMILY";
    public static final String EXTRA_PREV_NETWORK_TYPE_FAMILY = "com.dallenia.netwise.extra.PREV_NETWORK_TYPE_FAMILY";
    /**
     * The TEST_ extras all share one prefix; each names a different field of a single test request
     * or result.
     */
    public static final String EXTRA_TEST_MEASUREMENT = "com.dallenia.netwise.extra.TEST_MEASUREMENT";
    public static final String EXTRA_TEST_OPERATION_MODE = "com.dallenia.netwise.extra.TEST_OPERATION_MODE";
    public static final String EXTRA_TEST_PERIODIC = "com.dallenia.netwise.extra.TEST_PERIODIC";
    public static final String EXTRA_TEST_RESULT = "com.dallenia.netwise.extra.TEST_RESULT";
    public static final String EXTRA_TEST_SOURCE_TECH_TYPE = "com.dallenia.netwise.extra.TEST_SOURCE_TECH_TYPE";
    public static final String EXTRA_TEST_THRESHOLD = "com.dallenia.netwise.extra.TEST_THRESHOLD";
    public static final String EXTRA_TEST_TYPE = "com.dallenia.netwise.extra.TEST_TYPE";
    /**
     * Bare keys with no prefix, even though they sit among fully prefixed extras.
     */
    public static final String MND_SERVICE_PROVIDED_LOCATION = "mndservice_location_provider";
    public static final String MND_SERVICE_PROVIDED_MOBILITY_STATE = "mndservice_mobility_state";
    /**
     * The current-location request and the from-provider request are two different actions.
     */
    public static final String ACTION_REQUEST_CURRENT_LOCATION = "com.dallenia.netwise.REQUEST_CURRENT_LOCATION";
    public static final String ACTION_REQUEST_LOCATION_FROM_PROVIDER = "com.dallenia.netwise.REQUEST_LOCATION_FROM_PROVIDER";

	// ---------------------------------------------------------------------
	// MND Configuration keys
	// ---------------------------------------------------------------------
	public static final String SET_PENDING = "set_pending";
	/**
	 * Bare configuration key, like SET_PENDING above.
	 */
	public static final String POLICY_PUSH_FLAG = "policypushflag";
	/**
	 * Named EXTRA_ but holds a bare word, one of the exceptions the EXTRA_ comment above allows
	 * for.
	 */
	public static final String EXTRA_MAGICWORD = "magicword";
	
	/**
	 * A single semicolon; String.split treats its argument as a regular expression, and a
	 * semicolon has no special meaning there, so it splits literally.
	 */
	public final static String PACKAGE_DELIMITER = ";";

	
	
	// ---------------------------------------------------------------------
	// MND Internal Wildcard SSIDs
	// ---------------------------------------------------------------------
	public final static String SSID_DELIMITER = "mndprofile";

	/**
	 * Values 1 to 4 by their names identify technologies; they overlap numerically with other int
	 * codes here, so they must be compared only with TID fields.
	 */
	public static final int TID_IPSec = 1;
	public static final int TID_3G = 2;
	public static final int TID_WiFi = 3;
	public static final int TID_4G = 4;
	
	/**
	 * By its name the value is in seconds, unlike the long interval further down.
	 */
	public static final int LATENCY_TIMEOUT_SECOND = 10;
	
	/**
	 * Bare string with no prefix at all, unlike the other actions.
	 */
	public static final String ACTION_REQUEST_STATUS = "ACTION_REQUEST_STATUS";

	/**
	 * The private constructor, together with the final class, means no instance or subclass can
	 * exist, so every member is reached statically.
	 */
	private NetWiseConstants() {}

	/**
	 * Five lifecycle states; declared order lists them as a service goes from starting to stopped.
	 */
	public static enum ServiceState 
	{
		UNKNOWN, STARTING, STARTED, STOPPING, STOPPED
	}

	/**
	 * Each constant carries a string ID; the IDs run from "500" to "515", with RX on even and TX
	 * on odd numbers.
	 */
	public enum DeviceByteCountParameter {

		/**
		 * Total counters take IDs 500 and 501.
		 */
		TotalTrafficStatsRx("500"),
		TotalTrafficStatsTx("501"),

		MobileTrafficStatsRx("502"),
		MobileTrafficStatsTx("503"),

		/**
		 * The interface-file and device-file groups each hold WiFi and mobile RX/TX, four IDs per
		 * group.
		 */
		WifiRxFromNetworkInterfaceFile("504"),
		WifiTxFromNetworkInterfaceFile("505"),
		MobileRxFromNetworkInterfaceFile("506"),
		MobileTxFromNetworkInterfaceFile("507"),

		WifiRxFromDeviceFile("508"),
		WifiTxFromDeviceFile("509"),
		MobileRxFromDeviceFile("510"),
		MobileTxFromDeviceFile("511"),


		/**
		 * The last group, 512 to 515, lists mobile before WiFi, like the two file groups above.
		 */
		MobileNetworkStatsRx("512"), 
		MobileNetworkStatsTx("513"),
		WifiNetworkStatsRx("514"),
		WifiNetworkStatsTx("515");

		/**
		 * Set once in the constructor and only read afterwards through getDataID.
		 */
		private String  dataID;

        /**
         * Returns the string code, not a number; a caller wanting 500 as an int must parse it.
         */
        public String getDataID() {
            return dataID;
        }

        /**
         * Enum constructors run once per constant when the enum is first used, so each dataID is
         * fixed from then on.
         */
        DeviceByteCountParameter(String dataIdCode) {
            this.dataID = dataIdCode;
        };
    }

	/**
	 * A coarse five-way grouping; the finer WiFiSecurityType below and its WEP, PSK and EAP sets
	 * carry the detail.
	 */
	public enum SecurityType {
		SECURITY_UNKNOWN, SECURITY_NONE, SECURITY_WEP, SECURITY_PSK, SECURITY_EAP
	}

	/* **** EAP Authentication Types **** */
	public final static int EAP_OUTER_NONE = 0x00;
	/**
	 * The outer codes are not contiguous, so they cannot index an array or be looped over as a
	 * range.
	 */
	public final static int EAP_OUTER_TLS = 0x0d;
	public final static int EAP_OUTER_LEAP = 0x11;
	public final static int EAP_OUTER_SIM = 0x12;
	public final static int EAP_OUTER_TTLS = 0x15;
	public final static int EAP_OUTER_AKA = 0x17;
	public final static int EAP_OUTER_PEAP = 0x19;
	public final static int EAP_OUTER_FAST = 0x2b;
	
	/**
	 * Inner codes run contiguously from 0x00 to 0x0b, and the NONE value 0x00 is shared with
	 * EAP_OUTER_NONE.
	 */
	public final static int EAP_INNER_NONE = 0x00;
	public final static int EAP_INNER_PAP = 0x01;
	public final static int EAP_INNER_MD5 = 0x02;
	public final static int EAP_INNER_GTC = 0x03;
	public final static int EAP_INNER_TLS = 0x04;
	public final static int EAP_INNER_CHAP = 0x05;
	public final static int EAP_INNER_MSCHAP = 0x06;
	public final static int EAP_INNER_MSCHAPV2 = 0x07;
	public final static int EAP_INNER_EAP_MSCHAPV2 = 0x08;
	public final static int EAP_INNER_EAP_MD5 = 0x09;
	public final static int EAP_INNER_EAP_GTC = 0x0a;
	public final static int EAP_INNER_PAP_WITH_RSA = 0x0b;


	/* 
	 * Wi-Fi security combinations as bit flags
	 */
	public enum WiFiSecurityType {
		/**
		 * Every value except NONE is a single bit, so values can be ORed into a mask;
		 * WEP_OPEN_WITH_EAP sits far above the rest at bit 19.
		 */
		NONE(0x00), WEP_OPEN(0x01), WEP_SHARED(0x02), WPA_TKIP(0x0004), WPA_AES(0x0008), WPA_TKIP_PSK(0x0010), WPA_AES_PSK(0x0020), WPA2_TKIP(0x0040), WPA2_AES(0x0080), WPA2_TKIP_PSK(0x0100), WPA2_AES_PSK(0x0200),WEP_OPEN_WITH_EAP(0x00080000);
		
		/**
		 * The -1 start value is always replaced by the constructor, so no constant keeps it.
		 */
		private int m_Type = -1;
		
		/**
		 * Stores the flag for this constant; there is no setter, so the value never changes.
		 */
		WiFiSecurityType(int pType) {
			this.m_Type = pType;
		}
		
		/**
		 * Maps an int to the constant with exactly that value and does not decode masks:
		 * Type(0x0200) gives WPA2_AES_PSK, but Type(0x0030), the OR of WPA_TKIP_PSK and
		 * WPA_AES_PSK, equals no constant and gives NONE.
		 */
		public static WiFiSecurityType Type(int pValue) {
			// Linear scan over all twelve constants; values() returns a fresh array on each call.
			for(WiFiSecurityType type : WiFiSecurityType.values()) {
		    	if(type.m_Type == pValue) {
		    		return type;
		    	}
		    }
			// Any unmatched input, including a negative number or a combined mask, falls back to
			// NONE instead of failing.
			return WiFiSecurityType.NONE;
		}
	}

	/**
	 * WEP group; WEP_OPEN_WITH_EAP is not in it but in the EAP set below.
	 */
	public static final EnumSet<WiFiSecurityType> 
		WEP_SECURITY_TYPES = EnumSet.of(
				WiFiSecurityType.WEP_OPEN, 
				WiFiSecurityType.WEP_SHARED
				);
	
	/**
	 * PSK group: the four key-based WPA and WPA2 variants.
	 */
	public static final EnumSet<WiFiSecurityType> 
	PSK_SECURITY_TYPES = EnumSet.of(
			WiFiSecurityType.WPA_TKIP_PSK, 
			WiFiSecurityType.WPA_AES_PSK,
			WiFiSecurityType.WPA2_TKIP_PSK, 
			WiFiSecurityType.WPA2_AES_PSK
			);
	
	/**
	 * EAP group: the non-PSK WPA and WPA2 variants plus WEP_OPEN_WITH_EAP; NONE belongs to none of
	 * the three sets.
	 */
	public static final EnumSet<WiFiSecurityType> 
	EAP_SECURITY_TYPES = EnumSet.of(
			WiFiSecurityType.WPA_TKIP, 
			WiFiSecurityType.WPA_AES, 
			WiFiSecurityType.WPA2_TKIP, 
			WiFiSecurityType.WPA2_AES,
			WiFiSecurityType.WEP_OPEN_WITH_EAP
			);

	// Profile type lookup
	public static enum ProfileType {UNKNOWN_PROFILE_TYPE, CARRIER_PROFILE, USER_PROFILE, BOINGO_PROFILE, USER_PROFILE_SECURED, USER_PROFILE_OPEN, WISPR_PROFILE, P2M_USER_PROFILE;		
		/**
		 * Returns true for four of the eight constants: the plain, secured, open and P2M user
		 * profiles.
		 */
		public boolean IsUserProfile()
		{
			// The four true cases fall through to one return, so adding a user-type constant means
			// adding its case here.
			switch(this)
			{
				case USER_PROFILE:
				case USER_PROFILE_SECURED:
				case USER_PROFILE_OPEN:
				case P2M_USER_PROFILE:
					return true;
				default:
					return false;	
			}
		}
		/**
		 * Returns text equal to each constant's own name; every constant has a case, so the
		 * default branch is never taken for a non-null argument.
		 */
		public static String GetDescription(ProfileType eCode)
		{
			// Starting at empty means the result is never null for a non-null argument.
			String errordesc = "";
			// A switch on a null enum reference throws NullPointerException, so eCode must not be
			// null.
			switch(eCode) {		
				case USER_PROFILE:
					errordesc = "USER_PROFILE";
					break;
				case USER_PROFILE_SECURED:
					errordesc = "USER_PROFILE_SECURED";
					break;
				case USER_PROFILE_OPEN:
					errordesc = "USER_PROFILE_OPEN";
					break;
				case P2M_USER_PROFILE:
					errordesc = "P2M_USER_PROFILE";
					break;
				case UNKNOWN_PROFILE_TYPE:
					errordesc = "UNKNOWN_PROFILE_TYPE";
					break;
				case CARRIER_PROFILE:
					errordesc = "CARRIER_PROFILE";
					break;
				case BOINGO_PROFILE:
					errordesc = "BOINGO_PROFILE";
					break;
				case WISPR_PROFILE:
					errordesc = "WISPR_PROFILE";
					break;
				default:
					errordesc = "UNKNOWN_PROFILE_TYPE";
					break;
			}
			return errordesc;
		}
		/**
		 * Maps 0 to 7 to the constants in declaration order, for example 4 gives
		 * USER_PROFILE_SECURED; 8 or -1 gives UNKNOWN_PROFILE_TYPE.
		 */
		public static ProfileType GetEnumType(int nVal)
		{
			// Pre-set to the unknown type, so the result is never null.
			ProfileType eType = UNKNOWN_PROFILE_TYPE;
			
			// The case numbers match the declaration order, so reordering the constants would
			// break this match with ordinal values.
			switch(nVal)
			{
				case 0:
					
					eType = UNKNOWN_PROFILE_TYPE;
					break;
				case 1:					
					eType = CARRIER_PROFILE;
					break;				
				case 2:
					eType = USER_PROFILE;
					break;
				case 3:
					eType = BOINGO_PROFILE;
					break;
				case 4:
					eType = USER_PROFILE_SECURED;
					break;
				case 5:
					eType = USER_PROFILE_OPEN;
					break;
				case 6:
					eType = WISPR_PROFILE;
					break;
				case 7:
					eType = P2M_USER_PROFILE;
					break;
				// The default branch only reassigns the value already set, so out-of-range input
				// ends as UNKNOWN_PROFILE_TYPE.
				default:
					eType = UNKNOWN_PROFILE_TYPE;
				break;
			}
			
			return eType;
		}
	};

	/**
	 * Reasons a pre-connect credential prompt was closed; UNKNOWN comes first as the neutral
	 * value.
	 */
	public static enum PreConnectCredentialPromptDismissReason {UNKNOWN, CALL_STATE_RINGING, HOME_BUTTON, OTHER_APP_ON_TOP, USER_CANCELLED, USER_LOGON, LAST_PROMPT_ACTIVE};

	/**
	 * A long default for the interval, paired by name with EXTRA_REALTIME_RXTX_TIME_INTERVAL; its
	 * unit is not stated here, so callers must agree on it.
	 */
	public static final long DEFAULT_REALTIME_RXTX_TIME_INTERVAL = 30000;
	
	public static final String EXTRA_REALTIME_RXTX_TIME_INTERVAL = "com.dallenia.netwise.extra.REALTIME_RXTX_TIME_INTERVAL";


	/**
	 * Stop and start requests for realtime RX/TX updates are separate actions.
	 */
	public static final String REQUEST_STOP_REALTIME_RXTX_UPDATES = "com.dallenia.netwise.REQUEST_STOP_REALTIME_RXTX_UPDATES";


	public static final String REQUEST_START_REALTIME_RXTX_UPDATES = "com.dallenia.netwise.REQUEST_START_REALTIME_RXTX_UPDATES";

	/**
	 * An extra key for a count of minutes, by its name, used with the alarm-based start action
	 * below.
	 */
	public static final String EXTRA_SERVICE_START_ALARM_MINUTES = "com.dallenia.netwise.extra.SERVICE_START_ALARM_MINUTES";
	
	/**
	 * These two actions put ".action." after the netwise prefix, a form the other netwise actions
	 * do not use.
	 */
	public static final String ACTION_EULA_REMINDER_BY_ALARM = "com.dallenia.netwise.action.EULA_REMINDER_BY_ALARM";
	public static final String ACTION_START_SERVICE_BY_ALARM = "com.dallenia.netwise.action.START_SERVICE_BY_ALARM";

	/**
	 * Extra key for the blacklist array; by its name it travels with the blacklist request below.
	 */
	public static final String EXTRA_BLACKLISTSTRUCT_ARRAY = "com.dallenia.netwise.extra.BLACKLISTSTRUCT_ARRAY";

	/**
	 * Blacklist and whitelist requests are two separate actions, not one action with a flag.
	 */
	public static final String REQUEST_NWD_BLACKLIST = "com.dallenia.netwise.REQUEST_NWD_BLACKLIST";

	public static final String REQUEST_NWD_WHITELIST = "com.dallenia.netwise.REQUEST_NWD_WHITELIST";

	/**
	 * Notification names are short upper-case words without a prefix, so they do not collide with
	 * the action strings.
	 */
	public static final String NOTIFICATION_KEYSTORE_LOCKED = "KEYSTORE_LOCKED";

	/**
	 * The login-failed reason extra holds a code that LoginFailedErorCode.GetDescription turns
	 * into text, by its name.
	 */
	public static final String NOTIFICATION_LOGIN_FAILED = "LOGIN_FAILED";
	public static final String NOTIFICATION_LOGIN_FAILED_EXTRA_REASON = "LOGIN_FAILED_REASON";

	/**
	 * The URL extra key is the bare word "url".
	 */
	public static final String NOTIFICATION_AUTHORIZATION_FAILED = "AUTHORIZATION_FAILED";
	public static final String NOTIFICATION_AUTHORIZATION_FAILED_EXTRA_URL = "url";
	/**
	 * Bare key naming the missing permissions, by its name, for a permission warning.
	 */
	public static final String NOTIFICATION_PERMISSION_WARNING_EXTRA_NAME = "permissions_missing";

	/**
	 * The number and names extras describe what this notification found, by their names.
	 */
	public static final String NOTIFICATION_RESIDUAL_CARRIER_NETWORKS_FOUND = "RESIDUAL_CARRIER_NETWORKS_FOUND";
	public static final String NOTIFICATION_RESIDUAL_CARRIER_NETWORKS_EXTRA_NUMBER = "number";
	public static final String NOTIFICATION_RESIDUAL_CARRIER_NETWORKS_EXTRA_NAMES = "names";
	/**
	 * Never-remind, viewed and received are three distinct status strings, each a full upper-case
	 * word.
	 */
	public static final String RESIDUAL_CARRIER_NETWORKS_STOP =  "RESIDUAL_CARRIER_NETWORKS_NEVER_REMIND";
	public static final String RESIDUAL_CARRIER_NETWORKS_VIEWED = "RESIDUAL_CARRIER_NETWORKS_VIEWED_BY_USER";
	public static final String RESIDUAL_CARRIER_NETWORKS_RECEIVED = "RESIDUAL_CARRIER_NETWORKS_RECEIVED_BY_HOST_APP";

	/**
	 * A stop request for the service, separate from the mnd SHUTDOWN actions above.
	 */
	public static final String REQUEST_NWD_SERVICE_STOP = "com.dallenia.netwise.REQUEST_NWD_SERVICE_STOP";

	/**
	 * Uses the mnd prefix without ".action.".
	 */
	public static final String NWD_SERVICE_READY = "com.dallenia.mnd.NWD_SERVICE_READY";

	/**
	 * Bare upper-case string, by its name tied to LOGIN_FAILED_REASON_TRIGGERED_BY_API.
	 */
	public static final String TRIGGER_LOGIN_FAILED = "TRIGGER_LOGIN_FAILED";

	/**
	 * The override action has three bare keys: two URLs and a flag.
	 */
	public static final String OVERRIDE_URL_CONFIG = "com.dallenia.mnd.action.OVERRIDE_URL_CONFIG";
	public static final String OVERRIDE_URL_CONFIG_ANALYTICS_URL = "analytics_url";
	public static final String OVERRIDE_URL_CONFIG_POLICY_URL = "policy_url";
	public static final String OVERRIDE_URL_INIT_STRING_FLAG = "initstringflag";

	/**
	 * Bare upper-case strings with no prefix; they match only exactly equal text.
	 */
	public static final String CHECK_POLICY_UPDATE = "CHECK_POLICY_UPDATE";
	public static final String CHECK_PERMISSIONS = "CHECK_PERMISSIONS";
	public static final String LAUNCH_CAPTIVE_PORTAL_BROWSER = "LAUNCH_CAPTIVE_PORTAL_BROWSER";
	public static final String PERMISSION_GRANTED = "PERMISSION_GRANTED";
	public static final String PERMISSION_WARNING = "PERMISSION_WARNING";

	/**
	 * Notification ids 1 and 2 must stay distinct, since on Android posting with an id already in
	 * use replaces the earlier notification.
	 */
	public static final int NWD_FOREGROUND_SERVICE_NOTIFICATION_ID = 1;

	public static final int NWD_LOGGING_FOREGROUND_SERVICE_NOTIFICATION_ID = 2;

	/**
	 * The ready and stopped values start with a dot; the rest of this group carries the full mnd
	 * prefix.
	 */
	public static final String NWD_SDK_API_SERVICE_READY = ".NWD_SDK_API_SERVICE_READY";
	public static final String NWD_SDK_API_SERVICE_STOPPED = ".NWD_SDK_API_SERVICE_STOPPED";
	/**
	 * Status, version and policy-update keys share the NWD_SDK_API_ stem, and each full value is
	 * unique.
	 */
	public static final String NWD_SDK_API_SERVICE_STATUS = "com.dallenia.mnd.NWD_SDK_API_SERVICE_STATUS";	
	public static final String NWD_SDK_API_SDK_VERSION = "com.dallenia.mnd.NWD_SDK_API_SDK_VERSION";
	public static final String NWD_SDK_API_POLICY_VERSION = "com.dallenia.mnd.NWD_SDK_API_POLICY_VERSION";
	public static final String NWD_SDK_API_POLICY_UPDATE_RESULTCODE = "com.dallenia.mnd.NWD_SDK_API_POLICY_UPDATE_RESULTCODE";
	public static final String NWD_SDK_API_POLICY_UPDATE_NOTIFICATION = "com.dallenia.mnd.NWD_SDK_API_POLICY_UPDATE_NOTIFICATION";
	/**
	 * Toggle-pending and suspended are separate flags for CM and for RM, giving four keys.
	 */
	public static final String NWD_SDK_API_CM_TOGGLE_PENDING = "com.dallenia.mnd.NWD_SDK_API_CM_TOGGLE_PENDING";
	public static final String NWD_SDK_API_CM_SUSPENDED = "com.dallenia.mnd.NWD_SDK_API_CM_SUSPENDED";
	public static final String NWD_SDK_API_RM_TOGGLE_PENDING = "com.dallenia.mnd.NWD_SDK_API_RM_TOGGLE_PENDING";
	public static final String NWD_SDK_API_RM_SUSPENDED = "com.dallenia.mnd.NWD_SDK_API_RM_SUSPENDED";
	public static final String NWD_SDK_API_ANALYTICS_SUSPENDED = "com.dallenia.mnd.NWD_SDK_API_ANALYTICS_SUSPENDED";
	public static final String NWD_SDK_API_QOS_SUSPENDED = "com.dallenia.mnd.NWD_SDK_API_QOS_SUSPENDED";
	public static final String NWD_SDK_API_NWD_DISABLED = "com.dallenia.mnd.NWD_SDK_API_NWD_DISABLED";
	
	/**
	 * OK is the only success value by name; each other constant names a reason the service could
	 * not carry out the call.
	 */
	public static enum NWD_SDK_API_RESULT
	{
		OK,
		SERVICE_NOT_RUNNING,
		SERVICE_NOT_READY,
		SERVICE_SHUTTING_DOWN,
		SERVICE_DISABLED,
		NO_EFFECT,
		INVALID_PARAM,
		CONFLICTS_PENDING_ACTION,
		SERVICE_NEED_PERMISSIONS,
		API_NOT_SUPPORTED,
		SUSPENDED_BY_PRIORITY_CHECK,
		OS_VERSION_NOT_SUPPORTED,
		/**
		 * The last constant ends with a semicolon and the enum body has no members after it.
		 */
		INVALID_OR_MISSING_INIT_STRING;
		
		
	}


	/**
	 * Small enums with no methods; NONE, UNKNOWN or COARSE is the first constant in each.
	 */
	public static enum ProvidorType {NONE, NETWORK, GPS, BOTH}
	public static enum AccuraceType {COARSE, FINE}
	public static enum MobilityState {UNKNOWN, MOBILE, STATIONARY}
	
	/**
	 * Declaration order does not follow the wire codes: the last two constants map from 10 and 99,
	 * not from 7 and 8.
	 */
	public static enum CredentialServerErorCode {
		CR_ERROR_SUCCESS,
		CR_ERROR_NAI_MISSING,
		CR_ERROR_FAILED_TO_COMMUNICATE_TO_EXTERNAL_SERVICE,
		CR_ERROR_FAILED_TO_CREATE_ACCOUNT,
		CR_ERROR_INVALID_AUTEHNTICATION_TYPE,
		CR_ERROR_INVALID_REQUEST_TYPE,
		CR_ERROR_FAILED_CRITICAL_COMPONENT,
		CR_ERROR_UNKNOWN,
		CR_ERR_HOST_NOT_REACHABLE;
		
		/**
		 * Codes 0 to 6 map in order; 10 gives CR_ERROR_UNKNOWN and 99 gives
		 * CR_ERR_HOST_NOT_REACHABLE. Any other code, such as 7, 8 or 9, also ends as
		 * CR_ERROR_UNKNOWN through the start value.
		 */
		public static CredentialServerErorCode GetEnumType(int eCode)
		{
			
			// Pre-setting the unknown value stands in for a default branch, which this switch has
			// none of.
			CredentialServerErorCode enumValue = CredentialServerErorCode.CR_ERROR_UNKNOWN;
			
			// With no default branch, an unmatched code leaves enumValue unchanged.
			switch(eCode) {
					
				case 0:
					enumValue = CredentialServerErorCode.CR_ERROR_SUCCESS;
					break;
					
				case 1:
					enumValue = CredentialServerErorCode.CR_ERROR_NAI_MISSING;
					break;
					
				case 2:
					enumValue = CredentialServerErorCode.CR_ERROR_FAILED_TO_COMMUNICATE_TO_EXTERNAL_SERVICE;
					break;
					
				case 3:
					enumValue = CredentialServerErorCode.CR_ERROR_FAILED_TO_CREATE_ACCOUNT;
					break;
					
				case 4:
					enumValue = CredentialServerErorCode.CR_ERROR_INVALID_AUTEHNTICATION_TYPE;
					break;
					
				case 5:
					enumValue = CredentialServerErorCode.CR_ERROR_INVALID_REQUEST_TYPE;
					break;
					
				case 6:
					enumValue = CredentialServerErorCode.CR_ERROR_FAILED_CRITICAL_COMPONENT;
					break;
					
				// Code 10 yields the same constant as the start value, so this case changes
				// nothing but records the mapping.
				case 10:
					enumValue = CredentialServerErorCode.CR_ERROR_UNKNOWN;
					break;
				
				// 99 is the only code above 10 that maps to a distinct constant.
				case 99:
					enumValue = CredentialServerErorCode.CR_ERR_HOST_NOT_REACHABLE;
					break;
			
			}
			
			return enumValue;
		}
		
		/**
		 * Every constant has a case, so a non-null argument always gets non-empty text; a null
		 * argument throws NullPointerException at the switch.
		 */
		public static String GetDescription(CredentialServerErorCode eCode) {
			
			// Stays empty only if no case matches, which no current constant allows.
			String errordesc = "";
			
			switch(eCode) {
			
				case CR_ERROR_SUCCESS:
					errordesc = "Success";
					break;
					
				case CR_ERROR_NAI_MISSING:
					errordesc = "NAI is missing";
					break;
					
				case CR_ERROR_FAILED_TO_COMMUNICATE_TO_EXTERNAL_SERVICE:
					errordesc = "Failed to communicate with an external service";
					break;
					
				case CR_ERROR_FAILED_TO_CREATE_ACCOUNT:
					errordesc = "Failed to create Account";
					break;
					
				case CR_ERROR_INVALID_AUTEHNTICATION_TYPE:
					errordesc = "No valid authentication type is specified in the request. (No wispr or eap)";
					break;
					
				case CR_ERROR_INVALID_REQUEST_TYPE:
					errordesc = "No valid request type is specified in the request. (No android)";
					break;
					
				case CR_ERROR_FAILED_CRITICAL_COMPONENT:
					errordesc = "Failure of critical component";
					break;
					
				case CR_ERROR_UNKNOWN:
					errordesc = "Unknown error";
					break;
				
				case CR_ERR_HOST_NOT_REACHABLE:
					errordesc = "Client side HTTP error, Server not reachable";
					break;
			
			}
			
			return errordesc;
		}
	};

	/**
	 * Four reasons; the first three map from codes 0 to 2 and the last is the fallback.
	 */
	public static enum LoginFailedErorCode {
		LOGIN_FAILED_REASON_CREDS_EMPTY,
		LOGIN_FAILED_REASON_CREDS_INVALID,
		LOGIN_FAILED_REASON_TRIGGERED_BY_API,
		LOGIN_FAILED_REASON_UNKNOWN;

		/**
		 * Codes 0, 1 and 2 map in order; any other int, for example 3 or -1, gives
		 * LOGIN_FAILED_REASON_UNKNOWN.
		 */
		public static LoginFailedErorCode GetEnumType(int code)
		{
			// The start value acts as the default for codes with no case.
			LoginFailedErorCode enumValue = LoginFailedErorCode.LOGIN_FAILED_REASON_UNKNOWN;

			switch(code) {

				case 0:
					enumValue = LoginFailedErorCode.LOGIN_FAILED_REASON_CREDS_EMPTY;
					break;

				case 1:
					enumValue = LoginFailedErorCode.LOGIN_FAILED_REASON_CREDS_INVALID;
					break;

				case 2:
					enumValue = LoginFailedErorCode.LOGIN_FAILED_REASON_TRIGGERED_BY_API;
					break;

			}

			return enumValue;
		}

		/**
		 * Takes the raw int rather than a constant, first mapping it through GetEnumType, so an
		 * unmapped code reads "Unknown".
		 */
		public static String GetDescription(int code)
		{
			// GetEnumType never returns null, so the switch below cannot throw.
			LoginFailedErorCode eCode = GetEnumType(code);

			// Every constant has a case, so the result is never left empty.
			String errordesc = "";

			switch(eCode) {

				case LOGIN_FAILED_REASON_CREDS_EMPTY:
					errordesc = "No Credentials Available";
					break;

				case LOGIN_FAILED_REASON_CREDS_INVALID:
					errordesc = "Invalid Credentials";
					break;

				case LOGIN_FAILED_REASON_TRIGGERED_BY_API:
					errordesc = "Triggered by API";
					break;

				case LOGIN_FAILED_REASON_UNKNOWN:
					errordesc = "Unknown";
					break;

			}

			return errordesc;
		}
	};

	/**
	 * Credential source types with CR_UNKNOWN first; the trailing comma after the last constant is
	 * allowed in Java.
	 */
	public static enum CredentialType{
		CR_UNKNOWN,
		CR_SPRINT_WISPR,
		CR_SPRINT_PEAP_MSCHAPV2,
		CR_SPRINT_PARTNER_BOINGO,
		CR_NWD_WISPR,
		CR_NWD_WISPR_CONNMO,
		CR_NWD_PEAP_MSCHAPV2,
		CR_POST_WIFI_CREDENTIALS_API,
		CR_NWD_EAP_CONNMO,
		
	};


}
