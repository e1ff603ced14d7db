/*
 * Immutable holder of the download, upload and push URLs that DataSyncClient.startDataSync reads
 * from the start-data-sync reply.
 */
package com.melvovel.aiq.protocol;

public final class DataSync {

  private final String downloadUrl;
  private final String uploadUrl;
  private final String pushUrl;

  public DataSync(String downloadUrl, String uploadUrl, String pushUrl) {
    this.downloadUrl = downloadUrl;
    this.uploadUrl = uploadUrl;
    this.pushUrl = pushUrl;
  }

  public String getDownloadUrl() {
    return downloadUrl;
  }

  public String getUploadUrl() {
    return uploadUrl;
  }

  public String getPushUrl() { return pushUrl; }
}
