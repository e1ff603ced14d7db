/*
 * An unchecked exception that DocumentProvider throws when the document store or JSON handling
 * fails, carrying the cause, so provider methods can report failures without declaring checked
 * exceptions.
 */
package com.melvovel.aiq.providers;

/**
 * Base exception class for document provider specific errors.
 */
public final class DocumentProviderException  extends RuntimeException {

    /**
     * Create a new {@link com.melvovel.aiq.providers.DocumentProviderException} instance.
     *
     * @param throwable instance of {@link Throwable}.
     */
    public DocumentProviderException(final Throwable throwable) {
        super(throwable);
    }

    /**
     * Create a new {@link com.melvovel.aiq.providers.DocumentProviderException} instance.
     *
     * @param message
     *            the detail message.
     */
    public DocumentProviderException(final String message) {
        super(message);
    }

    /**
     * Create a new {@link com.melvovel.aiq.providers.DocumentProviderException} instance.
     *
     * @param message
     *            the detail message.
     * @param throwable
     *            the original exception that is causing the package exception.
     */
    public DocumentProviderException(final String message, final Throwable throwable) {
        super(message, throwable);
    }

}
