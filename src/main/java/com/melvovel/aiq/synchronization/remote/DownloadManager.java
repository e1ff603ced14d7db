/*
 * Runs attachment download tasks on one shared thread pool and lets tasks still waiting for a
 * document be dropped. The core pool size is twice the processor count, and threads above it end
 * after one idle second. Tasks are queued in a PriorityBlockingQueue, so waiting tasks are taken
 * in priority order, not arrival order.
 */
package com.melvovel.aiq.synchronization.remote;

import android.util.Log;

import com.melvovel.aiq.synchronization.AiqSyncAdapter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DownloadManager {

    private static final String TAG = DownloadManager.class.getSimpleName();
    private static final int KEEP_ALIVE_TIME = 1;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    private static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();

    //instance is created lazily on first use (java classloader guarantee)
    private static final DownloadManager instance = new DownloadManager();
    private final ThreadPoolExecutor threadPool;

    private DownloadManager() {
        BlockingQueue<Runnable> workQueue = new PriorityBlockingQueue<>();
        threadPool = new ThreadPoolExecutor(NUMBER_OF_CORES * 2, NUMBER_OF_CORES * 4, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, workQueue);
    }


    public static void startAttachmentDownload(RemoteSynchronizer.BackgroundDownloader task) {
        if (!AiqSyncAdapter.isCancelled()) {
            // Removing first keeps a queued task equal to this one from being queued twice. A task
            // that is already running is not affected.
            instance.threadPool.remove(task);
            instance.threadPool.execute(task);
        }
    }

    /**
     * Only tasks still in the queue are removed; running downloads continue. Every queued element
     * is cast to BackgroundDownloader, so the queue must hold only those.
     */
    public static void cancelAttachmentDownloadsForDocument(String docId) {
        Log.d(TAG, "Canceling downloads for doc " + docId);
        for(Runnable task : instance.threadPool.getQueue()) {
            RemoteSynchronizer.BackgroundDownloader backgroundDownloader = (RemoteSynchronizer.BackgroundDownloader) task;
            if (backgroundDownloader.getAttachment().getDocId().equals(docId)) {
                instance.threadPool.remove(task);
                Log.d(TAG, "Canceling download for attachment" + backgroundDownloader.getAttachment().getName());
            }
        }
    }

    public static int getNumberOfActiveTasks() {
        // The executor's approximate count of threads currently running tasks.
        return instance.threadPool.getActiveCount();
    }
}
