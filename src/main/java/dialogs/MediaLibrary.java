/*
 * Resolves names to files in the library folder (the app's files directory, or a custom path from
 * settings) and tracks downloads in a shared map keyed by path. getInstance makes sure the folder
 * exists; refresh checks that it is writable, then refreshes every tracked download.
 * removeObsolete, cleanup and tidyLibrary trim the map, the partial files and the unneeded files
 * respectively.
 */
package dialogs;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.RequiredFile;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * The library folder where the CMS's files are kept, and the downloads that fill it.
 */
public class MediaLibrary {
    private static MediaLibrary instance;

    /**
     * Shared by all callers; removeObsolete keeps only entries whose key is a required file's
     * path.
     */
    public static final Map<String, RequiredFile> downloads = new ConcurrentHashMap<>();

    private MediaLibrary() {
    }

    public static synchronized MediaLibrary getInstance(Context context) {
        if (instance == null) {
            instance = new MediaLibrary();
        }
        // The folder is created on every call, not only the first, so a custom path set later also
        // exists.
        folder(context).mkdirs();
        return instance;
    }

    private static File folder(Context context) {
        if (context == null) {
            // A null context falls back to the app's static context.
            context = Xibo.context;
        }
        return XmdsSettings.useCustomLibrary ? new File(XmdsSettings.libraryPath) : context.getFilesDir();
    }

    public static File getFile(Context context, String name) {
        return new File(folder(context), name);
    }

    public static FileInputStream openFile(Context context, String name) throws FileNotFoundException {
        return new FileInputStream(getFile(context, name));
    }

    public static boolean isAvailable() {
        File folder = folder(null);
        // True only if the folder exists or can be created, and is writable.
        return (folder.isDirectory() || folder.mkdirs()) && folder.canWrite();
    }

    public static void refresh() throws IOException {
        if (!isAvailable()) {
            throw new IOException("library " + folder(null) + " not available");
        }
        // Refreshes run only once the folder is known to be usable; otherwise the IOException
        // names the folder.
        for (RequiredFile file : downloads.values()) {
            file.refresh();
        }
    }

    public static int isPending() {
        int pending = 0;
        for (RequiredFile file : downloads.values()) {
            if (!file.complete) {
                pending++;
            }
        }
        return pending;
    }

    public static void removeObsolete(List<RequiredFile> required) {
        Set<String> paths = new HashSet<>();
        for (RequiredFile file : required) {
            paths.add(file.path);
        }
        // Entries whose key is not among the required paths are dropped; required files not yet
        // tracked are not added.
        downloads.keySet().retainAll(paths);
    }

    public static void cleanup(Context context) {
        File[] files = folder(context).listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            if (name.endsWith(".part")) {
                // Strips the 5-character ".part" suffix, so "42.mp4.part" looks up "42.mp4"; a
                // partial file is deleted only when no download is tracked under that name or the
                // tracked one is complete.
                RequiredFile download = downloads.get(name.substring(0, name.length() - 5));
                if ((download == null || download.complete) && file.delete()) {
                    LogManager.getLogger("MediaLibrary").info("cleanup: deleted %s", name);
                }
            }
        }
    }

    /**
     * Deletes library files that are not required. libraryFiles are those the CMS names but that
     * are not required now (e.g. skipped for lack of room): they are deleted only with
     * dropSkipped. The player's own files (schedule.xml, rf.xml, partial downloads) stay.
     */
    public static void tidyLibrary(Context context, List<String> required, List libraryFiles, boolean dropSkipped) {
        File[] files = folder(context).listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            // Non-files and dot files are kept as well: with dropSkipped false, a 9.jpg listed in
            // libraryFiles survives while an unlisted 8.jpg is deleted.
            if (!file.isFile() || required.contains(name) || name.equals("schedule.xml") || name.equals("rf.xml")
                    || name.endsWith(".part") || name.startsWith(".")
                    || (!dropSkipped && libraryFiles.contains(name))) {
                continue;
            }
            if (file.delete()) {
                LogManager.getLogger("MediaLibrary").info("tidyLibrary: deleted %s", name);
            }
        }
    }
}
