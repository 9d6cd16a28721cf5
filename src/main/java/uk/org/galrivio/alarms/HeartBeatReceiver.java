/*
 * A one-shot wakeup alarm acts as a self-renewing watchdog. schedule sets the alarm. onReceive
 * reads the shared Xibo.activity field and launches Player when it is null, then always schedules
 * the next beat INTERVAL later.
 */
package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;

/**
 * Brings the Player back to the front when it is not resumed, then beats again.
 */
public class HeartBeatReceiver extends BroadcastReceiver {
    /**
     * Five minutes in milliseconds: 300000 / 60000 = 5.
     */
    public static final int INTERVAL = 300000;

    public static void schedule(Context context, int delayMs) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so a
        // second schedule call replaces the pending alarm instead of adding another.
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent(context, HeartBeatReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // ELAPSED_REALTIME_WAKEUP counts time since boot, so wall-clock changes don't move it, and
        // it wakes the device when it fires.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Xibo.activity == null) {
            LogManager.getLogger("HeartBeatReceiver").info("onReceive: Player not in front, starting it");
            // NEW_TASK is required to start an activity from a receiver context; REORDER_TO_FRONT
            // brings an existing Player forward rather than stacking a new one.
            context.startActivity(new Intent(context, Player.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }
        // The alarm fires once, so without this call the heartbeat stops after a single beat.
        schedule(context, INTERVAL);
    }
}
