/*
 * Null-tolerant equality, hashing and string helpers.
 */
package com.dallenia.p2m.util;

/**
 * Null-safe helpers for the SDK's value and bean classes.
 */
public final class Objects {

    private Objects() {
    }

    public static <T> T requireNonNull(T obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }

    public static boolean equals(Object a, Object b) {
        // Two nulls are equal; a null and a non-null are not.
        return (a == b) || (a != null && a.equals(b));
    }

    public static int hashCode(Object o) {
        // Null hashes to 0.
        return o != null ? o.hashCode() : 0;
    }

    public static String toString(Object o) {
        // Null becomes "null".
        return String.valueOf(o);
    }
}
