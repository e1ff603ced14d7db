package com.melvovel.aiq.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * State of messages that are modified on the client side. Only the ClientMessageStore contain
 * messages of specified states. Please see {@link com.melvovel.aiq.store.ClientMessageStore}
 *
 * A message can only have one of these states at a given time.
 *
 */
public enum MessageState {

    /**
     * Messages with this state are messages that have been updated.
     * Applicable for both ClientMessage/ServerMessage.
     */
    UPDATED("updated"),
    /**
     * Messages with this state are messages that have been received by the client from the server.
     * Applicable for both ClientMessage/ServerMessage.
     */
    RECEIVED("received"),
    /**
     * Messages with this state are messages that have been received by the client from the server,
     * but expired due to low time to live on the date of arrival.
     * Applicable for both ClientMessage/ServerMessage.
     */
    EXPIRED("expired"),
    /**
     * Messages with this state are messages that are about to sent by the client to the server. This
     * is applicable only for ClientMessage.
     */
    QUEUED("queued"),
    /**
     * Messages with this state are messages that have been successfully sent from the client to
     * the server. However, this does not guarantee that the REST service will process this message.
     * However, if this was not possible, the server will inform the client that the message has
     * not been processed. This is applicable only for ClientMessage.
     */
    ACCEPTED("accepted"),
    /**
     * Messages with this state are messages that have not been successfully sent from the client to
     * the server. This could be due to invalid message parameters or unreadable attachments.
     * This is applicable only for ClientMessage.
     */
    REJECTED("rejected"),
    /**
     * Messages with this state are messages that have been delivered to a client application.
     * If the client does not wish to receive replies for submitted messages, this state is not reached.
     * This is applicable only for ClientMessage.
     */
    DELIVERED("delivered"),
    /**
     * Messages with this state are messages that have been failing to deliver to their receiver.
     * This is applicable only for ClientMessage.
     */
    FAILED("failed");

    /**
     * Deliberately has no initializer. Enum constants are built before other static initializers
     * run, so register creates the map on first use; an initializer would run afterwards and
     * replace the filled map.
     */
    private static Map<String,MessageState> map;
    private final String name;

    MessageState(String name) {
        this.name = name;
        register(name, this);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Takes the lowercase name, for example "queued". Returns null for an unknown name.
     */
    public static MessageState fromName(String name) {
        return map.get(name);
    }

    private static void register(String name, MessageState state) {
        if (map==null) map = new HashMap<>();
        map.put(name,state);
    }
}
