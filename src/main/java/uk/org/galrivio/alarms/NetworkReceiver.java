/*
 * NetworkHelper.start runs before NetworkHelper.connected is read, so the check sees the state
 * refreshed for this broadcast; a disconnect updates that state and starts no sync.
 */
package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import network.NetworkHelper;
import uk.org.galrivio.xmds.XmdsState;

/**
 * On each connectivity change, updates the network state and syncs when connected.
 */
public class NetworkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkHelper.start(context);
        if (NetworkHelper.connected) {
            XmdsState.start(context);
        }
    }
}
