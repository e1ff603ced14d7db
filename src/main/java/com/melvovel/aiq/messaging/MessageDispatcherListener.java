package com.melvovel.aiq.messaging;

/**
 * Base listener with a no-op callback, so subclasses override only what they need. The protected
 * constructor forces subclassing.
 */
public class MessageDispatcherListener {
    protected MessageDispatcherListener() {}

    /**
     * Consult the MessageState
     *
     * @param eventType Event type, see MessageState
     * @param id The ID of the ClientMessage
     * @param destination The destination that this message is for
     * @param solution The solution that this message is for
     * @see MessageState
     */
    public void onMessageUpdatedEvent(MessageState eventType, String id, String destination, String solution){}
}
