/*
 * A predicate over CriteriaManager's entries, chosen by an action code; only action 0 is defined,
 * and any other code matches nothing.
 */
package dialogs;

import android.os.SystemClock;

import java.util.Map;
import java.util.function.Predicate;

/**
 * Tests criteria entries; action 0: true for an entry whose time is over.
 */
public final class ExpiredCriteriaFilter implements Predicate<Map.Entry<String, CriteriaManager.Criterion>> {
    public final int action;

    public ExpiredCriteriaFilter(int action) {
        this.action = action;
    }

    @Override
    public boolean test(Map.Entry<String, CriteriaManager.Criterion> entry) {
        switch (action) {
            case 0:
                // At or before now counts as expired, agreeing with reload, which needs the expiry
                // to be strictly after now.
                return entry.getValue().expires <= SystemClock.elapsedRealtime();
            default:
                return false;
        }
    }
}
