package com.melvovel.aiq.synchronization.remote;

import android.util.Log;

import com.melvovel.aiq.protocol.Attachment;
import com.melvovel.aiq.protocol.Document;
import com.melvovel.aiq.protocol.DownloadStatus;
import com.melvovel.aiq.protocol.SyncStatus;
import com.melvovel.aiq.store.AttachmentFileStore;
import com.melvovel.aiq.store.DocumentStore;
import com.melvovel.aiq.store.StoreException;
import com.melvovel.aiq.synchronization.AiqSyncAdapter;
import com.melvovel.aiq.synchronization.SyncCancelledException;
import com.melvovel.aiq.synchronization.notifications.SyncEventListener;
import com.melvovel.aiq.synchronization.notifications.SyncEventType;
import com.melvovel.aiq.synchronization.notifications.SyncEventsQueue;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages retrieval of documents and attachments from the backend.
 * <p/>
 * Backend documents are streamed using an {@link com.fasterxml.jackson.core.JsonParser} from the backend's
 * <i>changes feed</i> and written to the local store one by one. Attachments of these documents are downloaded
 * asynchronously; downloads that did not start or failed are retried at the end of the synchronization.
 */
public final class RemoteSynchronizer {

	/** JSON change-array name. */
	public static final String CHANGES = "changes";
	/** JSON links-object name. */
	public static final String LINKS = "links";

	private static final String TAG = RemoteSynchronizer.class.getSimpleName();

	private final DocumentStore store;
	private final AttachmentFileStore fileStore;
	private final ChangeFeedDownloader changeFeedDownloader;
	private final AttachmentsDownloader attachmentDownloader;
	private final SyncEventsQueue eventsQueue;

	/**
	 * @param store                 The local document store.
	 * @param fileStore             Used for manipulating the folder where attachments will be downloaded.
	 * @param changeFeedDownloader  Downloader that retrieves the change feed stream from backend.
	 * @param attachmentDownloader  Downloader that retrieves attachment files from backend.
	 * @param eventListener         Listener of remote synchronizer events.
	 */
	public RemoteSynchronizer(
			DocumentStore store,
			AttachmentFileStore fileStore,
			ChangeFeedDownloader changeFeedDownloader,
			AttachmentsDownloader attachmentDownloader,
			SyncEventListener eventListener) {

		this.store = store;
		this.fileStore = fileStore;
		this.changeFeedDownloader = changeFeedDownloader;
		this.attachmentDownloader = attachmentDownloader;
		// Events are only collected here. The listener is called when invokeAll runs.
		this.eventsQueue = new SyncEventsQueue(eventListener);
	}

	/**
	 * Downloads and stores the latest changes from backend. The method is blocking until all changes
	 * have been handled; attachment downloads continue in the background (see {@link #waitForPendingDownloads()}).
	 *
	 * @param resetBeforeSync Whether local database should be cleared before the sync process starts.
	 * @throws StoreException           On any sync database access error.
	 * @throws IOException              On any backend connection error.
	 * @throws JSONException            On any Json parsing error of the backend response stream.
	 */
	public void update(boolean resetBeforeSync) throws StoreException, IOException, JSONException {
		Log.d(TAG, "Starting remote synchronization");

		// If we are resetting the sync before update, remove all existing data.
		if (resetBeforeSync) {
			store.clean();
		}

		// Cancellation before the feed makes this return quietly. Cancellation seen later throws
		// SyncCancelledException.
		if (!AiqSyncAdapter.isCancelled()) {
			// Get feed and insert changes sequentially.
			downloadAndHandleChangeFeed();
			Log.d(TAG, "Change feed processed, firing events");

			// Invoke all queued sync events.
			eventsQueue.invokeAll();
			Log.d(TAG, "All events processed");

			//Check for cancelation
			if (AiqSyncAdapter.isCancelled()) {
				throw new SyncCancelledException();
			}

			// Remove all stale attachments files.
			if (resetBeforeSync) {
				// Stale files are removed only after a reset, and only once the new feed is
				// stored.
				List<Attachment> staleAttachments = store.fetchAndClearStaleAttachments();
				Log.i(TAG, "Clearing stale attachments [numberOfAttachments]: [" + staleAttachments.size());
				for (Attachment attachment : staleAttachments) {
					fileStore.delete(attachment.getDocId(), attachment.getName(), attachment.getContentType(), attachment.getSolution());
				}
			}

			if (AiqSyncAdapter.isCancelled()) {
				throw new SyncCancelledException();
			}

			// Retry all failed downloads.
			retryFailedDownloads();
			Log.d(TAG, "Finished remote synchronization");
		}
	}

	/**
	 * Parses the change feed and handles each change.
	 * Handling is done with a {@link com.fasterxml.jackson.core.JsonParser} document streamer, because the stream might be very large.
	 * Only the "changes" array and the "links" object are handled.
	 *
	 * @throws IOException    On any backend connection error.
	 * @throws StoreException On database access errors.
	 * @throws JSONException  If the links object cannot be converted.
	 */
	private void downloadAndHandleChangeFeed() throws IOException, StoreException, JSONException {
		// A MappingJsonFactory gives the parser an object codec, which readValueAsTree needs to
		// build trees for the changes and the links object.
		JsonFactory factory = new MappingJsonFactory();
		JsonParser parser = factory.createParser(changeFeedDownloader.getChangesStream());
		JsonToken current;

		// The loop ends at an END_OBJECT token, at the end of the stream (null) or on
		// cancellation. The nameless root START_OBJECT falls through both cases.
		while ((current = parser.nextToken()) != JsonToken.END_OBJECT && current != null && !AiqSyncAdapter.isCancelled()) {
			String name = parser.getCurrentName();
			switch (current) {
				case START_ARRAY:
					if (CHANGES.equals(name)) {
						handleChangesArray(parser);
					}
					break;
				case START_OBJECT:
					if (name != null) {
						//Check for 'links'
						if (name.equals(LINKS)) {
							JSONObject json = new JSONObject();
							// The tree is turned into an org.json object through its text form and
							// wrapped under "links" before the downloader sees it.
							json.put(LINKS, new JSONObject(parser.readValueAsTree().toString()));
							changeFeedDownloader.updateChangesUrl(json);
						}
					}
					break;
			}
		}
		parser.close();
	}

	/**
	 * Reads the array of document changes and tries to store the data.
	 */
	private void handleChangesArray(JsonParser parser) throws IOException, JSONException, StoreException, SyncCancelledException {
		// Start to insert changes.
		store.beginTransaction();
		boolean successful = false;
		try {
			// readValueAsTree consumes a whole element, so each nextToken lands on the next
			// element's start or on END_ARRAY.
			while (parser.nextToken() != JsonToken.END_ARRAY) {
				// Check if we got a stop signal from the android service.
				if (AiqSyncAdapter.isCancelled()) {
					throw new SyncCancelledException();
				}

				// Inserts next document.
				ObjectNode obj = parser.readValueAsTree();
				handleDocument(obj);
			}
			successful = true;
		} finally {
			// Runs on normal completion and also when cancellation or an error leaves the loop,
			// which rolls back the changes applied so far.
			store.endTransaction(successful);
		}
	}

	/**
	 * Handles a single document from the change feed: inserts, updates or deletes it in the local store and
	 * starts downloads of its attachments when needed.
	 * <p/>
	 * If the document has a _content property, its fields are moved to the root level of the document
	 * via {@link #moveContentToRoot(ObjectNode)}.
	 *
	 * @param document A document read from the change feed containing all document information.
	 * @throws com.melvovel.aiq.store.StoreException		On any error that occurred while storing the document or attachment.
	 * @throws IOException											On any error while resolving attachment paths.
	 */
	private void handleDocument(ObjectNode document) throws StoreException, IOException {
		// Skip empty entries.
		if (document == null || document.isNull()) {
			return;
		}

		// Every change needs _type and _id, because get returns null for a missing field.
		String type = document.get("_type").textValue();
		String id = document.get("_id").textValue();

		// If the document has no solution, it belongs to the global solution.
		String solution;
		if (document.has("_solution")) {
			solution = document.get("_solution").textValue();
		} else {
			solution = "_global";
			// Written back so that the stored content carries the solution too.
			document.put("_solution", solution);
		}

		Log.d(TAG, "ID: " + id + " Solution: " + solution);

		// Flatten the _content object into the root level.
		if (document.has("_content")) {
			// Flattening runs before the payload check and before _deleted, _rev and _launchable
			// are read, so those may come from _content. A _content field replaces a root field of
			// the same name. For example, {"_id":"a","_content":{"x":1}} becomes
			// {"_id":"a","x":1}.
			moveContentToRoot(document);
		}

		// Backend messages without payload cannot be processed, so just skip them.
		if (type.equals("_backendmessage")) {
			// A deletion of a backend message is still processed without a payload.
			if (!document.hasNonNull("_deleted") && !document.hasNonNull("payload")) {
				Log.e(TAG, "No payload found, can't process this message properly");
				return;
			}
		}

		// path yields a missing node for absent fields, so these read as false, 0 and null.
		boolean deleted = document.path("_deleted").booleanValue();
		long revision = document.path("_rev").longValue();
		String launchable = document.path("_launchable").textValue();

		// Collect the attachments of the document.
		JsonNode attaches = document.get("_attachments");
		ArrayList<Attachment> attachmentsList;
		if (attaches != null) {
			attachmentsList = new ArrayList<Attachment>(attaches.size());
			Iterator<Map.Entry<String, JsonNode>> fields = attaches.fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> nextAttach = fields.next();
				Attachment attachment = new Attachment(id, type, nextAttach.getKey(), nextAttach.getValue(), solution);
				attachment.setLocalPath(fileStore.getAttachmentPath(id, attachment.getName(), attachment.getContentType(), solution));
				attachmentsList.add(attachment);
			}
		} else {
			attachmentsList = new ArrayList<Attachment>(0);
		}

		if (deleted) {
			// Delete the document and any associated attachments.
			deleteDocument(id, type, solution);
		} else {
			// Fetch existing document.
			Document existing = store.getDocument(id, solution);

			// Insert or update document, marking it as synced.
			document.put("_status", SyncStatus.SYNCED.toString());
			if (existing == null) {
				String content = document.toString();
				// This is a new document.
				insertDocument(id, type, revision, launchable, attachmentsList, content, solution);
			} else if (revision != existing.getRevision()) {
				String content = document.toString();
				// The revision differs, update local version.
				updateDocument(id, type, revision, launchable, attachmentsList, content, existing, solution);
			}
		}

		// Start downloads for new, updated or not yet downloaded attachments.
		for (Attachment att : attachmentsList) {
			Attachment storedAttachment = store.getAttachment(att.getDocId(), att.getName(), solution);

			if (shouldDownloadAttachment(att, storedAttachment)) {
				// Marked IN_PROGRESS before the task starts, so a later check in this sync does
				// not queue it again.
				store.setAttachmentDownloadStatus(att.getDocId(), att.getName(), DownloadStatus.IN_PROGRESS, solution);
				DownloadManager.startAttachmentDownload(
						new BackgroundDownloader(att, attachmentDownloader));
			}
		}
	}

	/**
	 * Moves all _content fields to be on the root level of the document and removes the _content field.
	 *
	 * @param document The parent document node.
	 */
	private void moveContentToRoot(ObjectNode document) {
		JsonNode docContent = document.get("_content");
		Iterator<String> fieldNames = docContent.fieldNames();
		while (fieldNames.hasNext()) {
			String fieldName = fieldNames.next();
			document.put(fieldName, docContent.get(fieldName));
		}
		document.remove("_content");
	}

	/**
	 * Inserts a new document (and the associated attachments).
	 *
	 * @throws com.melvovel.aiq.store.StoreException
	 */
	private void insertDocument(String id, String type, long revision, String launchable,
	                            ArrayList<Attachment> attachmentsList, String content, String solution) throws StoreException {
		// The check avoids building the log string when verbose logging is off.
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "Inserted document [id, type, rev]: [" + id + ", " + type + ", " + revision + "]");
		}

		store.insert(id, type, revision, launchable, attachmentsList, content, SyncStatus.SYNCED, solution);
		eventsQueue.push(SyncEventType.DocumentCreated, id, type, solution);
	}

	/**
	 * Updates an existing document with new document data (and new attachments).
	 *
	 * @throws com.melvovel.aiq.store.StoreException
	 */
	private void updateDocument(String id, String type, long revision, String launchable,
	                            ArrayList<Attachment> attachmentsList, String content, Document currentDocument, String solution) throws StoreException {
		SyncStatus oldStatus = currentDocument.getSyncStatus();
		long oldRevision = currentDocument.getRevision();

		// Local pending changes are not merged. The backend version replaces them and only a
		// warning is logged.
		if (SyncStatus.SYNCED != oldStatus) {
			// Local pending changes are overwritten by the backend version.
			Log.w(TAG, "A document with pending changes was overwritten by the backend [id]: [" + id + "]");
		}
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "Updated document [id, type, old-status, old-rev, new-rev]: [" + id + ", " + type + ", "
					+ oldStatus + ", " + oldRevision + ", " + revision + "]");
		}

		store.update(id, type, revision, launchable, attachmentsList, content, SyncStatus.SYNCED, solution);
		eventsQueue.push(SyncEventType.DocumentUpdated, id, type, solution);
	}

	/**
	 * Deletes a document if it exists.
	 *
	 * @param documentId The document to delete.
	 * @throws com.melvovel.aiq.store.StoreException
	 */
	private void deleteDocument(String documentId, String documentType, String solution) throws StoreException {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "Deleted document [id]: [" + documentId + "]");
		}

		// Files, downloads and the event are handled only when the store removed a row. Deleting
		// an unknown document does nothing.
		if (store.delete(documentId, solution)) {
			// Also remove any attachments and cancel attachment downloads.
			fileStore.deleteByDocumentAndSolution(documentId, solution);
			DownloadManager.cancelAttachmentDownloadsForDocument(documentId);
			eventsQueue.push(SyncEventType.DocumentDeleted, documentId, documentType, solution);
		}
	}

	/**
	 * Checks if an attachment should be downloaded.
	 *
	 * @param attachment       The actual attachment to be downloaded.
	 * @param storedAttachment The stored attachment in the db
	 * @return True, if the attachment should be downloaded, otherwise false.
	 */
	private boolean shouldDownloadAttachment(Attachment attachment, Attachment storedAttachment) {
		// Download when nothing is stored yet, when the feed has a newer revision, or when the
		// stored status asks for a first or repeated attempt.
		return storedAttachment == null
				|| attachment.getRevision() > storedAttachment.getRevision()
				|| storedAttachment.getDownloadStatus() == DownloadStatus.NOT_STARTED
				|| storedAttachment.getDownloadStatus() == DownloadStatus.SHOULD_RETRY;
	}

	/**
	 * Blocks until all pending attachment downloads have finished or the sync process is cancelled,
	 * checking every 5 seconds.
	 */
	public void waitForPendingDownloads() {
		Log.d(TAG, "Starting to wait for downloads");
		// Returns as soon as the sync is cancelled, even with downloads still active.
		while (DownloadManager.getNumberOfActiveTasks() > 0 && !AiqSyncAdapter.isCancelled()) {
			Log.d(TAG, "Number of active tasks: " + DownloadManager.getNumberOfActiveTasks());
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				// ignore this exception.
			}
		}
	}

	/**
	 * Restarts attachment downloads that did not start or should be retried.
	 *
	 * @throws com.melvovel.aiq.store.StoreException
	 */
	private void retryFailedDownloads() throws StoreException {
		List<Attachment> attachments = store.getAllAttachmentsWithDownloadStatus(
				new DownloadStatus[]{DownloadStatus.SHOULD_RETRY, DownloadStatus.NOT_STARTED}, null);
		for (Attachment attachment : attachments) {
			// Each listed attachment is read again and checked before a new download is started.
			Attachment storedAttachment = store.getAttachment(attachment.getDocId(), attachment.getName(),
					attachment.getSolution());
			if (shouldDownloadAttachment(attachment, storedAttachment)) {
				Log.v(TAG, "Downloading attachment (retry) [documentId, name, contentType]: [" +
						attachment.getDocId() + ", " + attachment.getName() + ", " + attachment.getContentType() + "]");

				store.setAttachmentDownloadStatus(attachment.getDocId(), attachment.getName(), DownloadStatus.IN_PROGRESS,
						attachment.getSolution());
				DownloadManager.startAttachmentDownload(
						new BackgroundDownloader(attachment, attachmentDownloader));
			}
		}
	}

	/**
	 * Task that downloads a single attachment. Attachments of launchables are ordered first,
	 * then attachments of system types (types starting with "_").
	 */
	public static final class BackgroundDownloader implements Comparable<BackgroundDownloader>, Runnable {
		private final Attachment attachment;
		private final AttachmentsDownloader attachmentDownloader;

		public BackgroundDownloader(Attachment attachment, AttachmentsDownloader attachmentDownloader) {
			this.attachment = attachment;
			this.attachmentDownloader = attachmentDownloader;
		}

		@Override
		public void run() {
			// A task without an attachment does nothing.
			if (attachment != null) {
				Log.v(TAG, "Downloading attachment [id, name]: [" + attachment.getDocId() + ", "
						+ attachment.getName() + "]");
				// A cancel ends the task here: nothing else on the pool's thread would catch it.
				try {
					attachmentDownloader.downloadAttachment(attachment);
				} catch (SyncCancelledException e) {
					Log.d(TAG, "Attachment download cancelled [id, name]: [" + attachment.getDocId() + ", "
							+ attachment.getName() + "]");
				}
			}
		}

		public Attachment getAttachment() {
			return attachment;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof BackgroundDownloader && equals((BackgroundDownloader) o);
		}

		private boolean equals(BackgroundDownloader o) {
			// Equality uses document id and name only, not solution or revision.
			return attachment.getDocId().equals(o.getAttachment().getDocId())
					&& attachment.getName().equals(o.getAttachment().getName());
		}

		@Override
		public int hashCode() {
			return attachment.hashCode();
		}

		/**
		 * Launchable attachments sort first (-1), then other types starting with "_", then the
		 * rest. Attachments of equal rank compare as 0, whatever their document. "_launchable"
		 * starts with "_" too, but it is matched first.
		 */
		@Override
		public int compareTo(BackgroundDownloader other) {
			int result = 0;
			if (belongsToLaunchable()) {
				result = other.belongsToLaunchable() ? 0 : -1;
			} else if (other.belongsToLaunchable()) {
				result = 1;
			} else if (belongsToSystemType()) {
				result = other.belongsToSystemType() ? 0 : -1;
			} else if (other.belongsToSystemType()) {
				result = 1;
			}
			return result;
		}

		private boolean belongsToLaunchable() {
			return attachment.getDocumentType().equals("_launchable");
		}

		private boolean belongsToSystemType() {
			return attachment.getDocumentType().startsWith("_");
		}
	}
}
