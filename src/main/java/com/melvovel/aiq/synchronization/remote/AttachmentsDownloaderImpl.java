/*
 * Downloads a single attachment asynchronously into local storage and records the outcome on the
 * attachment and in the document store. downloadAttachment checks for cancellation and announces
 * AttachmentFound. It then picks a handler that supplies the destination file and a post-download
 * step, resolves the download URL and starts the request. The request's callback sorts the result
 * into FINISHED, SHOULD_RETRY or FAILED. onAttachmentDownloadFinished then acts on that status.
 * For a finished download it runs the handler's post-download step and saves the attachment,
 * unless the document no longer exists. Listener notifications are skipped whenever no listener
 * was given.
 */
package com.melvovel.aiq.synchronization.remote;

import android.content.Context;
import android.util.Log;

import com.melvovel.aiq.protocol.Attachment;
import com.melvovel.aiq.protocol.Document;
import com.melvovel.aiq.protocol.DownloadStatus;
import com.melvovel.aiq.store.DocumentStore;
import com.melvovel.aiq.store.StoreException;
import com.melvovel.aiq.store.SyncStatusStore;
import com.melvovel.aiq.synchronization.AiqSyncAdapter;
import com.melvovel.aiq.synchronization.SyncCancelledException;
import com.melvovel.aiq.synchronization.notifications.SyncEventListener;
import com.melvovel.aiq.synchronization.notifications.SyncEventType;
import com.melvovel.aiq.utils.HttpHelper2;
import com.melvovel.aiq.utils.IOUtils;
import com.melvovel.aiq.utils.LaunchableUtils;
import com.melvovel.aiq.utils.WebUtils;
import com.melvovel.aiq.utils.ZipFileExtractor;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;

public final class AttachmentsDownloaderImpl implements AttachmentsDownloader {

    private static final String TAG = AttachmentsDownloaderImpl.class.getSimpleName();

    private final DocumentStore documentStore;
    private final SyncStatusStore statusStore;
    /**
     * May be null; every notification in this class is guarded by a null check.
     */
    private final SyncEventListener eventListener;
    private final Context context;

    public AttachmentsDownloaderImpl(DocumentStore documentStore, SyncStatusStore statusStore, SyncEventListener eventListener, Context context) {
        this.documentStore = documentStore;
        this.statusStore = statusStore;
        this.eventListener = eventListener;
        this.context = context;
        Log.d(TAG, "AttachmentsDownloaderImpl created with eventListener " + eventListener);
    }

    @Override
    public void downloadAttachment(final Attachment attachment) {

        // Cancellation is checked before and after the AttachmentFound event, so a sync cancelled
        // while the listener runs stops before any request is made. The exception propagates to
        // the caller.
        if (AiqSyncAdapter.isCancelled()) {
            throw new SyncCancelledException();
        }

        final String docId = attachment.getDocId();
        final String attachmentName = attachment.getName();

        final String documentType = attachment.getDocumentType();
        final String solution = attachment.getSolution();
        
        if (eventListener != null) {
            eventListener.onAttachmentSyncEvent(SyncEventType.AttachmentFound, docId, attachmentName, documentType, solution);
        }
        if (AiqSyncAdapter.isCancelled()) {
            throw new SyncCancelledException();
        }

        Log.d(TAG, "Downloading attachment [docId, attachmentName]: [" + docId + ", " + attachmentName + "]");

        final AttachmentHandlerBase attachmentHandler;
        // All three tests must hold for the web application path. For example, the webapp content
        // type with name "icon" still goes to DefaultAttachmentHandler, which writes the body
        // straight to its file.
        if ("application/vnd.appear.webapp".equals(attachment.getContentType())
                && "content".equals(attachment.getName())
                && "_launchable".equals(attachment.getDocumentType())) {
            attachmentHandler = new WebApplicationHandler(attachment, documentType, solution);
        } else {
            attachmentHandler = new DefaultAttachmentHandler(attachment, documentType, solution);
        }

        try {
            // getDestination also creates missing parent directories. Its StoreException is caught
            // below and turned into SHOULD_RETRY.
            final File destination = attachmentHandler.getDestination();

            final String contentType = attachment.getContentType();
            new HttpHelper2.Builder()
                    .get(attachmentHandler.getDownloadUrl(attachment.getRemoteUrl()))
                    .onProgress(new HttpHelper2.ProgressListener() {
                        @Override
                        public void update(long bytesRead, long contentLength, boolean done) {
                            if (eventListener != null) {
                                // A fraction of 1: for example, 512 of 2048 bytes read gives 0.25.
                                double fraction = (double) bytesRead / contentLength;
                                eventListener.onDownloadProgress(fraction, docId, documentType, contentType, solution);
                            }
                        }
                    })
                    .executeAsync(new Callback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            // A network failure is temporary: the download is tried again later.
                            Log.w(TAG, "Temporary error while downloading attachment [docId, attachmentName]: [" + docId + ", " + attachmentName + "]", e);
                            attachment.setDownloadStatus(DownloadStatus.SHOULD_RETRY);
                            // Every outcome of the request goes through
                            // onAttachmentDownloadFinished, so the status set here is written to
                            // the store.
                            onAttachmentDownloadFinished(attachmentHandler, destination, attachment, docId, solution, documentType);
                        }

                        @Override
                        public void onResponse(Response response) throws IOException {
                            if (!response.isSuccessful()) {
                                int code = response.code();
                                // 401 is tested before the general 4xx branch; swapping the order
                                // would mark an expired authorization as a permanent failure.
                                if (code == 401) {
                                    Log.i(TAG, "Unauthorized while downloading attachment [docId, attachmentName]: [" + docId + ", " + attachmentName + "]");
                                    attachment.setDownloadStatus(DownloadStatus.SHOULD_RETRY);
                                } else if (code / 100 == 4) {
                                    // Integer division sends 400–499 here, except 401; for
                                    // example, 404 / 100 == 4. These become FAILED and later raise
                                    // AttachmentFailed.
                                    Log.e(TAG, "Permanent error while downloading attachment [docId, attachmentName]: [" + docId + ", " + attachmentName + "]");
                                    attachment.setDownloadStatus(DownloadStatus.FAILED);
                                } else if (code == 503) {
                                    Log.w(TAG, "Service unavailable error while downloading attachment [docId, attachmentName]: [" + docId + ", " + attachmentName + "]");
                                    attachment.setDownloadStatus(DownloadStatus.SHOULD_RETRY);
                                } else {
                                    // Any other unsuccessful code, such as 500 or an unfollowed
                                    // 3xx, is retried.
                                    Log.w(TAG, "Temporary error while downloading attachment [docId, attachmentName]: [" + docId + ", " + attachmentName + "]");
                                    attachment.setDownloadStatus(DownloadStatus.SHOULD_RETRY);
                                }
                            } else {
                                // A cancel seen here writes nothing to disk and keeps the
                                // download for a later sync. Nothing is thrown on the client's
                                // thread.
                                if (AiqSyncAdapter.isCancelled()) {
                                    attachment.setDownloadStatus(DownloadStatus.SHOULD_RETRY);
                                    onAttachmentDownloadFinished(attachmentHandler, destination, attachment, docId, solution, documentType);
                                    return;
                                }
                                // The revision is taken from the response before the body is read.
                                // It is stored on the attachment only if the copy completes.
                                long revision = WebUtils.getRevision(response);
                                try {
                                    // The revision and FINISHED are set only after the copy
                                    // returns, so a copy that throws never marks the file as
                                    // finished. A missing parent directory surfaces here as an
                                    // IOException and leads to SHOULD_RETRY.
                                    IOUtils.copy(response.body().byteStream(), new FileOutputStream(destination));
                                    Log.d(TAG, "Finished downloading attachment [docId, attachmentName, revision]: [" + docId + ", " + attachmentName + "," + revision + "]");
                                    attachment.setRevision(revision);
                                    attachment.setDownloadStatus(DownloadStatus.FINISHED);
                                } catch (IOException e) {
                                    // A connection lost while the body arrives is temporary too.
                                    Log.w(TAG, "Temporary error while downloading attachment [docId, attachmentName]: [" + docId + ", " + attachmentName + "]", e);
                                    attachment.setDownloadStatus(DownloadStatus.SHOULD_RETRY);
                                }
                            }
                            onAttachmentDownloadFinished(attachmentHandler, destination, attachment, docId, solution, documentType);
                        }
                    });
            // This runs right after the request is queued. A cancel seen here throws to the caller
            // while the callback may still run and record its own status.
            if (AiqSyncAdapter.isCancelled()) {
                throw new SyncCancelledException();
            }
        } catch (StoreException | IOException e) {
            Log.w(TAG, "Temporary error while downloading attachment [docId, attachmentName]: [" + docId + ", " + attachmentName + "]", e);
            attachment.setDownloadStatus(DownloadStatus.SHOULD_RETRY);
            // There is no destination here; the SHOULD_RETRY branch this leads to never reads it.
            onAttachmentDownloadFinished(attachmentHandler, null, attachment, docId, solution, documentType);
        }
    }

    /**
     * Runs either on the request's callback thread or on the caller's thread from the catch above.
     * If it catches an exception, it sets SHOULD_RETRY on the attachment object only, with no
     * further store call.
     */
    private void onAttachmentDownloadFinished(
            AttachmentHandlerBase attachmentHandler,
            File destination,
            Attachment attachment,
            String docId,
            String solution,
            String documentType) {
        try {
            switch (attachment.getDownloadStatus()) {
                case FINISHED:
                    // The document is looked up again because it may have been deleted while the
                    // download was in flight.
                    Document document = documentStore.getDocument(attachment.getDocId(), solution);
                    if (null == document) {
                        Log.i(TAG, "Downloaded attachment for document that doesn't exist anymore [docId, attachmentName]: ["
                                + docId + ", " + attachment.getName() + "]");
                        // For a missing document the attachment record is not updated and no
                        // AttachmentAvailable event is sent; only the file at the plain attachment
                        // path is removed.
                        File file = new File(documentStore.getAttachmentFilePath(docId, attachment.getName(), attachment.getContentType(), solution));
                        if (file.exists()) {
                            Log.i(TAG, "Deleting attachment [path]: [" + file.toString() + "]");
                            IOUtils.deleteRecursive(file);
                        }
                        break;
                    }
                    // postDownload runs before updateAttachment, so a web application is stored as
                    // finished only after extraction succeeds. If extraction throws, the catch
                    // below applies.
                    attachmentHandler.postDownload(destination);
                    documentStore.updateAttachment(attachment);
                    if (eventListener != null) {
                        eventListener.onAttachmentSyncEvent(SyncEventType.AttachmentAvailable, docId, attachment.getName(), documentType, solution);
                    }
                    break;
                case SHOULD_RETRY:
                    // The status is saved so a later sync can try again; no event is sent.
                    documentStore.updateAttachment(attachment);
                    break;
                case FAILED:
                    documentStore.updateAttachment(attachment);
                    if (eventListener != null) {
                        eventListener.onAttachmentSyncEvent(SyncEventType.AttachmentFailed, docId, attachment.getName(), documentType, solution);
                    }
                    break;
            }
        } catch (IOException | StoreException | SyncCancelledException e) {
            Log.w(TAG, "Temporary error while downloading attachment [docId, attachmentName]: [" + docId + ", " + attachment.getName() + "]", e);
            attachment.setDownloadStatus(DownloadStatus.SHOULD_RETRY);
        }
    }

    /**
     * An inner class, so each handler can use the outer documentStore, statusStore, context and
     * eventListener. getDestination is called before the request, and postDownload only after a
     * FINISHED download whose document still exists.
     */
    @SuppressWarnings("unused")
    private abstract class AttachmentHandlerBase {
        protected final String solution;
        protected final Attachment attachment;
        protected final String documentType;

        public AttachmentHandlerBase(Attachment attachment, String documentType, String solution) {
            super();
            this.attachment = attachment;
            this.documentType = documentType;
            this.solution = solution;
        }

        public abstract File getDestination() throws StoreException;

        public abstract void postDownload(File destination) throws StoreException, IOException;

        private String getDownloadUrl(String remoteUrl) throws MalformedURLException {
            URI baseUrl = URI.create(statusStore.getNextDownloadUrl());
            return baseUrl.resolve(remoteUrl).toString();
        }

        protected void createParentIfNeeded(File destFile) {
            File parentDir = destFile.getParentFile();
            // A failed mkdirs is only logged.
            if (parentDir != null && !parentDir.exists()) {
                Log.v(TAG, "The parent directory does not exist and will be created. [path]: [" + parentDir.getPath() + "]");
                if (!parentDir.mkdirs())
                    Log.w(TAG, "Failed to create parent directory [path]: [" + parentDir.getPath() + "]");
            }
        }
    }

    /**
     * Downloads the application as a zip next to the document's attachment directory, then unpacks
     * it into that directory.
     */
    private final class WebApplicationHandler extends AttachmentHandlerBase {

        public WebApplicationHandler(Attachment attachment, String documentType, String solution) {
            super(attachment, documentType, solution);
        }

        @Override
        public File getDestination() throws StoreException {
            String attachmentsPath = documentStore.getAttachmentsPathForDocument(attachment.getDocId(), solution);

            File destFile = new File(attachmentsPath);
            createParentIfNeeded(destFile);
            // The attachments path is expected to end in a separator. The last character is
            // dropped and ".zip" appended; for example, ".../docs/abc/" becomes
            // ".../docs/abc.zip". The parent directory created above is also the zip's parent.
            return new File(attachmentsPath.substring(0, attachmentsPath.length() - 1) + ".zip");
        }

        @Override
        public void postDownload(File zipFileDestination) throws StoreException, IOException {
            // Checked before anything is deleted. The exception is caught in
            // onAttachmentDownloadFinished.
            if (AiqSyncAdapter.isCancelled()) {
                throw new SyncCancelledException();
            }

            Log.d(TAG, "Extracting web application [id]: [" + attachment.getDocId() + "]");
            File attachmentsPath = new File(documentStore.getAttachmentsPathForDocument(attachment.getDocId(), solution));
            if (attachmentsPath.exists()) {
                Log.d(TAG, "Attachment path already exists, so deleting the contents. [docPath]: [" + attachmentsPath + "]");

                File[] filesInAttachmentPath = attachmentsPath.listFiles();
                // Clears the old application but keeps any entry named "icon".
                for (File file : filesInAttachmentPath) {
                    if (!file.getName().equals("icon")) {
                        IOUtils.deleteRecursive(file);
                    }
                }
            }

            ZipFileExtractor zipExtractor = new ZipFileExtractor(zipFileDestination);
            zipExtractor.extractTo(attachmentsPath);

            // The zip is only a transfer file; after extraction the directory holds the
            // application.
            zipFileDestination.delete();

            final File script = new File(attachmentsPath, "aiq");

            // The "aiq" scripts are copied only outside mock mode, while the cordova scripts are
            // copied every time.
            if (!LaunchableUtils.isInMockMode(context, attachment.getDocId(), attachment.getSolution())) {
                LaunchableUtils.copyScripts("aiq", script, context);
            }

            LaunchableUtils.copyScripts("cordova", attachmentsPath, context);

            if (eventListener != null) {
                // Reports a fraction of 1.0 after extraction, because byte progress covered only
                // the zip download.
                eventListener.onDownloadProgress(1d, attachment.getDocId(), documentType, attachment.getContentType(), solution);
            }
        }
    }

    /**
     * Writes the body directly to the attachment's own file path, with no work after the download.
     */
    private class DefaultAttachmentHandler extends AttachmentHandlerBase {
        public DefaultAttachmentHandler(Attachment attachment, String documentType, String solution) {
            super(attachment, documentType, solution);
        }

        @Override
        public File getDestination() throws StoreException {
            File destFile = new File(documentStore.getAttachmentFilePath(attachment.getDocId(),
                    attachment.getName(), attachment.getContentType(), solution));
            createParentIfNeeded(destFile);
            return destFile;
        }

        @Override
        public void postDownload(File destination) {
            //no post download action required
        }
    }

}
