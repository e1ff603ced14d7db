package com.melvovel.aiq.protocol;

import com.melvovel.aiq.messaging.MessageState;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates the data and metadata for a {@code ClientMessage}.
 */
public class ClientMessage {

  public static final String FIELD_ID = "_id";
  public static final String FIELD_DESTINATION = "destination";
  public static final String FIELD_CREATED = "created";
  public static final String FIELD_STATE = "state";
  public static final String FIELD_STATUS_BODY = "body";
  public static final String FIELD_PAYLOAD = "payload";
  public static final String FIELD_IS_URGENT = "urgent";
  public static final String FIELD_LAUNCHABLE = "launchable";
  public static final String FIELD_EXPECT_RESPONSE = "expectResponse";
  public static final String FIELD_SOLUTION = "_solution";

  private String id;
  private String destination;
  private long creationTime;
  private long expiryTime;
  private JSONObject payload;
  private MessageState state;
  /**
   * This default only survives in the JSON constructor; the full constructor overwrites it with
   * whatever is passed, including null.
   */
  private String statusBody = "";
  private boolean isUrgent;
  private String launchable;
  private boolean expectResponse;
  private String solution;

  /**
   * Creating the client message with all its fields.
   *
   * @param id           the message identifier
   * @param destination  the message destination
   * @param creationTime the message creation time
   * @param expiryTime   the message expiration time
   * @param payload      the message payload
   * @param state        the message state
   * @param statusBody   the body of the message status
   * @param isUrgent     the urgency of the message
   * @param launchable   the launchable
   * @param expectResponse whether to expect a response
   * @param solution     the solution name
   */
  public ClientMessage(String id, String destination, long creationTime, long expiryTime,
      JSONObject payload, MessageState state, String statusBody, boolean isUrgent, String launchable,
      boolean expectResponse, String solution) {
    this.id = id;
    this.destination = destination;
    this.creationTime = creationTime;
    this.expiryTime = expiryTime;
    this.payload = payload;
    this.state = state;
    this.statusBody = statusBody;
    this.isUrgent = isUrgent;
    this.launchable = launchable;
    this.expectResponse = expectResponse;
    this.solution = solution;
  }

  /**
   * Creating the client message from a JSON object.
   *
   * @param json the JSON object.
   * @throws IllegalArgumentException if destination, payload or solution is not set
   */
  public ClientMessage(JSONObject json) throws IllegalArgumentException {
    // These checks use has(), so a key that is present but set to JSON null passes. A payload that
    // is not an object then leaves payload null after optJSONObject.
    if (!json.has(FIELD_DESTINATION)) {
      throw new IllegalArgumentException("Destination not specified");
    }
    if (!json.has(FIELD_PAYLOAD)) {
      throw new IllegalArgumentException("Payload not specified");
    }
    if (!json.has(FIELD_SOLUTION)) {
      throw new IllegalArgumentException("Solution not specified");
    }
    // The id, creation time and QUEUED state are always generated locally, and any _id in the JSON
    // is ignored. expiryTime stays 0 until setExpiryTime is called.
    this.id = UUID.randomUUID().toString();
    this.creationTime = System.currentTimeMillis();
    this.state = MessageState.QUEUED;

    this.destination = json.optString(FIELD_DESTINATION);
    this.payload = json.optJSONObject(FIELD_PAYLOAD);
    // When the fields are absent, urgent defaults to false and expectResponse defaults to true.
    this.isUrgent = json.optBoolean(FIELD_IS_URGENT, false);
    this.launchable = json.optString(FIELD_LAUNCHABLE);
    this.expectResponse = json.optBoolean(FIELD_EXPECT_RESPONSE, true);
    this.solution = json.optString(FIELD_SOLUTION);
  }

  public String getId() {
    return id;
  }

  public String getDestination() {
    return destination;
  }

  public long getCreationTime() {
    return creationTime;
  }

  public long getExpiryTime() {
    return expiryTime;
  }

  public void setExpiryTime(long expiryTime) {
    this.expiryTime = expiryTime;
  }

  public JSONObject getPayload() {
    return payload;
  }

  public MessageState getState() {
    return state;
  }

  public void setState(MessageState state) {
    this.state = state;
  }

  public String getStatusBody() {
    return statusBody;
  }

  public void setStatusBody(String statusBody) {
    this.statusBody = statusBody;
  }

  public boolean isUrgent() {
    return isUrgent;
  }

  public String getLaunchable() {
    return launchable;
  }

  public void setLaunchable(String launchable) {
    this.launchable = launchable;
  }

  public boolean expectResponse() {
    return expectResponse;
  }

  public String getSolution() {
    return solution;
  }

  public void setSolution(String solution) {
    this.solution = solution;
  }

  /**
   * Constructs a JSONObject for the status of the message. The returned JSONObject has the
   * following fields:
   * <ul>
   * <li>_id</li>
   * <li>destination</li>
   * <li>created</li>
   * <li>state</li>
   * <li>body (only for delivered or failed messages)</li>
   * </ul>
   *
   * @return status of the current object.
   * @throws JSONException if an error occur.
   */
  public JSONObject getStatus() throws JSONException {
    JSONObject status = new JSONObject();
    status.put(FIELD_ID, id);
    status.put(FIELD_DESTINATION, destination);
    status.put(FIELD_CREATED, creationTime);
    status.put(FIELD_STATE, state.getName());
    // The body is only included for DELIVERED or FAILED messages; other states omit the field
    // entirely.
    if (state == MessageState.DELIVERED || state == MessageState.FAILED) {
      status.put(FIELD_STATUS_BODY, statusBody);
    }
    return status;
  }

  /**
   * Resets the payload of the message.
   */
  public void resetPayload() {
    // The payload is reset to an empty object rather than null, so getPayload stays non-null after
    // a reset.
    payload = new JSONObject();
  }

  /**
   * Equality uses only id, destination and solution. A message stays equal to itself across
   * changes of state, payload, status body and expiry.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ClientMessage)) {
      return false;
    }
    ClientMessage message = (ClientMessage) o;
    if (!destination.equals(message.destination)) {
      return false;
    }
    if (!id.equals(message.id)) {
      return false;
    }
    if (!solution.equals(message.solution)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // This uses the same three fields as equals, which keeps hashing consistent with equality.
    int result = id.hashCode();
    result = 31 * result + destination.hashCode();
    result = 31 * result + solution.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "ClientMessage{" +
        "id='" + id + '\'' +
        ", destination='" + destination + '\'' +
        ", creationTime=" + creationTime +
        ", expiryTime=" + expiryTime +
        ", payload=" + payload +
        ", state=" + state +
        ", statusBody='" + statusBody + '\'' +
        ", isUrgent=" + isUrgent +
        ", launchable='" + launchable + '\'' +
        ", expectResponse=" + expectResponse +
        ", solution='" + solution + '\'' +
        '}';
  }
}
