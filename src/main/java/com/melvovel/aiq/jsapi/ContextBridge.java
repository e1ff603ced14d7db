/*
 * Gives page JavaScript access to context values. Local values are read and written through the
 * ApplicationContext instance for the controller's context. Global values are looked up by
 * provider name in a CompositeContextDocument built once over the shared document store. Each call
 * checks its key or name first, runs inside a BridgeRunnable passed to beginAsync, and reports
 * either a JSON response or a failure message with an AiqError code.
 */
package com.melvovel.aiq.jsapi;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.melvovel.aiq.context.ApplicationContext;
import com.melvovel.aiq.context.CompositeContextDocument;
import com.melvovel.aiq.store.DocumentStoreManager;
import com.melvovel.aiq.ui.web.WebViewController;
import com.melvovel.aiq.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

public final class ContextBridge extends Bridge {

    public static final String CONTEXT_NOT_FOUND = "Context not found";

    public static final String APPLICATION_KEY_NOT_SPECIFIED = "Application key not specified";

    public static final String JS_NAMESPACE = "Context";

    private static final String TAG = ContextBridge.class.getSimpleName();

    /**
     * Built in the constructor and reused by every getGlobal call.
     */
    private final CompositeContextDocument contextDocument;

    public ContextBridge(WebViewController controller) {
        super(controller);
        contextDocument = new CompositeContextDocument(DocumentStoreManager.getInstance().getSharedDocumentStore(controller.getContext()));
    }

    @JavascriptInterface
    public void getLocal(final String key, final String successCallback, final String failureCallback, final String errorCallback) {
        Log.d(TAG, "getLocal called [key, success, failure, error]: [" + key + ", " + successCallback + ", " + failureCallback + ", " + errorCallback + "]");
        beginAsync(new BridgeRunnable("getLocal", successCallback, failureCallback, errorCallback) {
            @Override
            protected boolean tryExecute() throws Exception {
                boolean success = false;

                // An empty or null key fails before the context is touched.
                if (StringUtils.isEmpty(key)) {
                    setFailureResponse(APPLICATION_KEY_NOT_SPECIFIED, AiqError.InvalidArgumentError);
                } else {
                    ApplicationContext applicationContext = ApplicationContext.getInstance(controller.getContext());
                    Object value;
                    try {
                        value = applicationContext.get(key);
                    } catch (JSONException e) {
                        setFailureResponse(CONTEXT_NOT_FOUND, AiqError.NameNotFoundError);
                        return success;
                    }

                    JSONStringer jsonStringer = new JSONStringer();
                    // Wrapping the value in a one-element array lets JSONStringer encode any
                    // value, including bare strings and numbers, and the substring then strips the
                    // brackets. Example: "abc" becomes ["abc"] and then "abc" with its quotes,
                    // while 42 becomes [42] and then 42.
                    jsonStringer.array().value(value).endArray();
                    String json = jsonStringer.toString();
                    json = json.substring(1, json.length() - 1);
                    setResponse(json);

                    success = true;
                }

                return success;
            }
        });
    }

    @JavascriptInterface
    public void getGlobal(final String providerName, final String successCallback, final String failureCallback, final String errorCallback) {
        Log.d(TAG, "getGlobal called [providerName, success, failure, error]: [" + providerName + ", " + successCallback + ", " + failureCallback + ", "
                + errorCallback + "]");
        beginAsync(new BridgeRunnable("getGlobal", successCallback, failureCallback, errorCallback) {
            @Override
            protected boolean tryExecute() throws Exception {
                boolean success = false;

                if (StringUtils.isEmpty(providerName)) {
                    setFailureResponse("Name not specified", AiqError.InvalidArgumentError);
                } else {
                    JSONObject context = contextDocument.get(providerName);
                    // A null from the composite document means no provider of that name was found.
                    if (context == null) {
                        setFailureResponse(CONTEXT_NOT_FOUND, AiqError.NameNotFoundError);
                    } else {
                        setResponse(context.toString());
                        success = true;
                    }
                }

                return success;
            }
        });
    }

    @JavascriptInterface
    public void setLocal(final String key, final String jsonValue, final String successCallback, final String failureCallback, final String errorCallback) {
        Log.d(TAG, "setLocal called [key, success, failure, error]: [" + key + ", " + successCallback + ", " + failureCallback + ", " + errorCallback + "]");
        beginAsync(new BridgeRunnable("setLocal", successCallback, failureCallback, errorCallback) {
            @Override
            protected boolean tryExecute() throws Exception {
                // The key is checked before the JSON value is parsed, so an empty key fails even
                // when the value is malformed.
                if (StringUtils.isEmpty(key)) {
                    setFailureResponse(APPLICATION_KEY_NOT_SPECIFIED, AiqError.InvalidArgumentError);
                    return false;
                }

                ApplicationContext applicationContext = ApplicationContext.getInstance(controller.getContext());
                // jsonValue must be JSON text, and nextValue reads one value from it. For example
                // {"a":1} gives a JSONObject, 5 gives a number and "x" in quotes gives a String.
                // Malformed text makes nextValue throw JSONException out of tryExecute.
                JSONTokener jsonTokener = new JSONTokener(jsonValue);
                applicationContext.set(key, jsonTokener.nextValue());
                return true;
            }
        });
    }
}
