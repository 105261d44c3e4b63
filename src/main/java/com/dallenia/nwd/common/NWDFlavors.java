/*
 * Lists the build flavors, each with a match name that is given explicitly or defaults to the
 * constant's own name. getFlavor maps a name string back to a constant, and the predicates test
 * for one constant or for a named group of constants.
 */
package com.dallenia.nwd.common;

public enum NWDFlavors {
    BELGACOM("Belgacom"),
    CHARTER_SDK("CHARTER_SDK"),
    CLARO_AR("Claro-AR"),
    CLARO("Claro"),
    COMCAST_OEM("COMCAST_OEM"),
    COMCAST_SDK("COMCAST_SDK"),
    CRICKET,
    CRICKET_SDK,
    GEMALTO("Gemalto"),
    GENERIC,
    GENERIC_OEM,
    GENERIC_SDK,
    SPRINT,
    SPRINT_VBM,
    TELEVISA,
    MANAGE_MOBILITY("MANAGE MOBILITY"),
    CHARTER_CM_POC,
    TELUS_POC,
    BT_POC,
    UNKNOWN;

    /**
     * Set by one of the two constructors. The name given in the constructor is the one getFlavor
     * matches, not name().
     */
    private String mName = null;

    private NWDFlavors() {
        mName = name();
    }

    private NWDFlavors(String flavorName) {
        mName = flavorName;
    }

    /**
     * Matching is exact and case-sensitive against mName. "Claro-AR" returns CLARO_AR, but
     * "CLARO_AR" returns UNKNOWN. Any string with no match also returns UNKNOWN, and a null
     * argument makes contentEquals throw.
     */
    public static NWDFlavors getFlavor(String flavorName) {
        for (NWDFlavors flavor : NWDFlavors.values()) {
            if (flavor.mName.contentEquals(flavorName))
                return flavor;
        }
        return UNKNOWN;
    }

    public boolean isFlavorTelevisa() {
        return this == NWDFlavors.TELEVISA ? true : false;
    }

    public boolean isFlavorManageMobility() {
        return this == NWDFlavors.MANAGE_MOBILITY ? true : false;
    }

    public boolean isFlavorSprint() {
        return this == NWDFlavors.SPRINT ? true : false;
    }

    public boolean isFlavorSprintVbm() { return this == NWDFlavors.SPRINT_VBM ? true : false;}

    public boolean isFlavorGeneric() {
        return this == NWDFlavors.GENERIC ? true : false;
    }

    public boolean isFlavorGenericOEM() {
        return this == NWDFlavors.GENERIC_OEM ? true : false;
    }

    public boolean isFlavorComcastOEM() {
        return this == NWDFlavors.COMCAST_OEM ? true : false;
    }

    public boolean isFlavorCharterSDK() { return this == NWDFlavors.CHARTER_SDK ? true : false; }

    public boolean isFlavorCricket() {
        return this == NWDFlavors.CRICKET ? true : false;
    }

    public boolean isFlavorCricketSDK() { return this == NWDFlavors.CRICKET_SDK ? true : false; }

    public boolean isFlavorGenericSDK() { return this == NWDFlavors.GENERIC_SDK ? true : false; }

    public boolean isFlavorComcastSDK() {
        return this == NWDFlavors.COMCAST_SDK;
    }

    /**
     * Covers the four constants whose names end in _SDK. COMCAST_OEM and GENERIC_OEM are not
     * included.
     */
    public boolean isFlavorSDK() {
        return this == NWDFlavors.CHARTER_SDK
                || this == NWDFlavors.GENERIC_SDK
                || this == NWDFlavors.CRICKET_SDK
                || this == NWDFlavors.COMCAST_SDK;
    }

    /**
     * GEMALTO counts as part of this group along with the two CLARO constants.
     */
    public boolean isFlavorOfClaroFamily() {
        return this == NWDFlavors.CLARO_AR || this == NWDFlavors.CLARO || this == NWDFlavors.GEMALTO;
    }

    public boolean isFlavorOfSprintFamily() {
        return this == NWDFlavors.SPRINT || this == NWDFlavors.SPRINT_VBM;
    }

    public boolean isFlavorOfCricketFamily() {
        return this == NWDFlavors.CRICKET || this == NWDFlavors.CRICKET_SDK;
    }

    public boolean isFlavorOfTelusPOC() {
        return this == NWDFlavors.TELUS_POC;
    }

    public boolean isFlavorOfCharterCMPOC() {
        return this == NWDFlavors.CHARTER_CM_POC;
    }

    public boolean isFlavorOfBTPOC() {
        return this == NWDFlavors.BT_POC;
    }
}
