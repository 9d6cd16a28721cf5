/*
 * Shows a dialog with status and error text taken from statusSource, a ContentManager that must be
 * assigned before the dialog is created for the texts to be filled. Creating the dialog starts a
 * Timer that hands this fragment to a RefreshTask. Dismissing it sets dismissed, stops the timer
 * and drops statusSource.
 */
package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.signage.player.R;

import logstore.LogMessage;

import java.util.Timer;

import uk.org.galrivio.xmds.ContentManager;
import uk.org.galrivio.xmds.TaskDispatcher;

/**
 * Information dialog showing status info
 */
public class InfoScreenDialogFragment extends DialogFragment {

	public boolean dismissed = false;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		final LayoutInflater inflater = getActivity().getLayoutInflater();
		final View dialogLayout = inflater.inflate(R.layout.infoscreen_dialog, null);
		builder.setView(dialogLayout)
				.setTitle(R.string.infoscreen_dialog_heading);

		try {
			infoText = dialogLayout.findViewById(R.id.infoscreen_text);
			errorText = dialogLayout.findViewById(R.id.infoscreen_error_text);
			// Without a status source, the two text views keep the text the layout defines.
			if (null != statusSource) {
				infoText.setText(statusSource.getStatusText());
				errorText.setText(statusSource.getErrorText());
			}
		} catch (NullPointerException e) {
			TaskDispatcher.send(new LogMessage(this.getActivity().getApplicationContext(),
							"XFA:InfoScreenDialog", "NullPointer setting up info screen - must be one of the text views"),
					true);
		}

		builder.setNegativeButton("Close", new DismissListener(1));

		refreshTimer = new Timer();
		// Runs at once and then every 10000 ms on the Timer's own thread, not the UI thread, until
		// onDismiss cancels it.
		refreshTimer.schedule(new RefreshTask(this), 0, 10000);

		return builder.create();
	}

	public TextView infoText = null;
	public TextView errorText = null;

	public ContentManager statusSource = null;

	public Timer refreshTimer = null;

	public final RefreshRunnable updateRunnable = new RefreshRunnable(this, 12);

	@Override
	public void onDismiss(DialogInterface dialog) {
		dismissed = true;
		if (null != refreshTimer) {
			// cancel stops future runs but lets a run already in progress finish.
			refreshTimer.cancel();
			refreshTimer = null;
		}
		statusSource = null;
		super.onDismiss(dialog);
	}
}
