/*
 * Runs the full-screen signage activity, and its lifecycle drives the display. onCreate loads the
 * stored preferences into the shared XmdsSettings statics and prepares the wake lock. onStart
 * clamps the refresh interval, applies orientation, registers the network receiver and schedules
 * background receivers, then builds the display and content managers and starts the display.
 * onResume holds the wake lock and posts the periodic refresh, onPause undoes both, and onStop
 * stops the display manager. Key, touch and menu input either shows the action bar and system
 * bars, hands taps to touch overlays, or opens settings screens behind an optional password
 * dialog.
 */
package uk.org.galrivio.player;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import client.DeviceStatusProvider;
import client.XmdsClientFactory;

import com.google.common.base.Strings;
import com.signage.player.R;

import dialogs.AboutDialogFragment;
import dialogs.DisplayManager;
import dialogs.InfoScreenDialogFragment;
import dialogs.MediaLibrary;
import dialogs.NoticeDialogListener;
import dialogs.OverlayTapRunnable;
import dialogs.PasswordDialogFragment;
import dialogs.RefreshRunnable;
import dialogs.SystemUiListener;
import dialogs.WidgetArea;
import dialogs.WidgetLayer;

import events.ScheduleUpdatedEvent;

import geometry.TouchBounds;

import java.util.ArrayList;
import java.util.Iterator;

import logstore.LogDatabase;
import logstore.LogMessage;

import network.NetworkHelper;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

import overlay.OverlayItem;

import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.alarms.LicenceServiceReceiver;
import uk.org.galrivio.alarms.NetworkReceiver;
import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.device.DeviceAdmin;
import uk.org.galrivio.log.FaultRecorder;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.wizard.ConfigActivity;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import uk.org.galrivio.wizard.LoadingActivity;
import uk.org.galrivio.xmds.ContentManager;
import uk.org.galrivio.xmds.TaskDispatcher;
import uk.org.galrivio.xmds.XmdsSettings;
import uk.org.galrivio.xmds.XmdsState;

public class Player extends AppCompatActivity implements NoticeDialogListener {
    /**
     * Created in onStart only after a server key exists. It stays null before then, so every user
     * null-checks it.
     */
    public DisplayManager displayManager;

    /**
     * Passed to the info screen as its status source. It is null if onStart returned before
     * creating it.
     */
    public ContentManager contentManager;

    public InfoScreenDialogFragment infoDialog;
    public NetworkReceiver networkReceiver;
    /**
     * In UI modes 0 and 2, true keeps the action bar hidden whatever setUiVisibility is asked to
     * do.
     */
    public boolean keepUiHidden = false;
    /**
     * Counts non-critical trim callbacks. It is reset to zero each time it passes ten.
     */
    public int trimMemoryCount = 0;
    public boolean infoDialogShowing = false;

    public final Handler handler = new Handler();
    /**
     * Milliseconds before the refresh runnable is posted in onResume. onStart replaces it with at
     * least 5000.
     */
    public int refreshDelay = 1000;
    public final RefreshRunnable refreshRunnable = new RefreshRunnable(this, 13);
    /**
     * Created in onCreate, acquired in onResume and released in onPause, so it is held only while
     * the activity is in the foreground.
     */
    public PowerManager.WakeLock wakeLock;

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        LogManager.getLogger("XFA:Player").debug("dispatchKeyEvent: %s", event.getKeyCode());

        // DPAD_CENTER goes to normal dispatch only when the action bar is already showing. Otherwise it
        // reveals the action bar without touching system UI flags, and the key is consumed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                if (actionBar.isShowing()) {
                    return super.dispatchKeyEvent(event);
                }
            }

            setUiVisibility(true, true);
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // Only the first finger down is inspected; moves and lifts pass straight through.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            DisplayManager manager = displayManager;

            // A touch on an interactive overlay is handed to it instead of revealing the UI
            if (manager != null && manager.started && XmdsSettings.immersiveMode) {
                int mediaWidgetCount = manager.mediaWidgets.size();
                ArrayList<WidgetArea> widgetAreas = manager.widgetAreas;
                WidgetLayer widgetLayer = manager.widgetLayer;

                // Overlays are checked only when some widget content is on screen: a media widget,
                // a widget area, or an active widget layer.
                if (mediaWidgetCount > 0 || widgetAreas.size() > 0 || widgetLayer != null && widgetLayer.isActive()) {
                    for (OverlayItem touchOverlay : manager.getTouchOverlays()) {
                        if (!touchOverlay.type.equals("touch")) {
                            continue;
                        }

                        float x = event.getX();
                        float y = event.getY();
                        TouchBounds bounds = touchOverlay.bounds;
                        // An overlay whose bounds start at (0,0) matches a tap anywhere. For
                        // example, a tap at (500,300) hits an overlay at origin 0,0 even with
                        // small bounds. Any other overlay must contain the point, and one with no
                        // bounds is skipped.
                        if (bounds == null || !(bounds.originX == 0 && bounds.originY == 0 || bounds.contains(x, y))) {
                            continue;
                        }

                        // A widget-bound overlay also needs the tap to land on its widget. The
                        // widget layer's area is tested first, then each widget area, all by the
                        // widget id as text.
                        if (touchOverlay.widgetKind.equalsIgnoreCase("widget")) {
                            int widgetId = touchOverlay.widgetId;
                            boolean isHit = false;

                            if (widgetLayer != null && widgetLayer.widgetArea.hitTest("" + widgetId, x, y)) {
                                isHit = true;
                            } else {
                                Iterator<WidgetArea> areas = widgetAreas.iterator();

                                while (areas.hasNext()) {
                                    WidgetArea area = areas.next();
                                    if (area.hitTest("" + widgetId, x, y)) {
                                        isHit = true;
                                        break;
                                    }
                                }
                            }

                            if (!isHit) {
                                continue;
                            }
                        }

                        (new Handler()).postDelayed(new OverlayTapRunnable(touchOverlay, 1), 20L);
                        return super.dispatchTouchEvent(event);
                    }
                }
            }

            // In UI mode 2 with an action configured, a tap broadcasts that action instead of
            // showing the UI. If the broadcast throws, the error is logged and the code falls
            // through to reveal the UI.
            if (XmdsSettings.uiMode == 2 && !Strings.isNullOrEmpty(XmdsSettings.actionBarAction)) {
                try {
                    this.sendBroadcast(XmdsSettings.createActionBarIntent());
                    return super.dispatchTouchEvent(event);
                } catch (Exception e) {
                    TaskDispatcher.send(new LogMessage(getApplicationContext(), 1, "onSystemUiVisibilityChange", "Unable to dispatch action bar intent. E = " + e.getMessage()), true);
                }
            }

            setUiVisibility(true, false);
        }

        return super.dispatchTouchEvent(event);
    }

    public final void setUiVisibility(boolean on, boolean hideNavigation) {
        // The second argument is logged as isActionBarOnly. When it is true, only the action bar
        // changes and the system UI flags are left alone.
        LogManager.getLogger("XFA:Player").debug("setUiVisibility: desired = %s, isActionBarOnly = %s", on, hideNavigation);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            // Mode 1 follows `on` directly. Modes 0 and 2 with keepUiHidden force the hidden state
            // whatever `on` is.
            if (XmdsSettings.uiMode == 1) {
                if (on) {
                    actionBar.show();
                } else {
                    actionBar.hide();
                }
            } else if ((XmdsSettings.uiMode == 0 || XmdsSettings.uiMode == 2) && this.keepUiHidden) {
                actionBar.hide();
            } else if (on) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }

        if (!hideNavigation) {
            // Showing clears every flag (0), which brings the navigation and status bars back.
            // Hiding sets hide-navigation and low-profile, plus immersive when immersiveMode is
            // on.
            int flags = 0;
            if (!on) {
                if (XmdsSettings.immersiveMode) {
                    flags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE;
                } else {
                    flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE;
                }
            }

            LogManager.getLogger("XFA:Player").debug("setUiVisibility: calling setSystemUiVisibility with %s", flags);
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }

    }

    /**
     * An empty settings password opens the screen at once. Otherwise the password dialog carries
     * the menu id as its mode, and onDialogPositiveClick opens the matching screen after a correct
     * entry.
     */
    public final void openConfigWithPassword(int itemId) {
        if (XmdsSettings.settingsPassword.isEmpty()) {
            startActivity(new Intent(getApplicationContext(), ConfigActivity.class));
        } else {
            PasswordDialogFragment dialogFragment = new PasswordDialogFragment(0);
            dialogFragment.mode = itemId;
            dialogFragment.show(getFragmentManager(), "SettingsPasswordDialog");
        }
    }

    public final void openSettingsWithPassword(int itemId) {
        if (XmdsSettings.settingsPassword.isEmpty()) {
            startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
        } else {
            PasswordDialogFragment dialogFragment = new PasswordDialogFragment(0);
            dialogFragment.mode = itemId;
            dialogFragment.show(getFragmentManager(), "SettingsPasswordDialog");
        }
    }

    public final void toggleInfoScreen() {
        // Dismisses only a dialog that is still live. If the flag says showing but the dialog was
        // dismissed elsewhere, a new one is created instead.
        if (infoDialogShowing && infoDialog != null && !infoDialog.dismissed) {
            infoDialog.dismiss();
            infoDialog = null;
            infoDialogShowing = false;
            return;
        }

        infoDialog = new InfoScreenDialogFragment();
        infoDialog.statusSource = contentManager;
        infoDialog.show(getFragmentManager(), "InfoScreenDialog");
        infoDialogShowing = true;
    }

    /**
     * The password dialog matched: open the target of its mode.
     */
    @Override
    public final void onDialogPositiveClick(int mode) {
        if (mode == R.id.settings) {
            startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
        } else if (mode == R.id.connectWizard) {
            startActivity(new Intent(getApplicationContext(), ConfigActivity.class));
        } else if (mode == R.id.licence_check) {
            startActivity(new Intent(getApplicationContext(), LicenceCheckActivity.class));
        } else if (mode == R.id.system_menu) {
            // Before leaving for the system settings screen, the heartbeat is rescheduled with
            // 900000, the same value the unprotected menu path uses.
            HeartBeatReceiver.schedule(getApplicationContext(), 900000);
            startActivityForResult(new Intent("android.settings.SETTINGS"), 0);
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // Window features must be requested before setContentView, so this stays first.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setLogo(R.drawable.icon);
            actionBar.setDisplayUseLogoEnabled(true);
        }

        this.setContentView(R.layout.main);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial lock keeps the CPU running. The screen itself is kept on by the window flag
        // below.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Player:run");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        findViewById(R.id.main_layout).setOnSystemUiVisibilityChangeListener(new SystemUiListener(this));

        // With readAgain false, defaults are written only for keys that have never been set, so
        // user changes survive restarts.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        XmdsClientFactory.isTelevision = this.getPackageManager().hasSystemFeature("android.hardware.type.television")
                || this.getPackageManager().hasSystemFeature("android.software.leanback");

        // Fills the static XmdsSettings that the rest of this class reads, such as the UI mode,
        // password, refresh interval and orientation. It must run before onStart uses them.
        XmdsSettings.applySettings(PreferenceManager.getDefaultSharedPreferences(this), this.getApplicationContext(), false);

        FaultRecorder.install(getApplicationContext());

        super.onCreate(bundle);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public final void onDestroy() {
        LogManager.getLogger("XFA:Player").debug("onDestroy");

        // The receiver was registered on the application context in onStart, so it is unregistered
        // from that same context.
        if (networkReceiver != null) {
            Context context = getApplicationContext();
            context.unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }

        XmdsClientFactory.getInstance(this.getApplicationContext()).stop();
        try {
            LogDatabase logDatabase = LogDatabase.getInstance(getApplicationContext());
            // Closing under the instance lock keeps other holders of that lock from using a
            // half-closed database. The reference is cleared even if it was already closed.
            synchronized (logDatabase) {
                SQLiteDatabase db = logDatabase.database;
                if (db != null && db.isOpen()) {
                    logDatabase.database.close();
                }

                logDatabase.database = null;
            }
        } catch (Exception ignored) {
        }

        super.onDestroy();
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        LogManager.getLogger("XFA:Player").debug("onKeyUp: %s", keyCode);

        switch (keyCode) {
            case KeyEvent.KEYCODE_C:
                this.openConfigWithPassword(R.id.connectWizard);
                return true;
            case KeyEvent.KEYCODE_I:
                this.toggleInfoScreen();
                return true;
            case KeyEvent.KEYCODE_S:
                this.openSettingsWithPassword(R.id.settings);
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.settings) {
            this.openSettingsWithPassword(itemId);
        } else if (itemId == R.id.connectWizard) {
            this.openConfigWithPassword(itemId);
        } else if (itemId == R.id.status) {
            this.toggleInfoScreen();
        } else if (itemId == R.id.about) {
            AboutDialogFragment dialogFragment = new AboutDialogFragment(0);
            dialogFragment.show(getFragmentManager(), "AboutScreenDialog");
        } else if (itemId == R.id.licence_check) {
            // The licence check and the system menu apply the same password rule as
            // openConfigWithPassword, written out inline.
            if (XmdsSettings.settingsPassword.isEmpty()) {
                startActivity(new Intent(getApplicationContext(), LicenceCheckActivity.class));
            } else {
                PasswordDialogFragment dialogFragment = new PasswordDialogFragment(0);
                dialogFragment.mode = itemId;
                dialogFragment.show(getFragmentManager(), "SettingsPasswordDialog");
            }
        } else if (itemId == R.id.hide_nav) {
            // Hides both the action bar and the system bars, because hideNavigation false lets the
            // flags be applied.
            setUiVisibility(false, false);
        } else {
            if (itemId == R.id.system_menu) {
                if (XmdsSettings.settingsPassword.isEmpty()) {
                    HeartBeatReceiver.schedule(getApplicationContext(), 900000);
                    startActivityForResult(new Intent("android.settings.SETTINGS"), 0);
                } else {
                    PasswordDialogFragment dialogFragment = new PasswordDialogFragment(0);
                    dialogFragment.mode = itemId;
                    dialogFragment.show(getFragmentManager(), "SettingsPasswordDialog");
                }

                return true;
            }
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public final void onPause() {
        LogManager.getLogger("XFA:Player").debug("onPause");

        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        // Removing the callback stops the refresh cycle while paused. onResume posts it again.
        Xibo.activity = null;
        handler.removeCallbacks(refreshRunnable);
        super.onPause();
    }

    @Override
    public final void onResume() {
        LogManager.getLogger("XFA:Player").debug("onResume");
        super.onResume();
        wakeLock.acquire();
        Xibo.resume(this);

        // Uses the delay computed in onStart, since onStart always runs before onResume.
        handler.postDelayed(refreshRunnable, refreshDelay);

        try {
            // The display manager is null until onStart creates it. After onStop has stopped it,
            // it is restarted here only when it reports not started.
            if (displayManager != null && !displayManager.started) {
                displayManager.start();
            }
        } catch (Exception e) {
            LogManager.getLogger("XFA:Player").warn("onResume: Unable to start display manager, e: %s", e.getMessage());
        }
    }

    @Override
    public final void onStart() {
        LogManager.getLogger("XFA:Player").debug("onStart");
        super.onStart();
        int refreshSeconds = XmdsSettings.refreshIntervalSeconds;
        // The interval is clamped to at least 5 seconds. For example, a setting of 2 gives 5, so
        // refreshDelay becomes 5000 ms, and 30 gives 30000 ms.
        if (refreshSeconds < 5) {
            refreshSeconds = 5;
        }

        refreshDelay = refreshSeconds * 1000;
        int orientation = XmdsSettings.screenOrientation;
        // The stored value -1 leaves orientation alone. 1 gives portrait, 8 reverse landscape, 9
        // reverse portrait, and any other value landscape.
        if (orientation != -1) {
            if (orientation == 1) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (orientation != 8) {
                if (orientation != 9) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
        }

        NetworkHelper.start(getApplicationContext());
        // Registered once. The reference persists across stop and start until onDestroy
        // unregisters it.
        if (networkReceiver == null) {
            networkReceiver = new NetworkReceiver();
            IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            getApplicationContext().registerReceiver(networkReceiver, filter);
        }

        // runShell reports failure through its result rather than by throwing, and that result is
        // not checked here, so a failed attempt passes silently.
        if (XmdsClientFactory.shouldDisableAdb() && !XmdsSettings.keepAdbEnabled) {
            try {
                DeviceAdmin.runShell(getApplicationContext(), "settings put global adb_enabled 0");
            } catch (Exception e) {
                LogManager.getLogger("XFA:Player").warn("onStart: unable to turn of ADB, e = %s", e.getMessage());
            }
        }

        // Without a server key the player cannot run. The config activity is opened and nothing
        // below is scheduled or created.
        if (Strings.isNullOrEmpty(XmdsSettings.serverKey)) {
            this.startActivity(new Intent(this, ConfigActivity.class));
            return;
        }

        HeartBeatReceiver.schedule(getApplicationContext(), HeartBeatReceiver.INTERVAL);
        XmdsServiceReceiver.schedule(getApplicationContext());
        LicenceServiceReceiver.schedule(this.getApplicationContext(), 60);

        displayManager = new DisplayManager(this);
        contentManager = new ContentManager(this.getApplicationContext(), displayManager);
        if (XmdsSettings.startXmdsService) {
            try {
                XmdsState.start(getApplicationContext());
            } catch (Exception e) {
                LogManager.getLogger("XFA:Player").error("onStart: XMDS service not started: %s", e.getMessage());
            }
        }

        LogManager.getLogger("XFA:Player").info("onStart: Application started at %s", new DateTime());
        TaskDispatcher.send(new LogMessage(getApplicationContext(),  "App Start", "both", null, "Application started"), true);
        // An uptime under 600000 ms (ten minutes) is taken to mean the app started at boot, so a
        // power cycle event is logged as well.
        if (SystemClock.uptimeMillis() < 600000L) {
            TaskDispatcher.send(new LogMessage(this.getApplicationContext(), "Power Cycle", "both",  null, "Assumed power cycle, app started on boot"), true);
        }

        try {
            MediaLibrary.refresh();
        } catch (Exception e) {
            LogManager.getLogger("XFA:Player").warn("onStart: storage not available, e: %s", e.getMessage());
        }

        // With no CMS address, either setup is still needed and the loading activity takes over,
        // or the address known to the client factory is saved into the settings.
        if (Strings.isNullOrEmpty(XmdsSettings.cmsAddress)) {
            XmdsClientFactory factory = XmdsClientFactory.getInstance(this.getApplicationContext());
            if (factory.needsSetup()) {
                this.startActivity(new Intent(this, LoadingActivity.class));
                return;
            }

            XmdsSettings.setCmsAddress(this.getApplicationContext(), factory.getCmsAddress());
        }

        try {
            // The manager was created just above, so it always exists here. A failure to start is
            // only logged, and onResume tries again.
            displayManager.start();
        } catch (Exception e) {
            LogManager.getLogger("XFA:Player").warn("onStart: Unable to start display manager, e: %s", e.getMessage());
        }
    }

    @Override
    public final void onStop() {
        LogManager.getLogger("XFA:Player").debug("onStop");

        try {
            // Stopping here lets onResume restart the display, because started becomes false
            // again.
            if (displayManager != null) {
                displayManager.stop();
            }
        } catch (Exception e) {
            TaskDispatcher.send(new LogMessage(this.getApplicationContext(), "XFA:Player", "Error stopping Display Manager"), true);
        }

        super.onStop();
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // At the complete level, the playing schedule is replaced by event 0 after recording a
        // fault, and the callback returns without counting. For example, level 80 takes this path.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            LogManager.getLogger("XFA:Player").warn("onTrimMemory: level %s", level);
            FaultRecorder.record("onLowMemory", 1002, 60, "Memory critical - reverting to splash screen");
            EventBus.getDefault().post(new ScheduleUpdatedEvent(0));
            return;
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            LogManager.getLogger("XFA:Player").warn("onTrimMemory: level %s", level);
        }

        // The eleventh counted report logs a memory snapshot, records a fault and resets the
        // count. For example, counts 1 to 10 only log at debug level.
        if (++trimMemoryCount > 10) {
            DeviceStatusProvider statusProvider = DeviceStatusProvider.snapshot(this.getApplicationContext());
            LogManager.getLogger("XFA:Player").info("onTrimMemory: level %s, total: %s, used: %s, device available: %s, device free: %s", level, statusProvider.totalMemory, statusProvider.usedMemory, statusProvider.availableMemory, statusProvider.freeMemory);
            trimMemoryCount = 0;
            FaultRecorder.record("onTrimMemory", 1001, 300, "10 reports of low memory, current free memory is " + statusProvider.freeMemory);
        } else {
            LogManager.getLogger("XFA:Player").debug("onTrimMemory: level %s", level);
        }

    }

}
