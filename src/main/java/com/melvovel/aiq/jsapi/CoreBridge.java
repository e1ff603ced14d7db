/*
 * Provides the core JavaScript hooks: fetching async responses by callback id, logging, the
 * application id, the pending command and the pause/resume handshake with PauseResumeController.
 * The savedState field carries the page's state string from finishPause to the next beginResume.
 * saveInstanceState and restoreInstanceState keep that string across a rebuild in a Bundle under
 * the key "savedState".
 */
package com.melvovel.aiq.jsapi;

import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.melvovel.aiq.ui.web.PauseResumeController;
import com.melvovel.aiq.ui.web.WebViewController;
import com.melvovel.aiq.utils.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CoreBridge extends Bridge {

    private static final Logger LOGGER = LoggerFactory.getLogger(CoreBridge.class);

    public static final String JS_NAMESPACE = "Core";

    private static final String SAVED_STATE = "savedState";

    private static final String TAG = CoreBridge.class.getSimpleName();

    private final PauseResumeController pauseResumeController;

    /**
     * Stays null until finishPause or restoreInstanceState sets it.
     */
    private String savedState = null;

    public CoreBridge(WebViewController webViewController, PauseResumeController pauseResumeController) {
        super(webViewController);
        this.pauseResumeController = pauseResumeController;
    }

    /**
     * Only used internally to get result from async tasks.
     * 
     * @param callbackId
     * @return the stored response for the callback
     */
    @JavascriptInterface
    public String fetchData(String callbackId) {
        // Synchronous, so JavaScript gets the response string directly; the lookup is delegated to
        // the controller's removeResponse.
        return controller.removeResponse(callbackId);
    }

    /**
     * Logs a message coming from JavaScript.
     * 
     * @param tag
     * @param message
     */
    @JavascriptInterface
    public void log(String tag, String message) {
        LOGGER.debug("Log from JS [tag, message]: [{}, {}]", tag, message);
    }

    @JavascriptInterface
    public String getApplicationId() {
        Log.d(TAG, "getApplicationId called.");
        // Requesting the id doubles as the signal that the page has set up the API.
        pauseResumeController.setHasInitializedApi(true);
        return WebViewController.getCurrentApplicationId();
    }

    @JavascriptInterface
    public void beginResume() {
        Log.d(TAG, "beginResume called.");
        // Passes the state saved by the last finishPause or restored from a Bundle, or null if
        // neither has happened.
        pauseResumeController.beginResume(savedState);
    }

    @JavascriptInterface
    public void finishResume() {
        Log.d(TAG, "finishResume called.");
        pauseResumeController.finishResume();
    }

    @JavascriptInterface
    public void finishPause(String savedState) {
        Log.d(TAG, "finishPause called.");
        this.savedState = savedState;
        // The text itself is kept here for beginResume, while the controller only learns whether
        // it is non-empty. For example, null or "" gives false.
        pauseResumeController.finishPause(!StringUtils.isEmpty(savedState));
    }

    @JavascriptInterface
    public String getPendingCommand() {
        return controller.getPendingCommand();
    }

    @Override
    public Bundle saveInstanceState() {
        Bundle bundle;
        if (!StringUtils.isEmpty(savedState)) {
            bundle = new Bundle();
            bundle.putString(SAVED_STATE, savedState);
        } else {
            // With no saved state, the superclass decides the Bundle.
            bundle = super.saveInstanceState();
        }
        return bundle;
    }

    @Override
    public void restoreInstanceState(Bundle bundle) {
        // getString returns null when the key is absent, which clears any earlier savedState.
        savedState = bundle.getString(SAVED_STATE);
    }
}
