/*
 * Answers SDK API requests that arrive as ordered broadcasts. onReceive dispatches on the intent
 * action and replies through the broadcast result code, which is an NWD_SDK_API_RESULT ordinal,
 * plus optional result extras; each handled branch ends with abortBroadcast. Status, version,
 * permission and priority queries are answered in any service state. Control requests are first
 * gated on the service state taken from the application at the start of onReceive and then on
 * PolicyOverrides flags, and are either forwarded to SystemActionListener or handled here. START
 * and RESUME go through checkNWDPermissions and Process_ACTION_RESUME, which persist the enabled
 * flag and init-string URLs in the netwise_preferences file and start MNDService.
 */
package com.dallenia.mnd;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.dallenia.nwd.common.AESEncryptDecrypt;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.permissions.PermissionsHelper;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance fields carry the result code, the service-state snapshot and the parsed init-string
 * values between onReceive and its helper methods during one call.
 */
public final class SDKAPIReceiver extends BroadcastReceiver {
	private static final String LOGTAG = "MNDLOG_JAVA_SDKAPI"; 


	@Override
	public void onReceive(Context context, Intent intent) {
		// Reset the result to OK and take one snapshot of the service state; every state test
		// below uses this snapshot rather than asking the application again.
		m_ResultCode = NetWiseConstants.NWD_SDK_API_RESULT.OK;
		m_ServiceState = SMSIMNDApplication.getInstance().getServiceState();
		// Retrieve the intent type (action) and evaluate the intent
		String action = intent.getAction();
		// set_pending is read only by the CM/RM toggle checks and by the SHUTDOWN_CM operation
		// flag further down; a missing extra counts as false.
		Boolean bSetPending = intent.getBooleanExtra("set_pending", false);
		
		// The action string comes from the sender, so it is passed through sanitizeInput before it
		// is logged.
		Log.v(LOGTAG, 
			    "@trc [MND_8326] onReceive: " + UtilityFuncs.sanitizeInput(action) + " serviceState: " + m_ServiceState + " SetPending=" + bSetPending);
		
		// These first seven actions are tested before the STARTING and STOPPING checks, so they
		// are answered even while the service is changing state.
		if (action.equals("CHECK_PERMISSIONS")) {
			m_ResultCode = NetWiseConstants.NWD_SDK_API_RESULT.OK;
			// The result is OK as soon as the permissions activity is launched; the caller is not
			// told what the user grants.
			setResultCode(m_ResultCode.ordinal());

			PermissionsHelper pHelper = PermissionsHelper.getInstance();
			pHelper.LaunchPermissionsActivity();
			
			abortBroadcast();
		}
		else if (action.equals("ACTION_REQUEST_STATUS")) {
			m_ResultCode = NetWiseConstants.NWD_SDK_API_RESULT.OK;
			// Suspend NWD and DE for this instance, if the other NWD with same customer has higher priority
			//
			MNDService.CheckFile(context, "Setup.xml", false , true, "");

			String sInstallCustomerId = SetupConfigurationsHelper.GetInstallCustomerID();
			int nInstallPriority = SetupConfigurationsHelper.GetInstallPriority();

			Log.v(LOGTAG, "[NWD-638] '" + context.getPackageName() + "' has customer id = " + sInstallCustomerId + " and priority = " + nInstallPriority  );

			// An empty customer id skips the multi-install check entirely and leaves the result
			// OK.
			if (!sInstallCustomerId.isEmpty()) {

				// 1. Check if any other NWD with same customer id exist and has higher priority
				//
				IntentFilter filter = new IntentFilter();
				filter.addAction("dallenia.mnd.action.MULTI_INSTALLATION_" + sInstallCustomerId);
				// Registering a null receiver only returns the current sticky intent for this
				// action, or null if none exists, and leaves nothing registered.
				Intent availableStickyIntent = context.getApplicationContext().registerReceiver(null, filter);
				if (availableStickyIntent != null) {

					String sPackageName = availableStickyIntent.getStringExtra("packagename");
					// A missing priority reads as -1 and a missing enabled flag reads as true.
					int iPriority = availableStickyIntent.getIntExtra("priority", -1);
					boolean bIsEnabled = availableStickyIntent.getBooleanExtra("mnd_enabled", true);

					// Suspend only when the sticky intent names a different package that is still
					// installed, is enabled, and has a priority at least ours. Example: ours 2 and
					// other 3 gives SUSPENDED_BY_PRIORITY_CHECK, ours 3 and other 2 gives OK, and
					// equal priorities also suspend.
					if (!context.getPackageName().equals(sPackageName) && 
							MNDService.isAppInstalled(context, sPackageName) && 
							nInstallPriority <= iPriority && 
							bIsEnabled) {
						// New available sticky intent is from another app
						// with the same customer id and has higher or same priority.
						//
						Log.v(LOGTAG, "[NWD-638] SUSPENDED_BY_PRIORITY_CHECK! - another NWD is " + sPackageName + " priority is " + iPriority + " isEnabled is " + bIsEnabled );
						m_ResultCode = NetWiseConstants.NWD_SDK_API_RESULT.SUSPENDED_BY_PRIORITY_CHECK;
					}
					else {
						Log.v(LOGTAG, "[NWD-638] OK! Reasons: another NWD:" + sPackageName + " Priority:" + iPriority + ", OR this NWD has been uninstalled.");
					}
				}
				else {
					Log.v(LOGTAG, "[NWD-638] OK! No other NWD with same customer id is installed!");
				}
			}
			else {
				Log.v(LOGTAG, "[NWD-638] OK! '" + context.getPackageName() + "' has <empty> customer id.");
			}

			// Set once after all branches, so the code is either OK or
			// SUSPENDED_BY_PRIORITY_CHECK.
			setResultCode(m_ResultCode.ordinal());

			abortBroadcast();
		}
		else if (action.equals("TRIGGER_LOGIN_FAILED")) {
			m_ResultCode = NetWiseConstants.NWD_SDK_API_RESULT.OK;
			setResultCode(m_ResultCode.ordinal());
			
			// The action is prefixed with this package's name, and the reason extra is the ordinal
			// of the API-triggered login failure code.
			Intent notificationintent = new Intent();
			notificationintent.setAction(context.getPackageName() +
					".LOGIN_FAILED");
			notificationintent.putExtra("LOGIN_FAILED_REASON", NetWiseConstants.LoginFailedErorCode.LOGIN_FAILED_REASON_TRIGGERED_BY_API.ordinal());
			Log.v(LOGTAG, "Sending Intent: " + notificationintent.toString());
			UtilityFuncs.SendBroadcast(context, notificationintent);
			
			abortBroadcast(); // Closes this intent to the other listeners.
		}
		else if (action.equals("com.dallenia.mnd.action.SERVICE_STATUS")) {
			m_ResultCode = NetWiseConstants.NWD_SDK_API_RESULT.OK;
			setResultCode(m_ResultCode.ordinal());
			
			// Set the result extras
			Bundle extras = new Bundle();
			
			PolicyOverrides po = PolicyOverrides.GetInstance();

			// Add the mnd service state to the extras
			extras.putInt("com.dallenia.mnd.NWD_SDK_API_SERVICE_STATUS", m_ServiceState.ordinal());
			
			// Boolean timer variables are inverted to give external world more intuitive representation 
			// (I.e the term "Suspended" has very negative connotation.
			//  Internally to NWD, bAnalyticsActive is much less confusing and more flexible than
			//  the negativity of bAnalyticsSuspended)
			extras.putBoolean("com.dallenia.mnd.NWD_SDK_API_ANALYTICS_SUSPENDED", !po.getAnalytics());
			extras.putBoolean("com.dallenia.mnd.NWD_SDK_API_QOS_SUSPENDED", !po.getQoS());
			extras.putBoolean("com.dallenia.mnd.NWD_SDK_API_CM_SUSPENDED", po.getCMSuspended());
			extras.putBoolean("com.dallenia.mnd.NWD_SDK_API_RM_SUSPENDED", po.getRMSuspended());
			
	        // A toggle is reported pending when the current suspended flag differs from the
	        // recorded original; e.g. original false and current true gives CM_TOGGLE_PENDING
	        // true.
	        if (po.bOriginalCMSuspendedState.booleanValue() == po.getCMSuspended())
	        	extras.putBoolean("com.dallenia.mnd.NWD_SDK_API_CM_TOGGLE_PENDING", false);
	        else
		        extras.putBoolean("com.dallenia.mnd.NWD_SDK_API_CM_TOGGLE_PENDING", true);
	        if (po.bOriginalRMSuspendedState.booleanValue() == po.getRMSuspended())
	        	extras.putBoolean("com.dallenia.mnd.NWD_SDK_API_RM_TOGGLE_PENDING", false);
	        else
	        	extras.putBoolean("com.dallenia.mnd.NWD_SDK_API_RM_TOGGLE_PENDING", true);

			// MODE_MULTI_PROCESS makes this call reload values that another process may have
			// written. Disabled is reported as the negation of mnd_enabled, which defaults to
			// GetDefaultNWDEnabledValue when the key was never written.
			SharedPreferences sharedPrefs =  context.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);

			extras.putBoolean("com.dallenia.mnd.NWD_SDK_API_NWD_DISABLED", !sharedPrefs.getBoolean("mnd_enabled", MNDService.GetDefaultNWDEnabledValue()));
			 
			setResultExtras(extras);

			// Stop broadcast, session has finished
			abortBroadcast();
		}
		else if (action.equals("com.dallenia.mnd.action.OVERRIDE_LOG_TRACE_LEVEL")) {
			// A missing extra is stored as level -1.
			Integer nLevel = intent.getIntExtra("log_trace_level", -1);

		    PolicyOverrides.GetInstance().setLogTraceLevel(nLevel);
			Log.v(LOGTAG, "setLogTraceLevel: " + nLevel);

			// The level is stored in PolicyOverrides in every state, but is forwarded only when
			// the service is STARTED and an instance has been registered.
			if (m_ServiceState == NetWiseConstants.ServiceState.STARTED) {
				if (m_MNDService != null) {
					SystemActionListener.getInstance().ForwardIntent(intent, true);
				}
			} 
			m_ResultCode = NetWiseConstants.NWD_SDK_API_RESULT.OK;
			setResultCode(m_ResultCode.ordinal());
			abortBroadcast();
		}
        else if (action.equals("com.dallenia.mnd.action.GET_SDK_VERSION")) {
            m_ResultCode = NetWiseConstants.NWD_SDK_API_RESULT.OK;
            setResultCode(m_ResultCode.ordinal());
            
            // Set the result extras
            Bundle extras = new Bundle();
            
            // Add the SDK version
            extras.putString("com.dallenia.mnd.NWD_SDK_API_SDK_VERSION", MNDService.getSdkVersionNumber());
            setResultExtras(extras);
            
            // Stop broadcast, session has finished
            abortBroadcast();
	    }
        else if (action.equals("com.dallenia.mnd.action.GET_POLICY_VERSION")) {
            m_ResultCode = NetWiseConstants.NWD_SDK_API_RESULT.OK;
            setResultCode(m_ResultCode.ordinal());
            
            // Set the result extras
            Bundle extras = new Bundle();
            
            // Add the policy version
            extras.putString("com.dallenia.mnd.NWD_SDK_API_POLICY_VERSION", MNDService.getPolicyVersion());
            setResultExtras(extras);
            
            // Stop broadcast, session has finished
            abortBroadcast();
	    }			
		else if (m_ServiceState == NetWiseConstants.ServiceState.STARTING) {
			Log.w(LOGTAG, "Ignored onReceive as m_MNDService is starting and is not ready for API requests");
			m_ResultCode = NetWiseConstants.NWD_SDK_API_RESULT.SERVICE_NOT_READY;
			setResultCode(m_ResultCode.ordinal());
			abortBroadcast();
		}
		else if (m_ServiceState == NetWiseConstants.ServiceState.STOPPING) {
			Log.w(LOGTAG, "Ignored onReceive as m_MNDService is exiting");
			m_ResultCode = NetWiseConstants.NWD_SDK_API_RESULT.SERVICE_SHUTTING_DOWN;
			setResultCode(m_ResultCode.ordinal());
			abortBroadcast();
		}
		else {
			
	
			// These requests are handled by the service itself; after the state and no-effect
			// checks they are forwarded to SystemActionListener.
			if (action.equals("com.dallenia.mnd.action.START_ANALYTICS") ||
					action.equals("com.dallenia.mnd.action.STOP_ANALYTICS") ||
					action.equals("com.dallenia.mnd.action.START_QOS") ||
					action.equals("com.dallenia.mnd.action.STOP_QOS") ||
					action.equals("com.dallenia.mnd.action.SHUTDOWN_CM") ||
					action.equals("com.dallenia.mnd.action.RESUME_CM") ||
					action.equals("com.dallenia.mnd.action.SHUTDOWN_RM") ||
					action.equals("com.dallenia.mnd.action.RESUME_RM") ||
					action.equals("com.dallenia.mnd.action.APPLY_PENDING_CHANGES") || 
					action.equals("com.dallenia.mnd.action.POST_WIFI_CREDENTIALS") ||
					action.equals("CHECK_POLICY_UPDATE") ||
					action.equals("LAUNCH_CAPTIVE_PORTAL_BROWSER") ||
					action.equals("RESIDUAL_CARRIER_NETWORKS_RECEIVED_BY_HOST_APP") ||
					action.equals("RESIDUAL_CARRIER_NETWORKS_VIEWED_BY_USER") ||
					action.equals("RESIDUAL_CARRIER_NETWORKS_NEVER_REMIND") ||
					action.equals("com.dallenia.netwise.REQUEST_QUERY_ANALYTICS_USAGE_DATA") ||
					action.equals("com.dallenia.netwise.REQUEST_DELETE_ANALYTICS_USAGE_DATA") ||
					action.equals("com.dallenia.netwise.REQUEST_START_REALTIME_RXTX_UPDATES") ||
					action.equals("com.dallenia.netwise.REQUEST_STOP_REALTIME_RXTX_UPDATES") ||
					action.equals("com.dallenia.netwise.IN_HOTSPOT_PROXIMITY") ||
					action.equals("com.dallenia.netwise.OUT_HOTSPOT_PROXIMITY") ||
					action.equals("com.dallenia.netwise.NOTIFY_ACTIVE_VIEW")) {

				// These requests need a running service; reject them while it is stopped
				if (m_ServiceState == NetWiseConstants.ServiceState.STOPPED || m_ServiceState == NetWiseConstants.ServiceState.UNKNOWN) {

					// A stopped or unknown service is reported as SERVICE_DISABLED when
					// mnd_enabled is false, and as SERVICE_NOT_RUNNING otherwise.
					SharedPreferences sharedPrefs =  context.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
					if (!sharedPrefs.getBoolean("mnd_enabled", MNDService.GetDefaultNWDEnabledValue())) {
						Log.w(LOGTAG, "Ignored onReceive as NWD is disabled");
						m_ResultCode = NetWiseConstants.NWD_SDK_API_RESULT.SERVICE_DISABLED;
					} else {
						Log.w(LOGTAG, "Ignored onReceive as m_MNDService is not ready");
						m_ResultCode = NetWiseConstants.NWD_SDK_API_RESULT.SERVICE_NOT_RUNNING;
					}
					setResultCode(m_ResultCode.ordinal());
					abortBroadcast();
					return;
				}
				// With no registered service instance, the request is not forwarded and leaves
				// through the common result code below as SERVICE_NOT_RUNNING.
				if (m_MNDService == null) {
					m_ResultCode = NetWiseConstants.NWD_SDK_API_RESULT.SERVICE_NOT_RUNNING;
				}
				else
				{
					// Only forward intents that are safe, valid and possible under the current conditions
					PolicyOverrides po = PolicyOverrides.GetInstance();
					// Snapshot of the override flags, used only to detect requests that would
					// change nothing.
					Boolean bAnalytics = po.getAnalytics();
					Boolean bQoS = po.getQoS();
					Boolean bCMSuspended = po.getCMSuspended();
					Boolean bRMSuspended = po.getRMSuspended();
					Boolean bNoEffect = false;
					// Each start/stop or shutdown/resume request is a no-op when its flag already
					// matches; e.g. STOP_QOS while getQoS() is false, or SHUTDOWN_CM while CM is
					// already suspended.
					if (action.equals("com.dallenia.mnd.action.START_ANALYTICS") && bAnalytics)
						bNoEffect = true;
					if (action.equals("com.dallenia.mnd.action.STOP_ANALYTICS") && !bAnalytics)
						bNoEffect = true;
					if (action.equals("com.dallenia.mnd.action.START_QOS") && bQoS)
						bNoEffect = true;
					if (action.equals("com.dallenia.mnd.action.STOP_QOS") && !bQoS)
						bNoEffect = true;
					if (action.equals("com.dallenia.mnd.action.SHUTDOWN_CM") && bCMSuspended)
						bNoEffect = true;
					if (action.equals("com.dallenia.mnd.action.RESUME_CM") && !bCMSuspended)
						bNoEffect = true;
					if (action.equals("com.dallenia.mnd.action.SHUTDOWN_RM") && bRMSuspended)
						bNoEffect = true;
					if (action.equals("com.dallenia.mnd.action.RESUME_RM") && !bRMSuspended)
						bNoEffect = true;
					// There is nothing to apply when both the CM and RM suspended flags equal
					// their recorded original states.
					if (action.equals("com.dallenia.mnd.action.APPLY_PENDING_CHANGES")) {
						if ((po.bOriginalCMSuspendedState.booleanValue() == po.getCMSuspended()) &&
								(po.bOriginalRMSuspendedState.booleanValue() == po.getRMSuspended()))
							bNoEffect = true;
					}
					// A no-effect request gets NO_EFFECT and is not forwarded to the service.
					if (bNoEffect) {
						Log.w(LOGTAG, "Ignored onReceive as API has no effect");
						m_ResultCode = NetWiseConstants.NWD_SDK_API_RESULT.NO_EFFECT;
						setResultCode(m_ResultCode.ordinal());
						abortBroadcast();
						return;
					}
														
					// A policy update check is not forwarded. It becomes an explicit
					// READY_FOR_DATA_DOWNLOAD broadcast to the NWDReceiver component in this
					// package with force_download set, and the result is OK at once.
					if (action.equals("CHECK_POLICY_UPDATE")) {
						m_ResultCode = NetWiseConstants.NWD_SDK_API_RESULT.OK;
						setResultCode(m_ResultCode.ordinal());
						Intent in = new Intent("READY_FOR_DATA_DOWNLOAD");
						ComponentName cn = new ComponentName(context.getPackageName(),
					    		"com.dallenia.EDM.NWDReceiver");
					    in.setComponent(cn);
					    in.putExtra("force_download", true);
					    in.putExtra("magicword", "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");
					    Log.v(LOGTAG, "Sending Intent: " + in.toString());
						UtilityFuncs.SendBroadcast(context, in);
						abortBroadcast(); // Closes this intent to the other listeners.
						return;
					}
					// Reject a toggle request while a different toggle is still pending
			        if ((action.equals("com.dallenia.mnd.action.SHUTDOWN_CM") ||
			        		action.equals("com.dallenia.mnd.action.RESUME_CM")) &&
			        		!bSetPending &&
			        		po.bOriginalCMSuspendedState.booleanValue() != po.getCMSuspended()) {
			            // Reached for a CM toggle without set_pending while CM already differs
			            // from its original state; e.g. original not suspended and current
			            // suspended, then RESUME_CM gets CONFLICTS_PENDING_ACTION. With
			            // set_pending the request skips this check.
			            m_ResultCode = NetWiseConstants.NWD_SDK_API_RESULT.CONFLICTS_PENDING_ACTION;
			            setResultCode(m_ResultCode.ordinal());
		                abortBroadcast();
		                return;
			        }
	
			        // The same rule for RM toggles, judged against bOriginalRMSuspendedState.
			        if ((action.equals("com.dallenia.mnd.action.SHUTDOWN_RM") ||
			        		action.equals("com.dallenia.mnd.action.RESUME_RM")) &&
			        		!bSetPending &&
			        		po.bOriginalRMSuspendedState.booleanValue() != po.getRMSuspended()) {
			            m_ResultCode = NetWiseConstants.NWD_SDK_API_RESULT.CONFLICTS_PENDING_ACTION;
			            setResultCode(m_ResultCode.ordinal());
		                abortBroadcast();
		                return;
			        }

			        // Only SHUTDOWN_CM without set_pending marks an API operation in progress in
			        // WiFiEngine before forwarding; every other forwarded request leaves that flag
			        // alone.
			        if (!bSetPending &&
			            action.equals("com.dallenia.mnd.action.SHUTDOWN_CM")) {
			            if (context != null)
			            {
					        Log.v(LOGTAG, "[ACTION_SHUTDOWN_CM] Executing WiFiEngine.SetNWDAPIOperationInProgress(true)");
			            	WiFiEngine.SetNWDAPIOperationInProgress(context, true); 
			            }
			        }
			        // Forward the intent, regardless of bSetPending
					SystemActionListener.getInstance().ForwardIntent(intent, true /*checkPermissions*/);
				}
			}
			else if (action.equals("com.dallenia.mnd.action.SHUTDOWN")) {
				// SHUTDOWN is handled here rather than forwarded: it persists the disabled flag
				// and, if the service is running, stops it.
				SharedPreferences sharedPrefs =  context.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);

				// An already disabled NWD gives NO_EFFECT and an UNKNOWN state gives
				// SERVICE_NOT_READY; in both cases the stored flag is not changed.
				if (!sharedPrefs.getBoolean("mnd_enabled", MNDService.GetDefaultNWDEnabledValue())) {
					Log.w(LOGTAG, "Ignored onReceive as API has no effect");
					m_ResultCode = NetWiseConstants.NWD_SDK_API_RESULT.NO_EFFECT;
					setResultCode(m_ResultCode.ordinal());
					abortBroadcast();
					return;
				}
				else if (m_ServiceState == NetWiseConstants.ServiceState.UNKNOWN)
				{
					Log.w(LOGTAG, "Ignored onReceive as service not ready");
					m_ResultCode = NetWiseConstants.NWD_SDK_API_RESULT.SERVICE_NOT_READY;
					setResultCode(m_ResultCode.ordinal());
					abortBroadcast();
					return;
				}
				// commit writes synchronously, so the disabled flag is stored before the service
				// is stopped. updateEnabledState gets 2 here, while the enable path in
				// Process_ACTION_RESUME passes 1.
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putBoolean("mnd_enabled", false);
				editor.commit();
				P2MSDK_wrapper.getInstance().updateEnabledState(2);
				// Only a STARTED service is stopped; in other states that reach this point, such
				// as STOPPED, only the stored flag changes.
				if (m_ServiceState == NetWiseConstants.ServiceState.STARTED)
				{
					Intent	serviceIntent =	new Intent();
					ComponentName componentName	= new ComponentName(context.getPackageName(), MNDService.class.getName());
					serviceIntent.setComponent(componentName);
					serviceIntent.setAction(MNDService.class.getName());
		    	    Log.v(LOGTAG, "Executing context.stopService(serviceIntent)");

					Log.v(LOGTAG, "Executing WiFiEngine.SetNWDAPIOperationInProgress(true)");
		            // The operation flag is set and user profiles are re-enabled before
		            // stopService, while the registered service instance is still there to call.
		            WiFiEngine.SetNWDAPIOperationInProgress(context, true);
					
		            // If API:disable is sent, enable all disabled user profiles
		            if (m_MNDService != null) {
		            	Log.v(LOGTAG, "[NWD_3558] Executing m_MNDService.EnableAllDisabledUserProfiles(true)");
		            	m_MNDService.EnableAllDisabledUserProfiles(true);
		            }
		            
		    	    context.stopService(serviceIntent);
				}

				
			}
			else if (action.equals("com.dallenia.mnd.action.START")) {

				// On failure, checkNWDPermissions has already set SERVICE_NEED_PERMISSIONS and
				// aborted, so returning here skips the common result code at the end.
				if (checkNWDPermissions() == false)
					return;
				
				// Clear any init-string values left from an earlier call before parsing this one.
				m_bApplyInitString = false;
				m_sUrlAnalytics = "";
				m_sUrlPolicy = "";
				if (intent.hasExtra("init_string")) {
					String	sInitString = intent.getStringExtra("init_string");
					Log.i(LOGTAG, String.format(Locale.ENGLISH,"[NWD_2269] InitString=[%s]", UtilityFuncs.sanitizeInput(sInitString)));
					
					if (!sInitString.isEmpty()) {

						try {
							// The init string is Base64 without line wrapping; the decoded bytes
							// are turned back into JSON text by AESEncryptDecrypt. Invalid Base64
							// throws IllegalArgumentException, which is caught below.
							byte[] base64DecodedBytes = Base64.decode(sInitString, Base64.NO_WRAP);
							
							String sPlaneTextJson = AESEncryptDecrypt.decryptString(base64DecodedBytes); 
							
							Log.w(LOGTAG, "[NWD_2269] sPlaneTextJson=[" + sPlaneTextJson + "]");

							try {
								// Parse the decrypted init string
								JSONObject jsonRootObject = new JSONObject(sPlaneTextJson);
	
								// Read the config object from the root object
								JSONObject jsonObjConfig = jsonRootObject.getJSONObject("config");
								
								// optString returns an empty string for a missing key. A missing
								// config object has already thrown JSONException from
								// getJSONObject and left m_bApplyInitString false.
								m_sUrlAnalytics = jsonObjConfig.optString("analyticsUrl");
								m_sUrlPolicy = jsonObjConfig.optString("bootstrapUrl");
								
								// An init string that gives neither URL is invalid.
								m_bApplyInitString = !(m_sUrlAnalytics.isEmpty() && m_sUrlPolicy.isEmpty());
								
								Log.w(LOGTAG, "[NWD_2269] InitString: m_sUrlAnalytics["+m_sUrlAnalytics+"], m_sUrlPolicy["+m_sUrlPolicy+"]");
							}
							// Handle any JSON malformattings
							catch (JSONException e) {
								// After any parse failure m_bApplyInitString stays false, so the
								// request is rejected below.
								Log.w(LOGTAG, "[NWD_2269] Init String is not in valid JSON format");
							}
						}
						catch (IllegalArgumentException ill)
						{
							Log.w(LOGTAG, "[NWD_2269] Illegal argument exception, invalid Base64 string");
						}
					}
				} else {
					Log.w(LOGTAG, "[NWD_2269] InitString was not specified");
				}
				
				// Validate, that InitString Dictionary contains mandatory parameters
				if (!m_bApplyInitString)
				{
					Log.w(LOGTAG, "[NWD_2269] Invalid or missing init string");

					// START fails with this code for a missing extra, an empty string, bad Base64,
					// bad JSON, a missing config, or a config that holds neither URL.
					m_ResultCode = NetWiseConstants.NWD_SDK_API_RESULT.INVALID_OR_MISSING_INIT_STRING;
					setResultCode(m_ResultCode.ordinal());
					abortBroadcast();
					return;
				}
				// START shares the enable-and-start path with RESUME, with m_bApplyInitString now
				// true so the URLs can be saved.
				Process_ACTION_RESUME(context, action);
			}
			else if (action.equals("com.dallenia.mnd.action.RESUME")) {
				// RESUME is refused on this build flavor; API_NOT_SUPPORTED is written by the
				// common code at the end.
				if (SMSIMNDApplication.getFlavor().isFlavorCharterSDK()) {
					Log.w(LOGTAG, "RESUME API is not supported");
					m_ResultCode = NetWiseConstants.NWD_SDK_API_RESULT.API_NOT_SUPPORTED;
				} else {
					if (!checkNWDPermissions())
						return;

					// RESUME carries no init string, so the enable path saves no URLs.
					m_bApplyInitString = false;
					m_sUrlAnalytics = "";
					m_sUrlPolicy = "";

					Process_ACTION_RESUME(context, action);
				}
			}
			else {
				Log.w(LOGTAG, "Unknown SDK intent action");
				// An action matched by none of the branches is answered with INVALID_PARAM.
				m_ResultCode = NetWiseConstants.NWD_SDK_API_RESULT.INVALID_PARAM;
			}

			// Common exit for branches that set m_ResultCode without aborting; a forwarded request
			// keeps the OK set at the top of onReceive.
			setResultCode(m_ResultCode.ordinal());
			abortBroadcast();
		}
	}

	/**
	 * Missing permissions only trigger a notification. The check fails only without phone
	 * permission; then it sets SERVICE_NEED_PERMISSIONS and aborts the broadcast itself, so
	 * callers just return on false.
	 */
	private boolean checkNWDPermissions() {
		// If any permissions are missing, we'll send a notification and set the API result to SERVICE_NEED_PERMISSIONS
		List<String> missingPermissions = PermissionsHelper.getInstance().getPermissionsToRequest();
		if (!missingPermissions.isEmpty()) {
			PermissionsHelper.getInstance().SendMissingPermissionsNotification(missingPermissions);
		}

		// At this stage, we absolutely cannot continue running NWD if we don't have phone permissions
		if (!PermissionsHelper.getInstance().isPhonePermissionGranted()) {
			Log.w(LOGTAG, "checkNWDPermissions(): Phone permissions has not been granted");
			m_ResultCode = NetWiseConstants.NWD_SDK_API_RESULT.SERVICE_NEED_PERMISSIONS;
			setResultCode(m_ResultCode.ordinal());
			abortBroadcast();
			return false;
		}

		return true;
	}

	/**
	 * Shared by START and RESUME. If NWD is already enabled, a starting or started service makes
	 * the request NO_EFFECT. Otherwise it enables NWD, records this package and the action as
	 * restart source and reason, and may save the init-string URLs. In both cases a STOPPED or
	 * UNKNOWN service is then started, and the caller writes the final result code from
	 * m_ResultCode.
	 */
	private void Process_ACTION_RESUME(Context context, String action) {
		SharedPreferences sharedPrefs =  context.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
		if (sharedPrefs.getBoolean("mnd_enabled", MNDService.GetDefaultNWDEnabledValue())) {
				if (m_bApplyInitString) {
					// InitString is ignored, NWD is already enabled
					Log.w(LOGTAG, "[NWD_2269] InitString will be ignored as API has no effect at this point");
				}
				// If NWD is enabled but the service is stopped or unknown, control falls through
				// to the service start below.
				if (m_ServiceState == NetWiseConstants.ServiceState.STARTING || m_ServiceState == NetWiseConstants.ServiceState.STARTED) {
					Log.w(LOGTAG, "Ignored onReceive as API has no effect");
					m_ResultCode = NetWiseConstants.NWD_SDK_API_RESULT.NO_EFFECT;
					setResultCode(m_ResultCode.ordinal());
					abortBroadcast();
					return;
				}
		} else {
			// Re-enable NWD and record who restarted it and why
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putBoolean("mnd_enabled", true);
			editor.putString("AppLastRestartSource", context.getPackageName());
			editor.putString("AppLastRestartReason", action);
			if (m_bApplyInitString) {
				// Only the first init string received while NWD was disabled is saved;
				//					 later starts keep the URLs stored then

				boolean bInitStringFlag = sharedPrefs.getBoolean("initstringflag", false);
				// initstringflag is set together with the URLs and is never cleared in this class,
				// so a later START while disabled with new URLs keeps the first pair.
				if (!bInitStringFlag) {
					editor.putString("analytics_url", m_sUrlAnalytics);
					editor.putString("policy_url", m_sUrlPolicy);
					editor.putBoolean("initstringflag", true);
					Log.w(LOGTAG, "[NWD_2269] Saving init string URLs to the SharedPreferences: m_sUrlAnalytics["+m_sUrlAnalytics+"], m_sUrlPolicy["+m_sUrlPolicy+"]");
				}
				else {
					Log.w(LOGTAG, "[NWD_2269] The init string URLS were already saved to the SharedPreferences in a previous service start");
				}
			}
			// One commit stores the enabled flag, restart source, reason and any URLs together.
			editor.commit();
			P2MSDK_wrapper.getInstance().updateEnabledState(1);
		}
		// Also reached when NWD was already enabled but the service is not running; the intent
		// names MNDService explicitly by package and class.
		if (m_ServiceState == NetWiseConstants.ServiceState.STOPPED || m_ServiceState == NetWiseConstants.ServiceState.UNKNOWN) {
			Intent	serviceIntent =	new Intent();
			ComponentName componentName	= new ComponentName(context.getPackageName(), MNDService.class.getName());
			serviceIntent.setComponent(componentName);
			serviceIntent.setAction(MNDService.class.getName());
    	    Log.v(LOGTAG, "Executing context.startService(serviceIntent)");
    	    MNDService.StartService(context, serviceIntent);
		}
	}	

	/**
	 * These two methods are the only writers of the static service reference, which gates
	 * forwarding and profile re-enabling in onReceive.
	 */
	public static void ClearMNDService() { m_MNDService = null; }
	public static void SetMNDService(MNDService mndService) { m_MNDService = mndService; }
	
	/**
     * Name of the flag that marks an NWD API operation as in progress
     */
    public static final String NWDAPIOperationInProgress = "nwd_api_operation_inprogress";
    

	// Broadcast receiver private variable declarations
    private NetWiseConstants.NWD_SDK_API_RESULT m_ResultCode = NetWiseConstants.NWD_SDK_API_RESULT.OK;
    /**
     * Static, so a service registered once is seen by every receiver instance until it is cleared.
     */
    private static MNDService  m_MNDService = null;
    /**
     * Overwritten at the start of each onReceive; UNKNOWN is only the initial value.
     */
    private NetWiseConstants.ServiceState m_ServiceState = NetWiseConstants.ServiceState.UNKNOWN;
    /**
     * True only after START has decoded an init string with at least one URL; START and RESUME
     * both reset it before use.
     */
    private boolean m_bApplyInitString = false;
    
    private String m_sUrlAnalytics = "";
    private String m_sUrlPolicy = "";
}
