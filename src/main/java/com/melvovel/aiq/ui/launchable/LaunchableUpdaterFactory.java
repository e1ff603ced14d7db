/*
 * Holds the context, the handler, the icon provider and the launchables content authority, and
 * gives each launchable item its own LaunchableUpdater, adding that item's id, name, mock flag and
 * solution to the shared values.
 */
package com.melvovel.aiq.ui.launchable;

import android.content.Context;
import android.os.Handler;

import com.melvovel.aiq.R;
import com.melvovel.aiq.providers.ProviderContracts;

public class LaunchableUpdaterFactory {

    private final Context context;
    private final String contentAuthority;
    private final Handler handler;
    private final DefaultIconsProvider defaultIconsProvider;

    public LaunchableUpdaterFactory(Context context, Handler handler, DefaultIconsProvider defaultIconsProvider) {
        this.context = context;
        // Resolved once per factory from the CONTENT_AUTHORITY string resource, then shared by
        // every updater it creates.
        contentAuthority = ProviderContracts.Launchables.getContentAuthority(context.getString(R.string.CONTENT_AUTHORITY));
        this.defaultIconsProvider = defaultIconsProvider;
        this.handler = handler;
    }

    public LaunchableUpdater create(String id, String name, boolean mockMode, LaunchableItem launchableItem, String solution) {
        return new LaunchableUpdater(context, handler, defaultIconsProvider, contentAuthority, id, name, mockMode, launchableItem, solution);
    }
}
