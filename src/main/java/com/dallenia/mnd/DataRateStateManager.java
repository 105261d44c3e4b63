package com.dallenia.mnd;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.Time;

import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.nwd.log.MNDLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/*
 * This class keeps track of data rates and issue cross over notifications.
 */
public final class DataRateStateManager {

    // The states corresponding to cross over thresholds for high and low data
    // rate network flows
    enum DataRateState {
        /**
         * The broadcast carries ordinal(), so reordering these changes the "state" value receivers
         * get: UNKNOWN 0, HIGH 1, LOW 2.
         */
        UNKNOWN, HIGH, LOW
    };

    // A reference to the application singleton - used primarily to obtain a
    // reference to the app context
    private SMSIMNDApplication m_appState = null;

    // The current policy settings engine
    private PolicySettingsEngine m_policySettingsEngine = null;

    // The data rate sample history and computed data rates
    // for Wifi
    private DataRateState m_dataRateState_WIFI = DataRateState.UNKNOWN;
    /**
     * Keys are sample times in milliseconds and values are the byte counts as polled. Any network
     * type other than TYPE_WIFI shares the WWAN maps and fields below.
     */
    private Map<Long, Long> m_RxRecords_WIFI = new HashMap<Long, Long>();
    private Map<Long, Long> m_TxRecords_WIFI = new HashMap<Long, Long>();
    private long m_nLastRxRate_WIFI = 0;
    private long m_nLastTxRate_WIFI = 0;
    // for WWAN
    private DataRateState m_dataRateState_WWAN = DataRateState.UNKNOWN;
    private Map<Long, Long> m_RxRecords_WWAN = new HashMap<Long, Long>();
    private Map<Long, Long> m_TxRecords_WWAN = new HashMap<Long, Long>();
    private long m_nLastRxRate_WWAN = 0;
    private long m_nLastTxRate_WWAN = 0;

    /*
 * This is the only constructor for this class.
 *
 * In the parameters (a reference to the current policy settings engine
 * object) are required to monitor the currently applicable data rate
 * policy settings.
 */
    public DataRateStateManager(PolicySettingsEngine policySettingsEngine) {
        this.m_appState = SMSIMNDApplication.getInstance();
        this.m_policySettingsEngine = policySettingsEngine;
    }

    /**
     * Every nType other than TYPE_WIFI selects the WWAN set. The raw Map return type is why
     * callers cast the values they read back.
     */
    private Map GetRxRecords(int nType) {
        return (nType == ConnectivityManager.TYPE_WIFI)
                ? m_RxRecords_WIFI
                : m_RxRecords_WWAN;
    }

    private Map GetTxRecords(int nType) {
        return (nType == ConnectivityManager.TYPE_WIFI)
                ? m_TxRecords_WIFI
                : m_TxRecords_WWAN;
    }

    private long GetLastRxRate(int nType){
        return (nType == ConnectivityManager.TYPE_WIFI)
                ? m_nLastRxRate_WIFI
                : m_nLastRxRate_WWAN;
    }

    private long GetLastTxRate(int nType){
        return (nType == ConnectivityManager.TYPE_WIFI)
                ? m_nLastTxRate_WIFI
                : m_nLastTxRate_WWAN;
    }

    private void SetLastRxRate(int nType, long rate) {
        if (nType == ConnectivityManager.TYPE_WIFI){
            m_nLastRxRate_WIFI = rate;
        }else{
            m_nLastRxRate_WWAN = rate;
        }
    }

    private void SetLastTxRate(int nType, long rate){
        if (nType == ConnectivityManager.TYPE_WIFI){
            m_nLastTxRate_WIFI = rate;
        }else{
            m_nLastTxRate_WWAN = rate;
        }
    }

    private DataRateState GetDataRateState(int nType){
        return (nType == ConnectivityManager.TYPE_WIFI)
                ? m_dataRateState_WIFI
                : m_dataRateState_WWAN;
    }
    private void SetDataRateState(int nType, DataRateState state){
        if (nType == ConnectivityManager.TYPE_WIFI){
            m_dataRateState_WIFI = state;
        }else{
            m_dataRateState_WWAN = state;
        }
    }

    /*
 * This method is called on every RX/TX bytes polling event.
 *
 * In the parameters are the current RX/TX byte counts. These are
 * recorded with a time stamp and compared against the limits set
 * by the currently applied policy settings (if configured for this
 * type of network flow crossover). When the data rate state changes,
 * an event broadcast is issued.
 */
    public void RxTxBytesPolled(int nType, long RxBytes, long TxBytes) {
        // A type other than TYPE_WIFI is logged as WWAN, matching the record selectors above.
        String siteName = (nType == ConnectivityManager.TYPE_WIFI) ? "WIFI" : "WWAN";

        MNDLog.v("MNDLOG_JAVA_DATA_RATE", siteName + "RxTxBytesPolled  ENTER" +
                this.m_policySettingsEngine.IsSuppressCarrierWifiConnectivityForHighDataRate
                + "-" + this.m_policySettingsEngine.m_nHighDataRate_Threshold
                + "-" + this.m_policySettingsEngine.m_nHighDataRate_Time);

        // Nothing is recorded while policy is not ready or the feature is off, so the history only
        // builds up once both hold.
        if (this.m_policySettingsEngine.ArePolicySettingsReady()
                && this.m_policySettingsEngine.IsSuppressCarrierWifiConnectivityForHighDataRate
                )
            {

            Time now = new Time();
            now.setToNow();
            // Samples are keyed by this millisecond time, so two polls in the same millisecond
            // keep only the later counts.
            long nowMS = now.toMillis(true);

            // Add the most recent polled results
            this.GetRxRecords(nType).put(nowMS, RxBytes);
            this.GetTxRecords(nType).put(nowMS, TxBytes);

            // Keep only samples within the (policy specified) time window
            long RxKeyStart = Long.MAX_VALUE;
            // Long.MAX_VALUE is only a starting point. The sample just added is always inside a
            // positive window, so the sweep replaces it with a real key.
            long TxKeyStart = Long.MAX_VALUE;
            // These become true only when this poll drops at least one sample, meaning the history
            // already reached back a full window. Until then no rate is computed.
            Boolean bRxSampleComplete = false;
            Boolean bTxSampleComplete = false;
            DataRateState state = DataRateState.UNKNOWN;
            Enumeration<Long> lRxEnum = 
                    Collections.enumeration(this.GetRxRecords(nType).keySet());
            Enumeration<Long> lTxEnum = 
                    Collections.enumeration(this.GetTxRecords(nType).keySet());
            // Keys are collected and removed after each sweep because removing from the map while
            // enumerating its key set would fail. The list is emptied before the Tx sweep reuses
            // it.
            ArrayList<Long> removeArr = new ArrayList<Long>();

            // sweep the Rx data set
            while (lRxEnum.hasMoreElements()) {
                Long lKey = lRxEnum.nextElement();
                // The window is in seconds, so it is scaled to milliseconds: a window of 10 keeps
                // samples younger than 10000 ms. A window of zero or less drops every sample,
                // which leaves the maps empty and skips the division below.
                if ((nowMS - lKey) < (this.m_policySettingsEngine.m_nHighDataRate_Time * 1000))
                {
                    // track the oldest time stamp still in the window
                    if (lKey < RxKeyStart) {
                        RxKeyStart = lKey;
                    }
                } else {
                    // flag this sample set is complete
                    bRxSampleComplete = true;
                    // mark for removal
                    removeArr.add(lKey);
                }
            }

            // remove all dropped keys
            while (removeArr.size() > 0) {
                this.GetRxRecords(nType).remove(removeArr.get(0));
                removeArr.remove(0);
            }

            // sweep the Tx data set
            while (lTxEnum.hasMoreElements()) {
                Long lKey = lTxEnum.nextElement();
                if ((nowMS - lKey) < (this.m_policySettingsEngine.m_nHighDataRate_Time * 1000))
                {
                    // track the oldest time stamp still in the window
                    if (lKey < TxKeyStart) {
                        TxKeyStart = lKey;
                    }
                } else {
                    // flag this sample set is complete
                    bTxSampleComplete = true;
                    // mark for removal
                    removeArr.add(lKey);
                }
            }

            // remove all dropped keys
            while (removeArr.size() > 0) {
                this.GetTxRecords(nType).remove(removeArr.get(0));
                removeArr.remove(0);
            }

            // compute the data rate, if enough sample data was collected AND
            // there is a valid historical set of data samples available
            if ((this.GetRxRecords(nType).size() != 0) &&
                    (this.GetTxRecords(nType).size() != 0) &&
                    bRxSampleComplete && bTxSampleComplete)
            {
                // 1) Get the initial transmit and receive byte counts & compute data rate in Kb/s
                long lInitialRx = (Long) this.GetRxRecords(nType).get(RxKeyStart);
                // Each baseline is the oldest sample still inside the window, found during the
                // sweeps.
                long lInitialTx = (Long) this.GetTxRecords(nType).get(TxKeyStart);

                // 1a) Counters went backwards... need to restart calc
                if (RxBytes < lInitialRx) {
                    lInitialRx = 0;
                }
                if (TxBytes < lInitialTx) {
                    lInitialTx = 0;
                }
                // Bytes become kilobits and are divided by the configured window, not the actual
                // span between samples. For example, 2,500,000 bytes over a 10 second window gives
                // 2,500,000*8/1000 = 20,000, then /10 = 2000 Kb/s. Integer division truncates.
                long RxRate = ((RxBytes - lInitialRx) * 8 / 1000) / this.m_policySettingsEngine.m_nHighDataRate_Time;
                long TxRate = ((TxBytes - lInitialTx) * 8 / 1000) / this.m_policySettingsEngine.m_nHighDataRate_Time;

                // 2) debug display of rates to logcat
                if ((this.GetLastRxRate(nType) != RxRate) || (this.GetLastTxRate(nType) != TxRate)) {
                    MNDLog.v("MNDLOG_JAVA_DATA_RATE", siteName + "RxTxBytesPolled - Rx Data Rate = " + String.valueOf(RxRate));
                    MNDLog.v("MNDLOG_JAVA_DATA_RATE", siteName + "RxTxBytesPolled - Tx Data Rate = " + String.valueOf(TxRate));
                }
                this.SetLastRxRate(nType, RxRate);
                this.SetLastTxRate(nType, TxRate);

                // 3) Determine data rate state
                DataRateState eDataRateState;
                // Both directions at zero give LOW. Otherwise HIGH needs either direction strictly
                // above the threshold, so a rate equal to it stays LOW.
                if ((this.GetLastRxRate(nType) + this.GetLastTxRate(nType)) == 0) {
                    eDataRateState = DataRateState.LOW;
                } else if ((this.GetLastRxRate(nType) > this.m_policySettingsEngine.m_nHighDataRate_Threshold)
                        || (this.GetLastTxRate(nType) > this.m_policySettingsEngine.m_nHighDataRate_Threshold)) {
                    eDataRateState = DataRateState.HIGH;
                } else {
                    eDataRateState = DataRateState.LOW;
                }

                // 4) When a state transition occurs, broadcast the change
                if (this.GetDataRateState(nType) != eDataRateState) {
                    // A broadcast goes out only on a change. After UNKNOWN, the first computed
                    // state always differs and is always sent.
                    MNDLog.v("MNDLOG_JAVA_DATA_RATE", siteName + " Data Rate State: " + eDataRateState.toString());

                    // The action is prefixed with this app's package name, so receivers must build
                    // the same string.
                    Intent notificationintent = new Intent();
                    notificationintent.setAction(this.m_appState.getContext().getPackageName() + ".ACTION_DATA_RATE_STATE_CHANGED");
                    notificationintent.putExtra("tech_type", nType);
                    notificationintent.putExtra("state", eDataRateState.ordinal());
                    notificationintent.putExtra("rx_rate", RxRate);
                    notificationintent.putExtra("tx_rate", TxRate);

                    UtilityFuncs.SendBroadcast(this.m_appState.getContext(), notificationintent);
                }

                // 5) Cache values pending future changes
                this.SetDataRateState(nType, eDataRateState);

                MNDLog.v("MNDLOG_JAVA_DATA_RATE", siteName + "RxTxBytesPolled - Complete");
            }
        }
    }

    /*
 * Called on network state transition events.
 *
 * In the parameters are the new (current) network state. A
 * transition to the disconnected state empties the queues
 * and resets the data rate state.
 */
    public void UpdateNetworkState(NetworkInfo.State niState, int nType) {
        // Only DISCONNECTED clears history. Resetting to UNKNOWN makes the next computed state
        // broadcast again. The last-rate fields are kept.
        if (niState == NetworkInfo.State.DISCONNECTED) {
            String siteName = (nType == ConnectivityManager.TYPE_WIFI) ? "WIFI" : "WWAN";
            MNDLog.v("MNDLOG_JAVA_DATA_RATE", siteName + "Rx/Tx Records cleared for DISCONNECTED state");
            if (nType == ConnectivityManager.TYPE_WIFI) {
                m_RxRecords_WIFI.clear();
                m_TxRecords_WIFI.clear();
                m_dataRateState_WIFI = DataRateState.UNKNOWN;
            }
            else {
                m_RxRecords_WWAN.clear();
                m_TxRecords_WWAN.clear();
                m_dataRateState_WWAN = DataRateState.UNKNOWN;
            }
        }
    }
}
