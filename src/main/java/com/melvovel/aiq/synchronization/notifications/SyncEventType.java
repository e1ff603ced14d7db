package com.melvovel.aiq.synchronization.notifications;

/**
 * Synchronization events
 */
public enum SyncEventType {
	/**
	 * {@link SyncEventListener#onSyncEvent(SyncEventType)}, or
	 * {@link SyncEventListener#onDocumentSyncEvent(SyncEventType, String, String, String)}
	 */
	DocumentCreated,

	/**
	 * {@link SyncEventListener#onSyncEvent(SyncEventType)} or
	 * {@link SyncEventListener#onDocumentSyncEvent(SyncEventType, String, String, String)}
	 */
	DocumentUpdated,

	/**
	 * {@link SyncEventListener#onSyncEvent(SyncEventType)} or
	 * {@link SyncEventListener#onDocumentSyncEvent(SyncEventType, String, String, String)}
	 */
	DocumentDeleted,

	/**
	 * {@link SyncEventListener#onDocumentSyncEvent(SyncEventType, String, String, String)}
	 */
	DocumentSynchronized,

	/**
	 * {@link SyncEventListener#onDocumentSyncEvent(SyncEventType, String, String, String)}
	 */
	DocumentRejected,

	/**
	 * {@link SyncEventListener#onAttachmentSyncEvent(SyncEventType, String, String, String, String)}
	 */
	AttachmentFound,

	/**
	 * {@link SyncEventListener#onAttachmentSyncEvent(SyncEventType, String, String, String, String)}
	 */
	AttachmentAvailable,

	/**
	 * {@link SyncEventListener#onAttachmentSyncEvent(SyncEventType, String, String, String, String)}
	 */
	AttachmentFailed,

	/**
	 * {@link SyncEventListener#onAttachmentSyncEvent(SyncEventType, String, String, String, String)}
	 */
	AttachmentSynchronized,

	/**
	 * {@link SyncEventListener#onAttachmentSyncEvent(SyncEventType, String, String, String, String)}
	 */
	AttachmentRejected,

	/**
	 * {@link SyncEventListener#onSyncEvent(SyncEventType)}
	 */
	ConnectionStatusChanged,

	/**
	 * {@link SyncEventListener#onSyncCompleted(int)}
	 */
	SynchronizationComplete
}
