package com.melvovel.aiq.store;

import android.database.Cursor;

import com.melvovel.aiq.protocol.Attachment;
import com.melvovel.aiq.protocol.Document;
import com.melvovel.aiq.protocol.DownloadStatus;
import com.melvovel.aiq.protocol.SyncStatus;

import java.io.InputStream;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.json.JSONObject;

/**
 * Store for documents that can be synced to and from a server.
 */
public interface DocumentStore {

    /**
     * Returns a cursor for a query of all documents.
     * <p>This will return a <b>new transient cursor</b> for every call.
     * It's the responsibility of the caller to release the cursor when
     * using this method.
     * <p>Always use a projection to limit storage usage, since all columns and documents
     * {@value DbSchema.Document#DATA} will be returned (the last column containing
     * potentially large amounts of data) can be expensive.
     *
     * @param projection    The columns to retrieve
     * @param selection     The criteria to match documents to retrieve,
     *                      SQL format
     * @param selectionArgs Values for the '?' of the selection
     *                      if included
     * @param sortOrder     Order to sort the results, as SQL order by statement
     * @return A new transient cursor
     */
    Cursor query(String[] projection, String selection, String[] selectionArgs,
                 String sortOrder) throws StoreException;

    /**
     * Inserts a new document in the store.
     *
     * @param document the document to insert
     */
    void insert(Document document) throws StoreException;

    /**
     * Updates an existing document in the store.<br>
     * Existing documents are matched by comparing the {@value DbSchema.Document#ID} value.
     *
     * @param document the document to update
     */
    void update(Document document) throws StoreException;

    /**
     * Generic function to insert a document to be synced from/to server.
     * Creates a new {@link Document} if it doesn't exists. If the document with same id already exists
     * it will overwrite existing data with given data.
     *
     * @param type      Type of document
     * @param id        Document unique ID
     * @param revision  Document revision number
     * @param solution  Solution identifier
     * @param launchable Launchable document identifier
     * @param syncStatus Sync status for document
     * @param stringData String representation of document
     */
    void insert(String id, String type, long revision, String launchable, List<Attachment> attachments,
                String stringData, SyncStatus syncStatus, String solution) throws StoreException;

    /**
     * Generic function to update existing document to be synced from/to server. Overwrites data with given data.
     *
     * @param type      Type of document
     * @param id        Document unique ID
     * @param revision  Document revision number
     * @param solution  Solution identifier
     * @param launchable Launchable document identifier
     * @param syncStatus Sync status for document
     * @param stringData String representation of document
     */
    void update(String id, String type, long revision, String launchable, List<Attachment> attachments,
                String stringData, SyncStatus syncStatus, String solution) throws StoreException;
    /**
     * Get document with given id and solution.
     * Returns null if the document with given id and solution is not found.
     *
     * @param id        Document id
     * @param solution  Solution identifier
     * @return Document with given id and solution or null if not found
     */
    Document getDocument(String id, String solution) throws StoreException;

    /**
     * Get document with given id and solution.
     * Returns null if the document with given id and solution is not found.
     *
     * @param id        Document id
     * @param solution  Solution identifier
     * @return String containing whole document data or null if not found
     */
    String getDocumentAsString(String id, String solution) throws StoreException;

    /**
     * Get all documents with given type.
     * Returns empty list if no documents are found with given type.
     *
     * @param type      Document type
     * @return new list containing all documents with given type or empty list if not found
     */
    List<Document> getAllDocumentsByTypeWithStatus(String type, SyncStatus[] syncStatuses, String solution) throws StoreException;

    /**
     * Get all documents of any type with one of the given statuses.
     *
     * @param includeStatus statuses to include
     * @param solution      solution name, or null for every solution
     * @return new list of the matching documents, empty if none
     */
    List<Document> getAllDocumentsWithStatus(SyncStatus[] includeStatus, String solution) throws StoreException;

    /**
     * Get all documents with given type.
     * Returns empty list if no documents are found with given type.
     *
     * @param type      Document type
     * @return list of json strings of all documents with given type or empty list if not found
     */
    List<String> getAllDocumentsByTypeWithStatusAsString(String type, SyncStatus[] syncStatuses,
                                                         String solution)
            throws StoreException;

    /**
     * Get string containing all documents with given type keyed by launchable.
     *
     * @param type       document type
     * @param syncStatus sync status e.g CREATED
     * @param queryMap   map containing required metadata where to query from documents e.g. timestamps or status
     * @return json object string containing documents with given type and sync status keyed by launchable identifier
     * @throws StoreException thrown when an error occurs during json processing
     */
    String getAllDocumentsByTypeAndLaunchableWithStatusAsString(String type,
                                                                String launchable,
                                                                SyncStatus[] syncStatus,
                                                                JSONObject queryMap,
                                                                String solution)
            throws StoreException, PatternSyntaxException;

    /**
     * Get list of all document types in store.
     *
     * @return new list containing all document types in store
     */
    List<String> getAllDocumentTypes(String solution) throws StoreException;

    /**
     * Set document's sync status
     *
     * @param id        Document id
     * @param syncStatus New sync status for document
     * @param solution  Solution identifier
     */
    void setSyncStatus(String id, SyncStatus syncStatus, String solution) throws StoreException;

    /**
     * Get sync status for document with given id and solution.
     *
     * @param id Document id
     * @param solution Solution identifier
     * @return sync status for given document
     */
    SyncStatus getSyncStatus(String id, String solution) throws StoreException;

    /**
     * Delete a document from the store
     *
     * @param id   the id of the document to delete
     * @param solution the solution of the document to delete
     * @return true if the document could be deleted, false if the document doesn't exist in the store
     */
    boolean delete(String id, String solution) throws StoreException;


    /*
     * Attachments
     */

    /**
     * Insert or update existing attachment to document store.
     *
     * @param documentId    Document identifier
     * @param stream        File stream for saving
     * @param contentType   Content type of file
     * @param name          name of attachment
     */
    void insertAttachment(String documentId, String name, InputStream stream, String contentType,
                          String solution) throws StoreException;
    /**
     * Updates existing attachment content.
     *
     * @param documentId Document id
     * @param stream        File stream for saving
     * @param contentType Contet type of file
     * @param name Attachment name
     */
    void updateAttachmentContent(String documentId, String name, InputStream stream,
                                 String contentType, String solution) throws StoreException;

    /**
     * Returns attachment object for given arguments.
     *
     * @param documentId Document id
     * @param name Attachment name
     * @return Attachment object for given id and name or null if not found
     */
    Attachment getAttachment(String documentId, String name, String solution) throws StoreException;

    /**
     * Update existing attachment. Should only be used when updating all attachment parameters at same time with given object.
     * If you intend to update only the download status, use
     * {@link #setAttachmentDownloadStatus(String, String, com.melvovel.aiq.protocol.DownloadStatus, String)}
     *
     * @param attachment Attachment to update
     */
    void updateAttachment(Attachment attachment) throws StoreException;

    /**
     * Get all attachments for given document.
     *
     * @param documentId Document id
     * @param solution Solution identifier
     * @return new list containing all existing attachments for given document or empty list if document has no attachments.
     */
    List<Attachment> getAllAttachmentsForDocument(String documentId, String solution) throws StoreException;

    /**
     * Set attachment's download status to given
     *
     * @param documentId     Document id
     * @param downloadStatus Download status for the attachment on device
     * @param name          Attachment name
     */
    void setAttachmentDownloadStatus(String documentId, String name,
                                     DownloadStatus downloadStatus, String solution)
            throws StoreException;

    /**
     * Set attachment's sync status to given
     *
     * @param documentId Document id
     * @param syncStatus Sync status for attachment
     * @param name      Attachment name
     */
    void setAttachmentSyncStatus(String documentId, String name, SyncStatus syncStatus,
                                 String solution) throws StoreException;

    /**
     * @param documentId Document id
     * @param name      Attachment name
     * @return attachment's sync status
     */
    SyncStatus getAttachmentSyncStatus(String documentId, String name, String solution)
            throws StoreException;

    /**
     * Delete a document attachment from the store
     *
     * @param documentId   the id of the document
     * @param name   the name of the attachment to delete
     * @param solution the solution of the document
     */
    void deleteAttachment(String documentId, String name, String solution) throws StoreException;


    /**
     * Get absolute path for document attachment.
     *
     * @param documentId  Document identifier
     * @param name    Attachment name
     * @param contentType Content type of the attachment
     * @param solution Solution identifier
     * @return absolute file path of the attachment
     */
    String getAttachmentFilePath(String documentId, String name, String contentType, String solution) throws
            StoreException;

    /**
     * Get all attachments in store with given download status.
     *
     * @param downloadStatus Download status for attachment
     * @return list of attachments in store with given download status
     */
    List<Attachment> getAllAttachmentsWithDownloadStatus(DownloadStatus[] downloadStatus,
                                                         String solution) throws StoreException;

    /**
     * Sync-status counterpart of getAllAttachmentsWithDownloadStatus. The array lists the
     * SyncStatus values to match, and it takes a solution the same way that method does.
     */
    List<Attachment> getAllAttachmentsWithStatus(SyncStatus[] syncStatus, String solution) throws StoreException;

    /**
     * Fetches all stale attachments from database and deletes them.
     */
    List<Attachment> fetchAndClearStaleAttachments() throws StoreException;

    /**
     * Returns all pending attachments for already synced documents.
     * @return List of all pending attachments
     */
    List<Attachment> getAllPendingAttachmentsForSyncedDocuments() throws StoreException;


    /**
     * Gets the ids of all non-system documents in the store
     * @return new list containing the document ids
     */
    List<String> getAllNonSystemDocumentIds()throws StoreException;

    /**
     * Starts a transaction with this document store.
     *
     * @throws StoreException If transaction cannot be started
     */
    void beginTransaction() throws StoreException;

    /**
     * Ends a transaction with this document store.
     *
     * @param applyChanges Whether to apply the changes or not
     * @throws StoreException If the transaction cannot be ended
     */
    void endTransaction(boolean applyChanges) throws StoreException;

    /**
     * Clean database - clear all values.
     */
    void clean() throws StoreException;

    /**
     * Get absolute path for document attachments
     *
     * @param documentId Document id
     * @param solution   Solution identifier
     * @return absolute file path for where attachments are
     * stored or null if attachment is not found
     */
    String getAttachmentsPathForDocument(String documentId, String solution) throws StoreException;

    /**
     * Get read-only document store interface.
     *
     * @return read-only document store interface
     */
    DocumentStore asReadOnly();

    /**
     * Returns AttachmentFileStore implementation.
     */
    AttachmentFileStore getAttachmentFileStore();

    /**
     * Releases the store. DocumentStoreManager.destroy calls this on the shared read-only store
     * and then drops its reference, so the manager never hands out a closed instance again. Any
     * reference a caller kept from before destroy points to the closed store.
     */
    void close();
}
