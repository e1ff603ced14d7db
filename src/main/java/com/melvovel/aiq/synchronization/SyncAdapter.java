package com.melvovel.aiq.synchronization;

import android.net.Uri;

/**
 * Result codes are plain ints from 0 to 4, and callers compare against the constants below.
 * RESULT_SUCCESS is also what getLastSyncResult returns before any sync has changed it.
 * performSync runs on the caller's thread and is ignored while another sync is in progress.
 */
public interface SyncAdapter {

    /**
     * The result returned when the synchronization ends with a success
     */
    public static final int RESULT_SUCCESS = 0;

    /**
     * The result returned when the synchronization ends with a temporary error
     */
    public static final int RESULT_FAILURE_TEMPORARY = 1;

    /**
     * The result returned when the synchronization ends with a permanent error
     */
    public static final int RESULT_FAILURE_PERMANENT = 2;

    /**
     * The result returned when the synchronization ends with a failure which must be ignored
     */
    public static final int RESULT_FAILURE_IGNORED = 3;

    /**
     * The result returned when the synchronization is cancelled
     */
    public static final int RESULT_CANCELLED = 4;

    /**
     * Adds an URI to be notified through the content resolver after each sync
     */
    void addContentProviderNotificationUrl(final Uri url);

    /**
     * Sets a flag to cause the sync state to be reset on next sync
     */
    void forceResetOnNextSync();

    /**
     * Returns an integer constant representing the result of the last sync process ran
     *
     * @return the result of the last sync process ran. Contains one of the constants
     * {@link SyncAdapter#RESULT_SUCCESS}, {@link SyncAdapter#RESULT_FAILURE_TEMPORARY},
     * {@link SyncAdapter#RESULT_FAILURE_PERMANENT}, {@link SyncAdapter#RESULT_FAILURE_IGNORED}
     * and {@link SyncAdapter#RESULT_CANCELLED}.
     */
    public int getLastSyncResult();

    /**
     * Whether the synchronization service is synchronizing.
     *
     * @return true if synchronizing or false if idle
     */
    boolean isSynchronizing();

    /**
     * Performs synchronization.
     */
    void performSync();

}
