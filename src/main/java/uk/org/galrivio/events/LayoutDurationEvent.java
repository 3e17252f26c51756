/*
 * Holds a record of how long a Layout played: the schedule entry id, the seconds played, the
 * Layout id and a type string. All are set once in the constructor and only read back through the
 * getters.
 */
package uk.org.galrivio.events;

/**
 * Seconds that a Layout played, for its schedule entry (the event id).
 */
public class LayoutDurationEvent {
    private final int scheduleId;
    private final int duration;
    private final int layoutId;
    private final String type;

    public LayoutDurationEvent(int scheduleId, int duration, int layoutId, String type) {
        this.scheduleId = scheduleId;
        this.duration = duration;
        this.layoutId = layoutId;
        this.type = type;
    }

    public int getScheduleId() {
        return scheduleId;
    }

    public int getDuration() {
        return duration;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public String getType() {
        return type;
    }
}
