package uk.org.galrivio.events;

/**
 * The files for the queued layout change actions are in place: run them.
 */
public class RunActionsNowEvent {
}
