/*
 * Defines the storage contract for client messages and their attachments, each addressed by a
 * message id together with a solution name. Lookups can be narrowed by state, destination or a
 * JSON filter, writes report success as a boolean, and batches of work can be grouped between
 * beginTransaction and endTransaction.
 */
package com.melvovel.aiq.store;

import android.database.Cursor;

import com.melvovel.aiq.messaging.MessageState;
import com.melvovel.aiq.protocol.ClientMessage;
import com.melvovel.aiq.protocol.MessageAttachment;

import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.json.JSONObject;

public interface ClientMessageStore {

    ClientMessage getMessageByIdAndSolution(String messageId, String solution) throws StoreException;

    List<ClientMessage> getAllMessages() throws StoreException;

    /**
     * Methods taking a filter declare PatternSyntaxException, so a malformed pattern in the filter
     * reaches the caller.
     */
    List<ClientMessage> getAllMessages(JSONObject filter) throws PatternSyntaxException, StoreException;

    List<ClientMessage> getMessagesByState(MessageState messageState, String solution) throws StoreException;

    List<ClientMessage> getMessagesByDestination(String destination, JSONObject filter, String solution) throws PatternSyntaxException, StoreException;

    List<ClientMessage> getMessagesByState(MessageState messageState, JSONObject filter, String solution) throws PatternSyntaxException, StoreException;

    List<MessageAttachment> getAttachmentsByMessageId(String messageId, String solution) throws StoreException;

    String getMessageStatusesByDestinationAsString(String destination, JSONObject filter, String solution) throws PatternSyntaxException, StoreException;

    List<ClientMessage> getRejectedMessages(long lastSyncTimestamp) throws StoreException;

    /**
     * The caller owns the returned Cursor and must close it.
     */
    Cursor query(String[] projection, String selection, String[] selectionArgs, String sort) throws StoreException;

    /**
     * Write methods report failure through their return value rather than through StoreException.
     */
    boolean insert(ClientMessage clientMessage);

    boolean insert(MessageAttachment messageAttachment);

    boolean update(ClientMessage clientMessage);

    boolean delete(String id, String solution);

    void clean() throws StoreException;

    void deleteAllAttachmentsForMessage(String messageId, String solution);

    void beginTransaction() throws StoreException;

    /**
     * Call once for each beginTransaction, passing whether the work between the two calls
     * succeeded.
     */
    void endTransaction(boolean success) throws StoreException;

    void close();
}
