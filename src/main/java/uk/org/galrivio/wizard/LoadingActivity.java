/*
 * Waits for the device to get a hardware key by running a LoadingCheckRunnable once a second from
 * onStart until onStop. If XmdsSettings already holds a key, the activity finishes at once. Each
 * start hands the runnable a new AtomicInteger counter and a Handler on the main looper, and these
 * last for that one schedule.
 */
package uk.org.galrivio.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Strings;
import com.signage.player.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.XmdsSettings;

import wizard.LoadingCheckRunnable;

public class LoadingActivity extends Activity {
    /**
     * Starting value for the counter given to each new LoadingCheckRunnable.
     */
    public static final int defaultValue = 0;
    /**
     * Shut down in onStop; onStart makes a new one when the activity starts again.
     */
    public ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        LogManager.getLogger("LoadingActivity").debug("onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loading);
        Xibo.initialise();
    }

    @Override
    public final void onStart() {
        LogManager.getLogger("LoadingActivity").debug("onStart");
        super.onStart();

        // If we've already got a hardware key, then dont check now.
        if (!Strings.isNullOrEmpty(XmdsSettings.hardwareKey)) {
            LogManager.getLogger("LoadingActivity").debug("onStart: hardware key already set");
            finish();
            return;
        }

        // Schedule a check every second.
        final Handler handler = new Handler(Looper.getMainLooper());
        final AtomicInteger counter = new AtomicInteger(defaultValue);

        // A shut-down executor rejects new tasks, so a restart after onStop needs a new one.
        if (scheduler.isShutdown())
            scheduler = Executors.newSingleThreadScheduledExecutor();
        // The first run is immediate, and each later run starts one second after the previous one
        // ends.
        scheduler.scheduleWithFixedDelay(new LoadingCheckRunnable(
                this,
                5,
                counter,
                handler
        ), 0, 1, TimeUnit.SECONDS);
    }

    @Override
    public final void onStop() {
        LogManager.getLogger("LoadingActivity").debug("onStop");
        // shutdown lets a check that is already running finish but cancels the periodic runs still
        // waiting.
        if (!scheduler.isShutdown())
            scheduler.shutdown();
        super.onStop();
    }
}
