package com.melvovel.aiq.protocol;

import java.io.IOException;

/**
 * Exception class used in the AIQ protocol. Some server communication exceptions are encapsulated in
 * AIQProtocolException in order to scope down a potentially very messy list of checked exceptions,
 * and also to wrap server-side errors.
 */
public class AIQProtocolException extends IOException {

    /**
     * Constructor with a message describing what caused the exception.
     * @param detailMessage the exception message
     */
    public AIQProtocolException(final String detailMessage) {
        super(detailMessage);
    }

    /**
     * Exception used from AIQ and wrapping another type of exception.
     * @param throwable original exception
     */
    public AIQProtocolException(final Throwable throwable) {
        super(throwable);
    }
}
