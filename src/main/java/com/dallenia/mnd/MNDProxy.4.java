package com.dallenia.mnd;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import com.dallenia.analytics.AnalyticsReportingData;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.NetWiseConstants.MobilityState;
import com.dallenia.nwd.common.UserCredentials;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import com.dallenia.smevent.ISEvent.SMEvtMessageType;
import com.dallenia.smevent.ISMEventEngine;

public class MNDProxy {
	public static final String LOGTAG = "MNDLOG_JAVA_" + MNDProxy.class.getSimpleName();

	public String PackageName;
	private UIEngine m_uieng;

	ISMEventEngine m_wwaneng;
	ISMEventEngine m_wifieng;

	PolicySettingsEngine m_policysettingseng;
	RadioPolicyEngine m_radioPolicyEngine;
	WiFiPromotionPolicyEngine m_wifiPromotionPolicyEngine;
	DataDownloadPolicyEngine m_dataDownloadPolicyEngine;
	ApplicationMonitor m_app_mon;
	Object m_PolicyFileUpdateLock;

	private Boolean m_bMobilitySimulationStarted;
	int m_lastMobilitySimulationMode;
	private Boolean m_bRoamingSimulationStarted;
	int m_nRoamingSimulationStateCount;
	int m_lastRoamingSimulationMode;
	WiFiProximityManager m_wifiProximityManager = null;
	private NetWiseCredentialProvider m_credentialProvider = null;

	private MNDService m_service = null;
	private TitanEngine m_titanEngine = null;

	protected MessageHandler m_handler;

	public enum ToastMessageLevel {
		PRIORITY_CRITICAL(1),
		PRIORITY_DEBUG(2);

		private int level;

		ToastMessageLevel(int levelValue)
		{
			level = levelValue;
		}

		public int getLevel()
		{
			return level;
		}
	}

	/**
	 * -1 stops the simulation; 1 means Mobile and any other value is treated as Stationary.
	 * Toasts, the broadcast and the analytics timer change only when the mode differs from the
	 * last call, but the policy engines below are told the state on every call.
	 */
	public void SimulatedMobility(int intMode) {
		// 0: Stationary, 1: Mobile

		if (intMode == -1) {
			m_service.ToastMessage("Mobility Simulation Stopped", 0, ToastMessageLevel.PRIORITY_DEBUG);
			MNDLog.d("MNDLOG_JAVA_WIFI_PROMOTION_POLICY_ENGINE", "Mobility Simulation Stopped");
			// Unlike SimulatedRoaming, the stop path runs and toasts even when no simulation was
			// started.
			m_bMobilitySimulationStarted = false;
			m_lastMobilitySimulationMode = -1;

			if (m_titanEngine != null)
				m_titanEngine.SetMobilityState(MobilityState.UNKNOWN);

			// 400: on-demand analytics timer message
			if (m_handler.hasMessages(400)) {
				MNDLog.d("MNDLOG_JAVA_MNDPROXY",
						"[NWD-566] [Simulation Stopped] Removing ANALYTICS_ONDEMAND_TIMER.");
				m_handler.removeMessages(400);
				SendOnDemandAnalyticsTimerNotification("stop");
			}
		} else {
			if (!m_bMobilitySimulationStarted) {
				m_service.ToastMessage("Mobility Simulation Started", 0, ToastMessageLevel.PRIORITY_DEBUG);
				MNDLog.d("MNDLOG_JAVA_WIFI_PROMOTION_POLICY_ENGINE", "Mobiility Simulation Started");
				m_bMobilitySimulationStarted = true;
			}
			if (m_lastMobilitySimulationMode != intMode) {
				m_service.ToastMessage("Mobility State set to: " + ((intMode == 1) ? "Mobile" : "Stationary"), 0, ToastMessageLevel.PRIORITY_DEBUG);

				m_lastMobilitySimulationMode = intMode;

				MobilityState mobilityState = MobilityState.STATIONARY;
				if (intMode == 1) {
					mobilityState = MobilityState.MOBILE;
				}

				sendMobilityStateBroadcast(mobilityState);

				if (m_titanEngine != null)
					m_titanEngine.SetMobilityState(mobilityState);

				if (mobilityState == MobilityState.MOBILE) {
					// The timer is posted only if none is pending, so repeated Mobile calls never
					// stack a second one.
					if (!m_handler.hasMessages(400) && m_policysettingseng != null) {
						if (m_policysettingseng.m_bEnableRxTxLogTimerWhenMobile) {
							// The policy value is in seconds, so 30 gives a 30000 ms delay.
							int timerInMillis = m_policysettingseng.m_iRxTxPollWhenRoamingInterval * 1000;
							MNDLog.d("MNDLOG_JAVA_MNDPROXY",
									"[NWD-566] [Simulation - MOBILE] Posting ANALYTICS_ONDEMAND_TIMER set to "
											+ timerInMillis + " milliseconds.");
							m_handler.sendEmptyMessageDelayed(400, timerInMillis);
							SendOnDemandAnalyticsTimerNotification("start");
						} else {
							MNDLog.d("MNDLOG_JAVA_MNDPROXY",
									"[NWD-566] [Simulation - MOBILE] More frequent RxTx logging timer when mobile is DISABLED in policy.");
						}
					}
				} else {
					if (m_handler.hasMessages(400)) {
						// mobilityState == UNKNOWN || STATIONARY
						MNDLog.d("MNDLOG_JAVA_MNDPROXY",
								"[NWD-566] [Simulation - UNKNOWN/STATIONARY] Removing ANALYTICS_ONDEMAND_TIMER.");
						m_handler.removeMessages(400);
						SendOnDemandAnalyticsTimerNotification("stop");
					}
				}
			}

			// This runs on every non-stop call, including repeats of the same mode.
			if (m_radioPolicyEngine != null) {
				m_radioPolicyEngine.MobilityStateChanged(intMode == 1 ? MobilityState.MOBILE : MobilityState.STATIONARY, null);
			}

			if (m_wifiPromotionPolicyEngine != null) {
				m_wifiPromotionPolicyEngine.MobilityStateChanged(intMode == 1 ? MobilityState.MOBILE : MobilityState.STATIONARY, null);
			}

			if (m_wifiProximityManager != null) {
				m_wifiProximityManager.MobilityStateChanged(intMode == 1 ? MobilityState.MOBILE : MobilityState.STATIONARY, null);
			}

			if (m_wifieng != null) {
				((WiFiEngine) m_wifieng).MobilityStateChanged(intMode == 1 ? MobilityState.MOBILE : MobilityState.STATIONARY, null);
			}
		}
	}

	public void SimulatedRoaming(int intMode) {
		// 0: Home, 1: Roam

		if (intMode == -1) {
			// A stop is ignored unless a simulation is running; otherwise the count resets to 1
			// and mode -1 goes to smwwan and the engines.
			if (m_bRoamingSimulationStarted) {
				m_service.ToastMessage("Roaming/Home Service State Simulation Stopped", 0, ToastMessageLevel.PRIORITY_DEBUG);
				MNDLog.d("MNDLOG_JAVA_WIFI_PROMOTION_POLICY_ENGINE", "Roaming/Home Simulation Stopped");
				m_bRoamingSimulationStarted = false;
				m_nRoamingSimulationStateCount = 1;
				m_lastRoamingSimulationMode = -1;

				CSEvent cevt = new CSEvent(SMEvtMessageType.COMMAND_MSG);
				CSEvent cresp = new CSEvent(SMEvtMessageType.RESPONSE_MSG);
				cevt.SetFromJava();
				cevt.SetModule("smwwan");
				cevt.SetCommand("roaming_simulation");
				cevt.SetInt("mode", intMode);
				m_wwaneng.ProcessCommand(cevt, cresp);

				if (m_radioPolicyEngine != null)
					m_radioPolicyEngine.RoamingSimulation(intMode);

				if (m_dataDownloadPolicyEngine != null)
					m_dataDownloadPolicyEngine.RoamingSimulation(intMode);
			}
		} else {
			if (!m_bRoamingSimulationStarted) {
				m_service.ToastMessage("Roaming/Home Service State Simulation Started", 0, ToastMessageLevel.PRIORITY_DEBUG);
				MNDLog.d("MNDLOG_JAVA_WIFI_PROMOTION_POLICY_ENGINE", "Roaming/Home Simulation Started");
				m_bRoamingSimulationStarted = true;
			}

			// The count is how many calls in a row sent the same mode: Home, Home, Roam gives 1,
			// 2, 1.
			if (m_lastRoamingSimulationMode != intMode) {
				m_service.ToastMessage("Service State set to: " + ((intMode == 1) ? "Roaming" : "Home"), 0, ToastMessageLevel.PRIORITY_DEBUG);
				m_lastRoamingSimulationMode = intMode;
				m_nRoamingSimulationStateCount = 1;
			} else {
				m_nRoamingSimulationStateCount++;
			}

			// The command goes to smwwan on every call, even when the mode is unchanged.
			CSEvent cevt = new CSEvent(SMEvtMessageType.COMMAND_MSG);
			CSEvent cresp = new CSEvent(SMEvtMessageType.RESPONSE_MSG);
			cevt.SetFromJava();
			cevt.SetModule("smwwan");
			cevt.SetCommand("roaming_simulation");
			cevt.SetInt("mode", intMode);
			m_wwaneng.ProcessCommand(cevt, cresp);

			if (m_radioPolicyEngine != null)
				m_radioPolicyEngine.RoamingSimulation(intMode);

			if (m_dataDownloadPolicyEngine != null)
				m_dataDownloadPolicyEngine.RoamingSimulation(intMode);
		}
	}

	public void SetupXMLFileUpdated() {
		// This shares its lock with PolicyFileUpdated, so setup and policy updates never
		// interleave.
		synchronized(m_PolicyFileUpdateLock)
		{
			// Runs before the DoLogging check and the m_service refreshes below.
			SetupConfigurations.NotifySetupXMLUpdate();

			if (MNDService.DoLogging())
			{
				if (P2MSDK_wrapper.isStub() == false){
					P2MSDK_wrapper.getInstance().configureLog(true);
				}

				m_service.StartLoggingService();
			}
			else
			{
				if (P2MSDK_wrapper.isStub() == false){
					P2MSDK_wrapper.getInstance().configureLog(false);
				}

				m_service.StopLoggingService();
			}

			m_service.UpdateToastLevel();
			m_service.UpdateNetworkStatisticsDataSourceBasePath();
			m_service.setWisprSSID();
		}
	}

	boolean bPolicyPushed;
	public  boolean isPolicyPushed()
	{
		return bPolicyPushed;
	}
	public void setPolicyPushed(boolean isPushed )
	{
		bPolicyPushed = isPushed;
	}

	public void PolicyFileUpdated() {
		synchronized(m_PolicyFileUpdateLock)
		{
			// 200: deferred policy file update message
			m_handler.removeMessages(200);
			if (isAppUiVisible()) {
				// Defer the update while the app UI is visible
				m_handler.sendEmptyMessageDelayed(200, 5000);
			} else {
				HandlePolicyFileUpdated();
			}
		}
	}

	public void HandlePolicyFileUpdated() {
		MNDLog.v("MNDLOG_JAVA_POLICYCHANGE_OP", "Policypush_Tracking: ENTER MNDProxy.PolicyFileUpdated()."
				+ "Executing m_PolicyFileUpdateLock For Sync Acces");
		// Message 5 goes to the service before the restart. A RemoteException is only printed and
		// the restart still goes ahead.
		Message msg = Message.obtain(null, 5, 0, 0);
		try {
			m_service.mMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if(bPolicyPushed) {
			Log.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking: PolicyPushed UPDATED1 TRUE");
		}
		else
		{
			Log.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking: PolicyPushed UPDATED1 FALSE");
		}
		bPolicyPushed = true;

		if(bPolicyPushed) {
			Log.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking: PolicyPushed UPDATED2 TRUE");
		}
		else
		{
			Log.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking: PolicyPushed UPDATED2 FALSE");
		}
		// MODE_MULTI_PROCESS is used because the service is stopped right after. Another process
		// reading these keys reloads the file.
		SharedPreferences mPrefs = m_service.getSharedPreferences("netwise_preferences",
				Context.MODE_MULTI_PROCESS);

		SharedPreferences.Editor editor = mPrefs.edit();
		// These resets clear the suspend windows, the cached carrier codes and the next data-usage
		// report time for the new policy.
		editor.putLong("WifiSuspendDuration",    0);
		editor.putLong("WimaxSuspendDuration",   0);
		editor.putLong("EnforceRoamingUntil",    0);
		editor.putString("carrierMCC",    "");
		editor.putString("carrierMNC",    "");
		editor.putBoolean("PolicyPushed",true);

		// The restart counter is set to -1 because this is a planned restart.
		editor.putInt("CurrentUncaughtExceptionRestartCount", -1);
		editor.putBoolean("policypushflag",true);

		editor.putLong("datausage_nextreportingtimeinmillis", 0);

		editor.commit();

		String strRestartReason = "Policy Push";
		// The second commit reuses the editor. It writes the restart source and reason on top of
		// the resets already committed.
		editor.putString("AppLastRestartSource", PackageName);
		editor.putString("AppLastRestartReason", strRestartReason);
		editor.commit();

		// Clear collected BSS data when a new policy is pushed
		SendBSSClear();
		// The restart is marked pending before stopService, so the stop is taken as a restart.
		m_service.SetPendingServiceRestart();
		Intent serviceIntent = new Intent();
		serviceIntent.setComponent(new ComponentName(m_service.getPackageName(), "com.dallenia.mnd.MNDService"));
		serviceIntent.setAction("com.dallenia.mnd.MNDService");
		MNDLog.v("MNDLOG_JAVA_POLICYCHANGE_OP", "Policypush_Tracking: Executing context.stopService(serviceIntent)");
		m_service.stopService(serviceIntent);
		MNDLog.v("MNDLOG_JAVA_POLICYCHANGE_OP", "Policypush_Tracking: EXIT MNDProxy.PolicyFileUpdated()."
				+ "Executed m_PolicyFileUpdateLock For Sync Acces");
	}

	private void SendBSSClear()
	{
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "[NWD-858]:- Policypush_Tracking: Clear collected BSS data");
		CSEvent cresp = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
		cresp.SetFromJava();
		cresp.SetModule("smwifi");
		cresp.SetSourcingModule("smwifi");
		cresp.SetOriginalModule("smwifi");
		cresp.SetCommand("bssclear");
		((ConnectivityEngine)m_wifieng).SendEvent(cresp);
	}

	/**
	 * Same restart sequence as HandlePolicyFileUpdated, without the preference resets or the BSS
	 * clear.
	 */
	protected void ApplyAPIChanges(String strreason) {
		MNDLog.v("MNDLOG_JAVA_RESTART_OP", "[MNDLOG_JAVA_SDKAPI] ApplyAPIChanges("+strreason+") Enter");
		Message msg = Message.obtain(null, 5, 0, 0);
		try {
			m_service.mMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		SharedPreferences mPrefs = m_service.getSharedPreferences("netwise_preferences",
				Context.MODE_MULTI_PROCESS);

		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString("AppLastRestartSource", PackageName);
		editor.putString("AppLastRestartReason", strreason);
		editor.commit();

		m_service.SetPendingServiceRestart();
		Intent serviceIntent = new Intent();
		serviceIntent.setComponent(new ComponentName(m_service.getPackageName(), "com.dallenia.mnd.MNDService"));
		serviceIntent.setAction("com.dallenia.mnd.MNDService");
		m_service.stopService(serviceIntent);
	}

	/**
	 * Returns true whenever all three dependencies exist. That includes when the input is empty
	 * and existing credentials are removed, or too long and rejected, so true does not mean
	 * stored.
	 */
	boolean StoreOperatorCredentials(final String userName, final String userPass)
	{
		boolean bStored = false;
		// m_uieng is checked here because the removal path uses it without a check.
		if (m_service != null && m_credentialProvider != null && m_uieng != null)
		{
			HandleActionPostWiFiCredentials(userName, userPass, null, null);
			bStored = true;
		}

		return bStored;
	}

	void HandleActionPostWiFiCredentials(String userName, String userPass, String base64UserPFX, String base64UserPFXPid)
	{
		MNDLog.v(LOGTAG, "HandleActionPostWiFiCredentials() ENTER");

		// Check if the configuration is created for the first time
		if (m_service != null)
		{
			m_service.CheckCreateOOBEOpenConfig();
		}

		// Input validation
		if (TextUtils.isEmpty(userName)||TextUtils.isEmpty(userPass))
		{
			// An empty username or password means: remove the existing WIFI credentials stored
			if (m_credentialProvider != null)
			{
				m_credentialProvider.RemoveUserCredential(NetWiseConstants.CredentialType.CR_POST_WIFI_CREDENTIALS_API,
						null);

				// Notify the UI of the removal of the POST WIFI CREDENTIALS
				CSEvent cresp = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
				cresp.SetFromJava();
				cresp.SetModule("smwifi");
				cresp.SetSourcingModule("smwifi");
				cresp.SetOriginalModule("smwifi");
				cresp.SetCommand("apicredentialsoperationnotification");
				cresp.SetError(AnalyticsReportingData.APICredentialsOperationCode.API_CRED_OP_CREDENTIALS_CLEARED_BY_HOST.ordinal());
				cresp.SetErrorString(AnalyticsReportingData.APICredentialsOperationCodeDesc(AnalyticsReportingData.APICredentialsOperationCode.API_CRED_OP_CREDENTIALS_CLEARED_BY_HOST));

				m_uieng.SendAMessage(cresp);

				Intent removeCredentialBroadcastIntent = new Intent("com.dallenia.netwise.NOTIFY_POST_WIFI_CREDENTIALS_REMOVED");
				MNDLog.v(LOGTAG, "[POST_WIFI_CREDENTIALS] NOTIFY_POST_WIFI_CREDENTIALS_REMOVED intent");
				UtilityFuncs.SendBroadcast(m_service, removeCredentialBroadcastIntent);
			}
			return;
		}

		// Input validation
		if (userName.length() > 200) {
			Intent removeCredentialBroadcastIntent = new Intent("com.dallenia.netwise.NOTIFY_POST_WIFI_CREDENTIALS_TOO_LONG");
			MNDLog.v(LOGTAG, "HandleActionPostWiFiCredentials(), Sending NOTIFY_POST_WIFI_CREDENTIALS_TOO_LONG intent");
			UtilityFuncs.SendBroadcast(m_service, removeCredentialBroadcastIntent);

			return;
		}
		if (userPass.length() > 200) {
			Intent removeCredentialBroadcastIntent = new Intent("com.dallenia.netwise.NOTIFY_POST_WIFI_CREDENTIALS_TOO_LONG");
			MNDLog.v(LOGTAG, "HandleActionPostWiFiCredentials(), Sending NOTIFY_POST_WIFI_CREDENTIALS_TOO_LONG intent");
			UtilityFuncs.SendBroadcast(m_service, removeCredentialBroadcastIntent);

			return;
		}

		MNDLog.v(LOGTAG, "HandleActionPostWiFiCredentials(), base64UserPFX = " + (TextUtils.isEmpty(base64UserPFX) ? "<empty>" : "<present>"));

		// When both PFX and its pid are given, the pid replaces the password that gets stored.
		if(TextUtils.isEmpty(base64UserPFX) == false && TextUtils.isEmpty(base64UserPFXPid) == false) {
			MNDLog.v(LOGTAG, "HandleActionPostWiFiCredentials(), [NWD_3946] Replacing pid with base64UserPFXPid");
			userPass = base64UserPFXPid;
		}

		final UserCredentials thisCredentials = new UserCredentials(userName, UtilityFuncs.getBytes(userPass),
				base64UserPFX, NetWiseConstants.CredentialType.CR_POST_WIFI_CREDENTIALS_API);

		// Without a provider, the credentials are built but never stored.
		if (m_credentialProvider != null)
		{
			// Persisting runs on its own thread, so this method returns before the credentials are
			// saved. The password bytes are cleared only after the save.
			Thread t = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// Persist the POST WIFI CREDENTIALS
					m_credentialProvider.persistUserCredentials(thisCredentials);
					thisCredentials.clearPassword();
				}
			});
			t.start();
		}
	}
	public void stopApplicationMonitor()
	{
		if (m_app_mon != null)
			m_app_mon.stop();

	}
}
