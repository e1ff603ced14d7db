/*
 * Base class for objects that run commands for a web page and report results back to it. Commands
 * run on a thread pool, in BridgeRunnable or SimpleRunnable. Each result is sent by asking the
 * WebViewController to load a javascript: URL that calls an aiq._internal function, with string
 * arguments Base64-encoded. The shared isDestroyed flag lets a command that is still running
 * finish its work but send nothing once destroy has been called. Static and instance helpers turn
 * exceptions, streams, resource paths and attachments into the JSON or Uri forms that the page and
 * the commands exchange.
 */
package com.melvovel.aiq.jsapi;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.melvovel.aiq.protocol.Attachment;
import com.melvovel.aiq.protocol.DownloadStatus;
import com.melvovel.aiq.protocol.SyncStatus;
import com.melvovel.aiq.ui.web.WebViewController;
import com.melvovel.aiq.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Bridge {
    private static final String TAG = Bridge.class.getSimpleName();

    /**
     * A cached thread pool starts threads as needed and reuses idle ones, so submitted commands
     * run concurrently and in no guaranteed order relative to each other.
     */
    protected final ExecutorService executorService;
    protected final WebViewController controller;
    /**
     * Volatile so that a write by destroy on one thread is seen by worker threads when they check
     * the flag in run.
     */
    private volatile boolean isDestroyed;

    protected Bridge(WebViewController controller) {
        this.controller = controller;
        executorService = Executors.newCachedThreadPool();
    }

    /**
     * Only sets the flag: tasks already running still finish tryExecute but then skip their
     * callbacks, and the executor is left open.
     */
    public void destroy() {
        isDestroyed = true;
    }

    public void cleanup() {

    }

    public Bundle saveInstanceState() { return null; }

    public void restoreInstanceState(Bundle savedInstanceState) {}

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { return false; }

    protected WebViewController getController() {
        return controller;
    }

    protected ContentResolver getResolver() {
        return controller.getContext().getContentResolver();
    }

    /**
     * The Future returned by submit is dropped, so anything a task throws past its own catch
     * blocks is held in that Future and reported nowhere.
     */
    protected void beginAsync(Runnable runnable) {
        executorService.submit(runnable);
    }

    /**
     * Same as the four-argument form with cleanup true and useApply false.
     */
    protected void invokeCallback(String callbackId, String arg) {
        invokeCallback(callbackId, arg, true, false);
    }

    /**
     * Delegates with cleanup true and useApply false to the fireCallbackWithString form, which
     * carries three callback ids and no payload.
     */
    protected void invokeCallback(String successCallbackId, String failureCallbackId, String errorCallbackId) {
        invokeCallback(successCallbackId, failureCallbackId, errorCallbackId, true, false);
    }

    /**
     * The three ids become single-quoted JavaScript string literals, and the two booleans become
     * bare true or false literals.
     */
    protected void invokeCallback(String successCallbackId, String failureCallbackId, String errorCallbackId, boolean cleanup, boolean useApply) {
        // Unlike the other overloads, this one inserts errorCallbackId as raw text without Base64, and
        // it has no empty or "0" id check.
        controller.invokeLoadUrl("javascript:aiq._internal.fireCallbackWithString('" + successCallbackId + "', '" + failureCallbackId + "', '" + errorCallbackId + "', " + cleanup + ", " + useApply + ");");
    }


    protected void invokeCallback(String callbackId, String arg, boolean cleanup, boolean useApply) {
        // An empty or "0" id counts as no callback, so no URL is loaded at all.
        if (StringUtils.isEmpty(callbackId) || "0".equals(callbackId)) {
            return;
        }

        // A null argument is sent as an empty string. URL_SAFE uses - and _ in place of + and /,
        // and NO_WRAP adds no line breaks, so the result fits inside the single-quoted literal.
        // For example, "hi" encodes to aGk= because padding is kept.
        String encodedArg = "";
        if (arg != null) {
            encodedArg = Base64.encodeToString(arg.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        }
        controller.invokeLoadUrl("javascript:aiq._internal.fireCallback('" + callbackId + "', '" + encodedArg + "', " + cleanup + ", " + useApply + ");");
    }

    /**
     * The failure form sends the callback id, the encoded message, the error name and the encoded
     * connection details. The error must be non-null, because name() is called on it.
     */
    protected void invokeCallback(String callbackId, String arg, AiqError error, JSONObject connectionFailureDetails) {
        if (StringUtils.isEmpty(callbackId) || "0".equals(callbackId)) {
            return;
        }

        String encodedArg = "";
        if (arg != null) {
            encodedArg = Base64.encodeToString(arg.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        }

        // The default is the encoding of "{}", which is e30=, so the page always receives a
        // decodable JSON object even when no details were given.
        String encodedConnectionFailureDetails = Base64.encodeToString("{}".getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        if (connectionFailureDetails != null ) {
            encodedConnectionFailureDetails = Base64.encodeToString(connectionFailureDetails.toString().getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        }

        // error.name() is written without quotes, so the page's script evaluates it as an
        // identifier expression rather than a string.
        controller.invokeLoadUrl("javascript:aiq._internal.fireFailureCallback('" + callbackId + "', '" + encodedArg + "', " + error.name() + ", '" + encodedConnectionFailureDetails + "');");
    }

    /**
     * Unlike invokeCallback there is no empty or "0" id check here, and the event name is inserted
     * as raw text while only arg is encoded.
     */
    protected void triggerJavascriptEvent(String callbackId, String event, String arg, boolean cleanup, boolean useApply) {
        String encodedArg = "";
        if (arg != null) {
            encodedArg = Base64.encodeToString(arg.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        }
        controller.invokeLoadUrl("javascript:aiq._internal.triggerEvent('" + callbackId + "', '" + event + "', '" + encodedArg + "', " + cleanup + ", " + useApply + ");");
    }

    protected static String convertStringToJsonString(String message) {
        return convertStringToJson(message).toString();
    }

    /**
     * Builds {"message": message} and logs a warning on every call. With a null message,
     * JSONObject.put removes the key, so the result is {}. A JSONException is swallowed, and the
     * object built so far is returned.
     */
    protected static JSONObject convertStringToJson(String message) {
        JSONObject result = new JSONObject();
        try {
            Log.w(TAG, "Failure when executing command. [message]: [" + message + "]");
            result.put(WellKnownKeys.EXCEPTION_MESSAGE, message);
        }
        catch (JSONException e) {
        }
        return result;
    }

    /**
     * Same {"message": ...} shape as convertStringToJson, but without logging. An exception whose
     * getMessage() is null yields {}.
     */
    protected static String convertExceptionToJsonString(Exception e) {
        JSONObject result = new JSONObject();
        try {
            result.put(WellKnownKeys.EXCEPTION_MESSAGE, e.getMessage());
        }
        catch (JSONException jsone) {
        }
        return result.toString();
    }

    /**
     * Lines are joined without their line breaks. The text is parsed as an object first, then as
     * an array. If both parses fail, the array's JSONException propagates. An IOException is
     * logged and null is returned.
     */
    protected static Object convertStreamToJson(InputStream inputStream) throws JSONException {
        Object response = null;
        try {
            BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder responseStrBuilder = new StringBuilder();

            String inputStr;
            while ((inputStr = streamReader.readLine()) != null) {
                responseStrBuilder.append(inputStr);
            }

            try {
                response = new JSONObject(responseStrBuilder.toString());
            } catch (JSONException jsone) {
                response = new JSONArray(responseStrBuilder.toString());
            }
        } catch (IOException e) {
            Log.w(TAG, "Error converting stream to JSON", e);
        }

        return response;
    }

    protected Uri sanitizeResourceURL(String resource) throws MalformedURLException {
        String resourcePath = resource;
        if (resourcePath.contains("?")) {
            resourcePath = resourcePath.split("\\?")[0];
        }

        Uri url;
        try {
            // The URL object is only a validity test for a protocol java.net.URL knows. A relative
            // path, or a scheme such as content that it rejects, falls through to the catch block.
            new URL(resourcePath);
            url = Uri.parse(resourcePath);
        } catch (MalformedURLException mfe) {
            String sanitizedPath = resourcePath;
            if (resourcePath.startsWith(File.separator)) {
                sanitizedPath = "file://" + sanitizedPath;
            } else if (!resourcePath.startsWith("content://")) {
                // Relative paths are resolved against the web app's base URL, with a separator
                // inserted between the two.
                sanitizedPath = getController().getApplicationBaseURL() + File.separator + sanitizedPath;
            }

            url = Uri.parse(sanitizedPath);
        }

        return url;
    }

    /**
     * Whether a resource the page names is a file in the web app's own folders: its solution's
     * folder (web apps and attachments) or the temporary folder (captured images, direct results).
     * Canonical paths resolve .. and symbolic links before the prefix comparison.
     */
    protected boolean isApplicationFile(Uri uri) throws IOException {
        // Non-file schemes, including content and http, and URIs without a path are rejected
        // before the file system is touched.
        if (!"file".equals(uri.getScheme()) || uri.getPath() == null) {
            return false;
        }
        // getCanonicalPath can throw IOException, which propagates to the caller instead of
        // counting as false.
        String path = new File(uri.getPath()).getCanonicalPath();
        for (File folder : new File[]{controller.getApplicationBaseDirectory().getParentFile(), controller.getTemporaryFolder()}) {
            // Appending the separator means a folder's own path, or a sibling such as /x/app2 when
            // the folder is /x/app, is never matched; only entries below the folder match.
            if (path.startsWith(folder.getCanonicalPath() + File.separator)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a resource the page names may be read and uploaded: a content or http(s) resource,
     * or a file in the web app's own folders.
     */
    protected boolean isUploadableResource(Uri uri) throws IOException {
        // matches must cover the whole scheme, so only exactly "content", "http" or "https" pass
        // here. Any other scheme, including differently cased ones, falls through to the file
        // check.
        return uri.getScheme().matches("content|https?") || isApplicationFile(uri);
    }

    /**
     * Maps a download status to one of three states. FINISHED gives "available"; NOT_STARTED,
     * SHOULD_RETRY and IN_PROGRESS give "unavailable"; FAILED and any unexpected value give
     * "failure".
     */
    public static JSONObject createAttachmentResult(Attachment attachment, boolean addDeprecatedResourceId) throws JSONException {
        String state;
        switch (attachment.getDownloadStatus()) {
            case FAILED:
                state = "failure";
                break;
            case NOT_STARTED:
            case SHOULD_RETRY:
            case IN_PROGRESS:
                state = "unavailable";
                break;
            case FINISHED:
                state = "available";
                break;
            default:
                Log.w(TAG, "Got unknown download status when creating attachment result [downloadStatus]: [" + attachment.getDownloadStatus() + "]");
                state = "failure";
        }

        // A fresh random UUID makes the URL differ on every call, even for the same attachment.
        String resourceUrl = attachment.getLocalPath()  + "?__aiq_version=" + UUID.randomUUID().toString();

        JSONObject attachmentResult = new JSONObject();
        attachmentResult.put(WellKnownKeys.ATTACHMENT_NAME, attachment.getName());
        attachmentResult.put(WellKnownKeys.RESOURCE_CONTENT_TYPE, attachment.getContentType());

        // The URL, and the deprecated resourceId copy of it, are included only once the download
        // has finished, so the page gets no path for an incomplete file.
        if (DownloadStatus.FINISHED == attachment.getDownloadStatus()) {
            attachmentResult.put(WellKnownKeys.RESOURCE_URL, resourceUrl);
            if (addDeprecatedResourceId) {
                attachmentResult.put(WellKnownKeys.ATTACHMENT_RESOURCE_ID, resourceUrl);
            }
        }

        attachmentResult.put(WellKnownKeys.ATTACHMENT_STATE, state);

        // A sync status in the REJECTED_WITH_REASON list is reported as status REJECTED, with the
        // specific status name as the reason. Any other status is reported as its own name.
        if (Arrays.asList(SyncStatus.REJECTED_WITH_REASON).contains(attachment.getSyncStatus())) {
            attachmentResult.put(WellKnownKeys.ATTACHMENT_STATUS, SyncStatus.REJECTED.toString());
            attachmentResult.put(WellKnownKeys.ATTACHMENT_REJECTION_REASON, attachment.getSyncStatus().toString());
        } else {
            attachmentResult.put(WellKnownKeys.ATTACHMENT_STATUS, attachment.getSyncStatus().toString());
        }
        return attachmentResult;
    }

    /**
     * JSON keys and event names shared between the commands and the page's script.
     */
    protected interface WellKnownKeys {
        String RESOURCE_URL = "resourceUrl";
        String RESOURCE_CONTENT_TYPE = "contentType";

        String ATTACHMENT_STATUS = "status";
        String ATTACHMENT_STATE = "state";
        String ATTACHMENT_REJECTION_REASON = "reason";
        @Deprecated String ATTACHMENT_RESOURCE_ID = "resourceId";

        String ATTACHMENT_NAME = "name";

        String EXCEPTION_MESSAGE = "message";

        String EVENT_TYPE_CONNECTION_STATUS_CHANGED = "connection-status-changed";
        String EVENT_TYPE_MESSAGE_RECEIVED = "message-received";
        String EVENT_TYPE_MESSAGE_QUEUED = "message-queued";
        String EVENT_TYPE_MESSAGE_ACCEPTED = "message-accepted";
        String EVENT_TYPE_MESSAGE_DELIVERED = "message-delivered";
        String EVENT_TYPE_MESSAGE_EXPIRED = "message-expired";
        String EVENT_TYPE_MESSAGE_FAILED = "message-failed";
        String EVENT_TYPE_MESSAGE_REJECTED = "message-rejected";
        String EVENT_TYPE_MESSAGE_UPDATED = "message-updated";
        String EVENT_TYPE_DOCUMENT_SYNCHRONIZED = "document-synchronized";
        String EVENT_TYPE_DOCUMENT_REJECTED = "document-rejected";
        String EVENT_TYPE_ATTACHMENT_AVAILABLE = "attachment-available";
        String EVENT_TYPE_ATTACHMENT_FAILED = "attachment-failed";
        String EVENT_TYPE_ATTACHMENT_SYNCHRONIZED = "attachment-synchronized";
        String EVENT_TYPE_ATTACHMENT_REJECTED = "attachment-rejected";
        String EVENT_TYPE_DOCUMENT_CREATED = "document-created";
        String EVENT_TYPE_DOCUMENT_UPDATED = "document-updated";
        String EVENT_TYPE_DOCUMENT_DELETED = "document-deleted";
        String EVENT_TYPE_SYNCHRONIZATION_COMPLETE = "synchronization-complete";
    }

    protected interface WellKnownStrings {
        String CONTENT_TYPE_NOT_SPECIFIED = "Content type not specified";
        String RESOURCE_NOT_SPECIFIED = "Resource not specified";
        String IDENTIFIER_NOT_SPECIFIED = "Identifier not specified";
        String DESCRIPTOR_NOT_SPECIFIED = "Descriptor not specified";
        String TYPE_NOT_SPECIFIED = "Type not specified";
        String NAME_NOT_SPECIFIED = "Name not specified";

        String RESOURCE_NOT_FOUND = "Resource not found";
        String DOCUMENT_NOT_FOUND = "Document not found";
        String ATTACHMENT_NOT_FOUND = "Attachment not found";
        String MESSAGE_NOT_FOUND = "Message not found";

        String DUPLICATE_DOCUMENT_IDENTIFIER = "Duplicate document identifier";
        String DUPLICATE_ATTACHMENT_NAME = "Duplicate attachment name";

        String INVALID_FILTER = "Invalid filter: ";

        String FIELDS_NOT_SPECIFIED = "Fields not specified";
    }

    /**
     * A subclass implements tryExecute to return true or false. Before returning false, it records
     * its outcome with setResponse or setFailureResponse. run then turns the outcome into exactly
     * one callback, unless the bridge was destroyed.
     */
    protected abstract class BridgeRunnable implements Runnable {
        private final String caption;
        private final String callbackId;
        private final String callbackIdFailure;
        private final String callbackIdError;
        /**
         * Holds the success payload or the failure message, depending on what tryExecute returned.
         */
        private String response;
        private AiqError error;
        /**
         * Set by a subclass to pass useApply=true to the page's success callback when a response
         * exists.
         */
        protected boolean useApply;
        private JSONObject connectionFailureDetails = null;

        public BridgeRunnable(String caption) {
            this(caption, null, null, null);
        }

        public BridgeRunnable(String caption, String callbackId, String callbackIdFailure, String callbackIdError) {
            this.caption = caption;
            this.callbackId = callbackId;
            this.callbackIdFailure = callbackIdFailure;
            this.callbackIdError = callbackIdError;
        }

        public String getResponse() {
            return response;
        }

        public AiqError getError() {
            return error;
        }

        @Override
        public void run() {
            try {
                boolean success;
                Log.d(TAG, "Executing [command]: [" + caption + "]");

                Exception exception = null;
                try {
                    success = tryExecute();
                } catch (Exception e) {
                    success = false;
                    exception = e;
                } catch (OutOfMemoryError e) {
                    Log.e(Bridge.TAG, "Out of memory while running bridge methods", e);
                    invokeCallback(callbackIdFailure, "", AiqError.OutOfMemoryError, null);
                    return;
                }

                // The work is done, but once destroyed no callback is sent, because the page may
                // no longer exist.
                if (isDestroyed) {
                    return;
                }

                if (success) {
                    onSuccess();
                } else {
                    onFailure(exception);
                }
            }  catch (Exception e) {
                Log.e(TAG, "Exception from callback after [command]: [" + caption + "]", e);
            }
        }

        protected void onSuccess() {
            Log.d(TAG, "Success from [command]: [" + caption + "]");

            String optionalResult = getResponse();

            // With no response, the three-id fireCallbackWithString form is used. Otherwise the
            // response is sent to callbackId alone, with useApply chosen by the field.
            if (optionalResult == null) {
                invokeCallback(callbackId, callbackIdFailure, callbackIdError);
            } else {
                if (useApply) {
                    invokeCallback(callbackId, optionalResult, true, true);
                } else {
                    invokeCallback(callbackId, optionalResult);
                }
            }
        }

        protected void onFailure(Exception exception) throws JSONException {
            String message;
            AiqError error;

            // A null exception means tryExecute returned false, so the message and error come from
            // setFailureResponse. If setResponse was used instead, that text is sent as the
            // failure message.
            if (exception == null) {
                message = getResponse();
                error = getError();
                Log.d(TAG, "Failure from [command, message, error]: [" + caption + ", " + message + ", " + error + "]");
            } else {
                // A thrown exception becomes {"message": ...} with ContainerError. Any connection
                // details recorded before the throw are still sent.
                message = convertExceptionToJsonString(exception);
                error = AiqError.ContainerError;
                Log.e(TAG, "Exception from [command]: [" + caption + "]", exception);
            }

            // Goes to callbackIdFailure, so it is skipped entirely when that id is empty or "0".
            invokeCallback(callbackIdFailure, message, error, connectionFailureDetails);
        }

        protected void setResponse(String response) {
            this.response = response;
        }

        protected abstract boolean tryExecute() throws Exception;

        protected void setFailureResponse(String message, AiqError error) {
            this.response = message;
            this.error = error;
        }

        /**
         * The details are only read on the failure path, in onFailure.
         */
        protected void setFailureResponse(String message, AiqError error, JSONObject connectionFailureDetails) {
            setFailureResponse(message, error);
            this.connectionFailureDetails = connectionFailureDetails;
        }
    }

    /**
     * A fire-and-forget command: success sends nothing. Only an Exception is reported, as
     * {"message": ...} to the same callbackId. An Error thrown by tryExecute is not caught here.
     */
    protected abstract class SimpleRunnable implements Runnable {
        private final String caption;
        private final String callbackId;

        public SimpleRunnable(String caption, String callbackId) {
            this.caption = caption;
            this.callbackId = callbackId;
        }

        @Override
        public void run() {
            try {
                Log.d(TAG, "Executing [command]: [" + caption + "]");

                Exception exception = null;
                try {
                    tryExecute();
                } catch (Exception e) {
                    exception = e;
                }

                // As in BridgeRunnable, an exception after destroy is dropped, not reported.
                if (isDestroyed) {
                    return;
                }

                if (exception != null) {
                    onException(exception);
                }
            }  catch (Exception e) {
                Log.e(TAG, "Exception from callback after [command]: [" + caption + "]", e);
            }
        }

        protected void onException(Exception exception) throws JSONException {
            Log.e(TAG, "Exception from [command]: [" + caption + "]", exception);
            invokeCallback(callbackId, convertExceptionToJsonString(exception));
        }

        protected abstract void tryExecute() throws Exception;
    }
}
