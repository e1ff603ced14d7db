/*
 * Copies the next download, upload and attachments URLs out of a server JSON response into the
 * sync status store, reading them through a Navigator built from the base URL and that JSON.
 */
package com.melvovel.aiq.protocol;

import com.melvovel.aiq.store.StoreException;
import com.melvovel.aiq.store.SyncStatusStore;
import com.melvovel.aiq.utils.StringUtils;

import org.json.JSONObject;

public class SyncStatusUpdater {
    private static final String NEXT_DOWNLOAD_KEY = "nextDownload";
    private static final String NEXT_UPLOAD_KEY = "nextUpload";
    private static final String NEXT_ATTACHMENTS_KEY = "nextAttachments";

    private final SyncStatusStore store;
    private final Navigator navi;

    public SyncStatusUpdater(String baseUrl, JSONObject jsonObj, SyncStatusStore store) {
        this.navi = new Navigator(baseUrl, jsonObj);
        this.store = store;
    }

    /**
     * Each link is written only when StringUtils.isEmpty rejects it, so an absent key keeps the
     * stored URL. The setters run in the order download, upload, attachments, and a StoreException
     * from one skips every setter after it.
     */
    public void update() throws StoreException {
        String nextDownloadUrl = navi.followOpt(NEXT_DOWNLOAD_KEY);
        if (!StringUtils.isEmpty(nextDownloadUrl)) {
            store.setNextDownloadUrl(nextDownloadUrl);
        }

        String nextUploadUrl = navi.followOpt(NEXT_UPLOAD_KEY);
        if (!StringUtils.isEmpty(nextUploadUrl)) {
            store.setNextUploadUrl(nextUploadUrl);
        }

        String nextAttachmentsUrl = navi.followOpt(NEXT_ATTACHMENTS_KEY);
        if (!StringUtils.isEmpty(nextAttachmentsUrl)) {
            store.setNextAttachmentsUrl(nextAttachmentsUrl);
        }
    }
}
