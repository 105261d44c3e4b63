/*
 * Turns text commands into analytics events recorded through a Titan instance, and uploads them to
 * the analytics server on a policy-driven timer. ProcessCommand receives each command, with
 * arguments carried as "param1", "param2", … strings that are read until the first empty one. Each
 * event begins with titan_event_begin and gets its fields, device byte counts, an optional
 * location ID and a sequence number before titan_event_end; enabled child events are then
 * requested by broadcast or handed to ApplicationAnalytics. A Handler on the constructing thread's
 * Looper runs the periodic upload and the policy-readiness poll, and it queues NWDOperation events
 * that report negative byte counts. Upload timestamps and the sequence counter persist in
 * SharedPreferences so timing survives restarts; after each event is added, the Titan database may
 * be trimmed according to policy.
 */
package com.dallenia.mnd;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dallenia.analytics.ApplicationAnalytics;
import com.dallenia.analytics.DeviceByteCountHelper;
import com.dallenia.analytics.EventFields;
import com.dallenia.analytics.Events;
import com.dallenia.analytics.Technology;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import com.dallenia.smevent.ISMEventEngine;
import com.dallenia.smevent.ISMEventEngineWrapper;
import com.dallenia.titan.android.Titan;
import com.dallenia.titan.android.TitanReturnType;
import com.dallenia.titan.android.titan_error;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * ProcessCommand is the entry point for engine commands; StopAction cancels the handler timers and
 * shuts Titan down. The synchronized methods share this instance's lock, so only one Titan event
 * is built or uploaded at a time.
 */
public class TitanEngine extends ISMEventEngine {
	
	private MNDService m_mndService = null;
	/**
	 * Assigned only in startPeriodicAnalyticsLoop from the service proxy; UploadDataToServer reads
	 * it for the roaming check.
	 */
	private WWANEngine m_wwanEngine = null;
	private Context m_context = null;
	/**
	 * Supplied through SetAppAnalytics; while it is null, SendAppInfoRequest logs a warning and
	 * drops the child request.
	 */
	private ApplicationAnalytics m_AppAnalytics = null;

	private static final String TAG = "MNDLOG_JAVA_TITANENGINE";
	private static final boolean Is_Verbose = false;
	/**
	 * Error code written into every ProcessCommand response and into the deleted-records
	 * notification.
	 */
	private static final int errorSucceeded = 0;

	/**
	 * Session ID string from the latest Disconnect event; AppInfo events whose own session ID is
	 * "0" or "-1" reuse it.
	 */
	private String m_SavedSessionIdStr = "";
	private PolicySettingsEngine m_policysettingseng = null;
	/**
	 * Created in the constructor, so its messages run on the Looper of whichever thread built this
	 * engine.
	 */
	private MessageHandler m_handler = null;

	/**
	 * Seeded with the current epoch seconds so IDs from a new process start are unlikely to repeat
	 * earlier ones; getAndIncrement hands each caller a distinct value, e.g. 1,500,000,000 then
	 * 1,500,000,001.
	 */
	private static AtomicInteger s_LocationID = new AtomicInteger((int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));

	private SharedPreferences m_prefs = null;
	/**
	 * Time the periodic upload timer last fired or was reset; after a restart,
	 * startPeriodicAnalyticsLoop uses it to wait only for the remainder of the interval.
	 */
	private static final String SEND_ANALYTICS_PERIODIC_TIMESTAMP = "send_analytics_periodic_timestamp";
	/**
	 * Time of the last successful upload (or of first initialization); UploadDataToServer measures
	 * the reporting interval from it.
	 */
	private static final String LAST_ANALYTICS_UPLOAD_TIMESTAMP = "last_analytics_upload_timestamp";
	/**
	 * Last sequence number issued; the next event receives this value plus one.
	 */
	private static final String LAST_SEQUENCE_NUMBER = "last_sequence_number";

	/**
	 * Message codes for MessageHandler: periodic upload, policy readiness poll and a queued
	 * NWDOperation event.
	 */
	private static final int SEND_ANALYTICS_PERIODIC = 100;
	private static final int CHECK_POLICY_SETTINGS_READY = 101;
	private static final int SEND_OPERATION_EVENT = 102;

	/**
	 * Session ID parsed from the last event that was neither Disconnect nor AppInfo; -1 means no
	 * session, which also stops SetMobilityState from requesting a location.
	 */
	private int m_nSavedSessionId = -1;
	private NetWiseConstants.MobilityState m_MobilityState = NetWiseConstants.MobilityState.UNKNOWN;

	private Titan mTitan;

	// Device Byte Count
	private DeviceByteCountHelper mDeviceByteCountHelper = null;
	/**
	 * These three are filled together by initializeDeviceByteCountHelper, which runs when the
	 * first SystemInfo event is named; connection and RxTxData events read them afterwards.
	 */
	private DeviceByteCountHelper.TrafficStatsByteCountHelper mTrafficStatsByteCountHelper = null;
	private DeviceByteCountHelper.NetworkStatsByteCountHelper mNetworkStatsByteCountHelper = null;
	private NetworkStatisticsHTCEVO4G mNetworkStatisticsHTCEVO4G = null;

	/**
	 * Policy-enabled parameter IDs, kept sorted so isAnalyticsParameterSupported can
	 * binary-search; loaded once, from whichever source supplies it first.
	 */
	private String[] mAnalyticsParameters = null;

	/**
	 * Takes its Context from the application rather than from srvc; mTitan is created before any
	 * other field is set.
	 */
	TitanEngine(MNDService srvc, PolicySettingsEngine policysettingseng) {
		Context context = SMSIMNDApplication.getContext();

		// mTitan has to be initialized before anything else to avoid null pointer exceptions
		mTitan = new Titan(context, null, false);

		m_mndService = srvc;
		m_context = context;
		m_policysettingseng = policysettingseng;

		// Get shared preferences
		m_prefs = m_context.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE);

		// Bound to the current thread's Looper, so the constructor must run on a thread that has
		// one.
		m_handler = new MessageHandler();

	}

	/**
	 * Check if the given Analytics parameter is in the sorted mAnalyticsParameters array.
	 * 
	 * @param parameterID
	 * @return true if the parameter is supported
	 */
	private boolean isAnalyticsParameterSupported(String parameterID) {
		boolean bRet = false;

		// While the list is not loaded, every optional field is treated as unsupported, so events
		// go out without those fields rather than failing.
		if (mAnalyticsParameters == null || mAnalyticsParameters.length == 0) {
			MNDLog.e(TAG, "[NWD-2369] isAnalyticsParameterSupported(): mAnalyticsParameters is unavailable!");
			bRet = false;
		} else {
			// binarySearch gives a non-negative index only on an exact, case-sensitive match, and
			// is reliable only because the array was sorted when it was loaded.
			if (Arrays.binarySearch(mAnalyticsParameters, parameterID) >= 0) {
				bRet = true;
			}
		}

		return bRet;
	}

	/**
	 * Acts only on a change of state; when the new state is known and a session is saved, it asks
	 * for a location under a fresh location ID on the active network.
	 */
	void SetMobilityState(NetWiseConstants.MobilityState mobilityState) {
		MNDLog.i(TAG, "[NWD-4217] SetMobilityState( " + mobilityState + " )");
		if (m_MobilityState != mobilityState) {
			m_MobilityState = mobilityState;
			if (m_MobilityState != NetWiseConstants.MobilityState.UNKNOWN) {
				MNDLog.d(TAG, "[NWD-4217] m_nSavedSessionId = "+m_nSavedSessionId);
				if (m_nSavedSessionId != -1) {
					// Wi-Fi is checked first, so when both networks are up the request is tagged
					// as Technology.WIFI.
					if (WiFiEngine.IsConnected(false, m_context) == ConnectivityManager.TYPE_WIFI) {
						MNDLog.d(TAG, "[NWD-4217] Calling SendCurrentLocationRequest() for TYPE_WIFI");
						SendCurrentLocationRequest(Technology.WIFI, m_nSavedSessionId, s_LocationID.getAndIncrement());
					} else {
						if (WWANEngine.IsNetworkConnected(m_context)) {
							MNDLog.d(TAG, "[NWD-4217] Calling SendCurrentLocationRequest() for TYPE_MOBILE");
							SendCurrentLocationRequest(Technology.WWAN, m_nSavedSessionId, s_LocationID.getAndIncrement());
						} else {
							MNDLog.d(TAG, "[NWD-4217] WIFI and WWAN not connected");
						}
					}
				}
			}
		}
	}

	/**
	 * Schedules the next SEND_ANALYTICS_PERIODIC so that the interval counts from the last firing
	 * stored in preferences. Example: with a 3,600,000 ms interval and a last firing 1,000,000 ms
	 * ago, the delay is 2,600,000 ms; at 4,000,000 ms ago it is 0 and fires at once.
	 */
	private void startPeriodicAnalyticsLoop() {
		MNDLog.i(TAG, "[NWD-2475] startPeriodicAnalyticsLoop()");

		// Keeps at most one periodic message queued, however often this is called.
		m_handler.removeMessages(SEND_ANALYTICS_PERIODIC);
		if (m_policysettingseng.ArePolicySettingsReady()) {
			m_wwanEngine = (WWANEngine) m_mndService.mnd_proxy.m_wwaneng;

			long lastTimeStamp = m_prefs.getLong(SEND_ANALYTICS_PERIODIC_TIMESTAMP, 0L);
			long nowTimeStamp = System.currentTimeMillis();
			long nextTimeDelta = (long) m_policysettingseng.AnalyticsReportingTimerInms;
			long delta = nowTimeStamp - lastTimeStamp;

			// A zero timestamp means the timer never ran: the full interval is used and now is
			// stored as the start. A non-positive delta (clock moved back) also keeps the full
			// interval.
			if (lastTimeStamp > 0) {
				if (delta > 0) {
					if (delta > nextTimeDelta) {
						nextTimeDelta = 0;
					} else {
						nextTimeDelta -= delta;
					}
				}
			} else {
				SharedPreferences.Editor editor = m_prefs.edit();
				editor.putLong(SEND_ANALYTICS_PERIODIC_TIMESTAMP, nowTimeStamp);
				editor.apply();
			}

			// Seeds the upload timestamp so UploadDataToServer has a base to measure the interval
			// from.
			if (m_prefs.getLong(LAST_ANALYTICS_UPLOAD_TIMESTAMP, 0L) == 0L) {
				SharedPreferences.Editor editor = m_prefs.edit();
				editor.putLong(LAST_ANALYTICS_UPLOAD_TIMESTAMP, nowTimeStamp);
				editor.apply();
				MNDLog.i(TAG, "[NWD-2475] startPeriodicAnalyticsLoop: Initializing LAST_ANALYTICS_UPLOAD_TIMESTAMP");
			}

			MNDLog.i(TAG, "[NWD-2475] SAP: lastTimeStamp = " + lastTimeStamp + ", nowTimeStamp = " + nowTimeStamp);
			MNDLog.i(TAG, "[NWD-2475] Setting next SEND_ANALYTICS_PERIODIC to " + nextTimeDelta + " msecs");
			m_handler.sendEmptyMessageDelayed(SEND_ANALYTICS_PERIODIC, (int) nextTimeDelta);

		} else {
			MNDLog.i(TAG, "[NWD-2475] startPeriodicAnalyticsLoop(): Policy not ready");
			// Policy is not ready yet, so poll again in 1000 ms; the CHECK_POLICY_SETTINGS_READY
			// handler keeps polling until it is.
			m_handler.sendEmptyMessageDelayed(CHECK_POLICY_SETTINGS_READY, 1000);
		}
	}

	/**
	 * Called after a successful titan_send with the time taken before the send; both timestamps
	 * move to that time and the timer restarts with the full interval.
	 */
	private void titanPostedSuccessfully(long currentTime) {
		int timerDuration = (int) m_policysettingseng.AnalyticsReportingTimerInms;
		MNDLog.i(TAG, "[NWD-2475] titanPostedSuccessfully(): Resetting periodic delay upload timer to " + timerDuration + " msecs");
		m_handler.removeMessages(SEND_ANALYTICS_PERIODIC);
		SharedPreferences.Editor editor = m_prefs.edit();
		MNDLog.i(TAG, "[NWD-2475] titanPostedSuccessfully(): timestamp " + currentTime);
		editor.putLong(SEND_ANALYTICS_PERIODIC_TIMESTAMP, currentTime);
		editor.putLong(LAST_ANALYTICS_UPLOAD_TIMESTAMP, currentTime);
		editor.apply();
		m_handler.sendEmptyMessageDelayed(SEND_ANALYTICS_PERIODIC, timerDuration);
	}

	/**
	 * True when no reduction time was ever stored (elapsed is -1) or when elapsed milliseconds
	 * strictly exceed the policy back-off. Example: back-off 600,000 with elapsed 700,000 gives
	 * true; at exactly 600,000 it gives false.
	 */
	private boolean IsFileSizeReductionOverDue()
	{
		boolean bVal = false;
		double lVal = GetElapsedTimeFromLastDataFileSizeReductionInms();
		if(m_policysettingseng != null && m_policysettingseng.m_FileSizeReductionData != null)
		{
			double lBackOffduration = m_policysettingseng.m_FileSizeReductionData.m_nBackOffDuration;
			// -1 comes only from a missing preference; a stored time later than now yields 0 and
			// therefore waits out the back-off.
			if(lVal == -1)
			{
				MNDLog.d(TAG,"[NWD_2594_FileSize_Tracking] IsFileSizeReductionOverDue 'Shared preference entry is not yet created. Allowing the check for the first time");
				bVal = true;
			}
			else
			{
				double diff = lBackOffduration-lVal;
				if(lVal > lBackOffduration)
				{
					MNDLog.d(TAG,"[NWD_2594] IsFileSizeReductionOverDue Executing FileSizeReduction as ElapsedDuration("+lVal+") is GREATER THAN BackOffDuration("+lBackOffduration+"),diff time is "+diff);
					bVal = true;
				}
				else
				{
					MNDLog.d(TAG,"[NWD_2594] IsFileSizeReductionOverDue Skipping FileSizeReduction,diff time is "+diff);
				}
			}
		}
		else
		{
			MNDLog.d(TAG,"[NWD_2594_FileSize_Tracking] IsFileSizeReductionOverDue m_policysettingseng is not ready !!!");
			bVal = false;
		}
		return bVal;
	}

	/**
	 * Loads the supported-parameter list from policy; has no effect if an earlier
	 * SUPPORTED_PARAMETERS field already loaded it.
	 */
	void PolicyEngineSettingsReady() {
		// Preload the supported analytics parameters from policy
		getSupportedAnalyticsParameters();
	}

	/**
	 * Get the Analytics parameters supported by client manage data plans.
	 */
	private void getSupportedAnalyticsParameters() {
		getSupportedAnalyticsParameters(true, null);
	}

	/**
	 * Get the Analytics parameters supported by client manage data plans.
	 * 
	 * @param params
	 */
	private void getSupportedAnalyticsParameters(String params) {
		getSupportedAnalyticsParameters(false, params);
	}

	/**
	 * Get the Analytics parameters supported by clientManageDataPlans.
	 * Initialize mAnalyticsParameters if already not then sort it.
	 * 
	 * @param getParamsFromPolicySettingsEngine
	 * @param params
	 */
	private void getSupportedAnalyticsParameters(boolean getParamsFromPolicySettingsEngine, String params) {
		// Loads only when the list is empty, so once set, later policy values or
		// SUPPORTED_PARAMETERS fields are ignored.
		if (mAnalyticsParameters == null || mAnalyticsParameters.length <= 0) {
			if (getParamsFromPolicySettingsEngine) {
				// split drops trailing empty strings, so input made only of commas gives zero
				// entries and resets the list to null. Example: "b,a,c" sorts to {"a","b","c"}.
				mAnalyticsParameters = m_policysettingseng.AnalyticsParameters.split(",");
			} else {
				mAnalyticsParameters = params.split(",");
			}

			if (mAnalyticsParameters.length == 0) {
				mAnalyticsParameters = null;
				MNDLog.e(TAG, "[NWD-2369] getSupportedAnalyticsParameters(String params): data not available!");
			} else {
				Arrays.sort(mAnalyticsParameters);
			}
		}
	}

	void SetAppAnalytics(ApplicationAnalytics instance) {
		m_AppAnalytics = instance;
	}

	/**
	 * Every response reports success whatever the command does; unrecognized commands are ignored,
	 * and the passed-in response object is returned.
	 */
	@Override
	public ISEvent ProcessCommand(ISEvent command, ISEvent response) {
		response.SetError(errorSucceeded);
		String myCommand = command.GetCommand();
		response.SetModule("titanengine");

		// Since Titan engine doesn't really do anything with the result of the interface, just process
		// the command

		MNDLog.i(TAG, "@ttn ++TitanEngine..ProcessCommand Command=" + command.GetCommand());
		switch (myCommand) {
		case "initializetitan":
			ProcessCommandInitialize(command);
			break;

		case "shutdowntitan":
			ProcessCommandShutdown(command);
			break;

		case "addtitanevent":
			ProcessCommandAdd(command);
			break;

		case "sendtitan":
			ProcessCommandSend();
			break;

		case "decrypttitanfile":
			ProcessCommandDecrypt(command);
			break;

		}

		return response;
	}

	/**
	 * Reads "name=value" pairs from param1, param2, … until a value is empty, splitting at the
	 * first '=' so "application_id=a=b" sets application_id to "a=b". Unknown names are ignored; a
	 * repeated name keeps the last value.
	 */
	private void ProcessCommandInitialize(ISEvent command) {

		if (isTitanInitialized() == false) {

			SharedPreferences.Editor editor = m_prefs.edit();

			int idx = 1;
			String key = "";
			String value = "";
			String fieldvalue = "";

			String titan_url_k = "";
			String event_log_path_k = "";
			String unique_id_file_path_k = "";
			String application_id_k = "";
			String application_version_k = "";
			String certificate_file_k = "";
			String certificate_creds_file_k = "";
			String unique_id_k = "";
			// No parameter changes these two; initialize always receives them as 1 and 3.
			int isLogToDB_k = 1;
			int iTimestampFmt_k = 3;

			while (true) {

				key = "param" + idx++;
				value = command.GetString(key);
				if (value.isEmpty()) {
					break;
				}

				int index = value.indexOf("=");
				final String fieldname = value.substring(0, index);
				fieldvalue = value.substring(index +1);

				switch (fieldname) {
				case "titan_url":
					titan_url_k = fieldvalue;
					break;
				case "event_log_path":
					event_log_path_k = fieldvalue;
					break;
				case "unique_id_file_path":
					unique_id_file_path_k = fieldvalue;
					break;
				case "application_id":
					application_id_k = fieldvalue;
					break;
				case "application_version":
					application_version_k = fieldvalue;
					break;
				case "certificate_file":
					certificate_file_k = fieldvalue;
					break;
				case "certificate_creds_file":
					certificate_creds_file_k = fieldvalue;
					break;
				case "unique_id":
					unique_id_k = fieldvalue;
					break;
				default:
					break;
				}
			}

			MNDLog.i(TAG, "@ttn   titan_url=" + titan_url_k);
			MNDLog.i(TAG, "@ttn   event_log_path=" + event_log_path_k);
			MNDLog.i(TAG, "@ttn   unique_id_file_path=" + unique_id_file_path_k);
			MNDLog.i(TAG, "@ttn   application_id=" + application_id_k);
			MNDLog.i(TAG, "@ttn   application_version=" + application_version_k);
			MNDLog.i(TAG, "@ttn   certificate_file=" + certificate_file_k);
			MNDLog.i(TAG, "@ttn   certificate_creds_file=" + certificate_creds_file_k);
			MNDLog.i(TAG, "@ttn   unique_id=" + unique_id_k);
			MNDLog.i(TAG, "@ttn   isLogToDB=" + isLogToDB_k);
			MNDLog.i(TAG, "@ttn   iTimestampFmt=" + iTimestampFmt_k);

			// URL choice: if the init-string flag and the policy-push flag are both set, the
			// command's URL is used and saved as analytics_url; if only the init-string flag is
			// set, a saved non-empty analytics_url replaces it; otherwise the command's URL is
			// used unchanged.
			boolean bIsInitStringFlag = m_prefs.getBoolean("initstringflag", false);
			if(bIsInitStringFlag) {

				boolean bIsPolicyPushed = m_prefs.getBoolean("policypushflag", false);
				if(bIsPolicyPushed)
				{
					if(!titan_url_k.isEmpty()) {
						// Update the SharedPrefs to use the analytics server URL defined in the policy file
						editor.putString("analytics_url", titan_url_k);
						MNDLog.i(TAG, "[NWD_2269] Policy Pushed - Update the SharedPrefs to use the analytics server URL ["+ titan_url_k + "] defined in the policy file");
					}
					else {
						MNDLog.i(TAG, "[NWD_2269] The analytics server URL in the policy file is empty!");
					}
				}
				else {
					String sUrl = m_prefs.getString("analytics_url", "");
					if( !sUrl.isEmpty()) {
						// Use the saved analytics server URL from the SharedPreferences
						MNDLog.i(TAG, "[NWD_2269] Using the analytics server URL from the SharedPreferences ["+sUrl+"]");
						titan_url_k = sUrl;
					}
					else {
						MNDLog.i(TAG, "[NWD_2269] The SharedPreferences did not have a saved analytics server URL, so use the URL from the policy ["+titan_url_k+"]");
					}
				}
			}
			else {
				// This would occur if the intent was launched manually
				Log.w(TAG, "[NWD_2269] The init string was not specified, so use the policy defined analytics server URL ["+titan_url_k+"]");
			}

			// Records the URL handed to initialize; the editor is applied before initialize runs,
			// so the record is kept even when initialization fails.
			editor.putString("LastTitanInitURL", titan_url_k);
			editor.apply();

			// Call titan_initialize
			if (!mTitan.initialize(titan_url_k, event_log_path_k, unique_id_file_path_k,
					application_id_k, application_version_k, certificate_file_k,
					certificate_creds_file_k, unique_id_k, isLogToDB_k, iTimestampFmt_k)) {
				// Returns before the verbose-logging setting from the setup configuration is
				// applied.
				MNDLog.e(TAG, "@ttn !!! mTitan.initialize() returns error");
				return;
			}

			// set titan verbose logging using policy file settings
			mTitan.enableLogVerbose(SetupConfigurationsHelper.IsTitanVerboseLoggingEnabled());

		} else {
			MNDLog.e(TAG, "@ttn !!! TitanEngine..ProcessCommandInitialize -- already initialized -- logic error");
		}
	}

	private void ProcessCommandShutdown(ISEvent command) {
		if(isTitanInitialized())
			mTitan.titan_shutdown();
	}

	/**
	 * Broadcast asks for a performance test; the session and location IDs let the result be linked
	 * to the event that triggered it.
	 */
	private void SendPerformanceTestRequest(String ssid, String bssid, int sessionId, int locationSessionId, boolean isConnectionEvent) {
		Intent intent = new Intent();
		intent.setAction("com.dallenia.netwise.START_PERFORMANCE_TEST");
		intent.putExtra("bIsConnectionEvent", isConnectionEvent);
		intent.putExtra("sessionid", sessionId);
		intent.putExtra("locationsessionid", locationSessionId);
		intent.putExtra("com.dallenia.netwise.extra.SSID", ssid);
		intent.putExtra("com.dallenia.netwise.extra.BSSID", bssid);
		m_mndService.sendBroadcast(intent);
	}

	/**
	 * techType is a ConnectivityManager type; the mapped name only feeds the log line, and the
	 * intent is forwarded with the raw value, including -1.
	 */
	private void sendRxTxDataOccurred(int techType) {
		String sTechType;
		switch (techType) {
			case ConnectivityManager.TYPE_MOBILE:
				sTechType = "WWAN";
				break;
			case ConnectivityManager.TYPE_WIFI:
				sTechType = "WLAN";
				break;
			default:
				sTechType = "Unknown";
				break;
		}
		MNDLog.d(TAG, "[NWD-5150] sendRxTxDataOccurred(" + sTechType + ")");

		Intent intent = new Intent();
		intent.setAction("persist_initial_byte_count");
		intent.putExtra("techtype", techType);
		SystemActionListener.getInstance().ForwardIntent(intent, false);
	}

	/**
	 * Hands the AppInfo child request to ApplicationAnalytics as a Message with code 104, the
	 * technology ordinal as a string, the session ID in arg1 and the location ID in arg2.
	 */
	private void SendAppInfoRequest(Technology technology, int sessionId, int locationSessionId) {
		Message msg = Message.obtain();
		msg.what = 104;
		msg.obj = Integer.toString(technology.ordinal());
		msg.arg1 = sessionId;
		msg.arg2 = locationSessionId;
		if (m_AppAnalytics != null)
			m_AppAnalytics.UpdateSALEvents(msg);
		else
			MNDLog.w(TAG, "@ttn m_AppAnalytics is null");
	}

	private void SendCurrentLocationRequest(Technology technology, int sessionId, int locationSessionId) {

		Intent intent = new Intent();
		intent.setAction("com.dallenia.netwise.REQUEST_CURRENT_LOCATION");
		intent.putExtra("techtype", technology.ordinal());
		intent.putExtra("sessionid", sessionId);
		intent.putExtra("locationsessionid", locationSessionId);
		m_mndService.sendBroadcast(intent);
	}

	/**
	 * Builds one NWDOperation event from a bundle queued by reportByteCountError; holding the
	 * instance lock keeps it from interleaving with an event that ProcessCommandAdd or an upload
	 * has in progress.
	 */
	private synchronized void processNWDOperationEvent(Message msg) {

		if (isTitanInitialized() == false) {
			MNDLog.e(TAG, "processNWDOperationEvent(): Titan not initialized");
			return;
		}

		Bundle data = msg.getData();
		try {
			mTitan.titan_event_begin(Events.NWDOperation.name());
		} catch (JSONException e) {
			MNDLog.e(TAG, "processNWDOperationEvent() JSONException: " + e.getMessage());
			return;
		}

		/* Add the properties to the event */
		Pattern patParam = Pattern.compile("^(STR|INT|I64|FLT)(\\d+)=(.*)$");
		// Bundle key order is not defined, so field order within the event may vary; MEID and the
		// operation ID are always added last.
		for (String key : data.keySet()) {
			EventFields field = EventFields.fromID(key);
			switch (field) {
				case MEID:
				case NWD_OPERATION_ID:
					// These are added separately after the loop
					continue;
				case NWD_OPERATION_REASON_CODE:
					if (isAnalyticsParameterSupported(key)) {
						// Each NWD field is added only if policy lists it; defaults apply when the
						// key holds no value of the expected type.
						int nReasonCode = data.getInt(key, 10);
						MNDLog.d(TAG, "[NWD-5245] processNWDOperationEvent(): Adding NWD_OPERATION_REASON_CODE "+nReasonCode);
						mTitan.titan_name_int32_add(key, nReasonCode);
					}
					continue;
				case NWD_OPERATION_DESCRIPTION:
					if (isAnalyticsParameterSupported(key)) {
						String sDescription = data.getString(key, "Unknown description");
						MNDLog.d(TAG, "[NWD-5245] processNWDOperationEvent(): Adding NWD_OPERATION_DESCRIPTION "+sDescription);
						mTitan.titan_name_string_add(key, sDescription);
					}
					continue;
				case NWD_OPERATION_EVENT_TYPE_REF:
					if (isAnalyticsParameterSupported(key)) {
						String sReferrer = data.getString(key, "Unknown referrer");
						MNDLog.d(TAG, "[NWD-5245] processNWDOperationEvent(): Adding NWD_OPERATION_EVENT_TYPE_REF "+sReferrer);
						mTitan.titan_name_string_add(key, sReferrer);
					}
					continue;
				case NWD_OPERATION_SEQUENCE_ID_REF:
					if (isAnalyticsParameterSupported(key)) {
						int nSequence = data.getInt(key, -1);
						MNDLog.d(TAG, "[NWD-5245] processNWDOperationEvent(): Adding NWD_OPERATION_SEQUENCE_ID_REF "+nSequence);
						mTitan.titan_name_int32_add(key, nSequence);
					}
					continue;
				default:
					// Not NWD parameters but might be custom parameters (STR#/INT#/I64#/FLT#)
			}

			Matcher mtParam = patParam.matcher(key);
			if (mtParam.matches()) { // Custom parameters
				MNDLog.d(TAG, "[NWD-5245] processNWDOperationEvent(): Adding " + key);
				String sType = mtParam.group(1);
				String sParam = mtParam.group(2);
				String sVal = mtParam.group(3);
				switch (sType) {
					case "STR":
						mTitan.titan_name_string_add(sParam, sVal);
						continue;
					case "INT":
						mTitan.titan_name_int32_add(sParam, Integer.parseInt(sVal));
						continue;
					case "I64":
						mTitan.titan_name_int64_add(sParam, Long.parseLong(sVal));
						continue;
					case "FLT":
						mTitan.titan_name_float64_add(sParam, Double.parseDouble(sVal), false);
						continue;
					default:
						continue;
				}
			}
		}

		// Add NWD Operation ID and MEID if the policy enabled them in Client Manage Data Plans
		if (isAnalyticsParameterSupported(EventFields.NWD_OPERATION_ID.ID())) {
			int nOperationID = data.getInt(EventFields.NWD_OPERATION_ID.ID(), 0);
			MNDLog.d(TAG, "[NWD-5245] processNWDOperationEvent(): Adding NWD_OPERATION_ID " + nOperationID);
			mTitan.titan_name_int32_add(EventFields.NWD_OPERATION_ID.ID(), nOperationID);
		}

		if (isAnalyticsParameterSupported(EventFields.MEID.ID())) {
			String sMEID = data.getString(EventFields.MEID.ID(), "UNKNOWN");
			MNDLog.d(TAG, "[NWD-5245] processNWDOperationEvent(): Adding MEID " + sMEID);
			mTitan.titan_name_string_add(EventFields.MEID.ID(), sMEID);
		}

		/* Add the sequence number and end the Titan event */
		addTitanSequenceNumber();

		titan_error retval = mTitan.titan_event_end();
		if (retval != titan_error.titan_error_success) {
			MNDLog.e(TAG, "processNWDOperationEvent(): titan_event_end returns " + retval);
		}
	}

	/**
	 * Queues the report through the handler instead of writing it now, so the operation event
	 * cannot begin while the caller still has its own event open; the synchronized handler method
	 * waits for the lock.
	 */
	private void reportByteCountError(String param, Technology tech, String deviceId, Events refEvent, int refSequence) {
		/*
		 * Check if the NWDOperation event is enabled in policy.
		 */
		if (Events.NWDOperation.IsEnabled(tech) == false) {
			MNDLog.v(TAG, "reportByteCountError(): NWDOperation event disabled in policy");
			return;
		} else {
			// Queue an NWDOperation event describing the error
			MNDLog.v(TAG, "[NWD-5245] reportByteCountError(" + param + ", " + tech + ", " + deviceId + ", " + refEvent + ", " + refSequence + ")");
			Message msg = Message.obtain(m_handler, SEND_OPERATION_EVENT);
			Bundle data = msg.getData();
			data.putString(EventFields.MEID.ID(), deviceId);
			// Fixed operation ID and reason code for this error, with the description "Negative
			// data usage".
			data.putInt(EventFields.NWD_OPERATION_ID.ID(), 10);
			data.putInt(EventFields.NWD_OPERATION_REASON_CODE.ID(), 8);
			data.putString(EventFields.NWD_OPERATION_DESCRIPTION.ID(), "Negative data usage");
			data.putString(EventFields.NWD_OPERATION_EVENT_TYPE_REF.ID(), refEvent.name());
			// The caller passes the last sequence plus one, which is the number the offending
			// event will receive. Example: last 41, so the reference is 42; the offending event
			// ends as 42 and this operation event later gets 43.
			data.putInt(EventFields.NWD_OPERATION_SEQUENCE_ID_REF.ID(), refSequence);

			/*
			 * The actual value is left empty.
			 */
			data.putString(param, "");

			m_handler.sendMessage(msg);
		}
	}

	/**
	 * Skipping the parameter also leaves the stored counter untouched, so sequence numbers are
	 * consumed only by events that carry them.
	 */
	private void addTitanSequenceNumber() {
		if (!isAnalyticsParameterSupported(EventFields.TITAN_SEQUENCE.ID())) {
			// Server does not care for the sequence number param, so skip it
			MNDLog.d(TAG, "[NWD-5245] addTitanSequenceNumber(): TITAN_SEQUENCE not enabled in policy");
		} else {
			int seqno = fetchAndAddSequenceNumber();
			mTitan.titan_name_int32_add(EventFields.TITAN_SEQUENCE.ID(), seqno);
		}
	}

	/**
	 * Read-increment-write on the shared preference; both callers hold the instance lock, and
	 * apply updates the in-memory value at once, so consecutive calls return 1, 2, 3… starting
	 * from an empty store.
	 */
	private int fetchAndAddSequenceNumber() {
		int seqno = m_prefs.getInt(LAST_SEQUENCE_NUMBER, 0);
		seqno++;
		MNDLog.d(TAG, "[NWD-5245] fetchAndAddSequenceNumber(): Generated sequence " + seqno);

		SharedPreferences.Editor editor = m_prefs.edit();
		editor.putInt(LAST_SEQUENCE_NUMBER, seqno);
		editor.apply();

		return seqno;
	}

	/**
	 * Reads without incrementing, to predict the sequence the current event will get.
	 */
	private int getLastSequenceNumber() {
		return m_prefs.getInt(LAST_SEQUENCE_NUMBER, 0);
	}

	/**
	 * Each param is "<3-char type><field>=<value>". Example: "INTabc=5" gives type "INT", field
	 * "abc" and value "5". Checks on a field see only the NAME and TECHNOLOGY params met before
	 * it, so NAME must come first for titan_event_begin to open the event.
	 */
	private synchronized void ProcessCommandAdd(ISEvent command) {
		if (isTitanInitialized() == false) {
			MNDLog.e(TAG, "@ttn !!! TitanEngine..ProcessCommandAdd -- titan is NOT initialized yet -- logic error");
			return;
		}

		int idx = 0;
		String key = "";
		String value = "";
		String fieldname = "";
		String fieldvalue = "";
		int index;
		String datatype;

		String sSSID = "";
		String sBSSID = "";
		String sMEID = "";
		Events thisEvent = Events.UNKNOWN;
		Technology thisTechnology = Technology.UNKNOWN;
		boolean bRxTxIsPeriodic = false;
		int parentLocationID = -1;

		EventFields eventField;

		long byteCount;
		long rxBytes = 0;
		long txBytes = 0;
		boolean bByteCountErrorFound = false;

		while (true) {
			// Pre-increment from 0, so the first key read is "param1".
			key = "param" + ++idx;
			value = command.GetString(key);
			if (value.isEmpty()) {
				break;
			}

			index = value.indexOf("=");
			datatype = value.substring(0, 3);
			fieldname = value.substring(3, index);
			eventField = EventFields.fromID(fieldname);
			fieldvalue = value.substring(index + 1);

			switch (eventField) {
				case MEID:
					sMEID = fieldvalue;
					break;

				case SSID:	// Used for SendPerformanceTestRequest() if BSS event
					sSSID = fieldvalue;
					break;

				case BSSID:
					sBSSID = fieldvalue;
					break;

				case DATA_UPLOAD_LASTCNT:
				case DATA_DOWNLOAD_LASTCNT:
				case MOBILE_3G_UPLOAD:
				case MOBILE_3G_DOWNLOAD:
				case MOBILE_2G_UPLOAD:
				case MOBILE_2G_DOWNLOAD:
				case MOBILE_LTE_UPLOAD:
				case MOBILE_LTE_DOWNLOAD:
					byteCount = 0L;
					try {
						byteCount = Long.parseLong(fieldvalue);
					} catch (NumberFormatException e) {
						MNDLog.e(TAG, "NumberFormatException: " + e.getMessage());
					}

					// A negative count is reported, zeroed and flagged. Example: "-512" is added
					// as 0, an NWDOperation error is queued, and the AppInfo zero-byte skip is
					// bypassed. The event type and technology used are those known at this point,
					// e.g. UNKNOWN if TECHNOLOGY comes later.
					if (byteCount < 0L) {
						/*
						 * Report the negative byte count if the event is
						 * enabled in policy.
						 */

						if (thisEvent.IsEnabled(thisTechnology)) {
							reportByteCountError(value, thisTechnology, sMEID, thisEvent, getLastSequenceNumber() + 1);
						} else {
							MNDLog.d(TAG, "[NWD-5245] " + thisEvent.name() + " not enabled");
						}

						// Mark this event as invalid
						bByteCountErrorFound = true;
						MNDLog.e(TAG, "[NWD-5245] Negative bytecount seen: " + fieldvalue);

						// Set byteCount to 0L before converting it to fieldvalue
						fieldvalue = "0";
						byteCount = 0L;
					}

					// Only the last-count upload and download fields feed txBytes and rxBytes for
					// the AppInfo zero check; the per-radio counters are only sign-checked.
					if (eventField.IsDataUploadLastCnt()) {
						txBytes = byteCount;
					} else if (eventField.IsDataDownloadLastCnt()) {
						rxBytes = byteCount;
					}

					MNDLog.d(TAG, "[NWD-5245] " + fieldname + " byte count = " + fieldvalue);
					break;

				case TECHNOLOGY:
					if (!fieldvalue.isEmpty()) {
						try {
							thisTechnology = Technology.fromInt(Integer.parseInt(fieldvalue));
						} catch (NumberFormatException e) {
							MNDLog.e(TAG, "ProcessCommandAdd(): " + e.getMessage());
						}
					}
					break;

				// The incoming value is discarded and replaced by this engine's state: MOBILE
				// gives 1, STATIONARY gives 0, anything else gives -1.
				case MOBILITY_STATE:
					int mobilityState = -1;
					if (m_MobilityState == NetWiseConstants.MobilityState.MOBILE) {
						mobilityState = 1;
					} else if (m_MobilityState == NetWiseConstants.MobilityState.STATIONARY) {
						mobilityState = 0;
					}
					fieldvalue = Integer.toString(mobilityState);
					break;

				// continue keeps the event name from being added as a field. A SystemInfo event
				// also creates the byte-count helpers and restarts the upload timer; BSS events
				// force the technology to Wi-Fi.
				case NAME:
					//--- call once per event
					thisEvent = Events.fromString(fieldvalue);
					try {
						mTitan.titan_event_begin(fieldvalue);
					} catch (JSONException e) {
						MNDLog.e(TAG, "ProcessCommandAdd(): " + e.getMessage());
					}

					//--- train Device Byte Count helper for each event
					if (thisEvent.IsSystemInfoEvent()) {
						initializeDeviceByteCountHelper();
						startPeriodicAnalyticsLoop();
					} else if (thisEvent.IsBSSEvent() || thisEvent.IsBSSEndEvent()) {
						thisTechnology = Technology.WIFI;
					}
					continue;

				// Disconnect stores its ID for later AppInfo events; AppInfo swaps "0" or "-1" for
				// that stored ID or "-1" (e.g. "0" becomes "17" if Disconnect saved "17"); all
				// other events parse into m_nSavedSessionId, with empty giving -1.
				case SESSION_ID:
					switch (thisEvent) {
						case Disconnect:
							m_SavedSessionIdStr = fieldvalue;
							break;
						case AppInfo:
							String sessionId = "";
							if (fieldvalue.equals("0") || fieldvalue.equals("-1")) {
								sessionId = "-1";
								if (!m_SavedSessionIdStr.isEmpty()) {
									sessionId = m_SavedSessionIdStr;
									MNDLog.i(TAG, "@ttn - [NWD_1023] Using the saved session ID from the disconnect event.");
								}
								fieldvalue = sessionId;
							}
							break;
						default:
							if (!fieldvalue.isEmpty()) {
								try {
									m_nSavedSessionId = Integer.parseInt(fieldvalue);
								} catch (NumberFormatException e) {
									MNDLog.e(TAG, "ProcessCommandAdd(): " + e.getMessage());
								}
							} else {
								m_nSavedSessionId = -1;
							}
					}
					break;

				// Loads the list only if none is loaded yet; continue keeps this field out of the
				// event.
				case SUPPORTED_PARAMETERS:
					// Get supported analytics parameters from passed-in analytics parameter values
					getSupportedAnalyticsParameters(fieldvalue);
					continue;

				// Its presence alone marks the RxTxData event as periodic, which allows a
				// performance-test child; it is not added as a field.
				case RXTX_PERIODIC:
					bRxTxIsPeriodic = true;
					continue;

				default:
					break;
			}

			// The session ID still updated m_nSavedSessionId above; it is only left out of the
			// failure event itself.
			if (thisEvent.IsFailureEvent() && eventField.IsSessionID()) {
				// don't parse X_SEQID (SESSION_ID) for failure events
				continue;
			}

			//--- add event param
			try {
				// A value that fails numeric parsing is stored as a string under the same name, so
				// every param still produces a field.
				switch (datatype) {
					case "STR":
						mTitan.titan_name_string_add(fieldname, fieldvalue);
						break;
					case "INT":
						mTitan.titan_name_int32_add(fieldname, Integer.parseInt(fieldvalue));
						break;
					case "I64":
						mTitan.titan_name_int64_add(fieldname, Long.parseLong(fieldvalue));
						break;
					case "FLT":
						mTitan.titan_name_float64_add(fieldname, Double.parseDouble(fieldvalue), false);
						break;
					default:
						MNDLog.i(TAG, "@ttn " + fieldname + "[" + fieldvalue + "] unknown datatype: " + datatype);
						mTitan.titan_name_string_add(fieldname, fieldvalue); // add as string type then
						break;
				}
			} catch (java.lang.NumberFormatException e) {
				MNDLog.i(TAG, "@ttn NumberFormatException in ProcessCommandAdd() -> " + e.getMessage());
				// it should be a string type then, add a field so it won't mess with the events internal counter
				mTitan.titan_name_string_add(fieldname, fieldvalue);
			}
		}

		//--- Titan App Information
		if (thisEvent.IsAppInfoEvent()) {
			// Aborting here also skips location IDs, sequence numbers, child requests and the
			// database check; an event with a zeroed negative count is still sent.
			if ((txBytes == 0) && (rxBytes == 0) && !bByteCountErrorFound) {
				// skip if 0 bytes for App Info events
				MNDLog.v(TAG, "ProcessCommandAdd(): AppInfo with zero bytes - skipping");
				mTitan.titan_event_abort();
				return;
			}
		}

		if (thisEvent.IsSystemInfoEvent())  //--- the traffic stats data count for SystemInfo
		{
			// Refreshes cached totals before reading them, since addTrafficStatsByteCountData
			// reports cached values only.
			mTrafficStatsByteCountHelper.updateCachedData();
			addTrafficStatsByteCountData();
		}
		else if (thisEvent.IsConnectionEvent() ||thisEvent.IsRxTxDataEvent())
		{
			// -1 for technologies that are neither Wi-Fi nor WWAN, so no byte counts are added;
			// this path expects an earlier SystemInfo event to have created the helpers.
			int connectivityManagerNetworkType = mapToCMNetworkType(thisTechnology);
			if (connectivityManagerNetworkType != -1)
			{
				mDeviceByteCountHelper.updateCachedData(connectivityManagerNetworkType);
				addTrafficStatsByteCountData();
				addByteCountDataFromNetworkInterfaceFile(connectivityManagerNetworkType);
				addByteCountDataFromDeviceFile(connectivityManagerNetworkType);
				addNetworkStatsByteCountData(connectivityManagerNetworkType);
			}
		}

		//--- same location id for all events that have location info
		if (shouldLocationIDBeGeneratedForEvent(thisEvent) == true) {
			/*
			 * To Generate Location ID, ensure the event is enabled for the
			 * applicable technology in policy (PolicySettingsEngine).
			 */
			if (thisEvent.IsEnabled(thisTechnology)) {
				// The ID is drawn even when LOCATION_ID is not a supported field, because child
				// events below reuse it.
				parentLocationID = s_LocationID.getAndIncrement();
				if (isAnalyticsParameterSupported(EventFields.LOCATION_ID.ID())) {
					mTitan.titan_name_int32_add(EventFields.LOCATION_ID.ID(), parentLocationID);
				}
			} else {
				MNDLog.v(TAG, "ProcessCommandAdd(): " + thisEvent.name() +
						" is not enabled for " + thisTechnology.name());
			}
		}

		//--- end titan event
		titan_error eRet = titan_error.titan_error_unknown;
		if (isTitanInitialized()) {
			// A disabled parent is discarded, but its enabled children are still requested below,
			// each checked on its own.
			if (isDisabledParentEvent(thisEvent, thisTechnology)) {
				mTitan.titan_event_abort();
			} else {
				/*
				 * If enabled, add Sequence # and end the Titan event.
				 */
				addTitanSequenceNumber();

				eRet = mTitan.titan_event_end();
				if (eRet == titan_error.titan_error_success && thisEvent.IsRxTxDataEvent()) {
					// Signals only after the RxTxData event is stored successfully.
					sendRxTxDataOccurred(mapToCMNetworkType(thisTechnology));
				}
			}
		}

		//--- now check for any child events to add
		List<Events> childEvents = thisEvent.GetChildEvents();
		if ((childEvents == null) || childEvents.isEmpty()) {
			MNDLog.v(TAG, "ProcessCommandAdd(): " + thisEvent.name() + " is not a parent event");
		} else {
			//--- are there any child events enabled?
			int childLocationID = parentLocationID;
			for (Events childEvent : childEvents) {
				/*
				 * To generate Child event ID, ensure the given child event
				 * is enabled in policy (PolicySettingsEngine).
				 */
				if (childEvent.IsEnabled(thisTechnology)) {
					if (childLocationID == -1)
						childLocationID = s_LocationID.getAndIncrement();
					if (childEvent.IsLocationEvent()) {
						SendCurrentLocationRequest(thisTechnology, m_nSavedSessionId, childLocationID);
					} else if (childEvent.IsAppInfoEvent()) {
						SendAppInfoRequest(thisTechnology, m_nSavedSessionId, childLocationID);
					} else if (childEvent.IsPerformanceEvent()) {
						// For RxTxData the performance test runs only when the event was flagged
						// periodic; other parent events always request it.
						if (!thisEvent.IsRxTxDataEvent() || bRxTxIsPeriodic)
							SendPerformanceTestRequest(sSSID, sBSSID, m_nSavedSessionId, childLocationID, thisEvent.IsConnectionEvent());
					}
				}
			}
		}

		if (eRet != titan_error.titan_error_success) {
			MNDLog.i(TAG, "@ttn titan_event_end returns=" + eRet);
		}

		// Database trimming needs policy data with file-size reduction enabled, and then runs only
		// when the back-off has expired.
		if (m_policysettingseng == null) {
			MNDLog.i(TAG,"@ttn @NWD-2594 m_policysettingseng==null");
			return;
		} else if (m_policysettingseng.m_FileSizeReductionData == null) {
			MNDLog.i(TAG,"@ttn @NWD-2594 m_FileSizeReductionData==null");
			return;
		} else if (m_policysettingseng.m_FileSizeReductionData.m_bEnableFileSizeReduction == false) {
			MNDLog.i(TAG,"@ttn @NWD-2594 m_bEnableFileSizeReduction==false");
			return;
		}
		if(IsFileSizeReductionOverDue())
			manageDatabaseSize();
	}

	/**
	 * Adds a 64-bit byte-count field only when policy lists its ID.
	 */
	private void addDeviceByteCountData (String dataID, long dataValue)
	{
		if (isAnalyticsParameterSupported(dataID))
		{
			mTitan.titan_name_int64_add(dataID, dataValue);
		}
	}

	/**
	 * Reports values cached by the last updateCachedData call rather than reading live counters.
	 */
	private void addTrafficStatsByteCountData()
	{
		addDeviceByteCountData(NetWiseConstants.DeviceByteCountParameter.TotalTrafficStatsRx.getDataID(), mTrafficStatsByteCountHelper.getCachedTotalTrafficStatsRxBytes());
		addDeviceByteCountData(NetWiseConstants.DeviceByteCountParameter.MobileTrafficStatsRx.getDataID(), mTrafficStatsByteCountHelper.getCachedMobileTrafficStatsRxBytes());
		addDeviceByteCountData(NetWiseConstants.DeviceByteCountParameter.TotalTrafficStatsTx.getDataID(), mTrafficStatsByteCountHelper.getCachedTotalTrafficStatsTxBytes());
		addDeviceByteCountData(NetWiseConstants.DeviceByteCountParameter.MobileTrafficStatsTx.getDataID(), mTrafficStatsByteCountHelper.getCachedMobileTrafficStatsTxBytes());
	}

	/**
	 * Only mobile and Wi-Fi types add fields; any other value adds nothing.
	 */
	private void addNetworkStatsByteCountData(int connectivityManagerNetworkType)
	{
		if (connectivityManagerNetworkType == ConnectivityManager.TYPE_MOBILE)
		{
			addDeviceByteCountData(NetWiseConstants.DeviceByteCountParameter.MobileNetworkStatsRx.getDataID(), mNetworkStatsByteCountHelper.getCachedMobileNetworkStatsRxBytes());
			addDeviceByteCountData(NetWiseConstants.DeviceByteCountParameter.MobileNetworkStatsTx.getDataID(), mNetworkStatsByteCountHelper.getCachedMobileNetworkStatsTxBytes());
		}
		else if (connectivityManagerNetworkType == ConnectivityManager.TYPE_WIFI)
		{
			addDeviceByteCountData(NetWiseConstants.DeviceByteCountParameter.WifiNetworkStatsRx.getDataID(), mNetworkStatsByteCountHelper.getCachedWifiNetworkStatsRxBytes());
			addDeviceByteCountData(NetWiseConstants.DeviceByteCountParameter.WifiNetworkStatsTx.getDataID(), mNetworkStatsByteCountHelper.getCachedWifiNetworkStatsTxBytes());
		}
	}
	private void addByteCountDataFromNetworkInterfaceFile(int connectivityManagerNetworkType)
	{
		if (connectivityManagerNetworkType == ConnectivityManager.TYPE_MOBILE)
		{
			addDeviceByteCountData(NetWiseConstants.DeviceByteCountParameter.MobileRxFromNetworkInterfaceFile.getDataID(), mNetworkStatisticsHTCEVO4G.getMobileRxBytesFromNetworkInterfaceFile());
			addDeviceByteCountData(NetWiseConstants.DeviceByteCountParameter.MobileTxFromNetworkInterfaceFile.getDataID(), mNetworkStatisticsHTCEVO4G.getMobileTxBytesFromNetworkInterfaceFile());
		}
		else if (connectivityManagerNetworkType == ConnectivityManager.TYPE_WIFI)
		{
			addDeviceByteCountData(NetWiseConstants.DeviceByteCountParameter.WifiRxFromNetworkInterfaceFile.getDataID(), mNetworkStatisticsHTCEVO4G.getWifiRxBytesFromNetworkInterfaceFile());
			addDeviceByteCountData(NetWiseConstants.DeviceByteCountParameter.WifiTxFromNetworkInterfaceFile.getDataID(), mNetworkStatisticsHTCEVO4G.getWifiTxBytesFromNetworkInterfaceFile());
		}
	}

	private void addByteCountDataFromDeviceFile(int connectivityManagerNetworkType)
	{
		if (connectivityManagerNetworkType == ConnectivityManager.TYPE_MOBILE)
		{
			addDeviceByteCountData(NetWiseConstants.DeviceByteCountParameter.MobileRxFromDeviceFile.getDataID(), mNetworkStatisticsHTCEVO4G.getMobileByteCountFromDeviceFile(NetworkStatistics.ByteCountType.Rx));
			addDeviceByteCountData(NetWiseConstants.DeviceByteCountParameter.MobileTxFromDeviceFile.getDataID(), mNetworkStatisticsHTCEVO4G.getMobileByteCountFromDeviceFile(NetworkStatistics.ByteCountType.Tx));
		}
		else if (connectivityManagerNetworkType == ConnectivityManager.TYPE_WIFI)
		{
			addDeviceByteCountData(NetWiseConstants.DeviceByteCountParameter.WifiRxFromDeviceFile.getDataID(), mNetworkStatisticsHTCEVO4G.getWifiByteCountFromDeviceFile(NetworkStatistics.ByteCountType.Rx));
			addDeviceByteCountData(NetWiseConstants.DeviceByteCountParameter.WifiTxFromDeviceFile.getDataID(), mNetworkStatisticsHTCEVO4G.getWifiByteCountFromDeviceFile(NetworkStatistics.ByteCountType.Tx));
		}
	}

	/**
	 * Runs once; later calls keep the existing helpers.
	 */
	private void initializeDeviceByteCountHelper()
	{
		if (mDeviceByteCountHelper == null)
	    {
			mDeviceByteCountHelper = DeviceByteCountHelper.getInstance(m_mndService);
		    mTrafficStatsByteCountHelper = mDeviceByteCountHelper.getTrafficStatsHelper();
			mNetworkStatsByteCountHelper = mDeviceByteCountHelper.getNetworkStatsHelper();
			mNetworkStatisticsHTCEVO4G = mDeviceByteCountHelper.getNetworkStatisticsHTCEVO4G();
    	}
	}

	/**
	 * Returns -1 for any technology that is neither Wi-Fi nor WWAN, which callers treat as "skip".
	 */
	private int mapToCMNetworkType(Technology technology) {
		// Maps to the appropriate ConnectivityManager Network Type

		int res = -1;

		if(technology.IsWIFI()) {
			res = ConnectivityManager.TYPE_WIFI;
		} else if(technology.IsWWAN()) {
			res = ConnectivityManager.TYPE_MOBILE;
		}

		return res;
	}

	/**
	 * An explicit send goes through the same interval and network checks as the timer, so it may
	 * upload nothing.
	 */
	private void ProcessCommandSend() {

		MNDLog.i(TAG, "@ttn ++TitanEngine..ProcessCommandSend ");

		UploadDataToServer();
	}


	/**
	 * Uploads only when analytics is enabled and the reporting interval has passed since the last
	 * upload; with delayed upload on, it also needs a per-network wait and, on WWAN, no roaming
	 * restriction. Example: interval 3,600,000 ms, 3,700,000 ms elapsed, Wi-Fi with a 120 s delay:
	 * 3,700,000 ≥ 120,000, so it uploads.
	 */
	synchronized void UploadDataToServer() {

		MNDLog.i(TAG, "[NWD_656] @ttn ++UploadDataToServer");

		titan_error eRet  = titan_error.titan_error_unknown;		
		long currentTime = System.currentTimeMillis();
		MNDLog.d(TAG, "[NWD-2475] UploadDataToServer: currentTime = " + currentTime);
		// The first call only seeds the timestamp, so the first upload comes at least one interval
		// later.
		if (m_prefs.contains(LAST_ANALYTICS_UPLOAD_TIMESTAMP)) {
			long savedTimestamp = m_prefs.getLong(LAST_ANALYTICS_UPLOAD_TIMESTAMP, 0L);
			long delta = currentTime - savedTimestamp;
			boolean okToUpload = false;
			if (!m_policysettingseng.IsAnalyticsEnabled) {
				MNDLog.i(TAG, "[NWD-2475] Analytics disabled - no need to upload");
			} else {
				if (delta >= m_policysettingseng.AnalyticsReportingTimerInms) {
					if (!m_policysettingseng.downloadPolicyData.m_AnalyticsDelayUploadEnabled) {
						okToUpload = true;
					} else {
						int wifiStateCode = WiFiEngine.IsConnected(false, m_context);
						if (wifiStateCode == ConnectivityManager.TYPE_WIFI) {
							MNDLog.d(TAG, "[NWD-2475] Wifi Connected");
							if (isWaitExpired(savedTimestamp, currentTime, m_policysettingseng.downloadPolicyData.m_AnalyticsDelayOnWifi)) {
								okToUpload = true;
							}
						} else if (WWANEngine.IsNetworkConnected(m_context)) {
							MNDLog.d(TAG, "[NWD-2475] WWAN Connected");
							if (isWaitExpired(savedTimestamp, currentTime, m_policysettingseng.downloadPolicyData.m_AnalyticsDelayOnWWAN)) {
								// Roaming blocks WWAN uploads only when the
								// Wi-Fi-only-when-roaming setting is on.
								if (m_policysettingseng.downloadPolicyData.m_WiFiOnlyIfRoaming && m_wwanEngine.IsRoaming()){
									MNDLog.i(TAG, "[NWD-2475] UploadDataToServer: WWAN Roaming & policy prohibits data upload on WWAN while roaming");
								} else {
									okToUpload = true;
								}
							}
						} else {
							MNDLog.i(TAG, "[NWD-2475] No current connection");
						}
					}
				} else {
					long timeRemaining = (long) m_policysettingseng.AnalyticsReportingTimerInms - delta;
					MNDLog.i(TAG, "[NWD-2475] UploadDataToServer: Waiting for Data upload interval to expire. " + timeRemaining + " msecs remain");
				}
				if(okToUpload) {
					// call titan's send
					MNDLog.i(TAG, "[NWD-2475] @ttn titan_send");
					// If Titan is not initialized eRet stays unknown, so the failure is logged and
					// the timestamps are not reset.
					if (isTitanInitialized()) {
						eRet = mTitan.titan_send(true);
					}
					if (eRet != titan_error.titan_error_success) {
						MNDLog.i(TAG, "[NWD_426][NWD_656][UploadDataToServer]  @ttn titan_send returns=" + eRet);
					} else {
						titanPostedSuccessfully(currentTime);
					}
				}
				MNDLog.d(TAG, "[NWD_426][NWD_656][UploadDataToServer] EXIT eRet = " + eRet.name());
			}
		} else {
			// The timestamp was not saved yet. Set it now and wait for next occurrence
			MNDLog.i(TAG, "[NWD-2475] LAST_ANALYTICS_UPLOAD_TIMESTAMP not saved yet - set now, and wait for next occurrence");
			SharedPreferences.Editor editor = m_prefs.edit();
			editor.putLong(LAST_ANALYTICS_UPLOAD_TIMESTAMP, currentTime);
			editor.apply();
		}
	}

	/**
	 * waitTime is in seconds and compared in milliseconds; both waits count from the same
	 * last-upload time, so a wait shorter than the reporting interval adds nothing. Always true
	 * when delayed upload is off.
	 */
	private boolean isWaitExpired(long then, long now, long waitTime) {
		long l = waitTime * 1000;
		boolean retVal;
		if (m_policysettingseng.downloadPolicyData.m_AnalyticsDelayUploadEnabled) {
			MNDLog.i(TAG, "[NWD-2475] isWaitExpired: Time since last upload = " + (now - then) + ", waitTime = " + l);
			if (now - then >= l) {
				retVal = true;
			} else {
				retVal = false;
			}
		} else {
			retVal = true;
		}
		return retVal;
	}

	/**
	 * Decodes the Titan log file named by logFile, using the event manager's database key and
	 * encryption type, and writes the text to decryptedFile; the log line masks the key parameter.
	 */
	private void ProcessCommandDecrypt(ISEvent command) {
		if (isTitanInitialized() == false) {
			return;
		}

		int idx = 1;
		String key = "";
		String value = "";
		String fieldname = "";
		String fieldvalue = "";
		int index;

		String logFile_k = "";
		String key_k = "";
		String decryptedFile_k = "";

		while (true) {

			key = "param" + idx++;
			value = command.GetString(key);
			if (value.isEmpty()) {
				break;
			}

			// Same "name=value" parsing as initialization, split at the first '='.
			index = value.indexOf("=");
			fieldname = value.substring(0, index);
			fieldvalue = value.substring(index +1);

			switch (fieldname) {
			case "logFile":
				logFile_k = fieldvalue;
				break;
			case "key":
				key_k = fieldvalue;
				break;
			case "decryptedFile":
				decryptedFile_k = fieldvalue;
				break;
			default:
				break;
			}
		}

		MNDLog.i(TAG, "@ttn   logFile=" + logFile_k);
		MNDLog.i(TAG, "@ttn   key=" + (key_k.isEmpty() ? "" : "<hidden>"));
		MNDLog.i(TAG, "@ttn   decryptedFile=" + decryptedFile_k);

		String sContent
		= mTitan.titan_log_decode(
				logFile_k,
				mTitan.getEventManager().getEncryptionKey4DB(), 
				mTitan.getEventManager().getEncryptionType4DB()
				);

		MNDLog.i(TAG, "@ttn   sContent.length()=" + sContent.length());
		MNDLog.i(TAG, "@ttn   titan_get_last_error=" + mTitan.titan_get_last_error().getCode());

		// try-with-resources closes the stream even if write fails; the text is encoded with the
		// default charset.
		try (BufferedOutputStream bufWriter = new BufferedOutputStream(
					new FileOutputStream((new File(decryptedFile_k))))) {
			bufWriter.write(sContent.getBytes());
			bufWriter.flush();
			bufWriter.close();
		} catch (FileNotFoundException e) {
			MNDLog.e(TAG, "ProcessCommandDecrypt: FileNotFoundException - " + e.getMessage());
		} catch (IOException e) {
			MNDLog.e(TAG, "ProcessCommandDecrypt: IOException - " + e.getMessage());
		}
	}

	@Override
	public void StartAction() {
	}

	/**
	 * Cancels the periodic upload and the policy poll before shutting Titan down.
	 */
	@Override
	public void StopAction() {
		m_handler.removeMessages(SEND_ANALYTICS_PERIODIC);
		m_handler.removeMessages(CHECK_POLICY_SETTINGS_READY);

		if(isTitanInitialized())
			mTitan.titan_shutdown();
	}

	
	//*********************************************************************
	//******************* Database file size reduction ********************
	//*********************************************************************
	private void SetLastTimeDataFileSizeReductonToSharedPreference(long lVal)
	{
		// This key must match the one read in GetLastTimeDataFileSizeReductonFromSharedPreference.
		String sKey = "lastfilesizereductiontimeinmillis";
		MNDLog.d(TAG,"[NWD_2594] ENTER SetLastTimeDataFileSizeReductonToSharedPreference. Key:"+sKey+",Val:"+lVal);
		SharedPreferences.Editor editor = m_prefs.edit();
		editor.putLong(sKey, lVal);
		editor.apply();
	}
	
	private long GetLastTimeDataFileSizeReductonFromSharedPreference()
	{
		String sKey = "lastfilesizereductiontimeinmillis";		
		// -1 marks "never reduced", which IsFileSizeReductionOverDue treats as due.
		long lVal = m_prefs.getLong(sKey, -1);
		MNDLog.d(TAG,"[NWD_2594] GetLastTimeDataFileSizeReductonFromSharedPreference is "+lVal);
		return lVal;
	}	
	
	/**
	 * Returns now minus the saved time; -1 when nothing was saved; 0 when the saved value is 0 or
	 * later than now. Example: saved 1,000, now 5,000 gives 4,000.
	 */
	private long GetElapsedTimeFromLastDataFileSizeReductionInms()
	{
		MNDLog.d(TAG,"[NWD_9524] ENTER GetElapsedTimeFromLastDataFileSizeReductionInms");
		long ElapsedTime = 0;
		long lCurrentTime = System.currentTimeMillis();
		long lLastFileSizeOperationtime = GetLastTimeDataFileSizeReductonFromSharedPreference();//Get the last saved time
		if(lLastFileSizeOperationtime > 0)
		{
			ElapsedTime = lCurrentTime - lLastFileSizeOperationtime;
			if (ElapsedTime < 0)
			{
				ElapsedTime = 0; // rollover detected
				MNDLog.e(TAG, "[NWD_9524] RollOver detected <lCurrentTime - lLastUploadtime> from GetElapsedTimeFromLastDataFileSizeReductionInms");
			}		
		}
		else
		{
			if(lLastFileSizeOperationtime == -1)
			{
				ElapsedTime = -1;
			}
			else
			{
				ElapsedTime = 0;
			}
		}

		return ElapsedTime;
	}	

	/**
	 * Sends a response-type event to the "smwifi" module with deletedrecords=1 and the deleted
	 * sequence and time ranges.
	 */
	private void SendDeletedRecordNotification(String startid, String endid, String starttimedeleted, String endtimedeleted)
	{
		MNDLog.i(TAG,"[NWD_2594][SendDeletedRecordNotification] ENTER startid is "+startid+",endid is "+endid);
		CSEvent deletedeventsnotify = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
		deletedeventsnotify.SetFromJava();

		deletedeventsnotify.SetModule("smwifi");
		deletedeventsnotify.SetSourcingModule("smwifi");
		deletedeventsnotify.SetOriginalModule("smwifi");

		deletedeventsnotify.SetCommand("deletedrecordsnotify");
		deletedeventsnotify.SetInt("deletedrecords", 1); //1 means delete
		deletedeventsnotify.SetString("starttimeofdeletion", starttimedeleted);
		deletedeventsnotify.SetString("endtimeofdeletion", endtimedeleted);
		deletedeventsnotify.SetError(errorSucceeded);
		deletedeventsnotify.SetString("startid", startid);
		deletedeventsnotify.SetString("endid", endid);
		MNDLog.i(TAG,"[MNDPM][SMEVENT][NWD_2594_FileSize_Tracking][SendDeletedRecordNotification] Executing SendEvent for command = "+deletedeventsnotify.GetCommand()+" startid is "+startid+",endid is "+endid+",starttimeofdeletion is "+starttimedeleted);
		SendEvent(deletedeventsnotify);
	}

	/**
	 * Drops the event with a debug log when EngineUtils() returns no wrapper.
	 */
	private void SendEvent(CSEvent event)
	{
		ISMEventEngineWrapper wrapper = EngineUtils();
		if (wrapper != null) {
			wrapper.SendMessage(event);
		} else {
			MNDLog.d(TAG, "[NWD_2594] Sending SMEvent: Failed to get ISMEventEngineWrapper!");
		}
	}

	/**
	 * Runs on the Looper bound at construction; the periodic loop keeps itself alive by re-posting
	 * after each run.
	 */
	class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			SharedPreferences.Editor editor;
			long nowTimestamp;
			long prevUploadTimestamp;
			
			switch (msg.what) {
			case SEND_ANALYTICS_PERIODIC:
				MNDLog.i(TAG, "[NWD-2475] handleMessage: SEND_ANALYTICS_PERIODIC");
				// The firing time is stored before uploading so a restart resumes the remaining
				// interval; a missing upload timestamp is seeded too.
				nowTimestamp = System.currentTimeMillis();
				editor = m_prefs.edit();
				
				// if the upload timestamp has not been initialized for some reason, initialize it now
				prevUploadTimestamp = m_prefs.getLong(LAST_ANALYTICS_UPLOAD_TIMESTAMP, 0L);
				if (prevUploadTimestamp == 0L) {
					editor.putLong(LAST_ANALYTICS_UPLOAD_TIMESTAMP, nowTimestamp);
				}
				
				MNDLog.i(TAG, "[NWD-2475] SAP: timestamp " + nowTimestamp);
				editor.putLong(SEND_ANALYTICS_PERIODIC_TIMESTAMP, nowTimestamp);
				editor.apply();

				// upload, then restart the periodic timer
				UploadDataToServer();
				// After a successful upload titanPostedSuccessfully has already queued a message;
				// removing first leaves exactly one pending.
				m_handler.removeMessages(SEND_ANALYTICS_PERIODIC);
				m_handler.sendEmptyMessageDelayed(SEND_ANALYTICS_PERIODIC, (int)m_policysettingseng.AnalyticsReportingTimerInms);
				break;

			case CHECK_POLICY_SETTINGS_READY:
				MNDLog.i(TAG, "[NWD-2475] handleMessage: CHECK_POLICY_SETTINGS_READY");
				// Polls once a second until policy is ready, then starts the loop only if
				// analytics is enabled.
				if (m_policysettingseng.ArePolicySettingsReady()) {
					if (m_policysettingseng.IsAnalyticsEnabled) {
						startPeriodicAnalyticsLoop();
					} else {
						MNDLog.i(TAG, "[NWD-2475] Analytics disabled - no need to start SEND_ANALYTICS_PERIODIC loop");
					}
				} else {
					m_handler.removeMessages(CHECK_POLICY_SETTINGS_READY);
					m_handler.sendEmptyMessageDelayed(CHECK_POLICY_SETTINGS_READY, 1000);
				}
				break;

			case SEND_OPERATION_EVENT:
				MNDLog.v(TAG, "[NWD-5245] handleMessage: SEND_OPERATION_EVENT");
				processNWDOperationEvent(msg);
				break;
			}
		}
	}

	/**
	 * False when Titan or its event manager is missing; otherwise the event manager's own state
	 * decides.
	 */
	private boolean isTitanInitialized() {
		boolean bRet = false;
		if (mTitan == null || mTitan.getEventManager() == null) {
			bRet = false;
		} else {
			bRet = mTitan.getEventManager().IsInitialized();
		}
		return bRet;
	}

	/**
	 * get file size of TITAN DB
	 * @return -1 for errors
	 */
	private long getDatabaseSize() {
		// Size as reported by titan_get_db_size, or -1 when that call fails.
		long lDatabaseSize = -1L;

		TitanReturnType Ret = mTitan.titan_get_db_size();			
		if(Ret.eError == titan_error.titan_error_success) {
			MNDLog.i(TAG, "@NWD-2594 @ttn Database size=" + NumberFormat.getInstance().format(Ret.lDatabaseSize));
			lDatabaseSize = Ret.lDatabaseSize;
		} else {
			MNDLog.i(TAG, "@NWD-2594 @ttn getDatabaseSize FAILED:" + Ret.eError);
			lDatabaseSize = -1L;
		}

		return lDatabaseSize;
	}

	/**
	 * The check time is stored before the size comparison, so the back-off restarts even when no
	 * trimming is needed; a failed size query stores nothing.
	 */
	private boolean manageDatabaseSize() {

		MNDLog.i(TAG, "@NWD-2594 @ttn ++manageDatabaseSize");

		boolean bRet = false;

		long lDatabaseSize = getDatabaseSize();
		if(lDatabaseSize == -1)
		{
			MNDLog.i(TAG, "@ttn getDatabaseSize() returns false");
			return false;
		}
		SetLastTimeDataFileSizeReductonToSharedPreference(System.currentTimeMillis());		

		// determine if over max database size
		long lMax = 1024 * m_policysettingseng.m_FileSizeReductionData.m_nMaximumAllowedFileSize;

		if(lMax < lDatabaseSize) {

			MNDLog.i(TAG, "@NWD-2594 @ttn Database size=" + NumberFormat.getInstance().format(lDatabaseSize) + " is OVER the max");

			int nPercentage = m_policysettingseng.m_FileSizeReductionData.m_nPercentageForFileSizeReduction;

			TitanReturnType Ret = mTitan.titan_reduce_db_size(lMax, nPercentage);

			if(Ret.eError == titan_error.titan_error_success)
			{					
				MNDLog.i(TAG, "@NWD-2594 @ttn titan_reduce_db_size returns Success");
				MNDLog.i(TAG, "@NWD-2594 @ttn StartSequence=" + Ret.lDeletedEventStartSequence);
				MNDLog.i(TAG, "@NWD-2594 @ttn EndSequence=" + Ret.lDeletedEventEndSequence);
				MNDLog.i(TAG, "@NWD-2594 @ttn StartTime=" + Ret.sDeletedEventStartTime);
				MNDLog.i(TAG, "@NWD-2594 @ttn EndTime=" + Ret.sDeletedEventEndTime);
				bRet = true;

				// The deleted range is reported only when policy asks to save and report it.
				if(m_policysettingseng.m_FileSizeReductionData.m_bSaveAndReportDeletedEventsRange) {
					SendDeletedRecordNotification(
							Long.toString(Ret.lDeletedEventStartSequence), 
							Long.toString(Ret.lDeletedEventEndSequence), 
							Ret.sDeletedEventStartTime, 
							Ret.sDeletedEventEndTime);
				}
			}
			else
			{				
				MNDLog.i(TAG, "@NWD-2594 @ttn error from titan_reduce_db_size=" + Ret.eError.toString());
			}
		} else {
			MNDLog.i(TAG, "@NWD-2594 @ttn Database not over the max");
		}

		return bRet;
	}
	
	//*******************************************************************************
	//Returns true if a location id should be generated for the given event
	private static boolean shouldLocationIDBeGeneratedForEvent(Events event) {
		boolean validEventId = false;
		
		switch (event) {
		/*
		 * Just list all the parent events for which there is a location possible
		 * associated with the same.
		 */
		case Connection:
		case BSS:
		case RxTxData:
		case CaptivePortalAlert:
		case Failure:
			validEventId = true;
			break;
		default:
			break;
		}
		return validEventId;
	}
	
	/**
	 * A disabled event that is not a parent is never aborted by this check.
	 */
	private static boolean isDisabledParentEvent(Events event, Technology technology) {
		// Returns true if the given event is 1) a parent event 2) not enabled.
		return event.IsParent() && (event.IsEnabled(technology) == false);
	}
}
