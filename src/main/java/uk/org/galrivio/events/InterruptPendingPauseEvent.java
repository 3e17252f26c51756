package uk.org.galrivio.events;

/**
 * Pauses the interrupt once its current layout has played its media.
 */
public class InterruptPendingPauseEvent {
}
