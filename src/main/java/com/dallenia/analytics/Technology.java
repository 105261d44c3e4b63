package com.dallenia.analytics;

/**
 * Defines the enumerations that is used to describe the connectivity options.
 * The main usage is to allow each event to be filtered and separated for each technology
 * where it is applicable.
 */
public enum Technology {
    UNKNOWN, WIFI, WWAN;

    /**
     * Maps by ordinal: 1 gives WIFI, 2 gives WWAN, and anything else, including 0, gives UNKNOWN.
     * Reordering the constants changes this mapping.
     */
    public static Technology fromInt(int value) {
        if (value == WIFI.ordinal()) return WIFI;
        else if (value == WWAN.ordinal()) return WWAN;
        return UNKNOWN;
    }

    public boolean IsWIFI() { return this == WIFI; }
    public boolean IsWWAN() { return this == WWAN; }
}
