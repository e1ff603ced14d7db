package com.melvovel.aiq.ui.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.webkit.WebView;

import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.jsapi.Bridge;
import com.melvovel.aiq.jsapi.ClientBridge;
import com.melvovel.aiq.jsapi.ContextBridge;
import com.melvovel.aiq.jsapi.CoreBridge;
import com.melvovel.aiq.jsapi.DataSyncBridge;
import com.melvovel.aiq.jsapi.DeviceBridge;
import com.melvovel.aiq.jsapi.DirectBridge;
import com.melvovel.aiq.jsapi.ExternalBridge;
import com.melvovel.aiq.jsapi.ImagingBridge;
import com.melvovel.aiq.jsapi.LocalStorageBridge;
import com.melvovel.aiq.jsapi.MessagingBridge;
import com.melvovel.aiq.protocol.AiqAccount;
import com.melvovel.aiq.store.ClientMessageStore;
import com.melvovel.aiq.store.ClientMessageStoreImpl;
import com.melvovel.aiq.store.DocumentStore;
import com.melvovel.aiq.store.DocumentStoreImpl;
import com.melvovel.aiq.store.LocalStorage;
import com.melvovel.aiq.store.LocalStorageImpl;
import com.melvovel.aiq.store.ServerMessageStore;
import com.melvovel.aiq.store.ServerMessageStoreImpl;
import com.melvovel.aiq.store.StoreException;
import com.melvovel.aiq.synchronization.SyncEventsConnection;
import com.melvovel.aiq.synchronization.local.JsConsoleMessenger;
import com.melvovel.aiq.ui.keyboard.KeyboardDetector;
import com.melvovel.aiq.ui.navbar.NavigationBar;
import com.melvovel.aiq.utils.ConnectionMonitor;
import com.melvovel.aiq.utils.StringUtils;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * Helper class for WebViewActivity.
 * 
 * WebViewController makes WebViewActivity subclasses a little smarter in terms 
 * of handling unique AIQ web app features and helps to keep the WebViewActivity 
 * family less cluttered.
 * 
 */
public final class WebViewController {

    private static final String TAG = WebViewController.class.getSimpleName();

    public static final String APPLICATION_ID_KEY = "applicationId";
    public static final String URL_KEY = "url";
    public static final String INITIAL_URL_KEY = "startUrl";
    public static final String TITLE_KEY = "title";
    public static final String ICON_KEY = "icon";
    public static final String SOLUTION_KEY = "solution";
    public static final String MOCK_MODE = "mock";

    /**
     * Prefix of the JavaScript interface names of the bridges, e.g. aiqInternalImaging.
     */
    private static final String JS_NAMESPACE_PREFIX = "aiqInternal";

    /**
     * Static, so it reflects the last controller that started, resumed, paused or finished an app,
     * not this instance alone.
     */
    private static boolean isRunning = false;

    /**
     * Bound to the looper of the thread that constructs the controller.
     */
    private final Handler handler = new Handler();

    private final CordovaWebView appView;
    private final NavigationBar navigationBar;

    private final KeyboardDetector keyboardDetector;
    private final ConcurrentLinkedQueue<String> pendingCommands = new ConcurrentLinkedQueue<String>();

    private final WebViewActivityBase activity;
    private final PauseResumeController pauseResumeController;
    private final ArrayList<Bridge> bridges = new ArrayList<Bridge>();
    private PendingActivityResult pendingActivityResult;
    private int nextRequestCode = 100;
    private HashMap<String, String> responses = new HashMap<String, String>();

    private DocumentStore documentStore;
    private LocalStorage localStorage;
    private ClientMessageStore clientMessageStore;
    private ServerMessageStore serverMessageStore;
    private SyncEventsConnection syncEventsConnection;
    private final ConnectionMonitor connectionMonitor;

    /**
     * Static like isRunning, so these values outlive a single controller and are read through the
     * static getters.
     */
    private static String applicationId;
    private static String lastTitle;
    private static String solution;
    private String iconPath;
    private boolean lastMockMode;
    private String lastFinishedUrl;
    private String startUrl;
    private boolean isDestroyed;
    private boolean shouldDestroyCordova;

    public WebViewController(WebViewActivityBase activity, CordovaWebView cordovaWebView, KeyboardDetector keyboardDetector) {
        this.activity = activity;
        connectionMonitor = new ConnectionMonitor(activity);
        navigationBar = new NavigationBar(activity);
        pauseResumeController = new PauseResumeController(this);
        this.appView = cordovaWebView;
        this.keyboardDetector = keyboardDetector;
        // Must run before the bridges below are built, because several of them take these store
        // references. On StoreException the stores stay null and finish() is posted, but
        // construction still continues.
        openStores();

        // Registration order matters: activity results are offered to bridges in this order, and
        // the first bridge that claims one wins.
        CoreBridge coreBridge = new CoreBridge(this, pauseResumeController);
        addBridge(coreBridge, "Core");

        ClientBridge clientBridge = new ClientBridge(this, navigationBar);
        addBridge(clientBridge, "Client");

        DataSyncBridge dataSyncBridge = new DataSyncBridge(this, documentStore);
        addBridge(dataSyncBridge, "DataSync");

        DeviceBridge deviceBridge = new DeviceBridge(this, connectionMonitor, dataSyncBridge.getCallbackRepository());
        addBridge(deviceBridge, "Device");

        ImagingBridge imagingBridge = new ImagingBridge(this, documentStore);
        addBridge(imagingBridge, "Imaging");

        ExternalBridge externalBridge = new ExternalBridge(this);
        addBridge(externalBridge, "External");

        ContextBridge contextBridge = new ContextBridge(this);
        addBridge(contextBridge, "Context");

        MessagingBridge messagingBridge = new MessagingBridge(this, clientMessageStore, serverMessageStore, documentStore);
        addBridge(messagingBridge, "Messaging");

        DirectBridge directBridge = new DirectBridge(this);
        addBridge(directBridge, "Direct");

        LocalStorageBridge storageBridge = new LocalStorageBridge(this, localStorage);
        addBridge(storageBridge, "LocalStorage");

        // Assumes the Cordova view uses the system WebView engine. Any other engine fails this
        // cast.
        SystemWebViewEngine engine = (SystemWebViewEngine) cordovaWebView.getEngine();
        WebView webView = (WebView) engine.getView();
        webView.setWebChromeClient(new AiqWebChromeClient(engine));
        webView.setWebViewClient(new AiqWebViewClient(this, engine));

        // Bound here and unbound in destroy(). Sync events are forwarded to the DataSync bridge
        // and the connection monitor.
        syncEventsConnection = new SyncEventsConnection(activity, dataSyncBridge.getSyncEventListener(), connectionMonitor
                .getSyncEventListener());
        syncEventsConnection.bindService();

        // The messenger is a single shared instance, so it always points at the most recently
        // constructed controller.
        JsConsoleMessenger.getInstance().setWebViewController(this);
    }

    /**
     * Checks whether an AIQ web app is running. No documents are loaded until startApplication() or resumeApplication() has been called. 
     */
    public static boolean isRunning() {
        return isRunning;
    }

    public Context getContext() {
        return activity;
    }

    public Handler getHandler() {
        return handler;
    }

    public static String getCurrentApplicationId() {
        return applicationId;
    }

    public static String getLastTitle() {
        return lastTitle;
    }

    /**
     * Permanently destroys this WebViewController and all resources related to it.
     * 
     * If this method is called, you will have to call {@link #cleanUpCordovaOnDestroy()} if you
     * want to create a new WebViewController.
     */
    public void destroy() {
        // The flag makes repeated calls no-ops. It also makes loadUrl, invokeLoadUrl and
        // handleActivityResult ignore later calls, and makes startApplication and
        // resumeApplication throw.
        if (!isDestroyed) {
            isDestroyed = true;
            connectionMonitor.destroy();
            syncEventsConnection.unbindService();

            if (documentStore != null) {
                documentStore.close();
            }

            if (serverMessageStore != null) {
                serverMessageStore.close();
            }

            for (final Bridge bridge : bridges) {
                bridge.destroy();
            }

            // Only a full teardown, requested through cleanUpCordovaOnDestroy(), destroys the
            // Cordova view. Otherwise only the plugins get onDestroy and the view itself is kept.
            if (shouldDestroyCordova) {
                Log.d(TAG, "You're killing me softly!");
                appView.handleDestroy();
            } else if (appView.getPluginManager() != null) {
                appView.getPluginManager().onDestroy();
            }
        }
    }

    /**
     * Loads the specified URL.
     * 
     * @param url The URL to be loaded.
     * @see CordovaWebView#loadUrl
     */
    public void loadUrl(final String url) {
        if (isDestroyed || StringUtils.isEmpty(url)) {
            return;
        }

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            // Only the first 100 characters are logged, since URLs may be long, e.g. data or
            // javascript URLs.
            Log.d(TAG, "Loading [url]: [" + url.substring(0, Math.min(100, url.length())) + "]");
        }
        appView.loadUrl(url);
    }

    /**
     * Schedules to load the specified URL.
     * 
     * This is effectivly the same as handler.post(new Runnable({@link #loadUrl}))
     * but differs when a VirtualKeyboard is open. In such a case the loading is 
     * deferred until the keyboard is closed.
     * 
     * @param url The URL to be loaded.
     * @see #loadUrl
     */
    public void invokeLoadUrl(final String url) {
        if (isDestroyed) {
            return;
        }

        // Deferred URLs are queued in arrival order and drained through getPendingCommand().
        if (keyboardDetector.isKeyboardVisible()) {
            // Defer loadUrl() until the keyboard is closed.
            pendingCommands.offer(url);
        } else {
            handler.post(new Runnable() {
                public void run() {
                    loadUrl(url);
                }
            });
        }
    }

    /**
     * Starts a new AIQ web app. Clears all existing state and loads the document referred to by the intent.
     */
    public void startApplication(Intent intent) {
        if (isDestroyed) {
            throw new UnsupportedOperationException("Can't start an application after WebView has been destroyed.");
        }

        applicationId = intent.getStringExtra(APPLICATION_ID_KEY);
        lastTitle = intent.getStringExtra(TITLE_KEY);
        solution = intent.getStringExtra(SOLUTION_KEY);
        lastMockMode = intent.getBooleanExtra(MOCK_MODE, false);
        trySetApplicationIcon(intent.getStringExtra(ICON_KEY));

        // Throws NullPointerException if the intent carries no data URI.
        String url = intent.getData().toString();

        Log.i(TAG, "Starting application [applicationId, title, url, iconPath]: [" + applicationId + ", " + lastTitle + ", " + url + ", "
                + (iconPath != null ? iconPath : "(null)") + "]");

        setActionBarTitle(lastTitle);
        pauseResumeController.setResuming(false);
        // Cleared before the first load so resources cached by a previously started app are not
        // reused.
        appView.clearCache();

        // Start at the root route of the app
        startUrl = url + "#/";
        loadUrl(startUrl);
        isRunning = true;

        Answers.getInstance().logContentView(
                new ContentViewEvent().putContentName(lastTitle).putContentType("AIQ Web App").putContentId(applicationId));
    }

    /**
     * Resumes a previousely saved AIQ web app. It is recommend to {@link #resumeCordova()} after this.
     */
    public void resumeApplication(Bundle savedInstanceState) {
        if (isDestroyed) {
            throw new UnsupportedOperationException("Can't start an application after WebView has been destroyed.");
        }

        applicationId = savedInstanceState.getString(APPLICATION_ID_KEY);
        trySetApplicationIcon(savedInstanceState.getString(ICON_KEY));
        lastFinishedUrl = savedInstanceState.getString(URL_KEY);
        startUrl = savedInstanceState.getString(INITIAL_URL_KEY);
        lastTitle = savedInstanceState.getString(TITLE_KEY);
        solution = savedInstanceState.getString(SOLUTION_KEY);
        lastMockMode = savedInstanceState.getBoolean(MOCK_MODE);

        Log.i(TAG, "Resuming application [applicationId, title, url, iconPath]: [" + applicationId + ", " + lastTitle + ", " + lastFinishedUrl
                + ", " + (iconPath != null ? iconPath : "(null)") + "]");

        for (Bridge bridge : bridges) {
            String bridgeName = bridge.getClass().getSimpleName();
            // Bridge state is keyed by the bridge's simple class name, matching the key used in
            // pauseApplication(). Two bridges of the same class would share one key.
            Bundle bridgeState = savedInstanceState.getBundle(bridgeName);
            if (bridgeState != null) {
                Log.d(TAG, "Restoring bridge state [bridge, size]: [" + bridgeName + ", " + bridgeState.size() + "]");
                bridge.restoreInstanceState(bridgeState);
            }
        }

        setActionBarTitle(lastTitle);
        // Tells the pause/resume logic that this load restores a saved app rather than starting
        // fresh.
        pauseResumeController.setResuming(true);
        loadUrl(lastFinishedUrl);
        isRunning = true;
    }

    /**
     * Resumes Cordova, i.e. the Cordova WebView will be acticated and JavaScript will run again.
     */
    public void resumeCordova() {
        Log.d(TAG, "Sending resume event to CordovaWebView");
        appView.handleResume(true);
    }

    /**
     * Pauses Cordova, typically in an {@link Activity#onPause() } scenario. After this call the Cordova WebView will be deactivated and all JavaScript execution will stop.
     */
    public void pauseCordova() {
        Log.d(TAG, "Sending pause event to CordovaWebView");
        appView.handlePause(true);
    }
 
    /**
     * Pauses an AIQ web app, typically in an {@link Activity#onPause() } scenario. This method will also pause Cordova. The app state is written to the bundle so it can be resumed later. 
     */
    public void pauseApplication(Bundle outState) {
        Log.i(TAG, "Pausing application [applicationId, url, iconPath]: [" + applicationId + ", " + lastFinishedUrl + ", "
                + (iconPath != null ? iconPath : "(null)") + "]");

        Log.d(TAG, "Sending pause event to CordovaWebView");
        // Same call as pauseCordova(), so callers do not also need to pause Cordova.
        appView.handlePause(true);

        outState.putString(APPLICATION_ID_KEY, applicationId);
        outState.putString(ICON_KEY, iconPath);
        outState.putString(URL_KEY, lastFinishedUrl);
        outState.putString(INITIAL_URL_KEY, startUrl);
        outState.putString(TITLE_KEY, lastTitle);
        outState.putString(SOLUTION_KEY, solution);
        outState.putBoolean(MOCK_MODE, lastMockMode);

        // The base fields above are always written. Bridge state is only saved when beginPause()
        // allows it.
        if (pauseResumeController.beginPause()) {
            for (Bridge bridge : bridges) {
                Bundle bridgeState = bridge.saveInstanceState();
                if (bridgeState != null) {
                    String bridgeName = bridge.getClass().getSimpleName();
                    Log.d(TAG, "Saving bridge state [bridge, size]: [" + bridgeName + ", " + bridgeState.size() + "]");
                    outState.putBundle(bridgeName, bridgeState);
                }
            }
        } else {
            Log.i(TAG, "Application does not support pause/resume, not saving state.");
        }

        isRunning = false;
    }

    /**
     * Cleans up the WebViewController and asks the current activity to finish.
     */
    public void finish() {
        Log.d(TAG, "finish");
        for (final Bridge bridge : bridges) {
            bridge.cleanup();
        }
        isRunning = false;
        // Posted so the activity ends after the current call has returned, not in the middle of
        // it.
        getHandler().post(new Runnable() {
            public void run() {
                activity.endActivity();
            }
        });
    }

    /**
     * Goes back in the AIQ web app page history, or {@link #finish}():es the activity if the start page is reached.
     */
    public void goBack() {
        // Never steps back past the start page. Reaching it, or having no history, ends the
        // activity instead.
        if (appView.canGoBack() && !isOnStartPage()) {
            appView.backHistory();
        } else {
            finish();
        }
    }

    /**
     * Starts a new activity and ensures that its result will arrive at the WebViewController.
     * To handle the result, the bridge has to implement handleActivityResult().
     */
    public int startActivityForResult(final Intent intent) {
        // Request codes start at 100 and increase by one for each call on this controller. The
        // returned code is how a bridge recognises its own result.
        final int requestCode = nextRequestCode++;
        activity.startActivityForResult(intent, requestCode);
        return requestCode;
    }

    /**
     * Handles activity results and schedules them to be dispatched to the relevant bridge.
     * The result is saved and dispatched only if {@link PauseResumeController#hasFinishedStartup()} returns true.
     * 
     * This method should be called from {@link Activity#onActivityResult()}. 
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (isDestroyed) {
            return;
        }

        Log.d(TAG, "Received activity result [requestCode, resultCode]: [" + requestCode + ", " + resultCode + "]");
        // Only one result is held. A newer result replaces an earlier one that has not been
        // dispatched yet. Until startup has finished, it waits for a later call to
        // invokePendingActivityResult().
        pendingActivityResult = new PendingActivityResult(requestCode, resultCode, data);

        if (pauseResumeController.hasFinishedStartup()) {
            invokePendingActivityResult();
        }
    }

    /**
     * Dispatches a previousely scheduled activity result to all bridges until a bridge signals that it has handled the result.
     * 
     * @see #handleActivityResult routine for saving the result.
     */
    public synchronized void invokePendingActivityResult() {
        if (pendingActivityResult != null) {
            final PendingActivityResult res = pendingActivityResult;
            // Cleared before dispatch, so a bridge that triggers another dispatch from inside
            // handleActivityResult cannot receive the same result twice. Bridges are tried in
            // registration order, and the first one returning true stops the loop.
            pendingActivityResult = null;

            Log.d(TAG, "Invoking activity result [requestCode, resultCode]: [" + res.requestCode + ", " + res.resultCode + "]");
            for (Bridge bridge : bridges) {
                if (bridge.handleActivityResult(res.requestCode, res.resultCode, res.data)) {
                    Log.d(TAG, "Activity result captured by [bridge]: [" + bridge.getClass().getSimpleName() + "]");
                    return;
                }
            }

            Log.w(TAG, "Received an activity result, but it was not handled by any bridge [requestCode, resultCode]: [" + res.requestCode
                    + ", " + res.resultCode + "]");
        }
    }

    /**
     * Returns the next URL deferred while the VirtualKeyboard was visible, or null if there is none.
     */
    public String getPendingCommand() {
        return pendingCommands.poll();
    }

    public File getTemporaryFolder() {
        return getContext().getCacheDir();
    }

    public NavigationBar getNavigationBar() {
        return navigationBar;
    }

    public String getApplicationBaseURL() {
        File file = new File(Uri.parse(startUrl).getPath());
        if (file.isFile()) {
            file = file.getParentFile();
        }
        return "file://" + file;
    }

    /**
     * Returns the directory of the currently logged in user's current AIQ app.
     * To find the base URL to an AIQ web app, use getApplicationBaseURL().
     */
    public File getApplicationBaseDirectory() {
        AiqAccount account = AiqAccountManager.getInstance().getAccount();
        String path = getSolutionForApplication() + File.separator + getCurrentApplicationId();
        // The directory is scoped per account through its hash code, then solution/applicationId
        // below that, e.g. "s1/app1".
        return new File(activity.getExternalFilesDir(account.getHashCode()), path);
    }

    public static String getSolutionForApplication() {
        return solution;
    }

    /**
     * Registers a response for the given callback ID. Later, this response can be fetched with removeResponse(). 
     * @param id The callback id.
     * @param jsonEncoded A JSON encoded response object.
     */
    public void setResponse(final String id, final String jsonEncoded) {
        responses.put(id, jsonEncoded);
    }

    /**
     * Checks whether a response for the given callback ID is available.
     */
    public boolean hasResponse(final String id) {
        return responses.containsKey(id);
    }

    /**
     * Fetches and removes a response from the queue. 
     * @param id The callback id.
     * @return response, JSON-encoded
     */
    public String removeResponse(final String id) {
        // Returns null when no response was registered for the id.
        return responses.remove(id);
    }

    @SuppressLint("AddJavascriptInterface")
    public <T extends Bridge> void addBridge(final T bridge, String bridgeName) {
        WebView webView = (WebView) appView.getEngine().getView();
        // The JavaScript name is the prefix plus bridgeName, e.g. "Imaging" becomes
        // "aiqInternalImaging".
        webView.addJavascriptInterface(bridge, JS_NAMESPACE_PREFIX + bridgeName);
        bridges.add(bridge);
    }

    public void trySetApplicationTitle(final String title) {
        // Posted to the main looper because this may be called off the UI thread, e.g. from a
        // JavaScript interface call. lastTitle is updated at once, before the posted UI update
        // runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setActionBarTitle(title);
            }
        });
        lastTitle = title;
    }

    protected void setLastFinishedUrl(String lastFinishedUrl) {
        this.lastFinishedUrl = lastFinishedUrl;
    }

    protected void trySetApplicationIcon(String iconPath) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // iconPath is only recorded when an ActionBar exists, so pauseApplication() saves null
            // otherwise.
            this.iconPath = iconPath;
            if (iconPath == null) {
                // A transparent logo clears any icon left over from a previous app.
                actionBar.setLogo(new ColorDrawable(Color.TRANSPARENT));
            } else {
                actionBar.setLogo(Drawable.createFromPath(iconPath));
            }
        } else {
            Log.w(TAG, "Cannot set app icon, no ActionBar present");
        }
    }

    /**
     * This method must be called from the Activity [[onDestroy]] method before creating the next WebViewController, so that Cordova is properly terminated. 
     */
    protected void cleanUpCordovaOnDestroy() {
        // Only has an effect if set before destroy() runs.
        shouldDestroyCordova = true;
    }

    private boolean isOnStartPage() {
        // Throws if startUrl was never set by startApplication() or resumeApplication().
        return startUrl.equals(lastFinishedUrl);
    }

    private void openStores() {
        try {
            AiqAccount account = AiqAccountManager.getInstance().getAccount();
            documentStore = DocumentStoreImpl.forAccount(activity, account);
            localStorage = LocalStorageImpl.forAccount(activity, account);
            clientMessageStore = ClientMessageStoreImpl.forAccount(activity, account);
            serverMessageStore = ServerMessageStoreImpl.forAccount(activity, account);
        } catch (StoreException e) {
            Log.e(TAG, "Exception when opening document store", e);
            finish();
        }
    }

    private void setActionBarTitle(String title) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            // lastTitle only changes here when an ActionBar exists.
            lastTitle = title;
        } else {
            Log.i(TAG, "Couldn't set app title - there's no ActionBar!");
        }
    }

    private static class PendingActivityResult {
        private final int requestCode;
        private final int resultCode;
        private final Intent data;

        public PendingActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

}
