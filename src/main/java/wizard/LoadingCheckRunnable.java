/*
 * A Runnable for the loading screen's checks, keyed by an action code. Code 5 numbers each check
 * with the shared counter and asks XmdsClientFactory whether registration is still pending. Once
 * it is not, the factory's server key is stored through XmdsSettings.storeServerKey and the
 * activity is finished through the handler. Other codes do nothing.
 */
package wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicInteger;

import client.XmdsClientFactory;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * Repeating checks of the loading screen.
 */
public final class LoadingCheckRunnable implements Runnable {

    public final int action;

    public final Activity activity;
    public final AtomicInteger counter;
    public final Handler handler;

    public LoadingCheckRunnable(Activity activity, int action, AtomicInteger counter, Handler handler) {
        this.action = action;
        this.activity = activity;
        this.counter = counter;
        this.handler = handler;
    }

    @Override
    public void run() {
        switch (action) {
            case 5:
                // The counter is shared across runs and increments before the try, so checks that
                // fail are numbered in the logs too.
                final int check = counter.incrementAndGet();
                // An exception would end the repeating schedule, so it is logged and the next
                // check tries again.
                try {
                    final Context context = activity.getApplicationContext();
                    final XmdsClientFactory factory = XmdsClientFactory.getInstance(context);
                    if (factory.needsRegistration()) {
                        // While registration is pending, the method returns without finishing,
                        // leaving the loading screen up.
                        LogManager.getLogger("LoadingActivity").debug("check %d: registration pending", check);
                        return;
                    }
                    // storeServerKey saves this value under the "hardwareKey" preference and
                    // updates XmdsSettings.hardwareKey.
                    XmdsSettings.storeServerKey(context, factory.getServerKey());
                    LogManager.getLogger("LoadingActivity").info("check %d: key stored", check);
                    // finish is posted to the handler's thread instead of being called on the
                    // current thread.
                    handler.post(activity::finish);
                } catch (Exception e) {
                    LogManager.getLogger("LoadingActivity").error("check %d: %s", check, e.getMessage());
                }
                break;
            default:
                break;
        }
    }
}
