/*
 * Bridges a java.util.Timer thread to the UI thread: each tick posts the fragment's
 * updateRunnable, and a tick while the fragment has no activity does nothing.
 */
package dialogs;

import android.app.Activity;

import java.util.TimerTask;

/**
 * Timer task of the info screen: hands its update to the UI thread.
 */
public final class RefreshTask extends TimerTask {
    public final InfoScreenDialogFragment fragment;

    public RefreshTask(InfoScreenDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(fragment.updateRunnable);
        }
    }
}
