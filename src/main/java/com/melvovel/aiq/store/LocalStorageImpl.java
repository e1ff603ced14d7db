/*
 * Keeps an account's documents as JSON text in an SQLite table and their attachments as files on
 * disk, with a second table recording each attachment's path and content type. Every row carries a
 * solution value, so each lookup, update and delete filters on the id (or document id and name)
 * together with the solution. A store is either opened for an account, where the account's hash
 * code names both the database and the attachment file store, or built for tests from a supplied
 * file store. Public data operations first check that the database is open and throw
 * StoreException if it is not; clean returns false instead.
 */
package com.melvovel.aiq.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;
import android.util.SparseArray;

import com.melvovel.aiq.protocol.AiqAccount;
import com.melvovel.aiq.protocol.LocalAttachment;
import com.melvovel.aiq.protocol.LocalDocument;
import com.melvovel.aiq.utils.IOUtils;
import com.melvovel.aiq.utils.ObjectUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalStorageImpl implements LocalStorage {
  private static final String TAG = LocalStorageImpl.class.getSimpleName();
  private static final String AND = " AND ";

  /**
   * Decides where attachment files are written; it is set once, by openForAccount or forTesting.
   */
  private AttachmentFileStore fileStore;

  /**
   * Null until the store is opened; ensureStoresAreOpen treats a null or closed database as no
   * logged-in user.
   */
  private SQLiteDatabase db;

  /**
   * True only for stores built by forTesting; close() reads it to decide whether to close db.
   */
  private boolean forTesting = false;

  /**
   * A null account throws before any database work, so callers never receive a half-opened store.
   */
  public static LocalStorage forAccount(Context context, AiqAccount account) throws StoreException {
    if (account == null) {
      throw new StoreException("The local storage can't be opened without an account.");
    }

    LocalStorageImpl localStorage = new LocalStorageImpl();
    localStorage.openForAccount(context, account);
    return localStorage;
  }

  /**
   * Skips openForAccount; setting forTesting lets close() release the test database.
   */
  public static LocalStorageImpl forTesting(AttachmentFileStore fileStore) {
    LocalStorageImpl store = new LocalStorageImpl();
    store.db = StoreOpenHelper.forTesting().getWritableDatabase();
    store.fileStore = fileStore;
    store.forTesting = true;
    return store;
  }

  /**
   * Passes a null filter, so every row becomes a LocalDocument; the cursor is closed once it has
   * been read.
   */
  public List<LocalDocument> getAllDocuments() throws StoreException {
    ensureStoresAreOpen();
    Cursor cursor = db.query("LocalDocument", null, null, null, null, null, null);
    List<LocalDocument> list = createDocumentsFromCursor(cursor, null);
    cursor.close();
    return list;
  }

  @Override
  public String getAllDocumentsByTypeAsString(String type, JSONObject queryBy, String solution) throws StoreException, PatternSyntaxException {
    ensureStoresAreOpen();

    Cursor cursor = getAllDocumentsByTypeAsCursor(type, solution);

    try {
      // cache the patterns while iterating
      SparseArray<Pattern> patternCache = new SparseArray<Pattern>();
      StringBuilder builder = new StringBuilder();
      builder.append('[');
      // isFirst puts a comma before every element except the first, so the output never has a
      // leading or trailing comma.
      boolean isFirst = true;
      int count = 0;

      int dataColumnIndex = cursor.getColumnIndexOrThrow("data");

      while (cursor.moveToNext()) {
        try {
          String data = cursor.getString(dataColumnIndex);
          // Without a filter the data is not parsed, so a row is copied into the result even if it
          // is not valid JSON.
          if (queryBy != null) {
            JSONObject document = new JSONObject(data);
            if (ObjectUtils.match(document, queryBy, patternCache)) {
              if (isFirst) {
                isFirst = false;
              } else {
                builder.append(',');
              }
              builder.append(data);
              count++;
            }
          } else {
            if (isFirst) {
              isFirst = false;
            } else {
              builder.append(',');
            }
            builder.append(data);
            count++;
          }
        } catch (JSONException e) {
          throw new StoreException("Could not create documents from cursor", e);
        }
      }

      builder.append(']');

      Log.i(TAG, "getDocuments succeeded [type, result.length]: [" + type + "," + count + "]");

      return builder.toString();
    } finally {
      cursor.close();
    }
  }

  /**
   * appendWhere writes both conditions into the WHERE clause with AND between them, and the
   * selection is null, so selectionArgs must stay in the order type, then solution.
   */
  private Cursor getAllDocumentsByTypeAsCursor(String type, String solution) {
    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

    queryBuilder.setTables("LocalDocument");
    queryBuilder.appendWhere(DbSchema.whereEquals("type"));
    queryBuilder.appendWhere(AND);
    queryBuilder.appendWhere(DbSchema.whereEquals("solution"));

    String[] columns = new String[] { "data" };
    String[] selectionArgs = new String[] { type, solution };
    return queryBuilder.query(db, columns, null, selectionArgs, null, null, null);
  }

  @Override
  public boolean documentExists(String id, String solution) throws StoreException {
    ensureStoresAreOpen();

    String[] columns = new String[] { "id" };
    String selection = DbSchema.whereEquals("id") + AND + DbSchema.whereEquals("solution");
    String[] selectionArgs = new String[] { id, solution };
    // The limit of 1 caps the cursor at one row, so the count is 0 or 1 and a count of 1 means the
    // document was found.
    Cursor cursor = db.query("LocalDocument", columns, selection, selectionArgs, null, null, null, "1");
    int count = cursor.getCount();
    cursor.close();

    return count == 1;
  }

  @Override
  public LocalDocument getDocument(String id, String solution) throws StoreException {
    ensureStoresAreOpen();

    Cursor cursor = getDocumentAsCursor(id, solution);

    try {
      LocalDocument doc = null;

      if (cursor.getCount() > 0) {
        List<LocalDocument> docList = createDocumentsFromCursor(cursor, null);
        doc = docList.get(0);
      }
      return doc;
    } finally {
      cursor.close();
    }
  }

  @Override
  public String getDocumentAsString(String id, String solution) throws StoreException {
    ensureStoresAreOpen();
    Cursor cursor = getDocumentAsCursor(id, solution);

    try {
      // From the cursor's starting position, moveToNext lands on the only row the limited query
      // can return.
      if (! cursor.moveToNext()) {
        return null;
      }
      return cursor.getString(cursor.getColumnIndexOrThrow("data"));
    } finally {
      cursor.close();
    }
  }

  private Cursor getDocumentAsCursor(String id, String solution) {
    String[] columns = new String[] { "data" };
    String selection = DbSchema.whereEquals("id") + AND + DbSchema.whereEquals("solution");
    String[] selectionArgs = new String[] { id, solution };
    return db.query("LocalDocument", columns, selection, selectionArgs, null, null, null, "1");
  }

  @Override
  public boolean insert(LocalDocument doc) throws StoreException {
    ensureStoresAreOpen();

    ContentValues values = new ContentValues();
    values.put("id", doc.getId());
    values.put("type", doc.getType());
    values.put("data", doc.getDocumentData());
    values.put("solution", doc.getSolution());
    Log.d(TAG, values.toString());
    long result = db.insert("LocalDocument", null, values);

    if (result == -1) {
      Log.w(TAG, "Failed to insert document into the store [id, rev]: [" + doc.getId() + "]");
      return false;
    }
    return true;
  }

  @Override
  public boolean update(LocalDocument doc) throws StoreException {
    ensureStoresAreOpen();

    ContentValues values = new ContentValues();
    values.put("type", doc.getType());
    values.put("data", doc.getDocumentData());

    String whereClause = DbSchema.whereEquals("id") + AND + DbSchema.whereEquals("solution");
    String[] whereArgs = new String[] { doc.getId(), doc.getSolution() };

    int affectedRows = db.update("LocalDocument", values, whereClause, whereArgs);
    if (affectedRows != 1) {
      Log.w(TAG, "Failed to update doc [id]: [" + doc.getId() + "]");
      return false;
    }
    return true;
  }

  @Override
  public boolean delete(String id, String solution) throws StoreException {
    ensureStoresAreOpen();

    String whereClause = DbSchema.whereEquals("id") + AND + DbSchema.whereEquals("solution");
    String[] whereArgs = new String[] { id, solution };

    int affectedRows = db.delete("LocalDocument", whereClause, whereArgs);

    String deleteAttachments =
        String.format("%s AND %s", DbSchema.whereEquals("documentId"), DbSchema.whereEquals("solution"));
    db.delete("LocalAttachment", deleteAttachments, new String[] { id, solution });

    if (affectedRows == 0) {
      Log.w(TAG, "Couldn't delete document, not found [id]: [" + id + "]");
      return false;
    } else {
      return true;
    }
  }

  @Override
  public LocalAttachment getAttachment(String docId, String name, String solution) throws StoreException {

    ensureStoresAreOpen();

    String whereClause =
        DbSchema.whereEquals("documentId") + AND + DbSchema.whereEquals("name") + AND
            + DbSchema.whereEquals("solution");
    String[] whereArgs = new String[] { docId, name, solution };

    Cursor cursor = db.query("LocalAttachment", null, whereClause, whereArgs, null, null, null, "1");

    try {
      if (cursor.moveToFirst()) {
        return createAttachmentFromCursor(cursor);
      } else {
        Log.w(TAG, "No matching attachment found");
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return null;
  }

  @Override
  public List<LocalAttachment> getAttachmentsForDocument(String docId, String solution) throws StoreException {

    ensureStoresAreOpen();
    String whereClause = DbSchema.whereEquals("documentId") + AND + DbSchema.whereEquals("solution");
    String[] whereArgs = new String[] { docId, solution };
    Cursor cursor = db.query("LocalAttachment", null, whereClause, whereArgs, null, null, null);

    List<LocalAttachment> list = new ArrayList<LocalAttachment>();
    try {
      while (cursor.moveToNext()) {
        LocalAttachment att = createAttachmentFromCursor(cursor);
        list.add(att);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return list;
  }

  @Override
  public boolean insert(String docId, String name, InputStream is, String contentType, String solution) throws StoreException {

    ensureStoresAreOpen();

    // An attachment can't be added for a non-existing document
    if (! documentExists(docId, solution)) {
      Log.e(TAG, "Can't insert an attachment when the associated document doesn't exist");
      return false;
    }

    // Ensure no duplicate
    LocalAttachment current = getAttachment(docId, name, solution);
    if (current != null) {
      Log.e(TAG, "Attachment already exists, can't insert [docId, name]: [" + docId + ", " + name + "]");
      return false;
    }

    String attachmentPath = null;
    try {
      attachmentPath = writeAttachmentToDisk(docId, name, is, contentType, solution);
    } catch (IOException e) {
      Log.e(TAG, "Could not insert attachment", e);
      return false;
    }

    LocalAttachment newAttachment = new LocalAttachment(docId, name, contentType, attachmentPath, solution);
    long res = insertAttachment(newAttachment);
    if (res == -1) {
      Log.e(TAG, "Could not insert attachment [docId, attachmentName]: [" + docId + ", " + name + "]");
      return false;
    }

    return true;
  }

  @Override
  public boolean update(LocalAttachment attachment, String solution) throws StoreException {
    ensureStoresAreOpen();

    int result = updateAttachmentRow(attachment, solution);
    if (result == 1) {
      return true;
    } else {
      Log.e(
          TAG,
          "Failed to update attachment [docId, attachmentName, affectedRows]: [" + attachment.getDocId() + ", " + attachment.getName() + ", "
              + result + "]");
      return false;
    }
  }

  @Override
  public boolean updateAttachmentContent(String docId, String name, InputStream is, String contentType, String solution) throws StoreException {
    ensureStoresAreOpen();

    // An attachment can't be added for a non-existing document
    if (! documentExists(docId, solution)) {
      Log.e(TAG, "Can't insert an attachment when the associated document doesn't exist");
      return false;
    }

    // Ensure the attachment exists
    LocalAttachment attachment = getAttachment(docId, name, solution);
    if (attachment == null) {
      Log.w(TAG, "Can't update non-existing attachment");
      return false;
    }

    String attachmentPath = null;
    try {
      attachmentPath = writeAttachmentToDisk(docId, name, is, contentType, solution);
    } catch (IOException e) {
      Log.e(TAG, "Could not insert attachment", e);
      return false;
    }

    attachment.setLocalPath(attachmentPath);
    attachment.setContentType(contentType);
    int result = updateAttachmentRow(attachment, solution);
    if (result == 1) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean delete(String docId, String name, String solution) throws StoreException {
    ensureStoresAreOpen();

    String whereClause =
        DbSchema.whereEquals("documentId") + AND + DbSchema.whereEquals("name") + AND
            + DbSchema.whereEquals("solution");
    String[] whereArgs = new String[] { docId, name, solution };
    int deletedRows = db.delete("LocalAttachment", whereClause, whereArgs);

    if (deletedRows == 0) {
      Log.e(TAG, "Failed to delete attachment [docId, name]: [" + docId + ", " + name + "]");
    }
    return (deletedRows != 0);
  }

  @Override
  public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) throws StoreException {
    ensureStoresAreOpen();
    return db.query("LocalDocument", projection, selection, selectionArgs, null, null, sortOrder);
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
    if (successful) {
      db.setTransactionSuccessful();
    }
    db.endTransaction();
  }

  @Override
  public void close() {
    // Only applicable if created for testing
    if (forTesting) {
      db.close();
    }
  }

  @Override
  public boolean clean() {
    if (! isStoreOpen()) {
      Log.e(TAG, "Can't access the store without a user");
      return false;
    } else {
      Log.i(TAG, "Cleaning local storage");
      db.delete("LocalDocument", null, null);
      db.delete("LocalAttachment", null, null);
      return true;
    }
  }

  private void openForAccount(Context context, AiqAccount account) {
    // The account's hash code names both the database and the attachment file store, which keeps
    // each account's data apart.
    String storeId = account.getHashCode();
    db = StoreOpenHelper.getInstance(context, storeId).getWritableDatabase();
    fileStore = new AttachmentFileStore(context, storeId);
  }

  private boolean isStoreOpen() {
    return (db != null) && db.isOpen();
  }

  /**
   * Reads every remaining row, so the cursor must be positioned before its first row; a null
   * queryBy keeps all rows, and the pattern cache is shared across rows for this call only.
   */
  private List<LocalDocument> createDocumentsFromCursor(Cursor result, JSONObject queryBy) throws StoreException {
    List<LocalDocument> docList = new ArrayList<LocalDocument>();

    SparseArray<Pattern> patternCache = new SparseArray<Pattern>();
    while (result.moveToNext()) {
      try {
        int dataColumnIndex = result.getColumnIndexOrThrow("data");
        JSONObject data = new JSONObject(result.getString(dataColumnIndex));
        if (queryBy == null || ObjectUtils.match(data, queryBy, patternCache)) {
          LocalDocument doc = new LocalDocument(data);
          docList.add(doc);
        }
      } catch (JSONException e) {
        throw new StoreException("Could not create documents from cursor", e);
      }

    }
    return docList;
  }

  /**
   * Guard at the top of every public data operation except clean and close.
   */
  private void ensureStoresAreOpen() throws StoreException {
    if (! isStoreOpen()) {
      String msg = "Can't access the document store when there is no user logged in.";
      Log.e(TAG, msg);
      throw new StoreException(msg);
    }
  }

  /**
   * Returns the new row id, or -1 on failure, as SQLiteDatabase.insert does.
   */
  private long insertAttachment(LocalAttachment attachment) {
    ContentValues values = getAttachmentContentValues(attachment);
    return db.insert("LocalAttachment", null, values);
  }

  /**
   * Reads columns by name, so the cursor must include all five attachment columns, as the
   * null-projection queries here provide.
   */
  private LocalAttachment createAttachmentFromCursor(Cursor cursor) {
    String docId = cursor.getString(cursor.getColumnIndexOrThrow("documentId"));
    String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
    String contentType = cursor.getString(cursor.getColumnIndexOrThrow("contentType"));
    String path = cursor.getString(cursor.getColumnIndexOrThrow("path"));
    String solutionRef = cursor.getString(cursor.getColumnIndexOrThrow("solution"));

    return new LocalAttachment(docId, name, contentType, path, solutionRef);
  }

  /**
   * Matches the row by the attachment's document id and name plus the solution argument, which may
   * differ from the solution stored in the object; the object's values replace all five columns.
   */
  private int updateAttachmentRow(LocalAttachment attachment, String solution) {
    ContentValues attachmentValues = getAttachmentContentValues(attachment);
    String whereClause =
        DbSchema.whereEquals("documentId") + AND + DbSchema.whereEquals("name") + AND
            + DbSchema.whereEquals("solution");
    String[] whereArgs = new String[] { attachment.getDocId(), attachment.getName(), solution };
    return db.update("LocalAttachment", attachmentValues, whereClause, whereArgs);
  }

  private ContentValues getAttachmentContentValues(LocalAttachment attachment) {
    ContentValues attachmentValues = new ContentValues();
    attachmentValues.put("documentId", attachment.getDocId());
    attachmentValues.put("name", attachment.getName());
    attachmentValues.put("contentType", attachment.getContentType());
    attachmentValues.put("path", attachment.getLocalPath());
    attachmentValues.put("solution", attachment.getSolution());
    return attachmentValues;
  }

  /**
   * Asks the file store for the target path, then copies the whole stream into that file; any
   * IOException goes to the caller to report.
   */
  private String writeAttachmentToDisk(String docId, String name, InputStream is, String contentType, String solution) throws IOException {
    String attachmentPath = fileStore.getAttachmentPath(docId, name, contentType, solution);
    Log.d(TAG, "Writing attachment to local path [docId, name, contentType, localPath]: [" + docId + ", " + name + ", " + contentType + ", "
        + attachmentPath + "]");
    IOUtils.copy(is, new File(attachmentPath));
    return attachmentPath;
  }
}
