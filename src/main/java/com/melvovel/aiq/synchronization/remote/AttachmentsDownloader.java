package com.melvovel.aiq.synchronization.remote;

import com.melvovel.aiq.protocol.Attachment;

/**
 * Fetches one attachment and records its outcome on the attachment itself.
 */
public interface AttachmentsDownloader {

    /**
     * Downloads a specified attachment.
     *
     * @param attachment the attachment to download
     */
    void downloadAttachment(Attachment attachment);

}
