/*
 * Looks up launchables, reads their mock flag, and copies shipped asset folders into a
 * launchable's directory. getLaunchable reads through a LaunchableStore cursor. The two
 * isInMockMode methods read config.mock, one from a document loaded from the shared store and one
 * from a document already at hand. copyScripts walks an asset folder recursively, creating target
 * directories with IOUtils.createDirectories and copying each file with IOUtils.copy.
 */
package com.melvovel.aiq.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.melvovel.aiq.protocol.Document;
import com.melvovel.aiq.protocol.Launchable;
import com.melvovel.aiq.providers.launchables.LaunchableCursor;
import com.melvovel.aiq.providers.launchables.LaunchableStore;
import com.melvovel.aiq.store.DocumentStore;
import com.melvovel.aiq.store.DocumentStoreManager;
import com.melvovel.aiq.store.StoreException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Lookups of launchables (web apps delivered as _launchable documents) and the shipped scripts
 * that are copied into their folders.
 */
public final class LaunchableUtils {

    private static final String TAG = LaunchableUtils.class.getSimpleName();

    private static final String CONFIG_ATTR = "config";
    private static final String MOCK_ATTR = "mock";

    private LaunchableUtils() {
    }

    /**
     * The launchable of the current account with the given document id and solution, or null when
     * there is none or the store can't be read.
     */
    public static Launchable getLaunchable(String id, Context context, String solution) {
        // A null or empty id returns null straight away without opening the store.
        if (StringUtils.isEmpty(id)) {
            return null;
        }
        LaunchableCursor cursor = null;
        try {
            cursor = new LaunchableStore(context).getLaunchable(id, solution);
            // A cursor with no rows means nothing has this id and solution; otherwise the
            // Launchable is built from the cursor.
            if (cursor.getCount() == 0) {
                Log.d(TAG, "No launchable found [id, solution]: [" + id + ", " + solution + "]");
                return null;
            }
            return new Launchable(cursor);
        } catch (StoreException e) {
            Log.w(TAG, "Could not read launchable [id, solution]: [" + id + ", " + solution + "]", e);
            return null;
        } finally {
            // The cursor is closed on every path, including after the Launchable has been built
            // from it and after a read failure.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * True when the launchable document has config.mock set to true. A missing document, config or
     * flag, or an unreadable store, gives false.
     */
    public static boolean isInMockMode(Context context, String docId, String solution) {
        try {
            // The document comes from the shared store of DocumentStoreManager; a null document,
            // as for an unknown id, gives false.
            DocumentStore store = DocumentStoreManager.getInstance().getSharedDocumentStore(context);
            Document document = store.getDocument(docId, solution);
            return document != null && isInMockMode(document);
        } catch (StoreException e) {
            Log.w(TAG, "Could not read launchable [id, solution]: [" + docId + ", " + solution + "]", e);
            return false;
        }
    }

    /**
     * True when the launchable document has config.mock set to true.
     */
    static boolean isInMockMode(Document launchable) {
        // optJSONObject gives null both when config is absent and when it is not an object, as
        // with "config": "x", and optBoolean falls back to false when mock is missing, so each of
        // these cases gives false.
        JSONObject config = launchable.getDocumentContent().optJSONObject(CONFIG_ATTR);
        return config != null && config.optBoolean(MOCK_ATTR, false);
    }

    /**
     * Copies the content of the asset folder assetDir, with its sub folders, into the destination
     * directory, which is created if needed. Files already there are replaced; other files are
     * kept. For example copyScripts("cordova", appDir, context) puts assets/cordova/cordova.js at
     * appDir/cordova.js.
     */
    public static void copyScripts(String assetDir, File destination, Context context) throws IOException {
        AssetManager assets = context.getAssets();
        Log.d(TAG, "Copying scripts [assetDir, destination]: [" + assetDir + ", " + destination.getPath() + "]");
        copyAssetFolder(assets, assetDir, destination);
    }

    private static void copyAssetFolder(AssetManager assets, String assetPath, File destination) throws IOException {
        // For a file or a missing path, list returns no names, so passing a single file to
        // copyScripts logs a warning and copies nothing.
        String[] children = assets.list(assetPath);
        if (children == null || children.length == 0) {
            Log.w(TAG, "Asset folder is empty or missing [path]: [" + assetPath + "]");
            return;
        }
        // The destination is created only once the folder is known to have entries, so an empty
        // asset folder leaves no directory behind.
        IOUtils.createDirectories(destination);
        for (String child : children) {
            // Asset paths always use '/' and are relative to the assets root, so "cordova" plus
            // "plugins" gives "cordova/plugins", mirrored at destination/plugins.
            String childPath = assetPath + "/" + child;
            File childDestination = new File(destination, child);
            String[] grandChildren = assets.list(childPath);
            // An entry that has entries of its own is a folder and is copied recursively; one
            // without is treated as a file, so assets/aiq/lib/x.js ends up at
            // destination/lib/x.js.
            if (grandChildren != null && grandChildren.length > 0) {
                copyAssetFolder(assets, childPath, childDestination);
            } else {
                copyAssetFile(assets, childPath, childDestination);
            }
        }
    }

    /**
     * AssetManager lists files and empty folders alike as having no children, so an entry that
     * can't be opened is taken for an empty folder and skipped.
     */
    private static void copyAssetFile(AssetManager assets, String assetPath, File destination) throws IOException {
        InputStream input;
        try {
            input = assets.open(assetPath);
        } catch (IOException e) {
            Log.d(TAG, "Skipping empty asset folder [path]: [" + assetPath + "]");
            return;
        }
        // IOUtils.copy replaces any existing file at the destination and closes the asset stream.
        IOUtils.copy(input, destination);
    }
}
