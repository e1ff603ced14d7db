/*
 * Exercises the app's document sync end to end against Platform. setUp starts Platform, attaches a
 * Syncs watcher before logging in so the login sync's result is recorded, then settles, which
 * waits for that success and clears results and events. Each test changes documents through the
 * content provider (create, change, delete) or through DocumentStore directly, runs
 * syncs.syncNow() and checks the store, the recorded results and events, or Platform.log().
 * Attachment outcomes are polled with Platform.await rather than read straight after syncNow.
 * answerOnce supplies a loopback server that plays one scripted raw HTTP response.
 */
package com.dmatics.kompis;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.melvovel.aiq.protocol.Attachment;
import com.melvovel.aiq.protocol.Document;
import com.melvovel.aiq.protocol.DownloadStatus;
import com.melvovel.aiq.protocol.SyncStatus;
import com.melvovel.aiq.providers.ProviderContracts;
import com.melvovel.aiq.store.DocumentStore;
import com.melvovel.aiq.store.StoreException;
import com.melvovel.aiq.store.SyncStatusStore;
import com.melvovel.aiq.store.SyncStatusStoreImpl;
import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.synchronization.AiqSyncService;
import com.melvovel.aiq.synchronization.AiqSyncServiceConnection;
import com.melvovel.aiq.synchronization.SyncAdapter;
import com.melvovel.aiq.synchronization.SyncEventsConnection;
import com.melvovel.aiq.synchronization.notifications.SyncEventListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(KompisTestRunner.class)
public class SyncTest {

    /**
     * JUnit builds a new instance per test, so these fields bind to the application Robolectric
     * set up for that test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Collection URI of the documents provider under the app's authority; inserts and
     * type-filtered counts go through it.
     */
    private final Uri documents = ProviderContracts.Documents.getContentUri("com.dmatics.kompis");
    private Syncs syncs;

    @Before
    public void setUp() throws Exception {
        Platform.start();
        // Watching must start before login: settle() waits for a RESULT_SUCCESS in results, so a
        // watcher created after the login sync had completed would wait until some other sync
        // succeeded.
        syncs = Syncs.watch();
        LoginTest.loginToHome();
        syncs.settle();
    }

    /**
     * Inserts a row with the JSON as DATA and the given content type, always in solution tkab, and
     * answers the new row's URI; tests use its last path segment as the document id for store
     * lookups.
     */
    private Uri create(String type, String json) {
        ContentValues values = new ContentValues();
        values.put(ProviderContracts.DocumentColumns.DATA, json);
        values.put(ProviderContracts.DocumentColumns.CONTENT_TYPE, type);
        values.put(ProviderContracts.DocumentColumns.SOLUTION, "tkab");
        return resolver.insert(documents, values);
    }

    /**
     * Replaces only the DATA column; the assertion demands exactly one changed row, so a stale or
     * deleted URI fails here rather than later.
     */
    private void change(Uri uri, String json) {
        ContentValues values = new ContentValues();
        values.put(ProviderContracts.DocumentColumns.DATA, json);
        assertEquals(1, resolver.update(uri, values, null, null));
    }

    @Test
    public void loginSyncDownloadsTheFeedAndASecondSyncChangesNothing() throws Exception {
        // The login sync settled in setUp must already have stored the trafficinfo launchable.
        Document launchable = Syncs.document("trafficinfo", "tkab");
        assertEquals("_launchable", launchable.getType());
        assertEquals("Traffic Info", launchable.getDocumentContent().getString("name"));

        // setUp cleared events, so an empty list means this second sync reported no document
        // events, and the unchanged revision shows nothing was rewritten.
        assertEquals(SyncAdapter.RESULT_SUCCESS, syncs.syncNow());
        assertTrue(syncs.events.toString(), syncs.events.isEmpty());
        assertEquals(launchable.getRevision(), Syncs.document("trafficinfo", "tkab").getRevision());
    }

    @Test
    public void createdChangedAndDeletedDocumentsAreUploaded() throws Exception {
        // A locally created document goes up on the next sync and comes back SYNCED at revision 1;
        // the later local change raises it by one, to 2.
        Uri uri = create("TKAB.VehicleDefectReport", "{\"vehicle\":\"7101\",\"text\":\"Broken mirror\"}");
        String id = uri.getLastPathSegment();
        syncs.syncNow();
        Document created = Syncs.document(id, "tkab");
        assertEquals(SyncStatus.SYNCED, created.getSyncStatus());
        assertEquals(1, created.getRevision());

        change(uri, "{\"vehicle\":\"7101\",\"text\":\"Broken mirror, left\"}");
        syncs.syncNow();
        assertEquals(2, Syncs.document(id, "tkab").getRevision());
        assertEquals(SyncStatus.SYNCED, Syncs.document(id, "tkab").getSyncStatus());

        // Deleting through the provider removes one row; only after the sync is the document gone
        // from the store, and Platform's log holds a line naming it.
        assertEquals(1, resolver.delete(uri, null, null));
        syncs.syncNow();
        assertNull(Syncs.document(id, "tkab"));
        assertTrue(Platform.log().contains("docs " + id));
    }

    @Test
    public void aStaleRevisionIsRejectedWithItsReason() throws Exception {
        Uri uri = create("TKAB.VehicleDefectReport", "{\"text\":\"Flat tyre\"}");
        String id = uri.getLastPathSegment();
        syncs.syncNow();
        // The next feed echoes the upload; after it, the local revision can go stale.
        syncs.syncNow();
        DocumentStore store = Syncs.store();
        // Writing revision 7 straight into the store, past the provider, makes the next upload
        // carry a revision that no longer matches, which the test expects to be answered with
        // UPDATE_CONFLICT.
        Document stale = store.getDocument(id, "tkab");
        stale.setRevision(7);
        store.update(stale);

        change(uri, "{\"text\":\"Flat tyre, rear\"}");
        syncs.syncNow();

        // The rejected document keeps the local text, gains the reason under
        // Document.FIELD_REASON, and a DocumentRejected entry for its id reaches the watcher.
        Document rejected = Syncs.document(id, "tkab");
        assertEquals("UPDATE_CONFLICT", rejected.getDocumentContent().optString(Document.FIELD_REASON));
        assertEquals("Flat tyre, rear", rejected.getDocumentContent().optString("text"));
        assertTrue(syncs.events.contains("DocumentRejected " + id));
    }

    @Test
    public void attachmentsAreUploadedChangedAndDeletedWithTheirRevisions() throws Exception {
        Uri uri = create("TKAB.VehicleDefectReport", "{\"text\":\"Scratch\"}");
        String id = uri.getLastPathSegment();
        syncs.syncNow();
        // The next feed echoes the upload, which would replace a pending local change.
        syncs.syncNow();
        DocumentStore store = Syncs.store();
        store.insertAttachment(id, "photo", new ByteArrayInputStream(new byte[]{1, 2, 3}), "image/jpeg", "tkab");

        syncs.syncNow();
        // The status is read only once the attachment shows a positive revision, which the test
        // takes as its upload being recorded.
        Platform.await(() -> Syncs.store().getAttachment(id, "photo", "tkab").getRevision() > 0);
        Attachment uploaded = Syncs.store().getAttachment(id, "photo", "tkab");
        assertEquals(SyncStatus.SYNCED, uploaded.getSyncStatus());

        syncs.syncNow();
        Syncs.store().updateAttachmentContent(id, "photo", new ByteArrayInputStream(new byte[]{4, 5}), "image/jpeg", "tkab");
        syncs.syncNow();
        // uploaded holds the revision read after the first upload, so a greater value here marks
        // the changed content as uploaded.
        Platform.await(() -> Syncs.store().getAttachment(id, "photo", "tkab").getRevision() > uploaded.getRevision());

        Attachment changed = Syncs.store().getAttachment(id, "photo", "tkab");
        // Marking the attachment DELETED in the store queues its removal; the test then waits for
        // the logged DELETE answered with 200 and for the local row to go.
        changed.setSyncStatus(SyncStatus.DELETED);
        Syncs.store().updateAttachment(changed);
        syncs.syncNow();
        Platform.await(() -> Platform.log().contains("DELETE /api/tkab/attachments/tkab/" + id + "/photo -> 200"));
        Platform.await(() -> Syncs.store().getAttachment(id, "photo", "tkab") == null);
    }

    @Test
    public void aNetworkFailureEndsTemporarilyAndIsRetried() throws Exception {
        SyncStatusStore status = new SyncStatusStoreImpl(app, AiqAccountManager.getInstance().getAccount());
        // The feed URL is kept for restoring; only a port is added to its host, and with that URL
        // this sync is expected to end RESULT_FAILURE_TEMPORARY.
        String feed = status.getNextDownloadUrl();
        status.setNextDownloadUrl(feed.replace("https://platform.example/", "https://platform.example:9/"));

        assertEquals(SyncAdapter.RESULT_FAILURE_TEMPORARY, syncs.syncNow());

        status.setNextDownloadUrl(feed);
        // failures is both the count of results so far and the index of the next one; no syncNow
        // follows, so that next result can only come from the automatic retry.
        int failures = syncs.results.size();
        // The retry comes by itself after SYNC_RETRY_SHORT_SEC.
        Platform.await(() -> syncs.results.size() > failures);
        assertEquals(Integer.valueOf(SyncAdapter.RESULT_SUCCESS), syncs.results.get(failures));
    }

    @Test
    public void aFailedAttachmentDownloadIsKeptAndRetried() throws Exception {
        // Lays out the manual's files under Platform.DATA plus the document itself; while an empty
        // page.txt.tmp sits beside page.txt, the first download is expected to end SHOULD_RETRY.
        Path dir = Platform.DATA.resolve("tkab/docs/tkab/TKAB.Manual");
        Files.createDirectories(dir.resolve("manual-1"));
        Files.write(dir.resolve("manual-1/page.txt"), "Check the mirrors".getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("manual-1/page.txt.tmp"), new byte[0]);
        Platform.putDocument("tkab", "TKAB.Manual", "manual-1", "{\"title\":\"Mirrors\"}");

        syncs.syncNow();
        Platform.await(() -> Syncs.store().getAttachment("manual-1", "page", "tkab").getDownloadStatus()
                == DownloadStatus.SHOULD_RETRY);

        // With the .tmp file removed, the next sync must finish the download, and the local copy
        // must hold exactly the prepared text.
        Files.delete(dir.resolve("manual-1/page.txt.tmp"));
        syncs.syncNow();
        Platform.await(() -> Syncs.store().getAttachment("manual-1", "page", "tkab").getDownloadStatus()
                == DownloadStatus.FINISHED);
        Attachment page = Syncs.store().getAttachment("manual-1", "page", "tkab");
        assertEquals("Check the mirrors", new String(Files.readAllBytes(new File(page.getLocalPath()).toPath()),
                StandardCharsets.UTF_8));
    }

    @Test
    public void documentProviderQueriesTheDocumentsThatAreNotDeleted() throws Exception {
        // Filtering by content type keeps the counts to reports, whatever else the login sync
        // stored; before is the baseline.
        String byType = ProviderContracts.DocumentColumns.CONTENT_TYPE + " = ?";
        String[] reports = {"TKAB.VehicleDefectReport"};
        int before;
        try (Cursor all = resolver.query(documents, null, byType, reports, null)) {
            before = all.getCount();
        }
        Uri uri = create("TKAB.VehicleDefectReport", "{\"text\":\"Wipers\"}");
        try (Cursor one = resolver.query(uri, null, null, null, null)) {
            assertTrue(one.moveToFirst());
            assertTrue(one.getString(one.getColumnIndexOrThrow(ProviderContracts.DocumentColumns.DATA)).contains("Wipers"));
        }
        try (Cursor all = resolver.query(documents, null, byType, reports, null)) {
            assertEquals(before + 1, all.getCount());
        }
        // No sync runs after the delete, so the count dropping back to the baseline shows the
        // provider leaves deleted documents out at once.
        resolver.delete(uri, null, null);
        try (Cursor all = resolver.query(documents, null, byType, reports, null)) {
            assertEquals(before, all.getCount());
        }
    }

    @Test
    public void storeUpdatesAndAttachmentQueriesKeepToTheirSolutionAndNeedAnAccount() throws Exception {
        DocumentStore store = Syncs.store();
        // Two documents share the id shared, one per solution; updating the tkab one must leave
        // the other's text as inserted.
        for (String solution : new String[]{"tkab", "other"}) {
            store.insert(new Document("{\"_id\":\"shared\",\"text\":\"" + solution + "\"}", "TKAB.Manual", solution));
        }
        Document tkab = store.getDocument("shared", "tkab");
        tkab.setDocumentContent(new JSONObject("{\"text\":\"changed\"}"));
        store.update(tkab);
        assertEquals("other", store.getDocument("shared", "other").getDocumentContent().getString("text"));

        Document manual = new Document("TKAB.Manual", "other");
        // The attachment is built already SYNCED and FINISHED in solution other, and each status
        // query scoped to other must find exactly one.
        manual.setAttachments(Collections.singletonList(new Attachment("page", manual.getId(), 1, "text/plain",
                "https://platform.example/page", "/page", SyncStatus.SYNCED, DownloadStatus.FINISHED, "other")));
        store.insert(manual);
        assertEquals(1, store.getAllAttachmentsWithStatus(new SyncStatus[]{SyncStatus.SYNCED}, "other").size());
        assertEquals(1, store.getAllAttachmentsWithDownloadStatus(new DownloadStatus[]{DownloadStatus.FINISHED}, "other").size());

        // With the account cleared, a store obtained afterwards must throw StoreException on an
        // attachment query.
        AiqAccountManager.getInstance().setAccountForTesting(null);
        assertThrows(StoreException.class, () -> Syncs.store().getAllAttachmentsForDocument(manual.getId(), "other"));
    }

    @Test
    public void anAttachmentDeleteAnsweredWithNoContentIsApplied() throws Exception {
        // The server answers the DELETE with 204 and no body; the icon's row vanishing shows that
        // answer counts as done. The server closes when the block ends.
        try (ServerSocket server = answerOnce("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n")) {
            Attachment icon = Syncs.store().getAttachment("trafficinfo", "icon", "tkab");
            icon.setRemoteUrl("http://127.0.0.1:" + server.getLocalPort() + "/icon");
            icon.setSyncStatus(SyncStatus.DELETED);
            Syncs.store().updateAttachment(icon);

            syncs.syncNow();
            Platform.await(() -> Syncs.store().getAttachment("trafficinfo", "icon", "tkab") == null);
        }
    }

    @Test
    public void aSyncWithoutNetworkCompletesWithATemporaryFailure() throws Exception {
        // An absent active network alone must make the requested sync end
        // RESULT_FAILURE_TEMPORARY.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(SyncAdapter.RESULT_FAILURE_TEMPORARY, syncs.syncNow());
    }

    @Test
    public void connectionsHearNoSyncAfterTheyUnbindAndBindAgain() throws Exception {
        // Synchronized since callbacks add from the sync thread while the test thread reads; the
        // service connection adds -1, so any completion it heard would show in the list.
        List<Integer> events = Collections.synchronizedList(new ArrayList<Integer>());
        SyncEventsConnection connection = new SyncEventsConnection(app, new SyncEventListener() {
            @Override
            public void onSyncCompleted(int syncResult) {
                events.add(syncResult);
            }
        });
        AiqSyncServiceConnection serviceConnection = new AiqSyncServiceConnection() {
            @Override
            protected void onSyncCompleted() {
                events.add(-1);
            }

            @Override
            protected void onSyncServiceConnected(boolean syncing) {
            }

            @Override
            protected void onSyncStarted() {
            }
        };
        connection.bindService();
        app.bindService(new Intent(app, AiqSyncService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        Platform.await(() -> true);
        // Both unbind, then only the events connection binds again; expecting exactly one
        // RESULT_SUCCESS rules out the unbound service connection hearing the sync and the rebound
        // connection hearing it twice.
        connection.unbindService();
        serviceConnection.unbindService(app);
        connection.bindService();
        Platform.await(() -> true);

        syncs.syncNow();
        // The sync thread tells the listeners one after another: this connection, bound again last, hears it last.
        Platform.await(() -> events.contains(SyncAdapter.RESULT_SUCCESS));
        assertEquals(Arrays.asList(SyncAdapter.RESULT_SUCCESS), events);
    }

    @Test
    public void anAttachmentDownloadCutOffByTheNetworkIsRetried() throws Exception {
        // No connection, then a connection lost while the body arrives.
        try (ServerSocket server = answerOnce("HTTP/1.1 200 OK\r\nContent-Length: 100\r\nETag: \"2\"\r\n\r\nicon")) {
            // The first URL points at platform.example on another port; the second at the loopback
            // server, which promises 100 bytes, sends four and closes. Each round resets the
            // status to SHOULD_RETRY, syncs, waits until it leaves IN_PROGRESS, and expects
            // SHOULD_RETRY again.
            for (String url : new String[]{"https://platform.example:9/icon", "http://127.0.0.1:" + server.getLocalPort() + "/icon"}) {
                Attachment icon = Syncs.store().getAttachment("trafficinfo", "icon", "tkab");
                icon.setRemoteUrl(url);
                icon.setDownloadStatus(DownloadStatus.SHOULD_RETRY);
                Syncs.store().updateAttachment(icon);

                syncs.syncNow();
                Platform.await(() -> Syncs.store().getAttachment("trafficinfo", "icon", "tkab").getDownloadStatus()
                        != DownloadStatus.IN_PROGRESS);
                assertEquals(DownloadStatus.SHOULD_RETRY, Syncs.store().getAttachment("trafficinfo", "icon", "tkab").getDownloadStatus());
            }
        }
    }

    /** A server on this machine that answers one request with the given raw HTTP response. */
    private static ServerSocket answerOnce(String response) throws IOException {
        // Port 0 lets the system pick a free port, which callers read from getLocalPort; binding
        // to the loopback address accepts only connections from this machine.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // One thread serves one connection: it reads request lines up to the blank line ending the
        // headers, leaves any body unread, writes the raw response and closes the socket.
        // IOExceptions, such as the server closing before a request, are swallowed; the caller
        // owns the ServerSocket and closes it.
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                while (!request.readLine().isEmpty()) {
                    // the headers
                }
                socket.getOutputStream().write(response.getBytes(StandardCharsets.US_ASCII));
            } catch (IOException ignored) {
            }
        }).start();
        return server;
    }
}
