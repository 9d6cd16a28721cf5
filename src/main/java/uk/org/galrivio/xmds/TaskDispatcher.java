/*
 * Owns two executors. The single-thread one runs status reports and licence checks one at a time,
 * in submission order. The two-thread pool runs queued downloads. Both queues are unbounded, so
 * submissions never block and are not rejected while the pools are running.
 */
package uk.org.galrivio.xmds;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import logstore.LogDatabase;
import logstore.LogMessage;
import uk.org.galrivio.player.Xibo;

/**
 * Runs the player's background work: one thread for CMS reports, a pool for downloads.
 */
public final class TaskDispatcher {
    public static final TaskDispatcher instance = new TaskDispatcher();

    /**
     * Core and maximum sizes are equal, so the 60-second keep-alive never retires the thread.
     */
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    public final ThreadPoolExecutor downloadExecutor = new ThreadPoolExecutor(2, 2, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    private TaskDispatcher() {
    }

    public static void send(LogMessage message, boolean echo) {
        if (echo) {
            // Level 1 is echoed as an error and every other level as info; either way the message
            // is stored.
            Log.println(message.level == 1 ? Log.ERROR : Log.INFO, message.method, String.valueOf(message.message));
        }
        LogDatabase.getInstance(Xibo.context).insert(message);
    }

    public static void send(StatusReport report) {
        instance.executor.execute(report);
    }

    /**
     * Runs the download on the caller's thread and returns only once it has finished.
     */
    public static void run(FileDownloadTask task) {
        task.run();
    }

    public static void queue(FileDownloadTask task) {
        instance.downloadExecutor.execute(task);
    }
}
