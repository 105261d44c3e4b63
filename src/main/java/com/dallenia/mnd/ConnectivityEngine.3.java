package com.dallenia.mnd;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import com.dallenia.analytics.Events;
import com.dallenia.nwd.common.NWDQoSMetricInfo;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.ISMEventEngine;

public abstract class ConnectivityEngine extends ISMEventEngine

{
	
	/**
	 * Records what caused an Rx/Tx byte poll. This file passes FORCE_THROUGHPUT after a shared
	 * throughput result.
	 */
	public static enum RXTX_POLLING_TRIGGERED_VIA
	{
		STOPPING_STATS,
		POLLING_TIMER,
		PENDING_DISCONNECT,
		DISCONNECTED,
		FORCE_THROUGHPUT
	}
	
	protected Context m_context;
	protected MNDService m_service;
	protected String m_ConnectivityEngineTypeDesc;
	protected MessageHandler m_handler = null;
	
	private String LOGTG = "";
	
	/**
	 * Latest Rx/Tx byte counts. They become the BSS baseline on reset.
	 */
	long m_lCurrentRXByteCount = 0;
	long m_lCurrentTXByteCount = 0;

	/**
	 * Rx/Tx baseline that persistRxTxDataByteCount saves per engine type.
	 */
	long m_lInitialRxTxDataRXByteCount = 0;
	long m_lInitialRxTxDataTXByteCount = 0;
	
	// Rx/Tx bytes recorded at the last BSS change
	long m_lInitialBssRXByteCount = 0;
	long m_lInitialBssTXByteCount = 0;
	
	Boolean m_bConnectionStatsStarted = false;
	
	/**
	 * Guards QualifiedRestartServiceDelayed against scheduling a second restart.
	 */
	Boolean m_bQualifiedRestartsScheduled = false;
    
    String m_OperationMode = "Passive";
    
    protected LatencyQoSMetricProviderV2 m_LatencyQoSMetricProviderV2 = null;

	protected boolean m_bForceKPIThroughputCheck = false;
	protected boolean m_bPeriodicActiveThroughPutcheck = false;
	protected boolean m_bRetryForceThroughputCheck = false;
	protected int m_nActiveThroughputCheckCount = 0;
	      
    protected void ProcessActionQosResult(Bundle b)
    {
    	QoSItem qositem = new QoSItem();
		
		String sTestType = "";
		
		qositem = SetQosItem(b,qositem);
		
		// A missing extra falls back to ordinal 0 and is handled as that metric type. A missing
		// TEST_RESULT reads as 0, which the branches below treat as success.
		int testType = b.getInt("com.dallenia.netwise.extra.TEST_TYPE", 0);
		int measurement = b.getInt("com.dallenia.netwise.extra.TEST_MEASUREMENT", 0);
		boolean bPeriodic = b.getBoolean("com.dallenia.netwise.extra.TEST_PERIODIC", false);
		// -1 marks an absent mode. The log below shows it as STANDALONE, but the throughput and
		// latency branches skip it through their own -1 check.
		int OperationMode = b.getInt("com.dallenia.netwise.extra.TEST_OPERATION_MODE", -1);
		int result = b.getInt("com.dallenia.netwise.extra.TEST_RESULT", 0);
		
		// Test type and operation mode arrive as enum ordinals and are matched with ordinal(), so
		// reordering NWDQoSMetricType or NWDQoSProviderOperationMode changes which branch a result
		// takes.
		NWDQoSMetricInfo.NWDQoSProviderOperationMode QoSProviderOperationMode = NWDQoSMetricInfo.NWDQoSProviderOperationMode.STANDALONE;
		if(OperationMode == NWDQoSMetricInfo.NWDQoSProviderOperationMode.SHARED.ordinal())
		{
			QoSProviderOperationMode = NWDQoSMetricInfo.NWDQoSProviderOperationMode.SHARED;
		}
        
		if(NWDQoSMetricInfo.NWDQoSMetricType.POST_CONNECT_CP_INTERNET_RESPONSE.ordinal() == testType)
		{
			sTestType = "POST_CONNECT_CP_INTERNET_RESPONSE";
		}
		
        if(NWDQoSMetricInfo.NWDQoSMetricType.POST_CONNECT_INTERNET_RESPONSE.ordinal() == testType)
        {
        	sTestType = "POST_CONNECT_INTERNET_RESPONSE";
        }
        
        if(NWDQoSMetricInfo.NWDQoSMetricType.POST_CONNECT_THROUGHPUT_RESPONSE.ordinal() == testType)
        {
        	sTestType = "POST_CONNECT_THROUGHPUT_RESPONSE";
        }
        
        if(NWDQoSMetricInfo.NWDQoSMetricType.POST_CONNECT_LATENCY_RESPONSE.ordinal() == testType)
        {
        	sTestType = "POST_CONNECT_LATENCY_RESPONSE";
        }
        
        if(NWDQoSMetricInfo.NWDQoSMetricType.PRE_CONNECT_DHCP_RESPONSE.ordinal() == testType)
        {
        	sTestType = "PRE_CONNECT_DHCP_RESPONSE";
        }
        
        if(NWDQoSMetricInfo.NWDQoSMetricType.POST_CONNECT_DNS_RESPONSE.ordinal() == testType)
        {
        	sTestType = "POST_CONNECT_DNS_RESPONSE";
        }
        
    	MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[COMCAST_KPI][QoS_Tracking]:Handling ACTION_QOS_TEST_RESULT in ConnectivityEngine:- " +
				"TestType is " + testType + ":" + sTestType + "," +
				"result is " + result + "," +
				"QoSProviderOperationMode is " + QoSProviderOperationMode.name() + "," +
				"bPeriodic is " + bPeriodic + " and m_bForceKPIThroughputCheck is "+ m_bForceKPIThroughputCheck);

        
        // if test is an http reachability test
        if(testType == NWDQoSMetricInfo.NWDQoSMetricType.POST_CONNECT_INTERNET_RESPONSE.ordinal() 
        		|| testType == NWDQoSMetricInfo.NWDQoSMetricType.POST_CONNECT_CP_INTERNET_RESPONSE.ordinal())
		{
			// if the connection result was positive, the test was not periodic
            // and no forced throughput check is pending, schedule a throughput check
        	if((result == 0) && ((bPeriodic == false) && (m_bForceKPIThroughputCheck==false)))
			{
        		// When performance events are enabled for Wi-Fi, no throughput check is scheduled
        		// and nothing is logged.
        		if(!Events.Performance.IsEnabledForWIFI())
        		{
        		// Cleared here so the throughput result that follows this check is reported as
        		// "THROUGHPUT" and not as active analytics.
        		m_bPeriodicActiveThroughPutcheck = false;
        			
				if(m_LatencyQoSMetricProviderV2 != null){
					// post a delayed message to force a throughput check
					int nLatencyDelayInSecs = ParseMacAddressAndGetByteVal();
					// only if we have global connectivity
					int nConnected = IsConnected(m_service);
					// Only a return of 1 counts as connected. Any other value skips the check.
					if (nConnected == 1)
					{
						// Message 107 carries the QoSItem built from this result in obj, with arg1
						// 0. The log names it FORCE_THROUGHPUT_CHECK.
						Message msgthroughputcheck = m_handler.obtainMessage();
						msgthroughputcheck.what = 107;
                        msgthroughputcheck.arg1 = 0;
                        msgthroughputcheck.obj = qositem;
	                    MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"[MND_8326][COMCAST_KPI][ACTIVE_ANALYTICS_CHECK_"+m_nActiveThroughputCheckCount+"]"+ 
	                    		"Posting FORCE_THROUGHPUT_CHECK with Delay of  " + nLatencyDelayInSecs + "," +
	                    		"m_bForceKPIThroughputCheck is " + m_bForceKPIThroughputCheck + "," +
	                    		"m_bRetryForceThroughputCheck is set to " + m_bRetryForceThroughputCheck);		
	                    m_handler.sendMessageDelayed(msgthroughputcheck, (nLatencyDelayInSecs * 1000));
					}
					else
					{
						MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"[MND_8326][COMCAST_KPI][ACTIVE_ANALYTICS_CHECK_"+m_nActiveThroughputCheckCount+"] "
							+ "Skipping  Throughput check as internet is not available.. or " +
								"m_bConnectionStatsStarted is " + m_bConnectionStatsStarted + "nConnected  is " + nConnected);
					}
				}
				else
				{
					MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"[MND_8326][COMCAST_KPI][ACTIVE_ANALYTICS_CHECK_"+m_nActiveThroughputCheckCount+"] "
							+ "Skipping  Throughput check as internet as m_LatencyQoSMetricProviderV2 is null");
				}
        	}
			}
			else
			{
				MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"[MND_8326][COMCAST_KPI][ACTIVE_ANALYTICS_CHECK_"+m_nActiveThroughputCheckCount+"] "
						+ "Skipping  Throughput check as internet is not available.. or bPeriodic is " + bPeriodic);
			}
        // if the test was a throughput test
        }
		else if(testType == NWDQoSMetricInfo.NWDQoSMetricType.POST_CONNECT_THROUGHPUT_RESPONSE.ordinal())
        {
			// A throughput result is acted on only when the mode is present and SHARED, the test
			// is non-periodic and the device is connected. Other results are dropped.
			if(OperationMode != -1)
            {
				// only for the shared operation mode
            	if(OperationMode == NWDQoSMetricInfo.NWDQoSProviderOperationMode.SHARED.ordinal())
                {
            		// only send if non-periodic...
            		if (bPeriodic == false)
                	{
            			int nConnected = IsConnected(m_service);
            			if( nConnected == 1) {
		            		// send an event
		                    MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"[COMCAST_KPI][ACTIVE_ANALYTICS_CHECK_" + m_nActiveThroughputCheckCount + "] "
		                    		+ "Handling Throughput And Sending Results Response for MetricType == " + sTestType + "," +
									"measurement == " + measurement + "," +
									"m_bForceKPIThroughputCheck == " + m_bForceKPIThroughputCheck);
		                    
		                    // Rx/Tx counts are polled first, then the status notification is sent,
		                    // then the KPI event.
		                    if (CanStartRxTxPolling())
		                    {
		                    	PollRxTxBytes(RXTX_POLLING_TRIGGERED_VIA.FORCE_THROUGHPUT);
		                    }
		                    // send a connection status notification
		                    _SendConnectionStatusNotification();
		                    
		                    String sKPIType;
		                    // The KPI type depends on the flag cleared at the reachability step,
		                    // so results from that path report "THROUGHPUT".
		                    if(m_bPeriodicActiveThroughPutcheck)
		                    {
		                    	sKPIType = "THROUGHPUT_ACTIVE_ANALYTICS";
		                    }
		                    else
		                    {
		                    	sKPIType = "THROUGHPUT";
		                    }
		                    
		                    MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"[COMCAST_KPI][ACTIVE_ANALYTICS_CHECK_" + m_nActiveThroughputCheckCount + "]"
		                    		+ " Executing SendKPIEvent with Type:" + sKPIType + ",measurement:" + measurement);
		                    SendKPIEvent(sKPIType, measurement);
            			} else {
		                    MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"[COMCAST_KPI][ACTIVE_ANALYTICS_CHECK_" + m_nActiveThroughputCheckCount + "] "
		                    		+ "Skipping Throughput And Sending Results Response as internet is not avilable.."
									+ "m_bConnectionStatsStarted is " + m_bConnectionStatsStarted + " nConnected is "+ nConnected);
            			}
                	}
                }
            }
        }
        // if the test was a latency test
        else if(testType == NWDQoSMetricInfo.NWDQoSMetricType.POST_CONNECT_LATENCY_RESPONSE.ordinal())
        {
			// Unlike throughput, a latency result is sent without a connectivity check.
			if(OperationMode != -1)
            {
				// only for the shared operation mode
            	if(OperationMode == NWDQoSMetricInfo.NWDQoSProviderOperationMode.SHARED.ordinal())
                {
            		// only send if non-periodic...
            		if(bPeriodic == false)
            		{
            			// send an event
	                    MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"[COMCAST_KPI] Handling Latency Results Response for MetricType == " + sTestType + "," +
	                    		"measurement == " + measurement);
	                    
	                    MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"[COMCAST_KPI] Executing SendKPIEvent with Type:" + "LATENCY" + ",measurement:" + measurement);
	                    SendKPIEvent("LATENCY", measurement);
            		}
                }
            }	
        }
        else if (NWDQoSMetricInfo.NWDQoSMetricType.PRE_CONNECT_DHCP_RESPONSE.ordinal() == testType)
        {
        	// Only a successful DHCP result is processed. Failures are ignored.
        	if (result == 0 /*Successful*/)
	        {
	        	ProcessPreConnectDHCPResponse();
	        }
        }
        else if (testType == NWDQoSMetricInfo.NWDQoSMetricType.POST_CONNECT_DNS_RESPONSE.ordinal())
        { 
        	// DNS results are always forwarded with their result code, whether the test passed or
        	// failed.
        	ProcessPostConnectDNSResponse(qositem, result);
        }
    }
    
    public Boolean IsPassiveMode()
    {
    	Boolean bRet = false;
    	
    	// Case-insensitive, so "passive" also counts. m_OperationMode must not be null.
    	if(m_OperationMode.compareToIgnoreCase("Passive")==0)
    	{
    		bRet = true;
    	}
    	
    	return bRet;
    }
    
    /**
     * Schedules at most one restart. The flag is set only after the exception handler accepts the
     * request, so a skipped attempt can be retried.
     */
    public void QualifiedRestartServiceDelayed(Boolean bUseServiceIntent, String strRestartReason)
    {
    	if(m_bQualifiedRestartsScheduled)
    	{
    		MNDLog.w("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"QualifiedRestartServiceDelayed:Already Scheduled  Delayed Restart. No action required " + 
    	             "m_bQualifiedRestartsScheduled:" + m_bQualifiedRestartsScheduled);
    		
    	}
    	else
    	{
	        SMSIMNDApplication appState = SMSIMNDApplication.getInstance();
	        if(null!=appState)
	        {
	        	if(null != m_handler)
	        	{
	        		// A restart is about to go through, so any pending context retry (message 21)
	        		// is dropped.
	        		if(m_handler.hasMessages(21))
	        		{
	        			MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"QualifiedRestartServiceDelayed:Removing GET_SERVICE_CONTEXT_RETRY message. (appState!=null)");
	        			m_handler.removeMessages(21);
	        		}
	        	}
	        	
		        NWDUncaughtExceptionHandler nwdExceptionHandler = appState.getNWDUncaughtExceptionHandler();

		        if(null!=nwdExceptionHandler)
		        {
		            nwdExceptionHandler.QualifiedRestartServiceDelayed(bUseServiceIntent, strRestartReason);
		            MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"QualifiedRestartServiceDelayed:Executing RestartServiceDelayed." + " m_bQualifiedRestartsScheduled:" + m_bQualifiedRestartsScheduled);
		            
		            // Once set, later calls only log and return.
		            m_bQualifiedRestartsScheduled = true;
		        }
		        else
		        {
		        	MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"QualifiedRestartServiceDelayed:Skipping RestartServiceDelayed as appState.getNWDUncaughtExceptionHandler() returns null");
		        }
	        }
	        else if(null == m_context)
	        {
	        	MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"QualifiedRestartServiceDelayed:Skipping RestartServiceDelayed as " +
	        								"m_context returns null. Executing Retry with 10 seconds delay ");
	        	
	        	// Message 21 is reposted with a 5000 ms delay. Any queued copy is removed first so
	        	// that only one retry is pending.
	        	Message msg = m_handler.obtainMessage(21);
	        	msg.obj = "GET_SERVICE_CONTEXT_RETRY";
	        	
	        	if(m_handler.hasMessages(21))
	    		{
	    			MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"QualifiedRestartServiceDelayed:Removing GET_SERVICE_CONTEXT_RETRY message");
	    			m_handler.removeMessages(21);
	    		}
	    		
	    		MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"QualifiedRestartServiceDelayed:Posting GET_SERVICE_CONTEXT_RETRY message with 5 Seconds Delay");
	        	m_handler.sendMessageDelayed(msg, 5000);
	        }
	        else
	        {
	        	// Here the application instance is null but the context is not. Nothing is
	        	// scheduled and the flag stays false.
	        	MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"QualifiedRestartServiceDelayed:Skipping RestartServiceDelayed as m_context.getApplicationContext() returns null." + "No handling provided.");
	        }
    	}
    }

    /**
     * Keys are prefixed with the engine type description, so each engine keeps its own values in
     * "netwise_preferences". apply() writes asynchronously. m_context must be set.
     */
    private void persistRxTxDataByteCount()
    {
		MNDLog.d(LOGTG, "[NWD-5150] persistRxTxDataByteCount(): m_lInitialRxTxDataRXByteCount = " + m_lInitialRxTxDataRXByteCount);
		MNDLog.d(LOGTG, "[NWD-5150] persistRxTxDataByteCount(): m_lInitialRxTxDataTXByteCount = " + m_lInitialRxTxDataTXByteCount);

		SharedPreferences prefs = m_context.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putLong(m_ConnectivityEngineTypeDesc + "_LastInitialRxTxDataRXBytes", m_lInitialRxTxDataRXByteCount);
		editor.putLong(m_ConnectivityEngineTypeDesc + "_LastInitialRxTxDataTXBytes", m_lInitialRxTxDataTXByteCount);
		editor.apply();
    }

	/**
	 * Makes the current counts the BSS baseline. For example, RX at 5000 on reset and 8000 later
	 * means 3000 bytes since the change.
	 */
	void resetBssByteCount() {
		MNDLog.d(LOGTG, "[NWD-5150] resetBssByteCount()");
		m_lInitialBssRXByteCount = m_lCurrentRXByteCount;
		m_lInitialBssTXByteCount = m_lCurrentTXByteCount;
	}

}
