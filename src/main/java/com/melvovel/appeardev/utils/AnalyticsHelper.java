/*
 * Sends screen-view hits to Google Analytics through the default tracker held by the application.
 * The constructor casts the activity's Application to MainAppBase, so it throws ClassCastException
 * under any other application class.
 */
package com.melvovel.appeardev.utils;

import android.app.Activity;
import android.util.Log;

import com.melvovel.appeardev.MainAppBase;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsHelper {

	private static final String TAG = AnalyticsHelper.class.getSimpleName();
	private Tracker tracker;

	public AnalyticsHelper(Activity activity) {
		MainAppBase application = (MainAppBase) activity.getApplication();
		tracker = application.getDefaultTracker();
	}

	public void sendScreenName(String screenName) {
		Log.d(TAG, "Sending screen name (" + screenName + ") to Google Analytics");

		// The tracker keeps the screen name, so it is attached to the hit sent next and to later
		// hits until it is set again.
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
