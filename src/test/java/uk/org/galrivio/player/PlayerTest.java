package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlarmManager;

import uk.org.galrivio.wizard.ConfigActivity;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Test
    public void freshInstallOpensTheWizard() {
        Player player = Robolectric.buildActivity(Player.class).setup().get();

        Intent next = shadowOf(player).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), next.getComponent().getClassName());
        assertNull(player.displayManager);
    }

    @Test
    public void configuredPlayerStartsDisplayAndAlarms() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("serverAddress", "http://127.0.0.1:1")
                .putString("serverKey", "key")
                .putString("hardwareKey", "hw")
                .putBoolean("startXmdsService", false)
                .commit();

        Player player = Robolectric.buildActivity(Player.class).setup().get();

        assertNotNull(player.displayManager);
        assertTrue(player.displayManager.started);
        assertNotNull(player.contentManager);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        Set<String> receivers = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            receivers.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName());
        }
        assertTrue(receivers.toString(), receivers.containsAll(java.util.Arrays.asList(
                "uk.org.galrivio.alarms.HeartBeatReceiver", "uk.org.galrivio.alarms.XmdsServiceReceiver",
                "uk.org.galrivio.alarms.LicenceServiceReceiver")));
    }
}
