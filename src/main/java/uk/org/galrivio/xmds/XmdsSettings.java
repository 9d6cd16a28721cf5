/*
 * Holds the player's settings in static fields that the rest of the player reads directly.
 * applySettings fills them from the default shared preferences, parses numeric strings with
 * fallbacks and derives xmdsUrl and collectInterval. setCmsAddress writes one preference and then
 * reloads everything without starting a run. storeServerKey writes a single preference and updates
 * only its own field, without a reload. The initial values below are used until applySettings
 * first runs, and they match the fallbacks it applies.
 */
package uk.org.galrivio.xmds;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;

import java.util.Locale;

/**
 * The player's settings, loaded from the default shared preferences by {@link #applySettings}.
 */
public final class XmdsSettings {
    public static boolean immersiveMode = true;
    public static int uiMode = 0;
    public static String actionBarAction = "";
    public static String settingsPassword = "";
    public static int refreshIntervalSeconds = 30;
    public static int screenOrientation = -1;
    public static boolean keepAdbEnabled = false;
    public static String serverKey = "";
    public static String displayName = "";
    /**
     * Taken from the device model once, when the class loads, and never reloaded by applySettings;
     * ConfigInterface falls back to it when no display name is entered.
     */
    public static String defaultDisplayName = android.os.Build.MODEL;
    public static String hardwareKey = "";
    public static boolean startXmdsService = true;
    public static String cmsAddress = "";
    public static boolean checkFailed = false;
    public static String xmdsUrl = "";
    public static String windowStart = "00:00";
    public static String windowEnd = "00:00";
    public static String downloadWindowStatus = "";
    public static boolean useCustomLibrary = false;
    public static String libraryPath = "";
    /**
     * Held in milliseconds, while the preference stores seconds: 300000 here matches the "300"
     * fallback multiplied by 1000 below.
     */
    public static int collectInterval = 300000;
    public static String progressMessage = "";
    public static String licenceCode = "";
    public static boolean licenceFromCms = false;

    private XmdsSettings() {
    }

    /**
     * Loads every setting. userChange is true after the user (or the wizard) changed them: the
     * change is put into effect by starting an XMDS run.
     */
    public static void applySettings(SharedPreferences prefs, Context context, boolean userChange) {
        immersiveMode = prefs.getBoolean("immersiveMode", true);
        // These preferences are stored as strings, so they go through parseInt; an unparsable
        // value gets the same fallback as a missing one.
        uiMode = parseInt(prefs.getString("uiMode", "0"), 0);
        actionBarAction = prefs.getString("actionBarAction", "");
        settingsPassword = Strings.nullToEmpty(prefs.getString("settingsPassword", ""));
        refreshIntervalSeconds = parseInt(prefs.getString("refreshInterval", "30"), 30);
        screenOrientation = parseInt(prefs.getString("screenOrientation", "-1"), -1);
        keepAdbEnabled = prefs.getBoolean("keepAdbEnabled", false);
        serverKey = prefs.getString("serverKey", "");
        displayName = prefs.getString("displayName", "");
        hardwareKey = prefs.getString("hardwareKey", "");
        startXmdsService = prefs.getBoolean("startXmdsService", true);
        cmsAddress = prefs.getString("serverAddress", "");
        checkFailed = prefs.getBoolean("checkFailed", false);
        // Any run of trailing slashes is stripped before "/xmds" is appended, so an address ending
        // in "//" yields the same URL as one ending in no slash; an empty address yields an empty
        // URL.
        xmdsUrl = Strings.isNullOrEmpty(cmsAddress) ? "" : cmsAddress.replaceAll("/+$", "") + "/xmds";
        // Both window ends go through timeOfDay, so each is always in "HH:mm" form or is the raw
        // stored string.
        windowStart = timeOfDay(prefs, "windowStart");
        windowEnd = timeOfDay(prefs, "windowEnd");
        useCustomLibrary = prefs.getBoolean("useCustomLibrary", false);
        libraryPath = prefs.getString("libraryPath", "");
        // Converts seconds to milliseconds: "300" becomes 300000, and "abc" falls back to 300 and
        // also becomes 300000.
        collectInterval = parseInt(prefs.getString("collectInterval", "300"), 300) * 1000;
        licenceCode = prefs.getString("emailAddress", "");
        licenceFromCms = prefs.getBoolean("licenceFromCms", false);

        // Only a user change starts a run, and only when the service is enabled and a server key
        // is set; setCmsAddress passes false, so it never starts one.
        if (userChange && startXmdsService && !Strings.isNullOrEmpty(serverKey)) {
            XmdsState.start(context);
        }
    }

    /**
     * Trims the value before parsing, and any exception returns the fallback, including the one
     * thrown for a null value: " 45 " gives 45, while "4.5" or null gives the fallback.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * The time can be stored as a long of milliseconds, which is shown as hour and minute in the
     * default time zone, or as a string. For a string, getLong throws ClassCastException and the
     * string is returned as stored. A missing or negative long gives "00:00".
     */
    private static String timeOfDay(SharedPreferences prefs, String key) {
        try {
            long millis = prefs.getLong(key, -1);
            if (millis >= 0) {
                java.util.Calendar calendar = java.util.Calendar.getInstance();
                calendar.setTimeInMillis(millis);
                return String.format(Locale.US, "%02d:%02d", calendar.get(java.util.Calendar.HOUR_OF_DAY), calendar.get(java.util.Calendar.MINUTE));
            }
        } catch (ClassCastException e) {
            return prefs.getString(key, "00:00");
        }
        return "00:00";
    }

    public static Intent createActionBarIntent() {
        // The intent carries only the configured action string; DisplayTest expects it to be
        // broadcast when uiMode is 2.
        return new Intent(actionBarAction);
    }

    public static void setCmsAddress(Context context, String address) {
        // apply() updates the in-memory preferences at once and writes to disk later, so the
        // reload on the next line already sees the new address.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("serverAddress", address).apply();
        applySettings(PreferenceManager.getDefaultSharedPreferences(context), context, false);
    }

    public static void storeServerKey(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("hardwareKey", key).apply();
        // Sets the field directly instead of reloading, so every other field keeps its current
        // value.
        hardwareKey = key;
    }
}
