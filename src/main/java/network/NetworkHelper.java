/*
 * Keeps a static connected flag, refreshed from ConnectivityManager on each start or isConnected
 * call, and stores a network fallback switch in the default shared preferences.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * Follows the device's network state for the XMDS service.
 */
public final class NetworkHelper {
    public static boolean connected = false;

    private NetworkHelper() {
    }

    public static void start(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // No manager or no active network counts as disconnected.
        connected = info != null && info.isConnected();
    }

    public static boolean isConnected(Context context) {
        start(context);
        // Refreshes before answering, so the result reflects the moment of the call.
        return connected;
    }

    public static boolean isFallbackActive(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("networkFallback", false);
    }

    public static void setFallbackActive(Context context, boolean active) {
        // apply writes to disk in the background, but a read right after still sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("networkFallback", active).apply();
    }
}
