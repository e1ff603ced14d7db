/*
 * Lets web content make a backend call through the server. call parses a JSON descriptor,
 * validates the endpoint, method and body or resource, sends the request with Direct.call and
 * reports the result through the page's callbacks. The work runs in a BridgeRunnable handed to
 * beginAsync, whose tryExecute returns true after setResponse or false after setFailureResponse.
 * Response bodies pass through interpretData, which turns JSON into a JSON value, text into a
 * string and anything else into a temporary file whose path is returned. isJson decides which of
 * these paths a content type takes.
 */
package com.melvovel.aiq.jsapi;

import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.melvovel.aiq.protocol.Direct;
import com.melvovel.aiq.protocol.DirectCallResponse;
import com.melvovel.aiq.ui.web.WebViewController;
import com.melvovel.aiq.utils.CollectionUtils;
import com.melvovel.aiq.utils.IOUtils;
import com.melvovel.aiq.utils.StringUtils;
import com.melvovel.aiq.utils.WebUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge to provide direct access to backend via AIQ Server.
 */
public class DirectBridge extends Bridge {
    public static final String JS_NAMESPACE = "Direct";

    private static final String TAG = DirectBridge.class.getSimpleName();

    // internal field names
    private static final String ENDPOINT_KEY = "endpoint";
    private static final String PARAMS_KEY = "params";
    private static final String HEADERS_KEY = "headers";
    private static final String METHOD_KEY = "method";
    private static final String CONTENT_TYPE_KEY = "contentType";
    private static final String BODY_KEY = "body";
    private static final String RESOURCE_URL_KEY = "resourceUrl";
    private static final String SOLUTION_KEY = "_solution";

    // response descriptor field names
    private static final String DESCRIPTOR_BODY = "body";
    private static final String DESCRIPTOR_CONTENT_TYPE = "contentType";
    private static final String DESCRIPTOR_MESSAGE = "message";
    private static final String DESCRIPTOR_RESOURCE_URL = "resourceUrl";
    private static final String DESCRIPTOR_HEADERS = "headers";
    private static final String DESCRIPTOR_STATUS = "status";

    // other fields
    private static final String TEMPORARY_FOLDER = "direct";

    /**
     * Creates a new bridge.
     *
     * @param controller the associated web view controller
     */
    public DirectBridge(WebViewController controller) {
        super(controller);
    }

    /**
     * Tries to call a backend invocation specified in a descriptor.
     *
     * @param descriptor      a JSON string
     * @param successCallback the callback to execute for successful calls
     * @param failureCallback the callback to execute for failed calls
     * @param errorCallback   the callback to execute for errors
     * @throws JSONException
     */
    @JavascriptInterface
    public void call(final String descriptor, final String successCallback, final String failureCallback, final String errorCallback) throws JSONException {
        Log.d(TAG, "call called [params, success, failure, error]: [" + descriptor + ", " + successCallback + ", " + failureCallback + ", " + errorCallback + "]");
        beginAsync(new BridgeRunnable("call", successCallback, failureCallback, errorCallback) {

            @Override
            protected boolean tryExecute() throws IOException {
                // An empty descriptor fails with InvalidArgumentError before any parsing.
                if (StringUtils.isEmpty(descriptor)) {
                    setFailureResponse("Descriptor not specified", AiqError.InvalidArgumentError);
                    return false;
                }

                try {
                    final JSONObject descriptorObject = new JSONObject(descriptor);
                    String endpoint = descriptorObject.optString(ENDPOINT_KEY);
                    if (StringUtils.isEmpty(endpoint)) {
                        setFailureResponse("Endpoint not specified", AiqError.InvalidArgumentError);
                        return false;
                    }

                    // The descriptor's params become the request map. The endpoint and the
                    // application's solution are added under the reserved keys "_endpoint" and
                    // "_solution", overwriting any params with those names.
                    Map<String, String> params = CollectionUtils.jsonObjectAsMap(descriptorObject.optJSONObject(PARAMS_KEY));
                    params.put("_endpoint", endpoint);
                    params.put(SOLUTION_KEY, WebViewController.getSolutionForApplication());
                    Map<String, String> headers = CollectionUtils.jsonObjectAsMap(descriptorObject.optJSONObject(HEADERS_KEY));
                    // The method defaults to get and is lowercased, so "POST" and "post" are
                    // treated the same in the checks below.
                    String method = descriptorObject.optString(METHOD_KEY, "get").toLowerCase();
                    String contentType = descriptorObject.optString(CONTENT_TYPE_KEY);
                    String body = descriptorObject.optString(BODY_KEY);
                    String resourceURLString = descriptorObject.optString(RESOURCE_URL_KEY);
                    // a body or resource is only allowed for methods other than GET and DELETE
                    if (((StringUtils.isEmpty(body)) && (StringUtils.isEmpty(resourceURLString)))
                            || (!method.equals("get") && !method.equals("delete"))) {
                        // Stays null for a call without a body or resource, such as a plain get,
                        // so Direct.call receives no content.
                        InputStream requestContent = null;
                        if (!StringUtils.isEmpty(body)) {
                            requestContent = new ByteArrayInputStream(body.getBytes("UTF-8"));
                            // The body's type is inferred and replaces any contentType in the
                            // descriptor. It is text/plain unless the whole body parses as a JSON
                            // object, so {"a":1} is sent as application/json but [1,2] as
                            // text/plain.
                            contentType = "text/plain";
                            try {
                                new JSONObject(body);
                                contentType = "application/json";
                            } catch (JSONException e) {
                                // not a JSON body
                            }
                        } else if (!StringUtils.isEmpty(resourceURLString)) {
                            // A malformed URL throws MalformedURLException, which is an
                            // IOException, so it leaves tryExecute rather than being caught with
                            // the JSON errors below.
                            URL resourceURL = new URL(resourceURLString);
                            // isApplicationFile decides whether the resource may be read; a
                            // rejected URL fails before any stream is opened.
                            if (!isApplicationFile(Uri.parse(resourceURL.toString()))) {
                                setFailureResponse("Resource not allowed", AiqError.InvalidArgumentError);
                                return false;
                            }
                            try {
                                requestContent = resourceURL.openStream();
                            } catch (FileNotFoundException e) {
                                setFailureResponse("Data not found", AiqError.ResourceNotFoundError);
                                return false;
                            }
                        } else if ((method.equals("put")) || (method.equals("post"))) {
                            setFailureResponse("Resource not specified", AiqError.InvalidArgumentError);
                            return false;
                        }

                        // The descriptor's contentType is used only when no body set one, so a
                        // resource upload and a call without content keep the value the page gave.
                        if (!StringUtils.isEmpty(contentType)) {
                            if (headers == null) {
                                headers = new HashMap<>();
                            }
                            headers.put("Content-Type", contentType);
                        }

                        DirectCallResponse apiResponse = Direct.call(method, params, headers, requestContent);
                        // The Content-Type lookup uses that exact key. A response without it is
                        // treated as a connection failure, reported as status and message, for
                        // example "502: Bad Gateway".
                        contentType = apiResponse.getHeaders().get("Content-Type");
                        if (StringUtils.isEmpty(contentType)) {
                            setFailureResponse(((apiResponse.getStatus() + ": ") + apiResponse.getMessage()), AiqError.ConnectionError);
                            return false;
                        }

                        final JSONObject responseDescriptor = new JSONObject();
                        responseDescriptor.put(DESCRIPTOR_STATUS, apiResponse.getStatus());
                        responseDescriptor.put(DESCRIPTOR_HEADERS, new JSONObject(apiResponse.getHeaders()));
                        responseDescriptor.putOpt(DESCRIPTOR_MESSAGE, apiResponse.getMessage());
                        responseDescriptor.put(DESCRIPTOR_CONTENT_TYPE, contentType);

                        // The body is interpreted before the status check so that failures also
                        // carry it. JSON or text goes under body, and anything else goes under
                        // resourceUrl as a file path.
                        Object responseBody = DirectBridge.this.interpretData(apiResponse.getData(), contentType);
                        if (WebUtils.isNotSuccess(apiResponse.getStatus())) {
                            if (isJson(contentType) || (contentType.startsWith("text/"))) {
                                responseDescriptor.put(DESCRIPTOR_BODY, responseBody);
                            } else {
                                responseDescriptor.put(DESCRIPTOR_RESOURCE_URL, responseBody);
                            }
                            setFailureResponse("Invalid response from AIQ Server", AiqError.ConnectionError, responseDescriptor);
                            return false;
                        }

                        // On success the page receives a two-element array: the interpreted body
                        // first, then the descriptor with status, headers, message and content
                        // type.
                        final JSONArray response = new JSONArray();
                        response.put(responseBody);
                        response.put(responseDescriptor);
                        setResponse(response.toString());
                        useApply = true;
                        return true;
                    } else {
                        // Reached when get or delete comes with a body or a resource.
                        setFailureResponse("Body not allowed", AiqError.InvalidArgumentError);
                        return false;
                    }
                } catch (JSONException e) {
                    // JSON errors from the descriptor or from building the response end as
                    // ContainerError with the parser's message.
                    setFailureResponse(e.getMessage(), AiqError.ContainerError);
                    return false;
                }

            }
        });
    }


    /** Parameters such as "; charset=utf-8" do not change how a JSON body is read. */
    private static boolean isJson(String contentType) {
        // Only the part before the first semicolon counts, and the match is case-sensitive:
        // "application/json; charset=utf-8" is JSON, but "Application/JSON" and "text/json" are
        // not.
        return contentType.split(";")[0].trim().equals("application/json");
    }

    private Object interpretData(byte[] data, String contentType) throws IOException, JSONException {
        Object result = null;
        // No data gives a null result.
        if (data != null) {
            InputStream input = new ByteArrayInputStream(data);
            if (isJson(contentType)) {
                // JSON response
                result = convertStreamToJson(input);
            } else if (contentType.startsWith("text/")) {
                // plain text
                result = IOUtils.streamToString(input);
            } else {
                // other content types
                File parentFolder = new File(getController().getTemporaryFolder(), TEMPORARY_FOLDER);
                // Data that is neither JSON nor text is written to a "direct" subfolder of the
                // controller's temporary folder, which is created on first use.
                if (!parentFolder.exists()) {
                    if (!parentFolder.mkdirs()) {
                        return false;
                    }
                }
                // A random UUID name gives each response its own file, and the caller receives
                // that file's absolute path.
                File resource = new File(parentFolder, UUID.randomUUID().toString());
                IOUtils.copy(input, resource);
                result = resource.getAbsolutePath();
            }
        }

        return result;
    }
}
