/*
 * Receives system UI visibility changes and passes the Player a single boolean for the action bar.
 */
package dialogs;

import android.view.View;

import uk.org.galrivio.player.Player;

/**
 * Keeps the action bar in step with the system bars: when the system shows its navigation (e.g.
 * after a swipe from the edge) the action bar comes with it, and it goes when they are hidden.
 */
public final class SystemUiListener implements View.OnSystemUiVisibilityChangeListener {
    public final Player player;

    public SystemUiListener(Player player) {
        this.player = player;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Only the action bar changes here, so the flags the Player set are left alone.
        player.setUiVisibility((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0, true);
    }
}
