/*
 * Holds static state shared across the app: the application context set in onCreate, the resumed
 * Player that HeartBeatReceiver checks, and a reachability flag. initialise reads context, so it
 * works only after onCreate has run.
 */
package uk.org.galrivio.player;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import uk.org.galrivio.xmds.XmdsSettings;

/**
 * The application: app-wide state that activities and services share.
 */
public class Xibo extends Application {
    public static Context context;

    /**
     * Set by resume; while it is null, HeartBeatReceiver treats the Player as not in front.
     */
    public static Player activity;

    public static boolean reachable = false;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static void initialise() {
        XmdsSettings.applySettings(PreferenceManager.getDefaultSharedPreferences(context), context, false);
    }

    public static void resume(Player player) {
        activity = player;
    }

    public static boolean isReachable() {
        return reachable;
    }
}
