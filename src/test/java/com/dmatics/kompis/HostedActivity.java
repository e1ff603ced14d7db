/*
 * Makes Robolectric's navigateUpTo behave like the device: the parent intent is started again with
 * CLEAR_TOP and this activity finishes.
 */
package com.dmatics.kompis;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's navigate-up, which Robolectric leaves out: the parent screen is brought back (started
 * with CLEAR_TOP, as Android does within the task) and this one ends.
 */
@Implements(Activity.class)
public class HostedActivity extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    protected boolean navigateUpTo(Intent upIntent) {
        // Flags are added to a copy, so the caller's upIntent is left as it was.
        activity.startActivity(new Intent(upIntent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        activity.finish();
        // Always reports success, since the parent start is never refused here.
        return true;
    }
}
