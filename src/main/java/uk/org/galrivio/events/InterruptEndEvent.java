package uk.org.galrivio.events;

/**
 * Ends the interrupt: pauses it, or stops it when stop is set, and resumes normal play.
 */
public class InterruptEndEvent {
    private final boolean stop;

    public InterruptEndEvent(boolean stop) {
        this.stop = stop;
    }

    public boolean isStop() {
        return stop;
    }
}
