/*
 * Builds and migrates the SQLite schema for one account's store: documents, attachments, server
 * and client messages, local documents and the sync state. The tables are assembled from SQL
 * fragment constants, whose trailing commas and closing parentheses must line up. getInstance
 * keeps one shared helper per process and swaps it out when the database suffix changes. A fresh
 * file gets onCreate; an older one gets onUpgrade, which either rebuilds everything through
 * nuclearOption or runs each pending migration step in order. onConfigure runs before either of
 * them to set connection options.
 */
package com.melvovel.aiq.store;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

public final class StoreOpenHelper extends SQLiteOpenHelper {

    private static final String TAG = StoreOpenHelper.class.getSimpleName();

    /**
     * Column-type fragments ending in ", " must be followed by another column or by UNIQUE, so a
     * table definition never ends on one of them.
     */
    private static final String TEXT = " TEXT, ";

    private static final String TEXT_NOT_NULL = " TEXT NOT NULL, ";

    /**
     * Has no trailing comma because it ends an ALTER TABLE ADD COLUMN statement. SQLite only
     * allows adding a NOT NULL column if it also has a non-null default, and this fragment
     * supplies one.
     */
    private static final String TEXT_NOT_NULL_DEFAULT_DEFAULT = " TEXT NOT NULL DEFAULT \"default\"";

    private static final String INTEGER_NOT_NULL = " INTEGER NOT NULL, ";

    private static final String INTEGER_PRIMARY_KEY_AUTOINCREMENT = " INTEGER PRIMARY KEY AUTOINCREMENT, ";

    /**
     * Opens a parenthesis that callers close with "))": the first closes the UNIQUE list and the
     * second closes the column list.
     */
    private static final String UNIQUE = " UNIQUE (";

    /**
     * Includes the closing parenthesis of the index column list, so "Document (" + "type" + ASC
     * yields "Document (type ASC)".
     */
    private static final String DESC = " DESC)";

    private static final String ASC = " ASC)";

    private static final String CREATE_TABLE = "CREATE TABLE ";

    private static final String CREATE_INDEX = "CREATE INDEX ";

    private static final String CREATE_TABLE_IF_NOT_EXISTS = "CREATE TABLE IF NOT EXISTS ";

    private static final String CREATE_INDEX_IF_NOT_EXISTS = "CREATE INDEX IF NOT EXISTS ";

    private static final String CREATE_UNIQUE_INDEX_IF_NOT_EXISTS = "CREATE UNIQUE INDEX IF NOT EXISTS ";

    private static final String ON = " ON ";

    private static final String ALTER_TABLE = "ALTER TABLE ";

    private static final String ADD_COLUMN = " ADD COLUMN ";

    /**
     * The cached helper and the suffix it was built for are read and written only inside the
     * synchronized getInstance.
     */
    private static StoreOpenHelper instance = null;

    private static String currentDatabaseSuffix = "";

    /**
     * Bypasses the singleton. With a null name, SQLiteOpenHelper opens an in-memory database, so
     * nothing is written to disk.
     */
    public static StoreOpenHelper forTesting() {
        return new StoreOpenHelper(null, null, null, 1);
    }

    private StoreOpenHelper(final Context context, final String databaseSuffix) {
        // The file name is "AIQ_" plus the suffix, so suffix "abc" gives "AIQ_abc". Raising
        // DATABASE_VERSION requires a matching step in onUpgrade.
        super(context, DbSchema.DATABASE_PREFIX + databaseSuffix, null, DbSchema.DATABASE_VERSION);
    }

    private StoreOpenHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory, final int version) {
        super(context, name, factory, version);
    }

    /**
     * The helper is built with the application context, so the cached singleton does not keep a
     * reference to the caller's context. Passing a different suffix closes the previous helper,
     * and with it the database that helper opened. Stores that took a handle under the old suffix
     * must not use it after the switch.
     */
    public static synchronized StoreOpenHelper getInstance(final Context context, final String databaseSuffix) {
        if (null == instance) {
            instance = new StoreOpenHelper(context.getApplicationContext(), databaseSuffix);
            currentDatabaseSuffix = databaseSuffix;
        } else if (!currentDatabaseSuffix.equals(databaseSuffix)) {
            instance.close();
            instance = new StoreOpenHelper(context.getApplicationContext(), databaseSuffix);
            currentDatabaseSuffix = databaseSuffix;
        }
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onConfigure(SQLiteDatabase database) {
        // disableWriteAheadLogging exists only from API 16. The runtime check matches the
        // @TargetApi annotation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            database.disableWriteAheadLogging();
        }
        // Requests an in-memory rollback journal, no foreign-key enforcement and no sync-to-disk
        // on writes, trading durability for speed.
        database.rawQuery("PRAGMA journal_mode = MEMORY", null);
        database.rawQuery("PRAGMA foreign_keys = OFF", null);
        database.rawQuery("PRAGMA synchronous = OFF", null);
        super.onConfigure(database);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Each table's trailing UNIQUE clause follows the last column's ", ". For example, the end
        // of this statement reads "solution TEXT NOT NULL,  UNIQUE (id, solution))". The UNIQUE
        // constraint also gives SQLite an implicit unique index on those columns.
        db.execSQL(
                CREATE_TABLE + "Document ("
                        + "_id" + INTEGER_PRIMARY_KEY_AUTOINCREMENT
                        + "id" + TEXT_NOT_NULL
                        + "rev" + INTEGER_NOT_NULL
                        + "type" + TEXT_NOT_NULL
                        + "data" + TEXT_NOT_NULL
                        + "launchable" + TEXT
                        + "status" + INTEGER_NOT_NULL
                        + "downloadStatus" + INTEGER_NOT_NULL
                        + "solution" + TEXT_NOT_NULL
                        + UNIQUE
                        + "id"
                        + ", solution"
                        + "))");
        db.execSQL(CREATE_INDEX_IF_NOT_EXISTS + "idx_Document_Type" + ON + "Document (" + "type" + ASC);
        db.execSQL(CREATE_INDEX_IF_NOT_EXISTS + "idx_Id_And_Solution" + ON + "Document (solution, id)");
        db.execSQL(
                CREATE_TABLE + "Attachment ("
                        + "_id" + INTEGER_PRIMARY_KEY_AUTOINCREMENT
                        + "documentId" + TEXT_NOT_NULL
                        + "name" + TEXT_NOT_NULL
                        + "rev" + INTEGER_NOT_NULL
                        + "contentType" + TEXT_NOT_NULL
                        + "remoteUrl" + TEXT
                        + "localPath" + TEXT_NOT_NULL
                        + "status" + INTEGER_NOT_NULL
                        + "downloadStatus" + INTEGER_NOT_NULL
                        + "solution" + TEXT_NOT_NULL
                        + UNIQUE
                        + "documentId"
                        + ", name"
                        + ", solution"
                        + "))");
        db.execSQL(
                CREATE_INDEX_IF_NOT_EXISTS + "idx_documentId_Name_And_Id" + ON + "Attachment (documentId, name, solution)");
        // Unlike Document, uniqueness here is on documentId alone, so the same documentId cannot
        // appear under two solutions.
        db.execSQL(
                CREATE_TABLE + "ServerMessage ("
                        + "_id" + INTEGER_PRIMARY_KEY_AUTOINCREMENT
                        + "documentId" + TEXT_NOT_NULL
                        + "rev" + INTEGER_NOT_NULL
                        + "type" + TEXT_NOT_NULL
                        + "launchable" + TEXT
                        + "activeFrom" + INTEGER_NOT_NULL
                        + "creationTime" + INTEGER_NOT_NULL
                        + "expiryTime" + INTEGER_NOT_NULL
                        + "read" + INTEGER_NOT_NULL
                        + "relevant" + INTEGER_NOT_NULL
                        + "urgent" + INTEGER_NOT_NULL
                        + "notificationSent" + INTEGER_NOT_NULL
                        + "solution" + TEXT_NOT_NULL
                        + UNIQUE
                        + "documentId"
                        + "))");
        db.execSQL(CREATE_INDEX_IF_NOT_EXISTS + "idx_Message_Type" + ON + "ServerMessage (" + "type" + ASC);
        db.execSQL(CREATE_INDEX_IF_NOT_EXISTS + "idx_ServerMessage_Id_And_Solution" + ON + "ServerMessage (documentId, solution" + ASC);
        db.execSQL(
                CREATE_TABLE + "ClientMessage ("
                        + "_id" + INTEGER_PRIMARY_KEY_AUTOINCREMENT
                        + "id" + TEXT_NOT_NULL
                        + "destination" + TEXT_NOT_NULL
                        + "payload" + TEXT_NOT_NULL
                        + "creationTime" + INTEGER_NOT_NULL
                        + "expiryTime" + INTEGER_NOT_NULL
                        + "state" + INTEGER_NOT_NULL
                        + "statusBody" + TEXT
                        + "isUrgent" + INTEGER_NOT_NULL
                        + "launchable" + TEXT_NOT_NULL
                        + "expectResponse" + " INTEGER, "
                        + "solution" + TEXT_NOT_NULL
                        + UNIQUE
                        + "id"
                        + "))");
        // Has no IF NOT EXISTS, so it only succeeds when the index is absent. That holds on a new
        // file and after nuclearOption, because dropping a table also drops its indexes.
        db.execSQL(
                CREATE_INDEX + "idx_Message_Destination_And_Solution" + ON + "ClientMessage (destination, solution, isUrgent, creationTime" + DESC);
        db.execSQL(CREATE_INDEX_IF_NOT_EXISTS + "idx_Message_Id_And_Solution" + ON + "ClientMessage (id ASC, solution)");
        db.execSQL(
                CREATE_INDEX_IF_NOT_EXISTS + "idx_Message_State_And_Solution" + ON + "ClientMessage (state, solution, isUrgent, creationTime" + DESC);
        db.execSQL(
                CREATE_TABLE + "MessageAttachment ("
                        + "_id" + INTEGER_PRIMARY_KEY_AUTOINCREMENT
                        + "messageId" + TEXT_NOT_NULL
                        + "name" + TEXT_NOT_NULL
                        + "contentType" + TEXT_NOT_NULL
                        + "resourceUrl" + TEXT_NOT_NULL
                        + "solution" + TEXT_NOT_NULL
                        + UNIQUE
                        + "messageId"
                        + ", name"
                        + ", solution"
                        + "))");
        db.execSQL(
                CREATE_INDEX_IF_NOT_EXISTS + "idx_Attachment_Message_Id_Name_And_Solution" + ON + "MessageAttachment (messageId, name, solution)");
        db.execSQL(
                CREATE_INDEX_IF_NOT_EXISTS + "idx_Attachment_Message_Id_And_Solution" + ON + "MessageAttachment (messageId, solution)");
        // Has no key or solution column. SyncStatusStoreImpl keeps it to a single row by updating
        // whenever a row already exists.
        db.execSQL(
                CREATE_TABLE + "SyncState (" + "nextDownloadUrl" +
                        TEXT + "nextUploadUrl" +
                        TEXT + "nextAttachments" +
                        TEXT + "pushUrl" +
                        TEXT + "logoutUrl" +
                        " TEXT)");
        // LocalDocument and LocalAttachment use IF NOT EXISTS, so onCreate tolerates these two
        // tables already being present.
        db.execSQL(CREATE_TABLE_IF_NOT_EXISTS + "LocalDocument ("
                        + "_id" + INTEGER_PRIMARY_KEY_AUTOINCREMENT
                        + "id" + TEXT_NOT_NULL
                        + "type" + TEXT_NOT_NULL
                        + "data" + TEXT_NOT_NULL
                        + "solution" + TEXT_NOT_NULL
                        + UNIQUE
                        + "id"
                        + ", solution"
                        + "))");
        db.execSQL(
                CREATE_INDEX_IF_NOT_EXISTS + "idx_LocalDocument_Type" + ON + "LocalDocument (" + "type" + ASC);
        db.execSQL(
                CREATE_INDEX_IF_NOT_EXISTS + "idx_LocalSolution_And_Id" + ON + "LocalDocument (id, solution" + ASC);
        db.execSQL(
                CREATE_TABLE_IF_NOT_EXISTS + "LocalAttachment ("
                        + "_id" + INTEGER_PRIMARY_KEY_AUTOINCREMENT
                        + "documentId" + TEXT_NOT_NULL
                        + "name" + TEXT_NOT_NULL
                        + "contentType" + TEXT_NOT_NULL
                        + "path" + TEXT_NOT_NULL
                        + "solution" + TEXT_NOT_NULL
                        + UNIQUE
                        + "documentId"
                        + ", name"
                        + ", solution"
                        + "))");
        db.execSQL(
                CREATE_INDEX_IF_NOT_EXISTS + "idx_LocalDocumentId_Solution_And_Name" + ON + "LocalAttachment (documentId ASC" +
                        ", name, solution)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Migration steps are cumulative. oldVersion 11 runs both the "< 12" and "< 13" blocks,
        // while oldVersion 12 runs only the "< 13" block.
        Log.d(TAG, "Updating database from version " + oldVersion + " to " + newVersion);
        if (oldVersion < 11) { // too old to migrate: drop and recreate
            // Drops all data, then recreates the current schema through onCreate.
            nuclearOption(db);
        } else {
            if (oldVersion < 12) {
                // DEFAULT 1 fills expectResponse with 1 for every existing ClientMessage row.
                db.execSQL(ALTER_TABLE + "ClientMessage" + ADD_COLUMN + "expectResponse" + " INTEGER " + "DEFAULT 1");
            }
            if (oldVersion < 13) {
                // Every existing row gets solution "default". The unique (solution, id) index that
                // follows therefore only holds if ids were already unique. If an index with that
                // name already exists, IF NOT EXISTS leaves it unchanged, even if it is not
                // unique.
                db.execSQL(ALTER_TABLE + "Document" + ADD_COLUMN + "solution" + TEXT_NOT_NULL_DEFAULT_DEFAULT);
                db.execSQL(
                        CREATE_UNIQUE_INDEX_IF_NOT_EXISTS +
                                "idx_Id_And_Solution" + ON + "Document (solution, id)");
                db.execSQL(ALTER_TABLE + "Attachment" + ADD_COLUMN + "solution" + TEXT_NOT_NULL_DEFAULT_DEFAULT);
                db.execSQL(
                        CREATE_UNIQUE_INDEX_IF_NOT_EXISTS +
                                "idx_documentId_Name_And_Id" + ON + "Attachment (documentId, name, solution)");
                db.execSQL(ALTER_TABLE + "LocalDocument" + ADD_COLUMN + "solution" + TEXT_NOT_NULL_DEFAULT_DEFAULT);
                db.execSQL(
                        CREATE_UNIQUE_INDEX_IF_NOT_EXISTS +
                                "idx_LocalSolution_And_Id" + ON + "LocalDocument (solution, id)");
                db.execSQL(ALTER_TABLE + "LocalAttachment" + ADD_COLUMN + "solution" + TEXT_NOT_NULL_DEFAULT_DEFAULT);
                db.execSQL(
                        CREATE_UNIQUE_INDEX_IF_NOT_EXISTS +
                                "idx_LocalDocumentId_Solution_And_Name" + ON + "LocalAttachment (documentId, name, solution)");
                db.execSQL(ALTER_TABLE + "ServerMessage" + ADD_COLUMN + "solution" + TEXT_NOT_NULL_DEFAULT_DEFAULT);
                db.execSQL(
                        CREATE_UNIQUE_INDEX_IF_NOT_EXISTS +
                                "idx_ServerMessage_Id_And_Solution" + ON + "ServerMessage (documentId, solution)");
                db.execSQL(ALTER_TABLE + "ClientMessage" + ADD_COLUMN + "solution" + TEXT_NOT_NULL_DEFAULT_DEFAULT);
                db.execSQL(
                        CREATE_UNIQUE_INDEX_IF_NOT_EXISTS +
                                "idx_Message_Id_And_Solution" + ON + "ClientMessage (id, solution)");
                db.execSQL(ALTER_TABLE + "MessageAttachment" + ADD_COLUMN + "solution" + TEXT_NOT_NULL_DEFAULT_DEFAULT);
                db.execSQL(
                        CREATE_UNIQUE_INDEX_IF_NOT_EXISTS +
                                "idx_Attachment_Message_Id_Name_And_Solution" + ON + "MessageAttachment (messageId, name, solution)");
            }
        }
    }

    /**
     * DROP TABLE IF EXISTS tolerates tables that are missing. Dropping a table removes its indexes
     * too, which lets onCreate's plain CREATE TABLE and CREATE INDEX statements succeed
     * afterwards.
     */
    public void nuclearOption(final SQLiteDatabase db) {
        Log.w(TAG, "Dropping tables and recreating them");
        db.execSQL("DROP TABLE IF EXISTS Attachment");
        db.execSQL("DROP TABLE IF EXISTS Document");
        db.execSQL("DROP TABLE IF EXISTS ServerMessage");
        db.execSQL("DROP TABLE IF EXISTS ClientMessage");
        db.execSQL("DROP TABLE IF EXISTS MessageAttachment");
        db.execSQL("DROP TABLE IF EXISTS SyncState");
        db.execSQL("DROP TABLE IF EXISTS LocalDocument");
        db.execSQL("DROP TABLE IF EXISTS LocalAttachment");
        onCreate(db);
    }
}
