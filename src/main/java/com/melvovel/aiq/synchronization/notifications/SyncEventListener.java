package com.melvovel.aiq.synchronization.notifications;

/**
 * Every callback is a no-op, so subclasses override only the events they care about. Callers can
 * invoke any method without checking for an override.
 */
public abstract class SyncEventListener {

	/**
	 * OutOfMemoryError is currently the only reason passed to onSyncFailed.
	 */
	public enum SyncFailureReason {
		/**
		 * A sync could not be completed because the application ran out of
		 * memory.
		 */
		OutOfMemoryError
	}

	/** Protected constructor */
	protected SyncEventListener() {
	}

	/**
	 * Event indicating that a sync has started.
	 */
	public void onSyncStarted() {
	}

	/** Generic sync event **/
	public void onSyncEvent(final SyncEventType eventType) {

	}

	/**
	 * Document sync event
	 * 
	 * @param eventType
	 *            the type of the document event
	 * **/
	public void onDocumentSyncEvent(final SyncEventType eventType, final String id, final String type,
			final String solution) {
	}

	/** Attachment sync event **/
	public void onAttachmentSyncEvent(final SyncEventType eventType, final String docId, final String attachmentName,
			final String documentType, final String solution) {
	}

	/** Download progress event **/
	public void onDownloadProgress(final double progress, final String id, final String type,
			final String contentType, final String solution) {

	}

	/**
	 * Sync complete event
	 * 
	 * @param syncResult
	 *            the result of the sync
	 * */
	public void onSyncCompleted(int syncResult) {
	}

	/**
	 * Called when the result of a sync changes.
	 * 
	 * @param syncResult
	 *            The new result of the sync.
	 */
	public void onSyncResultChanged(int syncResult) {
	}

	/**
	 * Unexpected errors occurred during synchronization.
	 * 
	 * @param reason
	 *            the reason the sync failed
	 */
	public void onSyncFailed(SyncFailureReason reason) {
	}
}
