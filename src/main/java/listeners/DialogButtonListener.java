/*
 * Picks one of two dismissal paths by action when any dialog button is pressed, and ignores which
 * button it was.
 */
package listeners;

import android.app.DialogFragment;
import android.content.DialogInterface;

/**
 * Dialog button handler. Action 1 cancels the fragment's dialog.
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final int action;
    public final DialogFragment fragment;

    public DialogButtonListener(DialogFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 1:
                // Goes through the fragment's own dialog and cancel, so its cancel listener runs
                // before the dialog is dismissed.
                fragment.getDialog().cancel();
                break;
            default:
                dialog.dismiss();
                break;
        }
    }
}
