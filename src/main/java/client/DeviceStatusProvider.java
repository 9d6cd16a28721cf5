/*
 * Captures memory figures once in snapshot, then getStatus turns them into a JSON object along
 * with storage of the library folder and sync and settings state read at call time. The memory
 * values are therefore as of the snapshot, while everything else is as of getStatus.
 */
package client;

import android.app.ActivityManager;
import android.content.Context;
import android.os.StatFs;

import org.json.JSONException;
import org.json.JSONObject;

import dialogs.MediaLibrary;
import uk.org.galrivio.xmds.XmdsSettings;
import uk.org.galrivio.xmds.XmdsState;

/**
 * The device's memory, storage and sync state at one moment, for logs and the CMS.
 */
public class DeviceStatusProvider {
    public final Context context;
    public long totalMemory;
    public long usedMemory;
    public long availableMemory;
    public long freeMemory;

    private DeviceStatusProvider(Context context) {
        this.context = context;
    }

    public static DeviceStatusProvider snapshot(Context context) {
        DeviceStatusProvider status = new DeviceStatusProvider(context);
        Runtime runtime = Runtime.getRuntime();
        // totalMemory is the VM's heap limit; usedMemory is the allocated heap minus its free
        // part, e.g. 64 MB allocated with 24 MB free gives 40 MB.
        status.totalMemory = runtime.maxMemory();
        status.usedMemory = runtime.totalMemory() - runtime.freeMemory();
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        status.availableMemory = info.availMem;
        // freeMemory is system memory above the low-memory threshold, and is negative when
        // availMem is already below it.
        status.freeMemory = info.availMem - info.threshold;
        return status;
    }

    public JSONObject getStatus() throws JSONException {
        JSONObject status = new JSONObject();
        status.put("totalMemory", totalMemory);
        status.put("usedMemory", usedMemory);
        status.put("availableMemory", availableMemory);
        status.put("freeMemory", freeMemory);
        try {
            StatFs storage = new StatFs(MediaLibrary.getFile(context, "").getPath());
            status.put("availableSpace", storage.getAvailableBytes());
            status.put("totalSpace", storage.getTotalBytes());
        } catch (IllegalArgumentException e) {
            status.put("availableSpace", 0);
        }
        status.put("displayName", XmdsSettings.displayName);
        status.put("connectionStatus", XmdsState.connectionStatus);
        status.put("scheduleStatus", XmdsState.scheduleStatus);
        status.put("requiredFilesStatus", XmdsState.requiredFilesStatus);
        status.put("downloadWindowStatus", XmdsSettings.downloadWindowStatus);
        // pendingDownloads is the count of incomplete downloads, not a flag.
        status.put("pendingDownloads", MediaLibrary.isPending());
        status.put("lastError", XmdsState.lastError);
        return status;
    }
}
