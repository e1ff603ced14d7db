/*
 * Holds the table, column and index names for the store's SQLite tables, plus one helper that
 * builds single-parameter where clauses from those names. Each nested interface covers one table.
 * All of them except SyncState extend BaseColumns, so they also inherit the standard _ID row-id
 * column name.
 */
package com.melvovel.aiq.store;

import android.provider.BaseColumns;

/**
 * Schema definitions for the various databases managed by the application.
 */
public abstract class DbSchema {

    public static final String DATABASE_PREFIX = "AIQ_";
    /**
     * Version number of the schema these constants describe.
     */
    public static final int DATABASE_VERSION = 13;

    /**
     * Together with abstract, the private constructor means no instance can be created; only the
     * static members are meant to be used.
     */
    private DbSchema() {
    }

    /**
     * Returns a string to use in the where clause of SQL queries.<br>
     * To be used with one parameter.<br>
     * For example WHERE g = ?
     */
    public static String whereEquals(String columnName) {
        // For example, whereEquals(Document.ID) gives "id = ?", and the value is bound through the
        // matching selectionArgs entry. The column name is concatenated as it stands, so pass one
        // of the constants below rather than a value.
        return columnName + " = ?";
    }

    /**
     * Schema definitions for tables to be used with {@link DocumentStore}
     */
    public interface Document extends BaseColumns {

        /**
         * ID is the document's own string id and is separate from the integer _ID row id inherited
         * from BaseColumns. The DocumentStore lookups pair this id with SOLUTION.
         */
        String TABLE = "Document";
        String ID = "id";
        String REVISION = "rev";
        String SOLUTION = "solution";
        String TYPE = "type";
        String STATUS = "status";
        String DATA = "data";
        String DOWNLOAD_STATUS = "downloadStatus";
        String LAUNCHABLE = "launchable";
        String IDX_ID_AND_SOLUTION = "idx_Id_And_Solution";
        String IDX_TYPE = "idx_Document_Type";
        String IDX_LAUNCHABLE = "idx_Document_Launchable";
    }

    /**
     * Rows are addressed by document id, name and solution, the same three arguments that
     * DocumentStore's attachment methods take. STATUS and DOWNLOAD_STATUS are separate columns, so
     * the sync state and the on-device download state are tracked independently.
     */
    public interface Attachment extends BaseColumns {

        String TABLE = "Attachment";
        String SOLUTION = "solution";
        String DOCUMENT_ID = "documentId";
        String NAME = "name";
        String REMOTE_URL = "remoteUrl";
        String LOCAL_PATH = "localPath";
        String CONTENT_TYPE = "contentType";
        String REVISION = "rev";
        String STATUS = "status";
        String DOWNLOAD_STATUS = "downloadStatus";
        String IDX_ID_NAME_AND_SOLUTION = "idx_documentId_Name_And_Id";
    }

    public interface ServerMessage extends BaseColumns {

        String TABLE = "ServerMessage";
        String SOLUTION = "solution";
        String DOCUMENT_ID = "documentId";
        String TYPE = "type";
        String IS_RELEVANT = "relevant";
        String IS_READ = "read";
        String ACTIVE_FROM = "activeFrom";
        String EXPIRY_TIME = "expiryTime";
        String REVISION = "rev";
        String NOTIFICATION_SENT = "notificationSent";
        String IS_URGENT = "urgent";
        String CREATION_TIME = "creationTime";
        String LAUNCHABLE = "launchable";
        String IDX_TYPE = "idx_Message_Type";
        String IDX_ID_AND_SOLUTION = "idx_ServerMessage_Id_And_Solution";

    }

    /**
     * Like Document, this table has its own ID column in addition to the inherited _ID. It also
     * has three index names, each combining a column with SOLUTION.
     */
    public interface ClientMessage extends BaseColumns {

        String TABLE = "ClientMessage";
        String SOLUTION = "solution";
        String ID = "id";
        String DESTINATION = "destination";
        String PAYLOAD = "payload";
        String IS_URGENT = "isUrgent";
        String EXPECT_RESPONSE = "expectResponse";
        String STATE = "state";
        String STATUS_BODY = "statusBody";
        String CREATION_TIME = "creationTime";
        String EXPIRY_TIME = "expiryTime";
        String LAUNCHABLE = "launchable";
        String IDX_STATE_AND_SOLUTION = "idx_Message_State_And_Solution";
        String IDX_ID_AND_SOLUTION = "idx_Message_Id_And_Solution";
        String IDX_DESTINATION_AND_SOLUTION = "idx_Message_Destination_And_Solution";
    }

    public interface MessageAttachment extends BaseColumns {

        String TABLE = "MessageAttachment";
        String MESSAGE_ID = "messageId";
        String SOLUTION = "solution";
        String NAME = "name";
        String CONTENT_TYPE = "contentType";
        String RESOURCE_URL = "resourceUrl";
        String IDX_MESSAGE_ID_AND_SOLUTION = "idx_Attachment_Message_Id_And_Solution";
        String IDX_MESSAGE_ID_NAME_AND_SOLUTION = "idx_Attachment_Message_Id_Name_And_Solution";

    }

    /**
     * This table does not extend BaseColumns, so it has no inherited _ID name. Its columns each
     * hold a URL string.
     */
    public interface SyncState {
        String TABLE = "SyncState";
        String PUSH_URL = "pushUrl";
        String NEXT_DOWNLOAD_URL = "nextDownloadUrl";
        String NEXT_UPLOAD_URL = "nextUploadUrl";
        String NEXT_ATTACHMENTS_URL = "nextAttachments";
        String LOGOUT_URL = "logoutUrl";
    }

    /**
     * Backing table for LocalStorage documents. It has the same id, type, data and solution shape
     * as Document, but no revision or sync status columns.
     */
    public interface LocalDocument extends BaseColumns {

        String TABLE = "LocalDocument";
        String ID = "id";
        String TYPE = "type";
        String DATA = "data";
        String SOLUTION = "solution";
        String IDX_TYPE = "idx_LocalDocument_Type";
        String IDX_SOLUTION_AND_ID = "idx_LocalSolution_And_Id";
    }

    public interface LocalAttachment extends BaseColumns {

        String TABLE = "LocalAttachment";
        String DOCUMENT_ID = "documentId";
        String NAME = "name";
        /**
         * The column string here is "path", while Attachment.LOCAL_PATH is "localPath". Always
         * take the constant from the interface of the table being queried.
         */
        String LOCAL_PATH = "path";
        String CONTENT_TYPE = "contentType";
        String SOLUTION = "solution";
        String IDX_LOCAL_DOCUMENT_ID_SOLUTION_AND_NAME = "idx_LocalDocumentId_Solution_And_Name";
    }

}
