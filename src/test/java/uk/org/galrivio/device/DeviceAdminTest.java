/*
 * Robolectric tests of DeviceAdmin that use the shadow DevicePolicyManager. The su and settings
 * programs on the PATH take their place during tests: a settings command is logged to
 * target/settings.log, and the test assertions show that the presence of target/su-root makes a
 * command run as root. The tests cover switching off ADB at player start, time settings, the
 * enabled broadcast and how runShell picks its rights.
 */
package uk.org.galrivio.device;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.*;
import android.content.*;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.provider.Settings;

import command.ShellResult;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import logstore.LogDatabase;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import uk.org.galrivio.player.Player;

/** Needs src/test/bin (stand-ins for su and settings) first on the PATH, as surefire sets it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAdminTest {
    /**
     * Prints "out-" followed by $SU_SHELL to stdout and "err" to stderr, then exits with the code
     * appended by the caller: SCRIPT + "3" exits with 3.
     */
    private static final String SCRIPT = "echo out-$SU_SHELL; echo err >&2; exit ";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = DeviceAdmin.getComponentName(app);
    private final DevicePolicyManager dpm = DeviceAdmin.getDpm(app);
    private final File root = new File("target/su-root");
    private final File settingsLog = new File("target/settings.log");

    @After
    public void tearDown() {
        // Deleting both files means each test starts without root and with no logged settings
        // command.
        root.delete();
        settingsLog.delete();
    }

    private String startPlayer(boolean keepAdb) throws Exception {
        // ADB is set on before every start, so switching it off can only come from the player; the
        // keepAdb preference is committed before the activity is created.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("keepAdbEnabled", keepAdb).commit();
        Robolectric.buildActivity(Player.class).create().start();
        // Returns the logged settings command, or "" when none ran. The log is not cleared between
        // two starts in one test.
        return settingsLog.exists() ? new String(Files.readAllBytes(settingsLog.toPath())).trim() : "";
    }

    @Test
    public void deviceOwnerSwitchesAdbOffAtStartAndSetsTheClock() throws Exception {
        shadowOf(dpm).setDeviceOwner(admin);
        // With keepAdb true, nothing is logged; with false, the device owner switches ADB off
        // through the settings command.
        assertEquals("", startPlayer(true));
        assertEquals("put global adb_enabled 0", startPlayer(false));

        DeviceAdmin.setTimeZone(app, "Europe/London");
        DeviceAdmin.setAutoTime(app, true);
        DeviceAdmin.setAutoTimeZone(app, true);
        assertEquals("Europe/London", shadowOf(dpm).getTimeZone());
        assertTrue(dpm.getAutoTimeEnabled(admin) && dpm.getAutoTimeZoneEnabled(admin));

        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        shadowOf(getMainLooper()).idle();
        // The enabled broadcast is logged at level 2 once the main looper idles.
        assertEquals(2, DatabaseUtils.longForQuery(LogDatabase.getInstance(app).open(), "SELECT level FROM log WHERE message = ?", new String[]{"onEnabled: Device admin mode enabled."}));
    }

    @Test
    public void runShellUsesRootThenOwnRightsElseFails() throws Exception {
        // A device that is neither owner nor rooted does not run the script: there is no success,
        // the exit code is -1 and the output is empty.
        ShellResult none = DeviceAdmin.runShell(app, SCRIPT + "0");
        assertFalse(none.success);
        assertEquals(-1, none.exitCode);
        assertTrue(none.output.isEmpty());

        shadowOf(dpm).setDeviceOwner(admin);
        // As device owner, the script runs with an empty SU_SHELL; stdout and stderr lines are
        // both collected in order.
        ShellResult system = DeviceAdmin.runShell(app, SCRIPT + "0");
        assertTrue(system.success);
        assertEquals(Arrays.asList("out-", "err"), system.output);

        root.createNewFile();
        // With root available, SU_SHELL is "root", and the non-zero exit code 3 is reported as a
        // failure.
        ShellResult su = DeviceAdmin.runShell(app, SCRIPT + "3");
        assertFalse(su.success);
        assertEquals(3, su.exitCode);
        assertEquals(Arrays.asList("out-root", "err"), su.output);
    }
}
