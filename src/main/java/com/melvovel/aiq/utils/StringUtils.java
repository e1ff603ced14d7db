/*
 * Null-safe emptiness and equality checks, and unquoting of ETag-style values.
 */
package com.melvovel.aiq.utils;

/**
 * Null-safe string helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null and for "". A string of blanks is not empty.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Two nulls are equal; a null never equals a non-null string.
     */
    public static boolean equals(String first, String second) {
        if (first == null) {
            return second == null;
        }
        return first.equals(second);
    }

    /**
     * Removes one pair of surrounding double quotes, as found in ETag values. "\"12\"" gives "12",
     * "12" is returned as is and null stays null. A weak validator prefix (W/) is dropped too.
     */
    public static String unquote(String value) {
        if (value == null) {
            return null;
        }
        String result = value.trim();
        // For example, " W/\"abc\" " is trimmed, loses W/ and then its quotes, giving "abc".
        if (result.startsWith("W/")) {
            result = result.substring(2);
        }
        // The length check keeps a lone "\"" as it is, since it has no closing quote. Only one
        // pair is removed, so "\"\"x\"\"" gives "\"x\"".
        if (result.length() >= 2 && result.charAt(0) == '"' && result.charAt(result.length() - 1) == '"') {
            result = result.substring(1, result.length() - 1);
        }
        return result;
    }
}
