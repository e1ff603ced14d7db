/*
 * Keeps the five sync URLs as columns of a single SyncState row in the account's database. Each
 * setter goes through insertColumnValue, which inserts the row on the first write and updates it
 * afterwards, touching only its own column. Getters read that row through getColumnValue. The
 * database handle comes from the shared StoreOpenHelper chosen by the account's hash code.
 */
package com.melvovel.aiq.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melvovel.aiq.protocol.AiqAccount;

public final class SyncStatusStoreImpl implements SyncStatusStore {

    private static final String TAG = SyncStatusStoreImpl.class.getSimpleName();

    private SQLiteDatabase db;

    public static SyncStatusStoreImpl forTesting() {
        return new SyncStatusStoreImpl(StoreOpenHelper.forTesting());
    }

    public SyncStatusStoreImpl(final Context context, final AiqAccount aiqAccount) {
        // The account hash code becomes the database suffix. Building a store for a different
        // account closes the helper that earlier stores for the previous account depend on.
        this(StoreOpenHelper.getInstance(context, aiqAccount.getHashCode()));
    }

    private SyncStatusStoreImpl(final StoreOpenHelper storeOpenHelper) {
        this.db = storeOpenHelper.getWritableDatabase();
    }

    @Override
    public void setNextDownloadUrl(final String nextDownloadUrl) throws StoreException {
        insertColumnValue("nextDownloadUrl", nextDownloadUrl);
    }

    @Override
    public void setNextUploadUrl(final String uploadUrl) throws StoreException {
        insertColumnValue("nextUploadUrl", uploadUrl);
    }

    @Override
    public void setNextAttachmentsUrl(final String nextAttachmentsUrl) throws StoreException {
        insertColumnValue("nextAttachments", nextAttachmentsUrl);
    }

    @Override
    public void setPushUrl(final String pushUrl) throws StoreException {
        insertColumnValue("pushUrl", pushUrl);
    }

    @Override
    public void setLogoutUrl(final String logoutUrl) throws StoreException {
        insertColumnValue("logoutUrl", logoutUrl);
    }

    /**
     * Does nothing: the database belongs to the shared StoreOpenHelper, not to this store.
     */
    @Override
    public void close() {

    }

    @Override
    public void clean() {
        // Removes the row. The next setter inserts a fresh row in which every other column is
        // null.
        db.delete("SyncState", null, null);
    }

    @Override
    public String getNextDownloadUrl() {
        return getColumnValue("nextDownloadUrl");
    }

    @Override
    public String getNextUploadUrl() {
        return getColumnValue("nextUploadUrl");
    }

    @Override
    public String getNextAttachmentsUrl() {
        return getColumnValue("nextAttachments");
    }

    @Override
    public String getPushUrl() {
        return getColumnValue("pushUrl");
    }

    @Override
    public String getLogoutUrl() {
        return getColumnValue("logoutUrl");
    }

    /**
     * Counting the rows and then writing happen under this instance's lock. Only the named column
     * goes into ContentValues, so other URLs keep their values. For example, setPushUrl("u") on an
     * empty table inserts a row with pushUrl "u" and nulls elsewhere. A later setLogoutUrl("v")
     * updates only logoutUrl in that row.
     */
    private synchronized void insertColumnValue(final String columnName, final String url) throws StoreException {
        final Cursor cursor = db.query("SyncState", null, null, null, null, null, null);
        final int count;
        try {
            count = cursor.getCount();
        } finally {
            cursor.close();
        }
        final ContentValues contentValues = new ContentValues();
        contentValues.put(columnName, url);
        if (0 == count) {
            Log.d(TAG, "Inserting to sync status store [columnName, url]: [" + columnName + ", " + url + "]");
            final long rowId = db.insert("SyncState", null, contentValues);
            // SQLiteDatabase.insert returns -1 on failure.
            if (-1 == rowId) {
                throw new StoreException("Failed to insert to sync status store [columnName, url]: ["
                        + columnName + ", " + url + "]");
            }
        } else {
            Log.d(TAG, "Updating sync status store [columnName, url]: [" + columnName + ", " + url + "]");
            final int updateCount = db.update("SyncState", contentValues, null, null);
            // The update has no WHERE clause, so it hits every row. Exactly one changed row is
            // required, which fails if the table ever holds two rows.
            if (1 != updateCount) {
                throw new StoreException("Failed to update sync status store [columnName, url]: ["
                        + columnName + ", " + url + "]");
            }
        }
    }

    private synchronized String getColumnValue(final String column) {
        final Cursor cursor = db.query("SyncState", null, null, null, null, null, null);
        // Returns "" only when the table is empty. If the row exists but this column was never
        // set, getString returns null.
        String columnValue = "";
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // getColumnIndexOrThrow throws IllegalArgumentException if the column name is not
                // in the table.
                columnValue = cursor.getString(cursor.getColumnIndexOrThrow(column));
            }
        } finally {
            cursor.close();
        }
        return columnValue;
    }
}
