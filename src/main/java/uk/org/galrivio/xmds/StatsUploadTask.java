/*
 * Reuses FaultUploadTask.upload for the stat table under a records root; context has no
 * constructor and must be set before run.
 */
package uk.org.galrivio.xmds;

import android.content.Context;

/**
 * Sends the stored play statistics to the CMS and deletes the rows it took.
 */
public class StatsUploadTask implements Runnable {
    public Context context;

    @Override
    public void run() {
        FaultUploadTask.upload(context, "stat", "records", true);
    }
}
