package com.dallenia.mnd;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import com.dallenia.analytics.Data.RxTxData;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISMEventEngine;
import java.io.File;
import java.util.ArrayList;

/**
 * Shared base for per-network engines. It tracks RX/TX baselines per connection, persists them
 * under keys prefixed by m_ConnectivityEngineTypeDesc so they survive restarts, and drives handler
 * messages 16 and 26.
 */
public abstract class ConnectivityEngine extends ISMEventEngine {
	
	protected MNDService m_service;
	protected DataUsagePolicyEngine m_datausagePolicyEngine		= null;

	//
	// RX/TX State variables for play state
	//
	long m_lCurrentRXByteCount = 0;
	long m_lCurrentTXByteCount = 0;
	
	private long m_lPreviousRXByteCount = 0;
	private long m_lPreviousTXByteCount = 0;

	/**
	 * Two baseline pairs are kept: RxTxData and Bss. Each is chosen separately at start but from
	 * the same current counts.
	 */
	long m_lInitialRxTxDataRXByteCount = 0;
	long m_lInitialRxTxDataTXByteCount = 0;
	long m_lInitialBssRXByteCount = 0;
	long m_lInitialBssTXByteCount = 0;
	
	//
	// DataUsage buckets
	//
	protected long m_RXBytesIntoPersistBucket 					= 0;
	protected long m_TXBytesIntoPersistBucket 					= 0;
	protected int m_EngineTypeForDataUsage						= 0;
	
	protected long m_ConnectionStartTime_ms = 0;
	protected long m_TimeOfLastRxTxNotification_ms 				= 0;
	protected long m_TimeOfLastRxTxPoll_ms 						= 0;
	
	
	/**
	 * Why an RX/TX poll was triggered; StopConnectionStatusPolling uses STOPPING_STATS.
	 */
	public enum RXTX_POLLING_TRIGGERED_VIA{
		STOPPING_STATS,
		POLLING_TIMER,
		PENDING_DISCONNECT,
		DISCONNECTED,
		FORCE_THROUGHPUT
	};

	/**
	 * These sample lists are cleared on every start, so they hold only the current connection's
	 * samples.
	 */
	protected ArrayList<Long> m_LinkSpeedDataSet		    	= new ArrayList<Long>();
	protected ArrayList<Double> m_UplinkThroughputDataSet       = new ArrayList<Double>();
	protected ArrayList<Double> m_DownlinkThroughputDataSet     = new ArrayList<Double>();
	
	
	Boolean m_bConnectionStatsStarted							= false;

	private String LOGTG										= "";
	
	protected Context m_context = null;
	protected MessageHandler m_handler = null;
	protected int m_ConnectivityEngineType;
	protected String m_ConnectivityEngineTypeDesc;
	private static final long REALTIME_RXTX_TIME_INTERVAL_DEFAULT = 30 * 1000;	// milliseconds

	
	/**
	 * Defaults allow nothing: no active check, no skip reasons, and the success error code.
	 */
	public class CanExecuteThroughputResults{
		public boolean bExecuteActiveThroughputCheck = false;
		public boolean bIsSkippingThroughputBecauseOfSsid = false;
		public int nRunLatencyThroughputTestErrorCode = LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.ErrorSuccess.getNumVal();
		public boolean bIsSkippingThroughputBecauseOfPolicy = false;
		
		CanExecuteThroughputResults(){
			
		}
	}

	void StartConnectionStatusPolling()
	{
		if(m_bConnectionStatsStarted)
		{
			MNDLog.v(LOGTG, "Skipping Starting of ConnectionStatus.  Already started");
		}
		else
		{
			// check the device connection state (not done for mobile)
			if ((m_service != null) &&
				(m_ConnectivityEngineType != ConnectivityManager.TYPE_WIFI))
			{
				// WiFi skips this check. A null NetworkInfo does not block the start; only a known
				// state other than CONNECTED does.
				NetworkInfo ni = UtilityFuncs.GetNetworkInfo(m_service, m_ConnectivityEngineType);
				if (ni != null)
				{
					NetworkInfo.DetailedState state = ni.getDetailedState();
					if (state != NetworkInfo.DetailedState.CONNECTED)
					{
						MNDLog.w(LOGTG, "StartConnectionStatusPolling called, but device state is not connected");
						// Returns before the started flag is set, so a later call can try again.
						return;
					}
				}
			}
	
			MNDLog.v(LOGTG, "Starting ConnectionStatus.");
			
			// Set before the work below, so a repeated call is skipped even though the polling
			// message is sent only at the end.
			m_bConnectionStatsStarted = true;
			
			// Retrieve the last recorded bytes count read when polling.
			long lastInitialRxTxDataRXBytes = 0;
			long lastInitialRxTxDataTXBytes = 0;
			long lastInitialBssRXBytes = 0;
			long lastInitialBssTXBytes = 0;
			SharedPreferences prefs =
				m_service.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE);
			// Read the saved network before PersistPollingState later in this method writes the
			// current one; read afterwards, the check would always match for mobile and WiFi.
			if (ShouldResumePolling(prefs))
			{
				// Retrieve the last polling information
				lastInitialRxTxDataRXBytes = prefs.getLong(
						m_ConnectivityEngineTypeDesc + "_LastInitialRxTxDataRXBytes", 0);
				MNDLog.d(LOGTG, "[NWD-5150] StartConnectionStatusPolling(): " +
						"Recalled lastInitialRxTxDataRXBytes = " +
						lastInitialRxTxDataRXBytes);
				lastInitialRxTxDataTXBytes = prefs.getLong(
						m_ConnectivityEngineTypeDesc + "_LastInitialRxTxDataTXBytes", 0);
				MNDLog.d(LOGTG, "[NWD-5150] StartConnectionStatusPolling(): " +
						"Recalled lastInitialRxTxDataTXBytes = " +
						lastInitialRxTxDataTXBytes);
				lastInitialBssRXBytes = prefs.getLong(
						m_ConnectivityEngineTypeDesc + "_LastInitialBssRXBytes", 0);
				MNDLog.d(LOGTG, "[NWD-5150] StartConnectionStatusPolling(): " +
						"Recalled lastInitialBssRXBytes = " +
						lastInitialBssRXBytes);
				lastInitialBssTXBytes = prefs.getLong(
						m_ConnectivityEngineTypeDesc + "_LastInitialBssTXBytes", 0);
				MNDLog.d(LOGTG, "[NWD-5150] StartConnectionStatusPolling(): " +
						"Recalled lastInitialBssTXBytes = " +
						lastInitialBssTXBytes);
			}	
			
			MNDLog.d(LOGTG, "[NWD_2187][StartConnectionStatusPolling] Clearing LinkSpeedDataSet ... Size = " + m_LinkSpeedDataSet.size());
			//empty out the linkspeed object.
			m_LinkSpeedDataSet.clear();
			m_UplinkThroughputDataSet.clear();
			m_DownlinkThroughputDataSet.clear();
			
			m_ConnectionStartTime_ms = System.currentTimeMillis();
			
			String sourceid = "";
			
			// Engine types other than these three leave sourceid empty.
			switch (m_ConnectivityEngineType)
			{
				case ConnectivityManager.TYPE_WIFI:
				{
					sourceid = "TYPE_WIFI, connected";
					break;
				}
				case ConnectivityManager.TYPE_MOBILE:
				{
					sourceid = "TYPE_MOBILE, connected";
					break;
				}
				case ConnectivityManager.TYPE_WIMAX:
				{
					sourceid = "TYPE_WIMAX, connected";
					break;
				}
			}
			
			//start out with the totals.
			//
			// NOTE ALSO: Initial total results is reset every time.
			//
			m_service.m_NetworkStatistics.captureNetworkMeasurements();
			// Totals are captured fresh on every start and saved as a TYPE_DUMMY record,
			// independent of any resumed baseline.
			long TotalRXBytes = m_service.m_NetworkStatistics.getCachedTotalRxBytes();
			long TotalTXBytes = m_service.m_NetworkStatistics.getCachedTotalTxBytes();
			RxTxData totalforsharedpref = new RxTxData();
			totalforsharedpref.nType = ConnectivityManager.TYPE_DUMMY;
			totalforsharedpref.RxBytes = TotalRXBytes;
			totalforsharedpref.TxBytes = TotalTXBytes;
			NetworkStatisticsHTCEVO4G.SetTotalRxTxToSharedPreference(totalforsharedpref, m_context, sourceid);
			
			//
			// Set the initial to be COMPARED to (as if disconnect happened some time in the past).
			//
			if(m_service != null)
			{
				switch (m_ConnectivityEngineType)
				{
					case ConnectivityManager.TYPE_WIFI:
					{	
						m_lCurrentRXByteCount = m_service.m_NetworkStatistics.getCachedWifiRxBytes();
						m_lCurrentTXByteCount = m_service.m_NetworkStatistics.getCachedWifiTxBytes();
										
						break;
					}
					case ConnectivityManager.TYPE_MOBILE:
					{
						m_lCurrentRXByteCount = m_service.m_NetworkStatistics.getCachedMobileRxBytes();
						m_lCurrentTXByteCount = m_service.m_NetworkStatistics.getCachedMobileTxBytes();

						// Mobile counts are saved only when both RX and TX are above zero.
						if (m_lCurrentRXByteCount > 0 && m_lCurrentTXByteCount > 0)
						{
							RxTxData forsharedpref = new RxTxData();
							forsharedpref.nType = ConnectivityManager.TYPE_MOBILE;
							forsharedpref.RxBytes = m_lCurrentRXByteCount;
							forsharedpref.TxBytes = m_lCurrentTXByteCount;
							
							NetworkStatisticsHTCEVO4G.SetMobileRxTxToSharedPreference(forsharedpref, m_context, sourceid);
						}
						else
						{
							MNDLog.e(LOGTG, "[NWD_2305][ERROR]  StartConnectionStatusPolling(): Skipping SetMobileRxTxToSharedPreference as Tx or Rx for Mobile is 0");
						}
						
						break;
					}
					case ConnectivityManager.TYPE_WIMAX:
					{
						m_lCurrentRXByteCount = m_service.m_NetworkStatistics.GetRxBytesWimax();
						m_lCurrentTXByteCount = m_service.m_NetworkStatistics.GetTxBytesWimax();
						
						break;
					}
				}
			}
			else
			{
				MNDLog.v(LOGTG, "StartConnectionStatusPolling(): m_service == null");
			}
			
			// Persist the current polling state, indicating polling is starting
			PersistPollingState(prefs);
			//
			// Resume from the recalled initial counts while they are still below
			// the current count, otherwise start from the current count.
			//
			if (lastInitialRxTxDataRXBytes > 0 &&
				m_lCurrentRXByteCount > lastInitialRxTxDataRXBytes)
			{
				// Resume only when a recalled initial exists and the current RX count has grown
				// past it. For example, recalled 5,000 and current 12,000 keeps 5,000 as the
				// baseline; current 3,000 means the counters restarted, so the baseline becomes
				// 3,000. TX follows the RX decision and is not compared on its own.
				m_lInitialRxTxDataRXByteCount = lastInitialRxTxDataRXBytes;
				m_lInitialRxTxDataTXByteCount = lastInitialRxTxDataTXBytes;
			} else
			{
				// Negative current counts are clamped to 0 so a baseline is never negative.
				m_lInitialRxTxDataRXByteCount = (m_lCurrentRXByteCount > 0) ? m_lCurrentRXByteCount : 0;
				m_lInitialRxTxDataTXByteCount = (m_lCurrentTXByteCount > 0) ? m_lCurrentTXByteCount : 0;
			}
			if (lastInitialBssRXBytes > 0 &&
				m_lCurrentRXByteCount > lastInitialBssRXBytes)
			{
				// Same rule as the RxTxData baselines, also decided by the RX count alone.
				m_lInitialBssRXByteCount = lastInitialBssRXBytes;
				m_lInitialBssTXByteCount = lastInitialBssTXBytes;
			} else
			{
				m_lInitialBssRXByteCount = (m_lCurrentRXByteCount > 0) ? m_lCurrentRXByteCount : 0;
				m_lInitialBssTXByteCount = (m_lCurrentTXByteCount > 0) ? m_lCurrentTXByteCount : 0;
			}
			// Previous counts start from the RxTxData baseline, not the current count, so on
			// resume the bytes between the recalled baseline and now are still outstanding.
			m_lPreviousRXByteCount = m_lInitialRxTxDataRXByteCount;
			m_lPreviousTXByteCount = m_lInitialRxTxDataTXByteCount;
			
			// Save the chosen baselines so a later start on the same network can resume from them.
			// StopConnectionStatusPolling leaves these keys in place; only the "_network" key
			// decides whether they are reused.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(m_ConnectivityEngineTypeDesc + "_LastInitialRxTxDataRXBytes", m_lInitialRxTxDataRXByteCount);
			editor.putLong(m_ConnectivityEngineTypeDesc + "_LastInitialRxTxDataTXBytes", m_lInitialRxTxDataTXByteCount);
			editor.putLong(m_ConnectivityEngineTypeDesc + "_LastInitialBssRXBytes", m_lInitialBssRXByteCount);
			editor.putLong(m_ConnectivityEngineTypeDesc + "_LastInitialBssTXBytes", m_lInitialBssTXByteCount);
			editor.apply();
			
			MNDLog.v(LOGTG, "[NWD-5150] StartConnectionStatusPolling(): m_lCurrentRXByteCount = " + m_lCurrentRXByteCount);
			MNDLog.v(LOGTG, "[NWD-5150] StartConnectionStatusPolling(): m_lCurrentTXByteCount = " + m_lCurrentTXByteCount);
			MNDLog.v(LOGTG, "[NWD-5150] StartConnectionStatusPolling(): m_lInitialRxTxDataRXByteCount = " + m_lInitialRxTxDataRXByteCount);
			MNDLog.v(LOGTG, "[NWD-5150] StartConnectionStatusPolling(): m_lInitialRxTxDataTXByteCount = " + m_lInitialRxTxDataTXByteCount);
			MNDLog.v(LOGTG, "[NWD-5150] StartConnectionStatusPolling(): m_lInitialBssRXByteCount = " + m_lInitialBssRXByteCount);
			MNDLog.v(LOGTG, "[NWD-5150] StartConnectionStatusPolling(): m_lInitialBssTXByteCount = " + m_lInitialBssTXByteCount);
			
			// Ensure only one polling message (connection status check) is registered
			if (m_handler.hasMessages(16))
			{
				m_handler.removeMessages(16);
			}
			// Posted with no delay, so the first status check runs as soon as the handler reaches
			// it.
			m_handler.sendEmptyMessage(16);
		}
	}

	/**
	 * Helper method to determine if polling should be resumed
	 */
	private boolean ShouldResumePolling(SharedPreferences prefs)
	{
		boolean bRet = false;
		switch (m_ConnectivityEngineType)
		{
		case ConnectivityManager.TYPE_MOBILE:
			{
				// Only mobile and WiFi can resume; any other engine type always starts from the
				// current counts.
				if (prefs.getString(m_ConnectivityEngineTypeDesc + "_network", "").contentEquals("mobile")){
					bRet = true;
				}
				break;
			}
		case ConnectivityManager.TYPE_WIFI:
			{
				if (prefs.getString(m_ConnectivityEngineTypeDesc + "_network", "")
						.contentEquals(WiFiEngine.getCurrentSSID(m_service.getApplicationContext()))) { 
					bRet = true;
				}
				break;
			}
		}
		MNDLog.v(LOGTG, "NWD-5114: ShouldResumePolling() returning " + bRet);
		return bRet;
	}
	
	/**
	 * Helper method to persist the state of the polling
	 */
	private void PersistPollingState(SharedPreferences prefs)
	{
		MNDLog.v(LOGTG, "NWD-5114: PersistPollingState");
		SharedPreferences.Editor ed = prefs.edit();
		// For other engine types nothing is written, but the editor is still applied.
		switch (m_ConnectivityEngineType)
		{
		case ConnectivityManager.TYPE_MOBILE:
			{
				ed.putString(m_ConnectivityEngineTypeDesc + "_network", "mobile");
				break;
			}
		case ConnectivityManager.TYPE_WIFI:
			{
				ed.putString(m_ConnectivityEngineTypeDesc + "_network",
						 WiFiEngine.getCurrentSSID(m_service.getApplicationContext()));
				break;
			}
		}
		ed.apply();
	}
	
	/**
	 * Stops the connection status polling: clears the persisted polling state,
	 * optionally does a final RX/TX poll and sends the connection status notification.
	 */
	void StopConnectionStatusPolling(Boolean bDoFinalPoll) {
		MNDLog.v(LOGTG, "MND_ANALYTICS, StopConnectionStatusPolling(), Enter: bDoFinalPoll = " + bDoFinalPoll);
		
		if(m_bConnectionStatsStarted){
			MNDLog.v(LOGTG, "MND_ANALYTICS, StopConnectionStatusPolling(), Stopping Connection Status");
			
			// Remove the persisted polling state since it is no longer needed
			MNDLog.v(LOGTG, "[NWD-5150] StopConnectionStatusPolling(): Clearing persisted polling state");
			SharedPreferences prefs =
				m_service.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = prefs.edit();
			// Without the "_network" key, ShouldResumePolling returns false on the next start, so
			// the saved baselines are ignored.
			ed.remove(m_ConnectivityEngineTypeDesc + "_network");
			ed.apply();
			
			// The final poll runs before the notification, and the timestamps are zeroed only
			// after it, so the notification sees this session's values.
			if (bDoFinalPoll && CanStartRxTxPolling()) {
				PollRxTxBytes(RXTX_POLLING_TRIGGERED_VIA.STOPPING_STATS);
			}
			
			_SendConnectionStatusNotification();
			
			m_bConnectionStatsStarted = false;
			
			// Zeroed so a later start begins with a new start time and no earlier poll or
			// notification times.
			m_ConnectionStartTime_ms = 0;
			m_TimeOfLastRxTxNotification_ms = 0;
			m_TimeOfLastRxTxPoll_ms = 0;
			
			MNDLog.v(LOGTG, "[NWD-5150] StopConnectionStatusPolling(): m_InitialRxTxDataRXBytes = " + m_lInitialRxTxDataRXByteCount);
			MNDLog.v(LOGTG, "[NWD-5150] StopConnectionStatusPolling(): m_InitialRxTxDataTXBytes = " + m_lInitialRxTxDataTXByteCount);
			MNDLog.v(LOGTG, "[NWD-5150] StopConnectionStatusPolling(): m_InitialBssRXBytes = " + m_lInitialBssRXByteCount);
			MNDLog.v(LOGTG, "[NWD-5150] StopConnectionStatusPolling(): m_InitialBssTXBytes = " + m_lInitialBssTXByteCount);
		} else {
			MNDLog.v(LOGTG, "Skipping Stopping of ConnectionStatus. Not started.");
		}
	}
	
	public void HandleMessage(Message msg) {
		
		// Only the service intent (0) and the real-time timer (26) are handled here; other codes
		// are ignored.
		switch (msg.what) {
		case 0: // service intent
		{
			Intent msgIntent = (Intent)msg.obj;
			if (msgIntent != null) {
				String intentAction = msgIntent.getAction();
				MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "ConnectivityEngine.HandleMessage(), action: "+ intentAction);
				
				if(intentAction.equals("com.dallenia.netwise.REQUEST_START_REALTIME_RXTX_UPDATES"))
				{						
					handleRequestStartRealTimeRxTxUpdates(msgIntent);						
				}
				else if(intentAction.equals("com.dallenia.netwise.REQUEST_STOP_REALTIME_RXTX_UPDATES"))
				{
					handleRequestStopRealTimeRxTxUpdates();
				}
			}
			break;
		}
		case 26: // realtime RX/TX timer fired
		{
			handleRealTimeRxTxUpdatesTimer((Long)(msg.obj));
			break;
		}
		} //switch (msg.what)
    } //HandleMessage()
	
	void handleRequestStartRealTimeRxTxUpdates(Intent pIntent)
	{			
		// The interval is in milliseconds and defaults to 30,000 when the extra is absent.
		long timeInterval = pIntent.getLongExtra("com.dallenia.netwise.extra.REALTIME_RXTX_TIME_INTERVAL", REALTIME_RXTX_TIME_INTERVAL_DEFAULT);
		// The interval travels in msg.obj so each firing can reschedule itself with the same
		// period.
		m_handler.sendMessageDelayed(Message.obtain(m_handler, 26, timeInterval), timeInterval);
	}	
	
	void handleRequestStopRealTimeRxTxUpdates()
	{					
		// Removing the pending message ends the chain, because each firing schedules only the next
		// one.
		if (m_handler.hasMessages(26)) {
			m_handler.removeMessages(26);
		}
	}	
	
	void handleRealTimeRxTxUpdatesTimer(long pTimeInterval)
	{					
		Intent requestIntent = new Intent();
		requestIntent.setAction("com.dallenia.netwise.REQUEST_QUERY_ANALYTICS_USAGE_DATA");
		requestIntent.putExtra("com.dallenia.netwise.extra.WIFI_DATA_USAGE_REQUESTED", true);
		requestIntent.putExtra("com.dallenia.netwise.extra.WWAN_DATA_USAGE_REQUESTED", true);
		// send intents directly through action listener.
		SystemActionListener.getInstance().ForwardIntent(requestIntent, false);
		// Reschedule after forwarding the query, so updates repeat until a stop request removes
		// the message.
		m_handler.sendMessageDelayed(Message.obtain(m_handler, 26, pTimeInterval), pTimeInterval);
	}
	
	/**
	 * Helper method to trigger the AccumulateData method 
	 */
	private void persistDataUsagePeriodically() 
	{
		// Flush once the combined buckets reach 100*1024 = 102,400 bytes. For example, RX 80,000
		// plus TX 30,000 makes 110,000, so both are handed over and reset. With no policy engine
		// the buckets are never reset and keep growing.
		if ((m_RXBytesIntoPersistBucket + m_TXBytesIntoPersistBucket) >= 100*1024 &&
			m_datausagePolicyEngine != null)
		{
			m_datausagePolicyEngine.AccumulateData(
					m_RXBytesIntoPersistBucket,
					m_TXBytesIntoPersistBucket,
					m_EngineTypeForDataUsage);
			m_TXBytesIntoPersistBucket = 0;
			m_RXBytesIntoPersistBucket = 0;
		}
	}
	
	/**
	 * Helper method to determine if a connection is present and which type.
	 */
	protected abstract int IsConnected(Context context);
	
	
	/**
	 * Helper method for the removePersistedConnectionSession() of sub-classes.
	 */
	protected void removePersistedConnectionSession() {
		String sessionFileName;
		// Only mobile and WiFi have a session file. delete() also returns false when the file does
		// not exist, so that case is logged as an error too.
		switch (m_ConnectivityEngineType) {
		case ConnectivityManager.TYPE_MOBILE:
			sessionFileName = SMSIMNDApplication.getContext().
					getApplicationInfo().dataDir + File.separator + "wwanConnectionSession.nwd";
			break;
		case ConnectivityManager.TYPE_WIFI:
			sessionFileName = SMSIMNDApplication.getContext().
					getApplicationInfo().dataDir + File.separator + "wlanConnectionSession.nwd";
			break;
		default:
			MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,
					"[NWD-1838] Unexpected connectivity engine type - aborting remove");
			return;
		}
		MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,
				"[NWD-1838] removePersistedConnectionSession, file = '" + sessionFileName + "'");
		File sessionFile = new File(sessionFileName);
		if (!sessionFile.delete())
		{
			MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-1838] Unable to remove '" + sessionFileName + "'");
		}
	}
	
	/**
	 * Helper method to determine if the ssid is a Boingo ssid
	 */
	protected abstract Boolean IsBoingoNetwork(String ssid);
	
	protected abstract void ProcessPostConnectDNSResponse(QoSItem currentConnectionQoSItem, int dnsLookupResult);
	
	protected abstract void ProcessPreConnectDHCPResponse();
	
	protected abstract boolean CanStartRxTxPolling();
	
	protected abstract void checkForThroughputSamplesEvent();
	
	protected abstract CanExecuteThroughputResults CanExecuteActiveThroughputCheck(String ssid);
	
	public abstract void SendNetworkStateNotification(NetworkInfo info);
	
	public abstract void RxTxBytesPolled();
	
	/**
	 * Helper method to parse the connected router's mac address into a byte value
	 */
	protected abstract int ParseMacAddressAndGetByteVal();
	
	public abstract void SendConnectionStatusNotification();
	
	public abstract void HandlePostSendEvent(CSEvent pOriginalEvent);
	
	protected abstract QoSItem SetQosItem(Bundle pAddDataBundle, QoSItem pCurrentConnectionQoSItem);
	
	protected abstract QoSItem SetQosItem(QoSItem pCurrentConnectionQoSItem);
	
	public abstract void RxTxBytesPolled2(long pRxByteCount, long pTxByteCount);

}
