/*
 * Receives broadcasts that let other apps query and control the monitoring service, answering
 * through result codes and result extras. Every branch keys off the intent action. The data-usage
 * register and unregister actions need no key. All other actions require a "magicword" extra: one
 * fixed value unlocks the full command set, and a second unlocks only the settings query. A static
 * reference to the running MNDService, set and cleared through SetMNDService and ClearMNDService,
 * decides for most actions whether the intent goes to the service or is handled here, often by
 * writing to the "netwise_preferences" store.
 */
package com.dallenia.mnd;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.dallenia.eulastamper.SmartOffloadFeatures;
import com.dallenia.nwd.log.MNDLog;

/**
 * Keeps no instance state; the only shared state is the static service reference at the end of the
 * class, which every service-dependent branch reads.
 */
public final class ServiceManager extends BroadcastReceiver
{
    /**
     * Checks run in a fixed order: the two data-usage registration pairs first, then the key, then
     * the per-action handlers. Result codes used here are 0 for success and 1 when the requested
     * operation could not run. Code 2 means a missing argument or an action the second key does
     * not allow, 3 means a missing or unknown key, and 4 means a request needing the service was
     * handled without it or refused.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
		String action = intent.getAction();
		
		// A null action is only logged; no result code is set and the broadcast is not aborted.
		if(action == null){
		    MNDLog.e("MNDLOG_JAVA_ServiceManager","Datausage_Tracking:- ENTER ServiceManager onReceive . Intent = null ");
		}
		else{
		    MNDLog.v("MNDLOG_JAVA_ServiceManager","Datausage_Tracking:- ENTER ServiceManager onReceive . Intent = "+action);
		
		// The real and SIMULATION_ variants take the same path, and neither needs the key.
		if((action.equals("UNREGISTER_FOR_DATA_USAGE_NOTIFICATIONS")) ||
		   (action.equals("SIMULATION_UNREGISTER_FOR_DATA_USAGE_NOTIFICATIONS"))){
			if (m_MNDService!=null){
				m_MNDService.ToastMessage(" NWD Rcvd "+action, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
				// The running service is handed this receiver along with the context and intent;
				// no result code is set here in that case.
				m_MNDService.HandleDMClientAPIBroadcastIntent(this, context, intent);
			}
			else{
				MNDLog.v("MNDLOG_JAVA_ServiceManager","Datausage_Tracking:- NWD service not running, Handling UNREGISTER_FOR_DATA_USAGE_NOTIFICATIONS");
				// Service not running: drop the cached registration of this subscriber
				String sSubscriberId = intent.getStringExtra("subscriber_id");
				// The cached registration is removed by subscriber id; an absent extra passes
				// null.
				DataUsageForEMCS.RemovePolicyServerSettingsFromCache(context, sSubscriberId);
				
				// Code 4 tells the sender the request was handled without the running service.
				setResultCode(4);
			}
		}
		
		else if((action.equals("REGISTER_FOR_DATA_USAGE_NOTIFICATIONS")) ||
				(action.equals("SIMULATION_REGISTER_FOR_DATA_USAGE_NOTIFICATIONS"))){
				if (m_MNDService!=null){
					m_MNDService.ToastMessage("NWD Rcvd "+action, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
					m_MNDService.HandleDMClientAPIBroadcastIntent(this, context, intent);
				}
				else{
					MNDLog.v("MNDLOG_JAVA_ServiceManager","Datausage_Tracking:- NWD service not running, Handling REGISTER_FOR_DATA_USAGE_NOTIFICATIONS");
					// Service not running: persist the registration settings
					double MaximumAllowedDataUsageLimit = intent.getLongExtra("maximum_data_usage_allowed_monthly", 0);
	                double MinimumRequiredDataUsageLimit = intent.getLongExtra("minimum_data_usage_required_monthly", 0);
	                int nMaximumAllowedDaystohitMinimumRequiredDataUsageLimit 
					= intent.getIntExtra("minimum_days_required_monthly ", 0);
	                int nStartBillingDateOftheMonth = intent.getIntExtra("start_day_of_billing",0);
	                String sSubscriberId = intent.getStringExtra("subscriber_id");
	                
	                // reply_to is an Intent supplied by the caller and passed on with the
	                // settings; it is null when the extra is absent.
	                Intent replyTo = intent.getParcelableExtra("reply_to");
	                
	                // The context and reply intent come after the four numeric settings in this
	                // call, ahead of the subscriber id.
	                DataUsageForEMCS.PersistPolicyServerSettingsForRegistration(MaximumAllowedDataUsageLimit, MinimumRequiredDataUsageLimit, 
	                		nMaximumAllowedDaystohitMinimumRequiredDataUsageLimit, nStartBillingDateOftheMonth, 
	                		context, replyTo, sSubscriberId);
	                setResultCode(4);
				}
		} else{
			// Every action past this point requires the magicword extra; packagename is read here
			// but used only by RESUME.
			final String magicWord = intent.getStringExtra("magicword");
            final String packageNameFromCaller = intent.getStringExtra("packagename");
			// A request without a key gets 3 and is aborted, so no lower-priority receiver handles
			// it either.
			if (magicWord == null)
			{
				// if there is no magic word then fail
				MNDLog.v("MNDLOG_JAVA_ServiceManager","Missing required parameter");
				setResultCode(3);
				abortBroadcast();
			}
			else if (magicWord.contentEquals("{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}"))
			{
				// Under the first key all actions below are available; an action matched by none
				// of them falls through without setting a result or aborting.
				if (action.equals("GET_MND_SETTINGS")){
					// Mode 0x4 is Context.MODE_MULTI_PROCESS, used on every preference access in
					// this receiver so values written by another process are re-read.
					SharedPreferences settings = context.getSharedPreferences("netwise_preferences", 0x4);
		        	Bundle bnd1 = new Bundle();
		        	// MNDSuspended is the inverse of mnd_enabled; if that key was never written
		        	// the service's default decides, so a default of true reports false.
		        	bnd1.putBoolean("MNDSuspended",
		        			!settings.getBoolean(
		        			"mnd_enabled",
		        			MNDService.GetDefaultNWDEnabledValue()));
		        	setResultExtras( bnd1);
			        setResultCode(0);
			        abortBroadcast();
				}
				else if (action.equals("FORCE_P2M_POLL")){
					MNDLog.v("MNDLOG_JAVA_ServiceManager","ServiceManager FORCE_P2M_POLL");
					// A stub wrapper cannot poll, so the sender gets 1 and no retry is started.
					if ( P2MSDK_wrapper.getInstance().isStub() ) {
						setResultCode(1);
					} else {
						P2MSDK_wrapper.getInstance().retry(context);
						setResultCode(0);
					}
					abortBroadcast();
				}
				else if (action.equals("SHUTDOWN"))
				{
					MNDLog.v("MNDLOG_JAVA_ServiceManager","@emg ServiceManager SHUTDOWN");
					// The unhook message is sent only when both the service and its messenger
					// exist; a RemoteException is printed and the shutdown still continues.
					if ((m_MNDService!=null) && (m_MNDService.mMessenger != null))
					{
					   //ask Netwise Monitor to unhook
					    Message msg = Message.obtain(null, 5,0,0);
					    try {
					        Log.v("MNDLOG_JAVA_ServiceManager","@emg asking Netwise Monitor to unhook");
					        m_MNDService.mMessenger.send(msg);
					    } catch (RemoteException e) {
					   		e.printStackTrace();
					    }
					}
					SharedPreferences settings = context.getSharedPreferences("netwise_preferences", 0x4);
					SharedPreferences.Editor edit = settings.edit(); 
			        // After this synchronous commit, GET_MND_SETTINGS reports MNDSuspended as true
			        // under either key.
			        edit.putBoolean("mnd_enabled", false);
			        edit.commit();
					/*
					 * If the MNDService instance is not null then set delay for service stop call
					 * If service instance is null, then stop MNDService right away
					 */
					if(m_MNDService != null){
						// With a live service the stop is deferred by handing 1000 to the service,
						// after the unhook message above was queued.
						m_MNDService.SetDelayedServiceStop(1000);
					} else{
					   Log.w("MNDLOG_JAVA_ServiceManager","@emg ServiceManager SHUTDOWN: m_MNDService == null");
					   
					   Intent serviceIntent = new Intent();
					   // The explicit component targets MNDService in this app's own package, so
					   // stopService can run without an instance reference.
					   serviceIntent.setComponent(new ComponentName( context.getPackageName(),"com.dallenia.mnd.MNDService"));
					   serviceIntent.setAction("com.dallenia.mnd.MNDService");
					   
					   MNDLog.v("MNDLOG_JAVA_SERVICE","MNDLOG_JAVA_SERVICE :- Executing context.stopService(serviceIntent), for permissions activity completed");
					   context.stopService(serviceIntent);
					}
					// SHUTDOWN passes 2 here and RESUME passes 1, keeping the wrapper in step with
					// the mnd_enabled value just written.
					P2MSDK_wrapper.getInstance().updateEnabledState(2);
			        setResultCode(0);
			        abortBroadcast();
				}
				else if (action.equals("RESUME"))
				{
					Log.v("MNDLOG_JAVA_ServiceManager","@emg ServiceManager RESUME");
					SharedPreferences settings = context.getSharedPreferences("netwise_preferences", 0x4);
					SharedPreferences.Editor edit = settings.edit(); 
			        edit.putBoolean("mnd_enabled", true);
			        // The restart source falls back to the fixed default package when packagename
			        // is null or empty: an empty string stores the default, and a non-empty name
			        // is stored as given.
			        String strPackageName = null;
 		            String strRestartReason = "Service Resume";	
 		            
 		            // if packageNameFromCaller is not null and not empty than use that packageName
 		            if(packageNameFromCaller != null)
 					{
						if(packageNameFromCaller.length() > 0)
						{
			 				strPackageName = packageNameFromCaller;
						}
						else
						{
							// Default to EMCS package name
			 		        strPackageName = "com.dallenia.EMCS";
						}
							
 					}
 					else
 					{
 							// Default to EMCS package name
 			 		        strPackageName = "com.dallenia.EMCS";
 					}
			        
			        // mnd_enabled, the source and the reason are written in a single commit, so
			        // all three are stored before the service start below.
			        edit.putString( "AppLastRestartSource" , strPackageName );
			        edit.putString( "AppLastRestartReason" , strRestartReason );
			        edit.commit();
					
			        Intent serviceIntent = new Intent();
					serviceIntent.setComponent(new ComponentName( context.getPackageName(),"com.dallenia.mnd.MNDService"));
					serviceIntent.setAction("com.dallenia.mnd.MNDService");
					MNDLog.v("MNDLOG_JAVA_ServiceManager","@emg ServiceManager RESUME :- Executing context.startService(serviceIntent)");
					// The start goes through MNDService.StartService with the explicit intent
					// built above.
					MNDService.StartService(context, serviceIntent);
					P2MSDK_wrapper.getInstance().updateEnabledState(1);
			        setResultCode(0);
			        abortBroadcast();
				}
				else if (action.equals("GET_POLICY_VERSION")){
					// Needs the live service; without it the sender gets 4. The broadcast is
					// aborted in both cases.
					if ((m_MNDService!=null)){
						MNDLog.v("MNDLOG_JAVA_ServiceManager","Policypush_Tracking- Calling MNDService to process GET_POLICY_VERSION");
						m_MNDService.HandleDMClientAPIBroadcastIntent(this, context, intent);
					}
					else{
						MNDLog.v("MNDLOG_JAVA_ServiceManager","Policypush_Tracking- Failed to process GET_POLICY_VERSION, MNDService is null");
						setResultCode(4);
					}
					abortBroadcast();
					}
				else if (action.equals("QUERY_GLSALERT"))
				{
					Bundle bnd1 = new Bundle();
					// Both keys are always put into the result bundle, each mirroring the current
					// static MNDGLSAlert state.
					if (MNDGLSAlert.IsActive()) bnd1.putBoolean("active", true);
					else bnd1.putBoolean("active", false);
					if (MNDGLSAlert.IsNeverRemindMeAgainDisplayed()) bnd1.putBoolean("never_remind_me_displayed", true);
					else bnd1.putBoolean("never_remind_me_displayed", false);
					setResultExtras( bnd1);
			        setResultCode(0);
			        abortBroadcast();
				}
				else if (action.equals("GLSALERT_ACTION"))
				{
					String buttonX = intent.getStringExtra("buttonnumber");
					if (buttonX != null && buttonX.length()>0)
					{
				        // buttonnumber is a decimal string, so "2" simulates button 2. A null or
				        // empty value returns 2 without parsing, and non-numeric text makes
				        // Integer.parseInt throw NumberFormatException out of onReceive.
				        int buttonX_int = Integer.parseInt(buttonX);
						// Code 0 means the simulated click was accepted; 1 means
						// SimulateButtonClick returned false.
						if (MNDGLSAlert.SimulateButtonClick(context, buttonX_int)) setResultCode(0);
						else setResultCode(1);
					}
					else
						setResultCode(2);
					
			        abortBroadcast();
				}
				else if (action.equals("QUERY_EULA"))
				{
					Bundle bnd1 = new Bundle();
					// Only the active flag is reported for the acceptance screen.
					if (UserAcceptance.IsActive()) bnd1.putBoolean("active", true);
					else bnd1.putBoolean("active", false);
					setResultExtras( bnd1);
					setResultCode(0);
			        abortBroadcast();
				}
				else if (action.equals("ACCEPT_EULA"))
				{
					// The simulated acceptance always answers 0; no return value is checked.
					UserAcceptance.SimulateAccept(context);
			        setResultCode(0);
			        abortBroadcast();
				}
                else if (action.equals("QUERY_WIFI_ALERT"))
                {
                    Bundle bnd1 = new Bundle();
                    // Same two-flag reply as the GLS alert query, taken from MNDWiFiAlert.
                    if (MNDWiFiAlert.IsActive()) bnd1.putBoolean("active", true);
                    else bnd1.putBoolean("active", false);
                    if (MNDWiFiAlert.IsNeverRemindMeAgainDisplayed()) bnd1.putBoolean("never_remind_me_displayed", true);
                    else bnd1.putBoolean("never_remind_me_displayed", false);
                    setResultExtras( bnd1);
                    setResultCode(0);
                    abortBroadcast();
                }
                else if (action.equals("WIFI_ALERT_ACTION"))
                {
                    String buttonX = intent.getStringExtra("buttonnumber");
                    if (buttonX != null && buttonX.length()>0)
                    {
                        // Same parsing and codes as GLSALERT_ACTION: 0 accepted, 1 rejected, 2
                        // missing number.
                        int buttonX_int = Integer.parseInt(buttonX);
                        if (MNDWiFiAlert.SimulateButtonClick(context, buttonX_int)) setResultCode(0);
                        else setResultCode(1);
                    }
                    else
                        setResultCode(2);
                    
                    abortBroadcast();
                }
				else if((action.equals("REGISTER_READY_FOR_DATA_DOWNLOAD_NOTIFICATIONS"))){
					// This action and every one after it under this key set no result code and do
					// not abort, so the broadcast continues to lower-priority receivers.
					MNDLog.d("MNDLOG_JAVA_ServiceManager","REGISTER_READY_FOR_DATA_DOWNLOAD_NOTIFICATIONS");
			        Boolean bIntentHandled = false;
					// The service gets the intent only when the service and its proxy exist, both
					// policy engines exist, settings are ready and the policy is applied; each
					// failed check logs which step is missing.
					if (m_MNDService != null){
						if (m_MNDService.mnd_proxy != null){
							if(m_MNDService.mnd_proxy.m_dataDownloadPolicyEngine != null){
								if(m_MNDService.mnd_proxy.m_policysettingseng != null){
									if(m_MNDService.mnd_proxy.m_policysettingseng.ArePolicySettingsReady()){
										if(m_MNDService.mnd_proxy.IsPolicyApplied()){
											m_MNDService.HandleDMClientAPIBroadcastIntent(this, context, intent);
											bIntentHandled = true;
										}
										else{
											MNDLog.d("MNDLOG_JAVA_ServiceManager","REGISTER_READY_FOR_DATA_DOWNLOAD_NOTIFICATIONS: MND data policy is not applied yet!");
										}
									} else{
										MNDLog.d("MNDLOG_JAVA_ServiceManager","REGISTER_READY_FOR_DATA_DOWNLOAD_NOTIFICATIONS: MND data policy settings are not ready!");
									}
								} else{
									MNDLog.d("MNDLOG_JAVA_ServiceManager","REGISTER_READY_FOR_DATA_DOWNLOAD_NOTIFICATIONS: MND data policy settings engine is null!");	
								}
							} else{
								MNDLog.d("MNDLOG_JAVA_ServiceManager","REGISTER_READY_FOR_DATA_DOWNLOAD_NOTIFICATIONS: MND data download policy engine is null!");
							}
						} else{
							MNDLog.d("MNDLOG_JAVA_ServiceManager","REGISTER_READY_FOR_DATA_DOWNLOAD_NOTIFICATIONS: MND proxy is null!");	
						}
					}else{
						MNDLog.d("MNDLOG_JAVA_ServiceManager","REGISTER_READY_FOR_DATA_DOWNLOAD_NOTIFICATIONS: MND service is null!");
					}
					
					// Any failed check above, not only a stopped service, falls back to storing
					// the registration in preferences.
					if(!bIntentHandled){
						MNDLog.v("MNDLOG_JAVA_ServiceManager","NWD service not running REGISTER_READY_FOR_DATA_DOWNLOAD_NOTIFICATIONS");
						Boolean register = intent.getBooleanExtra("register", false);
						Long timestamp = intent.getLongExtra("timestamp", 0);
						MNDLog.v("MNDLOG_JAVA_ServiceManager","REGISTER_READY_FOR_DATA_DOWNLOAD_NOTIFICATIONS "+
								"Saving to prefrence"+" Register:"+register+" TimeStamp:"+timestamp);
						if(register){
							SharedPreferences settings = context.getSharedPreferences("netwise_preferences", 0x4);
							// A stored 0 means no registration yet, and only then is the new
							// timestamp saved, so the earliest registration wins. For example, a
							// stored 0 with incoming 1500 saves 1500, and a later incoming 2000
							// leaves 1500. An unregister removes the key, so the next register
							// saves again.
							Long time = settings.getLong("timestamp", 0);
							if(0 == time){
								SharedPreferences.Editor edit = settings.edit();
								edit.putLong("timestamp", timestamp);
								edit.commit();
							}
						} else{
							SharedPreferences settings = context.getSharedPreferences("netwise_preferences", 0x4);
							SharedPreferences.Editor edit = settings.edit(); 
							edit.remove("timestamp");
							edit.commit();
						}
					}
				} else if(action.equals("RESET_CAPTIVE_PORTAL_CREDENTIALS")){
					if(m_MNDService != null){
						MNDLog.v("MNDLOG_JAVA_ServiceManager", "Received RESET_CAPTIVE_PORTAL_CREDENTIALS intent");
						m_MNDService.HandleAPIBroadcastIntent(this, context, intent);
					} else{
						MNDLog.v("MNDLOG_JAVA_ServiceManager", "Received RESET_CAPTIVE_PORTAL_CREDENTIALS "+
									"while MNDService is not active. Saving to prefrence");
						SharedPreferences settings = context.getSharedPreferences("netwise_preferences", 0x4);
						SharedPreferences.Editor edit = settings.edit(); 
						// Stored under the clearCredentials key so the reset request is kept while
						// the service is down.
						edit.putBoolean(EXTRA_CLEAR_CAPTIVE_PORTAL_CREDENTIALS, true);
						edit.commit();
					}
				} else if(action.equals("DISABLE_WIFI_NETWORK")){
					// This action and the analytics action below are dropped when the service is
					// down; nothing is persisted for them.
					if(m_MNDService != null){
						MNDLog.v("MNDLOG_JAVA_ServiceManager", "Received DISABLE_WIFI_NETWORK intent");
						m_MNDService.HandleAPIBroadcastIntent(this, context, intent);
					} else{
						MNDLog.v("MNDLOG_JAVA_ServiceManager", "Received DISABLE_WIFI_NETWORK "+
									"while MNDService is not active. Doing nothing!");
					}
				} else if(action.equals("com.dallenia.netwise.ACTION_KPI_CAPTIVE_PORTAL_ANALYTICS")){
					if(m_MNDService != null){
						MNDLog.v("MNDLOG_JAVA_ServiceManager", "Received CAPTIVE_PORTAL_ANALYTICS intent");
						m_MNDService.HandleAPIBroadcastIntent(this, context, intent);
					} else{
						MNDLog.v("MNDLOG_JAVA_ServiceManager", "Received CAPTIVE_PORTAL_ANALYTICS "+
									"while MNDService is not active. Doing nothing!");
					}
				} else if(action.equals("FORCE_DOWNLOAD_RESULT_NOTIFICATIONS")){
					MNDLog.d("MNDLOG_JAVA_ServiceManager","FORCE_DOWNLOAD_RESULT_NOTIFICATIONS");
					// Uses the same chain of checks as the register action but without the
					// applied-policy check and with no preference fallback, so a failed check is
					// only logged.
					if (m_MNDService != null){
						if (m_MNDService.mnd_proxy != null){
							if(m_MNDService.mnd_proxy.m_dataDownloadPolicyEngine != null){
								if(m_MNDService.mnd_proxy.m_policysettingseng != null){
									if(m_MNDService.mnd_proxy.m_policysettingseng.ArePolicySettingsReady()){
										m_MNDService.HandleDMClientAPIBroadcastIntent(this, context, intent);
									} else{
										MNDLog.d("MNDLOG_JAVA_ServiceManager","FORCE_DOWNLOAD_RESULT_NOTIFICATIONS: MND data policy settings are not ready!");
									}
								} else{
									MNDLog.d("MNDLOG_JAVA_ServiceManager","FORCE_DOWNLOAD_RESULT_NOTIFICATIONS: MND data policy settings engine is null!");	
								}
							} else{
								MNDLog.d("MNDLOG_JAVA_ServiceManager","FORCE_DOWNLOAD_RESULT_NOTIFICATIONS: MND data download policy engine is null!");
							}
						} else{
							MNDLog.d("MNDLOG_JAVA_ServiceManager","FORCE_DOWNLOAD_RESULT_NOTIFICATIONS: MND proxy is null!");	
						}
					}else{
						MNDLog.d("MNDLOG_JAVA_ServiceManager","FORCE_DOWNLOAD_RESULT_NOTIFICATIONS: MND service is null!");
					}
				} else if(action.equals("UPDATE_OFFLOAD_FEATURES_FOR_CAPTIVEPORTAL_SUCCESS")){
					if(m_MNDService != null){
						MNDLog.v("MNDLOG_JAVA_ServiceManager", "[NWD-2012][NWD-3426] Received UPDATE_OFFLOAD_FEATURES_FOR_CAPTIVEPORTAL_SUCCESS intent");
						// The feature store is obtained with the service as its context. The
						// AUTO_LOGIN extra, false when absent, picks which SSID and BSSID lists
						// are extended, and a missing SSID or BSSID extra passes null.
						SmartOffloadFeatures offloadFeatures = SmartOffloadFeatures.getInstance(m_MNDService);
						// remember the network either as an AP EULA network or as an auto login network
						if(!intent.getBooleanExtra("AUTO_LOGIN", false)){
							offloadFeatures.addAPEULANetwork(intent.getStringExtra("SSID"));
							offloadFeatures.addAPEULANetworkBSSID(intent.getStringExtra("BSSID"));
						} else{
							offloadFeatures.addAutoLoginNetwork(intent.getStringExtra("SSID"));
							offloadFeatures.addAutoLoginNetworkBSSID(intent.getStringExtra("BSSID"));
						}
					} else{
						MNDLog.v("MNDLOG_JAVA_ServiceManager", "[NWD-2012][NWD-3426] Received SMART_WEBVIEW_ACTIVITY_FINISHED "+
									"while MNDService is not active. Doing nothing!");
					}
				} else if(action.equals("SMART_WEBVIEW_ACTIVITY_FINISHED")){
					// Forwarded to the service when it is running; otherwise only logged.
					if(m_MNDService != null){
						MNDLog.v("MNDLOG_JAVA_ServiceManager", "[NWD-2012][NWD-3426] Received SMART_WEBVIEW_ACTIVITY_FINISHED intent");
						m_MNDService.HandleAPIBroadcastIntent(this, context, intent);
					} else{
						MNDLog.v("MNDLOG_JAVA_ServiceManager", "[NWD-2012][NWD-3426] Received SMART_WEBVIEW_ACTIVITY_FINISHED "+
									"while MNDService is not active. Doing nothing!");
					}
				}
            }
            else if (magicWord.contentEquals("{37D07203-F093-44c0-AD9B-917CED3E6F65}")){
            	// The second key allows only GET_MND_SETTINGS; any other action returns 2, and
            	// every request under this key is aborted.
            	if (action.equals("GET_MND_SETTINGS")){
	            	SharedPreferences settings = context.getSharedPreferences("netwise_preferences", 0x4);
	            	Bundle bnd1 = new Bundle();
	            	bnd1.putBoolean("MNDSuspended",
	            			!settings.getBoolean(
	            			"mnd_enabled",
	            			MNDService.GetDefaultNWDEnabledValue()));
	            	setResultExtras( bnd1);
		        	setResultCode(0);
            	}
            	else{
            		setResultCode(2);
            	}
	        	abortBroadcast();
            }
            else{
		        // An unrecognised key gets the same code as a missing one.
		        setResultCode(3);
		        abortBroadcast();
			}
		}
	    } // if intent not null
	}
    
	/**
	 * Whichever instance is set last is the one every later broadcast sees, until ClearMNDService
	 * is called.
	 */
	public static void SetMNDService(MNDService mndService)
	{
		m_MNDService = mndService;
	}
	
	/**
	 * Once cleared, each service-dependent action takes its fallback: persisting to preferences,
	 * replying 4, or only logging.
	 */
	public static void ClearMNDService()
	{
		m_MNDService = null;
	}
	
	
	/**
	 * Null makes every branch treat the service as not running.
	 */
	private static MNDService m_MNDService = null;
	private static final String EXTRA_TIMESTAMP = "timestamp";
	/**
	 * Preference key written by RESET_CAPTIVE_PORTAL_CREDENTIALS when the service is not running.
	 */
	private static final String EXTRA_CLEAR_CAPTIVE_PORTAL_CREDENTIALS = "clearCredentials";
}
