package com.dallenia.mnd;

import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.titan.android.Titan;
import com.dallenia.titan.android.titan_error;
import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;

public class MNDService extends Service {
	MNDProxy mnd_proxy;
	ArrayList<Messenger> mClients = new ArrayList<>();
	Messenger mMessenger = null;
	private Boolean mStarted = false;

	private int m_nLoggingStartAttempts = 0;

	/**
	 * This holds whichever of the started or stopped broadcasts arrived last, and it starts out
	 * false.
	 */
	private class LoggingBroadcastReceiver extends BroadcastReceiver {
		private boolean bLoggingStarted = false;
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("dallenia.mnd.action.LOGGING_STARTED")){
				MNDLog.v("MNDLOG_JAVA_SERVICE", "LOGGING_TRACKER: Received LOGGING_STARTED INTENT");
				bLoggingStarted = true;
			}
			
			if (action.equals("dallenia.mnd.action.LOGGING_STOPPED")){
				MNDLog.v("MNDLOG_JAVA_SERVICE", "LOGGING_TRACKER: Received LOGGING_STOPPED INTENT");
				bLoggingStarted = false;
			}
		}
		public boolean IsLoggingStarted(){
			return bLoggingStarted;
		}
		
	}
    
	private MNDServiceRunnable m_MainRunnable = null; 
    private LoggingBroadcastReceiver mLoggingReceiver = null;
        
    /**
     * This runs on its own thread with its own Looper. Every message is handled one at a time on
     * that thread, and mClients is changed only inside this handler.
     */
    public class MNDServiceRunnable implements Runnable {
    	boolean isReadyForStart = false;
    	AlertDialog m_CurrentAlert = null;
    	private MNDService m_MNDService = null;
    	private boolean m_finished = false;
    	
		@Override
		public void run() {
			// Looper.prepare() must run before the Handler is built, because a Handler created
			// without a Looper argument binds to the current thread's Looper and fails if there is
			// none.
			Thread.currentThread().setName("Service Thread");
	        Looper.prepare();
			m_handler = new Handler () {

				@Override
				public void handleMessage(Message msg) {
	            	// Once m_finished is set, every queued or delayed message is dropped,
	            	// including pending retries.
	            	if (m_finished == true)
	            		return;

					switch (msg.what)
		            {
		                case 0:
		                {
		                	Intent msgIntent = (Intent) msg.obj;
		                	if( msgIntent != null )
		                	{
		                		String intentAction = msgIntent.getAction();
		                		MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER] HandleMessage(), action: " + intentAction);
		                		// The dismissal arrives as an Intent and is queued again as
		                		// message 10, so it is handled in the same serial order as the
		                		// other messages.
		                		if( intentAction.equals(getPackageName() + ".NOTIFY_NWD_PERMISSION_ACTIVITY_DISMISSED") )
		                		{
		                			// Forward as MSG_NWD_PERMISSION_ACTIVITY_DISMISSED
		                			m_MainRunnable.m_handler.sendEmptyMessage(10);
		                		}
		                	}
		                	break;
		                }

		                case 1: // MSG_REGISTER_CLIENT
		    				MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]: Received MSG_REGISTER_CLIENT");
		                    mClients.add(msg.replyTo);
		                    // Only the first registration reports UIStarted, and only emptying the
		                    // list (case 2) reports UIStopped. A Messenger registered twice is
		                    // stored twice, and one unregister removes only one copy.
		                    if (mClients.size() == 1)
		                    {
		                    	if( mnd_proxy != null )
		                    	{
		                    		mnd_proxy.UIStarted();
		                    	}
		                    	else
		                    	{
		                    		ToastMessage("SMSI MND Service stopped (1)",MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
		        					MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER] SMSI MND Service stopped(1)");
		                    	}
		                    }
		                    break;
		
		                case 2: // MSG_UNREGISTER_CLIENT
		    				MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]: Received MSG_UNREGISTER_CLIENT");
		                    mClients.remove(msg.replyTo);
		                    if (mClients.size() <= 0)
		                    {
		                    	if( mnd_proxy != null )
		                    	{
		                    		mnd_proxy.UIStopped();	
		                    	}
		                    	else
		                    	{
		                    		ToastMessage("SMSI MND Service stopped (2)",MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
		        					MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER] SMSI MND Service stopped(2)");
		                    	}                	
		                    }
		                    break;
		                    
		                case 3: // MSG_SEND_VALUE
		                {
		                	// Message.getData() creates an empty Bundle when none is attached.
		                	// Missing keys then come back as null strings and 0 ints, not the
		                	// defaults above.
		                	Bundle data = msg.getData();
		                	int value = msg.arg1;
		                	int value2 = msg.arg2;
		                	String strEvent = "";
		                	String strEID = "";
		                	String strTID = "";
		                	String strCS = "";
		                	int nRSSI = -120;
		                	int nIPSEC_TID = -1;
		                	String strSSID = "";
		                	
		                	if( data != null )
		                	{
		                		strEID = data.getString("EID_DESC");
			                	strTID = data.getString("TID_DESC");
		                		strCS = data.getString("CONN_STATE_DESC");
		                		nRSSI = data.getInt("RSSI");
		                		nIPSEC_TID = data.getInt("IPSEC_TID");
		                		strSSID = data.getString("SSID");
		                	}
		                	
		                    // A new Message and Bundle are built for each client, because one
		                    // Message instance cannot be passed to several send calls.
		                    for (int i=mClients.size()-1; i>=0; i--) {
		                        try {
		                        	Message newmsg = Message.obtain(null,
		                                    3, value, value2);
		                        	Bundle outData = new Bundle();
		                        	outData.putString("event", strEvent);
		                        	outData.putString("TID_DESC", strTID);
		                        	outData.putString("EID_DESC", strEID);
		                        	outData.putString("CONN_STATE_DESC", strCS);
		                        	outData.putInt("RSSI", nRSSI);
		                        	outData.putInt("IPSEC_TID", nIPSEC_TID);
		                        	outData.putString("SSID", strSSID);
		                        	newmsg.setData(outData);
		                        	mClients.get(i).send(newmsg);

		                        } catch (RemoteException e) {
		                            // The client is dead.  Remove it from the list;
		                            // we are going through the list from back to front
		                            // so this is safe to do inside the loop.
		                            mClients.remove(i);
		                        }
		                    }
		                    break;
		                }
		
		                case 4: // MSG_NEW_VALUE
		    				MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]: Received MSG_NEW_VALUE");
		                	if( mnd_proxy != null )
		                	{
		                		mnd_proxy.ReceiveUICommand( msg );
		                	}
		                	break;
		                	
		                case 5: // MSG_MND_RESTARTED
		    				MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]: Received MSG_MND_RESTARTED");
		                	// Unlike case 3, a client that cannot be reached is only logged here
		                	// and stays in mClients.
		                	for (int i=mClients.size()-1; i>=0; i--) {
		                        try {
		                        	Message newmsg = Message.obtain(null,
		                                    5, 0, 0);
		                        	mClients.get(i).send(newmsg);

		                        } catch( RemoteException e ) {
		                        	MNDLog.e("MNDLOG_JAVA_SERVICE", "RemoteException: " + e.getMessage());
		                        }
		                    }

		                	break;
		                	
		                case 6: // MSG_MND_START
		                {
		    				MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]:LOGGING_TRACKER: Received MSG_MND_START");
		                    CreateService();
		                	break;
		                }
		                case 7: // MSG_MND_WAIT_START_LOGGING
		                {
		    				MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]:LOGGING_TRACKER: Received MSG_MND_WAIT_START_LOGGING");
		            		// mLoggingReceiver is created in run() only when DoLogging() is true,
		            		// so message 7 must only be posted when logging is enabled, or this
		            		// dereference has nothing to work on.
		            		if (mLoggingReceiver.IsLoggingStarted() == true ){
		    					MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]LOGGING_TRACKER: Sending MSG_MND_START");
		        				// The start is still delayed by 3 s after logging reports it has
		        				// started.
		        				this.sendEmptyMessageDelayed(6, 3000); 
		            		}
		            		else
		            		{
		            			// Each failed wait counts one attempt, and only every third one
		            			// (about 9 s at 3 s per wait) escalates. For example, attempts 1
		            			// and 2 just wait again; 3, 6 and 9 restart the logging service or
		            			// stop it and restart it; 12 gives up and starts anyway. The
		            			// counter is not reset in this class, so a later cycle continues
		            			// from where the last one stopped.
		            			if( ++m_nLoggingStartAttempts % 3 == 0 )
		            			{
		            				if( m_nLoggingStartAttempts < 12)
		            				{
		            					if( IsLoggingServiceRunning() == false)
		            					{
		            						MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]LOGGING_TRACKER: Logging service not started.  Retry logging service start.");
		            						StartLoggingService();
		        	    					MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]LOGGING_TRACKER: Sending MSG_MND_WAIT_START_LOGGING");
		            						this.sendEmptyMessageDelayed(7, 3000); 
		            					}
		            					else
		            					{
		            						//Stop/start logging
		            						MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]LOGGING_TRACKER: Logging service is started, but may be stuck.  Try stopping/restarting logging service");
		            						StopLoggingService();
		            						this.sendEmptyMessageDelayed(8, 3000);		            						
		            					}
		            					
		            				}
		            				else
		            				{
		            					//Give up trying to start the logging service
		        						MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]LOGGING_TRACKER: Logging service failed to start.  Sending MSG_MND_START");
		            					this.sendEmptyMessageDelayed(6, 3000);		            						
		            				}
		            			}
		            			else
		            			{
		    	    				MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]LOGGING_TRACKER: Sending MSG_MND_WAIT_START_LOGGING");
		                    		this.sendEmptyMessageDelayed(7, 3000);
		            			}            			
		            		}
		            		break;
		                }
	                // This is the second half of the stop/restart cycle started in case 7. It
	                // polls every 3 s until the logging service is gone, then either starts it and
	                // goes back to waiting (7) or moves straight to the start (6).
	                case 8: // MSG_MND_WAIT_STOP_LOGGING
		                {
		    				MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]:LOGGING_TRACKER: Received MSG_MND_WAIT_STOP_LOGGING");
		            		if( IsLoggingServiceRunning() == true )
		            		{
		    					MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]LOGGING_TRACKER: Sending MSG_MND_WAIT_STOP_LOGGING");
		                		this.sendEmptyMessageDelayed(8, 3000);		            		
		            		}	
		            		else
		           			{
		           				if( DoLogging() == true )
		           				{
		           					//Start the logging service and wait for it to start
		           					MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]LOGGING_TRACKER: Calling StartLoggingService()");
		           					StartLoggingService();
		    	    				MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]LOGGING_TRACKER: Sending MSG_MND_WAIT_START_LOGGING");
		                    		this.sendEmptyMessageDelayed(7, 3000);
		           				}
		           				else
		           				{
		           					//Call MND START
		           					MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]LOGGING_TRACKER: Sending MSG_MND_START");
		            				this.sendEmptyMessageDelayed(6, 3000);
		           				}
		           				
		            		}
		             		break;
		                }	 
		                
		                case 9: // MSG_OK_ALERT
		    				MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]: Received MSG_OK_ALERT");
		                	// getData() never returns null, but title and alert may be missing. No
		                	// dialog is shown unless the alert text is non-empty.
		                	Bundle data = msg.getData();
		                	String title = data.getString("title");
		                	String alert = data.getString("alert");
		                	if( alert != null && alert.length() > 0)
		                	{
		                		//only allow one alert a time!
		                		if( m_CurrentAlert == null )
		                		{
		                    		new AlertDialog.Builder(getApplicationContext())
		                				.setIcon(android.R.drawable.ic_dialog_alert)
		                				.setTitle(title)
		                				.setMessage(alert)
		                				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                					public void onClick(DialogInterface dialog, int which) {
		                					}
		                				})
		                			.show();		                			
		
		                		}
		                	}
		                	break;
		                	
		               case 10: // MSG_NWD_PERMISSION_ACTIVITY_DISMISSED
		    				Log.v("MNDLOG_JAVA_SERVICE", "handleMessage(MSG_NWD_PERMISSION_ACTIVITY_DISMISSED): Received MSG_NWD_PERMISSION_ACTIVITY_DISMISSED");
								// NWD is started from here only if it has not already started.
								if( mStarted == false )
									startNWDPerGrantedPermissions();
		            		break;
			                case 11: // MSG_MND_STOP_SERVICE
			    				MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]: Received MSG_MND_STOP_SERVICE");
			    				
			    				// An explicit component is set so that only this service is
			    				// stopped.
			    				Intent serviceIntent2  = new Intent();  
			    				serviceIntent2.setComponent(new ComponentName( getPackageName(),  
			    				            com.dallenia.mnd.MNDService.class.getName()));  
			    				serviceIntent2.setAction(com.dallenia.mnd.MNDService.class.getName());  
			    				stopService(serviceIntent2);
			    				break;
			                    
			                case 12: // MSG_NWD_CLEAR_OOBE_CONFIG
			                {
			    				MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]: Received MSG_NWD_CLEAR_OOBE_CONFIG");
			    				// This polls every 10 s until Wi-Fi is on, the device is off the
			    				// OOBE network, and setup has finished. Only then is the OOBE
			    				// profile rewritten and its marker preference removed.
			    				String sOOBENetwork = SetupConfigurationsHelper.GetOOBEOpenNetwork();
			    				if(!TextUtils.isEmpty(sOOBENetwork))
			    				{
				    				WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					            
				    				if( wifiManager.isWifiEnabled() == false)
				    				{
				    					MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]: MSG_NWD_CLEAR_OOBE_CONFIG, Wifi Disabled" );
		    							m_MainRunnable.m_handler.sendEmptyMessageDelayed(12, 10000); 		
				    					
				    				}
				    				else
				    				{
				    					String sSSID = "";
					            		WifiInfo wi = wifiManager.getConnectionInfo();

				                		if( wi != null && wi.getSSID() != null)
				                		{
				                			// WifiInfo.getSSID() usually returns the name in
				                			// double quotes, so they are stripped before the name
				                			// is compared with the configured network.
				                			sSSID = UtilityFuncs.removeEnclosingQuotes( wi.getSSID());
				                		}
				                		
				    					if( sSSID.compareTo(sOOBENetwork) == 0)
				    					{
				    						// Still connected to the OOBE config, defer the check
						    				MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]: MSG_NWD_CLEAR_OOBE_CONFIG, Wifi connected to OOBE config" );
			    							m_MainRunnable.m_handler.sendEmptyMessageDelayed(12, 10000); 			    						
				    					}
				    					else if(ApplicationMonitor.isSetupProcessRunning(getApplicationContext()) == true)
				    					{
				    						// The OOBE is still running, defer the check
						    				MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]: MSG_NWD_CLEAR_OOBE_CONFIG, OOBE still running" );
			    							m_MainRunnable.m_handler.sendEmptyMessageDelayed(12, 10000); 			    						
				    					}
				    					else
				    					{
				    						MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]: MSG_NWD_CLEAR_OOBE_CONFIG, Removing OOBE config" );
						    				P2MWifiManager p2mwm = new P2MWifiManager(getApplicationContext());
						    				// The marker preference is removed only after the
						    				// profile has been rewritten.
						    				p2mwm.updateOrCreateWifiConfiguration( -1, sOOBENetwork, P2MSDK_wrapper.SECURITY.OPEN, null, null, true);
					    					SharedPreferences prefs = getSharedPreferences("netwise_preferences", MODE_MULTI_PROCESS);
					    					if( prefs != null )
					    					{
					    						SharedPreferences.Editor editor = prefs.edit();
					    						editor.remove("OOBEOpenProfileCreated");
					    						editor.commit();
					    					}
				    					}
				    				}
			    				}
			                	break;
			                }
			                
			                case 13: // MSG_NWD_PROCESS_OPT_OUT
			                {
			                	// The REPORT_OPT_OUT preference drives this loop: true means an
			                	// opt-out event still has to be delivered. It is cleared only
			                	// after titan_send succeeds.
			                	SharedPreferences prefs = m_MNDService.getSharedPreferences("netwise_preferences", MODE_PRIVATE);
			                	SharedPreferences.Editor ed = prefs.edit();
			                	if( prefs.getBoolean("REPORT_OPT_OUT", false) == false)
			                	{
			                		//Opt-Out processing is complete, stop the service
		            				MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-2876] MSG_NWD_PROCESS_OPT_OUT: " + "Pref REPORT_OPT_OUT is false - stopping service");
		            				
		            				// If the user has re-enabled NWD, have the service restarted after it stops
		            				if( prefs.getBoolean("mnd_enabled", false) == true)
		            				{
		    	                    	MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-5088] User re-enabled NWD, restarting service");
		    	                    	// The pending restart is recorded before message 11 is
		    	                    	// queued, so it is in place when the service stops.
		    	                    	SetPendingServiceRestart();
		            				}
		        					m_handler.sendEmptyMessage(11);
		        	            	// This break leaves the whole switch, skipping the reporting
		        	            	// attempt and the 60 s retry.
		        	            	break;
			                	}
			                	
			                	Boolean bOptOutDelivered = false;
			                	Boolean bUnrecoverableFailure = false;
			                	
				                String opt_out_source = prefs.getString("OPT_OUT_SOURCE", "UNKNOWN");
    	                    	String titanURL = prefs.getString("LastTitanInitURL", "");
    	                    	NetworkInfo activeNetwork = UtilityFuncs.GetActiveNetworkInfo(getApplicationContext());
				                if( activeNetwork != null && activeNetwork.isConnected() == true)
				                {
				    				try
				    				{
				    					String dataPath = SMSIMNDApplication.getContext().getApplicationInfo().dataDir;
		    						
										// The stored URL wins, and the setup configuration is only
										// a fallback. If both are empty, the failure is treated as
										// unrecoverable: neither a retry nor a stop is queued.
										if( titanURL.length() == 0 )
										{
	    									titanURL = SetupConfigurationsHelper.GetAnalyticsServerUrl();
	    			    					Log.d("MNDLOG_JAVA_SERVICE", "[NWD-2876]MSG_NWD_PROCESS_OPT_OUT: " + "Using Titan URL from Setup.xml");
	    								}
	    								
			        					if(titanURL.length() > 0)
			        					{
			        						MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-2876]MSG_NWD_PROCESS_OPT_OUT: " + "Titan URL: " + titanURL);
			        						Titan titan = new Titan(getApplicationContext(), null, false);
			    							titan.enableLogVerbose(true);
			    							// The old event database is removed only while the
			    							// opt-out event has not been added yet. Once the flag
			    							// is set, a retry keeps the stored event and only
			    							// tries to send it again.
			    							if(prefs.getBoolean("OPT_OUT_EVENT_ADDED", false) == false)
			    							{
			    								//Remove the old DB file
			    								File deleteDBFile = new File(dataPath + "/events.log.db");
			    								if( deleteDBFile.exists() == true )
			    								{
			    									if( deleteDBFile.delete() == false )
			    									{
			    										MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-2876]MSG_NWD_PROCESS_OPT_OUT: " + "Failed to delete db file!");
			    										
			    									}
			    									else
			    									{
			    										MNDLog.v("MNDLOG_JAVA_SERVICE", "[NWD-2876]MSG_NWD_PROCESS_OPT_OUT: " + "Successfully deleted db file");
			    									}
			    								}
			    								
			    							}
			    							
			    							// A default ID is used unless one of the flavor checks
			    							// picks another one.
			    							String applicationID = "SMSINWD";
			    							if( SMSIMNDApplication.getFlavor().isFlavorComcastOEM() == true)
			    							{
			    								applicationID = "MODESTO";
			    							}
			    							else if( SMSIMNDApplication.getFlavor().isFlavorCricketSDK() == true)
			    							{
			    								applicationID = "NWDSDK";
			    							}
			    							
			    	    					MNDLog.i("MNDLOG_JAVA_SERVICE", "[NWD-3992] APPLICATION ID = " + applicationID);
			    							
			        						if(titan.initialize(titanURL,
			        								dataPath + "/events.log",
			        								dataPath + "/pid.dat",
			        								applicationID,
			        								GetVersionName(),
			        								dataPath + "/dallenia_ks.bks",
			        								dataPath + "/dallenia_ks_creds.prop",
			        								"",
			        								1,
			        								3) == true)
			        						{
			        							if( prefs.getBoolean("OPT_OUT_EVENT_ADDED", false) == false)
			        							{
			        								if(titan.titan_event_begin("SystemInfo") == titan_error.titan_error_success)
			        								{
			        									//Obtain imei
			        									String imei = UtilityFuncs.ReadPhoneState(getApplicationContext(), "getDeviceId");
			        									// A missing device ID is reported as an empty string
			        									// rather than being left out.
			        									if( imei == null)
			        									{
			        		    							MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-2876]MSG_NWD_PROCESS_OPT_OUT: " + "imei == null");			        										
			        										imei = "";
			        									}
			        									// These calls short-circuit. If any add fails,
			        									// titan_event_end is not called and
			        									// OPT_OUT_EVENT_ADDED stays false, so the next
			        									// attempt builds the event again from the beginning.
			        									if(titan.titan_name_string_add("152", imei) == titan_error.titan_error_success
			        											&& titan.titan_name_string_add("253", "user.opt.out") == titan_error.titan_error_success
			        											&& titan.titan_name_string_add("254", opt_out_source) == titan_error.titan_error_success)
			        									{
			        										if(titan.titan_event_end() == titan_error.titan_error_success)
			        										{
			        											//Update the prefs
			        											ed.putBoolean("OPT_OUT_EVENT_ADDED", true);
			        											ed.commit();
			        											MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-2876]MSG_NWD_PROCESS_OPT_OUT: " + "Out-Out event successfully added");
			        											
			        										}
			        										else
			        										{
			        											MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-2876]MSG_NWD_PROCESS_OPT_OUT: " + "titan_event_end failed");
			        										}
			        									}
			        									else
			        									{
			        										MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-2876]MSG_NWD_PROCESS_OPT_OUT: " + "titan_int32_add failed");				        											
			        									}
			        								}
			        								else
			        								{
			        									MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-2876]MSG_NWD_PROCESS_OPT_OUT: " + "titan_event_begin failed");				        											
			        								}
			        								
			        							} 
			        							else
			        							{
			        								MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-2876]MSG_NWD_PROCESS_OPT_OUT: " + "Opt-Out event already added");
			        							}
			        							
			        							// The flag is read back from prefs, so this covers
			        							// both an event added just now and one added on an
			        							// earlier attempt.
			        							if(prefs.getBoolean("OPT_OUT_EVENT_ADDED", false) == true)
			        							{
			        								MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-2876] MSG_NWD_PROCESS_OUT_OUT: " + "titan_send() starting");
		                        					if(titan.titan_send(true) == titan_error.titan_error_success)
		                        					{
		                    							MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-2876]MSG_NWD_PROCESS_OPT_OUT: " + "Successfully reported user.opt.out event");
		                    							ed.putBoolean("REPORT_OPT_OUT", false);
		                    							ed.commit();
		                    							bOptOutDelivered = true;
		                    							
					        							//Stop the service
					        							m_handler.sendEmptyMessage(11);
		                        					}
		                        					else
		                        					{
		                        						//Retried in 60 seconds below
					        									MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-2876]MSG_NWD_PROCESS_OPT_OUT: titan.titan_send failed. " + titan.titan_get_last_error_desc());
			        								}
			        							}
			        							
			        							titan.titan_shutdown();
			        						}
			        						else
			        						{
			        							MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-2876]MSG_NWD_PROCESS_OPT_OUT: " + "Titan initialize failed");
			        						}
			        					}
			        					else
			        					{
			        						//Unrecoverable Error
			        						MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-2876]MSG_NWD_PROCESS_OPT_OUT: " + "Failed to retrieve Titan URL");
			        						bUnrecoverableFailure = true;
			        					}
				    					
				    				} catch (JSONException e) {
				    					MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-2876]MSG_NWD_PROCESS_OPT_OUT: " + "exception processing titan event: " + e.getMessage());
				    				}
				                }
				                else
				                {
									//No internet connection...try again
				    				MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-2876]MSG_NWD_PROCESS_OPT_OUT: " + "No internet connection");
				                }
				                
								//Retry opt out in 60 seconds if needed
								if( bOptOutDelivered == false && bUnrecoverableFailure == false)
								{
									MNDLog.d("MNDLOG_JAVA_SERVICE", "[NWD-2876]MSG_NWD_PROCESS_OPT_OUT: Scheduleing retry in 60 seconds");
									m_handler.sendEmptyMessageDelayed(13, 60000); 	
								}
			                    }
			                	break;		                    
		                
		                default:
		    				MNDLog.w("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER]: Received unknown message: " + msg.toString());
		            }				
				}
			};
			
			// mMessenger stays null until this thread has created the handler, so binding clients
			// cannot get a Messenger before that point.
			mMessenger = new Messenger(m_handler);
			
			SMSIMNDApplication appState = SMSIMNDApplication.getInstance();
	    	appState.setServiceRunning(true);
	    	appState.setMNDService(m_MNDService);
	    	
			createApAlertNotification();
			
			// The service reference is published to the receivers and providers before the file
			// checks, so they can reach it while the copies are still running.
			ServiceManager.SetMNDService(m_MNDService);
			ServiceManagerSecure.SetMNDService(m_MNDService);
	        SDKAPIReceiver.SetMNDService(m_MNDService);
	        NWDAPIProvider.SetMNDService(m_MNDService);
	        PowerReceiver.SetMNDService(m_MNDService);

	        // Retrieve saved version code from shared preference
	        SharedPreferences prefs = m_MNDService.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
			String saved_versioncode = prefs.getString("mnd_versioncode", "");
			String versioncode = GetVersionCode();
			Log.i("MNDLOG_JAVA_SERVICE", "saved_versioncode = " + saved_versioncode + " versioncode = " + versioncode);

	        Context context = getApplicationContext();
	        CheckDatabase(context, "networks.db");
	        CheckDatabase(context, "settings.db");
	        // An empty saved version (first run) or a changed one forces Setup.xml and policy.mnd
	        // to be overwritten from the assets. With the same version they are only checked.
	        if( !saved_versioncode.isEmpty() && versioncode.equals(saved_versioncode) == true)
	        	// Skip copy only if same version code exists
	        {
		        CheckFile(context, "Setup.xml", false);
		        CheckFile(context, "policy.mnd", true);
	        }
	        else
	        {
	        	Log.i("MNDLOG_JAVA_SERVICE", "Copy setup.xml from asset.");
		        CheckFile(context, "Setup.xml", false, true, "");
	        	Log.i("MNDLOG_JAVA_SERVICE", "Copy policy.mnd from asset.");
		        CheckFile(context, "policy.mnd", true, true, "");	// always overwrite
	        }
	        // These files are checked on every start, whatever the version.
	        CheckFile(context, "cacert.pem", false);
	        CheckFile(context, "dallenia_ks.bks", false);
	        CheckFile(context, "dallenia_ks_creds.prop", false);

	        Log.i("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER_run()]@trc MNDService..run certificate ready");

        	// Register LOGGING BRoadcast receiver to receive start/stop event
        	if( DoLogging() == true)
    		{
        		mLoggingReceiver = new LoggingBroadcastReceiver();
    			IntentFilter filter = new IntentFilter();
    			filter.addAction("dallenia.mnd.action.LOGGING_STARTED");
    			filter.addAction("dallenia.mnd.action.LOGGING_STOPPED");
    			registerReceiver(mLoggingReceiver, filter);
    			MNDLog.d("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER_run()] Register LoggingBroadcastReceiver()");
    		}
        	
    		Log.i("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER_run()] MNDSettings_mnd_enabled_Tracking: -MNDServiceRunnable().run():(0) mnd_enabled=" + prefs.getBoolean("mnd_enabled", GetDefaultNWDEnabledValue()));

	        // Mark isReadyForStart true just prior to Looper.loop();
	        isReadyForStart = true;
	        
	        // Save mnd version code.
	        SharedPreferences.Editor ed = prefs.edit();
	        ed.putBoolean("mnd_running", true);
	        ed.putInt("mnd_loglevel", MNDLog.mLogLevel);
	        // The version code is saved only after the copies above. If the process dies before
	        // this commit, the next start copies the files again.
	        ed.putString("mnd_versioncode", versioncode);
	        ed.commit();
    		
        	// If m_finished is already set, the loop is skipped and the cleanup below runs
        	// straight away.
        	if (m_finished == false)
        		Looper.loop();
        	
        	// This runs after the Looper has quit. The Wi-Fi engine is prepared before
        	// mnd_proxy.stop(), and the file observers are stopped after it.
        	if (mnd_proxy != null) {
        		Log.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER_run()] Calling mnd_proxy.stop()");
        		
        		if( mnd_proxy != null && mnd_proxy.m_wifieng != null )
        		{	
        			WiFiEngine wEng = ((WiFiEngine) mnd_proxy.m_wifieng);
        			wEng.PrepareForNWDServiceStopByAPI();
        		}
        		else
        		{
        			MNDLog.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER_run()] Unable to call PrepareForNWDServiceStopByAPI() since mnd_proxy or m_wifieng are null");
        		}
        		
        		mnd_proxy.stop();
        		
				if (mnd_proxy.m_policy_file_observer != null)
					mnd_proxy.m_policy_file_observer.stopWatching();
				else
					MNDLog.v("MNDLOG_JAVA_SERVICE", "[NWD-1038] handling as mnd_proxy.m_policy_file_observer is null...");

				if (mnd_proxy.m_policy_file_observer_policy != null)
					mnd_proxy.m_policy_file_observer_policy.stopWatching();
				else
					MNDLog.v("MNDLOG_JAVA_SERVICE", "[NWD-1038] handling as mnd_proxy.m_policy_file_observer_policy is null...");

				if (mnd_proxy.m_mnd_file_observer_download != null)
					mnd_proxy.m_mnd_file_observer_download.stopWatching();
				else
					MNDLog.v("MNDLOG_JAVA_SERVICE", "[NWD-1038] handling as mnd_proxy.m_mnd_file_observer_download is null...");

				if (mnd_proxy.m_policy_file_observer_download != null)
					mnd_proxy.m_policy_file_observer_download.stopWatching();
				else
					MNDLog.v("MNDLOG_JAVA_SERVICE", "[NWD-1038] handling as mnd_proxy.m_policy_file_observer_download is null...");
        	
        	}
      
        	// The logging service is stopped last, after the proxy has shut down.
        	if (IsLoggingServiceRunning() == true)
        	{
        		Log.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER_run()] LOGGING_TRACKER: run() - Detected Logging Service Running.  Calling StopLoggingService()");
        		m_MainRunnable.StopLoggingService();
        	}

        	Log.v("MNDLOG_JAVA_SERVICE", "[MND_SERVICE_HANDLER_run()] MNDService Main Thread: EXIT");
		}
    	
        private Handler m_handler = null;

    }

}
