/*
 * Runs one of three config-interface actions on the owner, chosen by the action code. Code 0
 * reports an incorrect-URL error to the owner's web view, 1 reports XmdsState.lastError there, and
 * any other code runs the code check. The code check makes a blocking HTTP request with the user
 * and device codes, stores the returned CMS address and key with the default display name, and
 * applies the settings. It then registers the display and finally posts a CriteriaRunnable with
 * code 21 to the criteria manager's UI thread.
 */
package wizard;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;
import com.signage.player.R;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import dialogs.CriteriaManager;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.RegisterDisplay;
import uk.org.galrivio.xmds.XmdsSettings;
import uk.org.galrivio.xmds.XmdsState;
import util.CriteriaRunnable;

/**
 * Runnable actions for the config interface
 */
public final class ConfigInterfaceTask implements Runnable {

    public final int action;

    public final ConfigInterface owner;

    public ConfigInterfaceTask(ConfigInterface owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    private void startCodeCheck() {
        final Context parentActivity = owner.activity;
        // Nothing is requested without a user code; the codes are cleared after a success, so a
        // later run stops here.
        if (Strings.isNullOrEmpty(owner.userCode)) {
            LogManager.getLogger("ConfigInterface").info("startCodeCheck: user code empty");
            return;
        }

        // Built from the shared client, but here a connection failure surfaces as an exception
        // instead of being retried.
        final OkHttpClient codeCheckClient = XmdsState.httpClient.newBuilder().retryOnConnectionFailure(false).build();
        LogManager.getLogger("ConfigInterface").debug("startCodeCheck: making HTTP request to check code");

        try {
            final Request request = new Request.Builder().url("https://auth.codecheck.example/getDetails?user_code=" + owner.userCode + "&device_code=" + owner.deviceCode).get().build();
            // execute blocks the calling thread until the response arrives.
            final Response response = codeCheckClient.newCall(request).execute();
            // No response
            if (null == response.body()) { return; }
            final String value = response.body().string();
            final JSONObject responseObject = new JSONObject(value);
            // A response without cmsAddress leaves the settings untouched and skips the criteria
            // step; a missing cmsKey throws and is logged by the catch.
            if (!(responseObject.has("cmsAddress"))) { return; }

            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(parentActivity.getApplicationContext());
            SharedPreferences.Editor edit = settings.edit();
            edit.putString("serverAddress", responseObject.getString("cmsAddress"));
            edit.putString("serverKey", responseObject.getString("cmsKey"));
            edit.putString("displayName", XmdsSettings.defaultDisplayName);
            edit.apply();

            owner.deviceCode = null;
            owner.userCode = null;

            XmdsSettings.applySettings(settings, parentActivity, true);
            new RegisterDisplay(parentActivity, false).register();
        }
        catch (Exception e) {
            // Any failure, including HTTP, JSON or registration errors, returns before the
            // criteria runnable is posted.
            LogManager.getLogger("ConfigInterface").error("startCodeCheck: exception = %s", e.getMessage());
            return;
        }

        final CriteriaManager criteriaManager = owner.criteriaManager;
        final CriteriaRunnable r = new CriteriaRunnable(criteriaManager, 21);
        criteriaManager.activity.runOnUiThread(r);
    }

    private void loadError() {
        // The error text is quoted as a JavaScript string literal
        final String js = "javascript:manualConnectResponse({error:true, message: "
                + JSONObject.quote(XmdsState.lastError) + "})";
        owner.webView.loadUrl(js);
    }

    private void badURL() {
        final Context activity = owner.activity;
        final String js = "javascript:manualConnectResponse({error:true, message: \""
                + activity.getString(R.string.wizard_error_incorrect_url) + "\"})";
        owner.webView.loadUrl(js);
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                badURL();
                break;
            case 1:
                loadError();
                break;
            default:
                startCodeCheck();
                break;
        }
    }
}
