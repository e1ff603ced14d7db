package com.melvovel.aiq.context;

import com.melvovel.aiq.store.DocumentStore;

/**
 * Used for fetching only backend context documents.
 * @exclude
 */
public final class BackendContextDocument  extends ContextDocument {
    /**
     * Reads always pass "_global" as the last store argument.
     */
    public final static String DOCUMENT_TYPE = "_backendcontext";

    public BackendContextDocument(DocumentStore documentStore) {
        super(DOCUMENT_TYPE, documentStore);
    }
}
