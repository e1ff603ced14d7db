/*
 * Test helper that stands in for the launcher and the activity manager. It resolves an intent,
 * starts that activity through a Robolectric controller, and idles the main looper. It then
 * repeats with whatever activity of this app the previous one started. Controllers are remembered
 * per activity in a shared map, so tests can later recreate an activity or save its state through
 * controller.
 */
package com.dmatics.kompis;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for tests and the start example: Robolectric has created the Application
 * from the manifest (services are hosted by HostedContextImpl); this launches the manifest's
 * launcher activity and follows the screens it starts, as Android would, until one stays.
 */
public final class AppHost {

    /**
     * Nothing here ever clears this map, so entries from earlier launches in the same run stay in
     * it.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    private AppHost() {
    }

    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Starts the activity the intent names, then each one of this app that it starts in turn
     * (another app's, such as the permission prompt, is left to the test); answers the last.
     */
    public static Activity follow(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = null;
        // An intent without a component, such as a launcher intent, is resolved to a concrete one
        // so the loop below can read its package.
        if (intent != null && intent.getComponent() == null && intent.resolveActivity(app.getPackageManager()) != null) {
            intent.setComponent(intent.resolveActivity(app.getPackageManager()));
        }
        while (intent != null && intent.getComponent() != null
                && app.getPackageName().equals(intent.getComponent().getPackageName())) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives the activity through create, start, resume and visible, as a launch
            // would.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            activity = controller.get();
            controllers.put(activity, controller);
            // Idling runs the posted work, so any activity started from it is recorded before the
            // next one is read.
            ShadowLooper.idleMainLooper();
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent == null) {
                // Starts made through the application context are recorded on the application
                // rather than on the activity, so both are checked.
                intent = shadowOf(app).getNextStartedActivity();
            }
        }
        return activity;
    }

    /** The controller of an activity started here, to drive its lifecycle as the system does. */
    public static ActivityController<? extends Activity> controller(Activity activity) {
        return controllers.get(activity);
    }
}
