/*
 * Wraps the platform device policy service for the player: it builds this receiver's component
 * name and the policy manager, and uses them to reboot the device and to set automatic time,
 * automatic time zone, the clock and the zone. Each setter checks the platform version first and
 * only logs an error when the version is too old. runShell runs shell commands as root when a root
 * probe succeeds. Otherwise it runs them directly when the app runs under the system uid or is the
 * device owner. The result carries the exit code and the combined output.
 */
package uk.org.galrivio.device;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.signage.player.R;

import command.ShellResult;

import compat.TimeCompat;

import exec.RootProbe;
import exec.ShellExecutor;

import java.util.ArrayList;

import logstore.LogMessage;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.TaskDispatcher;

public class DeviceAdmin extends DeviceAdminReceiver {
    private static final String LOG_TAG = "DeviceAdmin";

    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), DeviceAdmin.class);
    }

    public static DevicePolicyManager getDpm(Context context) {
        return (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Asks whether this package is the device owner, not merely an active admin, so the answer is
     * true only for a device owner app.
     */
    public static boolean isDeviceAdmin(Context context) {
        DevicePolicyManager dpm = getDpm(context);

        return dpm.isDeviceOwnerApp(context.getPackageName());
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        TaskDispatcher.send(new LogMessage(context.getApplicationContext(), 2, LOG_TAG, "onEnabled: Device admin mode enabled."), true);
    }

    /**
     * The platform lets only the device owner reboot the device this way, so callers should check
     * isDeviceAdmin first.
     */
    public static void reboot(Context context) {
        DevicePolicyManager dpm = getDpm(context);
        ComponentName component = getComponentName(context);

        dpm.reboot(component);
    }


    public static ShellResult runShell(Context context, String commands) {
        // Root is used when available, otherwise a system signed or device owner app runs the
        // commands itself

        boolean isDeviceAdmin = isDeviceAdmin(context);
        // Comes from a build resource rather than a runtime check, so it reflects how the app was
        // built and signed.
        boolean isSystemUid = context.getResources().getBoolean(R.bool.is_system_uid);

        ShellResult result = new ShellResult();
        result.success = true;

        ArrayList<String> stdOut = new ArrayList<>();
        ArrayList<String> stdErr = new ArrayList<>();

        int exitCode = -1;

        try {
            // The root probe is skipped entirely for system uid builds, which go straight to the
            // direct executor instead.
            if (!isSystemUid && RootProbe.verify(RootProbe.run("su", RootProbe.ARGS), true)) {
                exitCode = ShellExecutor.ROOT.execute(commands, stdOut, stdErr);
            } else if (isSystemUid || isDeviceAdmin) {
                exitCode = ShellExecutor.SYSTEM.execute(commands, stdOut, stdErr);
            } else {
                LogManager.getLogger("DeviceAdmin").warn("runShell: Root access or system signing is required to run commands");
                result.success = false;
            }
        } catch (Exception e) {
            result.success = false;
        }

        // Success is derived only from the exit code, which stays -1 when no executor ran or when
        // one threw. So both of those cases end with success false.
        result.exitCode = exitCode;
        result.success = exitCode == 0;
        // Standard output lines come first and standard error lines after them, so the two streams
        // are not interleaved in time order.
        result.output.addAll(stdOut);
        result.output.addAll(stdErr);

        return result;
    }


    public static void setAutoTime(Context context, boolean enabled) {
        // Automatic time and time zone control need Android 11 (R); on older versions the call
        // changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            DevicePolicyManager dpm = getDpm(context);
            ComponentName component = getComponentName(context);

            dpm.setAutoTimeEnabled(component, enabled);
        } else {
            LogManager.getLogger("DeviceAdmin").error("setAutoTime: not supported in this version of Android");
        }
    }

    public static void setAutoTimeZone(Context context, boolean enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            DevicePolicyManager dpm = getDpm(context);
            ComponentName component = getComponentName(context);

            dpm.setAutoTimeZoneEnabled(component, enabled);
        } else {
            LogManager.getLogger("DeviceAdmin").error("setAutoTimeZone: not supported in this version of Android");
        }
    }

    public static void setTime(Context context, LocalDateTime dateTime) {
        // Setting the clock and zone needs Android 9 (P). The local date time is converted to
        // epoch millis using the device's default time zone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DevicePolicyManager dpm = getDpm(context);
            ComponentName component = getComponentName(context);

            TimeCompat.setTime(dpm, component, dateTime.toDateTime().getMillis());
        } else {
            LogManager.getLogger("DeviceAdmin").error("setTime: not supported in this version of Android");
        }
    }

    public static void setTimeZone(Context context, String timeZone) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DevicePolicyManager dpm = getDpm(context);
            ComponentName component = getComponentName(context);

            TimeCompat.setTimeZone(dpm, component, timeZone);
        } else {
            LogManager.getLogger("DeviceAdmin").error("setTimeZone: not supported in this version of Android");
        }
    }
}
