package com.dallenia.mnd;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import com.dallenia.analytics.Events;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISMEventEngine;
import com.dallenia.smevent.ISMEventEngineWrapper;
import java.util.Calendar;

/**
 * Base for one network type's engine; subclasses supply m_ConnectivityEngineType (a
 * ConnectivityManager TYPE_* value) and its messages arrive through m_handler.
 */
public abstract class ConnectivityEngine extends ISMEventEngine  {
	
	protected MessageHandler m_handler = null;
	protected int m_nRxTxReportingTimer = 0;
	protected int m_nRxTxPollingTimer = 0;	
	
	protected Context m_context;
	protected MNDService m_service;

	protected int m_ConnectivityEngineType;
	protected String m_ConnectivityEngineTypeDesc;
	protected NetworkInfo m_NetworkInfo;
	protected String m_InterfaceName;
	
	/**
	 * Tells PollRxTxBytes what caused a poll; the base handler itself only ever passes
	 * POLLING_TIMER.
	 */
	public enum RXTX_POLLING_TRIGGERED_VIA {STOPPING_STATS, POLLING_TIMER, PENDING_DISCONNECT, DISCONNECTED, FORCE_THROUGHPUT};
	Boolean m_bConnectionStatsStarted = false;

	// Flag to indicate that qualified restarts have been scheduled
	Boolean m_bQualifiedRestartsScheduled = false;
	Boolean m_bStopped = false;

	public enum ErrorResult {NONE,
	   								   NO_INTERFACE,
									   NULL_POINTER_EXCEPTION,
									   SOCKET_EXCEPTION}
	//Qualified restarts
	private int GET_SERVICE_CONTEXT_RETRY_LIMIT = 2;
	private int m_nCurrent_SERVICE_CONTEXT_RETRY_LIMIT = 0; 
	protected PerformanceItem m_PerformanceItem = new PerformanceItem();
	protected boolean m_bPeriodicActiveThroughPutcheck = false;
	protected int m_nActiveThroughputCheckCount = 0;

	/**
	 * Defaults mean "do not run throughput, no error"; callers check the error code first and only
	 * then the skip flags.
	 */
	public class CanExecuteThroughputResults {
		CanExecuteThroughputResults(){}
		public boolean bExecuteActiveThroughputCheck = false;
		
		public boolean bIsSkippingThroughputBecauseOfSsid = false;
		public int nRunLatencyThroughputTestErrorCode = LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.ErrorSuccess.getNumVal();
		
		public boolean bIsSkippingThroughputBecauseOfPolicy = false;

	}

	/**
	 * Every message, handled here or not, is still passed to HandleMessage and then to
	 * Handler.handleMessage at the end.
	 */
	class MessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			String sactiontolog = "empty";
			Intent msgIntent =null;
			try
			{
				// Non-Intent objects are tolerated here only for logging; the what == 0 branch
				// casts again and expects an Intent.
				msgIntent = (Intent)msg.obj;	
			}
			catch(ClassCastException cce)
			{
				sactiontolog ="classcastexception as it is not an intent,but has a message id";
			}
            if(msgIntent != null)
            {
	            sactiontolog = msgIntent.getAction();
	            if(sactiontolog == null)
	            	sactiontolog = "intent.getAction() is null,but has a message id";
            }
            
            MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[Tracking_messageid_15] msg.what is " + msg.what + " sactiontolog is " + sactiontolog + "");
		
			if (msg.what == 0)
			{
				// The stopped flag only blocks what == 0 messages; timers and throughput messages
				// keep running after a stop.
				if(m_bStopped == true) {
					// no action if engine has been stopped
					MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"Returning with no action. m_bStopped is  " + m_bStopped + " ");
					return;
				}
				Intent intent = (Intent)msg.obj;

				if(intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE") == true) {
					MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"Rcvd android.net.conn.CONNECTIVITY_CHANGE intent");

					if(m_service == null) {
						MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"Returning with no action. m_service == null");
						return;
					}
					NetworkInfo[] ni = UtilityFuncs.GetAllNetworkInfo(m_context);
					if(ni == null) {
						MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"cm.getAllNetworkInfo() API Returned NULL. Not Sending Notification For MNDLOG_JAVA_" +m_ConnectivityEngineTypeDesc);
						return;
					}
					// An empty list only logs; the loop below then does nothing, so no
					// notification is sent.
					if(ni.length == 0) {
						MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"cm.getAllNetworkInfo() API Returned Empty List. Not Sending Notification For MNDLOG_JAVA_" +m_ConnectivityEngineTypeDesc);
					}
					
					for(int n = 0; n < ni.length; n++) {
						MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"NetworkInfo: " + ni[n].toString() + " loop index = " + n);
						if((ni[n]!=null))
						{
							// Only entries of this engine's own type are considered; other types
							// in the list are ignored.
							if(ni[n].getType() == m_ConnectivityEngineType) {
								NetworkInfo newNetInfo = ni[n];
								NetworkInfo.DetailedState detailedState = newNetInfo.getDetailedState();
								if(detailedState == NetworkInfo.DetailedState.DISCONNECTED && 
										m_ConnectivityEngineType == ConnectivityManager.TYPE_MOBILE) {
									// For MOBILE, if connectivity is changing, check
                                    // TYPE_MOBILE_HIPRI. We are transitioning from a disconnected
                                    // MOBILE to a connected MOBILE_HIPRI
                                    for(NetworkInfo mobileHighPriInfo : ni) {
                                        if(mobileHighPriInfo.getType() == ConnectivityManager.TYPE_MOBILE_HIPRI) {
                                            if(mobileHighPriInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                                                newNetInfo = mobileHighPriInfo;
                                                detailedState = mobileHighPriInfo.getDetailedState();
                                                MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[NWD-1031] MOBILE_HIPRI connected");
                                                break;
                                            }
                                            break;
                                        }
                                    }
                                } 

                                boolean bSendNotification = false;
								if(m_NetworkInfo == null)
								{
									MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"Warning:- m_NetworkInfo == null");
								}
								// A notification is sent the first time, and afterwards only when
								// the detailed state differs from the stored one; equal states are
								// dropped.
								if((m_NetworkInfo == null) || (m_NetworkInfo.getDetailedState() != detailedState)) {
									bSendNotification = true;
								}
								else {
									MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc," Previous State (" + m_NetworkInfo.getDetailedState().toString() + ") and Current State (" + detailedState.toString() + ") are equal. Not Sending Notification");
								}
								if(bSendNotification) {
									if(m_NetworkInfo != null)
										MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"Previous State == " + m_NetworkInfo.getDetailedState().toString() );
									else
										MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"Previous State == m_NetworkInfo is null");
									if(newNetInfo != null)
										MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"Current  State == " + detailedState.toString() );
									else
										MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"Current  State == ni[n] is null" );
									MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"Sending Notification For the Rcvd Intent change");
									// This must run before m_NetworkInfo is replaced, because it
									// compares the previous subtype with ni[n]'s; subtype 0
									// (unknown) never triggers a refresh.
									if(m_NetworkInfo != null && m_NetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
										// Mobile network subtype changed to a known one: refresh the interface name
										if(m_NetworkInfo.getSubtype() != ni[n].getSubtype() &&
												ni[n].getSubtype() != 0) {
											// Cleared first so GetInterfaceName looks the name up
											// again instead of keeping the old one; on error the
											// name stays empty.
											m_InterfaceName = "";
											ErrorResult errResult = GetInterfaceName(ConnectivityManager.TYPE_MOBILE);
											if(errResult != ErrorResult.NONE) {
												MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"GetInterfaceName() returned = " + errResult.name());
											}
										}
									}
									// This may now hold the MOBILE_HIPRI info, so the next state
									// comparison is made against it.
									m_NetworkInfo = newNetInfo;
									MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"Reporting NetworkInfo: " + newNetInfo.toString());
									SendNetworkStateNotification(m_NetworkInfo);									
								}
							}
							else if(ni[n] == null){
								MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"handleMessage() ni[" + n + "] is returning null");
							}
						}
					}
				}
				else if(intent.getAction().equals("com.dallenia.netwise.QOS_TEST_RESULT") == true)
				{
					Bundle bunlde = intent.getExtras();
					int nTechType = -1;
					
					if(bunlde != null)
					{
						// A missing extra yields -1; results are processed only when the source
						// tech type equals this engine's type.
						nTechType = bunlde.getInt("com.dallenia.netwise.extra.TEST_SOURCE_TECH_TYPE", -1);
						if(nTechType == m_ConnectivityEngineType){
							ProcessActionQosResult(bunlde);
						}
						else
						{
							MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[COMCAST_KPI] Skipping call to ProcessActionQosResult() because nTechType: " + nTechType + " do not matches m_ConnectivityEngineType: " +m_ConnectivityEngineType);
						}
					}
					else
					{
						MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[COMCAST_KPI] ACTION_QOS_TEST_RESULT - bundle empty");
					}
				}
				else if(intent.getAction().equals("persist_initial_byte_count") == true)
				{                          
					MNDLog.v(LOGTG,"[NWD-5150] Received PERSIST_INITIAL_BYTE_COUNT Intent from TitanEngine");
					// Same rule as the QoS result: a missing "techtype" gives -1 and only a
					// matching type persists the byte count.
					int techType =intent.getIntExtra("techtype", -1);
					if(techType == m_ConnectivityEngineType)
					{
						MNDLog.v(LOGTG, "Tech type matches - persisting RxTxData byte count");
		                persistRxTxDataByteCount();
					}					
				}
			}
			else if (msg.what == 7)
			{
				CSEvent event = (CSEvent)msg.obj;
				long now = SystemClock.uptimeMillis();
				long delay = 0;
				// SMEvents are spaced at least 50 ms apart by uptime. Example: last send at 1000
				// ms and now 1020 ms give a 30 ms sleep; at 1060 ms there is no sleep.
				long ms_msgDelay = now - m_lastSMEventMsg;
				final long MESSAGE_SEND_DELAY = 50;
				if (ms_msgDelay < MESSAGE_SEND_DELAY)
				{
					delay = MESSAGE_SEND_DELAY - ms_msgDelay;
				}
				MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Delay Sending SMEvent: " +
						delay + " for message " + event.GetCommand());
				if (delay > 0)
				{
					try
					{
						// Sleeping blocks this handler's thread, so every queued message waits as
						// well.
						Thread.sleep(delay);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				// The time stored is the one read before sleeping, so the next gap is measured
				// from that earlier moment.
				m_lastSMEventMsg = now;
				MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"Sending SMEvent: " + event.toString());
				ISMEventEngineWrapper sme = EngineUtils();
				if (sme != null)
				{
					sme.SendMessage(event);
				}
				else
				{
					MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"Sending SMEvent: Failed to get ISMEventEngineWrapper!");
				}
			}
			else if (msg.what == 21)
			{
				m_nCurrent_SERVICE_CONTEXT_RETRY_LIMIT++;				
					
				MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"Handling  GET_SERVICE_CONTEXT_RETRY. m_nCurrent_SERVICE_CONTEXT_RETRY_LIMIT:" + 
										 						m_nCurrent_SERVICE_CONTEXT_RETRY_LIMIT +	

				" m_bQualifiedRestartsScheduled:" + m_bQualifiedRestartsScheduled);
				// Retry limit reached: schedule a restart of the service via an alarm
				if(m_nCurrent_SERVICE_CONTEXT_RETRY_LIMIT >= GET_SERVICE_CONTEXT_RETRY_LIMIT)
				{
					m_nCurrent_SERVICE_CONTEXT_RETRY_LIMIT = 0;
					MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"Handling  GET_SERVICE_CONTEXT_RETRY. m_nCurrent_SERVICE_CONTEXT_RETRY_LIMIT: Reset to " + 
							m_nCurrent_SERVICE_CONTEXT_RETRY_LIMIT);
					
					if(m_service != null)
					{
						// Set before the alarm is requested, so it reads true even if the alarm
						// call below throws.
						m_bQualifiedRestartsScheduled = true;
						MNDLog.v("MNDLOG_JAVA_NWDEXCEPTION_HANDLER","Handling  GET_SERVICE_CONTEXT_RETRY. Scheduling restart of MND Service in 30 seconds. m_bQualifiedRestartsScheduled:" +
														 m_bQualifiedRestartsScheduled);
						 // schedule MND Service restart in 30 seconds
						 Calendar cal = Calendar.getInstance();
						 cal.add(Calendar.SECOND, 30);
						 AlarmManager am = (AlarmManager)m_service.getSystemService(Context.ALARM_SERVICE);
						 Intent intent =new Intent(m_service, StartupListener.class);
						 // Request code 0 with no flags; RTC_WAKEUP fires the broadcast at
						 // wall-clock time and wakes the device.
						 PendingIntent pendingIntent = PendingIntent.getBroadcast(m_service, 0, intent, 0);
						 am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
					}
					else{
						MNDLog.e("MNDLOG_JAVA_NWDEXCEPTION_HANDLER","Handling  GET_SERVICE_CONTEXT_RETRY. Skipping as m_service == NULL");
					}
				}
				else{
					MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"QualifiedRestartServiceDelayed: -" +
																	"Handling  GET_SERVICE_CONTEXT_RETRY. Executing QualifiedRestartServiceDelayed" );
					QualifiedRestartServiceDelayed(true,"GET_SERVICE_CONTEXT_RETRY");
				}
			}
			else if (msg.what == 15)
			{
				// RxTx polling is checked and re-posted in the base class
				MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"MND_ANALYTICS, PollRxTxBytes(), Handling CHECK_RXTX_POLLING in base class");
				
				// Result is not used here
				m_service.isLocationPermissionGranted();
				
				// The poll is gated, but the re-post below always happens, so the loop runs for as
				// long as messages are handled.
				if(CanStartRxTxPolling()== true)
					PollRxTxBytes(RXTX_POLLING_TRIGGERED_VIA.POLLING_TIMER);
				
				MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"MND_ANALYTICS, PollRxTxBytes(), Posting CHECK_RXTX_POLLING from base class");
				// The timer is in seconds; a value of 0 re-posts with no delay.
				m_handler.sendEmptyMessageDelayed(15, m_nRxTxPollingTimer * 1000);				
			}
			
			//Periodic connection status notification
			else if (msg.what == 16)
			{
				if(m_bConnectionStatsStarted == true) {
					_SendConnectionStatusNotification();
				}
			
				// Re-posted even while stats are not started, so reporting resumes on the next
				// tick once they are.
				m_handler.sendEmptyMessageDelayed(16, m_nRxTxReportingTimer * 1000);	
			}
			// Mac ID based throughput check
			else if (msg.what == 107)
			{
				if(CanExecuteMacIdThroughputTest())
				{
					QoSItem qositem = (QoSItem)msg.obj;
					int nArg = msg.arg1;
					// False marks a forced check; the periodic branch sets it true.
					// Execute_FORCE_THROUGHPUT_CHECK runs after this assignment.
					m_bPeriodicActiveThroughPutcheck = false;

					MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[COMCAST_KPI][ACTIVE_ANALYTICS_CHECK_" +m_nActiveThroughputCheckCount + "][FORCE_THROUGHPUT_CHECK]:HandleMessage:FORCE_THROUGHPUT_CHECK . ArgType:" + nArg + 
							",m_bPeriodicActiveThroughPutcheck:" + m_bPeriodicActiveThroughPutcheck + ", m_nActiveThroughputCheckCount:" + m_nActiveThroughputCheckCount);

					String strCurrentSSID = "";
					if(qositem != null)
					{
						qositem = SetQosItem(qositem);
						strCurrentSSID = qositem.getSSID();
					}

					// The start time and in-progress flag are set before the eligibility check, so
					// they are already set when the check refuses with an error code.
					String sTimeStampStart = m_service.GetTimeStamp();
					m_PerformanceItem.setTimeStampStart(sTimeStampStart);
					MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[NWD_2176][NWD_2828][FORCE_THROUGHPUT_CHECK] Setting the [Performance] event start time stamp: " + sTimeStampStart);
					m_PerformanceItem.setPerformanceTestInProgress(true);
					MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[NWD_2176][FORCE_THROUGHPUT_CHECK] setPerformanceTestInProgress flag = true");

					CanExecuteThroughputResults throughputResultObj = CanExecuteActiveThroughputCheck(strCurrentSSID);
					
					if(throughputResultObj.nRunLatencyThroughputTestErrorCode == LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.ErrorSuccess.getNumVal())
					{
						if(throughputResultObj.bExecuteActiveThroughputCheck){
							Execute_FORCE_THROUGHPUT_CHECK(qositem);
						}
						else{

							int nReasonThroughputNotExecuted = LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.TestLimitReachedError.getNumVal();

							// An SSID filter replaces the default TestLimitReached reason; a
							// policy skip keeps that default and sends its own KPI value.
							if(!throughputResultObj.bExecuteActiveThroughputCheck && throughputResultObj.bIsSkippingThroughputBecauseOfSsid)
							{
								SendKPIEvent("THROUGHPUT",-LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.FilteredSSIDError.getNumVal());
								nReasonThroughputNotExecuted = LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.FilteredSSIDError.getNumVal();
							}

							if(!throughputResultObj.bExecuteActiveThroughputCheck && throughputResultObj.bIsSkippingThroughputBecauseOfPolicy)
							{
								SendKPIEvent("THROUGHPUT",-18);
							}

							// In the forced path the latency fallback runs only for WIFI with
							// Performance enabled; otherwise nothing runs.
							if(m_ConnectivityEngineType == ConnectivityManager.TYPE_WIFI && Events.Performance.IsEnabledForWIFI())
							{
								Execute_FORCE_LATENCY_CHECK(qositem,true,nReasonThroughputNotExecuted);
								MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[COMCAST_KPI][ACTIVE_ANALYTICS_CHECK_" +m_nActiveThroughputCheckCount + "][FORCE_THROUGHPUT_CHECK]:HandleMessage:FORCE_THROUGHPUT_CHECK. Executing Execute_FORCE_LATENCY_CHECK() ," +
										"throughputResultObj.bExecuteActiveThroughputCheck is " +throughputResultObj.bExecuteActiveThroughputCheck + ",m_nActiveThroughputCheckCount is " + m_nActiveThroughputCheckCount);
							}
							else
							{
								MNDLog.v( "MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[COMCAST_KPI][ACTIVE_ANALYTICS_CHECK_" +m_nActiveThroughputCheckCount + "][FORCE_THROUGHPUT_CHECK]:HandleMessage:FORCE_THROUGHPUT_CHECK. Skipping as Active Throughput Disabled in Policy");
							}
						}
					}
					else
					{
						SendEmptyPerformanceIntent(throughputResultObj);
					}
				}
				else
				{
					MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"Skipping MacID based throughput check because it is limited by policy settings");
				}

			}//Periodic active throughput/latency check
			else if (msg.what == 108)
			{
				MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[COMCAST_KPI][ACTIVE_ANALYTICS_CHECK_" +m_nActiveThroughputCheckCount + "]NWD Flavor = " + SMSIMNDApplication.getFlavor().name());
				QoSItem qositem = (QoSItem)msg.obj;
				int nArg = msg.arg1;
				m_bPeriodicActiveThroughPutcheck = true;	

				MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[COMCAST_KPI][ACTIVE_ANALYTICS_CHECK_" +m_nActiveThroughputCheckCount + "]:HandleMessage: ACTIVE_ANALYTICS_CHECK . ArgType:" + 
										nArg + ",m_bPeriodicActiveThroughPutcheck:" + m_bPeriodicActiveThroughPutcheck);

				String strCurrentSsid = "";

				if(qositem != null)
				{
					qositem = SetQosItem(qositem);
					strCurrentSsid  = qositem.getSSID();
				}

				// The start time is set only when Performance is enabled for WIFI, whatever this
				// engine's type is.
				if(Events.Performance.IsEnabledForWIFI())
				{
					String sTimeStampStart = m_service.GetTimeStamp();
					m_PerformanceItem.setTimeStampStart(sTimeStampStart);
					MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[NWD_2176][NWD_2828][Post_ACTIVE_ANALYTICS_CHECK] Setting the [Performance] event start time stamp: " + sTimeStampStart);

					m_PerformanceItem.setPerformanceTestInProgress(true);
					MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[NWD_2176][ACTION_PERFORMANCE_TEST_RESULT] setPerformanceTestInProgress flag = true");  
				}
				
				CanExecuteThroughputResults result = CanExecuteActiveThroughputCheck(strCurrentSsid);
				
				if(result.nRunLatencyThroughputTestErrorCode == LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.ErrorSuccess.getNumVal())
				{
					// Exceptions from the checks are logged and swallowed, and the finally block
					// still runs.
					try{
						if(result.bExecuteActiveThroughputCheck)
						{
							MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[COMCAST_KPI][ACTIVE_ANALYTICS_CHECK_" +m_nActiveThroughputCheckCount + "]:HandleMessage: ACTIVE_ANALYTICS_CHECK. Executing Execute_FORCE_THROUGHPUT_CHECK() ," +
									"throughputResultObj.bExecuteActiveThroughputCheck is " +result.bExecuteActiveThroughputCheck + ",m_nActiveThroughputCheckCount is " + m_nActiveThroughputCheckCount);
							Execute_FORCE_THROUGHPUT_CHECK(qositem);
						}//Execute_FORCE_LATENCY_CHECK() is called only if active analytics is enabled
						else if(IsActiveAnalyticsEnabled())
						{

							int nReasonThroughputNotExecuted = LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.TestLimitReachedError.getNumVal();

							if(!result.bExecuteActiveThroughputCheck && result.bIsSkippingThroughputBecauseOfSsid)
							{
								// Unlike the forced path, these KPI codes are sent without
								// negation.
								SendKPIEvent("THROUGHPUT_ACTIVE_ANALYTICS",LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.FilteredSSIDError.getNumVal());
								nReasonThroughputNotExecuted = LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.FilteredSSIDError.getNumVal();
							}

							if(!result.bExecuteActiveThroughputCheck && result.bIsSkippingThroughputBecauseOfPolicy)
							{
								SendKPIEvent("THROUGHPUT_ACTIVE_ANALYTICS",LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.TestLimitReachedError.getNumVal());
							}

							MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[COMCAST_KPI][ACTIVE_ANALYTICS_CHECK_" +m_nActiveThroughputCheckCount + "]:HandleMessage: ACTIVE_ANALYTICS_CHECK. Skipping Executing Execute_FORCE_THROUGHPUT_CHECK() ," +
									"throughputResultObj.bExecuteActiveThroughputCheck is " +result.bExecuteActiveThroughputCheck + ",m_nActiveThroughputCheckCount is " + m_nActiveThroughputCheckCount);

							MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[COMCAST_KPI][ACTIVE_ANALYTICS_CHECK_" +m_nActiveThroughputCheckCount + "]:HandleMessage: ACTIVE_ANALYTICS_CHECK. Executing Execute_FORCE_LATENCY_CHECK() ," +
									"throughputResultObj.bExecuteActiveThroughputCheck is " +result.bExecuteActiveThroughputCheck + ",m_nActiveThroughputCheckCount is " + m_nActiveThroughputCheckCount);

							// Non-WIFI engines, or WIFI with Performance off, run latency with
							// false as the second argument.
							if(m_ConnectivityEngineType == ConnectivityManager.TYPE_WIFI && Events.Performance.IsEnabledForWIFI())
							{
								Execute_FORCE_LATENCY_CHECK(qositem,true,nReasonThroughputNotExecuted);
							}else
							{
								Execute_FORCE_LATENCY_CHECK(qositem,false,nReasonThroughputNotExecuted);
							}
						}
					}catch(Exception exObj)
					{
						// getMessage() can return null, which is then logged as "null".
						String sExDesc = "NA";
						if(exObj != null)
							sExDesc = exObj.getMessage();

						MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[COMCAST_KPI][ACTIVE_ANALYTICS_CHECK_" +m_nActiveThroughputCheckCount + "]:HandleMessage: ACTIVE_ANALYTICS_CHECK. Exception Occred Desc is  " + sExDesc +
								" ,throughputResultObj.bExecuteActiveThroughputCheck is " +result.bExecuteActiveThroughputCheck + ",m_nActiveThroughputCheckCount is " + m_nActiveThroughputCheckCount);

					}finally
					{
						// Post_ACTIVE_ANALYTICS_CHECK is called for MOBILE, or when performance is not enabled for WIFI
						if(m_ConnectivityEngineType == ConnectivityManager.TYPE_MOBILE || !Events.Performance.IsEnabledForWIFI()) 
						{
							MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[COMCAST_KPI][ACTIVE_ANALYTICS_CHECK_" +m_nActiveThroughputCheckCount + "]:HandleMessage: ACTIVE_ANALYTICS_CHECK. Executing Post_ACTIVE_ANALYTICS_CHECK() ," +
									"throughputResultObj.bExecuteActiveThroughputCheck is " +result.bExecuteActiveThroughputCheck + ",m_nActiveThroughputCheckCount is " + m_nActiveThroughputCheckCount);
							Post_ACTIVE_ANALYTICS_CHECK();      
						}                
					}
				}
				else
				{
					// On a non-success error code no check runs and the finally block is not
					// reached, so Post_ACTIVE_ANALYTICS_CHECK is not called.
					SendEmptyPerformanceIntent(result);
				}
			}

			HandleMessage(msg);
			
			super.handleMessage(msg);
		}
		
	}
	
	/**
	 * This tag is empty, so logs written with it have no engine name.
	 */
	private String LOGTG ="";
	/**
	 * Holds SystemClock.uptimeMillis at the last SMEvent send; 0 means none has been sent yet.
	 */
	private long m_lastSMEventMsg = 0;
}
