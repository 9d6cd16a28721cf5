/*
 * Holds the player's runtime knowledge in static fields: a single shared HTTP client, status
 * strings and hashes, the last error and the licence state. The licence flag is cached in memory
 * and loaded lazily from the default shared preferences; setLicenced updates the cache and can
 * persist it. The helper methods derive the trial days left and the app version code, and start
 * XmdsService.
 */
package uk.org.galrivio.xmds;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import androidx.core.content.pm.PackageInfoCompat;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.joda.time.LocalDateTime;

/**
 * What the player knows of its CMS and its licence while it runs.
 */
public final class XmdsState {
    /**
     * A single client is shared by every caller, with a 30 s connect timeout and a 60 s read
     * timeout.
     */
    public static OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    public static String connectionStatus = "";
    public static int failedConnections = 0;
    public static LocalDateTime lastCheck;
    public static String scheduleStatus = "";
    public static String requiredFilesStatus = "";
    public static String scheduleHash = "";
    public static String newScheduleHash = "";
    public static String requiredFilesHash = "";
    public static String newRequiredFilesHash = "";
    public static String lastError = "";
    public static String licenceType = "";
    public static boolean cmsActive = false;

    /**
     * A null value means the flag has not yet been loaded, which makes the first isLicenced call
     * read the preferences.
     */
    private static Boolean licenced;

    private XmdsState() {
    }

    public static boolean isCmsActive() {
        return cmsActive;
    }

    public static boolean isLicenced(Context context, boolean reload) {
        // Reads the flag and licenceType on the first call or when reload is true; at all other
        // times the cached value is returned and licenceType is left unchanged.
        if (licenced == null || reload) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            licenced = prefs.getBoolean("licenced", false);
            licenceType = prefs.getString("licenceType", "");
        }
        return licenced;
    }

    public static void setLicenced(Context context, boolean value, boolean persist) {
        // The cache always changes. Only when persist is true are the flag, the current
        // licenceType and a check time in milliseconds written.
        licenced = value;
        if (persist) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean("licenced", value)
                    .putString("licenceType", licenceType)
                    .putLong("licenceChecked", System.currentTimeMillis())
                    .apply();
        }
    }

    /** A known licence: licensed, or a trial with days left. */
    public static boolean isLicenceKnown(Context context) {
        // The reload refreshes licenceType from the preferences before it is compared, so a stored
        // "trial" with at least one whole day left counts as known.
        return isLicenced(context, true) || (licenceType.equals("trial") && getTrialDays(context) > 0);
    }

    public static int getTrialDays(Context context) {
        long end = PreferenceManager.getDefaultSharedPreferences(context).getLong("trialEnd", 0);
        // A missing end of 0 gives a negative difference, which is clamped to 0. toDays truncates,
        // so 36 hours left gives 1.
        return (int) Math.max(0, TimeUnit.MILLISECONDS.toDays(end - System.currentTimeMillis()));
    }

    public static int getVersionCode(Context context) {
        try {
            // The long version code is cast to int; if the package cannot be found, 0 is returned.
            return (int) PackageInfoCompat.getLongVersionCode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static void start(Context context) {
        context.startService(new Intent(context, XmdsService.class));
    }
}
