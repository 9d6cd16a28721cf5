/*
 * A repeating wakeup alarm fires every XmdsSettings.collectInterval and calls XmdsState.start each
 * time. The period is read only when schedule is called, so after collectInterval changes,
 * schedule must be called again for the new period to take effect.
 */
package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import uk.org.galrivio.xmds.XmdsSettings;
import uk.org.galrivio.xmds.XmdsState;

/**
 * Starts the XMDS service every collection interval.
 */
public class XmdsServiceReceiver extends BroadcastReceiver {
    public static void schedule(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent(context, XmdsServiceReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The first firing comes one interval from now, not at once. collectInterval is added to
        // elapsedRealtime, so it is taken as milliseconds. The same request code with
        // FLAG_UPDATE_CURRENT makes a repeat call replace the alarm.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + XmdsSettings.collectInterval, XmdsSettings.collectInterval, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        XmdsState.start(context);
    }
}
