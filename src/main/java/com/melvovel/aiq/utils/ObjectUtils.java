/*
 * Filters JSON objects by regular expressions on their properties. match walks the filter's keys
 * and converts each target value to a string. It hands that string, with the expected pattern or
 * pattern array, to matchesAny, which gets compiled patterns from getPattern. The optional
 * SparseArray cache is shared across calls and changed by them.
 */
package com.melvovel.aiq.utils;

import android.util.SparseArray;

import java.util.Iterator;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Matches JSON objects against property filters.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Tells whether the target passes the filter. Every property of the filter must match: its
     * value is a regular expression, or an array of regular expressions of which any one may match,
     * and it is searched for in the string form of the target's property. For example
     * {"type":["ASK$", "TOOL$"]} passes {"type":"TASK"} but not {"type":"BASKET"}. A property
     * missing from the target never matches, and an empty filter passes everything.
     * <p>
     * Compiled patterns are kept in the cache, keyed by the pattern's hash code, so one cache can
     * serve a whole result set.
     *
     * @throws PatternSyntaxException when a filter pattern is not a valid regular expression
     */
    public static boolean match(JSONObject target, JSONObject filter, SparseArray<Pattern> cache)
            throws PatternSyntaxException {
        // A null filter passes any target, even a null one.
        if (filter == null) {
            return true;
        }
        if (target == null) {
            // A null target passes only an empty filter, since any filter key would be missing.
            return filter.length() == 0;
        }
        Iterator<String> keys = filter.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!target.has(key)) {
                return false;
            }
            // Non-string values are matched in their string form: 42 becomes "42", true becomes
            // "true", and a nested object becomes its JSON text.
            String value = String.valueOf(target.opt(key));
            Object expected = filter.opt(key);
            if (!matchesAny(value, expected, cache)) {
                return false;
            }
        }
        return true;
    }

    private static boolean matchesAny(String value, Object expected, SparseArray<Pattern> cache) {
        if (expected instanceof JSONArray) {
            JSONArray patterns = (JSONArray) expected;
            for (int i = 0; i < patterns.length(); i++) {
                // find searches anywhere in the value, so "ASK" alone also matches "BASKET";
                // anchors are needed for a full match. An empty array matches nothing.
                if (getPattern(String.valueOf(patterns.opt(i)), cache).matcher(value).find()) {
                    return true;
                }
            }
            return false;
        }
        return getPattern(String.valueOf(expected), cache).matcher(value).find();
    }

    private static Pattern getPattern(String regex, SparseArray<Pattern> cache) {
        if (cache == null) {
            return Pattern.compile(regex);
        }
        int key = regex.hashCode();
        Pattern pattern = cache.get(key);
        // Two different expressions can share a hash code, so the cached entry is checked.
        if (pattern == null || !pattern.pattern().equals(regex)) {
            pattern = Pattern.compile(regex);
            // A hash collision replaces the cached pattern, so two colliding expressions used in
            // turn are recompiled each time but still match correctly.
            cache.put(key, pattern);
        }
        return pattern;
    }
}
