/*
 * Exposes the app's local document and attachment store to JavaScript in a WebView. Each public
 * method logs its arguments, then passes a BridgeRunnable to beginAsync; the runnable's tryExecute
 * validates input, scopes every lookup to the solution reported by the controller, calls
 * LocalStorage, and either sets a reply or a failure carrying an AiqError code. Checks run in a
 * fixed order before any write: required arguments, then document existence, then attachment
 * existence or absence. Attachment writes stream content from a content URI or a URL into the
 * store, then re-read the stored attachment to build the JSON reply through
 * createAttachmentResult.
 */
package com.melvovel.aiq.jsapi;

import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.melvovel.aiq.protocol.LocalAttachment;
import com.melvovel.aiq.protocol.LocalDocument;
import com.melvovel.aiq.store.LocalStorage;
import com.melvovel.aiq.store.StoreException;
import com.melvovel.aiq.ui.web.WebViewController;
import com.melvovel.aiq.utils.StringUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalStorageBridge extends Bridge {

    // Constants
    private static final String TAG = LocalStorageBridge.class.getSimpleName();
    /**
     * Public so the code that registers this bridge with the WebView can use the same name
     * JavaScript calls it under.
     */
    public static final String JS_NAMESPACE = "LocalStorage";

    // Private members
    private final LocalStorage localStorage;

    /**
     * The store is supplied by the caller and kept for the bridge's lifetime; every operation
     * below goes through this one instance.
     */
    public LocalStorageBridge(WebViewController controller, LocalStorage localStorage) {
        super(controller);

        this.localStorage = localStorage;
    }

    @JavascriptInterface
    public void getDocument(final String id, final String success, final String failure, final String error) {

        Log.d(TAG, "getDocument called [id, success, failure, error]: ["
                + id + ", " + success + ", " + failure + ", " + error + "]");

        // The work is queued through beginAsync, and this method returns to JavaScript at once;
        // the answer arrives later through the callbacks.
        beginAsync(new BridgeRunnable("getDocument", success, failure, error) {
            @Override
            protected boolean tryExecute() throws Exception {
                // tryExecute returns false after setting a failure response and true once a reply
                // has been set; the same convention holds in every runnable in this class.
                if (StringUtils.isEmpty(id)) {
                    setFailureResponse("Identifier not specified", AiqError.InvalidArgumentError);
                    return false;
                }

                // The store returns the document already serialized, so it is passed straight
                // through without building a LocalDocument; null means no document with this id
                // exists within the current solution.
                String output = localStorage.getDocumentAsString(id, WebViewController.getSolutionForApplication());
                if (output == null) {
                    setFailureResponse("Document not found", AiqError.IdNotFoundError);
                    return false;
                } else {
                    // This reply goes through the controller using the success callback name
                    // explicitly, while most other methods call the runnable's own setResponse.
                    controller.setResponse(success, output);
                    return true;
                }
            }
        });
    }

    /**
     * jsonFilter is optional: an empty or missing filter lists every document of the type in the
     * current solution.
     */
    @JavascriptInterface
    public void getDocuments(final String type, final String jsonFilter, final String success, final String failure, final String error) {

        Log.d(TAG, "getDocuments called [type, success, failure, error]: ["
                + type + ", " + success + ", " + failure + ", " + error + "]");

        beginAsync(new BridgeRunnable("getDocuments", success, failure, error) {
            @Override
            protected boolean tryExecute() throws Exception {
                if (StringUtils.isEmpty(type)) {
                    setFailureResponse("Type not specified", AiqError.InvalidArgumentError);
                    return false;
                }

                // Parse the optional filter and return the list of all documents
                try {
                    // A malformed filter makes the JSONObject constructor throw JSONException,
                    // which is not caught here and leaves tryExecute as an exception.
                    JSONObject filterObject = StringUtils.isEmpty(jsonFilter) ? null : new JSONObject(jsonFilter);

                    // Filtering happens inside the store; this method only forwards the parsed
                    // filter and the serialized list it returns.
                    controller.setResponse(success, localStorage.getAllDocumentsByTypeAsString(type, filterObject, WebViewController.getSolutionForApplication()));
                    return true;
                } catch (PatternSyntaxException e) {
                    // The store can raise PatternSyntaxException while applying the filter; it is
                    // turned into an invalid-argument failure that names the pattern that did not
                    // compile.
                    setFailureResponse("Invalid filter: " + e.getPattern(), AiqError.InvalidArgumentError);
                }
                // Reached only after the PatternSyntaxException branch has set its failure
                // response.
                return false;
            }
        });
    }

    /**
     * Creates a document of the given type from a JSON string of fields, rejecting an id that
     * already exists in the current solution.
     */
    @JavascriptInterface
    public void createDocument(final String type, final String jsonObject, final String success, final String failure, final String error) {

        Log.d(TAG, "createDocument called [type, success, failure, error]: ["
                + type + ", " + success + ", " + failure + ", " + error + "]");

        beginAsync(new BridgeRunnable("createDocument", success, failure, error) {
            @Override
            protected boolean tryExecute() throws Exception {

                if (StringUtils.isEmpty(type)) {
                    setFailureResponse("Type not specified", AiqError.InvalidArgumentError);
                    return false;
                }
                if (StringUtils.isEmpty(jsonObject)) {
                    setFailureResponse("Fields not specified", AiqError.InvalidArgumentError);
                    return false;
                }

                // The solution is read once and reused for both construction and the duplicate
                // check, so both see the same scope.
                String solution = controller.getSolutionForApplication();

                LocalDocument document;

                try {
                    // Any JSONException while building the document is reported as missing fields
                    // rather than as a separate parse error.
                    document = new LocalDocument(jsonObject, type, solution);
                } catch (JSONException e) {
                    setFailureResponse("Fields not specified", AiqError.InvalidArgumentError);
                    return false;
                }

                // The id comes from the constructed document, so the duplicate check runs only
                // after parsing succeeds. Rejecting here keeps insert from being called with an
                // existing id.
                if (localStorage.documentExists(document.getId(), solution)) {
                    setFailureResponse("Duplicate document identifier", AiqError.InvalidArgumentError);
                    return false;
                }

                localStorage.insert(document);
                // The reply is the document's data as held in memory after insert, not a fresh
                // read from the store.
                setResponse(document.getDocumentData());
                return true;
            }
        });
    }

    /**
     * Replaces a stored document's content with the given JSON while keeping its stored type.
     */
    @JavascriptInterface
    public void updateDocument(final String id, final String jsonObject, final String success, final String failure, final String error) {

        Log.d(TAG, "updateDocument called [id, success, failure, error]: ["
                + id + ", " + success + ", " + failure + ", " + error + "]");

        beginAsync(new BridgeRunnable("updateDocument", success, failure, error) {
            @Override
            protected boolean tryExecute() throws Exception {
                if (StringUtils.isEmpty(id)) {
                    setFailureResponse("Identifier not specified", AiqError.InvalidArgumentError);
                    return false;
                }
                if (StringUtils.isEmpty(jsonObject)) {
                    setFailureResponse("Fields not specified", AiqError.InvalidArgumentError);
                    return false;
                }

                String solution = controller.getSolutionForApplication();

                // Loading the full document first both proves it exists and supplies the type
                // reused on the next step.
                LocalDocument document = localStorage.getDocument(id, solution);

                if (document == null) {
                    setFailureResponse("Document not found", AiqError.IdNotFoundError);
                    return false;
                }

                // Passing the document's own type back in keeps the type unchanged. Invalid JSON
                // throws JSONException here and leaves tryExecute without a failure response.
                document.setDocumentContentAndType(new JSONObject(jsonObject), document.getType());

                localStorage.update(document);
                // The document is read back after update, so the reply shows what the store
                // actually saved.
                setResponse(localStorage.getDocument(id, solution).getDocumentData());
                return true;
            }
        });
    }

    /**
     * Deletes a document by id within the current solution and replies with an empty string.
     */
    @JavascriptInterface
    public void deleteDocument(final String id, final String success, final String failure, final String error) {

        Log.d(TAG, "deleteDocument called [id, success, failure, error]: ["
                + id + ", " + success + ", " + failure + ", " + error + "]");

        beginAsync(new BridgeRunnable("deleteDocument", success, failure, error) {
            @Override
            protected boolean tryExecute() throws Exception {
                if (StringUtils.isEmpty(id)) {
                    setFailureResponse("Identifier not specified", AiqError.InvalidArgumentError);
                    return false;
                }

                String solution = controller.getSolutionForApplication();
                // Checking existence first lets a missing id produce IdNotFoundError instead of a
                // delete that silently does nothing.
                if (localStorage.documentExists(id, solution) == false) {
                    setFailureResponse("Document not found", AiqError.IdNotFoundError);
                    return false;
                }

                localStorage.delete(id, solution);
                setResponse("");
                return true;
            }
        });
    }

    /**
     * Lists a document's attachments as a JSON array of name, content type and resource URL
     * objects.
     */
    @JavascriptInterface
    public void getAttachments(final String id, final String success, final String failure, final String error) {

        Log.d(TAG, "getAttachments called [id, success, failure, error]: ["
                + id + ", " + success + ", " + failure + ", " + error + "]");

        beginAsync(new BridgeRunnable("getAttachments", success, failure, error) {
            @Override
            protected boolean tryExecute() throws Exception {
                if (StringUtils.isEmpty(id)) {
                    setFailureResponse("Identifier not specified", AiqError.InvalidArgumentError);
                    return false;
                }

                String solution = controller.getSolutionForApplication();
                if (localStorage.documentExists(id, solution) == false) {
                    setFailureResponse("Document not found", AiqError.IdNotFoundError);
                    return false;
                }

                // An existing document with no attachments gives an empty list, so the reply is
                // "[]".
                List<LocalAttachment> attachments =
                        localStorage.getAttachmentsForDocument(id, solution);

                // Each entry goes through createAttachmentResult, so every listed URL gets its own
                // fresh version suffix.
                JSONArray result = new JSONArray();
                for (LocalAttachment attachment : attachments) {
                    result.put(createAttachmentResult(attachment));
                }

                setResponse(result.toString());
                return true;
            }
        });
    }

    /**
     * Returns one attachment's metadata; a missing document and a missing attachment are told
     * apart by IdNotFoundError versus NameNotFoundError.
     */
    @JavascriptInterface
    public void getAttachment(final String id, final String attachmentName,
                              final String success, final String failure, final String error) {

        Log.d(TAG, "getAttachment called [id, attachmentName, success, failure, error]: ["
                + id + ", " + attachmentName + ", " + success + ", " + failure + ", " + error + "]");

        beginAsync(new BridgeRunnable("getAttachment", success, failure, error) {
            @Override
            protected boolean tryExecute() throws Exception {
                if (StringUtils.isEmpty(id)) {
                    setFailureResponse("Identifier not specified", AiqError.InvalidArgumentError);
                    return false;
                }
                if (StringUtils.isEmpty(attachmentName)) {
                    setFailureResponse("Name not specified", AiqError.InvalidArgumentError);
                    return false;
                }

                String solution = controller.getSolutionForApplication();
                // The document check comes before the attachment lookup so the caller learns which
                // of the two is absent.
                if (localStorage.documentExists(id, solution) == false) {
                    setFailureResponse("Document not found", AiqError.IdNotFoundError);
                    return false;
                }

                LocalAttachment attachment = localStorage.getAttachment(id, attachmentName, solution);
                if (attachment == null) {
                    setFailureResponse("Attachment not found", AiqError.NameNotFoundError);
                    return false;
                }

                setResponse(createAttachmentResult(attachment).toString());
                return true;
            }
        });
    }

    /**
     * Adds an attachment to an existing document. The JSON must carry contentType and resourceUrl
     * and may carry name; the content is read from that resource and stored under the document.
     */
    @JavascriptInterface
    public void createAttachment(final String id, final String jsonObject,
                                 final String success, final String failure, final String error) {

        Log.d(TAG, "createAttachment called [id, jsonObject, success, failure, error]: ["
                + id + ", " + jsonObject + ", " + success + ", " + failure + ", " + error + "]");

        beginAsync(new BridgeRunnable("createAttachment", success, failure, error) {
            @Override
            protected boolean tryExecute() throws Exception {
                if (StringUtils.isEmpty(id)) {
                    setFailureResponse("Identifier not specified", AiqError.InvalidArgumentError);
                    return false;
                }
                if (StringUtils.isEmpty(jsonObject)) {
                    setFailureResponse("Fields not specified", AiqError.InvalidArgumentError);
                    return false;
                }

                // Unparseable JSON throws JSONException here, which leaves tryExecute as an
                // exception rather than a failure response.
                JSONObject jsonParams = new JSONObject(jsonObject);

                // With a null fallback, a missing key yields null, and the empty check treats null
                // and "" alike.
                String contentType = jsonParams.optString("contentType", null);
                if (StringUtils.isEmpty(contentType)) {
                    setFailureResponse("Content type not specified", AiqError.InvalidArgumentError);
                    return false;
                }

                // The JSON key is resourceUrl even though the local variable is named resourceUri.
                String resourceUri = jsonParams.optString("resourceUrl", null);
                if (StringUtils.isEmpty(resourceUri)) {
                    setFailureResponse("Resource not specified", AiqError.InvalidArgumentError);
                    return false;
                }

                String solution = controller.getSolutionForApplication();
                if (localStorage.documentExists(id, solution) == false) {
                    setFailureResponse("Document not found", AiqError.IdNotFoundError);
                    return false;
                }

                // When no name is given, a random UUID string becomes the name. The UUID is
                // generated on every call, even when a name is present.
                String name = jsonParams.optString("name", UUID.randomUUID().toString());
                // A lookup that finds anything means the name is taken, so the request is rejected
                // before any content is fetched.
                LocalAttachment attachment = localStorage.getAttachment(id, name, solution);
                if (attachment != null) {
                    setFailureResponse("Duplicate attachment name", AiqError.InvalidArgumentError);
                    return false;
                }

                // sanitizeResourceURL comes from the Bridge superclass; its result is used below
                // only for its scheme and string form.
                Uri uri = sanitizeResourceURL(resourceUri);

                InputStream stream = null;
                // From here to the end of this method, success names this boolean, not the
                // callback string passed to createAttachment.
                boolean success;
                try {
                    // Content URIs can only be opened through the app's ContentResolver; every
                    // other scheme is handed to java.net.URL.
                    if (uri.getScheme().equals("content")) {
                        stream = controller.getContext().getContentResolver().openInputStream(uri);
                    } else {
                        // URL.openStream covers schemes such as file and http. For HTTP, a 404
                        // surfaces as FileNotFoundException and ends up in the catch below.
                        URL url = new URL(uri.toString());
                        stream = url.openStream();
                    }

                    // The store reads the stream during this call, so the stream must remain open
                    // until insert returns.
                    success = localStorage.insert(id, name, stream, contentType, solution);
                } catch (FileNotFoundException e) {
                    setFailureResponse("Resource not found", AiqError.ResourceNotFoundError);
                    return false;
                } finally {
                    // The finally block closes the stream on every path, including the early
                    // return after FileNotFoundException. Other IO errors still propagate out of
                    // tryExecute once it has run.
                    if (stream != null) {
                        stream.close();
                    }
                }

                // A false result from the store is raised as StoreException instead of a failure
                // response, so it leaves tryExecute as an exception.
                if (!success) {
                    throw new StoreException("Could not create attachment [id]: [" + id + "]");
                }

                // The attachment is read again after the insert so the reply reflects the stored
                // name, content type and local path.
                attachment = localStorage.getAttachment(id, name, solution);
                setResponse(createAttachmentResult(attachment).toString());
                return true;
            }
        });
    }

    /**
     * Replaces the content and content type of an existing attachment, taking the new content from
     * resourceUrl just as createAttachment does.
     */
    @JavascriptInterface
    public void updateAttachment(final String id, final String attachmentName, final String jsonObject,
                                 final String success, final String failure, final String error) {

        Log.d(TAG, "updateAttachment called [id, name, success, failure, error]: ["
                + id + ", " + attachmentName + ", " + success + ", " + failure + ", " + error + "]");

        beginAsync(new BridgeRunnable("updateAttachment", success, failure, error) {
            @Override
            protected boolean tryExecute() throws Exception {
                if (StringUtils.isEmpty(id)) {
                    setFailureResponse("Identifier not specified", AiqError.InvalidArgumentError);
                    return false;
                }
                if (StringUtils.isEmpty(attachmentName)) {
                    setFailureResponse("Name not specified", AiqError.InvalidArgumentError);
                    return false;
                }
                if (StringUtils.isEmpty(jsonObject)) {
                    setFailureResponse("Fields not specified", AiqError.InvalidArgumentError);
                    return false;
                }

                JSONObject jsonParams = new JSONObject(jsonObject);

                String contentType = jsonParams.optString("contentType", null);
                if (StringUtils.isEmpty(contentType)) {
                    setFailureResponse("Content type not specified", AiqError.InvalidArgumentError);
                    return false;
                }

                String resourceUri = jsonParams.optString("resourceUrl", null);
                if (StringUtils.isEmpty(resourceUri)) {
                    setFailureResponse("Resource not specified", AiqError.InvalidArgumentError);
                    return false;
                }

                String solution = controller.getSolutionForApplication();
                if (localStorage.documentExists(id, solution) == false) {
                    setFailureResponse("Document not found", AiqError.IdNotFoundError);
                    return false;
                }

                // Unlike createAttachment, the attachment must already exist here, and its name is
                // taken from the argument, never generated.
                LocalAttachment attachment = localStorage.getAttachment(id, attachmentName, solution);
                if (attachment == null) {
                    setFailureResponse("Attachment not found", AiqError.NameNotFoundError);
                    return false;
                }

                Uri uri = sanitizeResourceURL(resourceUri);

                InputStream stream = null;
                boolean success;
                try {

                    if (uri.getScheme().equals("content")) {
                        stream = controller.getContext().getContentResolver().openInputStream(uri);
                    } else {
                        URL url = new URL(uri.toString());
                        stream = url.openStream();
                    }

                    // Other metadata, such as the name, is not passed to the store; only the
                    // content stream and content type are handed over.
                    success = localStorage.updateAttachmentContent(id, attachmentName, stream, contentType, solution);
                } catch (FileNotFoundException e) {
                    setFailureResponse("Resource not found", AiqError.ResourceNotFoundError);
                    return false;
                } finally {
                    if (stream != null) {
                        stream.close();
                    }
                }

                if (!success) {
                    throw new StoreException("Could not update attachment [id]: [" + id + "]");
                }

                // Re-reading gives a reply built from the updated record, with a new version
                // suffix on its URL.
                attachment = localStorage.getAttachment(id, attachmentName, solution);
                setResponse(createAttachmentResult(attachment).toString());
                return true;
            }
        });
    }

    /**
     * Removes a single attachment after confirming that both the document and the named attachment
     * exist, then replies with an empty string.
     */
    @JavascriptInterface
    public void deleteAttachment(final String id, final String attachmentName,
                                 final String success, final String failure, final String error) {

        Log.d(TAG, "deleteAttachment called [id, success, failure, error]: ["
                + id + ", " + success + ", " + failure + ", " + error + "]");

        beginAsync(new BridgeRunnable("deleteAttachment", success, failure, error) {
            @Override
            protected boolean tryExecute() throws Exception {
                if (StringUtils.isEmpty(id)) {
                    setFailureResponse("Identifier not specified", AiqError.InvalidArgumentError);
                    return false;
                }
                if (StringUtils.isEmpty(attachmentName)) {
                    setFailureResponse("Name not specified", AiqError.InvalidArgumentError);
                    return false;
                }

                String solution = controller.getSolutionForApplication();
                if (localStorage.documentExists(id, solution) == false) {
                    setFailureResponse("Document not found", AiqError.IdNotFoundError);
                    return false;
                }

                LocalAttachment attachment = localStorage.getAttachment(id, attachmentName, solution);
                if (attachment == null) {
                    setFailureResponse("Attachment not found", AiqError.NameNotFoundError);
                    return false;
                }

                // This local boolean shadows the success callback name from here on. A false
                // result becomes a StoreException rather than a failure response.
                boolean success = localStorage.delete(id, attachmentName, solution);
                if (!success) {
                    throw new StoreException("Could not delete attachment [id]: [" + id + "]");
                }

                setResponse("");
                return true;
            }
        });
    }

    /**
     * Builds the JSON object that every attachment reply uses. JSONException from put is declared
     * and passes up to the calling tryExecute.
     */
    private JSONObject createAttachmentResult(LocalAttachment attachment) throws JSONException {
        // A new random UUID is appended on every call, so two results for the same unchanged
        // attachment carry different resourceUrl strings, for example path?__aiq_version= followed
        // by two distinct UUIDs.
        String resourceUri = attachment.getLocalPath() + "?__aiq_version=" + UUID.randomUUID().toString();

        JSONObject returnObj = new JSONObject();
        returnObj.put("name", attachment.getName());
        returnObj.put("contentType", attachment.getContentType());
        // The URL returned to JavaScript is the local path with the suffix added, not the
        // resourceUrl the caller originally supplied.
        returnObj.put("resourceUrl", resourceUri);
        return returnObj;
    }

}
