/*
 * Checks two logging paths in a Robolectric app: messages sent through TaskDispatcher become rows
 * in LogDatabase until the Player activity is destroyed, and FaultRecorder captures uncaught
 * thread exceptions while still passing them to the default handler that was set before it. The
 * FaultRecorder singleton and its faults map outlive a single test, so the second test clears them
 * before installing.
 */
package uk.org.galrivio.log;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.DatabaseUtils;

import java.util.*;

import logstore.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.TaskDispatcher;

@RunWith(RobolectricTestRunner.class)
public class LogsAndFaultsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final FaultRecorder recorder = FaultRecorder.getInstance();

    @Test
    public void logRowsAreKeptUntilPlayerCloses() {
        TaskDispatcher.send(new LogMessage(app, "Test", "stored row"), false);
        // A message sent this way is expected to be stored with level 1.
        assertEquals(1, DatabaseUtils.longForQuery(LogDatabase.getInstance(app).open(), "SELECT level FROM log WHERE message = ?", new String[]{"stored row"}));
        // Destroying the Player is expected to close the database and null its handle.
        Robolectric.buildActivity(Player.class).create().destroy();
        assertNull(LogDatabase.getInstance(app).database);
    }

    @Test
    public void uncaughtExceptionsAreRecordedAndHandedOnExpiredOnesDropped() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // The collecting handler is set before install so FaultRecorder can hand exceptions on to
        // it and the test can count them.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        recorder.faults.clear();
        FaultRecorder.install(app);
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "worker");
        thread.start();
        thread.join();
        // The original handler is restored before any assertion, so a failure here does not leave
        // the collector in place for later tests.
        Thread.setDefaultUncaughtExceptionHandler(original);
        assertEquals(1, handedOn.size());
        assertTrue(FaultRecorder.hasFaults());

        // After refresh, the fault recorded with 0 as its third argument must be gone, while the
        // uncaught one shows code 1000, the thread name in its reason, and date and expires
        // fields.
        FaultRecorder.record("gone", 1, 0, "expired");
        recorder.refresh(app);
        String json = recorder.serializer.toJson(new ArrayList<>(recorder.faults.values()));
        assertTrue(json, json.contains("1000,\"reason\":\"worker: java.lang.IllegalStateException: boom\",\"source\":\"UncaughtException\",\"date\":\""));
        assertTrue(json, json.contains("\"expires\":\"") && !json.contains("expired"));
    }
}
