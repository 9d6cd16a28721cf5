/*
 * Closes the dialog whose button was clicked; which button it was is ignored.
 */
package dialogs;

import android.content.DialogInterface;

/**
 * Button handler that closes its dialog. Action 1 dismisses it, any other value cancels it.
 */
public final class DismissListener implements DialogInterface.OnClickListener {
    public final int action;

    public DismissListener(int action) {
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 1:
                // dismiss skips the dialog's cancel listener, while cancel calls it before
                // closing.
                dialog.dismiss();
                break;
            default:
                dialog.cancel();
                break;
        }
    }
}
