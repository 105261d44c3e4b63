/*
 * Maps each log-record field to the string ID it is written under, and maps IDs back to fields
 * through a read-only table built once when the enum is initialised; IDs that no field owns
 * resolve to UNKNOWN.
 */
package com.dallenia.analytics;

import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Defines the structure of all the fields that will be used in the log records.
 */
public enum EventFields {
    SSID("148"),
    MEID("152"),
    TECHNOLOGY("159"),
    BSSID("203"),
    SESSION_ID("205"),
    DATA_UPLOAD_LASTCNT("207"),
    DATA_DOWNLOAD_LASTCNT("208"),
    MOBILE_3G_UPLOAD("231"),
    MOBILE_3G_DOWNLOAD("232"),
    MOBILE_2G_UPLOAD("233"),
    MOBILE_2G_DOWNLOAD("234"),
    MOBILE_LTE_UPLOAD("235"),
    MOBILE_LTE_DOWNLOAD("236"),
    TITAN_SEQUENCE("315"),
    MOBILITY_STATE("324"),
    LOCATION_ID("325"),
    NWD_OPERATION_ID("600"),
    NWD_OPERATION_REASON_CODE("601"),
    NWD_OPERATION_DESCRIPTION("602"),
    NWD_OPERATION_EVENT_TYPE_REF("603"),
    NWD_OPERATION_SEQUENCE_ID_REF("604"),
    NAME("code"),
    RXTX_PERIODIC("rxtx_periodic"),
    SUPPORTED_PARAMETERS("SupportedAnalyticsParameters"),
    UNKNOWN("-1");

    /**
     * Built after all constants exist, so values() is complete here; each ID appears once, so no
     * entry overwrites another.
     */
    private static final Map<String, EventFields> reverseLookupMap = createReverseLookupMap();
    private final String mID;

    EventFields(String eventFieldID) { mID = eventFieldID; }

    /**
     * Example: "207" gives DATA_UPLOAD_LASTCNT, "999" gives UNKNOWN, and "-1" also gives UNKNOWN
     * through its own entry. A null ID is absent from the map and so yields UNKNOWN too.
     */
    public static EventFields fromID(String fieldID) {
        return (reverseLookupMap.containsKey(fieldID) ? reverseLookupMap.get(fieldID) : UNKNOWN);
    }

    public boolean IsBSSID() { return this == BSSID; }
    public boolean IsDataDownloadLastCnt() { return this == DATA_DOWNLOAD_LASTCNT; }
    public boolean IsDataUploadLastCnt() { return this == DATA_UPLOAD_LASTCNT; }
    public boolean IsMobilityState() { return this == MOBILITY_STATE; }
    public boolean IsName() { return this == NAME; }
    public boolean IsRxTxPeriodic() { return this == RXTX_PERIODIC; }
    public boolean IsSessionID() { return this == SESSION_ID; }
    public boolean IsSSID() { return this == SSID; }
    public boolean IsSupportedParameters() { return this == SUPPORTED_PARAMETERS; }
    public boolean IsTechnology() { return this == TECHNOLOGY; }

    public String ID() { return mID; }

    @NonNull
    private static Map<String, EventFields> createReverseLookupMap() {
        Map<String, EventFields> lookupMap = new HashMap<>();
        for (EventFields thisField : EventFields.values()) {
            lookupMap.put(thisField.ID(), thisField);
        }
        // Wrapped read-only so the shared static table cannot be changed after class
        // initialisation.
        return Collections.unmodifiableMap(lookupMap);
    }
}
