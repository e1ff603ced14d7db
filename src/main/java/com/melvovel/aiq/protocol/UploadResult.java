package com.melvovel.aiq.protocol;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class holds upload result including success and fail results.
 */
public final class UploadResult {
    /**
     * The key for results.
     */
    public static final String RESULTS = "results";
    /**
     * The key of the revision in a single item of the results array.
     */
    public static final String FIELD_REVISION = "_rev";
    /**
     * The key of the error in a single item of the results array.
     */
    public static final String FIELD_ERROR = "_error";
    /**
     * The key of the id in a single item of the results array.
     */
    public static final String FIELD_ID = "_id";

    /**
     * The class simple name.
     */
    private static final String TAG = UploadResult.class.getSimpleName();
    /**
     * A map of successful documents (identifier => revision)
     */
    private Map<String, Long> successDocuments;
    /**
     * A map of failed documents (identifier => error code)
     */
    private Map<String, Integer> failedDocuments;

    /**
     * Creates a new instance.
     */
    public UploadResult() {
        this.successDocuments = new HashMap<>();
        this.failedDocuments = new HashMap<>();
    }

    /**
     * Creates a new instance.
     *
     * @param jsonObj - the json object containing success and failed documents.
     * @throws org.json.JSONException if missing mandatory keys.
     */
    public UploadResult(final JSONObject jsonObj) throws JSONException {
        // Runs first so both maps exist before they are filled.
        this();

        // A missing "results" array throws JSONException.
        JSONArray resultsArray = jsonObj.getJSONArray(RESULTS);

        for (int i = 0; i < resultsArray.length(); i++) {
            JSONObject obj = resultsArray.getJSONObject(i);

            // Every item needs "_id". A repeated id overwrites the earlier entry in the same map,
            // and one id can land in both maps.
            String key = obj.getString(FIELD_ID);

            // The presence of "_error" alone marks a failure. A non-integer value then makes
            // getInt throw.
            if (!obj.has(FIELD_ERROR)) {
                // A success without "_rev" is recorded with revision 0.
                long value = obj.optLong(FIELD_REVISION);
                successDocuments.put(key, value);
            } else {
                int value = obj.getInt(FIELD_ERROR);
                failedDocuments.put(key, value);
            }
        }
    }

    /**
     * @return a map of successful documents (identifier => revision).
     */
    public Map<String, Long> getSucceededDocuments() {
        // The caller gets a read-only view, so only this class fills the map.
        return Collections.unmodifiableMap(successDocuments);
    }

    /**
     *
     * @return a map of failed documents (identifier => error code).
     */
    public Map<String, Integer> getFailedDocuments() {
        return Collections.unmodifiableMap(failedDocuments);
    }
}
