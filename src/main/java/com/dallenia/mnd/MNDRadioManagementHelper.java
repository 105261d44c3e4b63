/*
 * Reads and switches the radio of one connectivity engine (WiFi, WiMAX or mobile data), chosen by
 * the engine type string given to Initialize. It also holds the time-of-day, cell-ID and
 * suspension policy that decides whether radio enforcement may start. GetExactRadioState
 * dispatches to a per-radio reader and GetRadioState folds that result into a boolean;
 * SetRadioState dispatches the same way to a per-radio setter. WiMAX and mobile-data access go
 * through reflection on system service objects, and the mobile-data reader falls back to
 * TelephonyManager data state once reflection fails. Initialize must run before
 * SetRadioManagementParameters, which fills the policy fields that the ToD, cell-ID and suspension
 * checks then read.
 */
package com.dallenia.mnd;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.TimeFormatException;

import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.ISEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MNDRadioManagementHelper implements IMNDRadioManager 
{ 		
    /**
     * Normalised states returned by the WiMAX and WWAN readers. GetRadioState reports true only
     * for 1 and logs any value other than 0 or 1 as intermediate.
     */
    private static final int STATE_DISABLED     = 0;
    private static final int STATE_ENABLED      = 1;
    private static final int STATE_INTERMEDIATE = 2;
    
    /**
     * Service name passed to getSystemService to get the WiMAX manager object. That object's raw
     * states 1 and 3 are mapped by getWimaxState to STATE_DISABLED and STATE_ENABLED, and any
     * other raw value to STATE_INTERMEDIATE.
     */
    private static final String CONTEXT_WIMAX_SERVICE = "wimax"; 
    private static final int WIMAX_STATE_DISABLED = 1;
    private static final int WIMAX_STATE_ENABLED = 3;
    
    private MNDService m_service;
	/**
	 * Compared case-sensitively with "WIFI", "WIMAX", "WWAN" or "MOBILE", and also appended to
	 * every log tag. While it is null (before Initialize) the Is* checks throw; once it is ""
	 * after a reset, they match nothing.
	 */
	private String m_ConnectivityEngineTypeDesc;	
	
	protected Boolean m_bConnectedUsingEnforcementPolicyCheck=false;
	protected Boolean m_bAutoAPCheck=false;
	
	private Boolean m_bEnforceRadio=false;
	private Time m_sEnforceRadio_StartTime=new Time();
	private Time m_sEnforceRadio_StopTime=new Time();
	/**
	 * Read from the "WifiSuspendDurarion" preference and compared with the current epoch
	 * milliseconds in IsSuspended, so it acts as a suspend-until time; 0 means not suspended.
	 */
	private long m_lEnforceRadio_SuspendDuration=0;
	/**
	 * Held in milliseconds: the event supplies seconds and SetRadioManagementParameters multiplies
	 * by 1000.
	 */
	private int m_iEnforceRadio_PollingFrequency=0;
	private int m_iEnforceRadio_ProbeDuration=0;
	private Boolean m_bEnforceRadio_RestrictToCellIDList=false;
	/**
	 * Matched as the substring ",<id>,", so every ID needs a comma on both sides. For example
	 * ",101,205," matches cell 205 but "101,205" does not.
	 */
	private String m_sEnforceRadio_CellIDList="";
	private int m_nCellID=-1;
	/**
	 * Set only by Initialize; SetRadioManagementParameters ignores its event until this is true.
	 */
	private Boolean m_bInitializedWithServiceBinding=false;
    /**
     * Static, so once any instance finds the reflective mobile-data getter unusable, every
     * instance in the process reads WWAN state through TelephonyManager from then on. Nothing here
     * sets it back to false.
     */
    private static boolean isGetWwanDataStatusViaTM = false;
	
	/**
	 * Stores the service and engine type for later calls and always returns true.
	 */
	@Override
	public Boolean Initialize(MNDService service, String sEngineType)
	{
		m_service=service;
		m_ConnectivityEngineTypeDesc=sEngineType;
		m_bInitializedWithServiceBinding=true;
        return true;
	}
	
	private boolean IsWWAN()
	{
		return(m_ConnectivityEngineTypeDesc.contentEquals("WWAN"));
	}
	
	private boolean IsWiMax()
	{
		return(m_ConnectivityEngineTypeDesc.contentEquals("WIMAX"));
	}
	
	private boolean IsWiFi()
	{
		return(m_ConnectivityEngineTypeDesc.contentEquals("WIFI"));
	}

	/**
	 * Returns true for WiFi or WiMAX whenever the engine type matches, whatever the setter
	 * achieved; only WWAN returns the setter's real outcome. An engine type that matches nothing,
	 * including "MOBILE", returns false.
	 */
	@Override
	public Boolean SetRadioState(Boolean bValForEnableDisable) 
	{
		Boolean bRetVal=false;
		if(IsWiMax())
		{
            bRetVal = true;
			SetRadioEnabledForWiMax(bValForEnableDisable);
		}
		
        if (IsWiFi())
        {
            bRetVal = true;
            SetRadioEnabledForWiFi(bValForEnableDisable); 
        }
        
        if (IsWWAN())
        {
            bRetVal = SetRadioEnabledForWWAN(bValForEnableDisable);
        }
		return bRetVal;
	}



	/**
	 * Returns -1 when the engine type matches no reader, which includes "MOBILE". For WiFi the
	 * value is WifiManager's raw state rather than the normalised constants above.
	 */
	@Override
	public int GetExactRadioState() {
		int State = -1;

		if(IsWiMax()){
			State = getWimaxState(this.m_service);
		}

		if(IsWiFi()){
			State = getWiFiState();
		}

		if(IsWWAN()){
			State = getWWANState();
		}

		return State;
	}

	/**
	 * Maps 0 to false and 1 to true; any other value, including -1, stays false after an
	 * intermediate-state log line.
	 */
	@Override
	public Boolean GetRadioState() 
	{
        Boolean bRadioEnabled = false;
		int State = GetExactRadioState();
		if(State == STATE_DISABLED) {
            bRadioEnabled = false;
        } else if(State == STATE_ENABLED){
            bRadioEnabled = true;
        } else {
			MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "TRACKRADIO: Intermediate RadioState = " + State);
        }
        MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "TRACKRADIO: RadioState = " + bRadioEnabled);
		return bRadioEnabled;
	}

	
	/**
	 * Looks up NetworkInfo by engine type and counts only the CONNECTED state, so CONNECTING or
	 * DISCONNECTED give false. Mobile data is selected by "MOBILE" here, not "WWAN", so a WWAN
	 * engine gets no NetworkInfo and returns false.
	 */
	public Boolean IsConnected()
	{
		Boolean bConnected=false;
		NetworkInfo ni=null;
	    if(IsWiFi())
	    	ni=UtilityFuncs.GetNetworkInfo(m_service, ConnectivityManager.TYPE_WIFI);
        
	    if(m_ConnectivityEngineTypeDesc.contentEquals("MOBILE"))
	    	ni=UtilityFuncs.GetNetworkInfo(m_service, ConnectivityManager.TYPE_MOBILE);
        
	    if(IsWiMax())
			ni=UtilityFuncs.GetNetworkInfo(m_service, ConnectivityManager.TYPE_WIMAX);
	    
	    if (ni == null) {
			MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "TRACKRADIO: Radio Management: Failed to get NetworkInfo");
			bConnected=false;
		} else {
			NetworkInfo.State currentstate = ni.getState();
		    if (currentstate == NetworkInfo.State.CONNECTED) {
		    	bConnected=true;
		    }			
		}
	    return bConnected;
	}
	
		
    /**
     * Reads the phone's data state through UtilityFuncs.GetPhoneState by method name. Disconnected
     * or suspended map to STATE_DISABLED, connecting or connected to STATE_ENABLED, and
     * DATA_UNKNOWN or any other value to -1.
     */
    public int getWWANStateFromTM() {
        int State = -1;
        int dataState = UtilityFuncs.GetPhoneState(m_service.getApplicationContext(), "getDataState");
        switch(dataState) {
            case TelephonyManager.DATA_DISCONNECTED:
            case TelephonyManager.DATA_SUSPENDED:
                State = STATE_DISABLED;
            break;
            case TelephonyManager.DATA_CONNECTING:
            case TelephonyManager.DATA_CONNECTED:
                State = STATE_ENABLED;
            break;
            default:
            case TelephonyManager.DATA_UNKNOWN:
            break;
        }
        return State;
    }

	/**
	 * Unless the static flag already says otherwise, it calls ConnectivityManager's
	 * getMobileDataEnabled by reflection on UtilityFuncs.mCM after InitializeCM has prepared it. A
	 * failure at any step sets the static flag, and this same call then answers from
	 * TelephonyManager at the end.
	 */
	public int getWWANState(){
        int current = STATE_DISABLED;

        if(isGetWwanDataStatusViaTM) {
            current = getWWANStateFromTM();
        } else {
            Boolean bRetVal = false;
            UtilityFuncs.InitializeCM(m_service);

            m_service.getSystemService(Context.CONNECTIVITY_SERVICE);
            Class cmClass = null;
            try {
                cmClass = Class.forName(UtilityFuncs.mCM.getClass().getName());
            } catch (ClassNotFoundException e) {
                MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "MNDRadioMgmntHelper:GetMobileDataStatus" + MNDLog.GetExceptionMessage(e));
            }

            Method mobileDataMethod = null;
            try {
                MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "MNDRadioMgmntHelper:GetMobileDataStatus Executing getMobileDataEnabled ");
                mobileDataMethod = cmClass.getDeclaredMethod("getMobileDataEnabled");
            } catch (SecurityException e) {
                MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "MNDRadioMgmntHelper:GetMobileDataStatus (0) " + MNDLog.GetExceptionMessage(e));
            } catch (NoSuchMethodException e) {
                MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "MNDRadioMgmntHelper:GetMobileDataStatus (1) " + MNDLog.GetExceptionMessage(e));
            }
            
            // A missing getter switches this call and all later calls in the process to the
            // TelephonyManager path.
            if(mobileDataMethod == null)
                isGetWwanDataStatusViaTM = true;
            else {
                Object mobileDataEnabled = null;
                mobileDataMethod.setAccessible(true);
                try {
                    mobileDataEnabled = mobileDataMethod.invoke(UtilityFuncs.mCM);
                } catch (IllegalArgumentException e) {
                    MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "MNDRadioMgmntHelper:GetMobileDataStatus (2) " + MNDLog.GetExceptionMessage(e));
                } catch (IllegalAccessException e) {
                    MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "MNDRadioMgmntHelper:GetMobileDataStatus (3) " + MNDLog.GetExceptionMessage(e));
                } catch (InvocationTargetException e) {
                    MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "MNDRadioMgmntHelper:GetMobileDataStatus (4) " + MNDLog.GetExceptionMessage(e));
                }
                // Invocation exceptions leave the result null, which also triggers the permanent
                // fallback.
                if(mobileDataEnabled == null)
                    isGetWwanDataStatusViaTM = true;
                else {
                    Boolean bCurrVal = (Boolean) mobileDataEnabled;
                    if(bCurrVal == null)
                        isGetWwanDataStatusViaTM = true;
                    else
                        bRetVal = bCurrVal;
                }
            }
            // Example: the getter returns Boolean.TRUE, so bRetVal is true and the result is
            // STATE_ENABLED (1). If the flag was set above, the same call instead returns
            // getWWANStateFromTM.
            current = isGetWwanDataStatusViaTM ? getWWANStateFromTM() : (bRetVal.booleanValue() ? STATE_ENABLED : STATE_DISABLED);
        }
        return current;
    }

	/**
	 * Returns WifiManager's raw state: for example 3 when enabled or 1 when disabled. Returns -1
	 * only when there is no service.
	 */
	private int getWiFiState()
	{
		int State = -1;
		
		if (m_service != null) {
			WifiManager wifimanager = (WifiManager)m_service.getApplicationContext().getSystemService("wifi");
			int wifieState = wifimanager.getWifiState();
			State = wifieState;
		}
		return State;
	}
	
	/**
	 * Calls the WiMAX manager's getWimaxState() by reflection and maps its raw value to the
	 * normalised constants at the end.
	 */
	private static int getWimaxState(Context context)
    {
		int nState = WIMAX_STATE_DISABLED;
		Method methodWimaxState = null;
    	try {
           	Object WimaxMgr = null;
            WimaxMgr = context.getSystemService(CONTEXT_WIMAX_SERVICE);
            if (WimaxMgr == null)
            	return nState;

            Class[] getWimaxStateArgTypes = {};
            methodWimaxState = WimaxMgr.getClass().getMethod("getWimaxState", getWimaxStateArgTypes);
            Object[] getWimaxStateArgVals = {};
            nState = (Integer)methodWimaxState.invoke(WimaxMgr, getWimaxStateArgVals);
		} catch (SecurityException e) {
			MNDLog.v("MNDLOG_JAVA_RADIOMGMNTHELPER", "getWimaxState: Exception: "+MNDLog.GetExceptionMessage(e));
            throw e;
		} catch (NoSuchMethodException e) {
			MNDLog.v("MNDLOG_JAVA_RADIOMGMNTHELPER", "getWimaxState: Exception: "+MNDLog.GetExceptionMessage(e));
		} catch (IllegalArgumentException e) {
			MNDLog.v("MNDLOG_JAVA_RADIOMGMNTHELPER", "getWimaxState: Exception: "+MNDLog.GetExceptionMessage(e));
			throw e;
		} catch (IllegalAccessException e) {
			MNDLog.v("MNDLOG_JAVA_RADIOMGMNTHELPER", "getWimaxState: Exception: "+MNDLog.GetExceptionMessage(e));
		} catch (InvocationTargetException e) {
			MNDLog.v("MNDLOG_JAVA_RADIOMGMNTHELPER", "getWimaxState: Exception: "+MNDLog.GetExceptionMessage(e));
		}
    	// Worked mapping: raw 1 gives 0, raw 3 gives 1, and any other raw value, for example 2,
    	// gives 2.
    	nState = (nState == WIMAX_STATE_DISABLED ? STATE_DISABLED : (nState == WIMAX_STATE_ENABLED ? STATE_ENABLED : STATE_INTERMEDIATE));
    	return nState;
    }
	
	/**
	 * Calls setWimaxEnabled(boolean) by reflection on the WiMAX manager. With no manager nothing
	 * happens, and reflection failures are only printed, so SetRadioState still reports true.
	 */
	private void SetRadioEnabledForWiMax(Boolean bVal) 
	{
		try {
			Object wimaxMgr = m_service.getSystemService(CONTEXT_WIMAX_SERVICE);
			if (wimaxMgr != null) {
				Class[] setWimaxEnabledArgTypes = {boolean.class};
		        Method methodSetWimaxEnable = wimaxMgr.getClass().getMethod("setWimaxEnabled", setWimaxEnabledArgTypes);
				

		        if (bVal == false) {
		        	MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "TRACKRADIO: Disabling WiMaxfor Cell ID " + m_nCellID);
					Object[] setWimaxEnableMethodArgVals = {false};
					methodSetWimaxEnable.invoke(wimaxMgr, setWimaxEnableMethodArgVals);
				} else if(bVal == true) {
					MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "TRACKRADIO: Enabling WiMaxfor Cell ID " + m_nCellID);
					Object[] setWimaxEnableMethodArgVals = {true};
					methodSetWimaxEnable.invoke(wimaxMgr, setWimaxEnableMethodArgVals);
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only from stable states: it disables only when the state is 3 (WIFI_STATE_ENABLED) and
	 * enables only when it is 1 (WIFI_STATE_DISABLED). Transitional or unknown states, and repeat
	 * requests, leave the radio alone.
	 */
	private void SetRadioEnabledForWiFi(Boolean bVal) 
    {
        WifiManager wifimanager = null;

        if (m_service != null)
            wifimanager = (WifiManager)m_service.getApplicationContext().getSystemService("wifi");
        if (wifimanager != null) {
            // get the current wifi state.
            int wifieState = wifimanager.getWifiState();
    		if (bVal == false) {
    			if (wifieState == 3) {
                    setWifiEnabled(wifimanager, false);
    				MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "TRACKRADIO: Disabling WiFi (5)");
				}    		
    		} else if (bVal == true) {
    			if(wifieState == 1) {
    				setWifiEnabled(wifimanager, true);
    				MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "TRACKRADIO: Enabling WiFi (5)");
    			}
    		}
    	}
    }

    /**
     * Reads the current mobile-data setting and calls the setter only when it differs from the
     * request. Returns true when the data was already in the requested state or the setter ran
     * without an exception; any lookup, null or reflection failure returns false.
     */
    private Boolean SetRadioEnabledForWWAN(boolean toBeEnabled)
    {
        Boolean bRetVal = true;
        UtilityFuncs.InitializeCM(m_service);

        m_service.getSystemService(Context.CONNECTIVITY_SERVICE);
        Class cmClass = null;
        try {
            cmClass = Class.forName(UtilityFuncs.mCM.getClass().getName());
        } catch (ClassNotFoundException e) {
            MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "MNDRadioMgmntHelper:SetMobileDataStatus" + MNDLog.GetExceptionMessage(e));
        }

        Method mobileDataMethod = null;
        try {
            MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "MNDRadioMgmntHelper:SetMobileDataStatus Executing getMobileDataEnabled ");
            mobileDataMethod = cmClass.getDeclaredMethod("getMobileDataEnabled");
        } catch (SecurityException e) {
            MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "MNDRadioMgmntHelper:SetMobileDataStatus (0) " + MNDLog.GetExceptionMessage(e));
        } catch (NoSuchMethodException e) {
            MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "MNDRadioMgmntHelper:SetMobileDataStatus (1) " + MNDLog.GetExceptionMessage(e));
        }
        
        if(mobileDataMethod != null) {
            Object mobileDataEnabled = null;
            mobileDataMethod.setAccessible(true);
            try {
                mobileDataEnabled = mobileDataMethod.invoke(UtilityFuncs.mCM);
                if(mobileDataEnabled == null) {
                    bRetVal = false;
                    MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "MNDRadioMgmntHelper:SetMobileDataStatus" + "getMobileDataEnabled returns null");
                } else if (mobileDataEnabled.equals(!toBeEnabled)) {
                    try {
                        int index = 0;
                        boolean method_found = false;
                        // index counts the declared methods before the first one whose name
                        // contains setMobileDataEnabled. Once method_found is true it stays true
                        // and index stops growing, so a match at position 4 leaves index 4.
                        Method[] available_methods = cmClass.getDeclaredMethods();
                        for (Method method : available_methods) {
                            if (method.getName().contains("setMobileDataEnabled")) {
                                method_found = true;
                            }
                            if (!method_found) {
                                index++;
                            }
                        }
                        
                        // The setter is looked up by reflection: the first declared method whose name contains setMobileDataEnabled.
                        Method setMobileDataMethod = method_found ? cmClass.getDeclaredMethods()[index] : null;
                        if (setMobileDataMethod != null) {
                            MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "MNDRadioMgmntHelper:SetMobileDataStatus Executing  with toBeEnabled " + toBeEnabled);
                            setMobileDataMethod.setAccessible(true);
                            // The argument is boxed to Boolean, and the matched method must take a
                            // single boolean. Otherwise the IllegalArgumentException is caught
                            // below and the method returns false.
                            setMobileDataMethod.invoke(UtilityFuncs.mCM, toBeEnabled);
                        } else {
                            bRetVal = false;
                            MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "MNDRadioMgmntHelper:SetMobileDataStatus" + " getDeclaredMethods Failed : No setMobileDataEnabled method defined at index " + index);
                        }
                    } catch (SecurityException e) {
                        bRetVal = false;
                        MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "MNDRadioMgmntHelper:SetMobileDataStatus (2) " + MNDLog.GetExceptionMessage(e));
                    } catch (InvocationTargetException e) {
                        bRetVal = false;
                        MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "MNDRadioMgmntHelper:SetMobileDataStatus (3) " + MNDLog.GetExceptionMessage(e));
                    }
                } else {
                    MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "MNDRadioMgmntHelper:SetMobileDataStatus" + " Skipping setMobileDataEnabled as current state == input state [ " + toBeEnabled + "]");
                }
            } catch (IllegalArgumentException e) {
                bRetVal = false;
                MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "MNDRadioMgmntHelper:SetMobileDataStatus (4) " + MNDLog.GetExceptionMessage(e));
            } catch (IllegalAccessException e) {
                bRetVal = false;
                MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "MNDRadioMgmntHelper:SetMobileDataStatus (5) " + MNDLog.GetExceptionMessage(e));
            } catch (InvocationTargetException e) {
                bRetVal = false;
                MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "MNDRadioMgmntHelper:SetMobileDataStatus (6) " + MNDLog.GetExceptionMessage(e));
            }
        } else {
            bRetVal = false;
            MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "MNDRadioMgmntHelper:SetMobileDataStatus" + " getDeclaredMethods Failed " + ": No getMobileDataEnabled method ");
        }
        return bRetVal;
    }
	
	/**
	 * Loads the enforcement policy from the event and preferences, and does nothing before
	 * Initialize. Returns false on every path.
	 */
	public Boolean SetRadioManagementParameters(ISEvent command)
	{
		Boolean bRetVal=false;
		if(m_bInitializedWithServiceBinding)
		{
			m_bEnforceRadio=command.GetBool("enforce_wifi");
			m_bEnforceRadio_RestrictToCellIDList=command.GetBool("enforce_cellid");
			m_sEnforceRadio_CellIDList=command.GetString("enforce_cellid_list");
			try {
			// A malformed RFC 3339 string throws TimeFormatException, which turns enforcement off.
			// If only the stop time fails, the start time has already been overwritten.
			m_sEnforceRadio_StartTime.parse3339(command.GetString("enforce_wifi_start_time"));
			m_sEnforceRadio_StopTime.parse3339(command.GetString("enforce_wifi_stop_time"));
			} catch (TimeFormatException e) {
				m_bEnforceRadio=false;
				MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "TRACKRADIO: EXCEPTION! reading start/stop time m_bEnforceRadio=false:- "+MNDLog.GetExceptionMessage(e));			
			}
			
			// Reads the previous-instance flag and the suspend value, then clears the flag at
			// once. The flag therefore affects only the first load after it was written.
			// MODE_MULTI_PROCESS makes the read reflect writes from other processes.
			SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
			Boolean bWifiEnforcedInPreviousInstance = prefs.getBoolean("WiFiEnforcedRadio", false);
			m_lEnforceRadio_SuspendDuration  = prefs.getLong("WifiSuspendDurarion", 0);
			// Set Wifi State Enforced to False
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putBoolean("WiFiEnforcedRadio", false);
    		editor.commit();
    		if(m_bEnforceRadio)
    		{
    			MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "TRACKRADIO: m_bEnforceRadio=true");
    			if(bWifiEnforcedInPreviousInstance)
    			{
    				WifiManager wifimanager = (WifiManager)m_service.getApplicationContext().getSystemService("wifi");
       		    	// State 3 is WIFI_STATE_ENABLED; a null manager or any other state skips the
       		    	// check.
       		    	if ((wifimanager != null) && (wifimanager.getWifiState() == 3)) 
       		    	{
       		    		/*
       		    		 * WiFi was enforced in the previous instance and is still enabled:
       		    		 *    (a) If IsConnected() returns FALSE, disable WiFi.
       		    		 *    (b) If IsConnected() returns TRUE, flag the connection as made
       		    		 *        under the enforcement policy check.
       		    		 */   			    			
       		    		if(IsConnected()==false)
       		    		{
    						MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "TRACKRADIO: Disabling WiFi (4)");
    						setWifiEnabled(wifimanager,false);
       		    		}
       		    		else
       		    		{
       		    			// Records that the existing WiFi connection was kept under the
       		    			// enforcement policy; ResetRadioManagementParameters clears it.
       		    			m_bConnectedUsingEnforcementPolicyCheck=true;
       		    		}    						
					} 
    			}
    		}
    		else
    		{
    			MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "TRACKRADIO: m_bEnforceRadio=false");
    		}
    		
    		// Seconds to milliseconds, for example 30 becomes 30000. Values above about 2.1
    		// million seconds overflow int.
    		m_iEnforceRadio_PollingFrequency=1000*new Integer(command.GetInt("enforce_wifi_polling_frequency"));
    		m_iEnforceRadio_ProbeDuration=1000*new Integer(command.GetInt("enforce_wifi_probe_duration"));
    		
    		if(m_bEnforceRadio)
    		{
				MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "POLICY FILE SETTINGS: BEGIN");
    			MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "POLICY FILE SETTINGS: bWiMaxEnforcedInPreviousInstance \t\t\t\t\t = " + bWifiEnforcedInPreviousInstance);
    			MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "POLICY FILE SETTINGS: m_iEnforceRadio_PollingFrequency  \t\t\t\t\t = " + m_iEnforceRadio_PollingFrequency);
    			MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "POLICY FILE SETTINGS: m_iEnforceRadio_ProbeDuration     \t\t\t\t\t = " + m_iEnforceRadio_ProbeDuration);
    			MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "POLICY FILE SETTINGS: enforce_wifi_start_time          \t\t\t\t\t = " + command.GetString("enforce_wifi_start_time"));
    			MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "POLICY FILE SETTINGS: enforce_wifi_stop_time           \t\t\t\t\t = " + command.GetString("enforce_wifi_stop_time"));
    			MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "POLICY FILE SETTINGS: m_bEnforceRadio_RestrictToCellIDList \t\t\t\t = " + m_bEnforceRadio_RestrictToCellIDList);
    			MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "POLICY FILE SETTINGS: m_sEnforceRadio_CellIDList          \t\t\t\t = " + m_sEnforceRadio_CellIDList);
   				MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "POLICY FILE SETTINGS: END");
    		}
		}	
		return bRetVal;
	}
	
	/**
	 * Clears the policy, both flags and the engine type. Afterwards the Is* checks match nothing,
	 * so radio reads and writes do nothing until Initialize runs again. The service binding, cell
	 * ID and stored preferences are left as they were.
	 */
	public void ResetRadioManagementParameters()
	{
		m_bConnectedUsingEnforcementPolicyCheck=false;
		m_bAutoAPCheck=false;
		m_bEnforceRadio=false;
		m_sEnforceRadio_StartTime=new Time();
		m_sEnforceRadio_StopTime=new Time();
		m_lEnforceRadio_SuspendDuration=0;
		m_iEnforceRadio_PollingFrequency=0;
		m_iEnforceRadio_ProbeDuration=0;
		m_bEnforceRadio_RestrictToCellIDList=false;
		m_sEnforceRadio_CellIDList="";
		m_ConnectivityEngineTypeDesc="";
	}
	
	/**
	 * Builds "now" by formatting the current time into an RFC 3339 string with a fixed date, then
	 * parsing it for comparison with the configured stop time. Returns 0 unless now is before the
	 * stop time. Example: stop 18:00:00 and now 17:30:00 give 64800 - 63000 = 1800 seconds.
	 */
	public long SecondsFromNowToEndOfToD()
	{
		long lSecondsFromNowToEndOfToD=0;
		Date date=new Date();
		SimpleDateFormat date_format = new SimpleDateFormat("'0000-00-00T'HH:mm:ss.mmm'Z'");
		String timestamp = date_format.format(date);
		Time now=new Time();
		now.parse3339(timestamp);
		long lNowSeconds=(3600 * now.hour)+ (60 * now.minute) + now.second;
		long lStartSeconds=(3600 * m_sEnforceRadio_StopTime.hour)+ (60 * m_sEnforceRadio_StopTime.minute) + m_sEnforceRadio_StopTime.second;
		if(now.before(m_sEnforceRadio_StopTime))
		{
			lSecondsFromNowToEndOfToD=(lStartSeconds-lNowSeconds);
		}
		return lSecondsFromNowToEndOfToD;
	}
	
	/**
	 * Seconds until the configured start time, rolled over to the next day once the start has
	 * passed.
	 */
	public long NextTimeOfDayStart()
	{
		long lSecondsToNextStart=0;		
		Date date=new Date();
		SimpleDateFormat date_format = new SimpleDateFormat("'0000-00-00T'HH:mm:ss.mmm'Z'");
		String timestamp = date_format.format(date);
		Time now=new Time();
		now.parse3339(timestamp);
		//Get the number of seconds from now till the configured start time
		long lNowSeconds=(3600 * now.hour)+ (60 * now.minute) + now.second;
		long lStartSeconds=(3600 * m_sEnforceRadio_StartTime.hour)+ (60 * m_sEnforceRadio_StartTime.minute) + m_sEnforceRadio_StartTime.second;
		if(now.before(m_sEnforceRadio_StartTime))
		{
			// Example: start 08:00 and now 07:00 give 28800 - 25200 = 3600.
			lSecondsToNextStart=(lStartSeconds-lNowSeconds);
		}
		else if(now.after(m_sEnforceRadio_StartTime))
		{
			// Example: start 08:00 (28800) and now 20:00 (72000) give 28800 + 86400 - 72000 =
			// 43200 seconds.
			lSecondsToNextStart=(lStartSeconds+(24*3600-lNowSeconds));
		}
		else
		{
			// Neither before nor after the start counts as a full day ahead, 86400 seconds.
			lSecondsToNextStart=(24*3600);
		}
		return lSecondsToNextStart;
	}
	
	/**
	 * Returns true whenever the cell-ID restriction is off. Otherwise it returns true only if the
	 * current cell ID appears comma-delimited in the configured list.
	 */
	public Boolean IsWithinConfiguredCellIDList()
	{
		Boolean bWithinConfiguredCellI=true;	
		if(m_bEnforceRadio_RestrictToCellIDList)
		{
			if(m_sEnforceRadio_CellIDList.contains(","+String.valueOf(m_nCellID)+","))
			{
				MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "TRACKRADIO: Radio Management: IsWithinConfiguredCellIDList() return TRUE . Current Cell ID = " + m_nCellID);				
			}
			else
			{
			   MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "TRACKRADIO: Radio Management: IsWithinConfiguredCellIDList() return FALSE due to Cell ID out of range. Current Cell ID = " + m_nCellID);			
				bWithinConfiguredCellI=false;
			}
		}
		return bWithinConfiguredCellI;
	}
	
		
	/**
	 * Inclusive same-day window: start <= now <= stop counts as inside.
	 */
	public Boolean IsWithinConfiguredToD()
	{
		Boolean bWithinConfiguredToD=false;		
		Date date=new Date();
		SimpleDateFormat date_format = new SimpleDateFormat("'0000-00-00T'HH:mm:ss.mmm'Z'");
		String timestamp = date_format.format(date);
		Time now=new Time();
		now.parse3339(timestamp);
		
		if(now.before(m_sEnforceRadio_StartTime)==false && now.after(m_sEnforceRadio_StopTime)==false)
		{
			bWithinConfiguredToD=true;
		}
		else
		{
			// Example for a window starting at 22:00 and stopping at 06:00: 23:00 is after the
			// start and 05:00 is before the stop, so both count as inside.
			if(m_sEnforceRadio_StopTime.before(m_sEnforceRadio_StartTime)) // range wraps past midnight
			{
				if(now.before(m_sEnforceRadio_StopTime) || now.after(m_sEnforceRadio_StartTime) || now.equals(m_sEnforceRadio_StartTime))
				{
					bWithinConfiguredToD=true;
				}

			}
		}
		
		if(bWithinConfiguredToD==false)
		{
		   MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "TRACKRADIO: Radio Management: IsWithinConfiguredToD() return false as Current Time is Out of BToD - EToD. Range");
		}
		
		return bWithinConfiguredToD;
	}
	
	/**
	 * Checks suspension, then cell list, then time of day, stopping at the first failure. The
	 * later checks and their log lines are then skipped.
	 */
	public Boolean CanStartRadioEnforcement()
	{
		Boolean bStartRadioEnforcement=true;		
		if(IsSuspended())
		{
			MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "TRACKRADIO: Radio Managment disabled due to previous external action to change radio state");
			bStartRadioEnforcement=false;
		}
		else if(IsWithinConfiguredCellIDList()==false)
		{			
			bStartRadioEnforcement=false;
		}
		else if(IsWithinConfiguredToD()==false)
		{			
			bStartRadioEnforcement=false;
		}
		
		return bStartRadioEnforcement;
	}
	
	/**
	 * Suspended while the stored value is greater than the current epoch milliseconds. A stored
	 * value of now + 3,600,000 suspends for the next hour; 0 never does.
	 */
	public Boolean IsSuspended()
	{
		Time now=new Time();
		now.setToNow();
		return ((m_lEnforceRadio_SuspendDuration>now.toMillis(true))?true:false);
	}
	
	/**
	 * Only outside the ToD window and only while a suspension is still active, it clears the
	 * suspension both in memory and in the shared preference. The next window then starts
	 * unsuspended.
	 */
	public void CheckToResetSuspended()
	{
		//If current time is beyond ToD then reset the suspended state.
		if(IsWithinConfiguredToD()==false)
		{
			Time now=new Time();
			now.setToNow();		
			if(m_lEnforceRadio_SuspendDuration>now.toMillis(true))
			{
				m_lEnforceRadio_SuspendDuration=0;
				SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
		    	SharedPreferences.Editor editor = prefs.edit();
		    	editor.putLong("WifiSuspendDurarion", 0);
		    	editor.commit();
			}
		}
	}

	/**
	 * Preference key holding the System.currentTimeMillis() of the last disable request made
	 * through setWifiEnabled.
	 */
	public static final String LAST_WIFI_OFF_TIME = "LAST_WIFI_OFF_TIME";
    /**
     * Ignores the boolean returned by WifiManager.setWifiEnabled, so the off time is stored even
     * if the platform declines the change. Any exception is only logged.
     */
    private void setWifiEnabled(WifiManager wifiManager, boolean enable) {
        try {
            MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "TRACKRADIO: setWifiEnabled " + enable);
            wifiManager.setWifiEnabled(enable);
            if (!enable) {
                SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor e = prefs.edit();
                e.putLong(LAST_WIFI_OFF_TIME, System.currentTimeMillis());
                e.commit();
            }
        } catch (Exception ex) {
            MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "TRACKRADIO: setWifiEnabled exception: " + ex.getMessage());
        }
    }
	
}
