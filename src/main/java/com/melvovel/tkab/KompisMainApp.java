/*
 * Application entry point that sets up location updates, inactivity tracking and notification
 * behaviour, then runs a one-time database wipe. A stored version below 1 triggers the wipe at
 * once when an account exists, or when an account first appears otherwise, and the wipe records
 * version 1 so it does not repeat. It also gives the base class its extra context provider and the
 * intent of the startup activity.
 */
package com.melvovel.tkab;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.melvovel.aiq.authentication.AiqAccountChangedListener;
import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.context.providers.LocationContextProvider;
import com.melvovel.aiq.location.LocationUpdatesListener;
import com.melvovel.aiq.notifications.AiqNotificationManager;
import com.melvovel.aiq.store.StoreOpenHelper;
import com.melvovel.aiq.timeout.InactivityTimeoutTracker;
import com.melvovel.appeardev.MainAppBase;
import com.melvovel.appeardev.ui.home.tablet.TabletHomeActivity;
import com.melvovel.tkab.ui.home.KompisStartupActivity;

import java.util.ArrayList;
import java.util.List;

public class KompisMainApp extends MainAppBase {

	private static final String TAG = KompisMainApp.class.getSimpleName();

	@Override
	public void onCreate() {
		// This is the only setup done before super.onCreate(); the rest runs after it.
		LocationUpdatesListener.getInstance().initialize(this);
		super.onCreate();
		InactivityTimeoutTracker.getInstance().initialize(this, TabletHomeActivity.class);
		AiqNotificationManager
				.getInstance()
				.initialize(this, KompisStartupActivity.class)
				.shouldNotifyWithoutVisualAlertOnHomeScreen(false)
				.shouldAlwaysSendNotification(false)
				.shouldAlwaysUseAppIcon(true);

		SharedPreferences sp = getSharedPreferences("kompisPreferences", Context.MODE_PRIVATE);
		// A missing key reads as 0, so a fresh install also counts as below 1 and is wiped once.
		int db_version = sp.getInt("kompisVersion", 0);

		// Example: stored 0 gives 0 < 1, so the wipe runs and writes 1; later launches read 1 and
		// skip this block.
		if (db_version < 1) {
			AiqAccountManager accountManager = AiqAccountManager.getInstance();
			if (accountManager.hasAccount()) {
				emptyDatabase(accountManager.getAccount().getHashCode());
			} else {
				// The listener removes itself after its first call, so a later account change does
				// not wipe again.
				accountManager.addAccountChangedListener(new AiqAccountChangedListener() {

					@Override
					public void onAccountChanged() {
						// The account hash selects which user's store is opened and wiped.
						KompisMainApp.this.emptyDatabase(AiqAccountManager.getInstance().getAccount().getHashCode());
						AiqAccountManager.getInstance().removeAccountChangedListener(this);
					}

				});
			}
		}
	}

	/**
	 * Extra context provider classes handed to the base class; here only the location provider.
	 */
	protected List<Class<?>> getCustomContextProviders() {
		List<Class<?>> providers = new ArrayList<Class<?>>();
		providers.add(LocationContextProvider.class);
		return providers;
	}

	protected Intent getStartupActivityIntent() {
		Log.d(TAG, "----> returning KompisStartupActivity");
		return new Intent(getApplicationContext(), KompisStartupActivity.class);
	}

	private void emptyDatabase(String userHash) {
		SharedPreferences sp = getSharedPreferences("kompisPreferences", Context.MODE_PRIVATE);
		Log.d(TAG, "Problematic Kompis installation detected, nuking db");
		// The version is written before the wipe, so it is stored even if the wipe throws.
		sp.edit().putInt("kompisVersion", 1).apply();
		StoreOpenHelper sqlHelper = StoreOpenHelper.getInstance(this, userHash);
		sqlHelper.nuclearOption(sqlHelper.getWritableDatabase());
	}
}
