/*
 * Builds an explicit intent for the home screen, choosing the tablet or phone activity by
 * UIUtils.isTablet on the given activity. The intent carries no flags or extras; callers add any
 * they need.
 */
package com.melvovel.appeardev.utils;

import android.app.Activity;
import android.content.Intent;

import com.melvovel.aiq.utils.UIUtils;
import com.melvovel.appeardev.ui.home.phone.PhoneHomeActivity;
import com.melvovel.appeardev.ui.home.tablet.TabletHomeActivity;

public class IntentUtils {

	public static Intent getHomeActivityIntent(Activity activityContext) {
		final Intent intent = new Intent();
		if (UIUtils.isTablet(activityContext)) {
			intent.setClass(activityContext, TabletHomeActivity.class);
		} else {
			intent.setClass(activityContext, PhoneHomeActivity.class);
		}
		return intent;
	}

}
