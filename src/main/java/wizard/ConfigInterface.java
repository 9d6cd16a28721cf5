/*
 * Serves as the JavaScript bridge for the config page, with two ways to connect. manualConnect
 * checks the address, saves it with the key and display name, applies the settings, and registers
 * on a single-thread executor, posting the result back through the WebView. The code path creates
 * a user code and a device code in the constructor; startCodeCheck then runs ConfigInterfaceTask
 * action 2 on the same executor every 5 s until userCode becomes null or running is cleared. The
 * shared fields are volatile because the JavaScript thread, the executor thread and the activity
 * all read them.
 */
package wizard;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.common.base.Strings;

import java.net.URL;
import java.security.SecureRandom;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import dialogs.CriteriaManager;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.RegisterDisplay;
import uk.org.galrivio.xmds.XmdsSettings;
import uk.org.galrivio.xmds.XmdsState;
import util.CriteriaRunnable;

/**
 * The config page's "Android" object: connect by CMS address, key and display name, or by code.
 */
public final class ConfigInterface {
    /**
     * Holds 20 consonants and the digits 2 to 9, 28 characters in all, so an 8-character code has
     * 28^8 possible values.
     */
    private static final String CODE_LETTERS = "BCDFGHJKLMNPQRSTVWXZ23456789";

    public final Context activity;
    public final WebView webView;
    public final CriteriaManager criteriaManager;
    // Codes for connecting by code: the user enters userCode on the sign-in service, the player
    // asks for the linked CMS with both. Cleared by ConfigInterfaceTask once the check succeeds.
    public volatile String userCode;
    public volatile String deviceCode;
    public final ScheduledExecutorService executor;
    // True while the code check repeats; ConfigActivity.onDestroy clears it.
    public volatile boolean running = false;

    public ConfigInterface(Context activity, WebView webView, CriteriaManager criteriaManager) {
        this.activity = activity;
        this.webView = webView;
        this.criteriaManager = criteriaManager;

        // Each of the 8 characters is picked independently with SecureRandom.
        SecureRandom random = new SecureRandom();
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            code.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
        }
        userCode = code.toString();
        // Removing the dashes from a random UUID leaves 32 hex characters.
        deviceCode = UUID.randomUUID().toString().replace("-", "");

        // A delayed code check left after shutdown does not run.
        ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(1);
        pool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        executor = pool;
    }

    @JavascriptInterface
    public void manualConnect(String address, String key, String displayName) {
        LogManager.getLogger("ConfigInterface").info("manualConnect: %s", address);
        // An invalid address saves nothing: task 0 is posted to the UI thread and the method
        // returns.
        if (!isWebUrl(address)) {
            webView.post(new ConfigInterfaceTask(this, 0));
            return;
        }

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        // The address is trimmed, a null key becomes "" and an empty display name becomes the
        // device model.
        settings.edit()
                .putString("serverAddress", address.trim())
                .putString("serverKey", Strings.nullToEmpty(key))
                .putString("displayName", Strings.isNullOrEmpty(displayName) ? XmdsSettings.defaultDisplayName : displayName)
                .apply();
        // With userChange true, this can start XMDS before registration, provided the service is
        // enabled and the key is non-empty.
        XmdsSettings.applySettings(settings, activity, true);

        // Registration runs off the JavaScript thread. Sharing the single-thread executor makes it
        // wait behind any queued code check.
        executor.execute(this::register);
    }

    private void register() {
        // The error is cleared first so that an error from an earlier attempt does not fail this
        // one. String.valueOf turns an exception with no message into "null", which still counts
        // as a failure below.
        XmdsState.lastError = "";
        try {
            new RegisterDisplay(activity, false).register();
        } catch (Exception e) {
            XmdsState.lastError = String.valueOf(e.getMessage());
        }

        // Success needs both no recorded error and an active CMS; a failure posts task 1 instead
        // of finishing the activity.
        if (!Strings.isNullOrEmpty(XmdsState.lastError) || !XmdsState.isCmsActive()) {
            LogManager.getLogger("ConfigInterface").warn("register: failed, %s", XmdsState.lastError);
            webView.post(new ConfigInterfaceTask(this, 1));
        } else {
            webView.post(new CriteriaRunnable(criteriaManager, 21));
        }
    }

    private static boolean isWebUrl(String address) {
        if (Strings.isNullOrEmpty(address)) {
            return false;
        }
        try {
            String protocol = new URL(address.trim()).getProtocol();
            // Both checks are required: the protocol must be http or https, and the trimmed text
            // must match Patterns.WEB_URL. A malformed URL throws and gives false.
            return (protocol.equals("http") || protocol.equals("https")) && Patterns.WEB_URL.matcher(address.trim()).matches();
        } catch (Exception e) {
            return false;
        }
    }

    @JavascriptInterface
    public String getUserCode() {
        return Strings.nullToEmpty(userCode);
    }

    /**
     * Checks every 5 s whether the user code was linked to a CMS, until it was or the activity is
     * destroyed.
     */
    @JavascriptInterface
    public void startCodeCheck() {
        // This stops a second repeating chain when the page calls the method twice, and also
        // prevents a restart once a successful check has cleared userCode.
        if (running || userCode == null) {
            return;
        }
        running = true;
        schedule(0);
    }

    private void schedule(long delaySeconds) {
        try {
            executor.schedule(this::checkCode, delaySeconds, TimeUnit.SECONDS);
        } catch (RejectedExecutionException e) {
            running = false;
        }
    }

    private void checkCode() {
        // A check queued before the activity cleared running returns here without running the
        // task.
        if (!running) {
            return;
        }
        // Runs synchronously on the executor thread, so the next check is scheduled only after
        // this one finishes.
        new ConfigInterfaceTask(this, 2).run();
        // A cleared userCode marks success and ends the chain; otherwise another check follows in
        // 5 s, but only if running is still set.
        if (userCode == null) {
            running = false;
        } else if (running) {
            schedule(5);
        }
    }
}
