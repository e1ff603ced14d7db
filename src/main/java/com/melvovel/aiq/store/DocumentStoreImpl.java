/*
 * Keeps JSON documents and their attachment records in a SQLite database, and writes attachment
 * content to files through an AttachmentFileStore. Rows in the Document and Attachment tables
 * carry a solution column, and most lookups match on id, or on documentId and name, together with
 * solution. Sync and download states are stored as enum ordinals. Public queries and writes first
 * call ensureStoresAreOpen, directly or through a helper, and writes also call ensureWritable, so
 * a closed store, or one made read-only by asReadOnly, throws StoreException before touching
 * SQLite. The database and file store are opened per account hash code, and a store built by
 * withSwitching reopens them through a listener when the active account changes or is removed.
 */
package com.melvovel.aiq.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;
import android.util.SparseArray;

import com.melvovel.aiq.authentication.AiqAccountChangedListener;
import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.protocol.AiqAccount;
import com.melvovel.aiq.protocol.Attachment;
import com.melvovel.aiq.protocol.Document;
import com.melvovel.aiq.protocol.DownloadStatus;
import com.melvovel.aiq.protocol.SyncStatus;
import com.melvovel.aiq.utils.IOUtils;
import com.melvovel.aiq.utils.ObjectUtils;
import com.melvovel.aiq.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor is private, so instances come only from the static factories, and each factory
 * decides how db and fileStore get filled.
 */
public final class DocumentStoreImpl implements DocumentStore {

	private static final String TAG = DocumentStoreImpl.class.getSimpleName();

	/**
	 * Joins WHERE fragments. The surrounding spaces are needed because the fragments are
	 * concatenated with no separator of their own.
	 */
	private static final String AND = " AND ";
	/**
	 * Stays null until a factory or openForAccount sets it, and switchAccount sets it back to
	 * null. isStoreOpen checks for null before asking isOpen.
	 */
	private SQLiteDatabase      db;
	/**
	 * Null in both testing factories. Otherwise it is handed to StoreOpenHelper and
	 * AttachmentFileStore when an account is opened.
	 */
	private Context             context;

	/**
	 * Only forTesting(fileStore) sets this to true, and only then does close() close the database.
	 */
	private boolean               forTesting;
	/**
	 * Set by asReadOnly and never cleared in this class. While it is true, ensureWritable makes
	 * every write method throw.
	 */
	private boolean               isReadOnly;
	/**
	 * Opened and cleared together with db by openForAccount and switchAccount.
	 * forTestingWithoutAttachments leaves it null.
	 */
	private AttachmentFileStore   fileStore;
	private final AiqAccountManager    accountManager        = AiqAccountManager.getInstance();
	/**
	 * Created for every instance but registered only by withSwitching. close() removes it
	 * whichever factory built the store.
	 */
	private final AiqAccountChangedListener accountChangedListener = new AccountChangedListener();

	/**
	 * Only stores the context. Until a factory fills db, every guarded method fails in
	 * ensureStoresAreOpen.
	 */
	private DocumentStoreImpl(final Context context) {
		this.forTesting = false;
		this.context = context;
	}

	/**
	 * A null account is rejected here. openForAccount logs and swallows IllegalStateException, so
	 * the returned store can still have a null db, and its guarded methods then throw
	 * StoreException on first use.
	 */
	public static DocumentStore forAccount(final Context context, final AiqAccount account) throws StoreException {
		if (account == null) {
			throw new StoreException("The document store can't be opened without an account.");
		}

		final DocumentStoreImpl store = new DocumentStoreImpl(context);
		store.openForAccount(account);
		return store;
	}

	/**
	 * Uses the helper's testing database. Setting forTesting makes close() close that database,
	 * which the account-based factories never do.
	 */
	public static DocumentStoreImpl forTesting(final AttachmentFileStore fileStore) {
		final DocumentStoreImpl store = new DocumentStoreImpl(null);
		store.db = StoreOpenHelper.forTesting().getWritableDatabase();
		store.fileStore = fileStore;
		store.forTesting = true;
		return store;
	}

	/**
	 * Leaves fileStore null and forTesting false, so close() leaves this database open.
	 */
	public static DocumentStoreImpl forTestingWithoutAttachments() {
		final DocumentStoreImpl store = new DocumentStoreImpl(null);
		store.db = StoreOpenHelper.forTesting().getWritableDatabase();
		return store;
	}

	/**
	 * Opens for whatever account is current. If there is none, db stays null and calls fail until
	 * the listener fires. The listener is added after the first open, so a later change triggers a
	 * reopen through switchAccount.
	 */
	public static DocumentStore withSwitching(final Context context) {
		final DocumentStoreImpl store = new DocumentStoreImpl(context);
		store.switchAccount();
		store.accountManager.addAccountChangedListener(store.accountChangedListener);
		return store;
	}

	/**
	 * Applies no status, type or solution filter. Unlike the filtered queries, it catches nothing,
	 * so an IllegalStateException from SQLite reaches the caller.
	 */
	public List<Document> getAllDocuments() throws StoreException {
		ensureStoresAreOpen();
		final Cursor c = this.db.query("Document", new String[]{"data", "status", "solution"}, null, null, null, null,
									   null);
		try {
			// Each row costs one extra Attachment query inside createDocumentsFromCursor, because
			// attachments are loaded per document.
			return this.createDocumentsFromCursor(c, null);
		} finally {
			c.close();
		}
	}

	@Override
	public List<Document> getAllDocumentsByTypeWithStatus(final String type, final SyncStatus[] includeStatus,
														  final String solution) throws StoreException {
		ensureStoresAreOpen();
		// The builder starts as "(status = a OR status = b ...)", and each fragment appended below
		// narrows it with AND.
		final SQLiteQueryBuilder qb = this.createQueryBuilder("Document", includeStatus, "status");
		qb.appendWhere(AND);
		qb.appendWhere(DbSchema.whereEquals("type"));
		// Each whereEquals fragment is bound, in order, to one entry of args. That is why type
		// comes first and solution, when present, second. A null solution drops the solution
		// condition, so documents from every solution match.
		final String[] args;
		if (solution != null) {
			qb.appendWhere(AND);
			qb.appendWhere(DbSchema.whereEquals("solution"));
			args = new String[]{type, solution};
		} else {
			args = new String[]{type};
		}
		Cursor c = null;
		try {
			c = qb.query(this.db, new String[]{"data", "status", "solution"}, null, args, null, null, null);
			return this.createDocumentsFromCursor(c, null);
		} catch (IllegalStateException ise) {
			Log.e(TAG, "Couldn't get all documents", ise);
		} catch (SQLiteException sqle) {
			Log.e(TAG, "Couldn't get all documents", sqle);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return Collections.emptyList();
	}

	@Override
	public List<String> getAllDocumentsByTypeWithStatusAsString(String type, SyncStatus[] includeStatus,
																String solution) throws StoreException {
		ensureStoresAreOpen();
		final SQLiteQueryBuilder qb = this.createQueryBuilder("Document", includeStatus, "status");
		qb.appendWhere(AND);
		qb.appendWhere(DbSchema.whereEquals("type"));
		final String[] args;
		if (solution != null) {
			qb.appendWhere(AND);
			qb.appendWhere(DbSchema.whereEquals("solution"));
			args = new String[]{type, solution};
		} else {
			args = new String[]{type};
		}
		Cursor c = null;
		try {
			c = qb.query(this.db, new String[]{"data"}, null, args, null, null, null);
			return this.createDocumentsAsStringFromCursor(c);
		} catch (IllegalStateException ise) {
			Log.e(TAG, "Couldn't get all documents", ise);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return Collections.emptyList();
	}

	@Override
	public String getAllDocumentsByTypeAndLaunchableWithStatusAsString(final String type, final String launchable,
																	   final SyncStatus[] includeStatus,
																	   final JSONObject filter, final String solution)
			throws StoreException, PatternSyntaxException {
		ensureStoresAreOpen();
		final Cursor c = this.getAllDocumentsByTypeAndLaunchableWithStatusAsCursor(type, launchable, includeStatus,
																				   solution);
		// The helper returns null only after an IllegalStateException, and that is reported as an
		// empty array.
		if (c == null) {
			return "[]";
		}
		try {
			// We have a regex cache that spans the entire result set.
			final SparseArray<Pattern> regexCache = new SparseArray<Pattern>();
			// Counts the documents appended so far. It decides whether a comma goes before the
			// next document and is also the count that gets logged.
			int i = 0;
			final int idx = c.getColumnIndexOrThrow("data");
			final StringBuilder sb = new StringBuilder();
			sb.append('[');
			try {
				while (c.moveToNext()) {
					final String doc = c.getString(idx);
					// JSON is parsed only when a filter is given. Without a filter, every row's
					// data string is appended as stored.
					if (filter != null) {
						final JSONObject object = new JSONObject(doc);
						if (ObjectUtils.match(object, filter, regexCache)) {
							if (i++ > 0) {
								sb.append(',');
							}
							sb.append(doc);
						}
					} else {
						if (i++ > 0) {
							sb.append(',');
						}
						sb.append(doc);
					}
				}
			} catch (JSONException e) {
				throw new StoreException("Could not create documents from cursor", e);
			}
			sb.append(']');
			Log.i(TAG, "getDocuments succeeded [type, result.length]: [" + type + ", " + i + "]");
			return sb.toString();
		} finally {
			c.close();
		}
	}

	@Override
	public List<Attachment> getAllAttachmentsWithDownloadStatus(final DownloadStatus[] includeStatus,
																final String solution) throws StoreException {
		ensureStoresAreOpen();
		final String[] projection = new String[]{"Attachment.contentType", "Attachment.documentId",
												 "Attachment.downloadStatus", "Attachment.localPath", "Attachment.name",
												 "Attachment.remoteUrl", "Attachment.rev", "Attachment.status",
												 "Document.type", "Attachment.solution"};

		// The status filter here compares Attachment.downloadStatus against DownloadStatus
		// ordinals, not against sync statuses.
		final SQLiteQueryBuilder qb = this.createQueryBuilder(
				"Attachment LEFT JOIN Document ON Attachment.documentId = Document.id", includeStatus,
				"Attachment.downloadStatus");
		// A null solution leaves args null, and attachments from every solution are returned.
		final String[] args;
		if (solution != null) {
			qb.appendWhere(AND);
			qb.appendWhere(DbSchema.whereEquals("Attachment.solution"));
			args = new String[]{solution};
		} else {
			args = null;
		}
		Cursor c = null;
		try {
			c = qb.query(this.db, projection, null, args, null, null, null);
			return this.createAttachmentsFromCursor(c);
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't get all attachments", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return Collections.emptyList();
	}

	@Override
	public List<Attachment> getAllAttachmentsForDocument(final String docId, final String solution) throws StoreException {
		ensureStoresAreOpen();
		Cursor c = null;
		try {
			c = this.db.query("Attachment", null, DbSchema.whereEquals("documentId") + AND + DbSchema.whereEquals("solution"),
							  new String[]{docId, solution}, null, null, null, null);
			return this.createAttachmentsFromCursor(c);
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't get all attachments for document with id " + docId, e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Always filters on solution, unlike the public list queries. The caller must close the
	 * returned cursor, and it is null when the query threw IllegalStateException.
	 */
	private Cursor getAllDocumentsByTypeAndLaunchableWithStatusAsCursor(final String type, final String launchable,
																		final SyncStatus[] includeStatus,
																		String solution) {
		final SQLiteQueryBuilder qb = this.createQueryBuilder("Document", includeStatus, "status");
		qb.appendWhere(AND);
		qb.appendWhere(DbSchema.whereEquals("type"));
		qb.appendWhere(AND);
		qb.appendWhere(DbSchema.whereEquals("solution"));
		final String[] args;
		// With a launchable value, rows pass when their launchable equals it or is NULL or empty.
		// For example, with "x", rows holding "x", "" or NULL pass and "y" is dropped. A null or
		// empty launchable applies no launchable condition at all.
		if (!StringUtils.isEmpty(launchable)) {
			qb.appendWhere(AND + "(");
			qb.appendWhere(DbSchema.whereEquals("launchable"));
			qb.appendWhere(" OR ifnull(launchable, '') = '')");

			// The order type, solution, launchable follows the order in which the three
			// whereEquals fragments were appended.
			args = new String[]{type, solution, launchable};
		} else {
			args = new String[]{type, solution};
		}
		Cursor c = null;
		try {
			c = qb.query(this.db, new String[]{"data"}, null, args, null, null, null);
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't get all documents cursor", e);
		}
		return c;
	}

	@Override
	public List<Document> getAllDocumentsWithStatus(final SyncStatus[] includeStatus, final String solution)
			throws StoreException {
		ensureStoresAreOpen();
		final SQLiteQueryBuilder qb = this.createQueryBuilder("Document", includeStatus, "status");
		final String[] args;
		if (solution != null) {
			qb.appendWhere(AND);
			qb.appendWhere(DbSchema.whereEquals("solution"));
			args = new String[]{solution};
		} else {
			args = null;
		}
		Cursor c = null;
		try {
			c = qb.query(this.db, new String[]{"data", "status", "solution"}, null, args, null, null, null);
			return this.createDocumentsFromCursor(c, null);
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't get all documents", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return Collections.emptyList();
	}

	@Override
	public Document getDocument(final String id, final String solution) throws StoreException {
		Cursor c = null;
		try {
			c = this.getDocumentAsCursor(id, solution);
			return c.getCount() > 0 ? this.createDocumentsFromCursor(c, null).get(0) : null;
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't get document", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	@Override
	public String getDocumentAsString(final String id, final String solution) throws StoreException {
		Cursor c = null;
		String result = null;
		try {
			c = this.getDocumentAsCursor(id, solution);
			if (c != null && c.moveToNext()) {
				final int idx = c.getColumnIndexOrThrow("data");
				result = c.getString(idx);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	/**
	 * Calls ensureStoresAreOpen on behalf of getDocument and getDocumentAsString, which skip it
	 * themselves. The "1" is the LIMIT argument. The caller owns and closes the cursor.
	 */
	private Cursor getDocumentAsCursor(final String id, final String solution) throws StoreException {
		ensureStoresAreOpen();
		Cursor c = null;
		try {
			c = this.db.query("Document", new String[]{"data", "status", "solution"},
							  DbSchema.whereEquals("id") + AND + DbSchema.whereEquals("solution"), new String[]{id, solution}, null, null, null, "1");
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't get document cursor", e);
		}
		return c;
	}

	@Override
	public void insert(final Document doc) throws StoreException {
		this.insert(doc.getId(), doc.getType(), doc.getRevision(), doc.getLaunchable(), doc.getAttachments(), doc.getDocumentData(),
					doc.getSyncStatus(), doc.getSolution());
	}

	@Override
	public void insert(final String docId, final String docType, final long revision, final String launchable,
					   final List<Attachment> attachments, final String data, final SyncStatus syncStatus,
					   final String solution) throws StoreException {
		ensureStoresAreOpen();
		ensureWritable();
		final ContentValues values = new ContentValues();
		values.put("id", docId);
		values.put("rev", revision);
		values.put("type", docType);
		values.put("data", data);
		// Statuses are stored as ordinals, so reordering SyncStatus constants would change the
		// meaning of rows already on disk.
		values.put("status", syncStatus.ordinal());
		// Every document row is written with the fixed downloadStatus value 1. The same value is
		// used in update.
		values.put("downloadStatus", 1);
		values.put("launchable", launchable);
		values.put("solution", solution);

		long id = -1;
		try {
			// SQLiteDatabase.insert reports a failed insert by returning -1 rather than throwing.
			// The check below treats that the same as an IllegalStateException caught here.
			id = this.db.insert("Document", null, values);
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't insert", e);
		}
		if (id != -1) {
			this.insertAttachments(attachments, solution);
		} else {
			Log.w(TAG, "Failed to insert document into the store [id, rev]: [" + docId + ", " + revision + "]");
			throw new StoreException("Failed to insert document");
		}
	}

	/**
	 * Handles three cases for each attachment. A missing row is inserted. A row whose remoteUrl is
	 * null, as clean() leaves them, is overwritten. A row that still has a remoteUrl makes the
	 * call throw. Each Attachment object passed in is changed to SYNCED before it is written.
	 */
	private void insertAttachments(final List<Attachment> newAttachments, final String solution) throws StoreException {
		for (Attachment attachment : newAttachments) {
			attachment.setSyncStatus(SyncStatus.SYNCED);
			// The row is looked up by the attachment's own docId and name, together with the
			// solution passed in, not the attachment's solution field.
			final Attachment attachmentInDb = this.getAttachmentInternal(attachment.getDocId(), attachment.getName(),
																		 solution);

			if (attachmentInDb == null) {
				final long insertedRowId = this.insertAttachment(attachment);
				if (insertedRowId == -1) {
					Log.w(TAG,
						  "Failed to insert attachment into the store 1 [docId, name]: [" + attachment.getDocId() + ", " +
						  attachment.getName() + "]");
					throw new StoreException("Failed to insert attachment when inserting document");
				}
			} else if (attachmentInDb.getRemoteUrl() == null) {
				final int rowsUpdated = this.updateAttachmentRow(attachment, solution);
				if (rowsUpdated != 1) {
					Log.w(TAG,
						  "Failed to insert attachment into the store 2 [docId, name]: [" + attachment.getDocId() + ", " +
						  attachment.getName() + "]");
					throw new StoreException("Failed to update attachment when inserting document");
				}
			} else {
				Log.w(TAG,
					  "Failed to insert attachment into the store 3 [docId, name]: [" + attachment.getDocId() + ", " +
					  attachment.getName() + "]");
				throw new StoreException("Failed to insert attachment when inserting document");
			}
		}
	}

	@Override
	public void update(final Document doc) throws StoreException {
		this.update(doc.getId(), doc.getType(), doc.getRevision(), doc.getLaunchable(), doc.getAttachments(), doc.getDocumentData(),
					doc.getSyncStatus(), doc.getSolution());
	}

	@Override
	public void update(final String docId, final String docType, final long revision, final String launchable,
					   final List<Attachment> attachments, final String data, final SyncStatus syncStatus,
					   final String solution) throws StoreException {
		ensureStoresAreOpen();
		ensureWritable();
		final ContentValues values = new ContentValues();
		values.put("rev", revision);
		values.put("type", docType);
		values.put("data", data);
		values.put("status", syncStatus.ordinal());
		values.put("downloadStatus", 1);
		values.put("launchable", launchable);
		values.put("solution", solution);

		int updatedRows = 0;
		try {
			// The row is found by id and solution, so a document with the same id in another
			// solution is left alone. Exactly one row must change or StoreException is thrown, and
			// in that case attachments are not touched.
			updatedRows = this.db.update("Document", values, DbSchema.whereEquals("id") + AND + DbSchema.whereEquals("solution"),
								new String[]{docId, solution});
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't update document " + docId, e);
		}

		if (updatedRows != 1) {
			Log.w(TAG, "Failed to update doc [id]: [" + docId + "]");
			throw new StoreException("Failed to update document");
		}

		this.updateAttachments(docId, attachments, syncStatus, solution);
	}

	/**
	 * Brings the stored attachments of docId in line with newAttachments. Unknown names are
	 * inserted as SYNCED, a changed revision is written with syncStatus, and an equal revision
	 * leaves the row untouched. Afterwards, every stored attachment whose name and document id are
	 * missing from the new list is deleted. deleteAttachment throws if that row is already gone.
	 */
	private void updateAttachments(final String docId, final List<Attachment> newAttachments,
								   final SyncStatus syncStatus, final String solution) throws StoreException {
		for (final Attachment attachment : newAttachments) {
			final String attDocId = attachment.getDocId();
			final String attName = attachment.getName();
			// getAttachment repeats the open check on every pass of the loop.
			final Attachment attachmentInDb = this.getAttachment(attDocId, attName, solution);
			if (attachmentInDb == null) {
				attachment.setSyncStatus(SyncStatus.SYNCED);
				this.insertAttachment(attachment);
			} else if (attachmentInDb.getRevision() != attachment.getRevision()) {
				attachment.setSyncStatus(syncStatus);
				final int rows = this.updateAttachmentRow(attachment, solution);
				if (rows != 1) {
					Log.w(TAG, "Failed to update doc [id]: [" + attDocId + "]");
					throw new StoreException("Failed to update document");
				}
			}
		}

		// Reading the rows again after the loop means attachments inserted above are listed too,
		// and they match by name. For example, if the store holds a and b and the new list holds a
		// and c, c is inserted, a stays or is updated, and b is deleted.
		final List<Attachment> attachmentsInStore = this.getAttachmentsForDocument(docId, solution);
		for (final Attachment inStoreAttachment : attachmentsInStore) {
			boolean found = false;
			// The inner scan compares both name and docId, so each stored attachment is checked
			// against the whole new list.
			for (Attachment newAttachment : newAttachments) {
				if (newAttachment.getName().equals(
						inStoreAttachment.getName()) &&
						newAttachment.getDocId().equals(inStoreAttachment.getDocId())) {
					found = true;
					break;
				}
			}

			if (!found) {
				this.deleteAttachment(inStoreAttachment, solution);
			}
		}
	}

	@Override
	public boolean delete(final String id, final String solution) throws StoreException {
		ensureStoresAreOpen();
		ensureWritable();
		boolean result = true;
		String selection = DbSchema.whereEquals("id") + AND + DbSchema.whereEquals("solution");
		int returnValue = 0;
		try {
			returnValue = this.db.delete("Document", selection, new String[]{id, solution});
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't delete document with id " + id, e);
			result = false;
		}
		if (returnValue == 0) {
			Log.w(TAG, "Couldn't delete document, not found [id]: [" + id + "]");
			result = false;
		}

		selection = DbSchema.whereEquals("documentId") + AND + DbSchema.whereEquals("solution");
		try {
			this.db.delete("Attachment", selection, new String[]{id, solution});
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't delete attachment(s) for document with id " + id, e);
		}
		return result;
	}

	@Override
	public Cursor query(final String[] projection, final String selection, final String[] selectionArgs,
						final String sortOrder) throws StoreException {
		ensureStoresAreOpen();
		Cursor c = null;
		try {
			c = this.db.query("Document", projection, selection, selectionArgs, null, null, sortOrder);
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't query for cursor", e);
		}
		return c;
	}

	@Override
	public SyncStatus getSyncStatus(final String id, final String solution) throws StoreException {
		ensureStoresAreOpen();
		// getDocumentStatus returns -1 when no row matches, and that -1 is what reaches
		// SyncStatus.valueOf in that case.
		return SyncStatus.valueOf(this.getDocumentStatus(id, "status", solution));
	}

	@Override
	public void setSyncStatus(final String docId, final SyncStatus status, final String solution) throws StoreException {
		ensureStoresAreOpen();
		ensureWritable();
		// Exactly one Document row must change. Zero rows, as for an unknown id or solution,
		// throws.
		if (this.updateDocumentStatus(docId, status.ordinal(), "status", solution) != 1) {
			throw new StoreException("Failed to set sync status");
		}
	}

	@Override
	public List<Attachment> getAllAttachmentsWithStatus(final SyncStatus[] includeStatus, final String solution)
			throws StoreException {
		ensureStoresAreOpen();
		final SQLiteQueryBuilder qb = this.createQueryBuilder("Attachment", includeStatus, "status");
		final String[] args;
		if (solution != null) {
			qb.appendWhere(AND);
			qb.appendWhere(DbSchema.whereEquals("solution"));
			args = new String[]{solution};
		} else {
			args = null;
		}
		Cursor c = null;
		try {
			c = qb.query(this.db, null, null, args, null, null, null);
			return this.createAttachmentsFromCursor(c);
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't get all attachments with status", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return Collections.emptyList();
	}

	@Override
	public List<Attachment> getAllPendingAttachmentsForSyncedDocuments() throws StoreException {
		ensureStoresAreOpen();
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("Attachment LEFT JOIN Document ON Attachment.documentId = Document.id");
		qb.appendWhere("Attachment.status IN (?, ?, ?)");
		qb.appendWhere(AND);
		qb.appendWhere("Document.status = ?");
		final String[] projection = {"Attachment.documentId", "Attachment.name", "Attachment.contentType",
									 "Attachment.remoteUrl", "Attachment.rev", "Attachment.localPath",
									 "Attachment.status", "Attachment.downloadStatus", "Attachment.solution"};
		// The first three values fill the IN list and the fourth fills Document.status, in the
		// order the placeholders appear.
		final String[] args = new String[]{String.valueOf(SyncStatus.DELETED.ordinal()),
										   String.valueOf(SyncStatus.CREATED.ordinal()),
										   String.valueOf(SyncStatus.UPDATED.ordinal()),
										   String.valueOf(SyncStatus.SYNCED.ordinal())};
		Cursor c = null;
		try {
			c = qb.query(this.db, projection, null, args, null, null, null);
			return this.createAttachmentsFromCursor(c);
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't get all pending attachments for synced documents", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return Collections.emptyList();
	}

	@Override
	public Attachment getAttachment(final String docId, final String name, final String solution) throws StoreException {
		ensureStoresAreOpen();
		return this.getAttachmentInternal(docId, name, solution);
	}

	/**
	 * Skips the open check, so it can be called from insertAttachments after insert has already
	 * checked. It returns null when no row matches or the query threw.
	 */
	private Attachment getAttachmentInternal(final String docId, final String name, final String solution) {
		Cursor c = null;
		Attachment attachment = null;
		try {
			c = this.db.query("Attachment", null, DbSchema.whereEquals("documentId") + AND + DbSchema.whereEquals("name") + AND + DbSchema.whereEquals("solution"),
							  new String[]{docId, name, solution}, null, null, null, "1");
			// The attachment is built only when getCount shows a row. Calling moveToFirst on an
			// empty cursor just returns false.
			c.moveToFirst();
			if (c.getCount() > 0) {
				attachment = this.createAttachmentFromCursor(c);
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't get attachment internally", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return attachment;
	}

	@Override
	public void insertAttachment(final String docId, final String name, final InputStream inputStream,
								 final String contentType, final String solution) throws StoreException {
		ensureStoresAreOpen();
		ensureWritable();
		this.ensureDocumentExists(docId, solution);
		if (this.attachmentExists(docId, name, solution)) {
			Log.e(TAG, "Attachment already exists, can't insert [docId, name]: [" + docId + ", " + name + "]");
			throw new StoreException("Failed to insert attachment");
		}
		final String localPath;
		try {
			localPath = this.writeAttachmentToDisk(docId, name, inputStream, contentType, solution);
		} catch (IOException e) {
			Log.e(TAG, "Could not insert attachment", e);
			throw new StoreException("Failed to write attachment to disk");
		}
		final Attachment att = new Attachment(
				name, docId, 0, contentType, null, localPath, SyncStatus.CREATED, DownloadStatus.FINISHED,
				solution);
		this.insertAttachment(att);
		this.setSyncStatus(docId, SyncStatus.UPDATED, solution);
	}

	@Override
	public void updateAttachment(final Attachment attachment) throws StoreException {
		ensureStoresAreOpen();
		ensureWritable();
		if (this.updateAttachmentRow(attachment, attachment.getSolution()) != 1) {
			Log.e(TAG, "Failed to update attachment [docId, attachmentName]: [" + attachment.getDocId() + ", " +
					   attachment.getName() + "]");
			throw new StoreException("Failed to update attachment");
		}
	}

	@Override
	public void updateAttachmentContent(final String docId, final String name, final InputStream stream,
										final String contentType, final String solution) throws StoreException {
		ensureStoresAreOpen();
		ensureWritable();
		this.ensureDocumentExists(docId, solution);
		if (!this.attachmentExists(docId, name, solution)) {
			Log.e(TAG, "Attachment doesn't exist, can't update [docId, name] = [" + docId + ", " + name + "]");
			throw new StoreException("Failed to update attachment content because the attachment doesn't exist");
		}
		final String localPath;
		try {
			localPath = this.writeAttachmentToDisk(docId, name, stream, contentType, solution);
		} catch (IOException e) {
			Log.e(TAG, "Could not update attachment content", e);
			throw new StoreException("Failed to update attachment when writing content to disk");
		}
		final Attachment prevAttachment = this.getAttachment(docId, name, solution);
		final Attachment attachment = new Attachment(
				name, docId, prevAttachment.getRevision(), contentType, prevAttachment.getRemoteUrl(), localPath,
				this.getCorrectAttachmentSyncStatus(prevAttachment), DownloadStatus.FINISHED, solution);
		this.updateAttachment(attachment);
	}

	/**
	 * Only SYNCED becomes UPDATED. Any other status is kept, so an attachment still in CREATED
	 * stays CREATED after new content is written.
	 */
	private SyncStatus getCorrectAttachmentSyncStatus(final Attachment prevAttachment) {
		return prevAttachment.getSyncStatus() == SyncStatus.SYNCED ? SyncStatus.UPDATED : prevAttachment.getSyncStatus();
	}

	@Override
	public void deleteAttachment(final String docId, final String name, final String solution) throws StoreException {
		ensureStoresAreOpen();
		ensureWritable();
		int n = 0;
		try {
			n = this.db.delete("Attachment", DbSchema.whereEquals("documentId") + AND + DbSchema.whereEquals("name") + AND + DbSchema.whereEquals("solution"),
							   new String[]{docId, name, solution});
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't delete attachment", e);
		}
		if (n == 0) {
			Log.e(TAG, "Failed to delete attachment [docId, name, solution]: [" + docId + ", " +
					   name + ", " + solution + "]");
			throw new StoreException("Failed to delete attachment");
		}
	}

	@Override
	public String getAttachmentFilePath(final String docId, final String name, final String contentType, final String solution)
			throws StoreException {
		ensureStoresAreOpen();
		return this.fileStore.getAttachmentPath(docId, name, contentType, solution);
	}

	@Override
	public String getAttachmentsPathForDocument(String docId, String solution) throws StoreException {
		ensureStoresAreOpen();
		return this.fileStore.getPathByDocumentAndSolution(docId, solution);
	}

	@Override
	public SyncStatus getAttachmentSyncStatus(final String docId, final String name, final String solution)
			throws StoreException {
		ensureStoresAreOpen();
		Cursor c = null;
		SyncStatus syncStatus = null;
		try {
			c = this.db.query("Attachment", new String[]{"status"},
							  DbSchema.whereEquals("documentId") + AND + DbSchema.whereEquals("name") + AND + DbSchema.whereEquals("solution"), new String[]{docId, name,
																															  solution}, null, null,
							  null, "1");
			if (c.getCount() == 0) {
				return null;
			}
			c.moveToFirst();
			syncStatus = SyncStatus.valueOf(c.getInt(0));
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't get attachment status", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return syncStatus;
	}

	@Override
	public void setAttachmentSyncStatus(final String docId, final String attachmentName, final SyncStatus status,
										final String solution) throws StoreException {
		ensureStoresAreOpen();
		ensureWritable();
		final String colName = "status";
		// The ordinal is written as its decimal string.
		final String colValue = String.valueOf(status.ordinal());
		// Exactly one row must change, or the call throws. That is the same rule as
		// setAttachmentDownloadStatus below.
		if (this.updateAttachmentColumn(docId, attachmentName, colName, colValue, solution) != 1) {
			Log.e(TAG, "Failed to update attachment status [docId, attachmentName, status]: [" + docId + ", " +
					   attachmentName + ", " + status + "]");
			throw new StoreException("Failed to set attachment sync status");
		}
	}

	@Override
	public void setAttachmentDownloadStatus(final String docId, final String attachmentName,
											final DownloadStatus downloadStatus, final String solution) throws StoreException {
		ensureStoresAreOpen();
		ensureWritable();
		final String colName = "downloadStatus";
		final String colValue = String.valueOf(downloadStatus.ordinal());
		if (this.updateAttachmentColumn(docId, attachmentName, colName, colValue, solution) != 1) {
			Log.e(TAG, "Failed to update attachment download status [docId, attachmentName, downloadStatus]: [" + docId +
					   ", " + attachmentName + ", " + downloadStatus + "]");
			throw new StoreException("Failed to set attachment download status");
		}
	}

	@Override
	public AttachmentFileStore getAttachmentFileStore() {
		return this.fileStore;
	}

	@Override
	public void beginTransaction() throws StoreException {
		ensureStoresAreOpen();
		ensureWritable();
		Log.d(TAG, "Starting transaction.");
		this.db.beginTransaction();
	}

	@Override
	public void endTransaction(final boolean successful) throws StoreException {
		ensureStoresAreOpen();
		ensureWritable();
		Log.d(TAG, "Ending transaction [successful]: [" + successful + "]");
		if (successful) {
			this.db.setTransactionSuccessful();
		}
		this.db.endTransaction();
	}

	@Override
	public void close() {
		if (this.accountChangedListener != null) {
			this.accountManager.removeAccountChangedListener(this.accountChangedListener);
		}
		if (this.forTesting) {
			this.db.close();
		}
	}

	@Override
	public void clean() throws StoreException {
		ensureStoresAreOpen();
		ensureWritable();
		// This step is outside the try, so an IllegalStateException here propagates and the
		// deletes below do not run.
		this.clearAttachmentsRemoteURL();
		try {
			this.db.delete("ServerMessage", null, null);
			this.db.delete("Document", null, null);
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't clean DocumentStore", e);
		}
	}

	private void clearAttachmentsRemoteURL() {
		final ContentValues values = new ContentValues();
		values.putNull("remoteUrl");
		this.db.update("Attachment", values, null, null);
	}

	@Override
	public List<Attachment> fetchAndClearStaleAttachments() throws StoreException {
		ensureStoresAreOpen();
		ensureWritable();
		Cursor c = null;
		List<Attachment> attachments;
		try {
			c = this.db.query("Attachment", null, "remoteUrl IS NULL", new String[0], null, null, null, null);
			attachments = new ArrayList<Attachment>(c.getCount());
			while (c.moveToNext()) {
				attachments.add(this.createAttachmentFromCursor(c));
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't fetch and clear stale attachments", e);
			attachments = Collections.emptyList();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		try {
			this.db.delete("Attachment", "remoteUrl IS NULL", new String[0]);
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't delete null remote URLs", e);
		}
		return attachments;
	}

	@Override
	public List<String> getAllNonSystemDocumentIds() throws StoreException {
		ensureStoresAreOpen();
		// The backslash is declared as the LIKE escape, so "\_%" matches a type starting with a
		// literal underscore. For example, "_config" is excluded and "order" is included. Rows
		// with a NULL type are excluded as well, because NOT LIKE on NULL is not true.
		String where = "type NOT LIKE ? ESCAPE '\\'";
		Cursor c = null;
		List<String> docIds;
		try {
			c = this.db.query("Document", new String[]{"id"}, where, new String[]{"\\_%"}, null, null, null);
			// getColumnCount is only the starting capacity, and the list grows with each row.
			docIds = new ArrayList<String>(c.getColumnCount());
			while (c.moveToNext()) {
				final int idx = c.getColumnIndexOrThrow("id");
				docIds.add(c.getString(idx));
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't get all non-system document ids", e);
			docIds = Collections.emptyList();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return docIds;
	}

	@Override
	public List<String> getAllDocumentTypes(String solution) throws StoreException {
		ensureStoresAreOpen();
		final String[] columns = new String[]{"type"};
		Cursor c = null;
		List<String> documentTypes;
		try {
			c = this.db.query(true, "Document", columns, DbSchema.whereEquals("solution"), new String[]{solution}, null, null, null, null);
			documentTypes = new ArrayList<String>();
			final int idxType = c.getColumnIndexOrThrow("type");
			while (c.moveToNext()) {
				final String type = c.getString(idxType);
				documentTypes.add(type);
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't get all document types", e);
			documentTypes = Collections.emptyList();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return documentTypes;
	}

	@Override
	public DocumentStore asReadOnly() {
		isReadOnly = true;
		return this;
	}

	/**
	 * Gives direct access that bypasses the open and read-only checks. The value can be null when
	 * no account is open.
	 */
	public SQLiteDatabase getDatabase() {
		return db;
	}

	private boolean attachmentExists(final String docId, final String name, final String solution)
			throws StoreException {
		return this.getAttachment(docId, name, solution) != null;
	}

	/**
	 * Every column except type is looked up with getColumnIndexOrThrow and must be in the cursor.
	 * The type column is optional and becomes "" when absent, as in queries that do not join
	 * Document.
	 */
	private Attachment createAttachmentFromCursor(final Cursor c) {
		final String docId = c.getString(c.getColumnIndexOrThrow("documentId"));
		final String name = c.getString(c.getColumnIndexOrThrow("name"));
		final String contentType = c.getString(c.getColumnIndexOrThrow("contentType"));
		final String remoteUrl = c.getString(c.getColumnIndexOrThrow("remoteUrl"));
		final int version = c.getInt(c.getColumnIndexOrThrow("rev"));
		final String localPath = c.getString(c.getColumnIndexOrThrow("localPath"));
		final SyncStatus status = SyncStatus.valueOf(c.getInt(c.getColumnIndexOrThrow("status")));
		final DownloadStatus downloadStatus = DownloadStatus.valueOf(
				c.getInt(c.getColumnIndexOrThrow("downloadStatus")));
		final int idx = c.getColumnIndex("type");
		final String type = idx == -1 ? "" : c.getString(idx);
		final String solution = c.getString(c.getColumnIndexOrThrow("solution"));
		return new Attachment(name, docId, version, contentType, remoteUrl, localPath, status, downloadStatus, type, solution);
	}

	/**
	 * Reads from the cursor's current position, so the cursor must not have been moved past its
	 * first row before this call.
	 */
	private List<Attachment> createAttachmentsFromCursor(final Cursor c) {
		final List<Attachment> attachments = new ArrayList<Attachment>();
		while (c.moveToNext()) {
			attachments.add(this.createAttachmentFromCursor(c));
		}
		return attachments;
	}

	/**
	 * Needs data, status and solution in the projection. Every caller in this class passes a null
	 * filter. An unparsable data value stops the whole list with a StoreException.
	 */
	private List<Document> createDocumentsFromCursor(final Cursor c, final JSONObject filter)
			throws PatternSyntaxException, StoreException {
		final List<Document> documents = new ArrayList<Document>();
		// We have a regex cache that spans the entire result set.
		final SparseArray<Pattern> regexCache = new SparseArray<Pattern>();
		while (c.moveToNext()) {
			try {
				JSONObject data = new JSONObject(c.getString(c.getColumnIndexOrThrow("data")));
				if (filter != null) {
					if (!ObjectUtils.match(data, filter, regexCache)) {
						continue;
					}
				}
				Document document = new Document(data);
				document.setSyncStatus(SyncStatus.valueOf(c.getInt(c.getColumnIndexOrThrow("status"))));
				String solution = c.getString(c.getColumnIndexOrThrow("solution"));
				// Attachments are fetched with the solution of this row, so a document id that
				// also exists in another solution does not pick up that solution's attachments.
				List<Attachment> attachments = getAttachmentsForDocument(document.getId(), solution);
				document.setAttachments(attachments);
				documents.add(document);
			} catch (JSONException e) {
				throw new StoreException(e);
			}
		}
		return documents;
	}

	private List<String> createDocumentsAsStringFromCursor(final Cursor c)
			throws StoreException {
		final List<String> documents = new ArrayList<String>();
		while (c.moveToNext()) {
			documents.add(c.getString(c.getColumnIndexOrThrow("data")));
		}
		return documents;
	}

	/**
	 * Puts ordinals straight into the SQL text rather than binding them. For example, statuses
	 * whose ordinals are 0 and 3, on column "status", give "(status = 0 OR status = 3)". An empty
	 * array leaves "()", which SQLite rejects, so callers must pass at least one status.
	 */
	private SQLiteQueryBuilder createQueryBuilder(final String tables, final Enum[] syncStatuses,
												  final String statusColumnName) {
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(tables);
		qb.appendWhere("(");
		for (int i = 0; i < syncStatuses.length; i++) {
			qb.appendWhere(statusColumnName + " = " + syncStatuses[i].ordinal());
			if (i != syncStatuses.length - 1) {
				qb.appendWhere(" OR ");
			}
		}
		qb.appendWhere(")");
		return qb;
	}

	/**
	 * Goes through the public overload, so the open and writable checks apply, and a row that is
	 * already gone throws.
	 */
	private void deleteAttachment(final Attachment attachment, final String solution) throws StoreException {
		final String docId = attachment.getDocId();
		final String name = attachment.getName();
		this.deleteAttachment(docId, name, solution);
	}

	private void ensureDocumentExists(final String docId, final String solution) throws StoreException {
		// Loads the full document, attachments included, only to test whether it exists.
		final Document document = this.getDocument(docId, solution);
		if (document == null) {
			final String err = "Document doesn't exist";
			Log.e(TAG, err);
			throw new StoreException(err);
		}
	}

	private void ensureWritable() throws StoreException {
		if (isReadOnly) {
			String msg = "Write operation attempted on read-only document store.";
			Log.e(TAG, msg);
			throw new StoreException(msg);
		}
	}

	/**
	 * The store counts as open only when db is non-null and still open. That is false after
	 * switchAccount has closed it or when no account was available.
	 */
	private void ensureStoresAreOpen() throws StoreException {
		if (!this.isStoreOpen()) {
			final String err = "Can't access the document store when there is no user logged in.";
			Log.e(TAG, err);
			throw new StoreException(err);
		}
	}

	/**
	 * Returns an empty list instead of throwing when db is null. The empty result is the immutable
	 * Collections.emptyList.
	 */
	private List<Attachment> getAttachmentsForDocument(final String id, final String solution) {
		Cursor c = null;
		List<Attachment> attachments = Collections.emptyList();
		if (this.db == null) {
			return attachments;
		}
		try {
			c = this.db.query("Attachment", null, DbSchema.whereEquals("documentId") + AND + DbSchema.whereEquals("solution"), new String[]{id, solution}, null, null,
							  null);
			if (c.getCount() > 0) {
				attachments = this.createAttachmentsFromCursor(c);
			}
		} catch (IllegalStateException ise) {
			Log.e(TAG, "Couldn't get attachments for document", ise);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return attachments;
	}

	/**
	 * Returns -1 when no row matches or the query threw. The value is read from the status column,
	 * which is the only column its sole caller passes.
	 */
	private int getDocumentStatus(final String id, final String column, final String solution) {
		Cursor cursor = null;
		int status = -1;
		try {
			cursor = this.db.query("Document", new String[]{column}, DbSchema.whereEquals("id") + AND + DbSchema.whereEquals("solution"),
								   new String[]{id, solution}, null, null, null, "1");
			if (cursor.getCount() == 0) {
				Log.w(TAG, "Failed to get status [column, docId]: [" + column + ", " + id + "]");
			} else {
				cursor.moveToFirst();
				int idx = cursor.getColumnIndexOrThrow("status");
				status = cursor.getInt(idx);
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't get document status", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return status;
	}

	/**
	 * Writes all nine columns from the attachment, including its own solution. The sync and
	 * download statuses must be non-null because their ordinals are taken. It returns the new row
	 * id, or -1 on failure.
	 */
	private long insertAttachment(final Attachment attachment) {
		final ContentValues values = new ContentValues();
		values.put("documentId", attachment.getDocId());
		values.put("name", attachment.getName());
		values.put("rev", attachment.getRevision());
		values.put("contentType", attachment.getContentType());
		values.put("remoteUrl", attachment.getRemoteUrl());
		values.put("status", attachment.getSyncStatus().ordinal());
		values.put("localPath", attachment.getLocalPath());
		values.put("downloadStatus", attachment.getDownloadStatus().ordinal());
		values.put("solution", attachment.getSolution());

		long returnValue = -1;
		try {
			returnValue = this.db.insert("Attachment", null, values);
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't insert attachment", e);
		}
		return returnValue;
	}

	private boolean isStoreOpen() {
		return this.db != null && this.db.isOpen();
	}

	/**
	 * The old database and file store are closed and cleared before the current account is read.
	 * If getAccount returns null, the store stays closed and guarded calls throw StoreException.
	 */
	private void switchAccount() {
		if (this.isStoreOpen()) {
			this.db.close();
			this.db = null;
			this.fileStore = null;
		}

		final AiqAccount account = this.accountManager.getAccount();
		if (account != null) {
			this.openForAccount(account);
			Log.d(TAG, "Document store was reopened [account, hashCode]: [" + account.getUsername() + ", " +
					   account.getHashCode() + "]");
		}
	}

	/**
	 * The database and the attachment file store are both keyed by the account's hash code. If
	 * getWritableDatabase throws, neither field is assigned.
	 */
	private void openForAccount(final AiqAccount account) {
		try {
			final String hashCode = account.getHashCode();
			this.db = StoreOpenHelper.getInstance(this.context, hashCode).getWritableDatabase();
			this.fileStore = new AttachmentFileStore(this.context, hashCode);
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't get writable db for account " + account.getUsername(), e);
		}
	}

	/**
	 * Rewrites every column of the row matched by docId, name and the given solution. The solution
	 * column itself is written from the attachment. It returns the number of rows changed, which
	 * is 0 when the update threw.
	 */
	private int updateAttachmentRow(final Attachment attachment, final String solution) {
		final ContentValues attachmentValues = new ContentValues();
		attachmentValues.put("documentId", attachment.getDocId());
		attachmentValues.put("name", attachment.getName());
		attachmentValues.put("rev", attachment.getRevision());
		attachmentValues.put("contentType", attachment.getContentType());
		attachmentValues.put("remoteUrl", attachment.getRemoteUrl());
		attachmentValues.put("status", attachment.getSyncStatus().ordinal());
		attachmentValues.put("localPath", attachment.getLocalPath());
		attachmentValues.put("downloadStatus", attachment.getDownloadStatus().ordinal());
		attachmentValues.put("solution", attachment.getSolution());

		int count = 0;
		try {
			count = this.db.update("Attachment", attachmentValues,
								   DbSchema.whereEquals("documentId") + AND + DbSchema.whereEquals("name") + AND + DbSchema.whereEquals("solution"),
								   new String[]{attachment.getDocId(), attachment.getName(), solution});
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't update attachment row", e);
		}
		return count;
	}

	/**
	 * Changes one column of one attachment row. The column names come from constants in this
	 * class, never from caller input.
	 */
	private int updateAttachmentColumn(final String docId, final String attachmentName, final String colName,
									   final String colValue, String solution) {
		final ContentValues attachmentValues = new ContentValues();
		attachmentValues.put(colName, colValue);

		int count = 0;
		try {
			count = this.db.update("Attachment", attachmentValues,
								   DbSchema.whereEquals("documentId") + AND + DbSchema.whereEquals("name") + AND + DbSchema.whereEquals("solution"),
								   new String[]{docId, attachmentName, solution});
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't update attachment column", e);
		}
		return count;
	}

	/**
	 * Only logs when the count is not exactly one. The caller decides whether that is an error, as
	 * setSyncStatus does by throwing.
	 */
	private int updateDocumentStatus(final String id, final int status, final String column, final String solution) {
		ContentValues values = new ContentValues();
		values.put(column, status);

		int returnValue = 0;
		try {
			returnValue = this.db.update("Document", values, DbSchema.whereEquals("id") + AND + DbSchema.whereEquals("solution"),
										 new String[]{id, solution});
		} catch (IllegalStateException e) {
			Log.e(TAG, "Couldn't update document status", e);
		}

		if (returnValue != 1) {
			Log.w(TAG, "Failed to update status [column, docId, status]: [" + column + ", " + id + ", " + status + "]");
		}
		return returnValue;
	}

	/**
	 * The file store picks the path from docId, name, contentType and solution, and the stream is
	 * copied to that file. The same path is what gets stored in the localPath column.
	 */
	private String writeAttachmentToDisk(final String docId, final String name, final InputStream stream,
										 final String contentType, final String solution) throws IOException {
		final String localPath = this.fileStore.getAttachmentPath(docId, name, contentType, solution);
		Log.d(TAG, "Writing attachment to local path [docId, name, contentType, localPath]: [" + docId + ", " +
				   name + ", " + contentType + ", " + localPath + "]");
		IOUtils.copy(stream, new File(localPath));
		return localPath;
	}

	/**
	 * Both callbacks just call switchAccount. A change reopens the store for the new account, and
	 * a removal leaves it closed unless another account is current.
	 */
	private final class AccountChangedListener extends AiqAccountChangedListener {

		@Override
		public void onAccountChanged() {
			Log.i(TAG, "Reopening document store because the active account has changed.");
			switchAccount();
		}

		@Override
		public void onAccountRemoved() {
			Log.i(TAG, "Closing document store because the active account has been removed.");
			switchAccount();
		}
	}

}
