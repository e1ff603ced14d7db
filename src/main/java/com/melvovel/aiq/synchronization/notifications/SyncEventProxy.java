/*
 * Fans every SyncEventListener callback out to a list of registered listeners, while itself acting
 * as a single listener that sync code can be given. Each callback copies the list into an array
 * before looping, so a listener may add or remove listeners from inside a callback without
 * disturbing the current delivery. A single try wraps each loop. The first listener that throws
 * ends delivery of that event to the listeners after it, and the exception is logged rather than
 * passed to the caller.
 */
package com.melvovel.aiq.synchronization.notifications;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class SyncEventProxy extends SyncEventListener implements SyncEventNotifier {

	private static final String TAG = SyncEventProxy.class.getSimpleName();

	/**
	 * Plain ArrayList with no locking. The same listener added twice is called twice, and each
	 * removeListener call drops one occurrence.
	 */
	private final List<SyncEventListener> listeners = new ArrayList<SyncEventListener>();

	@Override
	public void addListener(SyncEventListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(SyncEventListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void onSyncStarted() {
		try {
			// The snapshot is taken first, because iterating the live list while a listener
			// changes it would throw ConcurrentModificationException.
			SyncEventListener[] syncListeners = new SyncEventListener[listeners.size()];
			listeners.toArray(syncListeners);
			// Listeners are called in the order they were added.
			for (SyncEventListener listener : syncListeners) {
				listener.onSyncStarted();
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception while invoking onSyncStarted", e);
		}
	}

	@Override
	public void onSyncEvent(final SyncEventType eventType) {
		try {
			SyncEventListener[] syncListeners = new SyncEventListener[listeners.size()];
			listeners.toArray(syncListeners);
			for (SyncEventListener listener : syncListeners) {
				listener.onSyncEvent(eventType);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception while invoking sync event [eventType]: [" + eventType + "]", e);
		}
	}

	/**
	 * The id, type and solution are passed unchanged to every listener.
	 */
	@Override
	public void onDocumentSyncEvent(SyncEventType eventType, String id, String type, String solution) {
		try {
			SyncEventListener[] syncListeners = new SyncEventListener[listeners.size()];
			listeners.toArray(syncListeners);
			for (SyncEventListener listener : syncListeners) {
				listener.onDocumentSyncEvent(eventType, id, type, solution);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception while invoking document sync event [eventType, id, type]: [" + eventType + ", " + id
					+ ", " + type + "]", e);
		}
	}

	@Override
	public void onAttachmentSyncEvent(final SyncEventType eventType, final String docId, final String attachmentName,
			final String documentType, final String solution) {
		try {
			SyncEventListener syncEventListeners[] = new SyncEventListener[listeners.size()];
			listeners.toArray(syncEventListeners);

			for (SyncEventListener listener : syncEventListeners) {
				listener.onAttachmentSyncEvent(eventType, docId, attachmentName, documentType, solution);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception while invoking attachment sync event [eventType, docId, attachmentName]: ["
					+ eventType + ", " + docId + ", " + attachmentName + "]", e);
		}

	}

	@Override
	public void onDownloadProgress(final double progress, final String id, final String type,
			final String contentType, final String solution) {
		try {
			SyncEventListener syncEventListeners[] = new SyncEventListener[listeners.size()];
			listeners.toArray(syncEventListeners);

			// The progress value is forwarded as given; no range is checked here.
			for (SyncEventListener listener : syncEventListeners) {
				listener.onDownloadProgress(progress, id, type, contentType, solution);
			}

		} catch (Exception e) {
			Log.e(TAG,
					"Exception while invoking download progress event [progress, id, type, contentType]: " + "["
							+ progress + ", " + id + ", " + type + ", " + contentType + "]", e);
		}
	}

	@Override
	public void onSyncCompleted(final int syncResult) {
		// A listener that throws here stops the remaining listeners from learning that the sync
		// completed.
		try {
			SyncEventListener syncEventListeners[] = new SyncEventListener[listeners.size()];
			listeners.toArray(syncEventListeners);

			for (SyncEventListener listener : syncEventListeners) {
				listener.onSyncCompleted(syncResult);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception while invoking onSyncCompleted [syncResult]: [" + syncResult + "]", e);
		}
	}

	@Override
	public void onSyncResultChanged(final int syncResult) {
		try {
			SyncEventListener syncEventListeners[] = new SyncEventListener[listeners.size()];
			listeners.toArray(syncEventListeners);

			for (SyncEventListener listener : syncEventListeners) {
				listener.onSyncResultChanged(syncResult);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception while invoking onSyncStatusChanged [syncResult]: [" + syncResult + "]", e);
		}
	}

	@Override
	public void onSyncFailed(SyncFailureReason reason) {
		try {
			SyncEventListener syncEventListeners[] = new SyncEventListener[listeners.size()];
			listeners.toArray(syncEventListeners);

			for (SyncEventListener listener : syncEventListeners) {
				listener.onSyncFailed(reason);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception while invoking onSyncFailed [reason]: [" + reason + "]", e);
		}
	}
}
