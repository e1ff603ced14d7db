/*
 * Serves local documents from a DocumentStore through a content provider with two URI shapes: the
 * "documents" collection and "documents/<solution>/<id>" items. Deletes are soft: a document is
 * marked DELETED and written back, and both query paths exclude that status. Inserts and updates
 * set the CREATED or UPDATED sync status on the Document before storing it. Store and JSON
 * failures are logged and rethrown as the unchecked DocumentProviderException, and unknown URIs
 * raise IllegalArgumentException.
 */
package com.melvovel.aiq.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.util.Log;

import com.melvovel.aiq.protocol.Document;
import com.melvovel.aiq.protocol.SyncStatus;
import com.melvovel.aiq.store.DbSchema;
import com.melvovel.aiq.store.DocumentStore;
import com.melvovel.aiq.store.DocumentStoreImpl;
import com.melvovel.aiq.store.StoreException;
import com.melvovel.aiq.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content provider for working with AIQ documents locally.
 */
public final class DocumentProvider extends ContentProvider {

    private static final String TAG = DocumentProvider.class.getSimpleName();

    // URI match codes.
    private static final int DOCUMENTS = 100;
    /**
     * Codes returned by the matcher for the collection URI and the solution/id item URI.
     */
    private static final int DOCUMENT_ID = 101;

    // Initialized in onCreate().
    private UriMatcher uriMatcher;
    private String contentAuthority;
    private DocumentStore store;

    @Override
    public boolean onCreate() {
        int resourceId = getContext().getResources().getIdentifier("CONTENT_AUTHORITY", "string",
                getContext().getPackageName());
        // The resource value is used unchanged as the authority, while the context provider
        // appends a suffix to the same value.
        contentAuthority = getContext().getString(resourceId);
        store = DocumentStoreImpl.withSwitching(getContext());
        // Built after contentAuthority is set, because the patterns are registered under it.
        uriMatcher = buildUriMatcher();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (uriMatcher.match(uri)) {
        case DOCUMENTS: {
            // The status is compared as the SyncStatus ordinal. The deleted-status argument goes
            // first because "status <> ?" is the first clause, and the caller's arguments follow
            // in order. Example: selection "type = ?" with args {"note"} becomes "(status <> ?)
            // AND (type = ?)" with args {ordinal, "note"}.
            String[] deleted = { String.valueOf(SyncStatus.DELETED.ordinal()) };
            String[] selectionArguments;
            if (selectionArgs != null) {
                selectionArguments = join(deleted, selectionArgs);
            } else {
                selectionArguments = deleted;
            }

            String whereClause = "status <> ?";
            if (selection != null) {
                whereClause = DatabaseUtils.concatenateWhere(whereClause, selection);
            }
            try {
                return store.query(projection, whereClause, selectionArguments, sortOrder);
            } catch (StoreException e) {
                Log.e(TAG, "Failed to query for documents", e);
                throw new DocumentProviderException(
                        "An exception was thrown by the document store while querying for documents", e);
            }
        }
        case DOCUMENT_ID: {
            // The id is the last path segment. The solution segment is not used in this query, and
            // projection, selection and sortOrder are ignored.
            String docId = getDocumentIdByUri(uri);
            try {
                return store.query(null, DatabaseUtils.concatenateWhere("status <> ?", DbSchema.whereEquals("id")),
                        new String[] { String.valueOf(SyncStatus.DELETED.ordinal()), docId }, null);
            } catch (StoreException e) {
                Log.e(TAG, "Failed to query for a document [id]: [" + docId + "]", e);
                throw new DocumentProviderException(
                        "An exception was thrown by the document store while querying for a document", e);
            }
        }

        default: {
            // If the URI doesn't match any of the known patterns, throw an exception.
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (uriMatcher.match(uri)) {
        case DOCUMENTS: {
            // Missing keys come back as null and are passed on unchanged to Document.
            String data = values.getAsString(ProviderContracts.DocumentColumns.DATA);
            String type = values.getAsString(ProviderContracts.DocumentColumns.CONTENT_TYPE);
            String launchable = values.getAsString(ProviderContracts.DocumentColumns.LAUNCHABLE);
            String solution = values.getAsString(ProviderContracts.DocumentColumns.SOLUTION);
            try {
                Document document = new Document(data, type, solution);
                document.setLaunchable(launchable);
                // New documents are marked CREATED before they are stored.
                document.setSyncStatus(SyncStatus.CREATED);

                try {
                    store.insert(document);
                    // The id is read only after store.insert, and the returned item URI is built
                    // from it together with the solution.
                    String id = document.getId();
                    Log.d(TAG, "Inserting a document with [id]: [" + id + "]");
                    return ProviderContracts.Documents.buildDocumentUri(contentAuthority, id,
                            solution);
                } catch (StoreException e) {
                    Log.e(TAG, "Failed to insert document [data, type]: [" + data + ", " + type + "]");
                    throw new DocumentProviderException("Failed to insert the document", e);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to insert document [data, type]: [" + data + ", " + type + "]", e);
                throw new DocumentProviderException(
                        "A JSON exception was thrown while inserting a document", e);
            }
        }

        default: {
            // If the URI doesn't match any of the known patterns, throw an exception.
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (uriMatcher.match(uri)) {
        case DOCUMENTS: {
            // An update on the collection URI stores the values as a new document and always
            // reports 1. Selection and selectionArgs are ignored.
            insert(uri, values);
            return 1;
        }
        case DOCUMENT_ID: {
            String docId = getDocumentIdByUri(uri);
            // The matcher guarantees the path [documents, solution, id], so solution is the
            // second-to-last segment.
            String solution = getDocumentSolutionByUri(uri);
            try {
                Document doc = store.getDocument(docId, solution);
                if (doc != null) {
                    JSONObject data = new JSONObject(values.getAsString(ProviderContracts.DocumentColumns.DATA));
                    String type = values.getAsString(ProviderContracts.DocumentColumns.CONTENT_TYPE);
                    // An empty or absent type keeps the document's existing type and replaces only
                    // its content.
                    if (StringUtils.isEmpty(type)) {
                        doc.setDocumentContent(data);
                    } else {
                        doc.setDocumentContentAndType(data, type);
                    }
                    doc.setSyncStatus(SyncStatus.UPDATED);
                    store.update(doc);
                    return 1;
                }
                // A document that is not found returns 0 rather than throwing.
                return 0;
            } catch (StoreException | JSONException e) {
                Log.e(TAG, "Failed to update document [id]: [" + docId + "]", e);
                throw new DocumentProviderException("An exception was thrown while updating a document", e);
            }
        }

        default: {
            // If the URI doesn't match any of the known patterns, throw an exception.
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (uriMatcher.match(uri)) {
        case DOCUMENT_ID: {
            String docId = getDocumentIdByUri(uri);
            String solution = getDocumentSolutionByUri(uri);
            try {
                Document doc = store.getDocument(docId, solution);
                if (doc != null) {
                    // Soft delete: the document stays in the store, flagged and marked DELETED,
                    // and query filters it out. Only item URIs can be deleted; the collection URI
                    // throws.
                    doc.setDeleted(true);
                    doc.setSyncStatus(SyncStatus.DELETED);
                    store.update(doc);
                    return 1;
                }
                return 0;
            } catch (StoreException | JSONException e) {
                Log.e(TAG, "Failed to delete document [id]: [" + docId + "]", e);
                throw new DocumentProviderException("An exception was thrown while deleting a document", e);
            }
        }

        default: {
            // If the URI doesn't match any of the known patterns, throw an exception.
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        }
    }

    @Override
    public String getType(Uri uri) {
        // Unknown URIs yield null instead of an exception.
        String type = null;
        switch (uriMatcher.match(uri)) {
        case DOCUMENTS:
            type = ProviderContracts.Documents.CONTENT_DIR_TYPE;
            break;

        case DOCUMENT_ID:
            type = ProviderContracts.Documents.CONTENT_ITEM_TYPE;
            break;

        default:
            break;
        }

        return type;
    }

    private UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        // documents
        matcher.addURI(contentAuthority, ProviderContracts.Documents.PATH, DOCUMENTS);

        // documents/solution/id
        matcher.addURI(contentAuthority, ProviderContracts.Documents.PATH + "/*/*", DOCUMENT_ID);

        return matcher;
    }

    private String getDocumentIdByUri(final Uri uri) {
        final List<String> pathSegments = uri.getPathSegments();
        // Takes the last segment; this relies on the matcher having already ensured the item URI
        // shape.
        return pathSegments.get(pathSegments.size() - 1);
    }

    private String getDocumentSolutionByUri(final Uri uri) {
        final List<String> pathSegments = uri.getPathSegments();
        return pathSegments.get(pathSegments.size() - 2);
    }

    /**
     * Concatenates the arrays in argument order, so {"a"} and {"b","c"} give {"a","b","c"}. A null
     * array would fail, and query calls this only when selectionArgs is non-null.
     */
    private String[] join(String[]... as) {
        // find length of resulting array
        int length = 0;
        for (String[] a : as) {
            length += a.length;
        }
        // create list of appropriate length
        List<String> list = new ArrayList<String>(length);

        // add arrays to list
        for (String[] a : as) {
            list.addAll(Arrays.asList(a));
        }
        // create new array
        return list.toArray(new String[length]);
    }

    /**
     * Sets a custom document store.
     *
     * @param documentStore document store instance.
     */
    public void setStore(final DocumentStore documentStore) {
        this.store = documentStore;
    }

}
