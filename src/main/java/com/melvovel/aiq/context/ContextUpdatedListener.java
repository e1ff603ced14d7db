package com.melvovel.aiq.context;

/**
 * Listener that gets invoked when the context is updated. This is a base class so that all methods
 * can be overridden, without needing to override every method.
 */
public class ContextUpdatedListener {
    /**
     * Constructor.
     */
    protected ContextUpdatedListener()
    {

    }

    /**
     * Gets invoked when the context is updated.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void onContextUpdated()
    {
    }
}
