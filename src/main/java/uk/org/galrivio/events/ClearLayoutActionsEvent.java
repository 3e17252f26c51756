package uk.org.galrivio.events;

/**
 * Clears every layout change action, so the schedule plays again.
 */
public class ClearLayoutActionsEvent {
}
