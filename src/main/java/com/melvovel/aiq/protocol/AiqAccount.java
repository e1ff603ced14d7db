package com.melvovel.aiq.protocol;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.util.Base64;
import android.util.Log;

import com.melvovel.aiq.utils.StringUtils;

import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents an Android account with supporting AIQ related fields. This class is
 * immutable.
 */
public final class AiqAccount {

    private static final String TAG = AiqAccount.class.getSimpleName();
    private final String id;
    private final String token;
    private final String username;
    private final String fullName;
    private final String email;
    private final String orgName;
    private final String deviceUrl;
    private final String profile;
    private final String roles;
    private final String groups;
    private final String permissions;
    private final String hashCode;
    private final String startDataSyncUrl;
    private final String logoutUrl;
    private final String directUrl;
    private final String coMessageUrl;
    private final String protocolVersion;
    private final String syncInterval;

    /**
     * Creates an AIQ account object with supplied field values. AIQ account objects should
     * normally be created from AccountManager, but for testing purposes they can be created here.
     * @param token AIQ session token, null if not known
     * @param username account username
     * @param fullName account full name
     * @param email account email
     * @param orgName name of the organization
     * @param deviceUrl URL of the device
     * @param profile JSON containing the profile information
     * @param roles JSON with the roles the account belongs to
     * @param groups JSON with the groups the account belongs to
     * @param permissions JSON with the permissions the account has
     * @param id the account id
     * @param protocolVersion version of the AIQ protocol
     * @param syncInterval synchronized interval for data synchronization in seconds
     * @param startDatasyncUrl data synchronization URL
     * @param logoutUrl URL to the AIQ logout method
     * @param directUrl URL to the file download service
     * @param coMessageUrl URL to co-browsing services
     * @return a newly created AIQ account object
     */
    public static AiqAccount forTesting(final String token, final String username, final String fullName,
            final String email, final String orgName, String deviceUrl, String profile, String roles,
            String groups, String permissions, String id, String protocolVersion,
            String syncInterval, String startDatasyncUrl, String logoutUrl, String directUrl, String coMessageUrl) {

        return new AiqAccount(token, username, fullName, email, orgName, deviceUrl, profile,
                    roles, groups, permissions, id, protocolVersion, syncInterval, startDatasyncUrl, logoutUrl,
                        directUrl, coMessageUrl);
    }


    /**
     * Reads the given account fields into the AIQ account object.
     * @param accountManager reference to the accountmanager
     * @param account the Android account to read from
     * @param authToken AIQ access token
     * @return An AIQ account object according to the fields from the accountmanager
     */
    public static AiqAccount fromAccountManager(final AccountManager accountManager, final Account account,
            final String authToken) {
        final String id = accountManager.getUserData(account, "id");
        final String fullName = accountManager.getUserData(account, "fullName");
        final String email = accountManager.getUserData(account, "email");
        final String orgName = accountManager.getUserData(account, "orgName");
        final String deviceUrl = accountManager.getUserData(account, "deviceUrl");
        final String profile = accountManager.getUserData(account, "profile");
        final String roles = accountManager.getUserData(account, "roles");
        final String groups = accountManager.getUserData(account, "groups");
        final String permissions = accountManager.getUserData(account, "permissions");
        final String startDatasyncUrl = accountManager.getUserData(account, "startdatasync");
        final String logoutUrl = accountManager.getUserData(account, "logout");
        final String directUrl = accountManager.getUserData(account, "direct");
        final String coMessageUrl = accountManager.getUserData(account, "comessage");
        final String protocolVersion = accountManager.getUserData(account, "protocolVersion");
        final String syncInterval = accountManager.getUserData(account, "syncInterval");

        return new AiqAccount(authToken, account.name, fullName, email, orgName, deviceUrl, profile,
            roles, groups, permissions, id, protocolVersion, syncInterval,  startDatasyncUrl, logoutUrl, directUrl,
                coMessageUrl);
    }

    /**
     * Creates an AIQ account based on the supplied field values. This constructor should normally be
     * called with a session token obtained through a login, but for tests the token can be set
     * to null.
     * @param token AIQ session token, null if not known
     * @param username account username
     * @param fullName account full name
     * @param email account email
     * @param orgName name of the organization
     * @param deviceUrl URL of the device
     * @param profile JSON containing the profile information
     * @param roles JSON with the roles the account belongs to
     * @param groups JSON with the groups the account belongs to
     * @param permissions JSON with the permissions the account has
     * @param id the account id
     * @param protocolVersion version of the AIQ protocol
     * @param syncInterval synchronized interval for data synchronization in seconds
     * @param startDatasyncUrl data synchronization URL
     * @param logoutUrl URL to the AIQ logout method
     * @param directUrl URL to the file download service
     * @param coMessageUrl URL to co-browsing services
     */
    private AiqAccount(final String token, final String username, final String fullName, final String email, final String
            orgName, final String deviceUrl, final String profile, final String roles, final String groups, final String
            permissions, final String id, final String protocolVersion, final String syncInterval, final String
            startDatasyncUrl, final String logoutUrl, final String directUrl, final String coMessageUrl) {
        this.id = id;
        this.token = token;
        this.username = username;
        this.fullName = fullName;
        this.email = email;
        this.orgName = orgName;
        this.deviceUrl = deviceUrl;
        this.profile = profile;
        this.roles = roles;
        this.groups = groups;
        this.permissions = permissions;
        this.hashCode = computeHash();
        this.startDataSyncUrl = startDatasyncUrl;
        this.logoutUrl = logoutUrl;
        this.directUrl = directUrl;
        this.coMessageUrl = coMessageUrl;
        this.protocolVersion = protocolVersion;
        this.syncInterval = syncInterval;
    }

    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getDeviceUrl() {
        return deviceUrl;
    }

    public String getId() {
        return id;
    }

    public JSONObject getProfile() throws JSONException {
        return new JSONObject(profile);
    }

    public String[] getRoles() throws JSONException {
        return getArrayFromJson(roles);
    }

    public String[] getGroups() throws JSONException {
        return getArrayFromJson(groups);
    }

    public String[] getPermissions() throws JSONException {
        return getArrayFromJson(permissions);
    }

    public String getStartDataSyncUrl() {
        return startDataSyncUrl;
    }

    public String getLogoutUrl() {
        return logoutUrl;
    }

    public String getDirectUrl() {
        return directUrl;
    }

    public String getCoMessageUrl() {
        return coMessageUrl;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public int getSyncInterval() {
        int result = -1;
        try {
            result = Integer.parseInt(syncInterval);
        } catch (NumberFormatException nfe) {
            Log.w(TAG, "Could not parse the sync interval value", nfe);
        }
        return result;
    }


    /**
     * Produces a human-readable JSON representation of the object (without token).
     * @return JSON representation of the object
     * @throws JSONException On errors constructing the JSON object
     */
    public JSONObject asJSON() throws JSONException {
        final JSONObject result = new JSONObject();
        result.put("_id", id);
        result.put("username", username);
        if (fullName != null) {
            result.put("fullName", fullName);
        }
        if (email != null) {
            result.put("email", email);
        }

        result.put("profile", new JSONObject(profile));
        result.put("roles", new JSONArray(roles));
        result.put("groups", new JSONArray(groups));
        result.put("permissions", new JSONArray(permissions));
        return result;
    }

    /**
     * Checks if the user account has a certain permission.
     * @param permission A permission
     * @return true if the permission is defined (non-null and listed among permissions)
     */
    public boolean hasPermission(final String permission) {

        boolean result = false;
        if (permission != null) {
            try {
                final JSONArray permissionsArray = new JSONArray(permissions);
                for (int i = 0; i < permissionsArray.length(); i++) {
                    final String current = permissionsArray.getString(i);
                    if (current.equals(permission)) {
                        result = true;
                        break;
                    }
                }
            } catch (JSONException jsone) {
                // The stored JSON was invalid
                result = false;
            }

        }
        return result;
    }

    /**
    * Converts a JSONArray (encapsulated in a string) with Strings as values to a String array.
    * @param jsonArrayAsString The JSON array as a String
    * @return a String array with the values from the JSONArray, empty if array is empty
    * @throws JSONException on JSON parsing errors
    */
    private String[] getArrayFromJson(final String jsonArrayAsString) throws JSONException {
        final JSONArray jsonArray = new JSONArray(jsonArrayAsString);

        /* Create new array with the size of the JSON array */
        final String[] result = new String[jsonArray.length()];

        /* Copy over the values */
        for (int i = 0; i < jsonArray.length(); i++) {
            result[i] = jsonArray.getString(i);
        }

        return result;

    }

    /**
    * @return an AIQ specific hash code for the account consisting of username, organization
    * and device URL
    */
    public String getHashCode() {
        return hashCode;
    }

    /**
    * Compares the token, id, username, org name and device URL in order to check if <b>another</b>
    * AIQ account represents the same account and session.
    * The values are compared in that given order and comparison will stop when there is no
    * more equality.
    * @param anotherAccount An account to compare with
    * @return true if the other account is non-null and all compared values match
    */
    public boolean isSameAccountAndSession(final AiqAccount anotherAccount) {
        return anotherAccount != null && StringUtils.equals(token, anotherAccount.token)
                    && StringUtils.equals(id, anotherAccount.id)
                    && StringUtils.equals(username, anotherAccount.username)
                    && StringUtils.equals(orgName, anotherAccount.orgName)
                    && StringUtils.equals(deviceUrl, anotherAccount.deviceUrl);
    }

    /**
     * Returns true if the most important fields of this object are populated such
     * that it is appropriate to start a session with this object, meaning that it
     * can be safely used in an API call.
     *
     * @return boolean telling if this object can be used to start a session
     */
    public boolean isValid() {

        return !(StringUtils.isEmpty(token) || StringUtils.isEmpty(id) || StringUtils.isEmpty(username) ||
                StringUtils.isEmpty(orgName) || StringUtils.isEmpty(deviceUrl) || StringUtils.isEmpty(profile) ||
                StringUtils.isEmpty(roles) || StringUtils.isEmpty(groups) || StringUtils.isEmpty(permissions));
    }


    /**
     * Computes a string hash code for the account based on the username, organization name and the
     * device URL. The resulting hash string must be the same for the account even when the app is
     * restarted, thus, the standard Object.hashCode() cannot be used.
     * @return a string hash representation of the account
     */
    private String computeHash() {
        final String toProcess = String.format("%s|%s|%s", username, orgName, deviceUrl);
        try {
            final MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            final byte[] digest = messageDigest.digest(toProcess.getBytes("UTF-8"));
            // URL_SAFE, NO_WRAP and NO_PADDING so that the string does not include any
            // URL non-friendly characters
            return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            // log the failure and fall back to a less secure hash code
            Log.e(TAG, "Exception when computing account hash, falling back to less-secure String.hashCode()", e);
            return String.valueOf(toProcess.hashCode());
        }
    }
}
