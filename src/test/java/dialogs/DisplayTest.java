/*
 * Robolectric tests of the Player activity. setUp stores preferences and writes a schedule plus
 * three layout files into the app's files directory. Each test starts Player, advances the paused
 * main looper to let widget durations run out, and checks which widget text each area shows, which
 * layout is current, how touch overlays fire, how the action bar shows and hides, and how memory
 * trims are handled. The helpers build the layout XML from the display size so that regions and
 * touch bounds line up with real pixels.
 */
package dialogs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.*;

import com.signage.player.R;

import events.*;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import logstore.LogDatabase;

import org.greenrobot.eventbus.EventBus;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import uk.org.galrivio.log.FaultRecorder;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.XmdsSettings;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final int w = app.getResources().getDisplayMetrics().widthPixels;
    private final int h = app.getResources().getDisplayMetrics().heightPixels;
    private ActivityController<Player> controller;
    private Player player;

    @Before
    public void setUp() throws Exception {
        // commit() writes synchronously, so Player reads these values as soon as it starts.
        // startXmdsService is false, so no service run is started.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverAddress", "http://cms.invalid")
                .putString("serverKey", "key").putString("hardwareKey", "hw").putBoolean("startXmdsService", false)
                .putString("refreshInterval", "2").putString("screenOrientation", "7").commit();
        // The FaultRecorder instance outlives each test, so faults from earlier tests are cleared
        // here.
        FaultRecorder.getInstance().faults.clear();
        // The schedule window runs from 2000 to 2100, which makes an entry active whenever the
        // tests run.
        String all = " fromdt='2000-01-01 00:00:00' todt='2100-01-01 00:00:00'";
        // Layout 11 (schedule 3, priority 1) is active. The first layout 12 entry starts in 2099,
        // so it is not active. The second layout 12 entry (priority 9) depends on a weather
        // criterion, and the tests expect that criterion to make weather needed while 11 plays.
        write("schedule.xml", "<schedule><default file='10'/><layout file='11'" + all + " scheduleid='3' priority='1'/>"
                + "<layout file='12' fromdt='2099-01-01 00:00:00' todt='2100-01-01 00:00:00' priority='5'/>"
                + "<layout file='12'" + all + " priority='9'><criteria metric='weather_condition' condition='eq'>Rain</criteria></layout></schedule>");
        // Layout 10 is the default: one full-width region with a 5 s text.
        write("10.xlf", layout(region(1, 0, w, "<media id='31' type='text' duration='5'/>")));
        int half = w / 2;
        // The band covers the right half of the screen, from y 10 to y 110.
        String band = " left='" + half + "' top='10' width='" + half + "' height='100'";
        // In layout 11, region 1 takes the left half and plays a 10 s image and then a 5 s video;
        // region 2 takes the right half with two texts. The overlays are: widget 24 goes to layout
        // 12 within the band; a layout-wide overlay goes to 12 with no bounds; region 2 moves to
        // its next widget within the band; region 1 moves to its next widget at a 1×1 box at the
        // origin.
        write("11.xlf", layout(region(1, 0, half, "<media id='21' type='image' duration='10'/><media id='22' type='video' duration='5'/>")
                + region(2, half, half, "<media id='23' type='text'/><media id='24' type='text'/>")
                + action("widget' sourceId='24' actionType='navLayout' layoutCode='12'" + band)
                + action("layout' sourceId='0' actionType='navLayout' layoutCode='12'")
                + action("region' sourceId='2' actionType='next'" + band)
                + action("region' sourceId='1' actionType='next' left='0' top='0' width='1' height='1'")));
        String corner = " left='0' top='10' width='50' height='50'";
        // Layout 12 has a full-width clock and a drawer text, widget 51. Both overlays sit in the
        // top-left corner: widget 51 goes to layout 10, and region 1 shows widget 51.
        write("12.xlf", layout(region(1, 0, w, "<media id='41' type='clock'/>") + "<drawer><media id='51' type='text' duration='5'/></drawer>"
                + action("widget' sourceId='51' actionType='navLayout' layoutCode='10'" + corner)
                + action("region' sourceId='1' actionType='navWidget' widgetId='51'" + corner)));
    }

    static String action(String attributes) {
        // The argument closes the source value's quote itself: action("region' sourceId='2'")
        // gives <action triggerType='touch' source='region' sourceId='2'/>.
        return "<action triggerType='touch' source='" + attributes + "/>";
    }

    @After
    public void tearDown() {
        // controller is null when a test has already stopped the activity itself.
        if (controller != null) controller.pause().stop().destroy();
    }

    void write(String name, String xml) throws Exception {
        Files.write(new File(app.getFilesDir(), name).toPath(), xml.getBytes());
    }

    String layout(String body) {
        // Every layout matches the display size, so region pixels equal screen pixels.
        return "<layout width='" + w + "' height='" + h + "'>" + body + "</layout>";
    }

    String region(int id, int left, int width, String media) {
        // Every region starts at the top and spans the full display height.
        return "<region id='" + id + "' left='" + left + "' top='0' width='" + width + "' height='" + h + "'>" + media + "</region>";
    }

    void start() {
        // setup() takes the activity through create, start, resume and visible, so the first
        // layout is already showing.
        controller = Robolectric.buildActivity(Player.class).setup();
        player = controller.get();
    }

    void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task that falls due, which
        // is how widget durations expire.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    String shown(int area) {
        // Reads the text of the view in widget area number area of the current layout.
        return player.displayManager.widgetAreas.get(area).view.getText().toString();
    }

    void touch(float x, float y) {
        // Only an ACTION_DOWN is sent; the 50 ms idle then runs whatever the touch posted.
        player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(50);
    }

    void postFromWorker(Object event) throws Exception {
        // The event is posted from a separate thread and the thread is joined, then idling runs
        // whatever was handed to the main looper.
        Thread thread = new Thread(() -> EventBus.getDefault().post(event));
        thread.start();
        thread.join();
        idle(0);
    }

    boolean barShowing() {
        // The 500 ms idle lets the posted show or hide take effect before the bar is read.
        idle(500);
        return player.getSupportActionBar().isShowing();
    }

    @Test
    public void playsTheCurrentLayoutReloadsAndStops() throws Exception {
        // Clearing the stat table means the counts below come only from this test.
        LogDatabase.getInstance(app).open().delete("stat", null, null);
        start();
        DisplayManager manager = player.displayManager;
        assertEquals(11, manager.layoutId);
        assertTrue(CriteriaManager.getInstance().weatherNeeded);
        assertEquals("image 21", shown(0));
        assertEquals("text 23", shown(1));
        // The image lasts 10 s, then the video plays for 5 s, and then the region loops back to
        // the image.
        idle(10000);
        assertEquals("video 22", shown(0));
        idle(5000);
        assertEquals("image 21", shown(0));

        // Once the schedule holds only the default, a completed download switches to layout 10,
        // and weather is no longer needed.
        write("schedule.xml", "<schedule><default file='10'/></schedule>");
        postFromWorker(new DownloadCompleteEvent());
        assertEquals(10, manager.layoutId);
        assertFalse(CriteriaManager.getInstance().weatherNeeded);
        assertEquals("text 31", shown(0));

        postFromWorker(new ScheduleUpdatedEvent());
        // Exactly one stat row is for layout 11 under schedule 3, and at least one is for layout
        // 10.
        try (Cursor c = LogDatabase.getInstance(app).open().rawQuery("SELECT sum(layoutId = 11 AND scheduleId = 3), sum(layoutId = 10) FROM stat", null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
            assertTrue(c.getInt(1) > 0);
        }
        assertEquals(10, manager.layoutId);
        FrameLayout frame = player.findViewById(R.id.main_layout);
        // Stopping the activity here stops the display manager and empties the main frame; the
        // null controller makes tearDown skip a second stop.
        controller.pause().stop();
        controller = null;
        assertFalse(manager.started);
        assertEquals(0, frame.getChildCount());
    }

    @Test
    public void touchFiresTheFirstOverlayItHits() {
        start();
        DisplayManager manager = player.displayManager;
        assertEquals(0, player.getRequestedOrientation());
        // After 5 s, image 21 (10 s) is still showing in region 1.
        idle(5000);
        // Origin 0,0 matches anywhere; the others miss: wrong place, null bounds.
        touch(5, 300);
        assertEquals("video 22", shown(0));
        assertEquals("text 23", shown(1));
        // Widget 24 not showing: its overlay misses and the region's fires.
        touch(w / 2 + 5, 20);
        assertEquals("text 24", shown(1));
        assertEquals(11, manager.layoutId);
        // Now text 24 is showing, so widget 24's overlay hits and goes to layout 12.
        touch(w / 2 + 5, 20);
        assertEquals(12, manager.layoutId);
        // Drawer widget 51 shows in the widget layer, then its own overlay hits it there.
        touch(5, 20);
        assertTrue(manager.widgetLayer.isActive());
        assertEquals("text 51", manager.widgetLayer.widgetArea.view.getText().toString());
        // The same corner now hits widget 51's own overlay, which goes to layout 10.
        touch(5, 20);
        assertEquals(10, manager.layoutId);
        assertFalse(barShowing());
    }

    @Test
    public void touchAndKeysRevealTheBarAndRefreshHidesIt() {
        // Without a schedule file, the test needs no layout content and checks only the bar.
        new File(app.getFilesDir(), "schedule.xml").delete();
        start();
        assertEquals(5000, player.refreshDelay);
        idle(5000);
        assertFalse(barShowing());
        // The system UI flags are non-zero while the bar is hidden and reset to 0 when it shows.
        assertEquals(2051, player.getWindow().getDecorView().getSystemUiVisibility());
        touch(5, 5);
        assertTrue(barShowing());
        assertEquals(0, player.getWindow().getDecorView().getSystemUiVisibility());
        // Without further input, the bar hides again after another 5 s.
        idle(5000);
        assertFalse(barShowing());

        // A DPAD_CENTER key press reveals the bar the same way a touch does.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(barShowing());
        FrameLayout frame = player.findViewById(R.id.main_layout);
        // A non-zero system UI visibility hides the bar; 0 shows it again.
        frame.dispatchSystemUiVisibilityChanged(3);
        assertFalse(barShowing());
        frame.dispatchSystemUiVisibilityChanged(0);
        assertTrue(barShowing());

        // keepUiHidden stops a touch from showing the bar.
        player.keepUiHidden = true;
        touch(5, 5);
        assertFalse(barShowing());
        player.keepUiHidden = false;
        // With uiMode 2, a touch broadcasts an intent with the configured action instead of
        // showing the bar.
        XmdsSettings.uiMode = 2;
        XmdsSettings.actionBarAction = "test.BAR";
        touch(5, 5);
        assertFalse(barShowing());
        assertEquals("test.BAR", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void trimMemoryCountsToElevenAndCriticalGoesToSplash() {
        start();
        // Ten RUNNING_LOW calls are counted and record no fault.
        for (int i = 0; i < 10; i++) {
            player.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        }
        assertEquals(10, player.trimMemoryCount);
        assertFalse(FaultRecorder.hasFaults());
        // A CRITICAL trim resets the count and records a fault under "onTrimMemory:1001".
        player.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertEquals(0, player.trimMemoryCount);
        assertTrue(FaultRecorder.getInstance().faults.containsKey("onTrimMemory:1001"));

        // COMPLETE records "onLowMemory:1002"; after the looper idles, the splash view is the
        // frame's first child and the layout id is 0.
        player.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        idle(0);
        assertEquals("Memory critical - reverting to splash screen", FaultRecorder.getInstance().faults.get("onLowMemory:1002").reason);
        assertEquals(0, player.trimMemoryCount);
        assertSame(player.displayManager.splash, ((FrameLayout) player.findViewById(R.id.main_layout)).getChildAt(0));
        assertEquals(0, player.displayManager.layoutId);
    }
}
