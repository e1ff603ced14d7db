/*
 * Queues outgoing client messages with their attachments in a client message store, then posts
 * them as multipart HTTP requests to the account's co-message URL. Posting happens on a fixed-rate
 * schedule, at once for urgent messages, and again when the connection comes back while an urgent
 * message is pending. A shared list of in-flight message IDs stops a message from being posted
 * twice while its request is open. The HTTP callback frees the ID and moves the message to
 * accepted or rejected, or leaves it queued. Server messages of the response type are matched back
 * to their client message to mark it delivered or failed, and each state change is reported to the
 * registered listeners. initialize must run before sendMessage.
 */
package com.melvovel.aiq.messaging;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.context.CompositeContextDocument;
import com.melvovel.aiq.protocol.AiqAccount;
import com.melvovel.aiq.protocol.ClientMessage;
import com.melvovel.aiq.protocol.MessageAttachment;
import com.melvovel.aiq.protocol.ServerMessage;
import com.melvovel.aiq.store.ClientMessageStore;
import com.melvovel.aiq.store.ClientMessageStoreImpl;
import com.melvovel.aiq.store.DocumentStoreManager;
import com.melvovel.aiq.store.ServerMessageStore;
import com.melvovel.aiq.store.ServerMessageStoreImpl;
import com.melvovel.aiq.store.StoreException;
import com.melvovel.aiq.utils.ConnectionMonitor;
import com.melvovel.aiq.utils.HttpHelper2;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDispatcher {

    private static final String TAG = MessageDispatcher.class.getSimpleName();

    /**
     * Created eagerly; the constructor is private, so this is the only instance, and its stores
     * stay null until initialize or initializeForTesting sets them.
     */
    private static final MessageDispatcher instance = new MessageDispatcher();
    private static final String CONTEXT_NAME = "_context";
    /**
     * Server message type that carries the platform's answer to a posted message;
     * ServerMessageEventsListener ignores every other type.
     */
    private static final String CO_MESSAGE_RESPONSE_TYPE = "_comessageresponse";
    private static final String PAYLOAD_NAME = "_payload";
    private static final String SOLUTION_KEY = "_solution";
    private static final String DESTINATION_KEY = "_destination";
    /**
     * One listener object is kept so that initialize, sendMessage and destroy all register and
     * unregister the same instance.
     */
    private final ServerMessageEventsListener serverMessageEventsListener = new ServerMessageEventsListener();
    /**
     * Synchronized because listeners can be added or removed on any thread while scheduler and
     * HTTP callback threads notify them.
     */
    private final List<MessageDispatcherListener> messagesChangedListeners = Collections.synchronizedList(new ArrayList<MessageDispatcherListener>());
    private Context context;
    private ClientMessageStore clientMessageStore;
    private ServerMessageStore serverMessageStore;
    private CompositeContextDocument contextDocument;
    private ConnectionMonitor connectionMonitor;
    /**
     * Set when an urgent message is queued and cleared on any 202 or default-case response,
     * whatever message it was for. It stays set after a 503, a 401 or a transport failure, so a
     * later reconnect triggers another send.
     */
    private transient boolean hasUrgentMessages;
    /**
     * Holds two threads after initialize and one after initializeForTesting; every send run and
     * urgent trigger is submitted here.
     */
    private ScheduledExecutorService scheduler;
    private ConnectionMonitor.ConnectionStatusChangedListener connectionStatusChangedListener;
    /**
     * IDs of messages whose POST has been started but not yet answered; scheduler threads add to
     * it and HTTP callback threads remove from it.
     */
    private List<String> messageQueue = new ArrayList<>();

    private MessageDispatcher() {
        // Replaces the plain list with a synchronized view so single calls from the different
        // threads do not corrupt it.
        messageQueue = Collections.synchronizedList(messageQueue);
    }

    /**
     * Get the singleton instance of MessageDispatcher
     *
     * @return the unique messageDispatcher
     */
    public static MessageDispatcher getInstance() {
        return instance;
    }

    /**
     * Method that initiates the dispatcher for usage.
     * The dispatcher must be initialized before you are able to send any messages.
     * It should also be destroyed when it's not required.
     *
     * @param context An Android context
     * @see #destroy()
     */
    public void initialize(final Context context) {
        // Kept for later use by the content resolver when attachments are read and when the server
        // message store is created lazily.
        this.context = context;
        contextDocument = new CompositeContextDocument(
                DocumentStoreManager.getInstance().getSharedDocumentStore(context));
        clientMessageStore = ClientMessageStoreImpl.withSwitching(context);
        Resources resources = context.getResources();
        // The interval in seconds is looked up by resource name in the host app's package, so the
        // app must define an integer resource SEND_MESSAGES_INTERVAL; if it is missing,
        // getIdentifier yields 0 and getInteger throws.
        final int messageQueueTrigger = resources.getInteger(resources.getIdentifier(
                "SEND_MESSAGES_INTERVAL", "integer", context.getPackageName()));
        Log.d(TAG, "Scheduling to dispatch messages every " + messageQueueTrigger + " seconds");
        scheduler = Executors.newScheduledThreadPool(2);
        // The first run comes one interval after initialize, then one every interval; with a value
        // of 30 the runs fall at 30 s, 60 s, 90 s and so on.
        scheduler.scheduleAtFixedRate(new SendMessagesTask(), messageQueueTrigger,
                messageQueueTrigger, TimeUnit.SECONDS);
        connectionStatusChangedListener = new ConnectionMonitor.ConnectionStatusChangedListener() {
            @Override
            public void onConnectionStatusChanged(boolean isActive) {
                // Only a pending urgent message justifies an extra run on reconnect; ordinary
                // messages wait for the next scheduled run.
                if (hasUrgentMessages && isActive) {
                    scheduler.submit(new SendMessagesTask());
                }
            }
        };
        connectionMonitor = new ConnectionMonitor(context);
        connectionMonitor.addListener(connectionStatusChangedListener);
        // Registration lets co-message responses from the server reach
        // ServerMessageEventsListener.
        MessagingServiceConnector.getInstance().addListener(serverMessageEventsListener);
    }

    /**
     * Method that initializes the dispatcher for testing purpose
     *
     * @param clientMessageStore The client message store to use for testing
     * @param serverMessageStore The server message store to use for testing
     * @return A MessagesUpdatedListener
     */
    public MessagesUpdatedListener initializeForTesting(final ClientMessageStore clientMessageStore, final ServerMessageStore serverMessageStore) {
        // Skips the context, resources, schedule and connection monitor. It supplies a server
        // store so the listener never has to build one from a null context, and it returns the
        // listener so tests can feed response events directly.
        this.clientMessageStore = clientMessageStore;
        this.serverMessageStore = serverMessageStore;
        scheduler = Executors.newSingleThreadScheduledExecutor();
        return serverMessageEventsListener;
    }

    /**
     * Method for sending a message from the dispatcher.
     *
     * @param clientMessage   ClientMessage to be sent, must be non-null.
     * @param messageParts An optional list of MessageAttachment:s that will be sent together with the payload.
     */
    public void sendMessage(ClientMessage clientMessage, List<MessageAttachment> messageParts) {
        // Checked before the store is touched, so a bad list throws without inserting anything; a
        // null list is allowed and an empty one passes.
        if (messageParts != null && !areAttachmentNamesUnique(messageParts)) {
            throw new IllegalArgumentException("All attachments for a message must have a unique name");
        }
        // queue it
        try {
            boolean success = true;
            // Message and attachments are inserted in one transaction. The finally block ends it
            // even if an insert throws, passing whether every insert succeeded.
            clientMessageStore.beginTransaction();
            try {
                if (!clientMessageStore.insert(clientMessage)) {
                    Log.e(TAG, "Could not insert message into the clientMessageStore");
                    success = false;
                }
                if (null != messageParts && success) {
                    for (MessageAttachment attachment : messageParts) {
                        // A failed attachment insert clears success but does not stop the loop, so
                        // the remaining attachments are still tried.
                        if (!clientMessageStore.insert(attachment)) {
                            Log.e(TAG, "Could not insert attachment");
                            success = false;
                        }
                    }
                }
            } finally {
                clientMessageStore.endTransaction(success);
            }
            // After a failed insert nothing is reported to listeners and no send is triggered.
            if (!success) {
                return;
            }
        } catch (StoreException e) {
            Log.e(TAG, "Could not access the client message store without an account");
            return;
        }
        // QUEUED is announced only after the transaction ended with every insert successful.
        invokeMessageUpdatedListeners(MessageState.QUEUED, clientMessage.getId(), clientMessage.getDestination(), clientMessage.getSolution());
        MessagingServiceConnector.getInstance().addListener(serverMessageEventsListener);
        // An urgent message triggers a run with no delay. That run posts every queued message, not
        // only this one.
        if (clientMessage.isUrgent()) {
            hasUrgentMessages = true;
            scheduler.schedule(new SendMessagesTask(), 0, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Add a MessageDispatcherListener.
     *
     * @param messageDispatcherListener a MessageDispatcherListener to add
     */
    public void addListener(MessageDispatcherListener messageDispatcherListener) {
        messagesChangedListeners.add(messageDispatcherListener);
    }

    /**
     * Remove a MessageDispatcherListener from the fired events.
     *
     * @param messageDispatcherListener a MessageDispatcherListener to remove
     */
    public void removeListener(MessageDispatcherListener messageDispatcherListener) {
        messagesChangedListeners.remove(messageDispatcherListener);
    }

    private void invokeMessageUpdatedListeners(MessageState eventType, String id, String destination, String solution) {
        Log.d(TAG, "Sending a message notification [id, eventType, solution]: [" + id + ", " + eventType + ", " + solution + "]");

        // Iterates over a snapshot so a listener can add or remove listeners during its callback
        // without disturbing the loop.
        MessageDispatcherListener[] copy = messagesChangedListeners.toArray(
                new MessageDispatcherListener[messagesChangedListeners.size()]);
        for (MessageDispatcherListener messageDispatcherListener : copy) {
            // Each listener runs in its own try block, so one that throws does not stop the rest
            // from being notified.
            try {
                messageDispatcherListener.onMessageUpdatedEvent(eventType, id, destination, solution);
            } catch (Exception e) {
                Log.e(TAG, "Exception when invoking message listener.", e);
            }
        }
    }

    /**
     * Compares each name with all earlier ones using equals. For names a, b, a it returns false at
     * the third entry; two null names also count as duplicates.
     */
    private boolean areAttachmentNamesUnique(List<MessageAttachment> messageParts) {
        List<String> names = new ArrayList<>(messageParts.size());
        for (MessageAttachment messageAttachment : messageParts) {
            if(names.contains(messageAttachment.getName())){
                return false;
            }
            names.add(messageAttachment.getName());
        }
        return true;
    }

    /**
     * Releases the resources used by the dispatcher
     */
    public void destroy() {
        // Undoes the registrations made in initialize and stops the scheduler from accepting new
        // tasks.
        connectionMonitor.removeListener(connectionStatusChangedListener);
        MessagingServiceConnector.getInstance().removeListener(serverMessageEventsListener);
        scheduler.shutdown();
        // Stores are cleared, so initialize has to run again before the dispatcher is used.
        clientMessageStore = null;
        serverMessageStore = null;
        contextDocument = null;
    }

    /**
     * One pass over all queued messages, posting each one that has no request in flight; used by
     * the schedule, urgent sends and reconnects.
     */
    private class SendMessagesTask implements Runnable {
        @Override
        public void run() {
            Log.d(TAG, "SendMessagesTask start");
            AiqAccount account = AiqAccountManager.getInstance().getAccount();
            // Without an account nothing is sent; messages stay QUEUED and are picked up by a
            // later run.
            if (account == null) {
                Log.w(TAG, "Can't send messages without an account");
                return;
            }
            final String coMessageUrl = account.getCoMessageUrl();
            if (coMessageUrl == null) {
                Log.w(TAG, "Device root does not exist");
            } else {
                try {
                    for (ClientMessage message : clientMessageStore.getMessagesByState(MessageState.QUEUED, null)) {
                        // Messages still QUEUED after an earlier attempt, such as after a 503 or a
                        // transport failure, are posted again once their ID has been removed. A
                        // message whose request is still open is skipped.
                        if (!messageQueue.contains(message.getId())) {
                            messageQueue.add(message.getId());
                            // An exception from any message ends the loop for this run; the
                            // messages after it wait for the next run.
                            sendMessage(coMessageUrl, message);
                        }
                    }
                } catch (StoreException e) {
                    Log.w(TAG, "Unable to fetch messages", e);
                } catch (Exception e) {
                    Log.w(TAG, "Unable to send messages", e);
                }
            }

            Log.d(TAG, "SendMessagesTask end");
        }

        private void sendMessage(String coMessageUrl, final ClientMessage message) throws StoreException, IOException {
            Log.d(TAG, "sending [messageId]: [" + message.getId() + "]");
            // The query gets _solution and _destination appended from the message, so the server
            // can route the post without reading the body.
            Uri.Builder coMessageUrlBuilder = Uri.parse(coMessageUrl).buildUpon();
            coMessageUrlBuilder.appendQueryParameter(SOLUTION_KEY, message.getSolution());
            coMessageUrlBuilder.appendQueryParameter(DESTINATION_KEY, message.getDestination());

            HashMap<String, String> headers = new HashMap<>(4);
            headers.put("X-AIQ-MessageId", message.getId());
            headers.put("X-AIQ-Created", String.valueOf(message.getCreationTime()));
            headers.put("X-AIQ-Launchable", message.getLaunchable());
            headers.put("X-AIQ-Expect-Response", message.expectResponse() ? "true" : "false");

            // Payload and collected context each become a JSON form part whose field name and file
            // name are the same constant.
            RequestBody payloadBody = RequestBody.create(HttpHelper2.MEDIA_TYPE_JSON, message.getPayload().toString());
            RequestBody contextBody = RequestBody.create(HttpHelper2.MEDIA_TYPE_JSON, getContextValues().toString());
            MultipartBuilder multipartBuilder = new MultipartBuilder()
                    .type(MultipartBuilder.FORM)
                    .addFormDataPart(PAYLOAD_NAME, PAYLOAD_NAME, payloadBody)
                    .addFormDataPart(CONTEXT_NAME, CONTEXT_NAME, contextBody);

            // Attachments are read back from the store, not from the caller's list, so they
            // survive until the message is sent.
            List<MessageAttachment> list = clientMessageStore.getAttachmentsByMessageId(message.getId(), message.getSolution());
            for (MessageAttachment messageAttachment : list) {
                Log.d(TAG, "Attaching [messageId, name]: [" + message.getId() + ", " + messageAttachment.getName() + "]");
                // The resource URL is tried as a local file path first. Otherwise an http: URL is
                // opened directly and any other form, https: included, goes through the content
                // resolver.
                File f = new File(messageAttachment.getResourceUrl());
                if (f.exists()) {
                    RequestBody filePart = RequestBody.create(MediaType.parse(messageAttachment.getContentType()), f);
                    multipartBuilder.addFormDataPart(messageAttachment.getName(), messageAttachment.getName(), filePart);
                } else {
                    try {
                        InputStream stream;
                        if (messageAttachment.getResourceUrl().startsWith("http:")) {
                            URL url = new URL(messageAttachment.getResourceUrl());
                            stream = url.openStream();
                        } else {
                            Uri uri = Uri.parse(messageAttachment.getResourceUrl());
                            stream = context.getContentResolver().openInputStream(uri);
                        }
                        RequestBody filePart = HttpHelper2.getRequestBody(stream, messageAttachment.getContentType());
                        multipartBuilder.addFormDataPart(messageAttachment.getName(), messageAttachment.getName(), filePart);
                    } catch (IOException ioe) {
                        // One unreadable attachment rejects the whole message, and nothing is
                        // posted for it.
                        Log.w(TAG, "Could not read message attachment", ioe);
                        setMessageAsRejected(message, ioe.getMessage());
                        return;
                    }
                }
            }

            // The post is asynchronous, so the outcome arrives later in SendMessagesCallback on an
            // HTTP thread, while the ID stays in messageQueue.
            new HttpHelper2.Builder()
                    .post(coMessageUrlBuilder.toString())
                    .body(multipartBuilder.build())
                    .headers(headers)
                    .executeAsync(new SendMessagesCallback(message));
        }

        /**
         * Builds the context part from the location and apps entries. An exception stops
         * collection, but entries already put are kept, so the result can be partial or empty.
         */
        private JSONObject getContextValues() {
            JSONObject json = new JSONObject();
            try {
                json.put("com.melvovel.aiq.location", contextDocument.get("com.melvovel.aiq.location"));
                json.put("com.melvovel.aiq.apps", contextDocument.get("com.melvovel.aiq.apps"));
            } catch (JSONException | NullPointerException | StoreException e) {
                // send whatever context values could be collected
            }
            return json;
        }
    }

    private class SendMessagesCallback implements Callback {
        private ClientMessage message;

        public SendMessagesCallback(ClientMessage message) {
            this.message = message;
        }

        @Override
        public void onFailure(Request request, IOException e) {
            Log.e(TAG, "Error when sending message with ID: " + message.getId(), e);
            // Removing the ID lets a later run post this message again.
            messageQueue.remove(message.getId());
        }

        @Override
        public void onResponse(Response response) throws IOException {
            // The ID is freed before the status is examined, so every response code, including
            // 503, lets a later run pick the message up again.
            if (messageQueue.contains(message.getId())) {
                messageQueue.remove(message.getId());
            }
            switch (response.code()) {
                // 202 is the only success code; every code without its own case falls to the
                // default branch and rejects the message.
                case HttpURLConnection.HTTP_ACCEPTED:
                    Log.d(TAG, "The message was accepted [messageId, solution]: [" + message.getId() + ", " + message.getSolution() + "]");
                    hasUrgentMessages = false;
                    message.setState(MessageState.ACCEPTED);
                    // A message that expects a reply is kept with its payload and attachments
                    // cleared so the later response can be matched to it; otherwise it is deleted
                    // at once.
                    if (message.expectResponse()) {
                        message.resetPayload();
                        clientMessageStore.deleteAllAttachmentsForMessage(message.getId(), message.getSolution());
                        if (!clientMessageStore.update(message)) {
                            Log.w(TAG, "Could not update message status");
                        }
                    } else {
                        Log.d(TAG, "Deleting message because we don't expect a reply");
                        clientMessageStore.delete(message.getId(), message.getSolution());
                    }
                    invokeMessageUpdatedListeners(MessageState.ACCEPTED, message.getId(), message.getDestination(), message.getSolution());
                    break;
                // The message stays QUEUED with its payload, so the next run posts it again.
                case HttpURLConnection.HTTP_UNAVAILABLE:
                    Log.w(TAG, "Platform was unable to process the message, will re-send later [messageId]: [" + message.getId() + "]");
                    break;
                // Removing the account leaves the message QUEUED; runs return early until an
                // account exists again.
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    Log.e(TAG, "Unauthorized response on HTTP request! Terminating user session");
                    AiqAccountManager.getInstance().removeAccount();
                    break;
                default:
                    hasUrgentMessages = false;
                    logAndSetMessageAsRejected(response.message());
            }
        }

        private void logAndSetMessageAsRejected(String reasonPhrase) {
            Log.w(TAG, "Message was rejected [messageId, reasonPhrase]: [" + message.getId() + ", " + reasonPhrase + "]");
            setMessageAsRejected(message, reasonPhrase);
        }
    }

    /**
     * Marks a message REJECTED, stores the reason as JSON status, drops payload and attachments,
     * and sets an expiry time; called from the callback and for unreadable attachments.
     */
    private void setMessageAsRejected(ClientMessage message, String reasonPhrase) {
        message.setState(MessageState.REJECTED);
        // The status body has the form {"reasonPhrase": reason}; with a null reason, org.json
        // drops the key and the body is {}.
        JSONObject statusObject = new JSONObject();
        try {
            statusObject.put("reasonPhrase", reasonPhrase);
            message.setStatusBody(statusObject.toString());
        } catch (JSONException e) {
            // ignore
        }
        message.resetPayload();
        //Set expire time to one hour when message is rejected
        message.setExpiryTime(System.currentTimeMillis() + 3600000);
        clientMessageStore.deleteAllAttachmentsForMessage(message.getId(), message.getSolution());
        // Listeners hear of the rejection only if the store accepted the update.
        if(clientMessageStore.update(message)) {
            invokeMessageUpdatedListeners(MessageState.REJECTED, message.getId(), message.getDestination(), message.getSolution());
        } else {
            Log.w(TAG, "Could not update message status");
        }
    }

    /**
     * Turns co-message responses from the messaging service into DELIVERED or FAILED states on the
     * matching client message.
     */
    private class ServerMessageEventsListener extends MessagesUpdatedListener {
        @Override
        public void onMessageUpdatedEvent(MessageState eventType, String type, String id, String launchable, String solution) {
            // Only RECEIVED events of the response type are handled; all other server message
            // events are ignored here.
            if (type.equals(CO_MESSAGE_RESPONSE_TYPE) && eventType == MessageState.RECEIVED) {
                // Created lazily on the first response, using the context stored by initialize.
                if (serverMessageStore == null) {
                    serverMessageStore = ServerMessageStoreImpl.withSwitching(context);
                }
                ServerMessage response;
                try {
                    response = serverMessageStore.getActiveMessageByIdAndSolution(id, solution);
                    if (response == null) {
                        Log.e(TAG, "Could not get the response message");
                    } else {
                        JSONObject messageJson = response.getData();
                        // The response data must hold a payload object with messageId, success and
                        // a nested payload object; a missing key throws JSONException, which is
                        // logged and leaves the client message unchanged.
                        JSONObject payload = messageJson.getJSONObject("payload");
                        String messageId = payload.getString("messageId");
                        // The client message is looked up with the solution of the server message,
                        // so both must belong to the same solution.
                        ClientMessage message = clientMessageStore.getMessageByIdAndSolution(messageId, solution);
                        if (message == null) {
                            Log.i(TAG, "Message does not exist [id]: [" + messageId + "]");
                        } else {
                            message.setStatusBody(payload.getJSONObject("payload").toString());
                            // A true success flag gives DELIVERED and a false one gives FAILED;
                            // the nested payload is kept as the status body either way.
                            if (payload.getBoolean("success")) {
                                message.setState(MessageState.DELIVERED);
                            } else {
                                message.setState(MessageState.FAILED);
                            }
                            // store the new state of the message
                            if (!clientMessageStore.update(message)) {
                                Log.w(TAG, "Could not update message");
                            } else {
                                Log.d(TAG, "Updating message to new state [id, state, solution]: [" + message.getId() + ", " + message.getState() + ", " + solution + "]");
                                invokeMessageUpdatedListeners(message.getState(), message.getId(), message.getDestination(), message.getSolution());
                            }
                        }
                    }
                } catch (StoreException exception) {
                    Log.w(TAG, "Could not fetch message [message]: [" + exception.getMessage() + "]");
                } catch (JSONException e) {
                    Log.w(TAG, "Could not get the response payload [message]: [" + e.getMessage() + "]");
                }
            }
        }
    }
}
