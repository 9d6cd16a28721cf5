/*
 * A Runnable posted to the UI thread that carries an action code for the criteria manager's
 * activity. Code 21 logs that configuration is complete and finishes that activity; any other code
 * is only logged as unknown.
 */
package util;

import dialogs.CriteriaManager;
import uk.org.galrivio.log.LogManager;

/**
 * UI-thread actions on the criteria manager's activity.
 */
public final class CriteriaRunnable implements Runnable {

    public final int action;

    public final CriteriaManager criteriaManager;

    public CriteriaRunnable(CriteriaManager criteriaManager, int action) {
        this.action = action;
        this.criteriaManager = criteriaManager;
    }

    @Override
    public void run() {
        switch (action) {
            // Posted by ConfigInterface.register after a registration that leaves no error and an
            // active CMS.
            case 21:
                LogManager.getLogger("ConfigInterface").info("Configuration complete");
                criteriaManager.activity.finish();
                break;
            default:
                LogManager.getLogger("CriteriaRunnable").warn("run: unknown action %d", action);
                break;
        }
    }
}
