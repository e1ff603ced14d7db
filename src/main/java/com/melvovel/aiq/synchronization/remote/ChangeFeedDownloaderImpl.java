/*
 * Fetches the server's change feed as a stream and keeps the feed URLs in the sync status store.
 * getChangesStream reads the stored download and upload URLs. If either is empty, it first starts
 * a new data sync session and stores the new logout, download, upload and push URLs. It then makes
 * a blocking GET to the download URL and returns the body stream. The URL used is kept in a field
 * and later passed, with the feed's links, to SyncStatusUpdater by updateChangesUrl, so
 * getChangesStream must run first.
 */
package com.melvovel.aiq.synchronization.remote;

import android.util.Log;

import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.protocol.AiqAccount;
import com.melvovel.aiq.protocol.DataSync;
import com.melvovel.aiq.protocol.DataSyncClient;
import com.melvovel.aiq.protocol.SyncStatusUpdater;
import com.melvovel.aiq.store.StoreException;
import com.melvovel.aiq.store.SyncStatusStore;
import com.melvovel.aiq.utils.DeviceIdGenerator;
import com.melvovel.aiq.utils.HttpHelper2;
import com.melvovel.aiq.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public final class ChangeFeedDownloaderImpl implements ChangeFeedDownloader {

    private static final String TAG = ChangeFeedDownloaderImpl.class.getSimpleName();

    private final AiqAccount account;
    private final SyncStatusStore statusStore;
    /**
     * Set only by nextChangesUrlFromStore; null until getChangesStream has run.
     */
    private String nextDownloadUrl;
    private final DeviceIdGenerator deviceIdGenerator;

    public ChangeFeedDownloaderImpl(AiqAccount account, SyncStatusStore statusStore, DeviceIdGenerator deviceIdGenerator) {
        this.account = account;
        this.statusStore = statusStore;
        this.deviceIdGenerator = deviceIdGenerator;
    }

    @Override
    public InputStream getChangesStream() throws StoreException, IOException {
        String nextChangesUrl = nextChangesUrlFromStore();

        return new HttpHelper2.Builder()
                .get(nextChangesUrl)
                .execute()
                .body()
                .byteStream();
    }

    @Override
    public void updateChangesUrl(JSONObject links) throws StoreException {
        new SyncStatusUpdater(nextDownloadUrl, links, statusStore).update();
    }

    private String nextChangesUrlFromStore() throws StoreException, IOException {
        nextDownloadUrl = statusStore.getNextDownloadUrl();
        String nextUploadUrl = statusStore.getNextUploadUrl();

        Log.d(TAG, "nextDownloadUrl in db [" + nextDownloadUrl + "]");
        Log.d(TAG, "nextUploadUrl in db [" + nextUploadUrl + "]");

        // Both URLs are required. A stored download URL paired with an empty upload URL still
        // starts a new session and replaces both.
        if (StringUtils.isEmpty(nextDownloadUrl) || StringUtils.isEmpty(nextUploadUrl)) {
            nextDownloadUrl = initializeDataSyncSession();
        }
        return nextDownloadUrl;
    }

    private String initializeDataSyncSession() throws StoreException, IOException {
        // Store the new logout URL.
        String logoutUrl = account.getLogoutUrl();
        // Without a logout URL no session is started. The account is removed and a StoreException
        // is thrown to the caller.
        if (logoutUrl != null) {
            statusStore.setLogoutUrl(account.getLogoutUrl());

            // Create a new data sync session.
            DataSyncClient dataSyncClient = new DataSyncClient(account.getStartDataSyncUrl(), deviceIdGenerator);
            // A network call; an IOException propagates out of getChangesStream.
            DataSync dataSync = dataSyncClient.startDataSync();

            // Store download, upload and push URLs.
            statusStore.setNextDownloadUrl(dataSync.getDownloadUrl());
            statusStore.setNextUploadUrl(dataSync.getUploadUrl());
            statusStore.setPushUrl(dataSync.getPushUrl());

            return dataSync.getDownloadUrl();
        } else {
            // account is in invalid state, remove it
            AiqAccountManager.getInstance().removeAccount();

            throw new StoreException("Can't store a new logout URL because it's gone missing");
        }
    }
}
