/*
 * Each level method formats its arguments and passes the text to the matching android.util.Log
 * call under the logger's tag.
 */
package uk.org.galrivio.log;

import android.util.Log;

/**
 * Writes String.format style messages to the Android log under one tag.
 */
public final class Logger {
    public final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    /**
     * A null format logs the text null. With no arguments the format is logged as is, so a literal
     * percent sign in a plain message cannot make String.format throw.
     */
    private static String format(String format, Object... args) {
        if (format == null) {
            return "null";
        }
        return args.length == 0 ? format : String.format(format, args);
    }

    public void debug(String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public void info(String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public void warn(String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    public void error(String format, Object... args) {
        Log.e(tag, format(format, args));
    }
}
