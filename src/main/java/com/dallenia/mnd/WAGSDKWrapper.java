/*
 * Wraps a messaging SDK so the app can drive a Wi-Fi aggregator through init, probe, login,
 * logout, configuration update, network lookup and shutdown requests. Each request is built as an
 * Intent whose action names the operation and whose extras carry its inputs. Most requests go out
 * through sendMessage, and the result comes back as a separate Intent that the caller passes to
 * HandleWAGResponse, which turns its extras into a WAGResponse. State is shared across calls:
 * mLastAction holds the action of the latest recorded request, mSsid carries the network from
 * Login or HasAggregratorNetwork into Logout, and mInitialized gates every request except Init.
 * mInitialized becomes true only inside HandleWAGResponse, so Init must be sent and its error-free
 * response handled before Probe, Login, Logout, HasAggregratorNetwork, UpdateConfiguration or
 * Shutdown will send anything.
 */
package com.dallenia.mnd;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.common.WagType;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.wagsdk.WAGSDK;
import com.dallenia.wagsdk.errors.WAGError;

import java.util.Iterator;
import java.util.Set;

/**
 * Holds per-instance request state, and WAGResponse is a non-static inner class, so a response
 * object can only be created through an instance of this wrapper, which HandleWAGResponse does.
 */
public class WAGSDKWrapper {
	
	/**
	 * Error codes a response can carry, each tied to the integer the SDK sends under the ERROR
	 * extra. The positive 1000x values are login, config, logout, init and detection errors, the
	 * negative values are engine errors, and 0 means no error. HandleWAGResponse maps a received
	 * integer back to the constant with the same number.
	 */
	public enum WAG_ERROR {
		
		WAG_ERROR_OK														(0),
		WAG_ERROR_LOGIN_PROBE_FAILED								        (10001),
		WAG_ERROR_LOGIN_INVALID_CREDNTIALS								    (10002),
		WAG_ERROR_LOGIN_OTHER												(10003),
		WAG_ERROR_CONFIG_UPDATE									            (10004),
		WAG_ERROR_LOGOUT									                (10005), 
		WAG_ERROR_INIT									                    (10006),
		WAG_ERROR_CONFIG_NO_UPDATES_AVAILABLE							    (10007),
		WAG_ERROR_NETWORK_DETECTION_TIMEOUT									(10008),

		WAG_ERROR_BOINGO_FAILED										        (-1),
		WAG_ERROR_BOINGO_ENGINE_INSTANTIATION_FAILED								(-2),
		WAG_ERROR_BOINGO_EVENT_REGISTRATION_FAILURE								(-3),
		WAG_ERROR_BOINGO_EVENT_HANDLER_ALREADY_EXISTS								(-4),
		WAG_ERROR_BOINGO_EVENT_HANDLER_DOESNT_EXIST								(-5),
		WAG_ERROR_BOINGO_PROBE_CACHE_EXTERNALIZE_FAILED								(-6),
		WAG_ERROR_BOINGO_PROBE_CACHE_INTERNALIZE_FAILED								(-7),
		WAG_ERROR_BOINGO_CHECK_NETWORK_SCRIPT_FAILED								(-8),
		WAG_ERROR_BOINGO_RATINGS_EXTERNALIZED_FAILED								(-9),
		WAG_ERROR_BOINGO_RATINGS_INTERNALIZE_FAILED								        (-10),
		WAG_ERROR_BOINGO_BMS_REQUEST_FAILED								                (-14),
		WAG_ERROR_BOINGO_FREE_EXCLUSIONS_EXTERNALIZE_FAILED								(-15),
		WAG_ERROR_BOINGO_FREE_EXCLUSIONS_INTERNALIZE_FAILED								(-16),
		WAG_ERROR_BOINGO_GET_FREE_EXCLUSIONS_FAILED								        (-17),
		WAG_ERROR_BOINGO_INVALID_CREDENTIALS								            (-18),
		WAG_ERROR_BOINGO_DOWNLOAD_FAILED								                (-19),
		WAG_ERROR_BOINGO_INVALID_CONFIGURATION								            (-20),
		WAG_ERROR_BOINGO_REQUEST_IN_PROGRESS								            (-21),
		WAG_ERROR_BOINGO_DEFAULT_XML_NOT_FOUND								            (-22),
		WAG_ERROR_BOINGO_TIMED_OUT								                        (-23),
		WAG_ERROR_BOINGO_RADIUS_REJECT								                    (-24),
		WAG_ERROR_BOINGO_SCRIPT_FATAL								                    (-25),
		WAG_ERROR_BOINGO_NETWORK_NOT_FOUND								                (-26),
		WAG_ERROR_BOINGO_ADAPTER_NOT_CONNECTED								            (-27),
		WAG_ERROR_BOINGO_NETWORK_NOT_CONNECTED								            (-28),
		WAG_ERROR_BOINGO_ADAPTER_ASSOCIATION								            (-29),
		WAG_ERROR_BOINGO_OPERATION_CANCELED								                (-30),
		WAG_ERROR_BOINGO_OPERATION_FAILED								                (-31),
		WAG_ERROR_BOINGO_PROBE_FAILED								                    (-32),
		WAG_ERROR_BOINGO_NETWORK_DYNAMICALLY_EXCLUDED								    (-33),
		WAG_ERROR_BOINGO_TIMESTAMP_READ_FAILED								        (-34),
		WAG_ERROR_BOINGO_TIMESTAMP_WRITE_FAILED								            (-35),
		WAG_ERROR_BOINGO_PRE_BMS_RESPONSE								                (-36),
		WAG_ERROR_BOINGO_FAILURE_BMS_REQUEST_FAILED								        (-37),
		WAG_ERROR_BOINGO_CAPTCHA_REQUIRED								                (-38),
		WAG_ERROR_BOINGO_PRE_BMS_REQUEST_FAILED								            (-39),
		WAG_ERROR_BOINGO_GET_OFFLINE_CONTENT_FAILED								        (-40),
		WAG_ERROR_BOINGO_READ_DATA_FROM_FILE_FAILED								        (-41),
		WAG_ERROR_BOINGO_WRITE_DATA_TO_FILE_FAILED								        (-42),
		WAG_ERROR_BOINGO_VPN_NOT_CONNECTED								                (-43),
		WAG_ERROR_BOINGO_CREDENTIALS_STORAGE_ERROR								        (-44),
		WAG_ERROR_BOINGO_VPNCERT_NOT_INSTALLED								            (-45),
		WAG_ERROR_BOINGO_EXTERNAL_STORAGE_ERROR								            (-46),
		WAG_ERROR_BOINGO_USER_INPUT_REQUIRED								            (-47),
		WAG_ERROR_BOINGO_NO_SIGNALS_TRIED								                (-48),
		WAG_ERROR_BOINGO_ENGINE_SHUTDOWN_FAILED								            (-49),
		WAG_ERROR_BOINGO_OPERATION_PERMISSION_DENIED								    (-50);

		 
		/**
		 * The integer exchanged with the SDK; getNumericType returns it unchanged, so for example
		 * WAG_ERROR_LOGIN_OTHER gives 10003.
		 */
		private int type;
		 
		private WAG_ERROR(int ntype){
		  this.type = ntype;
		}
		 
		public int getNumericType(){ return this.type; }
	}
	
	/**
	 * Result of decoding one response Intent. Fields keep their defaults unless the matching extra
	 * is present, so a response with no ERROR key reads as WAG_ERROR_OK, and one with no RESPONSE
	 * key reads as m_Result false.
	 */
	public class WAGResponse
	{
		public WagType m_WagType = WagType.WAG_TYPE_BOINGO;
		public boolean m_Result = false;
		public WAG_ERROR m_ErrorCode = WAG_ERROR.WAG_ERROR_OK;
		
		public String m_ErrorMessage = "";

		/**
		 * Package-private, and as an inner class it needs an enclosing wrapper, so outside code
		 * gets instances from HandleWAGResponse.
		 */
		WAGResponse() {}
	}
	
    private static final String LOGTAG = "MNDLOG_JAVA_WAG_SDK";
    
    //Constants
    private final static int BOINGO_SDK = 0;
    /**
     * Value sent as the SDK_TYPE extra; the constructor picks 1 when the app flavor belongs to the
     * family it checks, otherwise 0.
     */
    private final static int BOINGO_SDK_SPRINT = 1;

    private Context mAppContext;
    private WAG_ERROR mLastError ;
    /**
     * Action string of the latest request built by Init, Probe, Login, Logout,
     * HasAggregratorNetwork or UpdateConfiguration. HandleWAGResponse compares each response
     * against it. Shutdown does not set it.
     */
    private String mLastAction;
    /**
     * SSID remembered by Login and HasAggregratorNetwork and reused by Logout, which takes no SSID
     * argument of its own.
     */
    private String mSsid;
    private boolean mDebugMode = false;
	
    private int m_BoingoSdkType = BOINGO_SDK;
    /**
     * Lock used for the writes to mInitialized and for the read in BoingoInitialised. It is
     * created in the constructor, so it is non-null for the whole life of the instance.
     */
    private final Object syncObject;
    /**
     * Set true only when HandleWAGResponse sees an ACTION_INIT response with no error code. It is
     * cleared by a successfully sent Shutdown, by an ACTION_SHUTDOWN response, or by an
     * ACTION_INIT response that carries an error.
     */
    private boolean mInitialized = false;
    
    /**
     * Reads the flag under the same lock the response handler holds when writing it, so a caller
     * on another thread sees the latest written value.
     */
    public boolean BoingoInitialised(){
    	synchronized(syncObject){
    		return mInitialized;
    	}
    }
	
	/**
	 * Stores the context without checking it. A null context is accepted here, but it makes every
	 * request method log an error and return false. The flag starts false, so Init and its
	 * response must come before any other request.
	 */
	public WAGSDKWrapper(Context appContext, boolean DebugMode)
	{
		mAppContext = appContext;
		mLastError = WAG_ERROR.WAG_ERROR_OK;
		syncObject = new Object();
		mInitialized = false;
		mDebugMode = DebugMode;
		//Check if the sprint-flavor of NWD was launched.
		if (SMSIMNDApplication.getFlavor().isFlavorOfSprintFamily() == true) {
			m_BoingoSdkType = BOINGO_SDK_SPRINT;
		}
		else {
			m_BoingoSdkType = BOINGO_SDK;
		}
	}
	
	/**
	 * Returns the stored error, which the constructor sets to OK; per-response errors are
	 * delivered in WAGResponse.m_ErrorCode instead.
	 */
	public WAG_ERROR GetlastError()
	{
		return mLastError;
	}
	
	/**
	 * Null until one of the request methods that records an action has run.
	 */
	public String GetLastAction()
	{
		return mLastAction;
	}
	
	/**
	 * Sends the init request and returns sendMessage's result. It does not check mInitialized, so
	 * it can be sent again at any time, and it never sets the flag itself. The flag becomes true
	 * only when the ACTION_INIT response reaches HandleWAGResponse with no error code.
	 */
	public boolean Init(WagType aggType)
	{
	    MNDLog.i(LOGTAG,"[Boingo_JIT_Tracking] Init");
	    boolean bRetVal = false;
		
		if (mAppContext == null)
		{
			MNDLog.e(LOGTAG, "App Context is NULL!");
			return bRetVal;
		}
		
		// A WagType other than the two handled ones yields an empty string, which fails the equals
		// check below, so SDK_TYPE is then left out.
		String agrStr = GetAggregatorType(aggType);		
		mLastAction = "com.dallenia.wagsdk.ACTION_INIT";
		
		Intent intent = new Intent(mLastAction);
		intent.putExtra("com.dallenia.key.AGGREGATOR_TYPE", agrStr);
		intent.putExtra("com.dallenia.key.DEBUG_MODE", mDebugMode);
		
		// SDK_TYPE is attached only when the string matches the one that both handled WagType
		// values map to, so every handled type gets it.
		if (agrStr.equals("com.dallenia.aggregator.BOINGO"))
		{
			intent.putExtra("com.dallenia.key.SDK_TYPE", m_BoingoSdkType);
		}
		
		bRetVal = WAGSDK.getInstance(mAppContext).sendMessage(intent);
		return bRetVal;
	}
	
	/**
	 * Unlike the other requests, Shutdown does not update mLastAction, so its later
	 * ACTION_SHUTDOWN response is compared against whichever request was recorded before it.
	 */
	public boolean Shutdown(WagType aggType)
	{
	    boolean bRetVal = false;
	    MNDLog.i(LOGTAG,"[Boingo_JIT_Tracking] Shutdown");
	    
        if (mAppContext == null)
        {
	        MNDLog.e(LOGTAG, "[Boingo_JIT_Tracking] App Context is NULL!");
            return bRetVal;
        }
	    
        
	    if (mInitialized == false){
	        MNDLog.e(LOGTAG, "[Boingo_JIT_Tracking] WAG is not initialised");
	        return bRetVal;
	    }
	    
	    MNDLog.e(LOGTAG, "[Boingo_JIT_Tracking] Executing Wag-shutdown for Wagtype:" + aggType);
	    
	    Intent intent = new Intent("com.dallenia.wagsdk.ACTION_SHUTDOWN");
	    intent.putExtra("com.dallenia.key.AGGREGATOR_TYPE", GetAggregatorType(aggType));
	     
	    bRetVal = WAGSDK.getInstance(mAppContext).sendMessage(intent);
	    // The flag is cleared as soon as the send succeeds, without waiting for the response, so
	    // later requests return false at once. HandleWAGResponse clears it again when the
	    // ACTION_SHUTDOWN response arrives.
	    if (bRetVal == true)
	    {
	        synchronized(syncObject){
	            MNDLog.e(LOGTAG, "[Boingo_JIT_Tracking] Reset mInitialized to false.  WAG is now not initialised for NWD");
	            mInitialized = false;
	        }
	    }
	    	    
	    return bRetVal;
	}
		
	/**
	 * The aggregator string is computed before the context check, so a null aggType throws
	 * NullPointerException from the enum switch even when the context is null.
	 */
	public boolean Probe(String SSID, String BSSID, WagType aggType)
	{
		MNDLog.i(LOGTAG,"Probe");
		boolean bRetVal = false;
		String agrStr = GetAggregatorType(aggType);
				
		if (mAppContext == null)
		{
			MNDLog.e(LOGTAG, "App Context is NULL!");
			return bRetVal;
		}
				
		if (mInitialized == false)
        {
            MNDLog.e(LOGTAG, "WAG is not initialised");
            return bRetVal;
        }
		
		MNDLog.e(LOGTAG,"Executing Wag-Probe for ssid: " + SSID + " bssid: " + BSSID  + " Wagtype:" + aggType);
		
		mLastAction = "com.dallenia.wagsdk.ACTION_PROBE";
		Intent intent = new Intent(mLastAction);
		intent.putExtra("com.dallenia.key.AGGREGATOR_TYPE", agrStr);
		intent.putExtra("com.dallenia.key.SSID", SSID);
		intent.putExtra("com.dallenia.key.BSSID", BSSID);
		if (agrStr.equals("com.dallenia.aggregator.BOINGO"))
		{
			intent.putExtra("com.dallenia.key.SDK_TYPE", m_BoingoSdkType);
		}
		
		
		bRetVal = WAGSDK.getInstance(mAppContext).sendMessage(intent);
		

		return bRetVal;
	}
	
	/**
	 * PID arrives as bytes and is converted with UtilityFuncs.getString before it is added as a
	 * string extra. A null PID leaves the PID extra out entirely rather than sending null.
	 */
	public boolean Login(String SSID, String BSSID, String UID, byte[] PID, WagType aggType)
	{
		MNDLog.i(LOGTAG,"Login");
		boolean bRetVal = false;
		
		
		if (mAppContext == null)
		{
			MNDLog.e(LOGTAG, "App Context is NULL!");
			return bRetVal;
		}
		
		
		if (mInitialized == false)
        {
            MNDLog.e(LOGTAG, "WAG is not initialised");
            return bRetVal;
        }
		
		MNDLog.e(LOGTAG,"Executing Wag-Login for ssid: " + SSID + " bssid: " + BSSID + " Wagtype:" + aggType);
		
		final String agrStr = GetAggregatorType(aggType);
		// Recorded before the send and regardless of its result, so a later Logout targets this
		// SSID even if this login was never sent.
		mSsid = SSID;
		
		mLastAction = "com.dallenia.wagsdk.ACTION_LOGIN";
		Intent intent = new Intent(mLastAction);
        intent.putExtra("com.dallenia.key.AGGREGATOR_TYPE", agrStr);
		intent.putExtra("com.dallenia.key.SSID", SSID);
		intent.putExtra("com.dallenia.key.BSSID", BSSID);
		intent.putExtra("com.dallenia.key.UID", UID);
		if (PID != null) {
			intent.putExtra("com.dallenia.key.PID", UtilityFuncs.getString(PID));
		}
		if (agrStr.equals("com.dallenia.aggregator.BOINGO"))
		{
			intent.putExtra("com.dallenia.key.SDK_TYPE", m_BoingoSdkType);
		}
		
		bRetVal = WAGSDK.getInstance(mAppContext).sendMessage(intent);
		
		return bRetVal;
	}
	
	/**
	 * Sends logout for the SSID stored by the latest Login or HasAggregratorNetwork call. If
	 * neither has run, the SSID extra is null.
	 */
	public boolean Logout(WagType aggType)
	{
	    MNDLog.i(LOGTAG,"Logout Start");
	    boolean bRetVal = false;
        
	    
	    if (mAppContext == null)
	    {
	        MNDLog.e(LOGTAG, "App Context is NULL!");
	        return bRetVal;
	    }
	    
	    if (mInitialized == false)
        {
            MNDLog.e(LOGTAG, "WAG is not initialised");
            return bRetVal;
        }
	    

	    String agrStr = GetAggregatorType(aggType);
	    
        mLastAction = "com.dallenia.wagsdk.ACTION_LOGOUT";
        Intent intent = new Intent(mLastAction);
        intent.putExtra("com.dallenia.key.AGGREGATOR_TYPE", agrStr);
        intent.putExtra("com.dallenia.key.SSID", mSsid);
        
        
        MNDLog.i(LOGTAG, "Logout Intent Parameters: aggregatorType=" + agrStr+", mSsid="+mSsid);
        
        if (agrStr.equals("com.dallenia.aggregator.BOINGO"))
        {
            intent.putExtra("com.dallenia.key.SDK_TYPE", m_BoingoSdkType);
        }
        
        MNDLog.i(LOGTAG, "Logout End: Sending logout command to the Boingo SDK");
        bRetVal = WAGSDK.getInstance(mAppContext).sendMessage(intent);
        
        
        return bRetVal;
	}

	/**
	 * Unlike the other requests, this one is answered synchronously through doAction, so the
	 * result is returned directly and does not pass through HandleWAGResponse. It returns true
	 * only for a non-null WAGError whose isError is false. A null result, an error result, a null
	 * context or an uninitialised wrapper all return false, and callers cannot tell these apart.
	 */
	public boolean HasAggregratorNetwork(String SSID, WagType aggType) {
		boolean bRetVal = false;
		
		MNDLog.i(LOGTAG,"HasAggregratorNetwork, SSID:" + SSID + " wagType:" + aggType);
		
		if (mAppContext == null)
		{
			MNDLog.e(LOGTAG, "App Context is NULL!");
			return bRetVal;
		}
		
		
		if (mInitialized == false)
        {
            MNDLog.e(LOGTAG, "WAG is not initialised");
            return bRetVal;
        }
		
		String agrStr = GetAggregatorType(aggType);
		
		// Overwrites the SSID that Logout will use even though this is only a lookup, so a later
		// Logout sends whichever SSID was given to Login or to this method most recently.
		mSsid = SSID;
		
        mLastAction = "com.dallenia.wagsdk.ACTION_HAS_NETWORK";
        
        Intent intent = new Intent(mLastAction);
        intent.putExtra("com.dallenia.key.AGGREGATOR_TYPE", agrStr);
        intent.putExtra("com.dallenia.key.SSID", SSID);
        if (agrStr.equals("com.dallenia.aggregator.BOINGO"))
        {
            intent.putExtra("com.dallenia.key.SDK_TYPE", m_BoingoSdkType);
        }
        
        // doAction returns a WAGError directly, so the SDK's answer is available before this
        // method returns.
        WAGError wag_err = WAGSDK.getInstance(mAppContext).doAction(intent);
        MNDLog.i(LOGTAG, "HasAggregratorNetwork - SSID = " + SSID + " WAGSDK.getInstance(mAppContext).doAction(intent)");
        if (wag_err != null)
        {
        	// No error means the aggregator supports this SSID
        	if(wag_err.isError())
        	{
        		MNDLog.e(LOGTAG, "HasAggregratorNetwork: doAction() failed. for SSID:" + SSID + "Error:" + wag_err.getErrorCode());
        	}
        	else {
        		MNDLog.e(LOGTAG, "HasAggregratorNetwork: doAction() . returning TRUE");
        		bRetVal = true;
        	}
        }
        else
        {
            MNDLog.e(LOGTAG, "HasAggregratorNetwork: doAction() failed. Error: wag_err is NULL");
        }
				
		return bRetVal;
	}
	
	/**
	 * Unlike Login, PID is already a String here and is added as it is, null included.
	 */
	public boolean UpdateConfiguration(String UID, String PID, WagType aggType)
	{
		MNDLog.i(LOGTAG,"UpdateConfiguration()");
		boolean bRetVal = false;
		
		
		if (mAppContext == null)
		{
			MNDLog.e(LOGTAG, "App Context is NULL!");
			return bRetVal;
		}
		
		
        if (mInitialized == false)
        {
            MNDLog.e(LOGTAG, "WAG is not initialised");
            return bRetVal;
        }
		
        
		String agrStr = GetAggregatorType(aggType);
        
		mLastAction = "com.dallenia.wagsdk.ACTION_UPDATE_CONFIG";
        Intent intent = new Intent(mLastAction);
        intent.putExtra("com.dallenia.key.AGGREGATOR_TYPE", agrStr);
        intent.putExtra("com.dallenia.key.UID", UID);
        intent.putExtra("com.dallenia.key.PID", PID);
        if (agrStr.equals("com.dallenia.aggregator.BOINGO"))
        {
            intent.putExtra("com.dallenia.key.SDK_TYPE", m_BoingoSdkType);
        }
        
		bRetVal = WAGSDK.getInstance(mAppContext).sendMessage(intent);
		
		return bRetVal;
	}
	
	
	/**
	 * Decodes a response Intent into a new WAGResponse and updates mInitialized for init and
	 * shutdown responses. mLastAction must already be set by a request, and the Intent must carry
	 * an action and extras, because all three are dereferenced without checks.
	 */
	public WAGResponse HandleWAGResponse(Intent wagIntent)
	{
		MNDLog.i(LOGTAG, "HandleWAGResponse for " + wagIntent.getAction() );
		String action = wagIntent.getAction();
		Bundle extras = wagIntent.getExtras();
		Set<String> keys = extras.keySet(); 
		Iterator<String> iter = keys.iterator();
		Boolean requestSuccess = false;
		
		WAGResponse resp = new WAGResponse();
		
		// A mismatch is only logged; the response is still decoded and applied, so an out-of-order
		// ACTION_INIT response still sets the flag.
		if(!mLastAction.equals(action))
		{
			MNDLog.w(LOGTAG, "Last action differs from current response! Last action: "+ mLastAction +", response action:"+ action);
		}
		
		// Keys are visited in the bundle's own order, unrecognised keys are ignored, and each
		// recognised key sets exactly one field of resp.
		while (iter.hasNext())
		{
			String key = iter.next();
			if (key.equals("com.dallenia.key.AGGREGATOR_TYPE"))
			{
				// The string overload returns the same default WagType for every input, so this
				// field always ends up as the type resp already starts with.
				resp.m_WagType = GetAggregatorType(extras.getString(key));
				MNDLog.i(LOGTAG, key+": "+extras.getString(key));
			}
            else if (key.equals("com.dallenia.key.ERROR"))
            {
            	MNDLog.i(LOGTAG, key+": "+extras.getInt(key));
            	// Bundle.getInt returns 0 when the value is not an int, and the default case maps
            	// 0 to OK. For example, an ERROR value of -18 selects the constant whose
            	// getNumericType is -18, and 10008 selects WAG_ERROR_NETWORK_DETECTION_TIMEOUT.
            	switch(extras.getInt(key))
            	{
                case -50: resp.m_ErrorCode =  WAG_ERROR.WAG_ERROR_BOINGO_OPERATION_PERMISSION_DENIED; break;
            	case -1: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_FAILED;  break;
            	case -2: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_ENGINE_INSTANTIATION_FAILED;  break;
            	case -3: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_EVENT_REGISTRATION_FAILURE;  break;
            	case -4: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_EVENT_HANDLER_ALREADY_EXISTS;  break;
            	case -5: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_EVENT_HANDLER_DOESNT_EXIST;  break;
            	case -6: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_PROBE_CACHE_EXTERNALIZE_FAILED;  break;
            	case -7: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_PROBE_CACHE_INTERNALIZE_FAILED;  break;
            	case -8: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_CHECK_NETWORK_SCRIPT_FAILED;  break;
            	case -9 : resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_RATINGS_EXTERNALIZED_FAILED ;  break;
            	case -10: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_RATINGS_INTERNALIZE_FAILED;  break;
            	case -14: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_BMS_REQUEST_FAILED;  break;
            	case -15: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_FREE_EXCLUSIONS_EXTERNALIZE_FAILED;  break;
            	case -16: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_FREE_EXCLUSIONS_INTERNALIZE_FAILED;  break;
            	case -17: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_GET_FREE_EXCLUSIONS_FAILED;  break;
            	case -18: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_INVALID_CREDENTIALS;  break;
            	case -19: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_DOWNLOAD_FAILED;  break;
            	case -20: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_INVALID_CONFIGURATION;  break;
            	case -21: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_REQUEST_IN_PROGRESS;  break;
            	case -22: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_DEFAULT_XML_NOT_FOUND;  break;
            	case -23: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_TIMED_OUT;  break;
            	case -24: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_RADIUS_REJECT;  break;
            	case -25: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_SCRIPT_FATAL;  break;
            	case -26: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_NETWORK_NOT_FOUND;  break;
            	case -27: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_ADAPTER_NOT_CONNECTED;  break;
            	case -28: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_NETWORK_NOT_CONNECTED;  break;
            	case -29: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_ADAPTER_ASSOCIATION;  break;
            	case -30: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_OPERATION_CANCELED;  break;
            	case -31: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_OPERATION_FAILED;  break;
            	case -32: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_PROBE_FAILED;  break;
            	case -33: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_NETWORK_DYNAMICALLY_EXCLUDED;  break;
            	case -34: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_TIMESTAMP_READ_FAILED;  break;
            	case -35: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_TIMESTAMP_WRITE_FAILED;  break;
            	case -36: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_PRE_BMS_RESPONSE;  break;
            	case -37: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_FAILURE_BMS_REQUEST_FAILED;  break;
            	case -38: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_CAPTCHA_REQUIRED;  break;
            	case -39: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_PRE_BMS_REQUEST_FAILED;  break;
            	case -40: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_GET_OFFLINE_CONTENT_FAILED;  break;
            	case -41: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_READ_DATA_FROM_FILE_FAILED;  break;
            	case -42: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_WRITE_DATA_TO_FILE_FAILED;  break;
            	case -43: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_VPN_NOT_CONNECTED;  break;
            	case -44: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_CREDENTIALS_STORAGE_ERROR;  break;
            	case -45: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_VPNCERT_NOT_INSTALLED;  break;
            	case -46: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_EXTERNAL_STORAGE_ERROR;  break;
            	case -47: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_USER_INPUT_REQUIRED;  break;
            	case -48: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_NO_SIGNALS_TRIED;  break;
            	case -49: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_BOINGO_ENGINE_SHUTDOWN_FAILED;  break;
                case 10001: resp.m_ErrorCode =  WAG_ERROR.WAG_ERROR_LOGIN_PROBE_FAILED; break;
                case 10002: resp.m_ErrorCode =  WAG_ERROR.WAG_ERROR_LOGIN_INVALID_CREDNTIALS; break;
                case 10003: resp.m_ErrorCode =  WAG_ERROR.WAG_ERROR_LOGIN_OTHER; break;
                case 10004: resp.m_ErrorCode =  WAG_ERROR.WAG_ERROR_CONFIG_UPDATE; break;
                case 10005: resp.m_ErrorCode =  WAG_ERROR.WAG_ERROR_LOGOUT; break;
                case 10006: resp.m_ErrorCode =  WAG_ERROR.WAG_ERROR_INIT; break;
                case 10007: resp.m_ErrorCode =  WAG_ERROR.WAG_ERROR_CONFIG_NO_UPDATES_AVAILABLE; break;
                case 10008: resp.m_ErrorCode = WAG_ERROR.WAG_ERROR_NETWORK_DETECTION_TIMEOUT;break;
                // Any code without a case, such as -11, -12 and -13 or a positive value outside
                // 10001 to 10008, is treated as no error. For an ACTION_INIT response that means
                // mInitialized is set true.
                default: resp.m_ErrorCode =  WAG_ERROR.WAG_ERROR_OK; break;
            	}
			}
			else if (key.equals("com.dallenia.key.RESPONSE"))
			{
				// getBoolean gives false when the value is not a boolean, so m_Result stays false
				// in that case as well.
				Boolean response = extras.getBoolean(key);
				resp.m_Result = response;
				MNDLog.i(LOGTAG, key+": "+response);
			}
		}
		
		
	    // Only the error code decides the init outcome and m_Result is not consulted, so an init
	    // response with RESPONSE false but no error code still marks the wrapper initialised.
	    if (action.compareTo("com.dallenia.wagsdk.ACTION_INIT") == 0)
	    {       
	        synchronized(syncObject){

	            if (resp.m_ErrorCode == WAG_ERROR.WAG_ERROR_OK){
	                mInitialized = true;
	                MNDLog.i(LOGTAG,"[Boingo_JIT_Tracking] WAGConstants.WAGActions.ACTION_INIT mInitialized set to : " + mInitialized);
	            } else {
	                mInitialized = false;
	            }

	        }
	    }
        
        // The flag is cleared whatever the error code, so even a failed shutdown response blocks
        // further requests until Init is sent and answered again.
        if (action.compareTo("com.dallenia.wagsdk.ACTION_SHUTDOWN") == 0)
        {
            synchronized(syncObject){
                mInitialized = false;                    
                    MNDLog.i(LOGTAG,"[Boingo_JIT_Tracking] WAGConstants.WAGActions.ACTION_SHUTDOWN mInitialized set to : " + mInitialized);
            }
        }
				
		return resp;
		
	}

	/**
	 * Returns the same default WagType for every input. The case-insensitive comparison throws
	 * NullPointerException if aggType is null.
	 */
	private WagType GetAggregatorType(String aggType)
	{
		WagType retVal = WagType.WAG_TYPE_BOINGO;

		if (aggType.equalsIgnoreCase("com.dallenia.aggregator.BOINGO"))
		{
			retVal = WagType.WAG_TYPE_BOINGO;
		}

		return retVal;		
	}
	
	/**
	 * Maps both handled WagType values to one aggregator string, so the SDK cannot tell them apart
	 * by this extra. Any other value becomes an empty string, and a null value throws
	 * NullPointerException from the enum switch.
	 */
	private String GetAggregatorType(WagType aggType)
	{
		String retVal;
		
		switch(aggType)
		{
		case WAG_TYPE_BOINGO: 			retVal = "com.dallenia.aggregator.BOINGO"; break;
		case WAG_TYPE_BOINGO_SPRINT: 	retVal = "com.dallenia.aggregator.BOINGO"; break;
		default: retVal = ""; break;
		}
		
			
		return retVal;
	}
}
