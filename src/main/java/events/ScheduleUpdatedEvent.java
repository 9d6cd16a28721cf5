/*
 * Immutable event carrying a reason code, and the no-argument form uses reason 1.
 */
package events;

/**
 * Posted when the schedule may have changed. Reason 0 asks the display to go back to the splash.
 */
public class ScheduleUpdatedEvent {
    public final int reason;

    public ScheduleUpdatedEvent(int reason) {
        this.reason = reason;
    }

    public ScheduleUpdatedEvent() {
        this(1);
    }
}
