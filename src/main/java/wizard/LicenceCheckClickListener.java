package wizard;

import android.view.View;

import com.google.common.base.Strings;
import com.signage.player.R;

import uk.org.galrivio.wizard.LicenceCheckActivity;

/**
 * Click handler for the licence check screen.
 */
public final class LicenceCheckClickListener implements View.OnClickListener {

    /**
     * Action 0 starts the licence check, and any other value closes the activity.
     */
    public final int action;

    public final LicenceCheckActivity activity;

    public LicenceCheckClickListener(LicenceCheckActivity owner, int action) {
        this.action = action;
        this.activity = owner;
    }


    @Override
    public void onClick(View view) {
        switch (action) {
            case 0:
                // Only one check runs at a time, because the task keeps licenceCheck set until it
                // finishes or is cancelled.
                if (null != activity.licenceCheck) {
                    return;
                }
                // Clears an earlier error before validating again.
                activity.licenceCodeInput.setError(null);

                String emailAddress = activity.licenceCodeInput.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // Ensure the email address is filled in.
                if (Strings.isNullOrEmpty(emailAddress)) {
                    activity.licenceCodeInput.setError(activity.getString(R.string.wizard_error_field_required));
                    focusView = activity.licenceCodeInput;
                    cancel = true;
                }

                if (cancel) {
                    // Field failed to fill in - show error
                    focusView.requestFocus();
                }
                else {
                    // Show a progress spinner, and kick off a background task to perform the licence check.
                    activity.showProgress(true, false);
                    // This is set before execute, so a second click during the check returns
                    // early.
                    activity.licenceCheck = new LicenceCheckTask(activity, emailAddress);
                    activity.licenceCheck.execute((Void) null);
                }
                break;

            default:
                activity.finish();
                break;
        }
    }
}
