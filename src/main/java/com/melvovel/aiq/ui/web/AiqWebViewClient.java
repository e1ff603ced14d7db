/*
 * When a page finishes loading, logs at most the first 100 characters of its URL and records the
 * full URL in the shared WebViewController.
 */
package com.melvovel.aiq.ui.web;

import android.util.Log;
import android.webkit.WebView;

import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class AiqWebViewClient extends SystemWebViewClient {
	private static final String TAG = AiqWebViewClient.class.getSimpleName();
	private WebViewController controller;

	protected AiqWebViewClient(final WebViewController aiqWebViewController, final SystemWebViewEngine parentEngine) {
		super(parentEngine);
		controller = aiqWebViewController;
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {
		super.onPageFinished(view, url);
		Log.d(TAG, "Finished loading [url]: [" + url.substring(0, Math.min(100, url.length())) + "]");
		controller.setLastFinishedUrl(url);
	}
}
