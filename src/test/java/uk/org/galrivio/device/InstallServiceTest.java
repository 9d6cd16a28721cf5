package uk.org.galrivio.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import uk.org.galrivio.update.InstallService;
import uk.org.galrivio.xmds.XmdsSettings;

@RunWith(RobolectricTestRunner.class)
public class InstallServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File dir;

    @Before
    public void setUp() {
        XmdsSettings.progressMessage = "";
        dir = new File(app.getFilesDir(), "apk");
        dir.mkdirs();
    }

    private File apk(String name, int archiveVersion) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), new byte[]{'P', 'K', 3, 4});
        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.setLongVersionCode(archiveVersion);
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(file.getPath(), info);
        return file;
    }

    private String install(Intent intent) {
        Robolectric.buildIntentService(InstallService.class, intent).create().get().onHandleIntent(intent);
        return XmdsSettings.progressMessage;
    }

    private Intent intent(File apk, int code) {
        return new Intent(app, InstallService.class).putExtra("apkLocation", apk.getPath()).putExtra("apkVersionCode", code);
    }

    @Test
    public void newerApkGoesToPackageInstallerAndOldOnesAreRemoved() throws Exception {
        File old = apk("old.apk", 1);
        File update = apk("update.apk", 2);
        String progress = install(intent(update, 2));
        assertTrue(progress, progress.endsWith("Not already installed.\nInstalled update.apk"));
        assertFalse(old.exists());
        assertTrue(update.exists());
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        assertTrue(ShadowLog.getLogsForTag("XmdsClientFactory").get(0).msg.endsWith("update.apk, downgrade false"));
    }

    @Test
    public void versionCodeNotAboveInstalledRequestsDowngrade() throws Exception {
        install(intent(apk("older.apk", 0), 1));
        assertTrue(ShadowLog.getLogsForTag("XmdsClientFactory").get(0).msg.endsWith("older.apk, downgrade true"));
    }

    @Test
    public void eachMistakeAddsItsMessageAndInstallsNothing() throws Exception {
        assertTrue(install(null).endsWith("Update intent is empty"));
        assertTrue(install(new Intent(app, InstallService.class)).endsWith("The Player has not provided an APK file to install."));
        assertTrue(install(intent(apk("same.apk", 1), 1)).endsWith("APK already installed"));
        File gone = apk("gone.apk", 3);
        gone.delete();
        assertTrue(install(intent(gone, 3)).endsWith("Not already installed.\nProvided APK does not exist"));
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }
}
