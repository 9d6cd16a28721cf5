/*
 * Tests the APK update service by writing small files into the app's files directory, registering
 * package info for each with Robolectric's package manager shadow, and running the service's
 * handler directly. Results are read from XmdsSettings.progressMessage, which install clears
 * before each run, from log lines under the XmdsClientFactory tag, and from the broadcasts the
 * application sent.
 */
package uk.org.galrivio.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

import uk.org.galrivio.update.InstallService;
import uk.org.galrivio.xmds.XmdsSettings;

@RunWith(RobolectricTestRunner.class)
public class InstallServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes a four-byte file and has the shadow package manager report this app's own package
     * name and the given version code for that path, so the service treats the file as a version
     * of the running app.
     */
    private File apk(String name, int version) throws Exception {
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), new byte[]{'P', 'K', 3, 4});
        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.setLongVersionCode(version);
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(file.getPath(), info);
        return file;
    }

    /**
     * Clearing the shared progress message first makes the returned text belong to this run only;
     * onHandleIntent runs synchronously on the test thread rather than on the service's worker.
     */
    private String install(Intent intent) {
        XmdsSettings.progressMessage = "";
        Robolectric.buildIntentService(InstallService.class, intent).create().get().onHandleIntent(intent);
        return XmdsSettings.progressMessage;
    }

    /**
     * The APK path and the expected version code are separate extras, so a test can make them
     * disagree with what the file reports.
     */
    private Intent intent(File apk, int code) {
        return new Intent(app, InstallService.class).putExtra("apkLocation", apk.getPath()).putExtra("apkVersionCode", code);
    }

    @Test
    public void apkIsCommittedToPackageInstallerOldOnesRemovedDowngradeByVersion() throws Exception {
        File old = apk("old.apk", 1);
        // Installing version 2 is expected to delete the earlier old.apk and send a broadcast
        // whose action is the package name plus .INSTALL_STATUS.
        assertTrue(install(intent(apk("new.apk", 2), 2)).endsWith("Not already installed.\nInstalled new.apk"));
        assertFalse(old.exists());
        assertEquals(app.getPackageName() + ".INSTALL_STATUS", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The file reports version 0 while the intent says 1; the second log line marks this
        // install as a downgrade, the first as not.
        install(intent(apk("older.apk", 0), 1));
        assertTrue(ShadowLog.getLogsForTag("XmdsClientFactory").get(0).msg.endsWith("new.apk, downgrade false"));
        assertTrue(ShadowLog.getLogsForTag("XmdsClientFactory").get(1).msg.endsWith("older.apk, downgrade true"));
    }

    @Test
    public void eachMistakeAddsItsMessageAndInstallsNothing() throws Exception {
        assertTrue(install(null).endsWith("Update intent is empty"));
        assertTrue(install(new Intent(app, InstallService.class)).endsWith("The Player has not provided an APK file to install."));
        assertTrue(install(intent(apk("same.apk", 1), 1)).endsWith("APK already installed"));
        // The package info stays registered for the path after deletion, so the run gets past the
        // version check and stops only on the missing file.
        File gone = apk("gone.apk", 3);
        gone.delete();
        assertTrue(install(intent(gone, 3)).endsWith("Not already installed.\nProvided APK does not exist"));
        // None of the rejected intents gets far enough to log an install.
        assertTrue(ShadowLog.getLogsForTag("XmdsClientFactory").isEmpty());
    }
}
