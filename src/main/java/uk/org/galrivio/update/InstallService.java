/*
 * Installs an APK named by an intent on the IntentService worker thread and records the outcome in
 * the shared XmdsSettings.progressMessage string. The checks run in order: intent present, path
 * given, not already installed, file exists. Each one throws on failure, so the first failing step
 * ends the work and its message is appended in place of the success line. Once the checks pass,
 * the old version is removed and then XmdsClientFactory's client installs the file.
 */
package uk.org.galrivio.update;

import android.app.IntentService;
import android.content.Intent;

import apk.ApkUtils;

import com.signage.player.R;

import java.io.File;

import client.XmdsClientFactory;
import uk.org.galrivio.log.Logger;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.XmdsSettings;
import uk.org.galrivio.xmds.XmdsState;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class InstallService extends IntentService {

	public InstallService() {
		// IntentService uses this name for its worker thread.
		super("UpdateService");
	}

    @Override
    public final void onHandleIntent(Intent intent) {
        Logger log = LogManager.getLogger("XFA:UpdateService");
        log.info("onHandleIntent: Install service started.");

        StringBuilder m = new StringBuilder();
        // The message builds on the existing progress text, so repeated runs pile up lines.
        m.append(XmdsSettings.progressMessage).append("\n").append(this.getApplicationContext().getString(R.string.install_service_started)).append("\n");
        try {
            if (intent == null) {
                throw new Exception("Update intent is empty");
            }

            String file = intent.getStringExtra("apkLocation");
            // A missing version code reads as 0.
            int code = intent.getIntExtra("apkVersionCode", 0);

            log.info("onHandleIntent: APK Location is %s, code is %s", file, code);

            if (file == null || file.isEmpty()) {
                throw new Exception("The Player has not provided an APK file to install.");
            }

            if (ApkUtils.isInstalled(this.getApplicationContext(), file)) {
                throw new Exception("APK already installed");
            }

            m.append("Not already installed.").append("\n");

            File apk = new File(file);

            if (!apk.exists()) {
                throw new Exception("Provided APK does not exist");
            }

            ApkUtils.removeOldVersion(this.getApplicationContext(), file);

            XmdsClientFactory
                .getInstance(this.getApplicationContext())
                .installUpdate(apk, code <= XmdsState.getVersionCode(this.getApplicationContext()));

            m.append("Installed ").append(apk.getName());
        } catch (Exception e) {
            log.warn("onHandleIntent: Exception during installation/upgrade: %s. Progress message: %s", e.getMessage(), m.toString());
            m.append(e.getMessage());
        }

        // Update progress message
        XmdsSettings.progressMessage = m.toString();
        // The full text is logged after the static field is updated, whether the install succeeded
        // or not.
        log.info("onHandleIntent: Full message: %s", m.toString());
    }
}
