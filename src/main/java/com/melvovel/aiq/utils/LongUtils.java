/*
 * Parses a long from text, mapping any bad input to 0.
 */
package com.melvovel.aiq.utils;

/**
 * Parsing helpers for long values.
 */
public final class LongUtils {

    private LongUtils() {
    }

    /**
     * Parses a decimal long, ignoring surrounding blanks. Null, empty or malformed input gives 0.
     */
    public static long tryParse(String value) {
        if (value == null) {
            return 0;
        }
        try {
            // " 42 " gives 42; "4.2" and values outside the long range give 0, which looks the
            // same as a real 0.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
