/*
 * Shows a licence code form, filled in from XmdsSettings, with a line that describes the current
 * licence state from XmdsState. The validate and skip buttons both get a LicenceCheckClickListener
 * and differ only in its second argument. showProgress cross-fades the form, a success message and
 * a progress view while a check runs or after it ends.
 */
package uk.org.galrivio.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.signage.player.R;

import wizard.LicenceCheckClickListener;
import wizard.LicenceCheckDelayedTask;
import wizard.LicenceCheckTask;
import wizard.SuccessAnimationListener;
import wizard.VisibilityAnimationListener;

import uk.org.galrivio.xmds.XmdsSettings;
import uk.org.galrivio.xmds.XmdsState;

/**
 * Controller for licence check - singular activity
 */
public class LicenceCheckActivity extends Activity {
	// UI references.
	public EditText licenceCodeInput;
	/**
	 * These are the three views that showProgress animates; they are assigned at the end of
	 * onCreate, so showProgress must not be called before then.
	 */
	public View successMessage;
	public View scrollView;
	public View progressView;

	// Licence check task in progress
	public LicenceCheckTask licenceCheck = null;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Assign the layout to this activity
		setContentView(R.layout.activity_licence_check);

		// Set up form submission
		licenceCodeInput = findViewById(R.id.wizard_licence_code);

		// When the licence comes from the CMS, the field shows that code but is disabled;
		// otherwise the CMS hint is hidden and the cursor moves to the end of the text.
		licenceCodeInput.setText(XmdsSettings.licenceCode);

		// Do we allow CMS input?
		if (XmdsSettings.licenceFromCms) {
			// Disable
			licenceCodeInput.setEnabled(false);
		} else {
			// Hide the CMS instruction
			findViewById(R.id.wizard_licence_email_in_cms).setVisibility(View.GONE);
			// Put cursor at end
			Editable etext = licenceCodeInput.getText();
			Selection.setSelection(etext, etext.length());
		}

		TextView existingInfo = findViewById(R.id.wizard_licence_existing_info);
		String existingInfoText;
		// What state is the licence in?
		if (XmdsState.isLicenceKnown(getApplicationContext())) {
			// A trial shows the remaining trial days through a format string, and any other known
			// type shows the licensed text.
			if (XmdsState.licenceType.equals("trial")) {
				existingInfoText = String.format(getApplicationContext().getString(R.string.licence_dialog_currentstate_trial), XmdsState.getTrialDays(getApplicationContext()));
			} else {
				existingInfoText = getApplication().getString(R.string.licence_dialog_currentstate_licenced);
			}

			existingInfo.setVisibility(View.VISIBLE);
		} else {
			// The text is still set even though the view is hidden.
			existingInfoText = getApplication().getString(R.string.licence_dialog_currentstate_not_licenced);
			existingInfo.setVisibility(View.GONE);
		}

		existingInfo.setText(existingInfoText);

		Button validate = findViewById(R.id.wizard_licence_button);
		// Both buttons share one listener class and differ only in the second argument.
		validate.setOnClickListener(new LicenceCheckClickListener(this, 0));

		Button skip = findViewById(R.id.wizard_licence_skip);
		skip.setOnClickListener(new LicenceCheckClickListener(this, 1));

		scrollView = findViewById(R.id.licence_check_scroll);
		successMessage = findViewById(R.id.wizard_licence_success_message);
		progressView = findViewById(R.id.login_progress);
	}

	public final void showProgress(final boolean show, boolean success) {
		int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

		// show=true gives the form alpha 0 and passes View.GONE to its listener. show=false with
		// success=true fades the form to 1 but still passes GONE, and fades the success message
		// in. With both false, the form fades in with VISIBLE and the progress view is hidden.
		scrollView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new VisibilityAnimationListener(this, (success || show) ? View.GONE : View.VISIBLE, 0));

		successMessage.animate().setDuration(shortAnimTime).alpha(success ? 1 : 0).setListener(new SuccessAnimationListener(this, success));

		// Visibility is set before the fade, so the progress view is already shown while its alpha
		// animates.
		progressView.setVisibility(show ? View.VISIBLE : View.GONE);

		progressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new VisibilityAnimationListener(this, show ? View.VISIBLE : View.GONE, 1));
	}

	/**
	 * Built while the object is constructed, before onCreate runs.
	 */
	public final LicenceCheckDelayedTask delayedTask = new LicenceCheckDelayedTask(this, 22);
}
