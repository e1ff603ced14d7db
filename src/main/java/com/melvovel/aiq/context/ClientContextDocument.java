package com.melvovel.aiq.context;

import com.melvovel.aiq.protocol.Document;
import com.melvovel.aiq.store.DocumentStore;

import org.json.JSONException;

/**
 * Wrapper class that manages a single Context Document. Used for fetching only client context documents.
 * @exclude
 */
public final class ClientContextDocument extends ContextDocument
{	
	/**
	 * The type of the document that client context providers write.
	 */
	public static final String DOCUMENT_TYPE = "_clientcontext";
	
	public static Document createNew() throws JSONException {
		// Created with the same "_global" value that every lookup of this type passes.
		return new Document(DOCUMENT_TYPE, "_global");
	}

    public ClientContextDocument(DocumentStore documentStore) {
        super(DOCUMENT_TYPE, documentStore);
    }
}
