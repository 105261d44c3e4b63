/*
 * Groups the 2G, 3G and 4G byte trackers and sums their running totals. The copy constructor
 * duplicates all three through the RxTxBytes copy constructor, so the copy shares no counters with
 * the source.
 */
package com.dallenia.analytics.Data;

import com.dallenia.nwd.log.MNDLog;

public class WWANRxTxBytesSummary {
    private String TAG = "WWANRxTxBytesSummary";
    private String BUG_TAG = "WWANRxTxBytesSummary_Bug";
    public RxTxBytes RxTxBytes_2G;
    public RxTxBytes RxTxBytes_3G;
    public RxTxBytes RxTxBytes_4G;

    public WWANRxTxBytesSummary(){
        RxTxBytes_2G = new RxTxBytes();
        RxTxBytes_3G = new RxTxBytes();
        RxTxBytes_4G = new RxTxBytes();
    }
    public WWANRxTxBytesSummary(WWANRxTxBytesSummary rhs){
        RxTxBytes_2G = new RxTxBytes(rhs.RxTxBytes_2G);
        RxTxBytes_3G = new RxTxBytes(rhs.RxTxBytes_3G);
        RxTxBytes_4G = new RxTxBytes(rhs.RxTxBytes_4G);
    }
    public void Reset(){
        RxTxBytes_2G.Reset();
        RxTxBytes_3G.Reset();
        RxTxBytes_4G.Reset();
    }

    public RxTxData TotalBytes(){
        RxTxData sumdata = new RxTxData();
        sumdata.Reset();
        RxTxData data2G = RxTxBytes_2G.GetAccumulatedBytes();
        RxTxData data3G = RxTxBytes_3G.GetAccumulatedBytes();
        RxTxData data4G = RxTxBytes_4G.GetAccumulatedBytes();

        // Reads only the accumulated totals; previous-reading counters play no part in the sum.
        long Rx = data2G.RxBytes + data3G.RxBytes + data4G.RxBytes;
        long Tx = data2G.TxBytes + data3G.TxBytes + data4G.TxBytes;

        // A negative sum, whether from negative totals or from long wraparound, yields an all-zero
        // result plus an error log instead of the partial sums.
        if(Rx<0 || Tx<0){
            MNDLog.e( "MNDLOG_JAVA_" + BUG_TAG,  "[NWD_655][3] RollOver detected !!!!");
        }
        else{
            sumdata.RxBytes = Rx;
            sumdata.TxBytes = Tx;
        }
        return sumdata;
    }
}
