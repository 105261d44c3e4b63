package com.dallenia.mnd;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.format.Time;
import android.util.TimeFormatException;
import android.widget.Toast;

import com.dallenia.mnd.ConnectivityEngine.RADIO_STATE;
import com.dallenia.mnd.DataUsagePolicyEngine.ResultHandler.DataUsagePolicyEvent;
import com.dallenia.mnd.DataUsagePolicyEngine.ResultHandler.DataUsageSuspendedState;
import com.dallenia.mnd.MNDProxy.ToastMessageLevel;
import com.dallenia.nwd.common.BaseStationSetting;
import com.dallenia.nwd.common.NetWiseConstants.MobilityState;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import com.dallenia.smevent.ISMEventEngineWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

/**
 * The status thread reads m_policySettingsEngine, m_bScreenOn and m_handler of this object
 * directly; everything else is driven through m_handler and the public entry points below.
 */
public final class RadioPolicyEngine {
    /**
     * The screen-off polling loop and the thread running it; Stop ends and nulls the thread, and
     * Start builds a new Thread around the same runnable, so the runnable's fields carry over
     * between runs.
     */
    private PolicyEngineStatusRunnable m_engineStatusRunnable = null;
    private Thread m_engineStatusRunnableThread = null;
    private MNDService m_MNDService = null;
    /**
     * Opened once in the constructor with the same store name and flags used by the other methods;
     * read and written here for the background-scan timing keys.
     */
    private SharedPreferences mPrefs = null;
    private MessageHandler m_handler = null;
    private PolicySettingsEngine m_policySettingsEngine = null;
    private RadioPolicyListManager m_radioPolicyListManager = null;
    /**
     * Starts true so HandleMessage, UpdateRadioState, UpdateNetworkState, UpdateServiceState and
     * EvaluatePolicy ignore everything until Start clears it; Stop sets it again.
     */
    private Boolean m_bStopped = true;
    /**
     * Mutable holder handed to the list manager's IsInPolicy call in IsInPolicyDueToToD;
     * EvaluatePolicy reads the index back to pick the active time-of-day entry of
     * m_currentBaseStationSettings.
     */
    private ActiveToDIndex m_activeToDIndex = new ActiveToDIndex();
    /**
     * Last radio state reported through UpdateRadioState; UNKNOWN means no report yet since
     * construction or Stop, which UpdateRadioState treats as the start-up baseline rather than as
     * a change.
     */
    private RADIO_STATE m_wimaxRadioState = RADIO_STATE.UNKNOWN;
    private RADIO_STATE m_wifiRadioState = RADIO_STATE.UNKNOWN;
    /**
     * Set whenever the matching radio state changes; EvaluatePolicy subtracts the Wi-Fi one from
     * the Wi-Fi connect time, and isBackgroundScanModeEnabledOnDevice uses it as the moment Wi-Fi
     * went off.
     */
    private Time m_wifiRadioStateTime = new Time();
    private Time m_wimaxRadioStateTime = new Time();
    private NetworkInfo.State m_wifiNetworkState = NetworkInfo.State.UNKNOWN;
    private NetworkInfo.State m_wimaxNetworkState = NetworkInfo.State.UNKNOWN;
    /**
     * Set when the network state changes; the Wi-Fi value is the connect time used by the WiMAX
     * shut-off check in EvaluatePolicy.
     */
    private Time m_wifiNetworkStateTime = new Time();
    private Time m_wimaxNetworkStateTime = new Time();
    /**
     * CDMA or GSM cell identity from the last CELL_LOCATION_CHANGED message; -1 means not known
     * and -2 is written by ResetCellTowerInformation when an LTE update takes over.
     */
    private int m_nCellID = -1;
    private int m_nSID = -1;
    private int m_nNID = -1;
    /**
     * LTE identity parsed from the LTE broadcast, with the same -1 and -2 conventions; reset to -2
     * when a non-LTE cell with a positive id arrives.
     */
    private int m_nLTECellID = -1;
    private int m_nLTESID = -1;
    private int m_nLTENID = -1;
    /**
     * Technology of the last cell update: "CDMA" or "GSM" from the phone listener, "LTE" from the
     * LTE broadcast, or empty when the bundle carries no type, as with simulated cells;
     * IsInPolicyDueToToD picks the lookup family from it.
     */
    private String m_scurrentbaseCellType = "";
    /**
     * Policy entry for the current cell as chosen by IsInPolicyDueToToD: the matched entry while
     * inside a time-of-day window, otherwise the one whose next window starts soonest; null until
     * a lookup finds one.
     */
    private BaseStationSetting m_currentBaseStationSettings = null;
    /**
     * End time of the time-of-day window being enforced; non-null means EvaluatePolicy has already
     * entered that window, and only POLICY_END_TOD and Stop set it back to null.
     */
    private Time m_currentEndToD = null;
    private Boolean m_bAirplane_Mode_Enabled = false;
    /**
     * -1 before the first call so setPowerConnnected always forwards its first value; afterwards 1
     * for connected and 0 for not.
     */
    private int m_iLastPowerConnectedState = -1;
    private MNDRadioManagementHelper m_wimaxRadioManager = null;
    private MNDRadioManagementHelper m_wifiRadioManager = null;
    /**
     * What the engine last asked of each radio: ENABLING and DISABLING are set just before
     * SetRadioState, and UpdateRadioState promotes them to ENABLED or DISABLED when the matching
     * report arrives; any other state change is treated as external.
     */
    private RadioPolicyAction m_eLastWifiRadioPolicyAction = RadioPolicyAction.NONE;
    private RadioPolicyAction m_eLastWimaxRadioPolicyAction = RadioPolicyAction.NONE;
    private Time m_lastWifiRadioPolicyActionTime = new Time();
    private Time m_lastWimaxRadioPolicyActionTime = new Time();
    /**
     * When non-null, the time before which EvaluatePolicy will not switch the radio off; cleared
     * by IsWifiRadioOffDelayed or IsWimaxRadioOffDelayed once it has passed, or by being in
     * policy.
     */
    private Time m_DelayedWifiRadioOffTime = null;
    private Time m_DelayedWimaxRadioOffTime = null;
    /**
     * Wall-clock milliseconds until which management of the radio is suspended after a user
     * action; 0 means none and Long.MAX_VALUE means until something clears it. Persisted under
     * WifiSuspendDuration and WimaxSuspendDuration and reloaded by Start.
     */
    private long m_lWifiRadioPolicy_SuspendUntil = 0;
    private long m_lWimaxRadioPolicy_SuspendUntil = 0;
    /**
     * Set when EvaluatePolicy turns WiMAX off because Wi-Fi connected soon after coming up; blocks
     * re-enabling WiMAX until Wi-Fi is no longer connected.
     */
    private Boolean m_bWimaxDisabledDueToWiFiConnected = false;
    /**
     * Loaded in Start from the WifiEnforcedRadio and WimaxEnforcedRadio preferences: true means
     * the radio was on because this engine turned it on before a restart, so the first ENABLED
     * report resumes enforcement instead of suspending management.
     */
    private Boolean m_bWifiEnforcedInPreviousInstance = false;
    private Boolean m_bWimaxEnforcedInPreviousInstance = false;
    /**
     * While true, real cell-location callbacks are dropped and only SimulatedBSID feeds
     * CELL_LOCATION_CHANGED.
     */
    private Boolean m_bBSIDSimulationStarted = false;
    private Boolean m_bScreenOn = false;
    /**
     * True from RequestWiFiScan until the request fails or ClearRequestForWifiScan runs; while
     * set, switch-off paths that consult IsWifiRadioOnForScan leave Wi-Fi on.
     */
    private Boolean m_bRadioOnForScan = false;
    /**
     * Set when a scan request is cleared with the radio meant to stay on; cleared by any network
     * DISCONNECTED report, screen off, or the radio-off at window end.
     */
    private Boolean m_bRadioLeftOnAfterScanRequestCleared = false;
    /**
     * True while the Wi-Fi suspension is Long.MAX_VALUE because the engine's own scan enable
     * succeeded; ClearRequestForWifiScan uses it to know the suspension is the scan's to lift.
     */
    private Boolean m_bWifiRadioManagementSuspendedForScan = false;
    private MobilityState m_mobilityState = MobilityState.UNKNOWN;
    /**
     * Number of policy entries reported by the list manager once settings are ready; 0 makes
     * IsInPolicyDueToToD return false without any lookup.
     */
    private long m_lBSIDCount = 0;
    private Boolean m_bDataHogRunning = false;
    private Boolean m_bCarrierOffloadOverride = false;
    /**
     * -1 uses the real roaming flag from the ServiceState; 1 forces roaming and any other value
     * forces not roaming, as applied by the ROAMING_SIMULATION_STARTED case.
     */
    private int	m_nRoamingSimulationMode = -1;
    /**
     * Latest and previous ServiceState objects; the latest one is reapplied at readiness and when
     * simulation ends.
     */
    private ServiceState m_ServiceState = null;
    private ServiceState m_PreviousServiceState = null;
    private Boolean  m_bRoaming = false;
    private Boolean  m_bBackgroundScanNetworkAvailable = false;
    private Boolean m_bIsCharging = false;
    /**
     * Set by POLICY_END_TOD and consumed by the next EvaluatePolicy, so the evaluation right after
     * a window ends is handled as an exit even though m_currentEndToD was just cleared.
     */
    private Boolean m_bEvaluatingAfterETODReceived = false;
    private Boolean m_ERatePolicyOn = false;
    private Boolean m_bLTECellEventMissedOnstartup = false;
    /**
     * Last network type family from the service-state broadcast, -1 until one arrives; a value of
     * 2 makes IsInPolicyDueToToD use the LTE lookups whatever m_scurrentbaseCellType says.
     */
    private int m_nNetworkTypeFamily = -1;

    /**
     * Preference key for the time of the last background scan, written by
     * setBackgroundScanModeEnabled and read by isBackgroundScanModeEnabledOnDevice.
     */
    private static final String LAST_WIFI_BACKGROUND_SCAN_TIME = "LAST_WIFI_BACKGROUND_SCAN_TIME";
    /**
     * Message codes for m_handler; registerHandler is given code 0, and case 0 of HandleMessage
     * reads a broadcast Intent from msg.obj, so these codes must stay distinct from 0.
     */
    public static final int CELL_LOCATION_CHANGED = 100;
    public static final int CHECK_POLICY_SETTINGS_READY = 101;
    public static final int CHECK_POLICY = 102;
    public static final int WIFI_RADIO_OFF = 103;
    public static final int CHECK_WIMAX_RADIO_OFF_DELAY = 104;
    public static final int CHECK_WIFI_RADIO_OFF_DELAY = 105;
    public static final int WIMAX_RADIO_POLICY_SUSPENTION_END = 106;
    public static final int WIFI_RADIO_POLICY_SUSPENTION_END = 107;
    public static final int POLICY_END_TOD = 108;
    public static final int POLICY_BEGIN_TOD = 109;
    public static final int SCREEN_OFF_LOCATION_CHECK = 110;
    public static final int ROAMING_SIMULATION_STARTED = 111;

    /**
     * Engine-side view of each radio, kept apart from the reported radio state so UpdateRadioState
     * can tell the engine's own switches from a user's.
     */
    enum RadioPolicyAction {
        NONE,
        ENABLING,
        ENABLED,
        DISABLING,
        DISABLED;
    };

    /**
     * Selects the module and command names in SendRadioManagementMessage.
     */
    enum RadioType {
        WLAN,
        WIMAX;
    };

    /**
     * STARTED sends radioon true in SendRadioManagementMessage, STOPPED sends false.
     */
    enum EnforcementEvent {
        STARTED,
        STOPPED;
    };

    /**
     * Built with the no-argument Handler constructor inside RadioPolicyEngine's constructor, so it
     * runs on the Looper of the thread that built the engine; every message is forwarded to
     * HandleMessage.
     */
    class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            RadioPolicyEngine.this.HandleMessage(msg);
            super.handleMessage(msg);
        }
    }

    /**
     * Index of the matching time-of-day entry, -1 when none; an object rather than an int so the
     * list manager can write its result during IsInPolicy.
     */
    class ActiveToDIndex {
        int m_nToDIndex = -1;

        public ActiveToDIndex() {
        }

        void SetIndex(int nIndex) {
            m_nToDIndex = nIndex;
        }

        int GetIndex() {
            return m_nToDIndex;
        }
    }

    // This needs to be a runnable
    public class PolicyEngineStatusRunnable implements java.lang.Runnable {
        /**
         * volatile because Stop sets it from another thread while run() polls it about once per
         * second.
         */
        private volatile boolean m_finished = false;
        private RadioPolicyEngine m_engine = null;
        private Time m_timeNextCellLocationUpdate = new Time();
        private Time m_now = new Time();
        /**
         * Defaults until SetParameters installs ScreenOffMonitorSleepDuration and
         * ScreenOffMonitorUpdateDuration: wake every 10 seconds, post a location check at most
         * about every 60.
         */
        private int m_nSleepDurationSeconds = 10;
        private int m_nUpdateDurationSeconds = 60;

        public PolicyEngineStatusRunnable(RadioPolicyEngine engine) {
            m_engine = engine;
        }

        public void SetFinished() {
            m_finished = true;
        }
        
        public void ClearFinished() {
            m_finished = false;
        }
        
        /**
         * Called from CHECK_POLICY_SETTINGS_READY on the handler thread; the loop uses the new
         * values from its next pass, though the deadline already set keeps its old period once.
         */
        public void SetParameters(int nSleepDelay, int nCheckDelay) {
            m_nSleepDurationSeconds = nSleepDelay;
            m_nUpdateDurationSeconds = nCheckDelay;
        }
        
        /**
         * Loops until SetFinished: sleeps in one-second steps so Stop is noticed within about a
         * second, and while the screen is off posts SCREEN_OFF_LOCATION_CHECK once the update
         * deadline has passed. With sleep 10 and update 60, wake-ups land at about 10, 20, ...
         * seconds and the first one past the 60 s deadline posts the check, so roughly every 60 to
         * 70 seconds. An interrupt is only printed and the loop carries on.
         */
        @Override
        public void run() {

            Thread.currentThread().setName("Radio Policy Status Thread");
            MNDLog.v("MNDLOG_JAVA_RADIO_POLICY_ENGINE_STATUS_THREAD", "THREAD ENTER");
            int nRepeat = 0;
            long lNowMS = 0;

            // The first deadline is one update period after the thread starts, so no screen-off
            // check is posted right away.
            m_timeNextCellLocationUpdate.setToNow();
            lNowMS = m_timeNextCellLocationUpdate.toMillis(false);
            lNowMS += m_nUpdateDurationSeconds * 1000;
            m_timeNextCellLocationUpdate.set(lNowMS);

            // Periodically, while the screen is off, request a location update to get
            // cell tower updates

            while (!m_finished) {
                try {
                    // Before the policy settings are ready nothing is posted; the else branch just
                    // idles in ten one-second steps.
                    if (m_engine.m_policySettingsEngine.ArePolicySettingsReady()) {
                        nRepeat = m_nSleepDurationSeconds;
                        while (nRepeat-- > 0) {
                            Thread.sleep(1000);
                            if (m_finished)
                                break;
                        }
                        if (!m_finished) {
                            m_now.setToNow();
                            // The next deadline is counted from now rather than from the old
                            // deadline, so a late wake-up shifts the schedule instead of firing
                            // twice in a row.
                            if (m_now.after(m_timeNextCellLocationUpdate) == true) {
                                m_timeNextCellLocationUpdate.setToNow();
                                lNowMS = m_timeNextCellLocationUpdate.toMillis(false);
                                lNowMS += m_nUpdateDurationSeconds * 1000;
                                m_timeNextCellLocationUpdate.set(lNowMS);

                                // Removing before sending keeps at most one check queued if the
                                // handler thread falls behind.
                                if (m_engine.m_bScreenOn == false) {
                                    m_engine.m_handler.removeMessages(SCREEN_OFF_LOCATION_CHECK);
                                    m_engine.m_handler.sendEmptyMessage(SCREEN_OFF_LOCATION_CHECK);
                                }
                            }
                        }
                    }
                    else {
                        // Fixed ten-second idle step while waiting for settings; SetParameters has
                        // not run yet at this point.
                        nRepeat = 10;
                        while (nRepeat-- > 0) {
                            Thread.sleep(1000);
                            if (m_finished)
                                break;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            MNDLog.v("MNDLOG_JAVA_RADIO_POLICY_ENGINE_STATUS_THREAD", "THREAD EXIT");
        }
    }

    /**
     * Plain holder filled from a CellLocation by SetLocationValues; fields stay -1 when the
     * location is null or of an unknown type.
     */
    class TelephonyValues {
        public int nCellID = -1;
        public int nSID = -1;
        public int nNID = -1;

        public TelephonyValues() {
        }

        /**
         * Maps both location types onto the cell, SID, NID triple used as policy keys: CDMA gives
         * base station, system and network ids; GSM gives cell id and LAC as cell and SID, with
         * the network operator string parsed as NID.
         */
        public void SetLocationValues(CellLocation location) {
            if (location == null) {
                MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "TelephonyValues::SetLocationValues - location == null!" );
            }
            else if (location instanceof CdmaCellLocation) {

                int nCheckedBaseStationId = -1;
                int nCheckedSID = -1;
                int nCheckedNID = -1;

                CdmaCellLocation cdmaLocation = (CdmaCellLocation) location;

                nCheckedBaseStationId = cdmaLocation.getBaseStationId();

                nCheckedSID = cdmaLocation.getSystemId();

                nCheckedNID = cdmaLocation.getNetworkId();

                nCellID = nCheckedBaseStationId;
                nSID = nCheckedSID;
                nNID = nCheckedNID;
            }
            else if (location instanceof GsmCellLocation) {
                GsmCellLocation gsmLocation = (GsmCellLocation) location;

                int nCheckedBaseStationId = -1;
                int nCheckedSID = -1;
                int nCheckedNID = -1;

                nCheckedBaseStationId = gsmLocation.getCid();
                nCheckedSID = gsmLocation.getLac();
                nCheckedNID = -1;

                // A numeric operator string such as "12345" becomes NID 12345; a null, empty or
                // non-numeric value makes parseInt throw NumberFormatException, which is swallowed
                // and leaves NID at -1.
                String strNID = UtilityFuncs.ReadPhoneState(m_MNDService, "getNetworkOperator");

                try {
                    MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "TelephonyValues::SetLocationValues - strNID == " + strNID );
                    nCheckedNID = Integer.parseInt(strNID);
                } catch (NumberFormatException exception) {
                } catch (RuntimeException exception) {
                    MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "TelephonyValues::SetLocationValues - Exception from Parsing the NID [" + strNID + "]" );
                }

                nCellID = nCheckedBaseStationId;
                nSID = nCheckedSID;
                nNID = nCheckedNID;
            } else {
                MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "TelephonyValues::SetLocationValues - Unknown Cell Location Type" );
            }
        }

    }

    /**
     * Order matters: the battery holder exists before the status thread or any message can reach
     * it, and the list manager singleton is created before the thread starts. The thread runs from
     * here on, but the CHECK_POLICY_SETTINGS_READY posted at the end is dropped by HandleMessage
     * unless Start has cleared m_bStopped within the one-second delay; Start posts its own copy.
     */
    public RadioPolicyEngine(PolicySettingsEngine policySettingsEngine, MNDService service) {
        m_MNDService = service;
        // MODE_MULTI_PROCESS makes the store reread values written by other processes; the same
        // name and flags are repeated wherever the store is opened in this class.
        mPrefs = m_MNDService.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

        m_policySettingsEngine = policySettingsEngine;
        m_handler = new RadioPolicyEngine.MessageHandler();

        m_BatteryStatus = new BatteryStatus();

        // This needs to be started early.. just the thread, not the running of it.
        m_engineStatusRunnable = new PolicyEngineStatusRunnable(this);
        // get instance which will trigger the creation of the list manager, make sure it occurs early.
        m_radioPolicyListManager = RadioPolicyListManager.GetInstance();
        
        m_engineStatusRunnableThread = new Thread(m_engineStatusRunnable);

        m_engineStatusRunnable.ClearFinished();
        m_engineStatusRunnableThread.start();

        m_handler.sendEmptyMessageDelayed(CHECK_POLICY_SETTINGS_READY, 1000);
    }
    
    /**
     * Undoes Start and resets runtime state so the next Start begins from a fresh baseline: radio
     * and network states return to UNKNOWN, which makes the next UpdateRadioState reports act as
     * start-up reports again. Suspensions are zeroed in memory only; the persisted values remain
     * and Start reloads them. It is also called from CHECK_POLICY_SETTINGS_READY when radio
     * management is disabled.
     */
    public void Stop() {
        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Stop");

        m_bStopped = true;
        m_bLTECellEventMissedOnstartup = false;
        SystemActionListener.getInstance().unregisterHandler(m_handler);
        // Phone-state callbacks stop before the removals below, so no new CELL_LOCATION_CHANGED
        // from the listener is queued after them.
        UtilityFuncs.TMListen(m_MNDService, mPhoneListener, PhoneStateListener.LISTEN_NONE);

        // remove the messages from the queue
        m_handler.removeMessages(CELL_LOCATION_CHANGED);
        // Together with the removal just above, clears the queued timers so nothing fires into a
        // stopped engine; SCREEN_OFF_LOCATION_CHECK and ROAMING_SIMULATION_STARTED are left
        // queued, but HandleMessage drops them while m_bStopped is true.
        m_handler.removeMessages(CHECK_POLICY);
        m_handler.removeMessages(CHECK_POLICY_SETTINGS_READY);
        m_handler.removeMessages(CHECK_WIFI_RADIO_OFF_DELAY);
        m_handler.removeMessages(CHECK_WIMAX_RADIO_OFF_DELAY);
        m_handler.removeMessages(POLICY_BEGIN_TOD);
        m_handler.removeMessages(POLICY_END_TOD);
        m_handler.removeMessages(WIFI_RADIO_OFF);
        m_handler.removeMessages(WIFI_RADIO_POLICY_SUSPENTION_END);
        m_handler.removeMessages(WIMAX_RADIO_POLICY_SUSPENTION_END);
        
        // m_iLastPowerConnectedState, m_ERatePolicyOn and the LTE ids are not reset here, so those
        // values carry into the next Start.
        m_lWifiRadioPolicy_SuspendUntil = 0;
        m_lWimaxRadioPolicy_SuspendUntil = 0;
        m_bWimaxDisabledDueToWiFiConnected = false;
        m_bWifiEnforcedInPreviousInstance = false;
        m_bWimaxEnforcedInPreviousInstance = false;
        m_bBSIDSimulationStarted = false;
        m_currentBaseStationSettings = null;
        m_DelayedWifiRadioOffTime = null;
        m_DelayedWimaxRadioOffTime = null;
        m_currentEndToD = null;
        m_wifiRadioState = RADIO_STATE.UNKNOWN;
        m_wimaxRadioState = RADIO_STATE.UNKNOWN;
        m_wifiNetworkState = NetworkInfo.State.UNKNOWN;
        m_wimaxNetworkState = NetworkInfo.State.UNKNOWN;
        m_nCellID = -1;
        m_nSID = -1;
        m_nNID = -1;
        m_nRoamingSimulationMode = -1;
        m_bRadioOnForScan = false;
        m_bWifiRadioManagementSuspendedForScan = false;

        // Clear the list data the policy engine kept loaded.
        RadioPolicyListManager.Close();

        // Signals the status thread, checks isAlive every 100 ms for up to 30 tries (about three
        // seconds), then joins, which waits for the thread to exit however long that takes.
        // Nulling the field lets Start create a fresh thread.
        if (m_engineStatusRunnableThread != null) {
            if (m_engineStatusRunnableThread.isAlive()) {
                m_engineStatusRunnable.SetFinished();
                
                int nRetry = 0;
               
                while (m_engineStatusRunnableThread.isAlive()) {
                    nRetry++;
                    if (nRetry > 30)
                        break;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                
                try {
                    m_engineStatusRunnableThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            m_engineStatusRunnableThread = null;
        }
    }

    /**
     * Clears the stopped flag, restarts the status thread if Stop removed it, listens for cell
     * location when coarse location permission is granted, reloads suspensions and enforced-radio
     * flags from preferences, and schedules the readiness poll that finishes initialization.
     */
    public void Start() {
        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Start");
 
        m_bStopped = false;
        // The thread is only null after Stop; the constructor's thread is still running on the
        // first Start.
        if (m_engineStatusRunnableThread == null) {
            m_engineStatusRunnable.ClearFinished();
            m_engineStatusRunnableThread = new Thread(m_engineStatusRunnable);
            m_engineStatusRunnableThread.start();
        }
        m_bLTECellEventMissedOnstartup = false;

        // Without the permission no listener is registered, and CHECK_POLICY_SETTINGS_READY skips
        // its priming call too, so non-LTE cell ids then arrive only through SimulatedBSID.
        if (m_MNDService.isCoarseLocationPermissionGranted()) {
            UtilityFuncs.TMListen(m_MNDService, mPhoneListener, PhoneStateListener.LISTEN_CELL_LOCATION);
        }

        SharedPreferences prefs = m_MNDService.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        // These values decide how the first radio reports are handled in UpdateRadioState, so they
        // must be loaded before any report arrives after Start.
        m_lWifiRadioPolicy_SuspendUntil = prefs.getLong("WifiSuspendDuration", 0L);
        m_lWimaxRadioPolicy_SuspendUntil = prefs.getLong("WimaxSuspendDuration", 0L);
        m_bWifiEnforcedInPreviousInstance = prefs.getBoolean("WifiEnforcedRadio", false);
        m_bWimaxEnforcedInPreviousInstance = prefs.getBoolean("WimaxEnforcedRadio", false);

        // The poll repeats every second until settings are ready; initialization and the first
        // evaluation hang off it.
        m_handler.sendEmptyMessageDelayed(CHECK_POLICY_SETTINGS_READY, 1000);
    }
   
    /**
     * Returns "UP" when some interface whose name contains ifName has a non-loopback address, else
     * "DOWN"; as a substring test, "wl0" would also match "wl0.1". A NullPointerException thrown
     * by getNetworkInterfaces itself leaves retry true, so the call is repeated after a 200 ms
     * sleep, five attempts at most; one thrown while walking the list comes after retry was
     * cleared, so the loop ends. A SocketException ends it as well.
     */
    public String GetInterfaceStatus(String ifName)
    {
        MNDLog.v("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "GetInterfaceStatus ENTER :- Searching for Interface name: " + ifName);
        String sReturn = "DOWN";//returned value is initialised to down. 
        
        boolean retry = true;//Flag to determine if the getting NetworkInterfaces are to be repeated.
        int count =0;
        
        while(retry)//Retry loop used if an NPE occurs while getting the interfaces, limited to 5 attempts.
        {
        	count++;
            try {
                // iterate over available interfaces, searching for name specified in ifName string
                 Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                // Cleared right after the call, so only a failure of getNetworkInterfaces itself
                // can lead to another pass.
                retry = false;
                if(en != null)
                {
	                while (en.hasMoreElements()) 
	                {
	                	NetworkInterface intf = en.nextElement();
	                    MNDLog.v("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "GetInterfaceStatus - Found Interface: " + intf.getName());
	                    Enumeration<InetAddress> enumIPAddr = intf.getInetAddresses();
	                    while (enumIPAddr.hasMoreElements()) 
	                    {
	                    	InetAddress iNetAddress = enumIPAddr.nextElement();    
	                        // Interfaces with only loopback addresses never count; each
	                        // non-loopback address of a matching interface sets the same "UP"
	                        // again.
	                        if (!iNetAddress.isLoopbackAddress()) 
	                        {
	                    	String sInterfaceName = intf.getName();
	                        if(sInterfaceName.contains(ifName))
	                        	sReturn = "UP";
	                    	}
	                    }
	                }
                }
                else
                {
                	 MNDLog.v("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "GetInterfaceStatus - NetworkInterface.getNetworkInterfaces() == NULL");
                }
            } catch (NullPointerException e) {
                MNDLog.e("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "GetInterfaceStatus Exception: " + e.toString());
                // On the fifth attempt retry is forced false, so the loop ends even when the
                // failure came from getNetworkInterfaces.
                if(count < 5)
                {
                    try {
                        MNDLog.v("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Retry after sleep 200ms!!");
                        Thread.sleep(200);
                    } catch (InterruptedException ie) {
                        MNDLog.e("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "sleep is interrupted!!");
                    }
                }
                else
                	retry = false;
            } catch (SocketException e) {
                MNDLog.e("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "GetInterfaceStatus Exception: " + e.toString());
                retry = false;
            } 
        }//End While loop.
        MNDLog.v("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "GetInterfaceStatus EXIT :- sReturn is  = " + sReturn);
        return sReturn;
    }

    /**
     * Re-evaluates at once only on an actual change of mobility; the location argument is not
     * consulted.
     */
    void MobilityStateChanged(MobilityState mobilityState, Location location) {
        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "MobilityStateChanged: " + mobilityState.toString());
        if (m_mobilityState != mobilityState) {
            m_mobilityState = mobilityState;
            m_handler.removeMessages(CHECK_POLICY);
            m_handler.sendEmptyMessage(CHECK_POLICY);
            MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Handling MobilityStateChanged-Remove and Sending (CHECK_POLICY)");
        }
    }
    
    /**
     * Handles radio on/off reports per connection type. The first report after construction or
     * Stop (stored state UNKNOWN) sets the baseline; later changes are debounced into a
     * CHECK_POLICY five seconds on and classified as the engine's own (following ENABLING or
     * DISABLING), airplane-mode side effects, or user actions, which suspend radio management.
     * Types other than Wi-Fi and WiMAX are ignored, as are repeats of the stored state.
     */
    public void UpdateRadioState(RADIO_STATE eRadioState, int nType) {
        if (m_bStopped == true)
            return;

        // The enforced flags are read once at entry, so that value decides whether a STOPPED
        // notification is due in the branches below.
        SharedPreferences prefs = m_MNDService.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        Editor editor = prefs.edit();
        Boolean bWimaxEnforcedRadio = prefs.getBoolean("WimaxEnforcedRadio", false);
        Boolean bWifiEnforcedRadio = prefs.getBoolean("WifiEnforcedRadio", false);

        switch (nType) {
        case ConnectivityManager.TYPE_WIFI: {
                
                if (m_wifiRadioState != eRadioState) {
                    // Start-up baseline: there is nothing to compare against yet, so no debounce
                    // is used.
                    if (m_wifiRadioState == RADIO_STATE.UNKNOWN) {
                        // This is probably the initial state on startup.                                    
                        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE",
                                "UpdateRadioState: WIFI " + eRadioState.toString() + "\n" +
                                "m_bWifiEnforcedInPreviousInstance = " + (m_bWifiEnforcedInPreviousInstance.booleanValue() == true ? "TRUE" : "FALSE"));
                        m_wifiRadioState = eRadioState;
                        m_wifiRadioStateTime.setToNow();
                        if (eRadioState == RADIO_STATE.ENABLED) {
                            // The radio is on because this engine turned it on before a restart,
                            // so enforcement resumes as ENABLED and the STARTED notification is
                            // sent again.
                            if (m_bWifiEnforcedInPreviousInstance) {
                                m_eLastWifiRadioPolicyAction = RadioPolicyAction.ENABLED;
                                SendRadioManagementMessage(RadioType.WLAN, EnforcementEvent.STARTED);
                            }
                            else {
                                // Otherwise the radio was already on when the engine started,
                                // which is treated like a user choice: with ERate on, management
                                // is suspended for the ERate override duration, else indefinitely.
                                // This start-up suspension is kept in memory only.
                                if (IsERatePolicyOn("") == true) {
                                    MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "UpdateRadioState: WIFI Radio Management suspended for ERate Override Duration");
                                    Time now = new Time();
                                    now.setToNow();
                                    m_lWifiRadioPolicy_SuspendUntil = now.toMillis(true);
                                    // Defaults to 21600 seconds when there is no ERate data-usage
                                    // object; from now, the suspension then ends 21,600,000 ms
                                    // later.
                                    int overrideDuration = 21600;
                                    if (m_policySettingsEngine.datausageforemcs != null)
                                        overrideDuration = m_policySettingsEngine.datausageforemcs.m_UserOverrideDuration;
                                    m_lWifiRadioPolicy_SuspendUntil += (overrideDuration * 1000);
                                }
                                else {
                                    MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "UpdateRadioState: WIFI Radio Management suspended indefinitely");
                                    m_lWifiRadioPolicy_SuspendUntil = Long.MAX_VALUE;
                                }
                            }
                        }
                        else if (bWifiEnforcedRadio == true) {
                            // The radio came up off but the preferences still say the engine had
                            // enforced it: tell the listener enforcement stopped and clear the
                            // flag so it is not sent again.
                            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Track_DetailedConnectionState:- mndenforcedradionotification('radioon', false) event for Wifi when  m_wifiRadioState == RADIO_STATE.UNKNOWN on startup");
                            SendRadioManagementMessage(RadioType.WLAN, EnforcementEvent.STOPPED);
                            editor.putBoolean("WifiEnforcedRadio", false);
                            editor.commit();
                        }
                        
                        // If settings are already ready, evaluate now; otherwise the readiness
                        // poll leads to the first evaluation through setPowerConnnected.
                        if (m_policySettingsEngine.ArePolicySettingsReady()) {
                            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Initial Wi-Fi radio state received after policy settings ready!");
                            m_handler.removeMessages(CHECK_POLICY);
                            m_handler.sendEmptyMessage(CHECK_POLICY);
                            MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Handling UpdateRadioState-Remove and Sending (CHECK_POLICY) for WiFi");
                        }
                    }
                    else { // this is the radio state changing after we've been set up and
                           // we have a baseline.. let's get going!
                        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "UpdateRadioState: WIFI " + eRadioState.toString());
                        // Delay the policy evaluation for 5 seconds to prevent radio state thrashing.
                        m_handler.removeMessages(CHECK_POLICY);
                        m_handler.sendEmptyMessageDelayed(CHECK_POLICY, 5000);
                        MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Handling UpdateRadioState-Remove and Sending (CHECK_POLICY) by 5000ms for WiFi");

                        // The CHECK_POLICY posted above runs later on this same thread, so it sees
                        // the state and time stored here.
                        m_wifiRadioState = eRadioState;
                        m_wifiRadioStateTime.setToNow();
                        if (eRadioState == RADIO_STATE.ENABLED) {
                            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "WIFI_STATE_ENABLED event.");

                            // After the engine's own ENABLING the enable is recorded as ENABLED
                            // and announced. If the radio was turned on for RequestWiFiScan,
                            // management is suspended indefinitely and marked as scan-owned so
                            // ClearRequestForWifiScan can lift it, then the scan starts now that
                            // the radio is up.
                            if ( m_eLastWifiRadioPolicyAction == RadioPolicyAction.ENABLING ) {
                                SetLastWifiRadioPolicyAction(RadioPolicyAction.ENABLED);
                                SendRadioManagementMessage(RadioType.WLAN, EnforcementEvent.STARTED);
                                if (m_bRadioOnForScan == true) {
                                    m_bWifiRadioManagementSuspendedForScan  = true;
                                    m_lWifiRadioPolicy_SuspendUntil = Long.MAX_VALUE;
                                    WifiManager wifimanager = (WifiManager) m_MNDService.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                    if (wifimanager != null) {
                                        // Trigger scan
                                        wifimanager.startScan();
                                    }
                                }
                            }
                            else {
                                // Enabled by someone else: management is suspended (for the ERate
                                // override duration, or indefinitely) and persisted, so policy
                                // does not switch off a radio the user turned on.
                                MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "TRACKRADIO:  Wifi radio was enabled externally");
                                if (IsERatePolicyOn("") == true) {
                                    MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "UpdateRadioState: WIFI Radio Management suspended for ERate Override Duration");
                                    Time now = new Time();
                                    now.setToNow();
                                    m_lWifiRadioPolicy_SuspendUntil = now.toMillis(true);
                                    int overrideDuration = 21600;
                                    if (m_policySettingsEngine.datausageforemcs != null)
                                        overrideDuration = m_policySettingsEngine.datausageforemcs.m_UserOverrideDuration;
                                    m_lWifiRadioPolicy_SuspendUntil += (overrideDuration * 1000);
                                }
                                else
                                    m_lWifiRadioPolicy_SuspendUntil = Long.MAX_VALUE;
                                // Persisting lets Start restore the suspension after a restart.
                                editor.putLong("WifiSuspendDuration", m_lWifiRadioPolicy_SuspendUntil);
                                editor.commit();
                            }
                        }
                        else if (eRadioState == RADIO_STATE.DISABLED) {
                            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "TRACKRADIO:- 'WIFI_STATE_DISABLED' event.");

                            // Disable event for Wifi
                            if (bWifiEnforcedRadio == true) {
                                // Any Wi-Fi off report ends enforcement, whoever caused it, so
                                // STOPPED is sent once and the flag is cleared.
                                MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE",
                                        "Track_DetailedConnectionState:- mndenforcedradionotification('radioon', false) event for Wifi.");
                                SendRadioManagementMessage(RadioType.WLAN, EnforcementEvent.STOPPED);
                                editor.putBoolean("WifiEnforcedRadio", false);
                                editor.commit();
                            }

                            // The engine's own DISABLING is confirmed; a switch-off caused by
                            // airplane mode changes nothing, so the previous action stays as it
                            // was.
                            if (m_eLastWifiRadioPolicyAction == RadioPolicyAction.DISABLING ) {
                                SetLastWifiRadioPolicyAction(RadioPolicyAction.DISABLED);
                            } else if (m_bAirplane_Mode_Enabled == true) {
                                /*
                                 * Ignore Wifi disable event as Airplane mode is enabled
                                 */
                            } else {
                                // A user switch-off; the action returns to NONE so later in-policy
                                // enables are not blocked by a stale value.
                                SetLastWifiRadioPolicyAction(RadioPolicyAction.NONE);

                                MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "TRACKRADIO:  Wifi radio was disabled externally");
                                Boolean bSuspendRadioManagement = false;
                                
                                // Suspend when the radio is in policy (the engine would otherwise
                                // turn it straight back on), when no suspension is active, or when
                                // a scan was in progress, which also drops the scan-owned mark. If
                                // a suspension is active and no scan runs, the else branch clears
                                // it to 0. IsWifiRadioPolicySuspended reposts or clears its timer
                                // as a side effect.
                                if (m_policySettingsEngine.ArePolicySettingsReady()) {
                                    if ( IsInPolicy() == true ) {
                                        bSuspendRadioManagement = true;
                                    }
                                    else if ( IsWifiRadioPolicySuspended() == false ) {
                                        bSuspendRadioManagement = true;
                                    } else if (m_bRadioOnForScan == true) {
                                            m_bWifiRadioManagementSuspendedForScan = false;          
                                            bSuspendRadioManagement = true;
                                    }
                                }
                                
                                // With ERate on the user's switch-off never becomes a suspension;
                                // the else branch zeroes it instead.
                                if (IsERatePolicyOn("") == true) {
                                    bSuspendRadioManagement = false;          
                                }
                                
                                if ( bSuspendRadioManagement ) {
                                    MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "TRACKRADIO:  Honoring user action to turn off Wifi radio");
                                    // User must be trying to turn off their radio!
                                    Time now = new Time();
                                    now.setToNow();
                                    m_lWifiRadioPolicy_SuspendUntil = now.toMillis(true);
                                    // Example: UserOverrideDuration 900 gives a suspension ending
                                    // 900,000 ms from now, persisted, with
                                    // WIFI_RADIO_POLICY_SUSPENTION_END queued for the same moment
                                    // to trigger a re-evaluation.
                                    m_lWifiRadioPolicy_SuspendUntil += (m_policySettingsEngine.UserOverrideDuration * 1000);
                                    editor.putLong("WifiSuspendDuration", m_lWifiRadioPolicy_SuspendUntil);
                                    editor.commit();
                                    m_handler.removeMessages(WIFI_RADIO_POLICY_SUSPENTION_END);
                                    long nDelay = m_policySettingsEngine.UserOverrideDuration * 1000;
                                    m_handler.sendEmptyMessageDelayed(WIFI_RADIO_POLICY_SUSPENTION_END, nDelay);
                                }
                                else {
                                    // Zero is persisted as well, replacing any suspension stored
                                    // earlier.
                                    m_lWifiRadioPolicy_SuspendUntil = 0;
                                    editor.putLong("WifiSuspendDuration", m_lWifiRadioPolicy_SuspendUntil);
                                    editor.commit();
                                }
                            }
                        }
                    }
                }
            }
            break;
            
        // Same structure as the Wi-Fi case without the ERate and scan handling: a start-up enable
        // not caused by the engine suspends indefinitely, an external enable suspends indefinitely
        // and persists it, and an external disable suspends for UserOverrideDuration.
        case ConnectivityManager.TYPE_WIMAX: {
                if (m_wimaxRadioState != eRadioState) {
                    if (m_wimaxRadioState == RADIO_STATE.UNKNOWN) {
                        // This is probably the initial state on startup.                                    
                        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE",
                                "UpdateRadioState: WIMAX " + eRadioState.toString() + "\n" +
                                "m_bWimaxEnforcedInPreviousInstance = " + (m_bWimaxEnforcedInPreviousInstance.booleanValue() == true ? "TRUE" : "FALSE"));
                        m_wimaxRadioState = eRadioState;
                        m_wimaxRadioStateTime.setToNow();
                        if (eRadioState == RADIO_STATE.ENABLED) {
                            if (m_bWimaxEnforcedInPreviousInstance) {
                                m_eLastWimaxRadioPolicyAction = RadioPolicyAction.ENABLED;
                                SendRadioManagementMessage(RadioType.WIMAX, EnforcementEvent.STARTED);
                            }
                            else {
                                MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "UpdateRadioState: WIMAX Radio Management suspended indefinitely");
                                m_lWimaxRadioPolicy_SuspendUntil = Long.MAX_VALUE;
                            }
                        }
                        else if (bWimaxEnforcedRadio == true) {
                            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Track_DetailedConnectionState:- mndenforcedradionotification('radioon', false) event for WIMAX when m_wimaxRadioState == RADIO_STATE.UNKNOWN on startup");
                            SendRadioManagementMessage(RadioType.WIMAX, EnforcementEvent.STOPPED);
                            editor.putBoolean("WimaxEnforcedRadio", false);
                            editor.commit();
                        }
                        
                        if (m_policySettingsEngine.ArePolicySettingsReady()) {
                            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Initial Wimax Radio state received after policy settings ready!");
                            m_handler.removeMessages(CHECK_POLICY);
                            m_handler.sendEmptyMessage(CHECK_POLICY);
                            MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Handling UpdateRadioState-Remove and Sending (CHECK_POLICY) for WiMAX");
                        }
                    }
                    else { // this is the radio state changing after we've been set up and
                           // we have a baseline.. let's get going!
                        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "UpdateRadioState: WIMAX " + eRadioState.toString());

                        // Delay the policy evaluation for 5 seconds to prevent radio state thrashing.
                        m_handler.removeMessages(CHECK_POLICY);
                        m_handler.sendEmptyMessageDelayed(CHECK_POLICY, 5000);
                        MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Handling UpdateRadioState-Remove and Sending (CHECK_POLICY) for WiMax by 5000ms");

                        m_wimaxRadioState = eRadioState;
                        m_wimaxRadioStateTime.setToNow();
                        if (eRadioState == RADIO_STATE.ENABLED) {
                            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "TRACKRADIO:- 'WIMAX_STATE_ENABLED' event.");
                            if ( m_eLastWimaxRadioPolicyAction == RadioPolicyAction.ENABLING ) {
                                SetLastWimaxRadioPolicyAction(RadioPolicyAction.ENABLED);
                                SendRadioManagementMessage(RadioType.WIMAX, EnforcementEvent.STARTED);
                            } else {
                                MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "TRACKRADIO:  Wimax radio was enabled externally");
                                Time now = new Time();
                                now.setToNow();
                                // Unlike Wi-Fi, an external WiMAX enable always suspends
                                // indefinitely, whatever the ERate state.
                                m_lWimaxRadioPolicy_SuspendUntil = Long.MAX_VALUE;
                                editor.putLong("WimaxSuspendDuration", m_lWimaxRadioPolicy_SuspendUntil);
                                editor.commit();
                            }
                        }
                        else if (eRadioState == RADIO_STATE.DISABLED) {
                            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "TRACKRADIO:- 'WINAX_STATE_DISABLED' event.");

                            // Disable event for Wimax 
                            if (bWimaxEnforcedRadio == true) {
                                MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE",
                                        "Track_DetailedConnectionState:- mndenforcedradionotification('radioon', false) event for WIMAX.");
                                SendRadioManagementMessage(RadioType.WIMAX, EnforcementEvent.STOPPED);
                                editor.putBoolean("WimaxEnforcedRadio", false);
                                editor.commit();
                            }

                            // As for Wi-Fi, airplane mode is the one external switch-off that
                            // neither changes the recorded action nor touches the suspension.
                            if ( m_eLastWimaxRadioPolicyAction == RadioPolicyAction.DISABLING ) {
                                SetLastWimaxRadioPolicyAction(RadioPolicyAction.DISABLED);
                            } else if (m_bAirplane_Mode_Enabled == true) {
                                /*
                                 * Ignore Wimax disable event as Airplane mode is enabled
                                 */
                            } else {

                                MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "TRACKRADIO:  WIMAX radio was disabled externally");
                                Boolean bSuspendRadioManagement = false;
                                // Same suspend-or-clear rule as Wi-Fi: in policy, or no active
                                // suspension, leads to a fresh UserOverrideDuration suspension;
                                // otherwise the suspension is cleared to 0.
                                if (m_policySettingsEngine.ArePolicySettingsReady()) {
                                    if ( IsInPolicy() == true ) {
                                        bSuspendRadioManagement = true;
                                    }
                                    else if ( IsWimaxRadioPolicySuspended() == false ) {
                                        bSuspendRadioManagement = true;
                                    }
                                }
                                if ( bSuspendRadioManagement ) {
                                    MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "TRACKRADIO:  Honoring user action to turn off WIMAX radio");
                                    // User must be trying to turn off their radio!
                                    Time now = new Time();
                                    now.setToNow();
                                    m_lWimaxRadioPolicy_SuspendUntil = now.toMillis(true);
                                    m_lWimaxRadioPolicy_SuspendUntil += (m_policySettingsEngine.UserOverrideDuration * 1000);
                                    editor.putLong("WimaxSuspendDuration", m_lWimaxRadioPolicy_SuspendUntil);
                                    editor.commit();
                                    m_handler.removeMessages(WIMAX_RADIO_POLICY_SUSPENTION_END);
                                    long nDelay = m_policySettingsEngine.UserOverrideDuration * 1000;
                                    m_handler.sendEmptyMessageDelayed(WIMAX_RADIO_POLICY_SUSPENTION_END, nDelay);
                                }
                                else {
                                    m_lWimaxRadioPolicy_SuspendUntil = 0;
                                    editor.putLong("WimaxSuspendDuration", m_lWimaxRadioPolicy_SuspendUntil);
                                    editor.commit();
                                }
                            }
                        }
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Builds a response event addressed to the "smwifi" or "smwimax" module saying whether
     * enforcement of the radio started or stopped, attaches the battery percentage, and sends it
     * through the policy settings engine's wrapper; with no wrapper the event is dropped.
     */
    private void SendRadioManagementMessage(RadioType radioType, EnforcementEvent enforcementEvent) {
        CSEvent response = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
        response.SetFromJava();
        if (radioType == RadioType.WLAN) {
            response.SetModule("smwifi");
            response.SetCommand("MNDEnforcedRadioNotification");
        } else {
            response.SetModule("smwimax");
            response.SetCommand("mndenforcedradionotification");
        }
        response.SetBool("radioon", (enforcementEvent == EnforcementEvent.STARTED));
        
        // GetBatteryLevel is scaled by 100 and rounded: 0.734 becomes Math.round(73.4) = 73; a
        // negative level is sent as -1.
        int nBatteryLevel = (int) ((m_BatteryStatus.GetBatteryLevel() >= 0) ? Math.round(m_BatteryStatus.GetBatteryLevel() * 100) : -1);
        response.SetInt64("BatteryLevel", nBatteryLevel);

        response.SetError(0);
        ISMEventEngineWrapper wrapper = m_policySettingsEngine.EngineUtils();
        if (wrapper != null)
            wrapper.SendMessage(response);
    }

    /**
     * Records Wi-Fi and WiMAX connection states with their change times. Any report of CONNECTED
     * or DISCONNECTED, for any type and even without a change, schedules a debounced evaluation
     * five seconds later.
     */
    public void UpdateNetworkState(NetworkInfo.State eState, int nType) {
        if (m_bStopped == true)
            return;

        switch (nType) {
            case ConnectivityManager.TYPE_WIFI: {
                if (m_wifiNetworkState != eState) {
                    MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "UpdateNetworkState: WIFI " + eState.toString());
                    m_wifiNetworkState = eState;
                    m_wifiNetworkStateTime.setToNow();
                }
            }
            break;
            
            case ConnectivityManager.TYPE_WIMAX: {
                if (m_wimaxNetworkState != eState) {
                    MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "UpdateNetworkState: WIMAX " + eState.toString());
                    m_wimaxNetworkState = eState;
                    m_wimaxNetworkStateTime.setToNow();
                }
            }
            break;
            default:
                break;
        }
        
        if (eState == NetworkInfo.State.CONNECTED || eState == NetworkInfo.State.DISCONNECTED) {
            // Losing a connection ends the leave-radio-on exception granted by
            // ClearRequestForWifiScan.
            if (eState == NetworkInfo.State.DISCONNECTED) {
                m_bRadioLeftOnAfterScanRequestCleared = false;
            }

            // Delay the policy evaluation for 5 seconds to prevent radio state thrashing.
            m_handler.removeMessages(CHECK_POLICY);
            m_handler.sendEmptyMessageDelayed(CHECK_POLICY, 5000);
            MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Handling UpdateNetworkState-Remove and Sending (CHECK_POLICY) by 5000ms");
        }
    }

    //Update Roaming state
     public void UpdateServiceState(ServiceState serviceState) {
        // A different ServiceState object, compared by reference, updates the roaming flag unless
        // roaming simulation is active or settings are not ready; CHECK_POLICY_SETTINGS_READY and
        // ROAMING_SIMULATION_STARTED apply the stored state later in those cases.
        if (m_bStopped == true)
            return;
        
        //Simulation state overrides the actual state changes
        if(serviceState != null && m_ServiceState != serviceState) {
            m_PreviousServiceState = m_ServiceState;
            m_ServiceState = serviceState;
            if (m_policySettingsEngine.ArePolicySettingsReady() == true && m_nRoamingSimulationMode == -1)
                UpdateRoamingState(m_ServiceState.getRoaming());
        }
        else {
            MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Skipping UpdateServiceState as no change in service state");
        }
    }

    /**
     * Only an actual roaming change triggers evaluation, and only when roaming mode is enabled in
     * the policy, since IsInPolicyDueToRoaming ignores the flag otherwise.
     */
    private void UpdateRoamingState(Boolean roaming) {
        if(m_bRoaming != roaming) {
            m_bRoaming = roaming;

            if ( m_policySettingsEngine.IsRoamingModeEnabled == true )  {
                m_handler.removeMessages(CHECK_POLICY);
                m_handler.sendEmptyMessage(CHECK_POLICY);
            }
        }
    }
    /**
     * Applies a CDMA or GSM cell update from the bundle. A repeated cell is acted on only while
     * the screen is off, where it comes from the periodic screen-off poll and still re-evaluates;
     * a repeat with the screen on is logged and dropped. A new cell shows a debug toast and
     * re-evaluates at once.
     */
    private void Process_CELL_LOCATION_CHANGED_Event(Message msg) {
        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Process_CELL_LOCATION_CHANGED_Event: CELL_LOCATION_CHANGED");
        if (m_policySettingsEngine.ArePolicySettingsReady() == false) {
            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Process_CELL_LOCATION_CHANGED_Event: CELL_LOCATION_CHANGED- Ignoring CELL_LOCATION_CHANGED, RadioListManager is not ready.");
        }
        else {
            Bundle bundle = msg.getData();
            int lastCellID = m_nCellID;
            int lastSID = m_nSID;
            int lastNID = m_nNID;
            // Missing keys read as -1, so a bundle without ids becomes an unknown cell.
            m_nCellID = bundle.getInt("CellId", -1);
            m_nSID = bundle.getInt("SID", -1);
            m_nNID = bundle.getInt("NID", -1);
            if ((lastCellID == m_nCellID) && (lastSID == m_nSID) && (lastNID == m_nNID)) {
                if (m_bScreenOn == false) {
                    m_scurrentbaseCellType = bundle.getString("baseCellType");
                    if(m_scurrentbaseCellType == null){
                        m_scurrentbaseCellType = "";
                        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Process_CELL_LOCATION_CHANGED_Event: [CELL_LOCATION_CHANGED][-broadcasting] m_scurrentbaseCellType is returning null");
                    }else{
                        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Process_CELL_LOCATION_CHANGED_Event: [CELL_LOCATION_CHANGED][-broadcasting] m_scurrentbaseCellType is " + m_scurrentbaseCellType);
                    }
                    // A real non-LTE cell (id above 0) marks the LTE ids reset with -2, so LTE
                    // lookups no longer match a stale LTE cell.
                    if (m_nCellID != -1 && m_nCellID > 0)
                        ResetCellTowerInformation(true);
                    m_handler.removeMessages(CHECK_POLICY);
                    m_handler.sendEmptyMessage(CHECK_POLICY);
                    MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Process_CELL_LOCATION_CHANGED_Event: [CELL_LOCATION_CHANGED] (!m_bScreenOn) Executed Remove and Sending (CHECK_POLICY) for m_scurrentbaseCellType " + m_scurrentbaseCellType);
                }
                else {
                    String sLogOutput =      "\t\tm_nSID = " + String.valueOf(m_nSID) + //
                            "\n\t\tm_nNID = " + String.valueOf(m_nNID) + //
                            "\n\t\tm_nCellID = " + String.valueOf(m_nCellID);     //
                    MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: CELL_LOCATION_CHANGED- Ignored due to invalid  data Recvd "+sLogOutput);
                }
            }
            else {
                // Simulated bundles carry no baseCellType, so the type becomes empty and
                // IsInPolicyDueToToD uses tech type 1 unless the network family is 2.
                m_scurrentbaseCellType = bundle.getString("baseCellType");
                if(m_scurrentbaseCellType == null){
                    m_scurrentbaseCellType = "";
                    MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Process_CELL_LOCATION_CHANGED_Event: [CELL_LOCATION_CHANGED] bundle.getString('baseCellType') is returning null");
                }
                
                String sLogOutput =      "\t\tm_nSID = " + String.valueOf(m_nSID) + //
                        "\n\t\tm_nNID = " + String.valueOf(m_nNID) + //
                        "\n\t\tm_nCellID = " + String.valueOf(m_nCellID);     //

                MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Process_CELL_LOCATION_CHANGED_Event: CELL_LOCATION_CHANGED-" + sLogOutput);
                m_MNDService.ToastMessage("Cell Location Changed\n\n" + sLogOutput, Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
                if (m_nCellID != -1 && m_nCellID > 0)
                    ResetCellTowerInformation(true);

                m_handler.removeMessages(CHECK_POLICY);
                m_handler.sendEmptyMessage(CHECK_POLICY);
                MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Process_CELL_LOCATION_CHANGED_Event: CELL_LOCATION_CHANGED-Remove and Sending (CHECK_POLICY)");
            }
        }
    }
    // Parses the CellId, SID and NID string extras; a value that fails to parse
    // leaves the stored LTE value unchanged.
    private void Process_LTE_CELL_LOCATION_CHANGED_Event(Intent intent) {
        // The previous values are kept so a broadcast repeating the stored LTE cell can be told
        // from a new one.
        int lastLTECellID = m_nLTECellID;
        int lastLTESID = m_nLTESID;
        int lastLTENID = m_nLTENID;
        // All three extras must be present; each is parsed on its own, so a bad value leaves only
        // that field unchanged.
        if (intent.hasExtra("CellId") && intent.hasExtra("SID") && intent.hasExtra("NID")) {
            String stringExtra = intent.getStringExtra("CellId");
            try {
                int nLTECellId = Integer.parseInt(stringExtra);
                MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Process_LTE_CELL_LOCATION_CHANGED_Event: [CELL_LOCATION_CHANGED] incoming  nLTECellId:"+nLTECellId+",m_nLTECellID:"+m_nLTECellID);
                if (nLTECellId != m_nLTECellID) {
                    m_nLTECellID = nLTECellId;
                    MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Process_LTE_CELL_LOCATION_CHANGED_Event: [CELL_LOCATION_CHANGED] Updating m_nLTECellID:"+m_nLTECellID);
                }
            } catch (NumberFormatException e) {
                MNDLog.e("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Process_LTE_CELL_LOCATION_CHANGED_Event: [CELL_LOCATION_CHANGED] m_nLTECellID: Exception" + e.getMessage());
            }
            String stringExtra1 = intent.getStringExtra("SID");
            try {
                int nLTESID = Integer.parseInt(stringExtra1);
                MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Process_LTE_CELL_LOCATION_CHANGED_Event: [CELL_LOCATION_CHANGED] incoming  nLTESID:"+nLTESID+",m_nLTESID:"+m_nLTESID);
                if (nLTESID != m_nLTESID) {
                    m_nLTESID = nLTESID;
                    MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Process_LTE_CELL_LOCATION_CHANGED_Event: [CELL_LOCATION_CHANGED] Updating m_nLTESID:"+m_nLTESID);
                }
            } catch (NumberFormatException e) {
                MNDLog.e("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Process_LTE_CELL_LOCATION_CHANGED_Event: [CELL_LOCATION_CHANGED]  m_nLTESID: Exception" + e.getMessage());
            }
            String stringExtra2 = intent.getStringExtra("NID");
            try {
                int nLTENID = Integer.parseInt(stringExtra2);
                MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Process_LTE_CELL_LOCATION_CHANGED_Event: [CELL_LOCATION_CHANGED] incoming  nLTENID:"+nLTENID+",m_nLTENID:"+m_nLTENID);
                if (nLTENID != m_nLTENID) {
                    m_nLTENID = nLTENID;
                    MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Process_LTE_CELL_LOCATION_CHANGED_Event: [CELL_LOCATION_CHANGED] Updating m_nLTENID:"+m_nLTENID);
                }
            } catch (NumberFormatException e) {
                MNDLog.e("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Process_LTE_CELL_LOCATION_CHANGED_Event: [CELL_LOCATION_CHANGED] m_nLTENID: Exception" + e.getMessage());
            }
        } else {
            MNDLog.e("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Process_LTE_CELL_LOCATION_CHANGED_Event: [CELL_LOCATION_CHANGED]- Ignoring CELL_LOCATION_CHANGED, intent has no CellID, SID or NID.");
        }
        
        // Before settings are ready the parsed ids are kept and the miss is flagged;
        // CHECK_POLICY_SETTINGS_READY replays them through this method. With the flag set, the
        // replay takes the last branch even though the ids match, so it re-evaluates.
        if (m_policySettingsEngine.ArePolicySettingsReady() == false) {
            m_bLTECellEventMissedOnstartup = true;
            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Process_LTE_CELL_LOCATION_CHANGED_Event: [CELL_LOCATION_CHANGED]- Ignoring CELL_LOCATION_CHANGED, RadioListManager is not ready. m_bLTECellEventMissedOnstartup is set to " +m_bLTECellEventMissedOnstartup);
        } else if ((lastLTECellID == m_nLTECellID) && (lastLTESID == m_nLTESID) && (lastLTENID == m_nLTENID) && (m_bLTECellEventMissedOnstartup == false) ) {
            // Unchanged LTE cell: with the screen off it is treated as a poll result, the non-LTE
            // ids are marked reset without a further check, and policy is re-evaluated; with the
            // screen on it is dropped.
            if (m_bScreenOn == false) {
                m_scurrentbaseCellType = "LTE";
                ResetCellTowerInformation(false);
                m_handler.removeMessages(CHECK_POLICY);
                m_handler.sendEmptyMessage(CHECK_POLICY);
                MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Process_CELL_LOCATION_CHANGED_Event: [CELL_LOCATION_CHANGED](!m_bScreenOn)-  Executed Remove and Sending (CHECK_POLICY) for m_scurrentbaseCellType " +m_scurrentbaseCellType);
            } else {
                String sLogOutput =      "\t\tm_nLTESID = " + String.valueOf(m_nLTESID) + //
                        "\n\t\tm_nLTENID = " + String.valueOf(m_nLTENID) + //
                        "\n\t\tm_nLTECellID = " + String.valueOf(m_nLTECellID);     //
                MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Process_LTE_CELL_LOCATION_CHANGED_Event: [CELL_LOCATION_CHANGED]- Ignored due to invalid  data Recvd "+sLogOutput);
            }
        } else {
            // New LTE cell, or the start-up replay: the non-LTE ids are reset only while a
            // positive non-LTE cell id is held, then policy is checked at once.
            m_scurrentbaseCellType = "LTE";
            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Process_LTE_CELL_LOCATION_CHANGED_Event: [CELL_LOCATION_CHANGED][-broadcasting] m_scurrentbaseCellType is "+m_scurrentbaseCellType);
            String sLogOutput =      "\t\tm_nLTESID = " + String.valueOf(m_nLTESID) + //
                    "\n\t\tm_nLTENID = " + String.valueOf(m_nLTENID) + //
                    "\n\t\tm_nLTECellID = " + String.valueOf(m_nLTECellID);     //

            MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Process_LTE_CELL_LOCATION_CHANGED_Event: [CELL_LOCATION_CHANGED]" + sLogOutput);
            m_MNDService.ToastMessage("LTE Cell Location Changed\n\n" + sLogOutput, Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
            if (m_nCellID != -1 && m_nCellID > 0)
                ResetCellTowerInformation(false);
            m_handler.removeMessages(CHECK_POLICY);
            m_handler.sendEmptyMessage(CHECK_POLICY);
            MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Process_LTE_CELL_LOCATION_CHANGED_Event: [CELL_LOCATION_CHANGED]Remove and Sending (CHECK_POLICY)");
        }
    }

    /**
     * Dispatches every handler message on the handler thread and does nothing while stopped. Most
     * cases just post CHECK_POLICY, removing a pending one first, so a burst of events leads to a
     * single evaluation.
     */
    public void HandleMessage(Message msg) {

        if (m_bStopped == true)
            return;

        switch (msg.what) {
        case CELL_LOCATION_CHANGED:
            {
                MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: [EvaluatePolicy][CELL_LOCATION_CHANGED]");
                // Dropped rather than deferred while settings are not ready, whether the message
                // came from the listener or from SimulatedBSID.
                if (m_policySettingsEngine.ArePolicySettingsReady() == false) {
                    MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: [CELL_LOCATION_CHANGED]- Ignoring CELL_LOCATION_CHANGED, RadioListManager is not ready.");
                }
                else {
                    Process_CELL_LOCATION_CHANGED_Event(msg);
                }
            }
            break;
            
        // Posted by the status thread; the screen is rechecked because it may have come on since,
        // and the location request leads to a fresh onCellLocationChanged callback.
        case SCREEN_OFF_LOCATION_CHECK: {
                if (m_bScreenOn == false) {
                    try {
                        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: SCREEN_OFF_LOCATION_CHECK- Detected screen off, requesting cell location update");
                        CellLocation.requestLocationUpdate();
                    }
                    catch (Exception ex) {
                        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: SCREEN_OFF_LOCATION_CHECK- Execption when executing CellLocation.requestLocationUpdate() ex is " + ex.getMessage());
                    }
                }
            }
            break;
            
        // Polls every second until settings are ready, then either stops the engine (radio
        // management disabled) or finishes initialization. The pending copy is removed first so
        // only one poll is queued.
        case CHECK_POLICY_SETTINGS_READY:
            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: CHECK_POLICY_SETTINGS_READY");
            m_handler.removeMessages(CHECK_POLICY_SETTINGS_READY);
            if (m_policySettingsEngine.ArePolicySettingsReady() == false)
                m_handler.sendEmptyMessageDelayed(CHECK_POLICY_SETTINGS_READY, 1000);
            else {
                MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: CHECK_POLICY_SETTINGS_READY- Policy Settings Ready!");
                if (m_policySettingsEngine.IsRadioManagementEnabled == false) {
                    // Since we haven't stopped yet, let's stop!
                    Stop();
                }
                else {
                    // Thread timing, airplane state, radio helpers and battery snapshot are set
                    // before the replay and priming calls below, because the CHECK_POLICY they
                    // post relies on them; the system handler is registered last, so broadcasts
                    // only arrive after setup.
                    m_engineStatusRunnable.SetParameters(m_policySettingsEngine.ScreenOffMonitorSleepDuration, m_policySettingsEngine.ScreenOffMonitorUpdateDuration);
                    // Only a settings value of 1 counts as airplane mode on.
                    m_bAirplane_Mode_Enabled = UtilityFuncs.getInstance(m_MNDService.getApplicationContext()).getSystemSettingValue(Settings.System.AIRPLANE_MODE_ON, -1) == 1;
                    m_wimaxRadioManager = new MNDRadioManagementHelper();
                    m_wimaxRadioManager.Initialize(m_MNDService, "WIMAX");
                    m_wifiRadioManager = new MNDRadioManagementHelper();
                    m_wifiRadioManager.Initialize(m_MNDService, "WIFI");
                    SystemActionListener.getInstance().getBatteryStatus(m_BatteryStatus);
                    PowerManager pm = (PowerManager) m_MNDService.getSystemService(Context.POWER_SERVICE);
                    if ( pm != null ) {
                        // Screen state comes from PowerManager once here; afterwards only
                        // SCREEN_ON and SCREEN_OFF broadcasts change it.
                        m_bScreenOn = pm.isScreenOn();
                    }
                    // Replays an LTE cell that arrived before settings were ready, using a
                    // synthesized intent that carries the stored ids as strings so the normal
                    // parser handles it.
                    if(m_bLTECellEventMissedOnstartup) {
                        // Resuming the pending processing which got missed on startup as policy setting where not ready to get processed.
                        MNDLog.e("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Process_LTE_CELL_LOCATION_CHANGED_Event: [CELL_LOCATION_CHANGED][ResetCellTowerInformation][-broadcasting]- , RadioListManager ready and processing as m_bLTECellEventMissedOnstartup is " +m_bLTECellEventMissedOnstartup);
                        Intent lteintent = new Intent();
                        lteintent.setAction("com.dallenia.netwise.LTE_CELL_LOC_CHANGED");
                        lteintent.putExtra("CellId", Integer.toString(m_nLTECellID));
                        lteintent.putExtra("lastCellId", Integer.toString(-1));
                        lteintent.putExtra("SID",Integer.toString(m_nLTESID));
                        lteintent.putExtra("lastSID", Integer.toString(-1));
                        lteintent.putExtra("NID", Integer.toString(m_nLTENID));
                        lteintent.putExtra("lastNID", Integer.toString(-1));
                        Process_LTE_CELL_LOCATION_CHANGED_Event(lteintent);
                        m_bLTECellEventMissedOnstartup = false;
                        MNDLog.e("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Process_LTE_CELL_LOCATION_CHANGED_Event: [CELL_LOCATION_CHANGED][ResetCellTowerInformation][-broadcasting] -, Executed 'Process_LTE_CELL_LOCATION_CHANGED_Event' m_bLTECellEventMissedOnstartup reset to "+m_bLTECellEventMissedOnstartup);
                    }
                    // Primes the first non-LTE cell by calling the listener directly with the
                    // current location instead of waiting for the next callback.
                    if (m_bAirplane_Mode_Enabled == false) {
                        if (m_MNDService.isCoarseLocationPermissionGranted()) {
                            CellLocation cellLocation = UtilityFuncs.GetCellLocation(m_MNDService);
                            if (mPhoneListener != null)
                                mPhoneListener.onCellLocationChanged(cellLocation);
                            else
                                MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: CHECK_POLICY_SETTINGS_READY- Start Handling (3) : Error In CHECK_POLICY_SETTINGS_READY Message. mPhoneListener==null");
                        }
                    }
                    else {
                        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: CHECK_POLICY_SETTINGS_READY- Start Handling (3) : Skipping Telephony Manager creation  In CHECK_POLICY_SETTINGS_READY Message. AIRPLANEMODE ON");
                    }
                    // Cached count; 0 turns off all time-of-day lookups in IsInPolicyDueToToD.
                    m_lBSIDCount = m_radioPolicyListManager.GetPolicySettingsCount();

                    // Applies any ServiceState received while settings were loading, unless
                    // roaming is simulated. The charging call that follows reaches
                    // setInPolicyDueToCharging on the first run after construction, because
                    // m_iLastPowerConnectedState starts at -1, and that posts the first
                    // CHECK_POLICY.
                    if (m_nRoamingSimulationMode == -1 &&  m_ServiceState != null) {
                        UpdateRoamingState(m_ServiceState.getRoaming());
                    }

                    // Do a phony connected event if we are already plugged in.
                    setPowerConnnected(m_BatteryStatus.IsCharging());
                    MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: CHECK_POLICY_SETTINGS_READY- m_lBSIDCount = " + String.valueOf(m_lBSIDCount));
                    // From here on broadcasts arrive as message 0 with the Intent in msg.obj.
                    SystemActionListener.getInstance().registerHandler(m_handler, 0);
                }
            }
            break;
        case CHECK_POLICY:
            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] -HandleMessage: CHECK_POLICY");
            EvaluatePolicy();
            break;
        // The delay and suspension timers only re-arm an evaluation five seconds later; the
        // switching decision itself is always made in EvaluatePolicy.
        case CHECK_WIMAX_RADIO_OFF_DELAY:
            m_handler.removeMessages(CHECK_POLICY);
            // This is the message that is postet when the wimax radio off is delayed.  When we get this, let's send a new CHECK_POLICY so we re-appraise the situation.
            m_handler.sendEmptyMessageDelayed(CHECK_POLICY, 5000);
            MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: CHECK_WIMAX_RADIO_OFF_DELAY-Remove and Sending (CHECK_POLICY) by 5000ms");
            break;
        case CHECK_WIFI_RADIO_OFF_DELAY:
            m_handler.removeMessages(CHECK_POLICY);
            // This is the message that is postet when the wifi radio off is delayed.  When we get this, let's send a new CHECK_POLICY so we re-appraise the situation.
            m_handler.sendEmptyMessageDelayed(CHECK_POLICY, 5000);
            MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: CHECK_WIFI_RADIO_OFF_DELAY-Remove and Sending (CHECK_POLICY) by 5000ms");
            break;
        case WIMAX_RADIO_POLICY_SUSPENTION_END:
            m_handler.removeMessages(CHECK_POLICY);
            // This is the message that is postet when the wimax radio policy suspension is set.  When we get this, let's send a new CHECK_POLICY so we re-appraise the situation.
            m_handler.sendEmptyMessageDelayed(CHECK_POLICY, 5000);
            MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: WIMAX_RADIO_POLICY_SUSPENTION_END-Remove and Sending (CHECK_POLICY) by 5000ms");
            break;
        case WIFI_RADIO_POLICY_SUSPENTION_END:
            m_handler.removeMessages(CHECK_POLICY);
            // This is the message that is postet when the wifi radio policy suspension is set.  When we get this, let's send a new CHECK_POLICY so we re-appraise the situation.
            m_handler.sendEmptyMessageDelayed(CHECK_POLICY, 5000);
            MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: WIFI_RADIO_POLICY_SUSPENTION_END-Remove and Sending (CHECK_POLICY) by 5000ms");
            break;
        // A window has ended: clearing m_currentEndToD lets the next entry into a window set a new
        // end, and the flag makes the following evaluation run the exit handling.
        case POLICY_END_TOD:
            m_currentEndToD = null;
            m_bEvaluatingAfterETODReceived = true;
            // This is the message that is posted when the end of a Policy Time of Day is occurring.
            m_handler.removeMessages(CHECK_POLICY);
            m_handler.sendEmptyMessage(CHECK_POLICY);
            MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: POLICY_END_TOD-Remove and Sending (CHECK_POLICY) by 0ms");
            break;
        // Start of the next window: evaluate immediately, replacing any pending check.
        case POLICY_BEGIN_TOD:
            // This is the message that is posted when the beginning of a Policy Time of Day is occurring.
            m_handler.removeMessages(CHECK_POLICY);
            m_handler.sendEmptyMessage(CHECK_POLICY);
            MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: POLICY_BEGIN_TOD-Remove and Sending (CHECK_POLICY) by 5000ms");
            break;
        // Applies the simulation mode set by RoamingSimulation, or falls back to the real
        // ServiceState when the mode is -1.
        case ROAMING_SIMULATION_STARTED:
            if ( m_nRoamingSimulationMode != -1 )
                UpdateRoamingState( ( m_nRoamingSimulationMode == 1 ? true : false ) );
            else if ( m_ServiceState != null )
                UpdateRoamingState(m_ServiceState.getRoaming());
            break;
        // Broadcast Intents delivered through the system handler registration.
        case 0:
            {
                Intent intent = (Intent) msg.obj;
                if (intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED) == true) {
                    // Let's check the main airplane_mode_on setting so we can trigger our automatic feature
                    MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: ACTION_AIRPLANE_MODE_CHANGED");
                    m_bAirplane_Mode_Enabled = UtilityFuncs.getInstance(m_MNDService.getApplicationContext()).getSystemSettingValue(Settings.System.AIRPLANE_MODE_ON, -1) == 1;
                    if ( m_bAirplane_Mode_Enabled == false ) {
                                // Leaving airplane mode: a Wi-Fi radio the engine had enabled is
                                // marked ENABLING again, so when it comes back up UpdateRadioState
                                // records the ENABLED report as the engine's own rather than a
                                // user action. Evaluation waits 15 seconds, after the radios have
                                // had time to report their states.
                                if (m_eLastWifiRadioPolicyAction == RadioPolicyAction.ENABLED)
                                    SetLastWifiRadioPolicyAction(RadioPolicyAction.ENABLING);
                            m_handler.removeMessages(CHECK_POLICY);
                            m_handler.sendEmptyMessageDelayed(CHECK_POLICY, 15000);
                            MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: ACTION_AIRPLANE_MODE_CHANGED-Remove and Sending (CHECK_POLICY) by 15000ms. m_bAirplane_Mode_Enabled is false");
                    }
                }
                else if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)== true) {
                    MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: ACTION_BATTERY_CHANGED");
                    // Battery updates never cancel a pending check; one is added only when none is
                    // queued, so frequent battery broadcasts cannot keep postponing an evaluation.
                    m_BatteryStatus.UpdateBatteryStatus(m_MNDService.getApplicationContext(), intent);

                    MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "plugged = " + m_BatteryStatus.IsCharging());

                    if (m_BatteryStatus.HasValidStatus() == true ) {
                        if (m_handler.hasMessages(CHECK_POLICY) == false) {
                            m_handler.sendEmptyMessageDelayed(CHECK_POLICY, 5000);
                            MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: ACTION_BATTERY_CHANGED-Remove and Sending (CHECK_POLICY) by 0ms");
                        }
                    }
                }
                else if (intent.getAction().equals(Intent.ACTION_DATE_CHANGED)== true) {
                    MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: ACTION_DATE_CHANGED");
                    m_handler.removeMessages(CHECK_POLICY);
                    m_handler.sendEmptyMessage(CHECK_POLICY);
                    MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: [EvaluatePolicy]:ACTION_DATE_CHANGED-Remove and Sending (CHECK_POLICY) by 0ms");
                }
                else if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)== true) {
                    MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: ACTION_TIME_CHANGED");
                    m_handler.removeMessages(CHECK_POLICY);
                    m_handler.sendEmptyMessage(CHECK_POLICY);
                    MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: [EvaluatePolicy]:ACTION_TIME_CHANGED-Remove and Sending (CHECK_POLICY) by 0ms");
                }
                else if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)== true) {
                    MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: ACTION_TIMEZONE_CHANGED");
                    m_handler.removeMessages(CHECK_POLICY);
                    m_handler.sendEmptyMessage(CHECK_POLICY);
                    MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: [EvaluatePolicy]:ACTION_TIMEZONE_CHANGED-Remove and Sending (CHECK_POLICY) by 0ms");
                }
                else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)== true) {
                    MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: ACTION_USER_PRESENT");
                    m_handler.removeMessages(CHECK_POLICY);
                    m_handler.sendEmptyMessage(CHECK_POLICY);
                    MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: [EvaluatePolicy]:ACTION_USER_PRESENT-Remove and Sending (CHECK_POLICY) by 0ms");
                }
                else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)== true) {
                    MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: ACTION_SCREEN_ON");
                    // Screen state feeds the repeated-cell handling and the status thread's
                    // polling; no evaluation is posted for it.
                    m_bScreenOn = true;
                }
                else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)== true) {
                    MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: ACTION_SCREEN_OFF");
                    m_bScreenOn = false;
                    // Screen off also ends the leave-radio-on exception granted after a scan.
                    m_bRadioLeftOnAfterScanRequestCleared = false;
                }
                else if (intent.getAction().equals("android.net.wifi.SCAN_RESULTS") == true) {
                    // Scan results need no policy evaluation here.
                }
                else if (intent.getAction().equals("com.dallenia.netwise.CDMA_CELL_LOC_CHANGED") == true) {
                        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: [CELL_LOCATION_CHANGED] [NOTIFY_CDMA_CELL_LOC_CHANGED]");
                        // CDMA broadcasts are only logged; CDMA cells reach the engine through the
                        // phone listener instead.
                        if (m_policySettingsEngine.ArePolicySettingsReady() == false) {
                            MNDLog.e("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: [CELL_LOCATION_CHANGED] [NOTIFY_CDMA_CELL_LOC_CHANGED] - Ignoring CELL_LOCATION_CHANGED, RadioListManager is not ready.");
                        }
                }
                else if (intent.getAction().equals("com.dallenia.netwise.LTE_CELL_LOC_CHANGED") == true) {
                    MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleMessage: [EvaluatePolicy][CELL_LOCATION_CHANGED] [NOTIFY_LTE_CELL_LOC_CHANGED]");
                    // LTE broadcasts carry their ids as string extras; the processor handles
                    // readiness itself.
                    Process_LTE_CELL_LOCATION_CHANGED_Event(intent);
                }
                else if (intent.getAction().equals("com.dallenia.netwise.SERVICE_STATE_CHANGED") == true) {
                    // A missing extra reads as 0; only the stored value changes and no evaluation
                    // is posted.
                    int nNewValue = intent.getIntExtra("com.dallenia.netwise.extra.NETWORK_TYPE_FAMILY", 0);
                    if (m_nNetworkTypeFamily != nNewValue) {
                        m_nNetworkTypeFamily = nNewValue;
                        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "@rdo m_nNetworkTypeFamily switched to " + m_nNetworkTypeFamily);
                    }
                    else {
                        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "@rdo m_nNetworkTypeFamily not switched " + m_nNetworkTypeFamily);
                    }
                }
            }
            break;
        }

        return;
    }
     
    /**
     * Injects a cell for testing: when all three ids differ from -1 the cell is sent as
     * CELL_LOCATION_CHANGED and real callbacks are dropped; -1 in any id ends simulation and asks
     * for a real update. Simulated bundles have no baseCellType, and the message goes through the
     * same settings-ready check as a real one.
     */
    public void SimulatedBSID(int BSID, int SID, int NID) {

        if ( BSID != -1 && SID != -1 && NID != -1 ) {
            
            if (m_bBSIDSimulationStarted == false) {
                m_MNDService.ToastMessage("Cell Location Simulation Started", Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
                MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[CELL_LOCATION_CHANGED] -Cell Location Simulation Started");
                m_bBSIDSimulationStarted = true;
            }
            // Send down a message to set it.
            Message msg = Message.obtain();
            msg.what = CELL_LOCATION_CHANGED;
            Bundle bundle = new Bundle();
            bundle.putInt("CellId", BSID);
            bundle.putInt("SID",SID);
            bundle.putInt("NID", NID);
            msg.setData(bundle);
            MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[CELL_LOCATION_CHANGED][SimulatedBSID] [-broadcasting] CellId:"+BSID+",SID:"+SID+",NID"+NID);
            m_handler.sendMessage(msg);
        }
        else {
            m_MNDService.ToastMessage("[CELL_LOCATION_CHANGED] -Cell Location Simulation Stopped", Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
            MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Cell Location Simulation Stopped");
            m_bBSIDSimulationStarted = false;	// In case it was set to true!
            // Do an immediate update using the last know cell tower.
            CellLocation.requestLocationUpdate();
        }
    }
    

    /**
     * True if any reason puts the device in policy. The time-of-day lookup only runs when no other
     * reason holds, so its side effects on m_currentBaseStationSettings and m_activeToDIndex are
     * skipped then. Both branches end with the same answer, since the final expression ORs all six
     * reasons.
     */
    private Boolean IsInPolicy() {
        Boolean bInPolicy = false;
        Boolean bIsInPolicyDueToCarrierOverride = IsInPolicyDueToCarrierOverride();
        Boolean bIsInPolicyDueToRoaming = IsInPolicyDueToRoaming();
        Boolean bIsInPolicyDueToApplication = IsInPolicyDueToApplication();
        // A background-scan hit counts only outside the cooldown after Wi-Fi was last turned off.
        Boolean bIsInPolicyDueToBackgroundScan = isInPolicyDueToBackgroundScan() && !isInBackgroundScanCooldown();
        Boolean bIsInPolicyDueToCharging = isInPolicyDueToCharging();
        Boolean bIsInPolicyToD = false;
        
        if(bIsInPolicyDueToCarrierOverride == false && bIsInPolicyDueToRoaming == false && bIsInPolicyDueToApplication == false && bIsInPolicyDueToBackgroundScan == false && bIsInPolicyDueToCharging == false) {
            bIsInPolicyToD = IsInPolicyDueToToD();
            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "IsInPolicy bIsInPolicyToD:"+ bIsInPolicyToD);
        }
        else {
            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "IsInPolicy bIsDueToCarrierOverride:"+ bIsInPolicyDueToCarrierOverride+ " bIsIDueToRoaming:" + bIsInPolicyDueToRoaming + " bIsDueToApplication:" + bIsInPolicyDueToApplication 
                    + " bIsInPolicyDueToBackgroundScan:"+bIsInPolicyDueToBackgroundScan + " bIsInPolicyDueToCharging:"+bIsInPolicyDueToCharging );
            bInPolicy = true;
        }
        return (bIsInPolicyToD || bIsInPolicyDueToCarrierOverride || bIsInPolicyDueToRoaming || bIsInPolicyDueToApplication || bIsInPolicyDueToBackgroundScan || bIsInPolicyDueToCharging) ? true: bInPolicy;
    }

    private Boolean IsInPolicyDueToRoaming() {
        return (m_policySettingsEngine.IsRoamingModeEnabled == true && m_bRoaming == true ) ? true : false;
    }

    private Boolean IsInPolicyDueToApplication() {
        return m_bDataHogRunning;
    }

    
    private Boolean IsInPolicyDueToCarrierOverride() {
        return m_bCarrierOffloadOverride;
    }

    /**
     * Looks up the current cell in the policy list and reports whether now falls inside one of its
     * time-of-day windows. It builds keys from most to least specific, picks the CDMA/GSM set
     * (indexes 0 to 4) or the LTE set (5 to 10), and stops at the first key the list manager finds
     * in policy. As side effects the list manager sets m_activeToDIndex, and
     * m_currentBaseStationSettings becomes the matched entry or, without a match, the one whose
     * next window starts soonest.
     */
    private Boolean IsInPolicyDueToToD() {
        Boolean bRet = false;

        // With no policy entries the method returns false at once and leaves
        // m_currentBaseStationSettings untouched.
        if (m_lBSIDCount != 0) {
            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "IsInPolicyDueToToD: [CELL_LOCATION_CHANGED] ENTER .m_scurrentbaseCellType is "+m_scurrentbaseCellType);
            // 0-4 match the CDMA/GSM values
            // 5-10 match the LTE values

            int rmCount = 11, rmIndex = 00,nStartIndex=0,nEndIndex=0;
            
            RadioManagementValues testValues[] = new RadioManagementValues[rmCount];
            // Keys pass -99 in the positions they leave out: index 1 is the exact cell, then SID
            // with NID, SID alone and NID alone; indexes 0 and 6 carry -99 everywhere.
            testValues[0] = new RadioManagementValues(-99, -99, -99);
            testValues[1] = new RadioManagementValues(m_nSID, m_nNID, m_nCellID);
            testValues[2] = new RadioManagementValues(m_nSID, m_nNID, -99);
            testValues[3] = new RadioManagementValues(m_nSID, -99, -99);
            testValues[4] = new RadioManagementValues(-99, m_nNID, -99); 
            // LTE keys: the full triple first, then the same all -99 key as index 0, then SID with
            // NID, SID, NID, and the cell id alone.
            testValues[5] = new RadioManagementValues(m_nLTESID, m_nLTENID, m_nLTECellID);
            testValues[6] = new RadioManagementValues(-99, -99, -99);
            testValues[7] = new RadioManagementValues(m_nLTESID, m_nLTENID, -99);
            testValues[8] = new RadioManagementValues(m_nLTESID, -99, -99);
            testValues[9] = new RadioManagementValues(-99, m_nLTENID, -99);
            testValues[10] = new RadioManagementValues(-99, -99, m_nLTECellID);

            // Current time of day as a Time built from a formatted string; on a parse failure the
            // method returns false before any lookup.
            Date date = new Date();
            SimpleDateFormat date_format = new SimpleDateFormat("'0000-00-00T'HH:mm:ss.mmm'Z'");
            String timestamp = date_format.format(date);
            Time now = new Time();
            try {
                now.parse3339(timestamp);
            } catch (TimeFormatException e) {
                MNDLog.e("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "IsInPolicyDueToToD(): TimeFormatException parsing timestamp: " + timestamp);
                return bRet;
            }
            
            BaseStationSetting soonest_bss = null;

            Boolean bIsLTENetwork = false;
            int nTechType = 1;
            
            
            // Non-LTE lookups use tech type 2 for "GSM" and 1 otherwise (CDMA or an empty type);
            // LTE is chosen when the cell type is "LTE" or the network family is 2. Example: a
            // simulated cell with an empty type on family 0 searches indexes 0 to 4 with tech type
            // 1.
            if ((m_nNetworkTypeFamily != 2) && !(m_scurrentbaseCellType.contentEquals("LTE")) ) {
                if (m_scurrentbaseCellType.contentEquals("GSM"))
                    nTechType = 2;
                else
                    nTechType = 1;
                nStartIndex = 0;
                nEndIndex = 5;
                bIsLTENetwork = false;
                MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "@rdo IsInPolicyDueToToD iterating non-LTE : nTechType"+nTechType);
            }
            else {
                nTechType = 3;
                nStartIndex = 5;
                nEndIndex = 11;
                bIsLTENetwork = true;
                MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "@rdo IsInPolicyDueToToD iterating LTE");
            }
            // Only the non-LTE or the LTE entries are checked, depending on nTechType.
            for( int i = nStartIndex; i<nEndIndex; i++) {
                // Every key is looked up, including ones with no window now, so soonest_bss can
                // fall back on the entry that starts next. Example: key A starting two hours away
                // and key B starting 30 minutes away leave B.
                BaseStationSetting bss = m_radioPolicyListManager.GetPolicySetting(testValues[i].sid, testValues[i].nid, testValues[i].bsid,nTechType);
                if ( bss != null ) {
                    if (soonest_bss == null)
                        soonest_bss = bss;
                    else if (SecondsToNextToD(soonest_bss) > SecondsToNextToD(bss))
                        soonest_bss = bss;
                }

                // The loop stops at the first key in policy, so a more specific key wins over a
                // generic one.
                bRet = m_radioPolicyListManager.IsInPolicy(now, testValues[i].sid, testValues[i].nid, testValues[i].bsid, m_activeToDIndex,nTechType);
                MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[CELL_LOCATION_CHANGED] IsInPolicyDueToToD() = " + (bRet == true ? "TRUE" : "FALSE") + ", ToD Index = " + String.valueOf(m_activeToDIndex.GetIndex()) + " rmIndex is " + rmIndex);
                if (bRet == true) {
                    rmIndex = i;
                    MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "@rdo IsInPolicyDueToToD matched="+rmIndex);
                    break;
                }
            }
            
            // The matched entry is fetched again with the same key, so it is the entry the index
            // in m_activeToDIndex refers to.
            if(bRet == true){
                m_currentBaseStationSettings = m_radioPolicyListManager.GetPolicySetting(testValues[rmIndex].sid, testValues[rmIndex].nid, testValues[rmIndex].bsid,nTechType);
                MNDLog.v("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "IsInPolicyDueToToD() m_currentBaseStationSettings SID:"+ testValues[rmIndex].sid + " NID: " + testValues[rmIndex].nid + " BSID:" + testValues[rmIndex].bsid);
            }
            else if (soonest_bss != null) {
                // When nothing matched and no entry was found, m_currentBaseStationSettings keeps
                // its previous value.
                m_currentBaseStationSettings = soonest_bss;
                MNDLog.v("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "IsInPolicyDueToToD() m_currentBaseStationSettings soonest_bss SID:"+ soonest_bss.m_nSID + " NID: " + soonest_bss.m_nNID + " BSID:" + soonest_bss.m_nBSID);
            }
            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "IsInPolicyDueToToD: [CELL_LOCATION_CHANGED] EXIT .m_scurrentbaseCellType is "+m_scurrentbaseCellType+" RetVal is " + bRet);
        }
        
        return bRet;
    }

    /**
     * Records what the engine asked of Wi-Fi and when; callers set ENABLING or DISABLING right
     * before SetRadioState so the resulting state report is recognised in UpdateRadioState.
     */
    private void SetLastWifiRadioPolicyAction(RadioPolicyAction eAction) {
        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "SetLastWifiRadioPolicyAction:[CELL_LOCATION_CHANGED][EvaluatePolicy] - " + eAction.toString());
        m_MNDService.ToastMessage("Wifi Radio Policy Action: " + eAction.toString(), Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
        m_eLastWifiRadioPolicyAction = eAction;
        m_lastWifiRadioPolicyActionTime.setToNow();
    }

    /**
     * WiMAX counterpart of SetLastWifiRadioPolicyAction, with the same calling rule.
     */
    private void SetLastWimaxRadioPolicyAction(RadioPolicyAction eAction) {
        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[CELL_LOCATION_CHANGED][EvaluatePolicy] -SetLastWimaxRadioPolicyAction: " + eAction.toString());
        m_MNDService.ToastMessage("WiMax Radio Policy Action: " + eAction.toString(), Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
        m_eLastWimaxRadioPolicyAction = eAction;
        m_lastWimaxRadioPolicyActionTime.setToNow();
    }

    /**
     * Live query of WifiManager, used where the cached state may be UNKNOWN or stale.
     */
    private boolean isWiFiRadioEnabled() {
        WifiManager wifimanager = (WifiManager) m_MNDService.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return (wifimanager != null && wifimanager.getWifiState() == WifiManager.WIFI_STATE_ENABLED);
    }

    /**
     * Reports a portable hotspot through three checks in turn: the "wl0.1" interface being up, the
     * "hotspot_on" system setting being 1, and getWifiApState called by reflection. Any reflection
     * failure leaves the result false. A true result blocks enabling Wi-Fi and shows a debug
     * toast.
     */
    private Boolean IsWifiHotSpotEnabled() {
        Boolean bRet = false;

        // "wl0.1" is the Wi-Fi tether interface.
        String sHotSpotInterfaceStatus = GetInterfaceStatus("wl0.1");
        if(sHotSpotInterfaceStatus != null && sHotSpotInterfaceStatus.equals("UP"))
        {
            bRet = true;
        }
        else
        {
            //First, check "hotspot_on" flags
            int hotspot_enabled = UtilityFuncs.getInstance(m_MNDService.getApplicationContext()).getSystemSettingValue("hotspot_on", -1);
            if (hotspot_enabled == 1)
            {
                bRet = true;
            }
            else
            {
                WifiManager wifimanager = (WifiManager) m_MNDService.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifimanager != null) {
                    // use reflection method
                    try {
                        final Method method = wifimanager.getClass().getDeclaredMethod("getWifiApState");
                        if ( method != null ) {
                            method.setAccessible(true);
        
                            final int actualState = (Integer) method.invoke(wifimanager, (Object[]) null);
        
                            // States of 10 or more return false only for 11; lower states return
                            // false only for 1; any other state counts as on.
                            if(actualState >= 10)
                            {
                                bRet = (actualState == 11 ? false : true);
                            }
                            else
                            {
                                bRet = (actualState == 1 ? false : true);
                            }
                        }
                    } catch (NoSuchMethodException e) {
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
        }
        if ( bRet == true )
        {
            m_MNDService.ToastMessage("No Action\n\nDevice portable Hotspot enabled!", Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
            MNDLog.v("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Device portable Hotspot enabled!");
        }
        
        return bRet;
    }

    /**
     * Wi-Fi switch-off paths call this so a radio held for a scan request stays on.
     */
    private Boolean IsWifiRadioOnForScan() {
        if (m_bRadioOnForScan == true) {
            m_MNDService.ToastMessage("No Action\n\nWifi Radio On for Scan", Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "IsWifiRadioOnForScan() = TRUE");
        }
        return m_bRadioOnForScan;
    }

    /**
     * Same role for the leave-radio-on exception granted by ClearRequestForWifiScan.
     */
    private Boolean IsWifiRadioLeftOnAfterScanRequestCleared() {
        if (m_bRadioLeftOnAfterScanRequestCleared == true) {
            m_MNDService.ToastMessage("No Action\n\nWifi Radio On due to configured network found", Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "IsWifiRadioLeftOnAfterScanRequestCleared() = TRUE");
        }
        return m_bRadioLeftOnAfterScanRequestCleared;
    }

    /**
     * Management is off when the policy marks Wi-Fi unmanaged or PolicyOverrides reports radio
     * management suspended; either way a debug toast is shown on every call.
     */
    public Boolean IsWifiRadioPolicyDisabled() {
        Boolean bDisabled = false;
        if (m_policySettingsEngine.IsWifiUnmanaged == true)
        {
            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "WIFI Radio Management Disabled!");
            m_MNDService.ToastMessage("WIFI Radio Management Disabled!", Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
            bDisabled = true;
        } 
        else if (PolicyOverrides.GetInstance().getRMSuspended())
        {
            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "WIFI Radio Management Disabled via NWD SDK API!");
            m_MNDService.ToastMessage("WIFI Radio Management Disabled via NWD SDK API!", Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
            bDisabled = true;
        }
        return bDisabled;
    }

    /**
     * Answers whether the Wi-Fi suspension is still in force and keeps its wake-up timer in step:
     * the pending end message is removed and, while suspended, posted again for the remaining
     * time; 45,000 ms left queues WIFI_RADIO_POLICY_SUSPENTION_END in 45,000 ms. An expired
     * non-zero value is cleared in memory and in preferences. Callers get these side effects on
     * every call.
     */
    private Boolean IsWifiRadioPolicySuspended() {
        m_handler.removeMessages(WIFI_RADIO_POLICY_SUSPENTION_END);
        Boolean bSuspended = false;
        Time now = new Time();
        now.setToNow();
        if (m_lWifiRadioPolicy_SuspendUntil > now.toMillis(true)) {
            // The toast is shown only when policy entries exist.
            if (m_lBSIDCount != 0) {
                m_MNDService.ToastMessage("No Action\n\nWifi Radio Policy Suspended", Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
            }
            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "IsWifiRadioPolicySuspended() = TRUE");
            m_handler.sendEmptyMessageDelayed(WIFI_RADIO_POLICY_SUSPENTION_END, m_lWifiRadioPolicy_SuspendUntil - now.toMillis(true));
            bSuspended = true;
        }
        else {
            if (m_lWifiRadioPolicy_SuspendUntil > 0) {
                clearSuspendedRadioPolicy();
            }
            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "IsWifiRadioPolicySuspended() = FALSE");
        }
        return bSuspended;
    }

    /**
     * Clears only the Wi-Fi suspension; the WiMAX check clears its own inline.
     */
    private void clearSuspendedRadioPolicy() {
        SharedPreferences prefs = m_MNDService.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        Editor editor = prefs.edit();
        m_lWifiRadioPolicy_SuspendUntil = 0;    
        editor.putLong("WifiSuspendDuration", 0);
        editor.commit();
    }
            
    /**
     * Unlike Wi-Fi, only the policy's unmanaged flag disables WiMAX management; PolicyOverrides is
     * not consulted.
     */
    public Boolean IsWimaxRadioPolicyDisabled() {
        Boolean bDisabled = false;
        if (m_policySettingsEngine.IsWimaxUnmanaged == true) {
            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "WIMAX Radio Management Disabled!");
            m_MNDService.ToastMessage("WIMAX Radio Management Disabled!", Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
            bDisabled = true;
        }
        return bDisabled;
    }

    /**
     * Same as the Wi-Fi check, except that it always toasts while suspended and clears an expired
     * value inline.
     */
    public Boolean IsWimaxRadioPolicySuspended() {
        m_handler.removeMessages(WIMAX_RADIO_POLICY_SUSPENTION_END);
        Boolean bSuspended = false;
        Time now = new Time();
        now.setToNow();
        if (m_lWimaxRadioPolicy_SuspendUntil > now.toMillis(true)) {
            m_MNDService.ToastMessage("No Action\n\nWiMax Radio Policy Suspended", Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "IsWimaxRadioPolicySuspended() = TRUE");
            m_handler.sendEmptyMessageDelayed(WIMAX_RADIO_POLICY_SUSPENTION_END, m_lWimaxRadioPolicy_SuspendUntil - now.toMillis(true));
            bSuspended = true;
        }
        else {
            if (m_lWimaxRadioPolicy_SuspendUntil > 0) {
                SharedPreferences prefs = m_MNDService.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                Editor editor = prefs.edit();
                m_lWimaxRadioPolicy_SuspendUntil = 0;    
                editor.putLong("WimaxSuspendDuration", 0);
                editor.commit();
            }
            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "IsWimaxRadioPolicySuspended() = FALSE");
        }
        return bSuspended;
    }
    
    /**
     * True while the delayed WiMAX off time is still ahead, re-arming CHECK_WIMAX_RADIO_OFF_DELAY
     * for the remainder; 20,000 ms left queues the check 20,000 ms later. Once passed, the delay
     * is cleared so the caller may switch off. Returns false when no delay is set.
     */
    private Boolean IsWimaxRadioOffDelayed() {
        Boolean bRet = false;
        m_handler.removeMessages(CHECK_WIMAX_RADIO_OFF_DELAY);

        if (m_DelayedWimaxRadioOffTime != null) {
            Time now = new Time();
            now.setToNow();

            if (now.before(m_DelayedWimaxRadioOffTime)) {
                m_MNDService.ToastMessage("No Action\n\nWiMax Radio Off Delayed", Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
                bRet = true;
                long ldelay = m_DelayedWimaxRadioOffTime.toMillis(false) - now.toMillis(false);
                m_handler.sendEmptyMessageDelayed(CHECK_WIMAX_RADIO_OFF_DELAY, ldelay);
            }
            else {
                m_DelayedWimaxRadioOffTime = null;
            }
        }

        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "IsWimaxRadioOffDelayed() = " + (bRet == true ? "TRUE" : "FALSE"));
        return bRet;
    }

    /**
     * Wi-Fi counterpart of IsWimaxRadioOffDelayed with the same re-arm and clear behaviour; an off
     * time set to now, as ERate handling and ClearRequestForWifiScan do, is not ahead when this
     * runs, so it returns false and clears it.
     */
    private Boolean IsWifiRadioOffDelayed() {
        Boolean bRet = false;
        m_handler.removeMessages(CHECK_WIFI_RADIO_OFF_DELAY);

        if (m_DelayedWifiRadioOffTime != null) {
            Time now = new Time();
            now.setToNow();

            if (now.before(m_DelayedWifiRadioOffTime)) {
                m_MNDService.ToastMessage("No Action\n\nWiFi Radio Off Delayed", Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);

                bRet = true;
                long ldelay = m_DelayedWifiRadioOffTime.toMillis(false) - now.toMillis(false);
                m_handler.sendEmptyMessageDelayed(CHECK_WIFI_RADIO_OFF_DELAY, ldelay);
                MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[IsWifiRadioOffDelayed] .Posting CHECK_WIFI_RADIO_OFF_DELAY with " + ldelay);
            }
            else {
                m_DelayedWifiRadioOffTime = null;
            }
        }

        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "IsWifiRadioOffDelayed() = " + (bRet == true ? "TRUE" : "FALSE"));
        return bRet;
    }

    /**
     * Toasts the message whenever airplane mode is on, even when the message is empty.
     */
    public Boolean IsAirplaneModeEnabled(String Message) {
        if (m_bAirplane_Mode_Enabled == true) {
            m_MNDService.ToastMessage(Message, Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
        }
        return m_bAirplane_Mode_Enabled;
    }

    /**
     * An empty message checks without a toast; the result is just whether the last mobility state
     * was MOBILE.
     */
    public Boolean IsMobile(String Message) {
        Boolean bMobile = false;
        if (m_mobilityState == MobilityState.MOBILE && Message.length() > 0) {
            m_MNDService.ToastMessage(Message, Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
        }
        return (m_mobilityState == MobilityState.MOBILE ? true : bMobile);
    }
    
    /**
     * An empty message checks without a toast; callers pass text only where the check vetoes a
     * Wi-Fi action.
     */
    public Boolean IsERatePolicyOn(String Message) {
        if (m_ERatePolicyOn == true && Message.length() > 0) {
            m_MNDService.ToastMessage(Message, Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
        }
        return m_ERatePolicyOn;
    }

    /**
     * -1 when no policy entry is held; otherwise the entry's seconds until its next window.
     */
    private long SecondsToNextToD() {
        long lSecondsToNextToD = -1;

        if (m_currentBaseStationSettings == null) {
            lSecondsToNextToD = -1;
            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "SecondsToNextToD = " + String.valueOf(lSecondsToNextToD));
        }
        else
            lSecondsToNextToD = SecondsToNextToD(m_currentBaseStationSettings);

        return lSecondsToNextToD;
    }

    /**
     * Smallest number of seconds until any window of the entry starts, wrapping past midnight.
     * Example: now 22:00:00 (79,200 s); a 23:00 start gives 82,800 - 79,200 = 3,600; a 06:00 start
     * is earlier, so 21,600 + (86,400 - 79,200) = 28,800; the result is 3,600. A start equal to
     * now counts as 86,400, and an empty list returns 86,400.
     */
    private long SecondsToNextToD(BaseStationSetting bss) {

        // Find out when the next time of day starts from now.
        Date date = new Date();
        SimpleDateFormat date_format = new SimpleDateFormat("'0000-00-00T'HH:mm:ss.mmm'Z'");
        String timestamp = date_format.format(date);
        Time now = new Time();
        try {
            now.parse3339(timestamp);
        } catch (TimeFormatException e) {
            MNDLog.e("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "SecondsToNextToD(): TimeFormatException parsing timestamp: " + timestamp);
            return -1;
        }

        long lNowSeconds = (now.hour * 3600) + (now.minute * 60) + now.second;
        long lSecondsToNextStart = 0;
        long lStartToDSeconds = 0;
        long lLastSeconds = 24 * 3600;

        for (int i = 0; i < bss.m_arrBSInfo.size(); i++) {
            Time nextStart = bss.m_arrBSInfo.get(i).m_StartTime;
            lStartToDSeconds = (nextStart.hour * 3600) + (nextStart.minute * 60) + nextStart.second;
            // nextStart.after(now) == true is the same as now.before(nextStart) == true.
            if (now.before(nextStart) == true) {
                lSecondsToNextStart = lStartToDSeconds - lNowSeconds;
            }
            else if (now.after(nextStart) == true) {
                // This time is tomorrow, so we add the difference between 24 hours and the current time.
                // to wrap it correctly. 
                lSecondsToNextStart = lStartToDSeconds + ((24 * 3600) - lNowSeconds);
            }
            else {
                // If they hit exactly, let's pick a number outside of the range 
                // for checking.
                lSecondsToNextStart = 24 * 3600;  // put it out of the major range checked
            }

            // 86,400 is the starting minimum, so only starts within the next day can lower it.
            if (lSecondsToNextStart < lLastSeconds)
                lLastSeconds = lSecondsToNextStart;
        }
        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "SecondsToNextToD = " + String.valueOf(lLastSeconds));
        return lLastSeconds;
    }

    /**
     * Seconds until m_currentEndToD, with the same midnight wrap as SecondsToNextToD; -1 when the
     * time-of-day lookup, re-run here with its side effects, finds no window. EvaluatePolicy calls
     * it only after m_currentEndToD has been set. Example: now 17:30 (63,000 s) and end 18:00
     * (64,800 s) give 1,800 s.
     */
    private long SecondsToEndToD() {
        long lSecondsToEndToD = -1;

        if ( IsInPolicyDueToToD() == false ) {
            lSecondsToEndToD = -1;
            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "SecondsToEndToD = " + String.valueOf(lSecondsToEndToD));
        }
        else {
            Date date = new Date();
            SimpleDateFormat date_format = new SimpleDateFormat("'0000-00-00T'HH:mm:ss.mmm'Z'");
            String timestamp = date_format.format(date);
            Time now = new Time();
            try {
                now.parse3339(timestamp);
            } catch (TimeFormatException e) {
                MNDLog.e("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "SecondsToEndToD(): TimeFormatException parsing timestamp: " + timestamp);
                return lSecondsToEndToD;
            }

            long lNowSeconds = (now.hour * 3600) + (now.minute * 60) + now.second;
            long lEndToDSeconds = (m_currentEndToD.hour * 3600) + (m_currentEndToD.minute * 60) + m_currentEndToD.second;

            // nextStart.after(now) == true is the same as now.before(nextStart) == true.
            if (now.before(m_currentEndToD) == true) {
                lSecondsToEndToD = lEndToDSeconds - lNowSeconds;
            }
            else if (now.after(m_currentEndToD) == true) {
                // This time is tomorrow, so we add the difference between 24 hours and the current time.
                // to wrap it correctly. 
                lSecondsToEndToD = lEndToDSeconds + ((24 * 3600) - lNowSeconds);
            }
            else {
                // If they hit exactly, let's pick a number outside of the range 
                // for checking.
                lSecondsToEndToD = 24 * 3600;  // put it out of the major range checked
            }

            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "SecondsToEndToD = " + String.valueOf(lSecondsToEndToD));
        }

        return lSecondsToEndToD;
    }

    /**
     * Compact LTE and CDMA id summary for logs.
     */
    private String GetCDMALTECellInfo() {
        String strCellLTE = "LTE_CID:" + m_nLTECellID + ",LTE_SID:" + m_nLTESID + ",LTE_NID:" + m_nLTENID;
        String strCellCDMA = "CDMA_BSID:" + m_nCellID + ",CDMA_SID:" + m_nSID + ",CDMA_NID:" + m_nNID;
        return strCellLTE + "__" + strCellCDMA;
    }
    
    /**
     * Logs the inputs EvaluatePolicy acts on; offloadType is 0 unless a time-of-day window
     * supplied one.
     */
    private void LogCurrentPolicyConditions(int offloadType ) {
        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "\n\n" + "\t\t[EvaluatePolicy][Tracking] m_wifiRadioState = " + m_wifiRadioState.toString() + //
                "\n\t\tm_bBSIDSimulationStarted = " + m_bBSIDSimulationStarted.toString() + //
                "\n\t\t" + //
                "\n\t\t" + //
                "\n\t\tm_wimaxRadioState = " + m_wimaxRadioState.toString() + //
                "\n\t\tm_eLastWifiRadioPolicyAction = " + m_eLastWifiRadioPolicyAction.toString() + //
                "\n\t\tm_eLastWimaxRadioPolicyAction = " + m_eLastWimaxRadioPolicyAction.toString() + //
                "\n\t\tm_BatteryStatus.GetBatteryLevel() = " + m_BatteryStatus.GetBatteryLevel() + //
                "\n\t\tm_policySettingsEngine.RadioOnMinBatteryLevel = " + m_policySettingsEngine.RadioOnMinBatteryLevel + //
                "\n\t\tm_policySettingsEngine.IsImmediateRadioOffAtETOD = " + m_policySettingsEngine.IsImmediateRadioOffAtETOD + //
                "\n\t\tm_BatteryStatus.IsCharging() = " +  m_BatteryStatus.IsCharging() + //
                "\n\t\tm_bWimaxDisabledDueToWiFiConnected = " + ( m_bWimaxDisabledDueToWiFiConnected == true ?  "TRUE" : "FALSE") + //
                "\n\t\tOffload Type <a.k.a IsInPolicyDueToToD> = " + offloadType + //
                "\n\t\t" + //
                "\n\t\t" + //
                "\n\t\tm_bWifiEnforcedInPreviousInstance = " + m_bWifiEnforcedInPreviousInstance + //
                "\n\t\tm_bWimaxEnforcedInPreviousInstance =  " + m_bWimaxEnforcedInPreviousInstance + //
                "\n\t\tGetCDMALTECellInfo() =  " + GetCDMALTECellInfo()
                ); 
    }
    
    /**
     * The one place that switches radios. In policy, it enables Wi-Fi and, when the window's
     * offload type allows, WiMAX if the battery rule passes and nothing vetoes it, switches them
     * off below the battery threshold, drops WiMAX when Wi-Fi connects quickly, and drops Wi-Fi
     * when mobile or when ERate is on. Out of policy, it switches radios off after the configured
     * delays, or at once at a window end if so configured, and schedules the next window start.
     * Each switch goes through SetLast...Action before SetRadioState.
     */
    private void EvaluatePolicy() {
        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "@rdo [EvaluatePolicy] -ENTER");
        // The end-of-window flag is taken and cleared first, so it applies to exactly one
        // evaluation even if that evaluation exits early.
        Boolean  bEvaluatingAfterETOD = m_bEvaluatingAfterETODReceived;
        m_bEvaluatingAfterETODReceived = false;
        // Called from the main thread..do not do lengthy operations, turn off/on radios
        if (m_bStopped == true) {
            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] EXIT.  Engine Stopped." );
        }
        else {
    
            if (m_policySettingsEngine.ArePolicySettingsReady()) {
                Boolean bBatteryIsChargingAndDoesOverrideThresholdRequirement = false;
                
                // When charging counts for the battery rule, a charging device passes the minimum
                // battery level whatever its charge.
                if ( m_BatteryStatus.IsCharging() && m_policySettingsEngine.IsChargeStateConsideredForMinBatteryLevel )
                    bBatteryIsChargingAndDoesOverrideThresholdRequirement = true;

                int offloadType = 0;

                if (IsInPolicy()) {
                    MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] IsInPolicy is TRUE and " + GetCDMALTECellInfo());

                    Boolean bWimaxOffload = false;
                    
                    if (IsInPolicyDueToToD()) {
                        // First evaluation inside a window: remove pending off timers and remember
                        // when the window ends. If the entry or the index is missing the
                        // evaluation ends here without acting.
                        if (m_currentEndToD == null) {
                            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] -Start Policy due to ToD");
                            // Just entered the policy. 
                            
                            // get rid of any wifi radio off messages
                            m_handler.removeMessages(WIFI_RADIO_OFF);
                            m_handler.removeMessages(CHECK_WIFI_RADIO_OFF_DELAY);
                            m_handler.removeMessages(CHECK_WIMAX_RADIO_OFF_DELAY);
                            
                            if ( m_currentBaseStationSettings == null ) {
                                MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE:- BUG_WATCH", "[EvaluatePolicy]- EXIT .m_currentBaseStationSettings is null");
                                return;
                            }
                            int nIndex = m_activeToDIndex.GetIndex();
                            
                            if (nIndex < 0) {
                                MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE:- BUG_WATCH", "[EvaluatePolicy] -m_activeToDIndex is invalid = " + nIndex );
                                return;
                            }

                            // m_currentEndToD stays set for later evaluations inside the window,
                            // which then take the else branch and only log.
                            m_currentEndToD = m_currentBaseStationSettings.m_arrBSInfo.get(m_activeToDIndex.GetIndex()).m_EndTime;

                        } else {
                            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] In Policy due to ToD");
                        }
                        
                        // Bit value 2 of the offload type allows WiMAX offload: offload type 3
                        // gives 3 & 2 = 2, so WiMAX may be enabled, while 1 gives 0.
                        if(m_currentBaseStationSettings != null)
                            offloadType = m_currentBaseStationSettings.m_arrBSInfo.get(m_activeToDIndex.GetIndex()).m_shOffloadType;
                        // Set the Wimax offload type, if there is a wimax offload available.
                        bWimaxOffload = ((offloadType & 2) == 2);
                        // Set the next ToD check for when this policy will end.
                        m_handler.removeMessages(POLICY_END_TOD);
                        // Re-arms the end-of-window message on every evaluation inside the window;
                        // 1,800 s left queues POLICY_END_TOD in 1,800,000 ms, and a -1 result
                        // leaves none queued.
                        long lDelay = SecondsToEndToD();
                        if (lDelay >= 0) {
                            m_handler.sendEmptyMessageDelayed(POLICY_END_TOD, lDelay * 1000);
                        }
                    }

                    // Being in policy always cancels a pending Wi-Fi off delay, and a WiMAX off
                    // delay only when WiMAX offload is allowed.
                    if (bWimaxOffload)
                        m_DelayedWimaxRadioOffTime = null;
                    m_DelayedWifiRadioOffTime = null;
                    m_MNDService.ToastMessage("Evaluate Policy: In Policy", Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
                    
                    LogCurrentPolicyConditions(offloadType);
                    
                    // The WiMAX block set by a quick Wi-Fi connect lasts only while Wi-Fi stays
                    // connected.
                    if(m_bWimaxDisabledDueToWiFiConnected && m_wifiNetworkState != NetworkInfo.State.CONNECTED)
                        m_bWimaxDisabledDueToWiFiConnected = false;
                    
                    // The battery level is scaled by 100 before comparing with the percentage
                    // setting: 0.42 gives 42, which passes a minimum of 30.
                    if ((bBatteryIsChargingAndDoesOverrideThresholdRequirement == true) || (m_BatteryStatus.GetBatteryLevel() * 100d >= m_policySettingsEngine.RadioOnMinBatteryLevel)) {
                        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] Met Battery Conditions");
                        // Wi-Fi is only turned on from DISABLED and when not already being
                        // enabled; the checks form an && chain, so the suspension check with its
                        // timer side effects, and the toasting checks after it, run only if the
                        // earlier ones passed.
                        if (m_wifiRadioState == RADIO_STATE.DISABLED
                                && m_eLastWifiRadioPolicyAction != RadioPolicyAction.ENABLING
                                && IsWifiRadioPolicyDisabled() == false
                                && IsWifiRadioPolicySuspended() == false
                                && IsWifiHotSpotEnabled() == false
                                && IsMobile("No Wi-Fi Action\n\nDevice not Stationary") == false 
                                && IsAirplaneModeEnabled("No Wi-Fi Action\n\nAirplane Mode Enabled") == false
                                && IsERatePolicyOn("No Wi-Fi Action\n\nERate Policy On") == false
                                && m_wifiRadioManager != null) {

                            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] Met All Checks for Enabling  Radio");

                            // WifiEnforcedRadio is committed before the switch, so after a restart
                            // UpdateRadioState knows the radio is on because of the engine.
                            SharedPreferences prefs = m_MNDService.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                            Editor editor = prefs.edit();
                            editor.putBoolean("WifiEnforcedRadio", true);
                            editor.commit();

                            SetLastWifiRadioPolicyAction(RadioPolicyAction.ENABLING);
                            // TURN ON THE RADIO
                            m_wifiRadioManager.SetRadioState(true);
                        } else {
                            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] Failed a Check for Enabling  Radio when Battery conditions are met.");
                        }
    
                        // WiMAX also needs Wi-Fi not connected, the window's WiMAX offload bit,
                        // and no block from an earlier quick Wi-Fi connect.
                        if (m_wimaxRadioState == RADIO_STATE.DISABLED
                                && m_wifiNetworkState != NetworkInfo.State.CONNECTED
                                && m_eLastWimaxRadioPolicyAction != RadioPolicyAction.ENABLING
                                && IsWimaxRadioPolicyDisabled() == false
                                && IsWimaxRadioPolicySuspended() == false
                                && IsAirplaneModeEnabled("No WiMAX Action\n\nAirplane Mode Enabled") == false
                                && bWimaxOffload == true
                                && m_bWimaxDisabledDueToWiFiConnected == false
                                && m_wimaxRadioManager != null) {

                            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] Met Check for Enabling WiMax Radio");

                            SharedPreferences prefs = m_MNDService.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                            Editor editor = prefs.edit();
                            editor.putBoolean("WimaxEnforcedRadio", true);
                            editor.commit();

                            SetLastWimaxRadioPolicyAction(RadioPolicyAction.ENABLING);
                            // TURN ON THE RADIO
                            m_wimaxRadioManager.SetRadioState(true);
                        } else {
                            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] Failed a Check for Enabling WiMax Radio");
                        }
                    } else {
                        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] Battery Conditions Below Threshold set in policy");
                        m_MNDService.ToastMessage("Evaluate Policy: Battery Level below threshold", Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);

                        // Turn off Wifi Radio if it is on
                        if (m_wifiRadioState == RADIO_STATE.ENABLED
                                && m_eLastWifiRadioPolicyAction == RadioPolicyAction.ENABLED
                                && IsWifiRadioPolicyDisabled() == false
                                && IsWifiRadioPolicySuspended() == false 
                                && IsWifiRadioOnForScan() == false
                                && IsWifiRadioLeftOnAfterScanRequestCleared() == false
                                // A connected radio stays on when the connection state is considered for the min battery level
                                && (m_wifiNetworkState != NetworkInfo.State.CONNECTED || m_policySettingsEngine.IsConnectionStateConsideredForMinBatteryLevel == false)
                                && m_wifiRadioManager != null) {
                            
                            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] Met All Checks for Disabling  Radio when Battery is low");

                            // Below the threshold only radios in ENABLED, meaning ones this engine
                            // turned on, are switched off; a connected radio is kept when the
                            // policy counts the connection state for the battery rule, and a scan
                            // hold keeps Wi-Fi on.
                            SetLastWifiRadioPolicyAction(RadioPolicyAction.DISABLING);

                            // TURN OFF THE RADIO!
                            m_wifiRadioManager.SetRadioState(false);

                        } else {
                            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] Failed a Check for Disabling Radio");
                        }
    
                        if (m_wimaxRadioState == RADIO_STATE.ENABLED
                                && m_eLastWimaxRadioPolicyAction == RadioPolicyAction.ENABLED
                                && IsWimaxRadioPolicyDisabled() == false
                                && IsWimaxRadioPolicySuspended() == false 
                                // A connected radio stays on when the connection state is considered for the min battery level
                                && (m_wimaxNetworkState != NetworkInfo.State.CONNECTED || m_policySettingsEngine.IsConnectionStateConsideredForMinBatteryLevel == false)
                                && m_wimaxRadioManager != null) {

                            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] Met All Checks for Disabling WiMax Radio");

                            SetLastWimaxRadioPolicyAction(RadioPolicyAction.DISABLING);

                            // TURN OFF THE RADIO!
                            m_wimaxRadioManager.SetRadioState(false);

                        } else {
                            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] Failed a Check for Disabling WiMax Radio");
                        }
                    }
    
                    // If Wi-Fi connected within CheckWifiConnectedDuration of its last radio state
                    // change, WiMAX is turned off and blocked. Example: Wi-Fi radio change at t
                    // and connection at t + 12 s with a 30 s duration give 12,000 <= 30,000 ms, so
                    // WiMAX goes off; a connection 45 s later keeps WiMAX.
                    if (m_wimaxRadioState == RADIO_STATE.ENABLED
                            && m_eLastWimaxRadioPolicyAction == RadioPolicyAction.ENABLED) {

                        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] Check if we need to disable Wimax radio due to wifi connected");

                        if (m_wifiNetworkState == NetworkInfo.State.CONNECTED) {
                            Time now = new Time();
                            now.setToNow();

                            long lConnectedAtTime = m_wifiNetworkStateTime.toMillis(false);
                            long lWifiEnabledAtTime = m_wifiRadioStateTime.toMillis(false);

                            long lConnectedResponseTime = (lConnectedAtTime - lWifiEnabledAtTime);
                            long lCheckConnectedDuration = m_policySettingsEngine.CheckWifiConnectedDuration * 1000;

                            if (lConnectedResponseTime <= lCheckConnectedDuration) {
                                if (m_eLastWimaxRadioPolicyAction != RadioPolicyAction.DISABLING) {
                                    if (m_wimaxRadioManager != null) {
                                        // Turn off wimax radio since wifi has engaged.
                                        m_bWimaxDisabledDueToWiFiConnected = true;
                                        SetLastWimaxRadioPolicyAction(RadioPolicyAction.DISABLING);
    
                                        // TURN OFF THE RADIO!
                                        m_wimaxRadioManager.SetRadioState(false);
                                    }
                                }
                            }
                        } else {
                            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] Failed Check if we need to disable Wimax radio due to wifi connected");
                        }
                    }
    
                    // A device that is not stationary gets its unconnected Wi-Fi switched off even
                    // in policy; a radio the user turned on is suspended by UpdateRadioState and
                    // so skipped here.
                    if (m_wifiRadioState == RADIO_STATE.ENABLED
                            && m_wifiNetworkState != NetworkInfo.State.CONNECTED
                            && IsWifiRadioPolicySuspended() == false 
                            && IsMobile("") == true
                            && m_wifiRadioManager != null) {
                        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] Check if we need to disable Wi-Fi radio due to going Mobile");
                        m_MNDService.ToastMessage("Disabling Wi-Fi due to device not Stationary", Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);

                        SetLastWifiRadioPolicyAction(RadioPolicyAction.DISABLING);

                        // TURN OFF THE RADIO!
                        m_wifiRadioManager.SetRadioState(false);
                    } else {
                        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] Failed Check if we need to disable Wi-Fi radio due to going Mobile");
                    }
                    
                    // ERate on switches Wi-Fi off in policy whatever its connection state, unless
                    // management is suspended.
                    if (m_wifiRadioState == RADIO_STATE.ENABLED 
                            && IsWifiRadioPolicySuspended() == false 
                            && IsERatePolicyOn("") == true
                            && m_wifiRadioManager != null) {
                        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] Check if we need to disable Wi-Fi radio due to ERate policy");
                        m_MNDService.ToastMessage("Disabling Wi-Fi due to ERate Policy On", Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
                        SetLastWifiRadioPolicyAction(RadioPolicyAction.DISABLING);
                        // TURN OFF THE RADIO!
                        m_wifiRadioManager.SetRadioState(false);
                    }
                    else {
                        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] FAiled Check if we need to disable Wi-Fi radio due to ERate policy");
                    }

                    // WiMAX that the engine enabled but whose window no longer allows offload goes
                    // off in two passes: the first sets the off time RadioOffDelayWiMax seconds
                    // ahead and queues a check, and a later evaluation past that time switches it
                    // off, unless already disabling.
                    if (m_wimaxRadioState == RADIO_STATE.ENABLED
                            && m_eLastWimaxRadioPolicyAction == RadioPolicyAction.ENABLED
                            && IsWimaxRadioPolicyDisabled() == false
                            && IsWimaxRadioPolicySuspended() == false 
                            && bWimaxOffload == false
                            && m_wimaxNetworkState != NetworkInfo.State.CONNECTED
                            && m_wimaxRadioManager != null) {
                        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] Check if we need to disable Wi-Max radio due to Wi-Max offload flag not set");
                        m_MNDService.ToastMessage("Disabling Wi-Max due to offload flag not set", Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);

                        // If this is the first one then we handle this case and put it off.
                        if (m_DelayedWimaxRadioOffTime == null) {
                            // Example: RadioOffDelayWiMax 120 sets the off time 120 s ahead;
                            // CHECK_WIMAX_RADIO_OFF_DELAY fires then and posts CHECK_POLICY 5 s
                            // later, and that evaluation, finding the delay past, switches WiMAX
                            // off.
                            m_MNDService.ToastMessage("WiMax Radio Off Delayed", Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
                            m_DelayedWimaxRadioOffTime = new Time();
                            m_DelayedWimaxRadioOffTime.setToNow();
                            long lNowMS = m_DelayedWimaxRadioOffTime.toMillis(false);
                            lNowMS += m_policySettingsEngine.RadioOffDelayWiMax * 1000;
                            m_DelayedWimaxRadioOffTime.set(lNowMS);
                            m_handler.removeMessages(CHECK_WIMAX_RADIO_OFF_DELAY);
                            m_handler.sendEmptyMessageDelayed(CHECK_WIMAX_RADIO_OFF_DELAY, m_policySettingsEngine.RadioOffDelayWiMax * 1000);
                        }
                        else if (m_eLastWimaxRadioPolicyAction != RadioPolicyAction.DISABLING && IsWimaxRadioOffDelayed() == false) {
                            // lets turn off the WiMax
                            SetLastWimaxRadioPolicyAction(RadioPolicyAction.DISABLING);
    
                            // TURN OFF THE RADIO!
                            m_wimaxRadioManager.SetRadioState(false);
                        }
                    } else {
                        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] Failed Check if we need to disable Wi-Max radio due to Wi-Max offload flag not set");
                    }
                }
                else {
                    MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] IsInPolicy is FALSE and " + GetCDMALTECellInfo() + " ,m_scurrentbaseCellType = " + m_scurrentbaseCellType);
                    Boolean bExitPolicy = false;
                    
                    // Exit is signalled by the flag from POLICY_END_TOD or by m_currentEndToD
                    // still being set; since only POLICY_END_TOD and Stop clear it, an
                    // out-of-policy result before the end message arrives also counts as an exit.
                    if ((bEvaluatingAfterETOD == true) || (m_currentEndToD != null)) {
                        // This is the end of a policy
                        bExitPolicy  = true;
                        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] Exit Policy");
                    } else {
                        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] Out of Policy");
                    }

                    // The toast only appears while the preferences say a radio is enforced by the
                    // engine.
                    SharedPreferences prefs = m_MNDService.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                    
                    // Out of policy..but if one of the enforced WimaX or WiFi radio's are out of policy we should display a toast.
                    if (prefs.getBoolean("WimaxEnforcedRadio", false) || prefs.getBoolean("WifiEnforcedRadio", false)) {
                        m_MNDService.ToastMessage("Evaluate Policy: Out of Policy", Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
                    }
                    
                    LogCurrentPolicyConditions(offloadType);

                    // This is out of policy.
                    // Get out of radio policy if it is on.
                    if ( (WiMaxConnectedOrConnecting() == false && WiFiConnectedOrConnecting() == false) || WiMaxConnectedOrConnecting() ) {
                        // The enclosing test (neither network connected or connecting, or WiMAX
                        // connected or connecting) leads to delayed switch-off of both radios,
                        // while a Wi-Fi connection instead turns WiMAX off at once in the branch
                        // below. Wi-Fi goes off in two passes: first the delay is set, then the
                        // switch happens once IsWifiRadioOffDelayed reports it past.
                        if (m_wifiRadioState == RADIO_STATE.ENABLED) {
                            // With ERate on the off time is set to now, so the delay step is
                            // skipped and IsWifiRadioOffDelayed finds it already past, clearing it
                            // and allowing the switch-off in this same evaluation.
                            if (IsERatePolicyOn("") == true) {
                                // With ERate on, the Wi-Fi radio is turned off without delay
                                m_DelayedWifiRadioOffTime = new Time();
                                m_DelayedWifiRadioOffTime.setToNow();
                            } 
    
                            if (m_DelayedWifiRadioOffTime == null) {
                                // A suspended or unmanaged radio gets no delay, so nothing is
                                // scheduled for it.
                                if (IsWifiRadioPolicySuspended() == false && IsWifiRadioPolicyDisabled() == false ) {
                                    m_MNDService.ToastMessage("WiFi Radio Off Delayed", Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
    
                                    // Example: RadioOffDelayWifi 300 sets the off time 300 s ahead
                                    // and queues CHECK_WIFI_RADIO_OFF_DELAY for 300,000 ms; that
                                    // message posts CHECK_POLICY 5 s later.
                                    m_DelayedWifiRadioOffTime = new Time();
                                    m_DelayedWifiRadioOffTime.setToNow();
                                    long lNowMS = m_DelayedWifiRadioOffTime.toMillis(false);
                                    lNowMS += m_policySettingsEngine.RadioOffDelayWifi * 1000;
                                    m_DelayedWifiRadioOffTime.set(lNowMS);
    
                                     // We set the fixed timer.  When we get there let's make a new CHECK_POLICY check.
                                    m_handler.removeMessages(CHECK_WIFI_RADIO_OFF_DELAY);
                                    m_handler.sendEmptyMessageDelayed(CHECK_WIFI_RADIO_OFF_DELAY, m_policySettingsEngine.RadioOffDelayWifi * 1000);
                                    MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] IsInPolicy is FALSE. Posting CHECK_WIFI_RADIO_OFF_DELAY with " + m_policySettingsEngine.RadioOffDelayWifi);
                                }
                            }
                            else if (m_eLastWifiRadioPolicyAction != RadioPolicyAction.DISABLING
                                    && IsWifiRadioPolicyDisabled() == false 
                                    && IsWifiRadioOffDelayed() == false
                                    && IsWifiRadioPolicySuspended() == false 
                                    && IsWifiRadioOnForScan() == false 
                                    && IsWifiRadioLeftOnAfterScanRequestCleared() == false
                                    && m_wifiRadioManager != null) {
                                
                                // Here Wi-Fi goes off whoever turned it on, provided it is not
                                // suspended (which covers user enables), not held for a scan, and
                                // not already being disabled.
                                MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] IsInPolicy is FALSE. Met Checks to Disable Radio");
                                
                                SetLastWifiRadioPolicyAction(RadioPolicyAction.DISABLING);
                                // TURN OFF THE RADIO!
                                m_wifiRadioManager.SetRadioState(false);
                            }
                            else {
                                MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] IsInPolicy is FALSE. Failed a Checks to Disable Radio");
                            }
                        }
    
                        if (m_wimaxRadioState == RADIO_STATE.ENABLED) {
                            // Same two-pass delay for WiMAX, using RadioOffDelayWiMax.
                            if (m_DelayedWimaxRadioOffTime == null) {
                                if ((IsWimaxRadioPolicyDisabled() == false) && (IsWimaxRadioPolicySuspended() == false)) {
                                    m_MNDService.ToastMessage("WiMax Radio Off Delayed", Toast.LENGTH_SHORT, ToastMessageLevel.PRIORITY_DEBUG);
        
                                    // Delay the shutdown of the wimax radio.
                                    m_DelayedWimaxRadioOffTime = new Time();
                                    m_DelayedWimaxRadioOffTime.setToNow();
                                    long lNowMS = m_DelayedWimaxRadioOffTime.toMillis(false);
                                    lNowMS += m_policySettingsEngine.RadioOffDelayWiMax * 1000;
                                    m_DelayedWimaxRadioOffTime.set(lNowMS);
        
                                    // We set the fixed timer.  When we get there let's make a new CHECK_POLICY check.
                                    m_handler.removeMessages(CHECK_WIMAX_RADIO_OFF_DELAY);
                                    m_handler.sendEmptyMessageDelayed(CHECK_WIMAX_RADIO_OFF_DELAY, m_policySettingsEngine.RadioOffDelayWiMax * 1000);
                                    MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] IsInPolicy is FALSE.Delaying Disable WiMax Radio");
                                }
                            }
                            else if (m_eLastWimaxRadioPolicyAction != RadioPolicyAction.DISABLING
                                    && IsWimaxRadioPolicyDisabled() == false 
                                    && IsWimaxRadioOffDelayed() == false
                                    && IsWimaxRadioPolicySuspended() == false
                                    && m_wimaxRadioManager != null) {
                                
                                MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] IsInPolicy is FALSE. Met Checks to Disable WiMax Radio");
                                
                                SetLastWimaxRadioPolicyAction(RadioPolicyAction.DISABLING);
        
                                // TURN OFF THE RADIO!
                                m_wimaxRadioManager.SetRadioState(false);
                            }
                            else {
                                MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] IsInPolicy is FALSE. Failed a Checks to Disable WiMax Radio");
                            }
                        }
                    }
                    else if (WiFiConnectedOrConnecting() &&  m_wifiNetworkState == NetworkInfo.State.CONNECTED) {
                        // Wi-Fi connected out of policy: WiMAX is switched off without delay and
                        // any pending WiMAX delay is dropped.
                        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] IsInPolicy is FALSE . WIFI is Connected");
                        if ( m_wimaxRadioState == RADIO_STATE.ENABLED && IsWimaxRadioPolicyDisabled() == false && IsWimaxRadioPolicySuspended() == false && m_wimaxRadioManager != null) {
                            
                            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] IsInPolicy is FALSE. Met Checks to Disable WiMAx Radio" +
                                                            " Radio when wifi is connected");

                            m_DelayedWimaxRadioOffTime = null;
                            
                            SetLastWimaxRadioPolicyAction(RadioPolicyAction.DISABLING);
    
                            // TURN OFF THE RADIO!
                            m_wimaxRadioManager.SetRadioState(false);
                        }
                    }
                    else {
                        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] IsInPolicy is FALSE  .Policy Check will be triggered again when network state changes . bExitPolicy = " + bExitPolicy);
                    }
                    
                    // Turn off Wifi Radio at end time of policy settings
                    if ((bExitPolicy == true) && (m_wifiRadioState == RADIO_STATE.ENABLED)) {
                        // Radio off at window end applies only when IsImmediateRadioOffAtETOD is
                        // set; it overrides a suspension by clearing it in memory and in
                        // preferences and ends the leave-radio-on exception, but still respects
                        // unmanaged Wi-Fi and an active scan request.
                        if ((m_eLastWifiRadioPolicyAction != RadioPolicyAction.DISABLING) && (m_policySettingsEngine.IsImmediateRadioOffAtETOD == true)) {
                            if (IsWifiRadioPolicyDisabled() == false && IsWifiRadioOnForScan() == false && m_wifiRadioManager != null) {
                                m_lWifiRadioPolicy_SuspendUntil = 0;
                                Editor editor = prefs.edit();
                                editor.putLong("WifiSuspendDuration", m_lWifiRadioPolicy_SuspendUntil);
                                editor.commit();

                                m_bRadioLeftOnAfterScanRequestCleared = false;
                                MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] IsInPolicy is FALSE. Met Checks to Disable Radio due to 'Radio OFF at End Time' feature");
                                m_MNDService.ToastMessage("Evaluate Policy: Disabling Radio due to 'Radio OFF at End Time' feature", Toast.LENGTH_LONG, ToastMessageLevel.PRIORITY_DEBUG);
                                SetLastWifiRadioPolicyAction(RadioPolicyAction.DISABLING);
                                m_wifiRadioManager.SetRadioState(false);
                            }
                            else {	
                                MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] IsInPolicy is FALSE. Failed Checks to Disable Radio due to 'Radio OFF at End Time' feature");
                            }
                        }
                    }
                    else {
                        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] IsInPolicy is FALSE  'bExitPolicy && m_wifiRadioState == RADIO_STATE.ENABLED' is FALSE");
                    }
                    
                    // Out of policy with ERate on, Wi-Fi is switched off unless the engine is
                    // already doing so or management is disabled or suspended.
                    if ( m_wifiRadioState == RADIO_STATE.ENABLED ) {
                        if ( m_eLastWifiRadioPolicyAction != RadioPolicyAction.DISABLING ) {
                            if (IsERatePolicyOn("") == true) {
                                if (IsWifiRadioPolicyDisabled() == false && IsWifiRadioPolicySuspended() == false && m_wifiRadioManager != null) {
                                    MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] IsInPolicy is FALSE. Met Checks to Disable Radio due to ERate Policy On");
                                    m_MNDService.ToastMessage("Evaluate Policy: Disabling Radio due to ERatePolicyOn", Toast.LENGTH_LONG, ToastMessageLevel.PRIORITY_DEBUG);
                                    SetLastWifiRadioPolicyAction(RadioPolicyAction.DISABLING);
                                    m_wifiRadioManager.SetRadioState(false);
                                }	
                                else {
                                    MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] IsInPolicy is FALSE. Failed Checks to Disable Radio due to ERate Policy On");
                                }
                            }
                        }
                        else {
                            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] IsInPolicy is FALSE  'm_eLastWifiRadioPolicyAction != RadioPolicyAction.DISABLING' is TRUE but 'm_eLastWifiRadioPolicyAction != RadioPolicyAction.DISABLING' is FALSE");
                        }
                    }

                    // Queues POLICY_BEGIN_TOD for the next window start of the held entry; 3,600 s
                    // ahead gives a delay of 3,600,000 ms.
                    if (m_currentBaseStationSettings != null) {
                        m_handler.removeMessages(POLICY_BEGIN_TOD);
                        m_handler.sendEmptyMessageDelayed(POLICY_BEGIN_TOD, SecondsToNextToD() * 1000);
                    }
                }
            }
            else {
                MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "EvaluatePolicy() Radio List Manager not ready.  m_bAirplane_Mode_Enabled = " + m_bAirplane_Mode_Enabled);
            }
            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[EvaluatePolicy] EXIT");
        }
    }

    /**
     * CONNECTING counts as well, so a Wi-Fi network still being joined is treated as in use.
     */
    private boolean WiFiConnectedOrConnecting()
    {
        return (m_wifiNetworkState == NetworkInfo.State.CONNECTED || m_wifiNetworkState == NetworkInfo.State.CONNECTING);
    }
    
    /**
     * CONNECTING counts as well, so a WiMAX network still being joined is treated as in use.
     */
    private boolean WiMaxConnectedOrConnecting()
    {
        return (m_wimaxNetworkState == NetworkInfo.State.CONNECTED || m_wimaxNetworkState == NetworkInfo.State.CONNECTING);
    }
    
    /**
     * Asks for a Wi-Fi scan, turning the radio on if needed. Returns true when a scan started on
     * an enabled radio or when the radio was asked to turn on, in which case UpdateRadioState
     * starts the scan on the ENABLED report. m_bRadioOnForScan is set first and cleared on every
     * false result, so it stays true only while a request is outstanding.
     */
    public boolean RequestWiFiScan() {
        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "RequestWiFiScan() ENTER. m_wifiRadioState: " + m_wifiRadioState);
        m_bRadioOnForScan = true;
        Boolean bRet = false;
        if (IsWifiRadioPolicyDisabled() == true) {
            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "RequestWiFiScan() Returning FALSE due to Wifi radio policy disabled");
            m_bRadioOnForScan = false;
        }
        else {
            // An UNKNOWN cached state is resolved from WifiManager and written into
            // m_wifiRadioState, so the next UpdateRadioState report is compared against it instead
            // of being taken as the start-up baseline.
            if (m_wifiRadioState == RADIO_STATE.UNKNOWN)
                m_wifiRadioState = isWiFiRadioEnabled() ? RADIO_STATE.ENABLED : RADIO_STATE.DISABLED;

            // A user switch-off, seen as an active suspension, is not overridden for a scan.
            if (m_wifiRadioState == RADIO_STATE.DISABLED && IsWifiRadioPolicySuspended() == true) {
                MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "RequestWiFiScan() Returning FALSE due to Wifi radio policy suspended");
                m_bRadioOnForScan = false;
            }
            else {
                Boolean bBatteryIsChargingAndDoesOverrideThresholdRequirement = false;
                
                // Same charging rule as EvaluatePolicy, so a charging device passes the battery
                // test when the policy allows.
                if ( m_BatteryStatus.IsCharging() && m_policySettingsEngine.IsChargeStateConsideredForMinBatteryLevel )
                    bBatteryIsChargingAndDoesOverrideThresholdRequirement = true;
                
                if (m_wifiRadioState == RADIO_STATE.ENABLED)
                {
                    WifiManager wifimanager = (WifiManager) m_MNDService.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifimanager != null) {
                        // Trigger scan
                        bRet = wifimanager.startScan();
                        // startScan's own result becomes the return value on an enabled radio.
                        if ( bRet == false )
                            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "RequestWiFiScan() Returning FALSE due wifimanager.startScan() failed");
                    }
                    else {
                        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "RequestWiFiScan() Returning FALSE due to wifimanager == null");
                    }
                } else
                {	
                    // Turning the radio on needs ERate off, the battery rule, no hotspot and no
                    // airplane mode; the enforced flag and ENABLING are then set exactly as in
                    // EvaluatePolicy.
                    if (IsERatePolicyOn("") == false) {
                        if ((bBatteryIsChargingAndDoesOverrideThresholdRequirement == true) || (m_BatteryStatus.GetBatteryLevel() * 100d >= m_policySettingsEngine.RadioOnMinBatteryLevel)) {
                            if ((IsWifiHotSpotEnabled() == false) && (m_wifiRadioManager != null)) {
                                if (IsAirplaneModeEnabled("No Wi-Fi Action\n\nAirplane Mode Enabled") == false) {
                                MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "RequestWiFiScan()... Enabling Wi-Fi Radio.");
                                SharedPreferences prefs = m_MNDService.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                                Editor editor = prefs.edit();
                                editor.putBoolean("WifiEnforcedRadio", true);
                                editor.commit();
    
                                SetLastWifiRadioPolicyAction(RadioPolicyAction.ENABLING);
    
                                // TURN ON THE RADIO!
                                m_wifiRadioManager.SetRadioState(true);
    
                                bRet = true;
                                }
                                else {
                                    MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "RequestWiFiScan() Returning FALSE due to airplane mode enabled");
                                }
                            }
                            else {
                                MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "RequestWiFiScan() Returning FALSE due to hotspot enabled");
                            }
                        }
                        else {
                            MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "RequestWiFiScan() Returning FALSE due to low battery level");
                        }
                    }
                    else {
                        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "RequestWiFiScan() Returning FALSE due to ERate Policy On");
                    }
                }
                if (bRet == false)
                    m_bRadioOnForScan = false;
            }
        }
        return bRet;
    }
    
    /**
     * Ends a scan request. When the scan had suspended management, the suspension is lifted in
     * memory. With bLeaveRadioOn false the Wi-Fi off time is set to now and an immediate
     * evaluation can switch Wi-Fi off without the usual delay if the device is out of policy; with
     * true the radio is marked to stay on until a disconnect, screen off or window-end switch-off.
     */
    public void ClearRequestForWifiScan(Boolean bLeaveRadioOn) {
        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "ClearRequestForWifiScan() ENTER bLeaveRadioOn = " + bLeaveRadioOn.toString());
        m_bRadioOnForScan = false;
        if (m_bWifiRadioManagementSuspendedForScan == true) {    
            m_bWifiRadioManagementSuspendedForScan = false;
            m_lWifiRadioPolicy_SuspendUntil = 0;
            if (bLeaveRadioOn == false) {
                m_DelayedWifiRadioOffTime = new Time();
                m_DelayedWifiRadioOffTime.setToNow();
                m_handler.removeMessages(CHECK_POLICY);
                m_handler.sendEmptyMessage(CHECK_POLICY);
                MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "Handling ClearRequestForWifiScan-Remove and Sending (CHECK_POLICY)");
            }
            else {
                m_bRadioLeftOnAfterScanRequestCleared = true;
            }
        }
    }
    // Public Event methods
    
    public void DataHopAppDetected(boolean bRadioPolicyDataHogRunning) {
        // Re-evaluates only on a change of the data-hog state, one of the reasons IsInPolicy
        // counts.
        if (m_bDataHogRunning != bRadioPolicyDataHogRunning) {
            m_bDataHogRunning = bRadioPolicyDataHogRunning;
            m_handler.removeMessages(CHECK_POLICY);
            m_handler.sendEmptyMessage(CHECK_POLICY);
        }
    }
    
    /**
     * Re-evaluates only on a change of the carrier override, another reason IsInPolicy counts.
     */
    public void CarrierOffloadOverrideDetected(boolean bCarrierOffloadOverride) {
        if (m_bCarrierOffloadOverride != bCarrierOffloadOverride) {
            m_bCarrierOffloadOverride = bCarrierOffloadOverride;
            m_handler.removeMessages(CHECK_POLICY);
            m_handler.sendEmptyMessage(CHECK_POLICY);
        }
    }

    /**
     * Stores the mode and lets the handler apply it, so the roaming update runs on the handler
     * thread; -1 returns to the real roaming state.
     */
    public void RoamingSimulation(int intMode) {
        m_nRoamingSimulationMode = intMode;
        m_handler.removeMessages(ROAMING_SIMULATION_STARTED);
        m_handler.sendEmptyMessage(ROAMING_SIMULATION_STARTED);
    }
    
    /**
     * Tracks ERate from data-usage events: IN_POLICY_FOR_ERATE turns it on unless WLAN shutdown is
     * disabled in the data-usage settings, and any other event turns it off. On a real change, an
     * active Wi-Fi suspension is lifted if ERate turned on while Wi-Fi is not disabled, so the
     * ERate switch-off can act, and policy is re-evaluated.
     */
    public void OnDataUsageNotification(DataUsagePolicyEvent event, DataUsageSuspendedState state, int Reserved) {
        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", " MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:Datausage_Tracking: Rcvd DataUsagePolicyEvent = " + event.name() + " DataUsageSuspendedState = " + state.name() );
        Boolean previous = m_ERatePolicyOn;
        if (event == DataUsagePolicyEvent.IN_POLICY_FOR_ERATE) {
            // The ignored event returns before m_ERatePolicyOn changes, so the previous ERate
            // state stands.
            if (m_policySettingsEngine != null && m_policySettingsEngine.datausageforemcs != null && !m_policySettingsEngine.datausageforemcs.IsWLANShutdownEnabled()) {
                MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", " MNDLOG_JAVA_DATA_USAGE_POLICY_ENGINE:Datausage_Tracking: Ignored IN_POLICY_FOR_ERATE due to datausageforemcs.IsWLANShutdownEnabled() == false");
                return;
            }
            m_ERatePolicyOn = true;
        }
        else {
            m_ERatePolicyOn = false;
        }
        
        if ( previous != m_ERatePolicyOn ) {
            // ERate turned on, so clear the Wi-Fi suspension we have
            if ( m_ERatePolicyOn == true && m_wifiRadioState != RADIO_STATE.DISABLED && IsWifiRadioPolicySuspended() == true ) {
                SharedPreferences prefs = m_MNDService.getSharedPreferences("netwise_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                Editor editor = prefs.edit();
                m_lWifiRadioPolicy_SuspendUntil = 0;
                editor.putLong("WifiSuspendDuration", m_lWifiRadioPolicy_SuspendUntil);
                editor.commit();
            }
            m_handler.removeMessages(CHECK_POLICY);
            m_handler.sendEmptyMessage(CHECK_POLICY);
        }
    }
    /**
     * Marks one family of ids as reset with -2: true resets the LTE ids, false the CDMA/GSM ids.
     * Callers pass the family other than the one just received, so lookups use only the latest
     * cell.
     */
    private void ResetCellTowerInformation(Boolean bLTE) {
        MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "[CELL_LOCATION_CHANGED][ResetCellTowerInformation] Executing with  bLTE as " + bLTE);
        // -2 marks the cell tower values as reset.
        if (bLTE == true) {
            m_nLTECellID = -2;
            m_nLTESID = -2;
            m_nLTENID = -2;
        }
        else {
            
            m_nCellID = -2;
            m_nSID = -2;
            m_nNID = -2;
        }

    }
    
    /**
     * Created in the constructor, filled at readiness and refreshed by battery broadcasts; read by
     * the battery rule and SendRadioManagementMessage.
     */
    private BatteryStatus m_BatteryStatus;

    /**
     * true re-evaluates one second later without removing a pending check; false only clears the
     * flag and waits for another trigger.
     */
    public void setBackgroundScanPolicy(boolean inPolicy) {
        MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "setBackgroundScanPolicy " + inPolicy);
        m_bBackgroundScanNetworkAvailable = inPolicy;
        if (inPolicy)
            m_handler.sendEmptyMessageDelayed(CHECK_POLICY, 1000);
    }
    
    /**
     * Counts only when background-scan mode is enabled in the policy.
     */
    private Boolean isInPolicyDueToBackgroundScan() {
        MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "IsInPolicyDueToBackgroundScan " + m_bBackgroundScanNetworkAvailable);
        return (m_policySettingsEngine.IsBackgroundScanModeEnabled == true && m_bBackgroundScanNetworkAvailable == true ) ? true : false;
    }
    
    /**
     * Stores the charging reason and re-evaluates after one second; through setPowerConnnected
     * only changes arrive here.
     */
    public void setInPolicyDueToCharging(boolean inPolicy){
        MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "setInPolicyDueToCharging " + inPolicy);
        m_bIsCharging = inPolicy;
        m_handler.sendEmptyMessageDelayed(CHECK_POLICY, 1000); 
    }

    /**
     * Counts only when power mode is enabled in the policy.
     */
    private Boolean isInPolicyDueToCharging(){
        MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "isInPolicyDueToCharging " + m_bIsCharging);
        return (m_policySettingsEngine.IsPowerModeEnabled && m_bIsCharging) ? true : false;
    }

    /**
     * True while fewer than InPolicyBackgroundScanCooldown seconds have passed since
     * LAST_WIFI_OFF_TIME; a stored 0 means no record and never cools down. Example: Wi-Fi off 100
     * s ago with a 300 s cooldown gives true.
     */
    private Boolean isInBackgroundScanCooldown() {
        Boolean retVal = false;
        long lastWiFiOffTime = mPrefs.getLong("LAST_WIFI_OFF_TIME", 0);
        if(lastWiFiOffTime != 0) {
            long diffInS = (System.currentTimeMillis() - lastWiFiOffTime) / 1000;
            if (diffInS < m_policySettingsEngine.InPolicyBackgroundScanCooldown) {
                MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "isInBackgroundScanCooldown returning true due to recent Wi-Fi off - " + diffInS);
                retVal = true;
            }
        }
        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "isInBackgroundScanCooldown " + retVal);
        return retVal;
    }
    /**
     * Records now as the last background scan time read by isBackgroundScanModeEnabledOnDevice.
     */
    public void setBackgroundScanModeEnabled() {
        SharedPreferences.Editor e = mPrefs.edit();
        e.putLong(LAST_WIFI_BACKGROUND_SCAN_TIME, System.currentTimeMillis());
        e.commit();
    }
    
    /**
     * True only when background scan is enabled in the policy, Wi-Fi is off, and either the last
     * recorded background scan or the last Wi-Fi off report is less than
     * MinBackgroundScanFrequency seconds old. Example: a scan 40 s ago with a 60 s minimum gives
     * true; 90 s ago falls through to the Wi-Fi off time test. With Wi-Fi on it returns false.
     */
    public Boolean isBackgroundScanModeEnabledOnDevice() {
        Boolean bEnabled = false;
        if (m_policySettingsEngine.IsBackgroundScanModeEnabled == false) {
            MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "IsBackgroundScanModeEnabledOnDevice returning false due to Background Scan disabled!");
        } else {
            if (isWiFiRadioEnabled() == false) {
                long lastScanTime = mPrefs.getLong(LAST_WIFI_BACKGROUND_SCAN_TIME, 0);
                if (lastScanTime > 0) {
                    long diff = (System.currentTimeMillis() - lastScanTime) / 1000;
                    if (diff < m_policySettingsEngine.MinBackgroundScanFrequency) {
                        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "IsBackgroundScanModeEnabledOnDevice returning true (Wi-FI is disabled) last background scan: " + diff + "s");
                        return true;
                    }
                    MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "IsBackgroundScanModeEnabledOnDevice (Wi-FI is disabled) last background scan: " + diff + "s ago" );

                }
                
                // Uses the time of the last Wi-Fi state report, which is the switch-off time while
                // the state is DISABLED.
                if (m_wifiRadioState == RADIO_STATE.DISABLED) {
                    long lastWiFiOffTime = m_wifiRadioStateTime.toMillis(false);
                    long diff = (System.currentTimeMillis() - lastWiFiOffTime) / 1000;
                    if (diff < m_policySettingsEngine.MinBackgroundScanFrequency) {
                        MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "IsBackgroundScanModeEnabledOnDevice returning true (Wi-FI is disabled) Wi-Fi recently disabled: " + diff + "s");
                        return true;
                    }
                    MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "IsBackgroundScanModeEnabledOnDevice (Wi-FI is disabled) Wi-Fi disabled: "+ diff + "s ago" );

                }
               
                MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "IsBackgroundScanModeEnabledOnDevice returning false (Wi-FI is disabled)");
            } else {
                MNDLog.i("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "IsBackgroundScanModeEnabledOnDevice returning false (Wi-FI is enabled) "+ "background scan state: unknown");
            }
        }
        return bEnabled;
    }
    
    /**
     * Maps the flag to 1 or 0 and forwards only changes; the -1 start value lets the first call
     * through.
     */
    public void setPowerConnnected(boolean connected) {
        int iPowerState = connected == true ? 1 : 0;
        if ( iPowerState != m_iLastPowerConnectedState ) {
            m_iLastPowerConnectedState  = iPowerState;
            setInPolicyDueToCharging(connected);
        }
    }
    
    /**
     * Converts each real cell-location callback into a CELL_LOCATION_CHANGED message with CellId,
     * SID, NID and baseCellType ("CDMA" for CDMA locations, "GSM" for any other type), so handling
     * happens on the handler thread. Null locations are skipped, and while BSID simulation runs
     * the message is dropped. CHECK_POLICY_SETTINGS_READY also calls it directly to prime the
     * first cell.
     */
    private PhoneStateListener mPhoneListener = new PhoneStateListener() {
        @Override
        public void onCellLocationChanged(CellLocation location) {
            if (location == null) {
                MNDLog.e("MNDLOG_JAVA_ROAMING_POLICY_ENGINE", "HandleCallback PhoneStateListener::onCellLocationChanged(). Skipping as location ==null");
                return;
            }

            MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleCallback PhoneStateListener::onCellLocationChanged()");

            Message msg = Message.obtain();
            msg.what = CELL_LOCATION_CHANGED;
            Bundle bundle = new Bundle();
            bundle.putString("sourceclass", "RadioPolicyEngine");
            // Unknown location types leave the ids at -1.
            TelephonyValues tv = new TelephonyValues();

            tv.SetLocationValues(location);

            int nCellID = tv.nCellID;
            int nSID = tv.nSID;
            int nNID = tv.nNID;

            if ( location != null ) {
                if ( location instanceof CdmaCellLocation )
                    bundle.putString("baseCellType", "CDMA");
                else
                    bundle.putString("baseCellType", "GSM");
                    
            }

            bundle.putInt("CellId", nCellID);
            bundle.putInt("SID", nSID);
            bundle.putInt("NID", nNID);
            msg.setData(bundle);
            // The message is built even when simulation is on, then discarded.
            if (m_bBSIDSimulationStarted == false)
                m_handler.sendMessage(msg);
            else
                MNDLog.d("MNDLOG_JAVA_RADIO_POLICY_ENGINE", "HandleCallback PhoneStateListener::onCellLocationChanged() - Ignored \"real\" onCellLocationChanged event due to location simulation started");
        }
    };

    
}
