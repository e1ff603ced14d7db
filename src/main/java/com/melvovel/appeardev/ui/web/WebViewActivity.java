/*
 * Hosts one WebViewFragment in a container and routes activity-level events to it. Back presses,
 * activity results not made by a fragment, and teardown before the view goes away all reach the
 * fragment. Each route finds the fragment through getCurrentWebViewFragment, which returns it only
 * once its view exists. Without one, the route falls back to the activity's own behaviour or to a
 * log line. Cordova permission requests are given fresh request codes through a CallbackMap and
 * mapped back when the result arrives, so each plugin sees its own code.
 */
package com.melvovel.appeardev.ui.web;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Pair;

import com.melvovel.aiq.ui.web.WebViewActivityBase;
import com.melvovel.aiq.ui.web.WebViewFragment;
import com.dmatics.kompis.R;

import org.apache.cordova.CallbackMap;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

/**
 * Shows an AIQ web app: hosts the {@link WebViewFragment} from {@link #getWebViewFragment()} in the
 * webview_container view of the content view, and hands back presses, activity results and Cordova
 * permission requests to it and its plugins.
 */
public class WebViewActivity extends WebViewActivityBase {

    private static final String TAG = WebViewActivity.class.getSimpleName();

    /**
     * Maps the request codes of permission requests to the plugins that made them, so that each
     * result reaches its plugin with the plugin's own request code.
     */
    private final CallbackMap permissionResultCallbacks = new CallbackMap();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The base sets the content view, so the container exists below.
        super.onCreate(savedInstanceState);

        // After a recreation the fragment manager restores the fragment, which then resumes the
        // app from its saved state.
        if (savedInstanceState == null) {
            // The fragment is added without a tag; later lookups find it by the container id.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.webview_container, getWebViewFragment())
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        // Must run before super.onDestroy(): that destroys the fragment's view, and the controller
        // only tears Cordova down then if it was asked to here.
        final WebViewFragment fragment = getCurrentWebViewFragment();
        if (fragment != null) {
            fragment.cleanUpAfterCordova();
        }
        super.onDestroy();
    }

    /**
     * Returns the resource id of the content view. It must hold a view with the id webview_container.
     */
    @Override
    protected int getContentView() {
        return R.layout.activity_webview;
    }

    /**
     * Creates the fragment that shows the web app. It is started with this activity's intent.
     */
    protected WebViewFragment getWebViewFragment() {
        final WebViewFragment fragment = new WebViewFragment();
        // The fragment starts from the same intent, and so the same extras, that started this
        // activity.
        fragment.setIntent(getIntent());
        return fragment;
    }

    /**
     * Goes back in the web app's history; at its start page the activity ends.
     */
    @Override
    public void onBackPressed() {
        final WebViewFragment fragment = getCurrentWebViewFragment();
        if (fragment != null) {
            // The fragment decides how far back to go. super.onBackPressed, which by default ends
            // the activity, runs only when no fragment view exists.
            fragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The base hands the result to the Cordova plugin waiting for one. Results of requests made
     * through the activity (the controller's startActivityForResult, used by the bridges) also go to
     * the fragment, which passes them to its controller and so to the bridges. Results of requests
     * made by a fragment carry the fragment's index in the upper 16 bits and have already been
     * delivered to it by the framework.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Shifting out the low 16 bits leaves the fragment index. For example, 0x10005 >> 16 is 1,
        // so that result is skipped here, while a plain code 5 >> 16 is 0 and goes on to the
        // fragment.
        if ((requestCode >> 16) == 0) {
            final WebViewFragment fragment = getCurrentWebViewFragment();
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, intent);
            } else {
                Log.w(TAG, "No web view to hand the activity result to [requestCode, resultCode]: [" + requestCode
                        + ", " + resultCode + "]");
            }
        }
    }

    @Override
    public void endActivity() {
        // Finishing runs the normal lifecycle, including the Cordova clean-up in onDestroy.
        finish();
    }

    /**
     * Returns the application's icon.
     */
    @Override
    public Drawable getDefaultIcon() {
        return getApplicationInfo().loadIcon(getPackageManager());
    }

    /**
     * The fragment builds the options menu from the navigation bar, so the menu is rebuilt. The
     * buttons may change on a JavaScript thread, hence the hop to the UI thread.
     */
    @Override
    public void navigationBarButtonsUpdated() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Invalidating makes the framework build the options menu again, which is where
                // the changed buttons appear.
                supportInvalidateOptionsMenu();
            }
        });
    }

    @Override
    public void requestPermission(final CordovaPlugin plugin, final int requestCode, final String permission) {
        // A single permission goes through the array form, so both requests share the request-code
        // mapping.
        requestPermissions(plugin, requestCode, new String[]{permission});
    }

    @Override
    public void requestPermissions(final CordovaPlugin plugin, final int requestCode, final String[] permissions) {
        // The plugin and its own code are stored, and the system only ever sees the mapped code.
        // Two plugins that both ask with code 0 therefore still get separate results.
        final int mappedRequestCode = permissionResultCallbacks.registerCallback(plugin, requestCode);
        ActivityCompat.requestPermissions(this, permissions, mappedRequestCode);
    }

    @Override
    public boolean hasPermission(final String permission) {
        // Only PERMISSION_GRANTED counts; a denied permission gives false.
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Hands the result of a permission request to the plugin that asked for it.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
            @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The mapping is removed as it is read, so each result is delivered once. A code that was
        // never registered here gives null and is ignored.
        final Pair<CordovaPlugin, Integer> callback = permissionResultCallbacks.getAndRemoveCallback(requestCode);
        if (callback != null) {
            try {
                // callback.second is the plugin's original request code, not the mapped one the
                // system used.
                callback.first.onRequestPermissionResult(callback.second, permissions, grantResults);
            } catch (JSONException e) {
                // A plugin's JSONException is logged rather than rethrown, so a failing plugin
                // does not end the activity.
                Log.e(TAG, "Plugin failed to handle the permission result [plugin]: [" + callback.first.getServiceName() + "]", e);
            }
        }
    }

    /**
     * The fragment in the container, or null when there is none or its view (and so its controller)
     * does not exist yet.
     */
    private WebViewFragment getCurrentWebViewFragment() {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.webview_container);
        // instanceof is false for null, so an empty container also returns null.
        if (fragment instanceof WebViewFragment && fragment.getView() != null) {
            return (WebViewFragment) fragment;
        }
        return null;
    }
}
