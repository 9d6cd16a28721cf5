/*
 * Checks the Player's two start paths: with empty preferences it opens ConfigActivity and builds
 * no display manager, and with a server address, key and hardware key, and the sync service off,
 * it starts the display and schedules alarms for exactly three receivers.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.preference.PreferenceManager;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import uk.org.galrivio.wizard.ConfigActivity;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Test
    public void freshInstallOpensTheWizard() {
        Player player = Robolectric.buildActivity(Player.class).setup().get();
        assertEquals(ConfigActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        assertNull(player.displayManager);
    }

    @Test
    public void configuredPlayerStartsDisplayAndAlarms() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverAddress", "http://127.0.0.1:1")
                .putString("serverKey", "key").putString("hardwareKey", "hw").putBoolean("startXmdsService", false).commit();
        ActivityController<Player> player = Robolectric.buildActivity(Player.class).setup();
        assertTrue(player.get().displayManager.started);
        Set<String> receivers = new HashSet<>();
        // Reads each alarm's receiver from the saved intent of its PendingIntent; a set means a
        // receiver scheduled twice still counts once.
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Only the tail from index 23 of each class name is kept, and the expected set below
            // must match those tails exactly.
            receivers.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().substring(23));
        }
        assertEquals(new HashSet<>(Arrays.asList("HeartBeatReceiver", "XmdsServiceReceiver", "LicenceServiceReceiver")), receivers);
        player.pause().stop().destroy();
    }
}
