/*
 * Hosts this app's services the way the device does. Services are created lazily by service() and
 * cached by class name; bindService and startService resolve the intent to one of them and then
 * post the onBind or onStartCommand call to the main looper. Because of that posting, callers see
 * the connection or the command only after the main looper runs.
 */
package com.dmatics.kompis;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's service handling, which Robolectric leaves out: a bound or started service of this
 * app is created once (onCreate), bindService answers with its onBind binder and startService runs
 * its onStartCommand, each on the main looper as Android does. Started intents are still recorded
 * for Robolectric's getNextStartedService.
 */
@Implements(className = "android.app.ContextImpl")
public class HostedContextImpl extends ShadowContextImpl {

    /**
     * Running services keyed by class name; shared by all contexts and guarded by service()'s
     * lock.
     */
    private static final Map<String, Service> services = new HashMap<>();
    /**
     * The application the cached services belong to; a new application means a new test.
     */
    private static Application hosted;

    @Implementation
    @Override
    protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        // An intent that resolves to no service of this app is refused with false, and the
        // connection is never called.
        final ComponentName name = resolve(intent);
        if (name == null) {
            return false;
        }
        // Connects later on the main looper, so bindService returns true before onServiceConnected
        // runs.
        post(new Runnable() {
            @Override
            public void run() {
                connection.onServiceConnected(name, service(name).onBind(intent));
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
    }

    @Implementation
    @Override
    protected ComponentName startService(final Intent intent) {
        // Recording first keeps getNextStartedService working even when the intent resolves to
        // nothing.
        super.startService(intent);
        final ComponentName name = resolve(intent);
        if (name != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Passes flags 0 and start id 1 on every call.
                    service(name).onStartCommand(intent, 0, 1);
                }
            });
        }
        // Null when the intent names no service of this app; in that case nothing is posted.
        return name;
    }

    /** The running instance of a service, created on first use. */
    public static synchronized Service service(ComponentName name) {
        Application app = RuntimeEnvironment.getApplication();
        // When the application has changed, the services of the previous test are dropped, so each
        // test starts with none.
        if (hosted != app) {
            hosted = app;
            services.clear();
        }
        Service service = services.get(name.getClassName());
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class)).get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name.getClassName(), service);
            // onCreate is called once, on the instance built here, right after it is cached.
            service.onCreate();
        }
        return service;
    }

    private static ComponentName resolve(Intent intent) {
        // An explicit component is returned as it is, without checking its package.
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        // Implicit intents are accepted only when they resolve to a service in this app's own
        // package.
        return info == null || !app.getPackageName().equals(info.serviceInfo.packageName) ? null
                : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
