package uk.org.galrivio.device;

import static org.junit.Assert.*;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.Settings;

import command.ShellResult;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import logstore.LogDatabase;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.org.galrivio.player.Player;

/** Needs src/test/bin (fake su and settings) first on the PATH, as the surefire configuration sets. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAdminTest {
    private static final String SCRIPT = "echo out-$SU_SHELL; echo err >&2; exit ";
    private final Application app = RuntimeEnvironment.getApplication();
    private final File root = new File("target/su-root");
    private final File settingsLog = new File("target/settings.log");

    @After
    public void tearDown() {
        root.delete();
        settingsLog.delete();
    }

    private void deviceOwner() {
        shadowOf(DeviceAdmin.getDpm(app)).setDeviceOwner(DeviceAdmin.getComponentName(app));
    }

    private String startPlayer(boolean keepAdb) throws Exception {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("keepAdbEnabled", keepAdb).commit();
        Robolectric.buildActivity(Player.class).create().start();
        return settingsLog.exists() ? new String(Files.readAllBytes(settingsLog.toPath())).trim() : "";
    }

    @Test
    public void playerStartSwitchesAdbOffUnlessKept() throws Exception {
        deviceOwner();
        assertEquals("", startPlayer(true));
        assertEquals("put global adb_enabled 0", startPlayer(false));
    }

    @Test
    public void deviceOwnerCallsGoToDevicePolicyManager() {
        deviceOwner();
        DeviceAdmin.reboot(app);
        DeviceAdmin.setTime(app, new LocalDateTime(2024, 5, 1, 12, 0));
        DeviceAdmin.setTimeZone(app, "Europe/London");
        DeviceAdmin.setAutoTime(app, true);
        DeviceAdmin.setAutoTimeZone(app, true);
        DevicePolicyManager dpm = DeviceAdmin.getDpm(app);
        assertEquals("Europe/London", shadowOf(dpm).getTimeZone());
        assertTrue(dpm.getAutoTimeEnabled(DeviceAdmin.getComponentName(app)));
        assertTrue(dpm.getAutoTimeZoneEnabled(DeviceAdmin.getComponentName(app)));
    }

    @Test
    public void onEnabledStoresItsLogRow() {
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(DeviceAdmin.getComponentName(app)));
        shadowOf(getMainLooper()).idle();
        try (Cursor c = LogDatabase.getInstance(app).open().rawQuery("SELECT level, message FROM log WHERE method = ?", new String[]{"DeviceAdmin"})) {
            assertTrue(c.moveToFirst());
            assertEquals(2, c.getInt(0));
            assertEquals("onEnabled: Device admin mode enabled.", c.getString(1));
        }
    }

    @Test
    public void runShellUsesRootThenOwnRightsElseFails() throws Exception {
        ShellResult none = DeviceAdmin.runShell(app, SCRIPT + "0");
        assertFalse(none.success);
        assertEquals(-1, none.exitCode);
        assertTrue(none.output.isEmpty());

        deviceOwner();
        ShellResult system = DeviceAdmin.runShell(app, SCRIPT + "0");
        assertTrue(system.success);
        assertEquals(Arrays.asList("out-", "err"), system.output);

        root.createNewFile();
        ShellResult su = DeviceAdmin.runShell(app, SCRIPT + "3");
        assertFalse(su.success);
        assertEquals(3, su.exitCode);
        assertEquals(Arrays.asList("out-root", "err"), su.output);
    }
}
