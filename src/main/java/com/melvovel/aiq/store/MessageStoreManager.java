/*
 * Holds one process-wide ServerMessageStore, created lazily from the application context on first
 * request and closed and dropped by destroy, so the next request builds a fresh one; both methods
 * synchronize on the single instance.
 */
package com.melvovel.aiq.store;

import android.content.Context;

public final class MessageStoreManager {
  private ServerMessageStore serverMessageStore;
  private static MessageStoreManager instance = new MessageStoreManager();

  public static MessageStoreManager getInstance() {
    return instance;
  }

  public synchronized void destroy() {
    if (serverMessageStore != null) {
      serverMessageStore.close();
      serverMessageStore = null;
    }
  }

  public synchronized ServerMessageStore getSharedMessageStore(Context context) {
    if (serverMessageStore == null) {
      serverMessageStore = ServerMessageStoreImpl.withSwitching(context.getApplicationContext());
    }
    return serverMessageStore;
  }

}
