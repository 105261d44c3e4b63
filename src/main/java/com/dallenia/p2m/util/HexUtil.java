package com.dallenia.p2m.util;

/**
 * Hex encoding of key material and hashes.
 */
public final class HexUtil {

    private static final char[] HEX_LOWER = "0123456789abcdef".toCharArray();
    private static final char[] HEX_UPPER = "0123456789ABCDEF".toCharArray();

    private HexUtil() {
    }

    /**
     * Two hex digits per byte, no separator.
     */
    public static String bytesToHexString(byte[] bytes, boolean upperCase) {
        final char[] digits = upperCase ? HEX_UPPER : HEX_LOWER;
        final StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(digits[(b >> 4) & 0x0F]).append(digits[b & 0x0F]);
        }
        return sb.toString();
    }
}
