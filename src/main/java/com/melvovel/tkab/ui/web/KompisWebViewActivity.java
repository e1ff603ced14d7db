/*
 * Hosts the web view screen: the activity supplies its layout and a KompisWebViewFragment that
 * carries the launch intent, and it shows an offline bar whose controller lives only between
 * onResume and onPause. Each resume builds a new controller, which binds the sync events service
 * and reads the bar's current visibility; each pause destroys it and drops the reference.
 */
package com.melvovel.tkab.ui.web;

import android.os.Bundle;

import com.melvovel.aiq.ui.web.WebViewFragment;
import com.melvovel.appeardev.ui.web.WebViewActivity;
import com.melvovel.tkab.ui.widgets.OfflineDisclaimerBar;
import com.melvovel.tkab.ui.widgets.OfflineDisclaimerBarController;
import com.dmatics.kompis.R;

public class KompisWebViewActivity extends WebViewActivity {

    private static final String TAG = KompisWebViewActivity.class.getSimpleName();

    private OfflineDisclaimerBar offlineDisclaimerBar;
    private OfflineDisclaimerBarController offlineDisclaimerController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs the content view to be set by this point, or findViewById returns null.
        this.offlineDisclaimerBar = (OfflineDisclaimerBar) findViewById(R.id.offline_disclaimer);
    }

    /**
     * Returns the resource id of the content view.
     */
    @Override
    protected int getContentView() {
        return R.layout.activity_webview;
    }

    @Override
    protected WebViewFragment getWebViewFragment() {
        final KompisWebViewFragment fragment = new KompisWebViewFragment();
        fragment.setIntent(getIntent());
        return fragment;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.offlineDisclaimerController = new OfflineDisclaimerBarController(this, this.offlineDisclaimerBar);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.offlineDisclaimerController.destroy();
        this.offlineDisclaimerController = null;
    }
}
