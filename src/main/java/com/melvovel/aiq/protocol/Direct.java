/*
 * Sends an HTTP request through the platform's direct URL for the signed-in account and wraps the
 * outcome in a DirectCallResponse. call takes the account from AiqAccountManager, keeps a static
 * cached account and direct URL until the account or session changes, appends the query
 * parameters, then dispatches on the method to HttpHelper2, with PUT and POST going through
 * sendPutOrPost. No account, no direct URL and JSON errors become failure responses with status
 * -1, while an IOException or an unsupported method is thrown to the caller.
 */
package com.melvovel.aiq.protocol;

import android.net.Uri;
import android.util.Log;

import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.utils.HttpHelper2;
import com.melvovel.aiq.utils.StringUtils;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Direct calls API.
 */
public class Direct {

  private static final String TAG = Direct.class.getSimpleName();

  /**
   * These static fields are shared by all calls: the account and direct URL are cached.
   */
  private static AiqAccount cachedAccount;
  /**
   * Left null when the account has no direct URL, so the next call asks the account again.
   */
  private static String cachedDirectUrl;

  private Direct() {}

  /**
   * Making a direct call to the platform.
   *
   * @param method
   *          the method of the http request
   * @param parameters
   *          the query parameters appended to the direct url. Can be null.
   * @param headers
   *          the headers of the message
   * @param body
   *          the body of the message
   * @return the response from the platform
   * @throws IOException
   *           when an IO exception happens
   */
  public static DirectCallResponse call(String method, Map<String, String> parameters, Map<String, String> headers, InputStream body) throws IOException {
    DirectCallResponse failure;
    AiqAccount account = AiqAccountManager.getInstance().getAccount();
    if (account == null) {
      failure = withFailure("Can't make a direct call without a user account");
    } else {
      boolean forceRefresh = false;
      // A different account or session replaces the cached account and forces the URL to be read
      // again, so a new login never keeps the previous account's direct URL.
      if (cachedAccount == null || !account.isSameAccountAndSession(cachedAccount)) {
        cachedAccount = account;
        forceRefresh = true;
      }
      if (cachedDirectUrl == null || forceRefresh) {
        cachedDirectUrl = cachedAccount.getDirectUrl();
        if (cachedDirectUrl == null) {
          return withFailure("Direct calls not supported by the backend");
        }
      }

      // Parameters are added as encoded query pairs after any query the direct URL already has; a
      // null map skips this.
      Uri.Builder uriBuilder = Uri.parse(cachedDirectUrl).buildUpon();
      if (parameters != null) {
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
          uriBuilder.appendQueryParameter(parameter.getKey(), parameter.getValue());
        }
      }
      final String directCallUri = uriBuilder.build().toString();

      Response response = null;
      try {
        // Matching uses the upper-cased method, so "get" or "Post" are accepted; method must not
        // be null.
        switch (method.toUpperCase()) {
        case "GET":
          response = new HttpHelper2.Builder().get(directCallUri).headers(headers).execute();
          break;
        case "PUT":
        case "POST":
          response = sendPutOrPost(method, headers, body, directCallUri);
          break;
        case "DELETE":
          response = new HttpHelper2.Builder().delete(directCallUri).headers(headers).execute();
          break;
        default:
          // Any other method, such as PATCH or HEAD, leaves call as an exception instead of a
          // failure response.
          throw new java.lang.UnsupportedOperationException("Request method "+method+" is not supported");
        }
      } catch (JSONException e) {
        return withFailure(e.getMessage());
      }
      if (response == null) {
        return withFailure("Unknown error during direct call");
      }
      // handleResponse returns this call's own outcome, so concurrent calls keep their responses.
      return handleResponse(response);
    }
    return failure;
  }

  private static Response sendPutOrPost(String method, Map<String, String> headers, InputStream body, String directCallUri) throws JSONException, IOException {
    Response response;
    // headers must not be null for PUT or POST, since it is read here; a missing or empty
    // Content-Type falls back to application/octet-stream for the body stream.
    String contentType = headers.get("Content-Type");
    if(contentType == null || StringUtils.isEmpty(contentType)){
      contentType = "application/octet-stream";
    }
    if(method.equalsIgnoreCase("PUT")){
      response = new HttpHelper2.Builder().put(directCallUri).body(body, contentType)
              .headers(headers).execute();
    }else{
      response = new HttpHelper2.Builder().post(directCallUri).body(body, contentType)
              .headers(headers).execute();
    }
    return response;
  }

  private static DirectCallResponse handleResponse(Response response) {
    DirectCallResponse result;
    Map<String, String> responseHeaders = new HashMap<>();
    // Only the first value of each header name is kept and entries with a null name are skipped;
    // with two Set-Cookie headers only the first survives.
    for (Map.Entry<String, List<String>> header : response.headers().toMultimap().entrySet()) {
      if (header.getKey() != null) {
        responseHeaders.put(header.getKey(), header.getValue().get(0));
      }
    }
    if (response.isSuccessful()) {
      try {
        // The whole body is read into memory; if reading fails the result keeps the status and
        // headers, with no data and the HTTP reason phrase as message.
        result = new DirectCallResponse(response.body().bytes(), responseHeaders, response.code(), null);
      } catch (IOException e) {
        result = new DirectCallResponse(null, responseHeaders, response.code(), response.message());
      }
    } else {
      result = new DirectCallResponse(null, responseHeaders, response.code(), response.message());
    }
    return result;
  }

  /**
   * Logs the message and returns a response with no data, no headers and status -1, a value no
   * HTTP reply has.
   */
  private static DirectCallResponse withFailure(String message) {
    Log.w(TAG, message);
    return new DirectCallResponse(null, null, -1, message);
  }

}
