package a1;

import uk.org.galrivio.wizard.LicenceCheckActivity;

/**
 * Delayed tasks of the licence check screen.
 */
public final class t_2 implements Runnable {

    public final int action;

    public final LicenceCheckActivity activity;

    public t_2(LicenceCheckActivity activity, int action) {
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
