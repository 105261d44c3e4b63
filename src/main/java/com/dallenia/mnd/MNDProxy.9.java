package com.dallenia.mnd;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import com.dallenia.analytics.ApplicationAnalytics;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.db.MNDDBDataUsage;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import com.dallenia.smevent.ISMEventEngine;

public class MNDProxy {
    public final static String LOGTAG = "MNDLOG_JAVA_" + MNDProxy.class.getSimpleName();

    protected MessageHandler m_handler;             //Handles all saved messages on the message queue
    ISMEventEngine m_wwaneng;                       //Handles all communication with WWAN engine
    ISMEventEngine m_wifieng;                       //Handles all communication with WiFi engine
    PolicySettingsEngine m_policysettingseng;
    private MNDService m_service;                   //Reference to the Service layer coming from Android
    private UIEngine m_uieng;                       //Handles all communication with UI engine
    private MNDDBDataUsage m_DBDataUsage;           //Handle all database interactions pertaining to data usage
    private Context m_context;                      //Class variable for application context
    private TitanEngine m_titanEngine;              //Handles analytics uploads to the server

    private ApplicationAnalytics m_ApplicationAnalytics; // Handle all Application Analytics

    private long m_lLastGLSAlertTime;
    private int m_nGLSAlertCount;

    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 200: // policy file location updated
                    PolicyFileUpdated();
                    break;
                case 402: // second stage of SIM inserted
                    restartForSimInterted();
                    break;
                case 100: // check and schedule GLS alert
                    CheckAndScheduleGLSAlert();
                    break;
                case 300: // user present
                {
                    removeMessages(300);
                    MNDLog.i("MNDLOG_JAVA_MNDPROXY", "HandleMessage: ACTION_USER_PRESENT");
                    CheckAndScheduleGLSAlert();
                    break;
                }
                //****************************************************************************//
                case 400: // delayed analytics timer expiry
                    SendOnDemandAnalyticsTimerNotification("report_analytics");
                    int nPollIntervalMSecs = (m_policysettingseng.m_iRxTxPollWhenRoamingInterval * 1000);
                    MNDLog.d("MNDLOG_JAVA_MNDPROXY", "[NWD-566] Re-Posting ANALYTICS_ONDEMAND_TIMER set to " + nPollIntervalMSecs + " milliseconds.");
                    m_handler.sendEmptyMessageDelayed(400, nPollIntervalMSecs);
                    break;
                //****************************************************************************//

                //****************************************************************************//
                //A broadcast intent forwarded to the handler
                case 0:
                    Intent intent = (Intent) msg.obj;
                    String intentAction = intent.getAction();
                    String strPackageName = (m_service != null) ? m_service.getPackageName() : "";

                    //Any Network Layer 2  or 3 events should result in generating analytics event.
                    if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")
                            || intentAction.equals("android.net.wifi.STATE_CHANGE")
                            || intentAction.equals("android.net.wifi.WIFI_STATE_CHANGED")
                            || intentAction.equals("android.net.wifi.supplicant.STATE_CHANGE")) {
                        if (m_ApplicationAnalytics != null)           //Ensure it is instantiated first.
                        {
                            Message msgforanalytics = Message.obtain(null, 5);
                            msgforanalytics.obj = intent.clone();
                            msgforanalytics.arg1 = 106;
                            m_ApplicationAnalytics.UpdateSALEvents(msgforanalytics);
                        }
                    }

                    if (intent.getAction().equals("android.intent.action.SIM_STATE_CHANGED")) {
                        MNDLog.v("MNDLOG_JAVA_PROXY", "SIM_STATE_CHANGED");
                        Bundle bundle = intent.getExtras();
                        if (bundle == null) {
                            break;
                        }

                        String ss = bundle.getString("ss");
                        MNDLog.v("MNDLOG_JAVA_PROXY", "[NWD_1186][NWD_2439][NWD_3570] SIM STATE IS: " + ss);
                        if (ss.equals("LOADED")) //When SIM is loaded, start a delayed timer
                        {
                            //Do not process the notification if we have detected OOBE. 
                            if (ApplicationMonitor.isSetupProcessRunning(m_context) == false) {
                                if (this.hasMessages(402) == true) {
                                    //Another sim inserted before the timer expired. Resetting timer.
                                    MNDLog.v("MNDLOG_JAVA_PROXY", "[NWD_1186][NWD_2439][NWD_3570] removed existing MSG_SIM_INSERTED message");
                                    this.removeMessages(402);
                                }

                                MNDLog.v("MNDLOG_JAVA_PROXY", "[NWD_1186][NWD_2439][NWD_3570] sending MSG_SIM_INSERTED with 10 second delay");
                                sendEmptyMessageDelayed(402, 10000);
                            } else {
                                MNDLog.v("MNDLOG_JAVA_PROXY", "[NWD_1186][NWD_2439][NWD_3570] Ignored SIM state due to OOBE detected");
                            }
                        }
                    } else if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                        CheckLocationProvidersChanged();
                    } else if (intent.getAction().equals("dallenia.mnd.action.EULA_DISMISSED")) {
                        MNDLog.v(LOGTAG, "[NWD-4614] dallenia.mnd.action.EULA_DISMISSED received: intent = " + intent.getExtras());
                        int selection = intent.getIntExtra("eula_selection", -1);
                        if (selection == 1) // ACTION_EULA_ACCEPT
                        {
                            CheckAndScheduleGLSAlert();
                        }
                    } else if (intent.getAction().equals("dallenia.mnd.action.GLSALERT_DISMISSED")) {
                        SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);
                        m_nGLSAlertCount = prefs.getInt("GLSReminderCount", 0);
                        SharedPreferences.Editor editor = prefs.edit();

                        Time now = new Time();
                        now.setToNow();
                        long lNow = now.toMillis(true);
                        m_lLastGLSAlertTime = lNow;
                        editor.putLong("LastGLSAlertTime", lNow);
                        editor.commit();

                        int selection = intent.getIntExtra("gls_alert_selection", -1);
                        //Fill the processing data in the response
                        CSEvent AUKEvent = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);	//Create a Response Message from the MNDUIMonitor module
                        AUKEvent.SetFromJava();
                        AUKEvent.SetModule("MNDUIMonitor");
                        AUKEvent.SetCommand("GLSAlert");
                        AUKEvent.SetSourcingModule("MNDUIMonitor");
                        AUKEvent.SetOriginalModule("MNDUIMonitor");

                        if (selection == -1) {
                            MNDLog.i("MNDLOG_JAVA_MNDPROXY", "GLSALERT_PROMPT_DISMISSED");
                            AUKEvent.SetInt("ButtonSelected", 3);
                        } else if (selection == 0) {
                            MNDLog.i("MNDLOG_JAVA_MNDPROXY", "GLSALERT_PROMPT_SETTINGS");
                            AUKEvent.SetInt("ButtonSelected", 1);
                        } else if (selection == 1) {
                            MNDLog.i("MNDLOG_JAVA_MNDPROXY", "GLSALERT_PROMPT_DELAYED");
                            AUKEvent.SetInt("ButtonSelected", 2);
                        } else if (selection == 2) {
                            MNDLog.i("MNDLOG_JAVA_MNDPROXY", "GLSALERT_PROMPT_NEVER");
                            AUKEvent.SetInt("ButtonSelected", 4);
                        }

                        // Send Message to UI
                        m_uieng.SendAMessage(AUKEvent);

                        CheckAndScheduleGLSAlert();
                    } else if (intent.getAction().equals(Intent.ACTION_DATE_CHANGED)) {
                        MNDLog.i("MNDLOG_JAVA_MNDPROXY", "HandleMessage: ACTION_DATE_CHANGED");
                        CheckAndScheduleGLSAlert();
                    } else if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
                        MNDLog.i("MNDLOG_JAVA_MNDPROXY", "HandleMessage: ACTION_TIME_CHANGED");
                        CheckAndScheduleGLSAlert();
                    } else if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                        MNDLog.i("MNDLOG_JAVA_MNDPROXY", "HandleMessage: ACTION_TIMEZONE_CHANGED");
                        CheckAndScheduleGLSAlert();
                    } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                        if (m_titanEngine != null) {
                            MNDLog.i(LOGTAG, "[NWD-2475] USER_PRESENT: Attempt to upload analytics");
                            m_titanEngine.UploadDataToServer();
                        } else {
                            MNDLog.i(LOGTAG, "[NWD_426] m_titanEngine is null");
                        }
                        //Process the user present message after a short delay
                        sendEmptyMessageDelayed(300, 1000);
                    } else if (intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
                        MNDLog.i("MNDLOG_JAVA_MNDPROXY", "HandleMessage: ACTION_AIRPLANE_MODE_CHANGED");
                        Boolean bAirplaneMode = intent.getBooleanExtra("state", false);
                        MNDLog.i("MNDLOG_JAVA_MNDPROXY", "bAirplaneMode = " + bAirplaneMode);
                        if (!bAirplaneMode)
                        {
                            if (CheckMDNNAIChanged())
                            {
                                ((WiFiEngine)m_wifieng).ClearHotspotDatabase();
                            }
                        }
                    } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                        MNDLog.i("MNDLOG_JAVA_MNDPROXY", "HandleMessage: ACTION_SCREEN_ON");
                    }
                    else if (intent.getAction().equals("com.dallenia.netwise.REQUEST_QUERY_ANALYTICS_USAGE_DATA")) {
                        MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:HandleMessage: com.dallenia.netwise.REQUEST_QUERY_ANALYTICS_USAGE_DATA");
                        Boolean bwifiUsage = intent.getBooleanExtra("com.dallenia.netwise.extra.WIFI_DATA_USAGE_REQUESTED", false);
                        Boolean bwwanUsage = intent.getBooleanExtra("com.dallenia.netwise.extra.WWAN_DATA_USAGE_REQUESTED", false);

                        if (m_DBDataUsage != null) {
                            Intent Intent_AcknowlegeQueryDataUsageRequest = new Intent();
                            Intent_AcknowlegeQueryDataUsageRequest.setAction("com.dallenia.netwise.ACKNOWLEDGE_QUERY_ANALYTICS_USAGE_DATA");
                            if (bwifiUsage)
                                Intent_AcknowlegeQueryDataUsageRequest.putExtra("com.dallenia.netwise.extra.WIFI_DATA_USAGE", (long) m_DBDataUsage.GetAccumulatedData(MNDDBDataUsage.ReportGenerationMode.ALL_RECORDS, null, 2));
                            if (bwwanUsage)
                                Intent_AcknowlegeQueryDataUsageRequest.putExtra("com.dallenia.netwise.extra.WWAN_DATA_USAGE", (long) m_DBDataUsage.GetAccumulatedData(MNDDBDataUsage.ReportGenerationMode.ALL_RECORDS, null, 3));
                            if (bwifiUsage || bwwanUsage)
                                UtilityFuncs.SendBroadcast(m_service, Intent_AcknowlegeQueryDataUsageRequest);
                        }
                    } else if (intent.getAction().equals("com.dallenia.netwise.REQUEST_DELETE_ANALYTICS_USAGE_DATA")) {
                        MNDLog.i("MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE", "Datausage_Tracking:HandleMessage: com.dallenia.netwise.REQUEST_DELETE_ANALYTICS_USAGE_DATA");
                        if (m_DBDataUsage != null) {
                            Intent Intent_AcknowlegeDeleteDataUsageRequest = new Intent();
                            Intent_AcknowlegeDeleteDataUsageRequest.setAction("com.dallenia.netwise.ACKNOWLEDGE_DELETE_ANALYTICS_USAGE_DATA");
                            m_DBDataUsage.RemoveAllRecords();
                            UtilityFuncs.SendBroadcast(m_service, Intent_AcknowlegeDeleteDataUsageRequest);
                        }
                    } else if (intent.getAction().equals("com.dallenia.mnd.action.STOP_ANALYTICS")) {
                        CSEvent AUKEvent = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                        AUKEvent.SetFromJava();
                        AUKEvent.SetModule("MNDUIMonitor");
                        AUKEvent.SetCommand("StopAnalytics");
                        AUKEvent.SetSourcingModule("MNDUIMonitor");
                        AUKEvent.SetOriginalModule("MNDUIMonitor");

                        // Send Message to UI
                        m_uieng.SendAMessage(AUKEvent);
                        PolicyOverrides.GetInstance().setAnalytics(false);
                    } else if (intent.getAction().equals("com.dallenia.mnd.action.START_ANALYTICS")) {
                        CSEvent AUKEvent = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                        AUKEvent.SetFromJava();
                        AUKEvent.SetModule("MNDUIMonitor");
                        AUKEvent.SetCommand("StartAnalytics");
                        AUKEvent.SetSourcingModule("MNDUIMonitor");
                        AUKEvent.SetOriginalModule("MNDUIMonitor");

                        // Send Message to UI
                        m_uieng.SendAMessage(AUKEvent);
                        PolicyOverrides.GetInstance().setAnalytics(true);
                    } else if (intent.getAction().equals("com.dallenia.mnd.action.STOP_QOS")) {
                        CSEvent QoSEvent = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                        QoSEvent.SetFromJava();
                        QoSEvent.SetModule("smwifi");
                        QoSEvent.SetCommand("StopQoS");
                        QoSEvent.SetSourcingModule("smwifi");
                        QoSEvent.SetOriginalModule("smwifi");

                        // Send Message to UI
                        m_uieng.SendAMessage(QoSEvent);
                        PolicyOverrides.GetInstance().setQoS(false);
                    } else if (intent.getAction().equals("com.dallenia.mnd.action.START_QOS")) {
                        CSEvent QoSEvent = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                        QoSEvent.SetFromJava();
                        QoSEvent.SetModule("smwifi");
                        QoSEvent.SetCommand("StartQoS");
                        QoSEvent.SetSourcingModule("smwifi");
                        QoSEvent.SetOriginalModule("smwifi");

                        // Send Message to UI
                        m_uieng.SendAMessage(QoSEvent);
                        PolicyOverrides.GetInstance().setQoS(true);
                    } else if (intent.getAction().equals("com.dallenia.mnd.action.SHUTDOWN_CM")) {
                        PolicyOverrides.GetInstance().setCMSuspended(true);

                        if (!intent.getBooleanExtra("set_pending", false)) {
                            ApplyAPIChanges("com.dallenia.mnd.action.SHUTDOWN_CM");
                        }
                    } else if (intent.getAction().equals("com.dallenia.mnd.action.RESUME_CM")) {
                        PolicyOverrides.GetInstance().setCMSuspended(false);

                        if (!intent.getBooleanExtra("set_pending", false)) {
                            ApplyAPIChanges("com.dallenia.mnd.action.RESUME_CM");
                        }
                    } else if (intent.getAction().equals("com.dallenia.mnd.action.SHUTDOWN_RM")) {
                        PolicyOverrides.GetInstance().setRMSuspended(true);

                        if (!intent.getBooleanExtra("set_pending", false)) {
                            ApplyAPIChanges("com.dallenia.mnd.action.SHUTDOWN_RM");
                        }
                    } else if (intent.getAction().equals("com.dallenia.mnd.action.RESUME_RM")) {
                        PolicyOverrides.GetInstance().setRMSuspended(false);

                        if (!intent.getBooleanExtra("set_pending", false)) {
                            ApplyAPIChanges("com.dallenia.mnd.action.RESUME_RM");
                        }
                    } else if (intent.getAction().equals("com.dallenia.mnd.action.APPLY_PENDING_CHANGES")) {
                        ApplyAPIChanges("com.dallenia.mnd.action.APPLY_PENDING_CHANGES");
                    } else if (intent.getAction().equals("com.dallenia.mnd.action.POST_WIFI_CREDENTIALS")) {
                        if(SMSIMNDApplication.getFlavor().isFlavorComcastOEM()) {
                            MNDLog.w("MNDLOG_JAVA_MNDPROXY", "HandleMessage: com.dallenia.mnd.action.POST_WIFI_CREDENTIALS");
                            MNDLog.w("MNDLOG_JAVA_MNDPROXY", "For COMCAST_OEM (Modesto), Wi-Fi Credentials should only be provisioned via P2M WiFiConfiguration plugin");
                        }
                        else {
                            HandleActionPostWiFiCredentials(intent.getStringExtra("uid"),
                                intent.getStringExtra("pid"),
                                intent.getStringExtra("base64_user_pfx"),
                                intent.getStringExtra("base64_user_pfx_pid"));
                        }
                        Context context = SMSIMNDApplication.getContext();
                        String sCustomer = context.getString(ResourceMap.GetID("R.string.smsi_mnd_customer"));
                        if (sCustomer.contentEquals("COMCAST_OEM")) {
                            MNDLog.w("MNDLOG_JAVA_MNDPROXY", "HandleMessage: com.dallenia.mnd.action.POST_WIFI_CREDENTIALS");
                            MNDLog.w("MNDLOG_JAVA_MNDPROXY", "For COMCAST_OEM (Modesto), Wi-Fi Credentials should only be provisioned via P2M WiFiConfiguration plugin");
                        } else {
                            MNDLog.i("MNDLOG_JAVA_MNDPROXY", "[NWD_3614] HandleMessage: Allowing POST_WIFI_CREDENTIALS");
                            HandleActionPostWiFiCredentials(intent.getStringExtra("uid"),
                                    intent.getStringExtra("pid"),
                                    intent.getStringExtra("base64_user_pfx"),
                                    intent.getStringExtra("base64_user_pfx_pid"));
                        }
                    } else if (intent.getAction().equals("dallenia.mnd.action.FOREGROUND_STATE_CHANGED")) {
                        String sPackageName = intent.getStringExtra("com.dallenia.mnd.PACKAGE_NAME");
                        MNDLog.i("MNDLOG_JAVA_MNDPROXY", "[ApplicationAnalytics]HandleMessage: ACTION_FOREGROUND_STATE_CHANGED . sPackageName is " + sPackageName);
                        if (m_ApplicationAnalytics != null)
                            m_ApplicationAnalytics.UpdateForegroundApp(sPackageName);
                    } else if (intent.getAction().equals("com.dallenia.netwise.SERVICE_STATE_CHANGED")) {
                        MNDLog.i("MNDLOG_JAVA_MNDPROXY", "[NWD_655] HandleMessage: com.dallenia.netwise.SERVICE_STATE_CHANGED");
                        {
                            if (m_ApplicationAnalytics != null) {
                                int nNetworkTypeFamily = -999;
                                if (intent.hasExtra("com.dallenia.netwise.extra.NETWORK_TYPE_FAMILY"))
                                    nNetworkTypeFamily = intent.getIntExtra("com.dallenia.netwise.extra.NETWORK_TYPE_FAMILY", 99);
                                int nLastNetworkTypeFamily = -999;
                                if (intent.hasExtra("com.dallenia.netwise.extra.PREV_NETWORK_TYPE_FAMILY"))
                                    nLastNetworkTypeFamily = intent.getIntExtra("com.dallenia.netwise.extra.PREV_NETWORK_TYPE_FAMILY", 99);

                                {
                                    MNDLog.i("MNDLOG_JAVA_MNDPROXY", "[NWD_655] HandleMessage: com.dallenia.netwise.SERVICE_STATE_CHANGED. Service Type Changing from <LastNetworkTypeFamily>:" + nLastNetworkTypeFamily + ", to <NetworkTypeFamily>:" + nNetworkTypeFamily);
                                    if ((WWANEngine) m_wwaneng != null)
                                    {
                                        Message msgforanalytics = Message.obtain(null, 5);
                                        msgforanalytics.obj = intent.clone();
                                        msgforanalytics.arg1 = 105;
                                        m_ApplicationAnalytics.UpdateSALEvents(msgforanalytics);
                                    }
                                }
                            } else
                                MNDLog.i("MNDLOG_JAVA_MNDPROXY", "[NWD_655] HandleMessage: Skipping com.dallenia.netwise.SERVICE_STATE_CHANGED as m_ApplicationAnalytics is null");
                        }
                    }
                    //A log trace level change re-reads the setup XML
                    else if (intent.getAction().equals("com.dallenia.mnd.action.OVERRIDE_LOG_TRACE_LEVEL")) {
                        SetupXMLFileUpdated();    //Determine if its necessary to restart the log utility.
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public enum ToastMessageLevel {
        PRIORITY_CRITICAL(1),
        PRIORITY_DEBUG(2);

        private int level;

        private ToastMessageLevel(int level) {
            this.level = level;
        }

        public int getLevel() {
            return this.level;
        }
    }

    private enum GoogleLocationServiceState {
        UNKNOWN,
        ENABLED,
        DISABLED
    }
}
