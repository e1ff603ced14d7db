package com.dmatics.kompis;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for tests and the start example: Robolectric has created the Application
 * from the manifest (services are hosted by HostedContextImpl); this launches the manifest's
 * launcher activity and follows the screens it starts, as Android would, until one stays.
 */
public final class AppHost {

    private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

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
        while (intent != null && intent.getComponent() != null
                && app.getPackageName().equals(intent.getComponent().getPackageName())) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            started.add(controller);
            activity = controller.get();
            ShadowLooper.idleMainLooper();
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent == null) {
                intent = shadowOf(app).getNextStartedActivity();
            }
        }
        return activity;
    }

    /**
     * Ends the app as the end of its process would, so the next test starts a new one: the
     * activities started here are destroyed, and the app's static state (singletons, caches) is
     * set back to what a new process holds.
     */
    public static void end() throws Exception {
        Collections.reverse(started);
        for (ActivityController<? extends Activity> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished or destroyed by the app itself
            }
        }
        started.clear();
        Path classes = Paths.get("target/classes");
        try (Stream<Path> files = Files.walk(classes.resolve("com/melvovel"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = classes.relativize(file).toString();
                if (name.endsWith(".class")) {
                    reset(Class.forName(name.substring(0, name.length() - 6).replace(File.separatorChar, '.'),
                            false, AppHost.class.getClassLoader()));
                }
            }
        }
    }

    private static void reset(Class<?> type) throws Exception {
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || field.isSynthetic()
                    || field.getType() == String.class || Number.class.isAssignableFrom(field.getType())) {
                // log tags and id counters hold nothing of a session
                continue;
            }
            field.setAccessible(true);
            Object fresh = null;
            if (field.getType() == type && field.get(null) != null && hasPlainConstructor(type)) {
                // a singleton made without arguments: a new process makes a new one
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                fresh = constructor.newInstance();
            } else if (field.getType().isPrimitive()) {
                fresh = field.getType() == boolean.class ? Boolean.FALSE : field.getType() == long.class ? 0L : 0;
            }
            field.set(null, fresh);
        }
    }

    private static boolean hasPlainConstructor(Class<?> type) {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (constructor.getParameterCount() == 0) {
                return true;
            }
        }
        return false;
    }
}
