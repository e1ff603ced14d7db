/*
 * Logs a user in to the platform in two requests: an OrgRootClient fetches the organization root
 * for the given API root and organization id, then a password-grant form is posted to that root's
 * token URL. The form carries the credentials, a device id from the DeviceIdGenerator, a JSON
 * description of the device and any extras the caller passes. A reply is accepted only if it holds
 * a non-empty access token plus a links object and a user object; their fields then fill an
 * AuthResult.Builder, with service links resolved against the token URL. The failures it detects
 * come back as an AuthResult with the error flag and a message, not as exceptions.
 */
package com.melvovel.aiq.protocol;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.melvovel.aiq.BuildConfig;
import com.melvovel.aiq.R;
import com.melvovel.aiq.utils.DeviceIdGenerator;
import com.melvovel.aiq.utils.HttpHelper2;
import com.melvovel.aiq.utils.PackageUtils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates logic for authenticating to the platform. This includes two steps - first we get
 * the organization root document, and then we get the actual authentication token using the token
 * url gathered from the previous step.
 */
public class AuthenticationClient {

  public static final String PROTOCOL_VERSION_KEY = "protocol_version";
  public static final String ACCESS_TOKEN_KEY = "access_token";
  public static final String SYNC_INTERVAL_KEY = "sync_interval";
  public static final String USER_ID_KEY = "_id";
  public static final String FULL_NAME_KEY = "fullName";
  public static final String EMAIL_KEY = "email";
  public static final String PROFILE_KEY = "profile";
  public static final String ROLES_KEY = "roles";
  public static final String GROUPS_KEY = "groups";
  public static final String PERMISSIONS_KEY = "permissions";

  public static final String START_DATA_SYNC_URL_KEY = "startdatasync";
  public static final String LOGOUT_URL_KEY = "logout";
  public static final String DIRECT_URL_KEY = "direct";
  public static final String CO_MESSAGE_URL_KEY = "comessage";

  private static final String TAG = AuthenticationClient.class.getSimpleName();

  private static final String GRANT_TYPE_VALUE = "password";

  private static final String DEVICE_ID_KEY = "x-deviceId";
  private static final String GRANT_TYPE_KEY = "grant_type";
  private static final String USERNAME_KEY = "username";
  private static final String PASSWORD_KEY = "password";
  private static final String ERROR_DESC_KEY = "error_description";
  private static final String CLIENT_VERSION_KEY = "clientVersion";
  private static final String CLIENT_LIB_VERSION_KEY = "clientLibVersion";
  private static final String OS_KEY = "os";
  private static final String JS_API_LEVEL_KEY = "jsApiLevel";
  private static final String OS_VERSION_KEY = "osVersion";
  private static final String LINKS_KEY = "links";
  private static final String USER_KEY = "user";

  /**
   * Source of the x-deviceId form value; the second constructor lets a caller supply its own
   * generator.
   */
  private final DeviceIdGenerator deviceIdGenerator;
  private final Context context;

  /**
   * Creates a new authentication helper.
   *
   * @param context the Android context
   */
  public AuthenticationClient(Context context) {
    this(context, new DeviceIdGenerator(context));
  }

  public AuthenticationClient(Context context, DeviceIdGenerator deviceIdGenerator) {
    this.deviceIdGenerator = deviceIdGenerator;
    this.context = context;
  }

  /**
   * Authenticate the user to the platform.
   *
   * @param username the username
   * @param password the password
   * @param organizationId the organization identifier
   * @param apiRootUrl the api root url
   * @param extras additional form parameters sent with the token request
   * @return the authentication result containing the error status and message if the operation was not a success,
   * other information otherwise
   */
  public AuthResult authenticate(String username, String password, String organizationId,
      String apiRootUrl, Map<String, String> extras) {
    AuthResult.Builder authResultBuilder = new AuthResult.Builder();
    // A new OrgRootClient is made on each call, so no earlier root is reused; its fail reason
    // becomes the error message when the fetch failed or produced no root.
    OrgRootClient orgRootClient = new OrgRootClient(context, apiRootUrl, organizationId);
    orgRootClient.fetchOrgRoot();
    OrgRoot orgRoot = orgRootClient.getOrgRoot();
    if (orgRootClient.didFail() || orgRoot == null) {
      authResultBuilder.setHasError(true).setErrorMessage(orgRootClient.getFailReason());
    } else {
      Response response;
      JSONObject json;
      try {
        // The token request goes to the token URL from the organization root, not to apiRootUrl
        // itself.
        response =
            new HttpHelper2.Builder().post(orgRoot.getTokenUrl()).body(
                buildAuthTokenRequest(username, password, extras)).execute();
        // The body is parsed before the status check so that an error reply's error_description
        // can be reported; a body that is not JSON ends in the catch below, with the parser's
        // message as the error.
        json = new JSONObject(response.body().string());
        if (!response.isSuccessful()) {
          Log.w(TAG,
              "Couldn't get auth token, code " + response.code() + ", reason: " + response.message());
          return authResultBuilder.setHasError(true)
              .setErrorMessage(json.optString(ERROR_DESC_KEY)).build();
        }
      } catch (IOException | JSONException e) {
        Log.e(TAG, "Couldn't authenticate to platform", e);
        return authResultBuilder.setHasError(true).setErrorMessage(e.getMessage()).build();
      }

      // A successful reply with no access_token, or an empty one, is treated as rejected
      // credentials.
      if (TextUtils.isEmpty(json.optString(ACCESS_TOKEN_KEY))) {
        authResultBuilder.setHasError(true)
            .setErrorMessage(context.getString(R.string.login_bad_credentials));
      } else {

        // Both links and user must be JSON objects; if either is absent or of another type the
        // login fails with the generic error, and links is checked first.
        JSONObject linksJson = json.optJSONObject(LINKS_KEY);
        JSONObject userJson = json.optJSONObject(USER_KEY);
        if (linksJson == null) {
          Log.w(TAG, "Failed to get links from the backend");
          authResultBuilder.setHasError(true)
              .setErrorMessage(context.getString(R.string.login_error_generic));
        } else if (userJson == null){
          Log.w(TAG, "Failed to get user data from the backend");
          authResultBuilder.setHasError(true)
                  .setErrorMessage(context.getString(R.string.login_error_generic));
        } else {
          // Token
          authResultBuilder.setAuthToken(json.optString(AuthenticationClient.ACCESS_TOKEN_KEY))
              .setProtocolVersion(json.optString(AuthenticationClient.PROTOCOL_VERSION_KEY))
              .setSyncInterval("" + json.optInt(AuthenticationClient.SYNC_INTERVAL_KEY, -1));
          // User
          authResultBuilder.setUsername(username).setUserId(userJson.optString(AuthenticationClient.USER_ID_KEY))
              .setFullname(userJson.optString(AuthenticationClient.FULL_NAME_KEY))
              .setEmail(userJson.optString(AuthenticationClient.EMAIL_KEY))
              .setOrganization(organizationId)
              .setProfile(userJson.optString(AuthenticationClient.PROFILE_KEY));
          // Roles, groups and permissions are kept as strings: optString gives the JSON text of an
          // array or object value and an empty string when the key is absent, just as the sync
          // interval above becomes "-1" when sync_interval is missing.
          authResultBuilder.setRoles(userJson.optString(AuthenticationClient.ROLES_KEY))
              .setGroups(userJson.optString(AuthenticationClient.GROUPS_KEY))
              .setPermissions(userJson.optString(AuthenticationClient.PERMISSIONS_KEY));
          // Links
          URI tokenUri = URI.create(orgRoot.getTokenUrl());
          // The device URL is taken from the organization root unchanged, while the four service
          // links are resolved against the token URL: with a token path of /api/token, a link
          // "sync" becomes /api/sync, and an absolute link is kept as it is.
          authResultBuilder.setDeviceUrl(orgRoot.getDeviceUrl())
                  .setStartDataSyncUrl(
                          resolveLink(tokenUri, linksJson, AuthenticationClient.START_DATA_SYNC_URL_KEY))
                  .setLogoutUrl(resolveLink(tokenUri, linksJson, AuthenticationClient.LOGOUT_URL_KEY))
                  .setDirectUrl(resolveLink(tokenUri, linksJson, AuthenticationClient.DIRECT_URL_KEY))
                  .setCoMessageUrl(resolveLink(tokenUri, linksJson, AuthenticationClient.CO_MESSAGE_URL_KEY));

          // The caller's extras map is handed to the builder as given, or null if none was passed.
          setExtrasOnResult(extras, authResultBuilder);
        }
      }
    }

    // Reached on success and on every error path that sets the flag without returning early.
    return authResultBuilder.build();
  }

  private void setExtrasOnResult(Map<String, String> extras, AuthResult.Builder authResultBuilder) {
    authResultBuilder.setExtras(extras);
  }

  /**
   * Builds the form-encoded password-grant body; a JSONException while assembling the device
   * description is wrapped in AIQProtocolException.
   */
  private RequestBody buildAuthTokenRequest(String username, String password, Map<String, String> extras) throws AIQProtocolException {
    FormEncodingBuilder formBuilder = new FormEncodingBuilder()
        .add(GRANT_TYPE_KEY, GRANT_TYPE_VALUE)
        .add(USERNAME_KEY, username)
        .add(PASSWORD_KEY, password)
        .add(DEVICE_ID_KEY, getDeviceId());
    // x-context holds a JSON object with one key for the device section, whose value gives the JS
    // API level, library and app versions, the OS name and the OS release.
    try {
      JSONObject deviceMessage = new JSONObject();
      deviceMessage.put(JS_API_LEVEL_KEY, BuildConfig.JS_API_LEVEL);
      deviceMessage.put(CLIENT_LIB_VERSION_KEY, BuildConfig.CLIENT_LIB_VERSION);
      deviceMessage.put(CLIENT_VERSION_KEY, PackageUtils.getVersionName(this.context));
      deviceMessage.put(OS_KEY, "Android");
      deviceMessage.put(OS_VERSION_KEY, Build.VERSION.RELEASE);

      JSONObject contextJson = new JSONObject();
      contextJson.put("com.melvovel.aiq.device", deviceMessage);

      formBuilder.add("x-context", contextJson.toString());
    } catch (JSONException e) {
      throw new AIQProtocolException(e);
    }
    // Extras are added after the fixed fields; a null map adds nothing, and a key equal to a fixed
    // field is sent as a second value rather than replacing the first.
    if (extras != null) {
      for (Map.Entry<String, String> entry : extras.entrySet()) {
        formBuilder.add(entry.getKey(), entry.getValue());
      }
    }
    return formBuilder.build();
  }

  /**
   * A missing key gives an empty string to resolve; a value that is not a valid URI makes resolve
   * throw IllegalArgumentException, which authenticate does not catch.
   */
  private String resolveLink(URI baseUri, JSONObject json, String key) {
    return baseUri.resolve(json.optString(key)).toString();
  }

  /**
   * Protected, so a subclass can put a different id into the token request.
   */
  protected String getDeviceId() {
    return deviceIdGenerator.getDeviceId();
  }
}
