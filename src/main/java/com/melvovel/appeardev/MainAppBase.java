/*
 * Bootstraps the app process at startup: it turns on crash reporting, initializes the account,
 * sync, messaging, dispatcher, launchable-updater and context singletons, then starts log capture
 * and a launchable update. An account listener repeats that log-capture start and update when the
 * account changes. When the account is removed, the listener stops log capture and relaunches the
 * startup activity in a fresh task. A pending logout flag in private preferences is acted on last,
 * so its account removal reaches that listener. Subclasses supply the startup intent and may add
 * context providers, and an analytics tracker is created on first request.
 */
package com.melvovel.appeardev;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.melvovel.aiq.authentication.AiqAccountChangedListener;
import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.context.ContextServiceConnector;
import com.melvovel.aiq.context.providers.AppsContextProvider;
import com.melvovel.aiq.context.providers.DeviceContextProvider;
import com.melvovel.aiq.diagnostics.LogCatServiceConnector;
import com.melvovel.aiq.messaging.MessageDispatcher;
import com.melvovel.aiq.messaging.MessagingServiceConnector;
import com.melvovel.aiq.synchronization.SyncServiceConnector;
import com.melvovel.aiq.utils.LaunchableJsUpdater;
import com.melvovel.aiq.utils.UIUtils;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.util.Collections;
import java.util.List;

public abstract class MainAppBase extends Application {
    private static final String TAG = MainAppBase.class.getSimpleName();
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();

        // The core kit is built with disabled(false), so crash reporting is on in every build, and
        // it is registered before the rest of initialization runs.
        final Crashlytics crashlyticsKit = new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder()
                        .disabled(false)
                        .build())
                .build();

        Fabric.with(this, crashlyticsKit);

        UIUtils.configureDeviceSpecificActivities(this);

        AiqAccountManager.getInstance().initialize(this);
        SyncServiceConnector.getInstance().initialize(this);
        MessagingServiceConnector.getInstance().initialize(this);
        MessageDispatcher.getInstance().initialize(this);
        LaunchableJsUpdater.getInstance().initialize(getApplicationContext());
        // The context service is configured builder-style between beginInitialize and
        // endInitialize. Subclass providers from getCustomContextProviders are added after the two
        // built-in ones.
        ContextServiceConnector.getInstance().beginInitialize(this).
                addProvider(AppsContextProvider.class).
                addProvider(DeviceContextProvider.class).
                addProviders(getCustomContextProviders()).
                endInitialize();

        // These run once for whatever account exists at startup, and onAccountChanged repeats them
        // for a new account.
        LaunchableJsUpdater.getInstance().updateAll();
        LogCatServiceConnector.getInstance().start(getApplicationContext());

        // Restart the startup activity if the account gets removed.
        AiqAccountManager.getInstance().addAccountChangedListener(new AiqAccountChangedListener() {
            @Override
            public void onAccountChanged() {
                LogCatServiceConnector.getInstance().start(getApplicationContext());
                LaunchableJsUpdater.getInstance().updateAll();
            }

            @Override
            public void onAccountRemoved() {
                Log.d(TAG, "Account removed, restarting startup activity");

                LogCatServiceConnector.getInstance().stop();

                Intent launcherIntent = getStartupActivityIntent();
                // The Application context has no task, so NEW_TASK is required, and CLEAR_TASK
                // discards every existing activity so no screen of the removed account stays
                // reachable with Back.
                launcherIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(launcherIntent);
            }
        });

        // This should be below the account listener registration
        // otherwise onAccountRemoved method won't be called.
        if (getPropertyFromPreferences("shouldLogout")) {
            AiqAccountManager.getInstance().removeAccount();
            setPropertyInPreferences("shouldLogout");
        }
    }

    /**
     * Reads from the private "APPEARDEV" preferences and returns true when the key has never been
     * written.
     */
    private boolean getPropertyFromPreferences(String property_name){
        SharedPreferences preferences = getSharedPreferences("APPEARDEV", MODE_PRIVATE);
        return preferences.getBoolean(property_name, true);
    }

    /**
     * Only ever writes false, which clears the flag, and apply() persists it asynchronously.
     */
    private void setPropertyInPreferences(String property_name){
        SharedPreferences preferences = getSharedPreferences("APPEARDEV", MODE_PRIVATE);
        preferences.edit().putBoolean(property_name, false).apply();
    }

    /**
     * Synchronized so concurrent first calls cannot create two trackers, and every caller shares
     * the one instance.
     */
    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            GoogleAnalytics instance = GoogleAnalytics.getInstance(this);
            tracker = instance.newTracker("UA-00000000-0");
        }

        return tracker;
    }

    /**
     * Returns no extra providers by default, and overrides return provider classes that are
     * registered alongside the built-in ones.
     */
    protected List<Class<?>> getCustomContextProviders(){
        return Collections.emptyList();
    }

    /**
     * Flags that clear the task are added to the returned intent before it is started in
     * onAccountRemoved.
     */
    protected abstract Intent getStartupActivityIntent();

}
