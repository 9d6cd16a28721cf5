/*
 * A repeating alarm runs the licence check off the main thread. onReceive hands the work to
 * TaskDispatcher's single-thread executor under goAsync. check asks the licence server first,
 * falls back to the stored outcome when that gives false or throws, and writes the result into
 * XmdsState.
 */
package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.LicenceService;
import uk.org.galrivio.xmds.TaskDispatcher;
import uk.org.galrivio.xmds.XmdsSettings;
import uk.org.galrivio.xmds.XmdsState;

/**
 * Repeats the licence check (remote, then local) on an alarm and stores its outcome.
 */
public class LicenceServiceReceiver extends BroadcastReceiver {

    public static void schedule(Context context, int minutes) {
        // The multiplication is done in long, so large minute counts can't overflow int; for
        // example, 60 minutes gives 3600000 ms.
        final long interval = minutes * 60000L;
        // One PendingIntent (request code 0, FLAG_UPDATE_CURRENT) means rescheduling replaces the
        // existing repeating alarm. Plain ELAPSED_REALTIME does not wake the device, so a check
        // due during sleep runs when the device next wakes.
        final PendingIntent operation = PendingIntent.getBroadcast(context, 0,
                new Intent(context, LicenceServiceReceiver.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating(
                AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, interval, operation);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The background task keeps the application context, which outlives this receiver call.
        final Context appContext = context.getApplicationContext();
        // goAsync keeps the broadcast alive after onReceive returns; finish must then be called
        // once the work ends, which the finally block guarantees even if check throws.
        final PendingResult pendingResult = goAsync();
        TaskDispatcher.instance.executor.execute(() -> {
            try {
                check(appContext);
            } finally {
                if (pendingResult != null) {
                    pendingResult.finish();
                }
            }
        });
    }

    private static void check(Context context) {
        // The alarm may start the process: load the settings the check reads.
        XmdsSettings.applySettings(PreferenceManager.getDefaultSharedPreferences(context), context, false);
        boolean result = false;
        // A remote failure is logged and leaves result false, so the stored local outcome decides.
        try {
            result = LicenceService.checkRemote(context);
        } catch (Exception e) {
            LogManager.getLogger("LicenceServiceReceiver").error("Remote Licence failed, e = %s", e.getMessage());
        }
        if (!result) {
            result = LicenceService.checkLocal(context);
        }
        // Synchronizing on XmdsState.class keeps this write from interleaving with other code that
        // locks the same class.
        synchronized (XmdsState.class) {
            XmdsState.setLicenced(context, result, true);
        }
        LogManager.getLogger("LicenceServiceReceiver").info("Licence check: %s", result ? "licenced" : "not licenced");
    }
}
