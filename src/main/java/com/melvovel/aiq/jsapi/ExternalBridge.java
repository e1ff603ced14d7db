/*
 * Opens a native map view for a position given by web content. openMap parses the settings JSON
 * inside a SimpleRunnable passed to beginAsync. It checks that latitude and longitude are present,
 * scales the optional zoom, builds a maps web URL and starts an ACTION_VIEW intent with it, so the
 * system picks the app that shows it. Missing coordinates are reported through the failure
 * callback, and any other exception leaves tryExecute to be handled by the runnable.
 */
package com.melvovel.aiq.jsapi;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.melvovel.aiq.ui.web.WebViewController;
import com.melvovel.aiq.utils.StringUtils;

import org.json.JSONObject;

/**
 * Bridge to provide access to external applications from web content.
 */
public final class ExternalBridge extends Bridge {
    public static final String JS_NAMESPACE = "External";

    private static final String TAG = ExternalBridge.class.getSimpleName();

    /**
     * Creates a new bridge.
     *
     * @param controller the associated web view controller
     */
    public ExternalBridge(WebViewController controller) {
        super(controller);
    }

    /**
     * Triggers a native application to show a map for this device.
     *
     * @param settings        mandatory descriptor for call:
     *                        <ul>
     *                        <li>{@code latitude}: the latitude value (mandatory).</li>
     *                        <li>{@code longitude}: the longitude value  (mandatory).</li>
     *                        <li>{@code label}: the label value (optional).</li>
     *                        <li>{@code zoom}: the zoom level (0 to 100) (optional).</li>
     *                        </ul>
     * @param failureCallback optional callback to be called on error:
     *                        <ul>
     *                        <li>The first parameter is the error message.</li>
     *                        </ul>
     */
    @JavascriptInterface
    public void openMap(final String settings, final String failureCallback) {
        Log.d(TAG, "openMap called [settings, failure]: [" + settings + ", " + failureCallback + "]");
        beginAsync(new SimpleRunnable("openMap", failureCallback) {
            private static final String KEY_LATITUDE = "latitude";
            private static final String KEY_LONGITUDE = "longitude";
            private static final String KEY_LABEL = "label";
            private static final String KEY_ZOOM_LEVEL = "zoom";
            private static final int MAX_ZOOM_LEVEL = 21; // highest zoom level passed in the map URL

            @Override
            protected void tryExecute() throws Exception {
                final JSONObject settingsObject = new JSONObject(settings);
                // Only the presence of the keys is checked. A non-numeric value makes getDouble
                // throw a JSONException, which leaves tryExecute.
                if (!hasRequiredParams(settingsObject)) {
                    Log.w(TAG, "openMap failed (latitude or longitude missing)");
                    // The failure callback receives a single argument, the error message.
                    ExternalBridge.this.invokeCallback(failureCallback, "Latitude or longitude not specified");
                } else {
                    final double latitude = settingsObject.getDouble(KEY_LATITUDE);
                    final double longitude = settingsObject.getDouble(KEY_LONGITUDE);
                    // The null fallback means a missing label yields null rather than an empty
                    // string.
                    final String label = settingsObject.optString(KEY_LABEL, null);
                    final int zoomLevel = calculateZoomLevel(settingsObject);
                    launchMapActivity(latitude, longitude, zoomLevel, label);
                }
            }

            private int calculateZoomLevel(final JSONObject settingsObject) {
                // Maps the page's 0–100 scale onto 1–21. A missing key or a value of 0 or below
                // gives 0, so no zoom is sent, and 100 or more gives 21. Otherwise the scaled
                // value is rounded up, so 50 becomes ceil(10.5) = 11 and 1 becomes 1.
                final int providedZoomLevel = settingsObject.optInt(KEY_ZOOM_LEVEL, 0);
                return providedZoomLevel > 0 ? (providedZoomLevel >= 100 ? MAX_ZOOM_LEVEL : (int) Math.ceil(providedZoomLevel / 100.0 * MAX_ZOOM_LEVEL)) : 0;
            }

            private void launchMapActivity(final double latitude, final double longitude, final int zoomLevel, final String label) {
                final String mapUrl = buildMapIntentUrl(latitude, longitude, zoomLevel, label);
                Log.d(TAG, "Launching map intent [url]: [" + mapUrl + "]");
                // The activity is started from the controller's context with a view intent on the
                // https URL.
                controller.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mapUrl)));
            }

            private String buildMapIntentUrl(final double latitude, final double longitude, final int zoomLevel, final String label) {
                String mapUrl = "https://maps.google.com/maps?";
                // If a label is specified, include it in the query-section of the URL
                if (!StringUtils.isEmpty(label)) {
                    // query the label at the specified location
                    mapUrl += "&q=" + Uri.encode(label) + "@" + latitude + "," + longitude;
                } else {
                    // center the map on the specified location
                    mapUrl += "&ll=" + latitude + "," + longitude;
                }
                // Zero means no zoom was given, so the z parameter is left out.
                if (zoomLevel != 0) {
                    mapUrl += "&z=" + zoomLevel;
                }
                return mapUrl;
            }

            private boolean hasRequiredParams(JSONObject settingsObject) {
                // Only the keys are checked here, not their values.
                return settingsObject.has(KEY_LATITUDE) && settingsObject.has(KEY_LONGITUDE);
            }
        });
    }
}
