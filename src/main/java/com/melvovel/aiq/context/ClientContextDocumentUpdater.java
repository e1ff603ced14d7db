package com.melvovel.aiq.context;

import android.content.Context;
import android.util.Log;

import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.protocol.Document;
import com.melvovel.aiq.protocol.SyncStatus;
import com.melvovel.aiq.store.DocumentStore;
import com.melvovel.aiq.store.DocumentStoreImpl;
import com.melvovel.aiq.store.StoreException;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Used to update client context documents
 *
 * @exclude
 */
public final class ClientContextDocumentUpdater {

	private static final String TAG = ClientContextDocumentUpdater.class.getSimpleName();

	private final DocumentStore documentStore;
	private final JSONObject documentContent;
	private final Document document;
	private boolean documentIsNew;

	/**
	 *
	 * Creates a new context document updater.
	 * @param context Context used to open the account's document store
	 *
	 */
	public ClientContextDocumentUpdater(Context context) throws StoreException, JSONException {
		AiqAccountManager manager = AiqAccountManager.getInstance();
		this.documentStore = DocumentStoreImpl.forAccount(context, manager.getAccount());
		// Must run after documentStore is assigned, because the lookup uses it.
		this.document = getOrCreateDocument();
		documentContent = document.getDocumentContent();
	}

	/**
	 * Keeps the first document and deletes any others. documentIsNew later picks insert or update
	 * in commit.
	 */
	private Document getOrCreateDocument() throws StoreException, JSONException {
		// Use the first found document and delete any extra ones
		Document document;

		List<Document> documentList = documentStore.getAllDocumentsByTypeWithStatus(ClientContextDocument.DOCUMENT_TYPE, SyncStatus.NOT_DELETED, "_global");
		if(documentList.size() > 0) {
			document = documentList.get(0);
			documentIsNew = false;
			// Starts at 1 so that the kept document is not deleted.
			for(int n=1; n<documentList.size(); ++n) {
				Log.w(TAG, "More than one context document in store! Deleting extra [id]: [" + documentList.get(n).getId() + "]");
				documentStore.delete(documentList.get(n).getId(), "_global");
			}
		} else {
			document = ClientContextDocument.createNew();
			documentIsNew = true;
		}
		Log.d(TAG, "Using context document [id, isNew]: [" + document.getId() + ", " + documentIsNew + "]");
		return document;
	}

	/**
	 * Fetches most recent data from context provider.
	 *
	 * @param contextProvider The context provider to extract data from.
	 * @exclude
	 */
	public void update(ContextProvider contextProvider) throws JSONException {
		// Starts as "" so that the log line works even if getProviderName throws.
		String providerName = "";
		try {
			providerName = contextProvider.getProviderName();
			JSONObject contextData = contextProvider.fetchData();

			// A null result removes that provider's entry. All changes stay in memory until
			// commit.
			if(contextData == null) {
				documentContent.remove(providerName);
			} else {
				documentContent.put(providerName, contextData);
			}
		} catch (Exception ex) {
			Log.e(TAG, "Exception when updating context for provider [providerName]: [" + providerName + "]", ex);
		}
	}

	/**
	 * Writes all modifications made in the handled context document to the document store.
	 *
	 */
	public void commit() throws StoreException, JSONException {

		try {
			document.setDocumentContent(documentContent);
			if(documentIsNew) {
				document.setSyncStatus(SyncStatus.CREATED);
				documentStore.insert(document);
			} else {
				document.setSyncStatus(SyncStatus.UPDATED);
				documentStore.update(document);
			}
		} catch (StoreException | JSONException ex) {
			Log.e(TAG, "Exception when setting or updating context document content [id, isNew]: [" + document.getId() + ", " + documentIsNew + "]", ex);
			// Rethrown after logging so the caller knows the write failed.
			throw ex; // Rethrow
		}
	}

	/**
	 * Destroys the updater  and closes the store
	 * @exclude
	 */
	public void destroy() {
		this.documentStore.close();
	}
}
