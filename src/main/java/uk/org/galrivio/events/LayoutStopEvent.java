package uk.org.galrivio.events;

/**
 * Stops the normal or interrupt Layout, at once or deferred.
 */
public class LayoutStopEvent {
    private final boolean interrupt;
    private final boolean deferred;

    public LayoutStopEvent(boolean interrupt, boolean deferred) {
        this.interrupt = interrupt;
        this.deferred = deferred;
    }

    public boolean isInterrupt() {
        return interrupt;
    }

    public boolean isDeferred() {
        return deferred;
    }
}
