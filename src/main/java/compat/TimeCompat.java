/*
 * Passes clock and time zone requests straight to DevicePolicyManager for the given admin
 * component, returning its boolean result unchanged.
 */
package compat;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

/**
 * The device owner's clock calls of DevicePolicyManager (API 28+).
 */
public final class TimeCompat {
    private TimeCompat() {
    }

    public static boolean setTime(DevicePolicyManager dpm, ComponentName component, long millis) {
        return dpm.setTime(component, millis);
    }

    public static boolean setTimeZone(DevicePolicyManager dpm, ComponentName component, String timeZone) {
        return dpm.setTimeZone(component, timeZone);
    }
}
