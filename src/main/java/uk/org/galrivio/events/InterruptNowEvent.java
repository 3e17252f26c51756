package uk.org.galrivio.events;

/**
 * Starts, resumes or advances the interrupt layouts.
 */
public class InterruptNowEvent {
}
