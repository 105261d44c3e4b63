/*
 * Holds a pair of received and sent byte counters plus a type code. It offers copy, add and a
 * clamped difference for comparing two readings.
 */
package com.dallenia.analytics.Data;

import com.dallenia.nwd.log.MNDLog;

public class RxTxData {

    public RxTxData()
    {
        Reset();
    }

    public void Reset()
    {
        RxBytes = 0;
        TxBytes = 0;
        nType = 0;
    }

    public String ValueString(){
        return "Rx:" + RxBytes + ",Tx:" + TxBytes + ",Type:" + nType;
    }

    public RxTxData Delta(RxTxData A){

        // A new object is returned, so neither input changes, and its counters stay 0 unless the
        // computed growth is positive.
        RxTxData delta = new RxTxData();
        long Rxdelta,Txdelta;

        // skip the byte deltas when either side has both counters negative
        if(((RxBytes >= 0) || (TxBytes >= 0)) && ((A.RxBytes >= 0) || (A.TxBytes >= 0))) {
            Rxdelta = A.RxBytes - this.RxBytes;
            // Only growth is kept: this Rx 100 against A.Rx 150 gives 50, while A.Rx 90 leaves 0
            // and logs the negative -10.
            if(Rxdelta > 0)
                delta.RxBytes = Rxdelta;
            else {
                if(Rxdelta < 0)
                    MNDLog.e( "MNDLOG_JAVA_" + TAG,  "::RxTxData::AnalyticBug_Tracking  Rxdelta = " + Rxdelta + " is negative value");
            }
            Txdelta = A.TxBytes - this.TxBytes;
            if(Txdelta > 0)
                delta.TxBytes = Txdelta;
            else {
                if(Txdelta < 0)
                    MNDLog.e( "MNDLOG_JAVA_" + TAG,  "::RxTxData::AnalyticBug_Tracking Txdelta = " + Txdelta + " is negative value");
            }
        }
        // The result is tagged type 3 whether or not the byte deltas were computed.
        delta.nType = 3;
        return delta;
    }

    public void Add(RxTxData A) {
        // Only the counters are added; the type code stays unchanged.
        this.RxBytes += A.RxBytes;
        this.TxBytes += A.TxBytes;
    }
    public void Copy( RxTxData source ){
        this.RxBytes = source.RxBytes;
        this.TxBytes = source.TxBytes;
        this.nType = source.nType;
    }
    public boolean IsZero() { return (RxBytes==0 && TxBytes==0); }
    /**
     * Unlike IsZero, this needs both counters strictly positive, so a reading with only received
     * traffic is not valid.
     */
    public boolean IsValid() { return (RxBytes > 0 && TxBytes > 0); }

    private String TAG = "RxTxData";
    public int nType;
    public long RxBytes;
    public long TxBytes;
}
