/*
 * Reads a context document of one type from the global area of a DocumentStore and exposes either
 * one provider's JSON object or the whole content. Both readers go through a lookup that remembers
 * the id of the document it found. That lookup re-checks the id on the next call and falls back to
 * a type query when the document is gone.
 */
package com.melvovel.aiq.context;

import android.util.Log;

import com.melvovel.aiq.protocol.Document;
import com.melvovel.aiq.protocol.SyncStatus;
import com.melvovel.aiq.store.DocumentStore;
import com.melvovel.aiq.store.StoreException;
import com.melvovel.aiq.utils.StringUtils;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Wrapper class that manages Context Document.
 *
 */
public class ContextDocument {
    private static final String TAG = ContextDocument.class.getSimpleName();
    protected final String documentType;
    protected final DocumentStore documentStore;
    /**
     * Cached id of the document last found; cleared when that document is missing or deleted, so
     * the next lookup queries by type again.
     */
    private String documentId;

    protected ContextDocument(String documentType, DocumentStore documentStore) {
        this.documentType = documentType;
        this.documentStore = documentStore;
    }

    /**
     * Returns the json object for this provider name.
     *
     * @param providerName Name of the context provider.
     * @return The json object for this provider name.
     */
    public JSONObject get(String providerName) throws StoreException {
        JSONObject value = null;
        Document document = tryGetContextDocument();
        if (document != null && document.getDocumentContent() != null) {
            // optJSONObject returns null when the key is absent or its value is not a JSON object,
            // so a non-object entry reads as missing.
            value = document.getDocumentContent().optJSONObject(providerName);
        }
        return value;
    }

    /**
     * Returns the entire context document.
     *
     * @return The content of the context document, or null if there is none.
     */
    public JSONObject getRawDocument() throws StoreException {
        JSONObject value = null;
        Document document = tryGetContextDocument();
        if (document != null && document.getDocumentContent() != null) {
            value = document.getDocumentContent();
        }
        return value;
    }

    private Document tryGetContextDocument() throws StoreException {
        Document result = null;
        // Fast path: a direct fetch by the cached id; a null or deleted result drops the cache and
        // falls through to the query below.
        if (!StringUtils.isEmpty(documentId)) {
            result = documentStore.getDocument(documentId, "_global");
            if (result == null || result.isDeleted()) {
                Log.d(TAG, "Context document deleted [documentType, id]: [" + documentType + ", " + documentId + "]");
                result = null;
                documentId = null;
            }
        }
        if (result == null) {
            // Only documents not marked deleted are returned; if several exist, the first in list
            // order is used and its id cached, so later calls keep using it while it stays valid.
            List<Document> contextDocumentList = documentStore.getAllDocumentsByTypeWithStatus(documentType, SyncStatus.NOT_DELETED, "_global");
            if (contextDocumentList.size() > 0) {
                if (contextDocumentList.size() > 1) {
                    Log.e(TAG, "More than one context document found, the first one will be used [documentType, documents]: [" + documentType + ", {" +
                            joinContextDocumentIds(contextDocumentList) + "}]");
                }
                result = contextDocumentList.get(0);
                documentId = result.getId();
                Log.d(TAG, "Context document found [documentType, id]: [" + documentType + ", " + documentId + "]");
            } else {
                Log.w(TAG, "Context document not found [documentType]: [" + documentType + "]");
            }
        }
        return result;
    }

    private static String joinContextDocumentIds(List<Document> contextDocumentList) {
        // Capacity guess of 38 characters per id, a 36-character UUID plus the separator; for
        // three ids that is 114.
        StringBuilder builder = new StringBuilder(contextDocumentList.size() * (UUID_LENGTH + 2));
        for (Iterator<Document> iterator = contextDocumentList.iterator(); iterator.hasNext(); ) {
            Document document = iterator.next();
            builder.append(document.getId());
            // Stops before the separator after the last id, so three ids give "a, b, c" with no
            // trailing comma.
            if (!iterator.hasNext()) {
                break;
            }
            builder.append(", ");
        }
        return builder.toString();
    }

    private static final int UUID_LENGTH = 36;
}
