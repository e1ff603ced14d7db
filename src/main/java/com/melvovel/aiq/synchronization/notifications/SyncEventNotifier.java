/*
 * Lets listeners register for and unregister from sync event callbacks.
 */
package com.melvovel.aiq.synchronization.notifications;

public interface SyncEventNotifier {
	void addListener(SyncEventListener listener);

	void removeListener(SyncEventListener listener);
}
