/*
 * Counts recent Wi-Fi events per access point in one shared instance and reports the access points
 * that reach a repeat limit. AddEvent records each event with the current time. EvaluatePolicy
 * first drops events older than the threshold, then counts the rest of the configured type by
 * SSID, or by SSID and BSSID. It returns every key whose count reached the limit and removes the
 * matching events, so those must build up again. initialize sets the limit, window and event type,
 * which default to three CONNECTED events within eight minutes.
 */
package com.dallenia.mnd;

import com.dallenia.nwd.log.MNDLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WiFiEventTracker {
    public enum EVENT_TYPE {
        UNKNOWN,        // matches any event type
        CONNECTED,
        DISCONNECTED,
        ASSOCIATED
    }

    public enum MODE {
        SSID_MODE,
        BSSID_MODE
    }

    private static final WiFiEventTracker instanceWiFiConnectTracker = new WiFiEventTracker();
    private int m_maxCount = 3;
    private long m_thresholdInMillis = 8 * 60 * 1000; // 8 minutes
    private EVENT_TYPE m_type = EVENT_TYPE.CONNECTED;
    List<APData> m_APDataList = new ArrayList<APData>();

    private WiFiEventTracker() {
    }

    public static WiFiEventTracker getInstance() {
        return instanceWiFiConnectTracker;
    }

    /**
     * The window arrives in minutes and is stored in milliseconds, so 8 gives 480000; the 60L
     * literal keeps the product in long arithmetic. type is logged via toString, so it must not be
     * null.
     */
    public void initialize(int maxCount,
                           long thresholdInMinutes,
                           EVENT_TYPE type) {
        MNDLog.i("MNDLOG_JAVA_WiFiEventTracker",
                "[MND-7528] WiFiEventTracker.initialize()"
                + " - maxCount=" + maxCount
                + " thresholdInMinutes=" + thresholdInMinutes
                + " type=" + type.toString()
        );
        m_maxCount = maxCount;
        m_thresholdInMillis = 60L * thresholdInMinutes * 1000;
        m_type = type;
    }

    private void removeExpiredData() {
        long currentTime = System.currentTimeMillis();
        Iterator<APData> it = m_APDataList.iterator();
        while (it.hasNext()) {
            APData data = it.next();
            // An event is dropped only when it is strictly older than the window.
            if (currentTime - data.m_EventTimeInMillis > m_thresholdInMillis) {
                // Expired
                it.remove();
            }
        }
    }

    /**
     * In BSSID mode an event matches on BSSID and type; in SSID mode it matches on SSID and type,
     * so SSID mode removes events of every BSSID under that SSID. The break after it.remove is
     * needed because a second remove on the same element would throw IllegalStateException.
     */
    private void removeData(List<APData> delList, MODE mode) {
        Iterator<APData> it = m_APDataList.iterator();
        while (it.hasNext()) {
            APData data = it.next();
            for (APData del : delList) {
                if (mode == MODE.BSSID_MODE) {
                    if ((data.m_BSSID.compareTo(del.m_BSSID) == 0) && (data.m_Type == del.m_Type)) {
                        it.remove();
                        break;
                    }
                }
                else {
                    if ((data.m_SSID.compareTo(del.m_SSID) == 0) && (data.m_Type == del.m_Type)) {
                        it.remove();
                        break;
                    }
                }
            }
        }
    }

    public class APData {
        public final EVENT_TYPE m_Type;
        public final String m_SSID;
        public final String m_BSSID;
        public final long m_EventTimeInMillis;

        public APData(EVENT_TYPE type, String ssid, String bssid, long EventTimeInMillis) {
            m_Type = type;
            m_SSID = ssid;
            m_BSSID = bssid;
            m_EventTimeInMillis = EventTimeInMillis;
        }
    }

    /**
     * Nothing is pruned here; the list only shrinks when EvaluatePolicy runs.
     */
    public void AddEvent(EVENT_TYPE type, String ssid, String bssid) {
        APData data = new APData(type, ssid, bssid, System.currentTimeMillis());
        m_APDataList.add(data);
    }

    //
    // returns the access points whose event count reached m_maxCount; their events are removed from tracking
    //
    public List<APData> EvaluatePolicy(MODE mode) {
        Map<String, Integer> counterMap = new HashMap<String, Integer>();
        List<APData> dataList = new ArrayList<APData>();

        // Clean up expired event data
        removeExpiredData();

        // Count events per key
        for (APData value : m_APDataList) {
            // Events of other types are skipped but remain in the list until they expire.
            if (m_type == EVENT_TYPE.UNKNOWN || m_type == value.m_Type) {
                String key;
                if (mode == MODE.BSSID_MODE) {
                    key = value.m_SSID + "|" + value.m_BSSID + "|" + value.m_Type.toString();
                }
                else {
                    key = value.m_SSID + "|" + value.m_Type.toString();
                }
                int count = 0;
                if (counterMap.containsKey(key)) {
                    count = counterMap.get(key);
                }
                count++;
                counterMap.put(key, count);
            }
        }
        // Export SSID, BSSID, type whose count is greater than or equal to m_maxCount
        for (Map.Entry<String, Integer> entry : counterMap.entrySet()) {
            String key = entry.getKey();
            Integer value = entry.getValue();
            // With the default limit, three CONNECTED events for one SSID inside the window are
            // enough to report it.
            if (value >= m_maxCount) {
                if (mode == MODE.BSSID_MODE) {
                    // Parsing from the last two separators lets an SSID containing '|' survive.
                    // For example, "Home|aa:bb|CONNECTED" gives SSID "Home", BSSID "aa:bb" and
                    // type CONNECTED.
                    int sep1_Idx = key.lastIndexOf('|', key.lastIndexOf('|') - 1);
                    int sep2_Idx = key.lastIndexOf('|');
                    String ssid = key.substring(0, sep1_Idx);
                    String bssid = key.substring(sep1_Idx + 1, sep2_Idx);
                    String sType = key.substring(sep2_Idx + 1, key.length());
                    EVENT_TYPE eType = EVENT_TYPE.valueOf(sType);
                    // Returned items describe a key, not an event, so their time is -1.
                    APData data = new APData(eType, ssid, bssid, -1);
                    dataList.add(data);
                }
                else {
                    int sep1_Idx = key.lastIndexOf('|');
                    String ssid = key.substring(0, sep1_Idx);
                    String sType = key.substring(sep1_Idx + 1, key.length());
                    EVENT_TYPE eType = EVENT_TYPE.valueOf(sType);
                    // SSID mode has no single BSSID to report, so an empty string is used;
                    // removeData ignores BSSID in this mode.
                    APData data = new APData(eType, ssid, "", -1);
                    dataList.add(data);
                }
            }
        }
        if (dataList.size() > 0) {
            // Uses the same mode as the counting so the removal matches the same grouping.
            removeData(dataList, mode);
        }

        return dataList;
    }
}
