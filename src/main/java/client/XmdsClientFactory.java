/*
 * Gathers what the device side of the CMS link needs: values from Android's managed app
 * configuration, a hardware key, update installs through PackageInstaller, and new XMDS clients.
 * The singleton holds only the application context; stop drops it and empties the shared HTTP
 * client's connection pool, so the next getInstance builds a fresh one. Provisioning is read again
 * on every call, so a changed managed configuration is seen without a restart.
 */
package client;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.provider.Settings;

import com.google.common.base.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import soap.XmdsClient;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.XmdsState;

/**
 * The device's side of the CMS link: what the device's own provisioning (Android's managed app
 * configuration) gives, the display's key, update installs, and the XMDS clients.
 */
public class XmdsClientFactory {
    /**
     * Appended to the package name to form the broadcast action that carries install results.
     */
    public static final String ACTION_INSTALL_STATUS = ".INSTALL_STATUS";

    private static XmdsClientFactory instance;

    public static boolean isTelevision = false;

    private final Context context;

    private XmdsClientFactory(Context context) {
        this.context = context;
    }

    public static synchronized XmdsClientFactory getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton holds no Activity.
            instance = new XmdsClientFactory(context.getApplicationContext());
        }
        return instance;
    }

    public static XmdsClient create(Context context) {
        return new XmdsClient(context);
    }

    public void stop() {
        synchronized (XmdsClientFactory.class) {
            instance = null;
        }
        XmdsState.httpClient.connectionPool().evictAll();
    }

    public static boolean shouldDisableAdb() {
        // True when ADB is on (any non-zero setting); a missing setting reads as 0.
        return Settings.Global.getInt(Xibo.context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) != 0;
    }

    private Bundle provisioning() {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return userManager.getApplicationRestrictions(context.getPackageName());
    }

    public boolean needsSetup() {
        Bundle config = provisioning();
        // Setup is needed only while provisioningPending is set and no cmsAddress is given;
        // without provisioningPending this is always false.
        return config.getBoolean("provisioningPending", false) && Strings.isNullOrEmpty(config.getString("cmsAddress"));
    }

    public String getCmsAddress() {
        return provisioning().getString("cmsAddress", "");
    }

    public boolean needsRegistration() {
        Bundle config = provisioning();
        return config.getBoolean("provisioningPending", false) && Strings.isNullOrEmpty(config.getString("hardwareKey"));
    }

    public String getServerKey() {
        // A provisioned hardwareKey wins; otherwise the key is the MD5 of ANDROID_ID, with null
        // taken as empty.
        String key = provisioning().getString("hardwareKey");
        if (!Strings.isNullOrEmpty(key)) {
            return key;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Strings.nullToEmpty(androidId).getBytes("UTF-8"));
            // %032x keeps the leading zeros that BigInteger drops, so a digest starting 0x0a still
            // gives 32 hex digits beginning "0a"; any failure becomes IllegalStateException.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void installUpdate(File apk, boolean downgrade) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        if (downgrade) {
            try {
                // setRequestDowngrade is reached by reflection; if that fails, a warning is logged
                // and a normal install goes ahead.
                PackageInstaller.SessionParams.class.getMethod("setRequestDowngrade", boolean.class).invoke(params, true);
            } catch (Exception e) {
                LogManager.getLogger("XmdsClientFactory").warn("installUpdate: downgrade not available, e = %s", e.getMessage());
            }
        }

        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            // The APK is copied into the session in 64 KB chunks with its full length declared,
            // and fsync flushes it before commit.
            try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite(apk.getName(), 0, apk.length())) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                session.fsync(out);
            }

            Intent status = new Intent(context.getPackageName() + ACTION_INSTALL_STATUS).setPackage(context.getPackageName());
            // The installer adds its status extras, so the intent must be mutable from Android 12.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            // The request code is the session id, so each session gets its own PendingIntent;
            // commit returns at once and the outcome arrives later as that broadcast.
            session.commit(PendingIntent.getBroadcast(context, sessionId, status, flags).getIntentSender());
        }
        LogManager.getLogger("XmdsClientFactory").info("installUpdate: session %s committed for %s, downgrade %s", sessionId, apk.getName(), downgrade);
    }
}
