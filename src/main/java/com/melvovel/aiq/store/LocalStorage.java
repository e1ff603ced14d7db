package com.melvovel.aiq.store;

import android.database.Cursor;

import com.melvovel.aiq.protocol.LocalAttachment;
import com.melvovel.aiq.protocol.LocalDocument;

import java.io.InputStream;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.json.JSONObject;

/**
 * Used for saving and loading local documents outside the normal sync routine.
 */
public interface LocalStorage {

    /**
     * Returns a cursor for a query of all local documents.
     * <p>This will return a <b>new transient cursor</b> for every call.
     * It's the responsibility of the caller to release the cursor when
     * using this method.
     * <p>Always use a projection to limit storage usage, since all columns and documents
     * {@value DbSchema.LocalDocument#DATA} will be returned (the last column containing
     * potentially large amounts of data) can be expensive.
     *
     * @param projection Which columns should be returned
     * @param selection WHERE statement for query
     * @param selectionArgs WHERE values
     * @param sortOrder  how the data should be sorted
     *  @return a cursor for the query
     */
    Cursor query(String[] projection,
                 String selection,
                 String[] selectionArgs,
                 String sortOrder) throws StoreException;

    /**
     * @param document A {@link LocalDocument} to insert in the local document store
     * @return true on success, false otherwise
     */
    boolean insert(LocalDocument document) throws StoreException;

    /**
     * Updates the meta data for a document (specified by id, type and solution)
     *
     * @param localDocument containing id, type, solution
     *                      and other meta data
     * @return true if a document was updated
     */
    boolean update(LocalDocument localDocument) throws StoreException;

    /**
     * Updates the meta data for a document (specified by id, type and solution)
     *
     * @param localAttachment containing id, type, solution and other meta data
     * @param solution Solution identifier
     * @return true if a document was updated
     */
    boolean update(LocalAttachment localAttachment, String solution) throws StoreException;

    /**
     * Deletes the stored document with given id and solution
     *
     * @param documentId Document id
     * @param solution Solution identifier
     * @return true if documents were deleted
     */
    boolean delete(String documentId, String solution) throws StoreException;

    /**
     * Deletes a stored document and its attachment
     *
     * @param documentId Document id
     * @param attachmentName attachment name
     * @param solution Solution identifier
     * @return true if document was deleted
     */
    boolean delete(String documentId, String attachmentName, String solution) throws StoreException;

    /**
     * Check if a document exists
     *
     * @param documentId Document id
     * @param solution Solution identifier
     * @return true if document exists, false otherwise
     */
    boolean documentExists(String documentId, String solution) throws StoreException;

    /**
     * Deletes all the contents in storage
     * @return true, if delete was successful otherwise false
     */
    boolean clean();

    /**
     * Get single local document by id for private use.
     */
    LocalDocument getDocument(String documentId, String solution) throws StoreException;

    /**
     * Get single local document by id for private use and transform it to string.
     */
    String getDocumentAsString(String documentId, String solution) throws StoreException;

    /**
     * Get all local documents of a certain type and transform the list to a string.
     * Possible sorting and filtering compared to other methods.
     */
    String getAllDocumentsByTypeAsString(String documentType, JSONObject queryMap, String solution)
            throws StoreException, PatternSyntaxException;

    /**
     * Inserts a new local document to the internal storage.
     */
    boolean insert(String documentId, String name, InputStream inputStream, String contentType, String solution)
            throws StoreException;

    /**
     * Updates a local document in the internal storage.
     */
    boolean updateAttachmentContent(String documentId, String name, InputStream inputStream, String contentType, String solution)
            throws StoreException;

    /**
     * Gets all attachments for a document.
     */
    List<LocalAttachment> getAttachmentsForDocument(String documentId, String solution) throws StoreException;

    /**
     * Looks up one attachment by the same documentId, name and solution key that
     * delete(documentId, attachmentName, solution) removes by.
     */
    LocalAttachment getAttachment(String documentId, String name, String solution)
            throws StoreException;

    /**
     * Starts a transaction with this document store.
     *
     * @throws StoreException If transaction cannot be started
     */
    void beginTransaction() throws StoreException;

    /**
     * Ends a transaction with this document store.
     *
     * @param commit Whether to apply the changes or not
     * @throws StoreException If the transaction cannot be ended
     */
    void endTransaction(boolean commit) throws StoreException;

    /**
     * Releases the storage. Unlike clean(), which reports failure through its boolean result, this
     * returns nothing and declares no StoreException.
     */
    void close();

}
