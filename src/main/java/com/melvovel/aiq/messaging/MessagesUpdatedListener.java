package com.melvovel.aiq.messaging;

/**
 * Base listener with a no-op callback for server message events. The protected constructor means
 * callers must subclass it.
 */
public class MessagesUpdatedListener {
    protected MessagesUpdatedListener() {}

    /**
     * Consult the MessageState. This message will include payload for Server Message.
     *
     * @param eventType Event type, see MessageState
     * @param type The type of ServerMessage that has received
     * @param id The ID of the ServerMessage
     * @param launchable The launchable for this message
     * @param solution The solution for this message
     */
    public void onMessageUpdatedEvent(MessageState eventType, String type, String id, String launchable, String solution){}
}
