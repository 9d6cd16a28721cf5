/*
 * Runs on the UI thread in one of two roles chosen by action. For the info dialog it copies the
 * status and error text of the dialog's ContentManager into its text views. For the Player it
 * hides the UI and posts itself again, so it repeats every refreshDelay until it is removed from
 * the handler.
 */
package dialogs;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.ContentManager;

/**
 * Runnables of the status dialog and the Player, on the UI thread.
 */
public final class RefreshRunnable implements Runnable {

    /**
     * Action 12 refreshes the status dialog's text, and any other value is the Player's refresh,
     * which hides the UI again and comes back after refreshDelay.
     */
    public final int action;

    /**
     * Cast in run according to action: an InfoScreenDialogFragment for 12 and a Player otherwise,
     * so an owner of the wrong type throws ClassCastException.
     */
    public final Object owner;

    public RefreshRunnable(Object owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (action) {
            case 12:
                InfoScreenDialogFragment dialog = (InfoScreenDialogFragment) owner;
                ContentManager source = dialog.statusSource;
                // A dismissed dialog has no source left; its timer may still run once more.
                if (source == null || dialog.dismissed) {
                    return;
                }
                // Either view may be absent, so each is set only when it exists, and the other
                // still updates.
                if (dialog.infoText != null) {
                    dialog.infoText.setText(source.getStatusText());
                }
                if (dialog.errorText != null) {
                    dialog.errorText.setText(source.getErrorText());
                }
                break;

            default:
                Player player = (Player) owner;
                player.setUiVisibility(false, false);
                // onPause removes it from the handler, onResume posts it again.
                player.handler.postDelayed(this, player.refreshDelay);
                break;
        }
    }
}
