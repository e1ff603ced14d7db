package com.melvovel.aiq.context;

import android.content.Context;
import android.util.Log;

/**
 * Simplified implementation of <code>ContextProvider</code>. It is recommended to extend this, instead of directly
 * implementing the ContextProvider interface, as this provides a convenient base class.
 */
public abstract class ContextProviderBase implements ContextProvider {
    private static final String TAG = ContextProviderBase.class.getSimpleName();

    private final String providerName;
    private ContextProviderChangedListener listener;
    /**
     * Null before initialize and after destroy.
     */
    private Context context;

    protected ContextProviderBase(String providerName) {
        this.providerName = providerName;

    }

    @Override
    public void initialize(Context context) {
        this.context = context;
    }

    @Override
    public void setContextChangedListener(ContextProviderChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public String getProviderName() {
        return providerName;
    }

    /** {@inheritDoc} */
    @Override
    public void destroy() {
        // Drops both references so the provider no longer holds the context or notifies anyone.
        context = null;
        setContextChangedListener(null);
    }

    /**
     * Returns the initialized context.
     *
     * @return <code>Context</code>
     */
    protected Context getContext() {
        // May return null before initialize or after destroy.
        return this.context;
    }

    /**
     * Call this whenever you want to notify the listener that the context for this provider have been changed.
     */
    protected void invokeContextChangedListener() {
        // Does nothing when no listener is set. Listener exceptions are logged and swallowed.
        try {
            if (this.listener != null) {
                this.listener.onContextChanged(this);
            }
        } catch (Exception ex) {
            // Catch any kind of exception here, failures in the listener must not propagate to the provider
            Log.e(TAG, "Exception while invoking onContextChanged", ex);
        }
    }
}
