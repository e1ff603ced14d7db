/*
 * Keeps client messages and their attachments in a per-account SQLite database, mapping each
 * ClientMessage to a row of the ClientMessage table and each MessageAttachment to a row of the
 * MessageAttachment table. The factory methods open a database chosen by the account's hash code,
 * and withSwitching also registers a listener so that account changes close the current database
 * and open the new account's one. Writes build ContentValues through getContentForMessage, and
 * reads turn cursor rows back into objects through createMessageFromCursor, optionally keeping
 * only messages whose status matches a JSON filter. Message state is stored as its enum ordinal,
 * and rows in both tables are keyed by message id together with solution.
 */
package com.melvovel.aiq.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;
import android.util.SparseArray;

import com.melvovel.aiq.authentication.AiqAccountChangedListener;
import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.messaging.MessageState;
import com.melvovel.aiq.protocol.AiqAccount;
import com.melvovel.aiq.protocol.ClientMessage;
import com.melvovel.aiq.protocol.MessageAttachment;
import com.melvovel.aiq.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientMessageStoreImpl implements ClientMessageStore {

    private static final String TAG = ClientMessageStoreImpl.class.getSimpleName();

    /**
     * Matches the eleven columns written by getContentForMessage and listed by getProjection, so
     * the ContentValues map is sized for one message without growing.
     */
    private static final int NUMBER_OF_COLUMNS = 11;

    /**
     * Padded with spaces on both sides so it can be concatenated between two selection conditions,
     * whether in a where string or through appendWhere.
     */
    private static final String AND = " AND ";

    /**
     * Source of the active account for switchAccount and the place where the listener is
     * registered and removed.
     */
    private final AiqAccountManager accountManager = AiqAccountManager.getInstance();

    private final Context context;

    /**
     * Created with every instance but registered only by withSwitching; close removes it in all
     * cases.
     */
    private final AiqAccountChangedListener accountChangedListener = new AccountChangedListener();

    /**
     * Cached enum values used to turn a stored ordinal back into a state, so reordering or
     * inserting MessageState constants would change the meaning of rows already in the database.
     */
    private final MessageState[] states = MessageState.values();

    /**
     * Null or closed while there is no usable account; isStoreOpen treats both the same, and
     * switchAccount replaces it when the account changes.
     */
    private SQLiteDatabase db;

    /**
     * Opens the database once for the given account and never follows later account changes. If
     * opening fails the database stays null, so reads then throw StoreException and writes return
     * false.
     */
    public static ClientMessageStore forAccount(final Context context, final AiqAccount account)
        throws StoreException {
        final ClientMessageStoreImpl messageStore = new ClientMessageStoreImpl(context);
        messageStore.openForAccount(account);
        return messageStore;
    }

    /**
     * Uses a null context and the helper's test database, and registers no listener, so the store
     * never switches.
     */
    public static ClientMessageStoreImpl forTesting() {
        final ClientMessageStoreImpl messageStore = new ClientMessageStoreImpl(null);
        messageStore.db = StoreOpenHelper.forTesting().getWritableDatabase();
        return messageStore;
    }

    /**
     * Opens the current account's database before registering the listener, so the store is usable
     * right away when an account exists and stays closed until the listener fires otherwise.
     */
    public static ClientMessageStore withSwitching(final Context context) {
        final ClientMessageStoreImpl clientMessageStore = new ClientMessageStoreImpl(context);
        clientMessageStore.switchAccount();
        clientMessageStore.accountManager.addAccountChangedListener(clientMessageStore.accountChangedListener);
        return clientMessageStore;
    }

    @Override
    public boolean insert(final ClientMessage clientMessage) {
        boolean result = false;
        if (!isStoreOpen()) {
            Log.d(TAG, "The store was queried when there is no active account.");
        } else {
            final ContentValues content = getContentForMessage(clientMessage);
            long inserted = -1;
            try {
                inserted = db.insert("ClientMessage", null, content);
            } catch (IllegalStateException ex) {
                Log.e(TAG, "Couldn't insert ClientMessage", ex);
            }
            result = (inserted != -1);
        }
        return result;
    }

    @Override
    public boolean insert(MessageAttachment messageAttachment) {
        boolean result = false;
        if (!isStoreOpen()) {
            Log.d(TAG, "The store was queried when there is no active account.");
        } else {
            final ContentValues content = new ContentValues();
            content.put("messageId", messageAttachment.getMessageId());
            content.put("name", messageAttachment.getName());
            content.put("contentType", messageAttachment.getContentType());
            content.put("resourceUrl", messageAttachment.getResourceUrl());
            content.put("solution", messageAttachment.getSolution());
            long inserted = -1;
            try {
                inserted = db.insert("MessageAttachment", null, content);
            } catch (IllegalStateException ex) {
                Log.e(TAG, "Couldn't insert MessageAttachment", ex);
            }
            result = (inserted != -1);
        }
        return result;
    }

    @Override
    public boolean update(final ClientMessage clientMessage) {
        boolean result = false;
        if (!isStoreOpen()) {
            Log.d(TAG, "The store was queried when there is no active account.");
        } else {
            final ContentValues content = getContentForMessage(clientMessage);
            int updated = 0;
            try {
                updated = db.update(
                        "ClientMessage",
                        content,
                        DbSchema.whereEquals("id") + AND + DbSchema.whereEquals("solution"),
                        new String[] { clientMessage.getId(), clientMessage.getSolution() }
                        );
            } catch (IllegalStateException ex) {
                Log.e(TAG, "Couldn't update ClientMessage with id " + clientMessage.getId(), ex);
            }
            result = (updated == 1);
        }
        return result;
    }

    @Override
    public boolean delete(String messageId, String solution) {
        boolean result = false;
        if (!isStoreOpen()) {
            Log.d(TAG, "The store was queried when there is no active account.");
        } else {
            int deleted = 0;
            try {
                // Attachments share the message key, so they are removed only after exactly one
                // message row was deleted; when no row matched, existing attachments are left
                // alone and the method returns false.
                deleted = db.delete("ClientMessage",
                        DbSchema.whereEquals("id") + AND + DbSchema.whereEquals("solution"),
                        new String[] { messageId, solution });
                if (1 == deleted) {
                    db.delete("MessageAttachment",
                            DbSchema.whereEquals("messageId") + AND + DbSchema.whereEquals("solution"),
                            new String[] { messageId, solution });
                }
            } catch (IllegalStateException ex) {
                Log.e(TAG, "Couldn't delete ClientMessage with id " + messageId, ex);
            }
            result = (1 == deleted);
        }
        return result;
    }

    @Override
    public void deleteAllAttachmentsForMessage(String messageId, String solution) {
        if (!isStoreOpen()) {
            Log.d(TAG, "The store was queried when there is no active account.");
        } else {
            try {
                db.delete("MessageAttachment",
                        DbSchema.whereEquals("messageId") + AND + DbSchema.whereEquals("solution"),
                        new String[] { messageId, solution });
            } catch (IllegalStateException ex) {
                Log.e(TAG, "Couldn't delete attachments for message with id " + messageId, ex);
            }
        }
    }

    @Override
    public Cursor query(final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) throws StoreException {
        if (!isStoreOpen()) {
            throw new StoreException("The store was queried when there is no active account.");
        }
        Cursor result = null;
        try {
            result = db.query(
                    "ClientMessage",
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    sortOrder);
        } catch (IllegalStateException ex) {
            Log.e(TAG, "Couldn't query for ClientMessages", ex);
        }
        return result;
    }

    @Override
    public List<ClientMessage> getAllMessages() throws StoreException
    {
        // Same as the filtered overload with no filter, so every row is returned.
        return getAllMessages(null);
    }

    @Override
    public List<ClientMessage> getAllMessages(final JSONObject filter)
        throws PatternSyntaxException, StoreException {
        if (!isStoreOpen()) {
            throw new StoreException("The store was queried when there is no active account.");
        }

        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("ClientMessage");
        Cursor cursor = null;
        try {
            cursor = queryBuilder.query(db, null, null, null, null, null, null);
            return createMessagesFromCursor(cursor, filter);
        } catch (IllegalStateException | JSONException ex) {
            throw new StoreException("Could not create messages [reason]: [" + ex.getMessage() + "]");
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public ClientMessage getMessageByIdAndSolution(final String id, final String solution) throws StoreException {
        if (!isStoreOpen()) {
            throw new StoreException("The store was queried when there is no active account.");
        }

        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("ClientMessage");
        // appendWhere concatenates fragments verbatim, so the AND separator has to be appended as
        // its own fragment between the two conditions.
        queryBuilder.appendWhere(DbSchema.whereEquals("id"));
        queryBuilder.appendWhere(AND);
        queryBuilder.appendWhere(DbSchema.whereEquals("solution"));
        Cursor cursor = null;
        ClientMessage result = null;
        try {
            cursor = queryBuilder.query(db,
                    getProjection(),
                    null,
                    new String[] {id, solution },
                    null,
                    null,
                    null);
            // moveToFirst returns false on an empty result, which leaves the result null.
            if (null != cursor && cursor.moveToFirst()) {
                result = createMessageFromCursor(cursor);
            }
        } catch (IllegalStateException ex) {
            Log.e(TAG, "Could not create message with ID " + id + " in solution " + solution, ex);
        } catch (JSONException ex) {
            Log.e(TAG, "Could not create message with ID " + id + " in solution " + solution, ex);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return result;
    }

    @Override
    public String getMessageStatusesByDestinationAsString(final String destination,
            final JSONObject filter, final String solution)
            throws PatternSyntaxException, StoreException {
        final List<ClientMessage> clientMessages = getMessagesByDestination(destination, filter, solution);
        final StringBuilder sb = new StringBuilder(clientMessages.size() * 64);
        sb.append('[');
        boolean first = true;
        for(final ClientMessage clientMessage : clientMessages) {
            if(first) {
                first = false;
            } else {
                sb.append(',');
            }
            try {
                final String status = clientMessage.getStatus().toString();
                sb.append(status);
            } catch(JSONException ex) {
                throw new StoreException("Could not create message status", ex);
            }
        }
        sb.append(']');
        return sb.toString();
    }

    @Override
    public List<ClientMessage> getMessagesByDestination(final String destination,
            final JSONObject filter, final String solution) throws PatternSyntaxException,
            StoreException {
        if (!isStoreOpen()) {
            throw new StoreException("The store was queried when there is no active account.");
        }

        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("ClientMessage");
        queryBuilder.appendWhere(DbSchema.whereEquals("destination"));
        queryBuilder.appendWhere(AND);
        queryBuilder.appendWhere(DbSchema.whereEquals("solution"));

        final String sortOrder = "creationTime ASC";
        Cursor cursor = null;
        try {
            cursor = queryBuilder.query(db, getProjection(), null,
                    new String[] { destination, solution },
                    null, null, sortOrder);
            return createMessagesFromCursor(cursor, filter);
        } catch (IllegalStateException | JSONException ex) {
            throw new StoreException("Could not create messages", ex);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public List<ClientMessage> getMessagesByState(MessageState state, String solution) throws StoreException {
        // Delegates with no filter, so every message in the state and solution is returned.
        return getMessagesByState(state, null, solution);
    }

    @Override
    public List<ClientMessage> getMessagesByState(final MessageState state,
            final JSONObject filter, final String solution)
            throws PatternSyntaxException, StoreException {
        if (!isStoreOpen()) {
            throw new StoreException("The store was queried when there is no active account.");
        }

        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("ClientMessage");
        queryBuilder.appendWhere(DbSchema.whereEquals("state"));
        String[] selectionArgs = null;
        if (solution != null) {
            queryBuilder.appendWhere(AND);
            queryBuilder.appendWhere(DbSchema.whereEquals("solution"));
            selectionArgs = new String[]{String.valueOf(state.ordinal()), solution};
        } else {

            selectionArgs = new String[]{String.valueOf(state.ordinal())};

        }

        final String sortOrder = "creationTime ASC";
        Cursor cursor = null;
        try {
            cursor = queryBuilder.query(db, getProjection(), null, selectionArgs, null, null, sortOrder);
            return createMessagesFromCursor(cursor, filter);
        } catch (IllegalStateException | JSONException ex) {
            throw new StoreException("Could not create messages", ex);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public List<ClientMessage> getRejectedMessages(long olderThanThis) throws StoreException {
        if (!isStoreOpen()) {
            throw new StoreException("The store was queried when there is no active account");
        }
        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("ClientMessage");
        queryBuilder.appendWhere(DbSchema.whereEquals("state"));
        queryBuilder.appendWhere(AND);
        queryBuilder.appendWhere("expiryTime < ?");
        String[] selectionArgs = {
                String.valueOf(MessageState.REJECTED.ordinal()),
                Long.toString(olderThanThis)
        };
        Cursor cursor = null;
        try {
            cursor = queryBuilder.query(db, getProjection(), null, selectionArgs, null, null, null);
            return createMessagesFromCursor(cursor, null);
        } catch (IllegalStateException | JSONException ex) {
            throw new StoreException("Could not create messages", ex);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public List<MessageAttachment> getAttachmentsByMessageId(String messageId, String solution) throws StoreException {
        if (!isStoreOpen()) {
            throw new StoreException("The store was queried when there is no active account");
        }
        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("MessageAttachment");
        queryBuilder.appendWhere(DbSchema.whereEquals("messageId"));
        queryBuilder.appendWhere(AND);
        queryBuilder.appendWhere(DbSchema.whereEquals("solution"));
        final String[] projection = new String[] {
                "messageId",
                "name",
                "contentType",
                "resourceUrl",
                "solution"
        };
        Cursor cursor = null;
        List<MessageAttachment> result = null;
        try {
            cursor = queryBuilder.query(db, projection, null, new String[] { messageId, solution }, null, null, null);
            result = createAttachmentsFromCursor(cursor);
        } catch (IllegalStateException ex) {
            Log.e(TAG, "Couldn't get attachments by message with id " + messageId, ex);
            result = Collections.emptyList();
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    @Override
    public void beginTransaction() throws StoreException {
        ensureStoresAreOpen();
        Log.d(TAG, "Starting transaction.");
        this.db.beginTransaction();
    }

    @Override
    public void endTransaction(final boolean successful) throws StoreException {
        ensureStoresAreOpen();
        Log.d(TAG, "Ending transaction [successful]: [" + successful + "]");
        // Marking success only when asked means an unsuccessful call makes SQLiteDatabase roll
        // back all changes made since beginTransaction.
        if(successful) {
            this.db.setTransactionSuccessful();
        }
        this.db.endTransaction();
    }

    @Override
    public void clean() throws StoreException {
        ensureStoresAreOpen();
        try {
            db.delete("ClientMessage", null, null);
            db.delete("MessageAttachment", null, null);
        } catch (IllegalStateException ex) {
            Log.e(TAG, "Couldn't clean ClientMessageStore", ex);
        }
    }

    @Override
    public void close() {
        if (null != accountChangedListener) {
            accountManager.removeAccountChangedListener(accountChangedListener);
        }
    }

    private ClientMessageStoreImpl(final Context context) {
        this.context = context;
    }

    private List<ClientMessage> createMessagesFromCursor(Cursor cursor, JSONObject filter)
        throws JSONException, PatternSyntaxException {
        final List<ClientMessage> messages = new ArrayList<ClientMessage>();
        final SparseArray<Pattern> regexCache =  new SparseArray<Pattern>();

        // A freshly queried cursor starts before its first row, so moveToNext visits every row,
        // including the first.
        while (cursor.moveToNext()) {
            final ClientMessage message = createMessageFromCursor(cursor);
            if (null != filter) {
                final boolean matches = ObjectUtils.match(message.getStatus(), filter, regexCache);
                if (!matches) {
                    continue;
                }
            }
            messages.add(message);
        }

        return messages;

    }

    /**
     * Columns are looked up by name, so the row can come from either the explicit projection or a
     * query with all columns. A malformed payload throws JSONException, and a stored state ordinal
     * outside the enum's range would fail the array lookup.
     */
    private ClientMessage createMessageFromCursor(final Cursor cursor) throws JSONException {
        final String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
        final String destination = cursor.getString(cursor.getColumnIndexOrThrow("destination"));
        final JSONObject payload = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("payload")));
        final long creationTime = cursor.getLong(cursor.getColumnIndexOrThrow("creationTime"));
        final long expiryTime = cursor.getLong(cursor.getColumnIndexOrThrow("expiryTime"));
        final MessageState state = states[cursor.getInt(cursor.getColumnIndexOrThrow("state"))];
        final String statusBody = cursor.getString(cursor.getColumnIndexOrThrow("statusBody"));
        // The flag is stored as an integer; any nonzero value reads back as true.
        final boolean isUrgent = (cursor.getInt(cursor.getColumnIndexOrThrow("isUrgent")) != 0);
        final String launchable = cursor.getString(cursor.getColumnIndexOrThrow("launchable"));
        final String solution = cursor.getString(cursor.getColumnIndexOrThrow("solution"));

        // The column may be missing; default to expecting a response
        final int expectResponseIndex = cursor.getColumnIndex("expectResponse");
        boolean expectResponse = true;
        // getColumnIndex returns -1 for an absent column instead of throwing, which is what lets
        // the default above stand.
        if(expectResponseIndex != -1) {
            expectResponse = cursor.getInt(expectResponseIndex) != 0;
        }

        return new ClientMessage(
                id, destination, creationTime, expiryTime, payload, state,
                statusBody, isUrgent, launchable, expectResponse, solution);
    }

    /**
     * Serializes the payload to JSON text and the state to its ordinal, with the booleans stored
     * by SQLite as integers. Insert and update share this map, so an update also rewrites the id
     * and solution with the same values it matched on.
     */
    private ContentValues getContentForMessage(final ClientMessage clientMessage) {
        final ContentValues content = new ContentValues(NUMBER_OF_COLUMNS);
        content.put("id", clientMessage.getId());
        content.put("destination", clientMessage.getDestination());
        content.put("payload", clientMessage.getPayload().toString());
        content.put("creationTime", clientMessage.getCreationTime());
        content.put("expiryTime", clientMessage.getExpiryTime());
        content.put("state", clientMessage.getState().ordinal());
        content.put("statusBody", clientMessage.getStatusBody());
        content.put("isUrgent", clientMessage.isUrgent());
        content.put("launchable", clientMessage.getLaunchable());
        content.put("expectResponse", clientMessage.expectResponse());
        content.put("solution", clientMessage.getSolution());

        return content;
    }

    /**
     * Reads attachment rows in cursor order; the resourceUrl column becomes the constructor's
     * source argument.
     */
    private List<MessageAttachment> createAttachmentsFromCursor(Cursor cursor) {
        final List<MessageAttachment> attachments = new ArrayList<>();
        while (cursor.moveToNext()) {
            final String messageId = cursor.getString(cursor.getColumnIndexOrThrow("messageId"));
            final String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            final String contentType = cursor.getString(cursor.getColumnIndexOrThrow("contentType"));
            final String source = cursor.getString(cursor.getColumnIndexOrThrow("resourceUrl"));
            final String solution = cursor.getString(cursor.getColumnIndexOrThrow("solution"));
            final MessageAttachment messageAttachment = new MessageAttachment(messageId, name, contentType, source, solution);
            attachments.add(messageAttachment);
        }
        return attachments;
    }

    private String[] getProjection() {
        // A new array on each call listing the same eleven columns written by
        // getContentForMessage, qualified with the table name.
        return new String[] {
                "ClientMessage.id",
                "ClientMessage.destination",
                "ClientMessage.payload",
                "ClientMessage.creationTime",
                "ClientMessage.expiryTime",
                "ClientMessage.state",
                "ClientMessage.statusBody",
                "ClientMessage.isUrgent",
                "ClientMessage.launchable",
                "ClientMessage.expectResponse",
                "ClientMessage.solution",
        };
    }

    /**
     * The account's hash code selects which database the helper opens. If opening throws
     * IllegalStateException it is logged and db keeps its previous value, which is null when
     * called from switchAccount.
     */
    private void openForAccount(final AiqAccount account) {
        final String hashCode = account.getHashCode();
        try {
            db = StoreOpenHelper.getInstance(context, hashCode).getWritableDatabase();
        } catch (IllegalStateException ex) {
            Log.e(TAG, "Couldn't open db for account " + account.getUsername(), ex);
        }
    }

    /**
     * The old database is closed first so the store never points at two accounts at once. When the
     * manager reports no account, db stays null and every operation behaves as on a closed store.
     */
    private void switchAccount() {
        if (isStoreOpen()) {
            db.close();
            db = null;
        }

        final AiqAccount account = accountManager.getAccount();
        if (null != account) {
            openForAccount(account);
            Log.d(TAG, "ServerMessage store was reopened [account, hashCode]: [" + account.getUsername() + ", " + account.getHashCode() + "]");
        }
    }

    /**
     * A null reference and a database that was closed elsewhere both count as not open.
     */
    private boolean isStoreOpen() {
        return (null != db && db.isOpen());
    }

    /**
     * Used by the transaction and clean methods, which throw instead of returning a default value
     * like the read and write methods do.
     */
    private void ensureStoresAreOpen() throws StoreException {
        if (!isStoreOpen()) {
            final String errorMessage = "Can't access the document store when there is no user logged in.";
            Log.e(TAG, errorMessage);
            throw new StoreException(errorMessage);
        }
    }

    /**
     * Both callbacks do the same thing: switchAccount closes the current database and opens the
     * one for whatever account the manager now reports, if any.
     */
    private final class AccountChangedListener extends AiqAccountChangedListener {

        @Override
        public void onAccountChanged() {
            Log.i(TAG, "Reopening message store because the active account has changed.");
            switchAccount();
        }

        @Override
        public void onAccountRemoved() {
            Log.i(TAG, "Closing message store because the active account has been removed.");
            switchAccount();
        }
    }
}
