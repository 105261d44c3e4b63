/*
 * Collects mobile-data state updates from callers, turns each into a Message through QueueUpdates,
 * and applies it later in HandleMessage, where the stored states change. Byte counts, network
 * state, service state and MCC/MNC updates are only stored there. A qualified state update whose
 * value differs from the one held first reports the period that ends, then resets the byte delta
 * and records the new value. Initialize sets up the RxTxData objects and the state table used
 * while handling. After Stop, HandleMessage drops every later message and the shared instance is
 * cleared.
 */
package com.dallenia.analytics;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Message;
import android.telephony.ServiceState;

import com.dallenia.analytics.AnalyticsStatesTranslator.AnalyticsState;
import com.dallenia.analytics.AnalyticsStatesTranslator.EngineState;
import com.dallenia.analytics.Data.RxTxData;
import com.dallenia.nwd.log.MNDLog;
import com.dallenia.smevent.CSEvent;
import com.dallenia.smevent.ISEvent;
import com.dallenia.smevent.ISMEventEngineWrapper;

/**
 * Mobile-data analytics, the WWAN counterpart of ApplicationAnalytics. Updates from WWANEngine
 * and IFRPolicyEngine are queued and handled on the handler thread. Each change of a qualified
 * state (IFR, interface, roaming, throughput, foreground app, screen) is sent as an
 * "analyticsnotify" event carrying the states and the mobile bytes of the period that ends.
 * Events are sent once the engine knows its network (MCC/MNC or cell location received).
 */
public class WWANAnalytics extends AnalyticsDataEngine {

    private static final String TAG = "MNDLOG_JAVA_WWAN_ANLYTCS";

    /**
     * Shared instance; getInstance creates it on first call and Stop sets it back to null.
     */
    private static WWANAnalytics s_instance = null;

    // Translated states (AnalyticsStatesTranslator), -1 until known; indexed by AnalyticsState ordinal
    private final int[] m_States = new int[AnalyticsState.values().length];
    /**
     * Package name from the last accepted foreground app change; each event sends it as
     * foregroundappname.
     */
    private String m_sForegroundApp = "NA";
    /**
     * Empty until the first MCC/MNC update is handled; sent as mccmnc.
     */
    private String m_sMCCMNC = "";
    /**
     * Reason from the last accepted IFR change, sent as ifrreason.
     */
    private int m_nIFRReason = 0;
    /**
     * arg2 of the last accepted interface change, sent as interfaceaction.
     */
    private int m_nInterfaceAction = 0;
    /**
     * The ServiceState.getState value, -1 until a non-null service state has been handled.
     */
    private int m_nServiceState = -1;
    private NetworkInfo.State m_eNetworkState = NetworkInfo.State.UNKNOWN;
    /**
     * Set directly by the caller, not through the queue, so an event reports the value current
     * when it is built.
     */
    private boolean m_bIFREnabled = false;
    // -1 = Disabled, 1 = Roaming, any other value = Home
    private int m_nRoamingSimulationMode = -1;
    /**
     * Volatile because UpdateEngineRunningState writes it on the caller's thread while
     * HandleMessage reads it through IsWWANEngineInitialized.
     */
    private volatile EngineState m_eEngineState = EngineState.UNINITIALIZED;

    /**
     * Synchronized so that concurrent first calls create one instance; after Stop, the next call
     * builds a fresh one whose states start again at -1.
     */
    public static synchronized WWANAnalytics getInstance() {
        if (s_instance == null) {
            s_instance = new WWANAnalytics();
        }
        return s_instance;
    }

    private WWANAnalytics() {
        super();
        // -1 marks a state not yet known; the first value for such a state is recorded without
        // sending an event.
        java.util.Arrays.fill(m_States, -1);
    }

    public void Initialize(ISMEventEngineWrapper wrapper, Context context, int nEngineType, String sEngineTypeDesc) {
        m_wrapper = wrapper;
        m_context = context;
        m_ConnectivityEngineType = nEngineType;
        m_ConnectivityEngineTypeDesc = sEngineTypeDesc;
        m_AnalyticsEngineTypeDesc = GetAnalyticsEngineType(sEngineTypeDesc);
        m_RxTxPolled = new RxTxData();
        m_AccumulatedRxTx = new RxTxData();
        // Refilled so that a repeated Initialize forgets the states of an earlier run.
        java.util.Arrays.fill(m_States, -1);
        // Screen is seeded from the current display, so, unlike the other states, its first change
        // already sends an event.
        m_States[AnalyticsState.SCREEN.ordinal()] = IsScreenOn() ? 1 : 0;
        // No event is sent until MCC/MNC or a cell location is received again.
        m_eEngineState = EngineState.INITIALIZED;
        MNDLog.d(TAG, "Initialize " + m_AnalyticsEngineTypeDesc);
    }

    /**
     * Only clears the stop flag; messages handled while stopped were already dropped.
     */
    public void Start() {
        MNDLog.d(TAG, "ENTER Start");
        m_bStopped = false;
    }

    public void Stop() {
        MNDLog.d(TAG, "ENTER Stop");
        m_bStopped = true;
        m_eEngineState = EngineState.STOPPED;
        // The next service start gets a new instance, whose handler is on that start's thread.
        s_instance = null;
    }

    /**
     * True once MCC/MNC or a cell location has been received since Initialize.
     */
    public boolean IsWWANEngineInitialized() {
        return m_eEngineState == EngineState.MCCMNCRCVD || m_eEngineState == EngineState.CELLLOCATIONRCVD;
    }

    public void UpdateEngineRunningState(int nEngineState) {
        // nEngineState must be an ordinal of EngineState, or the array lookup throws. It is set
        // here at once rather than through the queue, so messages already queued see the new state
        // when they are handled.
        m_eEngineState = EngineState.values()[nEngineState];
        MNDLog.d(TAG, "UpdateEngineRunningState " + m_eEngineState);
        // On the handler side this message is only logged.
        QueueUpdates(Message.obtain(null, WWANENGINE_INITIALIZED_EVENT, nEngineState, 0));
    }

    public void SetIFREnabledStatus(boolean bEnabled) {
        m_bIFREnabled = bEnabled;
    }

    public void RoamingSimulation(int nMode) {
        m_nRoamingSimulationMode = nMode;
    }

    public void UpdateNetworkMCCMNC(String sMCCMNC) {
        QueueUpdates(Message.obtain(null, MCCMNC_STATE_EVENT, sMCCMNC));
    }

    /**
     * The raw IFR state is translated before queuing. arg1 is the translated value compared in
     * HandleMessage, and arg2 is the reason stored once the change is accepted.
     */
    public void UpdateIFRState(int nIFRState, int nReason) {
        QueueUpdates(Message.obtain(null, IFR_STATE_EVENT, AnalyticsStatesTranslator.TranlsateToAnalyticsState(nIFRState, AnalyticsState.IFR), nReason));
    }

    @Override
    public void UpdateNetworkState(NetworkInfo.State state, int networkType) {
        QueueUpdates(Message.obtain(null, NETWORK_STATE_EVENT, state));
    }

    @Override
    public void UpdateRxTxPolledData(long newRxData, long newTxData) {
        RxTxData data = new RxTxData();
        data.RxBytes = newRxData;
        data.TxBytes = newTxData;
        QueueUpdates(Message.obtain(null, RXTX_DATA_EVENT, data));
    }

    /**
     * nRoaming is 1 when roaming; a roaming simulation overrides it.
     */
    @Override
    public void UpdateRoamingState(int nRoaming) {
        // Any simulation mode other than -1 wins: mode 1 gives 1, and any other mode gives 0.
        if (m_nRoamingSimulationMode != -1) {
            nRoaming = (m_nRoamingSimulationMode == 1) ? 1 : 0;
        }
        // Normalised to 0 or 1, so a raw value of 2, for example, is reported as home (0), and a
        // repeated home value sends nothing.
        QueueUpdates(Message.obtain(null, ROAMING_INDICATOR_STATE_EVENT, nRoaming == 1 ? 1 : 0, 0));
    }

    @Override
    public void UpdateThroughputState(int state) {
        QueueUpdates(Message.obtain(null, THROUGHPUT_THRESHOLD_STATE_EVENT, AnalyticsStatesTranslator.TranlsateToAnalyticsState(state, AnalyticsState.THROUGHPUT), 0));
    }

    /**
     * "NA" means no foreground app with network access.
     */
    @Override
    public void UpdateForegroundApp(String packageName) {
        // arg1 holds the translated state and obj the package name; HandleMessage compares both.
        QueueUpdates(Message.obtain(null, FOREGROUND_APP_STATE_EVENT, AnalyticsStatesTranslator.TranlsateToAnalyticsState(packageName, AnalyticsState.FOREGROUNDAPP), 0, packageName));
    }

    @Override
    public void UpdateInterfaceState(int interfaceType, int intefaceState) {
        // The interface type is translated into arg1; the interface state goes through unchanged
        // as arg2.
        QueueUpdates(Message.obtain(null, INTERFACE_STATE_EVENT, AnalyticsStatesTranslator.TranlsateToAnalyticsState(interfaceType, AnalyticsState.INTERFACE), intefaceState));
    }

    @Override
    public void UpdateServiceState(ServiceState serviceState) {
        // A null service state is ignored, and the last one handled stays in the events.
        if (serviceState != null) {
            QueueUpdates(Message.obtain(null, SERVICE_LEVEL_STATE_EVENT, serviceState.getState(), 0));
        }
    }

    /**
     * msg.obj is the system Intent; screen on and off become screen state changes.
     */
    @Override
    public void UpdateSALEvents(Message msg) {
        if (msg.obj instanceof Intent) {
            String sAction = ((Intent) msg.obj).getAction();
            // Other intent actions are ignored.
            if (Intent.ACTION_SCREEN_ON.equals(sAction) || Intent.ACTION_SCREEN_OFF.equals(sAction)) {
                QueueUpdates(Message.obtain(null, SCREEN_STATE_EVENT, AnalyticsStatesTranslator.TranlsateToAnalyticsState(sAction, AnalyticsState.SCREEN), 0));
            }
        }
    }

    @Override
    protected void HandleMessage(Message msg) {
        // Byte counts are dropped too, so bytes seen while stopped count toward no period.
        if (m_bStopped) {
            MNDLog.d(TAG, "HandleMessage Skipping " + GetMessageType(msg) + " as m_bStopped is true");
            return;
        }
        // These updates are only stored or accumulated; their values go out with the next accepted
        // state change.
        switch (msg.what) {
            case RXTX_DATA_EVENT:
                AccumulateRxTxDelta((RxTxData) msg.obj);
                return;
            case NETWORK_STATE_EVENT:
                m_eNetworkState = (NetworkInfo.State) msg.obj;
                return;
            case SERVICE_LEVEL_STATE_EVENT:
                m_nServiceState = msg.arg1;
                return;
            case MCCMNC_STATE_EVENT:
                m_sMCCMNC = (String) msg.obj;
                return;
            case WWANENGINE_INITIALIZED_EVENT:
                MNDLog.i(TAG, "WWAN analytics running state " + EngineState.values()[msg.arg1]);
                return;
        }
        // Any other message that IsQualifiedStateChangeEvent rejects ends here without effect.
        if (!IsQualifiedStateChangeEvent(msg.what)) {
            return;
        }
        // Any qualified event other than the five listed in ToAnalyticsState maps to SCREEN.
        AnalyticsState eState = ToAnalyticsState(msg.what);
        int nOld = m_States[eState.ordinal()];
        // The package name is compared as well, since two apps may translate to the same arg1.
        boolean bAppChanged = (eState == AnalyticsState.FOREGROUNDAPP) && !m_sForegroundApp.equals(msg.obj);
        // A repeated value sends nothing, and bytes keep accumulating in the current period.
        if (nOld == msg.arg1 && !bAppChanged) {
            return;
        }
        // The event closes the period spent in the previous states, with its bytes.
        if (nOld != -1 && IsWWANEngineInitialized()) {
            // Skipped when the old value was unknown or the network is not yet identified; the
            // delta is still reset below, so that period's bytes are discarded. Example: IFR goes
            // from -1 to 1 and 1 is recorded silently; a later 0 sends an event with ifr 1 and
            // newvalue 0.
            SendStateChangeEvent(msg.what, eState, msg.arg1);
        }
        // Must follow the send, which reads the delta, so that the next period starts at zero
        // bytes.
        ResetDelta();
        // Stored after sending, so the event shows the states of the period that ended and only
        // newvalue shows the new one.
        m_States[eState.ordinal()] = msg.arg1;
        if (eState == AnalyticsState.FOREGROUNDAPP) {
            m_sForegroundApp = (String) msg.obj;
        } else if (eState == AnalyticsState.IFR) {
            m_nIFRReason = msg.arg2;
        } else if (eState == AnalyticsState.INTERFACE) {
            m_nInterfaceAction = msg.arg2;
        }
    }

    private void SendStateChangeEvent(int nEvent, AnalyticsState eState, int nNewValue) {
        // Bytes accumulated since the last ResetDelta, that is, since the previous accepted
        // change.
        RxTxData delta = GetRxTxDelta();
        CSEvent event = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG);
        event.SetFromJava();
        event.SetModule(GetTargetModule());
        event.SetCommand("analyticsnotify");
        event.SetString("type", m_AnalyticsEngineTypeDesc);
        event.SetString("event", GetMessageType(nEvent));
        event.SetInt64("sessionid", GenerateUUID(m_ConnectivityEngineType, nEvent));
        event.SetString("changedstate", eState.name());
        event.SetInt("newvalue", nNewValue);
        // One field per AnalyticsState except UNKNOWN, named by its lower-case name and holding
        // the old value, or -1 if never set.
        for (AnalyticsState s : AnalyticsState.values()) {
            if (s != AnalyticsState.UNKNOWN) {
                // Locale.ROOT keeps the field names the same whatever the device locale.
                event.SetInt(s.name().toLowerCase(java.util.Locale.ROOT), m_States[s.ordinal()]);
            }
        }
        event.SetString("foregroundappname", m_sForegroundApp);
        event.SetInt("ifrreason", m_nIFRReason);
        event.SetInt("interfaceaction", m_nInterfaceAction);
        event.SetBool("ifrenabled", m_bIFREnabled);
        event.SetString("mccmnc", m_sMCCMNC);
        event.SetInt("servicestate", m_nServiceState);
        event.SetString("networkstate", m_eNetworkState.name());
        event.SetInt64("rxbytes", delta.RxBytes);
        event.SetInt64("txbytes", delta.TxBytes);
        event.SetError(0);
        MNDLog.i(TAG, "WWANAnalytics_Tracking: " + eState + " " + m_States[eState.ordinal()] + " -> " + nNewValue + ", " + delta.ValueString());
        SendEventToTitan(event);
    }

    /**
     * Maps a qualified event code to the m_States slot it changes.
     */
    private static AnalyticsState ToAnalyticsState(int nEvent) {
        switch (nEvent) {
            case IFR_STATE_EVENT:
                return AnalyticsState.IFR;
            case INTERFACE_STATE_EVENT:
                return AnalyticsState.INTERFACE;
            case ROAMING_INDICATOR_STATE_EVENT:
                return AnalyticsState.ROAMING;
            case THROUGHPUT_THRESHOLD_STATE_EVENT:
                return AnalyticsState.THROUGHPUT;
            case FOREGROUND_APP_STATE_EVENT:
                return AnalyticsState.FOREGROUNDAPP;
            default:
                // Screen events, and any code not listed above, land here.
                return AnalyticsState.SCREEN;
        }
    }
}
