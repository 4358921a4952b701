/*
 * Small static helpers for cropping strings and matching one byte or char against a list of
 * candidates.
 */
package com.pririvo.flowix.server;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Crop string to {@code size} characters.
     * If crops {@code "..."} added to tail.
     */
    public static String crop(final String str, final int size) {
        // Example: crop("abcdef", 3) gives "abc...", while crop("abc", 3) gives "abc" with no
        // dots.
        final var result = str.substring(0, Math.min(str.length(), size));
        final var dots = str.length() > size ? "..." : "";

        return result + dots;
    }

    public static boolean byteEquals(final byte b1, final char ... b2) {
        for (final var ch : b2) {
            // The cast keeps only the low 8 bits of each char, so chars above 255 match by their
            // low byte; an empty list gives false.
            if ((byte) ch == b1) return true;
        }

        return false;
    }

    public static boolean charEquals(final char c1, final char ... c2) {
        for (final var ch : c2) {
            if (ch == c1) return true;
        }

        return false;
    }
}
