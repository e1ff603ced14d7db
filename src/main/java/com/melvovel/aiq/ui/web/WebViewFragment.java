/*
 * Hosts a Cordova web view inside a fragment and forwards the fragment's lifecycle, back presses,
 * activity results and options menu to a WebViewController. onCreateView reads the Cordova config,
 * builds and configures the web view, and creates the controller, and every later callback relies
 * on that controller existing. The options menu is rebuilt from the controller's navigation bar
 * buttons. A tapped item is reported back to the page by loading a javascript: URL that fires the
 * button's callback. The action bar title comes from WebViewController's last title.
 */
package com.melvovel.aiq.ui.web;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.melvovel.aiq.R;
import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.protocol.AiqAccount;
import com.melvovel.aiq.ui.keyboard.KeyboardSensitiveLayout;
import com.melvovel.aiq.ui.navbar.NavigationBarButton;
import com.melvovel.aiq.utils.StringUtils;

import java.util.ArrayList;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;

public class WebViewFragment extends Fragment {
    private static final String TAG = WebViewFragment.class.getSimpleName();
    /**
     * Created in onCreateView and null before that, which onCreateOptionsMenu checks for.
     */
    protected WebViewController controller;
    /**
     * Plugin list read from the Cordova config in loadCordovaPrefs and passed to the web view's
     * init.
     */
    protected ArrayList<PluginEntry> pluginEntries;
    private CordovaPreferences cordovaPreferences;
    /**
     * Set through setIntent before the view is created, and passed to startApplication only when
     * there is no saved state.
     */
    private Intent intent;
    /**
     * True from onCreateView until the first onResume, so that resume does not call resumeCordova
     * right after the controller was started in onViewCreated.
     */
    private boolean isCreated;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.webapp_screen, container, false);
        // Must run first, because both makeCordovaWebView and initializeWebView read
        // cordovaPreferences.
        loadCordovaPrefs();
        CordovaWebView appView = makeCordovaWebView();
        KeyboardSensitiveLayout keyboardLayout = (KeyboardSensitiveLayout) rootView.findViewById(R.id.webview_root);
        // Id, layout params and settings are applied before the view is attached to the
        // keyboard-sensitive layout.
        initializeWebView(appView);
        keyboardLayout.addView(appView.getView());
        appView.getView().requestFocusFromTouch();
        // The host activity must be a WebViewActivityBase or this cast throws.
        controller = new WebViewController((WebViewActivityBase) getActivity(), appView, keyboardLayout);
        isCreated = true;
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated called");
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        // A saved bundle means the fragment is being recreated, so the application is resumed from
        // it instead of being started fresh with the intent.
        if (savedInstanceState != null) {
            controller.resumeApplication(savedInstanceState);
        } else {
            controller.startApplication(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is refreshed only when the account manager has an account.
        if (AiqAccountManager.getInstance().hasAccount()) {
            updateTitle();
        }

        // The first resume after onCreateView only clears the flag; later resumes undo the
        // pauseCordova done in onPause.
        if (isCreated) {
            isCreated = false;
        } else {
            controller.resumeCordova();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        controller.pauseCordova();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        controller.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        controller.destroy();

    }

    public void onBackPressed() {
        controller.goBack();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Hands outState to the controller; the same bundle comes back as savedInstanceState in
        // onViewCreated, where it is passed to resumeApplication.
        controller.pauseApplication(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items are rebuilt from scratch on every call, so old ones are dropped first.
        menu.clear();

        // Before onCreateView there is no controller, so no buttons are added.
        if (controller == null) {
            super.onCreateOptionsMenu(menu, inflater);
        } else {
            SparseArrayCompat<NavigationBarButton> buttonArray = controller.getNavigationBar().getButtons();
            int numberOfButtons = buttonArray.size();
            for (int index = 0; index < numberOfButtons; index++) {
                Object object = buttonArray.valueAt(index);
                if (object instanceof NavigationBarButton) {
                    NavigationBarButton button = (NavigationBarButton) object;

                    String label = button.getLabel().trim();

                    // Before Honeycomb the items get no text, only icons.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        label = "";
                    } else {
                        int charsInLabel = label.length();
                        // Labels over ten characters keep five characters from each end joined by
                        // an ellipsis, e.g. the 14-character "ABCDEFGHIJKLMN" becomes
                        // "ABCDE…JKLMN"; trimming each half removes spaces at the cut.
                        if (charsInLabel > 10) {
                            label = label.substring(0, 5).trim() + "\u2026" + label.substring(charsInLabel - 5, charsInLabel).trim();
                        }
                    }

                    // The order value counts down, so three buttons at indexes 0, 1 and 2 get
                    // orders 3, 2 and 1 and appear in reverse order.
                    MenuItem item = menu.add(Menu.NONE, button.getId(), numberOfButtons - index, label);
                    MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
                    item.setVisible(button.isVisible());
                    item.setEnabled(button.isActive());
                    // A null result leaves the item without an icon.
                    item.setIcon(getIconFromPath(button));
                }
            }
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu item id is the button id set in onCreateOptionsMenu, so this finds the matching
        // button.
        NavigationBarButton button = controller.getNavigationBar().getButton(item.getItemId());
        if (button == null) return super.onOptionsItemSelected(item);

        String callbackId = button.getOnClick();
        // An empty or "0" callback id means there is no handler, so the item falls through to
        // default handling.
        if (!StringUtils.isEmpty(callbackId) && !"0".equals(callbackId)) {
            // The item id is sent as URL-safe Base64 of its decimal text, e.g. id 7 becomes "7"
            // and then "Nw==", which keeps quotes out of the script literal.
            String encodedArgs = Base64.encodeToString(String.valueOf(item.getItemId()).getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
            String url = "javascript:aiq._internal.fireCallback('" + callbackId + "', '" + encodedArgs + "', false, false);";
            controller.invokeLoadUrl(url);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sets the intent the web application is started with.
     *
     * @param intent Original intent
     */
    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public void updateTitle() {
        // The cast requires an AppCompatActivity host; with no action bar the title is skipped.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(WebViewController.getLastTitle());
        }

    }

    /**
     * Clean up references to webview.
     */
    public void cleanUpAfterCordova() {
        controller.cleanUpCordovaOnDestroy();
    }

    /**
     * Loads the button image from its file path, assumes it decodes to a BitmapDrawable, and
     * scales it to a fixed pixel square by density: 18 at low, 24 at medium, 36 at high, 48 at
     * xhigh, 72 at xxhigh, and 90 for any other density. Inactive buttons are tinted gray.
     */
    protected Drawable getIconFromPath(NavigationBarButton button) {
        Drawable drawable = Drawable.createFromPath(button.getAbsoluteImagePath());
        if (drawable == null) {
            // a missing or undecodable image leaves the button without an icon
            return null;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Drawable newIcon;
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                newIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 18, 18, true));
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                newIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 24, 24, true));
                break;
            case DisplayMetrics.DENSITY_HIGH:
                newIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 36, 36, true));
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                newIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 48, 48, true));
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                newIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 72, 72, true));
                break;
            default:
                newIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, 90, 90, true));
        }

        if (!button.isActive()) {
            // mutate gives this drawable its own state, so the gray filter does not spread to
            // other drawables sharing that state.
            newIcon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        }

        return newIcon;
    }

    @SuppressLint("NewApi")
    protected void initializeWebView(CordovaWebView appView) {
        // generateViewId needs API 17, hence the NewApi suppression; older versions get a fixed
        // id.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            appView.getView().setId(View.generateViewId());
        } else {
            appView.getView().setId(100);
        }

        appView.getView().setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Set before init so the web view starts with it; with no account the value is empty.
        cordovaPreferences.set("AiqUserHash", getAiqUserHash());

        // init runs only once per web view.
        if (!appView.isInitialized()) {
            appView.init((WebViewActivityBase) getActivity(), pluginEntries, cordovaPreferences);
        }

        // Assumes the engine's view is a system WebView.
        WebView view = (WebView) appView.getEngine().getView();
        WebSettings webSettings = view.getSettings();

        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationDatabasePath(getActivity().getFilesDir().getPath());

        switch (Build.VERSION.SDK_INT) {
            case Build.VERSION_CODES.JELLY_BEAN:
            case Build.VERSION_CODES.JELLY_BEAN_MR1:
            case Build.VERSION_CODES.JELLY_BEAN_MR2:
                webSettings.setAllowUniversalAccessFromFileURLs(false);
                webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
                break;
            default:
                webSettings.setAllowUniversalAccessFromFileURLs(false);
                webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
                // Remote debugging is turned on only for debuggable builds; the JELLY_BEAN cases
                // skip this call, which needs API 19.
                WebView.setWebContentsDebuggingEnabled(
                        (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
                break;
        }
    }

    /**
     * Parses the app's Cordova config.xml into the preferences and plugin list used to build and
     * init the web view.
     */
    private void loadCordovaPrefs() {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(getActivity());

        cordovaPreferences = parser.getPreferences();

        pluginEntries = parser.getPluginEntries();
    }

    private CordovaWebView makeCordovaWebView() {
        return new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(getActivity(), cordovaPreferences));
    }

    private String getAiqUserHash() {
        AiqAccount aiqAccount = AiqAccountManager.getInstance().getAccount();
        // Empty when the account manager has no account.
        return aiqAccount != null ? aiqAccount.getHashCode() : "";
    }
}
