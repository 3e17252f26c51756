package uk.org.galrivio.exceptions;

/**
 * A Layout failed to start.
 */
public class LayoutStartException extends Exception {
    public LayoutStartException() {
    }

    public LayoutStartException(String message) {
        super(message);
    }
}
