/*
 * Receives policy commands by reflection, copies each policy value into public fields that other
 * components read, and runs a few periodic checks on a private Handler. ProcessCommand maps a
 * command name to a public OnCommand_<name> method. The radiopolicydata handler fills the fields,
 * persists some of them to SharedPreferences, switches analytics event recording, starts polling
 * and sets the ready flag near its end. The adaptorsready handler posts a message whose handling
 * either schedules a delayed service stop when a required carrier SIM is missing, or tells the
 * proxy and two broadcast audiences that the service is ready. Two self-rescheduling messages poll
 * every five seconds, one for foreground data hog processes and one for a carrier offload override
 * broadcast, and report to the radio policy engine on the proxy.
 */
package com.dallenia.mnd;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.dallenia.analytics.Events;
import com.dallenia.eulastamper.SmartConfigXmlParser;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.ISEvent;
import com.dallenia.smevent.ISMEventEngine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

//=========================================================================
//
// This class maintains the policy radio settings
//
//=========================================================================
public class PolicySettingsEngine extends ISMEventEngine
{ 
	/**
	 * Tag for most log calls in this class; the two signal handlers pass the same text as a
	 * literal instead, and one of them also logs under a second tag.
	 */
	public static final String LOGTAG = "MNDLOG_JAVA_POLICYSETTINGS";
	/**
	 * Message codes handled by HandleMessage on m_handler. The readiness code is posted once per
	 * adaptorsready command. The other two each re-arm themselves every 5000 ms once
	 * OnCommand_radiopolicydata has posted them the first time.
	 */
	public static final int CHECK_POLICY_SETTINGS_READY = 111;
	public static final int CHECK_DATA_HOG_APPS = 112;
	public static final int CHECK_CARRIER_OFFLOAD_OVERRIDE = 113;
	/**
	 * Set to true near the end of OnCommand_radiopolicydata and reset only by StopAction;
	 * ArePolicySettingsReady returns it. It is not cleared when a new policy arrives, so while a
	 * second radiopolicydata command overwrites the fields it still reads true.
	 */
	private boolean m_bPolicySettingsReceived = false;

	/**
	 * These radio settings are assigned unconditionally by every radiopolicydata command, so the
	 * initializers only hold until the first policy arrives.
	 */
	public boolean IsEnforceWifi = false;
	public boolean IsEnforceWimax = false;
	public boolean TrackUserRadioOverride = false;
	public int UserOverrideDuration = 0;
	public int CheckWifiConnectedDuration = 0;
	public int RadioOffDelayWifi = 0;
	public int RadioOffDelayWiMax = 0;
	public String WifiRadioOnUntil = "";
	public boolean EnforceWiFiRadioOnUntil = false;
	public int RadioOnMinBatteryLevel = 25;
	public int ScreenOffMonitorSleepDuration = 10;
	public int ScreenOffMonitorUpdateDuration = 60;
	public long DisableNetworkPeriod = 120;
	public boolean IsWifiUnmanaged = false;
	public boolean IsWimaxUnmanaged = false;
	public boolean IsWWANUnmanaged = false;
	public boolean IsChargeStateConsideredForMinBatteryLevel = false;
	public boolean IsConnectionStateConsideredForMinBatteryLevel = false;
	public boolean IsRadioManagementEnabled = false;
	public boolean IsRoamingModeEnabled = false;
	/**
	 * Only assigned on API 18 (JELLY_BEAN_MR2) and later. On older devices it stays false, and
	 * InPolicyBackgroundScanCooldown and OptimizeBackgroundScanPeriod keep their initial 300 and
	 * 120.
	 */
	public boolean IsBackgroundScanModeEnabled = false;
	public long OptimizeBackgroundScanPeriod = 120;
	public long InPolicyBackgroundScanCooldown = 300; //5 minutes (default value)
	public long MinBackgroundScanFrequency = 300; //5 minutes (hard-coded)
	public boolean IsPowerModeEnabled = false;
	/**
	 * Read from the policy only while IsPowerModeEnabled is true in that same policy, so a policy
	 * with power mode off leaves the value from an earlier policy in place.
	 */
	public boolean OverrideRadioMgmtDelay = false;
	public boolean IsBoingoFeatureEnabled = false;
	public boolean IsImmediateRadioOffAtETOD = false;
	public boolean IsQosEnabled = false;
	public boolean IsUserOverrideCarrierProfile = false;
    /**
     * The initial 3 and 1440 apply only before the first policy, because OnCommand_radiopolicydata
     * overwrites both unconditionally.
     */
    public int SdkApi_NumberOfAllowedApiProvidedCredentialFailures = 3;
    public int SdkApi_NumberOfMinutesToFilterRepeatedLoginFailureNotifiations = 1440;
    
    /**
     * Each policy overwrites these. The four text values (text, version and both button captions)
     * are also mirrored into SharedPreferences by OnCommand_radiopolicydata, so the stored copies
     * follow the last policy received.
     */
    public boolean IsEULAEnabled = false;
    public String sEULAText = "sample EULA text";
    public String sEULAVersion = "";
    public String sEULAAcceptButtonText = "I Agree";
    public String sEULADeclineButtonText = "I Decline";

    /**
     * Set once in the constructor. Used to announce readiness, to purge the blacklist database
     * when QoS is off, and to reach the radio policy engine that receives both poll results.
     */
    private MNDProxy m_MNDProxy = null; 
    /**
     * Owning service. Supplies SharedPreferences, broadcasts, toasts, the delayed stop, the
     * carrier SIM preference update and system services for the polls.
     */
    private MNDService m_service = null;
    /**
     * Delivers the readiness message, both five-second polls and the test crash message to
     * HandleMessage; StartAction also hands it to SystemActionListener.
     */
    private MessageHandler m_handler = null;
    
    public RadioPolicyListManager m_radioPolicyListManager = RadioPolicyListManager.GetInstance();
    /**
     * Concatenated lower-case process names, each wrapped in underscores. Both strings are rebuilt
     * from empty by every radiopolicydata command and searched by CheckDataHogApps; an empty
     * string matches no process.
     */
    String m_RadioPolicyDataHogApps = "";
    String m_RoamingPolicyDataHogApps = "";
    /**
     * Raw policy strings, stored exactly as received and not parsed here.
     */
    String m_CarrierSSIDList = "";
    String m_PremiumWifiSSIDList = "";
    String m_WifiOperationMode = "";
    
	/**
	 * Built by their own constructors from the command in OnCommand_radiopolicydata. They are null
	 * until the first policy, so readers need ArePolicySettingsReady to be true or must check for
	 * null, as IsDatausageFeatureEnabled does for datausageforemcs.
	 */
	public CaptivePortalData    captivePortalData;
	public CDMAPartnerWIFIAuthenticationData cdmaPartnerAuthenticationData;
	public FileSizeReductionData m_FileSizeReductionData;
	public WiFiPromotionData wifiPromotionData;
	public DownloadPolicyData       downloadPolicyData;

	//INFO BARRAGE 
	public boolean IsExecuteactivethrouputoneperconnection = false;
	/**
	 * IsAnalyticsEnabled also gates every Events switch at the end of OnCommand_radiopolicydata;
	 * while it is false, all event types are disabled whatever their own keys say.
	 */
	public boolean IsAnalyticsEnabled = false;
	public boolean IsAnalyticsLoggingAndReportingEnabled = false;
	/**
	 * Held as double but filled from GetInt, so only whole numbers ever arrive here.
	 */
	public double AnalyticsRxTxUpdatingTimerInms = 0;
	public double AnalyticsReportingTimerInms = 0;
	public String AnalyticsParameters = "";
	public  GLSAlertData glsAlertData;
	public  DataUsageForEMCS datausageforemcs;
	public  IFRPolicySettings ifrpolicylistmanager;	
	/**
	 * Host and port are read only when this is true in the incoming policy. Otherwise they keep
	 * their previous values, which start as the initializers below.
	 */
	public boolean m_UseHttpProxyServer = false;
	public String m_ProxyHostName = "proxy.example.com";
	public int m_ProxyPort = 8080;
	/**
	 * Null until the first policy, then replaced on each policy by an object built from the two
	 * profile RSSI thresholds.
	 */
	public WifiRSSIQoSData m_nQoSRssiData = null;
	public boolean m_EnableBssidConnectivity = false;
	public WiFiProfilePolicyData m_ProfileListFromPolicy;
	public boolean m_bEnableCarrierProfileMgmtWhenLocDisabled = false;
	public boolean m_bEnableResidualProfileMgmt = false;
	public int m_nResidualNtfIntervalInHrs = 0;
	//INFO BARRAGE  - ACTIVE THROUPUT TEST 
	public boolean IsActiveThroughputEnabled = false;
	public boolean IsActiveThroughputEnabledForCarrier = false;
	public boolean IsActiveThroughputEnabledForUser = false;
	public boolean IsActiveThroughputEnabledForBoingo = false;
	public boolean IsEnforceMaxNumOfTestsForActiveThroughput = false;
	public int MaxAllowedLimitForSpeedTests = 0;
	public int PercentageLimitForSpeedTest = 0;
	public int MaxAllowedDwonLoadTimeForSpeedTestsInSeconds = 20;
	public int nThroughputReadTimeout = 15000;

	//Policy: If for all wifi connection whether it is carrier wifi or user wifi or boingo we drop into wiman network  
	// we want to wait for SecondsNeededForCarrierAPAdd amount of time before adding wifi to net-wise database
	public int SecondsNeededForCarrierAPAdd = 60;
	public boolean IsEnforceSecondsNeededForCarrierAPAdd = false;
	
	public boolean IsSuppressCarrierWifiConnectivityForHighDataRate = false;
	public int m_nHighDataRate_Threshold = 300;
	public int m_nHighDataRate_Time = 30;
	
	public boolean m_bEnableUsingGpsForLocationEvents = false;
	
	// Add support for Policy Perf Monitor
	public boolean m_bEnablePolicyPerformanceMonitor = false;
	
	// QOS PORTION OF ANALYTICS
	public boolean m_bEnableQoSCreateAnalyticsOnly = false;

    // Added for setting in QOS for ntp server time
	public boolean m_bNTPEnabled = false;
	/**
	 * The timeout and server URL are read only when NTPEnabled is true. When it is false, the 2000
	 * ms and empty defaults remain, or the values from an earlier policy that had NTP enabled.
	 */
	public int m_iNTPTimeoutInMS = 2000;
	public String m_sNTPServerURL = "";
    // Added for setting in QOS for external ip server
	public boolean m_bExternalIpEnabled = false;
	/**
	 * Follows the same rule as the NTP pair: the timeout and URL change only when
	 * ExternalIpEnabled is true in the incoming policy.
	 */
	public int m_iExternalIpTimeout = 2000;
	public String m_sExternalIpServerURL = "";
    // Added for wifi on/off tracking
	public boolean m_bWifiOnOffTrackingEnabled = false;
    // Added for screen state tracking
	public boolean m_bEnableScreenStateTracking = false;
    // Added for option to disable popup dialogs for QoS whitelist
	public boolean m_bEnableQoSWhitelistPopup = false;
    // Added for AnalyticsReportingWhenRoamingTimer setting
	public int m_iRxTxPollWhenRoamingInterval = 0;
    // enable for enableanalyticsreportingwhenroamingtimer setting
	public boolean m_bEnableRxTxLogTimerWhenMobile = false;
	
	/**
	 * Filled from the same RSSIHistogramBucketSize key as m_nRssiHistogramBucketSize, so after a
	 * policy both hold the value read from that key.
	 */
	public int m_iRSSIHistogramBucketSize = 3;
    // Carrier MCC/MNC
	public boolean m_bEnableCarrierMCCMNC = false;
	/**
	 * Read together with m_bEnableCarrierMCCMNC, before the service's
	 * SetCarrierSIMDetectedSharedPrefs is called in the same handler.
	 */
	public String m_CarrierMCC = "";
	public String m_CarrierMNC = "";
	
	// ApplicationAnalytics
	public boolean m_bEnableDataUsageReportingForTrackedApps = false;
	public String m_AndroidPackageList = "";
	public int m_AndroidPackageDataUsageReportingIntervalInSeconds = 0;
	
	// MAC ID Recording
	public boolean IsMacIdThroughputTestEnabled = false;
	
	public boolean m_bInternetConnection = false;
	public boolean m_bCheckInternetIncludingCaptivePortal = false;
	public boolean m_bIsQoSLatencyEnabled = false;
	public boolean m_bIsQoSThroughputEnabled = false;
	
	public boolean m_bEnableValueForSsidListForLimitingSpeedTest = false;
	public String m_sSsidListForLimitingSpeedTest = "";
	
	//For Android O Restart Service Functionality (Oreo)
	public boolean m_bEnableServiceStartAlarm = false; 
	public int m_nServiceStartAlarmMinutes = 60;
	public int m_nRssiHistogramBucketSize = 3;

	public int m_iGetUseGPSForLocationForTimeInMinutes = 2;
	public int m_iLatitudeLongitudeDecimalPrecision = 2;
	
	public boolean m_bPerformQoSPeriodicTestAfterBSSChange = true;
	public int m_iThroughputSampleMaximumSize = 100;
	public boolean m_bEnableBandwidthUsageMonitoring = true;
	/**
	 * The four limits are refreshed only when EnableBandwidthUsageMonitoring is true. Otherwise
	 * they keep the 1000 initializers or the values from the last policy that had monitoring
	 * enabled.
	 */
	public int m_iBandwidthUsageLimitUpWifi = 1000;
	public int m_iBandwidthUsageLimitDownWifi = 1000;
	public int m_iBandwidthUsageLimitUpWWAN = 1000;
	public int m_iBandwidthUsageLimitDownWWAN = 1000;

	public boolean m_bPerformanceTestsRSSIDelayEnabled = false;
	public int m_iPerformanceTestsRSSIThreshold = -80;
	public boolean m_bPerformanceTestsBatteryDelayEnabled = false;
	public int m_iPerformanceTestsBatteryThreshold = 25;
	public boolean m_bPerformanceTestsMobileDelayEnabled = false;
	public boolean m_bPerformanceTestsForegroundDelayEnabled = false;
	//-----------------------------------------------------------------------------
	//-----------------------------------------------------------------------------
	public PolicySettingsEngine(MNDProxy proxy,MNDService service)
	{
		m_MNDProxy = proxy;
		m_service = service;
		// The no-argument Handler binds to the Looper of the thread running this constructor, so
		// the engine must be built on a thread that has one, and all HandleMessage work runs
		// there.
		m_handler = new MessageHandler();
	}
	
	//-----------------------------------------------------------------------------
	//-----------------------------------------------------------------------------
	private void SetWwanConnectStartupSharedPref()
	{
		// Records whether mobile data is connected at the moment the readiness message is handled.
		// commit writes synchronously, so the flag is already stored when the caller sends its
		// ready broadcasts.
		SharedPreferences nwdPrefs = m_service.getSharedPreferences("netwise_preferences", 4);
		SharedPreferences.Editor ed = nwdPrefs.edit();
		ed.putBoolean("wwan_connected_at_startup",WWANEngine.IsMobileConnected(false,m_service)); //Ignore SIM for now...need to capture this on next startup and update sharedpref when service is killed
		ed.commit();        		
	}
	
	/**
	 * Inner Handler that passes every message to the outer HandleMessage and then to the base
	 * Handler's default handling.
	 */
	class MessageHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			PolicySettingsEngine.this.HandleMessage(msg);
			super.handleMessage(msg);
		}
	}

	//-----------------------------------------------------------------------------
	//-----------------------------------------------------------------------------
	public static final int MSG_FORCE_A_CRASH	= 9009;
	/**
	 * Runs on m_handler's thread. The readiness branch does its work once per post, both polling
	 * branches re-arm themselves, and the crash branch throws instead of returning. Codes that no
	 * case covers are ignored.
	 */
	public void HandleMessage(Message msg)
	{
		switch (msg.what)
		{
		case CHECK_POLICY_SETTINGS_READY:
		{
			// Wait for carrier sim detection, before informing adaptors
			SharedPreferences nwdPrefs = m_service.getSharedPreferences("netwise_preferences", 4);           
			// Neither key is written by this class. A missing carrierSIMDetected counts as
			// detected, so the delayed stop happens only when the SIM requirement is on and
			// detection is explicitly false.
			boolean bCarrierRequiresSIM = nwdPrefs.getBoolean("enableCarrierMCCMNC", false);
			boolean bIsCarrierSIMDetected = nwdPrefs.getBoolean("carrierSIMDetected", true);
			
			if(bCarrierRequiresSIM == true && bIsCarrierSIMDetected == false)
			{
				// Carrier SIM is required but missing: stop the service after a delay
				m_service.SetDelayedServiceStop(15*1000); //Wait 15 seconds stop
			}
			else
			{
				// Inform adaptors policy settings are ready to roll
				m_MNDProxy.PolicyEngineSettingsReady();
				
				SetWwanConnectStartupSharedPref();
				
				// Let's interested parties know that policies are loaded and service is ready
				m_service.ToastMessage("Send NWD_SERVICE_READY...", 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
				Intent intent = new Intent();
				intent.setAction("com.dallenia.mnd.NWD_SERVICE_READY");
				intent.putExtra("UI_UPDATE_INTERVAL", 60000);
				UtilityFuncs.SendBroadcast(m_service, intent);
           
				// [SDKAPI] Broadcast sdk api service ready intent
				// Include whether API events are suspended in broadcast
				intent = new Intent();
				// The action is prefixed with the running package name, so each host app gets its
				// own action; for example, package "x.y" gives "x.y.NWD_SDK_API_SERVICE_READY".
				intent.setAction(m_service.getPackageName() + ".NWD_SDK_API_SERVICE_READY");
				// The analytics and QoS extras negate their enabled getters, while the CM and RM
				// extras pass the suspended getters straight through. As a result, all four extras
				// read true when that feature is suspended.
				intent.putExtra("com.dallenia.mnd.NWD_SDK_API_ANALYTICS_SUSPENDED", !PolicyOverrides.GetInstance().getAnalytics());
				intent.putExtra("com.dallenia.mnd.NWD_SDK_API_QOS_SUSPENDED", !PolicyOverrides.GetInstance().getQoS());
				intent.putExtra("com.dallenia.mnd.NWD_SDK_API_CM_SUSPENDED", PolicyOverrides.GetInstance().getCMSuspended());
				intent.putExtra("com.dallenia.mnd.NWD_SDK_API_RM_SUSPENDED", PolicyOverrides.GetInstance().getRMSuspended());
				UtilityFuncs.SendBroadcast(m_service, intent);
			}
			
		}
		break;
		
		case CHECK_DATA_HOG_APPS:
		{
			// Runs the check, removes any other pending copy, then posts exactly one copy 5000 ms
			// out. Removing first merges duplicate chains: if two radiopolicydata commands each
			// posted this code, the first one to fire deletes the other.
			CheckDataHogApps();
			m_handler.removeMessages(CHECK_DATA_HOG_APPS);
			m_handler.sendEmptyMessageDelayed(CHECK_DATA_HOG_APPS, 5*1000);
		}
		break;
		case CHECK_CARRIER_OFFLOAD_OVERRIDE:
		{
			// Same remove-then-repost pattern as the data hog poll. OnCommand_radiopolicydata
			// starts this one on every policy, and in this class only this branch removes these
			// messages, so the chain keeps running once started.
			CheckCarrierOffloadOverride();
			m_handler.removeMessages(CHECK_CARRIER_OFFLOAD_OVERRIDE);
			m_handler.sendEmptyMessageDelayed(CHECK_CARRIER_OFFLOAD_OVERRIDE, 5*1000);
		}
		break;
		case MSG_FORCE_A_CRASH:{
			m_handler.removeMessages(MSG_FORCE_A_CRASH);
			throw new RuntimeException("Forced a crash in NWD to test Crashlytics");
		}
		}
	}
	
	//-----------------------------------------------------------------------------
	//-----------------------------------------------------------------------------
	@Override
	public ISEvent ProcessCommand(ISEvent command, ISEvent response)
	{
		// Dispatches by reflection: the cleaned command name selects a method
		// OnCommand_<name>(ISEvent, ISEvent) on this class. getMethod finds only public methods,
		// so a handler that is not public or has another signature is treated as an unknown
		// command.
		try
		{
			String sCommand = command.GetCommand();

			// When the command contains '-', drop up to two leading prefix characters
			if (sCommand.contains("-"))
			{
				// Trace: "a-b" loses "a" to give "-b", which still contains '-', so it loses
				// another character and becomes "b". "ab-c" gives "b-c" and then "-c": only the
				// first two characters are dropped, not everything up to the dash.
				sCommand = sCommand.substring(1);
				if (sCommand.contains("-"))
					sCommand = sCommand.substring(1);
			}

			MNDLog.v(LOGTAG, "Recieved Command: " + sCommand);

			// Lookup is case-sensitive: "radiopolicydata" resolves to OnCommand_radiopolicydata,
			// while "RadioPolicyData" raises NoSuchMethodException.
			Method myCommandHandler = this.getClass().getMethod("OnCommand_"+sCommand, ISEvent.class, ISEvent.class);
			
			// Success return code is 0
			response.SetError(0);
			// The error is set to 0 before the call, so a handler that returns normally leaves
			// success in place. The command name is written to the response only when invoke
			// returns without throwing.
			myCommandHandler.invoke(this, command, response);
			response.SetCommand(sCommand);
		}
		catch (SecurityException e)
		{
			MNDLog.v(LOGTAG, "SecurityException for the  Recieved Command:  "+MNDLog.GetExceptionMessage(e));
			// SecurityException and IllegalArgumentException are rethrown, so those paths leave
			// before command.finalize below. An unknown command is only logged, because getMethod
			// fails before SetError, so the response's error and command stay untouched.
			throw e;
		}
		catch (NoSuchMethodException e)
		{
			// Command not found
			MNDLog.v(LOGTAG, "NoSuchMethodException for the  Recieved Command:  "+MNDLog.GetExceptionMessage(e));
		}
		catch (IllegalArgumentException e)
		{
			MNDLog.v(LOGTAG, "IllegalArgumentException for the  Recieved Command:  "+MNDLog.GetExceptionMessage(e));
			throw e;
		}
		catch (IllegalAccessException e)
		{
			MNDLog.v(LOGTAG, "IllegalAccessException for the  Recieved Command:  "+MNDLog.GetExceptionMessage(e));
			// This exception comes from invoke after SetError(0), so the response still reports
			// success and the command name stays unset.
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			MNDLog.v(LOGTAG, "InvocationTargetException for the  Recieved Command:  "+MNDLog.GetExceptionMessage(e));
			e.printStackTrace();
			// The handler's own exception is unwrapped to print its stack trace. The response
			// error becomes 1, and SetCommand is skipped.
			Throwable te = e.getTargetException();
			if (te != null)
				te.printStackTrace();
			response.SetError(1);
		}
		// Done with the event, now release it
		command.finalize();
		// Reached after success and after every caught-and-swallowed path. The command was
		// released just above, so callers should use only the returned response.
		return response;
	}

	//-----------------------------------------------------------------------------
	//-----------------------------------------------------------------------------
	@Override
	public void StartAction()
	{
		// Registers m_handler with the shared SystemActionListener. The polling messages are
		// started by the policy handler, not here.
		SystemActionListener.getInstance().registerHandler(m_handler, 0);
	}

	//-----------------------------------------------------------------------------
	//-----------------------------------------------------------------------------
	@Override
	public void StopAction()
	{
		// The flag is cleared first, so ArePolicySettingsReady reports false until the next
		// radiopolicydata command completes. Poll messages already queued on m_handler are not
		// removed by this method.
		m_bPolicySettingsReceived = false;
		SystemActionListener.getInstance().unregisterHandler(m_handler);
	}

	//-----------------------------------------------------------------------------
	//-----------------------------------------------------------------------------
	public boolean ArePolicySettingsReady()
	{
		// Becomes true when a radiopolicydata command finishes and false again on StopAction.
		return m_bPolicySettingsReceived;
	}

	//-----------------------------------------------------------------------------
	//-----------------------------------------------------------------------------
	public void OnCommand_radiopolicydata(ISEvent command, ISEvent response)
	{
		// Reads every setting from one command object in a fixed order. Fields are copied, some
		// are persisted, feature objects are built from the command, the data hog items are walked
		// with NextItem, and only then are the analytics event switches read. Any key read placed
		// after that loop runs after the command has been advanced.
		MNDLog.v(LOGTAG, "Entered OnCommand_radiopolicydata");
		
		// FILE SIZE REDUCTION
        Boolean bEnableFileSizeReduction = command.GetBool("enablefilesizereduction");
        Boolean bSaveAndReportDeletedEventsRange = command.GetBool("reportdeletedeventrange");
        int nBackOffDuration = command.GetInt("backoffduration");
        int nPercentageForFileSizeReduction = command.GetInt("percentageforfilesizereduction");
        int nMaximumAllowedFileSize = command.GetInt("maximumallowedfiesize");
        
        MNDLog.v(LOGTAG, "[NWD_2594_FileSize_Tracking]EnableFileSizeReduction:" + bEnableFileSizeReduction +
        					",SaveAndReportDeletedEventsRange:" + bSaveAndReportDeletedEventsRange + ",BackOffDuration:" + nBackOffDuration +
        					",PercentageForFileSizeReduction:" + nPercentageForFileSizeReduction + ",MaximumAllowedFileSize:" + nMaximumAllowedFileSize);
        
        // The back-off value is multiplied by 60*1000 before storing, so a policy value of 5
        // becomes 300000. This is int arithmetic, so inputs from 35792 upward wrap past
        // Integer.MAX_VALUE. The log line after it prints the stored object so the conversion can
        // be checked.
        m_FileSizeReductionData = new FileSizeReductionData(nBackOffDuration*60*1000,bSaveAndReportDeletedEventsRange,nPercentageForFileSizeReduction,nMaximumAllowedFileSize,bEnableFileSizeReduction);
        
        MNDLog.v(LOGTAG, "[NWD_2594_FileSize_Tracking]EnableFileSizeReduction:" + m_FileSizeReductionData.m_bEnableFileSizeReduction +
				",SaveAndReportDeletedEventsRange:" + m_FileSizeReductionData.m_bSaveAndReportDeletedEventsRange + 
				",BackOffDuration:" + m_FileSizeReductionData.m_nBackOffDuration + 
				",PercentageForFileSizeReduction:" + m_FileSizeReductionData.m_nPercentageForFileSizeReduction +
				",MaximumAllowedFileSize:" + m_FileSizeReductionData.m_nMaximumAllowedFileSize);
        
		// Unmanaged, enforcement, delay, battery and feature flags are copied unconditionally,
		// replacing earlier values on every policy.
		IsWifiUnmanaged = command.GetBool("wlanUnmanaged");
		IsWimaxUnmanaged = command.GetBool("wimaxUnmanaged");
		IsWWANUnmanaged = command.GetBool("wwanUnmanaged");
		IsEnforceWifi = command.GetBool("enforceWiFi");
		IsEnforceWimax = command.GetBool("enforceWiMax");
		TrackUserRadioOverride = command.GetBool("trackUserRadioOverride");
		UserOverrideDuration = command.GetInt("userOverrideDuration");
		CheckWifiConnectedDuration = command.GetInt("checkWifiConnectedDuration");
		RadioOffDelayWifi = command.GetInt("radioOffDelayWifi");
		RadioOffDelayWiMax = command.GetInt("radioOffDelayWiMax");
		WifiRadioOnUntil = command.GetString("wifiRadioOnUntil");
		EnforceWiFiRadioOnUntil = command.GetBool("enforceWiFiRadioOnUntil");
		RadioOnMinBatteryLevel = command.GetInt("radioOnMinBatteryLevel");
		ScreenOffMonitorSleepDuration = command.GetInt("screenOffMonitorSleepDuration");//In seconds
		ScreenOffMonitorUpdateDuration = command.GetInt("screenOffMonitorUpdateDuration");
		IsChargeStateConsideredForMinBatteryLevel = command.GetBool("ChargeStateConsideredForMinBatteryLevel");
		IsConnectionStateConsideredForMinBatteryLevel = command.GetBool("ConnectionStateConsideredForMinBatteryLevel");
		IsRadioManagementEnabled = command.GetBool("enableRadioManagement");  
		IsRoamingModeEnabled = command.GetBool("enableRoamingMode");  
		IsBoingoFeatureEnabled = command.GetBool("BoingoFeatureEnabled");
		IsImmediateRadioOffAtETOD = command.GetBool("ImmediateRadioOffAtETOD");
		IsUserOverrideCarrierProfile = command.GetBool("UserOverrideCarrierProfiles");

		// Background scan settings are read only on API 18 and later; on older devices the three
		// fields keep whatever they already hold.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			IsBackgroundScanModeEnabled = command.GetBool("enforceWiFiRadioOnUntil");
			if (IsBackgroundScanModeEnabled)
			{
				// When GetString for this key returns an empty string, 5*60 = 300 replaces
				// whatever GetInt returned, so an empty value gives 300 while "0" gives 0.
				InPolicyBackgroundScanCooldown = command.GetInt("allowedWiFiRadioOnDuration");
				if (command.GetString("allowedWiFiRadioOnDuration").length() == 0)
					InPolicyBackgroundScanCooldown = 5*60; //5 minutes
			}
			// The 120 fallback needs both a zero int and an empty string. An explicit "0" keeps 0,
			// while an empty value becomes 120.
			OptimizeBackgroundScanPeriod = command.GetInt("optimizeBackgroundScanPeriod");
			if (( OptimizeBackgroundScanPeriod == 0) && (command.GetString("optimizeBackgroundScanPeriod").length() == 0))
				OptimizeBackgroundScanPeriod = 120; //2 minutes
		}
		
		// OverrideRadioMgmtDelay is read only inside the power mode branch, so it is not reset
		// when power mode is off.
		IsPowerModeEnabled = command.GetBool("enforceWiFiRadioOnCharging");
		if (IsPowerModeEnabled)
			OverrideRadioMgmtDelay = command.GetBool("overrideRadioMgmtDelay");
		
	    SdkApi_NumberOfMinutesToFilterRepeatedLoginFailureNotifiations = command.GetInt("SdkApi_NumberOfMinutesToFilterRepeatedLoginFailureNotifiations");
	    SdkApi_NumberOfAllowedApiProvidedCredentialFailures = command.GetInt("SdkApi_NumberOfAllowedApiProvidedCredentialFailures");
		
		// [SDKAPI] If radio management is suspended via API override, disable further
		//          radio management from within the service
		if (PolicyOverrides.GetInstance().getRMSuspended())
		{
			MNDLog.d(LOGTAG,"RM Suspended.  Disabling radio management");
			// Applied after enableRadioManagement has been read, so the suspension always wins
			// over the policy value; wifiPromotionData gets the same treatment further down.
			IsRadioManagementEnabled = false;
		}

		IsEULAEnabled = command.GetBool("EULAEnabled");  
		sEULAText = command.GetString("EULAText");  
		sEULAVersion = command.GetString("eulaVersion");
        sEULAAcceptButtonText = command.GetString("EULAAcceptButtonText");
        // The decline caption also works as a test trigger below: if it equals "crash" exactly
        // (contentEquals is case-sensitive), MSG_FORCE_A_CRASH is queued 15 s later.
        sEULADeclineButtonText = command.GetString("EULADeclineButtonText");

		//SDKAPI Unhandled Exception Test
		if (sEULADeclineButtonText.contentEquals("crash"))
			m_handler.sendEmptyMessageDelayed(MSG_FORCE_A_CRASH, 15*1000);

	    // One SharedPreferences handle serves the whole method. Later blocks open fresh editors on
	    // it for the captive portal redirect URL and the GLS values, and each commit writes
	    // synchronously before the next step.
	    SharedPreferences nwdPrefs = m_service.getSharedPreferences("netwise_preferences", 4);
	    SharedPreferences.Editor ed = nwdPrefs.edit();
	    ed.putString("EULAText", sEULAText);
	    ed.putString("eulaVersion", sEULAVersion);
        ed.putString("EULAAcceptButtonText", sEULAAcceptButtonText);
        ed.putString("EULADeclineButtonText", sEULADeclineButtonText);
	    ed.commit();

		// Stored as a raw string and logged; no splitting or validation happens in this class.
		m_CarrierSSIDList = command.GetString("CarrierSSIDList"); 
		MNDLog.v(LOGTAG, "CarrierSSIDList = " + m_CarrierSSIDList);

		m_PremiumWifiSSIDList = command.GetString("PremiumWifiSSIDList"); 
		MNDLog.v(LOGTAG, "PremiumWifiSSIDList = " + m_PremiumWifiSSIDList);
		

		//ApplicationAnalytics
		m_bEnableDataUsageReportingForTrackedApps = command.GetBool("EnableDataUsageReportingForTrackedApps");
		m_AndroidPackageList = command.GetString("AppListForTrackingDataUsage");
		m_AndroidPackageDataUsageReportingIntervalInSeconds = command.GetInt("DataUsageReportingIntervalForForTrackedApps");

		m_bEnableUsingGpsForLocationEvents = command.GetBool("EnableUsingGpsForLocationEvents");
		MNDLog.v(LOGTAG, "[LOCATION_NTK] m_bEnableUsingGpsForLocationEvents = "  + m_bEnableUsingGpsForLocationEvents);
	
		// Add support for Policy Perf Monitor
		m_bEnablePolicyPerformanceMonitor = command.GetBool("EnablePolicyPerformanceMonitor");
		MNDLog.v(LOGTAG, "[MND_8581] m_bEnablePolicyPerformanceMonitor = "  + m_bEnablePolicyPerformanceMonitor);

		// Carrier MCC/MNC
		m_bEnableCarrierMCCMNC = command.GetBool("CarrierMCCMNCEnabled");
		MNDLog.v(LOGTAG, "[CARRIER_SIM] m_bEnableCarrierMCCMNC = "  + m_bEnableCarrierMCCMNC);
		m_CarrierMCC = command.GetString("CarrierMCC"); 
		MNDLog.v(LOGTAG, "[CARRIER_SIM] m_CarrierMCC = " + m_CarrierMCC);
		m_CarrierMNC = command.GetString("CarrierMNC"); 
		MNDLog.v(LOGTAG, "[CARRIER_SIM] m_CarrierMNC = " + m_CarrierMNC);
    	
		MNDLog.v(LOGTAG, "[CARRIER_SIM] PolicySettingsEng - SetCarrierSIMDetectedSharedPrefs");
		// Called only after m_bEnableCarrierMCCMNC, m_CarrierMCC and m_CarrierMNC hold the new
		// policy values, and before the readiness message can read carrierSIMDetected.
		m_service.SetCarrierSIMDetectedSharedPrefs();

		// QOS PORTION OF ANALYTICS
		m_bEnableQoSCreateAnalyticsOnly = command.GetBool("QOSCreateAnalyticsOnly");
		MNDLog.v(LOGTAG, "[NWD-49] m_bEnableQoSCreateAnalyticsOnly = "  + m_bEnableQoSCreateAnalyticsOnly);

        // Added for setting in QOS for ntp server time
		m_bNTPEnabled = command.GetBool("NTPEnabled");
		// Timeout and URL are refreshed only when NTP is enabled. The log lines below run either
		// way and show whichever values are now held.
		if( m_bNTPEnabled == true )
		{
			m_iNTPTimeoutInMS = command.GetInt("NTPTimeout");
			m_sNTPServerURL = command.GetString("NTPServerURL");
		}

		MNDLog.v(LOGTAG, "[NWD-381] m_bNTPEnabled = " + m_bNTPEnabled);
		MNDLog.v(LOGTAG, "[NWD-381] m_iNTPTimeoutInMS = " + m_iNTPTimeoutInMS);
		MNDLog.v(LOGTAG, "[NWD-381] m_sNTPServerURL = " + m_sNTPServerURL);

        // Added for setting in QOS for external ip server
		m_bExternalIpEnabled = command.GetBool("ExternalIpEnabled");
		// Same gating as NTP: with ExternalIpEnabled false, the timeout and URL from the defaults
		// or from an earlier policy remain.
		if( m_bExternalIpEnabled == true )
		{
			m_iExternalIpTimeout = command.GetInt("ExternalIpTimeout");
			m_sExternalIpServerURL = command.GetString("ExternalIpServerURL");
		}

		MNDLog.v(LOGTAG, "[NWD-487] m_bExternalIpEnabled = " + m_bExternalIpEnabled);
		MNDLog.v(LOGTAG, "[NWD-487] m_iExternalIpTimeout = " + m_iExternalIpTimeout);
		MNDLog.v(LOGTAG, "[NWD-487] m_sExternalIpServerURL = " + m_sExternalIpServerURL);

        // Added for wifi on/off tracking
		m_bWifiOnOffTrackingEnabled = command.GetBool("EnableWifiOnOffAnalytics");
		MNDLog.v(LOGTAG, "[NWD-541] m_bWifiOnOffTrackingEnabled = " + m_bWifiOnOffTrackingEnabled);

        // Added for screen state tracking
		m_bEnableScreenStateTracking = command.GetBool("EnableScreenStateTracking");
		MNDLog.v(LOGTAG, "[NWD-3501] m_bEnableScreenStateTracking = " + m_bEnableScreenStateTracking);

        // Added for option to disable popup dialogs for QoS whitelist
		m_bEnableQoSWhitelistPopup = command.GetBool("EnableQoSWhitelistPopup");
		MNDLog.v(LOGTAG, "[NWD-3429] m_bEnableQoSWhitelistPopup = " + m_bEnableQoSWhitelistPopup);


		MNDLog.v(LOGTAG, "[ApplicationAnalytics] m_bEnableDataUsageReportingForTrackedApps = " + m_bEnableDataUsageReportingForTrackedApps);
		MNDLog.v(LOGTAG, "[ApplicationAnalytics] m_AndroidPackageList = " + m_AndroidPackageList);
		MNDLog.v(LOGTAG, "[ApplicationAnalytics] m_AndroidPackageDataUsageReportingIntervalInSeconds = " + m_AndroidPackageDataUsageReportingIntervalInSeconds);

        // Added AnalyticsReportingWhenRoamingTimer setting
		m_iRxTxPollWhenRoamingInterval = command.GetInt("AnalyticsReportingWhenRoamingTimer");
		MNDLog.v(LOGTAG, "[NWD-585] m_iRxTxPollWhenRoamingInterval = " + m_iRxTxPollWhenRoamingInterval);

        // enable for enableanalyticsreportingwhenroamingtimer setting
		m_bEnableRxTxLogTimerWhenMobile = command.GetBool("EnableAnalyticsReportingWhenRoamingTimer");
		MNDLog.v(LOGTAG, "[NWD-632] m_bEnableRxTxLogTimerWhenMobile = " + m_bEnableRxTxLogTimerWhenMobile);
		
		// This key is read again further down into m_nRssiHistogramBucketSize; both fields take
		// their value from this one key.
		m_iRSSIHistogramBucketSize = command.GetInt("RSSIHistogramBucketSize");
		MNDLog.v(LOGTAG, "[NWD-735] m_iRSSIHistogramBucketSize = " + m_iRSSIHistogramBucketSize);

		m_iGetUseGPSForLocationForTimeInMinutes = command.GetInt("UseGPSForLocationForTimeInMinutes");
		MNDLog.v(LOGTAG, "[NWD-968] m_iGetUseGPSForLocationForTimeInMinutes = " + m_iGetUseGPSForLocationForTimeInMinutes);

		m_iLatitudeLongitudeDecimalPrecision = command.GetInt("LatitudeLongitudeDecimalPrecision");
		MNDLog.v(LOGTAG, "[NWD-980] m_iLatitudeLongitudeDecimalPrecision = " + m_iLatitudeLongitudeDecimalPrecision);

		m_bPerformQoSPeriodicTestAfterBSSChange = command.GetBool("PerformQoSPeriodicTestAfterBSSChange");
		MNDLog.v(LOGTAG, "[NWD-1047] m_bPerformQoSPeriodicTestAfterBSSChange = " + m_bPerformQoSPeriodicTestAfterBSSChange);

		m_iThroughputSampleMaximumSize = command.GetInt("ThroughputSampleMaximumSize");
		MNDLog.v(LOGTAG, "[NWD-1134] m_iThroughputSampleMaximumSize = " + m_iThroughputSampleMaximumSize);

		m_bEnableBandwidthUsageMonitoring = command.GetBool("EnableBandwidthUsageMonitoring");
		MNDLog.d(LOGTAG, "[NWD-2268] EnableBandwidthUsageMonitoring = " + m_bEnableBandwidthUsageMonitoring);
		// Limits are read only when monitoring is on; otherwise the earlier limits stay, and their
		// log lines are skipped.
		if( m_bEnableBandwidthUsageMonitoring == true )
		{
			m_iBandwidthUsageLimitUpWifi = command.GetInt("BandwidthUsageLimitUpWifi");
			m_iBandwidthUsageLimitDownWifi = command.GetInt("BandwidthUsageLimitDownWifi");
			m_iBandwidthUsageLimitUpWWAN = command.GetInt("BandwidthUsageLimitUpWWAN");
			m_iBandwidthUsageLimitDownWWAN = command.GetInt("BandwidthUsageLimitDownWWAN");

			MNDLog.d(LOGTAG, "[NWD-2268] Bandwidth Limits Wifi Up/Down = " + m_iBandwidthUsageLimitUpWifi + "/" + m_iBandwidthUsageLimitDownWifi);
			MNDLog.d(LOGTAG, "[NWD-2268] Bandwidth Limits WWAN Up/Down = " + m_iBandwidthUsageLimitUpWWAN + "/" + m_iBandwidthUsageLimitDownWWAN);
		}
		// The RSSI delay flag comes from the generic PerformanceTestsDelayEnabled key, while the
		// battery, mobile and foreground delays each have their own key.
		m_bPerformanceTestsRSSIDelayEnabled = command.GetBool("PerformanceTestsDelayEnabled");
		MNDLog.d(LOGTAG, "[NWD-2297] m_bPerformanceTestsDelayEnabled = " + m_bPerformanceTestsRSSIDelayEnabled);
		m_iPerformanceTestsRSSIThreshold = command.GetInt("PerformanceTestsRSSIThreshold");
		MNDLog.d(LOGTAG, "[NWD-2297] m_iPerformanceTestsRSSIThreshold = " + m_iPerformanceTestsRSSIThreshold);

		m_bPerformanceTestsBatteryDelayEnabled = command.GetBool("EnablePerformanceTestDelayBattery");
		MNDLog.d(LOGTAG, "[NWD_4345] EnablePerformanceTestDelayBattery = " + m_bPerformanceTestsBatteryDelayEnabled);
		m_iPerformanceTestsBatteryThreshold = command.GetInt("EnablePerformanceTestDelayBatteryPercentage");
		MNDLog.d(LOGTAG, "[NWD_4345] EnablePerformanceTestDelayBatteryPercentage = " + m_iPerformanceTestsBatteryThreshold);

		m_bPerformanceTestsMobileDelayEnabled = command.GetBool("EnablePerformanceTestDelayDeviceIsMobile");
		MNDLog.d(LOGTAG, "[NWD_4345] EnablePerformanceTestDelayDeviceIsMobile = " + m_bPerformanceTestsMobileDelayEnabled);
		m_bPerformanceTestsForegroundDelayEnabled = command.GetBool("EnablePerformanceTestDelayAPKInForeground");
		MNDLog.d(LOGTAG, "[NWD_4345] EnablePerformanceTestDelayAPKInForeground = " + m_bPerformanceTestsForegroundDelayEnabled);

		// Stored as the raw string from the policy; it is not interpreted here.
		m_WifiOperationMode = command.GetString("WifiOperationMode"); 

		//License
		m_UseHttpProxyServer = command.GetBool("UseHttpProxyServer");
		// Host and port refresh only when the proxy is enabled, and the tracking log line is
		// written only on that path.
		if (m_UseHttpProxyServer == true)
		{
			m_ProxyHostName = command.GetString("ProxyHostName");
			m_ProxyPort = command.GetInt("ProxyPort");

			MNDLog.v(LOGTAG, "License_Tracking: m_UseHttpProxyServer: "+ m_UseHttpProxyServer +", m_ProxyHostName: "+ m_ProxyHostName+", m_ProxyPort: "+ m_ProxyPort);
		}

		//BSSIDConnectivity
		m_EnableBssidConnectivity = command.GetBool("EnableBssidConnectivity"); 
		MNDLog.v(LOGTAG, "[BSSID_Connectivity] m_EnableBssidConnectivity = " + m_EnableBssidConnectivity);

		// Residual profile settings and the location-disabled carrier switch are copied
		// unconditionally on every policy.
		m_bEnableCarrierProfileMgmtWhenLocDisabled = command.GetBool("EnableCarrierProfileMgmtWhenLocDisabled"); 
		m_bEnableResidualProfileMgmt = command.GetBool("EnableResidualProfileMgmt"); 
		m_nResidualNtfIntervalInHrs = command.GetInt("ResidualNtfIntervalInHrs"); 
		//INFO BARRAGE - WIFI PROMOTION 
		WiFiPromotionFastTrackingData fasttrackingdata = new WiFiPromotionFastTrackingData(
				command.GetInt("locationPollingIntervalFastTracking"),
				command.GetInt("velocitythresholdforFastTracking"),
				command.GetInt("hotspotProximityDistanceThreshold"),
				command.GetBool("enableWifiPromotionFastTracking"));

		// The fast-tracking, cell-ID mobility, roaming and activity-recognition parts are each
		// built first and then passed to the WiFiPromotionData constructor as its last four
		// arguments, in this order: roaming, fast tracking, cell-ID, activity recognition.
		WiFiPromotionCellIDBasedMobilityDetectionAlgoData cellIDBasedAlgoData = new WiFiPromotionCellIDBasedMobilityDetectionAlgoData(
				command.GetBool("enablecellidbasedmobilitydetection"),
				command.GetInt("alloweddatacollectiondurationinsec"),
				command.GetInt("alloweddatasets"));					
		MNDLog.v(LOGTAG, "ALGO_EvaluateMobility -DataSets:" + cellIDBasedAlgoData.m_nAllowedDataSetBuckets + ",DurationInSec:"+ cellIDBasedAlgoData.m_nDataCollectionDurationInSec + ",AlgoEnabledStatus:"+ cellIDBasedAlgoData.m_bEnableCellIDBasedMobilityDetection);

		WIFIPromotionRoamingData roamingdata = new WIFIPromotionRoamingData
				(
						command.GetInt("reminderDurationRoaming"),
						command.GetInt("reminderMaxCountRoaming"),
						command.GetInt("minDataCollectionDaysRoaming"),
						command.GetBool("enableAlternateRoamingSettings")
				);

		//GOOGLE ACTIVITY RECOGNITION API
		GoogleActivityRecognitionData googleActivityRecognitionData = new GoogleActivityRecognitionData(
				command.GetBool("EnableGoogleRecognitionAPI"),
				command.GetInt("GoogleRecognitionAPIThreshold"),
				command.GetInt("GoogleRecognitionAPIRefreshInterval_seconds")
				);			
		MNDLog.v(LOGTAG, "[NWD_2473][PolicySettingsEngine] EnableGoogleRecognitionAPI: " + googleActivityRecognitionData.m_bEnableGoogleActivityRecognitionApi + ", GoogleRecognitionAPIThreshold: " + googleActivityRecognitionData.m_nConfidenceThreshold + ", GoogleRecognitionAPIRefreshInterval_seconds: " + googleActivityRecognitionData.m_nGoogleActivityRecogntionUpdateInterval);

		// A new object replaces the old one on each policy, so any reference held elsewhere to the
		// previous object keeps the old values.
		wifiPromotionData = new WiFiPromotionData (
				command.GetInt("reminderDuration"), 
				command.GetInt("reminderMaxCount"), 
				command.GetInt("recordExpirationDays"), 
				command.GetInt("minDataCollectionDays"), 
				command.GetInt("locationDistanceThreshold"), 
				command.GetInt("minRSSI"),
				command.GetInt("locationSensitivity"),
				command.GetInt("locationUpdateInterval"),
				command.GetInt("locationScanPrecision"),
				command.GetInt("locationPollingInterval"),
				command.GetInt("consecutiveStationaryStateCount"),
				command.GetInt("consecutiveLocationChangeCount"),
				command.GetBool("enableWifiPromotion"),
				//WIFI CHICKLET COUNT
				command.GetInt("StationaryScanIntervalMinutes"),
				command.GetInt("StationaryScanMaxIntervals"),
				//WIFI PROXIMITY MODE
				command.GetBool("enableWifiProximityMode"),
				command.GetInt("wifiProximityRadioOffSeconds"),
				command.GetInt("wifiProximityMaxRadioOnIntervals"),
				command.GetInt("wifiProximityPurgeDays"),
				roamingdata,//ROAMING DATA
				fasttrackingdata,//FAST TRACKING DATA
				// INFO BARRAGE - GOOGLE POLLING ALGO
				cellIDBasedAlgoData,
				googleActivityRecognitionData
				);

		// [SDKAPI] If radio management is suspended via API override, disable further
		//          radio management from within the service
		if (PolicyOverrides.GetInstance().getRMSuspended())
		{
			MNDLog.d(LOGTAG,"RM Suspended.  Disabling wifi promotion");
			wifiPromotionData.bWifiPromotionEnabled = false;
		}

		MNDLog.v ( LOGTAG, "IsEnforceWifi = " + IsEnforceWifi
				+ ", IsEnforceWimax = " + IsEnforceWimax
				+ ",\tTrackUserRadioOverride = " + TrackUserRadioOverride
				+ ", UserOverrideDuration = " + Integer.toString(UserOverrideDuration)
				+ ", CheckWifiConnectedDuration = " + Integer.toString(CheckWifiConnectedDuration)
				+ ", RadioOffDelayWifi = " + Integer.toString(RadioOffDelayWifi)
				+ ", RadioOffDelayWiMax = " + Integer.toString(RadioOffDelayWiMax)
				+ ", WifiRadioOnUntil = " + WifiRadioOnUntil
				+ ", EnforceWiFiRadioOnUntil = " + EnforceWiFiRadioOnUntil
				);

		MNDLog.v (LOGTAG, "IsWWANUnmanaged = " + IsWWANUnmanaged
				+ ", IsWifiUnmanaged = " + IsWifiUnmanaged
				+ ", IsWimaxUnmanaged = " + IsWimaxUnmanaged
				);

		// Header and value lines are logged in pairs, so the pipe-separated values line up with
		// the names in the line before them.
		MNDLog.v (LOGTAG, "Contents of WifiPromotionData: " + "ReminderDuration ReminderMaxCount RecordExpirationDays MinDataCollectionDays LocationDistanceThreshold MinRSSI");
		MNDLog.v (LOGTAG, "Contents of WifiPromotionData: "  
				+ Integer.toString(wifiPromotionData.reminderDuration) + " | "
				+ Integer.toString(wifiPromotionData.reminderMaxCount)+ " | "
				+ Integer.toString(wifiPromotionData.recordExpirationDays) + " | "
				+ Integer.toString(wifiPromotionData.minDataCollectionDays) + " | "
				+ Integer.toString(wifiPromotionData.locationDistanceThreshold)+ " | "
				+ Integer.toString(wifiPromotionData.minRSSI));

		MNDLog.v (LOGTAG, "Contents of WifiPromotionData: "
				+ "LocationSensitivityInMeters LocationIntervalUpdatesInMs ScanLocationAccuracyInMeters CheckLocationPollingIntervalInMs " +
				"RequiredNumberOfRepeatedStationaryEvents RequiredNumberOfRepeatedLocationChangeEvents EnableWiFiPromotion");

		MNDLog.v (LOGTAG, "Contents of WifiPromotionData: "
				+ Integer.toString(wifiPromotionData.locationSensitivity) + " | "
				+ Integer.toString(wifiPromotionData.locationUpdateInterval) + " | "
				+ Integer.toString(wifiPromotionData.locationScanPrecision) + " | "
				+ Integer.toString(wifiPromotionData.locationPollingInterval) + " | "
				+ Integer.toString(wifiPromotionData.consecutiveStationaryStateCount)+ " | "
				+ Integer.toString(wifiPromotionData.consecutiveLocationChangeCount) + " | "
				+ Boolean.toString(wifiPromotionData.bWifiPromotionEnabled) 
				);

		MNDLog.v (LOGTAG, "Contents of WifiPromotionData: StationaryScanIntervalMinutes StationaryScanMaxIntervals");

		MNDLog.v (LOGTAG, "Contents of WifiPromotionData: "
				+ Integer.toString(wifiPromotionData.StationaryScanIntervalMinutes) + " | "
				+ Integer.toString(wifiPromotionData.StationaryScanMaxIntervals)
				);

		MNDLog.v (LOGTAG, "Contents of WifiPromotionData: ReminderDuration(roaming) ReminderMaxCount(roaming) MinDataCollectionDays(roaming) enableAlternateRoamingSettings");

		MNDLog.v (LOGTAG, "Contents of WifiPromotionData: "
				+ Integer.toString(wifiPromotionData.m_WIFIPromotionRoamingData.m_nReminderDuration) + " | "
				+ Integer.toString(wifiPromotionData.m_WIFIPromotionRoamingData.m_nReminderMaxCount) + " | "
				+ Integer.toString(wifiPromotionData.m_WIFIPromotionRoamingData.m_nMinDataCollectionDays) + " | "
				+ Boolean.toString(wifiPromotionData.m_WIFIPromotionRoamingData.m_benableAlternateRoamingSettings));

		MNDLog.v (LOGTAG, "Contents of WifiPromotionData: HotspotProximityDistanceThresholdInMeters(FT) " +
				"CheckLocationPollingIntervalFastTrackingInSec(FT) VelocityThresholdInMetersPerSecond(FT) EnableWifiPromotionFastTracking");

		MNDLog.v (LOGTAG, "Contents of WifiPromotionData: "
				+ Integer.toString(wifiPromotionData.m_WIFIPromotionFastTrackingData.m_nHotspotProximityDistanceThresholdInMeters) + " | "
				+ Integer.toString(wifiPromotionData.m_WIFIPromotionFastTrackingData.m_nCheckLocationPollingIntervalFastTrackingInSec) + " | "
				+ Integer.toString(wifiPromotionData.m_WIFIPromotionFastTrackingData.m_nVelocityThresholdInMetersPerSecond) + " | "
				+ Boolean.toString(wifiPromotionData.m_WIFIPromotionFastTrackingData.m_bEnableWifiPromotionFastTracking)
				);

		MNDLog.v (LOGTAG, "IsChargeStateConsideredForMinBatteryLevel = " + IsChargeStateConsideredForMinBatteryLevel);
		MNDLog.v (LOGTAG, "IsConnectionStateConsideredForMinBatteryLevel = " + IsConnectionStateConsideredForMinBatteryLevel);
		MNDLog.v (LOGTAG, "IsRadioManagementEnabled = " + IsRadioManagementEnabled);
		MNDLog.v (LOGTAG, "IsEULAEnabled = " + IsEULAEnabled);
		MNDLog.v (LOGTAG, "EULA Text = " + sEULAText);
		MNDLog.v (LOGTAG, "EULA Accept Button Text = " + sEULAAcceptButtonText);
		MNDLog.v (LOGTAG, "EULA Decline Button Text = " + sEULADeclineButtonText);
		MNDLog.v (LOGTAG, "IsRoamingModeEnabled = " + IsRoamingModeEnabled);
		MNDLog.v (LOGTAG, "IsBoingoFeatureEnabled = " + IsBoingoFeatureEnabled);
		MNDLog.v (LOGTAG, "IsImmediateRadioOffAtETOD = " + IsImmediateRadioOffAtETOD);
		MNDLog.v (LOGTAG, "IsUserOverrideCarrierProfile = " + IsUserOverrideCarrierProfile);
		MNDLog.v (LOGTAG, "SdkApi_NumberOfAllowedApiProvidedCredentialFailures = " + SdkApi_NumberOfAllowedApiProvidedCredentialFailures);
		MNDLog.v (LOGTAG, "SdkApi_NumberOfMinutesToFilterRepeatedLoginFailureNotifiations = " + SdkApi_NumberOfMinutesToFilterRepeatedLoginFailureNotifiations);

		//ANDROID O
		m_bEnableServiceStartAlarm = command.GetBool("EnableServiceStartAlarm");
		m_nServiceStartAlarmMinutes = command.GetInt("ServiceStartAlarmMinutes");

		m_nRssiHistogramBucketSize = command.GetInt("RSSIHistogramBucketSize");
		MNDLog.v(LOGTAG, "RSSIHistogramBucketSize = " + m_nRssiHistogramBucketSize);

		// Read late in the method. Whenever a policy has QoS off, the proxy purges its blacklist
		// database, not only when QoS changes from on to off.
		IsQosEnabled = command.GetBool("QosEnabled");
		if(!IsQosEnabled)
		{
			// clear the blacklist cache so only whitelist items will be logged
			m_MNDProxy.purgeBlacklistDB();
		}
		MNDLog.v (LOGTAG, "MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:(PolicyEngine):- IsQosEnabled \t\t\t= " + IsQosEnabled);

		IsAnalyticsEnabled = command.GetBool("EnableAnalytics");
		IsAnalyticsLoggingAndReportingEnabled = command.GetBool("DisableAnalyticsLoggingAndReporting");
		// Both timers come from GetInt and are widened into double fields, so a policy value of
		// 60000 is stored as 60000.0.
		AnalyticsRxTxUpdatingTimerInms = command.GetInt("AnalyticsRxTxUpdatingTimer");
		AnalyticsReportingTimerInms = command.GetInt("AnalyticsReportingTimer"); 
		AnalyticsParameters = command.GetString("AnalyticsParameters"); 
		IsActiveThroughputEnabled = command.GetBool("enableactivethroughput");
		//ACTIVE THROUGHUPUTCARRIER
		IsActiveThroughputEnabledForCarrier = command.GetBool("enableactivethroughputcarrier");
		IsActiveThroughputEnabledForUser = command.GetBool("enableactivethroughputuser");
		IsActiveThroughputEnabledForBoingo = command.GetBool("enableactivethroughputboingo");
		MaxAllowedLimitForSpeedTests = command.GetInt("activethroughputmaxallowedlimit");
		IsEnforceMaxNumOfTestsForActiveThroughput = command.GetBool("enforcemaxnumoftestsforactivethroughput");
		IsMacIdThroughputTestEnabled = command.GetBool("enablemacidthroughputtest");

		IsEnforceSecondsNeededForCarrierAPAdd = command.GetBool("EnforceSecondsNeededForCarrierAPAdd");
		SecondsNeededForCarrierAPAdd = command.GetInt("SecondsNeededForCarrierAPAdd");

		IsSuppressCarrierWifiConnectivityForHighDataRate = command.GetBool("SuppressCarrierWifiConnectivityForHighDataRate");
		m_nHighDataRate_Time = command.GetInt("HighDataRate_Time");
		m_nHighDataRate_Threshold = command.GetInt("HighDataRate_Threshold");

		PercentageLimitForSpeedTest =  command.GetInt("activethroughputmaxallowedlimitbypercentage");
		nThroughputReadTimeout = command.GetInt("activethroughputreadtimeout");

		// Tracking Whether the device is connected to internet
		m_bInternetConnection = command.GetBool("internetConnection");
		// CheckForCaptivePortalThreadEnabled
		m_bCheckInternetIncludingCaptivePortal = command.GetBool("checkInternetIncludingCaptivePortal");

		m_bIsQoSLatencyEnabled = command.GetBool("Latency");
		m_bIsQoSThroughputEnabled = command.GetBool("Throughput");  

		m_bEnableValueForSsidListForLimitingSpeedTest = command.GetBool("EnableValueForSsidListForLimitingSpeedTest"); 
		m_sSsidListForLimitingSpeedTest = command.GetString("SsidListForLimitingSpeedTest"); 

		MNDLog.v (LOGTAG, "MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:Datausage_Tracking(PolicyEngine):- IsAnalyticsEnabled \t\t\t    = " + IsAnalyticsEnabled);
		MNDLog.v (LOGTAG, "MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:Datausage_Tracking(PolicyEngine):- IsAnalyticsLoggingAndReportingEnabled = " + IsAnalyticsLoggingAndReportingEnabled);
		MNDLog.v (LOGTAG, "MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:Datausage_Tracking(PolicyEngine):- AnalyticsRxTxUpdatingTimerInms \t    = " + AnalyticsRxTxUpdatingTimerInms);
		MNDLog.v (LOGTAG, "MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:Datausage_Tracking(PolicyEngine):- AnalyticsReportingTimerInms \t    = " + AnalyticsReportingTimerInms);
		MNDLog.v (LOGTAG, "MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:[KPI_TRACKING](PolicyEngine):- IsActiveThroughputEnabled \t\t\t= " + IsActiveThroughputEnabled);
		MNDLog.v (LOGTAG, "MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:[KPI_TRACKING](PolicyEngine):- IsActiveThroughputEnabledForCarrier  = " + IsActiveThroughputEnabledForCarrier);
		MNDLog.v (LOGTAG, "MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:[KPI_TRACKING](PolicyEngine):- IsActiveThroughputEnabledForUser \t= " + IsActiveThroughputEnabledForUser);
		MNDLog.v (LOGTAG, "MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:[KPI_TRACKING](PolicyEngine):- IsActiveThroughputEnabledForBoingo \t= " + IsActiveThroughputEnabledForBoingo);
		MNDLog.v (LOGTAG, "MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:[KPI_TRACKING](PolicyEngine):- MaxAllowedLimitForSpeedTests \t    = " + MaxAllowedLimitForSpeedTests);
		MNDLog.v (LOGTAG, "MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:[KPI_TRACKING](PolicyEngine):- nThroughputReadTimeout \t    \t\t= " + nThroughputReadTimeout);
		MNDLog.v (LOGTAG, "MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:[KPI_TRACKING](PolicyEngine):- PercentageLimitForSpeedTest \t        = " + PercentageLimitForSpeedTest);
		MNDLog.v (LOGTAG, "MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:[KPI_TRACKING](PolicyEngine):- IsEnforceMaxNumOfTestsForActiveThroughput \t= " + IsEnforceMaxNumOfTestsForActiveThroughput);	
		MNDLog.v (LOGTAG, "MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:[KPI_TRACKING](PolicyEngine):- IsMacIdThroughputTestEnabled \t\t= " + IsMacIdThroughputTestEnabled);
		MNDLog.v (LOGTAG, "MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:(PolicyEngine):- IsEnforceSecondsNeededForCarrierAPAdd \t= " + IsEnforceSecondsNeededForCarrierAPAdd);
		MNDLog.v (LOGTAG, "MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:(PolicyEngine):- SecondsNeededForCarrierAPAdd \t= " + SecondsNeededForCarrierAPAdd);
		MNDLog.v (LOGTAG, "MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:(PolicyEngine):- m_bInternetConnection \t    \t\t\t\t\t\t= " + m_bInternetConnection);
		MNDLog.v (LOGTAG, "MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:(PolicyEngine):- m_bCheckInternetIncludingCaptivePortal \t    \t\t= " + m_bCheckInternetIncludingCaptivePortal);
		MNDLog.v (LOGTAG, "MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:(PolicyEngine):- m_bIsQoSLatencyEnabled \t    \t\t\t\t\t\t\t= " + m_bIsQoSLatencyEnabled);
		MNDLog.v (LOGTAG, "MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:(PolicyEngine):- m_bIsQoSThroughputEnabled \t    \t\t\t\t\t\t= " + m_bIsQoSThroughputEnabled);
		MNDLog.v (LOGTAG, "MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:(PolicyEngine):- m_bEnableValueForSsidListForLimitingSpeedTest \t    \t= " + m_bEnableValueForSsidListForLimitingSpeedTest);
		MNDLog.v (LOGTAG, "MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:(PolicyEngine):- m_sSsidListForLimitingSpeedTest \t    \t\t\t\t\t= " + m_sSsidListForLimitingSpeedTest);

		//INFO BARRAGE - DATA USAGE
		datausageforemcs = new DataUsageForEMCS(command);

		// DataUsageForEMCS, IFRPolicySettings, DownloadPolicyData, CaptivePortalData and
		// GLSAlertData read their own keys from the same command object.
		MNDLog.v (LOGTAG, "MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:Datausage_Tracking(PolicyEngine):- m_EnableDataUsage \t\t\t=  " + datausageforemcs.IsDataUsageFeatureEnabled());
		MNDLog.v (LOGTAG, "MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:Datausage_Tracking(PolicyEngine):- m_DataUsageRecordsLifeSpan \t=  " + datausageforemcs.GetDataUsageRecordsLifeSpan());
		MNDLog.v (LOGTAG, "MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:Datausage_Tracking(PolicyEngine):- m_EnableWLANShutdown  \t\t=  " + datausageforemcs.IsWLANShutdownEnabled());
		MNDLog.v (LOGTAG, "MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:Datausage_Tracking(PolicyEngine):- m_EnableWWANShutdown  \t\t=  " + datausageforemcs.IsWWANShutdownEnabled());
		MNDLog.v (LOGTAG, "MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:Datausage_Tracking(PolicyEngine):- m_UserOverrideDuration \t\t=  " + datausageforemcs.GetUserOverrideDurationInSeconds());

		//INFO BARRAGE // IFR POLICY SETTINGS
		ifrpolicylistmanager = new IFRPolicySettings(command);

		MNDLog.v (LOGTAG, "MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:IFR_Tracking(PolicyEngine):- m_bEnableIFR \t\t\t\t\t=  " + ifrpolicylistmanager.m_bEnableIFR);
		MNDLog.v (LOGTAG, "MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:IFR_Tracking(PolicyEngine):- m_bDisableMobileData \t\t\t=  " + ifrpolicylistmanager.m_bDisableMobileData);
		MNDLog.v (LOGTAG, "MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:IFR_Tracking(PolicyEngine):- m_nThroughputThreshold  \t\t=  " + ifrpolicylistmanager.m_nThroughputThreshold);
		MNDLog.v (LOGTAG, "MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:IFR_Tracking(PolicyEngine):- m_nThresholdDuration  \t\t=  " + ifrpolicylistmanager.m_nThresholdDuration);
		MNDLog.v (LOGTAG, "MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:IFR_Tracking(PolicyEngine):- m_bEnableOperationDelay \t\t=  " + ifrpolicylistmanager.m_bEnableOperationDelay);

		// Logs each MCC/MNC pair in the IFR home network list; an empty list logs nothing.
		ArrayList<IFRPolicySettings.HomeNetworkTuple> tuple = ifrpolicylistmanager.m_lHomeNetworkList;
		for(IFRPolicySettings.HomeNetworkTuple t :tuple){
			MNDLog.v (LOGTAG, "MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:IFR_Tracking(PolicyEngine):- mcc =  " + t.mcc +" mnc = "+ t.mnc);
		}

		// The item count is read here, but the feature objects below are still built before any
		// NextItem call, so they read from the same command position as the fields above.
		int dlocalsize = command.GetInt("DataHogAppCount");

		//IMPORTING DOWNLOAD DATA
		downloadPolicyData = new DownloadPolicyData(command);

		//INFO BARRAGE - MODIFYING FOR PLAP

		captivePortalData = new CaptivePortalData (command);
		// Stores the default redirect URL from the new captive portal object, which is built
		// first, so the stored value always matches that object.
		SharedPreferences.Editor editor1 = nwdPrefs.edit();
		editor1.putString("DefaultRedirectURL", captivePortalData.m_sRedirectURL);
		editor1.commit();

		// [SDKAPI] If captive portal is suspended via API override, disable further
		//          captive portal management from within the service
		if(PolicyOverrides.GetInstance().getCMSuspended())
		{
			MNDLog.d(LOGTAG,"CM Suspended.  Disabling captive portal");
			captivePortalData.m_EnableCaptivePortalAlert = false;
			captivePortalData.m_EnableCaptivePortalBypass = false;
		}
		else
		{
			// Reloaded only when captive portal management is not suspended. When it is suspended,
			// the alert and bypass flags are forced off right after construction instead.
			SmartConfigXmlParser.reloadData();
		}

		//GLSAlert Data
		glsAlertData = new GLSAlertData (command);			
		MNDLog.v ( LOGTAG, "GLSAlertData: Enabled(" + glsAlertData.alertEnabled
				+ "), Text(" + glsAlertData.alertText
				+ "), RemainderDays(" + glsAlertData.alertRemainderDays
				+ "), RemainderTries(" + glsAlertData.alertRemainderTries
				+ ")");

		// Stores the GLS alert text and the reminder try count so other components can read them
		// from preferences.
		SharedPreferences.Editor editor21 = nwdPrefs.edit();
		editor21.putString("GLSText", glsAlertData.alertText);
		editor21.putInt("GLSReminderMaxCount", glsAlertData.alertRemainderTries);
		editor21.commit();
		if(false)
		{		
			m_nQoSRssiData = new WifiRSSIQoSData(-70,-70);
		}
		else
		{
			// Both profile RSSI thresholds come straight from the policy and are passed to a new
			// WifiRSSIQoSData, replacing the object from the previous policy.
			int nRssiThresholdUserProfile = command.GetInt("rssithresholdforuserprofiles"); 
			int nRssiThresholdBoingoProfile = command.GetInt("rssithresholdforboingoprofiles"); 
			m_nQoSRssiData = new WifiRSSIQoSData(nRssiThresholdUserProfile, nRssiThresholdBoingoProfile);
		}
		//CDMA PARTNER AUTHENTICATION 
		cdmaPartnerAuthenticationData =  new CDMAPartnerWIFIAuthenticationData();
		if(false){
			cdmaPartnerAuthenticationData.m_bEnableCDMAPartnerWIFIAuthentication = true;
			cdmaPartnerAuthenticationData.m_URL = "http://203.0.113.16/cdma_auth/";
			cdmaPartnerAuthenticationData.m_nCredentialServerPollingIntervalInSec = 6000000;
			cdmaPartnerAuthenticationData.m_nBoingoDataUpdateIntervalInMinutes = command.GetInt("BoingoDataUpdateIntervalInDays");
		}else
		{

			// Each policy builds a new authentication object and fills it field by field from the
			// command, including the proxy credentials, which are kept as strings.
			cdmaPartnerAuthenticationData.m_bEnableCDMAPartnerWIFIAuthentication = command.GetBool("enablecdmapartnerwifiauthentication");
			cdmaPartnerAuthenticationData.m_URL = command.GetString("credentialserverurl");
			cdmaPartnerAuthenticationData.m_nCredentialServerPollingIntervalInSec = command.GetInt("credentialserverpollingintervalinsec");
			cdmaPartnerAuthenticationData.m_nBoingoDataUpdateIntervalInMinutes = command.GetInt("BoingoDataUpdateIntervalInDays");

			//PROXY SERVER SUPPORT
			cdmaPartnerAuthenticationData.m_bEnableProxyServer = command.GetBool("EnableProxyServer");
			cdmaPartnerAuthenticationData.m_sProxyServerURL = command.GetString("ProxyServerURL");
			cdmaPartnerAuthenticationData.m_sProxyServerPort = command.GetString("ProxyServerPort");
			cdmaPartnerAuthenticationData.m_sProxyServerUID = command.GetString("ProxyServerUsername");
			cdmaPartnerAuthenticationData.m_sProxyServerPID = command.GetString("ProxyServerPassword");

			cdmaPartnerAuthenticationData.m_nCredentialRetrievalRetryIntervalInSec = command.GetInt("CredentialRetrievalRetryIntervalInSec");	
			cdmaPartnerAuthenticationData.m_nMaxCredentialRetrievalRetry = command.GetInt("MaxCredentialRetrievalRetry");
			cdmaPartnerAuthenticationData.m_nCredentialRetrievalRetryDelayInMinutes = command.GetInt("CredentialRetrievalRetryDelayInMinutes");
			cdmaPartnerAuthenticationData.m_nBoingoCredentialRecycleIntervalInMinutes = command.GetInt("BoingoCredentialRecycleIntervalInMinutes");
			cdmaPartnerAuthenticationData.m_nAuthenticationMaxRetry = command.GetInt("AuthenticationMaxRetry");
		}

		// The proxy password is masked in the log
		MNDLog.v (LOGTAG, "[CDMA_Auth] EnableCDMAPartnerWIFIAuthentication = " + cdmaPartnerAuthenticationData.m_bEnableCDMAPartnerWIFIAuthentication
				+ ", CredentialServerPollingIntervalInSec = " + cdmaPartnerAuthenticationData.m_nCredentialServerPollingIntervalInSec 
				+ ", BoingoDataUpdateIntervalInDays = " + cdmaPartnerAuthenticationData.m_nBoingoDataUpdateIntervalInMinutes
				+ ", CredentialServerURL = " + cdmaPartnerAuthenticationData.m_URL
				+ ", EnableProxyServer = " + cdmaPartnerAuthenticationData.m_bEnableProxyServer
				+ ", ProxyServerURL = " + cdmaPartnerAuthenticationData.m_sProxyServerURL + ", ProxyServerPort = " + cdmaPartnerAuthenticationData.m_sProxyServerPort
				+ ", ProxyServerUsername = " + cdmaPartnerAuthenticationData.m_sProxyServerUID + ", ProxyServerPassword = "
				+ ((cdmaPartnerAuthenticationData.m_sProxyServerPID == null || cdmaPartnerAuthenticationData.m_sProxyServerPID.length() == 0) ? "" : "****")
				+ ", CredentialRetrievalRetryIntervalInSec = " + cdmaPartnerAuthenticationData.m_nCredentialRetrievalRetryIntervalInSec
				+ ", MaxCredentialRetrievalRetry = " + cdmaPartnerAuthenticationData.m_nMaxCredentialRetrievalRetry
				+ ", BoingoCredentialRecycleIntervalInMinutes = " + cdmaPartnerAuthenticationData.m_nBoingoCredentialRecycleIntervalInMinutes
				+ ", AuthenticationMaxRetry = " + cdmaPartnerAuthenticationData.m_nAuthenticationMaxRetry
				);

		MNDLog.v ( LOGTAG, "DownloadPolicyData: Enabled(" + downloadPolicyData.m_DownloadPolicyFeatureEnabled
				+ "), WiFiOnlyIfRoaming(" +  downloadPolicyData.m_WiFiOnlyIfRoaming
				+ "), DelayDownloadEnabled(" +  downloadPolicyData.m_DelayDownloadEnabled
				+ "), DelayOnWiFi(" + downloadPolicyData.m_DelayOnWifi
				+ "), DelayOnWWAN(" + downloadPolicyData.m_DelayOnWWWAN
				+ "), AnalyticsDelayUploadEnabled(" + downloadPolicyData.m_AnalyticsDelayUploadEnabled
				+ "), AnalyticsDelayOnWifi(" + downloadPolicyData.m_AnalyticsDelayOnWifi
				+ "), AnalyticsDelayOnWWAN(" + downloadPolicyData.m_AnalyticsDelayOnWWAN + ")");

		// Joins the URLs with ", " and no trailing separator; for example, ["a", "b", "c"] gives
		// "a, b, c" and an empty array gives "". m_URLs must be non-null, or the loop throws.
		String redirectedURLs = "";
		for (int i=0; i < captivePortalData.m_URLs.length; i++)
		{
			redirectedURLs += captivePortalData.m_URLs[i];
			if (i != captivePortalData.m_URLs.length-1)
				redirectedURLs += ", ";
		}

		MNDLog.v ( LOGTAG, "CaptivePortalData: EnableCaptivePortalAlert(" + captivePortalData.m_EnableCaptivePortalAlert
				+ "), EnableCaptivePortalBypass(" + captivePortalData.m_EnableCaptivePortalBypass
				+ "), SaveLoginInfoQuestion(" + captivePortalData.m_SaveLoginInfoQuestion
				+ "), SaveButtonCaption(" + captivePortalData.m_SaveButtonCaption
				+ "), CancelButtonCaption(" + captivePortalData.m_CancelButtonCaption
				+ "), ClearLoginInfoFollowScheduleEnabled(" + captivePortalData.m_ClearLoginInfoFollowScheduleEnabled
				+ "), ClearLoginInfoAfterDays(" + captivePortalData.m_ClearLoginInfoAfterDays
				+ "), WebPageLoadingTimeoutSec(" + captivePortalData.m_WebPageLoadingTimeoutSec 
				+ "), CaptivePortalRetryCheckTime(" + captivePortalData.m_nCaptivePortalRetryCheckTime 
				+ "), DefaultRedirectURL(" + captivePortalData.m_sRedirectURL 
				+ "), RedirectedURLCount(" + captivePortalData.m_URLs.length
				+ "), RedirectedURLs(" + redirectedURLs + ")"
				);

		m_RadioPolicyDataHogApps = "";
		m_RoamingPolicyDataHogApps = "";
		// Runs DataHogAppCount times. With a count of 0 or less, both lists stay empty, so the
		// data hog poll is not started below.
		for (int i = 0; i < dlocalsize; i++)
		{
			// The two alert flags and the component name are read per item, so each item joins the
			// radio list, the roaming list, both or neither.
			boolean Rpolicy = command.GetBool("AlertRadioPolicy");
			if(Rpolicy )
			{

				// Each name is wrapped in underscores and appended. For example, "a.b" then "c.d"
				// gives "_a.b__c.d_", which CheckDataHogApps searches for "_name_". The lists are
				// reset before the loop, so a repeated command replaces them. Names are stored in
				// lower case.
				m_RadioPolicyDataHogApps = m_RadioPolicyDataHogApps+ "_" + command.GetString("DataHogComponentName").toLowerCase() + "_";
			}
			boolean roamingpolicy = command.GetBool("AlertRoamingPolicy");
			if (roamingpolicy)
			{
				m_RoamingPolicyDataHogApps = m_RoamingPolicyDataHogApps + "_" + command.GetString("DataHogComponentName").toLowerCase() + "_";
			}

			// Called once per iteration, dlocalsize times in all, before the analytics event keys
			// below are read.
			command.NextItem();
		}

		// Setup event recording in Analytics library as per policy setting
		Events.AppInfo.Enable(IsAnalyticsEnabled && command.GetBool("EnableAnalyticsEventApplicationInfo"));
		Events.BSS.EnableForWIFI(IsAnalyticsEnabled && command.GetBool("EnableAnalyticsEventBSS"));
		Events.BSSEnd.EnableForWIFI(IsAnalyticsEnabled && command.GetBool("EnableAnalyticsEventBSSEnd"));
		Events.Connection.EnableForWIFI(IsAnalyticsEnabled && command.GetBool("EnableAnalyticsEventConnectionWiFi"));
		Events.Connection.EnableForWWAN(IsAnalyticsEnabled && command.GetBool("EnableAnalyticsEventConnectionWWAN"));
		Events.Failure.EnableForWIFI(IsAnalyticsEnabled && command.GetBool("EnableAnalyticsEventFailure"));
		Events.Location.Enable(IsAnalyticsEnabled && command.GetBool("EnableAnalyticsEventLocation"));
		Events.NWDOperation.Enable(IsAnalyticsEnabled && command.GetBool("EnableAnalyticsEventNetWiseOperation"));
		Events.Performance.EnableForWIFI(IsAnalyticsEnabled && command.GetBool("EnableAnalyticsEventPerformance"));
		Events.RxTxData.EnableForWWAN(IsAnalyticsEnabled && command.GetBool("EnableAnalyticsEventRxTxEventWWAN"));
		Events.RxTxData.EnableForWIFI(IsAnalyticsEnabled && command.GetBool("EnableAnalyticsEventRxTxEventWiFi"));
		Events.ThroughputSamples.EnableForWIFI(IsAnalyticsEnabled && command.GetBool("EnableAnalyticsEventThroughputSamples"));

		// The data hog poll starts only when at least one list has a name. A policy with empty
		// lists does not stop a poll that is already running, and that poll then always reports
		// false.
		if (m_RadioPolicyDataHogApps.length()>0 || m_RoamingPolicyDataHogApps.length()>0)
		{
			m_handler.sendEmptyMessageDelayed(CHECK_DATA_HOG_APPS, 5*1000);
		}

		// The offload override poll is posted on every policy; the remove-then-repost in
		// HandleMessage keeps a single chain alive.
		m_handler.sendEmptyMessageDelayed(CHECK_CARRIER_OFFLOAD_OVERRIDE, 5*1000);
		
		// Set after all fields, feature objects and poll posts for this policy are in place.
		m_bPolicySettingsReceived = true;
		MNDLog.v (LOGTAG, " m_bIsRadioListManagerPopulated Set to TRUE");
	}

	//-----------------------------------------------------------------------------
	//-----------------------------------------------------------------------------
	public void OnCommand_adaptorsready(ISEvent command, ISEvent response)
	{
		// Posts the readiness work instead of running it inline, so it runs on m_handler's thread
		// after messages already queued. It does not check whether a policy has been received.
		MNDLog.v(LOGTAG, "Entered OnCommand_adaptorsready");
		m_handler.sendEmptyMessage(CHECK_POLICY_SETTINGS_READY);
	}

	/**
	 * Static path for a trapped real-time signal. It logs, then asks the application's
	 * uncaught-exception handler for one delayed restart with first argument true, or logs and
	 * does nothing more when that handler is null.
	 */
	public static void OnRealtimeSignalsIntercepted() {
		MNDLog.i("MNDLOG_JAVA_POLICYSETTINGS", "OnRealtimeSignalsIntercepted: NWD trapped a real-time signal for an uncaught/unchecked exception!");
		MNDLog.i("MNDLOG_JAVA_POLICYSETTINGS", "OnRealtimeSignalsIntercepted: SMSIMNDDebug.ON == false");
		SMSIMNDApplication appState = SMSIMNDApplication.getInstance();
		NWDUncaughtExceptionHandler nwdExceptionHandler = appState.getNWDUncaughtExceptionHandler();
		if ( nwdExceptionHandler != null ) {
			MNDLog.e("MNDLOG_JAVA_POLICYSETTINGS", "Executing QualifiedRestartServiceDelayed");
			nwdExceptionHandler.QualifiedRestartServiceDelayed(true, "exception.native");
		} else {
			MNDLog.e("MNDLOG_JAVA_POLICYSETTINGS",
					"Skipping QualifiedRestartServiceDelayed as appState.getNWDUncaughtExceptionHandler() returned null");
		}
	}

	//-----------------------------------------------------------------------------
	//-----------------------------------------------------------------------------
	public void OnCommand_realtimesignalsintercepted(ISEvent command, ISEvent response) {

		// Reached through ProcessCommand's reflection dispatch; when the application singleton is
		// null, the command has no effect.
		SMSIMNDApplication appState = SMSIMNDApplication.getInstance();
		if ( appState != null ) {

			// typebits is read as a 64-bit value. Only 99 takes the kill path; any other value
			// asks for a single delayed restart.
			long lProcessSignalBits = command.GetInt64("typebits");

			MNDLog.e("MNDLOG_JAVA_POLICYSETTINGS", "Executing QualifiedRestartServiceDelayed");
			NWDUncaughtExceptionHandler nwdExceptionHandler = appState.getNWDUncaughtExceptionHandler();

			// 99 signals a detected process response deadlock
			if ( lProcessSignalBits == 99L ) {

				if ( nwdExceptionHandler != null ) {

					m_service.ToastMessage("Process response deadlock detected, restarting service...", 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
					
					// service should be killed and restarted properly along with full reset  
					nwdExceptionHandler.QualifiedRestartServiceDelayed(true, "Exception.native");
					nwdExceptionHandler.QualifiedRestartServiceDelayed(false, "Exception.native");
					

					// Kill the process so the service gets restarted
					MNDLog.i("MNDLOG_JAVA_NWDEXCEPTION_HANDLER", "Process Exiting");
					// The process ends itself here, so both restart requests above have to be
					// issued first; System.exit follows with status 10.
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(10);
					MNDLog.i("MNDLOG_JAVA_NWDEXCEPTION_HANDLER", "Process Exit Completed");
				} else {
					MNDLog.e("MNDLOG_JAVA_POLICYSETTINGS",
							"Skipping QualifiedRestartServiceDelayed as appState.getNWDUncaughtExceptionHandler() returned null");
				}

				
			} else {

				if ( nwdExceptionHandler != null ) {
					nwdExceptionHandler.QualifiedRestartServiceDelayed(true, "Exception.native");
				} else {
					MNDLog.e("MNDLOG_JAVA_POLICYSETTINGS",
							"Skipping QualifiedRestartServiceDelayed as appState.getNWDUncaughtExceptionHandler() returned null");
				}
			}


		}
	}

	//-----------------------------------------------------------------------------
	//-----------------------------------------------------------------------------
	public void CheckDataHogApps ()
	{
		// Scans running processes for a foreground process whose name appears in either data hog
		// list, then reports the radio-list result to the radio policy engine.
		ActivityManager activityManager = (ActivityManager)m_service.getSystemService(Context.ACTIVITY_SERVICE);
		boolean bRadioPolicyDataHogRunning = false;
		boolean bRoamingPolicyDataHogRunning = false;

		// With no ActivityManager, both flags stay false and false is still reported below.
		if ( activityManager != null ) {

			List<ActivityManager.RunningAppProcessInfo> l = activityManager.getRunningAppProcesses();
			Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
			while ( i.hasNext() ) {
				// Example: with the radio list "_com.a.b__com.c.d_", a process named "Com.C.D"
				// becomes "_com.c.d_" and matches, but only if its importance is
				// IMPORTANCE_FOREGROUND; a background process with that name does not count.
				ActivityManager.RunningAppProcessInfo info = i.next();
				// The running process name is lower-cased, and the stored list holds lower-case
				// names, so matching ignores case. The surrounding underscores keep one name from matching as a prefix or
				// suffix of another.
				if ( m_RadioPolicyDataHogApps.contains("_" + info.processName.toLowerCase() + "_") && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ) {
					bRadioPolicyDataHogRunning = true;
				}
				if ( m_RoamingPolicyDataHogApps.contains("_" + info.processName.toLowerCase() + "_") && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ) {
					bRoamingPolicyDataHogRunning = true;
				}
				// Stops scanning early once both lists have a foreground match, since neither flag
				// can change after that.
				if ( bRadioPolicyDataHogRunning && bRoamingPolicyDataHogRunning ) {
					break;
				}
			}
		}

		MNDLog.i(LOGTAG, "CheckDataHogApps bRadioPolicyDataHogRunning: "+bRadioPolicyDataHogRunning);
		m_MNDProxy.m_radioPolicyEngine.DataHopAppDetected (bRadioPolicyDataHogRunning);

	}

	//INFO BARRAGE
	public boolean IsDatausageFeatureEnabled(){

		// Returns false until the first policy has built datausageforemcs; after that it defers to
		// that object.
		if( datausageforemcs != null ){

			return datausageforemcs.IsDataUsageFeatureEnabled();
		}

		return false;
	}

	//-----------------------------------------------------------------------------
	//-----------------------------------------------------------------------------
	public void CheckCarrierOffloadOverride ()
	{
		boolean bCarrierOffloadOverride = false;
		// Passing a null receiver returns the current sticky broadcast for the action without
		// registering anything. If no such broadcast exists, the result is null and the override
		// counts as inactive.
		Intent intent = m_service.registerReceiver(null, new IntentFilter("dallenia.intent.action.CARRIER_OFFLOAD_OVERRIDE_CHANGED"));
		if ( intent != null ) {
			bCarrierOffloadOverride = intent.getBooleanExtra("offload_override_active", false);
		}

		MNDLog.i(LOGTAG, "CheckCarrierOffloadOverride bCarrierOffloadOverride: "+bCarrierOffloadOverride);
		// The result is reported on every poll, including unchanged false values, so the radio
		// policy engine receives it every five seconds.
		m_MNDProxy.m_radioPolicyEngine.CarrierOffloadOverrideDetected (bCarrierOffloadOverride);

	}
}
