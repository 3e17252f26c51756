package uk.org.galrivio.exceptions;

/**
 * A Layout changed after it was checked, so it cannot start.
 */
public class LayoutChangedException extends Exception {
    public LayoutChangedException() {
    }

    public LayoutChangedException(String message) {
        super(message);
    }
}
