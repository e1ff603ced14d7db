package com.melvovel.aiq.ui.phone;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;

import com.melvovel.aiq.R;
import com.melvovel.aiq.providers.ProviderContracts;
import com.melvovel.aiq.ui.launchable.DefaultIconsProvider;
import com.melvovel.aiq.ui.launchable.LaunchableItem;
import com.melvovel.aiq.ui.launchable.LaunchableUpdater;
import com.melvovel.aiq.ui.launchable.LaunchableUpdaterFactory;

import java.util.HashMap;

/**
 * Holds one updater per launchable id, each registered as a content observer on that launchable's
 * progress URI.
 */
public final class LaunchableUpdaterCache extends LaunchableUpdaterFactory {
	private final String contentAuthority;
	private final ContentResolver contentResolver;
	private final HashMap<String, LaunchableUpdater> cache = new HashMap<String, LaunchableUpdater>();
	private static final String TAG = LaunchableUpdaterCache.class.getSimpleName();

	public LaunchableUpdaterCache(final Context context, final Handler handler,
			final DefaultIconsProvider defaults) {
		super(context, handler, defaults);
		this.contentAuthority = ProviderContracts.Launchables.getContentAuthority(
				context.getString(R.string.CONTENT_AUTHORITY));
		this.contentResolver = context.getContentResolver();
	}

	/**
	 * Creates and registers new updaters, or retrieves them from the cache and
	 * attaches the given item.
	 *
	 * This method is thread safe.
	 *
	 */
	@Override
	public synchronized LaunchableUpdater create(final String id, final String name, final boolean mock,
			final LaunchableItem item, final String solution) {
		LaunchableUpdater result = null;
		// Lookup is by id alone, so a cached updater is reused even if name, mock or solution
		// differ.
		if (cache.containsKey(id)) {
			result = cache.get(id);

			// The cached updater has to update the newly bound item
			result.setLaunchableItem(item);
		} else {
			result = super.create(id, name, mock, item, solution);
			// false means only changes to this exact progress URI are delivered, not to URIs below
			// it.
			this.contentResolver.registerContentObserver(
					ProviderContracts.Launchables.buildProgressUri(this.contentAuthority, id, solution),
					false, result);

            cache.put(id, result);
		}
		return result;
	}

	/**
	 * Clears the cache, unregistering all items registered and clearing the
	 * list.
	 *
	 * This method is thread safe.
	 *
	 */
	public synchronized void clear() {
		// Every cached updater is unregistered here; dropping the map without this would leave its
		// observers registered.
		for (final LaunchableUpdater updater : cache.values()) {
			this.contentResolver.unregisterContentObserver(updater);
		}
		cache.clear();
	}
}
