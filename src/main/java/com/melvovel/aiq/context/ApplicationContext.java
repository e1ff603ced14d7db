package com.melvovel.aiq.context;

import android.content.Context;
import android.util.Log;

import com.melvovel.aiq.store.DocumentStore;
import com.melvovel.aiq.store.DocumentStoreManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container for application context specific data
 *
 */
public final class ApplicationContext {

	private static final String TAG = ApplicationContext.class.getSimpleName();
	/**
	 * Created lazily once per process from the shared store. Later store changes go through
	 * setStore.
	 */
	private static ApplicationContext instance = null;
	private JSONObject content = null;
	private ContextUpdatedListener contextUpdatedListener;

	/**
	 * Any load failure leaves an empty object, so content is never null after construction.
	 */
	private ApplicationContext(DocumentStore documentStore) {
		try {
			content = new ClientContextDocument(documentStore).get("com.melvovel.aiq.apps");
		} catch(Exception ex) {
			Log.w(TAG, "Exception while initializing application context.", ex);
		}
		
		if (content == null) {
			content = new JSONObject();
		}
	}

	/**
	 * Get instance of ApplicationContext - note: for internal use only.
	 *
	 * @return Instance of ApplicationContext
	 */
	public static synchronized ApplicationContext getInstance(Context context) {
		if (instance == null) {
			// The application context is used so that the singleton holds no Activity.
			instance = new ApplicationContext(DocumentStoreManager.getInstance().getSharedDocumentStore(context.getApplicationContext()));
		}
		return instance;
	}

	/**
	 * Get raw content of application context document
	 *
	 * @return Content of the application context document
	 */
	public JSONObject getContent() {
		// Returns the live object, not a copy. Changes made through it skip the lock and the
		// listener.
		return content;
	}

	/**
	 * Set context updated listener
	 *
	 * @param contextUpdatedListener Context updated listener
	 */
	public void setContextUpdatedListener(ContextUpdatedListener contextUpdatedListener) {
		this.contextUpdatedListener = contextUpdatedListener;
	}

	/**
	 * Get field value from application context
	 *
	 * @param field Name of the field
	 * @return Value of the field
	 * @throws JSONException if field is not found
	 */
	public synchronized Object get(String field) throws JSONException {
		return content.get(field);
	}

	/**
	 * Set field value in application context
	 *
	 * @param field Name of the field
	 * @param value New value for field or null to remove the field
	 * @throws JSONException if value is not of approved JSON type
	 */
	public synchronized void set(String field, Object value) throws JSONException {
		// A null value removes the field. The listener is notified even when nothing changed, and
		// it runs while the lock is held.
		if (value == null) {
			content.remove(field);
		} else {
			content.put(field, value);
		}

		if (contextUpdatedListener != null) {
			contextUpdatedListener.onContextUpdated();
		}
	}
	
	/**
	 * Sets document store and reloads the content from it
	 * @param documentStore Document store
	 */
	public void setStore(DocumentStore documentStore) {
		// Not synchronized. If loading throws, content keeps its previous value.
		ClientContextDocument clientContextDocument = new ClientContextDocument(documentStore);
		
		try {
			content = clientContextDocument.get("com.melvovel.aiq.apps");
			if(content == null) {
				content = new JSONObject();
			}			
		} catch(Exception ex) {
			Log.w(TAG, "Exception while initializing application context.", ex);
		}
	}
}
