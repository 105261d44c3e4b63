package com.dallenia.p2m.sdk.plugin.security;

/**
 * Enumeration of possible security modes
 * supported by the P2M.
 */
public enum SecurityMode {
    /**
     * Pre-shared key mode
     */
    PSK,
    /**
     * Raw public key mode
     */
    RPK,
    /**
     * Certificate mode
     */
    CERT,
    /**
     * NoSec mode, i.e. no security
     */
    NOSEC;

    /**
     *
     * @param securityModeAsInt
     * @return a SecurityMode for the given integer value, or null if invalid
     */
    public static SecurityMode fromInt(int securityModeAsInt) {
        SecurityMode[] values = SecurityMode.values();
        // Negative values and values of 4 or more give null.
        return (securityModeAsInt >= 0 && securityModeAsInt < values.length) ? values[securityModeAsInt] : null;
    }

    /**
     *
     * @param securityModeAsInt
     * @return a SecurityMode for the given integer value, or throws a {@link java.lang.EnumConstantNotPresentException}
     *         if invalid.
     */
    public static SecurityMode fromIntAndThrowIfNotPresent(int securityModeAsInt) {
        SecurityMode securityMode = fromInt(securityModeAsInt);
        if (securityMode == null) {
            throw new EnumConstantNotPresentException(SecurityMode.class, String.valueOf(securityModeAsInt));
        }
        return securityMode;
    }
}
