package uk.org.galrivio.events;

/**
 * A heart beat, with the heart beat interval in seconds.
 */
public class HeartBeatEvent {
    public final int interval;

    public HeartBeatEvent(int interval) {
        this.interval = interval;
    }
}
