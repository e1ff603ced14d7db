/*
 * Looks up named links in the "links" object of a JSON response and resolves them against a base
 * URL; follow treats a missing or empty link as a protocol error, while followOpt returns null.
 */
package com.melvovel.aiq.protocol;

import com.melvovel.aiq.utils.StringUtils;

import java.net.URI;

import org.json.JSONObject;

public final class Navigator {

    private static final String TAG = Navigator.class.getSimpleName();
    private static final String LINKS_KEY = "links";

    private final URI baseUri;
    private final JSONObject links;

    public Navigator(String baseUrl, JSONObject content) {
        baseUri = URI.create(baseUrl);
        links = content.optJSONObject(LINKS_KEY);
    }

    public String follow(final String key) throws AIQProtocolException {
        String resolvedUrl = followOpt(key);
        if (StringUtils.isEmpty(resolvedUrl)) {
            String err = "An expected link element could not be resolved. There may be incompatible protocol changes.";
            err += " [key, baseUrl]: [" + key + ", " + baseUri + "]";
            throw new AIQProtocolException(err);
        }
        return resolvedUrl;
    }

    public String followOpt(final String key) {
        if (links == null) return null;
        String link = links.optString(key);
        if (StringUtils.isEmpty(link)) {
            return null;
        }
        // Relative links resolve against the base, e.g. base /api/ with link token gives
        // /api/token; an absolute link replaces the base.
        return baseUri.resolve(link).toString();
    }
}
