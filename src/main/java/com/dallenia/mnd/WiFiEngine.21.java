package com.dallenia.mnd;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.widget.Toast;
import com.dallenia.nwd.common.NWDQoSMetricInfo;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import java.util.List;
import java.util.Map;

/**
 * Wi-Fi connectivity engine. It handles the smwifi commands for init, device listing, network
 * detail and scanning.
 */
public class WiFiEngine extends ConnectivityEngine implements HttpRedirectChecker.ResultHandler {

  private Boolean               m_bWaitingForScan = false;
  private Boolean               m_bAdaptorFSMInitialized = false;
  private Thread                m_WifiScanRunnableThread;
  private WifiScanRunnable      m_WifiScanRunnable;

  private Boolean               m_bDeviceSelected;

  private RadioPolicyEngine     m_radioPolicyEngine;
  private DataDownloadPolicyEngine m_dataDownloadPolicyEngine;
  private WiFiPromotionPolicyEngine m_wifiPromotionPolicyEngine;
  private WiFiProximityManager m_wifiProximityManager;
  private QoSMetricEngine m_qosMetricEngine;

  Map<String, ISEvent> m_SetProfileCommandMap;

  Map<String, ISEvent> m_SetCarrierProfileMgmtWhenLocDisabled;

  private Boolean       m_bEnabledUserProfiles;
  private Boolean       m_bEnabledUserPrioritizedProfiles;

  private int                  m_nWiFiScanDelaySeconds;
  private int                  m_nWiFiScanDelaySecondsDefault;
  private int                  m_nWiFiCarrierScanDelaySeconds;
  private int                  m_nSecondsNeededForCarrierAPAdd;
  private boolean              m_bEnforceSecondsNeededForCarrierAPAdd;
  private int                  m_nScansNeededForAPAdd;
  private int                  m_nScansNeededForAPRemove;
  private boolean              m_bUseAndroidKeyStoreIfAvailable;
  private boolean              m_AreRSSIThresholdsEnabledForUserProfiles;
  private BlacklistEngine      m_blacklistEngine;
  
  private boolean m_bDeferredRemoveCarrierProfilesOnInit;

  public void OnCommand_initwlansdk(ISEvent command, ISEvent response) {

    PrintConfiguredNetworks("OnCommand_initwlansdk");
    m_OperationMode = command.GetString("operation_mode");

    m_bEnabledUserProfiles = command.GetBool("enable_userprofiles");
    m_bEnabledUserPrioritizedProfiles = command.GetBool("PrioritizeOpenUserVsSecureProfiles");
    m_nWiFiScanDelaySecondsDefault = command.GetInt("WiFiScanDelaySeconds");

    // Scan delays outside 5 to 3600 seconds fall back to defaults. For example, 0 or 4000 becomes
    // 150 here, and 60 for the carrier delay below.
    if(m_nWiFiScanDelaySecondsDefault < 5 || m_nWiFiScanDelaySecondsDefault > 3600) {
      m_nWiFiScanDelaySecondsDefault = 150;
    }

    m_nWiFiScanDelaySeconds = m_nWiFiScanDelaySecondsDefault;

    m_nWiFiCarrierScanDelaySeconds = command.GetInt("WiFiCarrierScanDelaySeconds");

    if(m_nWiFiCarrierScanDelaySeconds < 5 || m_nWiFiCarrierScanDelaySeconds > 3600) {
      m_nWiFiCarrierScanDelaySeconds = 60;
    }

    m_nScansNeededForAPAdd = command.GetInt("ScansNeededForAPAdd");

    // Scan counts outside 1 to 10 become 1, so a single scan is enough to add or remove an access
    // point.
    if(m_nScansNeededForAPAdd < 1 || m_nScansNeededForAPAdd > 10) {
      m_nScansNeededForAPAdd = 1;
    }

    m_nScansNeededForAPRemove = command.GetInt("ScansNeededForAPRemove");

    if(m_nScansNeededForAPRemove < 1 || m_nScansNeededForAPRemove > 10) {
      m_nScansNeededForAPRemove = 1;
    }

    m_nSecondsNeededForCarrierAPAdd = m_policySettingsEngine.SecondsNeededForCarrierAPAdd;
    // Values outside 1 to 1800 seconds become 60.
    if(m_nSecondsNeededForCarrierAPAdd < 1 || m_nSecondsNeededForCarrierAPAdd > 1800) {
      m_nSecondsNeededForCarrierAPAdd = 60;
    }

    m_bEnforceSecondsNeededForCarrierAPAdd = m_policySettingsEngine.IsEnforceSecondsNeededForCarrierAPAdd;

    m_bUseAndroidKeyStoreIfAvailable = command.GetBool("UseAndroidKeyStoreIfAvailable");

    m_AreRSSIThresholdsEnabledForUserProfiles = command.GetBool("RSSIThresholdsEnabledForUserProfiles");

    MNDLog.i("MNDLOG_JAVA_WIFI","_USRPROFILESUPPORT:- OnCommand_initwlansdk:- EnabledUserProfiles = " + m_bEnabledUserProfiles);
    MNDLog.i("MNDLOG_JAVA_WIFI","_USRPROFILESUPPORT:- OnCommand_initwlansdk:- PrioritizeOpenUserVsSecureProfiles = " + m_bEnabledUserPrioritizedProfiles);

    MNDLog.i("MNDLOG_JAVA_WIFI","_SCAN:- OnCommand_initwlansdk:- WiFiScanDelaySeconds = " + m_nWiFiScanDelaySeconds);
    MNDLog.i("MNDLOG_JAVA_WIFI","_SCAN:- OnCommand_initwlansdk:- WiFiCarrierScanDelaySeconds = " + m_nWiFiCarrierScanDelaySeconds);
    MNDLog.i("MNDLOG_JAVA_WIFI","_SCAN:- OnCommand_initwlansdk:- ScansNeededForAPAdd = " + m_nScansNeededForAPAdd);
    MNDLog.i("MNDLOG_JAVA_WIFI","_SCAN:- OnCommand_initwlansdk:- ScansNeededForAPRemove = " + m_nScansNeededForAPRemove);
    MNDLog.i("MNDLOG_JAVA_WIFI","_SCAN:- OnCommand_initwlansdk:- SecondsNeededForCarrierAPAdd = " + m_nSecondsNeededForCarrierAPAdd);
    MNDLog.i("MNDLOG_JAVA_WIFI","_SCAN:- OnCommand_initwlansdk:- EnforceSecondsNeededForCarrierAPAdd = " + m_bEnforceSecondsNeededForCarrierAPAdd);

    m_nRxTxReportingTimer = command.GetInt("RxTxReportingTimer");
    m_nRxTxPollingTimer = command.GetInt("RxTxPollingTimer");
    m_nLatencyCalculationTimer = command.GetInt("latencySamplingFrequency");

    if(command.GetBool("enableRxTxLogTimerWhenMobile")) {
      int iRxTxLogTimerWhenMobile = command.GetInt("rxtxLogTimerWhenMobile");
      // The mobile timer can only lower the latency timer, never raise it. An equal or larger
      // mobile value leaves the policy value in place.
      if (iRxTxLogTimerWhenMobile < m_nLatencyCalculationTimer)
      {
        MNDLog.i("MNDLOG_JAVA_WIFI","[NWD-1553] _SCAN:- OnCommand_initwlansdk:- Using 'Mobile' RxTx Log Timer for m_nLatencyCalculationTimer.");
        m_nLatencyCalculationTimer = iRxTxLogTimerWhenMobile;
      }
      else
      {
        MNDLog.i("MNDLOG_JAVA_WIFI","[NWD-1553] _SCAN:- OnCommand_initwlansdk:- RxTx Log Timer When Mobile is the SAME or GREATER than Non-Mobile.");
      }

    }
    else
    {
      MNDLog.i("MNDLOG_JAVA_WIFI","[NWD-1553] _SCAN:- OnCommand_initwlansdk:- RxTx Log Timer When Mobile is DISABLED in policy.");
    }

    MNDLog.i("MNDLOG_JAVA_WIFI","OnCommand_initwlansdk:- m_nLatencyCalculationTimer = "+ m_nLatencyCalculationTimer+" Seconds");

    // This runs after the mobile override, so the override value is shortened too. For example, a
    // mobile timer of 180 below a normal 600 becomes 180, then 120. A timer of exactly 120 is left
    // unchanged.
    if(m_nLatencyCalculationTimer>120 ) {
      MNDLog.i("MNDLOG_JAVA_WIFI","OnCommand_initwlansdk:- adjusting "+ m_nLatencyCalculationTimer+" Seconds to  "+(m_nLatencyCalculationTimer-60)+" Seconds");
      m_nLatencyCalculationTimer = m_nLatencyCalculationTimer -60;
    }
    else {
      MNDLog.i("MNDLOG_JAVA_WIFI","OnCommand_initwlansdk:- adjusting "+ m_nLatencyCalculationTimer+" Seconds to  "+m_nLatencyCalculationTimer+" Seconds. <no Change>");
    }
    m_sLatencyTestURL = command.GetString("endpointURL");
    m_sLatencyTestUrlAnalytics = command.GetString("endpointUrlAnalytics");
    m_sLatencyTestUrlAnalyticsPort = command.GetString("endpointUrlAnalyticsPort");
    m_sThroughputTestURLAnalytics = command.GetString("EndpointUrlAnalyticsThroughput");

    MNDLog.d("MNDLOG_JAVA_WIFI","[NWD-732]: m_sLatencyTestURL (QoS Periodic Test URL ):  "          + m_sLatencyTestURL);
    MNDLog.d("MNDLOG_JAVA_WIFI","[NWD-732]: m_sLatencyTestUrlAnalytics (Optics URL - Latency):  "  + m_sLatencyTestUrlAnalytics);
    MNDLog.d("MNDLOG_JAVA_WIFI","[NWD-732]: m_sLatencyTestUrlAnalytics (Optics URL - Latency Port):  "  + m_sLatencyTestUrlAnalyticsPort);
    MNDLog.d("MNDLOG_JAVA_WIFI","[NWD-732]: m_sThroughputTestURLAnalytics (Optics URL - Throughput):  "+ m_sThroughputTestURLAnalytics);

    // Both maps are emptied so a repeated init starts with no stored commands. They must already
    // exist here.
    if (m_SetProfileCommandMap.size() > 0) {
      m_SetProfileCommandMap.clear();
    }

    if (m_SetCarrierProfileMgmtWhenLocDisabled.size() > 0) {
      m_SetCarrierProfileMgmtWhenLocDisabled.clear();
    }

    if(m_nRxTxReportingTimer > 0) {
      // Timers are in seconds and converted to milliseconds. For example, 30 gives 30000. A timer
      // of zero or less posts nothing.
      m_handler.sendEmptyMessageDelayed(16, m_nRxTxReportingTimer*1000);
    }

    if(m_nRxTxPollingTimer > 0) {
      MNDLog.v("MNDLOG_JAVA_WIFI","MND_ANALYTICS, PollRxTxBytes(), Posting CHECK_RXTX_POLLING from wifiengine derived class" );
      m_handler.sendEmptyMessageDelayed(15, m_nRxTxPollingTimer*1000);
    }

    // These defaults are used only when there is no policy settings engine. The read timeout is in
    // milliseconds, the run time in seconds.
    int nMaxallowedRunTime = 20;
    int nThroughputReadTimeout = 15000;
    if(m_policySettingsEngine !=null){
      nMaxallowedRunTime = m_policySettingsEngine.MaxAllowedDwonLoadTimeForSpeedTestsInSeconds;
      nThroughputReadTimeout = m_policySettingsEngine.nThroughputReadTimeout;
    }
    
    // The latency provider is created only when the timer is positive and the analytics URL is
    // non-empty. Otherwise the field is left untouched.
    if (m_nLatencyCalculationTimer > 0 && m_sLatencyTestUrlAnalytics != null && m_sLatencyTestUrlAnalytics.length() > 0) {
      m_LatencyQoSMetricProviderV2 = new LatencyQoSMetricProviderV2(m_service, m_context,EngineUtils(), m_sLatencyTestUrlAnalytics, m_sLatencyTestUrlAnalyticsPort, m_sThroughputTestURLAnalytics , NWDQoSMetricInfo.NWDQoSProviderOperationMode.SHARED, 0, 0, nMaxallowedRunTime,nThroughputReadTimeout,m_qosMetricEngine);
    } else {
      MNDLog.i("MNDLOG_JAVA_WIFI","[LatencyQoSMetricProviderV2] Skiping Creating LatencyQoSMetricProvider as m_nLatencyCalculationTimer = "+m_nLatencyCalculationTimer+ " and m_sLatencyTestUrlAnalytics = \""+m_sLatencyTestUrlAnalytics+"\"");
    }

    // post message 127 after 5 seconds
    m_handler.sendEmptyMessageDelayed(127, 5000);

    // The match ignores case. Only the active mode starts the scan thread and touches carrier and
    // blacklisted profiles.
    if(m_OperationMode.compareToIgnoreCase("Active") == 0) {
      // Initialize Wifi Scan Runnable
      m_WifiScanRunnable = new WifiScanRunnable(this);
      m_WifiScanRunnableThread = new Thread(m_WifiScanRunnable);
      // The finished state is cleared before start, so the new thread begins with it reset.
      m_WifiScanRunnable.ClearFinished();
      m_WifiScanRunnableThread.start();
      
      m_WifiScanRunnableThread.setPriority(Thread.MAX_PRIORITY);
    
      MNDLog.i("MNDLOG_JAVA_WIFI","ThreadPriority: calling setThreadPriority(THREAD_PRIORITY_BACKGROUND)");
      int threadPriotiry = m_WifiScanRunnableThread.getPriority();
    
      MNDLog.i("MNDLOG_JAVA_WIFI","ThreadPriority: getThreadPriority="+threadPriotiry);
      MNDLog.i("MNDLOG_JAVA_WIFI","_MND_2543_ Started  m_WifiScanRunnableThread ");

      MNDLog.v("MNDLOG_JAVA_WIFI","[MND_6801][QoS_Tracking] Intent List requested for User Disabled QoS profiles");
      m_blacklistEngine.Raise_QoSExcludedProfileListIntent();

      MNDLog.v("MNDLOG_JAVA_WIFI","[MNDPM] _USRPROFILESUPPORT:- OnCommand_initwlansdk  :- Executing DisableAllEnabledUserProfiles");

      // RemoveCarrierProfiles
      MNDLog.v("MNDLOG_JAVA_WIFI","[MNDPM] _USRPROFILESUPPORT:- on OnCommand_initwlansdk :- Executing RemoveCarrierProfiles() ");
      
      // Carrier profiles are kept when carrier management with location off is enabled and
      // location service is off. Neither removal nor the deferred flag happens in that case.
      if(enableCarrierProfileMgmtWhenLocDisabled() == true &&
          isLocationServiceDisabled() == true)
      {
        MNDLog.v("MNDLOG_JAVA_WIFI","[NWD_453] Don't execute RemoveCarrierProfile() and location service is disabled");
      }
      else
      {
        MNDLog.v("MNDLOG_JAVA_WIFI","[NWD_1275] Executing RemoveCarrierProfiles SourceID 8");
        
        // If a carrier network is connected now, removal is postponed and only recorded in the
        // flag. This keeps the live carrier connection from being removed during init.
        if(IsCarrierNetworkConnected() == false) {
          // Defer RemoveCarrierProfiles() if we are already connected to a carrier profile.
          RemoveCarrierProfiles();
        } else {
          m_bDeferredRemoveCarrierProfilesOnInit = true;
          MNDLog.i("MNDLOG_JAVA_WIFI", "[OnCommand_Initwlansdk][NWD-5253] Deferred RemoveCarrierProfiles() call");
        }
      }
      
      // Disable Profile(s) which were blacklisted earlier.
      MNDLog.i("MNDLOG_JAVA_WIFI", "[QoS_Tracking][OnCommand_Initwlansdk] Executing DisableAllNWDBlacklistedProfiles");
      DisableAllNWDBlacklistedProfiles(false);
    }
  }

  public void OnCommand_getdevices(ISEvent command, ISEvent response) {
    // Get a handle to the Wi-Fi
    WifiManager wifiMan = getWifiManager(m_service);
    // When Wi-Fi is enabled, one device is reported, and every policy engine gets the same radio
    // state.
    if (wifiMan.isWifiEnabled() == true)
    {
      // WiFi is Enabled
      response.SetInt("devicesfound", 1);
      response.SetListBegin();
      response.SetString("name", "android_wifi_device");
      response.SetString("guid", m_InterfaceName);
      response.NextItem();

      m_radioPolicyEngine.UpdateRadioState(RADIO_STATE.ENABLED,1);
      m_dataDownloadPolicyEngine.UpdateRadioState(RADIO_STATE.ENABLED,1);
      m_wifiPromotionPolicyEngine.UpdateRadioState(RADIO_STATE.ENABLED,1);
      m_wifiProximityManager.UpdateRadioState(RADIO_STATE.ENABLED,1);
    } else
    {
      response.SetInt("devicesfound", 0);
      m_radioPolicyEngine.UpdateRadioState(RADIO_STATE.DISABLED, 1);
      m_dataDownloadPolicyEngine.UpdateRadioState(RADIO_STATE.DISABLED,1);
      m_wifiPromotionPolicyEngine.UpdateRadioState(RADIO_STATE.DISABLED,1);
      m_wifiProximityManager.UpdateRadioState(RADIO_STATE.DISABLED,1);
    }

    // This is set whether or not Wi-Fi is enabled.
    m_bAdaptorFSMInitialized = true;
    MNDLog.v("MNDLOG_JAVA_WIFI"," m_bAdaptorFSMInitialized set to true");
  }

  public void OnCommand_setactivedevice(ISEvent command, ISEvent response) {
    MNDLog.i("MNDLOG_JAVA_WIFI","Executing setactivedevice");
    if(m_InterfaceName.length() > 0) {
      response.SetError(0);
    } else {
      //lets retry again.
      MNDLog.w("MNDLOG_JAVA_WIFI","Warning! WIFI interface NOT DETECTED! RETRYING...!");

      // The interface name is looked up once more before failing. If it is still empty, the
      // response carries error 99.
      ConnectivityEngine.ErrorResult errResult = GetInterfaceName(1);
      if(errResult!=ErrorResult.NONE){
        MNDLog.e("MNDLOG_JAVA_WIFI","GetInterfaceName() returned = "+ errResult.name());
      }

      if(m_InterfaceName.length() == 0) {
        MNDLog.e("MNDLOG_JAVA_WIFI","Error! WIFI interface NOT DETECTED! after retried!");
        m_service.ToastMessage("WIFI interface NOT DETECTED!!", Toast.LENGTH_SHORT,
            MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
        response.SetErrorString("WIFI interface NOT DETECTED!");
        response.SetError(99);
      }else{
        response.SetError(0);
      }
    }

    // Name and guid are returned on both success and failure. On failure the guid is the empty
    // interface name.
    response.SetString("name", "android_wifi_device");
    response.SetString("guid", m_InterfaceName);

    // Message 104 is posted 1.5 seconds later whatever the outcome of the interface lookup.
    m_handler.sendEmptyMessageDelayed(104, 1500);

  }

  public void OnCommand_getavailabledevicesdetail(ISEvent command, ISEvent response) {
    String macAddr = getMacAddress();
    response.SetListBegin();
    response.SetString("name", "android_wifi_device");
    response.SetString("guid", m_InterfaceName);
    response.SetString("mac", macAddr);
    response.SetString("driver", "abc_xyz");
    response.SetString("description", "android_wifi_device");
    response.NextItem();
  }

  public void OnCommand_checkconnectionstatus(ISEvent command, ISEvent response) {
    MNDLog.w("MNDLOG_JAVA_WIFI","[NWD_3112][OnCommand_checkconnectionstatus] ENTER");

    WifiManager wifimanager;

    if(m_service!=null){
      wifimanager = getWifiManager(m_service);
    } else{
      wifimanager = getWifiManager(m_context);
    }
    getWifiState(wifimanager);

    // Post message 10 only if none is already waiting.
    if( null!=m_handler && false==m_handler.hasMessages(10)){

      m_service.ToastMessage("Error Code 73(0) ", Toast.LENGTH_SHORT,
          MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
      MNDLog.i("MNDLOG_JAVA_WIFI","[NWD_3112][OnCommand_checkconnectionstatus]:- Posting  CHECK_DISCONNECTED_STATUS (100) with msg1.arg1 set as 73;");
      Message msg1 = new Message();
      // arg1 is 73, the same code shown in the debug toast above.
      msg1.arg1= 73;
      msg1.what = 10;
      m_handler.sendMessageDelayed(msg1, 100);
    }else{
      MNDLog.i("MNDLOG_JAVA_WIFI","[NWD_3112][OnCommand_checkconnectionstatus]:- Skipping  CHECK_DISCONNECTED_STATUS as one message is already waiting ");
    }
  }

  public void OnCommand_getnetworkdetail(ISEvent command, ISEvent response) {
    // Get a handle to the Wi-Fi
    WifiManager wifimanager;
    WifiInfo cinfo=null;
    wifimanager = getWifiManager(m_service);
    if (wifimanager != null)
    {
      cinfo = getConnectionInfo(wifimanager);
    }
    if(cinfo  != null) {
      String curSSID = getCurrentSSID(m_service.getApplicationContext());
      if(curSSID.length() > 0) {
        response.SetString("ssid", curSSID);
      }

      if(cinfo.getBSSID() != null) {
        response.SetString("bssid", cinfo.getBSSID());
      }

      int linkspeed = GetCurrentLinkSpeed();
      response.SetInt("rates", linkspeed);

      // RSSI is looked up by BSSID when one is known. Otherwise it falls back to the connection
      // info.
      if(cinfo.getBSSID() != null ) {
        response.SetInt("rssi", GetRSSIForBSSID(cinfo.getBSSID()));
      } else {
        response.SetInt("rssi", GetRSSIFromConnectionInfo());
      }

      List<ScanResult> networklist;
      networklist = getScanResults(wifimanager);
      if(networklist != null) {
        // Every scan result with the current SSID overwrites security and channel, so the last
        // match wins. "channel" holds ScanResult.frequency, which is in MHz, not a channel number.
        for(int n=0;n<networklist.size();++n) {
          // if SSID in scan results matches our SSID then get its capabilities
          // and put out security mode

          curSSID = getCurrentSSID(m_service.getApplicationContext());
          if(curSSID.length() > 0) {
            if( networklist.get(n).SSID.contentEquals(curSSID)) {
              response.SetString("security" ,networklist.get(n).capabilities );
              response.SetInt("channel", networklist.get(n).frequency );
            }
          }
        }
      }
    }
  }

  public void OnCommand_mapssid(ISEvent command, ISEvent response) {

  }

  public void OnCommand_setautoconnect(ISEvent command, ISEvent response) {

  }

  public void OnCommand_getautoconnect(ISEvent command, ISEvent response) {

  }

  public void OnCommand_scan_helper() {
    // Get a handle to the Wi-Fi
    WifiManager wifimanager;
    wifimanager = getWifiManager(m_service);

    m_bDeviceSelected = true;
    MNDLog.v("MNDLOG_JAVA_WIFI","_MND_2543_  m_bDeviceSelected set to "+m_bDeviceSelected+"from OnCommand_scan");

    MNDLog.v("MNDLOG_JAVA_WIFI","_MND_2543_  Executing wifimanager.startScan() from OnCommand_scan");
    // startScan is evaluated before isScanDisabled, so the scan request is issued even when
    // scanning is disabled. The waiting flag is set only when both tests pass.
    if(startScan(wifimanager)==true && !isScanDisabled()) {
      // Now waiting for scan results.
      m_bWaitingForScan = true;
      MNDLog.v("MNDLOG_JAVA_WIFI","_MND_2543_ Executed wifimanager.startScan() from OnCommand_scan. m_bWaitingForScan is set to "+m_bWaitingForScan);
    } else {
      MNDLog.v("MNDLOG_JAVA_WIFI","_MND_2543_ Failed to Execute wifimanager.startScan() from OnCommand_scan");

      CSEvent scannotify = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
      scannotify.SetFromJava();

      scannotify.SetModule("smwifi");
      scannotify.SetSourcingModule("smwifi");
      scannotify.SetOriginalModule("smwifi");
      scannotify.SetCommand("scannotify");
      scannotify.SetError(0);
      scannotify.SetInt("accesspointfound", 0);

      MNDLog.i("MNDLOG_JAVA_WIFI","[MNDPM][SMEVENT][OnCommand_setprofiles] Executing SendEvent for command = "+scannotify.GetCommand()+" ,number of  accesspointfound = 0");
      SendEvent(scannotify);

      // Reset m_NetworkInfo before posting a connectivity change.
      MNDLog.i("MNDLOG_JAVA_WIFI"," Setting m_NetworkInfo to null before executing scan command ");
      // m_NetworkInfo is cleared before the synthetic connectivity change is posted. The handler
      // then works from no cached network info rather than the previous one.
      m_NetworkInfo = null;

      Message msg1 = new Message();
      Intent intent1= new Intent();
      intent1.setAction(ConnectivityManager.CONNECTIVITY_ACTION);

      // Message 0 carries a CONNECTIVITY_ACTION intent. The handler gets the same kind of object
      // as a real connectivity broadcast would give it.
      msg1.what = 0;
      msg1.obj = (Object)intent1;
      m_handler.sendMessage(msg1);
    }
  }

}
