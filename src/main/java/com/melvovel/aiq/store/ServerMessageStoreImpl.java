/*
 * Keeps server messages in a per-account SQLite database and serves them as model objects,
 * metadata objects or JSON text. Reads join ServerMessage to Document on documentId so a message's
 * payload comes from Document.data, and most reads keep only rows whose expiryTime is later than
 * the current time in seconds. The database handle is set by one of three factories: bound to one
 * account, a test database, or following the account manager, where a listener reopens the handle
 * when the active account changes or is removed. Marking a message read or deleting it also sends
 * a local broadcast naming the message and solution.
 */
package com.melvovel.aiq.store;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseArray;

import com.melvovel.aiq.authentication.AiqAccountChangedListener;
import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.protocol.AiqAccount;
import com.melvovel.aiq.protocol.ServerMessage;
import com.melvovel.aiq.protocol.ServerMessageMetaData;
import com.melvovel.aiq.utils.ObjectUtils;
import com.melvovel.aiq.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor is private, so instances come only from the static factories; until a factory
 * opens a database, db is null and every public method except close and getDatabase throws
 * StoreException.
 */
public final class ServerMessageStoreImpl implements ServerMessageStore {

	private static final String TAG = ServerMessageStoreImpl.class.getSimpleName();
	/**
	 * SQLiteQueryBuilder.appendWhere joins its pieces with no separator, so this text is appended
	 * between conditions to get "a = ? AND b = ?".
	 */
	private static final String AND = " AND ";
	/**
	 * Newest activeFrom first; rows with the same activeFrom are ordered by creationTime, newest
	 * first.
	 */
	private static final String ORDER_BY = "activeFrom DESC, creationTime DESC";

	/**
	 * Not final, because switchAccount closes this handle and replaces it, or leaves it null when
	 * no account is active.
	 */
	private SQLiteDatabase db;
	private final Context context;
	private final AiqAccountManager accountManager = AiqAccountManager.getInstance();
	/**
	 * Created for every instance, but only withSwitching registers it with the account manager.
	 */
	private final AiqAccountChangedListener accountChangedListener = new AccountChangedListener();

	private ServerMessageStoreImpl(Context context) {
		this.context = context;
	}

	/**
	 * The returned store keeps this account's database and does not react to later account
	 * changes; a null account fails at once rather than leaving db null.
	 */
	public static ServerMessageStore forAccount (Context context, AiqAccount account) throws StoreException {
		if (account == null) {
			throw new StoreException("The message store can't be opened without an account.");
		}
		ServerMessageStoreImpl messageStore = new ServerMessageStoreImpl(context);
		messageStore.openForAccount(account);
		return messageStore;
	}

	/**
	 * Uses the test database from StoreOpenHelper and needs no account, so the store is open
	 * without any login.
	 */
	public static ServerMessageStoreImpl forTesting(Context context){
		ServerMessageStoreImpl messageStore = new ServerMessageStoreImpl(context);
		messageStore.db = StoreOpenHelper.forTesting().getWritableDatabase();
		return messageStore;
	}

	/**
	 * Opens the database of the account active now, if there is one; with no account db stays null
	 * and calls throw StoreException until the listener sees a change and reopens.
	 */
	public static ServerMessageStore withSwitching(Context context) {
		ServerMessageStoreImpl messageStore = new ServerMessageStoreImpl(context);
		messageStore.switchAccount();
		messageStore.accountManager.addAccountChangedListener(messageStore.accountChangedListener);
		return messageStore;
	}

	@Override
	public List<ServerMessageMetaData> getAllMessages() throws StoreException {
		if (!isStoreOpen()) {
			throw new StoreException("The store was queried when there is no active account.");
		}
		Cursor cursor = null;
		try {
			SQLiteQueryBuilder queryBuilder = getQueryBuilder();
			cursor = queryBuilder.query(db, getMetaDataProjection(), null, null, null, null, null);
			return createMessagesMetaDataFromCursor(cursor);
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't get all messages", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return Collections.emptyList();
	}

	@Override
	public List<ServerMessageMetaData> getAllUnreadMessagesByTypeAndSolution(String type, String solution) throws StoreException {
		if (!isStoreOpen()) {
			throw new StoreException("The store was queried when there is no active account.");
		}
		Cursor cursor = null;
		try {
			SQLiteQueryBuilder queryBuilder = getQueryBuilder();
			// The pieces form "type = ? AND read = ? AND expiryTime > ? AND solution = ?", and
			// selectionArgs below must list the values in this same order.
			queryBuilder.appendWhere("ServerMessage.type = ?");
			queryBuilder.appendWhere(AND);
			queryBuilder.appendWhere("ServerMessage.read = ?");
			queryBuilder.appendWhere(AND);
			queryBuilder.appendWhere("ServerMessage.expiryTime > ?");
			queryBuilder.appendWhere(AND);
			queryBuilder.appendWhere("ServerMessage.solution = ?");

			// Expiry is compared in seconds: for example, 1234567890123 ms becomes "1234567890",
			// and a row expiring at exactly that second is already excluded because the test is
			// strict.
			String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
			String[] selectionArgs = new String[]{type, "0", timestamp, solution}; // "0" == false == unread

			cursor = queryBuilder.query(db, getMetaDataProjection(), null, selectionArgs, null, null, ORDER_BY);
			return createMessagesMetaDataFromCursor(cursor);
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't get all unread messages", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return Collections.emptyList();
	}

	@Override
	public List<ServerMessageMetaData> getAllUnreadMessages() throws StoreException {
		if (!isStoreOpen()) {
			throw new StoreException("The store was queried when there is no active account.");
		}
		Cursor cursor = null;
		try {
			SQLiteQueryBuilder queryBuilder = getQueryBuilder();
			queryBuilder.appendWhere("ServerMessage.read = ?");
			queryBuilder.appendWhere(AND);
			queryBuilder.appendWhere("ServerMessage.expiryTime > ?");

			String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
			String[] selectionArgs = new String[]{"0", timestamp}; // "0" == false == unread

			cursor = queryBuilder.query(db, getMetaDataProjection(), null, selectionArgs, null, null, ORDER_BY);
			return createMessagesMetaDataFromCursor(cursor);
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't get all unread messages", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return Collections.emptyList();
	}

	@Override
	public List<ServerMessageMetaData> getAllRelevantUnnotifiedMessages() throws StoreException {
		if (!isStoreOpen()) {
			throw new StoreException("The store was queried when there is no active account.");
		}
		Cursor cursor = null;
		try {
			SQLiteQueryBuilder queryBuilder = getQueryBuilder();
			queryBuilder.appendWhere("ServerMessage.relevant = ?");
			queryBuilder.appendWhere(AND);
			queryBuilder.appendWhere("ServerMessage.expiryTime > ?");
			queryBuilder.appendWhere(AND);
			queryBuilder.appendWhere("ServerMessage.notificationSent = ?");

			String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
			String[] selectionArgs = new String[]{"1", timestamp, "0"}; // "1" == true == relevant, "0" == false == not notified

			cursor = queryBuilder.query(db, getMetaDataProjection(), null, selectionArgs, null, null, ORDER_BY);
			return createMessagesMetaDataFromCursor(cursor);
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't get all relevant un-notified messages", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return Collections.emptyList();
	}

	@Override
	public ServerMessage getActiveMessageByIdAndSolution(String messageId, String solution) throws StoreException {
		if (!isStoreOpen()) {
			throw new StoreException("The store was queried when there is no active account.");
		}
		// The helper returns null when its query threw, so null here means either a failed query
		// or no matching message.
		Cursor cursor = getActiveMessageByIdAndSolutionAsCursor(messageId, solution);
		if (cursor != null) {
			try {
				// On an empty result moveToFirst leaves the cursor after the last row, which the
				// next check uses to tell that nothing was found.
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					return createMessageFromCursor(cursor);
				}
			} finally {
				cursor.close();
			}
		}
		return null;
	}

	@Override
	public ServerMessageMetaData getActiveMessageMetaDataByIdAndSolution(String messageId, String solution) throws StoreException {
		if (!isStoreOpen()) {
			throw new StoreException("The store was queried when there is no active account.");
		}
		Cursor cursor = null;
		try {
			SQLiteQueryBuilder queryBuilder = getQueryBuilder();
			queryBuilder.appendWhere("ServerMessage.documentId = ?");
			queryBuilder.appendWhere(AND);
			queryBuilder.appendWhere("ServerMessage.expiryTime > ?");
			queryBuilder.appendWhere(AND);
			queryBuilder.appendWhere("ServerMessage.solution = ?");

			String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
			String[] selectionArgs = new String[]{messageId, timestamp, solution};

			// The limit "1" gives at most one row; with no ordering, if several rows match, SQLite
			// picks which one is returned.
			cursor = queryBuilder.query(db, getMetaDataProjection(), null, selectionArgs, null, null, null, "1");
			cursor.moveToFirst();
			return !cursor.isAfterLast() ? createMessageMetaDataFromCursor(cursor) : null;
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't get active message metadata", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
	
	@Override
	public String getActiveMessageByIdAndSolutionAsString(String messageId, String solution) throws StoreException {
		if (!isStoreOpen()) {
			throw new StoreException("The store was queried when there is no active account.");
		}
		Cursor cursor = getActiveMessageByIdAndSolutionAsCursor(messageId, solution);
		if (cursor != null) {
			try {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					final String data = cursor.getString(cursor.getColumnIndexOrThrow("data"));
					// A message whose Document row is absent has no payload, and counts as not found.
					if (data == null) {
						return null;
					}
					// The 30 extra characters leave room for the read and relevant fields placed
					// before the payload's own fields.
					final StringBuilder sb = new StringBuilder(data.length() + 30);
					// Worked example: data {"a":1} with read 0 and relevant 1 gives
					// {"read":false,"relevant":true,"a":1}; the payload's first character is
					// dropped without a check, so it is taken to be the opening brace.
					sb.append('{');
					addReadField(cursor, sb);
					addRelevantField(cursor, sb);
					sb.append(data, 1, data.length()); // strip the first {
					return sb.toString();
				}
			} finally {
				cursor.close();
			}
		}
		return null;
	}

	@Override
	public List<ServerMessage> getActiveMessagesByTypeAndSolution(String type, String solution) throws StoreException {
		if (!isStoreOpen()) {
			throw new StoreException("The store was queried when there is no active account.");
		}
		Cursor cursor = getActiveMessagesByTypeAndSolutionAsCursor(type, solution);
		try {
			return cursor != null ? createMessagesFromCursor(cursor) : Collections.<ServerMessage> emptyList();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public List<ServerMessageMetaData> getActiveMessagesMetaDataByTypeAndSolution(String type, String solution) throws StoreException {
		if (!isStoreOpen()) {
			throw new StoreException("The store was queried when there is no active account.");
		}
		Cursor cursor = getActiveMessagesMetaDataByTypeAndSolutionAsCursor(type, solution);
		try {
			return cursor != null ? createMessagesMetaDataFromCursor(cursor) : Collections.<ServerMessageMetaData> emptyList();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public String getActiveMessagesByTypeAndSolutionAsString(String type, JSONObject filter, String solution) throws StoreException {
		if (!isStoreOpen()) {
			throw new StoreException("The store was queried when there is no active account.");
		}
		final Cursor cursor = getActiveMessagesByTypeAndSolutionAsCursor(type, solution);
		if (cursor == null) {
			// A failed query gives an empty array rather than an error.
			return "[]";
		}
		try {
			// One cache is passed to every match call in this loop, so whatever ObjectUtils stores
			// in it is reused across rows of the same call.
			final SparseArray<Pattern> regexCache = new SparseArray<Pattern>();
			// Starting capacity is a guess of 256 characters per row; the builder grows if
			// payloads are longer.
			final StringBuilder sb = new StringBuilder(cursor.getCount() * 256);
			sb.append('[');
			// Puts a comma before each entry except the first kept one, so rows skipped for
			// missing data or a failed filter leave no stray comma.
			boolean first = true;
			while (cursor.moveToNext()) {
				final String data = cursor.getString(cursor.getColumnIndexOrThrow("data"));
				if (data == null) {
					continue; // skip a message whose Document row is absent: it has no payload
				}
				try {
					// filter by payload
					final JSONObject message = new JSONObject(data);
					if (filter != null && !ObjectUtils.match(message, filter, regexCache)) {
						continue; // ignore if a filter was specified and the data did not match the filter
					}

					if (first) {
						first = false;
					} else {
						sb.append(',');
					}
					sb.append('{');
					addReadField(cursor, sb);
					addRelevantField(cursor, sb);
					sb.append(data, 1, data.length()); // strip the first {
				} catch (JSONException jsonEx) {
					throw new StoreException(jsonEx);
				}
			}
			sb.append(']');
			return sb.toString();
		} finally {
			cursor.close();
		}
	}

	@Override
	public String getActiveMessagesWithoutPayloadByTypeAndSolutionAsString(String type, JSONObject filter, String solution) throws StoreException {
		if (!isStoreOpen()) {
			throw new StoreException("The store was queried when there is no active account.");
		}
		final Cursor cursor = getActiveMessagesMetaDataByTypeAndSolutionAsCursor(type, solution);
		if (cursor == null) {
			return "[]";
		}
		try {
			final SparseArray<Pattern> regexCache = new SparseArray<Pattern>();
			final JSONArray jsonArray = new JSONArray();
			while (cursor.moveToNext()) {
				final JSONObject json = new JSONObject();
				final String documentId = cursor.getString(cursor.getColumnIndexOrThrow("documentId"));
				final long rev = cursor.getLong(cursor.getColumnIndexOrThrow("rev"));
				final String messageType = cursor.getString(cursor.getColumnIndexOrThrow("type"));
				final long creationTime = cursor.getLong(cursor.getColumnIndexOrThrow("creationTime"));
				final long activeFrom = cursor.getLong(cursor.getColumnIndexOrThrow("activeFrom"));
				final long expiryTime = cursor.getLong(cursor.getColumnIndexOrThrow("expiryTime"));
				final boolean read = cursor.getInt(cursor.getColumnIndexOrThrow("read")) != 0;
				final boolean relevant = cursor.getInt(cursor.getColumnIndexOrThrow("relevant")) != 0;
				final boolean urgent = cursor.getInt(cursor.getColumnIndexOrThrow("urgent")) != 0;
				final String messageSolution = cursor.getString(cursor.getColumnIndexOrThrow("solution"));
				json.put("_id", documentId);
				json.put("revision", rev);
				json.put("type", messageType);
				// Stored times are seconds and are turned into milliseconds here, while timeToLive
				// stays in seconds: activeFrom 100 and expiryTime 400 give activeFrom 100000 and
				// timeToLive 300.
				json.put("created", creationTime * 1000);
				json.put("activeFrom", activeFrom * 1000);
				json.put("timeToLive", expiryTime - activeFrom);
				json.put("urgent", urgent);
				json.put("read", read);
				json.put("relevant", relevant);
				json.put("_solution", messageSolution);

				if (filter == null || ObjectUtils.match(json, filter, regexCache)) {
					jsonArray.put(json);
				}
			}
			return jsonArray.toString();
		} catch (JSONException jsonEx) {
			throw new StoreException(jsonEx);
		} finally {
			cursor.close();
		}
	}

	/**
	 * Writes "read":true, or "read":false, with a trailing comma, because the payload's own fields
	 * always follow.
	 */
	private void addReadField(Cursor cursor, StringBuilder sb) {
		sb.append('"').append("read").append('"').append(':').append(
				cursor.getInt(cursor.getColumnIndexOrThrow("read")) != 0).append(',');
	}

	private void addRelevantField(Cursor cursor, StringBuilder sb) {
		sb.append('"').append("relevant").append('"').append(':').append(
				cursor.getInt(cursor.getColumnIndexOrThrow("relevant")) != 0).append(',');
	}

	/**
	 * Returns all non-expired messages of the given type and solution. Returns null if the query failed.
	 * @param type
	 *            the message type
	 * @return the result cursor
	 */
	private Cursor getActiveMessagesByTypeAndSolutionAsCursor(String type, String solution) {
		// The caller owns the returned cursor and must close it; null means the query threw
		// IllegalStateException.
		Cursor cursor = null;
		try {
			SQLiteQueryBuilder queryBuilder = getQueryBuilder();
			queryBuilder.appendWhere("ServerMessage.type = ?");
			queryBuilder.appendWhere(AND);
			queryBuilder.appendWhere("ServerMessage.expiryTime > ?");
			queryBuilder.appendWhere(AND);
			queryBuilder.appendWhere("ServerMessage.solution = ?");

			String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
			String[] selectionArgs = new String[]{type, timestamp, solution};

			// Uses the full projection, so rows carry Document.data, which is null when the LEFT
			// JOIN finds no Document row.
			cursor = queryBuilder.query(db, getProjection(), null, selectionArgs, null, null, ORDER_BY);
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't get active messages", e);
		}
		return cursor;
	}

	/**
	 * Returns the metadata of all non-expired messages of the given type and solution. Returns null if the query failed.
	 * @param type
	 *            the message type
	 * @return the result cursor
	 */
	private Cursor getActiveMessagesMetaDataByTypeAndSolutionAsCursor(String type, String solution) {
		// Same filter and order as the payload query, but without the Document column; the caller
		// closes the cursor.
		Cursor cursor = null;
		try {
			SQLiteQueryBuilder queryBuilder = getQueryBuilder();
			queryBuilder.appendWhere("ServerMessage.type = ?");
			queryBuilder.appendWhere(AND);
			queryBuilder.appendWhere("ServerMessage.expiryTime > ?");
			queryBuilder.appendWhere(AND);
			queryBuilder.appendWhere("ServerMessage.solution = ?");

			String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
			String[] selectionArgs = new String[]{type, timestamp, solution};

			cursor = queryBuilder.query(db, getMetaDataProjection(), null, selectionArgs, null, null, ORDER_BY);
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't get active messages metadata", e);
		}
		return cursor;
	}

	/**
	 * Returns the first non-expired message with the given document id and solution. Returns null if the query failed.
	 * @param messageId
	 *            the document id
	 * @return the result cursor
	 * @throws StoreException
	 */
	private Cursor getActiveMessageByIdAndSolutionAsCursor(String messageId, String solution) throws StoreException {
		Cursor cursor = null;
		try {
			SQLiteQueryBuilder queryBuilder = getQueryBuilder();
			queryBuilder.appendWhere("ServerMessage.documentId = ?");
			queryBuilder.appendWhere(AND);
			queryBuilder.appendWhere("ServerMessage.expiryTime > ?");
			queryBuilder.appendWhere(AND);
			queryBuilder.appendWhere("ServerMessage.solution = ?");


			String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
			String[] selectionArgs = new String[]{messageId, timestamp, solution};

			// Caps the result at one row; the caller closes the cursor and treats null as a failed
			// query.
			cursor = queryBuilder.query(db, getProjection(), null, selectionArgs, null, null, null, "1");
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't get active message", e);
		}
		return cursor;
	}

	/**
	 * Inserts new server message, only if not already exists.
	 * @param message
	 *            the message
	 * @throws StoreException
	 * @return false if the message already existed, otherwise true.
	 */
	@Override
	public boolean insert(ServerMessageMetaData message) throws StoreException {
		// Only the ServerMessage row is written; nothing here writes a Document row, so the
		// payload must be stored by other code for the join to find it.
		ensureStoresAreOpen();
		ContentValues cv = new ContentValues();
		cv.put("documentId", message.getId());
		cv.put("type", message.getType());
		cv.put("rev", message.getRevision());
		cv.put("creationTime", message.getCreationTime());
		cv.put("activeFrom", message.getActiveFrom());
		cv.put("expiryTime", message.getExpiryTime());
		cv.put("urgent", message.isUrgent() ? 1 : 0);
		cv.put("read", message.isRead() ? 1 : 0);
		cv.put("relevant", message.isRelevant() ? 1 : 0);
		cv.put("notificationSent", message.notificationHasBeenSent() ? 1 : 0);
		cv.put("launchable", message.getLaunchable());
		cv.put("solution", message.getSolution());

		try {
			// With CONFLICT_IGNORE a row that conflicts is skipped, and the -1 that then comes
			// back maps to false; any other result means the row went in.
			return db.insertWithOnConflict("ServerMessage", null, cv, SQLiteDatabase.CONFLICT_IGNORE) != -1;
		} catch (IllegalStateException | SQLException e) {
			throw new StoreException("Failed to insert a message into the store because the query failed " + "[id]: [" + message.getId() + "]", e);
		}
	}

	@Override
	public boolean update(ServerMessageMetaData message) throws StoreException {
		// Rows are matched by documentId only, not by solution, and documentId itself is never
		// changed.
		ensureStoresAreOpen();
		ContentValues cv = new ContentValues();
		cv.put("type", message.getType());
		cv.put("rev", message.getRevision());
		cv.put("creationTime", message.getCreationTime());
		cv.put("activeFrom", message.getActiveFrom());
		cv.put("expiryTime", message.getExpiryTime());
		cv.put("urgent", message.isUrgent() ? 1 : 0);
		cv.put("read", message.isRead() ? 1 : 0);
		cv.put("relevant", message.isRelevant() ? 1 : 0);
		cv.put("notificationSent", message.notificationHasBeenSent() ? 1 : 0);
		cv.put("launchable", message.getLaunchable());
		cv.put("solution", message.getSolution());

		try {
			// True only when exactly one row changed; if no row matches, or more than one does,
			// the result is false, though in the second case all those rows are still changed.
			return db.update("ServerMessage", cv, "documentId = ?", new String[]{message.getId()}) == 1;
		} catch (IllegalStateException | SQLException e) {
			throw new StoreException("Failed to update a message in the store because the query failed " + "[id]: [" + message.getId() + "]", e);
		}
	}

	@Override
	public boolean delete(String id, String solution) throws StoreException {
		// Matches both documentId and solution, so the same id under another solution is kept.
		ensureStoresAreOpen();
		int deletedRows = 0;
		try {
			deletedRows = db.delete("ServerMessage", "documentId = ? AND solution = ?", new String[]{id, solution});
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't delete ServerMessage", e);
			// continue below
		}

		boolean success = false;
		if (deletedRows == 0) {
			Log.w(TAG, "Couldn't delete message, not found " + "[id]: [" + id + "]");
		} else {
			// Listeners are told only when at least one row was really removed.
			sendDeletedMessageBroadcast(id, solution);
			success = true;
		}
		return success;
	}

	@Override
	public boolean markMessageAsRead(String id, String solution) throws StoreException {
		// The update sets read to 1 even on rows that are already read, and such a row still
		// counts as changed, so the call returns true and broadcasts again.
		ensureStoresAreOpen();
		ContentValues values = new ContentValues();
		values.put("read", 1);

		try {
			// Success needs exactly one changed row matching both id and solution, and the
			// broadcast below is sent only then.
			boolean success = db.update("ServerMessage", values, "documentId = ? AND solution = ?", new String[]{id, solution}) == 1;

			if (success) {
				sendReadMessageBroadcast(id, solution);
			}
			return success;
		} catch (IllegalStateException | SQLException e) {
			throw new StoreException("Failed to mark message as read because the query failed " + "[id]: [" + id + "]", e);
		}
	}

	@Override
	public void markAllMessagesAsNotified() throws StoreException {
		// Changes every row in the table, whatever its solution or expiry, so afterwards
		// getAllRelevantUnnotifiedMessages finds nothing until new unnotified rows are written.
		ensureStoresAreOpen();
		ContentValues cv = new ContentValues();
		cv.put("notificationSent", 1);

		try {
			db.update("ServerMessage", cv, null, null);
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't mark message as read", e);
		}
	}

	@Override
	public void close() {
		if (accountChangedListener != null) {
			accountManager.removeAccountChangedListener(accountChangedListener);
		}
	}

	@Override
	public void clean() throws StoreException {
		// Empties the ServerMessage table only; Document rows are left untouched, and an
		// IllegalStateException is logged rather than thrown.
		ensureStoresAreOpen();
		try {
			db.delete("ServerMessage", null, null);
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't clean", e);
		}
	}

	@Override
	public void beginTransaction() throws StoreException {
		ensureStoresAreOpen();
		Log.d(TAG, "Starting transaction.");
		db.beginTransaction();
	}

	@Override
	public void endTransaction(boolean successful) throws StoreException {
		ensureStoresAreOpen();
		Log.d(TAG, "Ending transaction [successful]: [" + successful + "]");
		// Without setTransactionSuccessful, endTransaction rolls back every change made since
		// beginTransaction.
		if (successful) {
			db.setTransactionSuccessful();
		}
		db.endTransaction();
	}

    /**
     * May return null when no account is active, and a switching store replaces the handle on
     * account change, so a handle kept from an earlier call can end up closed.
     */
    public SQLiteDatabase getDatabase() {
        return db;
    }

	/**
	 * Reads from the cursor's current position onward with moveToNext, so it expects a cursor that
	 * has not been moved yet; an IllegalStateException throws away any partial list and returns an
	 * empty one.
	 */
	private List<ServerMessage> createMessagesFromCursor(Cursor cursor) {
		try {
			List<ServerMessage> list = new ArrayList<ServerMessage>(cursor.getCount());
			while (cursor.moveToNext()) {
				list.add(createMessageFromCursor(cursor));
			}
			return list;
		} catch (IllegalStateException e) {
			Log.w(TAG, "Could not create data for messages", e);
		}
		return Collections.emptyList();
	}

	/**
	 * Same walk as createMessagesFromCursor; it works with either projection, since it reads no
	 * payload column.
	 */
	private List<ServerMessageMetaData> createMessagesMetaDataFromCursor(Cursor cursor) {
		try {
			List<ServerMessageMetaData> list = new ArrayList<>(cursor.getCount());
			while (cursor.moveToNext()) {
				list.add(createMessageMetaDataFromCursor(cursor));
			}
			return list;
		} catch (IllegalStateException e) {
			Log.w(TAG, "Could not create meta data for messages", e);
		}
		return Collections.emptyList();
	}

	/**
	 * Needs the full projection, because it reads the data column from Document through the join.
	 */
	private ServerMessage createMessageFromCursor(Cursor cursor) {
		String documentId = cursor.getString(cursor.getColumnIndexOrThrow("documentId"));
		long revision = cursor.getLong(cursor.getColumnIndexOrThrow("rev"));
		String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
		long creationTime = cursor.getLong(cursor.getColumnIndexOrThrow("creationTime"));
		long activeFrom = cursor.getLong(cursor.getColumnIndexOrThrow("activeFrom"));
		long expiryTime = cursor.getLong(cursor.getColumnIndexOrThrow("expiryTime"));
		boolean read = cursor.getInt(cursor.getColumnIndexOrThrow("read")) != 0;
		boolean relevant = cursor.getInt(cursor.getColumnIndexOrThrow("relevant")) != 0;
		boolean urgent = cursor.getInt(cursor.getColumnIndexOrThrow("urgent")) != 0;
		boolean notificationSent = cursor.getInt(cursor.getColumnIndexOrThrow("notificationSent")) != 0;
		// The payload becomes null when the column is null or empty, or its text is not valid
		// JSON, and the message is still built.
		JSONObject json = tryParseJson(documentId, cursor.getString(cursor.getColumnIndexOrThrow("data")));

		String launchable = cursor.getString(cursor.getColumnIndexOrThrow("launchable"));
		String solution = cursor.getString(cursor.getColumnIndexOrThrow("solution"));
		// the payload is null when it is missing or not valid JSON
		if(launchable == null && json != null) {
			launchable = json.optString("_launchable");
		}
		return new ServerMessage(documentId, revision, type, creationTime, activeFrom, expiryTime, read, urgent, relevant, notificationSent, launchable, json, solution);
	}

	private ServerMessageMetaData createMessageMetaDataFromCursor(Cursor cursor) {
		String documentId = cursor.getString(cursor.getColumnIndexOrThrow("documentId"));
		long revision = cursor.getLong(cursor.getColumnIndexOrThrow("rev"));
		String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
		long creationTime = cursor.getLong(cursor.getColumnIndexOrThrow("creationTime"));
		long activeFrom = cursor.getLong(cursor.getColumnIndexOrThrow("activeFrom"));
		long expiryTime = cursor.getLong(cursor.getColumnIndexOrThrow("expiryTime"));
		boolean read = cursor.getInt(cursor.getColumnIndexOrThrow("read")) != 0;
		boolean relevant = cursor.getInt(cursor.getColumnIndexOrThrow("relevant")) != 0;
		boolean urgent = cursor.getInt(cursor.getColumnIndexOrThrow("urgent")) != 0;
		boolean notificationSent = cursor.getInt(cursor.getColumnIndexOrThrow("notificationSent")) != 0;
		String launchable = cursor.getString(cursor.getColumnIndexOrThrow("launchable"));
		String solution = cursor.getString(cursor.getColumnIndexOrThrow("solution"));
		return new ServerMessageMetaData(documentId, revision, type, creationTime, activeFrom, expiryTime, read, urgent, relevant, notificationSent, launchable, solution);
	}

	/**
	 * Returns null rather than throwing, so one malformed payload does not stop a list of messages
	 * from being built.
	 */
	private JSONObject tryParseJson(String id, String json) {
		try {
			return !StringUtils.isEmpty(json) ? new JSONObject(json) : null;
		} catch (JSONException e) {
			Log.w(TAG, "Invalid JSON in message " + "[id]: [" + id + "]", e);
			return null;
		}
	}

	/**
	 * Shared by the write and transaction methods; the read methods make the same check inline
	 * with a different message and without logging.
	 */
	private void ensureStoresAreOpen() throws StoreException {
		if (!isStoreOpen()) {
			String msg = "Can't access the message store when there is no user logged in.";
			Log.e(TAG, msg);
			throw new StoreException(msg);
		}
	}

	/**
	 * Only valid with the joined builder because of Document.data; the code reads these columns
	 * back by bare names such as "data" and "documentId".
	 */
	private String[] getProjection() {
		return new String[]{
			"ServerMessage.documentId",
			"ServerMessage.type",
            "ServerMessage.rev",
            "ServerMessage.creationTime",
            "ServerMessage.activeFrom",
            "ServerMessage.expiryTime",
            "ServerMessage.read",
            "ServerMessage.relevant",
            "ServerMessage.urgent",
            "ServerMessage.notificationSent",
            "ServerMessage.launchable",
            "ServerMessage.solution",
            "Document.data"};
	}

	/**
	 * No Document column is listed, yet callers still run it through the joined builder from
	 * getQueryBuilder.
	 */
	private String[] getMetaDataProjection() {
		return new String[]{
				"ServerMessage.documentId",
				"ServerMessage.type",
				"ServerMessage.rev",
				"ServerMessage.creationTime",
				"ServerMessage.activeFrom",
				"ServerMessage.expiryTime",
				"ServerMessage.read",
				"ServerMessage.relevant",
				"ServerMessage.urgent",
				"ServerMessage.notificationSent",
				"ServerMessage.launchable",
				"ServerMessage.solution"};
	}

	private SQLiteQueryBuilder getQueryBuilder() {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		{
			// A LEFT JOIN keeps messages that have no Document row, giving them a null data column
			// that the callers check.
			queryBuilder.setTables("ServerMessage LEFT JOIN Document ON ServerMessage.documentId = Document.id");
		}
		return queryBuilder;
	}

	private SQLiteQueryBuilder getMetaDataQueryBuilder() {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		{
			queryBuilder.setTables("ServerMessage");
		}
		return queryBuilder;
	}

	private boolean isStoreOpen() {
		// Both checks are needed: db is null before any account is opened, and a handle may be
		// closed.
		return db != null && db.isOpen();
	}

	/**
	 * Each account's hash code selects its own database through StoreOpenHelper, so accounts never
	 * share message rows.
	 */
	private void openForAccount(AiqAccount account) {
		String hashCode = account.getHashCode();
		db = StoreOpenHelper.getInstance(context, hashCode).getWritableDatabase();
	}

	/**
	 * Used for both account change and removal: the old handle is closed first, then the account
	 * manager is asked again, and if it has no account the store stays closed and calls throw
	 * StoreException.
	 */
	private void switchAccount() {
		if (isStoreOpen()) {
			db.close();
			db = null;
		}
		AiqAccount account = accountManager.getAccount();
		if (account != null) {
			openForAccount(account);
			Log.d(TAG, "ServerMessage " + "store was reopened [account, hashCode]: [" + account.getUsername() + ", " + account.getHashCode() + "]");
		}
	}

	private void sendReadMessageBroadcast(String id, String solution) {
		// Sent through LocalBroadcastManager, so only receivers in this app process get it; the
		// extras carry the message id and solution.
		Intent intent = new Intent("com.melvovel.readMessage");
		intent.putExtra("messageId", id);
		intent.putExtra("messageSolution", solution);

		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	private void sendDeletedMessageBroadcast(String id, String solution) {
		Intent intent = new Intent("com.melvovel.deletedMessage");
		intent.putExtra("messageId", id);
		intent.putExtra("messageSolution", solution);

		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Both events lead to switchAccount, which rereads the current account instead of using any
	 * event data.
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
