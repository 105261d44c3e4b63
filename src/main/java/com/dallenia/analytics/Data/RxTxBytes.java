/*
 * Tracks a running total of received and sent bytes alongside a second counter pair for the
 * previous reading. The copy constructor produces fresh counter objects holding the same values.
 */
package com.dallenia.analytics.Data;

import com.dallenia.nwd.log.MNDLog;

public class RxTxBytes {
    private RxTxData m_AccumulatedBytes;
    private RxTxData m_PreviousBytes;

    public RxTxBytes(){
        m_AccumulatedBytes = new RxTxData();
        m_PreviousBytes = new RxTxData();
        Reset();
    }

    public RxTxBytes(RxTxBytes rhs){
        this();
        // Copies values into the objects built by this(), so the copy shares no counters with rhs.
        m_AccumulatedBytes.Copy(rhs.m_AccumulatedBytes);
        m_PreviousBytes.Copy(rhs.m_PreviousBytes);
    }

    public void Reset(){
        m_AccumulatedBytes.Reset();
        m_PreviousBytes.Reset();
    }

    /// @return AccumulatedBytes
    public RxTxData GetAccumulatedBytes(){
        return m_AccumulatedBytes;
    }
    /// @return get the PreviousBytes
    public RxTxData GetPreviousBytes(){
        return m_PreviousBytes;
    }
    public void SetAccumulatedBytes(RxTxData AccumulatedBytes){
        // Stores the caller's object itself, so later changes made through either reference show
        // in both.
        m_AccumulatedBytes = AccumulatedBytes;
    }
    public void SetPreviousBytes(RxTxData PreviousBytes) {
        m_PreviousBytes= PreviousBytes;
    }
    //////////////////////////////////////////////////////////////////////////
    /// \brief Accumulate
    /// \return always true
    //////////////////////////////////////////////////////////////////////////
    public boolean Accumulate()
    {
        m_PreviousBytes.Delta( m_AccumulatedBytes );
        boolean bVal = true;
        MNDLog.d( "MNDLOG_JAVA_ApplicationAnalytics",  "Accumulate:[before][NWD_655][3][bucket] Rx:"
                + m_AccumulatedBytes.RxBytes + ",Tx:" + m_AccumulatedBytes.TxBytes);
        // Adds the previous-reading counters into the running totals, e.g. totals Rx 1000 and
        // previous Rx 200 leave totals Rx 1200, with debug logs of the values before and after.
        m_AccumulatedBytes.Add(m_PreviousBytes);

        MNDLog.d( "MNDLOG_JAVA_ApplicationAnalytics",  "Accumulate:[after][NWD_655][3][bucket] Rx:"
                + m_AccumulatedBytes.RxBytes + ",Tx:" + m_AccumulatedBytes.TxBytes);
        return bVal;
    }
}
