/*
 * A Runnable for delayed actions of the licence check screen: code 22 finishes the activity, and
 * every other code does nothing.
 */
package wizard;

import uk.org.galrivio.wizard.LicenceCheckActivity;

/**
 * Delayed tasks of the licence check screen.
 */
public final class LicenceCheckDelayedTask implements Runnable {

    public final int action;

    public final LicenceCheckActivity activity;

    public LicenceCheckDelayedTask(LicenceCheckActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (action) {
            case 22:
                activity.finish();
                break;
            default:
                break;
        }
    }
}
