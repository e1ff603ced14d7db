package com.melvovel.aiq.synchronization.remote;

import com.melvovel.aiq.store.StoreException;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Reads the server's change feed and keeps the stored feed URLs current between reads.
 */
public interface ChangeFeedDownloader {

    /**
     * Returns an {@link InputStream} with the changes read from the server.
     *
     * @return an input stream with data
     */
    InputStream getChangesStream() throws StoreException, IOException;

    /**
     * Updates the store with the new URLs taken from the given links.
     *
     * @param links the links available
     */
    void updateChangesUrl(JSONObject links) throws StoreException;
}
