/*
 * Stages of a download; valueOf maps a stored ordinal back, e.g. 2 to FINISHED, and any unknown
 * number to NOT_STARTED.
 */
package com.melvovel.aiq.protocol;

public enum DownloadStatus {

    NOT_STARTED,
    IN_PROGRESS,
    FINISHED,
    SHOULD_RETRY,
    FAILED;

    public static DownloadStatus valueOf(int downloadStatus) {
        for (DownloadStatus d : DownloadStatus.values()) {
            if (d.ordinal() == downloadStatus) {
                return d;
            }
        }
        return DownloadStatus.NOT_STARTED;
    }
}
