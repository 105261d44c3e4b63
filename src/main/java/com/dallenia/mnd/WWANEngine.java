/*
 * Runs the mobile-data side of the connectivity service. The phone-state listeners, the content
 * observer on the "mobile_data" setting and a background polling thread turn telephony changes
 * into messages on m_handler. HandleMessage turns those messages into "smwwan" CSEvents for the
 * native adaptor and into broadcast intents, and it passes service and network state to the radio,
 * download, data-usage and IFR policy engines. Commands from the adaptor reach ProcessCommand and
 * are dispatched by reflection to the OnCommand_ methods, several of which post messages back onto
 * the same handler. StartAction must run before StopAction. Cell IDs, service state and the device
 * selected/disabled flags are shared between the listener callbacks, the handler and the polling
 * thread.
 */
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
import com.dallenia.mnd.DataUsagePolicyEngine.ResultHandler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import com.dallenia.analytics.AnalyticsStatesTranslator;
import com.dallenia.smevent.CSEvent;
import android.telephony.CellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.Manifest;
import android.widget.Toast;
import android.telephony.cdma.CdmaCellLocation;
import android.annotation.SuppressLint;
import android.net.NetworkInfo.State;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrengthLte;
import android.telephony.NeighboringCellInfo;
import java.util.List;
import android.telephony.CellInfoCdma;
import android.telephony.CellSignalStrengthCdma;

//////////////////////////////////////////////////////////////////////////////////////////////////
//  WWANEngine
//////////////////////////////////////////////////////////////////////////////////////////////////
/**
 * Mobile (WWAN) connectivity engine. Handler messages are turned into "smwwan" CSEvents for the
 * adaptor and into broadcasts, and state is passed to the policy engines.
 *
 * WWAN connectivity engine. It turns mobile network state changes into "smwwan" response events
 * and keeps the policy engines and status checks in step with them.
 *
 * This class performs as the wwan engine. This engine performs all the computations and lets its 
 * parent decide the managing action. All the events and messages sent from the parent are processed
 * here in this class.
 *
 * Cellular (WWAN) connectivity engine. Each OnCommand_ handler fills the response for one command,
 * and the short-named handlers only delegate to their long-named forms. Several handlers read
 * m_service and m_handler without a null check, so both must be set before commands arrive.
 *
 * Engine for the mobile data connection. It listens to phone state and reports call state, card
 * presence and cell identity to the native side as CSEvent responses on module "smwwan".
 */
public class WWANEngine extends ConnectivityEngine implements DataUsagePolicyEngine.ResultHandler {

            /**
             * Turns changes to the "mobile_data" secure setting into a data-connection callback on
             * the phone listener.
             *
   * MobileDataEnabledSettingsObserver used to listen for changes to the mobile data
   * enable property.
             */
            private class MobileDataEnabledSettingsObserver extends ContentObserver {
                private final String TAG = MobileDataEnabledSettingsObserver.class.getSimpleName();

                public MobileDataEnabledSettingsObserver(android.os.Handler handler) {
                    super(handler);
                }

                /**
                 * Returning true means a change this process makes to the watched setting also
                 * reaches onChange, not only changes made by other apps.
                 */
                @Override
                public boolean deliverSelfNotifications() {
                    return true;
                }

    /**
     * The one-argument callback forwards with a null URI, so both callback forms share a single
     * code path.
     */
    @Override
    public void onChange(boolean selfChange) {
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // The -1 arguments only fill the signature. onDataConnectionStateChanged logs them but
        // reads the mobile_data and airplane settings itself, so the setting change is
        // re-evaluated from scratch.
        if(mPhoneListener != null) {
            MNDLog.i("MNDLOG_JAVA_" + TAG, "Mobile data setting change detected.");
            mPhoneListener.onDataConnectionStateChanged(-1, -1);
        } else {
            MNDLog.e("MNDLOG_JAVA_" + TAG, "No phone listener instantiated");
        }
    }
            } // End MobileDataEnabledSettingsObserver subclass

            /**
             * In this file only UNKNOWN (the initial value), ENABLED and DISABLED are ever
             * assigned. The last two come from the radio-state poll and from
             * GetDisconnectedReason.
             */
            enum MobileDataState {
                UNKNOWN, ENABLING, ENABLED, DISABLING, DISABLED;
            }
            /**
             * Message codes for m_handler. HandleMessage switches on them next to the base-class
             * codes it also handles, so every value must stay distinct from those.
             */
            public static final int CELL_LOCATION_CHANGED                   = 100;
            public static final int SERVICE_STATE_CHANGED                   = 101;
            public static final int CHECK_POLICY_SETTINGS_READY             = 103;
            public static final int REPORT_DATAUSAGE_FOR_EMCS              = 104;

            /**
             * Posted first by OnCommand_createwaninterface. After that the handler reposts it
             * every 3 seconds, which makes it a steady radio-state poll and heartbeat.
             */
            public static final int CHECK_MOBILE_DATA_STATE                 = 105;
            /**
             * Posted by the LTE listener only when the cell-info polling interval is above zero.
             * When it fires, the listener is re-registered for cell info updates.
             */
            public static final int CELL_INFO_TIMER                         = 106;

            private static final int ERROR_CODE_SUCCESS                     = 0;
            private static final int ERROR_WAN_RESULT_ENUM                  = 1;
            private static final int ERROR_WWAN_NOT_CONNECTED               = 2138;
            private static final int ERROR_WWAN_NOT_DISCONNECTED            = 2139;

            private static final String LOGTAG                              = "MNDLOG_JAVA_MOBILE";

            private static final String PERMISSION_ACCESS_COARSE_LOCATION   = "android.permission.ACCESS_COARSE_LOCATION";
            private static final String PERMISSION_READ_PHONE_STATE         = "android.permission.READ_PHONE_STATE";

            /**
             * Bound to the main looper and static, so the mobile-data observer's onChange always
             * runs on the UI thread, whatever thread called StartAction.
             */
            private static final Handler UI_HANDLER                         = new Handler(Looper.getMainLooper());

            /**
             * GetMobileDataType writes this cache only when it finds a non-zero type. A result of
             * 0 is therefore looked up again on every call until a real type appears.
             */
            static int m_nMobileDataType                                    = -1; // cached phone type, -1 until known
	/**
	 * This field is static, so the last cell ID is shared by every WWANEngine instance. It is
	 * overwritten only by a known (non -1) cell ID.
	 *
	 * This is static, so all engine instances share it. It starts at -1.
	 */
            private static int m_nLastCellID                                = -1;

            /**
             * These values match the literals that GetDisconnectedReason returns (600 to 605) and
             * that go out as "disconnectedreason". Keep the two in step if either changes.
             */
            private final int ER_UNKNOWN                            = 0;
            private final int ER_MOBILE_DATA_DISABLED               = 600;
            private final int ER_AIRPLANE_MODE_ENABLED              = 601;
            private final int ER_INVALID_SIM_STATE                  = 602;
            private final int ER_OUT_OF_SERVICE                     = 603;
            private final int ER_NOT_ACTIVATED                      = 604;
            private final int ER_WIFI_CONNECTED_OR_CONNECTING       = 605;

            /**
             * Set only through UpdateServiceState and null until the first service-state callback.
             * Every reader checks for null and treats it as an unknown state; some send no service
             * notification in that case.
             */
            private ServiceState m_serviceState                             = null;
            /**
             * Set on every signal callback, even before the device is selected.
             * SEND_DEVICE_DETECTED_NOTIFICATION keeps waiting while this is null, unless the radio
             * is out of service.
             */
            private SignalStrength m_signalStrength                         = null;
            int m_PhoneType                                                 = TelephonyManager.PHONE_TYPE_NONE;
            int m_nNetworkType                                              = TelephonyManager.NETWORK_TYPE_UNKNOWN;
            /**
             * Holds 0, 1 or 2 (2G, 3G or LTE) as produced by hlpr_NetworkTypeFamily. It is
             * refreshed on service-state changes and on CONNECTED.
             */
            int m_nNetworkTypeFamily                                        = 0;

            /**
             * Holds the library's default error RSSI. The EV-DO path treats readings below it as
             * invalid and uses it as a floor. SetLTERssi treats an LTE RSSI equal to it as "not
             * computed".
             */
            private final int MAX_RSSI_DEFINED      = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value();

            /**
             * Set by the DEVICE_SELECTED handler. Cleared by StopAction and when mobile data or
             * airplane mode disables the card. Most notifications to the adaptor are suppressed
             * while it is false.
             */
            Boolean m_bDeviceSelected                                       = false;

            /**
             * True after data was turned off or airplane mode turned on. The listener and the
             * polling thread both clear it, under m_CheckWWANEnabledLock, when the card becomes
             * usable again, and then re-announce the card.
             */
            Boolean m_bDeviceDisabled                                       = false;

            /**
             * Held for the whole CHECK_CONNECTED_STATUS handling, and m_DisconnectLock likewise
             * for CHECK_DISCONNECTED_STATUS.
             */
            Object m_ConnectLock                                            = new Object();

            Object m_DisconnectLock                                         = new Object();

            /**
             * Decides whether a CONNECTED state is reported as "Connected" or as
             * "InhDisconnectDetected". StopAction, an interface-down disconnect and disabling data
             * all clear it.
             */
            Boolean m_bInternallConnection                                  = false;

	/**
	 * Retry budget shared by the connected and disconnected status checks.
	 *
	 * Used as seconds for the disconnect-status check delay: 10 retries posts message 10 after 10
	 * * 1000 = 10000 ms.
	 */
            int m_nStatusRetries                                            = 10;

            /**
             * Refreshed only for GSM-type phones in detect and select. For other phone types it
             * keeps its earlier value, so the SIM-state string logged in detectdevice may describe
             * an old reading.
             */
            int m_SIMState                                                  = TelephonyManager.SIM_STATE_UNKNOWN;

            private CheckWWANEnabledRunnable m_CheckWWANEnabledRunnable     = null;
            private Thread m_CheckWWANEnabledRunnableThread                 = null;
            /**
             * Shared by CheckWWANEnabledRunnable and onDataConnectionStateChanged. The
             * disabled-to-enabled transition, which clears m_bDeviceDisabled and sends
             * CardDetected plus DEVICE_SELECTED, therefore runs on one thread at a time.
             */
            Object m_CheckWWANEnabledLock                                   = new Object();

    // Towerinfo [start]
    // Private member variables
	// last known cell location
            private int m_nCellID                                            = -1; // Track Cell ID, SID, and NID values
            /**
             * For GSM cells the SID field holds the LAC and the NID field holds MCC and MNC as one
             * number. -1 means unknown and -2 means location permission was denied. The LTE trio
             * is tracked separately from onCellInfoChanged.
             */
            private int m_nSID                                               = -1;
            private int m_nNID                                               = -1;
            private int m_nCellIDLTE                                         = -1; // Track values for LTE services
            private int m_nSIDLTE                                            = -1;
            private int m_nNIDLTE                                            = -1;
            /**
             * Holds the operator's display name, not the numeric MCC/MNC code.
             */
            private String m_sNetworkOperator                                = "";
            /**
             * Kept apart from m_SIMState. It is refreshed in onServiceStateChanged for GSM phones
             * and on CONNECTED. GetDisconnectedReason treats -1 as a SIM that is not ready.
             */
            private int m_nSIMState                                          = -1;
            /**
             * Both values are recomputed on each signal callback while the device is selected.
             * m_nRSSI is in dBm, with -1 for no reading, and m_nRssiPercent starts at 0 on every
             * callback.
             */
            int m_nRssiPercent                                               = 0;
            int m_nRSSI                                                      = -1;

            private IFRPolicyEngine m_ifrPolicyEngine                        = null;
            private RadioPolicyEngine m_radioPolicyEngine                    = null;
            private DataDownloadPolicyEngine m_dataDownloadPolicyEngine      = null;

            /**
             * -1 follows the real roaming flag, 0 forces "not roaming" and 1 forces "roaming".
             * IsRoaming and every SetRoaming event read it first.
             */
            private int m_nRoamingSimulationMode                              = -1; // wwan engine instance variables
            /**
             * While true, both listeners drop real cell changes. Only SimulatedBSID messages then
             * reach CELL_LOCATION_CHANGED.
             */
            private Boolean m_bBSIDSimulationStarted                            = false;

            WiFiPromotionPolicyEngine m_wifiPromotionPolicyEngine               = null;

            /**
             * Set by createwaninterface and read by IsFemtoCell. IsFemtoCell resets it to "" when
             * it meets a malformed range, and from then on no cell counts as a femtocell.
             */
            private String sFemtocellClassifier                                 = null;
            private MNDDBDataUsage m_DBDataUsage                                = null;
            /**
             * Its GetRadioState result is the only source of the ENABLED/DISABLED mobile-data
             * state here.
             */
            private MNDRadioManagementHelper m_WWANDataManager                  = null;
            private WWANAnalytics m_Analytics                                   = null;

            /**
             * The listeners fill it. SendUpdateRssiEvent reads it for the non-GSM fields, and
             * SendConnectionStatusNotification reads it for neighbor cells.
             */
            private WWANSignalStrengthData m_WWANSignalStrengthData             = new WWANSignalStrengthData();
            /**
             * Created in the constructor for the device's API level. Registered with telephony
             * only between StartAction and StopAction, but the Populate methods call its callbacks
             * directly at any time.
             */
            private PhoneStateListener mPhoneListener                           = null;
    private MobileDataEnabledSettingsObserver mMobileDataEnabledSettingsObserver = null;

        private MobileDataState m_MobileDataState = MobileDataState.UNKNOWN;

        private String m_sBaseCellType = "UNKNOWN";

        /**
         * Polling interval in minutes. 0 disables CELL_INFO_TIMER.
         */
        private int m_CellInfoPollingIntervalInMinutes = 0;

        /**
         * Remembers the mask last passed to TMListen, so CELL_INFO_TIMER can add LISTEN_CELL_INFO
         * without dropping the other events.
         */
        private int m_nListenEvents = PhoneStateListener.LISTEN_NONE;

        /**
         * Updated from ACTION_BATTERY_CHANGED intents. Its level is reported as a percentage in
         * rx/tx and device-data responses.
         */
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
                        // Sets up dependencies only. The phone listener is created here but
                        // receives nothing until StartAction registers it.
                        super(service, context, 0, "MOBILE", dataRateStateManager);

                        m_wifiPromotionPolicyEngine = wifiPromotionPolicyEngine;
                        m_policySettingsEngine = policySettingsEngine;
                        m_BatteryStatus = new BatteryStatus();
                        m_ifrPolicyEngine = ifrPolicyEngine;
                        m_radioPolicyEngine = radioPolicyEngine;
                        m_dataDownloadPolicyEngine = dataDownloadPolicyEngine;
                        m_datausagePolicyEngine = datausagePolicyEngine;
                        // Registers this engine for OnDataUsageNotification callbacks. It must
                        // come after the assignment above, or the call would run on a null engine.
                        m_datausagePolicyEngine.SubscribToDataUsageEvents(this);
                        m_DBDataUsage = DBDataUsage;
                        m_EngineTypeForDataUsage = 3;
                        /*Initialize the polling interval*/
                        m_CellInfoPollingIntervalInMinutes = SetupConfigurationsHelper.GetCellInfoPollingInterval();

                    m_WWANDataManager =  new MNDRadioManagementHelper();
                    m_WWANDataManager.Initialize(service,"WWAN");

                    MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Datausage_Tracking: Posting : CHECK_POLICY_SETTINGS_READY with delay 1000");
                    // m_handler is used before this constructor ends, so the superclass
                    // constructor must already have created it.
                    m_handler.sendEmptyMessageDelayed(CHECK_POLICY_SETTINGS_READY, 1000);

            m_PhoneType = UtilityFuncs.GetPhoneState(m_service, "getPhoneType");
            m_nNetworkType = UtilityFuncs.GetPhoneState(m_service, "getNetworkType");

        // Before JELLY_BEAN_MR1 (API 17) there is no CellInfo callback, so the plain listener is
        // used. The LTE subclass only adds onCellInfoChanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            mPhoneListener = new PhoneStateListenerWithoutLTE();
        }
        else
        {
            mPhoneListener = new PhoneStateListenerWithLTE();
        }
                }

    private String getAllColumnNames(String[] colNames) {
        // Each name is followed by ":\t". For example, ["a","b"] becomes "Column
        // Names:\na:\tb:\t\n".
        String line = "Column Names:\n";
        for (String str : colNames) {
            line = line + str + ":\t";
        }
        return line + "\n";
    }

        private String printAllData(Cursor cursor) {
            // A null cursor gives null and an empty cursor gives "". The value logged as "Total #
            // of records" is the column count.
            if(cursor == null) {
                return null;
            }
            String line = "";
            int record_cnt = cursor.getColumnCount();
            MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"Total # of records: "+record_cnt);
            if(cursor.moveToFirst()) {
                String[] colNames = cursor.getColumnNames();
                MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,getAllColumnNames(colNames));
                line += getAllColumnNames(colNames);
                // Each row becomes one line of values separated by ":\t", in column order. A null
                // column value appears as the text "null".
                do {
                    String line1 = "";
                    for(String colName : colNames) {
                        int nIndex = cursor.getColumnIndex(colName);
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
        // Clears the stop flags first. UpdateServiceState ignores callbacks while m_bStopped is
        // true, so the listener must not be registered before this.
        m_bQualifiedRestartsScheduled = false;
        m_bStopped = false;


        // These four events are always requested, and the mask only grows from here depending on
        // granted permissions.
        int events = PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.
                LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CALL_STATE;

        // The legacy int-based signal callback is requested only with READ_PHONE_STATE.
        // onSignalStrengthChanged(int) does nothing anyway.
        if (UtilityFuncs.getInstance(m_context).isPermissionGranted(PERMISSION_READ_PHONE_STATE))
        {
            events |= PhoneStateListener.LISTEN_SIGNAL_STRENGTH;
        }


        // Without coarse location, telephony never drives the cell-location and cell-info
        // callbacks. Cell data then comes only from the explicit calls in the Populate methods,
        // which store -2 markers instead.
        if (m_service.isCoarseLocationPermissionGranted()) {
            events |= PhoneStateListener.LISTEN_CELL_LOCATION;


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                events |= PhoneStateListener.LISTEN_CELL_INFO;
            }
        }

        UtilityFuncs.TMListen(m_service, mPhoneListener, events);
        // Saved so CELL_INFO_TIMER can re-register with the same events plus LISTEN_CELL_INFO.
        m_nListenEvents = events;

        // The null check keeps a second StartAction from registering a second observer. StopAction
        // unregisters it and nulls it, so the next start registers again.
        if (mMobileDataEnabledSettingsObserver == null) {
            mMobileDataEnabledSettingsObserver = new MobileDataEnabledSettingsObserver(UI_HANDLER);
            Uri mobileDataSettingUri = Settings.Secure.getUriFor("mobile_data");
            m_service.getApplicationContext().getContentResolver().registerContentObserver(mobileDataSettingUri, true, mMobileDataEnabledSettingsObserver);
        }

        // A fresh runnable and thread are made on every start. ClearFinished runs before start()
        // so the loop is guaranteed to enter, and StopAction stops and discards the thread.
        m_CheckWWANEnabledRunnable = new CheckWWANEnabledRunnable(this);
        m_CheckWWANEnabledRunnableThread = new Thread(m_CheckWWANEnabledRunnable);
        m_CheckWWANEnabledRunnable.ClearFinished();
        m_CheckWWANEnabledRunnableThread.start();


                    // Analytics is created only here, and StopAction calls m_Analytics.Stop()
                    // without a null check. StartAction must therefore have run before StopAction.
                    m_Analytics = WWANAnalytics.getInstance();
                    m_Analytics.Initialize(this.EngineUtils(),m_service,0,"MOBILE");
                    m_Analytics.Start();



    }

    @Override
    public void StopAction() {
        MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "StopAction()");
        m_bQualifiedRestartsScheduled = false;

        // Undoes the registration made in PolicyEngineSettingsReady, so broadcast intents stop
        // arriving as what == 0 messages.
        SystemActionListener.getInstance().unregisterHandler(m_handler);

        m_Analytics.Stop();

        // Set before the listener is detached, so a late service-state callback already sees the
        // engine as stopped.
        m_bStopped = true;
        m_bDeviceSelected = false;
        m_bInternallConnection = false;
        m_nRoamingSimulationMode                              = -1;

        // LISTEN_NONE stops all telephony callbacks to the listener.
        UtilityFuncs.TMListen(m_service, mPhoneListener, PhoneStateListener.LISTEN_NONE);
        m_nListenEvents = PhoneStateListener.LISTEN_NONE;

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
        if(m_handler.hasMessages(SEND_EVENT))
        {
            m_handler.removeMessages(SEND_EVENT);
        }
        if(m_handler.hasMessages(CHECK_RXTX_NOTIFICATION))
        {
            m_handler.removeMessages(CHECK_RXTX_NOTIFICATION);
        }
        if(m_handler.hasMessages(CHECK_RXTX_POLLING))
        {
            m_handler.removeMessages(CHECK_RXTX_POLLING);
        }
        if (m_CheckWWANEnabledRunnableThread != null)
        {
            if (m_CheckWWANEnabledRunnableThread.isAlive())
            {
                // Sets the flag, then checks isAlive up to 30 times at 100 ms (about 3 s) before
                // an unbounded join. The run loop sleeps 5 s between checks, so the join can wait
                // for the rest of that sleep.
                m_CheckWWANEnabledRunnable.SetFinished();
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
            // Cleared so the next StartAction starts from a new thread object.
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
                        // Removes at most two leading characters when the name contains "-". For
                        // example, "--connect" becomes "connect" and "-gs" becomes "gs", and the
                        // result selects the handler.
                        if (sCommand.contains("-"))
                    {
                    sCommand = sCommand.substring(1);
                    if (sCommand.contains("-"))
                    {
                        sCommand = sCommand.substring(1);
                    }
                }
                        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Recieved Command: "+ sCommand);
                // getMethod finds only public methods, inherited ones included, with two ISEvent
                // parameters. An unknown name throws NoSuchMethodException, and the finally block
                // turns that into a delayed service restart.
                Method myCommandHandler = this.getClass().getMethod("OnCommand_" + sCommand, ISEvent.class, ISEvent.class);
                if(myCommandHandler != null)
                {
                    // The error is preset to success, so handlers only set it on failure.
                    // SetCommand after the call replaces any command name a handler set with the
                    // stripped name.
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
                        // The exception is wrapped by reflection. The handler's own exception,
                        // when present, gives the toast text and the restart reason instead.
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
                        // Every caught failure, including an unknown command, shows a debug toast
                        // and schedules a qualified restart tagged "Exception." plus the
                        // exception's type and message. Other runtime exceptions are not caught
                        // here and leave the method.
                        if (bHandleExceptionOccured)
                        {
                                m_service.ToastMessage(sExceptionMessage,MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
                                MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "QualifiedRestartServiceDelayed: -WWANEngine.ProcessCommand Executing QualifiedRestartServiceDelayed");
                                QualifiedRestartServiceDelayed(true, "Exception." + sExceptionType);
                        }
                }
                // The command is finalized here in every case where no exception escapes. The
                // caller keeps only the returned response.
                command.finalize();
                return response;
        }

    
    @Override
    public void HandleMessage(Message msg)
    {
        // The base class handles every message first. This switch then adds the mobile-specific
        // handling, so a code handled in both places runs both parts.
        super.HandleMessage(msg);
        Boolean bMobileConnected = false;
        Boolean bMobileMMSConnected = false;
        Boolean bMobileHIPRIConnected = false;
        Boolean bWifiConnected = false;
        Intent intent;
        switch(msg.what)
        {
            // what == 0 carries an Intent in obj. OnCommand_getstatus posts one such message with
            // arg1 == 1 to force a state notification.
            case 0:
                intent = (Intent) msg.obj;
                if(m_Analytics != null && intent != null)
            	{
            		// Analytics gets its own copy of the intent in a fresh Message, so the
            		// original stays untouched for the checks below.
            		Intent newintent = new Intent(intent);
            		Message msgforanalytics = Message.obtain(null, 5);
            		msgforanalytics.obj = newintent;
            		m_Analytics.UpdateSALEvents(msgforanalytics);
            	}
	            if(intent.getAction().equals("com.dallenia.netwise.NOTIFY_CDMA_SPRINT_WIFI_CREDENTIALS_UPDATED"))
	            {
                    
	            	String sErrordec = "";
	            	String sTechType = "";
	            	int nErrorCode = 0;
	            	// Missing extras keep their defaults (error 0 and empty strings). The 99
	            	// fallback applies only if the extra vanished between hasExtra and the read.
	            	if (intent.hasExtra("errorcode"))
	            		nErrorCode = intent.getIntExtra("errorcode",99);
	            	
                    if (intent.hasExtra("errorstring"))
	            		sErrordec = intent.getStringExtra("errorstring");
                    
                    if (intent.hasExtra("connectedtechnology"))
                    	sTechType = intent.getStringExtra("connectedtechnology");
                    
                    MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,
                              new StringBuilder().append("[CDMA_Auth] Handling NOTIFY_CDMA_SPRINT_WIFI_CREDENTIALS_UPDATED Intent ErrorCode").append(":")
                              .append(nErrorCode).append(",").append("Errordec").append(":").append(sErrordec).append(",")
                              .append("TechType").append(":").append(sTechType).toString());
                    
                    CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                    // The comparison ignores case. Events for any other technology are not sent
                    // from here, and the log says the Wi-Fi side sends them.
                    if(sTechType.compareToIgnoreCase("MOBILE") == 0)
	                    { // Send only if Technology type is Mobile
	                          response.SetFromJava();
	                          response.SetModule("smwwan");
                              response.SetSourcingModule("smwwan");
                              response.SetOriginalModule("smwwan");
	                          response.SetCommand("cdmawifiprovisioningoperationnotify");
                              response.SetString("connectedtechnology",sTechType);
	                          response.SetError(nErrorCode);
	                          response.SetErrorString(sErrordec);

	                          MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "[CDMA_Auth] [SMEVENT] Executing SendEvent for command = "+response.GetCommand());
	                          SendEvent(response);
	                    } else {
                              MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "[CDMA_Auth] [SMEVENT] Skipping Executing SendEvent for command = "+response.GetCommand()+", Will be send via WIFI");
	                    } 
	            }
               
                // Every screen unlock becomes a "userpresent" event with isuserpresent true.
                if(intent.getAction().equals(Intent.ACTION_USER_PRESENT))
                {
                    CSEvent userpresent = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                    userpresent.SetFromJava();
                    userpresent.SetModule("smwwan");
                    userpresent.SetCommand("userpresent");
                    userpresent.SetBool("isuserpresent", true);
                    userpresent.SetError(0);
                    SendEvent(userpresent);
                    MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"Send  ACTION_USER_PRESENT response to  wwan engine;");
                    
                }
                // This if starts the else-if chain below, so the battery, background-data,
                // airplane, supplicant and analytics branches are tried only for intents that are
                // not connectivity changes.
                if(intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE"))
                {
                    NetworkInfo MobileNetworkInfo = null;
                    // Connectivity changes are ignored until DEVICE_SELECTED has run, because the
                    // adaptor has no device to report on before that.
                    if(m_bDeviceSelected == false)
                    {
                        MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Skipping UtilityFuncs.CONNECTIVITY_ACTION due to m_bDeviceSelected == false");
    
                    } 
                    else {
                                                       
                          NetworkInfo[] ni = UtilityFuncs.GetAllNetworkInfo(m_service);
                          
                          for(int n = 0; n < ni.length; n++)
                          {
                        	  // Null entries are logged and skipped. For TYPE_MOBILE the last
                        	  // non-null entry becomes MobileNetworkInfo.
                        	  if(ni[n] == null)
                        	  {
                        		   MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,new StringBuilder().append("HandleMessage() ni[").append(n).append("] is returning null").toString());
                        	  }
                        	  else
                        	  {
                                  NetworkInfo.State state;
	                              switch(ni[n].getType()) {
	                              case ConnectivityManager.TYPE_MOBILE:
	                                    state = ni[n].getState();                             
	                                    
	                                    MobileNetworkInfo = ni[n];
	                                    if(state == NetworkInfo.State.CONNECTED) bMobileConnected = true;
	                                    break;
	                              case ConnectivityManager.TYPE_WIFI:
	                                    state = ni[n].getState();                             
	                                    if(state == NetworkInfo.State.CONNECTED) bWifiConnected = true;
	                                    break;
	                              case ConnectivityManager.TYPE_MOBILE_MMS:
	                                    state = ni[n].getState();                             
	                                    if(state == NetworkInfo.State.CONNECTED) 
	                                    {
	                                          bMobileMMSConnected = true;
	                                    }
	                                    break;
	                              case ConnectivityManager.TYPE_MOBILE_HIPRI:
	                                    state = ni[n].getState();                             
	                                    if(state == NetworkInfo.State.CONNECTED) bMobileHIPRIConnected = true;
	                                    break;
	                              }
	                        }
	                      }
                          // No mobile flavour (default, MMS or HIPRI) is connected. In Passive
                          // mode with Wi-Fi up, the disconnect is confirmed by a status check 5 s
                          // later instead of now. No new check is queued while one is already
                          // pending.
                          if(!bMobileConnected && !bMobileMMSConnected && !bMobileHIPRIConnected)
                          {
	                          if(bWifiConnected && m_OperationMode.compareToIgnoreCase("Passive") == 0)
	                          {
                                  if(!m_handler.hasMessages(CHECK_DISCONNECTED_STATUS))
                                  {
                                      MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Posting  CHECK_DISCONNECTED_STATUS(5000)from intent.getAction().equals(UtilityFuncs.CONNECTIVITY_ACTION) handling and bWifiConnected is true");
	                                  m_handler.sendEmptyMessageDelayed(CHECK_DISCONNECTED_STATUS, 5000L);
	                              }
	                          }
                          } 
                          else 
                          {
                              // Reached when any mobile flavour is connected.
                              WiFiEngine.updateWiFiCarrierProfilesPriority();
                          }
                          // Only the getstatus-triggered message sets arg1 to 1. Only that path
                          // reports the current mobile NetworkInfo through the overload that picks
                          // the interface-check mode.
                          if( (msg.arg1 == 1)&&(MobileNetworkInfo!=null) )
                         {
                        	   SendNetworkStateNotification(MobileNetworkInfo);
                         }
                    }
                }
                else if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
                {
                	m_BatteryStatus.UpdateBatteryStatus(intent);
                	
		            // The level is a fraction scaled to percent. For example, 0.456 gives
		            // round(45.6) = 46, and a negative level gives -1. The value is only checked
		            // for the log.
		            int batteryLevel = (int) (m_BatteryStatus.GetBatteryLevel() >= 0 ? Math.round(m_BatteryStatus.GetBatteryLevel() * 100.0) : -1);
		            
		            // Handle unlikely edge where we cannot calculate a valid battery level.
		            boolean bValidBatLevel = (0 <= batteryLevel && 100 >= batteryLevel);
		            if (false == bValidBatLevel)
		            {
		            	MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Invalid calculated battery level.");
		            }
		            
                }
                else if(intent.getAction().equals("android.net.conn.BACKGROUND_DATA_SETTING_CHANGED"))
                {
                    MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Handling ACTION_BACKGROUND_DATA_SETTING_CHANGED");
                }
                else if(intent.getAction().equals("android.intent.action.AIRPLANE_MODE"))
                {
                    MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Handling ACTION_AIRPLANE_MODE_CHANGED");
                }
                else if(intent.getAction().equals("android.net.wifi.supplicant.STATE_CHANGE"))
                {
                    MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Handling SUPPLICANT_STATE_CHANGED_ACTION");
                    // The new supplicant state is read only for the log.
                    SupplicantState currentSupplicantState = (SupplicantState) intent.getParcelableExtra("newState");
                    if(currentSupplicantState != null ) 
                    {
                    	MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"EXTRA_NEW_STATE = "+currentSupplicantState.toString());
                    	
                    }
                }
                else if(intent.getAction().equals("com.dallenia.netwise.REQUEST_ONDEMAND_UPDATE_ANALYTICS_USAGE_DATA"))
                {
                    
                    boolean bUpdateAnalyticsDataUsage = false;
                    
                    // The event goes out only when the WWAN flag extra is present and true.
                    if (intent.hasExtra("com.dallenia.netwise.extra.WWAN_DATA_USAGE_REQUESTED"))
                    	bUpdateAnalyticsDataUsage = intent.getBooleanExtra("com.dallenia.netwise.extra.WWAN_DATA_USAGE_REQUESTED",false);
                   
                    if(bUpdateAnalyticsDataUsage)
                    {
                    	 CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                         response.SetFromJava();
                         response.SetModule("smwwan");
                         response.SetSourcingModule("smwwan");
                         response.SetOriginalModule("smwwan");
                         response.SetCommand("requestondemandupdateanalyticsusagedata");
                         response.SetError(0);

                         MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "[SMEVENT] Executing SendEvent for command = "+response.GetCommand());
                         SendEvent(response);
                    }
                }
                
                break; 
            // Logged only, because connection notifications come from SendNetworkStateNotification
            // instead.
            case SEND_CONNECTION_NOTIFIACTION:
                MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Handling SEND_CONNECTION_NOTIFIACTION");
                break;
            case SEND_DEVICE_DETECTED_NOTIFICATION:
                MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Handling SEND_DEVICE_DETECTED_NOTIFICATION");
                // CardDetected waits for a service state. It also waits for a signal reading
                // unless the radio is out of service, where no reading would arrive. Each wait
                // retries every 3 s, with no limit.
                if(m_serviceState==null)
                {
                    
                    MNDLog.w("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Delayed sending device detected notification due to missing service state data");
                    m_handler.sendEmptyMessageDelayed(SEND_DEVICE_DETECTED_NOTIFICATION, 3000);
                                        
                }
                else if ((m_signalStrength==null)&&(m_serviceState==null||(m_serviceState!=null&&m_serviceState.getState()!=ServiceState.STATE_OUT_OF_SERVICE)))
                {
                    
                    MNDLog.w("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Delayed sending device detected notification due to missing signal level data");
                    m_handler.sendEmptyMessageDelayed(SEND_DEVICE_DETECTED_NOTIFICATION, 3000);
                    
                }
                else
                {   
                    CSEvent notification = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                    notification.SetFromJava();
                    notification.SetModule("smwwan");
                    notification.SetCommand("CardDetected");
                    notification.SetError(0);
                    SendEvent(notification);
                }

                break;
        case DEVICE_SELECTED:
        	// DEVICE_SELECTED can be posted by selectdevice, the polling thread and the listener.
        	// The flag makes the device-info sequence run once per selection.
        	if(m_bDeviceSelected == true)
        	{
        	    MNDLog.w("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Ignoring Handling DEVICE_SELECTED as m_bDeviceSelected == true");
        	}
        	else
            {
        	    MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Handling DEVICE_SELECTED");
	            m_bDeviceSelected = true;
	            String imsi = "";
	            String mcc = "";
	            String mnc = "";
	            UtilityFuncs miscutility = UtilityFuncs.getInstance(m_context);
	            CSEvent notification = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
	            notification.SetFromJava();
	            notification.SetModule("smwwan");
	            notification.SetCommand("PowerChange");
	            // PowerLevel 2 is the same value getpowerlevel reports for a device that is not
	            // disabled.
	            notification.SetInt("PowerLevel", 2);
	            notification.SetError(0);
	            SendEvent(notification); 
                // The IMSI needs READ_PHONE_STATE and is otherwise sent as "".
                if(miscutility.isPermissionGranted("android.permission.READ_PHONE_STATE"))
                {
	                imsi = UtilityFuncs.ReadPhoneState(m_service, "getSubscriberId");
                }
	            String networkOperator = UtilityFuncs.ReadPhoneState(m_service,"getSimOperator");
      
	            MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, new StringBuilder().append("networkOperator value from Android = ").append(networkOperator).toString());
	            // The SIM operator string is split after its third character into MCC and MNC. For
	            // example, "12345" gives MCC "123" and MNC "45". Four characters or more are
	            // needed, so shorter strings leave both empty.
	            if (networkOperator != null && networkOperator.length() > 3)
	            {
		    		mcc = networkOperator.substring(0, 3);
		    		mnc = networkOperator.substring(3);
		    		
		    		if(m_Analytics != null)
		    		{
			    		// The MCC/MNC-received state is passed to analytics only while its WWAN
			    		// engine is not yet initialized.
			    		if (m_Analytics.IsWWANEngineInitialized() != true) 
			    		{
			    			MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"WWANAnalytics_Tracking:HandleMessage:DEVICE_SELECTED. Executing m_Analytics.UpdateEngineRunningState ");
			    			m_Analytics.UpdateEngineRunningState(AnalyticsStatesTranslator.EngineState.MCCMNCRCVD.ordinal());
			    		} 
			    		else 
			    		{ 
			    			MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"WWANAnalytics_Tracking:HandleMessage:DEVICE_SELECTED. Skipping m_Analytics.UpdateEngineRunningState ");
			    		}
		    		}
		    		else
		    		{
		    			MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"WWANAnalytics_Tracking:HandleMessage:DEVICE_SELECTED. Skipping  m_Analytics.UpdateEngineRunningState ");
		    		}
	            }
	            // For one product name on CDMA phones, the IMSI is rebuilt from the ICCID. The
	            // nine characters ending one before the last are appended to a fixed prefix; a
	            // 20-character ICCID gives characters 10 to 18.
	            if ((Build.PRODUCT.toLowerCase().equals("zte_quantum")) && (UtilityFuncs.GetPhoneState(m_context, "getPhoneType") == TelephonyManager.PHONE_TYPE_CDMA)){
	            	String ICCID = UtilityFuncs.ReadPhoneState(m_context, "getSimSerialNumber");
					// Build the IMSI from the subscriber digits of the ICCID
	            	if (ICCID != null && ICCID.length() > 10)
	            	{
						String MSIN = ICCID.substring(ICCID.length()-10,ICCID.length()-1);
						imsi = "310120" + MSIN;
	            	}
		        }
	            MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, new StringBuilder().append("IMSI value from Android = ").append(imsi).toString());
	            MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, new StringBuilder().append("MCC value from Android = ").append(mcc).toString());
	            MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, new StringBuilder().append("MNC value from Android = ").append(mnc).toString());
	             
	            
	            notification = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
	            notification.SetFromJava();
	            notification.SetModule("smwwan");
	            notification.SetCommand("DeviceInfoReady");
	            // Null values become "" before they go into the event.
	            if(imsi == null)
	                imsi = "";
	            notification.SetString("Imsi", imsi);
	            if(mcc == null)
	                mcc = "";
	            notification.SetString("MCC", mcc);
	            if(mnc == null)
	                mnc = "";
	            notification.SetString("MNC", mnc);
	            notification.SetError(0);
	            SendEvent(notification);                           
	           
	            CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
	            response.SetFromJava();
	            response.SetModule("smwwan");
	            response.SetCommand("SetRoaming");
	            // roamingstate only feeds the log line. The event itself takes the simulation mode
	            // when one is set, and otherwise the real roaming flag.
	            int roamingstate=0;
	            if(m_nRoamingSimulationMode != -1)
	            {
	            	if(m_nRoamingSimulationMode == 1)
	            	{
	            		roamingstate =1;
	            	}
	                response.SetBool("Roaming", m_nRoamingSimulationMode == 1);
	                MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"RSSI_Profile_tracking: 'Roaming' set for simulation is "+ response.GetBool("Roaming"));
	            } else {
	                if(IsRoaming())
	                {
	                	roamingstate = 1;
	                	response.SetBool("Roaming", true);
	                } else {
	                	roamingstate = 0;
	                	response.SetBool("Roaming", false);
	                }
	            }
	            response.SetError(0);
	            MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,new StringBuilder().append("RSSI_Profile_tracking:- DEVICE_SELECTED:- Sending 'Roaming' state  = ").append(roamingstate).toString());
	            SendEvent(response);
	            // getState() 1 is STATE_OUT_OF_SERVICE and 0 is STATE_IN_SERVICE. Emergency-only
	            // and power-off send neither notification.
	            if ( (m_serviceState != null) && (m_serviceState.getState() == 1) )
                {   
                    CSEvent notificationlocation = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                    notificationlocation.SetFromJava();
                    notificationlocation.SetModule("smwwan");
                    notificationlocation.SetCommand("NoService");
                    notificationlocation.SetError(0);
                    SendEvent(notificationlocation);
                
                    MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2","Posting 'NoService' com.dallenia.netwise.WWAN_NO_SERVICE intent");
                    Intent intent2 = new Intent();
                    intent2.setAction("com.dallenia.netwise.WWAN_NO_SERVICE");
                    UtilityFuncs.SendBroadcast(m_service, intent2);
                }
	            if ( (m_serviceState != null) && (m_serviceState.getState() == 0) )
	            {   
                    // Replays the last signal reading through the listener, so the adaptor gets an
                    // RSSI event right after selection, before NetworkAvailable.
                    if(mPhoneListener!=null && m_signalStrength!=null)
                    {
                    	mPhoneListener.onSignalStrengthsChanged(m_signalStrength);
                    }   
                    CSEvent notificationlocation = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                    notificationlocation.SetFromJava();
                    notificationlocation.SetModule("smwwan");
                    notificationlocation.SetCommand("NetworkAvailable");
                    notificationlocation.SetError(0);
                    SendEvent(notificationlocation);
                
                    MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2","Posting 'Service' com.dallenia.netwise.WWAN_SERVICE_READY intent");
                    Intent intent2 = new Intent();
                    intent2.setAction("com.dallenia.netwise.WWAN_SERVICE_READY");
                    UtilityFuncs.SendBroadcast(m_service, intent2);
				
                }  
            }
            break;
        case SEND_NETWORK_INFO:
            MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Handling SEND_NETWORK_INFO");            
            // All four policy engines get the current service state, null included, whether or not
            // a device is selected. Only the adaptor events below depend on selection.
            if(m_radioPolicyEngine != null)
            {
            	m_radioPolicyEngine.UpdateServiceState(m_serviceState);
            }
            if(m_dataDownloadPolicyEngine != null)
            {
            	m_dataDownloadPolicyEngine.UpdateServiceState(m_serviceState);
            }
            if(m_datausagePolicyEngine != null)
            {
            	m_datausagePolicyEngine.UpdateServiceState(m_serviceState);
            } 
            if(m_ifrPolicyEngine != null)
            {
            	m_ifrPolicyEngine.UpdateServiceState(m_serviceState);
            } 
            // Repeats the roaming and service part of DEVICE_SELECTED but does not replay signal
            // strength. UpdateServiceState and the roaming simulation use this to refresh the
            // adaptor.
            if(m_bDeviceSelected == true)
        	{
                CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                response.SetFromJava();
                response.SetModule("smwwan");
                response.SetCommand("SetRoaming");
                
                if(m_nRoamingSimulationMode != -1)
                {
                    response.SetBool("Roaming", m_nRoamingSimulationMode == 1);
                    MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"RSSI_Profile_tracking: 'Roaming' set for simulation is "+ response.GetBool("Roaming"));
                } else {
                    if(IsRoaming())
                    {
                        response.SetBool("Roaming", true);
                    } else {
                        response.SetBool("Roaming", false);
                    }
                }
                response.SetError(0);
                // The logged value comes from IsRoaming, which also honours the simulation mode,
                // so it matches the value sent.
                MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"RSSI_Profile_tracking:- SEND_NETWORK_INFO:- Sending 'Roaming' state  = "+ IsRoaming());
                SendEvent(response);
                if ( (m_serviceState != null) && (m_serviceState.getState() == 1) )
                {   
                    CSEvent notificationlocation = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                    notificationlocation.SetFromJava();
                    notificationlocation.SetModule("smwwan");
                    notificationlocation.SetCommand("NoService");
                    notificationlocation.SetError(0);
                    SendEvent(notificationlocation);
                
                    MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2","Posting 'NoService' com.dallenia.netwise.WWAN_NO_SERVICE intent");
                    Intent intent2 = new Intent();
                    intent2.setAction("com.dallenia.netwise.WWAN_NO_SERVICE");
                    UtilityFuncs.SendBroadcast(m_service, intent2);
                }
                if ( (m_serviceState != null) && (m_serviceState.getState() == 0) )
                {   
                   
                    CSEvent notificationlocation = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                    notificationlocation.SetFromJava();
                    notificationlocation.SetModule("smwwan");
                    notificationlocation.SetCommand("NetworkAvailable");
                    notificationlocation.SetError(0);
                    SendEvent(notificationlocation);
                
                    MNDLog.i("MNDLOG_JAVA_LOCATION_MOBILITY_V2","Posting 'Service' com.dallenia.netwise.WWAN_SERVICE_READY intent");
                    Intent intent2 = new Intent();
                    intent2.setAction("com.dallenia.netwise.WWAN_SERVICE_READY");
                    UtilityFuncs.SendBroadcast(m_service, intent2);
                
                }  
           
             } else {
                 MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"Skipping: SEND_NETWORK_INFO as m_bDeviceSelected is "+ m_bDeviceSelected);
             }
             break;
        case CHECK_CONNECTED_STATUS:
        	synchronized(m_ConnectLock)
            {
                String ifstatus = "";
                Boolean bDown = false;
                MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Handling  CHECK_CONNECTED_STATUS;");
                // The interface counts as down when its status contains " DOWN ", when the radio
                // is out of service or powered off, or when no local IP address exists.
                ifstatus = GetInterfaceStatus(m_InterfaceName);
                int nSimState = -1;
                if(m_serviceState != null) nSimState = m_serviceState.getState();
                if(nSimState == ServiceState.STATE_OUT_OF_SERVICE || nSimState == ServiceState.STATE_POWER_OFF)
                {
                    ifstatus = " DOWN ";
                }
                
                if(ifstatus != null)
                {
                       if(ifstatus.contains(" DOWN ")) bDown = true;
                }
                
                if(bDown || getLocalIpAddress().length() == 0)
                {
          
                    MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, new StringBuilder().append("case ConnectivityEngine.CHECK_CONNECTED_STATUS: :- interfaceDown = ").append(bDown).append(" getLocalIpAddress().length() = ").append(getLocalIpAddress().length()).toString());
                    // Each failed check uses one retry, and checks are 3 s apart. With 10 retries
                    // the tenth failed check, about 27 s after the first, reports DISCONNECTED
                    // with error 1 "ConnectFailed".
                    m_nStatusRetries--;
                       if(m_nStatusRetries > 0)
                       {
                          MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Posting  CHECK_CONNECTED_STATUS(3000) as ifstatus == DOWN");
                           m_handler.sendEmptyMessageDelayed(CHECK_CONNECTED_STATUS, 3000L);
                       } 
                       else 
                       {
                          MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Connect Failed?");
                          SendNetworkStateNotification(NetworkInfo.DetailedState.DISCONNECTED, 1, "ConnectFailed", true);
                       }
                }
                else 
                {  
                    // A link that is still in CONNECTING is not reported yet. Otherwise CONNECTED
                    // is sent. If the stored info disagrees with CONNECTED, the connection was
                    // made outside this engine, and the stored info is dropped.
                    if(m_NetworkInfo == null || (m_NetworkInfo != null && m_NetworkInfo.getState() !=  NetworkInfo.State.CONNECTING) )
                    {
                    	MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,new StringBuilder().append("case ConnectivityEngine.CHECK_CONNECTED_STATUS: :- Sending CONNECTED").toString());
                    	SendNetworkStateNotification(NetworkInfo.DetailedState.CONNECTED, 0, "", true);
                    	if(m_NetworkInfo != null && m_NetworkInfo.getDetailedState() != NetworkInfo.DetailedState.CONNECTED)
                    	{
                    		MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Forced Connection Detected");
                    		m_NetworkInfo =null;
                    	}
                    }
                }
          
            }
            break;
        case CHECK_DISCONNECTED_STATUS:
            synchronized(m_DisconnectLock)
            {
                MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Handling  CHECK_DISCONNECTED_STATUS;");
                String ifstatus = "";          
                // Passive mode trusts the framework's mobile NetworkInfo, where CONNECTED or
                // CONNECTING means up and a missing entry means down. Active mode asks the
                // interface itself.
                if(IsPassiveMode() == true)
                {  
                    NetworkInfo ni = UtilityFuncs.GetNetworkInfo(m_service, ConnectivityManager.TYPE_MOBILE);
                    if(ni != null)
                    {
                        if(ni.getState() == NetworkInfo.State.CONNECTED || ni.getState() == NetworkInfo.State.CONNECTING)
                            ifstatus = " UP ";
                        else
                            ifstatus = " DOWN ";
                    } else {
                  
                        ifstatus = " DOWN ";
                    }
                } else {
                	ifstatus = GetInterfaceStatus(m_InterfaceName);
                }
                
                int nSimState = -1;
                if(m_serviceState != null) nSimState = m_serviceState.getState();
                if(nSimState == ServiceState.STATE_OUT_OF_SERVICE || nSimState == ServiceState.STATE_POWER_OFF)
                {
                    ifstatus = " DOWN ";
                }
                
                // A down link confirms the disconnect. In Active mode an up interface is also
                // reported as disconnected, as a missing route.
                if(ifstatus != null && ifstatus.contains(" DOWN "))
                {
                    MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Disconnected and  IP is now  reporting as null");
                    SendNetworkStateNotification(NetworkInfo.DetailedState.DISCONNECTED, 0, "", true);
                } else {
                		if(IsPassiveMode() == false)
                		{
                			MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Disconnected due to no Route for interface");
                			SendNetworkStateNotification(NetworkInfo.DetailedState.DISCONNECTED, 0, "", true);
                		}
                		else
                		{
                           MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Disconnected but adapter interface is still up");
                        
                            // Passive mode keeps polling every 2 s while retries last. After a
                            // disconnect command (10 retries, first check at 10 s), the tenth
                            // check at about 28 s gives up. It then reports CONNECTED with error 1
                            // "DisconnectFailed", unless the link is still connecting.
                            m_nStatusRetries--;
                            if(m_nStatusRetries > 0)
                            {
                               MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Posting  CHECK_DISCONNECTED_STATUS(2000) from case ConnectivityEngine.CHECK_DISCONNECTED_STATUS handler");
                               m_handler.sendEmptyMessageDelayed(CHECK_DISCONNECTED_STATUS, 2000L);

                            } else {
                                if(m_NetworkInfo == null || (m_NetworkInfo != null && m_NetworkInfo.getState() !=  NetworkInfo.State.CONNECTING) )
                                {
                                   MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Disconnect Failed?. Keeping the status as CONNECTED");
                                   SendNetworkStateNotification(NetworkInfo.DetailedState.CONNECTED, 1, "DisconnectFailed", true);
                                }
                            }
                		}
                } 
            }
            break;
        case ROAMING_STATE_CHANGE_DETECTED:
        	MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"WIFIPromotionduringRoaming_tracking:- Handling ROAMING_STATE_CHANGE_DETECTED");
        	if(m_ifrPolicyEngine != null)
        	{	
	        	// The IFR engine is told only about simulated roaming here. Real roaming reaches
	        	// it through its own service-state updates.
	        	if(m_nRoamingSimulationMode != -1)
	        	{            
	        		m_ifrPolicyEngine.UpdateRoamingState(m_nRoamingSimulationMode);
	        	}
        	}
        	else
        	{
        		MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"WWANAnalytics_Tracking:- Skipping  Handling ROAMING_STATE_CHANGE_DETECTED as m_ifrPolicyEngine  is null ");
        	}
        	if(m_policySettingsEngine != null && m_policySettingsEngine.wifiPromotionData != null)
        	{
        		// When roaming with alternate settings enabled, the roaming reminder settings are
        		// applied. When not roaming, any backed-up settings are restored. Without loaded
        		// policy data the check repeats every 5 s.
        		if(m_policySettingsEngine.wifiPromotionData.bWifiPromotionEnabled)
        		{
		        	if(IsRoaming()) {
		        		if( m_policySettingsEngine.wifiPromotionData.m_WIFIPromotionRoamingData.m_benableAlternateRoamingSettings ) {
		        			ApplyWIFIPromotionSettingsForRoaming();
		        		}
		        		else {
		        			MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"WIFIPromotionduringRoaming_tracking:- AlternateRoamingSettings DISABLED");
		        		}
		        	}
		        	else
		        	{
		        		RestoreWiFiPromotionSharedPreferenceData();
		        	}
        		}
        		else
        		{
		       		 MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"WIFIPromotionduringRoaming_tracking:- Skipping  Handling ROAMING_STATE_CHANGE_DETECTED as m_policySettingsEngine.wifiPromotionData.bWifiPromotionEnabled is false");	
        		}
        	}
        	else
        	{
        		MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"WIFIPromotionduringRoaming_tracking:- Skipping  Handling ROAMING_STATE_CHANGE_DETECTED as m_policySettingsEngine || m_policySettingsEngine.wifiPromotionData is null ");
        		 MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,"WIFIPromotionduringRoaming_tracking:- Posting ROAMING_STATE_CHANGE_DETECTED Delayed by 5000ms");
        		 m_handler.sendEmptyMessageDelayed(ROAMING_STATE_CHANGE_DETECTED, 5000L);
        	}
        	break;
        case CELL_LOCATION_CHANGED:
        {
            MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "HandleMessage: CELL_LOCATION_CHANGED");
            Bundle bundle = msg.getData();
            // The broadcast gets its own copy of the bundle, and it is sent even when the check
            // below skips the adaptor event.
            BroadcastCellLocationChanged((Bundle) bundle.clone());
            int nCellID = bundle.getInt("CellId", -1);
            int lastCellId = bundle.getInt("lastCellId", -1);
            int nSID = bundle.getInt("SID", -1);
            int lastSID = bundle.getInt("lastSID", -1);
            int nNID = bundle.getInt("NID", -1);
            int lastNID = bundle.getInt("lastNID", -1);
            String sBaseCellType = bundle.getString("baseCellType");
            int nNetworkType = bundle.getInt("NetworkType");
            boolean bWasFemtocell = false;
            boolean bIsFemtocell = false;
            // Femtocell classification only applies to non-LTE cells
            if(!sBaseCellType.contentEquals("LTE"))
            {
                bWasFemtocell = IsFemtoCell(lastNID);
                bIsFemtocell = IsFemtoCell(nNID);
            }
            MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "HandleMessage: CELL_LOCATION_CHANGED - Base Cell Type == " + sBaseCellType
                    + "; Curr Cell ID == " + Integer.toString(nCellID) + ", PreV Cell ID == " + Integer.toString(lastCellId)
                    + "; Curr SID == " + Integer.toString(nSID) + ", PreV SID == " + Integer.toString(lastSID)
                    + "; Curr NID == " + Integer.toString(nNID) + " (bIsFemtocell == " + bIsFemtocell
                    + "), PreV NID == " + Integer.toString(lastNID) + " (bWasFemtocell == " + bWasFemtocell + ")");
            if(bWasFemtocell != bIsFemtocell)
            {
                // CDMA phones (type 2) show "NID". Others show "OP", because for GSM the NID field
                // holds the numeric MCC+MNC.
                m_service.ToastMessage("WWAN " + (bIsFemtocell ? "attached to" : "detached from") + " femtocell (current "
                        + (GetMobileDataType(m_service) == 2 ? "NID" : "OP") + " " + nNID
                        + (!bIsFemtocell ? " not" : "") + " classified by policy)", 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
            }
            // Real listener messages always differ in at least one field. Simulated ones use -1
            // for the previous values, so they are always sent.
            if(nCellID == lastCellId && nSID == lastSID && nNID == lastNID)
            {
                MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "HandleMessage: CELL_LOCATION_CHANGED - Not sending ISEvent notification \"LocationUpdate\" to adaptor as none of (nCellID != lastCellId) || (nSID != lastSID) || (nNID != lastNID) is true...");
                break;
            }
            CSEvent notification = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
            notification.SetFromJava();
            notification.SetModule("smwwan");
            notification.SetCommand("LocationUpdate");
            notification.SetString("CellId", Integer.toString(nCellID));
            notification.SetString("lastCellId", Integer.toString(lastCellId));
            notification.SetString("SID", Integer.toString(nSID));
            notification.SetString("lastSID", Integer.toString(lastSID));
            notification.SetString("NID", Integer.toString(nNID));
            notification.SetString("lastNID", Integer.toString(lastNID));
            // Femtocell flags apply only to non-LTE cells, where NID (or MCC+MNC) is what the
            // classifier matches.
            if(!sBaseCellType.contentEquals("LTE"))
            {
                notification.SetBool("IsFemtocell", bIsFemtocell);
                notification.SetBool("WasFemtocell", bWasFemtocell);
            }
            notification.SetString("baseCellType", sBaseCellType);
            notification.SetInt("NetworkType", nNetworkType);
            notification.SetError(0);
            MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "HandleMessage: CELL_LOCATION_CHANGED - Sending ISEvent notification \"LocationUpdate\" to adaptor... ");
            SendEvent(notification);
            String sLogOutput = "";
            if(!sBaseCellType.contentEquals("LTE"))
            {
                // The log and toast show the engine's stored IDs, not the bundle's values. After a
                // simulated change they still show the last real cell.
                sLogOutput = " m_nSID = " + String.valueOf(m_nSID) + ", m_nNID    = " + String.valueOf(m_nNID)
                        + ", m_nCellID = " + String.valueOf(m_nCellID) + ", CellType  = " + sBaseCellType;
            }
            else if(sBaseCellType.compareToIgnoreCase("LTE") == 0)
            {
                sLogOutput = " m_nSID = " + String.valueOf(m_nSIDLTE) + ", m_nNID    = " + String.valueOf(m_nNIDLTE)
                        + ", m_nCellID = " + String.valueOf(m_nCellIDLTE) + ", CellType  = " + sBaseCellType;
            }
            MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: CELL_LOCATION_CHANGED-" + sLogOutput);
            m_service.ToastMessage("Cell Location Changed\n\n" + sLogOutput, 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
            break;
        }
        case SERVICE_STATE_CHANGED:
        {
            MNDLog.v("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "HandleMessage: SERVICE_STATE_CHANGED");
            Bundle bundle = msg.getData();
            int nNetworkType = bundle.getInt("NetworkType", -1);
            int lastNetworkType = bundle.getInt("lastNetworkType", -1);
            int nNetworkTypeFamily = bundle.getInt("NetworkTypeFamily", -1);
            int lastNetworkTypeFamily = bundle.getInt("lastNetworkTypeFamily", -1);
            int nSIMState = bundle.getInt("SIMState", -1);
            int lastSIMState = bundle.getInt("lastSIMState", -1);
            boolean bConnectionStatsStarted = bundle.getBoolean("bConnectionStatsStarted");
            MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "HandleMessage: SERVICE_STATE_CHANGED - Curr NetworkType == "
                    + hlpr_NetworkTypeString(nNetworkType) + " (" + Integer.toString(nNetworkType)
                    + "), PreV NetworkType == " + hlpr_NetworkTypeString(lastNetworkType) + " ("
                    + Integer.toString(lastNetworkType) + "); Curr NetworkTypeFamily == "
                    + hlpr_NetworkTypeFamilyString(nNetworkTypeFamily) + " ("
                    + Integer.toString(nNetworkTypeFamily) + "), PreV NetworkTypeFamily == "
                    + hlpr_NetworkTypeFamilyString(lastNetworkTypeFamily) + " ("
                    + Integer.toString(lastNetworkTypeFamily) + "); Curr SIMState == "
                    + Integer.toString(nSIMState) + ", PreV SIMState == " + Integer.toString(lastSIMState));
            // The toast, the event and the broadcast all depend on a change in network type, type
            // family or SIM state. The carrier-SIM check below runs either way.
            if(nNetworkType == lastNetworkType && nNetworkTypeFamily == lastNetworkTypeFamily && nSIMState == lastSIMState)
            {
                MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "HandleMessage: SERVICE_STATE_CHANGED - Not sending ISEvent notification \"ServiceStateUpdate\" to adaptor as none of (nNetworkType != lastNetworkType) || (nNetworkTypeFamily != lastNetworkTypeFamily) || (nSIMState != lastSIMState) is true...");
            }
            else
            {
                m_service.ToastMessage("WWAN Service State Changed to: " + hlpr_NetworkTypeString(nNetworkType)
                        + " (" + hlpr_NetworkTypeFamilyString(nNetworkTypeFamily) + ")", 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
                // Whether connection stats had started was captured when the listener posted the
                // message, not read now.
                if(bConnectionStatsStarted)
                {
                    CSEvent notification = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
                    notification.SetFromJava();
                    notification.SetModule("smwwan");
                    notification.SetCommand("ServiceStateUpdate");
                    notification.SetInt("NetworkType", nNetworkType);
                    notification.SetInt("lastNetworkType", lastNetworkType);
                    notification.SetInt("NetworkTypeFamily", nNetworkTypeFamily);
                    notification.SetInt("lastNetworkTypeFamily", lastNetworkTypeFamily);
                    notification.SetInt("SIMState", nSIMState);
                    notification.SetInt("lastSIMState", lastSIMState);
                    notification.SetError(0);
                    MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "HandleMessage: SERVICE_STATE_CHANGED - Sending ISEvent notification \"ServiceStateUpdate\" to adaptor... ");
                    SendEvent(notification);
                }
                else
                {
                    MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "HandleMessage: SERVICE_STATE_CHANGED - Not sending ISEvent notification \"ServiceStateUpdate\" to adaptor as m_bConnectionStatsStarted == false onServiceStateChanged!");
                }
                MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "HandleMessage:SERVICE_STATE_CHANGED -broadcasting com.dallenia.netwise.SERVICE_STATE_CHANGED intent for  locationmobilitymanager... ");
                Intent intent2 = new Intent();
                intent2.setAction("com.dallenia.netwise.SERVICE_STATE_CHANGED");
                intent2.putExtra("com.dallenia.netwise.extra.NETWORK_TYPE", nNetworkType);
                intent2.putExtra("com.dallenia.netwise.extra.PREV_NETWORK_TYPE", lastNetworkType);
                intent2.putExtra("com.dallenia.netwise.extra.NETWORK_TYPE_FAMILY", nNetworkTypeFamily);
                intent2.putExtra("com.dallenia.netwise.extra.PREV_NETWORK_TYPE_FAMILY", lastNetworkTypeFamily);
                // The roaming flag is read at handling time and honours the simulation mode.
                intent2.putExtra("com.dallenia.netwise.extra.IS_WWAN_ROAMING", IsRoaming() ? 1 : 0);
                UtilityFuncs.SendBroadcast(m_service, intent2);
            }
            if(m_policySettingsEngine != null && m_policySettingsEngine.ArePolicySettingsReady())
            {
                MNDLog.v("MNDLOG_JAVA_POLICYSETTINGS", "[CRICKET] WWANEngine(SERVICE_STATE_CHANGED) - SetCarrierSIMDetectedSharedPrefs");
                m_service.SetCarrierSIMDetectedSharedPrefs();
            }
            break;
        }
        case CHECK_MOBILE_DATA_STATE:
        	MobileDataState state;
        	// The radio manager is polled on every tick. Both policy engines get the state every 3
        	// s, changed or not, which is why the comparison only updates the cached value.
        	if (m_WWANDataManager.GetRadioState()) {
        		state = MobileDataState.ENABLED;
        	}
        	else {
        		state = MobileDataState.DISABLED;
        	}

	        MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc,new StringBuilder().append("HandleMessage: CHECK_MOBILE_DATA_STATE. state = ").append(state).toString());

        	// if there's been a change, update state
        	if (state != m_MobileDataState) {
        		// simplified logic - we are not checking valid state transitions
        		m_MobileDataState = state;
        	}
        	// pass the state on to the policy engines
        	m_datausagePolicyEngine.UpdateMobileDataState(state);
        	m_ifrPolicyEngine.UpdateMobileDataState(state);

        	// signal watchdog we are alive
        	if (m_service.isHeartbeatTicking()) {
        		// Records elapsedRealtime under "HeartbeatTime" in the multi-process preferences,
        		// so a watchdog in another process can read the last tick.
        		SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences",Context.MODE_MULTI_PROCESS);
        		SharedPreferences.Editor editor = prefs.edit();
        		long curTime = SystemClock.elapsedRealtime();
        		editor.putLong("HeartbeatTime", curTime);
        		editor.commit();
        	}
        	// The reposting is unconditional, so after createwaninterface this poll runs until its
        	// message is removed.
        	m_handler.sendEmptyMessageDelayed(CHECK_MOBILE_DATA_STATE, 3000L);

        	break;
        // Register for cell info updates when the cell info timer fires.
        case CELL_INFO_TIMER:
            MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "[NWD-3010] HandleMessage: CELL_INFO_TIMER");

            TelephonyManager tm = (TelephonyManager) m_service.getSystemService(Context.TELEPHONY_SERVICE);
            // Re-registers the listener with the saved mask plus LISTEN_CELL_INFO. The saved mask
            // itself does not change, so StopAction and later timers start from the original
            // events.
            if (null != tm && m_service.isCoarseLocationPermissionGranted() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "[NWD-3010] [CELL_INFO_TIMER] registering PhoneStateListener.LISTEN_CELL_INFO...");
                tm.listen(mPhoneListener, m_nListenEvents | PhoneStateListener.LISTEN_CELL_INFO);
            }
            
            break;
        }
        
    }

    @Override
    public void SendNetworkStateNotification(NetworkInfo networkinfo)
	{
        // Reported from this NetworkInfo's detailed state, with error 0 and an empty error string.
        NetworkInfo.DetailedState s = networkinfo.getDetailedState();

        // Skip the disconnected notification while a disconnected-status check is still pending
        if (s == NetworkInfo.DetailedState.DISCONNECTED && m_handler.hasMessages(ConnectivityEngine.CHECK_DISCONNECTED_STATUS))
        {
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Skipping Disconnected Notification due to pending CHECK_DISCONNECTED_STATUS");
            return;
        }
        
        Boolean bSkipInterfaceCheck = false;
        if (IsPassiveMode()) // For passive mode, skip GetInterfaceStatus and set DOWN status
        {
            bSkipInterfaceCheck = true;
        }
        else
        {
	        // Skip the interface checks unless WIFI is connected or connecting
	        NetworkInfo wifi_ni = UtilityFuncs.GetNetworkInfo(m_service, ConnectivityManager.TYPE_WIFI);
            // If no Wi-Fi NetworkInfo exists at all, the interface check is not skipped.
            if (wifi_ni != null)
            {
                if (wifi_ni.getState() != NetworkInfo.State.CONNECTED && wifi_ni.getState() != NetworkInfo.State.CONNECTING)
                    bSkipInterfaceCheck = true;
            }
        }
        SendNetworkStateNotification(s,0,"",bSkipInterfaceCheck);
		 
	}
	public synchronized void SendNetworkStateNotification(NetworkInfo.DetailedState s, int ulErrorCode, String pErrorString, boolean bSkipInterfaceCheck)
	{
		
		
		// Policy engines, the data-rate manager and analytics always get the coarse state first,
		// even when the method later returns without notifying the adaptor. AUTHENTICATING and
		// OBTAINING_IPADDR count as CONNECTING, and FAILED, IDLE and every unlisted state count as
		// DISCONNECTED.
		if ((s == NetworkInfo.DetailedState.AUTHENTICATING) || (s ==NetworkInfo.DetailedState.CONNECTING) || (s ==NetworkInfo.DetailedState.OBTAINING_IPADDR)) {
			m_dataDownloadPolicyEngine.UpdateNetworkState(NetworkInfo.State.CONNECTING, 0);	
			m_datausagePolicyEngine.UpdateNetworkState(NetworkInfo.State.CONNECTING, 0);
			m_ifrPolicyEngine.UpdateNetworkState(NetworkInfo.State.CONNECTING, 0);
			m_DataRateStateManager.UpdateNetworkState(NetworkInfo.State.CONNECTING, 0);
			if (m_Analytics != null)
				m_Analytics.UpdateNetworkState(NetworkInfo.State.CONNECTING, 0);


		} else if (s == NetworkInfo.DetailedState.CONNECTED) {
            m_dataDownloadPolicyEngine.UpdateNetworkState(NetworkInfo.State.CONNECTED, 0);
            m_datausagePolicyEngine.UpdateNetworkState(NetworkInfo.State.CONNECTED, 0);
            m_ifrPolicyEngine.UpdateNetworkState(NetworkInfo.State.CONNECTED, 0);
			m_DataRateStateManager.UpdateNetworkState(NetworkInfo.State.CONNECTED, 0);
			if (m_Analytics != null)
				m_Analytics.UpdateNetworkState(NetworkInfo.State.CONNECTED, 0);
			
			// On connection, attempt to upload pending analytics messages
			TitanEngine te = m_service.mnd_proxy.getTitanEngine();
			if (te != null)
			{
				MNDLog.i("MNDLOG_JAVA_MOBILE", "[NWD-2475] WWAN CONNECT: Attempt to upload analytics");
				te.UploadDataToServer();
			}
        }
		else if (s == NetworkInfo.DetailedState.DISCONNECTING) 
		{
			m_dataDownloadPolicyEngine.UpdateNetworkState(NetworkInfo.State.DISCONNECTING, 0);	
			m_datausagePolicyEngine.UpdateNetworkState(NetworkInfo.State.DISCONNECTING, 0);
			m_ifrPolicyEngine.UpdateNetworkState(NetworkInfo.State.DISCONNECTING, 0);
			m_DataRateStateManager.UpdateNetworkState(NetworkInfo.State.DISCONNECTING, 0);
			if (m_Analytics != null)
				m_Analytics.UpdateNetworkState(NetworkInfo.State.DISCONNECTING, 0);

		}
		else {
			m_dataDownloadPolicyEngine.UpdateNetworkState(NetworkInfo.State.DISCONNECTED, 0);	
			m_datausagePolicyEngine.UpdateNetworkState(NetworkInfo.State.DISCONNECTED, 0);
			m_ifrPolicyEngine.UpdateNetworkState(NetworkInfo.State.DISCONNECTED, 0);
			m_DataRateStateManager.UpdateNetworkState(NetworkInfo.State.DISCONNECTED, 0);
			if (m_Analytics != null)
				m_Analytics.UpdateNetworkState(NetworkInfo.State.DISCONNECTED, 0);
		}
		
		String command="unknown";

		
		// A missing setting reads as -1 and does not stop the notification. Only an explicit 0 for
		// mobile data or 1 for airplane mode does.
		int data_enabled = Settings.Secure.getInt(m_service.getApplicationContext().getContentResolver(),"mobile_data", -1);
		int airplane_mode_enabled = UtilityFuncs.getInstance(m_context).getSystemSettingValue("airplane_mode_on", -1);
		if((data_enabled == 0) || (airplane_mode_enabled == 1)) {
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Returning without action as data_enabled == 0 || airplane_mode_enabled == 1 is true");
			return;
		}
		if(m_bDeviceSelected== false) {
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Returning without action as !m_bDeviceSelected is true");
			return;
		}
		// The command starts as "unknown". Any state not matched below (for example SUSPENDED)
		// keeps it, and nothing is sent.
		CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
		response.SetFromJava();
		response.SetModule("smwwan");
		response.SetCommand(command);
		response.SetError(0);


		
		
		if (s == NetworkInfo.DetailedState.AUTHENTICATING)
		{	
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "NetworkInfo.DetailedState.AUTHENTICATING");
			command = "Connecting";
			response.SetCommand(command);
			// A connect check is queued 3 s later unless a connect or disconnect check is already
			// pending. This keeps at most one status poll running.
			if(m_handler.hasMessages(ConnectivityEngine.CHECK_CONNECTED_STATUS) == false &&
				m_handler.hasMessages(ConnectivityEngine.CHECK_DISCONNECTED_STATUS) == false) {
				MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Posting ConnectivityEngine.CHECK_CONNECTED_STATUS(3000) as state == NetworkInfo.DetailedState.AUTHENTICATING");
				m_handler.sendEmptyMessageDelayed(ConnectivityEngine.CHECK_CONNECTED_STATUS, 3000);				
			}
			
		}
		else if (s == NetworkInfo.DetailedState.CONNECTED)
		{
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "SendNetworkStateNotification(): NetworkInfo.DetailedState.CONNECTED");

			boolean bIsGsm = false;
			
			// Populate the network data first, then check for a pending disconnected-status check.
			String sOp = UtilityFuncs.ReadPhoneState(m_service, "getNetworkOperatorName");
			// Operator, network type, family and phone type are refreshed before any cell data,
			// because the Populate methods copy these fields into the event.
			m_sNetworkOperator = sOp;
	
			m_nNetworkType = UtilityFuncs.GetPhoneState(m_service, "getNetworkType");
			m_nNetworkTypeFamily = hlpr_NetworkTypeFamily(m_nNetworkType);
			m_PhoneType = UtilityFuncs.GetPhoneState(m_service, "getPhoneType");

			// Type 2 is CDMA. Any other type takes the GSM path, which also refreshes the SIM
			// state used by GetDisconnectedReason.
			if (GetMobileDataType(m_service) == 2){
				MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "SendNetworkStateNotification(): NetworkInfo.DetailedState.CONNECTED Executing PopulateCDMAataToEvent for CDMA Cell Tower");
				PopulateCDMADataToEvent(response);
			}
			else {
				MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "SendNetworkStateNotification(): NetworkInfo.DetailedState.CONNECTED Executing PopulateGSMDataToEvent for GSM Cell Tower");
				
				m_nSIMState = UtilityFuncs.GetPhoneState(m_context, "getSimState");

				PopulateGSMDataToEvent(response, true);
				bIsGsm = true;
			}
			// Get telephony values for LTE towers
			if(m_nNetworkType == TelephonyManager.NETWORK_TYPE_LTE) {
				MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "SendNetworkStateNotification(): NetworkInfo.DetailedState.CONNECTED Executing PopulateLTEDataToEvent for LTE Cell Tower");
				PopulateLTEDataToEvent(response);
           	} 

			boolean bIsFemtoOnConnected = false;
			// A negative NID (-1 unknown, -2 permission denied) never counts as a femtocell.
			if (m_nNID >= 0)
				bIsFemtoOnConnected = IsFemtoCell(m_nNID);
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "SendNetworkStateNotification(): NetworkInfo.DetailedState.CONNECTED - Cell ID == " + Integer.toString(m_nCellID) + 
					"; SID == " + Integer.toString(m_nSID) + "; NID == " + Integer.toString(m_nNID) + " (bIsFemtoOnConnected == " + bIsFemtoOnConnected + ")");
			
			if (bIsFemtoOnConnected)
			{
				m_service.ToastMessage("WWAN attached to femtocell (current " + (GetMobileDataType(m_service) == 2 ? "NID" : "OP") + 
						" " + m_nNID + " classified by policy) on CONNECTED", 0, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);					
			}
			response.SetBool("IsFemtocell", (m_nNID >= 0 ? bIsFemtoOnConnected : false));
			
			response.SetInt("NetworkType",m_nNetworkType);
			response.SetInt("NetworkTypeFamily", m_nNetworkTypeFamily);
			
			// A connection seen while a disconnect check is queued goes out as "Connected" with
			// the caller's error code and string. Its RSSI event is sent first, and the main event
			// follows at the end of the method.
			if (m_handler.hasMessages(ConnectivityEngine.CHECK_DISCONNECTED_STATUS)) // we received a WWAN CONNECTED during a disconnecting state
			{
                MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Warning - Received WWAN Connected state while disconnecting!");

                if (m_nStatusRetries > 0) {
                    command = "unknown";
                    response.SetCommand(command);
                }

                command = "Connected";
                response.SetCommand(command);
                SendUpdateRssiEvent(bIsGsm);
                response.SetError(ulErrorCode);
                response.SetErrorString(pErrorString);
			}
			else 
			{
               	
				// Only a connection this engine started counts as "Connected". Otherwise the
				// adaptor is told about an outside connection as "InhDisconnectDetected", with the
				// operator name and an RSSI event ahead of it.
				if (m_bInternallConnection) {
					command = "Connected";
					response.SetCommand(command);
				}
				else {
					MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "InhDisconnectDetected");
					command = "InhDisconnectDetected";
					response.SetCommand(command);
					String sCurOp = UtilityFuncs.ReadPhoneState(m_context, "getNetworkOperatorName");
					response.SetString("currentoperatorname", sCurOp);
					if(m_OperationMode.compareToIgnoreCase("Active") == 0) {
	                	m_service.ToastMessage("WWAN connection established externally", 0,MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
					}
					SendUpdateRssiEvent(bIsGsm);
				}
			}

			// The connect check has done its job once the link is reported as up, so it is
			// removed.
			if((command.compareToIgnoreCase("Connected") == 0)) {
				if(m_handler.hasMessages(ConnectivityEngine.CHECK_CONNECTED_STATUS)) {
					m_handler.removeMessages(ConnectivityEngine.CHECK_CONNECTED_STATUS);
					MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Removing  CHECK_CONNECTED_STATUS as state == NetworkInfo.DetailedState.CONNECTED");
				}
			}
	
		}
		else if (s == NetworkInfo.DetailedState.CONNECTING)
		{	
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "NetworkInfo.DetailedState.CONNECTING");
			command = "Connecting";
			response.SetCommand(command);
			if(m_handler.hasMessages(ConnectivityEngine.CHECK_CONNECTED_STATUS) == false &&
				m_handler.hasMessages(ConnectivityEngine.CHECK_DISCONNECTED_STATUS) == false) {
				MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Posting ConnectivityEngine.CHECK_CONNECTED_STATUS(3000) as state == NetworkInfo.DetailedState.CONNECTING");
				m_handler.sendEmptyMessageDelayed(ConnectivityEngine.CHECK_CONNECTED_STATUS, 3000);				
			}
		}
		else if(s == NetworkInfo.DetailedState.DISCONNECTED)
		{	 
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "NetworkInfo.DetailedState.DISCONNECTED");
			Boolean bNetIfUp = false;
			String ifStatus = null;
			// With the check skipped (Passive mode, or Wi-Fi idle), the link is taken as down at
			// once. The service state can also force down.
			if (!bSkipInterfaceCheck)
			{
				MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NetworkInfo.DetailedState.DISCONNECTED] Executing GetInterfaceStatus");
				ifStatus = GetInterfaceStatus(m_InterfaceName);
			}
			else
			{
				ifStatus = " DOWN ";
				bNetIfUp = false;				
			}

		    // Treat a powered-off or out-of-service radio as interface down
		    int nServiceState = -1;
		    
		    if (m_serviceState != null)
		        nServiceState = m_serviceState.getState();
		    
		    if (nServiceState == ServiceState.STATE_POWER_OFF || nServiceState == ServiceState.STATE_OUT_OF_SERVICE)
            {
                bNetIfUp = false;
                ifStatus = " DOWN ";
            }
		    
			if (!bSkipInterfaceCheck)
				bNetIfUp = HasRoute(m_InterfaceName);
			else
				bNetIfUp = false;
			
			// A down link ends all status polling. Both pending checks are dropped and
			// "Disconnected" is sent with its reason and the caller's error fields.
			if((ifStatus != null) && (ifStatus.contains(" DOWN "))) {
				m_bInternallConnection = false;
			
				// Force removal of pending check status requests on disconnection notification
				if(m_handler.hasMessages(ConnectivityEngine.CHECK_DISCONNECTED_STATUS)) {
					MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Removing  CHECK_DISCONNECTED_STATUS as ((ifStatus != null && ifStatus.contains(' DOWN ')) || !HasRoute(m_InterfaceName)) is true");
					m_handler.removeMessages(ConnectivityEngine.CHECK_DISCONNECTED_STATUS);
				}
				// Remove any pending m_handler requests to check connection state, the disconnected state is handled
				// within this method, recurring checks not necessary from this point
				if(m_handler.hasMessages(ConnectivityEngine.CHECK_CONNECTED_STATUS)) {
					m_handler.removeMessages(ConnectivityEngine.CHECK_CONNECTED_STATUS);
					MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Removing  CHECK_CONNECTED_STATUS as (state == NetworkInfo.DetailedState.DISCONNECTED) and (ifStatus == " + ifStatus + " )");
				}
				command = "Disconnected";
				response.SetCommand(command);
				response.SetInt("disconnectedreason",GetDisconnectedReason());
				String sCurOp = UtilityFuncs.ReadPhoneState(m_context, "getNetworkOperatorName");
				response.SetString("currentoperatorname", sCurOp);
				response.SetError(ulErrorCode);
				response.SetErrorString(pErrorString);
			}
			else {
				// The interface is still up, so the report is left to CHECK_DISCONNECTED_STATUS.
				// The command stays "unknown", and nothing is sent now.
				m_NetworkInfo = null;
				
				// Interface still up: poll for the disconnected state unless a status check is already queued
				if(m_handler.hasMessages(ConnectivityEngine.CHECK_CONNECTED_STATUS) == true)
				{
					MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Skipping  Posting CHECK_DISCONNECTED_STATUS(2000) as CHECK_CONNECTED_STATUS is already added to queue");
				}
				else if(m_handler.hasMessages(ConnectivityEngine.CHECK_DISCONNECTED_STATUS) == false)
				{
					// This path grants 15 retries. At 2 s per check, Passive mode polls for about
					// 30 s before giving up.
					m_nStatusRetries = 15;
					MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Posting  CHECK_DISCONNECTED_STATUS(2000) as (state == NetworkInfo.DetailedState.DISCONNECTED) && ifStatus != ' DOWN ' . Setting m_nStatusRetries to 15");
					m_handler.sendEmptyMessageDelayed(ConnectivityEngine.CHECK_DISCONNECTED_STATUS, 2000);
				}
				else
				{
					MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Skipping  Posting CHECK_DISCONNECTED_STATUS(2000) as CHECK_DISCONNECTED_STATUS is already added to queue");
				}
			}
			if(m_handler.hasMessages(ConnectivityEngine.FORCE_THROUGHPUT_CHECK)) {
				MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[MNDPM][NetworkInfo.DetailedState.DISCONNECTED] Removing  FORCE_THROUGHPUT_CHECK as state == NetworkInfo.DetailedState.DISCONNECTED");
				m_handler.removeMessages(ConnectivityEngine.FORCE_THROUGHPUT_CHECK);
			}
			// Any speed test in progress is marked finished once the link is down.
			m_PerformanceItem.setPerformanceTestInProgress(false);			
		}
		else if(s == NetworkInfo.DetailedState.DISCONNECTING)
		{
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "NetworkInfo.DetailedState.DISCONNECTING");

            command = "Disconnecting";
            response.SetCommand(command);
            
            if(m_handler.hasMessages(ConnectivityEngine.FORCE_THROUGHPUT_CHECK)) {
				MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[MNDPM][NetworkInfo.DetailedState.DISCONNECTING] Removing  FORCE_THROUGHPUT_CHECK as state == NetworkInfo.DetailedState.DISCONNECTING");
				m_handler.removeMessages(ConnectivityEngine.FORCE_THROUGHPUT_CHECK);
			}
			m_PerformanceItem.setPerformanceTestInProgress(false);
		}
		else if(s == NetworkInfo.DetailedState.FAILED)
		{	
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "state == NetworkInfo.DetailedState.FAILED");	 	
			// FAILED and IDLE both go out as "Disconnected" with a computed reason. No interface
			// check and no caller error fields are used.
			command = "Disconnected";
			response.SetCommand(command);
			String sCurOp = UtilityFuncs.ReadPhoneState(m_context, "getNetworkOperatorName");
			response.SetString("currentoperatorname", sCurOp);
			response.SetInt("disconnectedreason",GetDisconnectedReason());
		}
		else if(s == NetworkInfo.DetailedState.IDLE)
		{
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "state == NetworkInfo.DetailedState.IDLE");

			command = "Disconnected";
			response.SetCommand(command);
			String sCurOp = UtilityFuncs.ReadPhoneState(m_context, "getNetworkOperatorName");
			response.SetString("currentoperatorname", sCurOp);
			response.SetInt("disconnectedreason",GetDisconnectedReason());
		}
		else if(s == NetworkInfo.DetailedState.OBTAINING_IPADDR)
		{
			// Reported as "Connecting", but unlike CONNECTING and AUTHENTICATING no connect check
			// is queued.
			command = "Connecting";
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "state == NetworkInfo.DetailedState.OBTAINING_IPADDR");
			response.SetCommand(command);

		}
		// Nothing is sent, and polling and throughput state are left as they were.
		if(response.GetCommand().contains("unknown")) {
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Not Sending Notification. response2.GetCommand().contains(unknown) is true");
		}
		
		else
		{
			// Any other state sent ends connection-status polling, queued throughput checks and
			// the active analytics check. A CONNECTED state starts polling.
			if (s != NetworkInfo.DetailedState.CONNECTED)
			{
				MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Executing StopConnectionStatusPolling();");
				StopConnectionStatusPolling(true);
	
				if(m_handler.hasMessages(ConnectivityEngine.FORCE_THROUGHPUT_CHECK)) {
					MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[MNDPM][NetworkInfo.DetailedState.DISCONNECTED] Removing  FORCE_THROUGHPUT_CHECK as state == NetworkInfo.DetailedState.DISCONNECTED");
					m_handler.removeMessages(ConnectivityEngine.FORCE_THROUGHPUT_CHECK); 
				}
				m_PerformanceItem.setPerformanceTestInProgress(false);
				
		        MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[MNDPM] Executing Remove_ACTIVE_ANALYTICS_CHECK(). m_bConnectionStatsStarted = " + m_bConnectionStatsStarted);
				Remove_ACTIVE_ANALYTICS_CHECK();
			}
			else
			{			
				if(m_handler.hasMessages(ConnectivityEngine.CHECK_CONNECTED_STATUS)) {
					MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Removing  CHECK_CONNECTED_STATUS as state == NetworkInfo.DetailedState.CONNECTED && hasMessages(ConnectivityEngine.CHECK_CONNECTED_STATUS) is true");
					m_handler.removeMessages(ConnectivityEngine.CHECK_CONNECTED_STATUS);
				}
				MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Executing StartConnectionStatusPolling();");
				StartConnectionStatusPolling();
			}
			
			// Disconnected events carry cell data read with bConnected false, so GSM reads the
			// location directly. The LTE fields are added when the last known network type was
			// LTE.
			if(response.GetCommand().contains("Disconnected")) {
				if (GetMobileDataType(m_service) == 2){
					PopulateCDMADataToEvent(response);
				}
				else {
					PopulateGSMDataToEvent(response, false);
				}
				if(m_nNetworkType == TelephonyManager.NETWORK_TYPE_LTE) {
					MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "SendNetworkStateNotification(): NetworkInfo.DetailedState.DISCONNECTED Executing PopulateLTEDataToEvent for LTE Cell Tower");
					PopulateLTEDataToEvent(response);
				} 
			}
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Executing SendEvent()");
			SendEvent(response);
		}	
	}
    // Towerinfo [end]

    private void PopulateWWANDataWhenLocationPermissionDenied() {
        MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-2175] Error location values when Location Permission Denied");
        // -2 tells the adaptor that location permission was denied, which is different from -1
        // (unknown). The LTE fields are left as they are.
        m_nSID = -2;
        m_nNID = -2;
        m_nCellID = -2;
    }
    /**
	 * This function extracts the GSM Data & stores it in the provided event's response structure
	 * @param response
	 * @param bConnected indicates Data Connectivity status
	 */
    // Towerinfo [start]
    private void PopulateGSMDataToEvent(CSEvent response, boolean bConnected) {
		// The GSM event fields hold the LAC in SID and MCC+MNC in NID. In both branches the
		// operator name is read live.
		final boolean accessCoarseLocPermission = UtilityFuncs.getInstance(m_context).isPermissionGranted(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        String sNetworkOperatorName = UtilityFuncs.ReadPhoneState(m_context,"getNetworkOperatorName");
        response.SetString("currentoperatorname", sNetworkOperatorName);

    	// If connected, just put info in event. If not connected, read the cell location and operator directly.
		if(bConnected) {
			if (accessCoarseLocPermission) {
				// When connected, the location goes through the listener, which updates the stored
				// IDs only when all three are at least 1 and something changed. The event then
				// carries the stored values, which may be older ones or -1.
				CellLocation cellLocation = UtilityFuncs.GetCellLocation(m_context);
				if (cellLocation instanceof GsmCellLocation) {
					final GsmCellLocation gsmcl = (GsmCellLocation) cellLocation;
					if (gsmcl != null) {
						if (mPhoneListener != null) {
							mPhoneListener.onCellLocationChanged(gsmcl);
						} else {
							MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "PopulateGSMDataToEvent(): NetworkInfo.DetailedState.CONNECTED - bypassing call to mPhoneListener.onCellLocationChanged(gsmcl) as mPhoneListener is null!");
						}
					} else {
						MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "PopulateGSMDataToEvent(): NetworkInfo.DetailedState.CONNECTED - bypassing call to mPhoneListener.onCellLocationChanged(gsmcl) as gsmcl is null!");
					}
				} else {
					MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "PopulateGSMDataToEvent(): NetworkInfo.DetailedState.CONNECTED - bypassing call to mPhoneListener.onCellLocationChanged(gsmcl) as cellLocation is unknown class-type!");
				}
			} else {
				PopulateWWANDataWhenLocationPermissionDenied();
			}

			m_sBaseCellType = "GSM";
			response.SetString("baseCellType", m_sBaseCellType);
			response.SetInt("NetworkType", m_nNetworkType);
        
			response.SetString("SID", Integer.toString(m_nSID));
			response.SetString("NID", Integer.toString(m_nNID));
			response.SetString("CellId", Integer.toString(m_nCellID));
        
		} else {
			// special case - the GSM cell data can still be available while disconnected,
			// so obtain it here for inclusion in the event.
			String sCellID = "-1";
			String sLAC = "-1";
			String sMCCMCN = "";
			if(accessCoarseLocPermission) {
				CellLocation cellLocation = UtilityFuncs.GetCellLocation(m_context);
	
				if ( cellLocation != null ){
					if (cellLocation instanceof GsmCellLocation) {
						final GsmCellLocation gsmcl = (GsmCellLocation) cellLocation;
						if(gsmcl != null) {
							sCellID = Integer.toString(gsmcl.getCid());
							sLAC = Integer.toString(gsmcl.getLac());	// for "GSM" use LAC
							MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "PopulateGSMDataToEvent: cid = " + sCellID + " ,lac = " + sLAC);
						} else {
							MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "PopulateGSMDataToEvent: GsmCellLocation is NULL");
						}
					} else {
	            	MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "PopulateGSMDataToEvent: cellLocation is unknown class-type!");
				}
			}
			}
	
			final String sNetworkOperator = UtilityFuncs.ReadPhoneState(m_context,"getNetworkOperator");
			if ((sNetworkOperator != null) && ( sNetworkOperator.length() > 3)) {
				String mcc = sNetworkOperator.substring(0, 3);
				String mnc = sNetworkOperator.substring(3);
				MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "PopulateGSMDataToEvent: NetworkOperator_Tracking:- mcc = "+ mcc +" ,mnc = " + mnc);
				// mcc + mnc rebuilds the original operator string. For example, "12345" stays
				// "12345". It is sent as text, while the listener stores it as a number.
				sMCCMCN = mcc+mnc; // for "GSM" use MCC & MNC 
				MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "PopulateGSMDataToEvent: NetworkOperator_Tracking:- mccmnc = "+ sMCCMCN);
	        } else {
	        	if(sNetworkOperator != null) {
	        		MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "PopulateGSMDataToEvent: NetworkOperator_Tracking:-  networkOperator is = "+ sNetworkOperator);
	        	}
	        	MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "PopulateGSMDataToEvent: NetworkOperator_Tracking:- networkOperator is NULL or < 4");
	    	}
			m_sBaseCellType = "GSM";
			response.SetString("baseCellType", m_sBaseCellType);
			response.SetInt("NetworkType", m_nNetworkType);
			response.SetString("SID", sLAC);
			response.SetString("NID", sMCCMCN);
			response.SetString("CellId", sCellID);
		}
	}
    // Towerinfo [end]
	
	/**
	 * This function extracts the CDMA Data & stores it in the provided event's response structure
	 * @param response
	 */
    // Towerinfo [start]
    private void PopulateCDMADataToEvent(CSEvent response) {
        // The CDMA fields come from the listener's stored values. The location is read explicitly
        // only while no cell ID is known (-1); after a permission-denied -2 no read happens here.
        m_sNetworkOperator = UtilityFuncs.ReadPhoneState(m_context,"getNetworkOperatorName");
        // If no cell ID is known yet, query the cell location explicitly.
        if( (mPhoneListener != null) && (m_nCellID == -1))
        {
        	if(m_service.isCoarseLocationPermissionGranted())
        	{
	            CellLocation location=UtilityFuncs.GetCellLocation(m_context);
	            // A null location is ignored by the listener, and the event then keeps the stored
	            // values.
	            mPhoneListener.onCellLocationChanged(location);  
        	}else {
				PopulateWWANDataWhenLocationPermissionDenied();
			}
        }

        m_sBaseCellType = "CDMA";
		response.SetString("baseCellType", m_sBaseCellType);
		response.SetInt("NetworkType", m_nNetworkType);

		response.SetString("SID", Integer.toString(m_nSID));
		response.SetString("NID", Integer.toString(m_nNID));
		response.SetString("CellId", Integer.toString(m_nCellID));
		response.SetString("currentoperatorname", m_sNetworkOperator);
    }
    // Towerinfo [end]



    // TowerInfo [start]
    private void PopulateLTEDataToEvent(CSEvent response) {
            if (response != null) {

				// The network type is read live here rather than from m_nNetworkType, so the
				// branch follows the current radio technology.
				int networktypefamily = hlpr_NetworkTypeFamily(UtilityFuncs.GetPhoneState(m_context, "getNetworkType"));

				// network type family 2 is LTE
				if (networktypefamily == 2) {
					MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "eCSFB_tracking:PopulateLTEDataToEvent: Executing mPhoneListener.onCellInfoChanged");
					if (this.mPhoneListener != null) {
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
							if(m_service.isCoarseLocationPermissionGranted())
							{
								// A null list makes the listener fetch cell info itself, and it
								// may start CELL_INFO_TIMER.
								mPhoneListener.onCellInfoChanged(UtilityFuncs.GetAllCellInfo(m_context));
							}
							else {
								PopulateWWANDataWhenLocationPermissionDenied();
							}
						}
					}
					response.SetString("SID", Integer.toString(m_nSIDLTE));
					response.SetString("NID", Integer.toString(m_nNIDLTE));
					response.SetString("CellId", Integer.toString(m_nCellIDLTE));
				} else {
					MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "eCSFB_tracking:PopulateLTEDataToEvent: Skipping  mPhoneListener.onCellInfoChanged as networktype is " + networktypefamily + " Not LTE (2) Type");
					// When not on LTE, the event falls back to the GSM/CDMA IDs but is still
					// labelled "LTE".
					response.SetString("SID", Integer.toString(m_nSID));
					response.SetString("NID", Integer.toString(m_nNID));
					response.SetString("CellId", Integer.toString(m_nCellID));
				}

            m_sBaseCellType = "LTE";
			response.SetString("baseCellType", m_sBaseCellType);
			response.SetInt("NetworkType", m_nNetworkType);
			response.SetString("currentoperatorname", UtilityFuncs.ReadPhoneState(m_context, "getNetworkOperatorName"));
            }
    }
    // TowerInfo [end]

    
    private void BroadcastCellLocationChanged(Bundle bundle) {
		int nCellID = bundle.getInt("CellId", -1);
		int lastCellId = bundle.getInt("lastCellId", -1);
		int nSID = bundle.getInt("SID", -1);
		int lastSID = bundle.getInt("lastSID", -1);
		int nNID = bundle.getInt("NID", -1);    
		int lastNID = bundle.getInt("lastNID", -1); 
		String sBaseCellType = bundle.getString("baseCellType");
		bundle.getInt("NetworkType");
		bundle.getBoolean("bConnectionStatsStarted");
		
		// Any known cell ID, simulated ones included, becomes the static value that
		// GetLastChangedCellTowerID returns.
		if(nCellID != -1) {
			m_nLastCellID = nCellID;
		}
		// LTE cells use the LTE action. Every other type, GSM included, uses the CDMA action. All
		// IDs go out as decimal strings.
		if(sBaseCellType.compareToIgnoreCase("LTE") == 0) {
			final Intent intent = new Intent();
			intent.setAction("com.dallenia.netwise.LTE_CELL_LOC_CHANGED");

			intent.putExtra("CellId", Integer.toString(nCellID));
			intent.putExtra("lastCellId", Integer.toString(lastCellId));
			intent.putExtra("SID", Integer.toString(nSID));
			intent.putExtra("lastSID", Integer.toString(lastSID));
			intent.putExtra("NID", Integer.toString(nNID));
			intent.putExtra("lastNID", Integer.toString(lastNID));
			MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "HandleMessage: [CELL_LOCATION_CHANGED][MNDLOG_JAVA_LOCATION_MOBILITY_V2][LTE] -broadcasting com.dallenia.netwise.LTE_CELL_LOC_CHANGED intent for  locationmobilitymanager... CellID:" +  nCellID + ",SID" + nSID + ",nNID" + nNID);
			UtilityFuncs.SendBroadcast(m_service, intent);
		} 
		else  {
			final Intent intent = new Intent();
			intent.setAction("com.dallenia.netwise.CDMA_CELL_LOC_CHANGED");

			intent.putExtra("CellId", Integer.toString(nCellID));
			intent.putExtra("lastCellId", Integer.toString(lastCellId));
			intent.putExtra("SID", Integer.toString(nSID));
			intent.putExtra("lastSID", Integer.toString(lastSID));
			intent.putExtra("NID", Integer.toString(nNID));
			intent.putExtra("lastNID", Integer.toString(lastNID));
			MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "HandleMessage: [CELL_LOCATION_CHANGED][MNDLOG_JAVA_LOCATION_MOBILITY_V2][CDMA] -broadcasting com.dallenia.netwise.CDMA_CELL_LOC_CHANGED intent for  locationmobilitymanager... CellID:" +  nCellID + ",SID" + nSID + ",nNID" + nNID);
			UtilityFuncs.SendBroadcast(m_service, intent);
		}			
    }
    
    /* (non-Javadoc)
     * @see com.dallenia.mnd.ConnectivityEngine#SendConnectionStatusNotification()
     */
    @Override
    public void SendConnectionStatusNotification() {
	
	// Nothing is sent while the device is unselected or disabled, and the byte baseline is then
	// not advanced either.
	if(m_bDeviceSelected && !m_bDeviceDisabled) {
			// Each report covers only the bytes since the last report. For example, a current RX
			// of 5000 against a baseline of 3000 reports 2000 and moves the baseline to 5000.
			long	rxBytes = m_lCurrentRXByteCount - m_lInitialRxTxDataRXByteCount;
			long	txBytes = m_lCurrentTXByteCount - m_lInitialRxTxDataTXByteCount;
			m_lInitialRxTxDataRXByteCount = m_lCurrentRXByteCount;
			m_lInitialRxTxDataTXByteCount = m_lCurrentTXByteCount;
	
	
			if(txBytes < 0)	{
				// Log if txBytes is getting negative values.
				MNDLog.i("MNDLOG_JAVA_MOBILE", "SendConnectionStatusNotification txBytes is negative");
			}
	
			if(rxBytes < 0)	{
				// Log if rxBytes is getting negative values.
				MNDLog.i("MNDLOG_JAVA_MOBILE", "SendConnectionStatusNotification rxBytes is negative");
			}
	
			MNDLog.v("MNDLOG_JAVA_MOBILE", "MND_ANALYTICS, SendConnectionStatusNotification(),ReportingIntervalRXBytes,rxBytes,"+rxBytes);			
			MNDLog.v("MNDLOG_JAVA_MOBILE", "MND_ANALYTICS, SendConnectionStatusNotification(),ReportingIntervalTXBytes,txBytes,"+txBytes);
	
			CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
			response.SetFromJava();
			response.SetModule("smwwan");
			response.SetCommand("ExUpdateRxTx");
			
			response.SetInt64("ExBytesReceived", rxBytes);
			response.SetInt64("ExBytesTransmitted", txBytes);
	
			// The battery fraction is scaled to a rounded percentage, with -1 when the level is
			// negative.
			response.SetInt64("BatteryLevel", (int) ((m_BatteryStatus.GetBatteryLevel() >= 0) ? Math.round(m_BatteryStatus.GetBatteryLevel() * 100) : -1));
	
			response.SetInt("BatteryState", m_BatteryStatus.GetBatteryState());
			response.SetString("currentoperatorname", UtilityFuncs.ReadPhoneState(m_context,"getNetworkOperatorName"));

	    	if( m_WWANSignalStrengthData != null )
	    	{   // Check if we have data
	    		if(m_WWANSignalStrengthData.hasNeighborCells())
	    		{   // Always send Neighbor Cells Data if it exists and is populated.
		    		response.SetString("NeighborCells", m_WWANSignalStrengthData.getNeighborCellsAsString()); 
	    			MNDLog.i(
		    			   "MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,
		    			   "[NWD-662] Neighbors: " + m_WWANSignalStrengthData.getNeighborCellsAsString()  );
	    		}
	    	}

            // Uplink and downlink samples are paired by index, so they are sent only when both
            // lists are the same length. The lists are not cleared here.
            if (m_DownlinkThroughputDataSet.size() != m_UplinkThroughputDataSet.size()) {
                MNDLog.i(
                    "MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,
                    "differing sizes in rxtx datasets detected! " + "m_UplinkThroughputDataSet.size()=" + m_UplinkThroughputDataSet.size() + ", " + "m_DownlinkThroughputDataSet.size()=" + m_DownlinkThroughputDataSet.size());
            } else {
                if (m_UplinkThroughputDataSet.size() > 0) {
                    response.SetListBegin();
                    for (int i = 0; i < m_UplinkThroughputDataSet.size(); i++) {
                        response.SetDouble("uplinkthroughputdatapoint", m_UplinkThroughputDataSet.get(i));
                        response.SetDouble("downlinkthroughputdatapoint", m_DownlinkThroughputDataSet.get(i));
                        response.NextItem();
                    }
                }
            }

			response.SetError(0);
			SendEvent(response);
		}   // Send only if the device is selected and not disabled
    }

	// TowerInfo [start]
	/**
	 * This function creates the LTE Latency Tracking
	 * @param command
	 * @param response
	 */
	public void OnCommand_createwaninterface(ISEvent command, ISEvent response) {
			
			// Reads the adaptor's configuration for this interface. Timer values are in seconds
			// and are multiplied by 1000 for the handler.
			sFemtocellClassifier = command.GetString("FemtocellClassifier");
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "OnCommand_createwaninterface: sFemtocellClassifier = " + sFemtocellClassifier);
			
			m_OperationMode = command.GetString("operation_mode");
	        m_nRxTxReportingTimer = command.GetInt("RxTxReportingTimer");
	        m_nRxTxPollingTimer = command.GetInt("RxTxPollingTimer");
	        m_nLatencyCalculationTimer = command.GetInt("latencySamplingFrequency");
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"OnCommand_createwaninterface:- m_nLatencyCalculationTimer = " + m_nLatencyCalculationTimer + " Seconds");
			// Intervals over 120 s are shortened by 60. For example, 300 becomes 240, while 120 or
			// less stays unchanged.
			if(m_nLatencyCalculationTimer > 120)
			{
				MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"OnCommand_createwaninterface:- adjusting "+m_nLatencyCalculationTimer+" Seconds to  "+(m_nLatencyCalculationTimer-60)+" Seconds");
				m_nLatencyCalculationTimer = m_nLatencyCalculationTimer-60;
			}else {
				
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"OnCommand_createwaninterface:- adjusting "+m_nLatencyCalculationTimer+" Seconds to  "+m_nLatencyCalculationTimer+" Seconds. <no Change>");	
			}
	        
	        m_sLatencyTestURL = command.GetString("endpointURL"); 
	        
	        m_sLatencyTestUrlAnalytics = command.GetString("endpointUrlAnalytics");
	        m_sLatencyTestUrlAnalyticsPort = command.GetString("endpointUrlAnalyticsPort");
	        m_sThroughputTestURLAnalytics = command.GetString("EndpointUrlAnalyticsThroughput");
	        
	        
	        // Conditionally log the URL's
			MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-732]: m_sLatencyTestURL (QoS Periodic Test URL ):  " + m_sLatencyTestURL);
			MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-732]: m_sLatencyTestUrlAnalytics (Optics URL - Latency):  " + m_sLatencyTestUrlAnalytics);
			MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-732]: m_sThroughputTestURLAnalytics (Optics URL - Throughput):  " + m_sThroughputTestURLAnalytics);
			
	      		    
	        if(m_nRxTxReportingTimer > 0)
	        	m_handler.sendEmptyMessageDelayed(CHECK_RXTX_NOTIFICATION, m_nRxTxReportingTimer * 1000); // RxTx reporting check

	        if(m_nRxTxPollingTimer > 0)
	        {
	        	MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "MND_ANALYTICS, PollRxTxBytes(), Posting CHECK_RXTX_POLLING from wwanengine derived class");
	            m_handler.sendEmptyMessageDelayed(CHECK_RXTX_POLLING, m_nRxTxPollingTimer * 1000); // RxTx polling check
	        }

	        // The mobile-data poll starts only in Passive or Active mode. Any other mode never
	        // runs CHECK_MOBILE_DATA_STATE.
	        if((m_OperationMode.compareToIgnoreCase("Passive") == 0) || (m_OperationMode.compareToIgnoreCase("Active") == 0) )
	        {
	        	m_handler.sendEmptyMessageDelayed(CHECK_MOBILE_DATA_STATE, 3000); // LTE cell location check
	        }   
	        
	        // Use policy engine's data if available, else default values.
	        int nMaxallowedRunTime = 20;
	        // The defaults, 20 s run time and 15000 ms read timeout, are used only when there is
	        // no policy settings engine.
	        int nThroughputReadTimeout = 15000;
        	if(m_policySettingsEngine != null) {
        		nMaxallowedRunTime = m_policySettingsEngine.MaxAllowedDwonLoadTimeForSpeedTestsInSeconds;
        		nThroughputReadTimeout = m_policySettingsEngine.nThroughputReadTimeout; 
        	}                
    		// The latency and throughput provider is created only when sampling is enabled and an
    		// analytics URL is present. StopAction stops it if it exists.
    		if(m_nLatencyCalculationTimer > 0 &&  
               (m_sLatencyTestUrlAnalytics!=null) &&
               (m_sLatencyTestUrlAnalytics.length()>0))
	        {
	        	m_LatencyQoSMetricProviderV2 = new com.dallenia.mnd.LatencyQoSMetricProviderV2(
	        			m_service,
                        m_context,
	        			EngineUtils(),
						m_sLatencyTestUrlAnalytics,						// latency url
						m_sLatencyTestUrlAnalyticsPort,	// port
						m_sThroughputTestURLAnalytics,					// throughput url
						NWDQoSMetricInfo.NWDQoSProviderOperationMode.SHARED,
						0, // latencyMaxDeviationMs
						0, // throughputMaxDeviationPercentage
						nMaxallowedRunTime,
						nThroughputReadTimeout,
                        m_service.mnd_proxy.m_QoSMetricEngine
	        	);
		
	        }
	        else
	        {
	        	MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[LatencyQoSMetricProviderV2] Skiping Creating LatencyQoSMetricProvider as m_nLatencyCalculationTimer = "+m_nLatencyCalculationTimer+" and m_sLatencyTestUrlAnalytics = \""+m_sLatencyTestUrlAnalytics+"\"");
			}

	}
	// TowerInfo [end]
	
	
	/**
	 * This function makes a call to OnCommand_detectdevice method.
	 * @param command event
	 * @param response event
	 */
	public void OnCommand_d(ISEvent command, ISEvent response)
	{
		OnCommand_detectdevice(command,response);
	}

	public void OnCommand_detectdevice(ISEvent command, ISEvent response)
	{
		// With no service the method returns early. The response keeps the success code that
		// ProcessCommand preset.
		if (m_service == null)
		{
			MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WWANEngine.OnCommand_detectdevice() m_service == null!!!");
			return;
		}

		m_PhoneType		= UtilityFuncs.GetPhoneState( m_service,  "getPhoneType" );
		m_nNetworkType		= UtilityFuncs.GetPhoneState( m_service,  "getNetworkType" );

		Boolean bSIMReady = true;
		// The SIM check applies only to GSM-type phones (type 1), where SIM states 0 to 4 mean no
		// usable card.
		if ( 1 == GetMobileDataType(m_service) )
		{
			m_SIMState = UtilityFuncs.GetPhoneState( m_service,  "getSimState" );
			// SIM states 0-4 (unknown, absent, PIN/PUK required, network locked) mean the SIM is not usable
			switch ( m_SIMState )
			{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
					bSIMReady = false;
					break;
				default:
					break;
			}
		}

		String sSimstate;
		// The SIM-state text is used only in the not-found log.
		switch ( m_SIMState )
		{
			case 0:
				sSimstate = "SIM_STATE_UNKNOWN";
				break;
			case 1:
				sSimstate = "SIM_STATE_ABSENT";
				break;
			case 2:
				sSimstate = "SIM_STATE_PIN_REQUIRED";
				break;
			case 3:
				sSimstate = "SIM_STATE_PUK_REQUIRED";
				break;
			case 4:
				sSimstate = "SIM_STATE_NETWORK_LOCKED";
				break;
			default:
				sSimstate = "Default Handler:None of the Above";
		}

		int data_enabled = Settings.Secure.getInt(m_service.getApplicationContext().getContentResolver(), "mobile_data", -1);
		int airplane_mode_enabled = UtilityFuncs.getInstance( m_context ).getSystemSettingValue(Settings.System.AIRPLANE_MODE_ON, -1);

		// The card counts as absent with no phone type, an empty interface name, an unusable SIM,
		// or mobile data or airplane mode explicitly set against use. The caller gets devicefound
		// 0 and an error code, and CardNotDetected follows 2 s later.
		if ( 0 == GetMobileDataType(m_service)
				|| 0 == m_InterfaceName.length()
				|| !bSIMReady
				|| data_enabled == 0
				|| airplane_mode_enabled == 1
			)
		{
			String telephonytype = "";
			if ( 0 == GetMobileDataType(m_service))
			{
				telephonytype = "UtilityFuncs.PHONE_TYPE_NONE";
			}
			response.SetInt("devicefound", 0 );
			response.SetError(2129);

			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "Sending CardNotDetected (0) due to airplane_mode_enabled = " + airplane_mode_enabled +
				" And data_enabled = " + data_enabled + " telephonytype = " + telephonytype + " sSimstate = " + sSimstate + " m_InterfaceName = " + (m_InterfaceName == null ? "null" : m_InterfaceName) );

			// Raise the CardNotDetected notification explicitly, delayed by 2 seconds
			CSEvent card_not_detected_notification = new CSEvent( ISEvent.SMEvtMessageType.RESPONSE_MSG );
			card_not_detected_notification.SetFromJava();
			card_not_detected_notification.SetModule("smwwan");
			card_not_detected_notification.SetCommand("CardNotDetected");
			card_not_detected_notification.SetError(0);

			SendEventDelayed(card_not_detected_notification, 2000);
		}
		else
		{
			// The response holds one list item. The phone number and device ID are filled in only
			// with READ_PHONE_STATE, and the ID only when a number was returned.
			response.SetInt("devicefound", 1);
			response.SetListBegin();

			//Here we set the Android specific information
			response.SetInt("devicetype", GetMobileDataType(m_service) );

			response.SetString("devicename", m_InterfaceName);
			response.SetString("devicekey", Build.DISPLAY );
			response.SetString("devicefriendlyname", Build.PRODUCT );
			response.SetString("devicemanufacturer", Build.MANUFACTURER);
			response.SetString("devicemodel", Build.MODEL);

			response.SetString("devicephonenumber", "" );
			response.SetString("deviceimeiesn", "" );

			boolean readPhoneStatePermission = UtilityFuncs.getInstance( m_context ).isPermissionGranted(Manifest.permission.READ_PHONE_STATE);
			if ( readPhoneStatePermission )
			{
				String phonenumber = UtilityFuncs.ReadPhoneState( m_service,  "getLine1Number" );
				if ( null != phonenumber )
				{
					response.SetString("devicephonenumber", phonenumber );
					String imeiesn = UtilityFuncs.ReadPhoneState( m_service,  "getDeviceId" );
					response.SetString("deviceimeiesn", imeiesn );
				}
			}

			response.NextItem();
			// CardDetected is sent from the handler, which waits until service and signal data are
			// available.
			m_handler.sendEmptyMessage( SEND_DEVICE_DETECTED_NOTIFICATION );
		}
	}

	public void OnCommand_gd(ISEvent command, ISEvent response)
	{
		OnCommand_getcacheddevice(command, response);
	}

	public void OnCommand_getcacheddevice(ISEvent command, ISEvent response) 
	{
		if (m_service == null)
		{
			MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WWANEngine.OnCommand_detectdevice() m_service == null!!!");
			return;
		}

		// Only the phone type is checked here. SIM, data setting and airplane mode are ignored,
		// and no notification is raised.
		int phoneType		= UtilityFuncs.GetPhoneState( m_service,  "getPhoneType" );
		if (phoneType == 0)
		{
			response.SetInt("devicefound", 0 );
		}
		else
		{
			response.SetInt("devicefound", 1 );
			response.SetListBegin();

			//Here we set the Android specific information
			response.SetInt("devicetype", phoneType );

			response.SetString("devicename", m_InterfaceName);
			response.SetString("devicekey", Build.DISPLAY );
			response.SetString("devicefriendlyname", Build.PRODUCT );
			response.SetString("devicemanufacturer", Build.MANUFACTURER);
			response.SetString("devicemodel", Build.MODEL);

			response.SetString("devicephonenumber", "" );
			response.SetString("deviceimeiesn", "" );

			boolean readPhoneStatePermission = UtilityFuncs.getInstance( m_context ).isPermissionGranted(Manifest.permission.READ_PHONE_STATE);
			if ( readPhoneStatePermission )
			{
				String phonenumber = UtilityFuncs.ReadPhoneState( m_service,  "getLine1Number" );
				if ( null != phonenumber )
				{
					response.SetString("devicephonenumber", phonenumber );
					String imeiesn = UtilityFuncs.ReadPhoneState( m_service,  "getDeviceId" );
					response.SetString("deviceimeiesn", imeiesn );
				}
			}

			response.NextItem();
		}
	}

	public void OnCommand_o(ISEvent command, ISEvent response)
	{
		OnCommand_selectdevice( command, response);
	}

	public void OnCommand_opendevice(ISEvent command, ISEvent response)
	{
		OnCommand_selectdevice( command, response);
	}

	public void OnCommand_selectdevice(ISEvent command, ISEvent response)
	{
		if ( m_service == null )
		{	
			MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WWANEngine.OnCommand_selectdevice() m_service == null!!!");
			return;
		}

		MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WWANEngine.OnCommand_selectdevice() ENTER");
		m_PhoneType		= UtilityFuncs.GetPhoneState( m_service,  "getPhoneType" );
		m_nNetworkType		= UtilityFuncs.GetPhoneState( m_service,  "getNetworkType" );

		Boolean bSIMReady = true;
		// Runs the same usability checks as detectdevice but returns no device list.
		if ( 1 == GetMobileDataType(m_service) )
		{
			m_SIMState = UtilityFuncs.GetPhoneState( m_service,  "getSimState" );
			// SIM states 0-4 (unknown, absent, PIN/PUK required, network locked) mean the SIM is not usable
			switch ( m_SIMState )
			{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
					bSIMReady = false;
					break;
				default:
					break;
			}
		}

		int data_enabled = Settings.Secure.getInt(m_service.getApplicationContext().getContentResolver(), "mobile_data", -1);
		int airplane_mode_enabled = UtilityFuncs.getInstance( m_context ).getSystemSettingValue(Settings.System.AIRPLANE_MODE_ON, -1);

		MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WWANEngine.OnCommand_selectdevice() SIMReady:" + bSIMReady + " ,data_enabled:" + data_enabled);

		if ( 0 == GetMobileDataType(m_service)
				|| 0 == m_InterfaceName.length()
				|| !bSIMReady
				|| data_enabled == 0
				|| airplane_mode_enabled == 1
			)
		{
			response.SetError(2129);

			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WWANEngine.OnCommand_selectdevice() Sending CardNotDetected (1) due to airplane_mode_enabled = " + airplane_mode_enabled +
					" And data_enabled = " + data_enabled);

			// Raise the CardNotDetected notification explicitly, delayed by 2 seconds
			CSEvent card_not_detected_notification = new CSEvent( ISEvent.SMEvtMessageType.RESPONSE_MSG );
			card_not_detected_notification.SetFromJava();
			card_not_detected_notification.SetModule("smwwan");
			card_not_detected_notification.SetCommand("CardNotDetected");
			card_not_detected_notification.SetError(0);

			SendEventDelayed(card_not_detected_notification, 2000);
		}
		else
		{
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WWANEngine.OnCommand_selectdevice() Posting DEVICE_SELECTED with 5s delay");
			// Selection completes 5 s later in DEVICE_SELECTED, which sends PowerChange,
			// DeviceInfoReady and the roaming and service events.
			m_handler.sendEmptyMessageDelayed(DEVICE_SELECTED, 5000L);
		}
	}

	public void OnCommand_rst(ISEvent command, ISEvent response)
	{
		OnCommand_resetsdk( command, response);
	}

	public void OnCommand_resetsdk(ISEvent command, ISEvent response)
	{
	}

	public void OnCommand_getdiagnosticsdata(ISEvent command, ISEvent response)
	{
		OnCommand_getdevicedata(command, response);
	}

	public void OnCommand_dd(ISEvent command, ISEvent response)
	{
		OnCommand_getdevicedata(command, response);
	}

	public void OnCommand_getdevicedata(ISEvent command, ISEvent response) {
		if ( m_service == null )
		{	
			MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WWANEngine.OnCommand_getdevicedata() m_service == null!!!");
			return;
		}

		// Device data is returned only for phones with a telephony radio. Driver, hardware ID and
		// port are fixed strings.
		int phoneType		= UtilityFuncs.GetPhoneState( m_service,  "getPhoneType" );
		if (phoneType != 0)
		{
			// Battery level is sent as a percentage, or -1 when unavailable
			response.SetInt("BatteryLevel", ( m_BatteryStatus.GetBatteryLevel() >= 0.0 ? (int)Math.round(m_BatteryStatus.GetBatteryLevel() * 100.0) : -1 ) );
			response.SetString("devicekey", Build.DISPLAY );
			response.SetString("devicefriendlyname", Build.PRODUCT );
			response.SetString("devicemanufacturer", Build.MANUFACTURER);
			response.SetString("devicemodel", Build.MODEL);
			response.SetString("devicephonenumber", "" );
			response.SetString("deviceimeiesn", "" );
			response.SetString("DeviceDriver", "1.0");
			response.SetString("HwId", "android_wwan");
			response.SetString("ModemPort", "1");

			boolean readPhoneStatePermission = UtilityFuncs.getInstance( m_context ).isPermissionGranted(Manifest.permission.READ_PHONE_STATE);
			if ( readPhoneStatePermission )
			{
				String phonenumber = UtilityFuncs.ReadPhoneState( m_context,  "getLine1Number" );
				if ( null != phonenumber )
				{
					response.SetString("devicephonenumber", phonenumber );
					String imeiesn = UtilityFuncs.ReadPhoneState( m_context,  "getDeviceId" );
					response.SetString("deviceimeiesn", imeiesn );
				}
			}
			response.NextItem();
		}
	}

	public void OnCommand_getdevicename(ISEvent command, ISEvent response)
	{
		response.SetString("DeviceName", m_InterfaceName);
	}

	public void OnCommand_getadaptername(ISEvent command, ISEvent response)
	{
		response.SetString("AdapterName", m_InterfaceName);
	}

	public void OnCommand_cn(ISEvent command, ISEvent response)
	{
		OnCommand_connect( command, response);
	}

	public void OnCommand_connect(ISEvent command, ISEvent response)
	{
	}

	public void OnCommand_dn(ISEvent command, ISEvent response)
	{			
		OnCommand_disconnect( command, response);
	}

	public void OnCommand_disconnect(ISEvent command, ISEvent response)
	{
		MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "OnCommand_disconnect function called." );

		m_service.ToastMessage("WWAN disconnect cmd for 3G", Toast.LENGTH_SHORT, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);


		// Both pending status checks are dropped, so the only check left is the one posted below.
		if (m_handler.hasMessages(CHECK_CONNECTED_STATUS))
		{
			MNDLog.i( "MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "OnCommand_disconnect:- Removing  CHECK_CONNECTED_STATUS and hasMessages(ConnectivityEngine.CHECK_CONNECTED_STATUS) is true" );
			m_handler.removeMessages(CHECK_CONNECTED_STATUS);
		}

		if (m_handler.hasMessages(CHECK_DISCONNECTED_STATUS))
		{
			MNDLog.i( "MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "OnCommand_disconnect:- Removing  CHECK_DISCONNECTED_STATUS and hasMessages(ConnectivityEngine.CHECK_DISCONNECTED_STATUS) is true" );
			m_handler.removeMessages(CHECK_DISCONNECTED_STATUS);
		}

		// Post polls for rxtx
		if ( null != command )
		{
			// A null command only cancels the checks. Otherwise the rx/tx counters are polled now,
			// and the disconnect is confirmed by a status check using 10 retries.
			PollRxTxBytes(RXTX_POLLING_TRIGGERED_VIA.PENDING_DISCONNECT);
			m_nStatusRetries = 10;
			MNDLog.i( "MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "OnCommand_disconnect:- Posting  CHECK_DISCONNECTED_STATUS(" + m_nStatusRetries * 1000 + ") && '(command != null)' is true" );
			m_handler.sendEmptyMessageDelayed(CHECK_DISCONNECTED_STATUS, m_nStatusRetries * 1000);
		}
	}

	public void OnCommand_gs(ISEvent command, ISEvent response)
	{
		OnCommand_getstatus( command, response);
	}

	public void OnCommand_getstatus(ISEvent command, ISEvent response) {
		// Fixed values, apart from the stored cell ID.
		response.SetBool( "Enabled" , true );
		response.SetBool( "Connected" , false );
		response.SetBool( "RoamingEnabled", false ); 
		response.SetBool( "CircuitDataSupported", false ); //correspond to CSD device,

		// Statistics are reported as 0
		response.SetInt( "ConnectionSpeed" , 0 );
		response.SetInt( "ConnectDuration" , 0 );
		response.SetInt( "BytesReceived" , 0 );
		response.SetInt( "BytesTransmitted" , 0 );
		response.SetInt( "UserRateUplink" , 0 );
		response.SetInt( "UserRateDownlink" , 0 );
		response.SetInt( "ActualRateUplink" , 0 );
		response.SetInt( "ActualRateDownlink" , 0 );

		response.SetInt64( "ExBytesReceived" , 0 );
		response.SetInt64( "ExBytesTransmitted" , 0 );
		response.SetInt64( "ExUserRateUplink" , 0 );
		response.SetInt64( "ExUserRateDownlink" , 0 );
		response.SetInt64( "ExActualRateUplink" , 0 );
		response.SetInt64( "ExActualRateDownlink" , 0 );

		response.SetInt( "CellId", m_nCellID );
		response.SetInt( "RncId", 0 );
		response.SetInt( "CId", 0 );

		// Post a delayed connectivity change message to the handler
		Message _msg2 = new Message();

		Intent intent = new Intent();
		intent.setAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
		_msg2.what = 0;
		_msg2.obj = intent;
		_msg2.arg1 = 1;
		// The what == 0 connectivity message with arg1 == 1 makes HandleMessage report the current
		// mobile state to the adaptor about 1 s later.
		m_handler.sendMessageDelayed(_msg2,1000);
	}

	public void OnCommand_eb(ISEvent command, ISEvent response)
	{	
		OnCommand_isenabled( command, response);
	}

	public void OnCommand_isenabled(ISEvent command, ISEvent response)
	{
	}

	public void OnCommand_ic(ISEvent command, ISEvent response)
	{
		OnCommand_isconnected( command, response);
	}

	public void OnCommand_isconnected(ISEvent command, ISEvent response)
	{			
	}

	public void OnCommand_hc(ISEvent command, ISEvent response)
	{
		OnCommand_hasinheritedconnect( command, response);
	}

	public void OnCommand_hasinheritedconnect(ISEvent command, ISEvent response)
	{
		response.SetBool( "InheritedConnected", false );
	}

	public void OnCommand_ir(ISEvent command, ISEvent response)
	{
		OnCommand_isroaming( command, response);
	}

	public void OnCommand_isroaming(ISEvent command, ISEvent response)
	{
	}

	public void OnCommand_gcn(ISEvent command, ISEvent response)
	{
		OnCommand_getcarriername( command, response);
	}

	public void OnCommand_getcarriername(ISEvent command, ISEvent response)
	{
		String carrierName = "-1";
		// GSM phones use the SIM operator name. Others use the service state's long operator name.
		// "-1" is sent when the name is empty, null or not yet available.
		if (GetMobileDataType(m_service) == 1)
		{
			carrierName = UtilityFuncs.ReadPhoneState( m_service, "getSimOperatorName" );
			if (carrierName == null || carrierName.isEmpty())
			{
				MNDLog.e( "MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD_626] UtilityFuncs.getSimOperatorName() returned '" + carrierName + "'; " +
							"this API is not supported by the OEM for this device!" );
				carrierName = "-1";
			}
		}
		else
		{
			if (m_serviceState != null)
			{
				carrierName = m_serviceState.getOperatorAlphaLong();
				if (carrierName == null || carrierName.isEmpty())
				{
					MNDLog.e( "MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD_626] ServiceState.getOperatorAlphaLong() returned '" + carrierName + "'; " +
							"this API is not supported by the OEM for this device!" );
					carrierName = "-1";
				}
			}
		}
		response.SetString("CarrierName", carrierName);
	}

	public void OnCommand_rssi(ISEvent command, ISEvent response)
	{
		OnCommand_getrssi( command, response);
	}

	public void OnCommand_getrssi(ISEvent command, ISEvent response)
	{

	}

	public void OnCommand_gcs(ISEvent command, ISEvent response)
	{
		OnCommand_getconnectstats( command, response);
	}

	public void OnCommand_getconnectstats(ISEvent command, ISEvent response)
	{

	}

	public void OnCommand_gexcs(ISEvent command, ISEvent response)
	{
		OnCommand_getexconnectstats( command, response);
	}

	public void OnCommand_getexconnectstats(ISEvent command, ISEvent response)
	{

	}

	public void OnCommand_gcsd(ISEvent command, ISEvent response)
	{	
		OnCommand_getconnectspeed( command, response);
	}

	public void OnCommand_getconnectspeed(ISEvent command, ISEvent response) {

	}

	public void OnCommand_gp(ISEvent command, ISEvent response)
	{	
		OnCommand_getusrconnprofile( command, response);
	}

	public void OnCommand_getmipprofile(ISEvent command, ISEvent response)
	{
		OnCommand_getusrconnprofile( command, response);
	}

	public void OnCommand_getusrconnprofile(ISEvent command, ISEvent response) {

	}

	public void OnCommand_gpl(ISEvent command, ISEvent response)
	{
		OnCommand_getpowerlevel( command, response);
	}

	public void OnCommand_getpowerlevel(ISEvent command, ISEvent response)
	{
		// Power level 1 when the device is disabled, 2 otherwise
		response.SetInt("PowerLevel", m_bDeviceDisabled ? 1 : 2  );
		response.SetInt("Supported", 1 );
		// The persisted connection session is removed whenever mobile data is not known to be
		// enabled or the mobile network is not connected.
		if (m_MobileDataState != MobileDataState.ENABLED || (GetNetworkConnectionState( m_context ) != QoSItem.CONNECTED_STATE.NETWORK_CONNECTED))
		{
			removePersistedConnectionSession();
		}

	}

	public void OnCommand_sp(ISEvent command, ISEvent response)
	{	
		OnCommand_setusrconnprofile( command, response);
	}

	public void OnCommand_setusrconnprofile(ISEvent command, ISEvent response)
	{
		// Posts SEND_NETWORK_INFO 1 s later, which re-sends the roaming and service notifications
		// to a selected device.
		m_handler.sendEmptyMessageDelayed( SEND_NETWORK_INFO, 1000 );

	}

	public void OnCommand_getdevices(ISEvent command, ISEvent response)
	{
		// Every value in this device entry is a fixed string, apart from the interface name.
		// ProcessCommand later replaces the command name set here with the dispatched one.
		response.SetInt("devicesfound", 1 );
		response.SetListBegin();

		//Here we set the Android specific information
		response.SetString("devicename", m_InterfaceName);
		response.SetString("get_devices_key", "key" );
		response.SetString("device_friendly_name_param", "android_3g");
		response.SetString("device_manufacturer_name_param", "sprint");
		response.SetString("device_model_name", "EVO");
		response.SetString("IMEIESN", "234234234" );
		response.SetString("PhoneNumber", "1231231234" );
		response.SetString("ComPort", "1" );
		response.SetBool("IsSupported", true );
		response.SetString("Flags", "Supported[YES] RequireProbe[NO] Removed[NO]");
		response.NextItem();
		response.SetCommand("getdevices");
	}

	public void OnCommand_setactivedevice(ISEvent command, ISEvent response)
	{
		response.SetCommand("setactivedevice");
	}

	public void OnCommand_createaccount(ISEvent command, ISEvent response)
	{
		response.SetCommand("createaccount");
	}
	
	/////////////////////////////////////////////////////////////
	// - OnCommand_getconnectioninfo()
	// 
	/////////////////////////////////////////////////////////////
	public void OnCommand_getconnectioninfo(ISEvent command, ISEvent response)
	{
		// Only available networks are checked. A connected default or MMS mobile network gives
		// "connected", and HIPRI is not counted here, unlike in IsConnected.
		Boolean bMobileConnected = false;

		response.SetCommand("getconnectioninfo");

		NetworkInfo[] ni = UtilityFuncs.GetAllNetworkInfo(m_service);
		for(int n=0;n<ni.length;n++)
		{
			if(ni[n] != null)
			{
				if(!ni[n].isAvailable())
					continue;
			}
			else
			{
				MNDLog.e("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "OnCommand_getconnectioninfo() " + "ni[" + n + "] is returning null");
				continue;
			}

			switch(ni[n].getType())
			{
				case ConnectivityManager.TYPE_MOBILE:
					ni[n].getState();
					if(ni[n].getState() == NetworkInfo.State.CONNECTED)
					{
						bMobileConnected = true;
					}
					break;

				case ConnectivityManager.TYPE_MOBILE_MMS:
					ni[n].getState();
					if(ni[n].getState() == NetworkInfo.State.CONNECTED)
					{
						bMobileConnected = true;
					}
					break;
			}
		}
		if(bMobileConnected == true)
		{
			response.SetString("connectionstate", "connected");
		}
		else
		{
			response.SetString("connectionstate", "idle");
		}
	}	
	
	//if mode is set to -1 then set roaming status as card says
	//if mode is set to 0 then set roaming status as not roaming
	//if mode is set to 1 then set roaming status as roaming
	/////////////////////////////////////////////////////////////
	// - OnCommand_roaming_simulation()
	//
	// inputs: 
	//	ISEvent command
	//	ISEvent reponse
	// 
	//////////////////////////////////////////////////////////////
	public void OnCommand_roaming_simulation(ISEvent command, ISEvent response)
	{
		final boolean bTrue = true;
		int nActualRoamingState;
		int nMode = command.GetInt("mode");
		// Asking for the current mode does nothing, and the IFR engine is not called either.
		if(m_nRoamingSimulationMode == nMode) return;
		Boolean bRoamingStateChanged = false;
		
		// The real roaming flag is needed to decide whether leaving or entering simulation changes
		// what the adaptor sees.
		if(m_serviceState != null && m_serviceState.getRoaming())
			nActualRoamingState = 1;
		else
			nActualRoamingState = 0;
		
		if(m_ifrPolicyEngine != null)	// may be null
		{
			m_ifrPolicyEngine.RoamingSimulation(nMode);
		}
		
		// A change is reported when the effective value flips. Leaving simulation compares the
		// real flag with the old mode. Entering it compares the real flag with the new mode.
		// Moving between the simulated modes 0 and 1 always counts as a change.
		if(nMode == -1)	//switch back to actual reading
		{
			if(nActualRoamingState != m_nRoamingSimulationMode)
				bRoamingStateChanged = true;
		}
		else
		{
			if(m_nRoamingSimulationMode == -1) //was using actual roaming status
			{
				if(nActualRoamingState != nMode)
				{
					bRoamingStateChanged = true;
				}
			}
			else
			{
				bRoamingStateChanged = true;
			}
		}
		
		// Stored before the messages below are posted, so their handlers already read the new
		// mode.
		m_nRoamingSimulationMode = nMode;

		if(bRoamingStateChanged)
		{
			CSEvent event = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
			event.SetFromJava();
			event.SetModule("smwwan");
			event.SetCommand("SetRoaming");

			if(m_nRoamingSimulationMode != -1)
			{
				event.SetBool("Roaming", (m_nRoamingSimulationMode == 1) ? bTrue : false);
				MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "RSSI_Profile_tracking: " + "'Roaming' set for simulation is " + response.GetBool("Roaming"));
			}
			else
			{
				event.SetBool("Roaming", (nActualRoamingState == 1) ? bTrue : false);
			}

			MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "WIFIPromotionduringRoaming_tracking:- Posting ROAMING_STATE_CHANGE_DETECTED");
			// On a change the engine re-runs the Wi-Fi promotion roaming logic and re-sends
			// network info, besides the direct SetRoaming event.
			m_handler.sendEmptyMessage(ROAMING_STATE_CHANGE_DETECTED);
			MNDLog.i("MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "WIFIPromotionduringRoaming_tracking:- Posting SEND_NETWORK_INFO as m_nRoamingSimulationMode = " + m_nRoamingSimulationMode);
			m_handler.sendEmptyMessage(SEND_NETWORK_INFO);
			
			event.SetError(0);
			SendEvent(event);
		}
	}

	/////////////////////////////////////////////////////////////
	// - GetMobileDataType()
	// 
	//////////////////////////////////////////////////////////////
	public static synchronized int GetMobileDataType(Context context)
	{
		// The result follows the telephony constants: 0 none, 1 GSM, 2 CDMA. Callers across the
		// engine compare against 1 and 2. The static synchronized method gives all instances one
		// shared cache.
		int nType = m_nMobileDataType;
		if (m_nMobileDataType == -1)	// not yet initialized
		{
			nType = UtilityFuncs.GetPhoneState(context, "getPhoneType");

			// A real phone type is cached at once. Only a "none" result falls through to the guess
			// from the network type below.
			if (nType != 0 /*PHONE_TYPE_NONE*/)
			{
				m_nMobileDataType = nType;
			}
			else
			{
				int nNetworkType = UtilityFuncs.GetPhoneState(context, "getNetworkType");
				MNDLog.i("MNDLOG_JAVA_MOBILE", "GetMobileDataType() - tm.getNetworkType returned: " + nNetworkType);
				
				switch (nNetworkType)
				{
				case TelephonyManager.NETWORK_TYPE_UNKNOWN:
					nType = 0;
					break;
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_IDEN:
					nType = TelephonyManager.PHONE_TYPE_GSM;
					break;
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
					nType = TelephonyManager.PHONE_TYPE_CDMA;
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
					// The context is cast to MNDService, so callers must pass the service itself.
					// On LTE the current cell location's class decides between CDMA and GSM, and a
					// null location leaves the type at 0.
					if(((MNDService)context).isCoarseLocationPermissionGranted())
					{
						CellLocation location = UtilityFuncs.GetCellLocation(context);
						if (location != null)
						{
							if(location instanceof CdmaCellLocation)
								nType = TelephonyManager.PHONE_TYPE_CDMA;
							else if(location instanceof GsmCellLocation)
								nType = TelephonyManager.PHONE_TYPE_GSM;
							else
								nType = 0;
						}
						break;
					}
					else
					{
						nType = TelephonyManager.PHONE_TYPE_GSM;
						break;
					}
				default:
					// any other network type is taken as GSM
					nType = TelephonyManager.PHONE_TYPE_GSM;
				}				
				// For three listed models an undetermined type is taken as CDMA. Only non-zero
				// types are cached, so an unknown network is tried again next time.
				if(nType == 0 &&
					(Build.MODEL.toLowerCase().equals("sch-i915") ||
					 Build.MODEL.toLowerCase().equals("sch-i925") ||
					 Build.MODEL.toLowerCase().equals("v72c"))) // these models are treated as CDMA
					nType = TelephonyManager.PHONE_TYPE_CDMA;
				 if (nType != 0)
				 {
					 m_nMobileDataType = nType;
				 }
			}
		}
		return nType;
	}

	public static String hlpr_NetworkTypeString(int iNetworkType)
	{
		// Maps a telephony network type to a display name. Unlisted codes are logged and shown as
		// "Unknown".
		String sNetworkType = "";

		switch(iNetworkType)
		{
			case TelephonyManager.NETWORK_TYPE_1xRTT:	sNetworkType =  "1xRTT"; break;
			case TelephonyManager.NETWORK_TYPE_CDMA:	sNetworkType =  "CDMA"; break;
			case TelephonyManager.NETWORK_TYPE_EDGE:	sNetworkType =  "EDGE"; break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:	sNetworkType =  "EVDO rev. 0"; break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:	sNetworkType =  "EVDO rev. A"; break;
			case TelephonyManager.NETWORK_TYPE_EVDO_B:	sNetworkType =  "EVDO rev. B"; break;
			case TelephonyManager.NETWORK_TYPE_GPRS:	sNetworkType =  "GPRS"; break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:	sNetworkType =  "HSDPA"; break;//3.5g
			case TelephonyManager.NETWORK_TYPE_HSPA:	sNetworkType =  "HSPA"; break;
			case TelephonyManager.NETWORK_TYPE_HSUPA:	sNetworkType =  "HSUPA"; break;//3.5g
			case TelephonyManager.NETWORK_TYPE_IDEN:	sNetworkType =  "iDen"; break;
			case TelephonyManager.NETWORK_TYPE_LTE: 	sNetworkType =  "LTE"; break; //LTE
			case TelephonyManager.NETWORK_TYPE_UMTS:	sNetworkType =  "UMTS"; break;
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:	sNetworkType =  "Unknown"; break;
			case TelephonyManager.NETWORK_TYPE_EHRPD:	sNetworkType =  "eHRPD"; break;
			case TelephonyManager.NETWORK_TYPE_HSPAP:	sNetworkType =  "HSPA+"; break;
			default: 
				MNDLog.i("MNDLOG_JAVA_MOBILE", "hlpr_NetworkTypeString(): " + "No implementation for iNetworkType == " + iNetworkType + "!");
				sNetworkType =  "Unknown"; break;
		}
		
		return sNetworkType;
	}

	public static int hlpr_NetworkTypeFamily(int iNetworkType)
	{
		// Unknown and 2G types map to 0, the UMTS/HSPA and EV-DO/eHRPD types to 1, and LTE to 2.
		// Unlisted codes are logged and also give 0, so -1 is never returned.
		int iNetworkTypeFamily = -1;

		switch(iNetworkType)
		{
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:	iNetworkTypeFamily = 0; break;
			case TelephonyManager.NETWORK_TYPE_GPRS:	iNetworkTypeFamily = 0; break;
			case TelephonyManager.NETWORK_TYPE_EDGE:	iNetworkTypeFamily = 0; break;
			case TelephonyManager.NETWORK_TYPE_CDMA:	iNetworkTypeFamily = 0; break;
			case TelephonyManager.NETWORK_TYPE_1xRTT:	iNetworkTypeFamily = 0; break;
			case TelephonyManager.NETWORK_TYPE_IDEN:	iNetworkTypeFamily = 0; break;
			case TelephonyManager.NETWORK_TYPE_UMTS:	iNetworkTypeFamily = 1; break;
			case TelephonyManager.NETWORK_TYPE_HSPA:	iNetworkTypeFamily = 1; break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:	iNetworkTypeFamily = 1; break; 
			case TelephonyManager.NETWORK_TYPE_HSUPA:	iNetworkTypeFamily = 1; break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:	iNetworkTypeFamily = 1; break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:	iNetworkTypeFamily = 1; break;
			case TelephonyManager.NETWORK_TYPE_EVDO_B:	iNetworkTypeFamily = 1; break;
			case TelephonyManager.NETWORK_TYPE_EHRPD:   iNetworkTypeFamily = 1; break;
			case TelephonyManager.NETWORK_TYPE_LTE:		iNetworkTypeFamily = 2; break; //LTE
			case TelephonyManager.NETWORK_TYPE_HSPAP:	iNetworkTypeFamily = 1; break;
			default: MNDLog.i("MNDLOG_JAVA_MOBILE", "hlpr_NetworkTypeFamily(): " + "No implementation for iNetworkType == " + iNetworkType + "!");
				iNetworkTypeFamily = 0; break;
		}
				
		return iNetworkTypeFamily;
	}

	public static String hlpr_NetworkTypeFamilyString(int iNetworkTypeFamily)
	{
		String sNetworkTypeFamilyString = "";
		
		// Any other family, such as the -1 bundle default in SERVICE_STATE_CHANGED, prints as
		// "UNKNOWN".
		switch(iNetworkTypeFamily)
		{
		case 0: sNetworkTypeFamilyString = "2G"; break;
		case 1: sNetworkTypeFamilyString = "3G"; break;
		case 2: sNetworkTypeFamilyString = "LTE"; break;
		default: 
			 MNDLog.i("MNDLOG_JAVA_MOBILE", "hlpr_NetworkTypeFamilyString(): " + "No implementation for iNetworkTypeFamily == " + iNetworkTypeFamily + "!");
													sNetworkTypeFamilyString = "UNKNOWN"; break;
		}
        return sNetworkTypeFamilyString;
	}

	public int Get_Current_hlpr_NetworkTypeFamily()
	{
		return m_nNetworkTypeFamily;
	}

	public int Get_Current_hlpr_NetworkType()
	{
		return m_nNetworkType;
	}

	private int parseLteSignalStrengthParam(String splittedsignalStrengthString)
	{
		int param = -1; /*SIGNALSTRENGTH_NONE_OR_UNKNOWN = -1*/
		try
		{
			// For example, "-95" gives -95, while a token that is not a number is logged and gives
			// -1.
			param = Integer.parseInt(splittedsignalStrengthString);
			// Integer.MAX_VALUE is treated as unset and mapped to the default value (-1)
			if(param == Integer.MAX_VALUE)
				param = -1;
		}
		catch(NumberFormatException nfe1)
		{
			MNDLog.v( "MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "[Sprint_NTK] Failed to parse LTE Signal param from the SignalStrength string");
		}

		return param;
	}

	private void SendUpdateRssiEvent(boolean isGsm)
	{
		CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
		response.SetFromJava();
		response.SetModule("smwwan");
		response.SetCommand("UpdateRssi");
		response.SetError(0);
		// Sends the values last computed by onSignalStrengthsChanged. For non-GSM phones it adds
		// the CDMA, EV-DO and LTE detail kept in m_WWANSignalStrengthData.
		response.SetInt("RssiValue", m_nRSSI);
		response.SetInt("RssiPercent", m_nRssiPercent);
		String currentOperatorName = UtilityFuncs.ReadPhoneState(m_context, "getNetworkOperatorName");
		response.SetString("currentoperatorname", currentOperatorName);
		if(isGsm)
		{
			MNDLog.v( "MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "PhoneStateListener_Tracking:- onSignalStrengthsChanged(GSM):- RssiValue=" + m_nRSSI + ", RssiPercent=" + m_nRssiPercent + ", IsGsm=true, CurrentOperatorName=" + currentOperatorName);
			response.SetBool("IsGsm", true);
		}
		else
		{
			response.SetBool("IsGsm", false);
			response.SetInt("CdmaRSSI", m_WWANSignalStrengthData.getCdmaRSSI());
			response.SetInt("CdmaECIO", m_WWANSignalStrengthData.getCdmaECIO());
			response.SetInt("EvdoRSSI", m_WWANSignalStrengthData.getEvdoRSSI());
			response.SetInt("EvdoECIO", m_WWANSignalStrengthData.getEvdoECIO());
			response.SetInt("EvdoSNR", m_WWANSignalStrengthData.getEvdoSNR());
			response.SetInt("RSCP", m_WWANSignalStrengthData.getRSCP());
			response.SetInt("SignalStrengthAsASU", m_WWANSignalStrengthData.getSignalStrengthAsASU());
			response.SetInt("SignalStrengthLevel", m_WWANSignalStrengthData.getSignalStrengthAsLevel());
			response.SetInt("LteRSSI", m_WWANSignalStrengthData.getLteRSSI());
			response.SetInt("LteRSRP", m_WWANSignalStrengthData.getLteRSRP());
			response.SetInt("LteRSRQ", m_WWANSignalStrengthData.getLteRSRQ());
			response.SetInt("LteSNR", m_WWANSignalStrengthData.getLteSNR());
			response.SetInt("LteCQI", m_WWANSignalStrengthData.getLteCQI());
			response.SetInt("LteENodeBID", m_WWANSignalStrengthData.getLteENodeBID());
			response.SetInt("RncId", m_WWANSignalStrengthData.getRadioNetworkControllerId());

			MNDLog.v( "MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "PhoneStateListener_Tracking:- onSignalStrengthsChanged():- " +
					"m_sBaseCellType=" + m_sBaseCellType +
					", RssiValue=" + m_nRSSI +
					", RssiPercent=" + m_nRssiPercent +
					", CdmaRSSI=" + m_WWANSignalStrengthData.getCdmaRSSI() +
					", CdmaECIO=" + m_WWANSignalStrengthData.getCdmaECIO() +
					", EvdoRSSI=" + m_WWANSignalStrengthData.getEvdoRSSI() +
					", EvdoECIO=" + m_WWANSignalStrengthData.getEvdoECIO() +
					", EvdoSNR=" + m_WWANSignalStrengthData.getEvdoSNR() +
					", RSCP=" + m_WWANSignalStrengthData.getRSCP() +
					", SignalStrengthAsAsu=" + m_WWANSignalStrengthData.getSignalStrengthAsASU() +
					", SignalStrengthAsLevel=" + m_WWANSignalStrengthData.getSignalStrengthAsLevel() +
					", LteRSSI=" + m_WWANSignalStrengthData.getLteRSSI() +
					", LteRSRP=" + m_WWANSignalStrengthData.getLteRSRP() +
					", LteRSRQ=" + m_WWANSignalStrengthData.getLteRSRQ() +
					", LteSNR=" + m_WWANSignalStrengthData.getLteSNR() +
					", LteCQI=" + m_WWANSignalStrengthData.getLteCQI() +
					", LteEnodeBID=" + m_WWANSignalStrengthData.getLteENodeBID() +
					", LteRncId=" + m_WWANSignalStrengthData.getRadioNetworkControllerId() +
					", IsGsm=false" +
					", CurrentOperatorName=" + currentOperatorName);
		}

		SendEvent(response);
	}

	/////////////////////////////////////////////////////////////
	// - GetDisconnectedReason()
	// 
	//////////////////////////////////////////////////////////////
	private int GetDisconnectedReason()
	{
		int reason = 0;

		// check if airplane mode is on
		int airplane_mode_enabled = UtilityFuncs.getInstance(m_context).getSystemSettingValue(Settings.System.AIRPLANE_MODE_ON, -1);
		
		// check if mobile data enabled		
		MobileDataState dataState;
		// The radio manager decides the data state here, not the "mobile_data" setting.
		if(m_WWANDataManager.GetRadioState() == true)
		{
			dataState = MobileDataState.ENABLED;
		}
		else
		{
			dataState = MobileDataState.DISABLED;
		}
		
		MNDLog.i( "MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "MND-8039_Tracking:- GetDisconnectedReason() " + "data_enabled=" + dataState.toString() + " airplane_enabled=" + airplane_mode_enabled);
		
		if(airplane_mode_enabled == 1)
		{
			// RED - airplane mode is on
			reason = 601;
		}
		else if(dataState == MobileDataState.DISABLED)
		{
			// RED - mobile data is not enabled
			reason = 600;
		}
		else if(GetMobileDataType(m_service) == TelephonyManager.PHONE_TYPE_GSM && 
				(m_nSIMState == -1 || m_nSIMState != TelephonyManager.SIM_STATE_READY))
		{
			// RED - SIM card required but not ready
			reason = 602;
		}
		else if(m_serviceState != null && m_serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE)
		{
			// RED - Out of coverage
			reason = 603;
		}
		else if(m_serviceState != null && m_serviceState.getState() == ServiceState.STATE_EMERGENCY_ONLY)
		{
			// RED - emergency calls only
			reason = 604;
		}
		else
		{
			NetworkInfo wifi_ni = UtilityFuncs.GetNetworkInfo(m_service, ConnectivityManager.TYPE_WIFI);
			if(wifi_ni != null && (wifi_ni.getState() ==  NetworkInfo.State.CONNECTED || wifi_ni.getState() == NetworkInfo.State.CONNECTING))
			{
				// RED - Wifi is connected or connecting to a network
				reason = 605;
			}
		}
		MNDLog.i( "MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "MND-8039_Tracking:- GetDisconnectedReason() returns " + reason);
		return reason;	
	}
	
	private byte[] getByteArray(int nCellID)
	{
		// Splits the value into bytes with the lowest first. For example, 0x0A0B0C0D gives {0x0D,
		// 0x0C, 0x0B, 0x0A}.
		byte[] l_byte_array = new byte[4];
		byte MASK_c = (byte)0xFF;
		for (short index = 0; index <= 3; index++)
		{
			l_byte_array[index] = (byte) ((nCellID >> (index * 8)) & MASK_c);
		}
		return l_byte_array;
	}
	
	private int getRadioNetworkControllerID(int nCellID)
	{
		byte[] l_byte_array = getByteArray(nCellID);
		int MASK_c = 0xFF;
		
		// Takes the upper 16 bits of the cell ID. For example, 0x0A0B0C0D gives 0x0A0B.
		int l_result = l_byte_array[2] & MASK_c;
		int l_temp = (l_byte_array[3] & MASK_c) << 8;
		l_result = l_result + l_temp;
		
		return l_result;
	}
	
	private int getENodeBID(int nCellID)
	{
		int nENodeB = 0; 
	    byte[] l_byte_array = getByteArray(nCellID);
	    int MASK_c = 0xFF;
	    int l_byte = 0;
	    int byte_0 = 0x0F; 

	    // Takes bytes 1 and 2 and the low nibble of byte 3, that is bits 8 to 27. For example,
	    // 0x0A0B0C0D gives 0x0A0B0C.
	    l_byte = l_byte_array[1] & MASK_c;
	    nENodeB = l_byte;
	   
	    l_byte = l_byte_array[2] & MASK_c;
	    nENodeB |= ( l_byte << 8);
	   
	    l_byte = l_byte_array[3] & byte_0 & MASK_c;
	    nENodeB |= ( l_byte << 16);

	    return nENodeB;
	}

	/////////////////////////////////////////////////////////////
	// - SimulatedBSID()
	//  Updates the base station ID, network ID and SID 
	// of the connected base station 
	/////////////////////////////////////////////////////////////
	public void SimulatedBSID(int BSID, int SID, int NID)
	{
		// All three IDs must be set to run a simulation. Any -1 stops it and asks telephony for a
		// fresh real location.
		if(BSID != -1 && SID != -1 && NID != -1)
		{
			if (m_bBSIDSimulationStarted == false)
			{
				MNDLog.d( "MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Cell Location Simulation Started");
				// While the flag is set, both listeners ignore real cell changes, so only these
				// simulated messages reach the handler.
				m_bBSIDSimulationStarted = true;
			}
			
			Message msg = Message.obtain();
			msg.what = CELL_LOCATION_CHANGED;
			Bundle bundle = new Bundle();
			bundle.putInt("CellId", BSID);
			// Previous values of -1 make CELL_LOCATION_CHANGED always send LocationUpdate. The
			// stored cell IDs are not changed by a simulation.
			bundle.putInt("lastCellId", -1);
			bundle.putInt("SID", SID);
			bundle.putInt("lastSID", -1);
			bundle.putInt("NID", NID);
			bundle.putInt("lastNID", -1);
			String sBaseCellType;
			if(GetMobileDataType(m_service) == TelephonyManager.PHONE_TYPE_GSM)
			{
				sBaseCellType = "GSM";
			}
			else
			{
				sBaseCellType = "CDMA";
			}
			bundle.putString("baseCellType", sBaseCellType);
			bundle.putInt("NetworkType", (sBaseCellType == "GSM" ? TelephonyManager.NETWORK_TYPE_GPRS : TelephonyManager.NETWORK_TYPE_CDMA));
			msg.setData(bundle);
			m_handler.sendMessage(msg);
		}
		else
		{
			MNDLog.d( "MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "Cell Location Simulation Stopped");
			m_bBSIDSimulationStarted = false;
			CellLocation.requestLocationUpdate();
		}
	}
	
	/////////////////////////////////////
	// - UpdateServiceState()
	//
	/////////////////////////////////////
	public void UpdateServiceState(ServiceState serviceState)
	{
		if(m_bStopped)
		{
			MNDLog.i( "MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "PhoneStateListener_Tracking:- Skipping UpdateServiceState as  m_bStopped is " + m_bStopped);
			return;
		}
		
		// The comparison is by reference, so a new ServiceState object with equal content still
		// counts as a change.
		if(serviceState == null || m_serviceState == serviceState)
		{
			return;
		}
		
		// post SEND_NETWORK_INFO
		m_handler.sendEmptyMessage(SEND_NETWORK_INFO);

		// Roaming is checked before and after the swap. While a simulation is active IsRoaming
		// ignores the service state, so no change is seen then.
		boolean bPreviouslyRoaming = IsRoaming();
		m_serviceState = serviceState;

		if(IsRoaming() != bPreviouslyRoaming)
		{
			MNDLog.i( "MNDLOG_JAVA_"+m_ConnectivityEngineTypeDesc, "WIFIPromotionduringRoaming_tracking:- Posting ROAMING_STATE_CHANGE_DETECTED. IsRoaming() ==" + IsRoaming());
			m_handler.sendEmptyMessage(ROAMING_STATE_CHANGE_DETECTED);

			// Roaming changes are broadcast here directly. The SERVICE_STATE_CHANGED handler also
			// broadcasts, but only when the network type or SIM state changes.
			Intent intent = new Intent("com.dallenia.netwise.SERVICE_STATE_CHANGED");
			intent.putExtra("com.dallenia.netwise.extra.IS_WWAN_ROAMING", IsRoaming() ? 1 : 0);
			UtilityFuncs.SendBroadcast(m_service, intent);
		}
	}
	
	public boolean IsRoaming()
	{
		boolean bRoaming = true;
		
		// A simulation mode wins. Otherwise the answer is false until a service state exists.
		if(m_nRoamingSimulationMode != -1)
		{
			if(m_nRoamingSimulationMode == 1)
				bRoaming = true;
			else
				bRoaming = false;
		}
		else
		{
			bRoaming = false;
			if(m_serviceState != null)
				bRoaming = m_serviceState.getRoaming();			
		}
		return bRoaming;
	}	

	/////////////////////////////////////////////////////////////
	private boolean ApplyWIFIPromotionSettingsForRoaming() 
	{
		boolean bRetVal = false;
		MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WIFIPromotionduringRoaming_tracking:- ENTER ApplyWIFIPromotionSettingsForRoaming");
		// The backup succeeds only on the first roaming entry. Later calls change only the
		// in-memory policy values, so reminder counters already in the preferences are kept.
		if(BackupWiFiPromotionSharedPreferenceData() == true)
		{
			//We already backed up data and now writing from Roaming storage to current storage in the Policy Engine
			bRetVal = UpdateWiFiPromotionSharedPreferenceData();
		}
		else
		{
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WIFIPromotionduringRoaming_tracking:- Update WiFiPromotion Values (PolicyRoamingData-->Current). reminderMaxCount (Roaming) = " + m_policySettingsEngine.wifiPromotionData.m_WIFIPromotionRoamingData.m_nReminderMaxCount + " reminderDuration (Roaming) = " + m_policySettingsEngine.wifiPromotionData.m_WIFIPromotionRoamingData.m_nReminderDuration + " minDataCollectionDays (Roaming) = " + m_policySettingsEngine.wifiPromotionData.m_WIFIPromotionRoamingData.m_nMinDataCollectionDays+ " bRetVal = " + bRetVal);
                        m_policySettingsEngine.wifiPromotionData.reminderMaxCount = m_policySettingsEngine.wifiPromotionData.m_WIFIPromotionRoamingData.m_nReminderMaxCount;
                        m_policySettingsEngine.wifiPromotionData.reminderDuration = m_policySettingsEngine.wifiPromotionData.m_WIFIPromotionRoamingData.m_nReminderDuration;
                        m_policySettingsEngine.wifiPromotionData.minDataCollectionDays = m_policySettingsEngine.wifiPromotionData.m_WIFIPromotionRoamingData.m_nMinDataCollectionDays;
		}
		MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WIFIPromotionduringRoaming_tracking:- EXIT ApplyWIFIPromotionSettingsForRoaming . bRetVal = " + bRetVal);
		return bRetVal;
	}
	
	private boolean UpdateWiFiPromotionSharedPreferenceData()
	{
        SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = prefs.edit();

		 // Copies the roaming limits into the active policy values. It also resets the stored
		 // reminder count and the never-remind flag, so the roaming reminder sequence starts
		 // fresh.
		 m_policySettingsEngine.wifiPromotionData.reminderMaxCount = m_policySettingsEngine.wifiPromotionData.m_WIFIPromotionRoamingData.m_nReminderMaxCount;
		 m_policySettingsEngine.wifiPromotionData.reminderDuration = m_policySettingsEngine.wifiPromotionData.m_WIFIPromotionRoamingData.m_nReminderDuration;
		 m_policySettingsEngine.wifiPromotionData.minDataCollectionDays = m_policySettingsEngine.wifiPromotionData.m_WIFIPromotionRoamingData.m_nMinDataCollectionDays;

		 editor.putInt("ReminderMaxCount",m_policySettingsEngine.wifiPromotionData.m_WIFIPromotionRoamingData.m_nReminderMaxCount);
        editor.putInt("ReminderCount",0);
        editor.putBoolean("NeverRemindMeAgain",false);
        editor.commit();

		MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WIFIPromotionduringRoaming_tracking:- Write  WiFiPromotion Values (PolicyRoamingData-->Current) . ReminderMaxCountKey (Roaming) = " + m_policySettingsEngine.wifiPromotionData.m_WIFIPromotionRoamingData.m_nReminderMaxCount + " ReminderCountKey (Roaming) = " + 0 + " NeverRemindMeAgainKey (Roaming) = " + false + " minDataCollectionDays (Roaming) = " + m_policySettingsEngine.wifiPromotionData.minDataCollectionDays + " reminderDuration (Roaming) = " + m_policySettingsEngine.wifiPromotionData.reminderDuration);
		return true;
	}
	
	private boolean BackupWiFiPromotionSharedPreferenceData()
	{
		boolean bRetVal = false;
		SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);

		SharedPreferences.Editor editor = prefs.edit();

		//1. For the existing values
		//reading from store first to account for those applied
		int nReminderMaxCountKeyCurrent = prefs.getInt("ReminderMaxCount", m_policySettingsEngine.wifiPromotionData.reminderMaxCount);
		int nReminderCountCurrent = prefs.getInt("ReminderCount", 0);
		boolean bNeverRemindMeAgainKeyCurrent =  prefs.getBoolean("NeverRemindMeAgain", false);
		int nMinDataCollectionDaysCurrent = m_policySettingsEngine.wifiPromotionData.minDataCollectionDays;
		int nReminderDurationCurrent = m_policySettingsEngine.wifiPromotionData.reminderDuration;
		MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WIFIPromotionduringRoaming_tracking:- Read WiFiPromotion Values (Current) From  Shared Preference. ReminderMaxCountKey (Current) = " + nReminderMaxCountKeyCurrent + " ReminderCountKey (Current) = " + nReminderCountCurrent + " NeverRemindMeAgainKey (Current) = " + bNeverRemindMeAgainKeyCurrent + " minDataCollectionDays (Current) = " + nMinDataCollectionDaysCurrent + " reminderDuration (Current) = " + nReminderDurationCurrent);

		//2. Check in existing values
		int nReminderMaxCountKeyBackup = prefs.getInt("ReminderMaxCountRoaming", -1);
		int nReminderCountBackup = prefs.getInt("ReminderCountRoaming", -1);
		MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WIFIPromotionduringRoaming_tracking:- Read WiFiPromotion Values (Backup)  From Shared Preference.  ReminderMaxCountKey (Backup) = " + nReminderMaxCountKeyBackup + " ReminderCountKey (Backup) = " + nReminderCountBackup );
		
		//Back up the current values only when no backup is stored yet
		if( (nReminderMaxCountKeyBackup == -1) &&  (nReminderCountBackup == -1))
		{
			editor.putInt("ReminderMaxCountRoaming", nReminderMaxCountKeyCurrent);
			editor.putInt("ReminderCountRoaming", nReminderCountCurrent);
			editor.putBoolean("NeverRemindMeAgainRoaming", bNeverRemindMeAgainKeyCurrent);
			editor.putInt("MinDataCollectionDaysRoaming", nMinDataCollectionDaysCurrent);
			editor.putInt("ReminderDurationRoaming", nReminderDurationCurrent);

			 editor.commit();
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WIFIPromotionduringRoaming_tracking:- Write WiFiPromotion Values (Current-->Backedup) To  Shared Preference . ReminderMaxCountKey (Backup) = " + nReminderMaxCountKeyCurrent + " ReminderCountKey (Backup) = " + nReminderCountCurrent + " NeverRemindMeAgainKey (Backup) = " + bNeverRemindMeAgainKeyCurrent + " MinDataCollectionDays (Backup) = " + nMinDataCollectionDaysCurrent + " ReminderDuration (Backup) = " + nReminderDurationCurrent);
			bRetVal = true;
		}
		return bRetVal;
	}

	private boolean RestoreWiFiPromotionSharedPreferenceData()
	{
		MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WIFIPromotionduringRoaming_tracking:- ENTER RevokeWIFIPromotionSettingsForRoaming");
		boolean bRetVal = false;
		SharedPreferences prefs = m_service.getSharedPreferences("netwise_preferences", Context.MODE_MULTI_PROCESS);

		SharedPreferences.Editor editor = prefs.edit();

		//1. For the backed up values
		int nReminderMaxCountBackup = prefs.getInt("ReminderMaxCountRoaming", -1);
		int nReminderCountBackup = prefs.getInt("ReminderCountRoaming", -1);
		boolean bNeverRemindMeAgainBackup =  prefs.getBoolean("NeverRemindMeAgainRoaming", false);
		int nMinDataCollectionDaysBackup = prefs.getInt("MinDataCollectionDaysRoaming", m_policySettingsEngine.wifiPromotionData.minDataCollectionDays);
		int nReminderDurationBackup = prefs.getInt("ReminderDurationRoaming", m_policySettingsEngine.wifiPromotionData.reminderDuration);

		MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WIFIPromotionduringRoaming_tracking:- Read WiFiPromotion Values (Backup) From  Shared Preference.  ReminderMaxCountKey (Backup) = " + nReminderMaxCountBackup + " ReminderCountKey (Backup) = " + nReminderCountBackup + " NeverRemindMeAgainKey (Backup) = " + bNeverRemindMeAgainBackup + " MinDataCollectionDays (Backup) = " + nMinDataCollectionDaysBackup + " ReminderDuration (Backup) = " + nReminderDurationBackup );

		//2. For the current values
		int nReminderMaxCountCurrent = prefs.getInt("ReminderMaxCount", m_policySettingsEngine.wifiPromotionData.reminderMaxCount);
		int nReminderCountCurrent = prefs.getInt("ReminderCount", 0);
		boolean bNeverRemindMeAgainCurrent =  prefs.getBoolean("NeverRemindMeAgain", false);
		int nMinDataCollectionDaysCurrent = m_policySettingsEngine.wifiPromotionData.minDataCollectionDays;
		int nReminderDurationCurrent = m_policySettingsEngine.wifiPromotionData.reminderDuration;
		MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WIFIPromotionduringRoaming_tracking:- Read WiFiPromotion Values (Current) From  Shared Preference. ReminderMaxCountKey (Current) = " + nReminderMaxCountCurrent + " ReminderCountKey (Current) = " + nReminderCountCurrent + " NeverRemindMeAgainKey (Current) = " + bNeverRemindMeAgainCurrent + " MinDataCollectionDays (Current) = " + nMinDataCollectionDaysCurrent + " ReminderDuration (Current) = " + nReminderDurationCurrent );
		// The backup count keys default to -1 above, so this branch runs only when a backup was
		// stored.
		if( (nReminderMaxCountBackup != -1) &&  (nReminderCountBackup != -1))
		{
			//Reset backup values
			editor.putInt("ReminderMaxCountRoaming", -1);
			editor.putInt("ReminderCountRoaming", -1);
			editor.putBoolean("NeverRemindMeAgainRoaming", false);
			editor.putInt("MinDataCollectionDaysRoaming", -1);
			editor.putInt("ReminderDurationRoaming", -1);
			
			editor.commit();
			
			m_policySettingsEngine.wifiPromotionData.minDataCollectionDays = nMinDataCollectionDaysBackup;
			m_policySettingsEngine.wifiPromotionData.reminderDuration = nReminderDurationBackup;

			//Restore the backup values
			editor.putInt("ReminderMaxCount", nReminderMaxCountBackup);
			editor.putInt("ReminderCount", nReminderCountBackup);
			editor.putBoolean("NeverRemindMeAgain", bNeverRemindMeAgainBackup);
			 editor.commit();
			 
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WIFIPromotionduringRoaming_tracking:-  Write WiFiPromotion Values (Backup-->Current) To Shared Preference. ReminderMaxCountKey (Not Roaming) = " + nReminderMaxCountBackup+ " ReminderCountKey (Not Roaming) = " + nReminderCountBackup + " NeverRemindMeAgainKey (Not Roaming) = " + bNeverRemindMeAgainBackup + " minDataCollectionDays (Not Roaming) = " + nMinDataCollectionDaysBackup + " reminderDuration (Not Roaming) = " + nReminderDurationBackup);
		}
		MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "WIFIPromotionduringRoaming_tracking:- EXIT RevokeWIFIPromotionSettingsForRoaming");
		return bRetVal;
	}

	@Override
	public void RxTxBytesPolled2(long Rx, long Tx)
	{
		//pass the polled Rx,Tx to analytics
		if (m_Analytics != null)
			m_Analytics.UpdateRxTxPolledData(Rx,Tx);

	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void RxTxBytesPolled()
	{
		// These are the bytes since the last rx/tx report. The baseline is advanced only in
		// SendConnectionStatusNotification, not here. The IFR engine takes tx before rx.
		long rxBytes = m_lCurrentRXByteCount - m_lInitialRxTxDataRXByteCount; 
		long txBytes = m_lCurrentTXByteCount - m_lInitialRxTxDataTXByteCount; 

		m_ifrPolicyEngine.WWANRxTxBytesPolled(txBytes,rxBytes);
	}

	@Override
	public void HandlePostSendEvent(CSEvent   response)
	{
   
		// After a connection event is sent, the active analytics check is removed and posted
		// again, so exactly one is pending.
		if (response.GetCommand().contentEquals("Connected")|| (response.GetCommand().contentEquals("InhDisconnectDetected")))
		{
			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[PARTNER_KPI]:SendNetworkStateNotification:connected [ACTIVE_ANALYTICS_CHECK_"+m_nActiveThroughputCheckCount+"] Executing Remove_ACTIVE_ANALYTICS_CHECK");
			Remove_ACTIVE_ANALYTICS_CHECK();

			MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[PARTNER_KPI]:SendNetworkStateNotification:connected [ACTIVE_ANALYTICS_CHECK_"+m_nActiveThroughputCheckCount+"]. Executing Post_ACTIVE_ANALYTICS_CHECK() ,m_nActiveThroughputCheckCount is "+m_nActiveThroughputCheckCount);
			Post_ACTIVE_ANALYTICS_CHECK();
		}
	}
	

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Checks the ID against the comma separated list of IDs and "start-end" ranges in sFemtocellClassifier
	private boolean IsFemtoCell(Integer nID)
	{
		boolean bRet = false;
		// For example, with "10,20-30", 25 matches the range, 10 matches exactly and 31 matches
		// nothing. An empty or null classifier never matches.
		if (sFemtocellClassifier != null && sFemtocellClassifier.length()>0)
		{
			String[] numbersAsString = sFemtocellClassifier.split(",");
			for (String sNID_OP : numbersAsString)
			{
				if (sNID_OP.indexOf("-")>-1)
				{
					int start = Integer.parseInt(sNID_OP.substring(0,sNID_OP.indexOf("-")).trim());
					int end = Integer.parseInt(sNID_OP.substring(sNID_OP.indexOf("-")+1).trim());
					// A range whose start is not below its end, such as "5-5" or "9-3", clears the
					// whole classifier. From then on nothing is a femtocell.
					if (start<end)
					{
						if(nID >= start && nID <= end)
							return true;
					}
					else
					{
						MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "IsFemtoCell: ERROR incorrect string format");
						sFemtocellClassifier = "";
						return false;
					}
				}
				else if (Integer.parseInt(sNID_OP.trim()) == nID)
				{
					return true;
				}
			}
			
		}
		return bRet;
	}
	
	 
	
@Override
public void OnDataUsageNotification(
  		ResultHandler.DataUsagePolicyEvent cCurrentState, 
  		ResultHandler.DataUsageSuspendedState cSusp,
    		int Reserved) 
    {
    	// Data-usage events are only logged and passed on to the radio policy engine, when it
    	// exists.
    	MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, " MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:Datausage_Tracking: Rcvd DataUsagePolicyEvent = " + cCurrentState.name() + " DataUsageSuspendedState = " + cSusp.name());
		//route to radio policy engine
		if(m_radioPolicyEngine != null)
		{
			m_radioPolicyEngine.OnDataUsageNotification(cCurrentState, cSusp, Reserved);
		}

    }
	


	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static int GetLastChangedCellTowerID()
	{
		// Returns the last known cell ID from any engine instance. Simulated IDs are included, and
		// -1 is returned until one is seen.
		return m_nLastCellID;
	}

	
	
	@Override
	public ConnectivityEngine.CanExecuteThroughputResults CanExecuteActiveThroughputCheck(String sInSSID)
	{		
		// WWAN always declines the active throughput check and returns a success code. The SSID
		// argument is not read.
		ConnectivityEngine.CanExecuteThroughputResults throughputResultObj = new ConnectivityEngine.CanExecuteThroughputResults();
		
    	throughputResultObj.bExecuteActiveThroughputCheck            = false; 
		throughputResultObj.bIsSkippingThroughputBecauseOfSsid       = false;  
    	throughputResultObj.nRunLatencyThroughputTestErrorCode       = LatencyQoSMetricProviderV2.NWDQoSThroughputErrorCodes.ErrorSuccess.getNumVal(); // General success

		return throughputResultObj; 
	}
	


	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected Boolean IsBoingoNetwork(String sInSsid)
	{
		// WWAN is NOT boingo
		return false;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public int IsConnected(Context c)
	{
		
        // Only available networks are checked. Any connected default, MMS or HIPRI mobile network
        // gives 1, otherwise 0. The service's network list is used, not the context argument.
        boolean bMobileConnected = false;

        NetworkInfo[] ni = (UtilityFuncs.GetAllNetworkInfo(m_service));
        
        for(int n=0;n<ni.length;n++)
        {
        	if( ni[n] != null && ni[n].isAvailable() )
        	{
		            switch (ni[n].getType())
		            {
		            
			            case ConnectivityManager.TYPE_MOBILE:
			            ni[n].getState();
			            if (ni[n].getState() ==NetworkInfo.State.CONNECTED)
			            	bMobileConnected = true;
			            break;
			        	case ConnectivityManager.TYPE_MOBILE_MMS:
			        	ni[n].getState();
						if (ni[n].getState() ==NetworkInfo.State.CONNECTED)
							bMobileConnected = true;
						break;
						case ConnectivityManager.TYPE_MOBILE_HIPRI:
						if (ni[n].getState() ==NetworkInfo.State.CONNECTED)
							bMobileConnected = true;
						break;
						default:
						break;
		            }	
        	}
        	else if( ni[n] == null )
        	{
        		MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "IsConnected() ni["+n+"] is returning null");
        	}
        }

        return (bMobileConnected ? 1 : 0);
	}

  public static boolean IsMobileConnected(Boolean bOrConnecting, Context context)
  {
    // bOrConnecting must not be null. When true, CONNECTING also counts. The scan stops at the
    // first matching default, MMS or HIPRI mobile network, and a null array gives false.
    boolean bMobileConnected = false;
    
    NetworkInfo[] ni = UtilityFuncs.GetAllNetworkInfo(context);
    if (ni != null)
    {
        for(int i = 0; i < ni.length; i++)
        {
            if (ni[i] != null && ni[i].isAvailable()) {
                switch (ni[i].getType()) {
                    case ConnectivityManager.TYPE_MOBILE_MMS:
                        {
                            State mobileMMS = ni[i].getState();
                            if ((bOrConnecting ? ((mobileMMS == State.CONNECTED) || (mobileMMS == State.CONNECTING)) : (mobileMMS == State.CONNECTED))) 
                            {
                                bMobileConnected = true;
                                MNDLog.d("MNDLOG_JAVA_MOBILE", "Executed Mobile MMS 'WwanEngine." + (bOrConnecting ? "isConnectedOrConnecting()' and bMobileConnected == " : "isConnected()' and bMobileConnected == ") + bMobileConnected);
                            }
                        }
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                        {
                            State mobileState = ni[i].getState(); 
                            if ((bOrConnecting ? ((mobileState == State.CONNECTED) || (mobileState == State.CONNECTING)) : (mobileState == State.CONNECTED))) 
                            {
                                bMobileConnected = true;
                                MNDLog.d("MNDLOG_JAVA_MOBILE", "Executed Mobile 'WwanEngine." + (bOrConnecting ? "isConnectedOrConnecting()' and bMobileConnected == " : "isConnected()' and bMobileConnected == ") + bMobileConnected);
                            }
                        }
                        break;
                    case ConnectivityManager.TYPE_MOBILE_HIPRI:
                        {
                            State mobileHIPRI = ni[i].getState();
                            if ((bOrConnecting ? ((mobileHIPRI == State.CONNECTED) || (mobileHIPRI == State.CONNECTING)) : (mobileHIPRI == State.CONNECTED))) 
                            {
                                bMobileConnected = true;
                                MNDLog.d("MNDLOG_JAVA_MOBILE", "Executed HIPRI 'WwanEngine." + (bOrConnecting ? "isConnectedOrConnecting()' and bMobileConnected == " : "isConnected()' and bMobileConnected == ") + bMobileConnected);
                            }
                        }
                        break;
                }
            } else if (ni[i] == null) {
                MNDLog.e("MNDLOG_JAVA__MOBILE", "IsMobileConnected() ni[" + i + "] is returning null");
            }

            if (bMobileConnected){
                break;
            }
        }
    }
    else 
    {
        MNDLog.d("MNDLOG_JAVA__MOBILE", "IsMobileConnected() UtilityFuncs.GetAllNetworkInfo() returned null");
    }
    
    return bMobileConnected;
  }

  @Override
  protected int ParseMacAddressAndGetByteVal() {
    return 45;
  }
  
  @Override
  protected void ProcessPreConnectDHCPResponse() {
  }
   
  @Override
  protected QoSItem SetQosItem(Bundle anOldStateBundle, QoSItem qoSItem) {
    // Mobile QoS items pass through unchanged.
    return qoSItem;
  }
  
  @Override
  protected QoSItem SetQosItem(QoSItem qoSItem) {
    return qoSItem;
  }

  @Override
  protected void ProcessPostConnectDNSResponse(QoSItem qosItem, int result) {
  }
  
  public static boolean IsNetworkConnected(Context context) {
    // Only a fully connected mobile network counts here, not one that is still connecting.
    return IsMobileConnected(false, context);
  }
  
  public static QoSItem.CONNECTED_STATE GetNetworkConnectionState(Context context) {
  return IsMobileConnected(false, context) ? QoSItem.CONNECTED_STATE.NETWORK_CONNECTED : 
        QoSItem.CONNECTED_STATE.NETWORK_DISCONNECTED;
  }

  // Initiates calls that need to be made after the parsing of policy engine 
  // settings is completed.
  public void PolicyEngineSettingsReady() {
    // After this call, broadcast intents arrive on m_handler and are handled as what == 0
    // messages. StopAction unregisters the handler.
    SystemActionListener.getInstance().registerHandler(m_handler, 0);
  }

  @Override
  protected void checkForThroughputSamplesEvent() {
    MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-1133] checkForThroughputSamplesEvent not implemented for WWAN");
  }

  @Override
  public boolean CanStartRxTxPolling() {
    // Rx/tx polling is always allowed for WWAN.
    return true;
  }
	
    /**
     * Listener that updates network type, SIM state, RSSI and percentage, and forwards each change
     * to m_handler.
     *
   * Phone state listener base class; computes an LTE RSSI from
   * the RSRP and RSRQ values reported by SignalStrength.
     */
    private class PhoneStateListenerWithoutLTE extends PhoneStateListener
    {
    	
    	/**
    	 * m_signalStrength must already be set, because the values are read from it. CDMA and
    	 * EV-DO Ec/Io are reported in tenths of dB, so dividing by 10 gives whole dB; for example,
    	 * -85 gives -8.
    	 */
    	private void PopulateWWANSignalData()
    	{
    		m_WWANSignalStrengthData.setCdmaRSSI(m_signalStrength.getCdmaDbm());
    		m_WWANSignalStrengthData.setCdmaECIO(m_signalStrength.getCdmaEcio()/10);
    		m_WWANSignalStrengthData.setEvdoRSSI(m_signalStrength.getEvdoDbm());
    		int nEvDoEcio = m_signalStrength.getEvdoEcio()/10;
    		boolean IsGSM = m_signalStrength.isGsm();
    		if(IsGSM)
    			nEvDoEcio = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value();
    		m_WWANSignalStrengthData.setEvdoECIO(nEvDoEcio);
    		m_WWANSignalStrengthData.setEvdoSNR(m_signalStrength.getEvdoSnr());
    		m_WWANSignalStrengthData.setRSCP();

    		// LTE values are parsed from the SignalStrength string representation
    		String[] tokens = m_signalStrength.toString().split(" ");
    		if ( tokens.length >= 13 )
    		{
    			int nLteRSRP = parseLteSignalStrengthParam( tokens[9] );
    			int nLteRSRQ = parseLteSignalStrengthParam( tokens[10] );
    			int nLteSNR = parseLteSignalStrengthParam( tokens[11] );
    			int nLteCQI = parseLteSignalStrengthParam( tokens[12] );
    			int nRSSI = CalculateLTERssiLevel(m_signalStrength, nLteRSRP, nLteRSRQ);
    			m_WWANSignalStrengthData.setLteRSSI(nRSSI);
    			m_WWANSignalStrengthData.setLteRSRP(nLteRSRP);
    			m_WWANSignalStrengthData.setLteRSRQ(nLteRSRQ);
    			m_WWANSignalStrengthData.setLteSNR(nLteSNR);
    			m_WWANSignalStrengthData.setLteCQI(nLteCQI);
    			m_WWANSignalStrengthData.CheckLteSignal();

    			// When no RSRP is available on API 17 and up, the neighbor list is rebuilt from
    			// CellInfo. A registered CDMA cell supplies ASU and level, other registered cells
    			// are skipped, and unregistered cells become neighbors. Any failure is logged and
    			// ignored.
    			if (nLteRSRP == -1 && Build.VERSION.SDK_INT >= 17)
    			{
    				try
    				{
    					m_WWANSignalStrengthData.clearNeighbors();
    					if (m_service.isCoarseLocationPermissionGranted())
    					{
    						for (CellInfo info : UtilityFuncs.GetAllCellInfo(m_context))
    						{
    							if (info.isRegistered())
    							{
    								if (info instanceof CellInfoCdma)
    								{
    									CellSignalStrengthCdma cdma = ((CellInfoCdma) info).getCellSignalStrength();
    									m_WWANSignalStrengthData.setSignalStrengthAsASU(cdma.getAsuLevel());
    									m_WWANSignalStrengthData.setSignalStrengthAsLevel(cdma.getLevel());
    								}
    								continue;
    							}
    							m_WWANSignalStrengthData.addPotentialNeighborCell(info);
    						}

    						List<NeighboringCellInfo> neighborCells = UtilityFuncs.GetNeighboringCellInfo(m_context);
    						if (neighborCells == null)
    						{
    							MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"PhoneStateListenerWithLTE::onCellInfoChanged(), getNeighboringSellInfo() returned null");
    						}
    						else
    						{
    							for (NeighboringCellInfo info : neighborCells)
    							{
    								m_WWANSignalStrengthData.addPotentialNeighborCell(info);
    							}
    						}
    					}
    				}
    				catch (Exception e)
    				{
    					MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[Carrier_NTK] telephonyManager.getAllCellInfo() may not be defined.");
    				}
    			}
    		}
    		else
    		{
    			MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"[Carrier_NTK] Skip parsing WWAN Signal params because the SiganlStrength.toString() token count was less than 13.");
    		}
    	}

        @Override
        public void onServiceStateChanged (ServiceState serviceState)
        {
        	
        	MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"PhoneStateListener_Tracking:- ServiceState: " + serviceState.toString());
            // While the network type is unknown the whole update is skipped, so the last known
            // type, family and SIM state stay.
            if (UtilityFuncs.GetPhoneState(m_service,"getNetworkType") == TelephonyManager.NETWORK_TYPE_UNKNOWN)
            {
            	MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"onServiceStateChanged(): Abort as NetworkType == NETWORK_TYPE_UNKNOWN");
                return;
            }

            // The previous values are captured before refreshing, so the bundle carries both and
            // the handler can tell what changed.
            int lastNetworkType = m_nNetworkType;
            int lastNetworkTypeFamily = m_nNetworkTypeFamily;
            int lastSIMState = m_nSIMState;
            m_nNetworkType =  UtilityFuncs.GetPhoneState(m_service,"getNetworkType");          

            m_nNetworkTypeFamily = hlpr_NetworkTypeFamily(m_nNetworkType);
            m_PhoneType = UtilityFuncs.GetPhoneState(m_service,"getPhoneType");
            if (GetMobileDataType(m_service) == 1)
            {
                m_nSIMState = UtilityFuncs.GetPhoneState(m_service,"getSimState");
            }            
            
            Message msg = Message.obtain();
            msg.what = SERVICE_STATE_CHANGED;
            Bundle bundle = new Bundle();
            bundle.putInt("NetworkType",m_nNetworkType);  
            bundle.putInt("lastNetworkType",lastNetworkType); 
            bundle.putInt("NetworkTypeFamily",m_nNetworkTypeFamily);  
            bundle.putInt("lastNetworkTypeFamily",lastNetworkTypeFamily); 
            bundle.putInt("SIMState",m_nSIMState);  
            bundle.putInt("lastSIMState",lastSIMState); 
            bundle.putBoolean("bConnectionStatsStarted", m_bConnectionStatsStarted);  
            
            msg.setData(bundle);
            m_handler.sendMessage(msg);
            
            // If the last service state was not in service and present state is in service, poll connection status
            if ((m_serviceState != null) && (m_serviceState.getState() != ServiceState.STATE_IN_SERVICE) && (serviceState.getState() == ServiceState.STATE_IN_SERVICE) && m_bDeviceSelected)
            {
            	MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"PhoneStateListener_Tracking:-Posting  CHECK_CONNECTED_STATUS(20000) from onServiceStateChanged callback API");
                m_handler.sendEmptyMessageDelayed(CHECK_CONNECTED_STATUS, 20000L);
            }

            // Forward the new service state
	    	UpdateServiceState(serviceState);
            
            int nServiceState = serviceState.getState();
            // Losing service while connection stats run reports a disconnect at once, this time
            // with the interface check performed.
            if (nServiceState == ServiceState.STATE_OUT_OF_SERVICE || nServiceState == ServiceState.STATE_POWER_OFF)
            {
                if (m_bConnectionStatsStarted)
                {
                    SendNetworkStateNotification(NetworkInfo.DetailedState.DISCONNECTED, 0, "",false);
                }
            }                        
        }
        
		@Override
		public void onSignalStrengthChanged(int asu) 
		{
			//Dont do thing
		}		     

		  // Uses the parsed LTE RSSI, else falls back to vendor-specific SignalStrength getters via reflection
		  public void SetLTERssi(SignalStrength signalStrengths) 
		  {
			  // The LTE RSSI from CalculateLTERssiLevel wins. Otherwise the reflected getters are
			  // tried in this order: getLteDbm, getLteRssi, getLteSignalStrength, getLteRsrp. The
			  // first result that is not -1 is used. If none is, m_nRSSI keeps the -1 that the
			  // caller set.
			  if(m_WWANSignalStrengthData.getLteRSSI() != MAX_RSSI_DEFINED)
				  m_nRSSI = m_WWANSignalStrengthData.getLteRSSI();
			  else
			  {
	              int getLteDbm_result = -1;
	              int getLteRssi_result = -1;
	              int getLteSignalStrength_result = -1;
	              int getLteRsrp_result = -1;
	              

	              try 
	              {
	            	  Method[] mthds = SignalStrength.class.getMethods();

	                  for (Method mthd : mthds)
	                  {
	                      if (mthd.getName().equals("getLteDbm")) {
	                          getLteDbm_result = (Integer) mthd.invoke(signalStrengths);
	                          MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"PhoneStateListener_Tracking:- onSignalStrengthsChanged(CDMA/LTE):- getLteDbm_result = " + getLteDbm_result);
	                      }
	                      if (mthd.getName().equals("getLteRssi")) {
	                    	  getLteRssi_result = (Integer) mthd.invoke(signalStrengths);
	                          MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"PhoneStateListener_Tracking:- onSignalStrengthsChanged(CDMA/LTE):- getLteRssi_result = " + getLteRssi_result);
	                      }
	                      if (mthd.getName().equals("getLteSignalStrength")) {
	                    	  getLteSignalStrength_result = (Integer) mthd.invoke(signalStrengths);
	                          MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"PhoneStateListener_Tracking:- onSignalStrengthsChanged(CDMA/LTE):- getLteSignalStrength_result = " + getLteSignalStrength_result);
	                      }
	                      if (mthd.getName().equals("getLteRsrp")) {
	                    	  getLteRsrp_result = (Integer) mthd.invoke(signalStrengths);
	                          MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"PhoneStateListener_Tracking:- onSignalStrengthsChanged(CDMA/LTE):- getLteRsrp_result = " + getLteRsrp_result);
	                      }

	                  }
	                  
	                if(getLteDbm_result != -1)
	                	m_nRSSI = getLteDbm_result;
	                else if(getLteRssi_result != -1)
	                	m_nRSSI = getLteRssi_result;
	                else if(getLteSignalStrength_result != -1)
	                	m_nRSSI = getLteSignalStrength_result;
	                else if(getLteRsrp_result != -1)
	                	m_nRSSI = getLteRsrp_result;
	      
	              } 
	              catch (SecurityException e)
	              {
	                  e.printStackTrace();
	              } catch (IllegalArgumentException e) {
	                  e.printStackTrace();
	              } catch (IllegalAccessException e) {
	                  e.printStackTrace();
	              } catch (InvocationTargetException e) {
	                  e.printStackTrace();
	              }
			  }
	        }


		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength)
		{
			// Stored even while no device is selected, so the device-detected wait can end. RSSI
			// is computed only for a selected device.
			m_signalStrength = signalStrength;

			if(m_bDeviceSelected)
			{				
				int nCDMADbm = m_signalStrength.getCdmaDbm();
				int nCDMAEcio = m_signalStrength.getCdmaEcio()/10;
			    int nEvDoDbm = m_signalStrength.getEvdoDbm();
			    int nEvDoEcio= m_signalStrength.getEvdoEcio()/10;
			    int nEvDoSNR = m_signalStrength.getEvdoSnr();
			    int nGSMDbm = m_signalStrength.getGsmSignalStrength();
			    boolean IsGSM = m_signalStrength.isGsm();
			    if(IsGSM)
			    	nEvDoEcio = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value();//Initialize EvDo Ecio/Ecno to the default error value
			    			    
			    MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"PhoneStateListener_Tracking:- onSignalStrengthsChanged: signalStrength = " + signalStrength.toString());
			    MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"PhoneStateListener_Tracking:- onSignalStrengthsChanged: nCDMADbm = " + nCDMADbm +",nCDMAEcio = " + nCDMAEcio +  
			    		",nEvDoDbm = " + nEvDoDbm + ",nEvDoEcio = " + nEvDoEcio + ",nGSMDbm = "+ nGSMDbm + ",IsGSM = " + IsGSM +
						",nEvDoSNR = " + nEvDoSNR);
			    
			    // Populate WWAN Signal Data from the Signal strength Object.
			    PopulateWWANSignalData();
			    
			    // Reset the RSSI and its percentage
			    m_nRssiPercent = 0;

			    // Initializing RSSI to -1
			    m_nRSSI = -1;
			    
			    // On CDMA phones, EV-DO and eHRPD use the EV-DO level. A reading below the floor
			    // falls back to the CDMA level, then to the floor itself. LTE goes through
			    // SetLTERssi, and every other network type uses the CDMA level.
			    if (GetMobileDataType(m_service) == 2)
			    {
			           if ((m_nNetworkType == TelephonyManager.NETWORK_TYPE_EVDO_0) || (m_nNetworkType == TelephonyManager.NETWORK_TYPE_EVDO_A) || (m_nNetworkType == TelephonyManager.NETWORK_TYPE_EHRPD))
			           {
			               m_nRSSI = nEvDoDbm;

			               if (MAX_RSSI_DEFINED  > m_nRSSI)
			               {
			                  MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"PhoneStateListener_Tracking:- onSignalStrengthsChanged(CDMA):- getEvdoDbm Failed. Using getCdmaDbm");
			                  m_nRSSI = nCDMADbm;

			                  if (MAX_RSSI_DEFINED > m_nRSSI)
			                  {
			                      m_nRSSI = MAX_RSSI_DEFINED;
			                  }
			               }
			           }
			           else if(m_nNetworkType == TelephonyManager.NETWORK_TYPE_LTE)
			           {
			        	   SetLTERssi(signalStrength);
			           }
			           else
			           {
			               m_nRSSI = m_signalStrength.getCdmaDbm();
			           }    
			           
			           // Maps -50 dBm to 100 and -113 dBm to 20, linearly. For example, -81 gives
			           // 100 - int(80 × 31/63) = 100 - 39 = 61. Stronger than -50 gives more than
			           // 100, and -1 leaves the percentage at 0.
			           if (m_nRSSI != -1 )
			           {
			               int nMaxDbm = -50;
			               int nMinDbm = -113;
			               int nDiffDbm = nMaxDbm - m_nRSSI;
			               int nTotalRange = nMaxDbm - nMinDbm; 
			               float nGoodRangePercent = (float)nDiffDbm/(float)nTotalRange;
			               float nPoorRangePercent = 80.0f*nGoodRangePercent;
			               m_nRssiPercent = 100 - (int)nPoorRangePercent;
			           }
			           
			           SendUpdateRssiEvent(false);
			    }
			    else if (m_nNetworkType == TelephonyManager.NETWORK_TYPE_LTE)
			    {
			            SetLTERssi(signalStrength);
			            if (m_nRSSI != -1 )
			            {
			                int nMaxDbm = -50;
			                int nMinDbm = -113;
			                int nDiffDbm = nMaxDbm - m_nRSSI;
			                int nTotalRange = nMaxDbm - nMinDbm; 
			                float nGoodRangePercent = (float)nDiffDbm/(float)nTotalRange;
			                float nPoorRangePercent = 80.0f*nGoodRangePercent;
			                m_nRssiPercent = 100 - (int)nPoorRangePercent;
			            }
			            
			            SendUpdateRssiEvent(false);			            
			    }
			    else
			    {
			        int rssi = 0;
			        // For GSM the raw value is ASU, where 0 to 31 are valid and 99 means unknown.
			        int nSignalLevel = m_signalStrength.getGsmSignalStrength();

			        // GSM signal strength 99 is unknown; fall back to the signal bars if available
			         if(nSignalLevel == 99)
			         {
			        	m_nRssiPercent = 0;
			            Integer nSignalBars = -1;
			            Method method = null;
			            try {
			                method = m_signalStrength.getClass().getMethod("getGsmSignalBar",(Class[]) null);
			            } catch (SecurityException e) {
			                e.printStackTrace();
			            } catch (NoSuchMethodException e) {
			                e.printStackTrace();
			            }
			            if (method != null)
			            {
			                try {
			                    nSignalBars = (Integer) method.invoke(m_signalStrength);
			                    if(null == nSignalBars)
			                    {
			                        nSignalBars = -1;
			                    }
			                }
			                catch (IllegalArgumentException el) {
			                }
			                catch (IllegalAccessException ea) {
			                }
			                catch (InvocationTargetException ei) {
			                }
			            }
			             // Bars from the vendor method stand in for an ASU level: 1, 2, 3, 4 and 5
			             // bars become 1, 2, 4, 8 and 16. No bars, or no such method, keeps 99.
			             // The percentage stays 0 on this path.
			             if(nSignalBars > 0)
			             {
			                 if(nSignalBars == 1)
			                 {
			                	 nSignalLevel = 1;
			                 }
			                 else if(nSignalBars == 2)
			                 {
			                	 nSignalLevel = 2;
			                 }
			                 else if(nSignalBars == 3)
			                 {
			                	 nSignalLevel = 4;
			                 }
			                 else if(nSignalBars == 4)
			                 {
			                	 nSignalLevel = 8;
			                 }
			                 else if(nSignalBars == 5)
			                 {
			                	 nSignalLevel = 16;
			                 }
			             }

			         }
			         else
			         {
			        	 
			             // For example, ASU 15 gives 50%, and ASU 31 gives 103%.
			             int nPercent = (int)(nSignalLevel/30.0f*100);
			             m_nRssiPercent = nPercent;
			         }

			         MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"PhoneStateListener_Tracking:- onSignalStrengthsChanged(GSM):- nSignalLevel = " + nSignalLevel + ",nPercent = " + m_nRssiPercent);
			         
			         for (;;) 
			         {			 
			             // For ASU 2 and above, RSSI equals (ASU - 2) × 2 - 109, which is 2 × ASU
			             // - 113 apart from float truncation. For example, ASU 16 gives -81 dBm,
			             // 99 gives -120, 1 gives -111 and 0 gives -113.
			             if (nSignalLevel == 99) {
			                 m_nRSSI = -120;
			            	
			                 break;
			             } else if (nSignalLevel == 1) {
			                 m_nRSSI = -111;
			            	 
			                 break;
			             } else if (nSignalLevel == 0) {
			                 m_nRSSI = -113;
			            	
			                 break;
			             } else {
			                 rssi = nSignalLevel - 2;
			                 int nRSSIPercent = (int) (rssi / 28.0f * 56);
			                 m_nRSSI = nRSSIPercent - 109;
			                 break;
			             }
			             
			         }   
			         MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc,"PhoneStateListener_Tracking:- onSignalStrengthsChanged(GSM):- RssiValue = " + m_nRSSI + ",RssiPercent = " + m_nRssiPercent);
			         
			         SendUpdateRssiEvent(true);
	
			    }
			}
		}
    /*
     * Reads RSRP and RSRQ from SignalStrength through reflection and derives
     * an RSSI value from them. Returns the default error RSSI when either
     * value is unavailable or the reflection call fails.
     */
     private int CalculateLTERssiLevel(SignalStrength signalStrength, int nLteRSRP, int nLteRSRQ){
      // The reflected RSRP and RSRQ decide the result. The parsed values passed in appear only in
      // the logs.
      int getLteRsrp_result = -1; 
      int getLteRsrq_result = -1;
      Boolean bLogException = false;
      String sExceptionString = "";
      int RSSIVal = RSSIItem.DEFAULT_ERROR.NWD_DEFAULT_ERROR_RSSI.value();
      try {
        Method[] methods = SignalStrength.class.getMethods();
        for(Method mthd:methods){
          if(mthd.getName().equals("getLteRsrp")){
            getLteRsrp_result = (Integer) mthd.invoke(signalStrength);
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD_2696] PhoneStateListener_Tracking:- onSignalStrengthsChanged(CDMA/LTE):- getLteRsrp_result = " + getLteRsrp_result + ",nLteRSRP = " + nLteRSRP);
          }
          if(mthd.getName().equals("getLteRsrq")){
            getLteRsrq_result = (Integer) mthd.invoke(signalStrength);
            MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD_2696] PhoneStateListener_Tracking:- onSignalStrengthsChanged(CDMA/LTE):- getLteRsrq_result = " + getLteRsrq_result + ",nLteRSRQ = " + nLteRSRQ);
          }
        }
        // RSSI = RSRP + 17 - RSRQ. For example, RSRP -100 and RSRQ -10 give -(-10 - 17 + 100) =
        // -73. A value of -1 or Integer.MAX_VALUE for either input keeps the default.
        if(getLteRsrp_result != -1 && getLteRsrp_result != Integer.MAX_VALUE && getLteRsrq_result != -1 && getLteRsrq_result != Integer.MAX_VALUE){
          int RSSI_CONSTANT = 17;
          RSSIVal = getLteRsrq_result - RSSI_CONSTANT - getLteRsrp_result;
          RSSIVal = RSSIVal * (-1);
          MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "PhoneStateListener_Tracking:- onSignalStrengthsChanged(CDMA/LTE)[NWD_2696]:- " +
              "new RSSI to be calculated using 'rsrq = " + RSSI_CONSTANT + " + (rsrp + x)' == " + RSSIVal);
        }
      } catch (SecurityException e){
        sExceptionString = e.getMessage();
        bLogException = true;
        e.printStackTrace();
      } catch (IllegalArgumentException e){
        sExceptionString = e.getMessage();
        bLogException = true;
        e.printStackTrace();
      } catch (IllegalAccessException e){
        sExceptionString = e.getMessage();
        bLogException = true;
        e.printStackTrace();
      } catch (InvocationTargetException e){
        sExceptionString = e.getMessage();
        bLogException = true;
        e.printStackTrace();
      }
      if(bLogException){
        MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "PhoneStateListener_Tracking:- onSignalStrengthsChanged(CDMA/LTE)[NWD_2696]:- sExceptionString is " + sExceptionString);
      }
      return RSSIVal;
    }

	  	@Override
	    public void onCallStateChanged(int state, String incomingNumber)
	  	{

	  		// Idle, ringing and off-hook (0, 1 and 2) are passed through as they are. Any other
	  		// value is reported to the native side as -1.
	  		switch (state)
	  		{
	  			case TelephonyManager.CALL_STATE_IDLE:
	  				m_service.ToastMessage("CALL_STATE_IDLE", MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
	  				MNDLog.v(	"MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc,
	  							"PhoneStateListener_Tracking:- onCallStateChanged:-  PhoneState == CALL_STATE_IDLE");
	  				break;
	  			case TelephonyManager.CALL_STATE_RINGING:
	  				m_service.ToastMessage("CALL_STATE_RINGING", MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
	  				MNDLog.v(   "MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc,
	  							"PhoneStateListener_Tracking:- onCallStateChanged:-  PhoneState == CALL_STATE_RINGING");
	  				break;
	  			case TelephonyManager.CALL_STATE_OFFHOOK:
	  				m_service.ToastMessage("CALL_STATE_OFFHOOK", MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
	  				MNDLog.v(   "MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc,
	  							"PhoneStateListener_Tracking:- onCallStateChanged:-  PhoneState == CALL_STATE_OFFHOOK");
	  				break;
	  			default:
	  				state = -1;
	  				m_service.ToastMessage("Unknown phone state == " + state, MNDProxy.ToastMessageLevel.PRIORITY_DEBUG);
			  		MNDLog.v(   "MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc,
								"PhoneStateListener_Tracking:- onCallStateChanged:-  PhoneState is Unknown phone state == " + state);
	  				break;
	  		} // switch (state)

	  		// send call status to native layer
	  		MNDLog.i("MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc, "PhoneStateListener_Tracking:- Sending CallState to native side");

	  		CSEvent response = new CSEvent (ISEvent.SMEvtMessageType.RESPONSE_MSG);
		      response.SetFromJava();
		      response.SetModule("smwwan");
		      response.SetCommand("callstate");
		      response.SetInt("state", state);
		      response.SetError(0);
		      SendEvent(response);

	  	} // onCallStateChanged

	    @Override
	    public void onDataConnectionStateChanged(int state, int networkType)
	    {
	    	// Runs under the same lock as the polling thread, so only one of them performs the
	    	// disabled-to-enabled switch and its CardDetected.
	    	synchronized(m_CheckWWANEnabledLock)
	    	{
		    	if(m_service == null)
		    	{
		    		MNDLog.e("MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc, "PhoneStateListener_Tracking:- m_service == null!!!");
		    	}
		    	else
		    	{
		    		MNDLog.i(	"MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc,
		    					"PhoneStateListener_Tracking:- OnDataConnectionStateChanged("+networkType+","+state+")");

		    		// disabled mobile data or airplane mode is treated as the card being removed
					int data_enabled = android.provider.Settings.Secure.getInt(m_service.getApplicationContext().getContentResolver(), "mobile_data", -1);
		    		int airplane_mode_enabled = UtilityFuncs.getInstance(m_context).getSystemSettingValue("airplane_mode_on", -1);

		    		// An explicit data-off or airplane-on is handled as the card being removed,
		    		// once per transition. Settings that read as unknown (-1) count as enabled.
		    		if (data_enabled == 0 || airplane_mode_enabled == 1)
		    		{
		    			if (!m_bDeviceDisabled)
		    			{
			    			m_bDeviceDisabled = true;
			    			// Selection is dropped, so notifications stop until DEVICE_SELECTED
			    			// runs again.
			    			m_bDeviceSelected = false;
	
			    			// check if the device was already sent with 'ConnectionStatus', if yes then only we need to send the 'Disconnected'
			    			if(m_bConnectionStatsStarted)
			    			{
			    				// stop checking the status
			    				StopConnectionStatusPolling(true);
	
			    				// stop checking for disconnected
			    				if(m_handler.hasMessages(CHECK_DISCONNECTED_STATUS))
			    				{
			    					MNDLog.i("MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc, "PhoneStateListener_Tracking:- Removing  CHECK_DISCONNECTED_STATUS as onDataConnectionStateChanged meeting 'disconnected' criteria");
			    					m_handler.removeMessages(CHECK_DISCONNECTED_STATUS);
			    				}

		    					m_bInternallConnection = false;
			    				
			    				// send the state change - Disconnected (3)
                                MNDLog.i("MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc, "PhoneStateListener_Tracking:- Sending Disconnect (3) due to airplane_mode_enabled = "+airplane_mode_enabled+" And data_enabled = "+data_enabled);
			    				CSEvent response = new CSEvent (ISEvent.SMEvtMessageType.RESPONSE_MSG);
			    			    response.SetFromJava();
			    			    response.SetModule("smwwan");
			    			    response.SetCommand("Disconnected");
			    			    response.SetInt("disconnectedreason", GetDisconnectedReason());
			    			    response.SetString("currentoperatorname", UtilityFuncs.ReadPhoneState(m_context, "getNetworkOperatorName"));
			    			    response.SetError(0);
			    			    SendEvent(response);
			    			}
	
			    			// send the state change - Remove Embedded Modem 4
	                        MNDLog.i("MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc, "PhoneStateListener_Tracking:- Sending CardNotDetected (4)due to airplane_mode_enabled = "+airplane_mode_enabled+" And data_enabled = "+data_enabled);
		    			    CSEvent notification = new CSEvent (ISEvent.SMEvtMessageType.RESPONSE_MSG);
		    			    notification.SetFromJava();
		    			    notification.SetModule("smwwan");
		    			    notification.SetCommand("CardNotDetected");
		    			    notification.SetError(0);
		    			    SendEvent(notification);
		    			}
		    		}
		    		else
		    		{
		    			// Only a card that was disabled is re-announced. The callback arguments
		    			// play no part in this decision.
		    			if (m_bDeviceDisabled)
		    			{
		    				// Get the Interface Name
		    				if(m_InterfaceName.length() == 0)
		    				{
		    					NetworkInfo[] ni = UtilityFuncs.GetAllNetworkInfo(m_service);
		    					for (int n=0; n< ni.length; n++)
		    	            	{
			    					if (ni[n] != null && ni[n].getType() == ConnectivityManager.TYPE_MOBILE )
			    					{
			    						m_InterfaceName = ni[n].toString();
			    						// Takes the text after "if:" plus one more character as
			    						// the interface name. If "if:" is missing, or at position
			    						// 0, "eth0" is used. The last mobile entry found wins.
			    						if(m_InterfaceName.indexOf("if:") > 0)
			    						{
			    							m_InterfaceName = m_InterfaceName.substring(m_InterfaceName.indexOf("if:") + 4);
			    						}
			    						else
			    						{
			    							// fall back to a default name when if: is not found
			    							m_InterfaceName = "eth0";
			    						}
			    					}
			    					else if (ni[n] == null)
			    					{
			    						MNDLog.e(	"MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc,
			    									"onDataConnectionStateChanged() ni["+ n + "] is returning null");
			    					}
		    	            	}
		    				}
	
	                        m_bDeviceDisabled = false;
		    			    CSEvent notification = new CSEvent (ISEvent.SMEvtMessageType.RESPONSE_MSG);
		    			    notification.SetFromJava();
		    			    notification.SetModule("smwwan");
		    			    notification.SetCommand("CardDetected");
		    			    notification.SetError(0);
		    			    SendEvent(notification);
	
		    			    // Re-selection re-sends PowerChange, device info, roaming and service
		    			    // state to the adaptor.
		    			    m_handler.sendEmptyMessage(DEVICE_SELECTED);
		    			}
		    		}
		    	}
	    	}		// synchronized (m_CheckWWANEnabledLock)!!!
	    }

	    /**
	     * Besides telephony, the Populate methods call this directly. A null location from them
	     * ends here.
	     */
	    @Override
	    public void onCellLocationChanged(CellLocation location)
	    {
	    	if(location == null)
	    	{
	    		MNDLog.e("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "PhoneStateListenerWithoutLTE::onCellLocationChanged(). Skipping as location==null");
	    		return;
	    	}
                      
	    	MNDLog.d("MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc, "PhoneStateListenerWithoutLTE::onCellLocationChanged()");

	    	int nCellID = -1;
	    	int nSID    = -1;
	    	int nNID    = -1;

	    	int nLastCellID = m_nCellID;
	    	int nLastSID    = m_nSID;
	    	int nLastNID    = m_nNID;

	    	boolean bRaiseEvent = false;

	    	String sBaseCellType = "UNKNOWN";

	    	// Determine what type of location we have
	    	if(location instanceof CdmaCellLocation)
	    	{
	    		CdmaCellLocation cdmacl = (CdmaCellLocation)location;
	    		sBaseCellType = "CDMA";
	    		nCellID = cdmacl.getBaseStationId();
	    		nSID    = cdmacl.getSystemId();
	    		nNID    = cdmacl.getNetworkId();
	    	}
	    	else if(location instanceof GsmCellLocation)
	    	{
	    		GsmCellLocation gsmcl = (GsmCellLocation)location;
	    		sBaseCellType = "GSM";
	    		nCellID = gsmcl.getCid();
	    		nSID = gsmcl.getLac();
	    		nNID = -1;

	    		String networkOperator = UtilityFuncs.ReadPhoneState(m_service, "getNetworkOperator");
	  	  		// if this is a GSM phone then we need to get the ID from the phone (MCCMNC)
	  	  		// MCC - There are two-digit and three-digit representations for the Mobile Country Code. 
	    		// For example, the range [119,00,199,99] means that the MCC can be represented by a three digit number in the range [119,199] 
	    		// or a two digit number in the range [00,99]. A particular value may be agreed nationally, internationally or within a region.
	  	  		// MNC - Mobile Network Code
	    		// - can be viewed as a schema of values that can be left-padded with zeroes. For example, the range [1,999] allows for the possibility of either a one-, two- or three-digit MNC.
	    		if(networkOperator == null || networkOperator.length() <= 3)
		  	  	{
	    			MNDLog.d(	"MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc,
	    						"PhoneStateListenerWithoutLTE::onCellLocationChanged() - " +
	    						"networkOperator is null OR networkOperator.length() <= 3");
		  	  	}
		  	  	else
		  	  	{
		  	  		// if the first 3 characters are from the countrycode and the others are from the operator code
			  	  	String mcc = networkOperator.substring(0, 3);
			  	  	String mnc = networkOperator.substring(3);
			  	  	String mccmnc = mcc + mnc;
			  	  	try
			  	  	{
			  	  		// The operator code becomes the NID as a number. For example, "12345"
			  	  		// gives 12345. A missing, short or non-numeric code leaves -1, and the
			  	  		// location is then rejected below.
			  	  		nNID = Integer.parseInt(mccmnc);
			  	  	}
			  	  	catch(NumberFormatException nfe)
			  	  	{
			  	  	}
		  	  	}

	    	}
	    	else
	    	{
	    		MNDLog.d(	"MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc,
	    					"PhoneStateListenerWithoutLTE::onCellLocationChanged() - " +
	    					"Unknown CellLocation type");
	    	}

	    	// If we do not have all the data then don't do anything with it, simply bail
	    	if(nCellID >= 1 && nSID >= 1 && nNID >= 1)
	    	{
	    		if(nCellID != nLastCellID || nSID != nLastSID || nNID != nLastNID)
	    		{
	    			bRaiseEvent = true;

	    			// save the data
	    	    	m_PhoneType = UtilityFuncs.GetPhoneState(m_service, "getPhoneType");
	    	    	m_nNetworkType = UtilityFuncs.GetPhoneState(m_service, "getNetworkType");

	    			m_sBaseCellType = sBaseCellType;
	    			m_nCellID = nCellID;
	    			m_nSID    = nSID;
	    			m_nNID    = nNID;
	    		}
	    	}
	    	else
	    	{
	    		MNDLog.v(	"MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc,
	    					"PhoneStateListenerWithoutLTE::onCellLocationChanged() - invalid data " +
	    					"received, abort");
	    	}

	    	// During a simulation the stored IDs still update, but the IFR engine and the handler
	    	// are not told.
	    	if(!m_bBSIDSimulationStarted)
	    	{
		    	// did we get any new information
		    	if(bRaiseEvent)
		        {

		    		//call IFRPolicyEngine with the change
		    		m_ifrPolicyEngine.onCellLocationChanged(location);

		    		Message msg = Message.obtain();
			    	msg.what = CELL_LOCATION_CHANGED;
		    		Bundle bundle = new Bundle();
		    		bundle.putInt("CellId", m_nCellID);
		    		bundle.putInt("lastCellId", nLastCellID);
		    		bundle.putInt("SID", m_nSID);
		    		bundle.putInt("lastSID", nLastSID);
		    		bundle.putInt("NID", m_nNID);
		    		bundle.putInt("lastNID", nLastNID);
		    		bundle.putString("baseCellType", m_sBaseCellType);
		    		bundle.putInt("NetworkType",  m_nNetworkType);
		    		bundle.putBoolean("bConnectionStatsStarted", m_bConnectionStatsStarted);
		    		bundle.putString("sourceclass", "WWANEngine");
		    		msg.setData(bundle);
	
		    		MNDLog.d(	"MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc,
		    					"PhoneStateListenerWithoutLTE::onCellLocationChanged(), Posting " +
		    					"CELL_LOCATION_CHANGED msg, " +
		    					"m_sBaseCellType " + m_sBaseCellType + ", " +
		    					"m_nCellID " + m_nCellID + ", " +
		    					"m_nSID " + m_nSID + ", " +
		    					"m_nNID " + m_nNID);

		    		m_handler.sendMessage(msg);
		        }
	    	}
	    	else
	    	{
	    		MNDLog.d(	"MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc,
		    				"PhoneStateListenerWithoutLTE::onCellLocationChanged() - Ignored \"real\" " +
		    				"onCellLocationChanged event due to location simulation started");
	    	}
	    }
    }     // class PhoneStateListenerWithoutLTE extends PhoneStateListener

  /**
   * Listener for LTE-specific phone state changes.
   * For now, it listens for CellInfo change.
   */
  @SuppressLint("NewApi")
  private class PhoneStateListenerWithLTE extends PhoneStateListenerWithoutLTE {

    private PhoneStateListenerWithLTE() {
      super();
    }
    
    @Override
    public void onCellInfoChanged(List<CellInfo> cellInfo) {
      // A null list, which the Populate methods can pass, makes the listener fetch cell info
      // itself. It also starts the repeating timer when polling is configured.
      if (cellInfo == null) {
        String sTelephonyService = Context.TELEPHONY_SERVICE;
        TelephonyManager m_telephonyManager = (TelephonyManager) m_service.getApplicationContext().
                                          getSystemService(sTelephonyService);
        if (m_telephonyManager != null) {
          cellInfo = m_telephonyManager.getAllCellInfo();
          MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-3010] PhoneStateListenerWithLTE::onCellInfoChanged()." +
         " called getAllCellInfo()");
        }
        if(m_CellInfoPollingIntervalInMinutes > 0) {
          // 106: cell info polling timer message
          if (!m_handler.hasMessages(CELL_INFO_TIMER)) {
	    // The interval is in minutes. For example, 15 gives 15 × 60 × 1000 = 900000 ms. No second
	    // timer is queued while one is pending.
	    m_handler.sendEmptyMessageDelayed(CELL_INFO_TIMER, (m_CellInfoPollingIntervalInMinutes * 60 * 1000));
            MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-3010] PhoneStateListenerWithLTE::onCellInfoChanged()." +
                  " starting CELL_INFO_TIMER...interval = "+m_CellInfoPollingIntervalInMinutes);
          }
        }
        if (cellInfo == null) {
          MNDLog.i("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "[NWD-3010] PhoneStateListenerWithLTE::onCellInfoChanged()." +
         " List<CellInfo> is null");
          return;
        }
      }
     
      // An empty list changes nothing, and the neighbor list stays as it was.
      if (!cellInfo.isEmpty()) {
          boolean isCellIdentityLteDataFound = false;
          int	nLastCellIDLTE = m_nCellIDLTE;
          int   nLastSIDLTE = m_nSIDLTE;
          int 	nLastNIDLTE = m_nNIDLTE;
          m_WWANSignalStrengthData.clearNeighbors();

          for (CellInfo cellInfoItem : cellInfo) {
            // Unregistered cells are kept as neighbors. Registered cells that are not LTE are
            // skipped.
            if (!cellInfoItem.isRegistered()) {
                m_WWANSignalStrengthData.addPotentialNeighborCell(cellInfoItem);
                continue;
            }
            if (cellInfoItem instanceof CellInfoLte) {
              int nMCC, nMNC, nCellIDLTE, nSIDLTE;

              CellIdentityLte cellIdentityLte = ((CellInfoLte) cellInfoItem).getCellIdentity();
              nMCC = cellIdentityLte.getMcc();

              // An LTE cell with an unset MCC, MNC or cell ID (Integer.MAX_VALUE) is skipped. An
              // unset TAC only becomes -1.
              if (nMCC == Integer.MAX_VALUE) {
                continue;
              }

              nMNC = cellIdentityLte.getMnc();

              if (nMNC == Integer.MAX_VALUE) {
                continue;
              }

              nCellIDLTE = cellIdentityLte.getCi();

              if (nCellIDLTE == Integer.MAX_VALUE) {
                continue;
              }
              
              nSIDLTE = cellIdentityLte.getTac();
              
              if(nSIDLTE == Integer.MAX_VALUE) {
            	  nSIDLTE = -1;
              }
              m_nNetworkType = UtilityFuncs.GetPhoneState(m_service, "getNetworkType");
              m_sBaseCellType = "LTE";
              int nRNC = 0;
              int nENodeB = 0;

              // For example, MCC 123 and MNC 45 give NID 123045. MNC 45 and 045 give the same NID.
              int nNIDLTE = nMCC * 1000 + nMNC;
              nRNC = getRadioNetworkControllerID(nCellIDLTE);
              nENodeB = getENodeBID(nCellIDLTE);

              CellSignalStrengthLte cellSignalStrength = ((CellInfoLte) cellInfoItem).getCellSignalStrength();

              // ASU, level, RNC and eNodeB ID are updated only when the cell reports a valid dBm
              // value.
              if (cellSignalStrength.getDbm() != Integer.MAX_VALUE) {
                m_WWANSignalStrengthData.setSignalStrengthAsLevel(cellSignalStrength.getLevel());
                m_WWANSignalStrengthData.setSignalStrengthAsASU(cellSignalStrength.getAsuLevel());
                m_WWANSignalStrengthData.setRadioNetworkControllerId(nRNC);
                m_WWANSignalStrengthData.setLteENodeBID(nENodeB);
              }

              boolean bRaiseEvent = false;

              // The LTE IDs update on any change, even during a simulation. The IFR engine and
              // CELL_LOCATION_CHANGED are told only when no simulation is running.
              if ((nCellIDLTE != nLastCellIDLTE) || (nSIDLTE != nLastSIDLTE) || (nNIDLTE != nLastNIDLTE)) {
                bRaiseEvent = true;
                m_nCellIDLTE = nCellIDLTE;
                m_nSIDLTE = nSIDLTE;
                m_nNIDLTE = nNIDLTE;
              }

              if (!m_bBSIDSimulationStarted && bRaiseEvent) {
                m_ifrPolicyEngine.onCellInfoChanged(cellInfoItem);

                Message msg = Message.obtain();
                // 100: cell location changed message
                msg.what = CELL_LOCATION_CHANGED;
                Bundle b = new Bundle();
                b.putInt("CellId", m_nCellIDLTE);
                b.putInt("lastCellId", nLastCellIDLTE);
                b.putInt("SID", m_nSIDLTE);
                b.putInt("lastSID", nLastSIDLTE);
                b.putInt("NID", m_nNIDLTE);
                b.putInt("lastNID", nLastNIDLTE);
                b.putString("baseCellType", m_sBaseCellType);
                b.putInt("NetworkType", m_nNetworkType);
                b.putBoolean("bConnectionStatsStarted", m_bConnectionStatsStarted);
                b.putString("sourceclass", "WWANEngine");
                msg.setData(b);

                MNDLog.v("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "PhoneStateListenerWithLTE::onCellInfoChanged() - eCSFB_tracking:" +
                  " Posting CELL_LOCATION_CHANGED msg, m_sBaseCellType: " + m_sBaseCellType + ", LTE CID (getCi): " + 
                  m_nCellIDLTE + ", LTE SID (getPci): " + m_nSIDLTE + ", LTE NID (getMcc, getMnc): " + m_nNIDLTE);
                m_handler.sendMessage(msg);
              }

              isCellIdentityLteDataFound = true;
              // Only the first usable registered LTE cell is used. Cells after it in the list are
              // not added as neighbors.
              break;
            }
          }
          // Legacy neighbor entries are added after the CellInfo ones. A null result ends the
          // method early.
          List<NeighboringCellInfo> neighborCells = UtilityFuncs.GetNeighboringCellInfo(m_service);
          if (neighborCells == null) {
            MNDLog.d("MNDLOG_JAVA_" + m_ConnectivityEngineTypeDesc, "PhoneStateListenerWithLTE::onCellInfoChanged(), " +
                "getNeighboringSellInfo() returned null");
            return;
          }
          for (NeighboringCellInfo cellItem : neighborCells) {
            m_WWANSignalStrengthData.addPotentialNeighborCell(cellItem);
          }
        }
    }
  }
		public class CheckWWANEnabledRunnable implements Runnable
	{

		/**
		 * volatile, so SetFinished called from StopAction's thread is seen by the loop without a
		 * lock.
		 */
		private volatile boolean m_finished = false;

		protected WWANEngine m_engine = null;

		public CheckWWANEnabledRunnable(WWANEngine engine)
		{

		}

		public void SetFinished()
		{
			m_finished = true;
		}

		public void ClearFinished()
		{
			m_finished = false;
		}

		public void run() 
		{
	    	// The polling thread gets a fixed name, which makes it easy to pick out in thread
	    	// dumps.
	    	Thread.currentThread().setName("WWAN Engine Thread");
			
			while(!m_finished)
			{
				// Takes the same lock as onDataConnectionStateChanged. A card re-enabled by both
				// at once is therefore announced only once.
				synchronized(m_CheckWWANEnabledLock)
				{
			    	if(m_service == null)
			    	{
			    		MNDLog.e("MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc, "m_service == null!!!");
			    		// With no service the thread ends for good. Only the next StartAction
			    		// starts a new one.
			    		return;
			    	}

			    	// only check if the device has been selected by the user
			    	if(m_bDeviceSelected)
			    	{
			    		// only check if we have not already enabled it
			    		if(m_bDeviceDisabled)
			    		{
			    			int data_enabled = android.provider.Settings.Secure.getInt(m_service.getApplicationContext().getContentResolver(), "mobile_data", -1);
				    		int airplane_mode_enabled = UtilityFuncs.getInstance(m_context).getSystemSettingValue("airplane_mode_on", -1);

				    		// Stricter than the listener: mobile data must read exactly 1 and
				    		// airplane mode exactly 0. A setting that cannot be read never
				    		// re-enables the card from here.
				    		if(data_enabled == 1 && airplane_mode_enabled==0)
				    		{

				    			// Get the Interface Name
				    			if(m_InterfaceName.length() == 0)
				    			{
			    					NetworkInfo[] ni = UtilityFuncs.GetAllNetworkInfo(m_service);
			    					for (int n=0; n< ni.length; n++)
			    	            	{
			    						if (ni[n] != null && ni[n].getType() == ConnectivityManager.TYPE_MOBILE )
				    					{
				    						m_InterfaceName = ni[n].toString();
				    						if(m_InterfaceName.indexOf("if:") > 0)
				    						{
				    							m_InterfaceName = m_InterfaceName.substring(m_InterfaceName.indexOf("if:") + 4);
				    						}
				    						else
				    						{
				    							// fall back to a default name when if: is not found
				    							m_InterfaceName = "eth0";
				    						}
				    					}
			    						else if (ni[n] == null)
				    					{
				    						MNDLog.e(	"MNDLOG_JAVA_"+ m_ConnectivityEngineTypeDesc,
				    									"run() ni["+ n + "] is returning null");
				    					}
			    	            	}
				    			}
				    			
	                            m_bDeviceDisabled = false;
				    			CSEvent notification = new CSEvent (ISEvent.SMEvtMessageType.RESPONSE_MSG);
				    			notification.SetFromJava();
				    			notification.SetModule("smwwan");
				    			notification.SetCommand("CardDetected");
				    			notification.SetError(0);
				    			SendEvent(notification);

	                            m_handler.sendEmptyMessage(DEVICE_SELECTED);
					    	}
			    		}
			    	}
				} // synchronized(m_CheckWWANEnabledLock)
				
				// check every 5 seconds
				try
				{
					// Sleeps outside the lock, so the listener is not blocked. An interrupt only
					// cuts the sleep short, and the loop ends only through m_finished.
					Thread.sleep(5 * 1000);
				}
				catch(InterruptedException ex)
				{
					ex.printStackTrace();
				}
				
			} // while(!m_finished)
		}
	}
    }
