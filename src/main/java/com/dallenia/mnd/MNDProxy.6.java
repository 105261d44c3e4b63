package com.dallenia.mnd;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.dallenia.nwd.common.AESEncryptDecrypt;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.db.MNDDBAccessManager;
import com.dallenia.nwd.db.MNDDBDataUsage;
import com.dallenia.nwd.db.MNDDBNetworks;
import com.dallenia.nwd.db.MNDDBUpgradeManager;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.ISMEventEngine;
import com.dallenia.smevent.SMEventJNIManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MNDProxy {
	private MNDService m_service;
	private BlacklistEngine m_blacklistEngine;
	private TitanEngine m_titanEngine;
	private Context m_context;
	public static final String LOGTAG = "MNDLOG_JAVA_" + MNDProxy.class.getSimpleName();
	private UIEngine m_uieng;
	private MNDDBDataUsage m_DBDataUsage;
	private MNDDBNetworks m_DBNetworks;
	private MNDDBUpgradeManager m_DBUpgradeManager;

	ISMEventEngine m_wwaneng = null;
	ISMEventEngine m_wifieng = null;
	ISMEventEngine m_wimaxeng = null;
	PolicySettingsEngine m_policysettingseng = null;
	DataRateStateManager m_DataRateStateManager = null;
	RadioPolicyEngine m_radioPolicyEngine = null;
	WiFiPromotionPolicyEngine m_wifiPromotionPolicyEngine = null;
	DataDownloadPolicyEngine m_dataDownloadPolicyEngine = null;
	DataUsagePolicyEngine m_datausagePolicyEngine = null;
	IFRPolicyEngine m_ifrPolicyEngine = null;
	QoSMetricEngine m_QoSMetricEngine = null;
	ApplicationMonitor m_app_mon = null;
	WiFiProximityManager m_wifiProximityManager = null;
	private NetWiseCredentialProvider m_credentialProvider;

	/**
	 * This flag is static, so it is shared by every MNDProxy and decides where go() loads the
	 * native library from.
	 */
	static Boolean m_bLibsLoadedFromApplicationRoot = false;
	private static String AppVersion;
	String sCustomerPolicyVersion = null;
	String sCustomerName = null;
	private long m_lLastGLSAlertTime = 0;
	private int m_nGLSAlertCount = 0;

	/** Code for the policy status. */
	public int nPolicyStatus = 0;

	private String m_sICCID;
	private String m_sIMSI;
	private String m_sUID;
	private String m_sCarrierName;

	/* The GoogleLocationService current state */
	GoogleLocationServiceState m_GLSState;
	boolean m_bLocationServiceDisabled = false;
	boolean bPolicyPushed = false;

	/** The pattern used to extract the policy file's version. */
	private static Pattern mPattern_policyFileVersion = Pattern.compile("<policyfileversion>(.+)</policyfileversion>");

	/** Total and available RAM memory */
	private static class MemorySize {
		/** Total RAM Memory */
		public long totalMemory = 0;
		/** Available RAM Memory */
		public long availableMemory = 0;
	}

	/** Codes indicating the status of the location service. */
	private enum GoogleLocationServiceState {
		UNKNOWN,
		ENABLED,
		DISABLED;
	}

	/**
	 * Brings the service up: builds each engine once, starts the policy engines, registers the
	 * engines with the native event manager, validates the policy file and calls StartMND. Returns
	 * true only if every step through StartMND succeeds. Returns false if policy extraction,
	 * decoding or rewriting fails, or if policy.mndx is missing after extraction.
	 */
	public Boolean go(String VersionName, String HostAppVersionName) {
		Boolean bGoResult = false;
		AppVersion = VersionName;

		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking:MNDProxy:go Application version is " + AppVersion);
		MNDLog.v("MNDLOG_JAVA_MNDPROXY",
				"Policypush_Tracking:MNDProxy:go Executing JNI mngr.GetLinkedOK() from go(). m_bLibsLoadedFromApplicationRoot:"
						+ m_bLibsLoadedFromApplicationRoot);

		SMEventJNIManager mngr = null;

		// Use the libMNDProxy.so from the application root when the libraries were loaded from there
		if (m_bLibsLoadedFromApplicationRoot == true) {
			mngr = SMEventJNIManager.getInstance(
					SMSIMNDApplication.getContext().getApplicationInfo().dataDir + "/libMNDProxy.so", true);
		} else {
			SharedPreferences oSharedPreferences = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor oEditor = oSharedPreferences.edit();

			// delete all  loaded libraries!
			int index = 1;
			int index1 = index;
			index += 1;
			String sLibName = oSharedPreferences.getString("ZippedLibs" + index1, "");
			while (sLibName.length() > 0) {

				File fileLibName = new File(SMSIMNDApplication.getContext().getApplicationInfo().dataDir + "/" + sLibName);

				if (fileLibName.exists() == true) {
					fileLibName.delete();
				}
				oEditor.remove("ZippedLibs" + (index - 1));
				index1 = index;
				index += 1;
				sLibName = oSharedPreferences.getString("ZippedLibs" + index1, "");
			}
			// The removals are committed in one batch after the loop, so the reads inside it still
			// see every key.
			oEditor.commit();

			mngr = SMEventJNIManager.getInstance("MNDProxy");
		}

		// This check runs only when Java assertions are enabled; otherwise execution continues
		// whether or not linking succeeded.
		assert (mngr.GetLinkedOK());

		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing JNI mngr.startManager() from go()");
		mngr.startManager();	// start the SSMEventMngr

		{
			MNDDBAccessManager dbAccessManager = MNDDBAccessManager.GetInstance(m_context);
			if (dbAccessManager != null) {
				m_DBUpgradeManager = dbAccessManager.GetDBUpgradeManager();
				m_DBNetworks = dbAccessManager.GetNetworksDatabase();
			}
		}



		if (m_DBUpgradeManager != null) {
			m_DBUpgradeManager.checkForDBUpgrades();
		}

		if (m_DBNetworks != null) {
			m_DBNetworks.openDatabase();
			if (m_credentialProvider != null) {
				m_credentialProvider.setDBNetworks(m_DBNetworks);
			}
			m_DBDataUsage = new MNDDBDataUsage(m_DBNetworks);
		}

		// Every engine is created only when its field is null, so repeated calls to go() reuse the
		// existing instances. The policy settings engine comes first because nearly every later
		// engine takes it.
		if (null == m_policysettingseng) {
			m_policysettingseng = new PolicySettingsEngine(this, m_service);
		} else {
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "m_policysettingseng != null");
		}

		if (m_DataRateStateManager == null) {
			m_DataRateStateManager = new DataRateStateManager(m_policysettingseng);
		}

		if (null == m_radioPolicyEngine) {
			m_radioPolicyEngine = new RadioPolicyEngine(m_policysettingseng,
					m_service);
		} else {
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "m_radioPolicyEngine != null");
		}

		if (null == m_wifiPromotionPolicyEngine) {
			m_wifiPromotionPolicyEngine = new WiFiPromotionPolicyEngine(m_DBNetworks,
					m_policysettingseng, m_radioPolicyEngine, m_service);
		} else {
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "m_wifiPromotionPolicyEngine != null");
		}

		if (null == m_wifiProximityManager) {
			m_wifiProximityManager = new WiFiProximityManager(m_policysettingseng,
					m_wifiPromotionPolicyEngine, m_service, m_DBNetworks);
		} else {
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "m_wifiProximityManager != null");
		}

		if (null == m_ifrPolicyEngine) {
			m_ifrPolicyEngine = new IFRPolicyEngine(m_policysettingseng, m_service);
		} else {
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "m_ifrPolicyEngine != null");
		}

		if (m_dataDownloadPolicyEngine == null) {
			m_dataDownloadPolicyEngine = new DataDownloadPolicyEngine(
					m_policysettingseng, m_service);
		} else {
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "m_dataDownloadPolicyEngine != null");
		}

		if (m_datausagePolicyEngine == null) {
			// m_DBDataUsage is null here when no networks database was obtained.
			m_datausagePolicyEngine = new DataUsagePolicyEngine(
					m_policysettingseng, m_service, m_DBDataUsage);
		} else {
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "m_datausagePolicyEngine != null");
		}

		if (m_QoSMetricEngine == null) {
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "QoS_Tracking:- Creating  QoSMetricEngine");
			m_QoSMetricEngine = new QoSMetricEngine(m_service, m_context, m_policysettingseng);
		} else {
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "QoS_Tracking:- m_QoSMetricEngine != null");
		}



		if (m_wwaneng == null) {

			m_wwaneng = new WWANEngine(m_policysettingseng, m_radioPolicyEngine,
					m_dataDownloadPolicyEngine, m_wifiPromotionPolicyEngine,
					m_service, m_context, m_DBDataUsage,
					m_datausagePolicyEngine, m_ifrPolicyEngine, m_DataRateStateManager);
		} else {
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "m_wwaneng != null");
		}

		if (m_blacklistEngine == null) {
			m_blacklistEngine = new BlacklistEngine(m_service);
		} else {
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "m_blacklogEngine != null");
		}

		if (m_titanEngine == null) {
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "@trc MNDProxy..go new TitanEngine");
			m_titanEngine = new TitanEngine(m_service, m_policysettingseng);
		} else {
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "m_titanEngine != null");
		}



		// The QoS engine has to exist before WiFiEngine, which takes it in its constructor. The
		// new WiFiEngine is then handed back to the QoS engine, but only when it was newly
		// created.
		if (m_wifieng == null) {
			m_wifieng = new WiFiEngine(m_datausagePolicyEngine, m_blacklistEngine,
					m_policysettingseng, m_radioPolicyEngine,
					m_dataDownloadPolicyEngine, m_wifiPromotionPolicyEngine,
					m_wifiProximityManager, m_service, m_context, m_DataRateStateManager, m_QoSMetricEngine);
			m_QoSMetricEngine.UpdateWiFiEngineInstance((WiFiEngine) m_wifieng);
		} else {
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "m_wifieng != null");
		}

		if (m_wimaxeng == null) {
			m_wimaxeng = new WiMaxEngine(m_radioPolicyEngine,
					m_wifiPromotionPolicyEngine, m_dataDownloadPolicyEngine,
					m_service);
		} else {
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "m_wimaxeng != null");
		}





		if (m_uieng == null) {
			m_uieng = new UIEngine (m_service, m_policysettingseng);
		} else {
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "m_uieng != null");
		}

		// The policy engines are started before the engines are registered with the native manager
		// and before StartMND.
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing RadioPolicyEngine Start()");
		m_radioPolicyEngine.Start();

		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing WiFiPromotionPolicyEngine Start()");
		m_wifiPromotionPolicyEngine.Start();

		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing WiFiProximityManager Start()");
		m_wifiProximityManager.Start();

		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing DataDownloadPolicyEngine Start()");
		m_dataDownloadPolicyEngine.Start();

		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing DataUsagePolicyEngine Start()");
		m_datausagePolicyEngine.Start();

		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing IFRPolicyEngine Start()");
		m_ifrPolicyEngine.Start();

		SharedPreferences oSharedPreferences = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);

		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing JNI AddEngine() for smwwan smwifi smwimax  from go()");
		mngr.AddEngine("smwwan", m_wwaneng);
		mngr.AddEngine("smwifi", m_wifieng);
		mngr.AddEngine("smwimax", m_wimaxeng);
		mngr.AddEngine("smpolicysettingseng", m_policysettingseng);
		mngr.AddEngine("MNDUIMonitor", m_uieng);
		mngr.AddEngine("blacklistengine", m_blacklistEngine);
		mngr.AddEngine("titanengine", m_titanEngine);
		mngr.AddEngine("smqosmetric", m_QoSMetricEngine);



		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Executing StartMND() from go()");

		fetchDeviceAttributes();
		// From API Level 26 the serial number is read with Build.getSerial().
		String serialNum = "";
		// On API 26 and above the caller must hold phone state permission, because
		// Build.getSerial() throws SecurityException without it.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			serialNum = Build.getSerial();
		} else {
			serialNum = Build.SERIAL;
		}
		// A null or empty serial is sent as "UNKNOWN". The Build fields below follow the same
		// rule, so StartMND never receives null or empty for them.
		if (null == serialNum || serialNum.length() == 0) {
			serialNum = "UNKNOWN";
		}
		String uid = m_sUID;
		MNDLog.d("MNDLOG_JAVA_MNDPROXY", "go(): retrieving values for JNIenv - uid := Telephony Manager.getDeviceId() returned \""
				+ uid + "\" and the value of serialNum is: " + serialNum);

		String osVersion = "";
		String simOperator = "";
		String simOperatorName = "";

		// The SIM operator code and name are read only when the SIM is ready; otherwise both stay
		// empty strings.
		int simState = UtilityFuncs.GetPhoneState(m_context, "getSimState");
		if (simState == TelephonyManager.SIM_STATE_READY) {
			// added defensive checks & will return empty string instead of failing
			String sSimOperator = UtilityFuncs.ReadPhoneState(m_context, "getSimOperator");
			if (sSimOperator != null) {
				simOperator = sSimOperator;
			} else {
				simOperator = "";
				MNDLog.w("MNDLOG_JAVA_MNDPROXY", "Telephony Manager.getSimOperator() API Failed");
			}
			// added defensive checks & will return empty string instead of failing
			String sSimOperatorName = UtilityFuncs.ReadPhoneState(m_context, "getSimOperatorName");
			if (sSimOperatorName != null) {
				simOperatorName = sSimOperatorName;
			} else {
				simOperatorName = "";
				MNDLog.w("MNDLOG_JAVA_MNDPROXY", "Telephony Manager.getSimOperatorName() API Failed");
			}
		}

		// added defensive checks & will return unknown string instead of failing
		String sVersionRelease = android.os.Build.VERSION.RELEASE;
		if (sVersionRelease != null) {
			if (sVersionRelease.length() == 0) {
				sVersionRelease = "UNKNOWN";
			}
		} else {
			Log.v("MNDLOG_JAVA_MNDPROXY", "android.os.Build.VERSION.RELEASE Failed");
			sVersionRelease = "UNKNOWN";
		}
		osVersion = sVersionRelease;
		MNDLog.d("MNDLOG_JAVA_MNDPROXY", "go(): retrieving values for JNIenv - osVersion := android.os.Build.VERSION.RELEASE returned \"" + osVersion + "\"");

		String sIncremental = Build.VERSION.INCREMENTAL;
		if (sIncremental != null) {
			if (sIncremental.length() == 0) {
				sIncremental = "UNKNOWN";
			}
		} else {
			MNDLog.v(LOGTAG, "android.os.Build.VERSION.INCREMENTAL Failed");
			sIncremental = "UNKNOWN";
		}
		MNDLog.d(LOGTAG, "[CHAR-222] sIncremental = '" + sIncremental + "'");

		// Get the security patch date and log it.
		String sSecurityPatch = "UNKNOWN";
		final int versionNumCheck = android.os.Build.VERSION_CODES.M; // API Level 23
		// SECURITY_PATCH exists only from API 23, so older devices always report "UNKNOWN".
		if (android.os.Build.VERSION.SDK_INT >= (versionNumCheck)) {
			// android.os.Build.VERSION.SECURITY_PATCH is only available from API Level 23.
			sSecurityPatch = android.os.Build.VERSION.SECURITY_PATCH;
			if (sSecurityPatch != null) {
				if (sSecurityPatch.length() == 0) {
					sSecurityPatch = "UNKNOWN";
				}
			} else {
				MNDLog.v(LOGTAG, "android.os.Build.VERSION.SECURITY_PATCH Failed");
				sSecurityPatch = "UNKNOWN";
			}
			MNDLog.d(LOGTAG, "[CHAR-222] sSecurityPatch = '" + sSecurityPatch + "'");
		} else {
			MNDLog.d(LOGTAG, "[CHAR-222][NWD_3960] " + "sSecurityPatch = UNKNOWN due to API Level < 23 [Build.VERSION_CODES.M]");
		}

		// added defensive checks & will return unknown string instead of failing
		String sManufacturer = android.os.Build.MANUFACTURER;
		if (sManufacturer != null) {
			if (sManufacturer.length() == 0) {
				sManufacturer = "UNKNOWN";
			}
		} else {
			Log.v("MNDLOG_JAVA_MNDPROXY", "android.os.Build.MANUFACTURER Failed");
			sManufacturer = "UNKNOWN";
		}
		String manufctr = sManufacturer;
		MNDLog.d("MNDLOG_JAVA_MNDPROXY", "go(): retrieving values for JNIenv - manufctr := android.os.Build.MANUFACTURER returned \"" + manufctr + "\"");

		// added defensive checks & will return unknown string instead of failing
		String sModel = android.os.Build.MODEL;
		if (sModel != null) {
			if (sModel.length() == 0) {
				sModel = "UNKNOWN";
			}
		} else {
			Log.v("MNDLOG_JAVA_MNDPROXY", "android.os.Build.MODEL Failed");
			sModel = "UNKNOWN";
		}
		String model = sModel;
		MNDLog.d("MNDLOG_JAVA_MNDPROXY", "go(): retrieving values for JNIenv - model := android.os.Build.MODEL returned \"" + model + "\"");

		String dataDirectory = SMSIMNDApplication.getContext().getApplicationInfo().dataDir + "/";

		CheckLocationProvidersChanged();

		// A changed identity clears the whole hotspot database; otherwise only old entries are
		// removed.
		if (CheckMDNNAIChanged() == true)
		{
			Log.v("MNDLOG_JAVA_MNDPROXY", "CheckMDNNAIChanged returned TRUE");
			((WiFiEngine) m_wifieng).ClearHotspotDatabase();
		}
		else
		{
			Log.v("MNDLOG_JAVA_MNDPROXY", "CheckMDNNAIChanged returned FALSE");
			((WiFiEngine) m_wifieng).ClearOldEntriesFromHotspotDatabase();

		}

		String strAppLastRestartSource = oSharedPreferences.getString("AppLastRestartSource", "");
		String strAppLastRestartReason = oSharedPreferences.getString("AppLastRestartReason", "");

		MNDLog.v("MNDLOG_JAVA_NWDEXCEPTION_HANDLER", ":- strAppLastRestartSource read as: " + strAppLastRestartSource);
		MNDLog.v("MNDLOG_JAVA_NWDEXCEPTION_HANDLER", ":- strAppLastRestartReason read as: " + strAppLastRestartReason);


		// The last restart source and reason are cleared right after being read, so each is passed
		// to StartMND once.
		SharedPreferences.Editor oEditor = oSharedPreferences.edit();
		oEditor.putString("AppLastRestartSource", "");
		oEditor.putString("AppLastRestartReason", "");
		oEditor.commit();

		// GLS alert time and count default to 0 when they were never stored.
		m_lLastGLSAlertTime = oSharedPreferences.getLong("LastGLSAlertTime", 0);
		m_nGLSAlertCount = oSharedPreferences.getInt("GLSReminderCount", 0);
		bPolicyPushed =  oSharedPreferences.getBoolean("PolicyPushed", false) ;

		if (bPolicyPushed == true)
		{
			Log.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking:MNDProxy:go prefs.getBoolean('PolicyPushed', false) is  TRUE");
		}
		else
		{
			MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking:MNDProxy:go prefs.getBoolean('PolicyPushed', false) is  FALSE" );
		}

		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking:MNDProxy:go Executing StartMND");

		// ms stays -1 when the preferences are null or no NTP time was stored, and StartMND then
		// receives the string "-1".
		long ms = -1;
		SharedPreferences preferences = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
		if (preferences != null) {
			ms = preferences.getLong("smsi_ntptime", -1);
		}

		// Get  Network Operator
		String currentOperatorName = UtilityFuncs.ReadPhoneState(m_context, "getNetworkOperatorName");

		// Retrieve the analytics details
		int nAppUpTime = getLastServiceUptime();
		double dCpuUsagePercentage = getCpuUsageInPercentage();
		long lTotalMemory = 0;
		long lAvailableMemory = 0;

		MemorySize memorySize = getMemorySize();
		lTotalMemory = memorySize.totalMemory;
		lAvailableMemory = memorySize.availableMemory;

		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "JNICALL: uid: " + m_sUID);
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "JNICALL: iccid: " + m_sICCID);
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "JNICALL: imsi: " + m_sIMSI);
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "JNICALL: osVersion: " + osVersion);
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "JNICALL: manufctr: " + manufctr);
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "JNICALL: model: " + model);
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "JNICALL: carrierName: " + m_sCarrierName);
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "JNICALL: AppVersion: " + AppVersion);
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "JNICALL: bPolicyPushed: " + bPolicyPushed);
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "JNICALL: m_GLSState: " + (m_GLSState == GoogleLocationServiceState.ENABLED));
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "JNICALL: dataDirectory: " + dataDirectory);
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "JNICALL: strAppLastRestartSource: " + strAppLastRestartSource);
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "JNICALL: strAppLastRestartReason: " + strAppLastRestartReason);
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "JNICALL: simOperator: " + simOperator);
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "JNICALL: simOperatorName: " + simOperatorName);
		MNDLog.v("MNDLOG_JAVA_MNDPROXY", "JNICALL: simState: " + simState);
		MNDLog.v("MNDLog_JAVA_MNDPROXY", "JNICALL: ntpTime: " + ms);
		MNDLog.v("MNDLog_JAVA_MNDPROXY", "JNICALL: HostAppVersionName: " + HostAppVersionName);
		MNDLog.v("MNDLog_JAVA_MNDPROXY", "JNICALL: currentOperatorName: " + currentOperatorName);


		// MAC address passed to StartMND
		String sMacId = ((WiFiEngine)m_wifieng).getMacAddress ();
		if(m_wifieng != null) {
			((WiFiEngine)m_wifieng).PrepareForNWDServiceStart();
		}
		else {
			MNDLog.v("MNDLOG_JAVA_SERVICE", "Unable to call PrepareForNWDServiceStart() since m_wifieng are null");
		}


		boolean bIsRooted = isRootedJava();
		Log.d("MNDLOG_JAVA_MNDPROXY", "[NWD-4389] bIsRooted = " + bIsRooted);

		MNDLog.v(LOGTAG, "PolicyPush_Tracking:MNDProxy:go -> dataDirectory = " + dataDirectory);


		// Restore the bundled policy when the extracted policy's version is not the supported one.

		File policyMnd = new File("policy.mnd");
		File filesDir = new File(dataDirectory);

		// policy.mnd is tried first, then policy.mnd.asset; go() fails only when both extractions
		// fail.
		Boolean bExtractResult = UtilityFuncs.extractPolicy(policyMnd, filesDir);

		if (bExtractResult == false) {
			Log.d(LOGTAG, "PolicyPush_Tracking:MNDProxy:go -> Attempting to unzip policy.mnd.asset");
			bExtractResult = UtilityFuncs.extractPolicy(new File("policy.mnd.asset"), filesDir);
			if (!bExtractResult) {
				Log.d(LOGTAG, "PolicyPush_Tracking:MNDProxy:go -> FAILURE: policy.mnd was unable to be unzipped");
				return false;
			}

		}

		{
			File file_rename = new File(filesDir, "policy.mndx");

			// A missing policy.mndx is only logged; bGoResult stays false and StartMND is never
			// called.
			if (!file_rename.exists()) {
				Log.e(LOGTAG, "FAILURE: Policy.mndx does not exist in " + file_rename.getAbsolutePath());
			} else {
				byte decoded[] = AESEncryptDecrypt.decodeFileWithBase64(file_rename);
				if (decoded != null) {
					String sPolicy = new String(AESEncryptDecrypt.decryptPolicy(decoded), StandardCharsets.UTF_8).trim();
					final Matcher matcher_policyVersion = mPattern_policyFileVersion.matcher(sPolicy);
					if (matcher_policyVersion.find()) {
						// The extracted policy must carry exactly this version string. Any other
						// value, or a missing tag, makes the bundled asset overwrite policy.mnd so
						// that a supported policy is used.
						if (!TextUtils.equals("1.17.002", matcher_policyVersion.group(1))) {
							Log.d(LOGTAG, "PolicyPush_Tracking:MNDProxy:go -> policy versions do not match");
							Log.d(LOGTAG, "Restoring asset...");

							// Status 1 marks that the bundled policy was restored; when versions
							// match, nPolicyStatus keeps its current value.
							nPolicyStatus = 1;
							UtilityFuncs.copyFile(new File(filesDir, "policy.mnd.asset"), new File(filesDir, "policy.mnd"));
							// The asset is extracted again and policy.mndx re-read, so sPolicy
							// reflects the restored policy rather than the rejected one.
							bExtractResult = UtilityFuncs.extractPolicy(new File("policy.mnd.asset"), filesDir);

							if (!bExtractResult) {
								Log.d(LOGTAG, "PolicyPush_Tracking:MNDProxy:go -> FAILURE: policy.mnd was unable to be unzipped");
								return false;
							}

							decoded = AESEncryptDecrypt.decodeFileWithBase64(file_rename);
							if (decoded != null) {
								sPolicy = new String(AESEncryptDecrypt.decryptPolicy(decoded), StandardCharsets.UTF_8).trim();
							} else {
								Log.d(LOGTAG, "PolicyPush_Tracking:MNDProxy:go -> FAILURE: AESEncryptDecrypt#decodeFileWithBase64() returned null");
								return false;
							}

						} else {
							Log.d(LOGTAG, "NWD-4617: Policy versions match!");
						}
					} else {
						Log.d(LOGTAG, "PolicyPush_Tracking:MNDProxy:go -> FAILURE: <policyfileversion> was not found");
						Log.d(LOGTAG, "Restoring asset...");
						nPolicyStatus = 1;
						UtilityFuncs.copyFile(new File(filesDir, "policy.mnd.asset"), new File(filesDir, "policy.mnd"));
						bExtractResult = UtilityFuncs.extractPolicy(new File("policy.mnd.asset"), filesDir);
						if (!bExtractResult) {
							Log.d(LOGTAG, "PolicyPush_Tracking:MNDProxy:go -> FAILURE: policy.mnd was unable to be unzipped");
							return false;
						}

						decoded = AESEncryptDecrypt.decodeFileWithBase64(file_rename);
						if (decoded != null) {
							sPolicy = new String(AESEncryptDecrypt.decryptPolicy(decoded), StandardCharsets.UTF_8).trim();
						} else {
							Log.d(LOGTAG, "PolicyPush_Tracking:MNDProxy:go -> FAILURE: AESEncryptDecrypt#decodeFileWithBase64() returned null");
							return false;
						}
					}

					// Write the decrypted policy back to policy.mndx
					OutputStream stream = null;
					try {
						stream = new FileOutputStream(file_rename);
						stream.write(sPolicy.getBytes());
						stream.flush();

					} catch (IOException e) {
						Log.e(LOGTAG, "FAILURE: Unable to decrypt policy.mndx");
						return false;
					} finally {
						if (stream != null) {
							try {
								stream.close();
							} catch (IOException e) {
								Log.e(LOGTAG, "FAILURE: Unable to close OutputStream");
								// A failure to close the stream also aborts go(), even though the
								// write itself succeeded.
								return false;
							}
						}
					}

					Log.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking:MNDProxy:go ExecutingStartMND");
					// The version flag passed here is the value read from preferences before it is
					// reset below.
					String temp = StartMND(m_sUID, m_sICCID, m_sIMSI, osVersion, manufctr, model, m_sCarrierName,
							AppVersion, bPolicyPushed, m_bLocationServiceDisabled,
							m_GLSState == GoogleLocationServiceState.ENABLED, dataDirectory,
							strAppLastRestartSource, strAppLastRestartReason, PolicyOverrides.GetInstance(), sMacId,
							simOperator, simOperatorName, simState, serialNum, Long.toString(ms),
							nAppUpTime, dCpuUsagePercentage, lTotalMemory, lAvailableMemory,
							m_service.isLocationPermissionGranted(), bIsRooted, HostAppVersionName,
							currentOperatorName);
					MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking:MNDProxy:go Executed StartMND. Return String Value:" + temp);

					MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking:MNDProxy:go reset sharedpreference 'PolicyPushed' to false");
					// This reuses the editor from the restart-reason step. PolicyPushed is cleared
					// only after StartMND has received the pushed flag, so a failure earlier in
					// go() leaves it set for the next call.
					oEditor.putBoolean("PolicyPushed", false);
					oEditor.commit();
					bPolicyPushed = false;

					// The response holds the policy version and the customer name, separated by a new line
					int nSplitPos = temp.indexOf("\n");
					MNDLog.v("MNDLOG_JAVA_MNDPROXY",
							"Policypush_Tracking: Extracting sCustomerName,sCustomerPolicyVersion from StartMND Response. nSplitPos:"
									+ nSplitPos);
					if (nSplitPos != -1) {
						if (nSplitPos == 0) {
							sCustomerName = temp.substring(1);
							MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking: Extracted(0) sCustomerName:" + sCustomerName
									+ " from nSplitPos:" + nSplitPos);
						} else if (nSplitPos == temp.length() - 1) {
							sCustomerPolicyVersion = temp.substring(0, nSplitPos);
							MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking: Extracted(1) sCustomerPolicyVersion:"
									+ sCustomerPolicyVersion + " from nSplitPos:" + (temp.length() - 1));
						} else {
							sCustomerName = temp.substring(nSplitPos + 1);
							MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking: Extracted(2) sCustomerName:" + sCustomerName
									+ " from nSplitPos:" + (nSplitPos + 1));
							sCustomerPolicyVersion = temp.substring(0, nSplitPos);
							MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking: Extracted(3) sCustomerPolicyVersion:"
									+ sCustomerPolicyVersion + " from nSplitPos:" + nSplitPos);
						}
					} else {
						sCustomerPolicyVersion = temp;
						MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking: Extracted(4) sCustomerPolicyVersion:" + sCustomerPolicyVersion);
					}

					setPolicyVersion(sCustomerPolicyVersion);

					// A new monitor is created and started on every successful pass through this
					// point.
					m_app_mon = new ApplicationMonitor(m_service, 1000);
					m_app_mon.start();

					try {
						// SDK builds skip Crashlytics and Answers entirely. Any exception thrown
						// there is caught, so analytics cannot change the result of go().
						if (!SMSIMNDApplication.getFlavor().isFlavorSDK()) {
							Crashlytics.setString("incremental", sIncremental);
							Crashlytics.setString("security_patch", sSecurityPatch);
							Crashlytics.setString("policy_name", sCustomerPolicyVersion);
							Crashlytics.setString("imei", m_sUID);
						}
					} catch (Exception e) {
						e.printStackTrace();
						MNDLog.d(LOGTAG, "[Crashlytics] failed to set strings in go()");
					}

					try {
						if (!SMSIMNDApplication.getFlavor().isFlavorSDK()) {
							if (preferences != null) {
								// nwd_firstrun defaults to true. The FirstRun event is logged once
								// and the flag is then stored as false.
								if (preferences.getBoolean("nwd_firstrun", true)) {
									MNDLog.d(LOGTAG, "[NWD_3692][Answers][FirstRun] nwd_firstrun is true.  Generating event.");
									Answers.getInstance().logCustom(new CustomEvent("FirstRun")
											.putCustomAttribute("imei", m_sUID)
											.putCustomAttribute("incremental", sIncremental)
											.putCustomAttribute("policy_name", sCustomerPolicyVersion));
									MNDLog.d(LOGTAG, "[NWD_3692][Answers][FirstRun] Event generated.  Setting nwd_firstrun to false.");
									oEditor = preferences.edit();
									oEditor.putBoolean("nwd_firstrun", false);
									oEditor.commit();
								} else {
									MNDLog.d(LOGTAG, "[NWD_3692][Answers][FirstRun] nwd_firstrun is false.  Skipping event.");
								}
							} else {
								MNDLog.d(LOGTAG, "[NWD_3692][Answers][FirstRun] preferences are null.  Skipping event.");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						MNDLog.d(LOGTAG, "[NWD_3692][Answers][FirstRun] Exception thrown and caught.");
					}

					bGoResult = true;
				} else {
					Log.d(LOGTAG, "PolicyPush_Tracking:MNDProxy:go -> FAILURE: AESEncryptDecrypt#decodeFileWithBase64() returned null");
				}
			}
		}

		return bGoResult;
	}



}
