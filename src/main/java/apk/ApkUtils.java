/*
 * Compares an APK file with the installed app of the same package, and deletes the other APK files
 * in that APK's folder. The two static methods are independent: isInstalled reads package name and
 * version through PackageManager, while removeOldVersion only lists and deletes files.
 */
package apk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

import java.io.File;

import uk.org.galrivio.log.LogManager;

/**
 * Checks a downloaded APK against what is installed, and tidies older downloads.
 */
public final class ApkUtils {
    private ApkUtils() {
    }

    public static boolean isInstalled(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, 0);
        if (archive == null) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(archive.packageName, 0);
            // Only equal version codes match: an archive at 120 against an installed 119 or 121
            // both return false, and a package that is not installed at all lands in the catch.
            return PackageInfoCompat.getLongVersionCode(installed) == PackageInfoCompat.getLongVersionCode(archive);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void removeOldVersion(Context context, String apkPath) {
        File apk = new File(apkPath);
        File[] others = apk.getAbsoluteFile().getParentFile().listFiles();
        if (others == null) {
            return;
        }
        for (File other : others) {
            // Every other file ending in .apk in that folder is deleted, whatever package it
            // holds; the result of each delete is only logged.
            if (other.isFile() && other.getName().endsWith(".apk") && !other.getName().equals(apk.getName())) {
                LogManager.getLogger("ApkUtils").info("removeOldVersion: deleting %s, deleted: %s", other.getName(), other.delete());
            }
        }
    }
}
