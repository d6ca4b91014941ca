package com.evretec.smoke.detector.sounds;

/**
 * Null-safe equality for comparing fields that may be null.
 */
final class EqualsUtil {

    private EqualsUtil() {
    }

    /**
     * True when both are null, or when a is non-null and equals b.
     */
    static boolean areEqual(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
