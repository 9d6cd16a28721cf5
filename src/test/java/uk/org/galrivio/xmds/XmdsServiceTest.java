/*
 * Runs full XMDS sync cycles against a CMS process started once per class from
 * stubs/cms/CmsStub.java, which serves files put into a temporary directory and writes what the
 * player sends to received.log there. setUp empties that directory and resets static state in
 * XmdsState, XmdsClient, MediaLibrary and CriteriaManager, because all tests share one process and
 * those fields keep values between runs. A sync starts through XmdsState.start, whose queued
 * service intent handle runs synchronously, then waits for downloads and dispatcher work before
 * the test asserts.
 */
package uk.org.galrivio.xmds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.signage.player.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

import org.joda.time.LocalDateTime;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowStatFs;

import dialogs.*;
import logstore.*;
import soap.XmdsClient;
import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.log.FaultRecorder;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import wizard.ConfigWizardTest;

@RunWith(RobolectricTestRunner.class)
public class XmdsServiceTest {
    /**
     * The key the CMS process is started with; prefs writes another key to see a sync refused.
     */
    private static final String KEY = "cms-key";
    /**
     * Static because one CMS process serves every test in the class; stubs is filled by
     * ConfigWizardTest.start and emptied of live processes in stopCms.
     */
    private static File cms;
    private static int port;
    private static final List<Process> stubs = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startCms() throws Exception {
        cms = Files.createTempDirectory("cms").toFile();
        String address = ConfigWizardTest.start(stubs, "stubs/cms/CmsStub.java", cms.getPath(), KEY);
        port = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
    }

    @AfterClass
    public static void stopCms() {
        stubs.forEach(Process::destroy);
    }

    @Before
    public void setUp() {
        // Files left by an earlier test, such as a schedule, the maintenance file or received.log,
        // would change what the CMS answers or what a test reads back.
        for (File file : cms.listFiles()) file.delete();
        prefs(KEY, port);
        // Each test starts licenced; the unlicenced test switches this itself.
        XmdsState.setLicenced(app, true, true);
        XmdsClient.backOffUntil = null;
        XmdsState.failedConnections = 0;
        // Hashes left by an earlier test would otherwise be compared with this test's first
        // responses.
        XmdsState.scheduleHash = XmdsState.requiredFilesHash = "";
        MediaLibrary.downloads.clear();
        CriteriaManager.getInstance().criteria.clear();
        CriteriaManager.getInstance().weatherNeeded = false;
        // Registers free space for the files directory; the last test lowers it to see a download
        // refused for lack of room.
        ShadowStatFs.registerStats(app.getFilesDir(), 1000, 1000, 1000);
    }

    private void prefs(String key, int port) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverKey", key)
                .putString("displayName", "Lobby").putString("hardwareKey", "hw-1")
                .putString("serverAddress", "http://127.0.0.1:" + port).commit();
    }

    private static void put(String name, String text) throws Exception {
        Files.write(new File(cms, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        // Returns null for a missing file, so assertNull checks the library neither kept nor
        // fetched it.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    private String library(String name) throws Exception {
        return read(MediaLibrary.getFile(app, name));
    }

    /** Runs the intent as the service's worker would, then waits for the work it handed on. */
    private void handle(Intent intent) throws Exception {
        // onHandleIntent runs on the test thread, so the sync itself has finished before the waits
        // below.
        Robolectric.buildService(XmdsService.class, intent).create().get().onHandleIntent(intent);
        // Polls every 50 ms, at most 200 times, about 10 seconds, while MediaLibrary still reports
        // pending downloads.
        for (int i = 0; MediaLibrary.isPending() > 0 && i < 200; i++) Thread.sleep(50);
        // Waiting on an empty task lets work queued before it on the dispatcher's executor finish
        // first, given that the executor takes tasks in order.
        TaskDispatcher.instance.executor.submit(() -> { }).get();
    }

    private void sync() throws Exception {
        // XmdsState.start queues the service intent, which Robolectric records rather than runs,
        // so it is taken and handled here.
        XmdsState.start(app);
        handle(shadowOf(app).getNextStartedService());
    }

    @Test
    public void playerSyncsScheduleFilesWeatherAndReports() throws Exception {
        // The layout is guarded by a weather criterion, so the sync must also mark weather as
        // needed and later fetch weather.json.
        String schedule = "<schedule><default file=\"11\"/><layout file=\"11\" fromdt=\"2000-01-01 00:00:00\" todt=\"2100-01-01 00:00:00\""
                + " scheduleid=\"3\" priority=\"1\"><criteria metric=\"weather_condition\" condition=\"eq\">Rain</criteria></layout></schedule>";
        put("schedule.xml", schedule);
        put("11.xlf", "<layout width=\"1920\" height=\"1080\"/>");
        put("21.png", "picture bytes");
        put("weather.json", "{\"weather_condition\":\"Rain\"}");
        put("settings.properties", "licenceFromCms=1\nemailAddress=cms@example.com");
        // 99.png sits in the library but is not served by the CMS, so the sync is expected to
        // delete it.
        Files.write(MediaLibrary.getFile(app, "99.png").toPath(), new byte[]{1});
        // A log row, a stat row and a fault are queued so the sync has data to submit;
        // received.log is checked for all three at the end.
        TaskDispatcher.send(new LogMessage(app, "Test", "row for the CMS"), false);
        ContentValues stat = new ContentValues();
        stat.put("type", "layout");
        stat.put("layoutId", 11);
        LogDatabase.getInstance(app).open().insert("stat", null, stat);
        FaultRecorder.record("test", 7, 300, "a fault");

        // Building the Player queues the first sync service, which handle then runs.
        ActivityController<Player> player = Robolectric.buildActivity(Player.class).setup();
        handle(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(schedule, library("schedule.xml"));
        assertEquals(RequiredFile.computeHash(schedule), XmdsState.scheduleHash);
        assertEquals(app.getString(R.string.cms_status_schedule_utd), XmdsState.scheduleStatus);
        assertEquals(app.getString(R.string.cms_status_schedule_utd), XmdsState.requiredFilesStatus);
        assertEquals("picture bytes", library("21.png"));
        assertNotNull(library("11.xlf"));
        assertNull(library("99.png"));
        assertTrue(CriteriaManager.getInstance().weatherNeeded);
        // settings.properties set licenceFromCms, so the licence screen shows the CMS's email
        // address in a disabled field.
        LicenceCheckActivity licence = Robolectric.buildActivity(LicenceCheckActivity.class).setup().get();
        assertFalse(licence.licenceCodeInput.isEnabled());
        assertEquals("cms@example.com", licence.licenceCodeInput.getText().toString());
        assertEquals(View.VISIBLE, licence.findViewById(R.id.wizard_licence_email_in_cms).getVisibility());

        // A connectivity broadcast is expected to queue exactly one more sync and nothing after
        // it.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        handle(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedService());

        // Robolectric does not fire alarms, so the sync alarm's receiver is called by hand with
        // its saved intent.
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            if (fired.getComponent().getClassName().equals(XmdsServiceReceiver.class.getName())) {
                new XmdsServiceReceiver().onReceive(app, fired);
            }
        }
        handle(shadowOf(app).getNextStartedService());
        assertEquals("Rain", CriteriaManager.getInstance().criteria.get("weather_condition").value);

        String received = read(new File(cms, "received.log"));
        // received.log holds the lines the CMS wrote for each call: the log row, one submitted
        // stat, the fault as JSON and a status report with memory figures.
        assertTrue(received, received.contains("row for the CMS") && received.contains("SubmitStats 1 "));
        assertTrue(received, received.contains("{\"code\":7,\"reason\":\"a fault\""));
        assertTrue(received, received.contains("NotifyStatus 1 {\"totalMemory\""));
        // Stats already submitted are expected to be removed from the local table.
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(LogDatabase.getInstance(app).open(), "stat"));
        player.pause().stop().destroy();
    }

    @Test
    public void runsThatReachNoCmsSayWhy() throws Exception {
        // An empty server key leaves the configuration unusable, so the run stops before any
        // connection.
        prefs("", port);
        sync();
        assertEquals(app.getString(R.string.cms_status_config_not_initialised), XmdsState.connectionStatus);

        // A port with no listener gives a failed connection, counted once.
        prefs(KEY, ConfigWizardTest.freePort());
        sync();
        assertEquals(app.getString(R.string.cms_status_connection_not_available), XmdsState.connectionStatus);
        assertEquals(1, XmdsState.failedConnections);

        // With no active network the run stops before trying, so connectionStatus is set again
        // after being cleared but failedConnections stays at 1.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        XmdsState.connectionStatus = "";
        sync();
        assertEquals(app.getString(R.string.cms_status_connection_not_available), XmdsState.connectionStatus);
        assertEquals(1, XmdsState.failedConnections);
    }

    @Test
    public void cmsThatRefusesOrBacksOffIsNotSyncedWith() throws Exception {
        // The CMS refuses a wrong key; its message ends up in lastError and the schedule is not
        // fetched.
        prefs("wrong-key", port);
        sync();
        assertFalse(XmdsState.isCmsActive());
        assertEquals("Server key incorrect", XmdsState.lastError);
        assertEquals(app.getString(R.string.status_cms_not_active), XmdsState.scheduleStatus);

        prefs(KEY, port);
        // With the maintenance file holding 120, backOffUntil is expected more than 100 seconds
        // ahead, leaving slack for the time the run takes.
        put("maintenance", "120");
        sync();
        assertTrue(XmdsClient.backOffUntil.isAfter(new LocalDateTime().plusSeconds(100)));
        assertEquals(app.getString(R.string.status_cms_not_active), XmdsState.scheduleStatus);
        new File(cms, "maintenance").delete();
        // Cleared so the next assertion sees a value written by this run: with maintenance gone,
        // the earlier back-off still blocks the sync.
        XmdsState.requiredFilesStatus = "";
        sync();
        assertEquals(app.getString(R.string.status_cms_not_active), XmdsState.requiredFilesStatus);

        // Moving backOffUntil into the past lets the next sync reach the CMS again.
        XmdsClient.backOffUntil = new LocalDateTime().minusSeconds(1);
        sync();
        assertTrue(XmdsState.isCmsActive());
        assertEquals(app.getString(R.string.cms_status_schedule_utd), XmdsState.scheduleStatus);
    }

    @Test
    public void unlicencedOrInvalidScheduleIsNotStored() throws Exception {
        // While unlicenced, both statuses say so and the served schedule is not written to the
        // library.
        XmdsState.setLicenced(app, false, true);
        put("schedule.xml", "<schedule><default file=\"11\"/></schedule>");
        sync();
        assertEquals(app.getString(R.string.cms_status_not_licenced), XmdsState.scheduleStatus);
        assertEquals(app.getString(R.string.cms_status_not_licenced), XmdsState.requiredFilesStatus);
        assertNull(library("schedule.xml"));

        XmdsState.setLicenced(app, true, true);
        // Unclosed XML must be rejected with the schedule error status and not stored.
        put("schedule.xml", "<schedule><default file=\"11\">");
        sync();
        assertEquals(app.getString(R.string.cms_status_schedule_error), XmdsState.scheduleStatus);
        assertNull(library("schedule.xml"));
    }

    @Test
    public void downloadsKeepToTheWindowTheMd5AndTheRoom() throws Exception {
        put("21.png", "picture bytes");
        // The window opens one hour from now and closes two hours from now, so the current time is
        // outside it and the download waits.
        Calendar later = Calendar.getInstance();
        later.add(Calendar.HOUR_OF_DAY, 1);
        long start = later.getTimeInMillis();
        later.add(Calendar.HOUR_OF_DAY, 1);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("windowStart", start)
                .putLong("windowEnd", later.getTimeInMillis()).commit();
        sync();
        assertEquals(app.getString(R.string.status_required_files_pending), XmdsState.requiredFilesStatus);
        assertTrue(XmdsSettings.downloadWindowStatus, XmdsSettings.downloadWindowStatus.startsWith("Now: "));
        assertNull(library("21.png"));

        // With both keys removed no window applies, and the next sync downloads the file.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("windowStart").remove("windowEnd").commit();
        sync();
        assertEquals("picture bytes", library("21.png"));

        // An unchanged CMS: the library's list (here with a wrong MD5) is used again.
        Files.write(MediaLibrary.getFile(app, "rf.xml").toPath(), ("<files><file type=\"media\" id=\"21\" size=\"13\""
                + " md5=\"00000000000000000000000000000000\" path=\"21.png\"/></files>").getBytes(StandardCharsets.UTF_8));
        MediaLibrary.getFile(app, "21.png").delete();
        sync();
        assertEquals(app.getString(R.string.status_skipped), XmdsState.scheduleStatus);
        assertEquals(app.getString(R.string.status_skipped), XmdsState.requiredFilesStatus);
        assertNull(library("21.png"));
        // Neither the file nor a .part leftover may remain after the failed download.
        assertNull(library("21.png.part"));

        // A changed schedule ends the skip, so this sync fetches again with almost no room left.
        put("schedule.xml", "<schedule></schedule>");
        put("21.png", "new picture");
        ShadowStatFs.registerStats(app.getFilesDir(), 1, 0, 0);
        sync();
        assertEquals(app.getString(R.string.cms_status_schedule_utd), XmdsState.scheduleStatus);
        assertEquals(app.getString(R.string.cms_status_schedule_utd), XmdsState.requiredFilesStatus);
        // received.log covers every sync since setUp, so the two failure lines need not come from
        // this last sync.
        String received = read(new File(cms, "received.log"));
        assertTrue(received, received.contains("Download of 21.png failed: MD5 "));
        assertTrue(received, received.contains("Insufficient storage for 21.png"));
    }
}
