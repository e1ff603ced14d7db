/*
 * A read-only content provider that serves launchables through two URI shapes: the full list, and
 * one item addressed by solution and document id. query delegates to LaunchableStore, which
 * returns a LaunchableCursor, and registers the cursor for change notifications on the request
 * URI. onCreate binds to AiqSyncService. Once connected, the store's sync listener is added to the
 * service's notifier, so progress updates can reach observers. Insert, update and delete always
 * throw.
 */
package com.melvovel.aiq.providers.launchables;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.melvovel.aiq.providers.ProviderContracts;
import com.melvovel.aiq.store.StoreException;
import com.melvovel.aiq.synchronization.AiqSyncService;
import com.melvovel.aiq.synchronization.notifications.SyncEventNotifier;

import java.util.List;

public final class LaunchableProvider extends ContentProvider
{
    /**
     * UriMatcher codes: 100 for the whole list, 101 for a single launchable.
     */
    private static final int LAUNCHABLES = 100;
    private static final int LAUNCHABLE_ID = 101;

	private static final String TAG = LaunchableProvider.class.getSimpleName();

	private LaunchableStore launchableStore;
    private String contentAuthority;
	private UriMatcher uriMatcher;
    private boolean syncEventsBound;

	@Override
	public boolean onCreate()
	{
		final Context context = getContext();
		final int resourceId = context.getResources().getIdentifier("CONTENT_AUTHORITY", "string", context.getPackageName());
		contentAuthority = ProviderContracts.Launchables.getContentAuthority(context.getString(resourceId));
		launchableStore = new LaunchableStore(context);
		uriMatcher = buildUriMatcher();
        // Binding happens once, at creation. A failed bind is only logged, and queries still work
        // without progress data.
        bindToSyncService();

		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Cursor cursor;

		switch (uriMatcher.match(uri))
		{
			case LAUNCHABLES:
            {
                try
                {
                    // Returns rows sorted by name, ignoring case.
                    cursor = launchableStore.getAllLaunchables();
                    break;
                }
                catch (StoreException e)
                {
                    Log.w(TAG, "Exception thrown by the document store while querying launchables: " + e.getMessage());
                    // A store failure yields an empty cursor instead of an exception. This early
                    // return skips setNotificationUri, so that empty cursor is not told about
                    // later changes.
                    return new LaunchableCursor();
                }
            }
			case LAUNCHABLE_ID:
            {
                try
                {
                    // For a path such as launchables/s1/doc7, the last segment, doc7, is the
                    // document id and the one before it, s1, is the solution.
                    String documentId = getDocumentIdByUri(uri);
	                String solution = getDocumentSolutionByUri(uri);
                    cursor = launchableStore.getLaunchable(documentId, solution);
                    break;
                }
                catch (StoreException e)
                {
                    Log.w(TAG, "Exception thrown by the document store while querying launchables: " + e.getMessage());
                    return new LaunchableCursor();
                }
            }
			default:
            {
				// A URI that matches neither pattern throws, whereas getType returns null for it.
				throw new IllegalArgumentException("Unknown URI: " + uri);
            }
		}

		// Ties the cursor to the request URI, so notifyChange calls on matching URIs tell the
		// client to requery.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	@Override
	public String getType(Uri uri)
	{
		String result;

		switch (uriMatcher.match(uri))
		{
			case LAUNCHABLES:
            {
                // Directory MIME type for the list URI; the single-launchable URI below gets an
                // item type.
                result = "vnd.android.cursor.dir/vnd.appear.launchable";
                break;
            }
			case LAUNCHABLE_ID:
            {
                result = "vnd.android.cursor.item/vnd.appear.launchable";
                break;
            }
			default:
            {
				result = null;
				break;
            }
		}

		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		throw new UnsupportedOperationException("Insert is not currently supported.");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("Update is not currently supported.");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("Delete is not currently supported.");
	}

	private UriMatcher buildUriMatcher()
	{
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

		matcher.addURI(contentAuthority, "launchables", LAUNCHABLES);
		// Each "*" matches exactly one segment, so the single form must be
		// launchables/<solution>/<id>. Paths with more or fewer segments do not match.
		matcher.addURI(contentAuthority, "launchables/*/*", LAUNCHABLE_ID);

		return matcher;
	}

    private void bindToSyncService()
    {
        final Intent bindIntent = new Intent(getContext(), AiqSyncService.class);
        // BIND_AUTO_CREATE starts the service if needed. The result is kept so that unbinding is
        // attempted only after a successful bind.
        syncEventsBound = getContext().bindService(bindIntent, syncServiceConnection, Context.BIND_AUTO_CREATE);

        if (!syncEventsBound)
        {
            Log.e(TAG, "Failed to bind to sync service. Download progress will not be available.");
        }
    }

    private void unbindFromSyncService()
    {
        if (syncEventsBound)
        {
            getContext().unbindService(syncServiceConnection);
            // Cleared after unbinding so a second call does nothing.
            syncEventsBound = false;
        }
    }

    private String getDocumentIdByUri(Uri uri)
    {
        List<String> pathSegments = uri.getPathSegments();
        return pathSegments.get(pathSegments.size() - 1);
    }

    private String getDocumentSolutionByUri(Uri uri)
    {
        List<String> pathSegments = uri.getPathSegments();
        return pathSegments.get(pathSegments.size() - 2);
    }

    private final ServiceConnection syncServiceConnection = new ServiceConnection()
    {
        private SyncEventNotifier syncEventNotifier;

        // Registers the launchables content URI with the sync adapter. It then keeps the notifier
        // and adds the store's listener so that progress events reach LaunchableMetaDataFactory.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ((AiqSyncService.InternalBinder)binder).getSyncAdapter().addContentProviderNotificationUrl(ProviderContracts.Launchables.getContentUri(contentAuthority));
            syncEventNotifier = ((AiqSyncService.InternalBinder) binder).getSyncEventsNotifier();
            syncEventNotifier.addListener(launchableStore.getSyncEventListener());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // syncEventNotifier was set in onServiceConnected, which precedes any disconnect.
            syncEventNotifier.removeListener(launchableStore.getSyncEventListener());
            // Dropping the reference stops any later use of a notifier whose service has gone
            // away.
            syncEventNotifier = null;
        }
    };
}
