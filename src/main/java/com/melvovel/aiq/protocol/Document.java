/*
 * Represents a synced document as a JSON object with typed copies of its system fields: revision,
 * launchable, deleted flag, attachments and a local sync status. Each setter writes the JSON key
 * and the matching field together, so getDocumentData and the getters agree. Attachments are
 * parsed from _attachments when the document is built and are written back only by setAttachments.
 * The sync status lives in memory and is stamped into _status, with a _reason kept only while the
 * status is REJECTED.
 */
package com.melvovel.aiq.protocol;

import com.melvovel.aiq.utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class Document extends LocalDocument {

    public static final String FIELD_LAUNCHABLE = "_launchable";
    public static final String FIELD_REVISION = "_rev";
    public static final String FIELD_DELETED = "_deleted";
    public static final String FIELD_STATUS = "_status";
    public static final String CONTENT_TYPE_WEBAPP = "application/vnd.appear.webapp";
    public static final String CONTENT_TYPE_PDF = "application/pdf";
    public static final String FIELD_ATTACHMENTS = "_attachments";
    public static final String FIELD_REASON = "_reason";
    public static final String FIELD_CONTENT = "_content";
    public static final String GLOBAL_SOLUTION_ID = "_global";

    private long revision;
    private String launchable;
    private boolean deleted;
    private List<Attachment> attachments;


    /**
     * No constructor reads this from JSON, so a document loaded with a stored _status still
     * reports UNDEFINED until setSyncStatus is called.
     */
    private SyncStatus syncStatus = SyncStatus.UNDEFINED;

    public Document(String content, String type, String solution) throws JSONException {
        // The superclass constructor calls the overridden initializeSystemFields before this body
        // runs, so _rev is first stamped as 0 and no _launchable is written.
        super(content, type, solution);
        revision = 0;
        attachments = parseAttachments();
    }

    public Document(String type, String solution) throws JSONException {
        this("{}", type, solution);
    }

    public Document(JSONObject contentJson) throws JSONException {
        super(contentJson);
        // Missing keys give false, 0 and an empty launchable string; unlike the other constructor,
        // no system fields are rewritten into the JSON.
        deleted = contentJson.optBoolean(Document.FIELD_DELETED);
        revision = contentJson.optLong(Document.FIELD_REVISION);
        launchable = contentJson.optString(Document.FIELD_LAUNCHABLE);
        attachments = parseAttachments();
    }


    public long getRevision() {
        return revision;
    }

    public void setRevision(long revision) throws JSONException {
        jsonObject.put(FIELD_REVISION, revision);
        this.revision = revision;
    }

    public String getLaunchable() {
        return launchable;
    }

    public void setLaunchable(String launchable) throws JSONException {
        jsonObject.put(FIELD_LAUNCHABLE, launchable);
        this.launchable = launchable;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) throws JSONException {
        jsonObject.put(Document.FIELD_DELETED, deleted);
        this.deleted = deleted;
    }

    public SyncStatus getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(SyncStatus syncStatus) {
        this.syncStatus = syncStatus;
        try {
            jsonObject.put(FIELD_STATUS, syncStatus.toString());
            // Moving to any status other than REJECTED drops the _reason left by
            // setRejectedStatus; JSON errors are ignored, so the in-memory status changes
            // regardless.
            if (this.syncStatus != SyncStatus.REJECTED) {
                jsonObject.remove(FIELD_REASON);
            }
        } catch (JSONException e) {
        }
    }

    public void setRejectedStatus(String description) {
        // The status is set first and the reason added afterwards, since setSyncStatus only ever
        // removes _reason and never writes it.
        setSyncStatus(SyncStatus.REJECTED);
        try {
            jsonObject.put(FIELD_REASON, description);
        } catch (JSONException e) {
        }
    }

    public boolean hasAttachments() {
        return attachments.size() > 0;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    /**
     * Linear search returning the first attachment whose name matches exactly, or null when none
     * does; an empty name throws IllegalArgumentException.
     */
    public Attachment getAttachmentByName(String attachmentName) {

        if (StringUtils.isEmpty(attachmentName)) {
            throw new IllegalArgumentException("attachmentName");
        }

        if (attachments == null || attachments.isEmpty()) {
            return null;
        }

        for (Attachment a : attachments) {
            if (attachmentName.equals(a.getName())) {
                return a;
            }
        }
        return null;
    }

    public void setAttachments(List<Attachment> attachments) throws JSONException {
        this.attachments = attachments;
        // Rebuilds _attachments keyed by name; if two attachments share a name, the JSON keeps
        // only the later one while the list keeps both.
        updateAttachments();
    }

    @Override
    public String getDocumentData() {
        // Adds _status only when absent, so a status already in the JSON is not overwritten here.
        if (!jsonObject.has(FIELD_STATUS)) {
            try {
                jsonObject.put(FIELD_STATUS, syncStatus.toString());
            } catch (JSONException e) {

            }
        }
        return jsonObject.toString();
    }

    @Override
    protected void initializeSystemFields() throws JSONException {
        super.initializeSystemFields();
        // Also runs after setDocumentContent, restamping _rev and a non-empty _launchable onto the
        // new content; _deleted and _attachments are not rewritten.
        jsonObject.put(Document.FIELD_REVISION, revision);
        if (launchable != null && !launchable.equals("")) {
            jsonObject.put(Document.FIELD_LAUNCHABLE, launchable);
        }
    }

    private void updateAttachments() throws JSONException {
        JSONObject attachmentsList = new JSONObject();
        for (Attachment a : attachments) {
            attachmentsList.put(a.getName(), a.toJson());
        }
        jsonObject.put(FIELD_ATTACHMENTS, attachmentsList);
    }

    private List<Attachment> parseAttachments() throws JSONException {
        // Each key of _attachments is an attachment name mapped to its object, and getJSONObject
        // throws if an entry is not an object. A missing _attachments gives an empty list.
        JSONObject attachmentsList = jsonObject.optJSONObject(FIELD_ATTACHMENTS);
        List<Attachment> attachments = new ArrayList<Attachment>();
        if (attachmentsList != null) {
            Iterator<String> iterator = attachmentsList.keys();
            while (iterator.hasNext()) {
                String name = iterator.next();
                attachments.add(new Attachment(this.id, name, attachmentsList.getJSONObject(name), this.getSolution()));
            }
        }

        return attachments;
    }
}
