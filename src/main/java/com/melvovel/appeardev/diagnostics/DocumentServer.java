/*
 * Serves a read-only JSON view of synced data under /datasync for the debug server. The path depth
 * picks the result: launchables, a launchable's document types, all documents of a type, one
 * document, or raw attachment bytes. Each launchable id is mapped to its solution through the
 * launchable store, and that solution scopes every document-store query. Documents are rewritten
 * before sending: internal fields are dropped, attachment stubs become metadata with links, and
 * list entries get self links so a client can walk the tree. All of this requires a logged-in
 * account, and failures use the server's JSON error format.
 */
package com.melvovel.appeardev.diagnostics;

import android.content.Context;
import android.net.Uri;

import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.jsapi.Bridge;
import com.melvovel.aiq.protocol.AiqAccount;
import com.melvovel.aiq.protocol.Attachment;
import com.melvovel.aiq.protocol.Document;
import com.melvovel.aiq.protocol.SyncStatus;
import com.melvovel.aiq.providers.launchables.LaunchableCursor;
import com.melvovel.aiq.providers.launchables.LaunchableStore;
import com.melvovel.aiq.store.DocumentStore;
import com.melvovel.aiq.store.DocumentStoreManager;
import com.melvovel.aiq.store.StoreException;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentServer extends DebugWebServer.DebugResponseHandler {
    private static final String TAG = DocumentServer.class.getSimpleName();
    private final DebugWebServer server;
    private final Context context;
    private final LaunchableStore launchableStore;
    private final DocumentStore documentStore;

    /**
     * The document store is the shared one from DocumentStoreManager, while the launchable store
     * is created for this handler.
     */
    public DocumentServer(DebugWebServer server, Context context) {
        this.server = server;
        this.context = context;
        this.launchableStore = new LaunchableStore(context);
        this.documentStore = DocumentStoreManager.getInstance().getSharedDocumentStore(context);
    }

    @Override
    public String getEndpoint() {
        return "datasync";
    }

    @Override
    public Response handleRequest(String uri, Map<String, String> headers) {
        Response response;
        AiqAccount account = AiqAccountManager.getInstance().getAccount();
        if (account == null) {
            response = server.getErrorResponse(Status.FORBIDDEN, "No user account logged in");
        } else {
            try {
                response = getResponse(uri);
            } catch (StoreException e) {
                response = server.getErrorResponse(Status.FORBIDDEN, "No user account logged in");
            } catch (JSONException e) {
                response = server.getErrorResponse(Status.INTERNAL_ERROR, e.getMessage());
            }
        }

        return response;
    }

    private Response getResponse(String uri) throws StoreException, JSONException {
        Response response;
        // The leading slash yields an empty first segment, so "/datasync" has length 2,
        // "/datasync/L" 3, "/datasync/L/t" 4, "/datasync/L/t/d" 5 and "/datasync/L/t/d/a" 6. split
        // drops trailing empty strings, so "/datasync/" also has length 2.
        String[] pathSegments = uri.split("/");
        if (pathSegments.length == 2) {
            String launchables = getLaunchables();
            response = NanoHTTPD.newFixedLengthResponse(Status.OK, "application/json; charset=UTF-8", launchables);
            server.addCommonHeaders(response);
        } else if (pathSegments.length == 3) {
            String doctypes = getDocumentTypes(pathSegments[2]);
            response = NanoHTTPD.newFixedLengthResponse(Status.OK, "application/json; charset=UTF-8", doctypes);
            server.addCommonHeaders(response);
        } else if (pathSegments.length == 4) {
            String launchableId = pathSegments[2];
            // solution is null when no launchable has this id, and it is passed to the store
            // unchanged.
            String solution = getSolutionForLaunchable(launchableId);
            String type = pathSegments[3];

            // SyncStatus.ALL lists documents whatever their sync state, and an empty result is
            // answered as 404 rather than "[]".
            List<Document> documents = documentStore.getAllDocumentsByTypeWithStatus(type, SyncStatus.ALL, solution);
            if (documents.size() == 0) {
                response = server.getErrorResponse(Status.NOT_FOUND, Status.NOT_FOUND.getDescription());
            } else {
                String docString = getCleanedDocuments(documents, launchableId, solution);
                response = NanoHTTPD.newFixedLengthResponse(Status.OK, "application/json; charset=UTF-8", docString);
                server.addCommonHeaders(response);
            }
        } else if (pathSegments.length == 5) {
            String launchableId = pathSegments[2];
            String solution = getSolutionForLaunchable(launchableId);
            String docId = pathSegments[4];

            // The type segment is not used here: the document is looked up by id within the
            // solution only.
            Document doc = documentStore.getDocument(docId, solution);
            if (doc == null) {
                response = server.getErrorResponse(Status.NOT_FOUND, Status.NOT_FOUND.getDescription());
            } else {
                JSONObject document = doc.getDocumentContent();
                String docString = documentToString(document, launchableId, solution, true);
                response = NanoHTTPD.newFixedLengthResponse(Status.OK, "application/json; charset=UTF-8", docString);
                // cleanDocument keeps "_rev", so it is still readable here and is sent quoted as
                // the ETag.
                response.addHeader("ETag", quoteString(document.getString("_rev")));
                server.addCommonHeaders(response);
            }
        } else if (pathSegments.length == 6) {
            String solution = getSolutionForLaunchable(pathSegments[2]);
            String docId = pathSegments[4];
            String attachmentId = pathSegments[5];
            Attachment attachment = documentStore.getAttachment(docId, attachmentId, solution);
            if (attachment == null) {
                response = server.getErrorResponse(Status.NOT_FOUND, Status.NOT_FOUND.getDescription());
            } else {
                InputStream is;
                try {
                    is = context.getContentResolver().openInputStream(Uri.parse("file://" + attachment.getLocalPath()));
                    // The attachment is streamed as a chunked response, so its length is never
                    // computed, and the content type comes from the stored attachment.
                    response = NanoHTTPD.newChunkedResponse(Status.OK, attachment.getContentType(), is);
                    response.addHeader("ETag", quoteString(String.valueOf(attachment.getRevision())));
                    server.addCommonHeaders(response);
                } catch (FileNotFoundException e) {
                    response = server.getErrorResponse(Status.INTERNAL_ERROR, e.getMessage());
                }
            }
        } else {
            response = server.getErrorResponse(Status.NOT_FOUND, Status.NOT_FOUND.getDescription());
        }
        return response;
    }

    /**
     * Builds the JSON by hand. A comma follows every row except the one where isLast is true, and
     * each entry links to its "/datasync/<id>" path.
     */
    private String getLaunchables() throws StoreException {
        LaunchableCursor cursor = launchableStore.getAllLaunchables();
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            sb.append("{\"_id\":\"").append(id).append("\",\"name\":\"").append(name)
                    .append("\",\"links\":{\"self\":\"").append("/datasync/").append(id).append("\"}}");
            if (!cursor.isLast())
                sb.append(',');
        }
        cursor.close();
        sb.append(']');
        return sb.toString();
    }

    /**
     * Scans every launchable and stops at the first id match, so the cost grows with the number of
     * launchables. Returns null when none matches.
     */
    private String getSolutionForLaunchable(String launchableId) throws StoreException {
        String solution = null;
        LaunchableCursor cursor = launchableStore.getAllLaunchables();
        while (cursor.moveToNext()) {
            String cursorId = cursor.getString(cursor.getColumnIndex("id"));
            if (cursorId.equals(launchableId)) {
                solution = cursor.getString(cursor.getColumnIndex("solution"));
                break;
            }
        }
        cursor.close();
        return solution;
    }

    private String getDocumentTypes(String launchableId) throws StoreException {
        String solution = getSolutionForLaunchable(launchableId);
        List<String> types = documentStore.getAllDocumentTypes(solution);
        // Type names starting with "_" are removed through the iterator, which avoids a
        // ConcurrentModificationException and changes the list the store returned.
        for (Iterator<String> it = types.iterator(); it.hasNext(); ) {
            String type = it.next();
            if (type.startsWith("_"))
                it.remove();
        }

        // The initial capacity assumes about 70 characters per type entry.
        StringBuilder sb = new StringBuilder(types.size() * 70);
        sb.append('[');
        for (Iterator<String> it = types.iterator(); it.hasNext(); ) {
            String type = it.next();
            sb.append("{\"_type\":\"").append(type).append("\",\"links\":{\"self\":\"")
                    .append("/datasync/").append(launchableId).append('/').append(type).append("\"}}");
            if (it.hasNext())
                sb.append(',');
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Passes singleDocument false, so each entry keeps "_id" and gets a self link pointing at the
     * five-segment document path.
     */
    private String getCleanedDocuments(List<Document> docs, String launchableId, String solution) throws StoreException, JSONException {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (Iterator<Document> it = docs.iterator(); it.hasNext(); ) {
            Document aiqDoc = it.next();
            JSONObject document = aiqDoc.getDocumentContent();
            sb.append(documentToString(document, launchableId, solution, false));
            if (it.hasNext())
                sb.append(',');
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Modifies the given object in place and returns it. "_id" and "_type" are read for links
     * before they are removed, so the removals must come last.
     */
    private JSONObject cleanDocument(JSONObject document, String launchableId, String solution, boolean singleDocument) throws JSONException, StoreException {
        if (document.has("_attachments")) {
            // names() is null for an empty "_attachments" object, which is dropped instead of
            // being replaced.
            if (document.getJSONObject("_attachments").names() != null)
                document.put("_attachments", getAttachmentData(document.getString("_id"), document.getString("_type"), launchableId, solution));
            else
                document.remove("_attachments");
        }
        if (singleDocument) {
            // A single document drops "_id" because its URL already names it, while list entries
            // keep it next to their links.
            document.remove("_id");
        } else {
            JSONObject links = new JSONObject();
            links.put("self", "/datasync/" + launchableId + '/' + document.getString("_type") + '/' + document.getString("_id"));
            document.put("links", links);
        }
        document.remove("_type");
        document.remove("_launchable");
        return document;
    }

    private String documentToString(JSONObject document, String launchableId, String solution, boolean singleDocument) throws StoreException, JSONException {
        document = cleanDocument(document, launchableId, solution, singleDocument);
        return document.toString().replace("\\/", "/");
    }

    /**
     * Maps each attachment name to the metadata from Bridge.createAttachmentResult plus a self
     * link in six-segment form. For example, attachment "a" of document "d" of type "t" links to
     * "/datasync/L/t/d/a", which getResponse serves as raw bytes.
     */
    private JSONObject getAttachmentData(String docId, String docType, String launchableId, String solution) throws StoreException, JSONException {
        List<Attachment> attachments = documentStore.getAllAttachmentsForDocument(docId, solution);
        JSONObject result = new JSONObject();
        for (Attachment att : attachments) {
            JSONObject attachmentObject = Bridge.createAttachmentResult(att, false);
            JSONObject attachmentLinks = new JSONObject();
            attachmentLinks.put("self", "/datasync/" + launchableId + '/' + docType + '/' + att.getDocId() + '/' + att.getName());
            attachmentObject.put("links", attachmentLinks);
            result.put(att.getName(), attachmentObject);
        }
        return result;
    }

    /**
     * ETag values are sent wrapped in double quotes, the quoted form HTTP entity tags take.
     */
    private String quoteString(String str) {
        return '"' + str + '"';
    }
}
