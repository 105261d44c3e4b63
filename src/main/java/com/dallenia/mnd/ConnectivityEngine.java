package com.dallenia.mnd;
import android.content.Context;
import android.net.NetworkInfo;
import android.os.Message;
import com.dallenia.analytics.Events;
import com.dallenia.nwd.common.NWDQoSMetricInfo;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import com.dallenia.smevent.ISMEventEngine;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ConnectivityEngine extends ISMEventEngine
{
	public enum ErrorResult
	{
		NONE,
		NO_INTERFACE,
		NULL_POINTER_EXCEPTION,
		SOCKET_EXCEPTION
	};
	
	public static final int UNINITIALIZED					= 12;
	public static final int SEND_CONNECTION_NOTIFIACTION	= 3;
	public static final int SEND_DEVICE_DETECTED_NOTIFICATION = 4;
	public static final int DEVICE_SELECTED					= 5;
	public static final int INITIALIZE						= 6;
	public static final int SEND_EVENT						= 7;
	public static final int SEND_NETWORK_INFO				= 8;
	public static final int CHECK_CONNECTED_STATUS			= 9;
	public static final int CHECK_DISCONNECTED_STATUS		= 10;
	public static final int INITIALIZE2						= 11;
	
	public static final int CHECK_RADIO_STATUS				= 13;
	public static final int CHECK_WIFI_ALERT				= 14;
	public static final int CHECK_RXTX_POLLING		        = 15;
	public static final int CHECK_RXTX_NOTIFICATION         = 16;
	public static final int ROAMING_STATE_CHANGE_DETECTED   = 17;
	public static final int CHECK_CONFLICTING_ACTIVITY      = 18;
	public static final int CHECK_FOREGROUNDAPP_CHANGE		= 19;
	public static final int GET_SERVICE_CONTEXT_RETRY       = 21;
	public static final int USER_ADDED_PROFILE_OTA			= 22;
	public static final int ENABLE_ALL_DISABLED_USER_PROFILES    = 24;
	public static final int NWD_SKIPPING_REMOVE_CARRIER_PROFILES = 25;
	
	public static final int ACTION_BROADCAST                    = 0;
	
	private static final int SMEVENT_MESSAGE_DELAY_MS           = 50;
	
	
	protected int m_ConnectivityEngineType;
	protected String m_ConnectivityEngineTypeDesc;
	protected static final String WIFI_RADIO_IS_ON					= "wifiradioturnedon";
	protected NetworkInfo m_NetworkInfo;
	protected String m_InterfaceName;
	protected Context m_context;
	protected MNDService m_service;
	protected DataUsagePolicyEngine m_datausagePolicyEngine = null;
	protected MessageHandler m_handler = null;
	protected DataRateStateManager m_DataRateStateManager = null;
	protected ConnectivityEngine.GetExternalIpAddrTask m_ExternalIpAddrTask = null;
	protected int m_nRxTxReportingTimer = 0;
	protected int m_nRxTxPollingTimer = 0;
	protected int m_nLatencyCalculationTimer = 0;
	
	protected NetworkInfo.State m_eConnectivityState;
	protected NetworkInfo.DetailedState m_eDetailedConnectivityState;
	
	protected String m_sLatencyTestURL = "";
	protected String m_sLatencyTestUrlAnalytics = "";
	protected String m_sLatencyTestUrlAnalyticsPort = "";
	protected String m_sThroughputTestURLAnalytics = "";


	long m_lCurrentRXByteCount = 0;
	long m_lCurrentTXByteCount = 0;
	private long m_lPreviousRXByteCount = 0;
	private long m_lPreviousTXByteCount = 0;
	long m_lInitialRxTxDataRXByteCount = 0;
	long m_lInitialRxTxDataTXByteCount = 0;
	long m_lInitialBssRXByteCount = 0;
	long m_lInitialBssTXByteCount = 0;
	private long m_lLastReportedAppUsageRX = 0;
	private long m_lLastReportedAppUsageTX = 0;
	protected long m_RXBytesIntoPersistBucket = 0; 
	protected long m_TXBytesIntoPersistBucket = 0;
	
	protected long m_RolloverPoint = 0;
	protected int m_EngineTypeForDataUsage = 0;
	protected long m_ConnectionStartTime_ms = 0;
	protected long m_TimeOfLastRxTxNotification_ms = 0;
	protected long m_TimeOfLastRxTxPoll_ms = 0;
	protected final long m_TheoreticalMax_RX_DataRate;
	protected final long m_TheoreticalMax_TX_DataRate;
	protected final long m_RealWorldMax_RX_DataRate;
	protected final long m_RealWorldMax_TX_DataRate;
	protected long m_MeasuredMaxRXDataRate = 0;
	protected long m_MeasuredMaxTXDataRate = 0;
	protected int m_nRxThroughputSampleCount = 0;
	protected int m_nTxThroughputSampleCount = 0;
	
	protected ArrayList<Long> m_LinkSpeedDataSet = new ArrayList<Long>();
	protected ArrayList<Double> m_UplinkThroughputDataSet = new ArrayList<Double>();
	protected ArrayList<Double> m_DownlinkThroughputDataSet = new ArrayList<Double>();
	
	
	Boolean m_bConnectionStatsStarted = false;
	Boolean m_bQualifiedRestartsScheduled = false;
	
	Boolean m_bStopped = false;


	String m_OperationMode = "Passive";
	
	/**
	 * Ceiling for service context retries, counted by the field below.
	 */
	private int GET_SERVICE_CONTEXT_RETRY_LIMIT = 2;
	private int m_nCurrent_SERVICE_CONTEXT_RETRY_LIMIT = 0;
	
	protected PerformanceItem m_PerformanceItem = new PerformanceItem();
	
	protected LatencyQoSMetricProviderV2 m_LatencyQoSMetricProviderV2 = null;
	
	protected boolean m_bForceKPIThroughputCheck = false;
	protected boolean m_bPeriodicActiveThroughPutcheck = false;
	protected boolean m_bRetryForceThroughputCheck = false;

	
	
	protected int m_nActiveThroughputCheckCount = 0;
	
	private static final int REALTIME_RXTX_UPDATES_TIMER = 26;
	
	private long m_lastSMEventMsg = 0;
	
	private String LOGTG = "";
	
	protected static final int FORCE_THROUGHPUT_CHECK = 107;
	protected static final int ACTIVE_ANALYTICS_CHECK = 108;
	
	protected static final  int END_SUPPRESS_ANDROID_CONNECTIVITY = 27;
	
	/**
	 * 102400 bytes is 100 KiB.
	 */
	private static final long BYTES_REQUIRED_TO_PERSIST = 102400;// 100K
   static final String PERSIST_INITIAL_BYTE_COUNT = "persist_initial_byte_count";
	
	protected PolicySettingsEngine m_policySettingsEngine = null;
	protected long m_loginStartTime = -1;
	protected boolean m_bKPITimetologin_ReportedFortheSession = false;
	
	public ConnectivityEngine(MNDService service, Context context, int nType, String sType, DataRateStateManager dataRateStateManager)
	{
		
		m_context = context;
		m_service = service;
		m_DataRateStateManager = dataRateStateManager;
		m_ConnectivityEngineType = nType;
		m_ConnectivityEngineTypeDesc = sType;
		LOGTG = "MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc ;
		
		m_handler = new MessageHandler();
		// Set before GetInterfaceName() runs so that call can overwrite it.
		m_InterfaceName = "";
		m_bStopped = false;
		
		// Byte counters are treated as unsigned 32-bit, so they wrap after 4294967295; any delta
		// across the wrap has to be measured against this point.
		m_RolloverPoint  = 0xFFFFFFFFL; // 2^32 - 1
		
		MNDLog.i(LOGTG,"_MND_2543_SAL NWD_184_tracking:- hashcode="+m_handler.hashCode());

			// A failed interface lookup is only logged and construction still completes, so
			// m_InterfaceName may stay empty.
			ErrorResult errResult;
        errResult = GetInterfaceName(nType);        
        if(errResult != ErrorResult.NONE ){
        	MNDLog.e(LOGTG , "GetInterfaceName() returned = " + errResult.name());
        }
        
        if (m_ConnectivityEngineType == 0) // WWAN
        {        	
        	// These products are int arithmetic widened to long only after evaluation, so a factor
        	// much above 2147 (times 1000000) would overflow int before reaching the long field.
        	// Here 100000000 / 8 = 12500000 bytes per second.
        	m_TheoreticalMax_RX_DataRate = (100 * 1000000)/8;	//100Mbits
        	m_TheoreticalMax_TX_DataRate = (50 * 1000000)/8; 	//50Mbits
        	
        	m_RealWorldMax_RX_DataRate = (12 * 1000000)/8;	//12Mbits
        	m_RealWorldMax_TX_DataRate = (6 * 1000000)/8; 	//6Mbits
        }
        else if (m_ConnectivityEngineType == 1) // WLAN
        {
        	// 1300 * 1000000 = 1300000000 still fits in an int; / 8 gives 162500000 bytes per
        	// second.
        	m_TheoreticalMax_RX_DataRate = (1300 * 1000000)/8; //1.3Gbits
        	m_TheoreticalMax_TX_DataRate = (1300 * 1000000)/8; //1.3Gbits
        	
        	m_RealWorldMax_RX_DataRate = (100 * 1000000)/8; 	//100Mbits
        	m_RealWorldMax_TX_DataRate = (100 * 1000000)/8; 	//100Mbits
        }
        else
        {
        	m_TheoreticalMax_RX_DataRate = (128 * 1000000)/8;	//128Mbits
        	m_TheoreticalMax_TX_DataRate = (56 * 1000000)/8;	//56Mbits
        	
        	// 4.5 Mbit/s is 562500 bytes per second, and 1.5 Mbit/s below is 187500.
        	m_RealWorldMax_RX_DataRate = 4500000/8;
        	m_RealWorldMax_TX_DataRate = 1500000/8;
        }
	}
	
	public String getMacAddress(){
		String WLANMAC_ADDRESS = "";
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			
			for (NetworkInterface intf : interfaces) {
				// A null interface name matches the first interface listed. An empty name matches
				// none, so the result is "".
				if(m_InterfaceName != null && !intf.getName().equalsIgnoreCase(m_InterfaceName)){
					continue;
				}

				byte[] mac = intf.getHardwareAddress();    
				// Returns at the first matching interface even when it has no hardware address,
				// without trying later matches.
				if(mac==null) { 
					return "";
				}

				// Each byte becomes two uppercase hex digits plus ':' and the trailing ':' is
				// dropped, e.g. bytes 0x0A,0x1B give "0A:1B".
				StringBuilder buf = new StringBuilder();
				for (byte aMac : mac)
					buf.append(String.format("%02X:", aMac));        

				if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
				WLANMAC_ADDRESS  = buf.toString();

				MNDLog.v(LOGTG,"getMacAddress() returns Mac address as: "+WLANMAC_ADDRESS);
				return WLANMAC_ADDRESS; //return only the first matching interface
			} 
		} catch (Exception e) {
			MNDLog.v(LOGTG,"Exception in getting getMacAddress()"); 
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Stops the periodic active analytics cycle and resets its iteration count to zero.
	 */
	protected void Remove_ACTIVE_ANALYTICS_CHECK()
	{
		m_PerformanceItem.setPerformanceTestInProgress(false);
		m_nActiveThroughputCheckCount = 0;
		// The in-progress flag and the count are cleared even with no handler, but the periodic
		// flag is only cleared when one exists.
		if(m_handler != null){
	
			m_bPeriodicActiveThroughPutcheck = false;
			
			if(m_handler.hasMessages(ACTIVE_ANALYTICS_CHECK)){
				m_handler.removeMessages(ACTIVE_ANALYTICS_CHECK);
			}
		}
	}
	
	
    /**
     * False whenever no policy settings engine is set, as are the two checks below.
     */
    public boolean IsActiveAnalyticsEnabled() {
    	
    	boolean bRetVal = false;
    	
    	if(m_policySettingsEngine != null && m_policySettingsEngine.IsAnalyticsEnabled) {
    		bRetVal = true;
    	}
    	return bRetVal;
    }
    
    public boolean IsActiveThroughputEnabled()
    {
    	boolean bRetVal = false;
    	
    	if(m_policySettingsEngine != null && m_policySettingsEngine.IsActiveThroughputEnabled) {
    		bRetVal = true;
    	}
    	
    	return bRetVal;
    }
    
    public boolean IsMacIdThroughputTestEnabled()
    {
    	boolean bRetVal = false;
    	
    	if(m_policySettingsEngine != null && m_policySettingsEngine.IsMacIdThroughputTestEnabled) {
    		bRetVal = true;
    	}
    	
    	return bRetVal;
    }
    
	/**
	 * All three policy switches must be on.
	 */
	public boolean CanExecuteMacIdThroughputTest() {
		
		boolean bRetVal = false;

			if(IsActiveAnalyticsEnabled() && IsActiveThroughputEnabled() && IsMacIdThroughputTestEnabled()) {				
				bRetVal = true;
			}
			
			return bRetVal;
	}

	
	protected void Execute_FORCE_LATENCY_CHECK(QoSItem item,boolean sendPerformanceResultIntent, int reasonThroughputNotExecuted)
	{
		
		// m_LatencyQoSMetricProviderV2 may not be set yet, so check for null
		
		if(m_LatencyQoSMetricProviderV2 != null){
			
			String ssid = "";
			String bssid = "";
			int sourcetechtype = -1;
					
			// SSID and BSSID are only filled for WLAN (type 1); a null item or any other type
			// leaves the source tech type at -1.
			if(item != null){
				if(m_ConnectivityEngineType == 1){
					ssid = item.getSSID();
					bssid = item.getBSSID();
					sourcetechtype = 1;
				}else if(m_ConnectivityEngineType == 0){
					sourcetechtype = 0;
				}
			}
		
		MNDLog.v(LOGTG,"[COMCAST_KPI]:Execute_FORCE_LATENCY_CHECK"); 
		MNDLog.v(LOGTG,"[COMCAST_KPI] Execute_FORCE_LATENCY_CHECK as internet is available for profile  "+ssid+":"+bssid);
		
		// Reported in milliseconds as a latency-only evaluation; throughput-only is explicitly
		// off.
		NWDQoSMetricInfo metricinfo = new NWDQoSMetricInfo(true, NWDQoSMetricInfo.NWDQoSMetricType.POST_CONNECT_THROUGHPUT_RESPONSE, NWDQoSMetricInfo.NWDQoSMetricEngineType.ENGINE_JAVA,
    			-1,NWDQoSMetricInfo.NWDQoSMetricUnit.MILLISECONDS,ssid,bssid,m_LatencyQoSMetricProviderV2.GetTestURL(),m_LatencyQoSMetricProviderV2.GetTestURLPort(),false,0,0,0,m_LatencyQoSMetricProviderV2.m_nThroughputReadTimeout,sourcetechtype);
		
		metricinfo.m_bExecuteOnlyLatencyForCDNReason = true;
		metricinfo.m_bExecuteOnlyThroughputForCDNReason = false;
		metricinfo.m_bSendPerformanceResultIntent = sendPerformanceResultIntent;
		metricinfo.m_nReasonThroughputNotExecuted = reasonThroughputNotExecuted;
		m_LatencyQoSMetricProviderV2.EvaluateMetric(metricinfo);
		
		}else{
			MNDLog.v(LOGTG,"[COMCAST_KPI] Skipping Execute_FORCE_LATENCY_CHECK as m_LatencyQoSMetricProviderV2 is null"); 
		}
	}
	
	protected void Execute_FORCE_THROUGHPUT_CHECK(QoSItem item)
	{
		// m_LatencyQoSMetricProviderV2 may not be set yet, so check for null
		if(m_LatencyQoSMetricProviderV2 != null){
					
			String ssid ="";
			String bssid="";
			int sourcetechtype = -1;
			if(item !=null){
				if(m_ConnectivityEngineType == 1){
					ssid = item.getSSID();
					bssid = item.getBSSID();
					sourcetechtype = 1;
				}else if(m_ConnectivityEngineType == 0){
					sourcetechtype = 0;
				}
			}
			MNDLog.v(LOGTG,"[COMCAST_KPI]:Execute_FORCE_THROUGHPUT_CHECK"); 
			MNDLog.v(LOGTG,"[COMCAST_KPI] Execute_FORCE_THROUGHPUT_CHECK as internet is available for profile  "+ssid+":"+bssid);
			
			// Same request as the latency check but in KBPS and with both CDN-reason flags set.
			NWDQoSMetricInfo metricinfo = new NWDQoSMetricInfo(true, NWDQoSMetricInfo.NWDQoSMetricType.POST_CONNECT_THROUGHPUT_RESPONSE, NWDQoSMetricInfo.NWDQoSMetricEngineType.ENGINE_JAVA,
	    			-1,NWDQoSMetricInfo.NWDQoSMetricUnit.KBPS,ssid,bssid,m_LatencyQoSMetricProviderV2.GetTestURL(),m_LatencyQoSMetricProviderV2.GetTestURLPort(),false,0,0,0,m_LatencyQoSMetricProviderV2.m_nThroughputReadTimeout,sourcetechtype);
			
			metricinfo.m_bExecuteOnlyLatencyForCDNReason = true;
			metricinfo.m_bExecuteOnlyThroughputForCDNReason = true;
			// The performance result intent is only requested on WLAN with performance events
			// enabled.
			metricinfo.m_bSendPerformanceResultIntent = (m_ConnectivityEngineType == 1 && Events.Performance.IsEnabledForWIFI());
			m_LatencyQoSMetricProviderV2.EvaluateMetric(metricinfo);
	
		}else{
			MNDLog.v(LOGTG,"[COMCAST_KPI] Skipping Execute_FORCE_THROUGHPUT_CHECK as m_LatencyQoSMetricProviderV2 is null"); 
		}
	}
	
	/**
	 * Schedules the next ACTIVE_ANALYTICS_CHECK; needs IsConnected() == 1 and a positive
	 * m_nLatencyCalculationTimer, otherwise nothing is posted.
	 */
	protected void Post_ACTIVE_ANALYTICS_CHECK()
	{
		int nConnected = IsConnected(m_service);
		if(nConnected == 1 && m_nLatencyCalculationTimer > 0)
		{                
			if(nConnected == 0){
				MNDLog.v(LOGTG, "[COMCAST_KPI][ACTIVE_ANALYTICS_CHECK_"+m_nActiveThroughputCheckCount+"] warning state mismatch m_bConnectionStatsStarted is "+ m_bConnectionStatsStarted + " and IsConnected() is "+nConnected); 
			}
			
    			QoSItem item = new QoSItem();
    			if(item != null){
    				item = SetQosItem(item);
    			}
    			
    			Message msgthroughputcheck = m_handler.obtainMessage();
                msgthroughputcheck.what = ACTIVE_ANALYTICS_CHECK;
                // arg2 carries the current iteration count so the handler knows which pass this
                // message belongs to.
                msgthroughputcheck.arg1 = 1;
                msgthroughputcheck.arg2 = m_nActiveThroughputCheckCount;
                msgthroughputcheck.obj = item;
                
                MNDLog.v(LOGTG,"[COMCAST_KPI][ACTIVE_ANALYTICS_CHECK_"+m_nActiveThroughputCheckCount+"] Posting ACTIVE_ANALYTICS_CHECK with Delay of  "+m_nLatencyCalculationTimer * 1000 + ",m_nActiveThroughputCheckCount is "+m_nActiveThroughputCheckCount);
                
                // On WLAN with performance events enabled the check runs at once; otherwise it
                // waits the timer in seconds, e.g. 30 gives 30000 ms.
                if(m_ConnectivityEngineType == 1 && Events.Performance.IsEnabledForWIFI()){
                	
                	m_handler.sendMessage(msgthroughputcheck);
                	
                }else{
                	m_handler.sendMessageDelayed(msgthroughputcheck,m_nLatencyCalculationTimer * 1000);
                }
			
		}
		else
		{
			MNDLog.v(LOGTG,"[COMCAST_KPI][ACTIVE_ANALYTICS_CHECK_"+m_nActiveThroughputCheckCount+"] Skipping  ACTIVE_ANALYTICS_CHECK check as "
					+ " nConnected is "+nConnected + " OR m_nLatencyCalculationTimer is "+m_nLatencyCalculationTimer );
		}
	}
	/**
	 * Sends a 'kpinotify' event tagged with the module for this engine type: 1 smwifi, 0 smwwan, 6
	 * smwimax.
	 */
	protected void SendKPIEvent(String sKPIType, String sKPIVal)
    {

		
		 CSEvent csKPINotify = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
	     csKPINotify.SetCommand("kpinotify");
	    
	     
		if (m_ConnectivityEngineType == 1) {
			csKPINotify.SetModule("smwifi");
			csKPINotify.SetSourcingModule("smwifi");
			csKPINotify.SetOriginalModule("smwifi");
		} else if (m_ConnectivityEngineType == 0) {
			csKPINotify.SetModule("smwwan");
			csKPINotify.SetSourcingModule("smwwan");
			csKPINotify.SetOriginalModule("smwwan");
		} else if (m_ConnectivityEngineType == 6) {
			csKPINotify.SetModule("smwimax");
			csKPINotify.SetSourcingModule("smwimax");
			csKPINotify.SetOriginalModule("smwimax");
		} else {
			MNDLog.e(LOGTG, "SendKPIEvent: Unknown connectivity engine type: '" + m_ConnectivityEngineType + "'");
			return;
		}
	    
	    csKPINotify.SetString(sKPIType, sKPIVal);
	          
	    MNDLog.i(LOGTG,"[COMCAST_KPI][MNDPM][SMEVENT] Sending 'kpinotify' --> kpitype:"+sKPIType+",kpival:"+sKPIVal);
	    
	    // Public IP collection is reported false when no policy settings engine is set.
	    csKPINotify.SetBool("publicipcollection", m_policySettingsEngine != null && m_policySettingsEngine.m_bExternalIpEnabled);
	    
	    SendEvent(csKPINotify);

    }
}
