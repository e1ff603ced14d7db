/*
 * Exposes container UI and session calls to page JavaScript. These cover app info, closing, the
 * title, the logged-in user, the backend session document and navigation-bar buttons. getInfo
 * returns its JSON string directly. Every other call wraps its work in a BridgeRunnable handed to
 * beginAsync, which either sets a response and returns true or sets a failure message with an
 * AiqError code and returns false. Button calls check their input here and resolve relative image
 * paths against the application base directory. They then delegate storage, limits and lookup to
 * the shared NavigationBar. Callback arguments are strings passed to the runnable unchanged.
 */
package com.melvovel.aiq.jsapi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.util.SparseArrayCompat;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.protocol.AiqAccount;
import com.melvovel.aiq.protocol.Document;
import com.melvovel.aiq.protocol.SyncStatus;
import com.melvovel.aiq.store.DocumentStoreManager;
import com.melvovel.aiq.ui.navbar.NavigationBar;
import com.melvovel.aiq.ui.navbar.NavigationBarButton;
import com.melvovel.aiq.ui.web.WebViewController;
import com.melvovel.aiq.utils.StringUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Clients JavaScript API. This API is used to modify the container's UI, for instance, add buttons and set the title of the app.
 */
public final class ClientBridge extends Bridge {

    public static final String JS_NAMESPACE = "Client";

    /**
     * Sent by addButton when the bar returns null for a new button, and by updateButton when the
     * bar returns null for an update.
     */
    public static final String TOO_MANY_VISIBLE_BUTTONS = "Too many visible buttons";

    /**
     * Reported for an id that Integer.parseInt rejects or that the bar does not hold.
     */
    public static final String BUTTON_NOT_FOUND = "Button not found";

    /**
     * Reported when the resolved image file does not exist on disk.
     */
    public static final String IMAGE_NOT_FOUND = "Resource not found";

    private static final String TAG = ClientBridge.class.getSimpleName();

    /**
     * Shared bar that holds the buttons; each button call here delegates to it after validation.
     */
    private final NavigationBar navigationBar;

    /**
     * Taken once from the controller at construction; getSession uses it to reach the shared
     * document store.
     */
    private final Context context;

    public ClientBridge(WebViewController controller, NavigationBar navigationBar) {
        super(controller);
        this.navigationBar = navigationBar;
        context = controller.getContext();
    }

    /**
     * Returns a JSON object string such as {"version":<versionName>}. A failed package lookup or
     * put is swallowed and "{}" comes back. A null versionName passed to put removes the key in
     * org.json, which also gives "{}".
     */
    @JavascriptInterface
    public String getInfo() {
        JSONObject info = new JSONObject();
        String versionName = null;
        try {
            versionName = controller.getContext().getPackageManager().getPackageInfo(controller.getContext().getPackageName(), 0).versionName;
            info.put("version", versionName);
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            // ignore
        }
        return info.toString();
    }

    /**
     * Gives JavaScript no response or callback; it only asks the controller to finish.
     */
    @JavascriptInterface
    public void closeApp() {
        Log.d(TAG, "close called.");
        controller.finish();
    }

    /**
     * Returns nothing, so the page gets no confirmation that the title changed.
     */
    @JavascriptInterface
    public void setAppTitle(final String title) {
        controller.trySetApplicationTitle(title);
    }

    /**
     * The page's error callback takes the failure slot, so it is told when no user is logged in.
     */
    @JavascriptInterface
    public void getCurrentUser(final String successCallback, final String errorCallback) {
        Log.d(TAG, "getCurrentUser [success, error]: [" + successCallback + ", " + errorCallback + "]");
        beginAsync(new BridgeRunnable("getCurrentUser", successCallback, errorCallback, null) {
            @Override
            protected boolean tryExecute() throws Exception {
                boolean success = false;
                // The account is read when the runnable executes, not when JavaScript made the
                // call.
                AiqAccount account = AiqAccountManager.getInstance().getAccount();
                if (account != null) {
                    setResponse(account.asJSON().toString());
                    success = true;
                } else {
                    setFailureResponse("No user is logged in", AiqError.ContainerError);
                }
                return success;
            }
        });
    }

    @JavascriptInterface
    public void getSession(final String successCallback, final String failureCallback) {
        Log.d(TAG, "getSession [success, failure]: [" + successCallback + ", " + failureCallback + "]");
        beginAsync(new BridgeRunnable("getSession", successCallback, failureCallback, null) {
            @Override
            protected boolean tryExecute() throws Exception {
                // Fetches the non-deleted documents of type "_backendcontext" in "_global", the
                // solution named in the warning below.
                List<Document> documents = DocumentStoreManager.getInstance()
                        .getSharedDocumentStore(context)
                        .getAllDocumentsByTypeWithStatus("_backendcontext", SyncStatus.NOT_DELETED, "_global");
                // More than one match is only logged; the code falls through and uses the first
                // document.
                if(documents.size() > 1) {
                    Log.w(TAG, "found more than one _backendcontext document in solution _global");
                } else if (documents.isEmpty()) {
                    setFailureResponse("Session not found", AiqError.IdNotFoundError);
                    // This return is required, because get(0) on the empty list would throw.
                    return false;
                }
                Document backendContextDoc = documents.get(0);
                JSONObject jsonObj = backendContextDoc.getDocumentContent();

                JSONObject retObj = new JSONObject();
                JSONObject data = new JSONObject();

                // Reshapes the stored document for JS. Top-level keys starting with "_" are
                // dropped, the user key is moved to "_user", and everything else goes into
                // "_data". Example: {"_id":1, "com.melvovel.aiq.user":{...}, "x":2} becomes
                // {"_user":{...}, "_data":{"x":2}}.
                Iterator<?> keys = jsonObj.keys();
                while (keys.hasNext()) {
                    // keys() yields an untyped Iterator, so each key is cast to String.
                    String key = (String)keys.next();
                    if (key.startsWith("_")) {
                        // top-level keys starting with underscore should be ignored
                    } else if (key.equals("com.melvovel.aiq.user")) {
                        retObj.put("_user", jsonObj.get(key));
                    } else {
                        data.put(key, jsonObj.get(key));
                    }
                }
                // "_data" is always present, even as {}, while "_user" appears only when the
                // document holds the user key.
                retObj.put("_data", data);
                setResponse(retObj.toString());
                return true;
            }
        });
    }

    @JavascriptInterface
    public void addButton(final String properties, final String successCallback, final String failureCallback, final String errorCallback,
            final String onClickCallback) {
        Log.d(TAG, "addButton called [properties, success, failure, error, onClick]: [" + properties + ", " + successCallback + ", " + failureCallback
                + ", " + errorCallback + ", " + onClickCallback + "]");
        // Checks run in this order: image present, image file exists, onClick callback given, bar
        // accepts the button. The first check that fails sets the failure and the result stays
        // false. A malformed properties string makes the JSONObject constructor throw out of
        // tryExecute.
        beginAsync(new BridgeRunnable("addButton", successCallback, failureCallback, errorCallback) {
            @Override
            protected boolean tryExecute() throws Exception {
                boolean success = false;
                final JSONObject buttonProperties = new JSONObject(properties);

                // An image is required when adding a button, unlike in updateButton where it is
                // optional.
                if (!imageIsPathPresent(buttonProperties)) {
                    setFailureResponse("Image not specified", AiqError.InvalidArgumentError);
                } else if (!imageIsPathValid(buttonProperties)) {
                    setFailureResponse(IMAGE_NOT_FOUND, AiqError.ResourceNotFoundError);
                } else {
                    // getFixedImagePath already stores absoluteImagePath for a relative path, and
                    // this put also covers absolute paths. Example: image "icons/a.png" with base
                    // directory /base becomes /base/icons/a.png, while "/x/a.png" stays as it is.
                    buttonProperties.put("absoluteImagePath", getFixedImagePath(buttonProperties));
                    // The button is built after absoluteImagePath is set, so it receives the
                    // resolved path.
                    NavigationBarButton navigationBarButton = new NavigationBarButton(buttonProperties);

                    // This check comes after the image checks, so a call missing both an image and
                    // onClick reports the image failure.
                    if (StringUtils.isEmpty(onClickCallback)) {
                        setFailureResponse("Action not specified", AiqError.InvalidArgumentError);
                    } else {
                        navigationBarButton.setOnClick(onClickCallback);
                        // A null return from the bar is reported as too many visible buttons.
                        NavigationBarButton button = navigationBar.addButton(navigationBarButton);
                        if (button == null) {
                            setFailureResponse(TOO_MANY_VISIBLE_BUTTONS, AiqError.InvalidArgumentError);
                        } else {
                            setResponse(button.getButtonAsJson().toString());
                            success = true;
                        }
                    }
                }
                return success;
            }
        });
    }

    @JavascriptInterface
    public void updateButton(final String id, final String properties, final String successCallback, final String failureCallback,
            final String errorCallback) {
        Log.d(TAG, "updateButton called [id, properties, success, failure, error]: [" + id + ", " + properties + ", " + successCallback + ", "
                + failureCallback + ", " + errorCallback + "]");
        // The image is optional here, but if given it must exist and is resolved as in addButton.
        // The image is validated before the id is parsed, so a bad id combined with a missing
        // image file reports the image failure.
        beginAsync(new BridgeRunnable("updateButton", successCallback, failureCallback, errorCallback) {
            @Override
            protected boolean tryExecute() throws Exception {
                boolean success = false;
                try {
                    final JSONObject buttonProperties = new JSONObject(properties);
                    if (imageIsPathPresent(buttonProperties)) {
                        if (!imageIsPathValid(buttonProperties)) {
                            setFailureResponse(IMAGE_NOT_FOUND, AiqError.ResourceNotFoundError);
                            return success;
                        } else {
                            String absoluteImagePath = getFixedImagePath(buttonProperties);
                            buttonProperties.put("absoluteImagePath", absoluteImagePath);
                        }
                    }
                    // parseInt throws NumberFormatException for ids such as "abc", "1.5" or null,
                    // and the catch below turns that into button not found.
                    NavigationBarButton updatedButton = navigationBar.updateButton(Integer.parseInt(id), buttonProperties);
                    if (updatedButton != null) {
                        setResponse(updatedButton.getButtonAsJson().toString());
                        success = true;
                    } else {
                        // Any null from the bar's update is reported with the
                        // too-many-visible-buttons message.
                        setFailureResponse(TOO_MANY_VISIBLE_BUTTONS, AiqError.InvalidArgumentError);
                    }
                } catch (NumberFormatException e) {
                    setFailureResponse(BUTTON_NOT_FOUND, AiqError.IdNotFoundError);
                }
                return success;
            }
        });
    }

    @JavascriptInterface
    public void deleteButton(final String id, final String successCallback, final String failureCallback, final String errorCallback) {
        Log.d(TAG, "deleteButton called [id, success, failure, error]: [" + id + ", " + successCallback + ", " + failureCallback + ", " + errorCallback + "]");
        beginAsync(new BridgeRunnable("deleteButton", successCallback, failureCallback, errorCallback) {
            @Override
            protected boolean tryExecute() throws Exception {
                boolean success = false;
                try {
                    // The empty response is set before the delete. An unknown id is reported as
                    // not found.
                    setResponse("");
                    // The result is the bar's own delete result; it stays false if parseInt
                    // throws.
                    success = navigationBar.deleteButton(Integer.parseInt(id));
                    if (!success) {
                        setFailureResponse(BUTTON_NOT_FOUND, AiqError.IdNotFoundError);
                    }
                } catch (NumberFormatException e) {
                    setFailureResponse(BUTTON_NOT_FOUND, AiqError.IdNotFoundError);
                }
                return success;
            }
        });
    }

    @JavascriptInterface
    public void getButton(final String id, final String successCallback, final String failureCallback, final String errorCallback) {
        Log.d(TAG, "getButton called [id, success, failure, error]: [" + id + ", " + successCallback + ", " + failureCallback + ", " + errorCallback + "]");
        beginAsync(new BridgeRunnable("getButton", successCallback, failureCallback, errorCallback) {
            @Override
            protected boolean tryExecute() throws Exception {
                boolean success = false;
                try {
                    // Both a non-numeric id and an id the bar lacks end in the same not-found
                    // failure.
                    NavigationBarButton button = navigationBar.getButton(Integer.parseInt(id));
                    if (button == null) {
                        setFailureResponse(BUTTON_NOT_FOUND, AiqError.IdNotFoundError);
                    } else {
                        setResponse(button.getButtonAsJson().toString());
                        success = true;
                    }
                } catch (NumberFormatException e) {
                    setFailureResponse(BUTTON_NOT_FOUND, AiqError.IdNotFoundError);
                }
                return success;
            }
        });
    }

    @JavascriptInterface
    public void getButtons(final String successCallback, final String failureCallback, final String errorCallback) {
        Log.d(TAG, "getButtons called [success, failure, error]: [" + successCallback + ", " + failureCallback + ", " + errorCallback + "]");
        beginAsync(new BridgeRunnable("getButtons", successCallback, failureCallback, errorCallback) {
            @Override
            protected boolean tryExecute() throws Exception {
                // SparseArrayCompat iterates in ascending key order, so buttons are listed in that
                // order. An empty bar yields "[]".
                SparseArrayCompat<NavigationBarButton> buttons = navigationBar.getButtons();
                JSONArray response = new JSONArray();
                for (int i = 0; i < buttons.size(); i++) {
                    NavigationBarButton button = buttons.valueAt(i);
                    response.put(button.getButtonAsJson());
                }
                setResponse(response.toString());
                return true;
            }
        });
    }

    @JavascriptInterface
    public void clean(final String successCallback, final String failureCallback, final String errorCallback) {
        Log.d(TAG, "clean called [success, failure, error]: [" + successCallback + ", " + failureCallback + ", " + errorCallback + "]");
        beginAsync(new BridgeRunnable("clean", successCallback, failureCallback, errorCallback) {
            @Override
            protected boolean tryExecute() throws Exception {
                // Always reports success with an empty response once clean returns.
                navigationBar.clean();
                setResponse("");
                return true;
            }
        });
    }

    private boolean imageIsPathPresent(JSONObject properties) throws JSONException {
        // True only when "image" exists and is non-empty. Callers rely on this before
        // getFixedImagePath, whose charAt(0) would throw on an empty string.
        return properties.has("image") && !StringUtils.isEmpty(properties.getString("image"));
    }

    /**
     * @param properties
     * @return true if the image path exists
     * @throws JSONException
     */
    private boolean imageIsPathValid(JSONObject properties) throws JSONException {
        boolean imagePathValid = false;
        // getString is called without a has check, so a missing "image" key throws JSONException;
        // both callers test presence first.
        if (!StringUtils.isEmpty(properties.getString("image"))) {
            // Resolving the path also writes absoluteImagePath into properties when the image path
            // is relative.
            String pathToIcon = getFixedImagePath(properties);
            File pathToIconFile = new File(pathToIcon);
            if (!pathToIconFile.exists()) {
                Log.w(TAG, "Could not find button icon [pathToIcon]: [" + pathToIcon + "]");
            } else {
                imagePathValid = true;
            }
        }
        return imagePathValid;
    }

    /**
     * Prepend the application base directory to a relative path of an image button.
     * 
     * @param properties
     * @return the image value from the properties object
     * @throws JSONException
     */
    private String getFixedImagePath(JSONObject properties) throws JSONException {
        String pathToIcon = properties.getString("image");
        // A path starting with the platform separator counts as absolute and is returned
        // unchanged; any other path is joined to the base directory.
        if (pathToIcon.charAt(0) != File.separatorChar) {
            pathToIcon = controller.getApplicationBaseDirectory().getAbsolutePath() + File.separator + pathToIcon;
            properties.put("absoluteImagePath", pathToIcon);
        }
        return pathToIcon;
    }
}
