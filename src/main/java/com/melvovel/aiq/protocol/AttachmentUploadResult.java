package com.melvovel.aiq.protocol;

/**
 * This class represents the result of attachment upload, used for batch result handling.
 */
public final class AttachmentUploadResult {

    private final String docId;
    private final String attachmentName;
    private final String newRevision;
    private final String remoteUrl;
    private final SyncStatus originalSyncStatus;
    private static final String TAG = AttachmentUploadResult.class.getSimpleName();

    /**
     * Creates new Attachment Upload Result.
     *
     * @param docId The document id
     * @param attachmentName The attachment name
     * @param newRevision The new attachment revision
     * @param remoteUrl The remote URL of the attachment on the server site
     * @param originalSyncStatus The sync status of the attachment on the device at the time of upload.
     */
    public AttachmentUploadResult(String docId, String attachmentName, String newRevision, String remoteUrl, SyncStatus originalSyncStatus) {
        this.docId = docId;
        this.attachmentName = attachmentName;
        this.newRevision = newRevision;
        this.remoteUrl = remoteUrl;
        this.originalSyncStatus = originalSyncStatus;
    }

    public String getDocId() {
        return docId;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public String getNewRevision() {
        return newRevision;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public SyncStatus getOriginalSyncStatus() {
        return originalSyncStatus;
    }

    @Override
    public boolean equals(final Object o) {
        final boolean result;
        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {
            final AttachmentUploadResult that = (AttachmentUploadResult) o;
            if (!attachmentName.equals(that.attachmentName)) {
                result = false;
            } else if (!docId.equals(that.docId)) {
                result = false;
            } else if (!newRevision.equals(that.newRevision)) {
                result = false;
            } else if (originalSyncStatus != that.originalSyncStatus) {
                result = false;
            } else if (!remoteUrl.equals(that.remoteUrl)) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = docId.hashCode();
        result = 31 * result + attachmentName.hashCode();
        result = 31 * result + newRevision.hashCode();
        result = 31 * result + remoteUrl.hashCode();
        result = 31 * result + originalSyncStatus.hashCode();
        return result;
    }
}
