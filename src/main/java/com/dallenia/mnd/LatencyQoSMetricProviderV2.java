/*
 * Runs repeated network quality tests on a worker-thread handler. Each run times a TCP connect to
 * a configured host for latency and an HTTP GET download for throughput, then folds both results
 * into running averages. EvaluateMetric posts message 100 after one second.
 * HandleSystemNotifications then runs CalculateLatencyAndThroughput, updates the averages and
 * reposts itself every ten seconds until the repeat count is reached, when it calls
 * PrepareResponse. PrepareResponse reports the averages as a response event, result intents and
 * QR_DATA broadcasts, or for the pre-connect throughput type only a throughput result keyed by
 * cell ID. Stop flags, network-state updates and Wi-Fi state intents cancel queued messages or end
 * a sequence early.
 */
package com.dallenia.mnd;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.os.SystemClock;

import com.dallenia.nwd.common.NWDQoSMetricInfo;
import com.dallenia.nwd.common.NWDQoSMetricInfo.NWDQoSMetricType;
import com.dallenia.nwd.common.NWDQoSMetricInfo.NWDQoSMetricUnit;
import com.dallenia.nwd.common.NWDQoSMetricInfo.NWDQoSProviderOperationMode;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import com.dallenia.smevent.ISMEventEngineWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.IllegalBlockingModeException;
import java.util.Date;

/** 
 * Measures latency and throughput of the current connection.
 */
public class LatencyQoSMetricProviderV2 extends  QoSMetricProvider {

	/**
	 * Network identifiers copied from the metric info in EvaluateMetric. PrepareResponse reports
	 * them, or UNKNOWN when empty, and replaces them with the current network's values after an
	 * SSID or BSSID mismatch.
	 */
	protected String m_QosBSSID;
	protected String m_QosSSID;
	/**
	 * Running average throughput in bytes per millisecond, reported with the KBPS unit. -1 means
	 * no usable result and keeps the throughput item out of the response list; 0 is the reset
	 * state, so the next sample replaces it outright.
	 */
	protected long m_QoSMetricAvgThroughput = 0;
	/**
	 * Running average latency in milliseconds, with the same -1 and 0 conventions as the
	 * throughput average. In SHARED one-shot mode PrepareResponse may overwrite it with a negative
	 * error code.
	 */
	protected int m_QoSMetricAvgLatency = 0;
	/**
	 * Latest single TCP connect time in milliseconds; -1 when the probe was skipped, failed or
	 * gave an out-of-range value.
	 */
	protected int m_nqoSMetricLatency = -1;
	/**
	 * Latest single throughput sample in bytes per millisecond; -1 when the download was skipped,
	 * failed, aborted or gave no timed data.
	 */
	protected long m_lqoSMetricThroughput = -1;
	/**
	 * Usable samples since the last reset. CalculateLatencyAndThroughput increments each count
	 * before the handler averages, so the count already includes the new sample and serves as the
	 * divisor of the running mean.
	 */
	int m_nSuccessfulPeriodicLatencyExecuteCount = 0;
	int m_nSuccessfulPeriodicThroughputExecuteCount = 0;
	
	/**
	 * Zero-based index of the current repetition within a CHECK_LATENCY_PERIODIC sequence; reset
	 * to 0 when the sequence reports or is stopped.
	 */
	int m_nCurrentRepeatCount = 0;
	
	/**
	 * Latency target, given as a host or a URL. The first latency run replaces a full http or
	 * https URL with only its host, so GetTestURL can return the bare host afterwards.
	 */
	String m_sURL = "";
	/**
	 * Latency port as text; null or empty means port 80.
	 */
	String m_sURLPort = "";
	String m_sURLThroughput = "";
	
	/**
	 * Maximum average latency in milliseconds and minimum average throughput for a pass; -1 keeps
	 * that metric out of the response list.
	 */
	int m_LatencyThreshold = -1;
	int m_ThroughPutThreshold = -1;
	
	/**
	 * Copies of the constructor's targets and thresholds that ClearMetricInfoOverride restores.
	 * They keep the full URL even after m_sURL has been cut down to a host.
	 */
	String backup_m_sURL = "";
	String backup_m_sURLPort = "";
	String backup_m_sURLThroughput = "";
	
	int backup_m_LatencyThreshold = -1;
	int backup_m_ThroughPutThreshold = -1;
	
	/**
	 * Upper bound in seconds for the throughput read loop, measured from the first received byte.
	 */
	int m_nMaxallowedDownLoadTime = 10;
	
	int m_nLatencyCalculationTimer;
	
	boolean m_bExecutedHTTPGetForLatencyBoolean = false;
	/**
	 * Polled inside the throughput read loop to abort a download. CalculateLatencyAndThroughput
	 * clears it at its start, so only a request made during a run takes effect.
	 */
	private boolean m_bStopWwanThroughputTest =false;
	/**
	 * Read only after a run in the CHECK_LATENCY_PERIODIC case, where it ends the sequence and
	 * clears the averages; EvaluateMetric clears it for each new request.
	 */
	private boolean m_bStopLatencyThroughputTests = false;
	/**
	 * Timestamps from m_Service.GetTimeStamp taken before and after each
	 * CalculateLatencyAndThroughput, sent in the performance result intent.
	 */
	private String m_TimeStampPerformanceStart = "";
	private String  m_TimeStampPerformanceEnd = "";
	/**
	 * Set when a probe completed or was deliberately skipped. The handler uses these flags to
	 * decide whether to fold the new sample into the average, then clears them.
	 */
	private boolean m_bExecutedHTTPPingForLatency = false;
	private boolean m_bExecutedHTTPGetForThroughput = false;
	/**
	 * Read timeout in milliseconds applied to each read of the throughput download.
	 */
	protected int m_nThroughputReadTimeout = 15000;
	
	/**
	 * Last failure of each test as the enum name plus exception message and the matching numeric
	 * code; cleared at the start of each EvaluateMetric.
	 */
	String m_sLatencyErrorString = ""; // N/A
	int m_nLatencyErrorCode = 0;	// success
	String m_sThroughputErrorString = "";	// N/A
	int m_nThroughputErrorCode = 0;	// success
	
	/**
	 * Cell ID placed in the BSSID slot when reporting pre-connect throughput; -1 when unknown.
	 */
	private int m_CellID = -1;	// unknown
	/**
	 * Moment the last pre-connect throughput response was prepared; null until the first one.
	 */
	private Date m_cellularThroughputMeasurementTime = null;
	/**
	 * True from the start of a periodic run until its sequence reports or is stopped, including
	 * the waits between repetitions. It is volatile so callers of isTestRunning on other threads
	 * see the handler thread's writes.
	 */
	private volatile boolean m_bTestRunning = false;

	public boolean isTestRunning() {
		return m_bTestRunning;
	}

	public void setStopWwanThroughputTest(boolean value) {
		m_bStopWwanThroughputTest = value;
		
		MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, " [LatencyQoSMetricProviderV2] setStopWwanThroughputTest "
				+ m_bStopWwanThroughputTest);
	}
	public void setStopLatencyThroughputTests(boolean value) {
		// Removing the queued messages 100 and 101 cancels any pending repetition. If no run is in
		// progress, the flag then stays set until the next EvaluateMetric clears it, because only
		// the CHECK_LATENCY_PERIODIC case reads it.
		if(value) {
			workermessagethread.mHandler.removeMessages(100);
			workermessagethread.mHandler.removeMessages(101);
		}
		m_bStopLatencyThroughputTests = value;


		MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, "[NWD-985] [LatencyQoSMetricProviderV2] setStopLatencyThroughputTests "
				+ m_bStopLatencyThroughputTests);

	}

	public boolean isCachedCellularThroughputValid() {
		// The cache counts as valid only when the throughput store holds a non-negative value for
		// the most recently changed cell tower and the last pre-connect response is less than
		// 900000 ms (15 minutes) old. For example, a response 10 minutes old with a stored value
		// of 0 is valid.
		int cellID = WWANEngine.GetLastChangedCellTowerID();
		WWANThroughputData throughputDataUtil = WWANThroughputData.getInstance();
		
		if((throughputDataUtil.GetThroughput(cellID) >= 0) && 
			(m_cellularThroughputMeasurementTime != null) &&
			(new Date().getTime() - m_cellularThroughputMeasurementTime.getTime()) < 900000) {	// 15 minutes
			return true;
		}
		
		return false;
	}

	public LatencyQoSMetricProviderV2(MNDService service,Context context,ISMEventEngineWrapper messageManager,String sURL,String sURLPort, String sURLThroughputTestURL,NWDQoSMetricInfo.NWDQoSProviderOperationMode mode,int LatencyThreshold,int ThroughPutThreshold,int nMaxallowedDownLoadTime,int nThroughputReadTimeout,QoSEngineInterface qoSEngineInterface) {
		super(service, context, "LatencyQoSMetricProviderV2", messageManager,mode,qoSEngineInterface);
		
		// SHARED providers append SHARED to the tag used by every log call in this class.
		if (m_OperationMode == NWDQoSMetricInfo.NWDQoSProviderOperationMode.SHARED) {
			m_QosProviderTypeDesc = m_QosProviderTypeDesc + "SHARED";
		}

		m_sURL = sURL;
		m_sURLPort = sURLPort;
		m_sURLThroughput = sURLThroughputTestURL;
		m_LatencyThreshold = LatencyThreshold;
		m_ThroughPutThreshold = ThroughPutThreshold;
		m_nThroughputReadTimeout = nThroughputReadTimeout;
		
		MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, "CTR .m_nLatencyCalculationTimer = " + m_nLatencyCalculationTimer + " m_sURL = " + m_sURL +
				" m_sURLThroughput = " + m_sURLThroughput + " m_nThroughputReadTimeout: " + m_nThroughputReadTimeout);
		
		m_nLatencyCalculationTimer = 0;
		
		// A download limit of zero falls back to 10 seconds; negative values are kept as given.
		m_nMaxallowedDownLoadTime = nMaxallowedDownLoadTime; //Seconds
		if(m_nMaxallowedDownLoadTime == 0)
		{
			m_nMaxallowedDownLoadTime = 10; //Defaulted to 10
		}
		
		/*
		 * Back Up all the attributes and later restore the same
		 */
		
		backup_m_sURL = m_sURL;
		backup_m_sURLPort = m_sURLPort;
		backup_m_sURLThroughput = m_sURLThroughput;
		backup_m_LatencyThreshold = m_LatencyThreshold;
		backup_m_ThroughPutThreshold = m_ThroughPutThreshold;
	}
	
	public void setCellID(int cellID) {
		m_CellID = cellID;
	}

	public String GetTestURL()
	{
		return m_sURL;
	}

	public String GetTestURLPort()
	{
		return m_sURLPort;
	}
	
	 public void SetMetricInfoOverride(NWDQoSMetricInfo metricinfo) {
		 // Only the threshold matching the metric type changes: POST_CONNECT_LATENCY_RESPONSE sets
		 // the latency threshold and every other type sets the throughput threshold. The latency
		 // and throughput targets both take m_TestURL, so one URL then serves both tests.
		 MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, "[SetMetricInfoOverride][QoS_Tracking][4024] "+metricinfo.toString());
		 
		 if(metricinfo.m_MetricType == NWDQoSMetricInfo.NWDQoSMetricType.POST_CONNECT_LATENCY_RESPONSE){
			 m_LatencyThreshold = metricinfo.m_QoSThreshold;
		 } else {
			 m_ThroughPutThreshold = metricinfo.m_QoSThreshold;
		 }
		 
		 m_sURL = metricinfo.m_TestURL;
		 m_sURLPort = metricinfo.m_TestURLPort;
		 m_sURLThroughput = metricinfo.m_TestURL;
		 
	 }
	 
	 public void ClearMetricInfoOverride() {
		 
		 MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, "[ClearMetricInfoOverride][QoS_Tracking][4024]");
		 
		 // Restores all five overridable values from the constructor copies, undoing any
		 // SetMetricInfoOverride as well as the host-only rewrite of m_sURL.
		 m_sURL = backup_m_sURL;
		 m_sURLPort = backup_m_sURLPort;
		 m_sURLThroughput = backup_m_sURLThroughput;
		 m_LatencyThreshold = backup_m_LatencyThreshold;
		 m_ThroughPutThreshold = backup_m_ThroughPutThreshold;
	 }
	 
	@Override
	public boolean EvaluateMetric(NWDQoSMetricInfo metricinfo)
	{
		// Error state and the full-stop flag are cleared per request, so a previous request's
		// failure cannot show up in this one's report.
		m_sLatencyErrorString = "";	// N/A
		m_nLatencyErrorCode = 0;	// success
		m_sThroughputErrorString = "";	// N/A
		m_nThroughputErrorCode = 0;	// success
		m_bStopLatencyThroughputTests = false;

		MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, " [LatencyQoSMetricProviderV2] Executing EvaluateMetric for type == " 
				 + metricinfo.m_MetricType.toString());
						
		super.EvaluateMetric(metricinfo);
		
	   // Cached here for PrepareResponse, which compares them with the live connection when it
	   // reports.
	   m_QosSSID = metricinfo.m_NetworkID; 
	   m_QosBSSID =  metricinfo.m_SupNetWorkID ;

		boolean retVal = true;
		
		/*This code of generating CHECK_LATENCY_PERIODIC responses needs to be 
		  started regardless of the WIFI state.  But in the message get this event
		  we shall make sure the WIFI is connected*/
		MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, " [LatencyQoSMetricProviderV2] Executing sendEmptyMessageDelayed for CHECK_LATENCY_PERIODIC 1000ms");
		// Connectivity is not checked at this point; the first CHECK_LATENCY_PERIODIC pass runs
		// after one second and checks it then.
		workermessagethread.mHandler.sendEmptyMessageDelayed(100, 1000);
		
		MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, "[LatencyQoSMetricProviderV2] Executed EvaluateMetric");
		return retVal;
	}
	
	/** Handles messages posted to the worker thread. */
	@Override
	public void HandleSystemNotifications(Message msg) {

		// A null message is only logged; every case below needs msg.
		if (msg == null) {

			MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc,
					" [LatencyQoSMetricProviderV2] " + "Avoiding null messages during thread startup");
		}else {	
		switch (msg.what) {
		// Message codes: 102 only logs, 100 runs one test repetition, and 0 carries a Wi-Fi state
		// intent. Code 101 is removed in several places but has no case here, so it falls to
		// default.
		case 102: { // INITIALIZE_PROVIDER
			
			MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc,
					" [LatencyQoSMetricProviderV2] Handling INITIALIZE_PROVIDER. m_OperationMode = " + m_OperationMode.name());
			break;

		}
		
		case 100: // CHECK_LATENCY_PERIODIC
		{
			// Removing other queued copies first means each pass leaves at most the single repost
			// it makes at its end.
			workermessagethread.mHandler.removeMessages(100);

			// Pre-connect throughput runs without a connectivity check. Every other type needs
			// m_Service and both helper checks to return non-zero; otherwise the pass ends without
			// reposting, which ends the sequence.
			if((m_MetricInfoForQos.m_MetricType != NWDQoSMetricInfo.NWDQoSMetricType.PRE_CONNECT_THROUGHPUT_RESPONSE) && 
					(m_Service == null ||
					IsConnectedOrConnecting(m_Service) ==0 ||
					IsConnected(m_Service, m_nQosSourceTechType) == 0)) {
				MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, " [LatencyQoSMetricProviderV2] Handling CHECK_LATENCY_PERIODIC m_OperationMode == " + m_OperationMode.name() + " Exiting as WIFI/WWAN is not Connected");
				break;
			}

			m_bTestRunning = true;

			MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, 
					" [LatencyQoSMetricProviderV2] Handling CHECK_LATENCY_PERIODIC m_OperationMode == " + m_OperationMode.name()
					+ ",m_bTestRunning == " +  m_bTestRunning
					+ ",m_bStopWwanThroughputTest == " +  m_bStopWwanThroughputTest
					+ ", m_bStopLatencyThroughputTests == " + m_bStopLatencyThroughputTests);

			// Runs both probes synchronously on this worker thread. This can block for the 10 s
			// connect timeout plus the download time, and leaves its results in the sample fields
			// and executed flags read below.
			CalculateLatencyAndThroughput();

		//Latency Calculations
		//To take care of average of latency
		if(m_bExecutedHTTPPingForLatency) {
			// Running mean using the already-incremented count: an average of 100 ms, a new sample
			// of 200 and a count of 2 give (100*1+200)/2 = 150. A negative sample leaves a
			// positive average unchanged, while a non-positive average is replaced by the sample,
			// which may be -1.
			if (m_QoSMetricAvgLatency > 0) {
	   			if (m_nqoSMetricLatency >= 0)
	   			m_QoSMetricAvgLatency = (m_QoSMetricAvgLatency * (m_nSuccessfulPeriodicLatencyExecuteCount-1) + m_nqoSMetricLatency) /(m_nSuccessfulPeriodicLatencyExecuteCount);				
			} else {
				m_QoSMetricAvgLatency = m_nqoSMetricLatency;					
			}
		} else if(m_nCurrentRepeatCount <= 0 || m_MetricInfoForQos.m_IsPeriodic == false) {
			m_QoSMetricAvgLatency = -1;
		}
		// Cleared so the next pass only averages a sample it actually produced.
		m_bExecutedHTTPPingForLatency = false;
		MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, " [LatencyQoSMetricProviderV2][ExecuteURLTest] Avg Latency ms:" + m_QoSMetricAvgLatency);

     	//Throughput Calculations
		//To take care of average of throughput
		if(m_bExecutedHTTPGetForThroughput) {
			// Same running mean for throughput: an average of 300 bytes/ms, a new sample of 500
			// and a count of 2 give 400.
			if (m_QoSMetricAvgThroughput > 0) 
			{
				if (m_lqoSMetricThroughput >= 0)
				m_QoSMetricAvgThroughput = (m_QoSMetricAvgThroughput * (m_nSuccessfulPeriodicThroughputExecuteCount-1) + m_lqoSMetricThroughput) / (m_nSuccessfulPeriodicThroughputExecuteCount);
			}else {
				m_QoSMetricAvgThroughput = m_lqoSMetricThroughput;		
			}
		} else if(m_nCurrentRepeatCount <= 0 ||m_MetricInfoForQos.m_IsPeriodic == false ){
			m_QoSMetricAvgThroughput = -1;					
		}
		m_bExecutedHTTPGetForThroughput = false;
		MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc," [LatencyQoSMetricProviderV2][ExecuteURLTest] Avg Throughput kbps:" + m_QoSMetricAvgThroughput);


		// A stop seen after the run ends the sequence without PrepareResponse and without
		// reposting. Only the full stop clears the accumulated averages; a throughput-only stop
		// keeps them for the next sequence.
		if ((true == m_bStopWwanThroughputTest)||(true == m_bStopLatencyThroughputTests)) {
			// Reset the accumulated results when the tests were stopped
			if(m_bStopLatencyThroughputTests) {
				m_QoSMetricAvgThroughput = 0;
				m_QoSMetricAvgLatency = 0;
				m_nSuccessfulPeriodicLatencyExecuteCount = 0;
				m_nSuccessfulPeriodicThroughputExecuteCount = 0;
			}
			m_bStopWwanThroughputTest = false;
			m_bStopLatencyThroughputTests = false;
			m_nCurrentRepeatCount = 0;
			m_bTestRunning = false;

			MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, "[NWD-985] [LatencyQoSMetricProviderV2] Reset m_bStopWwanThroughputTest == " + m_bStopWwanThroughputTest
					+ ",m_bTestRunning == " +  m_bTestRunning
					+ ", m_bStopLatencyThroughputTests == " + m_bStopLatencyThroughputTests);
			
			break;
		}
		/*
		 * Repeat the test "repeatcount" times before preparing the response.
		 * */
		MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, " [LatencyQoSMetricProviderV2] Posting CHECK_LATENCY_PERIODIC with delay of 10000 ms for m_RepeatCount = " + m_MetricInfoForQos.m_RepeatCount);
		// With m_RepeatCount 3, the passes at index 0 and 1 repost after 10 s and the pass at
		// index 2 reports, giving three runs. A repeat count of 0 or 1 reports after the first
		// run.
		if(m_nCurrentRepeatCount < m_MetricInfoForQos.m_RepeatCount - 1) {
			MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, " [LatencyQoSMetricProviderV2] Posting CHECK_LATENCY_PERIODIC with delay of 10000 ms for m_nCurrentRepeatCount = " + m_nCurrentRepeatCount);
			workermessagethread.mHandler.sendEmptyMessageDelayed (100, 10000); //10 Seconds
			m_nCurrentRepeatCount++;
		}else {
			MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, " [LatencyQoSMetricProviderV2V2] Executing PrepareResponse as m_nCurrentRepeatCount = " + m_nCurrentRepeatCount + ",m_bTestRunning == " +  m_bTestRunning);
			//reset the value of repeat count to 0
			m_nCurrentRepeatCount = 0;
			// With no metric type set, nothing is reported, but the sequence still ends with
			// m_bTestRunning cleared.
			if(m_MetricInfoForQos.m_MetricType != null){
				
				PrepareResponse(m_MetricInfoForQos.m_MetricType);
				
			}
			m_bTestRunning = false;

            MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, " [LatencyQoSMetricProviderV2V2] Executed PrepareResponse as m_nCurrentRepeatCount = " + m_nCurrentRepeatCount + ",m_bTestRunning == " +  m_bTestRunning);
		}
	}
		
		break;
	
	case 0: { // WIFI_STATE_CHANGED intent
		// msg.obj must hold an Intent. A disconnected Wi-Fi state removes queued messages 100 and
		// 101, so a sequence waiting between repetitions stops before it reports.
		Intent intent = (Intent)msg.obj;
		String action = intent.getAction();
		if (action.equals("com.dallenia.netwise.WIFI_STATE_CHANGED")) {
			boolean bConnected = intent.getBooleanExtra("is_connected", false);
			if(!bConnected){
				workermessagethread.mHandler.removeMessages(100);
				workermessagethread.mHandler.removeMessages(101);
			}
		}
		break;
	}
	default:
		break;
		}
		} 
	}

	/**
	 * Stop.
	 *
	 * @param metricType the metric source type
	 */
	@Override
	public void Stop(NWDQoSMetricType metricType)
	{
		MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, "Executing Stop");
		// Only logs and delegates to the base class; queued messages are not removed here.
		super.Stop(metricType);
	}
	
	@Override
	public boolean PrepareResponse(NWDQoSMetricType metricType)
	{
		
		
		boolean retVal = false;
		boolean bExecuteThrouputQoS = false;
		
		// IsConnected returning 1 enables reporting, and PRE_CONNECT_THROUGHPUT_RESPONSE reports
		// even without it. When reporting is skipped, the averages and counts are left as they
		// are.
		int nIsConnected = IsConnected(m_Service, m_nQosSourceTechType);
		if( nIsConnected == 1 )
		{
			bExecuteThrouputQoS = true;
		}
		
		if(NWDQoSMetricInfo.NWDQoSMetricType.PRE_CONNECT_THROUGHPUT_RESPONSE == metricType)
			bExecuteThrouputQoS = true;
		
	
		MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, " [LatencyQoSMetricProviderV2] Executing PrepareResponse. IsConnected:" + nIsConnected + ",metricType:" +  metricType.name() +",ExecuteThrouputQoS:"+bExecuteThrouputQoS);
		
			
		
		try {
			if(bExecuteThrouputQoS == false)
			{
				MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, " [LatencyQoSMetricProviderV2]" +
						"[MND_7896_Tracking]:- Skipping Executing PrepareResponse as WIFI/WWAN is not connected when" +
						" trying to send results");
			}
			else {

			if (NWDQoSMetricInfo.NWDQoSMetricType.PRE_CONNECT_THROUGHPUT_RESPONSE == metricType) {
				// A failed pre-connect test puts its negative error code in place of the
				// throughput. For example, a read timeout gives -7, which then fails the > 0 check
				// below, so nothing is broadcast or sent.
				if (m_QoSMetricAvgThroughput <= 0 && m_nThroughputErrorCode < 0) {
					MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc,
							" [LatencyQoSMetricProviderV2] PRE_CONNECT_THROUGHPUT_RESPONSE Replacing m_QoSMetricAvgThroughput: "
									+ m_QoSMetricAvgThroughput + " with m_nThroughputErrorCode" + m_nThroughputErrorCode
									+ " because test failed");
					m_QoSMetricAvgThroughput = m_nThroughputErrorCode;
				} else {
					MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc,
							" [LatencyQoSMetricProviderV2] PRE_CONNECT_THROUGHPUT_RESPONSE Replacing m_QoSMetricAvgThroughput: "
									+ m_QoSMetricAvgThroughput + " m_nThroughputErrorCode: "
									+ m_nThroughputErrorCode);
				}

					MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, "[LatencyQoSMetricProviderV2] Reached PrepareResponse PRE_CONNECT_THROUGHPUT_RESPONSE");
					MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, "[LatencyQoSMetricProviderV2] Throughput kBps: " + m_QoSMetricAvgThroughput);
					MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, "[LatencyQoSMetricProviderV2] Latency ms: " + m_QoSMetricAvgLatency);
					
					// Stamped whether or not the test succeeded; isCachedCellularThroughputValid
					// measures its 15-minute window from this moment.
					m_cellularThroughputMeasurementTime = new Date();

					boolean bPassed = false;

					// A pass here only needs a positive throughput. m_ThroughPutThreshold is
					// forwarded to SendQoSTestResultIntent but not compared.
					if (m_QoSMetricAvgThroughput > 0) {
						bPassed = true;
					}
					if (m_QoSMetricAvgThroughput > 0) {
						// The cell ID, as a decimal string, fills the BSSID field of the item, and
						// the service call below gets an empty SSID.
						QoSItem item = new QoSItem().setBSSID(Long.toString(m_CellID))
								.setMeasuredType(NWDQoSMetricType.PRE_CONNECT_THROUGHPUT_RESPONSE)
								.setMeasuredValue(m_QoSMetricAvgThroughput)
								.setScore(bPassed ? 1 : 0)
								.setUnit(NWDQoSMetricUnit.KBPS);
						Intent QoSIntent = new Intent("com.dallenia.mnd.action.QR_DATA").putExtra("com.dallenia.mnd.qrdata", item);

						m_Service.SendQoSTestResultIntent("", Integer.toString(m_CellID), NWDQoSMetricType.PRE_CONNECT_THROUGHPUT_RESPONSE.ordinal(),
														  (int) m_QoSMetricAvgThroughput, m_ThroughPutThreshold, m_MetricInfoForQos.m_IsPeriodic,
														m_OperationMode, 
														  bPassed ? 1 : 0,m_nQosSourceTechType);

						UtilityFuncs.SendBroadcast(m_Context, QoSIntent);
					}

					retVal = true;
			}else{
			int listcount = 0;
			// Response event for m_sTargetEngine. Items are written between SetListBegin and each
			// NextItem, and the event is sent only in STANDALONE mode with at least one item.
			CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
			response.SetFromJava();
			response.SetModule(m_sTargetEngine);
			response.SetCommand(NWDQoSMetricInfo.QOS_METRIC_EXECUTED_NOTIFICATION);

		    String sSSID = this.m_QosSSID;
		    String sBSSID =  this.m_QosBSSID;
					
			// Empty identifiers are reported as UNKNOWN and are passed to IsNetworkConnected in
			// that form.
			if(sSSID == null || (sSSID.length() == 0)) {
				

					MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, " - SSID Not avilable . Set to UNKNOW");
					sSSID = "UNKNOWN";
			}
			
			if(sBSSID == null || (sBSSID.length() == 0)) {
				

					MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, "  BSSID Not avilable . Set to UNKNOW");
					sBSSID = "UNKNOWN";
			}	
			QoSItem.CONNECTED_STATE eState = IsNetworkConnected(m_Context, sSSID, sBSSID, m_nQosSourceTechType);
			    MNDLog.v("MNDLOG_JAVA_" + m_QosProviderTypeDesc,  "QoS_Tracking:- " + 
 			     		  "[PrepareResponse] Called IsNetworkConnected() and Connection State is: " + eState + 
 			     		  " sSSID : " + sSSID + " and sBSSID: " + sBSSID + " m_nQosSourceTechType: " + m_nQosSourceTechType);


             // Returning here skips the reset at the end of the try block, so the averages and
             // success counts carry into the next sequence.
             if((eState == QoSItem.CONNECTED_STATE.NETWORK_DISCONNECTED) || (eState == QoSItem.CONNECTED_STATE.NETWORK_CONNECTED_STATE_UNKNOWN)) {
				 MNDLog.v("MNDLOG_JAVA_" + m_QosProviderTypeDesc, "QoS_Tracking:-" +
 				     		  "[NWD_149]:- Skipping [PrepareResponse] because we are no longer connected to run the QoS test.");
					 return false;
			 }

			response.SetInt(NWDQoSMetricInfo.QOS_METRIC_ERROR, 0);
			response.SetString(NWDQoSMetricInfo.QOS_METRIC_ERROR_DECS, "");
			response.SetError(0);
			response.SetString(NWDQoSMetricInfo.QOS_METRIC_INFO_SSID, sSSID);
			response.SetString(NWDQoSMetricInfo.QOS_METRIC_INFO_BSSID, sBSSID);
			// On a mismatch the flag comes from ShouldUseBSSIDConnectivity for this SSID.
			// m_wifieng is cast to WiFiEngine, so any other type would throw ClassCastException.
			if(eState == QoSItem.CONNECTED_STATE.NETWORK_CONNECTED_BSSID_MISMATCH ||
					eState == QoSItem.CONNECTED_STATE.NETWORK_CONNECTED_SSID_MISMATCH) {
				response.SetBool(NWDQoSMetricInfo.QOS_METRIC_SSID_BSSID_MISMATCH,
						((WiFiEngine) m_Service.mnd_proxy.m_wifieng).ShouldUseBSSIDConnectivity(sSSID));
			} else {
				response.SetBool(NWDQoSMetricInfo.QOS_METRIC_SSID_BSSID_MISMATCH, false);
			}
			response.SetInt(NWDQoSMetricInfo.QOS_METRIC_PRIODIC_TYPE, NWDQoSMetricType.POST_CONNECT_PERIODIC_RESPONSE.ordinal());
			
			Boolean bPassed = false;
			response.SetListBegin();

				// The latency item needs both a threshold and a measured average. It passes when
				// the average is at or below the threshold: 150 ms against 200 passes, 250 fails.
				if( (m_LatencyThreshold!=-1 ) && (m_QoSMetricAvgLatency!=-1))
				{
					listcount++;
				response.SetInt(NWDQoSMetricInfo.QOS_METRIC_TYPE, NWDQoSMetricType.POST_CONNECT_LATENCY_RESPONSE.ordinal());
				response.SetInt(NWDQoSMetricInfo.QOS_METRIC_THRESHOLD, m_LatencyThreshold);
				response.SetInt(NWDQoSMetricInfo.QOS_METRIC_UNIT, NWDQoSMetricUnit.MILLISECONDS.ordinal());
				response.SetInt(NWDQoSMetricInfo.QOS_METRIC_VALUE, m_QoSMetricAvgLatency);
				bPassed = (m_QoSMetricAvgLatency <= m_LatencyThreshold);
				response.SetBool(NWDQoSMetricInfo.QOS_METRIC_EXECUTION_STATUS, bPassed);
				MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, " [LatencyQoSMetricProviderV2] Latency test " + (bPassed ? "PASSED!" : "FAILED!")
						+ " m_QoSMetricAvgLatencyTime (" + m_QoSMetricAvgLatency + " milliseconds) " + (bPassed ? "<=" : ">") + " m_LatencyThreshold (" + m_LatencyThreshold
						+ " milliseconds)");
				response.NextItem();
				//Latency Response
				QoSItem item = new QoSItem().setBSSID(sBSSID)
						.setSSID(sSSID)
						.setMeasuredType(NWDQoSMetricType.POST_CONNECT_LATENCY_RESPONSE)
						.setMeasuredValue(m_QoSMetricAvgLatency)
						.setScore(bPassed ? 1 : 0)
						.setUnit(NWDQoSMetricUnit.MILLISECONDS);
				Intent QoSIntent = new Intent("com.dallenia.mnd.action.QR_DATA").putExtra("com.dallenia.mnd.qrdata", item);

				UtilityFuncs.SendBroadcast(m_Context, QoSIntent);
			m_Service.SendQoSTestResultIntent(sSSID, sBSSID, NWDQoSMetricType.POST_CONNECT_LATENCY_RESPONSE.ordinal(), m_QoSMetricAvgLatency, m_LatencyThreshold, m_MetricInfoForQos.m_IsPeriodic, m_OperationMode,  bPassed?1:0,m_nQosSourceTechType);	
				}
				else
				{
					// In SHARED one-shot mode a failed latency test is still written, with its
					// negative error code as the value and no execution status. It is not counted
					// in listcount and passes 1 as the pass argument of SendQoSTestResultIntent.
					if((m_OperationMode == NWDQoSProviderOperationMode.SHARED) && (!m_MetricInfoForQos.m_IsPeriodic))
					{
						//Latency Value Replacement
						if (m_QoSMetricAvgLatency <= 0 && m_nLatencyErrorCode < 0) {
							MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, " [LatencyQoSMetricProviderV2] Replacing m_QoSMetricAvgLatency: "
									+ m_QoSMetricAvgLatency + " with m_nLatencyErrorCode" + m_nLatencyErrorCode
									+ " because test failed");
							m_QoSMetricAvgLatency = m_nLatencyErrorCode;
							
							response.SetInt(NWDQoSMetricInfo.QOS_METRIC_TYPE, NWDQoSMetricType.POST_CONNECT_LATENCY_RESPONSE.ordinal());
							response.SetInt(NWDQoSMetricInfo.QOS_METRIC_THRESHOLD, m_LatencyThreshold);
							response.SetInt(NWDQoSMetricInfo.QOS_METRIC_UNIT, NWDQoSMetricUnit.MILLISECONDS.ordinal());
							response.SetInt(NWDQoSMetricInfo.QOS_METRIC_VALUE, m_QoSMetricAvgLatency);
							
							response.NextItem();
							
							m_Service.SendQoSTestResultIntent(sSSID, sBSSID, NWDQoSMetricType.POST_CONNECT_LATENCY_RESPONSE.ordinal(), m_QoSMetricAvgLatency, m_LatencyThreshold, m_MetricInfoForQos.m_IsPeriodic, m_OperationMode,1,m_nQosSourceTechType);					
						}
						else
						{
							MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc," [LatencyQoSMetricProviderV2] Latency m_QoSMetricAvgLatency: " + m_QoSMetricAvgLatency + " m_nLatencyErrorCode: " + m_nLatencyErrorCode);		
						}						
					}
				}

				// The throughput item passes when the average is at or above the threshold: 400
				// against 300 passes, 250 fails.
				if( (m_ThroughPutThreshold!=-1) && (m_QoSMetricAvgThroughput!=-1))
				{
					listcount++;
				response.SetInt(NWDQoSMetricInfo.QOS_METRIC_TYPE, NWDQoSMetricType.POST_CONNECT_THROUGHPUT_RESPONSE.ordinal());
				response.SetInt(NWDQoSMetricInfo.QOS_METRIC_THRESHOLD, m_ThroughPutThreshold);
				response.SetInt(NWDQoSMetricInfo.QOS_METRIC_UNIT, NWDQoSMetricUnit.KBPS.ordinal());
				response.SetInt(NWDQoSMetricInfo.QOS_METRIC_VALUE, (int)m_QoSMetricAvgThroughput);
				bPassed = (m_QoSMetricAvgThroughput >= m_ThroughPutThreshold);
				response.SetBool( NWDQoSMetricInfo.QOS_METRIC_EXECUTION_STATUS, bPassed);
				MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc," [LatencyQoSMetricProviderV2] Throughput test " + (bPassed ? "PASSED!" : "FAILED!") 
						+ " m_QoSMetricAvgThroughput (" + m_QoSMetricAvgThroughput + " kilobytes per second) " + (bPassed ? ">=" : "<") + " m_ThroughPutThreshold ("
						+ m_ThroughPutThreshold + " kilobytes per second)");
				response.NextItem();

				// Only report the throughput item when the latency is within its threshold
				if(m_LatencyThreshold==-1 || (m_QoSMetricAvgLatency<=m_LatencyThreshold))
				{
					QoSItem item = new QoSItem().setBSSID(sBSSID)
							.setSSID(sSSID)
							.setMeasuredType(NWDQoSMetricType.POST_CONNECT_THROUGHPUT_RESPONSE)
							.setMeasuredValue(m_QoSMetricAvgThroughput)
							.setScore(bPassed ? 1 : 0)
							.setUnit(NWDQoSMetricUnit.KBPS);
					Intent QoSIntent = new Intent("com.dallenia.mnd.action.QR_DATA").putExtra("com.dallenia.mnd.qrdata", item);

					UtilityFuncs.SendBroadcast(m_Context, QoSIntent);
				}
				m_Service.SendQoSTestResultIntent(sSSID, sBSSID, NWDQoSMetricType.POST_CONNECT_THROUGHPUT_RESPONSE.ordinal(), (int)m_QoSMetricAvgThroughput, m_ThroughPutThreshold, m_MetricInfoForQos.m_IsPeriodic, m_OperationMode, bPassed?1:0,m_nQosSourceTechType);
				}
				else
				{
					// Same SHARED one-shot fallback for throughput: a failed test is written with
					// its negative error code and 1 as the pass argument, without counting in
					// listcount.
					if((m_OperationMode == NWDQoSProviderOperationMode.SHARED) && (!m_MetricInfoForQos.m_IsPeriodic))
					{
						//Throughput Value Replacement
						if (m_QoSMetricAvgThroughput <= 0 && m_nThroughputErrorCode < 0) {
							MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, " [LatencyQoSMetricProviderV2] Replacing m_QoSMetricAvgThroughput: "
									+ m_QoSMetricAvgThroughput + " with m_nThroughputErrorCode" + m_nThroughputErrorCode
									+ " because test failed");
							m_QoSMetricAvgThroughput = m_nThroughputErrorCode;
							
							response.SetInt(NWDQoSMetricInfo.QOS_METRIC_TYPE, NWDQoSMetricType.POST_CONNECT_THROUGHPUT_RESPONSE.ordinal());
						response.SetInt(NWDQoSMetricInfo.QOS_METRIC_THRESHOLD, m_ThroughPutThreshold);
						response.SetInt(NWDQoSMetricInfo.QOS_METRIC_UNIT, NWDQoSMetricUnit.KBPS.ordinal());
						response.SetInt(NWDQoSMetricInfo.QOS_METRIC_VALUE, (int) m_QoSMetricAvgThroughput);
						
						response.NextItem();
							m_Service.SendQoSTestResultIntent(sSSID, sBSSID,
									NWDQoSMetricType.POST_CONNECT_THROUGHPUT_RESPONSE.ordinal(),
									(int) m_QoSMetricAvgThroughput,
									m_ThroughPutThreshold,
									m_MetricInfoForQos.m_IsPeriodic,
									m_OperationMode, 1, m_nQosSourceTechType);

						}
						else
						{
							MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc," [LatencyQoSMetricProviderV2] Throughput m_QoSMetricAvgThroughput: " + m_QoSMetricAvgThroughput + " m_nThroughputErrorCode: " + m_nThroughputErrorCode);		
						}						
					}
				}

				
				// The list size is set after all items, so it matches listcount. In SHARED mode
				// the event is not sent by this method, including any items added by the fallbacks
				// above.
				if(m_OperationMode == NWDQoSProviderOperationMode.STANDALONE &&listcount>0)
				{
					response.SetCommonParameters();
				response.SetInt(NWDQoSMetricInfo.QOS_METRIC_LIST_SIZE, listcount);
				SendAMessage(response);
				}
				// Sent before the reset below, so the performance intent carries this sequence's
				// averages.
				SendPerformanceIntentResult();
			
			  // After a mismatch, the cached identifiers here and in the QoS metric engine are
			  // moved to the network now connected, so the next report compares against it.
			  if(eState == QoSItem.CONNECTED_STATE.NETWORK_CONNECTED_BSSID_MISMATCH ||
						eState == QoSItem.CONNECTED_STATE.NETWORK_CONNECTED_SSID_MISMATCH) {
					// Update the cached connection info with the currently connected network
					String currentSSID = WiFiEngine.getCurrentSSID(m_Service.getApplicationContext());
					String currentBSSID = WiFiEngine.getCurrentBSSID(m_Service.getApplicationContext());
					m_Service.mnd_proxy.m_QoSMetricEngine.UpdateConnectionInfo(currentSSID,currentBSSID);
					m_QosSSID = currentSSID;
					m_QosBSSID = currentBSSID;
					MNDLog.v("MNDLOG_JAVA_" + NWDQoSMetricInfo.QOS_TAG ,  "QoS_Tracking:-"  + 
							" [PrepareResponse] After SSID/BSSID mismatch updated values for m_QosSSID : " + m_QosSSID + " and m_QosBSSID: " + m_QosBSSID);
			  }
			
				retVal = true;
			}
			
		
			// Reset Values
			m_QoSMetricAvgThroughput = 0;
			m_QoSMetricAvgLatency = 0;
			m_nSuccessfulPeriodicLatencyExecuteCount = 0;
			m_nSuccessfulPeriodicThroughputExecuteCount = 0;
			}

			} catch (SecurityException ex) {
			// Logged and rethrown, so the caller still sees the SecurityException and retVal is
			// never returned.
			MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, "[" + "PrepareResponse" + "] Exception occured:- " + MNDLog.GetExceptionMessage(ex));
			throw ex;
													
		}
		
	
		return retVal;
			
	}
	
	private void SendPerformanceIntentResult() {
		
		// Sent only by SHARED providers whose request asks for it. When the throughput test was
		// not executed, the throughput extra carries the reason code instead of the measured
		// value; errorcode is 0.
		if(m_OperationMode == NWDQoSProviderOperationMode.SHARED &&
				m_MetricInfoForQos.m_bSendPerformanceResultIntent == true) {
			/*
			* Send result intent for performance mode
			*/
			Intent intentPerformanceTestResult = new Intent();
			intentPerformanceTestResult.setAction("com.dallenia.netwise.START_PERFORMANCE_TEST_RESULT");
			intentPerformanceTestResult.putExtra("latency", m_QoSMetricAvgLatency);
			intentPerformanceTestResult.putExtra("timestampstart", m_TimeStampPerformanceStart);
			intentPerformanceTestResult.putExtra("timestampend", m_TimeStampPerformanceEnd);
			intentPerformanceTestResult.putExtra("com.dallenia.netwise.extra.BSSID",this.m_QosBSSID);			
			
			intentPerformanceTestResult.putExtra("errorcode", 0); //No Error for now
			// Report the reason when the throughput test was not executed
			if(m_MetricInfoForQos.m_nReasonThroughputNotExecuted !=  NWDQoSThroughputErrorCodes.ErrorSuccess.getNumVal()) {
				intentPerformanceTestResult.putExtra("throughput", m_MetricInfoForQos.m_nReasonThroughputNotExecuted);
				
			}else {
				intentPerformanceTestResult.putExtra("throughput", (int)m_QoSMetricAvgThroughput);
				
			}
			
			UtilityFuncs.SendBroadcast(m_Context,intentPerformanceTestResult);

			}
	}
	
	/**
	 * Runs the latency probe and then the throughput download on the calling thread. Samples,
	 * error codes, executed flags and timestamps go into fields for the handler, and the method
	 * returns true only when both executed flags end up set.
	 */
	private boolean CalculateLatencyAndThroughput()
	{
		m_bStopWwanThroughputTest  = false;
		MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, " [LatencyQoSMetricProviderV2] Executing CalculateLatencyAndThroughput. m_bStopWwanThroughputTest == " + m_bStopWwanThroughputTest
				+ ",m_bTestRunning == " +  m_bTestRunning + " m_nThroughputReadTimeout: " + m_nThroughputReadTimeout);
		MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, "Executing ExecuteURLTest. m_sURL = " + m_sURL + ":" + m_sURLPort + " ... m_sURLThroughput = " + m_sURLThroughput );	
		boolean retVal = false;
		Socket socket = null;
		
		m_nqoSMetricLatency = -1;
		m_bExecutedHTTPPingForLatency = false;

		// Latency is measured only when m_bExecuteOnlyLatencyForCDNReason is true. When it is
		// false, the probe is skipped but marked executed with a sample of -1, so the handler's
		// average becomes -1 and PrepareResponse leaves the latency item out.
		Boolean bExecuteOnlyLatency = m_MetricInfoForQos.m_bExecuteOnlyLatencyForCDNReason;


		m_TimeStampPerformanceStart = "";
		m_TimeStampPerformanceEnd = "";
		
		m_TimeStampPerformanceStart = m_Service.GetTimeStamp();

		try {

			if(!bExecuteOnlyLatency) {
				m_bExecutedHTTPPingForLatency = true;
				m_nqoSMetricLatency = -1;
				m_QoSMetricAvgLatency = m_nqoSMetricLatency;
				MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, "[LatencyQoSMetricProviderV2] Skipped latency calculation because bExecuteOnlyLatency: " + bExecuteOnlyLatency);
			} else {
	
			int sockTimeOut = 10000; //10 seconds
			int port = 80;
			// A null or empty port means 80. A non-numeric port throws NumberFormatException, a
			// subclass of IllegalArgumentException, and is recorded by that handler.
			if(m_sURLPort!=null && !m_sURLPort.isEmpty())
				port = Integer.parseInt(m_sURLPort);
				
			// Extract the host when a full URL is given
			String sLowerCaseURL = m_sURL != null ? m_sURL.toLowerCase() : "";
			if (sLowerCaseURL.contains("http://") ||
					sLowerCaseURL.contains("https://")){
				m_sURL = new URL(sLowerCaseURL).getHost();
				if(sLowerCaseURL.contains("https://") && port == 80)
					port = 443;
			}
				
			long latencyStartTime = 0;
			long latencyStopTime = 0;
		        
	        SocketAddress sockEndpoint = null;
        	MNDLog.d("MNDLOG_JAVA_" + m_QosProviderTypeDesc, "[NWD-732] Executing Latency against: " + m_sURL + ":" + port);
        	
        	socket = new Socket();
        	// InetSocketAddress resolves the host name here, before the start mark, so DNS time is
        	// excluded. An unresolvable name makes connect throw UnknownHostException.
        	sockEndpoint = new InetSocketAddress( m_sURL, port);
        		
            //Measure Latency
                latencyStartTime = SystemClock.elapsedRealtime();
                // Only the TCP handshake is timed, with elapsedRealtime, a monotonic clock;
                // connect gives up after 10000 ms with SocketTimeoutException.
                socket.connect(sockEndpoint, sockTimeOut);
                latencyStopTime = SystemClock.elapsedRealtime();
                socket.close();

                // A result over the 10000 ms timeout is recorded as a timeout and a negative one
                // as an unknown error. Both still set the executed flag below, with a sample of
                // -1.
                m_nqoSMetricLatency = (int) (latencyStopTime - latencyStartTime);
                
				// Sanity check the computed latency
                if (m_nqoSMetricLatency < 0) {
					MNDLog.e("MNDLOG_JAVA_" + m_QosProviderTypeDesc, "[LatencyQoSMetricProviderV2][ExecuteURLTest] Negative latency computed: " + m_nqoSMetricLatency);
					m_nqoSMetricLatency = -1;
					m_sLatencyErrorString = NWDQoSLatencyErrorCodes.UnknownExceptionError.name();
					m_nLatencyErrorCode = NWDQoSLatencyErrorCodes.UnknownExceptionError.getNumVal();
				} else if (m_nqoSMetricLatency > sockTimeOut) {
					MNDLog.e("MNDLOG_JAVA_" + m_QosProviderTypeDesc, "[LatencyQoSMetricProviderV2][ExecuteURLTest] Overly large latency computed: " + m_nqoSMetricLatency);
					m_nqoSMetricLatency = -1;
					m_sLatencyErrorString = NWDQoSLatencyErrorCodes.SocketTimeoutExceptionError.name();
					m_nLatencyErrorCode = NWDQoSLatencyErrorCodes.SocketTimeoutExceptionError.getNumVal();
				} else {
					m_nSuccessfulPeriodicLatencyExecuteCount++;
				}
                
                MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, " [LatencyQoSMetricProviderV2][ExecuteURLTest] m_nSuccessfulPeriodicLatencyExecuteCount " + m_nSuccessfulPeriodicLatencyExecuteCount);
                MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc," [LatencyQoSMetricProviderV2][ExecuteURLTest] Latency ms:" + m_nqoSMetricLatency);
                m_bExecutedHTTPPingForLatency = true;
			}
 			} 
            catch (UnknownHostException e) 
            {
            	// Each failure leaves the executed flag false and the sample -1, and records the
            	// exception's enum name plus message together with the matching numeric code.
            	m_sLatencyErrorString = NWDQoSLatencyErrorCodes.UnknownHostExceptionError.name() + ":-" + e.getMessage();
            	m_nLatencyErrorCode = NWDQoSLatencyErrorCodes.UnknownHostExceptionError.getNumVal();
                MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc," [ExecuteURLTest throws exception] Don't know about host :" + m_sURL + e.getMessage());
				e.printStackTrace();
			}
            catch (MalformedURLException m)
            {		 
            	//Error Code
               m_sLatencyErrorString = NWDQoSLatencyErrorCodes.MalformedURLExceptionError.name() + ":-" + m.getMessage();
               m_nLatencyErrorCode = NWDQoSLatencyErrorCodes.MalformedURLExceptionError.getNumVal();
               m.printStackTrace();
            } 
            catch (SecurityException s)
            {		 
            	//Error Code
               m_sLatencyErrorString = NWDQoSLatencyErrorCodes.SecurityExceptionError.name() + ":-" + s.getMessage();
               m_nLatencyErrorCode = NWDQoSLatencyErrorCodes.SecurityExceptionError.getNumVal();
               s.printStackTrace();
            } 
            catch (IllegalArgumentException i)
            {		 
            	//Error Code
               m_sLatencyErrorString = NWDQoSLatencyErrorCodes.IllegalArgumentExceptionError.name() + ":-" + i.getMessage();
               m_nLatencyErrorCode = NWDQoSLatencyErrorCodes.IllegalArgumentExceptionError.getNumVal();
               i.printStackTrace();
            }
            catch (IllegalBlockingModeException i)
            {		 
            	//Error Code
               m_sLatencyErrorString = NWDQoSLatencyErrorCodes.IllegalBlockingModeExceptionError.name() + ":-" + i.getMessage();
               m_nLatencyErrorCode = NWDQoSLatencyErrorCodes.IllegalBlockingModeExceptionError.getNumVal();
               i.printStackTrace();
            }
            catch (PortUnreachableException p)
            {		 
            	//Error Code
               m_sLatencyErrorString = NWDQoSLatencyErrorCodes.PortUnreachableExceptionError.name() + ":-" + p.getMessage();
               m_nLatencyErrorCode = NWDQoSLatencyErrorCodes.PortUnreachableExceptionError.getNumVal();
               p.printStackTrace();
            }
            catch (NoRouteToHostException n)
            {	
            	//Error Code
                m_sLatencyErrorString = NWDQoSLatencyErrorCodes.NoRouteToHostExceptionError.name() + ":-" + n.getMessage();
                m_nLatencyErrorCode = NWDQoSLatencyErrorCodes.NoRouteToHostExceptionError.getNumVal();
                n.printStackTrace();
            } 
            catch (SocketTimeoutException s)
            {
               m_sLatencyErrorString = NWDQoSLatencyErrorCodes.SocketTimeoutExceptionError.name() + ":-" + s.getMessage();
               m_nLatencyErrorCode = NWDQoSLatencyErrorCodes.SocketTimeoutExceptionError.getNumVal();
               s.printStackTrace();
            }
            catch (SocketException e)
            {
            	//Error Code
               m_sLatencyErrorString = NWDQoSLatencyErrorCodes.SocketExceptionError.name() + ":-" + e.getMessage();
               m_nLatencyErrorCode = NWDQoSLatencyErrorCodes.SocketExceptionError.getNumVal();
               e.printStackTrace();
            }
            catch (IOException e) {
            	//Error Code
               m_sLatencyErrorString = NWDQoSLatencyErrorCodes.IOExceptionError.name() + ":-" + e.getMessage();
               m_nLatencyErrorCode = NWDQoSLatencyErrorCodes.IOExceptionError.getNumVal();
			   e.printStackTrace();
            } catch (Exception e) {
               m_sLatencyErrorString = NWDQoSLatencyErrorCodes.UnknownExceptionError.name()+ ":-" + e.getMessage();
               m_nLatencyErrorCode = NWDQoSLatencyErrorCodes.UnknownExceptionError.getNumVal();
			   e.printStackTrace();
           } finally {
            	 
            	 MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, "Executed ExecuteURL Latency Test");
            	 
                 // Closes the socket on every path; closing a socket already closed after the
                 // measurement has no effect.
                 if(socket!=null){
                	 try {
	                	 socket.close(); 
                	 }
                     catch (IOException ex) 
                     {
    		  		   m_sLatencyErrorString = NWDQoSLatencyErrorCodes.IOExceptionError.name()+ ":-" + ex.getMessage();
    		  		   m_nLatencyErrorCode = NWDQoSLatencyErrorCodes.IOExceptionError.getNumVal();
    		  		   ex.printStackTrace();
                     }
                 }
			}
            
		InputStream in = null;
        long num_bytes = 0L;
        URL url = null;
        HttpURLConnection urlConnection = null;
        int attempt = 0;
		// Reset before the throughput step, so a failure leaves -1 rather than an earlier sample.
		m_lqoSMetricThroughput = -1;

		m_bExecutedHTTPGetForThroughput = false;

		// Throughput is measured only when m_bExecuteOnlyThroughputForCDNReason is true. When it
		// is false, the download is skipped and marked executed with a sample of -1.
		Boolean bExecuteOnlyThroughput = m_MetricInfoForQos.m_bExecuteOnlyThroughputForCDNReason;

    		try {
    			if (!bExecuteOnlyThroughput){
    				m_bExecutedHTTPGetForThroughput = true;
    				m_lqoSMetricThroughput = -1;
    				m_QoSMetricAvgThroughput = m_lqoSMetricThroughput;
    				MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, "[LatencyQoSMetricProviderV2] Skipped throughput calculation because bExecuteOnlyThroughput: " + bExecuteOnlyThroughput);
    			} else {
    			if(attempt==0)
    			{
    				if(m_sURLThroughput.contains("http://") || m_sURLThroughput.contains("https://"))
    				{
    					url = new URL(m_sURLThroughput);
    					MNDLog.d("MNDLOG_JAVA_" + m_QosProviderTypeDesc, "[NWD-732] Executing Throughput against: " + m_sURLThroughput);
    				}
    				else
    				{	
    					MNDLog.e("MNDLOG_JAVA_" + m_QosProviderTypeDesc, "Throughput URL invalid in policy. Doesn't contain http:\\ or https:\\. Trying to execute adding http:\\" + m_sURLThroughput);
    					url = new URL("http://"+ m_sURLThroughput);
    				}
    			}
    					
    			// Tags this thread's socket traffic for TrafficStats; the tag is cleared after a
    			// completed download.
    			TrafficStats.setThreadStatsTag(61453);

				//Adding HTTPs Support
				urlConnection = UtilityFuncs.OpenConnection(url, null);

    			// The connect step may take up to 60 s; each read then waits at most
    			// m_nThroughputReadTimeout ms before SocketTimeoutException.
    			urlConnection.setConnectTimeout(60000);
    			urlConnection.setReadTimeout(m_nThroughputReadTimeout);

				urlConnection.setRequestMethod("GET");
				// Connection: close asks the server to close the connection after this response.
				urlConnection.setRequestProperty("Connection","close");

    			long throughputStartTime = 0;
    			long throughputStopTime = 0;
    			// These counters cover all traffic of this app's UID, so the logged deltas include
    			// any other traffic during the test, not just this download.
    			long UIDRxBeforeTest = TrafficStats.getUidRxBytes(android.os.Process.myUid());
    			long UIDTxBeforeTest = TrafficStats.getUidTxBytes(android.os.Process.myUid());
    			byte [] buff = new byte[1];
    			byte[] buffer = null ;
    			long diffTime = 0;
    			long counter =0;

    			urlConnection.connect();
			    
    		    in = urlConnection.getInputStream();
    		    //Read one byte
    		    int len = 0;
    		    // The first byte is read outside the timed loop and is not counted in num_bytes,
    		    // so connection setup and time to first byte are excluded. An empty body leaves
    		    // both times at 0, and no throughput is computed.
    		    len = in.read(buff);

    		    if (len > 0) {
    		        buffer = new byte[1024];
    		    	throughputStartTime = SystemClock.elapsedRealtime();
    		    	diffTime = 0;
    		        // Reads 1024-byte chunks until end of stream. The time limit is checked after
    		        // each chunk, so a stalled read can wait up to the read timeout before the
    		        // check runs.
    		        while((counter = in.read(buffer)) > 0 ) {
    		        	num_bytes += counter;
    		        	//for loop break if the defined seconds are elapsed
    		        	diffTime = SystemClock.elapsedRealtime() - throughputStartTime;
    		        	// With the default limit of 10 s, the loop breaks after the first chunk
    		        	// that finishes more than 10000 ms after the first byte; the bytes read so
    		        	// far still count.
    		        	if((diffTime) > (m_nMaxallowedDownLoadTime * 1000))
    		        	{
    		        		MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc," Breaking the Read Loop as Limit set in policy is " + m_nMaxallowedDownLoadTime  + " Seconds. Test Ran for "+diffTime +" ms and num_bytes is " + num_bytes);
    		        		break;
    		        	}
    		        	
    		        	// Abort the test when it has been stopped from outside
    		        	if (m_bStopWwanThroughputTest) {
    		        		MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, 
    		        				"[LatencyQoSMetricProviderV2] Killing CalculateLatencyAndThroughput test!.m_bStopWwanThroughputTest == " + m_bStopWwanThroughputTest
    		        				+ ",m_bTestRunning == " +  m_bTestRunning); 
						
    		        		m_bExecutedHTTPGetForThroughput = false;
    		        		in.close();
    		        		return m_bExecutedHTTPGetForThroughput;
    		        	}
    		    	
    		        }	 
    		        throughputStopTime =  SystemClock.elapsedRealtime();
    		        MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc," Completed the Read Loop . Test Ran for "+diffTime +" ms and num_bytes is " + num_bytes);
    		    }

    		        in.close();

    		    /*		Timing starts after the first byte has arrived, so the 
    		     *		connection setup is not part of the measured duration. */

    		    // Avoid dividing by zero
    		    if (num_bytes != 0L && (throughputStopTime-throughputStartTime)!=0L)
    		    {
    		    	m_lqoSMetricThroughput = num_bytes / (throughputStopTime-throughputStartTime);
    		    
    		    if(m_lqoSMetricThroughput >= 0)
				{
    		    	m_nSuccessfulPeriodicThroughputExecuteCount++;
    		        MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc," [LatencyQoSMetricProviderV2][ExecuteURLTest] m_nSuccessfulPeriodicThroughputExecuteCount "+ m_nSuccessfulPeriodicThroughputExecuteCount);
    		        MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc," [LatencyQoSMetricProviderV2][ExecuteURLTest] num bytes:"+num_bytes);
				}else
				{
    		        MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc," [LatencyQoSMetricProviderV2][ExecuteURLTest][NWD_4243][Original Values] Throughput kBps:" + m_lqoSMetricThroughput +
							"num bytes:"+num_bytes + "(throughputStopTime - throughputStartTime): "+(throughputStopTime-throughputStartTime));
     				MNDLog.d("MNDLOG_JAVA_" + m_QosProviderTypeDesc," [LatencyQoSMetricProviderV2][ExecuteURLTest][NWD_4243] Setting Throughput kBps to -1 due to negative value.");

					m_lqoSMetricThroughput = -1;
				}
    		    }
    		    else
    		    {
			 MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc," [LatencyQoSMetricProviderV2][ExecuteURLTest] num bytes:" + num_bytes +
					   "(throughputStopTime - throughputStartTime): "+(throughputStopTime - throughputStartTime));   
    		    }
  		     MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc," [LatencyQoSMetricProviderV2][ExecuteURLTest] Throughput kBps:"+m_lqoSMetricThroughput);

    		    long UIDRxAfterTest = TrafficStats.getUidRxBytes(android.os.Process.myUid());
    		    long UIDTxAfterTest = TrafficStats.getUidTxBytes(android.os.Process.myUid());

			  long qos_UID_tx = UIDTxAfterTest - UIDTxBeforeTest;
			  long qos_UID_rx = UIDRxAfterTest - UIDRxBeforeTest;

			  MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc,"[KPI_ANALYTICS] uid_qos_tx: " 
			  + qos_UID_tx + " uid_qos_rx: " + qos_UID_rx 
				   + " numbytes:"+num_bytes);
    		    
    		    TrafficStats.clearThreadStatsTag();
    		       
    		    //Signal success
    		    m_bExecutedHTTPGetForThroughput = true;
    			}
    	    }
     		
    		  catch (UnknownHostException e) {
    			  // Each failure leaves the executed flag false and the sample -1, and records the
    			  // exception's enum name plus message together with the numeric code.
    			  m_sThroughputErrorString = NWDQoSThroughputErrorCodes.UnknownHostExceptionError.name()+ ":-" + e.getMessage();
    			   m_nThroughputErrorCode = NWDQoSThroughputErrorCodes.UnknownHostExceptionError.getNumVal();
  				   e.printStackTrace();
  				   MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc," [ExecuteURLTest throws exception] Don't know about host :" + m_sURL + e.getMessage());
    		   }
    		  catch (MalformedURLException e) {
    			   
			       m_sThroughputErrorString = NWDQoSThroughputErrorCodes.MalformedURLExceptionError.name() + ":-" + e.getMessage();
				   m_nThroughputErrorCode = NWDQoSThroughputErrorCodes.MalformedURLExceptionError.getNumVal();
  				   e.printStackTrace();
    		   } catch (ProtocolException e) {
            	m_sThroughputErrorString = NWDQoSThroughputErrorCodes.ProtocolExceptionError.name()+ ":-" + e.getMessage();
 			   m_nThroughputErrorCode = NWDQoSThroughputErrorCodes.ProtocolExceptionError.getNumVal();
 				   e.printStackTrace();
    		   } catch (SecurityException e) {
               m_sThroughputErrorString = NWDQoSThroughputErrorCodes.SecurityExceptionError.name()+ ":-" + e.getMessage();
 			   m_nThroughputErrorCode = NWDQoSThroughputErrorCodes.SecurityExceptionError.getNumVal();
               e.printStackTrace();
    		   }
    		  catch (IllegalArgumentException e) {
               m_sThroughputErrorString = NWDQoSThroughputErrorCodes.IllegalArgumentExceptionError.name()+ ":-" + e.getMessage();
 			   m_nThroughputErrorCode = NWDQoSThroughputErrorCodes.IllegalArgumentExceptionError.getNumVal();
 				   e.printStackTrace();
    		   }
    		  catch (IllegalBlockingModeException e) {
               m_sThroughputErrorString = NWDQoSThroughputErrorCodes.IllegalBlockingModeExceptionError.name()+ ":-" + e.getMessage();
 			   m_nThroughputErrorCode = NWDQoSThroughputErrorCodes.IllegalBlockingModeExceptionError.getNumVal();
	    		   e.printStackTrace();
	    		   }
    		  catch (IllegalStateException e) {
                m_sThroughputErrorString = NWDQoSThroughputErrorCodes.IllegalStateExceptionError.name()+ ":-" + e.getMessage();
 			   m_nThroughputErrorCode = NWDQoSThroughputErrorCodes.IllegalStateExceptionError.getNumVal();
  				   e.printStackTrace();
    		   }
    		  catch(NullPointerException e) {
                  m_sThroughputErrorString = NWDQoSThroughputErrorCodes.NullPointerExceptionError.name()+ ":-" + e.getMessage();
  			   m_nThroughputErrorCode = NWDQoSThroughputErrorCodes.NullPointerExceptionError.getNumVal();
    				   e.printStackTrace();
    		   }
    		   catch(PortUnreachableException e) {
                 m_sThroughputErrorString = NWDQoSThroughputErrorCodes.PortUnreachableExceptionError.name()+ ":-" + e.getMessage();
 			   m_nThroughputErrorCode = NWDQoSThroughputErrorCodes.PortUnreachableExceptionError.getNumVal();
	    		   e.printStackTrace();
	    		   }
    		   catch(NoRouteToHostException e) {
                   m_sThroughputErrorString = NWDQoSThroughputErrorCodes.NoRouteToHostExceptionError.name()+ ":-" + e.getMessage();
 			   m_nThroughputErrorCode = NWDQoSThroughputErrorCodes.NoRouteToHostExceptionError.getNumVal();
	    		   e.printStackTrace();
	    		   }
    		   catch(SocketTimeoutException e) {
                   m_sThroughputErrorString = NWDQoSThroughputErrorCodes.SocketTimeoutExceptionError.name()+ ":-" + e.getMessage();
 			   m_nThroughputErrorCode = NWDQoSThroughputErrorCodes.SocketTimeoutExceptionError.getNumVal();
	    		   e.printStackTrace();
	    		   }
    		   catch(SocketException e) {
               m_sThroughputErrorString = NWDQoSThroughputErrorCodes.SocketExceptionError.name()+ ":-" + e.getMessage();
 			   m_nThroughputErrorCode = NWDQoSThroughputErrorCodes.SocketExceptionError.getNumVal();
	    		   e.printStackTrace();
	    		   }
    		   catch(IOException e) {
    			   
                   m_sThroughputErrorString = NWDQoSThroughputErrorCodes.IOExceptionError.name()+ ":-" + e.getMessage();
 			   m_nThroughputErrorCode = NWDQoSThroughputErrorCodes.IOExceptionError.getNumVal();
	    		   e.printStackTrace();
	    		   }
    		  
    		   catch(Exception e) {
                m_sThroughputErrorString = NWDQoSThroughputErrorCodes.UnknownExceptionError.name()+ ":-" + e.getMessage();
 			   m_nThroughputErrorCode = NWDQoSThroughputErrorCodes.UnknownExceptionError.getNumVal();
  				   
	    		   e.printStackTrace();
	    		   } finally {
                   MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, "Executed ExecuteURL Throughput Test");

                   // Closes the stream and disconnects only when a connection object was created;
                   // a failure while closing overwrites the recorded throughput error with
                   // IOExceptionError.
                   if(urlConnection!=null){
                              	 try {
                              		 if(in!=null)
                              			in.close();
									 urlConnection.disconnect();

                              		 }
                              	 catch (IOException e) 
                              	  {
                                  m_sThroughputErrorString = NWDQoSThroughputErrorCodes.IOExceptionError.name()+ ":-" + e.getMessage();
                    			   m_nThroughputErrorCode = NWDQoSThroughputErrorCodes.IOExceptionError.getNumVal();
                  		  		   e.printStackTrace();
                              	  }
                         }
				}
	
		// Marks the end of both tests for the performance result intent.
		m_TimeStampPerformanceEnd = m_Service.GetTimeStamp();
		
		// True only when both tests executed or were deliberately skipped.
		retVal = (m_bExecutedHTTPPingForLatency && m_bExecutedHTTPGetForThroughput);
		return retVal;
	}

	@Override
	public void UpdateNetworkState(NetworkInfo.State eState, int nType)
	{
		String Source = "Unknown";
		// Maps the connectivity type to a source label; only the CONNECTED and DISCONNECTED states
		// lead to any action, and other states are ignored.
		switch(nType)
		{
		case ConnectivityManager.TYPE_WIFI:
			MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc,"UpdateNetworkState: WIFI " + eState.toString());
			Source = "smwifi";
			break;
		case ConnectivityManager.TYPE_MOBILE:
			MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc,"UpdateNetworkState: MOBILE " + eState.toString());
			Source = "smwwan";
			break;
		case ConnectivityManager.TYPE_WIMAX:
			MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc,"UpdateNetworkState: WIMAX " + eState.toString());
			Source = "smwimax";
			break;
		default:
			break;
		}

		if(eState == NetworkInfo.State.CONNECTED)
		{
			Handle_CONNECTED_Event( Source);
	    }
		
		if( eState == NetworkInfo.State.DISCONNECTED )
		{
                  Handle_DISCONNECTED_Event( Source);
		}
		
	
	}

	private void Handle_CONNECTED_Event( String Source)
	{
		// Stores the current Wi-Fi connection info in m_QosWifiInfo, which becomes null when
		// getConnectionInfo returns null. This runs for any connected network type.
		WifiManager wifiMan = (WifiManager)m_Service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if( wifiMan != null)
		{
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			if( wifiInf != null)
			{	
				Context curContext = m_Service.getApplicationContext();
			    WiFiEngine.getCurrentSSID(curContext);
			    WiFiEngine.getCurrentBSSID(curContext);
			}
			m_QosWifiInfo = wifiInf;
		}
		// A new connection cancels a pending repetition, so a sequence in progress ends without
		// its report until another EvaluateMetric starts one.
		if(workermessagethread.mHandler.hasMessages(100)){
			MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, "[HandleSystemNotifications] Removing CHECK_LATENCY_PERIODIC from MQ");
			workermessagethread.mHandler.removeMessages(100);
		}else{
			MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, "[HandleSystemNotifications] CHECK_LATENCY_PERIODIC not in MQ"); 
		}
	}
		

	private void Handle_DISCONNECTED_Event( String Source)
	{
		// A disconnect cancels any pending repetition and clears the averages and success counts,
		// so the next sequence starts from fresh samples.
		if(workermessagethread.mHandler.hasMessages(100)){
			MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, "[HandleSystemNotifications] Removing CHECK_LATENCY_PERIODIC from MQ");
			workermessagethread.mHandler.removeMessages(100);
		}else{
			MNDLog.i("MNDLOG_JAVA_" + m_QosProviderTypeDesc, "[HandleSystemNotifications] CHECK_LATENCY_PERIODIC not in MQ"); 
		}
		// Reset Values
		m_QoSMetricAvgThroughput = 0;
		m_QoSMetricAvgLatency = 0;
		m_nSuccessfulPeriodicLatencyExecuteCount = 0;
		m_nSuccessfulPeriodicThroughputExecuteCount = 0;
		
   }

	/**
	 * Codes written into reports as negative values in place of a measurement. The exception
	 * entries from IllegalArgumentExceptionError onward all share -1 with
	 * UnknownHostExceptionError, so the number alone cannot tell them apart; only the stored name
	 * string can.
	 */
	public enum NWDQoSThroughputErrorCodes {
		ErrorSuccess(0),
		UnknownHostExceptionError(-1),
		NoHttpResponseExceptionError(-2),
		HttpRetryExceptionError(-3),
		HttpResponseExceptionError(-4),
		PortUnreachableExceptionError(-5),
		NoRouteToHostExceptionError(-6),
		SocketTimeoutExceptionError(-7),
		SocketExceptionError(-8),
		IOExceptionError(-9),
		UnknownExceptionError(-10),
		DisconnectedError(-15),
		FilteredSSIDError(-17),
		TestLimitReachedError(-18),
		MeshNetworkNodeSwitchError(-19),
		RssiThresholdError(-20),
		AppInForegroundError(-21),
		BatteryLevelError(-22),
		BatteryStateError(-23),
		DeviceIsMobileError(-24),
		IllegalArgumentExceptionError(-1),
		IndexOutOfBoundsExceptionError(-1),
		MalformedURLExceptionError(-1),
		SecurityExceptionError(-1),
		IllegalBlockingModeExceptionError(-1),
		ProtocolExceptionError(-1),
		IllegalStateExceptionError(-1),
		NullPointerExceptionError(-1);

		/**
		 * Numeric value returned by getNumVal and stored in the error code fields.
		 */
		private int numVal;

		NWDQoSThroughputErrorCodes(int numVal) {
			this.numVal = numVal;
		}

		public int getNumVal() {
			return numVal;
		}
	}

	/**
	 * Latency counterpart of the throughput codes, with the same values, including the shared -1
	 * for the exception entries from IllegalArgumentExceptionError onward.
	 */
	public enum NWDQoSLatencyErrorCodes {
		ErrorSuccess(0),
		UnknownHostExceptionError(-1),
		NoHttpResponseExceptionError(-2),
		HttpRetryExceptionError(-3),
		HttpResponseExceptionError(-4),
		PortUnreachableExceptionError(-5),
		NoRouteToHostExceptionError(-6),
		SocketTimeoutExceptionError(-7),
		SocketExceptionError(-8),
		IOExceptionError(-9),
		UnknownExceptionError(-10),
		DisconnectedError(-15),
		FilteredSSIDError(-17),
		TestLimitReachedError(-18),
		MeshNetworkNodeSwitchError(-19),
		RssiThresholdError(-20),
		AppInForegroundError(-21),
		BatteryLevelError(-22),
		BatteryStateError(-23),
		DeviceIsMobileError(-24),
		IllegalArgumentExceptionError(-1),
		IndexOutOfBoundsExceptionError(-1),
		MalformedURLExceptionError(-1),
		SecurityExceptionError(-1),
		IllegalBlockingModeExceptionError(-1),
		ProtocolExceptionError(-1),
		IllegalStateExceptionError(-1),
		NullPointerExceptionError(-1);

		private int numVal;

		NWDQoSLatencyErrorCodes(int numVal) {
			this.numVal = numVal;
		}

		public int getNumVal() {
			return numVal;
		}
	}
   
}
