package com.melvovel.aiq.synchronization;

import android.content.Context;

import com.melvovel.aiq.protocol.AiqAccount;
import com.melvovel.aiq.store.AttachmentFileStore;
import com.melvovel.aiq.store.DocumentStore;
import com.melvovel.aiq.store.SyncStatusStore;
import com.melvovel.aiq.synchronization.local.LocalChangesUploader;
import com.melvovel.aiq.synchronization.local.LocalSynchronizer;
import com.melvovel.aiq.synchronization.notifications.SyncEventListener;
import com.melvovel.aiq.synchronization.remote.AttachmentsDownloaderImpl;
import com.melvovel.aiq.synchronization.remote.ChangeFeedDownloaderImpl;
import com.melvovel.aiq.synchronization.remote.RemoteSynchronizer;
import com.melvovel.aiq.utils.DeviceIdGenerator;

/**
 * Factory for creating remote and local synchronizers
 */
public final class SynchronizerFactory {

  /**
   * Every synchronizer built by one factory shares these stores and this listener, so they all act
   * for the same account.
   */
  private final Context context;
  private final AiqAccount account;
  private SyncStatusStore statusStore;
  private final DocumentStore documentStore;
  private final AttachmentFileStore fileStore;
  private final SyncEventListener eventListener;

  /**
   * Creates a factory instance for a particular user
   * 
   * @param context The context we belong to
   * @param account The account to create synchronizers for
   * @param statusStore The synchronization status store
   * @param documentStore The document store
   * @param fileStore The file store
   * @param eventListener The event listener
   */
  public SynchronizerFactory(Context context, AiqAccount account, SyncStatusStore statusStore, DocumentStore documentStore,
      AttachmentFileStore fileStore, SyncEventListener eventListener) {
    this.context = context;
    this.account = account;
    this.documentStore = documentStore;
    this.statusStore = statusStore;
    this.fileStore = fileStore;
    this.eventListener = eventListener;
  }

  /**
   * Creates a new remote synchronizer
   * 
   * @return an instance of the remote synchronizer
   */
  public RemoteSynchronizer createRemoteSynchronizer() {
    // Nothing is cached. Each call builds a new downloader graph and a new device id generator
    // from the context.
    DeviceIdGenerator idGenerator = new DeviceIdGenerator(context);
    ChangeFeedDownloaderImpl changeFeedDownloader = new ChangeFeedDownloaderImpl(account, statusStore, idGenerator);
    // The change feed and attachment downloaders write to the same status store that the local
    // uploader reads.
    AttachmentsDownloaderImpl attachmentsDownloader = new AttachmentsDownloaderImpl(documentStore, statusStore, eventListener, context);
    return new RemoteSynchronizer(documentStore, fileStore, changeFeedDownloader, attachmentsDownloader, eventListener);
  }

  /**
   * Creates a new local synchronizer
   * 
   * @return an instance of the local synchronizer
   */
  public LocalSynchronizer createLocalSynchronizer() {
    // Each call returns a new uploader and synchronizer. The stores themselves are shared with any
    // remote synchronizer from this factory.
    LocalChangesUploader uploader = new LocalChangesUploader(statusStore, documentStore, eventListener);
    return new LocalSynchronizer(documentStore, uploader, eventListener);
  }

}
