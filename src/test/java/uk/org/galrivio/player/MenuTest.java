/*
 * Drives the Player activity's menu items, key shortcuts and status dialog, and the
 * SettingsActivity time preference, under Robolectric. start writes a configured CMS into default
 * preferences with the sync service turned off, builds a Player and keeps its controller so the
 * @After hook tears every one down. Password-protected targets are reached by answer, which types
 * into the dialog's password field and presses OK; next then reports which activity class or
 * action was started.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.signage.player.R;

import java.time.Duration;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import uk.org.galrivio.preferences.TimePreference;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import uk.org.galrivio.xmds.*;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Every Player built by start is kept here so stop can pause, stop and destroy it even when an
     * assertion fails part-way.
     */
    private final List<ActivityController<Player>> players = new ArrayList<>();

    @After
    public void stop() {
        players.forEach(p -> p.pause().stop().destroy());
    }

    private Player start(String password) {
        // commit writes synchronously, so the activity sees these values during setup; an empty
        // password lets menu targets open with no dialog, as the first test shows.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("serverAddress", "http://127.0.0.1:1").putString("serverKey", "key")
                .putString("hardwareKey", "hw").putBoolean("startXmdsService", false)
                .putString("settingsPassword", password).commit();
        players.add(Robolectric.buildActivity(Player.class).setup());
        return players.get(players.size() - 1).get();
    }

    private String next(Player player) {
        Intent intent = shadowOf(player).getNextStartedActivity();
        // Returns the class name of the started activity, or the intent's action when it has no
        // component, as for the system settings screen; null when nothing was started.
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    private void answer(Player player, String password) {
        // The password dialog is shown as a fragment, so pending transactions must run before it
        // can be found.
        player.getFragmentManager().executePendingTransactions();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.settings_password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets work posted by the OK handler run before the test checks
        // what was started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuOpensTargetsBehindThePassword() {
        Player player = start("");
        player.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        assertEquals(SettingsActivity.class.getName(), next(player));
        player.onOptionsItemSelected(new RoboMenuItem(R.id.about));
        player.getFragmentManager().executePendingTransactions();
        assertEquals("Version 1", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        // Recreating the first Player is expected to leave its new display manager started.
        assertTrue(players.get(0).recreate().get().displayManager.started);

        player = start("secret");
        // The S key brings up the password dialog; after a wrong password nothing is started.
        player.onKeyUp(KeyEvent.KEYCODE_S, null);
        answer(player, "wrong");
        assertNull(next(player));
        player.onOptionsItemSelected(new RoboMenuItem(R.id.licence_check));
        answer(player, "secret");
        assertEquals(LicenceCheckActivity.class.getName(), next(player));
        // The system menu item leads to the platform settings action rather than an activity
        // class.
        player.onOptionsItemSelected(new RoboMenuItem(R.id.system_menu));
        answer(player, "secret");
        assertEquals("android.settings.SETTINGS", next(player));
    }

    @Test
    public void statusScreenShowsAndRefreshesTheContentManagerText() throws InterruptedException {
        Player player = start("");
        // The dialog text is later expected to pick up changes to this field, so it feeds the
        // status shown.
        XmdsState.scheduleStatus = "first status";
        player.onKeyUp(KeyEvent.KEYCODE_I, null);
        player.getFragmentManager().executePendingTransactions();
        assertEquals(player.contentManager.getStatusText(), player.infoDialog.infoText.getText().toString());

        XmdsState.scheduleStatus = "second status";
        // The dialog refreshes on its own; each pass advances the main looper 100 ms and sleeps
        // 100 ms of real time, for at most 50 passes, about 5 seconds, until the new status shows.
        for (int i = 0; i < 50 && !player.infoDialog.infoText.getText().toString().contains("second"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(player.infoDialog.infoText.getText().toString().contains("second status"));

        player.onKeyUp(KeyEvent.KEYCODE_I, null);
        assertFalse(player.infoDialogShowing);
        assertNull(player.infoDialog);
    }

    @Test
    public void settingsSaveWhatXmdsSettingsReads() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TimePreference start = (TimePreference) settings.findPreference("windowStart");
        // No dialog is actually shown, so the view is created and bound by hand; timePicker exists
        // only after this.
        start.onBindDialogView(start.onCreateDialogView());
        start.timePicker.setCurrentHour(7);
        start.timePicker.setCurrentMinute(45);
        // A positive close saves the time as zero-padded hours and minutes, which
        // XmdsSettings.windowStart then reflects.
        start.onDialogClosed(true);
        assertEquals("07:45", XmdsSettings.windowStart);

        // A listener that returns false rejects the change, so 9 is never saved and the earlier
        // value stays.
        start.setOnPreferenceChangeListener((preference, value) -> false);
        start.timePicker.setCurrentHour(9);
        start.onDialogClosed(true);
        assertEquals("07:45", XmdsSettings.windowStart);

    }
}
