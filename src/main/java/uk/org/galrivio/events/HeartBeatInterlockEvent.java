package uk.org.galrivio.events;

/**
 * Asks for a check that the heart beat is not overdue.
 */
public class HeartBeatInterlockEvent {
}
