package com.melvovel.aiq.context;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base interface for context providers. If you want to implement a fully customizable and flexible context provider
 * you need to implement this interface.
 * <p/>
 * <p>The easiest way to implement a context provider is not to implement this but
 * to rely on the <code>ContextProviderBase</code> class instead.
 * </p>
 */
public interface ContextProvider {
    
    /**
     * Get the properties provided by this <code>ContextProvider</code>.
     *
     * @return The properties provided by this <code>ContextProvider</code>.
     */    
    JSONObject fetchData() throws JSONException;
    
    /**
     * Initializes the <code>ContextProvider</code>. This method should only prepare the Context Provider for context change,
     * no expensive operations or registering of listeners should be performed here. Use the <code>destroy()</code>
     * method for unregistering listeners.
     *
     * @param context <code>Context</code> supplied by the invoker.
     */
    void initialize(Context context);

    /**
     * Sets <code>ContextProviderChangedListener</code>.
     *
     * @param contextProviderChangedListener <code>ContextProviderChangedListener</code>.
     */
    void setContextChangedListener(ContextProviderChangedListener contextProviderChangedListener);

    /**
     * Returns the name of the <code>ContextProvider</code>.
     *
     * @return The name of the <code>ContextProvider</code>.
     */
    String getProviderName();

    /**
     * Destroys the <code>ContextProvider</code> and performs needed cleanup, such as unregistering listeners.
     */
    void destroy();



}
