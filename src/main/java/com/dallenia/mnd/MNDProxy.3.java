package com.dallenia.mnd;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import com.dallenia.analytics.ApplicationAnalytics;
import com.dallenia.eulastamper.SmartOffloadFeatures;
import com.dallenia.mobility.MobilityAlgorithm;
import com.dallenia.mobility.MobilityListener;
import com.dallenia.mobility.MobilityManager;
import com.dallenia.nwd.common.NetWiseConstants;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.db.MNDDBAnalyticsEvents;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.ISMEventEngine;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

///
/// Proxy used by the MNDService to drive the network engines and policy handling.
///
public class MNDProxy 
{

	private Context m_context;
	private MNDService m_service;
	private boolean m_bPolicyApplied;
	private int m_iLastPowerConnectedState;
	private TitanEngine m_titanEngine;

	ISMEventEngine m_wwaneng;
	ISMEventEngine m_wifieng;
	ISMEventEngine m_wimaxeng;
	PolicySettingsEngine m_policysettingseng;
	RadioPolicyEngine m_radioPolicyEngine;
	private LocationMobilityManager m_locationMobilityManager;
	private LocationEventManager m_locationEventManager;
	private NetWiseCredentialProvider m_credentialProvider;
	private ApplicationAnalytics m_ApplicationAnalytics;
	LocationMobilityManager.LocationMobilityListener m_LocationMobilityListener;
	private MobilityManager m_MobilityManager;
	MobilityListener m_MobilityListener;

	public int nPolicyStatus = 0;
	String sCustomerPolicyVersion;
	
	String sCustomerName;
	public enum ToastMessageLevel {
		PRIORITY_CRITICAL(1),
		PRIORITY_DEBUG(2);
	 
		private int level;
		
		ToastMessageLevel(int priorityLevel){
	       this.level = priorityLevel;
		}
		
		public int getLevel() {
	       return this.level;
		}
		
	}

	public void PolicyEngineSettingsReady()
	{
		// Policy settings are ready: apply them and send state info to MND clients.
		Log.d("MNDLOG_JAVA_PROXY", "[MNDProxy::PolicyEngineSettingsReady][ENTER]");
		
		// MODE_MULTI_PROCESS is used because PENDING_SHUTDOWN_CM and the EULA keys may be written
		// by another process of the app. Each read here sees the file's current contents.
		SharedPreferences settings = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
		boolean bShutdownCM = settings.getBoolean("PENDING_SHUTDOWN_CM", false);
		
		// A pending shutdown replaces the whole policy setup. The flag is removed and committed
		// first, so the next call takes the normal path. On this path no engine is told about the
		// settings, no broadcast is sent and m_bPolicyApplied is not set.
		if(bShutdownCM)	
		{
			SharedPreferences.Editor editor = settings.edit();
			editor.remove("PENDING_SHUTDOWN_CM");
			editor.commit(); 
			Log.v("MNDLOG_JAVA_MNDPROXY","Applying PENDIND_SHUTDOWN_CM operation");
	        Log.v("MNDLOG_JAVA_MNDPROXY", "[shutdownCM] Executing WiFiEngine.SetNWDAPIOperationInProgress(true)");
	        WiFiEngine.SetNWDAPIOperationInProgress(m_service,true);
	        // Update Policychanges (m_bCMSuspended=true) to PolicyOverrides
	        PolicyOverrides.GetInstance().setCMSuspended(true);
			ApplyAPIChanges("com.dallenia.mnd.action.SHUTDOWN_CM");
		}
		else
		{
            MNDLog.d("MNDLOG_JAVA_PROXY", "[MNDProxy::PolicyEngineSettingsReady][[NWD_2594_FileSize_Tracking] m_bEnableFileSizeReduction is " 
                + m_policysettingseng.m_FileSizeReductionData.m_bEnableFileSizeReduction);

            // The analytics DB is touched only if it is not already open. When file size reduction
            // is on, the DB stays open and its row count is seeded from the deleted-events list.
            // When it is off, stored events are cleared and the DB is closed again.
            if(m_policysettingseng.m_FileSizeReductionData.m_bEnableFileSizeReduction == true) {
                MNDDBAnalyticsEvents m_MNDDBAnalyticsEvents = MNDDBAnalyticsEvents.GetInstance(m_context);
                if( m_MNDDBAnalyticsEvents.isDBopen() == false )
                {
                    m_MNDDBAnalyticsEvents.open();
                    ArrayList<Integer> alleventlst =  m_MNDDBAnalyticsEvents.getAllDeletedEvents();

                    // Initializing Current Row count from the database.
                    int nCurrentRowCount = alleventlst.size();
                    m_MNDDBAnalyticsEvents.setCurrentRowCount(nCurrentRowCount);
                }
                }
            else{
                MNDDBAnalyticsEvents m_MNDDBAnalyticsEvents = MNDDBAnalyticsEvents.GetInstance(m_context);
                if(m_MNDDBAnalyticsEvents.isDBopen() == false )
                {
                    m_MNDDBAnalyticsEvents.open();
                    int nCurrentRowCount = m_MNDDBAnalyticsEvents.getAllDeletedEvents().size();
                    if(nCurrentRowCount > 0)
                    {
                        m_MNDDBAnalyticsEvents.removeAll();
                    }
                    m_MNDDBAnalyticsEvents.close();
                }
            }
			// Each engine is optional, and only the ones created get the settings. They receive
			// them before analytics exists, so Titan is given the analytics object separately
			// below.
			if(	m_wifieng != null)
			{
                MNDLog.d("MNDLOG_JAVA_WIFI", "[MND_8326][MNDProxy::PolicyEngineSettingsReady] Executing PolicyEngineSettingsReady");
                ((WiFiEngine) m_wifieng).PolicyEngineSettingsReady();
			}
			if(	m_wimaxeng != null)
			{
				   MNDLog.d("MNDLOG_JAVA_PROXY", "[MNDProxy::PolicyEngineSettingsReady] Executing WiMaxEngine::PolicyEngineSettingsReady");
					((WiMaxEngine) m_wimaxeng).PolicyEngineSettingsReady();
			}
			if (m_titanEngine != null) 
			{
				MNDLog.d("MNDLOG_JAVA_WIFI", "[NWD_426][MNDProxy::PolicyEngineSettingsReady] Executing PolicyEngineSettingsReady for TitanEngine");
	            m_titanEngine.PolicyEngineSettingsReady();
			}
						
			//Initialize Analytics.
			m_ApplicationAnalytics = new ApplicationAnalytics();
			m_ApplicationAnalytics.Initialize(m_wifieng.EngineUtils(), m_service, m_policysettingseng);
            m_ApplicationAnalytics.Start();
        
            // Update Event engine Wrapper object
            SmartOffloadFeatures.getInstance(m_context).setEventEngineWrapper(m_wifieng.EngineUtils());
            
            if (m_titanEngine != null)
            {
                m_titanEngine.SetAppAnalytics(m_ApplicationAnalytics);  
            }
                        
            // Create a broadcast to push the current NetworkType to Analytics
            if(	m_wwaneng != null)
            {
                WWANEngine wwanEngine = (WWANEngine) m_wwaneng;
                if(wwanEngine != null)
                {
                        Intent intentservicechange = new Intent();

                        intentservicechange.setAction("com.dallenia.netwise.SERVICE_STATE_CHANGED");
                        intentservicechange.putExtra("com.dallenia.netwise.extra.NETWORK_TYPE", wwanEngine.Get_Current_hlpr_NetworkType());
                        // Previous type and family are sent as -1 because this is the first report
                        // after policy is applied, so there is no earlier value.
                        intentservicechange.putExtra("com.dallenia.netwise.extra.PREV_NETWORK_TYPE", -1);

                        intentservicechange.putExtra("com.dallenia.netwise.extra.NETWORK_TYPE_FAMILY", wwanEngine.Get_Current_hlpr_NetworkTypeFamily());
                        intentservicechange.putExtra("com.dallenia.netwise.extra.PREV_NETWORK_TYPE_FAMILY", -1);

                        // Roaming is sent as an int, 1 or 0, not a boolean, so receivers must read
                        // it as an int extra.
                        intentservicechange.putExtra("com.dallenia.netwise.extra.IS_WWAN_ROAMING", wwanEngine.IsRoaming() ? 1 : 0);
                        Intent intentForanalytics = new Intent(intentservicechange);
                        Message msgforanalytics = Message.obtain(null, 5);
                        // The message gets its own copy of the intent rather than the one built
                        // above.
                        msgforanalytics.obj = intentservicechange.clone();
                        msgforanalytics.arg1 = 105;
                        m_ApplicationAnalytics.UpdateSALEvents(msgforanalytics);
                        ((WWANEngine) m_wwaneng).PolicyEngineSettingsReady();
                
                }
            }

        	CDMAPartnerWIFIAuthenticationData authData = m_policysettingseng.cdmaPartnerAuthenticationData;
        	if (null != authData && m_credentialProvider != null)
        	{
            	// When CDMA partner authentication is disabled, stored auth preferences are
            	// removed first. The data is still handed to the provider either way.
            	if(!authData.m_bEnableCDMAPartnerWIFIAuthentication)
            	{
            		m_credentialProvider.RemoveCDMAAuthSharedPreferences();
            	}
        		m_credentialProvider.setAuthenticationData(authData);
        	}
			
			//Initialize Location/Mobility Manager
			int nLocationSensitivityInMeters = m_policysettingseng.wifiPromotionData.locationSensitivity;
			int nLocationUpdateIntervalInMs = m_policysettingseng.wifiPromotionData.locationUpdateInterval;
			int nLocationPollingInterval = m_policysettingseng.wifiPromotionData.locationPollingInterval;
			
			MNDLog.d("MNDLOG_JAVA_MNDPROXY", "[MNDLOG_JAVA_LOCATION_MOBILITY]- m_policysettingseng.wifiPromotionData.locationPollingInterval:-" + nLocationPollingInterval);
			
			int nConsecutiveStationaryStateCount = m_policysettingseng.wifiPromotionData.consecutiveStationaryStateCount;
			int nLocationPollingIntervalFastTrackingInSec = m_policysettingseng.wifiPromotionData.m_WIFIPromotionFastTrackingData.m_nCheckLocationPollingIntervalFastTrackingInSec;

            MNDLog.d("MNDLOG_JAVA_MNDPROXY", "[MNDLOG_JAVA_LOCATION_MOBILITY]- m_policysettingseng.wifiPromotionData.m_WIFIPromotionFastTrackingData.m_nCheckLocationPollingIntervalFastTrackingInSec:-" + nLocationPollingIntervalFastTrackingInSec);

			// The fast-tracking interval is given in seconds and converted to milliseconds, so 30
			// s becomes 30000 ms. The other two values are passed through as read.
			m_locationMobilityManager = new LocationMobilityManager(nLocationSensitivityInMeters,
						nLocationUpdateIntervalInMs, (int)TimeUnit.SECONDS.toMillis(nLocationPollingIntervalFastTrackingInSec),
							nConsecutiveStationaryStateCount,
                            m_policysettingseng.wifiPromotionData.m_cellIDBasedAlgoData.m_bEnableCellIDBasedMobilityDetection,
							m_LocationMobilityListener,
							m_service);
			
			m_locationEventManager = new LocationEventManager(m_wifieng.EngineUtils(),m_service,m_policysettingseng);
			
			// Status listener with no action on state changes.
			MobilityAlgorithm.LocationMobilityAlgoStatusListener algoStatusListener = new MobilityAlgorithm.LocationMobilityAlgoStatusListener()
            {

                @Override
                public void MobilityAlgoStateChangedEx(
                        MobilityAlgorithm.MobilityAlgoExecutionStatus mobilityAlgoExecutionStatus,
                        ArrayList<String> cellIDs) 
                {
				}
            };

			// The MobilityManager is created only when cell-ID detection is enabled. Otherwise
			// m_MobilityManager keeps whatever value it already held.
			if(m_policysettingseng.wifiPromotionData.m_cellIDBasedAlgoData.m_bEnableCellIDBasedMobilityDetection)
			{
                MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2", "ALGO_EvaluateMobility - MNDProxy Creating MobilityManager");
                m_MobilityManager = new MobilityManager(
                        m_policysettingseng.wifiPromotionData.m_cellIDBasedAlgoData.m_nAllowedDataSetBuckets,
                        m_policysettingseng.wifiPromotionData.m_cellIDBasedAlgoData.m_nDataCollectionDurationInSec,
                        m_MobilityListener,
                        null,                           //No log interface.
                        m_service);
                
                if(	m_wwaneng != null)
                {
                    WWANEngine wwanEngine = (WWANEngine) m_wwaneng;
                    if(wwanEngine != null)
                    {
                        // The last known tower is fed in at once, so the algorithm starts with one
                        // sample instead of waiting for the next cell change.
                        int nCellIDInt = WWANEngine.GetLastChangedCellTowerID();
                        MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2", "ALGO_EvaluateMobility - MNDProxy Executing GetLastChangedCellTowerID:" + nCellIDInt);
                    
                        if(m_MobilityManager != null)
                        {
                            String cellID = Integer.toString(nCellIDInt);
                            MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2","ALGO_EvaluateMobility - MNDProxy Executing  AccumulateCellIDs For the First Recvd " + cellID + " after Startup");
                            m_MobilityManager.AccumulateCellIDs(cellID);
                        }
                    }
                }
				
			}
			else
			{
                MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2", "ALGO_EvaluateMobility - MNDProxy Skipping Creating MobilityManager as the feature is disabled in Policy"); 
			}
			
			
		    // Show Eula Screen if needed.
			if (UserAcceptance.getEulaSet()) {
				// If eulaSet is already set, then this must be a settings change,
				// so no need to display eula again.
				SharedPreferences.Editor editor = settings.edit();
				editor
						.putString("ShownEulaVersion",
								settings.getString(
										"eulaVersion", ""));
				editor.putBoolean("SettingsDisplayed", true);
				editor.commit();
				UserAcceptance.EulaReset();
			}
			else
			{
				String sEulaVersion = settings.getString(
						"eulaVersion", "");
				String sShownEulaVersion = settings.getString(
						"ShownEulaVersion", "");
				boolean bIsEulaAccepted = settings.getBoolean(
						"EULA_Accepted", false);

				// Show eula if EnableEULAOption is true in policy and
				// there is no user populated version already or eula
				// version changed and is not accepted already.
				if ((m_policysettingseng.IsEULAEnabled)
						&& (sShownEulaVersion.compareTo("") == 0 || sEulaVersion
								.compareTo(sShownEulaVersion) != 0 || bIsEulaAccepted != true)) {
					MNDLog
							.d("MNDLOG_JAVA_EULA",
									"MNDProxy::PolicyEngineSettingsReady :- Sending com.dallenia.mnd.UserAcceptance intent");
					Intent activityIntent = new Intent(
							"com.dallenia.mnd.UserAcceptance");
					activityIntent.setComponent(new ComponentName(m_service
							.getPackageName(),
							"com.dallenia.mnd.UserAcceptance"));
					activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activityIntent
							.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					//Add check to prevent EULA alerts when videos/games are played or when there is a phone call.
					boolean bspecialusecase = ApplicationMonitor.isActiveWithCameraOrPhoneCallOrGoogleMap(m_context);
					// While a camera, phone call or map app is active the screen is not shown, and
					// nothing here retries it. It is considered again the next time policy is
					// applied.
					if (bspecialusecase){
						MNDLog.v("MNDLOG_JAVA_EULA", "phone or media recording devices are busy, abort EULA");
					}
					else{
						UtilityFuncs.StartActivity(m_service,activityIntent);
					}
				}
			}  
				
			CheckAndScheduleGLSAlert();
			
			// Status 1 means the pushed policy was incompatible and the default policy was
			// restored. Any other value is reported as applied.
			if(nPolicyStatus == 1){
				m_service.ToastMessage("Incompatible policy file detected!\n\nRestored default policy file.", ToastMessageLevel.PRIORITY_DEBUG);
				MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking: Incompatible policy file detected! Restored default policy file." +
						" sCustomerPolicyVersion extracted from indexOf('[restored_from_asset]':" + sCustomerPolicyVersion);
			}else{
				MNDLog.v("MNDLOG_JAVA_MNDPROXY", "Policypush_Tracking: Policy Applied\n\nCustomer Policy Version: " + sCustomerPolicyVersion);
				m_service.ToastMessage("Policy Applied\n\nCustomer Policy Version: " + sCustomerPolicyVersion, 
						ToastMessageLevel.PRIORITY_DEBUG);
			}
			
			// Create the service start alarm, if enabled by policy.
			SMSIMNDApplication appState = SMSIMNDApplication.getInstance();
			if (m_policysettingseng.m_bEnableServiceStartAlarm) {
				if (NwdAppUtility.setServiceStartAlarm(SMSIMNDApplication
						.getContext(),
						m_policysettingseng.m_nServiceStartAlarmMinutes)) {
					MNDLog
							.v(
									"MNDLOG_JAVA_MNDPROXY",
									"NwdAppUtility.setServiceStartAlarm() serviceStartAlarmMinutes = "
											+ m_policysettingseng.m_nServiceStartAlarmMinutes);
				}
			}
			
			
			// Send Broadcast for MNDDM
			Intent mndClientIntent = new Intent();
			// Each POLICY_APPLIED broadcast names an explicit component, so only that receiver
			// gets it. All four carry the same status, version, name and magicword extras.
			mndClientIntent.setAction("POLICY_APPLIED");
			mndClientIntent.setComponent(new ComponentName(
					"com.dallenia.mnddmclientapitest",
					"com.dallenia.mnddmclientapitest.MNDReceiver"));
			mndClientIntent.putExtra("policy_status",
					nPolicyStatus);
			mndClientIntent.putExtra(
					"customer_policy_version",
					sCustomerPolicyVersion);
			mndClientIntent.putExtra("customer_name",
					sCustomerName);
			mndClientIntent.putExtra("magicword",
					"{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");

			UtilityFuncs.SendBroadcast(m_service, mndClientIntent);
			
			// Send Broadcast for the MND automation receiver.
			Intent automationIntent = new Intent();
			automationIntent.setAction("POLICY_APPLIED");
			automationIntent.setComponent(new ComponentName(
					"com.dallenia.mnd.Automation",
					"com.dallenia.mnd.Automation.BroadcastHandler"));
			automationIntent.putExtra("policy_status",
					nPolicyStatus);
			automationIntent.putExtra(
					"customer_policy_version",
					sCustomerPolicyVersion);
			automationIntent.putExtra("customer_name",
					sCustomerName);
			automationIntent.putExtra("magicword",
					"{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");

			UtilityFuncs.SendBroadcast(m_service, automationIntent);
			
			// Send Broadcast for the MNDSimulator.
			Intent simulatorIntent = new Intent();
			simulatorIntent.setAction("POLICY_APPLIED");
			simulatorIntent.setComponent(new ComponentName(
					"com.dallenia.mnd.simulator",
					"com.dallenia.mnd.simulator.MNDPolicyReceiver"));
			simulatorIntent.putExtra("policy_status",
					nPolicyStatus);
			simulatorIntent.putExtra(
					"customer_policy_version",
					sCustomerPolicyVersion);
			simulatorIntent.putExtra("customer_name",
					sCustomerName);
			simulatorIntent.putExtra("magicword",
					"{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");

			UtilityFuncs.SendBroadcast(m_service, simulatorIntent);

            // Send Broadcast for the MNDDiagnostics.
            Intent diagnosticsIntent = new Intent();
            diagnosticsIntent.setAction("POLICY_APPLIED");
            diagnosticsIntent.setComponent(new ComponentName("com.dallenia.mnd.nwddiagnostics", 
                    "com.dallenia.mnd.nwddiagnostics.MNDPolicyReceiver"));
            diagnosticsIntent.putExtra("policy_status", nPolicyStatus);
            diagnosticsIntent.putExtra("customer_policy_version", sCustomerPolicyVersion);
            diagnosticsIntent.putExtra("customer_name", sCustomerName);
            diagnosticsIntent.putExtra("magicword", "{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");
            UtilityFuncs.SendBroadcast(m_service, diagnosticsIntent);
            
			// Send Broadcast for NWDSDK host
			Intent SDKServiceReadyBroadcast = new Intent();
			SDKServiceReadyBroadcast.setAction("NWD_SERVICE_READY");
			
			// The component class is given as a bare name within this package.
			SDKServiceReadyBroadcast.setComponent(new ComponentName(
					m_service.getPackageName(), "nwdSDKHostReceiver"));
			
			UtilityFuncs.SendBroadcast(m_service, SDKServiceReadyBroadcast);
	
			// Start NTP when analytics is enabled
			if (m_policysettingseng != null && m_policysettingseng.IsAnalyticsEnabled)
				StartNTP();
			
			// set active customer policy version
			P2MSDK_wrapper.getInstance().updatePolicyVersion(
					sCustomerPolicyVersion);

			// This is set only after all engines are configured and all broadcasts are sent, and
			// never on the pending-shutdown path.
			m_bPolicyApplied = true;
			
			SharedPreferences.Editor editor = settings.edit();
			// Clearing policypushflag records that the pushed policy has now been applied.
			editor.putBoolean("policypushflag", false);
			editor.commit(); 
			
			// Don't process pending operations when launching setup screen
			if (!ApplicationMonitor.isSetupProcessRunning(m_context)) 
			{
				P2MSDK_wrapper.getInstance().processPendingOperations();
			}

            // state 1 : enable
            P2MSDK_wrapper.getInstance().updateEnabledState(1);
        	if (!P2MSDK_wrapper.isStub())
    		{
	            // A missing timestamp reads as 0, and download stays disallowed until one is
	            // stored. The stub wrapper is skipped entirely.
	            if(settings.getLong("timestamp",0)==0)
	            {
	                P2MSDK_wrapper.getInstance().updateDownloadAllowed(false);
	            }
	             
    		}
	            editor = settings.edit();
	            long elapsedRealtimeMillis = SystemClock.elapsedRealtime();
	            // elapsedRealtime counts from boot and includes deep sleep, so this start time can
	            // only be compared with other elapsedRealtime values from the same boot.
	            editor.putLong("ServiceStartTime", elapsedRealtimeMillis);
	            editor.commit(); 		
	            
	            // -1 means no power state has been recorded yet, and the radio policy engine keeps
	            // its own default. A value of 1 means connected, and any other value means
	            // disconnected.
	            if (m_iLastPowerConnectedState != -1)
	            {
	            	m_radioPolicyEngine.setPowerConnnected(m_iLastPowerConnectedState == 1 ? true : false);
	            }
	            appState.setServiceState(NetWiseConstants.ServiceState.STARTED);
						
				//Check if shutdownCM had received before policy settings - if yes execute shutdown now
				bShutdownCM = settings.getBoolean("PENDING_SHUTDOWN_CM", false);
				
				if(bShutdownCM)	
				{
					editor.remove("PENDING_SHUTDOWN_CM");
					editor.commit();
					MNDLog.v("MNDLOG_JAVA_MNDPROXY","Applying PENDIND_SHUTDOWN_CM operation");
			        Log.v("MNDLOG_JAVA_MNDPROXY", "[shutdownCM] Executing WiFiEngine.SetNWDAPIOperationInProgress(true)");
			        WiFiEngine.SetNWDAPIOperationInProgress(m_service,true);
		        	Log.w("MNDLOG_JAVA_MNDPROXY", "[shutdownCM] forwarding to SystemActionListner");
		        	Intent intent = new Intent();
		        	intent.setAction("com.dallenia.mnd.action.SHUTDOWN_CM");
		        	SystemActionListener.getInstance().ForwardIntent(intent, false);
				}
		}
	}
	
	NetWiseCredentialProvider getCredentialProvider() {
		return m_credentialProvider;
	}

    /**
     * Returns false when no WiFi engine exists; otherwise the WiFi engine decides.
     */
    boolean shouldAndroidKeyStoreBeUsed()
    {
        if (null == m_wifieng)
        {
            MNDLog.e("MNDLOG_JAVA_MNDPROXY", "shouldAndroidKeyStoreBeUsed(), m_wifieng is null!");
            return false;
        }   
        WiFiEngine wifieng = (WiFiEngine) m_wifieng;
        return wifieng.shouldAndroidKeyStoreBeUsed();
    }
	
	void handleActionRequestPolicySettingsForWiFi()
    {
        // Without a WiFi engine the request is only logged and then dropped.
        if (null == m_wifieng)
        {
            MNDLog.e("MNDLOG_JAVA_MNDPROXY", "handleActionRequestWiFiSettingsFromPolicy(), m_wifieng is null!");
        }
        else
        {
            ((WiFiEngine) m_wifieng).handleActionRequestPolicySettings();
        }
    }

	/**
	 * No component is set, so every receiver registered for this action gets the state name as a
	 * string extra.
	 */
	private void sendMobilityStateBroadcast(NetWiseConstants.MobilityState mobilityState) {
		MNDLog.i("MNDLOG_JAVA_MNDPROXY", "sendMobilityStateBroadcast: mobilityState: " + mobilityState.toString());
		Intent intent = new Intent();
		intent.setAction("com.dallenia.mnd.MOBILITY_STATE_CHANGED");
		intent.putExtra("mobility_state", mobilityState.toString());
		intent.putExtra("magicword",
				"{2DA11993-C1C6-4a6d-B67B-31E068BF76AC}");
		UtilityFuncs.SendBroadcast(m_service, intent);
	}
}
