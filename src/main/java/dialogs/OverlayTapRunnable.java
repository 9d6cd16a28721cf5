/*
 * Carries one touched overlay and a trigger code; run reads the resumed Player when it executes
 * and sends the overlay's action to its DisplayManager, dropping it if the Player has gone or
 * stopped.
 */
package dialogs;

import overlay.OverlayItem;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;

/**
 * Does what a touched overlay asks, on the UI thread, through the resumed Player's display manager.
 */
public final class OverlayTapRunnable implements Runnable {

    /**
     * The trigger code: only 1 is handled, and any other is logged and ignored.
     */
    public final int action;

    public final OverlayItem item;

    public OverlayTapRunnable(OverlayItem item, int action) {
        this.item = item;
        this.action = action;
    }

    @Override
    public void run() {
        Player player = Xibo.activity;
        // The Player may have paused in the moment since the touch.
        if (player == null || player.displayManager == null || !player.displayManager.started) {
            return;
        }
        DisplayManager manager = player.displayManager;
        switch (action) {
            case 1:
                if ("next".equals(item.action)) {
                    // next advances every area findAreas selects, navLayout opens a layout by
                    // code, and navWidget shows a drawer widget by target id.
                    for (WidgetArea area : manager.findAreas(item)) {
                        area.next();
                    }
                } else if ("navLayout".equals(item.action)) {
                    manager.showLayout(item.layoutCode);
                } else if ("navWidget".equals(item.action)) {
                    manager.showDrawerWidget(item.targetId);
                } else {
                    LogManager.getLogger("XFA:OverlayTap").warn("run: unknown action %s", item.action);
                }
                break;

            default:
                LogManager.getLogger("XFA:OverlayTap").warn("run: unknown trigger %s", action);
                break;
        }
    }
}
