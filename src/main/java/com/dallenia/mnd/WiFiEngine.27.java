package com.dallenia.mnd;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import com.dallenia.analytics.AnalyticsReportingData;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.ISEvent;
import java.util.ArrayList;
import java.util.EnumSet;

public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler {
	private ConnectionAnalytics m_ConnectionAnalytics;
	private ConnectionAnalytics m_BssAnalytics;
	private NetWiseCredentialProvider m_CredentialProvider;
	private String m_sLastConnectCommandSSID;

	// Handles the result of a WISPR login attempt
	public void OnCommand_BroadcastWISPRResult(ISEvent command, ISEvent response) {
		PrintConfiguredNetworks("OnCommand_BroadcastWISPRResult");

		// Stays -1 unless a login time is calculated and a start time exists; -1 is then sent as
		// LOGINTIME.
		long timetologininms = -1;
		boolean bCalculateLoginTime = false;
		String WisprErrorCode = command.GetString("WISPR_ERROR_CODE");
		String WisprErrorDetail = command.GetString("WISPR_DETAILED_ERROR");
		String WisprReplyMessage = command.GetString("WISPR_REPLY_MESSAGE");
		int nWisprAuthenticationTime = command.GetInt("WISPR_AUTHENTICATION_TIME");
		// Both values must be present; otherwise no KPI, analytics or ConnMO response is sent at
		// all.
		if (WisprErrorCode != null && WisprErrorDetail != null) {
			MNDLog.v("MNDLOG_JAVA_WIFI", "HSAuth-Client:ConnMo_Tracking:-[OnCommand_BroadcastWISPRResult] WisprErrorCode: " + WisprErrorCode + ", WisprErrorDetail: " + WisprErrorDetail + "Executing  SendConnMOErrorResponse() call");
			if (WisprErrorDetail.contentEquals("CREDENTIALS_ACCEPTED")) {
				fetchExternalIpAddr();
				MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-487] OnCommand_BroadcastWISPRResult(CREDENTIALS_ACCEPTED): fetchExternalIpAddr()");

				bCalculateLoginTime = true;

				//Reset the Counter for ApiProvidedCredential_Failures for Credentials provided by API, as Login was successful for API Set Credentials
				if (NetworkUsesAPIProvidedCredentials(m_sLastConnectCommandSSID)) {
					SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
					// The -1 default tells a missing key apart from a stored 0; any stored value,
					// 0 included, is removed on success.
					int nFailedCount = prefs.getInt("ApiProvidedCredentialFailures", -1);
					if (nFailedCount != -1) {
						MNDLog.i("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS] ApiProvidedCredentialFailures cleared");
						SharedPreferences.Editor edit = prefs.edit();
						edit.remove("ApiProvidedCredentialFailures");
						edit.commit();
					}
				}
				m_handler.sendEmptyMessageDelayed(115, 5000);

				if (SetupConfigurationsHelper.IsDebugAnalyticsEnabled()) {
					MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_BroadcastWISPRResult:- Executing SendAnalyticsDebugEvent for reason code 110");
				}
				SendAnalyticsDebugEvent("connectivity", "", "", "credentials accepted", 110);

			} else if (WisprErrorDetail.contentEquals("CREDENTIALS_ACCEPTED_ACCESS_LIMITED")) {
				fetchExternalIpAddr();
				MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-487] OnCommand_BroadcastWISPRResult(CREDENTIALS_ACCEPTED_ACCESS_LIMITED: fetchExternalIpAddr()");
				bCalculateLoginTime = true;

				MNDLog.i("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS][WISPR] POSTING AUTHORIZATION_FAILED FOR 'CREDENTIALS_ACCEPTED_ACCESS_LIMITED'");
				Intent notificationintent = new Intent();
				notificationintent.setAction(m_service.getPackageName() + ".AUTHORIZATION_FAILED");
				if (WisprReplyMessage.length() > 0) {
					notificationintent.putExtra("url", WisprReplyMessage);
				} else {
					notificationintent.putExtra("url", "");
				}
				UtilityFuncs.SendBroadcast(m_service, notificationintent);

				if (SetupConfigurationsHelper.IsDebugAnalyticsEnabled()) {
					MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_BroadcastWISPRResult:- Executing SendAnalyticsDebugEvent for reason code 108");
				}
				SendAnalyticsDebugEvent("connectivity", "", "", "autherizationerror", 108);

			} else if (WisprErrorDetail.contentEquals("CREDENTIALS_REJECTED")) {
				// If the current profile is set by the API, then track the number of times the Credentials are rejected.
				// If the count exceeds SdkApi_NumberOfAllowedApiProvidedCredentialFailures, then clear the credentials
				if (NetworkUsesAPIProvidedCredentials(m_sLastConnectCommandSSID)) {
					SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
					// A missing key counts as 0, so the first rejection stores 1.
					int nFailedCount = prefs.getInt("ApiProvidedCredentialFailures", 0);
					nFailedCount += 1;

					MNDLog.i("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS][WISPR] ApiProvidedCredentialFailures pref = " + nFailedCount);
					// The limit is exclusive: with a limit of 3, credentials are cleared on the
					// 4th rejection, and the counter is stored back as 0 so the next cycle starts
					// fresh.
					if (nFailedCount > m_policySettingsEngine.SdkApi_NumberOfAllowedApiProvidedCredentialFailures) {
						FilterAllCarrierProfilesUsingAPICredentials(false, "ERROR_AUTHENTICATING <wispr>,nFailedCount:" + String.valueOf(nFailedCount) + "> Limit:" + String.valueOf(m_policySettingsEngine.SdkApi_NumberOfAllowedApiProvidedCredentialFailures));
						nFailedCount = 0;

						MNDLog.i("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS][WISPR] Clearing credentials");
						if (m_CredentialProvider != null) {
							m_CredentialProvider.RemoveUserCredential(NetWiseConstants.CredentialType.CR_POST_WIFI_CREDENTIALS_API, null);
						} else {
							MNDLog.w("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS][WISPR] m_CredentialProvider is null!");
						}
						// Passing false means a credential clear always produces a LOGIN_FAILED
						// intent, never throttled.
						SendLoginFailedIntent("WISPR CREDENTIALS_REJECTED", false, NetWiseConstants.LoginFailedErorCode.LOGIN_FAILED_REASON_CREDS_INVALID);
						SendEvent_op_Notification(AnalyticsReportingData.APICredentialsOperationCode.API_CRED_OP_CREDENTIALS_CLEARED_DUE_TO_WISPR_AUTH_ERROR);

					} else {
						MNDLog.v("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS][WISPR] Not sending LOGIN_FAILED intent as count <= " + m_policySettingsEngine.SdkApi_NumberOfAllowedApiProvidedCredentialFailures);
					}

					SharedPreferences.Editor edit = prefs.edit();
					edit.putInt("ApiProvidedCredentialFailures", nFailedCount);
					edit.commit();
					SendKPIEvent("WISPRAUTHENTICATIONRESULT", mapErrorCodeToIntValue(WisprErrorCode));

					if (SetupConfigurationsHelper.IsDebugAnalyticsEnabled()) {
						MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_BroadcastWISPRResult:- Executing SendAnalyticsDebugEvent for reason code 109");
					}
					SendAnalyticsDebugEvent("connectivity", "", "", "credentials rejected", 109);

					// Returning here means an API-credential rejection skips the login-time,
					// connection-analytics, LOGINTIME and ConnMO steps below; its KPI event is
					// sent above instead. A rejection on a network without API credentials falls
					// through to the common steps.
					return;
				}
			} else if (WisprErrorCode.contentEquals("AUTH_LOGIN_SUCCESS")) {
				if (WisprErrorDetail.contentEquals("NOT_REDIRECTED") || WisprErrorDetail.contentEquals("PREVIOUS_SESSION_DETECTED")) {
					bCalculateLoginTime = true;
					MNDLog.v("MNDLOG_JAVA_WIFI", "[OnCommand_BroadcastWISPRResult] Setted bCalculateLoginTime to " + bCalculateLoginTime);
				}
			} else if (WisprErrorCode.contentEquals("AUTH_PASSTHROUGH")) {
				if (WisprErrorDetail.contentEquals("AUTH_PASSTHROUGH")) {
					bCalculateLoginTime = true;
					MNDLog.v("MNDLOG_JAVA_WIFI", "[OnCommand_BroadcastWISPRResult] Setted bCalculateLoginTime to " + bCalculateLoginTime);
				}
			}

			long timestamp = SystemClock.uptimeMillis();

			if (bCalculateLoginTime == true) {
				// Record LOGIN_COMPLETE only once, and only after association has been recorded
				if ((m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.ASSOCIATING) > 0) && (m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.LOGIN_COMPLETE) == 0)) {
					m_ConnectionAnalytics.setLastConnectionState("LOGIN_COMPLETE");
					m_ConnectionAnalytics.setTimeForState(ConnectionAnalytics.STATE.LOGIN_COMPLETE, timestamp);

					MNDLog.v("MNDLOG_JAVA_WIFI", "[MND-7618] [OnCommand_BroadcastWISPRResult][KPITIME] Recorded time at LOGIN_COMPLETE event: " + m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.LOGIN_COMPLETE));
				} else {
					MNDLog.w("MNDLOG_JAVA_WIFI", "[MND-7618] [OnCommand_BroadcastWISPRResult] Skipping Set Record Time for LOGIN_COMPLETE as it's already set");
				}
				// BSS Analytics stores the Login complete time
				m_BssAnalytics.setLastConnectionState("LOGIN_COMPLETE");
				m_BssAnalytics.setTimeForState(ConnectionAnalytics.STATE.LOGIN_COMPLETE, timestamp);
				// The LOGIN_COMPLETE time is set before measuring, and the measured value is read
				// only afterwards.
				m_BssAnalytics.measureBssLoginTimeForInternetDetection();
				MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-1907] [OnCommand_BroadcastWISPRResult] Recorded time at LOGIN_COMPLETE event: " + m_BssAnalytics.getTimeForState(ConnectionAnalytics.STATE.LOGIN_COMPLETE) + " bCalculateLoginTime: " + bCalculateLoginTime);
				// set the login time for this particular BSS
				GetCachedBSSItem().SetLogintime(m_BssAnalytics.getBssLoginTimeForInternetDetection());

				// A negative start time means no start was recorded. Example: start 10000, now
				// 12500 gives 2500 ms.
				if (m_loginStartTime >= 0) {
					timetologininms = timestamp - m_loginStartTime;
					MNDLog.i("MNDLOG_JAVA_WIFI", "[COMCAST_KPI]:- TimetoLogin = currenttimeinms(" + timestamp + ") - starttimeinms(" + m_loginStartTime + ")");
				}

				MNDLog.i("MNDLOG_JAVA_WIFI", "[COMCAST_KPI][ACTIVE_ANALYTICS_CHECK_" + m_nActiveThroughputCheckCount + "]:- OnCommand_BroadcastWISPRResult:[CREDENTIALS_ACCEPTED] TimetoLogin :" + timetologininms);
				if (SetupConfigurationsHelper.IsDebugAnalyticsEnabled()) {
					MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_BroadcastWISPRResult:- Executing SendAnalyticsDebugEvent for reason code 111");
				}
				SendAnalyticsDebugEvent("connectivity", "", "", "auth login success", 111);
			}

			SendKPIEvent("WISPRAUTHENTICATIONRESULT", mapErrorCodeToIntValue(WisprErrorCode));

			// Connection analytics are sent only once association time has been recorded.
			if (m_ConnectionAnalytics.getTimeForState(ConnectionAnalytics.STATE.ASSOCIATING) > 0) {
				m_ConnectionAnalytics.setWisprAuthenticationTime(nWisprAuthenticationTime);
				SendConnectionAnalyticsEvents(false);
			} else {
				MNDLog.i("MNDLOG_JAVA_WIFI", "OnCommand_BroadcastWISPRResult: Skip sending the SendConnectionAnalyticsEvents()");
			}

			// The cast to int keeps -1 as -1 when no login time was calculated.
			SendKPIEvent("LOGINTIME", (int) timetologininms);
			SendConnMOErrorResponse(m_service, WisprErrorDetail, WisprErrorCode);
		} else {
			MNDLog.v("MNDLOG_JAVA_WIFI", "HSAuth-Client:ConnMo_Tracking:- [OnCommand_BroadcastWISPRResult] Bad Parameters. Skipping SendConnMOErrorResponse() call");
		}

	}

	/* Sends the LOGIN_FAILED intent.
	 *  bSkipIfWithinNumberOfMinutesToFilterRepeatedLoginFailureNotifiations helps prevent too many LOGIN_FAILED notifications
	 */
	private void SendLoginFailedIntent(String source, boolean bSkipIfWithinNumberOfMinutesToFilterRepeatedLoginFailureNotifiations, NetWiseConstants.LoginFailedErorCode reason) {
		SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
		Long lastEmptyCredentialsLoginFailedPromptTime = prefs.getLong("lastEmptyCredentialsLoginFailedPromptTime", 0);
		Boolean bSkip = false;
		//Skip only if requested and still within the configured minutes since the last notification
		if (bSkipIfWithinNumberOfMinutesToFilterRepeatedLoginFailureNotifiations && ((System.currentTimeMillis() - lastEmptyCredentialsLoginFailedPromptTime) < 60 * 1000 * m_policySettingsEngine.SdkApi_NumberOfMinutesToFilterRepeatedLoginFailureNotifiations)) {
			bSkip = true;
		}
		if (bSkip == false) {
			MNDLog.v("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS][" + source + "] Sending LOGIN_FAILED intent with Reason Code: " + reason);
			SharedPreferences.Editor edit = prefs.edit();
			// The time is stored only when the intent is sent, so the window runs from the last
			// sent notification, not the last attempt.
			edit.putLong("lastEmptyCredentialsLoginFailedPromptTime", System.currentTimeMillis());
			edit.commit();
			Intent notificationintent = new Intent();
			notificationintent.setAction(m_service.getPackageName() + ".LOGIN_FAILED");
			// The reason is sent as its enum ordinal, so reordering LoginFailedErorCode changes
			// the values receivers see.
			notificationintent.putExtra("LOGIN_FAILED_REASON", reason.ordinal());
			UtilityFuncs.SendBroadcast(m_service, notificationintent);
			SendEvent_op_Notification(AnalyticsReportingData.APICredentialsOperationCode.API_CRED_OP_LOGIN_FAILED_INTENT_SENT_TO_HOST);
		} else {
			MNDLog.v("MNDLOG_JAVA_WIFI", "[POST_WIFI_CREDENTIALS][" + source + "] Skipping Sending LOGIN_FAILED intent");
		}
	}

	// checks whether the profile is filtered for the reason
	private Boolean IsProfileFilteredForReason(String ssid, NWDSSIDScanListFilter.FILTER_SSID_Reason reason){
		Boolean bFiltered = false;
		// A null set means the SSID is not in the filter map, so the result is false.
		EnumSet<NWDSSIDScanListFilter.FILTER_SSID_Reason> set = NWDSSIDScanListFilter.GetSSIDFilterReasonList(ssid);
		if (set != null) {
			if (set.contains(reason)) {
				MNDLog.i("MNDLOG_JAVA_WIFI", "[IsProfileFilteredForReason] for SSID: " + ssid + " for reason: " + reason + " is true.");
				bFiltered = true;
			}
		}
		return bFiltered;
	}

	// Removes the entry from the filter map for the given reason
	public void stopFilterSSIDForReason(String ssid, NWDSSIDScanListFilter.FILTER_SSID_Reason reason, boolean bExecuteScan){
		Boolean bFilter = IsProfileFilteredForReason(ssid, reason);
		if(bFilter){
			// RemoveFromMap returns how many reasons remain; FILTER_REASON_END with "All" is
			// reported only when none are left.
			int nCount = NWDSSIDScanListFilter.RemoveFromMap(ssid, reason);
			MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-2796] [stopFilterSSIDForReason] removed from map for reason: " + reason + " and remaining count is:" + nCount);
			if(nCount == 0) {
				// The event value is the reason's ordinal, so it depends on enum order.
				SendAnalyticsDebugEvent("filterssid", ssid, "All", "FILTER_REASON_END", reason.ordinal());
			}
			// The scan happens only on request; a failed start is logged, not retried.
			if(bExecuteScan) {
				if (startScan(getWifiManager(m_context)) == false) {
					MNDLog.w("MNDLOG_JAVA_WIFI", "[NWD-2796] [stopFilterSSIDForReason]: WifiManager.startscan failed");
				}
			}
		}else {
			MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-2796] [stopFilterSSIDForReason] SSID: " + ssid + " not availale in map for reason: " + reason);
		}
	}

	/**
	 * For each filtered SSID, a residual profile still in preferences is stopped from filtering
	 * entirely. Otherwise only the residual reason is removed, and other reasons stay.
	 */
	public void stopFilterResidualSSIDs() {
		MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-1295] stopFilterResidualSSIDs ...");

		ArrayList<String> listFilterSSIDs = NWDSSIDScanListFilter.GetSSIDFilterList();
		for (String ssid : listFilterSSIDs) {
			if (DoesPreferencesContainResidualProfile(ssid)) {
				MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1295][OnCommand_stopfilterssid] Stop Filtering Residual Profile: " + ssid);
				StopFilterSSIDFromScan(ssid, "[NWD-1295][OnCommand_stopfilterssid] ssid = " + ssid, false);
			}else{
				Boolean bFilterForResidualReason = IsProfileFilteredForReason(ssid, NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_RESIDUAL_PROFILES);
				if(bFilterForResidualReason){
					int nCount = NWDSSIDScanListFilter.RemoveFromMap(ssid, NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_RESIDUAL_PROFILES);
					MNDLog.i("MNDLOG_JAVA_WIFI", "[NWD-1295][OnCommand_stopfilterssid] removed from map for FILTER_REASON_RESIDUAL_PROFILES and remaining count is:" + nCount);
					SendAnalyticsDebugEvent("filterssid", ssid, "All", "FILTER_REASON_END", NWDSSIDScanListFilter.FILTER_SSID_Reason.FILTER_REASON_RESIDUAL_PROFILES.ordinal());
				}
			}
		}
		// A single scan runs after all SSIDs are processed; its result is ignored.
		startScan(getWifiManager(m_context));
	}

	public void OnCommand_stopfilterssid(ISEvent command, ISEvent response) {

		MNDLog.v("MNDLOG_JAVA_WIFI", "[NWD-1295][OnCommand_stopfilterssid] ...");
		// The work is deferred by 2 seconds through the handler, and the response is left
		// untouched.
		m_handler.sendEmptyMessageDelayed(128, 2000);
	}

}
