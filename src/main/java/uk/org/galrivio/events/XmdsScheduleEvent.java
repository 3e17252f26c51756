package uk.org.galrivio.events;

/**
 * Asks for the next collection to be scheduled.
 */
public class XmdsScheduleEvent {
}
