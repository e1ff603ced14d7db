/*
 * Outcome of Direct.call: on success data holds the body bytes and message is null; otherwise data
 * is null, and status is -1 with null headers when no reply was received.
 */
package com.melvovel.aiq.protocol;

import java.util.Map;

public class DirectCallResponse {
  private final byte[] data;
  private final Map<String, String> headers;
  private final int status;
  private final String message;

  protected DirectCallResponse(byte[] data, Map<String, String> headers, int status, String message) {
    this.data = data;
    this.headers = headers;
    this.status = status;
    this.message = message;
  }

  public byte[] getData() {
    return data;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public int getStatus() {
    return status;
  }

  public String getMessage() {
    return message;
  }
}
