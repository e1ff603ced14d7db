/*
 * Fetches the organisation root for one organisation name and turns its token and device links
 * into an OrgRoot. Callers run fetchOrgRoot first, then check didFail and read getOrgRoot or
 * getFailReason. Network errors, a non-success status, bad JSON and a missing link all set the
 * same flag, and the last response is kept so the fail reason can single out an unknown
 * organisation.
 */
package com.melvovel.aiq.protocol;

import android.content.Context;
import android.util.Log;

import com.melvovel.aiq.R;
import com.melvovel.aiq.utils.HttpHelper2;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class OrgRootClient {

    /**
     * Filled with the API root URL and the organisation name, e.g. root R and name acme give
     * R?orgName=acme.
     */
    private static final String ORG_ROOT_URL = "%s?orgName=%s";

    private static final String TAG = OrgRootClient.class.getSimpleName();

    private static final String TOKEN_KEY = "token";
    private static final String DEVICE_KEY = "device";

    private OrgRoot orgRoot;
    /**
     * Set on any failure and never cleared, so it stays true across later fetchOrgRoot calls on
     * the same instance.
     */
    private boolean didFailToGetOrgRoot;
    private Context context;
    private String apiRootUrl;
    private String orgName;
    private Response response;

    public OrgRootClient(Context context, String apiRootUrl, String orgName) {
        this.context = context;
        this.apiRootUrl = apiRootUrl;
        this.orgName = orgName;
    }

    public boolean didFail() {
        return didFailToGetOrgRoot;
    }

    public String getFailReason() {
        String message = "";
        if (didFailToGetOrgRoot) {
            // A 404 means the organisation was not found; other statuses, and network errors where
            // no response may exist, get the generic message.
            if (response != null && response.code() == 404) {
                message = context.getString(R.string.login_no_organization);
            } else {
                message = context.getString(R.string.login_error_generic);
            }
        }
        return message;
    }

    public void fetchOrgRoot(){
        try {
            response = new HttpHelper2.Builder()
                    .get(String.format(ORG_ROOT_URL, apiRootUrl, orgName))
                    .execute();
        } catch (IOException exc) {
            Log.e(TAG, "Couldn't fetch org root", exc);
            didFailToGetOrgRoot = true;
            return;
        }
        if (response != null && !response.isSuccessful()) {
            Log.d(TAG, "Couldn't fetch org root, got " + response.code() + " from the platform with the message \"" + response.message() + "\"");
            didFailToGetOrgRoot = true;
        } else {
            parseOrgRoot();
        }
    }

    public OrgRoot getOrgRoot() {
        return orgRoot;
    }

    private void parseOrgRoot() {
        try {
            JSONObject orgRootMenu = new JSONObject(response.body().string());
            Navigator navigator = new Navigator(apiRootUrl, orgRootMenu);
            // Both links are required: a missing one throws, leaves orgRoot null and marks the
            // fetch as failed.
            String tokenUrl = navigator.follow(TOKEN_KEY);
            String deviceUrl = navigator.follow(DEVICE_KEY);
            orgRoot = new OrgRoot(tokenUrl, deviceUrl);
        } catch (AIQProtocolException pe) {
            Log.e(TAG, "AIQ Protocol exception when parsing org root", pe);
            didFailToGetOrgRoot = true;
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Couldn't parse org root", e);
            didFailToGetOrgRoot = true;
        }
    }

}
