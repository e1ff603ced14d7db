/*
 * Holds the display and download state of one launchable: name, content type and path, icon,
 * notification message, download status and progress, mock flag and solution. It is built from the
 * first row of a LaunchableCursor or from a LaunchableMetaData object, and the two sources map an
 * unfinished download differently. After that every field is a plain mutable property with no
 * validation.
 */
package com.melvovel.aiq.protocol;

import android.util.Log;

import com.melvovel.aiq.providers.launchables.LaunchableCursor;
import com.melvovel.aiq.providers.launchables.LaunchableMetaData;

public class Launchable {

    private static String TAG = Launchable.class.getSimpleName();

    private String id;
    private String name;
    private String contentType;
    private String contentPath;
    private String iconPath;
    private String notificationMessage;
    private DownloadStatus downloadStatus;
    private String solution;
    private double downloadProgress;
    private boolean mockMode;

    /**
     * @param launchableCursor Launchable cursor; its first row is read
     */
    public Launchable(LaunchableCursor launchableCursor) {

        // With a null or empty cursor every field keeps its default: strings and downloadStatus
        // stay null, so getDownloadStatus returns null and isFinishedDownloading false.
        if (launchableCursor != null && launchableCursor.moveToFirst()) {
            this.id = launchableCursor.getString(launchableCursor.getColumnIndex("id"));
            this.name =
                    launchableCursor.getString(launchableCursor.getColumnIndex("name"));
            this.contentType =
                    launchableCursor.getString(launchableCursor.getColumnIndex("type"));
            this.contentPath =
                    launchableCursor.getString(launchableCursor.getColumnIndex("url"));
            this.iconPath =
                    launchableCursor.getString(launchableCursor.getColumnIndex("icon"));
            // The store keeps 1 for a finished download and 0 for any other state.
            int downloadStatusInt = launchableCursor.getInt(launchableCursor.getColumnIndex("downloadStatus"));
            // Example: a stored 1 gives FINISHED, while 0 or 2 both give NOT_STARTED. Progress and
            // notification message are not read from the cursor and stay 0.0 and null.
            this.downloadStatus = downloadStatusInt == 1 ? DownloadStatus.FINISHED : DownloadStatus.NOT_STARTED;
            // Any non-zero mock value counts as true.
            this.mockMode = launchableCursor.getShort(launchableCursor.getColumnIndex("mock")) != 0;
            this.solution = launchableCursor.getString(launchableCursor.getColumnIndex("solution"));
        } else {
            Log.w(TAG, "Could not get launchable data from cursor");
        }
    }

    public Launchable(LaunchableMetaData launchableMetaData) {
        // The numeric id becomes its decimal string, e.g. 42 becomes "42"; the argument must not
        // be null, as its fields are read directly.
        this.id = Long.toString(launchableMetaData.id);
        this.name = launchableMetaData.name;
        this.contentType = launchableMetaData.contentType;
        this.contentPath = launchableMetaData.contentPath;
        this.iconPath = launchableMetaData.iconPath;
        this.notificationMessage = launchableMetaData.message;
        // Unlike the cursor path, an unfinished download maps to IN_PROGRESS rather than
        // NOT_STARTED.
        this.downloadStatus = (launchableMetaData.downloadStatus ? DownloadStatus.FINISHED : DownloadStatus.IN_PROGRESS);
        this.downloadProgress = launchableMetaData.downloadProgress;
        this.mockMode = launchableMetaData.mockMode;
        this.solution = launchableMetaData.solution;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentPath() {
        return contentPath;
    }

    public void setContentPath(String contentPath) {
        this.contentPath = contentPath;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getNotificationMessage() {
        return notificationMessage;
    }

    public void setNotificationMessage(String notificationMessage) {
        this.notificationMessage = notificationMessage;
    }

    public DownloadStatus getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(DownloadStatus downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public double getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(double downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public boolean isFinishedDownloading() {
        // True only for FINISHED; a null status, as left by an empty cursor, gives false.
        return downloadStatus == DownloadStatus.FINISHED;
    }

    public boolean isMockMode() {
        return mockMode;
    }

    public void setMockMode(boolean mockMode) {
        this.mockMode = mockMode;
    }

    public String getSolution() {
        return solution;
    }

    public void setSolution(String solution) {
        this.solution = solution;
    }
}
