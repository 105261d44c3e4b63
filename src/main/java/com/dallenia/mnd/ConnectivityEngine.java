/*
 * Provides the shared machinery for per-technology connectivity engines: a Handler-based message
 * loop, RX/TX byte polling and persistence, KPI and user-action event sending, QoS result handling
 * and interface-name discovery. Subclasses supply the abstract hooks (IsConnected,
 * CanStartRxTxPolling, SetQosItem, SendConnectionStatusNotification and others), which the base
 * code calls during polling and message handling. StartConnectionStatusPolling must run before
 * PollRxTxBytes does any work, because it sets m_bConnectionStatsStarted and the baseline
 * counters; StopConnectionStatusPolling clears them again. Events go through SendEvent into
 * MessageHandler, which spaces SEND_EVENT deliveries at least 50 ms apart before handing them to
 * the event engine wrapper. Byte baselines and peak data rates are kept in the
 * "netwise_preferences" SharedPreferences under keys that include m_ConnectivityEngineTypeDesc.
 */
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
import android.content.Intent;
import com.dallenia.analytics.AnalyticsReportingData;
import com.dallenia.nwd.common.UtilityFuncs;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Enumeration;
import android.net.wifi.WifiManager;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import com.dallenia.analytics.Data.RxTxData;
import java.io.File;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Handler;
import android.os.SystemClock;
import com.dallenia.smevent.ISMEventEngineWrapper;
import java.util.Calendar;
import android.os.AsyncTask;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import android.annotation.SuppressLint;
import android.net.Network;
import android.net.NetworkCapabilities;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for one connection type's byte accounting. Each poll reads that type's RX/TX
 * counters, adds the deltas to the persist buckets while allowing for counter roll-over or reset,
 * and collects uplink and downlink throughput samples.
 *
 * Shared base for connectivity engines. It tracks byte counts and peak data rates per engine type,
 * posts events to m_handler, and looks up interface addresses. Once m_bStopped is set, events are
 * dropped and status reports stop.
 *
 * Base for per-technology engines. m_ConnectivityEngineTypeDesc is appended to "MNDLOG_JAVA_" to
 * form the log tag. m_InterfaceName holds the result of the last GetInterfaceName call.
 *
 * Shared base for per-network engines. It tracks RX/TX baselines per connection, persists them
 * under keys prefixed by m_ConnectivityEngineTypeDesc so they survive restarts, and drives handler
 * messages 16 and 26.
 *
 * Base for one network type's engine; subclasses supply m_ConnectivityEngineType (a
 * ConnectivityManager TYPE_* value) and its messages arrive through m_handler.
 *
 * Base for connectivity engines. m_ConnectivityEngineTypeDesc is appended to every log tag, so
 * subclasses should set it before any task runs.
 */
public abstract class ConnectivityEngine extends ISMEventEngine
{
	/**
	 * Outcome codes for GetInterfaceName. NONE is returned whenever no early exit is taken,
	 * including when m_InterfaceName ends up empty. NO_INTERFACE means the interface enumeration
	 * came back null, NULL_POINTER_EXCEPTION means enumeration threw on five attempts in a row,
	 * and SOCKET_EXCEPTION means it threw SocketException once. SecurityException and
	 * IllegalArgumentException from the reflective getInterface call are rethrown rather than
	 * mapped. Callers in this file only log a non-NONE result and carry on.
	 */
	public enum ErrorResult
	{
		NONE,
		NO_INTERFACE,
		NULL_POINTER_EXCEPTION,
		SOCKET_EXCEPTION
	};
	
	/**
	 * Handler message codes (Message.what) shared with subclasses. They must stay distinct from
	 * each other and from 0 (intents), 26, 27, 107 and 108 below, because MessageHandler
	 * dispatches on the bare value. Of this group, this file posts or handles only SEND_EVENT,
	 * GET_SERVICE_CONTEXT_RETRY, CHECK_RXTX_POLLING and CHECK_RXTX_NOTIFICATION.
	 */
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
	
	/**
	 * Message.what value 0 carries a broadcast Intent in msg.obj. Both
	 * MessageHandler.handleMessage and HandleMessage branch on a literal 0 rather than on this
	 * name, so the two must stay equal.
	 */
	public static final int ACTION_BROADCAST                    = 0;
	
	private static final int SMEVENT_MESSAGE_DELAY_MS           = 50;

    /**
     * ConnectivityManager type this engine serves: 0 (TYPE_MOBILE), 1 (TYPE_WIFI) or 6
     * (TYPE_WIMAX). It selects the event module name, which counters PollRxTxBytes reads, the
     * data-rate limits set in the constructor, and which NetworkInfo entries the
     * connectivity-change handler reacts to. Any other value leaves those switches on their
     * default paths.
     */
    protected int m_ConnectivityEngineType = 0;
	protected String m_ConnectivityEngineTypeDesc;
	/**
	 * Same text as the only action SendUserActionEvent(String, boolean) recognises, so callers can
	 * pass this constant as the action.
	 */
	protected static final String WIFI_RADIO_IS_ON					= "wifiradioturnedon";
	/**
	 * NetworkInfo last passed to SendNetworkStateNotification. The CONNECTIVITY_CHANGE handler
	 * compares its detailed state with the new one and notifies only on a difference; while it is
	 * null, the first matching change is reported.
	 */
	protected NetworkInfo m_NetworkInfo;
	/**
	 * Interface name chosen by the last GetInterfaceName call, or an empty string when none was
	 * found. getMacAddress matches it ignoring case and getLocalIpAddress requires it to contain
	 * the interface's name, so an empty value makes both return an empty string.
	 */
	protected String m_InterfaceName;

    protected Context m_context = null;
    /**
     * Supplies NetworkStatistics, preferences, toasts and QoS result intents. PollRxTxBytes
     * returns early when it is null.
     */
    protected MNDService m_service = null;
	/**
	 * Receives the persist buckets from persistDataUsagePeriodically; while it is null the buckets
	 * are not drained and keep growing.
	 */
	protected DataUsagePolicyEngine m_datausagePolicyEngine = null;
	/**
	 * Created in the constructor. Every timer, intent and SEND_EVENT in this file goes through
	 * this one handler, so they are serialised on its Looper thread.
	 */
	protected MessageHandler m_handler = null;
	/**
	 * Receives the accumulated RX/TX since the RxTxData baseline after every poll; a null manager
	 * is only logged as a warning.
	 */
	protected DataRateStateManager m_DataRateStateManager = null;
	/**
	 * Non-null while an external IP lookup is running. fetchExternalIpAddr refuses to start a
	 * second lookup, and the task's onPostExecute and onCancelled set this back to null.
	 */
	protected ConnectivityEngine.GetExternalIpAddrTask m_ExternalIpAddrTask = null;
	/**
	 * Seconds between periodic connection-status notifications. CHECK_RXTX_NOTIFICATION reposts
	 * itself with this value times 1000, so 0 means a repost with no delay.
	 */
	protected int m_nRxTxReportingTimer = 0;
	/**
	 * Seconds between CHECK_RXTX_POLLING polls, also multiplied by 1000 when reposting.
	 * PollRxTxBytes compares the measured gap with it and raises a debug toast when they differ.
	 */
	protected int m_nRxTxPollingTimer = 0;
	/**
	 * Seconds between periodic ACTIVE_ANALYTICS_CHECK runs; Post_ACTIVE_ANALYTICS_CHECK schedules
	 * nothing while it is 0 or negative.
	 */
	protected int m_nLatencyCalculationTimer = 0;
	
	protected NetworkInfo.State m_eConnectivityState;
	protected NetworkInfo.DetailedState m_eDetailedConnectivityState;
	
	protected String m_sLatencyTestURL = "";
	protected String m_sLatencyTestUrlAnalytics = "";
	protected String m_sLatencyTestUrlAnalyticsPort = "";
	protected String m_sThroughputTestURLAnalytics = "";


    //accumulated values
	//
	// RX/TX State variables for play state
	//
	long m_lCurrentRXByteCount = 0;
	/**
	 * Latest counter values for this engine's type, as read by StartConnectionStatusPolling and
	 * PollRxTxBytes. They are the "now" side of every delta, accumulation and report in this
	 * class.
	 */
	long m_lCurrentTXByteCount = 0;
	/**
	 * Counter values at the previous poll; each throughput sample and UpdateByteCount delta is
	 * measured from these. StartConnectionStatusPolling seeds them with the RxTxData baseline, and
	 * UpdateByteCount zeroes one of them when it decides that counter was reset.
	 */
	private long m_lPreviousRXByteCount = 0;
	private long m_lPreviousTXByteCount = 0;
	/**
	 * Rx/Tx baseline that persistRxTxDataByteCount saves per engine type.
	 *
	 * Two baseline pairs are kept: RxTxData and Bss. Each is chosen separately at start but from
	 * the same current counts.
	 */
	long m_lInitialRxTxDataRXByteCount = 0;
	/**
	 * Persisted under "<desc>_LastInitialRxTxDataRXBytes" and "...TXBytes" by
	 * StartConnectionStatusPolling and persistRxTxDataByteCount. The accumulations handed to
	 * DataRateStateManager after each poll are measured from this pair.
	 */
	long m_lInitialRxTxDataTXByteCount = 0;
	// Rx/Tx bytes recorded at the last BSS change
	long m_lInitialBssRXByteCount = 0;
	/**
	 * Set at StartConnectionStatusPolling and by resetBssByteCount, but written to the
	 * "<desc>_LastInitialBss..." keys only at start. PollRxTxBytes derives a Bss accumulation from
	 * it and only logs that value.
	 */
	long m_lInitialBssTXByteCount = 0;
    //byte counts at the last connection-status report
	private long m_lLastReportedAppUsageRX = 0;
	/**
	 * Zero until the first _SendConnectionStatusNotification, which then seeds both from the
	 * RxTxData baseline. NOTIFY_RXTX_ACCUMULATED reports current counts minus these. Only the RX
	 * value is tested for zero, so the two are always seeded and moved together.
	 */
	private long m_lLastReportedAppUsageTX = 0;
	//
	// DataUsage buckets
	//
	protected long m_RXBytesIntoPersistBucket = 0; 
	/**
	 * Bytes accumulated since the last hand-off to DataUsagePolicyEngine. UpdateByteCount adds
	 * each poll's delta; persistDataUsagePeriodically passes both buckets to AccumulateData and
	 * zeroes them once their sum reaches 102,400 bytes.
	 */
	protected long m_TXBytesIntoPersistBucket = 0;
	
	/**
	 * Wrap point assumed for byte counters, set to 0xFFFFFFFF (4,294,967,295) in the constructor.
	 * Example: previous 4,294,967,000 and current 1,000 give 295 bytes up to the wrap plus 1,000
	 * after it, 1,295 in all, unless the reset test in UpdateByteCount overrides that.
	 */
	protected long m_RolloverPoint = 0;
	/**
	 * Type tag passed unchanged to DataUsagePolicyEngine.AccumulateData; it starts at 0 and this
	 * file does not assign it.
	 */
	protected int m_EngineTypeForDataUsage = 0;
	/**
	 * Wall-clock time (System.currentTimeMillis) when polling started; 0 while stopped. The first
	 * poll measures elapsed time from it because m_TimeOfLastRxTxPoll_ms is still 0 then.
	 */
	protected long m_ConnectionStartTime_ms = 0;
	/**
	 * Only cleared, by StopConnectionStatusPolling, within this file.
	 */
	protected long m_TimeOfLastRxTxNotification_ms = 0;
	/**
	 * Wall-clock time of the last PollRxTxBytes; 0 before the first poll and after a stop.
	 */
	protected long m_TimeOfLastRxTxPoll_ms = 0;
    /** Analytics variables: upper bounds of what is technically possible */
	protected final long m_TheoreticalMax_RX_DataRate;
	/**
	 * Bytes per second, fixed per engine type in the constructor.
	 * CheckandUpdateMaxRecordedDataRate refuses to store a measured peak above these and reports
	 * it to analytics instead.
	 */
	protected final long m_TheoreticalMax_TX_DataRate;
    /** We use the below values when there is no record of previously measured values.
     */
	protected final long m_RealWorldMax_RX_DataRate;
	/**
	 * Bytes per second. GetMaxExpectedDataRate returns these when neither memory nor
	 * SharedPreferences holds a measured peak, so they set the reset-detection limit until a real
	 * peak exists.
	 */
	protected final long m_RealWorldMax_TX_DataRate;
	/**
	 * Highest accepted measured rates in bytes per second; 0 means none known yet.
	 * GetMaxExpectedDataRate loads them lazily from SharedPreferences and
	 * CheckandUpdateMaxRecordedDataRate raises and stores them.
	 */
	protected long m_MeasuredMaxRXDataRate = 0;
	protected long m_MeasuredMaxTXDataRate = 0;
	/**
	 * Counts of throughput samples computed in PollRxTxBytes; a poll adds one only when elapsed
	 * time is positive and that direction's delta is not negative. Nothing in this file resets
	 * them.
	 */
	protected int m_nRxThroughputSampleCount = 0;
	protected int m_nTxThroughputSampleCount = 0;
	
	/**
	 * Cleared at StartConnectionStatusPolling and at the end of every
	 * _SendConnectionStatusNotification; this file adds nothing to it.
	 */
	protected ArrayList<Long> m_LinkSpeedDataSet = new ArrayList<Long>();
	/**
	 * One entry per poll in bytes per second, 0.0 when no sample could be computed. Cleared with
	 * the link-speed set, so each holds the samples since the last status notification.
	 */
	protected ArrayList<Double> m_UplinkThroughputDataSet = new ArrayList<Double>();
	protected ArrayList<Double> m_DownlinkThroughputDataSet = new ArrayList<Double>();
	
	
	/**
	 * Gate for accounting: set by StartConnectionStatusPolling, cleared by
	 * StopConnectionStatusPolling. PollRxTxBytes returns at once and the periodic notification
	 * sends nothing while it is false.
	 */
	Boolean m_bConnectionStatsStarted = false;
	// Flag to indicate that qualified restarts have been scheduled
	Boolean m_bQualifiedRestartsScheduled = false;
	
	/**
	 * Set false in the constructor and not set elsewhere in this file. While true, SendEvent and
	 * SendEventDelayed drop events, PollRxTxBytes returns, intent messages (what 0) are ignored
	 * and _SendConnectionStatusNotification skips its report; SEND_EVENT messages already queued
	 * are still delivered.
	 */
	Boolean m_bStopped = false;


	/**
	 * Only IsPassiveMode reads it; "Passive" in any letter case makes that return true.
	 */
	String m_OperationMode = "Passive";
	
	//Qualified restarts
	private int GET_SERVICE_CONTEXT_RETRY_LIMIT = 2;
	/**
	 * Number of GET_SERVICE_CONTEXT_RETRY messages handled since the last alarm; when it reaches
	 * the limit of 2 an alarm restart is scheduled and it goes back to 0.
	 */
	private int m_nCurrent_SERVICE_CONTEXT_RETRY_LIMIT = 0;
	
	/**
	 * Its in-progress flag is set when a forced check, or a periodic check with WiFi performance
	 * events enabled, starts, and is cleared by Remove_ACTIVE_ANALYTICS_CHECK. The start time
	 * stamp is taken from the service at the same moment.
	 */
	protected PerformanceItem m_PerformanceItem = new PerformanceItem();
	
	/**
	 * Starts null. Both Execute_ methods and the FORCE_THROUGHPUT_CHECK scheduling in
	 * ProcessActionQosResult only log while it is null.
	 */
	protected LatencyQoSMetricProviderV2 m_LatencyQoSMetricProviderV2 = null;
	
	/**
	 * While true, ProcessActionQosResult will not schedule a new FORCE_THROUGHPUT_CHECK. The first
	 * LOGINTIME KPI with a positive value sets it false; this file does not set it true.
	 */
	protected boolean m_bForceKPIThroughputCheck = false;
	/**
	 * True while the ACTIVE_ANALYTICS_CHECK path runs, false for FORCE_THROUGHPUT_CHECK and after
	 * Remove_ACTIVE_ANALYTICS_CHECK. ProcessActionQosResult uses it to name the throughput KPI
	 * THROUGHPUT_ACTIVE_ANALYTICS rather than THROUGHPUT.
	 */
	protected boolean m_bPeriodicActiveThroughPutcheck = false;
	protected boolean m_bRetryForceThroughputCheck = false;

	
	
	/**
	 * Incremented for every THROUGHPUT or THROUGHPUT_ACTIVE_ANALYTICS KPI passed to
	 * SendKPIEvent(String, int), reset by Remove_ACTIVE_ANALYTICS_CHECK, and copied into arg2 of
	 * each scheduled ACTIVE_ANALYTICS_CHECK; otherwise it only tags log lines.
	 */
	protected int m_nActiveThroughputCheckCount = 0;
	
	/**
	 * Message code for the real-time usage timer. HandleMessage handles it, with the repeat
	 * interval in milliseconds carried as a Long in msg.obj.
	 */
	private static final int REALTIME_RXTX_UPDATES_TIMER = 26;
	
	/**
	 * SystemClock.uptimeMillis of the last SEND_EVENT dispatch; the handler sleeps so that
	 * consecutive events leave at least 50 ms apart.
	 */
	private long m_lastSMEventMsg = 0;
	
	/**
	 * Built once in the constructor, so changing m_ConnectivityEngineTypeDesc later does not
	 * change this tag, while the many calls that concatenate "MNDLOG_JAVA_" at log time do pick
	 * the change up.
	 */
	private String LOGTG = "";
	
	/**
	 * Codes for the MAC-based forced throughput check and the periodic active check.
	 * MessageHandler handles both, and Remove_ACTIVE_ANALYTICS_CHECK cancels queued 108 messages.
	 */
	protected static final int FORCE_THROUGHPUT_CHECK = 107;
	protected static final int ACTIVE_ANALYTICS_CHECK = 108;
	
	protected static final  int END_SUPPRESS_ANDROID_CONNECTIVITY = 27;
	
	/**
	 * 102,400 bytes, the same figure persistDataUsagePeriodically writes inline as 100*1024.
	 */
	private static final long BYTES_REQUIRED_TO_PERSIST = 102400;// 100K
   /**
    * Equals the literal action the intent branch of MessageHandler compares against before calling
    * persistRxTxDataByteCount.
    */
   static final String PERSIST_INITIAL_BYTE_COUNT = "persist_initial_byte_count";
	
	/**
	 * May be null; every policy query in this class treats null as "feature off".
	 */
	protected PolicySettingsEngine m_policySettingsEngine = null;
	/**
	 * -1 means no login timing is in progress. The LOGINTIME branch of SendKPIEvent logs it and
	 * sets it back to -1 whether or not the KPI is sent.
	 */
	protected long m_loginStartTime = -1L;
	/**
	 * Set by the first LOGINTIME KPI so later ones in the same session are dropped; this file does
	 * not clear it.
	 */
	protected boolean m_bKPITimetologin_ReportedFortheSession = false;
	
	/**
	 * Stores the collaborators, builds the log tag and handler, resolves the interface name and
	 * fixes the per-type rate limits. GetInterfaceName runs here, before any subclass constructor
	 * body, so it sees only the fields assigned above; its mobile, WiFi and WiMAX branches reach
	 * NetworkStatistics through m_service.
	 */
	public ConnectivityEngine(MNDService service, Context context, int nType, String sType, DataRateStateManager dataRateStateManager)
	{
		
		m_context = context;
		m_service = service;
		m_DataRateStateManager = dataRateStateManager;
		m_ConnectivityEngineType = nType;
		m_ConnectivityEngineTypeDesc = sType;
		LOGTG = "MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc ;
		
		// Handler() binds to the Looper of the calling thread, so the engine must be constructed
		// on a thread that has one, and all handleMessage work then runs on that thread.
		m_handler = new MessageHandler();
		m_InterfaceName = "";
		m_bStopped = false;
		
		m_RolloverPoint  = 0xFFFFFFFFL; // 2^32 - 1
		
		MNDLog.i(LOGTG,"_MND_2543_SAL NWD_184_tracking:- hashcode="+m_handler.hashCode());

			ErrorResult errResult;
        // A failure is only logged; the engine continues with an empty m_InterfaceName, which
        // later lookups treat as no match.
        errResult = GetInterfaceName(nType);        
        if(errResult != ErrorResult.NONE ){
        	MNDLog.e(LOGTG , "GetInterfaceName() returned = " + errResult.name());
        }
        
        // Rates are bytes per second: megabits times 1,000,000 divided by 8. For WWAN, 100 *
        // 1,000,000 / 8 = 12,500,000 bytes/s theoretical and 12 * 1,000,000 / 8 = 1,500,000
        // bytes/s real-world. The int products stay below 2^31 even for 1300 * 1,000,000.
        if (m_ConnectivityEngineType == 0) // WWAN
        {        	
        	m_TheoreticalMax_RX_DataRate = (100 * 1000000)/8;	//100Mbits
        	m_TheoreticalMax_TX_DataRate = (50 * 1000000)/8; 	//50Mbits
        	
        	m_RealWorldMax_RX_DataRate = (12 * 1000000)/8;	//12Mbits
        	m_RealWorldMax_TX_DataRate = (6 * 1000000)/8; 	//6Mbits
        }
        else if (m_ConnectivityEngineType == 1) // WLAN
        {
        	m_TheoreticalMax_RX_DataRate = (1300 * 1000000)/8; //1.3Gbits
        	m_TheoreticalMax_TX_DataRate = (1300 * 1000000)/8; //1.3Gbits
        	
        	m_RealWorldMax_RX_DataRate = (100 * 1000000)/8; 	//100Mbits
        	m_RealWorldMax_TX_DataRate = (100 * 1000000)/8; 	//100Mbits
        }
        else
        {
        	// Any other type, including WiMAX (6), uses these: 16,000,000 and 7,000,000 bytes/s
        	// theoretical, and 562,500 and 187,500 bytes/s real-world.
        	m_TheoreticalMax_RX_DataRate = (128 * 1000000)/8;	//128Mbits
        	m_TheoreticalMax_TX_DataRate = (56 * 1000000)/8;	//56Mbits
        	
        	m_RealWorldMax_RX_DataRate = 4500000/8;
        	m_RealWorldMax_TX_DataRate = 1500000/8;
        }
	}
	
	/**
	 * Returns the hardware address of the interface named m_InterfaceName as upper-case hex pairs
	 * joined by colons, for example 00:1A:2B:3C:4D:5E. It stops at the first name match and
	 * returns an empty string when that interface has no hardware address, when nothing matches,
	 * or when enumeration throws.
	 */
	public String getMacAddress(){
		String WLANMAC_ADDRESS = "";
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			
			for (NetworkInterface intf : interfaces) {
				// Names are compared ignoring case. A null m_InterfaceName skips this filter, so
				// the first interface in the list is used; an empty one matches nothing.
				if(m_InterfaceName != null && !intf.getName().equalsIgnoreCase(m_InterfaceName)){
					continue;
				}

				byte[] mac = intf.getHardwareAddress();    
				// A match without a hardware address ends the search with an empty result instead
				// of looking at further interfaces.
				if(mac==null) { 
					return "";
				}

				StringBuilder buf = new StringBuilder();
				// %02X on a byte prints two digits even for values above 0x7F, because Formatter
				// treats a negative byte as its unsigned value.
				for (byte aMac : mac)
					buf.append(String.format("%02X:", aMac));        

				// Drops the trailing colon the loop leaves behind.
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
	 * Stops the periodic active analytics cycle: clears the performance-test flag and the check
	 * counter, and removes any queued ACTIVE_ANALYTICS_CHECK so the self-rescheduling chain has
	 * nothing left to run. The periodic flag and the queue are only touched when the handler
	 * exists.
	 */
	protected void Remove_ACTIVE_ANALYTICS_CHECK()
	{
		m_PerformanceItem.setPerformanceTestInProgress(false);
		m_nActiveThroughputCheckCount = 0;
		if(m_handler != null){
	
			m_bPeriodicActiveThroughPutcheck = false;
			
			if(m_handler.hasMessages(ACTIVE_ANALYTICS_CHECK)){
				m_handler.removeMessages(ACTIVE_ANALYTICS_CHECK);
			}
		}
	}
	
	
    /**
     * True only when a policy engine is set and its IsAnalyticsEnabled field is true; the two
     * methods below follow the same pattern for their own policy fields.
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
	 * All three policy switches must be on; the FORCE_THROUGHPUT_CHECK handler does nothing but
	 * log when this is false. The checks short-circuit on the first false value.
	 */
	public boolean CanExecuteMacIdThroughputTest() {
		
		boolean bRetVal = false;

			if(IsActiveAnalyticsEnabled() && IsActiveThroughputEnabled() && IsMacIdThroughputTestEnabled()) {				
				bRetVal = true;
			}
			
			return bRetVal;
	}

	
	/**
	 * Asks the QoS provider for a latency-only measurement, used when a throughput test is not
	 * run. The metric reuses the POST_CONNECT_THROUGHPUT_RESPONSE type but in milliseconds, with
	 * the provider's URL, port and read timeout; the caller decides whether a performance result
	 * intent is sent and passes the reason throughput was skipped.
	 */
	protected void Execute_FORCE_LATENCY_CHECK(QoSItem item,boolean sendPerformanceResultIntent, int reasonThroughputNotExecuted)
	{
		
		// m_LatencyQoSMetricProviderV2 may not be set yet, so check for null
		
		if(m_LatencyQoSMetricProviderV2 != null){
			
			String ssid = "";
			String bssid = "";
			int sourcetechtype = -1;
					
			// SSID and BSSID are filled only for WiFi (type 1); mobile gets source type 0 with
			// empty names, and any other type, or a null item, keeps -1.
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
		
		// The positional -1 and zeros are passed exactly as in Execute_FORCE_THROUGHPUT_CHECK;
		// only the unit, the throughput-only flag and the caller's intent flag and skip reason
		// differ.
		NWDQoSMetricInfo metricinfo = new NWDQoSMetricInfo(true, NWDQoSMetricInfo.NWDQoSMetricType.POST_CONNECT_THROUGHPUT_RESPONSE, NWDQoSMetricInfo.NWDQoSMetricEngineType.ENGINE_JAVA,
    			-1,NWDQoSMetricInfo.NWDQoSMetricUnit.MILLISECONDS,ssid,bssid,m_LatencyQoSMetricProviderV2.GetTestURL(),m_LatencyQoSMetricProviderV2.GetTestURLPort(),false,0,0,0,m_LatencyQoSMetricProviderV2.m_nThroughputReadTimeout,sourcetechtype);
		
		// Latency-only is set while throughput-only stays false; this pair is what separates the
		// request from the forced throughput one, which sets both.
		metricinfo.m_bExecuteOnlyLatencyForCDNReason = true;
		metricinfo.m_bExecuteOnlyThroughputForCDNReason = false;
		metricinfo.m_bSendPerformanceResultIntent = sendPerformanceResultIntent;
		metricinfo.m_nReasonThroughputNotExecuted = reasonThroughputNotExecuted;
		m_LatencyQoSMetricProviderV2.EvaluateMetric(metricinfo);
		
		}else{
			MNDLog.v(LOGTG,"[COMCAST_KPI] Skipping Execute_FORCE_LATENCY_CHECK as m_LatencyQoSMetricProviderV2 is null"); 
		}
	}
	
	/**
	 * Asks the QoS provider for a throughput measurement in KBPS with both CDN-reason flags set;
	 * the source type and network names are chosen as in the latency variant.
	 */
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
			
			NWDQoSMetricInfo metricinfo = new NWDQoSMetricInfo(true, NWDQoSMetricInfo.NWDQoSMetricType.POST_CONNECT_THROUGHPUT_RESPONSE, NWDQoSMetricInfo.NWDQoSMetricEngineType.ENGINE_JAVA,
	    			-1,NWDQoSMetricInfo.NWDQoSMetricUnit.KBPS,ssid,bssid,m_LatencyQoSMetricProviderV2.GetTestURL(),m_LatencyQoSMetricProviderV2.GetTestURLPort(),false,0,0,0,m_LatencyQoSMetricProviderV2.m_nThroughputReadTimeout,sourcetechtype);
			
			metricinfo.m_bExecuteOnlyLatencyForCDNReason = true;
			metricinfo.m_bExecuteOnlyThroughputForCDNReason = true;
			// Unlike the latency variant, the performance-intent flag is decided here: only a WiFi
			// engine with performance events enabled asks for one.
			metricinfo.m_bSendPerformanceResultIntent = (m_ConnectivityEngineType == 1 && Events.Performance.IsEnabledForWIFI());
			m_LatencyQoSMetricProviderV2.EvaluateMetric(metricinfo);
	
		}else{
			MNDLog.v(LOGTG,"[COMCAST_KPI] Skipping Execute_FORCE_THROUGHPUT_CHECK as m_LatencyQoSMetricProviderV2 is null"); 
		}
	}
	
	/**
	 * Schedules the next periodic ACTIVE_ANALYTICS_CHECK, but only when IsConnected reports 1 and
	 * m_nLatencyCalculationTimer is positive. The ACTIVE_ANALYTICS_CHECK handler calls this again
	 * from its finally block for mobile engines or when WiFi performance events are off, which
	 * keeps the cycle going; Remove_ACTIVE_ANALYTICS_CHECK removes a queued one.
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
    				// The subclass fills the fresh item with the current connection details; the
    				// handler refreshes it again with SetQosItem before use.
    				item = SetQosItem(item);
    			}
    			
    			Message msgthroughputcheck = m_handler.obtainMessage();
                msgthroughputcheck.what = ACTIVE_ANALYTICS_CHECK;
                // arg1 1 marks the periodic request (the MAC-based path posts 0); the handlers
                // only log it. arg2 snapshots the check counter at scheduling time.
                msgthroughputcheck.arg1 = 1;
                msgthroughputcheck.arg2 = m_nActiveThroughputCheckCount;
                msgthroughputcheck.obj = item;
                
                MNDLog.v(LOGTG,"[COMCAST_KPI][ACTIVE_ANALYTICS_CHECK_"+m_nActiveThroughputCheckCount+"] Posting ACTIVE_ANALYTICS_CHECK with Delay of  "+m_nLatencyCalculationTimer * 1000 + ",m_nActiveThroughputCheckCount is "+m_nActiveThroughputCheckCount);
                
                // With WiFi performance events enabled on a WiFi engine the check runs at once;
                // otherwise it waits the timer period, for example 300 s becomes a 300,000 ms
                // delay.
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
	 * Sends a "kpinotify" event whose payload key is sKPIType exactly as given, with no KPIDATA
	 * lookup; GetExternalIpAddrTask uses it for "extipaddr". The module name follows the engine
	 * type, and an unknown type returns before anything is sent. Like every event it passes
	 * through SendEvent, so it is dropped once the engine is stopped.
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
	    
	    // Every KPI event carries whether external IP collection is enabled; false when no policy
	    // engine is set.
	    csKPINotify.SetBool("publicipcollection", m_policySettingsEngine != null && m_policySettingsEngine.m_bExternalIpEnabled);
	    
	    SendEvent(csKPINotify);

    }

    /**
     * SendKPIEvent resolves these by constant name and never reads the ids. Renaming a constant
     * breaks callers that pass its name as a string.
     *
     * Ids are explicit, not ordinals, so reordering the constants does not change the values getId
     * returns.
     */
    public enum KPIDATA
    {
       LOGINTIME(1),
       THROUGHPUT(2),
       LATENCY(3),
       THROUGHPUT_ACTIVE_ANALYTICS(4),
       ASSOCIATIONTIME(5),
       AUTHENTICATIONTIME(6),
       OBTAININGIPADDRESS(7),
       NETWORKCONNECTTIME(8),
       CAPTIVEPORTALDURATIONTIME(9),
       INTERNETDETECTIONTIME(10),EXTERNALIPADDRESS(11),CAPTIVEPORTALINDICATOR(12),
       WISPRAUTHENTICATIONTIME(13),WISPRAUTHENTICATIONRESULT(14);
 
       private int id;

       KPIDATA(int id) {
               this.id = id;
       }

       public int getId() {
               return id;
       }
    };

    /**
     * The defaults mean no active throughput check, no reason to skip, and a success error code
     * until a caller sets otherwise.
     *
     * Defaults mean "no active check, not skipped, success". The constructor is package-private,
     * and as an inner class each instance needs an enclosing engine.
     *
	 * Defaults allow nothing: no active check, no skip reasons, and the success error code.
     *
	 * Defaults mean "do not run throughput, no error"; callers check the error code first and only
	 * then the skip flags.
     */
    public class CanExecuteThroughputResults {
        public boolean bExecuteActiveThroughputCheck = false;
        public boolean bIsSkippingThroughputBecauseOfSsid = false;
        /**
         * Initialised to ErrorSuccess's numeric value. Both check handlers compare against that
         * value and call SendEmptyPerformanceIntent for anything else, without looking at the
         * execute and skip flags.
         */
        public int nRunLatencyThroughputTestErrorCode = LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.ErrorSuccess.getNumVal();
        public boolean bIsSkippingThroughputBecauseOfPolicy = false;

        CanExecuteThroughputResults() {}
    };

	/**
	 * Integer KPI overload: sKPIType must be a KPIDATA constant name, which is mapped to the wire
	 * key written into the event. LOGINTIME is sent once per session and may start a forced
	 * throughput check, the two throughput types bump m_nActiveThroughputCheckCount, and the rest
	 * are plain renames. Unlike the String overload, an unknown engine type does not return early:
	 * module fields stay unset, sourcetechtype stays -1, and the event is still sent.
	 */
	protected void SendKPIEvent(String sKPIType, int nKPIVal)
	{
        boolean bSendKPIFlag = true;
        String SKPIType = "";       
		CSEvent csKPINotify = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
		csKPINotify.SetCommand("kpinotify");
        int sourcetechtype = -1;
		
		// engine types: 1 = WiFi, 0 = WWAN, 6 = WiMAX
		if (m_ConnectivityEngineType == 1) 
		{
			csKPINotify.SetModule("smwifi");
			csKPINotify.SetSourcingModule("smwifi");
			csKPINotify.SetOriginalModule("smwifi");
            sourcetechtype = 1;
		} 
		else if (m_ConnectivityEngineType == 0) 
		{
			csKPINotify.SetModule("smwwan");
			csKPINotify.SetSourcingModule("smwwan");
			csKPINotify.SetOriginalModule("smwwan");
            sourcetechtype = 0;
		}
		else if (m_ConnectivityEngineType == 6) 
		{
			csKPINotify.SetModule("smwimax");
			csKPINotify.SetSourcingModule("smwimax");
			csKPINotify.SetOriginalModule("smwimax");
            sourcetechtype = 6;
		}
		
        // valueOf throws IllegalArgumentException for any name outside KPIDATA, so callers must
        // pass constant names such as "THROUGHPUT" or "LATENCY", not the camel-case wire keys.
        KPIDATA nKPIType = KPIDATA.valueOf(sKPIType);
        switch (nKPIType)
        {
            case LOGINTIME:
                SKPIType = "logintime"; // 1 

                // Report the login time only once per session
                if (m_bKPITimetologin_ReportedFortheSession == false)
                {
                    // First LOGINTIME of the session. A positive value clears
                    // m_bForceKPIThroughputCheck and sends a POST_CONNECT_INTERNET_RESPONSE QoS
                    // test result through the service, which the log calls the start of a forced
                    // throughput check; ProcessActionQosResult schedules FORCE_THROUGHPUT_CHECK
                    // for such a non-periodic result only while that flag is false. A value of 0
                    // or -1 still sends the KPI but starts nothing.
                    m_bKPITimetologin_ReportedFortheSession = true;
                    MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc ,"[NWD_209][MND_8326][PARTNER_KPI] this.m_bKPITimetologin_ReportedFortheSession=" + this.m_bKPITimetologin_ReportedFortheSession);
                    // A login time of -1 does not trigger the forced throughput check
                    if (nKPIVal > 0)
                    {
                       m_bForceKPIThroughputCheck = false;

                        // The network names come from WiFiEngine whatever this engine's type; only
                        // sourcetechtype reflects the engine.
                        String supnetworknameforQoS = WiFiEngine.getCurrentBSSID(m_service);
                        String  networknameforQoS = WiFiEngine.getCurrentSSID(m_service);
                        MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc ,"[MND_8326][PARTNER_KPI] Starting Forced ThroughputCheck via sending a QOS Test Result. m_bForceKPIThroughputCheck ==" + m_bForceKPIThroughputCheck + ",m_bKPITimetologin_ReportedFortheSession=" + this.m_bKPITimetologin_ReportedFortheSession);
                        m_service.SendQoSTestResultIntent(networknameforQoS, supnetworknameforQoS, NWDQoSMetricInfo.NWDQoSMetricType.POST_CONNECT_INTERNET_RESPONSE.ordinal(),-1,0, false,NWDQoSMetricInfo.NWDQoSProviderOperationMode.STANDALONE,0, sourcetechtype);
                    }
                    else
                    {
                        MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc ,"[MND_8326][PARTNER_KPI] Skipping Forced ThroughputCheck as login time -1");
                    }
                }
                else
                {
                    // A repeated LOGINTIME is not sent; the event is still built and logged below
                    // with the send flag false.
                    bSendKPIFlag = false;
                   MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc ,"[MND_8326][PARTNER_KPI][MNDPM][SMEVENT] Skipping Sending 'kpinotify' --> kpitype:" + SKPIType + ",kpival:" + nKPIVal + " for same session,m_bKPITimetologin_ReportedFortheSession=" + this.m_bKPITimetologin_ReportedFortheSession);
                }

                MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc ,"[MND_8326_Timetologin][SendKPIEvent] this.m_loginStartTime is " + this.m_loginStartTime);
                
                // Reset the login start time
                this.m_loginStartTime = -1L;
                break;

            case THROUGHPUT:
                SKPIType = "throughput"; // 2
                // Counted before sending, so this log line and later ACTIVE_ANALYTICS_CHECK_ tags
                // show the new value; THROUGHPUT_ACTIVE_ANALYTICS below does the same.
                m_nActiveThroughputCheckCount++;
                MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc ,"[PARTNER_KPI][ACTIVE_ANALYTICS_CHECK_" + m_nActiveThroughputCheckCount + "] SendKPIEvent::THROUGHPUT 'throughput' Executing SendKPIEvent for Analytics . m_nActiveThroughputCheckCount:" + m_nActiveThroughputCheckCount+",m_bPeriodicActiveThroughPutcheck:"+this.m_bPeriodicActiveThroughPutcheck); 
                break;

            case LATENCY:
                SKPIType = "latency"; // 3
                break;

            case THROUGHPUT_ACTIVE_ANALYTICS:
                SKPIType = "throughput_active_analytics"; // 4
                m_nActiveThroughputCheckCount++;
                MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc ,"[PARTNER_KPI][ACTIVE_ANALYTICS_CHECK_" + m_nActiveThroughputCheckCount + "] SendKPIEvent::THROUGHPUT_ACTIVE_ANALYTICS 'throughput_active_analytics' Executing SendKPIEvent for Analytics . m_nActiveThroughputCheckCount:" + m_nActiveThroughputCheckCount+",m_bPeriodicActiveThroughPutcheck:"+this.m_bPeriodicActiveThroughPutcheck); 
                break;

            case ASSOCIATIONTIME:
                SKPIType = "associationTime";
                break;

            case AUTHENTICATIONTIME:
                SKPIType = "authenticationTime";
                break;

            case OBTAININGIPADDRESS:
                SKPIType = "obtainingIpAddressTime";
                break;

            case NETWORKCONNECTTIME:
                SKPIType = "networkConnectTime";
                break;

            case CAPTIVEPORTALDURATIONTIME:
                SKPIType = "captivePortalDurationTime";
                break;

            case INTERNETDETECTIONTIME:
                SKPIType = "internetDetectionTime";
                break;
                
            case CAPTIVEPORTALINDICATOR:
                SKPIType = "captivePortalIndicator";
                break;
                
            case WISPRAUTHENTICATIONTIME:
                SKPIType = "wisprAuthenticationTime";
                break;
                
            case WISPRAUTHENTICATIONRESULT:
                SKPIType = "wisprAuthenticationResult";
                break;
                
            default:
                break;

        }
        
		// The value goes under the mapped wire key, for example LATENCY becomes "latency" and
		// ASSOCIATIONTIME becomes "associationTime".
		csKPINotify.SetInt(SKPIType, nKPIVal);   
		
	    MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc ,"[PARTNER_KPI][MNDPM][SMEVENT] Sending 'kpinotify' --> kpitype:" + SKPIType + ",kpival:" + nKPIVal + ",bSendKPIFlag:"+bSendKPIFlag );
        csKPINotify.SetBool("publicipcollection", ((m_policySettingsEngine != null) && m_policySettingsEngine.m_bExternalIpEnabled));
     
        // Only the repeated-LOGINTIME case clears this flag; every other KPI is sent.
        if (bSendKPIFlag == true)
        {
            SendEvent(csKPINotify);
        }
	}
	
	/**
	 * Reports a WiFi radio on/off user action. Only "wifiradioturnedon" is recognised, and only
	 * when the policy engine enables on/off tracking; bValue true maps to RADIO_ON and false to
	 * RADIO_OFF. The event reuses the "screenstatechangednotify" command, carrying the reason
	 * ordinal plus the action name as a boolean key. Other actions and disabled tracking are only
	 * logged.
	 */
	protected void SendUserActionEvent(String sAction, boolean bValue)
	{
		AnalyticsReportingData.UserActionEventReason iReason = AnalyticsReportingData.UserActionEventReason.E_USERACTIONREASON_UNKNOWN;
		if(sAction.equals("wifiradioturnedon"))
		{
			
			if(m_policySettingsEngine != null && m_policySettingsEngine.m_bWifiOnOffTrackingEnabled == true)
			{
			   MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[NWD-3501] SendUserActionEvent: Wifi On/Off tracking ENABLED");
				if(bValue == true )
				{
					iReason = AnalyticsReportingData.UserActionEventReason.E_USERACTIONREASON_RADIO_ON;
				}
				else
				{
					iReason = AnalyticsReportingData.UserActionEventReason.E_USERACTIONREASON_RADIO_OFF;
				}
				
				CSEvent csNotify = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
				csNotify.SetCommand("screenstatechangednotify");
					
				if(m_ConnectivityEngineType == 1)
				{
					csNotify.SetModule("smwifi");
					csNotify.SetSourcingModule("smwifi");
					csNotify.SetOriginalModule("smwifi");
				}
				else if(m_ConnectivityEngineType == 0)
				{
					csNotify.SetModule("smwwan");
					csNotify.SetSourcingModule("smwwan");
					csNotify.SetOriginalModule("smwwan");
				}
				else if(m_ConnectivityEngineType == 6)
				{
					csNotify.SetModule("smwimax");
					csNotify.SetSourcingModule("smwimax");
					csNotify.SetOriginalModule("smwimax");
				}
				else
				{
				   MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[NWD-541] SendUserActionEvent: Unknown connectivity engine type: '" + m_ConnectivityEngineType + "'");
					return;
				}
				
				// The wire value is the enum ordinal, so it changes if UserActionEventReason
				// constants are reordered.
				csNotify.SetInt("useractionreason", iReason.ordinal());
				csNotify.SetBool(sAction, bValue);
				
                MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[NWD-541] Sending '" + sAction + "' = " + bValue);
			
				SendEvent(csNotify);
			}
			else
			{
                MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[NWD-541] SendUserActionEvent: Wifi On/Off tracking disabled");
			}
		}		
		else
		{
            MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[NWD-541] Unknown SendUserActionEvent: '" + sAction + "'");
		}

	}
	
	/**
	 * Sends a user-action event for a given reason with no policy check, unlike the String
	 * overload, and marks it with error 0. An unknown engine type logs and returns without
	 * sending.
	 */
	protected void SendUserActionEvent(AnalyticsReportingData.UserActionEventReason eReason)
	{
        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc ,"[NWD-3501] SendUserActionEvent with Reason " +  eReason);

		CSEvent csNotify = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
		csNotify.SetCommand("screenstatechangednotify");
			
		if(m_ConnectivityEngineType == 1)
		{
			csNotify.SetModule("smwifi");
			csNotify.SetSourcingModule("smwifi");
			csNotify.SetOriginalModule("smwifi");
		}
		else if(m_ConnectivityEngineType == 0)
		{
			csNotify.SetModule("smwwan");
			csNotify.SetSourcingModule("smwwan");
			csNotify.SetOriginalModule("smwwan");
		}
		else if(m_ConnectivityEngineType == 6)
		{
			csNotify.SetModule("smwimax");
			csNotify.SetSourcingModule("smwimax");
			csNotify.SetOriginalModule("smwimax");
		}
		else
		{
			MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[NWD-541] SendUserActionEvent: Unknown connectivity engine type: '" + m_ConnectivityEngineType + "'");
			return;
		}
		
		csNotify.SetInt("useractionreason", eReason.ordinal());
		
        csNotify.SetError(0);
        SendEvent(csNotify);
	}
     
	/**
	 * Broadcasts a performance test result that carries only the non-success error code, copied
	 * into the latency, throughput and errorcode extras, with empty time stamps and the current
	 * BSSID. Both check handlers call it when CanExecuteActiveThroughputCheck reports an error, so
	 * a listener still receives a result for the request that could not run.
	 */
	protected void SendEmptyPerformanceIntent(CanExecuteThroughputResults throughputResultObj)
   {
       Intent intentPerformanceTestResult = new Intent();
       intentPerformanceTestResult.setAction("com.dallenia.netwise.START_PERFORMANCE_TEST_RESULT");
       intentPerformanceTestResult.putExtra("latency",throughputResultObj.nRunLatencyThroughputTestErrorCode);
       intentPerformanceTestResult.putExtra("throughput", throughputResultObj.nRunLatencyThroughputTestErrorCode);
       intentPerformanceTestResult.putExtra("timestampstart", "");
       intentPerformanceTestResult.putExtra("timestampend", "");
       intentPerformanceTestResult.putExtra("errorcode", throughputResultObj.nRunLatencyThroughputTestErrorCode);
       intentPerformanceTestResult.putExtra("com.dallenia.netwise.extra.BSSID", WiFiEngine
               .getCurrentBSSID(m_service));
       UtilityFuncs.SendBroadcast(m_service, intentPerformanceTestResult);
   }
	
	/**
	 * Records what caused an Rx/Tx byte poll. This file passes FORCE_THROUGHPUT after a shared
	 * throughput result.
	 *
     * Reason a poll was requested. Within PollRxTxBytes only STOPPING_STATS changes behaviour: it
     * marks the final poll. DISCONNECTED and PENDING_DISCONNECT are still tagged as "polling".
	 *
	 * Why an RX/TX poll was triggered; StopConnectionStatusPolling uses STOPPING_STATS.
	 *
	 * Tells PollRxTxBytes what caused a poll; the base handler itself only ever passes
	 * POLLING_TIMER.
	 */
	public static enum RXTX_POLLING_TRIGGERED_VIA
	{
		STOPPING_STATS,
		POLLING_TIMER,
		PENDING_DISCONNECT,
		DISCONNECTED,
		FORCE_THROUGHPUT
	}
	      
    /**
     * Handles a QoS test result bundle already filtered to this engine's tech type. A successful
     * internet or captive-portal reachability test may schedule FORCE_THROUGHPUT_CHECK; a shared,
     * non-periodic throughput result on a connected network polls counters, sends the status
     * notification and the throughput KPI; a shared, non-periodic latency result sends the LATENCY
     * KPI; DHCP successes and all DNS results go to subclass hooks.
     */
    protected void ProcessActionQosResult(Bundle b)
    {
    	QoSItem qositem = new QoSItem();
		
		String sTestType = "";
		
		// The subclass returns the item to use, filled from the bundle; the fresh QoSItem is only
		// its starting point.
		qositem = SetQosItem(b,qositem);
		
		int testType = b.getInt("com.dallenia.netwise.extra.TEST_TYPE", 0);
		int measurement = b.getInt("com.dallenia.netwise.extra.TEST_MEASUREMENT", 0);
		boolean bPeriodic = b.getBoolean("com.dallenia.netwise.extra.TEST_PERIODIC", false);
		// -1 means the bundle carried no mode; the throughput and latency branches need a present
		// SHARED mode, so both ignore such results.
		int OperationMode = b.getInt("com.dallenia.netwise.extra.TEST_OPERATION_MODE", -1);
		int result = b.getInt("com.dallenia.netwise.extra.TEST_RESULT", 0);
		
		NWDQoSMetricInfo.NWDQoSProviderOperationMode QoSProviderOperationMode = NWDQoSMetricInfo.NWDQoSProviderOperationMode.STANDALONE;
		// Anything other than SHARED's ordinal, including the missing -1, is logged as STANDALONE.
		if(OperationMode == NWDQoSMetricInfo.NWDQoSProviderOperationMode.SHARED.ordinal())
		{
			QoSProviderOperationMode = NWDQoSMetricInfo.NWDQoSProviderOperationMode.SHARED;
		}
        
		// The name is only used for logging; an unrecognised type leaves it empty and no branch
		// below handles it.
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
        		// Scheduling also needs WiFi performance events to be off; with them on, nothing
        		// is scheduled and nothing is logged, on any engine type, since this test is not
        		// tied to the engine being WiFi.
        		if(!Events.Performance.IsEnabledForWIFI())
        		{
        		// Cleared so the throughput result that follows is reported as THROUGHPUT rather
        		// than THROUGHPUT_ACTIVE_ANALYTICS.
        		m_bPeriodicActiveThroughPutcheck = false;
        			
				if(m_LatencyQoSMetricProviderV2 != null){
					// post a delayed message to force a throughput check
					int nLatencyDelayInSecs = ParseMacAddressAndGetByteVal();
					// only if we have global connectivity
					int nConnected = IsConnected(m_service);
					// The subclass value from ParseMacAddressAndGetByteVal is used as a delay in
					// seconds; for example 37 posts the check 37,000 ms later. Nothing is posted
					// unless IsConnected reports 1, and checks already queued are not removed.
					if (nConnected == 1)
					{
						Message msgthroughputcheck = m_handler.obtainMessage();
						msgthroughputcheck.what = FORCE_THROUGHPUT_CHECK;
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
			// Throughput results count only when the mode is present and SHARED, the test is not
			// periodic and the network is connected; standalone or periodic results are ignored
			// here.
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
		                    
		                    // Polling first refreshes m_lCurrentRXByteCount and
		                    // m_lCurrentTXByteCount, so the notification sent next reports counts
		                    // taken after the throughput test finished.
		                    if (CanStartRxTxPolling())
		                    {
		                    	PollRxTxBytes(RXTX_POLLING_TRIGGERED_VIA.FORCE_THROUGHPUT);
		                    }
		                    // send a connection status notification
		                    _SendConnectionStatusNotification();
		                    
		                    String sKPIType;
		                    // The periodic flag set by the ACTIVE_ANALYTICS_CHECK handler chooses
		                    // the KPI name; SendKPIEvent increments the check counter for either
		                    // name.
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
			// Latency results need a present SHARED mode and a non-periodic test but, unlike
			// throughput, no connectivity check and no counter poll.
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
        	// DHCP results reach the subclass only on success, whereas DNS results below are
        	// passed on with their result code.
        	if (result == 0 /*Successful*/)
	        {
	        	ProcessPreConnectDHCPResponse();
	        }
        }
        else if (testType == NWDQoSMetricInfo.NWDQoSMetricType.POST_CONNECT_DNS_RESPONSE.ordinal())
        { 
        	ProcessPostConnectDNSResponse(qositem, result);
        }
    }
    
    /**
     * m_OperationMode starts as "Passive", so this returns true until something assigns another
     * mode; the result is boxed.
     */
    public Boolean IsPassiveMode()
    {
    	Boolean bRet = false;
    	
    	if(m_OperationMode.compareToIgnoreCase("Passive")==0)
    	{
    		bRet = true;
    	}
    	
    	return bRet;
    }
    
    /**
     * Schedules a delayed service restart. Once m_bQualifiedRestartsScheduled is set, later calls
     * only log. With an application instance it cancels pending context retries and delegates to
     * its uncaught-exception handler; without one and with a null m_context it posts
     * GET_SERVICE_CONTEXT_RETRY after 5 s. Example: if two retries in a row still find no
     * application instance, the second one sets an alarm 30 s ahead instead.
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
	        		// Queued retries are removed because the application instance is now available
	        		// and its handler takes over the restart.
	        		if(m_handler.hasMessages(GET_SERVICE_CONTEXT_RETRY))
	        		{
	        			MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"QualifiedRestartServiceDelayed:Removing GET_SERVICE_CONTEXT_RETRY message. (appState!=null)");
	        			m_handler.removeMessages(GET_SERVICE_CONTEXT_RETRY);
	        		}
	        	}
	        	
		        NWDUncaughtExceptionHandler nwdExceptionHandler = appState.getNWDUncaughtExceptionHandler();

		        if(null!=nwdExceptionHandler)
		        {
		            nwdExceptionHandler.QualifiedRestartServiceDelayed(bUseServiceIntent, strRestartReason);
		            MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"QualifiedRestartServiceDelayed:Executing RestartServiceDelayed." + " m_bQualifiedRestartsScheduled:" + m_bQualifiedRestartsScheduled);
		            
		            // Marked only after a successful hand-off; a null exception handler leaves it
		            // clear so a later call can try again.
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
	        	
	        	// obtainMessage comes before removeMessages, which only clears messages already
	        	// queued, so the new one survives and exactly one retry is pending afterwards.
	        	Message msg = m_handler.obtainMessage(GET_SERVICE_CONTEXT_RETRY);
	        	msg.obj = "GET_SERVICE_CONTEXT_RETRY";
	        	
	        	if(m_handler.hasMessages(GET_SERVICE_CONTEXT_RETRY))
	    		{
	    			MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"QualifiedRestartServiceDelayed:Removing GET_SERVICE_CONTEXT_RETRY message");
	    			m_handler.removeMessages(GET_SERVICE_CONTEXT_RETRY);
	    		}
	    		
	    		MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"QualifiedRestartServiceDelayed:Posting GET_SERVICE_CONTEXT_RETRY message with 5 Seconds Delay");
	        	// The retry lands in MessageHandler's GET_SERVICE_CONTEXT_RETRY branch, which
	        	// counts attempts against the limit of 2.
	        	m_handler.sendMessageDelayed(msg, 5000);
	        }
	        else
	        {
	        	// The remaining case, no application instance but a non-null m_context, is only
	        	// logged and no restart is scheduled.
	        	MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"QualifiedRestartServiceDelayed:Skipping RestartServiceDelayed as m_context.getApplicationContext() returns null." + "No handling provided.");
	        }
    	}
    }

    /**
     * Saves the current RxTxData baselines, but not the Bss pair, under keys that include
     * m_ConnectivityEngineTypeDesc. It runs when a "persist_initial_byte_count" intent names this
     * engine's tech type; StartConnectionStatusPolling reads the keys back only when
     * ShouldResumePolling agrees. apply() writes asynchronously, and m_context must be non-null
     * here.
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
	 * Restarts Bss accounting from the latest counter values. The new baseline lives only in
	 * memory; the saved Bss keys are written only by StartConnectionStatusPolling.
	 */
	void resetBssByteCount() {
		MNDLog.d(LOGTG, "[NWD-5150] resetBssByteCount()");
		m_lInitialBssRXByteCount = m_lCurrentRXByteCount;
		m_lInitialBssTXByteCount = m_lCurrentTXByteCount;
	}
    // Different types of RX/TX byte counters
    public static enum BYTE_COUNTER
    {
        RX,
        TX
    }

    /**
	 * Entry point for polling RX and TX byte counters
	 */
	void PollRxTxBytes(RXTX_POLLING_TRIGGERED_VIA pollingTrigger)
	{
		// Steps in order: gate on started and not stopped, app usage poll, one counter snapshot,
		// totals and type counters copied to shared preferences and broadcast, the raw-count hook,
		// baseline accumulations, delta accumulation into the persist buckets, throughput samples,
		// then the previous-count update and the remaining hooks. The previous counts and poll
		// time must be advanced only after UpdateByteCount and the sample computation, which both
		// read the old values.
		MNDLog.v(LOGTG, "PollRxTxBytes(): ENTER pollingTrigger:" +  pollingTrigger.name()
				+ ", m_bConnectionStatsStarted: " + m_bConnectionStatsStarted
				+ ", m_bStopped: " + m_bStopped
				);
		if( m_bConnectionStatsStarted == false || m_bStopped == true )
		{
			//POLLING RX/TX bytes was triggered before we were even connected, or after stopping,
			// simply return from this method.
			MNDLog.v(LOGTG,"PollRxTxBytes(): ConnectionStatus not started - m_bStopped = "+ m_bStopped + ", m_bConnectionStatsStarted = " +m_bConnectionStatsStarted);
			return;
		}
		if( m_service == null)
		{
			MNDLog.v(LOGTG, "PollRxTxBytes(): EXIT [0] pollingTrigger:" +  pollingTrigger.name()
					+ ",m_bConnectionStatsStarted:" + m_bConnectionStatsStarted
					+ ",m_bStopped:" + m_bStopped);
			MNDLog.e(LOGTG, "PollRxTxBytes(): EXIT m_service == null");
            return;
		}
        String sourceid = "";

        // STOPPING_STATS only changes the source label to "disconnected"; the counters are read
        // and processed exactly as in any other poll.
        boolean bFinalPoll = false; //The final poll (connectivity is going away).
		if( RXTX_POLLING_TRIGGERED_VIA.STOPPING_STATS == pollingTrigger )
		{
            //We've been stopped, this is the final poll prior to disconnect.
			bFinalPoll = true;
		}

        m_service.PollDataUsageForApps();

        switch( m_ConnectivityEngineType )
        {
            case ConnectivityManager.TYPE_MOBILE:
                sourceid = "TYPE_MOBILE, polling";
                if( bFinalPoll )
                {
                    sourceid = "TYPE_MOBILE, disconnected";
                }

                break;
            case ConnectivityManager.TYPE_WIFI:
                sourceid = "TYPE_WIFI, polling";
                if( bFinalPoll )
                {
                    sourceid = "TYPE_WIFI, disconnected";
                }

                break;
			case ConnectivityManager.TYPE_WIMAX:
                sourceid = "TYPE_WIMAX, polling";
				if( bFinalPoll )
				{
                    sourceid = "TYPE_WIMAX, disconnected";
				}

				break;
            default:
                break;
        }
        long lCurrentTime_ms = System.currentTimeMillis();
        // Elapsed time runs from the previous poll or, on the first poll, from the connection
        // start. If both are 0, the subtraction returns the current time itself, which the next
        // check turns into 0.
        long lTimeElapsed_ms = (lCurrentTime_ms) - ((m_TimeOfLastRxTxPoll_ms > 0) ? m_TimeOfLastRxTxPoll_ms : m_ConnectionStartTime_ms);
        if( lTimeElapsed_ms == lCurrentTime_ms ) //This is if m_ConnectionStartTime_ms is not initialized
        {
            // With zero elapsed time, or a negative one after a wall-clock change,
            // dTimeElapsed_sec stays 0 below, so no throughput sample is computed and the data
            // sets receive 0.0 entries.
            lTimeElapsed_ms = 0; //set to 0 so we don't get a huge value
        }

        // One capture feeds every getCached call below, so totals and the mobile or WiFi counts
        // come from the same snapshot; the WiMAX getters are separate calls.
        m_service.m_NetworkStatistics.captureNetworkMeasurements();
        NetworkStatistics.RESULT_CODE result1 =  NetworkStatistics.RESULT_CODE.OK;
        NetworkStatistics.RESULT_CODE result2 =  NetworkStatistics.RESULT_CODE.OK;

        long TotalRXBytes = m_service.m_NetworkStatistics.getCachedTotalRxBytes();
        long TotalTXBytes = m_service.m_NetworkStatistics.getCachedTotalTxBytes();

        com.dallenia.analytics.Data.RxTxData totalforsharedpref = new com.dallenia.analytics.Data.RxTxData();
        // Type 8 labels the all-interface totals; StartConnectionStatusPolling writes the same
        // totals tagged with ConnectivityManager.TYPE_DUMMY.
        totalforsharedpref.nType = 8; //total (all interfaces) byte counts
        totalforsharedpref.RxBytes = TotalRXBytes;
        totalforsharedpref.TxBytes = TotalTXBytes;

        NetworkStatisticsHTCEVO4G.SetTotalRxTxToSharedPreference(totalforsharedpref, m_context, sourceid);

        switch( m_ConnectivityEngineType )
        {
            // Only mobile counts are also written to shared preferences here; WiFi and WiMAX are
            // only read. For any other engine type the current counts keep their previous values.
            case ConnectivityManager.TYPE_MOBILE:
					//Obtain current RX And TX byte counts
					m_lCurrentRXByteCount = m_service.m_NetworkStatistics.getCachedMobileRxBytes();
					m_lCurrentTXByteCount = m_service.m_NetworkStatistics.getCachedMobileTxBytes();

                com.dallenia.analytics.Data.RxTxData forsharedpref = new com.dallenia.analytics.Data.RxTxData();
                forsharedpref.nType = ConnectivityManager.TYPE_MOBILE;
                forsharedpref.RxBytes = m_lCurrentRXByteCount;
                forsharedpref.TxBytes = m_lCurrentTXByteCount;

                NetworkStatisticsHTCEVO4G.SetMobileRxTxToSharedPreference(forsharedpref, m_context, sourceid);

                break;
            case ConnectivityManager.TYPE_WIFI:
				//Obtain Current RX and TX byte counts
					m_lCurrentRXByteCount = m_service.m_NetworkStatistics.getCachedWifiRxBytes();
					m_lCurrentTXByteCount = m_service.m_NetworkStatistics.getCachedWifiTxBytes();

                break;
			case ConnectivityManager.TYPE_WIMAX:
					m_lCurrentRXByteCount = m_service.m_NetworkStatistics.GetRxBytesWimax();
					m_lCurrentTXByteCount = m_service.m_NetworkStatistics.GetTxBytesWimax();
				break;

            default:
                break;
        }

        if( m_context != null )
        {
            Intent i = new Intent();

            // Broadcasts the raw counters on the package-scoped RXTX_POLLING action whenever a
            // context exists; the extras hold absolute counter values, not deltas.
            i.setAction( SMSIMNDApplication.getContext().getPackageName() + ".RXTX_POLLING");
            i.putExtra("rx_bytes", m_lCurrentRXByteCount);
            i.putExtra("tx_bytes", m_lCurrentTXByteCount);
            i.putExtra("techtype", m_ConnectivityEngineType);


            UtilityFuncs.SendBroadcast( m_service, i );

        }

			// The subclass receives the raw counts before any wrap handling or baseline
			// arithmetic.
			RxTxBytesPolled2(m_lCurrentRXByteCount, m_lCurrentTXByteCount);

            //Computed accumulated RX and TX byte counts
            long lAccumulatedRxTxDataRXBytes = m_lCurrentRXByteCount - m_lInitialRxTxDataRXByteCount;
            // Accumulations are plain differences from the baselines with no wrap handling, so a
            // counter that wrapped or reset below its baseline gives a negative value. The
            // RxTxData pair goes to DataRateStateManager at the end; the Bss pair is only logged.
            long lAccumulatedRxTxDataTXBytes = m_lCurrentTXByteCount - m_lInitialRxTxDataTXByteCount;

            long lAccumulatedBssRXBytes = m_lCurrentRXByteCount - m_lInitialBssRXByteCount;
            long lAccumulatedBssTXBytes = m_lCurrentTXByteCount - m_lInitialBssTXByteCount;

			MNDLog.v(LOGTG,"[NWD-5150] PollRxTxBytes(): m_lCurrentRXByteCount = " + m_lCurrentRXByteCount);
			MNDLog.v(LOGTG,"[NWD-5150] PollRxTxBytes(): m_lCurrentTXByteCount = " + m_lCurrentTXByteCount);

			MNDLog.v(LOGTG,"[NWD-5150] PollRxTxBytes(): m_lInitialRxTxDataRXByteCount = " + m_lInitialRxTxDataRXByteCount);
			MNDLog.v(LOGTG,"[NWD-5150] PollRxTxBytes(): m_lInitialRxTxDataTXByteCount = " + m_lInitialRxTxDataTXByteCount);

			MNDLog.v(LOGTG,"[NWD-5150] PollRxTxBytes(): m_lInitialBssRXByteCount = " + m_lInitialBssRXByteCount);
			MNDLog.v(LOGTG,"[NWD-5150] PollRxTxBytes(): m_lInitialBssTXByteCount = " + m_lInitialBssTXByteCount);

            MNDLog.v(LOGTG,"[NWD-5150] PollRxTxBytes(): Accumulated RxTx Bytes = " + lAccumulatedRxTxDataRXBytes +"/"+lAccumulatedRxTxDataTXBytes);
            MNDLog.v(LOGTG,"[NWD-5150] PollRxTxBytes(): Accumulated BSS Bytes = " + lAccumulatedBssRXBytes +"/"+ lAccumulatedBssTXBytes);

            MNDLog.v(LOGTG,"MND_ANALYTICS, PollRxTxBytes(): lTimeElapsed_ms = "+lTimeElapsed_ms);

            // Whole seconds, truncated: 59,999 ms counts as 59 s, and a gap under 1 s counts as 0,
            // which matters for the peak-rate and reset tests in UpdateByteCount.
            long lSecondsSinceLastRxTxPoll = lTimeElapsed_ms / 1000;
            long lSecondsSinceConnectionStart = (System.currentTimeMillis() - m_ConnectionStartTime_ms) / 1000;

            // The toast fires only when the measured gap in whole seconds differs from the
            // configured timer and does not exceed the time since connection start. Example: timer
            // 60, gap 61 s, connection 300 s old gives a toast.
            if( lSecondsSinceLastRxTxPoll != m_nRxTxPollingTimer )
            {
                if(lSecondsSinceLastRxTxPoll<=lSecondsSinceConnectionStart)
                {
                    m_service.ToastMessage(
                            m_ConnectivityEngineTypeDesc + " PollRxTxBytes: Seconds since last RxTxPoll = " +
                                    lSecondsSinceLastRxTxPoll,
                            MNDProxy.ToastMessageLevel.PRIORITY_DEBUG
                    );
                }
            }

            //===============================================================================
            // Accumulate the RX/TX byte deltas into the persist buckets, handling
            // byte-count roll-over and reset conditions.
            UpdateByteCount( BYTE_COUNTER.RX, lSecondsSinceLastRxTxPoll );
            // RX then TX deltas go into the persist buckets. Each call may also raise the measured
            // peak, or zero one previous count after a reset, which the delta computation below
            // then sees.
            UpdateByteCount( BYTE_COUNTER.TX, lSecondsSinceLastRxTxPoll );

			/***************************************************************************************
			 *  Periodically persist total accumulated TX/RX bytes...
			 **************************************************************************************/
            persistDataUsagePeriodically();

            //===============================================================================

            double dUplinkTP_bps = 0;
            // Units are bytes per second, as the divisions below show.
            double dDownlinkTP_bps = 0;
            long   lTXDeltaBytes = 0;
            long   lRXDeltaBytes = 0;
            double dTimeElapsed_sec = 0;

			/***************************************************************************************
			 *  Compute the uplink/downlink Throughput [in bytes/sec] obtained during the most recent
			 *  byte-count sample, and accumulate the computed samples into the corresponding
			 *  data-sets so that a representative sample can be periodically computed
			 **************************************************************************************/
            if( lTimeElapsed_ms > 0 )
            {
                // Example: 65,000 ms gives 65.0 s; 1,300,000 RX bytes since the last poll then
                // give a downlink sample of 20,000 bytes/s.
                dTimeElapsed_sec = (double) lTimeElapsed_ms / 1000;
            }

            MNDLog.v(LOGTG,"MND_ANALYTICS, PollRxTxBytes(), dTimeElapsed_sec,"+String.valueOf(dTimeElapsed_sec));

            lTXDeltaBytes = (m_lCurrentTXByteCount - m_lPreviousTXByteCount);
            // Deltas use the previous counts as UpdateByteCount left them, so a detected reset
            // makes the delta equal to the current count. A negative delta, such as after a wrap,
            // yields no sample and a 0.0 entry.
            lRXDeltaBytes = (m_lCurrentRXByteCount - m_lPreviousRXByteCount);

			if( ( dTimeElapsed_sec > 0 ) && ( lTXDeltaBytes >= 0 ) )
			{
				//Compute the uplink datarate achieved between the most recent byte-count polling
				// event, versus the previous polling event:
				// data-rate [in bytes/sec] := "bytes-transmitted" / "time"
				// where:
				// "bytes-transmitted" is the number of TX bytes transmitted since the previous poll,
				// "time" is the number of seconds that have elapsed since previous poll event
				dUplinkTP_bps = (double)lTXDeltaBytes / dTimeElapsed_sec;//Bytes/sec
				++m_nTxThroughputSampleCount;
			}

            if( ( dTimeElapsed_sec > 0 ) && ( lRXDeltaBytes >= 0 ) )
            {
                //Compute the downlink datarate achieved between the most recent byte-count polling
                // event, versus the previous polling event:
                // data-rate [in bytes/sec] := "bytes-received" / "time"
                // where:
                // "bytes-received" is the number of RX bytes received since the previous poll,
                // "time" is the number of seconds that have elapsed since previous poll event
                dDownlinkTP_bps =  (double)lRXDeltaBytes / dTimeElapsed_sec;
                m_nRxThroughputSampleCount++;
            }

			// A value is appended even when no sample was computed, so each poll adds exactly one
			// entry to each set while the sample counters count only real samples.
			MNDLog.v(LOGTG,"MND_ANALYTICS, PollRxTxBytes(), adding dUplinkTP_bps datapoint to m_UplinkThroughputDataSet,"+dUplinkTP_bps);
			//Accumulate the computed uplink data-point into the m_UplinkThroughputDataSet ArrayList
			m_UplinkThroughputDataSet.add( dUplinkTP_bps );

			MNDLog.v(LOGTG,"MND_ANALYTICS, PollRxTxBytes(), adding dDownlinkTP_bps datapoint to m_DownlinkThroughputDataSet,"+dDownlinkTP_bps);
			//Accumulate the computed downlink data-point into the m_DownlinkThroughputDataSet ArrayList
			m_DownlinkThroughputDataSet.add( dDownlinkTP_bps );


            // The previous-state values advance only now, because everything above depended on the
            // old ones.
            m_lPreviousRXByteCount = m_lCurrentRXByteCount;
            m_lPreviousTXByteCount = m_lCurrentTXByteCount;
            m_TimeOfLastRxTxPoll_ms = lCurrentTime_ms;

            // The subclass hooks run after the state is advanced, so they see this poll's counts
            // as both current and previous.
            RxTxBytesPolled();

            checkForThroughputSamplesEvent();

            if( m_DataRateStateManager != null )
            {
                // DataRateStateManager receives the totals since the RxTxData baseline, not this
                // poll's delta.
                m_DataRateStateManager.RxTxBytesPolled( m_ConnectivityEngineType, lAccumulatedRxTxDataRXBytes, lAccumulatedRxTxDataTXBytes );
            }
            else
            {
                MNDLog.w(LOGTG,"DataRateStateManager == null");
            }

			MNDLog.v(LOGTG, "PollRxTxBytes(): EXIT [2] pollingTrigger:" +  pollingTrigger.name()
					+ ",m_bConnectionStatsStarted:" + m_bConnectionStatsStarted
					+ ",m_bStopped:" + m_bStopped);

    }

    /**
     * Adds one counter's growth since the last poll to its persist bucket. Normal growth is added
     * in full and may update the measured peak; equal counts add nothing; a drop to a negative
     * value is reported to analytics and skipped; any other drop is first treated as a wrap at
     * m_RolloverPoint and, if that sum reaches the highest expected rate times the gap, as a reset
     * that counts only the current value.
     */
    private void UpdateByteCount( BYTE_COUNTER type, long lSecondsSinceLastRxTxPoll ){
        long lAccumulation = 0;

        // The expected maximum is fetched even when the normal path does not need it, and the
        // lookup may copy a stored peak into the measured fields.
        long lMaxRecordedDataRate = GetMaxExpectedDataRate(type);

        long BytesFromLastPoll = 0;
        long CurrentBytes = 0;

        if( type == BYTE_COUNTER.RX ){
            BytesFromLastPoll = m_lPreviousRXByteCount;
            CurrentBytes      = m_lCurrentRXByteCount;
        }
        else{
            BytesFromLastPoll = m_lPreviousTXByteCount;
            CurrentBytes      = m_lCurrentTXByteCount;
        }

        //Check for typical case: current-count > previous-count:
        if( CurrentBytes > BytesFromLastPoll )    // Usually the case
        {
            lAccumulation = (CurrentBytes - BytesFromLastPoll);  //delta = bytes read now - bytes read at previous poll

            // A zero-second gap skips the peak-rate check, which keeps
            // CheckandUpdateMaxRecordedDataRate from dividing by zero.
            if( lAccumulation > 0 && lSecondsSinceLastRxTxPoll > 0 ){
                CheckandUpdateMaxRecordedDataRate( type, CurrentBytes, BytesFromLastPoll, lSecondsSinceLastRxTxPoll );
            }

            MNDLog.d(LOGTG,"MND_ANALYTICS, UpdateByteCount(), Handling expected case: Currently read byte-count ("+CurrentBytes+") > last read byte-count ("+ BytesFromLastPoll +"); aggregating delta := "+lAccumulation+" into accumulation...");

        }

		/***************************************************************************************
		 *  Verify whether byte-count roll-over or reset has occurred...
		 **************************************************************************************/
        else if( CurrentBytes < BytesFromLastPoll )
        {
            //============================================================================
            //UNEXPECTED BYTE COUNT:  current byte-count is LESS THAN previous byte-count
            // Need to navigate the special case which occurs when the value read for the
            // current byte-count is lower than the previously read value, as might occur
            // when the max achievable byte-count values are reached

            MNDLog.w(LOGTG,"MND_ANALYTICS, UpdateByteCount(), Handling UNEXPECTED case: Currently read byte-count ("+CurrentBytes+") < last read byte-count ("+ BytesFromLastPoll +"): datapoint requires special-handling...");

            if ( CurrentBytes < 0)
            {
                MNDLog.e(LOGTG,"MND_ANALYTICS, UpdateByteCount(), Handling UNEXPECTED case: Currently read byte-count ("+CurrentBytes+") is negative! Skipping this datapoint since this would result in decrementing the aggregate...");

                String strDatarateType = type == BYTE_COUNTER.RX ? "RxRate" : "TxRate";
                // lAccumulation is still 0 on this path, so the reported rate is 0 whatever the
                // gap.
                long lRate = lSecondsSinceLastRxTxPoll > 0 ? lAccumulation/lSecondsSinceLastRxTxPoll : 0;
                sendDataRateToFabric(strDatarateType, lRate, CurrentBytes, BytesFromLastPoll, lSecondsSinceLastRxTxPoll);
                // Returning here leaves the bucket and the previous count unchanged for this
                // counter.
                return;
            }

            MNDLog.d(LOGTG,"MND_ANALYTICS, UpdateByteCount(), Handling UNEXPECTED case: Currently read byte-count ("+CurrentBytes+") < last read byte-count ("+ BytesFromLastPoll +"): Encountered possible byte-count roll-over, or reset, condition! BytesFromLastPoll ("+BytesFromLastPoll+") is close to m_RolloverPoint ("+ m_RolloverPoint +")...");

            //Compute byte accumulation up to the byte-count roll-over point:
            long lAccumulationUpToRollOver = (m_RolloverPoint - BytesFromLastPoll);

            MNDLog.d(LOGTG,"MND_ANALYTICS, UpdateByteCount(), Handling UNEXPECTED case: Currently read byte-count ("+CurrentBytes+") < last read byte-count ("+ BytesFromLastPoll +"): Byte-count roll-over condition: AccumulationUpToRollOver := "+lAccumulationUpToRollOver);

            //Byte-count accumulation from zero through the value of the 'current' byte-count:
            // This assumes roll-over to zero, and that the current byte-count value
            // represents the data counted after the roll-over (or reset)
            lAccumulation = (CurrentBytes + lAccumulationUpToRollOver);

            MNDLog.d(LOGTG,"MND_ANALYTICS, UpdateByteCount(), Handling UNEXPECTED case: Currently read byte-count ("+CurrentBytes+") < last read byte-count ("+ BytesFromLastPoll +"): Byte-count roll-over condition: computed data-point := "+"AccumulationUpToRollOver ("+lAccumulationUpToRollOver+") + Currently read byte-count ("+CurrentBytes+") = "+lAccumulation);

            // Debug toast for every drop handled as a wrap or reset.
            m_service.ToastMessage(m_ConnectivityEngineTypeDesc + " Roll-over, or reset, detected:  Roll-over accumulation = " + lAccumulation, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);


            /***************************************************************************************
             *  Check for byte-count RESET
             **************************************************************************************/
            long lTheoreticalMAXByteAccumulationBetweenPolls = ( lMaxRecordedDataRate * lSecondsSinceLastRxTxPoll );


            // Reset test: the wrap-based sum is compared with expected rate times gap. Example:
            // 1,500,000 bytes/s over 60 s allows 90,000,000 bytes; previous 5,000,000 and current
            // 2,000 give about 4.29 billion through the wrap, so it is taken as a reset and only
            // the 2,000 current bytes count. A zero gap makes the limit 0, so any drop is a reset
            // then.
            if( lAccumulation >= lTheoreticalMAXByteAccumulationBetweenPolls )
            {
                m_service.ToastMessage(m_ConnectivityEngineTypeDesc + " Reset detected", MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);

                MNDLog.d(LOGTG,"MND_ANALYTICS, UpdateByteCount() Handling UNEXPECTED case: Currently read byte-count ("+ CurrentBytes +") < last read byte-count ("+ BytesFromLastPoll+"): Byte-count roll-over condition: Possible byte-count reset detected: delta ("+lAccumulation+") >= lTheoreticalMAXByteAccumulationBetweenPolls ("+lTheoreticalMAXByteAccumulationBetweenPolls+")");
                // For a reset, only the bytes counted since the reset, that is the current value,
                // are added.
                lAccumulation = CurrentBytes;

                if( type == BYTE_COUNTER.RX )
                {
                    // Zeroing the previous count makes this poll's throughput delta in
                    // PollRxTxBytes equal to the current count as well.
                    m_lPreviousRXByteCount = 0;
                }else{
                    m_lPreviousTXByteCount = 0;
                }

                MNDLog.d(LOGTG,"MND_ANALYTICS, UpdateByteCount() Handling UNEXPECTED case: Currently read byte-count ("+ CurrentBytes +") < last read byte-count ("+ BytesFromLastPoll+"): Byte-count roll-over condition: Possible byte-count reset detected: "+"delta ("+lAccumulation+") will be added to current aggregate value ; this will likely cause the aggregate to rollover as well");
            }
        }//end of 'unexpected' else() handling

        //Add most recently computed accumulated datum to the cumulative total values
        if( type == BYTE_COUNTER.RX ){
            // On the normal path this is the delta; after a wrap the wrap-adjusted amount; after a
            // reset the current count; with equal counts 0.
            m_RXBytesIntoPersistBucket += lAccumulation;
        }
        else{
            m_TXBytesIntoPersistBucket += lAccumulation;
        }

    }
    
    /** Calculates the highest recorded data rate for the given connectivity engine type, given
     * the counter type.
     * @param type - The counter type 
     * @return the value of the max expected data rate for that counter type
     */
    private long GetMaxExpectedDataRate(BYTE_COUNTER type)
    {
        MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "MND_ANALYTICS, Enter GetMaxExpectedDataRate() " +  type);
        // Lookup order: measured value in memory, then the stored "MaxRecordedRXDataRate_<desc>"
        // or TX key, then the real-world default. A stored value is cached in the measured field;
        // the default is not, so later calls read preferences again until a real peak is recorded.
        long lReturn = 0;
        // Check if we already have a value
        if ((type == BYTE_COUNTER.RX) && (m_MeasuredMaxRXDataRate > 0))
        {
            MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "MND_ANALYTICS, GetMaxExpectedDataRate() returning m_MeasuredMaxRXDataRate : " + m_MeasuredMaxRXDataRate);
            lReturn =  m_MeasuredMaxRXDataRate;
        }
        else if ((type != BYTE_COUNTER.RX) && (m_MeasuredMaxTXDataRate > 0))
        {
            MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "MND_ANALYTICS, GetMaxExpectedDataRate() returning m_MeasuredMaxTXDataRate : " + m_MeasuredMaxTXDataRate);
            lReturn =  m_MeasuredMaxTXDataRate;
        }
        else
        {
            // No values in memory, try and find some in the shared preferences
            String strKey = "MaxRecorded" + (type == BYTE_COUNTER.RX ? "RX":"TX") + "DataRate_" + m_ConnectivityEngineTypeDesc;
            
            // MODE_MULTI_PROCESS matches the writer in CheckandUpdateMaxRecordedDataRate, unlike
            // the MODE_PRIVATE access used for polling state.
            SharedPreferences p = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
            // 0 is the "not stored" default, so a stored peak of 0 counts as none.
            lReturn = p.getLong(strKey, 0);
            if (lReturn == 0)
            {
                // Still no value, fall back to the real-world default
                if (type == BYTE_COUNTER.RX)
                    lReturn = m_RealWorldMax_RX_DataRate;
                else
                    lReturn = m_RealWorldMax_TX_DataRate;
                
                MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "MND_ANALYTICS, GetMaxExpectedDataRate() returning default data rate: " + lReturn);
            }
            else
            {
                MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "MND_ANALYTICS, GetMaxExpectedDataRate() returning stored value : " + lReturn);
                // We found the value in the shared preferences, save it our local value
                if (type == BYTE_COUNTER.RX)
                    m_MeasuredMaxRXDataRate = lReturn;
                else
                    m_MeasuredMaxTXDataRate = lReturn;
            }
        }
        return lReturn;
    }
    
    /**
     * Sends analytics datapoints to fabric to report data rates.
     * 
     * @param rateLabel - label used for the data-rate attribute
     * @param rate      - measured datarate
     * @param bytes     - current byte count of the measurement
     * @param lastBytes - last measurement size of bytes
     * @param duration  - duration of measurement
     */
    private void sendDataRateToFabric(final String rateLabel, final long rate, final long bytes, 
                                      final long lastBytes, final long duration)
    {
        // Device build properties for the analytics event; the security patch is only read from
        // API 23 (M) on and falls back to "UNKNOWN" when absent or empty.
        String sMake = Build.MANUFACTURER;
        String sModel = Build.MODEL;
        String sRelease = Build.VERSION.RELEASE;
        String sSDKVersion = Integer.toString(Build.VERSION.SDK_INT);
        String sIncremental = Build.VERSION.INCREMENTAL;
        String sSecurityPatch = "UNKNOWN";

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            sSecurityPatch = Build.VERSION.SECURITY_PATCH;
            if ( TextUtils.isEmpty(sSecurityPatch) )
                sSecurityPatch = "UNKNOWN";
        }

        // A "LargeDataRate" custom event sent through Answers: the build fields, the rate under
        // the caller's label, both byte counts as strings and the duration in seconds.
        CustomEvent event = new CustomEvent("LargeDataRate");
        event.putCustomAttribute("make", sMake);
        event.putCustomAttribute("model", sModel);
        event.putCustomAttribute("sdkVersion", sSDKVersion);
        event.putCustomAttribute("release", sRelease);
        event.putCustomAttribute("incremental", sIncremental);
        event.putCustomAttribute("security", sSecurityPatch);
        event.putCustomAttribute(rateLabel, Long.valueOf(rate));
        event.putCustomAttribute("bytes", Long.toString(bytes));
        event.putCustomAttribute("lastBytes", Long.toString(lastBytes));
        event.putCustomAttribute("duration", Long.valueOf(duration));
        MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "sendDataRateToFabric("+event.toString()+")");
        Answers.getInstance().logCustom(event);
    }

    /**
     * Algorithm to determine if the current data rate is highest so far and if so, record it
     * Check if the passed in data rate is higher than the current max measured rate.  If it is, then save it.
     * We save it locally as well as in the shared preferences
     * @param type
     * @param lData
     * @param lLastData
     * @param lDuration
     */
    private void CheckandUpdateMaxRecordedDataRate(final BYTE_COUNTER type, final long lData, 
            final long lLastData, final long lDuration)
    {
        // Integer bytes per second over whole seconds; the only caller ensures a positive delta
        // and duration. Example: 60,000,000 bytes over 10 s is 6,000,000 bytes/s, which replaces a
        // measured RX peak of 5,000,000 when it does not exceed the theoretical maximum.
        final long lRate = (lData - lLastData) / lDuration;
        MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "MND_ANALYTICS, Enter CheckAndUpdateMaxRecordedDataRate() "  + type + " " + lRate);
        if (type == BYTE_COUNTER.RX)
        {
            if (lRate > m_MeasuredMaxRXDataRate)
            {
                if (lRate > m_TheoreticalMax_RX_DataRate)
                {
                    // An implausible rate is reported but leaves the measured peak unchanged;
                    // execution still continues to the save below, which writes the unchanged
                    // value again.
                    MNDLog.w("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "MND_ANALYTICS, CheckAndUpdateMaxRecordedDataRate() - Problem: in_rate is greater than what is theoretically possible.  No change to measured rate");
                    sendDataRateToFabric("RxRate",lRate,lData,lLastData,lDuration);
                }
                else
                {
                    m_MeasuredMaxRXDataRate = lRate;
                }
            }
            else
            {
                MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "MND_ANALYTICS, Exit CheckAndUpdateMaxRecordedDataRate() - No Change");
                return;
            }
        }
        else
        {
            if (lRate > m_MeasuredMaxTXDataRate)
            {
                if (lRate > m_TheoreticalMax_TX_DataRate)
                {
                    MNDLog.w("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "MND_ANALYTICS, CheckAndUpdateMaxRecordedDataRate() - Problem: in_rate is greater than what is theoretically possible.  No change to measured rate");
                    sendDataRateToFabric("TxRate",lRate,lData,lLastData,lDuration);
                }
                else
                {
                    m_MeasuredMaxTXDataRate = lRate;
                }
            }
            else
            {
                MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "MND_ANALYTICS, Exit CheckAndUpdateMaxRecordedDataRate() - No Change");
                return;
            }
        }
        
        // Save our new measured value to the shared preferences
        SharedPreferences p = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
        // commit() writes synchronously on the calling thread, unlike the apply() calls used for
        // polling state.
        SharedPreferences.Editor e = p.edit();
        String strKey = "MaxRecorded" + (type == BYTE_COUNTER.RX ? "RX":"TX") + "DataRate_" + m_ConnectivityEngineTypeDesc;
        // The stored value is the in-memory peak, which equals lRate when it was accepted.
        long lStore = (type == BYTE_COUNTER.RX ? m_MeasuredMaxRXDataRate : m_MeasuredMaxTXDataRate);
        MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "MND_ANALYTICS, CheckAndUpdateMaxRecordedDataRate(), Updating Key:" + strKey + " : " + lStore);
        e.putLong(strKey, lStore);
        e.commit();
    }

    /**
     * Sends the subclass's connection-status notification and broadcasts NOTIFY_RXTX_ACCUMULATED
     * with the bytes since the previous report, then moves the report baseline to the current
     * counts. Example: baseline 10,000 RX and current 25,000 RX report 15,000, and the next report
     * starts from 25,000. The sample sets are cleared even when nothing is reported.
     */
    void _SendConnectionStatusNotification()
    {        
        if( m_bConnectionStatsStarted && (!m_bStopped) )
        {
            m_service.CacheDataUsageForApps();

            SendConnectionStatusNotification();

            // A zero report baseline means no report yet, so the first report measures from the
            // RxTxData baseline of the current connection.
            if(m_lLastReportedAppUsageRX==0) {
                m_lLastReportedAppUsageRX = m_lInitialRxTxDataRXByteCount;
                m_lLastReportedAppUsageTX = m_lInitialRxTxDataTXByteCount;
            }
            
            Intent mIntent;
            mIntent = new Intent();
            mIntent.setAction(SMSIMNDApplication.getContext().getPackageName() + ".NOTIFY_RXTX_ACCUMULATED");
            mIntent.putExtra("rx_bytes", m_lCurrentRXByteCount - m_lLastReportedAppUsageRX);
            mIntent.putExtra("tx_bytes", m_lCurrentTXByteCount - m_lLastReportedAppUsageTX);
            mIntent.putExtra("techtype", m_ConnectivityEngineType);            
            UtilityFuncs.SendBroadcast(m_service, mIntent);                
            
            /* since the delta size will be measured from the last reported size */            
            m_lLastReportedAppUsageRX = m_lCurrentRXByteCount;
            m_lLastReportedAppUsageTX = m_lCurrentTXByteCount;            
        }
        MNDLog.d(LOGTG, "[NWD_2187][SendConnectionStatusNotification] Clearing LinkSpeedDataSet ... Size = " + m_LinkSpeedDataSet.size());
        m_LinkSpeedDataSet.clear();
        m_UplinkThroughputDataSet.clear();
        m_DownlinkThroughputDataSet.clear();
    }

    /**
     * Queues an event for the event engine wrapper on the handler. The subclass hook
     * HandlePostSendEvent runs first, and a "state" value of "IGNORE" by then drops the event.
     * Delivery is asynchronous, and the handler spaces deliveries by at least 50 ms.
     */
    public void SendEvent(CSEvent msg) 
    {
        if( !m_bStopped )
        {
            /* perform additional inspection or processing*/
            HandlePostSendEvent(msg);
            
            /* this could be necessary if coming from async context */ 
            if( msg.GetString("state").contentEquals("IGNORE") )
                MNDLog.w("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[MND_7507][SendEvent] Ignoring current event!");
            else
            {
                // powernotify only gets an extra log line; it is queued like any other event.
                if (msg.GetCommand().equalsIgnoreCase("powernotify"))
                {
                    MNDLog.w("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD_3511][SendEvent] executing sendMessage for powernotify");
                }
                
                Message hmsg = m_handler.obtainMessage(SEND_EVENT);
                hmsg.obj = msg;
                
                boolean bSendStatus;
                // sendMessage returns false when the handler's Looper is exiting; the event is
                // then lost and only logged.
                bSendStatus = m_handler.sendMessage(hmsg);
                
                if( !bSendStatus )
                {
                    MNDLog.w("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD_3511][SendEvent] sendMessage fails");
                }
                
            }
        }
    }

    /**
     * Same filtering as SendEvent plus the caller's delay in milliseconds; the 50 ms spacing is
     * applied on top when the message is handled.
     */
    public void SendEventDelayed(CSEvent msg, int nDelay) 
    {
        if( !m_bStopped )
        {
            /* perform additional inspection or processing*/
            HandlePostSendEvent(msg);
             
            /* this could be necessary if coming from async context */
            if( msg.GetString("state").contentEquals("IGNORE") )
                MNDLog.w("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[MND_7507][SendEvent] Ignoring current event!");
            else
            {
                Message hmsg = m_handler.obtainMessage(SEND_EVENT);
                hmsg.obj = msg;
                m_handler.sendMessageDelayed(hmsg, nDelay);
            }
        }
    }

    /**
     * Returns the first non-loopback IPv4 address of an interface whose name m_InterfaceName
     * contains, or an empty string. A NullPointerException while enumerating is retried up to five
     * attempts, with four 200 ms sleeps on the calling thread; a SocketException or the fifth
     * failure gives up.
     */
    public String getLocalIpAddress() {
        String ipaddress;
        boolean bDoneLoop = true;
        int iLoop = 0;

        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "getLocalIpAddress ENTER ");
        // only a failure while listing the interfaces is retried
        while (bDoneLoop == true) {
            iLoop++;
            try {
                Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                bDoneLoop = false;

                if (en != null) {
                    while (en.hasMoreElements() ) {
                        NetworkInterface intf = en.nextElement();
                        // The test is m_InterfaceName containing the interface's name, not
                        // equality: with m_InterfaceName "rmnet_data0" an interface named
                        // "rmnet_data0" matches, and so would one named "rmnet".
                        if (m_InterfaceName.contains(intf.getName())) {
                            Enumeration<InetAddress> enumIpAddr = intf
                                    .getInetAddresses();
                            while (enumIpAddr.hasMoreElements()) {
                                InetAddress inetAddress = enumIpAddr
                                        .nextElement();

                                // IPv6 and loopback addresses are skipped; the first IPv4 address
                                // found is returned at once.
                                if (inetAddress.isLoopbackAddress() == false && inetAddress instanceof Inet4Address) {
                                    ipaddress = inetAddress.getHostAddress().toString();
                                    if (ipaddress != null) {
                                        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "getLocalIpAddress EXIT (0) :- ipaddress = " + ipaddress);
                                    } else {
                                        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "getLocalIpAddress EXIT (0):- ipaddress = NULL");
                                    }
                                    return ipaddress;
                                }
                            }
                        }
                    }
                } else {
                    MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "NetworkInterface.getNetworkInterfaces() == NULL");
                }
            } catch (NullPointerException e) {
                MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, e.toString());
                e.printStackTrace();
                if (iLoop < 5) {
                    try {
                       MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Retry after sleep 200ms!!");
                        Thread.sleep(200);
                    } catch (InterruptedException e1) {
                       MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "sleep is interrupted!!");
                    }
                } else {
                    bDoneLoop = false;
                }

            } catch (SocketException ex) {
                MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, MNDLog.GetExceptionMessage(ex));
                bDoneLoop = false;
            }
        }

        ipaddress = "";
        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "getLocalIpAddress EXIT (1):- ipaddress == NULL");
        return ipaddress;
    }
    
    /**
     * Starts the external IP lookup on the thread pool only when policy enables it and no lookup
     * is already running; the result arrives later as an "extipaddr" KPI from onPostExecute.
     */
    public void fetchExternalIpAddr() {
    	if ((m_policySettingsEngine == null) || !m_policySettingsEngine.m_bExternalIpEnabled) {
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] fetchExternalIpAddr: DISABLED");
            return;
    	}
        
        if (m_ExternalIpAddrTask != null) {
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] fetchExternalIpAddr: Already running");
            return;
        }
        
        m_ExternalIpAddrTask = new GetExternalIpAddrTask();
        m_ExternalIpAddrTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    public void cancelExternalIpAddrTask() {
        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] cancelExternalIpAddrTask");
        if (m_ExternalIpAddrTask != null) {
            // cancel(true) interrupts the worker; onCancelled clears the reference afterwards, and
            // fetchExternalIpAddr will not start another lookup before that.
            m_ExternalIpAddrTask.cancel(true);
        }
        else {
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] ExternalIpAddrTask already canceled");
        }
    }

    /**
     * Reports "UP" when any interface whose name contains ifName has a non-loopback address,
     * otherwise "DOWN". The containment runs opposite to getLocalIpAddress, so ifName "wlan" marks
     * "wlan0" as UP. Enumeration failures are retried as in getLocalIpAddress, and being
     * synchronized it cannot run alongside HasRoute on the same engine.
     */
    public synchronized String GetInterfaceStatus(String ifName) {
        // Given a interface name, see if we can return a status for it.
        // Right now we'll just check for UP, DOWN
        String ContextStatus = "valid";
        if ( m_context == null )
            ContextStatus = "null";
        
        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "GetInterfaceStatus ENTER :- Searching for Interface name: " + ifName + " m_context:" + ContextStatus);
        
        String sReturn = "DOWN";
        
        boolean bContinue = true;
        int iLoop = 0;
        while (bContinue ) {

            iLoop++;
            try {
                Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                bContinue = false;

                if (en != null) {
                    while (en.hasMoreElements() ) {
                        NetworkInterface intf = en.nextElement();
                        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "GetInterfaceStatus - Found Interface: " + intf.getName());
                        
                        Enumeration<InetAddress> enumIPAddr = intf
                                .getInetAddresses();
                        
                        while (enumIPAddr.hasMoreElements()) {
                            InetAddress iNetAddress = enumIPAddr
                                    .nextElement();

                            if (iNetAddress.isLoopbackAddress() == false) {
                                String sInterfaceName = intf.getName();

                                if (sInterfaceName.contains(ifName))
                                    sReturn = "UP";
                            }
                        }
                    }
                } else {
                    MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "NetworkInterface.getNetworkInterfaces() == NULL");
                }

            } catch (NullPointerException e) {
                MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "GetInterfaceStatus Exception: " + e.toString());

                if (iLoop < 5) {
                    try {
                        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Retry after sleep 200ms!!");
                        Thread.sleep(200);
                    } catch (InterruptedException e1) {
                        MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "sleep is interrupted!!");
                    }
                } else {
                    bContinue = false;
                }
            } catch (SocketException ex) {
                MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "GetInterfaceStatus Exception: " + ex.toString());
                bContinue = false;
            }
        }
        
        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "GetInterfaceStatus EXIT :- sReturn is  = " + sReturn);
        return sReturn; 
    }

    /**
     * Checks the kernel route table for ifName through HasRouteTask and blocks the caller for up
     * to 8 s waiting for the answer. An interrupt or execution failure returns false; a timeout
     * cancels the task, returns true and asks for a qualified service restart.
     */
    public synchronized Boolean HasRoute(String ifName) {
        String ContextStatus = "valid";
        if (m_context == null) {
            ContextStatus = "null";
        }

        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "HasRoute ENTER :- Interface name is  = " + ifName + " m_context:" + ContextStatus);
        Boolean bReturn = false;
        HasRouteTask task = new HasRouteTask();
        try {
            // execute() uses AsyncTask's shared serial executor, so this lookup can wait behind
            // other serially executed tasks, and that wait counts against the 8,000 ms.
            bReturn = task.execute(new String[] { ifName }).get(8000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "HasRoute Interrupted Exception: " + MNDLog.GetExceptionMessage(e));
            if(!task.cancel(true)) {
                // Task has already completed
            }
        } catch (ExecutionException e) {
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "HasRoute Execution Exception: " + MNDLog.GetExceptionMessage(e));
            if (!task.cancel(true)) {
                // Task has already completed
            }
        } catch (TimeoutException e) {
            // Cancelled before the restart request so the task stops reading the route table.
            task.cancel(true);
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "HasRoute Timeout Exception: " + MNDLog.GetExceptionMessage(e));

            // On timeout assume a route exists and schedule a service restart
            bReturn = true;

            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"QualifiedRestartServiceDelayed: -HasRoute. Executing QualifiedRestartServiceDelayed");
            QualifiedRestartServiceDelayed(true, e.toString());
        }
        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "HasRoute EXIT :- sReturn is  = " + bReturn.toString());
        return bReturn;
    }

    /*
     * Determines the network interface name for the given connectivity type, first via
     * NetworkInfo.getInterface() and otherwise from the system's interface list and
     * device-specific defaults.
     */
    protected ErrorResult GetInterfaceName (int nType) {
        // Clears m_InterfaceName, then asks each NetworkInfo of type nType for its interface by
        // reflection while noting whether the technology exists. When that yields no name, it
        // lists the system interfaces joined as "_name_" and picks one by type-specific rules,
        // recording the choice in NetworkStatistics. Nothing is chosen or recorded for a
        // technology that was not found.
        NetworkInfo[] ni = null;
        WifiManager wm = null;
        NetworkInterface intf = null;
        String sMake = Build.MANUFACTURER.toLowerCase();
        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "GetInterfaceName: " + "MANUFACTURER: " + sMake);
        String sBrand = Build.BRAND.toLowerCase();
        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "GetInterfaceName: " + "BRAND: " + sBrand);
        String sModel = Build.MODEL.toLowerCase();
        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "GetInterfaceName: " + "MODEL: " + sModel);
        String sProduct = Build.PRODUCT.toLowerCase();
        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "GetInterfaceName: " + "PRODUCT: " + sProduct);
        int n = 0;

        if (m_service != null) {
            wm = (WifiManager) m_service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        m_InterfaceName = "";

        ni = UtilityFuncs.GetAllNetworkInfo(m_service);

        Boolean bTechAvailable = false;

        if (ni != null) {
            for (n = 0; n < ni.length; n++) {
                MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, ni[n].toString());
                if (ni[n] != null) {
                    // A matching entry in a known state counts as available; in the UNKNOWN state
                    // only WiFi with a WifiManager, or mobile, counts. The first matching entry
                    // ends the loop whether or not it yields a name.
                    if (ni[n].getType() == nType) {
                        if (ni[n].getState() == NetworkInfo.State.UNKNOWN) {

                            if (ni[n].getType() == ConnectivityManager.TYPE_WIFI) {
                                if (wm != null) {
                                    bTechAvailable = true;
                                }
                            }

                            if (ni[n].getType() == ConnectivityManager.TYPE_MOBILE) {
                                bTechAvailable = true;
                            }

                        } else {
                            bTechAvailable = true;
                        }

                        Method getInterface;
                        try {
                            // getInterface is looked up reflectively on the entry's runtime class;
                            // a null result becomes an empty name so the fallback stage runs.
                            getInterface = ni[n].getClass().getMethod("getInterface", new Class[] {});
                            if (getInterface != null) {
                                m_InterfaceName = (String) getInterface.invoke(ni[n]);
                                if (m_InterfaceName == null) {
                                    m_InterfaceName = "";
                                }
                            }
                            break;
                        } catch ( SecurityException e) {
                            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "GetInterfaceName: " + "SecurityException: " + MNDLog.GetExceptionMessage(e));
                            m_InterfaceName = "";
                            // SecurityException and IllegalArgumentException propagate to the
                            // caller after clearing the name, whereas the other reflection
                            // failures fall through to the fallback stage.
                            throw e;
                        } catch ( NoSuchMethodException e) {
                            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "GetInterfaceName: " + "NoSuchMethodException: " + MNDLog.GetExceptionMessage(e));
                            m_InterfaceName = "";
                            break;
                        } catch ( IllegalArgumentException e) {
                            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "GetInterfaceName: " + "IllegalArgumentException: " + MNDLog.GetExceptionMessage(e));
                            m_InterfaceName = "";
                            throw e;
                        } catch (IllegalAccessException e) {
                            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "GetInterfaceName: " + "IllegalAccessException: " + MNDLog.GetExceptionMessage(e));
                            m_InterfaceName = "";
                            break;
                        } catch (InvocationTargetException e) {
                            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "GetInterfaceName: " + "InvocationTargetException: " + MNDLog.GetExceptionMessage(e));
                            m_InterfaceName = "";
                            break;
                        }
                    }
                } else {
                    MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "GetInterfaceName() ni[" + n + "]" + " is returning null"); ;
                }
            }
        } else {
            MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "getAllNetworkInfo returned NULL");
        }

        // Fallback stage. The joined list looks like "_lo__wlan0__rmnet0_", so every name is
        // preceded and followed by "_", and names after the first are separated by "__".
        if(m_InterfaceName.length() == 0) {
            StringBuffer sbInterfaces = new StringBuffer();

            Boolean retry = true;
            int count = 0;

            while(retry){
                count++;
                try {
                    Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();

                    retry = false;

                    if(en != null) {
                        while (en.hasMoreElements()) {
                            intf = en.nextElement();
                            sbInterfaces.append("_" + intf.getName() + "_");
                        }
                    }else{
                        MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"No interface is available!!");

                        m_InterfaceName = "";
                        return ErrorResult.NO_INTERFACE;
                    }
                } catch (NullPointerException e) {
                    MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,MNDLog.GetExceptionMessage(e));

                    // Retry a few times before giving up
                    if (count < 5) {
                        // Up to five attempts with four 200 ms sleeps before giving up with
                        // NULL_POINTER_EXCEPTION.
                        try {
                            MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"Retry after sleep 200ms!!");
                            Thread.sleep(200);
                        } catch (InterruptedException e1) {
                            MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"sleep is interrupted!!");
                        }
                    } else {
                        MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"No interface is available!!");

                        m_InterfaceName = "";
                        return ErrorResult.NULL_POINTER_EXCEPTION;
                    }
                } catch (SocketException e){
                    MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,MNDLog.GetExceptionMessage(e));

                    m_InterfaceName = "";
                    return ErrorResult.SOCKET_EXCEPTION;
                }
            }
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, sbInterfaces.toString());

            String sInterfaces = sbInterfaces.toString();

            switch (nType) {
                case ConnectivityManager.TYPE_MOBILE: {
                    // Mobile rules run in priority order: model-specific names first, then the
                    // first family present in the list (ccmni0, rmnet0, rmnet_data0, any
                    // rmnet_data, any rmnet, pdp, ppp), then brand and model defaults, and finally
                    // rmnet0.
                    if (bTechAvailable) {
                        if ( sModel.contains("alcatel_5098o") && sBrand.contains("tcl") && sInterfaces.contains("rmnet_data0") ) {
                            m_InterfaceName = "rmnet_data0";
                        } else if ( sBrand.contains("lge") && sInterfaces.contains("rmnet_data0") &&
                                (sModel.contains("lg-k450") || sModel.contains("lg-k423") || sModel.contains("lg-k212") || sModel.contains("lgm153") || sModel.contains("lg-k540")) ) {
                            m_InterfaceName = "rmnet_data0";
                        } else if ((sModel.contains("sm-g935") || sModel.contains("sm-g930")) && sInterfaces.contains("rmnet_data1")) {
                            m_InterfaceName = "rmnet_data1";
                        } else if ( sBrand.contains("htc") && sModel.contains("htcone") && sInterfaces.contains("rmnet_usb0") ) {
                            m_InterfaceName = "rmnet_usb0";
                        } else if ( sBrand.contains("zte") && sInterfaces.contains("rmnet_data0") &&
                                (sModel.contains("n9518") || sModel.contains("n9521") || sModel.contains("z956"))) {
                            m_InterfaceName = "rmnet_data0";
                        } else if ( sModel.contains("sch-i925") || sModel.contains("gt-i9505g") || sModel.contains("sph-l720")) {
                            m_InterfaceName = "rmnet_usb0";
                        } else if (sModel.contains("sch-i545")) {
                            m_InterfaceName = "rmnet_usb1";
                        } else if (sInterfaces.contains("ccmni0")) {
                            m_InterfaceName = "ccmni0";
                        } else if (sInterfaces.contains("rmnet0")) {
                            m_InterfaceName = "rmnet0";
                        } else if (sInterfaces.contains("rmnet_data0")) {
                            m_InterfaceName = "rmnet_data0";
                        } else if (sInterfaces.contains("rmnet_data")) {
                            int nStart = sInterfaces.indexOf("rmnet_data");
                            // The end search starts six characters in, inside "rmnet_data", so it
                            // finds the "_" after the number: "_rmnet_data1__lo_" yields
                            // "rmnet_data1".
                            int nEnd = sInterfaces.indexOf("_", nStart + 6); //for rmnet_dataXY
                            m_InterfaceName = sInterfaces.substring(nStart,nEnd);
                        } else if (sInterfaces.contains("rmnet")) {
                            int nStart = sInterfaces.indexOf("rmnet");
                            // Names are joined as "_a__b_", so the name ends at the next "__" or
                            // at the final "_".
                            int nEnd = sInterfaces.indexOf("__", nStart);
                            // When the rmnet name is last no "__" follows, so the end is the final
                            // "_". Example: "_lo__rmnet_usb0_" yields "rmnet_usb0".
                            if (nEnd < 0) nEnd = sInterfaces.length() - 1;
                            m_InterfaceName = sInterfaces.substring(nStart,nEnd);
                        } else if (sInterfaces.contains("pdp")) {
                            int nStart = sInterfaces.indexOf("pdp");
                            int nEnd = sInterfaces.indexOf("_", nStart);
                            // pdp and ppp names end at the next "_", so "_ppp0_" gives "ppp0".
                            m_InterfaceName = sInterfaces.substring(nStart,nEnd);
                        } else if (sInterfaces.contains("ppp")) {
                            int nStart = sInterfaces.indexOf("ppp");
                            int nEnd = sInterfaces.indexOf("_", nStart);
                            m_InterfaceName = sInterfaces.substring(nStart,nEnd);
                        } else {
                            // Defaults are tested in sequence and a later match overwrites an
                            // earlier one, so the combined brand-and-make and model checks further
                            // down take precedence over the plain brand checks.
                            if (sBrand.contains("htc") || sBrand.contains("zte")) {
                                m_InterfaceName = "rmnet0";
                            }
                            if (sBrand.contains("samsung")) {
                                m_InterfaceName = "pdp0";
                            }
                            if (sBrand.contains("sprint")) {
                                m_InterfaceName = "ppp0";
                            }
                            if (sBrand.contains("verizon")) {
                                m_InterfaceName = "ppp0";
                            }
                            if (sBrand.contains("google")) {
                                m_InterfaceName = "rmnet0";
                            }
                            if (sBrand.contains("generic")) {
                                m_InterfaceName = "eth0";
                            }

                            if (sBrand.contains("sprint") && sMake.contains("htc")) {
                                m_InterfaceName = "rmnet0";
                            }
                            if (sBrand.contains("tmous") && sMake.contains("samsung")) {
                                m_InterfaceName = "pdp0";
                            }
                            if (sBrand.contains("orange_uk") && sMake.contains("htc")) {
                                m_InterfaceName = "rmnet0";
                            }
                            if (sBrand.contains("samsung") && sModel.contentEquals("sch-r720")) {
                                m_InterfaceName = "ppp0";
                            }
                            if (sBrand.contains("samsung") && sModel.contentEquals("sch-r920")) {
                                m_InterfaceName = "ppp0";
                            }
                            if (sBrand.contains("lge") && sModel.contentEquals("lg-p990h")) {
                                m_InterfaceName = "vsnet0";
                            }
                            if ((sBrand.contains("zte") && sMake.contains("zte") && sModel.contentEquals("n860"))
                                    || (sModel.contentEquals("n800") && sProduct.contains("zte_warp"))
                                    || (sProduct.contains("zte_nex"))) {
                                m_InterfaceName = "rmnet0";
                            }
                            if (sBrand.contains("lge") && (sModel.contentEquals("lg-m327") || sModel.contentEquals("lg-m322"))) {
                                m_InterfaceName = "rmnet_data0";
                            }

                            // rmnet0 is the last resort when no default matched.
                            if(m_InterfaceName.length() == 0) {
                                m_InterfaceName = "rmnet0";
                            }
                        }

                        // The chosen mobile name is recorded in NetworkStatistics.
                        m_service.m_NetworkStatistics.SetInterfaceNamesmobile(m_InterfaceName);
                    }
                    break;
                }
                case ConnectivityManager.TYPE_WIFI: {
                    if (bTechAvailable) {
                        try {
                            // The WiFi name is first read from the "wifi.interface" system
                            // property through reflection on the SystemProperties class; any
                            // failure is logged and the list-based rules follow.
                            Class<?> classSystemProperties = Class.forName("android.os.SystemProperties");

                            // Parameters Types
                            @SuppressWarnings("rawtypes")
                            Class[] paramTypes = { String.class };

                            Method methodGet = classSystemProperties.getMethod("get", paramTypes);

                            // Parameters
                            Object[] params = { "wifi.interface" };
                            // SystemProperties.get is static, so invoke ignores the Class object
                            // passed as its receiver.
                            m_InterfaceName = (String) methodGet.invoke(classSystemProperties, params);
                            MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "GetInterfaceName: " + "classSystemProperties for wifi.interface returned: " + m_InterfaceName);
                        } catch (Exception e) {
                            MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "GetInterfaceName: " + "exception when useing classSystemProperties");
                            e.printStackTrace();
                        }

                        // An empty or null property falls back to the first tiwlan, wlan or eth
                        // name in the list, then to wlan0 unless WiFi is known to be off, in which
                        // case the name stays empty.
                        if (m_InterfaceName == null || m_InterfaceName.length() == 0) {
                            if (sInterfaces.contains("tiwlan")) {
                                int nStart = sInterfaces.indexOf("tiwlan");
                                int nEnd = sInterfaces.indexOf("_", nStart);
                                m_InterfaceName = sInterfaces.substring(nStart,nEnd);
                            } else if (sInterfaces.contains("wlan")) {
                                int nStart = sInterfaces.indexOf("wlan");
                                int nEnd = sInterfaces.indexOf("_", nStart);
                                m_InterfaceName = sInterfaces.substring(nStart,nEnd);
                            } else if (sInterfaces.contains("eth")) {
                                int nStart = sInterfaces.indexOf("eth");
                                int nEnd = sInterfaces.indexOf("_", nStart);
                                m_InterfaceName = sInterfaces.substring(nStart,nEnd);
                            } else {
                                // Default to wlan0 unless WiFi is known to be not enabled
                                if (wm == null || wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                                    m_InterfaceName = "wlan0";
                                } else {
                                    m_InterfaceName = "";
                                }
                            }
                        }

                        m_service.m_NetworkStatistics.SetInterfaceNamesWifi(m_InterfaceName);
                    }
                    break;
                }
                case ConnectivityManager.TYPE_WIMAX: {
                    if (bTechAvailable) {
                        // WiMAX prefers a wimax or uwbr0 name from the list, then a make and brand
                        // default, then wimax0.
                        if (sInterfaces.contains("wimax")) {
                            int nStart = sInterfaces.indexOf("wimax");
                            int nEnd = sInterfaces.indexOf("_", nStart);
                            m_InterfaceName = sInterfaces.substring(nStart,nEnd);
                        } else if (sInterfaces.contains("uwbr0")) {
                            int nStart = sInterfaces.indexOf("uwbr0");
                            int nEnd = sInterfaces.indexOf("_", nStart);
                            m_InterfaceName = sInterfaces.substring(nStart,nEnd);
                        } else {
                            if (sMake.contains("htc")) {
                                if (sBrand.contains("sprint")) {
                                    m_InterfaceName = "wimax0";
                                }
                            } else if (sMake.contains("samsung")) {
                                if (sBrand.contains("sprint")) {
                                    m_InterfaceName = "uwbr0";
                                }
                            }
                            if(m_InterfaceName.length() == 0) {
                                m_InterfaceName = "wimax0";
                            }
                        }

                        m_service.m_NetworkStatistics.SetInterfaceNamesWimax(m_InterfaceName);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, String.valueOf(nType) + " GetInterfaceName Interface: " + m_InterfaceName);

        return ErrorResult.NONE;
    }
	private static final long REALTIME_RXTX_TIME_INTERVAL_DEFAULT = 30 * 1000;	// milliseconds

	/**
	 * Begins connection accounting. Non-WiFi engines must report CONNECTED first. Saved baselines
	 * are restored when ShouldResumePolling matches the saved network, current counters are
	 * captured, baselines chosen and saved, and a single CHECK_RXTX_NOTIFICATION loop is started.
	 * A second call while started only logs.
	 */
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
				// A null NetworkInfo lets accounting start; only a known non-CONNECTED state
				// aborts it. The check covers mobile and WiMAX, since WiFi engines skip it.
				NetworkInfo ni = UtilityFuncs.GetNetworkInfo(m_service, m_ConnectivityEngineType);
				if (ni != null)
				{
					NetworkInfo.DetailedState state = ni.getDetailedState();
					if (state != NetworkInfo.DetailedState.CONNECTED)
					{
						MNDLog.w(LOGTG, "StartConnectionStatusPolling called, but device state is not connected");
						return;
					}
				}
			}
	
			MNDLog.v(LOGTG, "Starting ConnectionStatus.");
			
			m_bConnectionStatsStarted = true;
			
			// Retrieve the last recorded bytes count read when polling.
			long lastInitialRxTxDataRXBytes = 0;
			long lastInitialRxTxDataTXBytes = 0;
			long lastInitialBssRXBytes = 0;
			long lastInitialBssTXBytes = 0;
			SharedPreferences prefs =
				m_service.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE);
			// Saved baselines are used only when the saved "<desc>_network" value matches:
			// "mobile" for mobile, the current SSID for WiFi; a WiMAX engine does not resume.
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
			
			// Start time for the elapsed-time and toast calculations in PollRxTxBytes.
			m_ConnectionStartTime_ms = System.currentTimeMillis();
			
			String sourceid = "";
			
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
			long TotalRXBytes = m_service.m_NetworkStatistics.getCachedTotalRxBytes();
			long TotalTXBytes = m_service.m_NetworkStatistics.getCachedTotalTxBytes();
			RxTxData totalforsharedpref = new RxTxData();
			// TYPE_DUMMY tags the all-interface totals, the same tag PollRxTxBytes writes as the
			// literal 8.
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

						// Mobile counts go to shared preferences only when both are positive; a
						// zero count is logged as an error and not stored.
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
				// Resume when a saved RX baseline exists and the counter has grown past it; the TX
				// baseline follows RX without its own check. Example: saved 1,000,000 and current
				// 1,500,000 resume from 1,000,000, while current 400,000, a counter that restarted
				// since, starts over from 400,000.
				m_lInitialRxTxDataRXByteCount = lastInitialRxTxDataRXBytes;
				m_lInitialRxTxDataTXByteCount = lastInitialRxTxDataTXBytes;
			} else
			{
				// A negative current count becomes a 0 baseline.
				m_lInitialRxTxDataRXByteCount = (m_lCurrentRXByteCount > 0) ? m_lCurrentRXByteCount : 0;
				m_lInitialRxTxDataTXByteCount = (m_lCurrentTXByteCount > 0) ? m_lCurrentTXByteCount : 0;
			}
			if (lastInitialBssRXBytes > 0 &&
				m_lCurrentRXByteCount > lastInitialBssRXBytes)
			{
				m_lInitialBssRXByteCount = lastInitialBssRXBytes;
				m_lInitialBssTXByteCount = lastInitialBssTXBytes;
			} else
			{
				m_lInitialBssRXByteCount = (m_lCurrentRXByteCount > 0) ? m_lCurrentRXByteCount : 0;
				m_lInitialBssTXByteCount = (m_lCurrentTXByteCount > 0) ? m_lCurrentTXByteCount : 0;
			}
			// Previous counts start at the RxTxData baseline, so after a resume the first poll's
			// delta includes all traffic since that saved baseline, not just since this call.
			m_lPreviousRXByteCount = m_lInitialRxTxDataRXByteCount;
			m_lPreviousTXByteCount = m_lInitialRxTxDataTXByteCount;
			
			SharedPreferences.Editor editor = prefs.edit();
			// All four baselines are written back, so a later resumed session keeps these values.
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
			if (m_handler.hasMessages(CHECK_RXTX_NOTIFICATION))
			{
				m_handler.removeMessages(CHECK_RXTX_NOTIFICATION);
			}
			// Removing before sending keeps a single notification loop even if one was queued; the
			// first notification is immediate and later ones repeat every m_nRxTxReportingTimer
			// seconds.
			m_handler.sendEmptyMessage(CHECK_RXTX_NOTIFICATION);
		}
	}

	/**
	 * Helper method to determine if polling should be resumed
	 */
	private boolean ShouldResumePolling(SharedPreferences prefs)
	{
		// WiFi compares the saved value with the current SSID, so reconnecting to a different SSID
		// discards the saved baselines; types other than mobile and WiFi return false.
		boolean bRet = false;
		switch (m_ConnectivityEngineType)
		{
		case ConnectivityManager.TYPE_MOBILE:
			{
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
		// Records which network the baselines belong to, "mobile" or the current SSID; other
		// engine types write nothing. It runs before the baselines are chosen and written.
		MNDLog.v(LOGTG, "NWD-5114: PersistPollingState");
		SharedPreferences.Editor ed = prefs.edit();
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
		// Ends connection accounting: removes the saved network marker so the next start does not
		// resume, optionally takes a final STOPPING_STATS poll, sends a last status notification
		// and clears the started flag and timestamps. The final poll and notification must come
		// before the flag is cleared, because both do nothing once it is false.
		MNDLog.v(LOGTG, "MND_ANALYTICS, StopConnectionStatusPolling(), Enter: bDoFinalPoll = " + bDoFinalPoll);
		
		if(m_bConnectionStatsStarted){
			MNDLog.v(LOGTG, "MND_ANALYTICS, StopConnectionStatusPolling(), Stopping Connection Status");
			
			// Remove the persisted polling state since it is no longer needed
			MNDLog.v(LOGTG, "[NWD-5150] StopConnectionStatusPolling(): Clearing persisted polling state");
			SharedPreferences prefs =
				m_service.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = prefs.edit();
			// Only the network marker is removed; the saved baselines stay but are ignored without
			// it.
			ed.remove(m_ConnectivityEngineTypeDesc + "_network");
			ed.apply();
			
			if (bDoFinalPoll && CanStartRxTxPolling()) {
				PollRxTxBytes(RXTX_POLLING_TRIGGERED_VIA.STOPPING_STATS);
			}
			
			_SendConnectionStatusNotification();
			
			m_bConnectionStatsStarted = false;
			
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
	
	/**
	 * Base-class handling of two intent actions and the real-time timer. MessageHandler calls it
	 * after its own dispatch for every message that reaches the end, so it also sees messages
	 * already handled there; intent messages dropped because the engine is stopped never arrive
	 * here.
	 */
	public void HandleMessage(Message msg) {
		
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
		case REALTIME_RXTX_UPDATES_TIMER: // realtime RX/TX timer fired
		{
			handleRealTimeRxTxUpdatesTimer((Long)(msg.obj));
			break;
		}
		} //switch (msg.what)
    } //HandleMessage()
	
	/**
	 * Starts a repeating usage-query timer, 30,000 ms unless the intent gives another interval.
	 * Pending ticks are removed first so only one chain runs, and the Long interval travels in
	 * msg.obj so each tick can repost itself.
	 */
	void handleRequestStartRealTimeRxTxUpdates(Intent pIntent)
	{			
		long timeInterval = pIntent.getLongExtra("com.dallenia.netwise.extra.REALTIME_RXTX_TIME_INTERVAL", REALTIME_RXTX_TIME_INTERVAL_DEFAULT);
		// Only one timer chain runs at a time.
		m_handler.removeMessages(REALTIME_RXTX_UPDATES_TIMER);
		m_handler.sendMessageDelayed(Message.obtain(m_handler, REALTIME_RXTX_UPDATES_TIMER, timeInterval), timeInterval);
	}	
	
	void handleRequestStopRealTimeRxTxUpdates()
	{					
		if (m_handler.hasMessages(REALTIME_RXTX_UPDATES_TIMER)) {
			m_handler.removeMessages(REALTIME_RXTX_UPDATES_TIMER);
		}
	}	
	
	/**
	 * Each tick asks for WiFi and WWAN usage data through SystemActionListener and reposts itself
	 * with the same interval, until handleRequestStopRealTimeRxTxUpdates removes the pending tick.
	 */
	void handleRealTimeRxTxUpdatesTimer(long pTimeInterval)
	{					
		Intent requestIntent = new Intent();
		requestIntent.setAction("com.dallenia.netwise.REQUEST_QUERY_ANALYTICS_USAGE_DATA");
		requestIntent.putExtra("com.dallenia.netwise.extra.WIFI_DATA_USAGE_REQUESTED", true);
		requestIntent.putExtra("com.dallenia.netwise.extra.WWAN_DATA_USAGE_REQUESTED", true);
		// send intents directly through action listener.
		SystemActionListener.getInstance().ForwardIntent(requestIntent, false);
		m_handler.sendMessageDelayed(Message.obtain(m_handler, REALTIME_RXTX_UPDATES_TIMER, pTimeInterval), pTimeInterval);
	}
	
	/**
	 * Helper method to trigger the AccumulateData method 
	 */
	private void persistDataUsagePeriodically() 
	{
		// Hands the buckets over once RX plus TX reaches 102,400 bytes. Example: 60,000 RX and
		// 45,000 TX (105,000) are passed and both reset, while 60,000 and 40,000 (100,000) wait
		// for a later poll. Without a policy engine the buckets keep growing.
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
		// Deletes the saved session file for mobile or WiFi from the app data directory; other
		// types log and return. A failed delete, including a missing file, is only logged.
		String sessionFileName;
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
	
	/**
	 * Consulted before every PollRxTxBytes call in this file.
	 */
	protected abstract boolean CanStartRxTxPolling();
	
	/**
	 * Called at the end of each poll, after both sample sets gained their entry for it.
	 */
	protected abstract void checkForThroughputSamplesEvent();
	
	/**
	 * Decides for the given SSID whether the forced or periodic check runs a throughput test, and
	 * why not; both handlers read the error code before the flags.
	 */
	protected abstract CanExecuteThroughputResults CanExecuteActiveThroughputCheck(String ssid);
	
	public abstract void SendNetworkStateNotification(NetworkInfo info);
	
	/**
	 * Called from PollRxTxBytes after the previous counts have been advanced.
	 */
	public abstract void RxTxBytesPolled();
	
	/**
	 * Helper method to parse the connected router's mac address into a byte value
	 */
	protected abstract int ParseMacAddressAndGetByteVal();
	
	/**
	 * Called by _SendConnectionStatusNotification only while started and not stopped.
	 */
	public abstract void SendConnectionStatusNotification();
	
	/**
	 * Runs inside SendEvent and SendEventDelayed on the caller's thread, before the IGNORE check.
	 */
	public abstract void HandlePostSendEvent(CSEvent pOriginalEvent);
	
	protected abstract QoSItem SetQosItem(Bundle pAddDataBundle, QoSItem pCurrentConnectionQoSItem);
	
	protected abstract QoSItem SetQosItem(QoSItem pCurrentConnectionQoSItem);
	
	/**
	 * Receives the raw counter values from PollRxTxBytes before any wrap handling.
	 */
	public abstract void RxTxBytesPolled2(long pRxByteCount, long pTxByteCount);

	/**
	 * Handler running on the constructing thread's Looper. For each message it logs, handles its
	 * own branch by msg.what, then calls the outer HandleMessage and Handler's default
	 * handleMessage; only stopped-engine intent messages return early.
	 */
	class MessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			String sactiontolog = "empty";
			Intent msgIntent =null;
			try
			{
				// The cast is tried for every message; non-intent objects such as Long, CSEvent or
				// QoSItem raise ClassCastException, which only changes the log text.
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
		
			// A stopped engine drops intent messages before any action is read, and they do not
			// reach HandleMessage either.
			if (msg.what == 0)
			{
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
					// NetworkInfo for all types is scanned; an empty array sends no notification.
					NetworkInfo[] ni = UtilityFuncs.GetAllNetworkInfo(m_context);
					if(ni == null) {
						MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"cm.getAllNetworkInfo() API Returned NULL. Not Sending Notification For MNDLOG_JAVA_" +m_ConnectivityEngineTypeDesc);
						return;
					}
					if(ni.length == 0) {
						MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"cm.getAllNetworkInfo() API Returned Empty List. Not Sending Notification For MNDLOG_JAVA_" +m_ConnectivityEngineTypeDesc);
					}
					
					for(int n = 0; n < ni.length; n++) {
						MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"NetworkInfo: " + ni[n].toString() + " loop index = " + n);
						if((ni[n]!=null))
						{
							if(ni[n].getType() == m_ConnectivityEngineType) {
								NetworkInfo newNetInfo = ni[n];
								NetworkInfo.DetailedState detailedState = newNetInfo.getDetailedState();
								// A disconnected mobile entry is replaced by the first
								// TYPE_MOBILE_HIPRI entry if that one is connected; the search
								// ends at the first HIPRI entry either way.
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
								// Only a change in detailed state is reported, so repeated
								// CONNECTIVITY_CHANGE broadcasts with the same state are dropped.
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
									// When the previous mobile info's subtype differs from this
									// entry's and the new subtype is not 0 (unknown), the
									// interface name is looked up again because the radio
									// technology changed. The comparison uses ni[n], the
									// TYPE_MOBILE entry, even when HIPRI info was substituted.
									if(m_NetworkInfo != null && m_NetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
										// Mobile network subtype changed to a known one: refresh the interface name
										if(m_NetworkInfo.getSubtype() != ni[n].getSubtype() &&
												ni[n].getSubtype() != 0) {
											m_InterfaceName = "";
											ErrorResult errResult = GetInterfaceName(ConnectivityManager.TYPE_MOBILE);
											if(errResult != ErrorResult.NONE) {
												MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"GetInterfaceName() returned = " + errResult.name());
											}
										}
									}
									// Stored before notifying so the next broadcast compares
									// against this state.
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
						// Results tagged with another tech type, or lacking the tag (-1), are
						// skipped, so each engine processes only its own tests.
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
					// Only the RxTxData baselines are saved, and only when the techtype extra
					// matches this engine.
					MNDLog.v(LOGTG,"[NWD-5150] Received PERSIST_INITIAL_BYTE_COUNT Intent from TitanEngine");
					int techType =intent.getIntExtra("techtype", -1);
					if(techType == m_ConnectivityEngineType)
					{
						MNDLog.v(LOGTG, "Tech type matches - persisting RxTxData byte count");
		                persistRxTxDataByteCount();
					}					
				}
			}
			else if (msg.what == SEND_EVENT)
			{
				// Spacing: if the previous delivery was under 50 ms ago, the handler thread sleeps
				// for the rest. Example: last send at uptime 10,000 and now 10,020 means a 30 ms
				// sleep. Every other message on this handler waits meanwhile.
				CSEvent event = (CSEvent)msg.obj;
				long now = SystemClock.uptimeMillis();
				long delay = 0;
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
						Thread.sleep(delay);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				// The time stored is read after any sleep, so the next gap is measured from the
				// actual send.
				m_lastSMEventMsg = SystemClock.uptimeMillis();
				MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"Sending SMEvent: " + event.toString());
				// A null wrapper from EngineUtils loses the event after logging.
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
			else if (msg.what == GET_SERVICE_CONTEXT_RETRY)
			{
				// Counts retries posted by QualifiedRestartServiceDelayed. Below the limit of 2
				// the restart is attempted again, which may post another retry; at the limit an
				// RTC_WAKEUP alarm 30 s ahead broadcasts to StartupListener, and further
				// QualifiedRestartServiceDelayed calls become no-ops.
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
						m_bQualifiedRestartsScheduled = true;
						MNDLog.v("MNDLOG_JAVA_NWDEXCEPTION_HANDLER","Handling  GET_SERVICE_CONTEXT_RETRY. Scheduling restart of MND Service in 30 seconds. m_bQualifiedRestartsScheduled:" +
														 m_bQualifiedRestartsScheduled);
						 // schedule MND Service restart in 30 seconds
						 Calendar cal = Calendar.getInstance();
						 cal.add(Calendar.SECOND, 30);
						 AlarmManager am = (AlarmManager)m_service.getSystemService(Context.ALARM_SERVICE);
						 Intent intent =new Intent(m_service, StartupListener.class);
						 // Request code 0 with the same intent gives an equal PendingIntent each
						 // time, so a later alarm set this way replaces a pending one instead of
						 // adding a second.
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
			else if (msg.what == CHECK_RXTX_POLLING)
			{
				// RxTx polling is checked and re-posted in the base class
				MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"MND_ANALYTICS, PollRxTxBytes(), Handling CHECK_RXTX_POLLING in base class");
				
				// Result is not used here
				m_service.isLocationPermissionGranted();
				
				// The loop reposts itself whether or not polling ran, so it keeps ticking while
				// not started; PollRxTxBytes itself returns early then.
				if(CanStartRxTxPolling()== true)
					PollRxTxBytes(RXTX_POLLING_TRIGGERED_VIA.POLLING_TIMER);
				
				MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"MND_ANALYTICS, PollRxTxBytes(), Posting CHECK_RXTX_POLLING from base class");
				m_handler.sendEmptyMessageDelayed(CHECK_RXTX_POLLING, m_nRxTxPollingTimer * 1000);				
			}
			
			//Periodic connection status notification
			else if (msg.what == CHECK_RXTX_NOTIFICATION)
			{
				if(m_bConnectionStatsStarted == true) {
					_SendConnectionStatusNotification();
				}
			
				// Reposts whether or not stats are started, so the loop keeps running after
				// StopConnectionStatusPolling without sending anything;
				// StartConnectionStatusPolling removes it and sends it again to restart the
				// timing.
				m_handler.sendEmptyMessageDelayed(CHECK_RXTX_NOTIFICATION, m_nRxTxReportingTimer * 1000);	
			}
			// Mac ID based throughput check
			else if (msg.what == FORCE_THROUGHPUT_CHECK)
			{
				// MAC-based check, only when analytics, active throughput and MAC-ID tests are all
				// enabled. It refreshes the QoS item, stamps the performance start, asks the
				// subclass whether to run throughput, and then runs it, or reports why not and
				// falls back to latency for WiFi with performance events, or sends an empty
				// performance intent on error.
				if(CanExecuteMacIdThroughputTest())
				{
					QoSItem qositem = (QoSItem)msg.obj;
					int nArg = msg.arg1;
					// Cleared so a resulting throughput KPI is named THROUGHPUT.
					m_bPeriodicActiveThroughPutcheck = false;

					MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[COMCAST_KPI][ACTIVE_ANALYTICS_CHECK_" +m_nActiveThroughputCheckCount + "][FORCE_THROUGHPUT_CHECK]:HandleMessage:FORCE_THROUGHPUT_CHECK . ArgType:" + nArg + 
							",m_bPeriodicActiveThroughPutcheck:" + m_bPeriodicActiveThroughPutcheck + ", m_nActiveThroughputCheckCount:" + m_nActiveThroughputCheckCount);

					String strCurrentSSID = "";
					if(qositem != null)
					{
						qositem = SetQosItem(qositem);
						strCurrentSSID = qositem.getSSID();
					}

					String sTimeStampStart = m_service.GetTimeStamp();
					m_PerformanceItem.setTimeStampStart(sTimeStampStart);
					MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[NWD_2176][NWD_2828][FORCE_THROUGHPUT_CHECK] Setting the [Performance] event start time stamp: " + sTimeStampStart);
					m_PerformanceItem.setPerformanceTestInProgress(true);
					MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[NWD_2176][FORCE_THROUGHPUT_CHECK] setPerformanceTestInProgress flag = true");

					// The subclass decides per SSID; an empty SSID is passed when the message
					// carried no item.
					CanExecuteThroughputResults throughputResultObj = CanExecuteActiveThroughputCheck(strCurrentSSID);
					
					if(throughputResultObj.nRunLatencyThroughputTestErrorCode == LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.ErrorSuccess.getNumVal())
					{
						if(throughputResultObj.bExecuteActiveThroughputCheck){
							Execute_FORCE_THROUGHPUT_CHECK(qositem);
						}
						else{

							int nReasonThroughputNotExecuted = LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.TestLimitReachedError.getNumVal();

							if(!throughputResultObj.bExecuteActiveThroughputCheck && throughputResultObj.bIsSkippingThroughputBecauseOfSsid)
							{
								// The SSID-filter skip sends the error number negated in the
								// THROUGHPUT KPI, while the periodic path reports it positive: for
								// error number n this path sends -n.
								SendKPIEvent("THROUGHPUT",-LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.FilteredSSIDError.getNumVal());
								nReasonThroughputNotExecuted = LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.FilteredSSIDError.getNumVal();
							}

							if(!throughputResultObj.bExecuteActiveThroughputCheck && throughputResultObj.bIsSkippingThroughputBecauseOfPolicy)
							{
								SendKPIEvent("THROUGHPUT",-18);
							}

							// The latency fallback runs only for a WiFi engine with performance
							// events; it then sends a performance result intent carrying the skip
							// reason, TestLimitReachedError unless the SSID filter applied.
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
						// A non-success error code sends only the empty performance intent; no KPI
						// and no latency check follow.
						SendEmptyPerformanceIntent(throughputResultObj);
					}
				}
				else
				{
					MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"Skipping MacID based throughput check because it is limited by policy settings");
				}

			}//Periodic active throughput/latency check
			else if (msg.what == ACTIVE_ANALYTICS_CHECK)
			{
				MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[COMCAST_KPI][ACTIVE_ANALYTICS_CHECK_" +m_nActiveThroughputCheckCount + "]NWD Flavor = " + SMSIMNDApplication.getFlavor().name());
				QoSItem qositem = (QoSItem)msg.obj;
				int nArg = msg.arg1;
				// Marks the periodic path so a resulting throughput result is reported as
				// THROUGHPUT_ACTIVE_ANALYTICS.
				m_bPeriodicActiveThroughPutcheck = true;	

				MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[COMCAST_KPI][ACTIVE_ANALYTICS_CHECK_" +m_nActiveThroughputCheckCount + "]:HandleMessage: ACTIVE_ANALYTICS_CHECK . ArgType:" + 
										nArg + ",m_bPeriodicActiveThroughPutcheck:" + m_bPeriodicActiveThroughPutcheck);

				String strCurrentSsid = "";

				if(qositem != null)
				{
					qositem = SetQosItem(qositem);
					strCurrentSsid  = qositem.getSSID();
				}

				// The performance start stamp and in-progress flag are set only with WiFi
				// performance events enabled, on any engine type.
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
					try{
						if(result.bExecuteActiveThroughputCheck)
						{
							MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[COMCAST_KPI][ACTIVE_ANALYTICS_CHECK_" +m_nActiveThroughputCheckCount + "]:HandleMessage: ACTIVE_ANALYTICS_CHECK. Executing Execute_FORCE_THROUGHPUT_CHECK() ," +
									"throughputResultObj.bExecuteActiveThroughputCheck is " +result.bExecuteActiveThroughputCheck + ",m_nActiveThroughputCheckCount is " + m_nActiveThroughputCheckCount);
							Execute_FORCE_THROUGHPUT_CHECK(qositem);
						}//Execute_FORCE_LATENCY_CHECK() is called only if active analytics is enabled
						else if(IsActiveAnalyticsEnabled())
						{

							// Skip branch, entered only with active analytics on: SSID and policy
							// skips send THROUGHPUT_ACTIVE_ANALYTICS with positive error numbers,
							// then latency runs, asking for a performance intent only for WiFi
							// with performance events.
							int nReasonThroughputNotExecuted = LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.TestLimitReachedError.getNumVal();

							if(!result.bExecuteActiveThroughputCheck && result.bIsSkippingThroughputBecauseOfSsid)
							{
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
						// Any exception from the checks is logged and swallowed so the finally
						// block still reschedules.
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
							// The next periodic check is scheduled for mobile engines, and for any
							// engine while WiFi performance events are off; with them on, a WiFi
							// engine does not reschedule here.
							Post_ACTIVE_ANALYTICS_CHECK();      
						}                
					}
				}
				else
				{
					// An error code sends the empty performance intent and, being outside the try
					// block, does not reschedule the periodic check.
					SendEmptyPerformanceIntent(result);
				}
			}

			// Every message, including SEND_EVENT and timers, then reaches the outer HandleMessage
			// and Handler's default handleMessage.
			HandleMessage(msg);
			
			super.handleMessage(msg);
		}
		
	}

    /**
     * Runs "sh -c netcfg" and returns the first output line containing the interface name, an
     * empty string when the command ran but no line matched, or "DOWN" when it could not start,
     * exited with 255, its wait was interrupted, or it was cancelled before reading.
     */
    private class GetInterfaceStatusTask extends AsyncTask<String, Integer, String> 
    {
    	@Override 
    	protected String doInBackground( String... intf ) 
    	{
    		MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"GetInterfaceStatusTask: doInBackground()" + intf[0]);

    		String returnResult = "DOWN";
    		DataInputStream input = null; 
    		
    		if (!isCancelled()) 
			{ 
    	    	Process p = null;
    	    	try 
    	    	{
    	    		MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"GetInterfaceStatusTask: creating instances of process builder");

    	    		
    	    		//setup the process builder
    	    		final List<String> commands = new ArrayList<String>();
    	    		commands.add("sh");                         //spawn the shell
    	    		commands.add("-c");                         //tell the shell to execute the following string:
    	    		commands.add("netcfg");  //execute the command "netcfg"
    	    		final ProcessBuilder processBuilder = new ProcessBuilder().command(commands);

    	    		if (isCancelled()) 
    				{
    	    			return returnResult;
    	    		}
    	    		
    	    		MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"GetInterfaceStatusTask: calling ProcessBuilder::redirectErrorStream()");

    				//redirect error stream so only one output stream needs to be read
    				processBuilder.redirectErrorStream(true);
    				
    				if (isCancelled()) 
    				{
    					return returnResult;
    				}
    				
    	    		try 
    	    		{
        				MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"GetInterfaceStatusTask: calling ProcessBuilder::start()");
    	    			p = processBuilder.start();
    	    		}
    	    		catch( IOException e ) 
    	    		{
    					MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"GetInterfaceStatusTask: Exception calling ProcessBuilder::start()" + MNDLog.GetExceptionMessage(e));
    	    			return returnResult;
    	    		}	
    	        	
    	        	if (p == null) 
    	        	{
    	        		MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"GetInterfaceStatusTask: Failed to get process instance");
    	        		return returnResult; //not an error...just return
    	        	}
    	        	else
    	        	{
    	        		MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"GetInterfaceStatusTask: creating instances of input streams");

    	        		//setup the input streams
        	        	input = new DataInputStream(p.getInputStream());	
    	        	}

    	    		String s; 
    	    		try 
    	    		{
    					MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"GetInterfaceStatusTask: waiting for shell process to exit");
    					p.waitFor();
    					
    					// Exit code 255 counts as failure and keeps "DOWN"; any other exit
    					// switches the default to an empty string before scanning.
    					if (p.exitValue() != 255)
    					{
    						returnResult = "";
	    					for (;;) 
	    					{
	    						if (isCancelled()) 
	    						{ 
	    							break; 
	    						}
	    						
	    						s = input.readLine(); 
	    						
	    						if (s == null) break; 
	    						
	    						if (s.contains(intf[0]))
	    						{
	    							// update status based on results from netcfg
	    							returnResult = s;
	    							break;  //no need to continue...we found what we are looking for
	    						}
	    					}
    					}
                    } 
    	    		catch( InterruptedException e ) { }
    	    		
    	    		
    	    		if (input != null) 
    	    		{

    	    			try 
    	    			{ 
    	    				input.close(); 
    	    			} 
    	    			catch (IOException e) {	}
    	    		}
    	    		
    	    	} 
    	    	catch( IOException e ) 
    	    	{

				} 
    	    	finally
    	    	{
    	    		if (input != null)
                	{
                		try
                		{
                			input.close();
                		}
                		catch (IOException e) { }
                	}
    	    	}
    		}
    		return returnResult;
    	}
    }

    /**
     * Reads the kernel IPv4 route table through a shell and searches each line for the interface
     * name; HasRoute runs it with an 8-second limit. The process streams are closed and the
     * process destroyed in the finally block whether or not the read succeeded.
     */
    private class HasRouteTask extends AsyncTask<String, Integer, Boolean> 
    {
    	     @Override 
    	     protected Boolean doInBackground( String... intf ) 
    	     {
    	 		MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"HasRouteTask: doInBackground()" + intf[0]);

    	    	 // The result starts as true, and that value is returned on cancellation and on a
    	    	 // start failure. Once the route table is read, no matching line gives false.
    	    	 Boolean retData = true;
    	    	 boolean bOutputStreamCreated = false;
     	    	DataInputStream input = null;
     	    	DataOutputStream output = null;
    	         
    	         if (!isCancelled()) 
    	   		 { 
    	        	Process p = null;
    	        	try 
    	        	{
    	        		
    	        		MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"HasRouteTask: creating instance of process builder");

    	        		List<String> commands = new ArrayList<String>();
    	        		commands.add("sh");
    	        		commands.add("-c");
    	        		String cmd = "cat /proc/net/route\n";
    	        		commands.add(cmd);
    	        		ProcessBuilder processBuilder = new ProcessBuilder().command(commands);
    	    
    	        		if (isCancelled()) 
    	    			{
    	        			return retData;
    	        		}

    	        		MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"HasRouteTask: calling ProcessBuilder::redirectErrorStream()");
    	        		processBuilder.redirectErrorStream(true);
    	        		
    	    			if (isCancelled()) 
    	    			{
    	    				return retData;
    	    			}
    	    			
        	    		try 
        	    		{
    	    				MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"HasRouteTask: calling ProcessBuilder::start()");
        	    			p = processBuilder.start();
        	    		}
        	    		catch( Exception e ) 
        	    		{
    					    MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"HasRouteTask: Exception calling ProcessBuilder::start()" + e.getMessage());
        	    			return retData;
        	    		}	

        	        	
        	        	if (p == null) 
        	        	{
        	        		MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"HasRouteTask: Failed to get process instance");
        	        		return retData; //not an error...just return
        	        	}
        	        	else
        	        	{
        	        		MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"HasRouteTask: creating instances of input and output streams");

        	        		//setup the input stream
        	        		input = new DataInputStream(p.getInputStream());	
        	        	}

        	    		String s; 
        	    		try 
        	    		{
    	    				MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"HasRouteTask: waiting for shell process to exit");
        	    			p.waitFor();
        	                // Any exit code other than 255 switches the answer to false and scans
        	                // line by line; the first line containing the name, whose first column
        	                // is the interface such as "wlan0", sets it back to true. Cancellation
        	                // mid-scan returns what was found so far.
        	                if (p.exitValue() != 255) 
        	                {
        	                	retData = false;
        	                	for (;;) 
        	                	{
        	                		if (isCancelled()) 
        	                		{ 
        	                			break; 
        	                		}
        	                		
        	                		s = input.readLine();
        	                		
        	                		if (s == null)break; 
        	                		
        	                		if (s.contains(intf[0]))
        	                		{
        	                			retData =  true;
        	                			break;
        	                		}
        	                	} 	         
        	                }
        	            } 
        	    		catch( InterruptedException e ) { }

    	                
    	         
    	         
    	    		if (bOutputStreamCreated)
    	    		{
    	    			output.close();
    	    		}
    	    		
    	    		if (input != null) 
    	    		{

    	    			try 
    	    			{ 
    	    				input.close(); 
    	    			} 
    	    			catch (IOException e) {	}
    	        	
    	    		}
    	    		
    	    	} 
    	    	catch( IOException e ) {	}
    	    	finally
    	    	{
    	    		if (bOutputStreamCreated)
    	    		{
    	    			try{ 
    	    				output.close();	
    	    			}
    	    			catch (IOException e){}
    	    		}
    	    		
    	        	if (input != null)
    	        	{
    	        		try{ 
    	        			input.close();	
    	        		}
    	        		catch (IOException e){}
    	        	}
    	        	if (p != null)
    	        	{
    	        		try{ p.getOutputStream().close(); } catch (IOException e){}
    	        		try{ p.getErrorStream().close(); } catch (IOException e){}
    	        		p.destroy();
    	        	}
    	    	}
    	   	}
    	    return retData;
    	} 
    }

    public enum RADIO_STATE {
        ENABLED,
        DISABLED,
        ENABLING,
        DISABLING,
        UNKNOWN
    }

    // Task to kick off obtaining the external IP address
    private class GetExternalIpAddrTask extends AsyncTask<Void,Void,String> {
        /**
         * Polls the policy's external IP URL until a JSON reply yields "external_ip_address". Each
         * attempt first needs WiFi with internet and no captive portal; when that fails, or after
         * an IO or JSON error, it sleeps for the timeout and tries again, so it keeps looping
         * until success, a malformed URL or cancellation. A timeout of 0 or less returns an empty
         * result at once.
         */
        @Override
        protected String doInBackground(Void... params) {
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] GetExternalIpAddrTask: doInBackground");
            String retval = "";
            if (m_policySettingsEngine == null) {
                MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] GetExternalIpAddrTask: m_policySettingsEngine is null - aborting");
            } else {
                String sUrl = m_policySettingsEngine.m_sExternalIpServerURL;
                StringBuilder sb = new StringBuilder();
                boolean done = false;
                boolean needSleep = false;
                MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] GetExternalIpAddrTask URL: '"+sUrl+"'");

                int timeoutMillis = m_policySettingsEngine.m_iExternalIpTimeout;
                if(0 >= timeoutMillis) {
                    MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] GetExternalIpAddrTask: Invalid timeout value " + timeoutMillis);
                }
                else if (! isCancelled()) {
                    while (! done) {
                        try {
                            // The wait uses the same value as the HTTP connect and read timeouts,
                            // so 5,000 ms means a 5 s pause between attempts.
                            if (needSleep || !isConnectedOnWifi()) {
                                if (isCancelled()) {
                                    return retval;
                                }
                                else {
                                    MNDLog.d("[ALF]","Waiting for network for " + timeoutMillis + " ms");
                                    Thread.sleep(timeoutMillis);
                                    needSleep = false;
                                }
                            } else {
                                // A 100 ms pause precedes each request.
                                Thread.sleep(100);
                                HttpURLConnection urlConn = UtilityFuncs.OpenConnection(sUrl);
                                if (isCancelled()) { return retval; }
                                urlConn.setConnectTimeout(timeoutMillis);
                                urlConn.setReadTimeout(timeoutMillis);
                                MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] GetExternalIpAddrTask timeout(ms): " + timeoutMillis);
                                InputStream is = null;
                                try {
                                    is = new BufferedInputStream(urlConn.getInputStream());
                                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                                    String line;
                                    // A new builder per attempt keeps text from an earlier failed
                                    // read out of this parse.
                                    sb = new StringBuilder();
                                    while ((line = br.readLine()) != null) {
                                        sb.append(line);
                                    }
                                } finally {
                                    if (is != null) {
                                        try { is.close(); } catch (IOException ignored) { }
                                    }
                                    urlConn.disconnect();
                                }
                                if (isCancelled()) { return retval; }

                                // response should be in the format:
                                // {"external_ip_address":"203.0.113.10"}

                                if (sb.length() == 0 || sb.charAt(0) != '{') {
                                    // An empty reply or one not starting with "{" is handled like
                                    // any JSON error: a retry after the timeout.
                                    throw new JSONException("Not a valid JSON string");
                                }
                                JSONObject jsonReader = new JSONObject(sb.toString());
                                // getString throws JSONException when the key is missing, which
                                // also leads to a retry.
                                retval = jsonReader.getString("external_ip_address");
                                // JSON payload has valid data so exit
                                done = true;
                            }
                        } catch (MalformedURLException e) {
                            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] Malformed URL '" + sUrl + "': " + e.toString());
                            // Something wrong with the URL
                            // Let the loop end
                            done = true;
                        } catch(IOException e) {
                            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] Could not read from HttpURLConnection: " + e.toString());
                            // Assume it's a temporary problem
                            // Wait a while before trying again
                            needSleep = true;
                        } catch(JSONException e) {
                            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] Could not parse JSON response '" + sb.substring(0, Math.min(30, sb.length())) +
                                    "': " + e.toString());
                            // Assume it's a temporary HTTP problem
                            // Wait a while before trying again
                            needSleep = true;
                        } catch(InterruptedException e) {
                            // An interrupted sleep, as from cancel(true), is only logged; the loop
                            // goes on and its isCancelled checks then end it.
                            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] Interrupted: " + e.toString());
                        } finally {
                            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] finally reached");
                        }
                    }
                    MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] GetExternalIpAddrTask EXIT: " + retval);
                }
            }

            return retval;
        }

        // Success: send the KPI
        @Override
        protected void onPostExecute(String ipAddr) {
            // Runs on the main thread after the loop ends without cancellation; the address, empty
            // when the URL was malformed or the timeout invalid, is sent as the "extipaddr" KPI,
            // and the reference is cleared so a new fetch can start.
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] GetExternalIpAddrTask onPostExecute(" + ipAddr + ")");
            SendKPIEvent("extipaddr", ipAddr);
            m_ExternalIpAddrTask = null;
        }

        // Cancelled: log it and drop the task reference
        @Override
        protected void onCancelled(String result) {
            // Runs instead of onPostExecute after cancellation; no KPI is sent.
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] GetExternalIpAddrTask onCancelled(" + result + ")");
            m_ExternalIpAddrTask = null;
        }

        // Check to see we're connected on Wi-Fi
        @SuppressLint("InlinedApi")
        private boolean isConnectedOnWifi() {
            // API 23 and up: the active network must be WiFi with internet and no captive portal.
            // API 21 and 22: the first WiFi network in the list decides the same test. Older
            // releases only check that mobile data is not connected.
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] GetExternalIpAddrTask isConnectedOnWifi()");
            boolean retVal = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] API 23 or greater");

                Network network = UtilityFuncs.GetActiveNetwork(m_context);
                if (null != network) {
                    NetworkCapabilities nc = UtilityFuncs.GetNetworkCapabilities(m_context, network);

                    if (nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                            nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                            !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
                        retVal = true;
                    } else {
                        retVal = false;
                    }
                }
                else {
                    // network was null
                    retVal = false;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] API 21 or greater");

                Network[] nets = UtilityFuncs.GetAllNetworks(m_service);
                for (Network net : nets) {
                    NetworkCapabilities nc = UtilityFuncs.GetNetworkCapabilities(m_context, net);

                    // The first Wi-Fi network found decides the result
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        // A WiFi network without internet, or behind a captive portal, gives false
                        // even if a later network in the list would pass.
                        if (nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                                !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
                            retVal = true;
                        } else {
                            retVal = false;
                        }

                        break;
                    }
                } // end for
            } else {
                MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] API 20 or lesser");

                // For older releases only check that there's no cellular.
                if (!WWANEngine.IsMobileConnected(false, m_service)) {
                    // On these releases any state without a mobile connection counts as WiFi,
                    // including having no connection at all.
                    retVal = true;
                } else {
                    retVal = false;
                }
            }
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-487] isConnectedOnWifi() returns " + retVal);
            return retVal;
        }
    }
}
