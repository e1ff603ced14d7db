/*
 * Serves diagnostic HTTP endpoints on port 8000. serve logs who asked, answers "/" with a JSON
 * index of handler endpoints, and otherwise gives the request to the first handler whose endpoint
 * follows the leading slash, or returns a JSON 404. Handlers call back into getErrorResponse and
 * addCommonHeaders, so every error has the same JSON shape with the endpoint index and carries the
 * Server header. getBaseUri builds the http address to reach this server over Wi-Fi.
 */
package com.melvovel.appeardev.diagnostics;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DebugWebServer extends NanoHTTPD {
    private static final String TAG = DebugWebServer.class.getSimpleName();
    private final Context context;
    private final ArrayList<DebugResponseHandler> handlers;

    /**
     * The port matches the ":8000" hardcoded in getBaseUri. Handlers are matched in list order, so
     * LogFileServer is checked before DocumentServer.
     */
    public DebugWebServer(Context context) {
        super(8000);

        this.context = context;
        this.handlers = new ArrayList<>(2);
        this.handlers.add(new LogFileServer(this));
        this.handlers.add(new DocumentServer(this, context));
    }

    @Override
    public Response serve(IHTTPSession session) {
        Response result;
        String uri = session.getUri();
        Map<String, String> headers = session.getHeaders();

        // The requester address is used only in the log line, taken from http-client-ip when
        // present and from remote-addr otherwise.
        String requester = headers.get("http-client-ip");
        if (requester == null)
            requester = headers.get("remote-addr");

        Log.d(TAG, uri + " requested from " + (requester != null ? requester : "someone"));

        if (uri.equals("/")) {
            // Stays "{}" if building the index throws, so "/" still answers 200 with valid JSON.
            String linkText = "{}";
            try {
                JSONObject links = makeLinks();
                // org.json escapes "/" as "\/", and this undoes it so links read as plain paths
                // such as "/datasync".
                linkText = links.toString().replace("\\/", "/");
            } catch (JSONException e) {
                Log.w(TAG, "Couldn't create the links JSON", e);
            }
            result = NanoHTTPD.newFixedLengthResponse(Status.OK, "application/json", linkText);
        } else {
            DebugResponseHandler responseHandler;
            Iterator<DebugResponseHandler> it = handlers.iterator();

            // The first matching handler wins, and its response is returned as built, so the
            // handler must add its own common headers.
            while (it.hasNext()) {
                responseHandler = it.next();
                if (responseHandler.shouldHandleRequest(uri))
                    return responseHandler.handleRequest(uri, headers);
            }
            result = getErrorResponse(Status.NOT_FOUND, "invalid_request");
        }
        return result;
    }

    /**
     * The body holds the error text plus the endpoint index so a client can find valid paths. A
     * JSON failure is only logged and leaves whatever fields were already put.
     */
    public Response getErrorResponse(Status status, String error) {
        JSONObject errorObj = new JSONObject();

        try {
            errorObj.put("error", error);
            errorObj.put("links", makeLinks());
        } catch (JSONException e) {
            Log.d(TAG, "Could not create JSON for error response", e);
        }
        String errObjString = errorObj.toString().replace("\\/", "/");
        final Response response = NanoHTTPD.newFixedLengthResponse(status, "application/json; charset=UTF-8", errObjString);
        addCommonHeaders(response);
        return response;
    }

    public void addCommonHeaders(Response response) {
        // The Server header is the app label from its string resource followed by a version in
        // parentheses.
        int id = context.getApplicationInfo().labelRes;
        String server = context.getString(id) + '(' + "2.2.1" + ')';
        response.addHeader("Server", server);
    }

    /**
     * One entry per handler, keyed by endpoint with the value "/" + endpoint; for example
     * DocumentServer contributes "datasync": "/datasync".
     */
    private JSONObject makeLinks() throws JSONException {
        JSONObject root = new JSONObject();
        JSONObject links = new JSONObject();
        for (DebugResponseHandler h : handlers)
            links.put(h.getEndpoint(), "/" + h.getEndpoint());

        root.put("links", links);
        return root;
    }

    public Uri getBaseUri() {
        // assume default IPv4 radio
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        String host;
        // A Wi-Fi address of 0 means none is assigned, so the server falls back to localhost.
        if (info != null && info.getIpAddress() != 0) {
            int intaddr = info.getIpAddress();
            // On little-endian devices the int holds the first octet in its low byte. Reversing
            // the bytes puts it in the high byte, so toByteArray yields the octets in dotted
            // order.
            if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                intaddr = Integer.reverseBytes(intaddr);
            }
            byte[] byteaddr = BigInteger.valueOf(intaddr).toByteArray();
            try {
                InetAddress addr = InetAddress.getByAddress(byteaddr);
                host = addr.getHostAddress() + ":8000";
            } catch (UnknownHostException e) {
                Log.e(TAG, "Couldn't read IP address", e);
                host = "localhost:8000";
            }
        } else {
            host = "localhost:8000";
        }
        // encodedAuthority takes "host:port" verbatim, and the scheme is plain http.
        return new Uri.Builder().scheme("http").encodedAuthority(host).build();
    }

    /**
     * Handler contract: the endpoint names the first path segment, and handleRequest builds the
     * full response, including common headers, for any URI that matched.
     */
    abstract static class DebugResponseHandler {
        public boolean shouldHandleRequest(String uri) {
            // Offset 1 skips the leading slash, so "/datasync/abc" matches the endpoint
            // "datasync".
            return uri.startsWith(getEndpoint(), 1);
        }

        public abstract String getEndpoint();

        public abstract Response handleRequest(String uri, Map<String, String> headers);
    }
}
