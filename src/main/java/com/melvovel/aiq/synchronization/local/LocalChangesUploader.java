/*
 * Pushes locally changed documents and attachments to the server and writes the server's answers
 * back into the local stores. Documents go out in one synchronous POST of a {"docs": [...]} body
 * to the status store's next upload URL, and the JSON reply is passed to SyncStatusUpdater and
 * wrapped in an UploadResult. Attachments go out one request each, asynchronously, with the
 * request type chosen by their sync status. An inner callback later stores the returned revision,
 * location and document revision and notifies the listener. Both paths check the sync adapter's
 * cancel flag before sending.
 */
package com.melvovel.aiq.synchronization.local;

import android.util.Log;

import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.protocol.AiqAccount;
import com.melvovel.aiq.protocol.Attachment;
import com.melvovel.aiq.protocol.Document;
import com.melvovel.aiq.protocol.SyncStatus;
import com.melvovel.aiq.protocol.SyncStatusUpdater;
import com.melvovel.aiq.protocol.UploadResult;
import com.melvovel.aiq.store.DocumentStore;
import com.melvovel.aiq.store.StoreException;
import com.melvovel.aiq.store.SyncStatusStore;
import com.melvovel.aiq.synchronization.AiqSyncAdapter;
import com.melvovel.aiq.synchronization.SyncCancelledException;
import com.melvovel.aiq.synchronization.notifications.SyncEventListener;
import com.melvovel.aiq.synchronization.notifications.SyncEventType;
import com.melvovel.aiq.utils.HttpHelper2;
import com.melvovel.aiq.utils.IOUtils;
import com.melvovel.aiq.utils.LongUtils;
import com.melvovel.aiq.utils.StringUtils;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalChangesUploader {

    private static final String TAG = LocalChangesUploader.class.getSimpleName();

    /**
     * These stores are also used by the inner callback after the upload methods have returned. The
     * listener may be null and is checked before each notification.
     */
    private final SyncStatusStore statusStore;
    private final DocumentStore documentStore;
    private final SyncEventListener listener;

    public LocalChangesUploader(SyncStatusStore statusStore, DocumentStore documentStore, SyncEventListener listener) {
        this.statusStore = statusStore;
        this.documentStore = documentStore;
        this.listener = listener;
    }

    /**
     * A null or empty list returns an empty UploadResult without any network call. Otherwise the
     * body is built first and the cancel flag is checked afterwards, so a cancel during building
     * still stops the request. A reply that is not a JSON object surfaces to the caller as
     * JSONException.
     */
    public UploadResult uploadDocuments(List<Document> list) throws JSONException, IOException, StoreException, SyncCancelledException {
        UploadResult uploadResult;

        if (hasChanges(list)) {
            JSONObject uploadContent = createUploadContent(list);

            if (AiqSyncAdapter.isCancelled()) {
                throw new SyncCancelledException();
            }

            // The URL is read once and reused for the status update, so the updater receives the
            // same address that was posted to.
            String url = statusStore.getNextUploadUrl();
            Response response = new HttpHelper2.Builder().post(url).body(uploadContent).execute();

            JSONObject result = new JSONObject(response.body().string());
            new SyncStatusUpdater(url, result, statusStore).update();

            uploadResult = new UploadResult(result);
        } else {
            Log.d(TAG, "Nothing to upload");
            uploadResult = new UploadResult();
        }

        return uploadResult;
    }

    /**
     * Being protected, this can be overridden; here any non-empty list counts as having changes.
     */
    protected boolean hasChanges(List<Document> localChanges) {
        return localChanges != null && !localChanges.isEmpty();
    }

    /**
     * Each object returned by getDocumentContent is reshaped in place by moveContentFromRoot
     * before it is added; no copy is made here.
     */
    private JSONObject createUploadContent(List<Document> localChanges) throws JSONException, UnsupportedEncodingException {
        JSONArray changedDocuments = new JSONArray();

        for (Document item : localChanges) {
            JSONObject content = item.getDocumentContent();
            moveContentFromRoot(content, item.getSolution());
            changedDocuments.put(content);
        }

        JSONObject result = new JSONObject();
        result.put("docs", changedDocuments);

        return result;
    }

    /**
     * This applies only when an account exists and its protocol version parses to 1 or more;
     * otherwise the document is returned untouched. Every key not starting with an underscore is
     * moved into a nested _content object, and _solution is set. Example: {"_id":"a","name":"x"}
     * becomes {"_id":"a","_content":{"name":"x"},"_solution":solution}. A non-numeric version
     * makes Integer.parseInt throw NumberFormatException.
     */
    private JSONObject moveContentFromRoot(JSONObject document, String solution) throws JSONException {
        AiqAccount account = AiqAccountManager.getInstance().getAccount();
        if (account != null && account.getProtocolVersion() != null && Integer.parseInt(account.getProtocolVersion()) >= 1) {
            Iterator<String> keys = document.keys();
            JSONObject content = new JSONObject();
            // Keys are collected here and removed after the loop, so the object is never changed
            // while its key iterator is in use.
            List<String> keysToRemove = new ArrayList<>();
            while (keys.hasNext()) {
                String key = keys.next();

                if (!key.startsWith("_")) {
                    // Add key to content object
                    content.put(key, document.get(key));
                    // Add key to keys to remove
                    keysToRemove.add(key);
                }
            }

            // Remove keys placed in content object
            for (String keyToRemove: keysToRemove) {
                document.remove(keyToRemove);
            }

            // If _deleted flag is not set we can add content
            if (!document.has("_deleted")) {
                // A deleted document is sent without _content, although its non-underscore keys
                // have already been stripped above.
                document.put("_content", content);
            }

            document.put("_solution", solution);
        }

        return document;
    }

    /**
     * Attachments are processed in list order, and the cancel flag is checked before each one. A
     * cancel stops the remaining attachments but not requests already passed to executeAsync. Each
     * request returns before the server answers, so this method can finish before the callback
     * makes any store updates. Statuses other than CREATED, UPDATED and DELETED are logged and
     * skipped.
     */
    public void uploadAttachments(List<Attachment> attachmentsToSync) throws IOException, StoreException, SyncCancelledException {
        // Upload attachments
        for (Attachment item : attachmentsToSync) {
            if (AiqSyncAdapter.isCancelled()) {
                throw new SyncCancelledException();
            }

            switch (item.getSyncStatus()) {
                case CREATED:
                    insertAttachment(item, item.getDocId(), item.getSolution());
                    break;
                case UPDATED:
                    updateAttachment(item);
                    break;
                case DELETED:
                    deleteAttachment(item);
                    break;
                default : Log.e(TAG, "Unexpected status when uploading attachment [docId, name, status]: ["
                        + item.getDocId() + ", " + item.getName() + ", " + item.getSyncStatus() + "]");
            }
        }
    }

    /**
     * Sends a DELETE to the remote URL resolved by getAttachmentUrl. The If-Match header carries
     * the locally known revision, so the server can refuse a delete based on a stale revision.
     */
    private void deleteAttachment(Attachment item) throws IOException {
        Log.d(TAG, "Deleting attachment [docId, name]: [" + item.getDocId() + ", " + item.getName() + "]");
        String url = getAttachmentUrl(item.getRemoteUrl());
        new HttpHelper2.Builder().delete(url)
                .header("If-Match", String.valueOf(item.getRevision()))
                .executeAsync(new AttachmentResponseCallback(item, url));
    }

    /**
     * Uses the same conditional pattern as deleteAttachment, but sends a PUT whose body is the
     * file at the attachment's local path, sent with the attachment's content type.
     */
    private void updateAttachment(Attachment item) throws IOException {
        Log.d(TAG, "Updating attachment [docId, name]: [" + item.getDocId() + ", " + item.getName() + "]");
        String url = getAttachmentUrl(item.getRemoteUrl());
        new HttpHelper2.Builder().put(url)
                .header("If-Match", String.valueOf(item.getRevision()))
                .body(new File(item.getLocalPath()), item.getContentType())
                .executeAsync(new AttachmentResponseCallback(item, url));
    }

    /**
     * A new attachment has no remote URL yet, so the POST goes to the status store's attachments
     * URL. docType, docId and solution are passed as URL-encoded query parameters, and docType is
     * read from the parent document in the store. The attachment name travels URL-encoded in the
     * Slug header.
     */
    private void insertAttachment(Attachment item, String docId, String solution) throws IOException, StoreException {
        Log.d(TAG, "Creating attachment [docId, attachmentName]: [" + item.getDocId() + ", " + item.getName() + "]");
        Document document = documentStore.getDocument(docId, solution);
        String nextUrl = statusStore.getNextAttachmentsUrl()
                + "?docType=" + URLEncoder.encode(document.getType(), "UTF-8")
                + "&docId=" + URLEncoder.encode(item.getDocId(), "UTF-8")
                + "&solution=" + URLEncoder.encode(item.getSolution(), "UTF-8");

        new HttpHelper2.Builder().post(nextUrl)
                .header("Slug", URLEncoder.encode(item.getName(), "UTF-8"))
                .body(new File(item.getLocalPath()), item.getContentType())
                .executeAsync(new AttachmentResponseCallback(item, nextUrl));
    }

    private String getAttachmentUrl(String remoteUrl) throws MalformedURLException {
        URL databaseUrl = new URL(statusStore.getNextDownloadUrl());
        URL result = new URL(databaseUrl, remoteUrl);
        return result.toExternalForm();
    }

    /**
     * Copies the attachment's identifiers and status when the request is made, so the reply is
     * matched back by docId, name and solution. The handlers re-read the attachment from the store
     * before changing it.
     */
    private final class AttachmentResponseCallback implements Callback {

        private final String docId;
        private final String attachmentName;
        private final SyncStatus syncStatus;
        private final String requestUrl;
        private final String solution;

        private AttachmentResponseCallback(Attachment item, String requestUrl) {
            this.docId =  item.getDocId();
            this.attachmentName = item.getName();
            this.syncStatus = item.getSyncStatus();
            this.requestUrl = requestUrl;
            this.solution = item.getSolution();
        }

        /**
         * Network failures are only logged, and the stored attachment is left unchanged.
         */
        @Override public void onFailure(Request request, IOException e) {
            Log.e(TAG, "Error when uploading attachment", e);
        }

        /**
         * On success, the body is read in full first and the headers then decide the outcome for
         * each status. On failure, a code that LocalSynchronizer does not treat as temporary marks
         * the attachment rejected. A 502 only posts a message to the web console, and other
         * temporary codes change nothing.
         */
        @Override public void onResponse(Response response) throws IOException {
            if (response.isSuccessful()) {
                byte[] bytes = response.body().bytes();

                // The headers carry the outcome, so it is handled even with an empty body.
                long docRev = getDocRevision(response);

                switch(syncStatus) {
                    case CREATED:
                        // CREATED needs both a non-zero ETag revision and a Location header. If
                        // either is missing, the attachment is left unchanged, but the body below
                        // is still parsed.
                        long revision = getRevision(response);
                        if (revision != 0) {
                            String location = getLocation(response);
                            if (location != null) {
                                handleCreate(revision, location, docRev);
                            }
                        }
                        break;
                    case UPDATED:
                        revision = getRevision(response);
                        if (revision != 0) {
                            handleUpdate(revision, docRev);
                        }
                        break;
                    case DELETED:
                        handleDelete(docRev);
                        break;
                    default:
                        Log.e(TAG, "Unexpected status when handling attachment response [docId, name, status]: ["
                                + docId + ", " + attachmentName + ", " + syncStatus + "]");
                        // Returning here skips body parsing for unexpected statuses.
                        return;
                }

                // Parse sync status response (if there is one)
                if (bytes != null && bytes.length != 0) {
                    // The body is read as a sync status document and applied with the request URL,
                    // just as for document uploads.
                    updateSyncStatusStore(new ByteArrayInputStream(bytes));
                } else {
                    Log.d(TAG, "Got no response body when uploading attachment to the server [docId, name, status]: ["
                            + docId + ", " + attachmentName + ", " + syncStatus + "]");
                }
            } else { // Unsuccessful response
                int responseCode = response.code();
                Log.w(TAG, "Unexpected response from HTTP response for attachment upload [code, phrase]: [" + responseCode + ", " + response.message() + "]");

                if (!LocalSynchronizer.isTemporaryError(responseCode)) {
                    handleRejected(response);
                } else if (responseCode == 502) {
                    String msg = "Invalid response from the Integration Adapter when "
                            + syncStatus.inPresentTense() + " attachment " + attachmentName + " for document " + docId + ". Please see server logs for more details";
                    JsConsoleMessenger.getInstance().sendMessage(msg);
                }
            }
        }

        /**
         * Parse and store errors are logged rather than thrown, so a bad status body does not
         * affect the attachment changes already saved by the handlers.
         */
        private void updateSyncStatusStore(InputStream content) {
            try {
                JSONObject result = IOUtils.streamToJson(content);
                new SyncStatusUpdater(requestUrl, result, statusStore).update();
            } catch (IOException | StoreException | JSONException e) {
                Log.e(TAG, "Exception while updating sync status [requestUrl]: [" + requestUrl + "]", e);
            }
        }

        /**
         * Removes the local attachment record and then advances the document revision; a docRev of
         * 0 leaves the document alone.
         */
        private void handleDelete(long docRev) {
            try {
                documentStore.deleteAttachment(docId, attachmentName, solution);
                updateDocumentRevision(docRev);
                Log.d(TAG, "Attachment was successfully deleted [docId, attachmentName]: [" + docId + ", " + attachmentName + "]");
            } catch (StoreException e) {
                Log.e(TAG, "Exception while deleting attachment [docId, attachmentName]: [" + docId + ", " + attachmentName + "]", e);
            }
        }

        /**
         * Marks the stored attachment SYNCED with the ETag revision, so the next update or delete
         * sends that revision in If-Match. It then advances the document revision and notifies the
         * listener, using the document type read from the stored attachment.
         */
        private void handleUpdate(long revision, long docRev) {
            try {
                Attachment attachment = documentStore.getAttachment(docId, attachmentName, solution);
                attachment.setRevision(revision);
                attachment.setSyncStatus(SyncStatus.SYNCED);
                documentStore.updateAttachment(attachment);
                updateDocumentRevision(docRev);

                // Notify that the Attachment has been synchronized
                if (listener != null) {
                    listener.onAttachmentSyncEvent(SyncEventType.AttachmentSynchronized, docId, attachmentName, attachment.getDocumentType(), solution);
                }

                Log.d(TAG, "Attachment was successfully updated [docId, attachmentName, revision]: [" + docId + ", " + attachmentName + ", " + revision + "]");
            } catch (StoreException e) {
                Log.e(TAG, "Exception while updating attachment [docId, attachmentName, revision]: [" + docId + ", " + attachmentName + ", " + revision + "]", e);
            }
        }

        /**
         * Works like handleUpdate, but also stores the Location header as the remote URL. Later
         * update and delete requests resolve that URL through getAttachmentUrl.
         */
        private void handleCreate(long revision, String location, long docRev) {
            try {
                Attachment attachment = documentStore.getAttachment(docId, attachmentName, solution);
                attachment.setRevision(revision);
                attachment.setRemoteUrl(location);
                attachment.setSyncStatus(SyncStatus.SYNCED);
                documentStore.updateAttachment(attachment);
                updateDocumentRevision(docRev);

                // Notify that the Attachment has been synchronized
                if (listener != null) {
                    listener.onAttachmentSyncEvent(SyncEventType.AttachmentSynchronized, docId, attachmentName, attachment.getDocumentType(), solution);
                }

                Log.d(TAG, "Attachment was successfully created [docId, attachmentName, revision]: [" + docId + ", " + attachmentName + ", " + revision + "]");
            } catch (StoreException e) {
                Log.e(TAG, "Exception while creating attachment [docId, attachmentName, revision]: [" + docId + ", " + attachmentName + ", " + revision + "]", e);
            }
        }

        /**
         * The rejected status comes from SyncStatus.fromErrorCode applied to the HTTP code. The
         * document revision is not touched on this path.
         */
        private void handleRejected(Response response) {
            try {
                Attachment attachment = documentStore.getAttachment(docId, attachmentName, solution);
                attachment.setSyncStatus(SyncStatus.fromErrorCode(response.code(), false));
                documentStore.updateAttachment(attachment);

                // Notify that the Attachment has been rejected
                if (listener != null) {
                    listener.onAttachmentSyncEvent(SyncEventType.AttachmentRejected, docId, attachmentName, attachment.getDocumentType(), solution);
                }
            } catch (StoreException e) {
                Log.e(TAG, "Exception while updating attachment with rejected status [docId, attachmentName]: [" + docId + ", " + attachmentName + "]", e);
            }
        }

        /**
         * An empty or missing ETag, or one that parses to 0, yields 0 after logging an error.
         * Callers treat 0 as no revision and skip their update.
         */
        private long getRevision(Response response) {
            String etag = response.header("ETag");

            if (!StringUtils.isEmpty(etag)) {
                long revision = LongUtils.tryParse(StringUtils.unquote(etag));

                // A revision of 0 means no valid revision was returned
                if (0 != revision) {
                    return revision;
                }
            }

            Log.e(TAG, "Did not get valid revision from platform for attachment [docId, attachmentName]: [" + docId + ", " + attachmentName + "]");
            return 0;
        }

        /**
         * An empty or missing Location is normalised to null, so handleCreate checks a single
         * value.
         */
        private String getLocation(Response response) {
            String location = response.header("Location");
            if (StringUtils.isEmpty(location)) {
                Log.e(TAG, "Did not get location header from platform for attachment [docId, attachmentName]: [" + docId + ", " + attachmentName + "]");
                location = null;
            }

            return location;
        }

        /**
         * A header that yields 0 is logged as a warning and returned as 0. This makes the later
         * updateDocumentRevision call leave the document unchanged.
         */
        private long getDocRevision(Response response) {
            String docRev = response.header("X-AIQ-DocRev");

            // The header value may be quoted
            long revision = LongUtils.tryParse(StringUtils.unquote(docRev));

            if (0 == revision) {
                Log.w(TAG, "Did not get valid document revision header from platform for attachment [docId, attachmentName]: [" + docId + ", " + attachmentName + "]");
                revision = 0;
            }
            return revision;
        }

        /**
         * Loads the parent document, sets the revision taken from X-AIQ-DocRev, and saves it.
         * JSONException is logged here, while StoreException propagates to the calling handler,
         * which logs it.
         */
        private void updateDocumentRevision(long docRev) throws StoreException {
            if (docRev == 0) {
                // No valid document revision; keep the current one
                return;
            }

            try {
                Document doc = documentStore.getDocument(this.docId, this.solution);
                doc.setRevision(docRev);
                documentStore.update(doc);
            } catch (JSONException e) {
                Log.e(TAG, "Exception while updating revision field in document [docId, revision]: [" + docId + ", " + docRev + "]", e);
            }
        }
    }
}
