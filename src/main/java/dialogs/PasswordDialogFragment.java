package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.signage.player.R;

import listeners.DialogButtonListener;

public class PasswordDialogFragment extends DialogFragment {

	public int mode;

	public NoticeDialogListener listener;

	/**
	 * The framework re-creates fragments through this no-argument constructor after a
	 * configuration change, so it must stay public and empty.
	 */
	public PasswordDialogFragment() {
	}

	/**
	 * Activity should implement the dialog listener interface
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement NoticeDialogListener fails here at attach time, not later
		// when a button is pressed.
		try {
			// Instantiate the NoticeDialogListener so we can send events to the host
			listener = (NoticeDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement NoticeDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		final LayoutInflater inflater = getActivity().getLayoutInflater();
		// No parent is passed because the AlertDialog supplies the container for this view.
		final View dialogLayout = inflater.inflate(R.layout.settings_password_dialog, null);
		builder.setView(dialogLayout);

		final EditText et = dialogLayout.findViewById(R.id.settings_password);

		// Ask for the settings password
		builder.setTitle(R.string.password_text)
				.setCancelable(false)
				.setPositiveButton("OK", new PasswordPositiveListener(this, et))
				.setNegativeButton("Cancel", new DialogButtonListener(this, 1));

		return builder.create();
	}

	public PasswordDialogFragment(int i) {
	}
}
