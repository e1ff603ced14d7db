/*
 * Gives JavaScript in the web view access to message storage, attachment lookup, message sending
 * and message events, always scoped to the solution of the current application. Each query method
 * checks its arguments and then does its work inside a Bridge.BridgeRunnable passed to beginAsync.
 * The result goes to the success callback, or a failure is reported through setFailureResponse
 * with an AiqError code. sendMessage builds a ClientMessage and a list of MessageAttachment
 * objects, checks that every resource can be read, and hands them to the MessageDispatcher
 * singleton. Two listener objects are registered with the connector and dispatcher singletons from
 * construction until destroy, and they turn message state changes into calls of the JavaScript
 * callbacks kept in MessagingCallbackRepository.
 */
package com.melvovel.aiq.jsapi;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.melvovel.aiq.messaging.MessageDispatcher;
import com.melvovel.aiq.messaging.MessageDispatcherListener;
import com.melvovel.aiq.messaging.MessageState;
import com.melvovel.aiq.messaging.MessagesUpdatedListener;
import com.melvovel.aiq.messaging.MessagingServiceConnector;
import com.melvovel.aiq.protocol.Attachment;
import com.melvovel.aiq.protocol.ClientMessage;
import com.melvovel.aiq.protocol.Document;
import com.melvovel.aiq.protocol.MessageAttachment;
import com.melvovel.aiq.protocol.SyncStatus;
import com.melvovel.aiq.store.ClientMessageStore;
import com.melvovel.aiq.store.DocumentStore;
import com.melvovel.aiq.store.ServerMessageStore;
import com.melvovel.aiq.ui.web.WebViewController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagingBridge extends Bridge {

    public static final String JS_NAMESPACE = "Messaging";

    public static final String DESTINATION_NOT_SPECIFIED = "Destination not specified";

    private static final String TAG = MessagingBridge.class.getSimpleName();
    /**
     * The client store answers status queries for ClientMessage objects. The server store answers
     * getMessage, getMessages, deleteMessage and markMessageAsRead. The document store answers the
     * attachment queries. clean empties the first two.
     */
    private final ClientMessageStore clientMessageStore;
    private final ServerMessageStore serverMessageStore;
    private final DocumentStore documentStore;

    /**
     * Both listeners are inner classes, so each one holds a reference to this bridge. The
     * singletons keep them until destroy removes them, so a bridge that is never destroyed stays
     * reachable and keeps reacting to events.
     */
    private final MessageEventsListener messageEventsListener = new MessageEventsListener();
    private final MessageDispatcherListener messageDispatcherListener = new DispatcherEventsListener();

    /**
     * Registry of JavaScript callback names for each event kind. bind and bindEvent fill it, the
     * unbind methods empty it, and it lives only as long as this bridge.
     */
    private final MessagingCallbackRepository callbackRepository = new MessagingCallbackRepository();

    /**
     * The stores are assigned before the listeners are added, so an event that arrives as soon as
     * the listeners are registered already finds them set. If no callback is bound yet,
     * invokeEventCallbacks simply finds an empty list.
     */
    public MessagingBridge(WebViewController controller, ClientMessageStore clientMessageStore, ServerMessageStore serverMessageStore, DocumentStore documentStore) {
        super(controller);
        this.clientMessageStore = clientMessageStore;
        this.serverMessageStore = serverMessageStore;
        this.documentStore = documentStore;
        MessagingServiceConnector.getInstance().addListener(messageEventsListener);
        MessageDispatcher.getInstance().addListener(messageDispatcherListener);
    }

    @Override
    public void destroy() {
        super.destroy();
        MessagingServiceConnector.getInstance().removeListener(messageEventsListener);
        MessageDispatcher.getInstance().removeListener(messageDispatcherListener);
    }

    @JavascriptInterface
    public void getMessage(String id, String successCallback, String failureCallback, String errorCallback) {
        Log.d(TAG, "getMessage called [id, success, failure, error]: [" + id + ", " + successCallback + ", " + failureCallback + ", " + errorCallback + "]");
        beginAsync(new Bridge.BridgeRunnable("getMessage", successCallback, failureCallback, errorCallback) {
            @Override
            protected boolean tryExecute() throws Exception {
                if (TextUtils.isEmpty(id)) {
                    setFailureResponse("Identifier not specified", AiqError.InvalidArgumentError);
                    return false;
                }
                String serverMessage = serverMessageStore.getActiveMessageByIdAndSolutionAsString(id, WebViewController.getSolutionForApplication());
                if (serverMessage == null) {
                    setFailureResponse("Message not found", AiqError.IdNotFoundError);
                    return false;
                } else {
                    controller.setResponse(successCallback, serverMessage);
                    return true;
                }
            }
        });
    }

    @JavascriptInterface
    public void getMessages(final String type, final boolean withPayload, String jsonFilter, final String successCallback, String failureCallback, String errorCallback) {
        Log.d(TAG, "getMessages called [type, withPayload, filter, success, failure, error]: [" + type + ", " + withPayload + ", " + jsonFilter + ", " + successCallback + ", " + failureCallback + ", " + errorCallback + "]");
        beginAsync(new Bridge.BridgeRunnable("getMessages", successCallback, failureCallback, errorCallback) {
            @Override
            protected boolean tryExecute() throws Exception {
                if (TextUtils.isEmpty(type)) {
                    setFailureResponse("Type not specified", AiqError.InvalidArgumentError);
                    return false;
                }
                if (type.startsWith("_")) {
                    setFailureResponse("Restricted type", AiqError.InvalidArgumentError);
                    return false;
                } else {
                    try {
                        JSONObject filter = null;
                        if (!TextUtils.isEmpty(jsonFilter) && !jsonFilter.equals("null")) {
                            filter = new JSONObject(jsonFilter);
                        }
                        String messagesResponse;
                        String solution = WebViewController.getSolutionForApplication();
                        if (withPayload) {
                            messagesResponse = serverMessageStore.getActiveMessagesByTypeAndSolutionAsString(type, filter, solution);
                        } else {
                            messagesResponse = serverMessageStore.getActiveMessagesWithoutPayloadByTypeAndSolutionAsString(type, filter, solution);
                        }
                        controller.setResponse(successCallback, messagesResponse);
                        return true;
                    } catch (PatternSyntaxException exception) {
                        setFailureResponse("Invalid filter: " + exception.getPattern(), AiqError.InvalidArgumentError);
                        return false;
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void getAttachments(String id, String successCallback, String failureCallback, String errorCallback) {
        Log.d(TAG, "getAttachments called [id, success, failure, error]: [" + id + ", " + successCallback + ", " + failureCallback + ", " + errorCallback + "]");
        beginAsync(new Bridge.BridgeRunnable("messaging.getAttachments", successCallback, failureCallback, errorCallback) {
            @Override
            protected boolean tryExecute() throws Exception {
                if (TextUtils.isEmpty(id)) {
                    setFailureResponse("Identifier not specified", AiqError.InvalidArgumentError);
                    return false;
                }
                Document document = documentStore.getDocument(id, WebViewController.getSolutionForApplication());
                if (document == null || document.isDeleted()) {
                    setFailureResponse("Message not found", AiqError.IdNotFoundError);
                    return false;
                } else {
                    JSONArray result = new JSONArray();
                    for (Attachment attachment : document.getAttachments()) {
                        if (attachment.getSyncStatus() != SyncStatus.DELETED) {
                            result.put(createAttachmentResult(attachment, false));
                        }
                    }
                    setResponse(result.toString());
                    return true;
                }
            }
        });
    }

    @JavascriptInterface
    public void getAttachment(String id, String attachmentName, String successCallback, String failureCallback, String errorCallback) {
        Log.d(TAG, "getAttachment called [id, attachmentName, success, failure, error]: [" + id + ", " + attachmentName + ", " + successCallback + ", " + failureCallback + ", " + errorCallback + "]");
        beginAsync(new Bridge.BridgeRunnable("messaging.getAttachment", successCallback, failureCallback, errorCallback) {
            @Override
            protected boolean tryExecute() throws Exception {
                if (TextUtils.isEmpty(id)) {
                    setFailureResponse("Identifier not specified", AiqError.InvalidArgumentError);
                    return false;
                }
                if (TextUtils.isEmpty(attachmentName)) {
                    setFailureResponse("Name not specified", AiqError.InvalidArgumentError);
                    return false;
                }
                Document document = documentStore.getDocument(id, WebViewController.getSolutionForApplication());
                if (document == null || document.isDeleted()) {
                    setFailureResponse("Message not found", AiqError.IdNotFoundError);
                    return false;
                } else {
                    Attachment attachment = document.getAttachmentByName(attachmentName);
                    if ((attachment == null) || (attachment.getSyncStatus() == SyncStatus.DELETED)) {
                        setFailureResponse("Attachment not found", AiqError.NameNotFoundError);
                        return false;
                    }
                    setResponse(createAttachmentResult(attachment, false).toString());
                    return true;
                }
            }
        });
    }

    @JavascriptInterface
    public void deleteMessage(String id, String successCallback, String failureCallback, String errorCallback) {
        Log.d(TAG, "deleteMessage called [id, success, failure, error]: [" + id + ", " + successCallback + ", " + failureCallback + ", " + errorCallback + "]");
        beginAsync(new Bridge.BridgeRunnable("deleteMessage", successCallback, failureCallback, errorCallback) {
            @Override
            protected boolean tryExecute() throws Exception {
                boolean messageDeleted = serverMessageStore.delete(id, WebViewController.getSolutionForApplication());
                if (messageDeleted) {
                    setResponse("");
                    return true;
                } else {
                    setFailureResponse("Message not found", AiqError.IdNotFoundError);
                    return false;
                }
            }
        });
    }

    @JavascriptInterface
    public void markMessageAsRead(String id, String successCallback, String failureCallback, String errorCallback) {
        Log.d(TAG, "markMessageAsRead called [id, success, failure, error]: [" + id + ", " + successCallback + ", " + failureCallback + ", " + errorCallback + "]");
        beginAsync(new Bridge.BridgeRunnable("markMessageAsRead", successCallback, failureCallback, errorCallback) {
            @Override
            protected boolean tryExecute() throws Exception {
                boolean messageUpdated = serverMessageStore.markMessageAsRead(id, WebViewController.getSolutionForApplication());
                if (messageUpdated) {
                    setResponse("");
                    return true;
                } else {
                    setFailureResponse("Message not found", AiqError.IdNotFoundError);
                    return false;
                }
            }
        });
    }

    @JavascriptInterface
    @Deprecated
    public void bindEvent(String event, String messageTypeOrDestination, String callback) {
        Log.d(TAG, "bindEvent called [event, callback]: [" + event + ", " + callback + "]");
        if (TextUtils.isEmpty(event) || TextUtils.isEmpty(callback)) {
            Log.w(TAG, "bindEvent failed (event or callback is empty)");
            return;
        }
        // Unknown event names give null, and rejecting that here means no Callback is ever stored
        // with a null eventType.
        MessageState eventType = getEventTypeByString(event);
        if (eventType == null) {
            Log.w(TAG, "bindEvent failed (event unknown) [event]: [" + event + "]");
            return;
        }

        callbackRepository.registerCallback(eventType, messageTypeOrDestination, callback, null);
        Log.i(TAG, "bindEvent succeeded.");
    }

    @JavascriptInterface
    public void bind(String event, String type, String destination, String id, String callback) {
        Log.d(TAG, "bind called [event, type, destination, id, callback]: [" + event + ", " + type + ", " + destination + ", " + id + ", " + callback + "]");
        if (TextUtils.isEmpty(event) || TextUtils.isEmpty(callback)) {
            Log.w(TAG, "bind failed (event or callback is empty)");
            return;
        }
        MessageState eventType = getEventTypeByString(event);
        if (eventType == null) {
            Log.w(TAG, "bind failed (event unknown) [event]: [" + event + "]");
            return;
        }
        // A message id takes precedence over type, and type over destination
        String messageTypeOrDestination = null;
        String messageId = null;
        // Only one of the two locals is set. The other stays null, and registerCallback turns it
        // into an empty string.
        if (!TextUtils.isEmpty(id)) { 
            messageId = id;
        } else if (!TextUtils.isEmpty(type)) { 
            messageTypeOrDestination = type;
        } else if (!TextUtils.isEmpty(destination)) { 
            messageTypeOrDestination = destination;
        } else {
            Log.w(TAG, "bind failed (missing necessary parameters");
            return;
        }

        callbackRepository.registerCallback(eventType, messageTypeOrDestination, callback, messageId);
        Log.i(TAG, "bind succeeded.");
    }

    @JavascriptInterface
    @Deprecated
    public void unbind(String callbacks) {
        Log.d(TAG, "unbind called [callbacks]: [" + callbacks + "]");
        try {
            JSONArray callbacksToRemove = new JSONArray(callbacks);
            boolean removed = callbackRepository.removeCallback(callbacksToRemove);
            if (removed) {
                Log.i(TAG, "unbind succeeded");
            } else {
                Log.w(TAG, "unbind failed (callbacks not registered)");
            }
        } catch (JSONException e) {
            Log.w(TAG, "unbind failed", e);
        }
    }

    @JavascriptInterface
    public void unbind(String event, String jsonObject) {
        Log.d(TAG, "unbind called [event, jsonObject]: [" + event + ", " + jsonObject + "]");
        try {
            JSONObject settings = new JSONObject(jsonObject);
            boolean removed = callbackRepository.removeCallbackByEventAndSettings(getEventTypeByString(event), settings);
            if (removed) {
                Log.i(TAG, "unbind succeeded");
            } else {
                Log.w(TAG, "unbind failed (callback not registered)");
            }
        } catch (JSONException e) {
            Log.e(TAG, "Unbind failed: could not parse settings", e);
        }
    }

    @JavascriptInterface
    public void sendMessage(String jsonDescriptor, String jsonAttachments, String successCallback, String failureCallback, String errorCallback) {
        Log.d(TAG, "sendMessage called [success, failure, error]: [" + successCallback + ", " + failureCallback + ", " + errorCallback + "]");
        beginAsync(new Bridge.BridgeRunnable("sendMessage", successCallback, failureCallback, errorCallback) {
            @Override
            protected boolean tryExecute() throws Exception {
                JSONArray attachmentArray;
                try {
                    attachmentArray = new JSONArray(jsonAttachments);
                } catch (JSONException e) {
                    setFailureResponse("Attachments not specified", AiqError.InvalidArgumentError);
                    return false;
                }
                JSONObject messageObject;
                try {
                    messageObject = new JSONObject(jsonDescriptor);
                } catch (JSONException e) {
                    setFailureResponse("Descriptor not specified", AiqError.InvalidArgumentError);
                    return false;
                }
                if (!checkAttachmentNamesAreUnique(attachmentArray)) {
                    setFailureResponse("Duplicate attachment name", AiqError.InvalidArgumentError);
                    return false;
                }
                // The solution is written into the descriptor before ClientMessage parses it, so
                // any "_solution" value supplied from JavaScript is replaced by the current one.
                messageObject.put("_solution", WebViewController.getSolutionForApplication());
                ClientMessage clientMessage;
                try {
                    // ClientMessage signals an invalid descriptor with IllegalArgumentException,
                    // and its message is passed on as the failure text.
                    clientMessage = new ClientMessage(messageObject);
                } catch (IllegalArgumentException e) {
                    setFailureResponse(e.getMessage(), AiqError.InvalidArgumentError);
                    return false;
                }
                
                // The message has to exist before the attachment loop, because
                // clientMessage.getId() is read there for every MessageAttachment.
                clientMessage.setLaunchable(WebViewController.getCurrentApplicationId());
                File baseDir = controller.getApplicationBaseDirectory();
                List<MessageAttachment> messageAttachments = new ArrayList<>(attachmentArray.length());
                for (int i = 0; i < attachmentArray.length(); i++) {
                    MessageAttachment attachment;
                    try {
                        JSONObject attachmentObject = attachmentArray.getJSONObject(i);
                        // Each attachment object gets the current solution before
                        // MessageAttachment parses it, which replaces any "solution" key it
                        // already had.
                        attachmentObject.put("solution", WebViewController.getSolutionForApplication());
                        attachment = new MessageAttachment(clientMessage.getId(), attachmentObject);
                    } catch (IllegalArgumentException e) {
                        setFailureResponse(e.getMessage(), AiqError.InvalidArgumentError);
                        return false;
                    }
                    
                    // The resource path is normalised first, then passed through
                    // sanitizeResourceURL, then checked by isUploadableResource. A resource that
                    // is not allowed fails the whole call with "Resource not allowed".
                    makeResourceUrlAbsolute(attachment, baseDir);
                    Uri resourceUrl = sanitizeResourceURL(attachment.getResourceUrl());
                    if (!isUploadableResource(resourceUrl)) {
                        setFailureResponse("Resource not allowed", AiqError.InvalidArgumentError);
                        return false;
                    }
                    InputStream inputStream = null;
                    // Opening a stream is only a check that the resource can be read; the stream
                    // is never read. Content URIs are opened through the context's
                    // ContentResolver, and every other scheme through java.net.URL.openStream. The
                    // finally block closes the stream if one was opened, including when the catch
                    // branch returns early.
                    try {
                        if (resourceUrl.getScheme().equals("content")) {
                            inputStream = controller.getContext().getContentResolver().openInputStream(resourceUrl);
                        } else {
                            URL url = new URL(resourceUrl.toString());
                            inputStream = url.openStream();
                        }
                        messageAttachments.add(attachment);
                    } catch (IOException e) {
                        // The resource could not be opened as a stream, so accept it if it exists as a local file
                        File resourceFile = new File(attachment.getResourceUrl());
                        if (!resourceFile.exists()) {
                            resourceFile = new File(attachment.getResourceUrl());
                            if (!resourceFile.exists()) {
                                setFailureResponse("Resource not found", AiqError.ResourceNotFoundError);
                                return false;
                            }
                        }
                        messageAttachments.add(attachment);
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    }
                }

                try {
                    // The dispatcher can still reject the message with IllegalArgumentException.
                    // Otherwise the response is the message's status as text, read right after the
                    // hand-off.
                    MessageDispatcher.getInstance().sendMessage(clientMessage, messageAttachments);
                    setResponse(clientMessage.getStatus().toString());
                    return true;
                } catch (IllegalArgumentException e) {
                    setFailureResponse(e.getMessage(), AiqError.InvalidArgumentError);
                    return false;
                }
            }

            // Checks names with a list lookup, so the cost grows with the square of the number of
            // attachments. For the names ["a","b","a"] it returns false at index 2. An element
            // that is not an object, or has no "name" key, throws JSONException, which this method
            // does not catch.
            private boolean checkAttachmentNamesAreUnique(JSONArray attachmentArray) throws JSONException {
                List<String> attachmentNames = new ArrayList<>(attachmentArray.length());
                for (int i = 0; i < attachmentArray.length(); i++) {
                    String name = attachmentArray.getJSONObject(i).getString("name");
                    if (attachmentNames.contains(name)) {
                        return false;
                    }
                    attachmentNames.add(name);
                }
                return true;
            }

            private void makeResourceUrlAbsolute(MessageAttachment attachment, File baseDir) throws JSONException {
                String resourceUrl = attachment.getResourceUrl();
                try {
                    new URL(resourceUrl);
                } catch (MalformedURLException e) {
                    int questionMarkIndex = resourceUrl.indexOf('?');
                    if (questionMarkIndex != -1) {
                        resourceUrl = resourceUrl.substring(0, questionMarkIndex);
                    }
                    if (resourceUrl.startsWith("content:")) {
                        resourceUrl = Uri.parse(resourceUrl).toString();
                    } else if (!resourceUrl.startsWith(File.separator)) {
                        resourceUrl = new File(baseDir, resourceUrl).getAbsolutePath();
                    }
                }
                attachment.setResourceUrl(resourceUrl);
            }
        });
    }

    @JavascriptInterface
    public void getMessageStatus(final String id, String successCallback, String failureCallback, String errorCallback) {
        Log.d(TAG, "getMessageStatus called [id, success, failure, error]: [" + id + ", " + successCallback + ", " + failureCallback + ", " + errorCallback + "]");
        beginAsync(new Bridge.BridgeRunnable("getMessageStatus", successCallback, failureCallback, errorCallback) {
            @Override
            protected boolean tryExecute() throws Exception {
                if (TextUtils.isEmpty(id)) {
                    setFailureResponse("Identifier not specified", AiqError.InvalidArgumentError);
                    return false;
                }
                ClientMessage message = clientMessageStore.getMessageByIdAndSolution(id, WebViewController.getSolutionForApplication());
                if (message == null) {
                    setFailureResponse("Message not found", AiqError.IdNotFoundError);
                    return false;
                } else {
                    setResponse(message.getStatus().toString());
                    return true;
                }
            }
        });
    }

    @JavascriptInterface
    public void getMessageStatuses(String destination, String jsonFilter, String successCallback, String failureCallback, String errorCallback) {
        Log.d(TAG, "getMessageStatuses called [destination, success, failure, error]: [" + destination + ", " + successCallback + ", " + failureCallback + ", " + errorCallback + "]");
        beginAsync(new Bridge.BridgeRunnable("getMessageStatuses", successCallback, failureCallback, errorCallback) {
            @Override
            protected boolean tryExecute() throws Exception {
                if (TextUtils.isEmpty(destination)) {
                    setFailureResponse("Destination not specified", AiqError.InvalidArgumentError);
                    return false;
                } else {
                    JSONObject filter = null;
                    try {
                        if (!TextUtils.isEmpty(jsonFilter) && !jsonFilter.equals("null")) {
                            filter = new JSONObject(jsonFilter);
                        }
                        String messageStatuses = clientMessageStore.getMessageStatusesByDestinationAsString(destination, filter, WebViewController.getSolutionForApplication());
                        controller.setResponse(successCallback, messageStatuses);
                        return true;
                    } catch (PatternSyntaxException e) {
                        setFailureResponse("Invalid filter: " + e.getPattern(), AiqError.InvalidArgumentError);
                        return false;
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void clean(String callback) {
        Log.d(TAG, "clean called [callback]: [" + callback + "]");
        beginAsync(new Bridge.BridgeRunnable("clean", callback, callback, callback) {
            @Override
            protected boolean tryExecute() throws Exception {
                clientMessageStore.clean();
                serverMessageStore.clean();
                setResponse("");
                return true;
            }
        });
    }

    /**
     * Builds the payload once for all matching callbacks. It is a one-element JSON array holding
     * the message id, such as ["42"], or null when the event has no id. The callback list is a new
     * list built at lookup time, so callbacks bound or unbound while this loop runs do not change
     * it.
     */
    private void invokeEventCallbacks(MessageState eventType, String messageTypeOrDestination, String messageId) {
        List<String> callbacks = callbackRepository.getCallbacksForMessageAndEventTypeOrDestinationOrId(eventType, messageTypeOrDestination, messageId);
        Log.d(TAG, "Invoking message event callbacks [eventType, callbacks-size, messageId]: [" + eventType + ", " + callbacks.size() + ", " + messageId + "]");
        String response = null;
        if (!TextUtils.isEmpty(messageId)) {
            JSONArray arrayWithIdentifier = new JSONArray();
            arrayWithIdentifier.put(messageId);
            response = arrayWithIdentifier.toString();
        }
        for (String callback : callbacks) {
            invokeCallback(callback, response, false, true);
        }
    }

    /**
     * Maps the eight event names accepted from JavaScript to MessageState values by exact,
     * case-sensitive comparison. Any other string, such as "Message-Received", gives null. bind
     * and bindEvent reject null, and in unbind it matches nothing.
     */
    private static MessageState getEventTypeByString(String event) {
        if (event.equals("message-received")) {
            return MessageState.RECEIVED;
        } else if (event.equals("message-updated")) {
            return MessageState.UPDATED;
        } else if (event.equals("message-expired")) {
            return MessageState.EXPIRED;
        } else if (event.equals("message-queued")) {
            return MessageState.QUEUED;
        } else if (event.equals("message-accepted")) {
            return MessageState.ACCEPTED;
        } else if (event.equals("message-rejected")) {
            return MessageState.REJECTED;
        } else if (event.equals("message-delivered")) {
            return MessageState.DELIVERED;
        } else if (event.equals("message-failed")) {
            return MessageState.FAILED;
        } else {
            return null;
        }
    }

    /**
     * Passes connector events on to JavaScript only when they belong to the current solution. The
     * value used for matching here is the message type.
     */
    private class MessageEventsListener extends MessagesUpdatedListener {
        @Override
        public void onMessageUpdatedEvent(MessageState eventType, String messageType, String id, String launchable, String solution) {
            if (solution.equals(WebViewController.getSolutionForApplication())) {
                invokeEventCallbacks(eventType, messageType, id);
            }
        }
    }

    /**
     * Applies the same solution check to dispatcher events, but matches the destination of the
     * sent message instead of a type. Callbacks bound by type and callbacks bound by destination
     * therefore share one field in Callback.
     */
    private class DispatcherEventsListener extends MessageDispatcherListener {
        @Override
        public void onMessageUpdatedEvent(MessageState eventType, String id, String destination, String solution) {
            if (solution.equals(WebViewController.getSolutionForApplication())) {
                invokeEventCallbacks(eventType, destination, id);
            }
        }
    }

    /**
     * Keeps registrations keyed by callback name, so one name can be bound to only one event and
     * one filter at a time. ConcurrentHashMap lets the map be read and changed from several
     * threads. Its iterators also support remove without throwing ConcurrentModificationException.
     */
    private class MessagingCallbackRepository {
        public static final String FIELD_DESTINATION = "destination";
        public static final String FIELD_TYPE = "type";
        private final Map<String, Callback> callbacks = new ConcurrentHashMap<>();

        /**
         * Replaces null filters with empty strings, so every stored Callback has a non-null
         * messageTypeOrDestination and messageId. The equals calls in the lookup and removal
         * methods depend on this.
         */
        public void registerCallback(MessageState eventType, String messageTypeOrDestination, String callbackId, String messageId) {
            if (messageTypeOrDestination == null) {
                messageTypeOrDestination = "";
            }
            if (messageId == null) {
                messageId = "";
            }

            Callback callback = new Callback(callbackId, messageTypeOrDestination, messageId, eventType);
            callbacks.put(callbackId, callback);
        }

        /**
         * If the event has no type or destination, every callback of that event kind is returned,
         * whatever it was bound to. Otherwise a callback matches on the event kind plus either its
         * type-or-destination or its id. For example, an UPDATED event with type "news" and id "7"
         * returns callbacks bound to "news" and callbacks bound to id "7", but not one bound to
         * type "alerts".
         */
        public List<String> getCallbacksForMessageAndEventTypeOrDestinationOrId(MessageState eventType, String messageTypeOrDestination, String messageId) {
            List<String> result = new ArrayList<>();
            if (TextUtils.isEmpty(messageTypeOrDestination)) {
                result = getCallbacksForEventType(eventType);
            } else {
                for (Map.Entry<String, Callback> entry : callbacks.entrySet()) {
                    Callback callback = entry.getValue();
                    if (callback.eventType == eventType && (callback.messageTypeOrDestination.equals(messageTypeOrDestination) || callback.messageId.equals(messageId))) {
                        result.add(callback.callbackId);
                    }
                }
            }
            return result;
        }

        @Deprecated
        public boolean removeCallback(JSONArray callbacksToRemove) throws JSONException {
            // An empty list returns false without touching the map.
            if (callbacksToRemove.length() == 0) {
                return false;
            }

            boolean removed = false;
            for (int i = 0; i < callbacksToRemove.length(); i++) {
                if (callbacks.remove(callbacksToRemove.getString(i)) != null) {
                    removed = true;
                }
            }
            return removed;
        }

        /**
         * Reduces the settings to at most one filter value plus an optional list of callback
         * names, and an empty "callback" array counts as absent. "_id" overrides type and
         * destination. "type" is checked before "destination" with else-if, so a "type" key that
         * is present but empty hides "destination": {"type":"","destination":"d"} yields no filter
         * at all. The four combinations then choose one of the removal helpers below. With neither
         * names nor a filter, every callback of the event kind is removed.
         */
        public boolean removeCallbackByEventAndSettings(MessageState eventType, JSONObject settings) throws JSONException {
            JSONArray callbacksToRemove = null;
            String idOrTypeOrDestination = null;
            if (settings.has("callback")) {
                callbacksToRemove = settings.getJSONArray("callback");
                if (callbacksToRemove.length() == 0) {
                    callbacksToRemove = null;
                }
            }
            if (settings.has("type")) {
                String type = settings.getString("type");
                if (!TextUtils.isEmpty(type)) {
                    idOrTypeOrDestination = type;
                }
            } else if (settings.has("destination")) {
                String destination = settings.getString("destination");
                if (!TextUtils.isEmpty(destination)) {
                    idOrTypeOrDestination = destination;
                }
            }
            if (settings.has("_id")) {
                String id = settings.getString("_id");
                if (!TextUtils.isEmpty(id)) {
                    idOrTypeOrDestination = id;
                }
            }

            if (callbacksToRemove != null) {
                if (idOrTypeOrDestination != null) {
                    return removeCallbackByEventAndIdOrTypeOrDestinationAndCallbackId(eventType, idOrTypeOrDestination, callbacksToRemove);
                } else {
                    return removeCallbackByEventAndCallbackId(eventType, callbacksToRemove);
                }
            } else if (idOrTypeOrDestination != null) {
                return removeCallbackByEventAndIdOrTypeOrDestination(eventType, idOrTypeOrDestination);
            } else {
                return removeCallbackByEvent(eventType);
            }
        }

        /**
         * Removes only the named callbacks whose stored event kind equals the requested one. A
         * name bound to another event stays registered.
         */
        private boolean removeCallbackByEventAndCallbackId(MessageState eventType, JSONArray callbacksToRemove)
                throws JSONException {
            List<Callback> removedCallbacks = new ArrayList<>(callbacksToRemove.length());
            for (int i = 0; i < callbacksToRemove.length(); i++) {
                Callback callback = callbacks.get(callbacksToRemove.getString(i));
                if (callback != null && callback.eventType.equals(eventType)) {
                    removedCallbacks.add(callbacks.remove(callbacksToRemove.getString(i)));
                }
            }
            return removedCallbacks.size() > 0;
        }

        /**
         * Walks the whole map and removes matches through the iterator, which ConcurrentHashMap
         * allows during iteration. Returns true if at least one callback matched.
         */
        private boolean removeCallbackByEventAndIdOrTypeOrDestination(MessageState eventType, String idOrTypeOrDestination) {
            int nrOfRemovedCallbacks = 0;
            Iterator<Map.Entry<String, Callback>> iterator = callbacks.entrySet().iterator();
            while (iterator.hasNext()) {
                Callback callback = iterator.next().getValue();
                if (callbackMatches(callback, eventType, idOrTypeOrDestination)) {
                    iterator.remove();
                    nrOfRemovedCallbacks++;
                }
            }
            return nrOfRemovedCallbacks > 0;
        }

        /**
         * Needs both conditions to hold. A named callback is removed only if it is bound to this
         * event kind and its id or type-or-destination equals the filter value.
         */
        private boolean removeCallbackByEventAndIdOrTypeOrDestinationAndCallbackId(MessageState eventType, String idOrTypeOrDestination, JSONArray callbacksToRemove)
                throws JSONException {
            List<Callback> removedCallbacks = new ArrayList<>(callbacksToRemove.length());
            for (int i = 0; i < callbacksToRemove.length(); i++) {
                Callback callback = callbacks.get(callbacksToRemove.getString(i));
                if (callback != null && callbackMatches(callback, eventType, idOrTypeOrDestination)) {
                    removedCallbacks.add(callbacks.remove(callbacksToRemove.getString(i)));
                }
            }
            return removedCallbacks.size() > 0;
        }

        /**
         * Removes every registration for the event kind, whatever filter it had.
         */
        private boolean removeCallbackByEvent(MessageState eventType) {
            int nrOfRemovedCallbacks = 0;
            Iterator<Map.Entry<String, Callback>> iterator = callbacks.entrySet().iterator();
            while (iterator.hasNext()) {
                Callback callback = iterator.next().getValue();
                if (callback.eventType == eventType) {
                    iterator.remove();
                    nrOfRemovedCallbacks++;
                }
            }
            return nrOfRemovedCallbacks > 0;
        }

        /**
         * Used by the lookup when the event has no type or destination.
         */
        private List<String> getCallbacksForEventType(MessageState eventType) {
            List<String> result = new ArrayList<>();
            for (Map.Entry<String, Callback> entry : callbacks.entrySet()) {
                Callback callback = entry.getValue();
                if (callback.eventType == eventType) {
                    result.add(callback.callbackId);
                }
            }
            return result;
        }

        /**
         * The filter value is compared against both stored fields, so one value can match a
         * callback bound by id or by type or destination. The empty-value check stops the empty
         * strings stored in unused fields from matching.
         */
        private boolean callbackMatches(Callback callback, MessageState eventType, String idOrTypeOrDestination) {
            return callback.eventType == eventType &&
                    !TextUtils.isEmpty(idOrTypeOrDestination) &&
                    (callback.messageId.equals(idOrTypeOrDestination) || callback.messageTypeOrDestination.equals(idOrTypeOrDestination));
        }

        /**
         * Plain holder for one registration. The constructor sets all four fields, and they are
         * not reassigned anywhere in this class.
         */
        private class Callback {
            public String callbackId;
            public String messageTypeOrDestination;
            public String messageId;
            public MessageState eventType;

            public Callback(String callbackId, String messageTypeOrDestination, String messageId, MessageState eventType) {
                this.callbackId = callbackId;
                this.messageTypeOrDestination = messageTypeOrDestination;
                this.messageId = messageId;
                this.eventType = eventType;
            }
        }
    }
}
