/*
 * Keeps the latest throughput measured per cellular cell id in one shared instance, each entry
 * carrying an absolute expiry time computed when it is added. Add stamps the entry with the
 * current time plus the configured time-to-live. GetThroughput first purges every expired entry
 * and then looks up the id. Initialize changes the time-to-live only for entries added afterwards,
 * while existing entries keep their stamped expiry.
 */
package com.dallenia.mnd;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WWANThroughputData {

    private static final WWANThroughputData instanceWWANThroughputData = new WWANThroughputData();
    private long m_throughputValidTTLInMillis = 15 * 60 * 1000; // 15 minutes
    @SuppressLint("UseSparseArrays")
    Map<Integer, ThroughputData> m_WWANThroughputDataMap = new HashMap<Integer, ThroughputData>();

    private WWANThroughputData() {
    }

    public static WWANThroughputData getInstance() {
        return instanceWWANThroughputData;
    }

    private void removeExpiredData() {
        long currentTime = System.currentTimeMillis();
        Iterator<Map.Entry<Integer, ThroughputData>> it = m_WWANThroughputDataMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, ThroughputData> pairs = it.next();
            ThroughputData data = pairs.getValue();
            // The comparison is strict, so an entry whose expiry equals the current millisecond is
            // still returned.
            if (currentTime > data.m_expiredTimeInMillis) {
                // Expired
                it.remove();
            }
        }
    }

    public void Initialize(long throughputValidTTLInMillis) {
        m_throughputValidTTLInMillis = throughputValidTTLInMillis;
    }

    /**
     * A second Add for the same id replaces the old value and restarts its lifetime. With the
     * default TTL, an entry added at 1000 ms expires after 901000 ms.
     */
    public void Add(int cell_id, long throughput) {
        if (m_WWANThroughputDataMap.containsKey(cell_id)) {
            m_WWANThroughputDataMap.remove(cell_id);
        }
        long currentTimeMillis = System.currentTimeMillis();
        long expiredTimeInMillis = m_throughputValidTTLInMillis + currentTimeMillis;
        ThroughputData data = new ThroughputData(throughput, expiredTimeInMillis);
        m_WWANThroughputDataMap.put(cell_id, data);
    }

    // returns -1 if not found
    public long GetThroughput(int cell_id) {
        // Purging before the lookup means an expired entry yields -1 even if nothing removed it
        // earlier.
        removeExpiredData();
        ThroughputData data = m_WWANThroughputDataMap.get(cell_id);
        return (data != null) ? data.m_throughput : -1;
    }

    private class ThroughputData {
        public final long m_throughput;
        public final long m_expiredTimeInMillis;

        public ThroughputData(long throughput, long expiredTimeInMillis) {
            m_throughput = throughput;
            m_expiredTimeInMillis = expiredTimeInMillis;
        }
    }
}
