/*
 * Exposes document and attachment create, read, update and delete, plus event subscription, to
 * JavaScript running in a WebView, always scoped to the solution returned by
 * WebViewController.getSolutionForApplication(). Each JavaScript call wraps its work in a
 * BridgeRunnable handed to beginAsync, which reports through the success, failure or error
 * callback ids the script passed in. Document mutations use DataSyncRunnable, which records the
 * affected id and, on success, adds it to locallyChanged. When the sync layer later reports an
 * event through DataSyncEventListener, that flag is popped and sent to JavaScript as isLocal. The
 * bind and unbind calls store and remove callback ids in DataSyncCallbackRepository, and the
 * listener looks them up each time an event arrives.
 */
package com.melvovel.aiq.jsapi;

import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.melvovel.aiq.protocol.Attachment;
import com.melvovel.aiq.protocol.Document;
import com.melvovel.aiq.protocol.SyncStatus;
import com.melvovel.aiq.store.DocumentStore;
import com.melvovel.aiq.synchronization.SyncServiceConnector;
import com.melvovel.aiq.synchronization.notifications.SyncEventListener;
import com.melvovel.aiq.synchronization.notifications.SyncEventType;
import com.melvovel.aiq.ui.web.WebViewController;
import com.melvovel.aiq.utils.StringUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface for metadata sync operations to navigate the object hierarchy and create, read, update or delete objects.
 *
 * <h3>The object hierarchy</h3>
 * <p>There are three layers in the object hierarchy:</p>
 * <ol>
 * <li>Solution</li>
 * <li>Document</li>
 * <li>Attachment</li>
 * </ol>
 * <p>The solution is the root object which is never directly created, changed or deleted, only the current solution can
 * be accessed. The child of the solution is a document. An attachment belongs directly under a document.</p>
 * <p>An attachment can have any value in the contentType field.</p>
 */
public final class DataSyncBridge extends Bridge {

    /**
     * The namespace under which this API is available in JavaScript running in the AIQ tablet.
     */
    public static final String JS_NAMESPACE = "DataSync";

    /**
     * Every log line in this class uses this tag, including those from the inner runnables and the
     * event listener.
     */
    private static final String TAG = DataSyncBridge.class.getSimpleName();

    /**
     * Backs every read and write below. Each lookup passes the current solution, so documents from
     * other solutions are never visible through this bridge.
     */
    private final DocumentStore documentStore;
    /**
     * A single listener instance, handed out by getSyncEventListener(). Its handlers run the
     * invoke*EventCallbacks methods of this bridge against callbackRepository.
     */
    private final DataSyncEventListener syncEventListener = new DataSyncEventListener();
    /**
     * Holds the JavaScript callback ids registered by the bind methods and removed by unbind. The
     * listener queries it on every event, so a callback stays live until it is explicitly unbound.
     */
    private final DataSyncCallbackRepository callbackRepository = new DataSyncCallbackRepository();
    /**
     * Ids of documents changed through this bridge whose matching sync event has not yet arrived.
     * DataSyncRunnable.onSuccess adds an id and onDocumentSyncEvent removes it, so membership
     * becomes the isLocal value. It is used both by the worker runnables and by whatever thread
     * delivers sync events. Two local changes to the same id before an event arrives leave a
     * single entry, because a set ignores duplicates, so the first matching event consumes it.
     */
    private final Set<String> locallyChanged = new HashSet<String>();

    /**
     * Construct an instance of the DataSync JavaScript API implementation.
     * <p>
     * All RPC calls made from JavaScript are marshalled to a new Thread, and all responses are marshalled back to the
     * main (WebView) thread.
     *
     * @param webViewController WebViewController instance associated with the WebView executing the JavaScript client.
     * @param documentStore     the document store.
     */
    public DataSyncBridge(WebViewController webViewController, DocumentStore documentStore) {
        // The base Bridge keeps the controller; the code below reaches it as controller to send
        // responses and to obtain the Android Context.
        super(webViewController);

        this.documentStore = documentStore;
    }

    /**
     * Returns the live repository that bind and unbind modify, so registrations changed through it
     * are the ones the listener sees.
     */
    public DataSyncCallbackRepository getCallbackRepository() {
        return callbackRepository;
    }

    /**
     * Get the document identified by the specified identifier.
     * <p>
     * The name of the JavaScript function and its parameters:
     * <code>DataSync.getDocument(id, success, failure, error)</code>
     *
     * @param id       the identifier of the requested document.
     * @param success  identifier of the JavaScript callback function to invoke upon success.
     * @param failure  identifier of the JavaScript callback function to invoke upon ordinary failure.
     * @param error    identifier of the JavaScript callback function to invoke upon error.
     *<pre><code>
     *  // register callbacks
     *  success = aiq.callback.register(function(document) {
     *       // handle document
     *       aiq.callback.unregister([success, failure]);
     *   });
     *  failure = aiq.callback.register(function(errMsg) {
     *       // handle error
     *       aiq.callback.unregister([success, failure]);
     *   });
     *  // call getDocument
     *  DataSync.getDocument('f9692906-e1bd-44aa-a4ab-2068adc17609', success, failure, '');
     *</code></pre>
     */
    @JavascriptInterface
    public void getDocument(final String id, final String success, final String failure, final String error) {
        // The JavaScript call returns right after queuing the runnable. The document, or a failure
        // message, arrives later through the callback ids captured here.
        Log.d(TAG, "getDocument called [id, success, failure, error]: [" +
                id + ", " + success + ", " + failure + ", " + error + "]");

        beginAsync(new BridgeRunnable("getDocument", success, failure, error) {
            @Override
            protected boolean tryExecute() throws Exception {
                // tryExecute returns true only on the path that set a success response. Every
                // other path sets a failure response and returns false.
                boolean result = false;

                if (StringUtils.isEmpty(id)) {
                    // An empty or null id fails fast with InvalidArgumentError, before the store
                    // is touched.
                    setFailureResponse("Identifier not specified", AiqError.InvalidArgumentError);
                } else {
                    // The store hands back the document already serialized as JSON text, and that
                    // text is passed to JavaScript unchanged.
                    String documentJson = documentStore.getDocumentAsString(id, WebViewController.getSolutionForApplication());

                    // A null result means no document with this id exists in the current solution.
                    // It is reported as IdNotFoundError rather than thrown.
                    if (documentJson == null) {
                        setFailureResponse("Document not found", AiqError.IdNotFoundError);
                    } else {
                        controller.setResponse(success, documentJson);
                        result = true;
                    }
                }

                return result;
            }
        });
    }

    /**
     * Get a list of all documents of the specified type, in JSON serialized format.
     * <p>
     * The name of the JavaScript function and its parameters:
     * <code>DataSync.getDocuments(type, filter, success, failure, error)</code>
     *
     * @param type     the type of documents to retrieve.
     * @param filter   the JSON string containing regular expression(s) as property filter.
     * @param success  identifier of the JavaScript callback function to invoke upon success.
     * @param failure  identifier of the JavaScript callback function to invoke upon ordinary failure.
     * @param error    identifier of the JavaScript callback function to invoke upon error.
     *<pre><code>
     *  // register callbacks
     *  success = aiq.callback.register(function(documents) {
     *       // handle documents: what to do?
     *       aiq.callback.unregister([success, failure]);
     *   });
     *  failure = aiq.callback.register(function(errMsg) {
     *       // handle error: what to do?
     *       aiq.callback.unregister([success, failure]);
     *   });
     *  // call getDocuments
     *  DataSync.getDocuments('activity-item', '{"type":["ASK$", "TOOL$"]}', success, failure, '');
     *</code></pre>
     */
    @JavascriptInterface
    public void getDocuments(final String type, final String filter, final String success, final String failure, final String error) {
        Log.d(TAG, "getDocuments called [type, success, failure, error]: [" +
                type + ", " + success + ", " + failure + ", " + error + "]");

        beginAsync(new BridgeRunnable("getDocuments", success, failure, error) {
            @Override
            protected boolean tryExecute() throws Exception {
                // Checks run in a fixed order that decides the message. For example, "" gives Type
                // not specified, while "_users" passes the empty check and gives Restricted type.
                boolean result = false;

                if (StringUtils.isEmpty(type)) {
                    setFailureResponse("Type not specified", AiqError.InvalidArgumentError);
                } else if (type.startsWith("_")) {
                    setFailureResponse("Restricted type", AiqError.InvalidArgumentError);
                } else {
                    try {
                        // A null filter means no property filtering. A non-empty filter must be a
                        // JSON object; malformed text throws JSONException, which is not caught
                        // here and leaves tryExecute for the base runnable to handle.
                        JSONObject filterJson = null;

                        if (!StringUtils.isEmpty(filter)) {
                            filterJson = new JSONObject(filter);
                        }

                        // Only documents whose status falls in NOT_DELETED_NOR_REJECTED are
                        // listed. Filter values are regular expressions per property, as in
                        // {"type":["ASK$","TOOL$"]}, so an unbalanced pattern such as "[" surfaces
                        // as the PatternSyntaxException caught below.
                        String documentsJson = documentStore.getAllDocumentsByTypeAndLaunchableWithStatusAsString(type, null, SyncStatus.NOT_DELETED_NOR_REJECTED,
                                filterJson, WebViewController.getSolutionForApplication());
                        controller.setResponse(success, documentsJson);
                        result = true;
                    } catch (PatternSyntaxException e) {
                        // getPattern() returns the expression that failed to compile, so the
                        // failure message names the bad filter entry.
                        setFailureResponse("Invalid filter: " + e.getPattern(), AiqError.InvalidArgumentError);
                    }
                }

                return result;
            }
        });
    }

    /**
     * Create a new document of the specified type with the specified fields.
     * <p>
     * The name of the JavaScript function and its parameters:
     * <code>DataSync.createDocument(type, jsonObject, success, failure, error)</code>
     * <p>The supplied field parameter is a JSON serialized document.
     *
     * @param type     the type of the document to be created.
     * @param jsonObject    JSON serialized representation of the document to be inserted.
     * @param success  identifier of the JavaScript callback function to invoke upon success.
     * @param failure  identifier of the JavaScript callback function to invoke upon ordinary failure.
     * @param error    identifier of the JavaScript callback function to invoke upon error.
     *<pre><code>
     *  // register callbacks
     *  success = aiq.callback.register(function(json) {
     *       // parse JSON: what to do?
     *       aiq.callback.unregister([success, failure]);
     *   });
     *  failure = aiq.callback.register(function(errMsg) {
     *       // handle error: what to do?
     *       aiq.callback.unregister([success, failure]);
     *   });
     *  // user with id 22455 is attendant
     *  var type = 'activity-item',
     *      jsonObject = {
     *          name: 'sample 2',
     *          priority: 'CRITICAL',
     *          attendants:
     *          [
     *              { user: "22455",  group: "" },
     *          ]
     *      };
     *  // call createDocument
     *  DataSync.createDocument(type, jsonObject, success, failure, '');
     *</code></pre>
     */
    @JavascriptInterface
    public void createDocument(final String type, final String jsonObject, final String success, final String failure, final String error) {
        // Runs on a DataSyncRunnable tagged DocumentCreated, so a successful insert also flags the
        // new document's id as locally changed.
        Log.d(TAG, "createDocument called [type, success, failure, error]: [" +
                type + ", " + success + ", " + failure + ", " + error + "]");

        beginAsync(new DataSyncRunnable("createDocument", success, failure, error, SyncEventType.DocumentCreated) {
            @Override
            protected boolean tryExecute() throws Exception {
                // The type and payload are checked for emptiness before any parsing. A null or
                // empty payload therefore never reaches the Document constructor.
                boolean result = false;

                if (StringUtils.isEmpty(type)) {
                    setFailureResponse("Type not specified", AiqError.InvalidArgumentError);
                } else if (StringUtils.isEmpty(jsonObject)) {
                    setFailureResponse("Fields not specified", AiqError.InvalidArgumentError);
                } else {
                    Document document;
                    String application = WebViewController.getSolutionForApplication();

                    try {
                        // The Document is built from the caller's JSON, the type and the current
                        // solution. The id checked below is whatever this object reports, so it
                        // comes from the payload or from the constructor, not from a separate
                        // argument.
                        document = new Document(jsonObject, type, application);
                    } catch (JSONException e) {
                        // A JSON parse error gets the same message as a missing payload. The early
                        // return means the store is never touched.
                        setFailureResponse("Fields not specified", AiqError.InvalidArgumentError);
                        return result;
                    }

                    // The duplicate check does not look at isDeleted. An id still held by a
                    // soft-deleted document therefore counts as taken and is rejected.
                    Document existingDocument = documentStore.getDocument(document.getId(), application);

                    if (existingDocument != null) {
                        setFailureResponse("Duplicate document identifier", AiqError.InvalidArgumentError);
                    } else {
                        // Records the current application as the launchable. This is set only on
                        // creation; the update path leaves it as it was.
                        document.setLaunchable(WebViewController.getCurrentApplicationId());
                        // CREATED is the status stored with a locally created document. Later
                        // updates and deletes through this bridge overwrite it with UPDATED or
                        // DELETED.
                        document.setSyncStatus(SyncStatus.CREATED);

                        documentStore.insert(document);

                        String id = document.getId();
                        // This is the three-argument setResponse of DataSyncRunnable. It sends the
                        // document data and also records the id and type; onSuccess needs that id
                        // and throws if it is empty.
                        setResponse(document.getDocumentData(), id, document.getType());

                        result = true;
                    }
                }

                return result;
            }
        });
    }

    /**
     * Update the document identified by the specified id.
     * <p>
     * The name of the JavaScript function and its parameters:
     * <code>DataSync.updateDocument(id, jsonObject, success, failure, error)</code>
     * <p>
     *
     * @param id     the identifier of the document to be updated.
     * @param jsonObject  JSON object in plain JavaScript format for content update.
     * @param success  identifier of the JavaScript callback function to invoke upon success.
     * @param failure  identifier of the JavaScript callback function to invoke upon ordinary failure.
     * @param error    identifier of the JavaScript callback function to invoke upon error.
     *<pre><code>
     *  // register callbacks
     *  success = aiq.callback.register(function(json) {
     *       // parse JSON: what to do?
     *       aiq.callback.unregister([success, failure]);
     *   });
     *  failure = aiq.callback.register(function(errMsg) {
     *       // handle error: what to do?
     *       aiq.callback.unregister([success, failure]);
     *   });
     *  // document id: f9692906-e1bd-44aa-a4ab-2068adc17609
     *  var id = f9692906-e1bd-44aa-a4ab-2068adc17609,
     *      jsonObject = {
     *          description: 'this is new description',
     *          forms: { id: "f7db2e6f-6078-4a22-a0af-d1c0a2527ca2" }
     *      };
     *  // call updateDocument
     *  DataSync.updateDocument(id, jsonObject, success, failure, '');
     *</code></pre>
     */
    @JavascriptInterface
    public void updateDocument(final String id, final String jsonObject, final String success, final String failure, final String error) {
        Log.d(TAG, "updateDocument called [id, success, failure, error]: [" +
                id + ", " + success + ", " + failure + ", " + error + "]");

        beginAsync(new DataSyncRunnable("updateDocument", success, failure, error, SyncEventType.DocumentUpdated) {
            @Override
            protected boolean tryExecute() throws Exception {
                // Same contract as the other runnables: true only after a success response has
                // been set.
                boolean result = false;

                if (StringUtils.isEmpty(id)) {
                    setFailureResponse("Identifier not specified", AiqError.InvalidArgumentError);
                } else if (StringUtils.isEmpty(jsonObject)) {
                    setFailureResponse("Fields not specified", AiqError.InvalidArgumentError);
                } else {
                    // A document flagged deleted is reported exactly like a missing one, matching
                    // how the attachment calls treat soft-deleted documents.
                    Document document = documentStore.getDocument(id, WebViewController.getSolutionForApplication());

                    if ((document == null) || document.isDeleted()) {
                        setFailureResponse("Document not found", AiqError.IdNotFoundError);
                    } else {
                        // The document's current type is passed back in, so an update can change
                        // content but never the type. new JSONObject throws JSONException on
                        // malformed input; unlike createDocument, that exception is not caught
                        // here and leaves tryExecute.
                        document.setDocumentContentAndType(new JSONObject(jsonObject), document.getType());
                        // The status becomes UPDATED on every successful update, whatever it was
                        // before, including a document still marked CREATED.
                        document.setSyncStatus(SyncStatus.UPDATED);

                        // The change is written before setResponse. The script only learns of
                        // success after the store update returned without throwing.
                        documentStore.update(document);

                        setResponse(document.getDocumentData(), id, document.getType());

                        result = true;
                    }
                }

                return result;
            }
        });
    }

    /**
     * Delete the document identified by the specified id.
     * <p>
     * The name of the JavaScript function and its parameters:
     * <code>DataSync.deleteDocument(id, success, failure, error)</code>
     *
     * @param id     the identifier of the document to be deleted.
     * @param success  identifier of the JavaScript callback function to invoke upon success.
     * @param failure  identifier of the JavaScript callback function to invoke upon ordinary failure.
     * @param error    identifier of the JavaScript callback function to invoke upon error.
     *<pre><code>
     *  // register callbacks
     *  success = aiq.callback.register(function(msg) {
     *       // handle message: what to do?
     *       aiq.callback.unregister([success, failure]);
     *   });
     *  failure = aiq.callback.register(function(errMsg) {
     *       // handle error: what to do?
     *       aiq.callback.unregister([success, failure]);
     *   });
     *  // call deleteDocument
     *  DataSync.deleteDocument("f9692906-e1bd-44aa-a4ab-2068adc17609", success, failure, '');
     *</code></pre>
     */
    @JavascriptInterface
    public void deleteDocument(final String id, final String success, final String failure, final String error) {
        Log.d(TAG, "deleteDocument called [id, success, failure, error]: [" +
                id + ", " + success + ", " + failure + ", " + error + "]");

        beginAsync(new DataSyncRunnable("deleteDocument", success, failure, error, SyncEventType.DocumentDeleted) {
            @Override
            protected boolean tryExecute() throws Exception {
                // Deletion is soft. The record stays in the store with deleted set to true and
                // status DELETED, so later calls that check isDeleted() report it as not found.
                boolean result = false;

                if (StringUtils.isEmpty(id)) {
                    setFailureResponse("Identifier not specified", AiqError.InvalidArgumentError);
                } else {
                    Document document = documentStore.getDocument(id, WebViewController.getSolutionForApplication());

                    if ((document == null) || document.isDeleted()) {
                        setFailureResponse("Document not found", AiqError.IdNotFoundError);
                    } else {
                        document.setDeleted(true);
                        document.setSyncStatus(SyncStatus.DELETED);

                        documentStore.update(document);

                        // null is sent as the message. DataSyncRunnable.onSuccess then finds no
                        // response and substitutes an empty string, while the id and type recorded
                        // here still drive the local-change flag.
                        setResponse(null, id, document.getType());
                        result = true;
                    }
                }

                return result;
            }
        });
    }

    /**
     * Get a list of all attachments associated with the specified document.
     * <p>
     * The name of the JavaScript function and its parameters:
     * <code>DataSync.getAttachments(id, success, failure, error)</code>
     *
     * @param id     the identifier of the document whose attachments are to be returned.
     * @param success  identifier of the JavaScript callback function to invoke upon success.
     * @param failure  identifier of the JavaScript callback function to invoke upon ordinary failure.
     * @param error    identifier of the JavaScript callback function to invoke upon error.
     *<pre><code>
     *  // register callbacks
     *  success = aiq.callback.register(function(json) {
     *       // parse JSON: what to do?
     *       aiq.callback.unregister([success, failure]);
     *   });
     *  failure = aiq.callback.register(function(errMsg) {
     *       // handle error: what to do?
     *       aiq.callback.unregister([success, failure]);
     *   });
     *  // call getAttachments
     *  DataSync.getAttachments("f9692906-e1bd-44aa-a4ab-2068adc17609", success, failure, '');
     *</code></pre>
     */
    @JavascriptInterface
    public void getAttachments(final String id, final String success, final String failure, final String error) {
        Log.d(TAG, "getAttachments called [id, success, failure, error]: [" +
                id + ", " + success + ", " + failure + ", " + error + "]");

        beginAsync(new BridgeRunnable("getAttachments", success, failure, error) {
            @Override
            protected boolean tryExecute() throws Exception {
                // getAttachments is a plain BridgeRunnable, so reading attachments never sets a
                // local-change flag.
                boolean result = false;

                if (StringUtils.isEmpty(id)) {
                    setFailureResponse("Identifier not specified", AiqError.InvalidArgumentError);
                } else {
                    Document document = documentStore.getDocument(id, WebViewController.getSolutionForApplication());

                    if ((document == null) || document.isDeleted()) {
                        setFailureResponse("Document not found", AiqError.IdNotFoundError);
                    } else {
                        JSONArray list = new JSONArray();

                        // Attachments whose sync status is DELETED are skipped. An empty JSON
                        // array is returned when the document has none, or when all of them are
                        // deleted.
                        for (Attachment attachment : document.getAttachments()) {
                            if (attachment.getSyncStatus() != SyncStatus.DELETED) {
                                list.put(createAttachmentResult(attachment, true));
                            }
                        }

                        // Each element is the object built by createAttachmentResult, so the list
                        // holds the same shape that getAttachment returns for a single name.
                        setResponse(list.toString());
                        result = true;
                    }
                }

                return result;
            }
        });
    }

    /**
     * Get metadata for the attachment under the specified document (i.e. its name, content type and content length).
     * <p>
     * The name of the JavaScript function and its parameters:
     * <code>DataSync.getAttachment(id, name, success, failure, error)</code>
     * <p>
     * The returned metadata is in JSON format. The returned object has the following fields: <ul> <li>name -- Attachment
     * name</li> <li>contentType -- The MIME content type of the attachment.</li> </ul>
     *
     * @param id     the identifier of the document that owns the attachment.
     * @param name   the name of the attachment whose metadata is to be returned.
     * @param success  identifier of the JavaScript callback function to invoke upon success.
     * @param failure  identifier of the JavaScript callback function to invoke upon ordinary failure.
     * @param error    identifier of the JavaScript callback function to invoke upon error.
     *<pre><code>
     *  // register callbacks
     *  success = aiq.callback.register(function(json) {
     *       // parse JSON: what to do?
     *       aiq.callback.unregister([success, failure]);
     *   });
     *  failure = aiq.callback.register(function(errMsg) {
     *       // handle error: what to do?
     *       aiq.callback.unregister([success, failure]);
     *   });
     *  // document id: f9692906-e1bd-44aa-a4ab-2068adc17609
     *  var id = f9692906-e1bd-44aa-a4ab-2068adc17609;
     *  // call getAttachment
     *  DataSync.getAttachment(id, 'test.docx', success, failure, '');
     *</code></pre>
     */
    @JavascriptInterface
    public void getAttachment(final String id, final String name, final String success, final String failure, final String error) {
        Log.d(TAG, "getAttachment called [id, success, failure, error]: [" +
                id + ", " + success + ", " + failure + ", " + error + "]");

        beginAsync(new BridgeRunnable("getAttachment", success, failure, error) {
            @Override
            protected boolean tryExecute() throws Exception {
                boolean result = false;

                if (StringUtils.isEmpty(id)) {
                    setFailureResponse("Identifier not specified", AiqError.InvalidArgumentError);
                } else if (StringUtils.isEmpty(name)) {
                    setFailureResponse("Name not specified", AiqError.InvalidArgumentError);
                } else {
                    Document document = documentStore.getDocument(id, WebViewController.getSolutionForApplication());

                    if ((document == null) || document.isDeleted()) {
                        setFailureResponse("Document not found", AiqError.IdNotFoundError);
                    } else {
                        // The lookup uses the attachments already loaded with the document, not a
                        // separate store query.
                        Attachment attachment = document.getAttachmentByName(name);

                        // An attachment that exists but carries DELETED status is reported exactly
                        // like a missing one, with NameNotFoundError.
                        if ((attachment == null) || (attachment.getSyncStatus() == SyncStatus.DELETED)) {
                            setFailureResponse("Attachment not found", AiqError.NameNotFoundError);
                        } else {
                            setResponse(createAttachmentResult(attachment, true).toString());
                            result = true;
                        }
                    }
                }

                return result;
            }
        });
    }

    /**
     * Create a new attachment with the given name, or with a random name if none is given. If an attachment with that
     * name already exists and is not marked as deleted, the call fails; a deleted one is overwritten.
     * <p>
     * The name of the JavaScript function and its parameters:
     * <code>DataSync.createAttachment(id, jsonObject, success, failure, error)</code>
     * <p>The  supplied JSON has the following fields:</p>
     * <ul>
     *  <li>contentType -- The MIME type </li>
     *  <li>resourceUrl -- The URL of the data to stream into the attachment.</li>
     *  <li>name -- the name of attachment</li>
     * </ul>
     *
     * @param id     the identifier of the document that owns the attachment.
     * @param jsonObject    JSON object in plain JavaScript format containing metadata and resource URL.
     * @param success  identifier of the JavaScript callback function to invoke upon success.
     * @param failure  identifier of the JavaScript callback function to invoke upon ordinary failure.
     * @param error    identifier of the JavaScript callback function to invoke upon error.
     *<pre><code>
     *  // register callbacks
     *  success = aiq.callback.register(function(json) {
     *       // parse JSON: what to do?
     *       aiq.callback.unregister([success, failure]);
     *   });
     *  failure = aiq.callback.register(function(errMsg) {
     *       // handle error: what to do?
     *       aiq.callback.unregister([success, failure]);
     *   });
     *  // document id: f9692906-e1bd-44aa-a4ab-2068adc17609
     *  var id = "f9692906-e1bd-44aa-a4ab-2068adc17609",
     *      name = "Image_2016_06_24-46387.jpg",
     *      photo = "",
     *      jsonObject = {
     *                      name: "Image_2016_06_24-46387.jpg",
     *                      contentType: 'application/octet-stream+base64',
     *                      resourceUrl: fileURL;
     *                  };
     *  // read photo data
     *  window.resolveLocalFileSystemURL(fileURL, function (fileEntry) {
     *      fileEntry.file(function (file) {
     *          var reader = new FileReader();
     *          // on load read data as Data URL
     *          reader.onloadend = function (event) {
     *              photo = event.target.result;
     *              jsonObject = {
     *                  name: "Image_2016_06_24-46387.jpg",
     *                  contentType: 'application/octet-stream+base64',
     *                  resourceUrl: photo;
     *              };
     *              // call createAttachment
     *              companyId = DataSync.createAttachment(id, jsonObject, success, failure, error);
     *          };
     *          reader.readAsDataURL(file);
     *      });
     *  });
     *</code></pre>
     */
    @JavascriptInterface
    public void createAttachment(final String id, final String jsonObject, final String success, final String failure, final String error) {
        Log.d(TAG, "createAttachment called [id, success, failure, error]: [" +
                id + ", " + success + ", " + failure + ", " + error + "]");

        beginAsync(new BridgeRunnable("createAttachment", success, failure, error) {
            @Override
            protected boolean tryExecute() throws Exception {
                // createAttachment uses a plain BridgeRunnable, so unlike the document operations
                // it does not flag the owning document as locally changed.
                boolean result = false;

                if (StringUtils.isEmpty(id)) {
                    setFailureResponse("Identifier not specified", AiqError.InvalidArgumentError);
                } else if (StringUtils.isEmpty(jsonObject)) {
                    setFailureResponse("Descriptor not specified", AiqError.InvalidArgumentError);
                } else {
                    // The descriptor is parsed before any store access; malformed text throws
                    // JSONException out of tryExecute. The checks then run in the order content
                    // type, resource, document, name, so the first missing item decides the
                    // failure message.
                    JSONObject descriptor = new JSONObject(jsonObject);
                    String contentType = descriptor.optString("contentType", null);

                    if (StringUtils.isEmpty(contentType)) {
                        setFailureResponse("Content type not specified", AiqError.InvalidArgumentError);
                    } else {
                        String resourceUrl = descriptor.optString("resourceUrl", null);

                        if (StringUtils.isEmpty(resourceUrl)) {
                            setFailureResponse("Resource not specified", AiqError.InvalidArgumentError);
                        } else {
                            String solution = WebViewController.getSolutionForApplication();
                            Document document = documentStore.getDocument(id, solution);

                            if ((document == null) || document.isDeleted()) {
                                setFailureResponse("Document not found", AiqError.IdNotFoundError);
                            } else {
                                // A random UUID string becomes the name only when the descriptor
                                // has no name key. It is generated on every call, even when a name
                                // is supplied.
                                String name = descriptor.optString("name", UUID.randomUUID().toString());
                                Attachment existingAttachment;

                                existingAttachment = document.getAttachmentByName(name);

                                // Overwrite gives error if already existing and not deleted
                                if ((existingAttachment != null) && (existingAttachment.getSyncStatus() != SyncStatus.DELETED)) {
                                    setFailureResponse("Duplicate attachment name", AiqError.InvalidArgumentError);
                                } else {
                                    // The raw URL goes through sanitizeResourceURL, and the result
                                    // must pass isUploadableResource before anything is opened. A
                                    // refusal returns early without touching the store.
                                    Uri resolvedUri = sanitizeResourceURL(resourceUrl);
                                    if (!isUploadableResource(resolvedUri)) {
                                        setFailureResponse("Resource not allowed", AiqError.InvalidArgumentError);
                                        return result;
                                    }
                                    InputStream is = null;

                                    try {
                                        // content URIs are read through the application's
                                        // ContentResolver. Every other scheme is converted back to
                                        // a string and opened with java.net.URL.openStream().
                                        if (resolvedUri.getScheme().equals("content")) {
                                            is = controller.getContext().getContentResolver().openInputStream(resolvedUri);
                                        } else {
                                            URL resourceURL = new URL(resolvedUri.toString());
                                            is = resourceURL.openStream();
                                        }

                                        // At this point existingAttachment is either null or
                                        // DELETED, because a live one was rejected above. null
                                        // inserts a new attachment; DELETED reuses the name.
                                        if (existingAttachment == null) {
                                            documentStore.insertAttachment(id, name, is, contentType, solution);
                                        } else {
                                            // The attachment is marked as deleted, so its content is overwritten
                                            documentStore.updateAttachmentContent(id, name, is, contentType, solution);
                                        }
                                    } catch (FileNotFoundException fnf) {
                                        // Only FileNotFoundException is turned into
                                        // ResourceNotFoundError. Any other exception from opening
                                        // or writing the stream propagates out of tryExecute.
                                        setFailureResponse("Resource not found", AiqError.ResourceNotFoundError);
                                        return result;
                                    } finally {
                                        // The finally block closes the stream on every path,
                                        // including the early return above. The store methods must
                                        // therefore finish reading it before they return.
                                        if (is != null) {
                                            is.close();
                                        }
                                    }

                                    // The document is reloaded after the write, so the returned
                                    // metadata describes what the store now holds rather than the
                                    // descriptor that was sent in.
                                    document = documentStore.getDocument(id, solution);
                                    Attachment attachment = document.getAttachmentByName(name);
                                    setResponse(createAttachmentResult(attachment, true).toString());
                                    result = true;
                                }
                            }
                        }
                    }
                }

                return result;
            }
        });
    }

    /**
     * Overwrite with the provided content the attachment with the given name.
     * <p>
     * The name of the JavaScript function and its parameters:
     * <code>DataSync.updateAttachment(id, name, jsonObject, success, failure, error)</code>
     * <p>The supplied JSON has the following fields: <ul> <li>contentType -- The MIME type</li> <li>resourceUrl --
     * The URL of the data to stream into the attachment.</li> </ul>
     *
     * @param id     the identifier of the document that owns the attachment.
     * @param name   the name of the attachment.
     * @param jsonObject    JSON object in plain JavaScript format for content update.
     * @param success  identifier of the JavaScript callback function to invoke upon success.
     * @param failure  identifier of the JavaScript callback function to invoke upon ordinary failure.
     * @param error    identifier of the JavaScript callback function to invoke upon error.
     *<pre><code>
     *  // register callbacks
     *  success = aiq.callback.register(function(json) {
     *       // parse JSON: what to do?
     *       aiq.callback.unregister([success, failure]);
     *   });
     *  failure = aiq.callback.register(function(errMsg) {
     *       // handle error: what to do?
     *       aiq.callback.unregister([success, failure]);
     *   });
     *  // document id: f9692906-e1bd-44aa-a4ab-2068adc17609
     *  var id = "f9692906-e1bd-44aa-a4ab-2068adc17609",
     *      name = "Image_2016_06_24-46387.jpg",
     *      photo = "",
     *      jsonObject = {
     *                      resourceUrl: fileURL;
     *                  };
     *  // read photo data
     *  window.resolveLocalFileSystemURL(fileURL, function (fileEntry) {
     *      fileEntry.file(function (file) {
     *          var reader = new FileReader();
     *          // on load read data as Data URL
     *          reader.onloadend = function (event) {
     *              photo = event.target.result;
     *              jsonObject = {
     *                  contentType: 'application/octet-stream+base64',
     *                  resourceUrl: photo;
     *              };
     *              // call updateAttachment
     *              companyId = DataSync.updateAttachment(id, name, jsonObject, success, failure, error);
     *          };
     *          reader.readAsDataURL(file);
     *      });
     *  });
     *</code></pre>
     */
    @JavascriptInterface
    public void updateAttachment(final String id, final String name, final String jsonObject, final String success, final String failure, final String error) {
        Log.d(TAG, "updateAttachment called [id, name, success, failure, error]: [" +
                id + ", " + name + ", " + success + ", " + failure + ", " + error + "]");

        beginAsync(new BridgeRunnable("updateAttachment", success, failure, error) {
            @Override
            protected boolean tryExecute() throws Exception {
                // Same flow as createAttachment, with three differences: the name comes from its
                // own argument, the attachment must already exist and be live, and content is
                // always written with updateAttachmentContent.
                boolean result = false;

                if (StringUtils.isEmpty(id)) {
                    setFailureResponse("Identifier not specified", AiqError.InvalidArgumentError);
                } else if (StringUtils.isEmpty(name)) {
                    setFailureResponse("Name not specified", AiqError.InvalidArgumentError);
                } else if (StringUtils.isEmpty(jsonObject)) {
                    setFailureResponse("Descriptor not specified", AiqError.InvalidArgumentError);
                } else {
                    JSONObject descriptor = new JSONObject(jsonObject);
                    // contentType is required here too. A descriptor carrying only resourceUrl
                    // fails with Content type not specified before the document is even looked up.
                    String contentType = descriptor.optString("contentType", null);

                    if (StringUtils.isEmpty(contentType)) {
                        setFailureResponse("Content type not specified", AiqError.InvalidArgumentError);
                    } else {
                        String resourceUrl = descriptor.optString("resourceUrl", null);

                        {
                            if (StringUtils.isEmpty(resourceUrl)) {
                                setFailureResponse("Resource not specified", AiqError.InvalidArgumentError);
                            } else {
                                String solution = WebViewController.getSolutionForApplication();
                                Document document = documentStore.getDocument(id, solution);

                                if ((document == null) || document.isDeleted()) {
                                    setFailureResponse("Document not found", AiqError.IdNotFoundError);
                                } else {
                                    Attachment attachment = document.getAttachmentByName(name);

                                    // Unlike createAttachment, a DELETED attachment cannot be
                                    // revived by this call; it is reported as not found.
                                    if ((attachment == null) || (attachment.getSyncStatus() == SyncStatus.DELETED)) {
                                        setFailureResponse("Attachment not found", AiqError.NameNotFoundError);
                                    } else {
                                        // The same sanitize-then-check gate as createAttachment
                                        // applies before any stream is opened.
                                        Uri resolvedUri = sanitizeResourceURL(resourceUrl);
                                        if (!isUploadableResource(resolvedUri)) {
                                            setFailureResponse("Resource not allowed", AiqError.InvalidArgumentError);
                                            return result;
                                        }
                                        InputStream is = null;

                                        try {
                                            if (resolvedUri.getScheme().equals("content")) {
                                                is = controller.getContext().getContentResolver().openInputStream(resolvedUri);
                                            } else {
                                                URL resourceURL = new URL(resolvedUri.toString());
                                                is = resourceURL.openStream();
                                            }

                                            // This call sits inside the try, so the finally block
                                            // below closes the stream whether the write succeeds
                                            // or throws.
                                            documentStore.updateAttachmentContent(id, name, is, contentType, solution);
                                        } catch (FileNotFoundException fnf) {
                                            setFailureResponse("Resource not found", AiqError.ResourceNotFoundError);
                                            return result;
                                        } finally {
                                            if (is != null) {
                                                is.close();
                                            }
                                        }

                                        // The reload picks up the attachment as stored after the
                                        // write, so the response reflects the new content rather
                                        // than the previous metadata.
                                        document = documentStore.getDocument(id, solution);
                                        attachment = document.getAttachmentByName(name);
                                        setResponse(createAttachmentResult(attachment, true).toString());
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }

                return result;
            }
        });
    }

    /**
     * Delete the attachment with the given name.
     * <p>
     * The name of the JavaScript function and its parameters:
     * <code>DataSync.deleteAttachment(id, name, success, failure, error)</code>
     *
     * @param id     the identifier of the document that owns the attachment.
     * @param name   the name of the attachment to delete.
     * @param success  identifier of the JavaScript callback function to invoke upon success.
     * @param failure  identifier of the JavaScript callback function to invoke upon ordinary failure.
     * @param error    identifier of the JavaScript callback function to invoke upon error.
     *<pre><code>
     *  // register callbacks
     *  success = aiq.callback.register(function(json) {
     *       // parse JSON: what to do?
     *       aiq.callback.unregister([success, failure]);
     *   });
     *  failure = aiq.callback.register(function(errMsg) {
     *       // handle error: what to do?
     *       aiq.callback.unregister([success, failure]);
     *   });
     *  // document id: f9692906-e1bd-44aa-a4ab-2068adc17609
     *  var id = f9692906-e1bd-44aa-a4ab-2068adc17609;
     *  // call deleteAttachment
     *  companyId = DataSync.deleteAttachment(id, "test.docx", success, failure, '');
     *</code></pre>
     */
    @JavascriptInterface
    public void deleteAttachment(final String id, final String name, final String success, final String failure, final String error) {
        Log.d(TAG, "deleteAttachment called [id, success, failure, error]: [" +
                id + ", " + success + ", " + failure + ", " + error + "]");

        beginAsync(new BridgeRunnable("deleteAttachment", success, failure, error) {
            @Override
            protected boolean tryExecute() throws Exception {
                boolean result = false;

                // deleteAttachment is a plain BridgeRunnable, so it does not flag the document as
                // locally changed.
                if (StringUtils.isEmpty(id)) {
                    setFailureResponse("Identifier not specified", AiqError.InvalidArgumentError);
                } else if (StringUtils.isEmpty(name)) {
                    setFailureResponse("Name not specified", AiqError.InvalidArgumentError);
                } else {
                    String solution = WebViewController.getSolutionForApplication();
                    Document document = documentStore.getDocument(id, solution);

                    // Here a removed document is recognized by sync status DELETED, whereas the
                    // other attachment calls test isDeleted(). deleteDocument sets both, so
                    // documents deleted through this bridge fail either way.
                    if ((document == null) || (document.getSyncStatus() == SyncStatus.DELETED)) {
                        setFailureResponse("Document not found", AiqError.IdNotFoundError);
                    } else {
                        // The attachment is fetched from the store by document id and name, rather
                        // than taken from the loaded document's list.
                        Attachment attachment = documentStore.getAttachment(id, name, solution);

                        if ((attachment == null) || (attachment.getSyncStatus() == SyncStatus.DELETED)) {
                            setFailureResponse("Attachment not found", AiqError.NameNotFoundError);
                        } else {
                            // Only the status changes; the attachment is kept. That is what makes
                            // getAttachment, getAttachments and updateAttachment ignore it, and
                            // lets createAttachment overwrite the name later.
                            attachment.setSyncStatus(SyncStatus.DELETED);

                            documentStore.updateAttachment(attachment);

                            // Success sends an empty string; no attachment data is returned.
                            setResponse("");
                            result = true;
                        }
                    }
                }

                return result;
            }
        });
    }

    /**
     * Bind attachment-specific events.
     * <p>
     * The name of the JavaScript function and its parameters:
     * <code>DataSync.bindAttachmentEvent(event, docId, attachmentName, callback)</code>
     *
     * @param event   A string with the event type.
     * @param docId          A string with the identifier of the document that owns the attachment.
     * @param attachmentName A string with name of attachment.
     * @param callback A string with JavaScript callback function identifier.
     *<pre><code>
     *  // register callback
     *  callback = aiq.callback.register(function(companyId) {
     *       // use companyId: what to do?
     *       // NOT unregister it
     *   });
     *  // document id: "f9692906-e1bd-44aa-a4ab-2068adc17609"
     *  var id = "f9692906-e1bd-44aa-a4ab-2068adc17609",
     *      name = "Image_2016_06_24-46387.jpg",
     *      eventType = "attachment-available";
     *  // call bindAttachmentEvent
     *  DataSync.bindAttachmentEvent(eventType, id, name, callback);
     *</code></pre>
     */
    @JavascriptInterface
    public void bindAttachmentEvent(String event, final String docId, String attachmentName, String callback) {
        // Binding runs synchronously on the calling thread and reports nothing back to JavaScript.
        // An empty argument or an unknown event name is only logged, so a script cannot tell a
        // failed bind from a successful one.
        Log.d(TAG, "bindAttachmentEvent called [event, docId, attachmentName, callback]: [" +
                event + ", " + docId + ", " + attachmentName + ", " + callback + "]");

        if (StringUtils.isEmpty(event) || StringUtils.isEmpty(docId) || StringUtils.isEmpty(callback)) {
            Log.w(TAG, "bindAttachmentEvent failed (event or docId or attachmentName or callback is empty)");
        } else {
            // The event name must be one of the strings recognized by getSyncEventTypeByString;
            // anything else yields null and is rejected below.
            SyncEventType eventType = getSyncEventTypeByString(event);

            if (eventType == null) {
                Log.w(TAG, "bindAttachmentEvent failed (event unknown) [event]: [" + event + "]");
            } else {
                // The event, document id and callback must be non-empty, but the attachment name
                // may be omitted. An empty name is stored as null rather than as an empty string.
                callbackRepository.registerAttachmentCallback(eventType, docId, StringUtils.isEmpty(attachmentName) ? null : attachmentName, callback);
                Log.i(TAG, "bindAttachmentEvent succeeded");
            }
        }
    }

    /**
     * Bind document-specific events.
     * <p>
     * The name of the JavaScript function and its parameters:
     * <code>DataSync.bindDocumentEvent(event, type, callback)</code>
     *
     * @param event A string with the event type.
     * @param type  A string with the document type or the document identifier.
     * @param callback A string with name of JavaScript callback function identifier.
     *<pre><code>
     *  // register callback
     *  callback = aiq.callback.register(function(msg) {
     *     // use msg: what to do?
     *     // NOT unregister it
     *  });
     *  // event type for activity-item document type; { sub: [id, type, action]}
     *  var eventType = 'document-updated',
     *      docTypeSub = '{"sub": ["link", "documents", "add"]}';
     *  // call bindDocumentEvent
     *  DataSync.bindDocumentEvent(eventType, docTypeSub, callback);
     *</code></pre>
     */
    @JavascriptInterface
    public void bindDocumentEvent(String event, final String type, String callback) {
        Log.d(TAG, "bindDocumentEvent called [event, type, callback]: [" +
                event + ", " + type + ", " + callback + "]");

        if (StringUtils.isEmpty(event) || StringUtils.isEmpty(type) || StringUtils.isEmpty(callback)) {
            Log.w(TAG, "bindDocumentEvent failed (event or type or callback is empty)");
        } else {
            SyncEventType eventType = getSyncEventTypeByString(event);

            if (eventType == null) {
                Log.w(TAG, "bindDocumentEvent failed (event unknown) [event]: [" + event + "]");
            } else {
                // The type string is stored as given. It is later matched when
                // getDocumentCallbacks is called with an event's content type and document id.
                callbackRepository.registerDocumentCallback(eventType, type, callback);
                Log.i(TAG, "bindDocumentEvent succeeded");
            }
        }
    }

    /**
     * Bind generic events not belonging to any document or attachment.
     * <p>
     *     The name of the JavaScript function and its parameters:
     * <code>DataSync.bindEvent(event, callback)</code>
     *
     * @param event event type
     * @param callback JavaScript callback function identifier. It is invoked with an empty string.
     *<pre><code>
     *  // register callback
     *  callback = aiq.callback.register(function(msg) {
     *      // use msg: what to do?
     *      // NOT unregister it
     *  });
     *  // event type for update complete
     *  var eventType = 'synchronization-complete'
     *  // call bindEvent
     *  DataSync.bindEvent(eventType, callback);
     *</code></pre>
     */
    @JavascriptInterface
    public void bindEvent(String event, String callback) {
        Log.d(TAG, "bindEvent called [event, callback]: [" + event + ", " + callback + "]");

        if (StringUtils.isEmpty(event) || StringUtils.isEmpty(callback)) {
            Log.w(TAG, "bindEvent failed (event or callback is empty)");
        } else {
            SyncEventType eventType = getSyncEventTypeByString(event);

            if (eventType == null) {
                Log.w(TAG, "bindEvent failed (event unknown) [event]: [" + event + "]");
            } else {
                // Sync-wide callbacks are keyed by event type alone, and invokeSyncEventCallbacks
                // calls each one with an empty string.
                callbackRepository.registerSyncCallback(eventType, callback);
                Log.i(TAG, "bindEvent succeeded.");
            }
        }
    }

    /**
     * Unbind callbacks for the specified callback identifiers.
     * <p>
     * The name of the JavaScript function and its parameters:
     * <code>DataSync.unbind(callbacks)</code>
     *
     * <p><strong>Warning</strong> This function has been deprecated. Use
     * {@link DataSyncBridge#unbind(String, String)} instead.</p>
     *
     * @param callbacks the JSON array of callback identifiers to unbind.
     *<pre><code>
     *  // callback handles
     *  var ch1, ch2, ch3;
     *  // register callbacks
     *  ch1 = aiq.callback.register(function(msg) {
     *      // use msg: what to do?
     *      // NOT unregister it
     *  });
     *  ch2 = aiq.callback.register(function(msg) {
     *      // use msg: what to do?
     *      // NOT unregister it
     *  });
     *  ch3 = aiq.callback.register(function(msg) {
     *      // use msg: what to do?
     *      // NOT unregister it
     *  });
     *  // handle array
     *  var arr = [ch1, ch2, ch3];
     *  // call unbind
     *  DataSync.unbind(arr);
     *</code></pre>
     **/
    @Deprecated
    @JavascriptInterface
    public void unbind(String callbacks) {
        // The argument must be the text of a JSON array of callback ids, as produced when the
        // script passes an array.
        Log.d(TAG, "unbind called [callbacks]: [" + callbacks + "]");

        try {
            // Malformed text is caught and logged. A false return from the repository is only
            // logged as not registered; JavaScript gets no feedback either way.
            if (callbackRepository.removeCallbackByCallbackId(new JSONArray(callbacks))) {
                Log.i(TAG, "unbind succeeded");
            } else {
                Log.w(TAG, "unbind failed (callbacks not registered)");
            }
        } catch (JSONException e) {
            Log.e(TAG, "unbind failed", e);
        }
    }

    /**
     * Unbind the callbacks registered for the specified event that match the given settings.
     * <p>
     * The name of the JavaScript function and its parameters:
     * <code>DataSync.unbind(event, settings)</code>
     *
     *
     * @param event the type of the callbacks to unbind.
     * @param settings the JSON of settings for the callbacks to unbind
     *                 <pre><code>
     *                 // register callbacks
     *                 var callback1 = aiq.callback.register(function(msg) {
     *                      // use msg: what to do?
     *                      // NOT unregister it
     *                  });
     *                 var callback2 = aiq.callback.register(function(msg) {
     *                      // use msg: what to do?
     *                      // NOT unregister it
     *                  });
     *                  DataSync.bindDocumentEvent(type, docTypeSub0, callback1);
     *                  DataSync.bindDocumentEvent(type, docTypeSub, callback2);
     *                  // call unbind
     *                 DataSync.unbind("document-deleted", '{"documentType":"envelope", "contentType":"test", "documentId":"1"}');
     *         </code></pre>
     *                 The registered callbacks that matches the given settings will get removed.
     *                 Allowed settings:
     *                 <ul>
     *                     <li>documentType(string) --- Type of the document, this is used only if event type is one of DocumentEvents [document-created, document-updated, document-deleted, document-synchronized. document-rejected]</li>
     *                     <li>attachmentName (string) --- Name of the attachment, this is used only if event type is one of AttachmentEvents [attachment-available, attachment-failed, attachment-synchronized, attachment-rejected]</li>
     *                     <li>contentType(string) --- Content type, this is used only if event type is one of DocumentEvents [document-created, document-updated, document-deleted, document-synchronized. document-rejected, attachment-available, attachment-failed, attachment-synchronized, attachment-rejected]</li>
     *                     <li>documentId --- Identifier of the document, this is used only for DocumentEvents or AttachmentEvents</li>
     *                 </ul>
     */
    @JavascriptInterface
    public void unbind(String event, String settings) {
        // Unlike the bind methods, the event name is not checked for emptiness before it is
        // mapped.
        Log.d(TAG, "unbind called [event, jsonObject]: [" + event + ", " + settings + "]");

        try  {
            // Malformed settings text throws JSONException, which is only logged; no callback is
            // removed.
            JSONObject settingsJson = new JSONObject(settings);
            // An unknown event name yields null from getSyncEventTypeByString, and that null is
            // passed to the repository unchanged.
            if (callbackRepository.removeCallbackByEventAndSettings(getSyncEventTypeByString(event), settingsJson)) {
                Log.i(TAG, "unbind succeeded");
            } else {
                Log.w(TAG, "unbind failed (callback not registered)");
            }
        } catch (JSONException e) {
            Log.e(TAG, "Unbind failed: could not parse settings", e);
        }

    }

    /**
     * Request metadata and content synchronization.
     * <p>
     * The name of the JavaScript function and its parameters:
     * <code>DataSync.synchronize()</code>
     *<pre><code>
     *  // call synchronize
     *  DataSync.synchronize();
     *</code></pre>
     */
    @JavascriptInterface
    public void synchronize() {
        Log.d(TAG, "synchronize called.");

        // Uses the caption-only BridgeRunnable constructor, so no JavaScript callback ids are
        // attached to this call.
        beginAsync(new BridgeRunnable("synchronize") {
            @Override
            protected boolean tryExecute() throws Exception {
                // The request goes to the SyncServiceConnector singleton, and the runnable reports
                // success as soon as requestSync returns without throwing.
                SyncServiceConnector.getInstance().requestSync();
                Log.i(TAG, "synchronize succeeded.");
                setResponse("");
                return true;
            }
        });
    }

    /**
     * Get the handle of the synchronization event listener.
     *
     * @return Listener for synchronization events.
     */
    public SyncEventListener getSyncEventListener() {
        // Always returns the instance created with this bridge, so every event it receives is
        // matched against this bridge's callbackRepository.
        return syncEventListener;
    }

    private void invokeSyncEventCallbacks(SyncEventType eventType) {
        // The list is read from the repository at event time, so a callback bound after one event
        // is included from the next one on.
        List<String> callbacks = callbackRepository.getSyncCallbacks(eventType);

        Log.d(TAG, "Invoking sync event callbacks [eventType, callbacks-size]: [" + eventType + ", " + callbacks.size() + "]");

        for (String callbackId : callbacks) {
            // Sync-wide events carry no payload; every callback gets an empty string.
            invokeCallback(callbackId, "", false, true);
        }
    }

    private void invokeDocumentEventCallbacks(SyncEventType eventType, String documentId, String contentType, boolean isLocal) {
        // Callbacks are selected by event type, content type and document id together. A
        // type-based registration and an id-based registration can therefore both match one event.
        List<String> callbacks = callbackRepository.getDocumentCallbacks(eventType, contentType, documentId);
        Log.d(TAG, "Invoking document event callbacks [eventType, documentId, contentType, local, callbacks-size]: [" +
                eventType + ", " + documentId + ", " + contentType + ", " + isLocal  + ", " + callbacks.size() + "]");

        // The payload is a two-element JSON array of document id and isLocal, for example
        // ["abc",true]. When the id is empty, the payload stays null.
        String json = null;

        if (!StringUtils.isEmpty(documentId)) {
            JSONArray response = new JSONArray();
            response.put(documentId);
            response.put(isLocal);
            json = response.toString();
        }

        for (String callbackId : callbacks) {
            invokeCallback(callbackId, json, false, true);
        }
    }

    private void invokeAttachmentEventCallbacks(SyncEventType eventType, String documentId, String attachmentName) {
        Log.d(TAG, "Invoking attachment event callbacks [eventType, documentId, attachmentName]: [" +
                eventType + ", " + documentId + ", " + attachmentName + "]");

        String json = null;

        // The payload is [documentId, attachmentName] only when both are non-empty; otherwise the
        // callbacks receive null.
        if (!StringUtils.isEmpty(documentId) && !StringUtils.isEmpty(attachmentName)) {
            JSONArray response = new JSONArray();
            response.put(documentId);
            response.put(attachmentName);
            json = response.toString();
        }

        // Available and failed events go through triggerJavascriptEvent with an event name. Other
        // attachment events, such as AttachmentSynchronized, use plain invokeCallback.
        if (eventType.equals(SyncEventType.AttachmentAvailable) || eventType.equals(SyncEventType.AttachmentFailed)) {
            String eventName = "";

            // Each type is mapped back to the same string that getSyncEventTypeByString accepts
            // for it, so the name a script bound with is the name it receives.
            if (eventType.equals(SyncEventType.AttachmentAvailable)) {
                eventName = "attachment-available";
            } else if(eventType.equals(SyncEventType.AttachmentFailed)) {
                eventName = "attachment-failed";
            }

            for (String callbackId : callbackRepository.getAttachmentCallbacks(eventType, documentId, attachmentName)) {
                triggerJavascriptEvent(callbackId, eventName, json, false, true);
            }
        } else {
            List<String> callbacks = callbackRepository.getAttachmentCallbacks(eventType, documentId, attachmentName);

            for (String callbackId : callbacks) {
                invokeCallback(callbackId, json, false, true);
            }
        }
    }

    /**
     * Get the local change flag if changed locally
     * @param id document id
     * @return true if local document
     */
    private boolean popLocalChangeFlag(String id) {
        // Set.remove returns true only if the id was present, so this reads and clears the flag in
        // one step. A second event for the same id reports false unless another local change was
        // pushed in between.
        return locallyChanged.remove(id);
    }

    /**
     * Flag that the document id has changed locally
     * @param id document id
     */
    private void pushLocalChangeFlag(String id) {
        // Adding an id that is already present leaves the set unchanged, so repeated local changes
        // still produce a single true on the next event.
        locallyChanged.add(id);
    }

    /**
     * Maps the JavaScript event names to SyncEventType. Any other name returns null, including
     * case variants such as Document-Created. A null argument makes the String switch throw
     * NullPointerException, so callers must check it first, as the bind methods do.
     */
    private static SyncEventType getSyncEventTypeByString(String eventName) {
        SyncEventType syncEventType = null;

        switch (eventName) {
            case "document-created":
                syncEventType = SyncEventType.DocumentCreated;
                break;
            case "document-updated":
                syncEventType = SyncEventType.DocumentUpdated;
                break;
            case "document-deleted":
                syncEventType = SyncEventType.DocumentDeleted;
                break;
            case "document-synchronized":
                syncEventType = SyncEventType.DocumentSynchronized;
                break;
            case "document-rejected":
                syncEventType = SyncEventType.DocumentRejected;
                break;
            case "attachment-available":
                syncEventType = SyncEventType.AttachmentAvailable;
                break;
            case "attachment-failed":
                syncEventType = SyncEventType.AttachmentFailed;
                break;
            case "attachment-synchronized":
                syncEventType = SyncEventType.AttachmentSynchronized;
                break;
            case "attachment-rejected":
                syncEventType = SyncEventType.AttachmentRejected;
                break;
            case "synchronization-complete":
                syncEventType = SyncEventType.SynchronizationComplete;
                break;
            case "connection-status-changed":
                syncEventType = SyncEventType.ConnectionStatusChanged;
                break;
        }

        return syncEventType;
    }

    /**
     * Special Bridge Runnable that deals with local document changes.
     * <p>
     * After a successful operation it flags the affected document as changed locally.
     */
    private abstract class DataSyncRunnable extends BridgeRunnable {

        /**
         * The sync event type this operation corresponds to. In this class it appears only in log
         * messages.
         */
        private final SyncEventType type;

        /**
         * id and contentType stay null until the three-argument setResponse runs. A subclass that
         * succeeds without calling it makes onSuccess throw.
         */
        private String id;
        private String contentType;

        /**
         * Construct a new JavaScript function runnable.
         *
         * @param caption         Function caption for logging and debug purposes.
         * @param successCallback ID of the success callback.
         * @param failureCallback ID of the failure callback.
         * @param errorCallback   ID of the error callback.
         * @param type            the sync event type of the operation.
         */
        public DataSyncRunnable(String caption, String successCallback, String failureCallback, String errorCallback, SyncEventType type) {
            super(caption, successCallback, failureCallback, errorCallback);

            this.type = type;
         }

        /**
         * Redeclared abstract so that every document operation supplies its own body. That body
         * must return true only after calling the three-argument setResponse.
         */
        @Override
        protected abstract boolean tryExecute() throws Exception;

        @Override
        protected void onSuccess() {
            // Make sure a response is always sent

            if (super.getResponse() == null) {
                // When the operation set a null message, as deleteDocument does, an empty string
                // is sent instead.
                setResponse("");
            }

            // The base onSuccess runs before the id check, so the response has already gone
            // through the base path even if the exception below is thrown.
            super.onSuccess();

            if (StringUtils.isEmpty(id)) {
                // Reaching this means a DataSyncRunnable body reported success without recording a
                // document id.
                throw new UnsupportedOperationException("The data sync operation did not specify a document ID.");
            }

            try {
                // Flagging the id makes the next document sync event for it reach JavaScript with
                // isLocal set to true. The catch logs without the exception object.
                pushLocalChangeFlag(id);
                Log.d(TAG, "Processing locally generated document sync event [type, id, contentType]: [" +
                        type + ", " + id + ", " + contentType + "]");
            } catch (Exception e) {
                Log.e(TAG, "Error while processing callbacks for sync event [type, id, contentType]: [" +
                        type + ", " + id + ", " + contentType +  "]");
            }
        }

        /**
         * An overload, not an override: it forwards the message to the base setResponse and also
         * keeps the id and content type for onSuccess. Used by createDocument, updateDocument and
         * deleteDocument.
         */
        protected void setResponse(String message, String id, String contentType) {
            // Hijack the super setResponse to intercept value

            super.setResponse(message);
            this.id = id;
            this.contentType = contentType;
        }
    }

    /**
     * Turns sync layer notifications into JavaScript callbacks. Every handler catches all
     * exceptions and logs them, so a failing lookup or invocation never propagates back to the
     * code delivering the event.
     */
    private class DataSyncEventListener extends SyncEventListener {
        @Override
        public void onSyncEvent(SyncEventType eventType) {
            Log.d(TAG, "Processing sync event [type]: [" +
                    eventType + "]");
            try {
                // Sync-wide events are not filtered by solution; every callback registered for the
                // type is invoked.
                invokeSyncEventCallbacks(eventType);
            } catch (Exception e)   {
                Log.e(TAG, "Error while processing callbacks for sync event [type]: [" +
                        eventType + "]", e);
            }
        }

        @Override
        public void onDocumentSyncEvent(final SyncEventType eventType, String id, final String type, final String solution) {
            // The flag is popped before the solution check. An event for another solution
            // therefore still consumes the id's local-change flag.
            final boolean isLocal = popLocalChangeFlag(id);

            Log.d(TAG, "Processing document sync event [type, id, contentType, local]: [" +
                    eventType + ", " + id + ", " + type + ", " + isLocal + "]");

            try {
                // Events for solutions other than the current one are dropped. solution must be
                // non-null, or equals throws and the catch below logs it.
                if (solution.equals(WebViewController.getSolutionForApplication())) {
                    // Short delay before invoking the callbacks
                    Thread.sleep(100);
                    // Thread.sleep blocks the delivering thread for 100 ms on every matching
                    // document event. An interrupt lands in the catch below, and no callbacks are
                    // invoked.
                    invokeDocumentEventCallbacks(eventType, id, type, isLocal);
                }
            } catch (Exception e)  {
                Log.e(TAG, "Error while processing callbacks for sync event [type, id, contentType, local]: [" +
                        eventType + ", " + id + ", " + type + ", " + isLocal + "]", e);
            }
        }

        @Override
        public void onAttachmentSyncEvent(SyncEventType eventType, String docId, String attachmentName, String documentType, String solution) {
            Log.d(TAG, "Processing attachment sync event [type]: [" +
                    eventType + ", " + docId + ", " + attachmentName + "]");

            try {
                // Attachment events for other solutions are ignored. Unlike document events, no
                // local-change flag is involved, because attachment operations never push one.
                if (solution.equals(WebViewController.getSolutionForApplication())) {
                    invokeAttachmentEventCallbacks(eventType, docId, attachmentName);
                }
            } catch (Exception e)   {
                Log.e(TAG, "Error while processing callbacks for sync event [type, docId, attachmentName]: [" +
                        eventType + ", " + docId + ", " + attachmentName + "]", e);
            }
        }
    }
}
