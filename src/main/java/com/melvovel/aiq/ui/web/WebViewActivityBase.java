package com.melvovel.aiq.ui.web;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.melvovel.aiq.ui.navbar.NavigationBar;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

/**
 * Provides helper functions for WebViewActivities.
 */
public abstract class WebViewActivityBase extends AppCompatActivity implements NavigationBar.OnNavigationBarButtonsListener, CordovaInterface {

	private static final String TAG = WebViewActivityBase.class.getSimpleName();
	/**
	 * A cached pool that creates threads on demand. It is handed to Cordova plugins through
	 * getThreadPool for the life of the activity.
	 */
	private final ExecutorService threadPool = Executors.newCachedThreadPool();
	/**
	 * Holds the keepRunning value saved in startActivityForResult before that method cleared it.
	 */
	protected boolean activityResultKeepRunning;
	/**
	 * The plugin that receives results in onActivityResult. Each set or start call replaces it,
	 * and a null value drops results.
	 */
	protected CordovaPlugin activityResultCallback = null;
	protected boolean keepRunning = true;

	/**
	 * Returns the default icon
	 */
	public abstract Drawable getDefaultIcon();

	protected abstract int getContentView();

	public abstract void endActivity();

	/*
	 * (non-Javadoc)
	 * @see android.support.v7.app.AppCompatActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The subclass supplies the layout, so its views exist once onCreate has returned.
		setContentView(this.getContentView());
	}

	/* (non-Javadoc)
	 * @see org.apache.cordova.CordovaInterface#setActivityResultCallback(org.apache.cordova.CordovaPlugin)
	 */
	@Override
	public void setActivityResultCallback(final CordovaPlugin plugin) {
		this.activityResultCallback = plugin;
	}

	/* (non-Javadoc)
	 * @see org.apache.cordova.CordovaInterface#startActivityForResult(org.apache.cordova.CordovaPlugin, android.content.Intent, int)
	 */
	/**
	 * Launch an activity for which you would like a result when it finished. When this activity exits, your
	 * onActivityResult() method is called.
	 *
	 * @param command     The command object
	 * @param intent      The intent to start
	 * @param requestCode The request code that is passed to callback to identify the activity
	 */
	@Override
	public void startActivityForResult(final CordovaPlugin command, final Intent intent, final int requestCode) {
		Log.i(TAG, "startActivityForResult");
		// Stored before the activity starts so its result reaches this plugin. A null command
		// clears the callback and leaves keepRunning unchanged.
		this.activityResultCallback = command;
		this.activityResultKeepRunning = this.keepRunning;

		// If multitasking turned on, then disable it for activities that return results
		if (command != null) {
			this.keepRunning = false;
		}

		// Start activity
		super.startActivityForResult(intent, requestCode);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	/**
	 * Called when an activity you launched exits, giving you the requestCode you started it with,
	 * the resultCode it returned, and any additional data from it.
	 *
	 * @param requestCode The request code originally supplied to startActivityForResult(),
	 *                    allowing you to identify who this result came from.
	 * @param resultCode  The integer result code returned by the child activity through its setResult().
	 * @param intent      An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// Framework handling runs first. The callback is not cleared afterwards, so later results
		// also go to the same plugin.
		super.onActivityResult(requestCode, resultCode, intent);
		Log.i(TAG, "onActivityResult");
		final CordovaPlugin callback = this.activityResultCallback;
		if (callback != null) {
			callback.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.cordova.CordovaInterface#getActivity()
	 */
	@Override
	public Activity getActivity() {
		return this;
	}

	/* (non-Javadoc)
	 * @see org.apache.cordova.CordovaInterface#onMessage(java.lang.String, java.lang.Object)
	 */
	/**
	 * Logs the message and ends the activity when the "exit" message is received.
	 */
	@Override
	public Object onMessage(final String id, final Object data) {
		// Scroll messages are not logged. Every other id is.
		if (!id.equals("onScrollChanged")) {
			Log.d(TAG, "onMessage: " + id + " - " + data);
		}
		// Only "exit" acts here, ending the activity through the subclass. The return value is
		// always null.
		if (id.equals("exit")) {
			this.endActivity();
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see org.apache.cordova.CordovaInterface#getThreadPool()
	 */
	@Override
	public ExecutorService getThreadPool() {
		return this.threadPool;
	}
}
