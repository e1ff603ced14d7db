/*
 * Wraps LaunchableMetaDataFactory, bound to the shared document store, and shapes its metadata for
 * callers. Results come either as LaunchableCursor rows in the provider's column order or as
 * Launchable objects. Both list forms are sorted by name, ignoring case. The sync listener is
 * exposed here so that the provider can register it with the sync service.
 */
package com.melvovel.aiq.providers.launchables;

import android.content.Context;

import com.melvovel.aiq.protocol.Launchable;
import com.melvovel.aiq.store.DocumentStoreManager;
import com.melvovel.aiq.store.StoreException;
import com.melvovel.aiq.synchronization.notifications.SyncEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class LaunchableStore
{
    private LaunchableMetaDataFactory metadataFactory;

    public LaunchableStore(Context context)
    {
        // Every LaunchableStore uses the single shared document store from DocumentStoreManager
        // rather than opening its own.
        metadataFactory = new LaunchableMetaDataFactory(context, DocumentStoreManager.getInstance().getSharedDocumentStore(context));
    }

    public LaunchableCursor getAllLaunchables() throws StoreException
    {
        LaunchableCursor result = new LaunchableCursor();
        List<LaunchableMetaData> metaData = metadataFactory.getLaunchablesWithMetaData();
        Collections.sort(metaData, new Comparator<LaunchableMetaData>()
        {
            @Override
            public int compare(LaunchableMetaData lhs, LaunchableMetaData rhs)
            {
                // Names are never null because the factory uses optString. Ordering ignores case,
                // so "alpha" comes before "Beta".
                return lhs.name.compareToIgnoreCase(rhs.name);
            }
        });

        for (LaunchableMetaData data : metaData)
        {
            addMetaDataToCursor(result, data);
        }

        return result;
    }
	
	/**
	 * Same ordering as getAllLaunchables, but each metadata entry is wrapped in a Launchable
	 * instead of a cursor row.
	 */
	public List<Launchable> getLaunchables() throws StoreException
	{
        List<LaunchableMetaData> metaData = metadataFactory.getLaunchablesWithMetaData();
        Collections.sort(metaData, new Comparator<LaunchableMetaData>()
        {
            @Override
            public int compare(LaunchableMetaData lhs, LaunchableMetaData rhs)
            {
                return lhs.name.compareToIgnoreCase(rhs.name);
            }
        });
		List<Launchable> launchables = new ArrayList<Launchable>(metaData.size());

		for (LaunchableMetaData data : metaData)
		{
			launchables.add(new Launchable(data));
		}
		
		return launchables;
	}

    public LaunchableCursor getLaunchable(String documentId, String solution) throws StoreException
    {
        LaunchableCursor result = new LaunchableCursor();
        // When the document is not found, the cursor has columns but no rows.
        LaunchableMetaData data = metadataFactory.getLaunchableWithMetaData(documentId, solution);

        if (data != null)
        {
            addMetaDataToCursor(result, data);
        }

        return result;
    }

    public SyncEventListener getSyncEventListener()
    {
        return metadataFactory.getSyncEventListener();
    }
    
    private static void addMetaDataToCursor(LaunchableCursor cursor, LaunchableMetaData metaData)
    {
        // Values must follow the column order in the LaunchableCursor constructor. Booleans are
        // stored as 1 or 0, so a downloaded, non-mock launchable puts 1 in "downloadStatus" and 0
        // in "mock".
        cursor.addRow(new Object[] {
                metaData.id,
                metaData.launchableId,
                metaData.name,
                metaData.contentType,
                metaData.contentPath,
                metaData.iconPath,
                metaData.message,
                metaData.downloadStatus ? 1 : 0,
                metaData.downloadProgress,
                metaData.mockMode ? 1 : 0,
                metaData.solution
        });
    }	
}
