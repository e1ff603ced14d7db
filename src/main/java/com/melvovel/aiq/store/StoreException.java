/*
 * Checked exception for failures to open, read or write a store, built from a message, a cause, or
 * both.
 */
package com.melvovel.aiq.store;

/**
 * Thrown when a store can't be opened, read or written.
 */
public class StoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public StoreException(String message) {
        super(message);
    }

    public StoreException(String message, Throwable cause) {
        super(message, cause);
    }

    public StoreException(Throwable cause) {
        super(cause);
    }
}
