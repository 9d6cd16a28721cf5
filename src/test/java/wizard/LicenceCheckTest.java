/*
 * Robolectric tests of the licence-check screen and its repeating alarm, run against a local
 * licence server that refuses every check. Each test starts with the shared static
 * XmdsState.httpClient redirected to that server and a stored licence. tearDown restores the
 * client and stops the server processes. validate drives one check through a new activity and
 * waits until its task is gone.
 */
package wizard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.signage.player.R;

import java.util.*;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlarmManager;

import uk.org.galrivio.alarms.LicenceServiceReceiver;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import uk.org.galrivio.xmds.*;

@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Process> stubs = new ArrayList<>();
    /**
     * Kept from construction so that tearDown can put the static client back after server has
     * swapped it.
     */
    final OkHttpClient original = XmdsState.httpClient;

    @Before
    public void setUp() throws Exception {
        server(ConfigWizardTest.start(stubs, "stubs/licence/LicenceStub.java"));
        XmdsState.setLicenced(app, true, true);
    }

    void server(String address) {
        // Requests for licence.check.example go to address. The unreachable-server test calls this
        // again with a port where nothing listens.
        XmdsState.httpClient = ConfigWizardTest.redirect(original, "licence.check.example", address);
    }

    @After
    public void tearDown() {
        XmdsState.httpClient = original;
        stubs.forEach(Process::destroy);
    }

    LicenceCheckActivity validate(String code) throws Exception {
        LicenceCheckActivity a = Robolectric.buildActivity(LicenceCheckActivity.class).setup().get();
        a.licenceCodeInput.setText(code);
        a.findViewById(R.id.wizard_licence_button).performClick();
        // A second click while a check is running must keep the same task. When the click started
        // no task, this check is skipped.
        LicenceCheckTask running = a.licenceCheck;
        if (running != null) {
            a.findViewById(R.id.wizard_licence_button).performClick();
            assertSame(running, a.licenceCheck);
        }
        // Polls at most 100 times at 50 ms, about five seconds in all. Each pass idles the main
        // looper so that the task's result can be delivered there.
        for (int i = 0; i < 100 && a.licenceCheck != null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(a.licenceCheck);
        return a;
    }

    int infoLine() {
        // A new activity on each call, so the visibility reflects the stored licence state when
        // the activity is created.
        return Robolectric.buildActivity(LicenceCheckActivity.class).setup().get().findViewById(R.id.wizard_licence_existing_info).getVisibility();
    }

    @Test
    public void refusalTakesTheStoredLicenceBack() throws Exception {
        assertEquals(View.VISIBLE, infoLine());
        LicenceCheckActivity a = validate("");
        assertEquals(app.getString(R.string.wizard_error_field_required), a.licenceCodeInput.getError().toString());

        a = validate("owner@example.com");
        assertEquals(app.getString(R.string.licence_dialog_failed_post_trial), a.licenceCodeInput.getError().toString());
        // After the refusal the stored licence is gone, so a new screen hides the existing-licence
        // line.
        assertEquals(View.GONE, infoLine());
        assertEquals("owner@example.com", PreferenceManager.getDefaultSharedPreferences(app).getString("emailAddress", ""));
        a.findViewById(R.id.wizard_licence_skip).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void storedLicenceHoldsWhileTheServerCannotBeReached() throws Exception {
        // With nothing listening on the port the check cannot connect, and the stored licence is
        // kept.
        server("http://127.0.0.1:" + ConfigWizardTest.freePort());
        LicenceCheckActivity a = validate("owner@example.com");
        // Two seconds of looper time let delayed steps run before the screen is checked.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertNull(a.licenceCodeInput.getError());
        assertEquals(View.VISIBLE, a.successMessage.getVisibility());
        assertEquals(View.GONE, a.scrollView.getVisibility());
        assertTrue(a.isFinishing());
    }

    @Test
    public void alarmRepeatsTheCheck() throws Exception {
        LicenceServiceReceiver.schedule(app, 60);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // A schedule of 60 minutes gives an interval of 3,600,000 ms.
        assertEquals(TimeUnit.MINUTES.toMillis(60), alarm.getIntervalMs());
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Waiting up to 20 seconds on an empty task on the dispatcher's executor gives the check
        // started by the alarm time to finish before the state is read.
        TaskDispatcher.instance.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        assertFalse(XmdsState.isLicenceKnown(app));
    }
}
