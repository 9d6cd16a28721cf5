/*
 * Holds the fragment, for its listener and mode, and the text field, which is read at click time.
 */
package dialogs;

import android.content.DialogInterface;
import android.widget.EditText;

import uk.org.galrivio.xmds.XmdsSettings;

/**
 * OK on the password dialog: the host opens the dialog's target only when the password matches.
 */
public final class PasswordPositiveListener implements DialogInterface.OnClickListener {
    public final PasswordDialogFragment fragment;
    public final EditText editText;

    public PasswordPositiveListener(PasswordDialogFragment fragment, EditText editText) {
        this.fragment = fragment;
        this.editText = editText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The match is exact and case-sensitive; if the password differs, the listener is not
        // told.
        if (editText.getText().toString().equals(XmdsSettings.settingsPassword)) {
            fragment.listener.onDialogPositiveClick(fragment.mode);
        }
    }
}
