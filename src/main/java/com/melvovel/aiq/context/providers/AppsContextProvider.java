/*
 * Exposes the content of ApplicationContext as the apps context and reports a change whenever that
 * content is updated. Changes go through the base class's change listener, which the context
 * service uses to queue a refresh.
 */
package com.melvovel.aiq.context.providers;

import android.content.Context;

import com.melvovel.aiq.context.ApplicationContext;
import com.melvovel.aiq.context.ContextProviderBase;
import com.melvovel.aiq.context.ContextUpdatedListener;
import com.melvovel.aiq.store.DocumentStoreManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides context data from the application context.
 */
public final class AppsContextProvider extends ContextProviderBase {

    public static final String PROVIDER_NAME = "com.melvovel.aiq.apps";

    private ApplicationContext applicationContext = null;

    /**
     * Constructor.
     */
    public AppsContextProvider() {
        super(PROVIDER_NAME);
    }

    @Override
    public void initialize(Context context) {
        super.initialize(context);
        // Obtained through getInstance on each initialize, so after a destroy and a later
        // initialize the provider works with a fresh reference and store.
        this.applicationContext = ApplicationContext.getInstance(context);
        // Providers are initialized for each account, so the content is reloaded from its store.
        this.applicationContext.setStore(DocumentStoreManager.getInstance().getSharedDocumentStore(context));

        // Forwards content updates to the provider's change listener.
        this.applicationContext.setContextUpdatedListener(new ContextUpdatedListener() {
            @Override
            public void onContextUpdated() {
                invokeContextChangedListener();
            }
        });
    }

    @Override
    public void destroy() {
        super.destroy();
        // The listener is detached before the reference is dropped, so updates after destroy no
        // longer signal this provider. fetchData is valid only between initialize and destroy.
        this.applicationContext.setContextUpdatedListener(null);
        this.applicationContext = null;
    }

    @Override
    public JSONObject fetchData() throws JSONException {
        return this.applicationContext.getContent();
    }
}
