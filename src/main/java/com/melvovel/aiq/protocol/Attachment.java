package com.melvovel.aiq.protocol;

import com.melvovel.aiq.utils.StringUtils;
import com.fasterxml.jackson.databind.JsonNode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents an attachment in the AIQ datasync system.
 */
public final class Attachment extends LocalAttachment {

    private static final String FIELD_LINKS = "links";
    private static final String FIELD_SELF = "self";
    private static final String FIELD_REVISION = "revision";

    private long revision;
    private String remoteUrl;
    private DownloadStatus downloadStatus;
    private String documentType;
    private SyncStatus syncStatus;


    /**
     * Creates a new attachment based on the attachment JSON stored in a document.
     * @param docId the ID of the document where the attachment resides
     * @param name the attachment name
     * @param attachmentJSON an attachment JSON
      * @param solutionName The optional solution name
      */
    public Attachment(final String docId, final String name, final JSONObject attachmentJSON, String solutionName) {
        super(docId, name, attachmentJSON, solutionName);
        this.downloadStatus = DownloadStatus.NOT_STARTED;
        this.revision = attachmentJSON.optInt(FIELD_REVISION);
        final JSONObject links = attachmentJSON.optJSONObject(FIELD_LINKS);
        if (links != null) {
            this.remoteUrl = links.optString(FIELD_SELF);
        }
        this.syncStatus = SyncStatus.UNDEFINED;
    }

    /**
     * Creates a new attachment based on the attachment JSON processed with Jackson stored in a document.
     * @param docId the ID of the document where the attachment resides
     * @param docType the document type
     * @param name the attachment name
     * @param attachmentJSON an attachment JSON processed with Jackson
     * @param solution The optional solution name
     */
    public Attachment(final String docId, final String docType, final String name, final JsonNode attachmentJSON, String solution) {
        super(docId, name, attachmentJSON, solution);
        this.downloadStatus = DownloadStatus.NOT_STARTED;
        this.revision = attachmentJSON.path(FIELD_REVISION).asLong();
        this.documentType = docType;
        final JsonNode links = attachmentJSON.get(FIELD_LINKS);
        if (links != null) {
            this.remoteUrl = links.path(FIELD_SELF).textValue();
        }
        this.syncStatus = SyncStatus.UNDEFINED;
    }

    /**
     * Creates a new attachment from arguments.
     * @param name The attachment name
     * @param docId The id of the document where the attachment resides
     * @param revision The revision of the attachment
     * @param contentType The content type of the attachment
     * @param remoteUrl The remote URL for the attachment on the server
     * @param localPath The local path for the attachment on the device
     * @param syncStatus The synchronization status for the attachment
     * @param downloadStatus The download status of the attachment
     * @param solution The optional solution name
     */
    public Attachment(final String name, final String docId, final long revision, final String contentType, final String remoteUrl,
            final String localPath, final SyncStatus syncStatus, final DownloadStatus downloadStatus, String solution) {
        super(docId, name, contentType, localPath, solution);
        this.revision = revision;
        this.remoteUrl = remoteUrl;
        this.syncStatus = syncStatus;
        this.downloadStatus = downloadStatus;
    }

    /**
     * Creates a new attachment from arguments.
     * @param name the attachment name
     * @param docId The id of the document where the attachment resides
     * @param revision The revision of the attachment
     * @param contentType The content type of the attachment
     * @param remoteUrl The remote URL for the attachment on the server
     * @param localPath The local path for the attachment on the device
     * @param syncStatus The synchronization status for the attachment
     * @param downloadStatus The download status of the attachment
     * @param documentType the document type
     * @param solution The optional solution name
     */
    public Attachment(final String name, final String docId,
            final long revision, final String contentType,
            final String remoteUrl, final String localPath, final SyncStatus syncStatus,
            final DownloadStatus downloadStatus, final String documentType, String solution) {
        this(name, docId, revision, contentType, remoteUrl, localPath, syncStatus,
                downloadStatus, solution);
        this.documentType = documentType;
    }

    /**
    * Produces a JSON representation of the attachment.
    * @return the attachment in JSON format
    * @throws JSONException In conversion errors
    */
    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject result = super.toJson();
        result.put(FIELD_REVISION, String.valueOf(revision));
        if (!StringUtils.isEmpty(remoteUrl)) {
            final JSONObject links = new JSONObject();
            links.put(FIELD_SELF, remoteUrl);
            result.put(FIELD_LINKS, links);
        }
        return result;
    }

    public long getRevision() {
        return revision;
    }

    public void setRevision(final long revision) {
        this.revision = revision;
    }

    public String getRemoteUrl() {
        return this.remoteUrl;
    }

    public void setRemoteUrl(final String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public DownloadStatus getDownloadStatus() {
        return this.downloadStatus;
    }

    public void setDownloadStatus(final DownloadStatus downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public SyncStatus getSyncStatus() {
        return this.syncStatus;
    }

    public void setSyncStatus(final SyncStatus syncStatus) {
        this.syncStatus = syncStatus;
    }

    public String getDocumentType() {
        return this.documentType;
    }

    public void setDocumentType(final String documentType) {
        this.documentType = documentType;
    }

    /**
     * Compares this attachment to another attachment and returns true if the name, content type
     * and revision of the attachment match.
     * @param anotherAttachment an attachment to compare with
     * @return true if both attachments have the same name, content type and revision, false otherwise
     */
    public boolean isSameAs(final Attachment anotherAttachment) {
        return (this.getName().equals(anotherAttachment.getName()) && this.getContentType().equals(anotherAttachment.getContentType()) &&
            this.getRevision() == anotherAttachment.getRevision());
    }

}
