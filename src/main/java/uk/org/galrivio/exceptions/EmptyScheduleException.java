package uk.org.galrivio.exceptions;

/**
 * The schedule has nothing to play.
 */
public class EmptyScheduleException extends Exception {
    public EmptyScheduleException() {
    }

    public EmptyScheduleException(String message) {
        super(message);
    }
}
