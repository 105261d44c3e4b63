/*
 * Collects signal-strength samples two ways: each one is counted in a fixed-width bucket chosen by
 * its magnitude, and every raw sample is also kept in a list. The constructor or Initialize sets
 * the bucket width and bin count, then AddRssi fills both stores. GetHistogramAsString renders the
 * per-bin counts, and CalculateAvgRssi derives min, max and average from the raw list for the
 * getters to read. Reset empties both stores but keeps the bucket width and the last computed
 * statistics.
 */
package com.dallenia.analytics.Data;

import android.util.SparseArray;

import com.dallenia.nwd.log.MNDLog;

import java.util.ArrayList;

public class RSSIHistogram {
    private int m_nBinCount = 0;
    private int m_nBucketSize = 0;

    private final int MAX_RSSI = 110;
    /**
     * 111 values, covering magnitudes 0 through 110 inclusive; bin counts are derived from this.
     */
    private final int MAX_RSSI_RANGE = (MAX_RSSI + 1);

    private ArrayList<Integer> m_RssiDataSet = new ArrayList<>();

    /**
     * Until CalculateAvgRssi runs, the min, max and avg getters return -200, the same value that
     * later marks no valid sample.
     */
    private int m_nRssiMin = -200;
    private int m_nRssiMax = -200;
    private int m_nRssiAvg = -200;
    private final int DEFAULT_ERROR_RSSI = -200;

    private class RssiBin {
        private ArrayList <Integer> m_RssiBin;
        RssiBin() { m_RssiBin = new ArrayList <Integer> (); }
        public ArrayList <Integer> GetRssiBin() { return m_RssiBin; }
    }
    private SparseArray<RssiBin> m_RssiHistogram;
    private String TAG = "RssiHistogram";

    public RSSIHistogram() {
        m_RssiHistogram = new SparseArray<RssiBin>();
        m_nBucketSize = 3;
        // 111 / 3 = 37 bins with no remainder, matching what Initialize(3) computes.
        m_nBinCount = MAX_RSSI_RANGE / m_nBucketSize;
        m_RssiDataSet.clear();
    }

    public void Initialize(int bucketSize) {
        MNDLog.e( "MNDLOG_JAVA_" + TAG, "[NWD_659] RSSIHistogram::Initialize() - m_nBucketSize=" + bucketSize);
        if (bucketSize > 0) {
            m_nBucketSize = bucketSize;
        } else {
            m_nBucketSize = 3;
        }

        m_nBinCount = MAX_RSSI_RANGE / m_nBucketSize;
        // Rounds up so a last partial bucket gets its own bin: width 4 gives 111 / 4 = 27, plus
        // one for the remainder 3, so 28 bins.
        if ( (MAX_RSSI_RANGE % m_nBucketSize ) != 0 ) {
            m_nBinCount ++;
        }

        m_RssiHistogram.clear();
        m_RssiDataSet.clear();
    }

    public void Reset() {
        MNDLog.e( "MNDLOG_JAVA_" + TAG, "[NWD_659][NWD_2166] RSSIHistogram.Reset()");
        m_RssiHistogram.clear();
        m_RssiDataSet.clear();
    }

    public void AddRssi(int rssi) {
        // Bin index grows with signal strength: with width 3, -110 lands in bin 0, -80 in (110 -
        // 80) / 3 = 10, and -1 in 36.
        int index = (MAX_RSSI - Math.abs(rssi)) / m_nBucketSize;

        MNDLog.i( "MNDLOG_JAVA_" + TAG, "[NWD_659][NWD_2166] Adding rssi=" + rssi + " to RssiBin bucket at index=" + index);

        if ((index >= 0) && (index <= m_nBinCount)) {
            RssiBin bin = m_RssiHistogram.get(index);
            if (bin == null) {
                bin = new RssiBin();
                bin.GetRssiBin().add(rssi);
                m_RssiHistogram.put(index, bin);
            } else {
                m_RssiHistogram.get(index).m_RssiBin.add(rssi);
            }
        } else {
            MNDLog.e( "MNDLOG_JAVA_" + TAG, "[NWD_659] AddRssi: Invalid index (" + index + ")");
        }
        // The raw sample is kept even when its bin index was rejected, so CalculateAvgRssi sees
        // every added value.
        m_RssiDataSet.add(rssi);
    }

    public String GetHistogramAsString() {
        RssiBin bin;
        String histogram = "";

        // Emits exactly m_nBinCount counts joined by '|', with 0 for bins never filled, e.g.
        // '0|2|0|...'.
        for (int i = 0; i < m_nBinCount; i++) {
            if (i > 0) {
                histogram += "|";
            }
            bin = m_RssiHistogram.get(i);
            if (bin == null) {
                histogram += "0";
            } else {
                histogram += Integer.toString(bin.GetRssiBin().size());
            }
        }

        MNDLog.e( "MNDLOG_JAVA_" + TAG, "[NWD_659] RssiHistogram: " + histogram );
        return histogram;
    }

    private boolean IsValidRssi(int rssi) {
        boolean bVal = false;
        // Accepts -126 through -1; zero and positive values are left out of the statistics.
        if (rssi >= -126 && rssi < 0 ) {
            bVal = true;
        }
        return bVal;
    }

    public int GetRssiMin() {
        return m_nRssiMin;
    }

    public int GetRssiMax() {
        return m_nRssiMax;
    }

    public int GetRssiAvg() {
        return m_nRssiAvg;
    }

    public void CalculateAvgRssi(int currentRssi) {

        int nSize;
        nSize = m_RssiDataSet.size();
        // With no samples, the caller's current reading becomes the only sample, and it stays in
        // the list for later calls.
        if(nSize == 0) {

            MNDLog.e( "MNDLOG_JAVA_" + TAG, "[NWD_942] Analytics_Tracking:- *** WARNING! *** RSSIDataSetBSS has zero elements... adding current RSSI to RSSIDataSetBSS." );
            m_RssiDataSet.add(currentRssi);
            nSize = m_RssiDataSet.size();
        }

        int sum = 0;
        int nCntValid = 0;

        // Starting values lie outside the valid range, so the first valid sample replaces both min
        // and max.
        m_nRssiMin = 1000;
        m_nRssiMax = -1000;
        m_nRssiAvg = 0;


        for(int i = 0; i < m_RssiDataSet.size(); i++) {
            int rssi = m_RssiDataSet.get(i);
            if ( IsValidRssi( rssi ) ) {
                ++nCntValid;
                sum += rssi;
                if (rssi < m_nRssiMin) {
                    m_nRssiMin = rssi;
                }
                if (rssi > m_nRssiMax) {
                    m_nRssiMax = rssi;
                }
            }
        }
        if (nCntValid == 0) {
            m_nRssiMin = m_nRssiMax = m_nRssiAvg = DEFAULT_ERROR_RSSI;
        } else {
            // Integer division truncates toward zero: samples -70 and -75 sum to -145, and -145 /
            // 2 gives -72.
            m_nRssiAvg = sum / nCntValid;
            String logger = "RSSIDataSetBSS has " + nSize + " elements: <";
            for (int i = 0; i < nSize; ++i) {
                logger += String.valueOf(m_RssiDataSet.get(i));
                if (i < (nSize-1)) {
                    logger += ", ";
                }
            }
            logger += "> -->";
            logger += " min: " + m_nRssiMin + ", ";
            logger += " max: " + m_nRssiMax + ", ";
            logger += " avg: " + m_nRssiAvg + ", ";
            MNDLog.e( "MNDLOG_JAVA_" + TAG, "[NWD_942] Analytics_Tracking:- " + logger );
        }
    }
}
