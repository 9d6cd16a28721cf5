/*
 * Holds one shared store of criterion values by metric name, each with an expiry;
 * DisplayManager.reload reads it to match layouts and sets weatherNeeded.
 */
package dialogs;

import android.app.Activity;
import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The criteria that layouts of the schedule may require (e.g. the weather), each valid for a time.
 */
public class CriteriaManager {
    private static CriteriaManager instance;

    public Activity activity;
    public boolean legacyWebView;
    public boolean weatherNeeded;
    public final Map<String, Criterion> criteria = new ConcurrentHashMap<>();

    public static synchronized CriteriaManager getInstance() {
        if (instance == null) {
            instance = new CriteriaManager();
        }
        return instance;
    }

    public void setCriteria(String key, int ttlSeconds, String value) {
        // Expiry is on the elapsed-time clock, so wall clock changes do not move it: ttl 600 at
        // 1,000,000 ms gives 1,600,000, and the long multiply avoids int overflow.
        criteria.put(key, new Criterion(value, SystemClock.elapsedRealtime() + ttlSeconds * 1000L));
    }

    public static final class Criterion {
        public final String value;
        public final long expires;

        public Criterion(String value, long expires) {
            this.value = value;
            this.expires = expires;
        }
    }
}
