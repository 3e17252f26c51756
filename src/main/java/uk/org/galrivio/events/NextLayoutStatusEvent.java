/*
 * Holds the file name, duration, id and start time of the Layout due next. All are set once in the
 * constructor and only read back through the getters, and nothing here checks them.
 */
package uk.org.galrivio.events;

/**
 * The next Layout and the time (uptime plus clock offset) that it starts.
 */
public class NextLayoutStatusEvent {
    private final String layoutFile;
    private final int duration;
    private final int layoutId;
    private final long startTime;

    public NextLayoutStatusEvent(String layoutFile, int duration, int layoutId, long startTime) {
        this.layoutFile = layoutFile;
        this.duration = duration;
        this.layoutId = layoutId;
        this.startTime = startTime;
    }

    public String getLayoutFile() {
        return layoutFile;
    }

    public int getDuration() {
        return duration;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public long getStartTime() {
        return startTime;
    }
}
