/*
 * Measures how long a Wi-Fi connection stays in the DHCP phase and reports the time as the
 * PRE_CONNECT_DHCP_RESPONSE QoS metric. A CONNECTING, AUTHENTICATING or ASSOCIATING notification
 * arms a test through PrepareEvaluateMetric and EvaluateMetric. OBTAINING_IPADDR records the start
 * time and starts a QoSTimer set to the threshold. A later CONNECTED or DISCONNECTED state, or the
 * timer firing, computes the elapsed time and sends the result. The in-progress flag, start time,
 * SSID/BSSID pair and timer are shared by all these paths, and each ending path resets the flag.
 */
package com.dallenia.mnd;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.CountDownTimer;
import android.os.Message;
import android.os.SystemClock;

import com.dallenia.nwd.common.BlacklistStruct;
import com.dallenia.nwd.common.NWDQoSMetricInfo;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import com.dallenia.smevent.ISMEventEngineWrapper;

import java.util.List;

public class DHCPQoSMetricProvider extends QoSMetricProvider
{
	private static final String LOGTAG = "MNDLOG_JAVA_DHCPQoS";

	// Holds the start time for evaluation
	private long m_QoSMetricEvalPreConnectStartTime;
	// Records the total time elapsed
	private long m_QoSMetricEvalTimeElapsed;

	/**
	 * SSID and BSSID of the network under test. They are captured when a test is armed and re-read
	 * at OBTAINING_IPADDR. They are matched against blacklist notices and checked against the live
	 * connection when the response is built.
	 */
	private String m_QosSSID;
	private String m_QosBSSID;

	/**
	 * Set when Evaluate_PRE_CONNECT_DHCP_RESPONSE arms a test. Cleared by FinishEvaluation, the
	 * timer, a blacklist match or PrepareResponse_PRE_CONNECT_DHCP_RESPONSE; EvaluateMetric
	 * refuses to start another test while it is set.
	 */
	private boolean m_MetricEvaluationInProgress = false;
	// private fields, used to hold DHCP data
	private DhcpInfo m_connectedDhcpInfo;

	/**
	 * The single pending threshold timer. FinishEvaluation and a blacklist match cancel and null
	 * it, and each handled OBTAINING_IPADDR replaces it.
	 */
	private QoSTimer thresholdExpireNotifyTimer = null;

	// constructor

	public DHCPQoSMetricProvider(MNDService service, Context context,
			ISMEventEngineWrapper eng, QoSEngineInterface qosEngineInterface)
	{
		// Registers as a STANDALONE provider under the simple class name; no test is in progress
		// and no response is required until a test is armed.
		super(service, context, DHCPQoSMetricProvider.class.getSimpleName(),
				eng, NWDQoSMetricInfo.NWDQoSProviderOperationMode.STANDALONE,
				qosEngineInterface);
		m_MetricEvaluationInProgress = false;
		m_ResponseRequired = false;

	}

	/**
	 * Updates QoSProvider's network connected state information.
	 * 
	 * @param eState
	 *            DataConnected/Not connected state
	 * @param nType
	 *            network type (NETWORK_TYPE_MOBILE/NETWORK_TYPE_WIFI).
	 */
	@Override
	public void UpdateNetworkState(NetworkInfo.State eState, int nType)
	{
	}

	/**
	 * Ends an armed test when the coarse network state is CONNECTED or DISCONNECTED; any other
	 * coarse state returns with no effect.
	 */
	private void FinishEvaluation(NetworkInfo networkInfo)
	{
		MNDLog.i(LOGTAG, "FinishEvaluation() networkInfo is " + networkInfo);
		if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED
				|| networkInfo.getState() == NetworkInfo.State.CONNECTED)
		{
			if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED)
			{
				m_NetworkDetailedState = NetworkInfo.DetailedState.DISCONNECTED;
			}
			if (networkInfo.getState() == NetworkInfo.State.CONNECTED)
			{
				m_NetworkDetailedState = NetworkInfo.DetailedState.CONNECTED;
			}

			// The state is mirrored before this check, so an OBTAINING_IPADDR marker left by an
			// earlier attempt is cleared even when no test is armed.
			if (m_MetricEvaluationInProgress == false)
			{
				MNDLog
						.w(LOGTAG,
								"FinishEvaluation() Ignoring action as m_MetricEvaluationInProgress is false.");
				return;
			} else
			{
				MNDLog
						.i(
								LOGTAG,
								"[HandleSystemNotifications:NETWORK_STATE_CHANGED_ACTION][QoS_Tracking] "
										+ "Stopping QosTimer. and networkInfo.getDetailedState(): "
										+ networkInfo.getDetailedState().name());
				// Stopping the timer here keeps it from firing later for a test that this call is
				// already ending.
				if (thresholdExpireNotifyTimer != null)
				{
					thresholdExpireNotifyTimer.cancel();
				}
				thresholdExpireNotifyTimer = null;
				// A zero start time means OBTAINING_IPADDR was never handled after arming, for
				// example a disconnect during authentication, so there is no DHCP interval to
				// report.
				if (m_QoSMetricEvalPreConnectStartTime != 0)
				{
					MNDLog.v(LOGTAG,
							"FinishEvaluation(), finishing evaluation for m_QosSSID="
									+ m_QosSSID + ", m_QosBSSID="
									+ m_QosBSSID);
					// CalculateDHCPResponseTime also stores the DhcpInfo and elapsed time that the
					// response reads, so it must run before PrepareResponse.
					if (ShouldEvaluateMetricOnProfile(m_QosSSID, m_QosBSSID))
					{
						CalculateDHCPResponseTime();
						PrepareResponse(m_MetricType);
					}
				} else
				{
					MNDLog
							.i(
									LOGTAG,
									"[HandleSystemNotifications:NETWORK_STATE_CHANGED_ACTION][QoS_Tracking] "
											+ "Skip sending of DHCP test result because m_QoSMetricEvalPreConnectStartTime:"
											+ m_QoSMetricEvalPreConnectStartTime
											+ " and DHCP test never started !!!");
				}
				// Cleared whether or not a result was sent, so the next connecting state can arm a
				// new test.
				m_MetricEvaluationInProgress = false;
				MNDLog.i(LOGTAG,
						"[HandleSystemNotifications:NETWORK_STATE_CHANGED_ACTION][QoS_Tracking] "
								+ "m_MetricEvaluationInProgress:"
								+ m_MetricEvaluationInProgress);
			}
		}
	}

	/**
	 * Only messages with what == 0 are handled, and msg.obj must hold the Intent. Three actions
	 * are recognised: Wi-Fi network state changes, supplicant state changes and the
	 * blacklisted-profile notice; any other action is ignored.
	 */
	@Override
	public void HandleSystemNotifications(Message msg)
	{
		Intent intent = (Intent) msg.obj;
		if (intent == null)
		{
			MNDLog.e(LOGTAG, "HandleSystemNotifications intent == null");
			return;
		}

		MNDLog.v(LOGTAG, "HandleSystemNotifications(), intent action = "
				+ UtilityFuncs.sanitizeInput(intent.getAction()));
		switch (msg.what)
		{
		case 0:
			// Only Wi-Fi NetworkInfo counts. CONNECTING and AUTHENTICATING arm a test,
			// OBTAINING_IPADDR starts timing, and every other detailed state goes to
			// FinishEvaluation.
			if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
			{
				NetworkInfo networkInfo = intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (networkInfo != null
						&& networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
				{
					MNDLog.i(LOGTAG,
							"HandleSystemNotifications(), handling "
									+ networkInfo.getDetailedState().name()
									+ ", m_MetricEvaluationInProgress="
									+ m_MetricEvaluationInProgress);
					// Arming on several states is harmless: once a test is in progress
					// EvaluateMetric returns early, so repeated notifications do not restart it.
					if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTING)
					{
						PrepareEvaluateMetric();
					}
					else if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.AUTHENTICATING)
					{
						PrepareEvaluateMetric();
					}
					else if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.OBTAINING_IPADDR)
					{
						Handle_OBTAINING_IPADDR_Message("WifiManager.NETWORK_STATE_CHANGED_ACTION");
					}
					else
					{
						FinishEvaluation(networkInfo);
					}
				}
			} else if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION))
			{

				// WifiManager.SUPPLICANT_STATE_CHANGED_ACTION can give detailed
				// state update.
				WifiManager wifiMan = (WifiManager) m_Service
						.getApplicationContext().getSystemService(
								Context.WIFI_SERVICE);
				// The supplicant state is read from the live connection info, not from the intent,
				// and mapped with WifiInfo.getDetailedStateOf.
				WifiInfo wifiInf = wifiMan.getConnectionInfo();
				SupplicantState supplicantState = wifiInf
						.getSupplicantState();
				NetworkInfo.DetailedState detailedState = WifiInfo
						.getDetailedStateOf(supplicantState);

				MNDLog.i(LOGTAG,
						"HandleSystemNotifications(), handling "
								+ supplicantState.name() + "("
								+ detailedState.name()
								+ "), m_MetricEvaluationInProgress="
								+ m_MetricEvaluationInProgress);
				// ASSOCIATING arms a test here, in addition to the CONNECTING and AUTHENTICATING
				// network states.
				if (supplicantState == SupplicantState.ASSOCIATING)
				{
					PrepareEvaluateMetric();

				}
				// Apart from OBTAINING_IPADDR, the mapped state is only mirrored into
				// m_NetworkDetailedState. Unlisted states such as CONNECTING become IDLE, which
				// also clears an OBTAINING_IPADDR marker.
				switch (detailedState)
				{
				case OBTAINING_IPADDR:
					Handle_OBTAINING_IPADDR_Message("WifiManager.SUPPLICANT_STATE_CHANGED_ACTION");
					break;
				case CONNECTED:
					m_NetworkDetailedState = NetworkInfo.DetailedState.CONNECTED;
					break;
				case DISCONNECTED:
					m_NetworkDetailedState = NetworkInfo.DetailedState.DISCONNECTED;
					break;
				case DISCONNECTING:
					m_NetworkDetailedState = NetworkInfo.DetailedState.DISCONNECTING;
					break;
				case FAILED:
					m_NetworkDetailedState = NetworkInfo.DetailedState.FAILED;
					break;
				case SCANNING:
					m_NetworkDetailedState = NetworkInfo.DetailedState.SCANNING;
					break;
				case SUSPENDED:
					m_NetworkDetailedState = NetworkInfo.DetailedState.SUSPENDED;
					break;
				case IDLE:
				default:
					m_NetworkDetailedState = NetworkInfo.DetailedState.IDLE;
				}

			}
			else if (intent.getAction().equals(
					"com.dallenia.netwise.NOTIFY_LIST_OF_BLACKLISTED_PROFILES"))
			{
				// A blacklist notice can only cancel a test whose BSSID is known; with no BSSID
				// recorded it is ignored.
				if (m_QosBSSID == null || m_QosBSSID.isEmpty())
				{
					break;
				}
				if (!intent
						.hasExtra("com.dallenia.netwise.extra.BLACKLISTSTRUCT_ARRAY"))
				{
					MNDLog.i(LOGTAG,
							"HandleSystemNotifications(),  intent did not contain any blacklisted profiles");
					break;
				}
				List<BlacklistStruct> intentList = intent
						.getParcelableArrayListExtra("com.dallenia.netwise.extra.BLACKLISTSTRUCT_ARRAY");
				MNDLog
						.i(
								LOGTAG,
								"[MND_7878][NOTIFY_LIST_OF_BLACKLISTED_PROFILES]:- count of blacklisted profiles is "
										+ intentList.size());
				// compareTo returning 0 means an exact, case-sensitive BSSID match. A match
				// cancels the test without sending a result; the start time stays as is until the
				// next test resets it to 0.
				for (BlacklistStruct thisBlacklistedAP : intentList)
				{
					if (thisBlacklistedAP.bssid.compareTo(m_QosBSSID) == 0)
					{
						MNDLog.i(LOGTAG,
								"[MND_7878][NOTIFY_LIST_OF_BLACKLISTED_PROFILES]:-"
										+ " Canceling the in-progress DHCP test... ssid:"
										+ thisBlacklistedAP.ssid + " bssid:"
										+ thisBlacklistedAP.bssid);
						m_MetricEvaluationInProgress = false;
						if (thresholdExpireNotifyTimer != null)
						{
							thresholdExpireNotifyTimer.cancel();
						}
						thresholdExpireNotifyTimer = null;
					}
				}
			}

		}
	}

	/**
	 * Starts timing the DHCP phase. It acts only when a test is armed and the state is not already
	 * OBTAINING_IPADDR, so the network-state and supplicant-state intents, which can both report
	 * this phase, start the clock once.
	 */
	private void Handle_OBTAINING_IPADDR_Message(String Source)
	{
		WifiManager wifiMan;
		if (m_MetricEvaluationInProgress == false)
		{
			MNDLog.v(LOGTAG,
					"Handle_OBTAINING_IPADDR_Message(), [" + Source
							+ "], m_MetricEvaluationInProgress = "
							+ m_MetricEvaluationInProgress);
			return;
		}

		else
		{
			// Already handling an OBTAINING_IPADDR message; ignore duplicates.
			if (m_NetworkDetailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR)
			{
				MNDLog
						.i(LOGTAG,
								"[QoS_Tracking] Previous Metric Evaluation is still "
										+ " in progress. m_MetricEvaluationInProgress is "
										+ m_MetricEvaluationInProgress);
				return;
			}
			// Setting the marker first makes the second intent for the same phase return at the
			// duplicate check above.
			m_NetworkDetailedState = NetworkInfo.DetailedState.OBTAINING_IPADDR;
			// SSID and BSSID are re-read here, so the result names the network that is obtaining
			// an address.
			m_QosSSID = WiFiEngine.getCurrentSSID(m_Service
					.getApplicationContext());
			m_QosBSSID = WiFiEngine.getCurrentBSSID(m_Service
					.getApplicationContext());
			MNDLog
					.i(LOGTAG,
							"["
									+ Source
									+ " ] [QoS_Tracking] Handling "
									+ " OBTAINING_IPADDR. m_MetricEvaluationInProgress is "
									+ m_MetricEvaluationInProgress);
			// elapsedRealtime counts milliseconds since boot, including deep sleep, so wall-clock
			// changes do not skew the interval. A nonzero value later tells FinishEvaluation and
			// onFinish that the DHCP phase was reached.
			m_QoSMetricEvalPreConnectStartTime = SystemClock.elapsedRealtime();

			MNDLog
					.i(LOGTAG,
							"["
									+ Source
									+ " ] [QoS_Tracking] Handling "
									+ " OBTAINING_IPADDR .metric collection started for "
									+ " input SSID: " + m_QosSSID
									+ ", BSSID: " + m_QosBSSID
									+ ", at m_QoSMetricEvalPreConnectStartTime: "
									+ m_QoSMetricEvalPreConnectStartTime);
			// The threshold also sets the timeout. With a threshold of 3000 ms and no CONNECTED or
			// DISCONNECTED state within 3000 ms, QoSTimer.onFinish reports the test.
			long thresholdVal = m_MetricInfoForQos.m_QoSThreshold;
			boolean bConnectOperationCompleted = false;
			if ((IsConnectedOrConnecting(m_Service) == 1)
					&& (IsConnected(m_Service, m_nQosSourceTechType) == 1))
			{
				bConnectOperationCompleted = true;
			}
			// Any leftover timer is cancelled before the reference is replaced; otherwise it would
			// still fire and report this test early.
			if (thresholdExpireNotifyTimer != null)
			{
				MNDLog
						.v(LOGTAG,
								"Handle_OBTAINING_IPADDR_Message(), canceling existing timer...");
				thresholdExpireNotifyTimer.cancel();
			}
			MNDLog
					.i(LOGTAG,
							"["
									+ Source
									+ " ] [QoS_Tracking] Handling "
									+ " OBTAINING_IPADDR. Starting QosTimer for "
									+ thresholdVal
									+ " milliseconds bConnectOperationCompleted is "
									+ bConnectOperationCompleted + "");
			thresholdExpireNotifyTimer = new QoSTimer(thresholdVal);
			thresholdExpireNotifyTimer.start();
			// Setting our System Wifi Info Object.
			wifiMan = (WifiManager) m_Service.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			// m_QosWifiInfo is refreshed from the connection as it stands when timing starts.
			if (wifiMan != null)
			{
				m_QosWifiInfo = wifiMan.getConnectionInfo();
			}
		}
	}

	/***
	 * This returns the time in Milliseconds
	 */
	private long CalculateDHCPResponseTime()
	{
		// Returns 0 and touches no field when no test is armed. Otherwise it stores the DhcpInfo,
		// connection info and elapsed time for the response builders; both callers rely on the
		// stored m_QoSMetricEvalTimeElapsed, not the return value.
		if (m_MetricEvaluationInProgress)
		{
			WifiManager wifiMan = (WifiManager) m_Service
					.getApplicationContext().getSystemService(
							Context.WIFI_SERVICE);
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			m_connectedDhcpInfo = wifiMan.getDhcpInfo();
			m_QosWifiInfo = wifiInf;

			// Example: a start at 120000 ms and now at 120750 ms give 750 ms; a start time of 0
			// means the DHCP phase was never seen and yields 0.
			if (m_QoSMetricEvalPreConnectStartTime > 0)
			{
				m_QoSMetricEvalTimeElapsed = SystemClock.elapsedRealtime()
						- m_QoSMetricEvalPreConnectStartTime;
			}
			else
				m_QoSMetricEvalTimeElapsed = 0;
			Context curContext = m_Service.getApplicationContext();
			MNDLog
					.i(LOGTAG,
							"[QoS_Tracking][CalculateDHCPResponseTime]"
									+ " current SSID: "
									+ WiFiEngine.getCurrentSSID(curContext)
									+ ", current BSSID: "
									+ WiFiEngine.getCurrentBSSID(curContext));
			MNDLog
					.i(LOGTAG,
							"[QoS_Tracking][CalculateDHCPResponseTime]"
									+ " QoS metric collection ends for"
									+ " input SSID: " + m_QosSSID
									+ ", input BSSID: " + m_QosBSSID
									+ "; QOS_METRIC_VALUE (elapsed time): "
									+ m_QoSMetricEvalTimeElapsed
									+ " milliseconds");
			return m_QoSMetricEvalTimeElapsed;
		}
		else
		{
			MNDLog
					.i(LOGTAG,
							"[QoS_Tracking][CalculateDHCPResponseTime].Metric Evaluation is not in progress");
		}

		return 0l;
	}

	/***
	 * Prepares the pre-connect DHCP response evaluation. This is not taking
	 * any time measurements, just a state management for the evaluation cycle.
	 * 
	 * @return true if the evaluation was started
	 */
	private boolean Evaluate_PRE_CONNECT_DHCP_RESPONSE()
	{
		// Without the service no system service can be reached, so the test is not armed.
		if (m_Service == null)
		{
			MNDLog
					.e(LOGTAG,
							"Evaluate_PRE_CONNECT_DHCP_RESPONSE(), m_Service is NULL");
			return false;
		} else
			MNDLog
					.v(LOGTAG,
							"Evaluate_PRE_CONNECT_DHCP_RESPONSE(), m_NetworkDetailedState = "
									+ m_NetworkDetailedState);

		// While the previous attempt is still marked as obtaining an address, the request is
		// refused. FinishEvaluation clears the marker, and so does any mapped supplicant state
		// other than OBTAINING_IPADDR.
		if (m_NetworkDetailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR)
		{
			// Already obtaining an IP address, so ignore this request.
			m_MetricEvaluationInProgress = false;
			return false;
		}

		// Prepare for evaluation
		m_MetricEvaluationInProgress = true;
		m_ResponseRequired = true;
		// A zero start time marks the test as armed but not yet timing;
		// Handle_OBTAINING_IPADDR_Message fills it in.
		m_QoSMetricEvalPreConnectStartTime = 0;
		// Setting our System Wifi Info Object.
		WifiManager wifiMan = (WifiManager) m_Service.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiMan != null)
		{
			m_QosWifiInfo = wifiMan.getConnectionInfo();

			// These WifiInfo values are overwritten with the WiFiEngine values once
			// OBTAINING_IPADDR is handled.
			m_QosSSID = m_QosWifiInfo.getSSID();
			m_QosBSSID = m_QosWifiInfo.getBSSID();
		}
		MNDLog.v(LOGTAG,
				"Evaluate_PRE_CONNECT_DHCP_RESPONSE(), m_QosSSID = "
						+ m_QosSSID + ", m_QosBSSID = " + m_QosBSSID);
		return true;
	}

	/**
	 * Picks the metric settings for the network being joined. The global PRE_CONNECT_DHCP_RESPONSE
	 * settings are replaced by the per-profile ones when the current SSID's policy overrides
	 * global QoS settings. Configured networks are refreshed before the policy lookup.
	 */
	private void PrepareEvaluateMetric()
	{
		WifiConfigurationManager.getInstance().updateConfiguredNetworks();

		// call Evaluate metric now
		NWDQoSMetricInfo qoSMetricInfo = QoSMetricEngine
				.getQoSMetricInfo(NWDQoSMetricInfo.NWDQoSMetricType.PRE_CONNECT_DHCP_RESPONSE);

		WiFiProfilePolicyData profilePolicyData = ((WiFiEngine) m_Service.mnd_proxy.m_wifieng)
				.GetProfilePolicyData(WiFiEngine.getCurrentSSID(m_Service
						.getApplicationContext()));
		if (profilePolicyData != null
				&& profilePolicyData.areGlobalQoSSettingsOverriden())
		{
			qoSMetricInfo = profilePolicyData
					.getMetricinfo(NWDQoSMetricInfo.NWDQoSMetricType.PRE_CONNECT_DHCP_RESPONSE);
		}
		EvaluateMetric(qoSMetricInfo);
	}

	@Override
	public boolean EvaluateMetric(NWDQoSMetricInfo metricinfo)
	{
		// Returns false while a test is armed, so connecting-phase notifications cannot restart
		// timing. Otherwise the base class gets the metric info first, then the current SSID/BSSID
		// are captured and checked with ShouldEvaluateMetricOnProfile. Only the
		// PRE_CONNECT_DHCP_RESPONSE type arms a test; other types return true and do nothing more.
		if (m_MetricEvaluationInProgress == true)
		{
			MNDLog
					.v(LOGTAG,
							"EvaluateMetric(), m_MetricEvaluationInProgress=true, will not execute.");
			return false;
		}

		super.EvaluateMetric(metricinfo);
		MNDLog
				.i(LOGTAG,
						"[QoS_Tracking][EvaluateMetric] .Actual Request Details  "
								+ "metricinfo.m_QoSThreshold == "
								+ metricinfo.m_QoSThreshold
								+ " metricinfo.m_NetworkID == "
								+ metricinfo.m_NetworkID
								+ " metricinfo.m_SupNetWorkID == "
								+ metricinfo.m_SupNetWorkID);

		m_QosSSID = WiFiEngine.getCurrentSSID(m_Service
				.getApplicationContext());
		m_QosBSSID = WiFiEngine.getCurrentBSSID(m_Service
				.getApplicationContext());
		MNDLog.v(LOGTAG,
				"EvaluateMetric() Current SSID=" + m_QosSSID
						+ ", Current BSSID=" + m_QosBSSID);
		if (ShouldEvaluateMetricOnProfile(m_QosSSID, m_QosBSSID))
		{
			if (metricinfo.m_MetricType == NWDQoSMetricInfo.NWDQoSMetricType.PRE_CONNECT_DHCP_RESPONSE)
			{
				return Evaluate_PRE_CONNECT_DHCP_RESPONSE();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean PrepareResponse(NWDQoSMetricInfo.NWDQoSMetricType metricType)
	{

		// A response is built only for PRE_CONNECT_DHCP_RESPONSE while a test is armed; every
		// other case returns false.
		if (m_MetricEvaluationInProgress)
		{
			if (metricType == NWDQoSMetricInfo.NWDQoSMetricType.PRE_CONNECT_DHCP_RESPONSE)
			{
				return PrepareResponse_PRE_CONNECT_DHCP_RESPONSE();
			}
		}
		else
		{
			MNDLog
			.i(LOGTAG,
					"[QoS_Tracking][PrepareResponse]."
					+ "Metric Evaluation is not in progress");
		}
		return false;
	}

	public boolean PrepareResponse_PRE_CONNECT_DHCP_RESPONSE()
	{

		// Any exception while building or sending is logged and turned into false. If it comes
		// after the flag is cleared, the test stays ended without a response.
		try
		{
			MNDLog
					.i(LOGTAG,
							"[QoS_Tracking][PrepareResponse_PRE_CONNECT_DHCP_RESPONSE] "
									+ "m_MetricEvaluationInProgress:-"
									+ m_MetricEvaluationInProgress);
			// Clearing the flag first makes this the only response for the test, even if the
			// method is reached again from the timer or a later state change.
			if (m_MetricEvaluationInProgress)
			{
				// reset the Request
				m_MetricEvaluationInProgress = false;

				// send the message in case we were connected
				@SuppressWarnings("unused")
				int error = 0;
				CSEvent response;
				Boolean bBSSIDModeEnabled = ((WiFiEngine) m_Service.mnd_proxy.m_wifieng)
						.GetBSSIDModeOTA();

				// IsNetworkConnected checks the live connection against the SSID/BSSID under test.
				// A disconnected or unknown state sends nothing, while a connection to a different
				// SSID or BSSID is still reported with the mismatch flagged.
				QoSItem.CONNECTED_STATE state = QoSMetricProvider.IsNetworkConnected(m_Context,
						m_QosSSID, m_QosBSSID, m_nQosSourceTechType);
				MNDLog
				.v(LOGTAG,

						"QoS_Tracking:- [PrepareResponse_PRE_CONNECT_DHCP_RESPONSE] "
									+ "Called IsNetworkConnected() and Connection State is: "
									+ state + " m_QosSSID : " + m_QosSSID
									+ " and m_QosBSSID: " + m_QosBSSID
									+ " m_nQosSourceTechType: " + m_nQosSourceTechType);
				MNDLog
						.i(LOGTAG,
								"[QoS_Tracking][PrepareResponse_PRE_CONNECT_DHCP_RESPONSE] ENTER "
										+ "and Connection State is: " + state);
				if ((state == QoSItem.CONNECTED_STATE.NETWORK_DISCONNECTED)
						|| (state == QoSItem.CONNECTED_STATE.NETWORK_CONNECTED_STATE_UNKNOWN))
				{
					MNDLog
							.v(LOGTAG,
									"QoS_Tracking:-[NWD_149]:- Skipping "
											+ "[PrepareResponse_PRE_CONNECT_DHCP_RESPONSE] "
											+ "because we are no longer "
											+ "connected to run the QoS test.");
					return false;
				} else
				{
					if (bBSSIDModeEnabled)
					{
						MNDLog
								.i(LOGTAG,
										"[QoS_Tracking][PrepareResponse_PRE_CONNECT_DHCP_RESPONSE]"
												+ "[NWD_1088] WiFiEngine.GetBSSIDModeOTA() is "
												+ bBSSIDModeEnabled);
					}
					response = new CSEvent(
							ISEvent.SMEvtMessageType.RESPONSE_MSG);
					response.SetFromJava();
					response.SetModule("smqosmetric");
					response
							.SetCommand(NWDQoSMetricInfo.QOS_METRIC_EXECUTED_NOTIFICATION);
					
					// report whether the SSID/BSSID mismatched
					if (state == QoSItem.CONNECTED_STATE.NETWORK_CONNECTED_BSSID_MISMATCH || 
							state == QoSItem.CONNECTED_STATE.NETWORK_CONNECTED_SSID_MISMATCH )
					{
						// For a mismatch the flag takes the value of ShouldUseBSSIDConnectivity
						// for the SSID under test, so it can still be false.
						response.SetBool(NWDQoSMetricInfo.QOS_METRIC_SSID_BSSID_MISMATCH, 
								((WiFiEngine) m_Service.mnd_proxy.m_wifieng).ShouldUseBSSIDConnectivity(m_QosSSID));
						
					} else {
						response.SetBool(NWDQoSMetricInfo.QOS_METRIC_SSID_BSSID_MISMATCH, false);
					}

					// Metric details, including their broadcasts, are added before the DHCP
					// details; both read fields set by CalculateDHCPResponseTime.
					UpdateMetricDetailsAndTestStatus(response);
					UpdateDHCPDetails(response);

					// set success
					error = 0;

					// Every response that reaches this point carries error 0; pass or fail travels
					// in the execution status and response code instead.
					response.SetError(error);

					SendAMessage(response);
					
					// After reporting a mismatch, the tracked SSID/BSSID switch to the network
					// actually connected.
					if ((state == QoSItem.CONNECTED_STATE.NETWORK_CONNECTED_BSSID_MISMATCH)
							|| (state == QoSItem.CONNECTED_STATE.NETWORK_CONNECTED_SSID_MISMATCH))
					{
						m_QosSSID = WiFiEngine.getCurrentSSID(m_Service
								.getApplicationContext());
						m_QosBSSID = WiFiEngine.getCurrentBSSID(m_Service
								.getApplicationContext());
						MNDLog
								.v(LOGTAG,
										"QoS_Tracking:- [PrepareResponse_PRE_CONNECT_DHCP_RESPONSE] "
												+ "After SSID/BSSID mismatch updated"
												+ " values for m_QosSSID : " + m_QosSSID
												+ " and m_QosBSSID: " + m_QosBSSID);

					}
					MNDLog
							.i(LOGTAG,
									"[QoS_Tracking][PrepareResponse_PRE_CONNECT_DHCP_RESPONSE] "
											+ "EXIT");
					return true;
				}

			} else
			{
				MNDLog
						.i(LOGTAG,
								"[QoS_Tracking][PrepareResponse_PRE_CONNECT_DHCP_RESPONSE] "
										+ "Skipping  as m_MetricEvaluationInProgress is false");
				return false;
			}
		} catch (Exception e)
		{
			MNDLog
					.i(LOGTAG,
							"[QoS_Tracking][PrepareResponse_PRE_CONNECT_DHCP_RESPONSE] "
									+ "Exception from  PrepareResponse_PRE_CONNECT_DHCP_RESPONSE");
			return false;
		}
	}

	/**
	 * Fills the metric details and pass/fail status into the response and
	 * broadcasts the test result.
	 * 
	 * @param response
	 */
	private void UpdateMetricDetailsAndTestStatus(CSEvent response)
	{
		// Pass means the elapsed time is at most the threshold. With a threshold of 1000 ms, 750
		// ms and 1000 ms pass with score 1, while 1001 ms fails with score 0 and the
		// DHCP-over-threshold response code.
		Boolean bMetricPassedForSetThreshold;
		int passedScore = 1;
		String sSSID = this.m_QosSSID;
		String sBSSID = this.m_QosBSSID;

		// A null or empty SSID or BSSID is reported as UNKNOWN in the response, the test-result
		// intent and the QoSItem alike.
		if (sSSID == null || sSSID.length() == 0)
		{
			MNDLog
					.i(LOGTAG,
							"[QoS_Tracking][UpdateMetricDetailsAndTestStatus] "
									+ "SSID Not avilable . Set to UNKNOWN");
			sSSID = "UNKNOWN";
		}
		if (sBSSID == null || sBSSID.length() == 0)
		{
			MNDLog
					.i(LOGTAG,
							"[QoS_Tracking][UpdateMetricDetailsAndTestStatus] "
									+ "BSSID Not avilable . Set to UNKNOWN");
			sBSSID = "UNKNOWN";
		}
		response.SetString(NWDQoSMetricInfo.QOS_METRIC_INFO_SSID, sSSID);
		response.SetString(NWDQoSMetricInfo.QOS_METRIC_INFO_BSSID, sBSSID);



		// Enum values are sent by ordinal, so the receiver must use the same enum order.
		response.SetInt(NWDQoSMetricInfo.QOS_METRIC_TYPE,
				NWDQoSMetricInfo.NWDQoSMetricType.PRE_CONNECT_DHCP_RESPONSE
						.ordinal());
		// Always false here, since the threshold is always taken from m_MetricInfoForQos.
		Boolean bThresHoldNotInCFGorPolicy = false;

		// Below values will always be set , but value could be zero
		response.SetInt(NWDQoSMetricInfo.QOS_METRIC_THRESHOLD,
				m_MetricInfoForQos.m_QoSThreshold);
		// The elapsed time is narrowed to int for the response and the intent, while the QoSItem
		// keeps the long value.
		response.SetInt(NWDQoSMetricInfo.QOS_METRIC_VALUE,
				(int) m_QoSMetricEvalTimeElapsed);
		response.SetInt(NWDQoSMetricInfo.QOS_METRIC_UNIT,
				NWDQoSMetricInfo.NWDQoSMetricUnit.MILLISECONDS.ordinal());

		if (m_QoSMetricEvalTimeElapsed <= m_MetricInfoForQos.m_QoSThreshold)
		{
			bMetricPassedForSetThreshold = true;
			response.SetBool(NWDQoSMetricInfo.QOS_METRIC_EXECUTION_STATUS,
					true);
			response
					.SetInt(NWDQoSMetricInfo.QOS_METRIC_RESPONSE_CODE,
							NWDQoSMetricInfo.NWDQoSMetricResponseCode.RESPONSECODE_SUCCESS
									.ordinal());
			MNDLog
					.i(LOGTAG,
							"[QoS_Tracking] PASSED  [PrepareResponse_PRE_CONNECT_DHCP_RESPONSE]"
									+ " QoS value ("
									+ (int) m_QoSMetricEvalTimeElapsed
									+ " milliseconds) is <= Threshold value ("
									+ m_MetricInfoForQos.m_QoSThreshold
									+ " milliseconds) set from Policy");

		} else
		{
			bMetricPassedForSetThreshold = false;
			response.SetBool(NWDQoSMetricInfo.QOS_METRIC_EXECUTION_STATUS,
					false);
			response
					.SetInt(NWDQoSMetricInfo.QOS_METRIC_RESPONSE_CODE,
							NWDQoSMetricInfo.NWDQoSMetricResponseCode.RESPONSECODE_DHCP_REQUEST_GREATER_THAN_SET_THRESHOLD
									.ordinal());

			MNDLog
					.i(LOGTAG,
							"[QoS_Tracking] FAILED  [PrepareResponse_PRE_CONNECT_DHCP_RESPONSE]"
									+ " QoS value ("
									+ (int) m_QoSMetricEvalTimeElapsed
									+ " milliseconds) is > Threshold value ("
									+ m_MetricInfoForQos.m_QoSThreshold
									+ " milliseconds) set from Policy");
		}
		// Now send the data to APP even if threshold is not present.
		{
			// The result goes through the service whether it passed or failed, along with the
			// operation mode and source technology type.
			m_Service
					.SendQoSTestResultIntent(
							sSSID,
							sBSSID,
							NWDQoSMetricInfo.NWDQoSMetricType.PRE_CONNECT_DHCP_RESPONSE
									.ordinal(),
							(int) m_QoSMetricEvalTimeElapsed,
							m_MetricInfoForQos.m_QoSThreshold,
							bThresHoldNotInCFGorPolicy,
							m_OperationMode,
							bMetricPassedForSetThreshold ? 1 : 0,
							m_nQosSourceTechType
							);
           // The same result is also broadcast as a QoSItem in a QR_DATA intent.
           QoSItem item = new QoSItem().setBSSID(sBSSID).setSSID(sSSID)
        		   .setMeasuredType(NWDQoSMetricInfo.NWDQoSMetricType.PRE_CONNECT_DHCP_RESPONSE)
        		   .setMeasuredValue(m_QoSMetricEvalTimeElapsed)
        		   .setUnit(NWDQoSMetricInfo.NWDQoSMetricUnit.MILLISECONDS)
        		   .setScore(bMetricPassedForSetThreshold ? passedScore : 0);
			
			MNDLog.i(LOGTAG, "[NWD-4489]UpdateMetricDetailsAndTestStatus() QoSItem -> " + item.toString());
         	Intent qosIntent = new Intent("com.dallenia.mnd.action.QR_DATA")
         	.putExtra("com.dallenia.mnd.qrdata", item); 
            UtilityFuncs.SendBroadcast(m_Context, qosIntent);
		}

		MNDLog.i(LOGTAG, "[QoS_Tracking] Executed UpdateMetricDetailsAndTestStatus");

	}

	/**
	 * Helper function to put the m_connectedDhcpInfo details into the response
	 * 
	 * @param response
	 */
	private void UpdateDHCPDetails(CSEvent response)
	{
		// Each DhcpInfo field is sent twice, as the raw int and as a string from
		// UtilityFuncs.IntToIP. m_connectedDhcpInfo must have been set by
		// CalculateDHCPResponseTime before this runs.
		response.SetInt(NWDQoSMetricInfo.QOS_METRIC_INFO_IPADDRESS,
				m_connectedDhcpInfo.ipAddress);
		response.SetInt(NWDQoSMetricInfo.QOS_METRIC_INFO_GATEWAY,
				m_connectedDhcpInfo.gateway);
		response.SetInt(NWDQoSMetricInfo.QOS_METRIC_INFO_DNS1,
				m_connectedDhcpInfo.dns1);
		response.SetInt(NWDQoSMetricInfo.QOS_METRIC_INFO_DNS2,
				m_connectedDhcpInfo.dns2);
		response.SetInt(NWDQoSMetricInfo.QOS_METRIC_INFO_SERVER_ADDRESS,
				m_connectedDhcpInfo.serverAddress);
		response.SetInt(NWDQoSMetricInfo.QOS_METRIC_INFO_LEASE_DURATION,
				m_connectedDhcpInfo.leaseDuration);

		response.SetString(
				NWDQoSMetricInfo.QOS_METRIC_INFO_IPADDRESS_AS_STRING,
				UtilityFuncs.IntToIP(m_connectedDhcpInfo.ipAddress));
		response.SetString(
				NWDQoSMetricInfo.QOS_METRIC_INFO_GATEWAY_AS_STRING,
				UtilityFuncs.IntToIP(m_connectedDhcpInfo.gateway));
		response.SetString(NWDQoSMetricInfo.QOS_METRIC_INFO_DNS1_AS_STRING,
				UtilityFuncs.IntToIP(m_connectedDhcpInfo.dns1));
		response.SetString(NWDQoSMetricInfo.QOS_METRIC_INFO_DNS2_AS_STRING,
				UtilityFuncs.IntToIP(m_connectedDhcpInfo.dns2));
		response
				.SetString(
						NWDQoSMetricInfo.QOS_METRIC_INFO_SERVER_ADDRESS_AS_STRING,
						UtilityFuncs
								.IntToIP(m_connectedDhcpInfo.serverAddress));
		response.SetString(
				NWDQoSMetricInfo.QOS_METRIC_INFO_LEASE_DURATION_AS_STRING,
				UtilityFuncs.IntToIP(m_connectedDhcpInfo.leaseDuration));


		MNDLog.i(LOGTAG, "[QoS_Tracking] Executed UpdateDHCPDetails");
	}
	/**
	 * Timeout for one test. Its tick interval of half the threshold does nothing, so only onFinish
	 * matters.
	 */
	private class QoSTimer extends CountDownTimer
	{
		QoSTimer(long millisInFuture)
		{
			super(millisInFuture, millisInFuture / 2);
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
			// do nothing
		}

		@Override
		public void onFinish()
		{

			MNDLog
					.i(LOGTAG,
							"[QoS_Tracking][Threshold Timer elapsed,"
									+ "Stopping all metric evaluation. ");
			// Reports the test as FinishEvaluation does, using the time measured until the timer
			// fired. If the test has already ended, CalculateDHCPResponseTime and PrepareResponse
			// do nothing because the flag is off.
			if (m_QoSMetricEvalPreConnectStartTime != 0)
			{

				MNDLog.v(LOGTAG,
						"onFinish(), timed out evaluation for m_QosSSID="
								+ m_QosSSID + ", m_QosBSSID="
								+ m_QosBSSID);
				if (ShouldEvaluateMetricOnProfile(m_QosSSID, m_QosBSSID))
				{
					CalculateDHCPResponseTime();
					PrepareResponse(m_MetricType);
				}
			} else
			{
				MNDLog
						.i(LOGTAG,
								"[onFinish][QoS_Tracking] "
										+ "Skip sending of DHCP test result because m_QoSMetricEvalPreConnectStartTime:"
										+ m_QoSMetricEvalPreConnectStartTime
										+ " and DHCP test never started !!!");
			}
			// Cleared even when nothing was reported, so a timed-out test never blocks the next
			// one.
			m_MetricEvaluationInProgress = false;
		}
	}
}
