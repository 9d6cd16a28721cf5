/*
 * Creates a new Logger on every call and caches nothing, so two calls with the same tag return
 * distinct but equivalent loggers.
 */
package uk.org.galrivio.log;

/**
 * Hands out a {@link Logger} for a tag.
 */
public final class LogManager {
    private LogManager() {
    }

    public static Logger getLogger(String tag) {
        return new Logger(tag);
    }
}
