/*
 * Holds one application's data-usage snapshot: a technology type, the current received and sent
 * counters, the increase since the previous snapshot, and an optional per-generation mobile byte
 * summary, all fixed at construction since no setters exist.
 */
package com.dallenia.analytics.Data;

import android.support.annotation.Nullable;

public final class ApplicationDataUsageRecord {

    private int mTechType; //network technology type
    private RxTxData mData; //Current received data for application
    private RxTxData mDelta; //data increase value comparing with last data usage
    /**
     * May be null; getWwanRxTxBytesSummary returns that null unchanged, so callers must check it.
     */
    private WWANRxTxBytesSummary mWwanRxTxBytesSummary;


    public ApplicationDataUsageRecord(
            int techType, RxTxData data, RxTxData delta,@Nullable WWANRxTxBytesSummary wwanRxTxBytesSummary) {
        mTechType = techType;
        mData = data;
        mDelta = delta;
        mWwanRxTxBytesSummary = wwanRxTxBytesSummary;
    }

    public RxTxData getData() {
        return mData;
    }

    public RxTxData getDelta() {
        return mDelta;
    }

    public int getTechType() {
        return mTechType;
    }

    @Nullable
    public WWANRxTxBytesSummary getWwanRxTxBytesSummary() {
        return mWwanRxTxBytesSummary;
    }
}
