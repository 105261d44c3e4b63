/*
 * A size‑bounded map of BaseStationSetting values keyed by string, which drops its oldest entry
 * once it grows past a set size.
 */
package com.dallenia.mnd;

import com.dallenia.nwd.common.BaseStationSetting;
import com.dallenia.nwd.log.MNDLog;

import java.util.LinkedHashMap;
import java.util.Map;

public class RadioPolicyListCache extends LinkedHashMap<String, BaseStationSetting> {
    private static final long serialVersionUID = 1;
    private int maxCapacity = 5;

    RadioPolicyListCache(int initialCapacity) {
        this.maxCapacity = initialCapacity;
    }

    /**
     * LinkedHashMap calls this after each insertion. Entries keep insertion order, so with
     * capacity 5 the sixth distinct key evicts the first one put in.
     */
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, BaseStationSetting> eldest) {
        MNDLog.v("MNDLOG_JAVA_RADIOPOLICYLIST", "this.size() = " + Integer.toString(size()));
        return size() > this.maxCapacity;
    }
}
