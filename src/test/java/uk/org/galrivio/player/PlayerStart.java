package uk.org.galrivio.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the Player as Android would, on Robolectric, and prints what it shows. Left out of the
 * default test run: mvn -q test -Dtest=PlayerStart
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {
    @Test
    public void start() {
        Player player = Robolectric.buildActivity(Player.class).setup().get();
        Intent next = shadowOf(player).getNextStartedActivity();
        System.out.println("Player started. Next screen: " + (next == null ? "none" : next.getComponent().getClassName()));
    }
}
