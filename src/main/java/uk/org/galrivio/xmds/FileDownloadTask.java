/*
 * Constructing a task checks free space and registers the file in MediaLibrary.downloads, which
 * marks it pending. run fetches the file in 1 MiB chunks into a .part file, verifies its MD5 and
 * renames it onto the target. On any failure the file is removed from the pending map and a log
 * message is stored. After each run, success or failure, a DownloadCompleteEvent is posted if
 * MediaLibrary.isPending() reports zero.
 */
package uk.org.galrivio.xmds;

import android.content.Context;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;

import client.XmdsClientFactory;
import dialogs.MediaLibrary;
import events.DownloadCompleteEvent;
import logstore.LogMessage;
import org.greenrobot.eventbus.EventBus;
import soap.XmdsClient;
import storage.InsufficientStorageException;
import uk.org.galrivio.log.LogManager;

/**
 * Downloads one required file from the CMS into the library, in chunks, and checks its MD5.
 * Mode 1 runs on the caller's thread, mode 0 on the download pool.
 */
public class FileDownloadTask implements Runnable {
    /**
     * 1024 * 1024 = 1048576 bytes per request.
     */
    private static final long CHUNK = 1024 * 1024;

    public final Context context;
    public final RequiredFile file;
    public final int mode;

    public FileDownloadTask(Context context, RequiredFile file, int mode) throws InsufficientStorageException {
        this.context = context;
        this.file = file;
        this.mode = mode;
        File folder = MediaLibrary.getFile(context, file.path).getParentFile();
        // The space check comes before registration, so a file that can't fit is never marked
        // pending and the caller gets the exception instead.
        if (new StatFs(folder.getPath()).getAvailableBytes() < file.size) {
            throw new InsufficientStorageException("No room in the library for " + file.path + " (" + file.size + " bytes)");
        }
        MediaLibrary.downloads.put(file.path, file);
    }

    @Override
    public void run() {
        File target = MediaLibrary.getFile(context, file.path);
        // Data goes into a separate .part file, so the target is replaced only by a file that
        // passed the MD5 check.
        File part = MediaLibrary.getFile(context, file.path + ".part");
        try {
            XmdsClient client = XmdsClientFactory.create(context);
            try (FileOutputStream out = new FileOutputStream(part)) {
                // Each request asks for the smaller of a chunk and what remains; for example, size
                // 2500000 gives requests of 1048576, 1048576 and then 402848 bytes.
                for (long offset = 0; offset < file.size; ) {
                    byte[] chunk = client.getFile(file.id, file.type, offset, Math.min(CHUNK, file.size - offset));
                    // An empty reply stops the loop, so a server that sends nothing can't keep it
                    // spinning; the MD5 check then judges whatever was written.
                    if (chunk.length == 0) {
                        break;
                    }
                    out.write(chunk);
                    offset += chunk.length;
                }
            }
            String md5 = RequiredFile.computeHash(part);
            // Compared ignoring case because computeHash gives lowercase hex.
            if (!md5.equalsIgnoreCase(file.md5)) {
                part.delete();
                throw new Exception("MD5 " + md5 + " does not match " + file.md5);
            }
            if (!part.renameTo(target)) {
                throw new Exception("cannot move into " + target);
            }
            // complete is set only once the verified file is in place.
            file.complete = true;
            LogManager.getLogger("FileDownloadTask").info("run: %s downloaded (mode %s)", file.path, mode);
        } catch (Exception e) {
            // Not pending any more: the next XMDS run tries again.
            file.complete = false;
            MediaLibrary.downloads.remove(file.path);
            TaskDispatcher.send(new LogMessage(context, "XFA:FileDownloadTask", "Download of " + file.path + " failed: " + e.getMessage()), true);
        }
        // Runs after both success and failure.
        if (MediaLibrary.isPending() == 0) {
            EventBus.getDefault().post(new DownloadCompleteEvent());
        }
    }
}
