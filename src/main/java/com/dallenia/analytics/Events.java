/*
 * Lists analytics event kinds, each carrying its own mutable on/off flags per Technology, plus a
 * fixed table of which events pull in child events. Because enum constants are process-wide
 * singletons, enabling an event anywhere is visible to every caller. Flags are keyed by Technology
 * ordinal and default to false, so an event reports disabled until Enable, EnableForWIFI or
 * EnableForWWAN sets it.
 */
package com.dallenia.analytics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseBooleanArray;

import com.dallenia.nwd.log.MNDLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Defines the official list of supported analytics events.
 * Each event can be enabled/disabled for each supported technology (WIFI/WWAN).
 *
 * Some events also trigger other events (like Location).
 * These events shall be added to the method assignChildren() so that we can
 * easily call all children or parent automatically.
 */
public enum Events {
    AppInfo,
    BSS,
    BSSEnd,
    CaptivePortalAlert,
    Connection,
    Disconnect,
    Failure,
    Location,
    NWDOperation,
    RxTxData,
    Performance,
    SystemInfo,
    ThroughputSamples,
    UNKNOWN;

    private static final String LOGTAG = "MNDLOG_JAVA_EVENTS";

    // Identify which events should be called as part of another event.
    // For instance, if BSS is active, we want to also call the Location event.
    private static final Map<Events, List<Events>> s_ChildEvents = assignChildren();

    /**
     * Per-constant state keyed by Technology.ordinal(); only the WIFI and WWAN keys are ever
     * written, so IsEnabled(Technology.UNKNOWN) is always false.
     */
    private SparseBooleanArray mStatusMap = new SparseBooleanArray();

    /**
     * Only IllegalArgumentException is caught, so the fallback to UNKNOWN with an error log covers
     * names that match no constant exactly; matching is case-sensitive, so "bss" gives UNKNOWN
     * while "BSS" gives BSS.
     */
    public static Events fromString(String name) {
        Events retValue = UNKNOWN;
        try {
            retValue = valueOf(name);
        } catch (IllegalArgumentException exc) {
            MNDLog.e(LOGTAG, "fromString(): " + name + " doesn't have a corresponding Events");
        }
        return  retValue;
    }

    public boolean IsAppInfoEvent() { return this == AppInfo; }
    public boolean IsBSSEvent() { return this == BSS; }
    public boolean IsBSSEndEvent() { return this == BSSEnd; }
    public boolean IsCaptivePortalAlertEvent() { return this == CaptivePortalAlert; }
    public boolean IsConnectionEvent() { return this == Connection; }
    public boolean IsDisconnectEvent() { return this == Disconnect; }
    public boolean IsFailureEvent() { return this == Failure; }
    public boolean IsLocationEvent() { return this == Location; }
    public boolean IsNWDOperationEvent() { return this == NWDOperation; }
    public boolean IsPerformanceEvent() { return this == Performance; }
    public boolean IsRxTxDataEvent() { return this == RxTxData; }
    public boolean IsSystemInfoEvent() { return this == SystemInfo; }

    /**
     * Sets both technologies to the same value; to set them differently, call the two
     * single-technology setters instead.
     */
    public void Enable(boolean enable) {
        EnableForWIFI(enable);
        EnableForWWAN(enable);
    }

    public void EnableForWIFI(boolean enable) { setStatus(Technology.WIFI, enable); }
    public void EnableForWWAN(boolean enable) { setStatus(Technology.WWAN, enable); }

    public boolean IsEnabledForWIFI() { return IsEnabled(Technology.WIFI); }
    public boolean IsEnabledForWWAN() { return IsEnabled(Technology.WWAN); }
    public boolean IsEnabled(Technology technology) { return mStatusMap.get(technology.ordinal(), false); }

    public boolean IsParent() { return s_ChildEvents.containsKey(this); }

    /**
     * Returns null for any event that is not a parent, so callers check IsParent first or handle
     * null.
     */
    @Nullable
    public List<Events> GetChildEvents() { return s_ChildEvents.get(this); }

    private void setStatus(Technology technology, boolean enable) {
        mStatusMap.put(technology.ordinal(), enable);
    }

    /**
     * Children are one level deep: no child listed is itself a parent, so RxTxData expands to
     * exactly Location, Performance and AppInfo.
     */
    @NonNull
    private static Map<Events, List<Events>> assignChildren() {
        Map<Events, List<Events>> childEvents = new HashMap<>();

        childEvents.put(Events.Connection, Collections.unmodifiableList(
                Arrays.asList(Events.Location, Events.Performance)));
        childEvents.put(Events.BSS, Collections.unmodifiableList(
                Collections.singletonList(Events.Location)));
        childEvents.put(Events.RxTxData, Collections.unmodifiableList(
                Arrays.asList(Events.Location, Events.Performance, Events.AppInfo)));
        childEvents.put(Events.Failure, Collections.unmodifiableList(
                Collections.singletonList(Events.Location)));

        return Collections.unmodifiableMap(childEvents);
    }
}
