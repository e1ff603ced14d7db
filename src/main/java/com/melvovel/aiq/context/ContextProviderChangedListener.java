package com.melvovel.aiq.context;

/**
 * Event listener interface that should be supplied to the <code>ContextProvider</code>; it is notified
 * when the context of a provider has changed.
 */
public interface ContextProviderChangedListener {
    /**
     * Receives the provider that changed, so one listener can serve several providers.
     */
    void onContextChanged(ContextProvider provider);
}
