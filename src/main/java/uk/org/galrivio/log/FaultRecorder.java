/*
 * Keeps one process-wide map of faults keyed by source and code. It is fed by record and by an
 * uncaught-exception handler that install chains in front of the previous default handler. A later
 * fault with the same source and code replaces the earlier entry. refresh drops entries whose
 * expiry has passed, and hasFaults tells whether any remain. The map is concurrent because record
 * can run on whichever thread throws.
 */
package uk.org.galrivio.log;

import android.content.Context;

import com.google.gson.Gson;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;

/**
 * Faults the CMS is told about (uncaught exceptions, memory trouble), each kept until it expires.
 */
public final class FaultRecorder {
    private static final FaultRecorder instance = new FaultRecorder();

    public final Gson serializer = new Gson();
    /**
     * Key is source + ":" + code, for example UncaughtException:1000.
     */
    public final Map<String, Fault> faults = new ConcurrentHashMap<>();

    public static class Fault {
        public int code;
        public String reason;
        public String source;
        public String date;
        public String expires;
        /**
         * Expiry in epoch milliseconds for refresh; being transient, Gson leaves it out when a
         * fault is serialized.
         */
        transient long expiresAt;
    }

    private FaultRecorder() {
    }

    public static FaultRecorder getInstance() {
        return instance;
    }

    public static void install(Context context) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Without this instanceof check, a second install would wrap the existing handler and
        // every crash would be recorded twice.
        if (previous instanceof Handler) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new Handler(previous));
    }

    private static final class Handler implements Thread.UncaughtExceptionHandler {
        final Thread.UncaughtExceptionHandler previous;

        Handler(Thread.UncaughtExceptionHandler previous) {
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            // Code 1000 with a TTL of 86400 seconds, so an uncaught exception stays reported for
            // one day.
            record("UncaughtException", 1000, 86400, thread.getName() + ": " + e);
            // Handing on to the handler that was installed before keeps its behaviour after the
            // fault is recorded.
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        }
    }

    public static void record(String source, int code, int ttlSeconds, String reason) {
        DateTime now = new DateTime();
        Fault fault = new Fault();
        fault.code = code;
        fault.reason = reason;
        fault.source = source;
        fault.date = now.toString("yyyy-MM-dd HH:mm:ss");
        // The expiry is kept both as formatted text for reporting and as milliseconds for refresh.
        DateTime expires = now.plusSeconds(ttlSeconds);
        fault.expires = expires.toString("yyyy-MM-dd HH:mm:ss");
        fault.expiresAt = expires.getMillis();
        instance.faults.put(source + ":" + code, fault);
        LogManager.getLogger("FaultRecorder").warn("record: %s %s %s", source, code, reason);
    }

    public static boolean hasFaults() {
        return !instance.faults.isEmpty();
    }

    public void refresh(Context context) {
        long now = System.currentTimeMillis();
        // An entry whose expiry equals the current time is removed too (<=).
        faults.values().removeIf(fault -> fault.expiresAt <= now);
    }
}
