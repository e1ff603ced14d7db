/*
 * Converts a list into a map keyed by a caller-supplied function, and a JSON object into a flat
 * map of strings. Both methods return new mutable maps and treat a null input as empty.
 */
package com.melvovel.aiq.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Conversions between lists, maps and JSON objects.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * Gives the map key of a list item.
     */
    public interface ListToMapConverter<K, V> {
        K getKey(V item);
    }

    /**
     * Builds a mutable map of the items keyed by the converter, in list order. A later item with
     * the same key replaces an earlier one. A null list gives an empty map.
     */
    public static <K, V> Map<K, V> listAsMap(List<V> list, ListToMapConverter<K, V> converter) {
        // LinkedHashMap keeps first-insertion order, so a duplicate key replaces the value but
        // stays at the position where it first appeared.
        Map<K, V> result = new LinkedHashMap<>();
        if (list != null) {
            for (V item : list) {
                result.put(converter.getKey(item), item);
            }
        }
        return result;
    }

    /**
     * Builds a mutable map of the object's properties with their values as strings. A null
     * object gives an empty map; a JSON null becomes "null".
     */
    public static Map<String, String> jsonObjectAsMap(JSONObject object) {
        Map<String, String> result = new HashMap<>();
        if (object != null) {
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // String.valueOf renders nested objects and arrays as their JSON text and numbers
                // and booleans in string form; the result is a HashMap, so the property order is
                // not kept.
                result.put(key, String.valueOf(object.opt(key)));
            }
        }
        return result;
    }
}
