package com.dallenia.mnd;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import com.dallenia.analytics.WWANAnalytics;
import com.dallenia.nwd.common.NWDQoSMetricInfo;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.db.MNDDBDataUsage;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.ISEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WWANEngine extends ConnectivityEngine implements DataUsagePolicyEngine.ResultHandler {

            /**
             * Turns changes to the "mobile_data" secure setting into a data-connection callback on
             * the phone listener.
             */
            private class MobileDataEnabledSettingsObserver extends ContentObserver {
                private final String TAG = MobileDataEnabledSettingsObserver.class.getSimpleName();

                public MobileDataEnabledSettingsObserver(android.os.Handler handler) {
                    super(handler);
                }

                @Override
                public boolean deliverSelfNotifications() {
                    return true;
                }

                @Override
                public void onChange(boolean selfChange) {
                    onChange(selfChange, null);
                }

                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    if (mPhoneListener != null) {
                        MNDLog.i("MNDLOG_JAVA_" + TAG, "Mobile data setting change detected.");
                        // Reuses the telephony data-connection path, with -1 in place of a real
                        // state and network type.
                        mPhoneListener.onDataConnectionStateChanged(-1, -1);
                    } else {
                        MNDLog.e("MNDLOG_JAVA_" + TAG, "No phone listener instantiated");
                    }
                }
            }

            enum MobileDataState {
                UNKNOWN, ENABLING, ENABLED, DISABLING, DISABLED;
            }
            public static final int CELL_LOCATION_CHANGED                   = 100;
            public static final int SERVICE_STATE_CHANGED                   = 101;
            public static final int CHECK_POLICY_SETTINGS_READY             = 103;
            public static final int REPORT_DATAUSAGE_FOR_EMCS              = 104;

            public static final int CHECK_MOBILE_DATA_STATE                 = 105;
            public static final int CELL_INFO_TIMER                         = 106;

            private static final int ERROR_CODE_SUCCESS                     = 0;
            private static final int ERROR_WAN_RESULT_ENUM                  = 1;
            private static final int ERROR_WWAN_NOT_CONNECTED               = 2138;
            private static final int ERROR_WWAN_NOT_DISCONNECTED            = 2139;

            private static final String LOGTAG                              = "MNDLOG_JAVA_MOBILE";

            private static final String PERMISSION_ACCESS_COARSE_LOCATION   = "android.permission.ACCESS_COARSE_LOCATION";
            private static final String PERMISSION_READ_PHONE_STATE         = "android.permission.READ_PHONE_STATE";

            private static final Handler UI_HANDLER                         = new Handler(Looper.getMainLooper());

            static int m_nMobileDataType                                    = -1;
            private static int m_nLastCellID                                = -1;

            private final int ER_UNKNOWN                            = 0;
            private final int ER_MOBILE_DATA_DISABLED               = 600;
            private final int ER_AIRPLANE_MODE_ENABLED              = 601;
            private final int ER_INVALID_SIM_STATE                  = 602;
            private final int ER_OUT_OF_SERVICE                     = 603;
            private final int ER_NOT_ACTIVATED                      = 604;
            private final int ER_WIFI_CONNECTED_OR_CONNECTING       = 605;

            private ServiceState m_serviceState                             = null;
            private SignalStrength m_signalStrength                         = null;
            int m_PhoneType                                                 = TelephonyManager.PHONE_TYPE_NONE;
            int m_nNetworkType                                              = TelephonyManager.NETWORK_TYPE_UNKNOWN;
            int m_nNetworkTypeFamily                                        = 0;

            private final int MAX_RSSI_DEFINED      = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value();

            Boolean m_bDeviceSelected                                       = false;

            Boolean m_bDeviceDisabled                                       = false;

            Object m_ConnectLock                                            = new Object();

            Object m_DisconnectLock                                         = new Object();

            Boolean m_bInternallConnection                                  = false;

            int m_nStatusRetries                                            = 10;

            int m_SIMState                                                  = TelephonyManager.SIM_STATE_UNKNOWN;

            private CheckWWANEnabledRunnable m_CheckWWANEnabledRunnable     = null;
            private Thread m_CheckWWANEnabledRunnableThread                 = null;
            Object m_CheckWWANEnabledLock                                   = new Object();

            private int m_nCellID                                            = -1;
            private int m_nSID                                               = -1;
            private int m_nNID                                               = -1;
            private int m_nCellIDLTE                                         = -1;
            private int m_nSIDLTE                                            = -1;
            private int m_nNIDLTE                                            = -1;
            private String m_sNetworkOperator                                = "";
            private int m_nSIMState                                          = -1;
            int m_nRssiPercent                                               = 0;
            int m_nRSSI                                                      = -1;

            private IFRPolicyEngine m_ifrPolicyEngine                        = null;
            private RadioPolicyEngine m_radioPolicyEngine                    = null;
            private DataDownloadPolicyEngine m_dataDownloadPolicyEngine      = null;

            private int m_nRoamingSimulationMode                              = -1;
            private Boolean m_bBSIDSimulationStarted                            = false;

            WiFiPromotionPolicyEngine m_wifiPromotionPolicyEngine               = null;

            private String sFemtocellClassifier                                 = null;
            private MNDDBDataUsage m_DBDataUsage                                = null;
            private MNDRadioManagementHelper m_WWANDataManager                  = null;
            private WWANAnalytics m_Analytics                                   = null;

            private WWANSignalStrengthData m_WWANSignalStrengthData             = new WWANSignalStrengthData();
            private PhoneStateListener mPhoneListener                           = null;
    private MobileDataEnabledSettingsObserver mMobileDataEnabledSettingsObserver = null;

        private MobileDataState m_MobileDataState = MobileDataState.UNKNOWN;

        private String m_sBaseCellType = "UNKNOWN";

        private int m_CellInfoPollingIntervalInMinutes = 0;

        private BatteryStatus m_BatteryStatus = null;

        public WWANEngine(
                PolicySettingsEngine policySettingsEngine,
                RadioPolicyEngine radioPolicyEngine,
                DataDownloadPolicyEngine dataDownloadPolicyEngine,
                WiFiPromotionPolicyEngine wifiPromotionPolicyEngine,
                MNDService service,
                Context context,
                MNDDBDataUsage DBDataUsage,
                DataUsagePolicyEngine datausagePolicyEngine,
                IFRPolicyEngine ifrPolicyEngine,
                DataRateStateManager dataRateStateManager) {
                        super(service, context, 0, "MOBILE", dataRateStateManager);

                        m_wifiPromotionPolicyEngine = wifiPromotionPolicyEngine;
                        m_policySettingsEngine = policySettingsEngine;
                        m_BatteryStatus = new BatteryStatus();
                        m_ifrPolicyEngine = ifrPolicyEngine;
                        m_radioPolicyEngine = radioPolicyEngine;
                        m_dataDownloadPolicyEngine = dataDownloadPolicyEngine;
                        m_datausagePolicyEngine = datausagePolicyEngine;
                        // Registers this engine with the data usage policy engine as its result
                        // handler.
                        m_datausagePolicyEngine.SubscribToDataUsageEvents(this);
                        m_DBDataUsage = DBDataUsage;
                        m_EngineTypeForDataUsage = 3;
                        /*Initialize the polling interval*/
                        m_CellInfoPollingIntervalInMinutes = SetupConfigurationsHelper.GetCellInfoPollingInterval();

                    m_WWANDataManager =  new MNDRadioManagementHelper();
                    m_WWANDataManager.Initialize(service,"WWAN");

                    MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Datausage_Tracking: Posting : CHECK_POLICY_SETTINGS_READY with delay 1000");
                    // Policy readiness is first checked one second after construction, through the
                    // engine's handler.
                    m_handler.sendEmptyMessageDelayed(CHECK_POLICY_SETTINGS_READY, 1000);

            m_PhoneType = UtilityFuncs.GetPhoneState(m_service, "getPhoneType");
            m_nNetworkType = UtilityFuncs.GetPhoneState(m_service, "getNetworkType");

        // The listener class depends on the platform level: API 17 (JELLY_BEAN_MR1) and above get
        // the LTE-aware one. StartAction adds LISTEN_CELL_INFO under the same threshold.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            mPhoneListener = new PhoneStateListenerWithoutLTE();
        }
        else
        {
            mPhoneListener = new PhoneStateListenerWithLTE();
        }
                }

    /**
     * Builds a header such as {"a","b"} -> "Column Names:\na:\tb:\t\n".
     */
    private String getAllColumnNames(String[] colNames) {
        String line = "Column Names:\n";
        for (String str : colNames) {
            line = line + str + ":\t";
        }
        return line + "\n";
    }

        /**
         * Debug dump of every row of the cursor. A null cursor gives null, and an empty cursor
         * gives "". The cursor is not closed and is left past its last row.
         */
        private String printAllData(Cursor cursor) {
            if(cursor == null) {
                return null;
            }
            String line = "";
            // getColumnCount returns the number of columns, so the logged total is a column count.
            int record_cnt = cursor.getColumnCount();
            MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"Total # of records: "+record_cnt);
            if(cursor.moveToFirst()) {
                String[] colNames = cursor.getColumnNames();
                MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,getAllColumnNames(colNames));
                line += getAllColumnNames(colNames);
                do {
                    String line1 = "";
                    for(String colName : colNames) {
                        int nIndex = cursor.getColumnIndex(colName);
                        // A null column value is appended as the text "null" by string
                        // concatenation.
                        line1 += cursor.getString(nIndex) + ":\t";
                    }
                    line1 += "\n";
                    MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,line1);
                    line += line1;
                } while(cursor.moveToNext());

                MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"End Of Records");
            }
            return line;
        }
    @Override
    public void StartAction() {
        MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "StartAction()");
        // Resets the restart and stop flags so that a restarted engine begins unstopped.
        m_bQualifiedRestartsScheduled = false;
        m_bStopped = false;


        int events = PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.
                LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CALL_STATE;

        // The singular LISTEN_SIGNAL_STRENGTH is added only when READ_PHONE_STATE has been
        // granted.
        if (UtilityFuncs.getInstance(m_context).isPermissionGranted(PERMISSION_READ_PHONE_STATE))
        {
            events |= PhoneStateListener.LISTEN_SIGNAL_STRENGTH;
        }


        // Cell location, and on API 17 and up cell info, are requested only with coarse location
        // permission.
        if (m_service.isCoarseLocationPermissionGranted()) {
            events |= PhoneStateListener.LISTEN_CELL_LOCATION;


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                events |= PhoneStateListener.LISTEN_CELL_INFO;
            }
        }

        // Subscribes mPhoneListener with the mask built above. StopAction later passes LISTEN_NONE
        // to the same listener to end all of these callbacks.
        UtilityFuncs.TMListen(m_service, mPhoneListener, events);

        // The null check keeps repeated StartAction calls from registering a second observer.
        // StopAction unregisters it and clears the field, so the next start registers it again.
        if (mMobileDataEnabledSettingsObserver == null) {
            mMobileDataEnabledSettingsObserver = new MobileDataEnabledSettingsObserver(UI_HANDLER);
            Uri mobileDataSettingUri = Settings.Secure.getUriFor("mobile_data");
            // true also reports changes to URIs below "mobile_data". Callbacks arrive on the main
            // looper through UI_HANDLER.
            m_service.getApplicationContext().getContentResolver().registerContentObserver(mobileDataSettingUri, true, mMobileDataEnabledSettingsObserver);
        }

        m_CheckWWANEnabledRunnable = new CheckWWANEnabledRunnable(this);
        m_CheckWWANEnabledRunnableThread = new Thread(m_CheckWWANEnabledRunnable);
        // The finished flag is cleared before start(), so the new thread never sees a flag left
        // set from an earlier stop.
        m_CheckWWANEnabledRunnable.ClearFinished();
        m_CheckWWANEnabledRunnableThread.start();


                    m_Analytics = WWANAnalytics.getInstance();
                    m_Analytics.Initialize(this.EngineUtils(),m_service,0,"MOBILE");
                    m_Analytics.Start();



    }

    @Override
    public void StopAction() {
        MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "StopAction()");
        m_bQualifiedRestartsScheduled = false;

        SystemActionListener.getInstance().unregisterHandler(m_handler);

        // m_Analytics is assigned in StartAction, so StopAction must not run before StartAction
        // has run at least once.
        m_Analytics.Stop();

        // Marks the engine stopped and resets the selection, internal-connection and roaming
        // simulation state before any listeners or pollers are torn down.
        m_bStopped = true;
        m_bDeviceSelected = false;
        m_bInternallConnection = false;
        // -1 matches this field's initial value.
        m_nRoamingSimulationMode                              = -1;

        // LISTEN_NONE clears every event subscribed in StartAction for this listener.
        UtilityFuncs.TMListen(m_service, mPhoneListener, PhoneStateListener.LISTEN_NONE);

        if (mMobileDataEnabledSettingsObserver != null) {
            m_service.getApplicationContext().getContentResolver().unregisterContentObserver(mMobileDataEnabledSettingsObserver);
            mMobileDataEnabledSettingsObserver = null;
        }
        if (m_LatencyQoSMetricProviderV2 != null)
        {
            m_LatencyQoSMetricProviderV2.Stop(NWDQoSMetricInfo.NWDQoSMetricType.POST_CONNECT_LATENCY_RESPONSE);
        }
        MNDLog.i("MNDLOG_JAVA_" +m_ConnectivityEngineTypeDesc, "[MNDPM] StopAction: Executing Remove_ACTIVE_ANALYTICS_CHECK();");
        Remove_ACTIVE_ANALYTICS_CHECK();
        m_bPeriodicActiveThroughPutcheck = false;
        StopConnectionStatusPolling(true);
        // Drop pending periodic handler messages
        if(m_handler.hasMessages(7))
        {
            m_handler.removeMessages(7);
        }
        if(m_handler.hasMessages(16))
        {
            m_handler.removeMessages(16);
        }
        if(m_handler.hasMessages(15))
        {
            m_handler.removeMessages(15);
        }
        if (m_CheckWWANEnabledRunnableThread != null)
        {
            if (m_CheckWWANEnabledRunnableThread.isAlive())
            {
                m_CheckWWANEnabledRunnable.SetFinished();
                // Polls isAlive every 100 ms up to 30 times (about 3 s) after asking the runnable
                // to finish. The join below then waits with no limit. Interrupts during either
                // wait are only printed.
                int nRetry = 0;
                while ((m_CheckWWANEnabledRunnableThread.isAlive()) && (++nRetry <= 30))
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                try
                {
                    m_CheckWWANEnabledRunnableThread.join();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            m_CheckWWANEnabledRunnableThread = null;
        }

    }

        @Override
        public ISEvent ProcessCommand(ISEvent command, ISEvent response)
        {
                Boolean  bHandleExceptionOccured = false;
                String sExceptionMessage = "";
                String sExceptionType = "";
                try
                {
                        String sCommand = command.GetCommand();
                        // Each pass drops only the first character, and at most two are dropped,
                        // so "--Name" and "-Name" both become "Name".
                        if (sCommand.contains("-"))
                    {
                    sCommand = sCommand.substring(1);
                    if (sCommand.contains("-"))
                    {
                        sCommand = sCommand.substring(1);
                    }
                }
                        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Recieved Command: "+ sCommand);
                // Handlers are found by name as public methods "OnCommand_<name>(ISEvent,
                // ISEvent)", inherited ones included. An unknown name throws
                // NoSuchMethodException, which leads to the restart path below.
                Method myCommandHandler = this.getClass().getMethod("OnCommand_" + sCommand, ISEvent.class, ISEvent.class);
                if(myCommandHandler != null)
                {
                    // Success is set before the call so that a handler can overwrite it with its
                    // own error code.
                    response.SetError(ERROR_CODE_SUCCESS);
                    myCommandHandler.invoke(this, command, response);
                    response.SetCommand(sCommand);
                    MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Response: "+response.toString());
                }
                else
                {
                    MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Skipping execution of Recieved Command: "+ sCommand);
                }
                }
                catch (NoSuchMethodException e)
                {
                        sExceptionMessage = e.getMessage();
                        sExceptionType  = e.toString();
                        bHandleExceptionOccured = true;
                        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Handling NoSuchMethodException thrown while processing command: : " + MNDLog.GetExceptionMessage(e));
                }
                catch (IllegalArgumentException e)
                {
                        e.printStackTrace();
                        sExceptionMessage = e.getMessage();
                        sExceptionType  = e.toString();
                        bHandleExceptionOccured = true;
                        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Handling IllegalArgumentException thrown while processing command: : " + MNDLog.GetExceptionMessage(e));
                }
                catch (IllegalAccessException e)
                {
                        e.printStackTrace();
                        sExceptionMessage = e.getMessage();
                        sExceptionType  = e.toString();
                        bHandleExceptionOccured = true;
                        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Handling IllegalAccessException thrown while processing command: : " + MNDLog.GetExceptionMessage(e));
                }
                catch (InvocationTargetException e)
                {
                        e.printStackTrace();
                        sExceptionMessage = e.getMessage();
                        sExceptionType  = e.toString();
                        bHandleExceptionOccured = true;
                        // The wrapped exception's message and type are used, so the toast and
                        // restart reason name the handler's own failure rather than the reflection
                        // wrapper.
                        Throwable te = e.getTargetException();
                        if (te != null)
                        {
                                te.printStackTrace();
                                sExceptionMessage = te.getMessage();
                                sExceptionType  = te.toString();
                        }
                        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Handling InvocationTargetException thrown while processing command: : " + MNDLog.GetExceptionMessage(e));
                }
                finally
                {
                        // Any of the four caught failures shows a debug toast and schedules a
                        // delayed qualified restart tagged "Exception.<type>". Other exceptions
                        // propagate with the flag still false, so they skip this and the finalize
                        // call below.
                        if (bHandleExceptionOccured)
                        {
                                m_service.ToastMessage(sExceptionMessage,MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
                                MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "QualifiedRestartServiceDelayed: -WWANEngine.ProcessCommand Executing QualifiedRestartServiceDelayed");
                                QualifiedRestartServiceDelayed(true, "Exception." + sExceptionType);
                        }
                }
                // Runs only when no exception propagated, and comes after the response has been
                // filled in.
                command.finalize();
                return response;
        }

    }
