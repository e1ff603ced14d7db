/*
 * Static helpers for OkHttp responses: a check of the status range, and the numeric revision read
 * from the ETag header after any quotes around it are stripped.
 */
package com.melvovel.aiq.utils;

import com.squareup.okhttp.Response;

/**
 * HTTP helpers.
 */
public final class WebUtils {

    private WebUtils() {
    }

    /**
     * True for every status outside 200-299.
     */
    public static boolean isNotSuccess(int statusCode) {
        // Both bounds count as success, so 200 and 299 return false while 199 and 300 return true.
        return statusCode < 200 || statusCode > 299;
    }

    /**
     * The revision is the response's ETag, which may be quoted. A missing or non-numeric ETag
     * gives 0.
     */
    public static long getRevision(Response response) {
        if (response == null) {
            return 0;
        }
        String etag = response.header("ETag");
        if (StringUtils.isEmpty(etag)) {
            return 0;
        }
        // A quoted ETag such as "\"42\"" is unquoted first so that it can parse as 42.
        return LongUtils.tryParse(StringUtils.unquote(etag));
    }
}
