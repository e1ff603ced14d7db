/*
 * Wraps a JSON object as a document whose _id, _type and _solution keys mirror the id, type and
 * solution fields. initializeSystemFields writes these keys back and subclasses extend it with
 * their own; it runs when content is created from a string or replaced, but not when an existing
 * JSON object is wrapped.
 */
package com.melvovel.aiq.protocol;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalDocument {

    public static final String FIELD_ID = "_id";
    public static final String FIELD_TYPE = "_type";
    public static final String FIELD_SOLUTION = "_solution";


    protected String id;
    protected String type;
    protected String solution;
    protected JSONObject jsonObject;

    public LocalDocument(String content, String type, String solution) throws JSONException {
        jsonObject = new JSONObject(content);
        // An _id already in the content is kept, otherwise a random UUID is used; type and
        // solution come from the arguments and overwrite any values in the content.
        this.id = jsonObject.optString(FIELD_ID, UUID.randomUUID().toString());
        this.type = type;
        this.solution = solution;
        initializeSystemFields();
    }

    public LocalDocument(JSONObject contentJson) throws JSONException {
        jsonObject = contentJson;
        // Requires _id and _type, as getString throws JSONException if either is absent; a missing
        // _solution becomes "default".
        id = jsonObject.getString(FIELD_ID);
        type = jsonObject.getString(FIELD_TYPE);
        solution = jsonObject.optString(FIELD_SOLUTION, "default");
    }

    public String getDocumentData() {
        return jsonObject.toString();
    }

    public JSONObject getDocumentContent() {
        return jsonObject;
    }

    public void setDocumentContent(JSONObject jsonObject) throws JSONException {
        setDocumentContentAndType(jsonObject, this.type);
    }

    public void setDocumentContentAndType(JSONObject jsonObject, String type) throws JSONException {
        // Id and solution are kept and stamped into the new object, so replacing content never
        // changes the document's identity.
        this.jsonObject = jsonObject;
        this.type = type;
        initializeSystemFields();
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getSolution() {
        return solution;
    }

    protected void initializeSystemFields() throws JSONException {
        jsonObject.put(FIELD_ID, id);
        jsonObject.put(FIELD_TYPE, type);
        jsonObject.put(FIELD_SOLUTION, solution);
    }

}
