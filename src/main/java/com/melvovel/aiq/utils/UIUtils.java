/*
 * Chooses between the phone and tablet home activities by screen size.
 * configureDeviceSpecificActivities decides the form factor with isTablet and passes both class
 * names to setActivityEnabled. That method checks that the manifest declares each activity, then
 * writes its enabled state through the PackageManager.
 */
package com.melvovel.aiq.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Device form factor helpers.
 */
public final class UIUtils {

    private static final String TAG = UIUtils.class.getSimpleName();

    private static final int TABLET_MIN_SMALLEST_WIDTH_DP = 600;

    /**
     * The home screens that exist for one form factor only (see appeardev IntentUtils). They are
     * named, not referenced, because this library package does not depend on the app packages.
     */
    private static final String PHONE_HOME_ACTIVITY = "com.melvovel.appeardev.ui.home.phone.PhoneHomeActivity";
    private static final String TABLET_HOME_ACTIVITY = "com.melvovel.appeardev.ui.home.tablet.TabletHomeActivity";

    private UIUtils() {
    }

    /**
     * True when the smallest screen width is at least 600dp.
     */
    public static boolean isTablet(Context context) {
        // smallestScreenWidthDp ignores orientation, so a 600 x 960 dp screen is a tablet
        // whichever way it is held, while 599 dp is a phone.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_MIN_SMALLEST_WIDTH_DP;
    }

    /**
     * Enables the home activity of this device's form factor and disables the other one, so only
     * the matching one can be started or shown by the launcher. Activities that the manifest does
     * not declare are left alone.
     */
    public static void configureDeviceSpecificActivities(Context context) {
        boolean tablet = isTablet(context);
        Log.d(TAG, "Configuring device specific activities [isTablet]: [" + tablet + "]");
        setActivityEnabled(context, PHONE_HOME_ACTIVITY, !tablet);
        setActivityEnabled(context, TABLET_HOME_ACTIVITY, tablet);
    }

    @SuppressWarnings("deprecation")
    private static void setActivityEnabled(Context context, String className, boolean enabled) {
        PackageManager packageManager = context.getPackageManager();
        ComponentName component = new ComponentName(context.getPackageName(), className);
        try {
            // GET_DISABLED_COMPONENTS finds an activity even after an earlier call disabled it.
            packageManager.getActivityInfo(component, PackageManager.GET_DISABLED_COMPONENTS);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "Activity not declared, leaving it alone [class]: [" + className + "]");
            return;
        }
        int newState = enabled
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        // A component that was never set has COMPONENT_ENABLED_STATE_DEFAULT, which differs from
        // both targets, so the first run always writes an explicit state; later runs on the same
        // form factor write nothing.
        if (packageManager.getComponentEnabledSetting(component) != newState) {
            // DONT_KILL_APP keeps the running process alive while the component setting changes.
            packageManager.setComponentEnabledSetting(component, newState, PackageManager.DONT_KILL_APP);
            Log.i(TAG, "Activity " + (enabled ? "enabled" : "disabled") + " [class]: [" + className + "]");
        }
    }
}
