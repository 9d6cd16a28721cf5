/*
 * A Runnable that acts by action code. Code 1 sends status through the XMDS client's notifyStatus
 * and logs a refusal or an exception; any other code is only logged. context and status are public
 * fields and must be set before TaskDispatcher.send queues the report.
 */
package uk.org.galrivio.xmds;

import android.content.Context;

import client.XmdsClientFactory;
import uk.org.galrivio.log.LogManager;

/**
 * Reports to the CMS; action 1 sends the device status.
 */
public class StatusReport implements Runnable {
    public final int action;
    public Context context;
    public String status;

    public StatusReport(int action) {
        this.action = action;
    }

    @Override
    public void run() {
        switch (action) {
            case 1:
                try {
                    if (!XmdsClientFactory.create(context).notifyStatus(status)) {
                        LogManager.getLogger("StatusReport").warn("run: the CMS refused the status");
                    }
                } catch (Exception e) {
                    LogManager.getLogger("StatusReport").warn("run: status not sent, %s", e.getMessage());
                }
                break;
            default:
                LogManager.getLogger("StatusReport").warn("run: unknown action %s", action);
                break;
        }
    }
}
