/*
 * Refreshes the shipped scripts inside every downloaded web app launchable of the current account,
 * on one background thread. initialize must run first to store the context. updateAll then
 * captures the current account and queues update, which opens that account's document store. It
 * keeps the non-deleted _launchable documents whose content attachment is a finished web app
 * download and copies the scripts into each one's attachment folder through LaunchableUtils. A
 * failure in one launchable is logged and the others still run.
 */
package com.melvovel.aiq.utils;

import android.content.Context;
import android.util.Log;

import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.protocol.AiqAccount;
import com.melvovel.aiq.protocol.Attachment;
import com.melvovel.aiq.protocol.Document;
import com.melvovel.aiq.protocol.DownloadStatus;
import com.melvovel.aiq.protocol.SyncStatus;
import com.melvovel.aiq.store.DocumentStore;
import com.melvovel.aiq.store.DocumentStoreImpl;
import com.melvovel.aiq.store.StoreException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Brings the scripts shipped in the assets (the "aiq" and "cordova" folders) into the web apps
 * that were downloaded earlier, so an app update also updates the JavaScript API of every
 * launchable. The copy is the same one the attachments downloader does after extracting a web app.
 */
public final class LaunchableJsUpdater {

    private static final String TAG = LaunchableJsUpdater.class.getSimpleName();

    private static final String LAUNCHABLE_DOC_TYPE = "_launchable";
    private static final String CONTENT_ATTACHMENT_NAME = "content";
    private static final String WEBAPP_CONTENT_TYPE = "application/vnd.appear.webapp";
    private static final String AIQ_SCRIPTS = "aiq";
    private static final String CORDOVA_SCRIPTS = "cordova";

    /**
     * Created eagerly as the single instance; the executor's thread is started only when the first
     * update is queued.
     */
    private static final LaunchableJsUpdater instance = new LaunchableJsUpdater();

    /**
     * One thread, so updates run one after another and never on the caller's (often the main)
     * thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Written by initialize on the caller's thread and read by update on the executor thread,
     * hence volatile so the worker sees the stored context.
     */
    private volatile Context context;

    private LaunchableJsUpdater() {
    }

    public static LaunchableJsUpdater getInstance() {
        return instance;
    }

    public void initialize(Context context) {
        // The application context is kept so that a passed activity is not held by this
        // process-wide singleton; the given context is the fallback when there is none.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Queues the copy into every downloaded web app of the current account. Does nothing before
     * initialize or without an account.
     */
    public void updateAll() {
        if (context == null) {
            Log.w(TAG, "updateAll called before initialize");
            return;
        }
        // The account is read now, not when the task runs, so a queued update works on the account
        // that was current when updateAll was called.
        final AiqAccount account = AiqAccountManager.getInstance().getAccount();
        if (account == null) {
            Log.d(TAG, "No account, no launchables to update");
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                update(account);
            }
        });
    }

    private void update(AiqAccount account) {
        DocumentStore store = null;
        try {
            // The store is opened for this run only and closed in the finally block whatever the
            // outcome.
            store = DocumentStoreImpl.forAccount(context, account);
            // SyncStatus.NOT_DELETED leaves out launchables that are marked as deleted.
            List<Document> launchables = store.getAllDocumentsByTypeWithStatus(LAUNCHABLE_DOC_TYPE, SyncStatus.NOT_DELETED, null);
            int updated = 0;
            for (Document launchable : launchables) {
                // The && short-circuits, so launchables that are not finished web app downloads
                // are skipped without touching their folders. For example, with five launchables
                // of which three are downloaded and one of those has no folder, the log reports 2.
                if (isDownloadedWebApp(launchable) && updateLaunchable(store, launchable)) {
                    updated++;
                }
            }
            Log.i(TAG, "Updated the scripts of downloaded launchables [count]: [" + updated + "]");
        } catch (StoreException e) {
            Log.w(TAG, "Could not read the launchables", e);
        } catch (RuntimeException e) {
            // Runtime errors are caught so they are logged here instead of escaping into the
            // executor, and the finally block still closes the store.
            Log.e(TAG, "Unexpected error while updating the launchables", e);
        } finally {
            if (store != null) {
                store.close();
            }
        }
    }

    private boolean updateLaunchable(DocumentStore store, Document launchable) {
        String docId = launchable.getId();
        String solution = launchable.getSolution();
        try {
            File appDir = new File(store.getAttachmentsPathForDocument(docId, solution));
            // A launchable whose download finished but whose folder is gone counts as not updated;
            // it is not treated as an error.
            if (!appDir.isDirectory()) {
                Log.d(TAG, "Launchable folder is missing [id, path]: [" + docId + ", " + appDir.getPath() + "]");
                return false;
            }
            // Like a fresh download: a mock app keeps its own aiq scripts, cordova is always
            // replaced.
            if (!LaunchableUtils.isInMockMode(launchable)) {
                // The aiq scripts go into an aiq sub folder of the app, while the cordova files
                // land directly in the app folder.
                LaunchableUtils.copyScripts(AIQ_SCRIPTS, new File(appDir, AIQ_SCRIPTS), context);
            }
            LaunchableUtils.copyScripts(CORDOVA_SCRIPTS, appDir, context);
            Log.d(TAG, "Updated launchable scripts [id, solution]: [" + docId + ", " + solution + "]");
            return true;
        } catch (StoreException | IOException e) {
            Log.w(TAG, "Could not update launchable scripts [id, solution]: [" + docId + ", " + solution + "]", e);
            return false;
        }
    }

    private static boolean isDownloadedWebApp(Document launchable) {
        Attachment content = launchable.getAttachmentByName(CONTENT_ATTACHMENT_NAME);
        // All three must hold: a content attachment exists, it has the web app content type, and
        // its download status is FINISHED; pending or failed downloads are skipped.
        return content != null
                && WEBAPP_CONTENT_TYPE.equals(content.getContentType())
                && content.getDownloadStatus() == DownloadStatus.FINISHED;
    }
}
