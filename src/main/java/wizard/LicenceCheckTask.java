/*
 * Runs a licence check off the UI thread for the licence check screen. doInBackground stores the
 * email address, applies settings, tries the remote check and then the local one, records the
 * outcome in XmdsState and picks a failure message. onPostExecute and onCancelled run on the UI
 * thread and clear activity.licenceCheck, which the click listener requires to be null before it
 * starts another check.
 */
package wizard;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.signage.player.R;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import uk.org.galrivio.xmds.LicenceService;
import uk.org.galrivio.xmds.XmdsSettings;
import uk.org.galrivio.xmds.XmdsState;

/**
 * Represents an asynchronous check of licence information
 */
public final class LicenceCheckTask extends AsyncTask<Void, Void, Boolean> {

    public final String emailAddress;

    public final LicenceCheckActivity activity;

    public String errorMessage;

    public LicenceCheckTask(LicenceCheckActivity activity, String emailAddress) {
        this.activity = activity;
        this.emailAddress = emailAddress;
    }

    @Override
    public final Boolean doInBackground(Void... params) {
        final boolean licenced = XmdsState.isLicenced(activity.getApplicationContext(), false);
        LogManager.getLogger("LicenceCheckActivity").info("Starting manual licence check with email address %s, display is %s", emailAddress, licenced ? "licenced" : "not licenced");

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString("emailAddress", emailAddress);
        editor.apply();
        XmdsSettings.applySettings(settings, activity.getApplicationContext(), true);

        boolean result = false;

        // Try the remote check first, then the local one
        try {
            // An exception from either check is logged and counts as not licenced; the local check
            // runs only when the remote one did not succeed.
            result = LicenceService.checkRemote(activity.getApplicationContext());
        }
        catch (Exception e) {
            LogManager.getLogger("LicenceCheckActivity").error("Remote Licence failed, e = %s", e.getMessage());
        }

        if (! result) {
            try {
                result = LicenceService.checkLocal(activity.getApplicationContext());
            }
            catch (Exception e) {
                LogManager.getLogger("LicenceCheckActivity").error("Local Licence failed, e = %s", e.getMessage());
            }
        }

        // Recording the result while holding the XmdsState class lock keeps it from interleaving
        // with other code synchronized on that class.
        synchronized (XmdsState.class) {
            XmdsState.setLicenced(activity.getApplicationContext(), result, true);
        }

        if (!result) {
            // Show why the check failed
            if (XmdsState.licenceType.equals("trial")) {
                errorMessage = activity.getString(R.string.licence_dialog_failed_trial);
            } else {
                errorMessage = activity.getString(R.string.licence_dialog_failed_post_trial);
            }
        }

        return result;
    }

    @Override
    public final void onPostExecute(final Boolean successful) {
        // Allow creation of a new task again
        activity.licenceCheck = null;
        activity.showProgress(false, successful);

        if (successful) {
            // On success, the activity's delayedTask runs 1500 ms later on the UI thread, since
            // the Handler binds to the looper of the thread calling onPostExecute.
            new Handler().postDelayed(activity.delayedTask, 1500L);
        }
        else {
            activity.licenceCodeInput.setError(errorMessage);
            activity.licenceCodeInput.requestFocus();
        }
    }

    @Override
    public final void onCancelled() {
        // Cancelling also clears licenceCheck and hides the progress view, so a new check can be
        // started.
        activity.licenceCheck = null;
        activity.showProgress(false, false);
    }
}
