/*
 * Turns result Intents from the WAG SDK into response events for the "smwifi" module and into
 * broadcasts for partner apps. Each Intent arrives in msg.obj. HandleSystemNotifications first
 * passes it to the WiFiEngine status callback. For what == 0 it has the engine's WAGSDKWrapper
 * parse the Intent and, depending on the action, builds a CSEvent with the last WAG SSID/BSSID,
 * aggregator type and error, then sends it with SendAMessage. Login, logout and config-update
 * results are also broadcast with their error code, and some successful results store a timestamp
 * in shared preferences.
 */
package com.dallenia.mnd;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.widget.Toast;

import com.dallenia.nwd.common.NWDFlavors;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import com.dallenia.smevent.ISMEventEngineWrapper;

/**
 * Handler thread whose message callback routes WAG SDK results; every branch reads its SSID, BSSID
 * and switch-mode state from the shared WiFiEngine.
 */
public class WAGSDKReciever extends SMMessageHandlerThread {

	/**
	 * Source of the WAGSDKWrapper, the last WAG-connected SSID/BSSID and the BSSID switch-mode
	 * flag; it is dereferenced before any check, so it must be non-null before the first message.
	 */
	private WiFiEngine m_wifiEngine = null;
	/**
	 * Used as the Context for partner-app broadcasts and for opening shared preferences.
	 */
	private MNDService m_mndService = null;
	/**
	 * Used to read the SSID and BSSID the device is on now when deciding whether to forward a
	 * login result.
	 */
	private Context mAppContext = null;
	
	/**
	 * Package-private, so instances are only created from within this package; the thread id and
	 * event engine go straight to the base handler thread.
	 */
	WAGSDKReciever(MNDService Service,Context appContext,String sThreadId,ISMEventEngineWrapper eventEngineWrapper,WiFiEngine wifiEngine) {
		super(Service,appContext,sThreadId, eventEngineWrapper, 0);
		mAppContext = appContext;
		
		m_wifiEngine = wifiEngine;
		m_mndService = Service;
	}

	@Override
	public void HandleSystemNotifications(Message msg) {
		// Intent is always attached in msg.obj
		Intent intent = (Intent)msg.obj;
		// Runs before the switch, so the status callback sees every Intent, including those with
		// other what values or with actions that no branch handles.
		m_wifiEngine.UpdateBoingSDKStatusCallBack(intent);  // update boingo sdk net status
		switch (msg.what) {
		// Only what == 0 is dispatched by action; any other value has no effect beyond the status
		// callback above.
		case 0:
			WAGSDKWrapper wrapper = m_wifiEngine.GetWagWrapper();
			// Depending on the Intent perform the necessary action	
			if (intent.getAction().equals("com.dallenia.wagsdk.ACTION_INIT")) {
				// The wrapper parses the Intent into an error code, an error message and an
				// aggregator type that fill the event below.
				WAGSDKWrapper.WAGResponse response = wrapper.HandleWAGResponse(intent);
				CSEvent wagResp = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
				wagResp.SetFromJava();
				wagResp.SetModule("smwifi");
				wagResp.SetSourcingModule("smwifi");
				wagResp.SetOriginalModule("smwifi");
				// SSID and BSSID come from the engine's record of the last WAG connection, not
				// from the Intent, so the receiver can match the result to the network it asked
				// about.
				wagResp.SetString("wagssid", m_wifiEngine.m_sLastWAGConnectedSSID);//pass back original value
				wagResp.SetString("wagbssid", m_wifiEngine.m_sLastWAGConnectedBSSID);
				// The aggregator type travels as an enum ordinal, so the receiver depends on the
				// declaration order of that enum.
				wagResp.SetInt("wagaggregatortype", response.m_WagType.ordinal());
				wagResp.SetError(response.m_ErrorCode.getNumericType());
				wagResp.SetErrorString(response.m_ErrorMessage);
			
				MNDLog.i("MNDLOG_JAVA_","WAG_SDK: Recieved intent = "+intent.getAction());
					
				wagResp.SetCommand("waginitnotify");
				MNDLog.i("MNDLOG_JAVA_","WAG_SDK: Executing SendEvent for command = "+wagResp.GetCommand());
				SendAMessage(wagResp);		
			} else if (intent.getAction().equals("com.dallenia.wagsdk.ACTION_LOGIN")) {
				WAGSDKWrapper.WAGResponse response = wrapper.HandleWAGResponse(intent);

				CSEvent wagResp = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
				wagResp.SetFromJava();
				wagResp.SetModule("smwifi");
				wagResp.SetSourcingModule("smwifi");
				wagResp.SetOriginalModule("smwifi");
				wagResp.SetString("wagssid", m_wifiEngine.m_sLastWAGConnectedSSID);//pass back original value
				wagResp.SetString("wagbssid", m_wifiEngine.m_sLastWAGConnectedBSSID);
				wagResp.SetError(response.m_ErrorCode.getNumericType());
				wagResp.SetErrorString(response.m_ErrorMessage);
				wagResp.SetInt("wagaggregatortype", response.m_WagType.ordinal());

				MNDLog.i("MNDLOG_JAVA_","WAG_SDK: Recieved intent = "+intent.getAction());	
				
				// Debug-priority toast showing the raw numeric login result.
				m_Service.ToastMessage("BOINGO LOGIN Returned : "+response.m_ErrorCode.getNumericType(), Toast.LENGTH_SHORT,MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
				wagResp.SetCommand("wagloginnotify");
				MNDLog.i("MNDLOG_JAVA_","WAG_SDK: Executing SendEvent for command = "+wagResp.GetCommand());
				MNDLog.i("MNDLOG_JAVA_","WAG_SDK: ACTION_LOGIN errorCode = "+response.m_ErrorCode.getNumericType());
				
				// 1. If login to a Boingo network per BSSID is successful then skip broadcasting the response
				//    message until we get connected to a appropriate selected SSID.
				// 2. If login to a Boingo network per BSSID is not successful then there is no need to
				//    keep hunting for a network. Send the response message with login error.
				if (m_wifiEngine.IsBoingoBssidSwitchMode() && response.m_ErrorCode.getNumericType() == 0) {
					
					// Clearing the flag means only this one successful login is held back; a later
					// success goes through the connection check in the last branch.
					m_wifiEngine.ResetBoingoBssidSwitchMode();
					
					MNDLog.i("MNDLOG_JAVA_","WAG_SDK: Skip sending waglogin SUCCESS response message, since we are in BSSID switching mode");
				//indicate from SDK that its handling the discovery of appropriate ssids
				} else if (response.m_ErrorCode.getNumericType() == WAGSDKWrapper.WAG_ERROR.WAG_ERROR_BOINGO_NO_SIGNALS_TRIED.getNumericType()) {
					// For this error code the response is also withheld, but the broadcast below
					// is still sent.
					MNDLog.i("MNDLOG_JAVA_","WAG_SDK: Skip sending waglogin ERROR response message, since we received special errorCode="+response.m_ErrorCode.getNumericType());
				} 
				else { 
					// The device's current network is compared with the last WAG-connected one.
					// For example, after roaming to a different BSSID on the same SSID, the BSSID
					// check fails and the result is dropped.
					String sCurrentSSID = WiFiEngine.getCurrentSSID(mAppContext);//check current
					String sCurrentBSSID = WiFiEngine.getCurrentBSSID(mAppContext);
					if(sCurrentSSID.equals(m_wifiEngine.m_sLastWAGConnectedSSID) && sCurrentBSSID.equals(m_wifiEngine.m_sLastWAGConnectedBSSID))
					{
						SendAMessage(wagResp);		
						
						// For login, the update time is only stored on this path, where the
						// response was actually sent.
						onBoingoSDKSprintUpdateSuccess(response.m_ErrorCode.getNumericType()); //support for interval possible boingo sdk updates, if success
					} 
					else {
						MNDLog.i("MNDLOG_JAVA_","WAG_SDK: Skip sending waglogin response since we are no longer connected to the WiFi network.");
					}
				}
				
				// send intent with login status for partner app to get boingo login status
				{		
					// Built and sent after all three branches above, so partner apps get the error
					// code even when the smwifi event was suppressed.
					Intent intentWagLoginAttempt = new Intent();
					intentWagLoginAttempt.setAction("com.dallenia.netwise.NOTIFY_BOINGO_WAG_LOGIN_ATTEMPT");
					intentWagLoginAttempt.putExtra("errorcode", response.m_ErrorCode.getNumericType());
					UtilityFuncs.SendBroadcast(m_mndService, intentWagLoginAttempt);
				}
			} else if (intent.getAction().equals("com.dallenia.wagsdk.ACTION_LOGOUT")) {
				WAGSDKWrapper.WAGResponse response = wrapper.HandleWAGResponse(intent);

				CSEvent wagResp = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
				wagResp.SetFromJava();
				wagResp.SetModule("smwifi");
				wagResp.SetSourcingModule("smwifi");
				wagResp.SetOriginalModule("smwifi");
				wagResp.SetString("wagssid", m_wifiEngine.m_sLastWAGConnectedSSID);//pass back original value
				wagResp.SetString("wagbssid", m_wifiEngine.m_sLastWAGConnectedBSSID);
				wagResp.SetError(response.m_ErrorCode.getNumericType());
				wagResp.SetErrorString(response.m_ErrorMessage);
				wagResp.SetInt("wagaggregatortype", response.m_WagType.ordinal());

				MNDLog.i("MNDLOG_JAVA_","WAG_SDK: Recieved intent = "+intent.getAction());	
				
				MNDLog.i("MNDLOG_JAVA_","wagssid="+m_wifiEngine.m_sLastWAGConnectedSSID+", wagbssid="
						+m_wifiEngine.m_sLastWAGConnectedBSSID);
				
				MNDLog.i("MNDLOG_JAVA_","errorCode="+response.m_ErrorCode.getNumericType()
						+", errorMessage="+response.m_ErrorMessage);
				
				wagResp.SetCommand("waglogoutnotify");
				MNDLog.i("MNDLOG_JAVA_","WAG_SDK: Executing SendEvent for command = "+wagResp.GetCommand());
				SendAMessage(wagResp);	
				
				// send intent with logout status for partner app to get boingo logout status
				{		
					Intent intentWagLogoutAttempt = new Intent();
					intentWagLogoutAttempt.setAction("com.dallenia.netwise.NOTIFY_BOINGO_WAG_LOGOUT_ATTEMPT");
					intentWagLogoutAttempt.putExtra("errorcode", response.m_ErrorCode.getNumericType());
					UtilityFuncs.SendBroadcast(m_mndService, intentWagLogoutAttempt);
				}
			} else if (intent.getAction().equals("com.dallenia.wagsdk.ACTION_PROBE")) {
				// Probe results are parsed for the wrapper's own handling only; no event or
				// broadcast is produced.
				wrapper.HandleWAGResponse(intent);
			} else if (intent.getAction().equals("com.dallenia.wagsdk.ACTION_HAS_NETWORK")) {
				// Handled the same way as the probe result: parsed, with nothing sent.
				wrapper.HandleWAGResponse(intent);
			} else if (intent.getAction().equals("com.dallenia.wagsdk.ACTION_UPDATE_CONFIG")) {
				WAGSDKWrapper.WAGResponse response = wrapper.HandleWAGResponse(intent);

				CSEvent wagResp = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
				wagResp.SetFromJava();
				wagResp.SetModule("smwifi");
				wagResp.SetSourcingModule("smwifi");
				wagResp.SetOriginalModule("smwifi");
				wagResp.SetString("wagssid", m_wifiEngine.m_sLastWAGConnectedSSID);//pass back original value
				wagResp.SetString("wagbssid", m_wifiEngine.m_sLastWAGConnectedBSSID);
				wagResp.SetError(response.m_ErrorCode.getNumericType());
				wagResp.SetErrorString(response.m_ErrorMessage);
				wagResp.SetInt("wagaggregatortype", response.m_WagType.ordinal());
					
				MNDLog.i("MNDLOG_JAVA_","WAG_SDK: Recieved intent = "+intent.getAction());	
				
				wagResp.SetCommand("wagupdateconfignotify");
				MNDLog.i("MNDLOG_JAVA_","WAG_SDK: Executing SendEvent for command = "+wagResp.GetCommand());
				SendAMessage(wagResp);
				
				// Called for every config-update result; the method itself decides from the code
				// whether to store a time.
				onBoingoSDKSprintUpdateSuccess(response.m_ErrorCode.getNumericType()); //support for interval possible boingo sdk updates, if success
			
				// send intent with db update status for partner app to get boingo db update status
				{		
					Intent intentWagUpdateConfigAttempt = new Intent();
					intentWagUpdateConfigAttempt.setAction("com.dallenia.netwise.NOTIFY_BOINGO_WAG_DB_UPDATE_ATTEMPT");
					intentWagUpdateConfigAttempt.putExtra("errorcode", response.m_ErrorCode.getNumericType());
					UtilityFuncs.SendBroadcast(m_mndService, intentWagUpdateConfigAttempt);
				}

			} else if (intent.getAction().equals("com.dallenia.wagsdk.ACTION_SHUTDOWN")) {
				WAGSDKWrapper.WAGResponse response = wrapper.HandleWAGResponse(intent);

				CSEvent wagResp = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
				wagResp.SetFromJava();
				wagResp.SetModule("smwifi");
				wagResp.SetSourcingModule("smwifi");
				wagResp.SetOriginalModule("smwifi");
				wagResp.SetString("wagssid", m_wifiEngine.m_sLastWAGConnectedSSID);//pass back original value
				wagResp.SetString("wagbssid", m_wifiEngine.m_sLastWAGConnectedBSSID);
				wagResp.SetError(response.m_ErrorCode.getNumericType());
				wagResp.SetErrorString(response.m_ErrorMessage);
				wagResp.SetInt("wagaggregatortype", response.m_WagType.ordinal());

				MNDLog.i("MNDLOG_JAVA_","WAG_SDK: Recieved intent = "+intent.getAction());	
				
				
				wagResp.SetCommand("wagshutdownnotify");
				MNDLog.i("MNDLOG_JAVA_","WAG_SDK: Executing SendEvent for command = "+wagResp.GetCommand());
				// Shutdown produces only the smwifi event, with no partner-app broadcast.
				SendAMessage(wagResp);		
			}
			break;
		default:
			break;
		}
	}
	
	//on a successfully update from sprint boingo sdk, let record the update time for having a max interval update option
	public void onBoingoSDKSprintUpdateSuccess(int errorCodeCode) {
		// Stores the current time under "lastBoingoSdkUpdateTime" only when the app flavor reports
		// isFlavorOfSprintFamily() and the code is 0 or 10007; any other code or flavor leaves the
		// stored time unchanged. commit() writes synchronously, and MODE_MULTI_PROCESS asks
		// Android to reload the file in other processes that open it.
		SMSIMNDApplication amApp = SMSIMNDApplication.getInstance();
			NWDFlavors flavor = amApp.getFlavor();
			if(flavor.isFlavorOfSprintFamily()) {
				if((errorCodeCode == 0) || (errorCodeCode == 10007)) {
					SharedPreferences prefs = m_mndService.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putLong("lastBoingoSdkUpdateTime",System.currentTimeMillis());
					editor.commit();
				}
			}
	}

}
