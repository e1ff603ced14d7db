/*
 * Looks up a provider's context object in both the backend and the client context documents of one
 * store and returns a single value, giving the client entry precedence when both exist.
 */
package com.melvovel.aiq.context;

import android.util.Log;

import com.melvovel.aiq.store.DocumentStore;
import com.melvovel.aiq.store.StoreException;

import org.json.JSONObject;

/**
 * Used for fetching both backend and client context documents.
 * @exclude
 */
public final class CompositeContextDocument {
	private static final String TAG = CompositeContextDocument.class.getSimpleName();

    private final BackendContextDocument backendContextDocument;
    private final ClientContextDocument clientContextDocument;

    public CompositeContextDocument(DocumentStore documentStore) {
        backendContextDocument = new BackendContextDocument(documentStore);
        clientContextDocument = new ClientContextDocument(documentStore);
    }

    /**
     * Both documents are queried on every call, even when one already has a value, so that a name
     * present in both can be logged as a conflict; returns null when neither has it.
     */
    public JSONObject get(String providerName) throws StoreException {
        JSONObject value = null;
        JSONObject backendValue = backendContextDocument.get(providerName);
        JSONObject clientValue = clientContextDocument.get(providerName);
        if (backendValue != null || clientValue != null) {
            // For example, backend {"gps":{"x":1}} and client {"gps":{"x":2}} yield the client
            // object {"x":2}, with an error logged.
            if (clientValue != null) { // priority!
                if (backendValue != null) {
                    Log.e(TAG, "Conflict detected in context; provider name exists both in client and backend for: " + providerName);
                }
                value = clientValue;
                Log.v(TAG, "Context object found [type, providerName]: [" + ClientContextDocument.DOCUMENT_TYPE + ", " + providerName + "]");
            } else {
                value = backendValue;
                Log.v(TAG, "Context object found [type, providerName]: [" + BackendContextDocument.DOCUMENT_TYPE + ", " + providerName + "]");
            }
        } else {
            Log.v(TAG, "Context object not found [providerName]: [" + providerName + "]");
        }
        return value;
    }

}
