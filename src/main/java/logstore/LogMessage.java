/*
 * Row value that LogDatabase.insert writes; the constructors choose between a plain message and an
 * event.
 */
package logstore;

import android.content.Context;

import org.joda.time.DateTime;

/**
 * One row for the CMS log: a message with its level, or an event with its type and alert type.
 * Level 1 is an error, 2 is information.
 */
public class LogMessage {
    /**
     * Set at construction in the default time zone, with a 24-hour clock and no milliseconds.
     */
    public final String date = new DateTime().toString("yyyy-MM-dd HH:mm:ss");
    public final int level;
    public final String method;
    public final String message;
    public String eventType;
    public String alertType;
    public String refId;

    public LogMessage(Context context, int level, String method, String message) {
        this.level = level;
        this.method = method;
        this.message = message;
    }

    public LogMessage(Context context, String method, String message) {
        // Without an explicit level a message is logged as level 1, an error.
        this(context, 1, method, message);
    }

    public LogMessage(Context context, String eventType, String alertType, String refId, String message) {
        // Events always get level 2 and method event, and their extra fields are set after the
        // chained constructor.
        this(context, 2, "event", message);
        this.eventType = eventType;
        this.alertType = alertType;
        this.refId = refId;
    }
}
