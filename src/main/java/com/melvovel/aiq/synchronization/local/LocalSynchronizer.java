/*
 * Uploads locally created, updated and deleted documents and then pending attachments, and writes
 * the upload outcome back into the document store. update() drives one pass: it loads changed
 * documents into documentsToSync and strips their fields by status, then hands them to the
 * uploader. It then marks successes SYNCED with their new revision or deletes them, marks
 * permanent failures as rejected, and flushes the queued sync events to the listener.
 * documentsToSync and documentsToDelete carry state between those steps. Cancellation is checked
 * before each upload phase by throwing SyncCancelledException.
 */
package com.melvovel.aiq.synchronization.local;

import android.util.Log;

import com.melvovel.aiq.protocol.Attachment;
import com.melvovel.aiq.protocol.Document;
import com.melvovel.aiq.protocol.SyncStatus;
import com.melvovel.aiq.protocol.UploadResult;
import com.melvovel.aiq.store.DocumentStore;
import com.melvovel.aiq.store.StoreException;
import com.melvovel.aiq.synchronization.AiqSyncAdapter;
import com.melvovel.aiq.synchronization.SyncCancelledException;
import com.melvovel.aiq.synchronization.notifications.SyncEventListener;
import com.melvovel.aiq.synchronization.notifications.SyncEventType;
import com.melvovel.aiq.synchronization.notifications.SyncEventsQueue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public final class LocalSynchronizer {
	private static final String RESERVED_PREFIX = "_";

	private static final String TAG = LocalSynchronizer.class.getSimpleName();
	/**
	 * Statuses of documents that still have local changes to push; a document left in one of these
	 * statuses is picked up again on the next update().
	 */
	private static final SyncStatus[] STATUS_FOR_UPDATE = { SyncStatus.DELETED, SyncStatus.CREATED, SyncStatus.UPDATED };

	/**
	 * Reserved keys (prefix "_") kept per status; any other "_" key is stripped before upload.
	 * Inserts carry no _rev, updates add _rev, and deletes add both _rev and _deleted.
	 */
	private static final List<String> preservedKeysForInsert = Arrays.asList("_id", "_type", "_launchable", "_solution");
	private static final List<String> preservedKeysForUpdate = Arrays.asList("_id", "_type", "_launchable", "_rev",
			"_solution");
	private static final List<String> preservedKeysForDelete = Arrays.asList("_id", "_type", "_launchable", "_rev",
			"_deleted", "_solution");

	private final SyncEventsQueue eventsQueue;
	/**
	 * Keyed by id alone, so two changed documents sharing an id leave only the later one in the
	 * batch.
	 */
	private final Map<String, Document> documentsToSync = new HashMap<String, Document>();
	private final List<Attachment> attachmentsToSync = new ArrayList<Attachment>();

	/**
	 * Ids whose local change is a deletion; an id leaves this set only after its store deletion
	 * succeeds, and the set is not cleared at the start of a pass.
	 */
	private final Set<String> documentsToDelete = new HashSet<String>();

	private final DocumentStore store;
	private final LocalChangesUploader uploader;

	public LocalSynchronizer(DocumentStore store, LocalChangesUploader uploader, SyncEventListener eventListener) {
		this.store = store;
		this.uploader = uploader;
		eventsQueue = new SyncEventsQueue(eventListener);
	}

	/**
	 * Cancellation is checked at the start and again before each upload phase, so a cancel between
	 * phases stops before any further upload.
	 */
	public void update() throws StoreException {
		if (AiqSyncAdapter.isCancelled()) {
			throw new SyncCancelledException();
		}

		initializeDocumentsToSync();

		if (!documentsToSync.isEmpty()) {
			if (AiqSyncAdapter.isCancelled()) {
				throw new SyncCancelledException();
			}
			Log.i(TAG, "Synchronizing " + documentsToSync.size() + " document(s) from local client");
			// All store writes for the batch finish before any queued event reaches the listener.
			syncDocuments();
			// Deliver all batched events to the listener
			eventsQueue.invokeAll();
		} else {
			Log.i(TAG, "No documents to synchronize");
		}

		// Attachments are gathered after the document pass has written its statuses, so this store
		// query runs against the updated document states.
		initializeAttachmentsToSync();

		if (!attachmentsToSync.isEmpty()) {
			if (AiqSyncAdapter.isCancelled()) {
				throw new SyncCancelledException();
			}
			Log.i(TAG, "Synchronizing " + attachmentsToSync.size() + " attachments(s) from local client");
			syncAttachments();
		} else {
			Log.i(TAG, "No attachments to synchronize");
		}
	}

	private void initializeAttachmentsToSync() throws StoreException {
		attachmentsToSync.clear();
		attachmentsToSync.addAll(store.getAllPendingAttachmentsForSyncedDocuments());
	}

	private void initializeDocumentsToSync() throws StoreException {
		documentsToSync.clear();
		for (Document document : store.getAllDocumentsWithStatus(STATUS_FOR_UPDATE, null)) {
			// The status is read per document to choose which keys to strip and whether the id
			// goes into documentsToDelete.
			SyncStatus syncStatus = store.getSyncStatus(document.getId(), document.getSolution());
			prepareDocumentForSync(document, syncStatus);
			// The document is added even when prepareDocumentForSync took its unexpected-status
			// branch, in which case it is uploaded unstripped.
			documentsToSync.put(document.getId(), document);

			if (syncStatus == SyncStatus.DELETED) {
				documentsToDelete.add(document.getId());
			}
		}
	}

	private void prepareDocumentForSync(Document document, SyncStatus syncStatus) {
		switch (syncStatus) {
		case CREATED:
			removeReservedFields(document, preservedKeysForInsert, false);
			break;
		case UPDATED:
			removeReservedFields(document, preservedKeysForUpdate, false);
			break;
		case DELETED:
			removeReservedFields(document, preservedKeysForDelete, true);
			break;

		default:
			Log.e(TAG, "Unexpected status when preparing document [docId, status]: [" + document.getId() + ", "
					+ syncStatus + "]");
		}
	}

	/**
	 * Walks the content keys once: a "_" key survives only if it is listed in preservedKeys, and a
	 * plain key survives unless removeContent is set. Example: content {_id, _rev, _x, title} with
	 * the insert list keeps _id and title; with the delete list and removeContent it keeps _id and
	 * _rev.
	 */
	private void removeReservedFields(Document document, List<String> preservedKeys, boolean removeContent) {
		Iterator<String> it = document.getDocumentContent().keys();
		while (it.hasNext()) {
			String key = it.next();
			if (key.startsWith(RESERVED_PREFIX)) {
				if (!preservedKeys.contains(key)) {
					// Removing through the iterator lets the loop keep walking the remaining keys.
					it.remove();
				}
			} else {
				if (removeContent) {
					it.remove();
				}
			}
		}
	}

	private void syncAttachments() throws StoreException, SyncCancelledException {
		try {
			// An IOException is only logged; the attachments are not retried within this pass.
			uploader.uploadAttachments(attachmentsToSync);
		} catch (IOException e) {
			Log.e(TAG, "Exception during attachment uploading: ", e);
		}
	}

	private void syncDocuments() throws StoreException, SyncCancelledException {
		UploadResult uploadResult = null;

		try {
			// The uploader receives a new list of the field-stripped documents prepared in
			// initializeDocumentsToSync.
			uploadResult = uploader.uploadDocuments(new ArrayList<Document>(documentsToSync.values()));
		} catch (final Exception e) {
			Log.e(TAG, "Exception during document uploading: ", e);
		}

		// Any upload exception is logged and leaves uploadResult null, so no store state changes
		// and the documents keep their pending status for the next pass.
		if (uploadResult != null) {
			handleSynchronizedDocuments(uploadResult.getSucceededDocuments());
			handleFailedDocuments(uploadResult.getFailedDocuments());
		}
	}

	/**
	 * For each id the backend accepted, updates the store and queues a DocumentSynchronized event.
	 * The event is queued whenever the id was in this batch, even if the store step failed and was
	 * only logged.
	 */
	private void handleSynchronizedDocuments(Map<String, Long> documents) {
		for (String id : documents.keySet()) {
			Document document = documentsToSync.get(id);
			try {
				synchronizeWithStore(documents, id, document.getSolution());
			} catch (Exception e) {
				Log.e(TAG, "Synchronization failed for document [id]: [" + id + "]");
			}
			if (document != null) {
				eventsQueue.push(SyncEventType.DocumentSynchronized, document.getId(), document.getType(),
						document.getSolution());
			}
		}
	}

	private void synchronizeWithStore(Map<String, Long> successes, String id, String solution) throws StoreException,
			JSONException {
		// Deleted documents are removed from the store outright; the others get the revision the
		// backend returned and are marked SYNCED.
		if (documentsToDelete.contains(id)) {
			Log.d(TAG, "Deleting document from local store [id, solution]: [" + id + ", " + solution + "]");
			store.delete(id, solution);
			documentsToDelete.remove(id);
		} else {
			// Reads the stored copy rather than the stripped upload copy, so the full content is
			// written back.
			Document document = store.getDocument(id, solution);
			document.setRevision(successes.get(id));
			Log.d(TAG, "Updated revision and status of document in local store [id, revision]: [" + id + ", "
					+ document.getRevision() + "]");

			document.setSyncStatus(SyncStatus.SYNCED);
			store.update(document);
		}
	}

	/**
	 * Error codes arrive per document id. 5xx codes leave the stored document untouched, so it is
	 * retried on the next pass; any other code marks it rejected and queues a DocumentRejected
	 * event. Example: 503 only logs a warning, 502 also sends a console message, and 409 marks the
	 * document rejected.
	 */
	private void handleFailedDocuments(Map<String, Integer> errors) throws StoreException {
		for (String id : errors.keySet()) {
			int error = errors.get(id);
			if (isTemporaryError(error)) {
				// 502: the Integration Adapter returned an invalid response
				if (error == 502) {
					SyncStatus syncStatus = store.getSyncStatus(id, documentsToSync.get(id).getSolution());
					String message = "Invalid response from the Integration Adapter when " + syncStatus.inPresentTense()
							+ " document " + id + ". Please see server logs for more details";
					JsConsoleMessenger.getInstance().sendMessage(message);
				}
				/*
				 * There's a chance that this could be a temporary error
				 * indicating that the backend is not available.
				 */
				Log.w(TAG,
						"A document could not be synchronized because the backend was temporarily unavailable [id, error]: ["
								+ id + ", " + error + "]");
			} else {
				// Re-read from the store because the uploaded copy had its fields stripped.
				Document document = documentsToSync.containsKey(id) ? store.getDocument(id, documentsToSync.get(id).getSolution()) : null;
				// An id that was not part of this batch yields null and nothing is recorded for
				// it.
				if (document != null) {
					/* This is most likely a rejected document */
					Log.w(TAG, "A document was rejected by the backend [id, solution, error]: [" + id + ", "
							+ document.getSolution() + ", " + error + "]");
					// The error code is converted through SyncStatus.fromErrorCode and stored as
					// the document's rejected status text.
					document.setRejectedStatus(SyncStatus.fromErrorCode(error, true).toString());
					store.update(document);
					eventsQueue.push(SyncEventType.DocumentRejected, document.getId(), document.getType(),
							document.getSolution());
				}
			}
		}
	}

	/** Any 5xx server error is treated as temporary. */
	public static boolean isTemporaryError(int error) {
		// Bounds are inclusive: 500 and 599 count as temporary, while 499 and 600 do not.
		return error >= 500 && error <= 599;
	}
}
