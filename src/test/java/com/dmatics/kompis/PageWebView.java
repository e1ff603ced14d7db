/*
 * A Robolectric WebView shadow that records every URL and script passed to loadUrl before handing
 * it on, so Page can find the callbacks the app sends.
 */
package com.dmatics.kompis;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The page's part of the web view, which Robolectric leaves out: it keeps every script it is sent. */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {

    /** Every URL and script loaded, in order. */
    public final List<String> loaded = Collections.synchronizedList(new ArrayList<String>());

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // The URL is recorded before the default handling runs, so it is kept even if that
        // handling throws.
        loaded.add(url);
        super.loadUrl(url);
    }
}
