/*
 * A server message that adds its JSON data to the fields held by ServerMessageMetaData.
 */
package com.melvovel.aiq.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServerMessage extends ServerMessageMetaData {

    public static final String FIELD_PAYLOAD = "payload";

    private JSONObject data;

    public JSONObject getData() {
        return data;
    }

    public ServerMessage(String id, long revision, String type, long creationTime, long activeFrom,
                            long expiryTime, boolean read, boolean critical, boolean relevant,
                            boolean notificationHasBeenSent, String launchable, JSONObject data, String solution) {
        super(id, revision, type, creationTime, activeFrom, expiryTime, read, critical, relevant,
                notificationHasBeenSent, launchable, solution);
        this.data = data;
    }

    public ServerMessage(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // The whole incoming object, metadata included, is kept as data, not only its payload
        // field.
        this.data = jsonObject;
    }

}
