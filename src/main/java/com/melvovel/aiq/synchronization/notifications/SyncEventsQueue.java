/*
 * Buffers document sync events during a pass and delivers them later to a single listener in one
 * batch. push records an event only when a listener exists. invokeAll calls onDocumentSyncEvent
 * for each event in push order and then empties the buffer.
 */
package com.melvovel.aiq.synchronization.notifications;

import android.util.Log;

import java.util.ArrayList;

public final class SyncEventsQueue {

	/**
	 * Non-static inner class holding the arguments of one pending event.
	 */
	private class SyncEventData {
		public SyncEventType eventType;
		public String id;
		public String documentType;
		public String solution;
	}

	private static final String TAG = SyncEventsQueue.class.getSimpleName();

	private final ArrayList<SyncEventData> delayedEvents = new ArrayList<SyncEventData>();
	private final SyncEventListener eventListener;

	public SyncEventsQueue(final SyncEventListener eventListener) {
		this.eventListener = eventListener;
	}

	public void push(final SyncEventType eventType, final String id, final String documentType, final String solution) {
		if (eventListener != null) {
			SyncEventData eventData = new SyncEventData();
			eventData.eventType = eventType;
			eventData.id = id;
			eventData.documentType = documentType;
			eventData.solution = solution;

			delayedEvents.add(eventData);
		}
	}

	public void invokeAll() {
		// Clear batched events if no listener has been registered;
		// there is nobody to deliver them to
		if (eventListener == null) {
			Log.d(TAG, "Nobody is listening for sync events; doing nothing");
			delayedEvents.clear();
			return;
		}

		try {
			for (SyncEventData eventData : delayedEvents) {
				eventListener.onDocumentSyncEvent(eventData.eventType, eventData.id, eventData.documentType,
						eventData.solution);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception invoking onDocumentSyncEvent on listener: ", e);
		}
		// Cleared even after a listener exception, so events after the failing one are dropped
		// rather than delivered on the next invokeAll.
		delayedEvents.clear();
	}
}
