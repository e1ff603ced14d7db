/*
 * Hands out one shared, read-only document store, created on the first request from the given
 * context. destroy closes it and clears it, so the next request builds a fresh one.
 */
package com.melvovel.aiq.store;

import android.content.Context;

public final class DocumentStoreManager {
    private static DocumentStoreManager instance = null;
    private DocumentStore readOnlyDocumentStore;

    public static DocumentStoreManager getInstance() {
        if (instance == null) {
            instance = new DocumentStoreManager();
        }
        return instance;
    }

    public synchronized void destroy() {
        if (readOnlyDocumentStore != null) {
            readOnlyDocumentStore.close();
            readOnlyDocumentStore = null;
        }
    }

    public synchronized DocumentStore getSharedDocumentStore(Context context) {
        if (readOnlyDocumentStore == null) {
            // Only the context from the first call after creation or destroy is used; contexts
            // passed to later calls are ignored while a store is held.
            DocumentStore documentStore = DocumentStoreImpl.withSwitching(context);
            readOnlyDocumentStore = documentStore.asReadOnly();
        }
        return readOnlyDocumentStore;

    }
}
