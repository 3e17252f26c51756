package uk.org.galrivio.events;

/**
 * Prepares the next Layout of the normal or the interrupt layout manager.
 */
public class PrepareNextLayoutEvent {
    private final boolean interrupt;

    public PrepareNextLayoutEvent(boolean interrupt) {
        this.interrupt = interrupt;
    }

    public boolean isInterrupt() {
        return interrupt;
    }
}
