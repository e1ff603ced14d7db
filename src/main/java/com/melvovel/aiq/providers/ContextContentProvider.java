/*
 * Exposes application context entries as two-column name/value rows through a content provider.
 * onCreate looks up the authority from the host app's CONTENT_AUTHORITY string resource and adds
 * the ".context" suffix. It builds the URI matcher on that authority, wraps one document store in
 * backend and client context documents, and binds a sync-events connection. Reads under "global"
 * merge the backend and client documents, while reads and writes under "local" go through the
 * ApplicationContext instance. The inner listener turns sync events for the two context document
 * types into change notifications on the global URI, so cursors registered there can re-query.
 */
package com.melvovel.aiq.providers;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.melvovel.aiq.context.ApplicationContext;
import com.melvovel.aiq.context.BackendContextDocument;
import com.melvovel.aiq.context.ClientContextDocument;
import com.melvovel.aiq.store.DocumentStore;
import com.melvovel.aiq.store.DocumentStoreImpl;
import com.melvovel.aiq.synchronization.SyncEventsConnection;
import com.melvovel.aiq.synchronization.notifications.SyncEventListener;
import com.melvovel.aiq.synchronization.notifications.SyncEventType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content provider for access to application context.
 */
public class ContextContentProvider extends ContentProvider {

    private static final String TAG = ContextContentProvider.class.getSimpleName();

    /**
     * Match codes for the four URI shapes registered in buildUriMatcher. The FQN codes mean one
     * extra path segment that names a single entry. The values are distinct bits, but they are
     * only ever compared for equality.
     */
    private static final int GLOBAL =      0x1;
    private static final int GLOBAL_FQN =  0x2;
    private static final int LOCAL =       0x4;
    private static final int LOCAL_FQN =   0x8;

    /**
     * Created when the provider is constructed, so it already exists when onCreate hands it to the
     * sync-events connection. Its callback reads contentAuthority and getContext(), which are only
     * usable after onCreate.
     */
    private final SyncEventListener syncEventListener = new ContextUpdatedListener();
    private UriMatcher uriMatcher;
    private String contentAuthority;
    private BackendContextDocument backendContextDocument;
    private ClientContextDocument clientContextDocument;
    private SyncEventsConnection syncEventsConnection;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreate() {
        // The resource is found by name at run time, so the host app must define a
        // CONTENT_AUTHORITY string. The provider's own authority is that value with the ".context"
        // suffix.
        int resourceId = getContext().getResources().getIdentifier("CONTENT_AUTHORITY", "string",
                getContext().getPackageName());
        contentAuthority = ProviderContracts.Context.getContentAuthority(getContext().getString(resourceId));
        // Must run after contentAuthority is set, because every pattern is registered under that
        // authority.
        uriMatcher = buildUriMatcher();
        // Both context documents wrap the same store instance; setStore later replaces both of
        // them together.
        DocumentStore documentStore = DocumentStoreImpl.withSwitching(getContext());
        backendContextDocument = new BackendContextDocument(documentStore);
        clientContextDocument = new ClientContextDocument(documentStore);
        syncEventsConnection = new SyncEventsConnection(getContext(), syncEventListener);
        // The binding lasts until shutdown unbinds it.
        syncEventsConnection.bindService();
        return true;
    }

    @Override @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void shutdown() {
        super.shutdown();
        // The null check makes a second shutdown, or a shutdown before onCreate, do nothing.
        // Clearing the field keeps a later call from unbinding twice.
        if (syncEventsConnection != null) {
            syncEventsConnection.unbindService();
            syncEventsConnection = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection, selectionArgs and sortOrder are ignored. Directory and item URIs
        // share one cursor builder per family, which tells them apart by the number of path
        // segments.
        switch (uriMatcher.match(uri)) {
            case GLOBAL_FQN:
            case GLOBAL:
                return getGlobalCursor(uri);
            case LOCAL_FQN:
            case LOCAL:
                return getLocalCursor(uri);
            default:
                throw new IllegalArgumentException("Unknown URI");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType(Uri uri) {
        // Unknown URIs yield null here instead of the IllegalArgumentException the other entry
        // points throw.
        String type = null;
        switch (uriMatcher.match(uri)) {
            case GLOBAL:
            case LOCAL:
                type = ProviderContracts.Context.CONTENT_DIR_TYPE;
                break;

            case GLOBAL_FQN:
            case LOCAL_FQN:
                type = ProviderContracts.Context.CONTENT_ITEM_TYPE;
                break;

            default:
                break;
        }

        return type;
    }

    /**
     * {@inheritDoc}
     *
     * Inserts new client context entry into application context.
     *
     * @param uri {@code ProviderContracts.Context#getLocalContextUri(String)}.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the bare local URI is accepted. Inserting at an entry URI such as local/theme is
        // rejected.
        if (uriMatcher.match(uri) != LOCAL) {
            throw new IllegalArgumentException("Unknown URI");
        }

        String name = values.getAsString(ProviderContracts.ContextColumns.NAME);
        if (name == null) {
            throw new IllegalArgumentException("No context name");
        }
        String value = values.getAsString(ProviderContracts.ContextColumns.VALUE);
        if (value == null) {
            throw new IllegalArgumentException("No context value");
        }

        ApplicationContext context = ApplicationContext.getInstance(getContext());
        // A duplicate name is refused, so insert never overwrites an entry; existing entries are
        // changed through update instead.
        if (context.getContent().has(name)) {
            throw new IllegalArgumentException("Value exists for content provider " + name);
        }
        try {
            // The value must parse as a JSON object: "{\"a\":1}" is accepted, while "42" or "[1]"
            // throws JSONException and is reported as IllegalArgumentException.
            context.set(name, new JSONObject(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid value", e);
        }

        // The returned URI is the new entry's item URI, for example the local URI plus "/theme".
        // Observers of that URI are notified before it is returned.
        Uri result = uri.buildUpon().appendPath(name).build();
        getContext().getContentResolver().notifyChange(result, null);
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * Deletes client context entry from application context.
     *
     * @param uri {@code ProviderContracts.Context#getLocalContextUri(String, String)}.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only single-entry URIs are accepted. The path segments are [local, name], so segment 1
        // is the entry name.
        if (uriMatcher.match(uri) != LOCAL_FQN) {
            throw new IllegalArgumentException("Unknown URI");
        }

        int deleted = 0;
        ApplicationContext context = ApplicationContext.getInstance(getContext());
        String fullyQualifiedName = uri.getPathSegments().get(1);
        // The count is decided before the write: 1 if the entry was present, 0 if absent. Any
        // exception from set or notifyChange resets it to 0 and is logged instead of thrown.
        if (context.getContent().opt(fullyQualifiedName) != null) {
            deleted = 1;
        }
        try {
            // set is called with null whether or not the entry existed, and the change is
            // announced in both cases.
            context.set(fullyQualifiedName, null);
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (Exception e) {
            Log.e(TAG, "Could not remove content provider value", e);
            deleted = 0;
        }
        return deleted;
    }

    /**
     * {@inheritDoc}
     *
     * Updates client context entry in application context.
     *
     * @param uri {@code ProviderContracts.Context#getLocalContextUri(String, String)}.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (uriMatcher.match(uri) != LOCAL_FQN) {
            throw new IllegalArgumentException("Unknown URI");
        }

        // A name missing from the content returns 0 without reading values. A missing or invalid
        // VALUE is therefore only reported when the entry exists.
        int updated = 1;
        String entryName = uri.getPathSegments().get(1);
        ApplicationContext context = ApplicationContext.getInstance(getContext());
        if (context.getContent().opt(entryName) == null) {
            updated = 0;
        }
        if (updated == 1) {
            String value = values.getAsString(ProviderContracts.ContextColumns.VALUE);
            if (value == null) {
                throw new IllegalArgumentException("No context value");
            }

            try {
                context.set(entryName, new JSONObject(value));
            } catch (JSONException e) {
                throw new IllegalArgumentException("Invalid value", e);
            }
            // Observers are notified only when an entry was actually written.
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return updated;
    }

    /**
     * Sets a custom document store.
     *
     * @param documentStore document store instance.
     */
    public void setStore(final DocumentStore documentStore) {
        // Replaces the store behind both context documents, which affects only global reads. Local
        // operations go through ApplicationContext and do not use these fields.
        backendContextDocument = new BackendContextDocument(documentStore);
        clientContextDocument = new ClientContextDocument(documentStore);
    }

    /**
     * Creates and setups URI matcher for content provider.
     *
     * @return URI matcher.
     */
    private UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // A "*" pattern matches exactly one segment of any text, so "global/a/b" gives NO_MATCH
        // and query throws.
        matcher.addURI(contentAuthority, "global", GLOBAL);
        matcher.addURI(contentAuthority, "global/*",
                GLOBAL_FQN);
        matcher.addURI(contentAuthority, "local", LOCAL);
        matcher.addURI(contentAuthority, "local/*",
                LOCAL_FQN);
        return matcher;
    }

    /**
     * Returns key/value pair for global context from backend and client context documents.
     *
     * @param uri {@code ProviderContracts.Context#getGlobalContextUri(String)}.
     * @return cursor for global context.
     */
    private Cursor getGlobalCursor(final Uri uri) {
        final MatrixCursor result = new MatrixCursor(new String[] {
                ProviderContracts.ContextColumns.NAME, ProviderContracts.ContextColumns.VALUE
        });
        // Any exception while reading is logged, and the cursor is returned with whatever rows
        // were already added, possibly none. Callers therefore see no exception from these reads.
        try {
            // One path segment means the directory URI, so all entries are listed.
            if (uri.getPathSegments().size() == 1) {
                // Backend entries are copied first and client entries second into the same map, so
                // a client value replaces a backend value with the same key. For example, backend
                // {theme: X, _id: …} and client {theme: Y} yield one row, theme = Y, and "_id" is
                // dropped.
                final Map<String, String> contentEntries = new HashMap<String, String>();
                final JSONObject backendEntries = backendContextDocument.getRawDocument();
                if (backendEntries != null) {
                    Iterator<String> keyIterator = backendEntries.keys();
                    while (keyIterator.hasNext()) {
                        String key = keyIterator.next();
                        // Filtering internal entries
                        if (!key.startsWith("_")) {
                            contentEntries.put(key, backendEntries.getString(key));
                        }
                    }
                }

                final JSONObject clientEntries = clientContextDocument.getRawDocument();
                if (clientEntries != null) {
                    @SuppressWarnings("unchecked")
                    final Iterator<String> keyIterator = clientEntries.keys();
                    while (keyIterator.hasNext()) {
                        final String key = keyIterator.next();
                        // Filtering internal entries
                        if (!key.startsWith("_")) {
                            contentEntries.put(key, clientEntries.getString(key));
                        }
                    }
                }

                // HashMap iteration leaves the row order unspecified.
                for (final String key : contentEntries.keySet()) {
                    result.addRow(new Object[] {key, contentEntries.get(key) });
                }
            } else {
                // For a single entry the client document is checked first, the same precedence the
                // merged listing gives. Unlike the listing, no underscore filter applies here.
                final String key = uri.getPathSegments().get(1);
                JSONObject value = clientContextDocument.get(key);
                if (value == null) {
                    value = backendContextDocument.get(key);
                }
                if (value != null) {
                    // For the two-segment URIs the matcher accepts, the last path segment equals
                    // key.
                    result.addRow(new Object[] {uri.getLastPathSegment(), value.toString() });
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not create cursor", e);
        }

        // Registering the URI lets the cursor be notified when notifyChange is called on a
        // matching URI. Global cursors are notified by the sync listener, local ones by insert,
        // update and delete.
        result.setNotificationUri(getContext().getContentResolver(), uri);
        return result;
    }

    /**
     * Returns key/value pair for local context.
     *
     * @param uri {@code ProviderContracts.Context#getLocalContextUri(String)}.
     * @return cursor for local context.
     */
    private Cursor getLocalCursor(final Uri uri) {
        MatrixCursor result = new MatrixCursor(new String[] {
                ProviderContracts.ContextColumns.NAME, ProviderContracts.ContextColumns.VALUE
        });

        // Local reads use ApplicationContext content directly, with no merging and no underscore
        // filter. Any exception is logged and a partial or empty cursor is returned.
        try {
            ApplicationContext context = ApplicationContext.getInstance(getContext());
            JSONObject content = context.getContent();

            if (uri.getPathSegments().size() == 1) {
                Iterator<String> keys = content.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    result.addRow(new Object[] {key, content.getString(key) });
                }
            } else {
                String key = uri.getPathSegments().get(1);
                // A name that is not present yields an empty cursor, not an error.
                if (content.has(key)) {
                    String value = content.getString(key);
                    result.addRow(new Object[] {key, value });
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not create cursor", e);
        }

        result.setNotificationUri(getContext().getContentResolver(), uri);
        return result;
    }

    /**
     * Listener for context updated events.
     */
    private final class ContextUpdatedListener extends SyncEventListener {
        /**
         * Only create and update events for the two context document types trigger a notification;
         * deletions and all other document types are ignored. The notification always targets the
         * global directory URI, whatever entry changed.
         */
        @Override
        public void onDocumentSyncEvent(SyncEventType eventType, String documentId, String documentType,
                String solution) {
            if (("_backendcontext".equals(documentType) ||
                    "_clientcontext".equals(documentType)) &&
                    (eventType == SyncEventType.DocumentCreated ||
                            eventType == SyncEventType.DocumentUpdated)) {
                Log.d(TAG, "Context was updated [eventType, id]: [" + eventType + ", " + documentId + "]");
                Uri uri = ProviderContracts.Context.getGlobalContextUri(contentAuthority);
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
    }
}
