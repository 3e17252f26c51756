package uk.org.galrivio.events;

/**
 * Starts the next normal Layout, now or, when yielding, at an uptime in milliseconds.
 */
public class LayoutStartNextEvent {
    private final boolean yield;
    private final long yieldUntil;

    public LayoutStartNextEvent() {
        this(false, 0);
    }

    public LayoutStartNextEvent(boolean yield, long yieldUntil) {
        this.yield = yield;
        this.yieldUntil = yieldUntil;
    }

    public boolean isYield() {
        return yield;
    }

    public long getYieldUntil() {
        return yieldUntil;
    }
}
