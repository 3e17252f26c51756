package uk.org.galrivio.events;

/**
 * Asks for the schedule to be assessed again; a forced one runs even while another is running.
 */
public class ScheduleUpdateEvent {
    private final boolean forced;

    public ScheduleUpdateEvent() {
        this(false);
    }

    public ScheduleUpdateEvent(boolean forced) {
        this.forced = forced;
    }

    public boolean isForced() {
        return forced;
    }
}
