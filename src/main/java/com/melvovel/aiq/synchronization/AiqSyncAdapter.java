package com.melvovel.aiq.synchronization;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.protocol.AiqAccount;
import com.melvovel.aiq.store.AttachmentFileStore;
import com.melvovel.aiq.store.DocumentStore;
import com.melvovel.aiq.store.DocumentStoreImpl;
import com.melvovel.aiq.store.StoreException;
import com.melvovel.aiq.store.SyncStatusStore;
import com.melvovel.aiq.store.SyncStatusStoreImpl;
import com.melvovel.aiq.synchronization.local.LocalSynchronizer;
import com.melvovel.aiq.synchronization.notifications.SyncEventListener;
import com.melvovel.aiq.synchronization.notifications.SyncEventNotifier;
import com.melvovel.aiq.synchronization.notifications.SyncEventProxy;
import com.melvovel.aiq.synchronization.notifications.SyncEventType;
import com.melvovel.aiq.synchronization.remote.RemoteSynchronizer;
import com.melvovel.aiq.utils.ExternalStorageUtils;
import com.melvovel.aiq.utils.StringUtils;
import com.melvovel.aiq.utils.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the data synchronization process. It is responsible for updating both the local and the
 * remote data stores using the corresponding synchronizers. It also allows other components to request
 * data sync operations.
 * <p/>
 * Sync operations are started by one of the following methods:
 * <ol>
 * <li>The Android sync adapter framework determines it is time to start a sync.</li>
 * <li>A component requests a sync operation by calling {@link #performSync()}</li>
 * </ol>
 * <p/>
 * Synchronization is performed in a single thread using the currently logged in {@link AiqAccount}.
 */
public final class AiqSyncAdapter extends AbstractThreadedSyncAdapter implements SyncAdapter, SyncEventNotifier {

    private static final String TAG = AiqSyncAdapter.class.getSimpleName();
    /**
     * Static and shared by every instance. cancelSync() may set it from any thread, and the sync
     * thread reads it at each checkpoint. onPerformSync resets it on entry, so a cancel issued
     * before a sync starts has no effect on that sync.
     */
    private static volatile boolean isCancelled;

    private final Context context;
    private final SyncEventProxy eventListener = new SyncEventProxy();
    private final List<Uri> providerNotificationUrls = new ArrayList<Uri>();

    /**
     * Starts at success, so a first sync that also succeeds fires no onSyncResultChanged.
     */
    private int lastSyncResult = RESULT_SUCCESS;
    private boolean shouldForceResetOnNextSync;
    /**
     * Volatile so isSynchronizing() sees the value written by the sync thread.
     */
    private volatile boolean isSyncing;
    private String lastDownloadUrl;
    private String lastUploadUrl;
    private String lastAttachmentsUrl;

    public AiqSyncAdapter(final Context context, final boolean autoInitialize) {
        super(context, autoInitialize);
        this.context = context;
    }

    /** {@inheritDoc} */
    @Override
    public void addListener(final SyncEventListener listener) {
        eventListener.addListener(listener);
    }

    /** {@inheritDoc} */
    @Override
    public void addContentProviderNotificationUrl(final Uri url) {
        providerNotificationUrls.add(url);
    }

    /** {@inheritDoc} */
    @Override
    public void forceResetOnNextSync() {
        Log.i(TAG, "The data sync session will be reset on the next sync");
        shouldForceResetOnNextSync = true;
    }

    /**
     * Returns an integer constant representing the result of the last sync process ran
     *
     * @return the result of the last sync process ran. Contains one of the constants
     * {@link SyncAdapter#RESULT_SUCCESS}, {@link SyncAdapter#RESULT_FAILURE_TEMPORARY},
     * {@link SyncAdapter#RESULT_FAILURE_PERMANENT}, {@link SyncAdapter#RESULT_FAILURE_IGNORED}
     * and {@link SyncAdapter#RESULT_CANCELLED}.
     */
    @Override
    public int getLastSyncResult() {
        return this.lastSyncResult;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isSynchronizing() {
        return isSyncing;
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void performSync() {
        // Only a sync that has already set isSyncing causes a skip. Otherwise the sync runs on the
        // caller's thread. The null account skips the account-name check, and the fresh SyncResult
        // is discarded.
        if (isSyncing) {
            Log.i(TAG, "Sync requested when another sync is already in progress. Ignored.");
        } else {
            onPerformSync(null, null, null, null, new SyncResult());
        }
    }

    /** {@inheritDoc} */
    @Override
    public void removeListener(final SyncEventListener listener) {
        eventListener.removeListener(listener);
    }

    /** Whether the sync operation was canceled */
    public static boolean isCancelled() {
        return isCancelled;
    }

    /**
     * Cancels a sync operation in progress by setting the boolean flag for it to true
     */
    public static void cancelSync() {
        Log.d(TAG, "Cancelling sync");
        isCancelled = true;
    }

    /**
     * Calls the {@link AiqSyncAdapter#cancelSync()} method to cancel an ongoing data sync operation.
     */
    @Override
    public void onSyncCanceled() {
        cancelSync();
    }

    /**
     * Runs a synchronization for the currently logged in account.
     *
     * @param account      If not null and its {@link Account#name} does not match the username of
     *                     the currently logged in account, the request is ignored.
     * @param extras       The extra bundle of data is ignored by this implementation
     * @param authority    The content provider authority name is ignored by this implementation
     * @param provider     Not used as this implementation uses its own underlying data store
     * @param syncResult_  Receives the error statistics for the sync framework.
     *                     The sync status should be queried using {@link AiqSyncAdapter#getLastSyncResult()}
     */
    @Override
    public void onPerformSync(final Account account, final Bundle extras,
                              final String authority, final ContentProviderClient provider, final SyncResult syncResult_) {
        // Cleared on entry so a cancel from an earlier run does not stop this one.
        isCancelled = false;

        AiqAccount loggedInAccount = AiqAccountManager.getInstance().getAccount();

        if (loggedInAccount == null) {
            Log.w(TAG, "Sync requested when there is no account logged in. Ignored.");
            // In both rejected cases no events fire and lastSyncResult keeps its previous value.
            syncResult_.stats.numAuthExceptions++;
        } else if (account != null && !loggedInAccount.getUsername().equals(account.name)) {
            Log.w(TAG, "Sync requested for an account which is not logged in. Ignored. " +
                       "[requested, expected]: [" + account.name + ", " + loggedInAccount.getUsername() + "]");
            syncResult_.stats.numAuthExceptions++;
        } else {
            Log.i(TAG, "Synchronization started.");

            // Set before onSyncStarted so a listener that queries isSynchronizing() sees true.
            isSyncing = true;
            eventListener.onSyncStarted();

            // These two early exits clear isSyncing, set a result and answer the onSyncStarted
            // above with onSyncCompleted.
            if (!ExternalStorageUtils.isExternalStorageUsable()) {
                Log.e(TAG, "External store unavailable or not writable. Aborting sync.");

                isSyncing = false;
                setLastSyncResult(RESULT_FAILURE_PERMANENT);
                syncResult_.databaseError = true;
                eventListener.onSyncCompleted(lastSyncResult);
            } else if (!NetworkUtils.isNetworkConnectedOrConnecting(context)) {
                Log.i(TAG, "Sync requested when no network connectivity is available. Ignored.");

                isSyncing = false;
                setLastSyncResult(RESULT_FAILURE_TEMPORARY);
                syncResult_.stats.numIoExceptions++;
                eventListener.onSyncCompleted(lastSyncResult);
            } else {
                try {
                    setLastSyncResult(synchronize(loggedInAccount, syncResult_));
                } catch (Exception e) {
                    Log.e(TAG, "Unexpected exception during synchronization:", e);
                    setLastSyncResult(RESULT_FAILURE_PERMANENT);
                    syncResult_.stats.numParseExceptions++;
                } catch (OutOfMemoryError oom) {
                    Log.e(TAG, "Got an out of memory exception during the synchronization", oom);

                    setLastSyncResult(RESULT_FAILURE_TEMPORARY);
                    syncResult_.stats.numIoExceptions++;
                    eventListener.onSyncFailed(SyncEventListener.SyncFailureReason.OutOfMemoryError);
                } finally {
                    // Cleared before onSyncCompleted so listeners already see the adapter as idle.
                    isSyncing = false;
                    eventListener.onSyncCompleted(lastSyncResult);
                }
            }
        }
    }

    /**
     * Performs the complete synchronization sequence with the remote AiQ server, using {@link RemoteSynchronizer}, and updates the local data base
     * with the newly received data, using {@link LocalSynchronizer}
     * <p/>
     * This method shouldn't be called from the application's main thread
     */
    private int synchronize(final AiqAccount account, final SyncResult syncResultForManager) {
        int ret = RESULT_SUCCESS;
        DocumentStore documentStore = null;
        SyncStatusStore statusStore = null;

        try {
            try {
                // First checkpoint, before any store is opened. Both stores are still null, and
                // the finally block skips them.
                if (isCancelled) {
                    ret = RESULT_CANCELLED;
                    return ret;
                }
                final long startTime = System.nanoTime();

                // Step 1: Create a document store instance
                documentStore = DocumentStoreImpl.forAccount(context, account);

                // Step 2: Create a sync status store instance
                statusStore = new SyncStatusStoreImpl(context, account);

                // Step 3: Build the needed synchronizers
                final AttachmentFileStore attachFileStore = new AttachmentFileStore(context, account.getHashCode());
                final SynchronizerFactory synchronizerFactory = new SynchronizerFactory(context, account, statusStore, documentStore, attachFileStore, eventListener);
                final RemoteSynchronizer remoteSynchronizer = synchronizerFactory.createRemoteSynchronizer();
                final LocalSynchronizer localSynchronizer = synchronizerFactory.createLocalSynchronizer();

                // Step 4: Forcefully clean the sync status store if requested
                if (shouldForceResetOnNextSync) {
                    Log.i(TAG, "The data sync session is being reset");
                    statusStore.clean();
                }

                if (isCancelled) {
                    ret = RESULT_CANCELLED;
                    return ret;
                }
                // Saved so that a cancelled run can restore these positions and the next sync
                // resumes from the same place.
                lastDownloadUrl = statusStore.getNextDownloadUrl();
                lastUploadUrl = statusStore.getNextUploadUrl();
                lastAttachmentsUrl = statusStore.getNextAttachmentsUrl();

                // Step 5: Start the remote synchronization
                remoteSynchronizer.update(shouldForceResetOnNextSync);
                shouldForceResetOnNextSync = false;
                // Providers are notified after the remote update, before the local update runs.
                notifyContentProviders();

                if (checkAndResetUrlsIfCancelled(statusStore)) {
                    ret = RESULT_CANCELLED;
                    return ret;
                }

                // Step 6: Start the local synchronization
                localSynchronizer.update();

                if (checkAndResetUrlsIfCancelled(statusStore)) {
                    ret = RESULT_CANCELLED;
                    return ret;
                }

                final long endTime = System.nanoTime();
                // Converts nanoseconds to seconds, e.g. 2500000000 ns becomes 2.5 s.
                final double totalDurationInSeconds = (endTime - startTime) / 1000000000.0;
                Log.d(TAG, "Synchronization took " + totalDurationInSeconds + " seconds");
            } catch (final SyncCancelledException cancelled) {
                ret = RESULT_CANCELLED;
            } catch (final IOException e) {
                ret = RESULT_FAILURE_TEMPORARY;
                syncResultForManager.stats.numIoExceptions++;
                Log.w(TAG, "Network error during synchronization: " + e.toString());
            } catch (final Exception e) {
                // Here every other exception, including failures while creating the stores, is
                // temporary. Only exceptions that escape this method become permanent in
                // onPerformSync.
                ret = RESULT_FAILURE_TEMPORARY;
                syncResultForManager.stats.numIoExceptions++;
                Log.e(TAG, "Unexpected exception during synchronization: ", e);
            }

            // Cancellation checks above return early without this event
            eventListener.onSyncEvent(SyncEventType.SynchronizationComplete);
            Log.i(TAG, "Synchronization completed.");
        } finally {
            // Runs on every path, including early cancellation returns, so any store that was
            // opened is closed.
            if (documentStore != null) {
                documentStore.close();
            }
            if (statusStore != null) {
                statusStore.close();
            }
        }
        return ret;
    }

    /**
     * Restores the URLs saved before the remote update when a cancel is pending, and returns true
     * in that case. It writes only the values that changed. A saved URL may be null: before the
     * first session and feed no URL is stored yet.
     */
    private boolean checkAndResetUrlsIfCancelled(SyncStatusStore syncStatusStore) throws StoreException {
        boolean canceled = false;
        if (isCancelled) {
            if (!StringUtils.equals(lastDownloadUrl, syncStatusStore.getNextDownloadUrl())) {
                syncStatusStore.setNextDownloadUrl(lastDownloadUrl);
            }
            if (!StringUtils.equals(lastUploadUrl, syncStatusStore.getNextUploadUrl())) {
                syncStatusStore.setNextUploadUrl(lastUploadUrl);
            }
            if (!StringUtils.equals(lastAttachmentsUrl, syncStatusStore.getNextAttachmentsUrl())) {
                syncStatusStore.setNextAttachmentsUrl(lastAttachmentsUrl);
            }

            canceled = true;
        }
        return canceled;
    }

    private void notifyContentProviders() {
        final ContentResolver resolver = getContext().getContentResolver();
        for (final Uri url : providerNotificationUrls) {
            Log.d(TAG, "Notifying change on [url]: [" + url + "]");
            // Passing syncToNetwork as false means this notification does not itself request
            // another network sync.
            resolver.notifyChange(url, null /* ContentObserver */, false /* syncToNetwork */);
        }
    }

    private void setLastSyncResult(final int result) {
        // Listeners hear only real changes. Repeating the same result is silent.
        if (result != lastSyncResult) {
            lastSyncResult = result;
            eventListener.onSyncResultChanged(lastSyncResult);
        }
    }

}
