/*
 * Exposes device details to web content and forwards connection status changes to page callbacks.
 * The constructor subscribes a listener to the ConnectionMonitor, and cleanup unsubscribes it,
 * which is what ends those notifications. On each change the listener looks up the callbacks
 * registered for ConnectionStatusChanged in the shared DataSyncCallbackRepository and invokes each
 * with "true" or "false".
 */
package com.melvovel.aiq.jsapi;

import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.melvovel.aiq.synchronization.notifications.SyncEventType;
import com.melvovel.aiq.ui.web.WebViewController;
import com.melvovel.aiq.utils.ConnectionMonitor;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge between native- and Javascript-code.
 */
public final class DeviceBridge extends Bridge {

    public static final String JS_NAMESPACE = "Device";
    /**
     * Kept as a field so that cleanup removes the same instance the constructor added.
     */
    private final ConnectionStatusChangedListener connectionStatusChangedListener = new ConnectionStatusChangedListener();
    private final DataSyncCallbackRepository callbackRepository;
    private final ConnectionMonitor connectionMonitor;

    private static final String TAG = DeviceBridge.class.getSimpleName();

    /**
     * Create a bridge to provide access to device information in web content.
     *
     * @param controller        the associated web view controller
     * @param connectionMonitor the monitor reporting connection status changes
     * @param callbackRepository the repository where the page registers its connection callbacks
     */
    public DeviceBridge(WebViewController controller, ConnectionMonitor connectionMonitor,
            DataSyncCallbackRepository callbackRepository) {
        super(controller);
        this.connectionMonitor = connectionMonitor;
        this.callbackRepository = callbackRepository;
        this.connectionMonitor.addListener(connectionStatusChangedListener);
    }

    @Override
    public void cleanup() {
        // The listener is removed first, before the base class runs its own cleanup.
        this.connectionMonitor.removeListener(connectionStatusChangedListener);
        super.cleanup();
    }

    /**
     * Retrieves network information from the device.
     *
     * @param successCallback the successCallback
     */
    @JavascriptInterface
    public void getNetworkInfo(final String successCallback) {
        Log.d(TAG, "getNetworkInfo called [callback]: [" + successCallback + "]");
        // The current status reaches the page as the string "true" or "false".
        invokeCallback(successCallback, Boolean.toString(this.connectionMonitor.getConnectionStatus()), true, false);
        Log.i(TAG, "getNetworkInfo succeeded");
    }

    /**
     * Retrieves device info from the device.
     *
     * @return a JSON object containing device information.
     */
    @JavascriptInterface
    public String getInfo() {
        // Builds a JSON string with an "os" field and a "version" field, which holds the platform
        // release string.
        final JSONObject info = new JSONObject();
        try {
            info.put("os", "Android");
            info.put("version", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            // cannot happen
        }
        return info.toString();
    }

    private void invokeConnectionStatusChangedCallbacks(boolean connected) {
        // The list is fetched afresh on every event, so callbacks the page registers or removes
        // apply from the next change on. getSyncCallbacks matches by event type alone.
        List<String> callbacks = callbackRepository.getSyncCallbacks(SyncEventType.ConnectionStatusChanged);
        Log.d(TAG, "Invoking connection status changed callbacks [connected, callbacks-size]: [" + connected + ", " + callbacks.size() + "]");
        for (String callbackId : callbacks) {
            invokeCallback(callbackId, Boolean.toString(connected), false, false);
        }
    }

    private class ConnectionStatusChangedListener implements ConnectionMonitor.ConnectionStatusChangedListener {
        @Override
        public void onConnectionStatusChanged(boolean connected) {
            Log.d(TAG, "Processing connection status change event [type]: [" + SyncEventType.ConnectionStatusChanged + "]");
            // Any exception is logged and swallowed so it does not propagate into the monitor that
            // called the listener. Callbacks after the failing one in that loop are skipped for
            // this event.
            try {
                invokeConnectionStatusChangedCallbacks(connected);
            } catch (Exception e) {
                Log.e(TAG, "Error while processing callbacks for sync event [type]: [" + SyncEventType.ConnectionStatusChanged + "]");
            }
        }
    }
}
