/*
 * Describes a file attached to a document: the owning document id, attachment name, solution,
 * content type and local path. It can be read from an org.json object, a Jackson node or plain
 * values. toJson writes only content type and local path, and equality uses document id, name and
 * solution only.
 */
package com.melvovel.aiq.protocol;

import com.fasterxml.jackson.databind.JsonNode;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalAttachment {

    protected static final String FIELD_CONTENT_TYPE = "content_type";
    protected static final String FIELD_LOCAL_PATH = "local_path";
    protected String name;
    protected String docId;
    protected String contentType;
    protected String localPath;
    protected String solution;

    public LocalAttachment(String docId, String name, JSONObject attachmentDoc, String solution) {
        this.docId = docId;
        this.name = name;
        this.solution = solution;
        // optString yields an empty string for a missing key.
        this.contentType = attachmentDoc.optString(FIELD_CONTENT_TYPE);
        this.localPath = attachmentDoc.optString(FIELD_LOCAL_PATH);
    }

    public LocalAttachment(String docId, String name, JsonNode attachmentDoc, String solution) {
        this.docId = docId;
        this.name = name;
        this.solution = solution;
        // path never returns null, and textValue gives null for a missing or non-text field, so
        // absent values become null here rather than the empty string the org.json constructor
        // gives.
        this.contentType = attachmentDoc.path(FIELD_CONTENT_TYPE).textValue();
        this.localPath = attachmentDoc.path(FIELD_LOCAL_PATH).textValue();
    }

    public LocalAttachment(String docId, String name, String contentType, String localPath, String solution) {
        this.docId = docId;
        this.name = name;
        this.contentType = contentType;
        this.localPath = localPath;
        this.solution = solution;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getDocId() {
        return docId;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getSolution() {
        return solution;
    }

    public JSONObject toJson() throws JSONException {

        JSONObject json = new JSONObject();
        // org.json drops a key whose value is null, so a null type or path is left out of the
        // output.
        json.put(FIELD_CONTENT_TYPE, contentType);
        json.put(FIELD_LOCAL_PATH, localPath);
        return json;
    }

    @Override
    public boolean equals(Object o) {
        // Content type and local path are ignored, so two attachments with the same document, name
        // and solution are equal even with different paths.
        if (this == o) return true;
        if (!(o instanceof LocalAttachment)) return false;

        LocalAttachment that = (LocalAttachment) o;

        if (!docId.equals(that.docId)) return false;
        if (!name.equals(that.name)) return false;
        if (!solution.equals(that.solution)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals, so equal objects get equal hashes.
        int result = name.hashCode();
        result = 31 * result + docId.hashCode();
        result = 31 * result + solution.hashCode();
        return result;
    }
}
