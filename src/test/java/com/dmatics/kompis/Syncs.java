/*
 * Registers one listener on the sync service's events notifier, reached through the binder
 * HostedContextImpl's AiqSyncService returns, and keeps that binder's SyncAdapter to tell whether
 * a sync is running. Completed results and document events are appended to public lists that tests
 * read. syncNow requests a sync and waits for a new result with the adapter idle; settle waits for
 * a quiet spell before clearing both lists.
 */
package com.dmatics.kompis;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.melvovel.aiq.protocol.Document;
import com.melvovel.aiq.store.DocumentStore;
import com.melvovel.aiq.store.DocumentStoreImpl;
import com.melvovel.aiq.synchronization.AiqSyncService;
import com.melvovel.aiq.synchronization.SyncAdapter;
import com.melvovel.aiq.synchronization.SyncServiceConnector;
import com.melvovel.aiq.synchronization.notifications.SyncEventListener;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Drives and watches the app's sync as its screens and timers do. */
public final class Syncs extends SyncEventListener {

    /**
     * Synchronized since the sync thread appends while the test thread reads.
     */
    public final List<Integer> results = Collections.synchronizedList(new ArrayList<Integer>());
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final SyncAdapter adapter;

    private Syncs() {
        AiqSyncService.InternalBinder binder = binder();
        adapter = binder.getSyncAdapter();
        binder.getSyncEventsNotifier().addListener(this);
    }

    /** The sync service's binder, as the app's screens bind it. */
    static AiqSyncService.InternalBinder binder() {
        Application app = RuntimeEnvironment.getApplication();
        return (AiqSyncService.InternalBinder) HostedContextImpl.service(new ComponentName(app, AiqSyncService.class)).onBind(new Intent());
    }

    /** Watches the app's sync from now on. */
    public static Syncs watch() {
        return new Syncs();
    }

    /**
     * Waits until a sync has succeeded and no sync has run for a second, then forgets what it saw.
     */
    public Syncs settle() throws Exception {
        // After the first success, the one-second quiet window restarts whenever a sync is running
        // or a new result arrives; a result 600 ms into the loop makes it last at least 1.6 s.
        Platform.await(() -> results.contains(SyncAdapter.RESULT_SUCCESS) && !adapter.isSynchronizing());
        long quiet = System.currentTimeMillis();
        int seen = results.size();
        while (System.currentTimeMillis() - quiet < 1000) {
            Platform.await(() -> true);
            if (adapter.isSynchronizing() || results.size() != seen) {
                quiet = System.currentTimeMillis();
                seen = results.size();
            }
            Thread.sleep(50);
        }
        // Clearing leaves later assertions seeing only what their own calls caused.
        results.clear();
        events.clear();
        return this;
    }

    @Override
    public void onSyncCompleted(int syncResult) {
        results.add(syncResult);
    }

    @Override
    public void onDocumentSyncEvent(com.melvovel.aiq.synchronization.notifications.SyncEventType eventType,
            String id, String type, String solution) {
        // Entries read as the event type, a space and the id, as in the DocumentRejected entries
        // tests look for.
        events.add(eventType + " " + id);
    }

    /** Requests a sync as the home screen does and answers its result. */
    public int syncNow() throws Exception {
        // The count is taken before the request so a result arriving at once still ends the wait;
        // the last entry is answered, which may belong to a later sync if several completed.
        int before = results.size();
        SyncServiceConnector.getInstance().requestSync();
        Platform.await(() -> results.size() > before && !adapter.isSynchronizing());
        return results.get(results.size() - 1);
    }

    public static DocumentStore store() {
        return DocumentStoreImpl.withSwitching(RuntimeEnvironment.getApplication());
    }

    public static Document document(String id, String solution) throws Exception {
        return store().getDocument(id, solution);
    }
}
