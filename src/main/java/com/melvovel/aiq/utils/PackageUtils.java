/*
 * Reads this app's version name from the package manager, with an empty string as the fallback.
 */
package com.melvovel.aiq.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Information about the installed application package.
 */
public final class PackageUtils {

    private static final String TAG = PackageUtils.class.getSimpleName();

    private PackageUtils() {
    }

    /**
     * The versionName of this application's package, or "" when it can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            // Flags 0 ask for no extra data; the version name is part of the basic PackageInfo.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A package without a version name gives a null versionName, which returns "" just
            // like a failed lookup.
            if (info != null && info.versionName != null) {
                return info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Could not read the package version [package]: [" + context.getPackageName() + "]", e);
        }
        return "";
    }
}
