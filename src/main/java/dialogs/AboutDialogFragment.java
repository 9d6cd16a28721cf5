/*
 * Builds an alert dialog titled with the app name and showing the version code from XmdsState.
 */
package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.signage.player.R;

import uk.org.galrivio.xmds.XmdsState;

/**
 * Shows the app's name and version.
 */
public class AboutDialogFragment extends DialogFragment {
    /** The framework re-creates fragments through this no-argument constructor. */
    public AboutDialogFragment() {
    }

    public AboutDialogFragment(int i) {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Close uses DismissListener action 1, so the dialog is dismissed rather than cancelled
        // and no cancel listener fires.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage("Version " + XmdsState.getVersionCode(getActivity()))
                .setNegativeButton("Close", new DismissListener(1))
                .create();
    }
}
