package uk.org.galrivio.log;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import logstore.LogDatabase;
import logstore.LogMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.TaskDispatcher;

@RunWith(RobolectricTestRunner.class)
public class LogsAndFaultsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final FaultRecorder recorder = FaultRecorder.getInstance();
    private Thread.UncaughtExceptionHandler original;

    @Before
    public void setUp() {
        original = Thread.getDefaultUncaughtExceptionHandler();
        recorder.faults.clear();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void logRowsAndFaultsAreKeptUntilTheDatabaseCloses() throws Exception {
        TaskDispatcher.send(new LogMessage(app, "Test", "stored row"), false);
        try (Cursor c = LogDatabase.getInstance(app).open().rawQuery("SELECT level FROM log WHERE message = ?", new String[]{"stored row"})) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
        }

        ActivityController<Player> player = Robolectric.buildActivity(Player.class).create();
        player.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertEquals("Memory critical - reverting to splash screen", recorder.faults.get("onLowMemory:1002").reason);
        player.destroy();
        assertNull(LogDatabase.getInstance(app).database);
    }

    @Test
    public void uncaughtExceptionIsRecordedThenHandedOn() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        FaultRecorder.install(app);
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "worker");
        thread.start();
        thread.join();
        assertEquals(1, handedOn.size());
        assertTrue(FaultRecorder.hasFaults());
        assertEquals("worker: java.lang.IllegalStateException: boom", recorder.faults.get("UncaughtException:1000").reason);
    }

    @Test
    public void refreshDropsExpiredFaultsAndTheRestSerialise() {
        FaultRecorder.record("gone", 1, 0, "expired");
        FaultRecorder.record("kept", 2, 300, "still here");
        recorder.refresh(app);
        String json = recorder.serializer.toJson(new ArrayList<>(recorder.faults.values()));
        assertTrue(json, json.startsWith("[{\"code\":2,\"reason\":\"still here\",\"source\":\"kept\",\"date\":\""));
        assertTrue(json, json.contains("\"expires\":\""));
        assertFalse(json, json.contains("expired") || json.contains("expiresAt"));
    }
}
