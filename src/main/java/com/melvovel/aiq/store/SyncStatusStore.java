/*
 * Declares storage for the server URLs that sync keeps between runs: one setter and one getter per
 * URL, plus clean to erase them and close.
 */
package com.melvovel.aiq.store;

public interface SyncStatusStore {

    void close();

    void clean();

    void setNextDownloadUrl(String url) throws StoreException; // insert or update url

    void setNextUploadUrl(String url) throws StoreException;

    void setNextAttachmentsUrl(String url) throws StoreException;

    void setPushUrl(String url) throws StoreException;

    void setLogoutUrl(String url) throws StoreException;

    String getNextDownloadUrl();

    String getNextUploadUrl();

    String getNextAttachmentsUrl();

    String getPushUrl();

    String getLogoutUrl();
}
