/*
 * Runs the Player activity as a manual check and prints its state instead of asserting anything.
 * With -Dcms set it first writes that address and -Dkey into default preferences; it then prints
 * the first activity the Player starts and, if the Player queued a sync service, runs
 * XmdsService's handler on the test thread and prints the connection, schedule and file status and
 * the layout being shown.
 */
package uk.org.galrivio.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import uk.org.galrivio.xmds.*;

/**
 * Starts the Player as Android would, on Robolectric, and prints what it shows. Left out of the
 * default test run: mvn -q test -Dtest=PlayerStart [-Dcms=address -Dkey=key]
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {
    @Test
    public void start() {
        // Without -Dcms the preferences stay empty, so the Player starts as a fresh install and no
        // sync is queued.
        if (System.getProperty("cms") != null) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("serverAddress", System.getProperty("cms")).putString("serverKey", System.getProperty("key"))
                    .putString("hardwareKey", "player-start").putString("displayName", "Player start").commit();
        }
        Player player = Robolectric.buildActivity(Player.class).setup().get();
        Intent next = shadowOf(player).getNextStartedActivity();
        System.out.println("Player started. Next screen: " + (next == null ? "none" : next.getComponent().getClassName()));
        // Robolectric records started services without running them, so the queued sync intent is
        // taken here and handled synchronously.
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (sync != null) {
            Robolectric.buildIntentService(XmdsService.class, sync).create().get().onHandleIntent(sync);
            // Idling the main looper applies results the sync posted to the UI before they are
            // printed.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("CMS: " + XmdsState.connectionStatus + " active " + XmdsState.isCmsActive() + " " + XmdsState.lastError
                    + "; schedule: " + XmdsState.scheduleStatus + "; files: " + XmdsState.requiredFilesStatus);
            System.out.println("Showing layout " + player.displayManager.layoutId + ", regions " + player.displayManager.widgetAreas.size());
        }
    }
}
